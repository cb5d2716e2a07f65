/*
 * Routes the JAIN-SIP stack's logging and its SIP message logging into the program's own Logger.
 * Exceptions and warnings are logged as warn, errors and fatal errors as error, info as info, and
 * debug and trace as trace. Each sent or received message is logged at debug with its direction
 * and peer. The enabled flag changes only what isLoggingEnabled(int) reports back to the stack.
 * The methods that manage stack traces, log files and stack properties do nothing.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.core.ServerLogger;
import gov.nist.core.StackLogger;

import java.util.Properties;

import javax.sip.SipStack;

import net.java.dalvinix.communicator.util.Logger;

/**
 * Sends the JAIN-SIP stack's log and its message log to the program's log.
 */
public class SipLogger
    implements StackLogger, ServerLogger
{
    /**
     * Both the stack's log and the message log go to this one logger, which is named by category
     * rather than by class.
     */
    private static final Logger logger = Logger.getLogger("net.java.dalvinix.communicator.sip");

    /**
     * Starts true and is read only by isLoggingEnabled(int), so turning it off does not silence
     * calls that reach the log methods directly.
     */
    private boolean enabled = true;

    @Override
    public void logStackTrace()
    {
    }

    @Override
    public void logStackTrace(int traceLevel)
    {
    }

    @Override
    public int getLineCount()
    {
        // Nothing is written to a file here, so there are no lines to count.
        return 0;
    }

    @Override
    public void logException(Throwable ex)
    {
        logger.warn("SIP stack exception", ex);
    }

    @Override
    public void logDebug(String message)
    {
        logger.trace(message);
    }

    @Override
    public void logDebug(String message, Exception ex)
    {
        logger.trace(message);
    }

    @Override
    public void logTrace(String message)
    {
        logger.trace(message);
    }

    @Override
    public void logFatalError(String message)
    {
        logger.error(message);
    }

    @Override
    public void logError(String message)
    {
        logger.error(message);
    }

    @Override
    public boolean isLoggingEnabled()
    {
        return false;
    }

    @Override
    public boolean isLoggingEnabled(int logLevel)
    {
        // While enabled, a level is reported as on only if its number is no higher than
        // TRACE_WARN, so the stack's own checks pass warnings and errors but treat finer levels as
        // off.
        return enabled && logLevel <= TRACE_WARN;
    }

    @Override
    public void logError(String message, Exception ex)
    {
        logger.error(message, ex);
    }

    @Override
    public void logWarning(String string)
    {
        logger.warn(string);
    }

    @Override
    public void logInfo(String string)
    {
        logger.info(string);
    }

    @Override
    public void disableLogging()
    {
        enabled = false;
    }

    @Override
    public void enableLogging()
    {
        enabled = true;
    }

    @Override
    public void setBuildTimeStamp(String buildTimeStamp)
    {
    }

    @Override
    public void setStackProperties(Properties stackProperties)
    {
    }

    @Override
    public String getLoggerName()
    {
        return "communicator";
    }

    @Override
    public void closeLogFile()
    {
    }

    public void logMessage(gov.nist.javax.sip.message.SIPMessage message, String from, String to,
                           boolean sender, long time)
    {
        // The direction decides which peer is shown: a sent message names its destination and a
        // received one its source, followed by the full message text; the time is not written.
        logger.debug((sender ? "Sent to " + to : "Received from " + from) + ":\n" + message);
    }

    public void logMessage(gov.nist.javax.sip.message.SIPMessage message, String from, String to,
                           String status, boolean sender, long time)
    {
        // The status is dropped and the message is logged as in the five-argument form.
        logMessage(message, from, to, sender, time);
    }

    public void logMessage(gov.nist.javax.sip.message.SIPMessage message, String from, String to,
                           String status, boolean sender)
    {
        // Passes 0 for the time, which the five-argument form does not write.
        logMessage(message, from, to, sender, 0);
    }

    public void logException(Exception ex)
    {
        // Produces the same output as logException(Throwable).
        logger.warn("SIP stack exception", ex);
    }

    public void setSipStack(SipStack sipStack)
    {
    }
}
