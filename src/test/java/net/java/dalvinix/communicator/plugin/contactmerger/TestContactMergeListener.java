/*
 * JMockit-driven JUnit tests of ContactMergeListener, which keeps two private stores:
 * mImAddressUidMap (address to meta contact UIDs) and mUIDMergeStringMap (UID to merge string).
 * Each test records expectations on injected contacts, providers and operation sets so the
 * listener can read addresses, display names and work numbers. It then seeds both stores through
 * reflection with addMetaContactToContactMergeListener, fires one listener callback, and checks
 * either moveContact verifications or the maps read back with getField. init must fill the
 * ServiceMap before the expectation helpers that take it, and must build the listener last.
 */
package net.java.dalvinix.communicator.plugin.contactmerger;

import java.util.ArrayList;
import java.util.HashMap;

import mockit.Expectations;
import mockit.Injectable;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactEvent;
import net.java.dalvinix.communicator.service.contactlist.event.ProtoContactEvent;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetGroupContacts;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.ContactLogger;
import net.java.dalvinix.communicator.util.Hasher;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ConfigurationUtilsExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.impl.unittest.StringAssertUtils;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public final class TestContactMergeListener {

    /**
     * ContactLogger is mocked, so the tests log nothing.
     */
    @Mocked
    ContactLogger contactLogger;
    
    /**
     * Injectable rather than Mocked, so only this instance is faked; it is put in the ServiceMap,
     * and its formatNumberToE164 stubs supply the E.164 part of every merge string the tests
     * assert.
     */
    @Injectable
    PhoneNumberUtilsService phoneNumberUtilsService;
    
    /**
     * Mocked covers every ConfigurationServiceImpl instance; it is registered in the ServiceMap
     * and passed with the two scoped services below to ConfigurationServiceExpectations.record.
     */
    @Mocked
    ConfigurationServiceImpl configurationService;
    
    @Mocked
    ResourceManagementServiceImpl resourceManagementService;
    
    @Mocked
    ThreadingService threadingService;
    
    /**
     * Passed with user to ConfigurationServiceExpectations.record; the tests never touch these two
     * directly.
     */
    @Mocked
    ScopedConfigurationService global;
    
    @Mocked
    ScopedConfigurationService user;
    
    /**
     * Handed to the listener's constructor in init; tests stub findMetaContactByMetaUID on it to
     * turn stored UIDs back into mocks, and verify moveContact calls on it.
     */
    @Injectable
    MetaContactListService metaContactListService;

    /**
     * Shared child contact that metaContactEventExpectations reports as the single contact of an
     * event's meta contact; testMetaContactRemovedBG hides it with a parameter of the same name.
     */
    @Injectable
    Contact nextContact;
    
    /**
     * Rebuilt in init before every test, so stores seeded in one test never carry into another.
     */
    private ContactMergeListener contactMergeListener;
    private ServiceMap serviceMap;
    
    /**
     * UID of the meta contact that events bring in; assertions look up the maps under this key
     * when that contact should be stored.
     */
    private static final String newMetaContactUID = "0055";
    /**
     * UID of the meta contact seeded into the stores before an event fires;
     * findMetaContactByMetaUID stubs map it back to the existing mock.
     */
    private static final String oldMetaContactUID = "ffaa";
    
    @Before
    public void init() {
        
        // testGetState sets a different salt later and computes its expected hashes with that one.
        Hasher.setSalt("1234567890");
        
        // Must come first: the expectation helpers below are given serviceMap and need the four
        // mocks already registered in it.
        initDependencies();
        
        // Set up the corresponded expectations for the mock objects.
        new ServiceUtilsExpectations(serviceMap);
        new UtilActivatorExpectations(serviceMap);
        ConfigurationServiceExpectations.record(configurationService, global, user);
        
        // minTimes = 0 makes these stubs optional, so a test whose path never logs or formats a
        // number does not fail for a missing call; e.g. "33333322" formats to "+443333-3322",
        // which appears in the merge string asserted in testProtoContactMoved.
        new Expectations() {{
            ContactLogger.getLogger();
            result = contactLogger;
            minTimes = 0;
            
            phoneNumberUtilsService.formatNumberToE164("33333322");
            result = "+443333-3322";
            minTimes = 0;
            
            phoneNumberUtilsService.formatNumberToE164("12345563");
            result = "+1234-5563";
            minTimes = 0;
        }};
        
        new ConfigurationUtilsExpectations(serviceMap);
         
        // Built only after all expectations above are recorded, so any service calls the listener
        // makes while being constructed are already stubbed.
        contactMergeListener = new ContactMergeListener(metaContactListService);
    }
    
    /**
     * Registers the four service mocks that the ServiceUtils, UtilActivator and ConfigurationUtils
     * expectation helpers look up.
     */
    public void initDependencies() {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(phoneNumberUtilsService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(threadingService);
    }
    
    /**
     * Seeds ffaa, a two-contact meta contact whose personal and BG contacts share the display
     * name, work number "33333322" and address; then adds 0055, holding only a resolved IM contact
     * with that same address. The verifications expect the BG, personal and new IM contacts all to
     * be moved into ffaa.
     */
    @Test
    /**
     * An IM meta contact is added to the contact list.
     */
    public void testMetaContactAddedIM(
            @Injectable MetaContact alreadyExistingMetaContact,
            @Injectable Contact personalContact,
            @Injectable Contact BGContact,
            @Injectable ProtocolProviderService providerPersonal,
            @Injectable ProtocolProviderService providerBG,
            @Injectable OperationSetServerStoredContactInfo opStoredContactPersonal,
            @Injectable OperationSetServerStoredContactInfo opStoredContactBG,
            @Injectable MetaContactEvent evt,
            @Injectable MetaContact newMetaContact,
            @Injectable Contact newIMContact,
            @Injectable ProtocolProviderService newProviderIM,
            @Injectable OperationSetServerStoredContactInfo opSetNew) {
        
        // The event's source is newMetaContact, reported with one persistent child and no group
        // contact.
        metaContactEventExpectations(evt, newMetaContact, nextContact);
        
        // Set up the expectations for the meta contact already existing.
        new Expectations() {{
           providerPersonal.getOperationSet(OperationSetServerStoredContactInfo.class);
           result = opStoredContactPersonal;
           providerBG.getOperationSet(OperationSetServerStoredContactInfo.class);
           result = opStoredContactBG;
           // New IM contact
           newIMContact.getAddress();
           result = "dummy@host.com";
           BGContact.getAddress();
           result = "dummy@host.com";
           // Personal contact
           personalContact.getAddress();
           result = "dummy@host.com";
           // New meta contact
           newMetaContact.getMetaUID();
           result = newMetaContactUID;
           // Both UIDs resolve to their mocks, so the listener can get from a stored UID back to a
           // meta contact.
           metaContactListService.findMetaContactByMetaUID(oldMetaContactUID);
           result = alreadyExistingMetaContact;
           metaContactListService.findMetaContactByMetaUID(newMetaContactUID);
           result = newMetaContact;
           newIMContact.isResolved();
           result = true;
           alreadyExistingMetaContact.getContactCount();
           result = 2;
           alreadyExistingMetaContact.getMetaUID();
           result = oldMetaContactUID;
           // ffaa has no IM contact yet, so the new IM contact is the only one that can supply
           // one.
           alreadyExistingMetaContact.getIMContact();
           result = null;
           // Contact correct child contact
           personalContact.getDisplayName();
           result = "dummy bgpersonal friend";
           BGContact.getDisplayName();
           result = "dummy bgpersonal friend";
        }};
        
        // Add  contacts to the already merged meta contact
        new Expectations() {{
           // newMetaContact exposes only its IM contact; personal and BG slots are null.
           newMetaContact.getPersonalContact();
           result = null;
           newMetaContact.getBGContact();
           result = null;
           newMetaContact.getIMContact();
           result = newIMContact;
           metaContactListService.findMetaContactByContact(newIMContact);
           result = newMetaContact;
        }};
        
        // Wires ffaa's personal and BG contacts to their providers; the two nulls leave it without
        // an IM contact or IM provider.
        ContactExpectations.addExpectationsForMetaContactProviders(metaContactListService, alreadyExistingMetaContact,
            personalContact, BGContact, null, providerPersonal, providerBG, null);
        
        ContactExpectations.addExpectationsForWorkPhoneDetails(BGContact, opStoredContactBG, "33333322");
        ContactExpectations.addExpectationsForWorkPhoneDetails(personalContact, opStoredContactPersonal, "33333322");
        
        ContactExpectations.addExpectationsForEmailDetails(personalContact, opStoredContactPersonal, "dummy@host.com");
        
        // Add meta contact to listener maps
        addMetaContactToContactMergeListener(alreadyExistingMetaContact);
        
        // System under test
        contactMergeListener.metaContactAdded(evt);
        
        // Each moveContact listed must have been called at least once with these exact arguments
        // for the test to pass.
        new Verifications() {{
            metaContactListService.moveContact(BGContact, alreadyExistingMetaContact);
            metaContactListService.moveContact(personalContact, alreadyExistingMetaContact);
            metaContactListService.moveContact(newIMContact, alreadyExistingMetaContact);
        }};
    }
    
    /**
     * Seeds ffaa holding a personal contact named "dummy bgpersonal friend" with work number
     * "33333322"; then adds 0055, holding one BG contact with the same name and number. The test
     * expects both the personal contact and the new BG contact to be moved into ffaa.
     */
    @Test
    /**
     * An bg meta contact is added to the contact list.
     */
    public void testMetaContactAddedBG(
            @Injectable MetaContact alreadyExistingMetaContact,
            @Injectable Contact personalContact,
            @Injectable ProtocolProviderService providerPersonal,
            @Injectable OperationSetServerStoredContactInfo opStoredContactPersonal,
            @Injectable MetaContactEvent evt,
            @Injectable MetaContact newMetaContact,
            @Injectable Contact newBGContact,
            @Injectable ProtocolProviderService newProviderBG,
            @Injectable OperationSetServerStoredContactInfo opSetNew) {
        
        // Reuses the shared event helper: newMetaContact is the source, with one persistent child.
        metaContactEventExpectations(evt, newMetaContact, nextContact);
        
        // Set up the expectations for the meta contact already existing.
        new Expectations() {{
           providerPersonal.getOperationSet(OperationSetServerStoredContactInfo.class);
           result = opStoredContactPersonal;
           personalContact.getAddress();
           result = "dummy@host.com";
           metaContactListService.findMetaContactByMetaUID("ffaa");
           result = alreadyExistingMetaContact;
           alreadyExistingMetaContact.getContactCount();
           result = 2;
           // Correct child contact
           personalContact.getDisplayName();
           result = "dummy bgpersonal friend";
           alreadyExistingMetaContact.getMetaUID();
           result = "ffaa";
        }};
        
        // Wires only the personal contact into ffaa, so its merge string is built from that
        // contact alone.
        ContactExpectations.addExpectationsForMetaContactPersonalContact(metaContactListService, 
            alreadyExistingMetaContact, personalContact, providerPersonal);
        ContactExpectations.addExpectationsForWorkPhoneDetails(personalContact, opStoredContactPersonal, "33333322");

        // Add meta contact to listener maps
        addMetaContactToContactMergeListener(alreadyExistingMetaContact);
        
        // Set up the expectations for the contact getting resolved
        new Expectations() {{
           newProviderBG.getOperationSet(OperationSetServerStoredContactInfo.class);
           result = opSetNew;
           // None for mail for bg
           newBGContact.getAddress();
           result = "dummy@host.com";
           metaContactListService.findMetaContactByMetaUID(newMetaContactUID);
           result = newMetaContact;
           // A count of one marks the incoming meta contact as a single-contact candidate, unlike
           // the two-contact ffaa.
           newMetaContact.getContactCount();
           result = 1;
           // Correct child
           newBGContact.getDisplayName();
           result = "dummy bgpersonal friend";
           newMetaContact.getMetaUID();
           result = newMetaContactUID;
        }};
        // Wires the new BG contact and its provider into 0055; its work detail below formats to
        // the same "+443333-3322" as ffaa's.
        ContactExpectations.addExpectationsForMetaContactBGContact(metaContactListService, newMetaContact, newBGContact, newProviderBG);
        ContactExpectations.addExpectationsForWorkPhoneDetails(newBGContact, opSetNew, "33333322");

        contactMergeListener.metaContactAdded(evt);
        
        // Both ffaa's own personal contact and the incoming BG contact are expected to be moved
        // into ffaa.
        new Verifications() {{
           metaContactListService.moveContact(personalContact, alreadyExistingMetaContact);
           metaContactListService.moveContact(newBGContact, alreadyExistingMetaContact);
        }};
    }
    
    /**
     * Seeds ffaa twice (once with only its personal contact, then with mergedBGContact also set as
     * its BG contact) and seeds the merged meta contact 0f0f. Adding 0055, whose BG contact
     * matches by name and number, is expected to move mergedBGContact out to some group, the path
     * the test treats as an unmerge.
     */
    @Test
    public void testMetaContactAddedUnmerge(
            @Injectable MetaContact alreadyExistingMetaContact,
            @Injectable Contact personalContact,
            @Injectable ProtocolProviderService providerPersonal,
            @Injectable OperationSetServerStoredContactInfo opStoredContactPersonal,
            @Injectable MetaContactEvent evtmerged,
            @Injectable MetaContact mergedMetaContact,
            @Injectable Contact mergedBGContact,
            @Injectable ProtocolProviderService mergedProviderBG,
            @Injectable OperationSetServerStoredContactInfo opSetNew,
            @Injectable MetaContactEvent evtNew,
            @Injectable MetaContact newMetaContact,
            @Injectable Contact newBGContact,
            @Injectable ProtocolProviderService newProviderBG) {
        
        // UID given to the already merged meta contact mock; nothing is asserted under it.
        String alreadyMergedUID = "0f0f";
        
        ArrayList nextContacts = new ArrayList();
        nextContacts.add(nextContact);
        
        // Add merged meta contact with unmarked contacts
        new Expectations() {{
           evtmerged.getSourceMetaContact();
           result = newMetaContact;
           minTimes = 0;
           newMetaContact.getContactCount();
           result = 1;
           newMetaContact.getGroupContact();
           result = null;
           minTimes = 0;
           nextContact.isPersistent();
           result = true;
           mergedMetaContact.getIMContact();
           result = null;
           alreadyExistingMetaContact.getIMContact();
           result = null;
           newMetaContact.getIMContact();
           result = null;
        }};
        
        // Set up the expectations for the already existing meta contact.
        new Expectations() {{
           providerPersonal.getOperationSet(OperationSetServerStoredContactInfo.class);
           result = opStoredContactPersonal;
           metaContactListService.findMetaContactByMetaUID(oldMetaContactUID);
           result = alreadyExistingMetaContact;
           alreadyExistingMetaContact.getContactCount();
           result = 2;
           // Correct child contact
           personalContact.getDisplayName();
           result = "dummy bgpersonal friend";
           alreadyExistingMetaContact.getMetaUID();
           result = oldMetaContactUID;
        }};
        
        ContactExpectations.addExpectationsForWorkPhoneDetails(personalContact, opStoredContactPersonal, "33333322");

        // Add meta contact to listener maps
        addMetaContactToContactMergeListener(alreadyExistingMetaContact);

        // Add the merged meta contact to the listener maps
        // Set up expectations for merged contact
        new Expectations() {{
           mergedProviderBG.getOperationSet(OperationSetServerStoredContactInfo.class);
           result = opSetNew;
           
           // Merged contact
           mergedBGContact.getDisplayName();
           result = "dummy bgpersonal friend";
           mergedMetaContact.getMetaUID();
           result = alreadyMergedUID;
        }};
        
        ContactExpectations.addExpectationsForWorkPhoneDetails(mergedBGContact, opSetNew, "33333322");
        
        // Recorded after the first seeding, so the second seeding of ffaa at the next call sees
        // both the personal contact and mergedBGContact.
        new Expectations() {{
           alreadyExistingMetaContact.getPersonalContact();
           result = personalContact;
           alreadyExistingMetaContact.getBGContact();
           result = mergedBGContact;
           alreadyExistingMetaContact.getIMContact();
           result = null;
           personalContact.getProtocolProvider();
           result = providerPersonal;
           mergedBGContact.getProtocolProvider();
           result = mergedProviderBG;
        }};
        
        // ffaa is seeded again with the fuller contact set; the merged meta contact 0f0f is seeded
        // after it.
        addMetaContactToContactMergeListener(alreadyExistingMetaContact);
        addMetaContactToContactMergeListener(mergedMetaContact);
        
        // Set up the expectations for the contact getting resolved
        new Expectations() {{
           newProviderBG.getOperationSet(OperationSetServerStoredContactInfo.class);
           result = opSetNew;
           metaContactListService.findMetaContactByMetaUID(newMetaContactUID);
           result = newMetaContact;
           // Unlike the BG test, the incoming meta contact reports two contacts here.
           newMetaContact.getContactCount();
           result = 2;
           // Correct child contact
           newBGContact.getDisplayName();
           result = "dummy bgpersonal friend";
           newMetaContact.getMetaUID();
           result = newMetaContactUID;
           newMetaContact.getPersonalContact();
           result = null;
           newMetaContact.getBGContact();
           result = newBGContact;
           newMetaContact.getIMContact();
           result = null;
           newBGContact.getProtocolProvider();
           result = newProviderBG;
        }};
        ContactExpectations.addExpectationsForWorkPhoneDetails(newBGContact, opSetNew, "33333322");
        
        // The event helper is recorded last; the shared nextContact is again reported as the only
        // child.
        metaContactEventExpectations(evtNew, newMetaContact, nextContact);
        
        contactMergeListener.metaContactAdded(evtNew);

        new Verifications() {{
           // The cast to MetaContactGroup selects the moveContact overload that takes a group,
           // with any group accepted; only mergedBGContact is checked.
           metaContactListService.moveContact(mergedBGContact, (MetaContactGroup)any);
        }};
    }
    
    /**
     * Seeds 0055 holding a BG contact, fires metaContactRemoved for it, and expects that neither
     * map keeps an entry for its address or its UID afterwards.
     */
    @Test
    public void testMetaContactRemovedBG(
            @Injectable MetaContactEvent evt,
            @Injectable MetaContact metaContact,
            @Injectable Contact BGContact,
            @Injectable Contact nextContact,
            @Injectable ProtocolProviderService providerBG,
            @Injectable OperationSetServerStoredContactInfo opSet) {
        
        metaContactEventExpectations(evt, metaContact, nextContact);
        
        // Set up the expectations
        new Expectations() {{
           providerBG.getOperationSet(OperationSetServerStoredContactInfo.class);
           result = opSet;
           BGContact.getAddress();
           result = "dummy@host.com";
           // Optional, so the test passes whether or not the listener reads the BG contact's
           // address.
           minTimes = 0;
           // Correct child contact
           metaContact.getMetaUID();
           result = newMetaContactUID;
           
           BGContact.getDisplayName();
           result = "dummy bgpersonal friend";
           metaContact.getPersonalContact();
           result = null;
           metaContact.getBGContact();
           result = BGContact;
           metaContact.getIMContact();
           result = null;
           BGContact.getProtocolProvider();
           result = providerBG;
        }};
        
        ContactExpectations.addExpectationsForWorkPhoneDetails(BGContact, opSet, "33333322");
        
        // Add meta contact to listener maps
        addMetaContactToContactMergeListener(metaContact);
        
        contactMergeListener.metaContactRemoved(evt);
        
        // Reads the private map by reflection; the unchecked cast trusts that the field holds a
        // MultiMap of strings, and get returning null means no UIDs remain under that address.
        MultiMap<String, String> imAddressUidMap = (MultiMap<String, String>)getField(contactMergeListener, "mImAddressUidMap");
        Assert.assertNull(imAddressUidMap.get("dummy@host.com"));
        
        HashMap<String, String> UIDMergeStringMap = (HashMap<String, String>)getField(contactMergeListener, "mUIDMergeStringMap");
        Assert.assertNull(UIDMergeStringMap.get(newMetaContactUID));
    }
    
    @Test
    public void testProtoContactMoved(
            @Injectable ProtoContactEvent evt,
            @Injectable MetaContact newMetaContact,
            @Injectable Contact newBGContact,
            @Injectable OperationSetServerStoredContactInfo opSetNew,
            @Injectable ProtocolProviderService newProviderBG,
            @Injectable Contact newContact,
            @Injectable ProtocolProviderService provider,
            @Injectable MetaContact oldParent) {
                
        // New Meta Contact Event
        metaProtoContactEventExpectations(evt, newMetaContact, newContact, oldParent, provider); 
        
        // Add protocol contact to contact merge listener map before move
        new Expectations() {{
           newMetaContact.getMetaUID();
           result = newMetaContactUID;
           oldParent.getMetaUID();
           result = oldMetaContactUID;
           oldParent.getIMContact();
           result = null;
           newProviderBG.getOperationSet(OperationSetServerStoredContactInfo.class);
           result = opSetNew;
           newBGContact.getDisplayName();
           result = "dummy bg friend";
        }};
        
        // Add contacts to meta contact
        new Expectations() {{
           newMetaContact.getPersonalContact();
           result = null;
           newMetaContact.getBGContact();
           result = newBGContact;
           newMetaContact.getIMContact();
           result = null;
           newBGContact.getProtocolProvider();
           result = newProviderBG;
        }};
        
        ContactExpectations.addExpectationsForEmailDetails(newBGContact, opSetNew, "dummy@host.com");
        ContactExpectations.addExpectationsForWorkPhoneDetails(newBGContact, opSetNew, "33333322");
        
        // Call the system under test
        contactMergeListener.protoContactMoved(evt);
        
        MultiMap<String, String> imAddressUidMap = (MultiMap<String, String>)getField(contactMergeListener, "mImAddressUidMap");
        // Exactly one UID is expected under the address, so a duplicate entry for 0055 or a stray
        // ffaa entry fails the test.
        Assert.assertEquals(1, imAddressUidMap.get("dummy@host.com").size());
        for (String uid : imAddressUidMap.get("dummy@host.com")) {
            Assert.assertEquals(newMetaContactUID, uid);
        }
        
        HashMap<String, String> UIDMergeStringMap = (HashMap<String, String>)getField(contactMergeListener, "mUIDMergeStringMap");
        Assert.assertEquals("workNumber:+443333-3322|name:dummybgfriend", UIDMergeStringMap.get(newMetaContactUID));
    }
    
    /**
     * Seeds ffaa with a BG contact carrying an email and work number; then fires
     * protoContactRemoved with ffaa as the old parent. The test expects ffaa to have no merge
     * string and the address to have no UIDs afterwards.
     */
    @Test
    public void testProtoContactRemoved(
            @Injectable ProtoContactEvent evt,
            @Injectable MetaContact oldMetaContact,
            @Injectable Contact oldBGContact,
            @Injectable OperationSetServerStoredContactInfo opSetOld,
            @Injectable ProtocolProviderService oldProviderBG,
            @Injectable Contact oldContact,
            @Injectable ProtocolProviderService provider) {
        
       // Old Meta Contact Event
       new Expectations() {{
          evt.getProtoContact();
          result = oldContact;
          evt.getOldParent();
          result = oldMetaContact;
          oldContact.getProtocolProvider();
          result = provider;
          provider.getOperationSet(OperationSetGroupContacts.class);
          result = null;
          oldContact.isPersistent();
          result = true;
       }};
       
       new Expectations() {{
          oldMetaContact.getMetaUID();
          result = oldMetaContactUID;
          oldProviderBG.getOperationSet(OperationSetServerStoredContactInfo.class);
          result = opSetOld;
          oldBGContact.getDisplayName();
          result = "dummy bg friend";
       }};
       
       // Add contacts to meta contact
       new Expectations() {{
          oldMetaContact.getPersonalContact();
          result = null;
          oldMetaContact.getBGContact();
          result = oldBGContact;
          oldMetaContact.getIMContact();
          result = null;
          oldBGContact.getProtocolProvider();
          result = oldProviderBG;
       }};
       
       ContactExpectations.addExpectationsForEmailDetails(oldBGContact, opSetOld, "dummy@host.com");
       ContactExpectations.addExpectationsForWorkPhoneDetails(oldBGContact, opSetOld, "33333322");
       
       // Seeding happens while getBGContact still returns oldBGContact, so both stores get entries
       // for ffaa.
       addMetaContactToContactMergeListener(oldMetaContact);
       
       // Recorded only after seeding; the removal call then runs with this null stub recorded, and
       // the asserts expect both stores emptied for ffaa.
       new Expectations() {{
          // No longer the right number of contacts to match the merge string
          oldMetaContact.getBGContact();
          result = null;
       }};
       
       contactMergeListener.protoContactRemoved(evt);
       
       MultiMap<String, String> imAddressUidMap = (MultiMap<String, String>)getField(contactMergeListener, "mImAddressUidMap");
       // Contact not an IM contact so nothing
       Assert.assertNull(imAddressUidMap.get("dummy@host.com"));
       
       HashMap<String, String> UIDMergeStringMap = (HashMap<String, String>)getField(contactMergeListener, "mUIDMergeStringMap");
       Assert.assertNull(UIDMergeStringMap.get(oldMetaContactUID));
    }
    
    @Test
    public void testProtoContactModified(
            @Injectable ProtoContactEvent evt,
            @Injectable MetaContact modifiedMetaContact,
            @Injectable Contact modifiedContact,
            @Injectable OperationSetServerStoredContactInfo opSet,
            @Injectable ProtocolProviderService modifiedProvider,
            @Injectable ProtocolProviderService provider) {
        
        // Add contact to contact list
        new Expectations() {{
           evt.getNewParent();
           result = modifiedMetaContact;
           evt.getProtoContact();
           result = modifiedContact;
           modifiedContact.getProtocolProvider();
           result = provider;
           modifiedContact.isPersistent();
           result = true;
           modifiedMetaContact.getMetaUID();
           result = oldMetaContactUID;
           modifiedProvider.getOperationSet(OperationSetServerStoredContactInfo.class);
           result = opSet;
           modifiedProvider.getOperationSet(OperationSetGroupContacts.class);
           result = null;
           modifiedContact.getAddress();
           result = "dummy@host.com";
           modifiedContact.getDisplayName();
           result = "dummy bg friend";
        }};            
           
        new Expectations() {{
           metaContactListService.findMetaContactByMetaUID(oldMetaContactUID);
           result = modifiedMetaContact;
           modifiedMetaContact.getPersonalContact();
           result = null;
           modifiedMetaContact.getBGContact();
           result = modifiedContact;
           modifiedMetaContact.getIMContact();
           result = null;
           modifiedContact.getProtocolProvider();
           result = modifiedProvider;
        }};
        
        ContactExpectations.addExpectationsForEmailDetails(modifiedContact, opSet, "dummy@host.com");
        ContactExpectations.addExpectationsForWorkPhoneDetails(modifiedContact, opSet, "33333322");
        
        // Add meta contact to listener maps
        addMetaContactToContactMergeListener(modifiedMetaContact);
       
        // Update the details in the expectations
        new Expectations() {{
           modifiedContact.getAddress();
           result = "newmail@host.com";
           modifiedContact.getDisplayName();
           result = "a brand new name";
        }};
        
        ContactExpectations.addExpectationsForWorkPhoneDetails(modifiedContact, opSet, "12345563");
        ContactExpectations.addExpectationsForEmailDetails(modifiedContact, opSet, "newmail@host.com");
        
        System.err.println(modifiedMetaContact.getBGContact().getAddress() + " ADDRESS");
        
        // run the method
        contactMergeListener.protoContactModified(evt);
        
        MultiMap<String, String> imAddressUidMap = (MultiMap<String, String>)getField(contactMergeListener, "mImAddressUidMap");
        System.err.println(imAddressUidMap);
        Assert.assertNotNull(imAddressUidMap.get("newmail@host.com"));
        Assert.assertEquals(1, imAddressUidMap.get("newmail@host.com").size());
        System.err.println(imAddressUidMap.get("newmail@host.com"));
        for (String uid : imAddressUidMap.get("newmail@host.com")) {
            Assert.assertEquals(oldMetaContactUID, uid);
        }
        
        HashMap<String, String> UIDMergeStringMap = (HashMap<String, String>)getField(contactMergeListener, "mUIDMergeStringMap");
        Assert.assertEquals("workNumber:+1234-5563|name:abrandnewname", UIDMergeStringMap.get(oldMetaContactUID));
    }
    
    /**
     * Seeds ffaa with a BG contact, switches the salt, then checks getState's text. The address
     * hash must map to [ffaa], and ffaa must map back to that hash with a trailing ", ". The
     * hashed merge string must map to [ffaa], and ffaa must map to the hashed merge string.
     */
    @Test
    public void testGetState(
            @Injectable MetaContact metaContact,
            @Injectable Contact contact,
            @Injectable OperationSetServerStoredContactInfo opSet,
            @Injectable ProtocolProviderService provider) {
        
        new Expectations() {{
           metaContact.getMetaUID();
           result = oldMetaContactUID;
           provider.getOperationSet(OperationSetServerStoredContactInfo.class);
           result = opSet;
           contact.getAddress();
           result = "dummy@host.com";
           minTimes = 0;
           contact.getDisplayName();
           result = "dummy bg friend";
           metaContact.getPersonalContact();
           result = null;
           metaContact.getBGContact();
           result = contact;
           metaContact.getIMContact();
           result = null;
           contact.getProtocolProvider();
           result = provider;
        }};
        
        ContactExpectations.addExpectationsForEmailDetails(contact, opSet, "dummy@host.com");
        ContactExpectations.addExpectationsForWorkPhoneDetails(contact, opSet, "33333322");
        
        addMetaContactToContactMergeListener(metaContact);
        
        Hasher.setSalt("0123456789");
        
        String dummyHostHash = Hasher.logHasher("dummy@host.com");
        // Only the values are hashed: the labels "workNumber:" and "|name:" stay plain around the
        // hashes of "+443333-3322" and "dummybgfriend".
        String mergeStringHash = "workNumber:" + Hasher.logHasher("+443333-3322") + "|name:" + Hasher.logHasher("dummybgfriend");
        
        String state = contactMergeListener.getState();
        // Each check passes the state text, a key and the value text the test expects to find
        // paired with that key.
        Assert.assertTrue(StringAssertUtils.menuEntryCheckCaseInsensitive(state, dummyHostHash, "[" +
            oldMetaContactUID + "]"));
        Assert.assertTrue(StringAssertUtils.menuEntryCheckCaseInsensitive(state, oldMetaContactUID, "[" +
            dummyHostHash + ", ]"));
        
        Assert.assertTrue(StringAssertUtils.menuEntryCheckCaseInsensitive(state, mergeStringHash, "[" +
            oldMetaContactUID + "]"));
        Assert.assertTrue(StringAssertUtils.menuEntryCheckCaseInsensitive(state, oldMetaContactUID, mergeStringHash));
    }
    
    /**
     * Fills the merge string store first, then the IM address store, by calling the listener's
     * private methods by name; seeding the same meta contact again re-runs both with whatever
     * stubs are current.
     */
    private void addMetaContactToContactMergeListener(MetaContact metaContact) {
       invoke(contactMergeListener, "updateMergeStringStoreAdded", new Object[] {metaContact} );
       invoke(contactMergeListener, "updateIMStoreAdded", new Object[] {metaContact} );
    }
    
    /**
     * Shared event setup: the event's source is newMetaContact, reporting one contact, no group
     * contact and a persistent child. getContacts returns an iterator over a one-element list
     * holding that child.
     */
    private void metaContactEventExpectations(MetaContactEvent evt, final MetaContact newMetaContact,
      final Contact nextContact) {
        
        // Raw ArrayList whose iterator is created once, when the expectation is recorded.
        final ArrayList nextContacts = new ArrayList();
        nextContacts.add(nextContact);
        
        new Expectations() {{
           evt.getSourceMetaContact();
           result = newMetaContact;
           minTimes = 0;
           newMetaContact.getContactCount();
           result = 1;
           newMetaContact.getGroupContact();
           result = null;
           minTimes = 0;
           nextContact.isPersistent();
           result = true;
           newMetaContact.getContacts();
           result = nextContacts.iterator();
        }};
    }
    
    /**
     * Shared setup for proto contact events: records the new parent, the optional proto contact,
     * the old parent and a persistent contact. The contact's provider returns null for
     * OperationSetGroupContacts.
     */
    private void metaProtoContactEventExpectations(ProtoContactEvent evt, final MetaContact newMetaContact,
            final Contact contact, final MetaContact oldParent, final ProtocolProviderService provider) {
        
        new Expectations() {{
           evt.getNewParent();
           result = newMetaContact;
           evt.getProtoContact();
           result = contact;
           minTimes = 0;
           evt.getOldParent();
           result = oldParent;
           contact.getProtocolProvider();
           result = provider;
           provider.getOperationSet(OperationSetGroupContacts.class);
           result = null;
           contact.isPersistent();
           result = true;
        }};
    }

    /**
     * Reads a private field of an object (what JMockit's removed
     * Deencapsulation.getField did).
     */
    private static Object getField(Object object, String fieldName)
    {
        try
        {
            // getDeclaredField searches only the object's runtime class, so a field declared in a
            // superclass throws NoSuchFieldException, which is rethrown below as
            // IllegalStateException.
            java.lang.reflect.Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls a private method of an object that takes one argument (what
     * JMockit's removed Deencapsulation.invoke did).
     */
    private static Object invoke(Object object, String methodName, Object[] args)
    {
        // Matches on name and parameter count only, not parameter types, so with overloads of
        // equal arity the first method that getDeclaredMethods returns is used.
        for (java.lang.reflect.Method method : object.getClass().getDeclaredMethods())
        {
            if (method.getName().equals(methodName)
                && method.getParameterCount() == args.length)
            {
                try
                {
                    method.setAccessible(true);
                    // An exception thrown inside the private method arrives as
                    // InvocationTargetException, a ReflectiveOperationException, and so surfaces
                    // as IllegalStateException with it as the cause.
                    return method.invoke(object, args);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
        // Reached when no declared method has that name and argument count.
        throw new IllegalStateException("No method " + methodName);
    }
}
