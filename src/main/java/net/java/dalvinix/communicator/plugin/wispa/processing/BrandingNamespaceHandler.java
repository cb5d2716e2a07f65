/*
 * Serves the BRANDING namespace of the WISPA connection: it answers GET, LIST and ACTION requests
 * from the UI and can push the current service provider on demand. Each request is acknowledged at
 * once, its protobuf payload parsed on the calling thread, and the real work wrapped in a
 * WISPAProcessThread handed to ensureActionRuns, whose readiness this class reports through
 * canRunActions. The constructor's service lookup fills the two static service fields and then
 * calls processQueuedActions. sendServiceProvider builds the provider message from global
 * configuration, resource strings, stored credentials and the CDAP service, and is reached from
 * handleGet and from every notifyUpdateServiceProvider overload.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Branding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.plugin.eula.LegalDocumentType;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.cdap.CDAPServiceProviderNotFoundException;
import net.java.dalvinix.communicator.service.cdap.ServiceProviderDetails;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.launchutils.ProvisioningParams;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Handles the BRANDING namespace: the service provider the program is branded for (name,
 * application id, the user name and password to offer at login, legal documents), the list of
 * service providers to choose from (CDAP), and choosing or clearing one.
 */
public class BrandingNamespaceHandler extends NamespaceHandler
{
    private static final Logger sLog = Logger.getLogger(BrandingNamespaceHandler.class);
    private static final WISPANamespace NAMESPACE = WISPANamespace.BRANDING;

    private static final String PROPERTY_SERVICE_PROVIDER_NAME =
        "net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME";
    private static final String PROPERTY_SERVICE_PROVIDER_ID =
        "net.java.dalvinix.communicator.plugin.cdap.service_provider_id";
    private static final String PROPERTY_APPLICATION_ID =
        "net.java.dalvinix.communicator.plugin.provisioning.APPLICATION_ID";
    private static final String PROPERTY_CDAP_URL =
        "net.java.dalvinix.communicator.plugin.cdap.URL";
    private static final String PROPERTY_USERNAME =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";
    private static final String PROPERTY_REMEMBERED_CREDENTIALS =
        "net.java.dalvinix.communicator.plugin.desktoputil.credentials";
    private static final String PROPERTY_REMEMBERED_USERNAME =
        PROPERTY_REMEMBERED_CREDENTIALS + ".REMEMBERED_USERNAME";
    private static final String PNAME_ALLOW_SAVE_PASSWORD =
        "net.java.dalvinix.communicator.util.swing.auth.ALLOW_SAVE_PASSWORD";
    private static final String PNAME_SAVE_PASSWORD_TICKED =
        "net.java.dalvinix.communicator.util.swing.auth.SAVE_PASSWORD_TICKED";

    private static final String APP_EULA_TITLE = "plugin.eula.DEFAULT_EULA_TITLE";
    private static final String APP_EULA_DEFAULT_TEXT = "plugin.eula.EULA_PROMPT_DEFAULT";
    private static final String APP_EULA_BRANDED_TEXT = "plugin.eula.EULA_PROMPT";
    private static final String CARRIER_EULA_TITLE = "plugin.eula.EXTRA_EULA_TITLE";
    private static final String CARRIER_EULA_TEXT = "plugin.eula.CARRIER_EULA_TEXT";
    private static final String PRIVACY_STATEMENT_TITLE_CDAP = "plugin.eula.cdap.privacy.TAB_TITLE";

    /**
     * The service provider id while none is chosen.
     */
    private static final String NO_SERVICE_PROVIDER = "-1";

    /**
     * The service provider id of a program branded for one service provider (no CDAP).
     */
    private static final String TAILORED_SERVICE_PROVIDER = "0";

    /**
     * Static, so all instances share the services set by the lookup callback; they stay null until
     * then and canRunActions reports false meanwhile.
     */
    private static ConfigurationService sConfigService;
    private static ResourceManagementService sResourceService;

