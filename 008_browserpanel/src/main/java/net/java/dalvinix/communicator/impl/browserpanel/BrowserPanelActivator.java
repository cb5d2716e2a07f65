package net.java.dalvinix.communicator.impl.browserpanel;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;
import chrriis.dj.nativeswing.swtimpl.core.SWTNativeInterface;

import net.java.dalvinix.communicator.service.addcontact.AddContactService;
import net.java.dalvinix.communicator.service.addcontact.ViewContactService;
import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.eclipse.swt.widgets.Display;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator for the browser panel, which registers the BrowserPanelService.
 */
public class BrowserPanelActivator implements BundleActivator
{
	/** The logger. */
	private static final Logger           sLog                        = Logger.getLogger( BrowserPanelActivator.class );

	/** The system's context. */
	private static BundleContext          sContext;

	/** The service used to add contacts. */
	private static AddContactService      sAddContactService;

	/** The service used to get contacts. */
	private static MetaContactListService sContactService;

	/** The service used to get resources. */
	private static ResourceManagementService sResourceService;

	/** The service used to launch browsers. */
	private static BrowserLauncherService sBrowserLauncherService;

	/** The service used for top level data. */
	private static UIService              sUIService;

	/** The service used for getting configuration. */
	private static ConfigurationService   sConfigService;

	/** The service used for viewing contacts. */
	private static ViewContactService     sViewContactService;

	/** The service used to log on to the CommPortal. */
	private static CommPortalService      sCommPortalService;

	/** The service used to translate/validate phone numbers. */
	private static PhoneNumberUtilsService sPhoneNumberUtilsService;

	/** Used if useSwtEmbeddedBrowser is enabled. */
	private volatile static Display       sDisplay;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start( final BundleContext context )
	{
		sLog.info( "Starting browser panel activator" );

		// useSwtEmbeddedBrowser always returns false, so only the else branch runs. The service is
		// registered either way.
		if ( useSwtEmbeddedBrowser() )
		{
			// Run a separate Native Swing event pump thread. On Windows the native interface is opened in this thread first.
			new Thread( "Native Event Pump" )
			{
				@Override
				public void run()
				{
					// On Windows the native interface is opened in-process on this same thread
					// before its pump starts. On other platforms it is not opened here.
					if ( OSUtils.IS_WINDOWS )
					{
						// Open Native Swing's native interface in process.
						System.setProperty( "nativeswing.interface.inProcess", "true" );
						NativeInterface.open();
					}

					// The event pump runs on this dedicated thread rather than the bundle start
					// thread, so start() can carry on and return.
					NativeInterface.runEventPump();
				}
			}.start();
		}
		else
		{
			sLog.info( "Don't start browser panel activator" );
		}

		// The context must be set before any static getter is used, because each getter passes it
		// to ServiceUtils.getService.
		sContext = context;
		// Register our BrowserPanelService.
		sContext.registerService( BrowserPanelService.class.getName(), new BrowserPanelServiceImpl(), null );

		sLog.info( "Activation complete" );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop( BundleContext context )
	{
		sLog.entry();
		// Uses the same check as start, so the native interface is only closed when the embedded
		// browser is in use.
		if ( useSwtEmbeddedBrowser() )
		{
			// Close Native Swing's native interface.
			NativeInterface.close();
		}

		sLog.exit();
	}

	/**
	 * Get the add contact service.
	 * 
	 * @return the add contact service
	 */
	public static AddContactService getAddContactService()
	{
		// The lookup result is cached in a static field. The lookup repeats on every call until it
		// gives a non-null service. The same pattern applies to all the getters below.
		if ( sAddContactService == null )
		{
			sAddContactService = ServiceUtils.getService( sContext, AddContactService.class );
		}

		return sAddContactService;
	}

	/**
	 * Get the contact service.
	 * 
	 * @return the contact service
	 */
	public static MetaContactListService getContactService()
	{
		if ( sContactService == null )
		{
			sContactService = ServiceUtils.getService( sContext, MetaContactListService.class );
		}

		return sContactService;
	}

	/**
	 * Get the resources service.
	 * 
	 * @return the resources service
	 */
	public static ResourceManagementService getResources()
	{
		if ( sResourceService == null )
		{
			sResourceService = ServiceUtils.getService( sContext, ResourceManagementService.class );
		}

		return sResourceService;
	}

	/**
	 * Get the browser launcher service.
	 * 
	 * @return the browser launcher service
	 */
	public static BrowserLauncherService getBrowserLauncher()
	{
		if ( sBrowserLauncherService == null )
		{
			sBrowserLauncherService = ServiceUtils.getService( sContext, BrowserLauncherService.class );
		}

		return sBrowserLauncherService;
	}

	/**
	 * Get the UI service.
	 * 
	 * @return the UI service
	 */
	public static UIService getUIService()
	{
		if ( sUIService == null )
		{
			sUIService = ServiceUtils.getService( sContext, UIService.class );
		}

		return sUIService;
	}

	/**
	 * Get the config service.
	 * 
	 * @return the config service
	 */
	public static ConfigurationService getConfigService()
	{
		if ( sConfigService == null )
		{
			sConfigService = ServiceUtils.getService( sContext, ConfigurationService.class );
		}

		return sConfigService;
	}

	/**
	 * Get the view contact service.
	 * 
	 * @return the view contact service.
	 */
	public static ViewContactService getViewContactService()
	{
		if ( sViewContactService == null )
		{
			sViewContactService = ServiceUtils.getService( sContext, ViewContactService.class );
		}

		return sViewContactService;
	}

	/**
	 * Get the CommPortal service.
	 * 
	 * @return the CommPortal service
	 */
	public static CommPortalService getCommPortalService()
	{
		if ( sCommPortalService == null )
		{
			sCommPortalService = ServiceUtils.getService( sContext, CommPortalService.class );
		}

		return sCommPortalService;
	}

	/**
	 * Get the phone number utils service.
	 * 
	 * @return the phone number utils service
	 */
	public static PhoneNumberUtilsService getPhoneNumberUtilsService()
	{
		if ( sPhoneNumberUtilsService == null )
		{
			sPhoneNumberUtilsService = ServiceUtils.getService( sContext, PhoneNumberUtilsService.class );
		}

		return sPhoneNumberUtilsService;
	}

	/**
	 * Get the display to run from. This returns null when useSwtEmbeddedBrowser is disabled, so it only needs to be used when
	 * useSwtEmbeddedBrowser is enabled.
	 * 
	 * @return the display to used
	 */
	public static Display getDisplay()
	{
		if ( !useSwtEmbeddedBrowser() )
		{
			sLog.info( "Don't return anything if we're not using SWT" );
			return null;
		}

		// The display is fetched once and cached. The field is volatile so that other threads see
		// the assigned value.
		if ( sDisplay == null )
		{
			sDisplay = SWTNativeInterface.getInstance().getDisplay();
		}

		return sDisplay;
	}

	/**
	 * Whether the embedded SWT browser is used; currently always false.
	 * 
	 * @return true if we should run the embedded SWT browser.
	 */
	public static boolean useSwtEmbeddedBrowser()
	{
		// Every SWT branch in this bundle depends on this value: the pump thread, the close in
		// stop, getDisplay and the embedded panel.
		return false;
	}
}
