/*
 * Waits for the meta contact list service, attaches a ContactMergeListener to it and registers
 * that listener as a diagnostics state dumper; stop detaches both. start must run first, because
 * serviceChanged and the static getters all use the stored bundle context, and ParsedMetaContact
 * reads the phone number utilities in its static initializer. Other services are looked up on each
 * call through that context; only the phone number utilities are cached.
 */
package net.java.dalvinix.communicator.plugin.contactmerger;

import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class ContactMergerActivator implements BundleActivator,
                                               ServiceListener
{
    private static final Logger sLog = Logger.getLogger(ContactMergerActivator.class);
    /**
     * Static so that the static service getters can reach the context set in start.
     */
    private static BundleContext mContext;
    private ContactMergeListener mListener;
    private MetaContactListService mContactList;
    private static PhoneNumberUtilsService sPhoneNumberUtils;

    public void start(BundleContext context)
    {
        sLog.info("Contact merger starting");

        // Keep a copy of this context for later
        mContext = context;
        // No filter is given, so every service event in the framework reaches serviceChanged until
        // the contact list service is found.
        mContext.addServiceListener(this);
    }

    public void stop(BundleContext context)
    {
        sLog.info("Contact merger stopping");

        // Both fields stay null if no contact list service event arrived before stop, hence the
        // separate checks.
        if (mContactList != null)
        {
            mContactList.removeMetaContactListListener(mListener);
        }

        if (mListener != null)
        {
            DiagnosticsServiceRegistrar.unregisterStateDumper(mListener);
        }

    }

    @Override
    public void serviceChanged(ServiceEvent event)
    {
        sLog.debug("Service changed");
        ServiceReference<?> serviceRef = event.getServiceReference();

        // Ignore this service reference if its bundle is STOPPING
        if (serviceRef.getBundle().getState() == Bundle.STOPPING)
        {
            return;
        }

        // getService raises the usage count on the reference, so any service that is not the
        // contact list is released straight away.
        Object service = mContext.getService(serviceRef);
        if (!(service instanceof MetaContactListService))
        {
            mContext.ungetService(serviceRef);
            return;
        }
        sLog.debug("Changed service is meta contact list service");

        //  This is the meta contact list service, register to receive events as
        //  required
        mContactList = (MetaContactListService)service;
        mListener = new ContactMergeListener(mContactList);
        mContactList.addMetaContactListListener(mListener);
        // Listening stops once attached, so only the first contact list service seen is used and a
        // second merge listener is never added.
        mContext.removeServiceListener(this);

        DiagnosticsServiceRegistrar.registerStateDumper(mListener, mContext);
    }

    public static ConfigurationService getCfg()
    {
        return ServiceUtils.getService(mContext, ConfigurationService.class);
    }

    public static ThreadingService getThreadingService()
    {
        return ServiceUtils.getService(mContext, ThreadingService.class);
    }

    public static PhoneNumberUtilsService getPhoneNumberUtilsService()
    {
        // Cached after the first non-null lookup; a null result is looked up again on the next
        // call.
        if (sPhoneNumberUtils == null)
        {
            sPhoneNumberUtils = ServiceUtils.getService(mContext, PhoneNumberUtilsService.class);
        }
        return sPhoneNumberUtils;
    }
}
