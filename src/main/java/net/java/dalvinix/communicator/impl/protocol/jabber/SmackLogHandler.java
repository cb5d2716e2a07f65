package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.logging.*;

import org.jivesoftware.smack.log.SmackLogger;

/**
 * Hands the records Smack logs (through java.util.logging, under
 * "org.jivesoftware") to a {@link SmackLoggerImpl}, so they go through the
 * program's logging.
 */
public class SmackLogHandler
    extends Handler
{
    /** The logger the records go to. */
    private final SmackLogger smackLogger = new SmackLoggerImpl(SmackLogHandler.class);

    /**
     * Installs the handler on Smack's loggers (once).
     */
    public static synchronized void install()
    {
        java.util.logging.Logger smack = java.util.logging.Logger.getLogger("org.jivesoftware");
        for (Handler handler : smack.getHandlers())
        {
            if (handler instanceof SmackLogHandler)
                return;
        }
        smack.setUseParentHandlers(false);
        smack.addHandler(new SmackLogHandler());
    }

    @Override
    public void publish(LogRecord record)
    {
        String msg = record.getLoggerName() + ": " + record.getMessage();
        Throwable t = record.getThrown();
        int level = record.getLevel().intValue();
        if (level >= Level.SEVERE.intValue())
            smackLogger.error(msg, t);
        else if (level >= Level.WARNING.intValue())
            smackLogger.warn(msg, t);
        else if (level >= Level.INFO.intValue())
            smackLogger.info(msg, t);
        else
            smackLogger.debug(msg, t);
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void close()
    {
    }
}
