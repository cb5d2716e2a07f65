package net.java.dalvinix.communicator.impl.calljump;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;

import mockit.Expectations;
import mockit.Injectable;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.calljump.CallData;
import net.java.dalvinix.communicator.service.calljump.CallJumpComponent;
import net.java.dalvinix.communicator.service.calljump.CallJumpService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;

/**
 * A set of tests for the {@link CallJumpServiceImpl}.
 */
public final class TestCallJumpServiceImpl
{
  private static final String CALL_STATE_CONNECTED = "connected";
  private static final String CALL_STATE_RINGING = "ringing";
  private static final String CALL_TYPE_NORMAL = "normal";

  private static final String CALLER_NUMBER = "2345551234";
  private static final String CALLEE_NUMBER = "2345554321";

  /**
   * Every test call ID is the caller number followed by this suffix (see getTestCallString).
   */
  private static final String CALL_ID_SUFFIX =
      "-e6c5-4ac3-bcb0-a264a93f6890_++1++7e1a4a4390b7ffe115f48a43";

  @Injectable
  ConfigurationServiceImpl configService;

  @Injectable
  AnalyticsService analyticsService;

  @Injectable
  CommPortalService commPortalService;

  @Injectable
  WISPAService wispaService;

  @Injectable
  BundleContext mockBundleContext;

  @Injectable
  ScopedConfigurationService userCfgService;

  @Injectable
  ScopedConfigurationService globalCfgService;

  @Injectable
  ServiceReference<?> serviceReference1;

  @Injectable
  ProtocolProviderService provider1;

  @Injectable
  OperationSetBasicTelephony op1;

  @Mocked
  ConfigurationUtils mockConfigurationUtils;

  @Mocked
  ServiceUtils mockServiceUtils;

  @Mocked
  CPCos mockCPCos;

  @Mocked
  Logger logger;

  private CallJumpServiceImpl callJumpService;

  /**
   * Initializes test data for tests in this class.
   */
  @Before
  public void init()
  {
    ConfigurationServiceExpectations.
        record(configService, globalCfgService, userCfgService);

    new Expectations()
    {{
      // This does not have sufficient granularity. It just mandates that for
      // the duration of the tests that any logger is the mocked one.
      Logger.getLogger((Class) any);
      result = logger;
      minTimes = 0;

      ConfigurationUtils.isVoIPEnabled();
      result = true;
      minTimes = 0;

      globalCfgService.getString("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");
      result = "my_username";
      minTimes = 0;

      // This is recorded through the mock returned by getSubscribedMashups(). With minTimes = 0
      // all of these recordings are optional, so tests that never make these calls still pass.
      mockCPCos.getSubscribedMashups().isCallJumpAllowed();
      result = true;
      minTimes = 0;
    }};

    callJumpService = new CallJumpServiceImpl(configService, analyticsService,
                                              commPortalService);

    // Every test starts with call jump allowed by the CoS. testCallJumpDisabledInCoS records false
    // and delivers the CoS again.
    callJumpService.onCosReceived(mockCPCos);
  }

  /**
   * Verifies that starting the call jump service will add all relevant
   * listeners for start (and bookkeeping).
   *
   * @param serviceReference2 A mock of another test service.
   * @param provider2         A mock of another test provider.
   * @param op2               A mock of another test op set telephony.
   */
  @SuppressWarnings("unchecked")
  @Test
  public void testStart(@Injectable ServiceReference<?> serviceReference2,
                        @Injectable ProtocolProviderService provider2,
                        @Injectable OperationSetBasicTelephony op2)
  {
    new Expectations()
    {{
      mockBundleContext.getService(serviceReference2);
      result = provider2;

      provider2.getOperationSet(OperationSetBasicTelephony.class);
      result = op2;
    }};

    // The second reference is returned alongside serviceReference1, so both providers are expected
    // to get listeners.
    startCallJumpService(serviceReference2);

    new Verifications()
    {{
      mockBundleContext.addServiceListener(callJumpService);
      op1.addCallListener(callJumpService);
      op2.addCallListener(callJumpService);
      provider1.addRegistrationStateChangeListener(callJumpService);
      provider2.addRegistrationStateChangeListener(callJumpService);
    }};

    Assert.assertTrue(getProviderOnline());
  }

