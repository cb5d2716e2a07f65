package org.jitsi.util.xml;

import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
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

    /**
     * Writes a document as indented XML.
     *
     * @param document the document
     * @param out where to write it (left open)
     * @throws java.io.IOException if it cannot be written
     */
    public static void indentedWriteXML(Document document, OutputStream out)
        throws java.io.IOException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            transformer.transform(new DOMSource(document), new StreamResult(out));
        }
        catch (javax.xml.transform.TransformerException e)
        {
            throw new java.io.IOException("Cannot write the document", e);
        }
    }
}
