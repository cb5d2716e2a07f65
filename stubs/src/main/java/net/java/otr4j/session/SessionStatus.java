package net.java.otr4j.session;

/**
 * Stand-in for the OTR library's session states (the library is served only by
 * the upstream maker's group). Only the states the OTR plugin's switch maps
 * name.
 */
public enum SessionStatus
{
    /** No OTR session: messages go in the clear. */
    PLAINTEXT,

    /** An OTR session is up and messages are encrypted. */
    ENCRYPTED,

    /** The other side ended the OTR session. */
    FINISHED
}
