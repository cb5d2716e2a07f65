package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Voicemails;
import com.metaswitch.maxanalytics.event.MessageType;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelDisplayer;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.protocol.OperationSetMessageWaiting;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.MessageWaitingEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageWaitingListener;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

public class VoicemailsNamespaceHandler
        extends PPSNamespaceHandler
        implements MessageWaitingListener, BrowserPanelService.UrlCreator
{
    private static final Logger sLog =
            Logger.getLogger(VoicemailsNamespaceHandler.class);

    private static final WISPANamespace NAMESPACE = WISPANamespace.VOICEMAILS;

    private static CommPortalService sCommPortalService;

    private static ProtocolProviderService sSIPProviderService;

    private static OperationSetMessageWaiting sOperationSetMessageWaiting;

    private BrowserPanelDisplayer mBrowserDisplayer;

    private int mUnreadMessages = 0;

    public VoicemailsNamespaceHandler (final AbstractAPIConnector connector)
    {
        // Only operate on SIP
        super(connector, new String[]{"SIP"});
        ServiceUtils.ServiceCallback<CommPortalService> listener =
                new ServiceUtils.ServiceCallback<CommPortalService>() {
                    @Override
                    public void onServiceRegistered(CommPortalService service) {
                        sCommPortalService = service;
                        processQueuedActions();
                    }
                };
        ServiceUtils.getService(WISPAActivator.getBundleContext(),
                   CommPortalService.class,
                   listener);
    }

    @Override
    void handleProviderAdded(ProtocolProviderService provider)
    {
        provider.addRegistrationStateChangeListener(this);

        sSIPProviderService = provider;
        sOperationSetMessageWaiting =
                sSIPProviderService.getOperationSet(OperationSetMessageWaiting.class);

        if (sOperationSetMessageWaiting != null)
        {
            sOperationSetMessageWaiting.addMessageWaitingNotificationListener(this);
            MessageWaitingEvent lastMessageWaitingEvent =
                    sOperationSetMessageWaiting.getLastMessageWaitingNotification();
            if(lastMessageWaitingEvent !=null)
            {
                messageWaitingNotify(lastMessageWaitingEvent);
            }
        }

        processQueuedActions();
    }

    @Override
    protected boolean canRunActions()
    {
        return sSIPProviderService != null && sCommPortalService != null;
    }

    @Override
    void handleProviderRemoved(ProtocolProviderService provider)
    {
        if (sOperationSetMessageWaiting != null)
        {
            sOperationSetMessageWaiting.removeMessageWaitingNotificationListener(this);
        }
        provider.removeRegistrationStateChangeListener(this);

        sOperationSetMessageWaiting = null;
        sSIPProviderService = null;
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    public void addWispaEventListeners()
    {
        super.addWispaEventListeners();
        mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAction);
        mConnector.addEventListener(NAMESPACE, WISPAAction.GET, this::handleGet);
        sLog.debug("Event listeners added");
    }

    @Override
    public void removeListeners()
    {
        super.removeListeners();
        mConnector.removeEventListener(NAMESPACE, WISPAAction.ACTION);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.GET);
        sLog.debug("Event listeners removed");
    }

    public void handleAction(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();

        sLog.wispa("Handle voicemails action in message, correlator: "+ args.get(1));

        ackSender.sendAckData();

        final WISPAProcessThread processThread = new WISPAProcessThread(() -> {
            sLog.entry();
            Voicemails.VoicemailFaxAction voicemailsAction;
            try
            {
                WISPAActivator.getAnalyticsService().onEvent(AnalyticsEventType.VOICEMAIL_OPEN);
                WISPAActivator.getInsightService().logEvent(new InsightsEvent("User - Messages - Play", "Type",
                        MessageType.VOICEMAIL.getValue$maxanalytics()));
                voicemailsAction = Voicemails.VoicemailFaxAction.parseFrom((byte[])args.get(0));
            }
            catch (InvalidProtocolBufferException e)
            {
                sLog.error("Error parsing voicemails action data: " + e);
                sLog.exit();
                return;
            }
            sLog.wispa("Process voicemails action, " + voicemailsAction.toString() + " in message, correlator: "+ args.get(1));
            if (voicemailsAction.getViewMessages())
            {
                sLog.info("View voicemails action");
                if (mBrowserDisplayer == null)
                {
                    mBrowserDisplayer = WISPAActivator.getBrowserService().getBrowserPanelDisplayer(this);
                }
                sLog.info("Opening voicemail window in browser");
                mBrowserDisplayer.setVisible(true);
            }
            else
            {
                sLog.error("Unknown voicemails action");
            }
            sLog.exit();
        });

        ensureActionRuns("processVoicemailsAction", processThread);

        sLog.exit();
    }


    public String createUrl(String url, String redirectionAndTokenForUrl) {
            return url + "/login?redirectTo=/line/messages.html" + redirectionAndTokenForUrl;
    }

    public void handleGet(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();

        sLog.wispa("Handle get voicemails in message, correlator: "+ args.get(1));

        ackSender.sendAckData();

        sLog.wispa("Process get voicemails in message, correlator: "+ args.get(1));
        sendMessageCountUpdate();

        sLog.exit();
    }

    /**
     * Send a Service Indicator update based on the message count
     */
    private void
    sendMessageCountUpdate()
    {
        sLog.entry();

        sLog.wispa("Notify of a voicemail count update: " + mUnreadMessages);

        Voicemails.VoicemailFaxCount voicemailsCount =
                Voicemails.VoicemailFaxCount.
                        newBuilder().
                        setNewMessages(mUnreadMessages).
                        build();

        sendEvent(WISPAAction.DATA, voicemailsCount);

        sLog.exit();
    }

    public void messageWaitingNotify(MessageWaitingEvent event)
    {
        sLog.entry();

        // Time to update the service indicator.
        mUnreadMessages = event.getUnreadMessages();
        sendMessageCountUpdate();

        sLog.exit();
    }

    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        switch (event)
        {
            case DATA:
                Voicemails.VoicemailFaxCount voicemailFaxCount = (Voicemails.VoicemailFaxCount)data;
                sLog.wispa("Sending voicemail message to electron "
                        + "with voicemail count: " + voicemailFaxCount.getNewMessages());
                break;
            default:
                sLog.error("Unknown voicemail wispa action: " + event);
        }
    }
}
