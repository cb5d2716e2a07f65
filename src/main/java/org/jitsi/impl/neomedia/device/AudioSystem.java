package org.jitsi.impl.neomedia.device;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.*;

import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * An audio system (the audio interface of the operating system): the devices
 * it offers per data flow, which of them is selected (stored in the global
 * config by unique ID), and the samples captured from and played on them.
 * Listeners are told when the selected device of a flow changes
 * ({@link #PROP_CAPTURE_DEVICE}, {@link #PROP_PLAYBACK_DEVICE},
 * {@link #PROP_NOTIFY_DEVICE}) and when the devices come or go
 * ({@link #PROP_DEVICES}).
 */
public abstract class AudioSystem
{
    private static final Logger logger = Logger.getLogger(AudioSystem.class);

    public static final String PROP_CAPTURE_DEVICE = "captureDevice";

    public static final String PROP_PLAYBACK_DEVICE = "playbackDevice";

    public static final String PROP_NOTIFY_DEVICE = "notifyDevice";

    public static final String PROP_DEVICES = "devices";

    /**
     * The prefix of the config properties holding the selected devices.
     */
    static final String PROP_SELECTED_PREFIX =
        "net.java.dalvinix.communicator.impl.neomedia.audioSystem.";

    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    private final ConfigurationService configService;

    private final Map<DataFlow, List<Device>> devices = new EnumMap<>(DataFlow.class);

    private final Map<DataFlow, Device> selected = new EnumMap<>(DataFlow.class);

    /**
     * @param configService where the selected devices are stored, or null
     */
    protected AudioSystem(ConfigurationService configService)
    {
        this.configService = configService;
    }

    /**
     * @return the name of this audio system, used in its config properties
     */
    public abstract String getLocatorProtocol();

    /**
     * @param dataFlow a data flow
     * @return the devices the system offers now for that flow
     */
    protected abstract List<Device> discoverDevices(DataFlow dataFlow);

    /**
     * Captures the next frame of samples from a capture device, blocking no
     * longer than the frame lasts.
     *
     * @param device the capture device
     * @param samples filled with 16-bit linear samples at the rate asked for
     * @param sampleRate the sample rate
     */
    public abstract void readCapture(Device device, short[] samples, double sampleRate);

    /**
     * Plays a frame of samples on a playback device.
     *
     * @param device the playback device
     * @param samples 16-bit linear samples
     * @param length the number of samples to play
     * @param sampleRate the sample rate
     */
    public abstract void play(Device device, short[] samples, int length, double sampleRate);

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        changes.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        changes.removePropertyChangeListener(listener);
    }

    /**
     * Tells the listeners that a property changed.
     */
    protected void firePropertyChange(String property, Object oldValue, Object newValue)
    {
        changes.firePropertyChange(property, oldValue, newValue);
    }

    /**
     * @param dataFlow a data flow
     * @return the devices known for that flow
     */
    public synchronized List<Device> getDevices(DataFlow dataFlow)
    {
        List<Device> known = devices.get(dataFlow);
        if (known == null)
        {
            known = new ArrayList<>(discoverDevices(dataFlow));
            devices.put(dataFlow, known);
        }
        return new ArrayList<>(known);
    }

    /**
     * Asks the system again which devices it offers and tells the listeners
     * (property {@link #PROP_DEVICES}, old and new lists of all devices) if
     * that changed.
     */
    public void refreshDevices()
    {
        List<Device> oldAll;
        List<Device> newAll;
        synchronized (this)
        {
            oldAll = allDevices();
            for (DataFlow flow : DataFlow.values())
                devices.put(flow, new ArrayList<>(discoverDevices(flow)));
            newAll = allDevices();
        }
        if (!oldAll.equals(newAll))
        {
            logger.info("Audio devices changed: " + newAll);
            firePropertyChange(PROP_DEVICES, oldAll, newAll);
        }
    }

    private List<Device> allDevices()
    {
        List<Device> all = new ArrayList<>();
        for (DataFlow flow : DataFlow.values())
        {
            List<Device> known = devices.get(flow);
            if (known != null)
            {
                for (Device device : known)
                {
                    if (!all.contains(device))
                        all.add(device);
                }
            }
        }
        return all;
    }

    /**
     * @param dataFlow a data flow
     * @return the device selected for that flow: the one stored in config if
     * present, else the first one, or null if there is none
     */
    public Device getSelectedDevice(DataFlow dataFlow)
    {
        List<Device> available = getDevices(dataFlow);
        String uid = getStoredUID(dataFlow);
        if (uid != null)
        {
            for (Device device : available)
            {
                if (uid.equals(device.getUID()))
                    return device;
            }
        }
        return available.isEmpty() ? null : available.get(0);
    }

    /**
     * Refreshes the devices, then gives the selected device of a flow; tells
     * the listeners if it is not the one last given.
     *
     * @param dataFlow a data flow
     * @return the device selected for that flow, or null
     */
    public Device getAndRefreshSelectedDevice(DataFlow dataFlow)
    {
        refreshDevices();
        Device device = getSelectedDevice(dataFlow);
        Device old;
        synchronized (this)
        {
            old = selected.put(dataFlow, device);
        }
        if (old != null && !old.equals(device))
            firePropertyChange(propertyOf(dataFlow), old, device);
        return device;
    }

    /**
     * Selects a device for a flow and stores the choice.
     *
     * @param dataFlow a data flow
     * @param device the device, or null to go back to the default
     */
    public void setSelectedDevice(DataFlow dataFlow, Device device)
    {
        Device old = getSelectedDevice(dataFlow);
        ScopedConfigurationService config = getConfig();
        if (config != null)
        {
            String key = PROP_SELECTED_PREFIX + getLocatorProtocol() + "." + propertyOf(dataFlow);
            if (device == null)
                config.removeProperty(key);
            else
                config.setProperty(key, device.getUID());
        }
        Device now = getSelectedDevice(dataFlow);
        synchronized (this)
        {
            selected.put(dataFlow, now);
        }
        logger.info("Selected " + dataFlow + " device: " + now);
        if (!Objects.equals(old, now))
            firePropertyChange(propertyOf(dataFlow), old, now);
    }

    private String getStoredUID(DataFlow dataFlow)
    {
        ScopedConfigurationService config = getConfig();
        return config == null ? null : config.getString(
            PROP_SELECTED_PREFIX + getLocatorProtocol() + "." + propertyOf(dataFlow));
    }

    private ScopedConfigurationService getConfig()
    {
        return configService == null ? null : configService.global();
    }

    /**
     * @return the property name of the selected device of a flow
     */
    public static String propertyOf(DataFlow dataFlow)
    {
        switch (dataFlow)
        {
        case CAPTURE:
            return PROP_CAPTURE_DEVICE;
        case NOTIFY:
            return PROP_NOTIFY_DEVICE;
        default:
            return PROP_PLAYBACK_DEVICE;
        }
    }
}
