package net.java.dalvinix.communicator.impl.protocol.contactauth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListException;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactsource.ContactChangedEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.ContactQuery;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryListener;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryStatusEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactReceivedEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactRemovedEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.ExtendedContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.managecontact.ManageContactService;
import net.java.dalvinix.communicator.service.managecontact.ManageContactWindow;
import net.java.dalvinix.communicator.service.protocol.AuthorizationHandler;
import net.java.dalvinix.communicator.service.protocol.AuthorizationRequest;
import net.java.dalvinix.communicator.service.protocol.AuthorizationResponse;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.Hasher;

/**
 * Implementation of Authorization Handler. This one is designed to
 * auto accept requests.
 */
public class AuthorizationHandlerImpl implements AuthorizationHandler
{
    private final Logger logger = Logger
            .getLogger(AuthorizationHandlerImpl.class);

    /**
     * Read once when the handler is built, so the activator must already hold its configuration
     * service by then; a later change there is not seen here.
     */
    private final ConfigurationService configService = AuthorizationActivator
            .getConfigurationService();

    /**
     * This function is called from the presence operation set when a
     * authorisation request comes through. We will just approve the request
     * and then create a meta contact with this contact in the root group.
     * The request is rejected only if creating the meta contact fails for a
     * reason other than the contact already existing.
     * 
     * @param req
     * @param sourceContact
     */
    public synchronized AuthorizationResponse processAuthorisationRequest(
            final AuthorizationRequest req, final Contact sourceContact)
    {
        String contactAddress = sourceContact.getAddress();
        logger.info("Automatically authorizing contact request from "
                + Hasher.logHasher(contactAddress));

        // Starts as ACCEPT; only the failure branch below replaces it with REJECT, so a contact
        // that already exists is still accepted.
        AuthorizationResponse response = new AuthorizationResponse(
                AuthorizationResponse.ACCEPT, null);

        try
        {
            MetaContactListService contactsService = AuthorizationActivator
                    .getMetaContactListService();
            // The new meta contact goes into the root group under the requesting contact's
            // address. The personal-contact lookup that follows runs only if this call returns
            // without throwing.
            contactsService.createMetaContact(
                    sourceContact.getProtocolProvider(), contactsService
                            .getRoot(), contactAddress);

            // if BG contacts are not enabled create a matching personal contact
            createMatchingContact(contactAddress);
        }
        catch (MetaContactListException ex)
        {
            int errorCode = ex.getErrorCode();

            // Hashed once and used in both branches, so the raw address never reaches the log.
            String loggableContactAddress = Hasher.logHasher(contactAddress);
            // error code 3: the contact already exists
            if (3 == errorCode)
            {
                logger.warn(
                        "Tried to add contact that already exists: " + loggableContactAddress);
                logger.debug(ex);
            }
            else
            {
                logger.error("Failed to add contact: " + loggableContactAddress
                        + " Error Code: " + errorCode, ex);
                response = new AuthorizationResponse(
                        AuthorizationResponse.REJECT, null);
            }
        }

        return response;
    }

