/*
 * Tests the conference plugin's activator: startup, its handling of protocol provider register and
 * unregister events, and its static service getters. ServiceUtils.getService is statically mocked
 * so that each service class returns its own mock whatever context is passed.
 * ConferenceServiceImpl construction is intercepted only inside prepareConferenceServiceMock,
 * which puts the constructed mock into a field. For this reason, the start and event calls and
 * their verifications all run in the lambda passed to it.
 */
package net.java.dalvinix.communicator.plugin.conference;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;

@RunWith(MockitoJUnitRunner.class)
public class TestConferenceActivator
{
    ConferenceActivator conferenceActivator;

    @Mock
    BundleContext mBundleContext;

    @Mock
    private net.java.dalvinix.communicator.service.commportal.ClassOfServiceService
            classOfServiceService;

    /**
     * This field starts as a runner-made mock but is replaced by the instance built during
     * prepareConferenceServiceMock, so verify calls inside that block check the object the
     * activator actually created.
     */
    @Mock
    private ConferenceServiceImpl
            conferenceServiceImpl;

    @Mock
    private ConfigurationService
            configurationService;

    @Mock
    private InsightsService
            insightsService;

    @Mock
    private GlobalDisplayDetailsService
            globalDisplayDetailsService;

    @Mock
    private MetaContactListService
            metaContactListService;

    @Mock
    private NotificationService
            notificationService;

    @Mock
    private ResourceManagementService resourceManagementService;

    @Mock
    private ThreadingService threadingService;

    @Mock
    private WISPAService wispaService;

    @Mock
    private ProtocolProviderService protocolProviderService;

    @Mock
    private ServiceReference serviceReference;

    @Mock
    private OperationSetSpecialMessaging operationSetSpecialMessaging;

    @Mock
    private ServiceEvent serviceEvent;

    @Mock
    private Bundle bundle;

    MockedStatic<ServiceUtils>
            serviceUtilsMockedStatic;

    @Before
    public void setup()
    {
        // The static mock must be open before any service is looked up, and it is closed in
        // after() so the next test can mock ServiceUtils again on the same thread.
        serviceUtilsMockedStatic = Mockito.mockStatic(ServiceUtils.class);

        initServiceDependencies();

        conferenceActivator = new ConferenceActivator();
    }

    @After
    public void after()
    {
        serviceUtilsMockedStatic.close();
    }

    private void initServiceDependencies()
    {
        // Stubs are keyed only by the class argument. any() also matches a null first argument, so
        // the lookups resolve even when no bundle context has been passed in, which
        // testGetServices relies on.
        serviceUtilsMockedStatic.when(() ->
                ServiceUtils.getService(
                        any(),
                        eq(ConfigurationService.class)))
                .thenReturn(configurationService);

        serviceUtilsMockedStatic.when(() ->
                        ServiceUtils.getService(
                                any(),
                                eq(ResourceManagementService.class)))
                .thenReturn(resourceManagementService);

        serviceUtilsMockedStatic.when(() ->
                        ServiceUtils.getService(
                                any(),
                                eq(ThreadingService.class)))
                .thenReturn(threadingService);

        serviceUtilsMockedStatic.when(() ->
                        ServiceUtils.getService(
                                any(),
                                eq(NotificationService.class)))
                .thenReturn(notificationService);

        serviceUtilsMockedStatic.when(() ->
                        ServiceUtils.getService(
                                any(),
                                eq(WISPAService.class)))
                .thenReturn(wispaService);

        serviceUtilsMockedStatic.when(() ->
                        ServiceUtils.getService(
                                any(),
                                eq(ClassOfServiceService.class)))
                .thenReturn(classOfServiceService);

        serviceUtilsMockedStatic.when(() ->
                        ServiceUtils.getService(
                                any(),
                                eq(InsightsService.class)))
                .thenReturn(insightsService);

        serviceUtilsMockedStatic.when(() ->
                        ServiceUtils.getService(
                                any(),
                                eq(MetaContactListService.class)))
                .thenReturn(metaContactListService);

        serviceUtilsMockedStatic.when(() ->
                        ServiceUtils.getService(
                                any(),
                                eq(GlobalDisplayDetailsService.class)))
                .thenReturn(globalDisplayDetailsService);
    }

