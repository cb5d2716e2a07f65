/*
 * Wraps one java.util.logging logger: each level method packs its arguments into an array and
 * hands it to log, which checks the level, joins the parts into one message and logs it under the
 * calling method's name found on the stack. The user, wispa, entry and exit methods put a fixed
 * tag before the parts through prefixed; error and fatal both log at SEVERE, info and note both at
 * INFO.
 */
package org.jitsi.util;

import java.util.logging.Level;

/**
 * The program's logger, handing on to java.util.logging. Messages given in
 * several parts are joined; {@code user} and {@code wispa} mark lines about
 * user actions and the front-end API.
 */
public class Logger
{
    private final java.util.logging.Logger logger;

    protected Logger(java.util.logging.Logger logger)
    {
        this.logger = logger;
    }

    public static Logger getLogger(Class<?> clazz)
    {
        return getLogger(clazz.getName());
    }

    public static Logger getLogger(String name)
    {
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    protected void log(Level level, Object[] msg, Throwable t)
    {
        // Checked before joining the parts or walking the stack, so a disabled level costs
        // neither.
        if (!logger.isLoggable(level))
            return;
        StringBuilder text = new StringBuilder();
        // Parts are appended with no separator and a null part as "null": debug("id=", 7) logs
        // "id=7", and no parts give an empty message.
        for (Object part : msg)
            text.append(part);
        logger.logp(level, logger.getName(), callerMethod(), text.toString(), t);
    }

    private static String callerMethod()
    {
        // The first frame is Thread.getStackTrace itself and is skipped, as is any frame of a
        // class whose name ends in "Logger", so the first frame left is the code that called the
        // logger; null if none is left.
        for (StackTraceElement e : Thread.currentThread().getStackTrace())
        {
            String cls = e.getClassName();
            if (!cls.equals(Thread.class.getName()) && !cls.endsWith("Logger"))
                return e.getMethodName();
        }
        return null;
    }

    public void trace(Object... msg) { log(Level.FINEST, msg, null); }

    public void trace(Object msg, Throwable t) { log(Level.FINEST, new Object[] {msg}, t); }

    public void debug(Object... msg) { log(Level.FINE, msg, null); }

    public void debug(Object msg, Throwable t) { log(Level.FINE, new Object[] {msg}, t); }

    public void info(Object... msg) { log(Level.INFO, msg, null); }

    public void info(Object msg, Throwable t) { log(Level.INFO, new Object[] {msg}, t); }

    public void user(Object... msg) { log(Level.INFO, prefixed("USER: ", msg), null); }

    public void wispa(Object... msg) { log(Level.INFO, prefixed("WISPA: ", msg), null); }

    public void note(Object... msg) { log(Level.INFO, msg, null); }

    /**
     * warn("failed", e) picks the Throwable overload, but warn("failed ", id, e) goes to the
     * varargs form and e is joined into the text rather than logged as a throwable.
     */
    public void warn(Object... msg) { log(Level.WARNING, msg, null); }

    public void warn(Object msg, Throwable t) { log(Level.WARNING, new Object[] {msg}, t); }

    public void error(Object... msg) { log(Level.SEVERE, msg, null); }

    public void error(Object msg, Throwable t) { log(Level.SEVERE, new Object[] {msg}, t); }

    public void fatal(Object... msg) { log(Level.SEVERE, msg, null); }

    public void fatal(Object msg, Throwable t) { log(Level.SEVERE, new Object[] {msg}, t); }

    public void entry(Object... msg) { log(Level.FINEST, prefixed("[entry] ", msg), null); }

    public void exit(Object... msg) { log(Level.FINEST, prefixed("[exit] ", msg), null); }

    public void logEntry() { entry(); }

    public void logExit() { exit(); }

    public boolean isTraceEnabled() { return logger.isLoggable(Level.FINEST); }

    public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }

    public boolean isInfoEnabled() { return logger.isLoggable(Level.INFO); }

    public void setLevel(Level level)
    {
        logger.setLevel(level);
    }

    /** Logs the heap in use and the limit. */
    public void logMemoryStats(Level level)
    {
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free, cut to whole kB by integer division: 204800000 total and
        // 51200000 free bytes log 150000 kB.
        log(level, new Object[] {"Memory used: ",
            (rt.totalMemory() - rt.freeMemory()) / 1024, "kB of max ",
            rt.maxMemory() / 1024, "kB"}, null);
    }

    private static Object[] prefixed(String prefix, Object[] msg)
    {
        // One slot longer so the tag comes first: "USER: " with {"clicked ", "call"} joins to
        // "USER: clicked call"; an empty msg leaves just the tag.
        Object[] all = new Object[msg.length + 1];
        all[0] = prefix;
        System.arraycopy(msg, 0, all, 1, msg.length);
        return all;
    }
}
