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
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * The CTD protocol provider service implementation. Doesn't do much.
 *
 */
public class ProtocolProviderServiceCtdImpl extends AbstractCPProtocolProviderService
    implements CPCosGetterCallback
{
    /**
     * Logger
     */
    private static final Logger sLog = Logger.getLogger(ProtocolProviderServiceCtdImpl.class);

    private ClickToDialDataHandler mDataHandler;

    /**
     * Creates a provider service with given account info
     *
     * @param accountID account info
     */
    ProtocolProviderServiceCtdImpl(AccountID accountID)
    {
        super(accountID);

        sLog.info("Created CTD PPS " + this.hashCode());

        // Asks for the class of service with this provider as the callback. The basic telephony
        // operation set exists only after onCosReceived sees CTD allowed, so it may be absent just
        // after construction.
        CommPortalProtocolActivator.getCosService().getClassOfService(this);
    }

    @Override
    public String getProtocolName()
    {
        return "CTD_CommPortal";
    }

    @Override
    public void register(SecurityAuthority authority)
    {
        sLog.info("Registering CTD protocol provider " + this.hashCode());

        // Don't do any registration stuff - basic telephony operation set will
        // be registered when received cos allows CTD
    }

    @Override
    public synchronized void unregister()
    {
        sLog.info("Unregistering CTD protocol provider " + this.hashCode());

        // The handler is null until a class of service has allowed CTD.
        if (mDataHandler != null)
        {
            mDataHandler.unregister();
        }
    }

    /**
     * Reports REGISTERED whatever the class of service says. CTD availability is expressed through
     * the operation set instead.
     */
    @Override
    public RegistrationState getRegistrationState()
    {
        // This is always registered i.e. we don't need to register
        return RegistrationState.REGISTERED;
    }

    @Override
    public synchronized void shutdown()
    {
        if (mDataHandler != null)
        {
            mDataHandler.unregister();
        }
    }

    @Override
    public synchronized void onCosReceived(CPCos cos)
    {
        // Both the CTD flag and the CTD mashup must be set. Either one alone leaves CTD off.
        boolean ctdAllowed = (cos.getClickToDialEnabled() &&
                              cos.getSubscribedMashups().isCtdAllowed());

        sLog.debug("Cos changed, ctd allowed? " + ctdAllowed);

        // Makes only one handler. Later CTD-allowing updates keep the existing handler and
        // operation set.
        if (ctdAllowed && mDataHandler == null)
        {
            // CTD allowed, but we haven't registered as a provider yet

            sLog.info("Cos now allows CTD, did not before");

            mDataHandler = new ClickToDialDataHandler(this);
            addSupportedOperationSet(OperationSetBasicTelephony.class, mDataHandler);
        }
        else if (mDataHandler != null && !ctdAllowed)
        {
            sLog.info("Cos no longer allows CTD");

            // We are registered as a provider but should not be - unregister

            mDataHandler.unregister();
            // The handler is unregistered before the operation set is removed. Nulling it
            // afterwards lets a later CTD-allowing update build a fresh one.
            removeSupportedOperationSet(OperationSetBasicTelephony.class);
            mDataHandler = null;

            if (cos.getSubscribedMashups().isVoipAllowed())
            {
                // Can't do CTD but can do VoIP - enable it if not already enabled

                final ConfigurationService configService = CommPortalProtocolActivator.getConfigService();
                // Only flips the setting when it is off, so the restart prompt appears only when
                // VoIP actually changes.
                if (!ConfigurationUtils.isVoIPEnabledByUser())
                {
                    sLog.info("Enabling VoIP and prompting user to restart");
                    configService.user().setProperty("net.java.dalvinix.communicator.plugin.generalconfig.VOIP_ENABLED", true);
                    handleAppRestart();
                }
            }
        }
    }

    /**
     * Shows a modal alert telling the user that VoIP has been activated;
     * dismissing it forces the application to quit
     */
    private void handleAppRestart()
    {
        // The modal dialog blocks its caller until dismissed. Showing it here keeps that wait off
        // the thread delivering the class of service and out of the synchronized onCosReceived.
        new Thread("CtdDisabled.ShowDialog")
        {
            @Override
            public void run()
            {
                final ResourceManagementService res = CommPortalProtocolActivator.getResourceService();
                final String title = res.getI18NString("service.gui.INFORMATION");
                final String message = res.getI18NString("service.gui.VOIP_ACTIVATED");
                final String buttonText = res.getI18NString("service.gui.FORCE_QUIT");

                final ErrorDialog mErrorDialog = new ErrorDialog(title, message, ErrorDialog.OnDismiss.FORCE_EXIT);

                mErrorDialog.setModal(true);
                mErrorDialog.setButtonText(buttonText);

                mErrorDialog.showDialog();
                // Reached only once showDialog returns, that is, once the dialog has been
                // acknowledged.
                sLog.info("Forcing quit of application (VoIP activated) when dialog acknowledged");
            }
        }.start();
    }
}
