package net.java.dalvinix.communicator.impl.commportal.emergencylocation;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.commportal.InternalCommPortalService;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.protocol.emergencylocation.EmergencyCallContext;
import net.java.dalvinix.communicator.service.protocol.emergencylocation.LocationAddress;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.util.Hasher;

/**
 * Helpers for determining the emergency location of this device from the
 * location mapping, the BSSID of the connected network and the public and
 * local IP addresses.
 */
public class EmergencyLocation {

    // Profile names used in the emergency location data
    public static final String EMERGENCY_LOCATION = "EmergencyLocation";
    public static final String BSSID = "BSSID";
    public static final String PUBLIC_IP = "PublicIP";
    public static final String INTERNAL_SUBNET = "InternalSubnet";
    public static final String CIVIC_ADDRESS = "CivicAddress";

    /**
     * Read once when the class loads. When it is null, BSSID lookup is skipped and no local
     * addresses are found.
     */
    private static final NetworkAddressManagerService networkAddressManagerService = CommPortalActivator.getNetworkService();

    private static final Logger logger = Logger.getLogger(EmergencyLocation.class);

    /**
     * Shared by all callers. The location fields are written under mLocationLock. The public IP is
     * written under the class monitor by savePublicIpAddress.
     */
    private static String mPublicIpAddress;
    private static LocationAddress mLocationAddress;
    private static boolean mMissingLocation;

    private static final Object mLocationLock = new Object();

