/*
 * Checks that Messenger.findContactsBySigninName maps a sign-in name to a single contact, for both
 * a SIP and a Jabber provider. Before each test, two metacontacts are recorded on a mocked contact
 * list, each holding one SIP and one Jabber contact. A mocked ServiceUtils lookup hands that list
 * to Messenger.start. Lookups are tried three ways: with a company e-mail that the list resolves
 * by e-mail, with each contact's own address, and with an address belonging to the other provider.
 */
package net.java.dalvinix.communicator.plugin.msofficecomm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mockit.Expectations;
import mockit.Mocked;

import net.java.dalvinix.communicator.impl.protocol.jabber.ProtocolProviderServiceJabberImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetPresence;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class TestMessenger
{

  MessengerContact messengerContact;

  @Mocked
  BundleContext bundleContext;
  /**
   * stubOutClassInitialization keeps the static initializer of the SIP provider class from running
   * while it is mocked.
   */
  @Mocked(stubOutClassInitialization=true)
  ProtocolProviderServiceSipImpl sipPPS;
  @Mocked
  ProtocolProviderServiceJabberImpl jabberPPS;
  @Mocked
  OperationSetPresence presenceOpSet;
  @Mocked
  MetaContactListService metaContactList;
  @Mocked
  MetaContact metaContactTom;
  @Mocked
  MetaContact metaContactNick;
  @Mocked
  Contact sipContactTom;
  @Mocked
  Contact sipContactNick;
  @Mocked
  Contact jabberContactTom;
  @Mocked
  Contact jabberContactNick;

  /**
   * Backing lists for the iterators handed out by the mocked contact list and metacontacts; each
   * contact list holds the Jabber contact first, then the SIP contact.
   */
  List<MetaContact> metaContacts = new ArrayList<MetaContact>();
  List<Contact> tomContacts = new ArrayList<Contact>();
  List<Contact> nickContacts = new ArrayList<Contact>();

  /**
   * Records the contact data, stubs the native library load and the service lookup, and only then
   * starts Messenger, so that start runs against these recorded expectations.
   */
  @Before
  public void methodToRunBeforeEachTest() throws Exception
  {
    setupContacts();
    Hasher.setSalt("1234567890");
    // Partial mocking of System fakes only the recorded loadLibrary call, so no native library is
    // loaded; minTimes=0 lets the test pass whether or not start makes that call.
    new Expectations(System.class)
    {{
        System.loadLibrary("jmsofficecomm"); minTimes=0;
    }};
    // Returns the mocked contact list whenever ServiceUtils is asked for MetaContactListService
    // through this bundle context.
    new Expectations(ServiceUtils.class)
    {{
        ServiceUtils.getService(bundleContext, MetaContactListService.class);
        result = metaContactList;
    }};

    Messenger.start(bundleContext);
  }


  private void setupContacts()
  {
    tomContacts.add(jabberContactTom);
    tomContacts.add(sipContactTom);
    nickContacts.add(jabberContactNick);
    nickContacts.add(sipContactNick);

    metaContacts.add(metaContactTom);
    metaContacts.add(metaContactNick);

    setupContactMocks();
  }

  /**
   * Every expectation uses minTimes=0, so a lookup path that never touches a given call does not
   * fail verification.
   */
  private void setupContactMocks()
  {
    new Expectations()
    {{
        metaContactList.findAllMetaContactsForProvider(sipPPS);
        // iterator() is evaluated once while recording, so each call returns the same iterator
        // object; after one full pass it has no elements left.
        result = metaContacts.iterator(); minTimes=0;
        metaContactList.findAllMetaContactsForProvider(jabberPPS);
        result = metaContacts.iterator(); minTimes=0;
        metaContactTom.getContacts();
        result = tomContacts.iterator(); minTimes=0;
        metaContactNick.getContacts();
        result = nickContacts.iterator(); minTimes=0;
        sipContactTom.getAddress();
        result = "first.user@sip.example"; minTimes=0;
        jabberContactTom.getAddress();
        result = "first.user@jabber.example"; minTimes=0;
        sipContactNick.getAddress();
        result = "second.user@sip.example"; minTimes=0;
        jabberContactNick.getAddress();
        result = "second.user@jabber.example"; minTimes=0;
        metaContactTom.getContactsForProvider(sipPPS);
        result = sipContactTom; minTimes=0;
        metaContactTom.getContactsForProvider(jabberPPS);
        result = jabberContactTom; minTimes=0;
        metaContactNick.getContactsForProvider(sipPPS);
        result = sipContactNick; minTimes=0;
        metaContactNick.getContactsForProvider(jabberPPS);
        result = jabberContactNick; minTimes=0;
        // The company addresses belong to no contact, only to these recordings, so lookups with
        // them can succeed only through findMetaContactByEmail.
        metaContactList.findMetaContactByEmail("first.user@company.example");
        result = Collections.singletonList(metaContactTom); minTimes=0;
        metaContactList.findMetaContactByEmail("first.user@sip.example");
        result = Collections.singletonList(metaContactTom); minTimes=0;
        metaContactList.findMetaContactByEmail("first.user@jabber.example");
        result = Collections.singletonList(metaContactTom); minTimes=0;
        metaContactList.findMetaContactByEmail("second.user@company.example");
        result = Collections.singletonList(metaContactNick); minTimes=0;
        metaContactList.findMetaContactByEmail("second.user@sip.example");
        result = Collections.singletonList(metaContactNick); minTimes=0;
        metaContactList.findMetaContactByEmail("second.user@jabber.example");
        result = Collections.singletonList(metaContactNick); minTimes=0;
    }};
  }

  @Test
  public void testFindContactsWithEmailAddress()
  {
    Assert.assertEquals(Collections.singletonList(sipContactTom),
                        Messenger.findContactsBySigninName(sipPPS, presenceOpSet, "first.user@company.example"));
    Assert.assertEquals(Collections.singletonList(jabberContactTom),
                        Messenger.findContactsBySigninName(jabberPPS, presenceOpSet, "first.user@company.example"));
    Assert.assertEquals(Collections.singletonList(sipContactNick),
                        Messenger.findContactsBySigninName(sipPPS, presenceOpSet, "second.user@company.example"));
    Assert.assertEquals(Collections.singletonList(jabberContactNick),
                        Messenger.findContactsBySigninName(jabberPPS, presenceOpSet, "second.user@company.example"));
  }

  /**
   * Looks up each contact's own address, first with the matching provider and then with the other
   * one.
   */
  @Test
  public void testFindContactsWithAccountAddress()
  {
    Assert.assertEquals(Collections.singletonList(sipContactTom),
                        Messenger.findContactsBySigninName(sipPPS, presenceOpSet, "first.user@sip.example"));
    Assert.assertEquals(Collections.singletonList(sipContactNick),
                        Messenger.findContactsBySigninName(sipPPS, presenceOpSet, "second.user@sip.example"));
    Assert.assertEquals(Collections.singletonList(jabberContactTom),
                        Messenger.findContactsBySigninName(jabberPPS, presenceOpSet, "first.user@jabber.example"));
    Assert.assertEquals(Collections.singletonList(jabberContactNick),
                        Messenger.findContactsBySigninName(jabberPPS, presenceOpSet, "second.user@jabber.example"));
    // The mocked iterators are used up by each lookup, so the mocks are set up afresh
    setupContactMocks();
    // Here the Jabber provider is passed but the address is a SIP one, and the expected result is
    // still sipContactTom, the contact whose address matches, rather than the Jabber contact of
    // the same metacontact.
    Assert.assertEquals(Collections.singletonList(sipContactTom),
                        Messenger.findContactsBySigninName(jabberPPS, presenceOpSet, "first.user@sip.example"));
    setupContactMocks();
    Assert.assertEquals(Collections.singletonList(sipContactNick),
                        Messenger.findContactsBySigninName(jabberPPS, presenceOpSet, "second.user@sip.example"));
    setupContactMocks();
    Assert.assertEquals(Collections.singletonList(jabberContactTom),
                        Messenger.findContactsBySigninName(sipPPS, presenceOpSet, "first.user@jabber.example"));
    setupContactMocks();
    Assert.assertEquals(Collections.singletonList(jabberContactNick),
                        Messenger.findContactsBySigninName(sipPPS, presenceOpSet, "second.user@jabber.example"));
  }
}
