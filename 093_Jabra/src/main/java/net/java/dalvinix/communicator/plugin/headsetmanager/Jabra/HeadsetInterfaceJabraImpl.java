package net.java.dalvinix.communicator.plugin.headsetmanager.Jabra;

import java.io.File;

import net.java.dalvinix.communicator.plugin.headsetmanager.AbstractHeadsetInterface;
import net.java.dalvinix.communicator.plugin.headsetmanager.HeadsetManagerActivator;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.neomedia.device.Device;

/**
 * Connects the headset manager to the Jabra library. It turns translated button events into
 * listener notifications and sends ringing, off-hook and mute requests to the selected device. A
 * request reaches the device only while deviceLocked is true. Ringing and call-state requests take
 * the lock themselves; mute requests never do.
 */
public class HeadsetInterfaceJabraImpl extends AbstractHeadsetInterface
{
    /**
     * Logger for this class
     */
    private static final Logger logger = Logger.getLogger(HeadsetInterfaceJabraImpl.class);

    /**
     * The device logger for logging headset behaviour
     */
    private static final Logger deviceLogger = Logger.getLogger("jitsi.DeviceLogger");

    /**
     * The application ID that is passed to the Jabra library before it is used.
     */
    private static final String jabraAppID = "YOUR_JABRA_APP_ID";

    /**
     * The sub directory of the Accession logs dir where the Jabra SDK will place logs
     */
    private static final String JABRA_LOG_FOLDER = "JabraSDK";

    /**
     * The length of time that will be spent waiting for notifications from the headset
     * that a requested state change has been made.
     */
    private static final int ACK_TIMEOUT = 2000;

    /**
     * The maximum number of devices that the Jabra SDK can support
     */
    private static final int MAX_DEVICES = 10;

    /**
     * Time to wait after hanging up before allowing the Jabra headset to get a new lock
     * (to be used for a new call). This allows defensive programming against code that may
     * be hanging up and using a new call immediately. Without a temporal restriction, this
     * can result in the new call failing to register and hence won't respond to the
     * headset.
     */
    private static final int WAIT_TIME_AFTER_HANG_UP = 750;

    /**
     * Flag used to indicate whether the Jabra SDK lock has been acquired. All methods
     * sending instructions to the Jabra library via JNA must ensure that a lock has been
     * aquired before calling the instructions.
     */
    private boolean deviceLocked = false;

    /**
     * The value that will be sent to the Jabra headset to indicate true.
     */
    private static final byte JNA_TRUE = (byte)1;

    /**
     * The value that will be sent to the Jabra headset to indicate false.
     */
    private static final byte JNA_FALSE = (byte)0;

    /**
     * The path that logs are stored in
     */
    private String logPath = null;

    /**
     * The ID of the Jabra device that has most recently been specified by Accession to
     * be used as a headset.
     */
    private short deviceID = -1;

    /**
     * Callback that will be invoked on button presses of volume/mute and call/hangup.
     */
    private final ButtonPressCallback mButtonPressCallback =
            new ButtonPressCallback();

    /**
     * Empty RawHIDInDataButtonCallback in order to satisfy parameters to JabraApi.
     * Unused.
     */
    private final ButtonInDataRawHidCallback mDummyButtonInDataRawHidCallback =
            new ButtonInDataRawHidCallback();

    /**
     * Callback that will be invoked when a Jabra headset is attached to the system.
     * Used by Accession for user education purposes (notifying the user that the headset
     * is attached).
     */
    private final JabraApi.DeviceAttachedFunc mDeviceAttachedCallback =
            new DeviceAttachedCallback();

    /**
     * Callback invoked when a Jabra headset is removed; it only logs the removal.
     */
    private final DeviceRemovedCallback mDummyDeviceRemovedCallback =
            new DeviceRemovedCallback();

    /**
     * Empty mFirstScanForDevicesDoneCallback in order to satisfy parameters of JabraApi.
     * Unused.
     */
    private final FirstScanForDevicesDoneCallback
            mDummyFirstScanForDevicesDoneCallback = new FirstScanForDevicesDoneCallback();

