package net.java.dalvinix.communicator.plugin.headsetmanager.Yealink;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.plugin.headsetmanager.AbstractHeadsetInterface;
import net.java.dalvinix.communicator.plugin.headsetmanager.HeadsetManagerActivator;
import net.java.dalvinix.communicator.plugin.headsetmanager.Yealink.YealinkApi.*;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService.HeadsetState;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.neomedia.device.Device;

/**
 * Responsible for notifying listeners when the headset sends an event based on activity on the headset.
 * Responsible for informing the headset of any button presses etc. made in the application.
 */
public class HeadsetInterfaceYealinkImpl extends AbstractHeadsetInterface {

    /**
     * The Logger used by the HeadsetInterfaceYealinkImpl class and its instances for logging output.
     */
    private static final Logger logger = Logger
            .getLogger(HeadsetInterfaceYealinkImpl.class);

    /**
     * Relates only to logs relating to device interaction and diagnostics.
     */
    private static final Logger deviceLogger = Logger.getLogger("jitsi.DeviceLogger");

    /**
     * The Yealink application ID.
     */
    private static final String yealinkAppID = "YOUR_YEALINK_APP_ID";

    private final String logPath;

    private static final String YEALINK_LOG_FOLDER = "YealinkSDK";

    private static final int ACK_TIMEOUT = 1000;

    private static final int WAIT_TIME_AFTER_HANG_UP = 750;
    private final static byte JNA_TRUE = 1;
    private final static byte JNA_FALSE = 0;

    /**
     * JNA holds only a native pointer to each callback. Keeping them in fields of this object
     * stops them being garbage collected while the SDK may still call them.
     */
    private final DeviceAttachedCallback deviceAttachedCallback;
    private final DeviceRemovedCallback deviceRemovedCallback;
    private final ButtonInDataTranslatedFunc buttonPressCallback;
    private final FirstScanForDevicesDoneCallback firstScanForDevicesDoneCallback;
    private final ButtonInDataRawHidCallback buttonInDataRawHidCallback;

    /**
     * -1 means no active device: button events never match it and setHeadset returns false.
     */
    private short deviceID = -1;

    /**
     * These are static, so the last requested headset and state survive and can be re-applied by
     * handlePreviouslySetHeadset once the SDK reports devices.
     */
    private static Device headsetToUse;
    private static HeadsetState headsetState;
    /**
     * 750 * 30 = 22,500 ms, the longest any wait on this object blocks.
     */
    private static final long WAIT_FOR_SDK_TO_LEARN_ABOUT_DEVICES = 750L * 30;

    /**
     * Non-null only until the first scan finishes. Attach callbacks buffer names here meanwhile,
     * and null marks the scan as done.
     */
    private List<String> devicesSeenInFirstScan = new ArrayList<>();

