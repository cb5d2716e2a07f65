/*
 * Tracks whether the user has accepted the current app EULA and carrier EULA, and reports
 * legal-document consent and a periodic login event to analytics. Each document state comes from
 * comparing a document version in global config with the version the user accepted, stored in user
 * config. start runs the acceptance check once and then repeats it whenever the extra EULA version
 * property changes. acceptEULA records acceptance by copying the current versions into user
 * config, after first logging consent analytics against the old values. The service fields are
 * fetched lazily from the bundle context that start stores, so start must run before any getter is
 * used.
 */
package net.java.dalvinix.communicator.plugin.eula;

import com.google.common.annotations.VisibleForTesting;
import com.metaswitch.maxanalytics.event.DocumentType;
import com.metaswitch.maxanalytics.event.ShowOrAcceptReason;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.impl.commportal.emergencylocation.EmergencyLocation;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.mixpanel.MixpanelService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.StringUtils;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * EULAActivator activator
 */
public class EULAActivator implements BundleActivator, PropertyChangeListener
{
    /**
     * Current app EULA version, read from global config; -1 is used when it is absent.
     */
    public static final String EULA_VER_PROP =
        "net.java.dalvinix.communicator.plugin.eula.EULA_VERSION";

    /**
     * App EULA version the user accepted, kept in user config so each user is tracked separately.
     */
    public static final String EULA_ACCEPTED_VER_PROP =
        "net.java.dalvinix.communicator.plugin.eula.EULA_ACCEPTED_VER";

    /**
     * Carrier EULA version in global config; changes to it are watched through propertyChange.
     */
    public static final String EXTRA_EULA_VERSION_PROP =
            "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER";

    public static final String EXTRA_EULA_ACCEPTED_VER_PROP =
            "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_ACCEPTED_VER";

    /**
     * User-scope boolean that handleEulaAcceptanceState and acceptEULA rewrite on every run, true
     * only when both documents are at their accepted versions.
     */
    public static final String LATEST_EULA_ACCEPTED =
            "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";

    private static final String PROPERTY_USERNAME = "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";
    private static final String PROPERTY_SERVICE_PROVIDER_NAME = "net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME";
    private static final String PROPERTY_CDAP_URL = "net.java.dalvinix.communicator.plugin.cdap.URL";
    private static final String PROPERTY_JAVA_LOCALE = "net.java.dalvinix.communicator.service.resources.JavaLocale";
    private static final String PROPERTY_LAST_MIXPANEL_EVENT_TIMESTAMP = "net.java.dalvinix.communicator.plugin.eula.LAST_MIXPANEL_EVENT_TIMESTAMP";
    private static final String PROPERTY_BRANDING = "net.java.dalvinix.communicator.plugin.analytics.branding";
    /**
     * Thirty days in milliseconds: 30 * 24 * 60 * 60 * 1000 = 2,592,000,000.
     */
    private static final long MIXPANEL_EVENT_DAYS_WINDOW_IN_MS = 30L * 24 * 60 * 60 * 1000;

    public static final String GLOBAL_ANALYTICS_EVENT_NAME = "User_Login";

    /**
     * Result of comparing one document's current version with the user's accepted version.
     */
    private enum LegalDocumentState
    {
        NOT_ACCEPTED,
        ACCEPTED,
        UPDATED, // change in the version number
    };

    private static final Logger logger = Logger.getLogger(EULAActivator.class);

    /**
     * The currently valid bundle context.
     */
    private static BundleContext mBundleContext;

    /**
     * Public so tests can set it; getConfigService only queries the bundle context while it is
     * null, so a value set here is kept.
     */
    @VisibleForTesting
    public static ConfigurationService mConfigService;

    private static WISPAService mWispaService;

    private static InsightsService mInsightsService;

    private static MixpanelService mMixpanelService;

    @Override
    public void start(BundleContext bc)
    {
        // Stored before handleEulaAcceptanceState, because the lazy getters it calls look services
        // up from this context.
        mBundleContext = bc;
        handleEulaAcceptanceState();
        // Uses the field directly; it has been filled by the getConfigService calls inside
        // handleEulaAcceptanceState unless a test already set it.
        mConfigService.global().addPropertyChangeListener(
            EXTRA_EULA_VERSION_PROP, this);
    }

