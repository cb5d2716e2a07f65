package net.java.dalvinix.communicator.service.conference;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.plugin.desktoputil.ConfigurationPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.util.Hasher;

/**
 * Base of the meeting services (the meeting client's, and Teams'): keeps the
 * ID of the current meeting for the listeners told of each meeting that starts
 * or ends, names what every service does, and answers for a service without a
 * meeting client of its own (no client to quit, no settings of its own, no
 * headset control).
 */
public abstract class AbstractConferenceServiceImpl
    implements ConferenceService
{
    private static final Logger sLog = Logger.getLogger(AbstractConferenceServiceImpl.class);

    /**
     * The ID of the current meeting; "" when there is none, never null.
     */
    private String mCurrentConferenceId = "";

    /**
     * Copy-on-write so listeners can be added or removed while an event is
     * being fired.
     */
    private final List<ConferencesListener> mConferencesListeners =
        new CopyOnWriteArrayList<>();

    /**
     * Records the ID of the current meeting and tells the listeners (new ID,
     * old ID) if it changed.
     *
     * @param newConferenceId the ID; "" when there is no meeting, never null
     */
    protected void setCurrentConferenceId(String newConferenceId)
    {
        if (!newConferenceId.equals(mCurrentConferenceId))
        {
            sLog.info("Update the conference ID: " + Hasher.logHasher(newConferenceId));
            for (ConferencesListener listener : mConferencesListeners)
            {
                listener.onConferencesChanged(newConferenceId, mCurrentConferenceId);
            }

            mCurrentConferenceId = newConferenceId;
        }
    }

    @Override
    public String getCurrentConferenceId()
    {
        return mCurrentConferenceId;
    }

    @Override
    public void addConferencesListener(ConferencesListener listener)
    {
        mConferencesListeners.add(listener);
    }

    @Override
    public void removeConferencesListener(ConferencesListener listener)
    {
        mConferencesListeners.remove(listener);
    }

    /**
     * Starts a meeting with the given participants and no call to uplift.
     */
    @Override
    public void createOrAdd(Set<MetaContact> participants)
    {
        createOrAdd(participants, null);
    }

    private final List<ConferencesChangedListener> mChangedListeners =
        new CopyOnWriteArrayList<>();

    @Override
    public void addConferencesChangedListener(ConferencesChangedListener listener)
    {
        mChangedListeners.add(listener);
    }

    @Override
    public void removeConferencesChangedListener(ConferencesChangedListener listener)
    {
        mChangedListeners.remove(listener);
    }

    /**
     * Tells the listeners that the current meeting changed.
     */
    protected void notifyConferencesChangedListeners()
    {
        for (ConferencesChangedListener listener : mChangedListeners)
        {
            listener.onConferencesChanged();
        }
    }

    /**
     * Joining is offered where the service is.
     */
    @Override
    public boolean isJoinEnabled()
    {
        return isFullServiceEnabled();
    }

    @Override
    public boolean isConfAppInstalled()
    {
        return false;
    }

    @Override
    public boolean isConferenceCreated()
    {
        return !getConfId().isEmpty();
    }

    @Override
    public boolean isConferenceStarted()
    {
        return isConferenceCreated();
    }

    @Override
    public boolean isConferenceJoined()
    {
        return isConferenceCreated();
    }

    @Override
    public boolean canChatRoomBeUplifted(ChatRoom chatRoom)
    {
        return false;
    }

    @Override
    public void createOrAdd(CallConference conference, boolean isWebinar)
    {
        createOrAdd(new java.util.HashSet<>(), conference);
    }

    @Override
    public void createOrAdd(ChatRoom chatRoom, boolean isWebinar)
    {
        createOrAdd(false);
    }

    @Override
    public void createOrAdd(MetaContact contact, boolean isCall)
    {
        createOrAdd(java.util.Collections.singleton(contact), null);
    }

    /**
     * There is no meeting client to quit: the callback is told at once.
     */
    @Override
    public void quitMeetingClient(MeetingClientQuitCallback callback, boolean force)
    {
        if (callback != null)
        {
            callback.onMeetingClientQuitComplete(false);
        }
    }

    @Override
    public void exitMeetingClient()
    {
    }

    @Override
    public HeadsetManagerService.HeadsetManagerListener getHeadsetManagerListener()
    {
        return null;
    }

    @Override
    public ConfigurationPanel createConfigPanel()
    {
        return null;
    }

    @Override
    public void setRecordingsDirectory(String directory)
    {
    }

    @Override
    public void bringConferenceToForeground()
    {
    }

    @Override
    public void showRecordedConferences()
    {
    }

    @Override
    public void showAdvancedSettings()
    {
    }

    @Override
    public void showWebinarManagement()
    {
    }

    /**
     * @return the type of the hidden (special) messages the service sends and
     * handles
     */
    public abstract String getHiddenMessageIdentifier();

    /**
     * @return the web address that joins the current meeting, or null
     */
    public abstract String getJoinConferenceUrl();

    /**
     * Joins a meeting.
     *
     * @param conference the meeting's ID or address
     * @param initiator who invited us, or null
     * @param chatRoom the chat room the invite came from, or null
     * @param upliftedCall the call uplifted to the meeting, or null
     */
    public abstract void joinConference(String conference,
                                        String initiator,
                                        ChatRoom chatRoom,
                                        CallConference upliftedCall);

    /**
     * @return the hidden message inviting the IM address to the current
     * meeting, or null if there is none
     */
    protected abstract Object createParticipantInvitation(String imAddress,
                                                          boolean autoAccept,
                                                          boolean callUplift);

    /**
     * @return the hidden message telling the IM address our invite is
     * cancelled, or null if there is no meeting
     */
    protected abstract Object createCancelMessage(String imAddress);

    /**
     * Stops the service.
     */
    public abstract void stop();

    /**
     * Tells the ringing state listeners that the meeting started or stopped
     * ringing.
     */
    public abstract void notifyListenersRingingStateChanged();

    /**
     * Tells the failure listeners that an invitee rejected our invite.
     *
     * @param from the invitee
     */
    public abstract void notifyListenersOfInviteRejection(String from);

    /**
     * Tells the failure listeners that our invite did not reach an invitee.
     *
     * @param from the invitee
     */
    public abstract void notifyListenersOfInviteFailure(String from);
}
