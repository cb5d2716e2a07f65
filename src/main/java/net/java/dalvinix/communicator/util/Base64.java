package net.java.dalvinix.communicator.util;

/**
 * Base64 (RFC 4648, standard alphabet with padding) for data the program
 * sends or stores: mail attachments, images, encrypted values.
 */
public final class Base64
{
    private Base64()
    {
    }

    /**
     * Encodes the given bytes.
     *
     * @param data the bytes to encode
     * @return the Base64 text as ASCII bytes
     */
    public static byte[] encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encode(data);
    }

    /**
     * Decodes Base64 text; line breaks and other characters outside the
     * alphabet are skipped.
     *
     * @param data the Base64 text
     * @return the decoded bytes
     */
    public static byte[] decode(String data)
    {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    /**
     * Decodes Base64 text given as ASCII bytes; line breaks and other
     * characters outside the alphabet are skipped.
     *
     * @param data the Base64 text
     * @return the decoded bytes
     */
    public static byte[] decode(byte[] data)
    {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
