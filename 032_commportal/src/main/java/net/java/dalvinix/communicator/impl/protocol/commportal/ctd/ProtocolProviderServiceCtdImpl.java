/*
 * Exposes click-to-dial as a protocol provider whose telephony operation set appears and
 * disappears with the class of service. The constructor requests the class of service and passes
 * itself as the callback, so the work happens in onCosReceived. That method creates a
 * ClickToDialDataHandler and registers it as OperationSetBasicTelephony when click-to-dial becomes
 * allowed, and removes it again when it stops being allowed. register does nothing, and the
 * registration state is always REGISTERED. When click-to-dial is lost while VoIP is allowed but
 * switched off, VoIP is switched on and the application is forced to restart.
 */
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
 * Class that implements CTD as a protocol provider
 */
public class ProtocolProviderServiceCtdImpl extends AbstractCPProtocolProviderService implements CPCosGetterCallback
{
	/** Logger */
	private static final Logger sLog = Logger.getLogger(ProtocolProviderServiceCtdImpl.class);

	/**
	 * Set only while the class of service allows click-to-dial, and then registered as the
	 * telephony operation set. It is read and written inside the synchronized methods.
	 */
	private ClickToDialDataHandler mDataHandler;

	/**
	 * Constructor
	 *
	 * @param account the account this provider is created for
	 */
	ProtocolProviderServiceCtdImpl(final AccountID account)
	{
		super(account);
		sLog.info("Created CTD PPS " + hashCode());
		// The handler is created only in onCosReceived, so until the class of service arrives this
		// provider offers no telephony operation set.
		CommPortalProtocolActivator.getCosService().getClassOfService(this);
	}

	@Override
	public String getProtocolName()
	{
		return "CTD_CommPortal";
	}

	@Override
	public void register(final SecurityAuthority authority)
	{
		// Nothing is done here; getRegistrationState reports REGISTERED whether or not this method
		// was called.
		sLog.info("Registering CTD protocol provider " + hashCode());

	}

	@Override
	public synchronized void unregister()
	{
		sLog.info("Unregistering CTD protocol provider " + hashCode());

		// The handler is unregistered, but the field and the operation set stay in place; only
		// onCosReceived clears them.
		if (mDataHandler != null)
		{
			mDataHandler.unregister();
		}
	}

	@Override
	public RegistrationState getRegistrationState()
	{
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
	public synchronized void onCosReceived(final CPCos cos)
	{
		// Both the class-of-service flag and the subscribed mashups must allow click-to-dial.
		final boolean ctdAllowed = cos.getClickToDialEnabled() && cos.getSubscribedMashups().isCtdAllowed();
		sLog.debug("Cos changed, ctd allowed? " + ctdAllowed);

		// Only a change of state does anything, so a repeated class of service with the same
		// answer neither creates a second handler nor unregisters twice.
		if (ctdAllowed && mDataHandler == null)
		{
			sLog.info("Cos now allows CTD, did not before");
			mDataHandler = new ClickToDialDataHandler(this);
			addSupportedOperationSet(OperationSetBasicTelephony.class, mDataHandler);
		}
		else if (!ctdAllowed && mDataHandler != null)
		{
			sLog.info("Cos no longer allows CTD");
			mDataHandler.unregister();

			// Remove the operation set
			removeSupportedOperationSet(OperationSetBasicTelephony.class);
			// Cleared so that a later class of service allowing click-to-dial builds a fresh
			// handler.
			mDataHandler = null;

			// CTD is no longer available, so enable VoIP if it is allowed
			if (cos.getSubscribedMashups().isVoipAllowed())
			{
				final ConfigurationService configService = CommPortalProtocolActivator.getConfigService();
				// Because the default is true, a missing setting counts as enabled, so the restart
				// happens only when VoIP was explicitly switched off.
				if (!configService.user().getBoolean("net.java.dalvinix.communicator.plugin.generalconfig.VOIP_ENABLED", true))
				{
					sLog.info("Enabling VoIP and prompting user to restart");
					configService.user().setProperty("net.java.dalvinix.communicator.plugin.generalconfig.VOIP_ENABLED", true);

					// Tell the user and then shut down
					handleAppRestart();
				}
			}
		}
	}

	/**
	 * Show a dialog to the user and then restart the application
	 */
	private void handleAppRestart()
	{
		// The modal dialog blocks its thread until it is dismissed; showing it on the calling
		// thread would hold onCosReceived and its provider lock that long.
		new Thread("CtdDisabled.ShowDialog")
		{

			@Override
			public void run()
			{
				final ResourceManagementService res = CommPortalProtocolActivator.getResourceService();
				final String title = res.getI18NString("service.gui.INFORMATION");
				final String message = res.getI18NString("service.gui.VOIP_ACTIVATED");
				final String buttonText = res.getI18NString("service.gui.FORCE_QUIT");

				// Show the user a dialog explaining why the application will be restarted
				final ErrorDialog dialog = new ErrorDialog(null, title, message,
						ErrorDialog.ErrorType.WARNING, buttonText);
				dialog.setModal(true);
				dialog.showDialog();

				// Force quit
				sLog.info("Forcing quit of application (VoIP activated)");
				// Runs only after the modal dialog returns, so the user sees the message before
				// the application quits.
				CommPortalProtocolActivator.getShutdownService().beginShutdown();
			}
        }.start();
	}
}
