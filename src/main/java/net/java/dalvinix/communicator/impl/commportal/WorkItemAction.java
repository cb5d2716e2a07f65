package net.java.dalvinix.communicator.impl.commportal;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import net.java.dalvinix.communicator.service.commportal.CPActionCallback;
import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.max.json.JSONArray;
import org.max.json.JSONException;
import org.max.json.JSONObject;

/**
 * A work item for sending an action to the server.
 * <p>
 * The data is sent in an http post in JSON format.
 */
public class WorkItemAction extends WorkItem{
	/**
	 * The request that is pending
	 */
	private final CPActionCallback mCallback;
	/**
	 * @param networkErrorCallback provided by the user
	 * @param callback  a callback
	 * @param commPortalService  the service that is running
	 * @param workType  should this go in the high or low priority pool
	 */
	protected WorkItemAction(CPOnNetworkErrorCallback networkErrorCallback,
			CPActionCallback callback,
			InternalCommPortalService commPortalService, WorkType workType) {
		// The callback must be non-null: its SI name is read here and becomes this work item's
		// name.
		super(callback, networkErrorCallback, commPortalService, callback.getSIName(),
				workType);
		mCallback = callback; 
	}

	@Override
	protected StringBuilder constructUrlFromBase(StringBuilder baseUrl) throws CommPortalException {
		return baseUrl.append("line/action.js?returnerrorsnow=true&version=")
				.append(getCommPortalVersion());
	}

	@Override
	protected HttpRequestBase getHttpRequester(String url)
			throws UnsupportedEncodingException {
		HttpPost post = new HttpPost(url);
		JSONObject params = new JSONObject();
		// objectType is set first, so an optional parameter with the same key replaces it.
		params.putOpt("objectType", mCallback.getSIName());
		Map<String, Object> optionalParams = mCallback.getRequestParams();
		if (optionalParams != null) {
			for (Map.Entry<String, Object> entry : optionalParams.entrySet())
				params.putOpt(entry.getKey(), entry.getValue());
		}
		
		post.setHeader("Content-Type", "application/json");
		// The body is encoded as UTF-8 explicitly; naming the charset is why this method declares
		// UnsupportedEncodingException.
		post.setEntity(new StringEntity(params.toString(), "UTF-8"));
		return post;
	}
	
	/**
	 * For example, a body of {"a":1} is parsed as [{"a":1}].
	 */
	@Override
	protected JSONArray getJsonDataArray(String responseBody) throws JSONException {
		//Note - since there is only ever one actions in an response 
		//and the response is not an array of just one action, we wrap it in
		//one ourselves.
		return new JSONArray("["+responseBody+"]");
	}
	
	@Override
	protected boolean handleOKData(JSONArray data) {
		// Hand the work item to the callbacks
		mLog.debug("Got data ok");
		// The callback gets the wrapped array as text, brackets included.
		boolean dataValid = mCallback.onActionComplete(data.toString());
		// If the callback did not like the data then back off
		if (dataValid) {
			mLog.debug("Good data received");
			mBackoff.onSuccess();
		} else {
			mLog.info("The callback did not like the data!");
			mBackoff.onError();
		}
		// The callback's verdict is returned only after the backoff has been updated to match it.
		return dataValid;
	}

	@Override
	protected void handleDataError(CPDataError errorType) {
		mLog.info("Data error " + errorType);
		mCallback.onDataError(errorType);
	}

}
