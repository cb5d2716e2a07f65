/*
 * Carries out a reset of the application when it shuts down. Flags set beforehand choose whether
 * to wipe the active user's data, to also wipe every other user and the global configuration, and
 * whether to relaunch the application afterwards. The delete setters also record the active user,
 * and shutdown uses that name to find the user's folder under the home directory. initConfig and
 * initResources must run before shutdown, because they supply the home directory, the Windows
 * restart command and the application name that shutdown reads. Shutdown wipes configuration and
 * files first, then performs the restart last.
 */
package net.java.dalvinix.communicator.impl.reset;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.reset.ResetService;
import net.java.dalvinix.communicator.util.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

public class ResetServiceImpl implements ResetService
{

    private static final Logger logger = Logger.getLogger(ResetServiceImpl.class);

    /**
     * Global property holding the Windows restart command; initConfig reads it once and a listener
     * keeps restartCommand in step with later changes.
     */
    private static final String APPLICATION_PATH_NAME_PROP = "net.java.dalvinix.communicator.APPLICATION_PATH_NAME";

    /**
     * Both this and PROPERTY_USER are removed from the global configuration once a reset has
     * deleted files, so the values are not stored again.
     */
    private static final String PROPERTY_ACTIVE_USER = "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";
    private static final String PROPERTY_USER = "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";

    private String applicationName;

    /**
     * Captured from global configuration when either delete flag is set; if it is still null at
     * shutdown, removeFiles receives null and works on the whole home directory rather than one
     * user's folder.
     */
    private String activeUser = null;

    private boolean doDeleteUserConfig = false;

    private boolean doDeleteGlobalConfig = false;

    private boolean doRestart = false;

    /**
     * The configuration directory.
     */
    private File homeDir;

    /**
     * The command line used to restart the application.
     */
    private String restartCommand;

    @Override
    public void setDeleteUserConfig(boolean deleteUserConfig)
    {
        logger.debug("Setting deleteUserConfig to " + deleteUserConfig);
        doDeleteUserConfig = deleteUserConfig;
        // Remember the currently active user, so it is not removed
        // together with the other users later
        ConfigurationService cfg = ResetActivator.getConfigurationService();
        // The active user is read at the moment the flag is set, not at shutdown.
        activeUser = cfg.global().getString(PROPERTY_ACTIVE_USER);
    }

    @Override
    public void setDeleteGlobalConfig(boolean deleteGlobalConfig)
    {
        logger.debug("Setting deleteGlobalConfig to " + deleteGlobalConfig);
        doDeleteGlobalConfig = deleteGlobalConfig;
        // Remember the currently active user, so it is not removed
        // together with the other users later
        ConfigurationService cfg = ResetActivator.getConfigurationService();
        activeUser = cfg.global().getString(PROPERTY_ACTIVE_USER);
    }

    @Override
    public void setRestart(boolean restart)
    {
        logger.debug("Setting doRestart to " + restart);
        doRestart = restart;
    }

