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

    /**
     * Gets a logger for one instance of a class, named by the class and the instance.
     *
     * @param clazz the class
     * @param instance the name of the instance
     * @return the logger
     */
    public static Logger getLogger(Class<?> clazz, String instance)
    {
        return getLogger(clazz.getName() + "." + instance);
    }

    public static Logger getLogger(String name)
    {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }
}
