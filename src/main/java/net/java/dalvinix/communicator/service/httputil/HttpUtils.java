package net.java.dalvinix.communicator.service.httputil;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;

import org.apache.http.auth.AuthenticationException;

import net.java.dalvinix.communicator.util.Logger;

/**
 * Sends the program's plain HTTP requests: fetches with a bearer token,
 * and checks that pages are reachable.
 */
public class HttpUtils
{
    private static final Logger logger = Logger.getLogger(HttpUtils.class);

    /** How long to wait to connect and to read, in ms. */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Opens a connection to a page and returns its body.
     *
     * @param url the address of the page
     * @return the body
     * @throws IOException if the page cannot be fetched
     */
    public static InputStream openConnectionToUrl(String url)
        throws IOException
    {
        HttpURLConnection connection = open(url, "GET", null);
        int code = connection.getResponseCode();
        if (code >= 400)
            throw new IOException("HTTP " + code + " from " + url);
        return connection.getInputStream();
    }

    /**
     * Whether a page answers without an error.
     *
     * @param url the address of the page
     * @return whether it does
     */
    public static boolean urlIsReachable(String url)
    {
        try
        {
            HttpURLConnection connection = open(url, "HEAD", null);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code < 400;
        }
        catch (IOException | IllegalArgumentException e)
        {
            logger.info("URL not reachable: " + e.getMessage());
            return false;
        }
    }

    /**
     * Fetches a page with a bearer token.
     *
     * @param url the address of the page
     * @param accessToken the token
     * @return the body
     * @throws IOException if the request fails or is refused
     */
    public static String executeGetWithAuthorization(String url, String accessToken)
        throws IOException
    {
        return send(open(url, "GET", accessToken), null);
    }

    /**
     * Posts JSON with a bearer token.
     *
     * @param url the address
     * @param accessToken the token
     * @param json the body
     * @return the body of the answer
     * @throws IOException if the request fails or is refused
     * @throws AuthenticationException if the token is refused
     */
    public static String executePostWithAuthorization(String url, String accessToken, String json)
        throws IOException, AuthenticationException
    {
        HttpURLConnection connection = open(url, "POST", accessToken);
        try
        {
            return send(connection, json);
        }
        catch (IOException e)
        {
            // A refused token (401) is told apart, so the caller can get a new one and retry.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
                throw new AuthenticationException("Token refused by " + connection.getURL().getHost());
            throw e;
        }
    }

    /**
     * Deletes a resource with a bearer token.
     *
     * @param url the address of the resource
     * @param accessToken the token
     * @throws IOException if the request fails or is refused
     */
    public static void executeDeleteWithAuthorization(String url, String accessToken)
        throws IOException
    {
        send(open(url, "DELETE", accessToken), null);
    }

    private static HttpURLConnection open(String url, String method, String accessToken)
        throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (accessToken != null)
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        return connection;
    }

    /**
     * Sends a request (with a JSON body if one is given) and returns the
     * body of a successful answer.
     */
    private static String send(HttpURLConnection connection, String json)
        throws IOException
    {
        try
        {
            if (json != null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }

            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " from " + connection.getURL().getHost());

            try (InputStream in = connection.getInputStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
