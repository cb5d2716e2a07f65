package net.java.dalvinix.communicator.plugin.headsetmanager.Yealink;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.plugin.headsetmanager.AbstractHeadsetInterface;
import net.java.dalvinix.communicator.plugin.headsetmanager.HeadsetManagerActivator;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.neomedia.device.Device;

/**
 * Class to handle interactions with a Yealink headset.
 */
public class HeadsetInterfaceYealinkImpl extends AbstractHeadsetInterface
{
	/**
	 * The {@link Logger} used by the {@link HeadsetInterfaceYealinkImpl} class
	 * and its instances for logging output.
	 */
	private static final Logger logger = Logger.getLogger(
	    HeadsetInterfaceYealinkImpl.class);

  private static final Logger deviceLogger = Logger.getLogger("jitsi.DeviceLogger");

  /**
   * The app ID passed to the Yealink SDK
   */
  private static final String yealinkAppID = "YEALINK_APP_ID_PLACEHOLDER";

  /**
   * Where in the Jitsi log folder we will store Yealink's own log files
   */
  private static final String YEALINK_LOG_FOLDER = "YealinkSDK";

  /**
   * How long we wait for a headset to ack that it's changed state. In ms.
   */
  private static final int ACK_TIMEOUT = 1000;
  
  /**
   * How long we wait after hanging up, so the headset has time to reset to idle. If the next call starts too soon,
   * the headset may not pick up new button presses. In ms.
   */
  private static final int WAIT_TIME_AFTER_HANG_UP = 750;
  
  /**
   * Convenience for setting device mute and call states
   */
  private static final byte JNA_TRUE = 1;
  
  /**
   * Convenience for setting device mute and call states
   */
  private static final byte JNA_FALSE = 0;
  
  /**
   * How long we wait, in ms, for the SDK to learn about attached devices, either for the first scan for devices to
   * complete or for a device to attach
   */
  private static final long WAIT_FOR_SDK_TO_LEARN_ABOUT_DEVICES = 22500;

  /**
   * The full path to where the Yealink library will store its own log files
   */
  private final String logPath;
  
  /**
   * Our current yealink device ID. Will be -1 if no headset currently connected
   */
  private short deviceID = -1;
  
  /**
   * Our callback for when the first scan for devices is done
   */
  private final FirstScanForDevicesDoneCallback firstScanForDevicesDoneCallback =
      new FirstScanForDevicesDoneCallback();
  
  /**
   * Our callback for when a device is attached
   */
  private final DeviceAttachedCallback deviceAttachedCallback = new DeviceAttachedCallback();
  
  /**
   * Our callback for when a device is removed
   */
  private final DeviceRemovedCallback deviceRemovedCallback = new DeviceRemovedCallback();
  
  /**
   * Our callback for when we receive "raw" data from the headset. We only log it.
   */
  private final ButtonInDataRawHidCallback buttonInDataRawHidCallback =
      new ButtonInDataRawHidCallback();
  
  /**
   * Our callback when the user presses a button on the headset
   */
  private final ButtonPressCallback buttonPressCallback = new ButtonPressCallback();

  /**
   * The last headset used in #setHeadset. As the headset may not be plugged in at the same time as jitsi starts,
   * we'll use this if needed
   */
  private static Device headsetToUse;
  
  /**
   * The last headset state used in #setHeadset. Again, we start lights etc on headset connection to ensure they
   * reflect what we want, even if the headset wasn't plugged in at the same time as jitsi started.
   */
  private static HeadsetManagerService.HeadsetState headsetState;
  
  /**
   * Used to keep track of the names of devices we have seen up until the moment we see that the first scan for devices
   * is done, where we swap it to null. If it's null, the first scan is done. If it's non-null, the first scan is
   * still in progress.
   * The order of events with the initial scan is:
   * 
   * -first scan for devices is done
   * --if that is called, we set devicesSeenInFirstScan to null
   * OR
   * -device attached is called for device x. We save x in devicesSeenInFirstScan
   * --first scan for devices is done is called. Now the first scan is done, so we get devicesSeenInFirstScan, set it
   * to null and notify listeners about each of the devices seen
   * 
   * Once the first scan is done, attached devices are handled immediately and #notify is used to wake up
   * #setHeadset if it is waiting for a device
   */
  private List<String> devicesSeenInFirstScan = new ArrayList<>();
	
