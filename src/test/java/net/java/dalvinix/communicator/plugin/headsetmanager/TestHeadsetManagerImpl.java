/*
 * Exercises HeadsetManagerImpl with its collaborators replaced by JMockit mocks. Each test drives
 * the manager through its call events (incoming, outgoing, the answered variants, setActive,
 * ended), device-change property events, headset button and mute callbacks, or response-state
 * changes, then checks which headset-interface or call-listener calls follow, or reads private
 * fields back. The setup records shared expectations, builds a fresh manager, and then uses
 * reflection to swap in the mocked headset interfaces, the error notifier and the executor, so
 * tests can seed and inspect private state such as activeHeadsetInterface, selectedHeadset,
 * headsetType and deviceLocked. Executor tasks run inline, so every effect is visible to the
 * Verifications block that follows. The device-selection tests share one pattern: they name the
 * capture and playback devices, the event reports "captureDevice", and the test checks which
 * interface receives setHeadset with which device.
 */
package net.java.dalvinix.communicator.plugin.headsetmanager;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.concurrent.ExecutorService;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.gui.main.call.CallManager.CallHeadsetManagerListener;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.plugin.headsetmanager.HeadsetInterface.HeadsetInterfaceListener;
import net.java.dalvinix.communicator.plugin.headsetmanager.HeadsetManagerImpl.HeadsetType;
import net.java.dalvinix.communicator.plugin.headsetmanager.Jabra.HeadsetInterfaceJabraImpl;
import net.java.dalvinix.communicator.plugin.headsetmanager.Plantronics.HeadsetInterfacePlantronicsImpl;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService.HeadsetManagerListener;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService.HeadsetResponseState;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService.HeadsetState;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.neomedia.device.Device;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ConfigurationUtilsExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.jitsi.util.OSUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * JUnit creates a new instance of this class for each test, so the manager, the service map and
 * the recorded invocation counts start fresh every time.
 */
public class TestHeadsetManagerImpl
{
    /**
     * Built in the setup after the shared expectations are recorded. Tests that need the
     * constructor to run under other conditions build their own local manager instead.
     */
    private HeadsetManagerImpl mHeadsetManagerImpl;

    @Mocked HeadsetManagerService headsetManagerService;

    /**
     * Injected into the manager's jabraHeadsetImpl field by the setup. Verifications on it check
     * what the manager sends when that interface is active or selected.
     */
    @Mocked
    HeadsetInterfaceJabraImpl jabraHeadsetImpl;

    /**
     * Injected into the manager's plantronicsHeadsetImpl field. Several device tests expect their
     * capture device to end up here.
     */
    @Mocked
    HeadsetInterfacePlantronicsImpl plantronicsHeadsetImpl;

    /**
     * The interface the manager holds when a native interface fails to load, when integration is
     * unsupported, or when the response state stops the headset from responding. The
     * response-state and setup tests compare against it.
     */
    @Mocked HeadsetInterfaceUnsupportedImpl unsupportedHeadsetImpl;
    /**
     * Used only where a test does not care which concrete interface is active.
     */
    @Mocked HeadsetInterface headsetInterface;
    /**
     * Receives the call actions the manager derives from headset input: answer, reject, cancel,
     * hang up and mute changes, each for a chosen call ID.
     */
    @Mocked CallHeadsetManagerListener callHeadsetManagerListener;
    /**
     * Written into HeadsetManagerActivator's static deviceConfiguration field. The device tests
     * record which capture and playback devices it reports.
     */
    @Mocked DeviceConfiguration deviceConfiguration;
    /**
     * Its showDialogWithDelay and dismissDialog calls show whether the manager treated a
     * setHeadset attempt as failed or successful.
     */
    @Mocked HeadsetErrorNotifier headsetErrorNotifier;
    /**
     * Recorded in the setup to run each submitted Runnable immediately on the calling thread.
     */
    @Mocked ExecutorService headsetActionsExectutor;
    /**
     * Passed with configurationService to ConfigurationServiceExpectations. The user scope is also
     * recorded to answer the response-state lookup.
     */
    @Mocked ScopedConfigurationService global;
    @Mocked ScopedConfigurationService user;
    /**
     * Returned from conferenceService.getHeadsetManagerListener() in the setup.
     */
    @Mocked HeadsetManagerListener conferenceHeadsetManagerlistener;
    /**
     * These three service mocks are what initDependencies registers in serviceMap.
     */
    @Mocked ResourceManagementServiceImpl resourceService;
    @Mocked ConfigurationServiceImpl configurationService;
    @Mocked ConferenceService conferenceService;

    /**
     * Map of mocked services that the activator, utility and configuration expectation helpers are
     * built from. It is filled before any of them is created.
     */
    private ServiceMap serviceMap;

    /**
     * Short aliases for the response states passed to headsetResponseStateChanged.
     */
    private static final HeadsetResponseState ALWAYS =
        HeadsetResponseState.ALWAYS;
    private static final HeadsetResponseState NEVER =
        HeadsetResponseState.NEVER;
    private static final HeadsetResponseState WHILE_UNLOCKED =
        HeadsetResponseState.WHILE_UNLOCKED;
    /**
     * Distinct call IDs let a verification tell which of several tracked calls an action targeted.
     */
    private static final String callID1 = "1";
    private static final String callID2 = "2";
    private static final String callID3 = "3";
    private static final String callID4 = "4";

    /**
     * Read back from the manager after injection, so they are the same objects its fields now
     * hold. The response-state tests compare activeHeadsetInterface against them.
     */
    HeadsetInterface jabraInterface;
    HeadsetInterface plantronicsInterface;
    HeadsetInterface unsupportedInterface;

