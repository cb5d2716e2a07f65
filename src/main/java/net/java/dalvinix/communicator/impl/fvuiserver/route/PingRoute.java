/*
 * Answers GET /ping/login_link_prompt so a caller can poll whether the login link prompt is
 * showing. processGet takes the sub-route from group 2 of the route matcher, and every other value
 * gives NOT_FOUND. isLoginLinkPromptAvailable reaches the prompt window by reflection, through the
 * static service field of CDAPActivator, and reports success only while that window is visible.
 */
package net.java.dalvinix.communicator.impl.fvuiserver.route;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.IStatus;

import java.util.regex.Matcher;

import net.java.dalvinix.communicator.plugin.cdap.CDAPActivator;
import net.java.dalvinix.communicator.plugin.cdap.CDAPServiceImpl;
import net.java.dalvinix.communicator.plugin.cdap.PromptForLinkWindow;
import net.java.dalvinix.communicator.util.Logger;

public class PingRoute extends AbstractRoute {
	private static final Logger logger = Logger.getLogger(PingRoute.class);
	public static final String ROOT = "/ping";
	public static final String CDAP = "/login_link_prompt";
	
	public PingRoute(IHTTPSession session, Matcher routeMatcher) {
		super(session, routeMatcher);
	}
	
	public Response processGet() {
		IStatus returnCode = Response.Status.NOT_FOUND;
		String group = routeMatcher.group(2);
		message = "" + ROOT + group;
		
		switch (group) {
			case CDAP:
				message += ("\nChecking if initial login link prompt is ready");
				returnCode = isLoginLinkPromptAvailable();
				break;
			default:
				message += ("\nInvalid URI");
				break;
		}
		
		logger.info("Server answered with status: " + returnCode.getRequestStatus());
		return createResponse(returnCode);
	}

	/**
	 * Any reflection or cast failure, such as a missing field, gives the same EXPECTATION_FAILED
	 * as a hidden window.
	 */
	private IStatus isLoginLinkPromptAvailable() {
		try {
			CDAPServiceImpl cdapService = (CDAPServiceImpl) getStaticField(CDAPActivator.class, "cdapService");
			PromptForLinkWindow window = (PromptForLinkWindow) getField(cdapService, "mPromptWindow");
			if (isComponentVisible(window)) {
				return handleSuccess("ok", logger);
			}
			else {
				return Response.Status.EXPECTATION_FAILED;
			}
		} catch (Exception e) {
			return Response.Status.EXPECTATION_FAILED;
		}
	}
}
