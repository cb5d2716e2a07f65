package net.java.dalvinix.communicator.plugin.headsetmanager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.impl.gui.main.call.CallManager;
import net.java.dalvinix.communicator.plugin.headsetmanager.Jabra.HeadsetInterfaceJabraImpl;
import net.java.dalvinix.communicator.plugin.headsetmanager.Plantronics.HeadsetInterfacePlantronicsImpl;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.neomedia.device.Device;
import org.jitsi.util.OSUtils;
import org.jitsi.util.StringUtils;

public class HeadsetManagerImpl implements HeadsetManagerService, PropertyChangeListener, HeadsetInterface.HeadsetInterfaceListener
{
	private static final Logger logger = Logger.getLogger(HeadsetManagerImpl.class);
	private static final Logger deviceLogger = Logger.getLogger("jitsi.DeviceLogger");

	// 30 seconds
	private static final int HEADSET_ERROR_DELAY = 30 * 1000;

	// Whether headset API logging is enabled in the config
	private static boolean isHeadsetApiLogEnabled()
	{
		return ConfigurationUtils.getHeadsetAPILoggingEnabled();
	}

	// Directory in which the headset APIs write their logs
	private static final String HEADSET_LOG_DIR = HeadsetManagerActivator.getConfigurationService().global().getScHomeDirLocation();


	// The headset types, matched against the device name
	protected enum HeadsetType
	{
		/**
		 * Values are tried in declaration order and the first match wins, so a name containing
		 * both "Jabra" and "Poly" is JABRA. UNSUPPORTED must stay last; its pattern matches no
		 * name that has characters in it.
		 */
		JABRA(".*Jabra.*"), PLANTRONICS(".*(Plantronics|Poly).*"), UNSUPPORTED("$^");

		private final String regex;

		HeadsetType(String regex)
		{
			this.regex = regex;
		}

		public String getRegex()
		{
			return regex;
		}
	}

	/**
	 * A list containing all headset buttons press listeners
	 */
	private final List<HeadsetManagerListener> headsetListeners = new Vector<HeadsetManagerListener>();

	/**
	 * Headset listener for calls
	 */
	private static final CallManager.CallHeadsetManagerListener callHeadsetManagerListener = new CallManager.CallHeadsetManagerListener();

	/**
	 * Headset listener for conferences, null if the conference service has not started yet (it
	 * then adds its listener itself when it finds this service)
	 */
	private static final HeadsetManagerListener conferenceHeadsetManagerListener = getConferenceHeadsetManagerListener();

	private static HeadsetManagerListener getConferenceHeadsetManagerListener()
	{
		ConferenceService conferenceService = HeadsetManagerActivator.getConferenceService();
		return conferenceService == null ? null : conferenceService.getHeadsetManagerListener();
	}

	/**
	 * The incoming calls that have not been answered or ended, with their start times
	 */
	private Map<String, Long> incomingCalls = new ConcurrentHashMap<String, Long>();

	/**
	 * The outgoing calls that have not been answered or ended, with their start times
	 */
	private Map<String, Long> outgoingCalls = new ConcurrentHashMap<String, Long>();

	/**
	 * The call ID - isActive pairs
	 */
	private Map<String, Boolean> currentCalls = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Call/conference id to mute state which is used to keep track of what state to reset headset to after hold / resume is used
	 */
	private Map<String, Boolean> callMuteStates = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Whether the phone is currently locked or not
	 */
	private boolean deviceLocked = false;

	/**
	 * The current requirement on whether headset interface implementations should respond to headset button presses
	 */
	private HeadsetManagerService.HeadsetResponseState mHeadsetResponseState;

	/**
	 * Implementation for the Jabra API
	 */
	private HeadsetInterface jabraHeadsetImpl;

	/**
	 * Implementation for the Plantronics API
	 */
	private HeadsetInterface plantronicsHeadsetImpl;

	/**
	 * Null implementation for unsupported APIs and regression safety
	 */
	private HeadsetInterface unsupportedHeadsetImpl;

	/**
	 * The currently selected supported headset, null if there is none
	 */
	private Device selectedHeadset = null;

