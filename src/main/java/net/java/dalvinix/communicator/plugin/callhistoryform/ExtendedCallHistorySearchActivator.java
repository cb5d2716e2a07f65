package net.java.dalvinix.communicator.plugin.callhistoryform;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.FavoritesButton;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.MotPopupEvent;
import net.java.dalvinix.communicator.service.protocol.event.MotPopupEventListener;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.service.resources.ResourceManagementServiceUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Activate the extended call history search panel
 *
 */
public class ExtendedCallHistorySearchActivator implements BundleActivator, ServiceListener, MotPopupEventListener
{
    private static Logger logger = Logger.getLogger(ExtendedCallHistorySearchActivator.class);

    private static ConfigurationService configService;
    private static ResourceManagementService resourceService;
    private static CallHistoryService callHistoryService;
    private static MetaContactListService contactListService;

    private static UIService uiService;
    private static List<ProtocolProviderService> protocolProviderList = null;

    /**
     * Set in start(). Every static getter below dereferences it, so none may be called before the
     * bundle starts.
     */
    static BundleContext context;
    private static BrowserLauncherService browserLauncherService;

    /**
     * Starts this bundle.
     *
     * @param bc BundleContext
     */
    @Override
    public void start(BundleContext bc) throws Exception
    {
        context = bc;

        ExtendedCallHistorySearchItem extendedSearch = new ExtendedCallHistorySearchItem();
        Hashtable<String, String> containerFilter = new Hashtable<>();
        // The container filter places the search item in the tools menu.
        containerFilter.put(Container.CONTAINER_ID, Container.CONTAINER_TOOLS_MENU.getID());

        context.registerService(PluginComponent.class.getName(), extendedSearch, containerFilter);
        context.registerService(FavoritesButton.class.getName(), new CallHistoryButton(), null);
        // The listener is registered before the initial provider scan, so providers that register
        // during the scan are still seen.
        context.addServiceListener(this);

        getProtocolProviders();
        if (protocolProviderList != null)
        {
            for (ProtocolProviderService provider : protocolProviderList)
            {
                OperationSetBasicTelephony telephony = (OperationSetBasicTelephony)
                    provider.getOperationSet(OperationSetBasicTelephony.class);
                if (telephony != null)
                {
                    telephony.addMotPopupEventListener(this);
                }
            }
        }

        logger.info("EXTENDED CALL HISTORY SEARCH... [REGISTERED]");
    }

    /**
     * Stops this bundle.
     *
     * @param bc BundleContext
     */
    @Override
    public void stop(BundleContext bc) throws Exception
    {
        // The provider list is reloaded first, so providers registered after start are detached too.
        if (getProtocolProviders(true) != null)
        {
            for (ProtocolProviderService provider : protocolProviderList)
            {
                OperationSetBasicTelephony telephony = (OperationSetBasicTelephony)
                    provider.getOperationSet(OperationSetBasicTelephony.class);
                if (telephony != null)
                {
                    telephony.removeMotPopupEventListener(this);
                }
            }
        }
    }

    /**
     * Returns a reference to a ConfigurationService implementation currently
     * registered in the bundle context or null if no such implementation was
     * found.
     *
     * @return a reference to a ConfigurationService implementation currently
     * registered in the bundle context or null if no such implementation
     * was found.
     */
    public static ConfigurationService getConfigurationService()
    {
        // The service is looked up once and then cached; later calls never query the context
        // again.
        if (configService == null)
        {
            ServiceReference configReference =
                context.getServiceReference(ConfigurationService.class.getName());
            configService = (ConfigurationService) context.getService(configReference);
        }

        return configService;
    }

    /**
     * Returns a reference to a callHistoryService implementation currently
     * registered in the bundle context or null if no such implementation was
     * found.
     *
     * @return a reference to a callHistoryService implementation currently
     * registered in the bundle context or null if no such implementation
     * was found.
     */
    public static CallHistoryService getCallHistoryService()
    {
        if (callHistoryService == null)
        {
            ServiceReference callHistoryServiceRef =
                context.getServiceReference(CallHistoryService.class.getName());
            callHistoryService = (CallHistoryService)
                context.getService(callHistoryServiceRef);
        }

        return callHistoryService;
    }

