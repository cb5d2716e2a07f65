/*
 * Builds the alert shown for an incoming conference invite and drives its lifecycle through the
 * conference service. Construction resolves the sender's meta contact and schedules a five-minute
 * dismiss task, which rejects the invite and disposes the dialog. show plays a notification and
 * schedules a 40-second task that stops it. The join and reject buttons pass the invite's id,
 * sender, chat room and call to acceptConferenceInvite or rejectConferenceInvite. dispose cancels
 * both tasks, and cancelling the notify task also stops the sound.
 */
package net.java.dalvinix.communicator.plugin.conference;

import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.java.dalvinix.communicator.plugin.conference.impls.AbstractConferenceServiceImpl;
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

/**
 * Dialog creator for a received conference
 */
public class ReceivedConferenceDialogCreator
    extends ReceivedAlertDialogCreator
    implements ActionListener
{
    private static final Logger sLog = Logger.getLogger(ReceivedConferenceDialogCreator.class);
    /**
     * These are fetched from the activator when this class loads, so the activator's bundle
     * context must be set before the first dialog is built.
     */
    private static final ThreadingService sThreadingService = ConferenceActivator.getThreadingService();
    private static final MetaContactListService sContactListService = ConferenceActivator.getContactListService();
    private static final NotificationService sNotificationService = ConferenceActivator.getNotificationService();

    private static final String TITLE = resources.getI18NString("service.gui.conf.CONFERENCE_INVITE_TITLE");
    private static final String CONFERENCE_INVITE_DESCRIPTION = resources.getI18NString("service.gui.conf.CONFERENCE_INVITE_DESCRIPTION");

    private static final String RESOURCE_ID = "conf";

    /** Default timeout to wait before giving up on the incoming conference */
    private static final int DEFAULT_TIMEOUT = 300 * 1000; // 5 mins

    /**
     * Timeout to play the incoming conference notification
     *
     * Default behavior is to keep playing the notification for as long as the
     * dialog is active without timeout. However when the user is in a call,
     * the ringing never stops until the user diverts the call because busy.
     * So for this case we need to help stop call waiting notification at
     * some point, 40 seconds for now.
     *
     * Regardless if the incoming conference notification is active or not,
     * the dialog will remain active and user can accept or reject.
     */
    private static final int NOTIFY_TIMEOUT = 40 * 1000;    // 40 secs

    /**
     * Both tasks are cancelled in dispose. mDismissRunnable is set in the constructor, but
     * mNotifyRunnable is set only once show runs, so it may still be null.
     */
    private CancellableRunnable mDismissRunnable;
    private CancellableRunnable mNotifyRunnable;

    private final String mFromAddress;
    private final ChatRoom mChatRoom;
    private final CallConference mCall;
    private final String mConfId;

    protected final AbstractConferenceServiceImpl mConfService;

    public ReceivedConferenceDialogCreator(AbstractConferenceServiceImpl confService,
                                           String confId,
                                           String fromAddress,
                                           ChatRoom chatRoom,
                                           CallConference call)
    {
        // The contact is resolved before the fields are assigned because it must be passed to the
        // superclass constructor. A null result leaves mMetaContact null, and the getters below
        // then fall back.
        super(TITLE, RESOURCE_ID, getMetaContact(fromAddress));
        sLog.info("Creating received conference dialog for id " + confId + " from " + fromAddress + ", chatRoom " + chatRoom + ", call " + call);
        mConfService = confService;
        mConfId = confId;
        mFromAddress = fromAddress;
        mChatRoom = chatRoom;
        mCall = call;
        initComponents();

        // The dismiss timer starts at construction, not at show, so the five-minute limit counts
        // from when this object is built.
        scheduleDismissTimeoutTask();
    }

    /**
     * Returns null when there is no IM provider, when that provider gives no account id, or when
     * no contact matches the address under that account.
     */
    private static MetaContact getMetaContact(String fromAddress)
    {
        ProtocolProviderService imProvider = AccountUtils.getImProvider();
        String accountId = (imProvider != null) ? imProvider.getAccountID().getAccountUniqueID() : null;
        return (accountId != null) ? sContactListService.findMetaContactByContact(fromAddress, accountId) : null;
    }

    @Override
    public void okButtonPressed()
    {
        sLog.info("User had chosen to join the conference: " + mConfId);
        // The invite is accepted before the superclass handles the press.
        mConfService.acceptConferenceInvite(mConfId, mFromAddress, mChatRoom, mCall);

        super.okButtonPressed();
    }

    public void cancelButtonPressed()
    {
        sLog.info("User had chosen to reject the conference: " + mConfId);
        // The last argument is false here and true in the dismiss task, which is how a user
        // rejection and a timeout rejection differ in this call.
        mConfService.rejectConferenceInvite(mConfId, mFromAddress, mChatRoom, mCall, false);
    }

    protected String getDescriptionText()
    {
        return CONFERENCE_INVITE_DESCRIPTION;
    }

    protected String getDisplayName()
    {
        // Without a matching contact, the raw sender address is shown in place of a display name.
        return (mMetaContact == null) ? mFromAddress : mMetaContact.getDisplayName();
    }

    protected String getPhoneNumber()
    {
        // With no matching contact there is no phone number, and getContactImage likewise returns
        // null.
        return (mMetaContact == null) ? null : mMetaContact.getPreferredPhoneNumber();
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
        // Null checks are needed because show, which creates the notify task, may never have run.
        if (mDismissRunnable != null)
        {
            sLog.debug("Cancelling dismiss runnable");
            mDismissRunnable.cancel();
        }
        if (mNotifyRunnable != null)
        {
            // Cancelling the notify task also stops the sound through its overridden cancel, so
            // the sound does not wait for the 40-second timeout.
            sLog.debug("Cancelling notify runnable");
            mNotifyRunnable.cancel();
        }

        super.dispose();
    }

    @Override
    public void show()
    {
        sLog.debug("Displaying received conference dialog for: " + mConfId);
        // The sound is started before the stop timer is scheduled, so the timer receives the data
        // it must stop. That data is null when no notification service is available.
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

    private NotificationData playIncomingConfNotification()
    {
        NotificationData notificationData = null;
        // Without a notification service, no sound is played and null is returned; the stop task
        // then does nothing.
        if (sNotificationService != null)
        {
            Map<String, Object> extras = new HashMap<String, Object>();

            // Check to see if the dialog is still displayed
            Callable<Boolean> loopCondition = new Callable<Boolean>()
            {
                @Override
                public Boolean call()
                {
                    // Passed to the sound handler as its loop condition and returns true while
                    // this dialog is still visible.
                    return isVisible();
                }
            };

            extras.put("SoundNotificationHandler.loopCondition", loopCondition);

            String notificationType;
            // If there are calls in progress or a conference is in progress the user is probably in the middle of
            // something, so use the call waiting tones instead of the normal incoming conf tone.
            if (!sUiService.getInProgressCalls().isEmpty() || mConfService.isConferenceJoined())
            {
                sLog.debug("In a call or conference, using call waiting notification");
                notificationType = "CallWaiting";
            }
            else
            {
                sLog.debug("Not in a call or conference, using incoming conf notification");
                notificationType = "IncomingConference";
            }

            // The returned data identifies this particular notification so it can be stopped
            // later.
            notificationData = sNotificationService.fireNotification(notificationType, "", "", null, extras);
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
                sLog.info("Dialog timed out for " + mConfId + " from "+ mFromAddress);
                // true marks this rejection as coming from the timeout rather than from the user.
                mConfService.rejectConferenceInvite(mConfId, mFromAddress, mChatRoom, mCall, true);

                // Disposing here also cancels the notify task, which stops any sound still
                // playing.
                dispose();
            }
        };

        // The task name includes the conference id and sender address. It runs after
        // DEFAULT_TIMEOUT, 300 * 1000 = 300000 ms, unless dispose cancels it first.
        sThreadingService.schedule("ZoomInviteTimeout-" + mConfId + ":" + mFromAddress, mDismissRunnable, DEFAULT_TIMEOUT);
    }

    private void scheduleNotifyTimeoutTask(final NotificationData notification)
    {
        mNotifyRunnable = new CancellableRunnable()
        {
            @Override
            public void run()
            {
                sLog.debug("Stopping incoming conference notification after timeout");

                stopNotification();
            }

            // Overridden so that cancelling, as dispose does, silences the notification at once.
            @Override
            public void cancel()
            {
                sLog.debug("Stopping incoming conference notification on cancel");

                stopNotification();
                super.cancel();
            }

            private void stopNotification()
            {
                if (notification != null)
                {
                    sNotificationService.stopNotification(notification);
                }
            }
        };

        // Fires after NOTIFY_TIMEOUT, 40 * 1000 = 40000 ms. Only the sound stops at that point;
        // the dialog stays open and can still be accepted or rejected.
        sThreadingService.schedule("ConfNotifyStop", mNotifyRunnable, NOTIFY_TIMEOUT);
    }
}
