package net.java.dalvinix.communicator.service.gui;

import java.awt.Window;
import java.util.*;
import java.util.function.Consumer;

import javax.swing.JDialog;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.protocol.*;

/**
 * The GUI: shows windows, dialogs, chats and calls for other bundles.
 */
public interface UIService
{
    /**
     * Whether the numbers given to {@link #createCall} still need to be
     * formatted for dialling.
     */
    enum Reformatting
    {
        /** The numbers need formatting. */
        NEEDED,

        /** The numbers are ready to dial. */
        NOT_NEEDED
    }

    /**
     * Told which contacts the user selected.
     */
    interface ContactSelectorCallback
    {
        /**
         * The user selected contacts.
         *
         * @param contacts the contacts
         */
        void onContactsReceived(Set<MetaContact> contacts);
    }

    /**
     * Shows or hides the main window.
     *
     * @param visible whether to show it
     */
    void setVisible(boolean visible);

    /**
     * Shows or hides the waiting cursor on the main window.
     *
     * @param isEnabled whether to show it
     */
    void enableWaitingCursor(boolean isEnabled);

    /**
     * Draws the user's attention to a window.
     *
     * @param window the window
     */
    void alertWindow(Window window);

    /**
     * Returns the dialogs for simple messages.
     *
     * @return the popup dialog
     */
    PopupDialog getPopupDialog();

    /**
     * Returns the settings window.
     *
     * @return the settings window
     */
    ConfigurationContainer getConfigurationContainer();

    /**
     * Returns a window other bundles can show.
     *
     * @param windowID the identifier of the window
     * @return the window, or null
     */
    ExportedWindow getExportedWindow(WindowID windowID);

    /**
     * Hides a window other bundles can show.
     *
     * @param windowID the identifier of the window
     */
    void hideExportedWindow(WindowID windowID);

    /**
     * Shows a page of the browser panel.
     *
     * @param urlCreator the page
     */
    void showBrowserService(UrlCreatorEnum urlCreator);

    /**
     * Calls one or more numbers or addresses (several make a conference).
     *
     * @param reformatNeeded whether the numbers need formatting
     * @param participants the numbers or addresses
     */
    void createCall(Reformatting reformatNeeded, String... participants);

    /**
     * Hangs up a call.
     *
     * @param call the call
     */
    void hangupCall(Call call);

    /**
     * Returns the calls in progress.
     *
     * @return the calls
     */
    Collection<Call> getInProgressCalls();

    /**
     * Starts a chat with one or more numbers or addresses.
     *
     * @param participants the numbers or addresses
     */
    void startChat(String[] participants);

    /**
     * Opens the chat of a chat room.
     *
     * @param chatRoomUid the ID of the chat room
     * @param isClosed whether the user left the chat room
     * @param chatRoomSubject the subject of the chat room
     */
    void startGroupChat(String chatRoomUid, boolean isClosed, String chatRoomSubject);

    /**
     * Returns the chat of an SMS number.
     *
     * @param smsNumber the number
     * @return the chat
     */
    Chat getChat(String smsNumber);

    /**
     * Returns the chat of a contact.
     *
     * @param contact the contact
     * @return the chat
     */
    Chat getChat(Contact contact);

    /**
     * Returns the chat of a contact, for an SMS number.
     *
     * @param contact the contact
     * @param smsNumber the number, may be null
     * @return the chat
     */
    Chat getChat(Contact contact, String smsNumber);

    /**
     * Shows the window adding a contact.
     *
     * @param sourceContact the contact to fill it with, may be null
     */
    void showAddUserWindow(SourceContact sourceContact);

    /**
     * Shows the window editing a contact.
     *
     * @param metaContact the contact
     */
    void showEditUserWindow(MetaContact metaContact);

    /**
     * Shows the chat history of a contact.
     *
     * @param metaContact the contact
     */
    void showChatHistory(MetaContact metaContact);

    /**
     * Shows the chat history of an SMS number.
     *
     * @param smsNumber the number
     */
    void showChatHistory(String smsNumber);

    /**
     * Shows the history of a chat room.
     *
     * @param chatRoom the chat room
     */
    void showGroupChatHistory(ChatRoom chatRoom);

    /**
     * Shows the window creating a group chat.
     */
    void showNewGroupChatWindow();

    /**
     * Shows the dialog adding members to a chat room.
     *
     * @param chatRoom the chat room
     */
    void showAddChatParticipantsDialog(ChatRoom chatRoom);

    /**
     * Shows the window changing the subject of a chat room.
     *
     * @param chatRoom the chat room
     */
    void showUpdateGroupChatSubjectWindow(ChatRoom chatRoom);

    /**
     * Asks the user to confirm removing a member from a chat room.
     *
     * @param metaContact the member's contact
     * @param chatRoomMember the member
     */
    void showRemoveDialog(MetaContact metaContact, ChatRoomMember chatRoomMember);

    /**
     * Asks the user to confirm leaving a chat room.
     *
     * @param chatRoom the chat room
     */
    void showLeaveDialog(ChatRoom chatRoom);

    /**
     * Shows the call park window.
     */
    void showCallParkWindow();

    /**
     * Shows the error report window.
     */
    void showBugReport();

    /**
     * Creates the dialog viewing a group contact.
     *
     * @param groupContact the group contact
     * @return the dialog
     */
    JDialog createViewGroupContactDialog(Contact groupContact);

    /**
     * Creates the dialog editing (or creating) a group contact.
     *
     * @param groupContact the group contact, null to create one
     * @param defaultDisplayName the name to start with, may be null
     * @param preSelectedContacts the members to start with
     * @param showViewOnCancel whether to show the group contact on cancel
     * @return the dialog
     */
    JDialog createEditGroupContactDialog(Contact groupContact,
                                         String defaultDisplayName,
                                         Set<MetaContact> preSelectedContacts,
                                         boolean showViewOnCancel);

    /**
     * Creates the dialog choosing a contact that has a phone number.
     *
     * @param parent the parent window
     * @param title the title
     * @param callback given the contact chosen
     * @return the dialog
     */
    JDialog createContactWithNumberSelectDialog(Window parent, String title,
                                                Consumer<UIContact> callback);

    /**
     * Returns the account registration wizard window.
     *
     * @return the window
     */
    WizardContainer getAccountRegWizardContainer();

    /**
     * Returns the window creating an account.
     *
     * @return the window
     */
    CreateAccountWindow getCreateAccountWindow();

    /**
     * Remembers the status each signed-in account has now, to be put back by
     * {@link #restorePresenceAfterMeeting(PresenceStatus)}.
     */
    void savePreviousPresence();

    /**
     * Publishes a status on one account.
     *
     * @param protocolProvider the account's provider
     * @param status a status the provider supports
     */
    void publishStatus(ProtocolProviderService protocolProvider, PresenceStatus status);

    /**
     * Puts back the statuses saved by {@link #savePreviousPresence()} on the
     * accounts that still show the meeting status.
     *
     * @param inMeetingStatus the status published for the meeting
     */
    void restorePresenceAfterMeeting(PresenceStatus inMeetingStatus);
}
