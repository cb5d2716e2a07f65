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
import net.java.dalvinix.communicator.util.Hasher;

/**
 * Holds the personal, BG and IM sub contacts of one meta contact. Equality and hashing use only
 * these three, not the meta contact.
 */
public class ParsedMetaContact
{
    private static final ContactLogger sLog = ContactLogger.getLogger();
    /**
     * This is resolved once, when the class is initialised. Because the field is final, a null
     * lookup at that moment leaves it null for good, and every number formatting call below
     * depends on it.
     */
    private static final PhoneNumberUtilsService sPhoneNumberUtils = 
            ContactMergerActivator.getPhoneNumberUtilsService();
    private MetaContact mMetaContact;

    private Contact mPersonalContact;
    private Contact mBGContact;
    private Contact mIMContact;

    /**
     * Merges two parsed contacts by filling in any null sub contact fields of the first ParsedMetaContact
     * with filled in sub contact fields from the other ParsedMetaContact.
     * The two contacts must not contain any overlapping fields i.e. both BG contacts
     * must not be filled in.
     *
     * @param parsedMetaContact1 The first contact to merge
     * @param parsedMetaContact2 The second contact to merge
     * @return The newly created merged contact
     */
    public static ParsedMetaContact mergeParsedContacts(
            ParsedMetaContact parsedMetaContact1,
            ParsedMetaContact parsedMetaContact2)
    {
        // An overlap means both sides hold the same kind of sub contact. Without this check, one
        // of the two would be silently dropped.
        if (parsedMetaContact1.subContactsOverlap(parsedMetaContact2))
        {
            throw new IllegalArgumentException("Contacts must not overlap");
        }
        // Since the two sides never overlap, at most one of them has each field, so preferring the
        // first is only a fallback for null.
        Contact personalContact = parsedMetaContact1.mPersonalContact != null? parsedMetaContact1.mPersonalContact : parsedMetaContact2.mPersonalContact;
        Contact bgContact = parsedMetaContact1.mBGContact != null? parsedMetaContact1.mBGContact : parsedMetaContact2.mBGContact;
        Contact imContact = parsedMetaContact1.mIMContact != null? parsedMetaContact1.mIMContact : parsedMetaContact2.mIMContact;

        // The merged object has no MetaContact, so toString gives "" and any warning it logs
        // carries a null meta contact.
        return new ParsedMetaContact(personalContact, bgContact, imContact);
    }

    /**
     * Constructor. Creates this object from a metacontact
     *
     * @param metaContact
     */
    public ParsedMetaContact(MetaContact metaContact)
    {
        mMetaContact = metaContact;
        Contact personalContact = metaContact.getPersonalContact();
        Contact bgContact = metaContact.getBGContact();
        Contact imContact = metaContact.getIMContact();

        mPersonalContact = personalContact;
        mBGContact = bgContact;
        mIMContact = imContact;
    }

