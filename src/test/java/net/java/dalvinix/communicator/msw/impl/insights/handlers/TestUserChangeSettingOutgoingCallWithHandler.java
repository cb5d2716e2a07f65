/*
 * Checks how the outgoing call-with handler maps the old and new setting strings to
 * OutgoingCallWithType values. The helper handleEvent puts both strings under OLD_VALUE and
 * NEW_VALUE and runs the handler. It then checks through the static ChangeSettingKt mock that
 * userChangeSettingOutgoingCallWith received the mapped pair. The four cases walk UNKNOWN, ASK,
 * VOIP, CTD and back to ASK, so each expected string except the empty one is used both as an old
 * and as a new value.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.ChangeSettingKt;
import com.metaswitch.maxanalytics.event.OutgoingCallWithType;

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
 * Tests for UserChangeSettingOutgoingCallWithHandler.
 */
@RunWith(MockitoJUnitRunner.class)
public class TestUserChangeSettingOutgoingCallWithHandler
{
    @Mock
    InsightsServiceImpl insightsService;
    MockedStatic<ChangeSettingKt> changeSettingKtMockedStatic;

    UserChangeSettingOutgoingCallWithHandler handler = new UserChangeSettingOutgoingCallWithHandler();

    @Before
    public void setup()
    {
        changeSettingKtMockedStatic = Mockito.mockStatic(ChangeSettingKt.class);
    }

    @After
    public void after()
    {
        changeSettingKtMockedStatic.close();
    }

    @Test
    public void testChangeOutgoingCallWithUnknownToAsk()
    {
        // The empty string is expected as UNKNOWN, while "ask" is expected as ASK.
        handleEvent("",
                OutgoingCallWithType.UNKNOWN,
                "ask",
                OutgoingCallWithType.ASK);
    }

    @Test
    public void testChangeOutgoingCallWithAskToVOIP()
    {
        // "SIP" is expected to be reported as VOIP.
        handleEvent("ask",
                OutgoingCallWithType.ASK,
                "SIP",
                OutgoingCallWithType.VOIP);
    }

    @Test
    public void testChangeOutgoingCallWithVOIPToCTD()
    {
        // "CTD_CommPortal" is expected to be reported as CTD.
        handleEvent("SIP",
                OutgoingCallWithType.VOIP,
                "CTD_CommPortal",
                OutgoingCallWithType.CTD);
    }

    @Test
    public void testChangeOutgoingCallWithCTDToAsk()
    {
        handleEvent("CTD_CommPortal",
                OutgoingCallWithType.CTD,
                "ask",
                OutgoingCallWithType.ASK);
    }

    private void handleEvent(String oldValue,
                             OutgoingCallWithType oldType,
                             String newValue,
                             OutgoingCallWithType newType)
    {
        handler.handleEvent(insightsService,
                Map.of(
                        CommonParameterInfo.OLD_VALUE.name(), oldValue,
                        CommonParameterInfo.NEW_VALUE.name(), newValue));

        verifyEvent(oldType, newType);
    }

    private void verifyEvent(OutgoingCallWithType oldValue,
                             OutgoingCallWithType newValue)
    {
        // Unlike the CTD handler check, this analytics call takes no result argument, so only the
        // service and the two types are matched.
        changeSettingKtMockedStatic.verify(() -> ChangeSettingKt.userChangeSettingOutgoingCallWith(
                insightsService, oldValue, newValue));
    }
}
