package net.java.dalvinix.communicator.plugin.contactdetails;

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
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusListener;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.util.CustomAnnotations;

/**
 * Service that launches an alert when a watched contact becomes available to receive calls.
 */
public class NotifyWhenAvailableServiceImpl implements NotifyWhenAvailableService
{
    private static final Logger log = Logger.getLogger(NotifyWhenAvailableServiceImpl.class);

    /**
     * These keys are read from the user-scoped configuration before an alert is shown. The test
     * stubs the same literal strings, so renaming a key means changing both places.
     */
    private static final String LATEST_EULA_ACCEPTED = "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";
    private static final String FORCE_UPDATE = "net.java.dalvinix.communicator.plugin.update.FORCE_UPDATE";
    private static final String PASSWORD_EXPIRED = "net.java.dalvinix.communicator.plugin.pw.PASSWORD_EXPIRED";
    private static final String COS_ALLOWS_MAX_UC =
            "net.java.dalvinix.communicator.impl.commportal.COS_ALLOWS_MAX_UC";

    private final MetaContactListService mclService;
    private final ConfigurationService configService;
    private final Set<Contact> contactsBeingWatched = Collections.synchronizedSet(new HashSet<>());
    private final Map<MetaContact, JFrame> metaContactDialogMap = Collections.synchronizedMap(new HashMap<>());
    private final Set<ChangeListener> watchingStateListeners = new HashSet<>();

    /** Whether we are listening to IM presence. */
    private boolean listeningToPresence = false;

    /**
     * Kept in a field so that one instance is registered with the presence operation set. It
     * receives events for every contact, and only watched contacts get past the filter.
     */
    private final ContactPresenceStatusListener presenceListener = evt -> {
        // This event fires for every presence change of all contacts in the list, so
        // pass the source contact on to be filtered against the watched contacts
        Contact source = evt.getSourceContact();
        processPresenceChangeForContact(source);
    };

