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
import net.java.dalvinix.communicator.util.Logger;

/**
 * Listener to handle merging and splitting MetaContacts based on their contents.
 * <p/>
 * The merging algorithm is as follows:
 * <p/>
 * Split MetaContacts that:
 * <ul>
 * <li> are too full;
 * <li> contain multiple separate contacts that would, via the merging algorithm below, currently be merged
 * <li> contain both a BG and a personal contact, where those two don't have the same merge string
 * </ul>
 * Merge MetaContacts that:
 * <ul>
 * <li> don't have an IM contact, but have an address that matches the address from precisely 1 IM contact
 * <li> have a BG or a personal contact whose merge string matches the merge string from precisely 1 other MetaContact
 * </ul>
 * <p/>
 * We split before merging to ensure we always make a consistent decision.
 */
class ContactMergeListener extends MetaContactListAdapter
                           implements StateDumper
{
    /**
     * Log for this class.
     */
    private static final Logger sLog = Logger.getLogger(ContactMergeListener.class);
    /**
     * ContactLog for this class.
     */
    private static final ContactLogger sContactLog = ContactLogger.getLogger();
    /**
     * Name to use when storing in contact details that a contact is a favorite.
     */
    private static final String FAVORITE_NAME = "contact_is_favorite";
    /**
     * Contact list, used for finding MetaContacts from UIDs.
     */
    private final MetaContactListService mContactList;
    /**
     * The maps of IM addresses to MetaContact UIDs, and vice versa.
     */
    private final MultiMap<String, String> mImAddressUidMap = new MultiMap<String, String>();

    /**
     * This reverse map records exactly which addresses were indexed for each UID. Removal then
     * clears those entries even after the MetaContact's contents have changed.
     */
    private final MultiMap<String, String> mUidImAddressMap = new MultiMap<String, String>();
    /**
     * The maps of MetaContact UIDs to merge strings, and vice versa.
     */
    private final MultiMap<String, String> mMergeStringUIDMap = new MultiMap<String, String>();
    /**
     * A plain map is used here because a MetaContact is indexed under at most one merge string.
     */
    private final HashMap<String, String> mUIDMergeStringMap = new HashMap<String, String>();

    /**
     * Constructor.
     *
     * @param contactList The contact list.
     */
    public ContactMergeListener(MetaContactListService contactList)
    {
        mContactList = contactList;
    }

    /**
     * Does our merging/splitting check; called when a MetaContact is added to the contact list.
     *
     * @param evt The event describing the new MetaContact.
     */
    public synchronized void metaContactAdded(MetaContactEvent evt)
    {
        if (!shouldIgnoreEvent(evt))
        {
            MetaContact metaContact = evt.getSourceMetaContact();
            sContactLog.debug(metaContact, "metaContactAdded");
            Set<String> affectedMetaContacts = new HashSet<String>();
            // Both stores are updated before any decision, so the checks see the new MetaContact
            // and every MetaContact sharing an address or merge string with it.
            affectedMetaContacts.addAll(updateIMStoreAdded(metaContact));
            affectedMetaContacts.addAll(updateMergeStringStoreAdded(metaContact));
            performMergesAndSplits(affectedMetaContacts);
        }
    }

    /**
     * Does our merging/splitting check; called when a MetaContact is removed from the contact list.
     *
     *
     * @param evt The event describing the removed MetaContact.
     */
    public synchronized void metaContactRemoved(MetaContactEvent evt)
    {
        if (!shouldIgnoreEvent(evt))
        {
            MetaContact metaContact = evt.getSourceMetaContact();
            sContactLog.debug(metaContact, "metaContactRemoved");
            Set<String> affectedMetaContacts = new HashSet<String>();
            // After removal, the affected set is the MetaContacts still sharing its addresses or
            // merge string. An ambiguity that the removal resolves can then lead to a merge.
            affectedMetaContacts.addAll(updateIMStoreRemoved(metaContact));
            affectedMetaContacts.addAll(updateMergeStringStoreRemoved(metaContact));
            performMergesAndSplits(affectedMetaContacts);
        }
    }

    /**
     * Handles a proto contact being moved from one MetaContact to another.
     *
     * @param evt The event describing the moving of the ProtoContact.
     */
    public synchronized void protoContactMoved(ProtoContactEvent evt)
    {
        if (!shouldIgnoreEvent(evt))
        {
            MetaContact newMetaContact = evt.getNewParent();
            sContactLog.debug(newMetaContact, "protoContactMoved");

            // Only the stores are updated here; no merges or splits are
            // performed for a move.
            updateIMStoreModified(newMetaContact);
            updateMergeStringStoreModified(newMetaContact);

            // The old parent may be null. Its index entries are refreshed only when it exists.
            MetaContact oldMetaContact = evt.getOldParent();
            if (oldMetaContact != null)
            {
                updateIMStoreModified(oldMetaContact);
                updateMergeStringStoreModified(oldMetaContact);
            }
        }
    }

    /**
     * Does our merging/splitting check; called when a proto contact is removed from a MetaContact of the contact list.
     *
     * @param evt The event the protocontact, and the parent MetaContact.
     */
    public synchronized void protoContactRemoved(ProtoContactEvent evt)
    {
        if (!shouldIgnoreEvent(evt))
        {
            // The removed contact has already left its old parent, so that parent is re-indexed
            // from its remaining contacts.
            MetaContact metaContact = evt.getOldParent();
            sContactLog.debug(metaContact, "protoContactRemoved");
            Set<String> affectedMetaContacts = new HashSet<String>();
            affectedMetaContacts.addAll(updateIMStoreModified(metaContact));
            affectedMetaContacts.addAll(updateMergeStringStoreModified(metaContact));
            performMergesAndSplits(affectedMetaContacts);
        }
    }

    /**
     * Does our merging/splitting check; called when a proto contact property on a MetaContact of the contact list changes.
     *
     *
     * @param evt The event describing the modified proto contact.
     */
    public synchronized void protoContactModified(ProtoContactEvent evt)
    {
        if (!shouldIgnoreEvent(evt))
        {
            // A property change may alter addresses or the merge string, so the parent is fully
            // re-indexed.
            MetaContact metaContact = evt.getNewParent();
            sContactLog.debug(metaContact, "protoContactModified " + evt.getPropertyName() + "," + evt.getNewValue());
            Set<String> affectedMetaContacts = new HashSet<String>();
            affectedMetaContacts.addAll(updateIMStoreModified(metaContact));
            affectedMetaContacts.addAll(updateMergeStringStoreModified(metaContact));
            performMergesAndSplits(affectedMetaContacts);
        }

    }

    /**
     * Tests whether a MetaContactEvent should be ignored because the MetaContact is non-persistent, or a group contact.
     *
     * @param evt The event in question.
     *
     * @return True if a MetaContact should be ignored, otherwise false.
     */
    private boolean shouldIgnoreEvent(EventObject evt)
    {
        boolean isNotPersistent = false;
        boolean isGroupContact = false;
        boolean shouldIgnore = false;
        if (evt instanceof MetaContactEvent)
        {
            MetaContact metaContact = ((MetaContactEvent)evt).getSourceMetaContact();
            // Only a MetaContact with a single contact can be judged non-persistent. next() is
            // called only when the count is exactly 1.
            isNotPersistent = (metaContact.getContactCount() == 1) && !metaContact.getContacts().next().isPersistent();
            isGroupContact = metaContact.getGroupContact() != null;
        }
        else if (evt instanceof ProtoContactEvent)
        {
            Contact protoContact = ((ProtoContactEvent)evt).getProtoContact();
            isNotPersistent = !protoContact.isPersistent();
            // A proto contact counts as a group contact whenever its provider supports
            // OperationSetGroupContacts.
            isGroupContact =  protoContact.getProtocolProvider().getOperationSet(OperationSetGroupContacts.class) != null;
        }
        // The non-persistent check takes precedence, so only one reason is logged.
        if (isNotPersistent)
        {
            sContactLog.note("Ignoring contact event since contact is not persistent" + evt);
            shouldIgnore = true;
        }
        else if (isGroupContact)
        {
            sContactLog.note("Ignoring contact event since contact is a group contact" + evt);
            shouldIgnore = true;
        }
        return shouldIgnore;
    }

    /**
     * Does merge and split checks for the supplied MetaContacts in a consistent manner.
     * First, splits are performed. Then merges are performed.
     * (We split first to allow fixing of bad conditions such as merging multiple MetaContacts together.)
     *
     * @param metaContactUIDs The UIDs of the MetaContacts that have been modified.
     */
    private void performMergesAndSplits(Set<String> metaContactUIDs)
    {
        // No affected MetaContacts means nothing to check and nothing to log.
        if (metaContactUIDs.isEmpty())
        {
            return;
        }

        Set<Contact> contactsToSplitFromParent = new HashSet<Contact>();
        List<MetaContact> contactsToMaybeMerge = new ArrayList<MetaContact>();
        // Run through the UIDs, and look for splits / potential merges.
        // We store split results, as we're going to need to consider some extra
        // splits (Note that a given proto contact may be split multiple times -
        // we're not optimizing for that, as it's not common).
        for (String metaContactUID : metaContactUIDs)
        {
            MetaContact metaContact = mContactList.findMetaContactByMetaUID(metaContactUID);

            // Check whether this MetaContact contains contacts that need
            // to be split from it.
            Set<Contact> contactsToSplit = shouldSplitMetaContact(metaContact);
            if (!contactsToSplit.isEmpty())
            {
                // We need to split from some common parent
                contactsToSplitFromParent.addAll(contactsToSplit);
            }
            else
            {
                // Only MetaContacts with nothing to split are considered for merging. A merge is
                // never planned from a MetaContact whose contents are about to change in this
                // pass.
                contactsToMaybeMerge.add(metaContact);
            }
        }

        // Now we work out potential merges. We're not interested in
        // MetaContacts we've already decided to split - we want to do the
        // splits first.
        // Once we know which MetaContacts we want to merge, we'll do the actual
        // merge.
        Set<ParsedMetaContact> contactsToMerge = new HashSet<ParsedMetaContact>();
        for (MetaContact metaContact : contactsToMaybeMerge)
        {
            ParsedMetaContact mergeContact = shouldMergeMetaContact(metaContact);
            sContactLog.note(metaContact, (mergeContact == null) ? "Can't merge" : "Can merge");
            if (mergeContact != null)
            {
                contactsToMerge.add(mergeContact);
            }
        }

        // Perform the splits.
        if (!contactsToSplitFromParent.isEmpty())
        {
            sContactLog.note("Splitting some contacts: " + contactsToSplitFromParent.size());
        }
        // All splits run before any merge. Each split or merge is wrapped separately, so one
        // failure is logged and the rest still run.
        for (Contact contact : contactsToSplitFromParent)
        {
            try
            {
                splitContactFromParent(contact);
            }
            catch (Exception e)
            {
                sLog.error("Exception trying to split " + contact, e);
            }
        }

        // Perform the merges.
        if (!contactsToMerge.isEmpty())
        {
            sContactLog.note("Merging some contacts: " + contactsToMerge.size());
        }
        for (ParsedMetaContact contactToMerge : contactsToMerge)
        {
            try
            {
                mergeContacts(contactToMerge);
            }
            catch (Exception e)
            {
                sLog.error("Exception trying to merge " + contactToMerge.getMergeString(), e);
            }
        }
    }

    /**
     * Checks whether ths supplied MetaContact should be merged. If so, returns its merge info.
     *
     * @param metaContact The supplied MetaContact to test for merging.
     *
     * @return A simplified form of metaContact, if it should be merged; otherwise null.
     */
    private ParsedMetaContact shouldMergeMetaContact(MetaContact metaContact)
    {
        // Null arrives when a UID no longer maps to any metacontact.
        if (metaContact == null) return null;
        // A MetaContact with 3 or more contacts is never merged into. Splitting only starts above
        // 3, so exactly 3 is kept but cannot grow.
        if (metaContact.getContactCount() >= 3)
        {
            sContactLog.note(metaContact, "Not merging as already full: " + metaContact.getContactCount() + " contacts already");
            return null;
        }

        ParsedMetaContact contact = new ParsedMetaContact(metaContact);
        String metaUID = metaContact.getMetaUID();
        Set<MetaContact> contactsWithMatchingIM = new HashSet<MetaContact>();
        Set<String> contactsWithMatchingMergeString = new HashSet<String>();
        // If the MetaContact has an IM contact, there is no point looking for other IM contacts, as we
        // only care whether a contact has a single unique IM contact. So only look for the other MetaContact
        // if we don't have an IM contact.
        if (contact.getIMContact() == null)
        {
            HashSet<String> imDetails = contact.getIMDetails();
            sContactLog.note(metaContact, "Looking for IM contact matching " + imDetails);

            // It's possible that a MetaContact may have multiple IM addresses. Deal with each IM address
            // in turn
            for (String imDetail : imDetails)
            {
                Set<String> uidsMatchingIM = mImAddressUidMap.get(imDetail);
                // Drop this MetaContact's own UID so it doesn't count as a match for its own
                // address.
                uidsMatchingIM.remove(metaUID);
                // With zero or several other MetaContacts on this address, it gives no match,
                // because an ambiguous address is never merged on.
                if (uidsMatchingIM.size() == 1)
                {
                    sContactLog.note(metaContact, "Precisely one contact matches address " + imDetail);
                    // If we have one matching MetaContact, check that it is a lone IM contact with this address.
                    String uidMatchingIM = uidsMatchingIM.iterator().next();
                    MetaContact contactMatchingIM = mContactList.findMetaContactByMetaUID(uidMatchingIM);
                    // A match counts only if it is a lone IM contact whose address equals this IM
                    // detail, ignoring case. Anything else is logged and skipped.
                    if (contactMatchingIM != null && contactMatchingIM.getIMContact() != null &&
                        contactMatchingIM.getContactCount() == 1 && imDetail.equalsIgnoreCase(contactMatchingIM.getIMContact().getAddress()))
                    {
                        contactsWithMatchingIM.add(contactMatchingIM);
                    }
                    else if (contactMatchingIM == null)
                    {
                        sContactLog.error(metaContact, "Contact UID matched (" + uidMatchingIM + ") doesn't correspond to any MetaContact");
                    }
                    else if (contactMatchingIM.getIMContact() == null)
                    {
                        sContactLog.note(metaContact, "Contact matching IM address is not an IM contact: " + contactMatchingIM);
                    }
                    else if (contactMatchingIM.getContactCount() > 1)
                    {
                        sContactLog.note(metaContact, "Contact matching IM address has multiple protocontacts: " + contactMatchingIM + " - " + contactIteratorToString(contactMatchingIM.getContacts()));
                    }
                    else
                    {
                        sContactLog.error(metaContact, "Matching contact from address map didn't actually match: " + contactMatchingIM.getIMContact().getAddress());
                    }
                }
                else
                {
                    ArrayList<MetaContact> matches = new ArrayList<MetaContact>();
                    for (String uid : uidsMatchingIM)
                    {
                        matches.add(mContactList.findMetaContactByMetaUID(uid));
                    }
                    sContactLog.note(metaContact, "Skipping IM address " + imDetail + " as " + uidsMatchingIM.size() + " matches were found: " + uidsMatchingIM);
                }
            }
            // We're never interested in ourself.
            contactsWithMatchingIM.remove(metaContact);
        }
        // For a MetaContact that already has an IM contact, this logs an empty set.
        sContactLog.note(metaContact, "IM address matches found: " + metaContactIteratorToString(contactsWithMatchingIM.iterator()));

        // If the MetaContact has BG/personal contacts, look for merge string matches.
        if (contact.getBGContact() != null || contact.getPersonalContact() != null)
        {
            String mergeString = contact.getMergeString();
            if (mergeString != null)
            {
                // Get the matches for this merge string. Remove ourself from these matches (as we don't
                // want to match ourself).
                contactsWithMatchingMergeString = mMergeStringUIDMap.get(mergeString);
                contactsWithMatchingMergeString.remove(metaUID);
            }
        }

        ArrayList<MetaContact> mergeStringMatches = new ArrayList<MetaContact>();
        for (String uid : contactsWithMatchingMergeString)
        {
            // Each UID is looked up again. An entry with no matching MetaContact shows as "null"
            // in the log.
            mergeStringMatches.add(mContactList.findMetaContactByMetaUID(uid));
        }
        sContactLog.note(metaContact, "Merge string matches found: " + metaContactIteratorToString(mergeStringMatches.iterator()));
        boolean canMerge = false;
        // Exactly one IM match, so try merging with it.
        if (contactsWithMatchingIM.size() == 1) {
            MetaContact matchingIm = contactsWithMatchingIM.iterator().next();
            ParsedMetaContact matchingImContact = new ParsedMetaContact(matchingIm);
            canMerge = !contact.subContactsOverlap(matchingImContact) && matchingImContact.getIMContact() != null;
            if (canMerge)
            {
                contact = ParsedMetaContact.mergeParsedContacts(contact, matchingImContact);
                sContactLog.note(metaContact, "Can merge an IM contact: " + contact.getIMContact().getAddress());
            }
            else if (contact.subContactsOverlap(matchingImContact))
            {
                sContactLog.note(metaContact, "IM match overlaps; not merging with " + contact.getIMContact().getAddress());
            }
        }
        else if (contactsWithMatchingIM.size() == 0)
        {
            sContactLog.note(metaContact, "No IM matches found");
        }
        else
        {
            sContactLog.note(metaContact, "Multiple IM matches found. Not merging");
        }

        // This check runs on the contact as already combined with any IM match. Both matches can
        // therefore be folded into one merge of up to three MetaContacts.
        if (contactsWithMatchingMergeString.size() == 1)
        {
            // We have a single matching contact. Combine our contacts into it
            // to make sure the details match.
            String matchingMergeStringUid = contactsWithMatchingMergeString.iterator().next();
            ParsedMetaContact matchingMergeContact = new ParsedMetaContact(mContactList.findMetaContactByMetaUID(matchingMergeStringUid));
            boolean canMergeWithMergeString = !contact.subContactsOverlap(matchingMergeContact);

            if (canMergeWithMergeString)
            {
                // This combination is built only to check that the other details agree. The real
                // merge is repeated below once the check passes.
                ParsedMetaContact potentialMergeContact = ParsedMetaContact.mergeParsedContacts(contact, matchingMergeContact);

                canMergeWithMergeString = potentialMergeContact.otherDetailsMatch();
                if (!canMergeWithMergeString) {
                    sContactLog.note(metaContact, "Merge string match doesn't match details; not merging (merge string: " + contact.getMergeString() + ")" );
                }
            }
            else
            {
                sContactLog.note(metaContact, "Merge string match overlaps; not merging (merge string: " + contact.getMergeString() + ")");
            }

            if (canMergeWithMergeString)
            {
                // The BG and personal contacts have the same merge string
                // and personal details, so merge.
                contact = ParsedMetaContact.mergeParsedContacts(contact, matchingMergeContact);
                // A merge-string match alone is enough to merge, even when the IM match was
                // rejected.
                canMerge = true;
                sContactLog.note(metaContact, "Can merge a personal contact");
            }
        }
        else if (contactsWithMatchingMergeString.size() == 0)
        {
            sContactLog.note(metaContact, "No merge string matches found");
        }
        else
        {
            sContactLog.note(metaContact, "Multiple merge string matches found. Not merging");
        }
        if (canMerge)
        {
            sContactLog.note("Final merge decision: merge with " + contact);
        }
        else
        {
            sContactLog.note("Final merge decision: not merging");
        }
        // The returned contact is the combined view of this MetaContact and whatever it matched,
        // and mergeContacts uses it to choose the parent.
        return canMerge? contact : null;
    }

    /**
     * Tests whether the supplied MetaContact contains contacts that need to be removed from it.
     *
     * @param metaContact The MetaContact to test.
     *
     * @return The Contacts to split from metaContact; empty if none.
     */
    private Set<Contact> shouldSplitMetaContact(MetaContact metaContact)
    {
        if (metaContact == null || metaContact.getContactCount() <= 1)
        {
            sContactLog.note(metaContact, "<=1 contact; not splitting");
            return Collections.emptySet();
        }

        Set<Contact> contactsToSplit = new HashSet<Contact>();

        // More than 3 contacts is always split, keeping only the first from the iterator. For
        // example, 5 contacts give 4 to split, and no other check runs.
        if (metaContact.getContactCount() > 3)
        {
            sContactLog.note(metaContact, "Split contact as more than 3 members");
            // We've got too many contacts. Split off all but the first.
            Iterator<Contact> contacts = metaContact.getContacts();
            contacts.next(); // Ensure the first contact stays.
            while (contacts.hasNext())
            {
                contactsToSplit.add(contacts.next());
            }
            return contactsToSplit;
        }
        // TODO: remove bad overlaps as well
        // Default to being valid. We'll reset this invalid as we go.
        boolean imValid = true;
        boolean bgValid = true;

        ParsedMetaContact parsedContact = new ParsedMetaContact(metaContact);
        Contact imContact = parsedContact.getIMContact();

        // Firstly, check that the BG contact and personal contact have the
        // same merge string and matching details. If they don't, we have
        // been merged incorrectly, so split off the BG contact.
        Contact bgContact = parsedContact.getBGContact();
        Contact personalContact = parsedContact.getPersonalContact();
        if (bgContact != null && personalContact != null)
        {
            String bgMergeString = ParsedMetaContact.createMergeStringForContact(bgContact);
            String personalMergeString = ParsedMetaContact.createMergeStringForContact(personalContact);

            // A null BG merge string always counts as a mismatch, even if the personal merge
            // string is also null.
            bgValid = (bgMergeString != null) && bgMergeString.equals(personalMergeString);
            if (bgValid) {
                bgValid = parsedContact.otherDetailsMatch();
                if (!bgValid) {
                    sContactLog.note(metaContact, "Personal and BG details no longer match");
                }
            }
            else {
                sContactLog.note(metaContact, "Personal and BG contact merge strings no longer match: "
                                              + personalMergeString + ", " + bgMergeString);
            }
            if (!bgValid) {
                sContactLog.note(metaContact, "Split by removing BG contact, as personal and BG contact no longer match");
                contactsToSplit.add(bgContact);
                // Removing the BG contact from the parsed view makes the later personal-IM and
                // overlap checks judge the MetaContact as it will be after the split.
                parsedContact.removeBGContact();
            }
        }

        // The IM contact's address should be among the personal IM details.
        // If it isn't, split off the IM contact.
        if (imContact != null)
        {
            Set<String> imDetails = parsedContact.getPersonalIMDetails();
            // The IM address is lower-cased before the lookup, as it is for the mImAddressUidMap
            // lookup further down.
            imValid = imDetails.contains(imContact.getAddress().toLowerCase());
            if (!imValid)
            {
                sContactLog.note(metaContact, "Split due to im address " + imContact.getAddress() + ", " + imDetails);
                contactsToSplit.add(imContact);
            }
        }

        // At most one contact is allowed per meta contact for a
        // given merge field value
        if (bgValid && (bgContact != null || personalContact != null))
        {
            // Check that everything that has the same merge string
            // as either the personal or BG contact is us.
            // If not, split from the other contact...
            String mergeString = (bgContact != null)
                               ? ParsedMetaContact.createMergeStringForContact(bgContact)
                               : ParsedMetaContact.createMergeStringForContact(personalContact);
            if (mergeString == null)
            {
                // No merge string. In this case, we're valid only if we don't
                // have both a BG and a personal contact.
                bgValid = (bgContact == null) || (personalContact == null);
                if (bgValid)
                {
                    sContactLog.note(metaContact, "No merge string, but have only one BG/personal contact so not splitting");
                }
                else
                {
                    sContactLog.note(metaContact, "No merge string, and have both a BG and a personal contact, so should split.");
                }
            }
            else
            {
                HashSet<String> contactsMatchingMergeString = mMergeStringUIDMap.get(mergeString);
                contactsMatchingMergeString.remove(metaContact.getMetaUID());
                sContactLog.note(metaContact, "MetaContacts matching merge string: " + metaContactIteratorToString(getMetaContactsFromUIDs(contactsMatchingMergeString).iterator()));
                if (bgContact != null && personalContact != null)
                {
                    // With both a BG and a personal contact, any other MetaContact sharing the
                    // merge string forces the BG contact out.
                    bgValid = contactsMatchingMergeString.size() == 0;
                    if (!bgValid)
                    {
                        sContactLog.note(metaContact, "Have both a BG and a personal contact, and another metacontact matches the merge string. Should split");
                    }
                }
                else if (contactsMatchingMergeString.size() > 1)
                {
                    sContactLog.note(metaContact, "More than two metacontacts match the merge string, so we should split");
                    bgValid = false;
                }
                else if (contactsMatchingMergeString.size() == 1)
                {
                    // We do not split if we are merged with another contact, and don't overlap.
                    String otherMetaContactId = contactsMatchingMergeString.iterator().next();
                    MetaContact otherMetaContact = mContactList.findMetaContactByMetaUID(otherMetaContactId);
                    if (otherMetaContact != null)
                    {
                        ParsedMetaContact parsedOtherContact = new ParsedMetaContact(otherMetaContact);
                        // A single other MetaContact with the same merge string is tolerated only
                        // if its sub contacts don't overlap ours. If that MetaContact can't be
                        // found, bgValid keeps its earlier value.
                        bgValid = !parsedContact.subContactsOverlap(parsedOtherContact);
                    }
                    else
                    {
                        sContactLog.error(metaContact, "Matching MetaContact doesn't exist!");
                    }
                    if (bgValid) sContactLog.note(metaContact, "Another metacontact matches our merge string, but doesn't overlap - so no need to split.");
                }
            }
            if (!bgValid)
            {
                sContactLog.note(metaContact, "Split due to merge strings match too many " + mergeString);
                // bgContact is null here when only a personal contact is present. Null entries in
                // the split set are skipped by splitContactFromParent.
                contactsToSplit.add(bgContact);
            }
        }

        // There must be at most one contact with any IM address
        if (imValid && imContact != null)
        {
            String imAddress = imContact.getAddress().toLowerCase();
            HashSet<String> uidsMatchingIMAddress = mImAddressUidMap.get(imAddress);
            // The set includes this MetaContact's own UID, so a size of 1 means no other
            // MetaContact shares the address. A size of 2 or more means a split.
            imValid = uidsMatchingIMAddress.size() <= 1;
            sContactLog.note(metaContact, "MetaContacts matching IM address: " + metaContactIteratorToString(getMetaContactsFromUIDs(uidsMatchingIMAddress).iterator()));
            // If the BG contact is about to be split and carries this IM
            // address, the IM contact must be split too.
            if (imValid && !bgValid && bgContact != null)
            {
                // If the BG contact is about to be split and itself carries this IM address, the
                // IM contact is split too. Otherwise it would stay behind, matching a contact that
                // has just left.
                imValid = !ParsedMetaContact.getIMDetailsForContact(bgContact).contains(imAddress);
                if (!imValid) sContactLog.note(metaContact, "About to split BG contact, which will match this IM contact - so IM contact should be split.");
            }
            if (!imValid)
            {
                sContactLog.note(metaContact, "Split due to multiple IM contacts " + imAddress);
                contactsToSplit.add(imContact);
            }
        }

        // With all three contacts present and both the IM and BG checks
        // failing, in one case only the personal contact is split off.
        if (!imValid && !bgValid && imContact != null && personalContact != null && bgContact != null)
        {
            String imAddress = imContact.getAddress().toLowerCase();
            boolean imMergesBG = ParsedMetaContact.getIMDetailsForContact(bgContact).contains(imAddress);
            boolean imMergesPersonal = ParsedMetaContact.getIMDetailsForContact(personalContact).contains(imAddress);
            boolean imMergesOther = mImAddressUidMap.get(imAddress).size() > 1;
            if (imMergesBG && !imMergesPersonal && !imMergesOther)
            {
                // Split only the personal contact from the MetaContact.
                sContactLog.note(metaContact, "Split personal contact only");
                // Clearing drops the BG and IM splits already queued, so only the personal contact
                // leaves this MetaContact.
                contactsToSplit.clear();
                contactsToSplit.add(personalContact);
            }
        }
        return contactsToSplit;
    }

    /**
     * Splits supplied contact from the supplied parent MetaContact, i.e. moves
     * it to the root MetaContact.
     *
     * @param contact The ProtoContact to split.
     */
    private void splitContactFromParent(final Contact contact)
    {
        sContactLog.info(contact, "splitMetaContact");

        // Null entries in the split set end here without any move.
        if (contact == null)
        {
            // The contact may already have been deleted.
            sContactLog.note(contact, "Contact has been deleted - skipping.");
            return;
        }


        // Move the contact to the root MetaContact.
        mContactList.moveContact(contact, mContactList.getRoot());
    }

    /**
     * Merges the sub contacts of the supplied parsed MetaContact into a single parent MetaContact.
     *
     * @param contactToMerge The parsed MetaContact describing the merge.
     */
    private void mergeContacts(ParsedMetaContact contactToMerge)
    {
        // Merge this contact with a matching MetaContact.

        // The canonical MetaContact to merge to; prefers to merge onto the
        // personal contact, if the parsed MetaContact has one.
        final MetaContact parent;

        // The parent is the MetaContact holding the personal contact, or else the one holding the
        // BG contact. Everything else moves onto it.
        Contact parentContact = (contactToMerge.getPersonalContact() != null)
                                ? contactToMerge.getPersonalContact()
                                : contactToMerge.getBGContact();
        parent = mContactList.findMetaContactByContact(parentContact);

        boolean imContactMoved = false;

        boolean isFavorite = false;
        List<Contact> subContacts = contactToMerge.getSubContacts();
        sContactLog.note(parent, "Merging subcontacts: " + contactIteratorToString(subContacts.iterator()));
        // Check whether any of the protocontacts being merged was a favorite.
        for (Contact contact : subContacts)
        {
            MetaContact oldParent = mContactList.findMetaContactByContact(contact);
            if (oldParent == null)
            {
                sContactLog.note(parent, "Contact " + contact.getAddress() + " has no previous parent, so new parent won't be a favorite.");
                continue;
            }
            String favDetail = oldParent.getDetail(FAVORITE_NAME);
            // Boolean.parseBoolean returns false for null or any text other than "true" ignoring
            // case. A missing detail therefore means not a favorite.
            isFavorite = Boolean.parseBoolean(favDetail);

            // One favorite among the old parents is enough to make the merged parent a favorite.
            if (isFavorite)
            {
                sContactLog.note(parent, "Previous parent of contact " + contact.getAddress() + " was a favorite, so will make new parent a favorite");
                break;
            }
        }
        for (Contact contact : subContacts)
        {
            // If we're adding a new IM contact to the parent, then we'll need to update the avatar.
            if (contact == contactToMerge.getIMContact() && !parent.containsContact(contact))
            {
                imContactMoved = true;
            }
            // Only move the IM contact if it's resolved.
            if (contact != contactToMerge.getIMContact() || contact.isResolved()) {
                mContactList.moveContact(contact, parent);
            }
            else {
                sContactLog.note(parent, "Ignoring unresolved IM contact " + contact.getAddress());
            }

        }
        if (isFavorite)
        {
            sContactLog.note(parent, "Making metacontact favorite due to merge.");
            // The favorite flag is set after the moves, so the parent ends up a favorite whichever
            // old parent carried it.
            parent.setDetail(FAVORITE_NAME, "true");
        }

        // If we've added an additional IM contact, the avatar needs to be refreshed.
        if (imContactMoved)
        {
            sContactLog.note(parent, "Will refresh avatar due to IM contact merge");
            // Refresh the avatar on a separate thread, so that it runs after
            // the current modification of the MetaContact.
            Thread avatarRefreshThread = new Thread("AvatarRefresh-" + parent)
            {
                public void run()
                {
                    parent.getAvatar(false);
                }
            };

            // Daemon, so the thread doesn't block shutdown.
            avatarRefreshThread.setDaemon(true);
            avatarRefreshThread.start();
        }
    }

    /**
     * Updates the in-memory store of IM addresses to include whether each IM address contained in the supplied MetaContact.
     *
     * @param metaContact The MetaContact to update the store for.
     *
     * @return The UIDs of the MetaContacts affected by the supplied contact (i.e. those that have an IM address in common).
     */
    private HashSet<String> updateIMStoreAdded(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<String>();

        HashSet<String> imAddresses = new ParsedMetaContact(metaContact).getIMDetails();
        String metaUID = metaContact.getMetaUID();
        // Record the indexed addresses under the UID so updateIMStoreRemoved can undo exactly this
        // entry.
        mUidImAddressMap.put(metaUID, imAddresses);
        for (String imAddress : imAddresses)
        {
            // The UIDs returned for each address are collected as affected, so every MetaContact
            // sharing an address is re-checked.
            HashSet<String> matchingUIDs = mImAddressUidMap.add(imAddress, metaUID);
            affectedContacts.addAll(matchingUIDs);
        }

        sContactLog.note(metaContact, "ContactMergeListener will handle new contact; " + affectedContacts + " IM contacts affected");
        return affectedContacts;
    }

    /**
     * Updates the in-memory store of merge string addresses to include whether each merge string contained in the supplied MetaContact.
     *
     * @param metaContact The MetaContact to update the store for.
     *
     * @return The UIDs of the MetaContacts affected by the supplied contact.
     */
    private HashSet<String> updateMergeStringStoreAdded(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<String>();

        String mergeString = new ParsedMetaContact(metaContact).getMergeString();
        String metaUID = metaContact.getMetaUID();
        // MetaContacts without a merge string are not indexed and report no affected UIDs.
        if (mergeString != null)
        {
            mUIDMergeStringMap.put(metaUID, mergeString);
            HashSet<String> add = mMergeStringUIDMap.add(mergeString, metaUID);
            affectedContacts.addAll(add);
        }
        sContactLog.note(metaContact, "ContactMergeListener will handle contact; " + affectedContacts + " personal/BG contacts affected");
        return affectedContacts;
    }

    /**
     * Updates the in-memory mapping of IM addresses to include or remove any addresses contained in the supplied MetaContact.
     *
     * @param metaContact The MetaContact to update the mapping for.
     *
     * @return The UIDs of the MetaContacts affected by the supplied contact (i.e. those that have an IM address in common).
     */
    private HashSet<String> updateIMStoreModified(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<String>();

        // The old entries are removed before the current ones are added. The result covers both
        // the former and the current sharers of an address, so both sides are re-checked.
        affectedContacts.addAll(updateIMStoreRemoved(metaContact));
        affectedContacts.addAll(updateIMStoreAdded(metaContact));

        sContactLog.note(metaContact, "ContactMergeListener will handle modified contact; " + affectedContacts + " IM contacts affected");
        return affectedContacts;
    }

    /**
     * Updates the in-memory mapping of merge strings to include or remove the merge string of the supplied MetaContact.
     *
     * @param metaContact The MetaContact to update the mapping for.
     *
     * @return The UIDs of the MetaContacts affected by the supplied contact (i.e. those that have a merge string in common).
     */
    private HashSet<String> updateMergeStringStoreModified(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<String>();

        affectedContacts.addAll(updateMergeStringStoreRemoved(metaContact));
        affectedContacts.addAll(updateMergeStringStoreAdded(metaContact));

        sContactLog.note(metaContact, "ContactMergeListener will handle modified contact; " + affectedContacts + " BG/personal contacts affected");
        return affectedContacts;
    }

    /**
     * Updates the in-memory store of IM addresses, clearing any addresses from the supplied MetaContact.
     *
     * @param metaContact The MetaContact to update the store for.
     *
     * @return The UIDs of the new MetaContacts now affected by the deletion of the supplied metaContact.
     */
    private HashSet<String> updateIMStoreRemoved(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<String>();

        String metaUID = metaContact.getMetaUID();
        // Null when this UID was never indexed, for example if its add event was ignored. Nothing
        // is then cleared.
        HashSet<String> imAddresses = mUidImAddressMap.remove(metaUID);
        if (imAddresses != null)
        {
            for (String imAddress : imAddresses)
            {
                // After the removal, whoever still holds the address is affected, since an
                // ambiguous address may now have a single owner.
                mImAddressUidMap.removeValue(imAddress, metaUID);
                // Now that the contact has been removed, we need to get the
                // set  of "new" contacts that will affect us.
                HashSet<String> remainingIMContacts = mImAddressUidMap.get(imAddress);
                if (remainingIMContacts != null)
                {
                    affectedContacts.addAll(remainingIMContacts);
                }
            }
        }
        sContactLog.note(metaContact, "ContactMergeListener will handle removed contact with " + imAddresses + "IM addresses. " + affectedContacts + " IM contacts affected");
        return affectedContacts;
    }


    /**
     * Updates the in-memory store of merge strings, clearing any merge strings from the supplied MetaContact.
     *
     * @param metaContact The MetaContact to update the store for.
     *
     * @return The UIDs of the new MetaContacts now affected by the deletion of the supplied metaContact.
     */
    private HashSet<String> updateMergeStringStoreRemoved(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<String>();

        String metaUID = metaContact.getMetaUID();
        // The merge string is taken from what was stored, not recomputed, because the MetaContact
        // may have changed since it was indexed.
        String mergeString = mUIDMergeStringMap.remove(metaUID);
        if (mergeString != null)
        {
            mMergeStringUIDMap.removeValue(mergeString, metaUID);
            // Now that the contact has been removed, we need to get the
            // set  of "new" contacts that will affect us.
            HashSet<String> remainingMergeContacts = mMergeStringUIDMap.get(mergeString);
            if (remainingMergeContacts != null)
            {
                affectedContacts.addAll(remainingMergeContacts);
            }
        }
        sContactLog.note(metaContact, "ContactMergeListener will handle removed contact; " + affectedContacts + " BG/personal contacts affected");
        return affectedContacts;
    }

    private Collection<MetaContact> getMetaContactsFromUIDs(Collection<String> uids)
    {
        ArrayList<MetaContact> metaContacts = new ArrayList<MetaContact>();
        for (String uid : uids)
        {
            metaContacts.add(mContactList.findMetaContactByMetaUID(uid));
        }
        return metaContacts;
    }

    private static String contactIteratorToString(Iterator<Contact> iterator)
    {
        StringBuilder s = new StringBuilder("[");
        while (iterator.hasNext())
        {
            Contact next = iterator.next();
            // Null contacts and null addresses both print as "null" rather than failing.
            String label = (next == null) ? "null" : next.getAddress();
            label = (label == null) ? "null" : label;
            s.append(label);
            if (iterator.hasNext())
            {
                s.append(", ");
            }
        }
        s.append("]");
        return s.toString();
    }


    private static String metaContactIteratorToString(Iterator<MetaContact> iterator)
    {
        StringBuilder s = new StringBuilder("[");
        while (iterator.hasNext())
        {
            MetaContact next = iterator.next();
            // Null MetaContacts and null display names both print as "null", since lookups by UID
            // can return nothing.
            String label = (next == null) ? "null" : next.getDisplayName();
            label = (label == null) ? "null" : label;
            s.append(label);
            if (iterator.hasNext())
            {
                s.append(", ");
            }
        }
        s.append("]");
        return s.toString();
    }

    /**
     * {@inheritDoc}
     */
    public String getStateDumpName()
    {
        return "ContactMergeListener";
    }

    /**
     * {@inheritDoc}
     */
    public synchronized String getState()
    {
        StringBuilder state = new StringBuilder();
        // The UID-to-merge-string map is not a MultiMap, so it is dumped separately below.
        MultiMap[] maps = new MultiMap[]{mImAddressUidMap, mUidImAddressMap, mMergeStringUIDMap};
        String[] mapNames = new String[]{"IM Address --> UID map", "UID --> IM Address map", "Merge String --> UID map"};
        for (int i = 0; i < mapNames.length; i++)
        {
            state.append("\n").append(mapNames[i]).append(":\n");
            for (Object key : maps[i].keySet())
            {
                state.append(key).append(": ").append(maps[i].get(key)).append("\n");
            }
        }
        state.append("\nUID --> Merge String map\n");
        for (String key : mUIDMergeStringMap.keySet())
        {
            state.append(key).append(": ").append(mUIDMergeStringMap.get(key)).append("\n");
        }
        return state.toString();
    }

    public boolean isPrivate()
    {
        return true;
    }
}
