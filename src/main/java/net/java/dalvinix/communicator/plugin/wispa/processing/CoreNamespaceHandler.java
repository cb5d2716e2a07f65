package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Core;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.impl.gui.main.CallPullButton;
import net.java.dalvinix.communicator.impl.gui.main.ServiceType;
import net.java.dalvinix.communicator.plugin.branding.AboutWindow;
import net.java.dalvinix.communicator.plugin.branding.BrandingService;
import net.java.dalvinix.communicator.plugin.changepw.ChangePasswordMenuItem;
import net.java.dalvinix.communicator.plugin.changepw.ChangePasswordService;
import net.java.dalvinix.communicator.plugin.changepw.PasswordExpiryManager;
import net.java.dalvinix.communicator.plugin.eula.EULAFrame;
import net.java.dalvinix.communicator.plugin.helpmenulink.HelpMenuLinkItem;
import net.java.dalvinix.communicator.plugin.helpmenulink.HelpService;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.service.calljump.CallData;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.commportal.ConnectionState;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.CallState;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPANotion;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;
import org.jitsi.util.OSUtils;
import org.jitsi.util.SanitiseUtils;

/**
 * This class handles processing the core namespace events
 * sent/received over Wispa.
 *
 * */
public class CoreNamespaceHandler extends NamespaceHandler
{
    /**
     * The {@link Logger} used by this instance to log messages.
     */
    private static final Logger sLog =
            Logger.getLogger(CoreNamespaceHandler.class);
    /**
     * The namespace for this set of event messages.
     */
    private static final WISPANamespace NAMESPACE = WISPANamespace.CORE;

    /**
     * The {@link ShutdownService}, provided by OSGI, used to send commands
     * to the application.
     */
    @VisibleForTesting
    static ShutdownService sShutdownService;

    /**
     * The {@link ConfigurationService}, provided by OSGI, used to read and
     * remove account properties
     */
    @VisibleForTesting
    static ConfigurationService sConfigService;

    /**
     * The {@link net.java.dalvinix.communicator.service.gui.UIService}, provided
     * by OSGI, used to show UI pages
     */
    private static UIService sUIService;

    /**
     * The {@link BrandingService}, provided by OSGI, used to access about
     * branding info
     */
    private static BrandingService sBrandingService;

    /**
     * The {@link UpdateService}, provided by OSGI, used to access update
     * services and check for updates
     */
    private static UpdateService sUpdateService;

    /**
     * The {@link ChangePasswordService}, provided by OSGI, used to show
     * the change password UI
     */
    private static ChangePasswordService sChangePasswordService;

    /**
     * The {@link HelpService}, provided by OSGI, used to access help services
     */
    private static HelpService sHelpService;

    /**
     * The {@link CommPortalService}, provided by OSGI, used to listen for
     * events from the platform
     */
    private static CommPortalService sCommPortalService;

    /**
     * The {@link ResourceManagementService} that provides localised resources.
     */
    private static ResourceManagementService sResourceService;

    /**
     * The name of the property that determines which SIP account is logged in.
     */
    private static final String PROPERTY_ACTIVE_USER =
            "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";

    /**
     * The name of the property that determines if the user has accepted the
     * latest EULA
     */
    private static final String LATEST_EULA_ACCEPTED =
            "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";

    /**
     * The name of the property that determines if the user needs to update
     */
    private static final String FORCE_UPDATE =
            "net.java.dalvinix.communicator.plugin.update.FORCE_UPDATE";

    /**
     * The name of the property that determines if the user's password has
     * expired.
     */
    private static final String PASSWORD_EXPIRED
            = "net.java.dalvinix.communicator.plugin.pw.PASSWORD_EXPIRED";

    /**
     * The name of the property that indicates whether or not the user's class of service (CoS) allows usage of
     * the application
     */
    private static final String COS_ALLOWS_MAX_UC
            = "net.java.dalvinix.communicator.impl.commportal.COS_ALLOWS_MAX_UC";


    /**
     * The base of the properties that contain the names of the display SP-configured urls.
     */
    private static final String CLOUD_HOSTED_BASE =
            "net.java.dalvinix.communicator.impl.gui.main.urlservices.cloudhosted";

    /**
     * The pattern that matches a SP-configured url launch command anywhere in a string
     */
    private static final Pattern SP_URL_PATTERN = Pattern.compile("launch_sp_configured_url: \"(.*)\"");

    /**
     * The pattern that matches a remote party anywhere in a string
     */
    private static final Pattern REMOTE_PARTY_PATTERN = Pattern.compile("remote_party: \"(.*)\"");

    /**
     * The name of the property that contains the provisioning user's username
     */
    private static final String PROPERTY_PROVISIONING_USERNAME =
            "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";

    /**
     * The root of the property that determines properties associated with
     * provisioned accounts. Any properties below this should start with the
     * name of the SIP account username.
     */
    private static final String PROPERTY_PROVISIONING_PASSWORD =
            "net.java.dalvinix.communicator.plugin.provisioning.auth";

