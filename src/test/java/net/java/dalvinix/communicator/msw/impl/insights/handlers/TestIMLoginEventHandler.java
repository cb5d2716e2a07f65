/*
 * Checks that IMLoginEventHandler maps the exception under IM_LOGIN_EXCEPTION to one "User - IM -
 * Log in" event with a "Result" and an "SSO IDP" property. By the cases shown,
 * InterruptedException gives Failure(INTERRUPTED), NotConnectedException gives NetworkError,
 * NoResponseException gives ServerError, XMPPErrorException gives Failure(XMPP_ERROR), and
 * IOException gives FailureUnknown. PreLoginUtils is mocked statically in every test, so
 * isLoggedInViaSSO returns false, giving NONE, unless a test stubs it to true, which gives
 * MICROSOFT.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.withSettings;

import com.metaswitch.maxanalytics.event.AnalyticsImError;
import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.OpenIdProvider;

import java.io.IOException;
import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.parameters.JabberParameterInfo;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestIMLoginEventHandler {

    /**
     * Opened in before and closed in after, because only one static mock of a class may be open
     * per thread.
     */
    private MockedStatic<PreLoginUtils> preLoginUtilsMockedStatic;

    @Mock
    InsightsServiceImpl insightsService;

    @Before
    public void before() {
        preLoginUtilsMockedStatic = Mockito.mockStatic(PreLoginUtils.class);
    }

    @After
    public void after() {
        preLoginUtilsMockedStatic.close();
    }

    @Test
    public void testIMLoginEventHandler_interupted() {
        testHandleEvent(
                new InterruptedException(),
                new AnalyticsResult.Failure(AnalyticsImError.INTERRUPTED),
                OpenIdProvider.NONE
        );
    }

    @Test
    public void testIMLoginEventHandler_networkError() {
        testHandleEvent(
                new SmackException.NotConnectedException(),
                AnalyticsResult.NetworkError.INSTANCE,
                OpenIdProvider.NONE
        );
    }

    @Test
    public void testIMLoginEventHandler_serverError() {
        // RETURNS_MOCKS makes any call newWith makes on the connection return a mock or an empty
        // value instead of null.
        XMPPConnection connection = mock(XMPPConnection.class, withSettings().defaultAnswer(RETURNS_MOCKS));

        testHandleEvent(
                SmackException.NoResponseException.newWith(connection, ""),
                AnalyticsResult.ServerError.INSTANCE,
                OpenIdProvider.NONE
        );
    }

    @Test
    public void testIMLoginEventHandler_xmppError() {
        // Null stanza and error are enough, since only the exception's class decides the expected
        // result here.
        testHandleEvent(
                new XMPPException.XMPPErrorException(null, null),
                new AnalyticsResult.Failure(AnalyticsImError.XMPP_ERROR),
                OpenIdProvider.NONE
        );
    }

    @Test
    public void testIMLoginEventHandler_unknownError() {
        // This is the only test that reports an SSO login, so the provider becomes MICROSOFT
        // instead of NONE.
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(true);

        testHandleEvent(
                new IOException(),
                AnalyticsResult.FailureUnknown.INSTANCE,
                OpenIdProvider.MICROSOFT
        );
    }

    private void testHandleEvent(
            Exception exception,
            AnalyticsResult expectedResult,
            OpenIdProvider expectedOpenIdProvider
    ) {
        // A new handler is built for each case, and the map holds only the exception.
        new IMLoginEventHandler().handleEvent(
                insightsService,
                Map.of(JabberParameterInfo.IM_LOGIN_EXCEPTION.name(), exception)
        );

        ArgumentCaptor<InsightsEvent> captor = ArgumentCaptor.forClass(InsightsEvent.class);
        verify(insightsService).logEvent(captor.capture());
        InsightsEvent event = captor.getValue();
        Map<String, String> properties = event.getProperties();

        assertEquals("User - IM - Log in", event.getEventType());
        // Results are compared by their string values, so a new Failure instance with the same
        // error still matches.
        assertEquals(expectedResult.getValue(), properties.get("Result"));
        assertEquals(expectedOpenIdProvider.getProvider(), properties.get("SSO IDP"));
    }
}