    @Test
    public void testStart() throws Exception
    {
        ServiceReference[] serviceReferences =
                new ServiceReference[]{serviceReference};
        // The bundle context reports one existing protocol provider for that class name with a
        // null filter, so start finds a provider whose special messaging operation set is the
        // mock.
        doReturn(serviceReferences).when(mBundleContext)
                .getServiceReferences(
                        ProtocolProviderService.class.getName(), null);
        when(mBundleContext.getService(serviceReference))
                .thenReturn(protocolProviderService);
        when(protocolProviderService.getOperationSet(
                OperationSetSpecialMessaging.class))
                .thenReturn(operationSetSpecialMessaging);

        prepareConferenceServiceMock(() -> {
            conferenceActivator.start(mBundleContext);
            // The handler is registered for the service's hidden-message type, which the mocked
            // service gives as null.
            verify(operationSetSpecialMessaging)
                    .registerSpecialMessageHandler(any(), eq(null));
            // Passes only if start builds a ConferenceServiceImpl and calls start on it.
            verify(conferenceServiceImpl).start();
        });
    }

    @Test
    public void testServiceChangedRegister() throws Exception
    {
        // getServiceReferences is not stubbed in this test, so start finds no existing provider.
        // Since verify without a count requires exactly one call, the one handler registration
        // must come from the REGISTERED event.
        when(serviceEvent.getServiceReference()).thenReturn(serviceReference);
        when(serviceEvent.getType()).thenReturn(ServiceEvent.REGISTERED);
        when(mBundleContext.getService(serviceReference))
                .thenReturn(protocolProviderService);
        when(serviceReference.getBundle()).thenReturn(bundle);
        when(protocolProviderService.getOperationSet(
                OperationSetSpecialMessaging.class))
                .thenReturn(operationSetSpecialMessaging);

        prepareConferenceServiceMock(() -> {
            conferenceActivator.start(mBundleContext);
            conferenceActivator.serviceChanged(serviceEvent);
            verify(operationSetSpecialMessaging)
                    .registerSpecialMessageHandler(any(), eq(null));
        });
    }

    @Test
    public void testServiceChangedUnregistering() throws Exception
    {
        when(serviceEvent.getServiceReference()).thenReturn(serviceReference);
        // Same setup as the register case, but an UNREGISTERING event must lead to the handler
        // being removed from the provider's operation set.
        when(serviceEvent.getType()).thenReturn(ServiceEvent.UNREGISTERING);
        when(mBundleContext.getService(serviceReference))
                .thenReturn(protocolProviderService);
        when(serviceReference.getBundle()).thenReturn(bundle);
        when(protocolProviderService.getOperationSet(
                OperationSetSpecialMessaging.class))
                .thenReturn(operationSetSpecialMessaging);

        prepareConferenceServiceMock(() -> {
            conferenceActivator.start(mBundleContext);
            conferenceActivator.serviceChanged(serviceEvent);
            verify(operationSetSpecialMessaging)
                    .removeSpecialMessageHandler(any());
        });
    }

    /**
     * No start call happens here, so this shows the getters resolve their services through the
     * open ServiceUtils static mock on their own.
     */
    @Test
    public void testGetServices()
    {
        assertEquals(resourceManagementService,
                ConferenceActivator.getResources());
        assertEquals(configurationService,
                ConferenceActivator.getConfigService());
        assertEquals(metaContactListService,
                ConferenceActivator.getContactListService());
        assertEquals(notificationService,
                ConferenceActivator.getNotificationService());
        assertEquals(threadingService,
                ConferenceActivator.getThreadingService());
        assertEquals(classOfServiceService,
                ConferenceActivator.getCosService());
        assertEquals(wispaService,
                ConferenceActivator.getWISPAService());
        assertEquals(insightsService,
                ConferenceActivator.getInsightsService());
        assertEquals(globalDisplayDetailsService,
                ConferenceActivator.getGlobalDisplayDetailsService());
    }

    /**
     * Used instead of Runnable so test lambdas can throw checked exceptions, such as those
     * declared by start.
     */
    interface ConferenceServiceVerifier
    {
        void verify() throws Exception;
    }

    private void prepareConferenceServiceMock(
            ConferenceServiceVerifier verifier) throws Exception
    {
        // Keep hold of the service instance the activator constructs so
        // that tests can verify calls on it.
        try (MockedConstruction<ConferenceServiceImpl> ignored =
                     Mockito.mockConstruction(ConferenceServiceImpl.class,
                             (mock, context) -> conferenceServiceImpl = mock)
        )
        {
            // Runs inside the try because closing the construction mock restores normal
            // construction. If the block constructs several instances, the field keeps only the
            // last one.
            verifier.verify();
        }
    }
}
