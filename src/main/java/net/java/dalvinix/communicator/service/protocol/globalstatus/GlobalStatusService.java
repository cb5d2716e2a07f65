package net.java.dalvinix.communicator.service.protocol.globalstatus;

import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusListener;

/**
 * The user's overall status, made from the statuses of all providers and
 * from what the user is doing (in a call, in a meeting, do not disturb...).
 */
public interface GlobalStatusService
    extends ContactPresenceStatusListener
{
    /**
     * Told when the global status changes.
     */
    interface GlobalStatusChangeListener
    {
        /**
         * The global status changed.
         */
        void onStatusChanged();
    }

    /**
     * Returns the last status a provider had.
     *
     * @param protocolProvider the provider
     * @return the status, or null
     */
    PresenceStatus getLastPresenceStatus(ProtocolProviderService protocolProvider);

    /**
     * Returns the name of the last status a provider had.
     *
     * @param protocolProvider the provider
     * @return the name, or null
     */
    String getLastStatusString(ProtocolProviderService protocolProvider);

    /**
     * Returns the text describing the global status.
     *
     * @return the text
     */
    String getStatusMessage();

    /**
     * Returns the global status.
     *
     * @return the status
     */
    GlobalStatusEnum getGlobalStatus();

    /**
     * Sets the custom status text.
     *
     * @param status the text, empty for none
     */
    void setCustomStatus(String status);

    /**
     * Returns the custom status text.
     *
     * @return the text
     */
    String getCustomStatus();

    /**
     * Turns do not disturb on or off.
     *
     * @param enabled whether it is on
     */
    void setDoNotDisturbEnabled(boolean enabled);

    /**
     * Whether do not disturb is on.
     *
     * @return whether it is
     */
    boolean isDoNotDisturb();

    /**
     * Whether the user is offline.
     *
     * @return whether it is
     */
    boolean isOffline();

    /**
     * Sets whether the user is in a conference.
     *
     * @param value whether it is
     */
    void setIsInConference(boolean value);

    /**
     * Whether the user is in a conference.
     *
     * @return whether it is
     */
    boolean isInConference();

    /**
     * Sets whether the user is on the phone.
     *
     * @param value whether it is
     * @param isLocal whether the call is on this client
     */
    void setIsOnThePhone(boolean value, boolean isLocal);

    /**
     * Whether the user is on the phone, on any device.
     *
     * @return whether it is
     */
    boolean isOnThePhone();

    /**
     * Whether the user is on the phone on this client.
     *
     * @return whether it is
     */
    boolean isLocallyOnThePhone();

    /**
     * Sets whether the user is busy.
     *
     * @param value whether it is
     */
    void setBusy(boolean value);

    /**
     * Whether the user is busy.
     *
     * @return whether it is
     */
    boolean isBusy();

    /**
     * Sets whether calls are being forwarded.
     *
     * @param value whether they are
     */
    void setIsForwarding(boolean value);

    /**
     * Whether calls are being forwarded.
     *
     * @return whether they are
     */
    boolean isForwarding();

    /**
     * Sets whether the user is in a meeting.
     *
     * @param value whether it is
     */
    void setInMeeting(boolean value);

    /**
     * Whether the user is in a meeting.
     *
     * @return whether it is
     */
    boolean isInMeeting();

    /**
     * Sets the user away, or back.
     *
     * @param sourceUI whether the change comes from the user
     */
    void setAway(boolean sourceUI);

    /**
     * Adds a listener for the global status.
     *
     * @param listener the listener
     */
    void addStatusChangeListener(GlobalStatusChangeListener listener);

    /**
     * Removes a listener for the global status.
     *
     * @param listener the listener
     */
    void removeStatusChangeListener(GlobalStatusChangeListener listener);
}
