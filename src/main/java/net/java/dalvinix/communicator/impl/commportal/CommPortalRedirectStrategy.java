package net.java.dalvinix.communicator.impl.commportal;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * This keeps DefaultRedirectStrategy's behaviour except isRedirected, so 3xx responses reach the
 * caller unchanged.
 */
class CommPortalRedirectStrategy extends DefaultRedirectStrategy {

    /**
     * Disables automatic redirect handling by the HTTP client.
     *
     * @param httpRequest the request that was sent
     * @param httpResponse the response in which the redirection is indicated
     * @param httpContext the context of the HTTP call
     * @return Always return false so that higher level code performs the redirection manually
     */
    @Override
    public boolean isRedirected(HttpRequest httpRequest, HttpResponse httpResponse,
            HttpContext httpContext) {
        return false;
    }
}
