package org.jitsi.util;

/**
 * Hashes personal data before it is logged. The in-house name of the program's
 * {@link net.java.dalvinix.communicator.util.Hasher}, which does the work.
 */
public class Hasher
{
    /**
     * Sets the salt the hashes are made with.
     *
     * @param salt the salt
     */
    public static void setSalt(String salt)
    {
        net.java.dalvinix.communicator.util.Hasher.setSalt(salt);
    }

    /**
     * @param plaintext the text to hash, may be null
     * @return the hash of the text, safe to log
     */
    public static String logHasher(String plaintext)
    {
        return net.java.dalvinix.communicator.util.Hasher.logHasher(plaintext);
    }

    /**
     * @param plaintext the text to hash
     * @param maxLength the most hex digits to give
     * @return the hex SHA-224 hash of the text, cut to maxLength digits
     */
    public static String sha224(String plaintext, int maxLength)
    {
        return net.java.dalvinix.communicator.util.Hasher.sha224(plaintext, maxLength);
    }

    /**
     * @param object the object whose text to hash, may be null
     * @return the hash of the object's text, safe to log
     */
    public static String logHasher(Object object)
    {
        return logHasher(object == null ? null : object.toString());
    }
}
