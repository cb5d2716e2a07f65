package net.java.dalvinix.communicator.plugin.conference;

import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

/**
 * Unit tests for {@link ConferenceActivator}
 */
@RunWith(JMockit.class)
public final class TestConferenceActivator
{
    /** {@link BundleContext} shared by all tests. */
    @Mocked
    BundleContext bundleContext;

    /** The {@link AnalyticsService} we use in {@link #init()}. */
    @Mocked
    private AnalyticsService analyticsService;

    /** The {@link ConfigurationService} we use in {@link #init()}. */
    @Mocked
    private ConfigurationService configurationService;

    /** The {@link MessageHistoryService} we use in {@link #init()}. */
    @Mocked
    private MessageHistoryService messageHistoryService;

    /** The {@link MetaContactListService} we use in {@link #init()}. */
    @Mocked
    private MetaContactListService metaContactListService;

    /** The {@link NotificationService} we use in {@link #init()}. */
    @Mocked
    private NotificationService notificationService;

    /**
     * The {@link ResourceManagementService} we use in {@link #init()}.
     */
    @Mocked
    private ResourceManagementService resourceManagementService;

    /** The {@link ThreadingService} we use in {@link #init()}. */
    @Mocked
    private ThreadingService threadingService;

    /** The {@link UIService} we use in {@link #init()}. */
    @Mocked
    private UIService uiService;

    /** Create required {@link ServiceUtilsExpectations}. */
    @Before
    public void init()
    {
        // Each mock is registered in the map so that service lookups made during the tests return
        // these instances.
        final ServiceMap serviceMap = new ServiceMap();
        serviceMap.put(analyticsService);
        serviceMap.put(configurationService);
        serviceMap.put(messageHistoryService);
        serviceMap.put(metaContactListService);
        serviceMap.put(notificationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(threadingService);
        serviceMap.put(uiService);

        // Constructing the expectations records them with JMockit; the instance itself does not
        // need to be kept.
        new ServiceUtilsExpectations(serviceMap);
    }

    /**
     * Test OSGi start and stop.
     */
    @Test
    public void testStartStop()
    {
        // A new activator is created for this test only, so start and stop are exercised on a
        // fresh instance.
        final ConferenceActivator conferenceActivator =
                new ConferenceActivator();
        // The test passes as long as start followed by stop completes without throwing.
        conferenceActivator.start(bundleContext);
        conferenceActivator.stop(bundleContext);
    }

    /**
     * Test all getters of the services.
     */
    @Test
    public void testGetServices()
    {
        // start() is not called in this test, so each getter is expected to obtain its service on
        // demand through the lookups recorded in init(), and to return exactly the registered
        // mock.
        Assert.assertEquals(analyticsService,
                ConferenceActivator.getAnalyticsService());
        Assert.assertEquals(configurationService,
                ConferenceActivator.getConfigService());
        Assert.assertEquals(messageHistoryService,
                ConferenceActivator.getMessageHistoryService());
        Assert.assertEquals(metaContactListService,
                ConferenceActivator.getContactListService());
        Assert.assertEquals(notificationService,
                ConferenceActivator.getNotificationService());
        Assert.assertEquals(resourceManagementService,
                ConferenceActivator.getResources());
        Assert.assertEquals(threadingService,
                ConferenceActivator.getThreadingService());
        Assert.assertEquals(uiService,
                ConferenceActivator.getUIService());
    }
}