  /**
   * Verifies that stopping the call jump service will remove all relevant
   * listeners for stop (and bookkeeping).
   *
   * @param serviceReference2 A mock of another test service.
   * @param provider2         A mock of another test provider.
   * @param op2               A mock of another test op set telephony.
   */
  @SuppressWarnings("unchecked")
  @Test
  public void testStop(@Injectable ServiceReference<?> serviceReference2,
                       @Injectable ProtocolProviderService provider2,
                       @Injectable OperationSetBasicTelephony op2)
  {
    new Expectations()
    {{
      mockBundleContext.getService(serviceReference2);
      result = provider2;

      provider2.getOperationSet(OperationSetBasicTelephony.class);
      result = op2;
    }};

    startCallJumpService(serviceReference2);
    // Stopping after start must detach every listener that start attached, including those on the
    // second provider.
    callJumpService.stop(mockBundleContext);

    new Verifications()
    {{
      mockBundleContext.removeServiceListener(callJumpService);
      op1.removeCallListener(callJumpService);
      op2.removeCallListener(callJumpService);
      provider1.removeRegistrationStateChangeListener(callJumpService);
      provider2.removeRegistrationStateChangeListener(callJumpService);
    }};

    Assert.assertFalse(getProviderOnline());
  }

  /**
   * Verifies that call jump is always enabled for pull if the provider is
   * online and there are no active calls.
   *
   * @param callJumpComponentPull A mock instance of a pull component.
   * @param callJumpComponentPush A mock instance of a push component.
   * @param callData              A mock instance of call data.
   * @param call                  A mock of a call.
   */
  @SuppressWarnings("unchecked")
  @Test
  public void testRegisterForCallUpdatesOnlineNoCalls(
      @Injectable CallJumpComponent callJumpComponentPull,
      @Injectable CallJumpComponent callJumpComponentPush,
      @Injectable CallData callData,
      @Injectable Call call)
  {
    startCallJumpService();
    setReceivedCallData(callData);

    // Add both at the same time, then verify.
    callJumpService.registerForCallPullUpdates(callJumpComponentPull);
    callJumpService.registerForCallPushUpdates(callJumpComponentPush, call);

    new Verifications()
    {{
      callJumpComponentPull.setEnabled(true, callData);
      // With no active call the push component is disabled and given no data.
      callJumpComponentPush.setEnabled(false, withNull());
    }};
  }

  /**
   * Verifies that call jump is disabled for pull and enabled for push if
   * there is an active call.
   *
   * @param callJumpComponentPull A mock instance of a pull component.
   * @param callJumpComponentPush A mock instance of a push component.
   * @param callData              A mock instance of call data.
   * @param call                  A mock of a call.
   */
  @SuppressWarnings("unchecked")
  @Test
  public void testRegisterForCallUpdatesOnlineThereIsCalls(
      @Injectable CallJumpComponent callJumpComponentPull,
      @Injectable CallJumpComponent callJumpComponentPush,
      @Injectable CallData callData,
      @Injectable Call call)
  {
    startCallJumpService();
    setReceivedCallData(callData);
    // This registers the call as active, so pull is disabled and push is enabled with the data.
    callJumpService.handleNewCall(call);

    // Add both at the same time, then verify.
    callJumpService.registerForCallPullUpdates(callJumpComponentPull);
    callJumpService.registerForCallPushUpdates(callJumpComponentPush, call);

    new Verifications()
    {{
      callJumpComponentPull.setEnabled(false, withNull());
      callJumpComponentPush.setEnabled(true, callData);
    }};
  }

