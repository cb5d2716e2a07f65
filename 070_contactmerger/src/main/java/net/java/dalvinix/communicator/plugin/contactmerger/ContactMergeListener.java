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
import net.java.dalvinix.communicator.util.ContactLogger;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.util.Hasher;

/**
 * Responsible for merging and splitting metaContacts.
 * Contacts are split if they change such that their BG/personal/IM all no longer match.
 * Contacts that previously didn't match are merged if exactly one other item in the roster matches, and
 * that contact is not yet full (ie. has less than the maximum of 3 subcontacts).
 */
class ContactMergeListener extends MetaContactListAdapter implements StateDumper
{
    private static final Logger sLog = Logger.getLogger(ContactMergeListener.class);
    private static final ContactLogger sContactLog = ContactLogger.getLogger();
    private static final String FAVORITE_NAME = "contact_is_favorite";

    private final MetaContactListService mContactList;
    /**
     * These four maps form two pairs that must stay in step. Each pair maps a detail to the UIDs
     * holding it and a UID to the details recorded for it. Only the Added and Removed store
     * methods change them.
     */
    private final MultiMap<String, String> mImAddressUidMap = new MultiMap<>();
    private final MultiMap<String, String> mUidImAddressMap = new MultiMap<>();
    private final MultiMap<String, String> mMergeStringUIDMap = new MultiMap<>();
    /**
     * A metacontact has at most one merge string. Metacontacts without one have no entry here or
     * in the reverse map.
     */
    private final HashMap<String, String> mUIDMergeStringMap = new HashMap<>();

    /**
     * Constructor.
     *
     * @param contactList Contact list service to interface with.
     */
    public ContactMergeListener(MetaContactListService contactList)
    {
        mContactList = contactList;
    }

    /**
     * Called whenever a metacontact is added.
     * If there is exactly one metacontact that has contact details that match this one, merge.
     * If more than one contact matches our details, leave separate to allow manual merging.
     */
    @Override
    public synchronized void metaContactAdded(MetaContactEvent evt)
    {
        // Every handler is synchronized on the listener. This stops store updates and the merge
        // and split decisions from two events from interleaving.
        if (shouldIgnoreEvent(evt)) return;

        MetaContact metaContact = evt.getSourceMetaContact();
        sContactLog.debug(metaContact, "metaContactAdded");

        Set<String> affectedMetaContacts = new HashSet<>();
        affectedMetaContacts.addAll(updateIMStoreAdded(metaContact));
        affectedMetaContacts.addAll(updateMergeStringStoreAdded(metaContact));

        performMergesAndSplits(affectedMetaContacts);
    }

    @Override
    public synchronized void metaContactRemoved(MetaContactEvent evt)
    {
        if (shouldIgnoreEvent(evt)) return;

        MetaContact metaContact = evt.getSourceMetaContact();
        sContactLog.debug(metaContact, "metaContactRemoved");

        Set<String> affectedMetaContacts = new HashSet<>();
        affectedMetaContacts.addAll(updateIMStoreRemoved(metaContact));
        affectedMetaContacts.addAll(updateMergeStringStoreRemoved(metaContact));

        performMergesAndSplits(affectedMetaContacts);
    }

    /**
     * Protocontacts can move if either metacontact is created/destroyed, or when a contact
     * is split or merged.
     * We update our IM store on both the old and the new parents.
     */
    @Override
    public synchronized void protoContactMoved(ProtoContactEvent evt)
    {
        if (shouldIgnoreEvent(evt)) return;

        // Note that we *don't* perform any merging or splitting in this method, we only
        // update the stores.

        // First, update the IM store with the new parent's details.
        MetaContact newMetaContact = evt.getNewParent();
        sContactLog.debug(newMetaContact, "protoContactMoved");
        // The returned UID sets are discarded here. Stores for both the new and the old parent are
        // refreshed, but no merge or split runs until a later event.
        updateIMStoreModified(newMetaContact);
        updateMergeStringStoreModified(newMetaContact);

        // Update the old parent, if it exists.
        MetaContact oldMetaContact = evt.getOldParent();
        if (oldMetaContact != null)
        {
            updateIMStoreModified(oldMetaContact);
            updateMergeStringStoreModified(oldMetaContact);
        }
    }

    @Override
    public synchronized void protoContactRemoved(ProtoContactEvent evt)
    {
        if (shouldIgnoreEvent(evt)) return;

        // The old parent is used because a removed contact has left its metacontact.
        MetaContact metaContact = evt.getOldParent();
        sContactLog.debug(metaContact, "protoContactRemoved");

        Set<String> affectedMetaContacts = new HashSet<>();
        affectedMetaContacts.addAll(updateIMStoreModified(metaContact));
        affectedMetaContacts.addAll(updateMergeStringStoreModified(metaContact));

        performMergesAndSplits(affectedMetaContacts);
    }

