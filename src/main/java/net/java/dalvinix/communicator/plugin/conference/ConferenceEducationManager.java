package net.java.dalvinix.communicator.plugin.conference;

import com.metaswitch.maxanalytics.event.PageName;

import java.util.Map;

import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

import org.jitsi.service.configuration.ConfigurationService;

public class ConferenceEducationManager
{
    /**
     * Fetched once when the class is first initialised, so the activator must already provide the
     * insights service by then.
     */
    private static final InsightsService sInsightsService =
        ConferenceActivator.getInsightsService();

    private static final String CONFERENCING_ENABLED =
        "provisioning.cos.CONFERENCING_ENABLED";

    private static final String FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN =
        "net.java.dalvinix.communicator.plugin.conference.FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN";

    private static final String FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN =
        "net.java.dalvinix.communicator.plugin.conference.FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN";

    private static final String LAST_LOGIN_LICENCE_PROVISIONED =
        "net.java.dalvinix.communicator.plugin.conference.LAST_LOGIN_LICENCE_PROVISIONED";

    /**
     * Controls whether teams conferencing feature was detected in mashup when we
     * last logged in. Excludes the first time the user attempts to login.
     */
    private static final String CONFERENCING_WAS_ENABLED_PREVIOUSLY =
        "net.java.dalvinix.communicator.plugin.conference.CONFERENCING_WAS_ENABLED_PREVIOUSLY";

    private static final String PROPERTY_APPLICATION_ID =
        "net.java.dalvinix.communicator.plugin.provisioning.APPLICATION_ID";

    /**
     * Controls whether user logged into the client with SSO previously.
     */
    private static final String LOGGED_IN_WITH_SSO_PREVIOUSLY =
        "net.java.dalvinix.communicator.plugin.conference.LOGGED_IN_WITH_SSO_PREVIOUSLY";

    private static final String CONFIG_AAD_TENANT_ID =
        "provisioning.cos.AAD_TENANT_ID";

    /**
     * Controls whether previous configuration received from backend contained a non-null value
     * for AAD_TENANT_ID.
     *
     * This is used to determine whether end user education for the standard login should be presented.
     */
    private static final String PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID =
        "provisioning.cos.PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID";

    public static final String PROPERTY_ACTIVE_USER =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";

    public static final String PREVIOUS_USER_EDUCATION_CHECK =
        "net.java.dalvinix.communicator.plugin.conference.PREVIOUS_USER_EDUCATION_CHECK";

    /**
     * Call once per login. The order is required: history for a changed user is cleared before any
     * flag is read. PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID is written last, so the standard-login
     * checks compare against the previous login's value.
     */
    public static void maybeShowEndUserEducationPopup(boolean isLicenced)
    {
        ConfigurationService configService = ConferenceActivator.getConfigService();

        // Check to see whether to delete the end user education history, in order to ensure
        // each user sees the end user education screens the first time they log in ever.
        // This check is needed in case the logged in user has changed, and the new logged-in
        // user has previously downloaded and used the client.
        maybeDeleteEndUserEducationHistory();

        if (PreLoginUtils.isLoggedInViaSSO())
        {
            maybeShowSSOConferenceEducation(isLicenced);

            // Record that the user has logged in with SSO then we can send them an
            // education motion to log out and back in with standard if the feature is disabled
            configService.user().setProperty(LOGGED_IN_WITH_SSO_PREVIOUSLY, true);
        }
        else
        {
            maybeShowStandardLoginConferenceEducation();
        }

        // We record that the current config contained a non-null AAD_TENANT_ID. This is used by
        // the "standard login educations" to determine whether to send a particular motion.
        // We have to only set this here, as there may be multiple config updates after
        // logging in, so we have to only check the old config when deciding what motion sends.
        configService.user().setProperty(PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID, isSSOConfiguredForBG());
    }

