package net.java.dalvinix.communicator.impl.gui.main.chat;

import java.awt.AWTKeyStroke;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;

import net.java.dalvinix.communicator.impl.gui.main.chat.menus.WritePanelRightButtonMenu;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommScrollPane;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications.TypingState;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Where the user writes a message. Enter sends it, Shift+Enter starts a new
 * line. While the user writes, the other side is told: typing, paused after
 * five seconds without a key, not typing once the text is gone or sent.
 */
public class ChatWritePanel
    extends javax.swing.JPanel
    implements ActionListener, KeyListener, DocumentListener
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(ChatWritePanel.class);

    /**
     * How long (ms) without a key before the user counts as paused.
     */
    private static final int PAUSED_TYPING_DELAY = 5000;

    /**
     * The name of the action that sends the message.
     */
    private static final String SEND_ACTION = "sendMessage";

    /**
     * The chat this panel writes to.
     */
    private final ChatPanel chatPanel;

    /**
     * The text area.
     */
    private final JEditorPane editorPane = new JEditorPane();

    /**
     * Fires when the user has not typed for a while.
     */
    final Timer mPausedTypingTimer;

    /**
     * Cut, copy and paste on a right click.
     */
    private final WritePanelRightButtonMenu rightButtonMenu;

    /**
     * The typing state last sent to the other side.
     */
    private TypingState typingState = TypingState.NOT_TYPING;

    /**
     * @param chatPanel the chat this panel writes to
     */
    public ChatWritePanel(ChatPanel chatPanel)
    {
        super(new GridLayout(1, 1));
        this.chatPanel = chatPanel;

        editorPane.getDocument().addDocumentListener(this);
        editorPane.addKeyListener(this);
        editorPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), SEND_ACTION);
        editorPane.getInputMap().put(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK),
            DefaultEditorKit.insertBreakAction);
        editorPane.getActionMap().put(SEND_ACTION, new AbstractAction()
        {
            private static final long serialVersionUID = 0L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                ChatWritePanel.this.chatPanel.sendInstantMessage();
            }
        });

        if (ConfigurationUtils.isAccessibilityMode())
        {
            // Tab leaves the text area instead of writing a tab.
            editorPane.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                Collections.singleton(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0)));
            editorPane.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                Collections.singleton(AWTKeyStroke.getAWTKeyStroke(
                    KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK)));
        }

        rightButtonMenu = new WritePanelRightButtonMenu(editorPane);
        editorPane.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                showMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                showMenu(e);
            }
        });

        SIPCommScrollPane scrollPane = new SIPCommScrollPane();
        scrollPane.setViewportView(editorPane);
        add(scrollPane);

        mPausedTypingTimer = new Timer(PAUSED_TYPING_DELAY, this);
        mPausedTypingTimer.setRepeats(false);
    }

    private void showMenu(MouseEvent e)
    {
        if (e.isPopupTrigger())
        {
            rightButtonMenu.show(editorPane, e.getX(), e.getY());
        }
    }

    /**
     * @return the text area
     */
    public JEditorPane getEditorPane()
    {
        return editorPane;
    }

    /**
     * @return what the user wrote, or null if it can't be read
     */
    public String getText()
    {
        Document document = editorPane.getDocument();
        try
        {
            return document.getText(0, document.getLength());
        }
        catch (BadLocationException e)
        {
            logger.error("Cannot read the message written", e);
            return null;
        }
    }

    /**
     * @return what the user wrote as HTML (special characters escaped, line
     * breaks kept), or null if it can't be read
     */
    public String getTextAsHtml()
    {
        String text = getText();
        return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\n", "<br>");
    }

    /**
     * Puts a text in the write area.
     *
     * @param text the text
     */
    public void setText(String text)
    {
        editorPane.setText(text);
    }

    /**
     * Empties the write area.
     */
    public void clearWriteArea()
    {
        editorPane.setText("");
    }

    /**
     * Sets the user's typing state and tells the other side when it changes
     * (where typing notifications are on). Typing (re)starts the pause timer;
     * the other states stop it.
     *
     * @param state the user's typing state
     */
    public void updateTypingState(TypingState state)
    {
        if (state == TypingState.TYPING)
        {
            mPausedTypingTimer.restart();
        }
        else
        {
            mPausedTypingTimer.stop();
        }

        if (state == typingState)
            return;
        typingState = state;

        if (!ConfigurationUtils.isSendTypingNotifications())
            return;
        ChatSession chatSession = chatPanel.getChatSession();
        ChatTransport transport =
            chatSession == null ? null : chatSession.getCurrentChatTransport();
        if (transport != null)
        {
            transport.sendTypingNotification(state);
        }
    }

    /**
     * Typing while there is text; not typing once the text is gone.
     */
    private void updateTypingStateFromText()
    {
        String text = getText();
        updateTypingState(text == null || text.isEmpty()
            ? TypingState.NOT_TYPING : TypingState.TYPING);
    }

    @Override
    public void keyTyped(KeyEvent e)
    {
        updateTypingStateFromText();
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
    }

    @Override
    public void insertUpdate(DocumentEvent e)
    {
        updateTypingStateFromText();
    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {
        updateTypingStateFromText();
    }

    @Override
    public void changedUpdate(DocumentEvent e)
    {
    }

    /**
     * The pause timer fired: the user paused typing.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == mPausedTypingTimer)
        {
            mPausedTypingTimer.stop();
            updateTypingState(TypingState.PAUSED);
        }
    }

    /**
     * Tells the other side the user stopped typing (even if the chat closes
     * while the user writes) and stops the pause timer.
     */
    public void dispose()
    {
        if (typingState == TypingState.TYPING || typingState == TypingState.PAUSED)
        {
            updateTypingState(TypingState.NOT_TYPING);
        }
        mPausedTypingTimer.stop();
        mPausedTypingTimer.removeActionListener(this);
    }
}
