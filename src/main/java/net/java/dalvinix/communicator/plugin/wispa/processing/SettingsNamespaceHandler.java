/*
 * Serves the settings namespace of the WISPA connection. Get, update and action messages are
 * acknowledged at once and their work is handed to background threads. Settings are built into one
 * protobuf message from the configuration service, the conference service, the UI service and the
 * cached class of service, then sent as a DATA event. The service fields and the class of service
 * are filled in by constructor callbacks as services arrive, and each arrival calls
 * processQueuedActions. Updates, actions and class-of-service changes go through ensureActionRuns,
 * while gets and notifications are submitted to the threading service directly and send whatever
 * is known.
 */
package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.SettingsOuterClass;

import java.util.List;

import net.java.dalvinix.communicator.impl.gui.main.ServiceType;
import net.java.dalvinix.communicator.impl.gui.main.UrlServiceTools;
import net.java.dalvinix.communicator.impl.gui.main.presence.avatar.SelectAvatarService;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.gui.ConfigurationContainer;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.gui.UrlCreatorEnum;
import net.java.dalvinix.communicator.service.notification.NotificationHandler;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.notification.SoundNotificationAction;
import net.java.dalvinix.communicator.service.notification.SoundNotificationHandler;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Handles the SETTINGS namespace: sends the user's settings (from the configuration and the class
 * of service), opens the settings windows and web pages the UI asks for, and stores the settings
 * the UI changes. Until the services it needs are there, only the language is sent, which the UI
 * needs before log in.
 */
public class SettingsNamespaceHandler extends NamespaceHandler implements CPCosGetterCallback
{
    private static final Logger sLog = Logger.getLogger(SettingsNamespaceHandler.class);
    /**
     * Used for every listener registered and removed below, and returned by getNamespace.
     */
    private static final WISPANamespace NAMESPACE = WISPANamespace.SETTINGS;

    /**
     * Configuration keys read or written below; whether each is read from the global or the user
     * scope is chosen where it is used, not here.
     */
    private static final String PROPERTY_ACTIVE_USER =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";
    private static final String PROPERTY_GLOBAL_DISPLAY_NAME =
        "net.java.dalvinix.communicator.impl.gui.main.presence.GLOBAL_DISPLAY_NAME";
    private static final String PROPERTY_EAS_REGION =
        "net.java.dalvinix.communicator.impl.protocol.commportal.EAS_REGION";
    /**
     * Sent as the region when the user scope has no value under PROPERTY_EAS_REGION.
     */
    private static final String DEFAULT_EAS_REGION = "US";
    private static final String PROPERTY_CRM_AUTOLAUNCH =
        "net.java.dalvinix.communicator.impl.gui.main.urlservices.crm.autolaunch";
    private static final String PROPERTY_CALL_PARK_ACTIVE =
        "net.java.dalvinix.communicator.plugin.callpark.CALL_PARK_ACTIVE";
    private static final String PROPERTY_SEEN_MINIMISE_DIALOG =
        "net.java.dalvinix.communicator.plugin.SEEN_MINIMISE_DIALOG";
    private static final String PROPERTY_JAVA_LOCALE =
        "net.java.dalvinix.communicator.service.resources.JavaLocale";

    /**
     * The subscriber type of a line in a business group.
     */
    private static final String BUSINESS_GROUP_LINE = "BusinessGroupLine";

    /**
     * The services the settings come from; null until registered.
     */
    private ConfigurationService mConfigService;
    /**
     * Set by its own service callback; addMeetingsSettings reads it, and canRunActions requires
     * it.
     */
    private ConferenceService mConferenceService;
    /**
     * mUIService and mResourceService are set in the same callback, which runs once the UI,
     * resource and class-of-service services are all available.
     */
    private UIService mUIService;
    private ResourceManagementService mResourceService;

    /**
     * The latest class of service, null until it has come.
     */
    private CPCos mClassOfService;

