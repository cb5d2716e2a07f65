/*
 * Shows one chat panel at a time and serves as that panel's container, with currentChat as the
 * state every method shares. setCurrentChat swaps the panel into the content pane's centre and
 * repacks; setChatTitle and the focus listener act only on the panel currently shown.
 */
package net.java.dalvinix.communicator.impl.gui.main.chat;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;

/**
 * The window of a chat. Its chat's new-message notifications stop when it
 * gets the focus; closing it closes the chat.
 */
public class ChatWindow
    extends SIPCommFrame
    implements ChatContainer
{
    private static final long serialVersionUID = 0L;

    /**
     * The manager told when the window closes.
     */
    private final ChatWindowManager chatWindowManager;

    /**
     * The chat panel shown.
     */
    private ChatPanel currentChat;

    /**
     * @param chatWindowManager the manager told when the window closes
     */
    public ChatWindow(ChatWindowManager chatWindowManager)
    {
        super(false);
        this.chatWindowManager = chatWindowManager;
        getContentPane().setLayout(new BorderLayout());
        setPreferredSize(new Dimension(450, 420));
        addWindowFocusListener(new WindowAdapter()
        {
            @Override
            public void windowGainedFocus(WindowEvent e)
            {
                // Focus can arrive before any chat is set.
                if (currentChat != null)
                {
                    // False, since this window has just gained the focus.
                    currentChat.clearNewMessageNotifications(false);
                }
            }
        });
    }

    @Override
    public Window getFrame()
    {
        return this;
    }

    @Override
    public void setCurrentChat(ChatPanel chatPanel)
    {
        if (currentChat != null)
        {
            // Without this the previous panel would stay a child of the content pane.
            getContentPane().remove(currentChat);
        }
        currentChat = chatPanel;
        getContentPane().add(chatPanel, BorderLayout.CENTER);
        pack();
    }

    @Override
    public ChatPanel getCurrentChat()
    {
        return currentChat;
    }

    @Override
    public void setChatTitle(ChatPanel chatPanel, String title)
    {
        // A title for a panel not shown is dropped, not kept for later.
        if (chatPanel == currentChat)
        {
            setTitle(title);
        }
    }

    @Override
    protected void close(boolean isEscaped)
    {
        if (currentChat != null)
        {
            // This branch does not call dispose; the manager is left to close the window.
            chatWindowManager.closeChat(currentChat);
        }
        else
        {
            dispose();
        }
    }
}