    @Override
    public void shutdown()
    {
        ConfigurationService cfg = ResetActivator.getConfigurationService();
        // Held in a local copy so it can be set to null once files are gone; later messages then
        // go through logOrPrint to standard output instead.
        Logger tmpLogger = logger;
        tmpLogger.debug("Shutdown called with delete:" + doDeleteUserConfig +
            " and deleteGlobal:" + doDeleteGlobalConfig + " and restart:" +
                doRestart + " and cfg: " + cfg);

        if(doDeleteUserConfig || doDeleteGlobalConfig)
        {
            if (cfg != null)
            {
                // User-scoped properties are wiped and written out before the user's files are
                // deleted.
                wipeConfig(cfg.user());
                removeMeetingFiles(cfg.global());
            }
            // Runs even when no configuration service is available, using whatever active user was
            // recorded by the setters.
            removeFiles(activeUser);
            tmpLogger = null; // so we don't attempt to log after file removal

            // Clear values from configuration file so they don't hang around
            // in memory to be stored accidentally
            if (cfg != null)
            {
                cfg.global().removeProperty(PROPERTY_ACTIVE_USER);
                cfg.global().removeProperty(PROPERTY_USER);
            }
        }

        // A global reset builds on the user reset above, which has already removed the active
        // user's files.
        if(doDeleteGlobalConfig)
        {
            // In order to delete the global config, we need to delete all
            // the users config as well.
            String usersPathName = homeDir.getPath() + File.separator + "users" + File.separator;
            if (cfg != null)
            {
                for (String user : cfg.listUsers())
                {
                    // The active user is skipped because removeFiles already deleted that folder;
                    // each other user's entry is deleted as a directory or as a single file.
                    if (!user.equals(activeUser))
                    {
                        File file = new File(usersPathName + user);
                        try
                        {
                            if (file.isDirectory())
                            {
                                FileUtils.deleteDirectory(file);
                            }
                            else
                            {
                                FileUtils.forceDelete(file);
                            }
                        }
                        catch (IOException e)
                        {
                            logger.error("Unable to remove user " + user, e);
                        }
                    }
                }
                wipeConfig(cfg.global());
            }
            File file = new File(usersPathName);
            try
            {
                System.err.println("Deleting file at " + usersPathName);
                // Deletes the users directory as a whole, catching anything the per-user loop left
                // behind.
                FileUtils.deleteDirectory(file);
            }
            catch (IOException e)
            {
                logger.error("Unable to remove all users " + usersPathName, e);
            }
            // A null user makes removeFiles delete every file under the home directory itself.
            removeFiles(null);
        }

        if(doRestart)
        {
            try
            {
                // On Windows the stored command line is launched. On any other system an app
                // bundle under /Applications is opened; for example, applicationName "Foo" opens
                // "/Applications/Foo.app".
                if(OSUtils.IS_WINDOWS)
                {
                    if(restartCommand != null)
                    {
                        logOrPrint(tmpLogger, "About to run: " + restartCommand);
                        // A single string given to ProcessBuilder is treated as the program path,
                        // with no splitting into arguments.
                        new ProcessBuilder(restartCommand).start();
                    }
                    else
                    {
                        logOrPrint(tmpLogger, "No restart command available!");
                    }
                }
                else
                {
                    logOrPrint(tmpLogger, "Restarting on Mac with name " + applicationName);
                    if (applicationName != null)
                    {
                        String applicationLoc = "/Applications/" + applicationName + ".app";
                        new ProcessBuilder("open", applicationLoc).start();
                    }
                }
            }
            catch(IOException ex)
            {
                logOrPrint(tmpLogger, "Error restarting application " + ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Deletes every file under the user's folder, or under the whole home directory when user is
     * null. Failures are logged and skipped so the remaining files are still tried.
     */
    private void removeFiles(String user)
    {
        logger.info("Removing files for user " + user);
        File rootDir = homeDir;
        if (user != null)
        {
            rootDir = new File(new File(homeDir, "users"), user);
        }
        logger.info("Root dir is at " + rootDir.getAbsolutePath());
        // Match every file, recursing into all subdirectories
        Collection<File> files = FileUtils.listFiles(rootDir, new RegexFileFilter("^(.*?)"),
                DirectoryFileFilter.DIRECTORY);
        for (File file : files)
        {
            try
            {
                logger.info("Scheduling file for deletion: " + file.getAbsolutePath());
                FileUtils.forceDelete(file);
            }
            catch (IOException ex)
            {
                // Log as info, app is about to restart or exit
                logger.info("Failed to schedule deletion", ex);
            }
        }
        // Only a single user's folder is removed as a directory; the home directory itself is
        // kept.
        if (user != null)
        {
            try
            {
                logger.info("Scheduling user sub-directory for deletion: " + user);
                FileUtils.deleteDirectory(rootDir);
            }
            catch (IOException ex)
            {
                // Log as info, app is about to restart or exit
                logger.info("Failed to schedule deletion", ex);
            }
        }
    }

    /**
     * Sends the message to the given logger, or to standard output when the logger is null after
     * file removal.
     */
    private void logOrPrint(Logger theLogger, String log)
    {
        if(theLogger != null)
        {
            theLogger.info(log);
        }
        else
        {
            System.out.println(log);
        }
    }

    /**
     * Removes every property in the given scope. A failure on one property is swallowed so the
     * rest are still removed, and the emptied configuration is then stored straight away.
     */
    private void wipeConfig(ScopedConfigurationService configService)
    {
        for (String propertyName : configService.getAllPropertyNames())
        {
            try
            {
                configService.removeProperty(propertyName);
            }
            catch(Exception e)
            {
                // Some properties may not be removable; ignore the failure
                logger.debug("Exception while removing property, swallow and carry on", e);
            }
        }
        configService.storePendingConfigurationNow(true);
    }

    /**
     * Reads a meeting client's application name from global configuration. If one is set, the
     * client is asked to exit first through the conference service, when that service is present,
     * and then the directory with that name under the home location is deleted.
     */
    private void removeMeetingFiles(ScopedConfigurationService cfg)
    {
        String applicationName = cfg
            .getString("plugin.conference.accessionmeeting.APPLICATION_NAME");
        logger.info("Remove meeting files, app name is " + applicationName);
        if(applicationName != null)
        {
            ConferenceService confService = ResetActivator.getConferenceService();
            if (confService != null)
            {
                confService.exitMeetingClient();
            }
            String homeLocation = System.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION");
            String zoomDirName = homeLocation + File.separator +
                                                                    applicationName;
            File zoomDir = new File(zoomDirName);
            boolean exists = zoomDir.exists();
            logger.info("Zoom dir is " + zoomDirName + ", exists? " + exists);
            // Deletion is attempted only when the directory exists; a failure is logged without
            // its exception.
            if(exists)
            {
                try
                {
                    FileUtils.deleteDirectory(zoomDir);
                }
                catch(IOException e)
                {
                    logger.error("Unable to delete Zoom config");
                }
            }
        }
    }

    /**
     * Sets homeDir from the configured home location and name. On Windows it also loads the
     * restart command and registers a listener for it.
     */
    protected void initConfig(ConfigurationService configService)
    {
        final String baseHomeDir = configService.global().getScHomeDirLocation();
        final String homeDirName = configService.global().getScHomeDirName();
        homeDir = new File(baseHomeDir, homeDirName);

        logger.debug("Got the home directory location: " + baseHomeDir + " " + homeDirName);

        if(OSUtils.IS_WINDOWS)
        {
            configService.global().addPropertyChangeListener(
                    APPLICATION_PATH_NAME_PROP, new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    synchronized(ResetServiceImpl.this)
                    {
                        // Falls back to the previous command if the property no longer has a
                        // value, so a removal does not clear the command.
                        restartCommand = configService.global().getString(
                                APPLICATION_PATH_NAME_PROP, restartCommand);
                        logger.debug("Restart command changed to: " + restartCommand);
                    }
                }
            });

            // The initial read comes after the listener is registered, so a change made between
            // the two steps is not missed.
            synchronized(this)
            {
                restartCommand = configService.global().getString(APPLICATION_PATH_NAME_PROP);
                logger.debug("Restart command set to: " + restartCommand);
            }
        }
    }

    /**
     * Supplies the ASCII application name that shutdown uses to build the bundle path for a
     * restart on systems other than Windows.
     */
    protected void initResources(ResourceManagementService resources)
    {
        applicationName = resources
            .getI18NString("service.gui.APPLICATION_NAME_ASCII");
        logger.info("Application name set to " + applicationName);
    }
}
