package net.java.dalvinix.communicator.plugin.contactdetails;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.java.dalvinix.communicator.plugin.contactdetails.displayer.AbstractContactDisplayer;
import net.java.dalvinix.communicator.plugin.contactdetails.displayer.ContactDisplayerType;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.plugin.desktoputil.WindowCacher;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.managecontact.ManageContactWindow;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredUpdatableContactInfo;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Window that displays, edits or alerts on the details of a contact.
 */
public class ContactDetailsWindow extends SIPCommFrame implements ManageContactWindow
{
    private static final long serialVersionUID = 1L;
    private static final Logger sLogger = Logger.getLogger(ContactDetailsWindow.class);
    static final String CONNECTION_ERROR_KEY              = "service.gui.CONNECTION_EXPIRED_MSG";
    static final String NO_CONNECTIONS_ERROR_KEY           = "plugin.contactdetails.NO_CONNECTIONS_MSG";
    static final String PERSONAL_CONTACT_SAVE_ERROR_KEY    = "plugin.contactdetails.ERROR_SAVING_PERSONAL";
    static final String PERSONAL_CONTACT_SAVE_ERROR_MAC_KEY = "plugin.contactdetails.ERROR_SAVING_PERSONAL_MAC";
    static final String PERSONAL_CONTACT_DELETE_ERROR_KEY  = "plugin.contactdetails.ERROR_DELETING_PERSONAL";
    static final String IM_BUDDY_RENAME_ERROR_KEY          = "plugin.contactdetails.ERROR_RENAMING_IM";
    static final String IM_BUDDY_DELETE_ERROR_KEY          = "plugin.contactdetails.ERROR_DELETING_IM";
    static final String IM_BUDDY_CREATE_ERROR_KEY          = "plugin.contactdetails.ERROR_CREATING_IM";
    static final String CONTACT_DELETED_ERROR_KEY          = "plugin.contactdetails.ERROR_CONTACT_DELETED";

    /**
     * Fixed width used for both the minimum and preferred size, scaled for the display so it
     * matches on high-DPI screens.
     */
    private static final int WINDOW_WIDTH = ScaleUtils.scaleInt(425);

    private MetaContact mMetaContact;
    private List<Contact> mProtoContacts;
    private AbstractContactDisplayer mContactDisplayer;
    public boolean mCloseWindowWhenFinished;

    private final Container mContentPane;

    /**
     * Creates the window for the given contact, shown in the given displayer
     * state.
     * @param metaContact
     * @param displayerType
     */
    public ContactDetailsWindow(MetaContact metaContact, ContactDisplayerType displayerType)
    {
        mContentPane = this.getContentPane();
        // Defaults to really closing on dispose(). Setting it false makes the next dispose()
        // return to view mode instead, after which it is true again.
        mCloseWindowWhenFinished = true;
        mMetaContact = metaContact;
        // The sub-contacts are listed once here, and each saver gets a new iterator over that list
        // since a saver consumes it. It is null when there is no meta contact.
        mProtoContacts = ( metaContact != null ) ? new ArrayList<>() : null;
        if ( metaContact != null )
        {
            metaContact.getContacts().forEachRemaining(mProtoContacts::add);
        }
        mContactDisplayer = AbstractContactDisplayer.getInstance(this, mMetaContact, displayerType);
        initWindow();
    }

