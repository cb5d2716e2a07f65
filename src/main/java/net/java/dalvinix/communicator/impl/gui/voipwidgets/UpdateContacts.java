package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.util.ArrayList;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.ContactListUtils;
import net.java.dalvinix.communicator.impl.gui.voipwidgets.ContactsUtils.ContcatInfoObject;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListAdapter;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactRenamedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.ProtoContactEvent;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

/**
 * The controller for adding or editing contacts.
 *
 * The listener for this class is there to give the status to who ever wants to intrepret it to view as they see it fit
 */
public class UpdateContacts {

    /** indicates error, when List is null provided, while creation */
    public static final int CONTACT_LISTENER_ERROR_EMPTY_LIST = 1;
    /** indicates error when protocolProviderService is not registered */
    public static final int CONTACT_LISTENER_ERROR_UNREGISTERED = 2;
    /** indicates error when name/phonenumber is not specified */
    public static final int CONTACT_LISTENER_ERROR_NO_NAME_OR_NUMBER = 3;
    /**
     * Kept by reference and read again later by updateNumbers when the add event arrives.
     */
    private final ArrayList<ContcatInfoObject> contcatInfoObjects;

    /**
     * Creates an instance of UpdateContacts
     */
    public UpdateContacts(ArrayList<ContcatInfoObject> infoObjects){
        this.contcatInfoObjects = infoObjects;
    }

    /**
     * Creates a new contact, and sets up a listener
     */
    public void create(MetaContact parient,final IContactUpdateListener listener){
        // With no listener the call returns silently and nothing is created.
        if(listener==null){
            return;
        }
        ArrayList<ContcatInfoObject> contcatInfoObjects = this.contcatInfoObjects;
        if(contcatInfoObjects!=null){
            ProtocolProviderService protocolProvider = ContactsUtils.getDefaultAccount();
            // Fails with code 2 when there is no default account or it is not registered.
            if(protocolProvider==null || !protocolProvider.isRegistered()){
                listener.onFail(CONTACT_LISTENER_ERROR_UNREGISTERED);
                return;
            }

            MetaContactGroup metaContactGroup = null;

            if(metaContactGroup==null){
                // This only support 1 contact group. in deepth implementation, this assignment should be re-worked
                metaContactGroup = ContactsUtils.getDefaultMetaContactGroup(protocolProvider);
            }
            ContcatInfoObject nameObject = ContactsUtils.findContactName(contcatInfoObjects);
            ContcatInfoObject numberObject = ContactsUtils.findContactPrimaryNumber(contcatInfoObjects);
            // Both a name and a primary number with non-empty values are required, otherwise code
            // 3.
            if (nameObject==null || numberObject==null
                    || numberObject.getValue().isEmpty() || nameObject.getValue().isEmpty()) {
                listener.onFail(CONTACT_LISTENER_ERROR_NO_NAME_OR_NUMBER);
                return;
            }
            // The listener is registered before the contact is added so that the metaContactAdded
            // event from the add below is not missed. A failure before this point registers no
            // listener and adds nothing.
            addListener(listener, protocolProvider, numberObject.getValue(),nameObject.getValue());
            // When editing, the old meta contact is removed before the contact is added again
            if(parient!=null){
                GuiActivator.getContactListService().removeMetaContact(parient);
                ContactListUtils.addContact(protocolProvider,metaContactGroup, numberObject.getValue());
            } else {
                // This is the simple case (non edit)
                ContactListUtils.addContact(protocolProvider,metaContactGroup, numberObject.getValue());
            }

        } else{
            // A null list fails with code 1.
            listener.onFail(CONTACT_LISTENER_ERROR_EMPTY_LIST);
        }
    }
    private void addListener(final IContactUpdateListener listener, final ProtocolProviderService protocolProvider, final String contactAddress, final String displayName){
        GuiActivator.getContactListService().addMetaContactListListener(new MetaContactListAdapter() {
            private String subname=null, subnumber=null;
            private MetaContact metaContact=null;
            @Override
            public void metaContactAdded(MetaContactEvent evt) {
                // Other additions are ignored. Only a meta contact holding the primary number on
                // this provider is taken.
                if (evt.getSourceMetaContact().getContact(contactAddress, protocolProvider)!=null) {
                    metaContact = evt.getSourceMetaContact();
                    // Order seen by the caller: onUpdated, then the extra numbers and the rename,
                    // then onCompleted.
                    listener.onUpdated(protocolProvider, metaContact);
                    updateNumbers();
                    GuiActivator.getContactListService().renameMetaContact(metaContact, displayName);
                    listener.onCompleted();
                    GuiActivator.getContactListService().removeMetaContactListListener(this);
                }
            }
            @Override
            public void protoContactAdded(ProtoContactEvent evt) {
                if(metaContact!=null){
                    if(evt.getNewParent().equals(metaContact)){
                        metaContact.addDetail(subnumber, subname);
                    }
                }
            }

            @Override
            public void metaContactRenamed(MetaContactRenamedEvent evt) {
            }

            @Override
            public void metaContactRemoved(MetaContactEvent evt) {
                // Any removal event clears the tracked contact, so protoContactAdded stops
                // attaching details after that.
                metaContact=null;
            }
            private void updateNumbers(){
                if(metaContact==null) return;
                for (ContcatInfoObject contcatInfoObject : ContactsUtils.findAllContactNumbers(contcatInfoObjects)) {
                    if(contcatInfoObject == null) {
                        continue;
                    }
                    String key = contcatInfoObject.getKey();
                    String value= contcatInfoObject.getValue();
                    // the primary number was already added as the main contact
                    if("Number 1".equals(key)) continue;
                    // These fields are set before each addNewContactToMetaContact call so that
                    // protoContactAdded can attach the number with its key as the label.
                    subname=key;
                    subnumber=value;
                    GuiActivator.getContactListService().addNewContactToMetaContact(protocolProvider, metaContact, value);
                }

            }
        });
    }



    /**
     * A listener for all {@link UpdateContacts} related events
     */
    public interface IContactUpdateListener {
        void onUpdated(ProtocolProviderService protocolProvider, MetaContact contact);
        void onCompleted();
        /**
         * Receives one of the CONTACT_LISTENER_ERROR_* codes.
         */
        void onFail(int errorCode);
    }
}