    /**
     * Protocontacts are changed when their details are updated
     */
    @Override
    public synchronized void protoContactModified(ProtoContactEvent evt)
    {
        if (shouldIgnoreEvent(evt)) return;

        // After a modification, the contact's current metacontact is the new parent.
        MetaContact metaContact = evt.getNewParent();
        sContactLog.debug(metaContact, "protoContactModified " + evt.getPropertyName() + "," + evt.getNewValue());

        Set<String> affectedMetaContacts = new HashSet<>();
        affectedMetaContacts.addAll(updateIMStoreModified(metaContact));
        affectedMetaContacts.addAll(updateMergeStringStoreModified(metaContact));

        performMergesAndSplits(affectedMetaContacts);
    }

    /**
     * Checks if an event should be handled by this listener.
     * Currently, we ignore events if the event involves contacts that can't be merged.
     */
    private boolean shouldIgnoreEvent(EventObject evt)
    {
        boolean shouldIgnore = false;
        boolean cannotBeMerged = false;
        // Ignore the event if the protocontact involved can't be merged, or if a metacontact with
        // only one contact that can't be merged is involved.
        if (evt instanceof MetaContactEvent)
        {
            // If it's a meta contact with only one item, which can't be merged, don't do anything.
            MetaContact metaContact = ((MetaContactEvent) evt).getSourceMetaContact();
            // getContacts().next() is reached only after the count is checked to be exactly 1,
            // because && short-circuits. A metacontact with two or more contacts is never ignored,
            // even if some of its contacts cannot be merged.
            cannotBeMerged = (metaContact.getContactCount() == 1) && (!metaContact.getContacts().next().canBeMerged());
        }
        else if (evt instanceof ProtoContactEvent)
        {
            // Check if the contact can be merged, and don't add if not.
            Contact protoContact = ((ProtoContactEvent) evt).getProtoContact();
            cannotBeMerged = !protoContact.canBeMerged();
        }
        if (cannotBeMerged)
        {
            sContactLog.note("Ignoring contact event since contact cannot be merged " + evt);
            shouldIgnore = true;
        }
        return shouldIgnore;
    }

    /**
     * Given the metacontacts that were changed, split/merge as necessary.
     *
     * We wait for all adds/deletes to complete before seeing if we need to merge.
     * This ensures that (e.g.) on delete, we can handle both of the new metacontacts.
     *
     * @param metaContactUIDs All the metacontacts affected by a particular change.
     */
    private void performMergesAndSplits(Set<String> metaContactUIDs)
    {
        // Nothing to do if not passed any contacts.
        if (metaContactUIDs.isEmpty()) return;

        Set<Contact> contactsToSplitFromParent = new HashSet<>();
        List<MetaContact> contactsToMaybeMerge = new ArrayList<>();
        Set<ParsedMetaContact> contactsToMerge = new HashSet<>();

        // This function separates contacts that should be merged from ones that should be split.
        // The reason we do them separately is that some contacts might think they're merging
        // with a metacontact that's later split - so we do the splits first.

        // Check each of the recently changed metacontacts. Those that need to be split are
        // collected together; the rest are candidates for merging.
        for (String metaContactUID : metaContactUIDs)
        {
            MetaContact metaContact = mContactList.findMetaContactByMetaUID(metaContactUID);
            Set<Contact> contactsToSplit = shouldSplitMetaContact(metaContact);
            if (!contactsToSplit.isEmpty())
            {
                // A metacontact with anything to split is not considered for merging in this pass.
                contactsToSplitFromParent.addAll(contactsToSplit);
            }
            else
            {
                contactsToMaybeMerge.add(metaContact);
            }
        }

        // See which metacontacts can merge. If they can merge, we'll add them into
        // a HashSet (automatically deduplicates entries - e.g. a BG number matches a work IM for another
        // contact).
        for (MetaContact metaContact : contactsToMaybeMerge)
        {
            ParsedMetaContact mergeContact = shouldMergeMetaContact(metaContact);
            sContactLog.note(metaContact, ((mergeContact == null) ? "Can't merge" : "Can merge"));
            if (mergeContact != null) contactsToMerge.add(mergeContact);
        }

        // Any contacts that have been unable to merge stay on their own metacontact.

        // Perform the splits FIRST, as it's possible for a contact to think they should split
        // and merge. Therefore, if we process the merges first, then we might end up
        // splitting the metacontact AGAIN.
        if (!contactsToSplitFromParent.isEmpty()) sContactLog.note("Splitting some contacts: " + contactsToSplitFromParent.size());
        for (Contact contact : contactsToSplitFromParent)
        {
            // Each split and merge is attempted on its own. One failure is logged and does not
            // stop the rest.
            try
            {
                splitContactFromParent(contact);
            }
            catch (Exception e)
            {
                sLog.error("Exception trying to split " + contact, e);
            }
        }

        if (!contactsToMerge.isEmpty()) sContactLog.note("Merging some contacts: " + contactsToMerge.size());
        for (ParsedMetaContact contactToMerge : contactsToMerge)
        {
            try
            {
                mergeContacts(contactToMerge);
            }
            catch (Exception e)
            {
                sLog.error("Exception trying to merge " + contactToMerge, e);
            }
        }

    }

