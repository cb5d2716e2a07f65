// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// the network state sent with call events.
package com.metaswitch.maxanalytics.event;

/**
 * The state of the network when a call event happened.
 */
public final class NetworkInfo
{
    private final long connected;

    private final String networkType;

    final String networkSubtype;

    final String carrier;

    final Boolean roaming;

    /**
     * @param connected 1 if connected to the internet, else 0
     * @param networkType the kind of network, e.g. "wired"
     * @param networkSubtype the kind of mobile network, or null
     * @param carrier the mobile carrier, or null
     * @param roaming whether roaming, or null if not known
     */
    public NetworkInfo(long connected, String networkType,
        String networkSubtype, String carrier, Boolean roaming)
    {
        this.connected = connected;
        this.networkType = networkType;
        this.networkSubtype = networkSubtype;
        this.carrier = carrier;
        this.roaming = roaming;
    }

    public long getConnected()
    {
        return connected;
    }

    public String getNetworkType()
    {
        return networkType;
    }
}
