package net.java.dalvinix.communicator.impl.commportal.emergencylocation;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.emptyArray;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.isEmptyOrNullString;
import static org.hamcrest.Matchers.isEmptyString;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.commportal.InternalCommPortalService;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.protocol.emergencylocation.EmergencyCallContext;
import net.java.dalvinix.communicator.service.protocol.emergencylocation.LocationAddress;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;
import org.jitsi.util.xml.XMLUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.w3c.dom.Document;

@ExtendWith(MockitoExtension.class)
public class TestLocationProcessing
{

    private static final Logger logger = Logger.getLogger(TestLocationProcessing.class);

    @Mock
    NetworkAddressManagerService networkService;

    @Mock
    ConfigurationService configService;

    @Mock
    ScopedConfigurationService scopedConfigurationService;

    @Mock
    ThreadingService threadingService;

    @Mock
    InternalCommPortalService mockInternalCommPortalService;

    @Mock
    ResourceManagementService mockResourceManagementService;

    @Mock
    AnalyticsService mockAnalyticsService;

    // Variables for internal use only
    private JsonObject si;

    private String siString;

    /**
     * Contains spaces and a '/', so it parses as neither an IP address nor a subnet; the
     * normalizers return such input unchanged.
     */
    private final String nonsenseAddress = "this is not / a valid address";

    private MockedStatic<CommPortalActivator> commPortalActivatorMockedStatic;

    private MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;

    private MockedStatic<UtilActivator> utilActivatorMockedStatic;

    /**
     * Helper method to surround pairs of elements with double quotes
     * @return name and value string wrapped in doublequotes and colon separated
     */
    private String p(String name, String value) {
        // Values are not escaped, so a name or value containing '"' or '\' would produce invalid
        // JSON.
        return q(name) + ":" + q(value);
    }

    private String q(String identifier) {
        return "\"" + identifier + "\"";
    }

    @BeforeEach
    public void setUp()
    {
        // Hasher holds its salt in static state; a fixed salt is set before each test and reset in
        // tearDown, so the value does not carry into other tests.
        Hasher.setSalt("1234567890");

        // Every static mock opened here is closed in tearDown. Mockito refuses a second mockStatic
        // of the same class on a thread while one is still open, so an unclosed mock breaks the
        // next test.
        commPortalActivatorMockedStatic = Mockito.mockStatic(CommPortalActivator.class);
        commPortalActivatorMockedStatic
            .when(CommPortalActivator::getNetworkService)
            .thenReturn(networkService);
        commPortalActivatorMockedStatic
            .when(CommPortalActivator::getConfigService)
            .thenReturn(configService);
        commPortalActivatorMockedStatic
            .when(CommPortalActivator::getThreadingService)
            .thenReturn(threadingService);

        // Lenient because not every test reads these values, and MockitoExtension's strict stubs
        // would otherwise fail a test that leaves a stub unused.
        Mockito.lenient().when(configService.global()).thenReturn(scopedConfigurationService);
        // 60*60*24*1000 = 86,400,000 ms, one day. The stub only answers a call with exactly this
        // key and this default.
        Mockito.lenient()
            .when(scopedConfigurationService.getLong("net.java.dalvinix.communicator.impl.commportal.emergencylocation.REFRESH_DELAY", 60*60*24*1000))
            .thenReturn((long) (60*60*24*1000));

        utilActivatorMockedStatic = Mockito.mockStatic(UtilActivator.class);
        utilActivatorMockedStatic
            .when(UtilActivator::getResources)
            .thenReturn(mockResourceManagementService);
        utilActivatorMockedStatic
            .when(UtilActivator::getConfigurationService)
            .thenReturn(configService);

        // No stubs are added, so every static method of ConfigurationUtils returns Mockito's
        // defaults (null, false, 0) while the mock is open.
        configurationUtilsMockedStatic = Mockito.mockStatic(ConfigurationUtils.class);

        // Ensure all runnables on threads are executed right away in the test method
        Mockito.lenient().doAnswer(invocationOnMock -> {
                ((Runnable) invocationOnMock.getArgument(1)).run();
                return null;
            }).when(threadingService).submit(Mockito.anyString(), (Runnable) Mockito.any());

        try {
            siString = "[" +
                    '{' +
                    q("data") + ':' +
                    "{ " +
                    q("EmergencyLocation") + " : [ " +
                    // BSSID Location A
                    "{ " +
                    p("BSSID", "00:11:22:aa:bB:CC") + ", " +
                    q("CivicAddress") + ": " +
                    "{ " +
                    "\"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 2\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" " +
                    "}" +
                    "}" +
                    ',' +
                    // IP A
                    "{ " +
                    p("PublicIP", "176.246.60.200") + ", " +
                    p("InternalSubnet", "129.168.0.42/24") + ", " +
                    q("CivicAddress") + ": " +
                    "{ " +
                    "\"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" " +
                    "}" +
                    "}" +
                    ',' +
                    // IP B
                    "{ " +
                    p("PublicIP", "176.246.60.201") + ", " +
                    p("InternalSubnet", "129.168.0.84/24") + ", " +
                    q("CivicAddress") + ": " +
                    "{ " +
                    "\"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" " +
                    "}" +
                    "}" +
                    ',' +
                    // IP V6
                    "{ " +
                    p("PublicIP", "bb99::1:2:3") + ", " +
                    p("InternalSubnet", "aa99::/64") + ", " +
                    q("CivicAddress") + ": " +
                    "{ " +
                    "\"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 99\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" " +
                    "}" +
                    "}" +
                    ',' +
                    // overlapping IP subnets
                    "{ " +
                    p("PublicIP", "176.246.60.200") + ", " +
                    p("InternalSubnet", "129.168.0.0/24") + ", " +
                    q("CivicAddress") + ": " +
                    "{ " +
                    "\"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" " +
                    "}" +
                    "}" +
                    "]" +
                    "} " +
                    "}" +
                    ']';
            // The location object sits at [0].data; only that inner object is kept and passed to
            // LocationMapping. If parsing fails, si stays null.
            JsonArray siFull = new Gson().fromJson(siString, JsonArray.class);
            si = siFull.get(0).getAsJsonObject().getAsJsonObject("data");
        } catch (JsonSyntaxException e) {
            logger.error("Unable to parse location mapping", e);
        }
    }

