/*
 * Tests the emergency-location code by building service-indication JSON as text, parsing it with
 * json-simple and feeding it to LocationMapping, EmergencyLocation's static helpers and the two
 * data handlers. setUp rebuilds siString and its parsed "data" object si before every test, and
 * most lookup tests read from si. The handler tests construct handlers against mockService, a
 * CommPortalService whose methods do no requests, and drive them by calling onDataReceived and
 * onDataError directly. EmergencyLocationsDataHandler and EmergencyLocation keep static state (the
 * mapping, the public IP, the support-needed flag), so tests call reset() before asserting on that
 * flag. Callbacks notify a shared lock object that the test thread waits on for up to one second.
 */
package net.java.dalvinix.communicator.service.commportal.emergencylocation;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.emptyArray;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.isEmptyOrNullString;
import static org.hamcrest.Matchers.isEmptyString;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.java.dalvinix.communicator.service.commportal.CPActionCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataRegistrationWithoutDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPFileUploadCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CPSessionCallback;
import net.java.dalvinix.communicator.service.commportal.CPTokenGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;
import net.java.dalvinix.communicator.service.protocol.EmergencyCallContext;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.util.xml.XMLUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * A set of tests for processing data supplied for emergency call locations.
 *
 */
public class TestLocationProcessing
{
    /**
     * Parse failures in setUp and in several tests are caught and logged through this logger
     * instead of being thrown, so the test goes on after logging them.
     */
    private static final Logger logger = Logger.getLogger(TestLocationProcessing.class);

    /**
     * Holds the "data" object of the first element of the parsed siString. Its single key
     * "EmergencyLocation" maps to five entries: one keyed by BSSID and four keyed by PublicIP plus
     * InternalSubnet.
     */
    private JSONObject si;  // si with an 'EmergencyLocation' object

    /**
     * Kept as raw text so that handler tests can pass it to onDataReceived, cut it in half to make
     * invalid input, or substitute addresses in it before parsing again.
     */
    private String siString;  // a string for the SI

    // implementation that can be used for the tests
    CommPortalService mockService = new CommPortalService()
    {
        // Every request method of this service is an empty body, so no CommPortal callback is ever
        // fired from here. The handlers only need a service object to be constructed with, and the
        // tests push data into them directly.
        @Override
        public void getAction(CPDataSenderCallback cpDataSenderCallback,
                              CPOnNetworkErrorCallback cpOnNetworkErrorCallback,
                              boolean isForeground)
        {
        }

        @Override
        public void getToken(CPTokenGetterCallback cpTokenGetterCallback,
                             CPOnNetworkErrorCallback cpOnNetworkErrorCallback,
                             boolean isForeground)
        {
        }

        @Override
        public void getServiceIndication(CPDataGetterCallback cpDataGetterCallback,
                                         CPOnNetworkErrorCallback cpOnNetworkErrorCallback,
                                         boolean isForeground)
        {
        }

        @Override
        public void getServiceIndicationLongTimeout(CPDataGetterCallback cpDataGetterCallback,
                                             CPOnNetworkErrorCallback cpOnNetworkErrorCallback)
        {
        }

        @Override
        public void postServiceIndication(CPDataSenderCallback cpDataSenderCallback,
                                          CPOnNetworkErrorCallback cpOnNetworkErrorCallback,
                                          boolean isForeground)
        {
        }

        @Override
        public void postData(CPDataSenderCallback cpDataSenderCallback,
                             CPOnNetworkErrorCallback cpOnNetworkErrorCallback,
                             boolean isForeground)
        {
        }

        @Override
        public void uploadFile(CPFileUploadCallback cpFileUploadCallback,
                               CPOnNetworkErrorCallback cpOnNetworkErrorCallback)
        {
        }

        @Override
        public void performAction(CPActionCallback cpActionCallback,
                                  CPOnNetworkErrorCallback cpOnNetworkErrorCallback)
        {
        }

        @Override
        public void registerForNotifications(
            CPDataRegistrationWithoutDataCallback cpDataRegistrationWithoutDataCallback,
            CPOnNetworkErrorCallback cpOnNetworkErrorCallback)
        {
        }

        @Override
        public void registerForNotificationsWithData(
            CPDataRegistrationWithDataCallback cpDataRegistrationWithDataCallback,
            CPOnNetworkErrorCallback cpOnNetworkErrorCallback)
        {
        }

        @Override
        public void unregisterForNotifications(
            CPDataRegistrationCallback cpDataRegistrationCallback)
        {
        }

        @Override
        public String getUrl()
        {
           // No URL is supplied; this mock never names a server.
           return null;
        }

        @Override
        public void getSessionId(CPSessionCallback cpSessionCallback)
        {
        }

        @Override
        public void unRegisterSessionCallback(CPSessionCallback cpSessionCallback)
        {
        }

        @Override
        public void getFaxMessageCounts()
        {
        }

        @Override
        public CommPortalVersion getLatestVersion()
        {
            // A fixed non-null version object, so code that asks the service for its latest
            // version always gets something concrete back.
            return new CommPortalVersion("1.2.3");
        }
    };

    /**
     * The value holds spaces and a slash, so it parses as neither an IP address nor a subnet.
     * Tests expect lookups on it to return nothing and normalizers to return it unchanged.
     */
    private final String nonsenseAddress = "this is not / a valid address";

