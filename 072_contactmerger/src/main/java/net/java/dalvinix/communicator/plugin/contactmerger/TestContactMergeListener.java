package net.java.dalvinix.communicator.plugin.contactmerger;

import java.util.ArrayList;
import java.util.HashMap;

import mockit.Deencapsulation;
import mockit.Expectations;
import mockit.Injectable;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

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
import net.java.dalvinix.communicator.service.protocol.ContactSkeleton;
import net.java.dalvinix.communicator.service.protocol.OperationSetGroupContacts;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.ContactLogger;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ConfigurationUtilsExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.impl.unittest.StringAssertUtils;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.util.Hasher;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Tests correct functionality of ContactMergeListener. Tests CML updating
 * correctly in response to MetaContact events. Tests expectation of MetaContact
 * events in response to CML activity.
 */

@RunWith(JMockit.class)
public final class TestContactMergeListener
{
    /**
     * Stubbing out class initialization keeps ContactLogger's static setup from running in tests;
     * getLogger is stubbed below to return this mock.
     */
    @Mocked(stubOutClassInitialization = true) ContactLogger contactLogger;
    /**
     * Injectable, so only this instance is mocked and its E.164 stubs apply just to it.
     */
    @Injectable PhoneNumberUtilsService phoneNumberUtilsService;
    
    @Mocked
    ConfigurationServiceImpl configurationService;
    @Mocked
    ResourceManagementServiceImpl resourceManagementService;
    @Mocked ThreadingService threadingService;
    @Mocked ScopedConfigurationService global;
    @Mocked ScopedConfigurationService user;
    @Mocked MetaContactListService metaContactListService;
    @Mocked ProtocolProviderService protocolProviderService;
    @Mocked OperationSetServerStoredContactInfo  opSet;
    
    /**
     * Rebuilt in init, so each test gets its own instance.
     */
    Contact nextContact;
    
    private ContactMergeListener contactMergeListener;

    private ServiceMap serviceMap;
    /**
     * Class representing a contact from a protocol provider.
     * Used instead of a mockup of Contact so that the behaviour of a real
     * non-MetaContact can be simulated.
     */
    private class MockContact extends ContactSkeleton
    {

        /**
         * All contacts can be merged
         * 
         * @return true
         */
        @Override
        public boolean canBeMerged()
        {
            // Every MockContact counts as mergeable, so merge decisions rest only on the details
            // being compared.
            return true;
        }

        /**
         * Returns protocolProviderService
         * 
         * @return protocolProviderService
         */
        @Override
        public ProtocolProviderService getProtocolProvider()
        {
            // As an inner class it returns the test's mocked provider field, so every MockContact
            // shares one provider.
            return protocolProviderService;
        }
    }

    /**
     * The two UIDs must differ, because the listener's maps are keyed by UID.
     */
    private static final String newMetaContactUID = "0055";

    private static final String oldMetaContactUID = "ffaa";

    @Before
    public void init()
    {
        // A fixed salt makes every hash computed during a test repeatable.
        Hasher.setSalt("1234567890");
        initDependencies();
        // Depends on serviceMap, so initDependencies must run first.
        new ServiceUtilsExpectations(this.serviceMap);
        new UtilActivatorExpectations(this.serviceMap);
        // Records configuration behaviour on both the global and the user scoped services.
        ConfigurationServiceExpectations.record(this.configurationService, this.global, this.user);
        
        new Expectations()
        {
            {
                ContactLogger.getLogger();
                result = contactLogger;
                // minTimes = 0 makes this call optional. Without it, a test that never logs would
                // fail the recorded expectation.
                minTimes = 0;
                // stub E.164 formatting of the test numbers
                phoneNumberUtilsService
                    .formatNumberToE164("33333322");
                // Stubbed so the formatted number is known. The merge strings below expect exactly
                // this form.
                result = "+443333-3322";
                minTimes = 0;
                
                phoneNumberUtilsService
                    .formatNumberToE164("12345563");
                result = "+1234-5563";
                minTimes = 0;
            }
        };

        // A MockContact, not a mock, so canBeMerged really returns true and its provider is the
        // mocked field.
        nextContact = new MockContact();

        // Recorded before the listener is built, so anything its constructor looks up through
        // these utilities is already covered.
        new ConfigurationUtilsExpectations(this.serviceMap);
        // A new listener per test, so its maps start empty and tests do not see each other's
        // entries.
        contactMergeListener = new ContactMergeListener(metaContactListService);
    }

    /**
     * Only services put here are found through the service lookups recorded in init.
     */
    public void initDependencies()
    {
        this.serviceMap = new ServiceMap();
        this.serviceMap.put(configurationService);
        this.serviceMap.put(phoneNumberUtilsService);
        this.serviceMap.put(resourceManagementService);
        this.serviceMap.put(threadingService);
    }
    
