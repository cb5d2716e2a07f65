package net.java.dalvinix.communicator.plugin.headsetmanager.Jabra;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA binding for the Jabra native library.
 */
public interface JabraApi extends Library
{
    /**
     * Loaded when the interface is first initialised. If the library cannot be loaded, that
     * initialisation fails and every later use of JabraApi fails with it. The int constants below
     * are passed to or compared with native values unchanged, so each must equal the number the
     * native library uses. The implementation relies on Return_Ok being 0, both for call results
     * and for reading button data, and it acts only on the Mute, OffHook and RejectCall inputs.
     */
    JabraApi INSTANCE = Native.loadLibrary("libjabra", JabraApi.class);

    /**
     * Type to indicate how JabraSDK internal logging is configured.
     */
    interface Jabra_Logging
    {
       /**
        * Local logging.
        */
        public static final int Local = 0;
        /**
         * Cloud logging.
         */
        public static final int Cloud = 1;
        /**
         * Indicates that both local and cloud logging is enabled.
         */
        public static final int All = 2;
    }

    /**
     * An enum for error return codes.
     */
    public interface Jabra_ReturnCode
    {
        /**
         * Indicates that everything was OK.
         */
        public static final int Return_Ok = 0;

        /**
         * Indicates that the device specified is unknown.
         */
        public static final int Device_Unknown = 1;

        /**
         * Indicates that the device information is invalid.
         */
        public static final int Device_Invalid = 2;

        /**
         * Indicates that something is not supported.
         */
        public static final int Not_Supported = 3;

        /**
         * Indicates that the combination of parameters is not supported.
         */
        public static final int Return_ParameterFail = 4;

        /**
         * Indicates that no information is available.
         */
        public static final int No_Information = 5;

        /**
         * Indicates that a network error was encountered.
         */
        public static final int NetworkRequest_Fail = 6;

        /**
         * Indicates that a request failed to write to the device.
         */
        public static final int Device_WriteFail = 7;

        /**
         * Indicates that the action requested is not supported by
         * factory firmware.
         */
        public static final int No_FactorySupported = 8;

        /**
         * Indicates that the device is already locked.
         */
        public static final int Device_Lock = 9;

        /**
         * Indicates that the device is not locked.
         */
        public static final int Device_NotLock = 10;

        /**
         * Indicates that an error has occurred in the native system.
         */
        public static final int System_Error = 11;

        /**
         * Indicates that the operation cannot be carried out during the
         * current device state.
         */
        public static final int Device_BadState = 12;
    }

    /**
     * An enum for translated HID inputs (actions sent from Jabra).
     */
    public interface Jabra_HidInput
    {
        /**
         * Indicates that the action is undefined.
         */
        public static final int Undefined =  0;

        /**
         * Indicates that the headset is in "offhook" state (in a call).
         */
        public static final int OffHook = 1;

        /**
         * Indicates that the "Mute" button has been pressed (or mute has been
         * re-indicated on the device).
         */
        public static final int Mute = 2;

        /**
         * Indicates that any "flash" button has been pressed.
         */
        public static final int Flash = 3;

        /**
         * Indicates that the "Redial" button has been pressed.
         */
        public static final int Redial = 4;

        /**
         * Indicates that the button with the number "0" has been pressed.
         */
        public static final int Key0 = 5;

        /**
         * Indicates that the button with the number "1" has been pressed.
         */
        public static final int Key1 = 6;

        /**
         * Indicates that the button with the number "2" has been pressed.
         */
        public static final int Key2 = 7;

        /**
         * Indicates that the button with the number "3" has been pressed.
         */
        public static final int Key3 = 8;

        /**
         * Indicates that the button with the number "4" has been pressed.
         */
        public static final int Key4 = 9;

        /**
         * Indicates that the button with the number "5" has been pressed.
         */
        public static final int Key5 = 10;

        /**
         * Indicates that the button with the number "6" has been pressed.
         */
        public static final int Key6 = 11;

        /**
         * Indicates that the button with the number "7" has been pressed.
         */
        public static final int Key7 = 12;

        /**
         * Indicates that the button with the number "8" has been pressed.
         */
        public static final int Key8 = 13;

        /**
         * Indicates that the button with the number "9" has been pressed.
         */
        public static final int Key9 = 14;

        /**
         * Indicates that the button with the symbol "*" has been pressed.
         */
        public static final int KeyStar = 15;

        /**
         * Indicates that the button with the symbol "#" has been pressed.
         */
        public static final int KeyPound = 16;

        /**
         * Indicates that the "Clear" button has been pressed.
         */
        public static final int KeyClear = 17;

        /**
         * Indicates that online state has been requested.
         */
        public static final int Online = 18;

        /**
         * Indicates that the "SpeedDial" button has been pressed.
         */
        public static final int SpeedDial = 19;

        /**
         * Indicates that the "Voice Mail" button has been pressed.
         */
        public static final int VoiceMail = 20;

        /**
         * Indicates that the busy state is reported by the base of a
         * particular set.
         */
        public static final int LineBusy = 21;

        /**
         * Indicates that the incoming call has been rejected (typically,
         * this is a single button press which rejects the call)
         */
        public static final int RejectCall = 22;

