package net.java.dalvinix.communicator.service.commportal;

import java.util.HashMap;

/**
 * This does not extend CPDataCallback, so it has no SI name and declares its own onDataError.
 */
public interface CPTokenGetterCallback
{
  /**
   * Token has been retrieved successfully retrieved. Save this information.
   *
   * @param token
   *    The encrypted token.
   * @param tokenObjectAsMap
   *    The plain-text part of the token (e.g. its DirectoryNumber), as a map.
   */
  void onDataReceived(String token, HashMap<String, Object> tokenObjectAsMap);

  /**
   * The call back has failed. If onNetworkError has been called then this will not be called.
   *
   * @param dataError
   *    A specific error describing the failure scenario.
   */
  void onDataError(CPDataError dataError);

  /**
   * Get the number of minutes the token should be valid.
   *
   * @return the number of minutes the token should be valid for.
   */
  int getValidFor();

  /**
   * Get the capability value to use when retrieving the token.
   *
   * @return the capability value to use, typically an item in {@link Capability}.
   */
  Capability getCapability();

  /**
   * allToString uses each constant's name, so renaming, adding or reordering constants changes its
   * output and breaks TestCPTokenGetterCallback.
   */
  enum Capability {
    
    AccessionMeetingSSO,
    CallMe;

    /**
     * Joins the names in declaration order with commas and no trailing separator, e.g.
     * "AccessionMeetingSSO,CallMe". An enum with no constants would give "".
     */
    public static String allToString() {
      StringBuilder result = new StringBuilder();
      boolean first = true;
      for (Capability c : values()) {
        if (!first) {
          result.append(",");
        }
        result.append(c);
        first = false;
      }
      return result.toString();
    }
  }
}
