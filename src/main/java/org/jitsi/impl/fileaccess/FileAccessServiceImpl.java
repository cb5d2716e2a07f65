/*
 * Resolves names to files in the program's home folder, which it rebuilds on every call from the
 * global configuration scope's home location and name. Persistent directories are created on
 * demand, and fail-safe transactions come from FailSafeTransactionImpl.
 */
package org.jitsi.impl.fileaccess;

import java.io.File;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.fileaccess.FailSafeTransaction;
import org.jitsi.service.fileaccess.FileAccessService;
import org.jitsi.util.Logger;

/**
 * Files in the program's home folder: the global configuration's home folder location and name.
 */
public class FileAccessServiceImpl
    implements FileAccessService
{
    private static final Logger logger = Logger.getLogger(FileAccessServiceImpl.class);

    private final ConfigurationService mConfig;

    /**
     * @param config the configuration service, which knows the home folder
     */
    public FileAccessServiceImpl(ConfigurationService config)
    {
        mConfig = config;
    }

    private File getHome()
    {
        return new File(mConfig.global().getScHomeDirLocation(),
                        mConfig.global().getScHomeDirName());
    }

    @Override
    public File getPrivatePersistentFile(String fileName)
    {
        // Only builds the path, creating neither the file nor its folder: "a.xml" gives
        // <home>/a.xml.
        return new File(getHome(), fileName);
    }

    @Override
    public File getPrivatePersistentDirectory(String dirName)
    {
        File dir = new File(getHome(), dirName);
        // The folder is returned even when it could not be made, after a warning, so callers must
        // check that it exists.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            logger.warn("Could not make " + dir);
        }
        return dir;
    }

    @Override
    public FailSafeTransaction createFailSafeTransaction(File file)
    {
        return new FailSafeTransactionImpl(file);
    }
}
