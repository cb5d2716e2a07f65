package javax.media;

/**
 * Stand-in for the media framework's error thrown when a codec in a processing
 * chain was used before it was configured (the program's error reporter tells
 * it apart from other uncaught errors). Only what the program uses.
 */
public class NotConfiguredInCodecChainError
    extends Error
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the error's message
     */
    public NotConfiguredInCodecChainError(String message)
    {
        super(message);
    }
}
