package net.java.dalvinix.communicator.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Helpers for processes the program starts.
 */
public class ProcessUtils
{
    private static final Logger logger = Logger.getLogger(ProcessUtils.class);

    /**
     * Closes the process's streams and ends it if it still runs.
     *
     * @param process the process; may be null
     */
    public static void dispose(Process process)
    {
        if (process == null)
        {
            return;
        }

        close(process.getOutputStream());
        close(process.getInputStream());
        close(process.getErrorStream());
        process.destroy();
    }

    private static void close(Closeable stream)
    {
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            logger.debug("Failed to close process stream: " + e);
        }
    }
}
