package net.java.dalvinix.communicator.plugin.eula;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

/**
 * EULA Bundle Activator. Registers the EULA component.
 */
public class EULAActivator
	implements BundleActivator, PropertyChangeListener
{
	/**
	 * Property for getting current EULA version
	 */
	public static final String EULA_VER_PROP =
		"net.java.dalvinix.communicator.plugin.eula.EULA_VERSION";

	/**
	 * Property for getting last accepted EULA version
	 */
	public static final String EULA_ACCEPTED_VER_PROP =
		"net.java.dalvinix.communicator.plugin.eula.EULA_ACCEPTED_VER";

	/**
	 * Property for getting the version of the extra EULA
	 */
	public static final String EXTRA_EULA_VERSION_PROP =
		"net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER";

	/**
	 * Property for getting last accepted version of the extra EULA
	 */
	public static final String EXTRA_EULA_ACCEPTED_VER_PROP =
		"net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_ACCEPTED_VER";

	/**
	 * <tt>Logger</tt> of this class.
	 */
	private static final Logger logger = Logger.getLogger(EULAActivator.class);

	/**
	 * The BundleContext that we got from the OSGi bus.
	 */
	private static BundleContext mBundleContext = null;

	/**
	 * The ConfigurationService
	 */
	private static ConfigurationService mConfigService = null;

	/**
	 * The ResourceManagementService
	 */
	private static ResourceManagementService mResourceService = null;

	/**
	 * Runs on the OSGi start thread. When the window is shown, this call does not return until the
	 * user closes it, because EULAFrame waits in its constructor. The -1 default stands for
	 * "unset", so two unset versions compare equal.
	 */
	@Override
    public void start(BundleContext context)
	{
		// get bundle context
		mBundleContext = context;

		// get current and last accepted versions of the EULA
		int eulaVer = getConfigService().global().getInt(EULA_VER_PROP, -1);
		int acceptedEula =
			getConfigService().global().getInt(EULA_ACCEPTED_VER_PROP, -1);
		int acceptedExtraEula =
			getConfigService().global().getInt(EXTRA_EULA_ACCEPTED_VER_PROP,
				-1);
		int extraEulaVer =
			getConfigService().global().getInt(EXTRA_EULA_VERSION_PROP, -1);

		// A mismatch in either EULA shows the window. For example, EULA_VERSION 3 with accepted
		// version 2 shows it, and so does extra version 1 with no accepted extra version (-1).
		if (eulaVer != acceptedEula || extraEulaVer != acceptedExtraEula)
		{
			try
			{
				showEULAWindow();
			}
			catch (EULARejectedException e)
			{
				logger.warn("EULA window returned following exception:\n", e);
				// Stops every other bundle. This method still goes on to register the listener
				// below.
				closeApp();
			}
		}

		// Listen for changes in the extra EULA. This is registered after the
		// first EULA check, so a later change of the extra EULA version shows
		// the EULA window again.
		mConfigService.global().addPropertyChangeListener(
			EXTRA_EULA_VERSION_PROP, this);
	}

	/**
	 * Shows the EULA window. throws an exception if the user does not accept
	 * the EULA
	 * @throws EULARejectedException if user does not accept EULA
	 */
	private void showEULAWindow() throws EULARejectedException
	{
		// Constructing the frame blocks until the frame is closed, so the flag read next is final.
		// If the frame has no title, it is never shown, the flag stays true and the EULA counts as
		// rejected.
		EULAFrame eulaFrame = new EULAFrame();
		if (eulaFrame.isShutdownClient())
		{
			throw new EULARejectedException("User did not accept EULA.");
		}
	}

	/**
	 * Exception thrown if the user does not accept the EULA 
	 */
	private class EULARejectedException extends Exception
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Create a new instance of this exception 
		 * @param message used for logging exception
		 */
		public EULARejectedException(String message)
		{
			// The message is logged here and is not passed to the superclass.
			logger.error(message);
		}
	}

	@Override
    public void stop(BundleContext bc)
	{
	    // Removes the listener added at the end of start(). The field was filled by
	    // getConfigService() during start().
	    mConfigService.global().removePropertyChangeListener(this);
	}

	/**
	 * Returns the <tt>ConfigurationService</tt> obtained from the bundle
	 * context.
	 * @return the <tt>ConfigurationService</tt> obtained from the bundle
	 * context
	 */
	public static ConfigurationService getConfigService()
	{
		// Looked up on first use and cached. While the service is not available this returns null,
		// and the next call looks it up again.
		if (mConfigService == null) {
			mConfigService =
				(ConfigurationService) ServiceUtils.getService(mBundleContext,
					ConfigurationService.class);
		}
		return mConfigService;
	}

	/**
	 * Returns the <tt>ResourceManagementService</tt> obtained from the bundle
	 * context.
	 * @return the <tt>ResourceManagementService</tt> obtained from the bundle
	 * context
	 */
	public static ResourceManagementService getResourceService()
	{
		if (mResourceService == null) {
			mResourceService =
				ServiceUtils.getService(mBundleContext,
					ResourceManagementService.class);
		}
		return mResourceService;
	}

	/**
	 * Returns the service corresponding to the specified reference
	 * @param serviceRef the reference of the service to return
	 * @return the service corresponding to the specified reference
	 */
	public static Object getService(ServiceReference<?> serviceRef) {
		// Uses the context stored in start(), so this is only usable after start() has run.
		return mBundleContext.getService(serviceRef);
	}

	/**
	 * Returns the bundle context associated with this activator
	 * @return the bundle context associated with this activator
	 */
	static BundleContext getBundleContext()
	{
		return mBundleContext;
	}

	/**
	 * Iterate through the list of current bundles and close's each one (except
	 * itself).
	 */
	private void closeApp()
    {
        logger.warn("User did not accept EULA, closing the client");

        // close each bundle except this one
        Bundle[] bundles = mBundleContext.getBundles();
        for (Bundle bundle : bundles)
        {
	    	try
	    	{
	    		// don't stop ourselves
	    		if (!mBundleContext.equals(bundle.getBundleContext())) {
	    			bundle.stop();
	    		}
	    	}
	    	catch (BundleException be)
	    	{
	    		// A failure is logged and does not end the loop, so the remaining bundles are
	    		// still stopped.
	    		logger.error("BundleException stopping bundle " +
	    			bundle.getLocation(), be);
	    	}
        }
    }

	/**
	 * Sets the EULA_ACCEPTED_VER to the value of the current EULA_VERSION.
	 */
	public static void acceptEULA()
	{
		// get current version of the EULA
		int eulaVer =
			getConfigService().global().getInt(EULA_VER_PROP, -1);

		// Copies the current versions into the accepted properties. An unset version is stored as
		// -1, which matches the -1 default read in start().
		int extraEulaVer =
			getConfigService().global().getInt(EXTRA_EULA_VERSION_PROP, -1);

		// set the EULA accepted version
		getConfigService().global().setProperty(EULA_ACCEPTED_VER_PROP,
			eulaVer);
		getConfigService().global().setProperty(
			EXTRA_EULA_ACCEPTED_VER_PROP, extraEulaVer);
	}

	/**
	 * Listen for changes in the EULA and if it changes to a version that is not
	 * the accepted version then trigger the new EULA dialog
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		String propertyName = evt.getPropertyName();
		// The listener is registered for this property only. The name is still checked, so other
		// events are ignored.
		if (EXTRA_EULA_VERSION_PROP.equals(propertyName)) {
			logger.info("Received new extra EULA");
			int acceptedExtraEula =
				getConfigService().global().getInt(
					EXTRA_EULA_ACCEPTED_VER_PROP, -1);
			int extraEulaVer =
				getConfigService().global().getInt(EXTRA_EULA_VERSION_PROP, -1);

			// compare version with accepted version
			if (acceptedExtraEula != extraEulaVer) {
				// The frame is built and shown on the Swing event thread, not on the thread that
				// changed the configuration.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						try
						{
							showEULAWindow();
						}
						catch (EULARejectedException e)
						{
							logger.warn("EULA window returned following exception:\n",
								e);
							closeApp();
						}
					}
				});
			}
		}
	}
}
