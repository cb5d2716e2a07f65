package net.java.dalvinix.communicator.plugin.contactdetails;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.plugin.contactdetails.displayer.ContactDisplayerType;
import net.java.dalvinix.communicator.plugin.desktoputil.CreateConferenceMenu;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.ExportedWindow;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.AccountUtils;

/**
 * Abstract class used to open a window showing details about a contact.
 */
public abstract class ContactDetailsMenuItem extends AbstractPluginComponent {
  private static final Logger sLog
          = Logger.getLogger(ContactDetailsMenuItem.class);

  // Base position of this item in the contact menu.
  private static final int BASE_INDEX = 3;

  // The button label.
  protected final String fLabel;

  // The button label for group contacts.
  protected final String fGroupLabel;

  // The meta contact.
  protected MetaContact mMetaContact;

  /**
   * Creates an instance of <tt>ContactDetailsMenuItem</tt>.
   *
   * @param resourceKey the resource key for the label
   * @param groupResourceKey the group resource key for the label
   */
  public ContactDetailsMenuItem(String resourceKey, String groupResourceKey) {
    // Places the item in the contact right-click menu.
    super(Container.CONTAINER_CONTACT_RIGHT_BUTTON_MENU);
    fLabel = Resources.getString(resourceKey);
    fGroupLabel = Resources.getString(groupResourceKey);
  }

  public void setCurrentContact(MetaContact metaContact) {
    mMetaContact = metaContact;
  }

  /**
   * Opens a new window for the currently selected contact.
   * @param metaContact the meta contact to use
   */
  protected void actionPerformed(MetaContact metaContact) {
    sLog.info("Action performed on " + metaContact +
            " type " + getDisplayType());

    Window window = getWindow(metaContact);

    // Subclasses may return null for group contacts, in which case nothing is shown.
    if (window != null) {
      window.setVisible(true);
      window.pack();
    }
  }

  private Window getWindow(MetaContact metaContact) {
    Window window = createContactWindow(metaContact);

    return window;
  }

  /**
   * Returns the main application frame.
   * @return the main frame, or null if there is none
   */
  protected Frame getMainFrame() {
    Frame parentFrame = null;

    // Attach all opened details windows to the main application window.
    ExportedWindow win = ContactDetailsActivator.
            getUIService().getExportedWindow(ExportedWindow.MAIN_WINDOW);
    if (win != null) {
      Object winSource = win.getSource();
      if (winSource instanceof Frame) {
        parentFrame = (Frame) winSource;
      }
    }

    return parentFrame;
  }

  /**
   * Creates the opening contact window.
   * @param metaContact the meta contact
   * @return the opening window
   */
  private Window createContactWindow(MetaContact metaContact) {
    sLog.info("Opening window for " + metaContact.getDisplayName() +
            " and type" + getDisplayType());

    Contact groupContact = metaContact.getGroupContact();
    Window window;

    // A group contact goes to the subclass. Anything else gets a details window parented to the
    // main frame, or to none if that frame is null.
    if (groupContact != null) {
      // Group contacts get their own window type.
      UIService uiService = ContactDetailsActivator.getUIService();
      window = createGroupContactDetailsWindow(groupContact, uiService);
    } else {
      window = ContactDetailsWindow.createContactDetailsWindow(getMainFrame(),
                      metaContact, getDisplayType());
    }

    return window;
  }

  /**
   * Creates a window for a group contact.
   * @param groupContact the group contact
   * @param uiService the UI service
   * @return the new window
   */
  protected abstract Window createGroupContactDetailsWindow
          (Contact groupContact, UIService uiService);

  /**
   * Returns the display type for the menu item.
   * @return the display type.
   */
  protected abstract ContactDisplayerType getDisplayType();

  /**
   * Creates the menu item for the current contact.
   * @return the object corresponding to this component
   */
  public Object getComponent() {
    // Captured so the click acts on the contact current when the menu was built.
    final MetaContact metaContact = mMetaContact;

    // A null contact counts as non-group and gets the normal label.
    boolean isGroupContact = metaContact != null &&
            metaContact.getGroupContact() != null;

    final JMenuItem menuItem;

    // Falls back to the normal label when no group label resolved.
    if (isGroupContact && fGroupLabel != null) {
      menuItem = new JMenuItem(fGroupLabel);
    } else {
      menuItem = new JMenuItem(fLabel);
    }

    if (isGroupContact) {
      // Group items can be used only while an IM provider is registered.
      menuItem.setEnabled(AccountUtils.isImProviderRegistered());
    }

    menuItem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ContactDetailsMenuItem.this.actionPerformed(metaContact);
      }
    });

    return menuItem;
  }

  /**
   * Returns the name of the menu item.
   * @return the name of the menu item
   */
  public String getName() {
    return fLabel;
  }

  /**
   * Returns the additional menu index.
   * @return the additional menu index
   */
  protected int getAdditionalIndex() {
    // Worked example: IM enabled for a non-group contact gives 1, and conference invite by IM
    // gives 2 more, so the result is 0 to 3.
    int additionalIndex = 0;

    // Enabled features add items above this one.
    if (ConfigurationUtils.isImEnabled() &&
            (mMetaContact == null || mMetaContact.getGroupContact() == null)) {
      // IM is enabled and this is not a group contact.
      additionalIndex += 1;
    }

    if (CreateConferenceMenu.isConferenceInviteByImEnabled()) {
      // Conference invite by IM is enabled.
      additionalIndex += 2;
    }

    return additionalIndex;
  }

  /**
   * Returns the position index;
   * @return the position index
   */
  public int getPositionIndex() {
    // Worked example: 3 plus 0 to 3 extra items gives a position from 3 to 6.
    return BASE_INDEX + getAdditionalIndex();
  }
}
