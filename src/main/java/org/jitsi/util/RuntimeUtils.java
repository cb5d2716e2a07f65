package org.jitsi.util;

import java.io.IOException;

/**
 * Runs commands as separate processes.
 */
public class RuntimeUtils
{
    /**
     * Runs a command given as separate arguments, so none needs quoting.
     *
     * @param command the command and its arguments
     * @return the started process
     * @throws IOException if the process can't be started
     */
    public static Process execVarargs(String... command)
        throws IOException
    {
        return Runtime.getRuntime().exec(command);
    }
}
