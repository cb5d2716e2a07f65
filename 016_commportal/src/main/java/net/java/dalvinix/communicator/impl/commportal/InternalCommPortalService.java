package net.java.dalvinix.communicator.impl.commportal;

import java.util.Map;

import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;

/**
 * This interface makes available internal functions over and above those of CommPortalService.
 * The functions defined in this interface are to be used only internally.
 */
interface InternalCommPortalService extends CommPortalService {
    /**
     * The interface is package-private, so these extra methods are reachable through this type
     * only within this package.
     */
    boolean setUrl(String newUrl);
    void setCredentials(String username, String password);
    boolean attemptGrWorkAround(CPNetworkError error, CPOnNetworkErrorCallback callback);
    void connectionLost();
    String getPassword();
    String getUserNumber();
    String getToken();
    void onInvalidCredentials();
    void increaseConnections();
    void decreaseConnections();
    CommPortalVersion getConfiguredVersion();
    boolean isCaptivePortal();
    boolean isValidVersion(CommPortalVersion version);
    void onNetworkRestored();
    void onSessionExpired();
    Map<String, String> parseUrlParameters(String url);
    void retryConnection();
    String getValidSessionId();
}
