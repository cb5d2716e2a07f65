/*
 * Checks how the outgoing CTD setting handler turns the stored old and new setting strings into
 * OutgoingCTDWithType values for analytics. Each test goes through handleEvent, which puts both
 * strings under the OLD_VALUE and NEW_VALUE keys and runs the handler. verifyEvent then confirms
 * through the static ChangeSettingKt mock that userChangeSettingOutgoingCTDWith was called once
 * with a success result and the expected pair. The four cases form the cycle UNKNOWN, ASK,
 * ACCOUNT, OTHER_NUMBER and back to ASK.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.ChangeSettingKt;
import com.metaswitch.maxanalytics.event.OutgoingCTDWithType;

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
 * Tests for UserChangeSettingOutgoingCTDWithHandler.
 */
@RunWith(MockitoJUnitRunner.class)
public class TestUserChangeSettingOutgoingCTDWithHandler
{
    @Mock
    InsightsServiceImpl insightsService;
    MockedStatic<ChangeSettingKt> changeSettingKtMockedStatic;

    UserChangeSettingOutgoingCTDWithHandler handler = new UserChangeSettingOutgoingCTDWithHandler();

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
    public void testChangeOutgoingCTDWithUnknownToAsk()
    {
        // The empty old value is expected as UNKNOWN, while the literal text "null", not a Java
        // null, is expected as ASK.
        handleEvent("",
                OutgoingCTDWithType.UNKNOWN,
                "null",
                OutgoingCTDWithType.ASK);
    }

    @Test
    public void testChangeOutgoingCTDWithAskToAccount()
    {
        handleEvent("null",
                OutgoingCTDWithType.ASK,
                "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME",
                OutgoingCTDWithType.ACCOUNT);
    }

    @Test
    public void testChangeOutgoingCTDWithAccountToOtherNumber()
    {
        // The account value is the provisioning USERNAME key string and the other-number value is
        // the myphones key string; the handler is expected to recognise these exact texts.
        handleEvent("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME",
                OutgoingCTDWithType.ACCOUNT,
                        "net.java.dalvinix.communicator.impl.protocol.commportal.ctd.myphones",
                OutgoingCTDWithType.OTHER_NUMBER);
    }

    @Test
    public void testChangeOutgoingCTDWithOtherNumberToAsk()
    {
        handleEvent("net.java.dalvinix.communicator.impl.protocol.commportal.ctd.myphones",
                OutgoingCTDWithType.OTHER_NUMBER,
                "null",
                OutgoingCTDWithType.ASK);
    }

    private void handleEvent(String oldValue,
                             OutgoingCTDWithType oldType,
                             String newValue,
                             OutgoingCTDWithType newType)
    {
        // Map.of rejects null keys and values, so every case has to pass a String, which is why
        // the ask case uses the text "null".
        handler.handleEvent(insightsService,
                Map.of(
                        CommonParameterInfo.OLD_VALUE.name(), oldValue,
                        CommonParameterInfo.NEW_VALUE.name(), newValue));

        verifyEvent(oldType, newType);
    }

    private void verifyEvent(OutgoingCTDWithType oldValue,
                             OutgoingCTDWithType newValue)
    {
        // Only the translated enum values are checked, not the raw strings, so this pins down the
        // mapping the handler applies.
        changeSettingKtMockedStatic.verify(() -> ChangeSettingKt.userChangeSettingOutgoingCTDWith(
                insightsService, AnalyticsResult.Success.INSTANCE,
                oldValue,
                newValue));
    }
}
