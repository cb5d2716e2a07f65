package net.java.dalvinix.communicator.stubs.meeting;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the branded meeting client (the Zoom-based meeting app) and
 * the meeting cloud behind it, which the program drives through meeting URIs.
 *
 * It is reached through the program's meeting-client test hook
 * (net.java.dalvinix.communicator.ADFV_AMEET=true and ...ADFV_AMEET.PORT=port):
 * each request the program makes of the client, "meetingScheme:action?k=v",
 * arrives here as an HTTP GET of /action?k=v. The client answers as the real
 * one does, by opening URIs of the program's own scheme,
 * "desktopScheme://type?k=v", which are handed to the reply sink (in the
 * program: its ArgDelegationPeer, which passes each URI to the UriHandler
 * registered for the scheme).
 *
 * It keeps the client's state (running, who signed in with a token, the
 * meeting it is in, mute and computer audio, the options the program set)
 * and the cloud's meetings (host, participants, lock, capacity, dialled-out
 * phones, paired rooms), and answers each request from that state:
 * "request?Data=meetingState" gives meetingState; start needs a signed-in
 * user and starts the meeting as its host; join answers joinMeetingError with
 * Meeting_Not_Exist, Meeting_Locked or Meeting_Full as the meeting is, or
 * joins (with conferenceState?JoiningBeforeHost=true while the host is not
 * there); meetingCmd, dialOut, pairing and roomCallOut get their *Ret
 * replies; exit leaves the meeting and closes the client.
 *
 * Meetings run by other hosts are opened with {@link #openMeeting} (or GET
 * /control/open?id=..&capacity=..&participants=..), and locked with
 * {@link #setLocked} (or GET /control/lock?id=..&locked=true|false).
 */
public class MeetingClientStandIn
{
    /** A number the client can dial out to. */
    private static final String DIAL_OUT_NUMBER = "^\\+?[0-9]{3,15}$";

    /** A room system's pairing code: five digits. */
    private static final String PAIRING_CODE = "^[0-9]{5}$";

    /** An IPv4 address, of a room system to call out to. */
    private static final String ROOM_IP =
        "^((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])$";

    /** A meeting in the cloud. */
    private static class Meeting
    {
        final String id;
        final int capacity;
        String host;
        boolean hostPresent;
        boolean locked;
        final Set<String> participants = new HashSet<>();
        final Set<String> phones = new HashSet<>();
        final Set<String> rooms = new HashSet<>();

        Meeting(String id, int capacity)
        {
            this.id = id;
            this.capacity = capacity;
        }
    }

    private final int mPort;

    private final String mDesktopScheme;

    private final Consumer<String> mReplySink;

    private final int mDefaultCapacity;

    private final Map<String, Meeting> mMeetings = new HashMap<>();

    private final List<String> mRequests = new ArrayList<>();

    private final Map<String, String> mOptions = new LinkedHashMap<>();

    /** Replies are opened one at a time, in order, as the OS would. */
    private final ExecutorService mReplyThread = Executors.newSingleThreadExecutor(r ->
    {
        Thread thread = new Thread(r, "MeetingClientStandIn-replies");
        thread.setDaemon(true);
        return thread;
    });

    private HttpServer mServer;

    private boolean mRunning;

    /** The directory number signed in with a token; null if none. */
    private String mSignedIn;

    /** The meeting the client is in; null if none. */
    private Meeting mCurrent;

    /** The name the user is shown with in the current meeting. */
    private String mDisplayName;

    private boolean mMuted;

    private boolean mComputerAudio;

    /** The number being dialled out to; null if none. */
    private String mDialling;

    /**
     * @param port the port to listen on (0 for any free one)
     * @param desktopScheme the program's URI scheme, that replies are sent on
     * @param defaultCapacity how many people a meeting started here holds
     * @param replySink opens each reply URI (in the program: its
     * ArgDelegationPeer)
     */
    public MeetingClientStandIn(int port,
                                String desktopScheme,
                                int defaultCapacity,
                                Consumer<String> replySink)
    {
        mPort = port;
        mDesktopScheme = desktopScheme;
        mDefaultCapacity = defaultCapacity;
        mReplySink = replySink;
    }

    /**
     * Starts listening on 127.0.0.1.
     *
     * @throws IOException if the port can't be bound
     */
    public void start() throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop()
    {
        if (mServer != null)
        {
            mServer.stop(0);
        }
        mReplyThread.shutdownNow();
    }

    /**
     * @return the port it listens on
     */
    public int getPort()
    {
        return mServer.getAddress().getPort();
    }

    /**
     * Opens a meeting run by another host, who is in it.
     *
     * @param id the meeting's ID
     * @param capacity how many people it holds
     * @param participants how many are in it already (the host included)
     */
    public synchronized void openMeeting(String id, int capacity, int participants)
    {
        Meeting meeting = new Meeting(id, capacity);
        meeting.host = "host-" + id;
        meeting.hostPresent = true;
        for (int i = 0; i < participants; i++)
        {
            meeting.participants.add(i == 0 ? meeting.host : "participant-" + i);
        }
        mMeetings.put(id, meeting);
    }

    /**
     * The host locks or unlocks a meeting.
     */
    public synchronized void setLocked(String id, boolean locked)
    {
        mMeetings.get(id).locked = locked;
    }

    /**
     * @return the requests received, each as "action?query", in order
     */
    public synchronized List<String> getRequests()
    {
        return new ArrayList<>(mRequests);
    }

    /**
     * @return the ID of the meeting the client is in, or null
     */
    public synchronized String getCurrentMeeting()
    {
        return mCurrent == null ? null : mCurrent.id;
    }

    /**
     * @return the directory number signed in, or null
     */
    public synchronized String getSignedIn()
    {
        return mSignedIn;
    }

    /**
     * @return whether the client is running (it starts with the first
     * request, as the app is launched by its URI)
     */
    public synchronized boolean isRunning()
    {
        return mRunning;
    }

    /**
     * @return the options the program set with setConfigurationOptions
     */
    public synchronized Map<String, String> getOptions()
    {
        return new LinkedHashMap<>(mOptions);
    }

    /**
     * @param id a meeting's ID
     * @return who is in the meeting (the user by display name, phones by
     * number), empty if there is no such meeting
     */
    public synchronized Set<String> getParticipants(String id)
    {
        Meeting meeting = mMeetings.get(id);
        if (meeting == null)
        {
            return Collections.emptySet();
        }
        Set<String> all = new HashSet<>(meeting.participants);
        all.addAll(meeting.phones);
        all.addAll(meeting.rooms);
        return all;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String action = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query);
        synchronized (this)
        {
            if (action.startsWith("control/"))
            {
                // Another host opens or locks a meeting in the cloud.
                String id = params.get("id");
                if (action.equals("control/open") && id != null)
                {
                    openMeeting(id,
                                Integer.parseInt(params.getOrDefault("capacity", "100")),
                                Integer.parseInt(params.getOrDefault("participants", "1")));
                }
                else if (action.equals("control/lock") && mMeetings.containsKey(id))
                {
                    setLocked(id, !"false".equals(params.get("locked")));
                }
            }
            else
            {
                mRequests.add(action + (query == null ? "" : "?" + query));
                mRunning = true;
                onRequest(action, params);
            }
        }
        byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query)
    {
        Map<String, String> params = new HashMap<>();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8).toLowerCase(),
                           URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * Acts on one request, with the lock held.
     */
    private void onRequest(String action, Map<String, String> params)
    {
        switch (action)
        {
        case "request":
            if ("meetingState".equals(params.get("data")))
            {
                sendMeetingState();
            }
            break;
        case "authenticate":
            authenticate(params, action);
            break;
        case "start":
            if (authenticate(params, action))
            {
                start(params);
            }
            break;
        case "join":
            join(params);
            break;
        case "meetingCmd":
            meetingCommand(params.get("action"));
            break;
        case "dialOut":
            dialOut(params);
            break;
        case "pairing":
            pair(params);
            break;
        case "roomCallOut":
            roomCallOut(params);
            break;
        case "setConfigurationOptions":
            mOptions.putAll(params);
            break;
        case "exit":
            leave();
            mRunning = false;
            break;
        default:
            // display and the like only bring a screen of the client to the front.
            break;
        }
    }

    /**
     * Signs in with the token in the request, if there is one.
     *
     * @return whether a user is signed in
     */
    private boolean authenticate(Map<String, String> params, String action)
    {
        String token = params.get("encrypted");
        String dn = params.get("directorynumber");
        if (token != null && !token.isEmpty() && dn != null && !dn.isEmpty()
            && params.get("vanityurl") != null)
        {
            mSignedIn = dn;
        }
        else if (token != null || "start".equals(action))
        {
            reply("error", "ErrorType", "authenticationError", "action", action);
            return false;
        }
        return mSignedIn != null;
    }

    private void start(Map<String, String> params)
    {
        String id = params.get("id");
        if (id == null || id.isEmpty())
        {
            reply("error", "ErrorType", "No_Meeting_ID", "action", "start");
            return;
        }
        if (mCurrent != null && !mCurrent.id.equals(id))
        {
            reply("error", "ErrorType", "Already_In_A_Call", "action", "start");
            return;
        }
        Meeting meeting = mMeetings.computeIfAbsent(id, i -> new Meeting(i, mDefaultCapacity));
        meeting.host = mSignedIn;
        meeting.hostPresent = true;
        enter(meeting, params.get("displayname"));
        sendMeetingState();
    }

    private void join(Map<String, String> params)
    {
        String id = params.get("id");
        Meeting meeting = mMeetings.get(id);
        String reason = null;
        if (meeting == null)
        {
            reason = "Meeting_Not_Exist";
        }
        else if (meeting.locked)
        {
            reason = "Meeting_Locked";
        }
        else if (!meeting.participants.contains(params.get("displayname"))
                 && meeting.participants.size() + meeting.phones.size() >= meeting.capacity)
        {
            reason = "Meeting_Full";
        }

        if (reason != null)
        {
            reply("error", "ErrorType", "joinMeetingError", "Reason", reason, "action", "join");
            return;
        }
        if (mCurrent != null && mCurrent != meeting)
        {
            reply("error", "ErrorType", "Already_In_A_Call", "action", "join");
            return;
        }

        enter(meeting, params.get("displayname"));
        if (!meeting.hostPresent)
        {
            reply("conferenceState", "JoiningBeforeHost", "true", "id", meeting.id);
        }
        sendMeetingState();
    }

    private void enter(Meeting meeting, String displayName)
    {
        mCurrent = meeting;
        mDisplayName = displayName == null ? "user" : displayName;
        meeting.participants.add(mDisplayName);
        mMuted = false;
        mComputerAudio = !"false".equals(mOptions.get("connectaudioonjoin"));
    }

    /**
     * Leaves the current meeting; the meeting ends when its host leaves it.
     */
    private void leave()
    {
        if (mCurrent != null)
        {
            mCurrent.participants.remove(mDisplayName);
            if (mSignedIn != null && mSignedIn.equals(mCurrent.host))
            {
                mMeetings.remove(mCurrent.id);
            }
            mCurrent = null;
            mDialling = null;
        }
    }

    private void sendMeetingState()
    {
        if (mCurrent != null)
        {
            reply("meetingState", "InMeeting", "true", "id", mCurrent.id);
        }
        else
        {
            reply("meetingState", "InMeeting", "false");
        }
    }

    private void meetingCommand(String command)
    {
        if (mCurrent == null)
        {
            reply("error", "ErrorType", "Not_In_Meeting", "action", "meetingCmd");
            return;
        }
        switch (command == null ? "" : command)
        {
        case "muteAudio":
        case "unmuteAudio":
            mMuted = "muteAudio".equals(command);
            reply("meetingCmdRet", "action", command, "result", "success");
            reply("userState", "status", mMuted ? "voipMuted" : "voipUnmuted");
            break;
        case "leaveVoip":
            mComputerAudio = false;
            reply("meetingCmdRet", "action", command, "result", "success");
            reply("userState", "status", "audioNone");
            break;
        case "joinVoip":
            mComputerAudio = true;
            reply("meetingCmdRet", "action", command, "result", "success");
            reply("userState", "status", mMuted ? "voipMuted" : "voipUnmuted");
            break;
        case "leaveMeeting":
            reply("meetingCmdRet", "action", command, "result", "success");
            leave();
            sendMeetingState();
            break;
        default:
            reply("error", "ErrorType", "unknownRequest", "action", "meetingCmd");
        }
    }

    private void dialOut(Map<String, String> params)
    {
        String call = params.get("action");
        String number = params.get("number");
        if (mCurrent == null)
        {
            reply("error", "ErrorType", "DialOut_NotInMeeting", "action", "dialOut");
        }
        else if ("cancel".equals(call))
        {
            if (mDialling == null)
            {
                reply("error", "ErrorType", "DialOut_NoCallInProgress", "action", "dialOutCancel");
            }
            else
            {
                mDialling = null;
                reply("dialOutRet", "status", "start_cancel");
                reply("dialOutRet", "status", "call_canceled_success");
            }
        }
        else if (mDialling != null)
        {
            reply("error", "ErrorType", "DialOut_AnotherCallInProgress", "action", "dialOut");
        }
        else if (number == null || !number.matches(DIAL_OUT_NUMBER))
        {
            reply("error", "ErrorType", "badRequest", "action", "dialOut");
        }
        else if (mCurrent.participants.size() + mCurrent.phones.size() >= mCurrent.capacity)
        {
            reply("dialOutRet", "status", "other_fail");
        }
        else if (mCurrent.phones.contains(number))
        {
            reply("dialOutRet", "status", "busy");
        }
        else
        {
            reply("dialOutRet", "status", "calling");
            reply("dialOutRet", "status", "ringing");
            reply("dialOutRet", "status", "accept");
            mCurrent.phones.add(number);
            reply("dialOutRet", "status", "join_success");
        }
    }

    private void pair(Map<String, String> params)
    {
        Meeting meeting = mMeetings.get(params.get("id"));
        String code = params.get("pairingcode");
        String result;
        if (meeting == null)
        {
            result = "pairing_meeting_not_exist";
        }
        else if (code == null || !code.matches(PAIRING_CODE))
        {
            result = "pairing_invalid_pairingcode";
        }
        else if (mSignedIn == null || !mSignedIn.equals(params.get("directorynumber")))
        {
            result = "pairing_no_privilege";
        }
        else
        {
            meeting.rooms.add("room-" + code);
            result = "pairing_success";
        }
        reply("pairingRet", "result", result);
    }

    private void roomCallOut(Map<String, String> params)
    {
        String ip = params.get("roomip");
        if (mCurrent == null || ip == null || !ip.matches(ROOM_IP))
        {
            reply("calloutRet", "status", "callout_failed");
        }
        else
        {
            reply("calloutRet", "status", "callout_ring");
            mCurrent.rooms.add(ip);
            reply("calloutRet", "status", "callout_success");
        }
    }

    /**
     * Opens "desktopScheme://type?k=v&..." for the program.
     */
    private void reply(String type, String... keysAndValues)
    {
        StringBuilder uri = new StringBuilder(mDesktopScheme).append("://").append(type);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
        {
            uri.append(i == 0 ? '?' : '&')
               .append(keysAndValues[i]).append('=')
               .append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
        }
        String text = uri.toString();
        mReplyThread.execute(() -> mReplySink.accept(text));
    }

    /**
     * Runs the program with the stand-in in the same process, replies going
     * to the program's ArgDelegationPeer: the port is the program's
     * net.java.dalvinix.communicator.ADFV_AMEET.PORT, the desktop scheme its
     * plugin.conference.accessionmeeting.DESKTOP_URI_SCHEME (both system
     * properties); the arguments are the program's.
     *
     * @param args the program's arguments
     * @throws Exception if the stand-in or the program fails to start
     */
    public static void main(String[] args) throws Exception
    {
        int port = Integer.getInteger("net.java.dalvinix.communicator.ADFV_AMEET.PORT", 8095);
        String scheme = System.getProperty(
            "plugin.conference.accessionmeeting.DESKTOP_URI_SCHEME", "accession");
        MeetingClientStandIn standIn = new MeetingClientStandIn(port, scheme, 100, uri ->
        {
            net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer peer =
                net.java.dalvinix.communicator.plugin.conference.zoom.ZoomActivator
                    .getArgDelegationPeer();
            if (peer != null)
            {
                peer.handleUri(uri);
            }
        });
        standIn.start();
        System.out.println("Meeting client stand-in on http://127.0.0.1:" + standIn.getPort());
        net.java.dalvinix.communicator.launcher.SIPCommunicator.main(args);
    }
}
