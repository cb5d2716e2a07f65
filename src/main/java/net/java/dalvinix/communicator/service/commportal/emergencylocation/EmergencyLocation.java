package net.java.dalvinix.communicator.service.commportal.emergencylocation;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.protocol.EmergencyCallContext;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Handles ip address and BSSID finding and mapping and linking those with
 * location address info as well as holding the determined emergency location
 * information for a deployment.
 */
public class EmergencyLocation
{
    /**
     * Keys used in the JSON for emergency locations.
     */
    final static public String EMERGENCY_LOCATION = "EmergencyLocation";
    /**
     * LocationMapping reads these same keys as literal strings, so a renamed key must be changed
     * there too.
     */
    final static public String BSSID = "BSSID";
    final static public String PUBLIC_IP = "PublicIP";
    final static public String INTERNAL_SUBNET = "InternalSubnet";
    final static public String CIVIC_ADDRESS = "CivicAddress";

    /**
     * Default logger.
     */
    private static final Logger logger = Logger.getLogger(EmergencyLocation.class);

    /**
     * The public IP address for the deployment.  Might be null if location
     * mapping is not available.
     */
    private static String mPublicIpAddress;

    /**
     * Most recently computed location address.  Might be null if location
     * mapping is not available or the location is unknown.
     */
    private static LocationAddress mLocationAddress;

    /**
     * True if the most recently computed location is not known although at
     * least one connected local address was found.
     */
    private static boolean mMissingLocation;

    /**
     * Normalizes a BSSID, case converting everything to uppercase.
     * @param bssid The BSSID to normalize, must not be null
     * @return The fully normalized BSSID
     */
    public static String normalizeBssid(final String bssid)
    {
        // Locale.ROOT keeps the result independent of the default locale. BSSIDs from the mapping
        // and from the network go through this same call, so hash lookups match whatever case
        // either side uses.
        return bssid.toUpperCase(Locale.ROOT);
    }

    /**
     * Normalizes an IP address to fix the canonical form, removing extra zeros
     * that might be forced by the source.
     * @param ip The IP address to normalize, must not be null
     * @return The fully normalized IP address
     */
    public static String normalizeIpAddress(final String ip)
    {
        String normalized = ip;
        try
        {
            // A literal address is not looked up, only rewritten in canonical text, e.g.
            // "2001:DB8:0::1" becomes "2001:db8:0:0:0:0:0:1". A host name is resolved through DNS
            // and replaced by its address. An unresolvable one is returned as given.
            normalized = InetAddress.getByName(ip).getHostAddress();
        }
        catch (UnknownHostException ignore)
        {
            logger.debug("Ip address " + Hasher.logHasher(ip) + " will be returned unchanged");
        }
        return normalized;
    }

    /**
     * Normalizes a subnet address to fix the canonical form, removing extra
     * zeros that might be forced by the source and removing any bits to the
     * right of the prefix size that is specified (which would otherwise mean
     * the address wasn't the base of its subnet).
     * @param subnet The subnet address to normalize, must not be null
     * @return The fully normalized subnet address
     */
    public static String normalizeSubnetAddress(final String subnet)
    {
        String normalized = subnet;
        try
        {
            // Only the "address/prefix" form is rewritten; any other shape is returned as given.
            String[] parts = subnet.split("/");
            if (parts.length == 2)
            {
                byte[] address = InetAddress.getByName(parts[0]).getAddress();
                int prefixSize = Integer.parseInt(parts[1]);
                byte[] mask = maskForPrefixSize(address.length, prefixSize);
                // Clear all the right side bits to the right of the prefix size
                // so they match
                for (int i = 0; i < address.length; i++)
                {
                    address[i] &= mask[i];
                }
                InetAddress normal = InetAddress.getByAddress(address);
                normalized = normal.getHostAddress() + "/" + prefixSize;
            }
        }
        catch (UnknownHostException ignore)
        {
            logger.debug("Subnet " + subnet + " will be returned unchanged");
        }
        return normalized;
    }

