/*
 * Connects the native Plantronics wrapper to the headset manager. The constructor registers
 * callbacks through which the library reports headset button presses, newly active devices and its
 * own log text. Commands to the headset (mute, ring, answer, start or end a call) are sent only
 * while selectedHeadsetInUse is true. setHeadset sets that flag after matching the OS device name
 * against the library's active device name. The volatile flags are shared between the callback
 * threads and callers: hasIncomingCall decides whether going in-call answers or originates a call,
 * and activeDeviceChanging makes setHeadset fail while a newly added device settles.
 */
package net.java.dalvinix.communicator.plugin.headsetmanager.Plantronics;

import com.sun.jna.WString;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.plugin.headsetmanager.AbstractHeadsetInterface;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.neomedia.device.Device;

/**
 * Headset interface Plantronics implementation.
 */
public class HeadsetInterfacePlantronicsImpl
    extends AbstractHeadsetInterface
{
    /**
     * All diagnostics of this class, including text forwarded from the native library, go to this
     * shared named logger at debug level.
     */
    private static final Logger deviceLogger = Logger.getLogger("jitsi.DeviceLogger");
    private static final String PLT_LOG_FOLDER = "Plantronics";
    /**
     * Milliseconds DeviceAddedCallback sleeps before treating a newly active device as ready;
     * setHeadset matches nothing during this window.
     */
    private static final int NEW_DEVICE_ATTACHED_SLEEP_TIME = 7500;
    /**
     * Handed to the inherited ackTrackerManager in the constructor.
     */
    private static final int ACK_TIMEOUT = 500;
    /**
     * Every native call command uses this one identifier, so the headset always sees the same call
     * whether it is incoming or outgoing.
     */
    private static final int callID = 1;
    /**
     * The lazy prefix plus the anchored digit group captures the whole trailing run of digits,
     * e.g. "Acme Headset 5220" gives "5220", while "Headset 5220 USB" does not match because it
     * ends in letters.
     */
    private static final Pattern modelNumRegex = Pattern.compile(".*?(\\d+)$");
    /**
     * JNA callbacks must stay strongly referenced for as long as native code may invoke them, so
     * they are held in fields rather than created inline.
     */
    private final CallStateChangeCallback callStateCallBack = new CallStateChangeCallback();
    private final DeviceAddedCallback deviceAddedCallback = new DeviceAddedCallback();
    private final LogOutputCallback logOutputCallback = new LogOutputCallback();
    /**
     * True from the incomingCall command until the headset answers, rejects or terminates, or
     * until the next non-ringing state update.
     */
    private volatile boolean hasIncomingCall = false;
    /**
     * Gate for every outgoing command and for handling headset events.
     */
    private volatile boolean selectedHeadsetInUse = false;
    /**
     * True while DeviceAddedCallback waits for a new device to get ready.
     */
    private volatile boolean activeDeviceChanging = false;
    /**
     * Stays null when logging is disabled; passed to the native library as its log file path.
     */
    private String logPath = null;

    /**
     * Create a new Plantronics headset interface wrapper
     */
    public HeadsetInterfacePlantronicsImpl(final boolean logEnabled, final String logDir)
    {
        // For example, logDir "logs" becomes "logs/Plantronics" on a system whose separator is
        // "/".
        if(logEnabled)
            this.logPath = logDir + File.separator + PLT_LOG_FOLDER;

        // Uses the seven-argument overload with no device-removed callback and a null log prefix;
        // native log lines still arrive through logOutputCallback.
        PlantronicsApi.INSTANCE.initialize_plt_wrapper(callStateCallBack, deviceAddedCallback, null, logPath, null, logOutputCallback, true);

        this.ackTrackerManager.setAckTimeout(ACK_TIMEOUT);
    }

    /**
     * Receives state codes from PLT_CallStates; maps accept, terminate, mute on/off and reject to
     * listener notifications and logs all other codes.
     */
    private class CallStateChangeCallback implements PlantronicsApi.CallStateChangeFunc
    {
        @Override
        public void invoke(int newCallState)
        {
            deviceLogger.debug("Headset state changed to: " + newCallState);

            // Events arriving while the selected headset is not the library's active device are
            // dropped.
            if(selectedHeadsetInUse)
            {
                boolean isAck = false;

                switch (newCallState)
                {
                    case PlantronicsApi.PLT_CallStates.CALL_STATE_ACCEPT_CALL:
                    {
                        deviceLogger.debug("Data received from Plantronics Headset. Headset accepted the call.");
                        // Clearing the flag lets the next ringing request issue a fresh
                        // incomingCall command.
                        hasIncomingCall = false;

                        notifyListenersHeadsetCallButtonPressed(true);
                        break;
                    }
                    case PlantronicsApi.PLT_CallStates.CALL_STATE_TERMINATE_CALL:
                    {
                        deviceLogger.debug("Data received from Plantronics Headset. Headset terminated the call.");
                        hasIncomingCall = false;

                        notifyListenersHeadsetCallButtonPressed(false);
                        break;
                    }
                    case PlantronicsApi.PLT_CallStates.CALL_STATE_MUTEON:
                    {
                        deviceLogger.debug("Data received from Plantronics Headset. Headset mute status set to: true");

                        // The event may be the headset echoing a mute requested through
                        // setMicrophoneMute, recorded by muteRequestSent; only changes the
                        // inherited check does not treat as acks reach listeners.
                        isAck = isReceivedMuteEventAnAck(true);
                        if(isAck == false)
                        {
                            notifyListenersHeadsetMuteChanged(true);
                        }
                        else
                        {
                            deviceLogger.debug("Not forwarding event to listeners as this is an ack");
                        }

                        break;
                    }
                    case PlantronicsApi.PLT_CallStates.CALL_STATE_MUTEOFF:
                    {
                        deviceLogger.debug("Data received from Plantronics Headset. Headset mute status set to: false");

                        isAck = isReceivedMuteEventAnAck(false);
                        if(isAck == false)
                        {
                            notifyListenersHeadsetMuteChanged(false);
                        }
                        else
                        {
                            deviceLogger.debug("Not forwarding event to listeners as this is an ack");
                        }

                        break;
                    }
                    case PlantronicsApi.PLT_CallStates.CALL_STATE_REJECT_CALL:
                    {
                        deviceLogger.debug("Data received from Plantronics Headset. Headset rejected the call.");
                        hasIncomingCall = false;

                        notifyListenersHeadsetRejectedCall();
                        break;
                    }
                    default:
                    {
                        // No Op
                        deviceLogger.debug("Not handling new Plantronics state: " + newCallState);
                        break;
                    }
                }
            }
            else
            {
                deviceLogger.debug("Not handling new Plantronics state as selected device does not match active device");
            }
        }
    }

    /**
     * Runs on the thread that invoked the callback and blocks it for the full settle time.
     */
    private class DeviceAddedCallback implements PlantronicsApi.DeviceAddedFunc
    {
        @Override
        public void invoke(WString deviceName)
        {
            final String deviceNameString = deviceName.toString();
            deviceLogger.debug("PLT active headset changed to: " + deviceNameString);

            // The flag is set and the inherited ack trackers are reset before the wait, so
            // setHeadset calls made meanwhile return false.
            activeDeviceChanging = true;
            ackTrackerManager.resetAckTrackers();

            try
            {
                // Sleep before setting active device to allow headset to get itself ready for communication
                deviceLogger.debug("Wait for PLT headset to get ready");
                Thread.sleep(NEW_DEVICE_ATTACHED_SLEEP_TIME);

                // The flag is cleared before listeners are notified, so a setHeadset call made in
                // response can match the new device.
                activeDeviceChanging = false;
                reset();

                notifyListenersHeadsetAdded(deviceNameString);
            }
            catch (InterruptedException e)
            {
                // When interrupted, activeDeviceChanging stays true and listeners are not told, so
                // setHeadset keeps returning false until a later device-added callback completes.
                deviceLogger.debug("Failed to wait");
            }
        }
    }

    /**
     * Forwards each line of native log text to the debug logger.
     */
    private class LogOutputCallback implements PlantronicsApi.LogOutputFunc
    {
        @Override
        public void invoke(WString logString)
        {
            deviceLogger.debug(logString.toString());
        }
    }

    /**
     * Clean up the Plantronics interface
     */
    @Override
    public void finalize()
    {
        // Shuts down the native wrapper when the garbage collector finalizes this object.
        PlantronicsApi.INSTANCE.terminate_plt_wrapper();
    }

    /**
     * Set the microphone mute state on the Plantronics headset
     *
     * @param mute flag to indicate mute state of the headset
     */
    @Override
    public void setMicrophoneMute(boolean mute)
    {
        // Nothing is sent when the selected headset is not the active device.
        if(selectedHeadsetInUse)
        {
            deviceLogger.debug("Headset mute state set to: " + mute);

            PlantronicsApi.INSTANCE.setMuteState(mute);
            // Records the request so the headset's matching mute event can be recognised as an
            // ack.
            muteRequestSent(mute);
        }
    }

    /**
     * Ensure that the Plantronics headset being used matches the one currently active
     * The active headset name is compared against the os device name
     *
     * @param selectedHeadset the selected Plantronics device
     * @param headsetState the headset state
     * @return whether the selected headset is the active Plantronics device
     */
    @Override
    public boolean setHeadset(Device selectedHeadset, HeadsetManagerService.HeadsetState headsetState)
    {
        // Cleared first so that a failed match or a device change in progress returns false.
        selectedHeadsetInUse = false;

        String activeDeviceName = getActiveDeviceName();
        String selectedHeadsetName = "";
        // A null device is treated as an empty name and goes through the same matching.
        if(null != selectedHeadset)
        {
            selectedHeadsetName = selectedHeadset.getNameWithoutDeviceType();
        }

        deviceLogger.debug("Plantronics API active device: " + activeDeviceName);
        deviceLogger.debug("Plantronics headset OS name: " + selectedHeadsetName);

        // During a device change no matching is attempted and no state is pushed to the headset.
        if(activeDeviceChanging == false)
        {
            // Substring test: active name "Headset 5220" matches OS name "Acme Headset 5220".
            if(selectedHeadsetName.contains(activeDeviceName))
            {
                selectedHeadsetInUse = true;
                deviceLogger.debug("Plantronics API active device matches selected headset");
            }
            else
            {
                deviceLogger.debug("Attempting headset model matching as the Plantronics API active device name did not match the selected headset's name.");
                // Fallback on trailing model digits: "Acme Headset 5220" against "BT 5220"
                // matches, while against "Headset 5210" it fails because 5220 differs from 5210.
                Matcher selectedHeadsetMatcher = modelNumRegex.matcher(selectedHeadsetName);
                Matcher activeHeadsetMatcher = modelNumRegex.matcher(activeDeviceName);
                if(selectedHeadsetMatcher.matches() && activeHeadsetMatcher.matches())
                {
                    String selectedHeadsetModelNumber = selectedHeadsetMatcher.group(1);
                    String activeHeadsetModelNumber = activeHeadsetMatcher.group(1);
                    if(activeHeadsetModelNumber.equals(selectedHeadsetModelNumber))
                    {
                        selectedHeadsetInUse = true;
                        deviceLogger.debug("Plantronics active device model number matches OS name model number");
                    }
                    else
                    {
                        deviceLogger.debug("Plantronics active device model number does not match OS name model number");
                    }
                }
                else if(selectedHeadsetMatcher.matches() && !activeHeadsetMatcher.matches())
                {
                    deviceLogger.debug("Plantronics headset OS name model is " + selectedHeadsetMatcher.group(1) + " but unable to extract model number from the active device name");
                }
                else if(!selectedHeadsetMatcher.matches() && activeHeadsetMatcher.matches())
                {
                    deviceLogger.debug("Plantronics active device name model is " + activeHeadsetMatcher.group(1) + " but unable to extract model number from the headset OS name");
                }
                else
                {
                    deviceLogger.debug("Unable to extract model number from the headset's OS device name and from the Plantronics active headset name");
                }
            }

            // On a match the current call and mute state are pushed, so the headset reflects a
            // call already in progress.
            if(selectedHeadsetInUse)
            {
                setRingingAndInCallStates(headsetState.getRingingState(), headsetState.getInCallState());
                setMicrophoneMute(headsetState.getMuteState());
            }
        }

        return selectedHeadsetInUse;
    }

    /**
     * Get the active device name according to the Plantronics API
     *
     * @return the device name
     */
    public String getActiveDeviceName()
    {
        // The native wide string is converted on every call; nothing is cached.
        return PlantronicsApi.INSTANCE.getActiveDeviceName().toString();
    }

    /**
     * Update the ringing and in call states of the active Plantronics device
     *
     * @param ringing the flag indicating whether the device is ringing
     * @param inCall the flag indicating whether there is an active call or not
     */
    @Override
    public void setRingingAndInCallStates(boolean ringing, boolean inCall)
    {
        if(selectedHeadsetInUse)
        {
            // Rings only on the transition into ringing; further ringing requests while
            // hasIncomingCall is true do nothing, and the inCall value is ignored in that case.
            if(ringing && !hasIncomingCall)
            {
                // going into ringing state
                // Stop the current call state of the headset before creating the incoming call
                PlantronicsApi.INSTANCE.callEnded(callID);

                deviceLogger.debug("Headset set to ring.");
                PlantronicsApi.INSTANCE.incomingCall(callID);
                hasIncomingCall = true;
            }
            else if(!ringing)
            {
                // changing the in call state
                deviceLogger.debug("Headset set in call to: " + inCall);

                if(inCall)
                {
                    // Example: (true, false) sends incomingCall, then (false, true) sends
                    // callAnswered; without the earlier ring, (false, true) sends outgoingCall
                    // instead.
                    if(hasIncomingCall)
                    {
                        deviceLogger.debug("Headset set to answer incoming call");
                        PlantronicsApi.INSTANCE.callAnswered(callID);
                    }
                    else
                    {
                        deviceLogger.debug("Headset set to create outgoing call");
                        PlantronicsApi.INSTANCE.outgoingCall(callID);
                    }
                }
                else
                {
                    deviceLogger.debug("Headset set to end call");
                    PlantronicsApi.INSTANCE.callEnded(callID);
                }

                // Cleared after every non-ringing update, so the next ring sends incomingCall
                // again.
                hasIncomingCall = false;
            }
        }
    }

    @Override
    public String getLogPath()
    {
        // Null when logging was disabled at construction.
        return logPath;
    }
}
