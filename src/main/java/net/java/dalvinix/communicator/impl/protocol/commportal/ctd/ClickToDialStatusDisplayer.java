package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import net.java.dalvinix.communicator.service.commportal.CPActionCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;

/**
 * A callback that can be informed of the status of a click to dial call.
 */
public interface ClickToDialStatusDisplayer extends CPActionCallback,
                                                    CPOnNetworkErrorCallback
{
    /**
     * Sets the current status of the click to dial call.
     *
     * @param status the status of the call
     */
    public void setStatus(ClickToDialCallStatus status);

    /**
     * Provides the API with the ID of the call, in case the user wishes to
     * stop it while in progress.
     *
     * @param callId the ID of the call
     */
    public void setCallId(String callId);
}
