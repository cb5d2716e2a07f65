package net.java.dalvinix.communicator.msw.impl.insights;

import static java.util.Map.entry;

import com.metaswitch.maxanalytics.event.Setting;

import java.beans.PropertyChangeEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.java.dalvinix.communicator.impl.gui.main.ServiceType;
import net.java.dalvinix.communicator.impl.gui.main.UrlServiceTools;
import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.net.ProxyConnection;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactType;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.util.Hasher;
import org.jitsi.util.StringUtils;
import org.max.json.JSONArray;
import org.max.json.JSONException;
import org.max.json.JSONObject;

/**
 * Gathers configuration values into a set of "Configuration - ..." insight events. They are raised
 * one minute after startSysRunningTimer, then daily, and again whenever the latest EULA is
 * accepted.
 */
public class ConfigurationAnalytics {
    static final String PROPERTY_LATEST_EULA_ACCEPTED =
            "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";
    static final String PROPERTY_CDAP_URL = "net.java.dalvinix.communicator.plugin.cdap.URL";
    static final String PROPERTY_PROVISIONING_URL = "net.java.dalvinix.communicator.plugin.provisioning.URL";
    static final String PROPERTY_BRANDING = "net.java.dalvinix.communicator.plugin.analytics.branding";
    static final String PROPERTY_CDAP_BRANDING_REVISION =
            "net.java.dalvinix.communicator.plugin.cdap.version_number";
    static final String PROPERTY_SERVICE_PROVIDER_NAME =
            "net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME";
    static final String PROPERTY_EULA_REVISION = "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER";
    static final String PROPERTY_IS_FOLLOWUP_EMAIL_ENABLED =
            "net.java.dalvinix.communicator.plugin.errorreport.ERROR_REPORT_EMAIL";
    static final String PROPERTY_SERVICE_PROVIDER_HOST =
            "net.java.dalvinix.communicator.impl.commportal.URL";
    static final String PROPERTY_ANALYTICS_ENABLED =
            "net.java.dalvinix.communicator.impl.analytics.ENABLED";
    static final String PROPERTY_OUTGOING_CTD_WITH =
            "net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony.preferredProvider";
    static final String PROPERTY_OUTGOING_CALLER_ID =
            "provisioning.cos.CONFIG_CALLER_ID_FOR_OUTBOUND_CALLS";
    static final String PROPERTY_CONFIG_UPDATE_URL =
            "net.java.dalvinix.communicator.plugin.provisioning.CONFIG_UPDATE_URL";
    static final String PROPERTY_PROVISIONING_METHOD =
            "net.java.dalvinix.communicator.im.IM_PROVISION_SOURCE";
    static final String PROPERTY_ENFORCE_IM_DOMAIN = "net.java.dalvinix.communicator.im.ENFORCE_IM_DOMAIN";
    static final String PROPERTY_SAS_ANALYTICS_ENABLED =
            "net.java.dalvinix.communicator.impl.analyticsToSAS.ENABLED";
    static final String PROPERTY_SECURITY_HEADERS =
            "net.java.dalvinix.communicator.ENABLE_3GPP_MEDIA_HEADERS";
    static final String PROPERTY_HAS_ELC = "net.java.dalvinix.communicator.impl.protocol.commportal.ELC";
    static final String PROPERTY_E164_ENABLED =
            "net.java.dalvinix.communicator.plugin.contactdetails.DIAL_AS_E164";
    static final String PROPERTY_FAX_ENABLED = "provisioning.cos.FAX_ENABLED";
    static final String PROPERTY_IM_DOMAIN = "net.java.dalvinix.communicator.im.IM_DOMAIN";
    static final String PROPERTY_USER_NAME = "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";
    static final String PROPERTY_SRTP_ENABLED = "net.java.dalvinix.communicator.ENABLE_AUDIO_SRTP";
    static final String PROPERTY_CONFIG_EAS_BG_INFO = "provisioning.cos.EAS_BG_INFO";
    static final String PROPERTY_CONFIG_GROUP_INFO = "provisioning.cos.GROUP_INFO";
    static final String PROPERTY_ENCODING_CONFIG_PROP_WIRELESS =
            "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRELESS";
    static final String PROPERTY_ENCODING_CONFIG_PROP_WIRED =
            "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRED";
    static final String PROPERTY_KEEP_ALIVE_INTERVAL =
            "KEEP_ALIVE";
    static final String PROPERTY_APP_INSIGHTS_USER_ID =
            "net.java.dalvinix.communicator.impl.insights.APP_INSIGHTS_USER_ID";
    static final String PROPERTY_CONFERENCING_ENABLED = "provisioning.cos.CONFERENCING_ENABLED";
    static final String PROPERTY_CONFIG_AAD_TENANT_ID = "provisioning.cos.AAD_TENANT_ID";
    static final String PROPERTY_CALL_RATING_SHOW_PROP =
            "net.java.dalvinix.communicator.impl.callrating.CALL_RATING_SHOW";
    static final String PROPERTY_CDAP_UPGRADE_URL = "net.java.dalvinix.communicator.UPDATE_LINK";
    static final String PROPERTY_NUMBERS_REQUIRING_LOCATION_INFO =
            "net.java.dalvinix.communicator.service.commportal.emergencylocation.NUMBERS_REQUIRING_LOCATION_INFO";

