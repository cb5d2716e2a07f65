package net.java.dalvinix.communicator.service.commportal;

/**
 * Interface for registering for notifications from the CommPortal where data does not need to be supplied
 * i.e. the notification is as simple as "Something has changed; go back and get the new information"
 *
 * <p>
 *   In all cases, you will need to specify the URL. This will be added to CommPortal.
 * </p>
 *
 */
public interface CPDataRegistrationWithoutDataCallback extends CPDataRegistrationCallback
{
  /**
   * Called when the data being registered for has changed.
   */
  void onDataChanged();
}
