package net.java.dalvinix.communicator.impl.protocol.sip.security;

import gov.nist.javax.sip.header.ParametersHeader;
import gov.nist.javax.sip.header.ProxyRequire;
import gov.nist.javax.sip.header.Require;
import gov.nist.javax.sip.header.ims.SecurityAgreeHeader;
import gov.nist.javax.sip.header.ims.SecurityMechanism;
import gov.nist.javax.sip.header.ims.SecurityServerHeader;
import gov.nist.javax.sip.header.ims.SecurityVerifyHeader;

import java.text.ParseException;
import java.util.List;

import javax.sip.message.Request;

import net.java.dalvinix.communicator.util.Logger;

/**
 * Adds the 3GPP security agreement headers (RFC 3329, 3GPP TS 24.229) to
 * requests. Media security (SDES-SRTP, "mediasec") is offered on REGISTER with
 * Security-Client and the mediasec option tag in Require and Proxy-Require;
 * the mechanisms the registrar answered with are echoed in Security-Verify.
 */
public class SecurityHeaderFactory
{
    private static final Logger logger = Logger.getLogger(SecurityHeaderFactory.class);

    /**
     * The parameter and option tag of media-plane security.
     */
    static final String MEDIASEC = "mediasec";

    /**
     * Adds Security-Client: sdes-srtp; mediasec and the mediasec option tag in
     * Require and Proxy-Require.
     *
     * @param request the request (a REGISTER)
     */
    public void addMediaSecurityHeaders(Request request)
    {
        try
        {
            gov.nist.javax.sip.header.ims.SecurityClient client
                = new gov.nist.javax.sip.header.ims.SecurityClient();
            client.setSecurityMechanism(SecurityMechanism.SRTP.toString());
            markMediaSecurity(client);
            request.addHeader(client);

            Require require = new Require();
            require.setOptionTag(MEDIASEC);
            request.addHeader(require);

            ProxyRequire proxyRequire = new ProxyRequire();
            proxyRequire.setOptionTag(MEDIASEC);
            request.addHeader(proxyRequire);
        }
        catch (ParseException e)
        {
            logger.error("Could not add media security headers", e);
        }
    }

    /**
     * Adds what signalling-plane security needs; media security headers are
     * not part of it, and signalling security (IPsec) is not offered.
     *
     * @param request the request
     */
    public void addSignallingSecurityHeaders(Request request)
    {
        logger.debug("No signalling security mechanism offered");
    }

    /**
     * Adds the cached Security-Verify headers.
     *
     * @param request the request
     * @param cache the headers the registrar sent
     */
    public void addSecurityVerifyHeader(Request request, SecurityServerCache cache)
    {
        List<SecurityVerifyHeader> headers = cache.getHeaders();
        if (headers == null)
            return;
        for (SecurityVerifyHeader header : headers)
        {
            try
            {
                request.addHeader(toVerify(header));
            }
            catch (ParseException e)
            {
                logger.error("Bad cached Security-Verify header " + header, e);
            }
        }
    }

    /**
     * @param headers Security-Server headers received
     * @param mechanism a mechanism
     * @return whether one of the headers offers that mechanism
     */
    public boolean doesSupportedSecurityHeaderExist(List<SecurityServerHeader> headers,
                                                    SecurityMechanism mechanism)
    {
        for (SecurityServerHeader header : headers)
        {
            if (mechanism.toString().equalsIgnoreCase(header.getSecurityMechanism()))
                return true;
        }
        return false;
    }

    /**
     * Marks an SDES-SRTP header with the "mediasec" parameter.
     */
    static void markMediaSecurity(SecurityAgreeHeader header)
        throws ParseException
    {
        if (SecurityMechanism.SRTP.toString().equalsIgnoreCase(header.getSecurityMechanism())
            && header instanceof ParametersHeader)
        {
            ((ParametersHeader) header).setParameter(
                new gov.nist.core.NameValue(MEDIASEC, null, true));
        }
    }

    /**
     * @param header a Security-* header
     * @return a Security-Verify header of the same mechanism and parameters;
     * an SRTP one is marked "mediasec"
     * @throws ParseException if a parameter is not valid
     */
    static SecurityVerifyHeader toVerify(SecurityAgreeHeader header)
        throws ParseException
    {
        MediaSecurityVerify verify = new MediaSecurityVerify();
        verify.setSecurityMechanism(header.getSecurityMechanism());
        for (java.util.Iterator<?> it = header.getParameterNames(); it.hasNext();)
        {
            String name = (String) it.next();
            String value = header.getParameter(name);
            verify.setParameter(name, value == null ? "" : value);
        }
        markMediaSecurity(verify);
        return verify;
    }
}
