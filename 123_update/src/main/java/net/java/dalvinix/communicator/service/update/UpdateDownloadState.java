/*
 * Names the states an update download reports: in progress, failed, cancelled, or failed
 * verification.
 */
package net.java.dalvinix.communicator.service.update;

public enum UpdateDownloadState
{
	UPDATE_DOWNLOAD_IN_PROGRESS,
	UPDATE_DOWNLOAD_FAILED,
	UPDATE_DOWNLOAD_CANCELLED,
	UPDATE_VERIFICATION_FAILED
}
