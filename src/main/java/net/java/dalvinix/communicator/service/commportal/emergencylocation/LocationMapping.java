package net.java.dalvinix.communicator.service.commportal.emergencylocation;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A mapping from BSSIDs and from public IP / internal subnet pairs to
 * emergency location addresses.
 */
public class LocationMapping
{
    /**
     * Logger for the LocationMapping class.
     */
    private static final Logger logger =
                                    Logger.getLogger(LocationMapping.class);

    /**
     * Hashes a BSSID to a location address.
     */
    private final HashMap<String, LocationAddress> bssidMap = new HashMap<>();

    /**
     * Hashes an IP address with an internal subnet address to get a location
     * address.
     */
    private final HashMap<IPPairing, LocationAddress> ipMap = new HashMap<>();

    /**
     * All the internal subnets in the location mapping.
     */
    private final Set<String> subnets = new HashSet<>();

    /**
     * Instantiates a location mapping from a JSON structure, normally parsed
     * from CommPortal.
     * @param si the SI data as JSONObject data itself
     */
    public LocationMapping(final JSONObject si)
    {
        // A missing array gives an empty mapping. These keys match the constants in
        // EmergencyLocation.
        JSONArray locations = (JSONArray)si.get("EmergencyLocation");
        if (locations != null)
        {
            for (int i = 0; i < locations.size(); i++)
            {
                JSONObject location = (JSONObject)locations.get(i);
                // Every entry gets an address, passing null when CivicAddress is absent.
                LocationAddress address = new LocationAddress((JSONObject)location.get("CivicAddress"));
                String bssid = (String)location.get("BSSID");
                if (bssid != null)
                {
                    // Stored normalized so that find matches whatever case the device reports. A
                    // later duplicate replaces the earlier value.
                    LocationAddress old = bssidMap.put(EmergencyLocation.normalizeBssid(bssid), address);
                    if ((old != null) && !address.equals(old))
                    {
                        // Still takes the value given but logs the error, also below if address/old addresses don't
                        // match
                        logger.error("Duplicated value " +Hasher.logHasher( bssid) +" mapping to different addresses " +
                                     Hasher.logHasher(address.toString()) + " vs " + Hasher.logHasher(old.toString()));
                    }
                }
                String publicIp = (String)location.get("PublicIP");
                String internalSubnet = (String)location.get("InternalSubnet");
                // One entry may add both a BSSID mapping and an IP pairing. A pairing with one
                // part absent is still stored, with null in its place.
                if ((publicIp != null) || (internalSubnet != null))
                {
                    String normalizedPublicIp = publicIp == null ? null : EmergencyLocation.normalizeIpAddress(publicIp);
                    String normalizedSubnet = internalSubnet == null ? null : EmergencyLocation.normalizeSubnetAddress(internalSubnet);
                    IPPairing pair = new IPPairing(normalizedPublicIp, normalizedSubnet);
                    LocationAddress old = ipMap.put(pair, address);
                    if ((old != null) && !address.equals(old))
                    {
                        logger.error("Duplicated value " + pair + " mapping to different addresses " +
                                     Hasher.logHasher(address.toString()) + " vs " + Hasher.logHasher(old.toString()));
                    }
                    // Kept normalized so the strings findSubnetsForIp returns equal the subnet
                    // part of the ipMap keys.
                    if (normalizedSubnet != null)
                    {
                        subnets.add(normalizedSubnet);
                    }
                }
            }
        }
    }

    /**
     * Finds the location address that corresponds to a BSSID.
     * @param deviceBssid The device id (basic service set identifier which is
     *                    typically the MAC address of an AP, L2 node or router
     *                    in the network)
     * @return The location address if present, or null
     * @see #find(IPPairing)
     */
    public LocationAddress find(final String deviceBssid)
    {
        // deviceBssid must not be null.
        return bssidMap.get(EmergencyLocation.normalizeBssid(deviceBssid));
    }

    /**
     * Finds the location address that corresponds to an IP pair, one being
     * the outside (public) IP address the internet sees, and the other which
     * is the internal subnet that the local IP belongs to. The subnet address
     * is both normalized and stripped based upon its prefix size.
     * @param ipPairing the public IP address and internal subnet
     * @return The location address if present, or null
     * @see #find(String)
     */
    public LocationAddress find(final IPPairing ipPairing)
    {
        // Matches only when both strings are equal to a stored key as written.
        return ipMap.get(ipPairing);
    }

