package net.java.dalvinix.communicator.impl.calljump;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterSimple;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.calljump.CallData;
import net.java.dalvinix.communicator.service.calljump.CallJumpComponent;
import net.java.dalvinix.communicator.service.calljump.CallJumpService;
import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Together with the CallData class, contains the business logic for a call jump between
 * two numbers to happen. This class is responsible for tracking the currently
 * active calls (see: {@link CallListener} and responsible for receiving the
 * latest set of calls, see: {@link CPDataRegistrationWithDataCallback}. We will
 * only allow call jump if a telephony provider is online AND we have received
 * call data from CP confirming that there is exactly one call on the network.
 * Call pull is offered when there are no active local calls, call push otherwise.
 *
 * Together with the CallData class, reevaluateCallData() contains the business logic.
 * We will be notified by reevaluateCallData() whenever any state changes, such as
 * a call being added or ended, or we receive a new set of call data from CP.
 *
 */
public class CallJumpServiceImpl implements CallJumpService,
                                            CallListener,
                                            ServiceListener,
                                            RegistrationStateChangeListener
{
    /**
     * The logger.
     */
    private static final Logger sLog =
                                     Logger.getLogger(CallJumpServiceImpl.class);

    /**
     * The configuration service.
     */
    private final ConfigurationService mConfigService;

    /**
     * The analytics service.
     */
    private final AnalyticsService mAnalyticsService;

    /**
     * The CommPortal Service.
     */
    private final CommPortalService mCommPortalService;

    /**
     * The list of currently registered providers.
     */
    private final List<ProtocolProviderService> mRegisteredTelephonyProviders =
                                            new ArrayList<ProtocolProviderService>();

    /**
     * Whether we're currently registered with any providers.
     */
    private final AtomicBoolean mProviderOnline = new AtomicBoolean();

    /**
     * The list of active calls.
     */
    private final List<Call> mLocalCalls = new ArrayList<Call>();

    /**
     * The current call data, used to evaluate whether call jump is enabled.
     */
    private List<CallData> mReceivedCallData = null;

    /**
     * The OSGi Bundle context
     */
    private BundleContext mBundleContext = null;

    /**
     * The set of call jump components, used to signal back whether call pull is
     * enabled.
     */
    private final Set<CallJumpComponent> mCallPullComponents =
                                                    new HashSet<CallJumpComponent>();

    /**
     * The map of call jump components and current call, used to signal back whether
     * call push is enabled.
     */
    private final Map<CallJumpComponent, Call> mCallPushComponents =
                                                new HashMap<CallJumpComponent, Call>();

    /**
     * Lock used when handling calls / call jump components.
     */
    private final Object mCallsLock = new Object();

    /**
     * Callback for CP for call data updates.
     */
    private CPDataRegistrationWithDataCallback mCallback =
            new CPDataRegistrationWithDataCallback()
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onDataError(CPDataError error)
        {
            sLog.error("Error requesting CP data: " + error);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onDataChanged(String stringData)
        {
            sLog.debug("Data changed: " + stringData);
            // A null or unparsable update yields null, which reevaluateCallData() stores. That
            // drops the previous call data and leaves every component as it was until a parsable
            // update arrives.
            reevaluateCallData(extractCallData(stringData));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getSIName()
        {
            return "CurrentCalls";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getUrlSpecifier()
        {
            return null;
        }
    };

    /**
     * Explicit constructor, used by activator.
     * @param configService The config service.
     * @param analyticsService The analytics service.
     * @param commPortalService The CommPortal service.
     */
    CallJumpServiceImpl(final ConfigurationService configService,
                        final AnalyticsService analyticsService,
                        final CommPortalService commPortalService)
    {
        sLog.info("Creating the call jump service with " + configService + ", " +
                  analyticsService + " and " + commPortalService);

        mConfigService = configService;
        mAnalyticsService = analyticsService;
        mCommPortalService = commPortalService;
    }

    /**
     * Perform initialization of the call jump service.
     *
     * @param bundleContext The OSGi bundle context.
     */
    public void start(final BundleContext bundleContext)
    {
        sLog.info("Starting the call jump service.");
        // Stored before the service listener is added, because serviceChanged() looks services up
        // through this field.
        mBundleContext = bundleContext;

        // Register for updates from CP
        mCommPortalService.registerForNotificationsWithData(mCallback,
                                                            null);

        // Be aware when a telephony protocol provider is added
        mBundleContext.addServiceListener(this);

        // Check whether we already have any providers registered
        ServiceReference<?>[] protocolProviderRefs = null;
        // The service listener is already in place, so a provider registered between adding it and
        // this query is still seen through serviceChanged().
        try
        {
            protocolProviderRefs =
                    mBundleContext.getServiceReferences(
                            ProtocolProviderService.class.getName(), null);
        }
        catch (InvalidSyntaxException ex)
        {
            sLog.error("Error while retrieving service refs", ex);
        }

        if (protocolProviderRefs != null)
        {
            for (ServiceReference<?> protocolProviderRef : protocolProviderRefs)
            {
                // handleProviderAdded() ignores any provider without basic telephony.
                handleProviderAdded((ProtocolProviderService) bundleContext
                        .getService(protocolProviderRef));
            }
        }
    }

    /**
     * Shutdown of the service, cleanup.
     *
     * @param bundleContext The OSGi bundle context.
     */
    public void stop(final BundleContext bundleContext)
    {
        sLog.info("Stopping the call jump service.");

        mCommPortalService.unregisterForNotifications(mCallback);

        bundleContext.removeServiceListener(this);

        // Copy to iterate, so we don't get ConcurrentModificationExceptions
        final List<ProtocolProviderService> providersCopy =
                new ArrayList<ProtocolProviderService>();

        // handleProviderRemoved() takes this lock and removes from the list, so it must run on a
        // copy, outside the lock.
        synchronized (mRegisteredTelephonyProviders)
        {
            providersCopy.addAll(mRegisteredTelephonyProviders);
        }

        for (final ProtocolProviderService provider : providersCopy)
        {
            handleProviderRemoved(provider);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerForCallPullUpdates(final CallJumpComponent callPullComponent)
    {
        sLog.debug("Registering for call pull updates for " +
                   "[CallJumpComponent:" + callPullComponent.hashCode() + "]");

        // Add to list to notify whether to enable in test/whether will actually
        // perform call jump, call list evaluated each time to enable/disable
        synchronized (mCallsLock)
        {
            mCallPullComponents.add(callPullComponent);

            // Reevaluates at once so the new component gets the current state without waiting for the
            // next event. While no call data has been received this does nothing, and the component
            // keeps whatever state it had.
            reevaluateCallData(mReceivedCallData);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerForCallPushUpdates(final CallJumpComponent callPushComponent,
                                           final Call call)
    {
        sLog.debug("Registering for call push updates for " +
                   "[CallJumpComponent:" + callPushComponent.hashCode() +
                   " <" + call + ">]");

        // Add to list to notify whether to enable in test/whether will actually
        // perform call jump, call list evaluated each time to enable/disable
        synchronized (mCallsLock)
        {
            // Registering the same component again replaces its call.
            mCallPushComponents.put(callPushComponent, call);

            reevaluateCallData(mReceivedCallData);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unRegisterForCallPullUpdates(final CallJumpComponent callPullComponent)
    {
        sLog.debug("Unregistering for call pull updates for " +
                   "[CallJumpComponent:" + callPullComponent.hashCode() + "]");
        synchronized (mCallsLock)
        {
            // No disable is sent here; the component just stops receiving updates.
            mCallPullComponents.remove(callPullComponent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unRegisterForCallPushUpdates(final CallJumpComponent callPushComponent)
    {
        sLog.debug("Unregistering for call push updates for " +
                   "[CallJumpComponent:" + callPushComponent.hashCode() + "]");
        synchronized (mCallsLock)
        {
            mCallPushComponents.remove(callPushComponent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pull(final CallData call, final CallJumpComponent callJumpComponent)
    {
        sendPushOrPull(call, false, callJumpComponent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void push(final CallData call, final CallJumpComponent callJumpComponent)
    {
        sendPushOrPull(call, true, callJumpComponent);
    }

    /**
     * Sends push or pull request to CP
     *
     * @param callData The call data.
     * @param isPush Is this a push request (or pull).
     * @param callJumpComponent The component to notify of errors.
     */
    private void sendPushOrPull(final CallData callData, final boolean isPush,
                                final CallJumpComponent callJumpComponent)
    {
        sLog.info("User requested push or pull for " + callData +
                  " isPush? " + isPush);

        if (callData == null)
        {
            // Could happen if call jump is remotely disabled while the button
            // is being pressed
            sLog.debug("Ignoring call jump request, as call is null");
            callJumpComponent.onDataError(CallJumpService.CallJumpResult.NO_CALL);
            return;
        }

        // The user's provisioned number is sent both as the device holding the call and as the
        // transfer target. Whether this is a push or a pull is carried only by the alert info
        // header.
        final String number = mConfigService.global().getString(
                "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");
        final String callID = callData.getCallID();

        final CPDataSenderCallback dataSenderCallback = new CPDataSenderCallback()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onDataError(CPDataError cpDataError)
            {
                sLog.error("Data error doing call pull");
                callJumpComponent.onDataError(CallJumpResult.CP_DATA_ERROR);
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public String getSIName()
            {
                return "CallJump";
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public CPDataCallback.DataFormat getDataFormat()
            {
                return null;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public String getData(final String siName)
            {
                // Builds a body like
                // {"objectType":"SingleStepTransferCall","activeCall":{"callID":..,"deviceID":..},"extensions":{"privateData":{"private":{"callJumpTargetType":"number","targetAlertInfo":..}}},"transferredTo":..,"reason":"singleStepTransfer"}.
                // Key order is not fixed.
                JSONObject topLevelObject = new JSONObject();
                topLevelObject.put("objectType", "SingleStepTransferCall");

                JSONObject activeCall = new JSONObject();
                activeCall.put("callID", callID);
                activeCall.put("deviceID", number);
                topLevelObject.put("activeCall", activeCall);

                JSONObject extensions = new JSONObject();

                JSONObject privateData = new JSONObject();

                JSONObject privat = new JSONObject();
                privat.put("callJumpTargetType", "number");
                privat.put("targetAlertInfo",
                           CallJumpService.getCallJumpAlertInfoHeader(isPush, true));

                privateData.put("private", privat);
                extensions.put("privateData", privateData);
                topLevelObject.put("extensions", extensions);

                topLevelObject.put("transferredTo", number);

                topLevelObject.put("reason", "singleStepTransfer");

                String dataString = topLevelObject.toJSONString();
                try
                {
                    // The whole JSON text is URL-encoded, so "{" becomes %7B and a space becomes
                    // +.
                    dataString = URLEncoder.encode(dataString, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    sLog.error("Unable to URL encode as UTF-8: " + dataString, e);
                    callJumpComponent.onDataError(CallJumpResult.FAILED);
                }

                return dataString;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean onDataSent(final String result)
            {
                // Parse result
                sLog.debug("Call jump request sent. Result =  " + result);

                boolean success = true;
                CallJumpResult jumpResult = null;
                JSONParser parser = new JSONParser();
                JSONObject data = null;
                Object objectType = null;
                try
                {
                    // On a parse error, data stays null and the outcome falls through to FAILED
                    // below.
                    data = (JSONObject) parser.parse(result);
                }
                catch (ParseException e)
                {
                    sLog.error("Failed to parse data", e);
                }

                if (data != null)
                {
                    objectType = data.get("objectType");
                    sLog.debug("Data not null, got objectType = " + objectType);
                    if (objectType != null)
                    {
                        String objectTypeString = objectType.toString();

                        // Mapping: a SingleStepTransferCallResponse is SUCCESS. ErrorValue maps by
                        // operation: noSuchCall to NO_CALL, invalidCalledNumber or
                        // invalidCallingNumber to INVALID_TARGET, featureAlreadySet or
                        // callAlreadyEstablished to FEATURE_ALREADY_SET, and serviceNotSupported
                        // to SERVICE_NOT_SUPPORTED.
                        if ("SingleStepTransferCallResponse".equals(objectTypeString))
                        {
                            sLog.debug("Call jump succeeded");
                            jumpResult = CallJumpResult.SUCCESS;
                        }
                        else if ("ErrorValue".equals(objectTypeString))
                        {
                            Object operation = data.get("operation");
                            if (operation != null)
                            {
                                String operationString = operation.toString();

                                if ("noSuchCall".equals(operationString))
                                {
                                    sLog.debug("no such call error");
                                    jumpResult = CallJumpResult.NO_CALL;
                                }
                                else if ("invalidCalledNumber".equals(operationString) ||
                                         "invalidCallingNumber".equals(operationString))
                                {
                                    sLog.debug("invalid target error");
                                    jumpResult = CallJumpResult.INVALID_TARGET;
                                }
                                else if ("featureAlreadySet".equals(operationString) ||
                                         "callAlreadyEstablished".equals(operationString))
                                {
                                    sLog.debug("call jump already in progress error");
                                    jumpResult = CallJumpResult.FEATURE_ALREADY_SET;
                                }
                                else if ("serviceNotSupported".equals(operationString))
                                {
                                    sLog.debug("service not supported error");
                                    jumpResult = CallJumpResult.SERVICE_NOT_SUPPORTED;
                                }
                            }
                        }
                    }
                }

                // Anything unmatched ends up here as FAILED, including an unknown objectType, an
                // ErrorValue without an operation, or an unknown operation.
                if (jumpResult == null)
                {
                    // If our parse failed, send back generic failed message
                    sLog.warn("Unknown call jump error");
                    jumpResult = CallJumpResult.FAILED;
                }

                // Send to analytics
                List<AnalyticsParameter> params = new ArrayList<AnalyticsParameter>();
                // Every outcome is recorded, successes included.
                params.add(new AnalyticsParameterSimple("State", jumpResult.toString()));
                mAnalyticsService.onEvent(AnalyticsEventType.CALL_JUMP_COMPLETE, params);

                // Send back to caller
                if (!jumpResult.equals(CallJumpResult.SUCCESS))
                {
                    // The component hears only about failures, and success stays true only for
                    // SUCCESS.
                    callJumpComponent.onDataError(jumpResult);
                    success = false;
                }

                // Don't need to do anything with a success response as we'll get a push
                // notification from CP with new set of data

                return success;
            }
        };

        final CPOnNetworkErrorCallback networkErrorCallback = new CPOnNetworkErrorCallback()
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onNetworkError(final CPNetworkError cPNetworkError)
            {
                sLog.debug("Network error: " + cPNetworkError);
                callJumpComponent.onDataError(CallJumpResult.NETWORK);
            }
        };

        mCommPortalService.getAction(dataSenderCallback, networkErrorCallback, true);
    }

    // Incoming/Outgoing/Ended call

    /**
     * {@inheritDoc}
     *
     * Called when an incoming call is received, calls handleNewCall().
     */
    @Override
    public void incomingCallReceived(final CallEvent event)
    {
        sLog.debug("Call received: " + event);
        handleNewCall(event.getSourceCall());
    }

    /**
     * {@inheritDoc}
     *
     * Called when a new outgoing call is created, calls handleNewCall().
     */
    @Override
    public void outgoingCallCreated(final CallEvent event)
    {
        sLog.debug("Call created: " + event);
        handleNewCall(event.getSourceCall());
    }

    /**
     * {@inheritDoc}
     *
     * Called when a call is ended/rejected/redirected/busy here/failed.
     * Removes the call from our list and reevaluates current state using reevaluateCallData().
     */
    @Override
    public void callEnded(final CallEvent event)
    {
        sLog.debug("Call ended: " + event);

        synchronized (mCallsLock)
        {
            // Removing a call that is not in the list leaves the list unchanged.
            mLocalCalls.remove(event.getSourceCall());

            reevaluateCallData(mReceivedCallData);
        }
    }

    /**
     * Handles a new call received.
     *
     * @param call The call received.
     */
    protected void handleNewCall(final Call call)
    {
        // Calls are compared with equals(). A repeated notification for one call must not add it
        // twice, since reevaluation depends on whether this list is empty.
        synchronized (mCallsLock)
        {
            // Only add each call once
            if (!mLocalCalls.contains(call))
            {
                mLocalCalls.add(call);
            }
            else
            {
                sLog.debug("Notified about the same call more than once: " + call);
            }

            reevaluateCallData(mReceivedCallData);
        }
    }

    /**
     * Extracts the call data from the Json string returned from CP.
     *
     * @param stringData The returned data.
     *
     * @return The list of CallData mapped to each call returned by CP.
     */
    protected List<CallData> extractCallData(final String stringData)
    {
        List<CallData> callsData = null;
        if (stringData != null)
        {
            JSONParser parser = new JSONParser();
            try
            {
                // The payload is an array of events, and only the first event's data.calls is
                // read.
                JSONArray events = (JSONArray) parser.parse(stringData);
                JSONObject data = (JSONObject) ((JSONObject) events.get(0)).get("data");
                JSONArray calls = (JSONArray) data.get("calls");

                // For example, calls of [connected, ringing] give a one-entry list, so jumping can
                // be enabled. A missing "calls" key gives an empty list, which disables it.
                callsData = new ArrayList<CallData>();

                if (calls != null)
                {
                    for (Object call : calls)
                    {
                        final CallData callData = new CallData((JSONObject) call);

                        // We only want to take up CallDatas that have a call state of
                        // connected, as that is the only one that makes sense to perform
                        // an actual call jump on. Other call states will be skipped.
                        if (callData.getCallState().equals("connected"))
                        {
                            callsData.add(callData);
                        }
                    }
                }
            }
            catch (ParseException | ClassCastException | IndexOutOfBoundsException |
                   NullPointerException e)
            {
                sLog.error("Exception parsing JSON", e);
            }
        }
        else
        {
            sLog.debug("Null data returned, ignoring update");
        }

        // Null when the input is null or cannot be parsed or cast as expected; otherwise a list,
        // possibly empty.
        return callsData;
    }

    /**
     * Reevaluates call jump state, based on calls received from Call Server/sip-com/IM
     * (mLocalCalls) and visible devices from CP (mReceivedCallData). This is the main
     * call jump business logic:
     *
     * We will allow call pull/push through call jump if and only if both:
     * 1. A telephony provider is online
     * AND
     * 2. We receive exactly ONE call from CP
     *
     * Therefore:
     *
     * If mLocalCalls not empty, call push if available, otherwise disable
     * If mLocalCalls empty, call pull if available, otherwise disable
     *
     * @param callsData The list of call data that we might display, from CP.
     */
    protected void reevaluateCallData(final List<CallData> callsData)
    {
        synchronized (mCallsLock)
        {
            // The argument replaces the stored data even when null. Callers passing
            // mReceivedCallData are just rerunning the evaluation on the current data.
            mReceivedCallData = callsData;

            if (mReceivedCallData == null)
            {
                sLog.warn("No call data received - cannot reevaluate");
                // Returning here leaves every component in its previous state.
                return;
            }

            // Read under the calls lock, but set outside it by registration events.
            final boolean providerOnline = mProviderOnline.get();

            // Enable call jump if and only if the provider is online AND we received
            // exactly one call from CP
            final boolean jumpEnabled = providerOnline &&
                                        mReceivedCallData.size() == 1;

            if (jumpEnabled)
            {
                // The list has exactly one entry here. For example, two connected calls on CP
                // would have disabled both pull and push.
                final CallData callJumpData = mReceivedCallData.get(0);

                if (mLocalCalls.isEmpty())
                {
                    // Call pull if available, otherwise disable
                    mCallPullComponents.forEach(pullComponent ->
                    {
                        pullComponent.setEnabled(true, callJumpData);
                    });

                    mCallPushComponents.keySet().forEach(pushComponent ->
                    {
                        pushComponent.setEnabled(false, null);
                    });
                }
                else
                {
                    // Call push if available, otherwise disable
                    mCallPullComponents.forEach(pullComponent ->
                    {
                        pullComponent.setEnabled(false, null);
                    });

                    mCallPushComponents.keySet().forEach(pushComponent ->
                    {
                        pushComponent.setEnabled(true, callJumpData);
                    });
                }
            }
            else
            {
                mCallPullComponents.forEach(pullComponent ->
                {
                    pullComponent.setEnabled(false, null);
                });
                mCallPushComponents.keySet().forEach(pushComponent ->
                {
                    pushComponent.setEnabled(false, null);
                });
            }

            sLog.debug("Setting call jump enabled? " + jumpEnabled +
                       " [mCallPullComponents: <" + mCallPullComponents +
                       ">, mCallPushComponents: <" + mCallPushComponents +
                       ">, sLocalCalls: <" + mLocalCalls +
                       ">, sReceivedCallData: <" + mReceivedCallData +
                       ">, providerOnline? " + providerOnline + "]");
        }
    }

    /**
     * Handles a protocol provider being added. Adds ourselves as listener of
     * registration events and call events.
     *
     * @param provider Protocol Provider service.
     */
    private void handleProviderAdded(final ProtocolProviderService provider)
    {
        // Only providers offering basic telephony are tracked. Any other provider is ignored here
        // and again on removal.
        OperationSetBasicTelephony<?> opSetTelephony =
                provider.getOperationSet(OperationSetBasicTelephony.class);

        if (opSetTelephony != null)
        {
            sLog.debug("Telephony provider added: " + provider);
            synchronized (mRegisteredTelephonyProviders)
            {
                // Keep track of telephony provider - we only allow call jump if the
                // provider is registered
                mRegisteredTelephonyProviders.add(provider);
            }

            // Add listener for new calls
            opSetTelephony.addCallListener(this);

            // Add listener for registration state changes - these aren't
            // dispatched via service event dispatcher so still need to do it
            // here
            provider.addRegistrationStateChangeListener(this);

            // Lastly, if already registered, then we have to artificially signal
            // to ourselves that it's time to enable ourselves
            if (provider.isRegistered())
            {
                handleAccountRegistered();
            }
        }
    }

    /**
     * Handles a protocol provider being removed. Cleans up state.
     *
     * @param provider Protocol Provider service.
     */
    private void handleProviderRemoved(final ProtocolProviderService provider)
    {
        OperationSetBasicTelephony<?> opSetTelephony =
                provider.getOperationSet(OperationSetBasicTelephony.class);

        if (opSetTelephony != null)
        {
            sLog.debug("Telephony provider removed: " + provider);
            synchronized (mRegisteredTelephonyProviders)
            {
                mRegisteredTelephonyProviders.remove(provider);
            }

            // Remove listener for new calls
            opSetTelephony.removeCallListener(this);

            // Remove listener for registration state changes - these aren't
            // dispatched via service event dispatcher so still need to do it
            // here
            provider.removeRegistrationStateChangeListener(this);

            // Cleanup state
            handleAccountUnregistered();
        }
    }


    /**
     * {@inheritDoc}
     *
     * Called when a telephony provider is added or removed.
     */
    @Override
    public void serviceChanged(final ServiceEvent serviceEvent)
    {
        final ServiceReference<?> serviceRef = serviceEvent.getServiceReference();

        // If the event is caused by a bundle being stopped, we don't want to know
        if (serviceRef.getBundle().getState() == Bundle.STOPPING)
        {
            return;
        }

        // The listener has no filter, so this lookup happens for every service event in the
        // framework; the check below discards everything except protocol providers.
        final Object sService = mBundleContext.getService(serviceRef);

        // We don't care if the source service is not a protocol provider
        if (!(sService instanceof ProtocolProviderService))
        {
            if (sService != null)
            {
                mBundleContext.ungetService(serviceRef);
            }
            return;
        }

        final ProtocolProviderService pp = (ProtocolProviderService) sService;

        // Make sure that new provider calls us when calls are received

        switch (serviceEvent.getType())
        {
        // MODIFIED and other event types are ignored.
        case ServiceEvent.REGISTERED:
            handleProviderAdded(pp);
            break;
        case ServiceEvent.UNREGISTERING:
            handleProviderRemoved(pp);
            break;
        }

        // A tracked provider keeps the use taken on registration.
        if (serviceEvent.getType() != ServiceEvent.REGISTERED)
        {
            mBundleContext.ungetService(serviceRef);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Called when a provider is registered/unregistered
     */
    @Override
    public void registrationStateChanged(final RegistrationStateChangeEvent evt)
    {
        final RegistrationState newState = evt.getNewState();
        sLog.debug("Telephony registration state changed to " + newState);

        // Every state other than REGISTERED, including transient ones such as REGISTERING,
        // disables call jump.
        if (newState.equals(RegistrationState.REGISTERED))
        {
            handleAccountRegistered();
        }
        else
        {
            handleAccountUnregistered();
        }
    }

    /**
     * Called when we have registered with a provider, reevaluates call data.
     */
    public void handleAccountRegistered()
    {
        // The flag must be set before reevaluating, because reevaluation reads it.
        mProviderOnline.set(true);
        synchronized (mCallsLock)
        {
            reevaluateCallData(mReceivedCallData);
        }
    }

    /**
     * Called when we have unregistered from a provider, notifies listeners that
     * call push/pull are disabled.
     */
    public void handleAccountUnregistered()
    {
        // One flag covers all providers, so the latest registration event from any of them decides
        // it.
        mProviderOnline.set(false);

        synchronized (mCallsLock)
        {
            // Components are disabled directly rather than through reevaluateCallData(), so this
            // works even before any call data has arrived. The stored call data is kept for when a
            // provider registers again.
            for (CallJumpComponent callPullComponent : mCallPullComponents)
            {
                sLog.debug("Setting call pull disabled as provider unregistered " +
                           " [CallJumpComponent: " + callPullComponent.hashCode() + "]");

                callPullComponent.setEnabled(false, null);
            }

            for (CallJumpComponent callPushComponent : mCallPushComponents.keySet())
            {
                sLog.debug("Setting call push disabled as provider unregistered " +
                           " [CallJumpComponent: " + callPushComponent.hashCode() + "]");

                callPushComponent.setEnabled(false, null);
            }
        }
    }
}
