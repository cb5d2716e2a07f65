package org.jitsi.impl.neomedia.device;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaUseCase;

/**
 * Which audio and video devices the program uses. The audio devices come from
 * the audio system named by the global config property {@link #PROP_AUDIO_SYSTEM}
 * (a class name); the selection of each is stored in config. Listeners are told
 * of a changed selection ({@link #AUDIO_CAPTURE_DEVICE},
 * {@link #AUDIO_PLAYBACK_DEVICE}, {@link #AUDIO_NOTIFY_DEVICE},
 * {@link #VIDEO_CAPTURE_DEVICE}) and of devices that came or went
 * ({@link #PROP_AUDIO_SYSTEM_DEVICES}, old and new lists of devices).
 */
public class DeviceConfiguration
    implements PropertyChangeListener
{
    private static final Logger logger = Logger.getLogger(DeviceConfiguration.class);

    public static final String AUDIO_CAPTURE_DEVICE = AudioSystem.PROP_CAPTURE_DEVICE;

    public static final String AUDIO_PLAYBACK_DEVICE = AudioSystem.PROP_PLAYBACK_DEVICE;

    public static final String AUDIO_NOTIFY_DEVICE = AudioSystem.PROP_NOTIFY_DEVICE;

    public static final String VIDEO_CAPTURE_DEVICE = "videoDevice";

    public static final String PROP_AUDIO_SYSTEM_DEVICES =
        "net.java.dalvinix.communicator.impl.neomedia.audioSystem.devices";

    /**
     * The global config property naming the class of the audio system.
     */
    public static final String PROP_AUDIO_SYSTEM =
        "net.java.dalvinix.communicator.impl.neomedia.AUDIO_SYSTEM";

    /**
     * The audio system used where none is configured: the stand-in device
     * (no sound card is driven by this build).
     */
    static final String DEFAULT_AUDIO_SYSTEM =
        "org.jitsi.impl.neomedia.device.StandInAudioSystem";

    private static final String PROP_VIDEO_DEVICE =
        "net.java.dalvinix.communicator.impl.neomedia.videoDevice";

    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    private final ConfigurationService configService;

    private final AudioSystem audioSystem;

    /**
     * @param configService the configuration service (selections are stored there)
     */
    public DeviceConfiguration(ConfigurationService configService)
    {
        this.configService = configService;
        this.audioSystem = createAudioSystem(configService);
        if (audioSystem != null)
            audioSystem.addPropertyChangeListener(this);
    }

    private static AudioSystem createAudioSystem(ConfigurationService configService)
    {
        String className = configService == null || configService.global() == null
            ? DEFAULT_AUDIO_SYSTEM
            : configService.global().getString(PROP_AUDIO_SYSTEM, DEFAULT_AUDIO_SYSTEM);
        try
        {
            return (AudioSystem) Class.forName(className)
                .getConstructor(ConfigurationService.class)
                .newInstance(configService);
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            logger.error("No audio system " + className, e);
            return null;
        }
    }

    /**
     * @return the audio system the devices are reached through, or null
     */
    public AudioSystem getAudioSystem()
    {
        return audioSystem;
    }

    /**
     * @return the selected audio capture device, or null
     */
    public Device getAudioCaptureDevice()
    {
        return audioSystem == null ? null : audioSystem.getSelectedDevice(DataFlow.CAPTURE);
    }

    /**
     * @return the selected audio playback device, or null
     */
    public Device getAudioPlaybackDevice()
    {
        return audioSystem == null ? null : audioSystem.getSelectedDevice(DataFlow.PLAYBACK);
    }

    /**
     * @return the selected device for notification sounds, or null
     */
    public Device getAudioNotifyDevice()
    {
        return audioSystem == null ? null : audioSystem.getSelectedDevice(DataFlow.NOTIFY);
    }

    /**
     * @param useCase what the device is for
     * @return the selected video capture device, or null: the build drives no camera
     */
    public Device getVideoCaptureDevice(MediaUseCase useCase)
    {
        return null;
    }

    /**
     * Selects the audio device of a flow by its unique ID or its name.
     *
     * @param id the device's unique ID or name
     * @param dataFlow the flow to select it for
     */
    public void setSelectedAudioDevice(String id, DataFlow dataFlow)
    {
        if (audioSystem == null)
            return;
        for (Device device : audioSystem.getDevices(dataFlow))
        {
            if (device.getUID().equals(id) || device.getName().equals(id))
            {
                audioSystem.setSelectedDevice(dataFlow, device);
                return;
            }
        }
        logger.warn("No " + dataFlow + " device " + id);
    }

    /**
     * Stores the video device chosen by its unique ID.
     *
     * @param id the device's unique ID
     */
    public void setSelectedVideoDevice(String id)
    {
        String old = configService.global().getString(PROP_VIDEO_DEVICE);
        configService.global().setProperty(PROP_VIDEO_DEVICE, id);
        changes.firePropertyChange(VIDEO_CAPTURE_DEVICE, old, id);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        changes.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        changes.removePropertyChangeListener(listener);
    }

    /**
     * Passes the audio system's events on, from this configuration.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        String name = AudioSystem.PROP_DEVICES.equals(event.getPropertyName())
            ? PROP_AUDIO_SYSTEM_DEVICES : event.getPropertyName();
        changes.firePropertyChange(
            new PropertyChangeEvent(this, name, event.getOldValue(), event.getNewValue()));
    }
}