    /**
     * Order matters: the MockUp and recorded expectations must exist before the manager is
     * constructed, because the setup tests below show the constructor consulting OSUtils and
     * creating the interfaces. The reflective injection must come after construction so it
     * replaces what the constructor created.
     */
    @Before
    public void methodToRunBeforeEachTest()
    {
        // Fills serviceMap first, because each helper below is given that map.
        initDependencies();
        // Built from the populated map, so it must run after initDependencies.
        new HeadsetManagerActivatorExpectations(serviceMap);
        // Records the configuration service mock together with the global and user scope mocks
        // declared above.
        ConfigurationServiceExpectations.record(
            configurationService, global, user);
        // Both helpers also take the populated map.
        new UtilActivatorExpectations(serviceMap);
        new ConfigurationUtilsExpectations(serviceMap);

        // The manager integrates headsets only on Windows and macOS (10.11 on); these tests run
        // as on Windows, with the user's headset response setting at its default.
        new MockUp<OSUtils>()
        {
            // Only isWindows is replaced; other OSUtils methods keep their real behaviour.
            @Mock boolean isWindows() { return true; }
        };

        // One Expectations block with three sub-blocks. Each sets minTimes = 0, so a test that
        // never triggers that call does not fail on a missing invocation.
        new Expectations() {
            {
                // (Runnable) any matches every task the manager submits.
                headsetActionsExectutor.execute((Runnable) any);
                // The Delegate method receives the argument given to execute and runs it in place.
                // Work the manager hands to the executor has therefore finished before the manager
                // method returns and before the test's Verifications run.
                this.result = new Delegate() {
                    void runRunnable(Runnable runnable)
                    {
                        runnable.run();
                    }
                };
                this.minTimes = 0;
            }

            {
                // Lets the manager get the conference listener mock from ConferenceService
                // whenever it asks, any number of times.
                conferenceService.getHeadsetManagerListener();
                this.result = conferenceHeadsetManagerlistener;
                this.minTimes = 0;
            }

            {
                // Matches any key, but only when the default argument is "ALWAYS". A lookup with a
                // different default is not covered by this recording.
                user.getString(anyString, "ALWAYS");
                this.result = "ALWAYS";
                this.minTimes = 0;
            }
        };
        // Constructed under the Windows MockUp, so headsetIntegrationSupported is set for every
        // test that uses this instance.
        mHeadsetManagerImpl = new HeadsetManagerImpl();

        // Replaces the instances the constructor created with the mock fields, so the objects
        // named in Verifications and read back below are the ones the manager holds.
        Deencapsulation.setField(
            mHeadsetManagerImpl, "jabraHeadsetImpl", jabraHeadsetImpl);
        Deencapsulation.setField(
            mHeadsetManagerImpl, "plantronicsHeadsetImpl",
            plantronicsHeadsetImpl);
        Deencapsulation.setField(
            mHeadsetManagerImpl, "unsupportedHeadsetImpl",
            unsupportedHeadsetImpl);
        // The notifier and executor are injected as well, so dialog calls and submitted tasks go
        // to the recorded mocks.
        Deencapsulation.setField(
            mHeadsetManagerImpl, "headsetErrorNotifier",
            headsetErrorNotifier);
        Deencapsulation.setField(
            mHeadsetManagerImpl, "headsetActionsExectutor",
            headsetActionsExectutor);
        // Passing a Class targets a static field. The value stays set on HeadsetManagerActivator
        // after this instance is gone, and each setup writes it again.
        Deencapsulation.setField(
            HeadsetManagerActivator.class, "deviceConfiguration",
            deviceConfiguration);

        jabraInterface = Deencapsulation.getField(
            mHeadsetManagerImpl, "jabraHeadsetImpl");
        plantronicsInterface = Deencapsulation.getField(
            mHeadsetManagerImpl, "plantronicsHeadsetImpl");
        unsupportedInterface = Deencapsulation.getField(
            mHeadsetManagerImpl, "unsupportedHeadsetImpl");
    }

