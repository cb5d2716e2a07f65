/*
 * Unit tests for BGContactDataHandler, run under JMockit with the provider, configuration,
 * CommPortal and diagnostics types mocked. Before each test, the mocked configuration and
 * CommPortal service go into a service map. The expectation helpers use that map to answer
 * activator and ServiceUtils lookups, and a fresh handler is then built over the mocked provider.
 * The tests check scheduling and the fetch request in init, task cancellation in stop,
 * operation-set registration, and that subscribe and unsubscribe fail.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.bg;

import java.util.Timer;
import java.util.TimerTask;

import mockit.Deencapsulation;
import mockit.Injectable;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPContactProtocolProviderService;
import net.java.dalvinix.communicator.impl.unittest.ConfigurationServiceExpectations;
import net.java.dalvinix.communicator.impl.unittest.ServiceMap;
import net.java.dalvinix.communicator.impl.unittest.ServiceUtilsExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.util.ContactLogger;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public final class TestBGContactDataHandler {
    @Mocked
    AbstractCPContactProtocolProviderService abstractCPContactProvider;

    @Mocked
    ConfigurationServiceImpl configurationService;

    /**
     * Stubbing class initialization keeps ContactLogger's static setup from running under the
     * tests.
     */
    @Mocked(stubOutClassInitialization = true)
    ContactLogger contactLogger;

    @Mocked
    CommPortalService commPortalService;

    @Mocked
    DiagnosticsServiceRegistrar diagnosticsServiceRegistrar;

    @Mocked
    ScopedConfigurationService global;

    @Mocked
    ScopedConfigurationService user;

    private BGContactDataHandler bgcontactHandler;

    private ServiceMap serviceMap;

    /**
     * The expectations are recorded before the handler is built, because its field initializer
     * reads the username from the configuration service.
     */
    @Before
    public void init() {
        initDependencies();
        new UtilActivatorExpectations (serviceMap);
        new ServiceUtilsExpectations(serviceMap);
        new ConfigurationServiceExpectations(configurationService, global, user);
        bgcontactHandler = new BGContactDataHandler( abstractCPContactProvider);
    }

    private void initDependencies() {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(commPortalService);
    }

    /**
     * Timer is mocked, so scheduleAtFixedRate only records the call. The task is read out with
     * Deencapsulation and run by hand to trigger the fetch.
     */
    @Test
    public void testInit(@Mocked final Timer timer){
        bgcontactHandler.init();

        Assert.assertTrue((Boolean)Deencapsulation.getField(bgcontactHandler, "mRegistered"));

        TimerTask timerTask = (TimerTask)Deencapsulation.getField(bgcontactHandler, "mGetContactsTask");
        timerTask.run();

        new Verifications() {{
            // The expected period is the one-day default. The test therefore passes only if the
            // mocked global configuration returns the default value for the refresh key.
            timer.scheduleAtFixedRate((TimerTask)withNotNull(), 0l, 86400000l);
            // The matchers accept any data callback, a null error callback and false, the same
            // arguments the scheduled task passes.
            commPortalService.getServiceIndication((CPDataGetterCallback)any, (CPOnNetworkErrorCallback) withNull(),  false);
        }};
    }

    /**
     * With TimerTask mocked, the cancel that the anonymous task inherits is recorded, so the
     * verification can see that stop cancelled the task.
     */
    @Test
    public void testStop(
            @Mocked final Timer timer,
            @Mocked final TimerTask timerTask
    ) {
        bgcontactHandler.init();

        bgcontactHandler.stop();

        Assert.assertFalse((Boolean)Deencapsulation.getField(bgcontactHandler, "mRegistered"));

        new Verifications() {{
            timerTask.cancel();
        }};
    }

    @Test
    public void testRegisterOperationSets() {
        bgcontactHandler.registerOperationSets();

        new Verifications() {{
            abstractCPContactProvider.addSupportedOperationSet(OperationSetPersistentPresence.class, bgcontactHandler);
            abstractCPContactProvider.addSupportedOperationSet(OperationSetServerStoredContactInfo.class, bgcontactHandler);
        }};
    }

    @Test(expected = OperationFailedException.class)
    public void testSubscribe(@Injectable ContactGroup contactGroup) throws OperationFailedException{
        bgcontactHandler.subscribe(contactGroup, "contactid");
    }

    /**
     * The assertion runs first. If unsubscribing were ever reported as supported, the test would
     * fail with an AssertionError instead of the expected exception.
     */
    @Test(expected = OperationFailedException.class)
    public void testUnsubscribe(@Injectable Contact contact) throws OperationFailedException{
        Assert.assertFalse(bgcontactHandler.unsubscribeSupported(contact));
        bgcontactHandler.unsubscribe(contact);
    }



}
