package org.jitsi.util.xml;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Makes and writes XML documents.
 */
public class XMLUtils
{
    /**
     * @return a new, empty, namespace-aware document
     * @throws Exception if no document builder can be made
     */
    public static Document createDocument() throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().newDocument();
    }

    /**
     * @param document the document
     * @return the document as XML text
     * @throws Exception if it cannot be written
     */
    public static String createXml(Document document) throws Exception
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
