package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPProtocolProviderService;
import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.SecurityAuthority;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * @see AbstractCPProtocolProviderService
 *
 */
public class ProtocolProviderServiceCtdImpl extends AbstractCPProtocolProviderService
    implements CPCosGetterCallback
{
    /**
     * Log.
     */
    private static final Logger sLog =
        Logger.getLogger(ProtocolProviderServiceCtdImpl.class);

    /**
     * Data handler to use, or <code>null</code> if not yet enabled.
     */
    private ClickToDialDataHandler mDataHandler;

    /**
     * Creates ProtocolProviderService with given AccountID.
     *
     * @param accountID AccountID
     */
    ProtocolProviderServiceCtdImpl(final AccountID accountID)
    {
        super(accountID);

        sLog.info("Created CTD PPS " + hashCode());

        // Attempt to retrieve the user's current CoS, so that we can (dis)enable
        // ourself
        CommPortalProtocolActivator.getCosService().getClassOfService(this);
    }

    @Override
    public String getProtocolName()
    {
        return "CTD_CommPortal";
    }

    public void register(final SecurityAuthority securityAuthority)
    {
        sLog.info("Registering CTD protocol provider " + hashCode());
        // Nothing to do, our PPS is registered once it's been created
    }

    public synchronized void unregister()
    {
        sLog.info("Unregistering CTD protocol provider " + hashCode());
        if (mDataHandler != null)
        {
            // Stop listening
            mDataHandler.unregister();
        }
    }

    public RegistrationState getRegistrationState()
    {
        // Always reported as registered; register does nothing, and CTD availability is controlled
        // through the data handler instead.
        return RegistrationState.REGISTERED;
    }

    public synchronized void shutdown()
    {
        // Unlike the CoS path, the handler is not cleared and its operation set stays registered.
        if (mDataHandler != null)
        {
            // Stop listening
            mDataHandler.unregister();
        }
    }

    /**
     * This may be called repeatedly. Only a change in whether CTD is allowed does anything, so a
     * repeated CoS with the same result is a no-op.
     */
    public synchronized void onCosReceived(final CPCos cos)
    {
        // Enable/disable our data handler based on if we are allowed to make calls
        boolean ctdAllowed = cos.getClickToDialEnabled() &&
                             cos.getSubscribedMashups().isCtdAllowed();
        sLog.debug("Cos changed, ctd allowed? " + ctdAllowed);
        if (ctdAllowed && mDataHandler == null)
        {
            // Register data handler to start listening
            sLog.info("Cos now allows CTD, did not before");
            mDataHandler = new ClickToDialDataHandler(this);
            addSupportedOperationSet(OperationSetBasicTelephony.class, mDataHandler);
        }
        else if (!ctdAllowed && mDataHandler != null)
        {
            // Unregister our data handler as we no longer want to listen
            sLog.info("Cos no longer allows CTD");
            // The handler stops listening before its operation set is withdrawn, then it is
            // dropped so a later CoS can recreate it.
            mDataHandler.unregister();
            removeSupportedOperationSet(OperationSetBasicTelephony.class);
            mDataHandler = null;

            // When CTD is disabled, VoIP is allowed and VoIP is currently
            // disabled, we enable VoIP and ask the user to restart
            if (cos.getSubscribedMashups().isVoipAllowed())
            {
                final ConfigurationService configService =
                        CommPortalProtocolActivator.getConfigService();
                // The default is true, so only an explicit false counts as disabled.
                final boolean voipDisabled =
                    !configService.user()
                                  .getBoolean("net.java.dalvinix.communicator.plugin.generalconfig.VOIP_ENABLED", true);
                if (voipDisabled)
                {
                    sLog.info("Enabling VoIP and prompting user to restart");

                    // VoIP is currently disabled, so re-enable it
                    configService.user().setProperty("net.java.dalvinix.communicator.plugin.generalconfig.VOIP_ENABLED", true);

                    // User needs to restart
                    handleAppRestart();
                }
            }
        }
    }

    /** Prompt the user to restart the application */
    private void handleAppRestart()
    {
        // The modal dialog blocks until dismissed, so it runs on its own thread. That lets the
        // synchronized onCosReceived return without waiting for the user.
        new Thread("CtdDisabled.ShowDialog")
        {
            @Override
            public void run()
            {
                final ResourceManagementService res =
                    CommPortalProtocolActivator.getResourceService();

                // Dialog used to notify a user to restart their app
                final String title =
                        res.getI18NString("service.gui.INFORMATION");
                final String message =
                        res.getI18NString("service.gui.VOIP_ACTIVATED");
                final String buttonText =
                        res.getI18NString("service.gui.FORCE_QUIT");
                final ErrorDialog dialog =
                        new ErrorDialog(null,
                                        title,
                                        message,
                                        1,
                                        buttonText);
                dialog.setModal(true);
                dialog.showDialog();

                // Terminate, as the only button allows the user to force a quit
                sLog.info("Forcing quit of application (VoIP activated)");
                // Shutdown starts however the dialog is closed.
                CommPortalProtocolActivator.getShutdownService().beginShutdown();
            }
        }.start();
    }
}
