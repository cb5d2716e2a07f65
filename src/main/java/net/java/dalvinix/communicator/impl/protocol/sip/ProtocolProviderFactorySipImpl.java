/*
 * Builds SIP account IDs and the providers that serve them, for the generic factory base class.
 * createAccount checks the property map and its user ID, warning the user first when calling is
 * enabled. It then hands both to createAccountID, which fills in a missing server from the part of
 * the user ID after '@'. createService makes a ProtocolProviderServiceSipImpl and initialises it
 * with that ID, turning a setup failure into an unchecked exception. modifyAccount unloads the
 * provider's account, rebuilds its ID under the same unique ID, then stores and loads it again.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.Map;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Makes the SIP accounts and their providers.
 */
public class ProtocolProviderFactorySipImpl
    extends ProtocolProviderFactory
{
    private static final Logger logger = Logger.getLogger(ProtocolProviderFactorySipImpl.class);

    public ProtocolProviderFactorySipImpl()
    {
        // The base class gets the bundle context held by SipActivator, so that activator must have
        // started first; before that the context passed is null.
        super(SipActivator.getBundleContext(), ProtocolNames.SIP);
    }

    /**
     * Makes the account ID of a SIP account from its properties; where they
     * are missing and the user can make calls, tells the user that SIP is not
     * configured.
     *
     * @param accountProperties the account's properties
     * @return the account ID
     * @throws NullPointerException if the map or its user ID is missing
     */
    public AccountID createAccount(Map<String, String> accountProperties)
    {
        if (accountProperties == null)
        {
            // The warning comes before the throw, so it shows whatever the caller then does with
            // the exception.
            maybeShowNoConfigDialog();
            throw new NullPointerException("The specified property map was null");
        }
        String userID = accountProperties.get(USER_ID);
        if (userID == null)
        {
            maybeShowNoConfigDialog();
            throw new NullPointerException("The account properties contained no user id.");
        }
        return createAccountID(userID, accountProperties);
    }

    private void maybeShowNoConfigDialog()
    {
        // When calling is disabled, nothing is shown or logged here; only the caller's exception
        // reports the failure.
        if (ConfigurationUtils.isCallingEnabled())
            noSIPConfigErrorDialog();
    }

    /**
     * Tells the user that the SIP account is not configured.
     */
    public void noSIPConfigErrorDialog()
    {
        logger.error("No SIP configuration");
        ResourceManagementService resources = SipActivator.getResources();
        // The error is always logged, but the dialog needs the resource service for its text and a
        // display for its window; without either, only the log line is made.
        if (resources == null || java.awt.GraphicsEnvironment.isHeadless())
            return;
        new ErrorDialog(resources.getI18NString("service.gui.ERROR"),
                        resources.getI18NString("impl.protocol.sip.NO_SIP_CONFIG")).showDialog();
    }

    @Override
    protected AccountID createAccountID(String userID, Map<String, String> accountProperties)
    {
        String server = accountProperties.get(SERVER_ADDRESS);
        if (server == null && userID.contains("@"))
            server = userID.substring(userID.indexOf('@') + 1);
        return new SipAccountID(userID, accountProperties, server);
    }

    @Override
    protected ProtocolProviderService createService(String userID, AccountID accountID)
    {
        ProtocolProviderServiceSipImpl provider = new ProtocolProviderServiceSipImpl();
        try
        {
            // initialize only builds factories, connections and operation sets; the SIP stack
            // itself starts later, on register or on first use.
            provider.initialize(userID, (SipAccountID) accountID);
        }
        catch (OperationFailedException e)
        {
            logger.error("Could not initialise SIP provider of " + accountID, e);
            // Rethrown unchecked because this overridden method declares no checked exception.
            throw new IllegalArgumentException("Could not initialise SIP provider of " + accountID, e);
        }
        return provider;
    }

    @Override
    public void modifyAccount(ProtocolProviderService protocolProvider,
                              Map<String, String> accountProperties)
    {
        AccountID accountID = protocolProvider.getAccountID();
        // The old account is unloaded before its ID is rebuilt. Putting the old unique ID into the
        // caller's map, which is changed in place, makes the rebuilt ID carry the same identity
        // when it is stored and loaded.
        unloadAccount(accountID);
        accountProperties.put(ACCOUNT_UID, accountID.getAccountUniqueID());
        AccountID newID = createAccountID(accountProperties.get(USER_ID), accountProperties);
        storeAccount(newID);
        loadAccount(newID);
    }
}
