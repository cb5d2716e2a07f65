package net.java.dalvinix.communicator.impl.gui.main;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.calljump.CallData;
import net.java.dalvinix.communicator.service.calljump.CallJumpComponent;
import net.java.dalvinix.communicator.service.calljump.CallJumpService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Pulls a call of the user's on another device to this one, once the user confirms it.
 */
public class CallPullButton implements CallJumpComponent
{
    private static final Logger sLog = Logger.getLogger(CallPullButton.class);

    /**
     * Asks the user whether to pull the call and, if so, pulls it.
     *
     * @param callData the call to pull
     */
    public void openDialog(CallData callData)
    {
        SwingUtilities.invokeLater(() ->
        {
            ResourceManagementService resources = GuiActivator.getResources();
            int answer = JOptionPane.showConfirmDialog(
                null,
                resources.getI18NString("service.gui.CALL_PULL_TEXT",
                                        new String[] {callData.getCallerNumber()}),
                resources.getI18NString("service.gui.CALL_PULL_TITLE"),
                JOptionPane.YES_NO_OPTION);
            if (answer != JOptionPane.YES_OPTION)
            {
                sLog.info("Call pull cancelled");
                return;
            }

            CallJumpService callJumpService =
                ServiceUtils.getService(GuiActivator.bundleContext, CallJumpService.class);
            if (callJumpService == null)
            {
                sLog.error("No call jump service to pull the call");
                return;
            }

            callJumpService.pull(callData, this);
        });
    }

    /**
     * The call jump service tells whether there is a call to pull; the dialog is opened for a
     * given call, so nothing is kept.
     */
    @Override
    public void setEnabled(boolean enabled, CallData callData)
    {
        sLog.debug("Call to pull: " + enabled);
    }

    /**
     * The pull failed.
     */
    @Override
    public void onDataError(CallJumpService.CallJumpResult errorStatus)
    {
        sLog.error("Call pull failed: " + errorStatus);
    }
}
