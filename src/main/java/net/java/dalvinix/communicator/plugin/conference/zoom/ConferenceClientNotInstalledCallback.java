package net.java.dalvinix.communicator.plugin.conference.zoom;

/**
 * Runs when the meeting client is found not to be installed.
 */
public interface ConferenceClientNotInstalledCallback
{
    void onConferenceClientNotInstalled();
}
