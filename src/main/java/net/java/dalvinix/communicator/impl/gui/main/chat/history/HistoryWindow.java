/*
 * Shows the stored messages of one chat in its own window. The constructor turns the descriptor
 * into a thread ID and a display name: a meta contact gives its IM contact's address and display
 * name, a chat room gives its identifier and its subject, and anything else is taken as a String
 * used for both. It then asks the message history service for that thread's messages and adds each
 * to a conversation panel as incoming or outgoing. Closing tells the HistoryWindowManager to drop
 * the entry keyed by this same descriptor, then disposes the window.
 */
package net.java.dalvinix.communicator.impl.gui.main.chat.history;

import java.awt.Dimension;
import java.util.Date;
import java.util.List;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatConversationPanel;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * The history of one chat (with a meta contact's IM contact, an SMS number or
 * a chat room): every message the message history holds for it, oldest first.
 */
public class HistoryWindow
    extends SIPCommFrame
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(HistoryWindow.class);

    /**
     * What the history is with.
     */
    private final Object descriptor;

    /**
     * The manager told when the window closes.
     */
    private final HistoryWindowManager historyWindowManager;

    /**
     * @param descriptor what the history is with: a meta contact, an SMS
     * number or a chat room
     * @param historyWindowManager the manager told when the window closes
     */
    public HistoryWindow(Object descriptor, HistoryWindowManager historyWindowManager)
    {
        super(false);
        this.descriptor = descriptor;
        this.historyWindowManager = historyWindowManager;

        String threadId;
        String name;
        if (descriptor instanceof MetaContact)
        {
            MetaContact metaContact = (MetaContact) descriptor;
            Contact imContact = metaContact.getIMContact();
            // A meta contact with no IM contact leaves threadId null, so no history is looked up
            // and the empty-history notice is shown.
            threadId = imContact == null ? null : imContact.getAddress();
            name = metaContact.getDisplayName();
        }
        else if (descriptor instanceof ChatRoom)
        {
            ChatRoom chatRoom = (ChatRoom) descriptor;
            threadId = chatRoom.getIdentifier();
            // A null or empty subject falls back to the identifier, so a room with subject "" is
            // titled by its identifier.
            name = chatRoom.getSubject() == null || chatRoom.getSubject().isEmpty()
                ? threadId : chatRoom.getSubject();
        }
        else
        {
            // Any descriptor that is neither a meta contact nor a chat room must be a String;
            // another type throws ClassCastException here.
            threadId = (String) descriptor;
            name = threadId;
        }

        ResourceManagementService resources = GuiActivator.getResources();
        setTitle(resources.getI18NString("service.gui.HISTORY") + " - " + name);
        ChatConversationPanel conversation = new ChatConversationPanel();
        getContentPane().add(conversation);
        setPreferredSize(new Dimension(450, 420));

        MessageHistoryService history = GuiActivator.getMessageHistoryService();
        // Integer.MAX_VALUE as the count asks for every message of the thread; with no history
        // service or no thread ID the list is empty.
        List<MessageEvent> messages = history == null || threadId == null
            ? List.of() : history.findLastForThread(threadId, Integer.MAX_VALUE);
        logger.info("History of " + threadId + ": " + messages.size() + " messages");
        if (messages.isEmpty())
        {
            // With no messages, a single system message dated now shows the localized
            // empty-history text.
            conversation.appendMessage("", new Date(),
                ChatConversationPanel.SYSTEM_MESSAGE,
                resources.getI18NString("service.gui.HISTORY_EMPTY"), null);
        }
        for (MessageEvent message : messages)
        {
            // Delivered events, whether one-to-one or in a room, are the user's own messages and
            // are drawn as outgoing.
            boolean isOwn = message instanceof MessageDeliveredEvent
                            || message instanceof ChatRoomMessageDeliveredEvent;
            ChatRoomMember member = message instanceof ChatRoomMessageReceivedEvent
                ? ((ChatRoomMessageReceivedEvent) message).getSourceChatRoomMember() : null;
            // Own messages are labelled with the localized "me" string, room messages with the
            // member's name, and anything else, including a room message with no member, with the
            // chat's name.
            String from = isOwn ? resources.getI18NString("service.gui.ME")
                : member != null ? member.getName() : name;
            conversation.appendMessage(from, message.getTimestamp(),
                isOwn ? ChatConversationPanel.OUTGOING_MESSAGE
                      : ChatConversationPanel.INCOMING_MESSAGE,
                message.getContent(), message.getUID());
        }
        pack();
    }

    @Override
    protected void close(boolean isEscaped)
    {
        // Removing the map entry before disposing makes the next displayHistory for this
        // descriptor build a new window instead of returning this disposed one.
        historyWindowManager.removeHistoryWindow(descriptor);
        dispose();
    }
}
