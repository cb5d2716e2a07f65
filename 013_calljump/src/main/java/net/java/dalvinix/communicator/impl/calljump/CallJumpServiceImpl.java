/*
 * Decides whether call jump can be offered by combining the connected calls that CommPortal
 * reports under "CurrentCalls", the calls active on this client, telephony provider registration,
 * the class-of-service flag and the VoIP setting. CommPortal notifications pass through
 * extractCallData into reevaluateCallData, which caches the list and enables or disables every
 * registered pull and push component, notifying WISPA as well. Call events maintain mLocalCalls,
 * provider registration events drive mProviderOnline, and onCosReceived sets mCallJumpAllowed;
 * each of these reevaluates the cached data under mCallsLock. A push or pull request sends a
 * SingleStepTransferCall JSON body through CommPortal, maps the reply to a CallJumpResult, records
 * it in analytics and reports failures to the requesting component. start must run first, because
 * serviceChanged relies on the bundle context it stores.
 */
package net.java.dalvinix.communicator.impl.calljump;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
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
import org.jitsi.util.JsonUtils;
import org.jitsi.util.SanitiseUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * @see CallJumpService
 */
public class CallJumpServiceImpl
    implements
        CallJumpService,
        CallListener,
        CPCosGetterCallback,
        ServiceListener,
        RegistrationStateChangeListener
{

  /** The objects identifying this class and used for logging. */
  private static final Logger sLog =
      Logger.getLogger(CallJumpServiceImpl.class);

  /**
   * Used to access the configuration of the application.
   */
  private final ConfigurationService mConfigService;

  /**
   * The analytics service used to send events to the analytics server.
   */
  private final AnalyticsService mAnalyticsService;

  /**
   * The comm portal service to use.
   */
  private final CommPortalService mCommPortalService;

  /**
   * The telephony providers we have registered.
   */
  private final List<ProtocolProviderService> mRegisteredTelephonyProviders =
      new ArrayList<>();

  /**
   * The flag indicating if a telephony provider is registered and online.
   */
  private final AtomicBoolean mProviderOnline = new AtomicBoolean();

  /**
   * The list of locally active calls.
   */
  private final List<Call> mLocalCalls = new ArrayList<>();

  /**
   * The received call data.
   */
  private List<CallData> mReceivedCallData = null;

  /** The OSGi bundle context of this service. */
  private BundleContext mBundleContext = null;

  /**
   * Flag value of whether call jump is allowed.
   */
  private boolean mCallJumpAllowed = false;

  /**
   * The call jump components to notify when active pull call data changes.
   */
  private final Set<CallJumpComponent> mCallPullComponents = new HashSet<>();

  /**
   * The call push components to notify when active push call data and matching
   * call data changes.
   */
  private final Map<CallJumpComponent, Call> mCallPushComponents =
      new HashMap<>();

  /**
   * Lock for call lists and components.
   */
  private final Object mCallsLock = new Object();

  /** WISPA service */
  private static WISPAService sWispaService;

  /**
   * The CommPortal call backs to receive call data.
   */
  private CPDataRegistrationWithDataCallback mCallback =
      new CPDataRegistrationWithDataCallback()
      {

        @Override
        public void onDataError(final CPDataError pError)
        {
          sLog.error("Error requesting CP data: " + pError);
        }

        @Override
        public void onDataChanged(final String pNewData)
        {
          // These keys are passed to sanitiseJSON only for the logged copy; the unsanitised
          // pNewData is what gets parsed below.
          final Set<String> stringKeysToSuppress =
              Set.of("callerNumber", "callerName", "line", "deviceID",
                     "deviceIdentifier");
          final Set<String> arrayKeysToSuppress = Set.of("Diversion_1");

          sLog.debug("Data changed: " +
                         SanitiseUtils.sanitiseJSON(pNewData, stringKeysToSuppress,
                                                    arrayKeysToSuppress));

          // extractCallData returns null for null or unparseable data, and reevaluateCallData then
          // clears the cache and returns without touching any component.
          reevaluateCallData(extractCallData(pNewData));
        }

        @Override
        public String getSIName()
        {
          // The CommPortal service indicator whose changes are delivered to onDataChanged.
          return "CurrentCalls";
        }

        @Override
        public String getUrlSpecifier()
        {
          return null;
        }
      };

  /**
   * Simple constructor.
   *
   * @param pConfigService      The configuration service that we should use.
   * @param pAnalyticsService   The analytics service to use.
   * @param pCommPortalService  The comm portal service that we should use.
   */
  CallJumpServiceImpl(final ConfigurationService pConfigService,
                      final AnalyticsService pAnalyticsService,
                      final CommPortalService pCommPortalService)
  {
    sLog.info("Creating the call jump service with " + pConfigService + ", " +
                  pAnalyticsService + " and " + pCommPortalService);
    mConfigService = pConfigService;
    mAnalyticsService = pAnalyticsService;
    mCommPortalService = pCommPortalService;
  }

  @Override
  public void start(final BundleContext pBundleContext)
  {
    sLog.info("Starting the call jump service.");
    // Stored before the service listener is added, because serviceChanged calls getService on this
    // context.
    mBundleContext = pBundleContext;
    // Notifications can arrive before any provider is found, while mProviderOnline is still false,
    // so early data only disables the components until a provider registers.
    mCommPortalService.registerForNotificationsWithData(mCallback, null);
    mBundleContext.addServiceListener(CallJumpServiceImpl.this);
    try {
      // Failure is only logged; reevaluateCallData wraps every WISPA notify in try/catch, so a
      // missing service produces error logs rather than stopping reevaluation.
      sWispaService = ServiceUtils.getService(pBundleContext,
                                              WISPAService.class);
    } catch (Exception e) {
      sLog.error("Error getting the wispa service");
    }

    ServiceReference<?>[] protocolProviderRefs = null;
    try {
      // A null filter matches every ProtocolProviderService; OSGi returns null rather than an
      // empty array when none are registered, hence the null check below.
      protocolProviderRefs = mBundleContext
          .getServiceReferences(ProtocolProviderService.class.getName(), null);
    }
    catch (final InvalidSyntaxException ex) {
      sLog.error("Error while retrieving service refs", ex);
    }

    if (protocolProviderRefs != null) {
      // Start listening on any providers that are already registered
      for (ServiceReference<?> protocolProviderRef : protocolProviderRefs) {
        // getService takes a use of the provider, and a tracked provider keeps it, as it does for
        // providers that arrive later through serviceChanged.
        final ProtocolProviderService provider =
            (ProtocolProviderService) pBundleContext
                .getService(protocolProviderRef);

        handleProviderAdded(provider);
      }
    }
  }

  @Override
  public void stop(final BundleContext pBundleContext)
  {
    sLog.info("Stopping the call jump service.");
    mCommPortalService.unregisterForNotifications(mCallback);
    // The listener is removed first so that no REGISTERED event can add a provider while the
    // tracked ones are released below.
    pBundleContext.removeServiceListener(CallJumpServiceImpl.this);

    // Go through a list that was copied, because handleProviderRemoved might
    // cause the list to be modified
    final List<ProtocolProviderService> providersCopy = new ArrayList<>();
    synchronized (mRegisteredTelephonyProviders)
    {
      // The list is copied under its own monitor, and the loop runs on the copy because
      // handleProviderRemoved removes entries from the original.
      providersCopy.addAll(mRegisteredTelephonyProviders);
    }
    for (final ProtocolProviderService provider : providersCopy)
    {
      // Each removal also runs handleAccountUnregistered, so every component ends up disabled
      // after stop.
      handleProviderRemoved(provider);
    }
  }

  @Override
  public void registerForCallPullUpdates(final CallJumpComponent pJumpComponent)
  {
    sLog.debug("Registering for call pull updates for " +
                   "[CallJumpComponent:" + pJumpComponent.hashCode() + "]");
    synchronized (mCallsLock)
    {
      // A HashSet ignores a duplicate registration of the same component.
      mCallPullComponents.add(pJumpComponent);
      // Reevaluating at once gives the new component the current state. Java monitors are
      // reentrant, so taking mCallsLock again inside reevaluateCallData does not block. If no data
      // has been cached yet, the call returns early and the component is left as it is.
      reevaluateCallData(mReceivedCallData);
    }
  }

  @Override
  public void registerForCallPushUpdates(final CallJumpComponent pJumpComponent,
                                         final Call pCall)
  {
    sLog.debug("Registering for call push updates for " +
                   "[CallJumpComponent:" + pJumpComponent.hashCode() +
                   " <" + pCall + ">]");
    synchronized (mCallsLock)
    {
      // Registering a component again replaces the Call stored for it; reevaluateCallData reads
      // only the keys of this map.
      mCallPushComponents.put(pJumpComponent, pCall);
      reevaluateCallData(mReceivedCallData);
    }
  }

  @Override
  public void unRegisterForCallPushUpdates(final CallJumpComponent pJumpComponent)
  {
    sLog.debug("Unregistering for call push updates for " +
                   "[CallJumpComponent:" + pJumpComponent.hashCode() + "]");
    synchronized (mCallsLock)
    {
      // No reevaluation is needed; the removed component simply stops receiving setEnabled calls.
      mCallPushComponents.remove(pJumpComponent);
    }
  }

  @Override
  public void pull(final CallData pCallData,
                   final CallJumpComponent pJumpComponent)
  {
    // false selects the pull variant of the alert-info header built in sendPushOrPull.
    sendPushOrPull(pCallData, false, pJumpComponent);
  }

  @Override
  public void push(final String pRemoteParty)
  {
    // The field is read once, so the null check and the loop below see the same list even if
    // reevaluateCallData replaces it meanwhile.
    final List<CallData> receivedCallData = mReceivedCallData;
    if (receivedCallData == null)
    {
      return;
    }

    // Every cached call whose caller number equals pRemoteParty is pushed. With no component
    // passed, failures are logged and sent to analytics but reported to no one.
    receivedCallData.forEach(callData -> {
      if (callData.getCallerNumber().equals(pRemoteParty))
      {
        sendPushOrPull(callData, true, null);
      }
    });
  }

  @Override
  public void push(final CallData pCallData,
                   final CallJumpComponent pJumpComponent)
  {
    sendPushOrPull(pCallData, true, pJumpComponent);
  }

  /**
   * Initiates push or pull call jump action and manages service responses.
   *
   * @param pCallData        The call data.
   * @param pIsPush          True if push action is requested, false if pull action
   *                         requested.
   * @param pJumpComponent   The component where the action was initiated. Its
   *                         listeners will be notified of success/failure.
   */
  private void sendPushOrPull(final CallData pCallData,
                              final boolean pIsPush,
                              final CallJumpComponent pJumpComponent)
  {
    sLog.info("User requested push or pull for " + pCallData + " isPush? " +
                  pIsPush);

    // A null call is answered at once with NO_CALL, and nothing is sent to CommPortal.
    if (pCallData == null)
    {
      sLog.debug("Ignoring call jump request, as call is null");

      if (pJumpComponent != null)
      {
        pJumpComponent.onDataError(CallJumpService.CallJumpResult.NO_CALL);
      }
      return;
    }

    // The provisioned username serves as both the deviceID of the active call and the transfer
    // target, so the call is transferred to this account's own number; only the alert-info header
    // differs between push and pull.
    final String number = mConfigService.global().getString(
        "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");
    final String callID = pCallData.getCallID();

    final CPDataSenderCallback dataSenderCallback = new CPDataSenderCallback()
    {
      @Override
      public void onDataError(final CPDataError pError)
      {
        sLog.error("Data error doing call pull");
        if (pJumpComponent != null)
        {
          pJumpComponent.onDataError(CallJumpService.CallJumpResult.CP_DATA_ERROR);
        }
      }

      @Override
      public String getSIName()
      {
        return "CallJump";
      }

      @Override
      public CPDataCallback.DataFormat getDataFormat()
      {
        return null;
      }

      @Override
      public String getData(final String pSIName)
      {
        final JsonObject topLevelObject = new JsonObject();

        // The finished body looks like
        // {"objectType":"SingleStepTransferCall","activeCall":{"callID":id,"deviceID":n},"extensions":{"privateData":{"private":{"callJumpTargetType":"number","targetAlertInfo":h}}},"transferredTo":n,"reason":"singleStepTransfer"},
        // where n is the username and h is the header for pIsPush.
        topLevelObject.addProperty("objectType", "SingleStepTransferCall");

        final JsonObject activeCall = new JsonObject();
        activeCall.addProperty("callID", callID);
        activeCall.addProperty("deviceID", number);
        topLevelObject.add("activeCall", activeCall);

        final JsonObject extensions = new JsonObject();
        final JsonObject privateData = new JsonObject();
        final JsonObject privat = new JsonObject();
        privat.addProperty("callJumpTargetType", "number");
        privat.addProperty("targetAlertInfo",
                           CallJumpService.getCallJumpAlertInfoHeader(pIsPush,
                                                                      true));
        privateData.add("private", privat);
        extensions.add("privateData", privateData);

        topLevelObject.add("extensions", extensions);

        topLevelObject.addProperty("transferredTo", number);
        topLevelObject.addProperty("reason", "singleStepTransfer");

        String dataString = topLevelObject.toString();
        try
        {
          // The JSON text is URL-encoded as UTF-8 before CommPortal sends it.
          dataString = URLEncoder.encode(dataString, "UTF-8");
        }
        catch (final UnsupportedEncodingException pE)
        {
          sLog.error("Unable to URL encode as UTF-8: " + dataString, pE);
          if (pJumpComponent != null)
          {
            pJumpComponent.onDataError(CallJumpService.CallJumpResult.FAILED);
          }
        }
        return dataString;
      }

      @Override
      public boolean onDataSent(final String pResult)
      {
        sLog.debug("Call jump request sent. Result =  " + pResult);
        // Any reply that does not match a known shape leaves jumpResult null, and it becomes
        // FAILED below.
        boolean success = true;
        CallJumpService.CallJumpResult jumpResult = null;
        final Gson parser = new Gson();
        JsonObject data = null;
        try
        {
          // A syntax error leaves data null, so an unparseable reply ends as FAILED.
          data = parser.fromJson(pResult, JsonObject.class);
        }
        catch (final JsonSyntaxException pE)
        {
          sLog.error("Failed to parse data", pE);
        }
        if (data != null)
        {
          final JsonElement objectType = data.get("objectType");
          sLog.debug("Data not null, got objectType = " + objectType);
          if (objectType != null)
          {
            final String objectTypeString = JsonUtils.toString(objectType);
            // Success depends only on objectType; the rest of a SingleStepTransferCallResponse is
            // not read.
            if ("SingleStepTransferCallResponse".equals(objectTypeString))
            {
              sLog.debug("Call jump succeeded");
              jumpResult = CallJumpService.CallJumpResult.SUCCESS;
            }
            else if ("ErrorValue".equals(objectTypeString))
            {
              final JsonElement operation = data.get("operation");
              if (operation != null)
              {
                final String operationString = JsonUtils.getAsString(operation);
                // For example, {"objectType":"ErrorValue","operation":"noSuchCall"} maps to
                // NO_CALL, while an ErrorValue with an unlisted operation falls through to FAILED.
                if ("noSuchCall".equals(operationString))
                {
                  sLog.debug("no such call error");
                  jumpResult = CallJumpService.CallJumpResult.NO_CALL;
                }
                else if ("invalidCalledNumber".equals(operationString) ||
                    "invalidCallingNumber".equals(operationString))
                {
                  sLog.debug("invalid target error");
                  jumpResult = CallJumpService.CallJumpResult.INVALID_TARGET;
                }
                else if ("featureAlreadySet".equals(operationString) ||
                    "callAlreadyEstablished".equals(operationString))
                {
                  sLog.debug("call jump already in progress error");
                  jumpResult = CallJumpService.CallJumpResult.FEATURE_ALREADY_SET;
                }
                else if ("serviceNotSupported".equals(operationString))
                {
                  sLog.debug("service not supported error");
                  jumpResult = CallJumpService.CallJumpResult.SERVICE_NOT_SUPPORTED;
                }
              }
            }
          }
        }
        if (jumpResult == null)
        {
          sLog.warn("Unknown call jump error");
          jumpResult = CallJumpService.CallJumpResult.FAILED;
        }

        // Log the result.
        final List<AnalyticsParameter> params = new ArrayList<>();
        // The State parameter is the enum name, so successes and each kind of failure are recorded
        // separately under CALL_JUMP_COMPLETE.
        params.add(new AnalyticsParameterSimple("State", jumpResult.toString()));
        mAnalyticsService.onEvent(AnalyticsEventType.CALL_JUMP_COMPLETE, params);

        // Notify the callback.
        if (!jumpResult.equals(CallJumpService.CallJumpResult.SUCCESS))
        {
          if (pJumpComponent != null)
          {
            pJumpComponent.onDataError(jumpResult);
          }
          success = false;
        }
        // Every result other than SUCCESS returns false.
        return success;
      }
    };

    // Network failures are reported as NETWORK and kept separate from CP_DATA_ERROR, which comes
    // through the data sender callback.
    final CPOnNetworkErrorCallback networkErrorCallback =
        pError -> {
      sLog.debug("Network error: " + pError);
      if (pJumpComponent != null)
      {
        pJumpComponent.onDataError(CallJumpService.CallJumpResult.NETWORK);
      }
    };

    // Ask comm portal to perform the action, and provide it with the data and
    // callbacks to use.
    mCommPortalService.getAction(dataSenderCallback, networkErrorCallback);
  }

  @Override
  public void incomingCallReceived(final CallEvent pEvent)
  {
    sLog.debug("Call received: " + pEvent);
    // Incoming and outgoing calls are handled alike: each counts as a local call and switches
    // offering from pull to push.
    handleNewCall(pEvent.getSourceCall());
  }

  @Override
  public void outgoingCallCreated(final CallEvent pEvent)
  {
    sLog.debug("Call created: " + pEvent);
    handleNewCall(pEvent.getSourceCall());
  }

  @Override
  public void callEnded(final CallEvent pEvent)
  {
    sLog.debug("Call ended: " + pEvent);
    // Remove the call from the set of active calls.
    synchronized (mCallsLock)
    {
      // Removal uses equals, and a call that was never tracked is ignored. When the last local
      // call ends, reevaluation can offer pull again.
      mLocalCalls.remove(pEvent.getSourceCall());
      reevaluateCallData(mReceivedCallData);
    }
  }

  /**
   * Processes a new call, adding it to the set of local calls, if not
   * previously present.
   *
   * @param pCall  The call data.
   */
  protected void handleNewCall(final Call pCall)
  {
    // Add the call to the set of active calls.
    synchronized (mCallsLock)
    {
      // mLocalCalls is a list, so this check prevents repeated events from adding the same call
      // twice; reevaluation still runs either way.
      if (!mLocalCalls.contains(pCall))
      {
        mLocalCalls.add(pCall);
      }
      else
      {
        sLog.debug("Notified about the same call more than once: " +
                       pCall);
      }
      reevaluateCallData(mReceivedCallData);
    }
  }

  /**
   * Extracts call data from string representation.
   *
   * @param pStringData The string representation of call data from CommPortal
   *                    service.
   */
  protected List<CallData> extractCallData(final String pStringData)
  {
    // Null is returned for null input or for a failure before the list is created, and
    // reevaluateCallData treats null as "no data". A missing "calls" array returns an empty list,
    // which disables call jump.
    List<CallData> callsData = null;
    if (pStringData != null)
    {
      try
      {
        final Gson parser = new Gson();
        final JsonArray events = parser.fromJson(pStringData, JsonArray.class);
        // Only the first element of the event array is read, for example
        // [{"data":{"calls":[...]}}].
        final JsonObject data = events.get(0).getAsJsonObject().
            getAsJsonObject("data");
        final JsonArray calls = data.getAsJsonArray("calls");

        // Process all received calls.
        callsData = new ArrayList<>();
        if (calls != null)
        {
          for (final JsonElement call : calls)
          {
            final CallData callData = new CallData(call.getAsJsonObject());
            // Only calls in the "connected" state are kept. For example, one connected call and
            // one held call give a list of one, which is enough to enable jumping.
            if (callData.getCallState().equals("connected"))
            {
              callsData.add(callData);
            }
          }
        }
      }
      catch (final JsonSyntaxException | IllegalStateException |
                   ClassCastException | IndexOutOfBoundsException |
                   NullPointerException pE)
      {
        sLog.error("Exception parsing JSON", pE);
      }
    }
    else
    {
      sLog.debug("Null data returned, ignoring update");
    }
    return callsData;
  }

  /**
   * Reevaluates whether call jump functionality should be enabled or not.
   *
   * @param pCallsData  The data of calls we are notified about.
   */
  protected void reevaluateCallData(final List<CallData> pCallsData)
  {
    synchronized (mCallsLock)
    {
      // The argument is cached even when it is null, so a failed parse clears the earlier data and
      // the later reevaluations triggered by calls or registration find nothing.
      mReceivedCallData = pCallsData;

      // If we have no call data received then we cannot reevaluate.
      if (mReceivedCallData == null)
      {
        sLog.warn("No call data received - cannot reevaluate");
        // The components keep whatever state they were last given.
        return;
      }

      // Clear up the enabled status for the components - both call pull and
      // call push, if the provider is offline or VoIP is disabled.
      final boolean providerOnline = mProviderOnline.get();
      final boolean voipEnabled = ConfigurationUtils.isVoIPEnabled();
      // All four conditions must hold. For example, with jumping allowed, the provider online and
      // VoIP on, two connected calls give a size of 2, so every component is disabled.
      final boolean jumpEnabled = mCallJumpAllowed &&
          providerOnline &&
          voipEnabled &&
          (mReceivedCallData.size() == 1);

      if (jumpEnabled)
      {
        // Safe because of the size check: this is the only reported call.
        final CallData callJumpData = mReceivedCallData.get(0);

        // With no call active locally, the single reported call is offered for pulling and push is
        // disabled. With any local call, push is offered with the same call data and pull is
        // disabled.
        if (mLocalCalls.isEmpty())
        {
          mCallPullComponents.forEach(pullComponent -> {
            pullComponent.setEnabled(true, callJumpData);
          });
          try {
            // WISPA receives the call data only when pull is enabled. The other branches send a
            // bare UPDATE, and exceptions, including a missing service, are only logged.
            sWispaService.notify(WISPANamespace.CORE, WISPAAction.UPDATE, callJumpData);
          } catch (Exception e) {
            sLog.error("Error accessing wispa service");
          }
          mCallPushComponents.keySet().forEach(
              pushComponent -> {
                pushComponent.setEnabled(false, null);
              });
        }
        else
        {
          mCallPullComponents.forEach(pullComponent -> {
            pullComponent.setEnabled(false, null);
          });
          try {
            sWispaService.notify(WISPANamespace.CORE, WISPAAction.UPDATE);
          } catch (Exception e) {
            sLog.error("Error accessing wispa service");
          }
          mCallPushComponents.keySet().forEach(
              pushComponent -> {
                pushComponent.setEnabled(true, callJumpData);
              });
        }
      }
      else
      {
        // Every component is disabled whenever any condition fails, and WISPA receives a bare
        // UPDATE.
        mCallPullComponents.forEach(pullComponent -> {
          pullComponent.setEnabled(false, null);
        });
        mCallPushComponents.keySet().forEach(pushComponent -> {
          pushComponent.setEnabled(false, null);
        });
        try {
          sWispaService.notify(WISPANamespace.CORE, WISPAAction.UPDATE);
        } catch (Exception e) {
          sLog.error("Error accessing wispa service");
        }
      }

      sLog.debug("Setting call jump enabled? " + jumpEnabled +
                     " [mCallPullComponents: <" + mCallPullComponents +
                     ">, mCallPushComponents: <" + mCallPushComponents +
                     ">, mLocalCalls: <" + mLocalCalls +
                     ">, mReceivedCallData: <" + mReceivedCallData +
                     ">, providerOnline? " + providerOnline + "]");
    }
  }

  /**
   * Starts listening for calls on a particular provider.
   *
   * @param pProvider  The protocol provider service to add.
   */
  private void handleProviderAdded(final ProtocolProviderService pProvider)
  {
    final OperationSetBasicTelephony<?> opSetTelephony =
        pProvider.getOperationSet(OperationSetBasicTelephony.class);

    // A provider without basic telephony is neither tracked nor listened to, so its removal is
    // also ignored.
    if (opSetTelephony != null)
    {
      sLog.debug("Telephony provider added: " + pProvider);
      synchronized (mRegisteredTelephonyProviders)
      {
        mRegisteredTelephonyProviders.add(pProvider);
      }
      opSetTelephony.addCallListener(this);
      pProvider.addRegistrationStateChangeListener(this);

      // A provider that is already registered will not raise a state-change event for that
      // registration, so it is counted as online here.
      if (pProvider.isRegistered())
      {
        handleAccountRegistered();
      }
    }
  }

  /**
   * Stops listening for calls on a particular provider.
   *
   * @param pProvider  The protocol provider service to remove.
   */
  private void handleProviderRemoved(final ProtocolProviderService pProvider)
  {
    final OperationSetBasicTelephony<?> opSetTelephony =
        pProvider.getOperationSet(OperationSetBasicTelephony.class);

    if (opSetTelephony != null)
    {
      sLog.debug("Telephony provider removed: " + pProvider);
      synchronized (mRegisteredTelephonyProviders)
      {
        mRegisteredTelephonyProviders.remove(pProvider);
      }
      opSetTelephony.removeCallListener(this);
      pProvider.removeRegistrationStateChangeListener(this);
      // The shared flag goes offline and all components are disabled, whatever state any other
      // tracked provider is in.
      handleAccountUnregistered();
    }
  }

  @Override
  public void serviceChanged(final ServiceEvent pEvent)
  {
    final ServiceReference<?> serviceRef = pEvent.getServiceReference();

    // if the event is caused by a bundle being stopped, we don't want
    // to know
    if (serviceRef.getBundle().getState() == Bundle.STOPPING)
    {
      return;
    }

    // getService takes a use; the use is released again for services that are not protocol
    // providers.
    final Object sService = mBundleContext.getService(serviceRef);

    // we don't care if the source service is not a protocol provider
    if (!(sService instanceof ProtocolProviderService))
    {
      if (sService != null)
      {
        mBundleContext.ungetService(serviceRef);
      }
      return;
    }

    final ProtocolProviderService pp = (ProtocolProviderService) sService;

    // MODIFIED events match neither case and only release the use below.
    switch (pEvent.getType())
    {
      case ServiceEvent.REGISTERED:
        handleProviderAdded(pp);
        break;
      case ServiceEvent.UNREGISTERING:
        handleProviderRemoved(pp);
        break;
    }

    // A tracked provider keeps the use taken on registration.
    if (pEvent.getType() != ServiceEvent.REGISTERED)
    {
      // The use is released for UNREGISTERING and MODIFIED events; a REGISTERED provider keeps the
      // use it has just taken.
      mBundleContext.ungetService(serviceRef);
    }
  }

  @Override
  public void registrationStateChanged(final RegistrationStateChangeEvent pEvent)
  {
    final RegistrationState newState = pEvent.getNewState();
    sLog.debug("Telephony registration state changed to " + newState);

    // Every state other than REGISTERED, including transitional ones, is treated as offline.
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
   * Handles the registration of a telephony protocol provider.
   */
  @VisibleForTesting
  void handleAccountRegistered()
  {
    // The flag is set before reevaluation so that the check inside reevaluateCallData sees the
    // provider as online.
    mProviderOnline.set(true);
    synchronized (mCallsLock)
    {
      reevaluateCallData(mReceivedCallData);
    }
  }

  /**
   * Handles the unregistration of a telephony protocol provider.
   */
  public void handleAccountUnregistered()
  {
    // Components are disabled directly instead of through reevaluateCallData. The cached call data
    // is kept, so handleAccountRegistered can restore the components from it later.
    mProviderOnline.set(false);
    synchronized (mCallsLock)
    {
      for (final CallJumpComponent callPullComponent : mCallPullComponents)
      {
        sLog.debug("Setting call pull disabled as provider unregistered " +
                       " [CallJumpComponent: " + callPullComponent.hashCode() + "]");
        callPullComponent.setEnabled(false, null);
      }
      for (final CallJumpComponent callPushComponent : mCallPushComponents.keySet())
      {
        sLog.debug("Setting call push disabled as provider unregistered " +
                       " [CallJumpComponent: " + callPushComponent.hashCode() + "]");
        callPushComponent.setEnabled(false, null);
      }
    }
  }

  @Override
  public void onCosReceived(final CPCos pClassOfService)
  {
    final boolean callJumpAllowed =
        pClassOfService.getSubscribedMashups().isCallJumpAllowed();
    sLog.debug("Call jump allowed? " + callJumpAllowed);
    // mCallJumpAllowed starts false, so a first class of service that disallows call jump changes
    // nothing.
    if (callJumpAllowed != mCallJumpAllowed)
    {
      mCallJumpAllowed = callJumpAllowed;
      // The cached call data is reevaluated against the new flag, so components are enabled or
      // disabled at once. This only runs when the allowed flag actually changes.
      synchronized (mCallsLock)
      {
        reevaluateCallData(mReceivedCallData);
      }
    }
  }
}
