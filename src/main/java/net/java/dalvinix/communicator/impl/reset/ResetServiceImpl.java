/*
 * Carries out a reset when shutdown runs: the setters only record flags and capture the active
 * user, and shutdown then acts on them. A user or global delete wipes the user configuration
 * scope, quits the meeting client and removes its files, deletes the active user's files and logs
 * out. A global delete additionally removes other users' directories, wipes the global scope,
 * deletes the users directory and every file under the home directory. A restart then relaunches
 * the application with a Windows command or a macOS open. initConfig must run before a delete,
 * since it sets homeDir, and initResources supplies the name used for the macOS restart.
 */
package net.java.dalvinix.communicator.impl.reset;

import com.google.common.annotations.VisibleForTesting;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.reset.ResetService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PrivacyUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

/**
 * Provides the reset service.
 */
public class ResetServiceImpl implements ResetService {

    /**
     * The logger.
     */
    private static final Logger logger = Logger.getLogger(ResetServiceImpl.class);

    private static final String APPLICATION_PATH_NAME_PROP = "net.java.dalvinix.communicator.APPLICATION_PATH_NAME";

    /**
     * Package-private so the test can stub the active-user lookup with it.
     */
    static final String PROPERTY_ACTIVE_USER =
            "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";

    private String applicationName;
    /**
     * Captured when a delete flag is set, not at shutdown; it stays null if neither delete setter
     * was called.
     */
    private String activeUser = null;
    private boolean doDeleteUserConfig = false;
    private boolean doDeleteGlobalConfig = false;
    private boolean doRestart = false;
    /**
     * Null until initConfig runs; both delete paths in shutdown dereference it.
     */
    private File homeDir;
    private String restartCommand;

    @Override
    public void setDeleteUserConfig(boolean deleteUserConfig) {
        logger.debug("Setting deleteUserConfig to " + deleteUserConfig);
        doDeleteUserConfig = deleteUserConfig;

        ConfigurationService cfg = ResetActivator.getConfigurationService();
        // Needs ResetActivator's configuration service to be set already; with a null service this
        // call throws.
        activeUser = cfg.global().getString(PROPERTY_ACTIVE_USER);
    }

    @Override
    public void setDeleteGlobalConfig(boolean deleteGlobalConfig) {
        logger.debug("Setting deleteGlobalConfig to " + deleteGlobalConfig);
        doDeleteGlobalConfig = deleteGlobalConfig;

        ConfigurationService cfg = ResetActivator.getConfigurationService();
        activeUser = cfg.global().getString(PROPERTY_ACTIVE_USER);
    }

    @Override
    public void setRestart(boolean restart) {
        logger.debug("Setting doRestart to " + restart);
        doRestart = restart;
    }

    @Override
    public void shutdown() {
        ConfigurationService cfg = ResetActivator.getConfigurationService();
        Logger tmpLogger = logger;
        tmpLogger.debug("Shutdown called with delete:" + doDeleteUserConfig
                + " and deleteGlobal:" + doDeleteGlobalConfig + " and restart:" + doRestart
                + " and cfg: " + cfg);
        if (this.doDeleteUserConfig || this.doDeleteGlobalConfig) {
            if (cfg != null) {
                // When cfg is null, the configuration wipes are skipped but the active user's
                // files are still removed and logout still runs.
                wipeConfig(cfg.user());
                removeMeetingFiles(cfg.global());
            }

            removeFiles(this.activeUser);

            // From here on, logOrPrint writes restart messages to standard output instead of the
            // logger.
            tmpLogger = null;
            // Now we can invalidate everything.
            ConfigurationUtils.clearCredentialsAndLogout(false);
        }

        if (this.doDeleteGlobalConfig) {
            // For example, with homeDir "/h/App" and "/" as the separator this is "/h/App/users/".
            String usersPathName = homeDir.getPath() + File.separator + "users" + File.separator;

            if (cfg != null) {
                for (String user : cfg.listUsers()) {
                    // Don't delete the current user here.
                    if (!user.equals(this.activeUser)) {
                        // The active user's directory was already handled by removeFiles before
                        // this loop.
                        File file = new File(usersPathName + user);
                        try {
                            if (file.isDirectory()) {
                                FileUtils.deleteDirectory(file);
                            } else {
                                FileUtils.forceDelete(file);
                            }
                        } catch (IOException e) {
                            logger.error("Unable to remove user " + user, e);
                        }
                    }
                }

                // The global scope is wiped only after the loop, which still needs listUsers from
                // the configuration service.
                wipeConfig(cfg.global());
            }

            // Delete the whole users directory.
            File file = new File(usersPathName);
            try {
                System.err.println("Deleting file at " + usersPathName);
                // Removes the users directory with whatever is left in it, including entries not
                // listed by the configuration service.
                FileUtils.deleteDirectory(file);
            } catch (IOException e) {
                logger.error("Unable to remove all users " + usersPathName, e);
            }

            // With a null user, removeFiles works on the whole home directory and deletes no
            // directory itself.
            removeFiles(null);
        }

        if (doRestart) {
            try {
                if (OSUtils.IS_WINDOWS) {
                    if (this.restartCommand != null) {
                        logOrPrint(tmpLogger, "About to run: " + this.restartCommand);
                        // A single-string ProcessBuilder runs the whole string as the program
                        // path, without splitting it into arguments.
                        new ProcessBuilder(this.restartCommand).start();
                    } else {
                        logOrPrint(tmpLogger, "No restart command available!");
                    }
                } else {
                    logOrPrint(tmpLogger, "Restarting on Mac with name " + this.applicationName);

                    if (this.applicationName != null) {
                        // Assume we're in /Applications.
                        String applicationLoc = "/Applications/" + this.applicationName + ".app";
                        new ProcessBuilder("open", applicationLoc).start();
                    }
                }
            } catch (IOException ex) {
                logOrPrint(tmpLogger, "Error restarting application " + ex);
                ex.printStackTrace();
            }
        }
    }

