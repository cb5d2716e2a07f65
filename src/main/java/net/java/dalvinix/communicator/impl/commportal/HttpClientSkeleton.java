/*
 * Implements Apache HttpClient without doing any I/O: each execute overload returns null, whether
 * its result is an HttpResponse or a handler's T, and the connection manager and params getters
 * return null as well. Subclasses can override only the calls a caller actually makes.
 */
package net.java.dalvinix.communicator.impl.commportal;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class HttpClientSkeleton implements HttpClient {

    @Override
    public HttpResponse execute(HttpUriRequest httpUriRequest) {
        return null;
    }

    @Override
    public HttpResponse execute(HttpUriRequest httpUriRequest, HttpContext httpContext) {
        return null;
    }

    @Override
    public HttpResponse execute(HttpHost httpHost, HttpRequest httpRequest) {
        return null;
    }

    /**
     * The response handler is never invoked, so T comes back as null whatever the handler would
     * have produced.
     */
    @Override
    public <T> T execute(HttpUriRequest httpUriRequest,
                         ResponseHandler<? extends T> responseHandler) {
        return null;
    }

    @Override
    public HttpResponse execute(HttpHost httpHost, HttpRequest httpRequest,
                                HttpContext httpContext) {
        return null;
    }

    @Override
    public <T> T execute(HttpUriRequest httpUriRequest,
            ResponseHandler<? extends T> responseHandler, HttpContext httpContext) {
        return null;
    }

    @Override
    public <T> T execute(HttpHost httpHost, HttpRequest httpRequest,
            ResponseHandler<? extends T> responseHandler) {
        return null;
    }

    @Override
    public <T> T execute(HttpHost httpHost, HttpRequest httpRequest,
            ResponseHandler<? extends T> responseHandler, HttpContext httpContext) {
        return null;
    }

    /**
     * Null here means there is no connection manager behind this client at all.
     */
    @Override
    public ClientConnectionManager getConnectionManager() {
        return null;
    }

    /**
     * Null as well, so no settings such as timeouts can be read back from this client.
     */
    @Override
    public HttpParams getParams() {
        return null;
    }
}