    /**
     * Button press callback implementation
     */
    private class ButtonPressCallback implements JabraApi.ButtonInDataTranslatedFunc
    {
        /**
         * The library calls this for every translated button event. Events from any device other
         * than the selected deviceID are only logged, so a second attached headset cannot drive
         * calls.
         */
        public void invoke(short deviceID, int translatedInData, byte buttonInData)
        {
            if (deviceID == HeadsetInterfaceJabraImpl.this.deviceID)
            {
                if (translatedInData == JabraApi.Jabra_HidInput.Mute)
                {
                    deviceLogger.debug("Data received from Jabra Headset. Headset mute" +
                            " status set to " + buttonInData);

                    // Any non-zero byte counts as muted and 0 as unmuted.
                    boolean mute = buttonInData != 0;
                    // An event that matches a mute request this class recently sent is the headset
                    // confirming that request. It is dropped here rather than reported to
                    // listeners as a user action.
                    boolean isAck = isReceivedMuteEventAnAck(mute);
                    if (!isAck)
                    {
                        // Passing isAck true keeps this echo of a user press from being recorded
                        // as a new outgoing request.
                        setMicrophoneMute(mute, true);
                        notifyListenersHeadsetMuteChanged(mute);
                    }
                    else
                    {
                        deviceLogger.debug("Not forwarding event to listeners as this " +
                                "is an ack");
                    }
                }
                else if (translatedInData == JabraApi.Jabra_HidInput.OffHook)
                {
                    deviceLogger.debug("Data received from Jabra Headset. Headset " +
                            "offhook status set to " + buttonInData);

                    // Non-zero means the headset went off-hook (a call was taken); 0 means it hung
                    // up.
                    boolean inCall = buttonInData != 0;
                    boolean isAck = isReceivedInCallEventAnAck(inCall);
                    if (!isAck)
                    {
                        // With isAck true no lock is taken, so this reaches the device only if the
                        // lock is already held. With inCall false it still releases the lock and
                        // sleeps WAIT_TIME_AFTER_HANG_UP on this callback thread.
                        setInCall(inCall, true);
                        if (inCall)
                        {
                            // When a call is answered from the headset, the active call's mute
                            // state is pushed so the headset indicator matches the call.
                            setMicrophoneMute(HeadsetManagerActivator.getHeadsetManager()
                                    .getActiveCallMuteState());
                        }

                        notifyListenersHeadsetCallButtonPressed(inCall);
                    }
                    else
                    {
                        deviceLogger.debug("Not forwarding event to listeners as this " +
                                "is an ack");
                    }
                }
                else if (translatedInData == JabraApi.Jabra_HidInput.RejectCall)
                {
                    deviceLogger.debug("Data received from Jabra Headset. Headset" +
                            " rejecting incoming call:  " + buttonInData);
                    // A reject is handled like a hang-up. The headset goes back on-hook, the lock
                    // is released, and the pause of WAIT_TIME_AFTER_HANG_UP runs before listeners
                    // are told.
                    setInCall(false, true);
                    notifyListenersHeadsetRejectedCall();
                }
                else
                {
                    deviceLogger.debug("Not handling Jabra button press with " +
                            "Jabra_HidInput value: " + translatedInData + " and " +
                            "buttonInData: " + buttonInData);
                }
            }
            else
            {
                deviceLogger.debug("Not handling Jabra button press with " +
                        "Jabra_HidInput value: " + translatedInData + " and " +
                        "buttonInData: " + buttonInData + " because " + deviceID + " is" +
                        " not active device " +
                        HeadsetInterfaceJabraImpl.this.deviceID);
            }
        }
    }

    /**
     * Empty RawHIDInDataButtonCallback in order to satisfy parameters to JabraApi.
     * Unused.
     */
    private class ButtonInDataRawHidCallback implements JabraApi.ButtonInDataRawHidFunc
    {
        public void invoke(short deviceID, short usagePage, short usage, byte buttonInData)
        {
            // Intentionally left blank
        }
    }

    /**
     * Empty mFirstScanForDevicesDoneCallback in order to satisfy parameters of JabraApi.
     * Unused.
     */
    private class FirstScanForDevicesDoneCallback implements
            JabraApi.FirstScanForDevicesDoneFunc
    {
        public void invoke()
        {
            // Intentionally left blank
        }
    }

    /**
     * Callback invoked when a Jabra headset is removed; it only logs the removal.
     */
    private class DeviceRemovedCallback implements JabraApi.DeviceRemovedFunc
    {
        public void invoke(short deviceID)
        {
            deviceLogger.debug("Jabra headset with ID " + deviceID + " removed.");
        }
    }

    /**
     * Callback that will be invoked when a Jabra headset is attached to the system.
     * Used by Accession for user education purposes (notifying the user that the headset
     * is attached).
     */
    private class DeviceAttachedCallback implements JabraApi.DeviceAttachedFunc
    {
        /**
         * Only the name is forwarded and no ID is stored, so attaching a headset never selects it;
         * selection happens only through setHeadset.
         */
        public void invoke(JabraApi.Jabra_DeviceInfo.ByValue deviceInfo)
        {
            deviceLogger.debug("Jabra headset added: " + deviceInfo.deviceName);
            notifyListenersHeadsetAdded(deviceInfo.deviceName);
        }
    }