    @AfterEach
    public void tearDown()
    {
        // Mirrors the salt set in setUp.
        Hasher.setSalt("");

        // necessary to close static mocks
        utilActivatorMockedStatic.close();
        configurationUtilsMockedStatic.close();
        commPortalActivatorMockedStatic.close();
    }

    @Test
    public void testBssidLookup() {
        LocationMapping mapping = new LocationMapping(si);

        // The mapping variable is a parsed version of "si" that contains particular values for BSSID and IP mappings --
        // those are done by value, not reference. To test a different value we have to modify a copy
        String bssid = "00:11:22:Aa:bB:cC"; // mixed case - the setup is all lower-case

        // See that bssid mapped to first location
        LocationAddress location = mapping.find(bssid);
        Assertions.assertNotNull(location);

        // Also make sure uppercase and lowercase versions of the same bssid match to the same value
        assertThat(location, equalTo(mapping.find(bssid.toLowerCase(Locale.ROOT))));
        assertThat(location, equalTo(mapping.find(bssid.toUpperCase(Locale.ROOT))));

        // Test that once we lose the correct bssid, the lookup fails
        bssid = bssid.replace("0", "f");
        location = mapping.find(bssid);
        Assertions.assertNull(location);
    }

    @Test
    public void testMaskCreation() {
        // Prepare 4-byte and 16-byte addresses
        int legit4 = 0;
        int legit16 = 0;
        try {
            InetAddress noBits = InetAddress.getByName("0.0.0.0");
            // getAddress() is 4 bytes for IPv4 and 16 bytes for IPv6; those lengths drive the mask
            // sizes below.
            legit4 = noBits.getAddress().length;

            noBits = InetAddress.getByName("::");
            legit16 = noBits.getAddress().length;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        // Ensure the two lengths are different or the tests below wouldn't be valid
        assertThat(legit16, not(equalTo(legit4)));

        // Begin mask tests for ipv4 length
        assertThat(EmergencyLocation.maskForPrefixSize(legit4, 0), equalTo(new byte[] {0b0, 0b0, 0b0, 0b0}));
        assertThat(EmergencyLocation.maskForPrefixSize(legit4, 1), equalTo(new byte[] {(byte) 0b10000000, 0b0, 0b0, 0b0}));
        assertThat(EmergencyLocation.maskForPrefixSize(legit4, 8), equalTo(new byte[] {(byte) 0b11111111, 0b0, 0b0, 0b0}));
        // Prefix 10 fills the first byte (8 bits) and sets the top 2 bits of the second byte,
        // giving 11111111 11000000 0 0.
        assertThat(EmergencyLocation.maskForPrefixSize(legit4, 10), equalTo(new byte[] {(byte) 0b11111111, (byte) 0b11000000, 0b0, 0b0}));
        // Prefix 15 leaves only the lowest bit of the second byte clear.
        assertThat(EmergencyLocation.maskForPrefixSize(legit4, 15), equalTo(new byte[] {(byte) 0b11111111, (byte) 0b11111110, 0b0, 0b0}));
        assertThat(EmergencyLocation.maskForPrefixSize(legit4, 16), equalTo(new byte[] {(byte) 0b11111111, (byte) 0b11111111, 0b0, 0b0}));
        assertThat(EmergencyLocation.maskForPrefixSize(legit4, 24), equalTo(new byte[] {(byte) 0b11111111, (byte) 0b11111111, (byte) 0b11111111, 0b0}));
        assertThat(EmergencyLocation.maskForPrefixSize(legit4, 32), equalTo(new byte[] {(byte) 0b11111111, (byte) 0b11111111, (byte) 0b11111111, (byte) 0b11111111}));

        // Begin mask tests for ipv6 length
        assertThat(EmergencyLocation.maskForPrefixSize(legit16, 0), equalTo(new byte[] {0b0, 0b0, 0b0, 0b0,0b0, 0b0, 0b0, 0b0,0b0, 0b0, 0b0, 0b0,0b0, 0b0, 0b0, 0b0}));
        assertThat(EmergencyLocation.maskForPrefixSize(legit16, 1), equalTo(new byte[] {(byte) 0b10000000, 0b0, 0b0, 0b0,0b0, 0b0, 0b0, 0b0,0b0, 0b0, 0b0, 0b0,0b0, 0b0, 0b0, 0b0}));
        assertThat(EmergencyLocation.maskForPrefixSize(legit16, 8), equalTo(new byte[] {(byte) 0b11111111, 0b0, 0b0, 0b0,0b0, 0b0, 0b0, 0b0,0b0, 0b0, 0b0, 0b0,0b0, 0b0, 0b0, 0b0}));
        assertThat(EmergencyLocation.maskForPrefixSize(legit16, 32), equalTo(new byte[] {(byte) 0b11111111, (byte) 0b11111111, (byte) 0b11111111, (byte) 0b11111111,0b0, 0b0, 0b0, 0b0,0b0, 0b0, 0b0, 0b0,0b0, 0b0, 0b0, 0b0}));
        // In the 16-byte case, prefix 40 fills exactly five bytes and leaves the remaining eleven
        // as zero.
        assertThat(EmergencyLocation.maskForPrefixSize(legit16, 40), equalTo(new byte[] {(byte) 0b11111111, (byte) 0b11111111, (byte) 0b11111111, (byte) 0b11111111,(byte) 0b11111111, 0b0, 0b0, 0b0,0b0, 0b0, 0b0, 0b0,0b0, 0b0, 0b0, 0b0}));
    }

    @Test
    public void testIpLookup() {
        LocationMapping mapping = new LocationMapping(si);

        // See that we can find an ip that matches the subnet
        assertThat(mapping.findSubnetsForIp("129.168.0.0").get(0), equalTo("129.168.0.0/24"));
        assertThat(mapping.findSubnetsForIp("129.168.0.0"), hasSize(1));
        assertThat(mapping.findSubnetsForIp("129.168.0.99").get(0), equalTo("129.168.0.0/24"));
        assertThat(mapping.findSubnetsForIp("129.168.0.99"), hasSize(1));

        // See that we don't find a non-matching ip
        assertThat(mapping.findSubnetsForIp("199.168.0.99"), hasSize(0));

        // See that nonsense input doesn't throw
        assertThat(mapping.findSubnetsForIp(nonsenseAddress), hasSize(0));

        // See that IPv6 works
        assertThat(mapping.findSubnetsForIp("aa99::0").get(0), equalTo(EmergencyLocation.normalizeSubnetAddress("aa99::0/64")));
        assertThat(mapping.findSubnetsForIp("aa99::9abc").get(0), equalTo(EmergencyLocation.normalizeSubnetAddress("aa99::0/64")));
        // The first group of 128::0 is 0x0128, not 0xaa99, so it is outside aa99::/64.
        assertThat(mapping.findSubnetsForIp("128::0"), hasSize(0));

        // See that null input doesn't throw
        assertThat(mapping.findSubnetsForIp((String) null), hasSize(0));
        assertThat(mapping.findSubnetsForIp((InetAddress) null), hasSize(0));
    }

    @Test
    public void testEmptyMapping() {
        // Create the mapping
        String emptyData = "{ }";
        // "{ }" has no EmergencyLocation key at all, which must still give an empty mapping rather
        // than an exception.
        LocationMapping mapping = new LocationMapping(parseJsonString(emptyData));

        assertTrue(mapping.isEmpty(), "Mapping created with no locations isEmpty()");
    }

    @Test
    public void testFullLocationMappingIsNonEmpty() {
        // Create the mapping
        LocationMapping mapping = new LocationMapping(si);

        assertFalse(mapping.isEmpty(), "Mapping with data is not empty");
    }

    @Test
    public void testBSSIDLocationMappingIsNonEmpty() {
        // Create the mapping
        String bssidOnly = "{ " +
                                q("EmergencyLocation") + " : [ " +
                                    // BSSID Location A
                                    "{ " +
                                        p("BSSID", "00:11:22:aa:bB:CC") + ", " +
                                        q("CivicAddress") + ": " +
                                            "{ " +
                                                "\"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 2\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" " +
                                            "}" +
                                    "}" +
                                "]" +
                            "}";
        LocationMapping mapping = new LocationMapping(parseJsonString(bssidOnly));

        assertFalse(mapping.isEmpty(), "Mapping created with BSSID data only is not empty");
    }

    @Test
    public void testIPLocationMappingIsNonEmpty() {
        // Create the mapping
        String ipOnly = "{ " +
                            q("EmergencyLocation") + " : [ " +
                                // IP A
                                "{ " +
                                    p("PublicIP", "176.246.60.200") + ", " +
                                    p("InternalSubnet", "129.168.0.0/24") + ", " +
                                    q("CivicAddress") + ": " +
                                        "{ " +
                                            "\"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" " +
                                        "}" +
                                "}" +
                            "]" +
                        "}";
        LocationMapping mapping = new LocationMapping(parseJsonString(ipOnly));

        assertFalse(mapping.isEmpty(), "Mapping created with IP data only is not empty");
    }

    @Test
    public void testLocationAddressClass() {
        // Test empty location address object
        LocationAddress emptyLocation = new LocationAddress(new JsonObject());
        assertThat(emptyLocation, equalTo(emptyLocation));

        // Test locations with data
        // We need to first split our data into separate location addresses
        JsonArray locations = (JsonArray) si.get("EmergencyLocation");

        // Entries 0 and 1 differ only in LOC ("FLOOR 2" against "FLOOR 3"), so equals and hashCode
        // must take LOC into account for the checks below to hold.
        LocationAddress location1 = new LocationAddress(locations.get(0).getAsJsonObject().getAsJsonObject("CivicAddress"));
        LocationAddress location2 = new LocationAddress(locations.get(1).getAsJsonObject().getAsJsonObject("CivicAddress"));

        // Test that location address objects are equal to themselves
        assertThat(location1, equalTo(location1));
        assertThat(location2, equalTo(location2));

        // Test that location address objects are not equal to each other
        assertThat(location1, not(equalTo(location2)));

        // Test that location address objects are not equal to null
        assertThat(location1, not(equalTo(null)));

        // Test that hashCodes are different
        assertThat(location1.hashCode(), not(equalTo(location2.hashCode())));

        try {
            Document doc1 = XMLUtils.createDocument();
            doc1.appendChild(location1.getXmlElement(doc1));
            Document doc2 = XMLUtils.createDocument();
            doc2.appendChild(location2.getXmlElement(doc2));
            // The serialized XML of the two addresses must differ, again only through the LOC
            // value.
            assertThat(XMLUtils.createXml(doc1), not(equalTo(XMLUtils.createXml(doc2))));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Test
    public void testNormalization() {
        // Test that IPv4 addresses are normalized
        assertThat("128.0.0.0",equalTo(EmergencyLocation.normalizeIpAddress("128.00.000.0000")));

        // Test that IPv4 subnets are normalized
        assertThat("99.0.0.0/24",equalTo(EmergencyLocation.normalizeSubnetAddress("99.00.000.0000/24")));

        // Test that IPv4 addresses and subnets need not be normalized
        assertThat("128.0.0.0",equalTo(EmergencyLocation.normalizeIpAddress("128.0.0.0")));
        assertThat("99.0.0.0/24",equalTo(EmergencyLocation.normalizeSubnetAddress("99.0.0.0/24")));

        // Test that IPv4 subnets throwaway host values
        assertThat("99.0.0.0/24",equalTo(EmergencyLocation.normalizeSubnetAddress("99.0.0.123/24")));

        // Test that IPv6 addresses are normalized
        assertThat("0:0:0:0:0:0:0:1",equalTo(EmergencyLocation.normalizeIpAddress("::1")));

        // Test that IPv6 subnets are normalized (no compressing '::' allowed before '/')
        assertThat("99:0:0:0:0:0:0:0/24",equalTo(EmergencyLocation.normalizeSubnetAddress("99::/24")));

        // Test that IPv6 addresses need not be normalized
        assertThat("0:0:0:0:0:0:0:1",equalTo(EmergencyLocation.normalizeIpAddress("0:0:0:0:0:0:0:1")));

        // Test that IPv6 subnets throwaway host values
        assertThat("aa99:0:0:0:0:0:0:0/64",equalTo(EmergencyLocation.normalizeSubnetAddress("aa99:0:0:0:0:0:0:0/64")));
        // A /64 prefix keeps the first four groups, so the trailing 0:1:2:3 becomes 0:0:0:0.
        assertThat("aa99:0:0:0:0:0:0:0/64",equalTo(EmergencyLocation.normalizeSubnetAddress("aa99:0:0:0:0:1:2:3/64")));

        //Test we get standard uppercase BSSID
        assertThat("12:AB:CD:EF:FE:DC:BA:12", equalTo(EmergencyLocation.normalizeBssid("12:AB:CD:EF:fe:dc:ba:12")));

        // Test that addresses are returned as-is if they're presented as non-IPv4 or IPv6
        assertThat(nonsenseAddress, equalTo(EmergencyLocation.normalizeIpAddress(nonsenseAddress)));
        assertThat(nonsenseAddress, equalTo(EmergencyLocation.normalizeSubnetAddress(nonsenseAddress)));
    }

    @Test
    public void testIPPairingClass() {
        // Test IP pairings with the same IP and different values
        IPPairing pair = new IPPairing("128.0.0.0", "1");
        IPPairing pair2 = new IPPairing("128.0.0.0", "2");

        // Test toString has data in it
        String asString = pair.toString();
        assertThat(asString, not(equalTo(null)));
        assertThat(asString.length(), not(equalTo(0)));

        // Tests equality to self
        assertThat(pair, equalTo(pair));
        assertThat(pair2, equalTo(pair2));

        // Tests that pairings with different values are not equal
        assertThat(pair, not(equalTo(pair2)));

        // Test that IP pairings are not equal to null
        assertThat(pair, not(equalTo(null)));
    }

    @Test
    public void testEmergencyLocationsDataHandler() {
        final Object callbackCalled = new Object();
        EmergencyLocationsDataHandler handler = new EmergencyLocationsDataHandler(mockInternalCommPortalService, new DataReadyCallback<EmergencyLocationsDataHandler>()
        {
            @Override
            public void dataReceived(EmergencyLocationsDataHandler handler, Object data)
            {
                LocationMapping locationMapping = handler.getLocationMapping();
                // The data passed to the callback is the same mapping the handler exposes.
                assertThat(locationMapping, equalTo(data));
                assertNotNull(locationMapping);
                // siString has both a BSSID entry and IP entries, so neither count may be zero.
                assertNotEquals(0, locationMapping.bssidCount());
                assertNotEquals(0, locationMapping.ipMapCount());

                synchronized(callbackCalled)
                {
                    callbackCalled.notify();
                }
            }

            @Override
            public void errorReceived(EmergencyLocationsDataHandler handler, Object data)
            {
                synchronized(callbackCalled)
                {
                    callbackCalled.notify();
                }
            }
        });
        // Before any data or error arrives, support is not reported as needed.
        assertFalse(handler.isEmergencyLocationSupportNeeded());

        // Half of siString is truncated JSON; the handler must reject it and must not set the
        // support-needed flag.
        assertFalse(handler.onDataReceived(siString.substring(0, siString.length()/2)));
        assertFalse(handler.isEmergencyLocationSupportNeeded());

        assertTrue(handler.onDataReceived(siString));

        assertThat(handler.getSIName(), not(equalTo(null)));
        assertThat(handler.getCommPortalVersion(), not(equalTo(null)));
        assertThat(handler.getDataFormat(), not(equalTo(null)));

        // After a data error the handler reports that emergency location support is needed
        handler.onDataError(CPDataError.badRequest);
        assertTrue(handler.isEmergencyLocationSupportNeeded());
    }

    @Test
    public void testEmptyEmergencyLocationsDataHandler() {
        final Object callbackCalled = new Object();
        EmergencyLocationsDataHandler handler = new EmergencyLocationsDataHandler(mockInternalCommPortalService, new DataReadyCallback<EmergencyLocationsDataHandler>()
        {
            @Override
            public void dataReceived(EmergencyLocationsDataHandler handler, Object data)
            {
                LocationMapping locationMapping = handler.getLocationMapping();
                assertThat(locationMapping, equalTo(data));
                assertNotNull(locationMapping);
                // With no locations, both counts are zero, but the mapping itself is not null.
                assertEquals(0, locationMapping.bssidCount());
                assertEquals(0, locationMapping.ipMapCount());

                synchronized(callbackCalled)
                {
                    callbackCalled.notify();
                }
            }

            @Override
            public void errorReceived(EmergencyLocationsDataHandler handler, Object data)
            {
                synchronized(callbackCalled)
                {
                    callbackCalled.notify();
                }
            }
        });
        // A well-formed response whose "data" object has no EmergencyLocation key.
        String noLocations = "[" +
            '{' +
            q("data") + ':' +
            "{}" +
            "}" +
            ']';
        assertFalse(handler.isEmergencyLocationSupportNeeded());

        // An empty but valid response is still accepted, and it leaves support-needed false.
        assertTrue(handler.onDataReceived(noLocations));

        assertFalse(handler.isEmergencyLocationSupportNeeded());
    }

    /**
     * Duplicate an item of the data set until about 5 MB of data and test that parsing does not break
     */
    @Test
    public void testLargeAddressData() {
        // First find where the item ending near the end of the data starts
        logger.info("SI size " + siString.length());
        // Walks backwards from start and counts braces: each '}' opens a level and each '{' closes
        // one. The loop stops once the brace at start has been matched, so place + 1 is the '{'
        // that opens the block ending at start.
        int start = siString.length() - 6;
        int nest = 0;
        int place = start;
        do {
            char c = siString.charAt(place);
            if (c == '}') {
                nest++;
            }
            else if (c == '{') {
                nest--;
            }
            place--;
        } while (nest > 0);
        logger.info("Last item is " + siString.substring(place+1, start));

        // Duplicate that item repeatedly (varying the IP address to tempt the subnet library further)
        String item = siString.substring(place+1, start + 1);
        // Reserves 5 * 1024 * 1024 = 5,242,880 characters up front; the loop below reads
        // capacity() as its limit.
        StringBuilder large = new StringBuilder(5 * 1024 * 1024);
        // Keeps siString up to and including the last item, so copies can be appended inside the
        // EmergencyLocation array; the rest is put back after the loop.
        large.append(siString, 0, start + 1);

        int added = 0;
        // Appending stops once the builder is within 1000 characters of its current capacity.
        while (large.length() < (large.capacity() - 1000))// Stop shortly before the initial capacity
        {
            // Add the item, but change the IP address
            large.append(",").append(item.replace("246.60.200", "246." + (added/256) + "." + (added%256)));
            added++;
        }
        // Restores the characters dropped at the start, so the text ends with "}]".
        large.append(siString.substring(start + 1)); // add in the remaining characters

        String largeString = large.toString();
        logger.info("Added " + added + " Large SI size " + largeString.length());

        try {
            Gson parser = new Gson();
            JsonObject largeObject = parser.fromJson(largeString, JsonArray.class).get(0).getAsJsonObject().getAsJsonObject("data");
            LocationMapping mapping = new LocationMapping(largeObject);
            assertThat(mapping, notNullValue());
        } catch (JsonSyntaxException e) {
            logger.error("Unable to parse large location mapping", e);
        }
    }

    /**
     * Ensure data with duplicated entries can still be turned into a mapping
     */
    @Test
    public void testDuplicatedItems() {

        // Create the mapping
        String duplicatedBssid = "{ " +
            q("EmergencyLocation") + " : [ " +
            // BSSID Location A
            "{ " +
            p("BSSID", "00:11:22:aa:bB:CC") + ", " +
            q("CivicAddress") + ": " +
            "{ " +
            "\"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 2\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" " +
            "}" +
            "}," +
            "{" +
            p("BSSID", "00:11:22:aa:bb:cc") + ", " +
            q("CivicAddress") + ": " +
            "{ " +
            "\"HNO\": 999, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 2\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" " +
            "}" +
            "}" +
            "]" +
            "}";

        LocationMapping mapping = new LocationMapping(parseJsonString(duplicatedBssid));
        assertThat(mapping, notNullValue());

        // Create the mapping
        String duplicatedIpAddress = "{ " +
            q("EmergencyLocation") + " : [ " +
            // IP A
            "{ " +
            p("PublicIP", "176.246.60.200") + ", " +
            p("InternalSubnet", "129.168.0.0/24") + ", " +
            q("CivicAddress") + ": " +
            "{ " +
            "\"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" " +
            "}" +
            "}," +
            "{ " +
            p("PublicIP", "176.246.60.200") + ", " +
            p("InternalSubnet", "129.168.0.0/24") + ", " +
            q("CivicAddress") + ": " +
            "{ " +
            "\"HNO\": 987, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" " +
            "}" +
            "}" +
            "]" +
            "}";

        mapping = new LocationMapping(parseJsonString(duplicatedIpAddress));
        assertThat(mapping, notNullValue());
    }

    @Test
    public void testOverlappedSubnets() {
        InetAddress localAddress = null;
        try {
            localAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            logger.warn("Unable to fetch local host address");
        }
        // Create a location for the local host:
        Assumptions.assumeTrue(localAddress instanceof Inet4Address);
        String[] parts = localAddress.getHostAddress().split("\\.");
        String subnetIP = parts[0] + "." + parts[1] + ".0.0";// if local address is 10.0.0.x this forces 10.0.x.x mask
        String publicIP = "176.246.60.200";
        String overlappingSubnets = "{ " +
            q("EmergencyLocation") + " : [ " +
            "{ " +
            p("PublicIP", publicIP) + ", " +
            p("InternalSubnet", subnetIP + "/16") + ", " +
            q("CivicAddress") + ": " +
            "{ " +
            "\"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" " +
            "}" +
            "}," +
            "{ " +
            p("PublicIP", publicIP) + ", " +
            p("InternalSubnet", subnetIP + "/17") + ", " +
            q("CivicAddress") + ": " +
            "{ " +
            "\"HNO\": 987, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" " +
            "}" +
            "}" +
            "]" +
            "}";

        // Test that the check of an overlapped subnet doesn't cause exceptions
        try {
            Gson parser = new Gson();
            JsonObject json = parser.fromJson(overlappingSubnets, JsonObject.class);
            LocationMapping mapping = new LocationMapping(json);

            // Test that a match returns both locations
            Set<?> expected = new HashSet<>(Arrays.asList(subnetIP + "/16", subnetIP + "/17"));
            // Compared as sets because only membership is checked, not the order the subnets come
            // back in.
            assertThat(new HashSet<>(mapping.findSubnetsForIp(subnetIP)), equalTo(expected));

            // Run the location determination against the overlapping mapping
            EmergencyLocation.savePublicIpAddress(publicIP, mockInternalCommPortalService);
            EmergencyLocation.determineLocationAddress(mapping, mockInternalCommPortalService);
            EmergencyLocation.isMissingLocation();
        } catch (JsonSyntaxException e) {
            logger.error("Unable to parse location mapping",  e);
        }
    }

    @Test
    public void testNumbersRequiringLocationInfo() {
        String config;

        // See that empty works
        config = "";
        // An empty configuration yields an empty array, not an array holding one empty string.
        assertThat(EmergencyLocation.processNumbersRequiringLocationInfoIntoRegexes(config), is(emptyArray()));

        // See that a single item without quotes still works
        config = "911";
        assertThat(EmergencyLocation.processNumbersRequiringLocationInfoIntoRegexes(config), equalTo(new String[] {"911"}));

        // See that single items without quotes and multiple items work
        config = " 911 ; 933     ";
        // Whitespace around each ';'-separated item is trimmed.
        assertThat(EmergencyLocation.processNumbersRequiringLocationInfoIntoRegexes(config), equalTo(new String[] {"911",
            "933"}));

        // See that regexes and multiple items work together
        config = "112 ; regex=\"#.*\"; regex=\"151.*\"; 667";
        // regex="..." items are taken without their quotes and are not escaped; the order of items
        // is kept.
        assertThat(EmergencyLocation.processNumbersRequiringLocationInfoIntoRegexes(config), equalTo(new String[] {"112",
            "#.*", "151.*", "667"}));

        // See that non-regex that uses regex chars is still handled correctly (becomes exact match)
        config = "*11 ; #345* ";
        // Plain items have regex metacharacters escaped, so "*11" becomes the pattern \*11 and
        // matches only the literal text.
        assertThat(EmergencyLocation.processNumbersRequiringLocationInfoIntoRegexes(config), equalTo(new String[] {"\\*11",
            "#345\\*"}));
    }

    @Test
    public void testIsNumberThatRequiresLocationInfo() {
        // In Java source "\\d22" is the pattern \d22: any one digit followed by "22".
        String config = "911;*11;regex=\"\\d22\"";
        String[] regexes = EmergencyLocation.processNumbersRequiringLocationInfoIntoRegexes(config);
        // See that a plain number works
        assertTrue(EmergencyLocation.isNumberThatRequiresLocationInfo(regexes, "911"));
        // See that a number that needs regex escaping works
        assertTrue(EmergencyLocation.isNumberThatRequiresLocationInfo(regexes, "*11"));
        // See that an explicit regex works
        assertTrue(EmergencyLocation.isNumberThatRequiresLocationInfo(regexes, "922"));
        // See that a non-digit where the regex expects a digit doesn't match
        assertFalse(EmergencyLocation.isNumberThatRequiresLocationInfo(regexes, "*22"));
        // See that wrong number of character breaks things
        assertFalse(EmergencyLocation.isNumberThatRequiresLocationInfo(regexes, "999"));
        // See that wrong number of characters (more) breaks things
        assertFalse(EmergencyLocation.isNumberThatRequiresLocationInfo(regexes, "9110"));
        // See that wrong number of character breaks things
        assertFalse(EmergencyLocation.isNumberThatRequiresLocationInfo(regexes, "9922"));
    }

    @Test
    public void testEmergencyCallContext() {
        final JsonArray locations = (JsonArray) si.get("EmergencyLocation");
        final LocationAddress location = new LocationAddress(locations.get(0).getAsJsonObject().getAsJsonObject("CivicAddress"));
        final String contentId = "pidf-attachment@somewhere.example.com";
        EmergencyCallContext emergencyCallContext = new EmergencyCallContext(location, contentId);

        // test that the location data body is filled in
        String body = emergencyCallContext.getPIDFLOBody();
        assertThat(body, containsString("civicAddress"));

        // Test the contentid
        assertThat(contentId, equalTo(emergencyCallContext.getContentId()));
    }

    @Test
    public void testCivicAddressElementsInSchemaOrder() {
        final JsonArray locations = (JsonArray) si.get("EmergencyLocation");
        final LocationAddress location = new LocationAddress(locations.get(0).getAsJsonObject().getAsJsonObject("CivicAddress"));
        String body = new EmergencyCallContext(location, "pidf-attachment@somewhere.example.com").getPIDFLOBody();

        // The civicAddress schema is a sequence: country, A1, A3, RD, HNO, LOC in that order.
        String[] order = {"country", "A1", "A3", "RD", "HNO", "LOC"};
        for (int i = 1; i < order.length; i++) {
            assertTrue(body.indexOf("<ca:" + order[i - 1] + ">") < body.indexOf("<ca:" + order[i] + ">"), body);
        }
    }

    @Test
    public void testClientDetails() {
        // This local si hides the field of the same name; its data carries only ReportedIPAddress.
        String si = "[" +
            '{'+
                q("data") + ':' +
                    "{" +
                        q("ReportedIPAddress") + ':' + q("1.2.3.4") +
                    "}" +
            "}" +
        "]";

        ClientDetailsDataHandler handler = new ClientDetailsDataHandler(mockInternalCommPortalService, new DataReadyCallback<ClientDetailsDataHandler>()
        {
            @Override
            public void dataReceived(ClientDetailsDataHandler handler, Object data)
            {
                // The reported IP address string is what the callback receives as data.
                assertThat("1.2.3.4", equalTo(data));
                assertThat(handler.getPublicIpAddress(), equalTo(data));
            }

            @Override
            public void errorReceived(ClientDetailsDataHandler handler, Object data)
            {
                // just fall out, it'll be ignored
            }
        });

        assertTrue(handler.onDataReceived(si));
        // Truncated JSON is rejected with false.
        assertFalse(handler.onDataReceived(si.substring(0, si.length()/2)));
        assertThat(handler.getSIName(), not(equalTo(null)));
        assertThat(handler.getCommPortalVersion(), not(equalTo(null)));
        assertThat(handler.getDataFormat(), not(equalTo(null)));

        // Check that network and data errors are handled without throwing
        handler.onDataError(CPDataError.badRequest);
        handler.onNetworkError(CPNetworkError.NETWORK_UNAVAILABLE);
    }

    @Test
    public void testDetermineEmergencyCallContext() throws UnknownHostException {
        // Stubbed here only, since no other test reads the analytics service.
        commPortalActivatorMockedStatic
            .when(CommPortalActivator::getAnalyticsService)
        .thenReturn(mockAnalyticsService);

        // With no public IP saved and null arguments, there is no context.
        assertNull(EmergencyLocation.determineEmergencyCallContext(null, null, null));

        String publicIpAddress = "176.246.60.200";
        EmergencyLocation.savePublicIpAddress(publicIpAddress, mockInternalCommPortalService);
        assertThat(EmergencyLocation.getPublicIpAddress(), equalTo(publicIpAddress));

        // There won't be a result if we pass in something that has no mapping
        assertNull(EmergencyLocation.determineEmergencyCallContext(null, null, null));

        InetAddress localAddress = InetAddress.getLocalHost();

        LocationMapping mapping = new LocationMapping(si);
        // The mapping holds no entry for this machine's addresses, so no context is found.
        assertNull(EmergencyLocation.determineEmergencyCallContext("dummy@example.com", mapping, mockInternalCommPortalService));

        // Create a location for the local host:
        String siAdjustedString = siString.replace("129.168.0.0", localAddress.getHostAddress());
        try {
            Gson parser = new Gson();
            JsonArray array = parser.fromJson(siAdjustedString, JsonArray.class);
            JsonObject siAdjusted = array.get(0).getAsJsonObject().getAsJsonObject("data");
            mapping = new LocationMapping(siAdjusted);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testHashingHelperFunctions() {
        // Test we handle null and invalid
        assertThat(EmergencyLocation.hashAddress(null), isEmptyOrNullString());

        // Test hash produces result
        try {
            InetAddress address = InetAddress.getByName("172.0.0.0");
            assertThat(EmergencyLocation.hashAddress(address), not(isEmptyString()));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    @Test
    public void testUpdateMissingLocation() {
        // EmergencyLocation holds this flag in static state, so the result carries over into other
        // tests in the same run.
        EmergencyLocation.updateMissingLocation(false, true, mockInternalCommPortalService);
        assertTrue(EmergencyLocation.isMissingLocation());
        EmergencyLocation.updateMissingLocation(true, false, mockInternalCommPortalService);
        assertFalse(EmergencyLocation.isMissingLocation());
    }

    /**
     * Helper method to parse a JSON string
     */
    private JsonObject parseJsonString(String jsonString) {
        // Starting from an empty object means malformed JSON yields an empty object rather than
        // null. Gson still returns null for an empty input string.
        JsonObject parsed = new JsonObject();
        try {
            Gson parser = new Gson();
            parsed = parser.fromJson(jsonString, JsonObject.class);
        } catch (JsonSyntaxException e) {
            logger.error("Could not parse JSON string: " + e);
        }
        return parsed;
    }
}
