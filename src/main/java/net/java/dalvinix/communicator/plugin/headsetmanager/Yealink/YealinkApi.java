package net.java.dalvinix.communicator.plugin.headsetmanager.Yealink;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/*
 * Interface to the Yealink C API
 */
public interface YealinkApi extends Library
{
  /**
   * The native library is loaded when the interface is first used; if it can't be loaded, that
   * first use throws.
   */
  YealinkApi INSTANCE = (YealinkApi) Native.load("yealinkusbsdk", YealinkApi.class);
  
  /**
   * Return codes of the Yealink SDK functions
   */
  enum Yealink_ReturnCode
  {
    /**
     * Function finished without error
     */
    Return_Ok,
    
    /**
     * Device is unknown to the SDK
     */
    Device_Unknown,
    
    /**
     * Device id is invalid
     */
    Device_Invalid,
    
    /**
     * Feature is not supported for this type of device
     */
    Not_Supported,
    
    /**
     * Bad parameters provided to function
     */
    Return_ParameterFail,
    
    /**
     * Setting is protected for write and can't be changed
     */
    ProtectedSetting_Write,
    
    /**
     * No information found for parameter
     */
    No_Information,
    
    /**
     * A networked-related error occured
     */
    NetworkRequest_Fail,
    
    /**
     * A write to the device failed
     */
    Device_WriteFail,
    
    /**
     * A read to or from the device failed
     */
    Device_ReadFails,
    
    /**
     * Call is not supported for this device on the factory mode - only OTA is available.
     */
    No_FactorySupported,
    
    /**
     * A generic system error occurred
     */
    System_Error,
    
    /**
     * Device is in a bad state and can't be used
     */
    Device_BadState,
    
    /**
     * Failure to write to file
     */
    FileWrite_Fail,
    
    /**
     * File already exist, but it expected to be in a different state
     */
    File_AlreadyExists,
    
    /**
     * File cannot be accessed (not locally and not remotely)
     */
    File_Not_Accessible,
    
    /**
     * There is no new firmware
     */
    Firmware_UpToDate,
    
    /**
     * There is a new firmware
     */
    Firmware_Available,
    
    /**
     * Function is processing in asynchronous mode, a callback will be called to let you know when the operation is done
     */
    Return_Async,
    
    /**
     * Authorization is invalid for specified device
     */
    Invalid_Authorization,
    
    /**
     * Yealink device already connected in process memory and function is expected to be called on a disconnected one
     */
    Device_AlreadyConnected,
    
    /**
     * Yealink device is not connected in process memory and function is expected to be called on one
     */
    Device_NotConnected,
    
    /**
     * Operation can't be done because device is still connected
     */
    CannotClear_DeviceConnected,
    
    /**
     * Yealink device is connected but currently process is booting 
     */
    Device_Rebooted,
    
    /**
     * An upload is already running for specified device
     */
    Upload_AlreadyInProgress,
    
    /**
     * Downloads was done but no download is in progress for specified device
     */
    Download_AlreadyInProgress,
    
    /**
     * This sdk version is too old for the ota process on this device - update your sdk
     */
    Sdk_TooOldForFwUpdate,
    
    /**
     * This device does not support ota update
     */
    No_OtaUpdateSupport,
    
    /**
     * You have call "Yealink_SetNonYealinkDeviceDetection" before with option "false" and current SDK does not support that
     * (or is not compiled with that support)
     */
    Non_Device_Detection_disabled,
    
    /**
     * You have reached the maximum number of presets available programmed on your device.
     */
    Preset_Count_Limit,
    
    /**
     * Tried to apply a move to a non programmed preset.
     */
    Preset_Not_Exist,
    
    /**
     * There was a problem positioning the camera to confirm that a preset was found.
     */
    Preset_Apply_Time_Out,

    /**
     * You tied to move the ptz camera, but the "Smart Tracking" feature is enabled so it is not possible.
     */
    Operation_Fail_SmartTracking_Enabled,

    /**
     * Camera is not ready for usage.
     */
    Camera_Not_Ready,
    
	/**
     * Remote camera control on device setting is disabled by yealinkusbcontroller.
     */
    Rcc_Disable_By_YUC,
    