    /**
     * Constructor. Initialises the JabraApi, prepares for logging and configures timeout
     * for waiting for an acknowledgement from the headset after a request to change state
     * is made.
     * @param logEnabled Used to specify whether logging is enabled.
     * @param logDir The directory that logs should be stored in.
     */
    public HeadsetInterfaceJabraImpl(boolean logEnabled, String logDir)
    {
        // Must set Application ID before using any library function
        JabraApi.INSTANCE.Jabra_SetAppID(jabraAppID);

        // The callbacks are kept in final fields because JNA callbacks handed to native code must
        // stay strongly reachable. A collected callback would leave the library holding an invalid
        // function pointer. The raw HID and first-scan callbacks do nothing, but a callback object
        // is still passed for each.
        int rc = JabraApi.INSTANCE.Jabra_InitializeV2(mDummyFirstScanForDevicesDoneCallback,
                mDeviceAttachedCallback, mDummyDeviceRemovedCallback,
                mDummyButtonInDataRawHidCallback, mButtonPressCallback, JNA_FALSE, 0);

        // Configure cloud logging
        JabraApi.INSTANCE.Jabra_ConfigureLogging(
                JabraApi.Jabra_Logging.Cloud, JNA_FALSE);
        if (logEnabled)
        {
            // Configure local logging if that is required
            JabraApi.INSTANCE.Jabra_ConfigureLogging(
                    JabraApi.Jabra_Logging.Local, JNA_TRUE);
        }
        // For example, logDir "/var/log/app" gives "/var/log/app/JabraSDK" where the separator is
        // '/'. The path is only computed here; nothing here creates the folder.
        logPath = logDir + File.separator + JABRA_LOG_FOLDER;

        // Set ack timeout length.
        ackTrackerManager.setAckTimeout(ACK_TIMEOUT);

        deviceLogger.debug("Jabra library initialised: " + (rc != 0));
    }

    /**
     * Releases the device lock when this object is finalized.
     */
    @Override
    public void finalize()
    {
        // releaseLock does nothing when deviceLocked is false, so this is harmless after a hang-up
        // has already released the lock.
        releaseLock();
    }

    /**
     * Mute or un-mute the microphone on the Jabra headset.
     * @param mute Is a value of true to set the mute state to mute, a value of false to
     *             set it to unmuted.
     */
    @Override
    public void setMicrophoneMute(boolean mute)
    {
        // This is a request from the application side, so isAck is false and the ack tracker is
        // told to expect the headset's echo.
        setMicrophoneMute(mute, false);
    }

    /**
     * Mutes or unmutes the microphone.
     * @param mute The new mute state.
     * @param isAck Should be set to true if the method is being called in response to
     *              an event being received from the Jabra headset, as this indicates
     *              that the event conveys information about a change to the Headset
     *              state that has already been made (the 'acknowledgement event,' not
     *              a request to change the mute state).
     */
    private void setMicrophoneMute(boolean mute, boolean isAck)
    {
        // Mute never takes the lock itself. It only reaches the device while an earlier ringing or
        // call-state request still holds the lock.
        if (deviceLocked)
        {
            int rc = JabraApi.INSTANCE.Jabra_SetMute(deviceID, mute ?
                    JNA_TRUE : JNA_FALSE);

            if (rc == 0)
            {
                deviceLogger.debug("Headset microphone mute set to: " +
                        (mute ? JNA_TRUE : JNA_FALSE));

                if (!isAck)
                {
                    logger.debug("Notifying ack tracker that the mute request was" +
                            " sent");
                    // The request is recorded only after the library accepted it (rc 0). A failed
                    // request therefore leaves no pending ack that could swallow a real button
                    // press.
                    muteRequestSent(mute);
                }
            }
            else
            {
                deviceLogger.debug("Failed to set headset microphone mute to: "
                        + mute);
            }
        }
        else
        {
            deviceLogger.debug("Headset not locked. Cannot mute headset");
        }
    }

    /**
     * Allows setting of the Ringing and InCall states in a single call.
     * @param isRinging The new ringing state.
     * @param inCall The new call state.
     */
    @Override
    public void setRingingAndInCallStates(boolean isRinging, boolean inCall)
    {
        // Ringing is applied first, then the call state. Whenever inCall is false, this ends with
        // the lock released and a pause of WAIT_TIME_AFTER_HANG_UP.
        setRinging(isRinging);
        setInCall(inCall);
    }

