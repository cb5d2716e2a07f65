/*
 * Unit tests for a click-to-dial data handler built around a mocked provider, run under JMockit.
 * Each test relies on init, which fills a service map, records shared stubs for the activator
 * services, configuration and Swing, then builds the handler and reads its private preferred-phone
 * key prefix. The tests record further expectations, call createCall, makeCtdCall, unregister or
 * onCosReceived, then check the captured callback constructor arguments, the calls made or a
 * private flag.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import mockit.Deencapsulation;
import mockit.Expectations;
import mockit.Injectable;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivatorExpectations;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPActionCallback;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.gui.JavaSwingExpectations;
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
 * Tests for the corresponding class.
 */
@RunWith(JMockit.class)
public final class TestClickToDialDataHandler
{
    @Mocked ProtocolProviderServiceCtdImpl provider;
    @Mocked ConfigurationServiceImpl configurationService;
    @Mocked ClassOfServiceService classOfServiceService;
    @Mocked PhoneNumberUtilsService phoneNumberUtilsService;
    @Mocked ResourceManagementService resourceManagementService;
    @Mocked ClickToDialActionCallback clickToDialActionCallback;

    @Mocked CommPortalService commPortalService;
    @Mocked ResourceManagementService resource;
    @Mocked ScopedConfigurationService global;
    @Mocked ScopedConfigurationService user;
    /**
     * stubOutClassInitialization keeps the static initializer of this class from running while it
     * is mocked.
     */
    @Mocked(stubOutClassInitialization = true)
               ClickToDialStatusDisplayerImpl clickToDialStatusDisplayer;
    @Mocked AnalyticsService analyticsService;

    @Mocked BufferedImageFuture bufferedImageFuture;
    @Mocked ImageIconFuture imageIconFuture;
    @Mocked ImageIconFuture futureIcon;
    @Mocked UIService uiService;
    @Mocked JLabel jLabel;
    @Mocked JDialog jDialog;
    @Mocked JRootPane jRootPane;
    @Mocked JEditorPane jEditorPane;
    @Mocked JTextArea jTextArea;
    @Mocked JScrollPane jScrollPane;
    @Mocked Dimension dimension;
    @Mocked Container container;
    @Mocked JViewport jViewport;
    @Mocked AbstractButton abstractButton;
    @Mocked SIPCommDialog sipCommDialog;
    /**
     * SwingUtilities is mocked so that its static isEventDispatchThread can be stubbed in init.
     */
    @Mocked SwingUtilities swingUtilties;

    @Mocked (stubOutClassInitialization = true)
                   ErrorDialog errorDialog;

    private ClickToDialDataHandler clickToDialDH;
    private ServiceMap serviceMap;
    /**
     * Read from the handler so the config keys stubbed in the tests match the prefix the handler
     * uses.
     */
    private String PREFRERRED_PHONE_CONFIG_STUB;

    @Before
    public void init()
    {
        // Must run first, because the expectation helpers below are given the service map it
        // builds.
        initDependencies();

        new ServiceUtilsExpectations(serviceMap);
        new JavaSwingExpectations(serviceMap);
        new DesktopUtilActivatorExpectations(serviceMap);

        ConfigurationServiceExpectations.record(configurationService,
                                                global,
                                                user);
        // Passing the class gives partial mocking, so only the activator methods recorded here are
        // replaced. minTimes = 0 makes each one optional, so a test that never reaches a method
        // does not fail.
        new Expectations(CommPortalProtocolActivator.class)
        {{
            CommPortalProtocolActivator.getResourceService();
            result = resourceManagementService;
            minTimes = 0;

            CommPortalProtocolActivator.getCommPortalService();
            result = commPortalService;
            minTimes = 0;

            CommPortalProtocolActivator.getConfigService();
            result = configurationService;
            minTimes = 0;

            CommPortalProtocolActivator.getAnalyticsService();
            result = analyticsService;
            minTimes = 0;

            // Stubbed to true so any check in the handler for the event dispatch thread passes.
            SwingUtilities.isEventDispatchThread(); result = true;
            minTimes = 0;
        }};
        // Built only after the stubs are recorded, so any service lookup in the constructor sees
        // the mocks.
        clickToDialDH = new ClickToDialDataHandler(provider);
        PREFRERRED_PHONE_CONFIG_STUB =
            Deencapsulation.getField(clickToDialDH, "PREFRERRED_PHONE_CONFIG_STUB");
    }

