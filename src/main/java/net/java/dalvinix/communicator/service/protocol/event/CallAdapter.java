package net.java.dalvinix.communicator.service.protocol.event;

/**
 * A call listener that does nothing, for listeners that want only some of
 * the calls' events.
 */
public class CallAdapter
    implements CallListener
{
    @Override
    public void incomingCallReceived(CallEvent event)
    {
    }

    @Override
    public void outgoingCallCreated(CallEvent event)
    {
    }

    @Override
    public void callEnded(CallEvent event)
    {
    }
}
