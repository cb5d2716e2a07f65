package net.java.dalvinix.communicator.service.commportal;

/**
 * Enum detailing the errors possible with networking to the CommPortal.
 */
public enum CPNetworkError
{
  /**
   * These reach CPOnNetworkErrorCallback, and when that fires the upload and token callbacks skip
   * their own failure method.
   */
  NETWORK_UNAVAILABLE,
  SERVER_UNAVAILABLE,
  SERVER_ERROR,
  ;
}
