package net.java.dalvinix.communicator.plugin.contactdetails;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.contactdetails.displayer.AbstractContactDisplayer;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListException;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredUpdatableContactInfo;
import net.java.dalvinix.communicator.service.protocol.OperationSetUpdatablePersistentPresence;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
import net.java.dalvinix.communicator.util.ContactLogger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.apache.commons.lang3.StringUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.OSUtils;

/**
 * This class takes an open ContactDetailsWindow that has been (probably)
 * edited and persists the changes.
 *
 */
public class ContactDetailsSaver extends Thread {

  /**
   * A contact logger.
   */
  private static final ContactLogger sContactLog = ContactLogger.getLogger();

  /**
   * If the contact is a favorite on a previous IM contact,
   * the info is not lost when we change the IM contact on the UI.
   */
  private static final String FAVORITE_NAME = "contact_is_favorite";

  /**
   * The UID prefix to make for new contacts.
   */
  private static final String ACCESSION_UID = "client_contact_id:";

  /**
   * The thing that displays the contact on the GUI.
   */
  private final AbstractContactDisplayer mDisplayer;

  /**
   * Used to create and delete contacts.
   */
  private final MetaContactListService mContactService;

  /**
   * Holds configuration information.
   */
  private final ConfigurationService mConfigService;

  /**
   * The details window that we are saving up.
   */
  private final ContactDetailsWindow mOwner;

  /**
   * The personal contact provider.
   */
  private final ProtocolProviderService mPersonalContactProvider;

  /**
   * The contact to be edited.
   */
  private final Contact mContact;

  /**
   * The existing IM buddy, if it is being edited.
   */
  private final Contact mIMBuddy;

  /**
   * Whether to show errors at all.
   */
  private final boolean mShowErrors;

  /**
   * The MetaContact that is being edited.
   */
  private MetaContact mMetaContact;

  /**
   * The new original Contact that has been made for a CREATE.
   */
  private Contact mNewContact;

  /**
   * If the original metacontact is no longer in the contact list, these
   * contacts are used to find the MetaContact that now holds them.
   */
  private Iterator<Contact> mProtoContacts;

  /**
   * Constructor.
   *
   * @param metaContact
   *          The MetaContact to edit, if it exists. Must be supplied if
   *          editing an existing contact.
   * @param detailsWindow
   *          The ContactDetailsWindow that called for the contact to be saved.
   * @param displayer
   *          Holds details of the GUI display.
   * @param protoContacts
   *          The iterator of protoContacts used to find the metacontact again
   *          if it is no longer in the contact list.
   * @param showErrors
   *          Whether to show errors or not.
   */
  public ContactDetailsSaver(MetaContact metaContact, ContactDetailsWindow detailsWindow,
    AbstractContactDisplayer displayer, Iterator<Contact> protoContacts, boolean showErrors) {
    super("ContactDetailsSaverThread");
    mShowErrors = showErrors;
    if (metaContact != null) {
      mContact = metaContact.getPersonalContact();
      mIMBuddy = metaContact.getIMContact();
    }
    else {
      mContact = null;
      mIMBuddy = null;
    }
    mMetaContact = metaContact;
    mProtoContacts = protoContacts;
    mOwner = detailsWindow;
    mDisplayer = displayer;
    mContactService = ServiceUtils.getService(ContactDetailsActivator.getBundleContext(),
      MetaContactListService.class);
    mConfigService = ContactDetailsActivator.getConfigurationService();
    if (mContact != null) {
      mPersonalContactProvider = mContact.getProtocolProvider();
    }
    else {
      List<ProtocolProviderService> personalContactProviderList = ContactDetailsActivator
        .getProviders(OperationSetServerStoredUpdatableContactInfo.class);
      // With no personal contact, the first provider offering updatable server-stored contact info
      // is used; an empty list makes get(0) throw IndexOutOfBoundsException.
      mPersonalContactProvider = personalContactProviderList.get(0);
    }
  }