    /**
     * Computes the mask for a prefix size for the supplied address byte length.
     * @param length The byte length of the address, must be 4 for IPv4 or 16
     *               for IPv6
     * @param prefixSize the prefix size in bits
     * @return a byte array for the mask
     */
    static byte[] maskForPrefixSize(final int length,
                                    final int prefixSize)
    {
        // Example: length 4 with prefix 20 gives ff ff f0 00. A prefix of 0 or less gives all
        // zeros, and one of length*8 or more gives all ff.
        byte[] mask = new byte[length];
        int setBits = prefixSize;
        for (int i = 0; i < mask.length; i++)
        {
            if (setBits > 0)
            {
                // The byte cast drops the bits shifted above bit 7, so 0xff << 4 = 0xff0 becomes
                // 0xf0.
                mask[i] = (byte) ((setBits >= 8)
                        ? 0xff
                        : (0xff << (8 - setBits)));
                setBits -= 8;
            }
            else
            {
                mask[i] = 0;
            }
        }
        return mask;
    }

    /**
     * Removes spaces and splits abbreviated numbers into the full number
     * regexes if any and returns an array of those.
     * @param numbers a semicolon-separated list of numbers or regexes
     *                regex-encoded like "regex="123.*"" if complicated
     */
    public static String[] processNumbersRequiringLocationInfoIntoRegexes(final String numbers)
    {
        // Empty or all-space input gives an empty array, which matches no number. Example: " 999;
        // 11*;regex=\"12.*\"" gives "999", "11\*" and "12.*".
        String cleaned = numbers.replaceAll(" ", "");
        String[] returnArray = cleaned.length() == 0
                               ? new String[0]
                               : cleaned.split(";");
        for (int i = 0; i < returnArray.length; i++)
        {
            String s = returnArray[i];
            // Strips the 7-character prefix regex=" and the closing quote; the rest is used
            // verbatim as a regex.
            if (s.startsWith("regex=\"") && s.endsWith("\""))
            {
                s = s.substring(7, s.length() - 1);
            }
            else if (!s.matches("\\d*"))
            {
                // Escape any '*' if the number is not all digits
                logger.info("number is not entirely digits " + s);
                // Only '*' is escaped so that it matches itself; every other character keeps its
                // regex meaning.
                s = s.replace("*", "\\*");
            }
            returnArray[i] = s;
        }
        return returnArray;
    }

    /**
     * Answers whether a number matches any of the supplied regexes.
     * @param regexes The pre-processed list of regex strings
     * @param number The number as entered by the user to be checked.
     * @return true if the number necessitates obtaining location info
     */
    public static boolean isNumberThatRequiresLocationInfo(final String[] regexes,
                                                           final String number)
    {
        boolean requiresLocationInfo = false;
        for (String s: regexes)
        {
            // String.matches needs the whole number to match, so "999" does not match "9991".
            if (number.matches(s))
            {
                logger.info("Matched number " + number + " with " + s);
                requiresLocationInfo = true;
                break;
            }
        }
        return requiresLocationInfo;
    }

    /**
     * Determines the emergency call context based on the location address mapping.
     * @param networkAddressManagerService The network address manager service
     * @param contentId The content ID to include with the context
     * @param locationMapping The location mapping that should have been downloaded
     * @return an emergency call context
     */
    public static EmergencyCallContext determineEmergencyCallContext(NetworkAddressManagerService networkAddressManagerService,
                                                                     String contentId,
                                                                     LocationMapping locationMapping)
    {
        EmergencyCallContext emergencyCallContext = null;
        // Recomputes the static location as a side effect, so getLocationAddress and
        // isMissingLocation reflect this call afterwards. No context is built when no location was
        // found.
        LocationAddress locationAddress = determineLocationAddress(networkAddressManagerService, locationMapping);

        if (locationAddress != null)
        {
            emergencyCallContext = new EmergencyCallContext(locationAddress, contentId);
        }
        return emergencyCallContext;
    }