    /**
     * Test the addition of a new managed IMContact to an existing MetaContact with
     * an existing personal contact and BGContact.
     * 
     * Existing and new contacts with the same IMAddress should be merged.
     * 
     * N.b. personal and BGContact details are deliberately set up to be similar
     * instead of likely to be different. Test verifies only presence of IMAddress
     * as key characteristic in this context.
     * 
     * 
     * @param metaContact existing meta contact
     * @param contact existing personal contact
     * @param contact2 existing BG contact
     * @param provider1 Mockup provider connected to existing personal contact
     * @param provider2 Mockup provider connected to existing BG contact
     * @param opSetPersistent1 Mockup operation set for personal provider
     * @param opSetPersistent2 Mockup operation set for BG provider
     * @param evt Event fired when new contact merges with old contacts
     * @param newMetaContact MetaContact corresponding to the new managed contact 
     * which merged with the old contacts
     * @param newContact New managed contact which merged with the old contacts
     */
    @Test
    public void testMetaContactAddedIM(@Injectable MetaContact metaContact,
        @Injectable Contact contact, @Injectable Contact contact2,
        @Injectable ProtocolProviderService provider1,
        @Injectable ProtocolProviderService provider2,
        @Injectable OperationSetServerStoredContactInfo opSetPersistent1,
        @Injectable OperationSetServerStoredContactInfo opSetPersistent2,
        @Injectable MetaContactEvent evt,
        @Injectable MetaContact newMetaContact,
        @Injectable Contact newContact)
    {     
        // The added meta contact reports one contact, nextContact.
        metaContactEventExpectations(evt,newMetaContact, nextContact);

        new Expectations()
        {
            {
                
                provider1.getOperationSet(OperationSetServerStoredContactInfo.class);
                result = opSetPersistent1;
                
                provider2.getOperationSet(OperationSetServerStoredContactInfo.class);
                result = opSetPersistent2;

                newContact.getAddress();
                result ="dummy@host.com";

                contact2.getAddress();
                result ="dummy@host.com";

                contact.getAddress();
                result ="dummy@host.com";

                newMetaContact.getMetaUID();
                result =newMetaContactUID;
                metaContactListService.findMetaContactByMetaUID(oldMetaContactUID);
                result = metaContact;
                metaContactListService.findMetaContactByMetaUID(newMetaContactUID);
                result = newMetaContact;
                
                newContact.isResolved();
                result=true;
                
                metaContact.getContactCount();
                result=2;

                metaContact.getMetaUID();
                result= oldMetaContactUID;

                // The existing meta contact has no IM contact, so only the new one carries an IM
                // contact.
                metaContact.getIMContact();
                result = null;
    
                contact.getDisplayName();
                result = "dummy bgpersonal friend";

                contact2.getDisplayName();
                result = "dummy bgpersonal friend";
            }

        };
        // The new meta contact holds nothing but its IM contact, newContact, and the list service
        // maps it back to newMetaContact.
        new Expectations()
        {
            {
                newMetaContact.getPersonalContact();
                result = null;

                newMetaContact.getBGContact();
                result = null;
                
                newMetaContact.getIMContact();
                result = newContact;
                
                metaContactListService.findMetaContactByContact(newContact);
                result = newMetaContact;
                
            }
        };
        
        ContactExpectations.addExpectationsForMetaContactProviders
        (metaContactListService,metaContact, contact, contact2, null, provider1, provider2, null);
        
        // Both existing contacts get the same raw work number, so their merge strings match.
        ContactExpectations.addExpectationsForWorkPhoneDetails
        (contact2, opSetPersistent2, "33333322");   

        ContactExpectations.addExpectationsForWorkPhoneDetails
        (contact, opSetPersistent1, "33333322");   
                
        ContactExpectations.addExpectationsForEmailDetails
        (contact, opSetPersistent1, "dummy@host.com");
        
        // Stores the existing meta contact in the listener before the event, as if it had been
        // added earlier.
        addMetaContactToContactMergeListener(metaContact);
        
        contactMergeListener.metaContactAdded(evt);

        new Verifications()
        {
            {
                // All three contacts must end up in the existing meta contact, which has the same
                // address and work number.
                metaContactListService.moveContact(contact2, metaContact);
                metaContactListService.moveContact(contact, metaContact);
                metaContactListService.moveContact(newContact, metaContact);
                
            }
        };
        
    }

