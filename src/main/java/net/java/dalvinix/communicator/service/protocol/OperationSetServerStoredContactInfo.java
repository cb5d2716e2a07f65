package net.java.dalvinix.communicator.service.protocol;

import java.util.Iterator;

import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;

/**
 * The details of contacts stored on the server.
 */
public interface OperationSetServerStoredContactInfo
    extends OperationSet
{
    /**
     * Told when the details asked for with
     * {@link #requestAllDetailsForContact} arrive.
     */
    interface DetailsResponseListener
    {
        /**
         * The details arrived.
         *
         * @param details the details
         */
        void detailsRetrieved(Iterator<GenericDetail> details);
    }

    /**
     * Returns the details of a contact of a class or of its subclasses.
     *
     * @param contact the contact
     * @param detailClass the class
     * @param <T> the type of the details
     * @return the details
     */
    <T extends GenericDetail> Iterator<T> getDetailsAndDescendants(Contact contact,
                                                                  Class<T> detailClass);

    /**
     * Returns the details of a contact of exactly a class.
     *
     * @param contact the contact
     * @param detailClass the class
     * @return the details
     */
    Iterator<GenericDetail> getDetails(Contact contact,
                                       Class<? extends GenericDetail> detailClass);

    /**
     * Returns all details of a contact known now.
     *
     * @param contact the contact
     * @return the details
     */
    Iterator<GenericDetail> getAllDetailsForContact(Contact contact);

    /**
     * Returns the details of a contact known now, and asks the server for
     * them; the listener is told when they arrive.
     *
     * @param contact the contact
     * @param listener the listener
     * @return the details known now, may be null
     */
    Iterator<GenericDetail> requestAllDetailsForContact(Contact contact,
                                                        DetailsResponseListener listener);
}
