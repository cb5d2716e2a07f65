package net.java.dalvinix.communicator.service.protocol.emergencylocation;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.java.dalvinix.communicator.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The location sent with an emergency call: the caller's civic address as a
 * PIDF-LO body (RFC 4119), referred to by a content ID from the call's
 * Geolocation header.
 */
public class EmergencyCallContext
{
    private static final Logger logger = Logger.getLogger(EmergencyCallContext.class);

    private static final String PIDF_NAMESPACE = "urn:ietf:params:xml:ns:pidf";

    private static final String GEOPRIV_NAMESPACE = "urn:ietf:params:xml:ns:pidf:geopriv10";

    /** The caller's address. */
    private final LocationAddress locationAddress;

    /** The content ID of the PIDF-LO body. */
    private final String contentId;

    /**
     * Creates a context.
     *
     * @param locationAddress the caller's address
     * @param contentId the content ID of the PIDF-LO body
     */
    public EmergencyCallContext(LocationAddress locationAddress, String contentId)
    {
        this.locationAddress = locationAddress;
        this.contentId = contentId;
    }

    /**
     * Returns the caller's address.
     *
     * @return the address
     */
    public LocationAddress getLocationAddress()
    {
        return locationAddress;
    }

    /**
     * Returns the content ID of the PIDF-LO body.
     *
     * @return the content ID
     */
    public String getContentId()
    {
        return contentId;
    }

    /**
     * Returns the PIDF-LO document holding the caller's address.
     *
     * @return the XML text, or null if it cannot be built
     */
    public String getPIDFLOBody()
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().newDocument();

            Element presence = doc.createElementNS(PIDF_NAMESPACE, "presence");
            presence.setAttribute("entity", "pres:" + contentId);
            doc.appendChild(presence);

            Element tuple = doc.createElementNS(PIDF_NAMESPACE, "tuple");
            tuple.setAttribute("id", "emergency-location");
            presence.appendChild(tuple);

            Element status = doc.createElementNS(PIDF_NAMESPACE, "status");
            tuple.appendChild(status);

            Element geopriv = doc.createElementNS(GEOPRIV_NAMESPACE, "gp:geopriv");
            status.appendChild(geopriv);

            Element locationInfo = doc.createElementNS(GEOPRIV_NAMESPACE, "gp:location-info");
            geopriv.appendChild(locationInfo);
            locationInfo.appendChild(locationAddress.getXmlElement(doc));

            Element usageRules = doc.createElementNS(GEOPRIV_NAMESPACE, "gp:usage-rules");
            geopriv.appendChild(usageRules);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        }
        catch (Exception e)
        {
            logger.error("Failed to build the PIDF-LO body", e);
            return null;
        }
    }
}
