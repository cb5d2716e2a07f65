/*
 * Sends a request to the server as an HTTP GET to the action endpoint, with the callback's data
 * for its SI name appended as the request query value. The raw response text goes to the callback
 * rather than being parsed as JSON. The callback's answer decides whether the work item is
 * consumed. A rejected or unreadable response is handled as a server network error, and the
 * backoff is told of success or error to match.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.io.IOException;

import net.java.dalvinix.communicator.service.commportal.CPDataError;
import net.java.dalvinix.communicator.service.commportal.CPDataSenderCallback;
import net.java.dalvinix.communicator.service.commportal.CPNetworkError;
import net.java.dalvinix.communicator.service.commportal.CPOnNetworkErrorCallback;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.max.json.JSONArray;

public class WorkItemGetAction extends WorkItem {
	private CPDataSenderCallback mCallback;

	protected WorkItemGetAction(CPOnNetworkErrorCallback networkErrorCallback,
			CPDataSenderCallback callback,
			InternalCommPortalService commPortalService, WorkType workType) {
		super(callback, networkErrorCallback, commPortalService,
				"WorkItemGetAction" + callback.getSIName(), workType);
		mCallback = callback;
	}

	@Override
	protected StringBuilder constructUrlFromBase(StringBuilder baseUrl)
			throws CommPortalException {
		// The request data is appended exactly as getData returns it, with no URL encoding in this
		// method.
		return baseUrl
				.append("line/action.js?returnerrorsnow=true&version=")
				.append(getCommPortalVersion())
				.append("&request=")
				.append(mCallback.getData(mCallback.getSIName()));
	}

	@Override
	protected HttpRequestBase getHttpRequester(String url) {
		return new HttpGet(url);
	}

	@Override
	protected void handleDataError(CPDataError errorType) {
		mLog.info("Data error " + errorType);
		mCallback.onDataError(errorType);
	}

	/**
	 * Logs a warning with a stack trace, then still records success and consumes the item.
	 */
	@Override
	protected boolean handleOKData(JSONArray data) {
		// Called when a JSONarray is returned.  WorkItemAction should use this method but
		// this implementation is not for us
		mLog.warn("This method should never be called: " + data, new Exception());
		mBackoff.onSuccess();
		return true;
	}
	
	/**
	 * Returns whether the work item is consumed; false leaves it for retry under the backoff.
	 */
	@Override
	protected boolean handleResponse(HttpEntity entity) {
		mLog.debug("Response ok");
		boolean consumeWorkItem = false;
		try {
			String entityResponse = EntityUtils.toString(entity);
			consumeWorkItem = mCallback.onDataSent(entityResponse);
			if (consumeWorkItem) {
				mBackoff.onSuccess();
			} else {
				// The callback rejected the response, so it takes the same path as a parse
				// failure.
				consumeWorkItem = handleError();
			}
		} catch (ParseException | IOException e) {
			mLog.error("Failed to parse response data", e);
			consumeWorkItem = handleError();
		}
		mLog.debug("Return data processed.  Result success? " + consumeWorkItem);
		return consumeWorkItem;
	}
	
	/**
	 * Reports SERVER_ERROR; its result picks the backoff update and becomes the consumed flag.
	 */
	private boolean handleError() {
		mLog.debug("Attempting to handle error with response from CommPortal");
		boolean consumeWorkItem = handleNetworkError(CPNetworkError.SERVER_ERROR);
		if (consumeWorkItem) {
			mBackoff.onSuccess();
		} else {
			mBackoff.onError();
		}
		return consumeWorkItem;
	}

}
