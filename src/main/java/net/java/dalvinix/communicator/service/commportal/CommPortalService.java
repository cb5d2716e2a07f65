package net.java.dalvinix.communicator.service.commportal;

import java.beans.PropertyChangeListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The CommPortal service: logs in to the CommPortal web service and gets, posts and subscribes to
 * its service indications (SIs), performs actions and fetches tokens for the other parts.
 * Requests are queued and run in order; each reports back through the callback it was given.
 */
public interface CommPortalService
{
    /**
     * Gets a service indication.
     *
     * @param callback the callback naming the SI and receiving its data
     * @param networkErrorCallback informed (and the request dropped) if the network is down; may
     *                             be null, in which case the request is retried
     * @param foreground true to use the foreground queue, false for the background one
     */
    void getServiceIndication(CPDataGetterCallback callback,
                              CPOnNetworkErrorCallback networkErrorCallback,
                              boolean foreground);

    /**
     * Gets a service indication on a connection with a long read timeout, for SIs that the
     * server is slow to answer.
     *
     * @param callback the callback naming the SI and receiving its data
     * @param networkErrorCallback informed if the network is down; may be null
     */
    void getServiceIndicationLongTimeout(CPDataGetterCallback callback,
                                         CPOnNetworkErrorCallback networkErrorCallback);

    /**
     * Posts (writes) a service indication.
     *
     * @param callback the callback naming the SI and giving its data
     * @param networkErrorCallback informed if the network is down; may be null
     * @param foreground true to use the foreground queue, false for the background one
     */
    void postServiceIndication(CPDataSenderCallback callback,
                               CPOnNetworkErrorCallback networkErrorCallback,
                               boolean foreground);

    /**
     * Posts raw data to the path the callback names as its SI name.
     *
     * @param callback the callback naming the path and giving the data
     * @param networkErrorCallback informed if the network is down; may be null
     * @param foreground true to use the foreground queue, false for the background one
     */
    void postData(CPDataSenderCallback callback,
                  CPOnNetworkErrorCallback networkErrorCallback,
                  boolean foreground);

    /**
     * Subscribes to changes of an SI through the long-poll; the callback is told that the data
     * changed.
     *
     * @param callback the subscription
     * @param networkErrorCallback informed if the network is down; may be null
     */
    void registerForNotifications(CPDataRegistrationWithoutDataCallback callback,
                                  CPOnNetworkErrorCallback networkErrorCallback);

    /**
     * Subscribes to changes of an SI through the long-poll; the callback receives the new data.
     *
     * @param callback the subscription
     * @param networkErrorCallback informed if the network is down; may be null
     */
    void registerForNotificationsWithData(CPDataRegistrationWithDataCallback callback,
                                          CPOnNetworkErrorCallback networkErrorCallback);

    /**
     * Ends a subscription made with one of the register methods.
     *
     * @param callback the subscription to end
     */
    void unregisterForNotifications(CPDataRegistrationCallback callback);

    /**
     * Performs an action (e.g. make or end a click-to-dial call).
     *
     * @param callback the action and its parameters
     * @param networkErrorCallback informed if the network is down; may be null
     */
    void performAction(CPActionCallback callback,
                       CPOnNetworkErrorCallback networkErrorCallback);

    /**
     * Performs an action whose request is sent in the URL of a GET.
     *
     * @param callback gives the request and receives the reply
     * @param networkErrorCallback informed if the network is down; may be null
     * @param foreground true to use the foreground queue, false for the background one
     */
    void getAction(CPDataSenderCallback callback,
                   CPOnNetworkErrorCallback networkErrorCallback,
                   boolean foreground);

    /**
     * Gets a token for the subscriber.
     *
     * @param callback receives the token
     * @param networkErrorCallback informed if the network is down; may be null
     * @param foreground true to use the foreground queue, false for the background one
     */
    void getToken(CPTokenGetterCallback callback,
                  CPOnNetworkErrorCallback networkErrorCallback,
                  boolean foreground);

