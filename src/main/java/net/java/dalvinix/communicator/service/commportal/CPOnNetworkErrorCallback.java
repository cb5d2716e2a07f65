package net.java.dalvinix.communicator.service.commportal;

/**
 * Identifies when the callbacks have not been called due to CommPortal being entirely down.
 *
 * <p>
 *   Callers of the {@link CommPortalService} that wish to be informed of this being the cause of
 *   the Data Callback not firing, should implement this interface.
 * </p>
 *
 */
public interface CPOnNetworkErrorCallback
{
  /**
   * An application can implement this interface to be informed of critical network
   * errors only (that would affect all CommPortal nodes).
   *
   * @param netError
   *    The origin of the network error.
   */
  void onNetworkError(CPNetworkError netError);
}
