/*
 * Decides whether an incoming contact-authorization request is accepted, and on acceptance adds
 * the requester to the contact list. processAuthorisationRequest reads two user settings and may
 * search the extended contact sources for the address through getContactsFromLdap. It then passes
 * the decision to getAuthorizationResponse, which creates the meta contact through acceptContact.
 * When BG contacts are disabled, a background thread repeats the search and, if exactly one match
 * exists and no meta contact has that email, saves a personal contact on the Swing event thread.
 * The handler's own monitor both serialises requests and serves as the wait/notify point for
 * source searches.
 */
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
import org.jitsi.util.Hasher;

public class AuthorizationHandlerImpl implements AuthorizationHandler
{
    private final Logger logger = Logger.getLogger(AuthorizationHandlerImpl.class);
    /**
     * Config key read with default true, so external requests are blocked unless the user setting
     * turns this off.
     */
    private static final String BLOCK_AUTH_EXT_CHAT_PROP =
            "net.java.dalvinix.communicator.impl.protocol.contactauth.BLOCK_AUTH_EXT_CHAT";
    /**
     * Config key read with default false, both when deciding on a request and before creating a
     * matching personal contact.
     */
    private static final String BG_CONTACTS_ENABLED_PROP =
            "net.java.dalvinix.communicator.BG_CONTACTS_ENABLED";
    /**
     * Fetched once when the handler is constructed, so the activator's bundle context must already
     * be set by then.
     */
    private final ConfigurationService configService =
            AuthorizationActivator.getConfigurationService();

    /**
     * Synchronized on the handler. The source search inside releases this monitor while it waits,
     * so another request or the background contact creator can run during that wait.
     */
    public synchronized AuthorizationResponse processAuthorisationRequest(
            AuthorizationRequest req, Contact sourceContact, boolean isContactInSameBG)
    {
        String contactAddress = sourceContact.getAddress();
        boolean acceptLDAPContact = false;
        boolean blockExternal = configService.user().getBoolean(BLOCK_AUTH_EXT_CHAT_PROP, true);
        boolean bgContactsEnabled = configService.user().getBoolean(BG_CONTACTS_ENABLED_PROP, false);
        // A same-BG contact counts only when the feature is enabled; isContactInSameBG true with
        // the flag off is ignored.
        boolean acceptFromSameBG = (bgContactsEnabled && isContactInSameBG);
        // The search runs only when it can change the outcome. With blocking off, or a same-BG
        // contact, the request is accepted anyway and the wait of up to 5 seconds is skipped.
        if (blockExternal && !acceptFromSameBG)
        {
            List<SourceContact> sourceMatches = getContactsFromLdap(contactAddress);
            acceptLDAPContact = sourceMatches.size() > 0;
        }

        // Example: blocking on, BG disabled and one source returning a match gives true; blocking
        // on with no match and no BG gives false.
        boolean acceptResponse = !blockExternal || acceptFromSameBG || acceptLDAPContact;
        String responseAction = acceptResponse ? "Accepted" : "Rejected";
        logger.info(responseAction + " the authorizing buddy request from " + PrivacyUtils.sanitiseChatAddress(contactAddress) + " (BG enabled: "+ bgContactsEnabled + ", same BG: " + isContactInSameBG + "), block external enabled: " + blockExternal + ", matching LDAP contact found: " + acceptLDAPContact);

        return getAuthorizationResponse(acceptResponse, sourceContact, contactAddress);
    }

    private AuthorizationResponse getAuthorizationResponse(boolean acceptRequest, Contact sourceContact, String contactAddress)
    {
        // reason stays null for a plain rejection and carries the exception message only when an
        // accepted contact could not be created.
        String reason = null;
        if (acceptRequest)
        {
            try
            {
                // A contact that already exists still counts as success, because acceptContact
                // swallows that error. Any other list error turns the acceptance into a REJECT.
                acceptContact(sourceContact, contactAddress);
                return new AuthorizationResponse(AuthorizationResponse.ACCEPT, null);
            }
            catch (MetaContactListException e)
            {
                logger.error("Failed to create a contact, rejecting authorisation request");
                reason = e.getMessage();
            }
        }

        return new AuthorizationResponse(AuthorizationResponse.REJECT, reason);
    }

    private void acceptContact(Contact sourceContact, String contactAddress) throws MetaContactListException
    {
        try
        {
            MetaContactListService contactsService = AuthorizationActivator.getMetaContactListService();
            // Adds the address as a new meta contact in the root group, under the requester's
            // protocol provider.
            contactsService.createMetaContact(sourceContact.getProtocolProvider(), contactsService.getRoot(), contactAddress);
            // Reached only when creation succeeded; an already-exists exception skips this step.
            createMatchingContact(contactAddress);
        }
        catch (MetaContactListException ex)
        {
            int errorCode = ex.getErrorCode();
            // Only the already-exists code is tolerated; every other error code is logged and
            // rethrown to getAuthorizationResponse.
            if (MetaContactListException.CODE_CONTACT_ALREADY_EXISTS_ERROR != errorCode)
            {
                logger.error("Failed to add contact: " + PrivacyUtils.sanitiseChatAddress(contactAddress) + " Error Code: " + errorCode, ex);
                throw ex;
            }
            else
            {
                logger.warn("Tried to add contact that already exists: " + PrivacyUtils.sanitiseChatAddress(contactAddress));
            }
        }
    }

