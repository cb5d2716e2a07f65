package net.java.dalvinix.communicator.impl.commportal;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The purpose of this class is to provide an HTTP Client to use for the CommPortal API, optionally
 * with connect and read timeouts and without automatic redirect handling.
 */
class CommPortalHttpClient extends DefaultHttpClient {
    /**
     * This constructor keeps DefaultHttpClient's default params and redirect handling.
     */
    CommPortalHttpClient(ClientConnectionManager connectionManager) {
        super(connectionManager);
    }

    /**
     * Only this constructor installs the redirect strategy that leaves redirects to the caller.
     */
    CommPortalHttpClient(ClientConnectionManager connectionManager, int connectTimeoutMilliseconds) {
        super(connectionManager, createHttpParams(connectTimeoutMilliseconds));
        setRedirectStrategy(new CommPortalRedirectStrategy());
    }

    private static HttpParams createHttpParams(int connectTimeoutMilliseconds) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectTimeoutMilliseconds);
        // The same value bounds both connecting and waiting for data. For example, 5000 gives up
        // after 5 s to connect or after 5 s with no data, and 0 means no limit for either.
        HttpConnectionParams.setSoTimeout(params, connectTimeoutMilliseconds);
        return params;
    }
}
