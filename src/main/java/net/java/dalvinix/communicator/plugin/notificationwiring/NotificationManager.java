package net.java.dalvinix.communicator.plugin.notificationwiring;

import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.notification.*;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.util.AvatarCacheUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.*;

/**
 * Fires the notifications of incoming calls (the ringing tone, or the call
 * waiting tone when a call is already up, both played until the call is
 * answered or ends) and of incoming messages (with the sender's avatar).
 */
public class NotificationManager
    implements CallListener, CallPeerListener, MessageListener
{
    private static final Logger logger = Logger.getLogger(NotificationManager.class);

    public static final String INCOMING_CALL = "IncomingCall";

    public static final String CALL_WAITING = "CallWaiting";

    public static final String INCOMING_MESSAGE = "IncomingMessage";

    public static final String INCOMING_CONFERENCE = "IncomingConference";

    private static final String TAG_EXTRA = "MessageNotification.tag";

    private static final String ERROR_EXTRA = "MessageNotification.error";

    private static final String LOOP_CONDITION_EXTRA = "SoundNotificationHandler.loopCondition";

    /** The ringing notifications of the calls not yet answered. */
    private final Map<Call, NotificationData> callNotifications = new ConcurrentHashMap<>();

    /**
     * Sets the sounds of the events and listens to the calls and messages of
     * the protocol providers registered now and later.
     *
     * @param context the bundle context the providers are registered in
     */
    public void start(BundleContext context)
    {
        NotificationService notificationService =
            NotificationWiringActivator.getNotificationService();
        ResourceManagementService resources = NotificationWiringActivator.getResources();
        if (notificationService != null)
        {
            String[][] sounds = {{INCOMING_CALL, "INCOMING_CALL"}, {CALL_WAITING, "CALL_WAITING"},
                {INCOMING_MESSAGE, "INCOMING_MESSAGE"}, {INCOMING_CONFERENCE, "INCOMING_CALL"}};
            for (String[] sound : sounds)
            {
                notificationService.registerDefaultNotificationForEvent(sound[0],
                    new SoundNotificationAction(resources.getSoundPath(sound[1])));
            }
            notificationService.registerDefaultNotificationForEvent(INCOMING_MESSAGE,
                new PopupMessageNotificationAction(null));
        }

        context.addServiceListener(event ->
        {
            if (event.getType() == ServiceEvent.MODIFIED)
                return;
            ServiceReference<?> serviceReference = event.getServiceReference();
            Object service = context.getService(serviceReference);
            if (service instanceof ProtocolProviderService)
                listen((ProtocolProviderService) service,
                    event.getType() == ServiceEvent.REGISTERED);
            if (service != null)
                context.ungetService(serviceReference);
        });
        try
        {
            for (ServiceReference<ProtocolProviderService> reference
                : context.getServiceReferences(ProtocolProviderService.class, null))
            {
                listen(context.getService(reference), true);
            }
        }
        catch (InvalidSyntaxException e)
        {
            logger.error("Cannot look up the protocol providers", e);
        }
    }

    /**
     * Starts or stops listening to the calls and messages of a provider.
     */
    private void listen(ProtocolProviderService provider, boolean add)
    {
        OperationSetBasicTelephony<?> telephony =
            provider.getOperationSet(OperationSetBasicTelephony.class);
        if (telephony != null && add)
            telephony.addCallListener(this);
        else if (telephony != null)
            telephony.removeCallListener(this);
        OperationSetBasicInstantMessaging im =
            provider.getOperationSet(OperationSetBasicInstantMessaging.class);
        if (im != null && add)
            im.addMessageListener(this);
        else if (im != null)
            im.removeMessageListener(this);
    }

    /**
     * Rings for an incoming call, with the call waiting tone if a call is
     * already up or a meeting joined.
     */
    @Override
    public void incomingCallReceived(CallEvent event)
    {
        Call call = event.getSourceCall();
        Iterator<? extends CallPeer> peers = call.getCallPeers();
        if (!peers.hasNext())
            return;
        CallPeer peer = peers.next();
        peer.addCallPeerListener(this);

        ConferenceService conferenceService = NotificationWiringActivator.getConferenceService();
        boolean busy = hasAnsweredCall(call)
            || (conferenceService != null && conferenceService.isConferenceJoined());
        fireCallNotification(call, busy ? CALL_WAITING : INCOMING_CALL,
            peer.getDisplayName(), peer.getAddress());
    }

    @Override
    public void outgoingCallCreated(CallEvent event)
    {
    }

    @Override
    public void callEnded(CallEvent event)
    {
        stopCallNotification(event.getSourceCall());
    }

    /**
     * Stops the ringing of a call once its peer leaves the ringing state;
     * when it is answered, the other calls still ringing ring on with the call
     * waiting tone.
     */
    @Override
    public void peerStateChanged(CallPeerChangeEvent event)
    {
        CallPeer peer = event.getSourceCallPeer();
        Object state = event.getNewValue();
        if (CallPeerState.INCOMING_CALL.equals(state))
            return;
        stopCallNotification(peer.getCall());

        if (CallPeerState.CONNECTED.equals(state) && hasAnsweredCall(null))
        {
            for (Map.Entry<Call, NotificationData> entry : new ArrayList<>(callNotifications.entrySet()))
            {
                NotificationData ringing = entry.getValue();
                if (INCOMING_CALL.equals(ringing.getEventType()))
                {
                    stopCallNotification(entry.getKey());
                    fireCallNotification(entry.getKey(), CALL_WAITING,
                        ringing.getTitle(), ringing.getMessage());
                }
            }
        }
    }

    @Override
    public void peerDisplayNameChanged(CallPeerChangeEvent event)
    {
    }

    @Override
    public void peerAddressChanged(CallPeerChangeEvent event)
    {
    }

    /**
     * @param except a call not to count, or null
     * @return whether a call in progress (other than the one given) is not ringing
     */
    private boolean hasAnsweredCall(Call except)
    {
        UIService uiService = NotificationWiringActivator.getUIService();
        if (uiService == null)
            return false;
        for (Call call : uiService.getInProgressCalls())
        {
            if (call != except && !callNotifications.containsKey(call))
                return true;
        }
        return false;
    }

    /**
     * Fires a call's ringing notification, which plays while it is the
     * call's notification.
     */
    private void fireCallNotification(Call call, String eventType, String title, String message)
    {
        NotificationService notificationService =
            NotificationWiringActivator.getNotificationService();
        if (notificationService == null)
            return;
        Map<String, Object> extras = new HashMap<>();
        extras.put(LOOP_CONDITION_EXTRA, (Callable<Boolean>) () ->
        {
            NotificationData data = callNotifications.get(call);
            return data != null && eventType.equals(data.getEventType());
        });
        NotificationData data =
            notificationService.fireNotification(eventType, title, message, null, extras);
        if (data != null)
            callNotifications.put(call, data);
    }

    private void stopCallNotification(Call call)
    {
        NotificationData data = callNotifications.remove(call);
        NotificationService notificationService =
            NotificationWiringActivator.getNotificationService();
        if (data != null && notificationService != null)
            notificationService.stopNotification(data);
    }

    @Override
    public void messageReceived(MessageReceivedEvent event)
    {
        Contact contact = event.getPeerContact();
        fireChatNotification(contact, contact, INCOMING_MESSAGE, contact.getDisplayName(),
            event.getSourceMessage().getContent(), false);
    }

    @Override
    public void messageDelivered(MessageDeliveredEvent event)
    {
    }

    @Override
    public void messageDeliveryFailed(MessageDeliveryFailedEvent event)
    {
    }

    /**
     * Fires a message notification with the contact's avatar: the cached one,
     * else the contact's own (then cached), else the default photo.
     *
     * @param contact the contact the message is from
     * @param tag the tag of the chat, by which the chat stops its notifications
     * @param eventType the event type
     * @param title the title
     * @param message the message
     * @param error whether the message tells of an error
     */
    public static void fireChatNotification(Contact contact, Object tag, String eventType,
                                            String title, String message, boolean error)
    {
        NotificationService notificationService =
            NotificationWiringActivator.getNotificationService();
        if (notificationService == null)
            return;

        BufferedImageFuture avatar = AvatarCacheUtils.getCachedAvatar(contact);
        if (avatar == null)
        {
            avatar = contact.getImage();
            if (avatar != null)
                AvatarCacheUtils.cacheAvatar(contact, avatar);
            else
                avatar = NotificationWiringActivator.getResources()
                    .getBufferedImage("service.gui.DEFAULT_USER_PHOTO");
        }

        Map<String, Object> extras = new HashMap<>();
        extras.put(TAG_EXTRA, tag);
        extras.put(ERROR_EXTRA, error);
        notificationService.fireNotification(eventType, title, message, avatar, extras);
    }
}