  /**
   * Construct this implementation
   * @param logDir The current Jitsi log directory
   */
  public HeadsetInterfaceYealinkImpl(final String logDir)
  {
    deviceLogger.debug("Yealink implementation starting");
    
    // The app ID must be set before Yealink_Initialize.
    YealinkApi.INSTANCE.Yealink_SetAppID(yealinkAppID);
    
    final YealinkApi.Yealink_ConfigParamsCloud.ByReference cloudConfigParams =
        new YealinkApi.Yealink_ConfigParamsCloud.ByReference();
    
    // All network access is blocked, and the URL and proxy strings are passed as null pointers.
    cloudConfigParams.blockAllNetworkAccess = true;
    cloudConfigParams.baseUrlCapabilities = null;
    cloudConfigParams.baseUrlFw = null;
    cloudConfigParams.proxy = null;

    final YealinkApi.Yealink_ConfigParams configParams = new YealinkApi.Yealink_ConfigParams();
    configParams.cloudConfigParams = cloudConfigParams;
    configParams.reserved2 = 0;
    
    // The callbacks are instance fields, so they stay reachable as long as this object does. JNA
    // callbacks that are garbage collected can no longer be called from native code.
    final int rc = YealinkApi.INSTANCE.Yealink_Initialize(this.firstScanForDevicesDoneCallback,
        this.deviceAttachedCallback, this.deviceRemovedCallback, this.buttonInDataRawHidCallback,
        this.buttonPressCallback, configParams);
    
    // A non-zero return code makes construction block for up to 22500 ms, until
    // FirstScanForDevicesDoneCallback calls notify. An interrupt ends the wait and is swallowed.
    if (rc != 0)
    {
      synchronized (this)
      {
        try
        {
          deviceLogger.debug("Waiting for " + WAIT_FOR_SDK_TO_LEARN_ABOUT_DEVICES +"ms for firstscan to complete");
          wait(WAIT_FOR_SDK_TO_LEARN_ABOUT_DEVICES);
        }
        catch (final InterruptedException ignore)
        {
        }
      }
    }
    
    this.logPath = logDir + File.separator + YEALINK_LOG_FOLDER;
    
    ackTrackerManager.setAckTimeout(ACK_TIMEOUT);
    
    deviceLogger.debug("Yealink library initialised " + (rc != 0));
  }
  
  /**
   * Destructor, effectively
   */
  @Override
  @Deprecated
  protected void finalize()
  {
    // finalize is not guaranteed to run, so the SDK may stay initialised until the process exits.
    final int rc = YealinkApi.INSTANCE.Yealink_Uninitialize();
    deviceLogger.debug("Uninitialize returned " + rc);
  }
  
  @Override
  public void setMicrophoneMute(final boolean mute)
  {
    setMicrophoneMute(mute, false);
  }
  
  /**
   * Sets the mute state of the headset to the given state
   * @param mute The mute state to set the headset to
   * @param isAck Set to false if this call is from us requesting a state change, or true if it's just an ack from the
   * headset. We don't tell the trackers unless it's from us, or else we trigger an infinite ack-loop
   */
  private void setMicrophoneMute(final boolean mute, final boolean isAck)
  {
    // With deviceID -1 the SDK call is still made and its error code is only logged.
    final int returnCode = YealinkApi.INSTANCE.Yealink_SetMute(deviceID, mute ? JNA_TRUE : JNA_FALSE);
    
    if (returnCode == YealinkApi.Yealink_ReturnCode.Return_Ok.ordinal())
    {
      deviceLogger.debug("Headset microphone mute set to " + mute);
      
      if (!isAck)
      {
        logger.debug("Notifying ack tracker that the mute request was sent");
        muteRequestSent(mute);
      }
    }
    else
    {
      deviceLogger.debug("Error " + YealinkApi.Yealink_ReturnCode.text(returnCode) + " for device ID " + deviceID +
          " setting headset microphone mute to " + mute);
    }
  }
  
