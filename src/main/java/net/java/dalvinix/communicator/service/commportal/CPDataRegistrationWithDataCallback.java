package net.java.dalvinix.communicator.service.commportal;

/**
 * Interface for registering for notifications from the CommPortal that include the full data sent in a notification.
 *
 * <p>
 *   In all cases, you will need to specify the URL. This will be added to CommPortal.
 * </p>
 *
 */
public interface CPDataRegistrationWithDataCallback extends CPDataRegistrationCallback
{
  /**
   * Called when the data being registered for has changed.
   *
   * @param dataString
   *    The service indication, in string format, if one exists.
   */
  void onDataChanged(String dataString);
}
