package net.java.dalvinix.communicator.plugin.contactmerger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.ContactLogger;

import org.jitsi.util.Hasher;

/**
 * Class allowing inspection of the properties of a meta contact
 *
 */
public class ParsedMetaContact
{
    private static final ContactLogger sLog = ContactLogger.getLogger();
    
    private static final PhoneNumberUtilsService sPhoneNumberUtils =
           ContactMergerActivator.getPhoneNumberUtilsService();;
    
    private MetaContact mMetaContact;
    private Contact mPersonalContact;
    private Contact mBGContact;
    private Contact mIMContact;

    /**
     * Creates a parsed contact holding the personal, BG and IM subcontacts of
     * the given meta contact.
     *
     * @param metaContact the non-null meta contact to inspect
     */
    public ParsedMetaContact(MetaContact metaContact)
    {
        // The subcontacts are read once here, so later changes to the meta contact are not seen by
        // this object.
        mMetaContact = metaContact;
        Contact personalContact = metaContact.getPersonalContact();
        Contact bgContact = metaContact.getBGContact();
        Contact imContact = metaContact.getIMContact();
        mPersonalContact = personalContact;
        mBGContact = bgContact;
        mIMContact = imContact;
    }

    /**
     * Static method of creating a merged contact from two parsed contacts.
     * 
     * @param a the first contact to merge.
     * @param b the second contact to merge
     * @return a contact containing all the subcontacts.
     */
    public static ParsedMetaContact mergeParsedContacts(ParsedMetaContact a, ParsedMetaContact b)
    {
        // Without overlap, each subcontact type is non-null on at most one side, so none is
        // dropped by the choice below.
        if (a.subContactsOverlap(b))
        {
            throw new IllegalArgumentException("Contacts must not overlap");
        }
        // For each subcontact type, take whichever of the two parsed contacts
        // holds a non-null one.
        Contact personalContact = a.mPersonalContact != null ? a.mPersonalContact
                : b.mPersonalContact;
        Contact bgContact = a.mBGContact != null ? a.mBGContact : b.mBGContact;
        Contact imContact = a.mIMContact != null ? a.mIMContact : b.mIMContact;

        // The result has no meta contact, so toString gives "" and log calls for it pass a null
        // meta contact.
        return new ParsedMetaContact(personalContact, bgContact, imContact);
    }

    /**
     * Creates a parsed contact from individual subcontacts, without an
     * associated meta contact.
     * 
     * @param personalContact the personal contact, may be null
     * @param bgContact the BG contact, may be null
     * @param imContact the IM contact, may be null
     */
    private ParsedMetaContact(Contact personalContact, Contact bgContact, Contact imContact)
    {
        mMetaContact = null;
        mPersonalContact = personalContact;
        mBGContact = bgContact;
        mIMContact = imContact;
    }

    public Contact getIMContact()
    {
        return mIMContact;
    }

    public Contact getBGContact()
    {
        return mBGContact;
    }

    public Contact getPersonalContact()
    {
        return mPersonalContact;
    }

    public HashSet<String> getIMDetails()
    {
        // Adds the IM contact's own address to the new set built by getPersonalIMDetails.
        HashSet<String> details = getPersonalIMDetails();
        if (mIMContact != null)
        {
            details.add(mIMContact.getAddress().toLowerCase());
        }
        return details;
    }

    /**
     * Get the IM addresses of the background and personal contact (not the
     * address of the IM contact) associated with the metacontact
     * 
     * @return A set of all the IM addresses are in lower case form
     */
    public HashSet<String> getPersonalIMDetails()
    {
        HashSet<String> imDetails = new HashSet<String>();
        if (mBGContact != null)
        {
            imDetails.addAll(getIMDetailsForContact(mBGContact));
        }
        if (mPersonalContact != null)
        {
            imDetails.addAll(getIMDetailsForContact(mPersonalContact));
        }
        return imDetails;
    }

    /**
     * Get all IM addresses for a particular contact. This includes IM and
     * e-mail details stored for the contact and, when IM is provisioned from
     * CommPortal, addresses built from its phone numbers and the IM domain.
     * 
     * @param contact the non-null contact to inspect
     * @return A set of unique IM addresses of the contact in lowercase form
     */
    public static Set<String> getIMDetailsForContact(Contact contact)
    {
        Set<String> details = new HashSet<String>();
        ProtocolProviderService provider = contact.getProtocolProvider();
        OperationSetServerStoredContactInfo opSet = (OperationSetServerStoredContactInfo) provider
                .getOperationSet(OperationSetServerStoredContactInfo.class);
        if (opSet != null)
        {
            getDetailsForContact(contact, details, opSet, PersonalContactDetails.IMDetail.class);
            getDetailsForContact(contact, details, opSet, ServerStoredDetails.EmailAddressDetail.class);
            // Every value gathered here is lowercased, so addresses differing only in case count
            // as one.
            String imProvisioningSource = ConfigurationUtils.getImProvSource();
            // With CommPortal provisioning, IM addresses are derived from the
            // contact's phone numbers, both raw and nationally formatted.
            if ("CommPortal".equals(imProvisioningSource))
            {
                String imDomain = ContactMergerActivator.getCfg().user()
                        .getString("net.java.dalvinix.communicator.im.IM_DOMAIN","");
                Set<String> phoneDetails = new HashSet<String>();
                getDetailsForContact(contact, phoneDetails, opSet, ServerStoredDetails.PhoneNumberDetail.class);
                for (String phoneDetail : phoneDetails)
                {
                    // Each number gives two entries, raw and national format; with phone "1234"
                    // and domain "d" the raw one is "1234@d", and an unset domain gives "1234@".
                    String im = phoneDetail + "@" + imDomain;
                    details.add(im.toLowerCase());
                    String formattedPhoneDetail = sPhoneNumberUtils.formatNumberToNational(phoneDetail);
                    String imFormatted = formattedPhoneDetail + "@" + imDomain;
                    details.add(imFormatted.toLowerCase());
                }
            }
        }
        return details;
    }

