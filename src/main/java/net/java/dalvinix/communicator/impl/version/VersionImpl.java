package net.java.dalvinix.communicator.impl.version;

import org.jitsi.service.version.Version;

/**
 * The running version of the program, from the system property
 * {@code sip-communicator.version}.
 */
public class VersionImpl
    implements Version
{
    private final String mVersion;

    private VersionImpl(String version)
    {
        mVersion = version;
    }

    /**
     * @return the version that is running
     */
    public static VersionImpl currentVersion()
    {
        return new VersionImpl(System.getProperty("sip-communicator.version", "0.0.0"));
    }

    @Override
    public String toString()
    {
        return mVersion;
    }
}
