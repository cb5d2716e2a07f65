/*
 * Checks that handling a delete-roster-entry event reports success through the static ImKt
 * analytics function, with ImKt replaced by a static mock for each test.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ImKt;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestUserImDeleteRosterEntryHandler {
    UserImDeleteRosterEntryHandler handler = new UserImDeleteRosterEntryHandler();

    @Mock
    InsightsServiceImpl insightsService;

    MockedStatic<ImKt> imKtMockedStatic;

    @Before
    public void setup() {
        // The static mock records calls made on this thread, so the handler's ImKt call can be
        // verified instead of running the real analytics code.
        imKtMockedStatic = Mockito.mockStatic(ImKt.class);
    }

    @After
    public void after() {
        // Closing is required before the next test can mock ImKt again on the same thread.
        imKtMockedStatic.close();
    }

    @Test
    public void testDeleteRosterEntry() {
        // A null parameter map is still expected to yield Success.
        handler.handleEvent(insightsService, null);
        imKtMockedStatic.verify(() -> ImKt.userImDeleteRosterEntry(insightsService, AnalyticsResult.Success.INSTANCE));
    }

}
