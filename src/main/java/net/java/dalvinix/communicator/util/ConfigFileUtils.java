package net.java.dalvinix.communicator.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Helper class to deal with .properties configuration files
 */
public class ConfigFileUtils
{
    // Suffix of property names that hold passwords
    static final String PASSWORD = "PASSWORD";

    /**
     * Checks whether a configuration file contains a password so would be
     * unsuitable for log collection.
     * @param inputFile java.io.File representing properties file to check
     * @return true if any of the names of the properties contains
     *              "PASSWORD" at the end.  Otherwise false.
     */
    public static boolean isDirty(File inputFile)
    {
        // A null output file means nothing is written, and the scan stops at the first password
        // line.
        return sanitiseOrCheckFile(inputFile, null);
    }

    /**
     * Creates a copy of the configuration file that is suitable for log
     * collection.  If the properties file doesn't exist, or can't be parsed,
     * then the output file isn't written.
     * @param inputFile java.io.File representing properties file to parse
     * @param outputFile java.io.File representing the contents of
     *        inputFile, minus any properties with names that end in "PASSWORD"
     */
    public static void sanitiseFile(File inputFile, File outputFile)
    {
        // The result is discarded; failures are only logged, never thrown to the caller.
        sanitiseOrCheckFile(inputFile, outputFile);
    }

    /**
     * Implementation for two functions above.  If there is no inputFile,
     * no output occurs.
     * If outputFile is not null then it will be created or overwritten.
     * If it is null then no output will occur.
     * @param inputFile java.io.File representing source properties file
     * @param outputFile java.io.File representing the sanitised version
     * @return true if there are any properties whose names end in "PASSWORD"
     */
    private static boolean sanitiseOrCheckFile(File inputFile, File outputFile)
    {
        Logger sLog = Logger.getLogger(ConfigFileUtils.class);
        boolean writeOutput = (outputFile != null);
        sLog.debug(writeOutput ? "Sanitise file" : "Check file");
        boolean wasDirty = false;
        BufferedWriter outputBufferedWriter = null;
        BufferedReader inputBufferedReader = null;

        // A null or missing input returns false and leaves any existing output file untouched,
        // because the delete below is never reached.
        if ((inputFile != null) && inputFile.exists())
        {
            // If we're writing output and it already exists then delete it
            // so that we don't get partial file
            if (writeOutput && outputFile.exists())
            {
                sLog.warn("Need to delete old safe file");
                outputFile.delete();
            }

            try
            {
                inputBufferedReader = new BufferedReader
                    (new FileReader(inputFile));
                // The reader is opened first, so if it fails no output file is created.
                outputBufferedWriter = writeOutput ?
                    new BufferedWriter(new FileWriter(outputFile)) :
                    null;
                String line;

                while((line = inputBufferedReader.readLine()) != null)
                {
                    // The limit of 2 keeps a value that contains '=' whole: "another=value=2"
                    // gives ["another", "value=2"]. A line without '=' gives one element, so a
                    // bare key ending in PASSWORD still counts. An empty line gives [""] and is
                    // copied.
                    String[] parts = line.split("=", 2);

                    // The suffix match is case-sensitive: "sip.PASSWORD=x" matches,
                    // "sip.password=x" does not.
                    if (parts[0].endsWith(PASSWORD))
                    {
                        sLog.warn("Dirty config found: " + parts[0]);
                        wasDirty = true;

                        // No point looking at any more lines if all
                        // we care about is whether the file has any
                        // password lines in it
                        if (!writeOutput)
                        {
                            // Only in check mode; when sanitising, the loop goes on copying the
                            // remaining lines and still returns true.
                            break;
                        }
                    }
                    else if (writeOutput)
                    {
                        // Copy line to annotated file
                        outputBufferedWriter.write(line);
                        outputBufferedWriter.newLine();
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // We should never get here as we've already checked if
                // inputFile exists.
                sLog.error("Cannot find config file to include", fnfe);
            }
            catch (IOException ioe)
            {
                // Wouldn't expect this to happen - filesystem read fail, or
                // disk full
                sLog.error("Cannot read or write config to include", ioe);
            }
            finally
            {
                // The reader and writer are closed in separate try blocks so a failure closing one
                // still closes the other. Closing the writer flushes the buffered lines.
                if (inputBufferedReader != null)
                {
                    try
                    {
                        inputBufferedReader.close();
                    }
                    catch (IOException ioe)
                    {
                        sLog.error("Cannot close input config file", ioe);
                    }
                }
                if (outputBufferedWriter != null)
                {
                    try
                    {
                        outputBufferedWriter.close();
                    }
                    catch (IOException ioe)
                    {
                        sLog.error("Cannot close sanitised config file", ioe);
                    }
                }
            }
        }
        else
        {
            sLog.error("Failed to find input config file: " + inputFile);
        }

        // If reading fails part way, this reflects only the lines read before the failure.
        return wasDirty;
    }
}
