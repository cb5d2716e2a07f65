/*
 * Drives the chat-based meeting invites end to end against one running program shared by three
 * tests, which run in name order. setUp builds a registered XMPP provider whose messaging mock
 * checks and strips PREFIX from each outgoing body and records the recipient and JSON in sSent.
 * Incoming messages are built by receive and passed straight to the handler the program registered
 * on sSpecial. awaitSent polls sSent, awaitDialog polls the visible windows by title, and texts
 * gathers a dialog's text. Tests that join a meeting end it and wait for its ID to clear, so the
 * next test starts with no meeting.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import static net.java.dalvinix.communicator.plugin.conference.zoom.MeetingJobsFixture.*;
import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.protocol.jabber.OperationSetSpecialMessagingJabberImpl;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * Inviting chat contacts to a meeting, and being invited, through the
 * hidden (special) chat messages: the program runs as in
 * {@link TestMeetingJobs}, with a chat account whose messages are recorded
 * (sent) and handed to the handler the meeting activator registered on the
 * XMPP provider's special-messaging operation set (received), in the
 * XMPP provider's format ({@code zoom.accession.metaswitch.com:<json>}).
 * The invitees answer with acks, accepts, rejects, or not at all; the
 * invites to us are accepted or declined in the invite window.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TestMeetingInviteJobs
{
    /**
     * The local user's address: the account address, the To of every received message, and the
     * From expected on invites we send.
     */
    private static final String ALICE = "alice@xmpp.test";

    /**
     * The mock asserts this prefix on every sent body and parses only the text after it as JSON.
     */
    private static final String PREFIX = "zoom.accession.metaswitch.com:";

    private static final MeetingJobsFixture sFixture = new MeetingJobsFixture();

    /**
     * A real operation set, not a mock, so the handler the program registers on it can be looked
     * up by type and called directly.
     */
    private static final OperationSetSpecialMessagingJabberImpl sSpecial =
        new OperationSetSpecialMessagingJabberImpl();

    /**
     * The hidden messages sent: the address each went to, and its JSON.
     */
    private static final List<Map.Entry<String, JSONObject>> sSent = new CopyOnWriteArrayList<>();

    /**
     * Display name to mocked meta contact; test1 invites every value, and the names feed
     * address().
     */
    private static final Map<String, MetaContact> sContacts = new HashMap<>();

    private static ConferenceServiceZoomImpl sService;

    @BeforeClass
    public static void setUp() throws Exception
    {
        AccountID account = mock(AccountID.class);
        when(account.getAccountAddress()).thenReturn(ALICE);
        when(account.getAccountUniqueID()).thenReturn("Jabber:" + ALICE);
        ProtocolProviderService provider = mock(ProtocolProviderService.class);
        when(provider.getProtocolName()).thenReturn(ProtocolNames.JABBER);
        when(provider.isRegistered()).thenReturn(true);
        when(provider.getAccountID()).thenReturn(account);
        when(provider.getRegistrationState()).thenReturn(RegistrationState.REGISTERED);
        OperationSetBasicInstantMessaging messaging = mock(OperationSetBasicInstantMessaging.class);
        // Argument 0 is the recipient contact and argument 2 the message; a body without PREFIX
        // throws an AssertionError into the sending code, otherwise the address and parsed JSON
        // are appended to sSent.
        doAnswer(invocation ->
        {
            Contact to = invocation.getArgument(0);
            String body = ((ImMessage) invocation.getArgument(2)).getContent();
            assertTrue(body, body.startsWith(PREFIX));
            sSent.add(new AbstractMap.SimpleEntry<>(
                to.getAddress(), new JSONObject(body.substring(PREFIX.length()))));
            return null;
        }).when(messaging).sendInstantMessage(any(), any(), any(), anyBoolean());
        when(provider.getOperationSet(OperationSetBasicInstantMessaging.class)).thenReturn(messaging);
        // The activator gets sSpecial through this stub and registers its handler on it.
        when(provider.getOperationSet(OperationSetSpecialMessaging.class)).thenReturn(sSpecial);

        for (String name : new String[] {"Bob", "Carol", "Dave"})
        {
            String address = name.toLowerCase() + "@xmpp.test";
            Contact contact = mock(Contact.class);
            when(contact.getAddress()).thenReturn(address);
            when(contact.getProtocolProvider()).thenReturn(provider);
            MetaContact metaContact = mock(MetaContact.class);
            when(metaContact.getIMContact()).thenReturn(contact);
            when(metaContact.getDisplayName()).thenReturn(name);
            // A lookup by one of these addresses and this account returns the named meta contact.
            when(sFixture.mContactList.findMetaContactByContact(address, "Jabber:" + ALICE))
                .thenReturn(metaContact);
            sContacts.put(name, metaContact);
        }

        // Set before start so the provider is already in place when the program starts.
        sFixture.mImProvider = provider;
        sService = (ConferenceServiceZoomImpl) sFixture.start(true);
        // Invites are shown once the user may act (licence accepted).
        sFixture.mConfig.user().setProperty(
            "net.java.dalvinix.communicator.plugin.eula.LATEST_EULA_ACCEPTED", true);
        // receive calls the registered handler directly, so setUp blocks until the activator has
        // registered it.
        waitFor(() -> sSpecial.getSpecialMessageHandler("zoom") != null);
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        sFixture.stop();
    }

    @Test
    public void test1InviteContactsToMeeting() throws Exception
    {
        // The test drives Swing dialogs, so a headless JVM skips it instead of failing it.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        List<String> rejections = new CopyOnWriteArrayList<>();
        sService.addConferenceFailureListener(new ConferenceService.ConferenceFailureListener()
        {
            @Override
            public void onInviteRejection(String from)
            {
                rejections.add(from);
            }

            @Override
            public void onInviteFailure(String from)
            {
            }
        });
        // The meeting has to exist in the client before it can be joined by ID.
        sFixture.mMeetingClient.openMeeting("900000011", 5, 1);
        sService.joinConference("900000011", null, null, null);
        waitFor(() -> sService.isConferenceJoined());

        // The contacts picked in the invite window are each sent a hidden invite.
        sService.mConf.inviteParticipants(new HashSet<>(sContacts.values()), null, null, false);
        // Each of the three contacts must get one Invite with Ack false, carrying the meeting ID,
        // our address and AutoAccept false.
        for (String name : sContacts.keySet())
        {
            JSONObject invite = awaitSent(address(name), "Invite", false);
            assertEquals("900000011", invite.getJSONObject("Payload").getString("ID"));
            assertEquals(ALICE, invite.getString("From"));
            assertFalse(invite.getBoolean("AutoAccept"));
        }

        // Bob's client acks, then he accepts and joins: each is acked back.
        receive("Invite", "Bob", true, "900000011", null);
        receive("Accept", "Bob", false, "900000011", null);
        awaitSent(address("Bob"), "Accept", true);
        receive("Joined", "Bob", false, "900000011", null);
        awaitSent(address("Bob"), "Joined", true);

        // Carol's client acks and she declines: acked, and the front end is told.
        receive("Invite", "Carol", true, "900000011", null);
        receive("Reject", "Carol", false, "900000011", false);
        awaitSent(address("Carol"), "Reject", true);
        waitFor(() -> rejections.contains(address("Carol")));

        // Dave's client never answers: after the ack time-out (30 s) the user is told who did
        // not get the invite.
        JDialog noResponse = awaitDialog(string("service.gui.conf.CONFERENCE_INVITE_FAILED"), 45);
        assertTrue(texts(noResponse).stream().anyMatch(text -> text.contains("Dave")));
        assertFalse(texts(noResponse).stream().anyMatch(text -> text.contains("Bob")));
        // The click runs on the event thread and invokeAndWait returns only once it has been
        // handled.
        SwingUtilities.invokeAndWait(() -> findButton(noResponse, string("service.gui.OK")).doClick());

        // Still in the meeting.
        assertTrue(sService.isConferenceJoined());
        // Both waits are needed: leaving is reported before the meeting ID is cleared.
        sService.endMeeting("900000011");
        waitFor(() -> !sService.isConferenceJoined());
        waitFor(() -> sService.getConfId().isEmpty());
    }

    @Test
    public void test2AcceptInvite() throws Exception
    {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        sFixture.mMeetingClient.openMeeting("900000012", 5, 1);
        // Clearing means awaitSent can only match messages sent during this test, not those left
        // from test1.
        sSent.clear();

        // Bob invites us: the invite is acked and the invite window shows him.
        receive("Invite", "Bob", false, "900000012", null);
        awaitSent(address("Bob"), "Invite", true);
        // The invite window is titled with the inviter's display name, so the wait is on "Bob".
        JDialog dialog = awaitDialog("Bob", 60);

        // Joining from the window tells Bob and joins his meeting in the client.
        SwingUtilities.invokeAndWait(() -> findButton(dialog, string("service.gui.ACCEPT")).doClick());
        // Ack false marks our own answer rather than a delivery ack.
        awaitSent(address("Bob"), "Accept", false);
        waitFor(() -> sService.isConferenceJoined());
        assertEquals("900000012", sService.getConfId());
        assertTrue(sFixture.mMeetingClient.getParticipants("900000012").contains("Alice"));
        assertFalse(dialog.isVisible());

        sService.endMeeting("900000012");
        waitFor(() -> !sService.isConferenceJoined());
        waitFor(() -> sService.getConfId().isEmpty());
    }

    @Test
    public void test3DeclineInvite() throws Exception
    {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        sFixture.mMeetingClient.openMeeting("900000013", 5, 1);
        sSent.clear();

        receive("Invite", "Carol", false, "900000013", null);
        awaitSent(address("Carol"), "Invite", true);
        JDialog dialog = awaitDialog("Carol", 60);

        // Declining tells Carol (not a time-out) and joins nothing.
        SwingUtilities.invokeAndWait(() -> findButton(dialog, string("service.gui.REJECT")).doClick());
        JSONObject reject = awaitSent(address("Carol"), "Reject", false);
        // Timeout false tells Carol that the user declined, rather than that the invite expired.
        assertFalse(reject.getBoolean("Timeout"));
        assertEquals("900000013", reject.getJSONObject("Payload").getString("ID"));
        waitFor(() -> !dialog.isVisible());
        assertFalse(sService.isConferenceJoined());
        assertFalse(sFixture.mMeetingClient.getParticipants("900000013").contains("Alice"));

        // Carol cancelling a later invite closes its window.
        receive("Invite", "Carol", false, "900000014", null);
        JDialog second = awaitDialog("Carol", 60);
        receive("Cancel", "Carol", false, "900000014", null);
        waitFor(() -> !second.isVisible());
    }

    private static String address(String name)
    {
        return name.toLowerCase() + "@xmpp.test";
    }

    private static String string(String key)
    {
        return ServiceUtils.getService(sFixture.mContext, ResourceManagementService.class)
            .getI18NString(key);
    }

    /**
     * A hidden message from a contact arrives, as the XMPP provider hands it
     * to the handler registered for its type.
     */
    private static void receive(String action, String from, boolean ack, String id, Boolean timeout)
    {
        // Every message carries Action, Ack, Payload.ID, To, From and Version "2"; Timeout is
        // added only when given, so null leaves the key out.
        JSONObject message = new JSONObject();
        message.put("Action", action);
        message.put("Ack", ack);
        message.put("Payload", new JSONObject().put("ID", id));
        message.put("To", ALICE);
        message.put("From", address(from));
        message.put("Version", "2");
        if (timeout != null)
        {
            message.put("Timeout", timeout);
        }
        // The JSON text goes in without PREFIX, unlike the bodies the mock receives on send.
        sSpecial.getSpecialMessageHandler("zoom").handleSpecialMessage(message.toString(), null);
    }

    private static JSONObject awaitSent(String to, String action, boolean ack) throws Exception
    {
        // A one-element array lets the lambda pass the match out, because locals it captures must
        // be effectively final.
        JSONObject[] found = new JSONObject[1];
        waitFor(() ->
        {
            for (Map.Entry<String, JSONObject> sent : sSent)
            {
                JSONObject json = sent.getValue();
                // A match needs the mock's recipient and the JSON's To to equal the address, plus
                // the same action and ack flag; the first match in send order is returned. sSent
                // is copy-on-write, so this loop reads a snapshot while the program's threads keep
                // appending.
                if (to.equals(sent.getKey()) && to.equals(json.getString("To"))
                    && action.equals(json.getString("Action")) && json.getBoolean("Ack") == ack)
                {
                    found[0] = json;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static JDialog awaitDialog(String title, int seconds) throws Exception
    {
        // For example, 45 seconds gives a deadline 45000 ms away, checked every 100 ms. The first
        // visible JDialog whose title matches exactly is returned.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end)
        {
            for (Window window : Window.getWindows())
            {
                if (window instanceof JDialog && window.isVisible()
                    && title.equals(((Dialog) window).getTitle()))
                {
                    return (JDialog) window;
                }
            }
            Thread.sleep(100);
        }
        // fail throws, so the return below is never reached.
        fail("No window " + title);
        return null;
    }

    private static List<String> texts(java.awt.Container container)
    {
        // A depth-first walk that collects the text of labels and text components and recurses
        // into every container, labels included, because JLabel is itself a Container.
        List<String> texts = new ArrayList<>();
        for (java.awt.Component component : container.getComponents())
        {
            if (component instanceof javax.swing.JLabel)
                texts.add(((javax.swing.JLabel) component).getText());
            else if (component instanceof javax.swing.text.JTextComponent)
                texts.add(((javax.swing.text.JTextComponent) component).getText());
            if (component instanceof java.awt.Container)
                texts.addAll(texts((java.awt.Container) component));
        }
        return texts;
    }
}
