package net.java.dalvinix.communicator.impl.commportal;

/**
 * Interface called when login fails due unexpected result from COS:
 * <ul>
 * <li>If the COS service fails to respond</li>
 * <li>If the COS data is invalid</li>
 * </ul>
 *
 */
interface CPLoginFailureCallback
{
  /**
   * The COS service could not be contacted or returned an error.
   */
  void handleCosServiceError();

  /**
   * The COS data was invalid in some way.
   * @param cosDataTooOld true if the COS data is too old
   */
  void handleCosConfigError(boolean cosDataTooOld);
}