    static final String DEFAULT_STRING = "Unknown";
    static final int KEEP_ALIVE_INTERVAL_DEFAULT_VALUE = 25;

    /**
     * 60 * 1000 = 60,000 ms. Multiplying by a long in ONE_DAY keeps that product in long
     * arithmetic.
     */
    private static final long ONE_MINUTE = 60 * 1000;
    private static final long ONE_DAY = 24 * 60 * ONE_MINUTE;

    private final static Logger sLog = Logger.getLogger(ConfigurationAnalytics.class);
    private final Timer mSysRunningTimer = new Timer("Analytics SYS running timer");
    private final ConfigurationService mConfig;

    /**
     * The configuration service is captured once here, so it must already be available when this
     * object is built.
     */
    ConfigurationAnalytics() {
        mConfig = InsightsActivator.getConfigService();
    }

    /**
     * A helper method to get the customisation from the Commportal Service URL
     *
     * @return the customisation in use or the default string when it could not be read
     */
    private static String getCpCustomisation() {
        String path = null;

        try {
            CommPortalService commPortalService = InsightsActivator.getCPService();
            // Returns early so that a missing service reports DEFAULT_STRING instead of failing on
            // getUrl.
            if (commPortalService == null) {
                sLog.error("Commportal Service not initialized yet");
                return DEFAULT_STRING;
            }

            URL url = new URL(InsightsActivator.getCPService().getUrl());
            path = url.getPath();

            if (path != null && path.startsWith("/")) {
                path = path.substring(1);
            }
        } catch (MalformedURLException e) {
            sLog.error("Unexpected url format: " + InsightsActivator.getCPService().getUrl() + e);
        }

        // path is still null only when the URL could not be parsed.
        return path == null ? DEFAULT_STRING : path;
    }

    /**
     * A helper method to get any outboundProxies
     *
     * @return A string listing the outbound proxies of all SIP providers
     */
    private static String getOutboundProxies() {
        // Providers with no connection are skipped. The result uses List.toString, for example
        // "[a, b]", or "[]" when there are none.
        return ProtocolProviderServiceSipImpl.getAllInstances().stream()
                .map(ProtocolProviderServiceSipImpl::getConnection)
                .filter(Objects::nonNull)
                .map(ProxyConnection::getOutboundProxyString)
                .toList()
                .toString();
    }