    /**
     * The expected suffix for properties that contain the SIP password
     */
    private static final String ENCRYPTED_PASSWORD = "ENCRYPTED_PASSWORD";


    /**
     * The expected suffix for properties that contain chat data
     */
    private static final String CHAT_SUBJECT = "chatRoomSubject";

    /**
     * The expected suffix for properties that contain custom status data
     */
    private static final String CUSTOM_STATUS = "CUSTOM_STATUS";


    /**
     * A process thread to perform the log out in. This is a member of the
     * class, so it can be checked for null on handling accounts update events,
     * or when the shutdown service is added.
     */
    @VisibleForTesting
    static WISPAProcessThread mLogOutThread;

    /**
     * Constructor. Creates processing thread to handle events
     *
     * @param connector The {@link AbstractAPIConnector}
     * used to send events from this namespace handler.
     */
    public CoreNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector);

        ServiceUtils.ServiceCallback<ShutdownService> shutdownServiceRegisteredListener =
                new ServiceUtils.ServiceCallback<ShutdownService>()
                {
                    /**
                     * Called when the service is registered.
                     * @param service Set the {@link ShutdownService}
                     *                 reference that was passed
                     */
                    @Override
                    public void onServiceRegistered(ShutdownService service)
                    {
                        sShutdownService = service;
                        // A logout was requested before ShutdownService was registered, so
                        // mLogOutThread is already set. It is submitted now, on the same threading
                        // service and under the same task name that handleLogOutUpdate uses.
                        if (mLogOutThread != null)
                        {
                            sThreadingService.submit("processAccountUpdate", mLogOutThread);
                        }
                    }
                };

        // These single-service callbacks are registered apart from the multi-service wait below.
        // That lets a pending logout go ahead as soon as one of these two services exists, without
        // waiting for all eight.
        ServiceUtils.getService(WISPAActivator.getBundleContext(),
                ShutdownService.class,
                shutdownServiceRegisteredListener);

        ServiceUtils.ServiceCallback<ConfigurationService> configServiceRegisteredlistener =
                new ServiceUtils.ServiceCallback<ConfigurationService>()
                {
                    @Override
                    public void onServiceRegistered(ConfigurationService service)
                    {
                        sConfigService = service;
                        // This is the fallback for a pending logout when ConfigurationService
                        // arrives first. Without ShutdownService the account properties are
                        // deleted directly and the bundles are then stopped through ServiceUtils.
                        if (mLogOutThread != null && sShutdownService == null)
                        {
                            logOutUsingConfigService();
                        }

                    }
                };

        ServiceUtils.getService(WISPAActivator.getBundleContext(),
                                ConfigurationService.class,
                                configServiceRegisteredlistener);

        // Once all services are registered, store them and add listeners
        ServiceUtils.MultiServiceCallback servicesRegisteredCallback = new ServiceUtils.MultiServiceCallback()
        {
            @Override
            public void onServicesRegistered()
            {
                sLog.info("Got all services");
                //Now when all services are ready assign to variables
                sConfigService = WISPAActivator.getConfigurationService();
                sUIService = WISPAActivator.getUIService();
                sShutdownService = WISPAActivator.getShutdownService();
                sBrandingService = WISPAActivator.getBrandingService();
                sUpdateService = WISPAActivator.getUpdateService();
                sChangePasswordService = WISPAActivator.getChangePasswordService();
                sHelpService = WISPAActivator.getHelpService();
                sCommPortalService = WISPAActivator.getCommPortalService();
                sResourceService = WISPAActivator.getResourceService();

                // Send initial account state
                sendAccount();

                // Configuration service bases notifications on scopes and
                // property names, passed as strings.
                sConfigService.global().addPropertyChangeListener(
                        PROPERTY_ACTIVE_USER,
                        CoreNamespaceHandler.this::onActiveUserConfigChanged);

                sConfigService.user().addPropertyChangeListener(
                        LATEST_EULA_ACCEPTED,
                        CoreNamespaceHandler.this::onEulaAcceptanceStateChange);

                sConfigService.user().addPropertyChangeListener(
                        PASSWORD_EXPIRED,
                        CoreNamespaceHandler.this::onPasswordExpiredStateChange);

                sConfigService.user().addPropertyChangeListener(
                        FORCE_UPDATE,
                        CoreNamespaceHandler.this::onForceUpgradeStateChange);

                sConfigService.user().addPropertyChangeListener(
                        COS_ALLOWS_MAX_UC,
                        CoreNamespaceHandler.this::onCosAllowedStateChange);

                // Commportal service provides its own listener.
                sCommPortalService.addMissingLocationUpdateListener(CoreNamespaceHandler.this::onMissingLocationStateChange);

                // Exactly five SP-configured URL name slots are watched, indexes 0 to 4. For
                // example, a change to CLOUD_HOSTED_BASE + ".3.name" triggers sendAccount, but one
                // to ".5.name" does not.
                for (int i=0; i < 5; i++) {
                    sConfigService.user().addPropertyChangeListener(
                            CLOUD_HOSTED_BASE + "." + i + ".name",
                            CoreNamespaceHandler.this::onSpURLsStateChange);
                }

                // Send any pending action
                processQueuedActions();
            }
        };

        // onServicesRegistered fires only once all of these are registered. UIService is not in
        // this list.
        Class<?>[] services = {
                ShutdownService.class,
                ConfigurationService.class,
                BrandingService.class,
                UpdateService.class,
                ChangePasswordService.class,
                HelpService.class,
                CommPortalService.class,
                ResourceManagementService.class
        };

        ServiceUtils.getServices(WISPAActivator.getBundleContext(),
                services,
                servicesRegisteredCallback);

        // Register services we use. This will be picked up by OSGI and started
        WISPAActivator.getBundleContext().registerService(HelpService.class.getName(), new HelpMenuLinkItem(""),null);

        // HelpService and ChangePasswordService are both awaited above. This registration and the
        // one before it can satisfy that part of the wait.
        WISPAActivator.getBundleContext().registerService(ChangePasswordService.class.getName(), new ChangePasswordMenuItem(null, false),null);
    }

    /**
     * Handles the core namespace action messages.
     *
     * @param client The socket note from which this message originated.
     * @param args The arguments of the message that need parsing.
     * @param ackSender The request that needs acknowledgement.
     */
    public void handleAction(SocketIOClient client, MultiTypeArgs args,
                             AckRequest ackSender)
    {
        sLog.entry();
        sLog.wispa("Handle core action in message, correlator: "+ args.get(1));
        //There is no meaningful data to ack
        ackSender.sendAckData();
        Core.CoreAction action;
        try {
            action = Core.CoreAction.parseFrom((byte[])args.get(0));
        }
        catch (InvalidProtocolBufferException e)
        {
            sLog.error("Error parsing core action data: " + e);
            sLog.exit();
            return;
        }

        // The action text is logged only after the SP URL and remote party values have been passed
        // through sanitiseAction.
        sLog.wispa("Process core action, " + sanitiseAction(action.toString()) +" in message, correlator: "+ args.get(1));

        /* Process shutdown separately. */
        if (action.getShutdown())
        {
            WISPAProcessThread processShutdown = new WISPAProcessThread(
                    () ->
                    {
                        if (sShutdownService != null)
                        {
                            sLog.info("Shutdown action");
                            // Note the flag order (false, true). The logout path passes (true,
                            // false) to the same method.
                            sShutdownService.beginShutdown(false,true);
                        }
                        else
                        {
                            sLog.info("Shutdown using the service utils");
                            ServiceUtils.shutdownAll(WISPAActivator.getBundleContext(),
                                    false, true);
                        }
                    }
            );

            sThreadingService.submit("processShutdown", processShutdown);
            return;
        }

        WISPAProcessThread processAction = new WISPAProcessThread(
            () -> {
            sLog.entry();
            // Only one action is handled per message. The branches are tested in this fixed order
            // and the first match wins, so a message with several fields set runs only the
            // earliest one.
            if (action.hasCheckForUpdates())
            {
                // check for updates and show any result
                sLog.info("check for updates and show any result");

                boolean isUserTriggered = action.getCheckForUpdates().getIsUserTriggered();
                sUpdateService.checkForUpdates(isUserTriggered);
            }
            else if (action.hasUpdateEvent()
                    && action.getUpdateEvent() == Core.UpdateEvent.UPDATE)
            {
                sLog.info("Update event");
                sUpdateService.updateIfAvailable();
            }
            else if (action.hasUpdateEvent()
                    && action.getUpdateEvent() == Core.UpdateEvent.CANCEL)
            {
                // Cancel the mandatory update
                sLog.info("Canceled mandatory update");
                sUpdateService.forceQuitApplication();
            }
            else if (action.getCancelUpdateDownload())
            {
                sLog.info("Cancelling update download");
                sUpdateService.cancelUpdateDownload();
            }
            else if (action.getViewAbout())
            {
                sLog.info("Show about UI action");
                AboutWindow.showAboutWindow();
            }
            else if (action.getViewChangePassword())
            {
                sLog.info("Show change password action");
                sChangePasswordService.showChangePassword();
            }
            else if (action.getViewHelp())
            {
                sLog.info("Show help action");
                sHelpService.performHelpAction();
            }
            else if (action.getViewTerms())
            {
                sLog.info("Show Terms and Policies");
                EULAFrame.showEULAViewWindow();
            }
            else if (action.hasViewCallPull()
                     && action.getViewCallPull().hasRemoteCall()
                     && action.getViewCallPull().getRemoteCall().getRemote())
            {
                sLog.info("view call pull window");

                Core.RemoteCall remoteCall = action.getViewCallPull().getRemoteCall();

                // The call is described as in progress, using the party and call id that
                // notifyUpdateRemoteCalls put into the account earlier.
                CallData callData = new CallData(CallState.CALL_IN_PROGRESS.toString(),
                        remoteCall.getRemoteParty(),
                        "Call Pull",
                        remoteCall.getRemoteCallId());
                CallPullButton callPullbutton = new CallPullButton();
                callPullbutton.openDialog(callData);
            }
            else if (action.getViewBugReport())
            {
                sLog.info("Show bug report UI");
                sUIService.showBugReport();
            }
            else if (!action.getLaunchSpConfiguredUrl().equals(""))
            {
                sLog.info("Show SP-configured URL in the browser.");
                ServiceType.CLOUD_HOSTED.raiseUserInteractionAnalytic();
                ServiceType.CLOUD_HOSTED.launchServiceFromName(
                        action.getLaunchSpConfiguredUrl());
            }
            else if (action.hasStopAskingForRatings())
            {
                Core.StopAskingForRatings doNotAskAgain = action.getStopAskingForRatings();

                sLog.info("Stop asking for ratings, value: " + doNotAskAgain);

                // PERMANENTLY maps to a refusal and TEMPORARILY to a submitted rating. Any other
                // value is only logged and sends no account update. sendAccount re-reads
                // getAskForRatings, so Electron sees the changed rating state.
                if (doNotAskAgain.equals(Core.StopAskingForRatings.PERMANENTLY)) {
                    WISPAActivator.getAnalyticsService().onAppRatingRefused();
                    // Update states as the user does not want to be asked again
                    sendAccount();
                }
                else if (doNotAskAgain.equals(Core.StopAskingForRatings.TEMPORARILY)) {
                    WISPAActivator.getAnalyticsService().onAppRatingSubmitted();
                    // Update states after the rating was submitted
                    sendAccount();
                }
            }
            else
            {
                sLog.error("Unknown core action");
            }

            sLog.exit();
        });

        // ensureActionRuns is used rather than a direct submit because every branch above
        // dereferences services that are null until canRunActions holds.
        ensureActionRuns("processCoreAction", processAction);

        sLog.exit();
    }

    /**
     * Sanitises the action log
     * @param actionString The action as a string
     * @return The sanitised action string
     */
    private String sanitiseAction(String actionString) {
        // Each pattern captures the quoted value of one protobuf text-format field. '.' does not
        // cross a newline, so a match stays within that field's line. For example, remote_party:
        // "123" captures 123.
        return SanitiseUtils.sanitise(actionString, List.of(SP_URL_PATTERN, REMOTE_PARTY_PATTERN), Hasher::logHasher);
    }

    /**
     * Sends a motion message from core
     *
     * @param wispaMotion The motion message to send
     */
    public void notifyCoreMotion(WISPAMotion wispaMotion)
    {
        sLog.entry();
        sLog.wispa("Handling core motion.");

        Core.CoreMotion.Builder builder = Core.CoreMotion.newBuilder();

        // Only SHUTDOWN and RATING produce a motion. Any other type returns early and sends
        // nothing.
        switch (wispaMotion.getType())
        {
            case SHUTDOWN ->
            {
                builder.setShutdown(true);
            }

            case RATING ->
            {
                // For RATING, the account is sent before the motion, so Electron already has
                // askForRatings set when it is told to show the rating prompt.
                builder.setShowAskForRatings(true);

                // Send the account state so that it includes the rating request.
                sendAccount();
            }
            default ->
            {
                sLog.error("Motion " + wispaMotion +
                        " not recognised as core motion");
                sLog.exit();
                return;
            }
        }

        Core.CoreMotion coreMotion = builder.build();

        mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.MOTION,
                coreMotion);

        sLog.exit();
    }

    /**
     * Sends a notion message from core
     *
     * @param wispaNotion The notion message to send
     */
    public void notifyCoreNotion(WISPANotion wispaNotion)
    {
        sLog.entry();
        sLog.wispa("Handling core notion.");

        switch (wispaNotion.getType())
        {
            case SEND_SALT:
                {
                    // The notion data must be a String for SEND_SALT, or the cast throws
                    // ClassCastException.
                    String salt = (String) wispaNotion.getData();

                    Core.CoreNotion coreNotion = Core.CoreNotion.newBuilder()
                            .setSetSalt(salt).build();

                    mConnector.sendEvent(WISPANamespace.CORE, WISPAAction.NOTION,
                            coreNotion);

                    break;
                }
            default :
                sLog.error("Unknown events wispa notion: " +
                        wispaNotion.getType());
                break;
        }

        sLog.exit();

    }

    /**
     * Handles the account get message from Electron over wispa.
     *
     * @param client The socket note from which this message originated.
     * @param args The arguments of the message that need parsing.
     * @param ackSender The request that needs acknowledgement.
     */
    public void handleGet(SocketIOClient client,
                             MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();
        sLog.wispa("Handle get account in message, correlator: "+ args.get(1));
        //There is no meaningful data to ack
        ackSender.sendAckData();

        // A get is also routed through ensureActionRuns. The reply therefore waits until the
        // services that sendAccount reads are available.
        WISPAProcessThread processGet = new WISPAProcessThread(
            () ->
            {
                sLog.entry();
                sLog.wispa("Process get core data in message, correlator: "+ args.get(1));
                sendAccount();
                sLog.exit();
            }
        );

        ensureActionRuns("processAccountGet", processGet);
        sLog.exit();
    }

    /**
     * Handles the account update message from Electron over wispa.
     *
     * @param client The socket note from which this message originated.
     * @param args The arguments of the message that need parsing.
     * @param ackSender The request that needs acknowledgement.
     */
    public void handleUpdate(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        sLog.entry();
        sLog.wispa("Handle update account in message, correlator: "+ args.get(1));
        //There is no meaningful data to ack
        ackSender.sendAckData();


        //parse the account to find if a log out event
        Core.Account account;
        // An update is handled on the calling thread and not through ensureActionRuns. A logout
        // must work before all services are ready, and handleLogOutUpdate has its own fallbacks
        // for that.
        try
        {

            account = Core.Account.parseFrom((byte[]) args.get(0));
            sLog.wispa("Process update account with login state: " +
                    account.getLoginState()+
                    " in message, correlator: "+ args.get(1));

            // LOGGED_OUT is the only account update acted on. Any other login state is logged as
            // an error and ignored.
            if (account.getLoginState().equals(Core.LoginState.LOGGED_OUT))
            {
                handleLogOutUpdate();
            }
            else
            {
                sLog.error("Unhandled account update request");
            }
        }
        catch (InvalidProtocolBufferException e)
        {
            sLog.error("Error parsing account data: " + e);
        }


        sLog.exit();
    }

    /**
     * Handles the account update message telling the VoIP stack to log out.
     */
    public void handleLogOutUpdate()
    {
        // logout event so do shutdown actions
        mLogOutThread = new WISPAProcessThread(
                () ->
                {
                    sLog.info("Logging out using the shutdownService");
                    sShutdownService.beginShutdown(true,false);
                }
        );

        // The logout thread is stored in the static mLogOutThread before this check, so a logout
        // that arrives before either service exists is not lost. The ShutdownService and
        // ConfigurationService registration callbacks in the constructor find it there and carry
        // it out.
        if (sShutdownService != null)
        {
            sThreadingService.submit("processAccountUpdate", mLogOutThread);
        }
        else if (sConfigService != null)//we don't have shutdownService but we have a configuration service
        {
            logOutUsingConfigService();
        }
        else
        {
            sLog.warn("Cannot logout yet as no configService or shutdownService, action queued");
        }
    }

    /**
     * Removes the user data using configService. This has to be done in this
     * case because we can't use the shutdownService
     */
    public void logOutUsingConfigService()
    {
        // Precondition: sConfigService is non-null. Both callers ensure this. Removing
        // PROPERTY_ACTIVE_USER is what makes getLoginState report LOGGED_OUT on any later
        // sendAccount.
        sLog.info("Logging out using the configService");

        //remove the active user
        sConfigService.global().removeProperty(PROPERTY_ACTIVE_USER);
        sConfigService.global().removeProperty(
                PROPERTY_PROVISIONING_USERNAME);
        // This removes only the property named by the auth root itself, in user scope. Per-account
        // data is handled by the suffix removals below, which match on how a property name ends
        // rather than on a full name.
        sConfigService.user().removeProperty(
                PROPERTY_PROVISIONING_PASSWORD);
        // Remove other sensitive data
        sConfigService.user().removePropertyBySuffix(ENCRYPTED_PASSWORD);
        sConfigService.user().removePropertyBySuffix(CUSTOM_STATUS);
        sConfigService.user().removePropertyBySuffix(CHAT_SUBJECT);

        // The removals are stored now, before the shutdown thread below is submitted, so they are
        // written while the configuration service is still running.
        sConfigService.user().storePendingConfigurationNow(true);

        WISPAProcessThread processEarlyShutdown = new WISPAProcessThread(
                () ->
                {
                    sLog.info("Shutdown using the service utils");
                    // These flags are in the same order as the ShutdownService logout path, (true,
                    // false). The user-requested shutdown uses (false, true), so keep each pair
                    // with its own path.
                    ServiceUtils.shutdownAll(WISPAActivator.getBundleContext(),
                            true, false);
                }
        );

        sThreadingService.submit("processEarlyShutdown", processEarlyShutdown);
    }

    /**
     * A change to the active user configuration property has been received.
     *
     * @param evt The event signifying a new active sip account
     */
    public void onActiveUserConfigChanged(PropertyChangeEvent evt)
    {
        sLog.info("Active user changed to " + evt.getNewValue());
        sendAccount();
    }

    /**
     * A change to the LATEST_EULA_ACCEPTED property has been received
     *
     * @param evt The event signifying the new tick box state
     */
    public void onEulaAcceptanceStateChange(PropertyChangeEvent evt)
    {
        sLog.info("EULA acceptance state changed to " + evt.getNewValue());
        sendAccount();
    }

    /**
     * A change to the PASSWORD_EXPIRED property has been received
     *
     * @param evt The event signifying the new tick box state
     */
    public void onPasswordExpiredStateChange(PropertyChangeEvent evt)
    {
        sLog.info("Password expired state changed to " + evt.getNewValue());
        sendAccount();
    }

    /**
     * A change to the FORCE_UPDATE property has been received
     *
     * @param evt The event signifying the new tick box state
     */
    public void onForceUpgradeStateChange(PropertyChangeEvent evt)
    {
        sLog.info("Force upgrade state changed to " + evt.getNewValue());
        sendAccount();
    }

    /**
     * A change to the COS_ALLOWS_MAX_UC property has been received
     *
     * @param evt The event signifying the new tick box state
     */
    public void onCosAllowedStateChange(PropertyChangeEvent evt)
    {
        sLog.info("CoS allowed state changed to " + evt.getNewValue());
        sendAccount();
    }

    /**
     * A change to the sp configured URl names has been received.
     *
     * @param evt The event signifying the new list of SP-configured URLs
     */
    public void onSpURLsStateChange(PropertyChangeEvent evt)
    {
        sLog.info("Sp Configured URls state changed");
        sendAccount();
    }

    /**
     * A change to the missing emergency location state that CommPortalService has
     * reported.
     *
     * @param evt The signifying the new state
     */
    public void onMissingLocationStateChange(PropertyChangeEvent evt)
    {
        sLog.info("Missing emergency location state changed to " + evt.getNewValue());
        sendAccount();
    }

    /**
     * A change in call and chat connectivity as reported by the solution stack
     * (For example MaxUnified)
     */
    public void notifyConnectivityChanged(ConnectionState connectionState)
    {
        sLog.info("Notifying Electron about solution connectivity changes: " + connectionState.toString());

        Core.ConnectivityState state = Core.ConnectivityState.newBuilder()
                .setCallsDisconnected(connectionState.callsDisconnected)
                .setChatDisconnected(connectionState.chatDisconnected)
                .build();

        sendAccount(state);
    }

    /**
     * A change in the remote call that may be pulled.
     */
    public void notifyUpdateRemoteCalls(Object data)
    {
        sLog.entry();

        Core.RemoteCall remoteCall;
        boolean isRemoteCallAllowed = false;

        // Null data clears any pullable call: remote is false and no party or id is sent.
        if (data != null)
        {
            CallData callData = (CallData) data;

            // Both the caller number and the call id must be non-empty. If either is missing,
            // remote is sent as false, which makes handleAction ignore a call pull request.
            if (callData.getCallerNumber() != null
                    && !callData.getCallerNumber().isEmpty()
                    && (callData.getCallID() != null
                    && !callData.getCallID().isEmpty()))
            {
                isRemoteCallAllowed = true;
                remoteCall = Core.RemoteCall.newBuilder()
                        .setRemote(isRemoteCallAllowed)
                        .setRemoteParty(callData.getCallerNumber())
                        .setRemoteCallId(callData.getCallID())
                        .build();
            }
            else
            {
                sLog.warn("Not all the call data is present so not allowing for call pull.");

                remoteCall = Core.RemoteCall.newBuilder()
                        .setRemote(isRemoteCallAllowed)
                        .build();
            }
        }
        else
        {
            remoteCall = Core.RemoteCall.newBuilder()
                            .setRemote(isRemoteCallAllowed)
                            .build();
        }

        sendAccount(remoteCall);

        sLog.exit();
    }

    /**
     * The account changed (log in, password expiry, ...): sends it again.
     */
    public void notifyAccountUpdated()
    {
        sLog.info("Account updated");
        ensureActionRuns("notifyAccountUpdated", new WISPAProcessThread(this::sendAccount));
    }

    /**
     * The current password will expire within the warning threshold, notify Electron.
     */
    public void notifyPasswordIsExpiring()
    {
        sLog.info("Notifying Electron about password expiry in " + PasswordExpiryManager.getDaysUntilExpiry() + " days");

        // Password expiry is included in account so just use existing sendAccount
        sendAccount();
    }

    /**
     * Gets the login state by checking properties
     *
     * @return The login state
     */
    private Core.LoginState getLoginState()
    {
        Core.LoginState loginState;
        boolean isLoggedIn = false;

        if (sConfigService != null &&
            sConfigService.global() != null)
        {
            final String activeUser =
                sConfigService.global().getString(PROPERTY_ACTIVE_USER);

            // Logged in means only that the active user property has some non-null value.
            isLoggedIn = activeUser != null;
        }

        sLog.debug("User is logged in: " + isLoggedIn);
        loginState = isLoggedIn ? Core.LoginState.LOGGED_IN :
                                  Core.LoginState.LOGGED_OUT;

       return loginState;
    }

    /**
     * Gets the user interaction state based on properties
     *
     * @return The user interaction state
     */
    private boolean getUserInteractionAllowed()
    {
        boolean userInteractionAllowed = false;

        // Without a config service, interaction is reported as not allowed.
        if (sConfigService != null &&
            sConfigService.user() != null)
        {
            final ScopedConfigurationService config =
                    sConfigService.user();

            userInteractionAllowed = true;

            // A missing EULA property counts as not accepted, so interaction stays blocked until
            // the property is set true.
            if (!config.getBoolean(LATEST_EULA_ACCEPTED, false))
            {
                sLog.debug("EULA not accepted");
                userInteractionAllowed = false;
            }
            if (config.getBoolean(PASSWORD_EXPIRED, false))
            {
                sLog.debug("Password expired");
                userInteractionAllowed = false;
            }
            if (config.getBoolean(FORCE_UPDATE, false))
            {
                sLog.debug("Forcing update");
                userInteractionAllowed = false;
            }
            // Unlike the other checks, a missing CoS property defaults to allowed. Only an
            // explicit false blocks interaction.
            if (!config.getBoolean(COS_ALLOWS_MAX_UC, true))
            {
                sLog.debug("No MaX UC allowed in CoS");
                userInteractionAllowed = false;
            }
        }
        else
        {
            sLog.debug("No config service");
        }

        return userInteractionAllowed;
    }

    /**
     * Gets the user rating state based on the analytics service.
     *
     * When we're waiting for an user rating, electron displays a rating gui.
     *
     * @return The rating state
     */
    private boolean getAskForRatings()
    {
        // A missing analytics service means no rating is awaited.
        return WISPAActivator.getAnalyticsService() != null &&
                WISPAActivator.getAnalyticsService().getWaitingForUserRating();
    }

    /**
     * Gets the emergency location state from CommPortalService
     * @return EmergencyLocationState
     */
    public Core.EmergencyLocationState getEmergencyLocationState()
    {
        // This returns null until CommPortalService is registered. sendAccount then leaves the
        // emergency location field out.
        if (sCommPortalService == null) return null;

        boolean isMissing = sCommPortalService.isMissingEmergencyLocationInformation();

        String instructionsIfMissing = sResourceService.getI18NString("BRAND_EMERGENCY_LOCATION_INSTRUCTIONS");
        
        // Protobuf setters reject null, so a missing resource string is sent as empty instead.
        if (instructionsIfMissing == null) instructionsIfMissing = "";
        
        return Core.EmergencyLocationState.newBuilder()
                        .setIsMissing(isMissing)
                        .setInstructionsIfMissing(instructionsIfMissing)
                        .build();
    }

    /**
     * Sends the account information from here via WISPA
     *
     * @param newRemoteCall A new remote call if use has remote call
     */
    private void sendAccount(Core.RemoteCall newRemoteCall)
    {
        sendAccount(newRemoteCall, null);
    }

    /**
     * Sends the connectivity state from here via WISPA
     *
     * @param connectivityState A notification of whether call or chat has disconnected
     */
    private void sendAccount(Core.ConnectivityState connectivityState)
    {
        sendAccount(null, connectivityState);
    }

    /**
     * Sends the account information from here via WISPA. There is no cache
     * of values for this - the real truth is always sent.
     */
    private void sendAccount()
    {
        sendAccount(null, null);
    }

    /**
     * Sends the account information from here via WISPA.
     *
     * @param newRemoteCall A new remote call if user has remote call
     * @param connectivityState A notification of whether call or chat has disconnected
     */
    private void sendAccount(Core.RemoteCall newRemoteCall, Core.ConnectivityState connectivityState)
    {
        // Every call rebuilds the account from current state. Remote call and connectivity are
        // included only when passed in, so a plain sendAccount() omits them rather than repeating
        // the last values.
        final Core.Account.Builder accountBuilder = Core.Account
                .newBuilder();

        final Core.LoginState loginState = getLoginState();
        accountBuilder.setLoginState(loginState);

        final boolean userInteractionAllowed = getUserInteractionAllowed();
        accountBuilder.setUserInteractionAllowed(userInteractionAllowed);

        StringBuilder messageLog = new StringBuilder("Sending non-optional account information over WISPA with");
        messageLog.append(" login state: ").append(loginState);
        messageLog.append(", user interaction allowed: ").append(userInteractionAllowed);

        final boolean askForRatings = getAskForRatings();
        accountBuilder.setAskForRatings(askForRatings);
        messageLog.append(", askForRatings: ").append(askForRatings);

        //Send the missing emergency location state
        final Core.EmergencyLocationState emergencyLocationState = getEmergencyLocationState();
        if (emergencyLocationState != null) {
            accountBuilder.setEmergencyLocationState(emergencyLocationState);
            messageLog.append(", missing location: ").append(emergencyLocationState.getIsMissing());
        }

        if (newRemoteCall != null)
        {
            accountBuilder.setRemoteCall(newRemoteCall);
            messageLog.append(", remote call: ").append(newRemoteCall.getRemote());
        }

        if (connectivityState != null)
        {
            accountBuilder.setConnectivityState(connectivityState);
            messageLog.append(", connectivity state: ").append(connectivityState);
        }

        int numDaysWillPasswordExpire = PasswordExpiryManager.getDaysUntilExpiry();
        if (numDaysWillPasswordExpire != -1) { // -1 means no expiry to report
            accountBuilder.setDaysTillPasswordExpiry(numDaysWillPasswordExpire);
            messageLog.append(", days till password expiry: ").append(numDaysWillPasswordExpire);
        }

        //Send the names of the SP-configured urls.
        List<String> mSpConfiguredUrlNames = ServiceType.CLOUD_HOSTED.getNameOfSelectedService();
        // If no SP-configured URL names are found, the account carries none.
        if (!mSpConfiguredUrlNames.isEmpty()) {
            sLog.debug("Sending SP configured url names");
            for (String spConfiguredUrlDisplayName : mSpConfiguredUrlNames) {
                accountBuilder.addSpConfiguredUrlName(spConfiguredUrlDisplayName);
            }
        }

        sLog.wispa(messageLog.toString());

        final Core.Account account = accountBuilder.build();

        mConnector.sendEvent(NAMESPACE,
                WISPAAction.DATA,
                account);
    }

    /**
     * Allows the implementing class to perform a namespace specific listener
     * adding.
     *
     */
    @Override
    public void addWispaEventListeners()
    {
        super.addWispaEventListeners();
        // handleUpdate is registered here alongside handleAction and handleGet.
        mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION,
                this::handleAction);
        mConnector.addEventListener(NAMESPACE, WISPAAction.GET,
                this::handleGet);
        mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE,
                this::handleUpdate);

        sLog.debug("Event listeners added");
    }

    /**
     * Allows the implementing class to perform a namespace specific listener
     * removal.
     */
    @Override
    public void removeListeners()
    {
        super.removeListeners();

        mConnector.removeEventListener(NAMESPACE, WISPAAction.ACTION);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.GET);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.UPDATE);

        sLog.debug("Event listeners removed");
    }

    /**
     * Allows the implementing class to perform namespace specific message
     * logging.
     *
     * @param type The WISPAAction type of the message (this is typically
     *             implicit from the event but is passed for simplicity).
     * @param data The message data that is passed to or from the event.
     */
    @Override
    public void logMessage(WISPAAction type, MessageLite data)
    {
        switch (type)
        {
            // The cast depends on the action type. MOTION messages from this class carry a
            // CoreMotion and DATA messages carry an Account.
            case MOTION:
                    Core.CoreMotion coreMotion = (Core.CoreMotion)data;
                    sLog.wispa("Sending core motion with set shutdown: " +
                            coreMotion.getShutdown());
                    break;
            case DATA:
                    Core.Account account = (Core.Account) data;
                    sLog.wispa("Sending core data message with login state: " +
                            account.getLoginState() +
                            " and connectivity state: " + account.getConnectivityState());
                    break;
            default:
                    sLog.error("Unknown core wispa action: " + type);
                    break;
        }
    }

    /**
     * Returns the namespace for this handler, e.g. CALL, CHAT, CORE etc
     *
     * @return The wispa namespace.
     */
    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    /**
     * Get whether or not we can run any actions in this namespace. This allows
     * specific namespaces to prevent actions running until they converge. Not
     * triggering until converged (usually by just not doing anything), means
     * these namespaces cannot send WISPA messages until they are ready.
     *
     * @return true if actions can be run, false otherwise.
     */
    @Override
    protected boolean canRunActions()
    {
        // An update service is not required on macOS. UIService and the analytics service are not
        // checked here.
        boolean canRun = (sConfigService != null &&
                          sShutdownService != null &&
                          sBrandingService != null &&
                          (OSUtils.isMac() || sUpdateService != null) &&
                          sChangePasswordService != null &&
                          sHelpService != null &&
                          sCommPortalService != null &&
                          sResourceService != null);

        if (!canRun)
        {
            String nullServices = "";

            if (sConfigService == null)
            {
                nullServices += "sConfigService,";
            }
            if (sShutdownService == null)
            {
                nullServices += "sShutdownService,";
            }
            if (sBrandingService == null)
            {
                nullServices += "at least one of: sBrandingService," +
                                "sUpdateService," +
                                "sChangePasswordService," +
                                "sHelpService," +
                                "sCommPortalService," +
                                "sResourceService," ;
            }
            sLog.wispa("Cannot run actions yet because this service is " +
                    "null: " + nullServices);
        }

        return canRun;
    }
}
