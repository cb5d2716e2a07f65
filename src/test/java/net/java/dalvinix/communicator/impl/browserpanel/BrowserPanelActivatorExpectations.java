package net.java.dalvinix.communicator.impl.browserpanel;

import mockit.Expectations;

import org.eclipse.swt.widgets.Display;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Expectations on the BrowserPanelActivator static methods, returning the mocks held in the service map.
 */

public final class BrowserPanelActivatorExpectations extends Expectations
{
	ConfigurationService configService;
	ResourceManagementService resourceService;
	Display display;

	/**
	 * Constructor.
	 * 
	 * @param serviceMap the service map with appropriate mocks to bind to the activator.
	 */
	public BrowserPanelActivatorExpectations( ServiceMap serviceMap )
	{
		// Passing the class partially mocks BrowserPanelActivator, so its static getters return
		// the mocks from the map instead of doing OSGi lookups.
		super( BrowserPanelActivator.class );
		configService = (ConfigurationService) serviceMap.get( "ConfigurationService" );
		resourceService = (ResourceManagementService) serviceMap.get( "ResourceManagementService" );
		display = (Display) serviceMap.get( "Display" );

		BrowserPanelActivator.getConfigService();
		result = configService;
		// minTimes = 0 makes each call optional, so a test that never touches one of these
		// services still passes verification.
		minTimes = 0;
		BrowserPanelActivator.getResources();
		result = resourceService;
		minTimes = 0;
		BrowserPanelActivator.getDisplay();
		result = display;
		minTimes = 0;
	}
}
