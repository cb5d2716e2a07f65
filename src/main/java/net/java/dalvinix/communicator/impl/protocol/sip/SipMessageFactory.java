package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.header.ims.SecurityAgreeHeader;

import java.text.ParseException;
import java.util.*;

import javax.sip.*;
import javax.sip.address.*;
import javax.sip.header.*;
import javax.sip.message.*;

import net.java.dalvinix.communicator.impl.protocol.sip.security.SipSecurityManager;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Builds the SIP requests and responses of a provider and adds what the
 * program adds to each: the User-Agent and, where 3GPP media security is on,
 * the security agreement headers (Security-Client, Require and
 * Proxy-Require on REGISTER; Security-Verify on REGISTER and on requests
 * other than CANCEL, ACK and PRACK).
 */
public class SipMessageFactory
{
    private static final Logger logger = Logger.getLogger(SipMessageFactory.class);

    /**
     * Methods that never carry security agreement headers.
     */
    private static final Set<String> NO_SECURITY_HEADERS = new HashSet<>(
        Arrays.asList(Request.CANCEL, Request.ACK, Request.PRACK, Request.REGISTER));

    private final ProtocolProviderServiceSipImpl provider;

    private final MessageFactory messageFactory;

    public SipMessageFactory(ProtocolProviderServiceSipImpl provider, MessageFactory messageFactory)
    {
        this.provider = provider;
        this.messageFactory = messageFactory;
    }

    /**
     * @return a REGISTER for the address of record
     */
    public Request createRegisterRequest(Address addressOfRecord, int expiration,
                                         CallIdHeader callIdHeader, long cSeqValue)
        throws InvalidArgumentException, ParseException, OperationFailedException
    {
        HeaderFactory headerFactory = provider.getHeaderFactory();
        SipURI registrarURI = provider.getRegistrarConnection().getRegistrarURI();

        FromHeader from = headerFactory.createFromHeader(addressOfRecord, newTag());
        ToHeader to = headerFactory.createToHeader(addressOfRecord, null);
        CSeqHeader cseq = headerFactory.createCSeqHeader(cSeqValue, Request.REGISTER);
        List<ViaHeader> vias = provider.getLocalViaHeaders(registrarURI);

        Request request = messageFactory.createRequest(registrarURI, Request.REGISTER,
            callIdHeader, cseq, from, to, vias, provider.getMaxForwardsHeader());

        ContactHeader contact = provider.getContactHeader(registrarURI);
        if (contact != null)
        {
            contact.setExpires(expiration);
            request.setHeader(contact);
        }
        request.setHeader(headerFactory.createExpiresHeader(expiration));

        SipSecurityManager securityManager = provider.getSipSecurityManager();
        AuthorizationHeader authorization = securityManager == null ? null
            : securityManager.getCachedAuthorizationHeader(callIdHeader.getCallId());
        if (authorization != null)
            request.setHeader(authorization);

        if (provider.is3GPPMediaSecurityEnabled())
        {
            provider.getSecurityHeaderFactory().addMediaSecurityHeaders(request);
            provider.getSecurityHeaderFactory().addSecurityVerifyHeader(
                request, securityManager.getSecurityServerCache());
        }
        addUserAgent(request);
        return request;
    }

    /**
     * Adds what the program adds to each request it sends.
     *
     * @param request the request
     * @return the same request
     */
    public Request attachScSpecifics(Request request)
    {
        addUserAgent(request);
        if (!NO_SECURITY_HEADERS.contains(request.getMethod())
            && provider.is3GPPMediaSecurityEnabled()
            && request.getHeader("Security-Verify") == null)
        {
            provider.getSecurityHeaderFactory().addSecurityVerifyHeader(
                request, provider.getSipSecurityManager().getSecurityServerCache());
        }
        return request;
    }

    private void addUserAgent(Message message)
    {
        if (message.getHeader(UserAgentHeader.NAME) == null)
        {
            UserAgentHeader userAgent = provider.getSipCommUserAgentHeader();
            if (userAgent != null)
                message.setHeader(userAgent);
        }
    }

    /**
     * @return a response to the request, with a To tag, and our Contact
     * where it may start a dialog
     */
    public Response createResponse(int statusCode, Request request)
        throws ParseException
    {
        Response response = messageFactory.createResponse(statusCode, request);
        ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
        if (to != null && to.getTag() == null && statusCode > 100)
            to.setTag(responseTag(request));
        if (statusCode / 100 == 2 || (statusCode > 100 && statusCode < 200))
        {
            if (request.getRequestURI() instanceof SipURI)
            {
                ContactHeader contact
                    = provider.getContactHeader((SipURI) request.getRequestURI());
                if (contact != null)
                    response.setHeader(contact);
            }
        }
        addUserAgent(response);
        return response;
    }

    /**
     * @return an in-dialog request of a method
     * @throws OperationFailedException if the dialog cannot make it
     */
    public Request createRequest(Dialog dialog, String method)
        throws OperationFailedException
    {
        try
        {
            Request request = dialog.createRequest(method);
            return attachScSpecifics(request);
        }
        catch (SipException e)
        {
            throw new OperationFailedException("Could not create " + method,
                                               OperationFailedException.INTERNAL_ERROR, e);
        }
    }

    /**
     * @return a new out-of-dialog request (INVITE, SUBSCRIBE, MESSAGE, ...)
     * from our address to the given one
     */
    public Request createRequest(String method, Address toAddress, String body,
                                 String contentType, String contentSubType)
        throws OperationFailedException
    {
        try
        {
            HeaderFactory headerFactory = provider.getHeaderFactory();
            FromHeader from = headerFactory.createFromHeader(provider.getOurSipAddress(), newTag());
            ToHeader to = headerFactory.createToHeader(toAddress, null);
            CallIdHeader callId = provider.getDefaultJainSipProvider().getNewCallId();
            CSeqHeader cseq = headerFactory.createCSeqHeader(1L, method);
            URI requestURI = (URI) toAddress.getURI().clone();
            Request request = messageFactory.createRequest(requestURI, method, callId, cseq,
                from, to, provider.getLocalViaHeaders(requestURI), provider.getMaxForwardsHeader());
            ContactHeader contact = requestURI instanceof SipURI
                ? provider.getContactHeader((SipURI) requestURI) : null;
            if (contact != null)
                request.setHeader(contact);
            if (body != null)
            {
                request.setContent(body,
                    headerFactory.createContentTypeHeader(contentType, contentSubType));
            }
            return attachScSpecifics(request);
        }
        catch (ParseException | InvalidArgumentException e)
        {
            throw new OperationFailedException("Could not create " + method,
                                               OperationFailedException.INTERNAL_ERROR, e);
        }
    }

    /**
     * Keeps the security agreement headers on a request that is re-sent.
     */
    static boolean isSecurityHeader(Header header)
    {
        return header instanceof SecurityAgreeHeader;
    }

    /**
     * @return the To tag of our responses to a request: the same for each,
     * so that they all belong to one dialog
     */
    private static String responseTag(Request request)
    {
        CallIdHeader callId = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
        FromHeader from = (FromHeader) request.getHeader(FromHeader.NAME);
        String key = (callId == null ? "" : callId.getCallId())
            + (from == null ? "" : from.getTag());
        return Integer.toHexString(key.hashCode() & Integer.MAX_VALUE);
    }

    private static String newTag()
    {
        return Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
    }
}