	/**
	 * The current headset interface implementation to use
	 */
	private HeadsetInterface activeHeadsetInterface;

	/**
	 * The current headset type
	 */
	private HeadsetType headsetType = HeadsetType.UNSUPPORTED;

	private HeadsetErrorNotifier headsetErrorNotifier;

	/**
	 * A single thread runs every queued headset action in submission order. This keeps ring,
	 * in-call and mute updates from overtaking each other.
	 */
	private ExecutorService headsetActionsExectutor = Executors.newSingleThreadExecutor();

	/** Whether headset integration is supported */
	private boolean headsetIntegrationSupported = false;

	private HeadsetManagerService.HeadsetState headsetState = new HeadsetManagerService.HeadsetState();

	public HeadsetManagerImpl()
	{
		// Initialise all variables here
		unsupportedHeadsetImpl = new HeadsetInterfaceUnsupportedImpl();
		// All three start as the no-op implementation, so a vendor library that fails to load
		// leaves a usable fallback.
		jabraHeadsetImpl = unsupportedHeadsetImpl;
		plantronicsHeadsetImpl = unsupportedHeadsetImpl;
		activeHeadsetInterface = unsupportedHeadsetImpl;
		mHeadsetResponseState = UNSUPPORTED_OS_HEADSET_RESPONSE;
		headsetErrorNotifier = new HeadsetErrorNotifier();

		// OS specific supported check
		if (OSUtils.isWindows())
		{
			headsetIntegrationSupported = true;
		}
		else if (OSUtils.isMac())
		{
			// On macOS before El Capitan, and on any OS other than Windows or macOS, integration
			// stays off and listeners are never registered.
			headsetIntegrationSupported = OSUtils.getMacVersion().isGreaterOrEqual(OSUtils.MacOSVersion.EL_CAPITAN_10_11);
		}

		// If headset integration not supported stay with the default unsupported headset implementation
		if (headsetIntegrationSupported)
		{
			try
			{
				jabraHeadsetImpl = new HeadsetInterfaceJabraImpl(isHeadsetApiLogEnabled(), HEADSET_LOG_DIR);
			}
			catch (Error | Exception e)
			{
				logger.error("Unable to load Jabra API: " + e.getMessage());
				deviceLogger.error("Unable to load Jabra API, Jabra headsets will be treated as unsupported headsets");
			}

			try
			{
				plantronicsHeadsetImpl = new HeadsetInterfacePlantronicsImpl(isHeadsetApiLogEnabled(), HEADSET_LOG_DIR);
			}
			catch (Error | Exception e)
			{
				logger.error("Unable to load Plantronics API: " + e.getMessage());
				deviceLogger.error("Unable to load Plantronics API, Plantronics headsets will be treated as unsupported headsets");
			}

			addHeadsetManagerListener(callHeadsetManagerListener);
			if (conferenceHeadsetManagerListener != null)
			{
				addHeadsetManagerListener(conferenceHeadsetManagerListener);
			}

			// Grab the previously selected headset response state from the config
			mHeadsetResponseState =  net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService.HeadsetResponseState.valueOf(ConfigurationUtils.getHeadsetResponse());
		}
	}

	public void start()
	{
		updateSelectedHeadset();
	}

	public void addHeadsetManagerListener(HeadsetManagerListener l)
	{
		synchronized(headsetListeners)
		{
			// Adding a listener that is already registered is ignored, so it is never notified
			// twice.
			if (!headsetListeners.contains(l))
			{
				headsetListeners.add(l);
			}
		}
	}

	public void removeHeadsetManagerListener(HeadsetManagerListener l)
	{
		synchronized(headsetListeners)
		{
			headsetListeners.remove(l);
		}
	}

	@Override
	public void microphoneMuteChanged(boolean mute, String ID)
	{
		// Save the new mute state so that if the call/conference goes on hold we know what to change the headset state to
		callMuteStates.put(ID, mute);

		// if the provided ID (which could correspond to a conference) is the active call
		// then update the headset mute state.
		String activeCallID = getActiveCall();
		if (StringUtils.isNullOrEmpty(activeCallID) == false && activeCallID.equals(ID))
		{
			logger.debug("Setting headset microphone mute to : " + mute);
			updateMicrophoneMuteState();
		}
	}

