package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

/**
 * A dialog that shows an error to the user, and does what its OnDismiss says once the user has
 * dismissed it.
 */
public class ErrorDialog
{
    private static final Logger sLog = Logger.getLogger(ErrorDialog.class);

    /**
     * What happens once the dialog is dismissed.
     */
    public enum OnDismiss
    {
        /** Nothing more. */
        DO_NOTHING,

        /** The program quits. */
        FORCE_EXIT
    }

    private final String mTitle;

    private final String mMessage;

    private final OnDismiss mOnDismiss;

    private boolean mModal = false;

    /**
     * @param title the title of the dialog
     * @param message the error text
     */
    public ErrorDialog(String title, String message)
    {
        this(title, message, OnDismiss.DO_NOTHING);
    }

    /**
     * @param title the title of the dialog
     * @param message the error text
     * @param onDismiss what happens once the dialog is dismissed
     */
    public ErrorDialog(String title, String message, OnDismiss onDismiss)
    {
        mTitle = title;
        mMessage = message;
        mOnDismiss = onDismiss;
    }

    /**
     * @param modal true for showDialog to return only once the dialog is dismissed
     */
    public void setModal(boolean modal)
    {
        mModal = modal;
    }

    /**
     * Shows the dialog; a modal one returns once it is dismissed.
     */
    public void showDialog()
    {
        sLog.info("Showing error dialog: " + mTitle + ": " + mMessage);
        if (GraphicsEnvironment.isHeadless())
        {
            dismissed();
            return;
        }

        Runnable show = () ->
        {
            JOptionPane.showMessageDialog(null, mMessage, mTitle, JOptionPane.ERROR_MESSAGE);
            dismissed();
        };

        if (mModal && !SwingUtilities.isEventDispatchThread())
        {
            try
            {
                SwingUtilities.invokeAndWait(show);
            }
            catch (Exception e)
            {
                sLog.error("Failed to show error dialog", e);
            }
        }
        else
        {
            SwingUtilities.invokeLater(show);
        }
    }

    private void dismissed()
    {
        if (mOnDismiss == OnDismiss.FORCE_EXIT)
        {
            sLog.info("Error dialog dismissed: quitting");
            ShutdownService shutdownService = UtilActivator.getShutdownService();
            if (shutdownService != null)
            {
                shutdownService.beginShutdown();
            }
            else
            {
                System.exit(1);
            }
        }
    }
}
