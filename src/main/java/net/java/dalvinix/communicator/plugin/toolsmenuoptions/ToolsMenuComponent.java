/*
 * Supplies one tools menu entry for a single option, placed in the tools menu container.
 * getComponent builds the Swing piece once and caches it: a separator for the two separator
 * options, and a localized menu item for every other option, with this object listening for its
 * clicks. A click records an analytics event and then shows a browser panel for this option, which
 * is kept and reused for later clicks. All services come through the activator's static getters,
 * so the bundle must have started first.
 */
package net.java.dalvinix.communicator.plugin.toolsmenuoptions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelDisplayer;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * A menu item.
 */
public class ToolsMenuComponent extends AbstractPluginComponent implements ActionListener
{
    private static final Logger sLog = Logger.getLogger(ToolsMenuComponent.class);

    private final ToolsMenuOptionEnum mOption;

    private Component mComponent;

    private BrowserPanelDisplayer mDisplayer;

    /**
     * Creates a component.
     * 
     * @param option the option this component represents
     */
    public ToolsMenuComponent(ToolsMenuOptionEnum option)
    {
        super(Container.CONTAINER_TOOLS_MENU);
        mOption = option;
    }

    public String getName()
    {
        // Returns the resource key, not the translated text; getComponent translates this same key
        // to label the item.
        return mOption.getNameRes();
    }

    @Override
    public Component getComponent()
    {
        sLog.debug("Get component called for option " + mOption);
        // The component is built once and reused, so the activator's show and hide calls act on
        // the same instance the menu holds.
        if (mComponent == null)
        {
            switch (mOption)
            {
                case SEPERATOR1:
                case SEPERATOR2:
                    // For these we use a separator.
                    mComponent = new JPopupMenu.Separator();
                    break;

                default:
                    JMenuItem component = new JMenuItem();

                    component.addActionListener(this);
                    ResourceManagementService res = ToolsMenuOptionsActivator.getResources();
                    component.setText(res.getI18NString(mOption.getNameRes()));
                    mComponent = component;
                    break;
            }
        }

        return mComponent;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        sLog.info("User interacting with tools menu option: " + mOption);
        ToolsMenuOptionsActivator.getAnalyticsService().onEvent(AnalyticsEventType.OPENING_TOOLS,
                                                                "Option",
                                                                mOption.toString());

        BrowserPanelService browserService = ToolsMenuOptionsActivator.getBrowserPanel();

        // The option itself is passed as the URL creator for the panel. Because the displayer is
        // cached, later clicks show the same panel again instead of asking for a new one.
        if (mDisplayer == null)
        {
            mDisplayer = browserService.getBrowserPanelDisplayer(mOption);
        }

        mDisplayer.setVisible(true);
    }
}
