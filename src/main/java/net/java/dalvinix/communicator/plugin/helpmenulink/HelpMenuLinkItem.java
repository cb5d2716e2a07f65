/*
 * Supplies a Help-menu entry that, when clicked, opens a browser panel on the help index page and
 * reports a help-opened analytics event. The menu item, its localized name and the browser panel
 * displayer are each created on first need and reused afterwards. The click handler and the
 * HelpService method share one path, so both open the same cached displayer.
 */
package net.java.dalvinix.communicator.plugin.helpmenulink;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.plugin.desktoputil.ResMenuItem;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelDisplayer;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.resources.ResourceManagementService;

public class HelpMenuLinkItem extends AbstractPluginComponent implements
		ActionListener, HelpService
{
	private static final Logger sLog = Logger
			.getLogger(HelpMenuLinkItem.class);

	private JMenuItem mMenuItem;

	private String mMenuItemName;

	/**
	 * This is a resource key, not display text. It is used both to build the menu item and to look
	 * up the localized name.
	 */
	private final String mItemNameRes;
	private BrowserPanelDisplayer mBrowserPanelDisplayer;

	public HelpMenuLinkItem(String itemNameRes)
	{

		super(Container.CONTAINER_HELP_MENU);

		mItemNameRes = itemNameRes;

		sLog.debug("Created help menu item " + this);
	}

	@Override public void actionPerformed(ActionEvent e)
	{
		sLog.user("Help clicked in help menu");
		performHelpAction();
	}

	@Override public void performHelpAction()
	{
		BrowserPanelService browserPanelService = HelpMenuLinkActivator.getBrowserPanelService();
		final String page = "AD-help-index.html";

		// The displayer and its URL builder are built only on the first help action. Later calls
		// just show the same displayer again.
		if (mBrowserPanelDisplayer == null)
		{
			BrowserPanelService.UrlCreator urlCreator = new BrowserPanelService.UrlCreator()
			{
				@Override public String createUrl(String comppUrl, String redirectionAndTokenForUrl)
				{
					// For a base B and suffix S, this gives
					// "B/login?redirectTo=/line/AD-help-index.htmlS". The suffix is appended
					// directly, with no separator added.
					return comppUrl + "/login?redirectTo=/line/" + page + redirectionAndTokenForUrl;
				}
			};

			mBrowserPanelDisplayer = browserPanelService.getBrowserPanelDisplayer(urlCreator);
		}

		mBrowserPanelDisplayer.setVisible(true);
		// Sent on every call, including repeat clicks that reuse the existing displayer.
		HelpMenuLinkActivator.getAnalyticsService().onEvent(AnalyticsEventType.HELP_OPENED);
	}

	public Object getComponent()
	{
		sLog.entry();

		// The item is built once, so this listener is attached only once and each click triggers a
		// single help action.
		if (mMenuItem == null)
		{
			sLog.debug("Create new menu item.");

			mMenuItem = new ResMenuItem(mItemNameRes);
			mMenuItem.addActionListener(this);
		}
		sLog.exit();
		return mMenuItem;
	}

	public String getName()
	{
		// The localized name is cached after the first lookup. A null result leaves the field
		// null, so the lookup is repeated on the next call.
		if (mMenuItemName == null)
		{
			ResourceManagementService res = UtilActivator.getResources();

			mMenuItemName = res.getI18NString(mItemNameRes);
		}

		return mMenuItemName;
	}

}
