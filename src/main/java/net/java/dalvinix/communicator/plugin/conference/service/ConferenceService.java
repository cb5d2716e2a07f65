package net.java.dalvinix.communicator.plugin.conference.service;

import java.util.ArrayList;

import net.java.dalvinix.communicator.plugin.desktoputil.ConfigurationPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;

/**
 * Creates/Adds conference/meeting to a call, chat room or chat.
 */
public interface ConferenceService
{
    /**
     * Conference states passed to ConferenceStateListener.onConferenceStateChanged. Declaration
     * order fixes ordinal() and compareTo, so IDLE < STARTING < JOINING < CONNECTED. Reordering or
     * inserting constants changes the result of any ordinal-based comparison or stored ordinal,
     * and the order values() returns.
     */
    enum ConferenceState
    {
        /**
         * First constant, so its ordinal is 0. Adding a constant before it shifts every other
         * ordinal by one.
         */
        IDLE,
        STARTING,
        JOINING,
        /**
         * Last constant and the highest ordinal. A check written as "state at least CONNECTED"
         * would also match any constant added after it.
         */
        CONNECTED
    }

    /**
     * Kinds of room system. H323 and SIP match by name the inviteRoomH323CallOut and
     * inviteRoomSIPCallOut methods on ExportedConference.
     */
    enum RoomSystemType
    {
        /**
         * BOTH is a constant of its own, not a combination of H323 and SIP. A switch or equality
         * test over this type therefore needs a separate branch for it, or BOTH falls through to
         * the default. Renaming a constant changes what name() returns and what valueOf accepts.
         * valueOf throws IllegalArgumentException for any other string, including a different
         * letter case such as "sip".
         */
        H323, SIP, BOTH
    }

    /**
     * Interface to track conference state changes
     */
    interface ConferenceStateListener
    {
        /**
         * Called when the conference state changes
         * @param state the new state
         */
        void onConferenceStateChanged(ConferenceState state);
    }

    /**
     * Interface for callback that gets notified when meeting data is cleared
     */
    interface MeetingDataClearedCallback
    {
        /**
         * Called when meeting data has been cleared
         */
        void onMeetingDataCleared();
    }

    /**
     * Check if the user is in the COS for full service meeting or not.
     *
     * @return true for full service meeting else false
     */
    boolean isFullServiceEnabledInCoS();

    /**
     * Check if the user can join lecture/seminar conference
     *
     * @return true if allowed to join lecture/seminar else false
     */
    boolean isJoinEnabled();

    /**
     * Check if the conference application is installed or not,
     *
     * @return true if conference application is installed else false
     */
    boolean isConfAppInstalled();

    /**
     * Creates or adds a conference to the {@link ChatRoomWrapper}
     * of the current conversation.
     *
     * @param startConference whether to create or add a
     * {@link ChatRoomWrapper} to the conference
     */
    void createOrAdd(boolean startConference);

    /**
     * Creates a conference from the call conference parameter. If can call
     * be transferred to a room system, create a new meeting and send an invite
     * to the room system. If the call can be uplifted to a conference we ask
     * the user to confirm moving the call to the conference, and create
     * a new conference if confirmed.
     *
     * @param callConference the {@link CallConference} to add
     * @param startConference whether to create or add a
     * {@link ChatRoomWrapper} to the conference
     */
    void createOrAdd(CallConference callConference, boolean startConference);

    /**
     * Creates or adds a conference for the given chat room.
     *
     * @param chatRoom the chat room
     * @param startConference whether to create or add to the conference
     */
    void createOrAdd(ChatRoom chatRoom, boolean startConference);

    /**
     * Creates or adds a conference for the given contact.
     *
     * @param metaContact the meta contact
     * @param startConference whether to create or add to the conference
     */
    void createOrAdd(MetaContact metaContact, boolean startConference);

    /**
     * Return true if can upList this call to the conference
     *
     * @param callConference the call conference
     * @return true if we can uplift the call or false otherwise
     */
    boolean canCallBeUplifted(CallConference callConference);

    /**
     * Return true if this chat room can be uplifted.
     *
     * @param chatRoom the chat room
     * @return true if the chat room can be uplifted to a conference or false
     * otherwise
     */
    boolean canChatRoomBeUplifted(ChatRoom chatRoom);