  @Override
  public void setRingingAndInCallStates(final boolean ringing, final boolean inCall)
  {
    setRinging(ringing);
    
    setInCall(inCall);
  }

  /**
   * Sets the ringing state of the headset to the given state
   * @param ringing The ringing state to set the headset to
   */
  private void setRinging(final boolean ringing)
  {
    if (ringing)
    {
      // Going on-hook before ringing also unmutes the headset and sleeps 750 ms before
      // Yealink_SetRing is sent. With setRingingAndInCallStates(true, false) the in-call state is
      // cleared twice, so the call blocks for about 1500 ms.
      setInCall(false);
    }
    
    final int returnCode = YealinkApi.INSTANCE.Yealink_SetRing(deviceID, ringing ? JNA_TRUE : JNA_FALSE);
    
    if (returnCode == YealinkApi.Yealink_ReturnCode.Return_Ok.ordinal())
    {
      deviceLogger.debug("Headset ringing state set to " + ringing);
    }
    else
    {
      deviceLogger.debug("Error " + YealinkApi.Yealink_ReturnCode.text(returnCode) + " for device ID " + deviceID +
          " setting headset ringing state to " + ringing);
    }
  }
  
  /**
   * Sets the in call state of the headset
   * @param offHook true to put the device off-hook, false to put the device on-hook and unmute the headset
   */
  private void setInCall(final boolean offHook)
  {
    setInCall(offHook, false);
  }

  /**
   * Sets the in call state of the headset
   * @param offHook true to put the device off-hook, false to put the device on-hook and unmute the headset
   * @param isAck Set to false if this call is from us requesting a state change, or true if it's just an ack from the
   * headset. We don't tell the trackers unless it's from us, or else we trigger an infinite ack-loop
   */
  private void setInCall(final boolean offHook, final boolean isAck)
  {
    final int returnCode = YealinkApi.INSTANCE.Yealink_SetOffHook(deviceID, offHook ? JNA_TRUE : JNA_FALSE);
    
    if (returnCode == YealinkApi.Yealink_ReturnCode.Return_Ok.ordinal())
    {
      deviceLogger.debug("Headset in call " + offHook);
      
      if (!offHook)
      {
        // The unmute goes through the non-ack path, so the mute tracker is told of it even when
        // this in-call change is itself an ack.
        setMicrophoneMute(false);
      }
      
      if (!isAck)
      {
        logger.debug("Notifying ack tracker that the in call request was sent");
        inCallRequestSent(offHook);
      }
    }
    else
    {
      deviceLogger.debug("Error " + YealinkApi.Yealink_ReturnCode.text(returnCode) + " for device ID " + deviceID + " when setting headset call state to " + offHook);
    }
    
    // The sleep follows every on-hook request, whether or not it succeeded and whether or not it
    // is an ack. Any caller that hangs up blocks for 750 ms, including the button callbacks.
    if (!offHook)
    {
      // give the headset time to reset to idle when a call is over,
      // so that it notifies us of button presses for the next call
      try
      {
        Thread.sleep(HeadsetInterfaceYealinkImpl.WAIT_TIME_AFTER_HANG_UP);
      }
      catch (final InterruptedException e)
      {
        deviceLogger.debug("Failed to sleep to allow Headset to reset to idle. Headset may not notify us of button " +
            "presses for the next call if started too quickly");
      }
    }
  }
  
