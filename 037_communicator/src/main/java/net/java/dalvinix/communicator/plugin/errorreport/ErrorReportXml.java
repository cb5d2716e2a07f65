package net.java.dalvinix.communicator.plugin.errorreport;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.java.dalvinix.communicator.util.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/*
 * Constructs an XML file, and then saves it to
 * a file via a temporary file.
 */
public class ErrorReportXml
{
    //  Logger.
    private static final Logger sLogger = Logger.getLogger(ErrorReportXml.class);

    // The current filename.
    private final String mName;

    // The XML contents.
    private final Document mDoc;

    // The root element.
    private final Element mRoot;

    /**
     * Initialises an XML object.
     */
    ErrorReportXml(String name)
            throws ParserConfigurationException
    {
        // A new factory and builder are made for each report, so instances share no parser state.
        DocumentBuilderFactory docFactory =
                DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // Initialise the document and create the root.
        mDoc = docBuilder.newDocument();
        // Every key-value pair becomes a child of this single root element.
        mRoot = mDoc.createElement("accession");
        mDoc.appendChild(mRoot);

        // Set the final filename.
        mName = name;
    }

    /**
     * Adds a new key-value pair to the document.
     */
    public void add(String key, String value)
    {
        // The key is used as the element name, so it must be a valid XML name, or createElement
        // throws. The value goes into a text node and is escaped when written.
        Element e = mDoc.createElement(key);
        Text t = mDoc.createTextNode(value);
        e.appendChild(t);
        mRoot.appendChild(e);
    }

    /**
     * Returns the temporary name of the report file.
     */
    public String getTemporaryName()
    {
        // Example: "report.xml" becomes "report.xml.tmp".
        return mName + ".tmp";
    }

    /**
     * Saves the contents of the XML file to the temporary name file
     * location.
     */
    public boolean save()
    {
        // This writes only the temporary file; finish() must be called to move it to the real
        // name. Failures are logged and returned as false, not thrown.
        try
        {
            TransformerFactory transformerFactory =
                    TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(mDoc);
            StreamResult result = new StreamResult(new File(getTemporaryName()));
            transformer.transform(source, result);
            return true;
        }
        catch (Exception e)
        {
            sLogger.error("Failed to save XML report file: " +
                          getTemporaryName(), e);
            return false;
        }
    }

    /**
     * Completes the file writing by saving to the actual
     * name of the file, deleting it first if it is already present.
     */
    public boolean finish()
    {
        // This is the same path as getTemporaryName().
        File tempFile = new File(mName + ".tmp");
        File resultFile = new File(mName);

        // Delete the existing file if it's already there.
        if (resultFile.exists())
        {
            // If the delete fails, the rename is still tried, and its result decides what is
            // returned.
            if (resultFile.delete())
            {
                sLogger.info("Deleted existing " + mName);
            }
            else
            {
                sLogger.error("Failed to delete: " + mName);
            }
        }
        else
        {
            sLogger.debug(mName + " doesn't exist");
        }

        // Rename the temporary to the final name.
        boolean success = tempFile.renameTo(resultFile);
        // Between the delete and the rename there is a moment when no final file exists. If the
        // rename fails, the old report is gone and only the .tmp file is left.
        if (success)
        {
            sLogger.info("Saved report XML: " + mName);
        }
        else
        {
            sLogger.error("Failed to save report XML: " + mName);
        }

        return success;
    }
}
