/*
 * Builds a JMockit fake of GuiActivator for tests. Creating it puts each @Mock method in place of
 * the static getter with the same name. Each fake answers by looking up a fixed string key in the
 * ServiceMap given to the constructor. The constructor also writes the map's BundleContext entry
 * straight into GuiActivator's static bundleContext field, which is not faked. Every test reading
 * that field sees the value.
 */
package net.java.dalvinix.communicator.impl.unittest;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.impl.gui.AbstractUIServiceImpl;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.presence.GlobalStatusServiceImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.reset.ResetService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleContext;

/**
 * Fakes GuiActivator's static service getters (JMockit) for the current test
 * so that they hand out the services held in a ServiceMap (null for those it
 * lacks). The GUI's bundle context is the map's BundleContext, or null.
 */
public class GuiActivatorExpectations
    extends MockUp<GuiActivator>
{
    /**
     * Each fake reads the map when it is called, so its answer reflects the map's contents at that
     * moment rather than at construction.
     */
    private final ServiceMap serviceMap;

    public GuiActivatorExpectations(ServiceMap serviceMap)
    {
        this.serviceMap = serviceMap;
        // A map without a BundleContext entry sets the field to null, replacing whatever value was
        // there before.
        GuiActivator.bundleContext = serviceMap.<BundleContext>get("BundleContext");
    }

    @Mock
    public AbstractUIServiceImpl getUIService()
    {
        // The keys need not match the return type: an AbstractUIServiceImpl is answered from the
        // StandardUIServiceImpl entry.
        return serviceMap.get("StandardUIServiceImpl");
    }

    @Mock
    public GlobalStatusServiceImpl getGlobalStatusService()
    {
        return serviceMap.get("GlobalStatusServiceImpl");
    }

    @Mock
    public ImageLoaderService getImageLoaderService()
    {
        return serviceMap.get("ImageLoaderService");
    }

    @Mock
    public ResourceManagementService getResources()
    {
        // The fakes follow GuiActivator's method names, while the keys follow the service types,
        // so getResources reads the ResourceManagementService entry.
        return serviceMap.get("ResourceManagementService");
    }

    @Mock
    public ConfigurationService getConfigurationService()
    {
        return serviceMap.get("ConfigurationService");
    }

    @Mock
    public ThreadingService getThreadingService()
    {
        return serviceMap.get("ThreadingService");
    }

    @Mock
    public AnalyticsService getAnalyticsService()
    {
        return serviceMap.get("AnalyticsService");
    }

    @Mock
    public MetaContactListService getContactListService()
    {
        // Likewise, the contact list comes from the MetaContactListService entry.
        return serviceMap.get("MetaContactListService");
    }

    @Mock
    public AccountManager getAccountManager()
    {
        return serviceMap.get("AccountManager");
    }

    @Mock
    public CallHistoryService getCallHistoryService()
    {
        return serviceMap.get("CallHistoryService");
    }

    @Mock
    public GlobalDisplayDetailsService getGlobalDisplayDetailsService()
    {
        return serviceMap.get("GlobalDisplayDetailsService");
    }

    @Mock
    public NotificationService getNotificationService()
    {
        return serviceMap.get("NotificationService");
    }

    @Mock
    public PhoneNumberUtilsService getPhoneNumberUtils()
    {
        // Likewise, getPhoneNumberUtils reads the PhoneNumberUtilsService entry.
        return serviceMap.get("PhoneNumberUtilsService");
    }

    @Mock
    public ConferenceService getConferenceService()
    {
        return serviceMap.get("ConferenceService");
    }

    @Mock
    public ResetService getResetService()
    {
        return serviceMap.get("ResetService");
    }
}
