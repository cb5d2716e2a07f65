// Stand-in for the logger interface of the patched Smack build the program was made with; Smack
// from Maven Central has no such interface (it logs through java.util.logging). The program's
// SmackLoggerImpl implements it, and impl.protocol.jabber.SmackLogHandler hands Smack's log
// records to it.
package org.jivesoftware.smack.log;

/**
 * A logger Smack's log output is handed to.
 */
public interface SmackLogger
{
    void debug(Object msg);

    void debug(Object msg, Throwable t);

    void info(Object msg);

    void info(Object msg, Throwable t);

    void warn(Object msg);

    void warn(Object msg, Throwable t);

    void error(Object msg);

    void error(Object msg, Throwable t);

    void fatal(Object msg);

    void fatal(Object msg, Throwable t);
}