    private void initWindow()
    {
        // Set the main constraints
        this.setTitle(mContactDisplayer.getTitle());
        // Cleared first because loadState() calls this again to rebuild the same window in another
        // displayer state.
        mContentPane.removeAll();
        mContentPane.setLayout(new BoxLayout(mContentPane, BoxLayout.Y_AXIS));

        // Create the main panel
        TransparentPanel detailsPanel = mContactDisplayer.createDetailsPanel();
        // A preferred width of 0 makes the viewport stretch the panel to the viewport's width. Its
        // width then never exceeds the window, which matches the horizontal scroll bar never being
        // shown.
        detailsPanel.setPreferredSize(new Dimension(0, (int)detailsPanel.getPreferredSize().getHeight()));

        JScrollPane scroller = new JScrollPane(detailsPanel);
        scroller.setOpaque(false);
        scroller.getViewport().setOpaque(false);
        scroller.setBorder(new EmptyBorder(0,0,0,0));
        scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        mContentPane.add(scroller);

        // Add the separator
        JSeparator separator = new JSeparator();
        // Wide maximum but height capped at preferred, so the vertical BoxLayout stretches the
        // separator sideways only. Any extra height goes to the scroller.
        separator.setMaximumSize(new Dimension(10000, (int)separator.getPreferredSize().getHeight()));
        mContentPane.add(separator);

        // Perform the background specific details
        mContactDisplayer.addBGSpecificDetail(mContentPane);

        // Add the buttons panel
        TransparentPanel buttonsPanel = mContactDisplayer.createButtonsPanel(this.getRootPane());
        // Same cap as the separator, so the buttons panel keeps its preferred height when the
        // window grows.
        buttonsPanel.setMaximumSize(new Dimension(10000, (int)buttonsPanel.getPreferredSize().getHeight()));
        mContentPane.add(buttonsPanel);

        pack();

        // Must follow pack() so the preferred size reflects the laid-out components.
        setMinAndPreferredSize();

        // Focus whatever we can in the window - makes it non modal
        SwingUtilities.invokeLater(() -> requestFocusInWindow());
    }

    protected void setMinAndPreferredSize()
    {
        // Pack the dialog window and set the preferred size to this size
        this.setPreferredSize(null);
        Dimension prefSize = this.getPreferredSize();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Constrain the dialog's initial height to 75% of the display.
        int maxHeight = (int) (.75 * screenSize.height);

        // Don't use the dialogs actual width (it's too wide due to elements
        // like title panes and shadows) - Use a magic number to set the width.
        int width = WINDOW_WIDTH;
        int height = (prefSize.height > maxHeight) ? maxHeight : prefSize.height;

        this.setMinimumSize(new Dimension(width, height));

        // Preferred height is the height of the dialog now (so that it isn't
        // bigger), but the user can still expand vertically still if they want
        this.setPreferredSize(new Dimension(width, height));
        // Height is set as both minimum and preferred, so the window cannot shrink below its
        // initial height.
        this.pack();
    }

    /**
     * Start viewing this contact.
     */
    public void startView()
    {
        loadState(ContactDisplayerType.VIEW);
    }

    /**
     * Start editing this contact.
     */
    public void startEdit()
    {
        Contact unconnectedContact = null;

        // Requires mMetaContact to be non-null. The first sub-contact whose provider is not
        // registered blocks editing, and its protocol is named in the popup.
        Iterator<Contact> contacts = mMetaContact.getContacts();
        while ( contacts.hasNext() )
        {
            Contact contact = contacts.next();
            if ( !isRegistered(contact) )
            {
                unconnectedContact = contact;
                break;
            }
        }

        if (unconnectedContact != null)
        {
            sLogger.warn("One or more protocol providers required for the contact details window is unavailable.");
            showConnectionErrorPopup(this, unconnectedContact);
        }
        else
        {
            loadState(ContactDisplayerType.EDIT);
        }
    }

    private void loadState(ContactDisplayerType type)
    {
        // A meta contact with no sub-contacts is treated as deleted. The modal popup blocks until
        // dismissed, then the window is disposed and the meta contact is removed from the contact
        // list.
        if ( mMetaContact.getContactCount() == 0 )
        {
            sLogger.error("Trying to display contact which no longer exists");
            ContactDetailsWindow.showPopup(this, Resources.getString(CONTACT_DELETED_ERROR_KEY));
            mCloseWindowWhenFinished = true;
            dispose();

            ContactDetailsActivator.getContactListService()
                                   .removeMetaContact(mMetaContact);
        }
        else
        {
            mContactDisplayer = AbstractContactDisplayer.getInstance(this,
                                                                     mMetaContact,
                                                                     type);
            initWindow();
            this.pack();
        }
    }

