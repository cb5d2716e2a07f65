package net.java.dalvinix.communicator.impl.commportal;

import java.util.Map;

import net.java.dalvinix.communicator.impl.commportal.emergencylocation.LocationMapping;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;

/**
 * Internal extension of CommPortalService for classes in the impl package. It adds URL and
 * credential setup, connection counting, and notifications of network, credential and session
 * events to the public service calls.
 */
public interface InternalCommPortalService extends CommPortalService {

    /**
     * Sets the base URL for the CommPortal service.
     *
     * @param url the url to be used as the base for the commportal service
     * @return true if the URL was valid, false otherwise
     */
    boolean setUrl(String url);

    /**
     * Set the credentials of the CommPortal account which the user wishes to
     * use with the application.
     *
     * @param userName user name of the account
     * @param password password of the account
     */
    void setCredentials(String userName, String password);

    /**
     * Some times the impacted layer might wish to inform the user to take action
     * in such cases they might call this method
     *
     * @param errorType the enum type of the error condition the caller wishes
     *                  to communicate to the user
     * @param callback  a OnNetworkErrorCallback instance. If passed, on user
     *                  signalling an action will be taken.
     * @return true if it would be presenting a overlay to the user and consume
     * the network error, false if it's a headless attempt.
     */
    boolean attemptGrWorkAround(CPNetworkError errorType, CPOnNetworkErrorCallback callback);

    /**
     * To notify the CommPortal impl of a drop in connectivity
     */
    void connectionLost();

    /**
     * Get the password associated the commPortal account
     *
     * @return the password as string
     */
    String getPassword();

    /**
     * Get the phone number of the user CommPortal account
     *
     * @return phone number
     */
    String getUserNumber();

    /**
     * Get the long lived token if available
     *
     * @return the token as string
     */
    String getLongLivedStoredToken();

    /**
     * To inform the CommPortal impl on when the credentials
     * are invalid
     */
    void onInvalidCredentials();

    /**
     * To inform the implementation of an increase in active
     * connections
     */
    void increaseConnections();

    /**
     * To inform the implementation of a decrease in active
     * connections
     */
    void decreaseConnections();

    /**
     * Gets the configured version of the CommPortal server
     *
     * @return version of the CommPortal server
     */
    CommPortalVersion getConfiguredVersion();

    /**
     * Whether the connection is behind a captive portal
     *
     * @return true if behind a captive portal, false otherwise
     */
    boolean isCaptivePortal();

    /**
     * Reports whether the given target version is valid. The skeleton returns false for every
     * input, so a false result alone does not show that a server version was checked.
     */
    boolean isValidVersion(CommPortalVersion target);

    /**
     * To inform the implementation that network connectivity has been restored
     */
    void onNetworkRestored();

    /**
     * To inform the implementation that the session has expired.
     */
    void onSessionExpired();

    /**
     * split and parse a url and return each parameter as a
     * key-value element
     * @param url the url which needs to be split
     * @return key-value pairs of the parameters
     */
    Map<String, String> parseUrlParameters(String url);

    /**
     * Retries the connection attempt.
     */
    void retryConnection();

    /**
     * To get current session ID
     *
     * @return the session ID
     */
    String getValidSessionId();

    /**
     * Returns the latest location mapping. Callers must handle null, because the skeleton
     * implementation always returns null.
     */
    LocationMapping getLatestLocationMapping();
}
