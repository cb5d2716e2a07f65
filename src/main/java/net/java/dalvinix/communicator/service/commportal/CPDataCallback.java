package net.java.dalvinix.communicator.service.commportal;

/**
 * Data callback listener for CommPortalService functions.
 *
 * <p>
 *   Provides the SI name; this is important to identify which SI has raised this data. Call
 *   the onDataError in the case of an error retrieving the data.
 * </p>
 *
 */
public interface CPDataCallback
{
  /**
   * The name of the SI
   *
   * @return The name of the SI.
   */
  String getSIName();

  /**
   * Callback to specify data errors.
   *
   * @param dataError The type of data error that happened loading the data.
   */
  void onDataError(CPDataError dataError);

  /**
   * Enumerated type for data callback listeners to specify whether "data" or "data.js"
   * should be used to get the data.
   *
   */
  enum DataFormat
  {
    /**
     * getFormat returns these strings exactly as written, so renaming a constant is safe but
     * editing a string changes what callers receive.
     */
    DATA("data"),
    DATA_JS("data.js");

    private final String mFormat;

    DataFormat(String s)
    {
      mFormat = s;
    }

    public String getFormat()
    {
      return mFormat;
    }
  }

  /**
   * Provide the minimum CommPortal data version required by this SI.
   *
   * <p>
   *   Optional. If not overridden, null is returned.
   * </p>
   *
   * @return The minimum CommPortal version number, or null if this is not available.
   */
  default String getCommPortalVersion() {
    // Null means this SI states no minimum version.
    return null;
  }

  /**
   * Defaults to false; an implementation must override this to report true.
   */
  default boolean isPrivate() {
    return false;
  }
}