    /**
     * Gets the  actual local address(es).  This might be empty, a single
     * address or several addresses, depending on which physical network is
     * attached.  And local address has to pass the isConnected test provided
     * by the network address manager service (when it exists) otherwise it is
     * excluded.
     * @param networkAddressManagerService The network address manager that can
     *        look for connected interfaces.  Can be null, in which case there
     *        will be no addresses returned.
     * @return a set that might be empty or have any number of found local
     *         addresses.
     */
    static Set<InetAddress> getLocalAddresses(NetworkAddressManagerService networkAddressManagerService)
    {
        Set<InetAddress> localAddresses = new HashSet<>();
        // Without a manager, connectivity can't be checked, so no addresses are reported.
        if (networkAddressManagerService == null)
        {
            return localAddresses;
        }
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while(inetAddresses.hasMoreElements())
                {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    // Only addresses that are not loopback, wildcard or link-local and that the
                    // manager reports as connected are kept.
                    if (!inetAddress.isLoopbackAddress()
                        && !inetAddress.isAnyLocalAddress()
                        && !inetAddress.isLinkLocalAddress()
                        && networkAddressManagerService.isConnected(inetAddress))
                    {
                        logger.debug("Adding connected address: " + hashAddress(inetAddress));
                        localAddresses.add(inetAddress);
                    }
                }
            }
            // Check the getLocalHost() response to see whether it is validated
            InetAddress localAddress = InetAddress.getLocalHost();
            if (!localAddresses.contains(localAddress))
            {
                logger.info("getLocalHost returned invalid address: " + hashAddress(localAddress));
            }
        }
        catch (UnknownHostException | SocketException e)
        {
            logger.warn("Unable to fetch local host address info");
        }
        return localAddresses;
    }

    /**
     * Gets a hashed address so as not to log actual addresses
     * @param address the address if any to hash
     * @return The hashed address, or null if null is input
     */
    static String hashAddress(final InetAddress address)
    {
        return Hasher.logHasher(address != null ? address.getHostAddress() : null);
    }

    /**
     * Determines the most recently active location address based upon the location mapping that has been fetched.
     * @param networkAddressManagerService The network address manager
     * @see #getLocationAddress()
     */
    synchronized static public LocationAddress determineLocationAddress(NetworkAddressManagerService networkAddressManagerService,
                                                                        final LocationMapping locationMapping)
    {
        // Both results are reset first so an empty mapping, or a pass that finds nothing, never
        // leaves the previous location in place.
        mLocationAddress = null;
        mMissingLocation = false;
        if ((locationMapping != null) && !locationMapping.isEmpty())
        {
            Set<InetAddress> localAddresses = getLocalAddresses(networkAddressManagerService);
            for (InetAddress localAddress : localAddresses)
            {
                // The loop only runs when there is a manager, since getLocalAddresses returns
                // nothing without one.
                String bssid = networkAddressManagerService != null
                               ? networkAddressManagerService.getBSSID(localAddress)
                               : "";
                // An empty BSSID selects the public IP and subnet route. A non-empty BSSID uses
                // only the BSSID map, with no fallback to subnets when that BSSID is unmapped.
                if (bssid.equals(""))
                {
                    // No BSSID for this address so try IP address route, if
                    // possible
                    String publicIp = getPublicIpAddress();
                    // The public IP comes from savePublicIpAddress; until it is set, the subnet
                    // route is skipped for every address.
                    if (publicIp != null)
                    {
                        // Look through the subnets to see if our address is in
                        // any of them
                        List<String> localSubnets = locationMapping.findSubnetsForIp(localAddress);
                        logger.error("No BSSID found but found " + localSubnets +
                                     " localSubnets for local address " + hashAddress(localAddress) +
                                     " in location mapping: " + locationMapping);
                        Set<LocationAddress> locationAddresses = new HashSet<>(localSubnets.size());
                        for (String localSubnet : localSubnets)
                        {
                            // Map keys hold the normalized public IP, so this only matches if the
                            // saved string is already in that form.
                            IPPairing ipPairing = new IPPairing(publicIp, localSubnet);
                            LocationAddress address = locationMapping.find(ipPairing);
                            if (address != null)
                            {
                                logger.info("Local ip address " + hashAddress(localAddress) +
                                            " gave subnet " + localSubnet +
                                            " which together with public ip address " +
                                            Hasher.logHasher(publicIp) + " was in the mapping");
                                locationAddresses.add(address);
                            }
                        }
                        int numberOfAddresses = locationAddresses.size();
                        if (numberOfAddresses > 0)
                        {
                            if (numberOfAddresses > 1)
                            {
                                logger.warn("Overlapping subnets gave " + numberOfAddresses + " matches");
                            }
                            // With several matches, HashSet iteration order decides which one is
                            // used.
                            LocationAddress locationAddressViaIpMapping = locationAddresses.iterator().next();
                            // The first location found across all local addresses wins; later
                            // differing ones are only logged.
                            if (mLocationAddress == null)
                            {
                                mLocationAddress = locationAddressViaIpMapping;
                            }
                            else if (!locationAddressViaIpMapping.equals(mLocationAddress))
                            {
                                logger.warn("More than one location found - ignoring " +
                                            Hasher.logHasher(locationAddressViaIpMapping.toString()));
                            }
                        }
                        else
                        {
                            logger.debug("Local ip address " + hashAddress(localAddress) +
                                         " together with public ip address " + Hasher.logHasher(publicIp) +
                                         " was not in the mapping");
                        }
                    }
                    else
                    {
                        logger.error("No saved public IP address");
                    }
                }
                else
                {
                    LocationAddress locationAddressViaBssid = locationMapping.find(bssid);
                    if (locationAddressViaBssid != null)
                    {
                        logger.info("Local ip address " + hashAddress(localAddress) +
                                                 " gave BSSID " + Hasher.logHasher(bssid) + " which was in the mapping");
                        if (mLocationAddress == null)
                        {
                            mLocationAddress = locationAddressViaBssid;
                        }
                        else if (!locationAddressViaBssid.equals(mLocationAddress))
                        {
                            logger.warn("More than one location found - ignoring " +
                                        Hasher.logHasher(locationAddressViaBssid.toString()));
                        }
                    }
                }
            }
            // Missing means connected addresses existed but none mapped. With no connected
            // addresses it stays false.
            mMissingLocation = (mLocationAddress ==  null) && !localAddresses.isEmpty();
        }
        else
        {
            logger.info("Cannot determine location address because no mapping available");
        }
        String loggableLocationAddress = mLocationAddress == null ? null : Hasher.logHasher(mLocationAddress.toString());
        logger.debug("Returning location address: " + loggableLocationAddress);
        return getLocationAddress();
    }

    /**
     * Saves the public IP so that EAS logic can determine an internal location address based upon the subnet
     * (and public IP) since there is not an internal BSSID for such a location.
     * @param publicIp the public IP address for the deployment.
     */
    static public void savePublicIpAddress(final String publicIp)
    {
        // Null clears it, which turns off the subnet route in determineLocationAddress.
        mPublicIpAddress = publicIp;
    }

    /**
     * Gets the saved public IP address for the deployment or null if client
     * details have not been fetched yet or there was an error.
     * @return the public IP address, or null if no IP address has been set
     */
    static public String getPublicIpAddress()
    {
        return mPublicIpAddress;
    }

    /**
     * Gets the most recently computed location address as computed from a
     * search for local IP addresses in the location information downloaded
     * from CommPortal (see {@code EmergencyLocationsDataHandler}).  The
     * location address is non-null if at least one location was found; the
     * first one found is used.
     * @return the last computed location address or null if not known or not
     *         applicable.
     */
    synchronized static public LocationAddress getLocationAddress()
    {
        return mLocationAddress;
    }

    /**
     * Checks whether the most recently calculated location is unknown although
     * connected local addresses were found.
     * @return true if there are connected local addresses but no location
     *         address was found for them.  Note that if this returns false
     *         it is still possible that no location address is available and
     *         this abnormal case should be also handled in EAS.
     */
    synchronized static public boolean isMissingLocation()
    {
        return mMissingLocation;
    }
}
