/*
 * Declares the JNA binding to the native "libpltwrapper" library, loaded once into INSTANCE. Each
 * method maps by name to an exported function, and each nested Callback interface lets native code
 * call back into Java through its single invoke method. PWResult lists the wrapper's result codes,
 * and PLT_CallStates lists the codes passed to CallStateChangeFunc.
 */
package net.java.dalvinix.communicator.plugin.headsetmanager.Plantronics;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.WString;

public interface PlantronicsApi
    extends Library
{
    /**
     * If the library cannot be found, JNA throws UnsatisfiedLinkError when this interface is first
     * used.
     */
    PlantronicsApi INSTANCE = Native.loadLibrary("libpltwrapper", PlantronicsApi.class);

    /**
     * Result codes of the wrapper; zero is success, and each other value names the step that
     * failed.
     */
    interface PWResult
    {
        int PW_SUCCESS = 0;
        int PW_FAILED_TO_GET_SESSION_MGR = 1;
        int PW_FAILED_TO_GET_SESSION = 2;
        int PW_FAILED_TO_GET_ACTIVE_DEVICE_NAME = 3;
        int PW_FAILED_TO_GET_CALL_COMMAND = 4;
        int PW_INTERNAL_LOGIC_ERROR = 5;
        int PW_CALL_OPERATION_FAILED = 6;
    }

    /**
     * Receives one of the PLT_CallStates codes.
     */
    interface CallStateChangeFunc extends Callback
    {
        void invoke(final int callState);
    }

    /**
     * Receives the name of the device the library now treats as active.
     */
    interface DeviceAddedFunc extends Callback
    {
        void invoke(final WString deviceName);
    }

    /**
     * Takes no arguments; the implementation passes null for this callback.
     */
    interface DeviceRemovedFunc extends Callback
    {
        void invoke();
    }

    interface LogOutputFunc extends Callback
    {
        void invoke(final WString logString);
    }

    /**
     * All three overloads resolve to the same exported name and differ only in how many arguments
     * are passed.
     */
    int initialize_plt_wrapper(CallStateChangeFunc callStateFunc, DeviceAddedFunc deviceAddedFunc, DeviceRemovedFunc deviceRemovedFunc);
    int initialize_plt_wrapper(CallStateChangeFunc callStateFunc, DeviceAddedFunc deviceAddedFunc, DeviceRemovedFunc deviceRemovedFunc, final String spokesLogFilePath, final String logPrefix);
    int initialize_plt_wrapper(CallStateChangeFunc callStateFunc, DeviceAddedFunc deviceAddedFunc, DeviceRemovedFunc deviceRemovedFunc, final String spokesLogFilePath, final String logPrefix, LogOutputFunc logOutputFunc, boolean isLoggingEnabled);
    int terminate_plt_wrapper();
    WString getActiveDeviceName();
    /**
     * Takes a boxed Boolean; callers pass a primitive that is autoboxed.
     */
    int setMuteState(final Boolean muteState);
    /**
     * The call identifier ties related commands such as incomingCall, callAnswered and callEnded
     * to one call.
     */
    int incomingCall(final int callID);
    int outgoingCall(final int callID);
    int callAnswered(final int callID);
    int callPutOnHold(final int callID);
    int callResumedFromHold(final int callID);
    int callEnded(final int callID);


    /**
     * Only accept, terminate, mute on, mute off and reject are acted on by
     * HeadsetInterfacePlantronicsImpl.
     */
    interface PLT_CallStates
    {
        int CALL_STATE_UNKNOWN = 0;
        int CALL_STATE_ACCEPT_CALL = 1;
        int CALL_STATE_TERMINATE_CALL = 2;
        int CALL_STATE_HOLD_CALL = 3;
        int CALL_STATE_RESUME_CALL = 4;
        int CALL_STATE_FLASH = 5;
        int CALL_STATE_CALL_IN_PROGRESS = 6;
        int CALL_STATE_CALL_RINGING = 7;
        int CALL_STATE_CALL_ENDED = 8;
        int CALL_STATE_TRANSFER_TO_HEADSET = 9;
        int CALL_STATE_TRANSFER_TO_SPEAKER = 10;
        int CALL_STATE_MUTEON = 11;
        int CALL_STATE_MUTEOFF = 12;
        int CALL_STATE_MOBILE_CALL_RINGING = 13;
        int CALL_STATE_MOBILE_CALL_IN_PROGRESS = 14;
        int CALL_STATE_MOBILE_CALL_ENDED = 15;
        int CALL_STATE_DON = 16;
        int CALL_STATE_DOFF = 17;
        int CALL_STATE_CALL_IDLE = 18;
        int CALL_STATE_PLAY = 19;
        int CALL_STATE_PAUSE = 20;
        int CALL_STATE_STOP = 21;
        int CALL_STATE_DTMF_KEY = 22;
        int CALL_STATE_REJECT_CALL = 23;
        int CALL_STATE_MAKE_CALL = 24;
        int CALL_STATE_HOOK = 25;
        int CALL_STATE_HOOK_IDLE = 26;
        int CALL_STATE_HOOK_DOCKED = 27;
        int CALL_STATE_HOOK_UNDOCKED = 28;
        int CALL_STATE_BASE_EVENT = 29;
        int CALL_STATE_CALL_ANSWERED_AND_ENDED = 30;
        int CALL_STATE_CALL_UNANSWERED_AND_ENDED = 31;
        int CALL_STATE_DEVICE_CHANGE = 32;
        int CALL_STATE_DEVICE_ARRIVED = 33;
        int CALL_STATE_DEVICE_REMOVED = 34;
    }
}