    /**
     * Used for testing and otherwise.
     * @return the count of BSSIDs in the mapping.
     */
    public int bssidCount()
    {
        return bssidMap.size();
    }

    /**
     * Used for testing and otherwise.
     * @return the count of IP pairs in the mapping.
     */
    public int ipMapCount()
    {
        return ipMap.size();
    }

    /**
     * Finds any of the subnets that have stored location information
     * corresponding to the supplied internal IP address.  Usually, there would
     * be at most one subnet but it is important to deal with the possibility
     * of being in more than one internal subnet when `inet` is nested within
     * one or more of the other subnets.  For example, the local address
     * 192.168.99.77 would match both a location defined for the subnet
     * 192.168.99.0/24 and one defined for 192.168.0.0/16.
     * @param inet the net address, must not be null
     * @return the possibly empty list of subnets that could be matched with
     *         `inet` that have stored location information for being
     *         defined for emergency calls.
     */
    public List<String> findSubnetsForIp(final InetAddress inet)
    {
        List<String> matches = new ArrayList<>();
        try
        {
            // 4 bytes for IPv4, 16 for IPv6.
            byte[] address = inet.getAddress();
            for (String subnet: subnets)
            {
                String[] parts = subnet.split("/");
                byte[] subAddress = InetAddress.getByName(parts[0]).getAddress();
                int prefixSize = Integer.parseInt(parts[1]);
                // Addresses of different families never match each other.
                if (subAddress.length == address.length)
                {
                    byte[] mask = EmergencyLocation.maskForPrefixSize(address.length, prefixSize);
                    // See whether address with masked off bits is equal to subAddress with mask applied
                    boolean isContained = true;
                    for (int ii = 0; ii < address.length; ii++)
                    {
                        if ((address[ii] & mask[ii]) != (subAddress[ii] & mask[ii]))
                        {
                            isContained = false;
                            break;
                        }
                    }
                    if (isContained)
                    {
                        matches.add(subnet);
                    }
                }
            }
        }
        catch (UnknownHostException | NullPointerException e)
        {
            // An exception ends the scan; the matches found before it are still returned.
            logger.info("Unable to handle inet " + Hasher.logHasher(inet != null ? inet.getHostAddress() : null) +
                        " against subnets " + subnets);
        }
        if (matches.size() > 1)
        {
            // This is abnormal and probably indicates a bad configuration but not much can be done except tell the sysadmins
            logger.warn("Unexpectedly found " + matches.size() +
                        " matches for " + Hasher.logHasher(inet != null ? inet.getHostAddress() : null) +
                        " as " + matches);
        }
        return matches;
    }

    /**
     * Finds any of the subnets that have stored location information
     * corresponding to the supplied internal IP address.  Usually, there would
     * be at most one subnet but it is important to deal with the possibility
     * of being in more than one internal subnet when `ip` is nested within
     * one or more of the other subnets.
     * @param ip the dotted quad IP address which doesn't need to be normalized
     * @return the possibly empty list of subnets that could be matched with
     *         `ip` that have stored location information for being
     *         defined for emergency calls.
     * @see #findSubnetsForIp(java.net.InetAddress)
     */
    public List<String> findSubnetsForIp(final String ip)
    {
        List<String> matched = new ArrayList<>();
        try
        {
            // A host name rather than a literal is resolved through DNS first.
            matched = findSubnetsForIp(InetAddress.getByName(ip));
        }
        catch (UnknownHostException e)
        {
            logger.info("Unable to match " + Hasher.logHasher(ip));
        }
        return matched;
    }


    /**
     * Answers whether or not the mapping has any locations configured (from
     * any map)
     * @return whether or not there are entries in any of the maps.
     */
    public boolean isEmpty()
    {
        // Subnets are only added together with an ipMap entry, so the subnet set never makes a
        // mapping non-empty by itself.
        return bssidMap.isEmpty() && ipMap.isEmpty() && subnets.isEmpty();
    }

    /**
     * Converts this object into a string, mostly intended for logging.
     * @return A string summarizing the number of locations for display in a
     *         log or debugger.
     */
    @Override
    public String toString()
    {
        // Only counts are printed, so no address from the mapping appears in the log.
        return bssidMap.size() + " BSSIDs, " + ipMap.size() +
            " IPs, " + subnets.size() + " subnets: " + super.toString();
    }
}
