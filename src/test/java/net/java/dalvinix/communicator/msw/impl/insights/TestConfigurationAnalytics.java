/*
 * Unit tests for ConfigurationAnalytics. Each test stubs the configuration reads and services that
 * the class reaches through static activators, then calls one raise...Analytic method. It then
 * captures the single InsightsEvent passed to the insights service's logEvent and compares its
 * event type, string properties and numeric metrics with expected maps. setUp installs static
 * mocks and builds a fresh ConfigurationAnalytics, and tearDown closes those mocks. Tests that
 * need ServiceUtils or ProtocolProviderServiceSipImpl statics open and close their own mocks.
 */
package net.java.dalvinix.communicator.msw.impl.insights;

import com.metaswitch.maxanalytics.event.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.java.dalvinix.communicator.impl.gui.main.ServiceType;
import net.java.dalvinix.communicator.impl.gui.main.UrlServiceTools;
import net.java.dalvinix.communicator.impl.protocol.sip.PrepareSipActivator;
import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.SipActivator;
import net.java.dalvinix.communicator.impl.protocol.sip.net.ProxyConnection;
import net.java.dalvinix.communicator.impl.unittest.PrepareProtocolProviderActivator;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactType;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestConfigurationAnalytics
{
    /**
     * Root configuration mock. setUp makes global() and user() return the two scoped mocks below,
     * so every scoped read a test stubs goes to one of them.
     */
    @Mock
    ConfigurationService mMockConfigService;
    @Mock
    ScopedConfigurationService mUserConfiguration;
    @Mock
    ScopedConfigurationService mGlobalConfiguration;

    /**
     * Returned by InsightsActivator.getInsightsService. captureAndVerifyLoggedEvent checks that
     * this mock received exactly one logEvent call.
     */
    @Mock
    InsightsServiceImpl mockInsightsService;

    @Mock
    GlobalDisplayDetailsService mockGlobalDisplayDetailService;

    /**
     * Returned by InsightsActivator.getCPCos. Tests stub getSubscribedMashups on it to return the
     * mashups mock declared next.
     */
    @Mock
    CPCos mockCPCos;

    @Mock
    CPCos.SubscribedMashups mockCPCosSubscribedMashups;

    /**
     * Returned by the mocked SIP provider's getConnection in the SIP test, where it supplies the
     * outbound proxy string.
     */
    @Mock
    ProxyConnection mockOutboundProxy;

    /**
     * JSON returned for the provisioning.cos.GROUP_INFO user setting in the SIP test. Its
     * SIPDomainName value is what the test expects under "Domain".
     */
    private static final String DEFAULT_GROUP_INFO = "[{\"data\":{\"LongDistanceCarrier\":{\"Value\":\"\"},\"PersistentProfile\":\"Test Line with BCM\",\"IntercomDialingCode\":\"#27052\",\"SubscriberTimezone\":{\"Value\":\"Europe/London\"},\"SubscriberType\":\"BusinessGroupLine\",\"CallAgentSignalingType\":\"SIP\",\"SIPDomainName\":\"sbc.testpbx.test.com\",\"MetaSwitchName\":\"testcfs\",\"IntraLATACarrier\":{\"Value\":\"\"},\"BusinessGroupName\":\"Test BG\",\"InternationalCarrier\":{\"Value\":\"\"},\"UseDNForIdentification\":true,\"Department\":\"Office Workers / Enfield Office\",\"AllowDirectDialing\":true,\"MaximumSimultaneousRegistrations\":{\"Value\":32},\"SIPAuthenticationRequired\":true,\"LineUsage\":\"Voice and fax\"},\"dataType\":\"Meta_Subscriber_BaseInformation\",\"objectIdentity\":{\"line\":\"2345551234\"}},{\"data\":{},\"dataType\":\"Meta_Subscriber_GroupMembershipsList\",\"objectIdentity\":{\"line\":\"2345551234\"}}]";

    @Mock
    CommPortalService mockCommPortalService;

    /**
     * Returned by the static UrlServiceTools.getUrlServiceTools stub. The PPS test uses it to
     * report the enabled CRM services.
     */
    @Mock
    UrlServiceTools mockUrlServiceTools;

    @Mock
    GlobalStatusService mockGlobalStatusService;

    @Mock
    MetaContactListService mockMetaContactListService;

    /**
     * The single meta contact in the contacts test. Its getContacts and isFavourite results drive
     * every expected count.
     */
    @Mock
    MetaContact metaContact;

    /**
     * Static mock handles are opened in setUp and closed in tearDown. Mockito binds a static mock
     * to the current thread, and opening a second mock of the same class there fails while the
     * first is still open.
     */
    private MockedStatic<InsightsActivator> insightsActivatorMockedStatic;
    private MockedStatic<SipActivator> sipActivatorMockedStatic;
    private MockedStatic<ProtocolProviderActivator> providerActivatorMockedStatic;
    private MockedStatic<UrlServiceTools> urlServiceToolsMockedStatic;

    /**
     * Rebuilt for every test, so no state from one analytic call can carry into another test.
     */
    private ConfigurationAnalytics configurationAnalytics;

    @Before
    public void setUp()
    {
        // Static methods of InsightsActivator that are not stubbed below return Mockito defaults,
        // such as null.
        insightsActivatorMockedStatic = Mockito.mockStatic(InsightsActivator.class);
        insightsActivatorMockedStatic.when(InsightsActivator::getConfigService).thenReturn(mMockConfigService);
        insightsActivatorMockedStatic.when(InsightsActivator::getInsightsService).thenReturn(mockInsightsService);
        insightsActivatorMockedStatic.when(InsightsActivator::getGlobalDisplayDetailsService).thenReturn(mockGlobalDisplayDetailService);
        insightsActivatorMockedStatic.when(InsightsActivator::getCPCos).thenReturn(mockCPCos);
        insightsActivatorMockedStatic.when(InsightsActivator::getCPService).thenReturn(mockCommPortalService);
        insightsActivatorMockedStatic.when(InsightsActivator::getMetaContactListService).thenReturn(mockMetaContactListService);

        // These two stubs must be in place before any helper runs. The helpers call global() or
        // user() inside Mockito.when, and need the scoped mock back so that the recorded call is
        // getString.
        Mockito.when(mMockConfigService.global()).thenReturn(mGlobalConfiguration);
        Mockito.when(mMockConfigService.user()).thenReturn(mUserConfiguration);

        // The map holding the configuration mock is handed to both prepare helpers. The handles
        // they return are kept so tearDown can close them.
        ServiceMap serviceMap = new ServiceMap();
        serviceMap.put(mMockConfigService);

        sipActivatorMockedStatic = PrepareSipActivator.prepareMocks(serviceMap);
        providerActivatorMockedStatic = PrepareProtocolProviderActivator.prepareMocks(serviceMap);

        // Prepare for UrlServiceTools calls
        urlServiceToolsMockedStatic = Mockito.mockStatic(UrlServiceTools.class);
        urlServiceToolsMockedStatic.when(UrlServiceTools::getUrlServiceTools).thenReturn(mockUrlServiceTools);

        // Constructed only after every static stub is registered, so any activator call made
        // during construction already resolves to the mocks.
        configurationAnalytics = new ConfigurationAnalytics();
    }

    @After
    public void tearDown()
    {
        // Closing each handle deregisters its static mock from this thread. Without this, the next
        // test's mockStatic call for the same class would fail.
        insightsActivatorMockedStatic.close();
        sipActivatorMockedStatic.close();
        providerActivatorMockedStatic.close();
        urlServiceToolsMockedStatic.close();
        configurationAnalytics = null;
    }

    @Test
    public void testRaiseUserConfigurationAnalytic()
    {
        // An ELC setting of "true" is the only stubbed input matching the expected "In BG with
        // ELC" value of "Yes".
        mockGetUserWithDefault("net.java.dalvinix.communicator.impl.protocol.commportal.ELC", "true");

        Mockito.when(mockCPCos.getSubscribedMashups()).thenReturn(mockCPCosSubscribedMashups);
        // The raw mashups text is expected verbatim as "Subscribed mashups". It has no Teams
        // entry, and the test expects "Teams in mashups" to be "No".
        Mockito.when(mockCPCosSubscribedMashups.getRawText()).thenReturn("AccessionDesktop[IM+GroupIM+SMS+CTD+CJ],AccessionMeeting");

        MockedStatic<ServiceUtils> serviceUtilsMockedStatic = Mockito.mockStatic(ServiceUtils.class);
        // Answers the callback form of getService synchronously with the display details mock. The
        // lookup therefore completes inside raiseUserConfigurationAnalytic, before the event is
        // checked.
        serviceUtilsMockedStatic.when(() -> ServiceUtils.getService(Mockito.any(), Mockito.eq(GlobalDisplayDetailsService.class), Mockito.any()))
                .thenAnswer(invocationOnMock -> {
                    // Argument index 2 is the ServiceCallback, the third parameter of getService.
                    ServiceUtils.ServiceCallback<GlobalDisplayDetailsService> callback = invocationOnMock.getArgument(2);
                    callback.onServiceRegistered(mockGlobalDisplayDetailService);
                    return null;
                });

        mockGetGlobalWithDefault("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME", "User");

        Mockito.when(mockGlobalDisplayDetailService.getGlobalDisplayName()).thenReturn("User");

        configurationAnalytics.raiseUserConfigurationAnalytic();

        // Map.ofEntries builds an immutable map, and equals compares entries regardless of order,
        // so any missing or extra property fails the check. Lookups not stubbed above fall through
        // to Mockito defaults, and the "No" values record what the analytic reports in that case.
        Map<String, String> properties = Map.ofEntries(
                Map.entry("User ID", "db7064a72a60becf"),
                Map.entry("Subscribed mashups", "AccessionDesktop[IM+GroupIM+SMS+CTD+CJ],AccessionMeeting"),
                Map.entry("In BG with ELC", "Yes"),
                Map.entry("E.164 dialing enabled", "No"),
                Map.entry("Fax allowed", "No"),
                Map.entry("Large BG", "No"),
                Map.entry(Setting.CALL_RATING_ENABLED.getValue$maxanalytics(), "No"),
                Map.entry("Teams in mashups", "No"),
                Map.entry("Teams linking enabled", "No")
        );

        captureAndVerifyLoggedEvent("Configuration - User", properties, null);

        // Closed after verification, so a later test can open its own ServiceUtils static mock on
        // this thread.
        serviceUtilsMockedStatic.close();
    }

    @Test
    public void testRaiseSipConfigurationAnalytic()
    {
        ProtocolProviderServiceSipImpl mockProvider = Mockito.mock(ProtocolProviderServiceSipImpl.class);
        AccountID mockAccountID = Mockito.mock(AccountID.class);
        MockedStatic<ProtocolProviderServiceSipImpl> sipMockedStatic =
                Mockito.mockStatic(ProtocolProviderServiceSipImpl.class);
        // Exactly one provider instance is returned, which is why "Outbound proxies" is expected
        // as a one-element list.
        sipMockedStatic.when(ProtocolProviderServiceSipImpl::getAllInstances)
                .thenReturn(Set.of(mockProvider));

        mockGetUserWithDefault("provisioning.cos.GROUP_INFO",
                DEFAULT_GROUP_INFO);

        Mockito.when(mockProvider.getConnection()).thenReturn(mockOutboundProxy);
        Mockito.when(mockOutboundProxy.getOutboundProxyString()).thenReturn("1.1.1.1:500/TLS");
        Mockito.when(mockProvider.getDefaultTransport()).thenReturn("TLS");
        Mockito.when(mockProvider.getAccountID()).thenReturn(mockAccountID);
        // The stub matches only a call passing key "KEEP_ALIVE" with default 25. That 25 is the
        // only numeric input here and matches the expected 25.0 "Register timeout" metric.
        Mockito.when(mockAccountID.getAccountPropertyInt("KEEP_ALIVE", 25)).thenReturn(25);

        // The prefix lookup passes false as its second argument, and only that exact call matches.
        // The three returned keys are then read one by one through the default-form getString
        // stubs that follow.
        Mockito.when(mUserConfiguration.getPropertyNamesByPrefix("net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRELESS", false))
                .thenReturn(
                        List.of(
                                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRELESS.SILK/16000",
                                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRELESS.SILK/8000",
                                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRELESS.H264/90000"
                        ));

        // Wi-Fi example: SILK/16000 is "12" while SILK/8000 and H264/90000 are "0". Only the first
        // appears in the expected "[.SILK/16000]", shown with the prefix up to the dot removed.
        mockGetUserWithDefault("net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRELESS.SILK/16000", "12");
        mockGetUserWithDefault("net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRELESS.SILK/8000", "0");
        mockGetUserWithDefault("net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRELESS.H264/90000", "0");


        Mockito.when(mUserConfiguration.getPropertyNamesByPrefix("net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRED", false))
                .thenReturn(
                        List.of(
                                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRED.SILK/16000",
                                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRED.SILK/8000",
                                "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRED.H264/90000"
                        ));

        // All three wired codecs are "12", so all three are expected, in the order the key list
        // returned them.
        mockGetUserWithDefault("net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRED.SILK/16000", "12");
        mockGetUserWithDefault("net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRED.SILK/8000", "12");
        mockGetUserWithDefault("net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration.WIRED.H264/90000", "12");

        configurationAnalytics.raiseSipConfigurationAnalytic();

        // Closed here so the static mock does not stay registered for later tests.
        sipMockedStatic.close();

        // "Add security X headers" and "SRTP enabled" have no stubs here, so their "No" values
        // reflect the unstubbed defaults.
        Map<String, String> properties = Map.ofEntries(
                Map.entry("Domain", "sbc.testpbx.test.com"),
                Map.entry("Outbound proxies", "[1.1.1.1:500/TLS]"),
                Map.entry("WiFi codecs", "[.SILK/16000]"),
                Map.entry("Wired codecs", "[.SILK/16000, .SILK/8000, .H264/90000]"),
                Map.entry("Add security X headers", "No"),
                Map.entry("SIP transport", "TLS"),
                Map.entry("SRTP enabled", "No")
        );

        Map<String, Double> metrics = Map.of("Register timeout", 25.0);

        captureAndVerifyLoggedEvent("Configuration - SIP", properties, metrics);
    }

    @Test
    public void testRaiseServiceProviderConfigurationAnalytic()
    {
        mockGetGlobalWithDefault("net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME", "Service Provider");
        // The CommPortal URL from user configuration is expected as "Host".
        mockGetUserWithDefault("net.java.dalvinix.communicator.impl.commportal.URL", "https://service.provider.co.uk");

        // The service URL is stubbed to just a scheme. The expected "Cust" value for this input is
        // an empty string.
        Mockito.when(mockCommPortalService.getUrl()).thenReturn("https://");

        configurationAnalytics.raiseServiceProviderConfigurationAnalytic();

        Map<String, String> properties = Map.ofEntries(
                Map.entry("Service provider", "Service Provider"),
                Map.entry("Host", "https://service.provider.co.uk"),
                Map.entry("Cust", "")
        );

        captureAndVerifyLoggedEvent("Configuration - Service provider", properties, null);
    }

    @Test
    public void testRaisePpsConfigurationAnalytic()
    {
        // The refresh URL is expected unchanged as "Refresh URL".
        mockGetUserWithDefault("net.java.dalvinix.communicator.plugin.provisioning.CONFIG_UPDATE_URL",
                "https://service.provider.co.uk/update?props");

        // The semicolon-separated numbers are expected as a list in the same order: "[911, 112,
        // 999]".
        mockGetUserWithDefault("net.java.dalvinix.communicator.service.commportal.emergencylocation.NUMBERS_REQUIRING_LOCATION_INFO",
                "911;112;999");

        // Stubbed through the one-argument getString rather than the "Unknown" helper, because the
        // two overloads are matched separately.
        Mockito.when(mUserConfiguration.getString("net.java.dalvinix.communicator.im.IM_DOMAIN")).thenReturn("im.domain.example");

        // An empty anonymous Vector subclass gives zero enabled CRM services, expected as the 0.0
        // "CRM services" metric.
        Mockito.when(mockUrlServiceTools.getAllEnabledServices(ServiceType.CRM)).thenReturn(
                new Vector<UrlServiceTools.UrlService>(){});

        MockedStatic<ServiceUtils> serviceUtilsMockedStatic = Mockito.mockStatic(ServiceUtils.class);
        // Same synchronous callback pattern as the user test, this time delivering the
        // GlobalStatusService mock.
        serviceUtilsMockedStatic.when(() -> ServiceUtils.getService(Mockito.any(), Mockito.eq(GlobalStatusService.class), Mockito.any()))
                .thenAnswer(invocationOnMock -> {
                    ServiceUtils.ServiceCallback<GlobalStatusService> callback = invocationOnMock.getArgument(2);
                    callback.onServiceRegistered(mockGlobalStatusService);
                    return null;
                });

        configurationAnalytics.raisePpsConfigurationAnalytic();

        Map<String, String> properties = Map.ofEntries(
                Map.entry("Refresh URL", "https://service.provider.co.uk/update?props"),
                Map.entry("CommPortal provisioning method", "No"),
                Map.entry("IM domain", "im.domain.example"),
                Map.entry("Enforce IM domain", "No"),
                Map.entry("SAS analytics enabled", "No"),
                Map.entry("Meetings require password by default", "Unknown"),
                Map.entry("Native numbers", "[911, 112, 999]")
        );

        // Unlike the tests that pass null, this event must carry a metrics map, with exactly this
        // one entry.
        Map<String, Double> metrics = Map.ofEntries(
                Map.entry("CRM services", 0.0)
        );

        captureAndVerifyLoggedEvent("Configuration - PPS", properties, metrics);

        serviceUtilsMockedStatic.close();
    }

    @Test
    public void testRaiseLocalConfigurationAnalytic()
    {
        // The boolean read must use the default false to match this stub, which returns true and
        // gives "Analytics enabled" the value "Yes".
        Mockito.when(mUserConfiguration.getBoolean("net.java.dalvinix.communicator.impl.analytics.ENABLED", false))
                        .thenReturn(true);

        mockGetUserWithDefault("net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony.preferredProvider",
                "SIP");

        // The configured caller ID text is expected verbatim as "Outgoing caller ID".
        mockGetUserWithDefault("provisioning.cos.CONFIG_CALLER_ID_FOR_OUTBOUND_CALLS",
                "Configured Calling Party Number");

        configurationAnalytics.raiseLocalConfigurationAnalytic();

        Map<String, String> properties = Map.ofEntries(
                Map.entry("Analytics enabled", "Yes"),
                Map.entry("Outgoing CTD with", "SIP"),
                Map.entry("Outgoing caller ID", "Configured Calling Party Number")
        );

        captureAndVerifyLoggedEvent("Configuration - Local", properties, null);
    }

    @Test
    public void testRaiseCdapConfigurationAnalytic()
    {
        Mockito.when(mGlobalConfiguration.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn("https://is.cdap");

        mockGetGlobalWithDefault("net.java.dalvinix.communicator.plugin.cdap.version_number", "1111");

        mockGetGlobalWithDefault("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", "0.0.0");

        Mockito.when(mockCPCos.getSubscribedMashups()).thenReturn(mockCPCosSubscribedMashups);
        // isVoipAllowed returning true is the input behind the expected "VoIP allowed" value of
        // "Yes".
        Mockito.when(mockCPCosSubscribedMashups.isVoipAllowed()).thenReturn(true);

        mockGetGlobalWithDefault("net.java.dalvinix.communicator.plugin.provisioning.URL",
                "https://service.provider.co.uk/login?props");

        mockGetGlobalWithDefault("net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME", "Service Provider");

        mockGetGlobalWithDefault("net.java.dalvinix.communicator.UPDATE_LINK",
                "https://artifacts.example/test-clients/Desktop/Main/ucdVersion.txt");

        mockGetGlobalWithDefault("net.java.dalvinix.communicator.plugin.cdap.URL", "https://access.example/");

        configurationAnalytics.raiseCdapConfigurationAnalytic();

        Map<String, String> properties = Map.ofEntries(
                Map.entry("Branding revision", "1111"),
                Map.entry("EULA revision", "0.0.0"),
                Map.entry("Followup email enabled", "No"),
                Map.entry("VoIP allowed", "Yes"),
                Map.entry("Meeting dial out enabled", "No"),
                Map.entry("Service provider name", "Service Provider"),
                Map.entry("Provisioning URL", "https://service.provider.co.uk/login?props"),
                Map.entry("Upgrade URL", "https://artifacts.example/test-clients/Desktop/Main/ucdVersion.txt"),
                Map.entry("Access URL", "https://access.example/")
        );

        captureAndVerifyLoggedEvent("Configuration - CDAP", properties, null);
    }

    @Test
    public void testRaiseAppConfigurationAnalytic()
    {
        // global() already returns mGlobalConfiguration, so this stubs the same mock that the
        // global helper uses.
        Mockito.when(mMockConfigService.global().getString("net.java.dalvinix.communicator.plugin.cdap.URL"))
                .thenReturn("https://is.cdap");

        mockGetGlobalWithDefault("net.java.dalvinix.communicator.plugin.analytics.branding", "accession-dev");

        configurationAnalytics.raiseAppConfigurationAnalytic();

        // The "git sha" value is not stubbed anywhere in this test. "CDAP" is "Yes" alongside the
        // stubbed CDAP URL, and "Branding" comes from the stub above.
        Map<String, String> properties = Map.ofEntries(
                Map.entry("git sha", "c2a49ec3"),
                Map.entry("CDAP", "Yes"),
                Map.entry("Branding", "accession-dev")
        );

        captureAndVerifyLoggedEvent("Configuration - App", properties, null);
    }

    @Test
    public void testRaiseContactsConfigurationAnalytics()
    {
        List<MetaContact> metaContactList = new ArrayList<>();
        List<Contact> contactList = new ArrayList<>();

        // Five contacts with five distinct ContactType values, one per counted category, so each
        // expected count is 1.
        Contact bgContact = Mockito.mock(Contact.class);
        Contact bgShortCodeContact = Mockito.mock(Contact.class);
        Contact cpContact = Mockito.mock(Contact.class);
        Contact nativeContact = Mockito.mock(Contact.class);
        Contact imContact = Mockito.mock(Contact.class);

        Mockito.when(bgContact.getContactType()).thenReturn(ContactType.BG_CONTACT);
        Mockito.when(bgShortCodeContact.getContactType()).thenReturn(ContactType.BG_SHORT_CODE);
        Mockito.when(cpContact.getContactType()).thenReturn(ContactType.COMMPORTAL);
        Mockito.when(nativeContact.getContactType()).thenReturn(ContactType.NATIVE_MAC);
        Mockito.when(imContact.getContactType()).thenReturn(ContactType.JABBER);

        metaContactList.add(metaContact);
        contactList.add(bgContact);
        contactList.add(bgShortCodeContact);
        contactList.add(cpContact);
        contactList.add(nativeContact);
        contactList.add(imContact);

        Mockito.when(mockMetaContactListService.getDisplayableContactList()).thenReturn(metaContactList);
        // An Iterator can be walked only once, so consecutive stubs give each getContacts call its
        // own iterator over a copy. Mockito repeats the last value for any call beyond the fifth,
        // and that last value is an already-used iterator.
        Mockito.when(metaContact.getContacts()).thenReturn(List.copyOf(contactList).iterator(),
                                                                        List.copyOf(contactList).iterator(),
                                                                        List.copyOf(contactList).iterator(),
                                                                        List.copyOf(contactList).iterator(),
                                                                        contactList.iterator());

        // One meta contact marked as a favourite gives the expected "Number of favorites" of 1.
        Mockito.when(metaContact.isFavourite()).thenReturn(true);

        configurationAnalytics.raiseContactsConfigurationAnalytics();

        Map<String, String> properties = Map.ofEntries(
                Map.entry("Number of CP contacts", String.valueOf(1)),
                Map.entry("Number of IM contacts", String.valueOf(1)),
                Map.entry("Number of Native contacts", String.valueOf(1)),
                Map.entry("Number of BG on switch contacts", String.valueOf(1)),
                Map.entry("Number of BG off switch contacts", String.valueOf(1)),
                Map.entry("Number of favorites", String.valueOf(1))
        );

        captureAndVerifyLoggedEvent("Configuration - Contacts", properties, null);
    }

    /**
     * Stubs only the two-argument getString with the default "Unknown" on the global scope. Reads
     * using another default or the one-argument form do not match and return null.
     */
    private void mockGetGlobalWithDefault(String property, String result)
    {
        Mockito.when(mMockConfigService.global().getString(property, "Unknown")).thenReturn(result);
    }

    /**
     * User-scope counterpart of the helper above, with the same rule that the default must be
     * exactly "Unknown".
     */
    private void mockGetUserWithDefault(String property, String result)
    {
        Mockito.when(mMockConfigService.user().getString(property, "Unknown")).thenReturn(result);
    }

    /**
     * Passing null as the expected metrics requires the event's getMetrics to return null, not an
     * empty map.
     */
    private void captureAndVerifyLoggedEvent(String expectedEventName,
                                             Map<String, String> expectedProperties,
                                             Map<String, Double> expectedMetrics)
    {
        ArgumentCaptor<InsightsEvent> capturedEvent = ArgumentCaptor.forClass(InsightsEvent.class);
        // verify uses times(1) by default, so the test fails if logEvent was never called or was
        // called more than once.
        Mockito.verify(mockInsightsService).logEvent(capturedEvent.capture());
        Assert.assertEquals(expectedEventName, capturedEvent.getValue().getEventType());
        Assert.assertEquals(expectedProperties, capturedEvent.getValue().getProperties());
        Assert.assertEquals(expectedMetrics, capturedEvent.getValue().getMetrics());
    }
}
