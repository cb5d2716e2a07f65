package net.java.dalvinix.communicator.plugin.mailbox;

import org.jitsi.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.service.resources.ResourceManagementServiceUtils;

/**
 * The <tt>Resources</tt> class manages the access to the internationalization
 * properties and the access to the application images.
 */
public class Resources {
    /*
     * Configuration properties of Mailbox plugin
     */
    public static final String DEFAULT_SMTP_SERVER = "smtp.mailhost.example";
    public static final int DEFAULT_SMTP_PORT = 587;
    /**
     * The constants from here down are configuration property names, all under the
     * "plugin.mailbox." prefix.
     */
    public static final String SMTP_SERVER = "plugin.mailbox.SMTP_SERVER";
    public static final String SMTP_PORT = "plugin.mailbox.SMTP_PORT";
    public static final String FROM = "plugin.mailbox.FROM";
    public static final String TO = "plugin.mailbox.TO";
    public static final String SMTP_ID = "plugin.mailbox.SMTP_ID";
    public static final String SMTP_PWD = "plugin.mailbox.SMTP_PWD";
    public static final String POP_SERVER = "plugin.mailbox.POP_SERVER";
    public static final String POP_PORT = "plugin.mailbox.POP_PORT";
    public static final String POP_ID = "plugin.mailbox.POP_ID";
    public static final String POP_PWD = "plugin.mailbox.POP_PWD";
    public static final String POP_USE_SSL = "plugin.mailbox.POP_USE_SSL";
    public static final String AUTO_RECEIVE = "plugin.mailbox.AUTO_RECEIVE";
    public static final String FILE_SAVE_DIR = "plugin.mailbox.FILE_SAVE_DIR";
    public static final String DELETE_AFTER_RECEIVED = "plugin.mailbox.DELETE_AFTER_RECEIVED";
    public static final String RECV_DELAY_TIME = "plugin.mailbox.RECEIVE_DELAY_TIME";
    public static final String SPEED_DIAL = "plugin.mailbox.SPEED_DIAL";
    public static final String SPEED_DIAL_NAME = "plugin.mailbox.SPEED_DIAL_NAME";
    public static final String SEND_HISTORY = "plugin.mailbox.SEND_HISTORY";

    public static final String UID_LIST = ".recvFaxUIDs";
    public static final String SENDNUM_SEPARATOR = " ";
    public static final int MAX_SENDFILE_MBYTE = 3;

    private static ResourceManagementService resourcesService;

    /**
     * Returns the internationalized string corresponding to the given key.
     * @param key The key of the string.
     * @return The internationalized string.
     */
    public static String getString(String key)
    {
        // Every accessor goes through getResources(), so any of them can be the call that triggers
        // the lookup.
        return getResources().getI18NString(key);
    }

    /**
     * Returns the array of bytes representing the image corresponding to the
     * given identifier.
     * @param imageID The identifier of the image.
     * @return The array of bytes representing the image corresponding to the
     * given identifier.
     */
    public static byte[] getImageInBytes(String imageID)
    {
        return getResources().getImageInBytes(imageID);
    }

    /**
     * Returns the array of bytes representing the image identified by the
     * given identifier.
     * @param imageId The identifier of the image.
     * @return The array of bytes representing the image.
     */
    public static byte[] getImage(String imageId)
    {
        // This does the same lookup as getImageInBytes, so both methods return the same bytes for
        // the same identifier.
        return getResources().getImageInBytes(imageId);
    }

    /**
     * Returns the resource management service, looking it up lazily on
     * first use.
     * @return The resource management service.
     */
    public static ResourceManagementService getResources()
    {
        // This check and the assignment below are not synchronized, so two threads calling at the
        // same time may each run the lookup.
        if (resourcesService == null)
        {
            // The service is looked up only on the first call, using whatever
            // MailboxActivator.bundleContext holds at that moment. A null result is not kept, so
            // later calls look the service up again.
            resourcesService =
                    ResourceManagementServiceUtils.getService(
                            MailboxActivator.bundleContext);
        }
        return resourcesService;
    }
}
