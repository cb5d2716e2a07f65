package net.java.dalvinix.communicator.service.gui;

/**
 * The wizard that registers an account of a protocol, shown in a
 * {@link WizardContainer} or a {@link CreateAccountWindow}.
 */
public interface AccountRegistrationWizard
{
}