    /**
     * All other errors
     */
    Other_Error;
    
    /**
     * Callers compare ordinal() with native return codes, so the constants must stay in the SDK's
     * numeric order with Return_Ok as 0. Codes at or beyond the number of constants get a fallback
     * text.
     */
    public static String text(final int rc)
    {
      return rc < values().length ? values()[rc].toString() : "Unknown return code " + rc;
    }
  }

  /**
   * Error status of a Yealink device
   */
  enum Yealink_ErrorStatus
  {
    /**
     * errStatus indexes this enum by position, so NoError must stay 0, matching zero meaning no
     * error.
     */
    NoError,
    
    /**
     * If this error occurs, inspect SSLLastError and SSLLastErrorString in ErrorData.
     */
    SSLError,

    /**
     * Owing to invalid certificate, connection could not be established.
     * If proxy server is specified, certificate inside proxy service may not be valid.
     */
    CertError,

    /**
     * Unable to connect to server (ensure network is connected).
     */
    NetworkError,

    /**
     * Client request/GET operation error.
     */
    DownloadError,

    /**
     * Incorrect response from server (check json content).
     */
    ParseError,

    /**
     * Any other errors.
     */
    OtherError,

    /**
     * Not able to get device information on device.
     */
    DeviceInfoError,

    /**
     * File does not seems to be present or can't we access.
     */
    FileNotAccessible,

    /**
     * File is not compatible with device.
     */
    FileNotCompatible,

    /**
     * Device in not present.
     */
    Device_NotFound,

    /**
     * Parameter failed to complete request.
     */
    Parameter_fail,

    /**
     * Yealink failed to authenticate request with specified pin.
     */
    Authorization_failed,

    /**
     * The new file is not available. Please check the connection first before retry.
     */
    FileNotAvailable,

    /**
     * Parsing failed for the result of Yealink_GetConfig.
     */
    ConfigParseError,

    /**
     * At least one parameter failed to set by. Check by a new Yealink_GetConfig to see if the changes took effect.
     */
    SetSettings_Fail,

    /**
     * Yealink failed to reboot the device.
     */
    Device_Reboot,

    /**
     * Yealink failed to read from the device.
     */
    Device_ReadFail,

    /**
     * Specified device is not avaible.
     */
    Device_NotReady,

    /**
     * Use this Yealink_UpdatePayload with the "Yealink_DownloadUpdate" function call to update your device.
     * Some features may not work.
     */
    FilePartiallyCompatible,

    /**
     * File version is too high, meaning too many version behind in order to update to this version.
     */
    SdkTooOldForFwUpdateError;

    public static String text(final int rc)
    {
      return rc < values().length ? values()[rc].toString() : "Unknown error status " + rc;
    }
  }

  /**
   * How a Yealink device is connected
   */
  enum Yealink_DeviceConnectionType
  {
    /**
     * toString indexes values() with deviceconnection, so the order must stay USB then BT.
     */
    USB,
    BT        
  }
  
  /**
   * The HID inputs reported by the headset
   */
  enum Yealink_HidInput
  {
    /**
     * translatedInData is compared with ordinal(), giving OffHook 1, Mute 2 and Reject 9, so the
     * order must match the SDK's numbering.
     */
    Undefined,
    OffHook,
    Mute,
    Flash,
    Hold,
    Redial,
    Line,
    SpeakerPhone,
    Send,
    Reject,
    SpeedDial,
    VoiceMail,
    LedRinger,
    LineBusyTone,
    Key0,
    Key1,
    Key2,
    Key3,
    Key4,
    Key5,
    Key6,
    Key7,
    Key8,
    Key9,
    KeyStar,
    KeyPound,
    KeyDelete,
    KeyVolumeUp,
    KeyVolumeDown,
    KeyFastForward,
    KeyRewind,
    KeyScanNextTrack,
    KeyScanPreviousTrack,
    KeyStop,
    KeyPlayPause;

    public static String text(final int rc)
    {
      return rc < values().length ? values()[rc].toString() : "Unknown HID code " + rc;
    }
  }
  