  /**
   * Verifies that call jump is always disabled for pull if the provider is
   * offline even if there are no active calls.
   *
   * @param callJumpComponentPull A mock instance of a pull component.
   * @param callJumpComponentPush A mock instance of a push component.
   * @param callData              A mock instance of call data.
   * @param call                  A mock of a call.
   */
  @SuppressWarnings("unchecked")
  @Test
  public void testRegisterForCallUpdatesOffline(
      @Injectable CallJumpComponent callJumpComponentPull,
      @Injectable CallJumpComponent callJumpComponentPush,
      @Injectable CallData callData,
      @Injectable Call call)
  {
    // While offline, pull stays disabled even though call data is present and no call is active.
    startCallJumpServiceOffline();
    setReceivedCallData(callData);

    // Add both at the same time, then verify.
    callJumpService.registerForCallPullUpdates(callJumpComponentPull);
    callJumpService.registerForCallPushUpdates(callJumpComponentPush, call);

    new Verifications()
    {{
      callJumpComponentPull.setEnabled(false, withNull());
      callJumpComponentPush.setEnabled(false, withNull());
    }};
  }

  /**
   * Verifies that calling pull will make an action request.
   *
   * @param call                  A mock representing a call.
   * @param callJumpComponent     A mock representing a component.
   * @param error                 A mock error object.
   */
  @Test
  public void testPull(@Injectable CallData call,
                       @Injectable CallJumpComponent callJumpComponent,
                       @Injectable CPDataError error)
  {
    final String exchangeId = "aaff01";

    new Expectations()
    {{
      call.getCallID();
      result = exchangeId;
    }};

    callJumpService.pull(call, callJumpComponent);

    new Verifications()
    {{
      CPDataSenderCallback senderCallback;
      CPOnNetworkErrorCallback callBackError;
      // The verification only matches a request whose third argument is true. Both callbacks are
      // captured so that the service name of the request can be checked.
      commPortalService.getAction(
          senderCallback = withCapture(), callBackError = withCapture(), true);

      Assert.assertNotNull(senderCallback);
      Assert.assertNotNull(callBackError);

      Assert.assertEquals("CallJump", senderCallback.getSIName());
    }};
  }

  /**
   * Verifies that calling pull with a null call will report an error callback.
   *
   * @param callJumpComponent     A mock representing a component.
   */
  @Test
  public void testPullNoCall(
      @Injectable CallJumpComponent callJumpComponent)
  {
    // A null call is reported through onDataError with NO_CALL.
    callJumpService.pull(null, callJumpComponent);

    new Verifications()
    {{
      callJumpComponent.onDataError(CallJumpService.CallJumpResult.NO_CALL);
    }};
  }

  /**
   * Verify that receiving an incoming call when pull components are registered
   * will update all registered pull components.
   *
   * @param callJumpComponentPull A mock instance of a pull component.
   * @param callJumpComponentPush A mock instance of a push component.
   * @param callData              A mock instance of call data.
   * @param callEvent             A mock of an incoming call event.
   * @param call                  A mock of a call.
   */
  @SuppressWarnings("unchecked")
  @Test
  public void testCallReceived(
      @Injectable CallJumpComponent callJumpComponentPull,
      @Injectable CallJumpComponent callJumpComponentPush,
      @Injectable CallData callData,
      @Injectable CallEvent callEvent,
      @Injectable Call call)
  {
    new Expectations()
    {{
      callEvent.getSourceCall();
      result = call;
    }};

    startCallJumpService();
    callJumpService.registerForCallPullUpdates(callJumpComponentPull);
    callJumpService.registerForCallPushUpdates(callJumpComponentPush, call);
    setReceivedCallData(callData);
    callJumpService.incomingCallReceived(callEvent);

    new Verifications()
    {{
      callJumpComponentPull.setEnabled(false, withNull());
      callJumpComponentPush.setEnabled(true, callData);
    }};
  }

