package net.java.dalvinix.communicator.service.websocketserver;

import java.util.Objects;

/**
 * An error to send to the connected application: the id of the message it
 * answers, its type (e.g. "authError") and, optionally, its reason.
 */
public class WebSocketApiError
{
    public final String mMessageId;

    public final String mErrorType;

    public final String mErrorReason;

    public WebSocketApiError(String messageId, String errorType)
    {
        this(messageId, errorType, null);
    }

    public WebSocketApiError(String messageId, String errorType, String errorReason)
    {
        mMessageId = messageId;
        mErrorType = errorType;
        mErrorReason = errorReason;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof WebSocketApiError))
        {
            return false;
        }
        WebSocketApiError error = (WebSocketApiError) other;
        return Objects.equals(mMessageId, error.mMessageId) &&
               Objects.equals(mErrorType, error.mErrorType) &&
               Objects.equals(mErrorReason, error.mErrorReason);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mMessageId, mErrorType, mErrorReason);
    }

    @Override
    public String toString()
    {
        return mErrorType + " (" + mMessageId + ", " + mErrorReason + ")";
    }

    /**
     * Thrown when a message lacks a field or a field has the wrong type.
     */
    public static class WebSocketApiMessageException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public WebSocketApiMessageException(String message)
        {
            super(message);
        }
    }
}
