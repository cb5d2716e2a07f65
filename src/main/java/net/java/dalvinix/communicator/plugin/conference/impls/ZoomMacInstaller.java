/*
 * Starts the macOS package installer for the client and hands the running process back to the base
 * installer class. The package is expected at ../Meeting/install.pkg, resolved against the working
 * directory, and /Applications is given as the -target argument.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import java.io.File;
import java.io.IOException;

import net.java.dalvinix.communicator.plugin.conference.ConferenceClientInstalledCallback;
import net.java.dalvinix.communicator.util.Logger;

class ZoomMacInstaller extends ZoomInstaller
{
    private static final Logger sLog = Logger.getLogger(ZoomMacInstaller.class);

    public ZoomMacInstaller(ConferenceClientInstalledCallback installerCallback, ZoomMacClientInfo clientInfo)
    {
        super(installerCallback, clientInfo);
    }


    /**
     * @return The Process that the installer runs in
     * @throws IOException
     */
    @Override
    protected Process doInstall() throws IOException
    {
        sLog.debug("doInstall called");

        // Expect this file in the installer bundle
        File installer = new File("../Meeting/install.pkg");
        // getAbsolutePath resolves the relative path against the process's current working
        // directory (user.dir), not against the location of this class.
        String path = installer.getAbsolutePath();
        sLog.debug("Starting installer at: " + path);

        // The arguments go straight to the installer tool without a shell, and the process is
        // returned as soon as it starts, so waiting for it and handling its output are left to the
        // caller.
        return new ProcessBuilder("installer", "-pkg", path, "-target", "/Applications").start();
    }
}
