package net.java.dalvinix.communicator.impl.gui;

import java.awt.Window;
import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.main.call.CallManager;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatWindowManager;
import net.java.dalvinix.communicator.impl.gui.main.chat.conference.ConferenceChatManager;
import net.java.dalvinix.communicator.impl.gui.main.chat.history.HistoryWindowManager;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.EditGroupContactDialog;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.ViewGroupContactDialog;
import net.java.dalvinix.communicator.impl.gui.utils.ContactWithNumberSelectDialog;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.Chat;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.gui.WizardContainer;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.UserCredentials;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.account.LoginManager;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * The UI service of the program's main window. It signs the accounts in as
 * their providers are registered, asking the user for a password the
 * provider lacks. Chats go to the chat window manager (group chats to its
 * conference chat manager), chat histories to the history window manager,
 * calls to the call manager; it makes the group contact windows and the
 * contact-and-number chooser; what asks for the other windows is logged.
 */
public class StandardUIServiceImpl
    extends AbstractUIServiceImpl
{
    private static final Logger logger = Logger.getLogger(StandardUIServiceImpl.class);

    /**
     * Opens the chat windows; made when first asked for.
     */
    private ChatWindowManager chatWindowManager;

    /**
     * Opens the chat history windows.
     */
    private final HistoryWindowManager historyWindowManager = new HistoryWindowManager();

    @Override
    public void createMainFrame()
    {
        MainFrame frame = new MainFrame();
        mainFrame = frame;
        loginManager = new LoginManager(frame, this::obtainCredentials);
        synchronized (this)
        {
            // Made now, so that messages that come in open their chats.
            chatWindowManager = new ChatWindowManager();
        }
    }

    /**
     * Shows the main window and signs the accounts in. Called on the event
     * thread once the main window is made.
     */
    public void loadApplicationGui()
    {
        mainFrame.setVisible(true);
        loginManager.runLogin(GuiActivator.bundleContext);
    }

    /**
     * Asks the user for the password of an account.
     *
     * @param realm the server the account is on
     * @param defaultValues the user name, given back with the password
     * @return the credentials, or null if the user cancelled
     */
    private UserCredentials obtainCredentials(final String realm,
                                              final UserCredentials defaultValues)
    {
        final JPasswordField passwordField = new JPasswordField();
        final int[] answer = {JOptionPane.CANCEL_OPTION};
        Runnable ask = () ->
        {
            ResourceManagementService resources = GuiActivator.getResources();
            answer[0] = JOptionPane.showConfirmDialog(
                mainFrame,
                new Object[] {
                    resources.getI18NString("service.gui.AUTHENTICATION_REQUESTED_SERVER",
                        new String[] {defaultValues.getUserName(), realm}),
                    passwordField},
                resources.getI18NString("service.gui.AUTHENTICATION_WINDOW_TITLE"),
                JOptionPane.OK_CANCEL_OPTION);
        };

        try
        {
            if (SwingUtilities.isEventDispatchThread())
                ask.run();
            else
                SwingUtilities.invokeAndWait(ask);
        }
        catch (Exception e)
        {
            logger.error("Failed to ask for the password", e);
        }

        if (answer[0] != JOptionPane.OK_OPTION)
        {
            logger.user("Password not given for " + realm);
            return null;
        }
        defaultValues.setPassword(passwordField.getPassword());
        return defaultValues;
    }

    @Override
    public Chat getChat(String smsNumber)
    {
        return getChatWindowManager().getSmsChat(smsNumber, true);
    }

    @Override
    public Chat getChat(Contact contact)
    {
        return getChatWindowManager().getContactChat(contact, true);
    }

    @Override
    public Chat getChat(Contact contact, String smsNumber)
    {
        return smsNumber != null ? getChat(smsNumber) : getChat(contact);
    }

    /**
     * The room's history is not put in its chat: it shows in its history
     * window.
     */
    @Override
    public Chat getChat(ChatRoom chatRoom, boolean create, boolean requestHistory)
    {
        return getConferenceChatManager().getMultiChat(chatRoom, create);
    }

    @Override
    public MetaContact getChatContact(Chat chat)
    {
        return getChatWindowManager().getChatContact(chat);
    }

    @Override
    public Chat getCurrentChat()
    {
        return getChatWindowManager().getCurrentChat();
    }

    /**
     * Opens the chat with the first participant (one-to-one chats only).
     */
    @Override
    public void startChat(String[] participants)
    {
        if (participants != null && participants.length > 0)
        {
            getChatWindowManager().startChat(participants[0]);
        }
    }

    @Override
    public void startGroupChat(String chatRoomUid, boolean isClosed, String chatRoomSubject)
    {
        logger.info("Group chat " + chatRoomSubject);
        getConferenceChatManager().startGroupChat(chatRoomUid, isClosed);
    }

    @Override
    public ConferenceChatManager getConferenceChatManager()
    {
        return getChatWindowManager().getConferenceChatManager();
    }

    @Override
    public synchronized ChatWindowManager getChatWindowManager()
    {
        if (chatWindowManager == null)
        {
            chatWindowManager = new ChatWindowManager();
        }
        return chatWindowManager;
    }

    @Override
    public HistoryWindowManager getHistoryWindowManager()
    {
        return historyWindowManager;
    }

    /**
     * Calls the first participant (one-to-one calls only).
     */
    @Override
    public void createCall(Reformatting reformatNeeded, String... participants)
    {
        if (participants != null && participants.length > 0)
        {
            CallManager.createCall(participants[0], reformatNeeded);
        }
    }

    @Override
    public void hangupCall(Call call)
    {
        CallManager.hangupCall(call);
    }

    @Override
    public Collection<Call> getInProgressCalls()
    {
        return CallManager.getInProgressCalls();
    }

    /**
     * Also closes the chats.
     */
    @Override
    public void dispose()
    {
        super.dispose();
        synchronized (this)
        {
            if (chatWindowManager != null)
            {
                chatWindowManager.dispose();
            }
        }
    }

    @Override
    public WizardContainer getAccountRegWizardContainer()
    {
        logger.warn("No account wizard");
        return null;
    }

    @Override
    public JDialog createViewGroupContactDialog(Contact groupContact)
    {
        return new ViewGroupContactDialog(groupContact);
    }

    @Override
    public JDialog createEditGroupContactDialog(Contact groupContact,
                                                String defaultDisplayName,
                                                Set<MetaContact> preSelectedContacts,
                                                boolean showViewOnCancel)
    {
        return new EditGroupContactDialog(
            groupContact, defaultDisplayName, preSelectedContacts, showViewOnCancel);
    }

    @Override
    public JDialog createContactWithNumberSelectDialog(Window parent,
                                                       String title,
                                                       Consumer<UIContact> callback)
    {
        return new ContactWithNumberSelectDialog(parent, title, callback);
    }
}
