package net.java.dalvinix.communicator.service.calljump;

import net.java.dalvinix.communicator.service.protocol.Call;

import org.osgi.framework.BundleContext;

/**
 * Call jump: moves a call between the user's devices. A call connected on another device (as the
 * server reports it) can be pulled to this one, and a call here pushed to the others. Components
 * register to be told when a pull or a push is possible, and for which call.
 */
public interface CallJumpService
{
    /**
     * The results of a call jump request.
     */
    enum CallJumpResult
    {
        /** The call moved. */
        SUCCESS,
        /** There is no such call. */
        NO_CALL,
        /** The call can't be moved to this number. */
        INVALID_TARGET,
        /** The call is being moved already. */
        FEATURE_ALREADY_SET,
        /** The subscriber's service doesn't allow call jump. */
        SERVICE_NOT_SUPPORTED,
        /** The server refused the request. */
        CP_DATA_ERROR,
        /** The server couldn't be reached. */
        NETWORK,
        /** Anything else went wrong. */
        FAILED
    }

    /**
     * @param context the bundle context the service finds its providers in
     */
    void start(BundleContext context);

    /**
     * @param context the bundle context the service was started with
     */
    void stop(BundleContext context);

    /**
     * @param callPullComponent a component to tell whether a call can be pulled
     */
    void registerForCallPullUpdates(CallJumpComponent callPullComponent);

    /**
     * @param callPushComponent a component to tell whether the call can be pushed
     * @param call the call here that the component stands for
     */
    void registerForCallPushUpdates(CallJumpComponent callPushComponent, Call call);

    /**
     * @param callPullComponent a component no longer to tell
     */
    void unRegisterForCallPullUpdates(CallJumpComponent callPullComponent);

    /**
     * @param callPushComponent a component no longer to tell
     */
    void unRegisterForCallPushUpdates(CallJumpComponent callPushComponent);

    /**
     * Moves a call on another device to this one.
     *
     * @param call the call
     * @param callJumpComponent the component that asked, told of a failure
     */
    void pull(CallData call, CallJumpComponent callJumpComponent);

    /**
     * Moves the call here to the user's other devices.
     *
     * @param call the call
     * @param callJumpComponent the component that asked, told of a failure
     */
    void push(CallData call, CallJumpComponent callJumpComponent);

    /**
     * The Alert-Info header of the call that the server makes to the target of a call jump, so
     * that a call that was pulled or pushed can be told from others.
     *
     * @param isPush true for a push, false for a pull
     * @param inBrackets whether to give the value in the angle brackets of the header
     * @return the header value
     */
    static String getCallJumpAlertInfoHeader(boolean isPush, boolean inBrackets)
    {
        String value = isPush ? "urn:alert:service:call-push" : "urn:alert:service:call-pull";
        return inBrackets ? "<" + value + ">" : value;
    }
}
