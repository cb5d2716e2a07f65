/*
 * Starts the call history bundle. It builds one CallHistoryServiceImpl on the database service,
 * starts it, and then registers that same instance twice: once as the call history service and
 * once wrapped in a CallHistoryContactSource. The bundle context is kept in a static field so that
 * the static getters below can look up other services for the rest of the package.
 * CallHistoryServiceImpl and the contact source call these getters while they run. For that reason
 * the context must be stored before the history service is started.
 */
package net.java.dalvinix.communicator.impl.callhistory;

import java.util.Hashtable;
import java.util.Map;

import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.ExtendedContactSourceService;
import net.java.dalvinix.communicator.service.database.DatabaseService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Starts the call history: registers the CallHistoryService, which keeps the calls in the local
 * database, and the recent calls as a contact source.
 */
public class CallHistoryActivator implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(CallHistoryActivator.class);

    /**
     * Shared by every static getter. It is set in start and is not cleared in stop.
     */
    private static BundleContext sContext;

    /**
     * Stays null until start has built it, which is why stop checks it.
     */
    private CallHistoryServiceImpl mCallHistoryService;

    @Override
    public void start(BundleContext context)
    {
        sLog.info("Starting the call history");
        // This must come before mCallHistoryService.start, because that start calls this class's
        // static getters to build its network handler, and they read sContext.
        sContext = context;
        mCallHistoryService = new CallHistoryServiceImpl(
            ServiceUtils.getService(context, DatabaseService.class));
        // The service is started before it is registered, so its table already exists and its call
        // listeners are in place before any user of the registered service can query it.
        mCallHistoryService.start(context);
        context.registerService(CallHistoryService.class.getName(), mCallHistoryService, null);
        context.registerService(ContactSourceService.class.getName(),
            new CallHistoryContactSource(mCallHistoryService), null);
    }

    @Override
    public void stop(BundleContext context)
    {
        // Guards a stop that arrives without a successful start, where no service was ever built.
        if (mCallHistoryService != null)
        {
            mCallHistoryService.stop(context);
        }
    }

    /**
     * @return the registered protocol provider factories, by their service references
     */
    public static Map<Object, ProtocolProviderFactory> getProtocolProviderFactories()
    {
        // Keyed by each factory's ServiceReference, so two factories of the same type stay apart.
        Map<Object, ProtocolProviderFactory> factories = new Hashtable<>();
        try
        {
            // With a null filter, every registered factory matches. OSGi returns null rather than
            // an empty array when there are none.
            ServiceReference<?>[] refs = sContext.getServiceReferences(
                ProtocolProviderFactory.class.getName(), null);
            // The null check in the loop guard turns the "no factories" case into an empty map.
            for (int i = 0; refs != null && i < refs.length; i++)
            {
                factories.put(refs[i], (ProtocolProviderFactory) sContext.getService(refs[i]));
            }
        }
        catch (InvalidSyntaxException e)
        {
            // The filter is null, so this checked exception is not expected here. If it does
            // occur, the map is returned with whatever it held, which is empty at this point.
            sLog.error("Failed to get the protocol provider factories", e);
        }
        return factories;
    }

    /**
     * Each getter looks its service up again through the saved context on every call and caches
     * nothing, so the result reflects the registry at the moment of the call.
     */
    public static CommPortalService getCommPortalService()
    {
        return ServiceUtils.getService(sContext, CommPortalService.class);
    }

    public static ClassOfServiceService getClassOfServiceService()
    {
        return ServiceUtils.getService(sContext, ClassOfServiceService.class);
    }

    public static PhoneNumberUtilsService getPhoneNumberUtils()
    {
        return ServiceUtils.getService(sContext, PhoneNumberUtilsService.class);
    }

    public static ConfigurationService getConfigurationService()
    {
        return ServiceUtils.getService(sContext, ConfigurationService.class);
    }

    public static ResourceManagementService getResources()
    {
        return ServiceUtils.getService(sContext, ResourceManagementService.class);
    }

    public static ExtendedContactSourceService getContactSourceService()
    {
        return ServiceUtils.getService(sContext, ExtendedContactSourceService.class);
    }
}
