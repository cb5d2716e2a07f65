package net.java.dalvinix.communicator.service.protocol.emergencylocation;

import java.util.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A civic address of an emergency location, made from the CivicAddress JSON
 * object of an emergency location mapping: each member (country, A1, A3, RD,
 * HNO, LOC, ...) is one civic address element of RFC 5139. Two addresses are
 * equal when all their elements are.
 */
public class LocationAddress
{
    /** The XML namespace of civic addresses (RFC 5139). */
    public static final String CIVIC_ADDRESS_NAMESPACE
        = "urn:ietf:params:xml:ns:pidf:geopriv10:civicAddr";

    /** The civic address element names in the order of the schema sequence. */
    private static final List<String> ELEMENT_ORDER = Arrays.asList(
        "country", "A1", "A2", "A3", "A4", "A5", "A6", "PRM", "PRD", "RD",
        "STS", "POD", "POM", "RDSEC", "RDBR", "RDSUBBR", "HNO", "HNS", "LMK",
        "LOC", "FLR", "NAM", "PC", "BLD", "UNIT", "ROOM", "SEAT", "PLC",
        "PCN", "POBOX", "ADDCODE");

    /** Orders element names by schema sequence, unknown names last by name. */
    private static final Comparator<String> ELEMENT_COMPARATOR
        = new Comparator<String>()
    {
        @Override
        public int compare(String a, String b)
        {
            int ia = ELEMENT_ORDER.indexOf(a);
            int ib = ELEMENT_ORDER.indexOf(b);
            if (ia < 0)
                ia = ELEMENT_ORDER.size();
            if (ib < 0)
                ib = ELEMENT_ORDER.size();
            return ia != ib ? Integer.compare(ia, ib) : a.compareTo(b);
        }
    };

    /** The elements of the address, by name, in schema order. */
    private final SortedMap<String, String> elements
        = new TreeMap<>(ELEMENT_COMPARATOR);

    /**
     * Creates an address from a CivicAddress JSON object.
     *
     * @param civicAddress the JSON object, may be null
     */
    public LocationAddress(JsonObject civicAddress)
    {
        if (civicAddress != null)
        {
            for (Map.Entry<String, JsonElement> entry : civicAddress.entrySet())
            {
                JsonElement value = entry.getValue();
                if (value != null && value.isJsonPrimitive())
                    elements.put(entry.getKey(), value.getAsString());
            }
        }
    }

    /**
     * Returns the elements of the address.
     *
     * @return the elements, by name
     */
    public Map<String, String> getElements()
    {
        return Collections.unmodifiableSortedMap(elements);
    }

    /**
     * Returns the address as a civicAddress XML element.
     *
     * @param doc the document to create the element in
     * @return the element
     */
    public Element getXmlElement(Document doc)
    {
        Element civicAddress = doc.createElementNS(CIVIC_ADDRESS_NAMESPACE, "ca:civicAddress");
        for (Map.Entry<String, String> entry : elements.entrySet())
        {
            Element element = doc.createElementNS(CIVIC_ADDRESS_NAMESPACE, "ca:" + entry.getKey());
            element.setTextContent(entry.getValue());
            civicAddress.appendChild(element);
        }
        return civicAddress;
    }

    @Override
    public boolean equals(Object obj)
    {
        return this == obj
            || (obj instanceof LocationAddress
                && elements.equals(((LocationAddress) obj).elements));
    }

    @Override
    public int hashCode()
    {
        return elements.hashCode();
    }

    @Override
    public String toString()
    {
        return elements.toString();
    }
}
