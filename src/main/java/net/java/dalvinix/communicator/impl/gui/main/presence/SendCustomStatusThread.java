/*
 * Background thread that reports one account's status and message to a web endpoint whose address
 * is built from the account's address. The post includes the device UUID from configuration and
 * the command name. If the post fails, the thread shows an error dialog instead of passing the
 * error on.
 */
package net.java.dalvinix.communicator.impl.gui.main.presence;

import java.util.ArrayList;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.notifsource.NotificationGroup;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;
import net.java.dalvinix.communicator.service.protocol.AccountID;

public class SendCustomStatusThread extends Thread
{
	private final String mStatus, mMessage;
	private final AccountID accountID;

	public SendCustomStatusThread(String status, String message, AccountID accID)
	{
		mStatus = status;
		mMessage = message;
		accountID = accID;
	}

	public void run()
	{
		// Names and values are kept in two parallel lists. Each add to one list must be matched by
		// the corresponding add to the other, because index i of each list forms one form field.
		ArrayList<String> paramNames = new ArrayList<String>();
		ArrayList<String> paramValues = new ArrayList<String>();
		String uuid = null;

		paramNames.add("uuid");
		uuid = GuiActivator.getConfigurationService().getString("net.java.dalvinix.communicator.UUID");
		paramValues.add(uuid);
		paramNames.add("message");
		paramValues.add(mMessage);
		paramNames.add("status");
		paramValues.add(mStatus);

		paramNames.add("cmd");
		paramValues.add("changeStatus");

		String getServerAddress = accountID.getAccountAddress();
		String domain = NotificationGroup.getDomainFromProvider(getServerAddress);
		final String protocol = NotificationGroup.getProtocolFromDomain(domain);

		String url = protocol + "://" + domain + "/deviceAPI.php";
		ErrorDialog errorDialog = null;

		try
		{
			HttpUtils.postForm(url, null, null, paramNames, paramValues, -1, -1);
		} catch (Exception e)
		{
			errorDialog = new ErrorDialog(null, "Status update failed",
				"Could not send the status change.");
		} catch (Throwable e)
		{
			// Catching Throwable as well means errors, and not only exceptions, end in the dialog
			// instead of ending the thread uncaught.
			errorDialog = new ErrorDialog(null, "Status update failed",
				"Could not send the status change.");
		}

		if(errorDialog != null)
			errorDialog.showDialog();
	}
}
