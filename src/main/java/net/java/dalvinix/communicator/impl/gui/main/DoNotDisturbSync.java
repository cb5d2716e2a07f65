package net.java.dalvinix.communicator.impl.gui.main;

import java.util.ArrayList;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.notifsource.NotificationGroup;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.util.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Keeps a local DND flag for one account and syncs it with the server over HTTP. Results reach the
 * observer on the request's background thread, not on the caller's thread.
 */
public class DoNotDisturbSync {
    private final static Logger logger = Logger.getLogger(DoNotDisturbSync.class);

    private final static String DND_LABEL = "DND";

    /**
     * ISyncObserver interface to inform about the DND sync result
     */
    public interface ISyncObserver {

        /**
         * Called when the DND has been synchronized
         */
        void OnSynced(boolean updated, AccountID account);

        /**
         * Called when the DND was not synchronized
         */
        void OnSyncFailed(boolean updated, AccountID account);
    }

    /**
     * The observer which will be notified after sync
     */
    private ISyncObserver syncObserver;

    /**
     * DND status
     */
    private volatile int dndStatus = 0;

    /**
     * The account for the client
     */
    private AccountID account;

    /**
     * DoNotDisturbSync
     * @param accountID the user account
     */
    public DoNotDisturbSync(AccountID accountID) {
        account = accountID;
    }

    /**
     * Set the thread safe "should be sync" observer
     * @param observer event which will be emitted on sync process
     */
    public void setSyncObserver(ISyncObserver observer) {
        synchronized (this) {
            syncObserver = observer;
        }
    }

    /**
     * Returns the current DND status
     * @return the DND status
     */
    public boolean isDndOn() {
        // Any non-zero value counts as on. run(int) stores the caller's value unchanged, so 2 also
        // reads as on.
        return dndStatus != 0;
    }

    /**
     * Notifies about successful sync
     */
    private void notifySyncSuccess(boolean updated, AccountID accountID) {
        // The observer is called while holding the lock on this, so setSyncObserver waits until a
        // running callback returns.
        synchronized (this) {
            if (syncObserver != null) {
                syncObserver.OnSynced(updated, accountID);
            }
        }
    }

    /**
     * Notifies about failed sync
     */
    private void notifySyncFailed(boolean updated, AccountID accountID) {
        synchronized (this) {
            if (syncObserver != null) {
                syncObserver.OnSyncFailed(updated, accountID);
            }
        }
    }

    /**
     * Starts the DND synchronization process
     * @return whether synchronization has been started
     */
    public boolean run() {
        String getServerAddress = account.getAccountAddress();
        String userExt = NotificationGroup.getUserNameFromProvider(getServerAddress);
        logger.info("DND status sync ..." + userExt + " " + getServerAddress);
        // Captured before the request is sent, so "updated" compares the server value with the
        // state at call time, not at response time.
        boolean localDnd = dndStatus != 0;

        // The extension is the key used to find this user in the server's list, so nothing is sent
        // without it.
        if (userExt == null || userExt.isEmpty()) {
            logger.warn("Failed to sync DND with the server. The user's extension is null or empty.");
            return false;
        }

        // No dnd value is given, so only the uuid is posted and the server state is read, not
        // changed.
        DoNotDisturbServerRequest dndRequest = new DoNotDisturbServerRequest(account, "usersv1.php");

        // send request async
        return dndRequest.request(new DoNotDisturbServerRequest.IAsyncResponseListener(){
            @Override
            public void OnResponse(String message) {
                try {
                    if (message != null) {
                        // Parse JSON
                        // Example: JSON string for every user:
                        // { 'ext': '1006', 'displayname': 'name', 'status':'DND', ... },
                        JSONObject jsonObject  = (JSONObject) JSONValue.parseWithException(message);

                        boolean remoteDnd = false;
                        boolean userFound = false;

                        // Expects {"users":[...]}. A missing key or a non-array value ends in the
                        // catch below and is reported as a failure.
                        JSONArray users = (JSONArray) jsonObject.get("users");
                        for (Object o : users) {
                            JSONObject user = (JSONObject)o;
                            // Null entries are skipped and the first entry with a matching "ext"
                            // wins. A non-object entry throws and reports a failure.
                            userFound = (user != null) && userExt.equals((String) user.get("ext"));

                            if (userFound) {
                                // A matching user without "status" reports a failure, and the
                                // local status is kept.
                                if (!user.containsKey("status")) {
                                    logger.warn("Failed to sync DND with the server. The dnd status for this user ("
                                            + userExt + ") was not found.");
                                    notifySyncFailed(false, account);
                                    return;
                                }

                                // Only the exact string "DND" means on. Any other status,
                                // including a different letter case, means off.
                                remoteDnd = DND_LABEL.equals((String) user.get("status"));
                                break;
                            }
                        }

                        // An unknown extension also reports a failure.
                        if (!userFound) {
                            logger.warn("Failed to sync DND with the server. The user's extension ("
                                    + userExt + ") was not found.");
                            notifySyncFailed(false, account);
                            return;
                        }

                        if (remoteDnd) {
                            dndStatus = 1;
                        } else {
                            dndStatus = 0;
                        }

                        // For example, local off and server "DND" gives updated = true. Local and
                        // server both off gives false.
                        boolean update = remoteDnd != localDnd;
                        notifySyncSuccess(update, account);

                        return;
                    }
                }catch (Throwable t) {
                    // A null message or any parse or cast error reaches the failure notice below
                    // with updated = false.
                    logger.warn("Message:" + message + ", Exception:" + t.toString());
                }

                notifySyncFailed(false, account);
            }

            @Override
            public void OnFailed(String error) {
                if (error != null && !error.isEmpty())
                    logger.warn("Failed to sync DND with the server (" + error + ").");
                else
                    logger.warn("Failed to sync DND with the server.");
                notifySyncFailed(false, account);
            }
        }) ;
    }

