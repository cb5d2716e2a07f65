package net.java.dalvinix.communicator.plugin.contactdetails;

import com.drew.lang.annotations.NotNull;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.java.dalvinix.communicator.plugin.contactdetails.displayer.ContactDisplayerType;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.NotifyWhenAvailableService;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListAdapter;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListListener;
import net.java.dalvinix.communicator.service.contactlist.event.ProtoContactEvent;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusListener;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Implementation of the service to display a contact details window
 * when a contact becomes available for calls. The implementation currently watches
 * the XMPP protocol provider only.
 */
public class NotifyWhenAvailableServiceImpl implements NotifyWhenAvailableService
{
    private static final Logger log = Logger.getLogger(NotifyWhenAvailableServiceImpl.class);

    /** Reference to MetaContact service. */
    private final MetaContactListService mclService;

    /**
     * Set of contacts being watched. Presence changes are only acted on for contacts in
     * this set.
     */
    private final Set<Contact> contactsBeingWatched = Collections.synchronizedSet(new HashSet<>());

    /**
     * Map of metacontacts to contact details windows shown for contacts becoming available. Used
     * to check if we've already got a details window, and also
     * so that all the windows that have appeared when a contact went on the network can be hidden
     * when it goes offline.
     */
    private final Map<MetaContact, JFrame> metaContactDialogMap = Collections.synchronizedMap(new HashMap<>());

    /** Set of objects listening to changes in the watched state i.e. contact start or stop being watched. */
    private final Set<ChangeListener> watchingStateListeners = new HashSet<>();

    /** Whether we've registered as a presence listener with the IM provider. */
    private boolean listeningToPresence = false;

    /**
     * Construct the service. A presence listener is added to the registered XMPP
     * provider the first time a contact to watch is set.
     */
    public NotifyWhenAvailableServiceImpl()
    {
        log.info("Initialising NotifyWhenAvailableServiceImpl");

        // Listen for changes to metacontact list - when contacts move/ are removed, so can any
        // associated popups.
        MetaContactListListener mMetaContactListener = new MetaContactListAdapter()
        {
            public void protoContactMoved(ProtoContactEvent evt)
            {
                MetaContact metaContact = evt.getOldParent();
                // The IM contact has left this metacontact, so drop its popup and stop watching it
                if (metaContact != null && evt.getProtoContact() == metaContact.getIMContact())
                {
                    removeMetaContactFromMaps(metaContact);
                }
            }

            public void protoContactRemoved(ProtoContactEvent evt)
            {
                MetaContact metaContact = evt.getOldParent();
                // The IM contact has been removed from this metacontact, so drop its popup and stop watching it
                if (evt.getProtoContact() == metaContact.getIMContact())
                {
                    removeMetaContactFromMaps(metaContact);
                }
            }

            public void metaContactRemoved(MetaContactEvent evt)
            {
                removeMetaContactFromMaps(evt.getSourceMetaContact());
            }

            /**
             * Removes the associated popup (if present), unregisters listener for this contact.
             */
            private void removeMetaContactFromMaps(MetaContact mc)
            {
                // Hides a popup if one exists, then stops watching. That fires a watching-state
                // event only if the contact was actually watched.
                JFrame frame = metaContactDialogMap.remove(mc);
                if (frame != null)
                {
                    frame.setVisible(false);
                }
                if (mc.getIMContact() != null)
                {
                    stopWatchingContact(mc.getIMContact());
                }
            }
        };

        mclService = ContactDetailsActivator.getContactListService();
        mclService.addMetaContactListListener(mMetaContactListener);
    }

    /**
     * Set the contact to watch, i.e. trigger a contact details window pop up when it becomes available.
     * Ignores any calls to watch contacts which are already present/available.
     *
     * @param contact Contact to watch.
     */
    @Override
    public void startWatchingContact(@NotNull Contact contact)
    {
        // Register with the IM provider if the contact belongs to it and we haven't already
        if (!listeningToPresence)
        {
            // Checked again under the lock so only one presence listener is added. Only a Jabber
            // provider registers it, so while only non-Jabber contacts are watched no presence
            // events arrive; a later Jabber contact will register it.
            synchronized (this)
            {
                ProtocolProviderService pps = contact.getProtocolProvider();
                if (!listeningToPresence && pps != null && "Jabber".equals(pps.getProtocolName()))
                {
                    registerWithImProvider(pps);
                }
            }
        }
        // A contact already available for calls is not added and no event fires.
        if (contact.getPresenceStatus().isAvailableForCalls())
        {
            // Contact is already present, ignore
            return;
        }
        else
        {
            // A duplicate add returns false, so listeners are told only of real changes.
            if (contactsBeingWatched.add(contact))
            {
                fireWatchingStateChangeEvent(contact);
            }
        }
    }

    /**
     * Stop watching the given contact. If it happens to be present no associated popup will be
     * shown (it hasn't gone from unavailable to available while we've been watching it).
     * @param contact Contact to stop watching.
     */
    @Override
    public void stopWatchingContact(Contact contact)
    {
        if (contactsBeingWatched.remove(contact))
        {
            fireWatchingStateChangeEvent(contact);
        }
    }