  /**
   * Works out which changes are needed and makes them.
   */
  @Override
  public void run() {
    sContactLog.debug(mMetaContact, "Starting save process");
    // We have two main questions to ask - have the IM details changed, and
    // have the personal contact fields changed.

    // First, the IM details.
    ContactOps imBuddyOp =
      mDisplayer.imContactDeleted() ? ContactOps.DELETE
      : (mDisplayer.imContactCreated() ? ContactOps.CREATE
      : (mDisplayer.imContactEdited() ? ContactOps.EDIT : ContactOps.NONE));
    // When the displayer reports several IM changes at once, the order of the checks above gives
    // DELETE priority over CREATE and CREATE over EDIT.
    sContactLog.info(mMetaContact, "IM contact operation is " + imBuddyOp);
    // Then, the personal details.
    boolean contactDetailsPresent = mDisplayer.detailsNeedSaving();
    ContactOps contactOp =
      mDisplayer.personalContactCreated() ? ContactOps.CREATE : (contactDetailsPresent
      && (mContact != null) ? ContactOps.EDIT : ContactOps.NONE);
    sContactLog.info(mMetaContact, "Personal contact operation is " + contactOp);

    // Both operations are checked before anything is changed, so a disconnected provider or an
    // invalid field stops the whole save with no partial changes; checkCanMakeChange reports its
    // own failure through finishSave.
    boolean canChange = checkCanMakeChange(imBuddyOp, contactOp);
    sContactLog.info(mMetaContact, "Can we make the changes we need? " + canChange);
    if (canChange) {
      makeChange(imBuddyOp, contactOp);
    }
  }

  /**
   * Makes the changes in the contact.
   *
   * @param imBuddyOp
   *          The IM buddy operation.
   * @param contactOp
   *          The client contact operation.
   */
  private void makeChange(ContactOps imBuddyOp, ContactOps contactOp) {
    // errorMsgKey is reset before each step so that the catch blocks report the step that actually
    // threw.
    String errorMsgKey = null;
    boolean isFavorite = false;
    try {
      // First, the changes to the IM contact.
      switch (imBuddyOp) {
        case DELETE:
          sContactLog.info(mIMBuddy, "Deleting IM contact");
          errorMsgKey = "plugin.contactdetails.ERROR_DELETING_IM";
          deleteContact(mIMBuddy);
          break;
        case EDIT:
          sContactLog.info(mIMBuddy, "Editing IM contact");
          errorMsgKey = "plugin.contactdetails.ERROR_RENAMING_IM";
          // Remember whether the old IM contact was a favorite
          String detail =
            mMetaContact == null ? null : mMetaContact.getDetail(FAVORITE_NAME);
          isFavorite = Boolean.parseBoolean(detail);
          sContactLog.debug(mIMBuddy, "Contact is favorite? " + isFavorite);
          // Intentional fall-through - if we're editing we still need to
          // remove the old one.
          deleteContact(mIMBuddy);
        case CREATE:
          sContactLog.info(mIMBuddy, "Creating contact new IM buddy");
          errorMsgKey = "plugin.contactdetails.ERROR_CREATING_IM";
          // If the old buddy was the last contact, deleteContact has cleared mMetaContact, so
          // addContact builds a new MetaContact instead of adding to the old one. isFavorite is
          // only ever true on the EDIT path.
          createImBuddy(mDisplayer.getIMProvider(), mDisplayer.getUIIMAddress(),
            isFavorite);
          // Intentional fall-through - if the IM contact has been changed from
          // this version, we still have to rename it.
        default:
          // This catches those cases where the IM contact did not change but
          // the name did.
          sContactLog.info(mIMBuddy, "Default - make sure that the name is correct");
          // This runs after EDIT, CREATE and no IM change, but not after DELETE. A null or empty
          // name keeps the current name.
          String name = mDisplayer.getUIDisplayName();
          if (name != null && name.length() > 0) {
            errorMsgKey = "plugin.contactdetails.ERROR_RENAMING_IM";
            renameContact(name);
          }
      }

      // Now, go through changes to the client contact.
      switch (contactOp) {
        case DELETE:
          sContactLog.info(mContact, "Deleting contact");
          errorMsgKey = "plugin.contactdetails.ERROR_DELETING_PERSONAL";
          deleteContact(mContact);
          // A delete needs no server round-trip, so success is reported at once.
          finishSave(true, true, null);
          break;

        case EDIT:
          sContactLog.info(mMetaContact, "Editing contact");
          errorMsgKey = "plugin.contactdetails.ERROR_SAVING_PERSONAL";
          // No finishSave here: the server reply arrives later through SaveDetailsListener, which
          // reports success or failure to the window.
          editPersonalContact(contactOp);
          break;

        case CREATE:
          sContactLog.info(mContact, "Creating a new contact");
          errorMsgKey = "plugin.contactdetails.ERROR_SAVING_PERSONAL";
          // The address must exist first, because createPersonalContact looks the new contact up
          // by this same address and provider.
          String address = getAddress();
          createPersonalContact(address, mPersonalContactProvider);
          // The new contact still needs its details saving.
          sContactLog.info(mMetaContact, "Editing contact");
          errorMsgKey = "plugin.contactdetails.ERROR_SAVING_PERSONAL";
          editPersonalContact(contactOp);
          break;

        default:
          // With no personal contact change, the save is complete once the IM steps have
          // succeeded.
          finishSave(true, true, null);
          break;
      }
    }
    catch (MetaContactListException exc) {
      // Catches exceptions on renaming and deleting.
      sContactLog.error(mMetaContact, "Exception saving contact", exc);
      // The window is told of the failure and the exception stops here.
      finishSave(false, false, Resources.getString(errorMsgKey));
    }
    catch (RuntimeException exc) {
      // The window is told of the failure, then the exception is rethrown and ends the thread.
      sContactLog.error(mMetaContact, "RuntimeException saving contact", exc);
      finishSave(false, false, Resources.getString(errorMsgKey));
      throw exc;
    }
  }

