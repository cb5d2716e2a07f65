package org.jitsi.service.version;

/**
 * Tells which version of the program is running.
 */
public interface VersionService
{
    /**
     * @return the version of the running program
     */
    Version getCurrentVersion();
}
