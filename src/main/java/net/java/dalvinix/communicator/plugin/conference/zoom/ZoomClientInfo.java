/*
 * Picks and drives a platform-specific handler for the external meeting client. getInstance
 * chooses a subclass from a config flag and the OS, and each subclass supplies the state, expected
 * version, executable name, task list and kill commands, and installer. The running check and the
 * force kill both rescan the OS task list, keep lines that contain the executable name, and take
 * the first number on each line as a PID. Installation waits until an ArgDelegationPeer service is
 * available: install stores the callback and upgrade flag, then innerInstall runs either at once
 * or later from serviceChanged. install, stopInstaller and the listener path all lock this object,
 * which guards the current installer and the stored install request.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ProcessLogger;
import net.java.dalvinix.communicator.util.ProcessUtils;
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;

import org.jitsi.util.OSUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

abstract class ZoomClientInfo
        implements ServiceListener
{
    private static final Logger sLog
            = Logger.getLogger(ZoomClientInfo.class);

    private static final ProcessLogger processLogger
        = ProcessLogger.getLogger();

    private ZoomInstaller mZoomInstaller;

    private ConferenceClientInstalledCallback mInstallCallback;

    private boolean mInstallIsUpgrade;

    private final ConferenceServiceZoomImpl mConferenceService;

    ZoomClientInfo(ConferenceServiceZoomImpl confService)
    {
        mConferenceService = confService;
    }

    /**
     * The test-mode config flag is checked before the OS, so with it set a Mac also gets the test
     * variant; the flag reads as false when absent.
     */
    static ZoomClientInfo getInstance(ConferenceServiceZoomImpl confService)
    {
        boolean fvMode = ZoomActivator.getConfigService().global().getBoolean(
            "net.java.dalvinix.communicator.ADFV_AMEET", false);
        if (fvMode)
        {
            return new ZoomFVTestsClientInfo(confService);
        }
        // Every other non-Mac system gets the Windows variant.
        else if (OSUtils.IS_MAC)
        {
            return new ZoomMacClientInfo(confService);
        }
        else
        {
            return new ZoomWindowsClientInfo(confService);
        }
    }

    @Override
    public String toString()
    {
        return "<" + getClass() + " expected version: " + getExpectedVersionString() + " executable: " + getExecutableName() + ">";
    }

    abstract ZoomClientState getState();

    protected abstract String getExpectedVersionString();

    protected abstract String getExecutableName();

    protected abstract String getTaskLister();

    protected abstract String getTaskKiller(String pid);

    protected abstract ZoomInstaller getInstaller(ConferenceClientInstalledCallback callback);

    boolean isInstalled()
    {
        return getState().isInstalled();
    }

    /**
     * Stricter than isInstalled: only the exact INSTALLED state counts, so install with
     * upgrade=true goes ahead for any other state, whatever isInstalled reports.
     */
    boolean isUpgraded()
    {
        return getState() == ZoomClientState.INSTALLED;
    }

    /**
     * Returns null, after logging an error, when the subclass gives a null or empty version
     * string, so callers must handle null; otherwise the string is parsed by ZoomClientVersion.
     */
    ZoomClientVersion getExpectedVersion()
    {
        String expectedVersionString = getExpectedVersionString();
        ZoomClientVersion expectedVersion;

        if ((expectedVersionString == null)
                || (expectedVersionString.length() <= 0))
        {
            sLog.error("Unable to check client version as expected version isn't set: " + expectedVersionString);
            expectedVersion = null;
        }
        else
        {
            expectedVersion = new ZoomClientVersion(expectedVersionString);
        }
        sLog.debug("Expected Meeting client version: " + expectedVersionString);
        return expectedVersion;
    }

    /**
     * The base behaviour only logs an error and removes nothing; performPostInstall below is
     * likewise an empty hook.
     */
    void removeIncorrectClient()
    {
        sLog.error("Attempting to remove incorrect client, but this client doesn't support that!");
    }

    void performPostInstall()
    {
    }

    /**
     * Runs the task lister on every call; an empty PID list reads as not running, including when
     * listing fails or no executable name is set.
     */
    boolean isRunning()
    {
        boolean isRunning = !getProcessIDs().isEmpty();
        sLog.info("isConfAppRunning? " + isRunning);
        return isRunning;
    }

    /**
     * Kills each PID from a fresh scan one at a time, waiting for each kill command to exit; a
     * failure on one PID is logged and the loop moves on, and the process is disposed in finally
     * either way.
     */
    void killProcess()
    {
        sLog.warn("Attempting to force kill meeting client");
        for (String pid : getProcessIDs())
        {
            Process p = null;
            try
            {
                String command = getTaskKiller(pid);
                processLogger.infoExec(command);
                p = Runtime.getRuntime().exec(command);
                p.waitFor();
            }
            catch (IOException | InterruptedException e)
            {
                sLog.error("Unable to kill process " + pid, e);
            }
            finally
            {
                ProcessUtils.dispose(p);
            }
        }
    }

    /**
     * Reads the lister's standard output line by line and keeps only lines that contain the
     * executable name; for a line such as 'client.exe   4312 Console', the first digit run gives
     * '4312'. With a null executable name nothing is read and the list is empty; on an IOException
     * the IDs found so far are returned.
     */
    private List<String> getProcessIDs()
    {
        Process p = null;
        BufferedReader input = null;
        ArrayList<String> ids = new ArrayList<>();
        try
        {
            String command = getTaskLister();
            processLogger.traceExec(command);
            p = Runtime.getRuntime().exec(command);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            String executable = getExecutableName();
            sLog.debug("Looking for: " + executable);
            if (executable != null)
            {
                while ((line = input.readLine()) != null)
                {
                    if (line.contains(executable))
                    {
                        // The first number on a matching line is the PID
                        Matcher matcher = Pattern.compile("[0-9]+").matcher(line);
                        if (matcher.find())
                        {
                            String id = matcher.group();
                            sLog.debug("Found '" + executable + "' in '" + line + "' with PID " + id);
                            ids.add(id);
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            sLog.error("Unable to read process list", e);
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    sLog.error("Unable to close process input stream", e);
                }
            }
            ProcessUtils.dispose(p);
        }
        return ids;
    }

    void initializeConfiguration(ConferenceClientNotInstalledCallback callback)
    {
        // Passes straight through to the conference service.
        mConferenceService.initializeConfiguration(callback);
    }

    /**
     * If the client is already in the requested state, the callback fires at once with a fallback
     * that only logs, and nothing is installed. Otherwise the callback and upgrade flag are kept
     * in fields for innerInstall. The listener is registered before the peer check so that a peer
     * registered between the two is still seen, and when the peer already exists the install
     * starts immediately.
     */
    synchronized void install(final ConferenceClientInstalledCallback callback, final boolean upgrade)
    {
        boolean doInstall;

        if ((!upgrade && isInstalled()) || (upgrade && isUpgraded()))
        {
            sLog.debug("Already installed - upgrade: " + upgrade);
            doInstall = false;
            callback.onConferenceClientInstalled(new ConferenceClientNotInstalledCallback()
            {
                @Override
                public void onConferenceClientNotInstalled()
                {
                    sLog.error("Client not installed: ", new Exception("Client claims to be installed but failed!"));
                }
            });
        }
        else
        {
            doInstall = true;
        }

        if (doInstall)
        {
            sLog.debug("Ensure we have ArgDelegationPeer");

            mInstallCallback = callback;
            mInstallIsUpgrade = upgrade;

            // Install once the ArgDelegationPeer is registered, or now if it already is
            BundleContext bc = mConferenceService.getBundleContext();
            if (bc != null)
            {
                bc.addServiceListener(this);
            }
            if (ZoomActivator.getArgDelegationPeer() != null)
            {
                sLog.info("We are good to install right now.");
                innerInstall();
            }
        }
    }

    /**
     * Removes the listener first so later service registrations do not start another install,
     * stops any running installer so only one is active, then builds a new one from the stored
     * callback. Callers hold this object's lock.
     */
    private void innerInstall()
    {
        BundleContext bc = mConferenceService.getBundleContext();
        if (bc != null)
        {
            bc.removeServiceListener(this);
        }
        sLog.info("Starting to install client - upgrade: " + mInstallIsUpgrade);

        if (mZoomInstaller != null)
        {
            mZoomInstaller.stop();
        }
        mZoomInstaller = getInstaller(mInstallCallback);
        mZoomInstaller.start();
    }

    /**
     * Stops and forgets the current installer; with no installer it only clears the field.
     */
    synchronized void stopInstaller()
    {
        if (mZoomInstaller != null)
        {
            mZoomInstaller.stop();
        }
        mZoomInstaller = null;
    }

    /**
     * The listener is added with no filter, so every REGISTERED event is checked by fetching the
     * service and testing its type. The reference is released straight away, since only the type
     * is needed. A matching peer starts the install under the same lock that install and
     * stopInstaller take.
     */
    @Override
    public void serviceChanged(ServiceEvent serviceEvent)
    {
        if (serviceEvent.getType() == ServiceEvent.REGISTERED)
        {
            BundleContext bc = mConferenceService.getBundleContext();
            Object service = bc.getService(serviceEvent.getServiceReference());
            bc.ungetService(serviceEvent.getServiceReference());
            if (service instanceof ArgDelegationPeer)
            {
                synchronized (this)
                {
                    innerInstall();
                }
            }
        }
    }
}
