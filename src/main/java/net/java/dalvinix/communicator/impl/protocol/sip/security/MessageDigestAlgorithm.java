package net.java.dalvinix.communicator.impl.protocol.sip.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The HTTP digest computation of RFC 2617, as SIP uses it (RFC 3261 22.4).
 */
public final class MessageDigestAlgorithm
{
    private MessageDigestAlgorithm()
    {
    }

    /**
     * @return the digest response for the challenge and request
     */
    public static String calculateResponse(String username, String realm, String password,
                                           String nonce, String nc, String cnonce,
                                           String method, String digestUri, String qop)
    {
        String ha1 = H(username + ":" + realm + ":" + password);
        String ha2 = H(method + ":" + digestUri);
        if (qop != null && !qop.isEmpty())
            return H(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
        return H(ha1 + ":" + nonce + ":" + ha2);
    }

    /**
     * @param data some text
     * @return its MD5 digest in lower-case hex
     */
    public static String H(String data)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5")
                .digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("No MD5", e);
        }
    }
}