  /**
   * Verify that ending the only current ongoing call when pull components are
   * registered will update all registered pull components.
   *
   * @param callJumpComponentPull A mock instance of a pull component.
   * @param callJumpComponentPush A mock instance of a push component.
   * @param callData              A mock instance of call data.
   * @param callEvent             A mock of an ended incoming call event.
   * @param call                  A mock of a call.
   */
  @SuppressWarnings("unchecked")
  @Test
  public void testCallEnded(
      @Injectable CallJumpComponent callJumpComponentPull,
      @Injectable CallJumpComponent callJumpComponentPush,
      @Injectable CallData callData,
      @Injectable CallEvent callEvent,
      @Injectable Call call)
  {
    new Expectations()
    {{
      callEvent.getSourceCall();
      result = call;
    }};

    startCallJumpService();
    callJumpService.registerForCallPullUpdates(callJumpComponentPull);
    callJumpService.registerForCallPushUpdates(callJumpComponentPush, call);
    setReceivedCallData(callData);

    callJumpService.incomingCallReceived(callEvent);
    // The same event starts and then ends the call, leaving no active call, so pull is enabled
    // again and push disabled.
    callJumpService.callEnded(callEvent);

    new Verifications()
    {{
      callJumpComponentPull.setEnabled(true, callData);
      callJumpComponentPush.setEnabled(false, withNull());
    }};
  }

  /**
   * Verify that adding a protocol provider with a valid operation set results
   * in call and registration listeners being added for it.
   *
   * @param serviceEvent   A mock service event.
   * @param serviceRef     A mock service reference.
   * @param serviceBundle  A mock service bundle.
   * @param provider       A mock protocol provider.
   * @param opSetTelephony A mock operation set.
   */
  @SuppressWarnings("unchecked")
  @Test
  public void testServiceChangedRegister(
      @Injectable ServiceEvent serviceEvent,
      @Injectable ServiceReference<?> serviceRef,
      @Injectable Bundle serviceBundle,
      @Injectable ProtocolProviderService provider,
      @Injectable OperationSetBasicTelephony<?> opSetTelephony)
  {
    startCallJumpService();

    new Expectations()
    {{
      serviceEvent.getServiceReference();
      result = serviceRef;

      serviceRef.getBundle();
      result = serviceBundle;

      mockBundleContext.getService(serviceRef);
      result = provider;

      serviceEvent.getType();
      result = ServiceEvent.REGISTERED;

      provider.getOperationSet(OperationSetBasicTelephony.class);
      result = opSetTelephony;
    }};

    callJumpService.serviceChanged(serviceEvent);

    new Verifications()
    {{
      opSetTelephony.addCallListener(callJumpService);
      provider.addRegistrationStateChangeListener(callJumpService);
    }};
  }

  /**
   * Verify that removing a protocol provider that was already registered
   * results in the correct phone op set being removed.
   *
   * @param serviceEvent A mock service event.
   * @param bundle       A mock instance of a bundle.
   */
  @Test
  public void testServiceChangedUnregister(
      @Injectable ServiceEvent serviceEvent,
      @Injectable Bundle bundle)
  {
    startCallJumpService();

    new Expectations()
    {{
      serviceEvent.getServiceReference();
      result = serviceReference1;

      serviceReference1.getBundle();
      result = bundle;

      serviceEvent.getType();
      result = ServiceEvent.UNREGISTERING;

      // On unregistering, the provider is looked up again from the reference. It must map to the
      // same provider1 and op1 that start() attached listeners to.
      mockBundleContext.getService(serviceReference1);
      result = provider1;

      provider1.getOperationSet(OperationSetBasicTelephony.class);
      result = op1;
    }};

    callJumpService.serviceChanged(serviceEvent);

    new Verifications()
    {{
      op1.removeCallListener(callJumpService);
      provider1.removeRegistrationStateChangeListener(callJumpService);
    }};
  }

