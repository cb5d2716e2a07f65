/*
 * Exercises ConferenceEducationManager.maybeShowEndUserEducationPopup across many user and global
 * configuration states, and checks which education type it announces and which properties it
 * writes. Static mocks of ConferenceActivator hand the manager the mocked WISPA, configuration and
 * insights services. PreLoginUtils is also mocked, so each test decides whether the login counts
 * as SSO. Each test stubs strings and booleans through the helper methods, calls the manager once
 * with the licence flag, then verifies user-scope writes and the single WISPA motion, mostly via
 * verifyCommon. The static mocks are bound to the thread, so after must close them or the next
 * test's mockStatic on the same class fails.
 */
package net.java.dalvinix.communicator.plugin.conference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.lenient;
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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * MockitoExtension uses strict stubbing, so a stub that a test never uses fails that test; this is
 * why the stub helpers mark their stubs lenient.
 */
@ExtendWith(MockitoExtension.class)
public class TestConferenceEducationManager
{
    @Mock
    ConfigurationService mConfigurationService;
    @Mock
    WISPAService mWISPAService;
    /**
     * The global and user scopes are what mConfigurationService.global() and user() return in
     * setup; every write these tests verify lands on the user scope.
     */
    @Mock
    org.jitsi.service.configuration.ScopedConfigurationService mGlobalConfigurationService;
    @Mock
    org.jitsi.service.configuration.ScopedConfigurationService mUserConfigurationService;
    @Mock
    private InsightsService mInsightsService;
    private MockedStatic<ConferenceActivator> conferenceActivatorMockedStatic;
    private MockedStatic<PreLoginUtils> preLoginUtilsMockedStatic;
    /**
     * These keys must equal the strings the manager reads, because stubs match with eq(key). A
     * read of any other key gets the mock default: null for getString and false for getBoolean,
     * whatever default argument is passed.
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

    @BeforeEach
    public void setup()
    {
        // ConferenceActivator is mocked so that ConferenceEducationManager gets the mocked services from it
        conferenceActivatorMockedStatic = Mockito.mockStatic(ConferenceActivator.class);
        conferenceActivatorMockedStatic.when(ConferenceActivator::getWISPAService).thenReturn(mWISPAService);
        conferenceActivatorMockedStatic.when(ConferenceActivator::getConfigService).thenReturn(mConfigurationService);
        conferenceActivatorMockedStatic.when(ConferenceActivator::getInsightsService).thenReturn(mInsightsService);
        // Unless a test stubs it, PreLoginUtils.isLoggedInViaSSO returns false on this mock, and
        // the standard-login tests rely on that.
        preLoginUtilsMockedStatic = Mockito.mockStatic(PreLoginUtils.class);
        when(mConfigurationService.global()).thenReturn(mGlobalConfigurationService);
        when(mConfigurationService.user()).thenReturn(mUserConfigurationService);
    }

    @AfterEach
    public void after()
    {
        // Both static mocks must be closed here, because opening another static mock of the same
        // class on this thread while one is still open throws.
        conferenceActivatorMockedStatic.close();
        preLoginUtilsMockedStatic.close();
    }

    @Test
    public void testShowStandardLoginSSODisabledEducationPopup()
    {
        stubStrings(Map.of(PROPERTY_APPLICATION_ID, "app"), mGlobalConfigurationService);
        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, ""));
        // The tenant id is now empty while the stored flag says the previous config had one, and
        // the standard education has already been shown.
        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true, FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN, true, PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID, true));

        // The expected result is STANDARD_LOGIN_SSO_DISABLED, and the stored tenant-id flag is
        // rewritten to false to match the empty tenant id.
        ConferenceEducationManager.maybeShowEndUserEducationPopup(false);
        verifyCommon(ConferenceEducationType.STANDARD_LOGIN_SSO_DISABLED, false);
    }

    @Test
    public void testShowStandardLoginSSOEnabledEducationPopup()
    {
        stubStrings(Map.of(PROPERTY_APPLICATION_ID, "app"), mGlobalConfigurationService);
        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, "tenant_id"));
        // The tenant id is present now but was absent before. The expected type is
        // STANDARD_LOGIN_NO_SSO, and the flag becomes true.
        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true, FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN, true, PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID, false));

        ConferenceEducationManager.maybeShowEndUserEducationPopup(false);
        verifyCommon(ConferenceEducationType.STANDARD_LOGIN_NO_SSO, true);
    }

    @Test
    public void testShowStandardLoginNoSSOEducationPopup()
    {
        stubStrings(Map.of(PROPERTY_APPLICATION_ID, "app"), mGlobalConfigurationService);
        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, ""));
        // FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN is false, so this is the first standard login.
        // The manager is expected to record that the education was shown and to send
        // STANDARD_LOGIN_NO_SSO.
        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true, FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN, false, PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID, false));

        ConferenceEducationManager.maybeShowEndUserEducationPopup(false);
        verify(mUserConfigurationService).setProperty(FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN, true);
        verifyCommon(ConferenceEducationType.STANDARD_LOGIN_NO_SSO, false);
    }

    @Test
    public void testShowStandardLoginAfterSSOLoginEducationPopup()
    {
        // With an empty application id, a present tenant id and a stored earlier SSO login, the
        // expected type is still STANDARD_LOGIN_NO_SSO, with the tenant-id flag written as true.
        stubStrings(Map.of(PROPERTY_APPLICATION_ID, ""), mGlobalConfigurationService);
        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, "tenant_id"));
        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true, FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN, true, PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID, false, LOGGED_IN_WITH_SSO_PREVIOUSLY, true));

        ConferenceEducationManager.maybeShowEndUserEducationPopup(false);
        verifyCommon(ConferenceEducationType.STANDARD_LOGIN_NO_SSO, true);
    }

    @Test
    public void testFirstTimeSSOLoginEducationPopup() 
    {
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(true);
        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, ""));
        // FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN is not stubbed, so it reads false and this counts
        // as the first SSO login.
        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true));

        // Passing true as the licence flag should store LAST_LOGIN_LICENCE_PROVISIONED as true,
        // mark the first-time SSO education as shown, and send SSO_LOGIN_SUCCESSFUL.
        ConferenceEducationManager.maybeShowEndUserEducationPopup(true);
        verify(mUserConfigurationService).setProperty(CONFERENCING_WAS_ENABLED_PREVIOUSLY, true);
        verify(mUserConfigurationService).setProperty(LAST_LOGIN_LICENCE_PROVISIONED, true);
        verify(mUserConfigurationService).setProperty(FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN, true);
        verifyCommon(ConferenceEducationType.SSO_LOGIN_SUCCESSFUL, false);
    }

    @Test
    public void testFirstTimeSSOLoginWithoutLicenceEducationPopup() 
    {
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(true);
        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, ""));
        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true));

        // The same first SSO login without a licence stores the licence flag as false and sends
        // SSO_LOGIN_NO_LICENCE instead.
        ConferenceEducationManager.maybeShowEndUserEducationPopup(false);
        verify(mUserConfigurationService).setProperty(CONFERENCING_WAS_ENABLED_PREVIOUSLY, true);
        verify(mUserConfigurationService).setProperty(LAST_LOGIN_LICENCE_PROVISIONED, false);
        verify(mUserConfigurationService).setProperty(FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN, true);
        verifyCommon(ConferenceEducationType.SSO_LOGIN_NO_LICENCE, false);
    }

    @Test
    public void testSSOLoginLicenceEnabledEducationPopup() 
    {
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(true);
        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, ""));
        // The first-time education was already shown, and the last login had no licence. A
        // licensed login now should flip the stored flag to true and send SSO_LOGIN_SUCCESSFUL.
        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true, FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN, true, LAST_LOGIN_LICENCE_PROVISIONED, false));

        ConferenceEducationManager.maybeShowEndUserEducationPopup(true);
        verify(mUserConfigurationService).setProperty(CONFERENCING_WAS_ENABLED_PREVIOUSLY, true);
        verify(mUserConfigurationService).setProperty(LAST_LOGIN_LICENCE_PROVISIONED, true);
        verifyCommon(ConferenceEducationType.SSO_LOGIN_SUCCESSFUL, false);
    }

    @Test
    public void testSSOLoginLicenceDisabledEducationPopup() 
    {
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(true);
        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, ""));
        // This is the reverse transition: the last login had a licence and this one does not, so
        // the flag becomes false and SSO_LOGIN_NO_LICENCE is sent.
        stubUserBooleans(Map.of(CONFERENCING_ENABLED, true, FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN, true, LAST_LOGIN_LICENCE_PROVISIONED, true));

        ConferenceEducationManager.maybeShowEndUserEducationPopup(false);
        verify(mUserConfigurationService).setProperty(CONFERENCING_WAS_ENABLED_PREVIOUSLY, true);
        verify(mUserConfigurationService).setProperty(LAST_LOGIN_LICENCE_PROVISIONED, false);
        verifyCommon(ConferenceEducationType.SSO_LOGIN_NO_LICENCE, false);
    }

    @Test
    public void testSSOLoginConferenceDisabledEducationPopup() 
    {
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedInViaSSO).thenReturn(true);
        stubUserStrings(Map.of(CONFIG_AAD_TENANT_ID, ""));
        // CONFERENCING_ENABLED is not stubbed, so it reads false, while the stored flag says
        // conferencing was enabled before. The expected result is that the flag is cleared and
        // SSO_LOGIN_FEATURE_DISABLED is sent.
        stubUserBooleans(Map.of(CONFERENCING_WAS_ENABLED_PREVIOUSLY, true));

        ConferenceEducationManager.maybeShowEndUserEducationPopup(true);
        verify(mUserConfigurationService).setProperty(CONFERENCING_WAS_ENABLED_PREVIOUSLY, false);
        verifyCommon(ConferenceEducationType.SSO_LOGIN_FEATURE_DISABLED, false);
    }

    @Test
    public void testDeleteEducationHistory()
    {
        // The global active user "user one" differs from the user last checked, "user two". For
        // that case the manager is expected to remove all six per-user education history keys
        // listed below.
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
     * Checks the tenant-id flag write and exactly one notify call on the EVENTS namespace with a
     * MOTION action, since verify defaults to one invocation. The captor then exposes the motion
     * so its type and payload can be compared.
     */
    private void verifyCommon(ConferenceEducationType type, final Boolean isSSOConfiguredForBG)
    {
        verify(mUserConfigurationService).setProperty(PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID, isSSOConfiguredForBG);
        ArgumentCaptor<WISPAMotion> captor = ArgumentCaptor.forClass(WISPAMotion.class);
        verify(mWISPAService).notify(eq(WISPANamespace.EVENTS), eq(WISPAAction.MOTION), captor.capture());
        assertEquals(WISPAMotionType.CONFERENCING_EDUCATION, captor.getValue().getType());
        assertEquals(type, captor.getValue().getData());
    }

    private void stubUserStrings(final Map<String, String> keyValueProps) {
        stubStrings(keyValueProps, mUserConfigurationService);
    }

    /**
     * Both getString overloads are stubbed, so the value is returned whichever one the manager
     * calls. They are lenient because usually only one is used. anyString() does not match a null
     * default argument.
     */
    private void stubStrings(final Map<String, String> keyValueProps, final org.jitsi.service.configuration.ScopedConfigurationService service) {
        keyValueProps.forEach((k, v) -> {
            lenient().when(service.getString(eq(k))).thenReturn(v);
            lenient().when(service.getString(eq(k), anyString())).thenReturn(v);
        });
    }

    private void stubUserBooleans(final Map<String, Boolean> keyValueProps) {
        stubBooleans(keyValueProps, mUserConfigurationService);
    }

    /**
     * Only the two-argument getBoolean overload is stubbed; keys left out of the map read false.
     */
    private void stubBooleans(final Map<String, Boolean> keyValueProps, final org.jitsi.service.configuration.ScopedConfigurationService service) {
        keyValueProps.forEach((k, v) -> lenient().when(service.getBoolean(eq(k), anyBoolean())).thenReturn(v));
    }
}