    private void initDependencies()
    {
        // Typed services are stored by their type; the Swing and image mocks are stored under
        // string names.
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
     * This parameter is a per-test mock of the callback type, so its constructor calls can be
     * captured below.
     */
    @Test
    public void testCreateCallCtdRemoteNotAllowed(
            @Mocked final ClickToDialActionCallback clickToDialActionCallback)
    {
        new Expectations()
        {{
                // Recorded without minTimes, so the test fails unless the handler looks up this
                // string.
                resourceManagementService.getI18NString(
                    "impl.protocol.commportal.MY_PHONE");
                result = "phone1";

                // Any global key returns this number, and no class-of-service update has been
                // received here; the verification expects this value as the call source.
                global.getString(anyString); result = "132661122"; minTimes = 0;
        }};

        Assert.assertNull(clickToDialDH.createCall("12345678"));

        // withCapture records the arguments of the callback construction. anyBoolean accepts
        // either flag value, and the handler itself must be passed as the fourth argument.
        new Verifications()
        {{
            @SuppressWarnings("unused")
            String capturedSrc;
            String capturedTargetNumber;
            new ClickToDialActionCallback(capturedSrc = withCapture(),
                                          capturedTargetNumber = withCapture(),
                                          anyBoolean,
                                          clickToDialDH,
                                          (ClickToDialStatusDisplayer) any,
                                          (CommPortalService) any);
            Assert.assertEquals("132661122", capturedSrc);
            Assert.assertEquals("12345678", capturedTargetNumber);
        }};
    }

    @Test
    public void testCreateCallCtdRemoteAllowed(
            @Mocked final ClickToDialActionCallback clickToDialActionCallback,
            @Injectable final CPCos classOfservice)
    {
        new Expectations()
        {{
                // Required: onCosReceived must read this flag.
                classOfservice.getClickToDialRemoteEnabled(); result = true;

                // These optional stubs form a chain through the user scope: prefix+"name" gives
                // "preferedPhone", prefix+"value" gives "phone1", and both "preferedPhone" and
                // "phone1" resolve onward, with "phone1" giving "132661122". That final number is
                // the source the verification expects.
                user.getString(PREFRERRED_PHONE_CONFIG_STUB + "name");
                result = "preferedPhone"; minTimes = 0;

                user.getString(PREFRERRED_PHONE_CONFIG_STUB + "value");
                result = "phone1"; minTimes = 0;

                user.getString("preferedPhone");
                result = "phone1"; minTimes = 0;

                user.getString("phone1"); result = "132661122"; minTimes = 0;

        }};
        // The class of service must be delivered before createCall, so the remote-allowed state is
        // set when the call is made.
        clickToDialDH.onCosReceived(classOfservice);
        Assert.assertNull(clickToDialDH.createCall("12345678"));

        new Verifications()
        {{
            @SuppressWarnings("unused")
            String capturedSrc;
            String capturedTargetNumber;
            new ClickToDialActionCallback(capturedSrc = withCapture(),
                                          capturedTargetNumber = withCapture(),
                                          anyBoolean,
                                          clickToDialDH,
                                          (ClickToDialStatusDisplayer) any,
                                          (CommPortalService) any);
            Assert.assertEquals("132661122", capturedSrc);
            Assert.assertEquals("12345678", capturedTargetNumber);
        }};
    }

    /**
     * makeCtdCall puts a call in progress, so the following createCall is expected to build an
     * ErrorDialog from any frame and strings, show it, and return null.
     */
    @Test
    public void testCreateCallAlreadyOnACall()
    {
        new Expectations()
        {{
                new ErrorDialog((Frame) any, anyString, anyString);
                    result = errorDialog;
                errorDialog.setVisible(true);
        }};
        // Arguments are placeholders; only the fact that a call has started matters here.
        clickToDialDH.makeCtdCall("1234567", "dummynumber", "2222222");
        Assert.assertNull(clickToDialDH.createCall("12345678"));
    }

    @Test
    public void testMakeCtdCall()
    {
        clickToDialDH.makeCtdCall("1234567", "dummynumber", "2222222");

        // Both the action callback and the network-error callback handed to the CommPortal service
        // must be non-null.
        new Verifications()
        {{
            commPortalService.performAction((CPActionCallback) withNotNull(),
                                            (CPOnNetworkErrorCallback) withNotNull());
        }};
    }

    @Test
    public void testUnregister(
            @Mocked final ClickToDialActionCallback clickToDialActionCallback)
    {
        // A call must be in progress so that unregister has a callback to stop.
        clickToDialDH.makeCtdCall("1234567", "dummynumber", "2222222");
        clickToDialDH.unregister();

        new Verifications()
        {{
            clickToDialActionCallback.stop(); // verify this is called
        }};
    }

    @Test
    public void testOnCosReceived(final @Injectable CPCos classOfservice)
    {
        new Expectations()
        {{
                classOfservice.getClickToDialRemoteEnabled();
                result = true;
        }};
        clickToDialDH.onCosReceived(classOfservice);
        // Deencapsulation reads the private field by name; the cast unboxes it so the flag set by
        // onCosReceived can be asserted.
        Assert.assertTrue((boolean)Deencapsulation.getField(clickToDialDH,
                                                            "mCtdRemoteAllowed"));
    }
}
