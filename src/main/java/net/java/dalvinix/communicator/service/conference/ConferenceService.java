package net.java.dalvinix.communicator.service.conference;

import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;

import org.jitsi.util.CustomAnnotations;

/**
 * The meeting service: starts, joins and quits meetings through the external
 * meeting client.
 */
public interface ConferenceService
{
    /**
     * Asks the meeting client to quit.
     *
     * @param callback told when the client has quit; may be null
     * @param force whether to quit even while a meeting is in progress
     */
    void quitMeetingClient(@CustomAnnotations.Nullable MeetingClientQuitCallback callback,
                           boolean force);

    /**
     * @param listener told each time a conference starts or ends
     */
    void addConferencesListener(ConferencesListener listener);

    /**
     * @param listener no longer told of conference changes
     */
    void removeConferencesListener(ConferencesListener listener);

    /**
     * Told each time a conference starts or ends.
     */
    public interface ConferencesListener
    {
        /**
         * @param conferenceId the conference's id
         * @param conferenceName the conference's name
         */
        void onConferencesChanged(String conferenceId, String conferenceName);
    }

    /**
     * @return the listener that acts on meetings when headset buttons are
     * pressed
     */
    HeadsetManagerService.HeadsetManagerListener getHeadsetManagerListener();

    /**
     * Told when the meeting client has quit.
     */
    public interface MeetingClientQuitCallback
    {
        /**
         * @param integratedLogoutSuccessful whether the integrated logout succeeded
         */
        void onMeetingClientQuitComplete(boolean integratedLogoutSuccessful);
    }
}
