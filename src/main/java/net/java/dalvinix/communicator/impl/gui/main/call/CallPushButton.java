package net.java.dalvinix.communicator.impl.gui.main.call;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.service.calljump.CallData;
import net.java.dalvinix.communicator.service.calljump.CallJumpComponent;
import net.java.dalvinix.communicator.service.calljump.CallJumpService;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * The call window's push button: registered with the call jump service for
 * the window's call, it is enabled while the service offers the call for
 * pushing, and pushes it to the user's other devices when pressed.
 */
public class CallPushButton
    extends JButton
    implements CallJumpComponent
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(CallPushButton.class);

    /**
     * The call that can be pushed, null while it can't.
     */
    private volatile CallData callData;

    /**
     * The call jump service registered with, or null.
     */
    private CallJumpService callJump;

    public CallPushButton()
    {
        super(getI18NString("service.gui.CALL_PUSH"));
        super.setEnabled(false);
        addActionListener(e -> push());
    }

    /**
     * Asks the call jump service to say when the call can be pushed.
     *
     * @param call the call of the window
     */
    public void register(Call call)
    {
        callJump = ServiceUtils.getService(GuiActivator.bundleContext, CallJumpService.class);
        if (callJump != null)
        {
            callJump.registerForCallPushUpdates(this, call);
        }
    }

    /**
     * Stops the call jump service telling this button.
     */
    public void unregister()
    {
        if (callJump != null)
        {
            callJump.unRegisterForCallPushUpdates(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled, CallData callData)
    {
        this.callData = enabled ? callData : null;
        SwingUtilities.invokeLater(() -> setEnabled(enabled));
    }

    private void push()
    {
        CallData data = callData;
        if (data == null || callJump == null)
        {
            return;
        }
        logger.user("Pushing call " + data.getCallID());
        callJump.push(data, this);
    }

    @Override
    public void onDataError(CallJumpService.CallJumpResult errorStatus)
    {
        logger.warn("Call push failed: " + errorStatus);
        SwingUtilities.invokeLater(() -> new ErrorDialog(getI18NString("service.gui.CALL_PUSH"),
            getI18NString("service.gui.CALL_PUSH_FAILED")).showDialog());
    }

    private static String getI18NString(String key)
    {
        ResourceManagementService resources = GuiActivator.getResources();
        String text = resources == null ? null : resources.getI18NString(key);
        return text == null ? key : text;
    }
}
