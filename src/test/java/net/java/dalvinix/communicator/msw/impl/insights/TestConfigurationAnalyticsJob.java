/*
 * Starts the insights activator in a JobFramework with a mocked contact list registered beside it.
 * mockConstruction turns every TelemetryClient built inside the try block into a mock. The user id
 * and branding are set on the framework's configuration before start. Setting the EULA property
 * after start is what the test expects to trigger the events, which are checked on the first
 * client constructed.
 */
package net.java.dalvinix.communicator.msw.impl.insights;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.microsoft.applicationinsights.TelemetryClient;

import java.util.Map;

import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;

import org.junit.After;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;

/**
 * The insights service the program starts (beside a contact list) raises the "Configuration - ..." events once the
 * latest EULA is accepted, with the values configured.
 */
public class TestConfigurationAnalyticsJob
{
    private JobFramework mJobs;

    @After
    public void tearDown() throws Exception
    {
        mJobs.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void testConfigurationEventsOnEulaAcceptance() throws Exception
    {
        mJobs = new JobFramework("configuration-analytics");
        mJobs.config.user().setProperty(InsightsServiceImpl.APP_INSIGHTS_USER_ID, "user");
        mJobs.config.global().setProperty(ConfigurationAnalytics.PROPERTY_BRANDING, "brand-x");

        try (MockedConstruction<TelemetryClient> clients = mockConstruction(TelemetryClient.class))
        {
            mJobs.start(mJobs.core(),
                        JobFramework.register(MetaContactListService.class,
                                              mock(MetaContactListService.class)),
                        new InsightsActivator());
            // get(0) requires that the activator built at least one client during start; the
            // events are verified on that client.
            TelemetryClient client = clients.constructed().get(0);
            // Before the EULA is accepted, no App event may have been tracked.
            verify(client, never()).trackEvent(eq("Configuration - App"), any(), any());

            mJobs.config.user().setProperty(ConfigurationAnalytics.PROPERTY_LATEST_EULA_ACCEPTED, true);

            ArgumentCaptor<Map<String, String>> app = ArgumentCaptor.forClass(Map.class);
            // verify runs right after the property is set, with no timeout, so the events must be
            // tracked synchronously from the property change.
            verify(client).trackEvent(eq("Configuration - App"), app.capture(), any());
            // The Properties value is JSON text, searched here for the branding set before start.
            assertTrue(app.getValue().get("Properties").contains("\"Branding\":\"brand-x\""));
            verify(client).trackEvent(eq("Configuration - SIP"), any(), any());
        }
    }
}
