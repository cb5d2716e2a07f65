/*
 * Tests for EULAActivator that check how it compares the EULA versions in global config with those
 * the user accepted, records whether the latest terms are accepted, and sends a throttled
 * analytics event on acceptance. Each test stubs the global and user config scopes with version
 * numbers, then calls start, propertyChange or the static acceptEULA. It then verifies the
 * properties written back, the WISPA notification and the Mixpanel event. setUp installs static
 * mocks for ServiceUtils and EmergencyLocation, and after must close them and reset the
 * activator's static config service before the next test runs.
 */
package net.java.dalvinix.communicator.plugin.eula;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.beans.PropertyChangeEvent;
import java.util.List;

import net.java.dalvinix.communicator.impl.commportal.emergencylocation.EmergencyLocation;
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

/**
 * MockitoExtension uses strict stubs, so a stub that a test never uses fails that test unless it
 * is marked lenient, as the shared stubs in setUp are.
 */
@ExtendWith(MockitoExtension.class)
public class TestEULAActivator
{
    /**
     * Keys under which the user scope is expected to hold the accepted EULA versions and the
     * accepted flag; the tests verify writes against these exact strings.
     */
    public static final String EULA_ACCEPTED_VER_PROP =
        "net.java.dalvinix.communicator.plugin.eula.EULA_ACCEPTED_VER";
    public static final String EXTRA_EULA_ACCEPTED_VER_PROP =
        "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_ACCEPTED_VER";
    public static final String LATEST_EULA_ACCEPTED =
        "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED";
    /**
     * Global key holding the time of the last analytics event, compared against the current time
     * to decide whether a new event is due.
     */
    private static final String PROPERTY_LAST_MIXPANEL_EVENT_TIMESTAMP = "net.java.dalvinix.communicator.plugin.eula.LAST_MIXPANEL_EVENT_TIMESTAMP";
    private static final String GLOBAL_ANALYTICS_EVENT_NAME = "User_Login";

    /**
     * JUnit creates a new test instance, and so a new activator, for each test method, but static
     * fields on EULAActivator are shared and are reset in after.
     */
    EULAActivator eulaActivator = new EULAActivator();

    @Mock BundleContext context;
    @Mock ConfigurationService configService;
    @Mock ScopedConfigurationService userConfig;
    @Mock ScopedConfigurationService globalConfig;
    @Mock WISPAService wispaService;
    @Mock Bundle bundle;
    @Mock BundleContext differentContext;
    @Mock InsightsService insightsService;
    @Mock MixpanelService mixpanelService;
    /**
     * Static mocks stay registered on the thread until closed, so both are opened in setUp and
     * closed in after.
     */
    private MockedStatic<ServiceUtils> serviceUtilsMockedStatic;
    private MockedStatic<EmergencyLocation> emergencyLocationMockedStatic;
    private final ServiceMap mServiceMap = new ServiceMap();

    @BeforeEach
    public void setUp()
    {
        // Registering the mocks here makes ServiceUtils lookups in the activator return them once
        // PrepareServiceUtils has built its static mock.
        mServiceMap.put(configService);
        mServiceMap.put(wispaService);
        mServiceMap.put(insightsService);
        serviceUtilsMockedStatic = PrepareServiceUtils.prepareMocks(mServiceMap);
        // MixpanelService is not in the service map, so its lookup is stubbed on the static mock
        // directly.
        serviceUtilsMockedStatic.when(() -> ServiceUtils.getService(any(), eq(MixpanelService.class)))
                .thenReturn(mixpanelService);
        lenient().when(configService.global()).thenReturn(globalConfig);
        lenient().when(configService.user()).thenReturn(userConfig);
        // start can walk the bundles in the context, so a single bundle with its own context is
        // supplied.
        lenient().when(context.getBundles()).thenReturn(
            ArrayUtils.toArray(bundle));
        lenient().when(bundle.getBundleContext()).thenReturn(differentContext);

        // Returns a fixed public IP so nothing reaches the network while the activator runs.
        emergencyLocationMockedStatic = mockStatic(EmergencyLocation.class);
        emergencyLocationMockedStatic
                .when(EmergencyLocation::getPublicIpAddress)
                .thenReturn("0.0.0.0");

        // Echoes the "Unknown" default for any string lookup, so string properties read during
        // these tests come back as unset.
        lenient().when(globalConfig.getString(anyString(), eq("Unknown"))).thenReturn("Unknown");
    }

    @AfterEach
    public void after()
    {
        // The activator keeps the config service statically, so it is cleared to stop one test's
        // mock from being used by the next.
        EULAActivator.mConfigService = null;
        serviceUtilsMockedStatic.close();
        emergencyLocationMockedStatic.close();
    }

