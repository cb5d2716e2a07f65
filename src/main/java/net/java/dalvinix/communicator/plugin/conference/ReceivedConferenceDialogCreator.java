/*
 * Builds and runs the alert shown when a conference invite arrives, and turns the user's answer or
 * silence into an accept or reject call on the conference service. The constructor resolves the
 * sender to a contact before the superclass is built, then starts a five-minute dismiss timer at
 * once, so the countdown runs from creation rather than from display. show() fires a ringing
 * notification and starts a separate forty-second timer that stops it. dispose() cancels both
 * timers. Cancelling the notify timer also stops the sound, so closing the dialog early silences
 * it.
 */
package net.java.dalvinix.communicator.plugin.conference;

import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.java.dalvinix.communicator.plugin.desktoputil.ReceivedAlertDialogCreator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.notification.NotificationData;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.util.CustomAnnotations.Nullable;

/**
 * - Show incoming conference notification for up to 40 seconds
 * - Timeout and dismiss dialog after 5 minutes
 * - reject conference invite if the dialog times out
 */
public class ReceivedConferenceDialogCreator
        extends ReceivedAlertDialogCreator
        implements ActionListener
{
    private static final Logger sLog =
            Logger.getLogger(ReceivedConferenceDialogCreator.class);

    private static final ThreadingService sThreadingService =
            ConferenceActivator.getThreadingService();

    private static final MetaContactListService sContactListService =
            ConferenceActivator.getContactListService();

    private static final NotificationService sNotificationService =
            ConferenceActivator.getNotificationService();

    private static final String CONFERENCE_INVITE_DESCRIPTION =
            resources.getI18NString("service.gui.conf.CONFERENCE_INVITE_DESCRIPTION");

    private static final String RESOURCE_ID = "conf";

    /**
     * Delay for the dismiss task in milliseconds: 5 * 60 * 1000 = 300000, measured from
     * construction.
     */
    private static final int DEFAULT_TIMEOUT = 5 * 60 * 1000;
    /**
     * Delay in milliseconds before the ringing notification is stopped: 40 * 1000 = 40000,
     * measured from show().
     */
    private static final int NOTIFY_TIMEOUT = 40 * 1000;

    /**
     * Set in the constructor and cancelled in dispose(); when it fires it rejects the invite as
     * timed out.
     */
    private CancellableRunnable mDismissRunnable;
    /**
     * Stays null until show() runs, which is why dispose() checks it before cancelling.
     */
    private CancellableRunnable mNotifyRunnable;

    private final String mFromAddress;
    private final ChatRoom mChatRoom;
    private final CallConference mCall;
    private final String mConfId;
    /**
     * The service that receives every accept or reject decision made here, keyed by mConfId and
     * mFromAddress.
     */
    protected final ConferenceServiceImpl mConfService;

    public ReceivedConferenceDialogCreator(
            ConferenceServiceImpl confService,
            String confId, String fromAddress,
            ChatRoom chatRoom, CallConference call)
    {
        // The contact lookup must be a static call because no instance fields can be used before
        // super() returns; a null result is allowed and handled by the getters below.
        super(RESOURCE_ID, ReceivedConferenceDialogCreator.getMetaContact(fromAddress));

        sLog.info("Creating received conference dialog for id " + confId
                + " from " + fromAddress + ", chatRoom " + chatRoom
                + ", call " + call);

        mConfService = confService;
        mConfId = confId;
        mFromAddress = fromAddress;
        mChatRoom = chatRoom;
        mCall = call;

        initComponents();
        // The timer is scheduled after the fields are set, because its task reads mConfId,
        // mFromAddress and mCall.
        scheduleDismissTimeoutTask();
    }

    /**
     * Get the contact meta data for the specified address.
     *
     * @param fromAddress the contact address to get meta data for.
     * @return the contact meta data.
     */
    private static MetaContact getMetaContact(String fromAddress)
    {
        // Returns null when there is no IM provider or it has no account ID. In that case the
        // dialog falls back to the raw address and has no number or avatar.
        ProtocolProviderService imProvider = AccountUtils.getImProvider();
        String accountId = imProvider != null
                ? imProvider.getAccountID().getAccountUniqueID() : null;
        return accountId != null
                ? sContactListService.findMetaContactByContact(fromAddress, accountId)
                : null;
    }

    /**
     * Handles {@link #okButton}'s pressing. Accepts the conference invite.
     */
    @Override
    public void okButtonPressed(String answeredWithAnalyticParam)
    {
        sLog.user("Conference invite accepted: " + mConfId);

        // Accepts through the service before the superclass handles the press.
        mConfService.acceptConferenceInvite(mConfId, mFromAddress, mChatRoom, mCall);
        super.okButtonPressed(answeredWithAnalyticParam);
    }

    /**
     * Handles {@link #cancelButton}'s pressing.
     */
    public void cancelButtonPressed(String answeredWithAnalyticParam)
    {
        sLog.user("Conference invite rejected: " + mConfId);
        // The final false marks a user rejection; the dismiss timer passes true for the same call
        // on timeout.
        mConfService.rejectConferenceInvite(mConfId, mFromAddress, mCall, false);
    }

    /**
     * Gets the description text to display in this dialog.
     *
     * @return the description for this dialog.
     */
    protected String getDescriptionText()
    {
        return CONFERENCE_INVITE_DESCRIPTION;
    }

    /**
     * Gets the display name to use for the caller.
     *
     * @return the caller display name.
     */
    @Nullable
    protected String getDisplayName()
    {
        // Without a matched contact the raw sender address is shown, so this is null only if
        // fromAddress was null.
        return mMetaContact == null ? mFromAddress : mMetaContact.getDisplayName();
    }

    /**
     * Gets the phone number to use for the caller.
     *
     * @return the caller phone number.
     */
    @Nullable
    protected String getPhoneNumber()
    {
        return mMetaContact == null ? null : mMetaContact.getPreferredPhoneNumber();
    }

    /**
     * Gets the image to display for the caller.
     *
     * @return the caller image.
     */
    protected BufferedImageFuture getContactImage()
    {
        BufferedImageFuture image = null;

        if (mMetaContact != null) {
            // The argument true is passed to getAvatar in every case.
            image = mMetaContact.getAvatar(true);
        }
        return image;
    }

    @Override
    public void dispose()
    {
        // Both checks are needed because show() may never have run, leaving mNotifyRunnable null.
        if (mDismissRunnable != null) {
            sLog.debug("Cancelling dismiss runnable");
            mDismissRunnable.cancel();
        }

        if (mNotifyRunnable != null) {
            sLog.debug("Cancelling notify runnable");
            // This cancel is overridden below to stop the ringing sound as well as the timer.
            mNotifyRunnable.cancel();
        }

        super.dispose();
    }

    @Override
    public void show()
    {
        sLog.debug("Displaying received conference dialog for: " + mConfId);
        // The notification is fired before super.show(). Its handle is kept so the timer, or
        // dispose(), can stop it; the handle is null when no notification service exists.
        NotificationData notificationData = playIncomingConfNotification();
        scheduleNotifyTimeoutTask(notificationData);
        super.show();
    }

    public String getFromAddress()
    {
        return mFromAddress;
    }

    public CallConference getCall()
    {
        return mCall;
    }

    public ChatRoom getChatRoom()
    {
        return mChatRoom;
    }

    private NotificationData playIncomingConfNotification()
    {
        NotificationData notificationData = null;

        if (sNotificationService != null) {
            Map<String, Object> extras = new HashMap<>();
            // Passed under the extras key so the sound handler can keep looping only while this
            // dialog is still visible. Dismissing the dialog then ends the loop even before the
            // forty-second timer.
            Callable<Boolean> loopCondition = new Callable<Boolean>() {
                @Override
                public Boolean call()
                {
                    return isVisible();
                }
            };

            extras.put("SoundNotificationHandler.loopCondition", loopCondition);

            String notificationType;

            // Check if in a VoIP/Vi call, then use call waiting notification
            if (sUiService.getInProgressCalls().isEmpty()
                    && !mConfService.isConferenceJoined()) {
                sLog.debug("Not in a call or conference, using incoming conf notification");
                notificationType = "IncomingConference";
            }
            else {
                sLog.debug("In a call or conference, using call waiting notification");
                notificationType = "CallWaiting";
            }

            notificationData = sNotificationService.fireNotification(notificationType,
                    "", "", null, extras);
        }
        return notificationData;
    }

    private void scheduleDismissTimeoutTask()
    {
        mDismissRunnable = new CancellableRunnable()
        {
            @Override
            public void run()
            {
                sLog.info("Dialog timed out for " + mConfId + " from " + mFromAddress);
                // The final true marks this rejection as a timeout. dispose() then also cancels
                // this same runnable, which has already run.
                mConfService.rejectConferenceInvite(mConfId, mFromAddress, mCall, true);
                dispose();
            }
        };
        // The task name combines the conference ID and sender, e.g. conference "42" from "a@b"
        // gives "ZoomInviteTimeout-42:a@b".
        sThreadingService.schedule("ZoomInviteTimeout-" + mConfId + ":"
                + mFromAddress, mDismissRunnable, DEFAULT_TIMEOUT);
    }

    private void scheduleNotifyTimeoutTask(NotificationData notification)
    {
        mNotifyRunnable = new CancellableRunnable() {
            @Override
            public void run()
            {
                sLog.debug("Stopping incoming conference notification after timeout");
                stopNotification();
            }

            @Override
            public void cancel()
            {
                sLog.debug("Stopping incoming conference notification on cancel");
                // Stopping the sound before super.cancel() means dispose() silences the ringing
                // immediately instead of leaving it until the timer would have fired.
                stopNotification();
                super.cancel();
            }

            private void stopNotification()
            {
                // A null handle means no notification was fired, so there is nothing to stop.
                if (notification != null) {
                    sNotificationService.stopNotification(notification);
                }
            }
        };
        sThreadingService.schedule("ConfNotifyStop", mNotifyRunnable, NOTIFY_TIMEOUT);
    }
}
