/*
 * Unit tests for ActiveCallsNamespaceHandler, which connects the WISPA active-calls namespace to
 * SIP telephony, using JMockit mocks and fakes. setUp fakes the WISPAActivator getters and
 * ServiceUtils so the handler gets every service while its constructor runs. It also records one
 * SIP provider whose basic telephony operation set is mOpSet. Most tests then call
 * registerOSGIService, or unregisterOSGIService, through serviceChanged before they use the
 * handler. Each request is packed as MultiTypeArgs of [protobuf payload bytes, correlator]. The
 * test passes it to a handle* method, or calls a notify* method directly, then checks the acks,
 * the connector events and the operation-set calls.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.MultiTypeEventListener;
import com.metaswitch.max.wispa.Activecalls;
import com.metaswitch.maxanalytics.event.ContactType;
import com.metaswitch.maxanalytics.event.PageName;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.protocol.sip.CallSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.OperationSetBasicTelephonySipImpl;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.CallRecording;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.util.Hasher;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class TestActiveCallsNamespaceHandler {
    private ActiveCallsNamespaceHandler mHandler;

    /**
     * Every listener registration and outgoing event below is expected under this one namespace,
     * so tests compare against this value rather than repeating the constant.
     */
    private static WISPANamespace NAMESPACE = WISPANamespace.ACTIVE_CALLS;

    @Mocked
    ElectronAPIConnector mConnector;
    @Mocked
    SocketIOServer mServer;
    @Mocked
    SocketIOClient mClient;
    @Mocked
    AckRequest mAckSender;
    @Mocked
    BundleContext mBundleContext;
    @Mocked
    ProtocolProviderService mProvider;
    @Mocked
    ServiceEvent mServiceEvent;
    @Mocked
    OperationSetBasicTelephonySipImpl mOpSet;
    @Mocked
    PhoneNumberUtilsService mPhoneNumberUtilsService;
    @Mocked
    ConfigurationUtils mockConfigurationUtils;
    @Mocked
    AnalyticsService mAnalyticsService;
    @Mocked
    InsightsService insightService;
    @Mocked
    ClassOfServiceService mClassOfServiceService;
    @Mocked
    ConfigurationService mConfigurationService;
    @Mocked
    ScopedConfigurationService mGlobalConfigService;
    @Mocked
    CallSipImpl mCall1;
    @Mocked
    CallPeer mPeer;
    @Mocked
    CallPeerState mPeerState;
    @Mocked
    AccountID accountID;
    @Mocked
    UIService mUIService;
    /**
     * Mocking CallRecording lets setUp record its static getOrCreateCallRecording, so any call
     * object the handler passes in gets this mock instead of a real recording.
     */
    @Mocked
    CallRecording mCallRecording;

    @Before
    public void setUp() throws InvalidSyntaxException {
        // The MockUp swaps WISPAActivator's static service getters, so every service the handler
        // fetches through the activator is one of this test's mocks.
        new MockUp<WISPAActivator>() {
            @Mock
            public ThreadingService getThreadingService() {
                return new MockThreadingService();
            }

            @Mock
            public UIService getUIService() {
                return mUIService;
            }

            @Mock
            public PhoneNumberUtilsService getPhoneNumberUtilsService() {
                return mPhoneNumberUtilsService;
            }

            @Mock
            public AnalyticsService getAnalyticsService() {
                return mAnalyticsService;
            }

            @Mock
            public InsightsService getInsightService() {
                return insightService;
            }

            @Mock
            public ClassOfServiceService getClassOfServiceService() {
                return mClassOfServiceService;
            }

            @Mock
            public ConfigurationService getConfigurationService() {
                return mConfigurationService;
            }
        };
        // Runs the callbacks at once instead of waiting for OSGi, so the handler finishes its
        // service setup inside the constructor call below.
        new MockUp<ServiceUtils>() {
            @Mock
            public void getServices(BundleContext context, Class<?>[] serviceClasses,
                    ServiceUtils.MultiServiceCallback callback) {
                callback.onServicesRegistered();
            }

            // The handler waits for each of these services on its own.
            @Mock
            public <T> void getService(BundleContext context, Class<T> serviceClass,
                    ServiceUtils.ServiceCallback<T> callback) {
                // Only these three service classes are answered; for any other class the callback
                // is never invoked, so the handler sees that service as not yet registered.
                Object service = serviceClass == PhoneNumberUtilsService.class ? mPhoneNumberUtilsService
                        : serviceClass == AnalyticsService.class ? mAnalyticsService
                        : serviceClass == ClassOfServiceService.class ? mClassOfServiceService : null;
                if (service != null)
                    callback.onServiceRegistered(serviceClass.cast(service));
            }
        };
        // The bundle context is installed before the handler is built, because testHandlerCreation
        // expects the constructor to add its service listener on this mock.
        WISPAActivator.setBundleContext(mBundleContext);
        // Entries without minTimes = 0 must be invoked at least once, so construction must look up
        // provider references, fetch the provider, read its protocol name and get its telephony
        // operation set.
        new Expectations() {
            {
                // A one-element array holding a null reference is enough: getService is matched
                // with any reference, so the handler sees exactly one provider, mProvider,
                // reporting "SIP".
                ServiceReference<?>[] references = new ServiceReference[1];
                mBundleContext.getServiceReferences(anyString, null);
                result = references;
                mBundleContext.getService((ServiceReference)any);
                result = mProvider;
                mProvider.getProtocolName();
                result = "SIP";
                mServiceEvent.getType();
                result = ServiceEvent.REGISTERED;
                minTimes = 0;
                mProvider.getOperationSet(OperationSetBasicTelephony.class);
                result = mOpSet;
                ConfigurationUtils.isVoIPEnabled();
                result = true;
                minTimes = 0;
                mClient.isChannelOpen();
                result = true;
                minTimes = 0;
                mConfigurationService.global();
                result = mGlobalConfigService;
                minTimes = 0;
                // The handler may read this global flag; recording true with minTimes = 0 keeps
                // tests passing whether or not a given path consults it.
                mGlobalConfigService.getBoolean("plugin.wispa.SHOW_ELECTRON_CALL_UI", true);
                result = true;
                minTimes = 0;
                CallRecording.getOrCreateCallRecording((Call)any);
                result = mCallRecording;
                minTimes = 0;
            }
        };

        // Both formatters echo their input, so the formatted number in expected messages equals
        // the raw number, e.g. "1234" stays "1234".
        new Expectations() {
            {
                mPhoneNumberUtilsService.formatNumberToLocalOrE164(anyString);
                result = new Delegate() {
                    String delegate(String number) {
                        return number;
                    }
                };
                minTimes = 0;
                mPhoneNumberUtilsService.formatNumberForDisplay(anyString);
                result = new Delegate() {
                    String delegate(String number) {
                        return number;
                    }
                };
                minTimes = 0;
            }};
        // Constructing the handler here triggers the five action listeners and the service
        // listener that testHandlerCreation verifies.
        mHandler = new ActiveCallsNamespaceHandler(mConnector);
        // This replaces the injected mock with a CallSipImpl built on mOpSet; it stays mocked
        // because all CallSipImpl instances are.
        mCall1 = new CallSipImpl(mOpSet);
        Hasher.setSalt("1234567890");
    }

    /**
     * register OSGI service for testing
     *
     */
    private void registerOSGIService() {
        // Records a REGISTERED event for a SIP provider; the handler is expected to attach exactly
        // one call listener to mOpSet, which gives it an operation set to act on.
        new Expectations() {
            {
                mBundleContext.getService((ServiceReference)any);
                result = mProvider;
                mProvider.getProtocolName();
                result = "SIP";
                mServiceEvent.getType();
                result = ServiceEvent.REGISTERED;
                mProvider.getOperationSet(OperationSetBasicTelephony.class);
                result = mOpSet;
                mOpSet.addCallListener((CallListener)any);
                times = 1;
            }
        };

        // Passing the recorded event through serviceChanged drives the same path the OSGi
        // framework would use when a provider appears.
        mHandler.serviceChanged(mServiceEvent);
    }

    /**
     * unregister OSGI service for testing
     *
     */
    private void unregisterOSGIService() {
        // Mirror of registration: an UNREGISTERING event for the SIP provider must remove the call
        // listener once, leaving the handler without an operation set for later requests.
        new Expectations() {
            {
                mBundleContext.getService((ServiceReference)any);
                result = mProvider;
                times = 1;
                mProvider.getProtocolName();
                result = "SIP";
                minTimes = 1;
                mServiceEvent.getType();
                result = ServiceEvent.UNREGISTERING;
                minTimes = 1;
                mOpSet.removeCallListener((CallListener)any);
                times = 1;
            }
        };
        // After this call, handlers that need telephony have no operation set until
        // registerOSGIService runs again.
        mHandler.serviceChanged(mServiceEvent);
    }

    @Test
    public void testHandlerCreation() {
        // Each brace pair is a separate initializer block, so every times = 1 applies only to the
        // listener registration just before it; the constructor alone must have wired GET, LIST,
        // CREATE, UPDATE and DELETE once each.
        new Verifications() {{
            mConnector.addEventListener(NAMESPACE, WISPAAction.GET, (MultiTypeEventListener)any);
            times = 1;
        }{
            mConnector.addEventListener(NAMESPACE, WISPAAction.LIST, (MultiTypeEventListener)any);
            times = 1;
        }{
            mConnector.addEventListener(NAMESPACE, WISPAAction.CREATE, (MultiTypeEventListener)any);
            times = 1;
        }{
            mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE, (MultiTypeEventListener)any);
            times = 1;
        }{
            mConnector.addEventListener(NAMESPACE, WISPAAction.DELETE, (MultiTypeEventListener)any);
            times = 1;
        }{
            // At least one OSGi service listener must be added, so provider changes reach
            // serviceChanged.
            mBundleContext.addServiceListener((ServiceListener)any);
            minTimes = 1;
        }};
    }

    @Test
    public void testWISPARegister() {
        // REGISTER carries no call payload, so slot 0 is null and slot 1 is the correlator 1.
        List<Object> argsList = new ArrayList();
        int correlator = 1;
        argsList.add(null);
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);

        // Registration must both acknowledge with this exact text and store the client against the
        // namespace so later events reach it.
        new Verifications() {{
            mAckSender.sendAckData("REGISTERED ACTIVECALLS");
            times = 1;
        }{
            mConnector.setClient(NAMESPACE, mClient);
            times = 1;
        }};
    }

    @Test
    public void testHandleList() {
        registerOSGIService();
        Hashtable<String, Call> activeCalls = new Hashtable<>();
        activeCalls.put("ID1", mCall1);
        // The list is copied into an ArrayList snapshot so the iterator handed to getActiveCalls
        // is independent of the Hashtable.
        Iterator<Call> activeCallsIterator = new ArrayList(activeCalls.values()).iterator();
        Activecalls.ActiveCallList.Builder list = Activecalls.ActiveCallList.newBuilder();
        Activecalls.ActiveCall.Builder wispaCall = Activecalls.ActiveCall.newBuilder();
        wispaCall.setUid("ID1");
        // The peer address recorded below is "1234@domain", yet the expected remote party is
        // "1234", so the handler is expected to drop everything from '@' onward.
        wispaCall.setRemoteParty("1234");
        wispaCall.setFormattedPhoneNumber("1234");
        // The peer state string "Connected" recorded below is expected to surface as CURRENT.
        wispaCall.setStatus(Activecalls.CallStatus.CURRENT);
        // This timestamp is the millisecond start time recorded below, 1593698149596, rendered as
        // an ISO-8601 UTC string with millisecond precision.
        wispaCall.setDatetimeStarted("2020-07-02T13:55:49.596Z");
        wispaCall.setMicrophoneIsMuted(false);
        wispaCall.setCallIsRecording(false);
        wispaCall.setVideoEnabled(false);

        list.addActiveCall(wispaCall);
        // This build result is discarded; the verification below builds the same builder again to
        // get the message it compares against.
        list.build();

        ArrayList<CallPeer> peers = new ArrayList<>();
        peers.add(mPeer);
        // An Iterator can be walked only once, so each test builds its own from a fresh list
        // rather than sharing one.
        Iterator<CallPeer> peersIt = peers.iterator();

        new Expectations() {
            {
                mOpSet.getActiveCalls();
                result = activeCallsIterator;
                mCall1.getCallID();
                result = "ID1";
                mCall1.getCallPeers();
                result = peersIt;
                mCall1.getUserPerceivedCallStartTime();
                result = 1593698149596L;
                mPeer.getAddress();
                result = "1234@domain";
                mPeer.getState();
                result = mPeerState;
                mPeerState.getStateString();
                result = "Connected";
            }
        };

        List<Object> argsList = new ArrayList();
        int correlator = 1;
        // LIST sends no call fields, so an empty byte array stands in for the payload while the
        // correlator still goes in slot 1.
        argsList.add(new byte[0]);
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleList(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            // The ack carries no data; the call list goes out separately as a DATA_LIST event on
            // the connector.
            mAckSender.sendAckData();
            times = 1;
            mPhoneNumberUtilsService.formatNumberToLocalOrE164(anyString);
            // Formatting is expected once per active call, which is 1 here because the table holds
            // only "ID1".
            times = activeCalls.size();
            // Protobuf messages compare by field values, so every field set on the expected call,
            // including the false booleans, must match what the handler builds.
            mConnector.sendEvent(NAMESPACE,
                    WISPAAction.DATA_LIST,
                    list.build());
            times = 1;
        }};
    }

    @Test
    public void testHandleGet() {
        registerOSGIService();
        Hashtable<String, Call> activeCalls = new Hashtable<>();
        activeCalls.put("ID1", mCall1);
        Activecalls.ActiveCall.Builder requestCall = Activecalls.ActiveCall.newBuilder();
        requestCall.setUid("ID1");

        List<Object> argsList = new ArrayList();
        int correlator = 1;
        // Only the uid is set; the handler is expected to look the call up with
        // mOpSet.getCall("ID1") rather than scanning active calls.
        argsList.add(requestCall.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        Activecalls.ActiveCall.Builder wispaCall = Activecalls.ActiveCall.newBuilder();
        wispaCall.setUid("ID1");
        wispaCall.setRemoteParty("1234");
        wispaCall.setFormattedPhoneNumber("1234");
        wispaCall.setStatus(Activecalls.CallStatus.CURRENT);
        wispaCall.setDatetimeStarted("2020-07-02T13:55:49.596Z");
        wispaCall.setMicrophoneIsMuted(false);
        wispaCall.setCallIsRecording(false);
        wispaCall.setVideoEnabled(false);

        ArrayList<CallPeer> peers = new ArrayList<>();
        peers.add(mPeer);
        Iterator<CallPeer> peersIt = peers.iterator();

        new Expectations() {
            {
                mOpSet.getCall("ID1");
                result = mCall1;
                mCall1.getCallID();
                result = "ID1";
                mCall1.getCallPeers();
                result = peersIt;
                mCall1.getUserPerceivedCallStartTime();
                result = 1593698149596L;
                mPeer.getAddress();
                result = "1234@domain";
                mPeer.getState();
                result = mPeerState;
                mPeerState.getStateString();
                result = "Connected";
            }
        };

        mHandler.handleGet(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            mAckSender.sendAckData();
            times = 1;
            mPhoneNumberUtilsService.formatNumberToLocalOrE164(anyString);
            times = 1;
            // A single fetched call is returned as a DATA event rather than DATA_LIST, built
            // exactly like one list entry.
            mConnector.sendEvent(NAMESPACE,
                    WISPAAction.DATA,
                    wispaCall.build());
            times = 1;
        }};
    }

    @Test
    public void testHandleAcceptIncoming() throws OperationFailedException {
        registerOSGIService();
        Hashtable<String, Call> activeCalls = new Hashtable<>();
        activeCalls.put("ID1", mCall1);
        Activecalls.ActiveCall.Builder requestCall = Activecalls.ActiveCall.newBuilder();
        requestCall.setUid("ID1");
        // Requesting CURRENT for a call whose peer is in the "Incoming Call" state is expected to
        // answer that peer.
        requestCall.setStatus(Activecalls.CallStatus.CURRENT);

        ArrayList<CallPeer> peers = new ArrayList<>();
        peers.add(mPeer);
        Iterator<CallPeer> peersIt = peers.iterator();

        List<Object> argsList = new ArrayList();
        int correlator = 1;
        argsList.add(requestCall.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        new Expectations() {
            {
                mOpSet.getCall("ID1");
                result = mCall1;
                mCall1.getCallPeers();
                result = peersIt;
                mPeer.getState();
                result = mPeerState;
                mPeerState.getStateString();
                result = "Incoming Call";
            }
        };

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            mAckSender.sendAckData();
            times = 1;
            // answerCallPeer is declared to throw OperationFailedException, which is why this test
            // method declares it.
            mOpSet.answerCallPeer(mPeer);
            times = 1;
        }};
    }

    @Test
    public void testHandleFailAcceptIncoming() throws OperationFailedException {
        registerOSGIService();
        Hashtable<String, Call> activeCalls = new Hashtable<>();
        activeCalls.put("ID1", mCall1);
        Activecalls.ActiveCall.Builder requestCall = Activecalls.ActiveCall.newBuilder();
        requestCall.setUid("ID1");
        // Same request as the accepting test, but the peer state below is "Connected", so there is
        // nothing to answer.
        requestCall.setStatus(Activecalls.CallStatus.CURRENT);

        ArrayList<CallPeer> peers = new ArrayList<>();
        peers.add(mPeer);
        Iterator<CallPeer> peersIt = peers.iterator();

        List<Object> argsList = new ArrayList();
        int correlator = 1;
        argsList.add(requestCall.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        new Expectations() {
            {
                mOpSet.getCall("ID1");
                result = mCall1;
                mCall1.getCallPeers();
                result = peersIt;
                mPeer.getState();
                result = mPeerState;
                mPeerState.getStateString();
                result = "Connected";
            }
        };

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        // The update is still acknowledged even though no telephony action follows, and
        // answerCallPeer must not be called at all.
        new Verifications() {{
            mAckSender.sendAckData();
            times = 1;
            mOpSet.answerCallPeer(mPeer);
            times = 0;
        }};
    }

    @Test
    public void testPutOnHold() throws OperationFailedException {
        registerOSGIService();
        Hashtable<String, Call> activeCalls = new Hashtable<>();
        activeCalls.put("ID1", mCall1);
        Activecalls.ActiveCall.Builder requestCall = Activecalls.ActiveCall.newBuilder();
        requestCall.setUid("ID1");
        // Asking for HOLD on a connected peer is expected to put that peer on hold through the
        // operation set.
        requestCall.setStatus(Activecalls.CallStatus.HOLD);

        ArrayList<CallPeer> peers = new ArrayList<>();
        peers.add(mPeer);
        Iterator<CallPeer> peersIt = peers.iterator();

        List<Object> argsList = new ArrayList();
        int correlator = 1;
        argsList.add(requestCall.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        new Expectations() {
            {
                mOpSet.getCall("ID1");
                result = mCall1;
                mCall1.getCallPeers();
                result = peersIt;
                mPeer.getState();
                result = mPeerState;
                mPeerState.getStateString();
                result = "Connected";
            }
        };

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            mAckSender.sendAckData();
            times = 1;
            mOpSet.putOnHold(mPeer);
            times = 1;
        }};
    }

    @Test
    public void testPutOffHold() throws OperationFailedException {
        registerOSGIService();
        Hashtable<String, Call> activeCalls = new Hashtable<>();
        activeCalls.put("ID1", mCall1);
        Activecalls.ActiveCall.Builder requestCall = Activecalls.ActiveCall.newBuilder();
        requestCall.setUid("ID1");
        // Asking for CURRENT while the peer reports "Locally On Hold" is expected to take it off
        // hold rather than answer it.
        requestCall.setStatus(Activecalls.CallStatus.CURRENT);

        List<Object> argsList = new ArrayList();
        int correlator = 1;
        argsList.add(requestCall.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        ArrayList<CallPeer> peers = new ArrayList<>();
        peers.add(mPeer);
        Iterator<CallPeer> peersIt = peers.iterator();

        new Expectations() {
            {
                mOpSet.getCall("ID1");
                result = mCall1;
                mCall1.getCallPeers();
                result = peersIt;
                mPeer.getState();
                result = mPeerState;
                mPeerState.getStateString();
                result = "Locally On Hold";
            }
        };

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            mAckSender.sendAckData();
            times = 1;
            mOpSet.putOffHold(mPeer);
            times = 1;
        }};
    }

    @Test
    public void testMuteMicrophone() throws OperationFailedException {
        registerOSGIService();
        Hashtable<String, Call> activeCalls = new Hashtable<>();
        activeCalls.put("ID1", mCall1);
        Activecalls.ActiveCall.Builder requestCall = Activecalls.ActiveCall.newBuilder();
        requestCall.setUid("ID1");
        // Only the mute flag is set; with the peer reporting isMute() false, the request is a
        // change from unmuted to muted.
        requestCall.setMicrophoneIsMuted(true);

        ArrayList<CallPeer> peers = new ArrayList<>();
        peers.add(mPeer);
        Iterator<CallPeer> peersIt = peers.iterator();

        List<Object> argsList = new ArrayList();
        int correlator = 1;
        argsList.add(requestCall.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        new Expectations() {
            {
                mOpSet.getCall("ID1");
                result = mCall1;
                mCall1.getCallPeers();
                result = peersIt;
                mPeer.isMute();
                result = false;
            }
        };

        mHandler.handleUpdate(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            mAckSender.sendAckData();
            times = 1;
            // Muting is expected at call level through setMute on mCall1, not per peer, and
            // exactly once.
            mOpSet.setMute(mCall1, true);
            times = 1;
        }};
    }

    @Test
    public void testHandleDelete() throws OperationFailedException {
        registerOSGIService();
        Hashtable<String, Call> activeCalls = new Hashtable<>();
        activeCalls.put("ID1", mCall1);
        Activecalls.ActiveCall.Builder requestCall = Activecalls.ActiveCall.newBuilder();
        // Deletion needs only the uid; the handler finds the call by that uid and ends it through
        // its peers.
        requestCall.setUid("ID1");

        ArrayList<CallPeer> peers = new ArrayList<>();
        peers.add(mPeer);
        Iterator<CallPeer> peersIt = peers.iterator();

        List<Object> argsList = new ArrayList();
        int correlator = 1;
        argsList.add(requestCall.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        new Expectations() {
            {
                mOpSet.getCall("ID1");
                result = mCall1;
                mCall1.getCallPeers();
                result = peersIt;
            }
        };

        mHandler.handleDelete(mClient, multiTypeArgs, mAckSender);

        new Verifications() {
            {
                mAckSender.sendAckData();
                times = 1;
                // Hangup is expected once per peer; the call here has one peer, so exactly one
                // hangupCallPeer.
                mOpSet.hangupCallPeer(mPeer);
                times = 1;
            }
        };
    }

    @Test
    public void testHandleCreate() throws OperationFailedException, ParseException {
        registerOSGIService();
        // An anonymous Verifications block cannot assign a local variable, so the captured event
        // is written into this one-element array and read after the block.
        InsightsEvent[] capturedEvent = new InsightsEvent[1];
        Activecalls.ActiveCall.Builder requestCall = Activecalls.ActiveCall.newBuilder();
        requestCall.setRemoteParty("1234");
        // With formatNumber true the handler is expected to ask the UI to create the call with
        // Reformatting.NEEDED.
        requestCall.setFormatNumber(true);

        List<Object> argsList = new ArrayList();
        int correlator = 1;
        argsList.add(requestCall.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            mAckSender.sendAckData();
            times = 1;
            // The number reaches the UI service unchanged as a one-element array, since no
            // provider lookup is needed to place it.
            mUIService.createCall(UIService.Reformatting.NEEDED, new String[]{"1234"});
            times = 1;
            InsightsEvent event;
            // withCapture records the argument of the logEvent call, so the assertions below can
            // inspect the event the handler built.
            WISPAActivator.getInsightService().logEvent(event = withCapture());
            capturedEvent[0] = event;
        }};

        Assert.assertEquals(capturedEvent[0].getEventType(), "User - Outgoing call");
        // An outgoing call from the handler is expected to report an unspecified source page and
        // the MAX contact type in its properties.
        Assert.assertEquals(capturedEvent[0].getProperties(), Map.of("From", PageName.NOT_SPECIFIED.getValue$maxanalytics(), "Type", ContactType.MAX.getValue$maxanalytics()));
    }

    @Test
    public void testHandleCreateNoService() throws OperationFailedException, ParseException {
        // With the provider unregistered the handler has no operation set, so a create request
        // must not reach the UI immediately.
        unregisterOSGIService();
        Activecalls.ActiveCall.Builder requestCall = Activecalls.ActiveCall.newBuilder();
        requestCall.setRemoteParty("1234");

        List<Object> argsList = new ArrayList();
        int correlator = 1;
        argsList.add(requestCall.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);

        new Verifications() {{
            // times = 0 proves the call is neither placed nor attempted while no provider is
            // present.
            mUIService.createCall(UIService.Reformatting.NEEDED, new String[]{"1234"});
            times = 0;
        }};
    }

    @Test
    public void testHandleCreateLateService() throws OperationFailedException, ParseException {
        unregisterOSGIService();
        InsightsEvent[] capturedEvent = new InsightsEvent[1];
        Activecalls.ActiveCall.Builder requestCall = Activecalls.ActiveCall.newBuilder();
        requestCall.setRemoteParty("1234");
        requestCall.setFormatNumber(true);

        List<Object> argsList = new ArrayList();
        int correlator = 1;
        argsList.add(requestCall.build().toByteArray());
        argsList.add(correlator);
        MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

        // The create request arrives while no provider is registered; the handler is expected to
        // keep it pending.
        mHandler.handleCreate(mClient, multiTypeArgs, mAckSender);

        // Registering the provider afterwards should release the pending request, so the call is
        // placed once here rather than lost.
        registerOSGIService();

        new Verifications() {{
            InsightsEvent event;
            WISPAActivator.getInsightService().logEvent(event = withCapture());
            capturedEvent[0] = event;
            // Exactly one createCall after registration shows the pending request is replayed
            // once, not dropped and not duplicated.
            mUIService.createCall(UIService.Reformatting.NEEDED, new String[]{"1234"});
            times = 1;
        }};

        Assert.assertEquals(capturedEvent[0].getEventType(), "User - Outgoing call");
        Assert.assertEquals(capturedEvent[0].getProperties(), Map.of("From", PageName.NOT_SPECIFIED.getValue$maxanalytics(), "Type", ContactType.MAX.getValue$maxanalytics()));
    }

    @Test
    public void testNotifyCallUpdated() {
        ArrayList<CallPeer> peers1 = new ArrayList<>();
        peers1.add(mPeer);

        Activecalls.ActiveCall.Builder wispaCall = Activecalls.ActiveCall.newBuilder();
        wispaCall.setUid("ID1");
        wispaCall.setRemoteParty("1234");
        wispaCall.setFormattedPhoneNumber("1234");
        wispaCall.setStatus(Activecalls.CallStatus.CURRENT);
        wispaCall.setDatetimeStarted("2020-07-02T13:55:49.596Z");
        wispaCall.setMicrophoneIsMuted(false);
        wispaCall.setCallIsRecording(false);
        wispaCall.setVideoEnabled(false);
        // Unlike list and get, the update notification also fills the display name taken from the
        // peer.
        wispaCall.setDisplayName("Display name");

        new Expectations() {
            {
                mCall1.getCallID();
                result = "ID1";
                mCall1.getUserPerceivedCallStartTime();
                result = 1593698149596L;
                mPeer.getAddress();
                result = "1234@domain";
                mPeer.getState();
                result = mPeerState;
                mPeer.getDisplayName();
                result = "Display name";
                mPeerState.getStateString();
                result = "Connected";
                mCall1.getCallPeers();
                // Two fresh iterators are returned because the handler walks the peers twice while
                // building one update; a single iterator would be empty on the second pass.
                returns(peers1.iterator(), peers1.iterator());
            }
        };

        // notifyUpdateCall is called without registerOSGIService because building the message uses
        // only the call and its peers, not the operation set.
        mHandler.notifyUpdateCall(mCall1);

        new Verifications() {{
            // The formatter must receive "1234", confirming the domain part is removed before
            // formatting rather than after.
            mPhoneNumberUtilsService.formatNumberToLocalOrE164("1234");
            times = 1;
            mConnector.sendEvent(NAMESPACE, WISPAAction.DATA, wispaCall.build());
            times = 1;
        }};
    }

    @Test
    public void testNotifyDeleted() {
        Hashtable<String, Call> activeCall = new Hashtable<>();
        activeCall.put("ID1", mCall1);
        // A deletion event carries only the call uid; no other fields are expected in the DELETED
        // message.
        Activecalls.ActiveCall.Builder wispaCall = Activecalls.ActiveCall.newBuilder();
        wispaCall.setUid("ID1");

        ArrayList<CallPeer> peers = new ArrayList<>();
        peers.add(mPeer);


        new Expectations() {
            {
                mCall1.getCallID();
                result = "ID1";
            }
        };

        mHandler.notifyDeletedCall(mCall1);

        new Verifications() {{
            mConnector.sendEvent(NAMESPACE,
                    WISPAAction.DELETED,
                    wispaCall.build());
            times = 1;
        }};
    }

    @Test
    public void testNotifyMotion() {
        // The motion message names the call uid whose window should take focus, here "calluid".
        Activecalls.ActiveCallsMotion activeCallsMotion = Activecalls.ActiveCallsMotion.newBuilder().setFocusCallWindow("calluid").build();
        mHandler.notifyActiveCallsMotion("calluid");

        new Verifications() {
            {
                // The handler is expected to send this as a MOTION event on the same namespace,
                // exactly once per notify call.
                mConnector.sendEvent(NAMESPACE,
                        WISPAAction.MOTION,
                        activeCallsMotion);
                times = 1;
            }
        };
    }
}
