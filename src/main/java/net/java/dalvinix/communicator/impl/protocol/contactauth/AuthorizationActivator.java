/*
 * Starts and stops the contact-authorization bundle. start stores the OSGi bundle context, builds
 * one AuthorizationHandlerImpl and registers it as the AuthorizationHandler service. The static
 * getters then give that handler a shared way to reach other services: each looks its service up
 * through the stored context on the first call and caches it in a static field. Every getter reads
 * the stored context, so start must run before any of them, and the handler's constructor already
 * calls one.
 */
package net.java.dalvinix.communicator.impl.protocol.contactauth;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.managecontact.ManageContactService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AuthorizationHandler;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class AuthorizationActivator implements BundleActivator
{
    private static Logger sLogger = Logger.getLogger(AuthorizationActivator.class);
    /**
     * Set by start and read by every getter and by getContactSources; stop does not clear it.
     */
    private static BundleContext sBundleContext = null;
    /**
     * The handler instance created and registered by start; stop only sets this reference to null.
     */
    private static AuthorizationHandlerImpl sAuthHandlerService = null;

    // Dependencies
    private static ConfigurationService sConfigurationService = null;
    /**
     * These caches start null and are filled by their getters. A lookup that yields null is not
     * cached, so the next call tries again.
     */
    private static UIService sUiService = null;
    private static ResourceManagementService sResourcesService;
    private static MetaContactListService sContactListService;
    private static PhoneNumberUtilsService sPhoneNumberUtils;
    private static ManageContactService sAddContactService;

    public void start(final BundleContext bundleContext)
    {
        // The context has to be stored before the handler is built, because the handler's
        // configService field initializer calls getConfigurationService, which looks up through
        // this context.
        sBundleContext = bundleContext;

        // Create auth handler
        sAuthHandlerService= new AuthorizationHandlerImpl();

        // Register to OSGI
        bundleContext.registerService(
                AuthorizationHandler.class.getName(), sAuthHandlerService,
                null);

        sLogger.info("Auth Handler Service ...[REGISTERED]");
    }

    public void stop(final BundleContext bundleContext)
    {
        // Clears the configuration, handler, resource and contact-list references, so those
        // getters look the services up again after a restart. The UI, phone-number and
        // manage-contact caches keep their values.
        sConfigurationService = null;
        sAuthHandlerService = null;
        sResourcesService = null;
        sContactListService = null;
        sLogger.info("Authorization Service ...[STOPPED]");
    }

    /**
     * Returns the <tt>ConfigurationService</tt> obtained from the bundle context.
     * @return the <tt>ConfigurationService</tt> obtained from the bundle context
     */
    public static ConfigurationService getConfigurationService()
    {
        // The service is resolved once and then reused; later calls return the cached instance
        // without asking the context again.
        if (sConfigurationService == null)
        {
            sConfigurationService
                = ServiceUtils.getService(
                        sBundleContext,
                        ConfigurationService.class);
        }

        return sConfigurationService;
    }

    /**
     * Returns the <tt>UIService</tt> obtained from the bundle context.
     * @return the <tt>UIService</tt> obtained from the bundle context
     */
    public static UIService getUIService()
    {
        if (sUiService == null)
        {
            sUiService
                    = ServiceUtils.getService(
                    sBundleContext,
                    UIService.class);
        }

        return sUiService;
    }

    /**
     * Uses the same cache-on-first-use pattern as the other getters, here for the resource
     * service.
     */
    public static ResourceManagementService getResources() {
        if (sResourcesService == null)
        {
            sResourcesService
                    = ServiceUtils.getService(sBundleContext,
                    ResourceManagementService.class);
        }

        return sResourcesService;
    }

    /**
     * Returns the <tt>MetaContactListService</tt> obtained from the bundle context.
     * @return the <tt>MetaContactListService</tt> obtained from the bundle context
     */
    public static MetaContactListService getMetaContactListService()
    {
        if (sContactListService == null)
        {
            sContactListService
                = ServiceUtils.getService(
                        sBundleContext,
                        MetaContactListService.class);
        }

        return sContactListService;
    }

    /**
     * Returns the <tt>PhoneNumberUtilsService</tt> obtained from the bundle context.
     * @return the <tt>PhoneNumberUtilsService</tt> obtained from the bundle context
     */
    public static PhoneNumberUtilsService getPhoneNumberUtilsService()
    {
        if (sPhoneNumberUtils == null)
        {
            sPhoneNumberUtils
                = ServiceUtils.getService(
                        sBundleContext,
                        PhoneNumberUtilsService.class);
        }

        return sPhoneNumberUtils;
    }

    /**
     * Returns a list of all registered <tt>ContactSourceService</tt>s.
     *
     * @return a list of all registered <tt>ContactSourceService</tt>s
     */
    public static List<ContactSourceService> getContactSources()
    {
        // Unlike the other getters, this caches nothing. Each call queries the context afresh and
        // builds a new list, so sources registered after an earlier call are included.
        List<ContactSourceService> contactSources
                = new ArrayList<ContactSourceService>();
        ServiceReference<?>[] serRefs = null;
        try
        {
            // A null filter asks for every service registered under the ContactSourceService name.
            // OSGi returns null rather than an empty array when there are none, which the null
            // check below handles.
            serRefs = sBundleContext.getServiceReferences(
                    ContactSourceService.class.getName(), null);
        }
        catch (InvalidSyntaxException e)
        {
            // This exception signals a bad filter string; when it occurs the error is logged and
            // an empty list is returned.
            sLogger.error("Failed to get contact sources.", e);
        }

        if (serRefs != null)
            for (ServiceReference<?> serRef : serRefs)
            {
                // Each reference is resolved to its service object, so the list keeps the order of
                // the reference array.
                ContactSourceService contactSource
                        = (ContactSourceService)
                        sBundleContext.getService(serRef);
                contactSources.add(contactSource);
            }

        return contactSources;
    }

    /**
     * Retrieves the <tt>ManageContactService</tt> currently registered.
     *
     * @return the <tt>ManageContactService</tt> currently registered
     */
    public static ManageContactService getAddContactService()
    {
        if (sAddContactService == null)
        {
            sAddContactService = ServiceUtils.getService(
                    sBundleContext,
                    ManageContactService.class);
        }

        return sAddContactService;
    }
}
