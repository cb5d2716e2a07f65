/*
 * Tests CommPortalContactDataHandler with JMockit, mocking the provider, the CommPortal service,
 * the contact list service, the resource service, the activator and the loggers. Before each test,
 * init points the activator's static getters and the logger factories at those mocks and then
 * builds a fresh handler. Each test drives the handler through its public methods, then checks the
 * calls it made on the mocks with Verifications. Some tests also check the contact count or the
 * private mRegistered flag, which is read by reflection. testStop and the unsubscribe tests first
 * call init or subscribe, because they depend on the state those calls set up.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.contacts;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mockit.Expectations;
import mockit.Injectable;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPContact;
import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPContactProtocolProviderService;
import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListListener;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredUpdatableContactInfo;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
import net.java.dalvinix.communicator.service.protocol.event.SubscriptionEvent;
import net.java.dalvinix.communicator.service.protocol.event.SubscriptionListener;
import net.java.dalvinix.communicator.util.ContactLogger;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public final class TestCommPortalContactDataHandler
{

  /**
   * The handler is built around this provider, so tests can check that it is passed on to new
   * contacts and receives the operation-set registrations.
   */
  @Mocked AbstractCPContactProtocolProviderService provider;

  /**
   * Mocking ContactLogger mocks the Logger it extends too, so the loggers of classes loaded during
   * a test are this mock (see init).
   */
  @Mocked ContactLogger contactLogger;

  @Mocked ResourceManagementService resourceManagementService;

  @Mocked DiagnosticsServiceRegistrar diagnosticsServiceRegistrar;

  @Mocked MetaContactListService metaContactListService;

  @Mocked CommPortalService commPortalService;

  @Mocked CommPortalProtocolActivator commPortalProtocolActivator;

  private CommPortalContactDataHandler cpContactDataHandler;
  private ServiceMap serviceMap;

  @Before
  public void init()
  {
    // A fixed salt is set before every test; no assertion here depends on its value.
    Hasher.setSalt("1234567890");

    new Expectations()
    {
      {
        CommPortalProtocolActivator.getMetaContactListService();
        result = metaContactListService;
        // minTimes = 0 makes each recorded static call optional, so a test that never reaches it
        // still passes, while any call that does happen gets the mock as its result.
        minTimes = 0;

        CommPortalProtocolActivator.getCommPortalService();
        result = commPortalService;
        minTimes = 0;

        ContactLogger.getLogger();
        result = contactLogger;
        minTimes = 0;

        // The any matcher makes every class's logger lookup return the same mock.
        Logger.getLogger((Class<?>) any);
        result = contactLogger;
        minTimes = 0;
      }
    };

    // The map must be filled before ServiceUtilsExpectations takes it. Both must be in place
    // before the constructor runs, so that any service lookup from then on resolves to these
    // mocks.
    initDependencies();
    new ServiceUtilsExpectations(serviceMap);
    cpContactDataHandler = new CommPortalContactDataHandler(provider);
  }

  private void initDependencies()
  {
    serviceMap = new ServiceMap();
    serviceMap.put(resourceManagementService);
    serviceMap.put(metaContactListService);
    serviceMap.put(commPortalService);
  }

  @Test
  public void testInit()
  {
    cpContactDataHandler.init();
    // The field is private, so it is read by reflection; init must have set it to true.
    Assert.assertTrue((Boolean) getField(cpContactDataHandler, "mRegistered"));

    new Verifications()
    {
      {
        // init fetches the service indication with a null network-error callback, then registers
        // for notifications with non-null callbacks for both arguments.
        commPortalService.getServiceIndication((CPDataGetterCallback) withNotNull(), (CPOnNetworkErrorCallback) withNull(), true);
        commPortalService.registerForNotifications((CPDataRegistrationWithoutDataCallback) withNotNull(), (CPOnNetworkErrorCallback) withNotNull());
      }
    };
  }

  /**
   * Timer and TimerTask are mocked so that nothing the handler schedules runs on a real timer
   * during the test.
   */
  @Test
  public void testStop(@Mocked Timer timer, @Mocked TimerTask timerTask)
  {
    cpContactDataHandler.init();
    // stop follows init so that there is a registration to undo: the flag must go back to false,
    // the contact list listener must be removed and the notifications unregistered.
    cpContactDataHandler.stop();
    Assert.assertFalse((Boolean) getField(cpContactDataHandler, "mRegistered"));

    new Verifications()
    {
      {
        metaContactListService.removeMetaContactListListener((MetaContactListListener) withNotNull());

        commPortalService.unregisterForNotifications((CPDataRegistrationCallback) withNotNull());
      }
    };
  }

  @Test
  public void testSubscribe(@Injectable ContactGroup parentGroup,
                            @Mocked SubscriptionListener listener,
                            @Mocked CPContact cpContact)
  {
    cpContactDataHandler.addSubscriptionListener(listener);
    cpContactDataHandler.subscribe(parentGroup, "dummylocal@host.com");

    // Verify constructor called
    new Verifications()
    {
      {
        ContactGroup capturedGroup;
        String capturedAddress;
        ProtocolProviderService capturedProvider;
        // CPContact is mocked, so its constructor call is recorded, and withCapture pulls out the
        // arguments the handler passed.
        new CPContact(capturedGroup = withCapture(),
                      capturedAddress = withCapture(),
                      capturedProvider = withCapture());

        Assert.assertEquals("dummylocal@host.com", capturedAddress);
        Assert.assertEquals(parentGroup, capturedGroup);
        Assert.assertEquals(provider, capturedProvider);

        // Verify listener notified
        listener.subscriptionCreated((SubscriptionEvent) withNotNull());
      }
    };

    // numberContacts returns a long, hence 1L; one subscribe gives one contact.
    Assert.assertEquals(1L, cpContactDataHandler.numberContacts());
  }

  @Test
  public void testUnsubscribeLocal(@Injectable AbstractCPContact contact,
                                   @Mocked SubscriptionListener listener,
                                   @Injectable ContactGroup parentGroup)
  {
    cpContactDataHandler.addSubscriptionListener(listener);
    cpContactDataHandler.subscribe(parentGroup, "dummylocal@host.com");

    new Expectations()
    {
      {
        contact.getUID();
        // With a null UID the contact is handled locally. The listener must hear of the removal
        // and the count must fall from 1 to 0.
        result = null;

        contact.getAddress();
        result = "dummylocal@host.com";
      }
    };

    // Test unsubscribing a local contact
    cpContactDataHandler.unsubscribe(contact);

    new Verifications()
    {
      {
        listener.subscriptionRemoved((SubscriptionEvent) withNotNull());
      }
    };
    Assert.assertEquals(0L, cpContactDataHandler.numberContacts());
  }

  @Test
  public void testUnsubscribe(@Injectable AbstractCPContact contact,
                              @Mocked SubscriptionListener listener,
                              @Injectable ContactGroup parentGroup)
  {
    cpContactDataHandler.addSubscriptionListener(listener);
    cpContactDataHandler.subscribe(parentGroup, "dummylocal@host.com");

    new Expectations()
    {
      {
        contact.getUID();
        // A non-null UID makes this a server contact. Unsubscribing it posts a service indication
        // instead of removing it at once, so the count stays at 1.
        result = "12345678";
      }
    };

    // Test unsubscribing a server contact
    cpContactDataHandler.unsubscribe(contact);

    new Verifications()
    {
      {
        commPortalService.postServiceIndication((CPDataSenderCallback) withNotNull(), (CPOnNetworkErrorCallback) withNull(), true);
        // times = 0 checks that no removal event is sent to the listener.
        listener.subscriptionRemoved((SubscriptionEvent) withNotNull()); times = 0;
      }
    };
    Assert.assertEquals(1L, cpContactDataHandler.numberContacts());
  }

  @Test
  public void testSetDetailsForContact(@Injectable CPContact contact,
                                       @Injectable OperationSetServerStoredUpdatableContactInfo.ContactUpdateResultListener contactListener)
  {
    ArrayList<ServerStoredDetails.GenericDetail> details = new ArrayList<>();
    details.add(new ServerStoredDetails.DisplayNameDetail("Dummy"));
    cpContactDataHandler.setDetailsForContact(contact, details, contactListener);

    new Verifications()
    {
      {
        // Unlike the server unsubscribe, a details update must pass a non-null network-error
        // callback.
        commPortalService.postServiceIndication((CPDataSenderCallback) withNotNull(), (CPOnNetworkErrorCallback) withNotNull(), true);
      }
    };
  }

  @Test
  public void testRegisterOperationSets()
  {
    cpContactDataHandler.registerOperationSets();

    new Verifications()
    {
      {
        // The handler itself must be registered as the implementation of all three operation sets.
        provider.addSupportedOperationSet(OperationSetPersistentPresence.class,
                                          cpContactDataHandler);
        provider.addSupportedOperationSet(OperationSetServerStoredContactInfo.class,
                                          cpContactDataHandler);
        provider.addSupportedOperationSet(OperationSetServerStoredUpdatableContactInfo.class,
                                          cpContactDataHandler);
      }
    };
  }

    /**
     * Reads a private field of an object (by name).
     */
    @SuppressWarnings("unchecked")
    private static <T> T getField(Object object, String name)
    {
        try
        {
            // getDeclaredField searches only the object's own class, not its superclasses, so the
            // named field must be declared directly on that class.
            java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(object);
        }
        catch (ReflectiveOperationException e)
        {
            // Reflection failures become an AssertionError, so a renamed or missing field fails
            // the test instead of forcing checked-exception handling on every caller.
            throw new AssertionError(e);
        }
    }
}