    /**
     * Instantiates a new Headset interface implementation instance.
     *
     * @param logDir the directory that log files should be stored in
     */
    public HeadsetInterfaceYealinkImpl(String logDir) {

        deviceLogger.debug("Yealink implementation starting");

        // The app ID is set before Yealink_Initialize.
        YealinkApi.INSTANCE.Yealink_SetAppID(yealinkAppID);

        this.firstScanForDevicesDoneCallback = new FirstScanForDevicesDoneCallback();
        this.deviceAttachedCallback = new DeviceAttachedCallback();
        this.deviceRemovedCallback = new DeviceRemovedCallback();

        this.buttonInDataRawHidCallback = new ButtonInDataRawHidCallback();
        this.buttonPressCallback = new ButtonPressCallback();

        Yealink_ConfigParamsCloud.ByReference cloudConfigParams = new Yealink_ConfigParamsCloud.ByReference();
        // With network access blocked, no base URLs or proxy are supplied.
        cloudConfigParams.blockAllNetworkAccess = true;
        cloudConfigParams.baseUrlCapabilities = null;
        cloudConfigParams.baseUrlFw = null;
        cloudConfigParams.proxy = null;

        Yealink_ConfigParams configParams = new Yealink_ConfigParams();
        configParams.cloudConfigParams = cloudConfigParams;
        configParams.reserved2 = 0L;

        int rc = YealinkApi.INSTANCE.Yealink_Initialize(this.firstScanForDevicesDoneCallback,
                this.deviceAttachedCallback, this.deviceRemovedCallback, this.buttonInDataRawHidCallback,
                this.buttonPressCallback, configParams);
        // On a nonzero result the constructor blocks for up to 22.5 s, until the first-scan
        // callback (or an attach callback after the scan) calls notify. An interrupt just ends the
        // wait early.
        if (rc != 0) {
            synchronized (this) {
                try {
                    deviceLogger.debug("Waiting for " + WAIT_FOR_SDK_TO_LEARN_ABOUT_DEVICES + "ms for firstscan to complete");
                    this.wait(WAIT_FOR_SDK_TO_LEARN_ABOUT_DEVICES);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        }

        this.logPath = logDir + File.separator + YEALINK_LOG_FOLDER;

        this.ackTrackerManager.setAckTimeout(ACK_TIMEOUT);

        deviceLogger.debug("Yealink library initialised " + (rc != 0));
    }

    @Deprecated
    @Override
    protected void finalize() {
        int rc = YealinkApi.INSTANCE.Yealink_Uninitialize();
        deviceLogger.debug("Uninitialize returned " + rc);
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        setMicrophoneMute(mute, false);
    }

    /**
     * isAck is true when the headset itself reported the change. Only requests that start in the
     * app are registered with the ack tracker.
     */
    private void setMicrophoneMute(boolean mute, boolean isAck) {

        int returnCode = YealinkApi.INSTANCE.Yealink_SetMute(deviceID, mute ? JNA_TRUE : JNA_FALSE);
        // Success is judged by the Return_Ok ordinal, so the enum order must match the SDK's
        // return codes.
        if (returnCode == Yealink_ReturnCode.Return_Ok.ordinal()) {
            deviceLogger.debug("Headset microphone mute set to " + mute);
            // This is called as a result of a Jitsi event, rather than a Yealink event. Therefore we must notify the
            // ack tracker
            if (!isAck) {
                logger.debug("Notifying ack tracker that the mute request was sent");
                this.muteRequestSent(mute);
            }
        } else {
            deviceLogger.debug("Error " + Yealink_ReturnCode.text(returnCode) + " for device ID "
                    + deviceID + " setting headset microphone mute to " + mute);
        }
    }

    @Override
    public void setRingingAndInCallStates(boolean ringing, boolean inCall) {
        // Ringing is set first because setRinging(true) forces off-hook false, and the in-call
        // state then overrides it. Each off-hook false also sleeps 750 ms, so (true, false) blocks
        // for about 1.5 s.
        setRinging(ringing);
        setInCall(inCall);
    }

    private void setRinging(boolean ringing) {

        // When the headset rings, the user should not appear to be in a call
        // otherwise when they press the call button to answer the call, it will
        // be considered an "end call" event.
        if (ringing) {
            setInCall(false);
        }

        int returnCode = YealinkApi.INSTANCE.Yealink_SetRing(deviceID, ringing ? JNA_TRUE : JNA_FALSE);
        if (returnCode == Yealink_ReturnCode.Return_Ok.ordinal()) {
            deviceLogger.debug("Headset ringing state set to " + ringing);
        } else {
            deviceLogger.debug("Error " + Yealink_ReturnCode.text(returnCode) + " for device ID "
                    + deviceID + " setting headset ringing state to " + ringing);
        }
    }

    private void setInCall(boolean offHook) {
        // This is called as a result of a Jitsi event, rather than a Yealink event. Therefore we must notify the
        // ack tracker
        setInCall(offHook, false);
    }

    private void setInCall(boolean offHook, boolean isAck) {

        int returnCode = YealinkApi.INSTANCE.Yealink_SetOffHook(deviceID, offHook ? JNA_TRUE : JNA_FALSE);

        if (returnCode == Yealink_ReturnCode.Return_Ok.ordinal()) {
            deviceLogger.debug("Headset in call " + offHook);

            // Unmute the headset once the call ends
            if (!offHook) {
                // This goes through the public overload, so the unmute is registered with the ack
                // tracker even when this call is itself an ack.
                this.setMicrophoneMute(false);
            }

            // This is called as a result of a Jitsi event, rather than a Yealink event. Therefore we must notify the
            // ack tracker
            if (!isAck) {
                logger.debug("Notifying ack tracker that the in call request was sent");
                this.inCallRequestSent(offHook);
            }
        } else {
            deviceLogger.debug("Error " + Yealink_ReturnCode.text(returnCode) + " for device ID "
                    + deviceID + " when setting headset call state to " + offHook);
        }

        // After hanging up, give the headset a moment to reset to idle before continuing
        if (!offHook) {
            try {
                Thread.sleep(WAIT_TIME_AFTER_HANG_UP);
            } catch (InterruptedException e) {
                deviceLogger.debug("Failed to sleep to allow Headset to reset to idle. Headset may not notify us of button presses " +
                        "for the next call if started too quickly");
            }
        }

    }

    private class ButtonPressCallback implements ButtonInDataTranslatedFunc {

        @Override
        public void invoke(short deviceID, int translatedInData, byte buttonInData) {

            deviceLogger.debug("Button " + Yealink_HidInput.text(translatedInData) + "(" + buttonInData + ") on device " + deviceID);

            // Events from any device other than the active one are only logged.
            if (deviceID == HeadsetInterfaceYealinkImpl.this.deviceID) {

                if (translatedInData == Yealink_HidInput.Mute.ordinal()) {
                    deviceLogger.debug("Data received from Yealink Headset. Headset mute status set to "
                            + buttonInData);
                    boolean mute = buttonInData != 0;
                    // A mute event matching a request sent by the app is its echo and is dropped.
                    // Otherwise the state is mirrored back with isAck true, so no new ack is
                    // expected, and then passed to listeners.
                    boolean isAck = HeadsetInterfaceYealinkImpl.this.isReceivedMuteEventAnAck(mute);
                    if (!isAck) {
                        HeadsetInterfaceYealinkImpl.this.setMicrophoneMute(mute, true);
                        HeadsetInterfaceYealinkImpl.this.notifyListenersHeadsetMuteChanged(mute);
                    } else {
                        deviceLogger.debug("Not forwarding event to listeners as this is an ack");
                    }
                } else if (translatedInData == Yealink_HidInput.OffHook.ordinal()) {
                    deviceLogger.debug("Data received from Yealink Headset. Headset offhook status set to "
                            + buttonInData);

                    boolean inCall = buttonInData != 0;

                    boolean isAck = HeadsetInterfaceYealinkImpl.this.isReceivedInCallEventAnAck(inCall);
                    if (!isAck) {

                        HeadsetInterfaceYealinkImpl.this.setInCall(inCall, true);

                        // When the headset picks up a call, the app's current mute state is pushed
                        // to it.
                        if (inCall) {
                            HeadsetInterfaceYealinkImpl.this.setMicrophoneMute(
                                    HeadsetManagerActivator.getHeadsetManager().getActiveCallMuteState()
                            );
                        }

                        HeadsetInterfaceYealinkImpl.this.notifyListenersHeadsetCallButtonPressed(inCall);
                    } else {
                        deviceLogger.debug("Not forwarding event to listeners as this is an ack");
                    }
                } else if (translatedInData == Yealink_HidInput.Reject.ordinal()) {
                    deviceLogger.debug("Data received from Yealink Headset. Headset rejecting incoming call: "
                            + buttonInData);
                    // Reject events are not checked against the ack tracker; they always reach
                    // listeners.
                    HeadsetInterfaceYealinkImpl.this.setInCall(false, true);
                    HeadsetInterfaceYealinkImpl.this.notifyListenersHeadsetRejectedCall();
                } else {
                    deviceLogger.debug("Not handling Yealink button press with Yealink_HidInput value "
                            + Yealink_HidInput.text(translatedInData) + " and buttonInData "
                            + buttonInData);
                }
            } else {
                deviceLogger.debug("Not handling Yealink button press with Yealink_HidInput value "
                        + Yealink_HidInput.text(translatedInData) + " and buttonInData "
                        + buttonInData + " because " + deviceID + " is not active device "
                        + HeadsetInterfaceYealinkImpl.this.deviceID);
            }
        }
    }

    private class DeviceAttachedCallback implements DeviceAttachedFunc {
        @Override
        public void invoke(Yealink_DeviceInfo.ByValue deviceInfo) {
            int numDevices = YealinkApi.INSTANCE.Yealink_GetAttachedYealinkDeviceNumber();
            deviceLogger.debug("Yealink headset added " + deviceInfo + " making " + numDevices
                    + " attached");

            boolean handleImmediately = true;
            // Names seen before the first scan ends are reported together by
            // FirstScanForDevicesDoneCallback. Afterwards, notify wakes a setHeadset waiting for
            // its device to attach.
            synchronized (HeadsetInterfaceYealinkImpl.this) {
                if (HeadsetInterfaceYealinkImpl.this.devicesSeenInFirstScan != null) {
                    // Let the first scan complete first and notify in one go
                    HeadsetInterfaceYealinkImpl.this.devicesSeenInFirstScan.add(deviceInfo.deviceName);
                    handleImmediately = false;
                } else {
                    HeadsetInterfaceYealinkImpl.this.notify();
                }
            }
            // Listeners are called after the lock is released.
            if (handleImmediately) {
                HeadsetInterfaceYealinkImpl.this.handlePreviouslySetHeadset();
                HeadsetInterfaceYealinkImpl.this.notifyListenersHeadsetAdded(deviceInfo.deviceName);
            }
            // The device info is freed only after its last read.
            YealinkApi.INSTANCE.Yealink_FreeDeviceInfo(deviceInfo);
        }
    }

    private class DeviceRemovedCallback implements DeviceRemovedFunc {
        @Override
        public void invoke(short deviceID) {
            deviceLogger.debug("Yealink headset with ID " + deviceID + " removed");
            if (deviceID == HeadsetInterfaceYealinkImpl.this.deviceID) {
                deviceLogger.debug("Removed active device, so resetting it");
                // Later events from the removed ID are ignored, and the next setHeadset sees a
                // changed ID and resets the ack trackers.
                HeadsetInterfaceYealinkImpl.this.deviceID = -1;
            }
        }
    }

    private class FirstScanForDevicesDoneCallback implements FirstScanForDevicesDoneFunc {
        @Override
        public void invoke() {
            deviceLogger.debug("First scan for devices done");
            List<String> devices = null;
            // Taking the list and nulling it under the lock means the buffered names are reported
            // once, and later attach callbacks report immediately.
            synchronized (HeadsetInterfaceYealinkImpl.this) {
                if (HeadsetInterfaceYealinkImpl.this.devicesSeenInFirstScan != null) {
                    devices = HeadsetInterfaceYealinkImpl.this.devicesSeenInFirstScan;
                    HeadsetInterfaceYealinkImpl.this.devicesSeenInFirstScan = null;
                }
            }
            if (devices != null) {
                for (String deviceName : devices) {
                    HeadsetInterfaceYealinkImpl.this.notifyListenersHeadsetAdded(deviceName);
                }
            }
            // Wake up anyone waiting for the first scan to complete
            synchronized (HeadsetInterfaceYealinkImpl.this) {
                // Wakes the constructor's wait.
                HeadsetInterfaceYealinkImpl.this.notify();
            }
            HeadsetInterfaceYealinkImpl.this.handlePreviouslySetHeadset();
        }
    }

    private void handlePreviouslySetHeadset() {
        // setHeadset takes this same monitor again, which Java allows. It is called only once the
        // device is found, so the callback thread does not wait for it to attach.
        synchronized (HeadsetInterfaceYealinkImpl.this) {
            if (headsetToUse != null && headsetState != null &&
                getYealinkDeviceID(headsetToUse) != -1) {
                setHeadset(headsetToUse, headsetState);
            }
        }
    }

    private class ButtonInDataRawHidCallback implements ButtonInDataRawHidFunc {
        @Override
        public void invoke(short deviceID, short usagePage, short usage, byte buttonInData) {
            deviceLogger.debug("RawHid for " + deviceID + " page " + usagePage + " usage " + usage
                            + " data " + buttonInData);
        }
    }


    /**
     * Searches for the Yealink SDK ID for a headset, from a device name and sets this as the Yealink headset to use
     *
     * @param headsetToUse a headset to use, represented as a Device object
     * @param headsetState a HeadsetState object representing the Yealink headset's various hardware states
     * @return true if a device was found, false if not
     */
    @Override
    public boolean setHeadset(Device headsetToUse, HeadsetState headsetState) {

        deviceLogger.debug("Setting headset " + headsetToUse + " to state " + headsetState);

        // The request is stored before the lookup, so if the first scan has not finished, its
        // callback re-applies it.
        synchronized (this) {
            HeadsetInterfaceYealinkImpl.headsetToUse = headsetToUse;
            HeadsetInterfaceYealinkImpl.headsetState = headsetState;
        }

        short newDeviceID = getYealinkDeviceID(headsetToUse);
        // The wait happens only after the first scan, since before that the first-scan callback
        // calls handlePreviouslySetHeadset itself.
        if (newDeviceID == -1 && this.devicesSeenInFirstScan == null) {
            // Our device may not have been known at initialisation time, but may have been detected right after
            synchronized (this) {
                try {
                    deviceLogger.debug("Waiting for " + WAIT_FOR_SDK_TO_LEARN_ABOUT_DEVICES + "ms for device to attach");
                    this.wait(WAIT_FOR_SDK_TO_LEARN_ABOUT_DEVICES);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
            newDeviceID = getYealinkDeviceID(headsetToUse);
        }

        if (newDeviceID != this.deviceID) {
            this.deviceID = newDeviceID;
            // Pending acks belong to the old device, so the trackers are cleared when the ID
            // changes.
            this.ackTrackerManager.resetAckTrackers();
            deviceLogger.debug("Yealink headset with ID " + this.deviceID + " selected.");
        } else {
            deviceLogger.debug("Unchanged device id of " + this.deviceID);
        }

        // State is pushed only to a found device, and setRingingAndInCallStates may block for
        // about 1.5 s here.
        if (this.deviceID != -1) {
            this.setRingingAndInCallStates(headsetState.getRingingState(), headsetState.getInCallState());
            this.setMicrophoneMute(headsetState.getMuteState());
        }

        return this.deviceID != -1;
    }

    /**
     * Looks up a headset's Yealink ID from the Jitsi device name representing the headset, by checking whether the
     * Jitsi name contains the Yealink device name.
     *
     * @param headsetToSearch the headset to find the Yealink ID of
     * @return the Yealink headset ID if a headset with the matching name is found, otherwise -1.
     */
    private static short getYealinkDeviceID(Device headsetToSearch) {

        // To set a value of -1 by default
        short yealinkID = -1;

        // headsetToSearch must not be null.
        String nameToSearch = headsetToSearch.getName();

        int numDevices = YealinkApi.INSTANCE.Yealink_GetAttachedYealinkDeviceNumber();
        deviceLogger.debug(numDevices + " currently attached Yealink devices");

        if (numDevices > 0) {

            // count is passed by reference, and the loop uses the value the SDK leaves in it.
            int[] count = new int[]{numDevices};
            Yealink_DeviceInfo[] attachedDevices = new Yealink_DeviceInfo[count[0]];
            YealinkApi.INSTANCE.Yealink_GetAttachedYealinkDevices(count, attachedDevices);

            for (int i = 0; i < count[0]; i++) {
                Yealink_DeviceInfo currentDevice = attachedDevices[i];
                deviceLogger.debug(currentDevice);

                // A device matches when the Jitsi name contains the Yealink name; with several
                // matches, the last one wins.
                if (nameToSearch.contains(currentDevice.deviceName)) {
                    yealinkID = currentDevice.deviceID;
                }
            }
        }

        if (yealinkID == -1) {
            deviceLogger.debug("Could not find Yealink headset with name like " + nameToSearch);
        }

        return yealinkID;

    }

    @Override
    public String getLogPath() {
        return this.logPath;
    }

}