    /**
     * Test the addition of a new BGContact to an existing MetaContact with BGContact
     * and personal contact.
     * 
     * Existing and new contacts with the same workNumber should be merged.
     * 
     * N.b. personal details are deliberately set up to be similar to BGDetails instead
     * of likely to differ. Test verifies only on the details which will determine
     * merging.
     * 
     * @param metaContact existing meta contact
     * @param contact existing personal contact
     * @param provider1 Mockup provider connected to existing personal contact
     * @param opSetPersistent1 Mockup operation set for personal provider
     * @param evt Event fired when new contact merges with old contacts
     * @param newMetaContact MetaContact corresponding to the new BG contact 
     * which merged with the old contacts
     * @param newContact New BG contact which merged with the old contacts
     * @param provider2 Mockup provider connected to new BGContact
     * @param opSetPersistent2 Mockup operation set for BG provider
     */
    @Test
    public void testMetaContactAddedBG(@Injectable MetaContact metaContact,
        @Injectable Contact contact,
        @Injectable ProtocolProviderService provider1,
        @Injectable OperationSetServerStoredContactInfo opSetPersistent1,
        @Injectable MetaContactEvent evt, @Injectable MetaContact newMetaContact,
        @Injectable Contact newContact,
        @Injectable ProtocolProviderService provider2,
        @Injectable OperationSetServerStoredContactInfo opSetPersistent2)
    {
                
        // The new BG contact's meta contact holds only this one contact.
        metaContactEventExpectations(evt, newMetaContact, nextContact);

        new Expectations()
        {
            {
                
                provider1.getOperationSet(OperationSetServerStoredContactInfo.class);
                result = opSetPersistent1;

                contact.getAddress();
                result ="dummy@host.com";

                metaContactListService.findMetaContactByMetaUID(oldMetaContactUID);
                result = metaContact;

                metaContact.getContactCount();
                result=2;
                
                contact.getDisplayName();
                result = "dummy bgpersonal friend";

                metaContact.getMetaUID();
                result=oldMetaContactUID;
            }

        };
        
        ContactExpectations.addExpectationsForMetaContactPersonalContact
        (metaContactListService ,metaContact,contact, provider1);
        
        ContactExpectations.addExpectationsForWorkPhoneDetails(contact, opSetPersistent1, "33333322");
        
        // Stores the old meta contact before the new contact's details are recorded.
        addMetaContactToContactMergeListener(metaContact);
        
        
        new Expectations()
        {
            {
                provider2.getOperationSet(OperationSetServerStoredContactInfo.class);
                result = opSetPersistent2;
                                
                newContact.getAddress();
                result ="dummy@host.com";

                metaContactListService.findMetaContactByMetaUID(newMetaContactUID);
                result = newMetaContact;

                newMetaContact.getContactCount();
                result=1;

                newContact.getDisplayName();
                result = "dummy bgpersonal friend";

                newMetaContact.getMetaUID();
                result=newMetaContactUID;
            }
        };
        
        ContactExpectations.addExpectationsForMetaContactBGContact
        (metaContactListService,newMetaContact,newContact, provider2);
        
        // Uses the same work number as the existing personal contact, which is what makes the new
        // contact merge.
        ContactExpectations.addExpectationsForWorkPhoneDetails(newContact, opSetPersistent2, "33333322");
        contactMergeListener.metaContactAdded(evt);

        new Verifications()
        {
            {
                // Both contacts end up in the old meta contact, not the new one.
                metaContactListService.moveContact(contact, metaContact);
                metaContactListService.moveContact(newContact, metaContact);
            }
        };
    }
    