    @Override
    public void stop(BundleContext bc)
    {
        // Removes this listener from every property it was registered for.
        mConfigService.global().removePropertyChangeListener(this);
    }

    /**
     * @return the {@link ConfigurationService} instance obtained from the
     *         {@link BundleContext}
     */
    public static ConfigurationService getConfigService()
    {
        // Looks up the service once and caches it in the static field, so the same instance is
        // returned until the field is cleared.
        if (mConfigService == null)
            mConfigService = ServiceUtils.getService(mBundleContext,
                ConfigurationService.class);
        return mConfigService;
    }

    /**
     * @return the {@link WISPAService} instance obtained from the
     *         {@link BundleContext}
     */
    public static WISPAService getWispaService()
    {
        if (mWispaService == null)
            mWispaService = ServiceUtils.getService(mBundleContext,
                WISPAService.class);
        return mWispaService;
    }

    /**
     * @return the {@link InsightsService} instance obtained from the
     *         {@link BundleContext}
     */
    public static InsightsService getInsightsService()
    {
        if (mInsightsService == null)
            mInsightsService = ServiceUtils.getService(mBundleContext,
                InsightsService.class);
        return mInsightsService;
    }

    /**
     * @return The {@link MixpanelService} instance obtained from the
     * {@link BundleContext}
     */
    public static MixpanelService getMixpanelService()
    {
        if (mMixpanelService == null)
            mMixpanelService = ServiceUtils.getService(mBundleContext,
                MixpanelService.class);
        return mMixpanelService;
    }

    /**
     * @return true if both the app EULA and the carrier EULA are accepted at
     *         their current versions
     */
    private boolean areEULAsAccepted()
    {
        // Both documents must be exactly at their current versions; an UPDATED or NOT_ACCEPTED
        // state for either one gives false.
        return getLegalDocumentState(LegalDocumentType.APP_EULA) == LegalDocumentState.ACCEPTED &&
                getLegalDocumentState(LegalDocumentType.CARRIER_EULA) == LegalDocumentState.ACCEPTED;
    }

    private static LegalDocumentState getLegalDocumentState(LegalDocumentType type)
    {
        // Any type other than APP_EULA, APP_PRIVACY included, is checked against the carrier
        // (extra) EULA properties.
        if (type == LegalDocumentType.APP_EULA) {
            return getLegalDocumentState(EULA_VER_PROP, EULA_ACCEPTED_VER_PROP);
        } else {
            return getLegalDocumentState(EXTRA_EULA_VERSION_PROP, EXTRA_EULA_ACCEPTED_VER_PROP);
        }
    }

    private static LegalDocumentState getLegalDocumentState(String documentVersionProperty, String acceptedVersionProperty)
    {
        // The document version comes from global config and the accepted version from user config,
        // so the same install can give different states to different users.
        int docVersion = getConfigService().global().getInt(documentVersionProperty, -1);
        int acceptedVersion = getConfigService().user()
            .getInt(acceptedVersionProperty, -1);

        // If both properties are missing, both are -1 and the document counts as ACCEPTED.
        // Examples: document 3 with accepted 3 is ACCEPTED, document 3 with accepted -1 is
        // NOT_ACCEPTED, and document 4 with accepted 3 is UPDATED.
        if (docVersion == acceptedVersion) {
            return LegalDocumentState.ACCEPTED;
        } else {
            // Any accepted version other than -1 that differs gives UPDATED, including one higher
            // than the current document version.
            return acceptedVersion == -1
                ? LegalDocumentState.NOT_ACCEPTED
                : LegalDocumentState.UPDATED;
        }
    }

    /**
     * Performs users EULA acceptance state analysis, run on bundle startup
     * and whenever the extra EULA version changes.
     */
    private void handleEulaAcceptanceState()
    {
        // On success the login event may also be sent, subject to its 30-day window.
        if (areEULAsAccepted()) {
            getConfigService().user().setProperty(LATEST_EULA_ACCEPTED, true);
            sendGlobalAnalytics();
        } else {
            // Only documents in the UPDATED state are reported; never-accepted documents do not
            // trigger a notification here.
            sendUpdatedLegalDocumentsIfNeeded();
            getConfigService().user().setProperty(LATEST_EULA_ACCEPTED, false);
        }
    }

