package net.java.dalvinix.communicator.service.gui;

/**
 * The window holding the pages of a wizard, such as the account
 * registration wizards.
 */
public interface WizardContainer
{
}
