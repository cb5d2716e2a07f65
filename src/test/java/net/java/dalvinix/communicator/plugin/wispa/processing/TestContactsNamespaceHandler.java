/*
 * Exercises the WISPA contacts namespace handler by calling its request and notification methods,
 * then checking through JMockit the acknowledgements, the connector events and the calls into the
 * contact list, notify-when-available, UI, analytics and desktop services. setUp fakes the
 * activators' service getters, builds four mock meta contacts, records lenient default results and
 * only then constructs the handler. Expected protobuf messages come from getProtobufContact, which
 * rebuilds from a mock contact what the handler should send. Notification tests swap in a known
 * executor and wait on it. tearDown waits for the handler's static batch lists to drain so no
 * batch spills into the next case.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.metaswitch.max.wispa.Contacts;
import com.metaswitch.max.wispa.Messaging;
import com.metaswitch.max.wispa.Presence;
import com.metaswitch.max.wispa.Telephony;

import java.awt.Desktop;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.event.ChangeListener;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.ServiceType;
import net.java.dalvinix.communicator.impl.gui.main.UrlServiceTools;
import net.java.dalvinix.communicator.impl.protocol.mock.MockContact;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.PresenceConverter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterSimple;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactSkeleton;
import net.java.dalvinix.communicator.service.contactlist.NotifyWhenAvailableService;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListListener;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.managecontact.ManageContactWindow;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationNotSupportedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
import net.java.dalvinix.communicator.service.protocol.jabberconstants.JabberStatusEnum;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class TestContactsNamespaceHandler {
  /**
   * Rebuilt in every setUp after all fakes and expectations are in place, so each case starts from
   * a freshly constructed handler that has already registered its listeners.
   */
  private ContactsNamespaceHandler mHandler;

  /**
   * Holds the four contacts from createMockMetaContacts. setUp also returns them as the
   * displayable contact list, and tests pick contacts by position, so reordering the array changes
   * which contact each case uses.
   */
  private MockMetaContact[] mContacts;

  /**
   * Returned by the faked WISPAActivator.getThreadingService, so work the handler submits runs on
   * the calling thread and anything it schedules is dropped.
   */
  ThreadingService mThreadingService = new ThreadingDelegate();

  /**
   * JMockit mocks every instance of these types for each test. Calls with no recorded result
   * return default values or cascaded mocks, which is why setUp records only the results a case
   * depends on.
   */
  @Mocked MetaContactListService mContactListService;
  @Mocked NotifyWhenAvailableService mNwaService;
  @Mocked PhoneNumberUtilsService mPhoneNumberUtilsService;
  @Mocked ResourceManagementService mResourceService;
  @Mocked AnalyticsService mAnalyticsService;
  @Mocked ElectronAPIConnector mConnector;
  @Mocked SocketIOServer mServer;
  @Mocked SocketIOClient mClient;
  @Mocked AckRequest mAckSender;
  @Mocked UIService mUIService;
  @Mocked ManageContactWindow mAddContactWindow;
  @Mocked ConfigurationService mConfigurationService;
  @Mocked UrlServiceTools mUrlServiceTools;
  @Mocked UrlServiceTools.UrlService mUrlService;
  @Mocked Desktop mDesktop;

  /**
   * Recipient uid of the typing indicator request; the typing test maps the same value to a mocked
   * meta contact through findMetaContactByMetaUID.
   */
  public static final String RECIPIENT_UID = "16468798408404";

  /**
   * Makes threading deterministic: submitted work finishes before submit returns, and scheduled
   * work never runs, so a test sees only the immediate path of any delayed send.
   */
  static final class ThreadingDelegate extends ThreadingServiceImpl {
    @Override
    public void submit(String name, Runnable runnable) {
      // Runs inline on the test thread instead of a pool, so the verifications that follow see the
      // work's effects without waiting.
      runnable.run();
    }

    @Override
    public void schedule(String name, CancellableRunnable runnable, long delay) {}
  }

  @Before
  public void setUp() {
    // Calls the callback at once on the caller's thread, so a callback passed to getServices, such
    // as one a constructor registers, runs immediately rather than waiting for OSGi services to
    // appear.
    new MockUp<ServiceUtils>() {
      @Mock
      public void getServices(
          BundleContext context,
          Class<?>[] serviceClasses,
          ServiceUtils.MultiServiceCallback callback) {
        callback.onServicesRegistered();
      }
    };

    // Each getter returns the matching mocked field or the delegate threading service, so code
    // that reaches these services through the activator talks to the mocks instead of a running
    // bundle.
    new MockUp<WISPAActivator>() {
      @Mock
      public ThreadingService getThreadingService() {
        return mThreadingService;
      }

      @Mock
      public MetaContactListService getMetaContactListService() {
        return mContactListService;
      }

      @Mock
      public NotifyWhenAvailableService getNotifyWhenAvailableService() {
        return mNwaService;
      }

      @Mock
      public PhoneNumberUtilsService getPhoneNumberUtilsService() {
        return mPhoneNumberUtilsService;
      }

      @Mock
      public AnalyticsService getAnalyticsService() {
        return mAnalyticsService;
      }

      @Mock
      public UIService getUIService() {
        return mUIService;
      }

      @Mock
      public ConfigurationService getConfigurationService() {
        return mConfigurationService;
      }
    };

    // The GUI activator's getters return the same mocks, so calls made through it and through the
    // WISPA activator reach one configuration, phone number and analytics mock, and recordings on
    // either apply to both.
    new MockUp<GuiActivator>() {
      @Mock
      public ConfigurationService getConfigurationService() {
        return mConfigurationService;
      }

      @Mock
      public PhoneNumberUtilsService getPhoneNumberUtils() {
        return mPhoneNumberUtilsService;
      }

      @Mock
      public AnalyticsService getAnalyticsService() {
        return mAnalyticsService;
      }
    };

    new MockUp<ProtocolProviderActivator>() {
      @Mock
      public ResourceManagementService getResourceService() {
        return mResourceService;
      }
    };

    // Returns its input unchanged, so any code that passes text through logHasher gets the same
    // text back and needs no hashing setup.
    new MockUp<Hasher>() {
      @Mock
      public String logHasher(String text) {
        return text;
      }
    };

    // Must run before the expectations below, since they read mContacts and the contacts' IM
    // contacts.
    createMockMetaContacts();

    // Every expectation in setUp sets minTimes to 0, so it supplies a result without requiring the
    // call; cases that never ask for the list still pass.
    new Expectations() {
      {
        mContactListService.getDisplayableContactList();
        result = Arrays.asList(mContacts);
        minTimes = 0;
      }
    };

    // global() on the mocked configuration service returns a cascaded mock. Recording getLong
    // through it fixes the two settings read with these keys and defaults: 5000 for the list send
    // delay and 500 for the contact data window.
    new Expectations() {
      {
        mConfigurationService.global().getLong(
            "net.java.dalvinix.communicator.plugin.wispa.CONTACT_LIST_SEND_DELAY_MS", 5000L);
        result = 5000;
        minTimes = 0;

        mConfigurationService.global().getLong(
            "net.java.dalvinix.communicator.plugin.wispa.CONTACT_DATA_WINDOW_MS", 500L);
        result = 500;
        minTimes = 0;
      }
    };

    // Must come after createMockMetaContacts, because the recorded arguments are the contacts' own
    // IM contact objects.
    setUpMockNwaService();

    new Expectations() {
      {
        // The delegate returns its argument unchanged, so formatted numbers equal the raw mock
        // numbers. That is what lets getProtobufContact put raw numbers into the expected
        // messages; for example, the first contact's work number comes back as the same string.
        mPhoneNumberUtilsService.formatNumberToLocalOrE164(anyString);
        result =
            new Delegate<String>() {
              String delegate(String number) {
                return number;
              }
            };
        minTimes = 0;
      }
    };

    new Expectations() {
      {
        // Reports the client channel as open in every case, so code that checks it sees an open
        // channel.
        mClient.isChannelOpen();
        result = true;
        minTimes = 0;
      }
    };

    // Constructed last so that every fake and recorded result above is already active when the
    // constructor runs and registers listeners.
    mHandler = new ContactsNamespaceHandler(mConnector);
  }

  @Test
  public void testRegisterListeners() {
    new Verifications() {
      {
        mContactListService.addMetaContactListListener((MetaContactListListener) any);
        times = 1;

        mNwaService.addWatchingStateListener((ChangeListener) any);
        times = 1;
      }
    };
  }

  @Test
  public void testRegister() {
    // The arguments mimic a socket.io event: the encoded protobuf request first, here an empty
    // byte array, then an integer correlator.
    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(new byte[0]);
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);
    new Verifications() {
      {
        // Register is acknowledged with this literal text, while the other handlers'
        // acknowledgements are checked with no arguments. It must also hand the client to the
        // connector under the handler's own namespace.
        mAckSender.sendAckData("REGISTERED CONTACTS");
        times = 1;

        mConnector.setClient(mHandler.getNamespace(), mClient);
        times = 1;
      }
    };
  }

  @Test
  public void testHandleList() {
    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(new byte[0]);
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleList(mClient, multiTypeArgs, mAckSender);

    // Built from the same four contacts the mocked contact list returns, so the expected count is
    // 4.
    Contacts.ContactList expectedList = getProtobufContacts(mContacts);

    new Verifications() {
      {
        mAckSender.sendAckData();
        times = 1;

        // The lower bound is the contact count, 4, not the total of phone numbers, which is 1 + 2
        // + 2 + 1 = 6, so this is a loose bound rather than an exact per-number count.
        mPhoneNumberUtilsService.formatNumberToLocalOrE164(anyString);
        minTimes = mContacts.length;

        // withCapture keeps the list actually sent so it can be compared; only the contact counts
        // are compared, not the contents.
        Contacts.ContactList actualList;
        mConnector.sendEvent(
            mHandler.getNamespace(),
            WISPAAction.DATA_LIST,
            (actualList = (Contacts.ContactList) withCapture()));
        times = 1;

        assert (expectedList.getContactCount() == actualList.getContactCount());
      }
    };
  }

  @Test
  public void testHandleGetWithUid() {
    MockMetaContact contactToFind = mContacts[0];
    new Expectations() {
      {
        // The request carries only the uid, so this recorded lookup is how the handler is expected
        // to reach the first contact.
        mContactListService.findMetaContactByMetaUID(contactToFind.getMetaUID());
        result = contactToFind;
      }
    };

    Contacts.Contact requestedContact =
        Contacts.Contact.newBuilder().setUid(contactToFind.getMetaUID()).build();
    Contacts.Contact protobufContact = getProtobufContact(contactToFind);

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(requestedContact.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleGet(mClient, multiTypeArgs, mAckSender);

    new Verifications() {
      {
        mAckSender.sendAckData();
        times = 1;

        mPhoneNumberUtilsService.formatNumberToLocalOrE164(anyString);
        // The first contact has one phone number, so exactly one formatting call is expected.
        times = contactToFind.getPhoneNumberDetails().size();

        mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, protobufContact);
        times = 1;
      }
    };
  }

  @Test
  public void testHandleDelete() {
    MockMetaContact contactToFind = mContacts[0];
    new Expectations() {
      {
        mContactListService.findMetaContactByMetaUID(contactToFind.getMetaUID());
        result = mContacts[0];
      }
    };

    Contacts.Contact requestedContact =
        Contacts.Contact.newBuilder().setUid(contactToFind.getMetaUID()).build();

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(requestedContact.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleDelete(mClient, multiTypeArgs, mAckSender);

    new Verifications() {
      {
        // A check without a times line needs at least one call, so the acknowledgement, lookup and
        // deleted event each need at least one; only the removal from the contact list is pinned
        // to exactly one.
        mAckSender.sendAckData();

        mContactListService.findMetaContactByMetaUID(contactToFind.getMetaUID());

        mConnector.sendEvent(WISPANamespace.CONTACTS, WISPAAction.DELETED, requestedContact);

        mContactListService.removeMetaContact(contactToFind);
        times = 1;
      }
    };
  }

  @Test
  public void testHandleGetWithDn() {
    MockMetaContact contactToFind = mContacts[0];
    // The first contact has only a work number, so the set from getPhoneNumberDetails holds one
    // detail and iterator().next() is deterministic even though the set is a HashSet.
    String contactDn =
        (String)
            contactToFind.getPhoneNumberDetails().iterator().next()
                .getDetailValue();
    new Expectations() {
      {
        mContactListService.findMetaContactByNumber(contactDn);
        result = contactToFind;
      }
    };

    // The request has no uid, only a phone value, so the handler is expected to look the contact
    // up by number.
    Contacts.Contact requestedContact =
        Contacts.Contact.newBuilder()
            .addPhone(Telephony.PhoneNumber.newBuilder().setValue(contactDn).build())
            .build();
    Contacts.Contact protobufContact = getProtobufContact(contactToFind);

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(requestedContact.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleGet(mClient, multiTypeArgs, mAckSender);

    new Verifications() {
      {
        mAckSender.sendAckData();
        times = 1;

        mPhoneNumberUtilsService.formatNumberToLocalOrE164(anyString);
        times = contactToFind.getPhoneNumberDetails().size();

        mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, protobufContact);
        times = 1;
      }
    };
  }

  @Test
  public void testHandleGetWithDnMultipleMatches() {
    // Contact 0 has work number "999" and contact 3 has home number "999", so both match the
    // number used for the lookup.
    MockMetaContact contactToFindOne = mContacts[0];
    MockMetaContact contactToFindTwo = mContacts[3];
    String contactDn =
        (String)
            contactToFindOne.getPhoneNumberDetails().iterator().next()
                .getDetailValue();
    new Expectations() {
      {
        mContactListService.findMetaContactByNumber(contactDn);
        // The lookup returns a list of two contacts. The test expects one DATA event per match and
        // one formatting call per phone number of each, 1 + 1 = 2.
        result = List.of(contactToFindOne, contactToFindTwo);
      }
    };

    Contacts.Contact requestedContact =
        Contacts.Contact.newBuilder()
            .addPhone(Telephony.PhoneNumber.newBuilder().setValue(contactDn).build())
            .build();
    Contacts.Contact protobufContactOne = getProtobufContact(contactToFindOne);
    Contacts.Contact protobufContactTwo = getProtobufContact(contactToFindTwo);

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(requestedContact.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleGet(mClient, multiTypeArgs, mAckSender);

    new Verifications() {
      {
        mAckSender.sendAckData();
        times = 1;

        mPhoneNumberUtilsService.formatNumberToLocalOrE164(anyString);
        times =
            contactToFindOne.getPhoneNumberDetails().size()
                + contactToFindTwo.getPhoneNumberDetails().size();

        mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, protobufContactOne);
        times = 1;
        mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, protobufContactTwo);
        times = 1;
      }
    };
  }

  @Test
  public void testHandleGetWithDnNoMatches() {
    // A number that no mock contact has; the lookup is recorded to return null.
    String contactDn = "1234";
    new Expectations() {
      {
        mContactListService.findMetaContactByNumber(contactDn);
        result = null;
      }
    };

    Contacts.Contact requestedContact =
        Contacts.Contact.newBuilder()
            .addPhone(Telephony.PhoneNumber.newBuilder().setValue(contactDn).build())
            .build();

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(requestedContact.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleGet(mClient, multiTypeArgs, mAckSender);

    new Verifications() {
      {
        mAckSender.sendAckData();
        times = 1;

        // No DATA event for any contact may be sent, yet the request is still acknowledged once.
        mConnector.sendEvent(mHandler.getNamespace(), WISPAAction.DATA, (Contacts.Contact) any);
        times = 0;
      }
    };
  }

  @Test
  public void testUpdateNotifyWhenAvailableTrue() {
    // Contact 1 is recorded as not watched, so turning notify-when-available on is expected to
    // start watching its IM contact.
    MockMetaContact contactToUpdate = mContacts[1];
    Contact imContactToWatch = contactToUpdate.getIMContact();
    new Expectations() {
      {
        mContactListService.findMetaContactByMetaUID(contactToUpdate.getMetaUID());
        result = mContacts[1];
      }
    };

    Contacts.Contact updateContactRequest =
        Contacts.Contact.newBuilder()
            .setUid(contactToUpdate.getMetaUID())
            .setNotifyWhenAvailable(true)
            .build();

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(updateContactRequest.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

    new Verifications() {
      {
        mAckSender.sendAckData();
        times = 1;

        mNwaService.startWatchingContact(imContactToWatch);
        times = 1;
      }
    };
  }

  @Test
  public void testUpdateNotifyWhenAvailableFalse() {
    // Contact 0 is recorded as watched, so setting notify-when-available to false is expected to
    // stop watching it.
    MockMetaContact contactToUpdate = mContacts[0];
    Contact imContactToWatch = contactToUpdate.getIMContact();
    new Expectations() {
      {
        mContactListService.findMetaContactByMetaUID(contactToUpdate.getMetaUID());
        result = contactToUpdate;
      }
    };

    Contacts.Contact updateContactRequest =
        Contacts.Contact.newBuilder()
            .setUid(contactToUpdate.getMetaUID())
            .setNotifyWhenAvailable(false)
            .build();

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(updateContactRequest.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

    new Verifications() {
      {
        mAckSender.sendAckData();
        times = 1;

        mNwaService.stopWatchingContact(imContactToWatch);
        times = 1;
      }
    };
  }

  @Test
  public void testUpdateIsFavouriteTrue() {
    MockMetaContact contactToUpdate = mContacts[1];
    new Expectations() {
      {
        mContactListService.findMetaContactByMetaUID(contactToUpdate.getMetaUID());
        result = mContacts[1];
      }
    };

    Contacts.Contact updateContactRequest =
        Contacts.Contact.newBuilder().setUid(contactToUpdate.getMetaUID()).setIsFavourite(true).build();

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(updateContactRequest.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

    new Verifications() {
      {
        mAckSender.sendAckData();
        times = 1;
        // A true favourite flag is expected to be stored as the string "true", together with a
        // favourite time detail of any value, and to log the add analytics event once.
        contactToUpdate.setDetail("contact_is_favorite", String.valueOf(true));
        times = 1;
        contactToUpdate.setDetail("contact_fav_time", anyString);
        times = 1;
        mAnalyticsService.onEvent(AnalyticsEventType.FAVORITES_ADD);
        times = 1;
      }
    };
  }

  @Test
  public void testUpdateIsFavouriteFalse() {
    MockMetaContact contactToUpdate = mContacts[0];
    new Expectations() {
      {
        mContactListService.findMetaContactByMetaUID(contactToUpdate.getMetaUID());
        result = contactToUpdate;
      }
    };

    Contacts.Contact updateContactRequest =
        Contacts.Contact.newBuilder().setUid(contactToUpdate.getMetaUID()).setIsFavourite(false).build();

    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(updateContactRequest.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

    new Verifications() {
      {
        mAckSender.sendAckData();
        times = 1;
        // Expects the same two details as the add case, with "false" stored and the remove event
        // logged instead.
        contactToUpdate.setDetail("contact_is_favorite", String.valueOf(false));
        times = 1;
        contactToUpdate.setDetail("contact_fav_time", anyString);
        times = 1;
        mAnalyticsService.onEvent(AnalyticsEventType.FAVORITES_REMOVE);
        times = 1;
      }
    };
  }

  @Test
  public void testNotifyDeleteContact() {
    ExecutorService mockExecutor = setUpMockExecutorService();
    // Widens the handler's private data window to 1,000,000 through reflection, then records an
    // update request time, so the deletion below follows that request by far less than the window.
    // The reflective name must match the handler's field exactly.
    setField(mHandler, "mContactDataWindowMs", 1000000);
    mHandler.setLastContactUpdateRequestTime();

    mHandler.notifyDeleteContact(mContacts[0]);
    // Waits until the handler's batch has run on the executor and shut it down.
    awaitTermination(mockExecutor);

    // Only the uid is expected in the deleted event, so the expected message carries nothing else.
    Contacts.Contact protobufContact =
        Contacts.Contact.newBuilder().setUid(mContacts[0].getMetaUID()).build();
    new Verifications() {
      {
        mConnector.sendEvent(WISPANamespace.CONTACTS, WISPAAction.DELETED, protobufContact);
        times = 1;
      }
    };
  }

  @Test
  public void testNotifyUpdateContact() {
    ExecutorService mockExecutor = setUpMockExecutorService();
    MockMetaContact contact = mContacts[0];
    // Uses the same window setup as the delete case, so the update below follows a recorded
    // request well inside the widened window.
    setField(mHandler, "mContactDataWindowMs", 1000000);
    mHandler.setLastContactUpdateRequestTime();

    mHandler.notifyUpdateContact(contact);
    awaitTermination(mockExecutor);

    // The sent message is matched by equality, so the expected one must agree field by field,
    // including phone order.
    Contacts.Contact protobufContact = getProtobufContact(contact);
    new Verifications() {
      {
        mPhoneNumberUtilsService.formatNumberToLocalOrE164(anyString);
        times = contact.getPhoneNumberDetails().size();

        mConnector.sendEvent(WISPANamespace.CONTACTS, WISPAAction.DATA, protobufContact);
        times = 1;
      }
    };
  }

  @Test
  public void testNotifyUpdateContactSendList() {
    ExecutorService mockExecutor = setUpMockExecutorService();
    MockMetaContact contact = mContacts[0];
    // Three updates are sent without widening the window, which stays at the configured 500. The
    // test expects one DATA_LIST carrying the displayable contact list.
    mHandler.notifyUpdateContact(contact);
    MockMetaContact contact2 = mContacts[1];
    mHandler.notifyUpdateContact(contact2);
    MockMetaContact contact3 = mContacts[2];
    mHandler.notifyUpdateContact(contact3);
    awaitTermination(mockExecutor);

    Contacts.ContactList expectedList = getProtobufContacts(mContacts);
    new Verifications() {
      {
        mPhoneNumberUtilsService.formatNumberToLocalOrE164(anyString);
        minTimes = mContacts.length;

        Contacts.ContactList actualList;
        mConnector.sendEvent(
            mHandler.getNamespace(),
            WISPAAction.DATA_LIST,
            (actualList = (Contacts.ContactList) withCapture()));
        times = 1;

        assert (expectedList.getContactCount() == actualList.getContactCount());

        // Also checks that the immediate list send was submitted once and the delayed one
        // scheduled once, under these task names.
        mThreadingService.submit("sendContactListNow", new WISPAProcessThread(() -> {}));
        times = 1;
        mThreadingService.schedule(
            "sendContactListWithDelay", new WISPACancellableRunnable(() -> {}), anyLong);
        times = 1;
      }
    };
  }

  @Test
  public void testNotifyDisplayContact() {
    MockMetaContact contact = mContacts[0];
    // No executor is swapped in or awaited here, so the motion event is expected to be sent before
    // notifyDisplayContact returns.
    mHandler.notifyDisplayContact(contact);

    Contacts.Contact protobufContact = getProtobufContact(contact);
    // The motion carries only the contact's uid, taken from the expected protobuf contact, which
    // for contact 0 is "123".
    Contacts.ContactsMotion contactsMotion =
        Contacts.ContactsMotion.newBuilder()
            .setDisplayContact(
                Contacts.DisplayContactMotion.newBuilder().setUid(protobufContact.getUid()).build())
            .build();
    new Verifications() {
      {
        mConnector.sendEvent(WISPANamespace.CONTACTS, WISPAAction.MOTION, contactsMotion);
        times = 1;
      }
    };
  }

  /**
   * Wraps an action in the same payload-then-correlator form the other tests build by hand and
   * passes it to handleAction; each action test sets exactly one kind of action in the message.
   */
  private void wrapAndSendData(Contacts.ContactsAction action) {
    List<Object> argsList = new ArrayList<>();
    int correlator = 1;
    argsList.add(action.toByteArray());
    argsList.add(correlator);
    MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);
    mHandler.handleAction(mClient, multiTypeArgs, mAckSender);
  }

  @Test
  public void testViewAddContact() {
    // With times inside an Expectations block, JMockit checks the counts when the test ends, so no
    // Verifications block follows. With no contact in the action, the add window is expected to
    // open with null.
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
        mUIService.showAddUserWindow(null);
        times = 1;
      }
    };

    Contacts.ContactsAction requestAction =
        Contacts.ContactsAction.newBuilder()
            .setViewAddContact(Contacts.ManageWithOptionsAction.newBuilder())
            .build();
    wrapAndSendData(requestAction);
  }

  @Test
  public void testViewAddContactWithPhoneNumber() throws OperationNotSupportedException {
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
      }
    };

    // Only one phone is set and nothing else, so the captured source contact must carry that
    // number as its first phone detail.
    Contacts.ContactsAction requestAction =
        Contacts.ContactsAction.newBuilder()
            .setViewAddContact(
                Contacts.ManageWithOptionsAction.newBuilder()
                    .setContact(
                        Contacts.Contact.newBuilder()
                            .addPhone(0, Telephony.PhoneNumber.newBuilder().setValue("1234567890"))))
            .build();
    wrapAndSendData(requestAction);

    new Verifications() {
      {
        SourceContact sourceContact;
        mUIService.showAddUserWindow(sourceContact = withCapture());
        times = 1;

        Assert.assertEquals(
            "1234567890",
            sourceContact.getContactDetails(ContactDetail.Category.Phone).get(0).getDetail());
      }
    };
  }

  @Test
  public void testViewAddLDAPContact() throws OperationNotSupportedException {
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
      }
    };

    // Every field gets a distinct value, so each assertion can tell which input landed where.
    String workPhone = "1234";
    String homePhone = "5678";
    String mobilePhone = "9123";
    String otherPhone = "4567";
    String email1 = "1234@abc.com";
    String email2 = "5678@def.co.uk";
    String im = "9123@im";
    String workAddress = "Work address";
    String firstName = "John";
    String lastName = "Smith";
    String nickname = "Johnny";
    String org = "Work";
    String title = "Worker";

    // Phones are added in the order work, home, mobile, other, and the assertions expect them back
    // at indexes 0 to 3 in that same order.
    Contacts.Contact ldapContact =
        Contacts.Contact.newBuilder()
            .addPhone(Telephony.PhoneNumber.newBuilder().setValue(workPhone))
            .addPhone(Telephony.PhoneNumber.newBuilder().setValue(homePhone))
            .addPhone(Telephony.PhoneNumber.newBuilder().setValue(mobilePhone))
            .addPhone(Telephony.PhoneNumber.newBuilder().setValue(otherPhone))
            .addEmail(Contacts.EmailAddress.newBuilder().setAddress(email1))
            .addEmail(Contacts.EmailAddress.newBuilder().setAddress(email2))
            .setIm(Messaging.ChatAddress.newBuilder().setValue(im))
            .addPostal(Contacts.PostalAddress.newBuilder().addLine(workAddress))
            .setIdentity(
                Contacts.Identity.newBuilder()
                    .setFirstName(firstName)
                    .setLastName(lastName)
                    .setNickname(nickname)
                    .setOrganisation(org)
                    .setJobTitle(title))
            .build();
    Contacts.ContactsAction requestAction =
        Contacts.ContactsAction.newBuilder()
            .setViewAddContact(Contacts.ManageWithOptionsAction.newBuilder().setContact(ldapContact))
            .build();

    wrapAndSendData(requestAction);

    new Verifications() {
      {
        SourceContact sourceContact;
        mUIService.showAddUserWindow(sourceContact = withCapture());
        times = 1;

        // Check contact details
        Assert.assertEquals(
            workPhone,
            sourceContact.getContactDetails(ContactDetail.Category.Phone).get(0).getDetail());
        Assert.assertEquals(
            homePhone,
            sourceContact.getContactDetails(ContactDetail.Category.Phone).get(1).getDetail());
        Assert.assertEquals(
            mobilePhone,
            sourceContact.getContactDetails(ContactDetail.Category.Phone).get(2).getDetail());
        Assert.assertEquals(
            otherPhone,
            sourceContact.getContactDetails(ContactDetail.Category.Phone).get(3).getDetail());
        Assert.assertEquals(
            email1,
            sourceContact.getContactDetails(ContactDetail.Category.Email).get(0).getDetail());
        Assert.assertEquals(
            email2,
            sourceContact.getContactDetails(ContactDetail.Category.Email).get(1).getDetail());
        Assert.assertEquals(
            im,
            sourceContact
                .getContactDetails(ContactDetail.Category.InstantMessaging)
                .get(0)
                .getDetail());

        // Check extra details
        Map<String, String> extraDetails =
            (Map<String, String>) sourceContact.getData("ExtraDetails");
        Assert.assertEquals(workAddress, extraDetails.get("location"));
        Assert.assertEquals(firstName, extraDetails.get("firstName"));
        Assert.assertEquals(lastName, extraDetails.get("lastName"));
        Assert.assertEquals(nickname, extraDetails.get("nickname"));
        Assert.assertEquals(org, extraDetails.get("organization"));
        Assert.assertEquals(title, extraDetails.get("title"));

        // The display name is expected to be the first and last names joined by one space, not the
        // nickname.
        Assert.assertEquals(firstName + " " + lastName, sourceContact.getDisplayName());
      }
    };
  }

  @Test
  public void testViewEditContact() {
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
        // Called inside the Expectations block, the lookup for uid "123" returns a cascaded mock
        // contact. The edit window is expected to open once with that same instance.
        mUIService.showEditUserWindow(mContactListService.findMetaContactByMetaUID("123"));
        times = 1;
      }
    };

    Contacts.ContactsAction requestAction =
        Contacts.ContactsAction.newBuilder()
            .setViewEditContact(
                Contacts.ManageWithOptionsAction.newBuilder()
                    .setContact(Contacts.Contact.newBuilder().setUid("123")))
            .build();
    wrapAndSendData(requestAction);
  }

  private void setupExpectationsForCrmServiceType() throws URISyntaxException, IOException {
    // The action's name and number replace the two placeholders, giving the populated URL that the
    // desktop is expected to browse.
    String urlWithPlaceholders =
        "https://crm.example/search?name={SEARCH_VALUE}&number={SEARCH_NUMBER_ONLY}";
    String urlPopulated = "https://crm.example/search?name=Casey&number=0123456789";

    ArrayList<UrlServiceTools.UrlService> urlServices = new ArrayList<>();
    urlServices.add(mUrlService);
    mUrlService.name = "Salesforce";

    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
        // The number is returned unchanged, so the populated URL holds the number exactly as sent
        // in the action.
        mPhoneNumberUtilsService.extractPlainDnFromAddress("0123456789");
        result = "0123456789";

        // UrlServiceTools is mocked, so its static factory can be recorded to return the mocked
        // tools, whose selected CRM services form a one-element list.
        UrlServiceTools.getUrlServiceTools();
        result = mUrlServiceTools;
        mUrlServiceTools.getSelectedServices(ServiceType.CRM);
        result = urlServices;

        // Desktop support is faked as present and getDesktop returns the mock, so the browse call
        // is recorded instead of opening a real browser.
        Desktop.isDesktopSupported();
        result = true;
        Desktop.getDesktop();
        result = mDesktop;

        mUrlService.getURL();
        result = urlWithPlaceholders;
        mDesktop.browse(new URI((urlPopulated)));
        times = 1;

        // The launch analytics event is expected once with a single Category parameter that holds
        // the CRM type's analytics name. The parameter list is matched by list equality.
        List<AnalyticsParameter> params = new ArrayList<>();
        params.add(new AnalyticsParameterSimple("Category", ServiceType.CRM.getAnalyticName()));
        mAnalyticsService.onEventWithIncrementingCount(
            AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, params);
        times = 1;
      }
    };
  }

  @Test
  public void testLaunchCrmService() throws URISyntaxException, IOException {
    setupExpectationsForCrmServiceType();

    Contacts.ContactsAction requestAction =
        Contacts.ContactsAction.newBuilder()
            .setViewCrmForContact(
                Contacts.ContactCrmAction.newBuilder().setName("Casey").setNumber("0123456789").build())
            .build();
    wrapAndSendData(requestAction);
  }

  @Test
  public void testTypingIndicator(@Mocked MetaContact metaContact) {
    new Expectations() {
      {
        mAckSender.sendAckData();
        times = 1;
        mContactListService.findMetaContactByMetaUID(RECIPIENT_UID);
        result = metaContact;
      }
    };

    Contacts.ContactsAction requestAction =
        Contacts.ContactsAction.newBuilder()
            .setTypingIndicator(
                Contacts.TypingIndicator.newBuilder().setIsTyping(true).setRecipientUid(RECIPIENT_UID))
            .build();
    wrapAndSendData(requestAction);

    new Verifications() {
      {
        // An isTyping value of true is expected to map to the TYPING state for the resolved
        // contact.
        mHandler.sendTypingNotification(
            metaContact, OperationSetTypingNotifications.TypingState.TYPING);
        times = 1;
      }
    };
  }

  /**
   * The constructor arguments run: uid, display name, presence, work, mobile, home, other and fax
   * numbers, work address, home address, emails and IM address. The phone counts are 1, 2, 2 and
   * 1. Contacts 0 and 3 share the number "999", and contact 0's home address lines equal contact
   * 3's work address lines.
   */
  private void createMockMetaContacts() {
    mContacts =
        new MockMetaContact[] {
          new MockMetaContact(
              "123",
              "Joe Bloggs",
              new PresenceStatus(1, JabberStatusEnum.OFFLINE),
              "999",
              null,
              null,
              null,
              null,
              Arrays.asList(
                  new String[] {"100 Church Street", "Enfield", "Greater London"}),
              Arrays.asList(
                  new String[] {"42 Wallaby Way", "Sydney", "New South Wales"}),
              Arrays.asList(new String[] {"joe.bloggs@fakeurl.com"}),
              "joe.bloggs@fakeurl.com"),
          new MockMetaContact(
              "456",
              "John Doe",
              new PresenceStatus(65, JabberStatusEnum.AVAILABLE),
              "1234567890",
              "2345678901",
              null,
              null,
              null,
              Arrays.asList(new String[] {"64 Zoo Lane"}),
              Arrays.asList(
                  new String[] {
                    "221B Baker Street", "Westminster", "Greater London", "221B-SHER", "UK"
                  }),
              Arrays.asList(new String[] {"jdoe1@myspace.com", "doe@a.deer"}),
              "jdoe1@myspace.com"),
          new MockMetaContact(
              "789",
              "Mrs Smith",
              new PresenceStatus(35, JabberStatusEnum.IN_MEETING),
              "118118",
              null,
              null,
              "7762323",
              null,
              Arrays.asList(
                  new String[] {"4 Privet Drive", "Little Whinging", "Surrey"}),
              Arrays.asList(new String[] {"The Moon"}),
              Arrays.asList(new String[] {"smith@smithfamily.com"}),
              "smith@smithfamily.com"),
          new MockMetaContact(
              "132",
              "Jane Bloggs",
              new PresenceStatus(65, JabberStatusEnum.AVAILABLE),
              null,
              null,
              "999",
              null,
              null,
              Arrays.asList(
                  new String[] {"42 Wallaby Way", "Sydney", "New South Wales"}),
              Arrays.asList(new String[] {"The Moon"}),
              Arrays.asList(new String[] {"jane.bloggs@fakeurl.com"}),
              "jane.bloggs@fakeurl.com")
        };
  }

  /**
   * Makes Executors.newFixedThreadPool hand back one known executor so the test can wait for
   * its shutdown. This must run before the handler asks for an executor.
   */
  private ExecutorService setUpMockExecutorService() {
    // A real single-thread executor, so batched work still runs, but on a thread the test can wait
    // on through awaitTermination.
    ExecutorService mockExecutor = Executors.newSingleThreadExecutor();
    new MockUp<Executors>() {
      @Mock
      public ExecutorService newFixedThreadPool(int threads) {
        return mockExecutor;
      }
    };
    return mockExecutor;
  }

  private static void awaitTermination(ExecutorService executor) {
    try {
      // Waits at most 30 seconds. A false result means the executor was not shut down and drained
      // in time, and it fails the test.
      Assert.assertTrue(executor.awaitTermination(30, TimeUnit.SECONDS));
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  private static void setField(Object target, String name, Object value) {
    try {
      // getDeclaredField searches only the runtime class itself, not its superclasses. A missing
      // or inaccessible field becomes an AssertionError, so the test fails at once. For a
      // primitive field, Field.set unboxes and widens the value, so an int such as 1000000 also
      // fits a long field.
      Field field = target.getClass().getDeclaredField(name);
      field.setAccessible(true);
      field.set(target, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static Object getStaticField(Class<?> clazz, String name)
      throws ReflectiveOperationException {
    Field field = clazz.getDeclaredField(name);
    field.setAccessible(true);
    // A null target works only for static fields, which is how the batch lists are read.
    return field.get(null);
  }

  /**
   * The handler keeps its delayed notification batches in static lists, so a batch a case leaves
   * behind would run during a later case and take the executor that case hands out. Waits until
   * every batch has been taken for running; a batch of a handled request is removed only once it
   * has run.
   */
  @After
  public void tearDown() throws Exception {
    // The nested class is found by its binary name, so renaming or moving it makes tearDown fail
    // with ClassNotFoundException.
    Class<?> taskHandler =
        Class.forName(ContactsNamespaceHandler.class.getName() + "$WISPATaskHandler");
    // Both fields are static, so the same collections are shared by every handler instance and
    // every test case in the JVM.
    Map<?, ?> byElectron = (Map<?, ?>) getStaticField(taskHandler, "sActionsTriggeredByElectron");
    Collection<?> outsideElectron =
        (Collection<?>) getStaticField(taskHandler, "sActionsTriggeredOutsideElectron");
    // Gives pending batches 30 seconds, polling every 20 ms. If any are still there at the
    // deadline, the assertion fails with this message.
    long deadline = System.currentTimeMillis() + 30000;
    while (true) {
      // Both emptiness checks are made while holding the outside-Electron collection's monitor, so
      // they see one consistent state with respect to any code that changes these collections
      // under that same monitor.
      synchronized (outsideElectron) {
        if (byElectron.isEmpty() && outsideElectron.isEmpty()) {
          break;
        }
      }
      Assert.assertTrue("Contact batches still pending", System.currentTimeMillis() < deadline);
      Thread.sleep(20);
    }
  }

  private void setUpMockNwaService() {
    // Contacts 0 and 2 are watched, and 1 and 3 are not. getProtobufContact reads these results,
    // and the update tests pick a contact whose current state is the opposite of the requested
    // one.
    new Expectations() {
      {
        mNwaService.isContactBeingWatched(mContacts[0].getIMContact());
        result = true;
        minTimes = 0;
        mNwaService.isContactBeingWatched(mContacts[1].getIMContact());
        result = false;
        minTimes = 0;
        mNwaService.isContactBeingWatched(mContacts[2].getIMContact());
        result = true;
        minTimes = 0;
        mNwaService.isContactBeingWatched(mContacts[3].getIMContact());
        result = false;
        minTimes = 0;
      }
    };
  }

  /**
   * The contacts follow the array order; the list tests compare only the count.
   */
  private Contacts.ContactList getProtobufContacts(MockMetaContact[] contacts) {
    Contacts.ContactList.Builder listBuilder = Contacts.ContactList.newBuilder();
    for (MockMetaContact contact : contacts) {
      listBuilder.addContact(getProtobufContact(contact));
    }
    return listBuilder.build();
  }

  private Contacts.Contact getProtobufContact(MockMetaContact contact) {
    // Uses the results recorded in setUpMockNwaService, so the expected notify flag follows each
    // contact's watch state, for example true for contact 0.
    boolean notifyWhenAvailable = mNwaService.isContactBeingWatched(contact.getIMContact());
    // Boolean.valueOf gives false for null or for any string other than "true" in any letter case,
    // so a contact with no favourite detail is expected as not favourite.
    boolean isFavourite =
        Boolean.valueOf(contact.getDetail("contact_is_favorite"));
    Contacts.Identity identity =
        Contacts.Identity.newBuilder()
            .setFirstName(contact.getFirstName())
            .setLastName(contact.getLastName())
            .setNickname(contact.getNickname())
            .build();
    Presence.PresenceState presenceState =
        PresenceConverter.convertToProtobuf(contact.getPresence().getStatus());
    Presence.Status status = Presence.Status.newBuilder().setState(presenceState).build();
    // Every mock contact is expected as an IM contact only.
    Contacts.ContactType types =
        Contacts.ContactType.newBuilder()
            .setTypeBGContact(false)
            .setTypeGroupContact(false)
            .setTypeIMContact(true)
            .setTypePersonalContact(false)
            .build();

    // Emails keep their list order, and the work postal address is added before the home one,
    // because protobuf message equality compares repeated fields by position. Each mock contact
    // must supply both address lists, since addAllLine rejects null.
    Contacts.Contact.Builder contactBuilder =
        Contacts.Contact.newBuilder()
            .setIdentity(identity)
            .setPresence(status)
            .setUid(contact.getMetaUID())
            .setIm(getProtobufIM(contact.getIMAddress()))
            .setIsFavourite(isFavourite)
            .setNotifyWhenAvailable(notifyWhenAvailable)
            .addAllEmail(
                contact.getEmails().stream()
                    .map(this::getProtobufEmail)
                    .collect(Collectors.toList()))
            .addPostal(
                getProtobufPostal(contact.getWorkAddress(), Contacts.PostalAddressType.WORK_ADDRESS))
            .addPostal(
                getProtobufPostal(contact.getHomeAddress(), Contacts.PostalAddressType.HOME_ADDRESS))
            .setTypes(types);

    // Phones are added as other, work, mobile, home, then fax, skipping nulls, and this order must
    // match the handler's because whole messages are compared. For contact 2 that puts other
    // "7762323" before work "118118".
    if (contact.getOtherPhoneNumber() != null) {
      contactBuilder.addPhone(
          getProtobufPhone(contact.getOtherPhoneNumber(), Telephony.PhoneNumberType.OTHER_NUMBER));
    }
    if (contact.getWorkPhoneNumber() != null) {
      contactBuilder.addPhone(
          getProtobufPhone(contact.getWorkPhoneNumber(), Telephony.PhoneNumberType.WORK_NUMBER));
    }
    if (contact.getMobilePhoneNumber() != null) {
      contactBuilder.addPhone(
          getProtobufPhone(contact.getMobilePhoneNumber(), Telephony.PhoneNumberType.MOBILE_NUMBER));
    }
    if (contact.getHomePhoneNumber() != null) {
      contactBuilder.addPhone(
          getProtobufPhone(contact.getHomePhoneNumber(), Telephony.PhoneNumberType.HOME_NUMBER));
    }
    if (contact.getFaxPhoneNumber() != null) {
      contactBuilder.addPhone(
          getProtobufPhone(contact.getFaxPhoneNumber(), Telephony.PhoneNumberType.FAX_NUMBER));
    }
    return contactBuilder.build();
  }

  private Telephony.PhoneNumber getProtobufPhone(String number, Telephony.PhoneNumberType type) {
    if (number == null) {
      return null;
    }
    return Telephony.PhoneNumber.newBuilder().setValue(number).setType(type).build();
  }

  private Contacts.EmailAddress getProtobufEmail(String email) {
    return Contacts.EmailAddress.newBuilder().setAddress(email).build();
  }

  private Contacts.PostalAddress getProtobufPostal(
      List<String> address, Contacts.PostalAddressType type) {
    return Contacts.PostalAddress.newBuilder().addAllLine(address).setType(type).build();
  }

  private Messaging.ChatAddress getProtobufIM(String address) {
    return Messaging.ChatAddress.newBuilder().setValue(address).build();
  }

  /**
   * A fixed meta contact whose getters return constructor values. Extra non-override getters for
   * each phone type let getProtobufContact build typed phone entries.
   */
  private static class MockMetaContact extends MetaContactSkeleton {
    private String mUID;
    private String mDisplayName;
    private String mFirstName;
    private String mLastName;
    private PresenceStatus mPresence;
    private String mWorkPhoneNumber;
    private String mMobilePhoneNumber;
    private String mHomePhoneNumber;
    private String mOtherPhoneNumber;
    private String mFaxPhoneNumber;
    private List<String> mWorkAddress;
    private List<String> mHomeAddress;
    private List<String> mEmails;
    private String mIMAddress;
    private MockContact mImContact;

    private MockMetaContact(
        String uid,
        String displayName,
        PresenceStatus presence,
        String workPhoneNumber,
        String mobilePhoneNumber,
        String homePhoneNumber,
        String otherPhoneNumber,
        String faxPhoneNumber,
        List<String> workAddress,
        List<String> homeAddress,
        List<String> emails,
        String imAddress) {
      mUID = uid;
      mDisplayName = displayName;
      // The display name must have at least two space-separated words, since index 1 is read. A
      // one-word name would throw ArrayIndexOutOfBoundsException, and any words past the second
      // are dropped.
      String[] nameSections = displayName.split(" ");
      mFirstName = nameSections[0];
      mLastName = nameSections[1];
      mPresence = presence;
      mWorkPhoneNumber = workPhoneNumber;
      mMobilePhoneNumber = mobilePhoneNumber;
      mHomePhoneNumber = homePhoneNumber;
      mOtherPhoneNumber = otherPhoneNumber;
      mFaxPhoneNumber = faxPhoneNumber;
      mWorkAddress = workAddress;
      mHomeAddress = homeAddress;
      mEmails = emails;
      mIMAddress = imAddress;
      // Created once per meta contact, so getIMContact always returns the same object, and the
      // watch-state results recorded against it match later calls.
      mImContact = new MockContact(uid, null);
    }

    @Override
    public String getMetaUID() {
      return mUID;
    }

    @Override
    public String getNickname() {
      // The nickname is the full display name, so expected identities carry it as the nickname
      // alongside the split first and last names.
      return mDisplayName;
    }

    @Override
    public String getFirstName() {
      return mFirstName;
    }

    @Override
    public String getLastName() {
      return mLastName;
    }

    @Override
    public PresenceStatus getPresence() {
      return mPresence;
    }

    @Override
    public Set<ServerStoredDetails.GenericDetail> getPhoneNumberDetails() {
      // A new HashSet is built on every call, so iteration order across phone types is not
      // guaranteed. Tests that need one number use a contact with a single phone, and the counts
      // use size(), which equals the number of non-null numbers.
      Set<ServerStoredDetails.GenericDetail> phoneNumbersWithTypes = new HashSet<>();
      if (mWorkPhoneNumber != null) {
        ServerStoredDetails.WorkPhoneDetail work =
            new ServerStoredDetails.WorkPhoneDetail(mWorkPhoneNumber);
        phoneNumbersWithTypes.add(work);
      }
      if (mMobilePhoneNumber != null) {
        ServerStoredDetails.MobilePhoneDetail mobile =
            new ServerStoredDetails.MobilePhoneDetail(mMobilePhoneNumber);
        phoneNumbersWithTypes.add(mobile);
      }
      if (mHomePhoneNumber != null) {
        PersonalContactDetails.HomePhoneDetail home =
            new PersonalContactDetails.HomePhoneDetail(mHomePhoneNumber);
        phoneNumbersWithTypes.add(home);
      }
      if (mOtherPhoneNumber != null) {
        PersonalContactDetails.OtherPhoneDetail other =
            new PersonalContactDetails.OtherPhoneDetail(mOtherPhoneNumber);
        phoneNumbersWithTypes.add(other);
      }
      if (mFaxPhoneNumber != null) {
        ServerStoredDetails.FaxDetail fax = new ServerStoredDetails.FaxDetail(mFaxPhoneNumber);
        phoneNumbersWithTypes.add(fax);
      }

      return phoneNumbersWithTypes;
    }

    public String getWorkPhoneNumber() {
      return mWorkPhoneNumber;
    }

    public String getMobilePhoneNumber() {
      return mMobilePhoneNumber;
    }

    public String getHomePhoneNumber() {
      return mHomePhoneNumber;
    }

    public String getOtherPhoneNumber() {
      return mOtherPhoneNumber;
    }

    public String getFaxPhoneNumber() {
      return mFaxPhoneNumber;
    }

    @Override
    public List<String> getWorkAddress() {
      return mWorkAddress;
    }

    @Override
    public List<String> getHomeAddress() {
      return mHomeAddress;
    }

    @Override
    public List<String> getEmails() {
      return mEmails;
    }

    @Override
    public String getIMAddress() {
      return mIMAddress;
    }

    @Override
    public Contact getIMContact() {
      return mImContact;
    }
  }
}
