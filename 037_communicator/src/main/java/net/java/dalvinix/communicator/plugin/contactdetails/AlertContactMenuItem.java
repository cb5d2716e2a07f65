/*
 * Offers a contact-menu checkbox that asks to be alerted when an offline contact comes online.
 * Ticking it registers a presence listener on that contact's protocol provider and adds the IM
 * contact to a synchronized watch set. When a watched contact becomes available, the listener
 * opens a details window that does not steal focus and records it against the meta contact; when
 * the contact becomes unavailable, that window is hidden and disposed. Closing or hiding the
 * window while the contact is online ends the watch, and a contact-list listener drops entries
 * when contacts move or are removed. setCurrentContact must run before getComponent, which reads
 * the stored contact.
 */
package net.java.dalvinix.communicator.plugin.contactdetails;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;

import net.java.dalvinix.communicator.plugin.contactdetails.displayer.ContactDisplayerType;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListAdapter;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListListener;
import net.java.dalvinix.communicator.service.contactlist.event.ProtoContactEvent;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusListener;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Menu item that alerts the user when a contact comes online.
 */
public class AlertContactMenuItem extends ContactDetailsMenuItem {
  /**
   * The presence listener never touches Swing beyond its windows. Both collections are
   * synchronized wrappers, shared by UI handlers and presence events.
   */
  private static final Logger LOGGER
          = Logger.getLogger(AlertContactMenuItem.class);

  // Base position of this item in the contact menu.
  private static final int BASE_INDEX = 11;

  // The meta contact list service.
  private final MetaContactListService mMclService;

  /**
   * Listener for cleaning up on contact changes.
   */
  private final MetaContactListListener mMetaContactListener =
          new MetaContactListAdapter() {

            @Override
            public void protoContactMoved(ProtoContactEvent evt) {
              // The old parent is used because the moved contact now belongs elsewhere. Entries
              // are cleared only when the moved contact is the one the old parent reports as its
              // IM contact, since the watch set holds IM contacts.
              MetaContact metaContact = evt.getOldParent();

              if (metaContact != null &&
                      evt.getProtoContact() == metaContact.getIMContact()) {
                removeMetaContactFromMaps(metaContact);
              }
            }

            @Override
            public void protoContactRemoved(ProtoContactEvent evt) {
              MetaContact metaContact = evt.getOldParent();

              if (evt.getProtoContact() == metaContact.getIMContact()) {
                removeMetaContactFromMaps(metaContact);
              }
            }

            @Override
            public void metaContactRemoved(MetaContactEvent evt) {
              removeMetaContactFromMaps(evt.getSourceMetaContact());
            }

            private void removeMetaContactFromMaps(MetaContact mc) {
              // The map's remove returns the window or null. The window is only hidden here, not
              // disposed.
              JFrame frame = mMetaContactDialogMap.remove(mc);

              if (frame != null) {
                frame.setVisible(false);
              }

              // The watch set is keyed by IM contact, not meta contact, so the entry is removed
              // through getIMContact.
              if (mc.getIMContact() != null) {
                mContactsBeingWatched.remove(mc.getIMContact());
              }
            }
          };

  /**
   * Create a listener for presence change events.
   */
  private final ContactPresenceStatusListener mPresenceListener =
          new ContactPresenceStatusListener() {
            @Override
            public void contactPresenceStatusChanged
                    (ContactPresenceStatusChangeEvent evt) {
              final Contact source = evt.getSourceContact();

              // The listener is registered per provider, so it receives events for every contact
              // of that provider; unwatched contacts are ignored here.
              if (!mContactsBeingWatched.contains(source)) {
                return;
              }

              final MetaContact mc
                      = mMclService.findMetaContactByContact(source);

              LOGGER.debug("Got contact presence event for " + mc);

              // Without a parent there is no window to key on, so the watch is dropped and later
              // events for this contact return at the first check.
              if (mc == null) {
                LOGGER.error("Unable to find parent for " + source);
                mContactsBeingWatched.remove(source);
                return;
              }

              // There are four cases: available with no window opens one; unavailable with a
              // window closes it; available with a window, or unavailable with none, does nothing.
              JFrame window = mMetaContactDialogMap.get(mc);

              // Create a window if the contact is available and there isn't
              // already a window.
              if (evt.getNewStatus().isAvailable() && window == null) {
                LOGGER.debug("Creating window for " + mc);
                // A null owner leaves the alert window standalone, unlike the base class, which
                // attaches windows to the main frame.
                window = ContactDetailsWindow.createContactDetailsWindow(null,
                        mc, getDisplayType());

                // Show the window in front without stealing focus.
                window.setFocusableWindowState(false);
                window.setVisible(true);
                window.toFront();
                // Focus is turned back on after the window is shown, so the user can still click
                // into it.
                window.setFocusableWindowState(true);

                ContactDetailsActivator.getUIService().alertWindow(window);
                // The window is stored after it is shown, so a later unavailable event can find it
                // and close it.
                mMetaContactDialogMap.put(mc, window);

                // Hiding the window while the contact is online counts as the user dismissing the
                // alert, so the watch ends. A hide caused by going offline keeps the watch, and
                // the next time the contact comes online it alerts again.
                window.addComponentListener(new ComponentAdapter() {
                  public void componentHidden(ComponentEvent e) {
                    if (source.getPresenceStatus().isAvailable()) {
                      LOGGER.debug("Window hidden when contact is available " +
                              source);
                      mMetaContactDialogMap.remove(mc);
                      mContactsBeingWatched.remove(source);
                    }
                  }
                });

                // windowClosed also fires after the dispose below. There the contact is offline,
                // so the availability check keeps the watch in place.
                window.addWindowListener(new WindowAdapter() {
                  public void windowClosed(WindowEvent e) {
                    if (source.getPresenceStatus().isAvailable()) {
                      LOGGER.debug("Window closing when contact is available " +
                              source);
                      mMetaContactDialogMap.remove(mc);
                      mContactsBeingWatched.remove(source);
                    }
                  }
                });
              } else if (!evt.getNewStatus().isAvailable() && window != null) {
                LOGGER.debug("Hiding window for " + mc);
                window.setVisible(false);
                window.dispose();
                mMetaContactDialogMap.remove(mc);
              }
            }
          };

