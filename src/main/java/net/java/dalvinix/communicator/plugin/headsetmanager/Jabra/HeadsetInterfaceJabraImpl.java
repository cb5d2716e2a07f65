package net.java.dalvinix.communicator.plugin.headsetmanager.Jabra;

import java.io.File;

import net.java.dalvinix.communicator.plugin.headsetmanager.AbstractHeadsetInterface;
import net.java.dalvinix.communicator.plugin.headsetmanager.HeadsetManagerActivator;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.neomedia.device.Device;
import org.jitsi.util.OSUtils;

/**
 * Class to interface with Jabra's API.
 */
public class HeadsetInterfaceJabraImpl extends AbstractHeadsetInterface
{
    private static final Logger logger =
            Logger.getLogger(HeadsetInterfaceJabraImpl.class);

    private static final Logger deviceLogger =
            Logger.getLogger("jitsi.DeviceLogger");

    /**
     * Jabra app identifier. This ID is issued by Jabra and is app specific that
     * allows access to Jabra SDK.
     */
    private static final String jabraAppID =
        "YOUR_JABRA_APP_ID";

    /**
     * Folder name in Logging Utils to log Jabra SDK logs
     */
    private static final String JABRA_LOG_FOLDER = "JabraSDK";

    /**
     * The duration of time to wait for Jabra to send link events for
     * state changes before resending the state change command.
     */
    private static final int ACK_TIMEOUT = 1000;

    /**
     * The maximum number of Jabra devices that can be attached.
     */
    private static final int MAX_DEVICES = 10;

    /**
     * The duration of time to wait while a device's state is being reset when
     * it sends a hang up command.
     */
    private static final int WAIT_TIME_AFTER_HANG_UP = 750;

    /**
     * Boolean to indicate whether this instance is interacting with a device.
     */
    private boolean deviceLocked = false;

    // Integer values passed to the Jabra SDK in place of Java booleans.
    private static final int JNA_TRUE = 1;
    private static final int JNA_FALSE = 0;

    /**
     * The log path Jabra will make use of.
     */
    private String logPath = null;

    /**
     * The device ID that is currently being used.
     */
    private short deviceID = -1;

    // Jabra Callback objects.
    // *NOTE*: JNA requires a reference to be kept for these objects so they
    // do not get 'garbage collected' and so can be used when the native library
    // expects them.

    /**
     * Callback for Jabra button presses.
     */
    private final ButtonPressCallback mButtonPressCallback =
                                               new ButtonPressCallback();
    /**
     * Dummy callback for raw Jabra button data.
     */
    private final ButtonInDataRawHidCallback mDummyButtonInDataRawHidCallback =
                                               new ButtonInDataRawHidCallback();
    /**
     * Callback for Jabra device attachments. Used to detect which devices are
     * available for a user to select.
     */
    private final JabraApi.DeviceAttachedFunc mDeviceAttachedCallback =
                                               new DeviceAttachedCallback();
    /**
     * Callback for Jabra device removed events.
     */
    private final DeviceRemovedCallback mDummyDeviceRemovedCallback =
                                               new DeviceRemovedCallback();
    /**
     * Dummy callback for Jabra first scan end.
     */
    private final FirstScanForDevicesDoneCallback
                                             mDummyFirstScanForDevicesDoneCallback
                                         = new FirstScanForDevicesDoneCallback();

    /**
     * Constructor for this class. Will initialise Jabra API with the App ID
     * already granted by Jabra.
     * @param logPrefs set to enable (<code>true</code>) or
               disable (<code>false</code>) Jabra logging.
     * @param logDir the parent directory to place Jabra logs
     */
    public HeadsetInterfaceJabraImpl(boolean logPrefs, String logDir)
    {
        // The app ID is set before Jabra_Initialize. The two trailing zeros are the useCloudLookup
        // and threadID arguments.
        JabraApi.INSTANCE.Jabra_SetAppID(jabraAppID);
        int rc = JabraApi.INSTANCE.Jabra_Initialize(mDummyFirstScanForDevicesDoneCallback,
                                                                          mDeviceAttachedCallback,
                                                                          mDummyDeviceRemovedCallback,
                                                                          mDummyButtonInDataRawHidCallback,
                                                                          mButtonPressCallback,
                                                                          0,
                                                                          0);
        // Cloud logging is configured on every construction. Local logging is added only when
        // logPrefs is true. Both use level 0.
        JabraApi.INSTANCE.Jabra_ConfigureLogging(JabraApi.Jabra_Logging.Cloud,
                                                 0);
        if (logPrefs)
        {
            // Enable local logging
            JabraApi.INSTANCE.Jabra_ConfigureLogging(
                                               JabraApi.Jabra_Logging.Local, 0);
        }

        // For example, logDir "/var/log/app" gives "/var/log/app/JabraSDK" with the Unix
        // separator.
        logPath = logDir + File.separator + JABRA_LOG_FOLDER;
        ackTrackerManager.setAckTimeout(ACK_TIMEOUT);

        // The return code of Jabra_Initialize is only logged, and construction carries on whatever
        // its value.
        deviceLogger.debug("Jabra library initialised: " + (rc != 0));
    }

