package net.java.dalvinix.communicator.impl.reset;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService;
import net.java.dalvinix.communicator.service.reset.ResetService;
import net.java.dalvinix.communicator.util.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

/**
 * Implementation of the ResetService, which removes config and files and
 * optionally restarts the application at closedown
 */
// CHECKSTYLE:OFF Comment format is old so disable checkstyle
public class ResetServiceImpl implements ResetService
//CHECKSTYLE:ON
{
    /**
     * The logger instance for this class
     */
    private static final Logger logger =
            Logger.getLogger(ResetServiceImpl.class);

    /**
     * The full path name to the command to use to restart the application
     */
    private static final String APPLICATION_PATH_NAME_PROP =
         "net.java.dalvinix.communicator.APPLICATION_PATH_NAME";

    /**
     * The property in the global configuration that holds the active user
     */
    private static final String PROPERTY_ACTIVE_USER =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";

    /**
     * The property in the global configuration that holds the username of the
     * currently active user
     */
    private static final String PROPERTY_USER =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";

    /**
     * The application name.
     */
    private String applicationName;

    /**
     * The name of the active user
     */
    private String activeUser = null;

    /**
     * true is we need to delete user config
     */
    private boolean doDeleteUserConfig = false;

    /**
     * true if we need to delete global config
     */
    private boolean doDeleteGlobalConfig = false;
    /**
     * true if we need to restart the application
     */
    private boolean doRestart = false;

    /**
     * The home directory used by the application.
     */
    private File homeDir;

    /**
     * If restarting, contains the shell command to run to perform the restart
     */
    private String restartCommand;


    /**
     * Called in order to remove config for the current logged in user
     * @param deleteUserConfig whether to delete the user config
     */
    @Override
    public void setDeleteUserConfig(boolean deleteUserConfig)
    {
        logger.debug("Setting deleteUserConfig to " + deleteUserConfig);
        doDeleteUserConfig = deleteUserConfig;
        ConfigurationService cfg = ResetActivator.getConfigurationService();

        // Cached now because shutdown removes this property before the global-delete loop compares
        // user names against it; stays null if neither setter is called.
        activeUser = cfg.global()
            .getString(PROPERTY_ACTIVE_USER);
    }

    /**
     * Called in order to remove all config (including provisioning data) for
     * all users
     * @param deleteGlobalConfig whether to delete the global config
     */
    @Override
    public void setDeleteGlobalConfig(boolean deleteGlobalConfig)
    {
        logger.debug("Setting deleteGlobalConfig to " + deleteGlobalConfig);
        doDeleteGlobalConfig = deleteGlobalConfig;
        ConfigurationService cfg = ResetActivator.getConfigurationService();

        activeUser = cfg.global()
            .getString(PROPERTY_ACTIVE_USER);
    }

    /**
     * Called to indicate whether to restart the application
     * @param restart whether to restart
     */
    @Override
    public void setRestart(boolean restart)
    {
        logger.debug("Setting doRestart to " + restart);
        doRestart = restart;
    }

    /**
     * Called to initiate shutdown
     */
    @Override
    public void shutdown()
    {
        ConfigurationService cfg = ResetActivator.getConfigurationService();
        // Set to null once a config delete has run, so later restart messages are printed rather
        // than logged.
        Logger tmpLogger = logger;

        logger.debug("Shutdown called with delete:" + doDeleteUserConfig +
            " and deleteGlobal:" + doDeleteGlobalConfig +
            " and restart:" + doRestart +
            " and cfg: " + cfg);

        if (doDeleteUserConfig || doDeleteGlobalConfig)
        {
            if (cfg != null) {
                wipeConfig(cfg.user());
                // Must run before the global scope is wiped in the global branch, since it reads
                // the meeting application name from that scope.
                removeMeetingFiles(cfg.global());
            }
            // Deletes every file under users/<activeUser> and then that directory; with a null
            // activeUser it clears files across the whole home directory instead.
            removeFiles(activeUser);

            // From here on, print instead of using the logger
            tmpLogger = null;
            // Removed even on a user-only reset, so the next start has no active user or username.
            if (cfg != null)
            {
                cfg.global().removeProperty(PROPERTY_ACTIVE_USER);
                cfg.global().removeProperty(PROPERTY_USER);
            }
        }

        if (doDeleteGlobalConfig)
        {
            // For example, location "/home/a" and name "App" give "/home/a/App/users/", to which
            // each user name is appended directly.
            String usersPathName =
                    homeDir.getPath() + File.separator + "users" + File.separator;

            /*
             * Run through the user list and delete each one other than the
             * currently logged in user
             */
            if (cfg != null)
            {
                for (String user : cfg.listUsers())
                {
                    // The active user was already handled by removeFiles above, and is covered
                    // again when the whole users directory is deleted below.
                    if (!user.equals(activeUser))
                    {
                        File file = new File(usersPathName + user);
                        try
                        {
                            if (file.isDirectory())
                            {
                                FileUtils.deleteDirectory(file);
                            } else {
                                FileUtils.forceDelete(file);
                            }
                        } catch (IOException e)
                        {
                            logger.error("Unable to remove user " + user, e);
                        }
                    }
                }

                wipeConfig(cfg.global());
            }

            /*
             * Now delete the whole users directory, which also covers the
             * currently logged in user
             */
            File file = new File(usersPathName);
            try
            {
                System.err.println("Deleting file at " + usersPathName);
                FileUtils.deleteDirectory(file);
            } catch (IOException e)
            {
                logger.error("Unable to remove all users " + usersPathName, e);
            }

            // With a null user this deletes every file left under the home directory, but keeps
            // the directory tree.
            removeFiles(null);
        }

        if (doRestart)
        {
            try
            {
                if (OSUtils.IS_WINDOWS)
                {
                    if (restartCommand != null)
                    {
                        logOrPrint(tmpLogger, "About to run: " + restartCommand);
                        // The whole string is passed as one program path, so the configured value
                        // must be an executable path without arguments.
                        new ProcessBuilder(restartCommand).start();
                    }
                    else
                    {
                        logOrPrint(tmpLogger, "No restart command available!");
                    }
                }
                else
                {
                    logOrPrint(tmpLogger, "Restarting on Mac with name " +
                        applicationName);
                    // Null until initResources has run; then nothing is launched, although the
                    // message above was still written.
                    if (applicationName != null)
                    {
                        // For example, the name "App" gives "/Applications/App.app".
                        String applicationLoc = "/Applications/" +
                                       applicationName + ".app";
                        new ProcessBuilder("open",
                            applicationLoc).start();
                    }
                }
            } catch (IOException ex)
            {
                // Only a failure to start the process is caught; any config and file removal has
                // already finished by this point.
                logOrPrint(tmpLogger, "Error restarting application " + ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Remove any files that need to be removed from the filesystem at closedown
     * @param user if non-null, the name of the user for which to delete files.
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
        // Matches every name and recurses into all subdirectories, returning files only;
        // directories stay unless removed below.
        Collection<File> files = FileUtils.listFiles(rootDir,
            new RegexFileFilter("^(.*?)"), DirectoryFileFilter.DIRECTORY);

        for (File file : files)
        {
            try
            {
                logger.info("Scheduling file for deletion: " +
                    file.getAbsolutePath());
                // A failure on one file is logged and the loop carries on with the rest.
                FileUtils.forceDelete(file);
            } catch (IOException ex)
            {
                logger.info("Failed to schedule deletion", ex);
            }
        }

        // If we've been handling a user, remove the top-level
        // user directory too
        if (user != null)
        {
            try
            {
                logger.info("Scheduling user sub-directory for deletion: " +
                    user);
                FileUtils.deleteDirectory(rootDir);
            } catch (IOException ex)
            {
                logger.info("Failed to schedule deletion", ex);
            }
        }
    }

    /**
     * Logs the given string using the given logger if it is non-null; if it is
     * null it instead prints the log using <code>System.out</code>
     * @param theLogger the logger to use; may be null
     * @param log the string to log or print
     */
    private void logOrPrint(Logger theLogger, String log)
    {
        // A null logger means a config delete has run; output then goes to standard output.
        if (theLogger != null)
        {
            theLogger.info(log);
        }
        else
        {
            System.out.println(log);
        }
    }

    /**
     * Removes all properties for the given scope
     * @param configService the config service to perform the removal on
     */
    private void wipeConfig(ScopedConfigurationService configService)
    {
        for (String propertyName : configService.getAllPropertyNames())
        {
            try
            {
                // Each property is removed separately so one failure does not stop the rest of the
                // scope from being cleared.
                configService.removeProperty(propertyName);
            }
            catch (Exception e)
            {
                logger.debug("Exception while removing property, swallow" +
                    " and carry on", e);
            }
        }

        // Writes the emptied scope out immediately rather than leaving it to a later save.
        configService.storeConfigurationNow(true);
    }

    /**
     * Remove files relating to the previous incarnation of a meeting.
     * @param cfg the pre-wiped global config
     */
    private void removeMeetingFiles(ScopedConfigurationService cfg)
    {
        String applicationName =
            cfg.getString("plugin.conference.accessionmeeting.APPLICATION_NAME");

        logger.info("Remove meeting files, app name is " + applicationName);

        // A null name means no meeting application is configured, so no client is stopped and no
        // files are removed.
        if (applicationName != null)
        {
            ConferenceService confService =
                ResetActivator.getConferenceService();

            if (confService != null)
            {
                // The client is asked to exit before its directory is deleted; skipped if the
                // conference service has not arrived yet.
                confService.exitMeetingClient();
            }
            // Are we running Zoom (or another conferencing service) hence
            // can we delete files for it?
            String homeLocation = System.getProperty(
                "net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION");

            // Based on the system property rather than the configuration, e.g. "/home/a" and
            // "Meet" give "/home/a/Meet".
            String zoomDirName = homeLocation + File.separator + applicationName;
            File zoomDir = new File(zoomDirName);
            boolean exists = zoomDir.exists();

            logger.info("Zoom dir is " + zoomDirName + ", exists? " + exists);

            if (exists)
            {
                try
                {
                    FileUtils.deleteDirectory(zoomDir);
                } catch (IOException e)
                {
                    // Oh well, leave it lying around
                    logger.error("Unable to delete Zoom config");
                }
            }
        }
    }

    /**
     * Initialise the config for this service, storing the location of the home
     * directory, and adding listener for restart command changes
     * @param configService the configuration service
     */
    protected void initConfig(ConfigurationService configService)
    {
        String baseHomeDir = configService.global().getScHomeDirLocation();
        String homeDirName = configService.global().getScHomeDirName();

        // Record home dir
        homeDir = new File(baseHomeDir, homeDirName);
        logger.debug("Got the home directory location: " + baseHomeDir +
            " " + homeDirName);

        // The restart command is only tracked on Windows; other platforms relaunch through the
        // application name.
        if (OSUtils.IS_WINDOWS)
        {
            // Monitor changes to the restart command
            configService.global().addPropertyChangeListener(
                APPLICATION_PATH_NAME_PROP, new PropertyChangeListener()
            {
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    // Uses the same instance lock as the initial read below.
                    synchronized (ResetServiceImpl.this)
                    {
                        // Falls back to the previous command if the property is removed, so
                        // clearing it does not clear restartCommand.
                        restartCommand = configService.global().getString(
                            APPLICATION_PATH_NAME_PROP, restartCommand);
                        logger.debug("Restart command changed to: " +
                            restartCommand);
                    }
                }
            });

            // Also record the restart command
            synchronized (this)
            {
                restartCommand = configService.global()
                    .getString(APPLICATION_PATH_NAME_PROP);
                logger.debug("Restart command set to: " +
                                    restartCommand);
            }
        }
    }

    /**
     * Initialise the resources used by the service
     * @param resources the resource management service
     */
    protected void initResources(ResourceManagementService resources)
    {
        // Only used by the non-Windows restart to build the application bundle path.
        applicationName = resources
            .getI18NString("service.gui.APPLICATION_NAME_ASCII");

        logger.info("Application name set to " + applicationName);
    }
}