  /**
   * Verify that unregistering an account while there are other registered
   * components results in the components being updated with appropriate values
   *
   * @param callJumpComponentPull A mock instance of a pull component.
   * @param callJumpComponentPush A mock instance of a push component.
   * @param call                  A mock of a call.
   */
  @SuppressWarnings("unchecked")
  @Test
  public void testHandleAccountUnregistered(
      @Injectable CallJumpComponent callJumpComponentPull,
      @Injectable CallJumpComponent callJumpComponentPush,
      @Injectable Call call)
  {
    startCallJumpService();
    callJumpService.registerForCallPullUpdates(callJumpComponentPull);
    callJumpService.registerForCallPushUpdates(callJumpComponentPush, call);

    // Unregistering disables both components, even with a push registration for a call, and clears
    // the provider-online flag.
    callJumpService.handleAccountUnregistered();

    new Verifications()
    {{
      callJumpComponentPull.setEnabled(false, withNull());
      callJumpComponentPush.setEnabled(false, withNull());
    }};
    Assert.assertFalse(getProviderOnline());
  }

  /**
   * Verify that registering an account while there are other registered
   * components results in the components being updated with appropriate values
   *
   * @param callJumpComponentPull A mock instance of a pull component.
   * @param callJumpComponentPush A mock instance of a push component.
   * @param call                  A mock of a call.
   * @param callData              A mock instance of call data.
   */
  @SuppressWarnings("unchecked")
  @Test
  public void testHandleAccountRegistered(
      @Injectable CallJumpComponent callJumpComponentPull,
      @Injectable CallJumpComponent callJumpComponentPush,
      @Injectable Call call,
      @Injectable CallData callData)
  {
    startCallJumpServiceOffline();
    setReceivedCallData(callData);
    callJumpService.registerForCallPullUpdates(callJumpComponentPull);
    callJumpService.registerForCallPushUpdates(callJumpComponentPush, call);

    // Coming online with received data and no active call enables pull and leaves push disabled.
    callJumpService.handleAccountRegistered();

    new Verifications()
    {{
      callJumpComponentPull.setEnabled(true, callData);
      callJumpComponentPush.setEnabled(false, withNull());
    }};
    Assert.assertTrue(getProviderOnline());
  }

  /**
   * Verify that a string with no calls results in no data being extracted.
   */
  @Test
  public void testExtractCallDataNoCalls()
  {
    String testDataNoCalls = getTestDataString(Collections.emptyMap());

    List<CallData> result = callJumpService.extractCallData(testDataNoCalls);

    Assert.assertEquals(0, result.size());
  }

  /**
   * Verify that a string with ringing calls results in no data being extracted.
   */
  @Test
  public void testExtractCallDataRinging()
  {
    // Only connected calls are extracted, so a ringing call produces no entry.
    Map<String, String> ringingCall =
        Collections.singletonMap(CALLER_NUMBER, CALL_STATE_RINGING);
    List<CallData> result = callJumpService.extractCallData(
        getTestDataString(ringingCall));

    Assert.assertEquals(0, result.size());
  }

  /**
   * Verify that a string with a single connected call results in that call
   * being extracted as call data.
   */
  @Test
  public void testExtractCallDataConnected()
  {
    Map<String, String> connectedCall =
        Collections.singletonMap(CALLER_NUMBER, CALL_STATE_CONNECTED);
    List<CallData> result = callJumpService.extractCallData(
        getTestDataString(connectedCall));

    Assert.assertEquals(1, result.size());

    final CallData resultData = result.get(0);
    Assert.assertEquals(CALLER_NUMBER, resultData.getCallerNumber());
    Assert.assertEquals(CALLER_NUMBER + CALL_ID_SUFFIX,
                        resultData.getCallID());
    Assert.assertEquals(CALL_STATE_CONNECTED, resultData.getCallState());
    Assert.assertEquals(CALL_TYPE_NORMAL, resultData.getCallType());
  }

