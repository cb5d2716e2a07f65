package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.metaswitch.max.wispa.Contacts;
import com.metaswitch.max.wispa.Ldapsearching;
import com.metaswitch.max.wispa.Messaging;
import com.metaswitch.max.wispa.Telephony;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.ContactQuery;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryListener;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryStatusEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.ExtendedContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.GenericSourceContact;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * Verify our Ldapsearching namespace WISPA messages work correctly when receiving and responding
 * to messages.
 */
public class TestLdapSearchingNamespaceHandler
{
  /**
   * LdapSearchingNamespaceHandler that we are testing
   */
  private LdapSearchingNamespaceHandler mHandler;

  /**
   * ElectronAPIConnector to pass through into NamespaceHandler, which this class manages
   */
  @Mocked
  ElectronAPIConnector mConnector;

  /**
   * Socket.io server to assign to connector
   */
  @Mocked
  SocketIOServer mServer;

  /**
   * Client to pass through when sending/receiving events
   */
  @Mocked
  SocketIOClient mClient;

  /**
   * AckSender to pass through when sending/receiving events
   */
  @Mocked
  AckRequest mAckSender;

  /**
   * BundleContext to assign to the LdapSearchingSource to allow processing LDAP requests
   */
  @Mocked
  BundleContext mBundleContext;

  /**
   * PhoneNumberUtilsService mock, for getting phone number details in formatted format
   */
  @Mocked
  PhoneNumberUtilsService mPhoneNumberUtilsService;

  /**
   * LDAP ContactSourceService to be created by the LDAP LdapSearchingSource, and
   * to return LDAP contacts when queried
   */
  @Mocked
  ExtendedContactSourceService mLdapContactSourceService;

  /**
   * ContactQuery that we expect one of the contact search methods to return
   */
  @Mocked
  ContactQuery mContactQuery;

  /**
   * Status event that the contact query/listener use when communicating with the handler
   */
  @Mocked
  ContactQueryStatusEvent mContactQueryStatusEvent;

  @Before
  public void setUp()
  {
    // Mock back kit, so that whenever we try to get the phone number utils service,
    // or get a contact source service, we get back mocked versions.
    // Also mock back a threading service, so we can actually use the NamespaceHandler
    // memory etc.
    new MockUp<ServiceUtils>()
    {
      @Mock
      public void getService(BundleContext context,
                             Class serviceClass,
                             ServiceUtils.ServiceCallback callback)
      {
        // Hands back the mocked phone number service whatever service class is asked for, and
        // calls the callback at once rather than later, so the handler has it as soon as it is
        // constructed.
        callback.onServiceRegistered(mPhoneNumberUtilsService);
      }
    };

    new MockUp<WISPAActivator>()
    {
      @Mock
      public List<ContactSourceService> getContactSources()
      {
        // The LDAP mock is the only contact source the handler can see, so every search goes to
        // it.
        return Collections.singletonList(mLdapContactSourceService);
      }

      @Mock
      public ThreadingService getThreadingService()
      {
        // Returns a new MockThreadingService on every call rather than one shared instance.
        return new MockThreadingService();
      }
    };

    // Set up return values that will be the same in all tests.
    // We give the mock phone number service an easy delegate object which returns the
    // passed in number to make testing easier.
    // We use minTimes=0 because not all tests will cause all of these to be used.
    new Expectations()
    {{
       mLdapContactSourceService.getType();
       result = 1;
       minTimes = 0;

       mPhoneNumberUtilsService.formatNumberToLocalOrE164(anyString);
       // The formatter returns its input unchanged, so the expected WISPA phone values are the raw
       // test inputs (for example, "1234" stays "1234").
       result = new Delegate()
       {
         String delegate(String number)
         {
           return number;
         }
       };
       minTimes = 0;

       mClient.isChannelOpen();
       // Reporting the channel as open means the handler sends events straight away and does not
       // queue them.
       result = true;
       minTimes = 0;
    }};

    // With our mocking setup complete, can create the handler itself
    mHandler = new LdapSearchingNamespaceHandler(mConnector);
  }

  /**
   * Test that the Ldap contact handler can correctly handle a register request
   * from the client.
   */
  @Test
  public void testRegister()
  {
    // Create register packet
    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    // The register payload is an empty byte array followed by the correlator. This test only
    // checks the ack and the client registration, not the payload.
    argsList.add(new byte[0]);
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

    // Send register request to handler
    mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);