  /**
   * Helper method to get the address to use when creating a personal contact.
   *
   * @return a new address
   */
  private String getAddress() {
    String address = null;
    OperationSetPersistentPresence opSetPersPresence =
        mPersonalContactProvider.getOperationSet(
        OperationSetPersistentPresence.class);
    if (opSetPersPresence instanceof OperationSetUpdatablePersistentPresence) {
      address =
        ((OperationSetUpdatablePersistentPresence) opSetPersPresence)
          .createContact();
    }
    else {
      // Fallback address: the fixed prefix followed by a random 36-character UUID, so each call
      // gives a new address.
      address = ACCESSION_UID + UUID.randomUUID().toString();
    }
    return address;
  }

  /**
   * Checks whether we can make all the changes we have to.
   *
   * @param imBuddyOp
   *          The IM contact operation.
   * @param contactOp
   *          The personal contact operation.
   * @return Whether the changes we want to make can be made.
   */
  private boolean checkCanMakeChange(ContactOps imBuddyOp, ContactOps contactOp) {

    // Check whether the providers are OK.
    String unconnectedProvider = null;
    // Provider checks come before field validation, and only the first problem is reported, with
    // the IM provider checked before the personal one.
    boolean canMakeChange = true;
    switch (imBuddyOp) {
      case DELETE:
      case EDIT:
        ProtocolProviderService oldProvider = mDisplayer.getIMProvider();
        if (oldProvider == null) {
          finishSave(false, true, null);
          canMakeChange = false;
        }
        else if (!oldProvider.isRegistered()) {
          unconnectedProvider = oldProvider.getProtocolDisplayName();
        }
        break;
      case CREATE:
        ProtocolProviderService newProvider = mDisplayer.getIMProvider();
        if (newProvider == null) {
          finishSave(false, true, null);
          canMakeChange = false;
        }
        else if (!newProvider.isRegistered())
          unconnectedProvider = newProvider.getProtocolDisplayName();
        break;
      default:
        break;
    }
    // The personal contact provider is only checked when the IM provider is fine.
    if (canMakeChange && unconnectedProvider == null) {
      // Also check that the server contact provider is ready.
      if (!mPersonalContactProvider.isRegistered()) {
        // Only a problem if the personal contact is to be edited or created.
        if (contactOp == ContactOps.EDIT || contactOp == ContactOps.CREATE) {
          unconnectedProvider = mPersonalContactProvider.getProtocolDisplayName();
        }
      }
    }
    // A provider whose display name is blank does not block the save.
    if (StringUtils.isNotBlank(unconnectedProvider)) {
      sContactLog.warn("User tried to save without valid provider: " + unconnectedProvider);
      String error =
        Resources.getString("service.gui.CONNECTION_EXPIRED_MSG", unconnectedProvider);
      // detailsResolved is true: the save ends here without any change being attempted.
      finishSave(false, true, error);
      canMakeChange = false;
    }

    if (canMakeChange) {
      // Now, check all the field values. If any are invalid, don't allow any
      // changes.
      String validationError = mDisplayer.validateFieldContents();
      if (StringUtils.isNotBlank(validationError)) {
        String infoString = Resources.getString("plugin.contactdetails.ERROR_SAVING_PERSONAL");
        // The validation text is appended straight after the generic message.
        finishSave(false, true, infoString + validationError);
        canMakeChange = false;
      }
    }

    return canMakeChange;
  }