    /**
     * Test unmerging of contacts when 
     * 
     * 1) oldmeta has been split into two MetaContacts:
     * newmeta corresponding to non-merged contacts and mergedmeta corresponding to contacts that have
     * merged.
     * 
     * 2) contact added to newmeta causes further merging - thus first unmerging is undone.
     * 
     * In reality, the functions involved assume scenario's 1) and 2) are not interrupted by other
     * merging activity. Here we cannot test this without loss of generality.
     * 
     * @param mergedMetaContact contacts that have merged from
     * existing metacontact, oldmeta
     * @param mergedContact merged BG contact
     * @param mergedProvider provider of merged BG Contact
     * @param mergedOpSet operation set shared by the merged and unmerged providers
     * @param mergedEvt event fired in response to merging of mergedContact
     * @param newMetaContact contacts that were unmerged from existing
     * meta contact
     * @param newContact unmerged BG Contact
     * @param newProvider provider of unmerged BG Contact
     * @param newEvt event fired in response to unmerging of newContact from oldmeta
     * into newMeta contact
     * @param contact existing personal contact
     * @param provider1 Mockup provider connected to existing personal contact
     * @param opSetPersistent1 Mockup operation set for personal provider
     * @param oldMetaContact existing meta contact, oldmeta
     */
    @Test
    public void testMetaContactAddedUnmerge(
        @Injectable MetaContact oldMetaContact,
        @Injectable Contact contact,
        @Injectable ProtocolProviderService provider1,
        @Injectable OperationSetServerStoredContactInfo opSetPersistent1,
        
        @Injectable MetaContactEvent mergedEvt,
        @Injectable MetaContact mergedMetaContact,
        @Injectable Contact mergedContact,
        @Injectable ProtocolProviderService mergedProvider,
        @Injectable OperationSetServerStoredContactInfo mergedOpSet,
        
        @Injectable MetaContactEvent newEvt,
        @Injectable MetaContact newMetaContact,
        @Injectable Contact newContact,
        @Injectable ProtocolProviderService newProvider)
    {
        
        // A UID distinct from both fixed UIDs, so the merged meta contact has its own entry.
        String alreadyMergedUID = "0f0f";
        ArrayList nextContacts = new ArrayList();
        nextContacts.add(nextContact);
        
        new Expectations()
        {
            {
                mergedEvt.getSourceMetaContact();
                result = newMetaContact;
                minTimes = 0;

                newMetaContact.getContactCount();
                result=1;
                
                newMetaContact.getGroupContact();
                result=null;
                minTimes =0;
                
                mergedMetaContact.getIMContact();
                result=null;

                oldMetaContact.getIMContact();
                result=null;

                newMetaContact.getIMContact();
                result=null;
                
                provider1.getOperationSet(OperationSetServerStoredContactInfo.class);
                result = opSetPersistent1;

                metaContactListService.findMetaContactByMetaUID(oldMetaContactUID);
                result = oldMetaContact;

                oldMetaContact.getContactCount();
                result=2;

                contact.getDisplayName();
                result = "dummy bgpersonal friend";

                oldMetaContact.getMetaUID();
                result=oldMetaContactUID;

            }

        };
        ContactExpectations.addExpectationsForWorkPhoneDetails(contact, opSetPersistent1, "33333322");
        // First stores the old meta contact while only its personal contact is recorded.
        addMetaContactToContactMergeListener(oldMetaContact);
        
        new Expectations()
        {
            {                
                mergedProvider.getOperationSet(OperationSetServerStoredContactInfo.class);
                result = mergedOpSet;

                mergedContact.getDisplayName();
                result = "dummy bgpersonal friend";

                mergedMetaContact.getMetaUID();
                result=alreadyMergedUID;
                

            }

        };
        
        ContactExpectations.addExpectationsForWorkPhoneDetails(mergedContact, mergedOpSet, "33333322");     
        
        new Expectations()
        {
            {
              
                oldMetaContact.getPersonalContact();
                result=contact;

                oldMetaContact.getBGContact();
                result=mergedContact;
                
                oldMetaContact.getIMContact();
                result=null;

                contact.getProtocolProvider();
                result=provider1;
                
                mergedContact.getProtocolProvider();
                result=mergedProvider;
            }

        };
       
        // Seeded a second time now that the BG contact is visible. This stores the state in which
        // the old meta contact holds both the personal and the merged BG contact.
        addMetaContactToContactMergeListener(oldMetaContact);
        // Stored under alreadyMergedUID, so the listener already knows about the merged meta
        // contact when the new event arrives.
        addMetaContactToContactMergeListener(mergedMetaContact);
        
        
        new Expectations()
        {
            {
                newProvider.getOperationSet(OperationSetServerStoredContactInfo.class);
                // The new provider returns the same operation set as the merged provider, so the
                // new contact's details are looked up on that shared set.
                result = mergedOpSet;
                
                metaContactListService.findMetaContactByMetaUID(newMetaContactUID);
                result = newMetaContact;

                newMetaContact.getContactCount();
                result=2;

                newContact.getDisplayName();
                result = "dummy bgpersonal friend";

                newMetaContact.getMetaUID();
                result=newMetaContactUID;
                
                newMetaContact.getPersonalContact();
                result=null;
                
                newMetaContact.getBGContact();
                result=newContact;
                
                newMetaContact.getIMContact();
                result=null;
                
                newContact.getProtocolProvider();
                result=newProvider;
            }

        };
        // Gives the new contact the same work number, so adding it triggers the further merging
        // that undoes the first unmerge.
        ContactExpectations.addExpectationsForWorkPhoneDetails(newContact, mergedOpSet, "33333322");
        
        metaContactEventExpectations(newEvt,newMetaContact, nextContact);
  
        contactMergeListener.metaContactAdded(newEvt);
        
        new Verifications()
        {{
            
            // The cast picks the moveContact overload that takes a MetaContactGroup. Only the fact
            // that mergedContact is moved is checked, not which group it goes to.
            metaContactListService.moveContact(mergedContact,(MetaContactGroup)any);
            
        }};
    }

