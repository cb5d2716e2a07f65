package org.jitsi.util;

/**
 * Tells which operating system the program runs on.
 */
public class OSUtils
{
    private static final String OS_NAME = System.getProperty("os.name", "");

    public static final boolean IS_MAC = OS_NAME.startsWith("Mac");

    public static final boolean IS_WINDOWS = OS_NAME.startsWith("Windows");

    public static final boolean IS_LINUX = OS_NAME.startsWith("Linux");

    public static boolean isMac()
    {
        return IS_MAC;
    }

    public static boolean isWindows()
    {
        return IS_WINDOWS;
    }

    /**
     * Runs a command and waits for it to end.
     *
     * @param command the program and its arguments
     * @return what it printed: [0] standard output, [1] standard error;
     * an element is null where the command printed nothing there or could
     * not be run
     */
    public static String[] execCmd(String[] command)
    {
        String[] result = new String[2];
        try
        {
            Process process = new ProcessBuilder(command).start();
            final byte[][] errBytes = { new byte[0] };
            Thread errReader = new Thread(() ->
            {
                try
                {
                    errBytes[0] = process.getErrorStream().readAllBytes();
                }
                catch (java.io.IOException e)
                {
                    // standard error could not be read: nothing printed there
                }
            });
            errReader.start();
            String out = new String(process.getInputStream().readAllBytes());
            errReader.join();
            String err = new String(errBytes[0]);
            process.waitFor();
            result[0] = out.isEmpty() ? null : out;
            result[1] = err.isEmpty() ? null : err;
        }
        catch (java.io.IOException e)
        {
            // the command could not be run: nothing printed
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return result;
    }

    /**
     * @return the version of macOS the program runs on, or null elsewhere
     */
    public static MacOSVersion getMacVersion()
    {
        return IS_MAC ? new MacOSVersion(System.getProperty("os.version", "0")) : null;
    }

    /**
     * A macOS version, e.g. "10.13".
     */
    public static class MacOSVersion
    {
        /**
         * OS X El Capitan.
         */
        public static final MacOSVersion EL_CAPITAN_10_11 = new MacOSVersion("10.11");

        private final int[] numbers;

        /**
         * @param version the dotted version, e.g. "10.13.6"
         */
        public MacOSVersion(String version)
        {
            String[] parts = version.split("\\.");
            numbers = new int[parts.length];
            for (int i = 0; i < parts.length; i++)
            {
                String digits = parts[i].replaceAll("[^0-9]", "");
                numbers[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            }
        }

        /**
         * @return whether this version is the given one or newer
         */
        public boolean isGreaterOrEqual(MacOSVersion other)
        {
            for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++)
            {
                int mine = i < numbers.length ? numbers[i] : 0;
                int theirs = i < other.numbers.length ? other.numbers[i] : 0;
                if (mine != theirs)
                    return mine > theirs;
            }
            return true;
        }
    }
}
