/*
 * Offers, in the main window, to pull here a call that another of the user's devices has
 * connected. The call jump service calls setEnabled to show or hide the button and to store the
 * call. A click, or a direct call to openDialog from the front end, asks the user on the event
 * thread and then hands the call and this component to the service's pull. The service reports
 * failure back through onDataError. The stored call is volatile so a call written by setEnabled on
 * one thread is seen by the click handler on the event thread.
 */
package net.java.dalvinix.communicator.impl.gui.main;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommConfirmDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.calljump.CallData;
import net.java.dalvinix.communicator.service.calljump.CallJumpComponent;
import net.java.dalvinix.communicator.service.calljump.CallJumpService;
import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * The main window's call pull button: shown while a call connected on another of the user's
 * devices can be pulled here, it asks the user to confirm and pulls the call. The front end opens
 * the same question for the call it shows ({@link #openDialog(CallData)}).
 */
public class CallPullButton extends AbstractPluginComponent implements CallJumpComponent
{
    private static final Logger sLog = Logger.getLogger(CallPullButton.class);

    /**
     * The panel, not the button, is the component given to the container, so hiding it hides the
     * whole slot; it starts hidden until setEnabled(true).
     */
    private final JPanel mPanel = new TransparentPanel(new FlowLayout(FlowLayout.CENTER));

    private final JButton mButton;

    /**
     * The call that can be pulled, null while none can.
     */
    private volatile CallData mCallData;

    public CallPullButton()
    {
        super(Container.CONTAINER_MAIN_WINDOW);
        mButton = new SIPCommBasicTextButton(getText("service.gui.CALL_PULL"));
        // Reads the field at click time, so a click pulls whichever call setEnabled stored last;
        // if that is null, openDialog returns at once.
        mButton.addActionListener(e -> openDialog(mCallData));
        mPanel.add(mButton);
        mPanel.setVisible(false);
    }

    @Override
    public String getName()
    {
        return "CallPullButton";
    }

    @Override
    public Object getComponent()
    {
        return mPanel;
    }

    @Override
    public void setEnabled(boolean enabled, CallData callData)
    {
        // Stores null when disabled so a late click finds no call; the field changes at once,
        // while the visibility changes later on the event thread.
        mCallData = enabled ? callData : null;
        SwingUtilities.invokeLater(() ->
        {
            mButton.setText(getText("service.gui.CALL_PULL"));
            mPanel.setVisible(enabled);
        });
    }

    /**
     * Asks the user to confirm, then pulls the call here. Returns at once; the question is asked
     * on the event thread.
     *
     * @param callData the call to pull
     */
    public void openDialog(final CallData callData)
    {
        if (callData == null)
        {
            return;
        }

        // The number is read here, before the dialog is built; when it is absent the unknown text
        // is used instead, and it is the one argument of the localized message.
        String party = callData.getCallerNumber() == null
            ? getText("service.gui.UNKNOWN") : callData.getCallerNumber();
        SwingUtilities.invokeLater(() ->
        {
            SIPCommConfirmDialog dialog = new SIPCommConfirmDialog(
                null, "service.gui.CALL_PULL_TITLE", null, -1, null,
                "service.gui.CALL_PULL", "service.gui.CANCEL", null)
            {
                private static final long serialVersionUID = 0L;

                @Override
                protected String getMessageString()
                {
                    return UtilActivator.getResources().getI18NString(
                        "service.gui.CALL_PULL_TEXT", new String[] {party});
                }
            };
            // A false result is taken as the user declining, and nothing is pulled.
            if (!dialog.showDialog())
            {
                sLog.info("Call pull cancelled");
                return;
            }

            // The service is looked up at pull time rather than kept, so if it is missing the call
            // is only logged and left where it is.
            CallJumpService callJump =
                ServiceUtils.getService(UtilActivator.bundleContext, CallJumpService.class);
            if (callJump == null)
            {
                sLog.error("No call jump service to pull the call");
                return;
            }
            sLog.user("Pulling call " + callData.getCallID());
            // Passing this component lets the service report a failed pull back through
            // onDataError.
            callJump.pull(callData, this);
        });
    }

    @Override
    public void onDataError(CallJumpService.CallJumpResult errorStatus)
    {
        sLog.warn("Call pull failed: " + errorStatus);
        new ErrorDialog(getText("service.gui.CALL_PULL_TITLE"),
                        getText("service.gui.CALL_PULL_FAILED")).showDialog();
    }

    private static String getText(String key)
    {
        ResourceManagementService resources = UtilActivator.getResources();
        // Falls back to the key itself while no resource service is available, so the label shows
        // the key rather than failing.
        return resources == null ? key : resources.getI18NString(key);
    }
}
