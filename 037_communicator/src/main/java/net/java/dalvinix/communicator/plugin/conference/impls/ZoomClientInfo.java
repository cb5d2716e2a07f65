/*
 * Chooses and drives a platform-specific Zoom client helper. getInstance picks a test, Mac or
 * Windows subclass from configuration and the OS, and each subclass supplies the expected version,
 * the executable name and the commands that list and kill processes. Process checks run the lister
 * command, keep output lines that contain the executable name, and take the first run of digits on
 * each line as a PID. Installation waits for an ArgDelegationPeer: install stores the callback and
 * upgrade flag and registers this object as an OSGi service listener, then innerInstall runs at
 * once or later from serviceChanged. install, stopInstaller and the listener path all lock this
 * instance, which guards the current installer.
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
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.OSUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

/**
 * Class that contains specific information related to the Zoom client.
 */
abstract class ZoomClientInfo implements ServiceListener
{
    private final static Logger sLog = Logger.getLogger(ZoomClientInfo.class);

    private ZoomInstaller mZoomInstaller;
    private ConferenceClientInstalledCallback mInstallCallback;
    private boolean mInstallIsUpgrade;
    private final ConferenceServiceZoomImpl mConferenceService;

    ZoomClientInfo(ConferenceServiceZoomImpl confService)
    {
        mConferenceService = confService;
    }

    static ZoomClientInfo getInstance(ConferenceServiceZoomImpl confService) {
        ConfigurationService cfg = ConferenceActivator.getConfigService();

        // The test-mode flag is checked before the OS and defaults to false, so a missing key
        // falls through to the OS-specific classes.
        boolean fvMode = cfg.global().getBoolean("net.java.dalvinix.communicator.ADFV_AMEET", false);

        if (fvMode) {
            return new ZoomFVTestsClientInfo(confService);
        } else if (OSUtils.IS_MAC) {
            return new ZoomMacClientInfo(confService);
        } else {
            // Any OS other than Mac gets the Windows variant.
            return new ZoomWindowsClientInfo(confService);
        }
    }

    public String toString() {
        return "<" + getClass() + " expected version: " + getExpectedVersionString()
                + " executable: " + getExecutableName() + ">";
    }

    abstract ZoomClientState getState();
    protected abstract String getExpectedVersionString();
    protected abstract String getExecutableName();
    protected abstract String getTaskLister();
    protected abstract String getTaskKiller(String pid);
    protected abstract ZoomInstaller getInstaller(ConferenceClientInstalledCallback callback);

    boolean isInstalled() {
        return getState().isInstalled();
    }

    boolean isUpgraded()
    {
        // Only the exact INSTALLED state counts as upgraded. Any other state whose isInstalled is
        // true counts as installed but not upgraded, and install then takes the install path when
        // an upgrade is requested.
        return getState() == ZoomClientState.INSTALLED;
    }

    ZoomClientVersion getExpectedVersion()
    {
        String expectedVersionString = getExpectedVersionString();

        ZoomClientVersion expectedVersion;
        // A null or empty expected version is logged and returned as null, so callers must handle
        // a null result.
        if (expectedVersionString != null && expectedVersionString.length() > 0)
        {
            expectedVersion = new ZoomClientVersion(expectedVersionString);
        }
        else
        {
            sLog.error("Unable to check client version as expected version isn't set: "
                +             expectedVersionString);
            expectedVersion = null;
        }
        return expectedVersion;
    }

    /**
     * The base class only logs here, and subclasses that can remove a client override it.
     */
    void removeIncorrectClient()
    {
        sLog.error("Attempting to remove incorrect client, but this client doesn't "
                   + "support that!");
    }

    void performPostInstall()
    {
        // do nothing
    }

    boolean isRunning()
    {
        // Running means at least one lister output line contained the executable name and also
        // held a digit run.
        boolean isRunning = !getProcessIDs().isEmpty();

        sLog.info("isConfAppRunning? " + isRunning);
        return isRunning;
    }

    void killProcess()
    {
        sLog.warn("Attempting to force kill meeting client");

        // Each PID gets its own kill command, and waitFor blocks until that command exits. A
        // failure is logged and the loop moves on to the next PID.
        for (String pid : getProcessIDs()) {
            try {
                Process p = Runtime.getRuntime().exec(getTaskKiller(pid));
                p.waitFor();
            } catch (IOException | InterruptedException e) {
                sLog.error("Unable to kill process " + pid, e);
            }
        }
    }

