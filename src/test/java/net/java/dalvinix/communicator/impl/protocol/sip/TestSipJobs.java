package net.java.dalvinix.communicator.impl.protocol.sip;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.java.dalvinix.communicator.impl.configuration.ConfigurationActivator;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.call.CallFrame;
import net.java.dalvinix.communicator.impl.gui.main.call.CallManager;
import net.java.dalvinix.communicator.impl.neomedia.NeomediaActivator;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.plugin.headsetmanager.HeadsetManagerActivator;
import net.java.dalvinix.communicator.plugin.headsetmanager.TestHeadsetJob;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.processing.VoicemailsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.ActiveCallsNamespaceHandler;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.service.protocol.media.ProtocolMediaActivator;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.stubs.headset.JabraSdkStandIn;
import net.java.dalvinix.communicator.stubs.sip.SipPhoneStandIn;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.metaswitch.max.wispa.Activecalls;
import com.metaswitch.max.wispa.Voicemails;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import mockit.Mock;
import mockit.MockUp;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.neomedia.AudioMediaStreamImpl;
import org.jitsi.impl.neomedia.device.DataFlow;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.impl.neomedia.device.StandInAudioSystem;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.*;
import org.mockito.Mockito;
import org.osgi.framework.*;

/**
 * The SIP jobs, with the program's media, protocol and SIP bundles started
 * and its SIP account (alice) stored in the user's config, against kamailio
 * (stubs/kamailio) and SIP phone stand-ins (stubs/.../SipPhoneStandIn) for
 * bob and carol.
 */
public class TestSipJobs
{
    /**
     * Every stored property of the account is a sub-key of this prefix, as startProgram writes
     * them, and the prefix itself holds the account's short name.
     */
    private static final String ACCOUNT = "net.java.dalvinix.communicator.impl.protocol.sip.acc1";

    private static LocalKamailio kamailio;

    /**
     * Registered once in startHosts and reused by every test, so tests that call or answer through
     * it must leave it idle.
     */
    private static SipPhoneStandIn bob;

    /**
     * Shared like bob. Tests that change its auto answer set it back to -1 at the end.
     */
    private static SipPhoneStandIn carol;

    /**
     * The devices plugged into the stand-in audio system, one a line.
     */
    private static java.nio.file.Path audioDevices;

    /**
     * A new framework per test; stopProgram stops it unless the test stopped it already.
     */
    private Felix framework;

    /**
     * The provider of the stored account, found by its protocol name after the framework starts.
     */
    private ProtocolProviderServiceSipImpl alice;

    private OperationSetBasicTelephonySipImpl telephony;

    /**
     * A copy-on-write list, so the call listener can add to it from another thread while the test
     * thread polls its size. It is an instance field, so each test starts with it empty and the
     * first incoming call is at index 0.
     */
    private final List<Call> incomingCalls = new CopyOnWriteArrayList<>();