    /**
     * After the first SSO screen, a screen is only sent when the licence state changed between
     * logins. When conferencing is off, a screen is sent only once, and only if it was on last
     * time.
     */
    private static void maybeShowSSOConferenceEducation(boolean isLicenced)
    {
        ConfigurationService configService = ConferenceActivator.getConfigService();
        boolean isShownOnce = configService.user()
                .getBoolean(FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN, false);
        boolean isDetectedInMashup =
                configService.user().getBoolean(CONFERENCING_ENABLED, false);


        // Previous licence state, if this has not been set yet (e.g. because the
        // isLoggedInWithBroker has previously been false) then we use the
        // current licence state
        boolean wasLicenceProvisioned = configService.user()
                .getBoolean(LAST_LOGIN_LICENCE_PROVISIONED, isLicenced);

        if (isDetectedInMashup)
        {
            // The user has Teams enabled in the mashup...
            if (!isShownOnce)
            {
                if (isLicenced)
                {
                   // 1: first time login and licences + isbrokerconfig

                    // User has a licence, show them the Teams integration enabled screen
                    ConferenceEducationManager.sendEducationMotion(
                            ConferenceEducationType.SSO_LOGIN_SUCCESSFUL);
                    ConferenceEducationManager.sendTelemetryEducationScreenView(
                            PageName.TEAMS_EDUCATION_TEAMS_INTEGRATION_ENABLED);
                }
                else
                {
                    // 2: first time login between here and **

                    // User does not have a licence, show them the license required screen
                    ConferenceEducationManager.sendEducationMotion(
                            ConferenceEducationType.SSO_LOGIN_NO_LICENCE);
                    ConferenceEducationManager.sendTelemetryEducationScreenView(
                            PageName.TEAMS_EDUCATION_TEAMS_LICENSE_REQUIRED);
                }

                // Set the flags
                configService.user().setProperty(FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN, true);
            }
            else if (isLicenced && !wasLicenceProvisioned)
            {
                // 4 and 5: previous no licence state
                // User has a licence now, show them the Teams integration enabled screen
                ConferenceEducationManager.sendEducationMotion(
                        ConferenceEducationType.SSO_LOGIN_SUCCESSFUL);
                ConferenceEducationManager.sendTelemetryEducationScreenView(
                        PageName.TEAMS_EDUCATION_TEAMS_INTEGRATION_ENABLED);
            }
            else if (!isLicenced && wasLicenceProvisioned)
            {
                // 6: previous licence state
                // User had a licence before but not now, show them the license required screen
                ConferenceEducationManager.sendEducationMotion(
                        ConferenceEducationType.SSO_LOGIN_NO_LICENCE);
                ConferenceEducationManager.sendTelemetryEducationScreenView(
                        PageName.TEAMS_EDUCATION_LICENSE_REMOVED);
            }

            configService.user().setProperty(CONFERENCING_WAS_ENABLED_PREVIOUSLY, true);
            // This is only updated while conferencing is enabled. A licence change during a
            // disabled period is therefore detected at the next enabled login.
            configService.user().setProperty(LAST_LOGIN_LICENCE_PROVISIONED, isLicenced);
        }
        else if (configService.user().getBoolean(CONFERENCING_WAS_ENABLED_PREVIOUSLY, false))
        {
            // 3: Last time isDetectedInMashup = true
            // CONFERENCING_ENABLED is False but CONFERENCING_WAS_ENABLED_PREVIOUSLY=True
            // User was using Teams integration but it was disabled in the mashup, maybe a
            // system admin removed the O365 enterprise plan. Show them the disabled
            // in mashup education screen
            ConferenceEducationManager.sendEducationMotion(
                    ConferenceEducationType.SSO_LOGIN_FEATURE_DISABLED);
            // Cleared so the disabled screen is sent once, not on every later login, until
            // conferencing is enabled again.
            configService.user().setProperty(CONFERENCING_WAS_ENABLED_PREVIOUSLY, false);

            // Send analytics if the fields report that the conferencing feature was enabled
            ConferenceEducationManager.sendTelemetryEducationScreenView(
                    PageName.TEAMS_EDUCATION_MICROSOFT_ACCOUNT_REQUIRED);

        }
    }

