package net.java.dalvinix.communicator.plugin.contactmerger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListAdapter;
import net.java.dalvinix.communicator.service.contactlist.event.ProtoContactEvent;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetGroupContacts;
import net.java.dalvinix.communicator.util.ContactLogger;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The ContactMergeListener checks new and modified contacts for merges and
 * splits.
 *
 * Personal and BG contacts are merged if their merge strings match.
 * An IM contact is merged with a Personal or BG contact whose IM details
 * contain its address.
 */
class ContactMergeListener extends MetaContactListAdapter
implements StateDumper
{
    private static final Logger sLog = Logger
            .getLogger(ContactMergeListener.class);
    private static final ContactLogger sContactLog = ContactLogger.getLogger();

    /**
     * Detail key on a MetaContact; the value "true" marks a favourite.
     */
    private static final String FAVORITE_NAME = "contact_is_favorite";

    private final MetaContactListService mContactList;

    /*
     * We have two pairs of stores to look up quickly: IM addresses and merge
     * strings. Each store is matched by a method to add and another to
     * remove information.
     */
    private final MultiMap<String, String> mImAddressUidMap =
            new MultiMap<String, String>();
    /**
     * Reverse index, kept so a MetaContact's addresses can be removed without recomputing them
     * from its current details.
     */
    private final MultiMap<String, String> mUidImAddressMap =
            new MultiMap<String, String>();

    private final MultiMap<String, String> mMergeStringUIDMap =
            new MultiMap<String, String>();
    /**
     * One merge string per UID, while the forward map holds many UIDs per merge string.
     */
    private final HashMap<String, String> mUIDMergeStringMap =
            new HashMap<String, String>();


    /**
     * Construct a ContactMergeListener.
     *
     * @param contactList contact list - this is used for finding contacts.
     */
    public ContactMergeListener(MetaContactListService contactList)
    {
        mContactList = contactList;
    }

    /**
     * Every event handler is synchronized on this listener, so each event updates and reads the
     * four maps under one lock.
     */
    @Override
    synchronized public void metaContactAdded(MetaContactEvent evt)
    {
        if (shouldIgnoreEvent(evt))
        {
            return;
        }

        MetaContact metaContact = evt.getSourceMetaContact();
        sContactLog.debug(metaContact, "metaContactAdded");

        // Update our known contact stores, then split / merge any affected
        // MetaContacts.
        Set<String> affectedMetaContacts = new HashSet<String>();
        // Both stores contribute, and the set keeps a UID once when it matches by both IM address
        // and merge string.
        affectedMetaContacts.addAll(updateIMStoreAdded(metaContact));
        affectedMetaContacts.addAll(updateMergeStringStoreAdded(metaContact));

        performMergesAndSplits(affectedMetaContacts);
    }

    @Override
    synchronized public void metaContactRemoved(MetaContactEvent evt)
    {
        if (shouldIgnoreEvent(evt))
        {
            return;
        }

        MetaContact metaContact = evt.getSourceMetaContact();
        sContactLog.debug(metaContact, "metaContactRemoved");

        Set<String> affectedMetaContacts = new HashSet<String>();
        affectedMetaContacts.addAll(updateIMStoreRemoved(metaContact));
        affectedMetaContacts.addAll(updateMergeStringStoreRemoved(metaContact));

        performMergesAndSplits(affectedMetaContacts);
    }

    @Override
    synchronized public void protoContactMoved(ProtoContactEvent evt)
    {
        // A contact has moved to another meta contact. Update the records
        // for the contact's new and old parents. We can't perform any merges
        // or splits here, as the moving operation may have been a part of a
        // merge or split operation.
        if (shouldIgnoreEvent(evt))
        {
            return;
        }

        // New parent
        MetaContact newMetaContact = evt.getNewParent();
        sContactLog.debug(newMetaContact, "protoContactMoved");
        // The affected UID sets returned here are discarded, so a move only brings the stores up
        // to date and never triggers a merge or split by itself.
        updateIMStoreModified(newMetaContact);
        updateMergeStringStoreModified(newMetaContact);

        // Old parent
        MetaContact oldMetaContact = evt.getOldParent();

        // The old parent can be null, in which case only the new parent is re-indexed.
        if (oldMetaContact != null) {
            updateIMStoreModified(oldMetaContact);
            updateMergeStringStoreModified(oldMetaContact);
        }
    }

    @Override
    synchronized public void protoContactRemoved(ProtoContactEvent evt)
    {
        // Removing a protocontact can cause the merge to not match anymore,
        // so we should check for merges and splits of the old parent.
        if (shouldIgnoreEvent(evt))
        {
            return;
        }

        // The old parent is the one whose membership changed, so it is the one re-indexed and
        // re-checked.
        MetaContact metaContact = evt.getOldParent();
        sContactLog.debug(metaContact, "protoContactRemoved");

        Set<String> affectedMetaContacts = new HashSet<String>();
        affectedMetaContacts.addAll(updateIMStoreModified(metaContact));
        affectedMetaContacts.addAll(updateMergeStringStoreModified(metaContact));

        performMergesAndSplits(affectedMetaContacts);
    }

    @Override
    synchronized public void protoContactModified(ProtoContactEvent evt)
    {
        // As above, a protocontact change (e.g. changing the email address)
        // may change matches. Update our stores, then merge / split.
        if (shouldIgnoreEvent(evt))
        {
            return;
        }

        MetaContact metaContact = evt.getNewParent();
        sContactLog.debug(metaContact, "protoContactModified " +
                          evt.getPropertyName() + "," + evt.getNewValue());

        Set<String> affectedMetaContacts = new HashSet<String>();
        affectedMetaContacts.addAll(updateIMStoreModified(metaContact));
        affectedMetaContacts.addAll(updateMergeStringStoreModified(metaContact));

        performMergesAndSplits(affectedMetaContacts);
    }

    /**
     * Given an event, checks whether we should ignore it.
     *
     * @param evt Event to check
     * @return true if the contact is not persistent or is a group contact
     */
    private boolean shouldIgnoreEvent(EventObject evt)
    {
        boolean isGroupContact = false;
        boolean isNotPersistent = false;

        if (evt instanceof MetaContactEvent)
        {
            MetaContact metaContact = ((MetaContactEvent) evt)
                    .getSourceMetaContact();
            // Only a MetaContact with exactly one protocontact can be judged non-persistent, and
            // the && stops next() from being reached unless that one contact exists. A MetaContact
            // with two or more protocontacts is never ignored for persistence.
            isNotPersistent = (metaContact.getContactCount() == 1) &&
                    !metaContact.getContacts().next().isPersistent();
            isGroupContact = metaContact.getGroupContact() != null;
        }
        else if (evt instanceof ProtoContactEvent)
        {
            Contact protoContact = ((ProtoContactEvent) evt).getProtoContact();
            isNotPersistent = !protoContact.isPersistent();
            // Any contact whose provider offers group contacts is treated as a group contact and
            // ignored.
            isGroupContact = protoContact.getProtocolProvider()
                    .getOperationSet(OperationSetGroupContacts.class) != null;
        }

        if (isNotPersistent)
        {
            sContactLog.note(
                    "Ignoring contact event since contact is not persistent" +
                            evt);
        }
        else if (isGroupContact)
        {

            sContactLog.note(
                    "Ignoring contact event since contact is a group contact" +
                            evt);
            // Group contacts are reported through the same flag, so a true result means "ignore"
            // for either reason.
            isNotPersistent = true;
        }

        return isNotPersistent;
    }

    /**
     * Given a Set of MetaContact UIDs, perform merges and splits on the
     * MetaContacts with these UIDs.
     *
     * Splits are decided first; only MetaContacts that don't need splitting
     * are considered for merging.
     *
     * @param metaContactUIDs Set of MetaContact UIDs. This is read-only.
     */
    private void performMergesAndSplits(Set<String> metaContactUIDs)
    {
        // With nothing affected there is nothing to split or merge.
        if (metaContactUIDs.isEmpty())
        {
            return;
        }

        // Decide which MetaContacts need splitting and merging.
        Set<Contact> contactsToSplitFromParent = new HashSet<Contact>();
        List<MetaContact> contactsToMaybeMerge = new ArrayList<MetaContact>();
        Set<ParsedMetaContact> contactsToMerge = new HashSet<ParsedMetaContact>();

        // First, deal with splitting.
        for (String metaContactUID : metaContactUIDs)
        {
            MetaContact metaContact = mContactList
                    .findMetaContactByMetaUID(metaContactUID);

            // To work out if we need to split, look for any conflicts with
            // IM addresses or merge strings.
            Set<Contact> contactsToSplit = shouldSplitMetaContact(metaContact);
            // A MetaContact losing any member in this pass is left out of merging, so no
            // MetaContact is both split and merged in the same pass.
            if (!contactsToSplit.isEmpty())
            {
                contactsToSplitFromParent.addAll(contactsToSplit);
            }
            else
            {
                contactsToMaybeMerge.add(metaContact);
            }
        }

        // Then, decide which of the remaining MetaContacts can be merged.
        for (MetaContact metaContact : contactsToMaybeMerge)
        {
            ParsedMetaContact mergeContact = shouldMergeMetaContact(metaContact);
            sContactLog.note(metaContact,
                             (mergeContact == null ?
                              "Can't merge" :
                              "Can merge"));
            if(mergeContact != null)
            {
                contactsToMerge.add(mergeContact);
            }
        }

        if (!contactsToSplitFromParent.isEmpty())
        {
            sContactLog.note("Splitting some contacts: " +
                             contactsToSplitFromParent.size());
        }
        // All splits run before any merge. Each failure is logged and skipped so the remaining
        // splits and merges still run.
        for (Contact contact : contactsToSplitFromParent)
        {
            try {
                splitContactFromParent(contact);
            }
            catch (Exception e)
            {
                sLog.error("Exception trying to split " + contact, e);
            }
        }

        if (!contactsToMerge.isEmpty())
        {
            sContactLog.note("Merging some contacts: " +
                             contactsToMerge.size());
        }
        for(ParsedMetaContact contactToMerge : contactsToMerge)
        {
            try {
                mergeContacts(contactToMerge);
            }
            catch (Exception e)
            {
                sLog.error("Exception trying to merge " + contactToMerge, e);
            }
        }
    }

    /**
     * Determine if a meta-contact should be merged.
     *
     * A contact can be merged if:
     * * it has fewer than three subcontacts;
     * * it has no IM contact, and exactly one other single-contact
     *   meta-contact is an IM contact matching one of its IM details, and
     *   their subcontacts don't overlap; or
     * * its merge string matches exactly one other meta-contact, their
     *   subcontacts don't overlap, and the merged contact's other details
     *   match.
     *
     * Once we have decided that a contact can be merged, we create a
     * ParsedMetaContact which represents a merged contact, to be operated on
     * later. If we cannot merge a contact, we return null.
     *
     * @param metaContact Metacontact to check merging criteria for
     * @return the merged ParsedMetaContact, or null if it can't be merged
     */
    private ParsedMetaContact shouldMergeMetaContact(MetaContact metaContact)
    {
        // Null arrives when a UID no longer maps to any metacontact.
        if (metaContact == null) return null;
        // Don't merge complete meta-contacts
        if (metaContact.getContactCount() >= 3)
        {
            // Three is the most the split check allows, so nothing more may join.
            sContactLog.note(metaContact,
                             "Not merging as already full: " +
                             metaContact.getContactCount() +
                             " contacts already");
            return null;
        }

        ParsedMetaContact contact = new ParsedMetaContact(metaContact);
        String metaUID = metaContact.getMetaUID();

        Set<MetaContact> contactsWithMatchingIM = new HashSet<MetaContact>();
        Set<String> contactsWithMatchingMergeString = new HashSet<String>();

        // We only need to search for an IM match if we don't have an IM
        // contact ourselves
        if (contact.getIMContact() == null)
        {
            HashSet<String> imDetails = contact.getIMDetails();
            for (String imDetail : imDetails)
            {
                String loggableImDetail = Hasher.logHasher(imDetail);

                sContactLog.note(metaContact,
                                 "Looking for IM contact matching " +
                                 loggableImDetail);
                Set<String> uidsMatchingIM = mImAddressUidMap.get(imDetail);
                uidsMatchingIM.remove(metaUID);

                // An address held by two or more other MetaContacts is ambiguous and ignored.
                if (uidsMatchingIM.size() == 1)
                {
                    sContactLog.note(
                            metaContact,
                            "Precisely one contact matches address "+
                                    loggableImDetail);
                    String uidMatchingIM = uidsMatchingIM.iterator().next();
                    // The candidate must still exist, hold exactly one protocontact, have that be
                    // an IM contact, and carry this address ignoring case. Otherwise the map entry
                    // is not used and the reason is logged.
                    MetaContact contactMatchingIM =
                            mContactList.findMetaContactByMetaUID(uidMatchingIM);

                    // Don't add the contact to the contactsWithMatchingIM set
                    // if the correct contact didn't exist or was the wrong type
                    if ((contactMatchingIM != null) &&
                        contactMatchingIM.getIMContact() != null &&
                        (contactMatchingIM.getContactCount() == 1) &&
                        (imDetail.equalsIgnoreCase(
                                contactMatchingIM.getIMContact().getAddress())))
                    {
                        contactsWithMatchingIM.add(contactMatchingIM);
                    }
                    else if (contactMatchingIM == null)
                    {
                        sContactLog.error(
                                metaContact,
                                "Contact UID matched (" + uidMatchingIM +
                                ") doesn't correspond to any MetaContact");
                    }
                    else if (contactMatchingIM.getIMContact() == null)
                    {
                        sContactLog.note(
                                metaContact,
                                "Contact matching IM address is not an IM contact: " +
                                contactMatchingIM);
                    }
                    else if (contactMatchingIM.getContactCount() > 1)
                    {
                        sContactLog.note(
                                metaContact,
                                "Contact matching IM address has multiple " +
                                "protocontacts: " +
                                contactMatchingIM + " - " +
                                contactIteratorToString(
                                        contactMatchingIM.getContacts()));
                    }
                    else
                    {
                        sContactLog.error(
                                metaContact,
                                "Matching contact from address map didn't" +
                                " actually match: " +
                                Hasher.logHasher(String.valueOf(
                                        contactMatchingIM.getIMContact().getAddress())));
                    }
                }
                else
                {
                    sContactLog.note(metaContact,
                            "Skipping IM address "+
                            loggableImDetail +
                            " as " + uidsMatchingIM.size() +
                            " matches were found: " + uidsMatchingIM);
                }
            }

            // Make sure we don't match ourselves
            contactsWithMatchingIM.remove(metaContact);
        }

        sContactLog.note(metaContact,
                "IM address matches found: " +
                        metaContactIteratorToString(
                                contactsWithMatchingIM.iterator()));

        // Is there a merge string match? Only look if we have a BG or
        // personal contact
        if ((contact.getBGContact() != null) ||
             contact.getPersonalContact() != null)
        {
            String mergeString = contact.getMergeString();
            if (mergeString != null)
            {
                // No stored contact has this merge string (e.g. its numbers read otherwise once
                // the region came): no match.
                Set<String> matches = mMergeStringUIDMap.get(mergeString);
                if (matches != null)
                {
                    contactsWithMatchingMergeString = matches;
                    contactsWithMatchingMergeString.remove(metaUID);
                }
            }
        }

        ArrayList<MetaContact> mergeStringMatches = new ArrayList<MetaContact>();
        for(String uid : contactsWithMatchingMergeString)
        {
            mergeStringMatches.add(mContactList.findMetaContactByMetaUID(uid));
        }
        sContactLog.note(metaContact,
                         "Merge string matches found: " +
                                 metaContactIteratorToString(mergeStringMatches.iterator()));

        // Now, decide whether we ultimately can merge.
        boolean canMerge = false;

        // An IM merge needs exactly one candidate across all IM details. If two details point at
        // two different IM contacts, nothing is merged by IM.
        if (contactsWithMatchingIM.size() == 1)
        {
            MetaContact matchingIm = contactsWithMatchingIM.iterator().next();
            ParsedMetaContact matchingImContact = new ParsedMetaContact(matchingIm);
            canMerge = !contact.subContactsOverlap(matchingImContact) &&
                         (matchingImContact.getIMContact() != null);

            if (canMerge)
            {
                // contact becomes the merged result, so the merge string check below starts from
                // the personal/BG contact plus the IM contact. For example, a lone personal
                // contact that matches one IM contact and one BG contact's merge string ends up as
                // personal + IM + BG, three subcontacts.
                contact = ParsedMetaContact.mergeParsedContacts(contact, matchingImContact);
                sContactLog.note(metaContact,
                                 "Can merge an IM contact: " +
                                 contact.getIMContact());
            }
            else if (contact.subContactsOverlap(matchingImContact))
            {
                sContactLog.note(metaContact,
                                 "IM match overlaps; not merging with " +
                                         contact.getIMContact());
            }
        }
        else if (contactsWithMatchingIM.size() == 0)
        {
            // No need to do anything
            sContactLog.note(metaContact, "No IM matches found");
        }
        else
        {
            // Multiple matches; log that we're not merging
            sContactLog.note(metaContact, "Multiple IM matches found. Not merging");
        }

        if (contactsWithMatchingMergeString.size() == 1)
        {
            String matchingMergeStringUid = contactsWithMatchingMergeString.iterator().next();
            ParsedMetaContact matchingMergeContact =
                    new ParsedMetaContact(mContactList.findMetaContactByMetaUID(matchingMergeStringUid));

            boolean canMergeWithMergeString =
                    !contact.subContactsOverlap(matchingMergeContact);

            // Can't merge if the merge string matches, but the other details
            // do not
            if (canMergeWithMergeString)
            {
                ParsedMetaContact potentialMergeContact =
                        ParsedMetaContact.mergeParsedContacts(contact, matchingMergeContact);
                // The details are checked on the combined contact, so the merge is refused when
                // the merge strings agree but the other details don't.
                canMergeWithMergeString = potentialMergeContact.otherDetailsMatch();
                if (!canMergeWithMergeString)
                {
                    sContactLog.note(metaContact,
                                     "Merge string match doesn't " +
                                     "match details; not merging.");
                }
            }
            else
            {
                sContactLog.note(metaContact,
                                 "Merge string match overlaps; not merging.");
            }

            if (canMergeWithMergeString)
            {
                contact = ParsedMetaContact.mergeParsedContacts(contact, matchingMergeContact);
                // canMerge is never reset to false, so a failed merge string check still leaves an
                // earlier IM merge in place.
                canMerge = true;
                sContactLog.note(metaContact,
                                 "Can merge a personal contact");
            }
        }
        else if (contactsWithMatchingMergeString.size() == 0)
        {
            // No need to do anything
            sContactLog.note(metaContact, "No merge string matches found");
        }
        else
        {
            // Multiple matches; log that we're not merging.
            sContactLog.note(metaContact,
                             "Multiple merge string matches found. Not merging");
        }

        if (canMerge)
        {
            sContactLog.note("Final merge decision: merge with " + contact);
        }
        else
        {
            sContactLog.note("Final merge decision: not merging");
        }

        // Null means leave the MetaContact as it is; the caller collects only non-null results.
        return canMerge ? contact : null;
    }

    /**
     * Determine if a MetaContact needs to be split.
     *
     * A MetaContact needs to be split if:
     *  * it has more than three subcontacts;
     *  * it has both a BG and a personal contact which no longer match;
     *  * its IM contact's address is not in the personal IM details, or
     *    appears in another meta-contact; or
     *  * its merge string matches too many other meta-contacts.
     *
     * @param metaContact MetaContact to check via criteria
     *
     * @return Set of Contacts to split out of the MetaContact.
     */
    private Set<Contact> shouldSplitMetaContact(MetaContact metaContact)
    {
        // 1 or 0 contacts => no need to split. Null when the UID no longer maps to a MetaContact.
        if (metaContact == null || metaContact.getContactCount() <= 1)
        {
            sContactLog.note(metaContact, "<=1 contact; not splitting");
            // A MetaContact with one or no protocontacts has nothing to split from.
            return Collections.emptySet();
        }

        // If we think we need to split, we record the contacts that should be
        // removed.
        Set<Contact> contactsToSplit = new HashSet<Contact>();

        // If we have too many contacts, we must split
        if (metaContact.getContactCount() > 3)
        {
            sContactLog.note(metaContact, "Split contact as more than 3 members");
            Iterator<Contact> contacts = metaContact.getContacts();
            // The first contact from the iterator stays. For example, five protocontacts leave one
            // and move four to the root group. Which one stays depends on the iterator's order.
            contacts.next(); // Skip the first contact

            // Add all remaining contacts to the contactsToSplit Set.
            while (contacts.hasNext()) {
                contactsToSplit.add(contacts.next());
            }

            return contactsToSplit;
        }

        boolean imValid = true;
        boolean bgValid = true;
        ParsedMetaContact parsedContact = new ParsedMetaContact(metaContact);
        Contact imContact = parsedContact.getIMContact();
        Contact bgContact = parsedContact.getBGContact();
        Contact personalContact = parsedContact.getPersonalContact();

        // If we have both a Personal and a BG contact, make sure they match.
        // If they don't, the BG contact is split out.
        if (bgContact != null && personalContact != null)
        {
            String bgMergeString = ParsedMetaContact.createMergeStringForContact(bgContact);
            String personalMergeString = ParsedMetaContact.createMergeStringForContact(personalContact);

            // A null BG merge string never counts as a match, even when the personal merge string
            // is also null.
            bgValid =
                    ((bgMergeString != null) && bgMergeString.equals(personalMergeString));
            if(bgValid)
            {
                bgValid = parsedContact.otherDetailsMatch();
                if (!bgValid)
                {
                    sContactLog.note(metaContact,
                                     "Personal and BG details no longer match");
                }
            }
            else
            {
                sContactLog.note(metaContact,
                                 "Personal and BG contact merge strings no longer match.");
            }

            // If we don't match, split the bg contact
            if (!bgValid)
            {
                sContactLog.note(metaContact,
                                 "Split by removing BG contact, " +
                                 "as personal and BG contact no longer match");
                contactsToSplit.add(bgContact);
                // The parsed copy drops the BG contact so later checks on parsedContact, such as
                // the overlap test, no longer count it.
                parsedContact.removeBGContact();
            }
        }

        if (imContact != null)
        {
            Set<String> imDetails = parsedContact.getPersonalIMDetails();
            // The IM contact's address is lowercased before it is looked up in the personal IM
            // details.
            imValid = imDetails.contains(imContact.getAddress().toLowerCase());

            if (!imValid)
            {
                // IM details don't match; split out the IM contact.
                sContactLog.note(metaContact,
                                 "Split due to im address " + Hasher.logHasher(imContact.getAddress()) +
                                         ", " + Hasher.logHasher(imDetails));
                contactsToSplit.add(imContact);
            }
        }

        // If a BG or personal contact is present and still valid, does its
        // merge string match any other contact's merge string exactly?
        if (bgValid && ((bgContact != null) || (personalContact != null)))
        {
            // The BG contact's merge string is used when there is a BG contact, otherwise the
            // personal contact's.
            String mergeString = (bgContact != null ?
                    ParsedMetaContact.createMergeStringForContact(bgContact) :
                    ParsedMetaContact.createMergeStringForContact(personalContact));
            if (mergeString == null)
            {
                // Without a merge string, only split if we have both a BG
                // and a personal contact
                bgValid = (bgContact == null) || (personalContact == null);

                if (bgValid)
                {
                    sContactLog.note(metaContact,
                                     "No merge string, but have only one " +
                                             "BG/personal contact so not splitting");
                }
                else
                {
                    sContactLog.note(metaContact,
                                     "No merge string, and have both a " +
                                             "BG and a personal contact, " +
                                             "so should split.");
                }
            }
            else
            {
                HashSet<String> contactsMatchingMergeString =
                        mMergeStringUIDMap.get(mergeString);
                if (contactsMatchingMergeString == null)
                {
                    contactsMatchingMergeString = new HashSet<String>();
                }
                // Remove ourselves...
                contactsMatchingMergeString.remove(metaContact.getMetaUID());

                sContactLog.note(metaContact,
                                 "MetaContacts matching merge string: " +
                                     metaContactIteratorToString(getMetaContactsFromUIDs(contactsMatchingMergeString).iterator()));

                if ((bgContact != null) && (personalContact != null))
                {
                    // Criteria: * We have both a BG and Personal contact; is
                    //             this too many contacts for the merge string?
                    bgValid = (contactsMatchingMergeString.size() == 0);

                    if ( !bgValid )
                    {
                        sContactLog.note(metaContact,
                                         "Have both a BG and a personal " +
                                         "contact, and another metacontact " +
                                         "matches the merge string. Should split");
                    }
                }
                else
                {
                    // Criteria: * We have one contact, but this matches too
                    // many (>1) other MetaContacts.
                    if (contactsMatchingMergeString.size() > 1)
                    {
                        sContactLog.note(metaContact,
                                         "More than two metacontacts match the merge " +
                                                 "string, so we should split");
                        bgValid = false;
                    }
                    else if (contactsMatchingMergeString.size() == 1)
                    {
                        // Does this contact overlap with the other
                        // metacontact? (they're already matching via the
                        // merge string)
                        String otherMetaContactId =
                                contactsMatchingMergeString.iterator().next();
                        MetaContact otherMetaContact =
                                mContactList.findMetaContactByMetaUID(otherMetaContactId);
                        if (otherMetaContact != null)
                        {
                            ParsedMetaContact parsedOtherContact =
                                    new ParsedMetaContact(otherMetaContact);
                            bgValid = !parsedContact.subContactsOverlap(parsedOtherContact);
                        }
                        else
                        {
                            // If the other UID no longer resolves, bgValid stays true and nothing
                            // is split for this reason.
                            sContactLog.error(metaContact,
                                              "Matching MetaContact doesn't exist!");
                        }

                        if (bgValid)
                        {
                            sContactLog.note(metaContact,
                                             "Another metacontact matches our merge string, " +
                                                     "but doesn't overlap - so no need to split.");
                        }
                    }
                }
            }

            if (!bgValid)
            {
                sContactLog.note(metaContact,
                                 "Split due to merge strings match too many");
                // With only a personal contact present, bgContact is null here and a null entry is
                // added. splitContactFromParent logs and skips null entries.
                contactsToSplit.add(bgContact);
            }
        }

        // Does this have a valid IM address that matches an IM contact in
        // another MetaContact?
        if (imValid && (imContact != null))
        {
            String imAddress = imContact.getAddress().toLowerCase();
            HashSet<String> uidsMatchingIMAddress =
                    mImAddressUidMap.get(imAddress);
            // At most one UID may hold this address; a second means another MetaContact claims it
            // too.
            imValid = uidsMatchingIMAddress.size() <= 1;

            sContactLog.note(metaContact,
                             "MetaContacts matching IM address: " +
                                 metaContactIteratorToString(getMetaContactsFromUIDs(uidsMatchingIMAddress).iterator()));

            // If the BG contact is about to be split and its IM details
            // contain this IM address, the IM contact should be split too.
            if (imValid && !bgValid && bgContact != null)
            {
                imValid =
                        !ParsedMetaContact.getIMDetailsForContact(bgContact).
                                contains(imAddress);
                if (!imValid)
                {
                    sContactLog.note(metaContact,
                                     "About to split BG contact, which " +
                                     "will match this IM contact - so IM " +
                                     "contact should be split.");
                }
            }

            if (!imValid)
            {
                sContactLog.note(metaContact,
                                 "Split due to multiple IM contacts " + Hasher.logHasher(imAddress));
                contactsToSplit.add(imContact);
            }
        }

        // Special case - when both the IM and BG contacts would be split and
        // we have IM, personal and BG contacts, split only the personal
        // contact if the IM address is in the BG contact's IM details,
        // is not in the personal contact's IM details, and appears in no other
        // metacontact.
        if(!imValid && !bgValid &&
            imContact != null && personalContact != null && bgContact != null)
        {
            String imAddress = imContact.getAddress().toLowerCase();

            boolean imMergesBG =
                ParsedMetaContact.getIMDetailsForContact(bgContact).
                    contains(imAddress);
            boolean imMergesPersonal =
                ParsedMetaContact.getIMDetailsForContact(personalContact).
                    contains(imAddress);
            boolean imMergesOther = mImAddressUidMap.get(imAddress).size() > 1;

            // Every earlier choice is dropped and only the personal contact leaves, keeping the IM
            // and BG contacts together. This applies only when the BG details contain the address,
            // the personal details lack it and no other MetaContact claims it.
            if(imMergesBG && !imMergesPersonal && !imMergesOther)
            {
                // Just split out the personal contact
                sContactLog.note(metaContact, "Split personal contact only");
                contactsToSplit.clear();
                contactsToSplit.add(personalContact);
            }
        }

        return contactsToSplit;
    }

    /**
     * Split a contact from the parent.
     *
     * @param contact Contact to split
     */
    private void splitContactFromParent(Contact contact)
    {
        sContactLog.info(contact, "splitMetaContact");

        // This contact has been deleted, and we just haven't noticed yet.
        if(contact == null)
        {
            sContactLog.note(contact, "Contact has been deleted - skipping.");
            return;
        }

        // Move the contact out of its parent into the root group
        mContactList.moveContact(contact, mContactList.getRoot());
    }


    /**
     * Given a ParsedMetaContact to merge, merges it.
     *
     * @param contactToMerge ParsedMetaContact representing the contact to
     *        merge to.
     *
     */
    private void mergeContacts(ParsedMetaContact contactToMerge)
    {
        // The merged contact lands in the personal contact's MetaContact, or in the BG contact's
        // when there is no personal contact.
        Contact parentContact = ((contactToMerge.getPersonalContact() != null) ?
                                 contactToMerge.getPersonalContact() :
                                 contactToMerge.getBGContact());
        MetaContact parent =
                mContactList.findMetaContactByContact(parentContact);
        boolean imContactMoved = false;

        // Ensure that the metacontact is marked as a favourite if any previous
        // MetaContact was also favourite
        boolean isFavorite = false;

        List<Contact> subContacts = (contactToMerge.getSubContacts());
        sContactLog.note(parent,
                         "Merging subcontacts: " +
                         contactIteratorToString(subContacts.iterator()));

        for (Contact contact : subContacts)
        {
            MetaContact oldParent = mContactList.findMetaContactByContact(contact);

            // A contact without a previous parent can't make the new parent
            // a favorite.
            if (oldParent == null)
            {
                sContactLog.note(parent,
                                 "Contact " + contact +
                                 " has no previous parent, so new parent " +
                                 "won't be a favorite.");
                continue;
            }

            String favDetail = oldParent.getDetail(FAVORITE_NAME);
            // parseBoolean gives false for a missing detail or any value other than "true" in any
            // case. The loop stops at the first favourite so a later non-favourite can't overwrite
            // the flag.
            isFavorite = Boolean.parseBoolean(favDetail);
            if (isFavorite)
            {
                sContactLog.note(parent,
                                 "Previous parent of contact " +
                                 contact +
                                 " was a favorite, so will make " +
                                 "new parent a favorite");
                break;
            }
        }

        for (Contact contact : subContacts)
        {
            if ((contact == contactToMerge.getIMContact()) &&
                !parent.containsContact(contact))
            {
                // The IM contact is moving into the parent, so remember to
                // refresh the avatar.
                imContactMoved = true;
            }
            // An unresolved IM contact is not moved and stays in its current MetaContact.
            if ((contact == contactToMerge.getIMContact()) && !contact.isResolved())
            {
                sContactLog.note(parent,
                                 "Ignoring unresolved IM contact " + contact.getAddress());
                continue;
            }
            mContactList.moveContact(contact, parent);
        }

        // Finally, do we have to make this thing a favorite?
        if (isFavorite)
        {
            sContactLog.note(parent,
                             "Making metacontact favorite due to merge.");
            parent.setDetail(FAVORITE_NAME, "true");
        }

        if (imContactMoved)
        {
            sContactLog.note(parent,
                             "Will refresh avatar due to IM contact merge");
            // The avatar fetch is handed to the threading service instead of running inside this
            // synchronized handler.
            Runnable refreshAvatar = () -> parent.getAvatar(false);
            ContactMergerActivator.getThreadingService()
                    .submit("AvatarRefresh-" + parent, refreshAvatar);
        }
    }

    /**
     * Update the IM Address <--> MetaContact store with the changes from this
     * event (adding a new contact). Returns Set of MetaContact UIDs affected
     * - that is, MetaContacts that the MetaContact might match against.
     *
     * @param metaContact MetaContact to add
     * @return Set<String> with matching IM contacts.
     */
    private HashSet<String> updateIMStoreAdded(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<String>();
        HashSet<String> imAddresses =
                (new ParsedMetaContact(metaContact)).getIMDetails();
        String metaUID = metaContact.getMetaUID();

        // The reverse map records exactly what was indexed, so a later removal can undo it even
        // after the contact changes.
        mUidImAddressMap.put(metaUID, imAddresses);

        for(String imAddress : imAddresses)
        {
            // The UIDs returned for each address are the MetaContacts that may now merge or split
            // with this one.
            HashSet<String> matchingUIDs = mImAddressUidMap.add(imAddress, metaUID);
            affectedContacts.addAll(matchingUIDs);
        }

        sContactLog.note(metaContact,
                         "ContactMergeListener will handle new contact; " +
                         affectedContacts + " IM contacts affected");

        return affectedContacts;
    }

    /**
     * Update the merge string <--> MetaContact store with the changes from
     * this event (adding a new contact). Returns a set of MetaContact UIDs
     * affected - that is, MetaContacts that the MetaContact might potentially
     * merge with.
     *
     * @param metaContact MetaContact to add
     *
     * @return Set<String> with matching merge strings.
     */
    private HashSet<String> updateMergeStringStoreAdded(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<String>();
        String mergeString = (new ParsedMetaContact(metaContact)).getMergeString();
        String metaUID = metaContact.getMetaUID();

        // A MetaContact without a merge string is kept out of both merge string maps.
        if (mergeString != null)
        {
            mUIDMergeStringMap.put(metaUID, mergeString);
            affectedContacts.addAll(mMergeStringUIDMap.add(mergeString, metaUID));
        }

        sContactLog.note(metaContact,
                         "ContactMergeListener will handle contact; " +
                         affectedContacts +" personal/BG contacts affected");

        return affectedContacts;
    }

    /**
     * Update the IM Address <--> MetaContact store with the changes from this
     * event (modifying an existing contact). Returns Set of MetaContact UIDs
     * affected - that is, MetaContacts that the MetaContact might match
     * against.
     *
     * @param metaContact metaContact to modify
     *
     * @return HashSet<String> with matching IM addresses.
     */
    private HashSet<String> updateIMStoreModified(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<String>();

        // Removal must come before addition. In the other order, the removal would look up the
        // freshly recorded addresses and delete them, leaving the contact unindexed. The union
        // covers contacts that matched the old addresses as well as those matching the new ones.
        affectedContacts.addAll(updateIMStoreRemoved(metaContact));
        affectedContacts.addAll(updateIMStoreAdded(metaContact));

        sContactLog.note(metaContact,
                         "ContactMergeListener will handle modified contact; " +
                         affectedContacts + " IM contacts affected");

        return affectedContacts;
    }

    /**
     * Update the Merge String <--> MetaContact store with the changes from this
     * event (modifying an existing contact). Returns Set of MetaContact UIDs
     * affected - that is, MetaContacts that the MetaContact might match
     * against.
     *
     * @param metaContact metaContact to modify
     *
     * @return HashSet<String> with matching Merge Strings.
     */
    private HashSet<String> updateMergeStringStoreModified(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<String>();
        // Same ordering rule as the IM store: remove the recorded string first, then add the
        // current one.
        affectedContacts.addAll(updateMergeStringStoreRemoved(metaContact));
        affectedContacts.addAll(updateMergeStringStoreAdded(metaContact));

        sContactLog.note(metaContact,
                        "ContactMergeListener will handle modified contact; " +
                        affectedContacts + " BG/personal contacts affected");

        return affectedContacts;
    }

    /**
     * Update the IM store removing the passed MetaContact.
     *
     * @param metaContact   metaContact to be removed
     *
     * @return HashSet<String> with UIDs of MetaContacts affected.
     */
    private HashSet<String> updateIMStoreRemoved(MetaContact metaContact)
    {
        // Remove the metaContact from any entries it's in
        HashSet<String> affectedContacts = new HashSet<String>();
        String metaUID = metaContact.getMetaUID();
        // The addresses come from the reverse map recorded when the contact was added, not from
        // the contact itself, because its details may already have changed. This is what lets a
        // modified contact's stale addresses be dropped.
        HashSet<String> imAddresses = mUidImAddressMap.remove(metaUID);
        int imAddressesCount = 0;

        // Remove all IM addresses associated with this contact, and collect
        // the other MetaContacts with those IM addresses
        if (imAddresses != null)
        {
            imAddressesCount = imAddresses.size();
            for (String imAddress : imAddresses)
            {
                mImAddressUidMap.removeValue(imAddress, metaUID);

                // Mark the remaining contacts as affected
                HashSet<String> remainingIMContacts =
                        mImAddressUidMap.get(imAddress);
                // The address may have no remaining entry once this UID is gone.
                if (remainingIMContacts != null)
                {
                    affectedContacts.addAll(remainingIMContacts);
                }
            }
        }

        sContactLog.note(metaContact,
                         "ContactMergeListener will handle removed contact with " +
                         imAddressesCount + " IM addresses. " +
                         affectedContacts + " IM contacts affected");

        return affectedContacts;
    }

    /**
     * Update the merge string store removing the passed MetaContact.
     *
     * @param metaContact   metaContact to be removed
     *
     * @return HashSet<String> with UIDs of MetaContacts affected.
     */
    private HashSet<String> updateMergeStringStoreRemoved(MetaContact metaContact)
    {
        // Remove the metaContact from any entries it's in
        HashSet<String> affectedContacts = new HashSet<String>();
        String metaUID = metaContact.getMetaUID();

        // Same approach for merge strings: the string recorded at add time is removed, whatever
        // the contact's current merge string is.
        String mergeString = mUIDMergeStringMap.remove(metaUID);

        if (mergeString != null) {
            mMergeStringUIDMap.removeValue(mergeString, metaUID);
            // Mark the remaining contacts as affected
            HashSet<String> remainingMergeContacts =
                    mMergeStringUIDMap.get(mergeString);
            if (remainingMergeContacts != null) {
                affectedContacts.addAll(remainingMergeContacts);
            }
        }

        sContactLog.note(metaContact,
                        "ContactMergeListener will handle removed contact; " +
                        affectedContacts + " BG/personal contacts affected");

        return affectedContacts;
    }

    /**
     * Given a Collection of MetaContact UIDs, convert these to MetaContacts
     * and return a collection of MetaContacts.
     *
     * @param uids Collection of String MetaContact UIDs
     *
     * @return A Collection of MetaContacts.
     */
    private Collection<MetaContact> getMetaContactsFromUIDs(Collection<String> uids)
    {
        ArrayList<MetaContact> metaContacts = new ArrayList<>();
        for (String uid : uids)
        {
            // Entries are null when a UID no longer resolves; the result is used only for logging.
            metaContacts.add(mContactList.findMetaContactByMetaUID(uid));
        }

        return metaContacts;
    }

    /**
     * Given a MetaContact's protocontact iterator, returns a String of all
     * the protocontacts' addresses (handles a contact being removed). Used
     * for logging contact lists.
     *
     * @param iterator MetaContact protocontact iterator to visit
     *
     * @return String describing contact.
     */
    private static String contactIteratorToString(Iterator <Contact> iterator)
    {
        StringBuilder s = new StringBuilder("[");

        while(iterator.hasNext())
        {
            Contact next = iterator.next();
            // A null contact or a null address is shown as "null" instead of throwing.
            String label = (next == null) ? "null" : next.getAddress();
            label = label == null ? "null" : label;
            s.append(label);
            if(iterator.hasNext())
            {
                s.append(", ");
            }
        }
        s.append("]");

        return s.toString();
    }

    /**
     * Given an iterator over a set of MetaContacts, generates a String
     * representing those contacts
     *
     * @param iterator MetaContact iterator to visit
     *
     * @return String describing contacts
     */
    private static String metaContactIteratorToString(Iterator <MetaContact> iterator)
    {
        StringBuilder s = new StringBuilder("[");

        while(iterator.hasNext())
        {
            MetaContact next = iterator.next();
            // A UID that no longer resolves gives a null MetaContact, shown as "null"; display
            // names are hashed.
            String label = (next == null) ? "null" : next.getDisplayName();
            label = label == null ? "null" : Hasher.logHasher(label);
            s.append(label);
            if(iterator.hasNext())
            {
                s.append(", ");
            }
        }
        s.append("]");

        return s.toString();
    }

    @Override
    public String getStateDumpName()
    {
        return ContactMergeListener.class.getSimpleName();
    }

    @Override
    public synchronized String getState()
    {
        StringBuilder state = new StringBuilder();

        state.append("\nIM Address --> UID map:\n");
        for ( Object key : mImAddressUidMap.keySet() )
        {
            // Addresses and merge strings are hashed before dumping, while UIDs are written as
            // they are.
            state.append(Hasher.logHasher(key.toString())).append(": ").
                    append(mImAddressUidMap.get(key)).append("\n");
        }

        state.append("\nMerge String --> UID map:\n");
        for ( Object key : mMergeStringUIDMap.keySet() )
        {
            state.append(convertToLoggableMergeString(key.toString())).append(": ").
                    append(mMergeStringUIDMap.get(key)).append("\n");
        }

        state.append("\nUID --> IM Address map\n");
        for ( Object key : mUidImAddressMap.keySet() )
        {
            state.append(key).append(": [");
            HashSet<String> imAddresses = mUidImAddressMap.get(key);
            for (String imAddress : imAddresses) {
                state.append(Hasher.logHasher(imAddress)).append(", ");
            }
            state.append("]").append("\n");
        }

        state.append("\nUID --> Merge String map\n");
        for ( String key : mUIDMergeStringMap.keySet() )
        {
            state.append(key).append(": ").
                    append(convertToLoggableMergeString(mUIDMergeStringMap.get(key))).
                    append("\n");
        }

        return state.toString();
    }

    private String convertToLoggableMergeString(String mergeString)
    {
        String loggableMergeString = "redacted_as_bad_format";
        // Merge strings look like this:
        // workNumber:1234|name:dn
        String[] mergeStringParts = mergeString.split("\\|");
        // For example, "workNumber:1234|name:dn" becomes "workNumber:" + hash of "1234" + "|name:"
        // + hash of "dn".
        if (mergeStringParts.length == 2)
        {
            String[] workNumberParts = mergeStringParts[0].split(":");
            String[] nameParts = mergeStringParts[1].split(":");
            // An extra or missing ':' fails this check. For example, "name:a:b" splits into three
            // parts, and since String.split drops trailing empty parts, "name:" gives one. Both
            // cases return the redacted text, so a string in another format is never logged as it
            // is.
            if (workNumberParts.length == 2 && nameParts.length == 2)
            {
                loggableMergeString =
                        workNumberParts[0] + ":" + Hasher.logHasher(workNumberParts[1]) +
                                "|" +
                        nameParts[0] + ":" + Hasher.logHasher(nameParts[1]);
            }
        }

        return loggableMergeString;
    }
}
