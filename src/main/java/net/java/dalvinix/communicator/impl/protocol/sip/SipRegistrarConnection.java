/*
 * Keeps one registration of the account alive and drives the provider's registration state from
 * the registrar's answers. register() and unregister() send REGISTERs through sendRegister, and
 * every REGISTER on this connection shares one Call-ID and a rising CSeq. processResponse reads
 * each answer. A 200 sets REGISTERED and arms the refresh timer, whose task calls register()
 * again. A 401 or 407 is passed to the security manager, which resends the request with
 * credentials, and other failures set a failed state. The unregistering flag makes the answer to
 * the Expires 0 request, or its timeout, end in UNREGISTERED. The public methods that change state
 * are synchronized on this object, so stack callbacks and timer-driven refreshes never interleave.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.text.ParseException;
import java.util.ListIterator;
import java.util.Objects;
import java.util.TimerTask;

import javax.sip.*;
import javax.sip.address.SipURI;
import javax.sip.header.*;
import javax.sip.message.Request;
import javax.sip.message.Response;

import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Registers the account with its registrar (RFC 3261 10): REGISTER, the
 * challenge answered, refreshed before it expires, and removed (Expires 0)
 * on unregister. The registration state of the provider follows it.
 */
public class SipRegistrarConnection
    implements MethodProcessor
{
    private static final Logger logger = Logger.getLogger(SipRegistrarConnection.class);

    /**
     * The expiry asked for, in seconds.
     */
    static final int DEFAULT_EXPIRES = 600;

    /**
     * Null or empty means the account has no registrar; see isRegistrarless.
     */
    private final String registrarName;

    /**
     * Written into the registrar URI only when positive and not 5060, the default SIP port.
     */
    private final int registrarPort;

    /**
     * Must be non-null when getRegistrarURI runs, because any value other than UDP (in any case)
     * is lower-cased into the URI's transport parameter.
     */
    private final String transport;

    private final ProtocolProviderServiceSipImpl provider;

    /**
     * Holds at most the pending refresh; it is cancelled before each new schedule, on unregister,
     * on timeout and by cancel().
     */
    private final TimerScheduler timer = new TimerScheduler();

    /**
     * Volatile so getRegistrationState can read it without taking the lock the writers hold.
     */
    private volatile RegistrationState state = RegistrationState.UNREGISTERED;

    /**
     * Created on the first REGISTER and reused for refreshes and for the Expires 0 request, so the
     * registrar sees one ongoing registration.
     */
    private CallIdHeader callId;

    /**
     * CSeq for the next REGISTER. It is incremented on each send and moved above any higher CSeq
     * seen in an answer or used by a challenge retry.
     */
    private long nextCSeq = 1;

    /**
     * Set by unregister() and cleared by register(). While it is set, an answer or a timeout ends
     * in UNREGISTERED instead of REGISTERED or CONNECTION_FAILED.
     */
    private boolean unregistering;

    public SipRegistrarConnection(String registrarName, int registrarPort, String transport,
                                  ProtocolProviderServiceSipImpl provider)
    {
        this.registrarName = registrarName;
        this.registrarPort = registrarPort;
        this.transport = transport;
        this.provider = provider;
    }

    /**
     * @return whether the account has no registrar
     */
    public boolean isRegistrarless()
    {
        return registrarName == null || registrarName.isEmpty();
    }

    /**
     * @return the registrar's URI
     */
    public SipURI getRegistrarURI()
        throws ParseException
    {
        // Builds a host-only URI with no user part; e.g. host example.org, port 5080 and TLS give
        // sip:example.org:5080;transport=tls, while port 5060 over UDP gives sip:example.org.
        SipURI uri = provider.getAddressFactory().createSipURI(null, registrarName);
        if (registrarPort > 0 && registrarPort != 5060)
            uri.setPort(registrarPort);
        if (!"UDP".equalsIgnoreCase(transport))
            uri.setTransportParam(transport.toLowerCase());
        return uri;
    }

    public String getTransport()
    {
        return transport;
    }

    public RegistrationState getRegistrationState()
    {
        return state;
    }

    private void setState(RegistrationState newState, int reasonCode, String reason)
    {
        RegistrationState old = state;
        state = newState;
        // The field is always written, but listeners hear about it only when the state actually
        // changes.
        if (!old.equals(newState))
        {
            logger.info("Registration of " + provider.getAccountID().getLoggableAccountID()
                + ": " + old.getStateName() + " -> " + newState.getStateName()
                + (reason == null ? "" : " (" + reason + ")"));
            provider.fireRegistrationStateChanged(old, newState, reasonCode, reason);
        }
    }

    /**
     * Sends a REGISTER.
     *
     * @throws OperationFailedException if it cannot be sent
     */
    public synchronized void register()
        throws OperationFailedException
    {
        unregistering = false;
        // A refresh calls this while REGISTERED, and the state stays REGISTERED so listeners see
        // no switch back to REGISTERING.
        if (state != RegistrationState.REGISTERED)
            setState(RegistrationState.REGISTERING,
                     RegistrationStateChangeEvent.REASON_USER_REQUEST, null);
        sendRegister(DEFAULT_EXPIRES);
    }

    /**
     * Removes the registration (REGISTER with Expires 0).
     *
     * @throws OperationFailedException if it cannot be sent
     */
    public synchronized void unregister()
        throws OperationFailedException
    {
        // Stops any pending refresh first, so it cannot register again after the binding is
        // removed.
        timer.cancel();
        if (state != RegistrationState.REGISTERED)
        {
            setState(RegistrationState.UNREGISTERED,
                     RegistrationStateChangeEvent.REASON_USER_REQUEST, null);
            return;
        }
        // Set before sending so the answer to this REGISTER is read as the end of unregistering.
        unregistering = true;
        setState(RegistrationState.UNREGISTERING,
                 RegistrationStateChangeEvent.REASON_USER_REQUEST, null);
        sendRegister(0);
    }

    private void sendRegister(int expires)
        throws OperationFailedException
    {
        try
        {
            SipProvider jainSipProvider = provider.getDefaultJainSipProvider();
            if (callId == null)
                callId = jainSipProvider.getNewCallId();
            // Post-increment: this request takes the current value and the field moves on to the
            // next one.
            Request request = provider.getMessageFactory().createRegisterRequest(
                provider.getOurSipAddress(), expires, callId, nextCSeq++);
            ClientTransaction transaction = jainSipProvider.getNewClientTransaction(request);
            transaction.sendRequest();
        }
        catch (ParseException | InvalidArgumentException | SipException e)
        {
            // A failure to build or send sets CONNECTION_FAILED before the exception reaches the
            // caller, including when the timer started the refresh.
            setState(RegistrationState.CONNECTION_FAILED,
                     RegistrationStateChangeEvent.REASON_INTERNAL_ERROR, e.getMessage());
            throw new OperationFailedException("Could not send REGISTER",
                                               OperationFailedException.NETWORK_FAILURE, e);
        }
    }

    @Override
    public boolean processRequest(RequestEvent requestEvent)
    {
        // Incoming requests are never claimed here.
        return false;
    }

    @Override
    public synchronized boolean processResponse(ResponseEvent responseEvent)
    {
        Response response = responseEvent.getResponse();
        int status = response.getStatusCode();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        // Keeps nextCSeq above every CSeq the registrar has answered; e.g. an answer to CSeq 7
        // while nextCSeq is 5 moves it to 8.
        if (cseq != null && cseq.getSeqNumber() >= nextCSeq)
            nextCSeq = cseq.getSeqNumber() + 1;

        if (status == Response.OK)
        {
            // A 200 to the Expires 0 request ends the registration, and no refresh is scheduled.
            if (unregistering)
            {
                setState(RegistrationState.UNREGISTERED,
                         RegistrationStateChangeEvent.REASON_USER_REQUEST, null);
                return true;
            }
            // Matches the Contact that the request carried against the answer's Contacts to find
            // the expiry the registrar granted.
            int expires = grantedExpires(response,
                (ContactHeader) responseEvent.getClientTransaction().getRequest()
                    .getHeader(ContactHeader.NAME));
            setState(RegistrationState.REGISTERED,
                     RegistrationStateChangeEvent.REASON_NOT_SPECIFIED, null);
            scheduleRefresh(expires);
        }
        else if (status == Response.UNAUTHORIZED
            || status == Response.PROXY_AUTHENTICATION_REQUIRED)
        {
            try
            {
                ClientTransaction retry = provider.getSipSecurityManager().handleChallenge(
                    response, responseEvent.getClientTransaction(),
                    provider.getDefaultJainSipProvider());
                // The retry's CSeq plus one becomes the base for later REGISTERs.
                nextCSeq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME))
                    .getSeqNumber() + 1;
                retry.sendRequest();
            }
            catch (OperationFailedException e)
            {
                // A refusal from the security manager counts as failed authentication; any other
                // failure, in the next catch, counts as an internal error.
                logger.warn("Registration challenge failed: " + e.getMessage());
                setState(RegistrationState.AUTHENTICATION_FAILED,
                         RegistrationStateChangeEvent.REASON_AUTHENTICATION_FAILED,
                         e.getMessage());
            }
            catch (Exception e)
            {
                logger.error("Could not answer the registration challenge", e);
                setState(RegistrationState.CONNECTION_FAILED,
                         RegistrationStateChangeEvent.REASON_INTERNAL_ERROR, e.getMessage());
            }
        }
        else if (status == Response.FORBIDDEN)
        {
            setState(RegistrationState.AUTHENTICATION_FAILED,
                     RegistrationStateChangeEvent.REASON_AUTHENTICATION_FAILED,
                     response.getReasonPhrase());
        }
        else if (status == Response.NOT_FOUND)
        {
            setState(RegistrationState.CONNECTION_FAILED,
                     RegistrationStateChangeEvent.REASON_NON_EXISTING_USER_ID,
                     response.getReasonPhrase());
        }
        else if (status >= 300)
        {
            // Covers every other final failure, 3xx included. Provisional answers and 2xx codes
            // other than 200 leave the state unchanged.
            setState(unregistering ? RegistrationState.UNREGISTERED
                                   : RegistrationState.CONNECTION_FAILED,
                     RegistrationStateChangeEvent.REASON_SERVER_RETURNED_ERRONEOUS_INPUT,
                     status + " " + response.getReasonPhrase());
        }
        // Every response is reported as handled, whatever its status.
        return true;
    }

    private static int grantedExpires(Response response, ContactHeader ours)
    {
        ListIterator<?> contacts = response.getHeaders(ContactHeader.NAME);
        while (ours != null && contacts != null && contacts.hasNext())
        {
            ContactHeader contact = (ContactHeader) contacts.next();
            // A matching binding whose expires is not positive is skipped, and the search
            // continues.
            if (sameBinding(contact, ours) && contact.getExpires() > 0)
                return contact.getExpires();
        }
        ExpiresHeader expires = (ExpiresHeader) response.getHeader(ExpiresHeader.NAME);
        // Falls back in order: our binding's expiry, then the Expires header, then
        // DEFAULT_EXPIRES; e.g. no match with Expires: 3600 gives 3600, and neither gives 600.
        return expires != null && expires.getExpires() > 0 ? expires.getExpires() : DEFAULT_EXPIRES;
    }

    private static boolean sameBinding(ContactHeader contact, ContactHeader ours)
    {
        // A Contact whose URI is not a SIP URI never matches.
        if (!(contact.getAddress().getURI() instanceof SipURI)
            || !(ours.getAddress().getURI() instanceof SipURI))
            return false;
        SipURI uri = (SipURI) contact.getAddress().getURI();
        SipURI own = (SipURI) ours.getAddress().getURI();
        // Matches on user (both may be null), host ignoring case, and port exactly as returned,
        // with no default port filled in; URI parameters are ignored.
        return Objects.equals(uri.getUser(), own.getUser())
            && uri.getHost().equalsIgnoreCase(own.getHost())
            && uri.getPort() == own.getPort();
    }

    private void scheduleRefresh(int expires)
    {
        timer.cancel();
        // Refreshes early by a tenth of the expiry plus 5 s, capped at 60 s, and never sooner than
        // 1 s: 600 gives 540 s, 30 gives 22 s and 2 gives 1 s.
        long delay = Math.max(expires - Math.min(expires / 10 + 5, 60), 1) * 1000L;
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    // Runs on the timer thread and waits for this object's lock. A send failure
                    // has already set CONNECTION_FAILED, so it is only logged here.
                    register();
                }
                catch (OperationFailedException e)
                {
                    logger.error("Re-registration failed", e);
                }
            }
        }, delay);
    }

    @Override
    public synchronized boolean processTimeout(TimeoutEvent timeoutEvent)
    {
        // Without an answer, refreshing stops; while unregistering the binding counts as gone,
        // otherwise the registrar counts as unreachable.
        timer.cancel();
        setState(unregistering ? RegistrationState.UNREGISTERED
                               : RegistrationState.CONNECTION_FAILED,
                 RegistrationStateChangeEvent.REASON_SERVER_NOT_FOUND,
                 "The registrar did not answer");
        return true;
    }

    @Override
    public synchronized boolean processIOException(IOExceptionEvent exceptionEvent)
    {
        // A transport I/O failure is handled like a timeout; the event itself is not read.
        return processTimeout(null);
    }

    /**
     * Stops the refresh timer.
     */
    public void cancel()
    {
        // Only stops refreshing; the state and the Call-ID are left as they are.
        timer.cancel();
    }
}