    /**
     * Returns a reference to a contactListServic implementation currently
     * registered in the bundle context or null if no such implementation was
     * found.
     *
     * @return a reference to a contactListServic implementation currently
     * registered in the bundle context or null if no such implementation
     * was found.
     */
    public static MetaContactListService getContactListService()
    {
        if (contactListService == null)
        {
            // The lookup uses an implementation class name rather than the interface name. When
            // nothing is registered it returns null, and the lookup is retried on the next call.
            ServiceReference serRef = context.getServiceReference("net.java.dalvinix.communicator.plugin.contacts.ContactListServiceImpl");
            if (serRef != null)
            {
                MetaContactListService service = (MetaContactListService) context.getService(serRef);
                contactListService = service;
            }
        }
        return contactListService;
    }

    /**
     * find the protocol service list
     *
     * @return the protocol provider list
     */
    public static List<ProtocolProviderService> getProtocolProviders()
    {
        return getProtocolProviders(false);
    }

    /**
     * find the protocol service list
     *
     * @param forceLoad boolean indicating if a reload should be forced
     * @return the protocol provider list
     */
    public static List<ProtocolProviderService> getProtocolProviders(boolean forceLoad)
    {
        // The list is reloaded only when forced or not yet loaded. When no provider is registered,
        // getServiceReferences yields null and the previous list, possibly null, is kept.
        if (protocolProviderList == null || forceLoad)
        {
            ServiceReference[] refs = null;

            try
            {
                refs = context.getServiceReferences(ProtocolProviderService.class.getName(), null);
            }
            catch (Exception e)
            {}

            if (refs != null)
            {
                // The list is cleared and refilled in place, so callers holding a reference see
                // the reloaded contents.
                if (protocolProviderList == null)
                    protocolProviderList = new ArrayList<>();
                else
                    protocolProviderList.clear();

                for (int i = 0; i < refs.length; i++)
                {
                    ProtocolProviderService provider = (ProtocolProviderService) context.getService(refs[i]);
                    if (provider != null)
                        protocolProviderList.add(provider);
                }
            }
        }
        return protocolProviderList;
    }

    /**
     * Returns the <tt>ResourceManagementService</tt> obtained from the bundle
     * context.
     */
    public static ResourceManagementService getResources()
    {
        if (resourceService == null)
        {
            resourceService = ResourceManagementServiceUtils.getService(context);
        }
        return resourceService;
    }

    /**
     * Returns the I18NString corresponding to the given key.
     *
     * @param key The key of the string.
     * @return The I18NString corresponding to the given key.
     */
    public static String getString(String key)
    {
        return getResources().getI18NString(key);
    }

    /**
     * @return the way for applications to interact with the user (display
     *         messages to them, obtain various parameters, etc.).
     */
    public static UIService getUIService()
    {
        if (uiService == null)
        {
            ServiceReference uiServiceRef = context.getServiceReference(UIService.class.getName());
            // Stays null while no UI service is registered; the lookup is retried on the next
            // call.
            if (uiServiceRef != null)
                uiService = (UIService) context.getService(uiServiceRef);

        }
        return uiService;
    }

    /**
     * Returns the <tt>BrowserLauncherService</tt> obtained from the bundle
     * context.
     *
     * @return the <tt>BrowserLauncherService</tt> obtained from the bundle
     * context
     */
    public static BrowserLauncherService getBrowserLauncher()
    {
        if (browserLauncherService == null)
        {
            ServiceReference serviceReference = context
                    .getServiceReference(BrowserLauncherService.class.getName());

            browserLauncherService = (BrowserLauncherService) context
                    .getService(serviceReference);
        }
        return browserLauncherService;
    }

