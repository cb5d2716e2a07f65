package net.java.dalvinix.communicator.plugin.updatewindows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.service.update.UpdateDownloadState;
import net.java.dalvinix.communicator.service.update.UpdateInfo;
import net.java.dalvinix.communicator.service.update.UpdateProgressInformation;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.service.update.UpdateState;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.version.VersionService;
import org.jitsi.util.OSUtils;

/**
 * Checks the update server for a newer version, downloads it and starts the
 * installer.
 * <p>
 * The address of the version file is the global config value
 * {@link #PROPERTY_UPDATE_LINK}. The file is a properties file:
 * {@code last_version} (the newest version), {@code download_link} (where its
 * installer is) and, optionally, {@code minimum_version}: a running version
 * below it must update (the update is forced, and the user config value
 * {@link #PROPERTY_FORCE_UPDATE} blocks the use of the front end until then).
 * What is found, and how the download goes, is sent to the front end over
 * WISPA as UPDATE_INFO and UPDATE_PROGRESS_INFO motions.
 */
public class UpdateServiceImpl
    implements UpdateService
{
    private static final Logger logger = Logger.getLogger(UpdateServiceImpl.class);

    /**
     * Global config: the address of the version file.
     */
    static final String PROPERTY_UPDATE_LINK =
        "net.java.dalvinix.communicator.UPDATE_LINK";

    /**
     * User config: true while the running version must be updated.
     */
    static final String PROPERTY_FORCE_UPDATE =
        "net.java.dalvinix.communicator.plugin.update.FORCE_UPDATE";

    /**
     * The least number of bytes between two progress reports.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * What the version file said, from the last check.
     */
    private static class VersionFile
    {
        String latestVersion;
        String minimumVersion;
        String downloadLink;
    }

    /**
     * Set to stop the download in progress.
     */
    private volatile boolean mCancelled;

    /**
     * Whether a download is in progress.
     */
    private volatile boolean mDownloading;

    @Override
    public void checkForUpdates(final boolean downloadIfUpdateAvailable)
    {
        UpdateWindowsActivator.getThreadingService().submit("checkForUpdates",
            () -> check(downloadIfUpdateAvailable, false));
    }

    @Override
    public void forceUpdate()
    {
        UpdateWindowsActivator.getThreadingService().submit("forceUpdate",
            () -> check(true, true));
    }

    @Override
    public void updateIfAvailable()
    {
        UpdateWindowsActivator.getThreadingService().submit("updateIfAvailable",
            () -> check(true, false));
    }

    @Override
    public boolean isLatestVersion()
        throws IOException
    {
        VersionFile versionFile = fetchVersionFile();
        return compareVersions(getCurrentVersion(), versionFile.latestVersion) >= 0;
    }

    @Override
    public void forceQuitApplication()
    {
        logger.user("Quitting the application without the mandatory update");
        ShutdownService shutdownService = UtilActivator.getShutdownService();
        if (shutdownService != null)
        {
            shutdownService.beginShutdown();
        }
        else
        {
            logger.error("No shutdown service, cannot quit");
        }
    }

    @Override
    public void cancelUpdateDownload()
    {
        if (mDownloading)
        {
            logger.user("Update download cancelled");
            mCancelled = true;
        }
    }

    /**
     * Reads the version file, tells the front end what it found and
     * downloads the update if asked to.
     *
     * @param download whether to download an update that is found
     * @param force whether to treat an update that is found as forced
     */
    private void check(boolean download, boolean force)
    {
        String current = getCurrentVersion();
        VersionFile versionFile;
        try
        {
            versionFile = fetchVersionFile();
        }
        catch (IOException e)
        {
            logger.error("Update check failed", e);
            boolean forced = isForceUpdate();
            sendMotion(WISPAMotionType.UPDATE_INFO, new UpdateInfo(current, "",
                forced ? UpdateState.ERROR_FORCED : UpdateState.ERROR_OPTIONAL));
            return;
        }

        UpdateState state;
        if (compareVersions(current, versionFile.latestVersion) >= 0)
        {
            state = UpdateState.UP_TO_DATE;
        }
        else if (force ||
                 (versionFile.minimumVersion != null &&
                  compareVersions(current, versionFile.minimumVersion) < 0))
        {
            state = UpdateState.UPDATE_FORCED;
        }
        else
        {
            state = UpdateState.UPDATE_OPTIONAL;
        }

        logger.info("Running " + current + ", latest " +
                    versionFile.latestVersion + ": " + state);
        ConfigurationService config = UpdateWindowsActivator.getConfiguration();
        config.user().setProperty(PROPERTY_FORCE_UPDATE,
                                  state == UpdateState.UPDATE_FORCED);

        sendMotion(WISPAMotionType.UPDATE_INFO,
                   new UpdateInfo(current, versionFile.latestVersion, state));

        if (download && state != UpdateState.UP_TO_DATE)
        {
            downloadAndInstall(versionFile, state);
        }
    }

    /**
     * Downloads the installer named in the version file, telling the front end
     * how far it has got, then starts it and quits.
     */
    private void downloadAndInstall(VersionFile versionFile, UpdateState state)
    {
        synchronized (this)
        {
            if (mDownloading)
            {
                logger.info("Update download already in progress");
                return;
            }
            mDownloading = true;
        }
        mCancelled = false;

        UpdateDownloadState failed = state == UpdateState.UPDATE_FORCED ?
            UpdateDownloadState.UPDATE_DOWNLOAD_FAILED_MANDATORY :
            UpdateDownloadState.UPDATE_DOWNLOAD_FAILED_OPTIONAL;
        long size = -1;
        long transferred = 0;
        File installer = null;

        try
        {
            if (versionFile.downloadLink == null)
                throw new IOException("The version file names no download");

            URL url = new URL(versionFile.downloadLink);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                connection.disconnect();
                throw new IOException("Download answered " + connection.getResponseCode());
            }
            size = connection.getContentLengthLong();

            String path = url.getPath();
            installer = new File(getUpdateDirectory(),
                                 path.substring(path.lastIndexOf('/') + 1));
            logger.info("Downloading update " + url + " to " + installer);
            sendProgress(size, 0, UpdateDownloadState.UPDATE_DOWNLOAD_IN_PROGRESS, state);

            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = Files.newOutputStream(installer.toPath()))
            {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    if (mCancelled)
                        break;

                    out.write(buffer, 0, read);
                    transferred += read;
                    if (transferred - reported >= PROGRESS_STEP)
                    {
                        reported = transferred;
                        sendProgress(size, transferred,
                            UpdateDownloadState.UPDATE_DOWNLOAD_IN_PROGRESS, state);
                    }
                }
            }

            if (mCancelled)
            {
                logger.info("Update download cancelled after " + transferred + " bytes");
                Files.deleteIfExists(installer.toPath());
                sendProgress(size, transferred,
                             UpdateDownloadState.UPDATE_DOWNLOAD_CANCELLED, state);
                return;
            }

            if (size >= 0 && transferred != size)
                throw new IOException("Got " + transferred + " of " + size + " bytes");

            sendProgress(transferred, transferred,
                         UpdateDownloadState.UPDATE_DOWNLOAD_IN_PROGRESS, state);
            logger.info("Update downloaded: " + installer);
            install(installer);
        }
        catch (IOException e)
        {
            logger.error("Update download failed", e);
            if (installer != null)
                installer.delete();
            sendProgress(size, transferred, failed, state);
        }
        finally
        {
            mDownloading = false;
        }
    }

    /**
     * Starts the downloaded installer and quits, so that it can replace the
     * running program.
     */
    private void install(File installer)
        throws IOException
    {
        if (!OSUtils.IS_WINDOWS)
        {
            logger.warn("Installers run on Windows only, " + installer +
                        " is left for the user");
            return;
        }

        logger.info("Starting the installer " + installer);
        new ProcessBuilder(installer.getAbsolutePath()).start();
        UtilActivator.getShutdownService().beginShutdown();
    }

    /**
     * Gets and parses the version file named by {@link #PROPERTY_UPDATE_LINK}.
     */
    private VersionFile fetchVersionFile()
        throws IOException
    {
        String link = UpdateWindowsActivator.getConfiguration().global()
            .getString(PROPERTY_UPDATE_LINK);
        if (link == null || link.isEmpty())
            throw new IOException("No update link configured");

        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            connection.disconnect();
            throw new IOException("Version file answered " + connection.getResponseCode());
        }

        Properties properties = new Properties();
        try (InputStream in = connection.getInputStream())
        {
            properties.load(in);
        }

        VersionFile versionFile = new VersionFile();
        versionFile.latestVersion = properties.getProperty("last_version");
        versionFile.minimumVersion = properties.getProperty("minimum_version");
        versionFile.downloadLink = properties.getProperty("download_link");
        if (versionFile.latestVersion == null)
            throw new IOException("The version file names no version");
        return versionFile;
    }

    private boolean isForceUpdate()
    {
        return UpdateWindowsActivator.getConfiguration().user()
            .getBoolean(PROPERTY_FORCE_UPDATE, false);
    }

    private static String getCurrentVersion()
    {
        VersionService versionService = UpdateWindowsActivator.getVersionService();
        return versionService == null ?
            "0" : versionService.getCurrentVersion().toString();
    }

    private static File getUpdateDirectory()
        throws IOException
    {
        ConfigurationService config = UpdateWindowsActivator.getConfiguration();
        File dir = new File(new File(config.global().getScHomeDirLocation(),
                                     config.global().getScHomeDirName()),
                            "update");
        Files.createDirectories(dir.toPath());
        return dir;
    }

    /**
     * Compares two dotted versions number by number, a missing number
     * counting as 0: "3.2" &lt; "3.10", "3.2" == "3.2.0".
     *
     * @return less than, equal to or greater than 0 as a is older than, the
     * same as or newer than b
     */
    static int compareVersions(String a, String b)
    {
        String[] as = a.trim().split("\\.");
        String[] bs = b.trim().split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++)
        {
            long x = i < as.length ? parse(as[i]) : 0;
            long y = i < bs.length ? parse(bs[i]) : 0;
            if (x != y)
                return Long.compare(x, y);
        }
        return 0;
    }

    private static long parse(String number)
    {
        try
        {
            return Long.parseLong(number.replaceAll("[^0-9]", ""));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    private void sendProgress(long size,
                              long transferred,
                              UpdateDownloadState downloadState,
                              UpdateState state)
    {
        sendMotion(WISPAMotionType.UPDATE_PROGRESS_INFO,
            new UpdateProgressInformation(size, transferred, downloadState, state));
    }

    private void sendMotion(WISPAMotionType type, Object data)
    {
        logger.info("Update motion " + type + ": " + data);
        WISPAService wispaService = UpdateWindowsActivator.getWISPAService();
        if (wispaService != null)
        {
            wispaService.notify(WISPANamespace.EVENTS,
                                WISPAAction.MOTION,
                                new WISPAMotion(type, data));
        }
        else
        {
            logger.warn("No WISPA service to tell the front end");
        }
    }
}
