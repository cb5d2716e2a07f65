package net.java.dalvinix.communicator.impl.gui.main.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.chat.conference.ChatRoomChatSession;
import net.java.dalvinix.communicator.impl.gui.main.chat.conference.ConferenceChatManager;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.Chat;
import net.java.dalvinix.communicator.service.gui.event.ChatListener;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.TypingNotificationEvent;
import net.java.dalvinix.communicator.service.protocol.event.TypingNotificationsListener;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * Opens, finds and closes the chat windows: one window per chat with a meta
 * contact, an SMS number or a chat room (whose messages its conference chat
 * manager follows). It listens to the messaging of every protocol
 * provider: a message received opens (or updates) the chat with its sender,
 * a message delivered shows in the chat it was sent from, and the other
 * side's typing state shows under its conversation.
 */
public class ChatWindowManager
    implements MessageListener, TypingNotificationsListener, ServiceListener
{
    private static final Logger logger = Logger.getLogger(ChatWindowManager.class);

    /**
     * The open chats, by what they are with (meta contact or SMS number).
     */
    private final Map<Object, ChatPanel> chats = new HashMap<>();

    /**
     * Told when a chat opens or closes.
     */
    private final List<ChatListener> chatListeners = new ArrayList<>();

    /**
     * The chat whose window last had the focus.
     */
    private ChatPanel currentChat;

    /**
     * Follows the chat rooms of the providers.
     */
    private final ConferenceChatManager conferenceChatManager = new ConferenceChatManager(this);

    /**
     * Starts listening to the messaging of the providers registered now and
     * later.
     */
    public ChatWindowManager()
    {
        BundleContext context = GuiActivator.bundleContext;
        if (context == null)
            return;

        context.addServiceListener(this);
        try
        {
            ServiceReference<?>[] references =
                context.getServiceReferences(ProtocolProviderService.class.getName(), null);
            if (references != null)
            {
                for (ServiceReference<?> reference : references)
                {
                    addProvider((ProtocolProviderService) context.getService(reference));
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            logger.error("Cannot look up the protocol providers", e);
        }
    }

    @Override
    public void serviceChanged(ServiceEvent event)
    {
        ServiceReference<?> reference = event.getServiceReference();
        Object service = GuiActivator.bundleContext.getService(reference);
        if (!(service instanceof ProtocolProviderService))
        {
            if (service != null)
                GuiActivator.bundleContext.ungetService(reference);
            return;
        }

        if (event.getType() == ServiceEvent.REGISTERED)
        {
            addProvider((ProtocolProviderService) service);
        }
        else
        {
            if (event.getType() == ServiceEvent.UNREGISTERING)
            {
                removeProvider((ProtocolProviderService) service);
            }
            GuiActivator.bundleContext.ungetService(reference);
        }
    }

    private void addProvider(ProtocolProviderService provider)
    {
        OperationSetBasicInstantMessaging im =
            provider.getOperationSet(OperationSetBasicInstantMessaging.class);
        if (im != null)
        {
            im.addMessageListener(this);
        }
        OperationSetTypingNotifications typing =
            provider.getOperationSet(OperationSetTypingNotifications.class);
        if (typing != null)
        {
            typing.addTypingNotificationsListener(this);
        }
        conferenceChatManager.addProvider(provider);
    }

    private void removeProvider(ProtocolProviderService provider)
    {
        OperationSetBasicInstantMessaging im =
            provider.getOperationSet(OperationSetBasicInstantMessaging.class);
        if (im != null)
        {
            im.removeMessageListener(this);
        }
        OperationSetTypingNotifications typing =
            provider.getOperationSet(OperationSetTypingNotifications.class);
        if (typing != null)
        {
            typing.removeTypingNotificationsListener(this);
        }
        conferenceChatManager.removeProvider(provider);
    }

    /**
     * @return the manager that follows the chat rooms
     */
    public ConferenceChatManager getConferenceChatManager()
    {
        return conferenceChatManager;
    }

    /**
     * @param metaContact a meta contact
     * @param create whether to make the chat if there is none
     * @return the chat with the meta contact, or null
     */
    public synchronized ChatPanel getContactChat(MetaContact metaContact, boolean create)
    {
        ChatPanel chatPanel = chats.get(metaContact);
        if (chatPanel == null && create)
        {
            chatPanel = createChat(metaContact, new MetaContactChatSession(metaContact), false);
        }
        return chatPanel;
    }

    /**
     * @param smsNumber an SMS number
     * @param create whether to make the chat if there is none
     * @return the chat with the number, or null
     */
    public synchronized ChatPanel getSmsChat(String smsNumber, boolean create)
    {
        ChatPanel chatPanel = chats.get(smsNumber);
        if (chatPanel == null && create)
        {
            chatPanel = createChat(smsNumber, new SMSChatSession(smsNumber), false);
        }
        return chatPanel;
    }

    /**
     * @param chatRoom a chat room
     * @param create whether to make the chat if there is none
     * @return the group chat in the room (its members listed beside it), or
     * null
     */
    public synchronized ChatPanel getRoomChat(ChatRoom chatRoom, boolean create)
    {
        ChatPanel chatPanel = chats.get(chatRoom);
        if (chatPanel == null && create)
        {
            chatPanel = createChat(chatRoom, new ChatRoomChatSession(chatRoom), true);
        }
        return chatPanel;
    }

    /**
     * @param contact a protocol contact
     * @param create whether to make the chat if there is none
     * @return the chat with the contact's meta contact, or null if it has
     * none
     */
    public ChatPanel getContactChat(Contact contact, boolean create)
    {
        MetaContactListService contactList = GuiActivator.getContactListService();
        MetaContact metaContact =
            contactList == null ? null : contactList.findMetaContactByContact(contact);
        return metaContact == null ? null : getContactChat(metaContact, create);
    }

    /**
     * Opens the chat with whoever an address names: the meta contact of a
     * protocol contact with that address, else the SMS number.
     *
     * @param address a contact address or a number
     * @return the chat opened, or null if no one is found
     */
    public ChatPanel startChat(String address)
    {
        MetaContactListService contactList = GuiActivator.getContactListService();
        MetaContact metaContact =
            contactList == null ? null : findMetaContact(contactList, address);

        ChatPanel chatPanel = metaContact != null
            ? getContactChat(metaContact, true)
            : address.matches("\\+?[0-9]+") ? getSmsChat(address, true) : null;
        if (chatPanel == null)
        {
            logger.warn("No one to chat with at " + address);
            return null;
        }
        openChat(chatPanel, true);
        return chatPanel;
    }

    /**
     * @return the meta contact with a protocol contact of that address, else
     * the one that serves that SMS number, else null
     */
    private static MetaContact findMetaContact(MetaContactListService contactList,
                                               String address)
    {
        for (MetaContact metaContact : contactList.getDisplayableContactList())
        {
            Iterator<Contact> contacts = metaContact.getContacts();
            while (contacts.hasNext())
            {
                if (address.equalsIgnoreCase(contacts.next().getAddress()))
                    return metaContact;
            }
        }
        return contactList.findMetaContactForSmsNumber(address);
    }

    private ChatPanel createChat(Object descriptor, ChatSession session, boolean isGroupChat)
    {
        ChatWindow chatWindow = new ChatWindow(this);
        ChatPanel chatPanel = new ChatPanel(chatWindow, isGroupChat);
        chatWindow.setCurrentChat(chatPanel);
        chatPanel.setChatSession(session);
        chats.put(descriptor, chatPanel);
        logger.info("Chat created with " + session.getChatName());

        for (ChatListener listener : getChatListeners())
        {
            listener.chatCreated(chatPanel);
        }
        return chatPanel;
    }

    /**
     * Shows the window of a chat.
     *
     * @param chatPanel the chat
     * @param setSelected whether to bring it to the front and focus it
     */
    public void openChat(ChatPanel chatPanel, boolean setSelected)
    {
        runOnEventThread(() ->
        {
            ChatContainer container = chatPanel.getChatContainer();
            java.awt.Window window = container.getFrame();
            if (!window.isVisible())
            {
                window.setFocusableWindowState(setSelected);
                window.setVisible(true);
                window.setFocusableWindowState(true);
            }
            if (setSelected)
            {
                window.toFront();
                chatPanel.getChatWritePanel().getEditorPane().requestFocusInWindow();
                synchronized (ChatWindowManager.this)
                {
                    if (chats.containsValue(chatPanel))
                    {
                        currentChat = chatPanel;
                    }
                }
            }
        });
    }

    /**
     * Closes a chat and its window.
     *
     * @param chatPanel the chat
     */
    public void closeChat(ChatPanel chatPanel)
    {
        synchronized (this)
        {
            chats.values().remove(chatPanel);
            if (currentChat == chatPanel)
            {
                currentChat = null;
            }
        }
        chatPanel.dispose();
        chatPanel.getChatContainer().getFrame().dispose();
        for (ChatListener listener : getChatListeners())
        {
            listener.chatClosed(chatPanel);
        }
    }

    /**
     * @return the open chats
     */
    public synchronized List<ChatPanel> getAllChats()
    {
        return new ArrayList<>(chats.values());
    }

    /**
     * @return the chat last brought to the front, or null
     */
    public synchronized ChatPanel getCurrentChat()
    {
        return currentChat;
    }

    /**
     * @param chat a chat
     * @return the meta contact it is with, or null
     */
    public MetaContact getChatContact(Chat chat)
    {
        if (chat instanceof ChatPanel
            && ((ChatPanel) chat).getChatSession() instanceof MetaContactChatSession)
        {
            return ((MetaContactChatSession) ((ChatPanel) chat).getChatSession()).getDescriptor();
        }
        return null;
    }

    /**
     * @param listener told when a chat opens or closes
     */
    public void addChatListener(ChatListener listener)
    {
        synchronized (chatListeners)
        {
            if (!chatListeners.contains(listener))
                chatListeners.add(listener);
        }
    }

    /**
     * @param listener no longer told when a chat opens or closes
     */
    public void removeChatListener(ChatListener listener)
    {
        synchronized (chatListeners)
        {
            chatListeners.remove(listener);
        }
    }

    private List<ChatListener> getChatListeners()
    {
        synchronized (chatListeners)
        {
            return new ArrayList<>(chatListeners);
        }
    }

    /**
     * Shows a message received in the chat with its sender, opening it
     * (without taking the focus) if needed.
     */
    @Override
    public void messageReceived(MessageReceivedEvent evt)
    {
        Contact from = evt.getPeerContact();
        runOnEventThread(() ->
        {
            ChatPanel chatPanel = getContactChat(from, true);
            if (chatPanel == null)
            {
                logger.warn("Message from a contact not in the contact list: "
                    + (from == null ? null : from.getAddress()));
                return;
            }
            chatPanel.addIncomingMessage(from.getDisplayName(), evt.getTimestamp(),
                evt.getSourceMessage().getContent(), evt.getUID());
            openChat(chatPanel, false);
        });
    }

    /**
     * Shows a message the user sent in the chat it was sent from.
     */
    @Override
    public void messageDelivered(MessageDeliveredEvent evt)
    {
        runOnEventThread(() ->
        {
            ChatPanel chatPanel = getContactChat(evt.getPeerContact(), false);
            if (chatPanel != null)
            {
                chatPanel.addOutgoingMessage(evt.getTimestamp(),
                    evt.getSourceMessage().getContent(), evt.getUID());
            }
        });
    }

    /**
     * Tells the chat a message could not be sent.
     */
    @Override
    public void messageDeliveryFailed(MessageDeliveryFailedEvent evt)
    {
        logger.warn("Message delivery failed: " + evt);
        runOnEventThread(() ->
        {
            ChatPanel chatPanel = getContactChat(evt.getDestinationContact(), false);
            if (chatPanel != null)
            {
                chatPanel.addSystemMessage(GuiActivator.getResources().getI18NString(
                    "service.gui.MSG_DELIVERY_FAILURE"));
            }
        });
    }

    /**
     * Shows the other side's typing state in its chat, if open.
     */
    @Override
    public void typingNotificationReceived(TypingNotificationEvent event)
    {
        Contact from = event.getSourceContact();
        runOnEventThread(() ->
        {
            ChatPanel chatPanel = getContactChat(from, false);
            if (chatPanel != null)
            {
                chatPanel.setContactTypingState(from.getDisplayName(), event.getTypingState());
            }
        });
    }

    private static void runOnEventThread(Runnable task)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            task.run();
        }
        else
        {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Stops listening to the providers and closes every chat.
     */
    public void dispose()
    {
        if (GuiActivator.bundleContext != null)
        {
            GuiActivator.bundleContext.removeServiceListener(this);
        }
        for (ChatPanel chatPanel : getAllChats())
        {
            closeChat(chatPanel);
        }
    }
}
