/*
 * Builds text thread dumps of the running JVM, writes them into the application's log directory
 * and writes heap dumps there too. getThreads puts a deadlock report, if any, ahead of one block
 * per thread, and also sends that deadlock report as an analytics event. dumpThreads saves that
 * text with a timestamp to a fixed file, replacing it on each call. triggerHeapDump first deletes
 * the heap dump files the activator lists, then writes a new dump and logs its MD5 checksum. The
 * log directory path is worked out once, in the constructor, from configuration.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.FileInputStream;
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

import javax.management.MBeanServer;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.util.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.jitsi.service.configuration.ConfigurationService;

/**
 * Class that builds thread dumps, writes them to the log directory and triggers heap dumps.
 * Additionally records and submits any deadlocks detected.
 */
public class ThreadDumpServiceImpl implements ThreadDumpService
{
    private static final String lineSeparator = System.getProperty("line.separator");
    /**
     * Shared by all instances and used both for the per-thread dump and for deadlock detection.
     */
    private static final ThreadMXBean mbean = ManagementFactory.getThreadMXBean();
    private static final Logger logger = Logger.getLogger(ThreadDumpServiceImpl.class);
    private final String logLocation;

    public ThreadDumpServiceImpl()
    {
        ConfigurationService cfg = ErrorReportActivator.getConfigurationService();
        // Always ends with a separator, so callers append a bare file name, giving for example
        // <home>/<dirname>/log/threadDump.txt.
        this.logLocation = cfg.global().getScHomeDirLocation() + File.separator + cfg.global().getScHomeDirName() + File.separator + "log" + File.separator;
    }

    public String getThreads()
    {
        StringBuffer buf = new StringBuffer();
        // Deadlocks go first so they sit at the top of the returned text, before the long
        // per-thread listing.
        fetchDeadlocks(buf);
        printThreadDump(buf);
        return buf.toString();
    }

    public void dumpThreads() throws IOException
    {
        // PrintWriter(String) truncates an existing file, so only the latest dump is kept;
        // try-with-resources flushes and closes it even if building the text throws.
        try (PrintWriter out = new PrintWriter(this.logLocation + "threadDump.txt")) {
            out.println("Time: " + new Date());
            out.println(getThreads());
        }
    }

