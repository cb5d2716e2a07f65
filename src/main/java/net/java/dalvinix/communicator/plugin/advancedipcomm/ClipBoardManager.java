package net.java.dalvinix.communicator.plugin.advancedipcomm;

import java.util.regex.Pattern;

import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleContext;

public class ClipBoardManager {

	private static final Logger logger = Logger.getLogger(ClipBoardManager.class);
	private static final ClipBoardListener cliboardListenerInstance = new ClipBoardListener();
	public static BundleContext bundleContext;
	
	/**
	 * Pattern to match whitespace characters in a presence status name.
	 */
	private final Pattern presenceStatusNameWhitespace =
	        Pattern.compile("\\p{Space}");

	/**
	 * Starts the plugin. Called by bundle {@link advancedipcommActivator}
	 * 
	 * @param tempBundleContext
	 *            The bundle context.
	 * @throws Exception
	 *             If plugin could not start.
	 */
	void start(BundleContext tempBundleContext) throws Exception {
		bundleContext = tempBundleContext;
		if (logger.isInfoEnabled()) {
			logger.info("ClipBoardListener [REGISTERED] as service listener.");
		}
		cliboardListenerInstance.start();
	}

	void stop(BundleContext bundleContext) throws Exception {
		cliboardListenerInstance.stop();
		ClipBoardManager.bundleContext = null;
	}
}
