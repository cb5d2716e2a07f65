package net.java.dalvinix.communicator.plugin.changepw;

import java.io.IOException;

import net.java.dalvinix.communicator.service.commportal.CPDataCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataGetterCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the SyncPINAndPassword setting synchronously, blocking the calling
 * thread until the data arrives, an error occurs or the request times out.
 *
 */
public class SyncPinPasswordRetriever implements CPDataGetterCallback, CPOnNetworkErrorCallback {

	public class RetrievalFailureException extends Exception {

	    private static final long serialVersionUID = 0L;

	    /**
	     * Make a new exception
	     *
	     * @param description
	     *            The failure description string
	     */
	    public RetrievalFailureException(String description) {
	        super(description);
	    }
	}

	private static Logger sLog = Logger.getLogger(SyncPinPasswordRetriever.class);

	
	private static final String SI_NAME = "Meta_Global_MetaSphere_Configuration";

	/**
	 * Guarded by this object's monitor and reset at the start of each request.
	 */
	private Boolean gotResponseOrTimedOut = false;
	private volatile boolean gotValidData = false;
	private volatile boolean result = false;
	private volatile boolean networkError = false;

	/**
	 * Request the value of SyncPINAndPassword via SI 
	 * @return the setting for SyncPINAndPassword (true or false)
	 * @throws RetrievalFailureException on if it didn't come back or we got garbage
	 * @throws IOException on network error
	 */
	public boolean requestSyncPinPassword() throws RetrievalFailureException, IOException {
		sLog.debug("Asked for syncPinPw, requesting it");
		gotResponseOrTimedOut = false;
		gotValidData = false;
		networkError = false;
    
    // The request is issued before waiting. A callback that arrives first sets the flag, so the
    // loop below never waits for it.
    ChangePasswordActivator.getCommPortalService().getServiceIndication(this, this, true);
    
    // Force the current thread to wait for our callback to come back to us.
    synchronized(this) {
      // The loop rechecks the flag after every wakeup. With no callback, it gives up after one
      // 5-second wait.
      while(!gotResponseOrTimedOut) {
        try {
          // timeout after 5 seconds
          this.wait(5000);
          
          // if no callback has set the flag, we waited until the timeout
          // without any result; make sure we tidy up.
          if(!gotResponseOrTimedOut) {
            gotResponseOrTimedOut=true;
            sLog.warn("Timed out waiting for syncpinpassword setting");
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          gotResponseOrTimedOut = true;
        }
      }
    }
    
    // Valid data wins. A network error gives IOException. A data error, bad JSON or a timeout
    // gives RetrievalFailureException.
    if(gotValidData) {
    	return result;
    }
    else if(networkError) {
    	throw new IOException("Network error getting data");
    }
    else {
    	throw new RetrievalFailureException("Failed to get SyncPINAndPassword");
    }
	}

	@Override
	public String getSIName() {
		return SI_NAME;
	}

	@Override
	public CPDataCallback.DataFormat getDataFormat() {
		return CPDataCallback.DataFormat.DATA_JS;
	}

  /**
   * Indicate whether this is sensitive data that should be transmitted over a secure connection (i.e. https)
   */
	@Override
	public boolean isPrivate() {
		return true;
	}

	@Override
	public void onDataError(CPDataError error) {
		sLog.error("Data error getting synchpinpw");

		// this will jump us out of waiting in requestSyncPinPassword
		synchronized (this) {
      gotResponseOrTimedOut = true;
      gotValidData = false;

			this.notify();
		}
	}

	@Override
	public boolean onDataReceived(String data) {
		sLog.debug("Got data back from EAS");
		boolean dataValid = true;
		try {
			// Expects an array whose first element holds a "data" object with the string field
			// "SyncPINAndPassword". Any other shape ends in the JSONException branch.
			JSONArray jsonArray = new JSONArray(data);
      JSONObject json = jsonArray.getJSONObject(0);
			JSONObject dataObject = json.getJSONObject("data");

			String syncPinPwStr = dataObject.getString("SyncPINAndPassword");
			synchronized(this) {
			  // Only "true", ignoring case, gives true. Any other string gives false and still
			  // counts as valid data.
			  result = new Boolean(syncPinPwStr);

        gotResponseOrTimedOut = true;
        gotValidData = true;

        // this will jump us out of waiting in requestSyncPinPassword
        this.notify();
			}

		} catch (JSONException e) {
			sLog.info("Got bad JSON", e);
			sLog.debug("Bad data was " + data);
      synchronized(this) {
        // this will jump us out of waiting in requestSyncPinPassword
        gotResponseOrTimedOut = true;
        gotValidData = false;
        this.notify();
      }
		}

		return dataValid;
	}

  @Override
  public void onNetworkError(CPNetworkError error) {
    sLog.error("Network error getting synchpinpw");
    synchronized (this) {
      gotResponseOrTimedOut = true;
      networkError = true;
      gotValidData = false;

      this.notify();
    }
  }
}
