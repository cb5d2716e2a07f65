package net.java.dalvinix.communicator.service.commportal;

/**
 * Whether calls and chat are cut off because their servers are not
 * reachable; sent to the front end when it changes.
 */
public class ConnectionState
{
    /** Whether calls are disconnected. */
    public boolean callsDisconnected;

    /** Whether chat is disconnected. */
    public boolean chatDisconnected;

    @Override
    public String toString()
    {
        return "ConnectionState{callsDisconnected=" + callsDisconnected
               + ", chatDisconnected=" + chatDisconnected + "}";
    }
}
