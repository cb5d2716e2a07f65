/*
 * Unit tests for ProvisioningServiceImpl, run under JMockit. beforeEach makes the mocked activator
 * hand back mocked configuration, scoped config, credentials and diagnostics services, then builds
 * a new implementation. Some tests pass config text to processReceivedConfig and check either the
 * returned text or the properties written to global config. Others set the terminal-error and
 * stored-config flags, call handleConfigError and check whether an error report frame opens. The
 * last pair call sendAnalyticsEvent and check the parameters sent with CONFIG_RETRIEVED.
 */
package net.java.dalvinix.communicator.plugin.provisioning;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.hamcrest.core.StringContains;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class TestProvisioningServiceImpl
{
    /**
     * A new instance is built for each test in beforeEach, after the mocks are recorded.
     */
    ProvisioningServiceImpl mProvisioningServiceImpl;

    //the activator is mocked so that it does not look up real services
    @Mocked
    ProvisioningActivator mProvisioningActivator;

    @Mocked
    ResourceManagementService mResourceManagementService;

    @Mocked
    ConfigurationService mConfigurationService;

    @Mocked
    DiagnosticsService mDiagnosticsService;

    /**
     * Returned by global(); the provisioning property writes are verified against this mock.
     */
    @Mocked
    ScopedConfigurationService mGlobalConfig;

    /**
     * Returned by user(); the 3GPP media header flag is read from this mock.
     */
    @Mocked
    ScopedConfigurationService mUserConfig;

    @Mocked
    CredentialsStorageService mCredsService;

    /**
     * Mocked so that getUuid and isQaMode can be given per-test results without touching real
     * configuration.
     */
    @Mocked
    ConfigurationUtils mConfigurationUtils;

    @Mocked
    ServiceUtils mServiceUtils;


    /**
     * Records the stubs and the fake before constructing the implementation, so any service lookup
     * it makes, even in its constructor, receives the mocks.
     */
    @Before
    public void beforeEach()
    {
        new Expectations()
        {
            {
                ProvisioningActivator.getResourceService();
                // minTimes = 0 makes each stub optional, so a test that never reaches a lookup
                // does not fail on an unmet expectation.
                minTimes = 0;
                result = mResourceManagementService;

                ProvisioningActivator.getConfigurationService();
                minTimes = 0;
                result = mConfigurationService;

                mConfigurationService.global();
                minTimes = 0;
                result = mGlobalConfig;

                mConfigurationService.user();
                minTimes = 0;
                result = mUserConfig;

                ProvisioningActivator.getCredentialsStorageService();
                minTimes = 0;
                result = mCredsService;

                // A fixed "uuid" stands in for the device identifier that the code reads.
                ConfigurationUtils.getUuid();
                minTimes = 0;
                result = "uuid";
            }
        };

        //hand the mocked diagnostics service to any ServiceUtils.getService callback
        new MockUp<ServiceUtils>()
        {

            // Replaces getService so it calls back at once with the mocked diagnostics service and
            // ignores the bundle context and the class. This is what lets the config error tests
            // expect or forbid openErrorReportFrame.
            @Mock
            void getService(BundleContext bc,
                        Class serviceClass,
                        ServiceUtils.ServiceCallback<DiagnosticsService> callback)
            {
                callback.onServiceRegistered(mDiagnosticsService);
            }
        };

        mProvisioningServiceImpl = new ProvisioningServiceImpl();
    }

    //test escaping of backslashes in passwords - other values are not changed
    @Test
    public void testEscapeBackslash()
    {
        // In Java source "\\" is one backslash, so the input holds single backslashes. The
        // expected output doubles them only on keys ending in .PASSWORD: the non-password line is
        // kept as is, a password with no backslash is unchanged, and a password with two
        // backslashes gets both doubled.
        String inputConfig = "non.password.with.backslash=abc\\abc\n" +
                "net.java.dalvinix.communicator.impl.protocol.sip.acc2345556788.PASSWORD=backslash\\abc\n" +
                "net.java.dalvinix.communicator.impl.protocol.sip.acc2345556789.PASSWORD=nobackslashesabc\n" +
                "net.java.dalvinix.communicator.impl.protocol.sip.acc2345556780.PASSWORD=backslash\\andanother\\abc\n";

        String expectedOutputConfig = "non.password.with.backslash=abc\\abc\n" +
                "net.java.dalvinix.communicator.impl.protocol.sip.acc2345556788.PASSWORD=backslash\\\\abc\n" +
                "net.java.dalvinix.communicator.impl.protocol.sip.acc2345556789.PASSWORD=nobackslashesabc\n" +
                "net.java.dalvinix.communicator.impl.protocol.sip.acc2345556780.PASSWORD=backslash\\\\andanother\\\\abc\n";

        // containsString rather than equality, so the processed result may carry other text around
        // the expected block.
        Assert.assertThat(mProvisioningServiceImpl.processReceivedConfig(inputConfig), StringContains.containsString(expectedOutputConfig));
    }

    //test adding of a phone number, and consequent setting of a local phone number property
    @Test
    public void testUpdateNumberInGlobalConfig()
    {
        final String PROPERTY_ACTIVE_USER = "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";
        final String PROPERTY_PROVISIONING_USERNAME = "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";
        // For the account acc1234567890, both properties are expected to be "1234567890", the
        // account id without its "acc" prefix.
        String phoneNumberConfig = "net.java.dalvinix.communicator.impl.protocol.commportal.acc1234567890=acc1234567890";
        // The phone number entry is appended after the minimum required entries.
        String configFromServer =  minimumRequiredConfig() + phoneNumberConfig;

        mProvisioningServiceImpl.processReceivedConfig(configFromServer);

        // Verifications checks after the call that setProperty ran at least once with exactly
        // these arguments.
        new Verifications()
        {
            {
                //confirm that active user is set in the config
                mGlobalConfig.setProperty(PROPERTY_ACTIVE_USER, "1234567890");
                //confirm that provisioning username is set in the config
                mGlobalConfig.setProperty(PROPERTY_PROVISIONING_USERNAME, "1234567890");
            }
        };
    }

    //test use of stored configuration when provisioning fails
    @Test
    public void testUsingStoredConfig()
    {
        // QA mode, a non-terminal error and stored config together must open at least one error
        // report frame with this reason.
        final ReportReason reason = ReportReason.UNACKNOWLEDGED_USE_OF_STORED_CONFIG;
        new Expectations()
        {
            {
                ConfigurationUtils.isQaMode();
                result = true;
                mDiagnosticsService.openErrorReportFrame(reason);
                minTimes = 1;
            }
        };
        // The flags are set before handleConfigError because its outcome depends on them.
        mProvisioningServiceImpl.setTerminalError(false);
        mProvisioningServiceImpl.setStoredConfig(true);
        mProvisioningServiceImpl.handleConfigError();
    }

    //test use of stored configuration when provisioning fails, not QA
    @Test
    public void testUsingStoredConfigNotQA()
    {
        new Expectations()
        {
            {
                ConfigurationUtils.isQaMode();
                result = false;
                // times = 0 together with any means no frame may open, whatever the reason, when
                // not in QA mode.
                mDiagnosticsService.openErrorReportFrame((ReportReason)any);
                times = 0;
            }
        };
        mProvisioningServiceImpl.setTerminalError(false);
        mProvisioningServiceImpl.setStoredConfig(true);
        mProvisioningServiceImpl.handleConfigError();
    }

    //test not using stored configuration when provisioning fails
    @Test
    public void testNotUsingStoredConfig()
    {
        new Expectations()
        {
            {
                // isQaMode is not recorded here, so the mocked class returns its default of false.
                // Without stored config, no frame may open.
                mDiagnosticsService.openErrorReportFrame((ReportReason)any);
                times = 0;
            }
        };
        mProvisioningServiceImpl.setTerminalError(false);
        mProvisioningServiceImpl.setStoredConfig(false);
        mProvisioningServiceImpl.handleConfigError();
    }

    @Test
    public void testAdd3GPPMediaSecurityParameter() {
        setAndTest3GPPMediaSecurityParameter(true);
    }

    @Test
    public void testNotAdd3GPPMediaSecurityParameter() {
        setAndTest3GPPMediaSecurityParameter(false);
    }

    /**
     * The user-config flag is stubbed for any default value. The analytics parameters are
     * name/value pairs: the IM account count is expected as "0" and the contact source as null.
     * When the flag is true, "3GPP media headers"/"enabled" is appended; otherwise the pair is
     * absent.
     */
    private void setAndTest3GPPMediaSecurityParameter(boolean use3GPP) {
        new Expectations() {
            {
                mUserConfig.getBoolean("net.java.dalvinix.communicator.ENABLE_3GPP_MEDIA_HEADERS", anyBoolean);
                result = use3GPP;
            }
        };

        mProvisioningServiceImpl.sendAnalyticsEvent();

        // confirm that the analytics has been called with the use3GPP feature
         final String[] expectedParameters;
        if (use3GPP) {
            expectedParameters = new String[]{"Nb IM Acc", "0", "Contact source", null, "3GPP media headers", "enabled"};
        } else {
            expectedParameters = new String[]{"Nb IM Acc", "0", "Contact source", null};
        }

        // Called on the mocked activator, this returns a mocked analytics service, and the
        // verification below targets that mock.
        final AnalyticsService analyticsService = ProvisioningActivator.getAnalyticsService();
        new Verifications()
        {
            {
                analyticsService.onEvent(AnalyticsEventType.CONFIG_RETRIEVED, expectedParameters);
            }
        };
    }

    /**
     * Minimum required entries that prefix the server config in testUpdateNumberInGlobalConfig.
     */
    private String minimumRequiredConfig()
    {
        return      "net.java.dalvinix.communicator.impl.protocol.sip.acc1234567890.PROXY_AUTO_CONFIG=true" +
                    "net.java.dalvinix.communicator.impl.protocol.sip.acc1234567890.PREFERRED_TRANSPORT=UDP" +
                    "net.java.dalvinix.communicator.ENABLE_AUDIO_SRTP=false";
    }
}