    /**
     * Finds and returns the sub contact that matches the required protocol.
     *
     * @param metaContact A metaContact to get a sub-contact from
     * @param protocolName A sub-contact with the associated protocol
     * @return The found sub-contact, null if the metaContact is null or no
     * sub-contact matches.
     */
    private static Contact getSubcontact(MetaContact metaContact, String protocolName)
    {
        Contact contact = null;
        if ( metaContact != null )
        {
            Iterator<Contact> subContacts = metaContact.getContacts();

            while ( subContacts.hasNext() )
            {
                Contact subContact = subContacts.next();
                if (subContact.getProtocolProvider().getProtocolName().equalsIgnoreCase(protocolName))
                {
                    contact = subContact;
                    break;
                }
            }
        }

        return contact;
    }

    /**
     * Save called when editing current contact details
     */
    public void save()
    {
        // Disables every child component and shows a wait cursor before the saver starts.
        // saveFailure() undoes this; saveSuccess() disposes instead.
        setEnabled(false, this.getContentPane());
        mContactDisplayer.onSaveStarted();

        invalidate();
        ContactDetailsSaver saver = new ContactDetailsSaver(mMetaContact,
                                                            this,
                                                            mContactDisplayer,
                                                            ( mProtoContacts != null ) ? mProtoContacts.iterator() : null,
                                                            true);

        saver.start();
    }

    /**
     * Run by ContactDetailsSaver on the UI thread when the save has succeeded.
     */
    void saveSuccess()
    {
        // Forces a real close even if the flag was cleared to return to view mode.
        mCloseWindowWhenFinished = true;
        dispose();
    }

    /**
     * Run by ContactDetailsSaver on the UI thread when the save has failed.
     */
    void saveFailure()
    {
        setEnabled(true, this.getContentPane());
        mContactDisplayer.onSaveFinished();
    }

    /**
     * Check to see if we're registered to the contact service that this contact
     * implements.
     *
     * @param contact The contact being checked.
     *
     * @return true if the contact is null or its protocol provider is
     * registered.
     */
    private static boolean isRegistered(Contact contact)
        throws IllegalStateException
    {
        // A null contact counts as registered, so a missing sub-contact never blocks the window.
        return (contact == null) || contact.getProtocolProvider().isRegistered();
    }

    /**
     * JComponents cannot be nested themselves, but any Container can have children
     * anywhere underneath.  This method allows us to find all of the children of
     * this container that meet the required isAssignableFrom test.
     */
    private <T extends JComponent> List<T> getDescendantsOfType(Class<T> clazz,
                                                                Container container,
                                                                boolean nested)
    {
        List<T> tList = new ArrayList<>();

        for ( Component component : container.getComponents() )
        {
            if ( clazz.isAssignableFrom(component.getClass()) )
            {
                tList.add(clazz.cast(component));
            }

            // With nested false, the search does not descend below a matching component. Its own
            // matching descendants are then not collected, although the match itself is.
            if ( nested || !clazz.isAssignableFrom(component.getClass()) )
            {
                tList.addAll(getDescendantsOfType(clazz, (Container) component, nested));
            }
        }

        return tList;
    }

    /*
     * Change the enables state of all of the JComponent children in this
     * container and this window's cursor.  If we change the enabled status of
     * the window itself, then it is disabled, but remains opaque due to the
     * (partially disabled) look and feel.
     */
    private void setEnabled(boolean enabled, Container container)
    {
        // Only the children and the cursor change. The window itself stays enabled, for the reason
        // given above.
        int cursorType = enabled ? Cursor.DEFAULT_CURSOR : Cursor.WAIT_CURSOR;
        setCursor(new Cursor( cursorType ));

        List<JComponent> components = getDescendantsOfType(JComponent.class, container, true);
        for ( JComponent component : components )
        {
            component.setEnabled(enabled);
        }
    }


