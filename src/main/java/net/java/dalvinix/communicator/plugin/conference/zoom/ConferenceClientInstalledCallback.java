package net.java.dalvinix.communicator.plugin.conference.zoom;

/**
 * Runs once the meeting client is installed.
 */
public interface ConferenceClientInstalledCallback
{
    /**
     * @param notInstalledCallback to call if the client turns out not to be
     * installed after all
     */
    void onConferenceClientInstalled(
        ConferenceClientNotInstalledCallback notInstalledCallback);
}