    new Verifications()
    {{
       // The ack text has to match this string exactly.
       mAckSender.sendAckData("REGISTERED LDAPSEARCHING");
       times=1;

       // The handler must register the client under its own namespace, or it will not reach the
       // connector's client for that namespace.
       mConnector.setClient(mHandler.getNamespace(), mClient);
       times=1;
    }};
  }

  /**
   * Test that the Ldap contact handler can handle multiple match results from
   * it's backing LDAP directory, and convert/send them to the client correctly.
   */
  @Test
  public void testMultipleMatchResults()
  {
    // Create multiple WISPA contacts to send to client,
    // and the corresponding source contact that our mock
    // LDAP source will return.
    List<Ldapsearching.LdapContact> ldapContacts = new ArrayList<>();
    List<SourceContact> queryContacts = new ArrayList<>();
    // John has every field set. Joan shares the surname and home phone "2345" and has several
    // nulls. Jon has only a first name, work phone and IM, to check how missing fields are
    // handled.
    Pair<SourceContact, Ldapsearching.LdapContact> johnSmith = generateContacts(
      "John", "Smith", "Johnny", "1234", "2345", "3456", "4567",
      "abc@123.com", "def@456.co.uk", "Office", "Worker",
      "Company", "1234@im");
    Pair<SourceContact, Ldapsearching.LdapContact> joanSmith = generateContacts(
      "Joan", "Smith", null, "6789", "2345", null, null,
      null, null, "Different office", null, "Different company", null);
    Pair<SourceContact, Ldapsearching.LdapContact> jon = generateContacts(
      "Jon", null, null, "0101", null, null, null,
      null, null, null, null, null, "0101@im");

    ldapContacts.add(johnSmith.getRight());
    queryContacts.add(johnSmith.getLeft());
    ldapContacts.add(joanSmith.getRight());
    queryContacts.add(joanSmith.getLeft());
    ldapContacts.add(jon.getRight());
    queryContacts.add(jon.getLeft());

    // Create messages to pass to the handler, and what the handler should send
    // back to the connector
    Ldapsearching.LdapSearch searchTerm = Ldapsearching.LdapSearch.newBuilder()
      .setSearchTerm("Jo")
      .build();
    // Protobuf equality compares repeated fields in order, so the results must come back in the
    // same order as queryContacts.
    Ldapsearching.LdapSearch searchResult = Ldapsearching.LdapSearch.newBuilder()
      .setSearchTerm(searchTerm.getSearchTerm())
      .setSuccess(true)
      .addAllResult(ldapContacts)
      .build();

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    // The arguments are ordered as the serialized search message followed by the correlator.
    argsList.add(searchTerm.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

    // Set up expectations. We expect the LdapSearchingSource to call queryContactSource, and
    // we'll return our mock contact query.  We'll then mock contact listener actions using
    // another mock expectations block.
    new Expectations()
    {{
       // An empty ack is expected exactly once for the request, separate from the DATA event that
       // carries the results.
       mAckSender.sendAckData();
       times=1;
       // Any Pattern is accepted, so this test does not fix the regex the handler builds from the
       // search term.
       mLdapContactSourceService.queryContactSource((Pattern) any);
       result = mContactQuery;
       times=1;
       // The event is matched by value against searchResult, so every field of every converted
       // contact must match.
       mConnector.sendEvent(mHandler.getNamespace(),
                            WISPAAction.DATA,
                            searchResult);
       times=1;
    }};
    // This must be recorded before handleGet. The listener delegate fires inside
    // addContactQueryListener, so the results are read during the handleGet call.
    mockContactQueryListener(mContactQueryStatusEvent, queryContacts,
                             ContactQuery.QUERY_COMPLETED);

    // Send request to handler
    mHandler.handleGet(mClient, multiTypeArgs, mAckSender);
  }

  /**
   * Test that the Ldap contact handler can handle a single match result from
   * it's backing LDAP directory, and convert/send it to the client correctly.
   */
  @Test
  public void testSingleMatchResults()
  {
    // Create WISPA contact to send to client, and the corresponding
    // source contact that our mock LDAP source will return.
    List<Ldapsearching.LdapContact> ldapContacts = new ArrayList<>();
    List<SourceContact> queryContacts = new ArrayList<>();
    Pair<SourceContact, Ldapsearching.LdapContact> johnSmith = generateContacts(
      "John", "Smith", "Johnny", "1234", "2345", "3456", "4567",
      "abc@123.com", "def@456.co.uk", "Office", "Worker", "Company",
      "1234@im");

    ldapContacts.add(johnSmith.getRight());
    queryContacts.add(johnSmith.getLeft());

    // Create messages to pass to the handler, and what the handler should send
    // back to the connector
    Ldapsearching.LdapSearch searchTerm = Ldapsearching.LdapSearch.newBuilder().setSearchTerm("1234").build();
    Ldapsearching.LdapSearch searchResult = Ldapsearching.LdapSearch.newBuilder()
      .setSearchTerm(searchTerm.getSearchTerm())
      .setSuccess(true)
      .addAllResult(ldapContacts)
      .build();

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(searchTerm.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

    // Set up expectations. We expect the LdapSearchingSource to call queryContactSource, and
    // we'll return our mock contact query.  We'll then mock contact listener actions using
    // another mock expectations block.
    new Expectations()
    {{
       mAckSender.sendAckData();
       times=1;
       mLdapContactSourceService.queryContactSource((Pattern) any);
       result = mContactQuery;
       times=1;
       mConnector.sendEvent(mHandler.getNamespace(),
                            WISPAAction.DATA,
                            searchResult);
       times=1;
    }};
    mockContactQueryListener(mContactQueryStatusEvent, queryContacts,
                             ContactQuery.QUERY_COMPLETED);

    // Send request to handler
    mHandler.handleGet(mClient, multiTypeArgs, mAckSender);
  }

  /**
   * Test that the Ldap contact handler can handle the case where no contacts
   * are returned from a matches search.
   */
  @Test
  public void testNoMatchResult()
  {
    Ldapsearching.LdapSearch searchTerm = Ldapsearching.LdapSearch.newBuilder().setSearchTerm("abc").build();
    // With no matches the handler still reports success, with an empty result list.
    Ldapsearching.LdapSearch searchResult = Ldapsearching.LdapSearch.newBuilder()
      .setSearchTerm(searchTerm.getSearchTerm())
      .setSuccess(true)
      .addAllResult(new ArrayList<>())
      .build();

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(searchTerm.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

    // Set up expectations. We expect the LdapSearchingSource to call queryContactSource, and
    // we'll return our mock contact query.  We'll then mock contact listener actions using
    // another mock expectations block.
    new Expectations()
    {{
       mAckSender.sendAckData();
       times=1;
       mLdapContactSourceService.queryContactSource((Pattern) any);
       result = mContactQuery;
       times=1;
       mConnector.sendEvent(mHandler.getNamespace(),
                            WISPAAction.DATA,
                            searchResult);
       times=1;
    }};
    mockContactQueryListener(mContactQueryStatusEvent, new ArrayList<>(),
                             ContactQuery.QUERY_COMPLETED);

    // Send request to handler
    mHandler.handleGet(mClient, multiTypeArgs, mAckSender);
  }

  /**
   * Test that the Ldap contact handler can handle a failed search request
   * from the client.
   */
  @Test
  public void testUnsuccessfulResult()
  {
    Ldapsearching.LdapSearch searchTerm = Ldapsearching.LdapSearch.newBuilder().setSearchTerm("John").build();
    // A query that ends in error is reported as success=false with no results.
    Ldapsearching.LdapSearch searchResult = Ldapsearching.LdapSearch.newBuilder()
      .setSearchTerm(searchTerm.getSearchTerm())
      .setSuccess(false)
      .addAllResult(new ArrayList<>())
      .build();

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(searchTerm.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

    // Set up expectations. We expect the LdapSearchingSource to call queryContactSource, and
    // we'll return our mock contact query.  We'll then mock contact listener actions using
    // another mock expectations block.
    new Expectations()
    {{
       mAckSender.sendAckData();
       times=1;
       mLdapContactSourceService.queryContactSource((Pattern) any);
       result = mContactQuery;
       times=1;
       mConnector.sendEvent(mHandler.getNamespace(),
                            WISPAAction.DATA,
                            searchResult);
       times=1;
    }};
    // With QUERY_ERROR, the empty result list is paired with the failure flag, not with a
    // successful empty search.
    mockContactQueryListener(mContactQueryStatusEvent, new ArrayList<>(),
                             ContactQuery.QUERY_ERROR);

    // Send request to handler
    mHandler.handleGet(mClient, multiTypeArgs, mAckSender);
  }

  /**
   * Given the input fields, generate a WISPA contact and an "equivelant" SourceContact.
   */
  private Pair<SourceContact, Ldapsearching.LdapContact> generateContacts(String firstName,
                                                                          String lastName,
                                                                          String nickname,
                                                                          String workPhone,
                                                                          String homePhone,
                                                                          String mobilePhone,
                                                                          String otherPhone,
                                                                          String email1,
                                                                          String email2,
                                                                          String location,
                                                                          String jobTitle,
                                                                          String org1,
                                                                          String im)
  {
    // Both contacts are built from the same arguments, so the source contact the mock returns
    // should convert exactly into the expected WISPA contact.
    SourceContact sourceContact =
      generateSourceContact(firstName, lastName, nickname,
                            workPhone, homePhone, mobilePhone, otherPhone,
                            email1, email2, location, jobTitle, org1, im);
    Ldapsearching.LdapContact ldapContact =
      generateWispaContact(firstName, lastName, nickname,
                           workPhone, homePhone, mobilePhone, otherPhone,
                           email1, email2, location, jobTitle, org1, im);

    return Pair.of(sourceContact, ldapContact);
  }

  /**
   * Used by generateContacts in order to generate a SourceContact given input.
   */
  private SourceContact generateSourceContact(String firstName,
                                              String lastName,
                                              String nickname,
                                              String workPhone,
                                              String homePhone,
                                              String mobilePhone,
                                              String otherPhone,
                                              String email1,
                                              String email2,
                                              String location,
                                              String jobTitle,
                                              String org,
                                              String im)
  {
    // Null fields are skipped, so the number of details varies per contact.
    List<ContactDetail> contactDetails = new LinkedList<>();
    // We add phone numbers 1-1 with the details we add to the WISPA contact.
    if (workPhone != null)
    {
      contactDetails.add(new ContactDetail(
        workPhone,
        ContactDetail.Category.Phone,
        new ContactDetail.SubCategory[]{ContactDetail.SubCategory.Work}
      ));
    }
    if (homePhone != null)
    {
      contactDetails.add(new ContactDetail(
        homePhone,
        ContactDetail.Category.Phone,
        new ContactDetail.SubCategory[]{ContactDetail.SubCategory.Home}
      ));
    }
    if (mobilePhone != null)
    {
      contactDetails.add(new ContactDetail(
        mobilePhone,
        ContactDetail.Category.Phone,
        new ContactDetail.SubCategory[]{ContactDetail.SubCategory.Mobile}
      ));
    }
    if (otherPhone != null)
    {
      contactDetails.add(new ContactDetail(
        otherPhone,
        ContactDetail.Category.Phone,
        new ContactDetail.SubCategory[]{ContactDetail.SubCategory.Other}
      ));
    }
    if (email1 != null)
    {
      contactDetails.add(new ContactDetail(
        email1,
        ContactDetail.Category.Email
      ));
    }
    if (email2 != null)
    {
      contactDetails.add(new ContactDetail(
        email2,
        ContactDetail.Category.Email
      ));
    }
    if (im != null)
    {
      contactDetails.add(new ContactDetail(
        im,
        ContactDetail.Category.InstantMessaging
      ));
    }

    GenericSourceContact sourceContact =
      new GenericSourceContact(
        null,
        "",
        contactDetails);

    // Extra details are stored as a hash map in the "ExtraDetails" member of the sourceContact.
    HashMap<String, String> extraDetails = new HashMap<>();
    if (jobTitle != null)
    {
      extraDetails.put("title", jobTitle);
    }
    if (firstName != null)
    {
      extraDetails.put("firstName", firstName);
    }
    if (lastName != null)
    {
      extraDetails.put("lastName", lastName);
    }
    if (org != null)
    {
      extraDetails.put("organization", org);
    }
    if (location != null)
    {
      extraDetails.put("location", location);
    }
    if (nickname != null)
    {
      extraDetails.put("nickname", nickname);
    }
    // The map is stored under "ExtraDetails". Any other key would leave every identity field empty
    // after conversion.
    sourceContact.setData("ExtraDetails", extraDetails);

    return sourceContact;
  }

  /**
   * Used by generateContacts in order to generate a WISPA contact given input.
   */
  private Ldapsearching.LdapContact generateWispaContact(String firstName,
                                                         String lastName,
                                                         String nickname,
                                                         String workPhone,
                                                         String homePhone,
                                                         String mobilePhone,
                                                         String otherPhone,
                                                         String email1,
                                                         String email2,
                                                         String location,
                                                         String jobTitle,
                                                         String org,
                                                         String im)
  {
    // Only non-null values are set, so absent fields stay unset in the protobuf, as an unset field
    // is compared differently from one set to a value.
    Contacts.Identity.Builder identity = Contacts.Identity.newBuilder();
    if (firstName != null)
    {
      identity.setFirstName(firstName);
    }
    if (lastName != null)
    {
      identity.setLastName(lastName);
    }
    if (nickname != null)
    {
      identity.setNickname(nickname);
    }
    if (jobTitle != null)
    {
      identity.setJobTitle(jobTitle);
    }
    if (org != null)
    {
      identity.setOrganisation(org);
    }

    // The identity is always set, even when all of its fields are null.
    Ldapsearching.LdapContact.Builder ldapContact = Ldapsearching.LdapContact.newBuilder()
      .setIdentity(identity);
    // Phones are added in the same work, home, mobile, other order as the source contact details.
    if (workPhone != null)
    {
      ldapContact.addPhone(
        Telephony.PhoneNumber.newBuilder()
          .setValue(workPhone)
          .setType(Telephony.PhoneNumberType.WORK_NUMBER)
      );
    }
    if (homePhone != null)
    {
      ldapContact.addPhone(
        Telephony.PhoneNumber.newBuilder()
          .setValue(homePhone)
          .setType(Telephony.PhoneNumberType.HOME_NUMBER)
      );
    }
    if (mobilePhone != null)
    {
      ldapContact.addPhone(
        Telephony.PhoneNumber.newBuilder()
          .setValue(mobilePhone)
          .setType(Telephony.PhoneNumberType.MOBILE_NUMBER)
      );
    }
    if (otherPhone != null)
    {
      ldapContact.addPhone(
        Telephony.PhoneNumber.newBuilder()
          .setValue(otherPhone)
          .setType(Telephony.PhoneNumberType.OTHER_NUMBER)
      );
    }

    // The two emails keep their order, matching the order of the source contact's email details.
    if (email1 != null)
    {
      ldapContact.addEmail(
        Contacts.EmailAddress.newBuilder().setAddress(email1)
      );
    }
    if (email2 != null)
    {
      ldapContact.addEmail(
        Contacts.EmailAddress.newBuilder().setAddress(email2)
      );
    }
    if (im != null)
    {
      // There is only one IM address, held in a single field rather than a list.
      ldapContact.setIm(
        Messaging.ChatAddress.newBuilder().setValue(im)
      );
    }
    if (location != null)
    {
      // The location becomes a single line of a work postal address, not a separate field.
      ldapContact.addPostal(
        Contacts.PostalAddress.newBuilder()
          .addLine(location)
          .setType(Contacts.PostalAddressType.WORK_ADDRESS)
      );
    }

    return ldapContact.build();
  }

  /**
   * Mock the methods used by a contact query in order to simulate adding and receiving contacts.
   *
   * @param queryEvent   Input mock event
   * @param queryResult  Contact results to return.
   * @param queryStatus  Query status result to return
   *
   */
  private void mockContactQueryListener(@Mocked ContactQueryStatusEvent queryEvent,
                                        List<SourceContact> queryResult,
                                        int queryStatus)
  {
    // The query reports the given results and status, and registering a listener runs the delegate
    // below.
    new Expectations()
    {{
       queryEvent.getQuerySource();
       result = mContactQuery;
       mContactQuery.getQueryResults();
       result = queryResult;
       mContactQuery.getStatus();
       result = queryStatus;
       mContactQuery.addContactQueryListener(withInstanceOf(ContactQueryListener.class));
       // The delegate is an instance field, so it already exists by the time any test records
       // this.
       result = addQueryListener;
    }};
  }

  /**
   * Delegate that will call the queryStatusChanged method on passed in ContactQueryListener
   */
  Delegate addQueryListener = new Delegate()
  {
    // The status change fires immediately, on the caller's thread, so no waiting or polling is
    // needed after handleGet.
    void addContactQueryListener(ContactQueryListener listener)
    {
      // This is the same event instance that mockContactQueryListener sets up, so its query source
      // resolves to mContactQuery.
      listener.queryStatusChanged(mContactQueryStatusEvent);
    }
  };
}
