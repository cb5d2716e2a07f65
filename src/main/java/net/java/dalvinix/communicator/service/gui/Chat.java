package net.java.dalvinix.communicator.service.gui;

/**
 * A chat shown in the chat window.
 */
public interface Chat
{
    /**
     * Whether the chat is shown.
     *
     * @return whether it is
     */
    boolean isVisible();

    /**
     * Puts a text in the box the user writes in.
     *
     * @param message the text
     */
    void setMessage(String message);

    /**
     * Sends what is in the box the user writes in, as the Send button does.
     */
    void sendButtonDoClick();
}