    /**
     * Rings or stops the ringing operation of the Jabra headset.
     * @param ring The new ringing state.
     */
    private void setRinging(boolean ring)
    {
        // Must be set before locking device in case device state is updated asynchronously
        if (ring)
        {
            // Reset in call if ringing is being set to true.
            setInCall(false);
        }

        // The lock is taken after the reset above, because setInCall(false) releases it.
        getLock();

        if (deviceLocked)
        {
            int rc = JabraApi.INSTANCE.Jabra_SetRinger(deviceID, ring ?
                    JNA_TRUE : JNA_FALSE);

            if (rc == 0)
            {
                deviceLogger.debug("Headset ringing state set to: " +
                        (ring ? JNA_TRUE : JNA_FALSE));
            }
            else
            {
                deviceLogger.debug("Failed to set headset ringing state to: "
                        + ring);
            }
        }
        else
        {
            deviceLogger.debug("Headset not locked. Cannot set ring state");
        }
    }

    /**
     * Put the headset in a call state.
     * @param inCall If set to true, the headset will be put into an in call state. If
     *               set to false it will return to the idle state.
     */
    private void setInCall(boolean inCall)
    {
        setInCall(inCall, false);
    }

    /**
     * Puts the headset in call state.
     * @param inCall The new in call state.
     * @param isAck Should be set to true if the method is being called in response to
     *              an event being received from the Jabra headset, as this indicates
     *              that the event conveys information about a change to the Headset
     *              state that has already been made (the 'acknowledgement event,' not
     *              a request to change the in call state).
     */
    private void setInCall(boolean inCall, boolean isAck)
    {
        // Acks come from the headset itself and take no lock, so an echo is applied to the device
        // only while a lock is already held.
        if (!isAck)
        {
            getLock();
        }

        if (deviceLocked)
        {
            int rc = JabraApi.INSTANCE.Jabra_SetOffHook(deviceID,
                    inCall ? JNA_TRUE : JNA_FALSE);

            if (rc == 0)
            {
                deviceLogger.debug("Headset in call: " +
                        (inCall ? JNA_TRUE : JNA_FALSE));

                // Going on-hook also clears mute through the public overload, which registers a
                // mute request with the ack tracker.
                if (inCall == false)
                {
                    // Cancel mute as calls cannot be made in the idle state
                    // (in Windows)
                    setMicrophoneMute(false);
                }

                if (!isAck)
                {
                    logger.debug("Notifying ack tracker that the in call request was " +
                            "sent");
                    inCallRequestSent(inCall);
                }
            }
            else
            {
                deviceLogger.debug("Failed to set headset call state: " + inCall);
            }
        }
        else
        {
            deviceLogger.debug("Headset not locked. Cannot set call state");
        }

        // This runs even when the device was not locked or the request failed. Every on-hook
        // request therefore ends with the lock released and the calling thread blocked for
        // WAIT_TIME_AFTER_HANG_UP (750 ms).
        if (inCall == false)
        {
            // Call finished, release lock
            releaseLock();

            // Give the headset time to reset if a call is hung up and another is
            // started immediately. If this is not addressed then next time the
            // Headset switches to the call state the new call may not be
            // recognised as an Accession call.
            // Operations that run within this time will have no effect as the
            // headset still thinks it is idle.
            try
            {
                Thread.sleep(WAIT_TIME_AFTER_HANG_UP);
            }
            catch (InterruptedException exc)
            {
                deviceLogger.debug("Failed to sleep to allow Headset to reset to idle." +
                        " Headset may not notify Accession of button presses for the " +
                        "next call if started too quickly");
            }
        }
    }

    /**
     * Retrieves a lock for the Headset so that operations can be sent to it.
     */
    private void getLock()
    {
        // This is also called when deviceID is -1. Any return code other than Return_Ok leaves
        // deviceLocked false, so later requests are skipped and only logged.
        int rc = JabraApi.INSTANCE.Jabra_GetLock(deviceID);

        if (rc == JabraApi.Jabra_ReturnCode.Return_Ok)
        {
            deviceLocked = true;
            deviceLogger.debug("Acquired lock for device " + deviceID);
        }
        else if (rc == JabraApi.Jabra_ReturnCode.Device_Unknown)
        {
            deviceLocked = false;
            deviceLogger.debug("Failed to acquire lock. Unknown device: " + deviceID);
        }
        else // Device probably already locked
        {
            deviceLocked = false;
            deviceLogger.debug("Failed to acquire lock for device " + deviceID);
        }
    }

