/*
 * On start, gets the private persistent "database" directory from FileAccessService and registers
 * a DatabaseServiceImpl for the base file "communicator" inside it; stop does nothing.
 */
package net.java.dalvinix.communicator.impl.database;

import java.io.File;

import net.java.dalvinix.communicator.service.database.DatabaseService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.fileaccess.FileAccessService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the DatabaseService: an embedded database in the program's private folder.
 */
public class DatabaseActivator implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(DatabaseActivator.class);

    @Override
    public void start(BundleContext context)
    {
        // FileAccessService must already be registered when this bundle starts, since its result
        // is used without a check.
        File folder = ServiceUtils.getService(context, FileAccessService.class)
                                  .getPrivatePersistentDirectory("database");
        sLog.info("Database in " + folder);
        context.registerService(DatabaseService.class.getName(),
                                new DatabaseServiceImpl(new File(folder, "communicator")),
                                null);
    }

    @Override
    public void stop(BundleContext context)
    {
    }
}
