/*
 * Unit tests for EULAActivator, run with JUnit 5 and Mockito. Setup registers mocks for config,
 * WISPA and insights in a service map and statically mocks ServiceUtils, so the activator gets
 * these mocks instead of real services. The config mock splits into separate global and user
 * scopes, which the tests stub with current and accepted versions. Each test drives start(),
 * propertyChange() or the static acceptEULA(), then checks user and global config writes, WISPA
 * branding notifications and Mixpanel events. Teardown clears the activator's static config field
 * and closes the static mock, so no state crosses into the next test.
 */
package net.java.dalvinix.communicator.plugin.eula;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.beans.PropertyChangeEvent;
import java.util.List;

import net.java.dalvinix.communicator.impl.unittest.PrepareServiceUtils;
import net.java.dalvinix.communicator.plugin.mixpanel.MixpanelService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

@ExtendWith(MockitoExtension.class)
public class TestEULAActivator {
    /**
     * Property keys the tests stub and verify. If the activator reads other keys, these stubs go
     * unused, and MockitoExtension's strict stubbing reports that as a failure.
     */
    public static final String EULA_ACCEPTED_VER_PROP =
            "net.java.dalvinix.communicator.plugin.eula.EULA_ACCEPTED_VER";
    public static final String EXTRA_EULA_ACCEPTED_VER_PROP =
            "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_ACCEPTED_VER";

    public static final String LATEST_EULA_ACCEPTED =
            "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";

    private static final String PROPERTY_LAST_MIXPANEL_EVENT_TIMESTAMP =
            "net.java.dalvinix.communicator.plugin.eula.LAST_MIXPANEL_EVENT_TIMESTAMP";

    /**
     * Event name that acceptEULA is expected to send to Mixpanel.
     */
    private static final String GLOBAL_ANALYTICS_EVENT_NAME = "User_LogIn";

    /**
     * JUnit creates a new test-class instance for each test method by default, so each test gets a
     * fresh activator.
     */
    EULAActivator eulaActivator = new EULAActivator();

    @Mock
    BundleContext context;

    @Mock
    ConfigurationService configService;

    @Mock
    ScopedConfigurationService userConfig;

    @Mock
    ScopedConfigurationService globalConfig;

    @Mock
    WISPAService wispaService;

    @Mock
    Bundle bundle;

    /**
     * Returned by the mocked bundle's getBundleContext, so it is a context separate from the one
     * passed to start().
     */
    @Mock
    BundleContext differentContext;

    @Mock
    InsightsService insightsService;

    @Mock
    MixpanelService mixpanelService;

    /**
     * Mockito lets a thread hold only one active static mock of a class, so after() must close
     * this one before the next test creates another.
     */
    private MockedStatic<ServiceUtils> serviceUtilsMockedStatic;

    private final ServiceMap mServiceMap = new ServiceMap();


    @BeforeEach
    public void setUp() {
        mServiceMap.put(configService);
        mServiceMap.put(wispaService);
        mServiceMap.put(insightsService);
        // The returned static mock is kept so that more stubs can be added below and it can be
        // closed in teardown.
        serviceUtilsMockedStatic = PrepareServiceUtils.prepareMocks(mServiceMap);

        // Mixpanel is stubbed here on its own rather than being put in the service map.
        serviceUtilsMockedStatic
                .when(() -> ServiceUtils.getService(any(), eq(MixpanelService.class)))
                .thenReturn(mixpanelService);

        // These stubs are lenient because not every test reaches these calls, and strict stubbing
        // would otherwise fail on unused stubs.
        lenient().when(configService.global()).thenReturn(globalConfig);
        lenient().when(configService.user()).thenReturn(userConfig);

        lenient().when(context.getBundles()).thenReturn((Bundle[]) ArrayUtils.toArray(bundle));
        lenient().when(bundle.getBundleContext()).thenReturn(differentContext);
        // Any global string lookup that uses "Unknown" as its default returns that default.
        lenient().when(globalConfig.getString(anyString(), eq("Unknown"))).thenReturn("Unknown");
    }

    @AfterEach
    public void after() {
        // This field is static, so leaving it set would carry this test's config mock into the
        // next test.
        EULAActivator.mConfigService = null;
        this.serviceUtilsMockedStatic.close();
    }