    /**
     * Releases the lock on a Headset device.
     */
    private void releaseLock()
    {
        // The guard means repeated calls (hang-up, device switch, finalize) release the library
        // lock at most once per acquisition. The return code of Jabra_ReleaseLock is ignored, and
        // deviceLocked is cleared in any case.
        if (deviceLocked)
        {
            deviceLogger.debug("Released lock for device " + deviceID);
            JabraApi.INSTANCE.Jabra_ReleaseLock(deviceID);
            deviceLocked = false;
        }
    }

    /**
     * Attempts to set the Headset to use based on the parameters passed to the method.
     * @param headsetToUse The headset that should be used.
     * @return True if the headset was set successfully (or was already set as the
     * current headset). False if the headset could not be used.
     */
    @Override
    public boolean setHeadset(Device headsetToUse, HeadsetManagerService.HeadsetState headsetState)
    {
        // Must set deviceID before getting the lock or the lock will not be obtained
        // correctly.
        short newDeviceID = getJabraDeviceID(headsetToUse);
        // On a device switch the lock moves with it: it is released on the old ID and retaken on
        // the new one only if it was held before. Pending acks are discarded because they refer to
        // the old device.
        if (newDeviceID != deviceID)
        {
            boolean deviceWasLocked = deviceLocked;

            if (deviceWasLocked)
            {
                releaseLock();
            }

            // deviceID must change between the release and the get, since both act on whatever
            // deviceID holds at the time.
            deviceID = newDeviceID;
            ackTrackerManager.resetAckTrackers();

            if (deviceWasLocked)
            {
                getLock();
            }

            deviceLogger.debug("Jabra headset with ID " + deviceID + " selected.");
        }

        // With no matching device (-1), no state is pushed and false is returned. deviceID then
        // stays -1, so a later call with another unmatched device skips the switch block.
        if (deviceID != -1)
        {
            // The full state is replayed so a newly selected headset matches the current call.
            // With inCall false this releases the lock and pauses for WAIT_TIME_AFTER_HANG_UP.
            setRingingAndInCallStates(headsetState.getRingingState(),
                    headsetState.getInCallState());
            setMicrophoneMute(headsetState.getMuteState());

        }

        return (deviceID != -1);
    }

    /**
     * Returns the Jabra device ID of headsetToSearch.
     * @param headsetToSearch The device to find to ID for.
     * @return The Jabra ID of headsetToSearch, -1 if it is not registered with Jabra.
     */
    private static short getJabraDeviceID(Device headsetToSearch)
    {
        // TODO Find a better way to do matching of devices. Currently uses name, this
        // is not ideal. For example, one Jabra device that is capable of receving input
        // from two physical headsets shows up as two devices to Jabra but the
        // Accession interface cannot tell the difference as the devices can take the
        // same name.
        int[] count = new int[]{MAX_DEVICES};
        // The library fills at most count[0] entries and writes back the number found, so the
        // array must hold MAX_DEVICES entries.
        JabraApi.Jabra_DeviceInfo[] attachedDevices =
                new JabraApi.Jabra_DeviceInfo[MAX_DEVICES];
        JabraApi.INSTANCE.Jabra_GetAttachedJabraDevices(count, attachedDevices);

        deviceLogger.debug("Current attached devices according to Jabra:");
        for (JabraApi.Jabra_DeviceInfo device : attachedDevices)
        {
            deviceLogger.debug(device.deviceID + ": " + device.deviceName);
        }

        short jabraID = -1;

        // Loop through all devices Jabra has told us are connected, this may be
        // more devices that are currently connected
        for (int i = 0; i < count[0]; ++i)
        {
            JabraApi.Jabra_DeviceInfo currentDevice = attachedDevices[i];

            // This is a substring match, and the first listed device whose name appears in the
            // system name wins. For example, "Headset (ABC)" matches a device named "ABC". Two
            // devices with the same name always resolve to the first one listed.
            if (headsetToSearch.getName().contains(currentDevice.deviceName))
            {
                jabraID = currentDevice.deviceID;
                break;
            }
        }

        if (jabraID == -1)
        {
            deviceLogger.debug("Could not find a corresponding Jabra headset with name like: "
                    + headsetToSearch.getName());
        }

        return jabraID;
    }

    /**
     * Returns the path where the Jabra SDK logs will be stored, reading from the
     * Accession logs location.
     * @return The full path where the Jabra SDK will log to.
     */
    @Override
    public String getLogPath() {
        return logPath;
    }
}
