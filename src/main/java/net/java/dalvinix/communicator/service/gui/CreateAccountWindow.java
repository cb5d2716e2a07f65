package net.java.dalvinix.communicator.service.gui;

/**
 * The window that creates an account.
 */
public interface CreateAccountWindow
{
    /**
     * Shows or hides the window.
     *
     * @param visible whether to show it
     */
    void setVisible(boolean visible);

    /**
     * Selects the wizard whose form the window shows.
     *
     * @param wizard the wizard
     * @param isCreatedForm whether the form is for a new account
     */
    void setSelectedWizard(AccountRegistrationWizard wizard, boolean isCreatedForm);
}
