/*
 * Registers a WISPAService implementation built on an Electron API connector when the OSGi bundle
 * starts, then starts that connector, and stops the connector when the bundle stops. The bundle
 * context is kept in a static field so that the static getters can be called from anywhere in the
 * plugin. Each getter looks up its service through that context on first use and caches it in a
 * matching static field. start must have run, or setBundleContext must have been called, before
 * any getter is used, because every lookup goes through the stored context. getContactSources is
 * the one lookup that is not cached: it queries every ContactSourceService registration on each
 * call.
 */
package net.java.dalvinix.communicator.plugin.wispa;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.impl.gui.main.presence.avatar.SelectAvatarService;
import net.java.dalvinix.communicator.plugin.branding.BrandingService;
import net.java.dalvinix.communicator.plugin.changepw.ChangePasswordService;
import net.java.dalvinix.communicator.plugin.helpmenulink.HelpService;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.calljump.CallJumpService;
import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.certificate.CertificateService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.NotifyWhenAvailableService;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.filehistory.FileHistoryService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class WISPAActivator implements BundleActivator {
    private static final Logger sLog = Logger.getLogger(WISPAActivator.class);

    /**
     * The {@link BundleContext} in which the WISPA plugin runs.
     */
    private static BundleContext sBundleContext;

    /**
     * Set in start and used again in stop. Because it is an instance field and not static, stop
     * only works on the same activator object that ran start.
     */
    private AbstractAPIConnector mAPIConnector;

    /**
     * Static so that getWISPAService can hand it out without an activator instance. It stays null
     * until start has run.
     */
    private static WISPAServiceImpl sWISPAService;

    /**
     * Each static field from here down caches the result of its getter's lookup. A null value
     * means the next call to that getter asks the bundle context again, and a non-null value is
     * returned as is from then on.
     */
    private static ThreadingService sThreadingService;
    private static MetaContactListService sContactListService;
    private static NotifyWhenAvailableService sNwaService;
    private static ConfigurationService sConfigService;
    private static NotificationService sNotificationService;
    private static ConferenceService sConferenceService;
    private static PhoneNumberUtilsService sPhoneNumberUtilsService;
    private static CallHistoryService sCallHistoryService;
    private static ShutdownService sShutdownService;
    private static MessageHistoryService sMessageHistoryService;
    private static FileHistoryService sFileHistoryService;
    private static UIService sUIService;
    private static BrandingService sBrandingService;
    private static AnalyticsService sAnalyticsService;
    private static UpdateService sUpdateService;
    private static ChangePasswordService sChangePasswordService;
    private static HelpService sHelpService;
    private static SelectAvatarService sSelectAvatarService;
    private static ImageLoaderService sImageLoaderService;
    private static GlobalDisplayDetailsService sGlobalDisplayDetailsService;
    private static ClassOfServiceService sClassOfServiceService;
    private static ResourceManagementService sResourceService;
    private static BrowserPanelService sBrowserService;
    private static CertificateService sCertificateService;
    private static CommPortalService sCommPortalService;
    private static CDAPService sCdapService;
    private static CallJumpService sCallJumpService;
    private static CredentialsStorageService sCredentialsService;
    private static InsightsService sInsightService;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        // Stored before anything else, because the WISPAService built below and every static
        // getter in this class depend on this context for service lookups.
        sBundleContext = bundleContext;

        sLog.debug("Service Impl: " + getClass().getName() + " [  STARTED ]");

        // The connector has to exist before the service is built, because WISPAServiceImpl takes
        // it as its only constructor argument.
        mAPIConnector = ElectronAPIConnector.getOrCreateInstance();
        sWISPAService = new WISPAServiceImpl(mAPIConnector);
        // Registered under the WISPAService interface name with no properties, so other bundles
        // look it up by that name and not by the implementation class.
        sBundleContext.registerService(WISPAService.class.getName(), sWISPAService, null);

        sLog.debug("Service Impl: " + getClass().getName() + " [REGISTERED]");

        sLog.info("Starting API connection");
        // The connection starts only after the service is in the registry, so code reached through
        // the connector can already find the WISPAService.
        mAPIConnector.start();
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        sLog.info("Stopping API connection");
        // Only the connector is stopped. The static context, the registered service object and all
        // cached services keep their values after this returns.
        mAPIConnector.stop();
    }

    /**
     * Returns null before start has run. After that it returns the same instance that was
     * registered with the bundle context.
     */
    public static WISPAService getWISPAService() {
        return sWISPAService;
    }

    /**
     * Lazy lookup shared by every getter below: if the cached field is null, fetch the service
     * from the stored context through ServiceUtils and store the result, then return the field.
     * Once the field is non-null, no further lookup is made.
     */
    public static ThreadingService getThreadingService() {
        if (sThreadingService == null) {
            sThreadingService = ServiceUtils.getService(sBundleContext, ThreadingService.class);
        }
        return sThreadingService;
    }

    public static MetaContactListService getMetaContactListService() {
        if (sContactListService == null) {
            sContactListService = ServiceUtils.getService(sBundleContext, MetaContactListService.class);
        }
        return sContactListService;
    }

    public static NotifyWhenAvailableService getNotifyWhenAvailableService() {
        if (sNwaService == null) {
            sNwaService = ServiceUtils.getService(sBundleContext, NotifyWhenAvailableService.class);
        }
        return sNwaService;
    }

    public static ConferenceService getConferenceService() {
        if (sConferenceService == null) {
            sConferenceService = ServiceUtils.getService(sBundleContext, ConferenceService.class);
        }
        return sConferenceService;
    }

    /**
     * Worked case: if the first call finds no ConfigurationService, the field stays null and the
     * second call repeats the lookup. If the first call finds one, every later call returns that
     * same object, even after setBundleContext swaps the context.
     */
    public static ConfigurationService getConfigurationService() {
        if (sConfigService == null) {
            sConfigService = ServiceUtils.getService(sBundleContext, ConfigurationService.class);
        }
        return sConfigService;
    }

    public static NotificationService getNotificationService() {
        if (sNotificationService == null) {
            sNotificationService = ServiceUtils.getService(
                    sBundleContext, NotificationService.class);
        }
        return sNotificationService;
    }

    public static MessageHistoryService getMessageHistoryService() {
        if (sMessageHistoryService == null) {
            sMessageHistoryService = ServiceUtils.getService(
                    sBundleContext, MessageHistoryService.class);
        }
        return sMessageHistoryService;
    }

    public static FileHistoryService getFileHistoryService() {
        if (sFileHistoryService == null) {
            sFileHistoryService = ServiceUtils.getService(sBundleContext, FileHistoryService.class);
        }
        return sFileHistoryService;
    }

    public static CallHistoryService getCallHistoryService() {
        if (sCallHistoryService == null) {
            sCallHistoryService = ServiceUtils.getService(sBundleContext, CallHistoryService.class);
        }
        return sCallHistoryService;
    }

    public static PhoneNumberUtilsService getPhoneNumberUtilsService() {
        if (sPhoneNumberUtilsService == null) {
            sPhoneNumberUtilsService = ServiceUtils.getService(
                    sBundleContext, PhoneNumberUtilsService.class);
        }
        return sPhoneNumberUtilsService;
    }

    public static UIService getUIService() {
        if (sUIService == null) {
            sUIService = ServiceUtils.getService(sBundleContext, UIService.class);
        }
        return sUIService;
    }

    public static ShutdownService getShutdownService() {
        if (sShutdownService == null) {
            sShutdownService = ServiceUtils.getService(sBundleContext, ShutdownService.class);
        }
        return sShutdownService;
    }

    public static BrandingService getBrandingService() {
        if (sBrandingService == null) {
            sBrandingService = ServiceUtils.getService(sBundleContext, BrandingService.class);
        }
        return sBrandingService;
    }

    public static AnalyticsService getAnalyticsService() {
        if (sAnalyticsService == null) {
            sAnalyticsService = ServiceUtils.getService(sBundleContext, AnalyticsService.class);
        }
        return sAnalyticsService;
    }

    public static UpdateService getUpdateService() {
        if (sUpdateService == null) {
            sUpdateService = ServiceUtils.getService(sBundleContext, UpdateService.class);
        }
        return sUpdateService;
    }

    public static ChangePasswordService getChangePasswordService() {
        if (sChangePasswordService == null) {
            sChangePasswordService = ServiceUtils.getService(
                    sBundleContext, ChangePasswordService.class);
        }
        return sChangePasswordService;
    }

    public static HelpService getHelpService() {
        if (sHelpService == null) {
            sHelpService = ServiceUtils.getService(sBundleContext, HelpService.class);
        }
        return sHelpService;
    }

    public static SelectAvatarService getSelectAvatarService() {
        if (sSelectAvatarService == null) {
            sSelectAvatarService = ServiceUtils.getService(
                    sBundleContext, SelectAvatarService.class);
        }
        return sSelectAvatarService;
    }

    public static ImageLoaderService getImageLoaderService() {
        if (sImageLoaderService == null) {
            sImageLoaderService = ServiceUtils.getService(
                    sBundleContext, ImageLoaderService.class);
        }
        return sImageLoaderService;
    }

    public static GlobalDisplayDetailsService getGlobalDisplayDetailsService() {
        if (sGlobalDisplayDetailsService == null) {
            sGlobalDisplayDetailsService = ServiceUtils.getService(
                    sBundleContext, GlobalDisplayDetailsService.class);
        }
        return sGlobalDisplayDetailsService;
    }

    public static ClassOfServiceService getClassOfServiceService() {
        if (sClassOfServiceService == null) {
            sClassOfServiceService = ServiceUtils.getService(
                    sBundleContext, ClassOfServiceService.class);
        }
        return sClassOfServiceService;
    }

    public static ResourceManagementService getResourceService() {
        if (sResourceService == null) {
            sResourceService = ServiceUtils.getService(
                    sBundleContext, ResourceManagementService.class);
        }
        return sResourceService;
    }

    public static BrowserPanelService getBrowserService() {
        if (sBrowserService == null) {
            sBrowserService = ServiceUtils.getService(
                    sBundleContext, BrowserPanelService.class);
        }
        return sBrowserService;
    }

    public static CertificateService getCertificateService() {
        if (sCertificateService == null) {
            sCertificateService = ServiceUtils.getService(
                    sBundleContext, CertificateService.class);
        }
        return sCertificateService;
    }

    public static CommPortalService getCommPortalService() {
        if (sCommPortalService == null) {
            sCommPortalService = ServiceUtils.getService(
                    sBundleContext, CommPortalService.class);
        }
        return sCommPortalService;
    }

    /**
     * Same lazy lookup as the other getters. Callers reach it by this exact method name.
     */
    public static CDAPService getsCdapService() {
        if (sCdapService == null) {
            sCdapService = ServiceUtils.getService(
                    sBundleContext, CDAPService.class);
        }
        return sCdapService;
    }

    public static CallJumpService getCallJumpService() {
        if (sCallJumpService == null) {
            sCallJumpService = ServiceUtils.getService(
                    sBundleContext, CallJumpService.class);
        }
        return sCallJumpService;
    }

    /**
     * Same lazy lookup and caching as the other getters. It follows the same naming as
     * getsCdapService.
     */
    public static CredentialsStorageService getsCredentialsService() {
        if (sCredentialsService == null) {
            sCredentialsService = ServiceUtils.getService(
                    sBundleContext, CredentialsStorageService.class);
        }
        return sCredentialsService;
    }

    public static InsightsService getInsightService() {
        if (sInsightService == null) {
            sInsightService = ServiceUtils.getService(
                    sBundleContext, InsightsService.class);
        }
        return sInsightService;
    }

    /**
     * Unlike the getters above, builds a new list on every call. Contact sources registered after
     * an earlier call therefore show up, and changes to a returned list do not affect later calls.
     */
    public static List<ContactSourceService> getContactSources() {
        List<ContactSourceService> contactSources = new ArrayList<>();

        ServiceReference<?>[] serviceReferences = null;
        try {
            // A null filter matches every registration under the ContactSourceService name. OSGi
            // returns null rather than an empty array when nothing matches, which is why the loop
            // below is guarded.
            serviceReferences =
                    sBundleContext.getServiceReferences(ContactSourceService.class.getName(), null);
        } catch (InvalidSyntaxException e) {
            // The exception is logged and not rethrown, so the caller gets an empty list rather
            // than an error.
            sLog.error("Failed to get contact sources.", e);
        }

        if (serviceReferences != null) {
            for (ServiceReference<?> serRef : serviceReferences) {
                // The cast holds because the references were chosen by the ContactSourceService
                // class name. If a service is unregistered between the two calls, OSGi getService
                // returns null, and that null is added to the list.
                ContactSourceService contactSource =
                        (ContactSourceService) sBundleContext.getService(serRef);

                contactSources.add(contactSource);
            }
        }

        return contactSources;
    }

    /**
     * @return the {@link BundleContext} in which the WISPA plugin runs.
     */
    public static BundleContext getBundleContext() {
        return sBundleContext;
    }

    /**
     * Changes the context only for future lookups. Services already cached in the static fields
     * are kept and are not fetched again from the new context.
     */
    public static void setBundleContext(BundleContext bundleContext) {
        sBundleContext = bundleContext;
    }
}