    @Test
    public void testStartUpNoNewEula()
    {
        // Current versions 123 and 234 match the user's accepted 123 and 234, so there is no new
        // EULA to accept.
        when ( globalConfig.getInt(
            "net.java.dalvinix.communicator.plugin.eula.EULA_VERSION", -1))
            .thenReturn( 123);
        when ( globalConfig.getInt(
            "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1))
            .thenReturn(234);

        when ( userConfig.getInt(
            EULA_ACCEPTED_VER_PROP, -1))
            .thenReturn( 123);
        when ( userConfig.getInt(
            EXTRA_EULA_ACCEPTED_VER_PROP, -1))
            .thenReturn( 234);

        eulaActivator.start( context);

        // start must listen for changes to the extra EULA version so a new one pushed at runtime
        // is noticed; testEULAPropertyChange relies on this registration.
        verify( globalConfig).addPropertyChangeListener(
            "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER",
            eulaActivator);

        // With no new EULA, LATEST_EULA_ACCEPTED is set to true on start-up.
        verify( userConfig).setProperty( LATEST_EULA_ACCEPTED, true);
    }

    @Test
    public void testStartUpNewEulaNotYetAccepted()
    {
        when ( globalConfig.getInt(
                "net.java.dalvinix.communicator.plugin.eula.EULA_VERSION", -1))
            .thenReturn( 123);
        when ( globalConfig.getInt(
                "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1))
            .thenReturn(234);

        // Accepted 124 and 124 both differ from the current 123 and 234, so each document counts
        // as not accepted.
        when ( userConfig.getInt(
                EULA_ACCEPTED_VER_PROP, -1))
            .thenReturn( 124);
        when ( userConfig.getInt(
                EXTRA_EULA_ACCEPTED_VER_PROP, -1))
            .thenReturn( 124);

        eulaActivator.start( context);

      // The raw List class is the only class literal available for a generic list, so the captor
      // is built from it.
      ArgumentCaptor<List<LegalDocumentType>> legalDocumentTypesArgumentCaptor = ArgumentCaptor.forClass( List.class);

      verify(wispaService).notify(
          eq(WISPANamespace.BRANDING),eq(WISPAAction.DATA), legalDocumentTypesArgumentCaptor.capture());
      // Element 0 is the list from the first notify call; the test expects the app EULA first and
      // the carrier EULA second.
      List<List<LegalDocumentType>> legalDocumentTypes = legalDocumentTypesArgumentCaptor.getAllValues();

      verify( userConfig, times(1)).setProperty( LATEST_EULA_ACCEPTED, false);

      Assertions.assertEquals(LegalDocumentType.APP_EULA, legalDocumentTypes.get( 0).get(0));
      Assertions.assertEquals(LegalDocumentType.CARRIER_EULA, legalDocumentTypes.get( 0).get(1));

    }

    @Test
    public void testStartUpNewEulaNotYetAccepted_noUpdatedLegalDocs()
    {
        when ( globalConfig.getInt(
            "net.java.dalvinix.communicator.plugin.eula.EULA_VERSION", -1))
            .thenReturn( 123);
        when ( globalConfig.getInt(
            "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1))
            .thenReturn(234);

        // -1 is the same value getInt returns for a missing key, so this is a user who has never
        // accepted either document.
        when ( userConfig.getInt(
            EULA_ACCEPTED_VER_PROP, -1))
            .thenReturn(-1);
        when ( userConfig.getInt(
            EXTRA_EULA_ACCEPTED_VER_PROP, -1))
            .thenReturn(-1);

        eulaActivator.start( context);

        // The user has never accepted a EULA, so LATEST_EULA_ACCEPTED is false
        // and no updated legal documents are announced.
        verify( userConfig).setProperty( LATEST_EULA_ACCEPTED, false);
        verify(wispaService, never()).notify(eq(WISPANamespace.BRANDING),eq(WISPAAction.DATA),any());

    }

    @Test
    public void testEULAPropertyChange()
    {
        // Running the start-up test first registers the listener and sets the flag to true, giving
        // a known state before the change.
        testStartUpNoNewEula();

        PropertyChangeEvent event = new PropertyChangeEvent(
            this, "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", 234,235);

        // The stub is updated so that a re-read of the config inside propertyChange sees 235,
        // which matches the event's new value.
        when ( globalConfig.getInt(
            "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1))
            .thenReturn(235);

        eulaActivator.propertyChange( event);

        // The flag was true after start-up; a single write of false shows the newer extra version
        // made the accepted terms out of date.
        verify( userConfig).setProperty( LATEST_EULA_ACCEPTED, false);
    }

    @Test
    public void testAcceptNonAcceptedLegalDocuments()
    {
        when ( globalConfig.getInt(
            "net.java.dalvinix.communicator.plugin.eula.EULA_VERSION", -1))
            .thenReturn( 123);
        when ( globalConfig.getInt(
            "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1))
            .thenReturn(234);
        // With the last event time stubbed to now, the analytics step sends nothing, so only the
        // version writes are checked.
        when ( globalConfig.getLong(
            PROPERTY_LAST_MIXPANEL_EVENT_TIMESTAMP, 0))
            .thenReturn(System.currentTimeMillis());
        when ( userConfig.getInt(
            EULA_ACCEPTED_VER_PROP, -1))
            .thenReturn( -1);
        when ( userConfig.getInt(
            EXTRA_EULA_ACCEPTED_VER_PROP, -1))
            .thenReturn( -1);

        // acceptEULA is static and works through the config service from the ServiceUtils mock, so
        // no call to start is needed first.
        EULAActivator.acceptEULA( );

        verify( userConfig).setProperty( LATEST_EULA_ACCEPTED, true);
        // Accepting stores the current global versions, 123 and 234, as the user's accepted
        // versions, whatever was stored before.
        verify( userConfig).setProperty( EULA_ACCEPTED_VER_PROP, 123);
        verify( userConfig).setProperty( EXTRA_EULA_ACCEPTED_VER_PROP, 234);

    }

    @Test
    public void testAcceptUpdatedLegalDocuments()
    {
        when ( globalConfig.getInt(
            "net.java.dalvinix.communicator.plugin.eula.EULA_VERSION", -1))
            .thenReturn( 123);
        when ( globalConfig.getInt(
            "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1))
            .thenReturn(234);
        when ( globalConfig.getLong(
            PROPERTY_LAST_MIXPANEL_EVENT_TIMESTAMP, 0))
            .thenReturn(System.currentTimeMillis());
        // Older accepted versions, 122 and 233, represent a user accepting an updated EULA rather
        // than a first one.
        when ( userConfig.getInt(
            EULA_ACCEPTED_VER_PROP, -1))
            .thenReturn( 122);
        when ( userConfig.getInt(
            EXTRA_EULA_ACCEPTED_VER_PROP, -1))
            .thenReturn( 233);

        EULAActivator.acceptEULA( );

        verify( userConfig).setProperty( LATEST_EULA_ACCEPTED, true);
        verify( userConfig).setProperty( EULA_ACCEPTED_VER_PROP, 123);
        verify( userConfig).setProperty( EXTRA_EULA_ACCEPTED_VER_PROP, 234);

    }

    /**
     * No timestamp is stubbed, so getLong returns the mock default 0, placing the last event at
     * the epoch and making a new event due.
     */
    @Test
    public void testAnalyticsSentOnAcceptingEULA()
    {
        when ( globalConfig.getInt(
            "net.java.dalvinix.communicator.plugin.eula.EULA_VERSION", -1))
            .thenReturn( 123);
        when ( globalConfig.getInt(
            "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1))
            .thenReturn(234);

        when ( userConfig.getInt(
            EULA_ACCEPTED_VER_PROP, -1))
            .thenReturn( 122);
        when ( userConfig.getInt(
            EXTRA_EULA_ACCEPTED_VER_PROP, -1))
            .thenReturn( 233);
        // Returning true reports the event as logged to the activator.
        when ( mixpanelService.logEvent(
            eq(GLOBAL_ANALYTICS_EVENT_NAME),  any()))
            .thenReturn(true);

        EULAActivator.acceptEULA( );

        verify( mixpanelService).logEvent(
            eq(GLOBAL_ANALYTICS_EVENT_NAME), any());
        // After sending, the activator stores a new last-event time.
        verify( globalConfig).setProperty( eq(PROPERTY_LAST_MIXPANEL_EVENT_TIMESTAMP), anyLong());
    }

    @Test
    public void testAnalyticsNotSentRepeatedlyOnAcceptingEULA()
    {
        when ( globalConfig.getInt(
            "net.java.dalvinix.communicator.plugin.eula.EULA_VERSION", -1))
            .thenReturn( 123);
        when ( globalConfig.getInt(
            "net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1))
            .thenReturn(234);
        // A last-event time of now falls inside the throttle window, so a second event must not be
        // sent.
        when ( globalConfig.getLong(
            PROPERTY_LAST_MIXPANEL_EVENT_TIMESTAMP, 0))
            .thenReturn(System.currentTimeMillis());

        when ( userConfig.getInt(
            EULA_ACCEPTED_VER_PROP, -1))
            .thenReturn( 122);
        when ( userConfig.getInt(
            EXTRA_EULA_ACCEPTED_VER_PROP, -1))
            .thenReturn( 233);

        EULAActivator.acceptEULA( );

        // The last event was logged just now, so no new event is sent.
        verify( mixpanelService, never()).logEvent(
                eq(GLOBAL_ANALYTICS_EVENT_NAME), any());
        // With no event sent, the stored last-event time is also left unchanged.
        verify( globalConfig, never()).setProperty( eq(PROPERTY_LAST_MIXPANEL_EVENT_TIMESTAMP), anyLong());
    }
}
