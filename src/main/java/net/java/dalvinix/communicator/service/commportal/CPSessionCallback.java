package net.java.dalvinix.communicator.service.commportal;

/**
 * Register with getSessionId and remove with unRegisterSessionCallback.
 */
public interface CPSessionCallback {

  /**
   * Called when the Session-Id and subscriber info URL have been retrieved.
   *
   * @param sessionId
   *    The retrieved Session-Id.
   * @param subscriberUrl
   *    The subscriber info URL.
   */
  void onSessionIdRetrieved(String sessionId, String subscriberUrl);
}
