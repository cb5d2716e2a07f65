/*
 * Builds a small XML document whose root element is "accession" and whose children are simple
 * key/text elements. add appends children in call order. save writes the document, indented, to a
 * ".tmp" sibling of the target name. finish then replaces the target with that temporary file.
 * Callers must call save before finish, or there is no temporary file to rename.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.java.dalvinix.communicator.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class ErrorReportXml
{
    private final static Logger sLogger = Logger.getLogger(ErrorReportXml.class);
    private final String mName;
    private final Document mDoc;
    private final Element mRoot;

    /**
     * The name is the final file path; only the root element exists until add is called.
     */
    ErrorReportXml(String name)
            throws ParserConfigurationException
    {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // root element
        mDoc = docBuilder.newDocument();
        mRoot = mDoc.createElement("accession");
        mDoc.appendChild(mRoot);

        mName = name;
    }

    /**
     * Each call appends a new element even when the key repeats. The key must be a legal XML
     * element name, or createElement throws a DOMException.
     */
    public void add(String key, String value)
    {
        Element e = mDoc.createElement(key);
        Text t = mDoc.createTextNode(value);
        e.appendChild(t);
        mRoot.appendChild(e);
    }

    public String getTemporaryName()
    {
        return mName + ".tmp";
    }

    /**
     * Failures are logged and reported as false rather than thrown, and the target file is left
     * untouched.
     */
    public boolean save()
    {
        try {
            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(mDoc);
            StreamResult result = new StreamResult(new File(getTemporaryName()));
            transformer.transform(source, result);
            return true;
        } catch (Exception e) {
            sLogger.error("Failed to save XML report file: " + getTemporaryName(), e);
        }

        return false;
    }

    /**
     * The ".tmp" suffix here must match getTemporaryName, or the rename looks for the wrong file.
     */
    public boolean finish()
    {
        File tempFile = new File(mName + ".tmp");
        File resultFile = new File(mName);

        if (resultFile.exists()) {
            // A failed delete is only logged; the rename is still attempted.
            if (resultFile.delete())
                sLogger.info("Deleted existing " + mName);
            else
                sLogger.error("Failed to delete: " + mName);
        } else {
            sLogger.debug(mName + " doesn't exist");
        }


        // The success of the whole save depends on this rename, whose result is returned to the
        // caller.
        boolean success = tempFile.renameTo(resultFile);

        if (success)
            sLogger.info("Saved report XML: " + mName);
        else
            sLogger.error("Failed to save report XML: " + mName);

        return success;

    }

}
