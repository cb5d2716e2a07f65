package org.jitsi.impl.neomedia.device;

/**
 * An audio or video device as the operating system names it, e.g.
 * "Jabra EVOLVE 65 [DirectSound]": the device's name and the type of device
 * (the audio interface it is reached through).
 */
public class Device
{
    private final String name;

    private final String deviceType;

    /**
     * @param name the device's name
     * @param deviceType the type of device, or null
     */
    public Device(String name, String deviceType)
    {
        this.name = name;
        this.deviceType = deviceType;
    }

    /**
     * @return the full name: the device's name and its type
     */
    public String getName()
    {
        return deviceType == null ? name : name + " [" + deviceType + "]";
    }

    /**
     * @return the device's name alone
     */
    public String getNameWithoutDeviceType()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
