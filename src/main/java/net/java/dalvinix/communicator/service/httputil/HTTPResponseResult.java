package net.java.dalvinix.communicator.service.httputil;

import java.nio.charset.StandardCharsets;

/**
 * The answer to an HTTP request: its status code and body.
 */
public class HTTPResponseResult
{
    /** The status code. */
    private final int statusCode;

    /** The body. */
    private final byte[] content;

    /**
     * Creates a result.
     *
     * @param statusCode the status code
     * @param content the body, may be null
     */
    public HTTPResponseResult(int statusCode, byte[] content)
    {
        this.statusCode = statusCode;
        this.content = content == null ? new byte[0] : content;
    }

    /**
     * Returns the status code.
     *
     * @return the status code
     */
    public int getStatusCode()
    {
        return statusCode;
    }

    /**
     * Returns the body as text (UTF-8).
     *
     * @return the body
     */
    public String getContentString()
    {
        return new String(content, StandardCharsets.UTF_8);
    }
}
