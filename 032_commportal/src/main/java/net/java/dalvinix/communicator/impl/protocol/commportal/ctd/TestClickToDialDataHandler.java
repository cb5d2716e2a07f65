/*
 * Tests ClickToDialDataHandler with JMockit, replacing the provider, configuration,
 * class-of-service, CommPortal and Swing types with mocks. init stubs the static service getters
 * of CommPortalProtocolActivator and builds a fresh handler before each test. It also reads the
 * handler's private preferred-phone key prefix by reflection so that key expectations match. The
 * tests check createCall with remote click-to-dial not allowed and allowed, createCall while a
 * call is already in progress, and that makeCtdCall sends an action. They also check that
 * unregister stops the action callback and that onCosReceived stores the remote flag. Each
 * createCall test asserts a null result and captures the ClickToDialActionCallback constructor
 * arguments.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;

import mockit.Deencapsulation;
import mockit.Expectations;
import mockit.Injectable;
import mockit.Mocked;
import mockit.StrictExpectations;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.plugin.conference.impls.DesktopUtilActivatorExpectations;
import net.java.dalvinix.communicator.plugin.conference.impls.JavaSwingExpectations;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPActionCallback;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The JMockit runner is needed for the mocked fields and parameters and for the expectation
 * blocks.
 */
@RunWith(JMockit.class)
public final class TestClickToDialDataHandler
{
	/**
	 * Because the provider is mocked, its constructor code does not run, so the handler is built
	 * without a real class-of-service request.
	 */
	@Mocked
	ProtocolProviderServiceCtdImpl provider;

	@Mocked
	ConfigurationServiceImpl configurationService;

	@Mocked
	ClassOfServiceService classOfServiceService;

	@Mocked
	PhoneNumberUtilsService phoneNumberUtilsService;

	@Mocked
	ResourceManagementService resourceManagementService;

	@Mocked
	ClickToDialActionCallback clickToDialActionCallback;

	@Mocked
	CommPortalService commPortalService;

	/**
	 * resource goes into the service map, while resourceManagementService is what the stubbed
	 * getResourceService returns.
	 */
	@Mocked
	ResourceManagementService resource;

	@Mocked
	ScopedConfigurationService global;

	@Mocked
	ScopedConfigurationService user;

	/**
	 * Stubbing class initialization keeps the displayer's static initializer from running in the
	 * test.
	 */
	@Mocked(stubOutClassInitialization=true)
	ClickToDialStatusDisplayerImpl clickToDialStatusDisplayer;

	@Mocked
	AnalyticsService analyticsService;

	@Mocked
	BufferedImageFuture bufferedImageFuture;

	@Mocked
	ImageIconFuture imageIconFuture;

	@Mocked
	ImageIconFuture futureIcon;

	@Mocked
	UIService uiService;

	@Mocked
	JLabel jLabel;

	@Mocked
	JDialog jDialog;

	@Mocked
	JRootPane jRootPane;

	@Mocked
	JEditorPane jEditorPane;

	@Mocked
	JTextArea jTextArea;

	@Mocked
	JScrollPane jScrollPane;

	@Mocked
	Dimension dimension;

	@Mocked
	Container container;

	@Mocked
	JViewport jViewport;

	@Mocked
	AbstractButton abstractButton;

	@Mocked
	SIPCommDialog sipCommDialog;

	private ClickToDialDataHandler clickToDialDH;

	private ServiceMap serviceMap;

	/**
	 * Holds the handler's key prefix, so the user-config expectations build the same names the
	 * handler asks for, such as the prefix plus "name".
	 */
	private String PREFRERRED_PHONE_CONFIG_STUB;

	@Before
	public void init()
	{
		// The service map must be filled before the expectation helpers below are handed it.
		initDependencies();

		new ServiceUtilsExpectations(serviceMap);
		new JavaSwingExpectations(serviceMap);
		new DesktopUtilActivatorExpectations(serviceMap);

		ConfigurationServiceExpectations.record(configurationService, global, user);

		// Partial mocking of the activator's static getters; minTimes = 0 keeps tests that never
		// call a getter from failing.
		new Expectations(CommPortalProtocolActivator.class)
		{
			{
				CommPortalProtocolActivator.getResourceService();
				result = resourceManagementService;minTimes = 0;

				CommPortalProtocolActivator.getCommPortalService();
				result = commPortalService;minTimes = 0;

				CommPortalProtocolActivator.getConfigService();
				result = configurationService;minTimes = 0;

				CommPortalProtocolActivator.getAnalyticsService();
				result = analyticsService;minTimes = 0;
			}
		};

		// Built after the expectations so that anything the constructor fetches from the activator
		// is already stubbed.
		clickToDialDH = new ClickToDialDataHandler(provider);
		PREFRERRED_PHONE_CONFIG_STUB = Deencapsulation.getField(clickToDialDH, "PREFRERRED_PHONE_CONFIG_STUB");
	}

