/*
 * Connects WISPA socket.io requests in the active-calls namespace to the SIP basic-telephony
 * operation set, and pushes call state back to the client as Activecalls protobuf messages. Each
 * GET, LIST, UPDATE or DELETE request is acknowledged at once. Its work is then wrapped in a
 * WISPAProcessThread and handed to ensureActionRuns, which holds it until canRunActions allows it;
 * CREATE does the same except that GET, UPDATE and DELETE first return early when voipEnabled is
 * false. The telephony operation set and the looked-up services are static, so every instance
 * shares them, and the provider and service callbacks replay queued work when they arrive.
 * createWispaCall turns a call's first peer into the wire form, using the phone-number service and
 * mapping state strings to CallStatus.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Activecalls;
import com.metaswitch.maxanalytics.event.ContactType;
import com.metaswitch.maxanalytics.event.PageName;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.listener.CallMultiListener;
import net.java.dalvinix.communicator.plugin.wispa.util.DateConverter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.util.Hasher;

public class ActiveCallsNamespaceHandler
    extends PPSNamespaceHandler
    implements CPCosGetterCallback
{
    /**
     * Package-private and static so that the static conversion helpers below can log through it
     * too.
     */
    static final Logger sLog = Logger.getLogger(ActiveCallsNamespaceHandler.class);
    private static final WISPANamespace NAMESPACE = WISPANamespace.ACTIVE_CALLS;

    /**
     * Static, so it is shared by every instance. handleProviderAdded replaces it and
     * handleProviderRemoved clears it, which is why each queued action checks it again for null
     * when it runs.
     */
    private static OperationSetBasicTelephony<?> sOpSet;
    /**
     * Read by createWispaCall when it formats numbers; canRunActions keeps actions queued until
     * this is set.
     */
    private static PhoneNumberUtilsService sPhoneNumberUtilsService;
    /**
     * Has no initialiser, so a listener assigned while the base constructor runs
     * handleProviderAdded is kept rather than reset to null once the base constructor returns.
     */
    private CallMultiListener mListener;
    private static AnalyticsService sAnalyticsService;
    private static ClassOfServiceService sClassOfServiceService;

    /**
     * Stays true until onCosReceived reads the configuration. When it is false, GET, UPDATE and
     * DELETE stop after the ack, and canRunActions no longer needs a telephony operation set.
     */
    private boolean voipEnabled = true;

    /**
     * Each of the three service callbacks stores its service in a static field and calls
     * processQueuedActions, because any one of them may be the thing canRunActions was waiting
     * for.
     */
    public ActiveCallsNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector, new String[] {"SIP"});

        sLog.entry();
        // Skips creation when handleProviderAdded already made and registered a listener during
        // super(). Keeping that same object lets later removeCallListener calls detach it.
        if (mListener == null)
        {
            mListener = new CallMultiListener(this);
        }
        ServiceUtils.getService(WISPAActivator.getBundleContext(),
               PhoneNumberUtilsService.class,
               new ServiceUtils.ServiceCallback<PhoneNumberUtilsService>()
        {
            @Override
            public void onServiceRegistered(PhoneNumberUtilsService service)
            {
                sPhoneNumberUtilsService = service;
                processQueuedActions();
            }
        });

        ServiceUtils.getService(WISPAActivator.getBundleContext(),
               AnalyticsService.class,
               new ServiceUtils.ServiceCallback<AnalyticsService>()
        {
            @Override
            public void onServiceRegistered(AnalyticsService service)
            {
                sAnalyticsService = service;
                processQueuedActions();
            }
        });

        ServiceUtils.getService(WISPAActivator.getBundleContext(),
               ClassOfServiceService.class,
               new ServiceUtils.ServiceCallback<ClassOfServiceService>()
        {
            @Override
            public void onServiceRegistered(ClassOfServiceService service)
            {
                sClassOfServiceService = service;

                // Registers this handler for the class-of-service result so that onCosReceived can
                // refresh voipEnabled. Queued actions are retried at once with whatever the flag
                // holds now.
                sClassOfServiceService.getClassOfService(ActiveCallsNamespaceHandler.this);
                processQueuedActions();
            }
        });

        sLog.exit();
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    void handleProviderAdded(ProtocolProviderService provider)
    {
        sLog.entry(provider);
        // A provider without basic telephony leaves sOpSet and the listener registration
        // unchanged.
        OperationSetBasicTelephony<?> opSetTelephony = provider.getOperationSet(
            OperationSetBasicTelephony.class);

        if (opSetTelephony != null)
        {
            sLog.info("Telephony provider added: " + provider);
            // Detaches the listener from the previous operation set before replacing it, so calls
            // on the old provider stop reaching this handler.
            if (sOpSet != null && mListener != null)
            {
                sOpSet.removeCallListener(mListener);
            }
            sOpSet = opSetTelephony;
            // A provider already registered is added by the base constructor, before this
            // class's constructor has made the listener.
            if (mListener == null)
            {
                mListener = new CallMultiListener(this);
            }
            sOpSet.addCallListener(mListener);
            // The new operation set may be the missing condition in canRunActions, so the queued
            // actions are retried here.
            processQueuedActions();
        }
        sLog.exit();
    }

    @Override
    void handleProviderRemoved(ProtocolProviderService provider)
    {
        sLog.entry(provider);
        sLog.info("Telephony provider removed: " + provider);
        // Does not compare the removed provider with the one that supplied sOpSet: any removal
        // detaches the listener and clears the shared operation set.
        if (sOpSet != null)
        {
            sOpSet.removeCallListener(mListener);
            sOpSet = null;
        }
        sLog.exit();
    }

    @Override
    public void onCosReceived(CPCos classOfService)
    {
       sLog.entry();
       // The CPCos argument is not read; the flag comes from ConfigurationUtils instead.
       voipEnabled = ConfigurationUtils.isVoIPEnabled();
       sLog.exit();
    }

    @Override
    public void addWispaEventListeners()
    {
        sLog.entry();
        super.addWispaEventListeners();
        // Each of the five actions maps to one handler. removeListeners unregisters the same five,
        // so a new action has to be added in both places.
        mConnector.addEventListener(NAMESPACE, WISPAAction.GET,
                                    this::handleGet);

        mConnector.addEventListener(NAMESPACE, WISPAAction.LIST,
                                    this::handleList);

        mConnector.addEventListener(NAMESPACE, WISPAAction.CREATE,
                                    this::handleCreate);

        mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE,
                                    this::handleUpdate);

        mConnector.addEventListener(NAMESPACE, WISPAAction.DELETE,
                                    this::handleDelete);
        sLog.exit();
    }

    @Override
    public void removeListeners()
    {
        sLog.entry();
        super.removeListeners();
        mConnector.removeEventListener(NAMESPACE, WISPAAction.GET);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.LIST);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.CREATE);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.UPDATE);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.DELETE);
        sLog.exit();
    }

    @Override
    protected boolean canRunActions()
    {
        // Examples: VoIP disabled, no operation set and the phone-number service present gives
        // true. VoIP enabled with sOpSet null gives false, so actions stay queued until a
        // telephony provider is added.
        return (sOpSet != null  || !voipEnabled) && sPhoneNumberUtilsService != null;
    }

    public void handleList(SocketIOClient client,
        MultiTypeArgs args,
        AckRequest ackSender)
    {
        sLog.entry();
        // args.get(1) is the correlator, used only for logging; args.get(0) carries the protobuf
        // payload in the other handlers.
        sLog.wispa("Handle list active calls in message, correlator: " + args.get(1));
        // The ack goes out before any processing, so the client is acknowledged even if the action
        // stays queued or later fails.
        ackSender.sendAckData();
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
            {
                sLog.wispa("Process list active calls in message, correlator: " + args.get(1));
                // Replies with a DATA_LIST of every active call, or with nothing if the operation
                // set has gone by the time this runs.
                sendCallsList();
            });
        ensureActionRuns("processListActiveCalls", processThread);
        sLog.exit();
    }

    public void handleGet(SocketIOClient client,
        MultiTypeArgs args,
        AckRequest ackSender)
    {
        sLog.entry();
        sLog.wispa("Handle get active call in message, correlator: " + args.get(1));
        ackSender.sendAckData();
        // The flag is checked when the request arrives, not when the queued action runs.
        if (!voipEnabled)
        {
            sLog.wispa("VoIP disabled, no action to take");
            sLog.exit();
            return;
        }
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
            {
                Activecalls.ActiveCall requestedCall;
                try
                {
                    // The payload is cast to byte[]. A parse failure is logged and the request is
                    // dropped, with no reply beyond the ack already sent.
                    requestedCall = Activecalls.ActiveCall.parseFrom((byte[])args.get(0));
                }
                catch (InvalidProtocolBufferException exception)
                {
                    sLog.error("Error parsing get active call data: ", exception);
                    return;
                }

                sLog.wispa("Handle get active call, " +
                           sanitiseActiveCallForLogging(requestedCall) +
                           " in message, correlator: " + args.get(1));
                // The operation set may have been removed between queueing and running.
                if (sOpSet == null)
                {
                    sLog.error("Error getting an active call");
                    return;
                }
                // The uid in the request is the call ID that createWispaCall put in earlier
                // messages. An unknown uid produces a DELETED event so the client can drop its
                // stale entry.
                Call call = sOpSet.getCall(requestedCall.getUid());

                if (call != null)
                {
                    sLog.debug("Found active call to get " + requestedCall.getUid());
                    sendActiveCall(call);
                }
                else
                {
                    sLog.info("Missing active call to get " + requestedCall.getUid() +
                               " indicate deleted");
                    sendDeletedCall(requestedCall.getUid());
                }
            });

        ensureActionRuns("processGetActiveCall", processThread);
        sLog.exit();
    }

    public void handleCreate(SocketIOClient client,
        MultiTypeArgs args,
        AckRequest ackSender)
    {
        sLog.entry();
        sLog.wispa("Handle create active call in message, correlator: " + args.get(1));
        ackSender.sendAckData();
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
            {
                 Activecalls.ActiveCall requestedCall;
                 try
                 {
                     requestedCall = Activecalls.ActiveCall.parseFrom((byte[])args.get(0));
                 }
                 catch (InvalidProtocolBufferException e)
                 {
                     sLog.error("Error parsing active call data: " + e);
                     sLog.exit();
                     return;
                 }

                 sLog.wispa("Handle create active call, " +
                             sanitiseActiveCallForLogging(requestedCall) +
                             " in message, correlator: " + args.get(1));
                 // An operation set is needed only when VoIP is enabled. With VoIP disabled the
                 // request goes straight to the UI service's createCall.
                 if (sOpSet == null && voipEnabled)
                 {
                     sLog.error("Error creating an active call");
                     return;
                 }
                 // The analytics service is optional. The event is counted before the call
                 // attempt, so it is counted even if createCall then throws.
                 if (sAnalyticsService != null)
                 {
                     sAnalyticsService.onEvent(AnalyticsEventType.OUTBOUND_CALL);
                 }

                 try
                 {
                     // The request's formatNumber flag chooses whether the UI reformats the remote
                     // party before dialling.
                     UIService.Reformatting reformatting =
                        requestedCall.getFormatNumber()? UIService.Reformatting.NEEDED:
                        UIService.Reformatting.NOT_NEEDED;
                     WISPAActivator.getUIService().createCall(reformatting,
                         new String[] { requestedCall.getRemoteParty() });
                     // Logged only after createCall returns. An exception from either call is
                     // caught and logged, and nothing is sent back to the client.
                     WISPAActivator.getInsightService().logEvent(new InsightsEvent(
                         "User - Outgoing call",
                         Map.of("From", PageName.NOT_SPECIFIED.getValue$maxanalytics(),
                                "Type", ContactType.MAX.getValue$maxanalytics())));

                 }
                 catch (Exception exception)
                 {
                     sLog.error("Exception hit trying to create a call", exception);
                 }
            });

        ensureActionRuns("processCreateActiveCall", processThread);
        sLog.exit();
    }

    public void handleUpdate(SocketIOClient client,
        MultiTypeArgs args,
        AckRequest ackSender)
    {
        sLog.entry();
        sLog.wispa("Handle update active call in message, correlator: " + args.get(1));
        ackSender.sendAckData();
        if (!voipEnabled)
        {
            sLog.wispa("VoIP disabled, no action to take");
            sLog.exit();
            return;
        }
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
            {
                Activecalls.ActiveCall requestedCall;
                try
                {
                     requestedCall = Activecalls.ActiveCall.parseFrom((byte[])args.get(0));
                }
                catch (InvalidProtocolBufferException exception)
                {
                     sLog.error("Error parsing update active call data: ", exception);
                     sLog.exit();
                     return;
                }

                sLog.wispa("Handle update active call, " +
                           sanitiseActiveCallForLogging(requestedCall) +
                           " in message, correlator: " + args.get(1));
                if (sOpSet == null)
                {
                    sLog.error("Error updating an active call");
                    return;
                }

                String callUid = requestedCall.getUid();
                // A missing call or a missing peer both lead to a full list resend, so the client
                // can resync its view.
                Call call = sOpSet.getCall(callUid);

                if (call == null)
                {
                    sLog.warn("Cannot update missing call " + callUid);
                    sendCallsList();
                    return;
                }
                sLog.debug("Found call to update" + callUid);

                // Only the first peer is used, and getCallPeers is called twice to test for it and
                // then fetch it.
                CallPeer peer = call.getCallPeers().hasNext()?call.getCallPeers().next():null;
                if (peer == null)
                {
                    sLog.warn("Cannot update, missing call peer " + call);
                    sendCallsList();
                    return;
                }
                sLog.debug("Have peer so can update");

                // Status and mute are applied independently. For example, a message with status
                // HOLD and microphoneIsMuted true puts the call on hold, then mutes it, then logs
                // the error below.
                if (requestedCall.hasStatus())
                {
                    Activecalls.CallStatus requestedStatus = requestedCall.getStatus();
                    sLog.info("Attempting to update call status, requested status: " + requestedStatus);

                    try
                    {
                        // A failure here is logged and does not stop the mute update below.
                        updateCallStatus(peer, requestedStatus);
                    }
                    catch (OperationFailedException exception)
                    {
                        sLog.error("Failed to update call " + call, exception);
                     }
                }

                // The else branch logs an error only when the message has neither a status nor a
                // mute field.
                if (requestedCall.hasMicrophoneIsMuted())
                {
                     Boolean requestedMicrophoneMute = requestedCall.getMicrophoneIsMuted();
                     sLog.info("Attempting to update call status, requested microphone mute state: " + requestedMicrophoneMute);
                     try
                     {
                        updateCallMicrophoneMute(call, peer,
                                                 requestedMicrophoneMute);
                    }
                    catch (OperationFailedException exception)
                    {
                    sLog.error("Failed to update call " + call, exception);
                    }
                }
                else if (!requestedCall.hasStatus())
                {
                    sLog.error("No call field to update found");
                }
                if (requestedCall.hasStatus() && requestedCall.hasMicrophoneIsMuted())
                {
                 sLog.error("More than one update in the update message");
                }
            });
        ensureActionRuns("processUpdateActiveCall", processThread);
        sLog.exit();
    }

    /**
     * Updates the call mic mute status
     */
    private void updateCallMicrophoneMute(Call call, CallPeer peer,
                                          Boolean requestedMicrophoneMute)
        throws OperationFailedException
    {
        // The flag is read again here because it can change after handleUpdate queued this work.
        if (!voipEnabled)
        {
            sLog.warn("VoIP disabled, no action to take");
            return;
        }

        // When the call is already in the requested state, nothing changes, and the current list
        // is resent so the client matches the real state.
        if (peer.isMute() == requestedMicrophoneMute)
        {
            sLog.warn("Requested mute state is already set");
            sendCallsList();
            return;
        }
        // sOpSet is not null-checked here; the calling handler checked it just before.
        sOpSet.setMute(call, requestedMicrophoneMute);
    }

    /**
     * Updates the call status
     */
    private void updateCallStatus(CallPeer peer, Activecalls.CallStatus requestedStatus)
        throws OperationFailedException
    {
        // Only CURRENT and HOLD lead to any telephony action.
        switch (requestedStatus)
        {
          case CURRENT:
          {
              updateCallToCurrent(peer);
              break;
          }

          case HOLD:
          {
              updateCallToHold(peer);
              break;
          }

          default:
              // Nothing to do for other statuses
              break;
        }
    }

    private void updateCallToCurrent(CallPeer peer)
        throws OperationFailedException
    {
        if (!voipEnabled)
        {
            sLog.warn("VoIP disabled, no action to take");
            return;
        }
        // Matches the peer's state by its display string. An incoming call is answered, a held
        // call is taken off hold, and any other state, including Connected, is only logged.
        String peerState = peer.getState().getStateString();
        switch (peerState)
        {
            case "Incoming Call":
            {
                sOpSet.answerCallPeer(peer);
                break;
            }

            case "Locally On Hold":
            case "On Hold":
            {
                sOpSet.putOffHold(peer);
                break;
            }

            default:
            {
                sLog.error("Trying to update call state to CURRENT but the state now is " + peerState);
            }
        }
    }

    private void updateCallToHold(CallPeer peer)
        throws OperationFailedException
    {
        if (!voipEnabled)
        {
            sLog.warn("VoIP disabled, no action to take");
            return;
        }
        // A call already held gets a list resend. A Connected or Remotely On Hold peer is put on
        // hold, and any other state is only logged.
        switch (peer.getState().getStateString())
        {
            case "On Hold":
            case "Locally On Hold":
                sLog.warn("Trying to put on hold call that's already on hold");
                sendCallsList();
                break;
            case "Connected":
            case "Remotely On Hold":
                sOpSet.putOnHold(peer);
                break;
            default:
                sLog.warn("Trying to put on hold call that's not currently connected");
        }
    }

    public void handleDelete(SocketIOClient client,
        MultiTypeArgs args,
        AckRequest ackSender)
    {
        sLog.entry();
        sLog.wispa("Handle delete active call in message, correlator: " + args.get(1));
        ackSender.sendAckData();
        if(!voipEnabled)
        {
            sLog.wispa("VoIP disabled, no action to take");
            sLog.exit();
            return;
        }
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
            {
                String requestedCallUID;
                try
                {
                    // Only the uid is read from the payload; any other fields in the message are
                    // ignored.
                    requestedCallUID = Activecalls.ActiveCall.parseFrom((byte[])args.get(0)).getUid();
                }
                catch (InvalidProtocolBufferException e)
                {
                    sLog.error("Error parsing delete active call data: " + e);
                    sLog.exit();
                    return;
                }

                sLog.wispa("Handle deleted call with UID: " + requestedCallUID + " in message, correlator: " + args.get(1));
                if (sOpSet == null)
                {
                    sLog.error("Error deleting an active call");
                    return;
                }

                Call call = sOpSet.getCall(requestedCallUID);

                if (call == null)
                {
                    sLog.warn("Cannot delete missing call " + requestedCallUID);
                    sendCallsList();
                    return;
                }
                sLog.debug("Found call to end" + requestedCallUID);
                try
                {
                    // Hangs up only the first peer; any further peers on the call are left as they
                    // are.
                    Iterator<? extends CallPeer> peers = call.getCallPeers();

                    if (peers.hasNext())
                    {
                        sLog.debug("Have peer so can hangup");
                        sOpSet.hangupCallPeer(peers.next());
                    }
                    else
                    {
                        sLog.warn("Cannot delete, missing call peer " + requestedCallUID);
                        sendCallsList();
                    }
                }
                catch (ClassCastException | OperationFailedException exception)
                {
                    sLog.error("Failed to delete call " + requestedCallUID, exception);
                }
                sLog.exit();
            });

        ensureActionRuns("processDeleteActiveCall", processThread);
        sLog.exit();
    }

    public void notifyUpdateCall(Call call)
    {
        sLog.entry();
        // A null call is dropped before anything is queued.
        if (call == null)
        {
            sLog.exit("No call to update");
            return;
        }
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
            {
                sLog.debug("Notify of a call update");
                sendActiveCall(call);
            });

        // Runs now, or waits until canRunActions() allows it, because createWispaCall needs the
        // phone number service.
        ensureActionRuns("notifyUpdatedCall", processThread);
        sLog.exit();
    }

    public void notifyDeletedCall(Call call)
    {
        sLog.entry();
        // Submitted straight to the threading service, so it runs even while canRunActions is
        // false. That works because the deleted message built by createDeletedWispaCall needs only
        // the call ID.
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
            {
                sLog.debug("Notify that a call has been ended");
                sendDeletedCall(call.getCallID());
            });

        sThreadingService.submit("notifyDeleteCall", processThread);
        sLog.exit();
    }

    private void sendCallsList()
    {
        sLog.entry();
        sLog.wispa("Sending calls list");
        // No list is sent without an operation set, even when VoIP is disabled.
        if (sOpSet == null)
        {
            sLog.error("Error listing active calls");
            sLog.exit();
            return;
        }

        // Every call from getActiveCalls goes through createWispaCall, which needs
        // sPhoneNumberUtilsService for any call that has a peer.
        sendEvent(WISPAAction.DATA_LIST, createWispaCallList(sOpSet.getActiveCalls()));
        sLog.exit();
    }

    private void sendActiveCall(Call call)
    {
        sendEvent(WISPAAction.DATA, createWispaCall(call));
    }

    private void sendDeletedCall(String uid)
    {
        sendEvent(WISPAAction.DELETED, createDeletedWispaCall(uid));
    }

    /**
     * Asks the UI to bring the window of a call to the front.
     *
     * @param callUid the id of the call
     */
    public void notifyActiveCallsMotion(String callUid)
    {
        sLog.debug("Notify to focus the window of call " + callUid);
        // The MOTION message carries only the uid of the call whose window should be focused.
        sendEvent(WISPAAction.MOTION,
                  Activecalls.ActiveCallsMotion.newBuilder().setFocusCallWindow(callUid).build());
    }

    /**
     *
     * Generate a list of Wispa calls from
     * the SIP communicator protocal.
     *
     * @param backendCalls a list of backend calls
     * @return a list of wispa calls
     */
    public static Activecalls.ActiveCallList
    createWispaCallList(Iterator<? extends Call> backendCalls)
    {
        Activecalls.ActiveCallList.Builder list =
            Activecalls.ActiveCallList.newBuilder();

        // Keeps the iterator's order. An empty iterator yields an empty list rather than null.
        while (backendCalls.hasNext())
        {
            list.addActiveCall(createWispaCall(backendCalls.next()));
        }

        return list.build();

    }

    /**
     *
     * Generate a deleted Wispa call from
     * the callID.
     *
     * @return a deleted wispa call
     */
    public static Activecalls.ActiveCall createDeletedWispaCall(String uid)
    {
        // Only the uid is set; every other field is left at its protobuf default.
        return Activecalls.ActiveCall.newBuilder()
                .setUid(uid)
                .build();
    }

    /**
     *
     * Generate a single entry Wispa call from
     * the SIP communicator protocal.
     *
     * @param backendCall the backend call
     * @return a new call entry
     */
    public static Activecalls.ActiveCall
    createWispaCall(Call backendCall)
    {
        sLog.entry("call ID: ", backendCall.getCallID());

        Activecalls.ActiveCall.Builder wispaCall =
            Activecalls.ActiveCall.newBuilder();
        // The call ID becomes the uid that the GET, UPDATE and DELETE handlers pass back to
        // getCall.
        wispaCall.setUid(backendCall.getCallID());

        Iterator<? extends CallPeer> peers = backendCall.getCallPeers();

        CallPeer peer = peers.hasNext()? peers.next(): null;
        if (peer == null)
        {
            sLog.exit();
            // Without a peer, return a call carrying only its ID.
            return wispaCall.build();
        }

        String address = peer.getAddress();
        // Keeps the part of the address before '@'. For example, an address of 5551234@host gives
        // 5551234.
        String remoteParty = address.substring(0, address.indexOf("@"));

        // Now format remoteParty to local or E164
        remoteParty = sPhoneNumberUtilsService.formatNumberToLocalOrE164(remoteParty);

        // The check runs after formatting, and an anonymous caller is sent as an empty remote
        // party.
        if (remoteParty.equals("anonymous"))
        {
            remoteParty = "";
        }

        wispaCall.setRemoteParty(remoteParty);
        // The same formatted value fills both remoteParty and formattedPhoneNumber.
        wispaCall.setFormattedPhoneNumber(remoteParty);
        // Display name is set only when present, because a protobuf builder setter does not accept
        // null.
        if (peer.getDisplayName() != null)
        {
            wispaCall.setDisplayName(peer.getDisplayName());
        }

        Activecalls.CallStatus callStatus = getCallStatus(peer);
        wispaCall.setStatus(callStatus);

        wispaCall.setMicrophoneIsMuted(peer.isMute());

        // The start time is only filled for CURRENT and HOLD. Connecting, ringing and incoming
        // calls leave the field unset.
        if (callStatus == Activecalls.CallStatus.CURRENT ||
            callStatus == Activecalls.CallStatus.HOLD)
        {
            sLog.debug("Setting call date/time as call is connected");
            wispaCall.setDatetimeStarted(getStartDatetime(backendCall));
        }

        sLog.exit();
        return wispaCall.build();
    }

    /**
     * Work out the status of this call from the associated
     * call peer data.
     *
     * @param peer the call peer to retrieve status from
     * @return the call status enum state value
     */
    private static Activecalls.CallStatus getCallStatus(CallPeer peer)
    {
        // States not listed, including Remotely On Hold, fall through to CURRENT. So a call held
        // by the far end is reported as a current call.
        switch (peer.getState().getStateString())
        {

            case "Initiating Call":
            case "Connecting":
            case "Connecting*":
            {
                return Activecalls.CallStatus.CONNECTING;
            }
            case "Incoming Call":
            {
                return Activecalls.CallStatus.INCOMING;
            }
            case "Alerting Remote User (Ringing)":
            {
                return Activecalls.CallStatus.RINGING;
            }
            case "Connected":
            {
                return Activecalls.CallStatus.CURRENT;
            }
            case "Locally On Hold":
            case "On Hold":
            {
                return Activecalls.CallStatus.HOLD;
            }
            default:
            {
                return Activecalls.CallStatus.CURRENT;
            }
        }
    }

    /**
     *
     * Retrieve the date and time the call was
     * created in an ISO standard format string
     *
     * @param backendCall the backend call
     * @return the date and time as a string
     */
    private static String getStartDatetime(Call backendCall)
    {
        // Taken as milliseconds since the epoch, as java.util.Date expects, and then converted to
        // an ISO string.
        long startTime = backendCall.getUserPerceivedCallStartTime();

        Date callStartDate = new Date(startTime);
        return DateConverter.convertToISO(callStartDate);
    }

    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        // Logs only the action; the payload is not written, which keeps call details out of the
        // log.
        sLog.wispa("Sending active calls " + event);
    }

    /**
     * Helper to sanitise WISPA data for logging purposes
     */
    private String sanitiseActiveCallForLogging(Activecalls.ActiveCall activeCall)
    {
        // The remote party is passed through Hasher.logHasher before logging; uid, start time,
        // status and mute flag are logged as they are.
        String callLog = "uid:" + activeCall.getUid() +
                ", remote party:" + Hasher.logHasher(activeCall.getRemoteParty()) +
                ", datetime started:" + activeCall.getDatetimeStarted() +
                ", call status:" + activeCall.getStatus() +
                ", microphone muted:" + activeCall.getMicrophoneIsMuted();
        return callLog;
    }
}
