package net.java.dalvinix.communicator.service.gui;

import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

/**
 * The wizard that registers an account of a protocol, shown in a
 * {@link WizardContainer} or a {@link CreateAccountWindow}.
 */
public interface AccountRegistrationWizard
{
    /**
     * Makes the form the user enters the account's details in.
     *
     * @param isCreateAccount whether the form is for a new account
     * @return the form (a Swing component)
     */
    Object getSimpleForm(boolean isCreateAccount);

    /**
     * Signs in to the account with the details entered in the form.
     *
     * @return the provider of the account
     * @throws OperationFailedException if the account could not be made
     */
    ProtocolProviderService signin() throws OperationFailedException;
}
