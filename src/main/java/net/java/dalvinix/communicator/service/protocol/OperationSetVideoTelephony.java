package net.java.dalvinix.communicator.service.protocol;

/**
 * Video in calls.
 */
public interface OperationSetVideoTelephony
    extends OperationSet
{
    /**
     * Whether local video is being sent in a call.
     *
     * @param call the call
     * @return whether it is
     */
    boolean isLocalVideoStreaming(Call call);

    /**
     * Allows or stops local video in a call.
     *
     * @param call the call
     * @param allowed whether local video is allowed
     * @throws OperationFailedException if it fails
     */
    void setLocalVideoAllowed(Call call, boolean allowed)
        throws OperationFailedException;

}