    /**
     * A helper method to get the KEEP ALIVE interval
     *
     * @return the KEEP ALIVE interval
     */
    private static double getRegisterTimeout() {
        Set<ProtocolProviderServiceSipImpl> providersSet = ProtocolProviderServiceSipImpl.getAllInstances();
        int providersSetSize = providersSet.size();
        if (providersSetSize > 1) {
            sLog.error("WARNING: There are " + providersSetSize +
                    "ProtocolProviderServiceSipImpl registrations, could indicate a memory leak!");
        } else if (providersSetSize == 0) {
            sLog.error("No ProtocolProviderServiceSipImpl have been found!");
            // A 0 here is reported as the register timeout metric when there is no SIP provider.
            return 0;
        }

        // With several providers only one is used: whichever the set's iterator yields first.
        ProtocolProviderServiceSipImpl providerServiceSip = providersSet.iterator().next();
        // The account's KEEP_ALIVE property, or 25 when it is not set.
        return providerServiceSip.getAccountID().getAccountPropertyInt(PROPERTY_KEEP_ALIVE_INTERVAL,
                KEEP_ALIVE_INTERVAL_DEFAULT_VALUE);
    }

    /**
     * A helper method to get the default SIP transport
     *
     * @return the default transport of the SIP provider.
     */
    private static String getDefaultTransport() {
        Set<ProtocolProviderServiceSipImpl> providersSet = ProtocolProviderServiceSipImpl.getAllInstances();
        int providersSetSize = providersSet.size();
        if (providersSetSize > 1) {
            sLog.error("WARNING: There are " + providersSetSize +
                    "ProtocolProviderServiceSipImpl registrations, could indicate a memory leak!");
        } else if (providersSetSize == 0) {
            sLog.error("No ProtocolProviderServiceSipImpl have been found!");
            return DEFAULT_STRING;
        }

        ProtocolProviderServiceSipImpl providerServiceSip = providersSet.iterator().next();
        return providerServiceSip.getDefaultTransport();
    }

    /**
     * Schedule a timer to regularly raise the daily running analytics
     */
    public void startSysRunningTimer() {
        TimerTask sysRunningTimerTask = new TimerTask() {
            @Override
            public void run() {
                raiseDailyRunningAnalytic();
            }
        };
        // First run is one minute after this call, then every ONE_DAY (86,400,000 ms). With
        // scheduleAtFixedRate, a run that starts late is followed by catch-up runs so the average
        // period stays at one day.
        mSysRunningTimer.scheduleAtFixedRate(sysRunningTimerTask, ONE_MINUTE, ONE_DAY);

        // Listen for EULA acceptances
        ScopedConfigurationService userConfig = mConfig.user();
        if (userConfig != null) {
            // Raises the analytics immediately on acceptance instead of waiting for the next daily
            // run. Calling this method twice adds a second listener and a second timer task, which
            // duplicates every event.
            userConfig.addPropertyChangeListener(PROPERTY_LATEST_EULA_ACCEPTED, this::onEulaAcceptanceStateChange);
        }
    }

    /**
     * Sends some analytics as soon as the user accepts the latest EULA
     *
     * @param evt event parameters
     */
    private void onEulaAcceptanceStateChange(PropertyChangeEvent evt) {
        // Only a true new value triggers an event, so revoking acceptance raises nothing. The cast
        // unboxes the new value, so it must be a Boolean.
        if ((boolean) evt.getNewValue()) {
            sLog.debug("User has accepted the latest EULA, send daily running analytic");
            raiseDailyRunningAnalytic();
        }
    }

    /**
     * Raise an analytic to indicate that the system is running.
     */
    void raiseDailyRunningAnalytic() {
        // Order here is not the order events arrive in. The user and PPS events are logged from
        // service callbacks, so they may be logged after the others.
        raiseUserConfigurationAnalytic();
        raiseSipConfigurationAnalytic();
        raiseServiceProviderConfigurationAnalytic();
        raisePpsConfigurationAnalytic();
        raiseLocalConfigurationAnalytic();
        raiseCdapConfigurationAnalytic();
        raiseAppConfigurationAnalytic();
        raiseContactsConfigurationAnalytics();
    }

