package net.java.dalvinix.communicator.service.gui;

/**
 * Shows simple message and confirmation dialogs.
 */
public interface PopupDialog
{
    /** An error message. */
    int ERROR_MESSAGE = 0;

    /** An information message. */
    int INFORMATION_MESSAGE = 1;

    /** A warning. */
    int WARNING_MESSAGE = 2;

    /** A question. */
    int QUESTION_MESSAGE = 3;

    /** A message with no icon. */
    int PLAIN_MESSAGE = -1;

    /** Yes and No buttons. */
    int YES_NO_OPTION = 0;

    /** OK and Cancel buttons. */
    int OK_CANCEL_OPTION = 2;

    /** The Yes or OK button was pressed. */
    int YES_OK_OPTION = 0;

    /**
     * Shows an information message.
     *
     * @param message the message
     */
    void showMessagePopupDialog(Object message);

    /**
     * Shows a message.
     *
     * @param message the message
     * @param title the title
     * @param messageType one of the _MESSAGE constants
     */
    void showMessagePopupDialog(Object message, String title, int messageType);

    /**
     * Asks the user to confirm.
     *
     * @param message the message
     * @param title the title
     * @param optionType one of the _OPTION constants
     * @return the button pressed, YES_OK_OPTION for Yes or OK
     */
    int showConfirmPopupDialog(Object message, String title, int optionType);
}
