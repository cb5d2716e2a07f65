package net.java.dalvinix.communicator.service.headsetmanager;

import java.util.List;

/**
 * Drives the user's headset from the program's calls.
 */
public interface HeadsetManagerService
{
    /**
     * @return the folders the headset vendors' libraries write their logs to
     */
    List<String> getLogDirs();
}
