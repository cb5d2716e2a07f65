package net.java.dalvinix.communicator.service.conference;

import java.util.Set;

import net.java.dalvinix.communicator.plugin.desktoputil.ConfigurationPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;

import org.jitsi.util.CustomAnnotations;

/**
 * The meeting service: starts, joins and quits meetings through the external
 * meeting client.
 */
public interface ConferenceService {
    void createOrAdd(boolean isCall);
    void createOrAdd(CallConference conference, boolean isWebinar);
    void createOrAdd(ChatRoom chatRoom, boolean isWebinar);
    void createOrAdd(MetaContact contact, boolean isCall);
    void createOrAdd(Set<MetaContact> participants);
    void createOrAdd(Set<MetaContact> participants, CallConference options);
    boolean canCallBeUplifted(CallConference conference);
    boolean canChatRoomBeUplifted(ChatRoom chatRoom);
    boolean canContactBeUplifted(MetaContact contact);
    boolean isConferenceCreated();
    boolean isConferenceStarted();
    boolean isConferenceJoined();
    boolean isFullServiceEnabled();
    boolean isJoinEnabled();
    boolean isConfAppInstalled();
    void setRecordingsDirectory(String directory);
    void showScheduledConferences();
    void showRecordedConferences();
    void showJoinConferenceDialog();
    void showScheduler();
    ConfigurationPanel createConfigPanel();
    /**
     * The callback is annotated Nullable, so callers may pass null, and implementations must check
     * for null before calling it.
     */
    void quitMeetingClient(@CustomAnnotations.Nullable MeetingClientQuitCallback callback, boolean force);
    void addConferencesListener(ConferencesListener listener);
    void removeConferencesListener(ConferencesListener listener);
    void bringConferenceToForeground();
    void exitMeetingClient();
    void showAdvancedSettings();
    void showWebinarManagement();
    String getCurrentConferenceId();

    /**
     * @return the ID of the current meeting, or an empty string when there is none
     */
    String getConfId();

    /**
     * @return whether the current meeting is ringing (an invite we sent is waiting for an answer)
     */
    boolean isRinging();

    /**
     * Cancels the current (ringing) meeting.
     */
    void cancelMeeting();

    void addConferencesChangedListener(ConferencesChangedListener listener);
    void removeConferencesChangedListener(ConferencesChangedListener listener);
    void addConferenceRingingStateListener(ConferenceRingingStateListener listener);
    void removeConferenceRingingStateListener(ConferenceRingingStateListener listener);
    void addConferenceFailureListener(ConferenceFailureListener listener);
    void removeConferenceFailureListener(ConferenceFailureListener listener);

    /**
     * @return the listener that acts on meetings when headset buttons are
     * pressed
     */
    HeadsetManagerService.HeadsetManagerListener getHeadsetManagerListener();
    /**
     * BOTH is its own value, not a pairing of H323 and SIP, so any switch over this type needs a
     * separate case for it.
     */
    public enum RoomSystemType{
        H323,
        SIP,
        BOTH
    }
    public interface MeetingClientQuitCallback {
        /**
         * The flag reports whether the integrated logout succeeded.
         */
        void onMeetingClientQuitComplete(boolean integratedLogoutSuccessful);
    }
    public interface ConferencesListener {
        /**
         * Each call carries the id and the name of one conference.
         */
        void onConferencesChanged(String conferenceId, String conferenceName);
    }
    /**
     * Told when the current meeting starts, ends or changes ID.
     */
    public interface ConferencesChangedListener {
        void onConferencesChanged();
    }
    /**
     * Told when the current meeting starts or stops ringing.
     */
    public interface ConferenceRingingStateListener {
        void onRingingStateChanged();
    }
    /**
     * Told when an invite we sent is rejected or fails to reach the invitee.
     */
    public interface ConferenceFailureListener {
        void onInviteRejection(String from);
        void onInviteFailure(String from);
    }
}