  /**
   * Renames a contact.
   *
   * @param newName
   *          The contact's new name.
   * @throws MetaContactListException
   *           Any error renaming the contact.
   */
  private void renameContact(String newName) {
    // If the MetaContact can no longer be found by its UID because it was removed and re-added,
    // the saved proto contacts are walked to find the MetaContact that now holds one of them. The
    // iterator is consumed here, so a later call finds nothing more to search.
    if ((mMetaContact != null)
      && (null == mContactService.findMetaContactByMetaUID(mMetaContact.getMetaUID()))
      && (mProtoContacts != null)) {
      // The contact has been removed and re-added.
      while (mProtoContacts.hasNext()) {
        Contact testContreal = mProtoContacts.next();
        MetaContact testContact = mContactService.findMetaContactByContact(testContreal);
        if (testContact != null) {
          mMetaContact = testContact;
          break;
        }
      }
    }
    if (mMetaContact != null) {
      // A MetaContact with no contacts left is dropped instead of renamed.
      if (mMetaContact.getContactCount() == 0) {
        mMetaContact = null;
      }
      if (mMetaContact != null) {
        mContactService.renameMetaContact(mMetaContact, newName);
      }
    }
  }

  /**
   * Creates a new IM contact.
   *
   * @param newIMProvider
   *          The provider to hold the contact.
   * @param newIMAddress
   *          The address that we are going to add.
   * @param isFavorite
   *          Whether the previous buddy was a favorite and hence whether this
   *          one should be.
   */
  private void createImBuddy(ProtocolProviderService newIMProvider, String newIMAddress,
    boolean isFavorite) {
    try {
      addContact(newIMAddress, newIMProvider);
    }
    catch (MetaContactListException e) {
      sContactLog.debug(mMetaContact, "Exception adding IM contact " + newIMAddress);
      // 3 is the "contact already exists" error code
      if (e.getErrorCode() == 3) {
        // It's OK if the buddy already exists, just add it to the contact.
        sContactLog.debug(mMetaContact, "Trying to add existing contact " + newIMAddress);
      }
      else {
        throw e;
      }
    }
    // Carry the favorite setting over from the old IM contact
    if (isFavorite) {
      sContactLog.debug(mMetaContact, "Made new IM contact a favourite: " + newIMAddress);
      // After addContact, mMetaContact is the MetaContact that holds the new buddy, so the
      // favorite flag goes there.
      mMetaContact.setDetail(FAVORITE_NAME, String.valueOf(true));
    }
  }