    /**
     * Runs only if the garbage collector finalizes this object, and Java gives no guarantee of
     * when that happens.
     */
    @Override
    public void finalize()
    {
        // Ensure that the lock is released.
        // Note: if the lock has already been released, releaseLock()
        // does nothing.
        releaseLock();
    }

    @Override
    public void setMicrophoneMute(boolean mute)
    {
        // Requests through this method are treated as not being
        // acknowledgements from the headset.
        setMicrophoneMute(mute, false);
    }

    /**
     * Method to set microphone mute status of a device.
     *
     * @param mute If true, the mute microphone button will be active on the
     * headset and in user interface.
     * @param isAck A boolean to indicate whether this mute state set
     * originates from headset and is an acknowledgement to an earlier request
     * that was sent, or whether it originates in some other way.
     */
    private void setMicrophoneMute(boolean mute, boolean isAck)
    {
        // No lock is taken here. Once a hang-up has released the lock, mute requests are dropped
        // and only logged.
        if(deviceLocked)
        {
            // Passing data to headset to toggle microphone mute.
            int rc =
                JabraApi.INSTANCE.Jabra_SetMute(deviceID,
                        mute ? JNA_TRUE : JNA_FALSE);
            if (rc == JabraApi.Jabra_ReturnCode.Return_Ok)
            {
                deviceLogger.debug("Headset microphone mute set to: " +
                                                   (mute ? JNA_TRUE : JNA_FALSE));

                // Only requests that start in the app are reported to the ack tracker. A mute
                // echoed from the headset (isAck) is not, so it is never counted as an outstanding
                // request.
                if (!isAck)
                {
                    logger.
                 debug("Notifying ack tracker that the mute request was sent");
                    muteRequestSent(mute);
                }
            }
            else
            {
                deviceLogger.debug("Failed to set headset microphone mute to: " +
                                                                          mute);
            }
        }
        else
        {
            deviceLogger.debug("Headset not locked. Cannot mute headset");
        }
    }

    /**
     * Ringing is set first and in-call second, so the in-call state is the last one written.
     * setRinging(true) itself goes through setInCall(false), which releases the lock and sleeps
     * before the ring starts.
     */
    @Override
    public void setRingingAndInCallStates(boolean ringing, boolean inCall)
    {
        setRinging(ringing);
        setInCall(inCall);
    }

    /**
     * Method to set ringing active state of a device.
     *
     * @param ringing If true, the allow the ringing state in user interface
     * (typically displayed on the headset visually).
     */
    private void setRinging(boolean ringing)
    {
        // setInCall(false) releases the lock and blocks for WAIT_TIME_AFTER_HANG_UP (750 ms), so
        // starting a ring always costs that delay. The lock is taken again just below.
        if (ringing)
        {
            // If about to ring, ensure that we are not currently in a call.
            setInCall(false);
        }

        // Always get a lock when attempting to ring a headset.
        getLock();

        if (deviceLocked)
        {
            int status =
                JabraApi.INSTANCE.Jabra_SetRinger(deviceID,
                        ringing ? JNA_TRUE : JNA_FALSE);
            if (status == JabraApi.Jabra_ReturnCode.Return_Ok)
            {
                deviceLogger.debug("Headset ringing state set to: " +
                                                   (ringing ? JNA_TRUE : JNA_FALSE));
            }
            else
            {
                deviceLogger.debug("Failed to set headset ringing state to: " +
                                                                      ringing);
            }
        }
        else
        {
            deviceLogger.debug("Headset not locked. Cannot set ring state");
        }
    }

