package net.java.dalvinix.communicator.service.calljump;

/**
 * A part of the program (a button, the front end) that offers a call pull or push.
 */
public interface CallJumpComponent
{
    /**
     * @param enabled whether the call can be moved now
     * @param callData the call that can be moved, or null when it can't
     */
    void setEnabled(boolean enabled, CallData callData);

    /**
     * @param errorStatus why a pull or push asked for failed
     */
    void onDataError(CallJumpService.CallJumpResult errorStatus);
}