    /**
     * Called when a <tt>MotPopupEvent</tt> has been received.
     *
     * @param event the <tt>MotPopupEvent</tt> that notified us
     */
    public void onMotPopupEventReceived( MotPopupEvent event )
    {
        // The debug-log flag is read on every event, so configuration changes take effect without
        // a restart.
        boolean outputLog = getConfigurationService().getBoolean("plugin.generalconfig.OUTPUT_DEBUGLOG", false);
        switch (event.getEventType())
        {
            case SHOW_CALLHISTORY:
            {
                ExtendedCallHistorySearchDialog frame = ExtendedCallHistorySearchDialog.getInstance();
                int state = frame.getExtendedState();
                boolean iconified = (state & Frame.ICONIFIED) == Frame.ICONIFIED;
                if (outputLog) logger.info("********* show CallHistory: isVisible? " + frame.isVisible() + ", iconified? " + iconified);

                // This toggles the window: a visible, iconified window is restored; a visible,
                // normal window is hidden; a hidden window is opened.
                if (frame.isVisible())
                {
                    if (iconified)
                    {
                        state = state & ~Frame.ICONIFIED;
                        frame.setExtendedState(state);
                    }
                    else
                    {
                        frame.setVisible(false);
                    }
                }
                else
                {
                    openWindow();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * open/active callhistory window
     */
    public static void openWindow()
    {
        ExtendedCallHistorySearchDialog frame = ExtendedCallHistorySearchDialog.getInstance();
        int state = frame.getExtendedState();
        // Does nothing when the window is already visible and not iconified.
        if (!frame.isVisible() || ((state & Frame.ICONIFIED) == Frame.ICONIFIED))
        {
            frame.setVisible(true);
            // force to activate and top into front
            frame.setAlwaysOnTop(true);
            frame.setAlwaysOnTop(false);

            // reset to unlock iconify
            state = state & ~Frame.ICONIFIED;
            // Clearing only the ICONIFIED bit keeps any other state bits, such as maximized,
            // intact.
            frame.setExtendedState(state);
        }
    }

    @Override
    public void serviceChanged(ServiceEvent se)
    {
        // Events from bundles that are stopping are skipped before their service is fetched.
        if (se.getServiceReference().getBundle().getState() == Bundle.STOPPING)
        {
            return;
        }
        Object sService = context.getService(se.getServiceReference());
        try
        {
            // Only protocol providers matter; every other service event is ignored.
            if (!(sService instanceof ProtocolProviderService))
            {
                return;
            }

            ProtocolProviderService protocolProvider = (ProtocolProviderService) sService;
            OperationSetBasicTelephony telephony = (OperationSetBasicTelephony)
                protocolProvider.getOperationSet(OperationSetBasicTelephony.class);
            // providers without telephony support have nothing to listen to
            if (telephony == null)
            {
                return;
            }

            // MODIFIED events change nothing; only registration and unregistration attach or detach
            // the listener.
            if (se.getType() == ServiceEvent.REGISTERED)
            {
                telephony.addMotPopupEventListener(this);
            }
            else if (se.getType() == ServiceEvent.UNREGISTERING)
            {
                telephony.removeMotPopupEventListener(this);
            }
        }
        finally
        {
            if (sService != null)
            {
                context.ungetService(se.getServiceReference());
            }
        }
    }

    /**
     * Formats to a hours:minutes:seconds string.
     *
     * @param millis The time to format
     * @return Formatted date
     */
    public static String formatDuration(long millis)
    {
        final long MILLIS_PER_SECOND = 1000;
        final long MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60;
        final long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;

        final long[] values = {
            millis / MILLIS_PER_HOUR, (millis / MILLIS_PER_MINUTE) % 60,
            (millis / MILLIS_PER_SECOND) % 60};
        final String[] fields = {":", ":", ""};

        final StringBuilder buf = new StringBuilder(64);

        for (int i = 0; i < values.length; i++)
        {
            final long value = values[i];

            // Values below 10 are padded to two digits.
            if (value < 10)
            {
                buf.append("0").append(value);
            }
            else
            {
                buf.append(value);
            }

            buf.append(fields[i]);
        }

        return buf.toString().trim();
    }
}