    /**
     * Returns the MaxAnalytics {@link DocumentType}
     * @param documentType the eula type
     * @return the document type
     */
    private static DocumentType getMaxAnalyticsTypeFromDocumentType(LegalDocumentType documentType)
    {
        switch (documentType) {
            case APP_PRIVACY:
                return DocumentType.APP_PRIVACY;
            case CARRIER_EULA:
                return DocumentType.CARRIER_EULA;
            // Every type not listed, APP_EULA included, maps to the app EULA analytics type.
            default:
                return DocumentType.APP_EULA;
        }
    }

    /**
     * Publicly accessible method that saves users acceptance of EULA into the preferences storage.
     */
    public static void acceptEULA()
    {
        // Read from global config; if a version is absent, -1 is stored below as the accepted
        // version, which still makes the state ACCEPTED.
        int eulaVer = getConfigService().global().getInt(EULA_VER_PROP, -1);
        int extraEulaVer = getConfigService().global().getInt(EXTRA_EULA_VERSION_PROP, -1);

        // Must run before the writes below, because it compares against the previously accepted
        // versions; after the writes both documents read as ACCEPTED and nothing would be logged.
        logAcceptedLegalDocumentsAnalytics();

        getConfigService().user().setProperty(EULA_ACCEPTED_VER_PROP, eulaVer);
        getConfigService().user().setProperty(EXTRA_EULA_ACCEPTED_VER_PROP, extraEulaVer);
        getConfigService().user().setProperty(LATEST_EULA_ACCEPTED, true);
        sendGlobalAnalytics();
    }

    private void sendUpdatedLegalDocumentsIfNeeded()
    {
        List<LegalDocumentType> legalDocumentTypeList = getUpdatedLegalDocuments();
        // The WISPA notification carries the list of updated document types as its data.
        if (legalDocumentTypeList.size() > 0) {
            getWispaService().notify(WISPANamespace.BRANDING, WISPAAction.DATA, legalDocumentTypeList);
        }
    }

    /**
     * Logs consent analytics for each legal document that is being accepted
     * for the first time or after an update.
     */
    private static void logAcceptedLegalDocumentsAnalytics()
    {
        // Each document's state is evaluated against the accepted versions saved before this call.
        List.of(LegalDocumentType.APP_EULA, LegalDocumentType.CARRIER_EULA)
            .forEach((documentType) -> {
                if (getLegalDocumentState(documentType) == LegalDocumentState.NOT_ACCEPTED) {
                    logLegalDocumentsAnalytics("User - Legal document consent", getMaxAnalyticsTypeFromDocumentType(documentType), ShowOrAcceptReason.ONBOARDING);

                    // A first-time acceptance of the app EULA is also logged as consent to the app
                    // privacy document, with the onboarding reason.
                    if (documentType == LegalDocumentType.APP_EULA) {
                        logLegalDocumentsAnalytics(
                            "User - Legal document consent", DocumentType.APP_PRIVACY, ShowOrAcceptReason.ONBOARDING);
                    }
                } else if (getLegalDocumentState(documentType) == LegalDocumentState.UPDATED) {
                    logLegalDocumentsAnalytics("User - Legal document consent", getMaxAnalyticsTypeFromDocumentType(documentType), ShowOrAcceptReason.UPDATE);
                } // if LegalDocumentState ACCEPTED, it's a re-accept, so no update
            });
    }

    /**
     * Logs analytics for updated legal documents and returns the list of legal documents that were updated
     *
     * @return List of updated legal documents
     */
    private static List<LegalDocumentType> getUpdatedLegalDocuments()
    {
        List<LegalDocumentType> legalDocumentTypeList = new ArrayList<>();
        // Has a side effect: an "updated" analytics event is logged for each UPDATED document
        // every time this runs, as well as the document being added to the returned list.
        List.of(LegalDocumentType.APP_EULA, LegalDocumentType.CARRIER_EULA)
            .forEach((documentType) -> {
                if (getLegalDocumentState(documentType) == LegalDocumentState.UPDATED) {
                    logLegalDocumentsAnalytics("Legal document updated", getMaxAnalyticsTypeFromDocumentType(documentType), ShowOrAcceptReason.UPDATE);
                    legalDocumentTypeList.add(documentType);
                }
            });
        return legalDocumentTypeList;
    }

