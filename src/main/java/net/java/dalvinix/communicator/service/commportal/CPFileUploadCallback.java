package net.java.dalvinix.communicator.service.commportal;

import java.io.File;

/**
 * Callback to perform a HTTP file upload.
 *
 * <p>
 *   In most cases this will require send a POST message.
 * </p>
 *
 */
public interface CPFileUploadCallback
{
  /**
   * Gets the the URL location to upload the file to
   *
   * @return the URL location to upload the file to
   */
  String getUploadLocation();

  /**
   * Gets the file to upload
   *
   * @return the the file to upload
   */
  File getFile();

  /**
   * The file has successfully been uploaded
   */
  void onUploadSuccess();

  /**
   * The call back has failed. If onNetworkError has been called then this will not be called.
   *
   * @param dataError
   *    A specific error describing the failure scenario.
   */
  void onDataFailure(CPDataError dataError);
}
