/*
 * Drives the account wizard for a SIP-based provider whose logins are checked by a web API.
 * getPages, getSimpleForm, signin(String, String) and getSize each build a fresh FirstWizardPage
 * and store it, and the other methods read and write that stored page, so one of them must run
 * before loadAccount, getSummary or the page identifier getters. signin posts the page's username
 * and password to the configured API URL and, on a success result, turns the returned SIP account
 * into properties for the SIP protocol provider factory. It installs a new account, or reuses the
 * one given to loadAccount in modification mode, stores the login password in credential storage
 * and returns the account's provider service.
 */
package net.java.dalvinix.communicator.plugin.fonworldaccregwizz;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.java.dalvinix.communicator.plugin.sipaccregwizz.Resources;
import net.java.dalvinix.communicator.plugin.sipaccregwizz.SIPAccRegWizzActivator;
import net.java.dalvinix.communicator.plugin.sipaccregwizz.SIPAccountRegistration;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.gui.ExtendedAccountRegistrationWizard;
import net.java.dalvinix.communicator.service.gui.WizardContainer;
import net.java.dalvinix.communicator.service.gui.WizardPage;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.ServiceReference;

public class FonworldAccountRegistrationWizard
        extends ExtendedAccountRegistrationWizard
{
    /**
     * Null until the first call to getPages, getSimpleForm, signin(String, String) or getSize, and
     * replaced on every such call.
     */
    private FirstWizardPage firstWizardPage;
    private static final String PROTOCOL_ICON = "service.protocol.fonworld.FONWORLD_16x16";
    private static final String PAGE_IMAGE = "service.protocol.fonworld.FONWORLD_64x64";

    private SIPAccountRegistration registration
            = new SIPAccountRegistration();
    /**
     * Read once from the settings when the class is initialised; signin posts every login to this
     * URL.
     */
    private static final String apiUrl = FonworldAccRegWizzActivator.getResources().getSettingsString("plugin.fonworldaccregwizz.apiUrl");

    public static final String PROTOCOL = "fonworld";
    /**
     * Account property key that holds the name typed on the page; loadAccount reads it back to
     * prefill the form.
     */
    public static final String FONWORLD_USERNAME = "fonworldUsername";
    static final String PROPERTY_PROVISIONING_USERNAME = "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";
    static final String PROPERTY_PROVISIONING_PASSWORD = "net.java.dalvinix.communicator.plugin.provisioning.auth";

    /**
    * Modify mode
    */
    private ProtocolProviderService protocolProvider;
    private static final Logger logger = Logger.getLogger(FonworldAccountRegistrationWizard.class);

    /**
     * Starts outside modification mode; a successful signin in modification mode also switches the
     * flag back off.
     */
    FonworldAccountRegistrationWizard(WizardContainer accountRegWizardContainer)
    {
        setWizardContainer(accountRegWizardContainer);
        setModification(false);
    }

    /**
     * Builds a new page on every call, so anything typed into an older page is no longer seen by
     * methods that use firstWizardPage.
     */
    public Iterator<WizardPage> getPages()
    {
        List<WizardPage> pages = new ArrayList<>();
        this.firstWizardPage = new FirstWizardPage(this);

        pages.add(firstWizardPage);

        return pages.iterator();
    }

    public Object getSimpleForm(boolean isCreateAccount)
    {
        this.firstWizardPage = new FirstWizardPage(this);
        return this.firstWizardPage.getSimpleForm();
    }

    public byte[] getIcon()
    {
        return Resources.getResources().getImageInBytes(PROTOCOL_ICON);
    }

    public byte[] getPageImage()
    {
        return Resources.getResources().getImageInBytes(PAGE_IMAGE);
    }

    public String getProtocolName()
    {
        return Resources.getString("plugin.fonworldaccregwizz.PROTOCOL_NAME");
    }

    public String getProtocolDescription()
    {
        return Resources.getString( "plugin.fonworldaccregwizz.PROTOCOL_DESCRIPTION");
    }

    /**
     * No example user name is offered for this protocol.
     */
    @Override
    public String getUserNameExample()
    {
        return null;
    }

    @Override
    protected String getUsernameLabel()
    {
        return Resources.getString("plugin.fonworldaccregwizz.USERNAME");
    }

    @Override
    protected String getExistingAccountLabel()
    {
        return Resources.getString( "plugin.fonworldaccregwizz.EXISTING_ACCOUNT");
    }

    /**
     * Opens the registration start page for a new account, or the site's main page in modification
     * mode, through the activator's browser launcher.
     */
    public void webSignup()
    {
        String url = "http://www.signup-host.example/registrieren/start";
        if (isModification())
        {
            url = "http://www.signup-host.example";
        }
        FonworldAccRegWizzActivator.getBrowserLauncher().openURL(url);
    }

    public String getWebSignupLinkName()
    {
        return Resources.getString(
                "plugin.fonworldaccregwizz.NEW_ACCOUNT_TITLE");
    }

    /**
     * Requires firstWizardPage to exist already. Keeps the provider for signin's modification
     * branch, fills the username from the account property and the password from credential
     * storage under the account ID followed by ".fonworldPassword", the key that signin writes.
     */
    public void loadAccount(ProtocolProviderService protocolProvider)
    {
        this.protocolProvider = protocolProvider;
        AccountID accountID = protocolProvider.getAccountID();
        firstWizardPage.setUsername(accountID.getAccountPropertyString(FONWORLD_USERNAME));
        CredentialsStorageService credentialsStorage
                = ServiceUtils.getService(
                FonworldAccRegWizzActivator.bundleContext,
                CredentialsStorageService.class);
        firstWizardPage.setPassword(credentialsStorage.loadPassword(accountID + ".fonworldPassword"));
    }

    /**
     * First and last identifiers are the same page, so the wizard has a single step.
     */
    public Object getFirstPageIdentifier()
    {
        return firstWizardPage.getIdentifier();
    }

    @Override
    public Object getLastPageIdentifier()
    {
        return firstWizardPage.getIdentifier();
    }

    public Iterator<Map.Entry<String, String>> getSummary()
    {
        // LinkedHashMap keeps insertion order; only the username is listed, never the password.
        Map<String,String> summaryTable = new LinkedHashMap<>();

        summaryTable.put(
                Resources.getString("plugin.fonworldaccregwizz.USERNAME"),
                this.firstWizardPage.getUsername());

        return summaryTable.entrySet().iterator();
    }

    public ProtocolProviderService signin(String userName,
                                          String password)
            throws OperationFailedException
    {
        // Builds a fresh page, fills it with the given credentials and lets the form-based
        // signin() send the request.
        this.firstWizardPage = new FirstWizardPage(this);
        this.firstWizardPage.setUsername(userName);
        this.firstWizardPage.setPassword(password);

        return this.signin();
    }

    @Override
    public Dimension getSize()
    {
        // Measures a newly built page and stores it, so anything typed into the previous page is
        // dropped.
        this.firstWizardPage = new FirstWizardPage(this);
        return this.firstWizardPage.getSize();
    }

    @Override
    public ProtocolProviderService signin() throws OperationFailedException
    {
        // Parallel arrays: the name at each index is sent with the value at the same index.
        String[] paramNames = new String[2];
        String[] paramValues = new String[2];
        paramNames[0] = "username";
        paramNames[1] = "password";
        paramValues[0] = this.firstWizardPage.getUsername();
        paramValues[1] = this.firstWizardPage.getPassword();

        // Posts the trimmed username and the untrimmed password as form fields to apiUrl.
        HttpUtils.HTTPResponseResult res = HttpUtils.postForm(
                apiUrl,
                null, null, paramNames, paramValues, -1, -1);

        try
        {
            // Reading the body can throw IOException, and a body that is not a JSON object throws
            // JSONException; both are handled by the catch blocks below.
            String responseBody = res.getContentString();
            JSONObject jsonResponse = new JSONObject(responseBody);
            // Only a "result" of "1" counts as success. Any other value throws
            // OperationFailedException. A missing key makes JSONObject throw JSONException, and
            // signin then throws OperationFailedException.
            if ("1".equals(jsonResponse.getString("result")))
            {
                // A missing sipAccount object, or a missing field inside it, also throws
                // JSONException.
                JSONObject sipAccount = jsonResponse.getJSONObject("sipAccount");

                ProtocolProviderFactory factory = SIPAccRegWizzActivator.getSIPProtocolProviderFactory();

                HashMap<String, String> accountProperties = new HashMap<>();
                accountProperties.put("PROTOCOL_ICON_PATH", "resources/images/protocol/fonworld");
                accountProperties.put("ACCOUNT_ICON_PATH", "resources/images/protocol/fonworld/sip32x32.png");
                // For a response username u and proxy p this gives sip:u@p; USER_ID below is u@p,
                // and installAccount also receives u@p as the user ID.
                accountProperties.put("ACCOUNT_UID", "sip:"+sipAccount.getString("username")+"@"+sipAccount.getString("sipProxy"));
                accountProperties.put("DEFAULT_ENCRYPTION", Boolean.toString(false));
                accountProperties.put("DEFAULT_SIPZRTP_ATTRIBUTE", Boolean.toString(true));
                // This is the SIP password returned by the API, not the login password from the
                // page, which goes to credential storage further down.
                accountProperties.put("PASSWORD", sipAccount.getString("password"));
                accountProperties.put("FORCE_P2P_MODE", Boolean.toString(false));
                accountProperties.put("IS_PRESENCE_ENABLED", Boolean.toString(false));
                accountProperties.put("KEEP_ALIVE_INTERVAL", "25");
                accountProperties.put("KEEP_ALIVE_METHOD","OPTIONS");
                accountProperties.put("POLLING_PERIOD", "30");
                accountProperties.put("PROTOCOL_NAME", PROTOCOL);
                accountProperties.put("PROXY_ADDRESS_VALIDATED", Boolean.toString(false));
                accountProperties.put("PROXY_AUTO_CONFIG",  Boolean.toString(true));
                accountProperties.put("SAVP_OPTION", "0");
                accountProperties.put("SDES_ENABLED", Boolean.toString(false));
                accountProperties.put("SERVER_ADDRESS", sipAccount.getString("sipProxy"));
                accountProperties.put("SUBSCRIPTION_EXPIRATION", "3600");
                accountProperties.put("USER_ID", sipAccount.getString("username")+"@"+sipAccount.getString("sipProxy"));
                accountProperties.put("XCAP_ENABLE", Boolean.toString(false));
                accountProperties.put("XIVO_ENABLE", Boolean.toString(false));
                // Both display names and the account property key use the name typed on the page,
                // not the SIP username from the response.
                accountProperties.put("DISPLAY_NAME", this.firstWizardPage.getUsername());
                accountProperties.put("ACCOUNT_DISPLAY_NAME", this.firstWizardPage.getUsername());
                accountProperties.put(FONWORLD_USERNAME, this.firstWizardPage.getUsername());

                CredentialsStorageService credentialsStorage;
                credentialsStorage = ServiceUtils.getService(FonworldAccRegWizzActivator.bundleContext,CredentialsStorageService.class);
                
                AccountID accountID = null;
                // In modification mode the account from loadAccount is kept, the properties built
                // above are not applied to it, and the flag is cleared so the next signin installs
                // a new account.
                if (isModification())
                {
                    accountID = this.protocolProvider.getAccountID();
                    this.setModification(false);
                }
                else
                {
                    accountID = factory.installAccount(sipAccount.getString("username")+"@"+sipAccount.getString("sipProxy"), accountProperties);
                }
                // Written under the same key that loadAccount reads, for new and modified accounts
                // alike.
                credentialsStorage.storePassword(accountID + ".fonworldPassword",this.firstWizardPage.getPassword());
                // Looks up the service reference registered for the account and fetches the
                // provider service through the bundle context.
                ServiceReference serRef = factory.getProviderForAccount(accountID);
                ProtocolProviderService protocolProvider = (ProtocolProviderService) FonworldAccRegWizzActivator.bundleContext.getService(serRef);

                return protocolProvider;
            }
            else
            {
                // The message comes from the wrong-credentials resource string and is sent with
                // error code 19.
                throw new OperationFailedException(Resources.getString("service.gui.CEDENTIALS_WRONG"), 19);
            }
        }
        catch (IOException ex)
        {
            // IO and JSON failures are logged through java.util.logging, and signin then throws
            // OperationFailedException.
            java.util.logging.Logger.getLogger(FonworldAccountRegistrationWizard.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex.getMessage(), OperationFailedException.GENERAL_ERROR, ex);
        }
        catch (JSONException ex)
        {
            java.util.logging.Logger.getLogger(FonworldAccountRegistrationWizard.class.getName()).log(Level.SEVERE, null, ex);
            throw new OperationFailedException(ex.getMessage(), OperationFailedException.GENERAL_ERROR, ex);
        }
    }

    @Override
    public boolean isSignupSupported()
    {
        // In-app signup is turned off; only the browser-based webSignup is offered.
        return false;
    }

    @Override
    public boolean isWebSignupSupported()
    {
        return true;
    }

    @Override
    public void setCreateAccountView()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