    /**
     * Return the mergeString of the subcontacts. The BG contact's mergeString
     * is preferred; if the personal contact's non-null mergeString differs
     * from it, a warning is logged that the contact needs to be split.
     * 
     * @return the merge string, or null if none could be created
     */
    public String getMergeString()
    {
        String mergeString = null;
        // The BG contact's merge string takes priority; the personal one is used only when the BG
        // one is null.
        if (mBGContact != null)
        {
            mergeString = createMergeStringForContact(mBGContact);
        }
        if (mPersonalContact != null)
        {
            String personalMergeString = createMergeStringForContact(mPersonalContact);
            if (personalMergeString != null)
            {
                if (mergeString == null)
                {
                    mergeString = personalMergeString;
                }
                else if (!mergeString.equals(personalMergeString))
                {
                    // A differing personal merge string is only logged; the BG one is still
                    // returned.
                    sLog.warn(mMetaContact, "Needs to be split");
                }
            }
        }

        return mergeString;
    }

    /**
     * Create an appropriate merge string for this contact.
     * 
     * @param contact Create a merge string from the info associated with
     *            contact
     * @return the string to match on or null if no appropriate string can be
     *         found
     */
    public static String createMergeStringForContact(Contact contact)
    {
        TreeSet<String> workNumbers = new TreeSet<String>();
        String displayName = contact.getDisplayName();
        String mergeString = null;
        ProtocolProviderService provider = contact.getProtocolProvider();
        OperationSetServerStoredContactInfo opSet = (OperationSetServerStoredContactInfo) provider
                .getOperationSet(OperationSetServerStoredContactInfo.class);
        if (opSet != null)
        {
            // Collected into a TreeSet of lowercased values, so duplicate numbers count once and
            // first() is the smallest.
            getDetailsForContact(contact, workNumbers, opSet, ServerStoredDetails.WorkPhoneDetail.class);
        }
        // A merge string is only built from exactly one distinct work number; zero or several give
        // null.
        if (displayName != null && displayName.length() > 0 && workNumbers.size() == 1)
        {
            // Strips every non-word character, so "John O'Brien" becomes "johnobrien".
            String name = displayName.replaceAll("\\W", "").toLowerCase();
            // Format work numbers to ensure number is in a consistent format.
            // The logic formats to E.164
            String workNumber = sPhoneNumberUtils.formatNumberToE164(workNumbers.first());
            // The result has the form "workNumber:<E.164 number>|name:johnobrien".
            mergeString = "workNumber:" + workNumber + "|name:" + name;
        }
        return mergeString;
    }

    /**
     * Gets any <code>PersonalContactDetail.OtherPhoneDetail</code> details
     * associated with the specified contact.
     * 
     * @param contact Contact to retrieve the list of 'Other Phone Details' from
     * @return a set containing the 'other' telephone numbers in lowercase
     *         form, empty if the contact is null
     */
    private Set<String> getOtherDetailsForContact(Contact contact)
    {
        if (contact == null)
        {
            return Collections.emptySet();
        }

        Set<String> bgOtherDetails = new HashSet<String>();
        Class<PersonalContactDetails.OtherPhoneDetail> detailClass = PersonalContactDetails.OtherPhoneDetail.class;
        Class<OperationSetServerStoredContactInfo> opSetClass = OperationSetServerStoredContactInfo.class;

        OperationSetServerStoredContactInfo opSet = contact.getProtocolProvider().getOperationSet(
                opSetClass);

        getDetailsForContact(contact, bgOtherDetails, opSet, detailClass);
        return bgOtherDetails;
    }

