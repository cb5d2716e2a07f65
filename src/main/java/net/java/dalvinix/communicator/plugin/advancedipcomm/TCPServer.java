/*
 * Runs a line-based command server on the configured port. ServerCreateAndListen starts one
 * receiver thread that serves one connection at a time: it reads a single line, hands it to
 * DecodeAndExecuteCommand, echoes it back uppercased and closes the socket. Commands either start
 * a call through the UIService or move registered providers that offer an in-a-meeting status into
 * that status and back. start must run first, because the static bundleContext it stores is used
 * for every service lookup; stop closes the listening socket and clears that context.
 */
package net.java.dalvinix.communicator.plugin.advancedipcomm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.OperationSetPresence;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class TCPServer {

	private static final Logger logger = Logger.getLogger(TCPServer.class);
	/**
	 * Static and therefore shared by all instances; set by start and cleared by stop.
	 */
	private static BundleContext bundleContext;
	private ServerSocket welcomerSocket;
	private Thread thread;
	/**
	 * volatile so that the write in CloseServer, made on another thread, is seen by the receiver
	 * loop.
	 */
	private volatile boolean running;
	
	/**
	 * Pattern to match whitespace characters in a presence status name.
	 */
	private final Pattern presenceStatusNameWhitespace =
	        Pattern.compile("\\p{Space}");

	/**
	 * Starts the plugin. Called by bundle {@link advancedipcommActivator}
	 * 
	 * @param tempBundleContext
	 *            The bundle context.
	 * @throws Exception
	 *             If plugin could not start.
	 */
	void start(BundleContext tempBundleContext) throws Exception {
		bundleContext = tempBundleContext;
		if (logger.isInfoEnabled()) {
			logger.info("Messenger [REGISTERED] as service listener.");
		}
		ServerCreateAndListen();
	}

	void stop(BundleContext bundleContext) throws Exception {
		CloseServer();
		TCPServer.bundleContext = null;
	}
	
	public synchronized void ServerCreateAndListen() throws IOException {
	    // The thread field guards against a second start; CloseServer resets it, which allows a
	    // later restart.
	    if (thread != null) {
	    	throw new IllegalStateException("The receiver is already started.");
	    }
	    
      final int port = ConfigurationUtils.getListeningPort();

      // Only a client on this machine may connect: the port is bound to the loopback address
      welcomerSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      thread = new Thread(new Runnable()
      {
          public void run()
          {
        	  String clientSentence;
        	  running = true;

        	  while(running)
              {
        		  Socket connectionSocket = null;
        		  try
        		  {
        			  connectionSocket = welcomerSocket.accept();
        			  // A client that connects but sends no complete line within 10 s causes a
        			  // SocketTimeoutException, which is logged below, and the loop moves on to
        			  // the next client.
        			  connectionSocket.setSoTimeout(10000);
        			  
        			  BufferedReader inFromClient = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream()));

        			  DataOutputStream outToClient = new DataOutputStream(connectionSocket.getOutputStream());
        			  
        			  // Only the first line is read; anything sent after it on the same connection
        			  // is ignored.
        			  clientSentence = inFromClient.readLine();
        			  logger.info("Received: " + clientSentence);
        			  System.out.println("Received: " + clientSentence);

        			  // client closed the connection without sending a line
        			  if (clientSentence == null) {
        				  connectionSocket.close();
        				  continue;
        			  }
        			  
        			  // The command runs before the reply is written, so the client gets its
        			  // answer only after the call or presence request has gone to the UIService.
        			  DecodeAndExecuteCommand(clientSentence);

        			  // The reply echoes the command uppercased, e.g. "presence:inmeeting" becomes
        			  // "PRESENCE:INMEETING\n"; writeBytes sends only the low byte of each char.
        			  String serverSentence = clientSentence.toUpperCase() + '\n';
        			  
        			  outToClient.writeBytes(serverSentence);        			  
        			  outToClient.flush();
        			  
        		  } 
				  catch (SocketTimeoutException servExc) {
					  logger.error("TCPServer, SocketTimeoutException:", servExc);
				  } 
				  catch (SocketException servExc) {
					  // After CloseServer closes the listening socket, the blocked accept ends
					  // here with a SocketException. running is false by then, so the loop exits.
					  logger.error("TCPServer, SocketException:", servExc);
				  }
				  catch (IOException exc)
				  {
					  logger.error("TCPServer, IOException:", exc);
				  }
				  finally
				  {
					  // Closing in finally releases every connection whatever the outcome,
					  // including one already closed for a null line.
					  if (connectionSocket != null) {
						  try {
							  connectionSocket.close();
						  } catch (IOException closeExc) {}
					  }
				  }
              }
          }
      }, "SocketStreamReceiver");

      thread.start();
	}
	  
	public synchronized void CloseServer() {
	    if(thread == null)
	      return;

	    // Reset the flag of the receiver tread
	    running = false;
	    
	    // Stop the receiver service
	    try {
	      if(welcomerSocket != null) {
	    	  welcomerSocket.close();
	    }
	    } catch(IOException exc) {}
	    
	    // The receiver thread is not waited for; it ends by itself once accept fails.
	    thread = null;        
	} 
	
	private boolean DecodeAndExecuteCommand (String clientSentence) {
		boolean bRet = false;
		// Checks run in this order and are case-sensitive, so a line containing "sip:" is treated
		// as a call even if it also names a presence command. replace removes every "sip:", so
		// "sip:1234" dials "1234".
		if (clientSentence.contains("sip:"))
		{
			bRet = true;
			clientSentence = clientSentence.replace("sip:", "");
			// make the call
			String[] participants = new String[1];
			participants[0] = clientSentence;
			UIService uiService = ServiceUtils.getService(bundleContext, UIService.class);
			uiService.createCall(UIService.Reformatting.NEEDED, participants);			
		} else if (clientSentence.contains("presence:inmeeting")){
			bRet = true;
			// handle presence:inmeeting
			publishPresenceStatus(true);
		} else if (clientSentence.contains("presence:endmeeting")){
			bRet = true;
			publishPresenceStatus(false);
		} else {
			// Unknown lines trigger no action but are still echoed; every branch sets the result
			// to true.
			bRet = true;
		}
		return bRet;
	}
	
	private PresenceStatus findOnlinePresenceStatus(OperationSetPresence presence)
    {
		PresenceStatus presenceStatus;
		Iterator<PresenceStatus> i = presence.getSupportedStatusSet();
		while (i.hasNext()) {
			presenceStatus = i.next();
			// Whitespace is removed before a case-insensitive comparison, so a status named "On
			// Line" matches "OnLine". The first match is returned, or null if none is found.
			String statusName = presenceStatusNameWhitespace.matcher(presenceStatus.getStatusName()).replaceAll("");
			if(statusName.equalsIgnoreCase("OnLine")) {
				return presenceStatus;
			}
		}
		return null;
    }
	
	private PresenceStatus findInMeetingPresenceStatus(OperationSetPresence presence)
    {
		PresenceStatus presenceStatus;
		Iterator<PresenceStatus> i = presence.getSupportedStatusSet();
		while (i.hasNext()) {
			presenceStatus = i.next();
			String statusName = presenceStatusNameWhitespace.matcher(presenceStatus.getStatusName()).replaceAll("");
			// Same search as above but for "InAMeeting", so "In A Meeting" matches.
			if(statusName.equalsIgnoreCase("InAMeeting")) {
				return presenceStatus;
			}
		}
		return null;
    }
	
	private boolean publishPresenceStatus(boolean isInMeeting)
    {
        ServiceReference[] ppsRefs = null;
        try
        {
            ppsRefs
                = bundleContext.getServiceReferences(
                        ProtocolProviderService.class.getName(),
                        null);
        }
        catch (InvalidSyntaxException ise)
        {
            if (logger.isTraceEnabled())
                logger.trace("Can't access protocol providers refences.");
            return false;
        }
        
		UIService uiService = ServiceUtils.getService(bundleContext, UIService.class);
		if(isInMeeting) {
			// The previous presence is saved on each inmeeting command before any provider is
			// examined, so it is saved even when no provider is registered.
			uiService.savePreviousPresence();
		}

		// no protocol providers are registered
		if (ppsRefs == null) {
			// A null array means no service is registered under the provider interface name.
			return false;
		}
		
        for(ServiceReference ppsRef : ppsRefs)
        {
            ProtocolProviderService pps = (ProtocolProviderService) bundleContext.getService(ppsRef);
			
			if (pps == null) {
				if (logger.isTraceEnabled()) {
					logger.error("TCPServer, Provider is null.");
				}
				continue;
			}			
            OperationSetPresence presence
                = pps.getOperationSet(OperationSetPresence.class);
			
			if (presence == null) {
				if (logger.isTraceEnabled()) {
					logger.error("Presence is null.");
				}			
				continue;
			}
			
			// Only registered providers get a status change.
			if(pps.isRegistered()) {
				if (logger.isTraceEnabled())
					logger.trace("Provider is registered.");
			} else {
				if (logger.isTraceEnabled())
					logger.trace("Protocol provider is not registered");
				continue;
			}
			
			PresenceStatus inMeetingPresenceStatus = findInMeetingPresenceStatus(presence);
            // Providers without an in-a-meeting status are left untouched for both commands.
            if(inMeetingPresenceStatus == null) {
				if (logger.isTraceEnabled())
					logger.trace("Can't find on the inMeeting status.");
                continue;            	
            }
			
			if(isInMeeting) {
				uiService.publishStatus(pps, inMeetingPresenceStatus);
            } else {
				// Ending a meeting calls restorePresenceAfterMeeting once per matching provider,
				// passing that provider's in-meeting status but not the provider itself.
				uiService.restorePresenceAfterMeeting(inMeetingPresenceStatus);
            }
        }
        // Returns true once the provider list was obtained, whether or not any provider was
        // changed.
        return true;
    }

}
