/*
 * Tests how AudioDeviceConfigurationListener limits repeated audio-device notifications, with the
 * config, resource and scoped config services mocked and exposed through a static
 * NeomediaActivator mock. Each test feeds mocked PropertyChangeEvents to propertyChange and then
 * asks isNotificationEligibleToShow about an expected body text at a given timestamp. setUp must
 * run before each test so the static mock and stubs exist, and after() must close that static
 * mock.
 */
package net.java.dalvinix.communicator.impl.neomedia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.List;

import javax.media.CaptureDeviceInfo;

import net.java.dalvinix.communicator.impl.unittest.PrepareNeomediaActivator;
import net.java.dalvinix.communicator.service.gui.ConfigurationForm;

import org.jitsi.impl.neomedia.device.AudioSystem;
import org.jitsi.impl.neomedia.device.DataFlow;
import org.jitsi.impl.neomedia.device.Device;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class AudioDeviceConfigurationListenerTest
{
    /**
     * Container of all the mocked services used by this test.
     */
    private final ServiceMap serviceMap = new ServiceMap();

    @Mock
    ResourceManagementService resourceManagementService;
    @Mock
    ConfigurationForm configurationForm;
    @Mock
    ConfigurationService configurationService;
    @Mock
    ScopedConfigurationService scopedConfigurationService;

    /**
     * Static mock returned by PrepareNeomediaActivator; it stays active until closed in after().
     */
    private MockedStatic<NeomediaActivator> neomediaActivator;
    /**
     * Fresh listener per test, so event counts from one test never carry into the next.
     */
    AudioDeviceConfigurationListener audioDeviceConfigurationListener;

    @BeforeEach
    public void setUp()
    {
        // The services must be in the map before prepareMocks is called, since the map is passed
        // to it.
        serviceMap.put(resourceManagementService);
        serviceMap.put(configurationService);
        serviceMap.put(scopedConfigurationService);

        neomediaActivator = PrepareNeomediaActivator.prepareMocks(serviceMap);

        // The user-scoped service is the one stubbed below, so the disabled-flag lookup through
        // user() yields false.
        Mockito.when(this.configurationService.user()).thenReturn(this.scopedConfigurationService);

        // Stub some utility methods...
        Mockito.when(this.scopedConfigurationService.getBoolean("net.java.dalvinix.communicator.impl.neomedia.AUDIO_CONFIG_DISABLED",
                false))
                .thenReturn(false);

        // Fixed localized strings let the second test write its expected bodies literally, e.g.
        // "DeviceSelectedIn".
        Mockito.when(this.resourceManagementService.getI18NString("impl.media.configform.AUDIO_DEVICE_SELECTED_AUDIO_IN"))
                .thenReturn("DeviceSelectedIn");
        Mockito.when(this.resourceManagementService.getI18NString("impl.media.configform.AUDIO_DEVICE_SELECTED_AUDIO_OUT"))
                .thenReturn("DeviceSelectedOut");

        this.audioDeviceConfigurationListener = new AudioDeviceConfigurationListener(this.configurationForm);
    }

    @AfterEach
    public void after()
    {
        // A MockedStatic left open would keep NeomediaActivator stubbed on this thread for later
        // tests.
        this.neomediaActivator.close();
    }

    @Test
    public void testShouldShowNotificationForPropertyChangeEvent()
    {
        PropertyChangeEvent changeEvent = mock(PropertyChangeEvent.class);

        when(changeEvent.getPropertyName())
                .thenReturn("net.java.dalvinix.communicator.impl.neomedia.audioSystem.devices");

        String deviceName = "TestDevice1";
        CaptureDeviceInfo captureDeviceInfo = mock(CaptureDeviceInfo.class);
        when(captureDeviceInfo.getName()).thenReturn(deviceName);
        // An empty old list with a one-element new list models a single device, TestDevice1,
        // appearing.
        final List<CaptureDeviceInfo> connectedDevices = Collections.singletonList(captureDeviceInfo);
        when(changeEvent.getNewValue()).thenReturn(connectedDevices);
        when(changeEvent.getOldValue()).thenReturn(Collections.emptyList());

        this.audioDeviceConfigurationListener.propertyChange(changeEvent);

        // Expected body is the device name plus CRLF: "TestDevice1\r\n".
        String body = deviceName +  "\r\n";
        long timestamp = System.currentTimeMillis();
        // After one event the body is expected to be eligible.
        assertTrue(audioDeviceConfigurationListener.isNotificationEligibleToShow(body, timestamp));

        // Six more identical events make seven deliveries of the same change in total.
        for (int i = 0; i < 6 ; i++) {
            audioDeviceConfigurationListener.propertyChange(changeEvent);
        }

        timestamp = System.currentTimeMillis();
        // At the current time the repeated body is now expected to be blocked.
        assertFalse(audioDeviceConfigurationListener.isNotificationEligibleToShow(body, timestamp));

        // Moving the timestamp one minute (60,000 ms) ahead is expected to make the same body
        // eligible again.
        timestamp += 60_000L;
        assertTrue(audioDeviceConfigurationListener.isNotificationEligibleToShow(body, timestamp));
    }

    @Test
    public void testShouldShowNotificationForDifferentPendingChanges()
    {
        PropertyChangeEvent audioSystemDevicesChangeEv = mock(PropertyChangeEvent.class);
        when(audioSystemDevicesChangeEv.getPropertyName())
                .thenReturn("net.java.dalvinix.communicator.impl.neomedia.audioSystem.devices");

        String deviceName = "TestDevice1";
        CaptureDeviceInfo captureDeviceInfo = mock(CaptureDeviceInfo.class);
        when(captureDeviceInfo.getName()).thenReturn(deviceName);
        final List<CaptureDeviceInfo> connectedDevices = Collections.singletonList(captureDeviceInfo);
        when(audioSystemDevicesChangeEv.getNewValue()).thenReturn(connectedDevices);
        when(audioSystemDevicesChangeEv.getOldValue()).thenReturn(Collections.emptyList());

        // These names supply the selected-device lines in the expected bodies below.
        Device captureDevice = mock(Device.class);
        when(captureDevice.getName()).thenReturn("CaptureDeviceTest");

        Device playbackDevice = mock(Device.class);
        when(playbackDevice.getName()).thenReturn("PlaybackDeviceTest");

        AudioSystem audioSystem = mock(AudioSystem.class);


        DeviceConfiguration deviceConfiguration = mock(DeviceConfiguration.class);
        when(deviceConfiguration.getAudioSystem()).thenReturn(audioSystem);

        // The audio system answers per data flow, so capture and playback changes yield different
        // device names.
        when(audioSystem.getAndRefreshSelectedDevice(DataFlow.CAPTURE)).thenReturn(captureDevice);
        when(audioSystem.getAndRefreshSelectedDevice(DataFlow.PLAYBACK)).thenReturn(playbackDevice);

        // The device list event's source is the DeviceConfiguration, from which the audio system
        // is reachable.
        when(audioSystemDevicesChangeEv.getSource()).thenReturn(deviceConfiguration);

        // Only the property name is stubbed; other getters on these mocks return Mockito defaults.
        PropertyChangeEvent captureDeviceChangeEv = mock(PropertyChangeEvent.class);
        when(captureDeviceChangeEv.getPropertyName()).thenReturn("captureDevice");

        PropertyChangeEvent playbackDeviceChangeEv = mock(PropertyChangeEvent.class);
        when(playbackDeviceChangeEv.getPropertyName()).thenReturn("playbackDevice");

        // Expected body joins the new device line, a blank line, the localized "selected in" label
        // and the indented capture device name.
        String body = "TestDevice1\r\n" +  "\r\nDeviceSelectedIn\r\n" +
                "  CaptureDeviceTest";
        long timestamp = System.currentTimeMillis();
        // Seven pairs of capture-device and device-list events produce the same capture body
        // fourteen times in all.
        for (int i = 0; i < 7 ; i++) {
            audioDeviceConfigurationListener.propertyChange(captureDeviceChangeEv);
            audioDeviceConfigurationListener.propertyChange(audioSystemDevicesChangeEv);
        }
        // The repeated capture body is expected to be blocked at the timestamp taken before the
        // loop.
        assertFalse(audioDeviceConfigurationListener.isNotificationEligibleToShow(body, timestamp));

        // A playback change gives a different body, using the "selected out" label and the
        // playback device name.
        body = "TestDevice1\r\n" +  "\r\nDeviceSelectedOut\r\n" +
                "  PlaybackDeviceTest";
        audioDeviceConfigurationListener.propertyChange(playbackDeviceChangeEv);
        audioDeviceConfigurationListener.propertyChange(audioSystemDevicesChangeEv);
        // At the same timestamp the new body is expected to be eligible, so the limit is kept per
        // body text.
        assertTrue(audioDeviceConfigurationListener.isNotificationEligibleToShow(body, timestamp));
    }
}
