package net.java.dalvinix.communicator.plugin.callmanager;

import net.java.dalvinix.communicator.plugin.callmanager.bcm.BCMStatusBar;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.ECMStatusBar;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.commportal.CPCallManagerService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the call manager: registers the CPCallManagerService and learns from the class of
 * service which call manager (BCM or ECM) the subscriber has, if any. When that changes, the call
 * manager menu is made anew for the new type.
 */
public class CallManagerActivator implements BundleActivator, CPCosGetterCallback
{
    private static final Logger sLog = Logger.getLogger(CallManagerActivator.class);

    private static BundleContext sContext;

    /**
     * The kinds of call manager, each with its own status bar menu.
     */
    public enum CallManagerType
    {
        /** Basic call manager: DND, ring actions and forwarding. */
        BCM
        {
            @Override
            public AbstractCallManagerStatusBar createStatusBar()
            {
                return new BCMStatusBar();
            }
        },

        /** Enhanced call manager: the simple ICM profiles. */
        ECM
        {
            @Override
            public AbstractCallManagerStatusBar createStatusBar()
            {
                return new ECMStatusBar();
            }
        };

        /**
         * @return a new status bar menu for this type
         */
        public abstract AbstractCallManagerStatusBar createStatusBar();
    }

    private CallManagerServiceImpl mCallManagerService;

    private ClassOfServiceService mCosService;

    /**
     * The type the last class of service gave, null for none.
     */
    private volatile CallManagerType mCallManagerType;

    @Override
    public void start(BundleContext context)
    {
        sLog.info("Starting the call manager");
        sContext = context;
        mCallManagerService = new CallManagerServiceImpl(this);
        context.registerService(CPCallManagerService.class.getName(), mCallManagerService, null);

        mCosService = ServiceUtils.getService(context, ClassOfServiceService.class);
        if (mCosService != null)
        {
            mCosService.getClassOfService(this);
        }
        else
        {
            sLog.warn("No class of service service, so no call manager");
        }
    }

    @Override
    public void stop(BundleContext context)
    {
        if (mCosService != null)
        {
            mCosService.unregisterCallback(this);
        }
        if (mCallManagerService != null)
        {
            mCallManagerService.stop();
        }
    }

    @Override
    public void onCosReceived(CPCos cos)
    {
        CallManagerType type = null;
        if (cos.getIchAllowed() && "ecm".equalsIgnoreCase(cos.getIchServiceLevel()))
        {
            type = CallManagerType.ECM;
        }
        else if (!cos.getIchAllowed() && cos.getBCMSubscribed())
        {
            type = CallManagerType.BCM;
        }

        sLog.info("Call manager type from the class of service: " + type);
        if (type != mCallManagerType)
        {
            mCallManagerType = type;
            mCallManagerService.recreateCallManagerMenu();
        }
    }

    /**
     * @return the call manager the subscriber has, or null for none
     */
    public CallManagerType getCallManagerType()
    {
        return mCallManagerType;
    }

    static BundleContext getBundleContext()
    {
        return sContext;
    }

    public static CommPortalService getCommPortalService()
    {
        return ServiceUtils.getService(sContext, CommPortalService.class);
    }

    public static GlobalStatusService getGlobalStatusService()
    {
        return ServiceUtils.getService(sContext, GlobalStatusService.class);
    }

    public static BrowserPanelService getBrowserPanelService()
    {
        return ServiceUtils.getService(sContext, BrowserPanelService.class);
    }

    public static AnalyticsService getAnalyticsService()
    {
        return ServiceUtils.getService(sContext, AnalyticsService.class);
    }

    public static WISPAService getWISPAService()
    {
        return ServiceUtils.getService(sContext, WISPAService.class);
    }

    public static InsightsService getInsightsService()
    {
        return ServiceUtils.getService(sContext, InsightsService.class);
    }
}
