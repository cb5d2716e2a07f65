package net.java.dalvinix.communicator.plugin.headsetmanager.Jabra;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * The <code>JabraApi</code> interface represents the Jabra SDK in JNA class form.
 */
public interface JabraApi extends Library {

    /**
     * The INSTANCE allows the JNA library to access functions (including initialise and
     * terminate) within libJabra
     */
    JabraApi INSTANCE = (JabraApi)Native.load(
            "libjabra", JabraApi.class);

    /**
     * Jabra logging functions
     */
    public interface Jabra_Logging {
        /**
         * These values are passed as loggingFunctionEnum to Jabra_ConfigureLogging and must equal
         * the library's own enum values.
         */
        int Local = 0;
        int Cloud = 1;
        int All = 2;
    }

    /**
     * Jabra error codes
     */
    public interface Jabra_ReturnCode {
        /**
         * These are the codes returned by the int-returning calls. Jabra_GetLock results are
         * checked against Return_Ok and Device_Unknown. Mute, off-hook and ringer results are
         * compared with 0, which is Return_Ok.
         */
        int Return_Ok = 0;
        int Device_Unknown = 1;
        int Device_Invalid = 2;
        int Not_Supported = 3;
        int Return_ParameterFail = 4;
        int No_Information = 5;
        int NetworkRequest_Fail = 6;
        int Device_WriteFail = 7;
        int No_FactorySupported = 8;
        int Device_Lock = 9;
        int Device_NotLock = 10;
        int System_Error = 11;
        int Device_BadState = 12;
    }

    /**
     * Jabra HID input functions
     */
    public interface Jabra_HidInput {
        /**
         * These values arrive as translated_inData in ButtonInDataTranslatedFunc and must match
         * the library's numbering. The headset code acts only on OffHook, Mute and RejectCall.
         */
        int Undefined = 0;
        int OffHook = 1;
        int Mute = 2;
        int Flash = 3;
        int Redial = 4;
        int Key0 = 5;
        int Key1 = 6;
        int Key2 = 7;
        int Key3 = 8;
        int Key4 = 9;
        int Key5 = 10;
        int Key6 = 11;
        int Key7 = 12;
        int Key8 = 13;
        int Key9 = 14;
        int KeyStar = 15;
        int KeyPound = 16;
        int KeyClear = 17;
        int Online = 18;
        int SpeedDial = 19;
        int VoiceMail = 20;
        int LineBusy = 21;
        int RejectCall = 22;
        int OutOfRange = 23;
        int PseudoOffHook = 24;
        int Button1 = 25;
        int Button2 = 26;
        int Button3 = 27;
        int VolumeUp = 28;
        int VolumeDown = 29;
        int FireAlarm = 30;
        int JackConnection = 31;
        int QDConnection = 32;
        int HeadsetConnection = 33;
    }

    /**
     * JNA interface used for Jabra callbacks.
     */
    public interface FirstScanForDevicesDoneFunc extends Callback
    {
        /**
         * Like each callback interface below, this signature must match the native function
         * pointer type exactly. JNA dispatches to the single declared method, and short and byte
         * map to 16-bit and 8-bit native values.
         */
        void invoke();
    }

    /**
     * JNA interface used for Jabra callbacks.
     */
    public interface DeviceAttachedFunc extends Callback
    {
        /**
         * ByValue makes JNA pass the whole structure rather than a pointer to it, which matches a
         * native parameter of struct type.
         */
        void invoke(Jabra_DeviceInfo.ByValue deviceInfo);
    }

    /**
     * JNA interface used for Jabra callbacks.
     */
    public interface DeviceRemovedFunc extends Callback
    {
        void invoke(short deviceID);
    }

    /**
     * JNA interface used for Jabra callbacks.
     */
    public interface ButtonInDataRawHidFunc extends Callback
    {
        void invoke(short deviceID, short usagePage, short usage, byte buttonInData);
    }

    /**
     * JNA interface used for Jabra callbacks.
     */
    public interface ButtonInDataTranslatedFunc extends Callback
    {
        /**
         * translated_inData holds a Jabra_HidInput value. buttonInData is the state byte, where
         * non-zero means on.
         */
        void invoke(short deviceID, int translated_inData, byte buttonInData);
    }

    /**
     * Jabra structure for storing device information after a call to
     * Jabra_GetAttachedJabraDevices
     */
    public static class Jabra_DeviceInfo extends Structure
    {
        /**
         * JNA computes memory offsets only from getFieldOrder below, so the declaration order here
         * does not affect the layout.
         */
        public short deviceID;
        public short productID;
        /**
         * JNA maps a String field to a native char pointer and reads it as a C string.
         */
        public String deviceName;
        public String usbDevicePath;
        public String parentInstanceId;
        public int errStatus;
        public String dongleName;
        public String variant;
        public String serialNumber;
        public int isInFirmwareUpdateMode;
        public int deviceconnection;
        /**
         * NativeLong follows the platform's C long width (32 bits on Windows, 64 bits on 64-bit
         * Linux and macOS). This keeps the offsets of later fields correct on each platform.
         */
        public NativeLong connectionId;
        public short vendorID;
        public byte isDongle;
        public short parentDeviceId;

        /**
         * A missing, extra or misplaced name shifts every later field, which corrupts reads such
         * as deviceName, including inside DeviceAttachedFunc.
         */
        protected List<String> getFieldOrder() {
            // Must follow order of the underlying structure in the library exactly.
            return Arrays.asList(
                    "deviceID",
                    "productID",
                    "vendorID",
                    "deviceName",
                    "usbDevicePath",
                    "parentInstanceId",
                    "errStatus",
                    "isDongle",
                    "dongleName",
                    "variant",
                    "serialNumber",
                    "isInFirmwareUpdateMode",
                    "deviceconnection",
                    "connectionId",
                    "parentDeviceId"
            );
        }