    public BrandingNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);

        // The callback sets both fields before calling processQueuedActions; the order matters
        // because queued work dereferences sConfigService and sResourceService.
        ServiceUtils.getServices(WISPAActivator.getBundleContext(),
                                 new Class<?>[] {ConfigurationService.class,
                                                 ResourceManagementService.class},
                                 () ->
                                 {
                                     sConfigService = WISPAActivator.getConfigurationService();
                                     sResourceService = WISPAActivator.getResourceService();
                                     processQueuedActions();
                                 });
    }

    @Override
    public void addWispaEventListeners()
    {
        super.addWispaEventListeners();
        // Each action of this namespace is bound to one handler; removeListeners unbinds the same
        // three, so the two lists must stay in step.
        mConnector.addEventListener(NAMESPACE, WISPAAction.GET, this::handleGet);
        mConnector.addEventListener(NAMESPACE, WISPAAction.LIST, this::handleList);
        mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAction);
    }

    @Override
    public void removeListeners()
    {
        super.removeListeners();
        mConnector.removeEventListener(NAMESPACE, WISPAAction.GET);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.LIST);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.ACTION);
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    protected boolean canRunActions()
    {
        // Both services are needed: sendServiceProvider reads configuration and resource strings,
        // and legalDocument and showError read resource strings.
        return sConfigService != null && sResourceService != null;
    }

    /**
     * Handles a request for the service provider. A request naming one (by uid) chooses it: its
     * branding is fetched first.
     */
    public void handleGet(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle get service provider in message, correlator: " + args.get(1));
        // The acknowledgement goes out before parsing, so the UI gets an ack even for a payload
        // that then fails to parse and is dropped.
        ackSender.sendAckData();

        Branding.ServiceProvider request;
        try
        {
            // args.get(0) holds the serialized ServiceProvider bytes and args.get(1) the
            // correlator logged above; parsing before queuing keeps a bad payload from reaching
            // the process thread.
            request = Branding.ServiceProvider.parseFrom((byte[]) args.get(0));
        }
        catch (InvalidProtocolBufferException e)
        {
            sLog.error("Error parsing service provider data: " + e);
            return;
        }

        ensureActionRuns("processGetServiceProvider", new WISPAProcessThread(() ->
        {
            String uid = request.getUid();
            // An empty uid means nothing is being chosen, so the branding fetch is skipped and the
            // current provider is sent as it stands; with a uid such as "42" the branding is
            // fetched and saved first, so the reply reflects it.
            if (!uid.isEmpty())
            {
                sLog.info("Service provider chosen: " + uid);
                try
                {
                    WISPAActivator.getsCdapService().fetchAndSaveBrandingInfo(uid, true);
                }
                catch (IOException e)
                {
                    sLog.error("Failed to fetch branding of " + uid, e);
                    // On either failure an error dialog is shown and the return skips
                    // sendServiceProvider, so no provider reply follows the request.
                    showError("service.gui.LOGIN_NETWORK_ERROR");
                    return;
                }
                catch (CDAPServiceProviderNotFoundException e)
                {
                    sLog.error("No service provider " + uid, e);
                    showError("service.gui.LOGIN_INTERNAL_ERROR");
                    return;
                }
            }

            // A reply to a request keeps the user name editable and marks no legal document as
            // updated.
            sendServiceProvider(true, new ArrayList<>());
        }));
    }

    /**
     * Handles a request for the service providers to choose from.
     */
    public void handleList(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle list service providers in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        ensureActionRuns("processListServiceProviders", new WISPAProcessThread(() ->
        {
            Branding.ServiceProviderList.Builder list = Branding.ServiceProviderList.newBuilder();
            CDAPService cdapService = WISPAActivator.getsCdapService();
            // A missing CDAP service or a null map yields an empty list instead of no reply, so
            // the UI still gets a DATA_LIST answer, just with no entries.
            Map<String, ServiceProviderDetails> providers =
                (cdapService == null) ? null : cdapService.getServiceProviders();
            if (providers != null)
            {
                for (ServiceProviderDetails provider : providers.values())
                {
                    // Hidden providers are left out; the order of the list is the iteration order
                    // of the map's values.
                    if (!provider.isHidden())
                    {
                        list.addServiceProvider(Branding.ServiceProvider.newBuilder()
                                                    .setUid(provider.getId())
                                                    .setName(provider.getName()));
                    }
                }
            }

            sendEvent(WISPAAction.DATA_LIST, list.build());
        }));
    }

    /**
     * Handles a request to clear the chosen service provider.
     */
    public void handleAction(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle branding action in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        Branding.BrandingAction action;
        try
        {
            action = Branding.BrandingAction.parseFrom((byte[]) args.get(0));
        }
        catch (InvalidProtocolBufferException e)
        {
            sLog.error("Error parsing branding action data: " + e);
            return;
        }

        // Clearing the service provider is the only action handled; any other action is logged and
        // dropped before anything is queued.
        if (!action.getClearServiceProvider())
        {
            sLog.error("Unknown branding action");
            return;
        }

        ensureActionRuns("processBrandingAction", new WISPAProcessThread(() ->
        {
            sLog.info("Clearing the service provider");
            ImageLoaderService imageLoaderService = WISPAActivator.getImageLoaderService();
            if (imageLoaderService != null)
            {
                // Cached images are dropped along with the branding info; a missing image loader
                // only skips this step.
                imageLoaderService.clearCache();
            }

            PreLoginUtils.clearBrandingInfo(true);
        }));
    }

    /**
     * Sends the service provider again, e.g. after its branding changed.
     */
    public void notifyUpdateServiceProvider()
    {
        notifyUpdateServiceProvider(true, new ArrayList<>());
    }

    /**
     * Sends the service provider again.
     *
     * @param isUsernameEditable whether the user may change the user name at login
     */
    public void notifyUpdateServiceProvider(boolean isUsernameEditable)
    {
        notifyUpdateServiceProvider(isUsernameEditable, new ArrayList<>());
    }

    /**
     * Sends the service provider again after legal documents changed.
     *
     * @param updatedDocuments the legal documents (LegalDocumentType) that changed
     */
    public void notifyUpdateServiceProvider(List<?> updatedDocuments)
    {
        notifyUpdateServiceProvider(true, updatedDocuments);
    }

    /**
     * The public overloads supply the defaults of an editable user name and an empty document
     * list; this one queues the send so it goes through ensureActionRuns like the request
     * handlers.
     */
    private void notifyUpdateServiceProvider(boolean isUsernameEditable, List<?> updatedDocuments)
    {
        ensureActionRuns("notifyUpdateServiceProvider", new WISPAProcessThread(
            () -> sendServiceProvider(isUsernameEditable, updatedDocuments)));
    }

    /**
     * Builds and sends the service provider.
     */
    private void sendServiceProvider(boolean isUsernameEditable, List<?> updatedDocuments)
    {
        ScopedConfigurationService global = sConfigService.global();
        // A configured CDAP URL marks a program that picks its service provider from a list;
        // without it the uid is the tailored "0" and no provider id is read.
        boolean isCdap = global.getString(PROPERTY_CDAP_URL) != null;
        Branding.ServiceProvider.Builder provider = Branding.ServiceProvider.newBuilder();

        if (isCdap)
        {
            String serviceProviderId =
                global.getString(PROPERTY_SERVICE_PROVIDER_ID, NO_SERVICE_PROVIDER);
            // While no provider is chosen the message carries only a uid: "-1" before the branding
            // check and "" after it, and the early return skips name, credentials and documents.
            if (NO_SERVICE_PROVIDER.equals(serviceProviderId))
            {
                // None chosen yet: the UI offers the list once the branding has been checked.
                provider.setUid(PreLoginUtils.isBrandingChecked ? "" : NO_SERVICE_PROVIDER);
                sendEvent(WISPAAction.DATA, provider.build());
                return;
            }

            provider.setUid(serviceProviderId);
        }
        else
        {
            provider.setUid(TAILORED_SERVICE_PROVIDER);
        }

        // The name falls back to the application name from the settings when no provider name is
        // configured; the application id falls back to an empty string.
        provider.setName(global.getString(
                    PROPERTY_SERVICE_PROVIDER_NAME,
                    sResourceService.getSettingsString("service.gui.APPLICATION_NAME")))
                .setApplicationId(global.getString(PROPERTY_APPLICATION_ID, ""))
                .setIsUsernameEditable(isUsernameEditable);

        // The configured value overrides the settings default; remember-me is true only when
        // saving is allowed and the tick is stored, e.g. allowed true with the tick unset gives
        // remember-me false.
        boolean savePasswordAllowed = global.getBoolean(
            PNAME_ALLOW_SAVE_PASSWORD,
            Boolean.parseBoolean(sResourceService.getSettingsString(PNAME_ALLOW_SAVE_PASSWORD)));
        provider.setSavePasswordAllowed(savePasswordAllowed)
                .setRememberMe(savePasswordAllowed &&
                               global.getBoolean(PNAME_SAVE_PASSWORD_TICKED, false));

        addUsername(provider, global);
        addLegalDocuments(provider, isCdap, updatedDocuments);

        sendEvent(WISPAAction.DATA, provider.build());
    }

    /**
     * Adds the user name to offer at login: from a login link, else the provisioned one, else the
     * remembered one (with the length of the remembered password).
     */
    private void addUsername(Branding.ServiceProvider.Builder provider,
                             ScopedConfigurationService global)
    {
        String username = ProvisioningParams.getSubscriber();
        if (username == null)
        {
            username = global.getString(PROPERTY_USERNAME);
        }

        // Only this remembered branch sends a password length, and only when a remembered user
        // name and the credentials service both exist; the password text is not added, only its
        // length, e.g. a 9-character password sends 9.
        if (username == null)
        {
            username = global.getString(PROPERTY_REMEMBERED_USERNAME);
            CredentialsStorageService credentials = WISPAActivator.getsCredentialsService();
            String password = (username == null || credentials == null) ?
                null : credentials.global().loadPassword(PROPERTY_REMEMBERED_CREDENTIALS);
            if (password != null)
            {
                provider.setPasswordLength(password.length());
            }
        }

        // If the link, the provisioned and the remembered source are all null, the username field
        // is left unset.
        if (username != null)
        {
            provider.setUsername(username);
        }
    }

    /**
     * Adds the legal documents: the application's EULA, the carrier's and, for a service provider
     * chosen through CDAP, its privacy statement.
     */
    private void addLegalDocuments(Branding.ServiceProvider.Builder provider,
                                   boolean isCdap,
                                   List<?> updatedDocuments)
    {
        // A missing or empty branded EULA prompt falls back to the default prompt.
        String appEula = sResourceService.getI18NString(APP_EULA_BRANDED_TEXT);
        if (appEula == null || appEula.isEmpty())
        {
            appEula = sResourceService.getI18NString(APP_EULA_DEFAULT_TEXT);
        }

        // Both EULAs are added even when their text is missing, since legalDocument turns null
        // into an empty string; isUpdated is true only when updatedDocuments contains the matching
        // LegalDocumentType value.
        provider.addDocument(legalDocument(APP_EULA_TITLE,
                                           appEula,
                                           updatedDocuments.contains(LegalDocumentType.APP_EULA)));
        provider.addDocument(legalDocument(CARRIER_EULA_TITLE,
                                           sResourceService.getI18NString(CARRIER_EULA_TEXT),
                                           updatedDocuments.contains(LegalDocumentType.CARRIER_EULA)));

        CDAPService cdapService = WISPAActivator.getsCdapService();
        String privacyStatement =
            (cdapService == null) ? null : cdapService.getAppPrivacyStatementContent();
        // The privacy statement needs both a CDAP build and content; it is fetched even when
        // isCdap is false, but then ignored.
        if (isCdap && privacyStatement != null)
        {
            provider.addDocument(legalDocument(PRIVACY_STATEMENT_TITLE_CDAP,
                                               privacyStatement,
                                               updatedDocuments.contains(LegalDocumentType.APP_PRIVACY)));
        }
    }

    /**
     * Null title or content become empty strings because protobuf builder setters throw on null.
     */
    private Branding.LegalDocument legalDocument(String titleKey, String content, boolean isUpdated)
    {
        String title = sResourceService.getI18NString(titleKey);
        return Branding.LegalDocument.newBuilder()
            .setTitle(title == null ? "" : title)
            .setContent(content == null ? "" : content)
            .setIsUpdated(isUpdated)
            .build();
    }

    /**
     * Tells the user that the service provider could not be chosen.
     */
    private void showError(String messageKey)
    {
        // Title and message are resource keys resolved here, so sResourceService must already be
        // set; this is only called from the queued work in handleGet.
        new ErrorDialog(sResourceService.getI18NString("service.gui.ERROR"),
                        sResourceService.getI18NString(messageKey)).showDialog();
    }

    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        sLog.wispa("Sending branding " + event);
    }
}