    /**
     * Test that information about a contact is correctly removed when a
     * metacontact is removed
     * @param evt the event indicating metacontact removal
     * @param metaContact the metacontact about to be removed
     * @param contact the contact about to be removed
     * @param contact2 mockup contact returned by the metacontact's contacts
     * @param mockProtocolProviderService provider corresponding to
     * contact
     * @param mockOperationSetPersistentPresence opSetpersistent corresponding to
     * contact & provider
     */
    @Test
    public void testMetaContactRemovedBG(@Injectable MetaContactEvent evt,
        @Injectable MetaContact metaContact,
        @Injectable Contact contact,
        @Injectable Contact contact2,
        @Injectable ProtocolProviderService mockProtocolProviderService,
        @Injectable OperationSetServerStoredContactInfo mockOperationSetPersistentPresence)
    {

        metaContactEventExpectations(evt, metaContact, contact2);

        new Expectations()
        {
            {
            
                mockProtocolProviderService.getOperationSet(OperationSetServerStoredContactInfo.class);
                result = mockOperationSetPersistentPresence;
                
                // getAddress may not be called at all
                contact.getAddress();
                result ="dummy@host.com";                
                minTimes = 0;

                // This meta contact is stored under newMetaContactUID.
                metaContact.getMetaUID();
                result=newMetaContactUID;

                contact.getDisplayName();
                result = "dummy bgpersonal friend";

                metaContact.getPersonalContact();
                result = null;

                metaContact.getBGContact();
                result = contact;

                metaContact.getIMContact();
                result= null;

                contact.getProtocolProvider();
                result = mockProtocolProviderService;

            }

        };
        ContactExpectations.addExpectationsForWorkPhoneDetails
        (contact, mockOperationSetPersistentPresence, "33333322");
        // Stores the meta contact so that removal has entries to delete.
        addMetaContactToContactMergeListener(metaContact);

        contactMergeListener.metaContactRemoved(evt);
        
        // Reads the private field by name. Renaming it fails this test only at run time, not at
        // compile time.
        MultiMap<String, String> imAddressUidMap =
            (MultiMap<String, String>) Deencapsulation.getField(
                contactMergeListener, "mImAddressUidMap");
        // Removal must drop the address key entirely: get returns null, not an empty collection.
        Assert.assertNull(imAddressUidMap.get("dummy@host.com"));
        
        HashMap<String, String> UIDMergeStringMap =
            (HashMap<String, String>) Deencapsulation.getField(
                contactMergeListener, "mUIDMergeStringMap");

        Assert.assertNull(UIDMergeStringMap.get(newMetaContactUID));
       
    }

    /**
     * Tests that a contact that has been moved is correctly recorded in the
     * relevant ContactMergeListener structures.
     * 
     * Tests protoContactMoved()
     * 
     * @param evt the event indicating a contact has been moved
     * @param metaContact2 the metacontact the contact has moved to
     * @param contact the BG contact of the new metacontact
     * @param mockOperationSetPersistentPresence opSetpersistent corresponding to
     * contact & provider
     * @param mockProtocolProviderService2 provider of the BG contact
     * @param contact2 the contact that is moved
     * @param mockProtocolProviderService provider of the moved contact
     * @param metaContact the metacontact the contact is about to move from
     */
    @Test
    public void testProtoContactMoved(@Injectable ProtoContactEvent evt,
        @Injectable MetaContact metaContact2,
        @Injectable Contact contact,
        @Injectable OperationSetServerStoredContactInfo mockOperationSetPersistentPresence,
        @Injectable ProtocolProviderService mockProtocolProviderService2,
        @Injectable Contact contact2,
        @Injectable ProtocolProviderService mockProtocolProviderService,
        @Injectable MetaContact metaContact)
    {

        // The contact moves from metaContact to metaContact2.
        metaProtoContactEventExpectations(evt, metaContact2, contact2,
            metaContact, mockProtocolProviderService);

        new Expectations()
        {
            {

                evt.getProtoContact();
                MockContact contact1 = new MockContact();
                result = contact1;

                // contact1 is a MockContact, so this records on the class-level mocked provider.
                // Reporting no group contacts operation set keeps the moved contact on the
                // ordinary path.
                contact1.getProtocolProvider()
                    .getOperationSet(OperationSetGroupContacts.class);
                result = null;

                metaContact2.getMetaUID();
                result=newMetaContactUID;

                metaContact.getMetaUID();
                result=oldMetaContactUID;

                metaContact.getIMContact();
                result=null;

                mockProtocolProviderService2.getOperationSet(OperationSetServerStoredContactInfo.class);
                result= mockOperationSetPersistentPresence;
               

                contact.getDisplayName();
                result="dummy bg friend";
            }
        };
        
        new Expectations()
        {
            {

                metaContact2.getPersonalContact();
                result=null;
                
                metaContact2.getBGContact();
                result=contact;
                
                metaContact2.getIMContact();
                result=null;

                contact.getProtocolProvider();
                result=mockProtocolProviderService2;
            }

        };
        
        ContactExpectations.addExpectationsForEmailDetails(contact, mockOperationSetPersistentPresence, "dummy@host.com");
        ContactExpectations.addExpectationsForWorkPhoneDetails(contact, mockOperationSetPersistentPresence, "33333322");
                
        contactMergeListener.protoContactMoved(evt);

        MultiMap<String, String> imAddressUidMap =
            (MultiMap<String, String>) Deencapsulation.getField(
                contactMergeListener, "mImAddressUidMap");

        // Exactly one UID must remain for the address, the destination's, so the source UID is
        // gone.
        Assert.assertEquals(1, imAddressUidMap.get("dummy@host.com").size());
        for (String uid : imAddressUidMap.get("dummy@host.com"))
        {
            Assert.assertEquals(newMetaContactUID, uid);
        }

        HashMap<String, String> UIDMergeStringMap =
            (HashMap<String, String>) Deencapsulation.getField(
                contactMergeListener, "mUIDMergeStringMap");
        
        // Shows how the merge string is built. Raw "33333322" is stubbed to "+443333-3322", and
        // "dummy bg friend" loses its spaces to become "dummybgfriend". The work number comes
        // first and is joined to the name by "|".
        Assert.assertEquals("workNumber:+443333-3322|name:dummybgfriend", UIDMergeStringMap.get(newMetaContactUID));
        
    }
    
