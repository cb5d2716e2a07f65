package net.java.dalvinix.communicator.plugin.headsetmanager;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.sun.jna.Native;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.stubs.headset.JabraSdkStandIn;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.neomedia.device.AudioSystem;
import org.jitsi.impl.neomedia.device.Device;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The headset job, run as on Windows with the Jabra SDK stand-in
 * (stubs/.../JabraSdkStandIn) loaded where the program loads the SDK: the
 * selected "Jabra" device rings for an incoming call, and its buttons answer,
 * mute and hang up the call.
 */
public class TestHeadsetJob
{
    private static final String HEADSET = "Jabra EVOLVE 65";

    @Mocked BundleContext context;
    @Mocked ServiceReference<ProtocolProviderService> reference;
    @Mocked ProtocolProviderService provider;
    @Mocked OperationSetBasicTelephony<?> telephony;
    @Mocked Call call;
    @Mocked CallPeer peer;
    @Mocked MediaService mediaService;
    @Mocked ConfigurationService configService;
    @Mocked ScopedConfigurationService global;
    @Mocked ScopedConfigurationService user;

    private static void await(BooleanSupplier condition)
        throws InterruptedException
    {
        // Polls every 20 ms for up to 10000 ms. The condition is checked before each sleep, so a
        // condition that is already true returns at once; a timeout fails with AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Runs as on Windows, with the stand-in loaded where the program loads the
     * Jabra SDK.
     */
    public static void loadStandIn(JabraSdkStandIn sdk)
    {
        new MockUp<Native>()
        {
            @Mock
            public <T> T loadLibrary(String name, Class<T> api)
            {
                if (name.equals("libjabra"))
                    return api.cast(sdk);
                throw new UnsatisfiedLinkError(name + " is not installed");
            }
        };
        new MockUp<OSUtils>()
        {
            @Mock
            public boolean isWindows()
            {
                return true;
            }
        };
    }

    @Test
    public void headsetRingsAnswersMutesAndHangsUp() throws Exception
    {
        final JabraSdkStandIn sdk = new JabraSdkStandIn();
        // The headset is attached before the manager starts, so it is already present when the SDK
        // is first used.
        sdk.attach(HEADSET);

        loadStandIn(sdk);

        final Map<Class<?>, Object> services = new HashMap<>();
        services.put(ConfigurationService.class, configService);
        services.put(ResourceManagementService.class, new ResourceManagementServiceImpl());
        services.put(MediaService.class, mediaService);
        // Any service class missing from the map comes back as null, since Map.get gives null and
        // casting null succeeds.
        new MockUp<ServiceUtils>()
        {
            @Mock
            public <T> T getService(BundleContext bundleContext, Class<T> serviceClass)
            {
                return serviceClass.cast(services.get(serviceClass));
            }
        };
        // Static field, so code looking services up through UtilActivator sees the mocked
        // BundleContext.
        UtilActivator.bundleContext = context;
        ConfigurationServiceExpectations.record(configService, global, user);

        final Device jabra = new Device(HEADSET, "DirectSound");
        // The anonymous AudioSystem lists the one device for any data flow, and its readCapture
        // and play do nothing, so no real audio hardware is touched.
        final AudioSystem audioSystem = new AudioSystem(null)
        {
            public String getLocatorProtocol() { return "headsettest"; }
            protected java.util.List<Device> discoverDevices(
                org.jitsi.impl.neomedia.device.DataFlow dataFlow) { return List.of(jabra); }
            public void readCapture(Device device, short[] samples, double sampleRate) { }
            public void play(Device device, short[] samples, int length, double sampleRate) { }
        };
        // Returns the same device for capture and playback, which makes it the selected headset
        // device.
        final DeviceConfiguration devices = new DeviceConfiguration(null)
        {
            public Device getAudioCaptureDevice() { return jabra; }
            public Device getAudioPlaybackDevice() { return jabra; }
            public AudioSystem getAudioSystem() { return audioSystem; }
        };

        // JMockit requires each recorded expectation at least once by default; minTimes = 0 makes
        // the others optional, but mediaService.getDeviceConfiguration keeps that minimum and must
        // be called.
        new Expectations()
        {{
            mediaService.getDeviceConfiguration(); result = devices;
            global.getScHomeDirLocation(); result = "/tmp"; minTimes = 0;
            user.getString(anyString, "ALWAYS"); result = "ALWAYS"; minTimes = 0;
            context.getServiceReferences(ProtocolProviderService.class, null);
            result = List.of(reference); minTimes = 0;
            context.getService(reference); result = provider; minTimes = 0;
            provider.getOperationSet(OperationSetBasicTelephony.class);
            result = telephony; minTimes = 0;
            telephony.getCall("call1"); result = call; minTimes = 0;
            call.getProtocolProvider(); result = provider; minTimes = 0;
            call.getCallPeers();
            // The Delegate returns a fresh iterator on every call, since an iterator can be walked
            // only once and peers may be asked for more than once.
            result = new Delegate<Object>()
            {
                @SuppressWarnings("unused")
                Iterator<CallPeer> getCallPeers()
                {
                    return List.of(peer).iterator();
                }
            };
            minTimes = 0;
        }};

        // start reads the services and devices recorded above, so every expectation and MockUp
        // must be in place before this line.
        new HeadsetManagerActivator().start(context);
        HeadsetManagerService headsets = HeadsetManagerActivator.getHeadsetManager();

        // An incoming call rings the headset.
        headsets.incoming("call1");
        // Ringing changes on another thread, so the test polls rather than asserting at once.
        await(() -> sdk.isRinging(HEADSET));

        // Its call button answers the call.
        sdk.pressCallButton(HEADSET);
        // A fixed 1.5 s wait gives the button press time to reach the telephony mock before the
        // verification.
        timeout();
        // With no count, a JMockit verification needs at least one matching call.
        new Verifications() {{ telephony.answerCallPeer(peer); }};
        // The test reports the answer itself, because the telephony mock raises no call events of
        // its own.
        headsets.incomingAnswered("call1");
        await(() -> !sdk.isRinging(HEADSET) && sdk.isOffHook(HEADSET));

        // Its mute button mutes the call.
        Thread.sleep(1100);
        sdk.pressMuteButton(HEADSET);
        timeout();
        new Verifications() {{ telephony.setMute(call, true); }};

        // Its call button hangs up.
        sdk.pressCallButton(HEADSET);
        timeout();
        // The second call-button press is verified as a hang-up, not another answer, because the
        // call is now off hook.
        new Verifications() {{ telephony.hangupCallPeer(peer); }};
    }

    /**
     * A fixed 1500 ms sleep instead of await, because what follows verifies calls on mocks, which
     * offer no condition to poll.
     */
    private static void timeout() throws InterruptedException
    {
        Thread.sleep(1500);
    }
}
