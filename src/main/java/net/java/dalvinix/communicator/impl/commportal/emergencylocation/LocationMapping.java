package net.java.dalvinix.communicator.impl.commportal.emergencylocation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.dalvinix.communicator.service.protocol.emergencylocation.LocationAddress;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.util.Hasher;
import org.jitsi.util.JsonUtils;

/**
 * This class parses and holds a mapping from BSSIDs/IPs/subnets to Location's
 */
public class LocationMapping {
    /**
     * The logger
     */
    private final static Logger logger = Logger.getLogger(LocationMapping.class);
    /**
     * The map from bssids to locations
     */
    private final HashMap<String, LocationAddress> bssidMap = new HashMap<>();
    /**
     * The map from ips/subnets to locations
     */
    private final HashMap<IPPairing, LocationAddress> ipMap = new HashMap<>();
    /**
     * The known subnets
     */
    private final Set<String> subnets = new HashSet<>();

    /**
     * The create a new LocationMapping from the JSON object passed in
     *
     * @param json The JSON representation of the map
     */
    public LocationMapping(JsonObject json) {
        JsonArray locations = json.getAsJsonArray("EmergencyLocation");
        // With no EmergencyLocation array, the mapping stays empty.
        if (locations != null) {
            for (int i = 0; i < locations.size(); i++) {
                JsonObject location = locations.get(i).getAsJsonObject();
                LocationAddress address = new LocationAddress(location.getAsJsonObject("CivicAddress"));
                String bssid = JsonUtils.getStringFromJson(location, "BSSID");
                if (bssid != null) {
                    // Keys are stored normalized, and find(String) normalizes the same way, so
                    // lookups match whatever BSSID format is given. A later duplicate replaces the
                    // earlier entry.
                    LocationAddress old = bssidMap.put(EmergencyLocation.normalizeBssid(bssid), address);
                    if (old != null && !address.equals(old)) {
                        logger.error("Duplicated value " + Hasher.logHasher(bssid) + " mapping to different addresses " + Hasher.logHasher(address.toString()) + " vs " + Hasher.logHasher(old.toString()));
                    }
                }
                String publicIp = JsonUtils.getStringFromJson(location, "PublicIP");
                String internalSubnet = JsonUtils.getStringFromJson(location, "InternalSubnet");
                // One entry can be stored in both maps. An entry with no BSSID, IP or subnet is
                // parsed but not stored.
                if (publicIp != null || internalSubnet != null) {
                    publicIp = publicIp == null ? null : EmergencyLocation.normalizeIpAddress(publicIp);
                    internalSubnet = internalSubnet == null ? null : EmergencyLocation.normalizeSubnetAddress(internalSubnet);
                    IPPairing pair = new IPPairing(publicIp, internalSubnet);
                    // A later entry with the same pair replaces the earlier one. The error is
                    // logged only when the two addresses differ.
                    LocationAddress old = ipMap.put(pair, address);
                    if (old != null && !address.equals(old)) {
                        logger.error("Duplicated value " + pair + " mapping to different addresses " + Hasher.logHasher(address.toString()) + " vs " + Hasher.logHasher(old.toString()));
                    }
                    if (internalSubnet != null) {
                        subnets.add(internalSubnet);
                    }
                }
            }
        }
    }

    /**
     * Find the LocationAddress for the given bssid (or null if not found)
     *
     * @param bssid The bssid to get the location address for
     * @return The LocationAddress if found else null
     */
    public LocationAddress find(String bssid) {
        return bssidMap.get(EmergencyLocation.normalizeBssid(bssid));
    }

    /**
     * Find the LocationAddress for the given IPPairing (or null if not found)
     *
     * @param ipPairing The IPPairing to get the location address for
     * @return The LocationAddress if found else null
     */
    public LocationAddress find(IPPairing ipPairing) {
        // Keys were built from normalized strings, and this lookup applies no normalization, so
        // callers need to pass normalized values to get a match.
        return ipMap.get(ipPairing);
    }

    /**
     * Returns the number of BSSIDs in this LocationMapping
     *
     * @return The number of BSSIDs in this LocationMapping
     */
    public int bssidCount() {
        return bssidMap.size();
    }

    /**
     * Returns the number of IP's in this LocationMapping
     *
     * @return The number of IPs in this LocationMapping
     */
    public int ipMapCount() {
        return ipMap.size();
    }

    /**
     * Returns all of the known subnets that the given InetAddress is contained in
     *
     * @param inet the InetAddress to match
     * @return A List of subnets containing the InetAddress
     */
    public List<String> findSubnetsForIp(InetAddress inet) {
        List<String> matches = new ArrayList<>();
        try {
            byte[] address = inet.getAddress();
            for (String subnet : subnets) {
                String[] parts = subnet.split("/");
                byte[] subAddress = InetAddress.getByName(parts[0]).getAddress();
                int prefixSize = Integer.parseInt(parts[1]);

                // IPv4 and IPv6 addresses have different byte lengths, so a subnet of the other
                // family is skipped rather than compared.
                if (subAddress.length != address.length) {
                    continue;
                }

                byte[] mask = EmergencyLocation.maskForPrefixSize(address.length, prefixSize);
                boolean isContained = true;
                for (int index = 0; index < address.length; index++) {
                     if ((address[index] & mask[index]) != (subAddress[index] & mask[index])) {
                         isContained = false;
                         break;
                     }
                }

                if (isContained) {
                    matches.add(subnet);
                }
            }
        } catch (UnknownHostException | NullPointerException e) {
            logger.info("Unable to handle inet " + Hasher.logHasher(inet != null ? inet.getHostAddress() : null) + " against subnets " + subnets);
        }
        // More than one match is only warned about, and all matches are still returned.
        if (matches.size() > 1) {
            logger.warn("Unexpectedly found " + matches.size() + " matches for " + Hasher.logHasher(inet != null ? inet.getHostAddress() : null) + " as " + matches);
        }
        return matches;
    }

    /**
     * Returns all of the known subnets that the given InetAddress string is contained in
     *
     * @param ip the InetAddress string to match
     * @return A List of subnets containing the InetAddress string
     */
    public List<String> findSubnetsForIp(String ip) {
        List<String> matched = new ArrayList<>();
        try {
            // An address that cannot be resolved gives an empty list rather than an exception.
            matched = findSubnetsForIp(InetAddress.getByName(ip));
        } catch (UnknownHostException e) {
            logger.info("Unable to match " + Hasher.logHasher(ip));
        }
        return matched;
    }

    /**
     * Returns true iff this LocationMapping contains no data
     *
     * @return true iff this LocationMapping contains no data
     */
    public boolean isEmpty() {
        return bssidMap.isEmpty() && ipMap.isEmpty() && subnets.isEmpty();
    }

    @Override
    public String toString() {
        return bssidMap.size() + " BSSIDs, " + ipMap.size() + " IPs, " + subnets.size() + " subnets: " + super.toString();
    }
}
