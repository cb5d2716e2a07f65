/*
 * Serves a contact's server-stored details (vCard) through an InfoRetreiver, preferring its cache.
 * The private details method feeds all three synchronous lookups. On a cache miss it reads the
 * server and, for a ContactJabberImpl, copies any image detail into the contact's avatar. The
 * asynchronous request always reads the server on a daemon thread and hands the result to the
 * listener.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.ImageDetail;

/**
 * The contacts' details (vCard), read from the server through an
 * {@link InfoRetreiver}. Reading a contact's details also sets its avatar.
 */
public class OperationSetServerStoredContactInfoJabberImpl
    implements OperationSetServerStoredContactInfo
{
    private final InfoRetreiver infoRetreiver;

    /**
     * @param infoRetreiver reads the vCards
     */
    public OperationSetServerStoredContactInfoJabberImpl(InfoRetreiver infoRetreiver)
    {
        this.infoRetreiver = infoRetreiver;
    }

    /**
     * @return the contact's details: those read before, else read now
     */
    private List<GenericDetail> details(Contact contact)
    {
        // A non-null cached list is returned as is, so the avatar is set only on the read that
        // fills the cache, not on later calls.
        List<GenericDetail> details = infoRetreiver.getCachedContactDetails(contact.getAddress());
        if (details == null)
        {
            details = infoRetreiver.getContactDetails(contact.getAddress());
            for (GenericDetail detail : details)
            {
                // If a vCard has several image details, each is set in turn and the last one stays
                // as the avatar.
                if (detail instanceof ImageDetail && contact instanceof ContactJabberImpl)
                    ((ContactJabberImpl) contact).setImage(((ImageDetail) detail).getBytes());
            }
        }
        return details;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends GenericDetail> Iterator<T> getDetailsAndDescendants(Contact contact,
                                                                         Class<T> detailClass)
    {
        List<T> result = new ArrayList<>();
        for (GenericDetail detail : details(contact))
        {
            // isInstance matches subclasses too, so asking for GenericDetail returns every detail,
            // unlike getDetails below.
            if (detailClass.isInstance(detail))
                result.add((T) detail);
        }
        return result.iterator();
    }

    @Override
    public Iterator<GenericDetail> getDetails(Contact contact,
                                              Class<? extends GenericDetail> detailClass)
    {
        List<GenericDetail> result = new ArrayList<>();
        for (GenericDetail detail : details(contact))
        {
            // Exact class match: a detail whose class is a subclass of detailClass is left out.
            if (detail.getClass().equals(detailClass))
                result.add(detail);
        }
        return result.iterator();
    }

    @Override
    public Iterator<GenericDetail> getAllDetailsForContact(Contact contact)
    {
        // Iterating a copy means a caller's Iterator.remove changes only the copy, never the list
        // the InfoRetreiver returned.
        return new ArrayList<>(details(contact)).iterator();
    }

    @Override
    public Iterator<GenericDetail> requestAllDetailsForContact(Contact contact,
                                                               DetailsResponseListener listener)
    {
        // Skips the cache and sets no avatar; the fresh details arrive only through
        // listener.detailsRetrieved, on this thread.
        Thread reader = new Thread(() ->
            listener.detailsRetrieved(
                new ArrayList<>(infoRetreiver.getContactDetails(contact.getAddress())).iterator()),
            "Jabber vCard reader");
        // A daemon thread does not keep the JVM alive if the read is still pending at exit.
        reader.setDaemon(true);
        reader.start();
        return null;
    }
}