    /**
     * Return true if this contact can be uplifted.
     *
     * @param metaContact the a meta contact
     * @return true if the contact can be uplifted to a conference or false
     * otherwise
     */
    boolean canContactBeUplifted(MetaContact metaContact);

    /**
     * Checks if the Conference is already created or not.
     *
     * @return true, if the Conference is already created
     */
    boolean isConferenceCreated();

    /**
     * Checks if the Conference is already started or not.
     *
     * @return true, if the Conference is already started
     */
    boolean isConferenceStarted();

    /**
     * Checks if the Conference is already joined or not.
     *
     * @return true, if the Conference is already joined
     */
    boolean isConferenceJoined();

    /**
     * Set the base directory for recordings
     *
     * @param recordingsDirectory recording directory name
     */
    void setRecordingsDirectory(String recordingsDirectory);

    /**
     * Show the scheduled conference dialog
     */
    void showScheduledConferences();

    /**
     * Show the recorded conference dialog
     */
    void showRecordedConferences();

    /**
     * Show the join conference dialog
     */
    void showJoinConferenceDialog();

    /**
     * Show the conference scheduler
     */
    void showScheduler();

    /**
     * Exit the conference client
     */
    void exitMeetingClient();

    /**
     * Shows conference service advanced settings dialog
     */
    void showAdvancedSettings();

    /**
     * Shows conference service webinar management dialog
     */
    void showWebinarManagement();

    /**
     * Creates a new <code>ConfigurationPanel</code> instance to allow configuring this
     * bundle
     *
     * @return Newly created instance of <code>ConfigurationPanel</code> to allow configuring this
     *         bundle
     */
    ConfigurationPanel createConfigPanel();

    /**
     * Clears meeting data
     *
     * @param callback callback to notify when data is cleared
     */
    void clearMeetingClientData(MeetingDataClearedCallback callback);

    /**
     * Gets the headset manager listener for showing the conference menu
     *
     * @return the HeadsetManagerListener
     */
    HeadsetManagerService.HeadsetManagerListener getHeadsetManagerListener();

    /**
     * Exported interface to the meeting client, providing the status of the
     * join and an interface to moderate the meeting.
     */
    interface ExportedConference
    {
        /**
         * get the join conference ID in raw form
         *
         * @return the conference id
         */
        String getConfId();

        /**
         * get the join conference ID in formatted form
         *
         * @return the formatted conference id
         */
        String getFormattedConfId();

        /**
         *  get dial out status
         *
         * @return the dial out state
         */
        DialOutState getDialOutState();

        /**
         * get the IP addresses of the room connectors to the conference
         *
         * @return the IP addresses
         */
        ArrayList<String> getRoomConnectorIPs();

        /**
         * get the web join conference url that can be used to join the conference
         *
         * @return the join conference url
         */
        String getJoinConferenceUrl();

        /**
         * get list of strings for email invitations
         *
         * @return list of email invite strings
         */
        ArrayList<String> getEmailInviteStrings();

        /**
         * Invites a room system callout by pairing code
         *
         * @param pairingCode the pairing code for the room system
         */
        void inviteByPairing(String pairingCode);

        /**
         * Do an H.323 room system callout to the desktop client
         *
         * @param address codian host
         */
        void inviteRoomH323CallOut(String address);

        /**
         * Do a SIP room system callout to the desktop client
         *
         * @param address codian host
         */
        void inviteRoomSIPCallOut(String address);

        /**
         * Send a dial out to a user
         *
         * @param address Address of user to add
         * @param displayName Display Name of person to add
         */
        void inviteDialOut(String address, String displayName);

        /**
         * Cancels a dial out invite
         */
        void cancelDialOut();

        /**
         * Cancels a meeting
         */
        void cancel(boolean force);

        /**
         * method to close invite dialog without canceling the conference
         */
        void inviteDialogClosed();

        /**
         * Adds a conference state listener
         *
         * @param listener the conference State listener
         */
        void addConferenceStateListener(ConferenceStateListener listener);

        /**
         * Removes a conference state listener
         *
         * @param listener the conference State listener
         */
        void removeConferenceStateListener(ConferenceStateListener listener);
    }
}