    /**
     * Tests that a contact that has been removed is correctly removed
     * from the relevant ContactMergeListener structures.
     * 
     * Tests protoContactRemoved()
     * 
     * @param evt the event indicating a contact has been removed
     * @param metaContact the metacontact containing the removed contact
     * @param contact the contact about to be removed
     * @param mockOperationSetPersistentPresence opSetpersistent corresponding to
     * contact & provider
     * @param mockProtocolProviderService provider of the contact
     */
    @Test
    public void testProtoContactRemoved(@Injectable ProtoContactEvent evt,
        @Injectable MetaContact metaContact,
        @Injectable Contact contact,
        @Injectable OperationSetServerStoredContactInfo mockOperationSetPersistentPresence,
        @Injectable ProtocolProviderService mockProtocolProviderService)
    {

        new Expectations()
        {
            {
                evt.getProtoContact();
                MockContact contact2 = new MockContact();
                result = contact2;

                contact2.getProtocolProvider()
                    .getOperationSet(OperationSetGroupContacts.class);
                result = null;

                evt.getOldParent();
                result=metaContact;
                
                metaContact.getMetaUID();
                result=oldMetaContactUID;
                
                mockProtocolProviderService.getOperationSet(OperationSetServerStoredContactInfo.class);
                result = mockOperationSetPersistentPresence;
                
                contact.getDisplayName();
                result="dummy bg friend";
                                
                metaContact.getPersonalContact();
                result=null;

               metaContact.getBGContact();
                result=contact;

                metaContact.getIMContact();
                result=null;

                contact.getProtocolProvider();
                result=mockProtocolProviderService;

            }
        };
        
        ContactExpectations.addExpectationsForEmailDetails(contact, mockOperationSetPersistentPresence, "dummy@host.com");
        ContactExpectations.addExpectationsForWorkPhoneDetails(contact,mockOperationSetPersistentPresence,"33333322");
        // Stored while the BG contact is still present.
        addMetaContactToContactMergeListener(metaContact);
          
        new Expectations()
        {
            {
                // From here on the meta contact has no BG contact, as after the removal.
                metaContact.getBGContact(); result=null;
            }
        };
        
        contactMergeListener.protoContactRemoved(evt);
        
        MultiMap<String, String> imAddressUidMap =
            (MultiMap<String, String>) Deencapsulation.getField(
                contactMergeListener, "mImAddressUidMap");
        // Once the only contact with this address is removed, the key must be gone entirely.
        Assert.assertNull(imAddressUidMap.get("dummy@host.com"));
        
        HashMap<String, String> UIDMergeStringMap =
            (HashMap<String, String>) Deencapsulation.getField(
                contactMergeListener, "mUIDMergeStringMap");

        Assert.assertNull(UIDMergeStringMap.get(oldMetaContactUID));
    }
    
    /**
     * Tests update of ContactMergeListener record upon update of MetaContact
     * details.
     * @param evt the event indicating a contact has been modified
     * its details have changed and so whether or not it is
     * mergeable.
     * @param metaContact the metacontact whose details have been modified
     * @param contact the contact whose details have been modified
     * @param mockOperationSetPersistentPresence opSetpersistent corresponding to
     * contact & provider
     * @param mockProtocolProviderService1 provider of the contact as reached
     * through the metacontact
     * @param mockProtocolProviderService2 provider first recorded for the contact
     */
    @Test
    public void testProtoContactModified(@Injectable ProtoContactEvent evt,
        @Injectable MetaContact metaContact,
        @Injectable Contact contact,
        @Injectable OperationSetServerStoredContactInfo mockOperationSetPersistentPresence,
        @Injectable ProtocolProviderService mockProtocolProviderService1,
        @Injectable ProtocolProviderService mockProtocolProviderService2)

