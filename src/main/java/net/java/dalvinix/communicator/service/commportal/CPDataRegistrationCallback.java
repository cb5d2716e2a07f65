package net.java.dalvinix.communicator.service.commportal;

/**
 * Interface for registering for spontaneous service indications from the CommPortal.
 *
 * <p>
 *   In all cases, you will need to specify the URL. This will be added to CommPortal.
 * </p>
 *
 */
public interface CPDataRegistrationCallback extends CPDataCallback
{
  /**
   * Get the URL being subscribed to in relation to the SushiCos.
   *
   * <p>
   *   Note that this is relative to the SushiCos url. For instance, getUrlSpecifier() may return
   *   "/subscriber/timezone", while the full path to access that information would be
   *   "xdms/.../session/.../subscriber/timezone"
   * </p>
   *
   * @return the URL being listened to.
   */
  String getUrlSpecifier();

  /**
   * Identifies the data this registration is for. Registrations with the same ID share one
   * long-poll.
   *
   * @return the SI name, followed by the URL specifier in brackets if there is one.
   */
  default String getCPDataID()
  {
    String urlSpecifier = getUrlSpecifier();
    return urlSpecifier == null ? getSIName() : getSIName() + "[" + urlSpecifier + "]";
  }
}
