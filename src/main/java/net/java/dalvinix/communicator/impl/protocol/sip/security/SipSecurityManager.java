/*
 * Turns a 401/407 response into a new request that carries an Authorization or Proxy-Authorization
 * header for each challenge, after first checking the 3GPP Security-Server agreement.
 * handleChallenge clones the challenged request and raises its CSeq. It then drops the top Via
 * branch, computes a digest answer for every WWW-Authenticate and Proxy-Authenticate header, and
 * stores the answers and their CSeq by Call-ID. These records let a later challenge tell whether
 * it rejects an answer made here; in that case a non-stale challenge removes the realm's cached
 * credentials and fails with AUTHENTICATION_FAILED. Credentials are resolved per realm from the
 * account properties, the credentials storage service or the security authority, and kept until
 * such a failure.
 */
package net.java.dalvinix.communicator.impl.protocol.sip.security;

import gov.nist.javax.sip.header.ims.SecurityMechanism;
import gov.nist.javax.sip.header.ims.SecurityServerHeader;

import java.security.SecureRandom;
import java.text.ParseException;
import java.util.*;

import javax.sip.*;
import javax.sip.header.*;
import javax.sip.message.Request;
import javax.sip.message.Response;

import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.SipActivator;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Answers the registrar's and proxies' challenges: digest authentication
 * (RFC 3261 22) with the account's credentials, and the 3GPP media security
 * agreement (RFC 3329) when it is on. A request that reused an earlier
 * answer (a registration refresh) and is challenged with a new nonce, the old
 * one having expired, is answered once more with the stored credentials; a
 * challenge not marked stale to an answer made for it, or for the nonce
 * already answered, means the password is wrong.
 */
public class SipSecurityManager
{
    private static final Logger logger = Logger.getLogger(SipSecurityManager.class);

    /**
     * Supplies the cnonce of each digest answer.
     */
    private static final SecureRandom random = new SecureRandom();

    private final AccountID accountID;

    private final ProtocolProviderServiceSipImpl provider;

    private SecurityAuthority securityAuthority;

    private SecurityHeaderFactory securityHeaderFactory = new SecurityHeaderFactory();

    private final SecurityServerCache securityServerCache = new SecurityServerCache();

    /**
     * Filled by getCredentials, and cleared for a realm when an answer for it is rejected.
     */
    private final Map<String, UserCredentials> credentialsByRealm = new HashMap<>();

    /**
     * Holds the answers last attached for each Call-ID; getCachedAuthorizationHeader returns the
     * first of them.
     */
    private final Map<String, List<AuthorizationHeader>> authorizationByCallId = new HashMap<>();

    /**
     * Stores the CSeq of the last answered request for each Call-ID; a challenged request's CSeq
     * is compared with it to tell whether the challenge rejects an answer made here.
     */
    private final Map<String, Long> answerCSeqByCallId = new HashMap<>();

    /**
     * Shared by all realms and calls, and incremented under the instance lock for every answer
     * built.
     */
    private int nonceCount;

    public SipSecurityManager(AccountID accountID, ProtocolProviderServiceSipImpl provider)
    {
        this.accountID = accountID;
        this.provider = provider;
    }

    public void setSecurityAuthority(SecurityAuthority authority)
    {
        this.securityAuthority = authority;
    }

    /**
     * @return the authority asked for passwords, or null
     */
    public SecurityAuthority getSecurityAuthority()
    {
        return securityAuthority;
    }

    public void setSecurityHeaderFactory(SecurityHeaderFactory factory)
    {
        this.securityHeaderFactory = factory;
    }

    public SecurityServerCache getSecurityServerCache()
    {
        return securityServerCache;
    }

    /**
     * @param callId a Call-ID
     * @return the authorization last sent in that call's requests, or null
     */
    public synchronized AuthorizationHeader getCachedAuthorizationHeader(String callId)
    {
        List<AuthorizationHeader> headers = authorizationByCallId.get(callId);
        // Gives null for an unknown Call-ID; only the first of several answers is returned.
        return headers == null || headers.isEmpty() ? null : headers.get(0);
    }

