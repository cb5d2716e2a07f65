package net.java.dalvinix.communicator.service.commportal;

/**
 * Use this callback to perform an action that may modify info on the CommPortal.
 *
 * <p>
 *   In most cases this will require send a POST message.
 * </p>
 *
 */
public interface CPDataSenderCallback extends CPDataCallback
{
  /**
   * Gets the data representation of the object to be sent to CommPortal, in form
   * required to perform CommPortal service indication.
   *
   * @param urlSpecifier
   *   The urlSpecifier for the object that we want the data from.
   *
   * @return the minimal data representation
   */
  String getData(String urlSpecifier);

  /**
   * The service indication has successfully been POSTed. Please update based on this information.
   *
   * <p>
   *   Return false to keep callback registered (your plugin must unregister this callback).<br/>
   *   Return true to remove from CoS list of observers and stop POSTing.
   * </p>
   *
   * @param dataString
   *    The service indication, in string format, if one exists.
   *
   * @return true to clean up the listener, false to keep it
   */
  boolean onDataSent(String dataString);

  /**
   * Identify whether the 'data' or 'data.js' information will be sent. Implementations of
   * this callback must override this method specifying which type they require
   *
   * @return The data format to be used in this callback type.
   */
  DataFormat getDataFormat();
}
