package net.java.dalvinix.communicator.impl.commportal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPFileUploadCallback;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BasicHttpEntity;
import org.max.json.JSONArray;
import org.max.json.JSONException;

/**
 * Uploads a file
 *
 * Has its own upload callback, and extends WorkItem.  This wraps the upload in a
 * Communicator WorkItem so that any CommPortal address can be used.
 */

class WorkItemUploadFile extends WorkItem
{
  final CPFileUploadCallback mFileUploadCallback;

  protected WorkItemUploadFile(CPFileUploadCallback callback,
                               InternalCommPortalService commPortalService, WorkType workType)
  {
    // No data or network-error callback goes to the base class. Results reach mFileUploadCallback
    // only.
    super(null, null, commPortalService, "WorkItemUploadFile", workType);
    mFileUploadCallback = callback;
  }

  @Override
  protected StringBuilder constructUrlFromBase(StringBuilder baseUrl)
  {
    baseUrl.append(mFileUploadCallback.getUploadLocation());
    return baseUrl;
  }

  @Override
  protected HttpRequestBase getHttpRequester(String url) throws FileNotFoundException
  {
    HttpPost post = new HttpPost(url);
    post.setHeader("User-Agent", getUserAgent());
    File file = mFileUploadCallback.getFile();
    // The stream is opened here and handed to the entity. A missing file throws
    // FileNotFoundException out of this method.
    FileInputStream fin = new FileInputStream(file);
    BasicHttpEntity entity = new BasicHttpEntity();

    entity.setContent(fin);
    // Giving the length means the request is sent with a Content-Length header rather than
    // chunked.
    entity.setContentLength(file.length());
    post.setEntity(entity);
    return post;
  }

  @Override
  protected void handleDataError(CPDataError error)
  {
    mLog.info("Upload failed " + error);

    mFileUploadCallback.onDataFailure(error);
  }

  @Override
  protected boolean handleOKData(JSONArray data)
  {
    mLog.debug("Upload successful");

    mFileUploadCallback.onUploadSuccess();
    mBackoff.onSuccess();
    return true;
  }

  @Override
  protected JSONArray getJsonDataArray(String responseBody) throws JSONException
  {
    // It seems that this API returns a naked piece of JSON that isn't in an array,
    // so make it an array
    return new JSONArray("[" + responseBody + "]");
  }

  @Override
  protected String getUserAgent()
  {
    // This fixed value replaces the user agent supplied by the base class.
    return "CommPortal Communicator";
  }
}