        /**
         * Indicates that the headset has been moved "out of range" of the base.
         */
        public static final int OutOfRange = 23;

        /**
         * Reported when the headset should automatically "get an offhook"
         * (which would result in audio traffic established)
         */
        public static final int PseudoOffHook = 24;

        /**
         * Received when a specific custom button within a class of equipment is
         * pressed.<br/><br/>
         * Note: This corresponds to Left button of telephone equipment and
         * 	 Set as softlink in softphone applications
         */
        public static final int Button1 = 25;

        /**
         * Received when a specific custom button within a class of equipment is
         * pressed.<br/><br/>
         * Note: This corresponds to Right button of telephone equipment
         */
        public static final int Button2 = 26;

        /**
         * Received when a specific custom button within a class of equipment is
         * pressed.<br/><br/>
         * Note: This corresponds to Next Tab button of telephone equipment
         */
        public static final int Button3 = 27;

        /**
         * Indicates that the "Volume up" button has been pressed (or
         * indication).
         */
        public static final int VolumeUp = 28;

        /**
         * Indicates that the "Volume down" button has been pressed (or
         * indication).
         */
        public static final int VolumeDown = 29;

        /**
         * Indicates that the "Fire Alarm" button has been pressed(or
         * indication).
         */
        public static final int FireAlarm = 30;

        /**
         * Indicates that the "Jack Socket" on the rear of the base has been
         * connected to a phone (or Computer depending on Tele Switch
         * configuration).
         */
        public static final int JackConnection = 31;

        /**
         * Indicates that the "Q-D connection" = foot switch has been plugged into the
         * dedicated socket on the rear of the base.
         */
        public static final int QDConnection = 32;

        /**
         * Indicates that a link/unlink event has been received on a headset connection.
         */
        public static final int HeadsetConnection = 33;
    }

    /**
     * Callback which is called when the first scan for devices is done.
     * <p>{@link FirstScanForDevicesDoneFunc#invoke()}</p>
     *
     */
    interface FirstScanForDevicesDoneFunc extends Callback
    {
        /**
         * Callback entry point.
         */
        void invoke();
    }

    /**
     * Callback which is called when a Jabra device has been inserted and is
     * ready to use.
     * The specified callback will be called with the following parameter:<br/>
     * Device Info : The Jabra_DeviceInfo structure for the device now
     * available.<br/>
     * <p>{@link DeviceAttachedFunc#invoke(Jabra_DeviceInfo.ByValue)}</p>
     *
     */
    interface DeviceAttachedFunc extends Callback
    {
        /**
         * Callback entry point.
         *
         * @param deviceInfo The Jabra_DeviceInfo structure for the device now
         * available.
         */
        void invoke(Jabra_DeviceInfo.ByValue deviceInfo);
    }

    /**
     * Callback which is called when a Jabra device has been removed.
     * The specified callback will be called with the following parameters:<br/>
     * Device ID: The ID of the device that was removed.<br/>
     * <p>{@link DeviceRemovedFunc#invoke(short)}</p>
     *
     */
    interface DeviceRemovedFunc extends Callback
    {
        /**
         * Callback entry point.
         *
         * @param deviceID Unique identifier for the device, used to determine
         * which device sent the data and specify which device to send data to.
         */
        void invoke(short deviceID);
    }

    /**
     * Callback which is called with raw HID data when data on the device has
     * changed.
     * <p>{@link ButtonInDataRawHidFunc#invoke(short, short, short, int)}</p>
     *
     */
    interface ButtonInDataRawHidFunc extends Callback
    {
        /**
         * Callback entry point.
         *
         * @param deviceID Unique identifier for the device, used to determine
         * which device sent the data and specify which device to send data to.
         * @param usbUsagePage Indicates which part of the HID descriptor data
         * is included in, if any.
         * @param usbUsage Indicates if any HID descriptor data has been
         * received.
         * @param buttonInData Received data.
         */
        void invoke(
        short deviceID,
        short usbUsagePage,
        short usbUsage,
        int buttonInData);
    }

    /**
     * Callback which is called when data on the device has changed. Used when
     * a button has been pressed.
     * <p>{@link ButtonInDataTranslatedFunc#invoke(short, int, int)}</p>
     *
     */
    interface ButtonInDataTranslatedFunc extends Callback
    {
        /**
         * The callback entry point.
         *
         * @param deviceID Unique identifier used to specify a device.
         * @param translatedData The value of the translated action (button
         * press).
         * @param buttonInData New value of the translated action (dependent
         * on the translatedData action).
         */
        void invoke(short deviceID, int translatedData, int buttonInData);
    }

    /**
     * Set an ID used to identify interaction with the J API.
     *
     * @param appID User assigned id needed by the API.
     */
    public void Jabra_SetAppID(String appID);