    /**
     * Raise an analytics event for the user specific configurations we want to measure
     */
    void raiseUserConfigurationAnalytic() {
        // The event is logged inside the callback, not by this method directly.
        ServiceUtils.getService(InsightsActivator.getBundleContext(), GlobalDisplayDetailsService.class,
                new ServiceUtils.ServiceCallback<GlobalDisplayDetailsService>() {
                    // Wait for the GlobalDisplayDetailsService to be registered
                    @Override
                    public void onServiceRegistered(GlobalDisplayDetailsService service) {
                        String globalDisplayName = service.getGlobalDisplayName();
                        onGlobalDisplayNameSet(globalDisplayName);
                    }
                });
    }

    /**
     * Raise an analytics event for the user specific configurations we want to measure
     */
    void onGlobalDisplayNameSet(String globalDisplayName) {

        // 'User ID' and 'app_insights_user_id' hold the same value, but the names are kept
        // separate conceptually
        String userID = Hasher.logHasher(globalDisplayName);
        mConfig.user().setProperty(PROPERTY_APP_INSIGHTS_USER_ID, userID);

        // CPCos should already be instantiated
        String subscribedMashups;
        CPCos cpCos = InsightsActivator.getCPCos();
        // Falls back to DEFAULT_STRING when CPCos is not yet available.
        if (cpCos != null) {
            subscribedMashups = cpCos.getSubscribedMashups().getRawText();
        } else {
            subscribedMashups = DEFAULT_STRING;
        }

        String inBGWithELC = (mConfig.user().getString(PROPERTY_HAS_ELC) != null) ? "Yes" : "No";
        String e164Enabled = getGlobalBooleanAsString(PROPERTY_E164_ENABLED);
        String faxAllowed = getUserBooleanAsString(PROPERTY_FAX_ENABLED);
        String largeBG = getIsLargeBG();
        String isCallRatingEnabled = getUserBooleanAsString(PROPERTY_CALL_RATING_SHOW_PROP, true);
        String isTeamsInMashups = getUserBooleanAsString(PROPERTY_CONFERENCING_ENABLED);
        // "Yes" only when conferencing reads "Yes" and the tenant ID string read back is
        // non-empty.
        String isTeamsLinkingEnabled = (isTeamsInMashups.equals("Yes") &&
                !StringUtils.isNullOrEmpty(mConfig.user().getString(PROPERTY_CONFIG_AAD_TENANT_ID))) ? "Yes" : "No";

        // Map.ofEntries throws NullPointerException on a null value and IllegalArgumentException
        // on a duplicate key. Every value here must be non-null, and each label must appear only
        // once.
        Map<String, String> properties = Map.ofEntries(
                entry("User ID", userID),
                entry("Subscribed mashups", subscribedMashups),
                entry("In BG with ELC", inBGWithELC),
                entry("E.164 dialing enabled", e164Enabled),
                entry("Fax allowed", faxAllowed),
                entry("Large BG", largeBG),
                entry(Setting.CALL_RATING_ENABLED.getValue$maxanalytics(), isCallRatingEnabled),
                entry("Teams in mashups", isTeamsInMashups),
                entry("Teams linking enabled", isTeamsLinkingEnabled)
        );

        InsightsActivator.getInsightsService().logEvent(new InsightsEvent("Configuration - User", properties));
    }

