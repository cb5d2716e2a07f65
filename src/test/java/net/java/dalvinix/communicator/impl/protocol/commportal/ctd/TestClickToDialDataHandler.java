/*
 * Tests ClickToDialDataHandler with JMockit mocks for the provider, the platform services and the
 * Swing classes, so building the handler or its dialogs never touches a real UI or resources. init
 * fills a ServiceMap for the shared expectation helpers and fakes the activator's static getters.
 * It forces the event-dispatch-thread check to true, and only then creates the handler and reads
 * one of its private constants by reflection. The tests cover the choice of source number with and
 * without remote CTD, refusing a second call with a dialog, sending the action, stopping callbacks
 * on unregister, and recording the class-of-service flag.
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
import javax.swing.SwingUtilities;

import mockit.Expectations;
import mockit.Injectable;
import mockit.Mocked;
import mockit.Verifications;
import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.plugin.conference.impls.DesktopUtilActivatorExpectations;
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
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;

/**
 * Unit test for {@link ClickToDialDataHandler}
 */
public final class TestClickToDialDataHandler {

    /**
     * This mocked provider is passed to the handler's constructor in init.
     */
    @Mocked
    ProtocolProviderServiceCtdImpl provider;

    /*
     * Mocked Objects
     */
    @Mocked
    ConfigurationServiceImpl configurationService;

    @Mocked
    ClassOfServiceService classOfServiceService;

    @Mocked
    PhoneNumberUtilsService phoneNumberUtilsService;

    /**
     * There are two mocks of this type: this one is returned by the faked activator getter, and
     * resource is the one placed in the ServiceMap.
     */
    @Mocked
    ResourceManagementService resourceManagementService;

    @Mocked
    ClickToDialActionCallback clickToDialActionCallback;

    @Mocked
    CommPortalService commPortalService;

    @Mocked
    ResourceManagementService resource;

    /**
     * global and user are the two configuration scopes handed out through
     * ConfigurationServiceExpectations; the non-remote test stubs global and the remote test stubs
     * user.
     */
    @Mocked
    ScopedConfigurationService global;

    @Mocked
    ScopedConfigurationService user;

    /**
     * Its static initializer is faked (see stubStatusDisplayerInitialization), so no real UI or
     * resources are touched when the class loads.
     */
    @Mocked
    ClickToDialStatusDisplayerImpl clickToDialStatusDisplayer;

    @Mocked
    AnalyticsService analyticsService;

    @Mocked
    BufferedImageFuture bufferedImageFuture;

    @Mocked
    ImageIconFuture imageIconFuture;

    /**
     * futureIcon, not imageIconFuture, is the instance registered under the "ImageIconFuture" key.
     */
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
    
    /**
     * Mocking SwingUtilities lets the expectation in init stub its static isEventDispatchThread
     * method.
     */
    @Mocked
    SwingUtilities swingUtilties;


    /** Unit Under Test */
    private ClickToDialDataHandler clickToDialDH;

    private ServiceMap serviceMap;

    /**
     * Holds the value of the handler's private constant of the same name, read in init; getField
     * looks it up by exact name, so renaming the field in the handler breaks every test.
     */
    private String PREFRERRED_PHONE_CONFIG_STUB;

    /**
     * Fakes the status window's static initialiser, which needs the running program's resources
     * (JMockit 1.49 no longer stubs out a mocked class's initialisation).
     */
    @BeforeClass
    public static void stubStatusDisplayerInitialization() {
        // Replacing $clinit stops the real static initialiser from running; this has to happen
        // before the class is first loaded, which is why it runs in a static @BeforeClass method.
        new MockUp<ClickToDialStatusDisplayerImpl>() {
            @Mock
            void $clinit() {
            }
        };
    }

    @Before
    public void init() {
        // The map must be filled before the expectation helpers below read from it.
        initDependencies();
        new ServiceUtilsExpectations(serviceMap);
        new JavaSwingExpectations(serviceMap);
        new DesktopUtilActivatorExpectations(serviceMap);

        // Makes the mocked configuration service return global and user as its scoped views.
        ConfigurationServiceExpectations.record(configurationService, global, user);

        // Partial mock of the activator's static getters. minTimes = 0 stops tests that never call
        // a getter from failing.
        // The activator's static getters hand out the mocked services.
        new MockUp<CommPortalProtocolActivator>()
        {
            @Mock ResourceManagementService getResourceService() { return resourceManagementService; }
            @Mock CommPortalService getCommPortalService() { return commPortalService; }
            @Mock ConfigurationService getConfigService() { return configurationService; }
            @Mock AnalyticsService getAnalyticsService() { return analyticsService; }
            @Mock ClassOfServiceService getCosService() { return classOfServiceService; }
        };
        new Expectations() {
            {
                // The handler sees itself as on the event dispatch thread; minTimes = 0 keeps
                // tests that never reach this check from failing.
                SwingUtilities.isEventDispatchThread(); result = true;minTimes = 0;
            }
        };

        // Built last, so any service lookups made during construction see the faked getters and
        // stubs.
        clickToDialDH = new ClickToDialDataHandler(provider);
        PREFRERRED_PHONE_CONFIG_STUB = getField(clickToDialDH, "PREFRERRED_PHONE_CONFIG_STUB");
    }

