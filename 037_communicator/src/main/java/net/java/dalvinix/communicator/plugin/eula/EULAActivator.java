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
 * This is the main bundle installation activator class. It is used when the bundle is started by
 * the OSGI framework and will check whether the client may be started. It will show the
 * {@link EULAFrame} in case not 
 *
 */
public class EULAActivator implements BundleActivator, PropertyChangeListener {

	/**
	 * Property for the EULA version
	 */
	public static final String EULA_VER_PROP = "net.java.dalvinix.communicator.plugin.eula.EULA_VERSION";
	
	/**
	 * Property for the EULA version, for which the user has given approval
	 */
	public static final String EULA_ACCEPTED_VER_PROP = "net.java.dalvinix.communicator.plugin.eula.EULA_ACCEPTED_VER";
	
	/**
	 * Property for the extra EULA version
	 */
	public static final String EXTRA_EULA_VERSION_PROP = "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER";
	
	/**
	 * Property for the extra EULA version, for which the user has given approval
	 */
	public static final String EXTRA_EULA_ACCEPTED_VER_PROP = "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_ACCEPTED_VER";
	
	/**
	 * The {@link Logger} of this class
	 */
	private static final Logger logger = Logger.getLogger(EULAActivator.class);
	
	/**
	 * The {@link BundleContext} of this class
	 */
	private static BundleContext mBundleContext;
	
	/**
	 * The {@link ConfigurationService} used by this class
	 */
	private static ConfigurationService mConfigService;
	
	/**
	 * The {@link ResourceManagementService} used by this class
	 */
	private static ResourceManagementService mResourceService;
	
	@Override
	public void start(BundleContext context) throws Exception {
		
		// This must be set before getConfigService is called, because the lazy lookup reads
		// mBundleContext.
		mBundleContext = context;
				
		// get the version numbers
		int eulaVer = getConfigService().global().getInt(EULA_VER_PROP, -1);
		int acceptedEulaVer = getConfigService().global().getInt(EULA_ACCEPTED_VER_PROP, -1);
		int acceptedExtraEulaVer = getConfigService().global().getInt(EXTRA_EULA_ACCEPTED_VER_PROP, -1);
		int extraEulaVer = getConfigService().global().getInt(EXTRA_EULA_VERSION_PROP, -1);
		
		// The window appears when either the main or the extra version differs from its accepted
		// value. A property that is missing on both sides reads as -1 on both, so it never
		// triggers the window by itself.
		if (eulaVer != acceptedEulaVer || extraEulaVer != acceptedExtraEulaVer) {
			
			try {
				
				// This blocks bundle start until the user closes the window, because the EULAFrame
				// constructor waits inside setVisible.
				showEULAWindow();
			}
			catch (EULARejectedException e) {

				logger.warn("EULA window returned following exception:\n", e);
				// Rejection stops every other bundle but leaves this one running.
				closeApp();
			}
		}
		
		// Get notified if there is a new version of the extra EULA 
		mConfigService.global().addPropertyChangeListener(EXTRA_EULA_VERSION_PROP, this);
		
	}

