/*
 * Satisfies the CommPortalService contract with empty bodies. Code can hold a service object that
 * sends no requests, stores no listeners and keeps no state between calls.
 */
package net.java.dalvinix.communicator.service.commportal;

/**
 * No-op implementation of {@link CommPortalService}.
 */
public class CommPortalSkeleton implements CommPortalService {

  /**
   * Every method here does nothing and never invokes any callback, so callers waiting on success,
   * error or network-error callbacks get no reply.
   */
  @Override
  public void unRegisterSessionCallback(CPSessionCallback cb) {}

  @Override
  public void getServiceIndication(CPDataGetterCallback listener, CPOnNetworkErrorCallback onNetworkErrorCallback, boolean immediate) {}

  @Override
  public void registerForNotificationsWithData(CPDataRegistrationWithDataCallback listener, CPOnNetworkErrorCallback networkError) {
  }

  @Override
  public void getFaxMessageCounts() {}

  @Override
  public void postData(CPDataSenderCallback listener, CPOnNetworkErrorCallback networkError, boolean addDurabilityFlag) {}

  /**
   * Returns null, so callers must handle a missing URL.
   */
  @Override
  public String getUrl() {
    return null;
  }

  @Override
  public void registerForNotifications(CPDataRegistrationWithoutDataCallback listener, CPOnNetworkErrorCallback networkError) {}

  /**
   * Unregistering does nothing whether or not the listener was registered before, since the
   * registration methods record nothing.
   */
  @Override
  public void unregisterForNotifications(CPDataRegistrationCallback listener) {}

  @Override
  public void uploadFile(CPFileUploadCallback cb) {}

  /**
   * Both getToken overloads ignore their listener, so no token, token map or CPDataError ever
   * reaches a CPTokenGetterCallback.
   */
  @Override
  public void getToken(CPTokenGetterCallback listener, CPOnNetworkErrorCallback onNetworkErrorCallback, boolean immediate) {}

  @Override
  public void getAction(CPDataSenderCallback listener, CPOnNetworkErrorCallback onNetworkErrorCallback, boolean immediate) {}

  /**
   * Returns null, so callers must handle a missing version.
   */
  @Override
  public CommPortalVersion getLatestVersion() {
    return null;
  }

  @Override
  public void performAction(CPActionCallback cb, CPOnNetworkErrorCallback onNetworkErrorCallback) {}

  @Override
  public void getSessionId(CPSessionCallback cb) {}

  /**
   * Returns at once like getServiceIndication, whatever the timeout name suggests.
   */
  @Override
  public void getServiceIndicationLongTimeout(CPDataGetterCallback listener, CPOnNetworkErrorCallback onNetworkErrorCallback) {}

  @Override
  public void postServiceIndication(CPDataSenderCallback listener, CPOnNetworkErrorCallback networkError, boolean addDurabilityFlag) {}

  @Override
  public void getToken(CPTokenGetterCallback listener, CPOnNetworkErrorCallback onNetworkErrorCallback, boolean immediate, boolean includeCapTokenGeneration) {}

  @Override
  public void getShortLivedTokenForBrowser(CPShortLivedTokenForBrowserCallback cb) {}

  @Override
  public void unRegisterShortLivedTokenCallback(CPShortLivedTokenForBrowserCallback cb) {}

  @Override
  public boolean isMissingEmergencyLocationInformation() {
    // Reports no missing emergency location. Listeners passed to addMissingLocationUpdateListener
    // are dropped, and onMissingLocationUpdated does nothing, so no change event is ever
    // delivered.
    return false;
  }

  @Override
  public void addMissingLocationUpdateListener(java.beans.PropertyChangeListener listener) {}

  @Override
  public void onMissingLocationUpdated(boolean oldMissingLocation, boolean newMissingLocation) {}

  @Override
  public boolean doesCallRequireLocationInformation(String number) {
    // Answers false for every number, including null or empty, because the argument is never read.
    return false;
  }

  @Override
  public boolean isEmergencyLocationSupportNeeded() {
    // Together with the two checks above, every emergency-location query on this class reports
    // that nothing is needed.
    return false;
  }
}
