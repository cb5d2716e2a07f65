package net.java.dalvinix.communicator.plugin.wispa.connection;

import com.corundumstudio.socketio.AckMode;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;
import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.processing.NamespaceHandler;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Abstract class to listen for WISPA calls. Contains socket.io server
 */
public abstract class AbstractAPIConnector {
  // Correlator - assignment of message IDs for acknowledgements
  private static final AtomicInteger messageCorrelator = new AtomicInteger(1000000);

  private static Logger sLog = Logger.getLogger(AbstractAPIConnector.class);
  private static WISPAService sWISPAService;
  /**
   * Read once at class initialisation, so the activator must already provide the certificate
   * service when this class is first loaded.
   */
  private static CertificateService sCertificateService =
                                      WISPAActivator.getCertificateService();

  protected final Configuration mSocketConfiguration;
  /**
   * Actual socketIO server
   */
  protected final SocketIOServer mSocketIOServer;
  
  /**
   * Map from namespace to socketIO client, so lookups take place on namespace
   * not client ID. The client ID can be accessed from within each client if needed.
   */
  protected ConcurrentHashMap<WISPANamespace, SocketIOClient> mSocketIOClients;

  /**
   * Hostname to make server on
   */
  private String mHostName;
  /**
   * Port to make server on
   */
  private int mPort;
  /**
   * Maximum payload length of a frame of data
   */
  private int mMaxPayloadFrameLength;
  /**
   * Maximum HTTP content length
   */
  private int mMaxHTTPContentLength;
  
  /**
   * Map of handlers associated with each NameSpace made in the Connector and used
   * to process or relay data
   */
  protected Map<WISPANamespace, NamespaceHandler> mAssociatedHandlers;
  /**
   * Lock object for using the list of handlers
   */
  protected final Object mHandlersLock = new Object();


  /**
   * Class to create a connecting class with a socketIO server
   *
   * @param aHostname the hostname to listen on
   * @param aPort the port to listen on
   * @param aMaxFrameLength the maximum payload frame length
   * @param aMaxHttpLength the maximum length of a HTTP packet
   */
  public AbstractAPIConnector(String aHostname, int aPort, int aMaxFrameLength,
    int aMaxHttpLength) {
    // Clients are read without a lock, so this map is concurrent. The handler map is a plain
    // HashMap and must only be touched under mHandlersLock.
    mSocketIOClients = new ConcurrentHashMap<>();
    mAssociatedHandlers = new HashMap<>();
    mHostName = aHostname;
    mPort = aPort;
    mMaxPayloadFrameLength = aMaxFrameLength;
    mMaxHTTPContentLength = aMaxHttpLength;
    mSocketConfiguration = new Configuration();

    sLog.wispa("Creating socket IO server with hostname ",
      mHostName, ", port ", mPort, ", max frame payload length ",
      mMaxPayloadFrameLength, " and max HTTP content length ",
      mMaxHTTPContentLength);

    mSocketConfiguration.setHostname(mHostName);
    mSocketConfiguration.setPort(mPort);
    mSocketConfiguration.setMaxFramePayloadLength(mMaxPayloadFrameLength);
    mSocketConfiguration.setMaxHttpContentLength(mMaxHTTPContentLength);
    // With WSS, key store and trust store share one password and format. Client certificates are
    // required, so a UI without one cannot connect.
    if (sCertificateService.useSecureWispa()) {
      sLog.wispa("Using WSS connection");
      mSocketConfiguration.setKeyStore(sCertificateService.getWispaKeyStore());
      mSocketConfiguration.setKeyStorePassword(sCertificateService.getWispaStorePassword());
      mSocketConfiguration.setKeyStoreFormat(sCertificateService.getWispaStoreFormat());
      mSocketConfiguration.setTrustStore(sCertificateService.getWispaTrustStore());
      mSocketConfiguration.setTrustStorePassword(sCertificateService.getWispaStorePassword());
      mSocketConfiguration.setTrustStoreFormat(sCertificateService.getWispaStoreFormat());
      mSocketConfiguration.setNeedClientAuth(true);
    }
    // Set socket options
    SocketConfig socketConfig = new SocketConfig();
    // Lets the server bind the port again straight after a previous server on the same address
    // stops, rather than waiting out closing sockets.
    socketConfig.setReuseAddress(true);
    mSocketConfiguration.setSocketConfig(socketConfig);

    // We will handle acknowledgements to each message
    mSocketConfiguration.setAckMode(AckMode.MANUAL);
    
    mSocketIOServer = new SocketIOServer(mSocketConfiguration);

    sLog.wispa("Made socket IO server");
  }

