package net.java.dalvinix.communicator.plugin.eula;

import java.beans.PropertyChangeEvent;

import javax.swing.SwingUtilities;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.unittest.SwingUtilitiesExpectations;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Tests the EULAActivator.
 */
@RunWith(JMockit.class)
public class TestEULAActivator
{
    /**
     * The tested EULAActivator instance.
     */
    EULAActivator eulaActivator = new EULAActivator();

    /**
     * Mock bundle context.
     */
    @Mocked BundleContext context;

    /**
     * Mock configuration service.
     */
    @Mocked ConfigurationService configService;

    /**
     * Mock user config manager.
     */
    @Mocked ScopedConfigurationService userConfig;

    /**
     * Mock global config manager.
     */
    @Mocked ScopedConfigurationService globalConfig;

    /**
     * Mock ServiceUtils to enable ServiceUtils.getService* and
     * ServiceUtils.shutdownAll methods.
     */
    @Mocked ServiceUtils serviceUtils;

    /**
     * Mock EULAFrame to enable usage of Verifications with constructor
     * invocation.
     */
    @Mocked EULAFrame eulaFrame;

    /**
     * Mock swingUtil to prevent invoking EULA window when
     * SwingUtilities.invokeLater and swingUtil to verify that the code is
     * invoked in the eventDispatchThread
     */
    @Mocked SwingUtilities swingUtilities;

    /**
     * External connection manager's bundle.
     */
    @Mocked Bundle bundle;

    /**
     * Context, different from our's. It represents external connection
     * manager's BundleContext.
     */
    @Mocked BundleContext differentContext;

    @Before
    public void setUp()
    {
        new SwingUtilitiesExpectations();
        // minTimes = 0 makes each stub optional, so a test that never touches a service does not
        // fail on the missing call.
        new Expectations()
        {
            {
                //all asked services return our mock objects
                ServiceUtils.getService(
                    context, ConfigurationService.class);
                // The configuration service is returned only for the activator's own context.
                result = configService;
                minTimes = 0;
                configService.global();
                result = globalConfig;
                minTimes = 0;
                configService.user();
                result = userConfig;
                minTimes = 0;
                //external connectivityManager's bundle context has different
                //ID and BundleId
                context.getBundles();
                result = ArrayUtils.toArray(bundle);
                minTimes = 0;
                bundle.getBundleContext();
                result = differentContext;
                minTimes = 0;
            }
        };
    }

    /**
     * Test for the start up method with no new EULA.
     */
    @Test
    public void testStartUpNoNewEula()
    {
        // Both pairs match (123/123 and 234/234), so start-up must take the accepted path.
        new Expectations()
        {
            {
                globalConfig.getInt(EULAActivator.EULA_VER_PROP, -1);
                result = 123;
                userConfig.getInt(EULAActivator.EULA_ACCEPTED_VER_PROP, -1);
                result = 123;
                globalConfig.getInt(EULAActivator.EXTRA_EULA_VERSION_PROP, -1);
                result = 234;
                userConfig.getInt(EULAActivator.EXTRA_EULA_ACCEPTED_VER_PROP,
                    -1);
                result = 234;
            }
        };

        eulaActivator.start(context);

        new Verifications()
        {
            {
                // times = 0 checks that no frame is built when both versions already match.
                new EULAFrame(anyBoolean, true);
                times = 0;
                // The listener must be registered on the global scope, where the EULA versions
                // live.
                globalConfig.addPropertyChangeListener(
                    EULAActivator.EXTRA_EULA_VERSION_PROP,
                    eulaActivator);
                userConfig.setProperty(
                    EULAActivator.LATEST_EULA_ACCEPTED, true);
            }
        };
    }

    /**
     * A test for the start up method when new EULA is accepted.
     */
    @Test
    public void testStartUpNewEulaAccepted()
    {
        new Expectations()
        {
            {
                globalConfig.getInt(EULAActivator.EULA_VER_PROP, -1);
                result = 123;
                userConfig.getInt(EULAActivator.EULA_ACCEPTED_VER_PROP, -1);
                // The accepted value 124 is higher than the current 123 but still differs, which
                // is enough to ask again.
                result = 124;
                globalConfig.getInt(EULAActivator.EXTRA_EULA_VERSION_PROP, -1);
                result = 234;
                userConfig.getInt(EULAActivator.EXTRA_EULA_ACCEPTED_VER_PROP,
                    -1);
                result = 234;
                // The update flag is false because the check comes from start-up, not from a
                // property change.
                new EULAFrame(false, true);
                result = eulaFrame;
                eulaFrame.shouldShutdownClient();
                result = false;
            }
        };

        eulaActivator.start(context);

        new Verifications()
        {
            {
                SwingUtilities.isEventDispatchThread();
                userConfig.setProperty(
                    EULAActivator.LATEST_EULA_ACCEPTED, false);
            }
        };
    }

    /**
     * A test for the start up method when new EULA is declined.
     */
    @Test
    public void testStartUpNewEulaDeclined() throws BundleException
    {
        new Expectations()
        {
            {
                globalConfig.getInt(EULAActivator.EULA_VER_PROP, -1);
                result = 123;
                userConfig.getInt(EULAActivator.EULA_ACCEPTED_VER_PROP, -1);
                result = 124;
                globalConfig.getInt(EULAActivator.EXTRA_EULA_VERSION_PROP, -1);
                result = 234;
                userConfig.getInt(EULAActivator.EXTRA_EULA_ACCEPTED_VER_PROP,
                    -1);
                result = 234;
                new EULAFrame(false, true);
                result = eulaFrame;
                eulaFrame.shouldShutdownClient();
                // The user declines, which must lead to shutdownAll on the activator's context.
                result = true;
            }
        };

        eulaActivator.start(context);

        new Verifications()
        {
            {
                userConfig.setProperty(
                    EULAActivator.LATEST_EULA_ACCEPTED, false);

                //the declined EULA shuts the client down
                ServiceUtils.shutdownAll(context);
            }
        };
    }

    /**
     * When a new EULA property is changed and no new EULA is accepted gui for
     * new EULA acceptance is created
     */
    @Test
    public void testEULAPropertyChange()
    {
        // Runs a clean start-up first so the listener is registered and both versions match before
        // the change arrives.
        testStartUpNoNewEula();
        PropertyChangeEvent event = new PropertyChangeEvent(this,
            EULAActivator.EXTRA_EULA_VERSION_PROP, 234, 235);

        new Expectations()
        {
            {
                // The new extra version 235 no longer matches the accepted 234, so the property
                // change must show the frame again.
                globalConfig.getInt(EULAActivator.EXTRA_EULA_VERSION_PROP, -1);
                result = 235;
            }
        };

        eulaActivator.propertyChange(event);

        new Verifications()
        {
            {
                userConfig.setProperty(
                    EULAActivator.LATEST_EULA_ACCEPTED, false);

                // A frame built from a property change carries update=true.
                new EULAFrame(true, true);
            }
        };
    }
}