        protected Jabra_DeviceInfo.ByReference newByReference() { return new Jabra_DeviceInfo.ByReference(); }
        protected Jabra_DeviceInfo.ByValue newByValue() { return new Jabra_DeviceInfo.ByValue(); }
        protected Jabra_DeviceInfo newInstance() { return new Jabra_DeviceInfo(); }

        /**
         * ByReference marks a pointer-to-struct parameter or field, and ByValue a struct passed by
         * value. Both share the layout defined by getFieldOrder.
         */
        public static class ByReference extends Jabra_DeviceInfo implements Structure.ByReference { }
        public static class ByValue extends Jabra_DeviceInfo implements Structure.ByValue { }
    }

    /**
     * Sends a request to the Jabra library to set the microphone mute state.
     * @param deviceID The Jabra device ID of the device that the request should be
     *                 sent to.
     * @param value 1 to mute, 0 to unmute.
     */
    int Jabra_SetMute(short deviceID, byte value);

    /**
     * Connects a Headset device to the Jabra library and retrieves a lock on it, which
     * is necessary in order to send instructions.
     * @param deviceID The Jabra device ID of the device to lock, Jabra device IDs are
     *                 assigned on a per session basis and do not related to MAC or any
     *                 other form of hardware address.
     */
    int Jabra_GetLock(short deviceID);

    /**
     * Release a lock on a Headset device. Note, these are shared locks so other threads
     * of Accession may have a lock on the same device when this method is called.
     * @param deviceID The Jabra device ID of the device to have its lock released,
     *                 Jabra device IDs are assigned on a per session basis and do not
     *                 related to MAC or any other form of hardware address.
     */
    int Jabra_ReleaseLock(short deviceID);

    /**
     * Get all devices that the library thinks are connected.
     * @param deviceID_count A pointer to an integer, used to pass in the maximum
     *                       number of devices that Java can handle and find the number
     *                       of devices actually found after a call to the method
     *                       completes.
     * @param attachedJabraDevices Stores attached devices. Must be allocated such that
     *                             it can support deviceID_count number of
     *                             Jabra_DeviceInfo structures.
     */
    void Jabra_GetAttachedJabraDevices(int[] deviceID_count,
                                       Jabra_DeviceInfo[] attachedJabraDevices);

    /**
     * Sends a request to the Jabra library to set the OffHook state, which corresponds
     * to whether the headset is in a call.
     * @param deviceID The Jabra device ID of the device that the request should be
     *                 sent to, Jabra device IDs are assigned on a per session basis and
     *                 do not related to MAC or any other form of hardware address.
     * @param value Value indicating whether the headset should enter in-call state.
     *              1 for true, 0 for false.
     */
    int Jabra_SetOffHook(short deviceID, byte value);

    /**
     * Sends a request to the Jabra library to set the value for the Ringer state,
     * which corresponds to whether the headset is ringing.
     * @param deviceID The Jabra device ID of the device that the request should be
     *                 sent to, Jabra device IDs are assigned on a per session basis and
     *                 do not related to MAC or any other form of hardware address.
     * @param value Value indicating whether the headset should enter or exit the
     *              ringing state. (1 for true, 0 for false)
     */
    int Jabra_SetRinger(short deviceID, byte value);

    /**
     * Allows for the setting of where Jabra SDK should log, e.g. local storage of
     * log files or logging to Jabra's servers.
     * @param loggingFunctionEnum Jabra_Logging value specifying the location Jabra
     *             logs should be sent to.
     * @param isEnabled A boolean specifying whether or not logging to the desired
     *                  target (<code>loggingFunctionEnum</code>) is enabled.
     */
    void Jabra_ConfigureLogging(int loggingFunctionEnum, byte isEnabled);

    /**
     * Initialises the Jabra library, must be done once before any other functions are used.
     * @param firstScanForDevicesDoneFunc Callback that is called once at the end of the
     *                                    initialisation of the Jabra library.
     * @param deviceAttachedFunc Callback that is called when a device is attached.
     *                           This is used by Accession for user feedback, informing
     *                           the user when a Jabra headset has been attached to the
     *                           system.
     * @param deviceRemovedFunc Function that will be called when a headset is removed
     *                          from the system.
     * @param buttonInDataRawHidFunc Function definition used as a callback that is
     *                               invoked upon a headset button being pressed. The
     *                               function passed here will pass the raw button data.
     * @param buttonInDataTranslatedFunc Function definition used as a callback that is
     *                                   invoked upon a headset button being pressed.
     *                                   The function passed here will pass the button
     *                                   event as an Int that is translated from the
     *                                   Jabra defined raw HID Button In data.
     * @param manufacturerOverride Manufacturer override flag (1 for true, 0 for false).
     * @param context User supplied context passed to Jabra.
     */
    int Jabra_InitializeV2(FirstScanForDevicesDoneFunc firstScanForDevicesDoneFunc,
                           DeviceAttachedFunc deviceAttachedFunc,
                           DeviceRemovedFunc deviceRemovedFunc,
                           ButtonInDataRawHidFunc buttonInDataRawHidFunc,
                           ButtonInDataTranslatedFunc buttonInDataTranslatedFunc,
                           byte manufacturerOverride,
                           long context);

    /**
     * Sets the application ID that must be set before any other methods in the
     * Jabra library are used.
     * @param appID The application ID to use (supplied by Jabra)
     */
    void Jabra_SetAppID(String appID);
}
