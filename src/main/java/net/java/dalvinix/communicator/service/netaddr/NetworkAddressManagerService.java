package net.java.dalvinix.communicator.service.netaddr;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.List;

import net.java.dalvinix.communicator.service.netaddr.event.NetworkConfigurationChangeListener;

/**
 * Knows the machine's network interfaces and tells listeners when they change.
 */
public interface NetworkAddressManagerService
{
    /**
     * @param onlyUp true for only the interfaces that are up
     * @return the network interfaces
     * @throws SocketException if they cannot be listed
     */
    List<NetworkInterface> getNetworkInterfaces(boolean onlyUp) throws SocketException;

    /**
     * @param address a local address
     * @return true if the address is on a connected interface
     */
    boolean isConnected(InetAddress address);

    /**
     * @param address a local address
     * @return the BSSID of the wireless network the address is on, or an empty
     * string where it is on none
     */
    String getBSSID(InetAddress address);

    /**
     * @param listener told of network configuration changes
     */
    void addNetworkConfigurationChangeListener(NetworkConfigurationChangeListener listener);

    /**
     * @param listener a listener added before
     */
    void removeNetworkConfigurationChangeListener(NetworkConfigurationChangeListener listener);

    /**
     * @param address a local address
     * @return whether it is on a wifi interface
     */
    default boolean isAddressWifi(InetAddress address)
    {
        return false;
    }

    /**
     * @param address a local address on a wifi interface
     * @return the SSID of its network, or null
     */
    default String getSSID(InetAddress address)
    {
        return null;
    }
}