  /**
   * Cloud access settings of the SDK
   */
  @Structure.FieldOrder({ "blockAllNetworkAccess", "baseUrlCapabilities", "baseUrlFw", "proxy" })
  class Yealink_ConfigParamsCloud extends Structure
  {
    // JNA lays fields out in the FieldOrder above, which must match the C struct. A Java boolean
    // field maps to a 32-bit native int by default.
    public boolean blockAllNetworkAccess;
    
    // A null String field is passed as a NULL pointer.
    public String baseUrlCapabilities;
    
    public String baseUrlFw;
    
    public String proxy;
    
    // This makes the struct a pointer inside Yealink_ConfigParams rather than inlined.
    public static class ByReference extends Yealink_ConfigParamsCloud implements Structure.ByReference
    {        
    }
  }
  
  /**
   * SDK configuration parameters; all we set is blockAllNetworkAccess in the cloud parameters
   */
  @Structure.FieldOrder({ "cloudConfigParams", "reserved2" })
  class Yealink_ConfigParams extends Structure
  {
    // The constructor always sets this, with network access blocked, rather than leaving it null.
    public Yealink_ConfigParamsCloud.ByReference cloudConfigParams; // Specifies all the informations for cloud access. Set to null to use all default settings  
      
    // A Java long is 64 bits; HeadsetInterfaceYealinkImpl always sets it to 0.
    public long reserved2; // reserved.
  }
  
  /**
   * Called when the SDK's first scan for devices is done
   */
  interface FirstScanForDevicesDoneFunc extends Callback
  {
    void invoke();
  }
  
  /**
   * Called when a new device is attached
   */
  interface DeviceAttachedFunc extends Callback
  {
    /**
     * The struct arrives by value; HeadsetInterfaceYealinkImpl hands it back to
     * Yealink_FreeDeviceInfo once done with it.
     */
    void invoke(Yealink_DeviceInfo.ByValue deviceInfo);
  }
  
  /**
   * Called when a device is removed
   */
  interface DeviceRemovedFunc extends Callback
  {
    void invoke(short deviceID);
  }
  
  /**
   * Called when we receive a raw HID message from the headset
   */
  interface ButtonInDataRawHidFunc extends Callback
  {
    void invoke(short deviceID, short usagePage, short usage, byte buttonInData);
  }
  
  /**
   * Called when the user presses a button on the headset, with the input translated to a Yealink_HidInput value
   */
  interface ButtonInDataTranslatedFunc extends Callback
  {
    /**
     * translatedInData is a Yealink_HidInput ordinal; buttonInData is read as on when non-zero for
     * mute and off-hook.
     */
    void invoke(short deviceID, int translatedInData, byte buttonInData);
  }
  
  /**
   * Information about an attached Yealink device
   */
  @Structure.FieldOrder({ "deviceID", "productID", "vendorID", "deviceName", "usbDevicePath", "parentInstanceId", "errStatus", "isDongle", "dongleName", "variant", "serialNumber", "isInFirmwareUpdateMode", "deviceconnection", "connectionId", "parentDeviceId" })
  class Yealink_DeviceInfo extends Structure
  {
    // This ID is what every SDK call and callback uses; HeadsetInterfaceYealinkImpl uses -1 for no
    // device.
    public short deviceID;             // Device identifier; used to tell unique devices apart, as a device can be connected then disconnected then reconnected.
      
    public short productID;            // USB product identifier
      
    public short vendorID;             // USB vendor identifier
      
    public String deviceName;          // Readable name
      
    public String usbDevicePath;       // The USB device path for this device; uniquely identifies a device in the system. Not for human consumption.
      
    public String parentInstanceId;    // uniquely identifies the physical device if the device is a dongle with one or more other devices attached
      
    public int errStatus;              // Zero is no error

    // Byte flags are read as zero for false and non-zero for true.
    public byte isDongle;              // Dongles are like a USB hub - a single dongle can contain many attached devices

    public String dongleName;          // the name of the dongle
      
    public String variant;             // more info about the device
      
    public String serialNumber;        // a string containing the device's serial number, but not necessarily unique (two devices in same Yealink dongle for example)
    
    /**
     * Declared as a byte (8 bit); non-zero while the device is updating firmware
     */
    public byte isInFirmwareUpdateMode;              
    
    public int deviceconnection;                      // Whether USB or Bluetooth
      