    /**
     * Returns the specified BSSID (MAC address) in upper case, so that it can
     * be compared regardless of the letter case it was reported in.
     *
     * @param bssid mac address to format
     * @return the upper case form of the specified mac address
     */
    public static String normalizeBssid(String bssid) {
        // Locale.ROOT avoids locale-specific case rules, such as the Turkish dotted and dotless i,
        // that would change how letters compare.
        return bssid.toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the textual form of the specified ip address as given by
     * InetAddress.getHostAddress(), or the string unchanged if it cannot be
     * resolved.
     *
     * @param ip address to format
     * @return normalized string representing the specified address
     */
    public static String normalizeIpAddress(String ip) {

        String normalized = ip;

        try {
            // For a literal this gives Java's canonical text, e.g. "::1" becomes
            // "0:0:0:0:0:0:0:1". A host name is resolved instead.
            normalized = InetAddress.getByName(ip).getHostAddress();
        } catch (UnknownHostException e) {
            logger.debug("Ip address " + Hasher.logHasher(ip)
                    + " will be returned unchanged");
        }

        return normalized;
    }

    /**
     * Returns the specified subnet, which is expected to have the form
     * {@code "<ip address>/<prefix>"}, with the host bits of the address
     * cleared.  Anything not of that form is returned unchanged.
     *
     * @param subnet the subnet address to normalize e.g. {@code 10.0.0.5/23}
     * @return string representing the specified subnet,
     *         e.g. {@code 10.0.0.5/23} becomes {@code 10.0.0.0/23}
     */
    public static String normalizeSubnetAddress(String subnet) {

        String normalized = subnet;

        try {
            // subnet should contain "<ip address>/<prefix>" like "10.0.0.5/23"
            String[] parts = subnet.split("/");
            // Input with no "/" or with more than one "/" is returned unchanged.
            if (parts.length == 2) {
                // Cannot use normalizeIpAddress here since it returns a string and we need bytes.
                byte[] address = InetAddress.getByName(parts[0]).getAddress();
                // A prefix that is not a number throws NumberFormatException to the caller,
                // because only UnknownHostException is caught.
                int prefixSize = Integer.parseInt(parts[1]);
                byte[] mask = maskForPrefixSize(address.length, prefixSize);

                for (int i = 0; i < address.length; ++i) {
                    address[i] &= mask[i];
                }

                InetAddress normal = InetAddress.getByAddress(address);
                normalized = normal.getHostAddress() + "/" + prefixSize;
            }
        }
        catch (UnknownHostException e) {
            logger.debug("Subnet " + subnet + " will be returned unchanged");
        }

        return normalized;
    }

    /**
     * Builds a network mask of the given length in bytes with the top
     * prefixSize bits set.
     */
    static byte[] maskForPrefixSize(int length, int prefixSize) {
        // For example, length 4 with prefix 23 gives FF FF FE 00. A prefix of 0 or less gives all
        // zeros. A prefix of 32 or more for IPv4 gives all FF.
        byte[] mask = new byte[length];

        int setBits = prefixSize;
        for (int i = 0; i < mask.length; i++) {
            if (setBits > 0) {
                // For a partial byte, e.g. 7 bits left, 0xff << 1 = 0x1FE, and the cast to byte
                // keeps 0xFE.
                mask[i] = setBits >= 8 ? (byte) 0xff : (byte) (0xff << (8 - setBits));
                setBits = setBits - 8;
            } else {
                mask[i] = 0;
            }
        }

        return mask;
    }

    /**
     * Builds an array of regex patterns matching the numbers that require
     * location info to be sent with the call.
     * <ul>
     * <li>entries of the form regex="foo" are used as the regex foo.
     * <li>other entries that are not entirely digits have any '*' escaped.
     * <li>entries that are entirely digits are used as they are.
     * </ul>
     *
     * @param numbers semi-colon separated, white space tolerant list of numbers which may be specified
     *                using regex="foo".
     * @return the array of regexes to match numbers against.
     */
    public static String[] processNumbersRequiringLocationInfoIntoRegexes(String numbers) {
        // Remove any spaces since these are meant to be ignored
        numbers = numbers.replaceAll(" ", "");
        // "".split(";") would return [""], a pattern that matches only an empty number, so empty
        // input gives no patterns. Trailing separators are dropped by split, but an empty entry
        // between two separators stays as "".
        String[] locationNumbers = (numbers.length() == 0) ? new String[0] : numbers.split(";");

        for (int i = 0; i < locationNumbers.length; i++) {

            String locationNumber = locationNumbers[i];
            // If a valid regex entry is specified in the number string extract the regex
            if (locationNumber.startsWith("regex=\"") && locationNumber.endsWith("\"")) {
                locationNumber = locationNumber.substring("regex=\"".length(), locationNumber.length() - 1);

            } else if (!locationNumber.matches("\\d*")) {
                // Not entirely digits, so escape '*' so it is matched literally
                logger.info("number is not entirely digits " + locationNumber);
                locationNumber = locationNumber.replace("*", "\\*");
            }

            locationNumbers[i] = locationNumber;
        }
        return locationNumbers;
    }

    /**
     * Determines if the specified number matches any of the patterns for
     * numbers that require location info.
     *
     * @param locationNumbers regexes of numbers that require location info
     * @param number          number provided by the user.
     * @return true if the number matches one of the regexes.
     */
    public static boolean isNumberThatRequiresLocationInfo(String[] locationNumbers, String number) {

        boolean isNumberThatRequiresLocationInfo = false;

        for (String locationNumber : locationNumbers) {
            // String.matches needs the whole number to match, so "9990" does not match "999".
            if (number.matches(locationNumber)) {
                logger.info("Matched number " + number + " with " + locationNumber);
                isNumberThatRequiresLocationInfo = true;
                break;
            }
        }
        return isNumberThatRequiresLocationInfo;
    }

    /**
     * Tries for up to a second to determine the current location, then
     * builds an emergency call context from the saved location address.
     *
     * @param contentId the content id for the call context
     * @param locationMapping mapping from BSSID and IP addresses to location.
     * @param commPortalService commPortalService to save missing location state.
     * @return the call context, or null if no location is known
     */
    public static EmergencyCallContext determineEmergencyCallContext(String contentId, LocationMapping locationMapping,
            CommPortalService commPortalService) {
        EmergencyCallContext emergencyCallContext = null;
        // get with a timeout does not cancel the task. A lookup that times out keeps running and
        // may still update the saved location later.
        CompletableFuture<Void> fetchLocationAddress = CompletableFuture.runAsync(
                () -> determineLocationAddress(locationMapping, commPortalService));

        try {
            logger.debug("Trying to determine emergency location");
            fetchLocationAddress.get(1, TimeUnit.SECONDS);
            logger.debug("Determined emergency location");
        } catch (TimeoutException tex) {
            logger.warn("Timed out determining emergency location - continue with cached location info");
            CommPortalActivator.getAnalyticsService().onEvent(AnalyticsEventType.TIMEOUT_GETTING_EMERGENCY_LOCATION);
        } catch (Exception ex) {
            logger.error("Hit exception determining emergency location - continue with cached location info", ex);
        }

        // On timeout or error, this may be the address saved by an earlier call. It is read once,
        // as another lookup may reset it meanwhile.
        LocationAddress locationAddress = mLocationAddress;
        if (locationAddress != null) {
            logger.debug("Creating emergency call context with location info.");
            emergencyCallContext = new EmergencyCallContext(locationAddress, contentId);
        } else {
            logger.warn("Unable to get emergency location - continue without location info");
        }

        return emergencyCallContext;
    }

    /**
     * Returns the connected local addresses of this device, excluding
     * loopback, wildcard and link local addresses.
     *
     * @return the set of connected local addresses
     */
    static Set<InetAddress> getLocalAddresses() {
        // Returns an empty set if there is no network service. After an exception, it returns the
        // addresses collected so far.
        Set<InetAddress> localAddresses = new HashSet<>();

        if (networkAddressManagerService == null) {
            return localAddresses;
        }

        try {
            List<NetworkInterface> interfaces = networkAddressManagerService.getNetworkInterfaces(true);
            for (NetworkInterface networkInterface : interfaces) {
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() &&
                        !address.isAnyLocalAddress() &&
                        !address.isLinkLocalAddress() &&
                        networkAddressManagerService.isConnected(address)) {
                        logger.debug("Adding connected address: " + hashAddress(address));
                        localAddresses.add(address);
                    }
                }
            }

            // Used only for the diagnostic log line; it does not change the result.
            InetAddress localAddress = InetAddress.getLocalHost();
            if (!localAddresses.contains(localAddress)) {
                logger.info("getLocalHost returned invalid address: " + hashAddress(localAddress));
            }
        } catch (UnknownHostException | SocketException e) {
            logger.warn("Unable to fetch local host address info");
        }

