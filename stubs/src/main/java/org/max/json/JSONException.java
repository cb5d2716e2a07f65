// Stand-in for the maker's JSON library (org.max.json): hands on to org.json.
package org.max.json;

/**
 * Thrown when JSON text cannot be parsed or a value is missing or of the
 * wrong type. It extends the org.json exception, so code that catches that
 * one catches this too.
 */
public class JSONException extends org.json.JSONException
{
    private static final long serialVersionUID = 1L;

    /**
     * Wraps an exception thrown by org.json, keeping its message.
     *
     * @param cause the org.json exception
     */
    JSONException(org.json.JSONException cause)
    {
        super(cause.getMessage(), cause);
    }

    /**
     * Runs an org.json call, throwing any org.json exception as this one.
     *
     * @param call the org.json call
     * @return what the call returns
     * @throws JSONException if the call throws
     */
    static <T> T call(java.util.function.Supplier<T> call)
        throws JSONException
    {
        try
        {
            return call.get();
        }
        catch (JSONException e)
        {
            throw e;
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e);
        }
    }
}
