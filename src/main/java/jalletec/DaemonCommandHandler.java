/*
 * Runs a local command service that takes HTTP-style requests on a loopback TCP port and drives
 * the client from them: connecting, placing voice or video calls, opening chats, refreshing data
 * and looking up contacts. Incoming bytes are parsed into a Command, which manageCommand stores in
 * commands_ together with the channel that must receive the answer. It then runs the permission,
 * registration and confirmation checks and sends a Success or Error reply. Entries stay in
 * commands_ after the first reply, so later registration and call-progress events are also pushed
 * to those waiting channels. Most entry points hand a reflected Method to the ActiveObject base,
 * and Execute invokes it on this instance; a periodic timer drops entries older than five minutes.
 */
package jalletec;

import it.dravatia.mammooth.ActiveObject;
import it.dravatia.mammooth.Channel;
import it.dravatia.mammooth.TCPChannel;
import it.dravatia.mammooth.TCPServerChannel;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.call.CallManager;
import net.java.dalvinix.communicator.impl.gui.jalletec.DaemonCommandGui;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.impl.gui.jalletec.optionsPanel.AdvancedConfigPanel;
import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.WiphoneVCard;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerListener;
import net.java.dalvinix.communicator.util.FileUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.NetworkUtils;

public class DaemonCommandHandler
    extends ActiveObject
    implements CallListener, CallPeerListener, TCPChannel.Observer, TCPServerChannel.Observer
{
    boolean                                                             writeLog = false;
    public static final Logger                                          logger                         = Logger.getLogger(DaemonCommandHandler.class);
    /**
     * Command names, compared with cmd.getCommand() in manageCommand and insertCommand, and used
     * by sendAnswerToAll to pick which waiting commands receive a broadcast.
     */
    public static final String                                          CHANGE_USERID_COMMAND_STRING    = "changeUserid";
    public static final String                                          DO_CONNECT_COMMAND_STRING      = "doConnect";
    public static final String                                          DO_CALL_COMMAND_STRING         = "doCall";
    public static final String                                          DO_VIDEOCALL_COMMAND_STRING    = "doVideoCall";
    public static final String                                          GET_APPSTATUS_COMMAND_STRING   = "getAppStatus";
    public static final String                                          GET_CONTACT_COMMAND_STRING     = "getContact";
    public static final String                                          OPEN_CHAT_COMMAND_STRING       = "openChat";
    public static final String                                          REFRESH_COMMAND_STRING         = "refresh";
    /**
     * Message and status words placed in replies through cmd.createResponse; the status is always
     * one of the two *_RESPONSE_TYPE_STRING values.
     */
    public static final String                                          BAD_COMMAND_RESPONSE_MESSAGE_STRING     = "BadCommand";
    public static final String                                          CHAT_OPENED_RESPONSE_MESSAGE_STRING     = "ChatOpened";
    public static final String                                          NOT_ACCEPTED_RESPONSE_MESSAGE_STRING    = "NotAccepted";
    public static final String                                          NOT_FOUND_RESPONSE_MESSAGE_STRING       = "NotFound";
    public static final String                                          REQUIRED_USERID_RESPONSE_MESSAGE_STRING = "RequiredUserId";
    public static final String                                          ERROR_RESPONSE_TYPE_STRING     = "Error";
    public static final String                                          SUCCESS_RESPONSE_TYPE_STRING   = "Success";
    public static final String                                          BUSY_APP_STATE_STRING          = "Busy";
    public static final String                                          CALL_ENDED_APP_STATE_STRING    = "CallEnded";
    public static final String                                          CALLING_APP_STATE_STRING       = "Calling";
    public static final String                                          CONNECTED_APP_STATE_STRING     = "Connected";
    public static final String                                          CONNECTING_APP_STATE_STRING    = "Connecting";
    public static final String                                          INSTALLED_APP_STATE_STRING     = "Installed";
    public static final String                                          LOGGING_OUT_APP_STATE_STRING   = "LoggingOut";
    public static final String                                          OFFLINE_APP_STATE_STRING       = "Offline";
    public static final String                                          ONLINE_APP_STATE_STRING        = "Online";
    public static final String                                          RINGING_APP_STATE_STRING       = "Ringing";
    public static final String                                          STARTING_APP_STATE_STRING      = "Starting";

    /**
     * Accepted values of a refresh command's "what" field; any other value still gets a Success
     * reply echoing it, but nothing is scheduled.
     */
    public static final String                                          ADDRESSBOOK_REFRESH_STRING = "addressBook";
    public static final String                                          AVATAR_REFRESH_STRING = "avatar";
    
    /**
     * Looked up lazily on the first command and then kept; while it is null every command except
     * duplicates is answered Error/Starting.
     */
    private ProtocolProviderService provider_ = null;
    /**
     * Name of the last call command that started a call (doCall or doVideoCall); ringing,
     * connected and ended events are broadcast only to waiting commands with this name.
     */
    private String                                                      callType_;

    /**
     * userid_ is overwritten by every command, even when that command carries no userid.
     * acceptedUserid_ remembers a userid the user allowed through the change-user dialog, so later
     * commands with that userid skip the dialog.
     */
    private String                                                      userid_         = null;
    private String                                                      acceptedUserid_ = null;

    private OutputStream                                                os;

    private TCPServerChannel                                            server_ = null;
    /**
     * Connections accepted and not yet reported as errored, timed out or closed; on_receive
     * ignores data from any channel not in this list.
     */
    private List<TCPChannel>                                            channels_;
    /**
     * Pending command to the channel that waits for its answer. Entries are removed only by a
     * CallEnded broadcast or by doClean once old, so one channel can receive several replies for
     * the same command.
     */
    private Map<Command, TCPChannel>                                    commands_ = new HashMap<Command, TCPChannel>();
    private int                                                         port_ = 5561;
    /**
     * Id returned by SetTimer for the cleanup timer; doClose treats 0 as no timer to stop.
     */
    int                                                                 garbageTimer_;

    static DaemonCommandHandler                                         instance_ =  null;

    /**
     * 300000 ms, five minutes, used both as the cleanup timer interval and as the age limit passed
     * to Command.isOld.
     */
    int                                                                 cleanTimerInterval_ = 300000;

    /**
     * Reflected handles for the private do* bodies, resolved once in the static block and handed
     * to Do, WaitDo or SetTimer, which lead back to Execute.
     */
    private static java.lang.reflect.Method                             doClean_;
    private static java.lang.reflect.Method                             doClose_;
    private static java.lang.reflect.Method                             doRegistrationStateChanged_;
    private static java.lang.reflect.Method                             doProtocolHandlerCommand_;
    private static java.lang.reflect.Method                             doCallEnded_;
    private static java.lang.reflect.Method                             doPeerStateChanged_;

    static
    {
        // A failed lookup is silently ignored and leaves that handle null, so the matching entry
        // point would then pass a null Method on.
        try
        {
            doRegistrationStateChanged_    = DaemonCommandHandler.class.getDeclaredMethod("doRegistrationStateChanged",    RegistrationState.class);
            doCallEnded_                   = DaemonCommandHandler.class.getDeclaredMethod("doCallEnded",                   CallEvent.class);
            doPeerStateChanged_            = DaemonCommandHandler.class.getDeclaredMethod("doPeerStateChanged",            CallPeerChangeEvent.class);
            doClean_                       = DaemonCommandHandler.class.getDeclaredMethod("doClean");
            doClose_                       = DaemonCommandHandler.class.getDeclaredMethod("doClose");
            doProtocolHandlerCommand_      = DaemonCommandHandler.class.getDeclaredMethod("doProtocolHandlerCommand",      String.class);
        }
        catch (NoSuchMethodException ex)
        {
        }
        catch (SecurityException ex)
        {
        }
        instance_ = null;
    }

    /**
     * Gets the <code>DaemonCommandHandler</code> instance for change
     * the behaviour of the application based on HTTP commands.
     *
     */
    public static DaemonCommandHandler getInstance()
    {
        // Creates the single instance on first use, and with it starts the cleanup timer and
        // possibly the listening port and launcher.
        if (instance_ == null)
            instance_ = new DaemonCommandHandler();

        return instance_;
    }

    private DaemonCommandHandler()
    {
        channels_ = new ArrayList<TCPChannel>();
        // Schedules doClean with the cleanup interval; the returned id is kept so doClose can stop
        // it.
        garbageTimer_   = SetTimer(cleanTimerInterval_, true, doClean_);

        /* no launcher property stored yet: enable the browser launcher autostart */
        String launcher = JalletecUtils.getIndoonaLauncherProperty();
        // With no launcher property stored yet, browser launcher autostart is switched on; a
        // failure there is only logged and construction continues.
        if (launcher == null){
            try {
                AdvancedConfigPanel.setBrowserLauncherAutostart(true);
            } catch (Exception ex) {
                logger.info(ex.getMessage());
            }
        }
        // The port is opened when the property is missing or equals "y" in any case; any other
        // stored value leaves the service closed.
        if (launcher == null || launcher.equalsIgnoreCase("y")){
            //open the local command port
            httpListen(true);

            // When nothing answers on the launcher port (see isIndoonaLauncherRunning), the
            // launcher is stopped and started again, in that order.
            if (isIndoonaLauncherRunning()==false){
                FileUtils.stopIndoonaLauncher();
                FileUtils.startIndoonaLauncher();
            }
        }

    }

    /**
     *Open local socket to receive/send HTTP commands
     *
     */
    public final void httpListen(boolean openPort)
    {
        // Any existing listener is closed first, so calling this with false shuts the service;
        // server_ still refers to the closed channel afterward.
        if (server_ != null) {
            server_.close();
            logger.info("close http port");
        }

        if (openPort){
            server_ = new TCPServerChannel(this);
            try {
                // Binds only to the loopback address, so only local processes can connect; an
                // unresolvable host is logged and leaves server_ unbound.
                server_.listen(InetAddress.getByName("127.0.0.1"), port_);
                logger.info("open http port");
            } catch (UnknownHostException ex) {
                logger.info("error on open http port: "+ex.getMessage());
            }
        }
    }

    private String getChannelID(TCPChannel ch)
    {
        // Uses the part of toString() from the first "@" onward, for example "@1b6d3586" for a
        // default Object.toString(); the toString must contain "@".
        String str = ch.toString();
        return str.substring(str.indexOf("@"));
    }

    private void doClean()
    {
        // Walks every pending entry and ages out those older than cleanTimerInterval_.
        Iterator i = commands_.entrySet().iterator();

        while (i.hasNext())
        {
            Map.Entry pair = (Map.Entry) i.next();
            Command cmd = (Command) pair.getKey();
            // An old entry's channel is closed only if it is still connected and not already
            // closed; the entry is removed in every case.
            if (cmd.isOld(cleanTimerInterval_))
            {
                TCPChannel ch = (TCPChannel) commands_.get(cmd);
                logger.info("closing old connection: "+getChannelID(ch)+" - "+cmd.command_);
                if (ch!=null && ch.is_connected()==true && ch.is_closed()==false)
                    ch.close();

                // remove through the iterator to avoid ConcurrentModificationException
                i.remove();
            }
        }
    }

    public Boolean close()
    {
        try {
            // Blocks until doClose has run through the base class and returns its result; an
            // interrupted wait yields false.
            return (Boolean)WaitDo(doClose_);
        } catch (InterruptedException ex) {
            return false;
        }
    }

    boolean doClose()
    {
        // Stops the cleanup timer first so doClean cannot run during shutdown.
        if (garbageTimer_ != 0)
            StopTimer(garbageTimer_);

        if (server_ != null)
            server_.close();
        // Iterates a copy because closing a channel can lead to on_close, which removes it from
        // channels_ and would disturb a loop over the live list.
        for (TCPChannel ch : new ArrayList<TCPChannel>(channels_))
            ch.close();
        channels_.clear();

        Release();
        return true;
    }


    /**
     * Notifies the waiting <code>getAppStatus</code> commands of a
     * registration state change.
     *
     * @param state of the registration
     */
    public void registrationStateChanged(RegistrationState state)
    {
        // Hands the state to doRegistrationStateChanged via the ActiveObject base rather than
        // acting on the caller's thread.
        Do(doRegistrationStateChanged_, state);
    }

    private void doRegistrationStateChanged(RegistrationState state)
    {
        logger.info("registrationStateChanged "+state);
        String message = null;
        // Only REGISTERED and UNREGISTERED produce a message; any other state leaves message null
        // and nothing is sent.
        if (state.equals(RegistrationState.REGISTERED))
        {
            message = ONLINE_APP_STATE_STRING;
        }
        if (state.equals(RegistrationState.UNREGISTERED))
        {
            message = OFFLINE_APP_STATE_STRING;
        }
        
        // Every waiting getAppStatus command is answered, for example a REGISTERED state sends
        // Success/Online to each of them; the entries stay in commands_.
        if (message != null)
            sendAnswerToAll(GET_APPSTATUS_COMMAND_STRING, SUCCESS_RESPONSE_TYPE_STRING, message);
    }


    public void protocolHandlerCommand(String req)
    {
        // Queues the raw request text for doProtocolHandlerCommand through the ActiveObject base.
        Do(doProtocolHandlerCommand_, req);
    }
    
    public void doProtocolHandlerCommand(String req)
    {
        // The request is built from text alone; if getTCPChannel then returns null, the command is
        // not registered and sendAnswer(cmd, …) sends nothing unless an equal Command is already
        // pending.
        HTTPRequest http = new HTTPRequest(req);
        manageCommand(http);
    }
    
    private void manageCommand(HTTPRequest httpReq)
    {
        Command cmd = httpReq.getCommand();
        TCPChannel ch = httpReq.getTCPChannel();
        String referer = httpReq.getReferer();

        String command     = cmd.getCommand();
        cmd.getID();
        String to          = cmd.getTo();
        String text        = cmd.getText();
        String screenName  = cmd.getScreenName();
        Boolean openPostCard = cmd.openPostcard();
        String what        = cmd.getWhat();

        // Per-command flags saying whether the userid check, a confirmation dialog, the referer
        // and the do-not-ask option apply.
        Map<String, Boolean> cmdConfig = DaemonCommandConfigList.getConfigurationByCommand(command);

        boolean isRequiredCurrentUserid = cmdConfig.get(DaemonCommandConfigEntity.USERID);
        boolean isRequiredCommandConfirmation = cmdConfig.get(DaemonCommandConfigEntity.CONFIRMATION);
        boolean isRequiredReferer = cmdConfig.get(DaemonCommandConfigEntity.REFERER);
        boolean isRequiredDontAskAgain = cmdConfig.get(DaemonCommandConfigEntity.DO_NOT_ASK);

        // Stored before any check so the later getContact branch can see whether this request
        // carried a userid.
        userid_        = cmd.getUserID();

        if (provider_ == null)
            provider_ = WiphoneVCard.getWiphoneProvider();

        // insertCommand returns false for a duplicate of a pending command or for a call request
        // while busy; it has already replied where needed, so processing stops.
        if (ch != null && !insertCommand(cmd,ch) )
            return;

        String applicationState = ONLINE_APP_STATE_STRING;
        // With no provider the client is still starting, and every new command ends here with
        // Error/Starting.
        if (provider_ == null)
        {
            applicationState = STARTING_APP_STATE_STRING;
            sendAnswer(cmd, ERROR_RESPONSE_TYPE_STRING, applicationState);
            return;
        }

        /* userid is set and is different to the current user */
        if (isRequiredCurrentUserid && userid_ != null && userid_.equals(acceptedUserid_) == false)
        {
            // Runs only when the check is required and the command's userid is set and differs
            // from the accepted one; matching either the ABS user id or the MSISDN skips the
            // dialog.
            String absUserID = JalletecAuthenticationClient.getInstance().getABSUserID();
            String msisdn = JalletecAuthenticationClient.getInstance().getMSISDN();

            if (!userid_.equals(absUserID) && !userid_.equals(msisdn))
            {
                int dialogResponse = DaemonCommandGui.showChangeUserDialog(userid_,referer);

                // 0 answers Success/LoggingOut and 1 answers Error/NotAccepted, both stopping
                // here; 10 records the userid as accepted, and 10 or any other value continues to
                // the command itself.
                switch (dialogResponse)
                {
                    case 0:
                    {
                        sendAnswer(cmd, SUCCESS_RESPONSE_TYPE_STRING, LOGGING_OUT_APP_STATE_STRING);
                        return;
                    }
                    case 1:
                    {
                        sendAnswer(cmd, ERROR_RESPONSE_TYPE_STRING, NOT_ACCEPTED_RESPONSE_MESSAGE_STRING);
                        return;
                    }
                    case 10:
                    {
                        acceptedUserid_ = userid_;
                    }
                }
            }
        }

        // doConnect is the only command handled while unregistered: already registered answers
        // Online, otherwise an optional confirmation (dialog type 1) precedes the login.
        if (command.equals(DO_CONNECT_COMMAND_STRING))
        {
            if (provider_.isRegistered())
            {
                sendAnswer(cmd, SUCCESS_RESPONSE_TYPE_STRING, ONLINE_APP_STATE_STRING);
                return;
            }

            if (isRequiredCommandConfirmation && DaemonCommandGui.showWebRequestAcceptDialog(referer, 1, to, isRequiredDontAskAgain, isRequiredReferer) == false)
            {
                sendAnswer(cmd, ERROR_RESPONSE_TYPE_STRING, NOT_ACCEPTED_RESPONSE_MESSAGE_STRING);
                return;
            }

            // Login is only started here; Connecting is sent right away and the later
            // Online/Offline result reaches only waiting getAppStatus commands.
            GuiActivator.getUIService().getLoginManager().login(provider_);
            sendAnswer(cmd, SUCCESS_RESPONSE_TYPE_STRING, CONNECTING_APP_STATE_STRING);
            return;
        }

        // Every command below requires a registered provider; otherwise Error/Offline.
        if (provider_.isRegistered() == false)
        {
            sendAnswer(cmd, ERROR_RESPONSE_TYPE_STRING, OFFLINE_APP_STATE_STRING);
            return;
        }

        // Each refresh target is run on a new java.util.Timer after cmd.delay_ milliseconds, so
        // the reply below is sent before the refresh work starts.
        if (command.equals(REFRESH_COMMAND_STRING))
        {
            if (what.equals(ADDRESSBOOK_REFRESH_STRING)) {
                Timer t = new Timer();
                t.schedule(
                    new TimerTask() {
                        public void run() {
                            CABS.getInstance().ABSget();
                        }
                    }
                    , cmd.delay_
                );
            }
            if (what.equals(AVATAR_REFRESH_STRING)) {
                Timer t = new Timer();
                t.schedule(
                    new TimerTask() {
                    public void run() {
                        SocialHandler.getInstance().loadMyAvatar(true);
                    }
                }
                , cmd.delay_
                );
            }
            sendAnswer(cmd, SUCCESS_RESPONSE_TYPE_STRING, what);
            return;
        }

        // By this point applicationState can only be Online, since the Starting and Offline cases
        // returned earlier.
        if (command.equals(GET_APPSTATUS_COMMAND_STRING))
        {
            sendAnswer(cmd, SUCCESS_RESPONSE_TYPE_STRING, applicationState);
            return;
        }

        if (command.equals(DO_CALL_COMMAND_STRING) || command.equals(DO_VIDEOCALL_COMMAND_STRING))
        {
            // Repeats the busy check made in insertCommand, so a command inserted earlier still
            // gets Busy if a call became active meanwhile.
            if (CallManager.getActiveCalls().isEmpty()==false)
            {
                sendAnswer(cmd, ERROR_RESPONSE_TYPE_STRING, BUSY_APP_STATE_STRING);
                return;
            }

            // Dialog type 2 is used for a voice call and 3 for a video call.
            int commandType = command.equals(DO_CALL_COMMAND_STRING)
                                    ? 2
                                    : 3;

            if (isRequiredCommandConfirmation && DaemonCommandGui.showWebRequestAcceptDialog(referer, commandType, to, isRequiredDontAskAgain, isRequiredReferer) == false)
            {
                sendAnswer(cmd, ERROR_RESPONSE_TYPE_STRING, NOT_ACCEPTED_RESPONSE_MESSAGE_STRING);
                return;
            }

            // Recorded before the call starts so that events from it reach waiting commands with
            // this name.
            callType_ = command;
            OperationSetBasicTelephony  basicTelephony  = (OperationSetBasicTelephony) provider_.getOperationSet(OperationSetBasicTelephony.class);
            // Registers for call events so outgoingCallCreated and callEnded follow this call; the
            // later answers go to the entry that stays in commands_.
            basicTelephony.addCallListener(this);

            if (command.equals(DO_VIDEOCALL_COMMAND_STRING))
                CallManager.createVideoCall(provider_, to);
            else
                CallManager.createCall(provider_, to);

            // Calling is the first reply; Ringing, Connected and CallEnded follow through
            // sendAnswerToAll on the same channel.
            sendAnswer(cmd, SUCCESS_RESPONSE_TYPE_STRING, CALLING_APP_STATE_STRING);
            return;
        }

        if (command.equals(OPEN_CHAT_COMMAND_STRING))
        {
            if (isRequiredCommandConfirmation && DaemonCommandGui.showWebRequestAcceptDialog(referer, 6, to, isRequiredDontAskAgain, isRequiredReferer) == false)
            {
                sendAnswer(cmd, ERROR_RESPONSE_TYPE_STRING, NOT_ACCEPTED_RESPONSE_MESSAGE_STRING);
                return;
            }

            // A false result from openChatPanel is reported as NotFound after any confirmation was
            // accepted.
            if (JalletecUtils.openChatPanel(to, text, openPostCard) == false)
            {
                sendAnswer(cmd, ERROR_RESPONSE_TYPE_STRING, NOT_FOUND_RESPONSE_MESSAGE_STRING);
                return;
            }

            sendAnswer(cmd, SUCCESS_RESPONSE_TYPE_STRING, CHAT_OPENED_RESPONSE_MESSAGE_STRING);
            return;
        }

        if (command.equals(GET_CONTACT_COMMAND_STRING))
        {
            // getContact needs a userid in this very request, since userid_ was just overwritten
            // from it.
            if (userid_ == null)
            {
                logger.error("getContact:" + REQUIRED_USERID_RESPONSE_MESSAGE_STRING);
                sendAnswer(cmd, ERROR_RESPONSE_TYPE_STRING, REQUIRED_USERID_RESPONSE_MESSAGE_STRING);
                return;
            }

            // Dialog type 5 is shown with the screen name being searched rather than the "to"
            // field.
            if (isRequiredCommandConfirmation && DaemonCommandGui.showWebRequestAcceptDialog(referer, 5, screenName, isRequiredDontAskAgain, isRequiredReferer) == false)
            {
                sendAnswer(cmd, ERROR_RESPONSE_TYPE_STRING, NOT_ACCEPTED_RESPONSE_MESSAGE_STRING);
                return;
            }

            // The whole list is passed as the message and formatted by cmd.createResponse.
            ArrayList<String> list = GuiActivator.getContactListService().findContactsByScreenName(screenName);
            sendAnswer(cmd, SUCCESS_RESPONSE_TYPE_STRING, list);
            return;
        }

        // Any command name not matched above gets Error/BadCommand; the entry was still added to
        // commands_ and stays there until doClean ages it out.
        sendAnswer(cmd, ERROR_RESPONSE_TYPE_STRING, BAD_COMMAND_RESPONSE_MESSAGE_STRING);
        return;
    }

    private boolean insertCommand(Command cmd, TCPChannel ch)
    {
        // For a command equal to a pending one, the previous channel gets the current status:
        // Success/Online if registered, otherwise Error/Offline with a null provider counted as
        // offline.
        if (commands_.containsKey(cmd))
        {
            TCPChannel oldCh = (TCPChannel) commands_.get(cmd);
            if (ch != oldCh)
            {

                //answer the old connection with the current status
                String appStatus = ONLINE_APP_STATE_STRING;
                String reas = SUCCESS_RESPONSE_TYPE_STRING;
                if (provider_ == null || provider_.isRegistered()==false)
                {
                    appStatus = OFFLINE_APP_STATE_STRING;
                    reas = ERROR_RESPONSE_TYPE_STRING;
                }
                sendAnswer(oldCh, cmd, reas, appStatus);
            }

            // The newer channel replaces the old one as the destination, but false is returned so
            // the command is not run again; the new channel waits for later broadcasts or cleanup.
            commands_.put(cmd, ch);
            return false;
        }

        String type = cmd.getCommand();
        // A call request while another call is active gets Busy on its own channel and is not
        // stored in commands_.
        if (type.equals(DO_CALL_COMMAND_STRING) || type.equals(DO_VIDEOCALL_COMMAND_STRING))
        {
            if (CallManager.getActiveCalls().isEmpty()==false)
            {
                sendAnswer(ch, cmd, ERROR_RESPONSE_TYPE_STRING, BUSY_APP_STATE_STRING);
                return false;
            }
        }

        commands_.put(cmd, ch);
        return true;
    }

    private void sendAnswer(Command cmd, String status, Object message)
    {
        // Nothing is sent for a command that is not pending, for example one without a channel or
        // one already removed by doClean.
        if (commands_.containsKey(cmd) == false)
            return;

        TCPChannel channel = commands_.get(cmd);

        if (channel == null)
        {
            logger.info("Cannot find channel for Command " + cmd);
            return;
        }

        // A disconnected channel is logged and skipped; its entry remains until doClean removes
        // it.
        if (channel.is_connected()==false)
        {
            logger.info("channel closed fo Command " + cmd);
            return;
        }
        sendAnswer(channel, cmd, status, message);
    }

    private void sendAnswerToAll(String command, String status, Object message)
    {
        // Sends to every pending command whose name equals the given one, through the same
        // iterator that may remove it.
        if (commands_.isEmpty())
            return;

        Iterator icmd = commands_.keySet().iterator();
        while (icmd.hasNext())
        {
            Command cmd = (Command) icmd.next();
            if (cmd.getCommand().equals(command))
            {
                TCPChannel channel = commands_.get(cmd);
                sendAnswer(channel, cmd, status, message);
                // A CallEnded message also removes each matching entry, since no further reply can
                // follow for that call; other broadcasts leave entries in place.
                if (message.equals(CALL_ENDED_APP_STATE_STRING))
                   icmd.remove();
            }
        }
    }

    private void sendAnswer(TCPChannel ch, Command cmd, String status, Object message)
    {
        // A null, disconnected or closed channel is skipped with a log line instead of sending.
        if (ch==null || ch.is_connected()==false || ch.is_closed()==true)
        {
            logger.info("channel "+getChannelID(ch)+" already closed: "+message);
            return;
        }

        // The command builds its own response body, which HTTPResponse wraps as a packet before it
        // is sent as bytes in the platform default charset.
        String resp = cmd.createResponse(status, message);
        HTTPResponse res = new HTTPResponse(resp);
        ch.send(res.getPacket().getBytes());
    }

    /**
     * Called when an incoming call is received.
     *
     * @param event a CallEvent instance describing the new incoming call
     */
    public void incomingCallReceived(CallEvent event)
    {
    }

    /**
     * Called when an updating call is received.
     *
     * @param event a CallEvent instance describing the call
     */
    public void updatingCallReceived(CallEvent event)
    {
    }

    /**
     * Called when an outgoing call is created.
     *
     * @param event a CallEvent instance describing the new outgoing call
     */
    public void outgoingCallCreated(CallEvent event)
    {
        // Listens to the first peer of the new call so peer state changes produce Ringing and
        // Connected replies; the call must have at least one peer.
        Call c = event.getSourceCall();
        ((CallPeer) c.getCallPeers().next()).addCallPeerListener(this);
    }

    /**
     * Called when a call ends.
     *
     * @param event a CallEvent instance describing the call that ended
     */
    public void callEnded(CallEvent event)
    {
        // Passes the event to doCallEnded through the ActiveObject base.
        Do(doCallEnded_, event);
    }

    private void doCallEnded(CallEvent event)
    {
        Call c = event.getSourceCall();
        // The first peer's listener is removed only if a peer is still present on the ended call.
        if (c.getCallPeers().hasNext())
        {
            ((CallPeer) c.getCallPeers().next()).removeCallPeerListener(this);
        }

        // Sends CallEnded to every waiting command named after callType_ and removes those
        // entries.
        sendAnswerToAll(callType_, SUCCESS_RESPONSE_TYPE_STRING, CALL_ENDED_APP_STATE_STRING);
    }

    /**
     *CallPeerListener
     **/

    public void peerStateChanged(CallPeerChangeEvent evt)
    {
        // Passes the change to doPeerStateChanged through the ActiveObject base.
        Do(doPeerStateChanged_, evt);
    }

    private void doPeerStateChanged(CallPeerChangeEvent evt)
    {
        evt.getSourceCallPeer();
        CallPeerState newState = (CallPeerState) evt.getNewValue();
        CallPeerState oldState = (CallPeerState) evt.getOldValue();

        // Only ALERTING_REMOTE_SIDE (sent as Ringing) and CONNECTED (sent as Connected) are
        // forwarded; other states send nothing and entries stay pending.
        if (newState == CallPeerState.ALERTING_REMOTE_SIDE)
        {
            sendAnswerToAll(callType_, SUCCESS_RESPONSE_TYPE_STRING, RINGING_APP_STATE_STRING);
        }
        else if (newState == CallPeerState.CONNECTED)
        {
            sendAnswerToAll(callType_, SUCCESS_RESPONSE_TYPE_STRING, CONNECTED_APP_STATE_STRING);
        }
    }

    /**
     * Triggered whenever the a call peer display name changes.
     * @param evt CallPeerChangeEvent
     */
    public void peerDisplayNameChanged(CallPeerChangeEvent evt)
    {
    }

    /**
     * Triggered whenever the a call peer address changes.
     * @param evt CallPeerChangeEvent
     */
    public void peerAddressChanged(CallPeerChangeEvent evt)
    {
    }

    /**
     * Triggered whenever the a call peer transport address changes.
     * @param evt CallPeerChangeEvent
     */
    public void peerTransportAddressChanged(CallPeerChangeEvent evt)
    {
    }

    /**
     * Triggered whenever the a call peer Image property changes.
     * @param evt CallPeerChangeEvent
     */
    public void peerImageChanged(CallPeerChangeEvent evt)
    {
    }

    /**
     * Execute a method
     */
    @Override
    protected Object Execute(Method m, Object[] params)
    {
        Object res = null;
        try
        {
            // Runs the queued do* method on this instance with the given arguments; any exception,
            // including one thrown inside the method, is logged and null is returned.
            res = m.invoke(this, params );
        }
        catch (Exception e)
        {
            logger.info("[DaemonCommandHandler::Execute<" + m.toString() + "] " + e);
        }

        return res;
    }

    /**
     * Manage all channels
     */
    public void on_incoming_connection(TCPServerChannel tcpsc)
    {
        // Each accepted connection gets its own channel with this handler as observer, and is
        // tracked so on_receive will process its data.
        TCPChannel channel = new TCPChannel(this);
        tcpsc.accept(channel);

        channels_.add(channel);
    }

    public void on_error(Channel chnl, IOException ioe)
    {
        // Removes the channel from the tracked list by identity, then closes it.
        Iterator i = channels_.iterator();
        while (i.hasNext())
            if (i.next() == chnl)
                i.remove();

        chnl.close();
    }

    public void on_receive(TCPChannel tcpc, byte[] bytes)
    {
        // Each received block is decoded with the platform default charset and treated as one
        // complete request.
        String request = new String(bytes);

        for (TCPChannel ch : channels_)
        {
            // Only a tracked channel is handled; data from an untracked one is dropped.
            if (ch != tcpc) continue;

            HTTPRequest newreq = new HTTPRequest(ch, request);

            // An invalid request only stops tracking the channel, without closing it or replying;
            // a valid one is processed on the calling thread through manageCommand.
            if (!newreq.isValid())
                channels_.remove(ch);
            else
                manageCommand(newreq);

            // Leaving the loop right away is needed because the list may just have been modified,
            // and the next step of the for-each would then fail.
            break;
        }
    }

    public void on_connection(TCPChannel tcpc)
    {
    }

    public void on_timeout(TCPChannel tcpc)
    {
        // Timed-out and closed channels are only dropped from tracking; their pending commands
        // stay until doClean removes them.
        channels_.remove(tcpc);
    }

    public void on_close(TCPChannel tcpc)
    {
        channels_.remove(tcpc);
    }

    public static boolean isIndoonaLauncherRunning()
    {
        try
        {
            // Reports the launcher as running when a TCP connection to port 5560 on the loopback
            // address succeeds; the socket is closed at once.
            InetAddress addr = Inet4Address.getByAddress(NetworkUtils.strToIPv4("127.0.0.1"));
            // A refused or failed connection is logged and yields false.
            Socket pingLauncher = new Socket(addr, 5560);
            pingLauncher.close();
            return true;
        }
        catch (UnknownHostException e)
        {
            logger.error(e);
        }
        catch (IOException e)
        {
            logger.error(e);
        }
        return false;
    }
}
