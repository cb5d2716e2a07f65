package net.java.dalvinix.communicator.impl.protocol.contactauth;

import java.util.List;

import net.java.dalvinix.communicator.service.contactsource.ContactQuery;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryListener;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryStatusEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactReceivedEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;

/**
 * A simple mock sub class of ContactQuery for use as part of unit testing
 */
public class MockContactQuery implements ContactQuery
{
    SourceContact mSourceContact;

    /** When above 0, the contact and then the completed status arrive this many ms later. */
    long mDelay;

    /**
     * Creates a mock instance of the ContactQuery that returns the SourceContact
     * to each listener that is added.
     *
     * @param contactToReturn the SourceContact to return
     */
    MockContactQuery(SourceContact contactToReturn)
    {
        mSourceContact = contactToReturn;
    }

    MockContactQuery(SourceContact contactToReturn, long delay)
    {
        mSourceContact = contactToReturn;
        mDelay = delay;
    }

    /**
     * Immediately passes the SourceContact, if any, to the specified
     * <tt>ContactQueryListener</tt>.
     *
     * @param l the <tt>ContactQueryListener</tt> to notify
     */
    @Override
    public void addContactQueryListener(ContactQueryListener l)
    {
        if (mDelay > 0)
        {
            new Thread(() -> {
                try
                {
                    Thread.sleep(mDelay);
                }
                catch (InterruptedException e)
                {
                    return;
                }
                if (mSourceContact != null)
                {
                    l.contactReceived(new ContactReceivedEvent(this, mSourceContact));
                }
                l.queryStatusChanged(new ContactQueryStatusEvent(this, QUERY_COMPLETED));
            }).start();
            return;
        }
        // The contact is delivered synchronously while the listener is being added, and
        // queryStatusChanged is never called, so a caller waiting for a status change runs until
        // its timeout. A null contact delivers nothing.
        if (mSourceContact != null)
        {
            ContactReceivedEvent cre = new ContactReceivedEvent(this, mSourceContact);
            l.contactReceived(cre);
        }
    }

    @Override
    public ContactSourceService getContactSource()
    {
        // The query getters return null and getStatus returns 0. Only listener delivery is
        // modelled.
        return null;
    }

    @Override
    public String getQueryString()
    {
        return null;
    }

    @Override
    public List<SourceContact> getQueryResults()
    {
        return null;
    }

    @Override
    public void cancel()
    {

    }

    @Override
    public int getStatus()
    {
        return 0;
    }

    /**
     * Does nothing, as listeners are not stored.
     *
     * @param l the <tt>ContactQueryListener</tt> to remove
     */
    @Override
    public void removeContactQueryListener(ContactQueryListener l)
    {

    }
}
