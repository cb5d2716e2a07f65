package net.java.dalvinix.communicator.impl.contactlist;

import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.*;

/**
 * Starts the contact list: creates the {@link MetaContactListServiceImpl},
 * which follows the registered providers, and registers it as the
 * {@link MetaContactListService}.
 */
public class ContactlistActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(ContactlistActivator.class);

    /** The bundle context. */
    private static BundleContext bundleContext;

    /** The contact list. */
    private MetaContactListServiceImpl contactList;

    /** The registration of the contact list. */
    private ServiceRegistration<MetaContactListService> registration;

    @Override
    public void start(BundleContext context)
    {
        logger.info("Starting the contact list");
        bundleContext = context;
        contactList = new MetaContactListServiceImpl();
        contactList.start(context);
        registration = context.registerService(MetaContactListService.class, contactList, null);
    }

    @Override
    public void stop(BundleContext context)
    {
        if (registration != null)
        {
            registration.unregister();
            registration = null;
        }
        if (contactList != null)
        {
            contactList.stop(context);
            contactList = null;
        }
        bundleContext = null;
    }

    /**
     * Returns the phone number service.
     *
     * @return the service, or null if it is not registered
     */
    static PhoneNumberUtilsService getPhoneNumberUtils()
    {
        return ServiceUtils.getService(bundleContext, PhoneNumberUtilsService.class);
    }

    /**
     * Returns the configuration service.
     *
     * @return the service, or null if it is not registered
     */
    static ConfigurationService getConfigurationService()
    {
        return ServiceUtils.getService(bundleContext, ConfigurationService.class);
    }
}