	public void incoming(String ID)
	{
		long callTime = System.currentTimeMillis();
		incomingCalls.put(ID, callTime);
		updateRingingAndInCallStates();
	}

	public void outgoing(String ID)
	{
		long callTime = System.currentTimeMillis();
		outgoingCalls.put(ID, callTime);
		// A new outgoing call always starts unmuted. The state is stored before the mute update is
		// queued, so the task finds it.
		callMuteStates.put(ID, false);
		updateRingingAndInCallStates();
		updateMicrophoneMuteState();
	}

	public void outgoingAnswered(String ID)
	{
		logger.info("Outgoing call " + ID + " answered.");

		// No longer unanswered, it will be set as the active call
		outgoingCalls.remove(ID);
		// The call is marked active directly here, not through the executor like setActive.
		currentCalls.put(ID, true);

		updateRingingAndInCallStates();
	}

	public void incomingAnswered(String ID)
	{
		logger.info("Incoming call " + ID + " answered.");

		// No longer unanswered, it will be set as the active call
		incomingCalls.remove(ID);
		currentCalls.put(ID, true);

		// An answered incoming call is reset to unmuted. An answered outgoing call keeps the state
		// stored for it in outgoing().
		callMuteStates.put(ID, false);
		updateRingingAndInCallStates();
		updateMicrophoneMuteState();
	}

	public void ended(String ID)
	{
		logger.info("call " + ID + " ended.");
		// Removing an unknown ID is a no-op, so ending a call twice is harmless.
		incomingCalls.remove(ID);
		outgoingCalls.remove(ID);
		currentCalls.remove(ID);
		callMuteStates.remove(ID);

		updateHeadsetStates();
	}

	public String getActiveCall()
	{
		// Check currentCalls
		logger.debug("currentCalls size: " + currentCalls.size());

		String activeCall = null;
		// If several calls are marked active, the last one found in ConcurrentHashMap iteration
		// order is returned, and that order is not defined.
		for (Map.Entry<String, Boolean> call : currentCalls.entrySet())
		{
			if (call.getValue())
			{
				logger.debug("We have found an active call: " + call.getKey());

				if (activeCall != null)
				{
					logger.error("We should not have > 1 active calls, already found: " + activeCall);
				}

				activeCall = call.getKey();
			}
		}

		logger.info("Returning active call: " + activeCall);
		return activeCall;
	}