        return localAddresses;
    }

    /**
     * Recomputes the saved location under mLocationLock and reports the missing-location state.
     * Location counts as missing only when a mapping exists, at least one connected local address
     * exists, and none of them maps to a location.
     */
    public static LocationAddress determineLocationAddress(LocationMapping locationMapping,
            CommPortalService commPortalService) {
        synchronized (mLocationLock) {
            boolean oldMissingLocation = mMissingLocation;
            LocationAddress locationAddress = null;
            if (locationMapping == null || locationMapping.isEmpty()) {
                // No mapping means no location is needed, so it is not missing
                logger.info("Cannot determine location address because no mapping available");
                mLocationAddress = null;
                updateMissingLocation(oldMissingLocation, false, commPortalService);
            } else {
                Set<InetAddress> localAddresses = getLocalAddresses();
                for (InetAddress localAddress : localAddresses) {
                    // findLocationForAddress takes mLocationLock again, which is allowed because
                    // the lock is reentrant, and saves any match itself.
                    locationAddress = findLocationForAddress(locationMapping, localAddress, commPortalService);

                    // If a location was found using this address, then use it!  No need to
                    // consider any others.
                    if (locationAddress != null) {
                        logger.debug("Found location for " + hashAddress(localAddress) +
                                     " not checking any other local addresses.");
                        break;
                    }
                }

                mLocationAddress = locationAddress;
                boolean newMissingLocation = (mLocationAddress == null) && !localAddresses.isEmpty();
                updateMissingLocation(oldMissingLocation, newMissingLocation, commPortalService);
            }

            String loggableLocationAddress = mLocationAddress == null ? null:Hasher.logHasher(mLocationAddress.toString());
            logger.debug("Returning location address: " + loggableLocationAddress);
        }

        return mLocationAddress;
    }


    /**
     * Determine and return the current location address.
     * There are two methods for determining the current location.  One uses BSSID, if the device is
     * connected to a WIFI network.  The other uses Public and Internal IP addresses for devices which
     * are not connected to a WIFI network.
     *
     * @param locationMapping mapping from BSSID and IP addresses to location.
     * @param localAddress the address of this device.
     * @param commPortalService commPortalService to save missing location state.
     * @return current location address
     */
    public static LocationAddress findLocationForAddress(LocationMapping locationMapping, InetAddress localAddress, CommPortalService commPortalService) {

        LocationAddress locationAddress = null;

        // First, try to get a BSSID from the connected WiFi network.
        String bssid = networkAddressManagerService != null ? networkAddressManagerService.getBSSID(localAddress) : "";

        // When a BSSID is reported but is not in the mapping, the IP-based lookup is not tried for
        // this address.
        if (!bssid.equals("")) {
            // Look for location address mapping based on this BSSID
            LocationAddress locationAddressViaBssid = locationMapping.find(bssid);
            if (locationAddressViaBssid != null) {
                logger.info("Local ip address " + hashAddress(localAddress) +
                            " gave BSSID " + Hasher.logHasher(bssid) + " which was in the mapping");
                locationAddress = locationAddressViaBssid;
            }
        } else {
            // Not connected to WIFI so use the saved public IP
            // and find the mapping between Public IP and Internal Subnet
            String publicIp = getPublicIpAddress();
            // The IP lookup depends on a public IP saved earlier by savePublicIpAddress.
            if (publicIp == null) {
                logger.error("No saved public IP address");
            } else {
                List<String> localSubnets = locationMapping.findSubnetsForIp(localAddress);

                logger.error("No BSSID found but found " + localSubnets + " localSubnets for local address "+ hashAddress(localAddress) + " in location mapping: "+locationMapping);

                // The set keeps equal addresses from overlapping subnets only once, so only
                // distinct locations count as overlapping.
                Set<LocationAddress> locationAddresses = new HashSet<LocationAddress>(localSubnets.size());
                for (String localSubnet : localSubnets) {

                    // Create a Pair of public and private IP addresses
                    IPPairing ipPairing = new IPPairing(publicIp, localSubnet);

                    LocationAddress address = locationMapping.find(ipPairing);

                    if (address != null) {
                        logger.info("Local ip address " + hashAddress(localAddress) +
                                    " gave subnet " + localSubnet +
                                    " which together with public ip address " + Hasher.logHasher(publicIp) +
                                    " was in the mapping");

                        locationAddresses.add(address);
                    }

                }

                int numberOfAddresses = locationAddresses.size();
                if (numberOfAddresses > 0) {
                    if (numberOfAddresses > 1) {
                        // Overlapping subnets matched; just use one of them
                        logger.warn("Overlapping subnets gave "+numberOfAddresses+ " matches");
                    }
                    // HashSet order is not defined, so which of several matches is used is
                    // arbitrary.
                    LocationAddress locationAddressViaIpMapping = locationAddresses.iterator().next();
                    locationAddress = locationAddressViaIpMapping;
                } else {
                    logger.debug("Local ip address " + hashAddress(localAddress) +
                                " together with public ip address " + Hasher.logHasher(publicIp) +
                                " was not in the mapping");
                }
            }
        }

        // Saving here means a direct call also updates the shared state and clears the missing
        // flag.
        if (locationAddress != null) {

            // There's a match, so save it; the location is no longer missing
            synchronized (mLocationLock) {
                logger.debug("Updating saved location address");
                boolean oldMissingLocation = mMissingLocation;
                mLocationAddress = locationAddress;
                updateMissingLocation(oldMissingLocation, false, commPortalService);
            }
        }

        return locationAddress;
    }


    /**
     * Returns a hashed string for the specified address, suitable for
     * logging.  A null address is hashed as null.
     *
     * @param address the address to hash.
     * @return hashed string for the specified address
     */
    static String hashAddress(InetAddress address) {
        return Hasher.logHasher(address != null ? address.getHostAddress() : null);
    }

    /**
     * Saves the Public IP address used by this class to determine location data
     *
     * @param publicIp IP address
     * @param commPortalService - the implementation object
     */
    public synchronized static void savePublicIpAddress(String publicIp, InternalCommPortalService commPortalService) {
        // The static synchronized method locks the class, not mLocationLock;
        // determineLocationAddress then takes mLocationLock inside it.
        logger.debug("Received new public ip: " + Hasher.logHasher(publicIp) + ".  Old public IP: " + Hasher.logHasher(mPublicIpAddress));

        // publicIp must not be null. An unchanged IP causes no recalculation.
        if (!publicIp.equals(mPublicIpAddress)) {
            // The location address depends on the public IP, so recalculate it
            // using the latest location mapping
            mPublicIpAddress = publicIp;
            determineLocationAddress(commPortalService.getLatestLocationMapping(), commPortalService);
        }

    }

    /**
     * Returns the public IP address used by this class to determine location data.
     * If there is no WiFi connection, the public IP address is used in conjunction with local
     * IP address to determine the current location.
     * @return public IP address
     */
    public static String getPublicIpAddress() {
        return  mPublicIpAddress;
    }

    /**
     * Updates the missingLocation state and passes the old and new values
     * to the commPortalService.
     *
     * @param oldMissingLocation missing location value at the start of the caller logic
     * @param newMissingLocation missing location value at the end of the caller logic
     * @param commPortalService - the implementation object
     */
    public static void updateMissingLocation(boolean oldMissingLocation, boolean newMissingLocation, CommPortalService commPortalService) {
        synchronized (mLocationLock) {
            mMissingLocation = newMissingLocation;
            logger.debug("Updating oldMissingLocation " + oldMissingLocation + " to newMissingLocation " + newMissingLocation);
            // The service is called on every update, even when the value has not changed.
            commPortalService.onMissingLocationUpdated(oldMissingLocation, newMissingLocation);
        }
    }

    /** Returns true if emergency location(s) are configured for the company and location is not known.
     *
     * @return true if the location is missing, false otherwise
     */
    public static boolean isMissingLocation() {
        return mMissingLocation;
    }
}
