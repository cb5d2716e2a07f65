package net.java.dalvinix.communicator.impl.fvuiserver;

import java.io.IOException;

import net.java.dalvinix.communicator.impl.callhistory.CallHistoryServiceImpl;
import net.java.dalvinix.communicator.impl.calljump.CallJumpServiceImpl;
import net.java.dalvinix.communicator.impl.gui.StandardUIServiceImpl;
import net.java.dalvinix.communicator.impl.gui.main.AbstractMainFrame;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.calljump.CallJumpService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class FVUIServerActivator implements BundleActivator
{

	private static final Logger sLog = Logger.getLogger(FVUIServerActivator.class);
	private FVUIServerImpl mFVUIServer = null;

	/**
	 * The {@link BundleContext} of this bundle
	 */
	public static BundleContext bundleContext;

	/**
	 * A reference to the service that gives us access to the configuration
	 * service, this service gives access to all the configuration properties
	 */
    private static ConfigurationService sConfigService = null;

    /**
	 * A reference to the uiService used by this bundle
	 */
    private static StandardUIServiceImpl sUiService = null;

    /**
     * A reference to the CallHistory Service used by this bundle
     */
    private static CallHistoryServiceImpl sCallHistoryService = null;

    /**
     * A reference to the CallJump Service used by this bundle
     */
    private static CallJumpServiceImpl sCallJumpService = null;

    /**
	 * The meta contact list service.
	 */
    private static MetaContactListService sMetaCListService = null;

    /**
     * The phone number utilities service.
     */
    private static PhoneNumberUtilsService sPhoneNumberUtilsService = null;

	/**
     * Starts this bundle.
     *
     * @param context the bundle context to use
     */
	@Override
	public void start(BundleContext context) throws IOException
	{
		bundleContext = context;
		ConfigurationService cfg = getConfigurationService();
		boolean fvMode = cfg.global().getBoolean("net.java.dalvinix.communicator.ADFV_UI_SERVER", false);
		if (fvMode) {
			sLog.info("Starting ADFV-UI");
			mFVUIServer = new FVUIServerImpl();
		}
	}

	/**
     * Stops this bundle.
     *
     * @param context the bundle context to use
     */
	@Override
	public void stop(BundleContext context)
	{
		sLog.info("Stopping");
		if (mFVUIServer != null) {
			mFVUIServer.stop();
		}
		mFVUIServer = null;
	}


	/**
     * Returns the <tt>ConfigurationService</tt> service obtained from the
     * bundle context.
     *
     * @return the <tt>ConfigurationService</tt> service obtained from the
     *         bundle context.
     */
	public static ConfigurationService getConfigurationService()
	{
		if (sConfigService == null)
		{
			sConfigService = ServiceUtils.getService(bundleContext, ConfigurationService.class);
		}
		return sConfigService;
	}

	/**
	 * Get the UIService.
	 * @return The UIService
	 */
	public static StandardUIServiceImpl getUIService()
	{
		if (sUiService == null)
		{
			sUiService = (StandardUIServiceImpl) ServiceUtils.getService(bundleContext, UIService.class);
		}
		return sUiService;
	}

	/**
	 * Get the MainFrame
	 * @return The main frame, or null if the UI service is unavailable
	 */
	public static AbstractMainFrame getMainFrame()
	{
		StandardUIServiceImpl uiService = getUIService();
		return (uiService != null) ? uiService.getMainFrame() : null;
	}

	/**
	 * Get the CallHistoryService.
	 * @return The CallHistoryService object.
	 */
	public static CallHistoryServiceImpl getCallHistoryService()
	{
		if (sCallHistoryService == null)
		{
			sCallHistoryService = (CallHistoryServiceImpl) ServiceUtils.getService(bundleContext, CallHistoryService.class);
		}
		return sCallHistoryService;
	}


	/**
	 * Get the CallJumpService.
	 * @return The CallJumpService object.
	 */
	public static CallJumpServiceImpl getCallJumpService()
	{
		if (sCallJumpService == null)
		{
			sCallJumpService = (CallJumpServiceImpl) ServiceUtils.getService(bundleContext, CallJumpService.class);
		}
		return sCallJumpService;
	}

	/**
	 * Returns a reference to a MetaContactListService implementation currently
	 * registered in this bundle.
	 *
	 * @return a currently valid implementation of {@link MetaContactListService}
	 */
    public static MetaContactListService getContactListService()
	{
		if (sMetaCListService == null)
		{
			sMetaCListService = ServiceUtils.getService(bundleContext, MetaContactListService.class);
		}
		return sMetaCListService;
	}

    public static PhoneNumberUtilsService getPhoneNumberUtilsService()
	{
		if (sPhoneNumberUtilsService == null)
		{
			sPhoneNumberUtilsService = ServiceUtils.getService(bundleContext, PhoneNumberUtilsService.class);
		}
		return sPhoneNumberUtilsService;
	}
}