  /**
   * Remove a contact from our contact list - intelligently handles the case
   * where the contact is the last contact in the meta contact.
   *
   * @param contact
   *          The contact we want to delete.
   * @throws MetaContactListException
   *           Any error deleting the contact.
   */
  private void deleteContact(Contact contact) {
    // The count is taken before the removal. If the contact was the only one, the MetaContact is
    // treated as gone and cleared, so a later add creates a new MetaContact instead of reusing it.
    // A null MetaContact gives a count of 0 and clears nothing.
    int contactCount = mMetaContact == null ? 0 : mMetaContact.getContactCount();
    mContactService.removeContact(contact);
    if (contactCount == 1) {
      mMetaContact = null;
    }
  }

  /**
   * Tells the parent the result of the save.
   *
   * @param success
   *          Whether the save completed successfully.
   * @param detailsResolved
   *          Whether the ConfirmAbortDialog needs to be closed because we have
   *          determined whether we will continue or not.
   * @param text
   *          The text of the popup to display to the user, if any.
   */
  private void finishSave(final boolean success, final boolean detailsResolved, final String text) {
    // The result is handed to the Swing event thread because this code runs on the saver thread.
    // The popup is shown before the window hears the outcome, and it is skipped when text is null
    // or errors are switched off.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if ((text != null) && (mShowErrors)) {
          ContactDetailsWindow.showPopup(mOwner, text);
        }
        if (success) {
          mOwner.saveSuccess();
        }
        else {
          // On failure, a personal contact made during this save is removed again so that no
          // half-made contact stays in the list.
          if (mNewContact != null) {
            deleteContact(mNewContact);
          }
          mOwner.saveFailure();
        }
      }
    });
  }

  /**
   * Saves the personal contact details from the UI to the server.
   *
   * @param contactOp
   *          The personal contact operation being performed.
   */
  private void editPersonalContact(final ContactOps contactOp) {
    OperationSetServerStoredUpdatableContactInfo opSet =
      mPersonalContactProvider
        .getOperationSet(OperationSetServerStoredUpdatableContactInfo.class);
    ArrayList<ServerStoredDetails.GenericDetail> newDetails = mDisplayer.convertUIToDetails();
    // Details go to the contact created in this save if there is one, otherwise to the existing
    // personal contact.
    Contact contact = mNewContact == null ? mContact : mNewContact;
    opSet.setDetailsForContact(contact, newDetails,
      new SaveDetailsListener(contactOp));
  }

  /**
   * Creates and persists a new personal contact.
   *
   * @param address
   *          The address that we are going to use.
   * @param provider
   *          The provider that manages the new contact.
   */
  private void createPersonalContact(String address, ProtocolProviderService provider) {
    addContact(address, provider);
    // addContact has set mMetaContact to the existing or the newly created MetaContact, so the new
    // contact is looked up there.
    mNewContact = mMetaContact.getContact(address, provider);
  }

  /**
   * Adds a contact into the roster and may create the meta contact if it does
   * not already exist.
   *
   * @param address
   *          The address of the new contact.
   * @param provider
   *          The protocol to use for the contact.
   */
  private void addContact(String address, ProtocolProviderService provider) {
    if (mMetaContact != null) {
      // If there is an existing metacontact just add it there.
      mContactService.addNewContactToMetaContact(provider, mMetaContact, address);
    }
    else {
      // With no MetaContact yet, a new one is created, in the root group unless the protocol
      // offers a server-stored root.
      MetaContactGroup metaContactGroup = mContactService.getRoot();
      OperationSetPersistentPresence opSet =
        mPersonalContactProvider
          .getOperationSet(OperationSetPersistentPresence.class);
      // If the protocol supports it, use the group matching the server-stored
      // contact list root.
      if (opSet instanceof OperationSetUpdatablePersistentPresence) {
        ContactGroup contactGroup =
          ((OperationSetUpdatablePersistentPresence) opSet)
          .getServerStoredContactListRoot();
        metaContactGroup = mContactService.findMetaContactGroupByContactGroup(contactGroup);
      }

      mMetaContact = mContactService.createMetaContact(provider, metaContactGroup,
        address);
    }
  }

  /**
   * Used by this class to handle a reply to a request to save detail changes to
   * the server.
   */
  private class SaveDetailsListener implements
    OperationSetServerStoredUpdatableContactInfo.ContactUpdateResultListener {

    /**
     * The contact operation that the update is about.
     */
    private final ContactOps mContactOp;

    /**
     * Constructor.
     *
     * @param contactOp
     *          The contact operation that the update is about.
     */
    public SaveDetailsListener(ContactOps contactOp) {
      mContactOp = contactOp;
    }

    /**
     * Called by the {@link OperationSetServerStoredUpdatableContactInfo}
     * implementation to inform that our request for adding an update should be
     * aborted. This is due to several potential reasons - for instance the user
     * might be offline.
     *
     * @param badNetwork
     *          Whether the fail was due to a bad network connection.
     */
    public void updateFailed(boolean badNetwork) {
      // A null message makes the overload below choose the default text.
      updateFailed(badNetwork, null);
    }

    /**
     * Called by the {@link OperationSetServerStoredUpdatableContactInfo}
     * implementation to inform that our request for adding an update should be
     * aborted. This is due to several potential reasons - for instance the user
     * might be offline.
     *
     * @param badNetwork
     *          whether to display error related to network problem.
     * @param errorMsg
     *          The error message displayed to the user.
     */
    public void updateFailed(boolean badNetwork, String errorMsg) {
      sContactLog.info(mMetaContact, "Update failed, network? "
        + badNetwork + ", error messsage: " + errorMsg);
      // A message from the provider is shown as it is; only a null message falls back to the
      // default, which depends on the platform and the configured contact store.
      if (errorMsg == null) {
        String contactsStore =
          mConfigService.user().getString(
          "net.java.dalvinix.communicator.PERSONAL_CONTACT_STORE");
        // On a Mac with the CSProtocol contact store, show the Mac-specific
        // message.
        if (OSUtils.IS_MAC && "CSProtocol".equals(contactsStore)) {
          errorMsg =
            Resources
            .getString("plugin.contactdetails.ERROR_SAVING_PERSONAL_MAC");
        }
        else {
          errorMsg = Resources.getString("plugin.contactdetails.ERROR_SAVING_PERSONAL");
        }
      }
      // If we've just tried to create a new server side contact, delete the
      // local create.
      if (mContactOp == ContactOps.CREATE) {
        sContactLog.info(mMetaContact, "Server failed to create new contact, deleting local");
        deleteContact(mNewContact);
        mNewContact = null;
      }
      // detailsResolved is false; the locally created contact has already been removed above.
      finishSave(false, false, errorMsg);
    }

    /**
     * Called by the {@link OperationSetServerStoredUpdatableContactInfo}
     * implementation to indicate that a previously requested update has
     * succeeded.
     */
    public void updateSucceeded() {
      sContactLog.debug(mMetaContact, "Update succeeded");
      // Success is only reported once the server confirms the details.
      finishSave(true, true, null);
    }
  }

  /**
   * How to change contacts.
   *
   */
  private enum ContactOps {
    /**
     * The contact has been edited.
     */
    EDIT,
    /**
     * The contact has been deleted.
     */
    DELETE,
    /**
     * The contact has been created.
     */
    CREATE,
    /**
     * The contact has not been changed.
     */
    NONE,
  }
}