    /**
     * Displays a modal error popup with the given text.
     */
    static void showPopup(Frame owner, String text)
    {
        ErrorDialog errorDialog = new ErrorDialog(owner, Resources.getString("service.gui.ERROR"), text);
        errorDialog.setModal(true);
        errorDialog.showDialog();
    }

    /**
     * Displays a connection error popup against the owning frame.
     *
     * @param owner The owning frame.
     * @param contact One of the contacts involved.
     */
    private static void showConnectionErrorPopup(Frame owner, Contact contact)
    {
        String protocol = contact.getProtocolProvider().getProtocolDisplayName();
        String text = Resources.getString(CONNECTION_ERROR_KEY ,protocol);
        ContactDetailsWindow.showPopup(owner, text);
    }

    /**
     * Displays a connection error popup against the owning frame.  Unlike
     * {@link #showConnectionErrorPopup(Frame, Contact)}, this cannot say the
     * specific protocol that is not connected, which is why it tells the user
     * that there are no connections.
     *
     * @param owner The owning frame.
     */
    private static void showConnectionErrorPopup(Frame owner)
    {
        ContactDetailsWindow.showPopup(owner, Resources.getString(NO_CONNECTIONS_ERROR_KEY));
    }

    /**
     * Returns a contact details window for the given contact, reusing a cached
     * one where the displayer type is cached. Null if the window could not be
     * created.
     */
    public static ContactDetailsWindow createMetaContactDetailsWindow(Frame parentFrame,
                                                                  MetaContact metaContact,
                                                                  ContactDisplayerType displayerType)
    {
        sLogger.debug("Creating contacts window for " + displayerType);

        ContactDetailsWindow window = null;
        // Cached types keep one window per meta contact. Only a cached ContactDetailsWindow is
        // reused; any other cached window type is replaced by a new one.
        if ( displayerType.isWindowCached() )
        {
            // If this should be a dialogue, then check that the window is not alive twice
            Window cachedWindow = WindowCacher.get(metaContact);
            if ( cachedWindow instanceof ContactDetailsWindow )
            {
                sLogger.info("Returning existing window for " + metaContact);
                return (ContactDetailsWindow)cachedWindow;
            }
        }

        window = createWindow(parentFrame, metaContact, displayerType);

        // A null result is not cached, so a window that could not be created is tried again on the
        // next request.
        if ( displayerType.isWindowCached() && (window != null) )
        {
            WindowCacher.put(metaContact, window);
        }

        return window;
    }

    /**
     * Returns a contact details window with no meta contact, filled with the
     * name and details of a source contact (if any). Null if the window could
     * not be created.
     *
     * @param parentFrame the parent window, may be null
     * @param sourceContact the contact to fill the window with, may be null
     * @param displayerType the state of the window
     * @return the window, or null
     */
    public static ContactDetailsWindow createContactDetailsWindowFromSourceContact(Frame parentFrame,
                                                                                 SourceContact sourceContact,
                                                                                 ContactDisplayerType displayerType)
    {
        ContactDetailsWindow window = createMetaContactDetailsWindow(parentFrame, null, displayerType);

        if (window != null && sourceContact != null)
        {
            window.setContactName(sourceContact.getDisplayName());
            List<ContactDetail> details = sourceContact.getContactDetails();
            if (details != null)
            {
                window.setContactDetails(details.toArray(new ContactDetail[0]));
            }
        }

        return window;
    }

