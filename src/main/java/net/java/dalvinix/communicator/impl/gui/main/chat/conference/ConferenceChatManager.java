package net.java.dalvinix.communicator.impl.gui.main.chat.conference;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatPanel;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatWindowManager;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomCreatedListener;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageListener;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomPropertyChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomPropertyChangeListener;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Follows the user's group chats (chat rooms): it listens to the rooms of
 * each provider's multi-user chat, so that a message in a room opens (or
 * updates) the room's chat window, a change of its subject or members
 * updates the window, and opens group chats asked for by name.
 * It also shows the windows that make a group chat, invite to it, change its
 * subject, remove a member and leave it.
 */
public class ConferenceChatManager
    implements ChatRoomMessageListener, ChatRoomCreatedListener, ChatRoomPropertyChangeListener
{
    private static final Logger logger = Logger.getLogger(ConferenceChatManager.class);

    /**
     * Holds the chat windows, the rooms' among them.
     */
    private final ChatWindowManager chatWindowManager;

    /**
     * The multi-user chats of the providers.
     */
    private final List<OperationSetMultiUserChat> multiUserChats = new CopyOnWriteArrayList<>();

    /**
     * @param chatWindowManager holds the chat windows
     */
    public ConferenceChatManager(ChatWindowManager chatWindowManager)
    {
        this.chatWindowManager = chatWindowManager;
    }

    /**
     * Listens to the rooms of a provider, those joined now and later.
     *
     * @param provider a protocol provider
     */
    public void addProvider(ProtocolProviderService provider)
    {
        OperationSetMultiUserChat muc = provider.getOperationSet(OperationSetMultiUserChat.class);
        if (muc != null)
        {
            multiUserChats.add(muc);
            muc.addChatRoomCreatedListener(this);
            for (ChatRoom chatRoom : muc.getCurrentlyJoinedChatRooms())
            {
                chatRoomCreated(chatRoom);
            }
        }
    }

    /**
     * Stops listening to the rooms of a provider.
     *
     * @param provider a protocol provider
     */
    public void removeProvider(ProtocolProviderService provider)
    {
        OperationSetMultiUserChat muc = provider.getOperationSet(OperationSetMultiUserChat.class);
        if (muc != null)
        {
            multiUserChats.remove(muc);
            muc.removeChatRoomCreatedListener(this);
            for (ChatRoom chatRoom : muc.getCurrentlyJoinedChatRooms())
            {
                chatRoom.removeMessageListener(this);
                chatRoom.removePropertyChangeListener(this);
            }
        }
    }

    @Override
    public void chatRoomCreated(ChatRoom chatRoom)
    {
        chatRoom.removeMessageListener(this);
        chatRoom.addMessageListener(this);
        chatRoom.removePropertyChangeListener(this);
        chatRoom.addPropertyChangeListener(this);
    }

    /**
     * Shows the room's subject and members as they are now in its chat, if
     * it has one.
     */
    @Override
    public void chatRoomPropertyChanged(ChatRoomPropertyChangeEvent evt)
    {
        SwingUtilities.invokeLater(() ->
        {
            ChatPanel chatPanel = getMultiChat(evt.getSourceChatRoom(), false);
            if (chatPanel != null)
            {
                chatPanel.setChatSession(chatPanel.getChatSession());
            }
        });
    }

    /**
     * @param chatRoom a chat room
     * @param create whether to make its chat if there is none
     * @return the chat of the room, or null
     */
    public ChatPanel getMultiChat(ChatRoom chatRoom, boolean create)
    {
        return chatWindowManager.getRoomChat(chatRoom, create);
    }

    /**
     * Opens the chat of a room of a provider and brings it to the front.
     *
     * @param chatRoomUid the ID of the room
     * @param isClosed whether the user has left the group chat: it is shown,
     * but nothing can be written to it
     * @return the chat, or null if no provider has such a room
     */
    public ChatPanel startGroupChat(String chatRoomUid, boolean isClosed)
    {
        ChatRoom chatRoom = null;
        for (OperationSetMultiUserChat muc : multiUserChats)
        {
            chatRoom = muc.findRoom(chatRoomUid);
            if (chatRoom != null)
                break;
        }
        if (chatRoom == null)
        {
            logger.warn("No chat room " + chatRoomUid);
            return null;
        }

        chatRoomCreated(chatRoom);
        ChatPanel chatPanel = getMultiChat(chatRoom, true);
        chatPanel.getChatWritePanel().getEditorPane().setEditable(!isClosed);
        chatWindowManager.openChat(chatPanel, true);
        return chatPanel;
    }

    /**
     * Shows a message of a member in the room's chat, opening it (without
     * taking the focus) if needed, with the members as they are now.
     */
    @Override
    public void messageReceived(ChatRoomMessageReceivedEvent evt)
    {
        SwingUtilities.invokeLater(() ->
        {
            ChatPanel chatPanel = getMultiChat(evt.getSourceChatRoom(), true);
            chatPanel.setChatSession(chatPanel.getChatSession());
            ChatRoomMember from = evt.getSourceChatRoomMember();
            chatPanel.addIncomingMessage(from == null ? "" : from.getName(),
                evt.getTimestamp(), evt.getContent(), evt.getUID());
            chatWindowManager.openChat(chatPanel, false);
        });
    }

    /**
     * Shows a message the user sent in the room's chat.
     */
    @Override
    public void messageDelivered(ChatRoomMessageDeliveredEvent evt)
    {
        SwingUtilities.invokeLater(() ->
        {
            ChatPanel chatPanel = getMultiChat(evt.getSourceChatRoom(), false);
            if (chatPanel != null)
            {
                chatPanel.addOutgoingMessage(evt.getTimestamp(), evt.getContent(), evt.getUID());
            }
        });
    }

    /**
     * Tells the room's chat a message could not be sent.
     */
    @Override
    public void messageDeliveryFailed(ChatRoomMessageDeliveryFailedEvent evt)
    {
        logger.warn("Group message delivery failed: " + evt);
        SwingUtilities.invokeLater(() ->
        {
            ChatPanel chatPanel = getMultiChat(evt.getSourceChatRoom(), false);
            if (chatPanel != null)
            {
                chatPanel.addSystemMessage(GuiActivator.getResources().getI18NString(
                    "service.gui.MSG_DELIVERY_FAILURE"));
            }
        });
    }

    /**
     * Shows the window that makes a new group chat.
     */
    public void showNewGroupChatWindow()
    {
        SwingUtilities.invokeLater(() -> new GroupChatContactsDialog(null).setVisible(true));
    }

    /**
     * Shows the window that invites contacts to a room.
     *
     * @param chatRoom the room
     */
    public void showAddChatParticipantsDialog(ChatRoom chatRoom)
    {
        SwingUtilities.invokeLater(() -> new GroupChatContactsDialog(chatRoom).setVisible(true));
    }

    /**
     * Asks for a new subject of a room and sets it.
     *
     * @param chatRoom the room
     */
    public void showUpdateGroupChatSubjectWindow(ChatRoom chatRoom)
    {
        SwingUtilities.invokeLater(() ->
        {
            Object subject = JOptionPane.showInputDialog(null,
                GuiActivator.getResources().getI18NString("service.gui.chat.SUBJECT"),
                GuiActivator.getResources().getI18NString("service.gui.chat.UPDATE_SUBJECT"),
                JOptionPane.PLAIN_MESSAGE, null, null, chatRoom.getSubject());
            if (subject != null && !subject.equals(chatRoom.getSubject()))
            {
                runInBackground("GroupChatSubject",
                    () -> chatRoom.setSubject(subject.toString().trim()));
            }
        });
    }

    /**
     * Asks the user to confirm removing a member from its room, and removes it.
     *
     * @param metaContact the member's contact, or null
     * @param member the member
     */
    public void showRemoveDialog(MetaContact metaContact, ChatRoomMember member)
    {
        confirm("service.gui.chat.REMOVE_PARTICIPANT",
            (metaContact == null) ? member.getName() : metaContact.getDisplayName(),
            () -> member.getChatRoom().kickParticipant(member, null));
    }

    /**
     * Asks the user to confirm leaving a room, and leaves it.
     *
     * @param chatRoom the room
     */
    public void showLeaveDialog(ChatRoom chatRoom)
    {
        confirm("service.gui.chat.LEAVE_GROUP_CHAT",
            Objects.toString(chatRoom.getSubject(), chatRoom.getIdentifier()), chatRoom::leave);
    }

    /**
     * Asks the user to confirm (title: the key's string; text: the key's
     * "_TEXT" string naming what is acted on), then acts.
     */
    private static void confirm(String key, String name, RoomAction action)
    {
        SwingUtilities.invokeLater(() ->
        {
            if (JOptionPane.showConfirmDialog(null,
                    GuiActivator.getResources().getI18NString(key + "_TEXT", new String[] {name}),
                    GuiActivator.getResources().getI18NString(key),
                    JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)
            {
                runInBackground(key, action);
            }
        });
    }

    /**
     * Something done to a room over the network.
     */
    interface RoomAction
    {
        void run() throws Exception;
    }

    /**
     * Acts on a room away from the event thread; a failure is logged and
     * shown.
     *
     * @param name the name of the thread
     * @param action what is done
     */
    static void runInBackground(String name, RoomAction action)
    {
        new Thread(() ->
        {
            try
            {
                action.run();
            }
            catch (Exception e)
            {
                logger.error(name + " failed", e);
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                    GuiActivator.getResources().getI18NString("service.gui.chat.GROUP_CHAT_FAILED"),
                    GuiActivator.getResources().getI18NString("service.gui.ERROR"),
                    JOptionPane.ERROR_MESSAGE));
            }
        }, name).start();
    }
}