  /**
   * Called when the handset user presses a button
   */
  private class ButtonPressCallback implements YealinkApi.ButtonInDataTranslatedFunc
  {
    @Override
    public void invoke(final short deviceID, final int translatedInData, final byte buttonInData)
    {
      deviceLogger.debug("Button " + YealinkApi.Yealink_HidInput.text(translatedInData) + "(" +  buttonInData +
          ") on device " + deviceID);
      
      // Events from any device other than the one chosen in #setHeadset are only logged.
      if (deviceID == HeadsetInterfaceYealinkImpl.this.deviceID)
      {
        if (translatedInData == YealinkApi.Yealink_HidInput.Mute.ordinal())
        {
          deviceLogger.debug("Data received from Yealink Headset. Headset mute status set to " + buttonInData);
          
          final boolean mute = buttonInData != 0;
          
          final boolean isAck = isReceivedMuteEventAnAck(mute);
          
          if (!isAck)
          {
            // The headset's new state is echoed back as an ack, so the trackers are not told, and
            // is then passed to listeners. An event the tracker matches to our own request is
            // dropped instead.
            setMicrophoneMute(mute, true);
            
            notifyListenersHeadsetMuteChanged(mute);
          }
          else
          {
            deviceLogger.debug("Not forwarding event to listeners as this is an ack");
          }
        }
        else if (translatedInData == YealinkApi.Yealink_HidInput.OffHook.ordinal())
        {
          deviceLogger.debug("Data received from Yealink Headset. Headset offhook status set to " + buttonInData);

          final boolean inCall = (buttonInData != 0);
          
          final boolean isAck = isReceivedInCallEventAnAck(inCall);
          
          if (!isAck)
          {
            // Same pattern as mute: the hook state is mirrored without telling the tracker. Going
            // off-hook then pushes the active call's mute state through the non-ack path, so that
            // request is tracked.
            setInCall(inCall, true);

            if (inCall)
            {
              setMicrophoneMute(HeadsetManagerActivator.getHeadsetManager().getActiveCallMuteState());
            }

            notifyListenersHeadsetCallButtonPressed(inCall);
          }
          else
          {
            deviceLogger.debug("Not forwarding event to listeners as this is an ack");
          }
        }
        else if (translatedInData == YealinkApi.Yealink_HidInput.Reject.ordinal())
        {
          deviceLogger.debug("Data received from Yealink Headset. Headset rejecting incoming call: " + buttonInData);

          // Reject is handled whatever buttonInData holds. Going on-hook here also unmutes and
          // sleeps 750 ms on the callback thread before listeners hear of it.
          setInCall(false, true);
          notifyListenersHeadsetRejectedCall();
        }
        else
        {
          deviceLogger.debug("Not handling Yealink button press with Yealink_HidInput value " + YealinkApi.Yealink_HidInput.text(translatedInData) + " and buttonInData " +  buttonInData);
        }
      }
      else
      {
        deviceLogger.debug("Not handling Yealink button press with Yealink_HidInput value " + YealinkApi.Yealink_HidInput.text(translatedInData) + " and buttonInData " +  buttonInData + " because " + deviceID + " is not active device " +  HeadsetInterfaceYealinkImpl.this.deviceID);
      }
    }
  }

  /**
   * Called when a Yealink headset is attached
   */
  private class DeviceAttachedCallback implements YealinkApi.DeviceAttachedFunc
  {
    @Override
    public void invoke(final YealinkApi.Yealink_DeviceInfo.ByValue deviceInfo)
    {
      final int numDevices = YealinkApi.INSTANCE.Yealink_GetAttachedYealinkDeviceNumber();

      deviceLogger.debug("Yealink headset added " + deviceInfo + " making " + numDevices + " attached");
      
      boolean handleImmediately = true;

      synchronized (HeadsetInterfaceYealinkImpl.this)
      {
        // While the first scan is running, the name is only queued and
        // FirstScanForDevicesDoneCallback reports it later. After the scan, the device is reported
        // at once and one thread waiting on this object is woken.
        if (HeadsetInterfaceYealinkImpl.this.devicesSeenInFirstScan != null)
        {
          HeadsetInterfaceYealinkImpl.this.devicesSeenInFirstScan.add(deviceInfo.deviceName);
          handleImmediately = false;
        }
        else
        {
          // #setHeadset may be waiting for a device, so wake it up
          HeadsetInterfaceYealinkImpl.this.notify();
        }
      }

      if (handleImmediately)
      {
        handlePreviouslySetHeadset();

        notifyListenersHeadsetAdded(deviceInfo.deviceName);
      }
      
      // deviceInfo is released here, so its name must be read before this line.
      YealinkApi.INSTANCE.Yealink_FreeDeviceInfo(deviceInfo);
    }
  }
  
