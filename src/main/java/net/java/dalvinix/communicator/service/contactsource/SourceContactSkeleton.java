package net.java.dalvinix.communicator.service.contactsource;

import java.util.List;

/**
 * A source contact with no data: every method returns null. Tests extend it
 * to make contacts with only the behaviour they need.
 */
public class SourceContactSkeleton
    implements SourceContact
{
    @Override
    public String getDisplayName()
    {
        return null;
    }

    @Override
    public ContactSourceService getContactSource()
    {
        return null;
    }

    @Override
    public List<ContactDetail> getContactDetails()
    {
        return null;
    }

    @Override
    public List<ContactDetail> getContactDetails(ContactDetail.Category category)
    {
        return null;
    }

    @Override
    public List<ContactDetail> getContactDetails(
        Class<? extends net.java.dalvinix.communicator.service.protocol.OperationSet> operationSet)
    {
        return null;
    }

    @Override
    public String getDisplayDetails()
    {
        return null;
    }

    @Override
    public org.jitsi.service.resources.BufferedImageFuture getImage()
    {
        return null;
    }

    @Override
    public Object getData(String key)
    {
        return null;
    }
}
