package net.java.dalvinix.communicator.util;

import java.util.Arrays;

/**
 * Logs the commands the program runs as separate processes.
 */
public class ProcessLogger
{
    private static final Logger logger = Logger.getLogger(ProcessLogger.class);

    private static final ProcessLogger sInstance = new ProcessLogger();

    /**
     * @return the process logger
     */
    public static ProcessLogger getLogger()
    {
        return sInstance;
    }

    /**
     * Logs at info level a command about to be run.
     *
     * @param command the command and its arguments
     */
    public void infoExec(String... command)
    {
        logger.info("Executing: " + Arrays.toString(command));
    }

    /**
     * Logs at trace level a command about to be run.
     *
     * @param command the command and its arguments
     */
    public void traceExec(String... command)
    {
        logger.trace("Executing: " + Arrays.toString(command));
    }
}