    /**
     * No screen is sent unless conferencing is enabled. Each case below returns after sending, so
     * at most one SSO-related screen is shown per login. The first-time flag is only set when an
     * application ID exists.
     */
    private static void maybeShowStandardLoginConferenceEducation()
    {
        ConfigurationService configService = ConferenceActivator.getConfigService();

        boolean isShownOnce = configService.user()
                .getBoolean(FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN, false);
        boolean isDetectedInMashup =
                configService.user().getBoolean(CONFERENCING_ENABLED, false);
        // SSO counts as enabled on this install when global config holds a non-empty application
        // ID; a missing value reads as empty.
        boolean isSSOEnabled = configService.global()
                .getString(PROPERTY_APPLICATION_ID, "").length() > 0;

        // Checks whether the old configuration received from the backend contained a non-null
        // AAD_TENANT_ID.
        boolean wasSSOEnabledForBG = configService.user()
                .getBoolean(PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID, isSSOConfiguredForBG());

        if (isDetectedInMashup)
        {
            if (isSSOEnabled)
            {
                if (!isShownOnce)
                {
                    // 2: first time login and sso enabled in hs
                    configService.user().setProperty(FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN, true);
                    // first time user uses classic login and G has enabled SSO
                    sendEducationMotion(ConferenceEducationType.STANDARD_LOGIN_NO_SSO);
                    sendTelemetryEducationScreenView(
                                PageName.TEAMS_EDUCATION_SSO_LOGIN_REQUIRED);
                    return;
                }

                // The previous value defaults to the current one. With nothing recorded yet,
                // neither this check nor the next one fires.
                if (!isSSOConfiguredForBG() && wasSSOEnabledForBG)
                {
                    // SSO configuration was removed by backend, we cannot use the SSO
                    // login education screen but should use this one.
                    sendEducationMotion(ConferenceEducationType.STANDARD_LOGIN_SSO_DISABLED);
                    sendTelemetryEducationScreenView(
                              PageName.TEAMS_EDUCATION_MICROSOFT_ACCOUNT_REQUIRED);
                    return;
                }

                if (isSSOConfiguredForBG() && !wasSSOEnabledForBG)
                {
                    // SSO configuration was added by backend, the logic from step 2 now applies
                    sendEducationMotion(ConferenceEducationType.STANDARD_LOGIN_NO_SSO);
                    sendTelemetryEducationScreenView(
                              PageName.TEAMS_EDUCATION_SSO_LOGIN_REQUIRED);
                    return;
                }
            }

            // Reached when there is no application ID, or when SSO is enabled but none of the
            // cases above applied.
            if (configService.user().getBoolean(LOGGED_IN_WITH_SSO_PREVIOUSLY, false))
            {
                // 4: SSO previously used and sso no longer enabled in hs
                // Logging in using classic login and previously using SSO exposed the
                // conferencing button, we must ask the user to log in with SSO or to remove
                // the badge
                // If the motion is taken into account the badge will be removed, else the
                // button will be enabled and requires log in with SSO when clicked
                sendEducationMotion(ConferenceEducationType.STANDARD_LOGIN_NO_SSO);
                // We don't want the user to see this screen on consecutive logins
                configService.user().setProperty(LOGGED_IN_WITH_SSO_PREVIOUSLY, false);

                // Send analytics if fields report that the conferencing was enabled previously
                sendTelemetryEducationScreenView(PageName.TEAMS_EDUCATION_SSO_LOGIN_REQUIRED);
            }
        }
    }

    /**
     * Clears the per-user education flags when the active user differs from the one recorded at
     * the last check. Nothing is cleared if either value is null, as on the first ever check. The
     * current user is still recorded, so the next change is detected. Provisioned values such as
     * CONFERENCING_ENABLED are left alone.
     */
    private static void maybeDeleteEndUserEducationHistory()
    {
        ConfigurationService configService = ConferenceActivator.getConfigService();

        String activeUser = configService.global().getString(PROPERTY_ACTIVE_USER);
        String previousUser =
                configService.global().getString(PREVIOUS_USER_EDUCATION_CHECK);

        // This checks whether the active user has changed since the end user education
        // was last perfomed. If it has, any end user education history is deleted.
        if (activeUser != null && previousUser != null && !activeUser.equals(previousUser))
        {
            configService.user().removeProperty(LOGGED_IN_WITH_SSO_PREVIOUSLY);
            configService.user().removeProperty(PREVIOUS_CONFIG_CONTAINED_AAD_TENANT_ID);
            configService.user().removeProperty(FIRST_TIME_SSO_LOGIN_EDUCATION_SHOWN);
            configService.user().removeProperty(LAST_LOGIN_LICENCE_PROVISIONED);
            configService.user().removeProperty(CONFERENCING_WAS_ENABLED_PREVIOUSLY);
            configService.user().removeProperty(FIRST_TIME_STANDARD_LOGIN_EDUCATION_SHOWN);
        }
        configService.global().setProperty(PREVIOUS_USER_EDUCATION_CHECK, activeUser);
    }

    /**
     * True only when the user config holds a non-empty AAD_TENANT_ID; a missing value counts as
     * empty.
     */
    private static boolean isSSOConfiguredForBG()
    {
        return ConferenceActivator.getConfigService().user().getString(CONFIG_AAD_TENANT_ID, "").length() > 0;
    }

    /**
     * Notifies WISPA listeners with a conferencing-education motion carrying the given type.
     */
    public static void sendEducationMotion(ConferenceEducationType type)
    {
        WISPAMotion wispaMotion = new WISPAMotion(WISPAMotionType.CONFERENCING_EDUCATION, type);
        ConferenceActivator.getWISPAService().notify(WISPANamespace.EVENTS, WISPAAction.MOTION, wispaMotion);
    }

    /**
     * Logs a "Page View" event whose "Page Name" is the page's analytics value.
     */
    static void sendTelemetryEducationScreenView(PageName pageName)
    {
        sInsightsService.logEvent(new InsightsEvent("Page View", Map.of("Page Name", pageName.getValue$maxanalytics())));
    }
}
