/*
 * Answers directory searches from the UI. handleGet acknowledges a GET, parses an LdapSearch
 * message and passes the search to ensureActionRuns as a WISPAProcessThread. search finds the
 * directory source and queries it with the term as a literal, case-insensitive pattern, then waits
 * for the query to leave the in-progress state. sendResults then sends back an LdapSearch carrying
 * the same term, a success flag and one LdapContact per result. createLdapContact builds each
 * LdapContact from the contact's extra-details map and from its phone, email and IM details.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Contacts;
import com.metaswitch.max.wispa.Ldapsearching;
import com.metaswitch.max.wispa.Messaging;
import com.metaswitch.max.wispa.Telephony;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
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
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

/**
 * Handles the LDAP_SEARCHING namespace: searches the LDAP directory (the search contact source)
 * for the term the UI gives and sends back the contacts found.
 */
public class LdapSearchingNamespaceHandler extends NamespaceHandler
{
    private static final Logger sLog = Logger.getLogger(LdapSearchingNamespaceHandler.class);
    private static final WISPANamespace NAMESPACE = WISPANamespace.LDAP_SEARCHING;

    /**
     * The key of a directory contact's data holding its name, title, organisation and location.
     */
    private static final String EXTRA_DETAILS = "ExtraDetails";

    /**
     * Set by the service callback in the constructor and null until then. canRunActions reports
     * false while it is null, because createLdapContact formats every phone number through it.
     */
    private PhoneNumberUtilsService mPhoneNumberUtilsService;

