package net.java.dalvinix.communicator.service.commportal;

import java.util.Map;

/**
 * Use this callback to perform an action that may modify info on the CommPortal.
 *
 * <p>
 *   In most cases this will require send a POST message.
 * </p>
 *
 */
public interface CPActionCallback extends CPDataCallback
{
  /**
   * Gets the parameters for the request (e.g. JSON body)
   *
   * @return Request parameters.
   */
  Map<String, Object> getRequestParams();

  /**
   * Action was successful
   *
   * @param dataString the raw data as a string; may be null if no data.
   * @return True to clean up the listener, false to keep
   */
  boolean onActionComplete(String dataString);
}
