/*
 * Checks how the IM export handler maps the GuiValueInfo under the TYPE key to an ImType for the
 * static ImKt.userImExport analytics call, with a success result in each case. A static ImKt mock
 * is opened before and closed after each test, and handleAndVerifyEvent runs the handler and
 * verifies the call.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ImKt;
import com.metaswitch.maxanalytics.event.ImType;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.CommonParameterInfo;
import net.java.dalvinix.communicator.service.insights.values.GuiValueInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Tests for UserIMExportHandler.
 */
@RunWith(MockitoJUnitRunner.class)
public class TestUserIMExportHandler
{
    UserIMExportHandler handler = new UserIMExportHandler();

    @Mock
    InsightsServiceImpl insightsService;

    MockedStatic<ImKt> imKtMockedStatic;

    @Before
    public void setup()
    {
        imKtMockedStatic = Mockito.mockStatic(ImKt.class);
    }

    @After
    public void after()
    {
        imKtMockedStatic.close();
    }

    @Test
    public void testGroupChatExport()
    {
        handleAndVerifyEvent(GuiValueInfo.GROUP_CHAT, ImType.GROUP_CHAT);
    }

    @Test
    public void testSMSExport()
    {
        handleAndVerifyEvent(GuiValueInfo.SMS, ImType.SMS);
    }

    @Test
    public void testIMExport()
    {
        // GuiValueInfo.IM is expected as ImType.CHAT, while GROUP_CHAT and SMS keep their names.
        handleAndVerifyEvent(GuiValueInfo.IM, ImType.CHAT);
    }

    private void handleAndVerifyEvent(GuiValueInfo value, ImType type)
    {
        handler.handleEvent(insightsService,
                Map.of(CommonParameterInfo.TYPE.name(), value));

        // Once one argument is a matcher, Mockito requires all of them to be, so each is wrapped
        // in eq; this matches the same values as passing them directly.
        imKtMockedStatic.verify(() -> ImKt.userImExport(
                Mockito.eq(insightsService), Mockito.eq(type), Mockito.eq(AnalyticsResult.Success.INSTANCE)));
    }
}
