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
import net.java.dalvinix.communicator.util.PrivacyUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.ThreadUtils;

/**
 * An implementation of the abstract class AuthorizationHandler,
 * which provides the methods of creating an authorization request and
 * processing each request received.
 *
 */
public class AuthorizationHandlerImpl
    implements AuthorizationHandler
{
    /**
     * The logger used by this class.
     */
    private final Logger logger = Logger.getLogger(AuthorizationHandlerImpl.class);

    /**
     * Missing from user config means true, so external requests are blocked unless configured
     * otherwise.
     */
    private static final String BLOCK_AUTH_EXT_CHAT_PROP = "net.java.dalvinix.communicator.impl.protocol.contactauth.BLOCK_AUTH_EXT_CHAT";
    /**
     * BG_CONTACTS_ENABLED is used to check if Business Group Contacts
     * functionality is available to the user
     */
    private static final String BG_CONTACTS_ENABLED_PROP = "net.java.dalvinix.communicator.BG_CONTACTS_ENABLED";

    private final ConfigurationService configService;

    /**
     * Create an instance of this class AuthorizationHandler
     */
    public AuthorizationHandlerImpl()
    {
        super();
        // Only the service is cached; both properties are reread on every request, so a change
        // applies without a new handler.
        this.configService
            = AuthorizationActivator.getConfigurationService();
    }

    /**
     * Create an instance of AuthorizationRequest
     *
     * @param contact the contact to be added to recipent's contact list
     * @return an instance of AuthorizationRequest
     */
    @Override
    public AuthorizationRequest createAuthorizationRequest(
            Contact contact)
    {
        // The contact is ignored; every call returns a new, empty request.
        return new AuthorizationRequest();
    }

    /**
     * Process the AuthorizationRequest received
     *
     * @param request the instance of AuthorizationRequest created
     *                when authorization request received
     *
     * @return the response of authorization processing,
     *         which is one of the values defined in the
     *         AuthorizationRequest.AuthorizationResponse
     */
    @Override
    public synchronized AuthorizationResponse
        processAuthorisationRequest(AuthorizationRequest request, Contact sourceContact, boolean isContactInSameBG)
    {
        // Whether the new contact should be accepted (and added to contact list)
        String contactAddress = sourceContact.getAddress();
        // Stays false whenever the LDAP lookup is skipped; it only matters when external requests
        // are blocked.
        boolean acceptLDAPContact = false;
        boolean blockExternal
            = configService.user().getBoolean(BLOCK_AUTH_EXT_CHAT_PROP, true);
        boolean bgContactsEnabled
            = configService.user().getBoolean(BG_CONTACTS_ENABLED_PROP, false);
        boolean acceptFromSameBG
            = bgContactsEnabled && isContactInSameBG;


        // The same-BG check costs nothing, so the LDAP lookup, which can block for up to 5 s, runs
        // only when that check has not already accepted.
        if (blockExternal && !acceptFromSameBG)
        {
            // We block external requests. This will fail fast - we check
            // against the BG before we check LDAP.
            List<SourceContact> sourceMatches
                = getContactsFromLdap(contactAddress);

            // A match from any source is enough, including one that arrives before the 5 s wait
            // ends.
            acceptLDAPContact = sourceMatches.size() > 0;
        }
        // Finally we accept request if
        //  1. Not blocking external
        //  2. BG Contacts enabled and the contact is in our business group
        //  3. LDAP contacts and a matching LDAP contact
        boolean acceptResponse = !blockExternal || acceptFromSameBG
            || acceptLDAPContact;
        logger.info((acceptResponse?"Accepted":"Rejected") + " the authorizing buddy request from "
                        + PrivacyUtils.sanitiseChatAddress(contactAddress)
                        + " (BG enabled: " + bgContactsEnabled
                        + ", same BG: " + isContactInSameBG + ")"
                        + ", block external enabled: " + blockExternal
                        + ", matching LDAP contact found: " + acceptLDAPContact);

        // An accepted request still becomes REJECT if creating the contact fails with any error
        // code other than 3.
        if (acceptResponse)
        {
            try
            {
                acceptContact(sourceContact, contactAddress);
                return AuthorizationResponse.ACCEPT;
            }
            catch (MetaContactListException e)
            {
                logger.error("Failed to create a contact, rejecting authorisation request");
            }
        }

        return AuthorizationResponse.REJECT;
    }

    /**
     * Adds the requester as a meta contact in the root group for its provider, then starts
     * creating the matching personal contact. When code 3 is thrown, the personal contact step is
     * not reached and the method returns normally.
     */
    private void acceptContact(Contact sourceContact, String contactAddress)
        throws MetaContactListException
    {
        try
        {
            MetaContactListService contactsService
                = AuthorizationActivator.getMetaContactListService();

            contactsService.createMetaContact(sourceContact.getProtocolProvider(),
                contactsService.getRoot(), contactAddress);
            createMatchingContact(contactAddress);
        }
        catch (MetaContactListException ex)
        {
            int errorCode = ex.getErrorCode();

            // Error code 3: the contact already exists
            if (3 != errorCode)
            {
                logger.error(
                    "Failed to add contact: "
                        + PrivacyUtils.sanitiseChatAddress(contactAddress) + " Error Code: " + errorCode,
                    ex);
                throw ex;
            }
            else
            {
                logger.warn("Tried to add contact that already exists: "
                                + PrivacyUtils.sanitiseChatAddress(contactAddress));
            }
        }
    }

    /**
     * Does nothing when BG contacts are enabled. Otherwise a second LDAP lookup runs on its own
     * thread. A contact is saved only when that lookup finds exactly one match and no meta contact
     * already has this address as its email.
     */
    private void createMatchingContact(String contactAddress)
    {
        boolean bgContactsEnabled
            = configService.user().getBoolean(BG_CONTACTS_ENABLED_PROP, false);
        if (bgContactsEnabled)
        {
            logger.debug("BG Contacts enabled so nothing required");
            return;
        }
        // We use a thread here as we don't need the grid internal creation to
        // delay the return of this authorisation
        Thread creatorThread = new Thread(() -> {
            List<SourceContact> sourceMatches =
                getContactsFromLdap(contactAddress);

            // Zero matches means there is nothing to copy. Several matches are ambiguous, so no
            // contact is created.
            if (sourceMatches.size() != 1)
            {
                logger.debug("Number LDAP matches not 1 " + sourceMatches.size());
                return;
            }
            // Sanity check in case we have had a very quick
            // double add or a contact source already with this contact
            // For the very quick double add case we don't need to to the check
            // as it'll get added properly anyway as new work will have been
            // posted to the UI queue
            MetaContactListService contactList =
                AuthorizationActivator.getMetaContactListService();
            List<MetaContact> matches =
                contactList.findMetaContactByEmail(contactAddress);
            if (!matches.isEmpty()) {
                logger.debug("Some matching meta contacts " + matches.size());
                return;
            }
            // Details are read on the worker thread. The add-contact window is then driven on the
            // Swing event thread.
            SourceContact sourceContact = sourceMatches.get(0);
            logger.debug("Creating personal contact from " + sourceContact);
            List<ContactDetail> details
                = sourceContact.getContactDetails(OperationSetPersistentPresence.class);
            Map<String,String> extraDetails
                = (Map<String, String>) sourceContact.getData("ExtraDetails");
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    logger.debug("Adding new contact");
                    ManageContactService addContactService
                        = AuthorizationActivator.getAddContactService();
                    ManageContactWindow addContactWindow
                        = addContactService.createAddContactWindow(null, null);
                    // If no window can be created, this contact is dropped and nothing is retried.
                    if (addContactWindow != null)
                    {
                        int detailsCount = details.size();
                        addContactWindow.setContactDetails(details.toArray(new ContactDetail[detailsCount]));
                        addContactWindow.setContactExtraDetails(extraDetails);
                        addContactWindow.saveAndDismiss();
                        logger.debug("Add new contact complete");
                    }
                    else
                    {
                        logger.error("No contact window - drop contact update");
                    }
                }
            });

        });
        creatorThread.setName("Personal Contact creator " + contactAddress);
        ThreadUtils.startThread(creatorThread);
    }

    /**
     * Queries every extended contact source with the address as a literal pattern, so regex
     * characters in it match themselves. Blocks on this lookup's own lock for at most 5 s. The
     * first query to report a status change ends the wait, and the list holds whatever had arrived
     * by then. It never returns null.
     */
    private List<SourceContact> getContactsFromLdap(String address)
    {
        // Hold up here to check ldap for matching contact
        Pattern query = Pattern.compile(Pattern.quote(address));
        List<SourceContact> foundContacts = new ArrayList<>();
        boolean[] lookupDone = {false};
        List<ContactSourceService> contactSourceServices =
            AuthorizationActivator.getContactSources();
        for (ContactSourceService sourceService : contactSourceServices) {
            // Only extended sources accept a Pattern query.
            if (!(sourceService instanceof ExtendedContactSourceService)) {
                continue;
            }
            ExtendedContactSourceService source =
                (ExtendedContactSourceService) sourceService;
            ContactQuery search = source.queryContactSource(query);
            search.addContactQueryListener(new ContactQueryListener() {
                @Override
                public void contactReceived(ContactReceivedEvent contactReceivedEvent) {
                    logger.debug("Found a matching contact");
                    // Callbacks can run on the query's own thread while other queries add results,
                    // so each add holds the list's lock.
                    synchronized (foundContacts) {
                        foundContacts.add(contactReceivedEvent.getContact());
                    }
                }

                @Override
                public void queryStatusChanged(ContactQueryStatusEvent contactQueryStatusEvent)
                {
                    logger.debug("Contact look up complete");
                    // The listener removes itself, so this query wakes the waiter only once.
                    contactQueryStatusEvent.getQuerySource()
                        .removeContactQueryListener(this);
                    synchronized (foundContacts) {
                        lookupDone[0] = true;
                        foundContacts.notifyAll();
                    }
                }

                @Override
                public void contactRemoved(ContactRemovedEvent contactRemovedEvent)
                {
                    // NOP
                }

                @Override
                public void contactChanged(ContactChangedEvent contactChangedEvent)
                {
                    // NOP
                }
            });
        }
        try {
            synchronized (foundContacts) {
                // Each lookup waits on its own list, so only its own queries can wake it. An
                // interrupt ends the wait early and returns the results so far.
                if (!lookupDone[0]) {
                    foundContacts.wait(5000l);
                }
            }
        } catch (InterruptedException e) {
            // Swallow
        }
        return foundContacts;
    }
}
