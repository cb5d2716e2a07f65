/*
 * Tests the group contacts protocol activator with JMockit mocks, checking how the
 * SUPPORT_GROUP_CONTACTS flag in the global scoped configuration controls startup. When the flag
 * is true, start must register a newly created factory with the bundle context and start the
 * account listener, and stop must unregister it and stop the listener. When the flag is false,
 * neither the factory nor the listener may be constructed. setUp stubs the configuration service
 * lookup shared by both tests.
 */
package net.java.dalvinix.communicator.impl.protocol.groupcontacts;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class TestGroupContactsProtocolActivator {

    GroupContactsProtocolActivator activator;

    @Mocked
    BundleContext bundleContext;
    @Mocked
    ConfigurationServiceImpl configurationService;
    @Mocked
    ScopedConfigurationService global;
    @Mocked
    ServiceUtils serviceUtils;

    @Mocked
    ProtocolProviderFactoryGroupContactsImpl factory;
    @Mocked
    ServiceRegistration<?> registration;
    @Mocked
    GroupContactAccountListener accountListener;

    @Before
    public void setUp() throws IOException {
        new Expectations() {{
            ServiceUtils.getService(bundleContext, ConfigurationService.class);
            result = configurationService;
            // Setting minTimes to 0 lets a test pass even if the activator never calls these
            // stubs, which makes them optional rather than required.
            minTimes = 0;
            configurationService.global();
            result = global;
            minTimes = 0;
        }};
        activator = new GroupContactsProtocolActivator();
    }

    @Test
    public void testStartingEnabled() {
        // Expectations compare arguments by equality, so this table must equal the one the
        // activator passes to registerService, holding PROTOCOL_NAME mapped to the name the
        // factory returns.
        final Dictionary<String, String> properties = new Hashtable<>();
        properties.put("PROTOCOL_NAME",
                "GroupContactFactory");

        new Expectations() {{
            global.getBoolean(
                    "net.java.dalvinix.communicator.impl.protocol.groupcontacts" +
                            ".SUPPORT_GROUP_CONTACTS",
                    false);
            // A true value enables the feature, so start is expected to go on and create the
            // factory and listener.
            result = true;

            factory.getProtocolName();
            result = "GroupContactFactory";
            // The factory the activator makes (a new mocked instance) is registered.
            bundleContext.registerService(
                    ProtocolProviderFactory.class.getName(),
                    withInstanceOf(ProtocolProviderFactoryGroupContactsImpl.class),
                    properties);
            result = registration;

            accountListener.start();
        }};

        activator.start(bundleContext);

        // This block is recorded after start, so these calls are expected only during stop: the
        // registration from registerService must be unregistered and the listener stopped.
        new Expectations() {{
            registration.unregister();
            accountListener.stop();
        }};

        activator.stop(bundleContext);
    }

    @Test
    public void testStartingDisabled() {
        // Only the flag is recorded here; with the flag false, start is expected to return without
        // building anything.
        new Expectations() {{
            global.getBoolean(
                    "net.java.dalvinix.communicator.impl.protocol.groupcontacts" +
                            ".SUPPORT_GROUP_CONTACTS",
                    false);
            result = false;
        }};

        activator.start(bundleContext);
        activator.stop(bundleContext);

        // A times value of 0 on each constructor proves that the disabled path never creates the
        // listener or the factory.
        new Verifications() {{
            new GroupContactAccountListener(factory);
            times = 0;
            new ProtocolProviderFactoryGroupContactsImpl((BundleContext)any);
            times = 0;
        }};
    }
}