    /**
     * Method to set call active state of a device.
     *
     * @param offHook If true, the Jabra button sequence for a call active
     * state with offHook will be sent to the headset.
     */
    private void setInCall(boolean offHook)
    {
        // Requests through this method are treated as not being
        // acknowledgements from the headset.
        setInCall(offHook, false);
    }

    /**
     * Method to set call active state of a device.
     *
     * @param offHook If true, the Jabra button sequence for a call active
     * state with offHook will be sent to the headset.
     * @param isAck A boolean to indicate whether this in call state set
     * originates from headset and is an acknowledgement to an earlier request
     * that was sent, or whether it originates in some other way.
     */
    private void setInCall(boolean offHook, boolean isAck)
    {
        // An ack comes from the headset's own button press, so no lock is requested for it. It
        // only reaches the device if the lock is still held.
        if (!isAck)
        {
            // Always get a lock when attempting to set the in call state, in
            // case the lock was previously released.
            getLock();
        }

        if (deviceLocked) // Should be locked to Accession if not acknowledgement
        {
            // Passing data to headset (sending button press data) to set active
            // calling.
            int success =
                JabraApi.INSTANCE.Jabra_SetOffHook(deviceID,
                        offHook ? JNA_TRUE : JNA_FALSE);
            if (success == JabraApi.Jabra_ReturnCode.Return_Ok)
            {
                deviceLogger.debug("Headset in call: " +
                                                      (offHook ? JNA_TRUE : JNA_FALSE));

                // Mute is cleared on hang-up while the lock is still held. releaseLock runs
                // afterwards, and once unlocked setMicrophoneMute would drop the request. This
                // path reports a mute request to the ack tracker even when the hang-up was itself
                // an ack.
                if (!offHook)
                {
                    setMicrophoneMute(false);
                }

                if (!isAck)
                {
                    logger.
                 debug("Notifying ack tracker that the in call request was sent");
                    inCallRequestSent(offHook);
                }
            }
            else
            {
                deviceLogger.debug("Failed to set headset call state: " + offHook);
            }
        }
        else
        {
            deviceLogger.debug("Headset not locked. Cannot set call state");
        }

        // Runs for every hang-up, including acks and rejected calls, whether or not
        // Jabra_SetOffHook succeeded. The sleep blocks the calling thread, which for headset
        // events is the thread the native library calls back on.
        if (!offHook)
        {
            // Releasing the lock on the device to allow other applications to
            // interact with the device.
            releaseLock();

            // Add in a small delay after closing a device to allow the headset
            // to reset its state.
            try
            {
                Thread.sleep(WAIT_TIME_AFTER_HANG_UP);
            }
            catch (InterruptedException e)
            {
                deviceLogger.debug("Failed to sleep to allow Headset to reset to idle. " +
                                                                        "Headset may not notify Accession of button presses for the " +
                                                                      "next call if started too quickly");
            }
        }
    }

    /**
     * Return path Jabra logs to.
     *
     * @return Path Jabra logs to.
     */
    @Override
    public String getLogPath()
    {
        return logPath;
    }

    /**
     * Method to take out a lock to the USB device.
     * The lock is only requested from Jabra on Mac; on other platforms the
     * device is treated as locked.
     */
    private void getLock()
    {
        int success = JabraApi.Jabra_ReturnCode.Return_Ok;
        // Off Mac no native lock is requested, so the device counts as locked even when deviceID
        // is -1.
        if (OSUtils.IS_MAC)
        {
            success = JabraApi.INSTANCE.Jabra_GetLock(deviceID);
        }

        // Device_Unknown and every other failure code both leave deviceLocked false. Only the log
        // message differs.
        if (success == JabraApi.Jabra_ReturnCode.Return_Ok)
        {
            deviceLocked = true;
            deviceLogger.debug("Acquired lock for device " + deviceID);
        }
        else if (success == JabraApi.Jabra_ReturnCode.Device_Unknown)
        {
            deviceLocked = false;
            deviceLogger.debug("Failed to acquire lock. Unknown device: " +
                                                                    deviceID);
        }
        else
        {
            deviceLocked = false;
            deviceLogger.debug("Failed to acquire lock for device " +
                                                                   deviceID);
        }
    }

    /**
     * Method to release a lock to the USB device. The lock is only released
     * through Jabra on Mac.
     */
    private void releaseLock()
    {
        // The return code of Jabra_ReleaseLock is ignored, and the flag is cleared whatever it is.
        if(deviceLocked)
        {
            deviceLogger.debug("Released lock for device " + deviceID);

            if (OSUtils.IS_MAC)
            {
                JabraApi.INSTANCE.Jabra_ReleaseLock(deviceID);
            }

            deviceLocked = false;
        }
    }

