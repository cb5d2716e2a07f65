/*
 * Builds a text thread dump of the whole VM, either returned as a string or written over a single
 * file in the log folder under the configured home directory. getThreads first asks the shared
 * thread MXBean for deadlocked threads and, when any exist, prints a deadlock summary and sends it
 * with their stacks as an analytics event. It then appends every thread's name, state, priority,
 * held locks and stack. All formatting helpers are static and write into a caller-supplied
 * StringBuffer, ending each line with the platform separator.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;

/**
 * An implementation of the {@link ThreadDumpService}. This class is used to
 * obtain a thread dump of all the threads in the VM.
 *
 */
public class ThreadDumpServiceImpl implements ThreadDumpService
{
    /**
     * Platform line separator, used by writeln and the headers so each line ends with the local
     * text convention.
     */
    private static final String lineSeparator =
        System.getProperty("line.separator");
    /**
     * Shared by every instance; the same MXBean serves both deadlock detection and the full dump.
     */
    private static final ThreadMXBean mbean =
        ManagementFactory.getThreadMXBean();
    private static final Logger logger =
        Logger.getLogger(ThreadDumpServiceImpl.class);

    /**
     * The location of the dump file
     */
    private final String threadDumpLocation;

    public ThreadDumpServiceImpl()
    {
        final ConfigurationService cfg =
            ErrorReportActivator.getConfigurationService();
        // Built once in the constructor, so later changes to the home directory settings do not
        // move the dump; the path is home location, home name, log, then threadDump.txt.
        threadDumpLocation =
            cfg.global().getScHomeDirLocation()
                + File.separator
                + cfg.global().getScHomeDirName()
                + File.separator
                + "log"
                + File.separator
                + "threadDump.txt";
    }

    /**
     * The file location of the dump file.
     *
     * @return The location of the dump file
     */
    public String getFileLocation()
    {
        return threadDumpLocation;
    }

    /**
     * Returns a boolean to indicate if dump file exists.
     *
     * @return true if the dump file exists
     */
    public boolean dumpExists()
    {
        return new File(getFileLocation()).exists();
    }

    /**
     * Returns a thread dump for all the threads.
     *
     * @return A string of threads, and their stacks.
     */
    public String getThreads()
    {
        // Deadlocks are fetched first so their summary heads the text, before the thread count and
        // the per-thread stacks.
        final StringBuffer buf = new StringBuffer();
        fetchDeadlocks(buf);
        ThreadDumpServiceImpl.printThreadDump(buf);
        return buf.toString();
    }

    /**
     * Causes a thread dump and writes it to a file.
     *
     * @throws IOException
     *             If the thread dump can't be written - reason likely access
     *             rights.
     */
    public void dumpThreads()
        throws IOException
    {
        PrintWriter out = null;
        try
        {
            // Opening by path creates or truncates the file, so each dump replaces the previous
            // one; a missing or unwritable folder surfaces as the declared IOException.
            out = new PrintWriter(threadDumpLocation);
            out.println("Time: " + new Date());
            out.println(getThreads());
        }
        finally
        {
            // Closing in finally flushes the text and releases the file even if getThreads throws.
            if (out != null)
                out.close();
        }
    }

    private static void printThreadDump(final StringBuffer writer)
    {
        // Thread objects are needed only for the priority, which ThreadInfo does not carry, so
        // they are indexed by id here.
        final Set<Thread> threads = Thread.getAllStackTraces().keySet();
        final Map<Long, Thread> threadIdMap =
            new HashMap<Long, Thread>(threads.size());

        for (final Thread thread : threads)
        {
            threadIdMap.put(thread.getId(), thread);
        }

        // Passing true twice asks for locked monitors and ownable synchronizers, which printStack
        // prints for each thread.
        final ThreadInfo[] threadInfos = mbean.dumpAllThreads(true, true);

        writer.append("Number of threads: ")
            .append(threadInfos.length)
            .append(lineSeparator);

        for (final ThreadInfo threadInfo : threadInfos)
        {
            // A thread missing from the earlier snapshot, for example one started since, yields
            // null here, and printStack then prints its priority as -1.
            ThreadDumpServiceImpl.printStack(
                threadIdMap.get(threadInfo.getThreadId()),
                threadInfo,
                writer);
        }
    }

