/*
 * Exercises ZoomActivator under JMockit: starting and stopping it, attaching a special message
 * handler to an IM provider, and the static getters that expose its services. The IM provider is
 * either found at start or announced later by a service event. Every ConferenceServiceZoomImpl
 * instance is mocked, so the one the activator builds is the mock whose calls are verified. init
 * sets a fixed hasher salt, records which headset listener the mock returns, and passes a map of
 * mocked services to the lookup helpers. The headset manager is also supplied through a faked
 * getService callback that fires during the call, so tests that need it call start first.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;

@RunWith(value = JMockit.class)
public final class TestZoomActivator
{
    @Mocked
    private BundleContext bundleContext;
    @Mocked(stubOutClassInitialization = true)
    private ConferenceServiceZoomImpl conferenceServiceImpl;

    @Mocked
    private AnalyticsService analyticsService;
    @Mocked
    private ArgDelegationPeer argDelegationPeer;
    @Mocked
    private BrowserLauncherService browserLauncherService;
    @Mocked
    private ClassOfServiceService classOfServiceService;
    @Mocked
    private CommPortalService commPortalService;
    @Mocked
    private ConferenceService conferenceService;
    @Mocked
    private ConfigurationService configurationService;
    @Mocked
    private GlobalDisplayDetailsService globalDisplayDetailsService;
    @Mocked
    private GlobalStatusService globalStatusService;
    @Mocked
    private HeadsetManagerService headsetManagerService;
    @Mocked
    private MetaContactListService metaContactListService;
    @Mocked
    private MediaService mediaService;
    @Mocked
    private PhoneNumberUtilsService phoneNumberUtilsService;
    @Mocked
    private ResourceManagementService resourceManagementService;
    @Mocked
    private ShutdownService shutdownService;
    @Mocked
    private ThreadingService threadingService;
    @Mocked
    private UIService uiService;
    @Mocked
    private WISPAService wispaService;
    @Mocked
    private ProtocolProviderService imProviderService;
    /**
     * The one reference used for the IM provider, both in the start-time lookup and in the service
     * events below.
     */
    @Mocked
    private ServiceReference<ProtocolProviderService> imProviderServiceRef;
    @Mocked
    private OperationSetSpecialMessaging operationSetSpecialMessaging;
    @Mocked
    private HeadsetManagerService.HeadsetManagerListener conferenceHeadsetManagerListener;

    @Before
    public void init()
    {
        // The salt is fixed at the start of every test, before any activator code runs.
        Hasher.setSalt("1234567890");

        new Expectations()
        {{
             //noinspection unused
            conferenceServiceImpl.getHeadsetManagerListener();
            // Returned so testStartStop can check that this exact listener is added to the headset
            // manager; minTimes 0 keeps tests that never ask for it from failing.
            result = conferenceHeadsetManagerListener;
            minTimes = 0;
        }};
        initServiceUtilsExpectations();
    }

    private void initServiceUtilsExpectations()
    {
        // The map passed to ServiceUtilsExpectations holds eighteen mocked services, including the
        // headset manager.
        ServiceMap serviceMap = new ServiceMap();
        serviceMap.put(analyticsService);
        serviceMap.put(argDelegationPeer);
        serviceMap.put(browserLauncherService);
        serviceMap.put(classOfServiceService);
        serviceMap.put(commPortalService);
        serviceMap.put(configurationService);
        serviceMap.put(conferenceService);
        serviceMap.put(globalDisplayDetailsService);
        serviceMap.put(globalStatusService);
        serviceMap.put(headsetManagerService);
        serviceMap.put(metaContactListService);
        serviceMap.put(mediaService);
        serviceMap.put(phoneNumberUtilsService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(shutdownService);
        serviceMap.put(threadingService);
        serviceMap.put(uiService);
        serviceMap.put(wispaService);
        new ServiceUtilsExpectations(serviceMap);
        // Fakes the callback form of getService: it calls back at once, on the calling thread,
        // only when HeadsetManagerService is asked for. For any other class the callback never
        // fires in these tests.
        new MockUp<ServiceUtils>()
        {
            @SuppressWarnings("unused")
            @Mock
            public <T> void getService(
                BundleContext context,
                Class<T> serviceClass,
                ServiceUtils.ServiceCallback<T> callback)
            {
                if (serviceClass == HeadsetManagerService.class)
                {
                    callback.onServiceRegistered(headsetManagerService);
                }
            }
        };
    }

    @Test
    public void testStartStop()
        throws InvalidSyntaxException
    {
        ZoomActivator zoomActivator = new ZoomActivator();
        zoomActivator.start(bundleContext);
        new Verifications()
        {{
            // registerService must run exactly once, under the ConferenceService interface name,
            // with any ConferenceService object and null properties.
            bundleContext.registerService(ConferenceService.class.getName(), (ConferenceService) any, null);
            times = 1;

            conferenceServiceImpl.start(bundleContext);
            times = 1;

            ConfigurationUtils.updateAudioVideoEnabled();
            times = 1;

            // The activator registers itself as the listener, which is why the event tests can
            // call serviceChanged on it directly.
            bundleContext.addServiceListener(zoomActivator);
            times = 1;

            // Passes only because the faked getService hands over headsetManagerService during
            // start and the listener is the one recorded in init.
            headsetManagerService.addHeadsetManagerListener(conferenceHeadsetManagerListener);
            times = 1;
        }};

        zoomActivator.stop(bundleContext);
        new Verifications()
        {{
             //noinspection unused
            conferenceServiceImpl.stop();
            times = 1;
        }};
    }

    @Test
    public void testImProviderRegisteredAtStart()
        throws InvalidSyntaxException
    {
        ZoomActivator zoomActivator = new ZoomActivator();

        // Recorded before start: the provider lookup finds one reference, which resolves to
        // imProviderService, its special messaging operation set and the identifier. With no
        // minTimes given, JMockit requires each recorded call at least once.
        new Expectations()
        {{
             //noinspection unused
            bundleContext.getServiceReferences(ProtocolProviderService.class.getName(), null);
            result = new ServiceReference[] { imProviderServiceRef };

             //noinspection unused
            bundleContext.getService(imProviderServiceRef);
            result = imProviderService;

             //noinspection unused
            imProviderService.getOperationSet(OperationSetSpecialMessaging.class);
            result = operationSetSpecialMessaging;

             //noinspection unused
            conferenceServiceImpl.getHiddenMessageIdentifier();
            result = "hiddenMessageId";
        }};

        zoomActivator.start(bundleContext);
        new Verifications()
        {{
            // The handler object can be any value, but it must be registered exactly once for an
            // array holding only the identifier returned above.
            operationSetSpecialMessaging.registerSpecialMessageHandler(
                (OperationSetSpecialMessaging.SpecialMessageHandler) any,
                new String[] { "hiddenMessageId" });
            times = 1;
        }};
    }

    @Test
    public void testImServiceRegistered()
        throws InvalidSyntaxException
    {
        ZoomActivator zoomActivator = new ZoomActivator();
        zoomActivator.start(bundleContext);

        // Recorded only after start, so these results apply to the lookups made while
        // serviceChanged handles the REGISTERED event.
        new Expectations()
        {{
             //noinspection unused
            bundleContext.getService(imProviderServiceRef);
            result = imProviderService;

             //noinspection unused
            imProviderService.getOperationSet(OperationSetSpecialMessaging.class);
            result = operationSetSpecialMessaging;

             //noinspection unused
            conferenceServiceImpl.getHiddenMessageIdentifier();
            result = "hiddenMessageId";
        }};

        ServiceEvent event = new ServiceEvent(ServiceEvent.REGISTERED, imProviderServiceRef);
        zoomActivator.serviceChanged(event);
        new Verifications()
        {{
            // No times is given here, so at least one registration with this identifier array is
            // required.
            operationSetSpecialMessaging.registerSpecialMessageHandler(
                (OperationSetSpecialMessaging.SpecialMessageHandler) any,
                new String[] { "hiddenMessageId" });
        }};
    }

    @Test
    public void testImServiceUnregistering()
        throws InvalidSyntaxException
    {
        ZoomActivator zoomActivator = new ZoomActivator();
        zoomActivator.start(bundleContext);

        // The same results are recorded for the UNREGISTERING path, so removal can be checked
        // against the same identifier.
        new Expectations()
        {{
             //noinspection unused
            bundleContext.getService(imProviderServiceRef);
            result = imProviderService;

             //noinspection unused
            imProviderService.getOperationSet(OperationSetSpecialMessaging.class);
            result = operationSetSpecialMessaging;

             //noinspection unused
            conferenceServiceImpl.getHiddenMessageIdentifier();
            result = "hiddenMessageId";
        }};

        ServiceEvent event = new ServiceEvent(ServiceEvent.UNREGISTERING, imProviderServiceRef);
        zoomActivator.serviceChanged(event);
        new Verifications()
        {{
            // Removal is matched only by the identifier array and must happen exactly once.
            operationSetSpecialMessaging.removeSpecialMessageHandler(new String[] { "hiddenMessageId" });
            times = 1;
        }};
    }

    /**
     * Runs without start: each of the sixteen static getters must return the matching mock from
     * init's map. The headset manager is absent here because it arrives through the start-time
     * callback.
     */
    @Test
    public void testGetServices()
    {
        Assert.assertEquals(analyticsService, ZoomActivator.getAnalyticsService());
        Assert.assertEquals(uiService, ZoomActivator.getUIService());
        Assert.assertEquals(resourceManagementService, ZoomActivator.getResources());
        Assert.assertEquals(configurationService, ZoomActivator.getConfigService());
        Assert.assertEquals(metaContactListService, ZoomActivator.getContactListService());
        Assert.assertEquals(threadingService, ZoomActivator.getThreadingService());
        Assert.assertEquals(mediaService, ZoomActivator.getMediaService());
        Assert.assertEquals(browserLauncherService, ZoomActivator.getBrowserService());
        Assert.assertEquals(phoneNumberUtilsService, ZoomActivator.getPhoneNumberUtilsService());
        Assert.assertEquals(globalStatusService, ZoomActivator.getGlobalStatusService());
        Assert.assertEquals(globalDisplayDetailsService, ZoomActivator.getGlobalDisplayDetailsService());
        Assert.assertEquals(shutdownService, ZoomActivator.getShutdownService());
        Assert.assertEquals(classOfServiceService, ZoomActivator.getCosService());
        Assert.assertEquals(argDelegationPeer, ZoomActivator.getArgDelegationPeer());
        Assert.assertEquals(wispaService, ZoomActivator.getWISPAService());
        Assert.assertEquals(commPortalService, ZoomActivator.getCommPortalService());
    }

    @Test
    public void testGetHeadsetManagerService()
    {
        // start is needed because the headset manager reaches the activator only through the faked
        // getService callback.
        ZoomActivator zoomActivator = new ZoomActivator();
        zoomActivator.start(bundleContext);

        Assert.assertEquals(headsetManagerService, ZoomActivator.getHeadsetManager());
    }
}