    private List<String> getProcessIDs()
    {
        BufferedReader input = null;
        ArrayList<String> ids = new ArrayList<>();

        try {
            Process p = Runtime.getRuntime().exec(getTaskLister());
            input = new BufferedReader(new InputStreamReader(p.getInputStream()));

            String executable = getExecutableName();
            sLog.debug("Looking for: " + executable);
            // A null executable name skips the scan and returns an empty list, so isRunning
            // reports false.
            if (executable != null) {
                String line;
                while ((line = input.readLine()) != null) {
                    if (line.contains(executable)) {
                        // The PID is the first run of digits on the line. For example, the line
                        // "app.exe  4312 Console" yields "4312".
                        Matcher matcher = Pattern.compile("[0-9]+").matcher(line);

                        if (matcher.find()) {
                            final String id = matcher.group();
                            sLog.debug("Found '" + executable + "' in '" + line
                                    + "' with PID " + id);
                        
                            ids.add(id);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // After a read failure, the PIDs collected so far are still returned.
            sLog.error("Unable to read process list", e);
        } finally {
            if (input != null)
            {
                try {
                    input.close();
                } catch (IOException e) {
                    sLog.error("Unable to close process input stream", e);
                }
            }
        }

        return ids;
    }

    void initializeConfiguration(ConferenceClientNotInstalledCallback callback)
    {
        mConferenceService.initializeConfiguration(callback);
    }

    synchronized void install(ConferenceClientInstalledCallback callback, boolean upgrade)
    {
        // && binds tighter than ||. With upgrade=false and the client installed, or with
        // upgrade=true and the state INSTALLED, the callback fires at once and nothing is
        // installed.
        if (!upgrade && isInstalled() || upgrade && isUpgraded()) {
            sLog.debug("Already installed - upgrade: " + upgrade);

            callback.onConferenceClientInstalled(new ConferenceClientNotInstalledCallback()
            {
                @Override
                public void onConferenceClientNotInstalled() {
                    ZoomClientInfo.sLog.error("Client not installed: ", new Exception(
                            "Client claims to be installed but failed!"));
                }
            });
        } else {
            sLog.debug("Ensure we have ArgDelegationPeer");
            mInstallCallback = callback;
            mInstallIsUpgrade = upgrade;
            BundleContext bc = mConferenceService.getBundleContext();
            // The listener is registered before the peer check. A peer that registers after the
            // check still triggers innerInstall through serviceChanged.
            if (bc != null)
                bc.addServiceListener(this);

            // If no peer is available yet, the install waits for a REGISTERED event.
            if (ConferenceActivator.getArgDelegationPeer() != null) {
                sLog.info("We are good to install right now.");
                innerInstall();
            }
        }
    }

    private void innerInstall()
    {
        // The listener is removed first, so a later peer registration does not start a second
        // install.
        BundleContext bc = mConferenceService.getBundleContext();
        if (bc != null)
            bc.removeServiceListener(this);

        sLog.info("Starting to install client - upgrade: " + mInstallIsUpgrade);

        // Any earlier installer is stopped before it is replaced, so only one installer runs at a
        // time.
        if (mZoomInstaller!= null) {
            mZoomInstaller.stop();
        }

        // This relies on mInstallCallback having been set by install.
        mZoomInstaller = getInstaller(mInstallCallback);
        mZoomInstaller.start();
    }

    synchronized void stopInstaller()
    {
        if (mZoomInstaller != null) {
            mZoomInstaller.stop();
        }
        // Clearing the field means a later innerInstall has nothing to stop.
        mZoomInstaller = null;
    }

    public void serviceChanged(ServiceEvent serviceEvent)
    {
        // Only registration events matter. bc is not null-checked here because the listener is
        // added only when the bundle context was non-null.
        if (serviceEvent.getType() == ServiceEvent.REGISTERED) {
            BundleContext bc = mConferenceService.getBundleContext();
            Object service = bc.getService(serviceEvent.getServiceReference());
            // The service is released right away because only its type is checked.
            bc.ungetService(serviceEvent.getServiceReference());
            if (service instanceof ArgDelegationPeer) {
                // Framework events arrive without this object's lock, so the lock is taken here to
                // serialize with install and stopInstaller.
                synchronized (this) {
                    innerInstall();
                }
            }
        }
    }
}