    private static void printStack(
        final Thread thread,
        final ThreadInfo threadInfo,
        final StringBuffer writer)
    {
        final String threadName = threadInfo.getThreadName();
        final long threadId = threadInfo.getThreadId();
        final Thread.State threadState = threadInfo.getThreadState();
        final StackTraceElement[] stackTraceElements =
            threadInfo.getStackTrace();
        // Callers may pass null, as the deadlock analytics path always does, so -1 marks an
        // unknown priority.
        final int priority = (thread == null) ? -1 : thread.getPriority();

        writeln(writer, String.format("%sThread %s [%d]: (state = %s) (priority = %s)",
            lineSeparator,
            threadName,
            threadId,
            threadState,
            priority));

        writeln(writer, "Locked monitors " + Arrays.toString(threadInfo.getLockedMonitors()));
        writeln(writer, "Locked synchronizers " + Arrays.toString(threadInfo.getLockedSynchronizers()));

        // Lock wait details are printed only for BLOCKED threads; the blocked time is -1 unless
        // thread contention monitoring is enabled on the MXBean.
        if (threadState == Thread.State.BLOCKED)
        {
            writeln(writer, "Blocked for " + threadInfo.getBlockedTime());
            writeln(writer, "Waiting for " + threadInfo.getLockName());
            writeln(writer, "Owned by " + threadInfo.getLockOwnerName() + ", " + threadInfo.getLockOwnerId());
        }

        for (final StackTraceElement stackTraceElement : stackTraceElements)
        {
            writeln(writer, String.format(" - %s", stackTraceElement.toString()));
        }
    }

    private static void fetchDeadlocks(final StringBuffer buf)
    {
        final List<ThreadInfo> deadlocks = ThreadDumpServiceImpl.findDeadlocks();
        if (!deadlocks.isEmpty())
        {
            // A separate buffer lets the same summary text go both into the dump and into the
            // analytics event.
            final StringBuffer deadlocksBuf = new StringBuffer();
            printDeadlocks(deadlocks, deadlocksBuf);
            buf.append(deadlocksBuf);
            try
            {
                sendDeadlocksAnalyticsEvent(deadlocks, deadlocksBuf);
            }
            catch (final IllegalStateException e)
            {
                // An analytics failure of this type is logged and swallowed so the thread dump
                // still completes; other exception types propagate to the caller.
                logger.error("Error sending analytics", e);
            }
        }
    }

    private static void sendDeadlocksAnalyticsEvent(
        final List<ThreadInfo> deadlocks,
        final StringBuffer deadlocksBuf)
    {
        final StringBuffer traceBuf = new StringBuffer();
        for (final ThreadInfo threadInfo : deadlocks)
        {
            // No Thread object is at hand here, so null is passed and each stack shows priority
            // -1.
            printStack(null, threadInfo, traceBuf);
        }
        ErrorReportActivator.getAnalyticsService().onEvent(
            AnalyticsEventType.DEADLOCK,
            "deadlocks", deadlocksBuf.toString(),
            "stacktraces", traceBuf.toString());
    }

    private static void printDeadlocks(final List<ThreadInfo> deadlocks, final StringBuffer buf)
    {
        writeln(buf, "Deadlock detected");
        writeln(buf, "=================");
        for (final ThreadInfo thread : deadlocks)
        {
            writeln(buf, String.format("%s\"%s\":", lineSeparator, thread.getThreadName()));
            writeln(buf, String.format("  waiting to lock Monitor of %s ", thread.getLockName()));
            writeln(buf, String.format("  which is held by \"%s\"", thread.getLockOwnerName()));
        }
    }

    private static void writeln(final StringBuffer buf, final String string)
    {
        buf.append(String.format("%s%s", string, lineSeparator));
    }

    private static List<ThreadInfo> findDeadlocks()
    {
        final long[] result;
        // findDeadlockedThreads also covers ownable synchronizers such as ReentrantLock but needs
        // synchronizer usage support in the VM; otherwise only monitor deadlocks are found.
        if (mbean.isSynchronizerUsageSupported())
        {
            result = mbean.findDeadlockedThreads();
        }
        else
        {
            result = mbean.findMonitorDeadlockedThreads();
        }

        final long[] monitorDeadlockedThreads = result;
        // Both MXBean methods return null rather than an empty array when no thread is deadlocked.
        if (monitorDeadlockedThreads == null)
        {
            return Collections.emptyList();
        }
        else
        {
            // Integer.MAX_VALUE as the depth requests the full stack of each deadlocked thread;
            // the returned list is fixed-size and backed by the array.
            final List<ThreadInfo> threadInfos =
                Arrays.asList(mbean.getThreadInfo(monitorDeadlockedThreads, Integer.MAX_VALUE));
            return threadInfos;
        }
    }
}