    public void triggerHeapDump() throws IOException {
        // Runs before the new dump is written, so the files listed by the activator are gone
        // before another large file is added.
        cleanUpOldHeapDumps();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        HotSpotDiagnosticMXBean mxBean = ManagementFactory.newPlatformMXBeanProxy(
                server, "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
        // The process id keeps names distinct between processes, e.g. pid 4321 gives
        // heapdump.4321.hprof.
        String filename = "heapdump." + ProcessHandle.current().pid() + ".hprof";
        // The true argument asks for live objects only, so unreachable objects are left out of the
        // dump.
        mxBean.dumpHeap(logLocation + filename, true);
        logger.info("Triggered heap dump to " + filename);

        String checksum;
        try (FileInputStream in = new FileInputStream(logLocation + File.separator + filename))
        {
            // The checksum is read back from disk, letting a copied dump be matched against this
            // log line.
            checksum = DigestUtils.md5Hex(in);
        }
        logger.info(filename + " heap dump file checksum is " + checksum);
    }

    private void cleanUpOldHeapDumps() {
        for (Map.Entry<String, String> entry: ErrorReportActivator.getHeapDumpFiles().entrySet())
        {
            logger.info("Delete old heap dump file " + entry.getKey());
            File f = new File(entry.getValue());
            // The boolean result is ignored, so a file that cannot be deleted is skipped silently.
            f.delete();
        }
    }

    private static void printThreadDump(StringBuffer writer)
    {
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        // Maps thread ids to Thread objects, since ThreadInfo has no priority and printStack reads
        // it from the Thread.
        Map<Long, Thread> threadIdMap = new HashMap<>(threads.size());
        for (Thread thread: threads)
        {
            threadIdMap.put(thread.getId(), thread);
        }

        // Asks for locked monitors and synchronizers, which printStack prints for every thread.
        ThreadInfo[] threadInfos = mbean.dumpAllThreads(true, true);
        writer.append("Number of threads: ").append(threadInfos.length).append(lineSeparator);
        for (ThreadInfo threadInfo : threadInfos)
        {
            // A thread that started or ended between the two snapshots has no entry here, so null
            // is passed and its priority prints as -1.
            printStack(threadIdMap.get(threadInfo.getThreadId()), threadInfo, writer);
        }
    }

    private static void printStack(Thread thread, ThreadInfo threadInfo, StringBuffer writer)
    {
        String threadName = threadInfo.getThreadName();
        long threadId = threadInfo.getThreadId();
        Thread.State threadState = threadInfo.getThreadState();
        StackTraceElement[] stackTraceElements = threadInfo.getStackTrace();
        // -1 marks an unknown priority; sendDeadlocksAnalyticsEvent always passes null, so it
        // always gets -1.
        int priority = thread == null ? -1 : thread.getPriority();

        // The leading separator plus writeln's trailing one leaves a blank line between thread
        // blocks.
        writeln(writer, String.format("%sThread %s [%d]: (state = %s) (priority = %s)",
                lineSeparator, threadName, threadId, threadState, priority));
        writeln(writer, "Locked monitors " + Arrays.toString(threadInfo.getLockedMonitors()));
        writeln(writer, "Locked synchronizers " + Arrays.toString(threadInfo.getLockedSynchronizers()));
        // Lock wait details are printed only for threads blocked on a monitor, not for WAITING or
        // TIMED_WAITING ones.
        if (threadState == Thread.State.BLOCKED)
        {
            writeln(writer, "Blocked for " + threadInfo.getBlockedTime());
            writeln(writer, "Waiting for " + threadInfo.getLockName());
            writeln(writer, "Owned by " + threadInfo.getLockOwnerName() + ", " + threadInfo.getLockOwnerId());
        }

        for (StackTraceElement stackTraceElement : stackTraceElements)
        {
            writeln(writer, String.format(" - %s", stackTraceElement.toString()));
        }
    }

    private static void fetchDeadlocks(StringBuffer buf)
    {
        List<ThreadInfo> deadlocks = findDeadlocks();
        if (!deadlocks.isEmpty())
        {
            // Built in its own buffer so the same text can go both into the dump and into the
            // analytics event.
            StringBuffer deadlocksBuf = new StringBuffer();
            printDeadlocks(deadlocks, deadlocksBuf);
            buf.append(deadlocksBuf);
            // Only IllegalStateException is caught here, so that failure still returns the dump;
            // any other exception from the analytics call propagates out of getThreads.
            try
            {
                sendDeadlocksAnalyticsEvent(deadlocks, deadlocksBuf);
            }
            catch (IllegalStateException e)
            {
                logger.error("Error sending analytics", e);
            }
        }
    }

    private static void sendDeadlocksAnalyticsEvent(List<ThreadInfo> deadlocks, StringBuffer deadlocksBuf)
    {
        StringBuffer stacks = new StringBuffer();
        for (ThreadInfo threadInfo : deadlocks)
        {
            printStack(null, threadInfo, stacks);
        }
        // The event carries two named values: the readable deadlock summary and the full stacks of
        // the deadlocked threads.
        ErrorReportActivator.getAnalyticsService().onEvent(AnalyticsEventType.DEADLOCK, "deadlocks", deadlocksBuf.toString(),
                "stacktraces", stacks.toString());
    }

    private static void printDeadlocks(List<ThreadInfo> deadlocks, StringBuffer buf)
    {
        writeln(buf, "Deadlock detected");
        writeln(buf, "=================");

        for (ThreadInfo thread : deadlocks)
        {
            writeln(buf, String.format("%s\"%s\":", lineSeparator, thread.getThreadName()));
            writeln(buf, String.format("  waiting to lock Monitor of %s ", thread.getLockName()));
            writeln(buf, String.format("  which is held by \"%s\"", thread.getLockOwnerName()));
        }
    }

    private static void writeln(StringBuffer buf, String string)
    {
        buf.append(String.format("%s%s", string, lineSeparator));
    }

    private static List<ThreadInfo> findDeadlocks()
    {
        long[] result;
        // findDeadlockedThreads also covers ownable synchronizers such as ReentrantLock; where the
        // JVM cannot monitor them, only monitor deadlocks are searched.
        if (mbean.isSynchronizerUsageSupported())
        {
            result = mbean.findDeadlockedThreads();
        }
        else
        {
            result = mbean.findMonitorDeadlockedThreads();
        }
        long[] monitorDeadlockedThreads = result;
        // Both finder methods return null, not an empty array, when no thread is deadlocked.
        if (monitorDeadlockedThreads == null)
        {
            return Collections.emptyList();
        }
        else
        {
            // The infos are fetched with their whole stacks; their lock lists stay empty.
            return Arrays.asList(mbean.getThreadInfo(monitorDeadlockedThreads, Integer.MAX_VALUE));
        }
    }
}
