/*
 * Unit tests that drive ConferenceEducationManager.maybeShowEndUserEducationPopup against mocked
 * configuration and messaging services, then check which education type it publishes and which
 * per-user properties it writes. setup reroutes the static ConferenceActivator getters to the
 * mocks and maps global() and user() onto two separate scoped mocks, so each stub lands in the
 * scope the manager reads from. Each test seeds string and boolean properties through the stub
 * helpers and calls the manager once with a licence flag. verifyCommon then checks the shared
 * outcome. Any property a test does not stub reads as null for strings and false for booleans, and
 * several scenarios depend on those defaults.
 */
package net.java.dalvinix.communicator.plugin.conference;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Map;

import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Test conference education pop ups
 */
@RunWith(MockitoJUnitRunner.class)
public class TestConferenceEducationManager
{
    @Mock
    ConfigurationService mConfigurationService;
    @Mock
    WISPAService mWISPAService;
    @Mock
    ScopedConfigurationService mGlobalConfigurationService;
    @Mock
    ScopedConfigurationService mUserConfigurationService;
    @Mock
    private InsightsService mInsightsService;

    private MockedStatic<ConferenceActivator> conferenceActivatorMockedStatic;

    private MockedStatic<PreLoginUtils> preLoginUtilsMockedStatic;

    /**
     * Each key must match the manager's key exactly, or the stub misses and the manager sees the
     * mock default instead of the intended value.
     */
    public static final String PROPERTY_ACTIVE_USER = "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";

    private static final String PROPERTY_APPLICATION_ID = "net.java.dalvinix.communicator.plugin.provisioning.APPLICATION_ID";

    private static final String CONFERENCING_WAS_ENABLED_PREVIOUSLY = "net.java.dalvinix.communicator.plugin.conference.CONFERENCING_WAS_ENABLED_PREVIOUSLY";

    private static final String LAST_LOGIN_LICENCE_PROVISIONED = "net.java.dalvinix.communicator.plugin.conference.LAST_LOGIN_LICENCE_PROVISIONED";

    private static final String CONFERENCING_ENABLED = "provisioning.cos.CONFERENCING_ENABLED";

    private static final String FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN = "net.java.dalvinix.communicator.plugin.conference.FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN";

    private static final String FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN = "net.java.dalvinix.communicator.plugin.conference.FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN";

    private static final String CONFIG_AAD_TENANT_ID = "provisioning.cos.AAD_TENANT_ID";

    private static final String PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID = "provisioning.cos.PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID";

    private static final String LOGGED_IN_WITH_SSO_PREVIOUSLY = "net.java.dalvinix.communicator.plugin.conference.LOGGED_IN_WITH_SSO_PREVIOUSLY";

    public static final String PREVIOUS_USER_EDUCATION_CHECK = "net.java.dalvinix.communicator.plugin.conference.PREVIOUS_USER_EDUCATION_CHECK";

    @Before
    public void setup()
    {
        // The static mock stays registered on the current thread until after() closes it; opening
        // a second one for the same class on that thread would fail.
        conferenceActivatorMockedStatic = mockStatic(ConferenceActivator.class);
        conferenceActivatorMockedStatic.when(ConferenceActivator::getWISPAService).thenReturn(mWISPAService);
        conferenceActivatorMockedStatic.when(ConferenceActivator::getConfigService).thenReturn(mConfigurationService);
        conferenceActivatorMockedStatic.when(ConferenceActivator::getInsightsService).thenReturn(mInsightsService);

        // No behaviour is stubbed here, so PreLoginUtils.isLoggedInViaSSO returns false. That
        // default puts the standard-login tests on the non-SSO path; the SSO tests override it.
        preLoginUtilsMockedStatic = mockStatic(PreLoginUtils.class);

        // The manager reads and writes global keys through one mock and user keys through the
        // other, and the verifications check only the user scope.
        when(mConfigurationService.global()).thenReturn(mGlobalConfigurationService);
        when(mConfigurationService.user()).thenReturn(mUserConfigurationService);
    }

    @After
    public void after()
    {
        // Both static mocks must be closed here so the next test's setup can register them again
        // on the same thread.
        conferenceActivatorMockedStatic.close();
        preLoginUtilsMockedStatic.close();
    }