     /**
     * Must be called before first call to the API to initialise the J API.
     *
     * @param firstScanForDevicesDone ptr to a function that gets called when
     *                                  the first USB scan for devices is
     *                                  completed.
     * @param functionAttached        ptr to a function that gets called when
     *                                  a device is connected and ready to
     *                                  communicate.
     * @param functionRemoved         ptr to a function that gets called when
     *                                  a device is removed.
     * @param dataReceivedCallback    ptr to a function that gets called with
     *                                  raw HID data from the device.
     * @param translatedInCallback    ptr to a function that gets called when
     *                                  a button is pushed on a device.
     * @return	non-zero on success.
     */
    int Jabra_Initialize(FirstScanForDevicesDoneFunc firstScanForDevicesDone,
                             DeviceAttachedFunc functionAttached,
                             DeviceRemovedFunc functionRemoved,
                             ButtonInDataRawHidFunc dataReceivedCallback,
                             ButtonInDataTranslatedFunc translatedInCallback,
                             int useCloudLookup, long threadID);

    /**
     * Get attached Jabra devices.
     *
     * @param count       A single element array holding the capacity of
     *                      deviceInfos, used to store the number of
     *                      devices found on return.
     * @param deviceInfos Array of Jabra_DeviceInfo structures,
     *                      which will be filled in by this function for all
     *                      the attached devices.
     */
    void Jabra_GetAttachedJabraDevices(int[] count, Jabra_DeviceInfo[] deviceInfos);

    /**
     * Sets mute state for the device ID specified.
     *
     * @param deviceID Unique identifier used to specify a device.
     * @param mute     A boolean 1 or 0 to depending on whether the
     *                          mute button is on or off.
     *
     * @return {{Return_Ok}} if successfull, otherwise
     *                                              the call will fail.
     */
    public int Jabra_SetMute(short deviceID, int mute);

    /**
     * Requests an OS lock for a device to prevent the device from being used
     * by other application using the native access.
     *
     * @param deviceID Specify which device (By unique identifier) needs to be
     * locked.
     * @return {{Return_Ok}} if success,
     * {{Device_Unknown}} if the device is unknown otherwise some
     *              other reason failed.
     */
    public int Jabra_GetLock(short deviceID);

    /**
     * Releases the lock on the device for other application, enables other
     * application to access to the device using native access.
     * @param deviceID Specify which device needs to be unlocked.
     * @return {{Return_Ok}} if success,
     * {{Device_Unknown}} if the device is unknown,
     * otherwise some other reason failed.
     */
    public int Jabra_ReleaseLock(short deviceID);

    /**
     * Set call active state for the device ID specified. If the state is set to
     * true, the call will be active.
     *
     * @param deviceID Unique identifier used to specify a device.
     * @param offHook if offHook is true it will indicate that a call is active,
     *   			else the call is ended.
     * @return Return_Ok if successfull, otherwise the call
     *	                                                 will fail.
     */
    public int Jabra_SetOffHook(short deviceID, int offHook);

    /**
     * Sets the ringing state for a device.
     *
     * @param deviceID Unique identifier used to specify which device (headset)
     *   				to ring.
     * @param mode on or off.
     * @return Return_Ok if successfull, otherwise the call
     *   			will fail.
     */
    public int Jabra_SetRinger(short deviceID, int mode);

    /**
     * Sets the log level.
     *
     * @param onetwo defines if logging is done locally or the cloud
     * @param logLevel the log level
     */
    public void Jabra_ConfigureLogging(int onetwo, int logLevel);


    /**
     * A structure representation of a Jabra device.
     *
     */
    public static class Jabra_DeviceInfo extends Structure
    {
        /**
         * JNA marker type that passes the structure as a pointer to native memory.
         */
        public static class ByReference extends Jabra_DeviceInfo implements Structure.ByReference
        {
        }

        /**
         * JNA marker type that passes the structure inline by value. DeviceAttachedFunc receives
         * this form.
         */
        public static class ByValue extends Jabra_DeviceInfo implements Structure.ByValue
        {
        }

        /**
         * JNA lays out the native structure in this list's order, not in the order the fields are
         * declared. Every name must match a public field exactly, and the order must match the
         * native definition. For example, vendorID is declared near the end but sits third in
         * memory.
         */
        @Override
        protected List<String> getFieldOrder()
        {
            return Arrays.asList
                    ("deviceID",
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
                     "parentDeviceId");
        }

        protected ByReference newByReference()
        {
            return new Jabra_DeviceInfo.ByReference();
        }

        protected ByValue newByValue()
        {
            return new Jabra_DeviceInfo.ByValue();
        }

        protected Jabra_DeviceInfo newInstance()
        {
            return new Jabra_DeviceInfo();
        }


        /**
         * Compared with the deviceID given to callbacks to tell which device sent an event.
         */
        public short deviceID;
        public short productID;
        /**
         * In a JNA structure a String field maps to a native char pointer, and its text is copied
         * into Java when the structure is read.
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
         * NativeLong follows the platform's C long size, for example 4 bytes on 64-bit Windows and
         * 8 bytes on 64-bit Linux, so the structure size differs by platform.
         */
        public NativeLong connectionId;
        /**
         * Declared here but placed third by getFieldOrder.
         */
        public short vendorID;
        public int isDongle;
        /**
         * Placed last by getFieldOrder, after connectionId.
         */
        public short parentDeviceId;
    }
}