    /**
     * Private constructor. This version is used when merging parsed contacts
     *
     * @param personalContact
     * @param bgContact
     * @param imContact
     */
    private ParsedMetaContact(
            Contact personalContact,
            Contact bgContact,
            Contact imContact)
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
        // The set starts from the BG and personal details, and the IM contact's own address is
        // added in lower case.
        HashSet<String> details = getPersonalIMDetails();
        if (mIMContact != null)
        {
            details.add(mIMContact.getAddress().toLowerCase());
        }
        return details;
    }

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

    public static Set<String> getIMDetailsForContact(Contact contact)
    {
        Set<String> details = new HashSet<String>();
        ProtocolProviderService provider = contact.getProtocolProvider();
        OperationSetServerStoredContactInfo opSet =
                provider.getOperationSet(OperationSetServerStoredContactInfo.class);
        if (opSet != null)
        {
            getDetailsForContact(contact, details, opSet, PersonalContactDetails.IMDetail.class);
            getDetailsForContact(contact, details, opSet, ServerStoredDetails.EmailAddressDetail.class);
    
            String imProvisioningSource = ConfigurationUtils.getImProvSource();
            // With this source, each stored phone number produces two IM addresses: the number
            // exactly as stored, and the national-format number, both joined to the IM domain.
            // IM_DOMAIN is read with an empty default.
            if ("CommPortal".equals(imProvisioningSource))
            {
                // With this provisioning source the IM address is made up of the
                // phone number plus the IM domain
                String imDomain = ContactMergerActivator.getCfg().user().getString(
                    "net.java.dalvinix.communicator.im.IM_DOMAIN", "");
    
                // Get the phone numbers and add them as IM addresses
                Set<String> phoneDetails = new HashSet<String>();
                getDetailsForContact(contact, phoneDetails, opSet, ServerStoredDetails.PhoneNumberDetail.class);
                for (String phoneDetail : phoneDetails)
                {
                    // First use the number as we find it
                    String im = phoneDetail + "@" + imDomain;
                    // Both forms are added because the stored number may be written differently
                    // from its national format. When the two forms match, the set keeps only one
                    // entry.
                    details.add(im.toLowerCase());
    
                    String formattedPhoneDetail = sPhoneNumberUtils.formatNumberToNational(phoneDetail);
                    String imFormatted = formattedPhoneDetail + "@" + imDomain;
                    details.add(imFormatted.toLowerCase());
                }
            }
        }
        return details;
    }

    public String getMergeString()
    {
        String mergeString = null;
        // The BG contact's merge string wins. The personal one is used only when BG produces none,
        // and a differing personal string is logged but never replaces it.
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
                else
                {
                    if (!mergeString.equals(personalMergeString))
                    {
                        sLog.warn(mMetaContact, "Needs to be split");
                    }
                }
            }
        }
        return mergeString;
    }

    /*
     * Creates the mergeString for a contact
     *
     * @param contact
     * @return
     */
    public static String createMergeStringForContact(Contact contact)
    {
        // Values arrive lower-cased and deduplicated here, so the same work number stored twice
        // still counts as exactly one.
        TreeSet<String> workNumbers = new TreeSet<String>();
        String displayName = contact.getDisplayName();
        String mergeString = null;

        ProtocolProviderService provider = contact.getProtocolProvider();
        OperationSetServerStoredContactInfo opSet =
                provider.getOperationSet(OperationSetServerStoredContactInfo.class);
        if (opSet != null)
        {
            getDetailsForContact(contact, workNumbers, opSet, ServerStoredDetails.WorkPhoneDetail.class);
        }

        // We match on work phone number and display name - a merge string
        // is only created if there is a display name and exactly one work number
        if ((displayName != null) && (displayName.length() > 0) && (workNumbers.size() == 1))
        {
            // \W removes everything except letters, digits and underscore. For example, "Sales
            // Desk (2)" becomes "salesdesk2".
            String name = displayName.replaceAll("\\W", "").toLowerCase();
            String workNumber = sPhoneNumberUtils.formatNumberToE164(workNumbers.first());
            // The result has the form "workNumber:<E.164 number>|name:<stripped name>", so two
            // contacts merge only when both parts match exactly.
            mergeString = "workNumber:" + workNumber + "|name:" + name;
        }

        return mergeString;
    }

    /**
     * Get any non work details for the contact.
     *
     * @param contact
     * @return
     */
    private Set<String> getOtherDetailsForContact(Contact contact)
    {
        if (contact == null)
        {
            return Collections.emptySet();
        }
        // Find any other phone numbers (details that are neither mobile nor work)
        Set<String> bgOtherDetails = new HashSet<String>();
        Class<PersonalContactDetails.OtherPhoneDetail> detailClass = PersonalContactDetails.OtherPhoneDetail.class;
        Class<OperationSetServerStoredContactInfo> opSetClass = OperationSetServerStoredContactInfo.class;
        OperationSetServerStoredContactInfo opSet =
                contact.getProtocolProvider().
                    getOperationSet(opSetClass);
        // The raw cast is needed to pass the class through the bounded parameter. A null opSet
        // gives an empty set rather than an error.
        getDetailsForContact(contact, bgOtherDetails, opSet, (Class) detailClass);

        return bgOtherDetails;
    }

    /**
     * Retrieves the specified details from a contact into a set
     *
     * @param contact The contact to retrieve details for
     * @param details The set into which the details are to be added
     * @param opSet The operation set used to get details
     * @param detailClass The class of detail to be retrieved
     */
    private static void getDetailsForContact(
            Contact contact,
            Set<String> details,
            OperationSetServerStoredContactInfo opSet,
            Class<? extends ServerStoredDetails.GenericDetail> detailClass)
    {
        if (opSet == null)
        {
            return;
        }

        // Details of subclasses of detailClass are returned as well, so asking for
        // PhoneNumberDetail also collects its more specific kinds.
        Iterator<? extends ServerStoredDetails.GenericDetail> imDetails = opSet.getDetailsAndDescendants(
                contact,
                detailClass);

        while (imDetails.hasNext())
        {
            // Every detail value is assumed to be a String. Null and empty values are skipped, and
            // the rest are lower-cased so that comparisons ignore case.
            String value = (String) imDetails.next().getDetailValue();
            if (value != null && value.length() > 0)
            {
                details.add(value.toLowerCase());
            }
        }
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // This must use the same three fields as equals. A merged object and one built from a
        // MetaContact are equal when their sub contacts match.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mBGContact == null) ? 0 : mBGContact.hashCode());
        result = prime * result + ((mIMContact == null) ? 0 : mIMContact.hashCode());
        result = prime * result + ((mPersonalContact == null) ? 0 : mPersonalContact.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof ParsedMetaContact))
            return false;
        ParsedMetaContact other = (ParsedMetaContact) obj;
        if (mBGContact == null)
        {
            if (other.mBGContact != null)
                return false;
        }
        else if (!mBGContact.equals(other.mBGContact))
            return false;
        if (mIMContact == null)
        {
            if (other.mIMContact != null)
                return false;
        }
        else if (!mIMContact.equals(other.mIMContact))
            return false;
        if (mPersonalContact == null)
        {
            if (other.mPersonalContact != null)
                return false;
        }
        else if (!mPersonalContact.equals(other.mPersonalContact))
            return false;
        return true;
    }

    /**
     * Checks if the any of the sub contacts of a contact overlap with
     * the sub contacts of another
     *
     * @param other
     * @return true if they overlap
     */
    public boolean subContactsOverlap(ParsedMetaContact other)
    {
        // Only a sub contact of the same kind on both sides counts as overlap. For example, BG on
        // one side and IM on the other do not overlap.
        boolean thisOrOtherContainsTwoContactsOfSameType =
                (mBGContact != null && other.mBGContact != null) ||
                (mIMContact != null && other.mIMContact != null) ||
                (mPersonalContact != null && other.mPersonalContact != null);

        if (thisOrOtherContainsTwoContactsOfSameType)
        {
            sLog.info("This contact  has" +
                    (mBGContact != null ? " BG " : "") +
                    (mIMContact != null ? " IM " : "") +
                    (mPersonalContact != null ? " Personal " : ""));
            sLog.info("Other contact has" +
                    (other.mBGContact != null ? " BG " : "") +
                    (other.mIMContact != null ? " IM " : "") +
                    (other.mPersonalContact != null ? " Personal " : ""));
        }
        return thisOrOtherContainsTwoContactsOfSameType;
    }

    /**
     * @return A list of all subcontacts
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
     * Checks if the other details (details that are neither work nor mobile)
     * are equal to, or a subset of, the personal contact's other details.
     *
     * @return true if the other details are ok for the contact to be merged
     */
    public boolean otherDetailsMatch()
    {
        // A null sub contact gives an empty set. An empty personal set always passes, and so does
        // an empty BG set, because containsAll of an empty set is true.
        Set<String> bgOthers = getOtherDetailsForContact(mBGContact);
        Set<String> personalOthers = getOtherDetailsForContact(mPersonalContact);

        // If the personal contact's other details are 1) empty or 2) equal to
        // or 3) a super-set of the BG contact's, then merge the contacts
        // There is no point doing a check for IM contacts as they don't
        // form other details stored on the server
        boolean detailsOk = personalOthers.isEmpty() || personalOthers.containsAll(bgOthers);

        return detailsOk;
    }

    /**
     * This changes equals and hashCode, so it must not be called while the object is held as a key
     * in a hash-based collection.
     */
    public void removeBGContact()
    {
        mBGContact = null;
    }

    @Override
    public String toString()
    {
        return mMetaContact == null ? "" : Hasher.logHasher(mMetaContact.getDisplayName());
    }
}