  // The contacts to listen for.
  private final Set<Contact> mContactsBeingWatched =
          Collections.synchronizedSet(new HashSet<Contact>());

  // The map for keeping track of watched contacts and their windows.
  private final Map<MetaContact, JFrame> mMetaContactDialogMap
          = Collections.synchronizedMap(new HashMap<MetaContact, JFrame>());

  // Boolean for indicating that we're listening on a protocol provider.
  private boolean mListeningToPresence;

  // The protocol providers whose presence we're listening to.
  private final Set<ProtocolProviderService> mProvidersListenedTo =
          new HashSet<ProtocolProviderService>();

  // The current meta contact.
  private MetaContact mMetaContact;

  /**
   * Creates an instance of <tt>AlertContactMenuItem</tt>.
   */
  public AlertContactMenuItem() {
    // Both keys are the same, so group contacts get the same label.
    super("service.gui.contactavailable.MENU_ITEM",
            "service.gui.contactavailable.MENU_ITEM");

    LOGGER.info("Created AlertContactMenuItem");
    mMclService = ContactDetailsActivator.getContactListService();
    // The listener is registered once per instance, so watch and window entries are cleaned up
    // even while no menu is open.
    mMclService.addMetaContactListListener(mMetaContactListener);
  }

  @Override
  public int getPositionIndex() {
    // For example, with IM enabled for a non-group contact and conference invite by IM enabled,
    // the result is 11 + 1 + 2 = 14.
    return BASE_INDEX + getAdditionalIndex();
  }

  @Override
  public Object getComponent() {
    // The contact is copied into a final local, so the click handler acts on the contact the menu
    // was built for even if setCurrentContact changes the field later.
    final MetaContact metaContact = mMetaContact;
    LOGGER.info("Get component with contact: " + mMetaContact);

    final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(Resources.
            getString("service.gui.contactavailable.MENU_ITEM"));

    // Returning null means no item is offered for contacts without an IM contact.
    if (metaContact.getIMContact() == null) {
      LOGGER.debug("No IM contact");
      return null;
    }

    // A contact who is already online gets a disabled item with no listener attached.
    if (metaContact.getIMContact().getPresenceStatus().isAvailable()) {
      LOGGER.debug("Contact is already online");
      menuItem.setEnabled(false);
      return menuItem;
    }

    // The tick mark shows whether this IM contact is already being watched.
    menuItem.setSelected(mContactsBeingWatched.contains(metaContact.
            getIMContact()));

    ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        LOGGER.info("User selected item " + metaContact);
        // The IM contact is read again at click time because it may have changed since the menu
        // was built.
        final Contact imContact = metaContact.getIMContact();

        if (imContact == null) {
          LOGGER.error("No IM contact in " + metaContact);
          return;
        }

        // Setup our listener for this provider service.
        ProtocolProviderService provider = imContact.getProtocolProvider();

        // If the provider has no persistent-presence operation set, no listener is added, but the
        // watch set is still updated below.
        OperationSetPersistentPresence presOpSet =
                (OperationSetPersistentPresence) provider.getOperationSet(
                        OperationSetPersistentPresence.class);

        // The presence listener is added once for each provider that supports it. The set
        // prevents duplicate registration and duplicate events.
        if (presOpSet != null && mProvidersListenedTo.add(provider)) {
          LOGGER.info("Listening for presence on " + provider);
          presOpSet.addContactPresenceStatusListener(mPresenceListener);
          mListeningToPresence = true;
        }

        LOGGER.debug("Menu item is selected? " + menuItem.isSelected());

        // JCheckBoxMenuItem toggles its selection before notifying action listeners, so isSelected
        // gives the state the user just chose.
        if (menuItem.isSelected()) {
          mContactsBeingWatched.add(imContact);
        } else {
          mContactsBeingWatched.remove(imContact);
        }
      }
    };

    menuItem.addActionListener(actionListener);
    return menuItem;
  }

  @Override
  public void setCurrentContact(MetaContact metaContact) {
    // This sets this class's own mMetaContact field, which getComponent reads.
    mMetaContact = metaContact;
  }

  /**
   * This is deliberately empty and replaces the base behaviour of opening a window, because clicks
   * are handled by the listener built in getComponent.
   */
  @Override
  protected void actionPerformed(MetaContact metaContact) {
    // Nothing to do here.
  }

  @Override
  protected ContactDisplayerType getDisplayType() {
    // The ALERT type is passed when the alert window is created in the presence listener.
    return ContactDisplayerType.ALERT;
  }

  @Override
  protected Window createGroupContactDetailsWindow(Contact groupContact,
                                                   UIService uiService) {
    // No group window is built by this item; the base class treats a null window as nothing to
    // show.
    return null;
  }
}
