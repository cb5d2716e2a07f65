/*
 * Serves the front end's GET and UPDATE requests for the user through the connector. It also
 * pushes the user back whenever the global status service reports a change. The constructor asks
 * for the status service through a callback, and canRunActions stays false until that callback
 * stores the service, adds this handler as a status listener and calls processQueuedActions. Each
 * request is acknowledged at once, and its work is wrapped in a WISPAProcessThread and handed to
 * ensureActionRuns. Reads and writes go through mGlobalStatusService; state updates also reach the
 * BCM or ECM data handler, chosen by the settings handler's call manager type.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Presence;
import com.metaswitch.max.wispa.SettingsOuterClass;
import com.metaswitch.max.wispa.UserOuterClass;

import net.java.dalvinix.communicator.plugin.callmanager.CallManagerStatesEnum;
import net.java.dalvinix.communicator.plugin.callmanager.bcm.BCMDataHandler;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.ECMDataHandler;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.SimpleICM;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.PresenceConverter;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

/**
 * Handles the USER namespace: the user's presence (state and custom status) and whether the call
 * manager lets calls through, sent when asked and whenever the status changes; the UI sets the
 * state (online, busy, do not disturb, also in the user's call manager) and the custom status.
 */
public class UserNamespaceHandler
    extends NamespaceHandler
    implements GlobalStatusService.GlobalStatusChangeListener
{
    private static final Logger sLog = Logger.getLogger(UserNamespaceHandler.class);
    private static final WISPANamespace NAMESPACE = WISPANamespace.USER;

    /**
     * The user's status; null until registered.
     */
    private GlobalStatusService mGlobalStatusService;

    public UserNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);

        // Until this callback runs, mGlobalStatusService stays null, which is why removeListeners
        // and canRunActions test it.
        ServiceUtils.getService(WISPAActivator.getBundleContext(),
                                GlobalStatusService.class,
                                service ->
                                {
                                    mGlobalStatusService = service;
                                    service.addStatusChangeListener(this);
                                    processQueuedActions();
                                });
    }

    @Override
    public void addWispaEventListeners()
    {
        super.addWispaEventListeners();
        // These are added after the base class's listeners, and removeListeners takes them off
        // again by namespace and action.
        mConnector.addEventListener(NAMESPACE, WISPAAction.GET, this::handleGet);
        mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE, this::handleUpdate);
    }

    @Override
    public void removeListeners()
    {
        super.removeListeners();
        // If the service has not arrived yet, this handler was never added as its listener, so
        // there is nothing to remove.
        if (mGlobalStatusService != null)
        {
            mGlobalStatusService.removeStatusChangeListener(this);
        }
        mConnector.removeEventListener(NAMESPACE, WISPAAction.GET);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.UPDATE);
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    protected boolean canRunActions()
    {
        // Gates the work given to ensureActionRuns, since every such piece in this class
        // dereferences mGlobalStatusService.
        return mGlobalStatusService != null;
    }

    /**
     * Handles a request for the user.
     */
    public void handleGet(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle get user in message, correlator: " + args.get(1));
        // The ack is sent before any work runs, so the front end gets it even while the status
        // service is missing; the reply comes later as a DATA event from sendUser.
        ackSender.sendAckData();
        ensureActionRuns("processGetUser", new WISPAProcessThread(this::sendUser));
    }

    /**
     * Handles a change of the user's presence.
     */
    public void handleUpdate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle update user in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        UserOuterClass.UpdateableUser user;
        try
        {
            // Argument 0 is the serialized UpdateableUser; argument 1 is the correlator, used only
            // in the log lines.
            user = UserOuterClass.UpdateableUser.parseFrom((byte[]) args.get(0));
        }
        catch (InvalidProtocolBufferException e)
        {
            // A bad payload is logged and dropped; the request was already acked, so no error
            // reaches the front end.
            sLog.error("Error parsing user data: " + e);
            return;
        }

        ensureActionRuns("processUpdateUser", new WISPAProcessThread(() ->
        {
            Presence.UpdateableStatus presence = user.getPresence();
            // Only the fields present are applied: a message with just a custom status leaves the
            // state as it was, and the reverse.
            if (presence.hasState())
            {
                updateState(presence.getState());
            }

            if (presence.hasCustomStatus())
            {
                mGlobalStatusService.setCustomStatus(presence.getCustomStatus());
            }
        }));
    }

    /**
     * Sets the user's state, in the call manager too.
     */
    private void updateState(Presence.PresenceState state)
    {
        sLog.info("Set the user's state to " + state);
        boolean doNotDisturb = (state == Presence.PresenceState.DO_NOT_DISTURB);
        // Do not disturb leaves the busy flag untouched; any other state sets busy only for BUSY,
        // e.g. ONLINE gives setBusy(false) and then setDoNotDisturbEnabled(false).
        if (!doNotDisturb)
        {
            mGlobalStatusService.setBusy(state == Presence.PresenceState.BUSY);
        }
        mGlobalStatusService.setDoNotDisturbEnabled(doNotDisturb);

        NamespaceHandler settingsHandler = mConnector.getHandler(WISPANamespace.SETTINGS);
        // A missing settings handler, or one of another class, counts as NONE, so the status is
        // still set but no call manager is changed.
        SettingsOuterClass.CallManagerType callManagerType =
            (settingsHandler instanceof SettingsNamespaceHandler) ?
                ((SettingsNamespaceHandler) settingsHandler).getCallManagerType() :
                SettingsOuterClass.CallManagerType.NONE;
        switch (callManagerType)
        {
            case BCM:
                BCMDataHandler.getInstance(null).setCallManagerTopLevel(
                    doNotDisturb ? CallManagerStatesEnum.DND : CallManagerStatesEnum.DEFAULT);
                break;
            case ECM:
            // ECM and ICM share the ECM data handler and its simple profile.
            case ICM:
                ECMDataHandler.getInstance(null).setCallManagerTopLevel(
                    doNotDisturb ? SimpleICM.SimpleICMProfile.DND :
                                   SimpleICM.SimpleICMProfile.DEFAULT);
                break;
            default:
                sLog.debug("No call manager to set");
        }
    }

    /**
     * The user's status changed: sends the user.
     */
    @Override
    public void onStatusChanged()
    {
        // Any status change, including one made by handleUpdate, resends the whole user, not just
        // the changed field.
        ensureActionRuns("notifyUserStatus", new WISPAProcessThread(this::sendUser));
    }

    /**
     * Sends the user's presence and call manager state.
     */
    private void sendUser()
    {
        Presence.Status.Builder status = Presence.Status.newBuilder()
            .setState(PresenceConverter.convertFromGlobalStatusEnum(
                mGlobalStatusService.getGlobalStatus()));
        String customStatus = mGlobalStatusService.getCustomStatus();
        // Protobuf builders reject null strings, so an absent custom status is left unset.
        if (customStatus != null)
        {
            status.setCustomStatus(customStatus);
        }

        // The call manager state depends only on isDoNotDisturb, not on the busy flag.
        UserOuterClass.User user = UserOuterClass.User.newBuilder()
            .setPresence(status)
            .setCallManagerState(mGlobalStatusService.isDoNotDisturb() ?
                UserOuterClass.CallManagerState.CM_DO_NOT_DISTURB :
                UserOuterClass.CallManagerState.CM_AVAILABLE_FOR_CALLS)
            .build();
        sendEvent(WISPAAction.DATA, user);
    }

    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        // Only the action is logged, never the presence or custom status being sent.
        sLog.wispa("Sending user " + event);
    }
}
