/*
 * Implements Contact with fixed empty answers and overrides the interface's default methods too,
 * so nothing is derived from the provider or the address unless a subclass overrides that method
 * as well.
 */
package net.java.dalvinix.communicator.service.protocol;

import java.awt.Dimension;
import java.util.Collection;

import net.java.dalvinix.communicator.service.protocol.event.ContactResourceListener;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;

/**
 * A contact with no data: every method returns null, false or nothing.
 * Tests extend it to make contacts with only the behaviour they need.
 */
public class ContactSkeleton
    implements Contact
{
    @Override
    public String getAddress()
    {
        return null;
    }

    @Override
    public String getDisplayName()
    {
        return null;
    }

    @Override
    public BufferedImageFuture getImage()
    {
        return null;
    }

    @Override
    public ImageIconFuture getOverlay(Dimension size)
    {
        return null;
    }

    @Override
    public PresenceStatus getPresenceStatus()
    {
        return null;
    }

    @Override
    public ContactGroup getParentContactGroup()
    {
        return null;
    }

    @Override
    public ProtocolProviderService getProtocolProvider()
    {
        return null;
    }

    @Override
    public boolean isPersistent()
    {
        return false;
    }

    @Override
    public boolean isResolved()
    {
        return false;
    }

    @Override
    public String getPersistentData()
    {
        return null;
    }

    @Override
    public String getStatusMessage()
    {
        return null;
    }

    @Override
    public boolean supportResources()
    {
        return false;
    }

    @Override
    public Collection<ContactResource> getResources()
    {
        // This is null rather than an empty collection, so callers must check before iterating.
        return null;
    }

    /**
     * The listener is dropped rather than stored, so resource listeners added here are never
     * notified.
     */
    @Override
    public void addResourceListener(ContactResourceListener listener)
    {
    }

    @Override
    public void removeResourceListener(ContactResourceListener listener)
    {
    }

    @Override
    public boolean supportsIMAutoPopulation()
    {
        return false;
    }

    /**
     * This returns false, unlike the interface default of true, so a subclass that should be
     * mergeable must override it.
     */
    @Override
    public boolean canBeMerged()
    {
        return false;
    }

    /**
     * A subclass that supplies a provider still gets null here, because the interface's
     * protocol-name switch is bypassed.
     */
    @Override
    public ContactType getContactType()
    {
        return null;
    }

    /**
     * The interface default would build "account/address". Here the result stays null even when
     * getAddress is overridden.
     */
    @Override
    public String getUid()
    {
        return null;
    }
}
