/*
 * Stand-in for the far end of the program's SIP calls (another person's SIP
 * phone) and for the mailbox server that tells the program of voicemail. It
 * is not started by the program: run its main from the command line (see
 * stubs/kamailio/README.md) or make one in a test.
 */
package net.java.dalvinix.communicator.stubs.sip;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.sip.*;
import javax.sip.address.*;
import javax.sip.header.*;
import javax.sip.message.*;

/**
 * A SIP phone on JAIN-SIP that sends everything through the registrar/proxy
 * (kamailio): it registers with digest authentication, places, answers,
 * rejects, holds and hangs up calls, sends and receives RTP (G.711 silence
 * and RFC 4733 DTMF events), follows a blind transfer (REFER, RFC 3515), and
 * as a mailbox answers message-summary subscriptions and sends
 * message-summary NOTIFYs (RFC 3842), in a subscription or unsolicited.
 */
public class SipPhoneStandIn
    implements SipListener
{
    /** The states of a call. */
    public enum State
    {
        CALLING, ALERTING, INCOMING, CONNECTED, ENDED
    }

    private static final String TONES = "0123456789*#ABCD";

    /** The payload type this phone gives telephone-event. */
    private static final int EVENT_PT = 100;

    private static final String SUMMARY = "message-summary";

    /** With -Dstandin.trace, each SIP message and RTP event that comes is written out. */
    private static final boolean TRACE = System.getProperty("standin.trace") != null;

    private final String user;

    private final String password;

    private final String domain;

    private final String proxy;

    private final String ip;

    private SipStack stack;

    private SipProvider provider;

    private AddressFactory addresses;

    private HeaderFactory headers;

    private MessageFactory messages;

    private AuthenticationHelper auth;

    private int port;

    private long registerCSeq = 1;

    private CallIdHeader registerCallId;

    private volatile boolean registered;

    /** Renews the registration before the registrar's binding runs out. */
    private final Timer refresher = new Timer("standin-register-refresh", true);

    private TimerTask refresh;

    private volatile long autoAnswerMs = -1;

    private Consumer<String> log = line -> System.out.println(line);

    private final Map<String, Call> calls = new LinkedHashMap<>();

    private volatile Call current;

    /** Message-summary subscriptions: subscriber user to dialog. */
    private final Map<String, Dialog> subscriptions = new HashMap<>();

    private final Map<String, int[]> mailboxes = new HashMap<>();

    /**
     * @param user the user name of the account (e.g. "bob")
     * @param password its password
     * @param domain the SIP domain (e.g. "127.0.0.1")
     * @param proxyHost the registrar/proxy host
     * @param proxyPort its port
     */
    public SipPhoneStandIn(String user, String password, String domain,
                           String proxyHost, int proxyPort)
    {
        this(user, password, domain, proxyHost, proxyPort, "127.0.0.1");
    }

    /**
     * @param localIp the local address to listen on
     */
    public SipPhoneStandIn(String user, String password, String domain,
                           String proxyHost, int proxyPort, String localIp)
    {
        this.user = user;
        this.password = password;
        this.domain = domain;
        this.proxy = proxyHost + ":" + proxyPort + "/udp";
        this.ip = localIp;
    }

    /** Where the events are written (standard output by default). */
    public void setLog(Consumer<String> log)
    {
        this.log = log;
    }

    /**
     * Answers incoming calls by itself after a delay; -1 leaves them ringing.
     */
    public void setAutoAnswer(long delayMs)
    {
        this.autoAnswerMs = delayMs;
    }

    /**
     * Starts the SIP stack on a free UDP port.
     */
    public void start()
        throws Exception
    {
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName(ip)))
        {
            port = probe.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "standin-" + user + "-" + port);
        p.setProperty("javax.sip.OUTBOUND_PROXY", proxy);
        // The stack logs through the program's SIP logger (JAIN-SIP's own needs log4j).
        p.setProperty("gov.nist.javax.sip.STACK_LOGGER",
                      "net.java.dalvinix.communicator.impl.protocol.sip.SipLogger");
        p.setProperty("gov.nist.javax.sip.SERVER_LOGGER",
                      "net.java.dalvinix.communicator.impl.protocol.sip.SipLogger");
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        stack = factory.createSipStack(p);
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
        provider = stack.createSipProvider(stack.createListeningPoint(ip, port, "udp"));
        provider.addSipListener(this);
        auth = ((SipStackExt) stack).getAuthenticationHelper(
            (transaction, realm) -> new UserCredentials()
            {
                public String getUserName() { return user; }
                public String getPassword() { return password; }
                public String getSipDomain() { return domain; }
            }, headers);
        stack.start();
        log.accept("listening on " + ip + ":" + port + ", proxy " + proxy);
    }

    /** Unregisters, ends the calls and stops the stack. */
    public void stop()
    {
        refresher.cancel();
        for (Call call : callList())
            call.end("stopped");
        if (registered)
        {
            try
            {
                sendRegister(0);
                Thread.sleep(300);
            }
            catch (Exception e)
            {
                log.accept("unregister failed: " + e);
            }
        }
        stack.stop();
    }

    /**
     * Registers (600 s, or what the registrar grants), and renews the
     * registration halfway through each binding the registrar grants.
     */
    public void register()
        throws Exception
    {
        sendRegister(600);
    }

    /** Removes the registration. */
    public void unregister()
        throws Exception
    {
        sendRegister(0);
    }

    public boolean isRegistered()
    {
        return registered;
    }

    /** @return whether a user is subscribed to its message summary here */
    public synchronized boolean isSubscribed(String subscriber)
    {
        return subscriptions.containsKey(subscriber);
    }

    /** @return the latest call, or null */
    public Call getCurrentCall()
    {
        return current;
    }

    private synchronized List<Call> callList()
    {
        return new ArrayList<>(calls.values());
    }

    private Address aor(String name)
        throws ParseException
    {
        String uri = name.contains(":") ? name : "sip:" + (name.contains("@") ? name : name + "@" + domain);
        return addresses.createAddress(uri);
    }

    private ContactHeader contact()
        throws ParseException
    {
        SipURI uri = addresses.createSipURI(user, ip);
        uri.setPort(port);
        return headers.createContactHeader(addresses.createAddress(uri));
    }

    private Request newRequest(String method, URI requestUri, Address to, CallIdHeader callId,
                               long cseq)
        throws Exception
    {
        Request r = messages.createRequest(requestUri, method,
            callId == null ? provider.getNewCallId() : callId,
            headers.createCSeqHeader(cseq, method),
            headers.createFromHeader(aor(user), Long.toHexString(new Random().nextLong())),
            headers.createToHeader(to, null),
            new ArrayList<>(List.of(headers.createViaHeader(ip, port, "udp", null))),
            headers.createMaxForwardsHeader(70));
        r.setHeader(contact());
        return r;
    }

    private synchronized void sendRegister(int expires)
        throws Exception
    {
        if (refresh != null)
            refresh.cancel();
        refresh = null;
        if (registerCallId == null)
            registerCallId = provider.getNewCallId();
        Request r = newRequest(Request.REGISTER, addresses.createSipURI(null, domain), aor(user),
                               registerCallId, registerCSeq++);
        r.setHeader(headers.createExpiresHeader(expires));
        provider.getNewClientTransaction(r).sendRequest();
    }

    /**
     * Calls a user or address.
     *
     * @return the call
     */
    public Call call(String target)
        throws Exception
    {
        Address to = aor(target);
        Request invite = newRequest(Request.INVITE, to.getURI(), to, null, 1);
        Call call = new Call(invite, to);
        invite.setContent(call.sdp(null, true), headers.createContentTypeHeader("application", "sdp"));
        ClientTransaction t = provider.getNewClientTransaction(invite);
        call.outgoing = t;
        call.dialog = t.getDialog();
        call.state = State.CALLING;
        t.sendRequest();
        log.accept("calling " + to.getURI());
        return call;
    }

    /** Answers the ringing call. */
    public void answer()
        throws Exception
    {
        Call call = current;
        if (call != null)
            call.answer();
    }

    /** Rejects the ringing call (486 Busy Here). */
    public void reject()
        throws Exception
    {
        Call call = current;
        if (call != null && call.state == State.INCOMING)
        {
            call.incoming.sendResponse(response(Response.BUSY_HERE, call.incoming.getRequest()));
            call.end("rejected");
        }
    }

    /** Hangs up the current call (BYE, or CANCEL while it rings there). */
    public void hangup()
        throws Exception
    {
        Call call = current;
        if (call != null)
            call.hangup();
    }

    /**
     * Sends a message-summary NOTIFY to a user: in that user's subscription
     * if there is one, else unsolicited.
     */
    public void sendMessageSummary(String target, int newMessages, int oldMessages)
        throws Exception
    {
        Dialog dialog;
        synchronized (this)
        {
            mailboxes.put(target, new int[] {newMessages, oldMessages});
            dialog = subscriptions.get(target);
        }
        Request notify;
        if (dialog != null)
        {
            notify = dialog.createRequest(Request.NOTIFY);
            notify.setHeader(headers.createSubscriptionStateHeader("active;expires=600"));
        }
        else
        {
            Address to = aor(target);
            notify = newRequest(Request.NOTIFY, to.getURI(), to, null, 1);
            notify.setHeader(headers.createSubscriptionStateHeader("active"));
        }
        notify.setHeader(headers.createEventHeader(SUMMARY));
        notify.setContent(summary(target, newMessages, oldMessages),
                          headers.createContentTypeHeader("application", "simple-message-summary"));
        ClientTransaction t = provider.getNewClientTransaction(notify);
        if (dialog != null)
            dialog.sendRequest(t);
        else
            t.sendRequest();
        log.accept("message summary to " + target + ": " + newMessages + "/" + oldMessages
            + (dialog == null ? " (unsolicited)" : ""));
    }

    private String summary(String target, int newMessages, int oldMessages)
        throws ParseException
    {
        return "Messages-Waiting: " + (newMessages > 0 ? "yes" : "no") + "\r\n"
            + "Message-Account: " + aor(target).getURI() + "\r\n"
            + "Voice-Message: " + newMessages + "/" + oldMessages + "\r\n";
    }

    private Response response(int status, Request request)
        throws ParseException
    {
        Response r = messages.createResponse(status, request);
        ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
        if (status > 100 && to.getTag() == null)
        {
            CallIdHeader id = (CallIdHeader) request.getHeader(CallIdHeader.NAME);
            to.setTag(Integer.toHexString((id.getCallId() + user).hashCode() & 0x7fffffff));
        }
        if (status < 300)
            r.setHeader(contact());
        return r;
    }

    private synchronized Call callOf(Message message)
    {
        return calls.get(((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId());
    }

    @Override
    public void processRequest(RequestEvent event)
    {
        Request r = event.getRequest();
        String method = r.getMethod();
        if (TRACE)
            log.accept("<<< " + r);
        if (Request.ACK.equals(method))
            return;
        try
        {
            ServerTransaction t = event.getServerTransaction();
            if (t == null)
                t = provider.getNewServerTransaction(r);
            Call call = callOf(r);
            switch (method)
            {
            case Request.INVITE:
                if (call == null)
                    incomingCall(t);
                else
                    call.reInvite(t);
                break;
            case Request.BYE:
                t.sendResponse(response(Response.OK, r));
                if (call != null)
                    call.end("hung up by the far end");
                break;
            case Request.CANCEL:
                t.sendResponse(response(Response.OK, r));
                if (call != null && call.state == State.INCOMING)
                {
                    call.incoming.sendResponse(
                        response(Response.REQUEST_TERMINATED, call.incoming.getRequest()));
                    call.end("cancelled by the far end");
                }
                break;
            case Request.REFER:
                if (call == null)
                    t.sendResponse(response(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, r));
                else
                    call.refer(t);
                break;
            case Request.SUBSCRIBE:
                subscribe(t);
                break;
            default:
                t.sendResponse(response(Request.NOTIFY.equals(method) || Request.OPTIONS.equals(method)
                    ? Response.OK : Response.NOT_IMPLEMENTED, r));
            }
        }
        catch (Exception e)
        {
            log.accept("could not handle " + method + ": " + e);
        }
    }

    private void incomingCall(ServerTransaction t)
        throws Exception
    {
        Request invite = t.getRequest();
        Address from = ((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress();
        Call call = new Call(invite, from);
        call.incoming = t;
        if (call.remote(new String(invite.getRawContent() == null ? new byte[0]
            : invite.getRawContent(), StandardCharsets.UTF_8)) == null)
        {
            t.sendResponse(response(Response.NOT_ACCEPTABLE_HERE, invite));
            call.end("no audio in common");
            return;
        }
        call.state = State.INCOMING;
        t.sendResponse(response(Response.RINGING, invite));
        call.dialog = t.getDialog();
        log.accept("incoming call from " + from.getURI());
        long delay = autoAnswerMs;
        if (delay >= 0)
        {
            new Thread(() ->
            {
                try
                {
                    Thread.sleep(delay);
                    call.answer();
                }
                catch (Exception e)
                {
                    log.accept("could not answer: " + e);
                }
            }, "standin answer").start();
        }
    }

    private void subscribe(ServerTransaction t)
        throws Exception
    {
        Request r = t.getRequest();
        EventHeader event = (EventHeader) r.getHeader(EventHeader.NAME);
        if (event == null || !SUMMARY.equalsIgnoreCase(event.getEventType()))
        {
            t.sendResponse(response(Response.BAD_EVENT, r));
            return;
        }
        ExpiresHeader expiresHeader = (ExpiresHeader) r.getHeader(ExpiresHeader.NAME);
        int expires = expiresHeader == null ? 600 : Math.min(expiresHeader.getExpires(), 600);
        Response ok = response(Response.OK, r);
        ok.setHeader(headers.createExpiresHeader(expires));
        t.sendResponse(ok);
        String subscriber = ((SipURI) ((FromHeader) r.getHeader(FromHeader.NAME))
            .getAddress().getURI()).getUser();
        Dialog dialog = t.getDialog();
        int[] counts;
        synchronized (this)
        {
            if (expires > 0)
                subscriptions.put(subscriber, dialog);
            else
                subscriptions.remove(subscriber);
            counts = mailboxes.getOrDefault(subscriber, new int[] {0, 0});
        }
        Request notify = dialog.createRequest(Request.NOTIFY);
        notify.setHeader(headers.createEventHeader(SUMMARY));
        notify.setHeader(headers.createSubscriptionStateHeader(expires > 0
            ? "active;expires=" + expires : "terminated;reason=timeout"));
        notify.setContent(summary(subscriber, counts[0], counts[1]),
                          headers.createContentTypeHeader("application", "simple-message-summary"));
        dialog.sendRequest(provider.getNewClientTransaction(notify));
        log.accept((expires > 0 ? "subscribed: " : "unsubscribed: ") + subscriber);
    }

    @Override
    public void processResponse(ResponseEvent event)
    {
        Response r = event.getResponse();
        int status = r.getStatusCode();
        if (TRACE)
            log.accept("<<< " + r);
        String method = ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getMethod();
        try
        {
            if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED)
                && event.getClientTransaction() != null)
            {
                ClientTransaction retry = auth.handleChallenge(r, event.getClientTransaction(),
                                                               provider, 5);
                if (Request.REGISTER.equals(method))
                    registerCSeq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME))
                        .getSeqNumber() + 1;
                Call call = callOf(r);
                if (call != null && Request.INVITE.equals(method))
                {
                    call.outgoing = retry;
                    call.dialog = retry.getDialog();
                }
                retry.sendRequest();
                return;
            }
            if (Request.REGISTER.equals(method))
            {
                int granted = grantedExpiry(r);
                registered = status / 100 == 2 && granted > 0;
                log.accept(status / 100 == 2 ? (registered ? "registered for " + granted + " s"
                                                           : "unregistered")
                    : "registration failed: " + status + " " + r.getReasonPhrase());
                if (registered && ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()
                    == registerCSeq - 1)
                    scheduleRefresh(granted);
            }
            else if (Request.INVITE.equals(method))
            {
                Call call = callOf(r);
                if (call != null)
                    call.inviteResponse(event);
            }
        }
        catch (Exception e)
        {
            log.accept("could not handle " + status + " to " + method + ": " + e);
        }
    }

    /**
     * @return the seconds the registrar keeps this phone's own binding, as the
     * REGISTER's answer lists it (other phones' bindings of the same user
     * are listed too), or 0 where it has none
     */
    private int grantedExpiry(Response r)
    {
        ExpiresHeader expires = (ExpiresHeader) r.getHeader(ExpiresHeader.NAME);
        ListIterator<?> contacts = r.getHeaders(ContactHeader.NAME);
        if (contacts == null || !contacts.hasNext())
            return expires == null ? 0 : Math.max(expires.getExpires(), 0);
        while (contacts.hasNext())
        {
            ContactHeader contact = (ContactHeader) contacts.next();
            if (contact.getAddress().getURI() instanceof SipURI)
            {
                SipURI uri = (SipURI) contact.getAddress().getURI();
                if (ip.equals(uri.getHost()) && uri.getPort() == port)
                    return contact.getExpires() >= 0 ? contact.getExpires()
                        : expires == null ? 0 : Math.max(expires.getExpires(), 0);
            }
        }
        return 0;
    }

    /** Sends the next REGISTER halfway through a binding of that many seconds. */
    private synchronized void scheduleRefresh(int seconds)
    {
        if (refresh != null)
            refresh.cancel();
        refresh = new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    sendRegister(600);
                }
                catch (Exception e)
                {
                    log.accept("registration refresh failed: " + e);
                }
            }
        };
        try
        {
            refresher.schedule(refresh, Math.max(500L, seconds * 500L));
        }
        catch (IllegalStateException stopped)
        {
            refresh = null;
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event)
    {
        Transaction t = event.isServerTransaction() ? event.getServerTransaction()
                                                    : event.getClientTransaction();
        if (t == null)
            return;
        if (Request.REGISTER.equals(t.getRequest().getMethod()))
        {
            registered = false;
            log.accept("registration failed: no answer");
        }
        Call call = callOf(t.getRequest());
        if (call != null && Request.INVITE.equals(t.getRequest().getMethod())
            && call.state != State.CONNECTED)
            call.end("no answer");
    }

    @Override
    public void processIOException(IOExceptionEvent event)
    {
        log.accept("I/O error towards " + event.getHost() + ":" + event.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event)
    {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event)
    {
    }

    /**
     * One call: its dialog, state and RTP session.
     */
    public class Call
    {
        private final String callId;

        private final Address peer;

        private final DatagramSocket rtp;

        private final long ssrc = new Random().nextInt() & 0xffffffffL;

        private ServerTransaction incoming;

        private ClientTransaction outgoing;

        private Dialog dialog;

        private volatile State state;

        private volatile InetSocketAddress target;

        private volatile int audioPt;

        private volatile int farEventPt = -1;

        private volatile boolean heldByFarEnd;

        private volatile boolean holding;

        private volatile boolean hearingSilence;

        private volatile String endReason;

        private String answerSdp;

        private Call transferor;

        private final AtomicLong packetsReceived = new AtomicLong();

        private final StringBuffer digits = new StringBuffer();

        private final StringBuffer digitsToSend = new StringBuffer();

        private long sdpVersion = 1;

        Call(Request invite, Address peer)
            throws SocketException, UnknownHostException
        {
            this.callId = ((CallIdHeader) invite.getHeader(CallIdHeader.NAME)).getCallId();
            this.peer = peer;
            this.rtp = new DatagramSocket(0, InetAddress.getByName(ip));
            synchronized (SipPhoneStandIn.this)
            {
                calls.put(callId, this);
            }
            current = this;
        }

        public State getState()
        {
            return state;
        }

        /** @return the far end's address */
        public String getPeer()
        {
            return peer.getURI().toString();
        }

        /** @return whether the far end has put this call on hold */
        public boolean isHeldByFarEnd()
        {
            return heldByFarEnd;
        }

        /** @return why the call ended, or null */
        public String getEndReason()
        {
            return endReason;
        }

        /** @return whether the last audio packet received was silence */
        public boolean isHearingSilence()
        {
            return hearingSilence;
        }

        /** @return the DTMF tones received so far */
        public String getReceivedDigits()
        {
            return digits.toString();
        }

        /** @return the RTP packets received so far */
        public long getPacketsReceived()
        {
            return packetsReceived.get();
        }

        /** Sends DTMF tones (RFC 4733 events), one after the other. */
        public void sendDtmf(String tones)
        {
            digitsToSend.append(tones.toUpperCase(Locale.ROOT));
        }

        /**
         * Writes our SDP: an offer of PCMU, PCMA and telephone-event, or the
         * answer with the agreed audio format.
         */
        String sdp(String farDirection, boolean offer)
        {
            String direction = holding ? "sendonly" : "sendrecv";
            if ("sendonly".equals(farDirection))
                direction = holding ? "inactive" : "recvonly";
            else if ("inactive".equals(farDirection))
                direction = "inactive";
            String formats = offer ? "0 8 " + EVENT_PT
                : audioPt + (farEventPt >= 0 ? " " + farEventPt : "");
            StringBuilder sdp = new StringBuilder()
                .append("v=0\r\no=- ").append(ssrc).append(' ').append(sdpVersion++)
                .append(" IN IP4 ").append(ip).append("\r\ns=-\r\nc=IN IP4 ").append(ip)
                .append("\r\nt=0 0\r\nm=audio ").append(rtp.getLocalPort())
                .append(" RTP/AVP ").append(formats).append("\r\n");
            if (offer || audioPt == 0)
                sdp.append("a=rtpmap:0 PCMU/8000\r\n");
            if (offer || audioPt == 8)
                sdp.append("a=rtpmap:8 PCMA/8000\r\n");
            int eventPt = offer ? EVENT_PT : farEventPt;
            if (eventPt >= 0)
                sdp.append("a=rtpmap:").append(eventPt).append(" telephone-event/8000\r\na=fmtp:")
                    .append(eventPt).append(" 0-15\r\n");
            return sdp.append("a=").append(direction).append("\r\n").toString();
        }

        /**
         * Reads the far end's SDP: where to send, the formats, and whether it
         * holds the call.
         *
         * @return its direction, or null if it offers no audio format here
         */
        String remote(String sdp)
        {
            String address = null;
            int mediaPort = -1;
            String direction = "sendrecv";
            List<Integer> pts = new ArrayList<>();
            Map<Integer, String> rtpmap = new HashMap<>();
            for (String line : sdp.split("\r?\n"))
            {
                if (line.startsWith("c=IN IP4 "))
                    address = line.substring(9).trim();
                else if (line.startsWith("m=audio "))
                {
                    String[] m = line.trim().split(" ");
                    mediaPort = Integer.parseInt(m[1]);
                    for (int i = 3; i < m.length; i++)
                        pts.add(Integer.parseInt(m[i]));
                }
                else if (line.startsWith("a=rtpmap:"))
                {
                    String[] a = line.substring(9).trim().split(" ", 2);
                    rtpmap.put(Integer.parseInt(a[0]), a[1].toLowerCase(Locale.ROOT));
                }
                else if (line.matches("a=(sendonly|recvonly|inactive|sendrecv)\\s*"))
                    direction = line.substring(2).trim();
            }
            int audio = -1;
            farEventPt = -1;
            for (int pt : pts)
            {
                // Unlike a phone with a wider set of codecs, only G.711 counts as audio here. A
                // payload type with no rtpmap line is taken as PCMU only when it is 0 and as PCMA
                // only when it is 8, and the first of the two in the m= line's order wins. Any
                // other audio format is passed over, so an offer of none of them makes this method
                // return null.
                String name = rtpmap.getOrDefault(pt, pt == 0 ? "pcmu/8000" : pt == 8 ? "pcma/8000" : "");
                if (audio < 0 && (name.startsWith("pcmu/") || name.startsWith("pcma/")))
                    audio = name.startsWith("pcmu/") ? 0 : 8;
                else if (name.startsWith("telephone-event/"))
                    farEventPt = pt;
            }
            if (audio < 0 || address == null)
                return null;
            audioPt = audio;
            if (mediaPort == 0)
                direction = "inactive";
            target = new InetSocketAddress(address, mediaPort);
            heldByFarEnd = direction.equals("sendonly") || direction.equals("inactive");
            return direction;
        }

        void answer()
            throws Exception
        {
            if (state != State.INCOMING)
                return;
            Request invite = incoming.getRequest();
            String direction = remote(new String(invite.getRawContent(), StandardCharsets.UTF_8));
            Response ok = response(Response.OK, invite);
            ok.setContent(sdp(direction, false), headers.createContentTypeHeader("application", "sdp"));
            incoming.sendResponse(ok);
            dialog = incoming.getDialog();
            connected();
        }

        /**
         * The call is connected: its RTP starts, once (a 2xx may come again
         * before our ACK reaches the far end).
         */
        private synchronized void connected()
        {
            boolean first = state != State.CONNECTED;
            state = State.CONNECTED;
            if (!first)
                return;
            log.accept("connected with " + getPeer());
            Thread receiver = new Thread(this::receive, "standin RTP in");
            receiver.setDaemon(true);
            receiver.start();
            Thread sender = new Thread(this::send, "standin RTP out");
            sender.setDaemon(true);
            sender.start();
        }

        void inviteResponse(ResponseEvent event)
            throws Exception
        {
            Response r = event.getResponse();
            int status = r.getStatusCode();
            if (status == Response.RINGING || status == Response.SESSION_PROGRESS)
            {
                if (state == State.CALLING)
                {
                    state = State.ALERTING;
                    log.accept("ringing at " + getPeer());
                }
            }
            else if (status / 100 == 2)
            {
                Dialog d = event.getDialog();
                long cseq = ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber();
                d.sendAck(d.createAck(cseq));
                if (state == State.ENDED)
                    return;
                dialog = d;
                if (r.getRawContent() != null)
                    remote(new String(r.getRawContent(), StandardCharsets.UTF_8));
                connected();
                if (transferor != null)
                    transferor.notifyRefer("SIP/2.0 200 OK", true);
            }
            else if (status == Response.REQUEST_PENDING && state == State.CONNECTED)
            {
                // Glare (RFC 3261 14.1): the far end's own re-INVITE was still pending, so
                // this one is sent again after a short wait.
                log.accept("re-INVITE crossed one from " + getPeer() + ", retrying");
                Thread retry = new Thread(() ->
                {
                    try
                    {
                        Thread.sleep(200 + (long) (Math.random() * 1800));
                        hold(holding);
                    }
                    catch (Exception e)
                    {
                        log.accept("could not retry the re-INVITE: " + e);
                    }
                });
                retry.setDaemon(true);
                retry.start();
            }
            else if (status >= 300)
            {
                if (transferor != null)
                    transferor.notifyRefer("SIP/2.0 " + status + " " + r.getReasonPhrase(), true);
                if (state != State.CONNECTED)
                    end(status + " " + r.getReasonPhrase());
            }
        }

        void reInvite(ServerTransaction t)
            throws Exception
        {
            Request r = t.getRequest();
            boolean wasHeld = heldByFarEnd;
            String direction = r.getRawContent() == null ? null
                : remote(new String(r.getRawContent(), StandardCharsets.UTF_8));
            Response ok = response(direction == null ? Response.NOT_ACCEPTABLE_HERE : Response.OK, r);
            if (direction != null)
                ok.setContent(sdp(direction, false), headers.createContentTypeHeader("application", "sdp"));
            t.sendResponse(ok);
            if (wasHeld != heldByFarEnd)
                log.accept(heldByFarEnd ? "held by " + getPeer() : "resumed by " + getPeer());
        }

        /** Puts the call on hold or takes it off (re-INVITE). */
        public void hold(boolean hold)
            throws Exception
        {
            holding = hold;
            Request reInvite = dialog.createRequest(Request.INVITE);
            reInvite.setContent(sdp(null, true), headers.createContentTypeHeader("application", "sdp"));
            dialog.sendRequest(provider.getNewClientTransaction(reInvite));
            log.accept(hold ? "holding " + getPeer() : "resuming " + getPeer());
        }

        void hangup()
            throws Exception
        {
            if (state == State.INCOMING)
            {
                reject();
                return;
            }
            if (state == State.CALLING || state == State.ALERTING)
            {
                provider.getNewClientTransaction(outgoing.createCancel()).sendRequest();
            }
            else if (state == State.CONNECTED)
            {
                dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
            }
            end("hung up");
        }

        /** Follows a blind transfer: accepts it and calls the target. */
        void refer(ServerTransaction t)
            throws Exception
        {
            Request r = t.getRequest();
            ReferToHeader referTo = (ReferToHeader) r.getHeader(ReferToHeader.NAME);
            if (referTo == null)
            {
                t.sendResponse(response(Response.BAD_REQUEST, r));
                return;
            }
            t.sendResponse(response(Response.ACCEPTED, r));
            log.accept("transferred by " + getPeer() + " to " + referTo.getAddress().getURI());
            notifyRefer("SIP/2.0 100 Trying", false);
            Call next = call(referTo.getAddress().getURI().toString());
            next.transferor = this;
        }

        void notifyRefer(String statusLine, boolean last)
            throws Exception
        {
            if (dialog == null || dialog.getState() == DialogState.TERMINATED)
                return;
            Request notify = dialog.createRequest(Request.NOTIFY);
            notify.setHeader(headers.createEventHeader("refer"));
            notify.setHeader(headers.createSubscriptionStateHeader(
                last ? "terminated;reason=noresource" : "active;expires=60"));
            notify.setContent(statusLine + "\r\n",
                              headers.createContentTypeHeader("message", "sipfrag"));
            dialog.sendRequest(provider.getNewClientTransaction(notify));
        }

        synchronized void end(String reason)
        {
            if (state == State.ENDED)
                return;
            endReason = reason;
            state = State.ENDED;
            rtp.close();
            log.accept("call with " + getPeer() + " ended: " + reason);
        }

        private void receive()
        {
            byte[] buf = new byte[2048];
            long lastEventTimestamp = -1;
            while (state == State.CONNECTED)
            {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try
                {
                    rtp.receive(p);
                }
                catch (IOException e)
                {
                    return;
                }
                if (p.getLength() < 12)
                    continue;
                packetsReceived.incrementAndGet();
                int pt = buf[1] & 0x7f;
                long timestamp = ((buf[4] & 0xffL) << 24) | ((buf[5] & 0xff) << 16)
                    | ((buf[6] & 0xff) << 8) | (buf[7] & 0xff);
                if (TRACE && pt != audioPt)
                    log.accept("<<< RTP payload type " + pt + ", timestamp " + timestamp);
                if (pt == audioPt)
                {
                    boolean silent = true;
                    for (int i = 12; i < p.getLength(); i++)
                        silent &= buf[i] == (audioPt == 0 ? (byte) 0xff : (byte) 0xd5);
                    hearingSilence = silent;
                }
                else if ((pt == EVENT_PT || pt == farEventPt) && p.getLength() >= 16
                    && (buf[13] & 0x80) != 0 && timestamp != lastEventTimestamp)
                {
                    lastEventTimestamp = timestamp;
                    int code = buf[12] & 0xff;
                    if (code < TONES.length())
                    {
                        digits.append(TONES.charAt(code));
                        log.accept("DTMF " + TONES.charAt(code) + " from " + getPeer());
                    }
                }
            }
        }

        private void send()
        {
            int seq = new Random().nextInt(0x10000);
            long timestamp = new Random().nextInt() & 0xffffffffL;
            long next = System.nanoTime();
            int eventFrames = 0;
            int gapFrames = 0;
            while (state == State.CONNECTED)
            {
                InetSocketAddress to = target;
                if (to != null && !holding && !heldByFarEnd)
                {
                    try
                    {
                        if (eventFrames == 0 && gapFrames == 0 && digitsToSend.length() > 0
                            && farEventPt >= 0)
                            eventFrames = 1;
                        if (eventFrames > 0)
                        {
                            int code = TONES.indexOf(digitsToSend.charAt(0));
                            boolean end = eventFrames >= 5;
                            int duration = eventFrames * 160;
                            for (int i = 0; i < (end ? 3 : 1); i++)
                                rtpOut(to, seq++, farEventPt, eventFrames == 1, timestamp,
                                       new byte[] {(byte) code, (byte) ((end ? 0x80 : 0) | 10),
                                                   (byte) (duration >> 8), (byte) duration});
                            eventFrames++;
                            if (end)
                            {
                                digitsToSend.deleteCharAt(0);
                                eventFrames = 0;
                                gapFrames = 3;
                                timestamp += duration;
                            }
                        }
                        else
                        {
                            // Where a real phone would send its microphone's sound, each 20 ms
                            // tick here sends the same 160-byte frame of the silence byte. That
                            // frame is 160 samples at 8000 Hz, which is why the timestamp then
                            // moves on by 160.
                            byte[] silence = new byte[160];
                            Arrays.fill(silence, audioPt == 0 ? (byte) 0xff : (byte) 0xd5);
                            rtpOut(to, seq++, audioPt, false, timestamp, silence);
                            timestamp += 160;
                            if (gapFrames > 0)
                                gapFrames--;
                        }
                    }
                    catch (IOException e)
                    {
                        return;
                    }
                }
                next += 20_000_000L;
                long sleep = next - System.nanoTime();
                try
                {
                    if (sleep > 0)
                        Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }

        private void rtpOut(InetSocketAddress to, int seq, int pt, boolean marker, long timestamp,
                            byte[] payload)
            throws IOException
        {
            byte[] p = new byte[12 + payload.length];
            p[0] = (byte) 0x80;
            p[1] = (byte) ((marker ? 0x80 : 0) | pt);
            p[2] = (byte) (seq >> 8);
            p[3] = (byte) seq;
            for (int i = 0; i < 4; i++)
            {
                p[4 + i] = (byte) (timestamp >> (24 - 8 * i));
                p[8 + i] = (byte) (ssrc >> (24 - 8 * i));
            }
            System.arraycopy(payload, 0, p, 12, payload.length);
            rtp.send(new DatagramPacket(p, p.length, to));
        }
    }

    /**
     * Runs a phone from the command line, reading commands from standard input:
     * call USER, answer, reject, hangup, hold, resume, dtmf TONES,
     * mwi USER NEW OLD, status, quit.
     *
     * Arguments: --user U --password P [--domain D] [--proxy HOST:PORT]
     * [--auto-answer MS]
     */
    public static void main(String[] args)
        throws Exception
    {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2)
            opts.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        String[] proxy = opts.getOrDefault("proxy", "127.0.0.1:5060").split(":");
        SipPhoneStandIn phone = new SipPhoneStandIn(opts.get("user"), opts.get("password"),
            opts.getOrDefault("domain", "127.0.0.1"), proxy[0], Integer.parseInt(proxy[1]));
        phone.setAutoAnswer(Long.parseLong(opts.getOrDefault("auto-answer", "-1")));
        phone.start();
        phone.register();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;)
        {
            String[] w = line.trim().split("\\s+");
            Call call = phone.getCurrentCall();
            try
            {
                switch (w[0])
                {
                case "call": phone.call(w[1]); break;
                case "answer": phone.answer(); break;
                case "reject": phone.reject(); break;
                case "hangup": phone.hangup(); break;
                case "hold": case "resume": call.hold(w[0].equals("hold")); break;
                case "dtmf": call.sendDtmf(w[1]); break;
                case "mwi": phone.sendMessageSummary(w[1], Integer.parseInt(w[2]),
                                                     Integer.parseInt(w[3])); break;
                case "status":
                    System.out.println((phone.isRegistered() ? "registered" : "not registered")
                        + (call == null ? "" : "; call with " + call.getPeer() + " " + call.getState()
                            + (call.isHeldByFarEnd() ? " (held)" : "") + ", DTMF received \""
                            + call.getReceivedDigits() + "\", " + call.getPacketsReceived()
                            + " RTP packets received"));
                    break;
                case "quit": phone.stop(); System.exit(0); break;
                case "": break;
                default: System.out.println("unknown command: " + w[0]);
                }
            }
            catch (Exception e)
            {
                System.out.println(w[0] + " failed: " + e);
            }
        }
        phone.stop();
        // JAIN-SIP's event scanner thread outlives the stopped stack and would keep the JVM up.
        System.exit(0);
    }
}
