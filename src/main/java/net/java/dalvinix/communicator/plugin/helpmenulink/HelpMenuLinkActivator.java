/*
 * Registers a single Help-menu plugin item with the OSGi service registry and lazily looks up the
 * browser panel and analytics services that the item uses when clicked. start stores the bundle
 * context in a static field that both service getters read, so they depend on start having run
 * first. Each getter fetches its service on first use and caches it in a static field.
 */
package net.java.dalvinix.communicator.plugin.helpmenulink;

import java.util.Hashtable;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class HelpMenuLinkActivator implements BundleActivator
{
	private static final Logger logger = Logger.getLogger(HelpMenuLinkActivator.class);

	private static final String HELP_LINK_NAME_RES = "service.gui.HELP";
	/**
	 * Shared by the static getters below. It is set only in start.
	 */
	private static BundleContext sBundleContext;

	private static BrowserPanelService sBrowserPanel;
	private static AnalyticsService sAnalyticsService;

	public void start(BundleContext bundleContext)
	{
		logger.info("Help menu link starting");

		sBundleContext = bundleContext;

		// These registration properties carry the Help menu container ID alongside the registered
		// component.
		Hashtable<String, String> filter = new Hashtable<>();

		filter.put(Container.CONTAINER_ID,
				Container.CONTAINER_HELP_MENU.getID());

		final HelpMenuLinkItem helpMenuPlugin = new HelpMenuLinkItem(
				HELP_LINK_NAME_RES);

		// Registration is queued to the Swing event thread, so start returns before the item is
		// registered.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				sBundleContext
						.registerService(PluginComponent.class.getName(),
								helpMenuPlugin, filter);
			}
		});
		logger.exit();
	}

	public static BrowserPanelService getBrowserPanelService()
	{
		// If the lookup yields null, the field stays null and the lookup is tried again on the
		// next call.
		if (sBrowserPanel == null)
			sBrowserPanel = ServiceUtils.getService(sBundleContext,
					BrowserPanelService.class);

		return sBrowserPanel;
	}

	static AnalyticsService getAnalyticsService()
	{
		if (sAnalyticsService == null)
			sAnalyticsService = ServiceUtils.getService(sBundleContext,
					AnalyticsService.class);

		return sAnalyticsService;
	}
	/**
	 * Only logs. The static context and the cached services are left as they are.
	 */
	public void stop(BundleContext bundleContext)
	{
		logger.info("Help menu stopping");
	}
}
