package net.java.dalvinix.communicator.plugin.conference.zoom;

import net.java.dalvinix.communicator.util.Logger;

class ZoomFVTestsClientInfo extends ZoomClientInfo {

    private static final Logger sLog = Logger.getLogger(ZoomWindowsClientInfo.class);

    /**
     * Starts true and stays false after any killProcess call, until code sets it again.
     */
    public static boolean running = true;

    ZoomFVTestsClientInfo(ConferenceServiceZoomImpl confService) {
        super(confService);
    }

    @Override
    protected String getExpectedVersionString()
    {
        return "1.0.0.0";
    }

    @Override
    protected String getTaskLister()
    {
        return "tasklist.exe";
    }

    @Override
    protected String getTaskKiller(String pid)
    {
        // The kill command only echoes the pid and ends no process.
        return "echo " + pid;
    }

    @Override
    protected String getExecutableName()
    {
        return "FVTestMeeting.exe";
    }

    @Override
    protected ZoomInstaller getInstaller(ConferenceClientInstalledCallback installerCallback)
    {
        sLog.error("getInstaller called on FV branding");
        // Callers receive null here rather than an installer.
        return null;
    }

    @Override
    boolean isRunning()
    {
        return running;
    }

    @Override
    void killProcess()
    {
        running = false;
    }

    @Override
    ZoomClientState getState()
    {
        return ZoomClientState.INSTALLED;
    }
}