    @Test
    public void testStartUpNoNewEula() {
        // Current versions 123 and 234 match the accepted 123 and 234, so the user is marked as
        // having accepted the latest EULA.
        when(globalConfig.getInt("net.java.dalvinix.communicator.plugin.eula.EULA_VERSION", -1)).thenReturn(123);

        when(globalConfig.getInt("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1)).thenReturn(234);

        when(userConfig.getInt(EULA_ACCEPTED_VER_PROP, -1)).thenReturn(123);
        when(userConfig.getInt(EXTRA_EULA_ACCEPTED_VER_PROP, -1)).thenReturn(234);

        eulaActivator.start(context);

        verify(globalConfig)
                .addPropertyChangeListener("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", eulaActivator);

        verify(userConfig).setProperty(LATEST_EULA_ACCEPTED, true);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void testStartUpNewEulaNotYetAccepted() {
        when(globalConfig.getInt("net.java.dalvinix.communicator.plugin.eula.EULA_VERSION", -1)).thenReturn(123);

        when(globalConfig.getInt("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1)).thenReturn(234);

        // The accepted values 124 and 124 differ from the current 123 and 234. Both documents are
        // expected in the branding notification, app EULA first and then carrier EULA.
        when(userConfig.getInt(EULA_ACCEPTED_VER_PROP, -1)).thenReturn(124);
        when(userConfig.getInt(EXTRA_EULA_ACCEPTED_VER_PROP, -1)).thenReturn(124);

        eulaActivator.start(context);

        // A captor built from the raw List.class needs the unchecked suppression on this test.
        ArgumentCaptor<List<LegalDocumentType>> legalDocumentTypesArgumentCaptor =
                ArgumentCaptor.forClass(List.class);

        verify(wispaService)
                .notify(
                        eq(WISPANamespace.BRANDING),
                        eq(WISPAAction.DATA),
                        legalDocumentTypesArgumentCaptor.capture());
        List<List<LegalDocumentType>> legalDocumentTypes =
                legalDocumentTypesArgumentCaptor.getAllValues();

        verify(userConfig, times(1)).setProperty(LATEST_EULA_ACCEPTED, false);
        Assertions.assertEquals(LegalDocumentType.APP_EULA, legalDocumentTypes.get(0).get(0));
        Assertions.assertEquals(LegalDocumentType.CARRIER_EULA, legalDocumentTypes.get(0).get(1));
    }

    @Test
    public void testStartUpNewEulaNotYetAccepted_noUpdatedLegalDocs() {
        when(globalConfig.getInt("net.java.dalvinix.communicator.plugin.eula.EULA_VERSION", -1)).thenReturn(123);

        when(globalConfig.getInt("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1)).thenReturn(234);

        // -1 equals the lookup default, so the user has never accepted anything. Latest is still
        // false, but unlike the 124 case, no branding notification is expected.
        when(userConfig.getInt(EULA_ACCEPTED_VER_PROP, -1)).thenReturn(-1);
        when(userConfig.getInt(EXTRA_EULA_ACCEPTED_VER_PROP, -1)).thenReturn(-1);

        eulaActivator.start(context);

        verify(userConfig).setProperty(LATEST_EULA_ACCEPTED, false);
        verify(wispaService, never())
                .notify(eq(WISPANamespace.BRANDING), eq(WISPAAction.DATA), any());
    }

    @Test
    public void testEULAPropertyChange() {
        // Runs the no-new-EULA scenario first so the activator is started and its listener
        // registered. That scenario has already verified the write of true.
        testStartUpNoNewEula();
        PropertyChangeEvent event =
                new PropertyChangeEvent(this, "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", 234, 235);
        // The handler must read 235 from config, because that value is compared with the accepted
        // 234.
        when(globalConfig.getInt("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1)).thenReturn(235);
        eulaActivator.propertyChange(event);

        // This verifies the call with false, which is a separate invocation from the earlier true,
        // so the earlier verify does not conflict.
        verify(userConfig).setProperty(LATEST_EULA_ACCEPTED, false);
    }

    @Test
    public void testAcceptNonAcceptedLegalDocuments() {
        when(globalConfig.getInt("net.java.dalvinix.communicator.plugin.eula.EULA_VERSION", -1)).thenReturn(123);
        when(globalConfig.getInt("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1)).thenReturn(234);
        // The last-event timestamp is set to now, which, as the final test shows, means no
        // Mixpanel event is expected here.
        when(globalConfig.getLong(eq(PROPERTY_LAST_MIXPANEL_EVENT_TIMESTAMP), eq(0L)))
                .thenReturn(System.currentTimeMillis());

        when(userConfig.getInt(EULA_ACCEPTED_VER_PROP, -1)).thenReturn(-1);
        when(userConfig.getInt(EXTRA_EULA_ACCEPTED_VER_PROP, -1)).thenReturn(-1);

        // Called statically without start(), so the only services available are those supplied
        // through the mocked ServiceUtils.
        EULAActivator.acceptEULA();

        verify(userConfig).setProperty(LATEST_EULA_ACCEPTED, true);
        // The accepted versions are expected to be overwritten with the current 123 and 234.
        verify(userConfig).setProperty(EULA_ACCEPTED_VER_PROP, 123);
        verify(userConfig).setProperty(EXTRA_EULA_ACCEPTED_VER_PROP, 234);
    }

    @Test
    public void testAcceptUpdatedLegalDocuments() {
        when(globalConfig.getInt("net.java.dalvinix.communicator.plugin.eula.EULA_VERSION", -1)).thenReturn(123);
        when(globalConfig.getInt("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1)).thenReturn(234);
        when(globalConfig.getLong(eq(PROPERTY_LAST_MIXPANEL_EVENT_TIMESTAMP), eq(0L)))
                .thenReturn(System.currentTimeMillis());

        // Older accepted versions, 122 and 233, each one below the current version.
        when(userConfig.getInt(EULA_ACCEPTED_VER_PROP, -1)).thenReturn(122);
        when(userConfig.getInt(EXTRA_EULA_ACCEPTED_VER_PROP, -1)).thenReturn(233);

        EULAActivator.acceptEULA();

        verify(userConfig).setProperty(LATEST_EULA_ACCEPTED, true);
        verify(userConfig).setProperty(EULA_ACCEPTED_VER_PROP, 123);
        verify(userConfig).setProperty(EXTRA_EULA_ACCEPTED_VER_PROP, 234);
    }

    @Test
    public void testAnalyticsSentOnAcceptingEULA() {
        when(globalConfig.getInt("net.java.dalvinix.communicator.plugin.eula.EULA_VERSION", -1)).thenReturn(123);
        when(globalConfig.getInt("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1)).thenReturn(234);

        // The timestamp lookup is not stubbed here, so the mock returns 0L and the last event
        // looks old, which lets the event be sent.
        when(userConfig.getInt(EULA_ACCEPTED_VER_PROP, -1)).thenReturn(122);
        when(userConfig.getInt(EXTRA_EULA_ACCEPTED_VER_PROP, -1)).thenReturn(233);

        // Stubbed so that logging reports success, after which the new timestamp is expected to be
        // stored.
        when(mixpanelService.logEvent(eq(GLOBAL_ANALYTICS_EVENT_NAME), any())).thenReturn(true);

        EULAActivator.acceptEULA();

        verify(mixpanelService).logEvent(eq(GLOBAL_ANALYTICS_EVENT_NAME), any());
        verify(globalConfig)
                .setProperty(eq(PROPERTY_LAST_MIXPANEL_EVENT_TIMESTAMP), anyLong());
    }

    @Test
    public void testAnalyticsNotSentRepeatedlyOnAcceptingEULA() {
        when(globalConfig.getInt("net.java.dalvinix.communicator.plugin.eula.EULA_VERSION", -1)).thenReturn(123);
        when(globalConfig.getInt("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1)).thenReturn(234);

        // With the timestamp at now, the event is treated as recently sent, so neither a log call
        // nor a timestamp write may happen.
        when(globalConfig.getLong(eq(PROPERTY_LAST_MIXPANEL_EVENT_TIMESTAMP), eq(0L)))
                .thenReturn(System.currentTimeMillis());

        when(userConfig.getInt(EULA_ACCEPTED_VER_PROP, -1)).thenReturn(122);
        when(userConfig.getInt(EXTRA_EULA_ACCEPTED_VER_PROP, -1)).thenReturn(233);

        EULAActivator.acceptEULA();

        verify(mixpanelService, never()).logEvent(eq(GLOBAL_ANALYTICS_EVENT_NAME), any());
        verify(globalConfig, never())
                .setProperty(eq(PROPERTY_LAST_MIXPANEL_EVENT_TIMESTAMP), anyLong());
    }
}
