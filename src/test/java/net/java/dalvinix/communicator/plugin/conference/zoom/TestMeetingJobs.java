package net.java.dalvinix.communicator.plugin.conference.zoom;

import static net.java.dalvinix.communicator.plugin.conference.zoom.MeetingJobsFixture.*;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorInfo;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotionType;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.resources.ResourceManagementService;
import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * The meeting jobs, through the program's activators, the CommPortal
 * stand-in and the meeting-client stand-in (see {@link MeetingJobsFixture}):
 * the program signs in to the meeting client; a meeting is started with an ID
 * from the CommPortal service indication; meetings are joined by ID, with the
 * client's "not exist", "locked" and "full" answers shown to the user; the
 * client is quit as at shutdown. The program's meeting service keeps its
 * state in statics, so one program runs for the whole class, the jobs in
 * turn.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TestMeetingJobs
{
    private static final MeetingJobsFixture sFixture = new MeetingJobsFixture();

    private static ConferenceServiceZoomImpl sService;

    @BeforeClass
    public static void setUp() throws Exception
    {
        sService = (ConferenceServiceZoomImpl) sFixture.start(true);
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        sFixture.stop();
    }

    private static String string(String key)
    {
        return ServiceUtils.getService(sFixture.mContext, ResourceManagementService.class)
            .getI18NString(key);
    }

    @Test
    public void test1FeatureOnWithMeetingsInClassOfService() throws Exception
    {
        // With the branding set and meetings in the class of service, the program signs in to
        // the meeting client.
        waitFor(() -> DN.equals(sFixture.mMeetingClient.getSignedIn()));
        assertTrue(sService.isJoinEnabled());
        assertTrue(sService.isFullServiceEnabled());

        // A later check that finds the account keeps the avatar updater's record.
        String checksum = "net.java.dalvinix.communicator.plugin.conference.impls."
                          + "ZOOM_AVATAR_LAST_SUCCESS_CHECKSUM";
        sFixture.mConfig.user().setProperty(checksum, "1234");
        sService.onConferenceSubscriberExists(true);
        assertEquals("1234", sFixture.mConfig.user().getString(checksum));
    }

    @Test
    public void test2StartMeeting() throws Exception
    {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        List<String> changes = new CopyOnWriteArrayList<>();
        ConferenceService.ConferencesChangedListener listener =
            () -> changes.add(sService.getConfId());
        sService.addConferencesChangedListener(listener);

        // "Start a meeting" from the front end opens the invite window; starting it with nobody
        // to invite starts the meeting.
        sService.createOrAdd(false);
        InviteToConferenceDialog dialog = waitForWindow(InviteToConferenceDialog.class);
        JButton startButton = findButton(dialog, string("service.gui.conf.START_CONFERENCE"));
        waitFor(startButton::isEnabled);
        SwingUtilities.invokeAndWait(startButton::doClick);

        waitFor(() -> sFixture.mMeetingClient.getCurrentMeeting() != null
                      && sService.isConferenceJoined());
        String id = sFixture.mMeetingClient.getCurrentMeeting();
        // The ID is the one the CommPortal service indication created.
        assertTrue(sFixture.get("/admin/state?dn=" + DN).contains("\"meeting\": \"" + id + "\""));
        assertEquals(id, sService.getConfId());
        waitFor(() -> changes.contains(id));
        // The client was signed in with a token, then asked to start the meeting.
        List<String> requests = sFixture.mMeetingClient.getRequests();
        int start = indexOf(requests, "start?id=" + id);
        assertTrue(start > 0);
        assertTrue(requests.get(start - 1).startsWith("authenticate?"));
        assertTrue(requests.get(start).contains("Encrypted="));

        // Leaving (as the headset's hang-up does) ends it.
        sService.endMeeting(id);
        waitFor(() -> !sService.isConferenceJoined());
        waitFor(() -> sService.getConfId().isEmpty());
        sService.removeConferencesChangedListener(listener);
    }

    @Test
    public void test3JoinMeetingById() throws Exception
    {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        sFixture.mMeetingClient.openMeeting("900000001", 5, 1);
        sFixture.mMeetingClient.openMeeting("900000002", 5, 1);
        sFixture.mMeetingClient.setLocked("900000002", true);
        sFixture.mMeetingClient.openMeeting("900000003", 2, 2);

        assertJoinRefused("111222333", "plugin.conference.UNABLE_TO_JOIN_NON_EXISTENT");
        assertJoinRefused("900000002", "plugin.conference.UNABLE_TO_JOIN_LOCKED");
        assertJoinRefused("900000003", "plugin.conference.UNABLE_TO_JOIN_FULL");

        sService.joinConference("900000001", null, null, null);
        waitFor(() -> sService.isConferenceJoined());
        assertEquals("900000001", sService.getConfId());
        assertTrue(sFixture.mMeetingClient.getParticipants("900000001").contains("Alice"));

        sService.endMeeting("900000001");
        waitFor(() -> !sService.isConferenceJoined());
        waitFor(() -> sService.getConfId().isEmpty());
    }

    @Test
    public void test4EmailOrCopyInvite() throws Exception
    {
        // The invite text the user configured, and a dial-in number from the branding.
        String prefix = "net.java.dalvinix.communicator.plugin.conference.impls.";
        sFixture.mConfig.user().setProperty(prefix + "EMAIL_INVITE_SUBJECT", "Team meeting");
        sFixture.mConfig.user().setProperty(prefix + "EMAIL_INVITE_MESSAGE", "Please join us. ");
        sFixture.mConfig.global().setProperty(
            "plugin.conference.accessionmeeting.DIAL_IN_INFO_1", "+1 555 0100");
        sFixture.mMeetingClient.openMeeting("900000004", 5, 1);
        sService.joinConference("900000004", null, null, null);
        waitFor(() -> sService.isConferenceJoined());

        // What the invite window's e-mail and copy buttons use.
        List<String> email = sService.mConf.getEmailInviteStrings();
        String link = "https://meet.example.test/j/900000004";
        assertEquals("Team meeting", email.get(0));
        assertTrue(email.get(1), email.get(1).startsWith("Please join us."));
        assertTrue(email.get(1), email.get(1).contains("Join the meeting: " + link));
        assertTrue(email.get(1).contains("Join by phone: +1 555 0100, meeting ID "));
        assertEquals(link, sService.mConf.getJoinConferenceUrl());

        sService.endMeeting("900000004");
        waitFor(() -> !sService.isConferenceJoined());
        waitFor(() -> sService.getConfId().isEmpty());
    }

    @Test
    public void test5OptionsPanelSettings() throws Exception
    {
        // A join option changed in the options panel is stored and sent to the client.
        ZoomMeetingOption.MUTE_MIC_ON_JOIN.setValue(sService, true);
        sService.sendPendingConfigChanges();
        waitFor(() -> "true".equals(sFixture.mMeetingClient.getOptions().get("mutemiconjoin")));
        assertTrue(ZoomMeetingOption.MUTE_MIC_ON_JOIN.getValue());

        // A scheduling assistant added and removed in the options panel is written to the
        // collaboration settings on the server.
        ZoomAssistantHelper helper = new ZoomAssistantHelper();
        SourceContact contact = mock(SourceContact.class);
        when(contact.getContactDetails()).thenReturn(Collections.singletonList(
            new ContactDetail("2345550199", ContactDetail.Category.Phone, null)));
        UIContact uiContact = mock(UIContact.class);
        when(uiContact.getDescriptor()).thenReturn(contact);
        List<Map<String, String>> lists = new CopyOnWriteArrayList<>();
        List<Object> errors = new CopyOnWriteArrayList<>();
        helper.addAssistant(uiContact, lists::add, errors::add);
        waitFor(() -> lists.stream().anyMatch(list -> list.containsKey("2345550199")));
        assertEquals("[{\"Number\":\"2345550199\"}]", assistants());

        lists.clear();
        helper.removeAssistant("2345550199", lists::add, errors::add);
        waitFor(() -> lists.stream().anyMatch(list -> list.isEmpty()));
        assertEquals("[]", assistants());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void test6OptionsPanelInvertedOption() throws Exception
    {
        // "Don't connect audio when joining" shows and stores the option inverted.
        ZoomMeetingOption option = ZoomMeetingOption.CONNECT_AUDIO_ON_JOIN;
        option.setValue(sService, true);
        JCheckBox[] box = new JCheckBox[1];
        SwingUtilities.invokeAndWait(() -> box[0] = find(new ZoomConfigPanel(sService),
            JCheckBox.class, string(option.getResource())));
        assertFalse(box[0].isSelected());
        SwingUtilities.invokeAndWait(box[0]::doClick);
        assertFalse(option.getValue());
        SwingUtilities.invokeAndWait(box[0]::doClick);
        assertTrue(option.getValue());
    }

    @Test
    public void test7UnknownClientReplies()
    {
        // A status the program doesn't know is logged, not thrown out of the URI handler.
        sService.handleUri("accession://pairingRet?result=pairing_pending");
        sService.handleUri("accession://calloutRet?status=callout_busy");
        sService.handleUri("accession://dialOutRet?status=connecting");
    }

    /**
     * @return the assistants in the collaboration settings on the server
     */
    private static String assistants() throws Exception
    {
        return new org.json.JSONObject(sFixture.get("/admin/state?dn=" + DN))
            .getJSONObject("data").getJSONObject("Msph_Subscriber_CollaborationAssistant")
            .getJSONArray("Assistant").toString();
    }

    @Test
    public void test9QuitMeetingClient() throws Exception
    {
        // Not in a meeting (quitting during one asks the user first).
        if (sService.isConferenceJoined())
        {
            sService.endMeeting(sService.getConfId());
            waitFor(() -> !sService.isConferenceJoined());
            waitFor(() -> sService.getConfId().isEmpty());
        }

        // As the program does on reset: the client is asked to exit and its data is deleted.
        File clientData = new File(sFixture.mConfig.global().getScHomeDirLocation(), "Meetings");
        assertTrue(clientData.mkdirs());
        List<Boolean> cancelled = new CopyOnWriteArrayList<>();
        sService.quitMeetingClient(cancelled::add, true);

        waitFor(() -> !cancelled.isEmpty());
        assertEquals(Collections.singletonList(false), cancelled);
        assertTrue(sFixture.mMeetingClient.getRequests().contains("exit"));
        assertFalse(clientData.exists());
    }

    private static <T extends javax.swing.AbstractButton> T find(
        java.awt.Component root, Class<T> type, String text)
    {
        if (type.isInstance(root) && text.equals(type.cast(root).getText()))
            return type.cast(root);
        if (root instanceof java.awt.Container)
        {
            for (java.awt.Component child : ((java.awt.Container) root).getComponents())
            {
                T found = find(child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private void assertJoinRefused(String id, String messageId) throws Exception
    {
        sFixture.mMotions.clear();
        sService.joinConference(id, null, null, null);
        String message = string(messageId);
        waitFor(() -> sFixture.mMotions.stream().anyMatch(motion ->
            motion.getType() == WISPAMotionType.ERROR
            && message.equals(((ErrorInfo) motion.getData()).getMessage())));
        assertFalse(sService.isConferenceJoined());
        if (!messageId.endsWith("_LOCKED"))
        {
            // The error is shown before the refused meeting is dropped; the next join waits for
            // the drop, which would otherwise land on the new meeting.
            waitFor(() -> sService.getConfId().isEmpty());
        }
    }
}
