/*
 * Embedded HTTP server on port 8978 that passes each request to the router and answers with a JSON
 * internal-error reply if routing throws.
 */
package net.java.dalvinix.communicator.impl.fvuiserver;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;

import net.java.dalvinix.communicator.util.Logger;

public class FVUIServerImpl extends NanoHTTPD
{
	private static final Logger sLog = Logger.getLogger(FVUIServerImpl.class);

	public FVUIServerImpl() throws IOException
	{
		super(8978);
		// Listening starts inside the constructor on a non-daemon listener thread, so creating the
		// object is enough to begin serving requests.
		this.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
		sLog.info("FV HTTP server running");
	}

	@Override
	public Response serve(IHTTPSession session)
	{
		Response response = null;
		try
		{
			response = Router.processRoute(session);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sLog.error("Exception when processing route", e);
			response = ResponseCreator.createInternalErrorResponse(session);
		}
		return response;
	}
}
