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
     * Selects the wizard of the window.
     *
     * @param wizard the wizard
     * @param isCreatedForm whether the wizard's form was created already
     */
    void setSelectedWizard(AccountRegistrationWizard wizard, boolean isCreatedForm);
}
