/*
 * Exercises the log-in handler, which turns provisioning outcomes into one "User - Log in"
 * analytics event whose property map the tests capture from the mocked InsightsServiceImpl. Each
 * test supplies one kind of outcome: an HTTP response with a status code, an exception, or a
 * provisioning error response. One test also passes the user name and remembered-password
 * parameters. PreLoginUtils is statically mocked, and its public currentUsername field is reset
 * around every test so each starts from the same value.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.OpenIdProvider;

import java.io.IOException;
import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.provisioning.ProvisioningServiceImpl;
import net.java.dalvinix.communicator.service.httputil.HTTPResponseResult;
import net.java.dalvinix.communicator.service.insights.parameters.ProvisioningParameterInfo;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestUserLogInHandler {

    /**
     * The static mock lets a test stub isLoggedInViaSSO; unstubbed static methods return Mockito
     * defaults, which is false for a boolean.
     */
    private MockedStatic<PreLoginUtils> preLoginUtilsMockedStatic;

    @Mock
    InsightsServiceImpl insightsService;

    @Before
    public void before() {
        preLoginUtilsMockedStatic = Mockito.mockStatic(PreLoginUtils.class);
        // The tests expect a username to have been entered, as after() leaves it, whichever test
        // runs first.
        PreLoginUtils.currentUsername = "";
    }

    @After
    public void after() {
        preLoginUtilsMockedStatic.close();
        // Resetting here keeps a test that nulls the field, such as the SSO test, from leaking
        // that value into later tests.
        PreLoginUtils.currentUsername = "";
    }

    @Test
    public void testUserLogInHandler_Result401() {
        HTTPResponseResult responseResult = Mockito.mock(HTTPResponseResult.class);
        // Only the status code is stubbed, so the result must come from getStatusCode alone: 401
        // is expected as HttpError(401), and 200 in the next test as Success.
        Mockito.when(responseResult.getStatusCode()).thenReturn(401);
        UserLogInHandler handler = new UserLogInHandler();
        handler.handleEvent(insightsService, Map.of(
                ProvisioningParameterInfo.LOG_IN_RESPONSE.name(), responseResult));
        verifyResults((new AnalyticsResult.HttpError(401)).getValue());
    }

    @Test
    public void testUserLogInHandler_Result200() {
        HTTPResponseResult responseResult = Mockito.mock(HTTPResponseResult.class);
        Mockito.when(responseResult.getStatusCode()).thenReturn(200);
        UserLogInHandler handler = new UserLogInHandler();
        handler.handleEvent(insightsService, Map.of(
                ProvisioningParameterInfo.LOG_IN_RESPONSE.name(), responseResult));
        verifyResults(AnalyticsResult.Success.INSTANCE.getValue());
    }

    @Test
    public void testUserLogInHandler_IOException() {
        UserLogInHandler handler = new UserLogInHandler();
        // With no LOG_IN_RESPONSE, the outcome comes from LOG_IN_EXCEPTION; an IOException is
        // expected to map to NetworkError.
        handler.handleEvent(insightsService, Map.of(
                ProvisioningParameterInfo.LOG_IN_EXCEPTION.name(), new IOException()));
        verifyResults(AnalyticsResult.NetworkError.INSTANCE.getValue());
    }

    @Test
    public void testUserLogInHandler_UnrecognizedConfiguration() {
        UserLogInHandler handler = new UserLogInHandler();
        // A plain Exception is classified by its message: this text gives InvalidData, while the
        // next test's different message gives FailureUnknown.
        handler.handleEvent(insightsService, Map.of(
                ProvisioningParameterInfo.LOG_IN_EXCEPTION.name(), new Exception("Unrecognized configuration")));
        verifyResults(AnalyticsResult.InvalidData.INSTANCE.getValue());
    }

    @Test
    public void testUserLogInHandler_Exception() {
        UserLogInHandler handler = new UserLogInHandler();
        handler.handleEvent(insightsService, Map.of(
                ProvisioningParameterInfo.LOG_IN_EXCEPTION.name(), new Exception("")));
        verifyResults(AnalyticsResult.FailureUnknown.INSTANCE.getValue());
    }

    @Test
    public void testUserLogInHandler_ErrorResponse_AuthFailed() {
        UserLogInHandler handler = new UserLogInHandler();
        // Each ProvisioningServiceImpl error response maps to its own result: AuthFailed to
        // InvalidCredentials here, then SubNotFound to InvalidRequest, BadSPID to InvalidCos, and
        // so on in the tests below.
        handler.handleEvent(insightsService, Map.of(
                ProvisioningParameterInfo.LOG_IN_ERROR_RESPONSE.name(), ProvisioningServiceImpl.ErrorResponse.AuthFailed));
        verifyResults(AnalyticsResult.InvalidCredentials.INSTANCE.getValue());
    }

    @Test
    public void testUserLogInHandler_ErrorResponse_SubNotFound() {
        UserLogInHandler handler = new UserLogInHandler();
        handler.handleEvent(insightsService, Map.of(
                ProvisioningParameterInfo.LOG_IN_ERROR_RESPONSE.name(), ProvisioningServiceImpl.ErrorResponse.SubNotFound));
        verifyResults(AnalyticsResult.InvalidRequest.INSTANCE.getValue());
    }

    @Test
    public void testUserLogInHandler_ErrorResponse_BadSPID() {
        UserLogInHandler handler = new UserLogInHandler();
        handler.handleEvent(insightsService, Map.of(
                ProvisioningParameterInfo.LOG_IN_ERROR_RESPONSE.name(), ProvisioningServiceImpl.ErrorResponse.BadSPID));
        verifyResults(AnalyticsResult.InvalidCos.INSTANCE.getValue());
    }

    @Test
    public void testUserLogInHandler_ErrorResponse_ClientOutOfDate() {
        UserLogInHandler handler = new UserLogInHandler();
        handler.handleEvent(insightsService, Map.of(
                ProvisioningParameterInfo.LOG_IN_ERROR_RESPONSE.name(), ProvisioningServiceImpl.ErrorResponse.ClientOutOfDate));
        verifyResults(AnalyticsResult.ClientOutOfDate.INSTANCE.getValue());
    }

    @Test
    public void testUserLogInHandler_ErrorResponse_FailedGet() {
        UserLogInHandler handler = new UserLogInHandler();
        handler.handleEvent(insightsService, Map.of(
                ProvisioningParameterInfo.LOG_IN_ERROR_RESPONSE.name(), ProvisioningServiceImpl.ErrorResponse.FailedGet));
        verifyResults(AnalyticsResult.ServerError.INSTANCE.getValue());
    }

    @Test
    public void testUserLogInHandler_ErrorResponse_RetryExceeded() {
        UserLogInHandler handler = new UserLogInHandler();
        handler.handleEvent(insightsService, Map.of(
                ProvisioningParameterInfo.LOG_IN_ERROR_RESPONSE.name(), ProvisioningServiceImpl.ErrorResponse.RetryExceeded));
        verifyResults(AnalyticsResult.RetryLimitExceeded.INSTANCE.getValue());
    }

    @Test
    public void testUserLogInHandler_ErrorResponse_SubscriberBlocked() {
        UserLogInHandler handler = new UserLogInHandler();
        handler.handleEvent(insightsService, Map.of(
                ProvisioningParameterInfo.LOG_IN_ERROR_RESPONSE.name(), ProvisioningServiceImpl.ErrorResponse.SubscriberBlocked));
        verifyResults(AnalyticsResult.AccountBlocked.INSTANCE.getValue());
    }

    @Test
    public void testUserLogInHandler_OtherValues() {
        HTTPResponseResult responseResult = Mockito.mock(HTTPResponseResult.class);
        Mockito.when(responseResult.getStatusCode()).thenReturn(401);
        // The test pairs stubbing SSO log-in as true with expecting the MICROSOFT identity
        // provider in the properties.
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(true);
        // A null current username replaces the value set in before for this test only; after
        // restores it.
        PreLoginUtils.currentUsername = null;
        UserLogInHandler handler = new UserLogInHandler();
        // Supplying a remembered password and a user name in email form is expected to turn
        // Remember password and Email login to Yes.
        handler.handleEvent(insightsService, Map.of(
                        ProvisioningParameterInfo.LOG_IN_RESPONSE.name(), responseResult,
                        ProvisioningParameterInfo.USER_REMEMBERED_PASSWORD.name(), "123",
                        ProvisioningParameterInfo.USER_NAME.name(), "email@mail.com"));
        // Expected Account changed No, Remember password Yes, Email login Yes and provider
        // MICROSOFT; each of these four differs from the defaults in the one-argument
        // verifyResults.
        verifyResults((new AnalyticsResult.HttpError(401)).getValue(), "No", "Yes", "Yes", OpenIdProvider.MICROSOFT);
    }

    private void verifyResults(String analyticsResult) {
        // Defaults for a log-in with no user name, password or SSO: account changed Yes, no
        // remembered password, no email log-in and no identity provider.
        verifyResults(analyticsResult, "Yes", "No", "No", OpenIdProvider.NONE);
    }

    private void verifyResults(String analyticsResult, String accountChanged, String rememberPassword, String logInEmail,
                               OpenIdProvider openIdProvider) {
        // The raw Map class is passed because a class literal cannot carry type arguments, so the
        // captor's generic type is an unchecked assignment.
        ArgumentCaptor<Map<String, String>> captor = ArgumentCaptor.forClass(Map.class);
        // Verify without a count requires exactly one logEvent call with this event name; the
        // $maxanalytics suffix is how Kotlin names an internal member when it is called from Java.
        Mockito.verify(insightsService).logEvent$maxanalytics(Mockito.eq("User - Log in"), captor.capture());
        Map<String, String> properties = captor.getValue();
        Assert.assertEquals(analyticsResult, properties.get("Result"));
        Assert.assertEquals(accountChanged, properties.get("Account changed"));
        Assert.assertEquals(rememberPassword, properties.get("Remember password"));
        // The provider is compared through getProvider, since the event map holds strings, not
        // OpenIdProvider values.
        Assert.assertEquals(openIdProvider.getProvider(), properties.get("SSO IDP"));
        Assert.assertEquals(logInEmail, properties.get("Email login"));
    }

}