    {
        new Expectations()
        {
            {
                evt.getNewParent();
                result=metaContact;

                evt.getProtoContact();
                MockContact contact1 = new MockContact();
                result = contact1;
                
                contact1.getProtocolProvider()
                    .getOperationSet(OperationSetGroupContacts.class);
                result = null;
                
                contact.getProtocolProvider(); result = mockProtocolProviderService2;
                metaContact.getMetaUID(); result= oldMetaContactUID;
                
                mockProtocolProviderService1.
                    getOperationSet(OperationSetServerStoredContactInfo.class);
                result=mockOperationSetPersistentPresence;
                
                contact.getAddress(); result="dummy@host.com";
                contact.getDisplayName(); result="dummy bg friend";
                
                metaContactListService.findMetaContactByMetaUID(oldMetaContactUID);
                result=metaContact;

                metaContact.getPersonalContact();
                result = null;

                metaContact.getBGContact();
                result= contact;

                metaContact.getIMContact();
                result= null;

                contact.getProtocolProvider();
                result = mockProtocolProviderService1;

           }
        };
        
        ContactExpectations.addExpectationsForEmailDetails(contact, mockOperationSetPersistentPresence, "dummy@host.com");
        
        ContactExpectations.addExpectationsForWorkPhoneDetails
        (contact, mockOperationSetPersistentPresence, "33333322");
               
        addMetaContactToContactMergeListener(metaContact);
         
        // Recorded after the meta contact is stored. Later calls see the changed address and name,
        // so the listener has old state to update, not a fresh entry.
        new Expectations()
        {{
            contact.getAddress();
            result = "newmail@host.com";

            contact.getDisplayName();
            result = "a brand new name";
        
        }};
        
        ContactExpectations.addExpectationsForWorkPhoneDetails
        (contact, mockOperationSetPersistentPresence, "12345563");
        
        
        ContactExpectations.addExpectationsForEmailDetails(contact, mockOperationSetPersistentPresence, "newmail@host.com");
        System.err.println((metaContact.getBGContact().getAddress())+" ADDRESS");
        contactMergeListener.protoContactModified(evt);

        MultiMap<String, String> imAddressUidMap =
            (MultiMap<String, String>) Deencapsulation.getField(
                contactMergeListener, "mImAddressUidMap");

        System.err.println(imAddressUidMap);

        // Checked before the size so that a missing key fails here with a clear message.
        Assert.assertNotNull(imAddressUidMap.get("newmail@host.com"));

        // The new address maps only to this meta contact's UID.
        Assert.assertEquals(1, imAddressUidMap.get("newmail@host.com").size());
        System.err.println(imAddressUidMap.get("newmail@host.com"));
        for (String uid : imAddressUidMap.get("newmail@host.com"))
        {
            Assert.assertEquals(oldMetaContactUID, uid);
        }

        HashMap<String, String> UIDMergeStringMap =
            (HashMap<String, String>) Deencapsulation.getField(
                contactMergeListener, "mUIDMergeStringMap");
        
        // After the update, "12345563" becomes "+1234-5563" and "a brand new name" becomes
        // "abrandnewname". The old merge string for this UID must have been replaced, not kept
        // alongside.
        Assert.assertEquals
        ("workNumber:+1234-5563|name:abrandnewname", UIDMergeStringMap.get(oldMetaContactUID));
        
    }
    