    /**
     * Builds the request answering a 401/407 (or a 3GPP security agreement)
     * and a client transaction for it, not yet sent.
     *
     * @param challenge the response
     * @param challengedTransaction the transaction of the request challenged
     * @param transactionCreator the provider to create the new transaction with
     * @return the transaction of the new request
     * @throws OperationFailedException if the credentials are missing or wrong,
     * or the security agreement fails
     */
    public ClientTransaction handleChallenge(Response challenge,
                                             ClientTransaction challengedTransaction,
                                             SipProvider transactionCreator)
        throws SipException, InvalidArgumentException, OperationFailedException, ParseException
    {
        Request challenged = challengedTransaction.getRequest();
        // Runs before any request is built, so a failed agreement throws first; with media
        // security on, it also replaces the cached Security-Server set.
        checkSecurityAgreement(challenge);
        CallIdHeader challengedCallId = (CallIdHeader) challenged.getHeader(CallIdHeader.NAME);
        CSeqHeader challengedCSeq = (CSeqHeader) challenged.getHeader(CSeqHeader.NAME);
        boolean answerChallenged;
        synchronized (this)
        {
            // True only when the challenged CSeq equals the one stored when this Call-ID was last
            // answered; for example, an answer sent at CSeq 2 and then challenged gives true,
            // while a refresh at CSeq 3 gives false.
            answerChallenged = challengedCallId != null && challengedCSeq != null
                && Long.valueOf(seqNumber(challengedCSeq))
                    .equals(answerCSeqByCallId.get(challengedCallId.getCallId()));
        }

        // Working on a clone leaves the challenged transaction's request unchanged, and the old
        // credentials are removed so that only fresh answers go out.
        Request request = (Request) challenged.clone();
        request.removeHeader(AuthorizationHeader.NAME);
        request.removeHeader(ProxyAuthorizationHeader.NAME);
        CSeqHeader cseq = (CSeqHeader) request.getHeader(CSeqHeader.NAME);
        if (cseq != null)
            cseq.setSeqNumber(seqNumber(cseq) + 1);
        ViaHeader via = (ViaHeader) request.getHeader(ViaHeader.NAME);
        // A branch identifies one transaction, so the old branch must not be carried into the new
        // one.
        if (via != null)
            via.removeParameter("branch");

        List<AuthorizationHeader> answers = new ArrayList<>();
        for (String name : new String[] {WWWAuthenticateHeader.NAME, ProxyAuthenticateHeader.NAME})
        {
            ListIterator<?> headers = challenge.getHeaders(name);
            while (headers != null && headers.hasNext())
            {
                // Proxy-Authenticate headers are read through the WWWAuthenticateHeader type as
                // well; the header name decides whether a Proxy-Authorization answer is built.
                WWWAuthenticateHeader auth = (WWWAuthenticateHeader) headers.next();
                answers.add(answer(auth, challenged, request,
                                   ProxyAuthenticateHeader.NAME.equals(name), answerChallenged));
            }
        }
        for (AuthorizationHeader answer : answers)
            request.addHeader(answer);

        CallIdHeader callId = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
        // The records change only when answers were added, so a challenge without authenticate
        // headers keeps the previous answers and CSeq.
        if (callId != null && !answers.isEmpty())
        {
            synchronized (this)
            {
                authorizationByCallId.put(callId.getCallId(), answers);
                if (cseq != null)
                    answerCSeqByCallId.put(callId.getCallId(), seqNumber(cseq));
            }
        }
        return transactionCreator.getNewClientTransaction(request);
    }

    private static long seqNumber(CSeqHeader cseq)
    {
        try
        {
            return cseq.getSeqNumber();
        }
        catch (RuntimeException e)
        {
            // A CSeq with no number yet counts as 0.
            return 0;
        }
    }

    private void checkSecurityAgreement(Response challenge)
        throws OperationFailedException
    {
        // Only headers the stack parsed as SecurityServerHeader are counted.
        List<SecurityServerHeader> servers = new ArrayList<>();
        ListIterator<?> headers = challenge.getHeaders("Security-Server");
        while (headers != null && headers.hasNext())
        {
            Object header = headers.next();
            if (header instanceof SecurityServerHeader)
                servers.add((SecurityServerHeader) header);
        }

        // With 3GPP media security off, any Security-Server header is an error. With it on, at
        // least one is required, and one must offer SDES-SRTP before the set is cached as
        // Security-Verify headers.
        if (!provider.is3GPPMediaSecurityEnabled())
        {
            if (!servers.isEmpty())
                throw new OperationFailedException(
                    "Security-Server received but 3GPP media security is off",
                    OperationFailedException.GENERAL_ERROR);
            return;
        }
        if (servers.isEmpty())
            throw new OperationFailedException("No Security-Server in the challenge",
                                               OperationFailedException.GENERAL_ERROR);
        if (!securityHeaderFactory.doesSupportedSecurityHeaderExist(servers, SecurityMechanism.SRTP))
            throw new OperationFailedException("The registrar offers no SDES-SRTP",
                                               OperationFailedException.GENERAL_ERROR);
        securityServerCache.storeHeaders(servers);
    }