  /**
   * Verify that a string with a single connected anonymous call results in that
   * call being extracted as call data.
   */
  @Test
  public void testExtractCallDataConnectedAnonymous()
  {
    Map<String, String> anonymousCall =
        Collections.singletonMap(null, CALL_STATE_CONNECTED);
    List<CallData> result = callJumpService.extractCallData(
        getTestDataString(anonymousCall));

    Assert.assertEquals(1, result.size());

    final CallData resultData = result.get(0);
    Assert.assertNull(resultData.getCallerNumber());
    // The expected ID keeps the null caller number, because string concatenation turns null into
    // the text "null". For an anonymous call the ID is therefore "null" followed by
    // CALL_ID_SUFFIX.
    Assert.assertEquals("" + null + CALL_ID_SUFFIX,
                        resultData.getCallID());
    Assert.assertEquals(CALL_STATE_CONNECTED, resultData.getCallState());
    Assert.assertEquals(CALL_TYPE_NORMAL, resultData.getCallType());
  }

  /**
   * Verify that a string with multiple calls with a single connected call
   * results in only that call being extracted as call data.
   */
  @Test
  public void testExtractCallDataConnectedMultiple()
  {
    Map<String, String> multipleCalls = new HashMap<>();
    multipleCalls.put(CALLER_NUMBER, CALL_STATE_CONNECTED);
    multipleCalls.put(CALLEE_NUMBER, CALL_STATE_RINGING);
    multipleCalls.put(null, CALL_STATE_CONNECTED);
    List<CallData> result = callJumpService.extractCallData(
        getTestDataString(multipleCalls));

    // The ringing call is dropped, while both connected calls are kept, including the anonymous
    // one.
    Assert.assertEquals(2, result.size());

    final CallData resultData1 = result.get(0);
    Assert.assertEquals(CALLER_NUMBER, resultData1.getCallerNumber());
    Assert.assertEquals(CALLER_NUMBER + CALL_ID_SUFFIX,
                        resultData1.getCallID());
    Assert.assertEquals(CALL_STATE_CONNECTED, resultData1.getCallState());
    Assert.assertEquals(CALL_TYPE_NORMAL, resultData1.getCallType());

    final CallData resultData2 = result.get(1);
    Assert.assertNull(resultData2.getCallerNumber());
    Assert.assertEquals("" + null + CALL_ID_SUFFIX,
                        resultData2.getCallID());
    Assert.assertEquals(CALL_STATE_CONNECTED, resultData2.getCallState());
    Assert.assertEquals(CALL_TYPE_NORMAL, resultData2.getCallType());
  }

  /**
   * Verify that malformed Json data returns a null return set.
   */
  @Test
  public void testExtractCallDataInvalidJson()
  {
    List<CallData> result =
        callJumpService.extractCallData("}{::bad-json{");

    // Malformed input yields null rather than an empty list, so callers must tell the two apart.
    Assert.assertNull(result);
  }

  /**
   * Verify that call jump is enabled for a non-anonymous call and is reported
   * to WISPA as enabled.
   */
  @Test
  public void testCallJumpEnabled()
  {
    CallData callData = getTestCallData(CALLER_NUMBER, CALL_STATE_CONNECTED);
    verifyCallJumpEnabledState(Collections.singletonList(callData), true);
  }

  /**
   * Verify that call jump is enabled for anonymous calls.
   */
  @Test
  public void testCallPushAnonymousEnabled()
  {
    CallData callData = getTestCallData(null, CALL_STATE_CONNECTED);
    // A missing caller number does not prevent call jump from being enabled.
    verifyCallJumpEnabledState(Collections.singletonList(callData), true);
  }

  /**
   * Verify that if there are no calls, call jump is disabled.
   */
  @Test
  public void testCallJumpDisabledNoCalls()
  {
    verifyCallJumpEnabledState(new ArrayList<>(), false);
  }

  /**
   * Verify that if there are multiple calls, call jump is disabled.
   */
  @Test
  public void testCallJumpDisabledMultipleCalls()
  {
    List<CallData> multipleCalls = new ArrayList<>();
    multipleCalls.add(getTestCallData(CALLER_NUMBER, CALL_STATE_CONNECTED));
    multipleCalls.add(getTestCallData(null, CALL_STATE_CONNECTED));

    // More than one connected call disables call jump, even though each call alone would enable
    // it.
    verifyCallJumpEnabledState(multipleCalls, false);
  }