    // a few helper functions
    // produce a JSON name/value pair
    private String p(String name, String value)
    {
        // Builds a JSON member with both sides quoted, e.g. p("BSSID", "x") gives "BSSID":"x" with
        // its quotes. Numeric values such as HNO are therefore written inline in the strings
        // instead of through this helper.
        return q(name) + ":" + q(value);
    }

    // a helper function to produce a quoted string
    private String q(String identifier)
    {
        // Wraps the text in double quotes and does no escaping, so the identifier must not contain
        // a quote or a backslash.
        return "\"" + identifier + "\"";
    }

    @Before
    public void setUp()
    {
        // Sets the same fixed salt before each test, so any hashing done through Hasher during a
        // test runs with an identical salt.
        Hasher.setSalt("1234567890");

        try
        {
            siString = "[{" + q( "data") + ":{ " + q("EmergencyLocation") + " : [ { " +
                p("BSSID", "00:11:22:aa:bB:CC") + ", " +
                q("CivicAddress")+ ": { \"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 2\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" }},{ " +
                p("PublicIP", "176.246.60.200") + ", "  +
                p("InternalSubnet", "129.168.0.42/24") + ", " +
                q("CivicAddress")+ ": { \"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" }},{ " +
                p("PublicIP", "176.246.60.201") + ", "  +
                p("InternalSubnet", "129.168.0.84/24") + ", " +
                q("CivicAddress")+ ": { \"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" }},{ " +
                p("PublicIP", "bb99::1:2:3") + ", "  +
                p("InternalSubnet", "aa99::/64") + ", " +
                q("CivicAddress")+ ": { \"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 99\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" }},{ " +
                p("PublicIP", "176.246.60.200") + ", "  +
                p("InternalSubnet", "129.168.0.0/24") + ", " +
                q("CivicAddress")+ ": { \"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" }}," +
                "]} }]";

            // The cast assumes the top level of the text is a JSON array.
            JSONArray siFull = (JSONArray) new JSONParser().parse(siString);
            // Takes the first array element and its "data" object. If parsing fails, the catch
            // below leaves si null and the tests that read it cannot build a mapping.
            si = (JSONObject)((JSONObject)siFull.get(0)).get("data");
        }
        catch (ParseException e)
        {
            // Logs and carries on; si stays unset for the test that follows.
            logger.error("Unable to parse location mapping", e);
        }
    }

    /**
     * There is nothing to release; tests that touch static handler state call reset() themselves
     * before they start.
     */
    @After
    public void tearDown() { }

    /*
     * Find values in the mapping with valid and invalid BSSID values, including differing cases.
     */
    @Test
    public void testBssidLookup()
    {
        // The mapping is built from all five entries of si.
        LocationMapping mapping = new LocationMapping(si);

        // This differs from the stored BSSID only in the case of its letters.
        String bssid = "00:11:22:Aa:bB:cC";

        // find returns the stored LocationAddress for a BSSID, or null when none matches.
        LocationAddress location = mapping.find(bssid);
        assertNotNull(location);

        // case should be ignored when looking up BSSID address

        assertThat(location, equalTo(mapping.find(bssid.toLowerCase(Locale.ROOT))));
        // Lower- and upper-case forms must map to an equal address, so the lookup ignores case.
        // This matches normalizeBssid, which upper-cases its input.
        assertThat(location, equalTo(mapping.find(bssid.toUpperCase(Locale.ROOT))));

        // change the bssid and test not found
        String modifiedBssid = bssid.replace("0", "f");
        // Replacing every 0 with f gives "ff:11:22:Aa:bB:cC", which no entry holds, so the result
        // is null.
        assertNull(mapping.find(modifiedBssid));
    }


    /**
     * Test creation of an IP address mask for an arbitrary prefix size.
     * IPv4 and IPv6 are tested separately.
     */
    @Test
    public void testMaskCreation()
    {
        // Both lengths start at zero; if an address could not be built they stay equal and the
        // inequality assertion below fails.
        int ipv4Length = 0, ipv6Length = 0;
        try
        {
            // the 'equivalent' IP address for IPv4 and IPv6
            InetAddress ipv4 = InetAddress.getByName("0.0.0.0");
            // Literal addresses are parsed without a DNS query. getAddress gives 4 bytes for IPv4
            // and 16 bytes for IPv6.
            ipv4Length = ipv4.getAddress().length;
            InetAddress ipv6 = InetAddress.getByName("::");
            ipv6Length = ipv6.getAddress().length;
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        // Ensures the IPv4 and IPv6 blocks below really test two different array lengths.
        assertThat(ipv6Length, not(equalTo(ipv4Length)));

        // maskForPrefixSize(length, prefix) returns length bytes with the first prefix bits set,
        // starting from the high bit. A prefix of 0 gives all zeros, and a prefix of 1 sets only
        // 128 in the first byte.
        assertThat(EmergencyLocation.maskForPrefixSize(ipv4Length, 0),
                   equalTo(new byte[]{0, 0, 0, 0}));
        assertThat(EmergencyLocation.maskForPrefixSize(ipv4Length, 1),
                   equalTo(new byte[]{(byte)128, 0, 0, 0}));
        assertThat(EmergencyLocation.maskForPrefixSize(ipv4Length, 8),
                   equalTo(new byte[]{(byte)255, 0, 0, 0}));
        // Ten bits means one full byte of 255, then the top two bits of the second byte: 128 + 64
        // = 192.
        assertThat(EmergencyLocation.maskForPrefixSize(ipv4Length, 10),
                   equalTo(new byte[]{(byte)255, (byte)192, 0, 0}));
        // Fifteen bits means 255, then seven high bits of the next byte: 255 - 1 = 254.
        assertThat(EmergencyLocation.maskForPrefixSize(ipv4Length, 15),
                   equalTo(new byte[]{(byte)255, (byte)254, 0, 0}));
        assertThat(EmergencyLocation.maskForPrefixSize(ipv4Length, 16),
                   equalTo(new byte[]{(byte)255, (byte)255, 0, 0}));
        assertThat(EmergencyLocation.maskForPrefixSize(ipv4Length, 24),
                    equalTo(new byte[]{(byte)255, (byte)255, (byte)255, 0}));
        // A prefix equal to the full 32 bits sets every byte of the IPv4 mask.
        assertThat(EmergencyLocation.maskForPrefixSize(ipv4Length, 32),
                   equalTo(new byte[]{(byte)255, (byte)255, (byte)255, (byte)255}));

        // The same rule applied to a 16-byte mask. Bytes beyond the prefix stay zero.
        assertThat(EmergencyLocation.maskForPrefixSize(ipv6Length, 0),
                   equalTo(new byte[]{0, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0, 0, 0, 0, 0}));
        assertThat(EmergencyLocation.maskForPrefixSize(ipv6Length, 1),
                   equalTo(new byte[]{(byte)128, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0, 0, 0, 0, 0}));
        assertThat(EmergencyLocation.maskForPrefixSize(ipv6Length, 8),
                   equalTo(new byte[]{(byte)255, 0, 0, 0,  0, 0, 0, 0,  0, 0, 0, 0, 0, 0, 0, 0}));
        assertThat(EmergencyLocation.maskForPrefixSize(ipv6Length, 32),
                   equalTo(new byte[]{(byte)255, (byte)255, (byte)255, (byte)255,
                                      0, 0, 0, 0,  0, 0, 0, 0, 0, 0, 0, 0}));
        // Forty bits is exactly five whole bytes of 255, followed by eleven zero bytes.
        assertThat(EmergencyLocation.maskForPrefixSize(ipv6Length, 40),
                   equalTo(new byte[]{(byte)255, (byte)255, (byte)255, (byte)255,
                                      (byte)255, 0, 0, 0,  0, 0, 0, 0, 0, 0, 0, 0}));
    }

    /*
     * Find values in the mapping with valid and invalid IP addresses
     */
    @Test
    public void testIpLookup()
    {
        // Uses all four IP-keyed entries of si.
        LocationMapping mapping = new LocationMapping(si);

        // what we should always find for this address
        assertThat(mapping.findSubnetsForIp("129.168.0.0").get(0), equalTo("129.168.0.0/24"));
        // Three entries carry /24 subnets that differ only in host bits, yet a single result is
        // expected. So each distinct subnet is listed once, in its masked form.
        assertThat(mapping.findSubnetsForIp("129.168.0.0"), hasSize(1));

        // an address inside the subnet
        assertThat(mapping.findSubnetsForIp("129.168.0.99").get(0), equalTo("129.168.0.0/24"));
        assertThat(mapping.findSubnetsForIp("129.168.0.99"), hasSize(1));

        // The first octet 199 differs, so no subnet contains this address.
        assertThat(mapping.findSubnetsForIp("199.168.0.99"), hasSize(0));

        // test for some nonsensical addresses
        assertThat(mapping.findSubnetsForIp(nonsenseAddress), hasSize(0));

        // test an IPv6 address
        assertThat(mapping.findSubnetsForIp("aa99::0").get(0), equalTo(EmergencyLocation.normalizeSubnetAddress("aa99::0/64")));
        // The expected value is built with normalizeSubnetAddress so the comparison uses the same
        // text form as the mapping. aa99::9abc shares its first 64 bits with aa99::.
        assertThat(mapping.findSubnetsForIp("aa99::9abc").get(0), equalTo(EmergencyLocation.normalizeSubnetAddress("aa99::0/64")));
        // The first group 128 differs from aa99, so nothing matches.
        assertThat(mapping.findSubnetsForIp("128::0"), hasSize(0));

        // null handling
        assertThat(mapping.findSubnetsForIp((String)null), hasSize(0));
        // The casts pick each overload. For either one, a null argument must give an empty list
        // and not an exception.
        assertThat(mapping.findSubnetsForIp((InetAddress)null), hasSize(0));
    }


    /*
     * Empty mapping
     */
    @Test
    public void testEmptyMapping()
    {
        // parse an json string to produce empty mappings
        String emptyData = "{ }";
        // "{ }" has no EmergencyLocation key. parseJsonString also returns an empty object when
        // parsing fails, so either way the mapping has no entries.
        LocationMapping mapping = new LocationMapping(parseJsonString(emptyData));
        assertTrue("Mapping created with no locations isEmpty()", mapping.isEmpty());
    }

    @Test
    public void testFullLocationMappingIsNonEmpty()
    {
        LocationMapping mapping = new LocationMapping(si);
        assertFalse("Mapping with data is not empty", mapping.isEmpty());
    }

    @Test
    public void testBSSIDLocationMappingIsNonEmpty()
    {
        String bssidOnly = "{ " + q("EmergencyLocation") + " : [ { " +
            p("BSSID", "00:11:22:aa:bB:CC") + ", " +
            q("CivicAddress")+ ": { \"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 2\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" }}," +
            "]}";
        // A single BSSID entry is enough to make the mapping non-empty.
        LocationMapping mapping = new LocationMapping(parseJsonString(bssidOnly));
        assertFalse("Mapping created with BSSID data only is not empty", mapping.isEmpty());
    }

    @Test
    public void testIPLocationMappingIsNonEmpty()
    {
        String ipOnly = "{ " + q("EmergencyLocation") + " : [ { " +
            p("PublicIP", "176.246.60.200") + ", " +
            p("InternalSubnet", "129.168.0.0/24") + ", " +
            q("CivicAddress")+ ": { \"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" }}," +
            "]}";
        // A single PublicIP and subnet entry is enough to make the mapping non-empty, with no
        // BSSID present.
        LocationMapping mapping = new LocationMapping(parseJsonString(ipOnly));
        assertFalse("Mapping created with IP data only is not empty", mapping.isEmpty());
    }


    @Test
    public void testLocationAddressClass()
    {
        // empty location address
        LocationAddress emptyLocation = new LocationAddress(new JSONObject());
        // Equality must hold even for an address built from an object with no fields.
        assertThat(emptyLocation, equalTo(emptyLocation));

        // a couple of non-exceptional location addresses (i.e. with data)
        JSONArray locations = (JSONArray) si.get("EmergencyLocation");

        // The first two entries' civic addresses differ only in LOC (FLOOR 2 against FLOOR 3).
        LocationAddress location1 = new LocationAddress((JSONObject) ((JSONObject) locations.get(0)).get("CivicAddress"));
        LocationAddress location2 = new LocationAddress((JSONObject) ((JSONObject) locations.get(1)).get("CivicAddress"));

        assertThat(location1, equalTo(location1));
        assertThat(location2, equalTo(location2));
        // Since only LOC differs, equals must compare that field.
        assertThat(location1, not(equalTo(location2)));
        assertThat(location1, not(equalTo(null)));
        // The test expects differing hash codes here, which is a stronger condition than the
        // equals/hashCode contract demands.
        assertThat(location1.hashCode(), not(equalTo(location2.hashCode())));

        // get XML for the locations
        try
        {
            // Each address gets its own document, because getXmlElement is given the document used
            // to create the element that is then appended to it.
            Document doc1 = XMLUtils.createDocument();
            doc1.appendChild(location1.getXmlElement(doc1));

            Document doc2 = XMLUtils.createDocument();
            doc2.appendChild(location2.getXmlElement(doc2));

            // The serialized XML must differ, so the LOC difference is carried into the XML
            // output.
            assertThat(XMLUtils.createXml(doc1), not(equalTo(XMLUtils.createXml(doc2))));
        }
        catch (Exception e)
        {
            // Only Exception is caught here. A failed assertThat throws an AssertionError, which
            // is not an Exception and still fails the test.
            e.printStackTrace();
        }
    }


    @Test
    public void testNormalization()
    {
        // IPv4
        assertThat("128.0.0.0", equalTo(EmergencyLocation.normalizeIpAddress("128.00.000.0000")));
        // Subnet normalization strips leading zeros from each octet and keeps the /24 suffix.
        assertThat("99.0.0.0/24", equalTo(EmergencyLocation.normalizeSubnetAddress("99.00.000.0000/24")));

        // IPv4 shouldn't change
        assertThat("128.0.0.0", equalTo(EmergencyLocation.normalizeIpAddress("128.0.0.0")));
        // Input that is already canonical comes back unchanged.
        assertThat("99.0.0.0/24", equalTo(EmergencyLocation.normalizeSubnetAddress("99.0.0.0/24")));

        // IPv4 should mask host part if unmasked
        assertThat("99.0.0.0/24", equalTo(EmergencyLocation.normalizeSubnetAddress("99.0.0.123/24")));

        // IPv6
        assertThat("0:0:0:0:0:0:0:1", equalTo(EmergencyLocation.normalizeIpAddress("::1")));
        // IPv6 is written as all eight groups with no :: compression, so 99:: with /24 becomes
        // 99:0:0:0:0:0:0:0/24.
        assertThat("99:0:0:0:0:0:0:0/24", equalTo(EmergencyLocation.normalizeSubnetAddress("99::/24")));

        // IPv6 shouldn't change
        assertThat("0:0:0:0:0:0:0:1", equalTo(EmergencyLocation.normalizeIpAddress("0:0:0:0:0:0:0:1")));
        // A fully expanded IPv6 subnet with a zero host part is returned as is.
        assertThat("aa99:0:0:0:0:0:0:0/64", equalTo(EmergencyLocation.normalizeSubnetAddress("aa99:0:0:0:0:0:0:0/64")));
        // IPv6 should mask host part if unmasked
        assertThat("aa99:0:0:0:0:0:0:0/64", equalTo(EmergencyLocation.normalizeSubnetAddress("aa99:0:0:0:0:1:2:3/64")));

        // BSSID
        assertThat("12:AB:CD:EF:FE:DC:BA:12", equalTo(EmergencyLocation.normalizeBssid("12:AB:CD:EF:fe:dc:ba:12")));

        // String values that are not valid values are left unchanged
        assertThat(nonsenseAddress, equalTo(EmergencyLocation.normalizeIpAddress(nonsenseAddress)));
        // Text that is neither an address nor a subnet is returned unchanged by both normalizers.
        assertThat(nonsenseAddress, equalTo(EmergencyLocation.normalizeSubnetAddress(nonsenseAddress)));
    }

    @Test
    public void testIPPairingClass()
    {
        // The two pairings share their first value and differ only in their second.
        IPPairing pair = new IPPairing("128.0.0.0", "1");
        IPPairing pair2 = new IPPairing("128.0.0.0", "2");

        // toString must give some non-empty text; its exact format is not checked.
        String asString = pair.toString();
        assertThat(asString, not(equalTo(null)));
        assertThat(asString.length(), not(equalTo(0)));

        assertThat(pair, equalTo(pair));
        assertThat(pair2, equalTo(pair2));
        // The second value takes part in equality, since these two differ only there.
        assertThat(pair, not(equalTo(pair2)));
        assertThat(pair, not(equalTo(null)));
    }


    @Test
    public void testEmergencyLocationsDataHandler()
    {
        // Used only as a monitor. Both callbacks notify it, and the test waits on it after feeding
        // data.
        final Object callbackCalled = new Object();

        // set up the handler with the callback data
        EmergencyLocationsDataHandler handler =
            new EmergencyLocationsDataHandler(mockService, new DataReadyCallback<EmergencyLocationsDataHandler>()
            {
                // The static getLocationMapping must equal the data passed in, so the handler has
                // stored the mapping before it calls back.
                @Override
                public void dataReceived(EmergencyLocationsDataHandler handler, Object data)
                {
                    LocationMapping locationMapping = EmergencyLocationsDataHandler.getLocationMapping();

                    // dataReceived is called with the mapping data
                    assertThat(locationMapping, equalTo(data));
                    assertNotNull(locationMapping);
                    // si has both BSSID and IP entries, so both counts must be non-zero.
                    assertNotEquals(0, locationMapping.bssidCount());
                    assertNotEquals(0, locationMapping.ipMapCount());

                    // Wakes the test thread blocked in wait below.
                    synchronized (callbackCalled) { callbackCalled.notify(); }
                }

                @Override
                public void errorReceived(EmergencyLocationsDataHandler handler, Object data)
                {
                    // The error path notifies too, so a waiting test does not sit out the full
                    // timeout.
                    synchronized (callbackCalled) { callbackCalled.notify(); }
                }
            });

        // Clears static state left by earlier tests, so the support-needed flag starts false.
        EmergencyLocationsDataHandler.reset();
        assertFalse(EmergencyLocationsDataHandler.isEmergencyLocationSupportNeeded());

        // should not get a handled response from a truncated input si
        assertFalse(handler.onDataReceived(siString.substring(0, siString.length()/2)));
        // Half of siString is invalid JSON, so it is not handled and the flag stays false.
        assertFalse(EmergencyLocationsDataHandler.isEmergencyLocationSupportNeeded());

        // should get a handled response from a valid si - with locations
        assertTrue(handler.onDataReceived(siString));

        // check the handler is set up for SIs
        assertThat(handler.getSIName(), not(equalTo(null)));
        // The handler must report the SI name, version and data format it requests; only non-null
        // values are checked.
        assertThat(handler.getCommPortalVersion(), not(equalTo(null)));
        assertThat(handler.getDataFormat(), not(equalTo(null)));

        // errors
        handler.onDataError(CPDataError.badRequest);

        // Waits at most 1000 ms. wait returns on either notify or timeout, and the code does not
        // check which one happened.
        synchronized (callbackCalled)
        {
            try { callbackCalled.wait(1000); }
            catch (InterruptedException e) { e.printStackTrace(); }
        }
        // After valid data with locations, and then a badRequest error, the flag is expected to be
        // true.
        assertTrue(EmergencyLocationsDataHandler.isEmergencyLocationSupportNeeded());
    }

    @Test
    public void testEmptyEmergencyLocationsDataHandler()
    {
        final Object callbackCalled = new Object();

        // set up the handler with the callback data
        EmergencyLocationsDataHandler handler =
            new EmergencyLocationsDataHandler(mockService, new DataReadyCallback<EmergencyLocationsDataHandler>()
            {
                @Override
                public void dataReceived(EmergencyLocationsDataHandler handler, Object data)
                {
                    LocationMapping locationMapping = EmergencyLocationsDataHandler.getLocationMapping();

                    // dataReceived is called with the mapping data
                    assertThat(locationMapping, equalTo(data));
                    assertNotNull(locationMapping);
                    // "[ {} ]" holds one entry with no BSSID or subnet, so both counts must be
                    // zero.
                    assertEquals(0, locationMapping.bssidCount());
                    assertEquals(0, locationMapping.ipMapCount());

                    synchronized (callbackCalled) { callbackCalled.notify(); }
                }

                @Override
                public void errorReceived(EmergencyLocationsDataHandler handler, Object data)
                {
                    synchronized (callbackCalled) { callbackCalled.notify(); }
                }
            });

        // create a string with an empty location mapping - construct a valid si for a mapping
        // with no assigned IP addresses
        String noLocations = "[{" + q( "data") + ":{ " + q("EmergencyLocation") + " : [ {} ]}}]";

        // Resets static state so the flag check below starts from false.
        EmergencyLocationsDataHandler.reset();
        assertFalse(EmergencyLocationsDataHandler.isEmergencyLocationSupportNeeded());

        // handled response
        assertTrue(handler.onDataReceived(noLocations));

        synchronized (callbackCalled)
        {
            try { callbackCalled.wait(1000); }
            catch (InterruptedException e) { e.printStackTrace(); }
        }

        // Empty location data is handled but leaves the flag false, so the flag depends on the
        // mapping holding entries.
        assertFalse(EmergencyLocationsDataHandler.isEmergencyLocationSupportNeeded());
    }

    /**
     * Expand the location data 'si' to be roughly 5Mb in size. Create a number of sections
     * using the last item and update the IP addresses slightly.
     */
    @Test
    public void testLargeAddressData()
    {
        logger.info("SI size " + siString.length());

        // start indexes the fourth character from the end of siString, which is a closing brace
        // given how setUp ends that string.
        int start = siString.length() - 4;
        int place = start;
        int level = 0;

        // Walks backward, counting a closing brace up and an opening brace down, and stops once
        // the brace at start has been matched. place then sits one character before its opening
        // brace.
        do
        {
            char c = siString.charAt(place);
            if (c == '}')
            {
                level++;
            }
            else if (c == '{')
            {
                level--;
            }
            place--;
        }
        while(level > 0);

        logger.info("Last item is " + siString.substring(place + 1, start));

        // item spans from that opening brace through start, inclusive.
        String item = siString.substring(place + 1, start + 1);
        // create a string of roughly 5Mb
        StringBuilder large = new StringBuilder(5242880);

        // hand craft the JSON, but lose the ending brackets
        large.append(siString, 0, siString.length() - 2);

        // added counts the copies appended and feeds the address rewrite below.
        int added = 0;
        // Appends copies until the builder's length comes within 1000 characters of its capacity.
        // The starting capacity is 5242880, which is 5 × 1024 × 1024.
        while(large.length() < large.capacity() - 1000)
        {
            // Each copy gets a distinct address: "246.60.200" becomes "246." + added/256 + "." +
            // added%256, so copy 300 reads 246.1.44.
            large.append(item.replace("246.60.200", "246." + (added / 256) + "." + (added % 256)));
            added++;
        }

        // re-attach the ending brackets
        large.append(siString.substring(siString.length()-2));

        // make a String out of the StringBuilder
        String largeString = large.toString();

        // Logs how many copies were added and the final length.
        logger.info("Added " + added + " Large SI size " + largeString.length());

        // parse the large object
        try
        {
            // the json parser
            JSONParser parser = new JSONParser();
            // The cast assumes an object at the top level; a ParseException is caught below and
            // only logged.
            JSONObject largeObject = (JSONObject)parser.parse(largeString);

            // Only construction is checked; no lookups are done on the large mapping.
            LocationMapping mapping = new LocationMapping(largeObject);
            // just check the map works
            assertThat(mapping, notNullValue());
        }
        catch (ParseException e)
        {
            logger.error("Unable to parse large location mapping", e);
        }
    }

    /**
     * Add a second entry for one with a valid BSSID, and one with a valid IP
     * address, but with a different location. Just check parsing is ok in this case.
     */
    @Test
    public void testDuplicatedItems()
    {
        // The two BSSIDs differ only in case, so they collide after normalization. Their addresses
        // differ in HNO (123 against 999).
        String duplicatedBssid = "{ " + q("EmergencyLocation") + " : [ { " +
            p("BSSID", "00:11:22:aa:bB:CC") + ", " +
            q("CivicAddress")+ ": { \"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 2\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" }}," +
            "{" + p("BSSID", "00:11:22:aa:bb:cc") + ", " +
            q("CivicAddress") + ": { \"HNO\": 999, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 2\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" }},]}";
        // Both entries share the public IP and subnet and differ only in HNO.
        String duplicatedIpAddress = "{ " + q("EmergencyLocation") + " : [ { " +
            p("PublicIP", "176.246.60.200") + ", " +
            p("InternalSubnet", "129.168.0.0/24") + ", " +
            q("CivicAddress")+ ": { \"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" }},{ " +
            p("PublicIP", "176.246.60.200") + ", " +
            p("InternalSubnet", "129.168.0.0/24") + ", " +
            q("CivicAddress")+ ": { \"HNO\": 987, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" }}," +
            "]}";

        // Only checks that construction copes with duplicates; which entry wins is not asserted.
        LocationMapping mapping = new LocationMapping(parseJsonString(duplicatedBssid));
        assertThat(mapping, notNullValue());

        mapping = new LocationMapping(parseJsonString(duplicatedIpAddress));
        assertThat(mapping, notNullValue());
    }

    /**
     * Add a second entry with overlapping IP addresses for subnets.
     */
    @Test
    public void testOverlappedSubnets()
    {
        // pick a local IP address
        InetAddress localAddress = null;
        // Uses the local host's own address so that the subnets are built around it.
        try
        {
            localAddress = InetAddress.getLocalHost();
        }
        catch (UnknownHostException  e)
        {
            // On failure, localAddress stays null.
            logger.warn("Unable to fetch local host address");
        }

        String[] parts = localAddress.getHostAddress().split("\\.");
        String subnetIP = parts[0] + "." + parts[1] + ".0.0";

        // Both entries share this public IP, so only the subnet tells them apart.
        String publicIP = "176.246.60.200";

        // the /17 subnet lies within the /16 subnet
        // .0/16 == 255.255.*.*
        // .0/17 == 255.255.128.*
        String overlappingSubnets = "{ " + q("EmergencyLocation") + " : [ { " +
            p("PublicIP", publicIP) + ", " +
            p("InternalSubnet", subnetIP + "/16") + ", " +
            q("CivicAddress")+ ": { \"HNO\": 123, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" }},{ " +
            p("PublicIP", publicIP) + ", " +
            p("InternalSubnet", subnetIP + "/17") + ", " +
            q("CivicAddress") + ": { \"HNO\": 987, \"RD\": \"Main Street\", \"LOC\": \"FLOOR 3\", \"A3\": \"DENVER\", \"A1\": \"CO\", \"country\": \"US\" }}," +
            "]}";

        try
        {
            JSONParser parser = new JSONParser();
            // parse the overlapping subnet data
            JSONObject json = (JSONObject)parser.parse(overlappingSubnets);
            // Builds a mapping whose two subnets nest, one inside the other.
            LocationMapping mapping = new LocationMapping(json);

            // see if the overlapping subnets are found
            Set<?> expected = new HashSet<>(Arrays.asList(new String[] {subnetIP + "/16", subnetIP + "/17"}));
            // x.y.0.0 lies in both the /16 and the /17 subnet, since its seventeenth bit (the top
            // bit of a third octet of 0) is zero. Both are expected, compared as sets so order
            // does not matter.
            assertThat(new HashSet<>(mapping.findSubnetsForIp(subnetIP)), equalTo(expected));

            // now try to determine the address
            EmergencyLocation.savePublicIpAddress(publicIP);
            // The saved public IP is static state, used here with a null first argument together
            // with the mapping; the outcome is not asserted.
            EmergencyLocation.determineLocationAddress(null, mapping);

            // just check whether the location is missing
            EmergencyLocation.isMissingLocation();
        }
        catch (ParseException e)
        {
            logger.error("Unable to parse location mapping", e);
        }
    }

    @Test
    public void testNumbersRequiringLocationInfo()
    {
        // test some empty data
        String config = "";
        // An empty string gives an empty array, not an array holding one empty entry.
        assertThat(EmergencyLocation.processNumbersRequiringLocationInfoIntoRegexes(config),
                   is(emptyArray()));

        // test a single number
        config = "911";
        assertThat(EmergencyLocation.processNumbersRequiringLocationInfoIntoRegexes(config),
                   equalTo(new String[]{"911"}));

        // test some numbers with some spaces
        config = " 911 ; 933     ";
        // Entries are split on ';' and trimmed of surrounding spaces.
        assertThat(EmergencyLocation.processNumbersRequiringLocationInfoIntoRegexes(config),
                   equalTo(new String[]{"911", "933"}));

        // test a mix of regex values
        config = "112 ; regex=\"#.*\"; regex=\"151.*\"; 667";
        // Entries written as regex="..." pass through as the text inside the quotes, and the input
        // order is kept.
        assertThat(EmergencyLocation.processNumbersRequiringLocationInfoIntoRegexes(config),
                   equalTo(new String[]{"112", "#.*", "151.*", "667"}));

        // test numbers with regex characters that require conversion
        config = "*11 ; #345* ";
        // Plain numbers have '*' escaped to \* so it matches literally; '#' is left as is.
        assertThat(EmergencyLocation.processNumbersRequiringLocationInfoIntoRegexes(config),
                   equalTo(new String[]{"\\*11", "#345\\*"}));
    }

    @Test
    public void testIsNumberThatRequiresLocationInfo()
    {
        // create some regexes to test
        String config = "911;*11;regex=\"\\d22\"";
        // Gives the patterns 911, \*11 and \d22.
        String[] regexes = EmergencyLocation.processNumbersRequiringLocationInfoIntoRegexes(config);

        // exact numbers asked for
        assertTrue(EmergencyLocation.isNumberThatRequiresLocationInfo(regexes, "911"));
        assertTrue(EmergencyLocation.isNumberThatRequiresLocationInfo(regexes, "*11"));
        // constructed from the regex
        assertTrue(EmergencyLocation.isNumberThatRequiresLocationInfo(regexes, "922"));

        // regex variations that are not part of the spec
        assertFalse(EmergencyLocation.isNumberThatRequiresLocationInfo(regexes, "*22"));
        // '*' is not a digit, so *22 fails \d22, and 999 matches none of the patterns.
        assertFalse(EmergencyLocation.isNumberThatRequiresLocationInfo(regexes, "999"));
        // 9110 fails because a pattern has to match the whole number, not just its start.
        assertFalse(EmergencyLocation.isNumberThatRequiresLocationInfo(regexes, "9110"));
        // the whole number must match
        assertFalse(EmergencyLocation.isNumberThatRequiresLocationInfo(regexes, "9922"));
    }

    @Test
    public void testEmergencyCallContext()
    {
        // build a LocationAddress from a civic address
        JSONArray locations = (JSONArray)si.get("EmergencyLocation");

        // Takes the FLOOR 2 civic address from the first entry of si.
        LocationAddress location = new LocationAddress((JSONObject)((JSONObject)locations.get(0)).get("CivicAddress"));

        // set up the context
        String contentId = "pidf-attachment@somewhere.example.com";
        // The context pairs the address with the content ID used for the location attachment.
        EmergencyCallContext emergencyCallContext = new EmergencyCallContext(location, contentId);

        // get the LO XML and check a word that should be present
        String body = emergencyCallContext.getPIDFLOBody();
        // The PIDF-LO body must contain the civicAddress element name; no other content is
        // checked.
        assertThat(body, containsString("civicAddress"));

        // get the content ID - should still be ok
        assertThat(contentId, equalTo(emergencyCallContext.getContentId()));
    }


    @Test
    public void testClientDetails()
    {
        // set up a client details si with a specific IP address
        final String si = "[{\"data\":{\"ReportedIPAddress\":\"1.2.3.4\"}}]";

        // set up the handler with the callback data
        ClientDetailsDataHandler handler =
            new ClientDetailsDataHandler(mockService, new DataReadyCallback<ClientDetailsDataHandler>()
            {
                // data is the ReportedIPAddress value taken from the JSON. getPublicIpAddress must
                // return the same string, so the handler stores it before calling back. The local
                // si string shadows the field.
                @Override
                public void dataReceived(ClientDetailsDataHandler handler, Object data)
                {
                    // parsed JSON value
                    assertThat("1.2.3.4", equalTo(data));
                    // returned value
                    assertThat(handler.getPublicIpAddress(), equalTo(data));
                }

                // Left empty because no error is raised through the callback here.
                @Override
                public void errorReceived(ClientDetailsDataHandler handler, Object data)
                {
                    // not called in this test
                }
            });

        // handled response
        assertTrue(handler.onDataReceived(si));
        // bad json data - truncated and not handled
        assertFalse(handler.onDataReceived(si.substring(0, si.length()/2)));

        // check the handler is set up for SIs
        assertThat(handler.getSIName(), not(equalTo(null)));
        // As with the locations handler, the SI name, version and data format must be non-null.
        assertThat(handler.getCommPortalVersion(), not(equalTo(null)));
        assertThat(handler.getDataFormat(), not(equalTo(null)));

        // just check these do not cause any exceptions
        handler.onDataError(CPDataError.badRequest);
        // Both error calls only need to return without throwing.
        handler.onNetworkError(CPNetworkError.NETWORK_UNAVAILABLE);
    }

    /**
     * Declares UnknownHostException because getLocalHost is called without a try block.
     */
    @Test
    public void testDetermineEmergencyCallContext() throws UnknownHostException
    {
        // nothing set up so no context should be returned
        assertNull(EmergencyLocation.determineEmergencyCallContext(null, null, null));

        // save a public IP address
        String publicIpAddress = "176.246.60.200";
        // Stores the public IP in static state; getPublicIpAddress must hand back the same string.
        EmergencyLocation.savePublicIpAddress(publicIpAddress);
        assertThat(EmergencyLocation.getPublicIpAddress(), equalTo(publicIpAddress));

        // there is still no mapping to use
        assertNull(EmergencyLocation.determineEmergencyCallContext(null, null, null));

        // the local IP and public address should not result in a valid mapping
        InetAddress localAddress = InetAddress.getLocalHost();
        LocationMapping mapping = new LocationMapping(si);
        // si holds subnets the local host is expected to be outside of, so even with a mapping and
        // a public IP no context is expected.
        assertNull(EmergencyLocation.determineEmergencyCallContext(null, "dummy@example.com", mapping));

        // fix the SI to produce a mapping to test for
        String siAdjustedString = siString.replace("129.168.0.0", localAddress.getHostAddress());
        try
        {
            JSONObject siAdjusted = (JSONObject) ((JSONObject) ((JSONArray) new JSONParser().parse(
                siAdjustedString)).get(0)).get("data");
            mapping = new LocationMapping(siAdjusted);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    @Test
    public void testHashingHelperFunctions()
    {
        // simple test
        assertThat(EmergencyLocation.hashAddress(null), isEmptyOrNullString());

        // an actual address will be hashed to give a result
        try
        {
            // A literal address, so getByName does no lookup.
            InetAddress address = InetAddress.getByName("172.0.0.0");
            // Any real address must hash to a non-empty string.
            assertThat(EmergencyLocation.hashAddress(address), not(isEmptyString()));
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Parse an input JSON String and return the parsed form.
     * @param jsonString string for the JSON content
     * @return JSON object for the content, empty if it could not be parsed
     */
    private JSONObject parseJsonString(String jsonString)
    {
        // the parsed results
        JSONObject parsed = new JSONObject();

        // parsed starts as an empty object, so a ParseException leaves it empty and the method
        // returns that. A top-level array would fail the cast instead, and that exception is not
        // caught here.
        try
        {
            // the json parser
            JSONParser parser = new JSONParser();
            parsed = (JSONObject)parser.parse(jsonString);
        }
        catch (ParseException e)
        {
            // Only the message is logged, and the empty object is returned to the caller.
            logger.error("Could not parse JSON string: " + e);
        }

        return parsed;
    }
}
