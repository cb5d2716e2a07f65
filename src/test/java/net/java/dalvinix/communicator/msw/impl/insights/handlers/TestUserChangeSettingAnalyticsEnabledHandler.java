/*
 * Checks that the analytics-enabled setting handler passes the boolean NEW_VALUE parameter
 * unchanged to the static userChangeSettingAnalyticsEnabled reporting function. That function's
 * class is mocked statically before each test and released after it, so the call is recorded
 * rather than performed.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.ChangeSettingKt;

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

@RunWith(MockitoJUnitRunner.class)
public class TestUserChangeSettingAnalyticsEnabledHandler {
    @Mock
    InsightsServiceImpl insightsService;

    MockedStatic<ChangeSettingKt> changeSettingKtMockedStatic;

    UserChangeSettingAnalyticsEnabledHandler handler = new UserChangeSettingAnalyticsEnabledHandler();

    @Before
    public void setup() {
        changeSettingKtMockedStatic = Mockito.mockStatic(ChangeSettingKt.class);
    }

    @After
    public void after() {
        // Without this close, the next test's mockStatic on the same class would fail while the
        // old static mock is still active.
        changeSettingKtMockedStatic.close();
    }

    @Test
    public void testSettingChangeAnalyticsEnabled() {
        handler.handleEvent(insightsService, Map.of(CommonParameterInfo.NEW_VALUE.name(), true));

        // The verification passes because the handler forwards the same service and the same true
        // value.
        changeSettingKtMockedStatic.verify(() ->
                ChangeSettingKt.userChangeSettingAnalyticsEnabled(insightsService, true));
    }

    @Test
    public void testSettingChangeAnalyticsDisabled() {
        handler.handleEvent(insightsService, Map.of(CommonParameterInfo.NEW_VALUE.name(), false));

        // Disabling must forward false rather than skip the report.
        changeSettingKtMockedStatic.verify(() ->
                ChangeSettingKt.userChangeSettingAnalyticsEnabled(insightsService, false));
    }
}