    /**
     * Raise the analytic for the SIP configurations we want to measure
     */
    void raiseSipConfigurationAnalytic() {

        String domain = getSipDomain();
        String outboundProxies = getOutboundProxies();
        String wifiCodecs = getWifiCodecs();
        String wiredCodecs = getWiredCodecs();
        String addSecurityXHeaders = getUserBooleanAsString(PROPERTY_SECURITY_HEADERS);
        String sipTransport = getDefaultTransport();
        String srtpEnabled = getUserBooleanAsString(PROPERTY_SRTP_ENABLED);
        // Boxed into a Double because metrics map to Double values.
        Double registerTimeout = getRegisterTimeout();

        Map<String, String> properties = Map.ofEntries(
                entry("Domain", domain),
                entry("Outbound proxies", outboundProxies),
                entry("WiFi codecs", wifiCodecs),
                entry("Wired codecs", wiredCodecs),
                entry("Add security X headers", addSecurityXHeaders),
                entry("SIP transport", sipTransport),
                entry("SRTP enabled", srtpEnabled)
        );

        // A single metric, so Map.of is enough. The value must be non-null.
        Map<String, Double> metrics = Map.of("Register timeout", registerTimeout);

        InsightsActivator.getInsightsService().logEvent(new InsightsEvent("Configuration - SIP", properties, metrics));
    }

    /**
     * Raise the analytics event for the service provider specific configurations we want to measure
     */
    void raiseServiceProviderConfigurationAnalytic() {
        String serviceProvider = getGlobalString(PROPERTY_SERVICE_PROVIDER_NAME);
        String host = getUserString(PROPERTY_SERVICE_PROVIDER_HOST);
        String customisation = getCpCustomisation();

        Map<String, String> properties = Map.ofEntries(
                entry("Service provider", serviceProvider),
                entry("Host", host),
                entry("Cust", customisation)
        );

        InsightsActivator.getInsightsService().logEvent(new InsightsEvent("Configuration - Service provider", properties));
    }

    /**
     * Raise the analytic for the PPS specific configurations we want to measure
     */
    void raisePpsConfigurationAnalytic() {
        String refreshURL = getUserString(PROPERTY_CONFIG_UPDATE_URL);
        String hasProvisioningMethod = mConfig.user().getString(PROPERTY_PROVISIONING_METHOD) != null ? "Yes" : "No";
        String imDomain = mConfig.user().getString(PROPERTY_IM_DOMAIN, "");
        String enforceIMDomain = getUserBooleanAsString(PROPERTY_ENFORCE_IM_DOMAIN);
        String sasAnalyticsEnabled = getGlobalBooleanAsString(PROPERTY_SAS_ANALYTICS_ENABLED);
        String emergencyNumbers = getEmergencyNumbers();

        // The values above are read now, but the event is only logged from the callback, once
        // GlobalStatusService is registered. The event therefore reports configuration as it was
        // at call time, paired with a CRM count taken at callback time.
        ServiceUtils.getService(InsightsActivator.getBundleContext(), GlobalStatusService.class,
                new ServiceUtils.ServiceCallback<GlobalStatusService>() {

                    @Override
                    public void onServiceRegistered(GlobalStatusService service) {

                        // Counted when the callback runs, not when raisePpsConfigurationAnalytic
                        // was called.
                        int crmServices = UrlServiceTools.getUrlServiceTools().
                                getAllEnabledServices(ServiceType.CRM).size();

                        Map<String, String> properties = Map.ofEntries(
                                entry("Refresh URL", refreshURL),
                                entry("CommPortal provisioning method", hasProvisioningMethod),
                                entry("IM domain", imDomain),
                                entry("Enforce IM domain", enforceIMDomain),
                                entry("SAS analytics enabled", sasAnalyticsEnabled),
                                entry("Native numbers", emergencyNumbers)
                        );

                        Map<String, Double> metrics = Map.ofEntries(
                                entry("CRM services", (double) crmServices)
                        );

                        InsightsActivator.getInsightsService().logEvent(new InsightsEvent("Configuration - PPS", properties, metrics));
                    }
                });
    }