    /**
     * Tests the getState() method of ContactMergeListener.
     * This method explicitly tests that a single item has been correctly
     * recorded in both situations where an integral aspect is the determinant
     * (IMAddress) and where this aspect is the value (UID).
     * 
     * @param metaContact the metacontact containing the first merged chosen record
     * @param contact the contact first entered into the metacontact tested
     * @param mockOperationSetPersistentPresence opSetpersistent corresponding to
     * contact & provider
     * @param mockProtocolProviderService1 provider of the contact
     */
    @Test
    public void testGetState(@Injectable MetaContact metaContact,
        @Injectable Contact contact,
        @Injectable OperationSetServerStoredContactInfo mockOperationSetPersistentPresence,
        @Injectable ProtocolProviderService mockProtocolProviderService1)
    {

        new Expectations()
        {
            {
                metaContact.getMetaUID();
                result = oldMetaContactUID;
                
                mockProtocolProviderService1.getOperationSet(OperationSetServerStoredContactInfo.class);
                result=mockOperationSetPersistentPresence;
                
                contact.getAddress();
                result = "dummy@host.com";
                minTimes =0;
                
                contact.getDisplayName();
                result="dummy bg friend";

                metaContact.getPersonalContact();
                result = null;

                metaContact.getBGContact();
                result= contact;

                metaContact.getIMContact();
                result= null;

                contact.getProtocolProvider();
                result = mockProtocolProviderService1;            
            }

        };
        
        ContactExpectations.addExpectationsForEmailDetails(contact, mockOperationSetPersistentPresence, "dummy@host.com");
        ContactExpectations.addExpectationsForWorkPhoneDetails(contact, mockOperationSetPersistentPresence,
            "33333322");   

        addMetaContactToContactMergeListener(metaContact);

        // The expected hashes are computed under this second salt after the contact was stored, so
        // these assertions hold only if getState hashes the stored values when it is called rather
        // than when they were added.
        Hasher.setSalt("0123456789");
        String dummyHostHash = Hasher.logHasher("dummy@host.com");
        // Only the values are hashed. The "workNumber:" and "|name:" keys stay readable, so the
        // merge string keeps its layout in the state dump.
        String mergeStringHash = "workNumber:" + Hasher.logHasher("+443333-3322") + 
            "|name:" + Hasher.logHasher("dummybgfriend");
        
        String state = contactMergeListener.getState();
        // Expects the hashed address to map to the UID in brackets, in the same form as a printed
        // single-element list.
        Assert.assertTrue(StringAssertUtils.menuEntryCheckCaseInsensitive(state, dummyHostHash, "[" + oldMetaContactUID + "]"));
        // The reverse entry maps the UID to its addresses, and the expected text keeps a trailing
        // ", " after the hashed address, so a change to that separator breaks this check.
        Assert.assertTrue(StringAssertUtils.menuEntryCheckCaseInsensitive(state, oldMetaContactUID, "[" + dummyHostHash + ", ]"));
        Assert.assertTrue(StringAssertUtils.menuEntryCheckCaseInsensitive(state, mergeStringHash, "[" + oldMetaContactUID + "]"));
        // The UID maps to exactly one merge string, unlike the address map, which holds a
        // bracketed collection.
        Assert.assertTrue(StringAssertUtils.menuEntryCheckCaseInsensitive(state, oldMetaContactUID, mergeStringHash));
    }
    
    /**
     * First adds the contact to the appropriate structures of
     * ContactMergeListener as determined by
     * ContactMergeListener.metaContactAdded. This simulates real operation. All
     * functions added are private; to add the contact to these structures,
     * private functions must be called directly; it is considered that choosing
     * another function to force the addition of the contact to these structures
     * would more obfuscate the action.
     * 
     * @param metaContact the MetaContact to be added to ContactMergeListener
     */
    private void addMetaContactToContactMergeListener(MetaContact metaContact)
    {
        // Calls private methods by name, so renaming or re-typing them fails only at run time.
        // Both stores are filled: the merge string store first, then the IM store.
        Deencapsulation.invoke(contactMergeListener,
            "updateMergeStringStoreAdded", metaContact);
        
        Deencapsulation.invoke(contactMergeListener,
            "updateIMStoreAdded", metaContact);
        
    }
    /**
     * Sets up the expectations for a metaContactEvent concerning the addition or
     * removal of a contact to or from a metacontact.
     * 
     * @param evt the metacontactEvent whose behaviour in terms of
     * getSourceMetaContact() is to be mocked
     * @param newMetaContact the metacontact added or removed by the event
     * @param nextContact the contact returned by the metacontact's contacts
     */
    private void metaContactEventExpectations(MetaContactEvent evt,
        MetaContact newMetaContact, Contact nextContact)
    {
    
        ArrayList nextContacts = new ArrayList();
        nextContacts.add(nextContact);
        new Expectations()
        {
            {
                evt.getSourceMetaContact();
                result = newMetaContact;
                minTimes = 0;

                // The event's meta contact holds exactly one contact.
                newMetaContact.getContactCount();
                result=1;

                newMetaContact.getGroupContact();
                // No group contact, so the event is handled as an ordinary meta contact.
                result=null;
                minTimes =0;

                newMetaContact.getContacts();
                // Builds a new list on each call because an iterator can only be walked once. One
                // list shared across events would come back empty for the second event.
                result=nextContacts.iterator();
            }
        };

    }
    private void metaProtoContactEventExpectations(ProtoContactEvent evt,
    MetaContact newMetaContact, Contact contact,MetaContact oldParent,
    ProtocolProviderService protocolProvider)
    {
    
        new Expectations()
        {{
                evt.getNewParent();
                result= newMetaContact;
                                
                evt.getProtoContact();
                result=contact;
                // Optional, because some handlers may not ask the event for its contact.
                minTimes =0;

                evt.getOldParent();
                result=oldParent;
                
                contact.getProtocolProvider();
                result=protocolProvider;
                
            }
        };

    }
    
}