    private AuthorizationHeader answer(WWWAuthenticateHeader auth, Request challenged,
                                       Request request, boolean proxy,
                                       boolean answerChallenged)
        throws OperationFailedException, ParseException
    {
        String realm = auth.getRealm();
        boolean alreadyAnswered = false;
        ListIterator<?> sent = challenged.getHeaders(
            proxy ? ProxyAuthorizationHeader.NAME : AuthorizationHeader.NAME);
        while (sent != null && sent.hasNext())
        {
            AuthorizationHeader answered = (AuthorizationHeader) sent.next();
            // A previous answer matches when its realm equals the challenge's and either the
            // request was answered here or the nonce is the same. For example, a refresh that
            // reused an answer for nonce A and is challenged with nonce B does not match, so it is
            // answered again.
            if (realm != null && realm.equals(answered.getRealm())
                && (answerChallenged || Objects.equals(auth.getNonce(), answered.getNonce())))
                alreadyAnswered = true;
        }
        // A stale challenge means only the nonce expired, so even a matching answer is retried;
        // otherwise the realm's credentials are dropped so that the next attempt looks them up
        // again.
        if (alreadyAnswered && !auth.isStale())
        {
            synchronized (this)
            {
                credentialsByRealm.remove(realm);
            }
            throw new OperationFailedException("Wrong credentials for " + realm,
                                               OperationFailedException.AUTHENTICATION_FAILED);
        }

        UserCredentials credentials = getCredentials(realm);
        HeaderFactory headerFactory = provider.getHeaderFactory();
        AuthorizationHeader authorization = proxy
            ? headerFactory.createProxyAuthorizationHeader(auth.getScheme())
            : headerFactory.createAuthorizationHeader(auth.getScheme());
        String uri = request.getRequestURI().toString();
        // Any qop value containing "auth" as a substring, auth-int included, makes the answer use
        // qop=auth; otherwise no qop, nc or cnonce is sent.
        String qop = auth.getQop() == null ? null
            : (auth.getQop().contains("auth") ? "auth" : null);
        String nc;
        synchronized (this)
        {
            // nc is the count as eight hex digits, so the third answer gives 00000003; it is
            // passed to the digest even without qop, where calculateResponse does not use it.
            nc = String.format("%08x", ++nonceCount);
        }
        String cnonce = Long.toHexString(random.nextLong());
        authorization.setUsername(credentials.getUserName());
        authorization.setRealm(realm);
        authorization.setNonce(auth.getNonce());
        authorization.setURI(request.getRequestURI());
        // MD5 is written when the challenge names no algorithm, and MessageDigestAlgorithm
        // computes the response with MD5 whichever algorithm is written.
        authorization.setAlgorithm(auth.getAlgorithm() == null ? "MD5" : auth.getAlgorithm());
        if (auth.getOpaque() != null)
            authorization.setOpaque(auth.getOpaque());
        if (qop != null)
        {
            authorization.setQop(qop);
            // The header takes the count as a number parsed back from nc; for example, 0000000a
            // becomes 10.
            authorization.setNonceCount(Integer.parseInt(nc, 16));
            authorization.setCNonce(cnonce);
        }
        // The digest URI and the header's URI both come from the new request's Request-URI, so
        // they agree.
        authorization.setResponse(MessageDigestAlgorithm.calculateResponse(
            credentials.getUserName(), realm, credentials.getPasswordAsString(),
            auth.getNonce(), nc, cnonce, request.getMethod(), uri, qop));
        return authorization;
    }

    private synchronized UserCredentials getCredentials(String realm)
        throws OperationFailedException
    {
        // Credentials are cached per realm, so a realm is resolved at most once until a rejected
        // answer clears it.
        UserCredentials credentials = credentialsByRealm.get(realm);
        if (credentials != null)
            return credentials;

        credentials = new UserCredentials();
        String authName = accountID.getAccountPropertyString("AUTHORIZATION_NAME");
        String user = accountID.getUserID();
        if (user.startsWith("sip:"))
            user = user.substring(4);
        if (user.contains("@"))
            user = user.substring(0, user.indexOf('@'));
        credentials.setUserName(authName == null || authName.isEmpty() ? user : authName);
        String password = accountID.getAccountPropertyString("PASSWORD");
        CredentialsStorageService stored = SipActivator.getCredentialsStorageService();
        ProtocolProviderFactory factory = SipActivator.getProtocolProviderFactory();
        // Passwords are looked up in order: the PASSWORD account property, then the credentials
        // storage service under the account's prefix, and then the security authority, which gets
        // the credentials prepared so far.
        if ((password == null || password.isEmpty()) && stored != null && factory != null)
            password = stored.user().loadPassword(factory.findAccountPrefix(accountID));
        if (password != null && !password.isEmpty())
            credentials.setPassword(password.toCharArray());
        else if (securityAuthority != null)
            credentials = securityAuthority.obtainCredentials(realm, credentials);

        // A null result or a missing password fails with AUTHENTICATION_FAILED, and nothing is
        // cached for the realm.
        if (credentials == null || credentials.getPassword() == null)
            throw new OperationFailedException("No password for " + realm,
                                               OperationFailedException.AUTHENTICATION_FAILED);
        credentialsByRealm.put(realm, credentials);
        return credentials;
    }
}