	private void initDependencies()
	{
		serviceMap = new ServiceMap();

		serviceMap.put(configurationService);
		serviceMap.put(classOfServiceService);
		serviceMap.put(phoneNumberUtilsService);
		serviceMap.put(uiService);
		serviceMap.put(resource);
	    serviceMap.put("BufferedImageFuture", bufferedImageFuture);
	    serviceMap.put("ImageIconFuture", futureIcon);
	    serviceMap.put("JDialog", jDialog);
	    serviceMap.put("JLabel", jLabel);
	    serviceMap.put("JRootPane", jRootPane);
	    serviceMap.put("JEditorPane", jEditorPane);
	    serviceMap.put("Dimension", dimension);
	    serviceMap.put("JScrollPane", jScrollPane);
	    serviceMap.put("JViewport", jViewport);
	    serviceMap.put("Container", container);
	}

	/**
	 * With no class of service received, remote click-to-dial is off, and the source number comes
	 * from the global config. The stub returns "132661122" there, so the callback is expected with
	 * source "132661122" and target "12345678".
	 */
	@Test
	public void testCreateCallCtdRemoteNotAllowed(@Mocked final ClickToDialActionCallback clickToDialActionCallback)
	{
		new Expectations()
        {
			{
				// Stubs the localized "my phone" label as "phone1".
				resourceManagementService.getI18NString("impl.protocol.commportal.MY_PHONE");
				result = "phone1";
				global.getString(anyString); result = "132661122"; minTimes = 0;
			}
        };

		Assert.assertNull(clickToDialDH.createCall("12345678"));
		new Verifications()
        {
			{
				String capturedSrc;
				String capturedTargetNumber;
				new ClickToDialActionCallback(capturedSrc = withCapture(), capturedTargetNumber = withCapture(), anyBoolean , clickToDialDH, (ClickToDialStatusDisplayer) any, (CommPortalService) any);
				Assert.assertEquals("132661122", capturedSrc);
				Assert.assertEquals("12345678", capturedTargetNumber);
			}
        };
	}

	/**
	 * With remote allowed, the source comes from the user config chain. The prefix plus "name"
	 * gives "preferedPhone", the prefix plus "value" gives "phone1", and "phone1" maps to
	 * "132661122", which must arrive as the captured source.
	 */
	@Test
	public void testCreateCallCtdRemoteAllowed(
			@Mocked final ClickToDialActionCallback clickToDialActionCallback,
			@Injectable final CPCos classOfservice)
	{
		new Expectations()
        {
			{
				classOfservice.getClickToDialRemoteEnabled(); result = true;
				user.getString(PREFRERRED_PHONE_CONFIG_STUB + "name"); result = "preferedPhone"; minTimes = 0;
				user.getString(PREFRERRED_PHONE_CONFIG_STUB + "value"); result = "phone1"; minTimes = 0;
				user.getString("preferedPhone"); result = "phone1"; minTimes = 0;
				user.getString("phone1") ; result = "132661122"; minTimes = 0;
			}
        };

		// Must run before createCall so that the handler already has remote click-to-dial enabled
		// when the call is placed.
		clickToDialDH.onCosReceived(classOfservice);
		Assert.assertNull(clickToDialDH.createCall("12345678"));
		new Verifications()
        {
			{
				String capturedSrc;
				String capturedTargetNumber;
				new ClickToDialActionCallback(capturedSrc = withCapture(), capturedTargetNumber = withCapture(), anyBoolean , clickToDialDH, (ClickToDialStatusDisplayer) any, (CommPortalService) any);
				Assert.assertEquals("132661122", capturedSrc);
				Assert.assertEquals("12345678", capturedTargetNumber);
			}
        };
	}

	@Test
	public void testCreateCallAlreadyOnACall()
	{
		// Starts a call, so the following createCall runs while a call is already in progress.
		clickToDialDH.makeCtdCall("1234567", "dummynumber", "2222222");

		// new user call when already on a call
		Assert.assertNull(clickToDialDH.createCall("12345678"));
	}

	@Test
	public void testMakeCtdCall()
	{
		clickToDialDH.makeCtdCall("1234567", "dummynumber", "2222222");
		new Verifications()
        {
			{
				// Passes only if performAction was called with non-null action and network-error
				// callbacks.
				commPortalService.performAction((CPActionCallback)withNotNull(), (CPOnNetworkErrorCallback)withNotNull());
			}
        };
	}

	@Test
	public void testUnregister(@Mocked final ClickToDialActionCallback clickToDialActionCallback)
	{
		// A call is started first so that there is an action callback for unregister to stop.
		clickToDialDH.makeCtdCall("1234567", "dummynumber", "2222222");
		clickToDialDH.unregister();
		new Verifications()
		{
			{
				clickToDialActionCallback.stop();
			}
		};
	}

	@Test
	public void testOnCosReceived(@Injectable final CPCos classOfservice)
	{
		// Strict expectations also fail the test on calls to the class of service that are not
		// listed here.
		new StrictExpectations()
        {
			{
				classOfservice.getClickToDialRemoteEnabled();result = true;
			}
        };

		clickToDialDH.onCosReceived(classOfservice);
		// Read by reflection because the flag is private; the cast to Boolean unboxes the field
		// value.
		Assert.assertTrue((Boolean)Deencapsulation.getField(clickToDialDH, "mCtdRemoteAllowed"));
	}
}