    @Override
    public boolean setHeadset(Device headsetToUse,
                                       HeadsetManagerService.HeadsetState headsetState)
    {
        // -1 means no attached Jabra device matched the name.
        short newDeviceID = getJabraDeviceID(headsetToUse);

        // When the ID is unchanged, the lock and the ack trackers are left alone, and only the
        // states below are sent again.
        if (newDeviceID != deviceID)
        {
            boolean deviceWasLocked = deviceLocked;

            // Ensure that the old device is released, so it can be used by
            // another application.
            if(deviceWasLocked)
            {
                releaseLock();
            }

            deviceID = newDeviceID;
            // Outstanding acks refer to the old device, so they are dropped before any state is
            // sent to the new one.
            ackTrackerManager.resetAckTrackers();

            // Lock the new device only if the previous device was locked.
            if(deviceWasLocked)
            {
                getLock();
            }

            deviceLogger.debug("Jabra headset with ID " + deviceID + " selected.");
        }

        if (deviceID != -1)
        {
            // Set states on the device, so can update the headset if, for
            // example, the user removes and reseats the headset while in a
            // call.
            setRingingAndInCallStates(headsetState.getRingingState(),
                headsetState.getInCallState());
            // Mute is applied after the call state. When inCall is false, setInCall has already
            // cleared mute and released the lock, so this request is then dropped.
            setMicrophoneMute(headsetState.getMuteState());
        }

        // True only when a Jabra device matching the name was found.
        return deviceID != -1;
    }

    /**
     * Convert a Device to the Jabra application ID. This may change every time
     * the headset gets plugged in and out.
     *
     * @param headsetToSearch Device with a headset name to be searched for.
     * @return returns -1 if there is no device that has been plugged in or if
     * trying to get a hold of the headset has failed.
     */
    private static short getJabraDeviceID(Device headsetToSearch)
    {
        // count is in/out. It carries the array capacity (10) in and the number of devices found
        // out.
        int[] count = {MAX_DEVICES};
        JabraApi.Jabra_DeviceInfo[] attachedDevices =
            new JabraApi.Jabra_DeviceInfo[MAX_DEVICES];

        JabraApi.INSTANCE.Jabra_GetAttachedJabraDevices(count, attachedDevices);

        deviceLogger.debug("Current attached devices according to Jabra:");
        for (JabraApi.Jabra_DeviceInfo device : attachedDevices)
        {
            deviceLogger.debug(device.deviceID + ": " + device.deviceName);
        }

        short jabraID = -1;

        // Only the first count[0] entries are read as found devices.
        for (int i = 0; i < count[0]; i++)
        {
            JabraApi.Jabra_DeviceInfo currentDevice = attachedDevices[i];

            // Use the first Jabra device whose name is contained in the
            // name of the device being searched for.
            if (headsetToSearch.getName().contains(currentDevice.deviceName))
            {
                jabraID = currentDevice.deviceID;
                break;
            }
        }

        if (jabraID == -1)
        {
            deviceLogger.debug("Could not find a corresponding Jabra headset with " +
                                                        "name like: " + headsetToSearch.getName());
        }

        return jabraID;
    }

