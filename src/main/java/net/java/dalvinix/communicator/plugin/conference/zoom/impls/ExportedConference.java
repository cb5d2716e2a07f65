package net.java.dalvinix.communicator.plugin.conference.zoom.impls;

import java.util.ArrayList;

/**
 * The view of a meeting that the invite dialog works on: its IDs and join
 * details, and the invites it can send (room systems, dial out).
 */
public interface ExportedConference
{
    /**
     * States of a meeting, in the order a meeting goes through them.
     */
    enum ConferenceState
    {
        IDLE,
        STARTING,
        JOINING,
        CONNECTED
    }

    /**
     * Told when the meeting has been created (it has an ID).
     */
    interface ConferenceCreatedCallback
    {
        void onConfCreated(ExportedConference conf);
    }

    /**
     * Told how a dial out (or its cancel) went.
     */
    interface ConferenceDialOutStatusCallback
    {
        void onDialOutSuccess();

        /**
         * @param messageId the I18N string ID of the reason
         */
        void onDialOutFailed(String messageId);

        void onDialOutCancelSuccess();

        void onDialOutCancelFailed();
    }

    /**
     * @return the meeting ID in raw form
     */
    String getConfId();

    /**
     * @return the meeting ID formatted for display
     */
    String getFormattedConfId();

    DialOutState getDialOutState();

    /**
     * @return the IP addresses of the room connectors to the meeting
     */
    ArrayList<String> getRoomConnectorIPs();

    /**
     * @return the web address that joins the meeting
     */
    String getJoinConferenceUrl();

    /**
     * @return the lines of an e-mail invite
     */
    ArrayList<String> getEmailInviteStrings();

    void inviteByPairing(String pairingCode);

    void inviteRoomH323CallOut(String address);

    void inviteRoomSIPCallOut(String address);

    /**
     * @param address the number to dial
     * @param displayName the name of the person dialled
     */
    void inviteDialOut(String address, String displayName);

    void cancelDialOut();

    /**
     * @param force whether to cancel the invites sent too
     */
    void cancel(boolean force);

    /**
     * Tells the meeting the invite dialog has closed, without cancelling it.
     */
    void inviteDialogClosed();

    void addConferenceStateListener(SingleConferenceStateListener listener);

    void removeConferenceStateListener(SingleConferenceStateListener listener);
}
