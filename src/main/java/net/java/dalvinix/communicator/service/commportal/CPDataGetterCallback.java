package net.java.dalvinix.communicator.service.commportal;

/**
 * Use this callback to retrieve data from the CommPortal.
 *
 * <p>
 *   In most cases this will require retrieving a GET.
 * </p>
 *
 */
public interface CPDataGetterCallback extends CPDataCallback
{
  /**
   * The response to the GET request has been received.
   *
   * <p>
   *   Return false to keep callback registered (your plugin must unregister this callback).<br/>
   *   Return true to remove from CoS list of observers and stop refreshing.
   * </p>
   *
   * @param dataString
   *    The service indication, in string format, if one exists.
   *
   * @return true to clean up the listener, false to keep it
   */
  boolean onDataReceived(String dataString);

  /**
   * Identify whether the 'data' or 'data.js' information will be returned. Implementations of
   * this callback must override this method specifying which type they require
   *
   * @return The data format to be used in this callback type.
   */
  DataFormat getDataFormat();
}
