/*
 * Supplies a lazily made Help menu item whose label comes from the localised resources. Clicking
 * it first checks, unless update checking is turned off, whether this is the latest version. If it
 * is not, the update offer frame is shown and nothing else happens. If the check is skipped, finds
 * no newer version, has no update service or fails, the error report frame opens with the USER
 * reason.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The Help menu item that opens the error report frame. When a newer version
 * of the program is available the user is offered the update instead, as
 * problems are reported against the latest version only.
 */
public class ErrorReportMenuItemComponent
    extends AbstractPluginComponent
    implements ActionListener
{
    private static final Logger sLog =
        Logger.getLogger(ErrorReportMenuItemComponent.class);

    private JMenuItem mMenuItem;

    /**
     * @param container the container the item goes in
     */
    public ErrorReportMenuItemComponent(Container container)
    {
        super(container);
    }

    @Override
    public String getName()
    {
        return ErrorReportActivator.getResources()
            .getI18NString("plugin.errorreport.REPORT_AN_ISSUE");
    }

    @Override
    public Object getComponent()
    {
        // Made on the first call and then reused, so the listener is added only once.
        if (mMenuItem == null)
        {
            mMenuItem = new JMenuItem(getName());
            mMenuItem.addActionListener(this);
        }
        return mMenuItem;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        sLog.user("Report a problem menu item clicked");
        if (!ConfigurationUtils.isUpdateCheckingDisabled())
        {
            UpdateService updateService = ErrorReportActivator.getUpdateService();
            try
            {
                // A missing update service counts as being on the latest version.
                if (updateService != null && !updateService.isLatestVersion())
                {
                    sLog.info("Newer version available, offering the update");
                    new ErrorReportOfferUpdateFrame().setVisible(true);
                    // Returning here keeps the error report frame from opening as well.
                    return;
                }
            }
            catch (IOException e)
            {
                // A failed check falls through, so the user can still report the problem.
                sLog.error("Failed to check for a newer version", e);
            }
        }

        ErrorReportActivator.getDiagnosticsService()
            .openErrorReportFrame(ReportReason.USER);
    }
}