    /**
     * Sync the current DND status (0 - off, other - on) with server
     * @param dnd new value of DND
     * @return whether the server call was done
     */
    public boolean run(final int dnd) {
        DoNotDisturbServerRequest dndRequest = new DoNotDisturbServerRequest(dnd, account, "dndv1.php");

        // send request async
        return dndRequest.request(new DoNotDisturbServerRequest.IAsyncResponseListener(){
            @Override
            public void OnResponse(String message) {
                try {
                    // Only the exact body "Ok" counts as success. The local status changes only
                    // then, so after a failure isDndOn keeps its previous value.
                    if (message.equals("Ok")) {
                        dndStatus = dnd;
                        notifySyncSuccess(true, account);
                        return;
                    }

                    logger.warn("Failed to sync DND with the server (" + message + ").");
                }catch (Exception e) {
                    logger.warn(e.toString());
                }

                // This write path passes updated = true on failure as well as on success; the read
                // path passes false on failure.
                notifySyncFailed(true, account);
            }

            @Override
            public void OnFailed(String error) {
                if (error != null && !error.isEmpty())
                    logger.warn("Failed to sync DND with the server (" + error + ").");
                else
                    logger.warn("Failed to sync DND with the server.");

                notifySyncFailed(true, account);
            }
        });
    }

    /**
     * Class DoNotDisturbServerRequest implements HTTP request to server
     */
    private static class DoNotDisturbServerRequest {

        /**
         * IAsyncResponseListener interface to handle response from server
         */
        public interface IAsyncResponseListener {

            /**
             * Handles valid server response
             * @param message server response
             */
            void OnResponse(String message);

            /**
             * Handles invalid server response
             * @param error the server response
             */
            void OnFailed(String error);
        }

        /**
         * UUID of the client
         */
        private String uuid;

        /**
         * The API URL
         */
        private String url;

        /**
         * DND status for setter
         */
        private Integer dnd;

        /**
         * DoNotDisturbServerRequest
         * @param dnd dnd status
         * @param acc The account for the client
         * @param url The API URL
         */
        public DoNotDisturbServerRequest(Integer dnd, AccountID acc, String url) {
            // Any error while resolving the UUID or the URL leaves both null, so request() returns
            // false without contacting the server.
            try {
                // get UUID
                uuid = GuiActivator.getConfigurationService().getString(
                        "net.java.dalvinix.communicator.UUID");

                String getServerAddress = acc.getAccountAddress();
                String domain = NotificationGroup.getDomainFromProvider(getServerAddress);
                String protocol = NotificationGroup.getProtocolFromDomain(domain);

                this.url = protocol + "://" + domain + "/api/mobileapp/" + url;
                this.dnd = dnd;
            }
            catch(Throwable t) {
                uuid = null;
                this.url = null;
            }
        }

        /**
         * DoNotDisturbServerRequest
         * @param acc The account for the client
         * @param url The API URL
         */
        public DoNotDisturbServerRequest(AccountID acc, String url) {
            // A null dnd means the "dnd" form field is left out of the post.
            this(null, acc, url);
        }



        /**
         * Send async request
         * @return true - valid request; false - invalid request
         */
        public boolean request(final IAsyncResponseListener listener) {
            if ((url == null) || (uuid == null)) {
                logger.warn("Url or UUID has not been specified!");
                return false;
            }

            try {
                if (listener != null) {
                    // One new thread per request. The listener gets exactly one of OnResponse or
                    // OnFailed from that thread.
                    new Thread( new Runnable() {
                        @Override
                        public void run() {
                            sendRequest(listener);
                        }
                    }).start();
                    return true;
                }
            }
            catch(Throwable t) {
                logger.warn("problem", t);
                return false;
            }

            return false;
        }

        /**
         * Private method to send request
         */
        private void sendRequest(final IAsyncResponseListener listener) {
            String error = "Invalid response";
            try {
                ArrayList<String> paramNames = new ArrayList<String>();
                ArrayList<String> paramValues = new ArrayList<String>();
                paramNames.add("uuid");
                paramValues.add(uuid);

                if (dnd != null) {
                    paramNames.add("dnd");
                    paramValues.add(dnd.toString());
                }

                HttpUtils.HTTPResponseResult result = HttpUtils.postForm(url, null, null, paramNames, paramValues, -1, -1);
                String json = result.getContentString();
                // A missing or empty body fails with "Invalid response". An exception replaces
                // that text with its own description.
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
}
