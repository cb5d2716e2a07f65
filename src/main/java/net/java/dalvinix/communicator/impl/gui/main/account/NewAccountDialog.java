package net.java.dalvinix.communicator.impl.gui.main.account;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.service.gui.AccountRegistrationWizard;
import net.java.dalvinix.communicator.service.gui.CreateAccountWindow;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The window that creates an account: it shows the form of the selected
 * account registration wizard and, on Sign in, signs in through the wizard.
 */
public class NewAccountDialog
    extends SIPCommDialog
    implements CreateAccountWindow
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(NewAccountDialog.class);

    /**
     * Holds the selected wizard's form.
     */
    private final JPanel mFormPanel = new JPanel(new BorderLayout());

    private final JButton mSignInButton =
        new JButton(GuiActivator.getResources().getI18NString("service.gui.SIGN_IN"));

    /**
     * The selected wizard.
     */
    private AccountRegistrationWizard mWizard;

    /**
     * Creates the window, with no wizard selected.
     */
    public NewAccountDialog()
    {
        super(false);
        setTitle(GuiActivator.getResources().getI18NString("service.gui.NEW_ACCOUNT"));

        JButton cancelButton =
            new JButton(GuiActivator.getResources().getI18NString("service.gui.CANCEL"));
        cancelButton.addActionListener(e -> dispose());
        mSignInButton.addActionListener(e -> signIn());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(mSignInButton);
        buttons.add(cancelButton);
        getContentPane().add(mFormPanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(mSignInButton);
    }

    @Override
    public void setSelectedWizard(AccountRegistrationWizard wizard, boolean isCreatedForm)
    {
        mWizard = wizard;
        mFormPanel.removeAll();
        mFormPanel.add((Component) wizard.getSimpleForm(isCreatedForm), BorderLayout.CENTER);
        pack();
    }

    /**
     * Signs in through the selected wizard, away from the event thread: the
     * window closes once the account is made, else the error is shown.
     */
    private void signIn()
    {
        final AccountRegistrationWizard wizard = mWizard;
        mSignInButton.setEnabled(false);
        new Thread(() ->
        {
            try
            {
                wizard.signin();
                logger.info("Signed in through the account wizard");
                SwingUtilities.invokeLater(this::dispose);
            }
            catch (OperationFailedException e)
            {
                logger.error("Failed to sign in through the account wizard", e);
                SwingUtilities.invokeLater(() -> mSignInButton.setEnabled(true));
                SwingUtilities.invokeLater(() -> new ErrorDialog(
                    GuiActivator.getResources().getI18NString("service.gui.ERROR"),
                    e.getMessage()).showDialog());
            }
        }, "NewAccountDialog.signIn").start();
    }
}