    /**
     * Order matters: kamailio starts first because the phones register with its port. The home
     * directory properties are set before startProgram first asks LibJitsi for the configuration
     * service. If kamailio is not installed, LocalKamailio.start skips the class through an
     * assumption, and the fields stay null.
     */
    @BeforeClass
    public static void startHosts()
        throws Exception
    {
        kamailio = LocalKamailio.start();
        File home = Files.createTempDirectory("sipjobs").toFile();
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION, home.getPath());
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME, "home");
        bob = phone("bob", "bobpass");
        carol = phone("carol", "carolpass");
        // Starts empty; the headset test writes device names into it, one a line, and empties it
        // again.
        audioDevices = Files.createTempFile(home.toPath(), "audio-devices", ".txt");
        System.setProperty(StandInAudioSystem.PROP_DEVICES_FILE, audioDevices.toString());
    }

    /**
     * Registers the phone with the shared kamailio.
     */
    private static SipPhoneStandIn phone(String user, String password)
        throws Exception
    {
        return phone(user, password, kamailio.getPort());
    }

    /**
     * Returns only once the registrar accepted the phone, so a caller can ring it at once.
     */
    private static SipPhoneStandIn phone(String user, String password, int port)
        throws Exception
    {
        SipPhoneStandIn phone = new SipPhoneStandIn(user, password, "127.0.0.1", "127.0.0.1",
                                                    port);
        // Each output line is prefixed with the user's name, so the two phones' logs can be told
        // apart.
        phone.setLog(line -> System.out.println(user + ": " + line));
        phone.start();
        phone.register();
        await(phone::isRegistered);
        return phone;
    }

    /**
     * The null checks cover a class skipped or failed part way through startHosts, where some
     * hosts were never made.
     */
    @AfterClass
    public static void stopHosts()
        throws Exception
    {
        for (SipPhoneStandIn phone : new SipPhoneStandIn[] {bob, carol})
        {
            if (phone != null)
                phone.stop();
        }
        if (kamailio != null)
            kamailio.stop();
        // Only the devices property is cleared; the home directory properties stay set for the
        // rest of the run.
        System.clearProperty(StandInAudioSystem.PROP_DEVICES_FILE);
    }

    @Before
    public void startProgram()
        throws Exception
    {
        ConfigurationService config = LibJitsi.getConfigurationService();
        // The active user selects whose user scope the account lands in, so the SIP bundle loads
        // it from alice's configuration.
        config.global().setProperty(ConfigurationService.PROPERTY_ACTIVE_USER, "alice");
        config.user().setProperty(ACCOUNT, "acc1");
        config.user().setProperty(ACCOUNT + ".USER_ID", "alice@127.0.0.1");
        config.user().setProperty(ACCOUNT + ".SERVER_ADDRESS", "127.0.0.1");
        // Each test's account points at the shared registrar's port.
        config.user().setProperty(ACCOUNT + ".SERVER_PORT", kamailio.getPort());
        config.user().setProperty(ACCOUNT + ".PASSWORD", "alicepass");
        config.user().setProperty(ACCOUNT + ".ACCOUNT_UID", "SIP:alice@127.0.0.1");
        config.user().setProperty(ACCOUNT + ".PROTOCOL_NAME", "SIP");

        // Publishes the LibJitsi resource service as an OSGi service. It is listed first among the
        // system bundle's activators, before the bundles that follow it.
        BundleActivator resources = new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ResourceManagementService.class,
                                        LibJitsi.getResourceManagementService(), null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        };
        Map<String, Object> felixConfig = new HashMap<>();
        // A new storage directory for each test, cleaned on first init, so no bundle state carries
        // over between tests.
        felixConfig.put(Constants.FRAMEWORK_STORAGE,
                        Files.createTempDirectory("felix").toString());
        felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN,
                        Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        felixConfig.put("felix.systembundle.activators", Arrays.asList(
            resources, new ConfigurationActivator(), new UtilActivator(), new ThreadingActivator(),
            new NeomediaActivator(),
            new ProtocolProviderActivator(), new ProtocolMediaActivator(), new SipActivator()));
        framework = new Felix(felixConfig);
        framework.start();

        BundleContext context = framework.getBundleContext();
        // If several SIP providers matched, the last reference would win. If none match, alice
        // stays null and the assert fails with its message.
        for (ServiceReference<ProtocolProviderService> ref
            : context.getServiceReferences(ProtocolProviderService.class, "(PROTOCOL_NAME=SIP)"))
            alice = (ProtocolProviderServiceSipImpl) context.getService(ref);
        assertNotNull("the stored SIP account is loaded", alice);
        telephony = (OperationSetBasicTelephonySipImpl)
            alice.getOperationSet(OperationSetBasicTelephony.class);
        // Only incoming calls are recorded; the tests wait on the call objects themselves for the
        // other events.
        telephony.addCallListener(new CallListener()
        {
            @Override
            public void incomingCallReceived(CallEvent event)
            {
                incomingCalls.add(event.getSourceCall());
            }

            @Override
            public void outgoingCallCreated(CallEvent event)
            {
            }

            @Override
            public void callEnded(CallEvent event)
            {
            }
        });
        // Each test starts with the account registered, and so reachable as alice through
        // kamailio.
        alice.register(null);
        await(() -> alice.getRegistrationState() == RegistrationState.REGISTERED);
    }

    @After
    public void stopProgram()
        throws Exception
    {
        // The state check makes a second call harmless: testRegistration stops the program itself,
        // and this @After method then runs again.
        if (framework != null && framework.getState() == Bundle.ACTIVE)
        {
            framework.stop();
            framework.waitForStop(10000);
        }
    }

    /**
     * Polls every 50 ms and fails with "timed out" once 30 s have passed. The condition is tested
     * before the deadline, so a condition that is already true returns at once. One that turns
     * true at 29.98 s still passes on the next check.
     */
    private static void await(BooleanSupplier condition)
        throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Calls in these tests have a single peer, so the first one is the remote phone.
     */
    private static CallPeerSipImpl peerOf(Call call)
    {
        return (CallPeerSipImpl) call.getCallPeers().next();
    }

    /**
     * The cast gives access to the packet counter and the last received DTMF that the tests poll.
     */
    private static AudioMediaStreamImpl audio(CallPeerSipImpl peer)
    {
        return (AudioMediaStreamImpl) peer.getMediaHandler().getStream(MediaType.AUDIO);
    }

    /**
     * An outgoing call rings at bob's, is answered, both sides are connected
     * with audio both ways, and hanging up on either side ends it.
     */
    @Test
    public void testOutgoingCall()
        throws Exception
    {
        // Two rounds on the same account: the program hangs up in the first, bob in the second.
        // The second round also shows that a new call works after one has ended.
        for (boolean programHangsUp : new boolean[] {true, false})
        {
            Call call = telephony.createCall("bob");
            CallPeerSipImpl peer = peerOf(call);
            // Waits until bob's phone sees the INVITE before checking that the program shows the
            // remote side ringing.
            await(() -> bob.getCurrentCall() != null
                && bob.getCurrentCall().getState() == SipPhoneStandIn.State.INCOMING);
            await(() -> peer.getState() == CallPeerState.ALERTING_REMOTE_SIDE);

            bob.answer();
            await(() -> peer.getState() == CallPeerState.CONNECTED);
            SipPhoneStandIn.Call far = bob.getCurrentCall();
            // More than 10 packets received at each end shows audio flowing both ways, not just
            // call signalling.
            await(() -> far.getPacketsReceived() > 10 && audio(peer).getPacketsReceived() > 10);

            if (programHangsUp)
                telephony.hangupCallPeer(peer);
            else
                bob.hangup();
            // Both ends must see the end, whichever side hung up.
            await(() -> far.getState() == SipPhoneStandIn.State.ENDED
                && call.getCallState() == CallState.CALL_ENDED);
        }
    }

    /**
     * An incoming call from bob rings in the program; answering connects
     * both sides; rejecting ends it at bob's with Busy Here.
     */
    @Test
    public void testIncomingCall()
        throws Exception
    {
        SipPhoneStandIn.Call far = bob.call("alice");
        // The list is empty at the start of each test, so a size of 1 means bob's call has
        // arrived.
        await(() -> incomingCalls.size() == 1);
        Call call = incomingCalls.get(0);
        CallPeerSipImpl peer = peerOf(call);
        // The peer's address has no sip: prefix and no port.
        assertEquals("bob@127.0.0.1", peer.getAddress());
        await(() -> peer.getState() == CallPeerState.INCOMING_CALL
            && far.getState() == SipPhoneStandIn.State.ALERTING);
        telephony.answerCallPeer(peer);
        await(() -> far.getState() == SipPhoneStandIn.State.CONNECTED
            && peer.getState() == CallPeerState.CONNECTED);
        await(() -> far.getPacketsReceived() > 10 && audio(peer).getPacketsReceived() > 10);
        // DTMF in both directions: bob's 9 must reach the program's audio stream, then the
        // program's # must reach bob.
        far.sendDtmf("9");
        await(() -> audio(peer).getLastReceivedDTMF() == '9');
        // The tone stays on for the 200 ms sleep between start and stop.
        peer.startSendingDTMF('#');
        Thread.sleep(200);
        peer.stopSendingDTMF();
        await(() -> far.getReceivedDigits().equals("#"));
        bob.hangup();
        await(() -> call.getCallState() == CallState.CALL_ENDED);

        SipPhoneStandIn.Call rejected = bob.call("alice");
        await(() -> incomingCalls.size() == 2);
        Call second = incomingCalls.get(1);
        await(() -> peerOf(second).getState() == CallPeerState.INCOMING_CALL);
        // Hanging up a peer that is still ringing rejects the call. The assert below requires
        // bob's end reason to begin with 486, Busy Here.
        telephony.hangupCallPeer(peerOf(second));
        await(() -> rejected.getState() == SipPhoneStandIn.State.ENDED
            && second.getCallState() == CallState.CALL_ENDED);
        assertTrue(rejected.getEndReason(), rejected.getEndReason().startsWith("486"));
    }

    /**
     * In a call: hold and resume (from either side), mute, DTMF both ways,
     * and a blind transfer of bob to carol, which ends the program's call.
     */
    @Test
    public void testInCall()
        throws Exception
    {
        Call call = telephony.createCall("bob");
        CallPeerSipImpl peer = peerOf(call);
        await(() -> bob.getCurrentCall() != null
            && bob.getCurrentCall().getState() == SipPhoneStandIn.State.INCOMING);
        SipPhoneStandIn.Call far = bob.getCurrentCall();
        bob.answer();
        await(() -> peer.getState() == CallPeerState.CONNECTED);

        // Hold both ways: the program holds and resumes, then bob does. The peer state tells
        // ON_HOLD_LOCALLY from ON_HOLD_REMOTELY.
        telephony.putOnHold(peer);
        await(() -> far.isHeldByFarEnd() && peer.getState() == CallPeerState.ON_HOLD_LOCALLY);
        telephony.putOffHold(peer);
        await(() -> !far.isHeldByFarEnd() && peer.getState() == CallPeerState.CONNECTED);
        far.hold(true);
        await(() -> peer.getState() == CallPeerState.ON_HOLD_REMOTELY);
        far.hold(false);
        await(() -> peer.getState() == CallPeerState.CONNECTED);

        // Waits for audio that is not silence before muting, so the silence bob hears afterwards
        // comes from the mute.
        await(() -> far.getPacketsReceived() > 10 && !far.isHearingSilence());
        telephony.setMute(call, true);
        await(far::isHearingSilence);
        telephony.setMute(call, false);
        await(() -> !far.isHearingSilence());

        peer.startSendingDTMF('5');
        Thread.sleep(200);
        peer.stopSendingDTMF();
        await(() -> far.getReceivedDigits().equals("5"));
        far.sendDtmf("7");
        await(() -> audio(peer).getLastReceivedDTMF() == '7');

        // For the transfer carol's auto answer is set to 0, and afterwards back to -1, the value
        // the other tests expect.
        carol.setAutoAnswer(0);
        telephony.transfer(peer, "carol");
        await(() -> carol.getCurrentCall() != null
            && carol.getCurrentCall().getState() == SipPhoneStandIn.State.CONNECTED);
        // Carol's peer must be bob, showing that the blind transfer had bob call carol rather than
        // the program.
        assertEquals("sip:bob@127.0.0.1", carol.getCurrentCall().getPeer());
        // After a blind transfer the program's own call with bob ends.
        await(() -> call.getCallState() == CallState.CALL_ENDED);
        carol.hangup();
        carol.setAutoAnswer(-1);
    }

    /**
     * The call manager (as the call window's buttons use it) places a call
     * to bob, holds, mutes and transfers it to carol; it answers bob's call
     * and hangs it up; the call window is shown while each call lasts.
     */
    @Test
    public void testCallsThroughCallManager()
        throws Exception
    {
        BundleContext context = framework.getBundleContext();
        // The call manager reaches services through this static context. The finally block clears
        // it, so later tests do not see a framework that has been stopped.
        GuiActivator.bundleContext = context;
        CallManager.init(context);
        try
        {
            CallManager.createCall("bob", UIService.Reformatting.NEEDED);
            await(() -> bob.getCurrentCall() != null
                && bob.getCurrentCall().getState() == SipPhoneStandIn.State.INCOMING);
            SipPhoneStandIn.Call far = bob.getCurrentCall();
            // CallManager.createCall returns no call, so the test takes the only active call from
            // the operation set.
            Call call = telephony.getActiveCalls().next();
            CallPeerSipImpl peer = peerOf(call);
            bob.answer();
            // The call window must be visible while the call is connected.
            await(() -> peer.getState() == CallPeerState.CONNECTED
                && callWindowShown());

            // Only bob's side is checked after holding. After resuming, the peer must also be
            // CONNECTED again.
            CallManager.putOnHold(call, true);
            await(() -> far.isHeldByFarEnd());
            CallManager.putOnHold(call, false);
            await(() -> !far.isHeldByFarEnd() && peer.getState() == CallPeerState.CONNECTED);
            await(() -> far.getPacketsReceived() > 10 && !far.isHearingSilence());
            CallManager.setMute(call, true);
            await(far::isHearingSilence);
            CallManager.setMute(call, false);

            carol.setAutoAnswer(0);
            CallManager.transferCall(peer, "carol", UIService.Reformatting.NEEDED);
            await(() -> carol.getCurrentCall() != null
                && carol.getCurrentCall().getState() == SipPhoneStandIn.State.CONNECTED);
            // The program's call ends with the transfer, and the call window must close with it.
            await(() -> call.getCallState() == CallState.CALL_ENDED
                && !callWindowShown());
            carol.hangup();
            carol.setAutoAnswer(-1);

            SipPhoneStandIn.Call incoming = bob.call("alice");
            // The window is already shown while the incoming call rings, before anyone answers.
            await(() -> incomingCalls.size() == 1 && callWindowShown());
            Call second = incomingCalls.get(0);
            CallManager.answerCall(second);
            await(() -> incoming.getState() == SipPhoneStandIn.State.CONNECTED);
            CallManager.hangupCall(second);
            await(() -> incoming.getState() == SipPhoneStandIn.State.ENDED
                && !callWindowShown());
        }
        finally
        {
            GuiActivator.bundleContext = null;
        }
    }

    /**
     * The call window of a call bob places: its keypad's keys send their
     * tones to bob (RFC 4733), and its Mute button follows the call's mute
     * as the front end sets it.
     */
    @Test
    public void testCallWindowKeypadAndMute()
        throws Exception
    {
        BundleContext context = framework.getBundleContext();
        GuiActivator.bundleContext = context;
        CallManager.init(context);
        try
        {
            SipPhoneStandIn.Call far = bob.call("alice");
            await(() -> incomingCalls.size() == 1 && callWindowShown());
            Call call = incomingCalls.get(0);
            CallManager.answerCall(call);
            await(() -> far.getState() == SipPhoneStandIn.State.CONNECTED
                && peerOf(call).getState() == CallPeerState.CONNECTED);
            CallFrame frame = null;
            // Takes the visible CallFrame; if there were several, the last listed would win.
            for (java.awt.Window window : java.awt.Window.getWindows())
            {
                if (window instanceof CallFrame && window.isVisible())
                    frame = (CallFrame) window;
            }
            CallFrame window = frame;
            AbstractButton keypad = button(window, "Keypad");
            await(keypad::isEnabled);
            // Swing components are clicked on the event dispatch thread; invokeAndWait returns
            // only after the click has run.
            SwingUtilities.invokeAndWait(keypad::doClick);
            for (String key : new String[] {"5", "#"})
            {
                // Each key is held for 150 ms, and 200 ms pass before the next. Bob must then have
                // received the digits in order as 5#.
                SwingUtilities.invokeAndWait(() -> button(window, key).doClick(150));
                Thread.sleep(200);
            }
            await(() -> far.getReceivedDigits().equals("5#"));

            AbstractButton mute = button(window, "Mute");
            // The mute is set through the operation set, not the button. The button's selected
            // state must follow both ways.
            telephony.setMute(call, true);
            await(mute::isSelected);
            telephony.setMute(call, false);
            await(() -> !mute.isSelected());
            bob.hangup();
            await(() -> !callWindowShown());
        }
        finally
        {
            GuiActivator.bundleContext = null;
        }
    }

    /**
     * The headset job through a SIP call, run as on Windows with the Jabra
     * SDK stand-in where the program loads the SDK and a Jabra headset
     * plugged into the stand-in audio system and selected: bob's call rings
     * the headset, its call button answers it and then hangs it up, and the
     * headset is told of the answer and the end. A call placed to bob (as the
     * front end's create places it) takes the headset off hook; once bob
     * answers, the front end's mute and unmute reach the headset, and its
     * call button hangs the call up.
     */
    @Test
    public void testHeadsetAnswersAndEndsACall()
        throws Exception
    {
        String headset = "Jabra EVOLVE 65";
        JabraSdkStandIn sdk = new JabraSdkStandIn();
        sdk.attach(headset);
        TestHeadsetJob.loadStandIn(sdk);
        BundleContext context = framework.getBundleContext();
        DeviceConfiguration devices = context.getService(
            context.getServiceReference(MediaService.class)).getDeviceConfiguration();
        Files.writeString(audioDevices, headset + "\n");
        await(() -> devices.getAudioSystem().getDevices(DataFlow.CAPTURE).size() == 2);
        devices.setSelectedAudioDevice(headset, DataFlow.CAPTURE);
        devices.setSelectedAudioDevice(headset, DataFlow.PLAYBACK);
        GuiActivator.bundleContext = context;
        CallManager.init(context);
        try
        {
            // The headset manager starts after the headset is selected and the call manager has
            // its context.
            new HeadsetManagerActivator().start(context);

            SipPhoneStandIn.Call far = bob.call("alice");
            await(() -> sdk.isRinging(headset));
            // The first press answers the ringing call; the second, over a second later, hangs it
            // up. The headset must be on hook again after the second press.
            sdk.pressCallButton(headset);
            await(() -> far.getState() == SipPhoneStandIn.State.CONNECTED
                && !sdk.isRinging(headset) && sdk.isOffHook(headset));
            Thread.sleep(1100);
            sdk.pressCallButton(headset);
            await(() -> far.getState() == SipPhoneStandIn.State.ENDED && !sdk.isOffHook(headset));

            // The list of pushed events is not read here; the handler only serves to send the
            // front end's mute updates.
            ActiveCallsNamespaceHandler frontEnd = frontEndActiveCalls(new CopyOnWriteArrayList<>());
            CallManager.createCall("bob", UIService.Reformatting.NOT_NEEDED);
            await(() -> bob.getCurrentCall() != null && sdk.isOffHook(headset)
                && bob.getCurrentCall().getState() == SipPhoneStandIn.State.INCOMING);
            SipPhoneStandIn.Call placed = bob.getCurrentCall();
            Call call = telephony.getActiveCalls().next();
            bob.answer();
            await(() -> peerOf(call).getState() == CallPeerState.CONNECTED);
            // Mute then unmute, each sent as the front end's update for the call, with the call's
            // ID as the uid. The headset's mute must follow each one.
            for (boolean mute : new boolean[] {true, false})
            {
                sendUpdate(frontEnd, Activecalls.ActiveCall.newBuilder()
                    .setUid(call.getCallID()).setMicrophoneIsMuted(mute));
                await(() -> sdk.isMuted(headset) == mute);
            }
            sdk.pressCallButton(headset);
            await(() -> placed.getState() == SipPhoneStandIn.State.ENDED
                && !sdk.isOffHook(headset));
        }
        finally
        {
            GuiActivator.bundleContext = null;
            // Clears the selected devices and empties the devices file, so later tests find no
            // headset plugged in.
            devices.getAudioSystem().setSelectedDevice(DataFlow.CAPTURE, null);
            devices.getAudioSystem().setSelectedDevice(DataFlow.PLAYBACK, null);
            Files.writeString(audioDevices, "");
        }
    }

    /**
     * @return the button of a window showing a text
     */
    private static AbstractButton button(java.awt.Container container, String text)
    {
        // Depth-first through nested containers. Returns the first button whose text matches
        // exactly, in component order, or null if there is none.
        for (java.awt.Component component : container.getComponents())
        {
            if (component instanceof AbstractButton
                && text.equals(((AbstractButton) component).getText()))
                return (AbstractButton) component;
            if (component instanceof java.awt.Container)
            {
                AbstractButton found = button((java.awt.Container) component, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * True while any CallFrame is visible; the tests use it to follow the call window opening and
     * closing.
     */
    private static boolean callWindowShown()
    {
        for (java.awt.Window window : java.awt.Window.getWindows())
        {
            if (window instanceof CallFrame && window.isVisible())
                return true;
        }
        return false;
    }

    /**
     * Registration: the account is registered with its password (in
     * startProgram); one with a wrong password is refused, one whose
     * registrar is unreachable fails to connect; the account unregisters
     * and registers again; at quit it unregisters, so calls to it find no one.
     */
    @Test
    public void testRegistration()
        throws Exception
    {
        // Another account, with carol's user and a wrong password, over UDP: kamailio refuses it.
        assertEquals(RegistrationState.AUTHENTICATION_FAILED,
                     registerOther("carol", "wrongpass", kamailio.getPort(), "UDP"));
        int closedPort;
        // The probe socket is closed at once, leaving a port that was just free. Registering there
        // over TCP cannot connect.
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0))
        {
            closedPort = probe.getLocalPort();
        }
        assertEquals(RegistrationState.CONNECTION_FAILED,
                     registerOther("bob", "bobpass", closedPort, "TCP"));

        alice.unregister();
        await(() -> alice.getRegistrationState() == RegistrationState.UNREGISTERED);
        SipPhoneStandIn.Call unanswered = bob.call("alice");
        await(() -> unanswered.getState() == SipPhoneStandIn.State.ENDED);
        // With alice unregistered, kamailio has no binding for her and answers bob's call with
        // 404.
        assertTrue(unanswered.getEndReason(), unanswered.getEndReason().startsWith("404"));

        alice.register(null);
        await(() -> alice.getRegistrationState() == RegistrationState.REGISTERED);
        SipPhoneStandIn.Call ringing = bob.call("alice");
        await(() -> ringing.getState() == SipPhoneStandIn.State.ALERTING);
        bob.hangup();

        // Stops the framework as quitting would; the program unregisters, and bob's next call gets
        // 404. The @After call that follows then does nothing.
        stopProgram();
        SipPhoneStandIn.Call afterQuit = bob.call("alice");
        await(() -> afterQuit.getState() == SipPhoneStandIn.State.ENDED);
        assertTrue(afterQuit.getEndReason(), afterQuit.getEndReason().startsWith("404"));
    }

    /**
     * Two more accounts of the program register at the same time (as the
     * login manager signs them in): each gets its own local port (the
     * configured one for the first, a free one for the other) and both are
     * registered. Repeated, as the two meet at the port only now and then.
     */
    @Test
    public void testTwoAccountsRegisterTogether()
        throws Exception
    {
        int preferred;
        // Reserves a free UDP port, releases it and stores it as the preferred local port. The
        // first of the two accounts gets that port; the other must pick a free one.
        try (java.net.DatagramSocket probe = new java.net.DatagramSocket(0))
        {
            preferred = probe.getLocalPort();
        }
        LibJitsi.getConfigurationService().global().setProperty(
            "net.java.dalvinix.communicator.impl.protocol.sip.SIP_PREFERRED_CLEAR_PORT", preferred);
        ProtocolProviderFactorySipImpl factory = SipActivator.getProtocolProviderFactory();
        for (int round = 0; round < 8; round++)
        {
            List<ProtocolProviderService> providers = new ArrayList<>();
            // The barrier releases both threads together, so the two registrations overlap.
            java.util.concurrent.CyclicBarrier start = new java.util.concurrent.CyclicBarrier(2);
            List<Thread> threads = new ArrayList<>();
            for (String user : new String[] {"bob", "carol"})
            {
                Map<String, String> properties = new HashMap<>();
                properties.put(ProtocolProviderFactory.USER_ID, user + "@127.0.0.1");
                properties.put(ProtocolProviderFactory.SERVER_ADDRESS, "127.0.0.1");
                properties.put("SERVER_PORT", String.valueOf(kamailio.getPort()));
                properties.put("PASSWORD", user + "pass");
                ProtocolProviderService provider = SipActivator.getBundleContext()
                    .getService(factory.getProviderForAccount(factory.loadAccount(properties)));
                providers.add(provider);
                Thread thread = new Thread(() ->
                {
                    try
                    {
                        // A failed register is not reported here; the await below fails if either
                        // account does not reach REGISTERED.
                        start.await();
                        provider.register(null);
                    }
                    catch (Exception e)
                    {
                        // The registration state tells how it went.
                    }
                });
                thread.start();
                threads.add(thread);
            }
            for (Thread thread : threads)
                thread.join(10000);
            for (ProtocolProviderService provider : providers)
                await(() -> provider.getRegistrationState() == RegistrationState.REGISTERED);
            for (ProtocolProviderService provider : providers)
            {
                provider.unregister();
                await(() -> provider.getRegistrationState() == RegistrationState.UNREGISTERED);
                // Unloading both accounts lets each of the 8 rounds load new ones that compete for
                // the port again.
                factory.unloadAccount(provider.getAccountID());
            }
        }
    }

    /**
     * Loads another account in the running program, registers it and
     * returns the state its registration ends in.
     */
    private RegistrationState registerOther(String user, String password, int port,
                                            String transport)
        throws Exception
    {
        ProtocolProviderService provider = loadOther(user, password, port, transport);
        try
        {
            provider.register(null);
        }
        catch (OperationFailedException e)
        {
            // The registration state tells why.
        }
        // Both accounts start UNREGISTERED, so this waits until the registration has left both
        // that state and REGISTERING. It then returns the final state, such as
        // AUTHENTICATION_FAILED or CONNECTION_FAILED.
        await(() -> provider.getRegistrationState() != RegistrationState.REGISTERING
            && provider.getRegistrationState() != RegistrationState.UNREGISTERED);
        RegistrationState state = provider.getRegistrationState();
        // The account is unloaded before returning, so no other test meets it.
        SipActivator.getProtocolProviderFactory().unloadAccount(provider.getAccountID());
        return state;
    }

    /**
     * Loads another account in the running program.
     */
    private ProtocolProviderService loadOther(String user, String password, int port,
                                              String transport)
        throws Exception
    {
        Map<String, String> properties = new HashMap<>();
        properties.put(ProtocolProviderFactory.USER_ID, user + "@127.0.0.1");
        properties.put(ProtocolProviderFactory.SERVER_ADDRESS, "127.0.0.1");
        properties.put("SERVER_PORT", String.valueOf(port));
        properties.put("PASSWORD", password);
        // The transport is set per account; testRegistration uses TCP to get a refused connection.
        properties.put(ProtocolProviderFactory.PREFERRED_TRANSPORT, transport);
        ProtocolProviderFactorySipImpl factory = SipActivator.getProtocolProviderFactory();
        return SipActivator.getBundleContext()
            .getService(factory.getProviderForAccount(factory.loadAccount(properties)));
    }

    /**
     * The registration outlives the registrar's nonce: against a kamailio
     * whose nonces last 2 s and bindings 3 s (a refresh each second), the
     * refresh with the cached answer is challenged with a new nonce and
     * answered once more, so the account stays registered and takes a call.
     */
    @Test
    public void testRegistrationOutlivesTheNonce()
        throws Exception
    {
        // The module parameters go before the routes: nonces last 2 s, and bindings between 1 and
        // 3 s.
        LocalKamailio registrar = LocalKamailio.start(
            "modparam(\"auth\", \"nonce_expire\", 2)\n"
            + "modparam(\"registrar\", \"min_expires\", 1)\n"
            + "modparam(\"registrar\", \"max_expires\", 3)\n");
        SipPhoneStandIn caller = null;
        ProtocolProviderService provider
            = loadOther("carol", "carolpass", registrar.getPort(), "UDP");
        try
        {
            provider.register(null);
            await(() -> provider.getRegistrationState() == RegistrationState.REGISTERED);
            List<RegistrationState> changes = new CopyOnWriteArrayList<>();
            // The listener is added only once registered, so the registration itself is not
            // recorded. Any change during the next 5 s, which cover several refreshes and nonce
            // expiries, fails the check for an empty list.
            provider.addRegistrationStateChangeListener(event -> changes.add(event.getNewState()));
            Thread.sleep(5000);
            assertEquals(RegistrationState.REGISTERED, provider.getRegistrationState());
            assertEquals(List.of(), changes);

            // A caller registered with this second registrar. Carol's account must still be bound
            // there for the call to ring.
            caller = phone("bob", "bobpass", registrar.getPort());
            SipPhoneStandIn.Call ringing = caller.call("carol");
            await(() -> ringing.getState() == SipPhoneStandIn.State.ALERTING);
            caller.hangup();
        }
        finally
        {
            if (caller != null)
                caller.stop();
            // The finally block unloads the account and stops the second registrar even if a check
            // failed.
            SipActivator.getProtocolProviderFactory().unloadAccount(provider.getAccountID());
            registrar.stop();
        }
    }

    /**
     * @return the WISPA active calls handler, as the front end reaches it, pushing what it
     * sends (action, message) to a list
     */
    private ActiveCallsNamespaceHandler frontEndActiveCalls(List<Object[]> pushed)
    {
        BundleContext context = framework.getBundleContext();
        // The number formatter gives back its input unchanged.
        PhoneNumberUtilsService numbers = Mockito.mock(PhoneNumberUtilsService.class);
        Mockito.when(numbers.formatNumberToLocalOrE164(Mockito.anyString()))
            .thenAnswer(invocation -> invocation.getArgument(0));
        // Services the front end's handlers look up in the framework.
        context.registerService(PhoneNumberUtilsService.class, numbers, null);
        context.registerService(AnalyticsService.class, Mockito.mock(AnalyticsService.class), null);
        context.registerService(ClassOfServiceService.class,
                                Mockito.mock(ClassOfServiceService.class), null);
        // Sends WISPAActivator's context and threading getters to this test's framework for the
        // rest of the test.
        new MockUp<WISPAActivator>()
        {
            @Mock
            BundleContext getBundleContext()
            {
                return context;
            }

            @Mock
            ThreadingService getThreadingService()
            {
                return ServiceUtils.getService(context, ThreadingService.class);
            }
        };
        // A mocked front-end connection with an open client. Each active-calls event it would send
        // is recorded as {action, message}, taken from arguments 1 and 2 of sendEvent.
        AbstractAPIConnector frontEnd = Mockito.mock(AbstractAPIConnector.class);
        SocketIOClient client = Mockito.mock(SocketIOClient.class);
        Mockito.when(client.isChannelOpen()).thenReturn(true);
        Mockito.when(frontEnd.getClient(WISPANamespace.ACTIVE_CALLS)).thenReturn(client);
        Mockito.doAnswer(invocation -> pushed.add(new Object[] {
                invocation.getArgument(1), invocation.getArgument(2)}))
            .when(frontEnd).sendEvent(Mockito.eq(WISPANamespace.ACTIVE_CALLS), Mockito.any(),
                                      Mockito.any());
        return new ActiveCallsNamespaceHandler(frontEnd);
    }

    /**
     * The front end's update request for an active call.
     */
    private static void sendUpdate(ActiveCallsNamespaceHandler handler,
                                   Activecalls.ActiveCall.Builder call)
    {
        // The front end's request carries the call serialized to bytes, followed by the integer 1.
        handler.handleUpdate(Mockito.mock(SocketIOClient.class),
                             new MultiTypeArgs(List.of(call.build().toByteArray(), 1)),
                             Mockito.mock(AckRequest.class));
    }

    /**
     * Message waiting: an unsolicited message-summary NOTIFY sets the count
     * of unread messages (with the unread faxes CommPortal gives), which the
     * WISPA voicemails handler pushes to the front end; once a
     * mailbox serves the account's address, the account subscribes to it
     * when it registers, takes its NOTIFYs, and unsubscribes when it
     * unregisters.
     */
    /**
     * The front end's active calls over SIP: a call that comes in is pushed, and answered, held,
     * muted and hung up through the WISPA handler, each change pushed back and nothing after the
     * call is gone.
     */
    @Test
    public void testActiveCallsFromTheFrontEnd()
        throws Exception
    {
        List<Object[]> pushed = new CopyOnWriteArrayList<>();
        ActiveCallsNamespaceHandler handler = frontEndActiveCalls(pushed);
        // Reads the message of the last event pushed; it must only be called once something has
        // been pushed.
        java.util.function.Supplier<Activecalls.ActiveCall> last = () ->
            (Activecalls.ActiveCall) pushed.get(pushed.size() - 1)[1];
        java.util.function.Consumer<Activecalls.ActiveCall.Builder> update = call ->
            sendUpdate(handler, call);

        SipPhoneStandIn.Call far = bob.call("alice");
        await(() -> !pushed.isEmpty() && last.get().getStatus() == Activecalls.CallStatus.INCOMING);
        // The uid the handler pushed for the incoming call identifies it in every update and in
        // the delete.
        String uid = last.get().getUid();

        update.accept(Activecalls.ActiveCall.newBuilder().setUid(uid)
                          .setStatus(Activecalls.CallStatus.CURRENT));
        await(() -> far.getState() == SipPhoneStandIn.State.CONNECTED
            && last.get().getStatus() == Activecalls.CallStatus.CURRENT);
        update.accept(Activecalls.ActiveCall.newBuilder().setUid(uid)
                          .setStatus(Activecalls.CallStatus.HOLD));
        await(() -> far.isHeldByFarEnd() && last.get().getStatus() == Activecalls.CallStatus.HOLD);
        // This update carries only the uid and the mute flag; the status from the last update is
        // not sent again.
        update.accept(Activecalls.ActiveCall.newBuilder().setUid(uid).setMicrophoneIsMuted(true));
        await(() -> last.get().getMicrophoneIsMuted());

        // A delete from the front end hangs up the call. The last event pushed must then be
        // DELETED.
        handler.handleDelete(Mockito.mock(SocketIOClient.class), new MultiTypeArgs(List.of(
            Activecalls.ActiveCall.newBuilder().setUid(uid).build().toByteArray(), 1)),
            Mockito.mock(AckRequest.class));
        await(() -> far.getState() == SipPhoneStandIn.State.ENDED
            && pushed.get(pushed.size() - 1)[0] == WISPAAction.DELETED);
        // Waits a second and checks that DELETED is still the last event, so nothing is pushed
        // once the call is gone.
        Thread.sleep(1000);
        assertEquals(WISPAAction.DELETED, pushed.get(pushed.size() - 1)[0]);
    }

    /**
     * Unread counts include the one added through totalMessagesAndFireNotification(1). It raises
     * the unread count from bob's 2 to 3, and that addition stays. The mailbox's later NOTIFYs of
     * 4 and then 0 unread therefore read as 5 and then 1, while the read count follows the NOTIFY,
     * as with 4.
     */
    @Test
    public void testMessageWaiting()
        throws Exception
    {
        OperationSetMessageWaiting mwi = alice.getOperationSet(OperationSetMessageWaiting.class);
        List<MessageWaitingEvent> events = new CopyOnWriteArrayList<>();
        mwi.addMessageWaitingNotificationListener(events::add);

        BundleContext context = framework.getBundleContext();
        new MockUp<WISPAActivator>()
        {
            @Mock
            BundleContext getBundleContext()
            {
                return context;
            }

            @Mock
            ThreadingService getThreadingService()
            {
                return ServiceUtils.getService(context, ThreadingService.class);
            }
        };
        AbstractAPIConnector frontEnd = Mockito.mock(AbstractAPIConnector.class);
        SocketIOClient client = Mockito.mock(SocketIOClient.class);
        Mockito.when(client.isChannelOpen()).thenReturn(true);
        Mockito.when(frontEnd.getClient(WISPANamespace.VOICEMAILS)).thenReturn(client);
        List<Object> pushed = new CopyOnWriteArrayList<>();
        // Records only the DATA events of the voicemails namespace, that is, the counts the
        // handler pushes.
        Mockito.doAnswer(invocation -> pushed.add(invocation.getArgument(2)))
            .when(frontEnd).sendEvent(Mockito.eq(WISPANamespace.VOICEMAILS),
                                      Mockito.eq(WISPAAction.DATA), Mockito.any());
        new VoicemailsNamespaceHandler(frontEnd);

        // An unsolicited NOTIFY from bob: 2 unread and 1 read messages.
        bob.sendMessageSummary("alice", 2, 1);
        await(() -> events.size() == 1);
        assertEquals(2, events.get(0).getUnreadMessages());
        assertEquals(1, events.get(0).getReadMessages());
        // The front end is sent the 2 new messages alone, with no other field set.
        await(() -> pushed.contains(
            Voicemails.VoicemailFaxCount.newBuilder().setNewMessages(2).build()));
        mwi.totalMessagesAndFireNotification(1);
        assertEquals(3, mwi.getLastMessageWaitingNotification().getUnreadMessages());

        SipPhoneStandIn mailbox = phone("alice", "alicepass");
        try
        {
            mailbox.sendMessageSummary("alice", 4, 0);
            // Events are cleared before re-registering, so the wait below sees only notifications
            // that follow the new subscription.
            events.clear();
            alice.unregister();
            await(() -> alice.getRegistrationState() == RegistrationState.UNREGISTERED);
            alice.register(null);
            // Re-registering subscribes to the mailbox, and the mailbox's 4 unread arrive in its
            // NOTIFY.
            await(() -> mailbox.isSubscribed("alice") && !events.isEmpty());
            assertEquals(5, mwi.getLastMessageWaitingNotification().getUnreadMessages());

            mailbox.sendMessageSummary("alice", 0, 4);
            await(() -> mwi.getLastMessageWaitingNotification().getUnreadMessages() == 1);
            assertEquals(4, mwi.getLastMessageWaitingNotification().getReadMessages());

            alice.unregister();
            // Unregistering must end the subscription at the mailbox's side.
            await(() -> !mailbox.isSubscribed("alice"));
        }
        finally
        {
            mailbox.stop();
        }
    }
}
