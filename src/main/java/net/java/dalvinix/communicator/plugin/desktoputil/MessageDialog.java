package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.BorderLayout;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * A modal dialog that shows a message, with an OK button and optionally a
 * Cancel button, and tells which one the user pressed.
 */
public class MessageDialog
    extends SIPCommDialog
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(MessageDialog.class);

    /**
     * Returned by {@link #showDialog()} when the user pressed OK.
     */
    public static final int OK_RETURN_CODE = 0;

    /**
     * Returned by {@link #showDialog()} when the user cancelled.
     */
    public static final int CANCEL_RETURN_CODE = 1;

    private int mReturnCode = CANCEL_RETURN_CODE;

    /**
     * @param owner the window that owns the dialog, or null
     * @param title the title of the dialog
     * @param message the message
     * @param isCancelButtonEnabled whether the dialog has a Cancel button
     */
    public MessageDialog(Window owner,
                         String title,
                         String message,
                         boolean isCancelButtonEnabled)
    {
        super(owner, false);
        setModal(true);
        setTitle(title);

        ResourceManagementService res = DesktopUtilActivator.getResources();
        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        text.setOpaque(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setColumns(30);
        ScaleUtils.scaleFontAsDefault(text);

        TransparentPanel buttonsPanel = new TransparentPanel();
        JButton okButton = new SIPCommBasicTextButton(res.getI18NString("service.gui.OK"));
        okButton.addActionListener(e -> {
            mReturnCode = OK_RETURN_CODE;
            dispose();
        });
        buttonsPanel.add(okButton);
        if (isCancelButtonEnabled)
        {
            JButton cancelButton
                = new SIPCommBasicTextButton(res.getI18NString("service.gui.CANCEL"));
            cancelButton.addActionListener(e -> dispose());
            buttonsPanel.add(cancelButton);
        }

        TransparentPanel mainPanel
            = new TransparentPanel(new BorderLayout(0, ScaleUtils.scaleInt(10)));
        mainPanel.setBorder(ScaleUtils.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(text, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.SOUTH);
        getContentPane().add(mainPanel);
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * Shows the dialog and waits for the user.
     *
     * @return {@link #OK_RETURN_CODE} or {@link #CANCEL_RETURN_CODE}
     */
    public int showDialog()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            try
            {
                SwingUtilities.invokeAndWait(this::showDialog);
            }
            catch (InterruptedException | InvocationTargetException e)
            {
                logger.error("Failed to show message dialog", e);
            }
            return mReturnCode;
        }

        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return mReturnCode;
    }
}
