package net.java.dalvinix.communicator.impl.netaddr;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.netaddr.event.ChangeEvent;
import net.java.dalvinix.communicator.service.netaddr.event.NetworkConfigurationChangeListener;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Knows the machine's network interfaces: it checks them at a fixed interval
 * and tells the listeners when the machine comes on or goes off the network.
 */
public class NetworkAddressManagerServiceImpl
    implements NetworkAddressManagerService
{
    private static final Logger sLog =
        Logger.getLogger(NetworkAddressManagerServiceImpl.class);

    /**
     * How often the interfaces are checked, in milliseconds.
     */
    private static final long CHECK_INTERVAL_MS = 5000;

    private final List<NetworkConfigurationChangeListener> mListeners =
        new CopyOnWriteArrayList<>();

    private Timer mTimer;

    /**
     * Whether an interface other than loopback was up at the last check.
     */
    private boolean mConnected;

    /**
     * Starts checking the interfaces.
     */
    void start()
    {
        mConnected = hasConnectedInterface();
        sLog.info("Network checks started, connected: " + mConnected);
        mTimer = new Timer("Network address manager", true);
        mTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                checkInterfaces();
            }
        }, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS);
    }

    /**
     * Stops checking the interfaces.
     */
    void stop()
    {
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Compares the interfaces with the last check and tells the listeners of
     * a change.
     */
    private void checkInterfaces()
    {
        boolean connected = hasConnectedInterface();
        if (connected == mConnected)
        {
            return;
        }

        mConnected = connected;
        int type = connected ? ChangeEvent.IFACE_UP : ChangeEvent.IFACE_DOWN;
        sLog.info("Network connectivity changed, connected: " + connected);
        ChangeEvent event = new ChangeEvent(this, type);
        for (NetworkConfigurationChangeListener listener : mListeners)
        {
            try
            {
                listener.configurationChanged(event);
            }
            catch (Exception e)
            {
                sLog.error("Listener failed on network change", e);
            }
        }
    }

    /**
     * @return whether an interface other than loopback is up and has an
     * address
     */
    private boolean hasConnectedInterface()
    {
        try
        {
            for (NetworkInterface iface : getNetworkInterfaces(true))
            {
                if (!iface.isLoopback() &&
                    iface.getInetAddresses().hasMoreElements())
                {
                    return true;
                }
            }
        }
        catch (SocketException e)
        {
            sLog.warn("Cannot list the network interfaces", e);
        }
        return false;
    }

    @Override
    public List<NetworkInterface> getNetworkInterfaces(boolean onlyUp)
        throws SocketException
    {
        List<NetworkInterface> result = new ArrayList<>();
        List<NetworkInterface> all =
            Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface iface : all)
        {
            if (!onlyUp || iface.isUp())
            {
                result.add(iface);
            }
        }
        return result;
    }

    @Override
    public boolean isConnected(InetAddress address)
    {
        try
        {
            NetworkInterface iface = NetworkInterface.getByInetAddress(address);
            return (iface != null) && iface.isUp();
        }
        catch (SocketException e)
        {
            sLog.warn("Cannot find the interface of " +
                      getLoggableAddress(address), e);
            return false;
        }
    }

    /**
     * Java gives no access to the wireless network an interface is on, so no
     * BSSID is known: an empty string, as for an address with no Wi-Fi.
     */
    @Override
    public String getBSSID(InetAddress address)
    {
        return "";
    }

    @Override
    public void addNetworkConfigurationChangeListener(
        NetworkConfigurationChangeListener listener)
    {
        if (!mListeners.contains(listener))
        {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeNetworkConfigurationChangeListener(
        NetworkConfigurationChangeListener listener)
    {
        mListeners.remove(listener);
    }

    /**
     * Gives an address as it may be logged: the host name and the IP address
     * are each hashed, e.g. "HASH1/HASH2".
     *
     * @param address the address, may be null
     * @return the loggable form, empty for null
     */
    public static String getLoggableAddress(InetAddress address)
    {
        if (address == null)
        {
            return "";
        }

        // toString gives "hostname/ip"; either part may be empty.
        String[] parts = address.toString().split("/");
        List<String> hashed = new ArrayList<>();
        for (String part : parts)
        {
            hashed.add(Hasher.logHasher(part));
        }
        return String.join("/", hashed);
    }
}
