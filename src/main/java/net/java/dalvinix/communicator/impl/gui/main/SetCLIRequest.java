/*
 * Sends a cli value for an account to the server's mobile app API as an HTTP form post on a
 * background thread. The constructor reads the client UUID from configuration and builds the
 * endpoint URL from the account address. request then starts a thread that runs sendRequest, which
 * posts uuid and cli and passes the reply to the listener.
 */
package net.java.dalvinix.communicator.impl.gui.main;

import java.util.ArrayList;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.notifsource.NotificationGroup;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;
import net.java.dalvinix.communicator.service.protocol.AccountID;

public class SetCLIRequest
{
    /**
     * Both callbacks run on the worker thread started by request, not on the caller's thread, and
     * sendRequest calls exactly one of them per request.
     */
    public interface IAsyncResponseListener {
        void OnResponse(String message);

        void OnFailed(String error);
    }

    private String uuid;
    private String cli;
    private String url;

    public SetCLIRequest(String cli, AccountID acc) {
        try {
            // get UUID
            uuid = GuiActivator.getConfigurationService().getString(
                    "net.java.dalvinix.communicator.UUID");

            String getServerAddress = acc.getAccountAddress();
            String domain = NotificationGroup.getDomainFromProvider(getServerAddress);
            String protocol = NotificationGroup.getProtocolFromDomain(domain);

            url = protocol + "://" + domain + "/api/mobileapp/cliv1.php";
            this.cli = cli;
        }
        catch(Throwable t) {
            uuid = null;
            url = null;
        }
    }

    /**
     * Send async request
     * @param listener the response listener
     * @return true - valid request; false - invalid request
     */
    public boolean request(final IAsyncResponseListener listener) {
        try {
            // A null listener starts no thread and returns false; a true result only means the
            // thread was started, not that the post succeeded.
            if (listener != null) {
                new Thread( new Runnable(){
                    @Override
                    public void run() {
                        sendRequest(listener);
                    }
                }).start();
                return true;
            }
        }
        catch(Throwable t) {
            return false;
        }

        return false;
    }

    /**
     * Private method to send request
     */
    private void sendRequest(final IAsyncResponseListener listener) {
        // Passed to OnFailed when the reply body is null or empty; it is replaced by the exception
        // text if building or sending the post throws.
        String error = "Invalid response";
        try {
            ArrayList<String> paramNames = new ArrayList<String>();
            ArrayList<String> paramValues = new ArrayList<String>();
            paramNames.add("uuid");
            paramValues.add(uuid);

            paramNames.add("cli");
            paramValues.add(cli);

            HttpUtils.HTTPResponseResult result = HttpUtils.postForm(url, null, null, paramNames, paramValues, -1, -1);
            String json = result.getContentString();
            if (json != null && !json.isEmpty()) {
                listener.OnResponse(json);
                return;
            }
        }
        catch (Throwable t) {
            error = t.toString();
        }

        listener.OnFailed(error);
    }
}
