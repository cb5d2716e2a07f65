/*
 * Sends HTTP GET or POST requests built from a scheme, host and path, and returns the response
 * body stream. Both public methods delegate to sendRequest with the 30-second read timeout, and
 * POST form-encodes its pairs through getQuery as the body. A null result means a non-200 status
 * or a logged exception; a non-null stream is left open for the caller.
 */
package net.java.dalvinix.communicator.util;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class HttpConnUtils {
    private static final Logger logger = Logger.getLogger(HttpConnUtils.class);

    /**
     * Connect timeout in milliseconds, shared by every request.
     */
    private static final int CONN_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    public enum Method {
        GET, POST
    }

    public enum Scheme {
        HTTP, HTTPS
    }

    public static InputStream sendPostRequest(Scheme scheme, String host, String path,
            List<NameValuePair> postOptions, String charCode) {
        return sendRequest(Method.POST, scheme, host, path, postOptions, charCode, READ_TIMEOUT);
    }

    public static InputStream sendGetRequest(Scheme scheme, String host, String path) {
        return sendRequest(Method.GET, scheme, host, path, null, null, READ_TIMEOUT);
    }
    
    private static InputStream sendRequest(Method method, Scheme scheme, String host, String path,
            List<NameValuePair> postOptions, String postCharCode, int readTimeout) {
        StringBuilder buf = new StringBuilder(scheme.toString().toLowerCase());
        buf.append("://").append(host).append("/").append(path);
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(buf.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(method.toString());
            urlConnection.setConnectTimeout(CONN_TIMEOUT);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setDoOutput(true);
            if (method == Method.POST) {
                urlConnection.setDoInput(true);
                // The body is written and closed before connect and the status read.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, postCharCode));
                writer.write(getQuery(postOptions, postCharCode));
                writer.close();
                os.close();
            }
            urlConnection.connect();
            // Any status but 200, even another 2xx, is reported as null like a failure.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                urlConnection.disconnect();
                return null;
            }
            return urlConnection.getInputStream();
        } catch (Exception ex) {
            logger.error("failed to connect uri[" + buf.toString() + "]: " + ex);
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }
    
    private static String getQuery(List<NameValuePair> params, String charCode) throws UnsupportedEncodingException {
        StringBuilder buf = new StringBuilder();
        // Pairs are joined with "&" and URL-encoded in charCode, so [(a, "x y"), (b, "1")] gives
        // "a=x+y&b=1".
        for (NameValuePair pair : params) {
            if (buf.length() > 0)
                buf.append("&");
            buf.append(URLEncoder.encode(pair.getName(), charCode));
            buf.append("=");
            buf.append(URLEncoder.encode(pair.getValue(), charCode));
        }
        return buf.toString();
    }
}
