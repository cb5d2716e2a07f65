/*
 * Shows a single dialog with the application name and version, built once on the Swing event
 * thread and brought to the front on each later call.
 */
package net.java.dalvinix.communicator.plugin.branding;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.service.version.VersionService;

/**
 * The About window: the application's name and version.
 */
public class AboutWindow extends JDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * The window shown, if any.
     */
    private static AboutWindow sAboutWindow;

    private AboutWindow()
    {
        ResourceManagementService resources = BrandingActivator.getResources();
        String appName = resources.getSettingsString("service.gui.APPLICATION_NAME");
        // The settings value wins, and the localized string is used only when no setting is
        // present.
        if (appName == null)
        {
            appName = resources.getI18NString("service.gui.APPLICATION_NAME");
        }

        VersionService versionService = BrandingActivator.getVersionService();
        // Without a version service the version text is empty rather than the string "null".
        String version = (versionService == null) ?
            "" : String.valueOf(versionService.getCurrentVersion());

        setTitle(resources.getI18NString("plugin.branding.ABOUT_WINDOW_TITLE",
                                         new String[] {appName}));
        JLabel label = new JLabel(
            resources.getI18NString("plugin.branding.VERSION", new String[] {appName, version}),
            SwingConstants.CENTER);
        // Pads the label by 20 pixels top and bottom and 40 at the sides before pack sizes the
        // dialog around it.
        label.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
        getContentPane().add(label, BorderLayout.CENTER);
        pack();
        // Passing null centres the dialog on the screen; it follows pack so the final size is
        // used.
        setLocationRelativeTo(null);
    }

    /**
     * Shows the About window, making it on first use.
     */
    public static void showAboutWindow()
    {
        // The check and the creation both run on the event thread, so concurrent calls cannot
        // build two windows; a JDialog hides on close by default, so the same instance is shown
        // again.
        SwingUtilities.invokeLater(() ->
        {
            if (sAboutWindow == null)
            {
                sAboutWindow = new AboutWindow();
            }

            sAboutWindow.setVisible(true);
            sAboutWindow.toFront();
        });
    }
}
