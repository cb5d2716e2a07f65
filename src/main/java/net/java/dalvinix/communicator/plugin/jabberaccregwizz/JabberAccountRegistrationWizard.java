package net.java.dalvinix.communicator.plugin.jabberaccregwizz;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.java.dalvinix.communicator.service.gui.AccountRegistrationWizard;
import net.java.dalvinix.communicator.service.gui.WizardContainer;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.ProtocolNames;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The wizard that adds the user's chat (Jabber) account: signs in with a
 * Jabber ID and password, given or entered in its form, by installing the account through the Jabber
 * provider factory and keeping the password in the credentials store.
 */
public class JabberAccountRegistrationWizard
    implements AccountRegistrationWizard
{
    private static final Logger sLog = Logger.getLogger(JabberAccountRegistrationWizard.class);

    /**
     * The window the wizard is shown in.
     */
    private final WizardContainer mWizardContainer;

    /**
     * The form's Jabber ID field.
     */
    private final JTextField userIDField = new JTextField(20);

    /**
     * The form's password field.
     */
    private final JPasswordField passField = new JPasswordField(20);

    /**
     * Creates the wizard.
     *
     * @param wizardContainer the window the wizard is shown in
     */
    public JabberAccountRegistrationWizard(WizardContainer wizardContainer)
    {
        mWizardContainer = wizardContainer;
    }

    /**
     * @return the window the wizard is shown in
     */
    public WizardContainer getWizardContainer()
    {
        return mWizardContainer;
    }

    /**
     * @return the form: the Jabber ID and the password
     */
    @Override
    public Object getSimpleForm(boolean isCreateAccount)
    {
        JPanel form = new JPanel(new java.awt.GridLayout(2, 2, 5, 5));
        form.add(new JLabel(UtilActivator.getResources().getI18NString(
            "plugin.jabberaccregwizz.USERNAME")));
        form.add(userIDField);
        form.add(new JLabel(UtilActivator.getResources().getI18NString("service.gui.PASSWORD")));
        form.add(passField);
        return form;
    }

    /**
     * Signs in with the Jabber ID and password entered in the form.
     */
    @Override
    public ProtocolProviderService signin()
        throws OperationFailedException
    {
        return signin(userIDField.getText().trim(), new String(passField.getPassword()));
    }

    /**
     * Signs in to a chat account: installs and loads it, with its server the
     * domain of the Jabber ID, its password stored before it loads (so its
     * sign-in finds it).
     *
     * @param userName the Jabber ID (user@domain)
     * @param password the password
     * @return the provider of the account
     * @throws OperationFailedException if there is no Jabber provider
     * factory, the ID has no domain or the account is there already
     */
    public ProtocolProviderService signin(String userName, String password)
        throws OperationFailedException
    {
        BundleContext context = JabberAccRegWizzActivator.getBundleContext();
        ProtocolProviderFactory factory = getJabberFactory(context);
        if (factory == null)
        {
            throw new OperationFailedException("No Jabber provider factory",
                                               OperationFailedException.GENERAL_ERROR);
        }

        int at = (userName == null) ? -1 : userName.indexOf('@');
        if (at < 1 || at == userName.length() - 1)
        {
            throw new OperationFailedException("Not a Jabber ID: " + Hasher.logHasher(userName),
                                               OperationFailedException.ILLEGAL_ARGUMENT);
        }

        Map<String, String> properties = new HashMap<>();
        properties.put(ProtocolProviderFactory.SERVER_ADDRESS, userName.substring(at + 1));

        AccountID accountID;
        try
        {
            sLog.info("Installing chat account " + Hasher.logHasher(userName));
            accountID = factory.installAccount(userName, properties, password);
        }
        catch (IllegalArgumentException | IllegalStateException e)
        {
            throw new OperationFailedException(e.getMessage(),
                                               OperationFailedException.IDENTIFICATION_CONFLICT, e);
        }

        ServiceReference<ProtocolProviderService> providerRef =
            factory.getProviderForAccount(accountID);
        return (providerRef == null) ? null : context.getService(providerRef);
    }

    /**
     * @param context the bundle context
     * @return the factory of Jabber providers, or null if there is none
     */
    private static ProtocolProviderFactory getJabberFactory(BundleContext context)
    {
        try
        {
            Collection<ServiceReference<ProtocolProviderFactory>> refs =
                context.getServiceReferences(ProtocolProviderFactory.class,
                    "(" + ProtocolProviderFactory.PROTOCOL + "=" + ProtocolNames.JABBER + ")");
            return refs.isEmpty() ? null : context.getService(refs.iterator().next());
        }
        catch (InvalidSyntaxException e)
        {
            sLog.error("Bad filter", e);
            return null;
        }
    }
}