	public void setActive(final String ID, final boolean active)
	{
		// The currentCalls update is queued as well, so it is ordered with earlier updates. The
		// updates queued by updateHeadsetStates then run after it.
		headsetActionsExectutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				currentCalls.put(ID, active);

				logger.info("Call: " + ID + " active: " + active);

				updateHeadsetStates();
			}
		});
	}

	@Override
	public void headsetMicrophoneMuteChanged(boolean mute)
	{
		logger.debug("Headset microphone mute changed to: " + mute);
		headsetState.setMuteState(mute);

		// Get the active call (or conference) ID and update the mute state for that ID in preparation for hold/resume
		String activeCallID = getActiveCall();
		if (StringUtils.isNullOrEmpty(activeCallID) == false)
		{
			// The change is passed to listeners only when there is an active call. The
			// headsetState change above is kept either way.
			callMuteStates.put(activeCallID, mute);

			Iterator<HeadsetManagerListener> listeners = getListeners();

			while (listeners.hasNext())
			{
				HeadsetManagerListener listener = listeners.next();
				listener.muteStateChanged(mute, activeCallID);
			}
		}
	}

	@Override
	public void rejectIncomingCall()
	{
		// If there is an active call ignore the reject call button press
		deviceLogger.debug("trying to reject incoming call");
		// The reject button is ignored while a call is active.
		if (StringUtils.isNullOrEmpty(getActiveCall()))
		{
			String incomingCall = getIncomingCallID();
			if (StringUtils.isNullOrEmpty(incomingCall) == false)
			{
				updateHeadsetStates();

				Iterator<HeadsetManagerListener> listeners = getListeners();

				while (listeners.hasNext())
				{
					HeadsetManagerListener listener = listeners.next();
					listener.rejectIncoming(incomingCall);
				}
			}
			else
			{
				logger.error("Could not reject up the call. The incoming call is null or empty");
			}
		}
	}

	@Override
	public void headsetCallButtonPressed(Boolean inCall)
	{
		logger.info("headset call button pressed, in call? " + inCall);

		headsetState.setInCallState(inCall);

		boolean activeCall = !StringUtils.isNullOrEmpty(getActiveCall());

		// Note: Order is important, do not reorder these ifs
		if (activeCall & !inCall)
		{
			hangUpActiveCall();
		}
		else if (!activeCall && !outgoingCalls.isEmpty() && !inCall)
		{
			endUnansweredOutgoingCall();
		}
		else if (!activeCall && outgoingCalls.isEmpty() && inCall)
		{
			answerIncomingCall();
		}
	}

	/**
	 * Ends the currently active call (hangs up the active call)
	 */
	private void hangUpActiveCall()
	{
		String activeCall = getActiveCall();
		logger.info("Attempting to hang up the call with ID " + activeCall);

		if (StringUtils.isNullOrEmpty(activeCall) == false)
		{
			updateHeadsetStates();

			Iterator<HeadsetManagerListener> listeners = getListeners();

			while (listeners.hasNext())
			{
				HeadsetManagerListener listener = listeners.next();
				listener.hangUp(activeCall);
			}
		}
		else
		{
			logger.error("Could not hang up the call. The current active call is null or empty");
		}
	}

	/**
	 * Answers the most recent incoming call. We assume that there is no active call before this method is called.
	 */
	private void answerIncomingCall()
	{
		deviceLogger.debug("trying to answer incoming call");
		String incomingCall = getIncomingCallID();
		if (!StringUtils.isNullOrEmpty(incomingCall))
		{
			Iterator<HeadsetManagerListener> listeners = getListeners();

			while (listeners.hasNext())
			{
				HeadsetManagerListener listener = listeners.next();
				listener.answer(incomingCall);
			}
		}
		else
		{
			logger.error("Could not answer the call. The incoming call is null or empty");
		}
	}

	/**
	 * Ends the outgoing call if it is still ringing. We assume that there is no active call before this method is called.
	 */
	private void endUnansweredOutgoingCall()
	{
		String outgoingCall = getOutgoingCallID();
		deviceLogger.debug("trying to end unanswered outgoing call with ID " + outgoingCall);

		if (StringUtils.isNullOrEmpty(outgoingCall) == false)
		{
			updateHeadsetStates();

			Iterator<HeadsetManagerListener> listeners = getListeners();

			while (listeners.hasNext())
			{
				HeadsetManagerListener listener = listeners.next();
				listener.cancelOutgoing(outgoingCall);
			}
		}
		else
		{
			logger.error("Could not answer the call. The incoming call is null or empty");
		}
	}

	/**
	 * Creates a copy of the headset listeners currently held (synchronized so that modifying headset listeners whilst
	 * sending actions is clean)
	 */
	private Iterator<HeadsetManagerListener> getListeners()
	{
		ArrayList<HeadsetManagerListener> listeners;
		// The copy lets listeners be added or removed while one is being notified, without
		// touching the list being iterated.
		synchronized (headsetListeners)
		{
			listeners = new ArrayList<HeadsetManagerListener>(headsetListeners);
		}
		return listeners.iterator();
	}

	/**
	 * Returns the most recent (latest) incoming call
	 *
	 * @return the most recent incoming call, may be null
	 */
	private String getIncomingCallID()
	{
		return getMostRecentCall(incomingCalls);
	}

	/**
	 * Returns the most recent (latest) outgoing call
	 *
	 * @return the most recent outgoing call, may be null
	 */
	private String getOutgoingCallID()
	{
		return getMostRecentCall(outgoingCalls);
	}

	/**
	 * Returns the call identifier with the most recent (latest) call time
	 *
	 * @param calls
	 *            the calls to search for the most recent
	 *
	 * @return the most recent call, may be null
	 */
	private String getMostRecentCall(Map<String, Long> calls)
	{
		String latestCall = null;
		Long latestCallTime = 0L;

		for (String call : calls.keySet())
		{
			Long callTime = calls.get(call);
			// The first entry is always taken, and later entries replace it only when strictly
			// newer. With {a:100, b:250}, b is returned. Equal times keep whichever entry came
			// first in iteration. An empty map gives null.
			if (StringUtils.isNullOrEmpty(latestCall) || callTime > latestCallTime)
			{
				latestCall = call;
				latestCallTime = callTime;
			}
		}

		return latestCall;
	}

	/**
	 * Updates the headset ring and inCall states based on whether there are any incoming calls, outgoing calls and / or
	 * active call
	 */
	private void updateRingingAndInCallStates()
	{
		headsetActionsExectutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Ringing shows only for a waiting incoming call with no outgoing or active call.
				// In-call is also true while an outgoing call is still unanswered. For example, an
				// incoming call during an active call gives ring=false, inCall=true.
				boolean ring = !incomingCalls.isEmpty() && outgoingCalls.isEmpty() && StringUtils.isNullOrEmpty(getActiveCall());
				boolean inCall = !StringUtils.isNullOrEmpty(getActiveCall()) || !StringUtils.isNullOrEmpty(getOutgoingCallID());

				deviceLogger.debug("Setting headset ringing: " + ring + ", inCall: " + inCall);

				// If the ring and in call states have not changed then we should not try to set them again as the LEDs
				// on headsets may then toggle off and on each time
				if (ring != headsetState.getRingingState() || inCall != headsetState.getInCallState())
				{
					headsetState.setRingingState(ring);
					headsetState.setInCallState(inCall);

					activeHeadsetInterface.setRingingAndInCallStates(ring, inCall);
				}
				else
				{
					deviceLogger.debug("Not forwarding ring and in call settings to headset interface as the values have not changed");
				}
			}
		});
	}

	/**
	 * Updates the microphone mute state on the headset
	 */
	private void updateMicrophoneMuteState()
	{
		headsetActionsExectutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				String activeCallID = getActiveCall();
				String outgoingCallID = getOutgoingCallID();
				// Apply the stored mute state of the active call, else of the outgoing call, else unmute
				if (StringUtils.isNullOrEmpty(activeCallID) == false)
				{
					Boolean mute = callMuteStates.get(activeCallID);
					if (mute != null)
					{
						setHeadsetMicrophoneMute(mute);
					}
				}
				else if (StringUtils.isNullOrEmpty(outgoingCallID) == false)
				{
					Boolean mute = callMuteStates.get(outgoingCallID);
					if (mute != null)
					{
						setHeadsetMicrophoneMute(mute);
					}
				}
				else
				{
					// With no call, the mute is always cleared, even if headsetState already says
					// unmuted.
					headsetState.setMuteState(false);
					activeHeadsetInterface.setMicrophoneMute(false);
				}
			}
		});
	}

	/**
	 * Grabs the headset interface to mute/unmute the microphone if it has changed
	 *
	 * @param mute
	 *            whether the microphone should be muted on the headset
	 */
	private void setHeadsetMicrophoneMute(boolean mute)
	{
		// If the mute state has not changed then we should not try to set it again as the LEDs on headsets may
		// then toggle off and on each time
		if (mute != headsetState.getMuteState())
		{
			headsetState.setMuteState(mute);
			activeHeadsetInterface.setMicrophoneMute(mute);
		}
		else
		{
			deviceLogger.debug("Not forwarding mute setting to headset interface as the mute value has not changed");
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		String propertyName = evt.getPropertyName();

		// Only changes to the capture or playback device can change the selected headset.
		if ("captureDevice".equals(propertyName) || "playbackDevice".equals(propertyName))
		{
			updateSelectedHeadset();
		}
	}

	/**
	 * Updates the selected headset and type based on the selected capture and playback devices
	 */
	private void updateSelectedHeadset()
	{
		if (HeadsetManagerActivator.getDeviceConfiguration() == null)
		{
			// No media service (yet): no devices to choose a headset from.
			deviceLogger.debug("No device configuration, no headset selected");
			return;
		}

		Device captureDevice = HeadsetManagerActivator.getDeviceConfiguration().getAudioCaptureDevice();
		Device playbackDevice = HeadsetManagerActivator.getDeviceConfiguration().getAudioPlaybackDevice();
		HeadsetType captureHeadsetType = getHeadsetTypeFromDevice(captureDevice);
		HeadsetType playbackHeadsetType = getHeadsetTypeFromDevice(playbackDevice);

		Device newSelectedHeadset;
		HeadsetType newHeadsetType;

		// Capture wins over playback when both are supported headsets.
		if (captureHeadsetType != HeadsetType.UNSUPPORTED)
		{
			newSelectedHeadset = captureDevice;
			newHeadsetType = captureHeadsetType;
		}
		else if (playbackHeadsetType != HeadsetType.UNSUPPORTED)
		{
			newSelectedHeadset = playbackDevice;
			newHeadsetType = playbackHeadsetType;
		}
		else
		{
			newSelectedHeadset = null;
			newHeadsetType = HeadsetType.UNSUPPORTED;
			deviceLogger.debug("No active headset");
		}

		String currentHeadsetName = "";
		String newHeadsetName = "";

		if (selectedHeadset != null)
		{
			currentHeadsetName = selectedHeadset.getNameWithoutDeviceType();
		}

		if (newSelectedHeadset != null)
		{
			newHeadsetName = newSelectedHeadset.getNameWithoutDeviceType();
		}

		// Different selected headset found
		if (!currentHeadsetName.equals(newHeadsetName))
		{
			selectedHeadset = newSelectedHeadset;
			headsetType = newHeadsetType;

			deviceLogger.debug("Headset type set to: " + headsetType);
			deviceLogger.debug("Active headset set to: " + newHeadsetName);

			// For a supported headset, show the error dialog after a delay unless the headset interface sets it first
			if (headsetType != HeadsetType.UNSUPPORTED)
			{
				// The dialog is dismissed only if updateHeadsetInterfaceHeadset succeeds.
				// Otherwise it appears after HEADSET_ERROR_DELAY.
				headsetErrorNotifier.showDialogWithDelay(newHeadsetName, headsetType.name(), HEADSET_ERROR_DELAY);
				deviceLogger.debug("Setting a headset error dialog to be displayed in " + HEADSET_ERROR_DELAY + " ms if headset cannot be used correctly");
			}

			updateActiveHeadsetInterface();
			deviceLogger.debug("Headset type: " + headsetType);
		}
	}

	/**
	 * Determines the headset type of the Device from its name
	 *
	 * @param device
	 *            the device to check
	 * @return the type of headset for this device, HeadsetType.UNSUPPORTED if not supported
	 */
	private static HeadsetType getHeadsetTypeFromDevice(Device device)
	{
		HeadsetType deviceHeadsetType = HeadsetType.UNSUPPORTED;
		if (device != null)
		{
			for (HeadsetType testHeadsetType : HeadsetType.values())
			{
				// Pattern.matches needs the whole name to match, which is why each pattern is
				// wrapped in ".*".
				if (Pattern.matches(testHeadsetType.getRegex(), device.getName()))
				{
					deviceHeadsetType = testHeadsetType;
					break;
				}
			}
		}
		else
		{
			logger.debug("Unable to determine headset type of null device. Assuming it's an unsupported device");
		}

		return deviceHeadsetType;
	}

	/**
	 * Set the current HeadsetInterface implementation based on the current HeadsetResponseState and HeadsetType
	 */
	private void updateActiveHeadsetInterface()
	{
		// Remove old listener so that any changes made by the (non-active) headset interface whilst reset is not processed
		activeHeadsetInterface.removeHeadsetInterfaceListener(this);
		// reset runs on the old interface even when the same interface is selected again. It runs
		// on the caller's thread, while setHeadset is queued.
		activeHeadsetInterface.reset();

		// If the user has disabled headset button responses, or only wants them while unlocked and the device is locked
		if (mHeadsetResponseState.equals(HeadsetResponseState.NEVER) || (mHeadsetResponseState.equals(HeadsetResponseState.WHILE_UNLOCKED) && deviceLocked))
		{
			activeHeadsetInterface = unsupportedHeadsetImpl;
		}
		else
		{
			switch (headsetType)
			{
				case JABRA:
					activeHeadsetInterface = jabraHeadsetImpl;
					break;
				case PLANTRONICS:
					// If the Plantronics library failed to load, this is still the unsupported
					// implementation.
					activeHeadsetInterface = plantronicsHeadsetImpl;
					break;
				case UNSUPPORTED:
				default:
					activeHeadsetInterface = unsupportedHeadsetImpl;
					break;
			}
		}

		// Re-add the listener
		activeHeadsetInterface.addHeadsetInterfaceListener(this);

		updateHeadsetInterfaceHeadset();
	}

	/**
	 * Update the Active Headset Interface with the active headset
	 */
	private void updateHeadsetInterfaceHeadset()
	{
		// The task reads activeHeadsetInterface and selectedHeadset when it runs, not when it is
		// queued, so it uses the latest selection.
		headsetActionsExectutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				logger.info(activeHeadsetInterface);
				boolean headsetInterfaceHeadsetUpdated = activeHeadsetInterface.setHeadset(selectedHeadset, headsetState);

				if (headsetInterfaceHeadsetUpdated)
				{
					deviceLogger.debug("Headset Interface set headset successfully. Dismissing the headset error dialog.");
					// Ensure the headset error dialog is not visible
					headsetErrorNotifier.dismissDialog();
				}
				else
				{
					deviceLogger.debug("Headset Interface failed to set headset.");
				}
			}
		});
	}

	@Override
	public void headsetAdded(String headsetName)
	{
		// Ignore if an unsupported headset, otherwise update the headset interface
		if (Pattern.matches(headsetType.getRegex(), headsetName))
		{
			updateHeadsetInterfaceHeadset();
		}
	}

	@Override
	public void headsetResponseStateChanged(HeadsetResponseState headsetSetting)
	{
		deviceLogger.debug("New setting. Respond to headset button presses: " + headsetSetting);

		mHeadsetResponseState = headsetSetting;

		updateActiveHeadsetInterface();
	}

	@Override
	public void lockStateChanged(boolean locked)
	{
		deviceLocked = locked;

		updateActiveHeadsetInterface();
	}

	/**
	 * Updates the ringing, inCall and microphoneMute states on the active headset interface
	 */
	private void updateHeadsetStates()
	{
		logger.debug("Updating headset states");
		// Make sure the headset ring and inCall states are correct
		updateRingingAndInCallStates();
		updateMicrophoneMuteState();
	}

	@Override
	public boolean headsetIntegrationSupported()
	{
		return headsetIntegrationSupported;
	}

	/**
	 * Gets the log directories from the various headset interface if implemented. These are the directories used by
	 * interfaces such as Jabra to log their actions
	 */
	@Override
	public List<String> getLogDirs()
	{
		List<String> logDirs = new ArrayList<String>();

		// The list is empty when API logging is off. Paths an interface does not report are
		// skipped.
		if (isHeadsetApiLogEnabled())
		{
			logger.debug("Getting Headset API log dirs");
			String jabraLogDir = jabraHeadsetImpl.getLogPath();
			if (jabraLogDir != null)
			{
				logDirs.add(jabraLogDir);
			}

			String pltLogDir = plantronicsHeadsetImpl.getLogPath();
			if (pltLogDir != null)
			{
				logDirs.add(pltLogDir);
			}
		}
		else
		{
			logger.debug("Headset API logging is off. Not getting Headset API log dirs");
		}

		return logDirs;
	}

	@Override
	public boolean getActiveCallMuteState()
	{
		boolean muted = false;
		String activeCallID = getActiveCall();

		// This is false when there is no active call or no state is stored for it.
		if (StringUtils.isNullOrEmpty(activeCallID) == false)
		{
			muted = Boolean.TRUE.equals(callMuteStates.get(activeCallID));
		}

		return muted;
	}

}
