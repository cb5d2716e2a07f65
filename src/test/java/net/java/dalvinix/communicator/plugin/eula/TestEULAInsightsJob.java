/*
 * Starts the insights and EULA activators in a JobFramework whose global EULA version, 2, is above
 * the user's accepted version, 1. That mismatch makes the EULA count as updated. Mockito replaces
 * each TelemetryClient built during start with a mock, and the first one built is checked twice:
 * it has sent no "Legal document updated" event before acceptance, and after acceptEULA it has
 * sent that event and the consent event once each.
 */
package net.java.dalvinix.communicator.plugin.eula;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.microsoft.applicationinsights.TelemetryClient;

import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.msw.impl.insights.InsightsActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.junit.After;
import org.junit.Test;
import org.mockito.MockedConstruction;

/**
 * The EULA's legal-document events reach the insights service the program
 * starts: an updated EULA is logged at start, held until the EULA is
 * accepted, then sent with the consent.
 */
public class TestEULAInsightsJob
{
    private JobFramework mJobs;

    @After
    public void tearDown() throws Exception
    {
        // Stops the framework the test started, whether or not the verifications passed.
        mJobs.stop();
    }

    @Test
    public void testLegalDocumentEventsReachInsights() throws Exception
    {
        mJobs = new JobFramework("eula-insights");
        // Global version 2 against the user's accepted version 1: this gap, not the values
        // themselves, is what marks the EULA as updated at start.
        mJobs.config.global().setProperty(EULAActivator.EULA_VER_PROP, 2);
        mJobs.config.user().setProperty(EULAActivator.EULA_ACCEPTED_VER_PROP, 1);
        // Set before start, so the value is already in user config when the activators start.
        mJobs.config.user().setProperty(
            JobFramework.PREFIX + "impl.insights.APP_INSIGHTS_USER_ID", "user");

        // Inside this block every TelemetryClient constructed is a mock, and interception ends
        // when the block closes, so start must run within it.
        try (MockedConstruction<TelemetryClient> clients = mockConstruction(TelemetryClient.class))
        {
            mJobs.start(mJobs.core(),
                        JobFramework.register(WISPAService.class, new JobFramework.RecordingWispa(),
                                              MetaContactListService.class,
                                              mock(MetaContactListService.class)),
                        new InsightsActivator(),
                        new EULAActivator());
            // get(0) is the first client built during start, and it throws if start built none.
            TelemetryClient client = clients.constructed().get(0);
            // Before acceptance the update event must not have been sent at all.
            verify(client, never()).trackEvent(eq("Legal document updated"), any(), any());

            EULAActivator.acceptEULA();

            // verify with no count means exactly one call, so a repeated update event fails here.
            verify(client).trackEvent(eq("Legal document updated"), any(), any());
            verify(client).trackEvent(eq("User - Legal document consent"), any(), any());
        }
    }
}