  /**
   * Verify that if call jump is not allowed in the CoS, call jump is disabled
   * despite having a proper call state.
   */
  @Test
  public void testCallJumpDisabledInCoS()
  {
    new Expectations()
    {{
      mockCPCos.getSubscribedMashups().isCallJumpAllowed();
      result = false;
    }};
    // The CoS is delivered again so that the service picks up the newly recorded false flag.
    callJumpService.onCosReceived(mockCPCos);

    CallData callData = getTestCallData(CALLER_NUMBER, CALL_STATE_CONNECTED);
    verifyCallJumpEnabledState(Collections.singletonList(callData), false);
  }

  /**
   * Verify that a CoS allowing call jump after call data has arrived enables it with that data.
   */
  @Test
  public void testCallJumpAllowedInCoSAfterCallData()
  {
    new Expectations()
    {{
      mockCPCos.getSubscribedMashups().isCallJumpAllowed();
      returns(false, true);
    }};
    callJumpService.onCosReceived(mockCPCos);
    CallData callData = getTestCallData(CALLER_NUMBER, CALL_STATE_CONNECTED);
    verifyCallJumpEnabledState(Collections.singletonList(callData), false);

    callJumpService.onCosReceived(mockCPCos);
    new Verifications()
    {{
      wispaService.notify(WISPANamespace.CORE, WISPAAction.UPDATE, callData);
    }};
  }

  /**
   * Starts the service with serviceReference1 and, if given, anotherReference as the providers
   * found at start. The online argument sets whether provider1 reports itself as registered.
   */
  private void startCallJumpService(boolean online,
                                    ServiceReference<?> anotherReference)
  {
    // Recording getServiceReferences calls it on the mock, and its signature declares the checked
    // InvalidSyntaxException, so it has to be caught here even though recording does not throw it.
    try
    {
      // The array holds one or two references: serviceReference1 always comes first and the
      // optional reference second.
      ServiceReference<?>[] serviceReferences = anotherReference == null ?
          new ServiceReference<?>[1] : new ServiceReference<?>[2];
      serviceReferences[0] = serviceReference1;
      if (anotherReference != null)
      {
        serviceReferences[1] = anotherReference;
      }

      new Expectations()
      {{
        // The cast gives the matcher a concrete type for the filter argument. Only a lookup with a
        // null filter receives these references.
        mockBundleContext.getServiceReferences(
            ProtocolProviderService.class.getName(), (String) withNull());
        result = serviceReferences;

        // Only the first reference's provider and op set are recorded here. A test passing a
        // second reference must record its getService and getOperationSet before calling this.
        mockBundleContext.getService(serviceReference1);
        result = provider1;

        ServiceUtils.getService(mockBundleContext, WISPAService.class);
        result = wispaService;

        provider1.getOperationSet(OperationSetBasicTelephony.class);
        result = op1;

        // The registration state read during start sets the provider-online flag. False here
        // starts the service offline, which the offline tests rely on.
        provider1.isRegistered();
        result = online;
      }};
    }
    catch (InvalidSyntaxException e)
    {
      // Ignore the exception that should never happen.
    }

    callJumpService.start(mockBundleContext);
  }

  private void startCallJumpService(ServiceReference<?> anotherReference)
  {
    startCallJumpService(true, anotherReference);
  }

  private void startCallJumpService()
  {
    startCallJumpService(true, null);
  }

  private void startCallJumpServiceOffline()
  {
    startCallJumpService(false, null);
  }

  private boolean getProviderOnline()
  {
    // The field is read by name, so renaming it in the service breaks this only at run time, not
    // at compile time.
    AtomicBoolean ab = (AtomicBoolean)getField(
        callJumpService, "mProviderOnline");
    return ab.get();
  }

