/*
 * Detects, stops and installs the desktop meeting client, leaving the platform details to
 * subclasses that getInstance picks from a configuration flag and the OS. Process checks run the
 * subclass's task-lister command, take PIDs from the lines that name the client executable, and
 * pass those PIDs to the subclass's kill command. An install request stores its callback and
 * upgrade flag. It then starts a new installer at once if an ArgDelegationPeer is already present,
 * or later when serviceChanged sees one registered. The install fields are written under this
 * object's lock.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientNotInstalledCallback;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ProcessLogger;
import net.java.dalvinix.communicator.util.ProcessUtils;
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.OSUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

abstract class ZoomClientInfo implements ServiceListener
{
    private static final Logger sLog = Logger.getLogger(ZoomClientInfo.class);
    private static final ProcessLogger processLogger = ProcessLogger.getLogger();
    /**
     * The installer now running, or null before the first install and after stopInstaller; only
     * innerInstall replaces it, and it stops the old one first.
     */
    private ZoomInstaller mZoomInstaller;
    /**
     * The callback and upgrade flag of the latest install request, kept so that an install started
     * later from serviceChanged uses them.
     */
    private ConferenceClientInstalledCallback mInstallCallback;
    private boolean mInstallIsUpgrade;
    private final ConferenceServiceZoomImpl mConferenceService;

    ZoomClientInfo(final ConferenceServiceZoomImpl confService)
    {
        mConferenceService = confService;
    }

    /**
     * The test flag wins over the OS: when it is set, the FV-tests variant is used on any
     * platform; otherwise macOS gets the Mac variant and every other OS gets the Windows one.
     */
    static ZoomClientInfo getInstance(final ConferenceServiceZoomImpl confService)
    {
        ConfigurationService cfg = ConferenceActivator.getConfigService();
        boolean fvMode = cfg.global().getBoolean(
            "net.java.dalvinix.communicator.ADFV_AMEET", false);
        if (fvMode) {
            return new ZoomFVTestsClientInfo(confService);
        }
        else if (OSUtils.IS_MAC) {
            return new ZoomMacClientInfo(confService);
        }
        else {
            return new ZoomWindowsClientInfo(confService);
        }
    }

    @Override
    public String toString()
    {
        return "<" + getClass() + " expected version: " + getExpectedVersionString() +
            " executable: " + getExecutableName() + ">";
    }

    abstract ZoomClientState getState();

    protected abstract String getExpectedVersionString();

    protected abstract String getExecutableName();

    protected abstract String getTaskLister();

    protected abstract String getTaskKiller(String pid);

    protected abstract ZoomInstaller getInstaller(ConferenceClientInstalledCallback callback);

    /**
     * Any state whose flag is true counts, so a wrong version or a wrong location still reports
     * installed.
     */
    boolean isInstalled()
    {
        return getState().isInstalled();
    }

    /**
     * Stricter than isInstalled: only the INSTALLED state passes, so WRONG_VERSION and
     * WRONG_LOCATION let an upgrade request go ahead.
     */
    boolean isUpgraded()
    {
        // TODO: capture versions outside from here
        return getState() == ZoomClientState.INSTALLED;
    }

    /**
     * Returns null after logging an error when the subclass gives a null or empty version string,
     * so callers must handle null.
     */
    ZoomClientVersion getExpectedVersion()
    {
        ZoomClientVersion expectedVersion;

        String expectedVersionString = getExpectedVersionString();
        if (expectedVersionString != null && expectedVersionString.length() > 0) {
            expectedVersion = new ZoomClientVersion(expectedVersionString);
        }
        else {
            sLog.error("Unable to check client version as expected " +
                "version isn't set: " + expectedVersionString);
            expectedVersion = null;
        }

        sLog.debug("Expected Meeting client version: " + expectedVersionString);

        return expectedVersion;
    }

    /**
     * The base form only logs an error; a subclass that can remove a mismatched client supplies
     * its own.
     */
    void removeIncorrectClient()
    {
        sLog.error("Attempting to remove incorrect client, but this client doesn't support that!");
    }

    /**
     * Does nothing by default; a hook for subclasses.
     */
    void performPostInstall()
    {
    }

    boolean isRunning()
    {
        // Running means at least one PID was found; a failed task listing gives an empty list and
        // so reports not running.
        boolean isRunning = !getProcessIDs().isEmpty();
        sLog.info("isConfAppRunning? " + isRunning);
        return isRunning;
    }

    void killProcess()
    {
        sLog.warn("Attempting to force kill meeting client");

        // Each PID gets its own kill command. A failure is logged and the loop goes on to the next
        // PID, and waitFor makes each kill finish before the next one starts.
        for (String pid : getProcessIDs()) {
            Process p = null;
            try {
                String command = getTaskKiller(pid);
                processLogger.infoExec(command);
                p = Runtime.getRuntime().exec(command);
                p.waitFor();
            }
            catch (IOException | InterruptedException e) {
                sLog.error("Unable to kill process " + pid, e);
            }
            finally {
                ProcessUtils.dispose(p);
            }
        }
    }

    /**
     * Runs the task lister and collects, in output order, the first run of digits on each line
     * that contains the executable name. For example, the line "Zoom.exe   4120 Console 1" gives
     * "4120". With a null executable name nothing is read and the list stays empty; an IOException
     * is logged and the IDs found so far are returned.
     */
    private List<String> getProcessIDs()
    {
        Process p = null;
        BufferedReader input = null;
        ArrayList<String> ids = new ArrayList<>();

        try {
            String command = getTaskLister();

            processLogger.traceExec(command);

            p = Runtime.getRuntime().exec(command);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String executable = getExecutableName();

            sLog.debug("Looking for: " + executable);

            if (executable != null) {
                for (String line; (line = input.readLine()) != null;) {
                    if (line.contains(executable)) {
                        Matcher matcher = Pattern.compile("[0-9]+").matcher(line);

                        if (matcher.find()) {
                            String id = matcher.group();
                            sLog.debug("Found '" + executable + "' in '" + line + "' with PID " + id);
                            ids.add(id);
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            sLog.error("Unable to read process list", e);
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    sLog.error("Unable to close process input stream", e);
                }
            }

            ProcessUtils.dispose(p);
        }

        return ids;
    }

    void initializeConfiguration(ConferenceClientNotInstalledCallback callback)
    {
        mConferenceService.initializeConfiguration(callback);
    }

    /**
     * Synchronized with the innerInstall call in serviceChanged, so a deferred install and a new
     * request cannot interleave their field updates.
     */
    synchronized void install(ConferenceClientInstalledCallback callback, boolean upgrade)
    {
        // The request is already met when a plain install finds any installed state, or an upgrade
        // finds INSTALLED. The callback then runs at once on this thread, and its not-installed
        // handler only logs an error.
        if ((!upgrade && isInstalled()) || (upgrade && isUpgraded())) {
            sLog.debug("Already installed - upgrade: " + upgrade);

            callback.onConferenceClientInstalled(new ConferenceClientNotInstalledCallback()
            {
                @Override
                public void onConferenceClientNotInstalled()
                {
                    sLog.error("Client not installed: ",
                        new Exception("Client claims to be installed but failed!"));
                }
            });
        }
        else {
            sLog.debug("Ensure we have ArgDelegationPeer");
            // Stored before the listener is registered, so a peer that registers in between finds
            // the request ready.
            mInstallCallback = callback;
            mInstallIsUpgrade = upgrade;

            BundleContext bc = mConferenceService.getBundleContext();

            // With no bundle context no listener is added, so the install starts only if the peer
            // is already present.
            if (bc != null) {
                bc.addServiceListener(this);
            }

            // If the peer is missing, the install waits for serviceChanged and the listener stays
            // registered until then.
            if (ConferenceActivator.getArgDelegationPeer() != null) {
                sLog.info("We are good to install right now.");
                innerInstall();
            }
        }
    }

    /**
     * Stops listening for services, stops any previous installer and starts
     * a new one for the pending install request.
     */
    private void innerInstall() {
        // Callers hold this object's lock. The listener is removed first so that later peer
        // registrations do not start a second install for the same request.
        BundleContext bc = mConferenceService.getBundleContext();
        if (bc != null) {
            bc.removeServiceListener(this);
        }
        sLog.info("Starting to install client - upgrade: " + mInstallIsUpgrade);
        // The earlier installer is stopped before it is replaced, so at most one runs at a time.
        if (mZoomInstaller != null) {
            mZoomInstaller.stop();
        }
        mZoomInstaller = getInstaller(mInstallCallback);

        mZoomInstaller.start();
    }

    synchronized void stopInstaller()
    {
        if (mZoomInstaller != null) {
            mZoomInstaller.stop();
        }
        mZoomInstaller = null;
    }

    @Override
    public void serviceChanged(ServiceEvent serviceEvent)
    {
        // Only registrations matter. The service is fetched just to test its type and is released
        // at once; an ArgDelegationPeer starts the pending install under the same lock that
        // install uses.
        if (serviceEvent.getType() == ServiceEvent.REGISTERED) {
            BundleContext bc = mConferenceService.getBundleContext();
            Object service = bc.getService(serviceEvent.getServiceReference());
            bc.ungetService(serviceEvent.getServiceReference());

            if (service instanceof ArgDelegationPeer) {
                synchronized (this) {
                    innerInstall();
                }
            }
        }
    }
}
