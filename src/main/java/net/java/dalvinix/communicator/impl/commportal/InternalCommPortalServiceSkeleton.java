/*
 * Provides a do-nothing implementation of the internal CommPortal service: each overridden method
 * ignores its arguments and returns false, null or nothing. Because the class is concrete,
 * CommPortalSkeleton must supply the remaining public service methods, so subclasses override only
 * what they need.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.util.Map;

import net.java.dalvinix.communicator.impl.commportal.emergencylocation.LocationMapping;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalSkeleton;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;

public class InternalCommPortalServiceSkeleton extends CommPortalSkeleton implements InternalCommPortalService {

    @Override
    public boolean setUrl(String newUrl) {
        // Returning false reports every URL as invalid.
        return false;
    }

    @Override
    public void setCredentials(String userName, String password) {

    }

    @Override
    public boolean attemptGrWorkAround(CPNetworkError errorType, CPOnNetworkErrorCallback callback) {
        // False signals that no overlay is shown and the error is not consumed; the callback is
        // never invoked.
        return false;
    }

    @Override
    public void connectionLost() {

    }

    @Override
    public String getPassword() {
        // Callers must tolerate null here, as with every getter in this class.
        return null;
    }

    @Override
    public String getUserNumber() {
        return null;
    }

    @Override
    public String getLongLivedStoredToken() {
        return null;
    }

    @Override
    public void onInvalidCredentials() {

    }

    @Override
    public void increaseConnections() {

    }

    @Override
    public void decreaseConnections() {

    }

    @Override
    public CommPortalVersion getConfiguredVersion() {
        return null;
    }

    @Override
    public boolean isCaptivePortal() {
        return false;
    }

    @Override
    public boolean isValidVersion(CommPortalVersion version) {
        // Every version, null included, is reported invalid.
        return false;
    }

    @Override
    public void onNetworkRestored() {

    }

    @Override
    public void onSessionExpired() {

    }

    @Override
    public Map<String, String> parseUrlParameters(String url) {
        // Null, not an empty map, so callers need a null check before iterating.
        return null;
    }

    @Override
    public void retryConnection() {

    }

    @Override
    public String getValidSessionId() {
        return null;
    }

    @Override
    public LocationMapping getLatestLocationMapping() {
        return null;
    }
}
