/*
 * Unit tests drive an AudioDeviceConfigurationListener with mocked property-change events and
 * check whether it rates a notification body eligible to show at a given timestamp. setUp puts
 * mocked resource and configuration services in a ServiceMap and hands them to a static mock of
 * NeomediaActivator. It then stubs the audio-config-disabled flag and the two localized "device
 * selected" labels, and only then builds the listener. after closes the static mock. Each test
 * feeds events in a set order and then asserts eligibility, so the order of propertyChange calls
 * is part of what is tested.
 */
package net.java.dalvinix.communicator.impl.neomedia;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.List;

import javax.media.CaptureDeviceInfo;

import junit.framework.TestCase;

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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class AudioDeviceConfigurationListenerTest extends TestCase {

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
     * The static mock stays active for the whole test and must be closed in after, because Mockito
     * refuses a second static mock of the same class on one thread.
     */
    private MockedStatic<NeomediaActivator> neomediaActivator;

    AudioDeviceConfigurationListener audioDeviceConfigurationListener;

    @Before
    public void setUp() {

        // Put the needed services in the serviceMap
        this.serviceMap.put(resourceManagementService);
        this.serviceMap.put(configurationService);
        this.serviceMap.put(scopedConfigurationService);

        // prepare NeomediaActivator to return the serviceMap services
        this.neomediaActivator =
                PrepareNeomediaActivator.prepareMocks(this.serviceMap);

        // Mock configurationService and scopedConfigurationService
        when(configurationService.user()).thenReturn(scopedConfigurationService);
        // The stub answers false for this key with default false; a lookup with any other key or
        // default falls through to the mock's own false answer.
        when(scopedConfigurationService.getBoolean(
                "net.java.dalvinix.communicator.impl.neomedia.AUDIO_CONFIG_DISABLED",
                false))
                .thenReturn(false);

        // Mock resourceManagementService
        when(resourceManagementService.getI18NString(
                "impl.media.configform.AUDIO_DEVICE_SELECTED_AUDIO_IN"))
                .thenReturn("DeviceSelectedIn");
        // Both stubbed labels reappear in the bodies the second test expects, for example
        // "DeviceSelectedIn" before the capture device name.
        when(resourceManagementService.getI18NString(
                "impl.media.configform.AUDIO_DEVICE_SELECTED_AUDIO_OUT"))
                .thenReturn("DeviceSelectedOut");

        // The listener is built after every stub is in place, so anything it reads during
        // construction already sees the prepared services.
        this.audioDeviceConfigurationListener =
                new AudioDeviceConfigurationListener(this.configurationForm);
    }


    @After
    public void after() {
        // Without this close the static mock of NeomediaActivator would stay registered for later
        // tests on the same thread.
        this.neomediaActivator.close();
    }

    /**
     * Test when the same audio device is added repeatedly
     * and checking if a notification should be shown
     * for each event.
     */
    @Test
    public void testShouldShowNotificationForPropertyChangeEvent() {

        PropertyChangeEvent changeEvent = mock(PropertyChangeEvent.class);
        // This property name marks the event as a change of the audio system's device list.
        when(changeEvent.getPropertyName())
                .thenReturn("net.java.dalvinix.communicator.impl.neomedia.audioSystem.devices");

        String deviceName = "TestDevice1";

        CaptureDeviceInfo captureDeviceInfo = mock(CaptureDeviceInfo.class);
        when(captureDeviceInfo.getName()).thenReturn(deviceName);

        List<CaptureDeviceInfo> connectedDevices =
                Collections.singletonList(captureDeviceInfo);

        // Add new device
        when(changeEvent.getNewValue()).thenReturn(connectedDevices);
        // An empty old list and a one-element new list describe a single device being connected.
        when(changeEvent.getOldValue()).thenReturn(Collections.emptyList());
        this.audioDeviceConfigurationListener.propertyChange(changeEvent);
        // The expected body is just the device name followed by CRLF, with no selected-device
        // section.
        String body = deviceName + "\r\n";
        long timestamp = System.currentTimeMillis();

        // After a single event, the test expects this body to be eligible.
        assertTrue(
                this.audioDeviceConfigurationListener.isNotificationEligibleToShow
                        (body, timestamp));

        // Repeat the same device change several times
        for (int i = 0; i < 6; i++) {
            // Six more identical events make seven in total for the same device.
            this.audioDeviceConfigurationListener.propertyChange(changeEvent);
        }

        timestamp = System.currentTimeMillis();


        // Right after the repeats, the test expects the same body to be held back.
        assertFalse(
                this.audioDeviceConfigurationListener.isNotificationEligibleToShow
                        (body, timestamp));

        // Moving the timestamp 60,000 ms ahead makes the test expect the body to be eligible
        // again.
        timestamp = timestamp + 60 * 1000;

        // One minute later, check if a notification can be shown
        assertTrue(
                this.audioDeviceConfigurationListener.isNotificationEligibleToShow
                        (body, timestamp));

    }

    /**
     * Test when different audio items changed but only playback device is
     * allowed to show a notification rather than the audio in and the playback
     * <p>
     *     The playback item is added at the end of iteration, so checking if a
     *     notification should be displayed at that iteration should be true.
     * </p>
     */
    @Test
    public void testShouldShowNotificationForDifferentPendingChanges() {

        // TestDevice added to the audio list

        PropertyChangeEvent audioSystemDevicesChangeEv =
                mock(PropertyChangeEvent.class);
        when(audioSystemDevicesChangeEv.getPropertyName())
                .thenReturn("net.java.dalvinix.communicator.impl.neomedia.audioSystem.devices");

        String deviceName = "TestDevice1";

        CaptureDeviceInfo captureDeviceInfo = mock(CaptureDeviceInfo.class);
        when(captureDeviceInfo.getName()).thenReturn(deviceName);

        List<CaptureDeviceInfo> connectedDevices =
                Collections.singletonList(captureDeviceInfo);

        when(audioSystemDevicesChangeEv.getNewValue())
                .thenReturn(connectedDevices);
        when(audioSystemDevicesChangeEv.getOldValue())
                .thenReturn(Collections.emptyList());


        // These two devices are what the mocked audio system reports as the selected capture and
        // playback devices.
        Device captureDevice = mock(Device.class);
        when(captureDevice.getName()).thenReturn("CaptureDeviceTest");
        Device playbackDevice = mock(Device.class);
        when(playbackDevice.getName()).thenReturn("PlaybackDeviceTest");

        AudioSystem audioSystem = mock(AudioSystem.class);
        DeviceConfiguration deviceConfiguration =
                mock(DeviceConfiguration.class);

        when(deviceConfiguration.getAudioSystem())
                .thenReturn(audioSystem);
        when(audioSystem.getAndRefreshSelectedDevice(DataFlow.CAPTURE))
                .thenReturn(captureDevice);
        when(audioSystem.getAndRefreshSelectedDevice(DataFlow.PLAYBACK))
                .thenReturn(playbackDevice);

        // The device-list event's source is the mocked DeviceConfiguration, which leads to the
        // audio system and its selected devices.
        when(audioSystemDevicesChangeEv.getSource())
                .thenReturn(deviceConfiguration);


        PropertyChangeEvent captureDeviceChangeEv =
                mock(PropertyChangeEvent.class);
        when(captureDeviceChangeEv.getPropertyName())
                .thenReturn("captureDevice");

        PropertyChangeEvent playbackDeviceChangeEv =
                mock(PropertyChangeEvent.class);
        when(playbackDeviceChangeEv.getPropertyName())
                .thenReturn("playbackDevice");

        // The expected body is the device name, a blank line, the "selected in" label, then CRLF
        // and the capture device name indented by two spaces.
        String body = deviceName + "\r\n\r\n" + "DeviceSelectedIn"
                +"\r\n  CaptureDeviceTest";
        long timestamp = System.currentTimeMillis();

        // Each of the seven rounds sends a capture-device change followed by a device-list change;
        // no playback change is sent.
        for (int i = 0; i < 7; i++) {
            this.audioDeviceConfigurationListener
                    .propertyChange(captureDeviceChangeEv);
            this.audioDeviceConfigurationListener
                    .propertyChange(audioSystemDevicesChangeEv);
        }

        // Should not show notification as no playback device
        // change has been received yet
        assertFalse(
                this.audioDeviceConfigurationListener
                        .isNotificationEligibleToShow(body,timestamp));

        // The playback body has the same layout as the capture one but uses the "selected out"
        // label and the playback device name.
        body = deviceName + "\r\n\r\n" + "DeviceSelectedOut"
                +"\r\n  PlaybackDeviceTest";

        // Playback device change
        this.audioDeviceConfigurationListener
                .propertyChange(playbackDeviceChangeEv);
        // A single playback-device change is followed by one device-list event, mirroring one
        // round of the loop above.
        this.audioDeviceConfigurationListener
                .propertyChange(audioSystemDevicesChangeEv);

        // The test expects the playback body to be eligible at the same timestamp that held back
        // the capture body.
        assertTrue(
                this.audioDeviceConfigurationListener
                        .isNotificationEligibleToShow(body,timestamp));
    }
}
