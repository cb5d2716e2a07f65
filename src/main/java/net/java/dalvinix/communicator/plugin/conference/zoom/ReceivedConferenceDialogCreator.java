/*
 * Shows the alert for an incoming conference invite and turns the user's answer, or the lack of
 * one, into a call on the conference service. The constructor looks up the sender's contact,
 * builds the dialog and starts a five-minute timer that rejects the invite and disposes the
 * dialog. show() then fires a ringing notification and starts a forty-second timer that stops it.
 * Accept, decline and timeout all pass the same conference id, sender, chat room and call to the
 * service. dispose() cancels both timers, and cancelling the notify timer also stops the sound, so
 * closing the dialog early silences it.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.java.dalvinix.communicator.plugin.conference.zoom.impls.AbstractConferenceServiceZoomImpl;
import net.java.dalvinix.communicator.plugin.desktoputil.ReceivedAlertDialogCreator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.notification.NotificationData;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.notification.SoundNotificationAction;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PrivacyUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.util.CustomAnnotations;
import org.jitsi.util.Hasher;

public class ReceivedConferenceDialogCreator extends ReceivedAlertDialogCreator implements ActionListener
{
    private static final Logger sLog = Logger.getLogger(ReceivedConferenceDialogCreator.class);
    private static final ThreadingService sThreadingService =
            ZoomActivator.getThreadingService();
    private static final MetaContactListService sContactListService =
            ZoomActivator.getContactListService();
    private static final NotificationService sNotificationService = ZoomActivator.getNotificationService();

    /**
     * Resolved once, when the class is initialised, through the resources field this class does
     * not declare, so every dialog shows the same localised text.
     */
    private static final String CONFERENCE_INVITE_DESCRIPTION =
            resources.getI18NString("service.gui.conf.CONFERENCE_INVITE_DESCRIPTION");

    /**
     * User-level boolean setting, read with a default of false on each show(); while it is unset,
     * the generic ringtone tag is used.
     */
    private static final String CONFIG_DISTINCT_RINGTONES_ENABLED_PROP =
            "net.java.dalvinix.communicator.plugin.generalconfig.ringtonesconfig.DISTINCT_ENABLED";

    /**
     * Used to load the dialog icons.
     */
    private static final String RESOURCE_ID = "conf";
    /**
     * Counted from construction, not from show(), because the dismiss timer is scheduled in the
     * constructor: an invite still unanswered 300000 ms after the dialog object is created is
     * rejected.
     */
    private static final int DEFAULT_TIMEOUT = 5 * 60 * 1000; // 5 mins
    /**
     * Limits the ringing to 40000 ms after show(); the dialog itself stays open after the sound
     * stops, until the user answers or DEFAULT_TIMEOUT expires.
     */
    private static final int NOTIFY_TIMEOUT = 40 * 1000; // 40 secs

    /**
     * Both runnables are kept so dispose() can cancel them; mNotifyRunnable stays null until
     * show() runs.
     */
    private CancellableRunnable mDismissRunnable;
    private CancellableRunnable mNotifyRunnable;

    private final String mFromAddress;
    private final ChatRoom mChatRoom;
    private final CallConference mCall;
    private final String mConfId;

    protected final AbstractConferenceServiceZoomImpl mConfService;

    /**
     * Creates the ReceivedConferenceDialogCreator
     *
     * @param confService the conference service
     * @param confId conference id
     * @param fromAddress address of the person initiated the conference
     * @param chatRoom the chatRoom where the conference is initiated
     * @param call the <tt>Call</tt> that is initiated from the conference
     */
    public ReceivedConferenceDialogCreator(AbstractConferenceServiceZoomImpl confService,
            String confId, String fromAddress, ChatRoom chatRoom,
            CallConference call)
    {
        // Java allows no instance state before super(), so the contact lookup goes through a
        // static helper that uses only the argument.
        super(RESOURCE_ID, getMetaContact(fromAddress));

        // Sanitise the recipient and chat room, when logging
        sLog.info("Creating received conference dialog for id " + Hasher.logHasher(confId)
                + " from " + PrivacyUtils.sanitisePeerId(fromAddress)
                + ", chatRoom " + PrivacyUtils.sanitiseChatRoom(chatRoom)
                + ", call " + call);
        mConfService = confService;
        mConfId = confId;
        mFromAddress = fromAddress;
        mChatRoom = chatRoom;
        mCall = call;
        // Components are built only once every field is set, and the rejection timer starts here,
        // so it runs even if show() is never called.
        initComponents();
        scheduleDismissTimeoutTask();
    }

    /**
     * Attempts to find the MetaContact, based on the from address.
     *
     * @param fromAddress the from address
     * @return the metacontact associated with fromAddress, if found
     */
    private static MetaContact getMetaContact(String fromAddress)
    {
        MetaContact metaContact = null;

        // Returns null when there is no IM provider or no contact matches the sender for that
        // account; the getters below then fall back to the raw address or to null.
        ProtocolProviderService imProvider = AccountUtils.getImProvider();
        String accountId = imProvider != null ? imProvider.getAccountID().getAccountUniqueID() : null;
        if (accountId != null)
        {
            metaContact = sContactListService.findMetaContactByContact(fromAddress, accountId);
        }

        return metaContact;
    }

    /**
     * If the user accepts ("ok": JOIN) then we do the JoinConference
     */
    @Override
    public void okButtonPressed(String answeredWithAnalyticParam)
    {
        sLog.user("Conference invite accepted: " + Hasher.logHasher(mConfId));
        mConfService.acceptConferenceInvite(
                mConfId, mFromAddress, mChatRoom, mCall, answeredWithAnalyticParam);

        super.okButtonPressed(answeredWithAnalyticParam);
    }

    /**
     * If the user rejects ("cancel": DECLINE) then we do the RejectConference
     */
    public void cancelButtonPressed(String answeredWithAnalyticParam)
    {
        sLog.user("Conference invite rejected: " + Hasher.logHasher(mConfId));
        // Passes false in the slot where the dismiss task passes true; unlike okButtonPressed,
        // this does not call the superclass handler.
        mConfService.rejectConferenceInvite(
                mConfId, mFromAddress, mChatRoom, mCall, false, answeredWithAnalyticParam);
    }

    protected String getDescriptionText()
    {
        return CONFERENCE_INVITE_DESCRIPTION;
    }

    @CustomAnnotations.Nullable
    protected String getDisplayName()
    {
        // Falls back to the sender address, so an unknown sender still gets a name on the dialog.
        return mMetaContact == null ? mFromAddress : mMetaContact.getDisplayName();
    }

    @CustomAnnotations.Nullable
    protected String getPhoneNumber()
    {
        return mMetaContact == null ? null : mMetaContact.getPreferredPhoneNumber();
    }

    protected BufferedImageFuture getContactImage()
    {
        BufferedImageFuture image = null;
        if (mMetaContact != null)
        {
            image = mMetaContact.getAvatar(true);
        }

        return image;
    }

    @Override
    public void dispose()
    {
        // The null check on mNotifyRunnable covers dispose() before show(), when no notify timer
        // exists yet.
        if (mDismissRunnable != null)
        {
            sLog.debug("Cancelling dismiss runnable");
            mDismissRunnable.cancel();
        }

        if (mNotifyRunnable != null)
        {
            sLog.debug("Cancelling notify runnable");
            mNotifyRunnable.cancel();
        }

        super.dispose();
    }

    @Override
    public void show()
    {
        sLog.debug("Displaying received conference dialog for: " + Hasher.logHasher(mConfId));

        // The notification is fired before the dialog appears; its data, possibly null, goes to
        // the notify timer so that the timer stops this same notification.
        NotificationData notificationData = playIncomingConfNotification();
        scheduleNotifyTimeoutTask(notificationData);

        super.show();
    }

    /**
     * returns the from address
     *
     * @return the from address
     */
    public String getFromAddress()
    {
        return mFromAddress;
    }

    /**
     * returns the call
     *
     * @return the call
     */
    public CallConference getCall()
    {
        return mCall;
    }

    /**
     * returns the chatRoom
     *
     * @return the chatRoom
     */
    public ChatRoom getChatRoom()
    {
        return mChatRoom;
    }

    /**
     * Play the "IncomingConference" notification, or the call waiting
     * notification if already in a call or conference.
     *
     * @return the resulting NotificationData
     */
    private NotificationData playIncomingConfNotification()
    {
        NotificationData notificationData = null;

        if (sNotificationService != null)
        {
            Map<String, Object> extras = new HashMap<>();

            // Supplies isVisible() as the loop condition under the extras key, so the looping
            // sound can be tied to whether the dialog is still on screen.
            Callable<Boolean> loopCondition = new Callable<Boolean>()
            {
                public Boolean call()
                {
                    return isVisible();
                }
            };
            extras.put("SoundNotificationHandler.loopCondition", loopCondition);

            String notificationType;
            // Example: with no call in progress and no conference joined, the IncomingConference
            // sound plays; one active call, or a conference already joined, switches it to
            // CallWaiting.
            if (sUiService.getInProgressCalls().isEmpty() && !mConfService.isConferenceJoined())
            {
                sLog.debug("Not in a call or conference, using incoming conf notification");
                notificationType = "IncomingConference";
            }
            else
            {
                sLog.debug("In a call or conference, using call waiting notification");
                notificationType = "CallWaiting";
            }

            // Check if we can use a distinct tone for this contact
            boolean isDistinctRingingEnabled = ZoomActivator.getConfigService()
                    .user()
                    .getBoolean(CONFIG_DISTINCT_RINGTONES_ENABLED_PROP, false);
            // The internal tag needs both the setting enabled and a contact with a BG contact; an
            // unknown sender, or the default false setting, gives the generic tag.
            if (isDistinctRingingEnabled && mMetaContact != null
                    && mMetaContact.getBGContact() != null)
            {
                extras.put("NotificationService.soundBgTag",
                        SoundNotificationAction.BgTag.BG_TAG_INTERNAL);
            }
            else
            {
                extras.put("NotificationService.soundBgTag",
                        SoundNotificationAction.BgTag.BG_TAG_GENERIC);
            }

            notificationData = sNotificationService.fireNotification(
                    notificationType, "", "", null, extras);
        }

        return notificationData;
    }

    /**
     * Schedules a task to automatically dismiss this dialog and reject any
     * contained invites after some time has passed.
     */
    private void scheduleDismissTimeoutTask()
    {
        mDismissRunnable = new CancellableRunnable()
        {
            @Override
            public void run()
            {
                sLog.info("Dialog timed out for " + Hasher.logHasher(mConfId)
                        + " from " + PrivacyUtils.sanitisePeerId(mFromAddress));
                // Rejects with true and no analytics parameter, then disposes, which also cancels
                // the notify timer and so stops any ringing that is still playing.
                mConfService.rejectConferenceInvite(mConfId, mFromAddress,
                        mChatRoom, mCall, true, null);
                dispose();
            }
        };
        // The task name is built only from the hashed id and the sanitised address, so no raw
        // identifiers reach the scheduler.
        sThreadingService.schedule(
                "ZoomInviteTimeout-" + Hasher.logHasher(mConfId) + ":" + PrivacyUtils.sanitisePeerId(mFromAddress),
                mDismissRunnable, DEFAULT_TIMEOUT);
    }

    private void scheduleNotifyTimeoutTask(NotificationData notification)
    {
        mNotifyRunnable = new CancellableRunnable()
        {
            @Override
            public void run()
            {
                sLog.debug("Stopping incoming conference notification after timeout");
                stopNotification();
            }

            @Override
            public void cancel()
            {
                // Overriding cancel makes dispose() stop the sound at once rather than leave it
                // running until the 40-second timer fires.
                sLog.debug("Stopping incoming conference notification on cancel");
                stopNotification();
                super.cancel();
            }

            private void stopNotification()
            {
                // Null when the notification service was absent or returned nothing; then there is
                // nothing to stop.
                if (notification != null)
                {
                    sNotificationService.stopNotification(notification);
                }
            }
        };
        sThreadingService.schedule("ConfNotifyStop", mNotifyRunnable, NOTIFY_TIMEOUT);
    }
}
