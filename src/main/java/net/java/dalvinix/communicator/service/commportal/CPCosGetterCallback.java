package net.java.dalvinix.communicator.service.commportal;

/**
 * This callback only reports success; it declares no error method, so failures never reach it.
 */
public interface CPCosGetterCallback
{
  /**
   * Called after the CoS information on the CommPortal has been successfully retrieved.
   *
   * @param cos
   *    A {@code CPCos} object retrieved from the CommPortal.
   */
  void onCosReceived(CPCos cos);
}