    @Override
    public boolean isContactBeingWatched(Contact contact)
    {
        return contactsBeingWatched.contains(contact);
    }

    public void addWatchingStateListener(ChangeListener listener)
    {
        watchingStateListeners.add(listener);
    }

    public void removeWatchingStateListener(ChangeListener listener)
    {
        watchingStateListeners.remove(listener);
    }

    /**
     * Add a listener for presence changes from the specified provider.
     *
     * @param provider IM provider to subscribe to
     */
    private void registerWithImProvider(@NotNull ProtocolProviderService provider)
    {
        OperationSetPersistentPresence presOpSet =
                (OperationSetPersistentPresence)provider.getOperationSet(OperationSetPersistentPresence.class);

        if (presOpSet != null)
        {
            log.info("Listening for presence on " + provider);
            presOpSet.addContactPresenceStatusListener(presenceListener);
            // Set only when the operation set exists. A provider without it leaves the flag false,
            // so the next startWatchingContact() call tries again.
            listeningToPresence = true;
        }
    }

    /**
     * Tell listeners that the list of contacts being watched has changed. This generally
     * corresponds to a widget which exposes this functionality to the user updating its
     * state. The {@link ChangeEvent} has the source equal to the contact which has started/stopped
     * being watched.
     *
     * @param contact contact which has started or stopped being watched
     */
    private void fireWatchingStateChangeEvent(Contact contact)
    {
        for (ChangeListener l : watchingStateListeners)
        {
            // Each listener gets its own event whose source is the contact, not this service.
            l.stateChanged(new ChangeEvent(contact));
        }
    }

    /**
     * Listener for presence changes from the IM provider.
     */
    private final ContactPresenceStatusListener presenceListener = new ContactPresenceStatusListener()
    {
        @Override
        public void contactPresenceStatusChanged(ContactPresenceStatusChangeEvent evt)
        {
            Contact source = evt.getSourceContact();
            processPresenceChangeForContact(source);
        }
    };

    /**
     * Check we're watching the contact getting an update for, and whether popups should be
     * shown or hidden (if contact is now/is no longer available).
     * @param contact contact that has changed.
     */
    private void processPresenceChangeForContact(Contact contact)
    {
        if (!contactsBeingWatched.contains(contact))
        {
            // Not waiting for this contact
            return;
        }

        MetaContact mc = mclService.findMetaContactByContact(contact);
        log.debug("Got contact presence event for " + mc);
        if (mc == null)
        {
            // Shouldn't happen. But ignore anyway
            log.error("Unable to find parent for " + contact);
            // A contact with no parent meta contact is dropped from the watched set so later
            // events for it are ignored early.
            stopWatchingContact(contact);
            return;
        }
        JFrame window = metaContactDialogMap.get(mc);
        // Available with a window already shown, or unavailable with none, needs no action.
        if (contact.getPresenceStatus().isAvailableForCalls() && window == null)
        {
            // Present and no window show one
            log.debug("Creating window for " + mc);
            // ALERT type. If that type is cached, an existing window for this meta contact is
            // returned.
            window = ContactDetailsWindow.createContactDetailsWindow(null,
                                                                     mc,
                                                                     ContactDisplayerType.ALERT);
            // Show the window without taking focus, then alert the user to it.
            window.setFocusableWindowState(false);
            window.setVisible(true);
            window.toFront();
            window.setFocusableWindowState(true);
            ContactDetailsActivator.getUIService().alertWindow(window);

            metaContactDialogMap.put(mc, window);

            window.addComponentListener(new ComponentAdapter()
            {
                @Override
                public void componentHidden(ComponentEvent e)
                {
                    // Only act if the contact is still available, i.e. the window was hidden
                    // by the user rather than because the contact went away
                    if (contact.getPresenceStatus().isAvailableForCalls())
                    {
                        log.debug("Window hidden when contact is available " + contact);
                        metaContactDialogMap.remove(mc);
                        stopWatchingContact(contact);
                    }
                }
            });

            window.addWindowListener(new WindowAdapter()
            {
                @Override
                public void windowClosed(WindowEvent e)
                {
                    // If window is closed while the contact is available, stop watching
                    if (contact.getPresenceStatus().isAvailableForCalls())
                    {
                        log.debug("Window closing when contact is available " + contact);
                        metaContactDialogMap.remove(mc);
                        stopWatchingContact(contact);
                    }
                }
            });
        }
        else if (!contact.getPresenceStatus().isAvailableForCalls() && window != null)
        {
            // Contact is no longer available, hide window
            log.debug("Hiding window for " + mc);
            // The contact stays watched, so its next change to available shows a new popup.
            window.setVisible(false);
            window.dispose();
            // No need to remove the contact here - they ought to still be being watched
            metaContactDialogMap.remove(mc);
        }
    }
}
