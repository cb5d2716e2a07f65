/*
 * Adapts Smack's logging interface onto the application's Logger: each level method forwards its
 * message, and the throwable where one is given, to the same-named method of a Logger fetched for
 * the class passed at construction.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import net.java.dalvinix.communicator.util.Logger;

import org.jivesoftware.smack.log.SmackLogger;

/**
 * A protocol layer logger that uses the SIP Communicator logging framework.
 */
public class SmackLoggerImpl
    implements SmackLogger
{
    /**
     * Set once in the constructor and never reassigned, so every call on this adapter goes to the
     * same Logger.
     */
    private final Logger mWrappedLogger;

    /**
     * The class argument only selects which Logger all the level methods write to.
     */
    public SmackLoggerImpl(Class<?> clazz)
    {
        mWrappedLogger = Logger.getLogger(clazz);
    }

    @Override
    public void debug(Object msg)
    {
        mWrappedLogger.debug(msg);
    }

    @Override
    public void debug(Object msg, Throwable t)
    {
        mWrappedLogger.debug(msg, t);
    }

    @Override
    public void info(Object msg)
    {
        mWrappedLogger.info(msg);
    }

    @Override
    public void info(Object msg, Throwable t)
    {
        mWrappedLogger.info(msg, t);
    }

    @Override
    public void warn(Object msg)
    {
        mWrappedLogger.warn(msg);
    }

    @Override
    public void warn(Object msg, Throwable t)
    {
        mWrappedLogger.warn(msg, t);
    }

    @Override
    public void error(Object msg)
    {
        mWrappedLogger.error(msg);
    }

    @Override
    public void error(Object msg, Throwable t)
    {
        mWrappedLogger.error(msg, t);
    }

    @Override
    public void fatal(Object msg)
    {
        mWrappedLogger.fatal(msg);
    }

    @Override
    public void fatal(Object msg, Throwable t)
    {
        // Fatal stays fatal rather than being folded into error.
        mWrappedLogger.fatal(msg, t);

    }
}
