/*
 * Picks a route handler from the first path segment of the request URI and lets it build the
 * reply. Requests fall back to a 404 reply when the URI has no match or the segment is unknown.
 */
package net.java.dalvinix.communicator.impl.fvuiserver;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.impl.fvuiserver.route.AbstractRoute;
import net.java.dalvinix.communicator.impl.fvuiserver.route.PingRoute;
import net.java.dalvinix.communicator.util.Logger;

public class Router
{
	private static final Logger logger = Logger.getLogger(Router.class);

	public static Response processRoute(IHTTPSession session)
	{
		Response response;

		String uri = session.getUri();
		Matcher matcher = getRouteMatcher(uri);

		logger.debug("Request to path " + uri);

		if (!matcher.find() || (matcher.group(1) == null)) //if there isn't a group 1 or group 2, we couldn't identify the route. return 404
		{
			logger.warn("The uri :" + uri + " does not exist");
			response = ResponseCreator.createNotFoundResponse(session);
		}
		else //go find the route :-)
		{
			response = switchRoute(session, uri, matcher);
		}
		return response;
	}

	private static Response switchRoute(IHTTPSession session, String uri, Matcher matcher)
	{
		Response response = null;
		AbstractRoute route = null;

		// Only group 1 selects the route. The whole matcher is handed to the route so it can read
		// the rest of the path from group 2.
		switch (matcher.group(1))
		{
		case "/ping":
			route = new PingRoute(session, matcher);
			break;
		default:
			response = ResponseCreator.createNotFoundResponse(session);
		}

		if (route != null)
		{
			response = route.process();
		}

		return response;
	}

	protected static Matcher getRouteMatcher(String uri)
	{
		// The URI needs a first segment and a non-empty remainder. For example, /ping/status gives
		// group 1 /ping and group 2 /status, while a bare /ping does not match and gets 404.
		Pattern pattern = Pattern.compile("(/[^/]+)(/.+)");
		return pattern.matcher(uri);
	}
}
