/*
 * Creates the message history service over the database service found in the context. It starts
 * the service, so the tables exist and the account listeners are attached, and only then registers
 * it. On stop the service detaches its listeners, and the OSGi framework unregisters the services
 * of a stopping bundle.
 */
package net.java.dalvinix.communicator.impl.msghistory;

import net.java.dalvinix.communicator.service.database.DatabaseService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the message history: registers the MessageHistoryService, which keeps the chats in the
 * local database.
 */
public class MessageHistoryActivator implements BundleActivator
{
    private static final Logger sLog = Logger.getLogger(MessageHistoryActivator.class);

    private MessageHistoryServiceImpl mMessageHistoryService;

    @Override
    public void start(BundleContext context)
    {
        sLog.info("Starting the message history");
        mMessageHistoryService = new MessageHistoryServiceImpl(
            ServiceUtils.getService(context, DatabaseService.class));
        mMessageHistoryService.start(context);
        context.registerService(MessageHistoryService.class.getName(), mMessageHistoryService,
                                null);
    }

    @Override
    public void stop(BundleContext context)
    {
        // Null when start did not get as far as creating the service.
        if (mMessageHistoryService != null)
        {
            mMessageHistoryService.stop();
        }
    }
}
