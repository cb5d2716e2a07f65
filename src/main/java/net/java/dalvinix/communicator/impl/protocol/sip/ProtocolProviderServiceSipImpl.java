/*
 * Runs SIP for one account over a JAIN-SIP stack. initialize builds the factories, the registrar
 * and proxy connections and the operation sets; register then starts the stack lazily and
 * registers, unless the account is registrarless. As the SipListener, it hands each incoming
 * request, response and timeout to the MethodProcessors registered for its SIP method, stopping at
 * the first that claims it, and answers unclaimed requests itself. Via and Contact headers for
 * outgoing requests are built from the stack's listening point for the request's transport. A
 * static set tracks live providers from initialize until shutdown.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.net.*;
import java.text.ParseException;
import java.util.*;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.sip.*;
import javax.sip.address.*;
import javax.sip.header.*;
import javax.sip.message.*;

import net.java.dalvinix.communicator.impl.protocol.sip.net.ProxyConnection;
import net.java.dalvinix.communicator.impl.protocol.sip.security.SecurityHeaderFactory;
import net.java.dalvinix.communicator.impl.protocol.sip.security.SipSecurityManager;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;

/**
 * The SIP protocol provider of one account: its JAIN-SIP stack, registration,
 * the headers of its requests, and the dispatch of SIP events to the
 * processors of each method (registration, calls, message waiting).
 */
