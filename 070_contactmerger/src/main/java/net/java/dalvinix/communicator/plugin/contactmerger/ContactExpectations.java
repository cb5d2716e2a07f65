package net.java.dalvinix.communicator.plugin.contactmerger;

import java.util.ArrayList;
import java.util.Collections;

import net.java.dalvinix.communicator.impl.protocol.jabber.InfoRetreiver;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;

import org.mockito.Mockito;

/**
 * A class containing static methods that solves highly repetitive tasks with
 * regard to 'expectations' in mockito.
 *
 */
public class ContactExpectations
{

    /**
     * For the specified contact and operation set, generate the expectation
     * that they return a set of detail objects matching the argument
     * specified.
     *
     * @param contact The contact object upon which we are calling the operation
     *            set for the specified details.
     * @param opStoredContact The details object which we expect will be called
     *            upon.
     * @param detailType for example:
     *            ServerStoredDetails.FirstNameDetail.class.
     * @param detailsToReturn A set of details that we expect will be returned by
     *            this operation.
     */
    public static void recordMocksForOpStoredContactReturnDetails(Contact contact,
            OperationSetServerStoredContactInfo opStoredContact, Class detailType,
            ServerStoredDetails.GenericDetail... detailsToReturn)
    {
        // The details are copied into a list so they can be handed back as an iterator; with no
        // details given, the stub yields an empty iterator.
        ArrayList<ServerStoredDetails.GenericDetail> detailsToreturn =
                new ArrayList<ServerStoredDetails.GenericDetail>();
        Collections.addAll(detailsToreturn, detailsToReturn);

        // Mockito hands back this same iterator on every matching call, so only the first lookup
        // sees the details and later lookups find it already used up.
        Mockito.when(opStoredContact.getDetailsAndDescendants(contact, detailType))
                .thenReturn(detailsToreturn.iterator());
    }

    public static void recordMocksForWorkPhoneDetails(Contact contact,
            OperationSetServerStoredContactInfo opStoredContact, String workPhone)
    {
        // Stubs the WorkPhoneDetail lookup so it returns one InfoRetreiver.WorkPagerDetail holding
        // the given number.
        recordMocksForOpStoredContactReturnDetails(contact, opStoredContact,
                ServerStoredDetails.WorkPhoneDetail.class,
                new InfoRetreiver.WorkPagerDetail(workPhone));
    }

    public static void recordMocksForEmailDetails(Contact contact,
            OperationSetServerStoredContactInfo opStoredContact, String email)
    {
        recordMocksForOpStoredContactReturnDetails(contact, opStoredContact,
                ServerStoredDetails.EmailAddressDetail.class,
                new ServerStoredDetails.EmailAddressDetail(email));
    }

    /**
     * Only the mock's own getters are stubbed, so ParsedMetaContact built from mc picks up exactly
     * these three subcontacts, nulls included.
     */
    public static void recordMocksForMetaContact(MetaContact mc, Contact personalContact,
            Contact bgContact, Contact imContact)
    {
        Mockito.when(mc.getPersonalContact()).thenReturn(personalContact);
        Mockito.when(mc.getBGContact()).thenReturn(bgContact);
        Mockito.when(mc.getIMContact()).thenReturn(imContact);
    }
    
    /**
     * Maps every supplied subcontact back to the same meta contact.
     */
    public static void recordMocksForMetaContactProviders(
            MetaContactListService mcls,
            MetaContact mc,
            Contact personalContact,
            Contact bgContact,
            Contact imContact) 
    {
        // A null argument is stubbed as well, so a lookup with null also returns mc.
        Mockito.when(mcls.findMetaContactByContact(bgContact)).thenReturn(mc);
        Mockito.when(mcls.findMetaContactByContact(imContact)).thenReturn(mc);
        Mockito.when(mcls.findMetaContactByContact(personalContact)).thenReturn(mc);
    }
    
    public static void recordMocksForMetaContactBGContact(
            MetaContactListService mcls, MetaContact mc, Contact bgContact)
    {
        // The null personal and IM arguments also stub findMetaContactByContact(null) to return
        // mc.
        recordMocksForMetaContactProviders(mcls, mc, null, bgContact, null);
    }
    
    public static void recordMocksForMetaContactPersonalContact(
            MetaContactListService mcls, MetaContact mc, Contact personalContact)
    {
        // The null BG and IM arguments also stub findMetaContactByContact(null) to return mc.
        recordMocksForMetaContactProviders(mcls, mc, personalContact, null, null);
    }


}