  @SuppressWarnings("unchecked")
  private void setReceivedCallData(CallData... callDataParams)
  {
    List<CallData> callDatas = new ArrayList<>();
    for (int i = 0; i < callDataParams.length; i++)
    {
      callDatas.add(callDataParams[i]);
    }
    // Replaces the service's list with a fresh one, and with no arguments the service sees an
    // empty list. It must run before the step whose verification expects this data to be passed to
    // a component.
    setField(
        callJumpService, "mReceivedCallData", callDatas);
  }

  private void verifyCallJumpEnabledState(List<CallData> callData,
                                          boolean shouldBeEnabled)
  {
    // Starting and then registering the account puts the provider online, so the outcome depends
    // only on the call list and the CoS flag.
    callJumpService.start(mockBundleContext);
    callJumpService.handleAccountRegistered();

    callJumpService.reevaluateCallData(callData);

    new Verifications()
    {{
      // callData.get(0) needs a non-empty list whenever shouldBeEnabled is true. The enabled state
      // is reported with the single call as payload, the disabled state with no payload.
      if (shouldBeEnabled)
      {
        wispaService.notify(WISPANamespace.CORE, WISPAAction.UPDATE,
                            callData.get(0));
      }
      else
      {
        wispaService.notify(WISPANamespace.CORE, WISPAAction.UPDATE);
      }
    }};
  }

  private String getTestDataString(Map<String, String> callsMap)
  {
    StringJoiner calls = new StringJoiner(",");

    for (String callerNumber : callsMap.keySet())
    {
      final String callState = callsMap.get(callerNumber);
      // Entries with a null state are left out of the calls array.
      if (callState != null)
      {
        calls.add(getTestCallString(callerNumber, callState));
      }
    }

    // Wraps the calls in a single CurrentCalls update event for the line CALLEE_NUMBER. An empty
    // map gives an empty calls array.
    return "[{ \"data\": { \"calls\":" +
           "[ " + calls + "] }," +
           " \"objectIdentity\": " +
           "{\"line\": \"" +  CALLEE_NUMBER + "\"}," +
           " \"subscription\":\"CurrentCalls\"," +
           " \"eventType\": \"Update\", }]";
  }

  private String getTestCallString(String callerNumber, String callState)
  {
    // A null caller number drops the callerNumber key entirely, but the callID below still
    // concatenates it, so the ID begins with "null". For "2345551234" and "connected" the result
    // is {"callState":"connected", "callerNumber":"2345551234", "callType":"normal",
    // "callID":"2345551234" + CALL_ID_SUFFIX}.
    String callerNumberString = callerNumber == null ? "" :
        "\"callerNumber\":\"" + callerNumber + "\", ";
    return "{\"callState\":\"" + callState + "\", " +
           callerNumberString +
           "\"callType\":\"" + "normal" + "\", " +
           "\"callID\":\"" + callerNumber + CALL_ID_SUFFIX + "\"} ";
  }

  private CallData getTestCallData(String callerNumber, String callState)
  {
    CallData callData = null;

    JSONObject call = null;
    final JSONParser parser = new JSONParser();
    try
    {
      call = (JSONObject)parser.parse(getTestCallString(callerNumber,
                                                        callState));
    } catch (ParseException e)
    {
      Assert.fail(e.toString());
    }

    // Assert.fail throws, so a parse error ends the test before this check.
    if (call != null)
    {
      callData = new CallData(call);
    }

    return callData;
  }

    /** Reads a private field (JMockit 1.49 has no Deencapsulation). */
    @SuppressWarnings("unchecked")
    private static <T> T getField(Object target, String name)
    {
        try
        {
            return (T) org.apache.commons.lang3.reflect.FieldUtils.readField(target, name, true);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Writes a private field (JMockit 1.49 has no Deencapsulation). */
    private static void setField(Object target, String name, Object value)
    {
        try
        {
            org.apache.commons.lang3.reflect.FieldUtils.writeField(target, name, value, true);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }
}
