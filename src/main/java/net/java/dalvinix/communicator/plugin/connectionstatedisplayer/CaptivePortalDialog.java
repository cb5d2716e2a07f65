/*
 * Shows a captive-portal error dialog whose button row puts a more-information button before the
 * inherited OK button. A click on the first calls CaptiveWiFiUtils.openBrowser and closes the
 * dialog. Any other button goes to the parent's action handling.
 */
package net.java.dalvinix.communicator.plugin.connectionstatedisplayer;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.util.CaptiveWiFiUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.resources.ResourceManagementService;

public class CaptivePortalDialog extends ErrorDialog
{
    private static final long serialVersionUID = 1L;

    private static final ResourceManagementService sRes = UtilActivator.getResources();

    private JButton mMoreInformationButton;

    public CaptivePortalDialog(
            String title,
            String message,
            String config)
    {
        // The dialog has a null owner, and the config key is passed straight to the parent.
        super(null, title, message, config);
    }

    @Override
    protected TransparentPanel getButtonsPanel()
    {
        TransparentPanel buttonsPanel = new TransparentPanel();

        // The button is kept in a field so that actionPerformed can tell its clicks apart from the
        // OK button's.
        mMoreInformationButton = new SIPCommBasicTextButton(
                sRes.getI18NString("plugin.sipregistrationnotifier.MORE_INFORMATION"));
        mMoreInformationButton.addActionListener(this);
        buttonsPanel.add(mMoreInformationButton);

        buttonsPanel.add(okButton);
        return buttonsPanel;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // The cast expects the event source to be a button, since this dialog is registered here
        // only as a button listener.
        JButton sourceButton = (JButton) event.getSource();

        if (sourceButton.equals(mMoreInformationButton))
        {
            CaptiveWiFiUtils.openBrowser();
            dispose();
        }
        else
        {
            super.actionPerformed(event);
        }
    }
}
