/*
 * Checks that the call-rating enable handler turns the boolean under the NEW_VALUE key into one
 * static analytics call. Each test passes a one-entry map to handleEvent. It then uses a static
 * ChangeSettingKt mock, opened before and closed after every test, to verify that
 * userChangeSettingCallRatingEnabled got the same service, a success result, the same boolean and
 * the settings page.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ChangeSettingKt;
import com.metaswitch.maxanalytics.event.PageName;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.CommonParameterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Tests for UserChangeSettingEnableCallRatingHandler.
 */
@RunWith(MockitoJUnitRunner.class)
public class TestUserChangeSettingEnableCallRatingHandler
{
    @Mock
    InsightsServiceImpl insightsService;
    MockedStatic<ChangeSettingKt> changeSettingKtMockedStatic;

    UserChangeSettingEnableCallRatingHandler handler = new UserChangeSettingEnableCallRatingHandler();

    @Before
    public void setup()
    {
        // Opened fresh for each test so that each verify sees only the calls made in that test.
        changeSettingKtMockedStatic = Mockito.mockStatic(ChangeSettingKt.class);
    }

    @After
    public void after()
    {
        // Closing deregisters the static mock on this thread; if it were left open, the next
        // mockStatic of the same class in setup would fail.
        changeSettingKtMockedStatic.close();
    }

    @Test
    public void testSettingChangeCallRatingEnabled()
    {
        handler.handleEvent(insightsService,
                Map.of(CommonParameterInfo.NEW_VALUE.name(), true));
        // Verify with no mode checks for exactly one matching call; the result and page are fixed,
        // and only the boolean differs between the two tests.
        changeSettingKtMockedStatic.verify(() -> ChangeSettingKt.userChangeSettingCallRatingEnabled(
                insightsService, AnalyticsResult.Success.INSTANCE,
                true,
                PageName.SETTINGS));
    }

    @Test
    public void testSettingChangeCallRatingDisabled()
    {
        handler.handleEvent(insightsService,
                Map.of(CommonParameterInfo.NEW_VALUE.name(), false));
        changeSettingKtMockedStatic.verify(() -> ChangeSettingKt.userChangeSettingCallRatingEnabled(
                insightsService, AnalyticsResult.Success.INSTANCE,
                false,
                PageName.SETTINGS));
    }
}
