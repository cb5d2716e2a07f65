package net.java.dalvinix.communicator.impl.gui;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.main.call.CallManager;
import net.java.dalvinix.communicator.impl.gui.main.presence.GlobalStatusServiceImpl;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoaderServiceImpl;
import net.java.dalvinix.communicator.plugin.desktoputil.lookandfeel.LookAndFeelManager;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.ConfigurationForm;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.protocol.OperationSet;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.reset.ResetService;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the GUI: registers the UI service (which also shuts the program
 * down), the global status service and the image loader, and opens the main
 * window. Gives the GUI classes the services they use.
 */
public class GuiActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(GuiActivator.class);

    /**
     * The bundle context of the GUI.
     */
    public static BundleContext bundleContext;

    private static StandardUIServiceImpl uiService;

    private static GlobalStatusServiceImpl globalStatusService;

    private static ImageLoaderServiceImpl imageLoaderService;

    @Override
    public void start(BundleContext context)
        throws Exception
    {
        logger.info("GUI bundle starting");
        bundleContext = context;

        imageLoaderService = new ImageLoaderServiceImpl();
        context.registerService(ImageLoaderService.class.getName(), imageLoaderService, null);

        globalStatusService = new GlobalStatusServiceImpl();
        context.registerService(GlobalStatusService.class.getName(), globalStatusService, null);

        runOnEventThread(() ->
        {
            LookAndFeelManager.setLookAndFeel();
            uiService = new StandardUIServiceImpl();
            uiService.createMainFrame();
        });
        context.registerService(
            new String[] {UIService.class.getName(), ShutdownService.class.getName()},
            uiService,
            null);

        runOnEventThread(() -> uiService.loadApplicationGui());
        CallManager.init(context);

        // The meeting service's settings form joins the settings window, under
        // the title its settings requests name.
        ServiceUtils.getService(context, ConferenceService.class, conferenceService ->
            context.registerService(ConfigurationForm.class.getName(), new ConfigurationForm()
            {
                private Object form;

                @Override
                public String getTitle()
                {
                    return getResources().getI18NString("service.gui.conf.CONFERENCES");
                }

                @Override
                public synchronized Object getForm()
                {
                    if (form == null)
                        form = conferenceService.createConfigPanel();
                    return form;
                }
            }, null));
        logger.info("GUI bundle started");
    }

    @Override
    public void stop(BundleContext context)
        throws Exception
    {
        logger.info("GUI bundle stopping");
        if (uiService != null)
        {
            runOnEventThread(() -> uiService.dispose());
        }
    }

    /**
     * Runs a task on the event thread and waits for it.
     */
    private static void runOnEventThread(Runnable task)
        throws InvocationTargetException, InterruptedException
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            task.run();
        }
        else
        {
            SwingUtilities.invokeAndWait(task);
        }
    }

    /**
     * @return the UI service
     */
    public static AbstractUIServiceImpl getUIService()
    {
        return uiService;
    }

    /**
     * @return the global status service
     */
    public static GlobalStatusServiceImpl getGlobalStatusService()
    {
        return globalStatusService;
    }

    /**
     * @return the image loader service
     */
    public static ImageLoaderService getImageLoaderService()
    {
        return imageLoaderService;
    }

    /**
     * @return the resource service
     */
    public static ResourceManagementService getResources()
    {
        return ServiceUtils.getService(bundleContext, ResourceManagementService.class);
    }

    /**
     * @return the configuration service
     */
    public static ConfigurationService getConfigurationService()
    {
        return ServiceUtils.getService(bundleContext, ConfigurationService.class);
    }

    /**
     * @return the threading service
     */
    public static ThreadingService getThreadingService()
    {
        return ServiceUtils.getService(bundleContext, ThreadingService.class);
    }

    /**
     * @return the analytics service
     */
    public static AnalyticsService getAnalyticsService()
    {
        return ServiceUtils.getService(bundleContext, AnalyticsService.class);
    }

    /**
     * @return the meta contact list service
     */
    public static MetaContactListService getContactListService()
    {
        return ServiceUtils.getService(bundleContext, MetaContactListService.class);
    }

    /**
     * @return the account manager
     */
    public static AccountManager getAccountManager()
    {
        return ServiceUtils.getService(bundleContext, AccountManager.class);
    }

    /**
     * @return the call history service
     */
    public static CallHistoryService getCallHistoryService()
    {
        return ServiceUtils.getService(bundleContext, CallHistoryService.class);
    }

    /**
     * @return the service giving the user's name and avatar
     */
    public static GlobalDisplayDetailsService getGlobalDisplayDetailsService()
    {
        return ServiceUtils.getService(bundleContext, GlobalDisplayDetailsService.class);
    }

    /**
     * @return the history of chats, group chats and SMS, or null
     */
    public static MessageHistoryService getMessageHistoryService()
    {
        return ServiceUtils.getService(bundleContext, MessageHistoryService.class);
    }

    /**
     * @return the notification service
     */
    public static NotificationService getNotificationService()
    {
        return ServiceUtils.getService(bundleContext, NotificationService.class);
    }

    /**
     * @return the phone number utils service
     */
    public static PhoneNumberUtilsService getPhoneNumberUtils()
    {
        return ServiceUtils.getService(bundleContext, PhoneNumberUtilsService.class);
    }

    /**
     * @return the browser launcher service
     */
    public static BrowserLauncherService getBrowserLauncher()
    {
        return ServiceUtils.getService(bundleContext, BrowserLauncherService.class);
    }

    /**
     * @return the meeting service, or null where there is none
     */
    public static ConferenceService getConferenceService()
    {
        return ServiceUtils.getService(bundleContext, ConferenceService.class);
    }

    /**
     * @return the reset service
     */
    public static ResetService getResetService()
    {
        return ServiceUtils.getService(bundleContext, ResetService.class);
    }

    /**
     * @param opSetClass the operation set the providers must have
     * @return the registered providers that have the operation set
     */
    public static List<ProtocolProviderService> getRegisteredProviders(
        Class<? extends OperationSet> opSetClass)
    {
        List<ProtocolProviderService> providers = new ArrayList<>();
        for (ProtocolProviderService provider : AccountUtils.getRegisteredProviders())
        {
            if (provider.getOperationSet(opSetClass) != null)
            {
                providers.add(provider);
            }
        }
        return providers;
    }
}
