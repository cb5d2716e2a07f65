package net.java.dalvinix.communicator.plugin.advancedipcomm;

import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Loads bundle into OSGi context and manages access to OSGi required services.
 * 
 */
public class advancedipcommActivator implements BundleActivator {

  private static final Logger logger = Logger.getLogger(advancedipcommActivator.class);
  private static BundleContext bundleContext;
  private static ResourceManagementService resourceService;
  private TCPServer TCPServerImpl;
  private ClipBoardManager ClipBoardManagerImpl;
  
	/**
	 * Starts advancedipcomm plugin. Starts the {@link TCPServer} and the
	 * {@link ClipBoardManager}
	 * 
	 * @param bc
	 *            The bundle context.
	 * @throws Exception
	 *             If the plugin cannot start.
	 */
	public void start(BundleContext bc) throws Exception
	{
		bundleContext = bc;
		TCPServerImpl = new TCPServer();
	 
		if (logger.isInfoEnabled()) {
			logger.info("advancedipcomm plugin ... [STARTED]");		   
		}
		TCPServerImpl.start(bc);
		ClipBoardManagerImpl = new ClipBoardManager();
		ClipBoardManagerImpl.start(bc);
	}
	
	public void stop(BundleContext bc) throws Exception {
		TCPServerImpl.stop(bc);
		ClipBoardManagerImpl.stop(bc);
	}

}
