package net.java.dalvinix.communicator.service.conference;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;

import org.jitsi.util.CustomAnnotations;

/**
 * The meeting service: starts, joins and quits meetings through the external
 * meeting client.
 */
public interface ConferenceService
{
    /**
     * Creates a meeting with a contact, or adds the contact to the meeting
     * in progress.
     *
     * @param contact the contact
     * @param createImmediately whether to start at once with the contact
     * rather than let the user choose who else to invite
     */
    void createOrAdd(MetaContact contact, boolean createImmediately);

    /**
     * @return whether a meeting has been created
     */
    boolean isConferenceCreated();

    /**
     * @return whether the user can create meetings (the branding and the
     * class of service allow it)
     */
    boolean isFullServiceEnabled();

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
