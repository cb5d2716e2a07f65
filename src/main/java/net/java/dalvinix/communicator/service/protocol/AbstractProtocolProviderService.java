package net.java.dalvinix.communicator.service.protocol;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Base of the protocol providers: keeps the operation sets and the
 * registration listeners, and tells the listeners of state changes.
 */
public abstract class AbstractProtocolProviderService
    implements ProtocolProviderService
{
    private static final Logger logger
        = Logger.getLogger(AbstractProtocolProviderService.class);

    /** The registration listeners. */
    private final List<RegistrationStateChangeListener> registrationListeners
        = new ArrayList<>();

    /** The operation sets, by the name of their interface. */
    private final Map<String, OperationSet> supportedOperationSets
        = new Hashtable<>();

    /**
     * Registers an operation set under its interface.
     *
     * @param opsetClass the interface
     * @param opset the implementation
     * @param <T> the type of the operation set
     */
    public <T extends OperationSet> void addSupportedOperationSet(
        Class<T> opsetClass, T opset)
    {
        supportedOperationSets.put(opsetClass.getName(), opset);
    }

    /**
     * Removes the operation set of an interface.
     *
     * @param opsetClass the interface
     * @param <T> the type of the operation set
     */
    public <T extends OperationSet> void removeSupportedOperationSet(
        Class<T> opsetClass)
    {
        supportedOperationSets.remove(opsetClass.getName());
    }

    /**
     * Removes all operation sets.
     */
    protected void clearSupportedOperationSet()
    {
        supportedOperationSets.clear();
    }

    @Override
    public Map<String, OperationSet> getSupportedOperationSets()
    {
        return new Hashtable<>(supportedOperationSets);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends OperationSet> T getOperationSet(Class<T> opsetClass)
    {
        return (T) supportedOperationSets.get(opsetClass.getName());
    }

    @Override
    public void addRegistrationStateChangeListener(
        RegistrationStateChangeListener listener)
    {
        if (listener == null)
            throw new IllegalArgumentException("listener cannot be null");
        synchronized (registrationListeners)
        {
            if (!registrationListeners.contains(listener))
                registrationListeners.add(listener);
        }
    }

    @Override
    public void removeRegistrationStateChangeListener(
        RegistrationStateChangeListener listener)
    {
        synchronized (registrationListeners)
        {
            registrationListeners.remove(listener);
        }
    }

    /**
     * Tells the registration listeners of a state change.
     *
     * @param oldState the state before
     * @param newState the state now
     * @param reasonCode one of the REASON_ codes of RegistrationStateChangeEvent
     * @param reason a text describing the reason, may be null
     */
    public void fireRegistrationStateChanged(RegistrationState oldState,
                                             RegistrationState newState,
                                             int reasonCode,
                                             String reason)
    {
        fireRegistrationStateChanged(
            new RegistrationStateChangeEvent(this, oldState, newState, reasonCode, reason));
    }

    /**
     * Tells the registration listeners of a state change event.
     *
     * @param event the event
     */
    public void fireRegistrationStateChanged(RegistrationStateChangeEvent event)
    {
        List<RegistrationStateChangeListener> listeners;
        synchronized (registrationListeners)
        {
            listeners = new ArrayList<>(registrationListeners);
        }

        logger.debug("Dispatching " + event + " to " + listeners.size() + " listeners.");

        for (RegistrationStateChangeListener listener : listeners)
        {
            try
            {
                listener.registrationStateChanged(event);
            }
            catch (RuntimeException e)
            {
                logger.error("Listener failed on " + event, e);
            }
        }
    }

    @Override
    public boolean isRegistered()
    {
        return RegistrationState.REGISTERED.equals(getRegistrationState());
    }

    @Override
    public String getProtocolDisplayName()
    {
        return getProtocolName();
    }

    @Override
    public String toString()
    {
        AccountID accountID = getAccountID();
        return getClass().getSimpleName() + "("
            + (accountID == null ? null : accountID.getLoggableAccountID()) + ")";
    }
}
