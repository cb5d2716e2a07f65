package net.java.dalvinix.communicator.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

/**
 * Makes a copy of a log (e.g. of HTTP headers) fit to be sent in an error
 * report: the values of credentials in it are replaced by "****".
 */
public class LogFileSanitiser
{
    private static final Logger sLog = Logger.getLogger(LogFileSanitiser.class);

    /**
     * Credential headers ("Authorization: ..."), and password, session and
     * token parameters ("Password=...").
     */
    private static final Pattern HEADER = Pattern.compile(
        "(?i)((?:authorization|proxy-authorization|cookie|set-cookie)\\s*:\\s*).*");

    private static final Pattern PARAMETER = Pattern.compile(
        "(?i)((?:password|passwd|pin|token|session[a-z]*)=)[^&\\s;\"]*");

    /**
     * Writes the sanitised copy; a missing or unreadable input writes
     * nothing.
     *
     * @param inputFile the log
     * @param outputFile the copy, replaced if it exists
     */
    public static void sanitiseFile(File inputFile, File outputFile)
    {
        if (inputFile == null || !inputFile.exists())
        {
            return;
        }
        try (BufferedReader in = Files.newBufferedReader(inputFile.toPath(),
                                                          StandardCharsets.ISO_8859_1);
             BufferedWriter out = Files.newBufferedWriter(outputFile.toPath(),
                                                          StandardCharsets.ISO_8859_1))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                line = HEADER.matcher(line).replaceAll("$1****");
                line = PARAMETER.matcher(line).replaceAll("$1****");
                out.write(line);
                out.newLine();
            }
        }
        catch (IOException e)
        {
            sLog.error("Failed to sanitise " + inputFile.getName(), e);
            outputFile.delete();
        }
    }
}
