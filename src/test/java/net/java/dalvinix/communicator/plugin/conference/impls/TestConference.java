/*
 * Unit tests for Conference, run under JMockit: each @Mocked field or parameter turns its type
 * into a mock, so the conference service, call, chat room, Swing widgets and invitation handlers
 * record calls instead of doing real work. Before each test, init fills a ServiceMap with the
 * mocks, builds the activator and Swing expectation objects from it, and creates a fresh
 * Conference with id "myConfId", both video flags false and initiator "initiator". Each test then
 * drives one Conference method and checks the result in one of three ways: through return values,
 * through private fields read with Deencapsulation, or through Verifications blocks on the mocks.
 * Private field names are passed as strings, so renaming one in Conference breaks these tests when
 * they run rather than when they compile.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import mockit.Deencapsulation;
import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.plugin.conference.ConferenceClientNotInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.StartingConferenceDialogCreator;
import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService.ConferenceState;
import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService.ConferenceStateListener;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.resources.ResourceManagementServiceUtils;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.json.simple.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

/**
 * Test the Conference
 *
 */
@RunWith(JMockit.class)
public final class TestConference
{
    /**
     * Pretend configuration service
     */
    @Mocked
    ConfigurationService configurationService;

    /**
     * Pretend threading service
     */
    @Mocked
    ThreadingService threadingService;

    /**
     * Pretend resource management service
     */
    @Mocked
    ResourceManagementService resourceManagementService;

    /**
     * Pretend resource management service utils
     */
    @Mocked
    ResourceManagementServiceUtils resourceManagementServiceUtils;

    /**
     * UI service mock; the dialog tests stub its createInviteToConferenceDialog to return jDialog.
     */
    @Mocked
    UIService uiService;

    /**
     * Pretend Dialog utility.
     */
    @Mocked
    SIPCommDialog sipCommDialog;

    /**
     * The Swing and AWT mocks from here down keep Conference and its dialog code from building
     * real widgets; several are also put into the ServiceMap by name in initDependencies.
     */
    @Mocked
    JLabel jLabel;

    /**
     * Stands in for the invite dialog that the stubbed createInviteToConferenceDialog returns; the
     * dialog tests verify setVisible(true) on it.
     */
    @Mocked
    JDialog jDialog;

    @Mocked
    JRootPane jRootPane;

    @Mocked
    JEditorPane jEditorPane;

    @Mocked
    JTextArea jTextArea;

    @Mocked
    JScrollPane jScrollPane;

    @Mocked
    Dimension dimension;

    @Mocked
    Container container;

    @Mocked
    JViewport jViewport;

    @Mocked
    AbstractButton abstractButton;

    @Mocked
    BufferedImageFuture bufferedImageFuture;

    @Mocked
    ImageIconFuture futureIcon;

    /**
     * stubOutClassInitialization also replaces the class's static initializer, so no static setup
     * of AbstractConferenceServiceImpl runs when the mock loads. Every Conference built here gets
     * this mock as its service, and most verifications check calls on it.
     */
    @Mocked(stubOutClassInitialization = true)
    AbstractConferenceServiceImpl confService;

    /**
     * Passed both to the Conference constructor and to inviteParticipants, and expected back
     * unchanged in joinConference on retry.
     */
    @Mocked(stubOutClassInitialization = true)
    CallConference call;

    @Mocked
    ChatRoom chatRoom;

    /**
     * Must reach confService.startConference unchanged, as testStart and the empty-contacts test
     * check.
     */
    @Mocked
    ConferenceClientNotInstalledCallback notInstalledCallback;

    /**
     * Rebuilt by init before every test; a few tests replace it with a Conference built from other
     * constructor arguments.
     */
    protected Conference conference;

    /**
     * Contacts handed to inviteParticipants and handleContactsReceived; several tests pass it
     * empty.
     */
    protected Set<MetaContact> contactsMap = new HashSet<>();

    private ServiceMap serviceMap;
    private Map<String, Object> javaSwingDeps;