  /**
   * Called when a Yealink headset is removed
   */
  private class DeviceRemovedCallback implements YealinkApi.DeviceRemovedFunc
  {
    @Override
    public void invoke(final short deviceID)
    {
      deviceLogger.debug("Yealink headset with ID " + deviceID + " removed");
      
      if (deviceID == HeadsetInterfaceYealinkImpl.this.deviceID)
      {
        deviceLogger.debug("Removed active device, so resetting it");
        // Until #setHeadset picks a device again, every SDK call uses ID -1.
        HeadsetInterfaceYealinkImpl.this.deviceID = -1;
      }
    }
  }
  
  /**
   * Called when the first scan for devices has completed
   */
  private class FirstScanForDevicesDoneCallback implements YealinkApi.FirstScanForDevicesDoneFunc
  {
    @Override
    public void invoke()
    {
      deviceLogger.debug("First scan for devices done");

      List<String> devices = null;

      synchronized (HeadsetInterfaceYealinkImpl.this)
      {
        // Swapping the list for null under the lock marks the first scan as done for every other
        // reader. Listeners are then called outside the lock.
        if (HeadsetInterfaceYealinkImpl.this.devicesSeenInFirstScan != null)
        {
          devices = HeadsetInterfaceYealinkImpl.this.devicesSeenInFirstScan;
          HeadsetInterfaceYealinkImpl.this.devicesSeenInFirstScan = null;
        }
      }

      if (devices != null)
      {
        for (final String deviceName : devices)
        {
          notifyListenersHeadsetAdded(deviceName);
        }
      }

      // anyone waiting for the first scan to complete can stop waiting
      synchronized (HeadsetInterfaceYealinkImpl.this)
      {
        // notify wakes a single waiter: either the constructor or a #setHeadset call, whichever is
        // waiting.
        HeadsetInterfaceYealinkImpl.this.notify();
      }

      handlePreviouslySetHeadset();
    }
  }
  
  /**
   * Re-applies the headset and state last passed to #setHeadset, if any. This will sort out the ringing and in-call
   * states and the mute button for a headset that was plugged in after #setHeadset was called
   */
  private void handlePreviouslySetHeadset()
  {
    // The monitor is held across #setHeadset, and its wait releases it. headsetToUse and
    // headsetState are static, so every instance shares the last values set.
    synchronized (HeadsetInterfaceYealinkImpl.this)
    {
      if (HeadsetInterfaceYealinkImpl.this.headsetToUse != null &&
          HeadsetInterfaceYealinkImpl.this.headsetState != null &&
          getYealinkDeviceID(headsetToUse) != -1)
      {
        // Only re-applied once the device is found, so the callback thread does not wait for it
        // to attach.
        setHeadset(headsetToUse, headsetState);
      }
    }
  }
  
  /**
   * Called when we receive raw data from the HID interface. Purely informational
   */
  private class ButtonInDataRawHidCallback implements YealinkApi.ButtonInDataRawHidFunc
  {
    @Override
    public void invoke(final short deviceID, final short usagePage, final short usage, final byte buttonInData)
    {
      deviceLogger.debug("RawHid for " + deviceID + " page " + usagePage + " usage " + usage + " data " + buttonInData);
    }
  }
  
