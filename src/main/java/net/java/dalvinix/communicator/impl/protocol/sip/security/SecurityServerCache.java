package net.java.dalvinix.communicator.impl.protocol.sip.security;

import gov.nist.javax.sip.header.ims.SecurityServerHeader;
import gov.nist.javax.sip.header.ims.SecurityVerifyHeader;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.util.Logger;

/**
 * The Security-Server headers the registrar last sent, kept as the
 * Security-Verify headers that later requests must carry (RFC 3329): the same
 * mechanisms in the same order, each stored set replacing the last.
 */
public class SecurityServerCache
{
    private static final Logger logger = Logger.getLogger(SecurityServerCache.class);

    private final ArrayList<SecurityVerifyHeader> verifyHeaders = new ArrayList<>();

    /**
     * Replaces the cache with the Security-Verify headers matching these
     * Security-Server headers.
     *
     * @param serverHeaders the Security-Server headers received
     */
    public synchronized void storeHeaders(List<SecurityServerHeader> serverHeaders)
    {
        verifyHeaders.clear();
        for (SecurityServerHeader server : serverHeaders)
        {
            try
            {
                verifyHeaders.add(SecurityHeaderFactory.toVerify(server));
            }
            catch (ParseException e)
            {
                logger.error("Bad Security-Server header " + server, e);
            }
        }
    }

    /**
     * @return the Security-Verify headers to send
     */
    public synchronized ArrayList<SecurityVerifyHeader> getHeaders()
    {
        return new ArrayList<>(verifyHeaders);
    }
}