    /**
     * Runs before each test; the dependencies must exist first because the three expectation
     * objects are built from serviceMap.
     */
    @Before
    public void init()
    {
        initDependencies();
        // Each expectation object receives the same map, so the mocks registered in
        // initDependencies are the ones they work with.
        new ConferenceActivatorExpectations(serviceMap);
        new DesktopUtilActivatorExpectations(serviceMap);
        new JavaSwingExpectations(serviceMap);

        // Extra mock for ResourceManagementServiceUtils
        new Expectations()
        {{
            ResourceManagementServiceUtils resourceManagementServiceUtils
                = TestConference.this.resourceManagementServiceUtils;

            // Any BundleContext lookup returns null; minTimes = 0 lets a test pass whether or not
            // the call happens.
            ResourceManagementServiceUtils.getService((BundleContext) any);
            result = null;
            minTimes = 0;
        }};

        // Starts each test with no contacts, so only what a test adds reaches inviteParticipants.
        contactsMap.clear();
        // The arguments are service, conference id, host video flag, participants video flag,
        // initiator, call, chat room and the not-installed callback.
        conference = new Conference(confService, "myConfId", false, false,
                                "initiator", call, chatRoom, notInstalledCallback);
    }


    /**
     * Builds a new ServiceMap on every call; the services are added by type, and the helper
     * objects after them by a string key.
     */
    private void initDependencies()
    {
        // Create the base service map
        serviceMap = new ServiceMap();

        // Add the mock services to ServiceMap
        serviceMap.put(configurationService);
        serviceMap.put(threadingService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(uiService);

        // Set up other instances that are used internally
        serviceMap.put("BufferedImageFuture", bufferedImageFuture);
        // These entries are keyed by a type name, unlike the put calls above.
        serviceMap.put("ImageIconFuture", futureIcon);
        serviceMap.put("JDialog", jDialog);
        serviceMap.put("JLabel", jLabel);
        serviceMap.put("JRootPane", jRootPane);
        serviceMap.put("JEditorPane", jEditorPane);
        serviceMap.put("Dimension", dimension);
        serviceMap.put("JScrollPane", jScrollPane);
        serviceMap.put("JViewport", jViewport);
        serviceMap.put("Container", container);
    }

    @Test
    public void testGetEmailInviteStrings(
            @Mocked ConferenceInvitationEmail invitationEmail)
    {
        new Expectations()
        {{
            invitationEmail.getInviteEmailSubject(); result = "You are invited!";
            invitationEmail.getInviteEmailBody(); result = "a fine e-mail body";
        }};

        ArrayList<String> mail = conference.getEmailInviteStrings();

        // The list holds exactly two entries, the subject at index 0 and the body at index 1.
        Assert.assertEquals(2, mail.size());
        Assert.assertEquals("You are invited!", mail.get(0));
        Assert.assertEquals("a fine e-mail body", mail.get(1));
    }

    /**
     * Moving a fresh Conference to STARTING is a real change, so each registered listener must be
     * told the new state.
     */
    @Test
    public void testSetConferenceState(
            @Mocked ConferenceStateListener listener)
    {
        // Give it something to notify
        conference.addConferenceStateListener(listener);

        // Make the test
        ConferenceState newState = ConferenceState.STARTING;
        conference.setConferenceState(newState);

        // check the listener is told of the change
        new Verifications()
        {{
            listener.onConferenceStateChanged(newState);
        }};

        // Check we set the state
        ConferenceState actualState =
            Deencapsulation.getField(conference, "mConfState");
        // mConfState is the private field holding the current state; it must equal the value just
        // set.
        Assert.assertEquals(newState, actualState);
    }

    /**
     * IDLE matches the state of a fresh Conference, so setting it is no change: the listener gets
     * no callback, yet the field still reads IDLE.
     */
    @Test
    public void testSetConferenceStateNotChanging(
            @Mocked ConferenceStateListener listener)
    {
        // Give it something to notify
        conference.addConferenceStateListener(listener);

        // Make the test
        ConferenceState newState = ConferenceState.IDLE;
        conference.setConferenceState(newState);

        // check the listener is not told of any change
        new Verifications()
        {{
            listener.onConferenceStateChanged(newState);
            // times = 0 makes the verification fail if the callback happened at all.
            times = 0;
        }};

        // Check we set the state
        ConferenceState actualState =
            Deencapsulation.getField(conference, "mConfState");
        Assert.assertEquals(newState, actualState);
    }

    /**
     * The third and fourth constructor arguments alone decide startWithHostVideo and
     * startWithParticipantsVideo, false, false in one case and true, true in the other.
     */
    @Test
    public void testStartWithVideoCallbacks()
    {
        // Check its off when we expect it to be off
        conference = new Conference(confService, "myConfId", false, false,
                                    "initiator", call, chatRoom, notInstalledCallback);

        Assert.assertFalse(conference.startWithHostVideo());
        Assert.assertFalse(conference.startWithParticipantsVideo());

        // Check its on when we expect it to be on
        conference = new Conference(confService, "myConfId", true, true,
                                    "initiator", call, chatRoom, notInstalledCallback);

        Assert.assertTrue(conference.startWithHostVideo());
        Assert.assertTrue(conference.startWithParticipantsVideo());
    }

    /**
     * hasStarted is false for a fresh Conference and true for each of CONNECTED, STARTING and
     * JOINING.
     */
    @Test
    public void testHasStartedConnectionState()
    {
        // Normal time
        Assert.assertFalse(conference.hasStarted());

        // Connected
        conference.setConferenceState(ConferenceState.CONNECTED);
        Assert.assertTrue(conference.hasStarted());

        // Connecting
        conference.setConferenceState(ConferenceState.STARTING);
        Assert.assertTrue(conference.hasStarted());

        // Connecting
        conference.setConferenceState(ConferenceState.JOINING);
        Assert.assertTrue(conference.hasStarted());
    }

    /**
     * hasStarted also returns true while mShowStartingDialogRunnable is set, even though the state
     * is still the initial one.
     */
    @Test
    public void testHasStartedAutojoin(@Mocked CancellableRunnable
            cancellableRunnable)
    {
        // Simulate an auto-join on an existing call
        Deencapsulation.setField(conference, "mShowStartingDialogRunnable",
                                 cancellableRunnable);
        Assert.assertTrue(conference.hasStarted());
    }

    /**
     * A non-null mStartingConfDialog alone also makes hasStarted true.
     */
    @Test
    public void testHasStartedDialog(
            @Mocked(stubOutClassInitialization = true)
            StartingConferenceDialogCreator conferenceDialog)
    {
        // Simulate a showing dialog
        Deencapsulation.setField(conference, "mStartingConfDialog",
                                 conferenceDialog);
        Assert.assertTrue(conference.hasStarted());
    }

    /**
     * isConnectingOrConnected follows the same states as hasStarted: false when fresh, true for
     * CONNECTED, STARTING and JOINING.
     */
    @Test
    public void testIsConnectingOrConnected()
    {
        // Normal time
        Assert.assertFalse(conference.isConnectingOrConnected());

        // Connected
        conference.setConferenceState(ConferenceState.CONNECTED);
        Assert.assertTrue(conference.isConnectingOrConnected());

        // Connecting
        conference.setConferenceState(ConferenceState.STARTING);
        Assert.assertTrue(conference.isConnectingOrConnected());

        // Connecting
        conference.setConferenceState(ConferenceState.JOINING);
        Assert.assertTrue(conference.isConnectingOrConnected());
    }

    /**
     * hasConnected is true only for CONNECTED; unlike isConnectingOrConnected it stays false for
     * STARTING and JOINING.
     */
    @Test
    public void testHasConnected()
    {
        // Normal time
        Assert.assertFalse(conference.hasConnected());

        // Connected
        conference.setConferenceState(ConferenceState.CONNECTED);
        Assert.assertTrue(conference.hasConnected());

        // Connecting
        conference.setConferenceState(ConferenceState.STARTING);
        Assert.assertFalse(conference.hasConnected());

        // Connecting
        conference.setConferenceState(ConferenceState.JOINING);
        Assert.assertFalse(conference.hasConnected());
    }

    /**
     * With autoAccept true, inviteParticipants stores mAutoAccept, adds one entry to
     * mConfInviteHandlers for this single call, and has the handler send its invites.
     */
    @Test
    public void testInviteParticipantsAutoInvite(
            @Mocked(stubOutClassInitialization = true)
            ConferenceInvitationHandler conferenceInvitationHandler,
            @Mocked MetaContact friend1)
    {
        contactsMap.add(friend1);
        conference.inviteParticipants(contactsMap, chatRoom, call, true);

        // Check autoaccept is set, so we get an autojoin
        Assert.assertTrue(Deencapsulation.getField(conference,
                                                   "mAutoAccept"));

        // Check we have a contact invite handler
        List<ConferenceInvitationHandler> innerConHandle =
                Deencapsulation.getField(conference, "mConfInviteHandlers");
        Assert.assertEquals(1, innerConHandle.size());

        // Check we sent invites
        new Verifications()
        {{
            conferenceInvitationHandler.sendInvites();
        }};
    }


    /**
     * With autoAccept false, the flag stays false and, besides sending invites, Conference shows
     * the starting-conference dialog.
     */
    @Test
    public void testInviteParticipantsNotAutoInvite(
            @Mocked(stubOutClassInitialization = true)
            ConferenceInvitationHandler conferenceInvitationHandler,
            @Mocked MetaContact friend1,
            @Mocked(stubOutClassInitialization = true)
            StartingConferenceDialogCreator dialogCreator)

    {
        contactsMap.add(friend1);
        conference.inviteParticipants(contactsMap, chatRoom, call, false);

        // Check autoaccept is not set
        Assert.assertFalse(Deencapsulation.getField(conference,
                                                    "mAutoAccept"));

        // Check we have a contact invite handler
        List<ConferenceInvitationHandler> innerConHandle =
                Deencapsulation.getField(conference, "mConfInviteHandlers");
        Assert.assertEquals(1, innerConHandle.size());

        // Check we sent invites
        new Verifications()
        {{
            conferenceInvitationHandler.sendInvites();
            dialogCreator.show();
        }};
    }

    /**
     * With no contacts and a null chat room, handleContactsReceived goes straight to
     * confService.startConference with the conference id and callback.
     */
    @Test
    public void testHandleContactsReceivedNoContactsNoChatRoom()
    {
        conference.handleContactsReceived(contactsMap, null, call, true);

        // Check we started the conference
        new Verifications()
        {{
            confService.startConference("myConfId",
                                        notInstalledCallback);
        }};
    }

    /**
     * SwingUtilities is fully mocked here, so the Runnable posted by handleAddParticipant is
     * recorded but never run; the test checks only that work was queued.
     */
    @Test
    public void testHandleAddParticipant(
            @Mocked SwingUtilities swingUtilities)
    {
        Map<String, String> params = new HashMap<>();
        conference.handleAddParticipant(params);

        // Check we get the invite sent
        new Verifications()
        {{
            SwingUtilities.invokeLater((Runnable) any);
        }};
    }

    @Test
    public void testShowContactSelectDialog()
    {
        // Passing SwingUtilities.class mocks only the methods recorded below.
        // isEventDispatchThread reports true, and times = 1 fails the test unless Conference asks
        // exactly once.
        new Expectations(SwingUtilities.class)
        {{
            SwingUtilities.isEventDispatchThread(); result = true; times = 1;

            // Expects the conference itself, any selector callback, null and three false flags;
            // the recorded result makes the created dialog jDialog.
            uiService.createInviteToConferenceDialog(conference,
                                                     (UIService.ContactSelectorCallback) any,
                                                     null,
                                                     false,
                                                     false,
                                                     false);
            result = jDialog;

            // minTimes = 0 makes this hashCode stub optional, so the test still passes if the
            // dialog is never hashed.
            jDialog.hashCode(); result = "0wBLpDlzXU".hashCode(); minTimes=0;
        }};

        conference.showContactSelectDialog(false);

        // Check we show the dialog
        new Verifications()
        {{
            jDialog.setVisible(true);
        }};
    }


    /**
     * A dialog already stored in mAddParticipantsDialog must be disposed before the newly created
     * one is shown.
     */
    @Test
    public void testShowContactSelectDialogAlreadyExists(
            @Mocked JDialog oldDialog)
    {
        new Expectations(SwingUtilities.class)
        {{
            SwingUtilities.isEventDispatchThread(); result = true; times = 1;

            uiService.createInviteToConferenceDialog(conference,
                                                     (UIService.ContactSelectorCallback) any,
                                                     null,
                                                     false,
                                                     false,
                                                     false);
            result = jDialog;

            jDialog.hashCode(); result = "0wBLpDlzXU".hashCode(); minTimes=0;
        }};

        // Planting oldDialog directly simulates a dialog left open by an earlier
        // showContactSelectDialog call.
        Deencapsulation.setField(conference, "mAddParticipantsDialog",
                                 oldDialog);

        conference.showContactSelectDialog(false);

        // Check we show the dialog
        new Verifications()
        {{
            oldDialog.dispose();
            jDialog.setVisible(true);
        }};
    }

    /**
     * Even with an empty contactsMap, inviteParticipants creates a handler, and
     * onInviteAckReceived passes the address to it unchanged.
     */
    @Test
    public void testOnInviteAckReceived(
            @Mocked(stubOutClassInitialization = true)
            ConferenceInvitationHandler conferenceInvitationHandler)
    {
        conference.inviteParticipants(contactsMap, chatRoom, call, true);

        conference.onInviteAckReceived("invitedUserNAddress");

        // Check we got called with the right arguments
        new Verifications()
        {{
            conferenceInvitationHandler.onAckReceived("invitedUserNAddress");
        }};
    }



    /**
     * onJoinedReceived is forwarded to the invitation handler with the same address.
     */
    @Test
    public void testOnJoinedReceived(
            @Mocked(stubOutClassInitialization = true)
            ConferenceInvitationHandler conferenceInvitationHandler)
    {
        conference.inviteParticipants(contactsMap, chatRoom, call, true);

        conference.onJoinedReceived("invitedUserNAddress");

        // Check we got called with the right arguments
        new Verifications()
        {{
            conferenceInvitationHandler.onJoinedReceived("invitedUserNAddress");
        }};
    }


    /**
     * onRejectReceived is forwarded the same way as acks and joins.
     */
    @Test
    public void testOnRejectReceived(
            @Mocked(stubOutClassInitialization = true)
            ConferenceInvitationHandler conferenceInvitationHandler)
    {
        conference.inviteParticipants(contactsMap, chatRoom, call, true);

        conference.onRejectReceived("invitedUserNAddress");

        // Check we got called with the right arguments
        new Verifications()
        {{
            conferenceInvitationHandler.onRejectReceived("invitedUserNAddress");
        }};
    }

    /**
     * The dialog must first be stored by showContactSelectDialog; inviteDialogClosed then clears
     * mAddParticipantsDialog to null.
     */
    @Test
    public void testInviteDialogClosed()
    {
        new Expectations(SwingUtilities.class)
        {{
            SwingUtilities.isEventDispatchThread(); result = true; times = 1;

            uiService.createInviteToConferenceDialog(conference,
                                                     (UIService.ContactSelectorCallback) any,
                                                     null,
                                                     false,
                                                     false,
                                                     false);
            result = jDialog;

            jDialog.hashCode(); result = "0wBLpDlzXU".hashCode(); minTimes=0;
        }};

        // Need to create then close the dialog
        conference.showContactSelectDialog(false);
        conference.inviteDialogClosed();

        // Check the dialog is null
        Assert.assertNull(Deencapsulation.getField(conference,
                                                   "mAddParticipantsDialog"));
    }


    /**
     * start asks the service to start the conference under its own id, passing the not-installed
     * callback.
     */
    @Test
    public void testStart()
    {
        conference.start();

        // Check we ask the service to start the conference
        new Verifications()
        {{
            confService.startConference("myConfId",
                                        notInstalledCallback);
        }};
    }


    /**
     * retryJoin chooses its action from the current state: after JOINING it calls joinConference
     * with the id, a non-null callback, the chat room and the call.
     */
    @Test
    public void testRetryJoinWasJoining()
    {
        conference.setConferenceState(ConferenceState.JOINING);

        conference.retryJoin();

        // Should have tried to join
        new Verifications()
        {{
            confService.joinConference(
                    "myConfId", withNotNull(), chatRoom, call);
        }};
    }

    /**
     * After STARTING, retryJoin calls startConference instead; withNotNull matches any non-null
     * callback, not only notInstalledCallback.
     */
    @Test
    public void testRetryJoinWasStarting()
    {
        conference.setConferenceState(ConferenceState.STARTING);

        conference.retryJoin();

        // Should have tried to start
        new Verifications()
        {{
            confService.startConference(
                    "myConfId",
                    withNotNull());
        }};
    }


    /**
     * Recording invokeLater on a partial mock of SwingUtilities keeps the posted Runnable from
     * running; onConferenceId must both send invites through the existing handler and queue Swing
     * work.
     */
    @Test
    public void testonConferenceId(
            @Mocked(stubOutClassInitialization = true)
            ConferenceInvitationHandler conferenceInvitationHandler)
    {
        conference.inviteParticipants(contactsMap, chatRoom, call, true);
        new Expectations(SwingUtilities.class)
        {{
            SwingUtilities.invokeLater((Runnable) any);
        }};
        conference.onConferenceId("conferenceId");

        new Verifications()
        {{
            conferenceInvitationHandler.sendInvites();
            SwingUtilities.invokeLater((Runnable) any);
        }};
    }

    /**
     * onConferenceStarted is passed on to the handler created by inviteParticipants.
     */
    @Test
    public void testonConferenceStarted(
            @Mocked(stubOutClassInitialization = true)
            ConferenceInvitationHandler conferenceInvitationHandler)
    {
        conference.inviteParticipants(contactsMap, chatRoom, call, true);
        conference.onConferenceStarted();

        new Verifications()
        {{
            conferenceInvitationHandler.onConferenceStarted();
        }};
    }

    /**
     * With an initiator set, onConferenceWaitingForHost builds a joined message from the id and
     * initiator once, then sends that same JSON object to the initiator as a hidden message.
     */
    @Test
    public void testOnConferenceWaitingForHost()
    {
        JSONObject json = new JSONObject();

        new Expectations()
        {{
            confService.createJoinedMessage("myConfId", "initiator");
            result = json;
            times = 1;
        }};

        conference.onConferenceWaitingForHost();

        // Check we sent the message
        new Verifications()
        {{
            confService.sendHiddenMessage("initiator", json);
        }};
    }



    /**
     * A null initiator makes this user the host, so no hidden message is sent.
     */
    @Test
    public void testOnConferenceWaitingForHostWeAreHost()
    {
        conference = new Conference(confService, "myConfId", false, false,
                                    null, call, chatRoom, notInstalledCallback);

        conference.onConferenceWaitingForHost();

        // Check we did not send a message to the initiator
        new Verifications()
        {{
            confService.sendHiddenMessage("initiator", (JSONObject) any);
            times = 0;
        }};
    }

    /**
     * A fresh Conference already holds one listener in mListeners, so the count goes 1, then 2
     * after adding, then back to 1 after removing.
     */
    @Test
    public void TestStateListener(
            @Mocked ConferenceStateListener listener)
    {
        List<ConferenceStateListener> listeners =
                Deencapsulation.getField(conference, "mListeners");
        Assert.assertEquals(1, listeners.size());

        // Test we can add one
        conference.addConferenceStateListener(listener);
        listeners = Deencapsulation.getField(conference, "mListeners");
        Assert.assertEquals(2, listeners.size());

        // Check we can remove one
        conference.removeConferenceStateListener(listener);
        listeners = Deencapsulation.getField(conference, "mListeners");
        Assert.assertEquals(1, listeners.size());

    }

    /**
     * cancel(false) must still tell the service through onConferenceCancelled.
     */
    @Test
    public void testCancel()
    {
        // Check integration with the calling Service
        conference.cancel(false);

        new Verifications()
        {{
            confService.onConferenceCancelled();
        }};
    }

    @Test
    public void testCancelandInvites(
            @Mocked(stubOutClassInitialization = true)
            ConferenceInvitationHandler conferenceInvitationHandler,
            @Mocked CancellableRunnable cancellableRunnable)
    {
        new Expectations(SwingUtilities.class)
        {{
            SwingUtilities.isEventDispatchThread(); result = true;
        }};

        // Check integration with the calling Service
        conference.inviteParticipants(contactsMap, chatRoom, call, true);
        conference.cancel(true);

        new Verifications()
        {{
            confService.onConferenceCancelled();
            conferenceInvitationHandler.cancelInvites();
            cancellableRunnable.cancel();
        }};
    }
}