    /**
     * Gets a token for the subscriber.
     *
     * @param callback receives the token
     * @param networkErrorCallback informed if the network is down; may be null
     * @param foreground true to use the foreground queue, false for the background one
     * @param includeCapTokenGeneration true to allow the token to generate capability tokens
     */
    void getToken(CPTokenGetterCallback callback,
                  CPOnNetworkErrorCallback networkErrorCallback,
                  boolean foreground,
                  boolean includeCapTokenGeneration);

    /**
     * Gets a short-lived token with which a browser can open CommPortal pages.
     *
     * @param callback receives the CommPortal URL and the token as URL parameters
     */
    void getShortLivedTokenForBrowser(CPShortLivedTokenForBrowserCallback callback);

    /**
     * Stops a pending short-lived token request from calling back.
     *
     * @param callback the callback given to getShortLivedTokenForBrowser
     */
    void unRegisterShortLivedTokenCallback(CPShortLivedTokenForBrowserCallback callback);

    /**
     * Gets the session ID, logging in first if there is none.
     *
     * @param callback receives the session ID
     */
    void getSessionId(CPSessionCallback callback);

    /**
     * Stops a pending session ID request from calling back.
     *
     * @param callback the callback given to getSessionId
     */
    void unRegisterSessionCallback(CPSessionCallback callback);

    /**
     * Uploads a file.
     *
     * @param callback names the file and where it goes
     */
    void uploadFile(CPFileUploadCallback callback);

    /**
     * @return the CommPortal URL in use, or null if none is configured
     */
    String getUrl();

    /**
     * @return the latest CommPortal version the server reported at login, or null before login
     */
    CommPortalVersion getLatestVersion();

    /**
     * Fetches the fax message counts and hands them to the message waiting provider.
     */
    void getFaxMessageCounts();

    /**
     * @return true if emergency locations are in use but none matches where we are
     */
    boolean isMissingEmergencyLocationInformation();

    /**
     * Adds a listener told (with the new value) when the missing-location state changes.
     *
     * @param listener the listener
     */
    void addMissingLocationUpdateListener(PropertyChangeListener listener);

    /**
     * Tells the missing-location listeners that the missing-location state changed.
     *
     * @param oldMissingLocation the state before
     * @param newMissingLocation the state now
     */
    void onMissingLocationUpdated(boolean oldMissingLocation, boolean newMissingLocation);

    /**
     * @param number the number being called
     * @return true if a call to the number must carry location information
     */
    boolean doesCallRequireLocationInformation(String number);

    /**
     * @return true if the business group has emergency locations configured
     */
    boolean isEmergencyLocationSupportNeeded();

    /**
     * Makes a session ID safe to log: the first 8 characters and at most the last 4 are kept.
     *
     * @param sessionId the session ID
     * @return the loggable form, or null for null
     */
    static String obfuscateSessionId(String sessionId)
    {
        if (sessionId == null)
        {
            return null;
        }

        if (sessionId.length() < 16)
        {
            return "__Redacted as less than 16 characters.__";
        }

        int tail = Math.min(4, sessionId.length() - 16);
        return sessionId.substring(0, 8) + "__removed__" +
               sessionId.substring(sessionId.length() - tail);
    }

    /**
     * Makes a CommPortal URL safe to log by obfuscating the session ID in it.
     *
     * @param url the URL
     * @return the URL with any session ID obfuscated
     */
    static String getLoggableURL(String url)
    {
        if (url == null)
        {
            return null;
        }

        Matcher matcher = Pattern.compile("(session=?)([A-Za-z0-9]+)").matcher(url);
        StringBuilder result = new StringBuilder();
        while (matcher.find())
        {
            matcher.appendReplacement(result, Matcher.quoteReplacement(
                matcher.group(1) + obfuscateSessionId(matcher.group(2))));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
