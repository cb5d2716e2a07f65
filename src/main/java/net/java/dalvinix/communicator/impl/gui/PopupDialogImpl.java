/*
 * Runs each message or question as an option pane on the Swing event thread and blocks the calling
 * thread until the pane is closed. The one-argument message call fills in the application name as
 * the title and the information type, then passes them to the three-argument call. The confirm
 * call carries the pane's answer out of its task through an atomic integer.
 */
package net.java.dalvinix.communicator.impl.gui;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.gui.PopupDialog;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Shows other bundles' messages and questions in option panes on the event
 * thread (the message and option types of {@link PopupDialog} are those of
 * {@link JOptionPane}). Each call waits for the user.
 */
public class PopupDialogImpl
    implements PopupDialog
{
    private static final Logger logger = Logger.getLogger(PopupDialogImpl.class);

    @Override
    public void showMessagePopupDialog(Object message)
    {
        showMessagePopupDialog(message,
                               GuiActivator.getResources().getI18NString("service.gui.APPLICATION_NAME"),
                               INFORMATION_MESSAGE);
    }

    @Override
    public void showMessagePopupDialog(final Object message,
                                       final String title,
                                       final int messageType)
    {
        logger.info("Showing popup: " + title);
        runOnEventThread(() -> JOptionPane.showMessageDialog(null, message, title, messageType));
    }

    @Override
    public int showConfirmPopupDialog(final Object message,
                                      final String title,
                                      final int optionType)
    {
        logger.info("Asking: " + title);
        // Starts at CLOSED_OPTION, so if the pane never runs, callers get the same answer as when
        // the user closes it.
        final AtomicInteger answer = new AtomicInteger(JOptionPane.CLOSED_OPTION);
        runOnEventThread(() ->
            answer.set(JOptionPane.showConfirmDialog(null, message, title, optionType)));
        logger.user("Answered " + answer.get() + " to: " + title);
        return answer.get();
    }

    private static void runOnEventThread(Runnable task)
    {
        // invokeAndWait throws when called from the event thread itself, so the task runs directly
        // here.
        if (SwingUtilities.isEventDispatchThread())
        {
            task.run();
            return;
        }

        try
        {
            SwingUtilities.invokeAndWait(task);
        }
        catch (Exception e)
        {
            // Failures are logged, not rethrown.
            logger.error("Failed to show the popup", e);
        }
    }
}
