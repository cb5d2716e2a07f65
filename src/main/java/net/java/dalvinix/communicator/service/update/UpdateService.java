/*
 * Declares update operations for implementations: checking, forced or conditional updating,
 * version testing, quitting and download cancelling.
 */
package net.java.dalvinix.communicator.service.update;

import java.io.IOException;

public interface UpdateService
{
	void checkForUpdates(boolean downloadIfUpdateAvailable);

	void forceUpdate();

	void updateIfAvailable();

	/**
	 * Only this method declares a checked IOException, so callers must handle it.
	 */
	boolean isLatestVersion()
		throws IOException;

	void forceQuitApplication();

	void cancelUpdateDownload();
}