    /**
     * A custom <tt>ButtonInDataTranslatedFunc</tt> that will be called as a
     * callback when Jabra identifies a button press on a Jabra device.
     *
     */
    private class ButtonPressCallback implements JabraApi.ButtonInDataTranslatedFunc
    {
        /**
         * Reimplementation of abstract method, handle any value of jabra
         * usage keys or value so they can be detected and handled.
         */
        @Override
        public void invoke(short deviceID,
                           int translatedInData,
                           int buttonInData)
        {
            // Events from any device other than the selected one are ignored.
            if (deviceID == HeadsetInterfaceJabraImpl.this.deviceID)
            {
                if (translatedInData ==
                    JabraApi.Jabra_HidInput.Mute)
                {
                    deviceLogger.debug("Data received from Jabra Headset. " +
                            "Headset mute status set to " + buttonInData);

                    // Return_Ok is 0, so any non-zero button value means muted: 1 gives true and 0
                    // gives false.
                    boolean mute = buttonInData != JabraApi.Jabra_ReturnCode.Return_Ok;
                    boolean isAck = isReceivedMuteEventAnAck(mute);

                    // An event judged to be an ack of an app request is not forwarded, so a change
                    // the app asked for does not come back as a button press.
                    if (!isAck)
                    {
                        // isAck true keeps this headset-originated change out of the ack tracker.
                        setMicrophoneMute(mute, true);

                        // Notify the listeners that the headsets mute state has changed.
                        notifyListenersHeadsetMuteChanged(mute);
                    }
                    else
                    {
                        deviceLogger.debug("Not forwarding event to listeners as " +
                                                   "this is an ack");
                    }
                }
                else if (translatedInData ==
                         JabraApi.Jabra_HidInput.OffHook)
                {
                    deviceLogger.debug("Data received from Jabra Headset. " +
                            "Headset offhook status set to " + buttonInData);

                    // Same mapping as for mute: any non-zero value means off-hook.
                    boolean inCall = buttonInData != JabraApi.Jabra_ReturnCode.Return_Ok;
                    boolean isAck = isReceivedInCallEventAnAck(inCall);

                    if (!isAck)
                    {
                        setInCall(inCall, true);
                        if (inCall)
                        {
                            // Entering a call sends the active call's mute state to the headset.
                            setMicrophoneMute(HeadsetManagerActivator.getHeadsetManager().
                                                                 getActiveCallMuteState());
                        }

                        // Notify the listeners to action the call button push
                        // depending on the call progress.
                        notifyListenersHeadsetCallButtonPressed(inCall);
                    }
                    else
                    {
                        deviceLogger.debug("Not forwarding event to listeners as " +
                                                   "this is an ack");
                    }
                }
                else if (translatedInData ==
                         JabraApi.Jabra_HidInput.RejectCall)
                {
                    // Handled like an ack, so no lock is requested and nothing is tracked. The
                    // hang-up path still clears mute, releases the lock and sleeps.
                    deviceLogger.debug("Data received from Jabra Headset. " +
                                           "Headset rejecting incoming call:  "
                                           + buttonInData);

                    // Ensure the state of Jabra is updated.
                    setInCall(false, true);

                    // Notify the listeners to stop the ring.
                    notifyListenersHeadsetRejectedCall();
                }
                else
                {
                    deviceLogger.debug("Not handling Jabra button press with " +
                                               "Jabra_HidInput value: " + translatedInData +
                                               " and buttonInData: " + buttonInData);
                }
            }
        }
    }

    /**
     * A callback that is called when Jabra has detected an attached device.
     */
    private class DeviceAttachedCallback implements JabraApi.DeviceAttachedFunc
    {
        /**
         * Callback entry point that handles any attached Jabra device by
         * notifying the listeners.
         *
         * @param deviceInfo info about the new device, ID, name ect.
         */
        @Override
        public void invoke(JabraApi.Jabra_DeviceInfo.ByValue deviceInfo)
        {
            // Only the name is passed on. The device ID is looked up again by name when setHeadset
            // runs.
            deviceLogger.debug("Jabra headset added: " + deviceInfo.deviceName);

            notifyListenersHeadsetAdded(deviceInfo.deviceName);
        }
    }

    /**
     * A callback that is called when Jabra has detected a device was removed.
     * It only logs the removal.
     */
    private class DeviceRemovedCallback implements JabraApi.DeviceRemovedFunc
    {
        /**
         * Callback entry point that handles any removed Jabra device.
         *
         * @param deviceID J API ID of the device that has been removed.
         */
        @Override
        public void invoke(short deviceID)
        {
            // Removal is only logged. deviceID and the lock are left unchanged.
            deviceLogger.debug("Jabra headset with ID " + deviceID + " removed.");
        }
    }

    /**
     * A callback that is called when Jabra has detected all connected devices.
     * A concrete implementation is not used so will be ignored.
     */
    private class FirstScanForDevicesDoneCallback implements JabraApi.FirstScanForDevicesDoneFunc
    {
        /**
         * Callback entry point.
         */
        @Override
        public void invoke()
        {
            // Do nothing
        }
    }

    /**
     * A callback that is called passing in the raw values of buttons.
     * A concrete implementation is not used so this class is a dummy
     * implementation.
     */
    private class ButtonInDataRawHidCallback implements JabraApi.ButtonInDataRawHidFunc
    {
        /**
         * Callback entry point.
         */
        @Override
        public void invoke(short deviceID, short usagePage, short usage,
                int buttonInData)
        {
            // Do nothing
        }
    }
}
