package net.java.dalvinix.communicator.util;

/**
 * Base64 encoding (hands on to {@link java.util.Base64}).
 */
public class Base64
{
    /**
     * @param data the bytes to encode
     * @return their Base64 encoding, as ASCII bytes
     */
    public static byte[] encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encode(data);
    }
}