    private void removeFiles(String user) {
        logger.info("Removing files for user " + user);
        File rootDir = this.homeDir;
        if (user != null) {
            rootDir = net.java.dalvinix.communicator.util.FileUtils.createFile(net.java.dalvinix.communicator.util.FileUtils.createFile(this.homeDir, "users"), user);
        }

        logger.info("Root dir is at " + PrivacyUtils.sanitiseFilePath(rootDir.getAbsolutePath()));

        // The regex matches any file name and DirectoryFileFilter.DIRECTORY makes listFiles
        // recurse into every subdirectory; only files are returned, so directories remain after
        // this loop.
        Collection<File> files = FileUtils.listFiles(rootDir, new RegexFileFilter("^(.*?)"), DirectoryFileFilter.DIRECTORY);
        for (File file : files) {
            try {
                logger.info("Scheduling file for deletion: " + PrivacyUtils.sanitiseFilePath(file.getAbsolutePath()));
                FileUtils.forceDelete(file);
            } catch (IOException ex) {
                logger.info("Failed to schedule deletion", ex);
            }
        }

        // Then remove the user's own directory.
        if (user != null) {
            try {
                logger.info("Scheduling user sub-directory for deletion: " + user);
                // Once its files are gone, the user's directory tree is removed as well.
                FileUtils.deleteDirectory(rootDir);
            } catch (IOException ex) {
                logger.info("Failed to schedule deletion", ex);
            }
        }
    }

    /**
     * A null logger sends the message to standard output instead.
     */
    private void logOrPrint(Logger theLogger, String log) {
        if (theLogger != null) {
            theLogger.info(log);
        } else {
            System.out.println(log);
        }
    }

    private void wipeConfig(ScopedConfigurationService configService) {
        // Remove every property, then store the result.
        for (String propertyName : configService.getAllPropertyNames()) {
            try {
                // A failure on one property is logged and skipped, so the remaining properties are
                // still removed.
                configService.removeProperty(propertyName);
            } catch (Exception e) {
                // Swallow the exception and continue.
                logger.debug("Exception while removing property, swallow and carry on", e);
            }
        }

        // Stored once, after all removals, even if some of them failed.
        configService.storePendingConfigurationNow(true);
    }

    /**
     * Asks the meeting client to quit, then, if the meeting application name property is set,
     * deletes the client's directory: SC_HOME_DIR_LOCATION plus that name.
     */
    private void removeMeetingFiles(ScopedConfigurationService cfg)
    {
        ConferenceService confService = ResetActivator.getConferenceService();
        // The quit step is skipped when no conference service is available.
        if (confService != null)
        {
            confService.quitMeetingClient(null, true);
        }

        String applicationName = cfg
            .getString("plugin.conference.accessionmeeting.APPLICATION_NAME");
        logger.info("Remove meeting files, app name is " + applicationName);
        if(applicationName != null)
        {
            String homeLocation = System.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION");
            // For a home location "/h" and an application name "Meet" this gives "/h/Meet".
            String zoomDirName = homeLocation + File.separator +
                                                                    applicationName;
            File zoomDir = new File(zoomDirName);
            boolean exists = zoomDir.exists();
            logger.info("Zoom dir is " + zoomDirName + ", exists? " + exists);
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
     * Init settings from the configuration service.
     * @param configService the configuration service
     */
    @VisibleForTesting
    protected void initConfig(ConfigurationService configService) {
        String baseHomeDir = configService.global().getScHomeDirLocation();
        String homeDirName = configService.global().getScHomeDirName();
        // The home directory is the configured location combined with the configured directory
        // name.
        homeDir = net.java.dalvinix.communicator.util.FileUtils.createFile(baseHomeDir, homeDirName);
        logger.debug("Got the home directory location for initializing config");

        // Grab restart commands on Windows.
        if (OSUtils.IS_WINDOWS) {
            // Keeps restartCommand current as the property changes; passing the previous value as
            // the default keeps it when the property is missing.
            configService.global().addPropertyChangeListener(APPLICATION_PATH_NAME_PROP, new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    synchronized (ResetServiceImpl.this) {
                        restartCommand = configService.global().getString(APPLICATION_PATH_NAME_PROP, restartCommand);
                        logger.debug("Restart command changed to: " + restartCommand);
                    }
                }
            });

            // Set under the same lock the listener uses, since the listener can fire on another
            // thread.
            synchronized (ResetServiceImpl.this) {
                restartCommand = configService.global().getString(APPLICATION_PATH_NAME_PROP);
                logger.debug("Restart command set to: " + restartCommand);
            }
        }
    }

    /**
     * Init settings from the resource service.
     * @param resources the resource service
     */
    protected void initResources(ResourceManagementService resources) {
        // Used only to build the macOS application path when restarting.
        this.applicationName = resources.getI18NString("service.gui.APPLICATION_NAME_ASCII");
        logger.info("Application name set to " + applicationName);
    }
}