    /**
     * Raise the analytic for the local configurations we want to measure
     */
    void raiseLocalConfigurationAnalytic() {
        String analyticsEnabled = getUserBooleanAsString(PROPERTY_ANALYTICS_ENABLED);
        String outgoingCTDWith = getUserString(PROPERTY_OUTGOING_CTD_WITH);
        String outgoingCallerID = getUserString(PROPERTY_OUTGOING_CALLER_ID);

        Map<String, String> properties = Map.ofEntries(
                entry("Analytics enabled", analyticsEnabled),
                entry("Outgoing CTD with", outgoingCTDWith),
                entry("Outgoing caller ID", outgoingCallerID)
        );

        InsightsActivator.getInsightsService().logEvent(new InsightsEvent("Configuration - Local", properties));
    }

    /**
     * Raise an analytic for CDAP configurations
     */
    void raiseCdapConfigurationAnalytic() {
        // The whole CDAP event is skipped when the CDAP URL is null or empty.
        boolean isCDAP = !StringUtils.isNullOrEmpty(mConfig.global().getString(PROPERTY_CDAP_URL));
        if (!isCDAP) {
            return;
        }
        // CPCos should already be instantiated
        String voipAllowed;
        CPCos cpCos = InsightsActivator.getCPCos();
        // "Unknown" is reported when CPCos is not yet available, rather than guessing "No".
        if (cpCos != null) {
            voipAllowed = (cpCos.getSubscribedMashups().isVoipAllowed()) ? "Yes" : "No";
        } else {
            voipAllowed = DEFAULT_STRING;
        }
        String brandingRevision = getGlobalString(PROPERTY_CDAP_BRANDING_REVISION);
        String eulaRev = getGlobalString(PROPERTY_EULA_REVISION);
        String emailFollowUp = getGlobalBooleanAsString(PROPERTY_IS_FOLLOWUP_EMAIL_ENABLED);
        String serviceProviderName = getGlobalString(PROPERTY_SERVICE_PROVIDER_NAME);
        String provisioningLoginUrl = getGlobalString(PROPERTY_PROVISIONING_URL);
        String upgradeUrl = getGlobalString(PROPERTY_CDAP_UPGRADE_URL);
        String accessUrl = getGlobalString(PROPERTY_CDAP_URL);

        Map<String, String> properties = Map.ofEntries(
                entry("Branding revision", brandingRevision),
                entry("EULA revision", eulaRev),
                entry("Followup email enabled", emailFollowUp),
                entry("VoIP allowed", voipAllowed),
                entry("Service provider name", serviceProviderName),
                entry("Provisioning URL", provisioningLoginUrl),
                entry("Access URL", accessUrl),
                entry("Upgrade URL", upgradeUrl)
        );

        InsightsActivator.getInsightsService().logEvent(new InsightsEvent("Configuration - CDAP", properties));
    }

    /**
     * Raise an analytic for generic Application configurations
     * Every configuration that is not specific to ITS or CDAP or the user
     */
    void raiseAppConfigurationAnalytic() {
        String javaGitSha = "03dd2c8d";
        // Same CDAP test as in raiseCdapConfigurationAnalytic, reported here as "Yes" or "No".
        String isCDAP = !StringUtils.isNullOrEmpty(mConfig.global().getString(PROPERTY_CDAP_URL)) ? "Yes" : "No";
        String branding = getGlobalString(PROPERTY_BRANDING);

        Map<String, String> properties = Map.ofEntries(
                entry("git sha", javaGitSha),
                entry("CDAP", isCDAP),
                entry("Branding", branding)
        );

        InsightsActivator.getInsightsService().logEvent(new InsightsEvent("Configuration - App", properties));
    }

