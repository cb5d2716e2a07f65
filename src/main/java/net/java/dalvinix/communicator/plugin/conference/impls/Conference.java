package net.java.dalvinix.communicator.plugin.conference.impls;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import com.google.gson.JsonObject;

import net.java.dalvinix.communicator.plugin.conference.ConfIdErrorDialog;
import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.plugin.conference.ConferenceServiceImpl;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PrivacyUtils;

import org.jitsi.util.Hasher;

/**
 * One Teams meeting: when there is someone to invite or the meeting is to be
 * opened, it asks the service for a meeting ID (an online meeting made through
 * Microsoft Graph); it invites IM contacts to it with hidden messages, and
 * opens it once an invitee accepts, or at once when there is nobody to invite.
 * It rings while invites wait for an answer.
 */
public class Conference
    implements ConferenceServiceImpl.ConferenceIdCallback
{
    private static final Logger sLog = Logger.getLogger(Conference.class);

    private final ConferenceServiceImpl mConfService;

    private final Object mLock = new Object();

    /**
     * The join meeting ID; null until the service has made the meeting.
     */
    private String mConfId;

    private boolean mIsRinging;

    private boolean mIsCancelled;

    /**
     * Set when the meeting is to be opened as soon as it has an ID.
     */
    private boolean mStartRequested;

    private boolean mStarted;

    /**
     * Contacts chosen before the meeting had an ID, invited once it has one.
     */
    private final Set<MetaContact> mPendingInvitees = new HashSet<>();

    private boolean mPendingAutoAccept;

    private CallConference mPendingCall;

    /**
     * The IM addresses of the invitees that have not answered yet.
     */
    private final Set<String> mAwaitingResponse = new HashSet<>();

    private JDialog mInviteDialog;

    /**
     * Used when the user picks the participants in the invite window: they
     * are invited, or the meeting is opened if there are none.
     */
    public final UIService.ContactSelectorCallback defaultCallback =
        contacts -> handleContactsReceived(contacts, null, false);

    /**
     * @param confService the meeting service
     * @param confId the meeting's ID, or null to have one made
     */
    public Conference(ConferenceServiceImpl confService, String confId)
    {
        mConfService = confService;
        mConfId = confId;
        sLog.info("Creating a new conference: " + this);
    }

    /**
     * Asks the service to make the meeting and give its ID.
     */
    public void requestId()
    {
        mConfService.requestConferenceId(this);
    }

    /**
     * Asks for the meeting ID on the threading service, as making the
     * meeting goes over the network.
     */
    private void requestIdLater()
    {
        ThreadingService threading = ConferenceActivator.getThreadingService();
        if (threading != null)
        {
            threading.submit("Conference.requestId", this::requestId);
        }
        else
        {
            requestId();
        }
    }

    @Override
    public void onConferenceId(String id)
    {
        Set<MetaContact> invitees;
        boolean start;
        synchronized (mLock)
        {
            if (mIsCancelled || id == null)
            {
                sLog.info("Ignoring conference ID for " + this);
                return;
            }
            mConfId = id;
            invitees = new HashSet<>(mPendingInvitees);
            mPendingInvitees.clear();
            start = mStartRequested;
        }
        sLog.info("New conference ID " + this);

        if (!invitees.isEmpty())
        {
            sendInvites(invitees, mPendingCall, mPendingAutoAccept);
        }
        if (start)
        {
            start();
        }
    }

    /**
     * @return the meeting's ID, or null if it has none yet
     */
    public String getConfId()
    {
        return mConfId;
    }

    /**
     * @return whether invites wait for an answer
     */
    public boolean isRinging()
    {
        return mIsRinging;
    }

    /**
     * @param isRinging whether invites wait for an answer; the service's
     * listeners are told of a change
     */
    public void setIsRinging(boolean isRinging)
    {
        boolean changed;
        synchronized (mLock)
        {
            changed = mIsRinging != isRinging;
            mIsRinging = isRinging;
        }
        if (changed)
        {
            mConfService.notifyListenersRingingStateChanged();
        }
    }

    /**
     * Opens the invite window with nobody chosen.
     *
     * @param openOnUrlTab whether it opens on the link tab
     */
    public void showContactSelectDialog(boolean openOnUrlTab)
    {
        showContactSelectDialog(new HashSet<>(), defaultCallback, openOnUrlTab);
    }

    /**
     * Opens the invite window.
     *
     * @param preselected the contacts chosen to start with
     * @param callback told of the contacts chosen
     * @param openOnUrlTab whether it opens on the link tab
     */
    public void showContactSelectDialog(Set<MetaContact> preselected,
                                        UIService.ContactSelectorCallback callback,
                                        boolean openOnUrlTab)
    {
        SwingUtilities.invokeLater(() ->
        {
            hideContactSelectDialog();
            mInviteDialog = mConfService.createInviteToConferenceDialog(
                this, callback, preselected, openOnUrlTab);
            mInviteDialog.setVisible(true);
        });
    }

    private void hideContactSelectDialog()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(this::hideContactSelectDialog);
            return;
        }
        if (mInviteDialog != null)
        {
            mInviteDialog.dispose();
            mInviteDialog = null;
        }
    }

    /**
     * The user chose who to invite: with nobody, the meeting is opened.
     */
    public void handleContactsReceived(Set<MetaContact> contacts,
                                       CallConference call,
                                       boolean autoAccept)
    {
        if (contacts.isEmpty())
        {
            start();
        }
        else
        {
            inviteParticipants(contacts, call, autoAccept);
        }
    }

    /**
     * Invites the contacts (once the meeting has an ID).
     *
     * @param contacts the contacts
     * @param call the call they are in, which is uplifted to the meeting; may
     * be null
     * @param autoAccept whether the invitees' programs may join without asking
     */
    public void inviteParticipants(Set<MetaContact> contacts,
                                   CallConference call,
                                   boolean autoAccept)
    {
        hideContactSelectDialog();
        if (call != null)
        {
            call.setCallState(CallConference.CallConferenceStateEnum.UPLIFTING);
        }

        boolean haveId;
        synchronized (mLock)
        {
            haveId = mConfId != null;
            if (!haveId)
            {
                mPendingInvitees.addAll(contacts);
                mPendingCall = call;
                mPendingAutoAccept = autoAccept;
            }
        }
        if (haveId)
        {
            sendInvites(contacts, call, autoAccept);
        }
        else if (!contacts.isEmpty())
        {
            requestIdLater();
        }
    }

    private void sendInvites(Set<MetaContact> contacts, CallConference call, boolean autoAccept)
    {
        boolean invited = false;
        for (MetaContact metaContact : contacts)
        {
            Contact imContact = metaContact.getIMContact();
            if (imContact == null)
            {
                sLog.error("No IM contact found for " + metaContact + ", unable to send invite");
                continue;
            }

            String address = imContact.getAddress();
            JsonObject invite =
                mConfService.createParticipantInvitation(address, autoAccept, call != null);
            mConfService.sendHiddenMessage(imContact, invite);
            synchronized (mLock)
            {
                mAwaitingResponse.add(address.toLowerCase());
            }
            invited = true;
        }

        if (invited)
        {
            setIsRinging(true);
        }
    }

    /**
     * An invitee's program has the invite.
     */
    public void onInviteAckReceived(String from)
    {
        sLog.debug("Invite ack received from " + PrivacyUtils.sanitiseChatAddress(from) +
                   " for: " + this);
    }

    /**
     * An invitee accepted: the meeting is opened.
     */
    public void onAcceptReceived(String from)
    {
        synchronized (mLock)
        {
            mAwaitingResponse.remove(from.toLowerCase());
        }
        setIsRinging(false);
        start();
    }

    /**
     * An invitee rejected the invite; once nobody is left to answer, the
     * meeting stops ringing.
     */
    public void onRejectReceived(String from)
    {
        boolean noneLeft;
        synchronized (mLock)
        {
            mAwaitingResponse.remove(from.toLowerCase());
            noneLeft = mAwaitingResponse.isEmpty();
        }
        mConfService.notifyListenersOfInviteRejection(from);
        if (noneLeft)
        {
            setIsRinging(false);
        }
    }

    /**
     * Opens the meeting (as soon as it has an ID).
     */
    public void start()
    {
        String id;
        synchronized (mLock)
        {
            if (mConfId == null)
            {
                mStartRequested = true;
            }
            else if (mStarted)
            {
                return;
            }
            else
            {
                mStarted = true;
            }
            id = mConfId;
        }
        if (id == null)
        {
            requestIdLater();
            return;
        }
        mConfService.startConference(id);
    }

    /**
     * Cancels the meeting.
     *
     * @param cancelInvites whether the invitees that have not answered are
     * told the invite is cancelled
     */
    public void cancel(boolean cancelInvites)
    {
        Set<String> awaiting;
        synchronized (mLock)
        {
            mIsCancelled = true;
            awaiting = new HashSet<>(mAwaitingResponse);
            mAwaitingResponse.clear();
        }
        sLog.info("Cancelling " + this + ", cancel invites? " + cancelInvites);

        if (cancelInvites)
        {
            for (String invitee : awaiting)
            {
                mConfService.sendHiddenMessage(invitee, mConfService.createCancelMessage(invitee));
            }
        }
        setIsRinging(false);
        hideContactSelectDialog();
        mConfService.removeConference();
    }

    /**
     * The meeting could not be made: the user may retry or cancel.
     *
     * @param messageId the I18N string ID of the reason
     */
    public void handleIdError(String messageId)
    {
        SwingUtilities.invokeLater(() ->
            new ConfIdErrorDialog(mInviteDialog, this, messageId).showDialog());
    }

    /**
     * Shows an error about this meeting.
     *
     * @param messageId the I18N string ID of the error
     */
    public void handleErrorDialog(String messageId)
    {
        hideContactSelectDialog();
        mConfService.showErrorDialog("service.gui.ERROR", messageId);
    }

    @Override
    public String toString()
    {
        return "<Conference " + Hasher.logHasher(mConfId) + ", ringing " + mIsRinging +
               ", cancelled " + mIsCancelled + ">";
    }
}