	private void showEULAWindow() throws EULARejectedException {
		
		EULAFrame eulaFrame = new EULAFrame();
		// isShutdownClient stays true unless the accept button was pressed. A missing title, the
		// cancel button or an interrupt all count as rejection.
		if (eulaFrame.isShutdownClient()) {

			throw new EULARejectedException("User did not accept EULA.");
		}
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {

		// Do not get notified, when a new version of the extra EULA appears
		mConfigService.global().removePropertyChangeListener(this);
	}

	/**
	 * Returns the {@link ConfigurationService} that was registered upon bundle start up.
	 * 
	 * @return returns the {@link ConfigurationService} used by this bundle
	 */
	public static ConfigurationService getConfigService() {
		
		if (mConfigService == null) {
			
			// Once a lookup returns non-null, the result is cached and never looked up again. A
			// null result is retried on the next call.
			mConfigService = ServiceUtils.getService(mBundleContext, ConfigurationService.class);
		}
		
		return mConfigService;
	}
	
	/**
	 * Returns the {@link ResourceManagementService} that was registered upon
	 * bundle start up.
	 *
	 * @return the resource manager service instance that was registered upon
	 * bundle start up.
	 */
	public static ResourceManagementService getResourceService() {
		
		if (mResourceService == null) {
			
			mResourceService = ServiceUtils.getService(mBundleContext, ResourceManagementService.class);
		}
		return mResourceService;
	}

    /**
     * Returns the OSGi service referenced by <tt>serviceRef</tt>.
     *
     * @param serviceRef a reference to the service we'd like to retrieve.
     * @return the service we are looking for or null if no such
     * service was registered.
     */
    public static Object getService(ServiceReference<?> serviceRef)
    {
    	return mBundleContext.getService(serviceRef);
    }
    
    /**
     * Gets the currently valid bundle context.
     *
     * @return a <tt>BundleContext</tt> which represents the plugin
     */
    static BundleContext getBundleContext()
    {
    	return mBundleContext;
    }
    
 
    /**
     * Cleanly close the application
     */
    private void closeApp() {
    	
    	logger.warn("User did not accept EULA, closing the client");

        Bundle[] bundles = mBundleContext.getBundles();

        // stop all other bundles
        for (Bundle bundle : bundles )
        {
			try
			{
				// if bundle is not mine, then stop it
				if(!mBundleContext.equals(bundle.getBundleContext()))
					bundle.stop();
			}
			catch (BundleException be)
			{
				// A failure on one bundle is logged, and the loop carries on with the rest.
				logger.error("BundleException stopping bundle "
					+ bundle.getLocation(), be);
			}
		}
    }
    
    /**
     * Mark the current EULA version as accepted
     */
    public static void acceptEULA() {

		// Acceptance records whatever versions are configured right now, -1 included. A later
		// change to either property therefore makes the values differ again.
		int eulaVer = getConfigService().global().getInt(EULA_VER_PROP, -1);
    	int extraEulaVer = getConfigService().global().getInt(EXTRA_EULA_VERSION_PROP, -1);
    	getConfigService().global().setProperty(EULA_ACCEPTED_VER_PROP, eulaVer);
    	getConfigService().global().setProperty(EXTRA_EULA_ACCEPTED_VER_PROP, extraEulaVer);
    }
    
    
    @Override
	public void propertyChange(PropertyChangeEvent evt) {

    	// The listener is registered for this property only, but the name is checked again here.
    	if (EXTRA_EULA_VERSION_PROP.equals(evt.getPropertyName())) {

    		logger.info("Received new extra EULA");

    		// We have got a new version of the extra EULA, lets see if we have to force it
    		// to the user (if it has not previously been accepted)
    		int acceptedExtraEulaVer = getConfigService().global().getInt(EXTRA_EULA_ACCEPTED_VER_PROP, -1);
    		int extraEulaVer = getConfigService().global().getInt(EXTRA_EULA_VERSION_PROP, -1);
    		
    		// Only the extra EULA is compared here. A change of the main version alone is picked
    		// up at the next start.
    		if (acceptedExtraEulaVer != extraEulaVer) {
    			
    			// The window is created on the Swing event thread, not on the thread that fired
    			// the property change.
    			SwingUtilities.invokeLater(new Runnable() {

    				@Override
    				public void run() {

    					try {

    						showEULAWindow();
    					}
    					catch (EULARejectedException e) {

    						logger.warn("EULA window returned following exception:\n", e);
    						closeApp();
    					}
    				}
    			});
    			
    		}
		}
	}

    /**
     * Exception class used to inform that the user did not accept the EULA
     * 
     *
     */
    private class EULARejectedException extends Exception {

    	/**
		 * The UID of this {@link Serializable} class
		 */
		private static final long serialVersionUID = 1L;

		/**
    	 * Initializes the {@link EULARejectedException} class, logging the given message.
    	 * 
    	 * @param message the message
    	 */
		public EULARejectedException(String message) {

			// The message is logged here but not passed to Exception, so getMessage() returns
			// null.
			logger.error(message);
		}
    }
}
