/*
 * Implements the global status service without behavior or state: every query returns null or
 * false, and every setter, listener registration and presence event handler does nothing. Callers
 * get constant answers no matter what they set beforehand, and must cope with null status results.
 */
package net.java.dalvinix.communicator.service.protocol.globalstatus;

import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusChangeEvent;

/**
 * Blank implementation for the Global Status service
 *
 */
public class GlobalStatusServiceSkeleton
    implements GlobalStatusService
{

    /**
     * ${@inheritDoc}
     */
    @Override
    public PresenceStatus getLastPresenceStatus(
        ProtocolProviderService protocolProvider)
    {
        // Null for any provider, including a null one, so callers must check before dereferencing.
        return null;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public String getLastStatusString(
        ProtocolProviderService protocolProvider)
    {
        // Null regardless of argument, because no status string is ever recorded.
        return null;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public String getStatusMessage()
    {
        // Null, since no status message is stored anywhere.
        return null;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public GlobalStatusEnum getGlobalStatus()
    {
        // Null rather than an enum constant, so switching on this result would throw
        // NullPointerException.
        return null;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setCustomStatus(String status)
    {
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public String getCustomStatus()
    {
        // Null even after setCustomStatus, because that setter discards its argument.
        return null;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setDoNotDisturbEnabled(boolean enabled)
    {

    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public boolean isDoNotDisturb()
    {
        // False even after setDoNotDisturbEnabled(true), as that call is empty.
        return false;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public boolean isOffline()
    {
        // False on every call; no offline state is derived from providers.
        return false;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setIsInConference(boolean value)
    {

    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setIsOnThePhone(boolean value, boolean isLocal)
    {

    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public boolean isOnThePhone()
    {
        // False regardless of any earlier setIsOnThePhone call.
        return false;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public boolean isLocallyOnThePhone()
    {
        // False whatever isLocal flag was passed to setIsOnThePhone.
        return false;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setBusy(boolean value)
    {

    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public boolean isBusy()
    {
        // False even after setBusy(true).
        return false;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setIsForwarding(boolean value)
    {

    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public boolean isForwarding()
    {
        // False because setIsForwarding stores nothing.
        return false;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setInMeeting(boolean value)
    {

    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public boolean isInMeeting()
    {
        // False because setInMeeting stores nothing.
        return false;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void setAway(boolean sourceUI)
    {

    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void contactPresenceStatusChanged(
        ContactPresenceStatusChangeEvent event)
    {

    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public boolean isInConference()
    {
        // False because setIsInConference stores nothing; listeners are not kept either, so no
        // change is ever announced.
        return false;
    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void addStatusChangeListener(GlobalStatusChangeListener listener)
    {

    }

    /**
     * ${@inheritDoc}
     */
    @Override
    public void removeStatusChangeListener(GlobalStatusChangeListener listener)
    {

    }
}
