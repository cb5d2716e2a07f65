package net.java.dalvinix.communicator.service.httputil;

/**
 * The result of an HTTP request: its status code and the body of the reply.
 */
public class HTTPResponseResult
{
    private final int mStatusCode;

    private final String mContent;

    /**
     * @param statusCode the reply's status code
     * @param content the reply's body, or null
     */
    public HTTPResponseResult(int statusCode, String content)
    {
        mStatusCode = statusCode;
        mContent = content;
    }

    /**
     * @return the reply's status code, e.g. 200
     */
    public int getStatusCode()
    {
        return mStatusCode;
    }

    /**
     * @return the reply's body, or null
     */
    public String getContentString()
    {
        return mContent;
    }
}
