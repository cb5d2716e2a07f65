/*
 * Builds the JSON replies sent by the server. Each overload funnels into the four-argument method,
 * which writes the request URI and parameters, an error text for failing statuses, and the numeric
 * status into the given object. It then serializes the object as a fixed-length body and adds
 * permissive CORS headers.
 */
package net.java.dalvinix.communicator.impl.fvuiserver;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ResponseCreator
{
	public static final String APPLICATION = "application";
	public static final String URI = "uri";
	public static final String PARAMETERS = "parameters";
	public static final String REQUIRED_PARAMETERS = "requiredParameters";
	public static final String ERROR = "error";
	public static final String DEBUG = "debug";
	public static final String STATUS = "status";
	public static final String RETURN = "return";

	/**
	 * The passed object is changed in place, so keys the caller already set, such as debug and
	 * return, stay in the reply, while application, uri, parameters and status are overwritten
	 * here.
	 */
	public static Response createResponse(IHTTPSession session, JSONObject response, Response.IStatus returnCode, List<String> requiredParams)
	{
		String uri = session.getUri();
		Map<String, List<String>> params = session.getParameters();

		JSONObject jsonParams = new JSONObject();
		jsonParams.putAll(params);

		response.put(APPLICATION, "Accession Web Server");
		response.put(URI, uri);
		response.put(PARAMETERS, jsonParams);
		// Only the BAD_REQUEST constant gets the required-parameter list, which may be empty, plus
		// a fixed message. For example, NOT_FOUND (404) falls to the next branch and uses its
		// description as the error, while OK (200) gets no error key.
		if (returnCode == Response.Status.BAD_REQUEST)
		{
			JSONArray invalidParams = new JSONArray();
			invalidParams.addAll(requiredParams);
			response.put(REQUIRED_PARAMETERS, invalidParams);
			response.put(ERROR, "Missing required params");
		}
		else if (returnCode.getRequestStatus() >= 400)
		{
			response.put(ERROR, returnCode.getDescription());
		}
		response.put(STATUS, returnCode.getRequestStatus());

		// The body is served as text/json. The CORS headers let pages from any origin call these
		// endpoints, including the OPTIONS preflight that routes answer with OK.
		Response jsonResponse = NanoHTTPD.newFixedLengthResponse(returnCode, "text/json", response.toJSONString());

		jsonResponse.addHeader("Access-Control-Allow-Origin", "*");
		jsonResponse.addHeader("Access-Control-Allow-Headers", "*");
		jsonResponse.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");

		return jsonResponse;
	}

	public static Response createResponse(IHTTPSession session, JSONObject response, Response.IStatus returnCode)
	{
		return createResponse(session, response, returnCode, new ArrayList<>());
	}

	public static Response createResponse(IHTTPSession session, Response.IStatus returnCode)
	{
		return createResponse(session, new JSONObject(), returnCode);
	}

	public static Response createNotFoundResponse(IHTTPSession session)
	{
		return createResponse(session, Status.NOT_FOUND);
	}

	public static Response createMethodNotAllowedResponse(IHTTPSession session)
	{
		return createResponse(session, Status.METHOD_NOT_ALLOWED);
	}

	public static Response createInternalErrorResponse(IHTTPSession session)
	{
		return createResponse(session, Status.INTERNAL_ERROR);
	}
}
