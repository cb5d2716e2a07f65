/*
 * Decides whether the one connected call that CommPortal reports can be pulled to this device or
 * pushed away from it, and enables or disables the registered pull and push components to match.
 * Input arrives from four places: CommPortal "CurrentCalls" data (extractCallData then
 * reevaluateCallData), call events from telephony providers, provider registration changes, and
 * class-of-service updates. Most of these paths end in reevaluateCallData under mCallsLock, but
 * losing registration disables every component directly. start must run first, since it sets the
 * bundle context, registers the CommPortal callback and attaches listeners to existing providers;
 * stop undoes this. A push or pull request sends a JSON transfer request through CommPortal and
 * reports any non-success CallJumpResult back to the requesting component.
 */
package net.java.dalvinix.communicator.impl.calljump;

import com.google.common.annotations.VisibleForTesting;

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
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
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
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.SanitiseUtils;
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
 * Acts as its own listener for calls, OSGi service events and provider registration changes, so
 * every event source feeds the same shared state below.
 */
public class CallJumpServiceImpl implements CallJumpService, CallListener, CPCosGetterCallback, ServiceListener,
        RegistrationStateChangeListener {

    /**
     * Logger
     */
    private final static Logger sLog = Logger.getLogger(CallJumpServiceImpl.class);

    /**
     * Configuration service
     */
    private final ConfigurationService mConfigService;

    /**
     * AnalyticsService
     */
    private final AnalyticsService mAnalyticsService;

    /**
     * CommPortalService
     */
    private final CommPortalService mCommPortalService;

    /**
     * Registered telephony providers
     */
    private final List<ProtocolProviderService> mRegisteredTelephonyProviders = new ArrayList<>();

    /**
     * Was the provider online as known by us?
     */
    private final AtomicBoolean mProviderOnline = new AtomicBoolean();

    /**
     * Calls received locally
     */
    private final List<Call> mLocalCalls = new ArrayList<>();

    /**
     * Last received call data
     */
    private List<CallData> mReceivedCallData = null;

    /**
     * Bundle context
     */
    private BundleContext mBundleContext = null;

    /**
     * Is call jump allowed?
     */
    private boolean mCallJumpAllowed = false;

    /**
     * Components to enable/disable with call pulls
     */
    private final Set<CallJumpComponent> mCallPullComponents = new HashSet<>();

    /**
     * Components to enable/disable with call pushes
     */
    private final Map<CallJumpComponent, Call> mCallPushComponents = new HashMap<>();

    /**
     * Object to synchronize for call push/pull components and local calls
     */
    private final Object mCallsLock = new Object();

    /**
     * WISPA service
     */
    private static WISPAService sWispaService;

    /**
     * Create an instance of CallJumpServiceImpl and inject its necessary
     * dependencies.
     *
     * @param configService       a {@link ConfigurationService}
     * @param analyticsService    a {@link AnalyticsService}
     * @param commPortalService   a {@link CommPortalService}
     */
    CallJumpServiceImpl(ConfigurationService configService, AnalyticsService analyticsService,
                        CommPortalService commPortalService) {
        // Only stores dependencies; no listener or callback is registered until start is called.
        sLog.info("Creating the call jump service with " + configService + ", " + analyticsService + " and "
                + commPortalService);
        mConfigService = configService;
        mAnalyticsService = analyticsService;
        mCommPortalService = commPortalService;
    }

    @Override
    public void start(BundleContext bundleContext) {
        sLog.info("Starting the call jump service.");
        mBundleContext = bundleContext;

        // mCallback is a field with an initializer, and field initializers run before the
        // constructor body, so it is already set when start registers it.
        mCommPortalService.registerForNotificationsWithData(mCallback, null);
        // The service listener is added before existing providers are listed, so a provider
        // registered during the scan still produces a REGISTERED event.
        mBundleContext.addServiceListener(this);

        try {
            // If the lookup fails, sWispaService is not assigned here; each later notify is
            // wrapped in a catch of Exception, so a missing service is only logged.
            sWispaService = ServiceUtils.getService(bundleContext, WISPAService.class);
        } catch (Exception e) {
            sLog.error("Error getting the wispa service");
        }

        ServiceReference<?>[] protocolProviderRefs = null;
        try {
            // A null filter matches every ProtocolProviderService; OSGi returns null rather than
            // an empty array when nothing matches, hence the null check below.
            protocolProviderRefs = mBundleContext.getServiceReferences(
                    ProtocolProviderService.class.getName(), null);
        } catch (InvalidSyntaxException ex) {
            sLog.error("Error while retrieving service refs", ex);
        }

        if (protocolProviderRefs != null) {
            for (ServiceReference<?> protocolProviderRef : protocolProviderRefs) {
                // Providers without basic telephony are ignored by handleProviderAdded, so passing
                // every provider here is harmless.
                handleProviderAdded((ProtocolProviderService) bundleContext
                        .getService(protocolProviderRef));
            }
        }
    }

    @Override
    public void stop(BundleContext bundleContext) {
        sLog.info("Stopping the call jump service.");

        mCommPortalService.unregisterForNotifications(mCallback);
        bundleContext.removeServiceListener(this);

        // The providers are copied under their lock because handleProviderRemoved removes each one
        // from mRegisteredTelephonyProviders, and removing while iterating the live list would
        // fail.
        List<ProtocolProviderService> providersCopy = new ArrayList<>();

        synchronized (mRegisteredTelephonyProviders) {
            providersCopy.addAll(mRegisteredTelephonyProviders);
        }

        for (ProtocolProviderService provider : providersCopy) {
            // Each removal also marks the provider offline and disables every pull and push
            // component.
            handleProviderRemoved(provider);
        }
    }

    @Override
    public void registerForCallPullUpdates(CallJumpComponent callPullComponent) {
        sLog.debug("Registering for call pull updates for " + "[CallJumpComponent:"
                + callPullComponent.hashCode() + "]");

        // Registration re-evaluates at once so a new component gets the current state; if no call
        // data has arrived yet, nothing is enabled.
        synchronized (mCallsLock) {
            mCallPullComponents.add(callPullComponent);

            reevaluateCallData(mReceivedCallData);
        }
    }

    @Override
    public void registerForCallPushUpdates(CallJumpComponent callPushComponent, Call call) {
        sLog.debug("Registering for call push updates for " + "[CallJumpComponent:"
                + callPushComponent.hashCode() + " <" + call + ">]");

        synchronized (mCallsLock) {
            // Registering the same component again replaces the call stored against it rather than
            // adding a second entry.
            mCallPushComponents.put(callPushComponent, call);
            reevaluateCallData(mReceivedCallData);
        }
    }

    @Override
    public void unRegisterForCallPullUpdates(CallJumpComponent callPullComponent) {
        sLog.debug("Unregistering for call pull updates for " + "[CallJumpComponent:"
                + callPullComponent.hashCode() + "]");

        synchronized (mCallsLock) {
            // Unregistering does not re-evaluate, so the component keeps whatever enabled state it
            // last received.
            mCallPullComponents.remove(callPullComponent);
        }
    }

    @Override
    public void unRegisterForCallPushUpdates(CallJumpComponent callPushComponent) {
        sLog.debug("Unregistering for call push updates for " + "[CallJumpComponent:"
                + callPushComponent.hashCode() + "]");

        synchronized (mCallsLock) {
            mCallPushComponents.remove(callPushComponent);
        }
    }

    @Override
    public void pull(CallData call, CallJumpComponent callJumpComponent) {
        sendPushOrPull(call, false, callJumpComponent);
    }

    @Override
    public void push(CallData call, CallJumpComponent callJumpComponent) {
        sendPushOrPull(call, true, callJumpComponent);
    }

    /**
     * Push and pull send the same SingleStepTransferCall request; only the alert-info header
     * chosen from isPush differs.
     */
    private void sendPushOrPull(CallData call, boolean isPush, CallJumpComponent callJumpComponent) {
        sLog.info("User requested push or pull for " + call + " isPush? " + isPush);

        if (call == null) {
            sLog.debug("Ignoring call jump request, as call is null");
            // A null call fails immediately with NO_CALL, and no CommPortal request is made.
            callJumpComponent.onDataError(CallJumpResult.NO_CALL);
            return;
        }

        // The provisioned username fills both activeCall.deviceID and transferredTo in the request
        // body.
        String number = mConfigService.global().getString(
                "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");
        final String callID = call.getCallID();

        // CommPortal calls getData to build the request body and onDataSent with the server's
        // reply; errors come back through onDataError or the network callback.
        CPDataSenderCallback dataSenderCallback = new CPDataSenderCallback() {

            @Override
            public void onDataError(CPDataError error) {
                sLog.error("Data error doing call pull");
                callJumpComponent.onDataError(CallJumpResult.CP_DATA_ERROR);
            }

            @Override
            public String getSIName() {
                return "CallJump";
            }

            @Override
            public CPDataCallback.DataFormat getDataFormat() {
                return null;
            }

            @Override
            public String getData(String siName) {
                /* building json object */
                JSONObject topLevelObject = new JSONObject();
                // The resulting body has the shape
                // {"objectType":"SingleStepTransferCall","activeCall":{"callID":…,"deviceID":…},"extensions":{"privateData":{"private":{"callJumpTargetType":"number","targetAlertInfo":…}}},"transferredTo":…,"reason":"singleStepTransfer"}.
                topLevelObject.put("objectType", "SingleStepTransferCall");

                JSONObject activeCall = new JSONObject();
                activeCall.put("callID", callID);
                activeCall.put("deviceID", number);
                topLevelObject.put("activeCall", activeCall);

                JSONObject extensions = new JSONObject();
                JSONObject privateData = new JSONObject();
                JSONObject privat = new JSONObject();
                privat.put("callJumpTargetType", "number");
                privat.put("targetAlertInfo", CallJumpService.getCallJumpAlertInfoHeader(isPush, true));

                privateData.put("private", privat);
                extensions.put("privateData", privateData);
                topLevelObject.put("extensions", extensions);

                topLevelObject.put("transferredTo", number);
                topLevelObject.put("reason", "singleStepTransfer");

                String dataString = topLevelObject.toJSONString();
                try {
                    // The JSON is URL-encoded as UTF-8, so for example { becomes %7B and " becomes
                    // %22; if encoding fails, the component is told FAILED.
                    dataString = URLEncoder.encode(dataString, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    sLog.error("Unable to URL encode as UTF-8: " + dataString, e);
                    callJumpComponent.onDataError(CallJumpResult.FAILED);
                }
                return dataString;
            }

            // Maps the server reply to a CallJumpResult, records it in analytics and returns true
            // only for SUCCESS.
            @Override
            public boolean onDataSent(String result) {
                sLog.debug("Call jump request sent. Result =  " + result);
                boolean success = true;
                CallJumpResult jumpResult = null;

                JSONParser parser = new JSONParser();
                JSONObject data = null;
                Object objectType = null;

                try {
                    // A reply that cannot be parsed leaves data null, and the result later falls
                    // through to FAILED.
                    data = (JSONObject) parser.parse(result);
                } catch (ParseException e) {
                    sLog.error("Failed to parse data", e);
                }

                if (data != null) {
                    objectType = data.get("objectType");
                    sLog.debug("Data not null, got objectType = " + objectType);

                    if (objectType != null) {
                        String objectTypeString = objectType.toString();
                        // A SingleStepTransferCallResponse means success. An ErrorValue maps its
                        // operation as follows: noSuchCall gives NO_CALL, invalidCalledNumber or
                        // invalidCallingNumber gives INVALID_TARGET, featureAlreadySet or
                        // callAlreadyEstablished gives FEATURE_ALREADY_SET, and
                        // serviceNotSupported gives SERVICE_NOT_SUPPORTED.
                        if ("SingleStepTransferCallResponse".equals(objectTypeString)) {
                            sLog.debug("Call jump succeeded");
                            jumpResult = CallJumpResult.SUCCESS;
                        } else if ("ErrorValue".equals(objectTypeString)) {
                            Object operation = data.get("operation");
                            if (operation != null) {
                                String operationString = operation.toString();

                                if ("noSuchCall".equals(operationString)) {
                                    sLog.debug("no such call error");
                                    jumpResult = CallJumpResult.NO_CALL;
                                } else if ("invalidCalledNumber".equals(operationString)
                                        || "invalidCallingNumber".equals(operationString)) {
                                    sLog.debug("invalid target error");
                                    jumpResult = CallJumpResult.INVALID_TARGET;
                                } else if ("featureAlreadySet".equals(operationString)
                                        || "callAlreadyEstablished".equals(operationString)) {
                                    sLog.debug("call jump already in progress error");
                                    jumpResult = CallJumpResult.FEATURE_ALREADY_SET;
                                } else if ("serviceNotSupported".equals(operationString)) {
                                    sLog.debug("service not supported error");
                                    jumpResult = CallJumpResult.SERVICE_NOT_SUPPORTED;
                                }
                            }
                        }
                    }
                }
                // Anything not matched above becomes FAILED: an unparsable reply, a missing
                // objectType, any other objectType, or an ErrorValue with a missing or unknown
                // operation.
                if (jumpResult == null) {
                    sLog.warn("Unknown call jump error");
                    jumpResult = CallJumpResult.FAILED;
                }

                List<AnalyticsParameter> params = new ArrayList<>();
                // The analytics event is sent for every parsed outcome, successful or not, with
                // State set to the result's name.
                params.add(new AnalyticsParameterSimple("State", jumpResult.toString()));
                mAnalyticsService.onEvent(AnalyticsEventType.CALL_JUMP_COMPLETE, params);

                // Only failures are passed to the component here; success is reported through the
                // return value alone.
                if (!jumpResult.equals(CallJumpResult.SUCCESS)) {
                    callJumpComponent.onDataError(jumpResult);
                    success = false;
                }
                return success;
            }
        };

        CPOnNetworkErrorCallback networkErrorCallback = new CPOnNetworkErrorCallback() {
            @Override
            public void onNetworkError(CPNetworkError error) {
                sLog.debug("Network error: " + error);
                // A network failure reaches the component as NETWORK, separately from the
                // data-error and reply-parsing paths.
                callJumpComponent.onDataError(CallJumpResult.NETWORK);
            }
        };
        // Sending is delegated to CommPortal, which drives the two callbacks above asynchronously.
        mCommPortalService.getAction(dataSenderCallback, networkErrorCallback, true);
    }

    @Override
    public void incomingCallReceived(CallEvent event) {
        sLog.debug("Call received: " + event);

        // Incoming and outgoing calls are both counted as local calls, and any local call switches
        // the components from pull to push.
        handleNewCall(event.getSourceCall());
    }

    @Override
    public void outgoingCallCreated(CallEvent event) {
        sLog.debug("Call created: " + event);
        handleNewCall(event.getSourceCall());
    }

    @Override
    public void callEnded(CallEvent event) {
        sLog.debug("Call ended: " + event);
        synchronized (mCallsLock) {
            // Calls are removed by equality; re-evaluating afterwards means ending the last local
            // call switches the components back from push to pull.
            mLocalCalls.remove(event.getSourceCall());
            reevaluateCallData(mReceivedCallData);
        }
    }

    /**
     * Handle a new call received from CallListener callback
     *
     * @param call the new call
     */
    protected void handleNewCall(Call call) {
        synchronized (mCallsLock) {
            // A repeated notification for the same call is ignored, so mLocalCalls holds each call
            // once; re-evaluation still runs either way.
            if (!mLocalCalls.contains(call)) {
                mLocalCalls.add(call);
            } else {
                sLog.debug("Notified about the same call more than once: " + call);
            }
            reevaluateCallData(mReceivedCallData);
        }
    }

    /**
     * Extract the connected {@link CallData} objects from the json data received from CommPortal
     *
     * @param stringData json data
     * @return a list of {@link CallData} objects extracted from the JSON
     */
    protected List<CallData> extractCallData(String stringData) {
        // Returns null if stringData is null or parsing fails before the list is created; a
        // message without a "calls" array gives an empty list.
        List<CallData> callsData = null;

        if (stringData != null) {
            try {
                /* parse data and extract the list of calls */
                JSONParser parser = new JSONParser();
                // Only the first event's "data.calls" is read. For example, [{"data":{"calls":[A
                // connected, B ringing]}}] yields a list containing only A.
                JSONArray events = (JSONArray) parser.parse(stringData);
                JSONObject data = (JSONObject) ((JSONObject) events.get(0)).get("data");
                JSONArray calls = (JSONArray) data.get("calls");
                callsData = new ArrayList<>();

                if (calls != null) {
                    for (Object call : calls) {
                        CallData callData = new CallData((JSONObject) call);
                        // If an exception is thrown partway through this loop, it is caught below
                        // and the calls collected so far are returned.
                        if (callData.getCallState().equals("connected")) {
                            callsData.add(callData);
                        }
                    }
                }
            } catch (ParseException | ClassCastException | IndexOutOfBoundsException
                    | NullPointerException e) {
                sLog.error("Exception parsing JSON", e);
            }
        } else {
            sLog.debug("Null data returned, ignoring update");
        }
        return callsData;
    }

    /**
     * Determine whether call jump should be enabled based on the given
     * call data.
     *
     * @param callsData the latest call data; null leaves the components unchanged
     */
    protected void reevaluateCallData(List<CallData> callsData) {
        synchronized (mCallsLock) {
            // The argument is always stored, so passing null clears the remembered data, and every
            // later re-evaluation returns early until new data arrives.
            mReceivedCallData = callsData;
            if (mReceivedCallData == null) {
                sLog.warn("No call data received - cannot reevaluate");
                return;
            }

            boolean providerOnline = mProviderOnline.get();
            boolean voipEnabled = ConfigurationUtils.isVoIPEnabled();
            // Call jump needs all four conditions. For example, two connected calls give size 2
            // and disable everything, even when the provider is online and call jump is allowed.
            boolean jumpEnabled = mCallJumpAllowed && providerOnline && voipEnabled
                    && mReceivedCallData.size() == 1;

            if (jumpEnabled) {
                CallData callJumpData = mReceivedCallData.get(0);
                // With no local calls, the connected call is taking place elsewhere, so pull is
                // offered and push disabled. With a local call, the call is on this device, so
                // push is offered and pull disabled.
                if (mLocalCalls.isEmpty()) {
                    mCallPullComponents.forEach(pullComponent -> pullComponent.setEnabled(true, callJumpData));

                    try {
                        // WISPA receives the call data only when a pull is possible; the other
                        // branches send an update without data.
                        sWispaService.notify(WISPANamespace.CORE, WISPAAction.UPDATE, callJumpData);
                    } catch (Exception e) {
                        sLog.error("Error accessing wispa service");
                    }
                    mCallPushComponents.keySet().forEach(pushComponent -> pushComponent.setEnabled(false, null));
                } else {
                    mCallPullComponents.forEach(pullComponent -> pullComponent.setEnabled(false, null));

                    try {
                        sWispaService.notify(WISPANamespace.CORE, WISPAAction.UPDATE);
                    } catch (Exception e) {
                        sLog.error("Error accessing wispa service");
                    }
                    mCallPushComponents.keySet().forEach(pushComponent -> pushComponent.setEnabled(true,
                            callJumpData));
                }
            } else {
                // When call jump is not possible, both sets of components are disabled and WISPA
                // gets an update without data.
                mCallPullComponents.forEach(pullComponent -> pullComponent.setEnabled(false, null));
                mCallPushComponents.keySet().forEach(pushComponent -> pushComponent.setEnabled(false, null));

                try {
                    sWispaService.notify(WISPANamespace.CORE, WISPAAction.UPDATE);
                } catch (Exception e) {
                    sLog.error("Error accessing wispa service");
                }
            }

            sLog.debug("Setting call jump enabled? " + jumpEnabled + " [mCallPullComponents: <"
                    + mCallPullComponents + ">, " + "mCallPushComponents: <" + mCallPushComponents
                    + ">, mLocalCalls: <" + mLocalCalls + ">, mReceivedCallData: <" + mReceivedCallData
                    + ">, providerOnline? " + providerOnline + "]");
        }
    }

    /**
     * Handles a telephony protocol provider as it's registered.
     *
     * @param provider telephony provider to handle
     */
    private void handleProviderAdded(ProtocolProviderService provider) {
        // Providers without basic telephony are not tracked and get no listeners.
        OperationSetBasicTelephony<?> opSetTelephony = provider
                .getOperationSet(OperationSetBasicTelephony.class);
        if (opSetTelephony != null) {
            sLog.debug("Telephony provider added: " + provider);
            synchronized (mRegisteredTelephonyProviders) {
                mRegisteredTelephonyProviders.add(provider);
            }

            opSetTelephony.addCallListener(this);
            provider.addRegistrationStateChangeListener(this);
            // An already registered provider fires no new state change, so it is marked online
            // here.
            if (provider.isRegistered()) {
                handleAccountRegistered();
            }
        }
    }

    /**
     * Handles a telephony protocol provider as it's removed.
     *
     * @param provider telephony provider to handle
     */
    private void handleProviderRemoved(ProtocolProviderService provider) {
        OperationSetBasicTelephony<?> opSetTelephony =
                provider.getOperationSet(OperationSetBasicTelephony.class);
        if (opSetTelephony != null) {
            sLog.debug("Telephony provider removed: " + provider);
            synchronized (mRegisteredTelephonyProviders) {
                mRegisteredTelephonyProviders.remove(provider);
            }

            opSetTelephony.removeCallListener(this);
            provider.removeRegistrationStateChangeListener(this);
            // Removing any telephony provider marks the single shared online flag false, even if
            // other providers are still registered.
            handleAccountUnregistered();
        }
    }

    @Override
    public void serviceChanged(ServiceEvent serviceEvent) {
        ServiceReference<?> serviceRef = serviceEvent.getServiceReference();
        // ignore events from a bundle that is stopping
        if (serviceRef.getBundle().getState() == Bundle.STOPPING)
            return;

        // getService takes a use of the service; uses of non-provider services are released at
        // once, and no further use is taken.
        Object service = mBundleContext.getService(serviceRef);
        if (!(service instanceof ProtocolProviderService)) {
            if (service != null)
                mBundleContext.ungetService(serviceRef);
            return;
        }

        ProtocolProviderService protocolProvider = (ProtocolProviderService) service;
        // Other event types, such as MODIFIED, change nothing and only release the use taken
        // above.
        switch (serviceEvent.getType()) {
            case ServiceEvent.REGISTERED:
                handleProviderAdded(protocolProvider);
                break;
            case ServiceEvent.UNREGISTERING:
                handleProviderRemoved(protocolProvider);
                break;
        }

        // A tracked provider keeps the use taken on registration.
        if (serviceEvent.getType() != ServiceEvent.REGISTERED)
            mBundleContext.ungetService(serviceRef);
    }

    @Override
    public void registrationStateChanged(RegistrationStateChangeEvent evt) {
        RegistrationState newState = evt.getNewState();
        sLog.debug("Telephony registration state changed to " + newState);
        // Every state other than REGISTERED is treated as offline.
        if (newState.equals(RegistrationState.REGISTERED)) {
            handleAccountRegistered();
        } else {
            handleAccountUnregistered();
        }
    }

    /**
     * The account has been registered.
     */
    @VisibleForTesting
    void handleAccountRegistered() {
        // The flag is set before re-evaluating so the evaluation sees the provider as online. The
        // nested synchronized on mCallsLock is allowed because Java monitors are reentrant.
        mProviderOnline.set(true);
        synchronized (mCallsLock) {
            reevaluateCallData(mReceivedCallData);
        }
    }

    /**
     * The account has been unregistered for any reason.
     */
    public void handleAccountUnregistered() {
        // Disables the components without clearing mReceivedCallData, so a later registration can
        // re-enable them from the stored data.
        mProviderOnline.set(false);

        synchronized (mCallsLock) {
            for (CallJumpComponent callPullComponent : mCallPullComponents) {
                sLog.debug("Setting call pull disabled as provider unregistered "
                        + " [CallJumpComponent: " + callPullComponent.hashCode() + "]");
                callPullComponent.setEnabled(false, null);
            }
            for (CallJumpComponent callPushComponent : mCallPushComponents.keySet()) {
                sLog.debug("Setting call push disabled as provider unregistered "
                        + " [CallJumpComponent: " + callPushComponent.hashCode() + "]");
                callPushComponent.setEnabled(false, null);
            }
        }
    }

    @Override
    public void onCosReceived(CPCos classOfService) {
        // Re-evaluation happens only when the flag actually changes; receiving the same value
        // again does nothing.
        boolean callJumpAllowed = classOfService.getSubscribedMashups().isCallJumpAllowed();
        sLog.debug("Call jump allowed? " + callJumpAllowed);
        if (callJumpAllowed != mCallJumpAllowed) {
            mCallJumpAllowed = callJumpAllowed;
            // The last received call data is reevaluated against the new flag, so components are
            // enabled or disabled at once.
            synchronized (mCallsLock) {
                reevaluateCallData(mReceivedCallData);
            }
        }
    }

    /**
     * CommPortal data callback
     */
    private CPDataRegistrationWithDataCallback mCallback =
            new CPDataRegistrationWithDataCallback() {
                @Override
                public void onDataError(CPDataError error) {
                    // Errors are only logged; the last stored call data and component states stay
                    // as they were.
                    sLog.error("Error requesting CP data: " + error);
                }

                @Override
                public void onDataChanged(String stringData) {
                    // The log masks caller numbers, names, lines and device identifiers, and the
                    // Diversion_1 field, before printing the raw data.
                    sLog.debug("Data changed: " + SanitiseUtils.sanitiseJSON(stringData,
                            Set.of("callerNumber", "callerName", "line", "deviceID", "deviceIdentifier"),
                            Set.of("Diversion_1")));
                    // Extraction runs outside the lock, and reevaluateCallData takes it. A null
                    // result from empty or unparsable data clears the stored call data.
                    reevaluateCallData(extractCallData(stringData));
                }

                @Override
                public String getUrlSpecifier() {
                    return null;
                }

                @Override
                public String getSIName() {
                    // Subscribes to the CurrentCalls service indication, while push and pull
                    // requests are sent through the separate CallJump indication.
                    return "CurrentCalls";
                }
            };
}
