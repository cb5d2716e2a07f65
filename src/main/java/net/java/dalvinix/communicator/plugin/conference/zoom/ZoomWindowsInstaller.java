/*
 * Starts the installer bundled in the relative "meeting" directory as a separate process and hands
 * that Process back to the base installer class. The path is resolved against the current working
 * directory.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.io.File;
import java.io.IOException;

import net.java.dalvinix.communicator.util.Logger;

/**
 * Zoom client installer specific for the Windows OS.
 */
class ZoomWindowsInstaller extends ZoomInstaller
{
    private static final Logger sLog = Logger.getLogger(ZoomWindowsInstaller.class);

    ZoomWindowsInstaller(ConferenceClientInstalledCallback installerCallback,
            ZoomWindowsClientInfo zoomClientInfo)
    {
        super(installerCallback, zoomClientInfo);
    }

    @Override
    protected Process doInstall()
            throws IOException
    {
        sLog.debug("doInstall called for " + ConferenceServiceZoomImpl.BRAND_APP_NAME);
        File installer = new File("meeting", "install.exe");
        String path = installer.getAbsolutePath();
        String argument = "/C:"
                + ConferenceServiceZoomImpl.BRAND_MEETING_WINDOWS_INNER_INSTALLER_NAME
                + " --slientmode=true --disableshortcut=true";
        sLog.debug("Starting installer at: " + path + " with argument: " + argument);
        // Path and argument are separate elements, so the whole argument string, spaces included,
        // reaches the installer as one argument.
        return new ProcessBuilder(path, argument).start();
    }
}
