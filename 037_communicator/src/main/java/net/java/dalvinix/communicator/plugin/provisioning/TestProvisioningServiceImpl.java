/*
 * Unit test, run under JMockit, checking that ProvisioningServiceImpl.processReceivedConfig
 * doubles the backslashes in values of keys ending in PASSWORD and leaves other values untouched.
 * Before each test, non-strict expectations route the activator's static service getters to mocked
 * services and make the UUID lookup return a fixed string, so the implementation is built against
 * mocks. The test then matches the processed text against the expected text.
 */
package net.java.dalvinix.communicator.plugin.provisioning;

import mockit.Mocked;
import mockit.NonStrictExpectations;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.hamcrest.core.StringContains;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public class TestProvisioningServiceImpl {

    ProvisioningServiceImpl mProvisioningServiceImpl;

    /*
        We will substitute methods and fields in these classes with mocked
        up code
     */
    @Mocked(stubOutClassInitialization = true)
    ProvisioningActivator mProvisioningActivator;

    @Mocked
    ResourceManagementService mResourceManagementService;

    @Mocked
    ConfigurationService mConfigurationService;

    @Mocked
    ScopedConfigurationService mGlobalConfig;

    /**
     * Stubbing class initialization keeps the static initializers of ConfigurationUtils and
     * ProvisioningActivator from running during the test.
     */
    @Mocked(stubOutClassInitialization = true)
    ConfigurationUtils mConfigurationUtils;

    @Before
    public void beforeEach() {


        // Non-strict expectations allow each recorded call any number of times, in any order, or
        // not at all.
        new NonStrictExpectations() {

            {
                /*
                    This initializer block records all expectations where we
                    define the inputs and outputs that we would like to be
                    exercised.
                 */

                ProvisioningActivator.getResourceService();
                // result will return a stub instance of
                // ResourceManagementService
                result = mResourceManagementService;

                ProvisioningActivator.getConfigurationService();
                result = mConfigurationService;

                // Chaining global() to the scoped mock means code asking the mocked configuration
                // service for its global scope receives a mock too.
                mConfigurationService.global();
                result = mGlobalConfig;

                ConfigurationUtils.getUuid();
                result = "uuid";
            }
        };

        // Built only after the expectations are recorded, so calls made during construction
        // already see the mocks.
        mProvisioningServiceImpl =
            new ProvisioningServiceImpl();
    }


    @Test
    public void testEscapeBackslash () {
        // In Java source "\\" is one backslash, so at runtime the first password value is
        // backslash\abc, and the expected text below has two backslashes in its place.
        String inputConfig  = "non.password.with.backslash=abc\\abc\n" +
                "net.java.dalvinix.communicator.impl.protocol.sip.acc2345556788.PASSWORD=backslash\\abc\n" +
                "net.java.dalvinix.communicator.impl.protocol" +
                ".sip.acc2345556789.PASSWORD=nobackslashesabc\n" +
                "net.java.dalvinix.communicator.impl.protocol" +
                ".sip.acc2345556780.PASSWORD=backslash\\andanother\\abc\n";

        /*
            We only escape the password. Note that the double backslashes in a
            string need to be double-escaped.
         */
        String expectedOutputConfig  = "non.password.with.backslash=abc" +
                "\\abc\n" +
                "net.java.dalvinix.communicator.impl.protocol.sip" +
                ".acc2345556788.PASSWORD=backslash\\\\abc\n" +
                "net.java.dalvinix.communicator.impl.protocol" +
                ".sip.acc2345556789.PASSWORD=nobackslashesabc\n" +
                "net.java.dalvinix.communicator.impl.protocol" +
                ".sip.acc2345556780.PASSWORD=backslash\\\\andanother\\\\abc\n";

        // containsString rather than equality, so the output may carry extra text around the
        // expected block.
        Assert.assertThat(mProvisioningServiceImpl.processReceivedConfig(inputConfig),
                StringContains.containsString(expectedOutputConfig));

    }
}