    public LdapSearchingNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);

        // The callback stores the service before it calls processQueuedActions. That order means
        // canRunActions is already true when queued actions are retried.
        ServiceUtils.getService(WISPAActivator.getBundleContext(),
                                PhoneNumberUtilsService.class,
                                service ->
                                {
                                    mPhoneNumberUtilsService = service;
                                    processQueuedActions();
                                });
    }

    @Override
    public void addWispaEventListeners()
    {
        super.addWispaEventListeners();
        // GET is the only action handled here, and removeListeners undoes this registration.
        mConnector.addEventListener(NAMESPACE, WISPAAction.GET, this::handleGet);
    }

    @Override
    public void removeListeners()
    {
        super.removeListeners();
        mConnector.removeEventListener(NAMESPACE, WISPAAction.GET);
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    protected boolean canRunActions()
    {
        return mPhoneNumberUtilsService != null;
    }

    /**
     * Handles a search of the directory.
     */
    public void handleGet(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle LDAP search in message, correlator: " + args.get(1));
        // The acknowledgement goes out before parsing, so the UI gets one even when the data can't
        // be parsed. args.get(1) is used only for logging.
        ackSender.sendAckData();

        Ldapsearching.LdapSearch search;
        try
        {
            // args.get(0) must be the protobuf bytes. On a parse failure the error is logged and
            // no reply is sent at all, not even a failed one.
            search = Ldapsearching.LdapSearch.parseFrom((byte[]) args.get(0));
        }
        catch (InvalidProtocolBufferException e)
        {
            sLog.error("Error parsing LDAP search data: " + e);
            return;
        }

        ensureActionRuns("processLdapSearch", new WISPAProcessThread(() -> search(search)));
    }

    /**
     * Starts a search; its results are sent once it ends.
     */
    private void search(Ldapsearching.LdapSearch search)
    {
        ExtendedContactSourceService ldapSource = getLdapSource();
        if (ldapSource == null)
        {
            sLog.warn("No LDAP directory to search");
            // With no directory the search is answered as failed. Passing null contacts makes
            // success false and adds no results.
            sendResults(search.getSearchTerm(), null);
            return;
        }

        // Pattern.quote makes the whole term literal, so characters such as '.' or '*' in it match
        // only themselves. The flags make the match case-insensitive for all of Unicode, so
        // 'smith' matches 'SMITH'.
        Pattern pattern = Pattern.compile(Pattern.quote(search.getSearchTerm()),
                                          Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        ContactQuery query = ldapSource.queryContactSource(pattern);
        // Only the status change is used. Received, removed and changed events are ignored,
        // because the full result list is read from the query when it stops.
        query.addContactQueryListener(new ContactQueryListener()
        {
            @Override
            public void contactReceived(ContactReceivedEvent event)
            {
            }

            @Override
            public void contactRemoved(ContactRemovedEvent event)
            {
            }

            @Override
            public void contactChanged(ContactChangedEvent event)
            {
            }

            @Override
            public void queryStatusChanged(ContactQueryStatusEvent event)
            {
                ContactQuery source = event.getQuerySource();
                int status = source.getStatus();
                // Intermediate updates are skipped, so results are sent only for a status other
                // than in progress.
                if (status == ContactQuery.QUERY_IN_PROGRESS)
                {
                    return;
                }

                // A search that ended otherwise than completed is sent as failed, with no
                // results.
                List<SourceContact> results = source.getQueryResults();
                sendResults(search.getSearchTerm(),
                            (status == ContactQuery.QUERY_COMPLETED) ? results : null);
            }
        });
    }

    /**
     * @return the LDAP directory (the search contact source), or null
     */
    private static ExtendedContactSourceService getLdapSource()
    {
        // The first qualifying source, in the order getContactSources returns them, is used. A
        // search-type source that is not an ExtendedContactSourceService is skipped, because
        // queryContactSource(Pattern) is needed.
        for (ContactSourceService contactSource : WISPAActivator.getContactSources())
        {
            if (contactSource.getType() == ContactSourceService.SEARCH_TYPE &&
                contactSource instanceof ExtendedContactSourceService)
            {
                return (ExtendedContactSourceService) contactSource;
            }
        }

        return null;
    }

    /**
     * Sends the results of a search.
     *
     * @param searchTerm the term searched for
     * @param contacts the contacts found, or null if the search failed
     */
    private void sendResults(String searchTerm, List<SourceContact> contacts)
    {
        // The reply reuses the LdapSearch message and echoes the term, so the UI can tell which
        // search it answers.
        Ldapsearching.LdapSearch.Builder result = Ldapsearching.LdapSearch.newBuilder()
            .setSearchTerm(searchTerm)
            .setSuccess(contacts != null);
        if (contacts != null)
        {
            for (SourceContact contact : contacts)
            {
                result.addResult(createLdapContact(contact));
            }
        }

        // The whole result goes in a single DATA event, sent from whichever thread ended the query
        // or ran the search.
        sendEvent(WISPAAction.DATA, result.build());
    }

    /**
     * Builds the WISPA form of a directory contact.
     */
    private Ldapsearching.LdapContact createLdapContact(SourceContact contact)
    {
        Ldapsearching.LdapContact.Builder ldapContact = Ldapsearching.LdapContact.newBuilder();
        Contacts.Identity.Builder identity = Contacts.Identity.newBuilder();
        // The map is read only when the data is a Map. Otherwise the identity stays empty and only
        // the contact details below fill the contact.
        Object extraDetails = contact.getData(EXTRA_DETAILS);
        if (extraDetails instanceof Map)
        {
            Map<?, ?> details = (Map<?, ?>) extraDetails;
            // Each key is copied only when it is present, since protobuf builder setters reject
            // null.
            if (details.get("firstName") != null)
            {
                identity.setFirstName((String) details.get("firstName"));
            }
            if (details.get("lastName") != null)
            {
                identity.setLastName((String) details.get("lastName"));
            }
            if (details.get("nickname") != null)
            {
                identity.setNickname((String) details.get("nickname"));
            }
            if (details.get("title") != null)
            {
                identity.setJobTitle((String) details.get("title"));
            }
            if (details.get("organization") != null)
            {
                identity.setOrganisation((String) details.get("organization"));
            }
            // The location becomes a one-line postal address typed as a work address.
            if (details.get("location") != null)
            {
                ldapContact.addPostal(Contacts.PostalAddress.newBuilder()
                                          .addLine((String) details.get("location"))
                                          .setType(Contacts.PostalAddressType.WORK_ADDRESS));
            }
        }
        ldapContact.setIdentity(identity);

        // Phone details are formatted through the phone number service and typed by subcategory,
        // and email details each add an address. IM uses setIm, so with several IM details the
        // last one wins. Other categories are dropped.
        for (ContactDetail detail : contact.getContactDetails())
        {
            switch (detail.getCategory())
            {
                case Phone:
                    ldapContact.addPhone(Telephony.PhoneNumber.newBuilder()
                        .setValue(mPhoneNumberUtilsService.formatNumberToLocalOrE164(
                            detail.getDetail()))
                        .setType(getPhoneNumberType(detail)));
                    break;
                case Email:
                    ldapContact.addEmail(
                        Contacts.EmailAddress.newBuilder().setAddress(detail.getDetail()));
                    break;
                case InstantMessaging:
                    ldapContact.setIm(
                        Messaging.ChatAddress.newBuilder().setValue(detail.getDetail()));
                    break;
                default:
                    break;
            }
        }

        return ldapContact.build();
    }

    /**
     * Subcategories are checked in the order work, home, mobile, fax. A detail marked both Home
     * and Mobile is therefore typed HOME_NUMBER, and one with none of them is OTHER_NUMBER.
     */
    private static Telephony.PhoneNumberType getPhoneNumberType(ContactDetail detail)
    {
        if (detail.containsSubCategory(ContactDetail.SubCategory.Work))
        {
            return Telephony.PhoneNumberType.WORK_NUMBER;
        }
        else if (detail.containsSubCategory(ContactDetail.SubCategory.Home))
        {
            return Telephony.PhoneNumberType.HOME_NUMBER;
        }
        else if (detail.containsSubCategory(ContactDetail.SubCategory.Mobile))
        {
            return Telephony.PhoneNumberType.MOBILE_NUMBER;
        }
        else if (detail.containsSubCategory(ContactDetail.SubCategory.Fax))
        {
            return Telephony.PhoneNumberType.FAX_NUMBER;
        }

        return Telephony.PhoneNumberType.OTHER_NUMBER;
    }

    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        // Only the action is logged, not the message contents.
        sLog.wispa("Sending LDAP search " + event);
    }
}