    /**
     * Typed puts register services by their type, and the string keys let the helpers find the
     * Swing and image mocks by name.
     */
    private void initDependencies() {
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
     * Tests if CTD is not allowed by user remotely
     */
    @Test
    public void testCreateCallCtdRemoteNotAllowed(@Mocked ClickToDialActionCallback clickToDialActionCallback) {
        // CTD remote is not allowed by default
        new Expectations() {
            {
                resourceManagementService.getI18NString("impl.protocol.commportal.MY_PHONE");
                result = "phone1";
                // Without remote CTD the source number is expected to come from the global scope;
                // any key returns "132661122".
                global.getString(anyString);
                result = "132661122";
                minTimes = 0;
            }
        };

        // createCall returns null here even though a callback is built, so the arguments are
        // checked through the recorded construction instead.
        Assert.assertNull(clickToDialDH.createCall("12345678"));

        // verification
        new Verifications() {
            {
                String capturedSrc, capturedTargetNumber;
                // Capturing the constructor arguments shows which source and target numbers the
                // handler chose; the handler itself must be passed as the data handler.
                new ClickToDialActionCallback(
                        capturedSrc = withCapture(),
                        capturedTargetNumber = withCapture(),
                        anyBoolean, clickToDialDH, (ClickToDialStatusDisplayer) any,
                        (CommPortalService) any);

                Assert.assertEquals("132661122", capturedSrc);
                Assert.assertEquals("12345678", capturedTargetNumber);
            }
        };

    }

    /**
     * Tests if CTD is allowed by user remotely.
     *
     */
    @Test
    public void testCreateCallCtdRemoteAllowed(@Mocked ClickToDialActionCallback clickToDialActionCallback,
            @Injectable CPCos classOfservice) {
        new Expectations() {
            {
                // @Injectable mocks only this one CPCos instance, not every CPCos.
                classOfservice.getClickToDialRemoteEnabled();
                result = true;

                // The user-scope stubs cover the preferred-phone keys and the chain of values
                // behind them, each with minTimes = 0 so keys the handler does not read don't fail
                // the test; the expected source is "132661122".
                user.getString(PREFRERRED_PHONE_CONFIG_STUB + "name");
                result = "preferedPhone";
                minTimes = 0;

                user.getString(PREFRERRED_PHONE_CONFIG_STUB + "value");
                result = "phone1";
                minTimes = 0;

                user.getString("preferedPhone");
                result = "phone1";
                minTimes = 0;

                user.getString("phone1");
                result = "132661122";
                minTimes = 0;
            }
        };

        // The class of service is delivered before createCall so that the remote flag is already
        // set.
        clickToDialDH.onCosReceived(classOfservice);

        Assert.assertNull(clickToDialDH.createCall("12345678"));

        // verification
        new Verifications() {
            {
                String capturedSrc, capturedTargetNumber;
                new ClickToDialActionCallback(
                        capturedSrc = withCapture(),
                        capturedTargetNumber = withCapture(),
                        anyBoolean, clickToDialDH, (ClickToDialStatusDisplayer) any,
                        (CommPortalService) any);

                Assert.assertEquals("132661122", capturedSrc);
                Assert.assertEquals("12345678", capturedTargetNumber);
            }
        };

    }

    /**
     * Tests if the call is already occurring
     */
    @Test
    public void testCreateCallAlreadyOnACall() {
        // JMockit 1.49 can't fake the constructors of the dialog (a Swing window on Java 17), so
        // Mockito makes the dialogs.
        try (MockedConstruction<ErrorDialog> dialogs = Mockito.mockConstruction(ErrorDialog.class)) {
            // The first call leaves a call in progress, so the following createCall is expected to
            // be refused with an error dialog.
            clickToDialDH.makeCtdCall("1234567", "dummynumber", "2222222");
            Assert.assertNull(clickToDialDH.createCall("12345678"));

            // Exactly this dialog is created and shown.
            Assert.assertEquals(1, dialogs.constructed().size());
            Mockito.verify(dialogs.constructed().get(0)).showDialog();
        }
    }

    /**
     * Tests if the call is allowed and is made
     */
    @Test
    public void testMakeCtdCall() {
        clickToDialDH.makeCtdCall("1234567", "dummynumber", "2222222");
        // verification
        new Verifications() {
            {
                // Only checks that the action was sent with non-null action and network-error
                // callbacks.
                commPortalService.performAction((CPActionCallback) withNotNull(), (CPOnNetworkErrorCallback) withNotNull());
            }
        };
    }

    /**
     * Tests if the call is allowed and is made and then unregistered
     */
    @Test
    public void testUnregister(@Mocked ClickToDialActionCallback clickToDialActionCallback) {
        clickToDialDH.makeCtdCall("1234567", "dummynumber", "2222222");
        clickToDialDH.unregister();
        // verification
        new Verifications() {
            {
                // Unregistering after a call is in progress must stop that call's action callback.
                clickToDialActionCallback.stop();
            }
        };
    }

    /**
     * Tests that onCosReceived records whether CTD remote is allowed
     */
    @Test
    public void testOnCosReceived(@Injectable CPCos classOfservice) {
        new Expectations() {
            {
                classOfservice.getClickToDialRemoteEnabled();
                result = true;
            }
        };

        clickToDialDH.onCosReceived(classOfservice);
        // Reads the private flag by reflection, since the handler is not shown to expose it
        // publicly.
        Assert.assertTrue((Boolean)getField(clickToDialDH, "mCtdRemoteAllowed"));
    }

    /**
     * Reads a private field of an object (by name).
     */
    @SuppressWarnings("unchecked")
    private static <T> T getField(Object object, String name)
    {
        // getDeclaredField searches only the object's own runtime class, so an inherited field is
        // not found; a missing or unreadable field becomes an AssertionError, and a wrong type
        // argument T fails with a ClassCastException in the caller.
        try
        {
            java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(object);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}
