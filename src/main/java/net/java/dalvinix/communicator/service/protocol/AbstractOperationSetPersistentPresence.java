package net.java.dalvinix.communicator.service.protocol;

import java.util.*;

import net.java.dalvinix.communicator.service.protocol.event.*;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Base of the persistent presence operation sets: keeps their listeners and
 * tells them of status, subscription, property and group events.
 *
 * @param <T> the type of the provider
 */
public abstract class AbstractOperationSetPersistentPresence<T extends ProtocolProviderService>
    implements OperationSetPersistentPresence
{
    private static final Logger logger
        = Logger.getLogger(AbstractOperationSetPersistentPresence.class);

    /** The provider this operation set belongs to. */
    protected final T parentProvider;

    private final List<ContactPresenceStatusListener> contactPresenceStatusListeners
        = new ArrayList<>();

    private final List<ProviderPresenceStatusListener> providerPresenceStatusListeners
        = new ArrayList<>();

    private final List<SubscriptionListener> subscriptionListeners = new ArrayList<>();

    private final List<ServerStoredGroupListener> serverStoredGroupListeners
        = new ArrayList<>();

    /**
     * Creates the operation set.
     *
     * @param provider the provider it belongs to
     */
    protected AbstractOperationSetPersistentPresence(T provider)
    {
        this.parentProvider = provider;
    }

    @Override
    public void addContactPresenceStatusListener(ContactPresenceStatusListener listener)
    {
        add(contactPresenceStatusListeners, listener);
    }

    @Override
    public void removeContactPresenceStatusListener(ContactPresenceStatusListener listener)
    {
        remove(contactPresenceStatusListeners, listener);
    }

    @Override
    public void addProviderPresenceStatusListener(ProviderPresenceStatusListener listener)
    {
        add(providerPresenceStatusListeners, listener);
    }

    @Override
    public void removeProviderPresenceStatusListener(ProviderPresenceStatusListener listener)
    {
        remove(providerPresenceStatusListeners, listener);
    }

    @Override
    public void addSubscriptionListener(SubscriptionListener listener)
    {
        add(subscriptionListeners, listener);
    }

    @Override
    public void removeSubscriptionListener(SubscriptionListener listener)
    {
        remove(subscriptionListeners, listener);
    }

    @Override
    public void addServerStoredGroupChangeListener(ServerStoredGroupListener listener)
    {
        add(serverStoredGroupListeners, listener);
    }

    @Override
    public void removeServerStoredGroupChangeListener(ServerStoredGroupListener listener)
    {
        remove(serverStoredGroupListeners, listener);
    }

    /**
     * By default contacts can be unsubscribed from.
     */
    @Override
    public boolean unsubscribeSupported(Contact contact)
    {
        return true;
    }

    /**
     * By default addresses are shown.
     */
    @Override
    public boolean isAddressDisplayable()
    {
        return true;
    }

    /**
     * Tells the listeners that a contact's status changed.
     *
     * @param source the contact
     * @param parentGroup the contact's group
     * @param oldValue the status before
     * @param newValue the status now
     */
    public void fireContactPresenceStatusChangeEvent(Contact source,
                                                     ContactGroup parentGroup,
                                                     PresenceStatus oldValue,
                                                     PresenceStatus newValue)
    {
        ContactPresenceStatusChangeEvent evt = new ContactPresenceStatusChangeEvent(
            source, parentProvider, parentGroup, oldValue, newValue);
        for (ContactPresenceStatusListener listener : copy(contactPresenceStatusListeners))
        {
            try
            {
                listener.contactPresenceStatusChanged(evt);
            }
            catch (RuntimeException e)
            {
                logger.error("Listener failed on " + evt, e);
            }
        }
    }

    /**
     * Tells the listeners that the account's status changed.
     *
     * @param oldValue the status before
     * @param newValue the status now
     */
    public void fireProviderStatusChangeEvent(PresenceStatus oldValue, PresenceStatus newValue)
    {
        ProviderPresenceStatusChangeEvent evt
            = new ProviderPresenceStatusChangeEvent(parentProvider, oldValue, newValue);
        for (ProviderPresenceStatusListener listener : copy(providerPresenceStatusListeners))
        {
            try
            {
                listener.providerStatusChanged(evt);
            }
            catch (RuntimeException e)
            {
                logger.error("Listener failed on " + evt, e);
            }
        }
    }

    /**
     * Tells the listeners of a subscription event.
     *
     * @param source the contact
     * @param parentGroup the contact's group
     * @param eventID one of the SUBSCRIPTION_ constants of SubscriptionEvent
     */
    public void fireSubscriptionEvent(Contact source, ContactGroup parentGroup, int eventID)
    {
        fireSubscriptionEvent(source, parentGroup, eventID,
            SubscriptionEvent.ERROR_UNSPECIFIED, null);
    }

    /**
     * Tells the listeners of a subscription event, with an error.
     *
     * @param source the contact
     * @param parentGroup the contact's group
     * @param eventID one of the SUBSCRIPTION_ constants of SubscriptionEvent
     * @param errorCode the error code
     * @param errorReason the error text, may be null
     */
    public void fireSubscriptionEvent(Contact source,
                                      ContactGroup parentGroup,
                                      int eventID,
                                      int errorCode,
                                      String errorReason)
    {
        SubscriptionEvent evt = new SubscriptionEvent(
            source, parentProvider, parentGroup, eventID, errorCode, errorReason);
        for (SubscriptionListener listener : copy(subscriptionListeners))
        {
            try
            {
                switch (eventID)
                {
                    case SubscriptionEvent.SUBSCRIPTION_CREATED:
                        listener.subscriptionCreated(evt);
                        break;
                    case SubscriptionEvent.SUBSCRIPTION_REMOVED:
                        listener.subscriptionRemoved(evt);
                        break;
                    case SubscriptionEvent.SUBSCRIPTION_FAILED:
                        listener.subscriptionFailed(evt);
                        break;
                    case SubscriptionEvent.SUBSCRIPTION_RESOLVED:
                        listener.subscriptionResolved(evt);
                        break;
                    default:
                        logger.warn("Unknown subscription event " + eventID);
                        break;
                }
            }
            catch (RuntimeException e)
            {
                logger.error("Listener failed on " + evt, e);
            }
        }
    }

    /**
     * Tells the listeners that a contact moved to another group.
     *
     * @param oldParent the group before
     * @param newParent the group now
     * @param contact the contact
     */
    public void fireSubscriptionMovedEvent(Contact contact,
                                           ContactGroup oldParent,
                                           ContactGroup newParent)
    {
        SubscriptionMovedEvent evt
            = new SubscriptionMovedEvent(contact, parentProvider, oldParent, newParent);
        for (SubscriptionListener listener : copy(subscriptionListeners))
        {
            try
            {
                listener.subscriptionMoved(evt);
            }
            catch (RuntimeException e)
            {
                logger.error("Listener failed on " + evt, e);
            }
        }
    }

    /**
     * Tells the listeners that a property of a contact changed.
     *
     * @param eventID one of the PROPERTY_ constants of ContactPropertyChangeEvent
     * @param source the contact
     * @param oldValue the value before
     * @param newValue the value now
     */
    public void fireContactPropertyChangeEvent(String eventID,
                                               Contact source,
                                               Object oldValue,
                                               Object newValue)
    {
        ContactPropertyChangeEvent evt
            = new ContactPropertyChangeEvent(source, eventID, oldValue, newValue);
        for (SubscriptionListener listener : copy(subscriptionListeners))
        {
            try
            {
                listener.contactModified(evt);
            }
            catch (RuntimeException e)
            {
                logger.error("Listener failed on " + evt, e);
            }
        }
    }

    /**
     * Tells the listeners of a change of a server-stored group.
     *
     * @param group the group
     * @param eventID one of the GROUP_ constants of ServerStoredGroupEvent
     */
    public void fireServerStoredGroupEvent(ContactGroup group, int eventID)
    {
        ServerStoredGroupEvent evt = new ServerStoredGroupEvent(
            group, eventID, group.getParentContactGroup(), parentProvider, this);
        for (ServerStoredGroupListener listener : copy(serverStoredGroupListeners))
        {
            try
            {
                switch (eventID)
                {
                    case ServerStoredGroupEvent.GROUP_CREATED_EVENT:
                        listener.groupCreated(evt);
                        break;
                    case ServerStoredGroupEvent.GROUP_REMOVED_EVENT:
                        listener.groupRemoved(evt);
                        break;
                    case ServerStoredGroupEvent.GROUP_RENAMED_EVENT:
                        listener.groupNameChanged(evt);
                        break;
                    case ServerStoredGroupEvent.GROUP_RESOLVED_EVENT:
                        listener.groupResolved(evt);
                        break;
                    default:
                        logger.warn("Unknown group event " + eventID);
                        break;
                }
            }
            catch (RuntimeException e)
            {
                logger.error("Listener failed on " + evt, e);
            }
        }
    }

    private static <L> void add(List<L> listeners, L listener)
    {
        synchronized (listeners)
        {
            if (listener != null && !listeners.contains(listener))
                listeners.add(listener);
        }
    }

    private static <L> void remove(List<L> listeners, L listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    private static <L> List<L> copy(List<L> listeners)
    {
        synchronized (listeners)
        {
            return new ArrayList<>(listeners);
        }
    }
}