    @Test
    public void testShowStandardLoginSSODisabledEducationPopup()
    {
        // Tenant id empty and previous config true: SSO is treated as turned off since the last
        // check. The expected type is STANDARD_LOGIN_SSO_DISABLED, with the stored flag now
        // written false.
        stubStrings(Map.of(PROPERTY_APPLICATION_ID, "app"), mGlobalConfigurationService);

        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, ""));

        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true, FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN, true,
                // previous config contained aad tenant id indicating sso is disabled
                PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID, true));

        ConferenceEducationManager.maybeShowEndUserEducationPopup(false);

        verifyCommon(ConferenceEducationType.STANDARD_LOGIN_SSO_DISABLED, false);
    }

    @Test
    public void testShowStandardLoginSSOEnabledEducationPopup()
    {
        // Tenant id present and previous config false. The expected result is
        // STANDARD_LOGIN_NO_SSO, with the stored flag written true for the next login to compare
        // against.
        stubStrings(Map.of(PROPERTY_APPLICATION_ID, "app"), mGlobalConfigurationService);

        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, "tenant_id"));

        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true, FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN, true,
                // previous config didnt contain aad tenant id indicating sso is enabled
                PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID, false));

        ConferenceEducationManager.maybeShowEndUserEducationPopup(false);

        verifyCommon(ConferenceEducationType.STANDARD_LOGIN_NO_SSO, true);
    }

    @Test
    public void testShowStandardLoginNoSSOEducationPopup()
    {
        // app comes with default application id
        stubStrings(Map.of(PROPERTY_APPLICATION_ID, "app"), mGlobalConfigurationService);

        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, ""));

        // The first-time flag is false here. The manager must set it to true and still publish
        // STANDARD_LOGIN_NO_SSO.
        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true, FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN, false,
                PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID, false));

        ConferenceEducationManager.maybeShowEndUserEducationPopup(false);

        verify(mUserConfigurationService).setProperty(FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN, true);

        // first standard pop up uses the no SSO text
        verifyCommon(ConferenceEducationType.STANDARD_LOGIN_NO_SSO, false);
    }

    @Test
    public void testShowStandardLoginAfterSSOLoginEducationPopup()
    {
        // tenant may have been provisioned but triggers a sso launch wizard
        stubStrings(Map.of(PROPERTY_APPLICATION_ID, ""), mGlobalConfigurationService);

        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, "tenant_id"));

        // Here the application id is empty and the user previously logged in with SSO, but
        // isLoggedInViaSSO is still unstubbed and returns false. The test expects
        // STANDARD_LOGIN_NO_SSO, with the stored tenant flag written true.
        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true, FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN, true,
                // previous config didnt contain aad tenant id indicating sso is enabled
                PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID, false, LOGGED_IN_WITH_SSO_PREVIOUSLY, true));

        ConferenceEducationManager.maybeShowEndUserEducationPopup(false);

        // use STANDARD_LOGIN_NO_SSO - app comes with a single hard coded id, its a fallback error case
        verifyCommon(ConferenceEducationType.STANDARD_LOGIN_NO_SSO, true);
    }

    @Test
    public void testFirstTimeSSOLoginEducationPopup()
    {
        // indicate normal SSO
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(true);

        // user not yet opted in
        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, ""));

        // conferencing enabled
        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true));

        // run test with a licence
        ConferenceEducationManager.maybeShowEndUserEducationPopup(true);

        // For SSO logins the manager records the current conferencing state and the licence
        // argument. These are the values the next login's comparisons read back.
        verify(mUserConfigurationService).setProperty(CONFERENCING_WAS_ENABLED_PREVIOUSLY, true);

        verify(mUserConfigurationService).setProperty(LAST_LOGIN_LICENCE_PROVISIONED, true);

        verify(mUserConfigurationService).setProperty(FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN, true);

        verifyCommon(ConferenceEducationType.SSO_LOGIN_SUCCESSFUL, false);
    }

    @Test
    public void testFirstTimeSSOLoginWithoutLicenceEducationPopup()
    {
        // indicate normal SSO
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(true);

        // user not yet opted in
        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, ""));

        // conferencing enabled
        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true));

        // run test without a licence
        ConferenceEducationManager.maybeShowEndUserEducationPopup(false);

        // The licence argument is false here, so LAST_LOGIN_LICENCE_PROVISIONED must be written
        // false and the popup becomes SSO_LOGIN_NO_LICENCE.
        verify(mUserConfigurationService).setProperty(CONFERENCING_WAS_ENABLED_PREVIOUSLY, true);

        verify(mUserConfigurationService).setProperty(LAST_LOGIN_LICENCE_PROVISIONED, false);

        verify(mUserConfigurationService).setProperty(FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN, true);

        verifyCommon(ConferenceEducationType.SSO_LOGIN_NO_LICENCE, false);
    }

    @Test
    public void testSSOLoginLicenceEnabledEducationPopup()
    {
        // indicate normal SSO
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(true);

        // user not yet opted in
        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, ""));

        // previous login had no licence
        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true, FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN, true,
                LAST_LOGIN_LICENCE_PROVISIONED, false));

        // run test with a licence
        ConferenceEducationManager.maybeShowEndUserEducationPopup(true);

        // The previous login had no licence and this one has one, so the licence change alone
        // selects SSO_LOGIN_SUCCESSFUL. The first-time flag is already true.
        verify(mUserConfigurationService).setProperty(CONFERENCING_WAS_ENABLED_PREVIOUSLY, true);

        verify(mUserConfigurationService).setProperty(LAST_LOGIN_LICENCE_PROVISIONED, true);

        verifyCommon(ConferenceEducationType.SSO_LOGIN_SUCCESSFUL, false);
    }

    @Test
    public void testSSOLoginLicenceDisabledEducationPopup()
    {
        // indicate normal SSO
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(true);

        // user not yet opted in
        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, ""));

        // previous login had a licence
        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true, FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN, true,
                LAST_LOGIN_LICENCE_PROVISIONED, true));

        // run test without a licence
        ConferenceEducationManager.maybeShowEndUserEducationPopup(false);

        // The licence moves from true last time to false now, which selects SSO_LOGIN_NO_LICENCE.
        verify(mUserConfigurationService).setProperty(CONFERENCING_WAS_ENABLED_PREVIOUSLY, true);

        verify(mUserConfigurationService).setProperty(LAST_LOGIN_LICENCE_PROVISIONED, false);

        verifyCommon(ConferenceEducationType.SSO_LOGIN_NO_LICENCE, false);
    }

    @Test
    public void testSSOLoginConferenceDisabledEducationPopup()
    {
        // indicate normal SSO
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(true);

        // user not yet opted in
        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, ""));

        // previous login had conferencing enabled
        stubUserBooleans(Map.of(CONFERENCING_WAS_ENABLED_PREVIOUSLY, true));

        // run test
        ConferenceEducationManager.maybeShowEndUserEducationPopup(true);

        // conferencing is now recorded as disabled
        verify(mUserConfigurationService).setProperty(CONFERENCING_WAS_ENABLED_PREVIOUSLY, false);

        // CONFERENCING_ENABLED is unstubbed and reads false while the previous state was true, so
        // the change selects SSO_LOGIN_FEATURE_DISABLED even though a licence is passed.
        verifyCommon(ConferenceEducationType.SSO_LOGIN_FEATURE_DISABLED, false);
    }

    @Test
    public void testDeleteEducationHistory()
    {
        // The active user is "user one" but the last education check was for "user two". This
        // mismatch is what should trigger removal of all six per-user education properties checked
        // below.
        stubStrings(Map.of(PROPERTY_APPLICATION_ID, "", PROPERTY_ACTIVE_USER, "user one", PREVIOUS_USER_EDUCATION_CHECK, "user two"), mGlobalConfigurationService);

        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, "tenant_id"));

        ConferenceEducationManager.maybeShowEndUserEducationPopup(false);

        verify(mUserConfigurationService).removeProperty(LOGGED_IN_WITH_SSO_PREVIOUSLY);
        verify(mUserConfigurationService).removeProperty(PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID);
        verify(mUserConfigurationService).removeProperty(FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN);
        verify(mUserConfigurationService).removeProperty(LAST_LOGIN_LICENCE_PROVISIONED);
        verify(mUserConfigurationService).removeProperty(CONFERENCING_WAS_ENABLED_PREVIOUSLY);
        verify(mUserConfigurationService).removeProperty(FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN);
    }

    /**
     * verify defaults to exactly one call, so the manager must write the tenant flag once with the
     * given value and send exactly one MOTION notification. The captured motion must carry
     * CONFERENCING_EDUCATION with the expected education type as its data.
     */
    private void verifyCommon(ConferenceEducationType type, Boolean isSSOConfiguredForBG)
    {
        // next time needs to know if sso is enabled
        verify(mUserConfigurationService).setProperty(PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID, isSSOConfiguredForBG);

        // education motion
        var captor = ArgumentCaptor.forClass(WISPAMotion.class);
        verify(mWISPAService).notify(eq(WISPANamespace.EVENTS), eq(WISPAAction.MOTION), captor.capture());
        assertEquals(WISPAMotionType.CONFERENCING_EDUCATION, captor.getValue().getType());
        assertEquals(type, captor.getValue().getData());
    }

    private void stubUserStrings(Map<String, String> keyValueProps)
    {
        stubStrings(keyValueProps, mUserConfigurationService);
    }

    /**
     * Both getString overloads are stubbed, so the value is returned whether or not the manager
     * passes a default. anyString() does not match a null default, so that call falls through to
     * the mock's null.
     */
    private void stubStrings(Map<String, String> keyValueProps, ScopedConfigurationService service)
    {
        keyValueProps.forEach((k, v) -> {
            when(service.getString(eq(k))).thenReturn(v);
            when(service.getString(eq(k), anyString())).thenReturn(v);
        });
    }

    private void stubUserBooleans(Map<String, Boolean> keyValueProps)
    {
        stubBooleans(keyValueProps, mUserConfigurationService);
    }

    /**
     * Only the two-argument getBoolean is stubbed, and anyBoolean() ignores the caller's default.
     * Keys left unstubbed therefore read false even when the manager passes true as the default.
     */
    private void stubBooleans(Map<String, Boolean> keyValueProps, ScopedConfigurationService service)
    {
        keyValueProps.forEach((k, v) -> when(service.getBoolean(eq(k), anyBoolean())).thenReturn(v));
    }
}
