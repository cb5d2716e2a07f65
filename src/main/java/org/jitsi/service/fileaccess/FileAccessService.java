package org.jitsi.service.fileaccess;

import java.io.File;

/**
 * Gives the program's files and folders in its private folder (the home folder, whose place and
 * name the global configuration holds).
 */
public interface FileAccessService
{
    /**
     * @param fileName the file's path, relative to the private folder
     * @return the file (which need not exist)
     */
    File getPrivatePersistentFile(String fileName);

    /**
     * @param dirName the folder's path, relative to the private folder
     * @return the folder, made if missing
     */
    File getPrivatePersistentDirectory(String dirName);

    /**
     * @param file the file to be changed safely
     * @return a transaction that can put the file back as it was before an
     * unfinished change
     */
    FailSafeTransaction createFailSafeTransaction(File file);
}