    /**
     * Create a personal contact if BG contacts are not enabled. We use the
     * contacts email address to see if we can find a matching contact using
     * the LDAP source, and create the contact with its details and extra
     * details.
     * 
     * @param contactAddress
     */
    private void createMatchingContact(final String contactAddress)
    {
        // if the bg contacts feature is enabled there is nothing to do,
        // otherwise check for a matching contact and create personal contact
        if (configService.user().getBoolean(
                "net.java.dalvinix.communicator.BG_CONTACTS_ENABLED", false))
        {
            logger.debug("BG Contacts enabled so nothing required");
            return;
        }

        // query for the uid in every contact source
        new Thread("Personal Contact creator " + contactAddress)
        {
            // Runs off the caller's thread, so the synchronized request handler returns without
            // sitting in the lookup's wait of up to 5 seconds.
            public void run()
            {
                List<SourceContact> sourceMatches = getContactsFromLdap(contactAddress);

                // Both zero matches and several matches stop here. Only a single source contact is
                // turned into a personal contact.
                if (sourceMatches.size() != 1)
                {
                    logger.debug("Number LDAP matches not 1 "
                            + sourceMatches.size());
                    return;
                }

                MetaContactListService contactList = AuthorizationActivator
                        .getMetaContactListService();
                List<MetaContact> matches = contactList
                        .findMetaContactByEmail(contactAddress);

                // Any meta contact already carrying this email stops creation, so repeat requests
                // do not add duplicates.
                if (!matches.isEmpty())
                {
                    logger.debug("Some matching meta contacts " + matches.size());
                    return;
                }

                // no matches settle for a single CUCM contact so save as
                // personal
                final SourceContact sourceContact = sourceMatches.get(0);
                logger.debug("Creating personal contact from " + sourceContact);

                // Must retrieve the contact details on this non - GUI thread
                final List<ContactDetail> details = sourceContact
                        .getContactDetails(OperationSetPersistentPresence.class);
                // Both values are captured here and handed to the GUI runnable through final
                // locals.
                final Map<String, String> extraDetails = (Map<String, String>) sourceContact
                        .getData("ExtraDetails");

                // Window creation and saving happen on the Swing event thread.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        logger.debug("Adding new contact");
                        ManageContactService addContactService = AuthorizationActivator
                                .getAddContactService();
                        // There is no parent frame and no source contact. The window is filled
                        // from the captured details instead.
                        ManageContactWindow addContactWindow = addContactService
                                .createAddContactWindow(null, null);

                        if (addContactWindow != null)
                        {
                            int detailsCount = details.size();
                            addContactWindow.setContactDetails(details
                                    .toArray(new ContactDetail[detailsCount]));
                            addContactWindow
                                    .setContactExtraDetails(extraDetails);
                            // Saves and closes without user input, so the personal contact is
                            // created silently.
                            addContactWindow.saveAndDismiss();
                            logger.debug("Add new contact complete");
                        }
                        else
                        {
                            logger.error("No contact window - drop contact update");
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Search all contact source services for contacts matching the given
     * address. We remove each query listener as soon as its query has
     * completed.
     * 
     * @param address
     *            address/email to search for
     * @return list of contacts found
     */
    private List<SourceContact> getContactsFromLdap(final String address)
    {
        // Quote the address so that it is matched literally.
        Pattern query = Pattern.compile(Pattern.quote(address));

        // we store matching contacts in this list
        final List<SourceContact> foundContacts = new ArrayList<SourceContact>();

        // Lock and flag private to this lookup, set once one of its queries reports
        final Object queryLock = new Object();
        final boolean[] queryDone = {false};

        // Only ExtendedContactSourceService accepts a Pattern query; other sources are skipped and
        // add nothing to the result.
        List<ContactSourceService> contactSourceServices = AuthorizationActivator
                .getContactSources();

        for (ContactSourceService sourceService : contactSourceServices)
        {
            if (sourceService instanceof ExtendedContactSourceService)
            {
                ExtendedContactSourceService source = (ExtendedContactSourceService) sourceService;

                ContactQuery search = source.queryContactSource(query);
                search.addContactQueryListener(new ContactQueryListener()
                {
                    public void queryStatusChanged(
                            ContactQueryStatusEvent event)
                    {
                        // once the search has come back then remove from the
                        // query
                        logger.debug("Contact look up complete");
                        // The listener detaches on its first status change, so each query wakes
                        // the waiter at most once.
                        event.getQuerySource().removeContactQueryListener(this);
                        synchronized (queryLock)
                        {
                            // Must hold this lookup's lock to call notify. A status change from
                            // any one of this lookup's sources ends the wait below.
                            queryDone[0] = true;
                            queryLock.notifyAll();
                        }
                    }

                    public void contactReceived(ContactReceivedEvent evt)
                    {
                        logger.debug("Found a matching contact");
                        // Results can arrive on query threads, so additions are guarded by the
                        // list's own lock.
                        synchronized (foundContacts)
                        {
                            foundContacts.add(evt.getContact());
                        }
                    }

                    public void contactRemoved(ContactRemovedEvent evt)
                    {
                    }

                    public void contactChanged(ContactChangedEvent evt)
                    {
                    }
                });
            }
        }

        try
        {
            // this will block until a query has completed or the timeout
            // expires
            synchronized (queryLock)
            {
                // Waits at most 5000 ms and returns earlier on the first notify. If no source
                // reports in time, the list holds whatever has arrived, possibly nothing, and the
                // caller treats that as no single match.
                if (!queryDone[0])
                {
                    queryLock.wait(5000);
                }
            }
        }
        catch (InterruptedException e)
        { /* do nothing */
        }

        return foundContacts;
    }

    /**
     * Creates an empty authorization request.
     *
     * @param contact
     * @return a new authorization request
     */
    public AuthorizationRequest createAuthorizationRequest(Contact contact)
    {
        // The contact is ignored; every call returns a fresh request.
        return new AuthorizationRequest();
    }

    /**
     * Only logs the response, as this plugin does not send authorization
     * responses.
     */
    public void processAuthorizationResponse(AuthorizationResponse response,
            Contact sourceContact)
    {
        // Both arguments may be null; a null code or name is logged as "null".
        AuthorizationResponse.AuthorizationResponseCode responseCode = (response == null?null:response.getResponseCode());
        String displayName = (sourceContact == null ? null : sourceContact.getDisplayName());
        logger.info("Response " + responseCode + " not sent to "
                + Hasher.logHasher(displayName)
                + ": The contactauth plugin does not send authorization responses.");
    }
}
