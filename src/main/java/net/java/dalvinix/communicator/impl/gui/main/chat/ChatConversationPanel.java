package net.java.dalvinix.communicator.impl.gui.main.chat;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JEditorPane;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommScrollPane;

/**
 * The conversation of a chat: the messages sent and received, newest at the
 * bottom.
 */
public class ChatConversationPanel
    extends SIPCommScrollPane
{
    private static final long serialVersionUID = 0L;

    /**
     * A message the user sent.
     */
    public static final String OUTGOING_MESSAGE = "outgoing";

    /**
     * A message the other side sent.
     */
    public static final String INCOMING_MESSAGE = "incoming";

    /**
     * A message of the program about the chat (e.g. a failed delivery).
     */
    public static final String SYSTEM_MESSAGE = "system";

    /**
     * Shows the conversation as HTML.
     */
    private final JEditorPane chatTextPane = new JEditorPane("text/html", "");

    /**
     * The HTML of the messages shown, in order.
     */
    private final StringBuilder messagesHtml = new StringBuilder();

    /**
     * The text of the messages shown, by message ID.
     */
    private final Map<String, String> messageContents = new LinkedHashMap<>();

    /**
     * The ID of the last message shown.
     */
    private String mLastMessageUID;

    /**
     * Makes an empty conversation.
     */
    public ChatConversationPanel()
    {
        chatTextPane.setEditable(false);
        setViewportView(chatTextPane);
    }

    /**
     * Shows a message at the bottom of the conversation.
     *
     * @param name the name of who wrote it
     * @param date when it was written
     * @param messageType OUTGOING_MESSAGE, INCOMING_MESSAGE or SYSTEM_MESSAGE
     * @param message the text
     * @param messageUID the message's ID, or null
     */
    public synchronized void appendMessage(String name, Date date, String messageType,
                                           String message, String messageUID)
    {
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        messagesHtml.append("<div class=\"").append(messageType).append("\">")
            .append("<b>").append(escape(name)).append("</b> <i>").append(time)
            .append("</i><br>").append(escape(message).replace("\n", "<br>"))
            .append("</div>");
        if (messageUID != null)
        {
            messageContents.put(messageUID, message);
            mLastMessageUID = messageUID;
        }
        chatTextPane.setText("<html><body>" + messagesHtml + "</body></html>");
        chatTextPane.setCaretPosition(chatTextPane.getDocument().getLength());
    }

    /**
     * @param messageUID the ID of a message shown
     * @return its text, or null if no such message is shown
     */
    public synchronized String getMessageContents(String messageUID)
    {
        return messageContents.get(messageUID);
    }

    /**
     * @return the HTML of the conversation
     */
    public String getContent()
    {
        return chatTextPane.getText();
    }

    /**
     * @return the pane that shows the conversation
     */
    public JEditorPane getChatTextPane()
    {
        return chatTextPane;
    }

    /**
     * @param text plain text
     * @return the text with the HTML special characters escaped
     */
    private static String escape(String text)
    {
        if (text == null)
            return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }
}