    private static void logLegalDocumentsAnalytics(String eventType, DocumentType documentType, ShowOrAcceptReason reason)
    {
        // Sends an insights event whose two attributes are the document type and reason, both as
        // their analytics string values.
        getInsightsService().logEvent(
            new InsightsEvent(
                eventType,
                java.util.Map.of(
                    "Type", documentType.getValue$maxanalytics(),
                    "Reason", reason.getValue$maxanalytics()
                )
            )
        );
    }

    /**
     * Send a "global" user analytics event (seen in the "signup" panel in the Mixpanel dashboard)
     */
    private static void sendGlobalAnalytics() {
        ConfigurationService configService = getConfigService();

        // Stored in global config, so the 30-day window is shared by all users of the install; the
        // default of 0 makes the first check always pass.
        long lastEventTimestamp = configService.global().getLong(PROPERTY_LAST_MIXPANEL_EVENT_TIMESTAMP, 0);
        long curTimestamp = System.currentTimeMillis();

        // The "User_Login" event is sent only if:
        // * it has never been sent in the first place
        // * it was last sent more than the window (set to 1 month) ago
        boolean needToSendGlobalEvent = (curTimestamp - lastEventTimestamp) > MIXPANEL_EVENT_DAYS_WINDOW_IN_MS;

        if (needToSendGlobalEvent) {
            String DEFAULT_STRING_VALUE = "Unknown";

            String branding = "ab34c203"; // Java Git SHA
            boolean isLoggedInViaSSO = PreLoginUtils.isLoggedInViaSSO();
            boolean hasSentUsername = StringUtils.isEmailAddress(configService.global().getString(PROPERTY_USERNAME));
            // The service provider name is used first, then the branding property, then "Unknown".
            String serviceProvider = configService.global().getString(PROPERTY_SERVICE_PROVIDER_NAME,
                    configService.global().getString(PROPERTY_BRANDING, DEFAULT_STRING_VALUE));
            String appVersion = System.getProperty("sip-communicator.version", DEFAULT_STRING_VALUE);

            String osName = configService.global().getString("plugin.errorreport.OS_NAME", DEFAULT_STRING_VALUE);
            String osVersion = configService.global().getString("plugin.errorreport.OS_VERSION", DEFAULT_STRING_VALUE);

            // "Yes" when any non-empty CDAP URL is configured.
            String isCDAP = !StringUtils.isNullOrEmpty(configService.global().getString(PROPERTY_CDAP_URL)) ? "Yes" : "No";
            String localeLanguage = configService.global().getString(PROPERTY_JAVA_LOCALE, DEFAULT_STRING_VALUE);

            boolean shouldUpdateLastEventTimestamp = getMixpanelService().logEvent(
                    GLOBAL_ANALYTICS_EVENT_NAME,
                    java.util.Map.ofEntries(
                            Map.entry("EmailLogin", hasSentUsername),
                            Map.entry("SSO_IDP", isLoggedInViaSSO ? "Microsoft Azure AD" : "none"),
                            Map.entry("GitSha", branding),
                            Map.entry("ServiceProvider", serviceProvider),
                            Map.entry("Version", appVersion),
                            Map.entry("LoginType", PreLoginUtils.didLoginManually ? "Manual": "Automatic"),
                            Map.entry("Locale", localeLanguage),
                            Map.entry("IsCdap", isCDAP),
                            Map.entry("OsVersion", osVersion),
                            Map.entry("OsPlatform", osName),
                            Map.entry("$os", osName),
                            Map.entry("ip", EmergencyLocation.getPublicIpAddress())
                    )
            );
            // The timestamp only moves forward when logEvent returns true, so an event that is not
            // logged is tried again on the next call.
            if (shouldUpdateLastEventTimestamp) {
                // A fresh time is read here rather than reusing curTimestamp, so the window starts
                // from when logging finished.
                configService.global().setProperty(PROPERTY_LAST_MIXPANEL_EVENT_TIMESTAMP, System.currentTimeMillis());
            }
        } else {
            logger.debug("Skipping global analytics event because it was already reported on: " + new Date(lastEventTimestamp));
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Guards against events for other properties; start registers only for the extra EULA
        // version, so a new carrier EULA re-runs the acceptance check.
        if (EXTRA_EULA_VERSION_PROP.equals(evt.getPropertyName())) {
            logger.info("Received new extra EULA");
            handleEulaAcceptanceState();
        }
    }
}