  @Override
  public boolean setHeadset(final Device headsetToUse, final HeadsetManagerService.HeadsetState headsetState)
  {
    deviceLogger.debug("Setting headset " + headsetToUse + " to state " + headsetState);

    synchronized (this)
    {
      // save this information in case the headset isn't plugged in at the same time as Jitsi starts
      HeadsetInterfaceYealinkImpl.headsetToUse = headsetToUse;
      HeadsetInterfaceYealinkImpl.headsetState = headsetState;
    }

    short newDeviceID = getYealinkDeviceID(headsetToUse);

    // if the first scan is done and the device wasn't found, we wait for whichever of these happens first:
    // a: a headset device is attached
    // b: we time out

    if (newDeviceID == -1 && devicesSeenInFirstScan == null)
    {
      synchronized (this)
      {
        try
        {
          deviceLogger.debug("Waiting for " + WAIT_FOR_SDK_TO_LEARN_ABOUT_DEVICES +"ms for device to attach");

          // The wait ends early on a notify from the attach or first-scan callbacks, otherwise
          // after 22500 ms. An interrupt also ends it and is ignored.
          wait(WAIT_FOR_SDK_TO_LEARN_ABOUT_DEVICES);
        }
        catch (final InterruptedException ignore)
        {
        }
      }

      newDeviceID = getYealinkDeviceID(headsetToUse);
    }

    if (newDeviceID != deviceID)
    {
      deviceID = newDeviceID;
      // Pending ack state belongs to the old device, so the trackers are reset whenever the
      // selection changes, including a change to -1.
      ackTrackerManager.resetAckTrackers();

      deviceLogger.debug("Yealink headset with ID " + deviceID + " selected.");
    }
    else
    {
      deviceLogger.debug("Unchanged device id of " + deviceID);
    }

    // With no device (-1) nothing is sent; the saved state is applied when a headset attaches.
    if (deviceID != -1)
    {
      setRingingAndInCallStates(headsetState.getRingingState(), headsetState.getInCallState());
      setMicrophoneMute(headsetState.getMuteState());
    }
    
    return deviceID != -1;
  }
  
  /**
   * Gets the yealink device ID to use for the given Jitsi device
   * @param headsetToSearch The Jitsi device whose device ID we want
   * @return The ID the Yealink device that matches the given Jitsi device
   */
  private static short getYealinkDeviceID(final Device headsetToSearch)
  {
    short yealinkID = -1;
    
    final String nameToSearch = headsetToSearch.getName();
    final String pidToSearch = headsetToSearch.getPID().toLowerCase();

    deviceLogger.debug("Searching Yealink device with name: " + nameToSearch + " and PID: " + pidToSearch);

    final int numDevices = YealinkApi.INSTANCE.Yealink_GetAttachedYealinkDeviceNumber();
      
    deviceLogger.debug(numDevices + " currently attached Yealink devices");
    
    if (numDevices > 0)
    {
      final int[] count = {numDevices};
      final YealinkApi.Yealink_DeviceInfo[] attachedDevices = new YealinkApi.Yealink_DeviceInfo[count[0]];
      YealinkApi.INSTANCE.Yealink_GetAttachedYealinkDevices(count, attachedDevices);
        
      // The loop bound is the count written back by the SDK, not the array size.
      for (int i = 0; i < count[0]; i++)
      {
        final YealinkApi.Yealink_DeviceInfo currentDevice = attachedDevices[i];
          
        // getProductID gives lowercase hex without leading zeros, so product ID 0x0042 yields
        // "42". The Jitsi PID is lowercased for the comparison but keeps its own format.
        final String pid = currentDevice.getProductID().toLowerCase();
  
        deviceLogger.debug(currentDevice);
          
        // The Jitsi device name need only contain the Yealink name. Every attached device is
        // checked, and the last one matching by name or by PID wins.
        if (nameToSearch.contains(currentDevice.deviceName))
        {
          logger.debug("Yealink device with name: " + currentDevice.deviceName + " found.");

          yealinkID = currentDevice.deviceID;
        }
        else if (pidToSearch.equals(pid))
        {
          logger.debug("Yealink device with PID: " + pid + " found.");
          
          yealinkID = currentDevice.deviceID;
        }
      }
    }
    
    if (yealinkID == -1)
    {
      deviceLogger.debug("Could not find Yealink headset with name like " + nameToSearch + " and PID like " + pidToSearch);
    }
    
    return yealinkID;
  }

  /**
   * Gets the full path to where the Yealink library will store its own log files
   * @return The full path to the Yealink library log dir
   */
  @Override
  public String getLogPath()
  {
    return logPath;
  }
}
