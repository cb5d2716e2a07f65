/*
 * Shows a small frame that offers an update in place of reporting an issue: a message pane above
 * an Update and a Cancel button, with all strings taken from the error report activator's
 * resources. Update logs the choice, closes the frame and, if an update service is registered,
 * asks it to update when an update is available. Cancel and the window's close button only dispose
 * the frame.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Shown instead of the error report frame when a newer version is
 * available: it asks the user to update, and updates if they agree.
 */
public class ErrorReportOfferUpdateFrame
    extends SIPCommFrame
{
    private static final long serialVersionUID = 1L;

    private static final Logger sLog = Logger.getLogger(ErrorReportOfferUpdateFrame.class);

    public ErrorReportOfferUpdateFrame()
    {
        ResourceManagementService res = ErrorReportActivator.getResources();
        setTitle(res.getI18NString("plugin.errorreport.REPORT_AN_ISSUE"));
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        JPanel buttons = new TransparentPanel();
        JButton update = new SIPCommBasicTextButton(
            res.getI18NString("plugin.errorreport.UPDATE"));
        update.addActionListener(e ->
        {
            sLog.user("Update chosen instead of an error report");
            // The frame is disposed before the update service is asked, so it is already closed
            // whatever the update does.
            dispose();
            UpdateService updateService = ErrorReportActivator.getUpdateService();
            // With no update service registered, choosing Update only closes the frame.
            if (updateService != null)
            {
                updateService.updateIfAvailable();
            }
        });
        JButton cancel = new SIPCommBasicTextButton(res.getI18NString("service.gui.CANCEL"));
        cancel.addActionListener(e -> dispose());
        buttons.add(update);
        buttons.add(cancel);
        // The contents panel lays out its children on a Y-axis BoxLayout, which places them by
        // their alignmentX, so the buttons are centred to match the message pane, which is centred
        // too.
        buttons.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel contents = new TransparentPanel();
        contents.setLayout(new BoxLayout(contents, BoxLayout.Y_AXIS));
        contents.setBorder(ScaleUtils.createEmptyBorder(10, 10, 5, 10));
        contents.add(ErrorReportUtils.createHtmlTextPane(
            res.getI18NString("plugin.errorreport.UPDATE_BEFORE_REPORT")));
        contents.add(buttons);
        getContentPane().add(contents);
        // pack must follow the adds: it sizes the frame from the children's preferred sizes, the
        // message pane's width being the error report frame's maximum message pane width.
        pack();
        // A null component centres the frame on the screen.
        setLocationRelativeTo(null);
    }
}