    /**
     * Checks if a set of contacts should be merged into a single metacontact.
     * Contacts will be merged if we find exactly one metacontact that matches either of this contact's IM address/
     * name and work phone. If there is more than one contact that matches any of these, don't merge.
     */
    private ParsedMetaContact shouldMergeMetaContact(MetaContact metaContact)
    {
        // Null arrives when a UID no longer maps to any metacontact.
        if (metaContact == null) return null;
        // Don't merge if the metacontact already has the maximum of 3 subcontacts.
        if (metaContact.getContactCount() >= 3)
        {
            sContactLog.note(metaContact, "Not merging as already full: " + metaContact.getContactCount() + " contacts already");
            return null;
        }

        // Create a parsedMetaContact so we can navigate the subcontacts.
        ParsedMetaContact contact = new ParsedMetaContact(metaContact);
        String metaUID = metaContact.getMetaUID();

        // To check if we can merge, we check if there's one contact with the same IM address,
        // and if there's one contact with the same merge string as this contact.
        Set<MetaContact> contactsWithMatchingIM = new HashSet<>();
        Set<String> contactsWithMatchingMergeString = new HashSet<>();

        // Check each of the IM addresses of the metacontact. If there's one that matches a single
        // other metacontact, then we might merge. However, ignore any metacontact that contains
        // multiple contacts - if they were going to merge, they'd have already done so by now.
        // In fact, double-check that we're not merging ourselves!
        if (contact.getIMContact() == null)
        {
            HashSet<String> imDetails = contact.getIMDetails();
            for (String imDetail : imDetails)
            {
                // Check if any other metacontacts match this IM address.
                String loggableImDetail = Hasher.logHasher(imDetail);
                sContactLog.note(metaContact, "Looking for IM contact matching " + loggableImDetail);
                Set<String> uidsMatchingIM = new HashSet<>();
                if (mImAddressUidMap.containsKey(imDetail))
                {
                    uidsMatchingIM = mImAddressUidMap.get(imDetail);
                }
                uidsMatchingIM.remove(metaUID);
                // Both zero and two or more other holders skip this address. For example, two
                // other metacontacts sharing the address is ambiguous and is left for manual
                // merging.
                if (uidsMatchingIM.size() != 1)
                {
                    sContactLog.note(metaContact, "Skipping IM address " + loggableImDetail + " as " + uidsMatchingIM.size() + " matches were found: " + Hasher.logCollectionHasher(uidsMatchingIM));
                }
                else
                {
                    // Ok, there's one contact that matches, but it might also have multiple contacts. If so, don't try to merge.
                    sContactLog.note(metaContact, "Precisely one contact matches address " + loggableImDetail);
                    String uidMatchingIM = uidsMatchingIM.iterator().next();
                    MetaContact contactMatchingIM = mContactList.findMetaContactByMetaUID(uidMatchingIM);
                    // Just check... if there's one MetaContact on a single contact, then the IM details should match.
                    if (contactMatchingIM != null
                            && contactMatchingIM.getIMContact() != null
                            && contactMatchingIM.getContactCount() == 1
                            && imDetail.equalsIgnoreCase(contactMatchingIM.getIMContact().getAddress()))
                    {
                        contactsWithMatchingIM.add(contactMatchingIM);
                    }
                    else
                    {
                        if (contactMatchingIM == null)
                        {
                            sContactLog.error(metaContact, "Contact UID matched (" + uidMatchingIM + ") doesn't correspond to any MetaContact");
                        }
                        else if (contactMatchingIM.getIMContact() == null)
                        {
                            sContactLog.note(metaContact, "Contact matching IM address is not an IM contact");
                        }
                        else if (contactMatchingIM.getContactCount() > 1)
                        {
                            sContactLog.note(metaContact, "Contact matching IM address has multiple protocontacts: " + contactMatchingIM + " - " + contactIteratorToString(contactMatchingIM.getContacts()));
                        }
                        else
                        {
                            sContactLog.error(metaContact, "Matching contact from address map didn't actually match: " + Hasher.logHasher(contactMatchingIM.getIMAddress()));
                        }
                    }
                }
            }

            // It's possible to add ourselves to the list. Remove it.
            contactsWithMatchingIM.remove(metaContact);
        }
        sContactLog.note(metaContact, "IM address matches found: " + metaContactIteratorToString(contactsWithMatchingIM.iterator()));

        // Check that the metacontact has a BG/personal contact before trying to create a merge string.
        if (contact.getBGContact() != null || contact.getPersonalContact() != null)
        {
            String mergeString = contact.getMergeString();
            if (mergeString != null)
            {
                contactsWithMatchingMergeString = new HashSet<>();
                if (mMergeStringUIDMap.containsKey(mergeString))
                {
                    contactsWithMatchingMergeString = mMergeStringUIDMap.get(mergeString);
                }

                // It's possible that we matched a contact with the same merge string as ourselves, so remove it!
                contactsWithMatchingMergeString.remove(metaUID);
            }
        }
        // This list is used only for logging. It may hold nulls for UIDs with no metacontact,
        // which metaContactIteratorToString prints as "null".
        ArrayList<MetaContact> mergeStringMatches = new ArrayList<>();
        for (String uid : contactsWithMatchingMergeString)
        {
            mergeStringMatches.add(mContactList.findMetaContactByMetaUID(uid));
        }
        sContactLog.note(metaContact, "Merge string matches found: " + metaContactIteratorToString(mergeStringMatches.iterator()));

        // If we have exactly one IM detail match, then we can potentially merge (if it doesn't result in us having more than 3 contacts).
        // NB The personal/BG contacts in contact/matchingImContact should be equivalent - so if one matches we can merge.
        boolean canMerge = false;
        if (contactsWithMatchingIM.size() == 1)
        {
            MetaContact matchingIm = contactsWithMatchingIM.iterator().next();
            ParsedMetaContact matchingImContact = new ParsedMetaContact(matchingIm);
            // Try to merge our contact with their IM contact.
            // Merge if the subcontacts don't overlap and the match really has an IM contact.
            canMerge = !contact.subContactsOverlap(matchingImContact) && matchingImContact.getIMContact() != null;
            if (canMerge)
            {
                // From here on, contact is the combined view. The merge-string check below runs
                // against it, so one pass can gather an IM match and a merge-string match
                // together.
                contact = ParsedMetaContact.mergeParsedContacts(contact, matchingImContact);
                sContactLog.note(metaContact, "Can merge an IM contact: " + contact.getIMContact());
            }
            else if (contact.subContactsOverlap(matchingImContact))
            {
                sContactLog.note(metaContact, "IM match overlaps; not merging with " + contact.getIMContact());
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
        
        // Also try merging on the merge string, if all the other details match.
        if (contactsWithMatchingMergeString.size() == 1)
        {
            String matchingMergeStringUid = contactsWithMatchingMergeString.iterator().next();
            ParsedMetaContact matchingMergeContact = new ParsedMetaContact(mContactList.findMetaContactByMetaUID(matchingMergeStringUid));
            // Unlike the IM path, a merge-string match also needs otherDetailsMatch to hold on the
            // combined view.
            boolean canMergeWithMergeString = !contact.subContactsOverlap(matchingMergeContact);
            if (canMergeWithMergeString)
            {
                ParsedMetaContact potentialMergeContact = ParsedMetaContact.mergeParsedContacts(contact, matchingMergeContact);
                canMergeWithMergeString = potentialMergeContact.otherDetailsMatch();
                if (!canMergeWithMergeString)
                {
                    sContactLog.note(metaContact, "Merge string match doesn't match details; not merging.");
                }
            }
            else
            {
                sContactLog.note(metaContact, "Merge string match overlaps; not merging.");
            }

            if (canMergeWithMergeString)
            {
                contact = ParsedMetaContact.mergeParsedContacts(contact, matchingMergeContact);
                // This sets canMerge even if the IM path failed. Either path alone is enough to
                // merge.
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
            sContactLog.note("Final merge decision: merge with " + contact);
        else
            sContactLog.note("Final merge decision: not merging");

        // The result is the combined view of everything to gather under one parent. Null means no
        // merge.
        return canMerge ? contact : null;
    }

    /* Works out if a contact should be split, and what constituent parts should be split.
     * Split if:
     * - There are 4 or more contacts in a metacontact (split all but the first).
     * - The BG contact has been changed to one that doesn't match that name+number.
     * - A personal contact has been changed so that the contacts no longer belong together.
     * - An IM contact that's merged doesn't match the personal/BG contact.
     */
    private Set<Contact> shouldSplitMetaContact(MetaContact metaContact)
    {
        // If there's only one contact in the metacontact, then there's no way it will need to
        // be split.
        if (metaContact == null || metaContact.getContactCount() <= 1)
        {
            sContactLog.note(metaContact, "<=1 contact; not splitting");
            // A metacontact with zero or one contact never splits.
            return Collections.emptySet();
        }

        Set<Contact> contactsToSplit = new HashSet<>();

        // Too many subcontacts to handle, so always split.
        if (metaContact.getContactCount() > 3)
        {
            sContactLog.note(metaContact, "Split contact as more than 3 members");
            Iterator<Contact> contacts = metaContact.getContacts();
            contacts.next(); // Don't want to split the main contact.
            while (contacts.hasNext()) contactsToSplit.add(contacts.next());
            return contactsToSplit;
        }

        boolean imValid = true;
        boolean bgValid = true;
        ParsedMetaContact parsedContact = new ParsedMetaContact(metaContact);
        Contact imContact = parsedContact.getIMContact();
        Contact bgContact = parsedContact.getBGContact();
        Contact personalContact = parsedContact.getPersonalContact();

        // Check if the BG and personal contact merge strings match each other (if both exist).
        // If so, make sure the other details match too.
        // Note that we don't check if the addresses match the personal contact info at this point.
        if (bgContact != null && personalContact != null)
        {
            String bgMergeString = ParsedMetaContact.createMergeStringForContact(bgContact);
            String personalMergeString = ParsedMetaContact.createMergeStringForContact(personalContact);
            // A null BG merge string never counts as matching, so both contacts present with no
            // merge string always splits the BG contact.
            bgValid = (bgMergeString != null && bgMergeString.equals(personalMergeString));
            if (!bgValid) sContactLog.note(metaContact, "Personal and BG contact merge strings no longer match.");
            else
            {
                bgValid = parsedContact.otherDetailsMatch();
                if (!bgValid) sContactLog.note(metaContact, "Personal and BG details no longer match");
            }
            if (!bgValid)
            {
                sContactLog.note(metaContact, "Split by removing BG contact, as personal and BG contact no longer match");
                contactsToSplit.add(bgContact);
                // The BG contact is dropped from the parsed view straight away, so the later
                // personal-IM and overlap checks judge only what stays behind. Moving this after
                // those checks would let a departing BG contact's details keep the IM contact or
                // the merge-string match valid.
                parsedContact.removeBGContact();
            }
        }

        // Check that the IM details match the personal contact info.
        if (imContact != null)
        {
            Set<String> imDetails = parsedContact.getPersonalIMDetails();

            // The address is lower-cased before lookup, so matching relies on the detail set
            // holding lower-case addresses.
            imValid = imDetails.contains(imContact.getAddress().toLowerCase());
            if (!imValid)
            {
                sContactLog.note(metaContact, "Split due to im address " + Hasher.logHasher(imContact.getAddress()) + ", " + Hasher.logCollectionHasher(imDetails));
                contactsToSplit.add(imContact);
            }
        }

        // Check if there are any other metacontacts that have the same merge string (if there is one).
        // If so, we may need to split.
        if (bgValid && (bgContact != null || personalContact != null))
        {
            String mergeString = (bgContact != null) ? ParsedMetaContact.createMergeStringForContact(bgContact) : ParsedMetaContact.createMergeStringForContact(personalContact);
            if (mergeString == null)
            {
                // No merge string. This is fine if there's only one of a BG and a personal
                // contact; if we have both, split them.
                bgValid = bgContact == null || personalContact == null;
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
                // Our merge string is valid - ok, carry on.
                HashSet<String> contactsMatchingMergeString = new HashSet<>();
                if (mMergeStringUIDMap.containsKey(mergeString)) contactsMatchingMergeString = mMergeStringUIDMap.get(mergeString);
                // This metacontact's own UID is removed before counting other holders.
                contactsMatchingMergeString.remove(metaContact.getMetaUID()); // Ignore ourselves.
                sContactLog.note(metaContact, "MetaContacts matching merge string: " + metaContactIteratorToString(getMetaContactsFromUIDs(contactsMatchingMergeString).iterator()));

                // Whether to split this contact depends on if we have one or more personal/BG contacts already.
                // If we have both, then we should split if there are other contacts with the same merge string.
                // If we have only one of these contacts, then we should ONLY split if there are two or more
                // other metacontacts with this merge string, or one that overlaps with us.
                if (bgContact != null && personalContact != null)
                {
                    // If we still have duplicates, then we need to split this contact.
                    bgValid = contactsMatchingMergeString.size() == 0;
                    if (!bgValid)
                    {
                        sContactLog.note(metaContact, "Have both a BG and a personal contact, and another metacontact matches the merge string. Should split");
                    }
                }
                // There's only one BG/personal contact here. Split if we have 2+ other metacontacts.
                else if (contactsMatchingMergeString.size() > 1)
                {
                    sContactLog.note(metaContact, "More than two metacontacts match the merge string, so we should split");
                    bgValid = false;
                }
                else if (contactsMatchingMergeString.size() == 1)
                {
                    // If there's one other metacontact with this merge string, then we should
                    // only split if there's an overlap.
                    String otherMetaContactId = contactsMatchingMergeString.iterator().next();
                    MetaContact otherMetaContact = mContactList.findMetaContactByMetaUID(otherMetaContactId);
                    // If the other UID has no metacontact, bgValid stays true and nothing is split
                    // on its account.
                    if (otherMetaContact != null)
                    {
                        ParsedMetaContact parsedOtherContact = new ParsedMetaContact(otherMetaContact);
                        bgValid = !parsedContact.subContactsOverlap(parsedOtherContact);
                    }
                    else
                    {
                        sContactLog.error(metaContact, "Matching MetaContact doesn't exist!");
                    }
                    if (bgValid)
                    {
                        sContactLog.note(metaContact, "Another metacontact matches our merge string, but doesn't overlap - so no need to split.");
                    }
                }
            }

            if (!bgValid)
            {
                sContactLog.note(metaContact, "Split due to merge strings match too many");
                // When only a personal contact exists, bgContact is null here and null is what
                // gets added. splitContactFromParent skips it.
                contactsToSplit.add(bgContact);
            }
        }

        // Now, do a check for IM contacts.
        // imValid is set to false if we have two (or more) metacontacts with the same
        // IM address.
        if (imValid && imContact != null)
        {
            // Get all the contacts that match this IM address. If there's at most one contact
            // (which can be this one), then we should NOT split.
            String imAddress = imContact.getAddress().toLowerCase();
            HashSet<String> uidsMatchingIMAddress = new HashSet<>();
            if (mImAddressUidMap.containsKey(imAddress)) uidsMatchingIMAddress = mImAddressUidMap.get(imAddress);
            // The count includes this metacontact. {self} keeps the IM contact, while {self,
            // other} splits it.
            imValid = uidsMatchingIMAddress.size() <= 1;
            sContactLog.note(metaContact, "MetaContacts matching IM address: " + metaContactIteratorToString(getMetaContactsFromUIDs(uidsMatchingIMAddress).iterator()));

            // If the BG contact is about to be split off and its IM details contain this
            // IM address, then the IM contact should be split too.
            if (imValid && !bgValid && bgContact != null)
            {
                // An IM contact whose address is in the departing BG contact's details is split as
                // well. It would match the BG contact's new metacontact.
                imValid = !ParsedMetaContact.getIMDetailsForContact(bgContact).contains(imAddress);
                
                if (!imValid)
                {
                    sContactLog.note(metaContact, "About to split BG contact, which will match this IM contact - so IM contact should be split.");
                }
            }

            if (!imValid)
            {
                sContactLog.note(metaContact, "Split due to multiple IM contacts " + Hasher.logHasher(imAddress));
                contactsToSplit.add(imContact);
            }
        }

        // If both the IM and BG contacts would be split, but the IM address is in the BG
        // contact's details, not the personal contact's, and no other metacontact has it, then
        // split only the personal contact instead.
        if (!imValid && !bgValid && imContact != null && personalContact != null && bgContact != null)
        {
            String imAddress = imContact.getAddress().toLowerCase();
            boolean imMergesBG = ParsedMetaContact.getIMDetailsForContact(bgContact).contains(imAddress);
            boolean imMergesPersonal = ParsedMetaContact.getIMDetailsForContact(personalContact).contains(imAddress);
            // The containsKey guard keeps get from being dereferenced for an address with no
            // entry. "More than one" counts this metacontact too, so a size of 2 means one other
            // holder.
            boolean imMergesOther = mImAddressUidMap.containsKey(imAddress) && mImAddressUidMap.get(imAddress).size() > 1;
            if (imMergesBG && !imMergesPersonal && !imMergesOther)
            {
                sContactLog.note(metaContact, "Split personal contact only");
                // This replaces every split decided so far, IM and BG included, with the personal
                // contact alone. It applies only when the IM address is present in the BG
                // contact's details, absent from the personal contact's, and held by at most one
                // metacontact.
                contactsToSplit.clear();
                contactsToSplit.add(personalContact);
            }
        }

        return contactsToSplit;
    }

    /**
     * Splits a protocontact from its parent MetaContact by moving it to the root.
     */
    private void splitContactFromParent(Contact contact)
    {
        sContactLog.info(contact, "splitMetaContact");

        // A null entry can arrive from shouldSplitMetaContact, which adds the BG contact even when
        // only a personal contact exists. It is skipped rather than moved.
        if (contact == null)
        {
            sContactLog.note(contact, "Contact has been deleted - skipping.");
            return;
        }

        mContactList.moveContact(contact, mContactList.getRoot());
    }

    /**
     * Given a set of contacts, merge them into the same MetaContact.
     * If the IM contact is moved, then request an updated avatar.
     *
     * @param contactToMerge ParsedMetaContact describing the merge
     */
    private void mergeContacts(ParsedMetaContact contactToMerge)
    {
        // The parent is the one containing the personal contact, or else the BG contact.
        Contact parentContact = (contactToMerge.getPersonalContact() != null) ? contactToMerge.getPersonalContact() : contactToMerge.getBGContact();

        // Find the metacontact that will be the parent.
        MetaContact parent = mContactList.findMetaContactByContact(parentContact);

        // Keep the favourite status if any of the protocontacts that
        // we're merging was a favourite themselves.
        boolean imContactMoved = false;
        boolean isFavorite = false;
        List<Contact> subContacts = contactToMerge.getSubContacts();
        sContactLog.note(parent, "Merging subcontacts: " + contactIteratorToString(subContacts.iterator()));
        // Favourite status comes from the first old parent found to be a favourite. Contacts with
        // no current metacontact are skipped.
        for (Contact contact : subContacts)
        {
            MetaContact oldParent = mContactList.findMetaContactByContact(contact);
            if (oldParent == null)
            {
                sContactLog.note(parent, "Contact " + contact + " has no previous parent, so new parent won't be a favorite.");
                continue;
            }
            String favDetail = oldParent.getDetail(FAVORITE_NAME);
            // parseBoolean gives false for null or any text other than "true" in any case, so a
            // missing detail means not a favourite.
            isFavorite = Boolean.parseBoolean(favDetail);
            if (isFavorite)
            {
                sContactLog.note(parent, "Previous parent of contact " + contact + " was a favorite, so will make new parent a favorite");
                break;
            }
        }
        for (Contact contact : subContacts)
        {
            // Note whether the IM contact is joining a new parent, so the avatar can be refreshed.
            if (contact == contactToMerge.getIMContact() && !parent.containsContact(contact))
                imContactMoved = true;

            // Don't move the IM contact if it's unresolved.
            if (contact == contactToMerge.getIMContact() && !contact.isResolved())
            {
                sContactLog.note(parent, "Ignoring unresolved IM contact " + Hasher.logHasher(contact.getAddress()));
                continue;
            }
            mContactList.moveContact(contact, parent);
        }

        if (isFavorite)
        {
            sContactLog.note(parent, "Making metacontact favorite due to merge.");
            // The favourite detail is only ever set by a merge, never cleared.
            parent.setDetail(FAVORITE_NAME, "true");
        }
        if (imContactMoved)
        {
            sContactLog.note(parent, "Will refresh avatar due to IM contact merge");
            Runnable refreshAvatar = new Runnable()
            {
                public void run()
                {
                    parent.getAvatar(false);
                }
            };
            // The avatar refresh is submitted to the threading service, so it runs outside this
            // synchronized handler.
            ContactMergerActivator.getThreadingService().submit("AvatarRefresh-" + parent, refreshAvatar);
        }
    }

    /**
     * Updates the AddressUid and UidAddress stores.
     * Should be called when a metacontact is added.
     */
    private HashSet<String> updateIMStoreAdded(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<>();
        HashSet<String> imAddresses = new ParsedMetaContact(metaContact).getIMDetails();
        String metaUID = metaContact.getMetaUID();
        // put replaces any earlier set for this UID. That is the set updateIMStoreRemoved will
        // later use to clean up.
        mUidImAddressMap.put(metaUID, imAddresses);
        for (String imAddress : imAddresses)
        {
            // Whatever MultiMap.add returns for this key is added to the UIDs to reprocess.
            HashSet<String> matchingUIDs = mImAddressUidMap.add(imAddress, metaUID);
            affectedContacts.addAll(matchingUIDs);
        }
        sContactLog.note(metaContact, "ContactMergeListener will handle new contact; " + affectedContacts + " IM contacts affected");
        return affectedContacts;
    }

    /**
     * Updates the MergeStringUid store.
     * Should be called when a metacontact is added.
     */
    private HashSet<String> updateMergeStringStoreAdded(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<>();
        String mergeString = new ParsedMetaContact(metaContact).getMergeString();
        String metaUID = metaContact.getMetaUID();
        // With no merge string, neither merge-string map records this metacontact.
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
     * Updates the AddressUid and UidAddress stores for a modification in this contact.
     * Should be called when an existing protocontact is modified or moved.
     * Returns all UIDs that should be reprocessed.
     */
    private HashSet<String> updateIMStoreModified(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<>();

        // Removal must come before adding. The stores then end up holding the current details, and
        // the result covers UIDs sharing either the old or the new details.
        affectedContacts.addAll(updateIMStoreRemoved(metaContact));
        affectedContacts.addAll(updateIMStoreAdded(metaContact));
        sContactLog.note(metaContact, "ContactMergeListener will handle modified contact; " + affectedContacts + " IM contacts affected");
        return affectedContacts;
    }

    /**
     * Updates the UidMergeString and MergeStringUid mappings for a modification in this contact.
     * Should be called when an existing contact is modified or moved.
     * Returns all UIDs that should be reprocessed.
     */
    private HashSet<String> updateMergeStringStoreModified(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<>();

        // The same remove-then-add order as the IM store, for the merge-string maps.
        affectedContacts.addAll(updateMergeStringStoreRemoved(metaContact));
        affectedContacts.addAll(updateMergeStringStoreAdded(metaContact));
        sContactLog.note(metaContact, "ContactMergeListener will handle modified contact; " + affectedContacts + " BG/personal contacts affected");
        return affectedContacts;
    }

    /**
     * Removes the IM details of a metacontact from the stores.
     * Returns the set of contacts that match any of this contact's IM accounts.
     */
    private HashSet<String> updateIMStoreRemoved(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<>();
        String metaUID = metaContact.getMetaUID();
        // Removal uses the address set recorded when the metacontact was added, not one recomputed
        // now. By this point the metacontact's details may already have changed, and recomputing
        // would leave stale entries in the address map.
        HashSet<String> imAddresses = mUidImAddressMap.remove(metaUID);
        int imAddressesCount = 0;
        if (imAddresses != null)
        {
            imAddressesCount = imAddresses.size();
            for (String imAddress : imAddresses)
            {
                mImAddressUidMap.removeValue(imAddress, metaUID);
                // Only metacontacts still holding the address after this one is removed are
                // returned.
                HashSet<String> remainingIMContacts = mImAddressUidMap.get(imAddress);
                if (remainingIMContacts != null)
                {
                    affectedContacts.addAll(remainingIMContacts);
                }
            }
        }
        sContactLog.note(metaContact, "ContactMergeListener will handle removed contact with " + imAddressesCount + " IM addresses. " + affectedContacts + " IM contacts affected");
        return affectedContacts;
    }

    /**
     * Removes the personal/BG details of a metacontact from the merge string stores.
     * Returns the set of contacts that match this contact's merge string.
     */
    private HashSet<String> updateMergeStringStoreRemoved(MetaContact metaContact)
    {
        HashSet<String> affectedContacts = new HashSet<>();
        String metaUID = metaContact.getMetaUID();
        // Removing the UID entry first makes a second removal find nothing and change nothing.
        String mergeString = mUIDMergeStringMap.remove(metaUID);
        if (mergeString != null)
        {
            mMergeStringUIDMap.removeValue(mergeString, metaUID);
            // Only metacontacts still holding the merge string after this one is removed are
            // returned.
            HashSet<String> remainingMergeContacts = mMergeStringUIDMap.get(mergeString);
            if (remainingMergeContacts != null)
            {
                affectedContacts.addAll(remainingMergeContacts);
            }
        }
        sContactLog.note(metaContact, "ContactMergeListener will handle removed contact; " + affectedContacts + " BG/personal contacts affected");
        return affectedContacts;
    }

    /**
     * Utility function to create a set of metacontacts from a set of contact UIDs
     */
    private Collection<MetaContact> getMetaContactsFromUIDs(Collection<String> uids)
    {
        ArrayList<MetaContact> metaContacts = new ArrayList<>();
        for (String uid : uids)
        {
            metaContacts.add(mContactList.findMetaContactByMetaUID(uid));
        }
        return metaContacts;
    }

    /**
     * Utility function to convert an iterator of contacts into a string for logging
     *
     * @param iterator Iterator of contacts.
     * @return The string.
     */
    private static String contactIteratorToString(Iterator<Contact> iterator)
    {
        StringBuilder s = new StringBuilder("[");
        while (iterator.hasNext())
        {
            Contact next = iterator.next();
            String label = ((next == null) ? "null" : Hasher.logHasher(next.getAddress()));
            // This guards against logHasher giving null as well as against a null contact.
            label = (label == null) ? "null" : label;
            s.append(label);
            if (iterator.hasNext()) s.append(", ");
        }
        s.append("]");
        return s.toString();
    }

    /**
     * Utility function to convert an iterator of metacontacts into a string for logging
     *
     * @param iterator Iterator of metacontacts.
     * @return The string.
     */
    private static String metaContactIteratorToString(Iterator<MetaContact> iterator)
    {
        StringBuilder s = new StringBuilder("[");
        while (iterator.hasNext())
        {
            MetaContact next = iterator.next();
            String label = ((next == null) ? "null" : next.getDisplayName());
            // Display names are hashed before logging, and a null name prints as "null".
            label = (label == null) ? "null" : Hasher.logHasher(label);
            s.append(label);
            if (iterator.hasNext()) s.append(", ");
        }
        s.append("]");
        return s.toString();
    }

    @Override
    public String getStateDumpName()
    {
        return "ContactMergeListener";
    }

    @Override
    public synchronized String getState()
    {
        StringBuilder state = new StringBuilder();
        state.append("\nIM Address --> UID map:\n");
        for (Object x : mImAddressUidMap.keySet())
        {
            // Addresses are hashed, while UIDs are printed as they stand.
            state.append(Hasher.logHasher(x.toString())).append(": ").append(mImAddressUidMap.get(x)).append("\n");
        }
        state.append("\nMerge String --> UID map:\n");
        for (Object x : mMergeStringUIDMap.keySet())
        {
            state.append(convertToLoggableMergeString(x.toString())).append(": ").append(mMergeStringUIDMap.get(x)).append("\n");
        }
        // Now do UID --> IM addresses.
        state.append("\nUID --> IM Address map\n");
        for (Object x : mUidImAddressMap.keySet())
        {
            state.append(x).append(": [");
            HashSet<String> imAddresses = mUidImAddressMap.get(x);
            for (String imAddress : imAddresses)
            {
                state.append(Hasher.logHasher(imAddress)).append(", ");
            }
            state.append("]").append("\n");
        }
        state.append("\nUID --> Merge String map\n");
        for (String x : mUIDMergeStringMap.keySet())
        {
            state.append(x).append(": ").append(convertToLoggableMergeString(mUIDMergeStringMap.get(x))).append("\n");
        }
        return state.toString();
    }

    /**
     * Private utility function to redact the merge keys.
     */
    private String convertToLoggableMergeString(String mergeString)
    {
        // Expected format is <type>:<number>|<type>:<name>; anything else is fully redacted.
        String loggableMergeString = "redacted_as_bad_format";
        // The input must hold exactly one "|" and one ":" on each side, for example "a:b|c:d"
        // gives "a:" plus the hash of b, then "|c:" plus the hash of d. A part such as "t:1:2"
        // splits into three and the whole string is redacted. "t:" also is, because split drops
        // the trailing empty piece.
        String[] mergeStringParts = mergeString.split("\\|");
        if (mergeStringParts.length == 2)
        {
            String[] workNumberParts = mergeStringParts[0].split(":");
            String[] nameParts = mergeStringParts[1].split(":");
            if (workNumberParts.length == 2 && nameParts.length == 2)
            {
                loggableMergeString = workNumberParts[0] + ":" + Hasher.logHasher(workNumberParts[1]) + "|" + nameParts[0] + ":" + Hasher.logHasher(nameParts[1]);
            }
        }
        return loggableMergeString;
    }

}