    /**
     * Convenience method for retrieving a list of details from
     * OperationSetServerStoredContactInfo, converting them to lower Strings and
     * adding them to a Set.
     * 
     * @param contact Contact we wish to retreive details for
     * @param details Set to insert the details into
     * @param opSet OperationSetServerStoredContactInfo to query
     * @param detailClass Class of detail we wish to query
     */
    private static void getDetailsForContact(Contact contact, Set<String> details,
            OperationSetServerStoredContactInfo opSet,
            Class<? extends ServerStoredDetails.GenericDetail> detailClass)
    {
        // A contact whose provider lacks the contact info operation set adds nothing.
        if (opSet == null)
        {
            return;
        }
        Iterator<? extends ServerStoredDetails.GenericDetail> imDetails = opSet
                .getDetailsAndDescendants(contact, detailClass);
        while (imDetails.hasNext())
        {
            // Detail values are cast to String; null and empty values are skipped.
            String value = (String) imDetails.next().getDetailValue();
            if (value != null && value.length() > 0)
            {
                details.add(value.toLowerCase());
            }
        }
    }

    /**
     * Uses only the three subcontacts, not the meta contact, matching equals.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mBGContact == null) ? 0 : mBGContact.hashCode());
        result = prime * result + ((mIMContact == null) ? 0 : mIMContact.hashCode());
        result = prime * result
                + ((mPersonalContact == null) ? 0 : mPersonalContact.hashCode());
        return result;
    }

    /**
     * Two parsed contacts are equal when all three subcontacts are equal, nulls included; the meta
     * contact is ignored.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof ParsedMetaContact))
        {
            return false;
        }
        ParsedMetaContact other = (ParsedMetaContact) obj;
        if (mBGContact == null)
        {
            if (other.mBGContact != null)
            {
                return false;
    }
        } else if (!mBGContact.equals(other.mBGContact))
        {
            return false;
        }
        if (mIMContact == null)
        {
            if (other.mIMContact != null)
            {
                return false;
    }
        } else if (!mIMContact.equals(other.mIMContact))
        {
            return false;
        }
        if (mPersonalContact == null)
        {
            if (other.mPersonalContact != null)
            {
                return false;
    }
        } else if (!mPersonalContact.equals(other.mPersonalContact))
        {
            return false;
        }
        return true;
    }

    /**
     * Verify that two parsed contacts do not overlap. For example we don't
     * want to end up merging two different bg contacts.
     * 
     * @param otherContact otherContact to compare to
     * @return true if both contacts have a subcontact of the same type
     */
    public boolean subContactsOverlap(ParsedMetaContact otherContact)
    {
        // Contacts overlap if this and other both feature a BG contact, IM
        // contact or Personal Contacts
        if (mBGContact != null && otherContact.mBGContact != null
                || mIMContact != null && otherContact.mIMContact != null
                || mPersonalContact != null && otherContact.mPersonalContact != null)
        {
            // Logs which subcontact types each side holds, to show why the overlap was found.
            sLog.info("This contact "
                    + " has"
                    + (mBGContact != null ? " BG " : "")
                    + (mIMContact != null ? " IM " : "")
                    + (mPersonalContact != null ? " Personal " : ""));
            sLog.info("Other contact "
                    + " has"
                    + (otherContact.mBGContact != null ? " BG " : "")
                    + (otherContact.mIMContact != null ? " IM " : "")
                    + (otherContact.mPersonalContact != null ? " Personal " : ""));
            return true;
        }
        return false;
    }

    /**
     * Returns a list of non-null subcontatcs associated with this object
     * 
     * @return the non-null BG, IM and personal subcontacts, in that order
     */
    public List<Contact> getSubContacts()
    {
        ArrayList<Contact> subContacts = new ArrayList<Contact>();
        if (mBGContact != null)
        {
            subContacts.add(mBGContact);
        }
        if (mIMContact != null)
        {
            subContacts.add(mIMContact);
        }
        if (mPersonalContact != null)
        {
            subContacts.add(mPersonalContact);
        }
        return subContacts;
    }

    
    /**
     * Checks if all 'other' details associated with this object's BG contact
     * are present on the personal contact.
     * <p>
     * Example usage which breaks apart metacontacts where the background and
     * personal contact seem fundamentally incompatible.
     * 
     * Returns true if a contact has no personal contact
     * 
     * @return true if all <code>PersonalContactDetail.OtherPhoneDetail</code>
     *         phone numbers on the BG contact are also present on the personal
     */
    public boolean otherDetailsMatch()
    {
        // A null subcontact gives an empty set, so with no BG contact the result is always true.
        Set<String> bgOthers = getOtherDetailsForContact(mBGContact);
        Set<String> personalOthers = getOtherDetailsForContact(mPersonalContact);
        // We match an empty BG contact to a non empty personal contact.
        return personalOthers.isEmpty() || personalOthers.containsAll(bgOthers);
    }

    
    /**
     * This changes equals and hashCode, so an instance held in a hash-based collection must be
     * taken out before calling it.
     */
    public void removeBGContact()
    {
        mBGContact = null;
    }
    
    @Override
    public String toString()
    {
        // The display name is hashed before logging; a merged contact with no meta contact prints
        // "".
        return mMetaContact == null ? "" 
                : Hasher.logHasher(mMetaContact.getDisplayName());
    }
}
