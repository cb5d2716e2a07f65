package org.jitsi.impl.neomedia.device;

import javax.media.CaptureDeviceInfo;

/**
 * An audio or video device as the operating system names it, e.g.
 * "Jabra EVOLVE 65 [DirectSound]": the device's name, the type of device
 * (the audio interface it is reached through) and a unique ID.
 */
public class Device
    extends CaptureDeviceInfo
{
    private static final long serialVersionUID = 0L;

    private final String deviceName;

    private final String deviceType;

    private final String uid;

    /**
     * @param name the device's name
     * @param deviceType the type of device, or null
     */
    public Device(String name, String deviceType)
    {
        this(name, deviceType, null);
    }

    /**
     * @param name the device's name
     * @param deviceType the type of device, or null
     * @param uid the device's unique ID, or null to use its full name
     */
    public Device(String name, String deviceType, String uid)
    {
        super(deviceType == null ? name : name + " [" + deviceType + "]", null, null);
        this.deviceName = name;
        this.deviceType = deviceType;
        this.uid = uid;
    }

    /**
     * @return the full name: the device's name and its type
     */
    @Override
    public String getName()
    {
        return deviceType == null ? deviceName : deviceName + " [" + deviceType + "]";
    }

    /**
     * @return the device's name alone
     */
    public String getNameWithoutDeviceType()
    {
        return deviceName;
    }

    /**
     * @return the unique ID of the device (its full name where it has none)
     */
    public String getUID()
    {
        return uid == null ? getName() : uid;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Device && getUID().equals(((Device) o).getUID());
    }

    @Override
    public int hashCode()
    {
        return getUID().hashCode();
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
