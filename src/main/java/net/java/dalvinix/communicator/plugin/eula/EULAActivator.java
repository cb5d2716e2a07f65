/*
 * Tracks whether the user has accepted the current app and carrier EULAs. For each document it
 * compares the version held in global configuration with the version the user last accepted, held
 * in user configuration. On start, and whenever the extra EULA version property changes,
 * handleEulaAcceptanceState recomputes both states and writes the combined result to
 * LATEST_EULA_ACCEPTED. For documents whose accepted version is stale, it also logs an update
 * event and pushes the list to the WISPA service. acceptEULA logs consent analytics first and then
 * copies the current versions into the user's accepted properties. Services are fetched lazily
 * from the bundle context stored by start and cached in static fields.
 */
package net.java.dalvinix.communicator.plugin.eula;

import com.metaswitch.maxanalytics.event.DocumentType;
import com.metaswitch.maxanalytics.event.ShowOrAcceptReason;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.service.insights.InsightEvent;
import net.java.dalvinix.communicator.service.insights.InsightService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class EULAActivator implements BundleActivator, PropertyChangeListener
{
    /**
     * NOT_ACCEPTED means the user has no stored accepted version, UPDATED means the stored
     * accepted version differs from the current one, and ACCEPTED means the two versions match.
     */
    private enum LegalDocumentState {NOT_ACCEPTED, ACCEPTED, UPDATED}
    /**
     * Current app EULA version, read from global configuration; it is paired with
     * EULA_ACCEPTED_VER_PROP, which holds the accepted version in user configuration.
     */
    public static final String EULA_VER_PROP =
        "net.java.dalvinix.communicator.plugin.eula.EULA_VERSION";
    public static final String EULA_ACCEPTED_VER_PROP =
        "net.java.dalvinix.communicator.plugin.eula.EULA_ACCEPTED_VER";
    /**
     * The extra EULA is the one treated as LegalDocumentType.CARRIER_EULA; a change to this global
     * property triggers re-evaluation through propertyChange.
     */
    public static final String EXTRA_EULA_VERSION_PROP =
        "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER";
    public static final String EXTRA_EULA_ACCEPTED_VER_PROP =
        "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_ACCEPTED_VER";

    /**
     * User-scope boolean, written true only when both documents are in the ACCEPTED state and
     * false otherwise.
     */
    public static final String LATEST_EULA_ACCEPTED =
        "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";

    private static final Logger logger =
        Logger.getLogger(EULAActivator.class);

    /**
     * A currently valid OSGI bundle context.
     */
    private static BundleContext mBundleContext = null;

    /**
     * These are filled lazily by the getters below and reused after the first successful lookup.
     */
    private static ConfigurationService mConfigService = null;
    private static WISPAService mWispaService = null;
    private static InsightService mInsightService = null;

    /**
     * Starts the EULA plugin
     * @param context the bundle context
     */
    public void start(BundleContext context)
    {
        // The context must be stored before anything else, since every service lookup reads it.
        mBundleContext = context;
        // This must run before the listener registration: it is the first caller of
        // getConfigService, which fills the mConfigService field that the next line reads
        // directly.
        handleEulaAcceptanceState();
        mConfigService.global().addPropertyChangeListener(EXTRA_EULA_VERSION_PROP, this);
    }

    public void stop(BundleContext bc)
    {
        // Reads the cached field directly, so it relies on start having filled it.
        mConfigService.global().removePropertyChangeListener(this);
    }

    public static ConfigurationService getConfigService()
    {
        // Lookups use mBundleContext, so these getters only work after start has stored a context;
        // once a service is found it is cached and not looked up again.
        if (mConfigService == null)
            mConfigService = ServiceUtils.getService(mBundleContext, ConfigurationService.class);

        return mConfigService;
    }

    public static WISPAService getWispaService()
    {
        if (mWispaService == null)
            mWispaService = ServiceUtils.getService(mBundleContext, WISPAService.class);
        return mWispaService;
    }

    public static InsightService getInsightService()
    {
        if (mInsightService == null)
            mInsightService =
                ServiceUtils.getService(mBundleContext,
                                        InsightService.class);
        return mInsightService;
    }

    /**
     * @return the bundle context the plugin was started with
     */
    public static BundleContext getBundleContext()
    {
        return mBundleContext;
    }

    public static Object getService(ServiceReference<?> serviceRef) {
        return mBundleContext.getService(serviceRef);
    }

    private boolean areEULAsAccepted() {
        // Both documents must match their current versions; if either is NOT_ACCEPTED or UPDATED,
        // the result is false.
        return getLegalDocumentState(LegalDocumentType.APP_EULA) == LegalDocumentState.ACCEPTED
                && getLegalDocumentState(LegalDocumentType.CARRIER_EULA) == LegalDocumentState.ACCEPTED;
    }

    private static LegalDocumentState getLegalDocumentState(LegalDocumentType type){
        return type == LegalDocumentType.APP_EULA?
                getLegalDocumentState(EULA_VER_PROP, EULA_ACCEPTED_VER_PROP) :
                getLegalDocumentState(EXTRA_EULA_VERSION_PROP, EXTRA_EULA_ACCEPTED_VER_PROP)
        ;
    }
    /**
     * Example: global 123 with user 122 gives UPDATED, user -1 gives NOT_ACCEPTED, and user 123
     * gives ACCEPTED. Both reads default to -1, so a document with no global version and no
     * accepted version also counts as ACCEPTED.
     */
    private static LegalDocumentState getLegalDocumentState(String documentVersionProperty, String acceptedVersionProperty) {
        int docVersion = getConfigService().global().getInt(documentVersionProperty, -1);
        int acceptedVersion = getConfigService().user().getInt(acceptedVersionProperty, -1);
        if (docVersion == acceptedVersion) {
            return LegalDocumentState.ACCEPTED;
        }
        return acceptedVersion == -1 ? LegalDocumentState.NOT_ACCEPTED : LegalDocumentState.UPDATED;
    }

    private void handleEulaAcceptanceState() {
        if (areEULAsAccepted()) {
            getConfigService().user().setProperty(LATEST_EULA_ACCEPTED, true);
        } else {
            // Only documents in the UPDATED state are sent, so a first-time user with nothing
            // accepted produces an empty list and no notification.
            sendUpdatedLegalDocumentsIfNeeded();
            getConfigService().user().setProperty(LATEST_EULA_ACCEPTED, false);
        }
    }

    private static DocumentType getMaxAnalyticsTypeFromDocumentType(LegalDocumentType documentType) {
        switch (documentType) {
            case APP_PRIVACY:
                return DocumentType.APP_PRIVACY;
            case CARRIER_EULA:
                return DocumentType.CARRIER_EULA;
            case APP_EULA:
            // Any value not matched explicitly, including APP_EULA, maps to the app EULA analytics
            // type.
            default:
                return DocumentType.APP_EULA;
        }

    }

    public static void acceptEULA() {
        int eulaVer = getConfigService().global().getInt(EULA_VER_PROP, -1);
        int extraEulaVer = getConfigService().global().getInt(EXTRA_EULA_VERSION_PROP, -1);
        // Analytics must be logged before the accepted versions are written, because logging
        // classifies each document from the stored accepted version. After the writes every
        // document would read as ACCEPTED, and nothing would be logged.
        logAcceptedLegalDocumentsAnalytics();

        getConfigService().user().setProperty(EULA_ACCEPTED_VER_PROP, eulaVer);
        getConfigService().user().setProperty(EXTRA_EULA_ACCEPTED_VER_PROP, extraEulaVer);

        getConfigService().user().setProperty(LATEST_EULA_ACCEPTED, true);
    }

    private void sendUpdatedLegalDocumentsIfNeeded() {
        List<LegalDocumentType> legalDocumentTypeList = getUpdatedLegalDocuments();

        // An empty list is not sent, so listeners only hear about documents whose accepted version
        // is out of date.
        if (legalDocumentTypeList.size() > 0) {
            getWispaService().notify(WISPANamespace.BRANDING, WISPAAction.DATA, legalDocumentTypeList);
        }
    }

    private static void logAcceptedLegalDocumentsAnalytics(){
        // A first-time acceptance of the app EULA is also logged as consent to the app privacy
        // document, with reason ONBOARDING. An update logs only the document itself with reason
        // UPDATE, and accepted documents log nothing.
        List.of(LegalDocumentType.APP_EULA, LegalDocumentType.CARRIER_EULA).forEach(documentType -> {
            if (getLegalDocumentState(documentType) == LegalDocumentState.NOT_ACCEPTED) {
                logLegalDocumentsAnalytics("User - Legal document consent",
                        getMaxAnalyticsTypeFromDocumentType(documentType),
                        ShowOrAcceptReason.ONBOARDING);
                if (documentType == LegalDocumentType.APP_EULA) {
                    logLegalDocumentsAnalytics("User - Legal document consent",
                            DocumentType.APP_PRIVACY,
                            ShowOrAcceptReason.ONBOARDING);
                }
            } else if (getLegalDocumentState(documentType) == LegalDocumentState.UPDATED) {
                logLegalDocumentsAnalytics("User - Legal document consent",
                        getMaxAnalyticsTypeFromDocumentType(documentType),
                        ShowOrAcceptReason.UPDATE);
            }
        });

    }

    private static List<LegalDocumentType> getUpdatedLegalDocuments(){
        List<LegalDocumentType> legalDocumentTypeList = new ArrayList<>();

        // List.of fixes the order as APP_EULA then CARRIER_EULA, which is also the order of the
        // returned list.
        List.of(LegalDocumentType.APP_EULA, LegalDocumentType.CARRIER_EULA).forEach(documentType -> {
            if (getLegalDocumentState(documentType) == LegalDocumentState.UPDATED) {
                logLegalDocumentsAnalytics("Legal document updated",
                        getMaxAnalyticsTypeFromDocumentType(documentType),
                        ShowOrAcceptReason.UPDATE);
                legalDocumentTypeList.add(documentType);
            }
        });

        return legalDocumentTypeList;
    }

    /**
     * The event carries the analytics string values of the document type and the reason, under the
     * keys Type and Reason.
     */
    private static void logLegalDocumentsAnalytics(String eventType, DocumentType documentType, ShowOrAcceptReason reason) {
        getInsightService().logEvent(new InsightEvent(eventType, Map.of(
                "Type", documentType.getValue$maxanalytics(),
                "Reason", reason.getValue$maxanalytics()
                )
        ));
    }

    //---------------------PropertyChangeListener implementation----------------
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Any other property name delivered here is ignored.
        if (EXTRA_EULA_VERSION_PROP.equals(evt.getPropertyName()))
        {
            logger.info("Received new extra EULA");
            handleEulaAcceptanceState();
        }
    }
}