    /**
     * Raise an analytic for the contacts within MaxVoip, we report number of contacts per type
     */
    void raiseContactsConfigurationAnalytics() {
        int numContactsCp = getContactNumber(ContactType.COMMPORTAL);
        int numContactsNative = getContactNumber(ContactType.NATIVE_MAC, ContactType.NATIVE_OUTLOOK);
        int numBgOnSwitch = getContactNumber(ContactType.BG_CONTACT);
        int numBgOffSwitch = getContactNumber(ContactType.BG_SHORT_CODE);
        int numContactsIm = getContactNumber(ContactType.JABBER, ContactType.VOLATILE_JABBER);
        // Counts MetaContacts marked favourite, so a favourite with several contacts counts once.
        int numFavorites = InsightsActivator.getMetaContactListService()
                .getDisplayableContactList().stream()
                .filter(MetaContact::isFavourite).toArray().length;

        Map<String, String> properties = Map.ofEntries(
                entry("Number of CP contacts", String.valueOf(numContactsCp)),
                entry("Number of IM contacts", String.valueOf(numContactsIm)),
                entry("Number of Native contacts", String.valueOf(numContactsNative)),
                entry("Number of BG on switch contacts", String.valueOf(numBgOnSwitch)),
                entry("Number of BG off switch contacts", String.valueOf(numBgOffSwitch)),
                entry("Number of favorites", String.valueOf(numFavorites))
        );

        InsightsActivator.getInsightsService().logEvent(new InsightsEvent("Configuration - Contacts", properties));
    }

    /**
     * A helper method to get the number of contacts from the {@code MetaContactListService} of the user.
     *
     * @param contactTypes the types of contacts we want. It is possible to provide more that one type
     * @return the number of contacts of the provided contactTypes
     */
    private static int getContactNumber(ContactType... contactTypes) {
        // Counts individual contacts, not MetaContacts. A MetaContact holding two contacts of the
        // requested types adds 2. With no types passed the result is always 0.
        return InsightsActivator.getMetaContactListService()
                .getDisplayableContactList().stream()
                .map(MetaContact::getContacts)
                .flatMap(contactIterator -> {
                    // The contact iterator cannot be streamed directly, so it is drained into a
                    // list first. This consumes the iterator.
                    ArrayList<Contact> array = new ArrayList<>();
                    contactIterator.forEachRemaining(array::add);
                    return array.stream();
                })
                .filter(Objects::nonNull)
                .map(Contact::getContactType)
                .filter(contactType -> Arrays.stream(contactTypes).anyMatch(type -> contactType == type))
                .toArray()
                .length;
    }

    /**
     * A helper method to interact with the global {@code ConfigurationService}
     * and obtain a CLIENT string value.
     *
     * @param key the key of the desired value
     * @return the string value associated with the specified key, or the
     * default value if it could not be obtained.
     */
    private String getGlobalString(String key) {
        // Falls back to DEFAULT_STRING ("Unknown") when no value can be obtained.
        return mConfig.global().getString(key, DEFAULT_STRING);
    }

    /**
     * A helper method to interact with the {@code ConfigurationService} user scope
     * and obtain a CLIENT string value.
     *
     * @param key the key of the desired value
     * @return the string value associated with the specified key, or the
     * default value if it could not be obtained.
     */
    private String getUserString(String key) {
        // Falls back to DEFAULT_STRING ("Unknown") when no value can be obtained.
        return mConfig.user().getString(key, DEFAULT_STRING);
    }

    /**
     * A helper method to interact with the {@code ConfigurationService} user scope
     * and obtain a BOOL value returned as string.
     *
     * @param key the key of the desired value
     * @return the bool value associated with the specified key,
     * or "No" in case the property has not been found.
     */
    private String getUserBooleanAsString(String key) {
        return getUserBooleanAsString(key, false);
    }

    /**
     * A helper method to interact with the {@code ConfigurationService} user scope
     * and obtain a BOOL value returned as string.
     *
     * @param key the key of the desired value
     * @param defaultValue the value to be used in case the property has not been found
     * @return the bool value associated with the specified key,
     * or the default value in case the property has not been found.
     */
    private String getUserBooleanAsString(String key, boolean defaultValue) {
        // Always returns "Yes" or "No", never null.
        return mConfig.user().getBoolean(key, defaultValue) ? "Yes" : "No";
    }

