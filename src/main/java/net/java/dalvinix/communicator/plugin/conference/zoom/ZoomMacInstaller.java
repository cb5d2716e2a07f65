/*
 * Starts the macOS install package with open and returns that process. Because open exits once the
 * package has been handed off, the base class waits on isUpgraded() and not on the exit code.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.io.File;
import java.io.IOException;

import net.java.dalvinix.communicator.util.Logger;

class ZoomMacInstaller extends ZoomInstaller {

    private static final Logger sLog = Logger.getLogger(ZoomMacInstaller.class);

    public ZoomMacInstaller(ConferenceClientInstalledCallback installerCallback, ZoomMacClientInfo clientInfo) {
        super(installerCallback, clientInfo);
    }

    @Override
    protected Process doInstall() throws IOException
    {
        sLog.debug("doInstall called");
        // The relative path resolves against the JVM's working directory, so the package must sit
        // in a Meeting folder beside it.
        File installer = new File("../Meeting/install.pkg");
        String path = installer.getAbsolutePath();
        sLog.debug("Starting installer at: " + path);
        return new ProcessBuilder("open", path).start();
    }

}