    /**
     * Registers a contact list listener so that a removed meta contact, or one whose IM contact
     * moved or was removed, loses its alert window and its watch entry.
     */
    public NotifyWhenAvailableServiceImpl()
    {
        log.info("Initialising NotifyWhenAvailableServiceImpl");
        configService = ContactDetailsActivator.getConfigurationService();
        MetaContactListListener mMetaContactListener = new MetaContactListAdapter()
        {
            // A proto contact has been moved from a different meta contact to this one
            public void protoContactMoved(ProtoContactEvent evt)
            {
                MetaContact metaContact = evt.getOldParent();
                // Only the IM contact is ever watched, so moving any other proto contact leaves
                // the state alone.
                if (metaContact != null && evt.getProtoContact() == metaContact.getIMContact())
                {
                    removeMetaContactFromMaps(metaContact);
                }
            }

            // A proto contact has been removed from this meta contact
            public void protoContactRemoved(ProtoContactEvent evt)
            {
                MetaContact metaContact = evt.getOldParent();
                if (evt.getProtoContact() == metaContact.getIMContact())
                {
                    removeMetaContactFromMaps(metaContact);
                }
            }
            
            // A meta contact has been removed from the contact list so we can
            // stop listening for its presence changes
            public void metaContactRemoved(MetaContactEvent evt)
            {
                removeMetaContactFromMaps(evt.getSourceMetaContact());
            }

            // Hiding the frame fires its componentHidden handler. That handler only acts when the
            // contact is available, and the map entry is already gone by then either way.
            private void removeMetaContactFromMaps(MetaContact mc)
            {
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

        // Add the meta contact list listener
        mclService = ContactDetailsActivator.getContactListService();
        mclService.addMetaContactListListener(mMetaContactListener);
    }

    @Override
    public void startWatchingContact(@CustomAnnotations.NotNull Contact contact)
    {
        // The flag is tested again under the lock, so two first calls racing here register the
        // listener once. It only becomes true for a Jabber provider that has a presence operation
        // set; for any other contact, every call tries again.
        if (!listeningToPresence)
        {
            synchronized (this)
            {
                // Note we only register with one IM provider at this time
                ProtocolProviderService pps = contact.getProtocolProvider();
                if (!listeningToPresence && pps != null)
                {
                    if ("Jabber".equals(pps.getProtocolName()))
                    {
                        registerWithImProvider(pps);
                    }
                }
            }
        }
        // A contact already available for calls is never added and no event fires, since there is
        // nothing to wait for.
        if (contact.getPresenceStatus().isAvailableForCalls())
        {
            return;
        }
        // add returns false for a contact that is already watched, so repeat calls notify nobody.
        if (contactsBeingWatched.add(contact))
        {
            fireWatchingStateChangeEvent(contact);
        }
    }

    @Override
    public void stopWatchingContact(Contact contact)
    {
        // Listeners are told only when the contact was actually in the set.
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
     * The flag stays false when the provider has no persistent presence operation set, so a later
     * startWatchingContact will retry.
     */
    private void registerWithImProvider(@CustomAnnotations.NotNull ProtocolProviderService provider)
    {
        OperationSetPersistentPresence presOpSet = provider.getOperationSet(OperationSetPersistentPresence.class);
        if (presOpSet != null)
        {
            log.info("Listening for presence on " + provider);
            presOpSet.addContactPresenceStatusListener(presenceListener);
            listeningToPresence = true;
        }
    }

    private void fireWatchingStateChangeEvent(Contact contact)
    {
        for (ChangeListener l : watchingStateListeners)
        {
            // Each listener gets its own ChangeEvent whose source is the contact.
            l.stateChanged(new ChangeEvent(contact));
        }
    }

    /**
     * Shows or hides the alert window for the meta contact parent associated with
     * <code>contact</code>, depending on whether the contact is available for calls.
     *
     * @param contact the contact that has sent a presence event
     */
    private void processPresenceChangeForContact(Contact contact)
    {
        // Filter if not watching this contact currently
        if (!contactsBeingWatched.contains(contact))
        {
            return;
        }

        // Find the meta contact - we use this as the key for the alert windows
        MetaContact mc = mclService.findMetaContactByContact(contact);
        log.debug("Got contact presence event for " + mc);
        // A watched contact with no parent can never get an alert, so it is dropped from the watch
        // set instead of being kept.
        if (mc == null)
        {
            log.error("Unable to find parent for " + contact);
            stopWatchingContact(contact);
            return;
        }

        // Check if we have a pop up open for this meta contact already
        JFrame window = metaContactDialogMap.get(mc);

        // One window per meta contact: a repeat available event while its alert is open does
        // nothing.
        if (contact.getPresenceStatus().isAvailableForCalls() && window == null)
        {
            // Before we notify the user we should ensure that the onboarding flow has been done
            ScopedConfigurationService userConfig = configService.user();
            // We need the EULA flow to be complete
            boolean userInteractionAllowed = userConfig.getBoolean(LATEST_EULA_ACCEPTED, false)
                    // We need the password flow to be complete
                    && !userConfig.getBoolean(PASSWORD_EXPIRED, false)
                    // We need the update flow to be complete
                    && !userConfig.getBoolean(FORCE_UPDATE, false)
                    // We might not be allowed max UC features at all
                    && userConfig.getBoolean(COS_ALLOWS_MAX_UC, true);

            // The contact stays watched, so a later available event retries once the onboarding
            // flows are done.
            if (!userInteractionAllowed) {
                log.info("User interaction is not allowed yet so don't show dialog");
                return;
            }

            // We need to show and watch for a close event
            log.debug("Creating window for " + mc);
            window = ContactDetailsWindow.createMetaContactDetailsWindow(
                    null, mc, ContactDisplayerType.ALERT);
            // No window can be built without its provider; the contact stays watched so a later
            // available event retries.
            if (window == null)
            {
                log.warn("Unable to create window for " + mc);
                return;
            }
            // Show the window and bring it to the front without it taking focus
            window.setFocusableWindowState(false);
            window.setVisible(true);
            window.toFront();
            window.setFocusableWindowState(true);
            // Now trigger a notification for the window
            ContactDetailsActivator.getUIService().alertWindow(window);
            // The entry is stored before the listeners are added, so their callbacks always find
            // something to remove.
            metaContactDialogMap.put(mc, window);
            window.addComponentListener(new ComponentAdapter()
            {
                @Override
                public void componentHidden(ComponentEvent e)
                {
                    // Hidden while the contact is available means the user dismissed the alert, so
                    // watching ends. Hidden because the contact went unavailable keeps the watch,
                    // so the alert can come back.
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
            log.debug("Hiding window for " + mc);
            window.setVisible(false);
            window.dispose();
            metaContactDialogMap.remove(mc);
        }
    }
}