  /**
   * Starts the SocketIO server
   */
  public void start() {
    sLog.wispa("Starting socket IO server");
    mSocketIOServer.start();
    // Static and filled on the first start only, so every connector shares the first non-null
    // service found.
    if (sWISPAService == null) {
      // Ensure we have some service to send notifications to
      sWISPAService = WISPAActivator.getWISPAService();
    }
  }

  /**
   * Stops the SocketIO server
   */
  public void stop() {
    sLog.wispa("Stopping socket IO server");
    mSocketIOServer.stop();
    // After stop, getClient returns null for every namespace, so notify calls are dropped until
    // clients register again.
    mSocketIOClients.clear();
  }

  /**
   * Sends the given data to the UI using the given namespace & action
   *
   * @param aNamespace Namespace to send the event on
   * @param aEvent Action name to send the event on
   * @param aData Protobuf message to send to the UI
   */
  public synchronized void sendEvent(final WISPANamespace aNamespace,
                                    final WISPAAction aEvent,
                                    final MessageLite aData) {
    // Synchronized so that correlator assignment, logging and sending stay in one order per
    // connector.
    SocketIOClient client = mSocketIOClients.get(aNamespace);
    if (client != null) {
      // getAndAdd returns the value before the increment, so the first message uses 1000000.
      final int currentMessageCorrelator = messageCorrelator.getAndAdd(1);
      getHandler(aNamespace).logMessage(aEvent, aData);
      sLog.wispa("Sending message, correlator: " + currentMessageCorrelator);
      // The event name is the action's toString() and the payload is the serialized protobuf
      // bytes. The UI must listen on those exact names.
      client.sendEvent(aEvent.toString(), aData.toByteArray(), currentMessageCorrelator);
    } else {
      sLog.error("No SocketIO client for namespace " + aNamespace + ", not sending data");
    }
  }

  /**
   * Adds the given SocketIO client and sets it on the given namespace
   * @param aNamespace the namespace to set the client on
   * @param aClient the client object to set
   */
  public void setClient(final WISPANamespace aNamespace, final SocketIOClient aClient) {
    // Add client - overwrite any previous client
    sLog.wispa("Asked to set ", aNamespace, " client for API connection");
    // A later registration on the same namespace replaces the earlier client.
    mSocketIOClients.put(aNamespace, aClient);
  }

  /**
   * Adds the given event listener to listen for the given action on the given namespace
   *
   * @param aNamespace the namespace to listen for an action on
   * @param aActionName the action to listen for
   * @param aListener the listener to process the data associated with the action
   */
  public abstract void addEventListener(final WISPANamespace aNamespace,
                                        final WISPAAction aActionName,
                                        final MultiTypeEventListener aListener);

  /**
   * Removes the given event listener on the given action in the provided namespace
   *
   * @param aNamespace the namespace to remove a listener on
   * @param aActionName the action whose listener to remove
   */
  public abstract void removeEventListener(final WISPANamespace aNamespace, final WISPAAction aActionName);

  /**
   * @return The list of associated handlers with each namespace
   */
  public List<NamespaceHandler> getHandlers() {
    synchronized (mHandlersLock) {
      // Returns a copy, so callers can iterate without holding the lock while handlers change.
      return new ArrayList<>(mAssociatedHandlers.values());
    }
  }

  /**
   * Finds a handler with the given name
   *
   * @param aHandlerName the name of the handler to search for in the list
   * @return the handler, if found, or null otherwise
   */
  public NamespaceHandler getHandler(final WISPANamespace aHandlerName) {
    synchronized (mHandlersLock) {
      return mAssociatedHandlers.get(aHandlerName);
    }
  }

  @VisibleForTesting protected SocketIOServer getServer() {
    return mSocketIOServer;
  }

  /**
   * @param aNamespace the namespace for which the client is required
   * @return the socket IO client for the given namespace
   */
  public SocketIOClient getClient(final WISPANamespace aNamespace) {
    return mSocketIOClients.get(aNamespace);
  }

  public void ensureHasNamespace(final WISPANamespace aNamespace) {
    // The namespace name is the enum's toString(). It must match the names the UI connects on.
    mSocketIOServer.addNamespace(aNamespace.toString());
  }
}