    /**
     * Creates and returns a new contact details window, null if a required
     * provider is not registered.
     */
    private static ContactDetailsWindow createWindow(Frame parentFrame,
                                                     MetaContact metaContact,
                                                     ContactDisplayerType displayerType)
    {
        ContactDetailsWindow window = null;
        if (displayerType.requiresProvidersToBeRegistered())
        {
            Contact contact = null;
            String unconnectedProvider = null;

            // Checked in this order, and the first present but unregistered sub-contact wins. A
            // protocol with no sub-contact is skipped because isRegistered(null) is true, so
            // contact is non-null whenever unconnectedProvider is set.
            String[] providerNames = { "CommPortal", "Jabber", "CSProtocol" };
            for ( String provider : providerNames )
            {
                contact = getSubcontact(metaContact, provider);
                if (!isRegistered(contact))
                {
                    sLogger.warn("Not connected for provider " + provider);
                    unconnectedProvider = provider;
                    break;
                }
            }

            if (StringUtils.isNotBlank(unconnectedProvider))
            {
                sLogger.warn("One or more protocol providers required for the contact details window is unavailable.");
                showConnectionErrorPopup(parentFrame, contact);
            }
            else
            {
                window = new ContactDetailsWindow(metaContact, displayerType);
            }
        }
        else if (displayerType.requiresAtLeastOneProvider())
        {
            // Only providers offering server-stored updatable contact info count here. An empty
            // list gives the same popup as none registered.
            List<ProtocolProviderService> providersList = ContactDetailsActivator.getProviders(OperationSetServerStoredUpdatableContactInfo.class);
            boolean atLeastOneProvider = false;
            for (ProtocolProviderService pps : providersList)
            {
                if (pps.isRegistered())
                {
                    atLeastOneProvider = true;
                    break;
                }
            }

            if (!atLeastOneProvider)
            {
                sLogger.warn("No providers are available for the contact details window.");
                showConnectionErrorPopup(parentFrame);
            }
            else
            {
                window = new ContactDetailsWindow(metaContact, displayerType);
            }
        }
        else
        {
            window = new ContactDetailsWindow(metaContact, displayerType);
        }

        return window;
    }

    /**
     * Calls the super-class dispose method and removes itself from the window
     * cacher.  If the window is not meant to be disposed of, then instead it
     * is reloaded as if  "in view mode".  This is used to return to view mode
     * rather than actually closing the window.
     */
    @Override
    public void dispose()
    {
        // When the flag is false the window is neither disposed nor removed from the cache. It
        // resets the flag and reloads in view mode.
        if ( mCloseWindowWhenFinished )
        {
            super.dispose();
            WindowCacher.remove(mMetaContact);
        }
        else
        {
            mCloseWindowWhenFinished = true;
            startView();
        }
    }

    /**
     * Sets the given phone number as the one to ultimately edit.
     *
     * @param phoneNumber The phone number to edit.
     */
    void setNumber(String phoneNumber)
    {
        mContactDisplayer.setUIPhoneNumber(phoneNumber);
    }

    public void setSelectedAccount(ProtocolProviderService protocolProvider)
    {
        // We can't do anything with this yet...
    }

    public void setSelectedGroup(MetaContactGroup group)
    {
        // For now, we don't use this...
    }

    public void setContactName(String name)
    {
        mContactDisplayer.setUIName(name);
    }

    public void setContactAddress(String contactAddress)
    {
        // An address is passed on as the phone number to edit.
        setNumber(contactAddress);
    }

    public void setContactDetails(ContactDetail... contactDetails)
    {
        mContactDisplayer.setUIAddresses(contactDetails);
    }

    public void setContactExtraDetails(Map<String, String> extraDetails)
    {
        mContactDisplayer.setUIDetails(extraDetails);
    }

    @Override
    public void setVisible(boolean makeVisible)
    {
        super.setVisible(makeVisible);

        // Need to make sure that the correct fields are greyed out
        if ( makeVisible )
        {
            // Now that the fields are showing, we can make the size of the dialog display correctly
            pack();
            mContactDisplayer.validateFieldContents();
        }
    }

    /**
     * The contact is saved and the window is disposed of, without going to
     * view mode.
     */
    public void saveAndDismiss()
    {
        // Unlike save(), the components are not disabled and the saver is given false. dispose()
        // runs at once rather than waiting for saveSuccess(), so it may return to view mode if the
        // flag was cleared.
        ContactDetailsSaver saver = new ContactDetailsSaver(mMetaContact,
                                                            this,
                                                            mContactDisplayer,
                                                            ( mProtoContacts != null ) ? mProtoContacts.iterator() : null,
                                                            false);

        saver.start();
        dispose();
    }
}