    /**
     * A helper method to interact with the {@code ConfigurationService} global scope
     * and obtain a BOOL value returned as string.
     *
     * @param key the key of the desired value
     * @return the bool value associated with the specified key,
     * or "No" in case the property has not been found.
     */
    private String getGlobalBooleanAsString(String key) {
        // Falls back to false, which reports "No".
        return mConfig.global().getBoolean(key, false) ? "Yes" : "No";
    }

    /**
     * A helper method to get whether the user is a large BG user or not.
     *
     * @return 'Yes' if the BG property of the user contains SupportsOver10kLines = true property,
     * 'No' in any other case.
     */
    private String getIsLargeBG() {
        String largeBG = "No";

        try {
            String cfgString = getUserString(PROPERTY_CONFIG_EAS_BG_INFO);

            // Text that is not a JSON object throws JSONException. The exception is logged and the
            // result stays "No".
            if (!StringUtils.isNullOrEmpty(cfgString)) {
                JSONObject easBgInfo = new JSONObject(cfgString);
                boolean isLargeBG = easBgInfo.optBoolean("SupportsOver10kLines");
                largeBG = isLargeBG ? "Yes" : "No";
            }
        } catch (JSONException JE) {
            sLog.error(JE);
        }

        return largeBG;
    }

    /**
     * A helper method to get the domain part of the MaxVoIP sip uri
     *
     * @return the domain part of the MaxVoIP user.
     */
    private String getSipDomain() {
        String sipDomain = DEFAULT_STRING;
        try {
            String cfgString = getUserString(PROPERTY_CONFIG_GROUP_INFO);
            if (!StringUtils.isNullOrEmpty(cfgString)) {
                JSONArray groupInfo = new JSONArray(cfgString);
                // Only the first group entry is read. Invalid JSON or a missing "data" or
                // "SIPDomainName" is logged and leaves DEFAULT_STRING.
                sipDomain = groupInfo.getJSONObject(0)
                        .getJSONObject("data").getString("SIPDomainName");
            }
        } catch (JSONException JE) {
            sLog.error(JE);
        }
        return sipDomain;
    }

    /**
     * A helper method to get the wifi configured codecs
     *
     * @return A string of comma separated, enabled codecs
     */
    private String getWifiCodecs() {
        List<String> wifiCodecsList = new ArrayList<>();
        mConfig.user()
                .getPropertyNamesByPrefix(PROPERTY_ENCODING_CONFIG_PROP_WIRELESS, false)
                .stream()
                .filter(wirelessProp -> !getUserString(wirelessProp).equals("0"))
                .forEach((wirelessProp) -> wifiCodecsList.add(
                        wirelessProp.replaceFirst(PROPERTY_ENCODING_CONFIG_PROP_WIRELESS, "")));


        return wifiCodecsList.toString();
    }

    /**
     * A helper method to get the wired configured codecs
     *
     * @return A string of comma separated, enabled codecs
     */
    private String getWiredCodecs() {
        List<String> wiredCodecsList = new ArrayList<>();
        mConfig.user()
                .getPropertyNamesByPrefix(PROPERTY_ENCODING_CONFIG_PROP_WIRED, false)
                .stream()
                .filter(wiredProp -> !getUserString(wiredProp).equals("0"))
                .forEach((wiredProp) -> wiredCodecsList.add(
                        wiredProp.replaceFirst(PROPERTY_ENCODING_CONFIG_PROP_WIRED, "")));

        return wiredCodecsList.toString();
    }

    /**
     * A helper method to get the emergency native numbers
     *
     * @return A string listing the numbers
     */
    private String getEmergencyNumbers() {
        String numbers = getUserString(PROPERTY_NUMBERS_REQUIRING_LOCATION_INFO);
        // Empty pieces at the end are dropped by split. For example "999;112;" gives "[999, 112]".
        // An empty string gives a list holding one empty string, which prints as "[]".
        return Arrays.stream(numbers.split(";"))
                .toList()
                .toString();
    }
}