    /**
     * Registers one callback per needed service; each callback stores what arrived and then calls
     * processQueuedActions, so work waiting for that service can proceed.
     */
    public SettingsNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);

        // The configuration service alone is enough for sendSettings to send the language, so it
        // gets its own callback rather than waiting with the others.
        ServiceUtils.getService(WISPAActivator.getBundleContext(),
                                ConfigurationService.class,
                                service ->
                                {
                                    mConfigService = service;
                                    processQueuedActions();
                                });

        ServiceUtils.getService(WISPAActivator.getBundleContext(),
                                ConferenceService.class,
                                service ->
                                {
                                    mConferenceService = service;
                                    processQueuedActions();
                                });

        // These three services are awaited together; when they are all present the UI and resource
        // services are fetched from the activator.
        ServiceUtils.getServices(WISPAActivator.getBundleContext(),
                                 new Class<?>[] {UIService.class,
                                                 ResourceManagementService.class,
                                                 ClassOfServiceService.class},
                                 () ->
                                 {
                                     mUIService = WISPAActivator.getUIService();
                                     mResourceService = WISPAActivator.getResourceService();
                                     ClassOfServiceService cosService =
                                         WISPAActivator.getClassOfServiceService();
                                     // Asking for the class of service registers this handler as
                                     // the callback, so the result comes back later through
                                     // onCosReceived.
                                     if (cosService != null)
                                     {
                                         cosService.getClassOfService(this);
                                     }

                                     // Runs even when no class-of-service service was returned,
                                     // because canRunActions does not depend on the class of
                                     // service.
                                     processQueuedActions();
                                 });
    }

    @Override
    public void addWispaEventListeners()
    {
        // The base listeners are kept; the three below add this namespace's own GET, UPDATE and
        // ACTION handlers.
        super.addWispaEventListeners();
        mConnector.addEventListener(NAMESPACE, WISPAAction.GET, this::handleGet);
        mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE, this::handleUpdate);
        mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAction);
    }

    @Override
    public void removeListeners()
    {
        // Removes exactly the three listeners that addWispaEventListeners added, after the base
        // class removes its own.
        super.removeListeners();
        mConnector.removeEventListener(NAMESPACE, WISPAAction.GET);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.UPDATE);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.ACTION);
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    /**
     * The class of service is not required: every path that reads mClassOfService handles null.
     * mResourceService is not checked here; it is set in the same callback as mUIService.
     */
    @Override
    protected boolean canRunActions()
    {
        return mConfigService != null && mConferenceService != null && mUIService != null;
    }

    /**
     * Handles a request for the settings. They are sent at once, with what is known so far.
     */
    public void handleGet(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        // In each handler args.get(0) holds the protobuf payload bytes and args.get(1) the
        // correlator, which is only logged.
        sLog.wispa("Handle get settings in message, correlator: " + args.get(1));
        // The acknowledgement goes out before any work, so the client never waits for the settings
        // to be built.
        ackSender.sendAckData();
        // Submitted directly rather than through ensureActionRuns, so a get that arrives before
        // the services sends the language only, or nothing at all if there is no configuration
        // yet.
        sThreadingService.submit("processGetSettings", new WISPAProcessThread(this::sendSettings));
    }

    /**
     * Handles settings the UI changed.
     */
    public void handleUpdate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle update settings in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        SettingsOuterClass.Settings settings;
        try
        {
            // Parsing happens on the listener thread, before anything is queued; a malformed
            // payload has already been acknowledged and is only logged and dropped.
            settings = SettingsOuterClass.Settings.parseFrom((byte[]) args.get(0));
        }
        catch (InvalidProtocolBufferException e)
        {
            sLog.error("Error parsing settings data: " + e);
            return;
        }

        // Only the seen-minimise-dialog flag from the general section is stored; any other section
        // in the update is ignored.
        ensureActionRuns("processUpdateSettings", new WISPAProcessThread(() ->
        {
            // Without this check a message that lacks a general section would still yield
            // protobuf's default instance, whose flag is false, and would reset a stored true.
            if (settings.hasGeneral())
            {
                boolean seenMinimiseDialog = settings.getGeneral().getSeenMinimiseDialog();
                sLog.info("Seen minimise dialog: " + seenMinimiseDialog);
                // Written to the global scope, the same scope addGeneralSettings reads it back
                // from, so the next settings message reflects the change.
                mConfigService.global().setProperty(PROPERTY_SEEN_MINIMISE_DIALOG,
                                                    seenMinimiseDialog);
            }
        }));
    }

    /**
     * Handles a request to open a settings window or page.
     */
    public void handleAction(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.wispa("Handle settings action in message, correlator: " + args.get(1));
        ackSender.sendAckData();

        SettingsOuterClass.SettingsAction action;
        try
        {
            // Parsed the same way as an update; a failure is logged and the action is dropped
            // after the acknowledgement.
            action = SettingsOuterClass.SettingsAction.parseFrom((byte[]) args.get(0));
        }
        catch (InvalidProtocolBufferException e)
        {
            sLog.error("Error parsing settings action data: " + e);
            return;
        }

        // The checks form one else-if chain, so when several flags are set only the first match
        // runs, in the order written.
        ensureActionRuns("processSettingsAction", new WISPAProcessThread(() ->
        {
            sLog.info("Settings action: " + action);
            if (action.hasViewSettings())
            {
                // Only CALLS selects the calls tab; any other tab value, for example GENERAL,
                // opens the general tab.
                String tab = (action.getViewSettings() == SettingsOuterClass.SettingsTab.CALLS) ?
                    "service.gui.CALLS" : "service.gui.GENERAL";
                ConfigurationContainer container = mUIService.getConfigurationContainer();
                container.setVisible(true);
                // The tab is selected by its localized title, so the resource key is translated
                // before use.
                container.setSelected(mResourceService.getI18NString(tab));
                // The analytic is raised only for the settings window, not for the other views
                // below.
                WISPAActivator.getAnalyticsService().onEvent(AnalyticsEventType.OPENING_SETTINGS);
            }
            else if (action.getViewCallParkOrbits())
            {
                mUIService.showCallParkWindow();
            }
            else if (action.getViewCommportalAccount())
            {
                mUIService.showBrowserService(UrlCreatorEnum.SETTINGS);
            }
            else if (action.getViewCommportalApps())
            {
                mUIService.showBrowserService(UrlCreatorEnum.APPLICATIONS);
            }
            else if (action.getViewCommportalGroup())
            {
                mUIService.showBrowserService(UrlCreatorEnum.GROUPS);
            }
            else if (action.getViewConferenceManager())
            {
                mUIService.showBrowserService(UrlCreatorEnum.CONFERENCE);
            }
            else if (action.getViewCallManager())
            {
                mUIService.showBrowserService(UrlCreatorEnum.CALL_MANAGER);
            }
            else if (action.getViewFileSharingService())
            {
                // The user-interaction analytic is raised before the selected service is launched;
                // the web conferencing branch follows the same order.
                ServiceType.FILESHARE_COLLABORATION.raiseUserInteractionAnalytic();
                ServiceType.FILESHARE_COLLABORATION.launchSelectedService();
            }
            else if (action.getViewWebConferencingService())
            {
                ServiceType.WEBCONFERENCING.raiseUserInteractionAnalytic();
                ServiceType.WEBCONFERENCING.launchSelectedService();
            }
            else if (action.getViewSignInToChat())
            {
                // Signing in to chat is done by enabling the IM account.
                AccountUtils.enableAccount(AccountUtils.getImAccount());
            }
            else if (action.getViewChangeAvatar())
            {
                SelectAvatarService selectAvatarService = WISPAActivator.getSelectAvatarService();
                // The avatar service may be absent, in which case nothing opens and a warning is
                // logged.
                if (selectAvatarService != null)
                {
                    selectAvatarService.openSelectAvatarDialog();
                }
                else
                {
                    sLog.warn("No avatar chooser to open");
                }
            }
            else
            {
                // Reached when none of the view flags in the action is set.
                sLog.error("Unknown settings action");
            }
        }));
    }

    /**
     * The class of service has come or changed: sends the settings again.
     */
    @Override
    public void onCosReceived(CPCos classOfService)
    {
        // Stored before the send is queued, so sendSettings reads the new class of service when it
        // runs.
        mClassOfService = classOfService;
        // Unlike notifyUpdateSettings, this send goes through ensureActionRuns.
        ensureActionRuns("processCosSettings", new WISPAProcessThread(this::sendSettings));
    }

    /**
     * Sends the settings, e.g. after a setting changed.
     */
    public void notifyUpdateSettings()
    {
        // Bypasses ensureActionRuns, like handleGet, so a call made before the services arrive
        // still sends what is known.
        sThreadingService.submit("notifyUpdateSettings", new WISPAProcessThread(this::sendSettings));
    }

    /**
     * Sends the settings after a change the data describes (whether Do Not Disturb is subscribed
     * in the call manager), which the settings read again.
     *
     * @param data the changed data
     */
    public void notifyUpdateSettings(Object data)
    {
        // The data is only logged; every setting is read again from its source, not taken from the
        // data.
        sLog.info("Settings changed: " + data);
        notifyUpdateSettings();
    }

    /**
     * @return the type of the user's call manager, from the class of service
     */
    public SettingsOuterClass.CallManagerType getCallManagerType()
    {
        // The field is read once into a local variable so the null check and the later calls all
        // use the same object, even if onCosReceived replaces the field meanwhile.
        CPCos cos = mClassOfService;
        if (cos == null)
        {
            return SettingsOuterClass.CallManagerType.NONE;
        }

        // Example: with IC allowed and service level "ECM" in any case the result is ECM, and any
        // other level gives ICM; with IC not allowed the result is BCM if BCM is subscribed,
        // otherwise NONE.
        if (cos.getIchAllowed())
        {
            return "ecm".equalsIgnoreCase(cos.getIchServiceLevel()) ?
                SettingsOuterClass.CallManagerType.ECM : SettingsOuterClass.CallManagerType.ICM;
        }

        return cos.getBCMSubscribed() ?
            SettingsOuterClass.CallManagerType.BCM : SettingsOuterClass.CallManagerType.NONE;
    }

    /**
     * Builds and sends the settings.
     */
    private void sendSettings()
    {
        // With no configuration nothing is sent at all, not even an empty message.
        if (mConfigService == null)
        {
            sLog.info("No configuration yet, no settings to send");
            return;
        }

        // Every section builder is created up front so the message always carries all six
        // sections, empty ones included.
        SettingsOuterClass.GeneralSettings.Builder general =
            SettingsOuterClass.GeneralSettings.newBuilder();
        SettingsOuterClass.MeetingsSettings.Builder meetings =
            SettingsOuterClass.MeetingsSettings.newBuilder();
        SettingsOuterClass.MessagingSettings.Builder messaging =
            SettingsOuterClass.MessagingSettings.newBuilder();
        SettingsOuterClass.CallSettings.Builder call =
            SettingsOuterClass.CallSettings.newBuilder();
        SettingsOuterClass.WebAppIntegrationsSettings.Builder webApps =
            SettingsOuterClass.WebAppIntegrationsSettings.newBuilder();
        SettingsOuterClass.ContactCenterSettings.Builder contactCenter =
            SettingsOuterClass.ContactCenterSettings.newBuilder();

        // The locale is read before the canRunActions check, so the language goes out as soon as
        // the configuration service exists.
        String locale = mConfigService.global().getString(PROPERTY_JAVA_LOCALE);
        if (locale != null)
        {
            general.setJavaLocale(locale);
        }

        // When a required service is missing, every section except the locale keeps its protobuf
        // defaults.
        if (canRunActions())
        {
            addGeneralSettings(general);
            addMeetingsSettings(meetings);
            addMessagingSettings(messaging);
            addCallSettings(call);
            addWebAppSettings(webApps);
            // The contact center name and URL are always sent as empty strings once the services
            // are present.
            contactCenter.setContactCenterName("").setContactCenterUrl("");
        }
        else
        {
            sLog.info("Services not all there, sending the language only");
        }

        SettingsOuterClass.Settings settings = SettingsOuterClass.Settings.newBuilder()
            .setGeneral(general)
            .setMeetings(meetings)
            .setMessaging(messaging)
            .setCall(call)
            .setWebAppIntegrations(webApps)
            .setContactCenter(contactCenter)
            .build();
        sendEvent(WISPAAction.DATA, settings);
    }

    private void addGeneralSettings(SettingsOuterClass.GeneralSettings.Builder general)
    {
        // Display name, region, call park and CRM auto-launch come from the user scope; account
        // number and the seen-minimise flag come from the global scope.
        ScopedConfigurationService user = mConfigService.user();
        ScopedConfigurationService global = mConfigService.global();

        String displayName = user.getString(PROPERTY_GLOBAL_DISPLAY_NAME);
        if (displayName != null)
        {
            general.setDisplayName(displayName);
        }

        String accountNumber = global.getString(PROPERTY_ACTIVE_USER);
        if (accountNumber != null)
        {
            general.setAccountNumber(accountNumber);
        }

        general.setBgLineType(getBGLineType());
        CPCos cos = mClassOfService;
        // False when no class of service has arrived yet.
        general.setIsNseriesConfEnabled(
            cos != null && cos.getSubscribedMashups().isConferenceAllowed());
        general.setEasRegion(user.getString(PROPERTY_EAS_REGION, DEFAULT_EAS_REGION));

        // True if any contact source has the search type, false when there are none.
        boolean ldapEnabled = false;
        for (ContactSourceService contactSource : WISPAActivator.getContactSources())
        {
            ldapEnabled |= (contactSource.getType() == ContactSourceService.SEARCH_TYPE);
        }
        general.setLdapEnabled(ldapEnabled);

        // True if any sound handler is muted; false when there is no notification service or no
        // handler.
        boolean ringingSuppressed = false;
        NotificationService notificationService = WISPAActivator.getNotificationService();
        if (notificationService != null)
        {
            for (NotificationHandler handler :
                 notificationService.getActionHandlers(SoundNotificationAction.ACTION_SOUND))
            {
                ringingSuppressed |= ((SoundNotificationHandler) handler).isMute();
            }
        }
        general.setRingingSuppressed(ringingSuppressed);
        general.setSeenMinimiseDialog(global.getBoolean(PROPERTY_SEEN_MINIMISE_DIALOG, false));
    }

    /**
     * @return whether the user's line is on its own, in a business group, or in a business group
     * with groups of members
     */
    private SettingsOuterClass.BGLineType getBGLineType()
    {
        // Example: any subscriber type other than "BusinessGroupLine" gives BG_NONE; a business
        // group line with a business group and a group list length of 2 gives BG_GROUP_MEMBER; the
        // same line with a length of 0 or no business group gives BG_LINE.
        if (!BUSINESS_GROUP_LINE.equals(ConfigurationUtils.getSubscriberType()))
        {
            return SettingsOuterClass.BGLineType.BG_NONE;
        }

        String businessGroup = ConfigurationUtils.getEASBusinessGroup();
        return (businessGroup != null && ConfigurationUtils.getGroupListLength() > 0) ?
            SettingsOuterClass.BGLineType.BG_GROUP_MEMBER : SettingsOuterClass.BGLineType.BG_LINE;
    }

    private void addMeetingsSettings(SettingsOuterClass.MeetingsSettings.Builder meetings)
    {
        // Needs mConferenceService, which canRunActions guarantees before this is called.
        meetings.setEnabled(mConferenceService.isFullServiceEnabled())
                .setWebinarEnabled(ConfigurationUtils.isWebinarsEnabled())
                .setJoinEnabled(mConferenceService.isJoinEnabled());
    }

    private void addMessagingSettings(SettingsOuterClass.MessagingSettings.Builder messaging)
    {
        // Signed in is true only when an IM account exists and is enabled.
        AccountID imAccount = AccountUtils.getImAccount();
        messaging.setEnabled(ConfigurationUtils.isImEnabled())
                 .setIsSignedIn(imAccount != null && imAccount.isEnabled())
                 .setGroupChatEnabled(ConfigurationUtils.isMultiUserChatEnabled())
                 .setSmsEnabled(ConfigurationUtils.isSmsEnabled());
    }

    private void addCallSettings(SettingsOuterClass.CallSettings.Builder call)
    {
        // VoIP allowed comes from the class of service, direct calling from the user's choice;
        // video calling is always sent as enabled.
        boolean voipEnabledByUser = ConfigurationUtils.isVoIPEnabledByUser();
        call.setVoipAllowed(ConfigurationUtils.isVoIPEnabledInCoS())
            .setDirectCallingEnabled(voipEnabledByUser)
            .setCallParkActive(mConfigService.user().getBoolean(PROPERTY_CALL_PARK_ACTIVE, false))
            .setVideoCallingEnabled(true)
            .setCallManagerType(getCallManagerType());

        // Without a class of service, click to dial, call jump and voicemail keep their protobuf
        // defaults.
        CPCos cos = mClassOfService;
        if (cos == null)
        {
            return;
        }

        // Example: click to dial enabled with remote enabled gives CTD_REMOTE, enabled without
        // remote gives CTD_LOCAL, and not enabled stays CTD_NONE.
        SettingsOuterClass.ClickToDialType clickToDialType =
            SettingsOuterClass.ClickToDialType.CTD_NONE;
        if (cos.getClickToDialEnabled())
        {
            clickToDialType = cos.getClickToDialRemoteEnabled() ?
                SettingsOuterClass.ClickToDialType.CTD_REMOTE :
                SettingsOuterClass.ClickToDialType.CTD_LOCAL;
        }

        call.setClickToDialType(clickToDialType)
            .setCallJumpEnabled(cos.getSubscribedMashups().isCallJumpAllowed())
            .setVoicemailEnabled(cos.getMessagingAllowed());
    }

    private void addWebAppSettings(SettingsOuterClass.WebAppIntegrationsSettings.Builder webApps)
    {
        // Each of the three names is "" when its service type is disabled or has no selection.
        UrlServiceTools urlServiceTools = UrlServiceTools.getUrlServiceTools();
        webApps.setCrmService(getSelectedServiceName(urlServiceTools, ServiceType.CRM))
               .setFileSharingService(
                   getSelectedServiceName(urlServiceTools, ServiceType.FILESHARE_COLLABORATION))
               .setWebConferencingService(
                   getSelectedServiceName(urlServiceTools, ServiceType.WEBCONFERENCING));

        // A missing value reads as "never"; any value other than "always" or "external" also maps
        // to CRM_NEVER.
        String autoLaunch = mConfigService.user().getString(PROPERTY_CRM_AUTOLAUNCH, "never");
        SettingsOuterClass.AutoLaunchCrm autoLaunchCrm = SettingsOuterClass.AutoLaunchCrm.CRM_NEVER;
        if ("always".equals(autoLaunch))
        {
            autoLaunchCrm = SettingsOuterClass.AutoLaunchCrm.CRM_ALWAYS;
        }
        else if ("external".equals(autoLaunch))
        {
            autoLaunchCrm = SettingsOuterClass.AutoLaunchCrm.CRM_EXTERNAL;
        }
        webApps.setAutoLaunchCrm(autoLaunchCrm);
    }

    /**
     * @return the name of the user's service of the given type, or "" if none
     */
    private String getSelectedServiceName(UrlServiceTools urlServiceTools, ServiceType type)
    {
        // Only the first selected service's name is returned; the empty check comes first so
        // get(0) never runs on an empty list.
        if (!urlServiceTools.isServiceTypeEnabled(type) ||
            urlServiceTools.getSelectedServices(type).isEmpty())
        {
            return "";
        }

        List<UrlServiceTools.UrlService> services = urlServiceTools.getSelectedServices(type);
        return services.get(0).name;
    }

    /**
     * Only the action is logged, not the settings payload.
     */
    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        sLog.wispa("Sending settings " + event);
    }
}
