/*
 * Stand-in for the security-mechanism enum of the patched JAIN-SIP build the
 * program was made with (Maven Central's jain-sip-ri has none): the mechanisms
 * of RFC 3329 / 3GPP TS 33.328 Security-Client/Server/Verify headers, by the
 * token they are written with.
 */
package gov.nist.javax.sip.header.ims;

/**
 * A security mechanism of a Security-* header.
 */
public enum SecurityMechanism
{
    /**
     * SDES-keyed SRTP for the media plane (3GPP TS 33.328).
     */
    SRTP("sdes-srtp"),

    /**
     * 3GPP IPsec for the signalling plane.
     */
    IPSEC("ipsec-3gpp");

    private final String token;

    SecurityMechanism(String token)
    {
        this.token = token;
    }

    /**
     * @return the mechanism's token, as written in the header
     */
    @Override
    public String toString()
    {
        return token;
    }

    /**
     * @param token a header's mechanism token
     * @return the mechanism, or null if it is none of these
     */
    public static SecurityMechanism fromToken(String token)
    {
        for (SecurityMechanism mechanism : values())
        {
            if (mechanism.token.equalsIgnoreCase(token))
                return mechanism;
        }
        return null;
    }
}