    /**
     * Registers the three service mocks. The map must be filled before the setup builds the
     * expectation helpers from it.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(resourceService);
        serviceMap.put(configurationService);
        serviceMap.put(conferenceService);
    }

    @After
    public void methodToRunAfterEveryTest()
    {

    }

    /**
     * With call 1 dialled and then answered, an app-side mute change on that call is forwarded to
     * the active interface exactly once.
     */
    @Test
    public void testMuteMicrophoneFromAccession()
    {
        // Seeded directly, so the test does not depend on device selection.
        Deencapsulation.setField(mHeadsetManagerImpl, "activeHeadsetInterface",
            jabraHeadsetImpl);
        String activeCallID = "1";

        mHeadsetManagerImpl.outgoing(activeCallID);
        mHeadsetManagerImpl.outgoingAnswered(activeCallID);
        mHeadsetManagerImpl.microphoneMuteChanged(true, activeCallID);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setMicrophoneMute(true);
                times = 1;
            }
        };
    }

    /**
     * Two calls are answered and call 2 is then put on hold with setActive(..., false). A mute
     * change on the held call must not reach the headset, which mirrors the active call.
     */
    @Test
    public void testMuteNonActiveCallMicrophoneFromAccession()
    {
        Deencapsulation.setField(
            mHeadsetManagerImpl, "activeHeadsetInterface", jabraHeadsetImpl);
        String activeCallID = "1";
        String nonActiveCallID = "2";

        mHeadsetManagerImpl.outgoing(activeCallID);
        mHeadsetManagerImpl.outgoingAnswered(activeCallID);
        mHeadsetManagerImpl.outgoing(nonActiveCallID);
        mHeadsetManagerImpl.outgoingAnswered(nonActiveCallID);
        mHeadsetManagerImpl.setActive(nonActiveCallID, false);
        mHeadsetManagerImpl.microphoneMuteChanged(true, nonActiveCallID);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setMicrophoneMute(true);
                times = 0;
            }
        };
    }

    /**
     * The reverse direction: a mute reported by the headset goes to the call listener, tagged with
     * the single active call's ID. The headset callback is invoked on the manager directly, so no
     * interface needs to be seeded.
     */
    @Test
    public void testMuteMicrophoneFromHeadset()
    {
        String activeCallID = "1";

        mHeadsetManagerImpl.outgoing(activeCallID);
        mHeadsetManagerImpl.outgoingAnswered(activeCallID);
        mHeadsetManagerImpl.headsetMicrophoneMuteChanged(true);

        new Verifications()
        {
            {
                callHeadsetManagerListener.muteStateChanged(true, activeCallID);
                times = 1;
            }
        };
    }

    /**
     * Call 1 is active and call 2 is held, so a headset mute applies to call 1 only. The times = 0
     * line uses anyBoolean to prove the held call gets no mute change of either value.
     */
    @Test
    public void testMuteMicrophoneFromHeadsetWithMultipleCalls(
        @Mocked CallHeadsetManagerListener listener)
    {
        String activeCallID = "1";
        String nonActiveCallID = "2";

        mHeadsetManagerImpl.outgoing(activeCallID);
        mHeadsetManagerImpl.outgoingAnswered(activeCallID);
        mHeadsetManagerImpl.outgoing(nonActiveCallID);
        mHeadsetManagerImpl.outgoingAnswered(nonActiveCallID);
        mHeadsetManagerImpl.setActive(nonActiveCallID, false);
        mHeadsetManagerImpl.headsetMicrophoneMuteChanged(true);

        new Verifications()
        {
            {
                listener.muteStateChanged(true, activeCallID);
                times = 1;
                listener.muteStateChanged(anyBoolean, nonActiveCallID);
                times = 0;
            }
        };
    }

    /**
     * Both names are recognised, one for each interface. The capture device wins, so only
     * plantronicsHeadsetImpl is set up, and with the capture device rather than the playback
     * device.
     */
    @Test
    public void testValidCaptureDeviceChosenOverValidPlaybackDevice(
        @Mocked Device captureDevice, @Mocked Device playbackDevice,
        @Mocked PropertyChangeEvent evt)
    {
        new Expectations()
        {
            {
                deviceConfiguration.getAudioCaptureDevice();
                this.result = captureDevice;

                deviceConfiguration.getAudioPlaybackDevice();
                this.result = playbackDevice;

                playbackDevice.getName();
                this.result = "Jabra UC VOICE 550a MS";

                captureDevice.getName();
                this.result = "Plantronics .Audio 628 USB";

                // The event's property name is what propertyChange inspects. The devices
                // themselves are read from deviceConfiguration.
                evt.getPropertyName();
                this.result = "captureDevice";
            }
        };

        mHeadsetManagerImpl.propertyChange(evt);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setHeadset(
                    (Device) any, (HeadsetState) any);
                times = 0;
                plantronicsHeadsetImpl.setHeadset(
                    playbackDevice, (HeadsetState) any);
                times = 0;
                plantronicsHeadsetImpl.setHeadset(
                    captureDevice, (HeadsetState) any);
                times = 1;
            }
        };
    }

    /**
     * The capture name matches no supported interface, so the playback device is used instead.
     * Here that gives jabraHeadsetImpl the playback device and never the capture device.
     */
    @Test
    public void testValidPlaybackDeviceChosenOverInvalidCaptureDevice(
        @Mocked Device captureDevice, @Mocked Device playbackDevice,
        @Mocked PropertyChangeEvent evt)
    {
        new Expectations()
        {
            {
                deviceConfiguration.getAudioCaptureDevice();
                this.result = captureDevice;

                deviceConfiguration.getAudioPlaybackDevice();
                this.result = playbackDevice;

                playbackDevice.getName();
                this.result = "Jabra UC VOICE 550a MS";

                captureDevice.getName();
                this.result = "Not Supported Headset";

                evt.getPropertyName();
                this.result = "captureDevice";
            }
        };

        mHeadsetManagerImpl.propertyChange(evt);

        new Verifications()
        {
            {
                plantronicsHeadsetImpl.setHeadset(
                    (Device) any, (HeadsetState) any);
                times = 0;
                jabraHeadsetImpl.setHeadset(
                    captureDevice, (HeadsetState) any);
                times = 0;
                jabraHeadsetImpl.setHeadset(
                    playbackDevice, (HeadsetState) any);
                times = 1;
            }
        };
    }

    /**
     * Device names in the naming style of this test's title still map to plantronicsHeadsetImpl.
     * The capture device is again the one passed on.
     */
    @Test
    public void testPlantronicsHeadsetsNamedPoly(
        @Mocked Device captureDevice, @Mocked Device playbackDevice,
        @Mocked PropertyChangeEvent evt)
    {
        new Expectations()
        {
            {
                deviceConfiguration.getAudioCaptureDevice();
                this.result = captureDevice;

                deviceConfiguration.getAudioPlaybackDevice();
                this.result = playbackDevice;

                playbackDevice.getName();
                this.result = "a Poly playback device";

                captureDevice.getName();
                this.result = "a Poly capture device";

                evt.getPropertyName();
                this.result = "captureDevice";
            }
        };

        mHeadsetManagerImpl.propertyChange(evt);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setHeadset(
                    (Device) any, (HeadsetState) any);
                times = 0;
                plantronicsHeadsetImpl.setHeadset(
                    captureDevice, (HeadsetState) any);
                times = 1;
            }
        };
    }

    /**
     * Neither name is recognised, so no device is handed to jabraHeadsetImpl.
     */
    @Test
    public void testNullChosenWithInvalidPlaybackAndCaptureDevice(
        @Mocked Device captureDevice, @Mocked Device playbackDevice,
        @Mocked PropertyChangeEvent evt)
    {
        new Expectations()
        {
            {
                deviceConfiguration.getAudioCaptureDevice();
                this.result = captureDevice;

                deviceConfiguration.getAudioPlaybackDevice();
                this.result = playbackDevice;

                playbackDevice.getName();
                this.result = "Not Supported Headset";

                captureDevice.getName();
                this.result = "Not Supported Headset";

                evt.getPropertyName();
                this.result = "captureDevice";
            }
        };

        mHeadsetManagerImpl.propertyChange(evt);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setHeadset (
                    (Device) any, (HeadsetState) any);
                times = 0;
                jabraHeadsetImpl.setHeadset (
                    (Device) any, (HeadsetState) any);
                times = 0;
            }
        };
    }

    /**
     * The call is answered before any device is chosen. Once the capture device selects
     * plantronicsHeadsetImpl, the next mute change goes to that interface alone, showing that the
     * active interface follows the selected device.
     */
    @Test
    public void testJabraNotNotifiedWhenNotActive(
        @Mocked Device captureDevice, @Mocked Device playbackDevice,
        @Mocked PropertyChangeEvent evt)
    {
        String activeCallID = "1";

        mHeadsetManagerImpl.outgoing(activeCallID);
        mHeadsetManagerImpl.outgoingAnswered(activeCallID);
        new Expectations()
        {
            {
                deviceConfiguration.getAudioCaptureDevice();
                this.result = captureDevice;

                deviceConfiguration.getAudioPlaybackDevice();
                this.result = playbackDevice;

                playbackDevice.getName();
                this.result = "Jabra UC VOICE 550a MS";

                captureDevice.getName();
                this.result = "Plantronics .Audio 628 USB";

                evt.getPropertyName();
                this.result = "captureDevice";
            }
        };

        mHeadsetManagerImpl.propertyChange(evt);
        mHeadsetManagerImpl.microphoneMuteChanged(true, activeCallID);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setMicrophoneMute(true);
                times = 0;
                plantronicsHeadsetImpl.setMicrophoneMute(true);
                times = 1;
            }
        };
    }

    /**
     * With no recognised device, the mute change for the answered call reaches neither native
     * interface.
     */
    @Test
    public void testJabraPlantronicsNotNotifiedWhenNotActive(
        @Mocked Device captureDevice, @Mocked Device playbackDevice,
        @Mocked PropertyChangeEvent evt)
    {
        String activeCallID = "1";

        mHeadsetManagerImpl.outgoing(activeCallID);
        mHeadsetManagerImpl.outgoingAnswered(activeCallID);
        new Expectations()
        {
            {
                deviceConfiguration.getAudioCaptureDevice();
                this.result = captureDevice;

                deviceConfiguration.getAudioPlaybackDevice();
                this.result = playbackDevice;

                playbackDevice.getName();
                this.result = "Not Supported Headset";

                captureDevice.getName();
                this.result = "Not Supported Headset";

                evt.getPropertyName();
                this.result = "captureDevice";
            }
        };

        mHeadsetManagerImpl.propertyChange(evt);
        mHeadsetManagerImpl.microphoneMuteChanged(true, activeCallID);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setMicrophoneMute(true);
                times = 0;
                plantronicsHeadsetImpl.setMicrophoneMute(true);
                times = 0;
            }
        };
    }

    /**
     * The playback name is unrecognised, so the capture device decides. Switching away from the
     * seeded jabraHeadsetImpl must detach the manager from it exactly once, so events from the old
     * headset no longer reach the manager.
     */
    @Test
    public void testHeadsetManagerRemovedAsListenerFromOldHeadsetWhenHeadsetChanges(
        @Mocked Device captureDevice, @Mocked Device playbackDevice,
        @Mocked PropertyChangeEvent evt)
    {
        Deencapsulation.setField(mHeadsetManagerImpl, "activeHeadsetInterface",
            jabraHeadsetImpl);

        new Expectations()
        {
            {
                deviceConfiguration.getAudioCaptureDevice();
                this.result = captureDevice;

                deviceConfiguration.getAudioPlaybackDevice();
                this.result = playbackDevice;

                playbackDevice.getName();
                this.result = "Not Supported";

                captureDevice.getName();
                this.result = "Plantronics .Audio 628 USB";

                evt.getPropertyName();
                this.result = "captureDevice";
            }
        };

        mHeadsetManagerImpl.propertyChange(evt);

        new Verifications()
        {
            {
                jabraHeadsetImpl.removeHeadsetInterfaceListener((HeadsetInterfaceListener) any);
                times = 1;
            }
        };
    }

    /**
     * The same switch, checked from the other side: the newly selected interface gains the manager
     * as a listener exactly once.
     */
    @Test
    public void testHeadsetManagerAddedAsListenerFromNewHeadsetWhenHeadsetChanges(
        @Mocked Device captureDevice, @Mocked Device playbackDevice,
        @Mocked PropertyChangeEvent evt)
    {
        Deencapsulation.setField(mHeadsetManagerImpl, "activeHeadsetInterface",
            jabraHeadsetImpl);

        new Expectations()
        {
            {
                deviceConfiguration.getAudioCaptureDevice();
                this.result = captureDevice;

                deviceConfiguration.getAudioPlaybackDevice();
                this.result = playbackDevice;

                playbackDevice.getName();
                this.result = "Not Supported";

                captureDevice.getName();
                this.result = "Plantronics .Audio 628 USB";

                evt.getPropertyName();
                this.result = "captureDevice";
            }
        };

        mHeadsetManagerImpl.propertyChange(evt);

        new Verifications()
        {
            {
                plantronicsHeadsetImpl.addHeadsetInterfaceListener((HeadsetInterfaceListener) any);
                times = 1;
            }
        };
    }

    /**
     * setHeadset is counted across the whole test. It runs once from the property change and once
     * more when a device whose name maps to the same interface is added, hence times = 2.
     */
    @Test
    public void testHeadsetInterfaceHeadsetSetWhenRelevantNewHeadsetAdded(
        @Mocked Device captureDevice, @Mocked Device playbackDevice,
        @Mocked PropertyChangeEvent evt)
    {
        new Expectations()
        {
            {
                deviceConfiguration.getAudioCaptureDevice();
                this.result = captureDevice;

                deviceConfiguration.getAudioPlaybackDevice();
                this.result = playbackDevice;

                playbackDevice.getName();
                this.result = "Jabra UC VOICE 550a MS";

                captureDevice.getName();
                this.result = "Plantronics .Audio 628 USB";

                evt.getPropertyName();
                this.result = "captureDevice";
            }
        };

        mHeadsetManagerImpl.propertyChange(evt);
        mHeadsetManagerImpl.headsetAdded("Plantronics BT600");

        new Verifications()
        {
            {
                plantronicsHeadsetImpl.setHeadset(
                    captureDevice, (HeadsetState) any);
                times = 2;
            }
        };
    }

    /**
     * An added device whose name maps to the other interface does not resend the current device,
     * leaving the count at one. It also never moves the capture device to jabraHeadsetImpl.
     */
    @Test
    public void testHeadsetInterfaceHeadsetNotSetWhenIrrelevantNewHeadsetAdded(
        @Mocked Device captureDevice, @Mocked Device playbackDevice,
        @Mocked PropertyChangeEvent evt)
    {
        new Expectations()
        {
            {
                deviceConfiguration.getAudioCaptureDevice();
                this.result = captureDevice;

                deviceConfiguration.getAudioPlaybackDevice();
                this.result = playbackDevice;

                playbackDevice.getName();
                this.result = "Jabra UC VOICE 550a MS";

                captureDevice.getName();
                this.result = "Plantronics .Audio 628 USB";

                evt.getPropertyName();
                this.result = "captureDevice";
            }
        };

        mHeadsetManagerImpl.propertyChange(evt);
        mHeadsetManagerImpl.headsetAdded("Jabra Other");

        new Verifications()
        {
            {
                plantronicsHeadsetImpl.setHeadset(
                    captureDevice, (HeadsetState) any);
                times = 1;
                jabraHeadsetImpl.setHeadset(
                    captureDevice, (HeadsetState) any);
                times = 0;
            }
        };
    }

    /**
     * setHeadset is recorded to return false. The dialog is requested once, with the device name
     * without its device type and the headset type's name, and dismissDialog is never called.
     */
    @Test
    public void testHeadsetErrorDialogDisplayedWhenUnableToSetHeadset(
        @Mocked Device captureDevice, @Mocked Device playbackDevice,
        @Mocked PropertyChangeEvent evt)
    {
        new Expectations()
        {
            {
                deviceConfiguration.getAudioCaptureDevice();
                this.result = captureDevice;

                deviceConfiguration.getAudioPlaybackDevice();
                this.result = playbackDevice;

                playbackDevice.getName();
                this.result = "Jabra UC VOICE 550a MS";

                captureDevice.getName();
                this.result = "Plantronics .Audio 628 USB";

                captureDevice.getNameWithoutDeviceType();
                this.result = "Plantronics .Audio 628 USB";

                evt.getPropertyName();
                this.result = "captureDevice";

                plantronicsHeadsetImpl.setHeadset(
                    (Device)any, (HeadsetState)any);
                this.result = false;
            }
        };

        mHeadsetManagerImpl.propertyChange(evt);

        new Verifications()
        {
            {
                headsetErrorNotifier.showDialogWithDelay(
                    "Plantronics .Audio 628 USB", "PLANTRONICS", anyInt);
                times = 1;
                headsetErrorNotifier.dismissDialog();
                times = 0;
            }
        };
    }

    /**
     * The same setup, but setHeadset returns true. showDialogWithDelay is still called once and
     * dismissDialog is called once, so a successful set withdraws the delayed dialog.
     */
    @Test
    public void testHeadsetErrorDialogDismissedWhenAbleToSetHeadset(
        @Mocked Device captureDevice, @Mocked Device playbackDevice,
        @Mocked PropertyChangeEvent evt)
    {
        new Expectations()
        {
            {
                deviceConfiguration.getAudioCaptureDevice();
                this.result = captureDevice;

                deviceConfiguration.getAudioPlaybackDevice();
                this.result = playbackDevice;

                playbackDevice.getName();
                this.result = "Jabra UC VOICE 550a MS";

                captureDevice.getName();
                this.result = "Plantronics .Audio 628 USB";

                captureDevice.getNameWithoutDeviceType();
                this.result = "Plantronics .Audio 628 USB";

                evt.getPropertyName();
                this.result = "captureDevice";

                plantronicsHeadsetImpl.setHeadset(
                    (Device)any, (HeadsetState)any);
                this.result = true;
            }
        };

        mHeadsetManagerImpl.propertyChange(evt);

        new Verifications()
        {
            {
                headsetErrorNotifier.showDialogWithDelay(
                    "Plantronics .Audio 628 USB", "PLANTRONICS", anyInt);
                times = 1;
                headsetErrorNotifier.dismissDialog();
                times = 1;
            }
        };
    }

    /**
     * selectedHeadset is seeded with the same device the event will report, so propertyChange sees
     * no change: neither interface gets setHeadset and no error dialog is requested.
     */
    @Test
    public void testHeadsetInterfaceNotUpdatedIfNewHeadsetIsTheSame(
        @Mocked Device captureDevice, @Mocked Device playbackDevice,
        @Mocked PropertyChangeEvent evt)
    {
        Deencapsulation.setField(mHeadsetManagerImpl,
            "selectedHeadset", captureDevice);
        new Expectations()
        {
            {
                deviceConfiguration.getAudioCaptureDevice();
                this.result = captureDevice;

                deviceConfiguration.getAudioPlaybackDevice();
                this.result = playbackDevice;

                playbackDevice.getName();
                this.result = "Jabra UC VOICE 550a MS";

                captureDevice.getName();
                this.result = "Plantronics .Audio 628 USB";

                captureDevice.getNameWithoutDeviceType();
                this.result = "Plantronics .Audio 628 USB";

                evt.getPropertyName();
                this.result = "captureDevice";
            }
        };

        mHeadsetManagerImpl.propertyChange(evt);

        new Verifications()
        {
            {
                headsetErrorNotifier.showDialogWithDelay(
                    anyString, anyString, anyInt);
                times = 0;
                plantronicsHeadsetImpl.setHeadset(
                    (Device) any, (HeadsetState) any);
                times = 0;
                jabraHeadsetImpl.setHeadset(
                    (Device) any, (HeadsetState) any);
                times = 0;
            }
        };
    }

    /**
     * NEVER replaces the seeded jabraInterface with the unsupported interface.
     */
    @Test
    public void testHeadsetResponseStateNever()
    {
        Deencapsulation.setField(
            mHeadsetManagerImpl, "activeHeadsetInterface", jabraInterface);
        mHeadsetManagerImpl.headsetResponseStateChanged(NEVER);

        HeadsetInterface newInterface = Deencapsulation.getField(
            mHeadsetManagerImpl, "activeHeadsetInterface");

        Assert.assertEquals(unsupportedInterface, newInterface);
    }

    /**
     * ALWAYS takes the interface from headsetType, so with PLANTRONICS seeded the active interface
     * becomes plantronicsInterface.
     */
    @Test
    public void testHeadsetResponseStateAlways()
    {
        Deencapsulation.setField(mHeadsetManagerImpl, "headsetType",
            HeadsetType.PLANTRONICS);
        mHeadsetManagerImpl.headsetResponseStateChanged(ALWAYS);

        HeadsetInterface unlockedHeadsetInterface = Deencapsulation.getField(
            mHeadsetManagerImpl, "activeHeadsetInterface");

        Assert.assertEquals(plantronicsInterface, unlockedHeadsetInterface);
    }

    /**
     * WHILE_UNLOCKED reads deviceLocked on every call. While locked it gives the unsupported
     * interface; after unlocking, the same call gives the interface for the seeded JABRA type, so
     * the earlier result is not kept.
     */
    @Test
    public void testHeadsetResponseStateWhileUnlocked()
    {
        Deencapsulation.setField(mHeadsetManagerImpl, "deviceLocked", true);
        Deencapsulation.setField(mHeadsetManagerImpl, "headsetType",
            HeadsetType.JABRA);
        mHeadsetManagerImpl.headsetResponseStateChanged(WHILE_UNLOCKED);

        HeadsetInterface lockedHeadsetInterface = Deencapsulation.getField(
            mHeadsetManagerImpl, "activeHeadsetInterface");

        Assert.assertEquals(unsupportedInterface, lockedHeadsetInterface);

        Deencapsulation.setField(mHeadsetManagerImpl, "deviceLocked", false);

        mHeadsetManagerImpl.headsetResponseStateChanged(WHILE_UNLOCKED);
        HeadsetInterface unlockedHeadsetInterface = Deencapsulation.getField(
            mHeadsetManagerImpl, "activeHeadsetInterface");

        Assert.assertEquals(jabraInterface, unlockedHeadsetInterface);
    }

    /**
     * The constructor of the JABRA interface is made to throw an Error rather than an Exception.
     * The manager's constructor must absorb it, keep the unsupported implementation in
     * jabraHeadsetImpl, and still create the other interface normally.
     */
    @Test
    public void testCannotLoadJabraAPI()
    {
        new Expectations()
        {
            {
                // anyBoolean and anyString match whatever arguments the manager passes to this
                // constructor.
                new HeadsetInterfaceJabraImpl(anyBoolean, anyString);
                this.result = new Error();
            }
        };

        // Built locally so the recorded failure applies to this construction; the setup's instance
        // was created before this expectation existed.
        HeadsetManagerImpl headsetManager = new HeadsetManagerImpl();

        HeadsetInterface createdJabraHeadsetImpl = Deencapsulation.getField(
            headsetManager, "jabraHeadsetImpl");
        HeadsetInterface createdPLTHeadsetImpl = Deencapsulation.getField(
            headsetManager, "plantronicsHeadsetImpl");

        Assert.assertTrue(
            createdJabraHeadsetImpl instanceof HeadsetInterfaceUnsupportedImpl);
        Assert.assertTrue(
            createdPLTHeadsetImpl instanceof HeadsetInterfacePlantronicsImpl);
    }

    /**
     * The mirror case: only the PLANTRONICS constructor throws, so only plantronicsHeadsetImpl
     * falls back to the unsupported implementation.
     */
    @Test
    public void testCannotLoadPlantronicsAPI()
    {
        new Expectations()
        {
            {
                new HeadsetInterfacePlantronicsImpl(anyBoolean, anyString);
                this.result = new Error();
            }
        };

        HeadsetManagerImpl headsetManager = new HeadsetManagerImpl();

        HeadsetInterface createdJabraHeadsetImpl = Deencapsulation.getField(
            headsetManager, "jabraHeadsetImpl");
        HeadsetInterface createdPLTHeadsetImpl = Deencapsulation.getField(
            headsetManager, "plantronicsHeadsetImpl");

        Assert.assertTrue(
            createdJabraHeadsetImpl instanceof HeadsetInterfaceJabraImpl);
        Assert.assertTrue(
            createdPLTHeadsetImpl instanceof HeadsetInterfaceUnsupportedImpl);
    }

    /**
     * Both constructors throw, and each field falls back to the unsupported implementation on its
     * own.
     */
    @Test
    public void testCannotLoadPlantronicsAndJabraAPI()
    {
        new Expectations()
        {
            {
                new HeadsetInterfacePlantronicsImpl(anyBoolean, anyString);
                this.result = new Error();

                new HeadsetInterfaceJabraImpl(anyBoolean, anyString);
                this.result = new Error();

            }
        };

        HeadsetManagerImpl headsetManager = new HeadsetManagerImpl();

        HeadsetInterface createdJabraHeadsetImpl = Deencapsulation.getField(
            headsetManager, "jabraHeadsetImpl");
        HeadsetInterface createdPLTHeadsetImpl = Deencapsulation.getField(
            headsetManager, "plantronicsHeadsetImpl");

        Assert.assertTrue(
            createdJabraHeadsetImpl instanceof HeadsetInterfaceUnsupportedImpl);
        Assert.assertTrue(
            createdPLTHeadsetImpl instanceof HeadsetInterfaceUnsupportedImpl);
    }

    /**
     * No failure is recorded, so the mocked constructors return normally and each field holds its
     * own interface type.
     */
    @Test
    public void testSuccessfulLoadPlantronicsAndJabraAPI()
    {
        HeadsetManagerImpl headsetManager = new HeadsetManagerImpl();

        // If the APIs loaded successfully then the plantronics and jabra native
        // interfaces will be set
        HeadsetInterface createdJabraHeadsetImpl = Deencapsulation.getField(
            headsetManager, "jabraHeadsetImpl");
        HeadsetInterface createdPLTHeadsetImpl = Deencapsulation.getField(
            headsetManager, "plantronicsHeadsetImpl");

        Assert.assertTrue(
            createdJabraHeadsetImpl instanceof HeadsetInterfaceJabraImpl);
        Assert.assertTrue(
            createdPLTHeadsetImpl instanceof HeadsetInterfacePlantronicsImpl);
    }

    /**
     * Call 1 rings, call 2 is answered and then held, and call 3 rings. The reject from the
     * headset is sent once, for call 3, the newest ringing call.
     */
    @Test
    public void testRejectIncomingCallFromHeadset() throws InterruptedException
    {
        mHeadsetManagerImpl.incoming(callID1);
        mHeadsetManagerImpl.outgoing(callID2);
        mHeadsetManagerImpl.outgoingAnswered(callID2);
        mHeadsetManagerImpl.setActive(callID2, false);

        // Sleep to ensure the third call is the latest
        Thread.sleep(2);
        mHeadsetManagerImpl.incoming(callID3);
        mHeadsetManagerImpl.rejectIncomingCall();

        new Verifications()
        {
            {
                callHeadsetManagerListener.rejectIncoming(callID3);
                times = 1;
            }
        };
    }

    /**
     * The same sequence of calls. An answer press from the headset is routed once, to call 3, the
     * newest ringing call.
     */
    @Test
    public void testAnswerIncomingCallFromHeadset() throws InterruptedException
    {
        mHeadsetManagerImpl.incoming(callID1);
        mHeadsetManagerImpl.outgoing(callID2);
        mHeadsetManagerImpl.outgoingAnswered(callID2);
        mHeadsetManagerImpl.setActive(callID2, false);

        // Sleep to ensure the third call is the latest
        Thread.sleep(2);
        mHeadsetManagerImpl.incoming(callID3);
        mHeadsetManagerImpl.headsetCallButtonPressed(true);

        new Verifications()
        {
            {
                callHeadsetManagerListener.answer(callID3);
                times = 1;
            }
        };
    }

    /**
     * Calls 1 and 3 are dialled, call 2 rings, and call 4 is answered and then held. With no
     * active call, the end press cancels call 3, the latest outgoing call.
     */
    @Test
    public void testEndOutgoingCallFromHeadset()
    {
        mHeadsetManagerImpl.outgoing(callID1);
        mHeadsetManagerImpl.incoming(callID2);
        mHeadsetManagerImpl.outgoing(callID3);
        mHeadsetManagerImpl.incoming(callID4);
        mHeadsetManagerImpl.incomingAnswered(callID4);
        mHeadsetManagerImpl.setActive(callID4, false);
        mHeadsetManagerImpl.headsetCallButtonPressed(false);

        new Verifications()
        {
            {
                callHeadsetManagerListener.cancelOutgoing(callID3);
                times = 1;
            }
        };
    }

    /**
     * The same calls, but call 4 stays active after being answered, so the end press hangs up call
     * 4.
     */
    @Test
    public void testEndCurrentCallFromHeadset()
    {
        mHeadsetManagerImpl.outgoing(callID1);
        mHeadsetManagerImpl.incoming(callID2);
        mHeadsetManagerImpl.outgoing(callID3);
        mHeadsetManagerImpl.incoming(callID4);
        mHeadsetManagerImpl.incomingAnswered(callID4);
        mHeadsetManagerImpl.headsetCallButtonPressed(false);

        new Verifications()
        {
            {
                callHeadsetManagerListener.hangUp(callID4);
                times = 1;
            }
        };
    }

    /**
     * Verifications count invocations from the start of the test, so later blocks use running
     * totals.
     */
    @Test
    public void incomingCallRingsHeadset()
    {
        Deencapsulation.setField(
            mHeadsetManagerImpl, "activeHeadsetInterface", jabraHeadsetImpl);

        // Ringing starts with the first incoming call: (true, false).
        mHeadsetManagerImpl.incoming(callID1);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setRingingAndInCallStates(true, false);
                times  = 1;
            }
        };

        mHeadsetManagerImpl.incoming(callID2);
        // Answering call 1 while call 2 still rings turns ringing off and in-call on.
        mHeadsetManagerImpl.incomingAnswered(callID1);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setRingingAndInCallStates(false, true);
                times  = 1;
            }
        };

        // Ending the answered call while call 2 still rings sends (true, false) a second time.
        mHeadsetManagerImpl.ended(callID1);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setRingingAndInCallStates(true, false);
                times  = 2;
            }
        };
    }

    /**
     * Walks one call through ringing, answer, hold, resume and end, then dials a second call. Each
     * step checks the running total of the matching state pair.
     */
    @Test
    public void headsetCallStatusSetCorrectly()
    {
        Deencapsulation.setField(
            mHeadsetManagerImpl, "activeHeadsetInterface", jabraHeadsetImpl);

        mHeadsetManagerImpl.incoming(callID1);

        // Headset ringing and headset call status are set based on calls
        // notified to the HeadsetManager impl, they are not based on the
        // return value of setRingingAndInCallStates
        new Verifications()
        {
            {
                // Live call hasn't been selected yet
                jabraHeadsetImpl.setRingingAndInCallStates(anyBoolean, true);
                times  = 0;
            }
        };

        // The answer produces the first (false, true) of the test.
        mHeadsetManagerImpl.incomingAnswered(callID1);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setRingingAndInCallStates(false, true);
                times  = 1;
            }
        };

        // Holding the only call turns in-call off: the first (false, false).
        mHeadsetManagerImpl.setActive(callID1, false);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setRingingAndInCallStates(false, false);
                times  = 1;
            }
        };

        // Resuming the call is the second (false, true).
        mHeadsetManagerImpl.setActive(callID1, true);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setRingingAndInCallStates(false, true);
                times  = 2;
            }
        };

        // Ending the call is the second (false, false), the first having come from the hold.
        mHeadsetManagerImpl.ended(callID1);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setRingingAndInCallStates(false, false);
                times  = 2;
            }
        };

        // A dialled call reports in-call straight away, without waiting for an answer: the third
        // (false, true).
        mHeadsetManagerImpl.outgoing(callID2);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setRingingAndInCallStates(false, true);
                times  = 3;
            }
        };
    }

    /**
     * A ringing call that ends without an answer stops the ringing: (false, false) once.
     */
    @Test
    public void testIncomingCallCancelled()
    {
        Deencapsulation.setField(
            mHeadsetManagerImpl, "activeHeadsetInterface", jabraHeadsetImpl);

        mHeadsetManagerImpl.incoming(callID1);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setRingingAndInCallStates(true, false);
                times  = 1;
            }
        };

        mHeadsetManagerImpl.ended(callID1);

        new Verifications()
        {
            {
                jabraHeadsetImpl.setRingingAndInCallStates(false, false);
                times  = 1;
            }
        };
    }

    /**
     * This MockUp repeats the setup's. The manager built here enables integration, registers two
     * headset listeners and creates both native interfaces.
     */
    @Test
    public void testHeadsetManagerSetupOnWindows()
    {
        new MockUp<OSUtils>()
        {
            @Mock boolean isWindows() { return true; }
        };

        HeadsetManagerImpl headsetManager = new HeadsetManagerImpl();

        boolean headsetIntegrationSupported = Deencapsulation.getField(
            headsetManager, "headsetIntegrationSupported");

        Assert.assertTrue(headsetIntegrationSupported);

        List<HeadsetManagerListener> headsetListeners =
            Deencapsulation.getField(headsetManager, "headsetListeners");

        Assert.assertEquals(headsetListeners.size(), 2);

        // If the APIs loaded successfully then the plantronics and jabra native
        // interfaces will be set
        HeadsetInterface createdJabraHeadsetImpl = Deencapsulation.getField(
            headsetManager, "jabraHeadsetImpl");
        HeadsetInterface createdPLTHeadsetImpl = Deencapsulation.getField(
            headsetManager, "plantronicsHeadsetImpl");

        Assert.assertTrue(
            createdJabraHeadsetImpl instanceof HeadsetInterfaceJabraImpl);
        Assert.assertTrue(
            createdPLTHeadsetImpl instanceof HeadsetInterfacePlantronicsImpl);
    }

    /**
     * macOS 10.13 counts as supported: integration is on, two listeners are registered, and both
     * interfaces are created.
     */
    @Test
    public void testHeadsetManagerSetupOnSupportedMac()
    {
        // Declared before the anonymous MockUp, which captures it and returns it from
        // getMacVersion.
        OSUtils.MacOSVersion macOsVersion = new OSUtils.MacOSVersion("10.13");

        new MockUp<OSUtils>()
        {
            @Mock boolean isWindows() { return false; }
            @Mock boolean isMac() { return true; }
            @Mock OSUtils.MacOSVersion getMacVersion() { return macOsVersion; }
        };

        HeadsetManagerImpl headsetManager = new HeadsetManagerImpl();

        boolean headsetIntegrationSupported = Deencapsulation.getField(
            headsetManager, "headsetIntegrationSupported");

        Assert.assertTrue(headsetIntegrationSupported);

        List<HeadsetManagerListener> headsetListeners =
            Deencapsulation.getField(headsetManager, "headsetListeners");

        Assert.assertEquals(headsetListeners.size(), 2);

        // If the APIs loaded successfully then the plantronics and jabra native
        // interfaces will be set
        HeadsetInterface createdJabraHeadsetImpl = Deencapsulation.getField(
            headsetManager, "jabraHeadsetImpl");
        HeadsetInterface createdPLTHeadsetImpl = Deencapsulation.getField(
            headsetManager, "plantronicsHeadsetImpl");

        Assert.assertTrue(
            createdJabraHeadsetImpl instanceof HeadsetInterfaceJabraImpl);
        Assert.assertTrue(
            createdPLTHeadsetImpl instanceof HeadsetInterfacePlantronicsImpl);
    }

    /**
     * macOS 10.10 is below the supported range: integration is off, no headset listeners are
     * registered, and both fields hold the unsupported implementation even though no load failure
     * is recorded.
     */
    @Test
    public void testHeadsetManagerSetupOnUnsupportedMac()
    {
        OSUtils.MacOSVersion macOsVersion = new OSUtils.MacOSVersion("10.10");

        new MockUp<OSUtils>()
        {
            @Mock boolean isWindows() { return false; }
            @Mock boolean isMac() { return true; }
            @Mock OSUtils.MacOSVersion getMacVersion() { return macOsVersion; }
        };

        HeadsetManagerImpl headsetManager = new HeadsetManagerImpl();

        boolean headsetIntegrationSupported = Deencapsulation.getField(
            headsetManager, "headsetIntegrationSupported");

        Assert.assertFalse(headsetIntegrationSupported);

        List<HeadsetManagerListener> headsetListeners =
            Deencapsulation.getField(headsetManager, "headsetListeners");

        Assert.assertEquals(headsetListeners.size(), 0);

        HeadsetInterface createdJabraHeadsetImpl = Deencapsulation.getField(
            headsetManager, "jabraHeadsetImpl");
        HeadsetInterface createdPLTHeadsetImpl = Deencapsulation.getField(
            headsetManager, "plantronicsHeadsetImpl");

        Assert.assertTrue(
            createdJabraHeadsetImpl instanceof HeadsetInterfaceUnsupportedImpl);
        Assert.assertTrue(
            createdPLTHeadsetImpl instanceof HeadsetInterfaceUnsupportedImpl);
    }

    /**
     * With headset API logging disabled, getLogDirs returns an empty list rather than null; the
     * size() call would throw on null.
     */
    @Test
    public void testNoLogDirsReturnedWhenHeadsetLoggingDisabled()
    {
        new MockUp<ConfigurationUtils>()
        {
            @Mock boolean getHeadsetAPILoggingEnabled() { return false; }
        };

        List<String> logDirs = mHeadsetManagerImpl.getLogDirs();
        Assert.assertEquals(logDirs.size(), 0);
    }

    /**
     * With logging enabled and each interface recording a log path, the list is non-empty. The
     * test does not check its contents.
     */
    @Test
    public void testLogDirsReturnedWhenHeadsetLoggingEnabled()
    {
        new MockUp<ConfigurationUtils>()
        {
            @Mock boolean getHeadsetAPILoggingEnabled() { return true; }
        };

        new Expectations()
        {
            {
                jabraHeadsetImpl.getLogPath();
                this.result = "jabraLogPath";

                plantronicsHeadsetImpl.getLogPath();
                this.result = "plantronicsLogPath";
            }
        };

        List<String> logDirs = mHeadsetManagerImpl.getLogDirs();
        Assert.assertNotEquals(logDirs.size(), 0);
    }

    /**
     * State built while jabraHeadsetImpl was active (one answered call, muted) must be carried to
     * the newly selected interface.
     */
    @Test
    public void testStatePushedToNewHeadsetWhenHeadsetChanges(
        @Mocked Device captureDevice, @Mocked PropertyChangeEvent evt )
    {
        Deencapsulation.setField(mHeadsetManagerImpl, "activeHeadsetInterface",
            jabraHeadsetImpl);
        mHeadsetManagerImpl.outgoing(callID1);
        mHeadsetManagerImpl.outgoingAnswered(callID1);
        mHeadsetManagerImpl.microphoneMuteChanged(true, callID1);

        new Expectations()
        {
            {
                // Only the capture device is recorded here, and its name alone decides the
                // selection.
                deviceConfiguration.getAudioCaptureDevice();
                this.result = captureDevice;

                captureDevice.getName();
                this.result = "Plantronics .Audio 628 USB";

                evt.getPropertyName();
                this.result = "captureDevice";
            }
        };

        mHeadsetManagerImpl.propertyChange(evt);

        new Verifications() {{
            // withCapture stores the argument of the single matching invocation in headsetState.
            // The assertions check that this state reports in-call and muted but not ringing.
            HeadsetState headsetState;
            plantronicsHeadsetImpl.setHeadset(
                (Device) any, headsetState = withCapture());
            times = 1;
            Assert.assertTrue(headsetState.getInCallState());
            Assert.assertTrue(headsetState.getMuteState());
            Assert.assertFalse(headsetState.getRingingState());
        }};
    }

    /**
     * Call "1" is dialled, answered and held, then an incoming event arrives with the same ID. The
     * headset is set ringing with in-call off.
     */
    @Test
    public void testNewIncomingCallWithCallOnHoldRingsHeadset()
    {
        Deencapsulation.setField(
            mHeadsetManagerImpl, "activeHeadsetInterface", headsetInterface);
        mHeadsetManagerImpl.outgoing("1");
        mHeadsetManagerImpl.outgoingAnswered("1");
        mHeadsetManagerImpl.setActive("1", false);
        mHeadsetManagerImpl.incoming("1");

        new Verifications()
        {
            {
                headsetInterface.setRingingAndInCallStates(true, false);
                times  = 1;
            }
        };
    }

    /**
     * Reads and writes private (or, given a class, static) fields; JMockit 1.49 has no
     * Deencapsulation.
     */
    private static class Deencapsulation
    {
        /**
         * The value read is cast to whatever type the caller assigns it to, so a wrong type shows
         * up as a ClassCastException at that assignment.
         */
        @SuppressWarnings("unchecked")
        static <T> T getField(Object target, String name)
        {
            try
            {
                // With forceAccess true, FieldUtils reaches private fields and also searches
                // superclasses. A name that matches no field makes FieldUtils throw
                // IllegalArgumentException, which is not wrapped here.
                return (T) FieldUtils.readField(target, name, true);
            }
            catch (IllegalAccessException e)
            {
                // Turning the checked exception into an AssertionError fails the test where the
                // access went wrong.
                throw new AssertionError(e);
            }
        }

        /**
         * A Class target means a static field on that class; any other target is written as an
         * instance field. The same checked exception is turned into an AssertionError.
         */
        static void setField(Object target, String name, Object value)
        {
            try
            {
                if (target instanceof Class)
                    FieldUtils.writeStaticField((Class<?>) target, name, value, true);
                else
                    FieldUtils.writeField(target, name, value, true);
            }
            catch (IllegalAccessException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
