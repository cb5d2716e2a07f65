/*
 * Checks that a follow-up email is composed from a message, a business group name, the active
 * user's number and a report ID. The test records the CPCos lookup, the global configuration read
 * and the localized strings, then calls createFollowUpEmail. JMockit fails the test unless each
 * recorded call happens, the analytic fires once and EmailUtils.createEmail receives the exact
 * subject and body.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import mockit.Expectations;
import mockit.Mocked;

import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.plugin.desktoputil.EmailUtils;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Before;
import org.junit.Test;

public class TestErrorReportEmailFollowUpFrame
{
	@Mocked AnalyticsService analyticsService;
	@Mocked ConfigurationService configurationService;
	@Mocked ScopedConfigurationService globalConfigurationService;
	@Mocked ResourceManagementService resourceManagementService;
	@Mocked PacketLoggingService packetLoggingService;
	@Mocked ConfigurationUtils configurationUtils;
	@Mocked ErrorReportActivator errorReportActivator;
	@Mocked CPCos cpCos;

	private ServiceMap serviceMap = new ServiceMap();

	@Before
	public void setUp()
	{
		// initDependencies replaces serviceMap, so it must run before UtilActivatorExpectations
		// receives the map; otherwise the expectations would hold the field's earlier map, which
		// lacks these services.
		initDependencies();
		new UtilActivatorExpectations(serviceMap);
	}

	/**
	 * Load serviceMap with services needed by the tests
	 */
	private void initDependencies()
	{
		// Only three services are registered; the scoped global configuration is not in the map
		// and is reached through configurationService.global().
		serviceMap = new ServiceMap();
		serviceMap.put(resourceManagementService);
		serviceMap.put(configurationService);
		serviceMap.put(analyticsService);
	}

	/**
	 * EmailUtils is mocked as a parameter, so createEmail is matched against the recording instead
	 * of running its real code.
	 */
	@Test
	public void testSendAnalyticAndErrorReport(@Mocked EmailUtils emailUtils)
	{
		new Expectations()
		{{
			// The business group name from CPCos fills the BUSINESS_GROUP_ID line.
			ErrorReportActivator.getCPCos(); result = cpCos;
			cpCos.getBGName(); result = "Test BG";

			// global() must return the mocked scoped service, or the recorded ACTIVE_USER result
			// would never be reached.
			configurationService.global(); result = globalConfigurationService;
			// The active provisioning user supplies the directory number line.
			globalConfigurationService.getString("net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER");
			result = "5550100100";

			// Exactly one follow-up analytic per email.
			analyticsService.onEvent(AnalyticsEventType.CREATE_ERROR_EMAIL_FOLLOW_UP); times = 1;

			// Each localized line is matched by key and argument array; a call with other
			// arguments would leave the recorded call unmet and fail the test.
			resourceManagementService.getI18NString("plugin.errorreport.EMAIL_SUBJECT", new String[]{"There is a problem with chat"});
			result = "[Example App] There is a problem with chat";

			resourceManagementService.getI18NString("plugin.errorreport.BUSINESS_GROUP_ID", new String[]{"Test BG"});
			result = "\n\nBusiness group ID: Test BG";

			resourceManagementService.getI18NString("plugin.errorreport.DIRECTORY_NUMBER", new String[]{"5550100100"});
			result = "\n\nDirectory number: 5550100100";

			resourceManagementService.getI18NString("plugin.errorreport.REPORT_ID", new String[]{"57437289769a84debc3"});
			result = "\n\nReport ID: 57437289769a84debc3";

			// The body is the message followed by directory number, business group and report ID,
			// in that order. The strict argument match fails the test if this order or the subject
			// text changes.
			EmailUtils.createEmail("email@address.example", "[Example App] There is a problem with chat", "There is a problem with chat" +
					"\n\nDirectory number: 5550100100\n\nBusiness group ID: Test BG" + "\n\nReport ID: 57437289769a84debc3");
			times = 1;

		}};

		// The message argument feeds both the subject argument and the start of the body, and the
		// report ID feeds the REPORT_ID line, as the expectations above require.
		ErrorReportEmailFollowUpFrame.createFollowUpEmail("email@address.example", "There is a problem with chat", "57437289769a84debc3");
	}
}