    // NativeLong follows the platform's C long: 32 bits on Windows and 32-bit systems, 64 bits on
    // most 64-bit Unix systems.
    public NativeLong connectionId;                   // A unique identifier for this device
      
    public short parentDeviceId;                      // Parent device ID, if it's connected to a dongle, for example

    @Override
    public String toString()
    {
      // Product and vendor IDs are masked with 0xFFFF because short is signed: (short) 0xA001 is
      // -24575 and would otherwise print as ffffa001.
      return deviceName + " (" + deviceID + ") 0x" + Integer.toHexString(productID & 0xFFFF)  + ",0x" + Integer.toHexString(vendorID & 0xFFFF) + "," + usbDevicePath + "," + parentInstanceId + "," + Yealink_ErrorStatus.text(errStatus) + "," + (isDongle == 0 ? "not a " : "") + "dongle," + dongleName + "," + variant + ",#" + serialNumber + "," + (isInFirmwareUpdateMode == 0 ? "not " : "") + "updating firmware," + Yealink_DeviceConnectionType.values()[deviceconnection] + "," + connectionId + "," + parentDeviceId;
    }
    
    public String getProductID()
    {
      // Gives lowercase hex with no leading zeros, e.g. 0x0042 gives "42";
      // HeadsetInterfaceYealinkImpl compares this with the Jitsi PID.
      return Integer.toHexString(productID & 0xFFFF);
    }
        
    // Structure.ByValue makes JNA pass the struct by value, matching DeviceAttachedFunc's native
    // signature.
    public static class ByValue extends Yealink_DeviceInfo implements Structure.ByValue
    {        
    }
  }

  /**
   * Sets whether the headset microphone is muted or not
   * @param deviceID The device ID of the headset
   * @param mute Whether to mute or not
   * @return A return code (0 is success)
   */
  int Yealink_SetMute(short deviceID, byte mute);

  /**
   * Get the number of attached Yealink devices
   * @return the number of attached Yealink devices
   */
  int Yealink_GetAttachedYealinkDeviceNumber();
  
  /**
   * Gets details about the attached Yealink devices
   * @param count Array with an initial size of one that when this function terminates will contain the number of attached Yealink devices
   * @param attachedDevices The array of yealink devices. First create it with the expected size
   */
  void Yealink_GetAttachedYealinkDevices(int[] count, Yealink_DeviceInfo[] attachedDevices);

  /**
   * Sets the off-hook value
   * @param deviceID The device ID of the target headset
   * @param offHook 1 to set offhook, 0 to set onhook
   * @return A return code (0 is success)
   */
  int Yealink_SetOffHook(short deviceID, byte offHook);

  /**
   * Sets whether the headset should ring
   * @param deviceID The device id of the headset
   * @param ringing 1 to set ringing status to ringing, 0 to turn ringing off
   * @return A return code (0 is success)
   */
  int Yealink_SetRing(short deviceID, byte ringing);
  
  /**
   * Initializes Yealink device drivers
   * @param firstScanForDevicesDone called when the first device scan is done
   * @param deviceAttached called when a new device is attached
   * @param deviceRemoved called when a device is removed
   * @param buttonInDataRawHid called when raw HID data is received from the headset
   * @param buttonPress called when user presses a button on the headset
   * @param configParams SDK configuration parameters
   * @return A return code
   */
  int Yealink_Initialize(FirstScanForDevicesDoneFunc firstScanForDevicesDone, DeviceAttachedFunc deviceAttached, DeviceRemovedFunc deviceRemoved, ButtonInDataRawHidFunc buttonInDataRawHid, ButtonInDataTranslatedFunc buttonPress, Yealink_ConfigParams configParams);
  
  /**
   * Uninitialises the Yealink console SDK
   * @return A return code
   */
  int Yealink_Uninitialize();
  
  /**
   * Sets the app ID associated with invocation of SDK
   * Needed before call to initialise
   * @param appID The app ID
   */
  void Yealink_SetAppID(String appID);
  
  /**
   * Releases the information held for a Yealink device
   * @param deviceInfo The structure to free
   */
  void Yealink_FreeDeviceInfo(Yealink_DeviceInfo.ByValue deviceInfo);
}