public class ProtocolProviderServiceSipImpl
    extends AbstractProtocolProviderService
    implements SipListener
{
    private static final Logger logger = Logger.getLogger(ProtocolProviderServiceSipImpl.class);

    /**
     * This flag and the audio SRTP flag must both be true in user config for
     * is3GPPMediaSecurityEnabled to report true.
     */
    private static final String PROP_3GPP_MEDIA =
        "net.java.dalvinix.communicator.ENABLE_3GPP_MEDIA_HEADERS";

    private static final String PROP_AUDIO_SRTP = "net.java.dalvinix.communicator.ENABLE_AUDIO_SRTP";

    /**
     * The config property of the preferred local SIP port.
     */
    private static final String PROP_SIP_PORT =
        "net.java.dalvinix.communicator.impl.protocol.sip.SIP_PREFERRED_CLEAR_PORT";

    /**
     * Holds each provider from a successful initialize until shutdown. A copy-on-write set lets
     * getAllInstances be iterated while providers are added or removed on other threads.
     */
    private static final Set<ProtocolProviderServiceSipImpl> instances = new CopyOnWriteArraySet<>();

    private SipAccountID accountID;

    private AddressFactory addressFactory;

    private HeaderFactory headerFactory;

    private SipMessageFactory messageFactory;

    /**
     * Also the REGISTER processor. While it is null, before initialize, the registration state
     * reads UNREGISTERED.
     */
    private SipRegistrarConnection registrarConnection;

    private ProxyConnection connection;

    private SipSecurityManager securityManager;

    private final SecurityHeaderFactory securityHeaderFactory = new SecurityHeaderFactory();

    /**
     * Null until startStack runs, and null again after shutdown. It is written under this object's
     * lock in both places.
     */
    private SipStackSharing sipStack;

    /**
     * Address of record cached by getOurSipAddress on its first successful parse.
     */
    private Address ourAddress;

    /**
     * Maps a SIP method name to its processors in order of registration. It is guarded by its own
     * lock and read through copies, so dispatch never holds the lock while a processor runs.
     */
    private final Map<String, List<MethodProcessor>> methodProcessors = new HashMap<>();

    /**
     * @return the connection to the account's proxy, or null before the provider is set up
     */
    public ProxyConnection getConnection()
    {
        return connection;
    }

    /**
     * @return every SIP provider made
     */
    public static Set<ProtocolProviderServiceSipImpl> getAllInstances()
    {
        // The view follows later adds and removals rather than taking a snapshot.
        return Collections.unmodifiableSet(instances);
    }

    /**
     * Sets the provider up for an account; the stack starts on register.
     *
     * @param sipAddress the account's user ID or SIP address
     * @param accountID the account
     * @throws OperationFailedException if the factories cannot be made
     */
    public void initialize(String sipAddress, SipAccountID accountID)
        throws OperationFailedException
    {
        this.accountID = accountID;
        try
        {
            SipFactory factory = SipFactory.getInstance();
            // Selects the NIST JAIN-SIP implementation by its package prefix.
            factory.setPathName("gov.nist");
            addressFactory = factory.createAddressFactory();
            headerFactory = factory.createHeaderFactory();
            messageFactory = new SipMessageFactory(this, factory.createMessageFactory());
        }
        catch (PeerUnavailableException e)
        {
            throw new OperationFailedException("No JAIN-SIP implementation",
                                               OperationFailedException.INTERNAL_ERROR, e);
        }
        securityManager = new SipSecurityManager(accountID, this);

        // The registrar host is the SERVER_ADDRESS property, else the account's service. The port
        // defaults to 5060 and the transport to UDP; the transport is upper-cased to match the
        // ListeningPoint constants.
        String registrar = accountID.getAccountPropertyString(ProtocolProviderFactory.SERVER_ADDRESS);
        if (registrar == null)
            registrar = accountID.getService();
        int port = accountID.getAccountPropertyInt("SERVER_PORT", 5060);
        String transport = accountID.getAccountPropertyString(
            ProtocolProviderFactory.PREFERRED_TRANSPORT, ListeningPoint.UDP).toUpperCase();
        registrarConnection = new SipRegistrarConnection(registrar, port, transport, this);
        // Registering the registrar connection as the REGISTER processor routes REGISTER responses
        // and timeouts to it through the dispatch methods below.
        registerMethodProcessor(Request.REGISTER, registrarConnection);
        connection = ProxyConnection.create(this);

        OperationSetBasicTelephonySipImpl telephony = new OperationSetBasicTelephonySipImpl(this);
        addSupportedOperationSet(OperationSetBasicTelephony.class, telephony);
        addSupportedOperationSet(OperationSetMessageWaiting.class,
                                 new OperationSetMessageWaitingSipImpl(this));
        addSupportedOperationSet(OperationSetCreditInfo.class,
                                 new OperationSetCreditInfoImpl(this));
        // The provider joins the set only after every earlier step succeeds; a
        // PeerUnavailableException leaves it out.
        instances.add(this);
        logger.info("Initialised SIP provider of " + accountID.getLoggableAccountID());
    }

    /**
     * @return whether 3GPP media security (3GPP media headers and audio SRTP) is on
     */
    public boolean is3GPPMediaSecurityEnabled()
    {
        ConfigurationService config = SipActivator.getConfigurationService();
        if (config == null || config.user() == null)
            return false;
        boolean media = config.user().getBoolean(PROP_3GPP_MEDIA, false);
        boolean srtp = config.user().getBoolean(PROP_AUDIO_SRTP, false);
        // Both flags must be on. A missing config service or user config counts as off.
        return media && srtp;
    }

    @Override
    public void register(SecurityAuthority authority)
        throws OperationFailedException
    {
        // With neither VoIP nor phone service enabled, register returns without starting the stack
        // or changing the registration state.
        if (!ConfigurationUtils.isVoIPEnabled() && !ConfigurationUtils.isPhoneServiceEnabled())
        {
            logger.info("Neither VoIP nor phone service, not registering");
            return;
        }
        // The authority goes to the security manager before the stack starts and any request is
        // sent.
        securityManager.setSecurityAuthority(authority);
        startStack();
        // A registrarless account is reported REGISTERED at once, and no REGISTER is sent.
        if (registrarConnection.isRegistrarless())
        {
            fireRegistrationStateChanged(getRegistrationState(), RegistrationState.REGISTERED,
                RegistrationStateChangeEvent.REASON_NOT_SPECIFIED, null);
            return;
        }
        registrarConnection.register();
    }

    private synchronized void startStack()
        throws OperationFailedException
    {
        // startStack is synchronized and returns early once a stack exists, so register and
        // getDefaultJainSipProvider together make at most one stack per provider.
        if (sipStack != null)
            return;
        // The local address is chosen by routing toward the proxy, so Via and Contact carry the
        // interface that reaches it.
        InetAddress local = localAddressTowards(connection);
        ConfigurationService config = SipActivator.getConfigurationService();
        int port = config == null ? 5060
            : config.global().getInt(PROP_SIP_PORT, 5060);
        InetSocketAddress proxy = connection.getAddress();
        sipStack = new SipStackSharing(this, local, port, proxy == null ? null
            : proxy.getAddress().getHostAddress() + ":" + proxy.getPort() + "/"
                + connection.getTransport());
    }

    private static InetAddress localAddressTowards(ProxyConnection connection)
    {
        try
        {
            // Connecting a UDP socket sends nothing; the OS only picks a route, and the socket's
            // source address is then read. If no proxy address is found or the source is the
            // wildcard address, the host's own address is used. Any exception falls back to
            // loopback.
            if (connection.getNextAddress() && connection.getAddress() != null)
            {
                try (DatagramSocket probe = new DatagramSocket())
                {
                    probe.connect(connection.getAddress());
                    InetAddress local = probe.getLocalAddress();
                    if (local != null && !local.isAnyLocalAddress())
                        return local;
                }
            }
            return InetAddress.getLocalHost();
        }
        catch (Exception e)
        {
            return InetAddress.getLoopbackAddress();
        }
    }

    @Override
    public void unregister()
        throws OperationFailedException
    {
        if (registrarConnection != null)
            registrarConnection.unregister();
    }

    @Override
    public RegistrationState getRegistrationState()
    {
        // Before initialize there is no registrar connection, so UNREGISTERED is reported.
        return registrarConnection == null ? RegistrationState.UNREGISTERED
            : registrarConnection.getRegistrationState();
    }

    @Override
    public String getProtocolName()
    {
        return ProtocolNames.SIP;
    }

    @Override
    public ProtocolIcon getProtocolIcon()
    {
        return null;
    }

    @Override
    public void shutdown()
    {
        logger.info("Shutting down SIP provider of "
            + (accountID == null ? null : accountID.getLoggableAccountID()));
        OperationSetBasicTelephonySipImpl telephony
            = (OperationSetBasicTelephonySipImpl) getOperationSet(OperationSetBasicTelephony.class);
        if (telephony != null)
            telephony.shutdown();
        OperationSetMessageWaitingSipImpl mwi
            = (OperationSetMessageWaitingSipImpl) getOperationSet(OperationSetMessageWaiting.class);
        if (mwi != null)
            mwi.shutdown();
        if (registrarConnection != null)
            registrarConnection.cancel();
        // An unregistration under way (as at quit) is let finish before the
        // stack stops.
        long end = System.currentTimeMillis() + 2000;
        // The loop polls every 50 ms for up to 2000 ms. An interrupt ends the wait early and
        // restores the thread's interrupt flag.
        while (RegistrationState.UNREGISTERING.equals(getRegistrationState())
            && System.currentTimeMillis() < end)
        {
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The field is cleared under the same lock startStack uses, so a later startStack call
        // builds a new stack.
        synchronized (this)
        {
            if (sipStack != null)
                sipStack.shutdown();
            sipStack = null;
        }
        instances.remove(this);
    }

    @Override
    public AccountID getAccountID()
    {
        return accountID;
    }

    @Override
    public boolean isSignalingTransportSecure()
    {
        // Reported secure only when the proxy connection's transport equals TLS, ignoring case.
        return ListeningPoint.TLS.equalsIgnoreCase(getDefaultTransport());
    }

    @Override
    public TransportProtocol getTransportProtocol()
    {
        return TransportProtocol.parse(getDefaultTransport());
    }

    @Override
    public boolean supportsStatus()
    {
        return false;
    }

    @Override
    public boolean useRegistrationForStatus()
    {
        return true;
    }

    @Override
    public boolean supportsReconnection()
    {
        return true;
    }

    /**
     * @return the transport requests are sent over
     */
    public String getDefaultTransport()
    {
        // UDP until initialize has made the proxy connection.
        return connection == null ? ListeningPoint.UDP : connection.getTransport();
    }

    public SipMessageFactory getMessageFactory()
    {
        return messageFactory;
    }

    public HeaderFactory getHeaderFactory()
    {
        return headerFactory;
    }

    public AddressFactory getAddressFactory()
    {
        return addressFactory;
    }

    public SipRegistrarConnection getRegistrarConnection()
    {
        return registrarConnection;
    }

    public SipSecurityManager getSipSecurityManager()
    {
        return securityManager;
    }

    public SecurityHeaderFactory getSecurityHeaderFactory()
    {
        return securityHeaderFactory;
    }

    /**
     * @return the SIP provider of the stack, started if need be
     */
    public SipProvider getDefaultJainSipProvider()
    {
        // Calling this starts the stack as a side effect; null comes back if the stack could not
        // start.
        try
        {
            startStack();
        }
        catch (OperationFailedException e)
        {
            logger.error("No SIP stack", e);
            return null;
        }
        // The field is read once into a local, so a concurrent shutdown that sets it to null
        // cannot strike between the check and the use.
        SipStackSharing stack = sipStack;
        return stack == null ? null : stack.getJainSipProvider();
    }

    /**
     * @return the address of record of the account (sip:user@domain)
     */
    public synchronized Address getOurSipAddress()
    {
        // The address is built once and cached, with the DISPLAY_NAME property as its display
        // name. A bad user ID is logged and leaves the cache null, so the parse is tried again on
        // the next call.
        if (ourAddress == null)
        {
            try
            {
                ourAddress = parseAddressString(accountID.getUserID());
                String displayName
                    = accountID.getAccountPropertyString(ProtocolProviderFactory.DISPLAY_NAME);
                if (displayName != null && !displayName.isEmpty())
                    ourAddress.setDisplayName(displayName);
            }
            catch (ParseException e)
            {
                logger.error("Bad user ID " + accountID.getUserID(), e);
            }
        }
        return ourAddress;
    }

    /**
     * @param address a SIP URI, user@domain, or a user or number (then at the
     * account's domain)
     * @return the address
     * @throws ParseException if it is not valid
     */
    public Address parseAddressString(String address)
        throws ParseException
    {
        String uri = address.trim();
        if (uri.isEmpty())
            throw new ParseException("Empty address", 0);
        if (!uri.startsWith("sip:") && !uri.startsWith("sips:") && !uri.startsWith("tel:"))
        {
            if (!uri.contains("@"))
            {
                String domain = accountID.getService();
                if (domain == null)
                    domain = registrarConnection.getRegistrarURI().getHost();
                uri = uri + "@" + domain;
            }
            uri = "sip:" + uri;
        }
        return addressFactory.createAddress(uri);
    }

    /**
     * @param destination where the request goes
     * @return the Via of a request sent over our listening point
     */
    public List<ViaHeader> getLocalViaHeaders(javax.sip.address.URI destination)
    {
        // On failure the error is logged and an empty list is returned, rather than an exception
        // being thrown.
        List<ViaHeader> vias = new ArrayList<>();
        try
        {
            ListeningPoint lp = getListeningPoint(destination);
            ViaHeader via = headerFactory.createViaHeader(
                lp.getIPAddress(), lp.getPort(), lp.getTransport(), null);
            // rport asks the far end to reply to the source port it saw, as RFC 3581 describes.
            via.setRPort();
            vias.add(via);
        }
        catch (ParseException | InvalidArgumentException e)
        {
            logger.error("Could not make a Via header", e);
        }
        return vias;
    }

    private ListeningPoint getListeningPoint(javax.sip.address.URI destination)
        throws ParseException
    {
        // Called for its side effect of starting the stack, so that the listening point exists.
        getDefaultJainSipProvider();
        // A transport parameter on a SIP destination wins over the connection's transport;
        // sip:x@host;transport=tcp picks TCP.
        String transport = destination instanceof SipURI
            && ((SipURI) destination).getTransportParam() != null
            ? ((SipURI) destination).getTransportParam() : getDefaultTransport();
        SipStackSharing stack = sipStack;
        if (stack == null)
            throw new ParseException("No SIP stack", 0);
        return stack.getListeningPoint(transport);
    }

    /**
     * @param destination where the request goes
     * @return our Contact for requests sent there
     */
    public ContactHeader getContactHeader(SipURI destination)
    {
        try
        {
            if (getOurSipAddress() == null)
                return null;
            ListeningPoint lp = getListeningPoint(destination);
            // The Contact keeps the user part of our address of record but points at our listening
            // point's IP, port and lower-case transport. The account's address must hold a SIP URI
            // for the cast to succeed.
            SipURI contactURI = addressFactory.createSipURI(
                ((SipURI) getOurSipAddress().getURI()).getUser(), lp.getIPAddress());
            contactURI.setPort(lp.getPort());
            contactURI.setTransportParam(lp.getTransport().toLowerCase());
            Address contactAddress = addressFactory.createAddress(contactURI);
            String displayName = getOurSipAddress().getDisplayName();
            if (displayName != null)
                contactAddress.setDisplayName(displayName);
            return headerFactory.createContactHeader(contactAddress);
        }
        catch (ParseException e)
        {
            logger.error("Could not make a Contact header", e);
            return null;
        }
    }

    public MaxForwardsHeader getMaxForwardsHeader()
        throws InvalidArgumentException
    {
        // 70 is the Max-Forwards value RFC 3261 recommends.
        return headerFactory.createMaxForwardsHeader(70);
    }

    /**
     * @return the User-Agent header of the program
     */
    public UserAgentHeader getSipCommUserAgentHeader()
    {
        try
        {
            // The version comes from a system property and defaults to 1.0; a parse failure
            // returns null.
            String version = System.getProperty("sip-communicator.version", "1.0");
            return headerFactory.createUserAgentHeader(
                Arrays.asList("Communicator/" + version, "(Java " + System.getProperty("java.version") + ")"));
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * Adds a processor of a method's requests and responses.
     */
    public void registerMethodProcessor(String method, MethodProcessor processor)
    {
        synchronized (methodProcessors)
        {
            // Processors of one method are kept in order of registration and are asked in that
            // order.
            methodProcessors.computeIfAbsent(method, k -> new ArrayList<>()).add(processor);
        }
    }

    private List<MethodProcessor> processorsOf(String method)
    {
        synchronized (methodProcessors)
        {
            List<MethodProcessor> processors = methodProcessors.get(method);
            // A copy is returned, so processors registered during dispatch don't disturb the
            // iteration. The lock is also released before any processor runs.
            return processors == null ? Collections.emptyList() : new ArrayList<>(processors);
        }
    }

    @Override
    public void processRequest(RequestEvent requestEvent)
    {
        Request request = requestEvent.getRequest();
        for (MethodProcessor processor : processorsOf(request.getMethod()))
        {
            // The first processor returning true claims the request and ends dispatch.
            if (processor.processRequest(requestEvent))
                return;
        }
        // ACK never gets a response in SIP, so an unclaimed ACK is dropped.
        if (Request.ACK.equals(request.getMethod()))
            return;
        // An unclaimed OPTIONS is answered 200 OK; any other unclaimed method gets 501 Not
        // Implemented.
        int status = Request.OPTIONS.equals(request.getMethod())
            ? Response.OK : Response.NOT_IMPLEMENTED;
        try
        {
            ServerTransaction transaction = requestEvent.getServerTransaction();
            // A request that arrived outside any transaction gets a new server transaction so a
            // response can be sent. Any failure along the way is only logged.
            if (transaction == null)
                transaction = getDefaultJainSipProvider().getNewServerTransaction(request);
            transaction.sendResponse(messageFactory.createResponse(status, request));
        }
        catch (Exception e)
        {
            logger.warn("Could not answer " + request.getMethod() + ": " + e.getMessage());
        }
    }

    @Override
    public void processResponse(ResponseEvent responseEvent)
    {
        // Responses are routed by the method in their CSeq header, since a response carries no
        // method of its own; a response without CSeq is dropped.
        CSeqHeader cseq = (CSeqHeader) responseEvent.getResponse().getHeader(CSeqHeader.NAME);
        if (cseq == null)
            return;
        for (MethodProcessor processor : processorsOf(cseq.getMethod()))
        {
            if (processor.processResponse(responseEvent))
                return;
        }
    }

    @Override
    public void processTimeout(TimeoutEvent timeoutEvent)
    {
        // Timeouts are routed by the method of the timed-out transaction's request, taken from the
        // server or client side as the event says.
        Transaction transaction = timeoutEvent.isServerTransaction()
            ? timeoutEvent.getServerTransaction() : timeoutEvent.getClientTransaction();
        if (transaction == null || transaction.getRequest() == null)
            return;
        for (MethodProcessor processor : processorsOf(transaction.getRequest().getMethod()))
        {
            if (processor.processTimeout(timeoutEvent))
                return;
        }
    }

    @Override
    public void processIOException(IOExceptionEvent exceptionEvent)
    {
        logger.warn("SIP I/O error towards " + exceptionEvent.getHost() + ":"
            + exceptionEvent.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event)
    {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event)
    {
    }
}
