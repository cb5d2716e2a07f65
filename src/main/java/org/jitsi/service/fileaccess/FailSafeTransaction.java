package org.jitsi.service.fileaccess;

import java.io.IOException;

/**
 * Changes one file so that a change cut short (e.g. by a crash) can be
 * undone: {@link #beginTransaction()} keeps a copy, {@link #commit()} drops
 * it, {@link #restoreFile()} puts a copy still there back.
 */
public interface FailSafeTransaction
{
    /**
     * Puts the file back as it was at the last unfinished
     * {@link #beginTransaction()}, if there was one.
     *
     * @throws IOException if the file can't be written
     */
    void restoreFile() throws IOException;

    /**
     * Keeps a copy of the file as it is now.
     *
     * @throws IOException if the copy can't be made
     */
    void beginTransaction() throws IOException;

    /**
     * The change is done: drops the copy.
     */
    void commit();

    /**
     * Undoes the change: puts the copy back.
     *
     * @throws IOException if the file can't be written
     */
    void rollback() throws IOException;
}
