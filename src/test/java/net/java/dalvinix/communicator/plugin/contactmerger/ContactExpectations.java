/*
 * Records JMockit expectations on mocked contacts, meta contacts, operation sets and the contact
 * list service, so that tests can build ParsedMetaContact objects and merge cases without real
 * providers. The detail helpers feed getDetailsAndDescendants, the only call through which
 * ParsedMetaContact reads phone, email and IM details. The meta contact helpers stub the three sub
 * contact getters, each present sub contact's protocol provider and, if a contact list service is
 * given, the lookup from contact back to meta contact. The passed objects must be mocks, and the
 * helpers must run before the code under test.
 */
package net.java.dalvinix.communicator.plugin.contactmerger;

import java.util.ArrayList;

import mockit.Expectations;

import net.java.dalvinix.communicator.impl.protocol.jabber.InfoRetreiver;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;

/**
 * Convenience methods to add expectations to contacts
 *
 */

public class ContactExpectations
{
    /**
     * Adds expectations for getDetailsAndDescendants()
     *
     * @param contact The contact being queried
     * @param opStoredContact the object queried
     * @param detailType The type of detail
     * @param details The stored details
     */
    public static void addExpectationsForOpStoredContactReturnDetails(
            final Contact contact,
            final OperationSetServerStoredContactInfo opStoredContact,
            final Class detailType,
            final ServerStoredDetails.GenericDetail...details)
    {
        // The varargs are copied into a list so that a new iterator over the same details can be
        // made for each recorded result; passing no details records empty iterators.
        final ArrayList<ServerStoredDetails.GenericDetail> detailsToreturn =
                new ArrayList<ServerStoredDetails.GenericDetail>();
        for (int i = 0; i < details.length; i++)
        {
            detailsToreturn.add(details[i]);
        }

        new Expectations()
        {
            {
                // Matches only calls for this contact with this exact detail class.
                opStoredContact.getDetailsAndDescendants(contact, detailType);
                // An iterator can be walked only once, so each recorded result is a fresh one and
                // successive calls each start at the first detail, as when a contact's merge
                // string is built more than once in a test. Five results cover up to five such
                // calls.
                result = detailsToreturn.iterator();
                result = detailsToreturn.iterator();
                result = detailsToreturn.iterator();
                result = detailsToreturn.iterator();
                result = detailsToreturn.iterator();
            };
        };
    }

    /**
     * Sets the work phone number for a contact
     *
     * @param contact
     * @param opStoredContact
     * @param phoneNumber
     */
    public static void addExpectationsForWorkPhoneDetails(
            Contact contact,
            OperationSetServerStoredContactInfo opStoredContact,
            String phoneNumber)
    {
        // The mocked call returns this detail whatever its own class, and ParsedMetaContact only
        // reads its value, so the number becomes the contact's single work number;
        // createMergeStringForContact builds a merge string only when there is exactly one.
        addExpectationsForOpStoredContactReturnDetails(contact,
                opStoredContact,
                ServerStoredDetails.WorkPhoneDetail.class,
                new InfoRetreiver.WorkPagerDetail(phoneNumber));
    }

    /**
     * Sets the email address for a contact
     *
     * @param contact
     * @param opStoredContact
     * @param emailAddress
     */
    public static void addExpectationsForEmailDetails(
            final Contact contact,
            final OperationSetServerStoredContactInfo opStoredContact,
            String emailAddress)
    {
        // Recorded under EmailAddressDetail.class, one of the classes getIMDetailsForContact asks
        // for, so the address appears in lower case among the contact's IM details.
        addExpectationsForOpStoredContactReturnDetails(contact,
                opStoredContact,
                ServerStoredDetails.EmailAddressDetail.class,
                new ServerStoredDetails.EmailAddressDetail(emailAddress));
    }

    /**
     * Sets expectations for a meta contact's contact provider services
     * 
     * @param metaContact
     * @param personalContact
     * @param BGContact
     * @param IMContact
     * @param providerPersonal
     * @param providerBG
     * @param providerIM
     */
    public static void addExpectationsForMetaContactProviders(
            final MetaContactListService metaContactListService,
            final MetaContact metaContact,
            final Contact personalContact,
            final Contact BGContact,
            final Contact IMContact,
            final ProtocolProviderService providerPersonal,
            final ProtocolProviderService providerBG,
            final ProtocolProviderService providerIM)
    {
        new Expectations()
        {
            {
                // These are the three getters the ParsedMetaContact(MetaContact) constructor
                // calls; a null contact is recorded as a null result, leaving that slot empty.
                metaContact.getPersonalContact();
                result = personalContact;
                metaContact.getBGContact();
                result = BGContact;
                metaContact.getIMContact();
                result = IMContact;

                // Calls are recorded only on non-null contacts, because recording a call on null
                // would throw; every detail lookup in ParsedMetaContact starts from the contact's
                // protocol provider.
                if (personalContact != null)
                {
                    personalContact.getProtocolProvider();
                    result = providerPersonal;
                }
                if (BGContact != null)
                {
                    BGContact.getProtocolProvider();
                    result = providerBG;
                }
                if (IMContact != null)
                {
                    IMContact.getProtocolProvider();
                    result = providerIM;
                }

                // A null service skips the reverse lookups, for tests that only build
                // ParsedMetaContact objects straight from a meta contact.
                if (metaContactListService != null)
                {
                    if (BGContact != null)
                    {
                        metaContactListService.findMetaContactByContact(BGContact);
                        result = metaContact;
                    }
                    if (IMContact != null)
                    {
                        metaContactListService.findMetaContactByContact(IMContact);
                        result = metaContact;
                    }
                    if (personalContact != null)
                    {
                        metaContactListService.findMetaContactByContact(personalContact);
                        result = metaContact;
                    }
                }
            }
        };
    }

    /**
     * Sets expectations for a meta contact's contacts and their protocol providers
     *
     * @param metaContact
     * @param BGContact
     * @param providerBG
     */
    public static void addExpectationsForMetaContactBGContact(
            MetaContactListService metaContactListService,
            MetaContact metaContact,
            Contact BGContact,
            ProtocolProviderService providerBG)
    {
        // Only the BG slot and its provider are filled; the personal and IM getters return null.
        addExpectationsForMetaContactProviders(metaContactListService,
                metaContact,
                null, // personalContact
                BGContact, // BGContact
                null, // IMContact
                null, // providerPersonal,
                providerBG,
                null); // providerIM
    }

    /**
     * Sets expectations for a meta contact's contacts and their protocol providers
     *
     * @param metaContact
     * @param personalContact
     * @param providerPersonal
     */
    public static void addExpectationsForMetaContactPersonalContact(
            MetaContactListService metaContactListService,
            MetaContact metaContact,
            Contact personalContact,
            ProtocolProviderService providerPersonal)
    {
        // Only the personal slot and its provider are filled; the BG and IM getters return null.
        addExpectationsForMetaContactProviders(metaContactListService,
                metaContact,
                personalContact,
                null, // BGContact
                null, // IMContact
                providerPersonal,
                null, // providerBG
                null); // providerIM
    }
}
