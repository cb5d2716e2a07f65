package net.java.dalvinix.communicator.service.diagnostics;

import java.io.IOException;

/**
 * Gives the state of the program's threads, for the logs and error reports,
 * and writes thread and heap dumps.
 */
public interface ThreadDumpService
{
    /**
     * @return a dump of every thread, deadlocks first
     */
    String getThreads();

    /**
     * Writes a thread dump to the log folder.
     *
     * @throws IOException if the file can't be written
     */
    void dumpThreads() throws IOException;

    /**
     * Writes a heap dump to the log folder.
     *
     * @throws IOException if the dump can't be written
     */
    void triggerHeapDump() throws IOException;
}
