package net.java.dalvinix.communicator.util;

/**
 * The program's logger (see {@link org.jitsi.util.Logger}).
 */
public class Logger
    extends org.jitsi.util.Logger
{
    protected Logger(java.util.logging.Logger logger)
    {
        super(logger);
    }

    public static Logger getLogger(Class<?> clazz)
    {
        return getLogger(clazz.getName());
    }

    public static Logger getLogger(String name)
    {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }
}
