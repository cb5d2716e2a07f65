package net.java.dalvinix.communicator.impl.gui.main.chat;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.Chat;
import net.java.dalvinix.communicator.service.notification.NotificationData;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications.TypingState;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * One chat: the conversation above, the area where the user writes below,
 * and a send button. It talks to the other side through its chat session.
 */
public class ChatPanel
    extends JPanel
    implements Chat
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(ChatPanel.class);

    /**
     * The notification event of a new message.
     */
    public static final String INCOMING_MESSAGE_EVENT = "IncomingMessage";

    /**
     * The notification extra that names what a message notification is for:
     * a protocol contact, an SMS number, or a list of SMS numbers.
     */
    public static final String MESSAGE_NOTIFICATION_TAG_EXTRA = "MessageNotification.tag";

    /**
     * The container that shows this panel.
     */
    private final ChatContainer chatContainer;

    /**
     * Whether the chat has several participants (they are listed beside the
     * conversation).
     */
    private final boolean isGroupChat;

    /**
     * The messages sent and received.
     */
    private final ChatConversationPanel conversationPanel;

    /**
     * Where the user writes.
     */
    private final ChatWritePanel writePanel;

    /**
     * Sends what the user wrote.
     */
    private final JButton sendButton;

    /**
     * Tells whether the other side is typing.
     */
    private final JLabel typingLabel = new JLabel(" ");

    /**
     * Lists the participants of a group chat.
     */
    private final JList<String> participantsList = new JList<>();

    /**
     * The session this panel talks to.
     */
    private ChatSession chatSession;

    /**
     * @param chatContainer the container that shows this panel
     * @param isGroupChat whether the chat has several participants
     */
    public ChatPanel(ChatContainer chatContainer, boolean isGroupChat)
    {
        super(new BorderLayout());
        this.chatContainer = chatContainer;
        this.isGroupChat = isGroupChat;

        conversationPanel = new ChatConversationPanel();
        conversationPanel.getVerticalScrollBar().setUnitIncrement(30);
        writePanel = new ChatWritePanel(this);

        JSplitPane splitPane =
            new JSplitPane(JSplitPane.VERTICAL_SPLIT, conversationPanel, writePanel);
        splitPane.setResizeWeight(0.8);
        add(splitPane, BorderLayout.CENTER);

        ResourceManagementService resources = GuiActivator.getResources();
        sendButton = new JButton(resources == null ? null
            : resources.getI18NString("service.gui.SEND"));
        sendButton.addActionListener(e -> sendInstantMessage());

        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        southPanel.add(typingLabel, BorderLayout.CENTER);
        southPanel.add(sendButton, BorderLayout.EAST);
        add(southPanel, BorderLayout.SOUTH);

        if (isGroupChat)
        {
            add(new JScrollPane(participantsList), BorderLayout.EAST);
        }
    }

    /**
     * Sets the session this panel talks to, and shows its name.
     *
     * @param chatSession the session
     */
    public void setChatSession(ChatSession chatSession)
    {
        this.chatSession = chatSession;
        chatContainer.setChatTitle(this, chatSession.getChatName());
        if (isGroupChat)
        {
            participantsList.setListData(chatSession.getParticipants().stream()
                .map(ChatContact::getName).toArray(String[]::new));
        }
    }

    /**
     * @return the session this panel talks to, or null
     */
    public ChatSession getChatSession()
    {
        return chatSession;
    }

    /**
     * @return the conversation shown
     */
    public ChatConversationPanel getChatConversationPanel()
    {
        return conversationPanel;
    }

    /**
     * @return the panel where the user writes
     */
    public ChatWritePanel getChatWritePanel()
    {
        return writePanel;
    }

    /**
     * @return the container that shows this panel
     */
    public ChatContainer getChatContainer()
    {
        return chatContainer;
    }

    /**
     * @return the window that shows this panel
     */
    public Window getConversationContainerWindow()
    {
        return chatContainer.getFrame();
    }

    /**
     * Sends what the user wrote through the session's current transport,
     * empties the write area and tells the other side the user stopped
     * typing. The message is shown once its delivery is reported.
     */
    public void sendInstantMessage()
    {
        String text = writePanel.getText();
        if (text == null || text.trim().isEmpty() || chatSession == null)
            return;

        ChatTransport transport = chatSession.getCurrentChatTransport();
        List<ChatContact<?>> participants = chatSession.getParticipants();
        if (transport == null || participants.isEmpty())
        {
            logger.warn("No one to send the message to in " + chatSession.getChatName());
            addSystemMessage(getI18NString("service.gui.MSG_SEND_CONNECTION_PROBLEM"));
            return;
        }

        writePanel.clearWriteArea();
        try
        {
            logger.user("Sending a message to " + participants.size() + " participant(s)");
            transport.sendInstantMessage(text);
        }
        catch (RuntimeException e)
        {
            logger.error("Failed to send a message", e);
            addSystemMessage(getI18NString("service.gui.MSG_DELIVERY_FAILURE"));
        }
        writePanel.updateTypingState(TypingState.NOT_TYPING);
    }

    /**
     * Shows a message the other side sent.
     *
     * @param name who sent it
     * @param date when
     * @param message the text
     * @param messageUID its ID
     */
    public void addIncomingMessage(String name, Date date, String message, String messageUID)
    {
        typingLabel.setText(" ");
        conversationPanel.appendMessage(name, date,
            ChatConversationPanel.INCOMING_MESSAGE, message, messageUID);
    }

    /**
     * Shows a message the user sent.
     *
     * @param date when it was sent
     * @param message the text
     * @param messageUID its ID
     */
    public void addOutgoingMessage(Date date, String message, String messageUID)
    {
        conversationPanel.appendMessage(getI18NString("service.gui.ME"), date,
            ChatConversationPanel.OUTGOING_MESSAGE, message, messageUID);
    }

    /**
     * Shows a message of the program about the chat.
     *
     * @param message the text
     */
    public void addSystemMessage(String message)
    {
        conversationPanel.appendMessage("", new Date(),
            ChatConversationPanel.SYSTEM_MESSAGE, message, null);
    }

    /**
     * Shows whether the other side is typing.
     *
     * @param name the other side's name
     * @param typingState its typing state
     */
    public void setContactTypingState(String name, TypingState typingState)
    {
        String text = " ";
        if (typingState == TypingState.TYPING)
        {
            text = getI18NString("service.gui.CONTACT_TYPING", name);
        }
        else if (typingState == TypingState.PAUSED)
        {
            text = getI18NString("service.gui.CONTACT_PAUSED_TYPING", name);
        }
        typingLabel.setText(text);
    }

    /**
     * Stops the notifications of new messages in this chat: for an SMS chat
     * those of its number; for a chat with a meta contact those of its IM
     * contact and, where SMS is on, those of its SMS numbers.
     *
     * @param onlyIfFocused whether to do so only if the chat's window has
     * the focus
     */
    public void clearNewMessageNotifications(boolean onlyIfFocused)
    {
        if (onlyIfFocused && !getConversationContainerWindow().isFocused())
            return;

        NotificationService notificationService = GuiActivator.getNotificationService();
        if (notificationService == null || chatSession == null)
            return;

        if (chatSession instanceof SMSChatSession)
        {
            stopNotification(notificationService, chatSession.getChatName());
        }
        else if (chatSession instanceof MetaContactChatSession)
        {
            MetaContact metaContact = ((MetaContactChatSession) chatSession).getDescriptor();
            Contact imContact = metaContact.getIMContact();
            if (imContact != null)
            {
                stopNotification(notificationService, imContact);
            }

            if (ConfigurationUtils.isSmsEnabled())
            {
                Set<String> smsNumbers = metaContact.getSmsNumbers();
                if (smsNumbers != null && !smsNumbers.isEmpty())
                {
                    stopNotification(notificationService, new LinkedList<>(smsNumbers));
                }
            }
        }
    }

    /**
     * Stops the new-message notifications with a tag.
     */
    private static void stopNotification(NotificationService notificationService, Object tag)
    {
        Map<String, Object> extras = new HashMap<>();
        extras.put(MESSAGE_NOTIFICATION_TAG_EXTRA, tag);
        notificationService.stopNotification(
            new NotificationData(INCOMING_MESSAGE_EVENT, null, null, null, extras));
    }

    @Override
    public void setMessage(String message)
    {
        writePanel.setText(message);
    }

    @Override
    public void sendButtonDoClick()
    {
        sendButton.doClick();
    }

    /**
     * Releases what the chat holds: tells the other side the user stopped
     * typing and closes the session.
     */
    public void dispose()
    {
        writePanel.dispose();
        if (chatSession != null)
        {
            chatSession.dispose();
        }
    }

    /**
     * @return the string of a key, with its parameters
     */
    private static String getI18NString(String key, String... params)
    {
        ResourceManagementService resources = GuiActivator.getResources();
        String text = resources == null ? null : resources.getI18NString(key, params);
        return text == null ? key : text;
    }
}
