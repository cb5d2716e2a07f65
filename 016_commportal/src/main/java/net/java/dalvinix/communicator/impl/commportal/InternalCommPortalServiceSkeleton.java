/*
 * Implements every InternalCommPortalService method with a body that does nothing and returns
 * false or null, while the public CommPortalService side comes from CommPortalSkeleton; subclasses
 * can override just the methods they need.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.util.Map;

import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalSkeleton;
import net.java.dalvinix.communicator.service.commportal.CommPortalVersion;

public class InternalCommPortalServiceSkeleton extends CommPortalSkeleton
        implements InternalCommPortalService{
    @Override
    public boolean setUrl(String newUrl) {
        // Returns false for every input, and the URL is not stored anywhere.
        return false;
    }

    @Override
    public void setCredentials(String username, String password) {

    }

    @Override
    public boolean attemptGrWorkAround(CPNetworkError error, CPOnNetworkErrorCallback callback) {
        // Always false; no workaround is tried and the callback is never called.
        return false;
    }

    @Override
    public void connectionLost() {

    }

    @Override
    public String getPassword() {
        // Credentials passed to setCredentials are not kept, so this stays null afterwards too.
        return null;
    }

    @Override
    public String getUserNumber() {
        return null;
    }

    @Override
    public String getToken() {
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
        // Every version, null included, is reported as invalid.
        return false;
    }

    @Override
    public void onNetworkRestored() {
    }

    @Override
    public void onSessionExpired() {
    }

    @Override
    public Map<String, String> parseUrlParameters(String queryString) {
        // Null rather than an empty map, for any query string.
        return null;
    }

    @Override
    public void retryConnection() {
    }

    @Override
    public String getValidSessionId() {
        return null;
    }
}
