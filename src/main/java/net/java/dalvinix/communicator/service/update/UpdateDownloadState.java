/*
 * Lists the states an update download can be in: in progress, two kinds of failure, or cancelled.
 */
package net.java.dalvinix.communicator.service.update;

public enum UpdateDownloadState
{

    UPDATE_DOWNLOAD_IN_PROGRESS(),
    UPDATE_DOWNLOAD_FAILED_OPTIONAL(),
    UPDATE_DOWNLOAD_FAILED_MANDATORY(),
    UPDATE_DOWNLOAD_CANCELLED();
}
