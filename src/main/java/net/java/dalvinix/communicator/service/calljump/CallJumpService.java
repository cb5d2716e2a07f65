package net.java.dalvinix.communicator.service.calljump;

/**
 * Moves calls between the user's devices. Its members are added as their callers come into the
 * build.
 */
public interface CallJumpService
{
    /**
     * Pulls a call from another of the user's devices to this one.
     *
     * @param callData the call to pull
     * @param component the component to tell of the result
     */
    void pull(CallData callData, CallJumpComponent component);
}
