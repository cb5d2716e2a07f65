package net.java.dalvinix.communicator.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Makes a copy of a config file fit to be sent in an error report: it leaves
 * out the properties whose names hold any of the given parts (passwords,
 * custom statuses, phone numbers...).
 */
public class ConfigFileSanitiser
{
    private static final Logger sLog = Logger.getLogger(ConfigFileSanitiser.class);

    /**
     * Writes the sanitised copy; a missing or unreadable input writes
     * nothing.
     *
     * @param inputFile the config file
     * @param outputFile the copy, replaced if it exists
     * @param namePartsToRemove a property whose name contains one of these is
     * left out
     */
    public static void sanitiseFile(File inputFile,
                                    File outputFile,
                                    String[] namePartsToRemove)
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
                int equals = line.indexOf('=');
                String name = (equals < 0) ? line : line.substring(0, equals);
                boolean remove = false;
                for (String part : namePartsToRemove)
                {
                    remove |= name.contains(part);
                }
                if (!remove)
                {
                    out.write(line);
                    out.newLine();
                }
            }
        }
        catch (IOException e)
        {
            sLog.error("Failed to sanitise " + inputFile.getName(), e);
            outputFile.delete();
        }
    }
}