    private void createMatchingContact(final String contactAddress)
    {
        if (configService.user().getBoolean(BG_CONTACTS_ENABLED_PROP, false))
        {
            logger.debug("BG Contacts enabled so nothing required");
            return;
        }

        // The work runs on a new thread, so the request returns without waiting for the second
        // source search, which can take up to 5 seconds.
        Thread thread = new Thread("Personal Contact creator " + contactAddress)
        {
            public void run()
            {
                List<SourceContact> sourceMatches = getContactsFromLdap(contactAddress);
                // Zero matches and several matches both stop here; only a single match is copied
                // into a personal contact.
                if (sourceMatches.size() != 1)
                {
                    logger.debug("Number LDAP matches not 1 " +  sourceMatches.size());
                    return;
                }

                MetaContactListService contactList = AuthorizationActivator.getMetaContactListService();
                // An existing meta contact with this email also stops creation, so a second
                // contact is not made for the same address.
                List<MetaContact> matches = contactList.findMetaContactByEmail(contactAddress);
                if (!matches.isEmpty())
                {
                    logger.debug("Some matching meta contacts " + matches.size());
                    return;
                }

                final SourceContact sourceContact = sourceMatches.get(0);

                logger.debug("Creating personal contact from " + sourceContact );
                // Only details usable with persistent presence are taken. The unchecked cast below
                // assumes the source stores a String-to-String map under ExtraDetails.
                final List<ContactDetail> details = sourceContact.getContactDetails(OperationSetPersistentPresence.class);
                @SuppressWarnings("unchecked")
                final Map<String, String> extraDetails =
                    (Map<String, String>) sourceContact.getData(
                            "ExtraDetails");
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        logger.debug("Adding new contact");
                        ManageContactService addContactService = AuthorizationActivator.getAddContactService();
                        // If no window is returned, nothing is saved and only an error is logged.
                        ManageContactWindow addContactWindow = addContactService.createAddContactWindow(null, null);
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
            }
        };

        thread.start();
    }

    private  List<SourceContact> getContactsFromLdap(String address)
    {
        // Search the contact sources for any contact that matches this contact address.
        Pattern query = Pattern.compile(Pattern.quote(address));

        final List<SourceContact> foundContacts = new ArrayList<SourceContact>();
        // Set once one of this lookup's own queries reports
        final boolean[] queryDone = {false};
        // Fetched fresh on each lookup, so the search covers the sources registered at this
        // moment.
        List<ContactSourceService> contactSourceServices = AuthorizationActivator.getContactSources();
        for(ContactSourceService sourceService : contactSourceServices)
        {
            // Sources that are not ExtendedContactSourceService are skipped, because only that
            // kind is queried with a Pattern.
            if (sourceService instanceof ExtendedContactSourceService)
            {
                ExtendedContactSourceService source = (ExtendedContactSourceService)sourceService;
                ContactQuery search = source.queryContactSource(query);
                search.addContactQueryListener(new ContactQueryListener() {
                    // Any status change, not only completion, ends this lookup's wait. The
                    // listener then detaches itself, so later events from that query are not
                    // collected.
                    public void queryStatusChanged(ContactQueryStatusEvent event) {
                        logger.debug("Contact look up complete");
                        event.getQuerySource().removeContactQueryListener(this);

                        // Wakeup call
                        synchronized (AuthorizationHandlerImpl.this) {
                            // The flag is set under the handler's monitor, the same one the
                            // waiting loop holds, so the waiter sees the update once notifyAll
                            // wakes it.
                            queryDone[0] = true;
                            AuthorizationHandlerImpl.this.notifyAll();
                        }
                    }

                    public void contactReceived(ContactReceivedEvent event) {
                        logger.debug("Found a matching contact");
                        // Listeners may be called from the sources' own threads, so adds to the
                        // shared list are synchronized.
                        synchronized (foundContacts)
                        {
                            foundContacts.add(event.getContact());
                        }
                    }

                    // Removals and changes are ignored; only received contacts count as matches.
                    public void contactRemoved(ContactRemovedEvent event) {
                    }

                    public void contactChanged(ContactChangedEvent event) {
                    }
                });
            }
        }

        // Waits on this object's monitor for up to 5000 ms. The first status change from any of
        // its own sources ends it (another lookup's wake-up finds its flag unset and waits on), so
        // it does not wait for every source to finish. With no extended sources, nothing notifies
        // and the full 5 seconds pass. An interrupt also ends the wait, and whatever has been
        // collected so far is returned.
        try
        {
            synchronized (this) {
                // The deadline is fixed once. For example, if another lookup wakes this one after
                // 1200 ms with the flag still unset, left becomes 3800 and waiting continues only
                // for the remainder.
                long end = System.currentTimeMillis() + 5000;
                for (long left = 5000; !queryDone[0] && left > 0;
                     left = end - System.currentTimeMillis()) {
                    wait(left);
                }
            }
        }
        catch (InterruptedException ignored)
        {
            // Nothing todo...Force response.
        }

        // Returned as is; callers read only its size and, for a single entry, its first element.
        return foundContacts;
    }

    /**
     * Every contact gets the same empty request; the argument is not read.
     */
    public AuthorizationRequest createAuthorizationRequest(Contact contact)
    {
        // Automatic, no request required
        return new AuthorizationRequest();
    }

    public void processAuthorizationResponse(AuthorizationResponse response, Contact sourceContact)
    {
        /*
         * There is no request, so no response.
         */
        AuthorizationResponse.AuthorizationResponseCode responseCode =
            response == null ? null : response.getResponseCode();
        // response and contact may each be null; the null checks leave responseCode or displayName
        // null in the log line.
        String displayName = sourceContact == null ? null : sourceContact.getDisplayName();
        logger.info("Response " + responseCode +
                " not sent to " + Hasher.logHasher(displayName) +
                ": The contactauth plugin does not send authorization responses.");
    }
}
