package net.java.dalvinix.communicator.plugin.conference.impls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import junit.framework.TestCase;

import mockit.Deencapsulation;
import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.CallConference;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.resources.ResourceManagementServiceUtils;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ServiceMap;
import org.json.simple.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Tests {@link ConferenceInvitationHandler}, which handles sending the
 * invites when creating a conference.
 */
@RunWith(JMockit.class)
public final class TestConferenceInvitationHandler
{
    /**
     * ServiceMock to store the services objects that needs to be mocked.
     */
    private ServiceMap serviceMap;

    /**
     * Mocks the {@link ConfigurationService}
     */
    @Mocked
    ConfigurationServiceImpl configurationService;

    /**
     * Mocks the {@link ThreadingService}
     */
    @Mocked
    ThreadingServiceImpl threadingService;

    /**
     * Mocks the {@link ResourceManagementService}
     */
    @Mocked
    ResourceManagementServiceImpl resourceManagementService;

    /**
     * Mocks {@link ResourceManagementServiceUtils}
     */
    @Mocked
    ResourceManagementServiceUtils resourceManagementServiceUtils;

    /**
     * Mocks the {@link AnalyticsService}
     */
    @Mocked
    AnalyticsService analyticsService;

    /**
     * Mocks the subclass of {@link AbstractConferenceServiceImpl}
     */
    @Mocked(stubOutClassInitialization = true)
    AbstractConferenceServiceImpl confService;

    /**
     * Mocks the subclass of {@link Conference}
     */
    @Mocked(stubOutClassInitialization = true)
    Conference conference;

    /**
     * Mocks associated {@link ChatRoom}
     */
    @Mocked
    ChatRoom chatRoom;

    /**
     * Mocks the contacts needed to create conference
     */
    @Mocked
    MetaContact metaContact1, metaContact2;

    /**
     * Mocks Contact associated with metaContact1
     */
    @Mocked
    Contact contact1;

    /**
     * Member of the ChatRoom with the address "memberaddr1".
     */
    @Mocked
    ChatRoomMember chatRoomMember1;

    /**
     * Member of the ChatRoom with our own address.
     */
    @Mocked
    ChatRoomMember chatRoomMemberMySelf;

    /**
     * An instance of {@link ConferenceInvitationHandler} that will be
     * tested for its operation.
     */
    private ConferenceInvitationHandler conferenceInv;

    /**
     * Contacts that will be used for the test.
     */
    private final Set<MetaContact> contacts = new HashSet<>();

    /**
     * Initializes the objects to be tested.
     */
    @Before
    public void init()
    {
        initDependencies();

        // Constructing these expectation objects is what records them, so the instances need not
        // be kept. They read the service map, so initDependencies must fill it first.
        new ProtocolProviderActivatorExpectations(serviceMap);
        new ConferenceActivatorExpectations(serviceMap);

        // by default the conference is connected and returns the mocked
        // conference service
        new Expectations()
        {
            {
                // minTimes = 0 lets tests that never reach these calls pass. A test can record its
                // own Expectations afterwards to override a result, as
                // testOnJoinedReceivedNotConnected does for hasConnected.
                conference.hasConnected();
                result = true;
                minTimes = 0;

                conference.getConfService();
                result = confService;
                minTimes = 0;
            }
        };

        new CallConference();
    }

    /**
     * Fills the service map that the activator expectations in init read, so it must run before
     * they are constructed.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();

        // initializes the configuration service
        serviceMap.put(configurationService);

        // initializes the resource service
        serviceMap.put(resourceManagementService);

        // initializes the threading service
        serviceMap.put(threadingService);

        // init analytics service
        serviceMap.put(analyticsService);
    }

    /**
     * Tests the {@link ConferenceInvitationHandler#onConferenceStarted()}
     * when {@link Conference#startWithHostVideo()} is enabled and the
     * conference is started by calling the method.
     *
     * @param call {@link CallConference} to be mocked.
     */
    @Test
    public void testOnConferenceStartedWithVideo(
            @Mocked(stubOutClassInitialization = true)
            final CallConference call)
    {
        // this.contacts is never filled, so these video tests run with no contacts to invite.
        this.conferenceInv = new ConferenceInvitationHandler(this.conference,
                this.contacts, this.chatRoom, call, false);

        new Expectations()
        {
            {
                conference.startWithHostVideo();
                result = true;
            }
        };

        conferenceInv.onConferenceStarted();

        // shows or hides the camera video.
        new Verifications()
        {
            {
                call.setLocalVideo(false);
            }
        };
    }

    /**
     * Tests the {@link ConferenceInvitationHandler#onConferenceStarted()}
     * when {@link Conference#startWithHostVideo()} is disabled and the
     * conference is started by calling the method.
     *
     * @param call {@link CallConference} to be mocked.
     */
    @Test
    public void testOnConferenceStartedWithoutVideo(
            @Mocked(stubOutClassInitialization = true)
            final CallConference call)
    {
        this.conferenceInv = new ConferenceInvitationHandler(this.conference,
                this.contacts, this.chatRoom, call, false);

        new Expectations()
        {
            {
                conference.startWithHostVideo();
                result = false;
            }
        };

        conferenceInv.onConferenceStarted();

        // no invocation to set the video
        new Verifications()
        {
            {
                // times = 0 with anyBoolean fails the test if setLocalVideo is called at all,
                // whichever value is passed.
                call.setLocalVideo(anyBoolean);
                times = 0;
            }
        };
    }

    /**
     * Tests the {@link ConferenceInvitationHandler#sendInvites()} sending
     * invites to all the contacts from the conference.
     */
    @Test
    public void testSendInvites()
    {
        prepareToSendInvites();

        this.conferenceInv.sendInvites();

        new Verifications()
        {
            {
                confService.createParticipantInvitation("memberaddr1",
                        false, false);
                confService.createParticipantInvitation("contactaddr1",
                        false, false);
                confService.createParticipantInvitation("outaddress",
                        false, false);

                // In a JMockit Verifications block, times applies only to the invocation just
                // before it. So "outaddress" must never be invited, while "memberaddr1" and
                // "contactaddr1" must each be invited at least once.
                times = 0;
            }
        };

        // mAwaitingAckInvitees should be filled with our contacts.
        Assert.assertTrue(isContactOnAwaitingAckInviteesList( "memberaddr1"));
        // "outaddress" is never supplied by prepareToSendInvites, so it stands for an address that
        // must not end up in any set.
        Assert.assertTrue(isContactOnAwaitingAckInviteesList( "contactaddr1"));
        TestCase.assertFalse(isContactOnAwaitingAckInviteesList( "outaddress"));

        // mAwaitingResponseInvitees should be filled with our contacts.
        Assert.assertTrue(isContactOnAwaitingResponseList( "memberaddr1"));
        Assert.assertTrue(isContactOnAwaitingResponseList( "contactaddr1"));
        TestCase.assertFalse(isContactOnAwaitingResponseList( "outaddress"));

        // mAwaitingJoinInvitees should be filled with our contacts.
        Assert.assertTrue(isContactOnAwaitingJoinInviteesList( "memberaddr1"));
        Assert.assertTrue(isContactOnAwaitingJoinInviteesList( "contactaddr1"));
        TestCase.assertFalse(isContactOnAwaitingJoinInviteesList( "outaddress"));
    }

    /**
     * Tests the
     * {@link ConferenceInvitationHandler#onAckReceived(String)}
     * when an ack is received.
     */
    @Test
    public void testOnAckReceived()
    {
        prepareToSendInvites();

        this.conferenceInv.sendInvites();

        // invoked when ACK got received
        conferenceInv.onAckReceived("memberaddr1");

        // contact has been removed from mAwaitingAckInvitees
        TestCase.assertFalse(isContactOnAwaitingAckInviteesList( "memberaddr1"));
    }

    /**
     * Tests the
     * {@link ConferenceInvitationHandler#onAckReceived(String)}
     * when an ack has been received for all the contacts.
     *
     * @param cancellableRunnable mocked {@link CancellableRunnable} used to
     * stop the ack timeout of the invites.
     */
    @Test
    public void testOnAckReceivedAllContacts(
            @Mocked CancellableRunnable cancellableRunnable)
    {
        prepareToSendInvites();

        this.conferenceInv.sendInvites();

        // invoked when ACK got received
        conferenceInv.onAckReceived("memberaddr1");
        // These are the only two addresses prepareToSendInvites yields, so acking both empties the
        // awaiting-ack set and should cancel the ack timeout.
        conferenceInv.onAckReceived("contactaddr1");

        // since ack is received, should stop  ack timeout
        new Verifications()
        {
            {
                cancellableRunnable.cancel();
            }
        };
    }

    /**
     * Tests the
     * {@link ConferenceInvitationHandler#onAcceptReceived(String)}
     * of an contact that accepted the invite.
     */
    @Test
    public void testOnAcceptReceived()
    {
        prepareToSendInvites();

        this.conferenceInv.sendInvites();

        // invoked when ACCEPT got received
        conferenceInv.onAcceptReceived("memberaddr1");

        // contact has been removed from mAwaitingResponseInvitees
        TestCase.assertFalse(isContactOnAwaitingResponseList( "memberaddr1"));

        // contact has been added to mAcceptedInvitees
        Assert.assertTrue(isContactOnAcceptedInviteesList( "memberaddr1"));
    }

    /**
     * Tests the
     * {@link ConferenceInvitationHandler#onJoinedReceived(String)}
     * when the joined is received, but the conference is not yet
     * connected.
     * @param call A mocked {@link CallConference}.
     */
    @Test
    public void testOnJoinedReceivedNotConnected(
        @Mocked CallConference call)
    {
        // Recorded before sendInvites, this overrides the default hasConnected = true set in init,
        // so the handler sees a conference that has not connected yet.
        new Expectations()
        {
            {
                conference.hasConnected();
                result = false;
            }
        };

        prepareToSendInvites(call);

        this.conferenceInv.sendInvites();

        // invoked when JOINED got received
        conferenceInv.onJoinedReceived("contactaddr1");

        // contact has been added to mJoinedInvitees
        Assert.assertTrue(isContactOnJoinedInvitees( "contactaddr1"));
    }

    /**
     * Tests the
     * {@link ConferenceInvitationHandler#onJoinedReceived(String)}
     * when the joined is received while the invitee is a peer of the call.
     *
     * @param call {@link CallConference} to mock the calls.
     * @param callPeer {@link CallPeer} of the call.
     * @param protocolProvider ProtocolProvider returned by the CallPeer mock.
     * @param opBasicTelephony OperationSetBasicTelephony returned by the
     * ProtocolProvider mock.
     * @throws OperationFailedException because we're mocking the
     * hangupCallPeer of the basic telephony op.
     */
    @Test
    public void testOnJoinedReceived(
            @Mocked CallConference call,
            @Mocked CallPeer callPeer,
            @Mocked ProtocolProviderService protocolProvider,
            @Mocked OperationSetBasicTelephony opBasicTelephony)
            throws OperationFailedException
    {
        List<CallPeer> callPeerList = new ArrayList<>();
        callPeerList.add(callPeer);

        new Expectations()
        {
            {
                call.getCallPeers();
                // JMockit wraps this single CallPeer in the collection type that getCallPeers
                // returns, so the call has exactly one peer.
                result = callPeer;

                callPeer.getMetaContact();
                // metaContact1's IM contact has the address "contactaddr1" (see
                // prepareToSendInvites), which links this peer to the JOINED sent for that
                // address.
                result = metaContact1;

                callPeer.getProtocolProvider();
                result = protocolProvider;

                protocolProvider.getOperationSet(OperationSetBasicTelephony.class);
                result = opBasicTelephony;
            }
        };

        prepareToSendInvites(call);

        this.conferenceInv.sendInvites();

        // invoked when JOINED got received
        conferenceInv.onJoinedReceived("contactaddr1");

        // the call peer of the contact that sent the JOINED response is
        // hung up
        new Verifications()
        {
            {
                // hangupCallPeer is declared to throw OperationFailedException, which is why this
                // test method declares it.
                opBasicTelephony.hangupCallPeer(callPeer);
            }
        };

        // contact has been removed from mAwaitingJoinInvitees
        TestCase.assertFalse(isContactOnAwaitingJoinInviteesList( "contactaddr1"));
    }

    /**
     * Tests the
     * {@link ConferenceInvitationHandler#onRejectReceived(String)} when the
     * contact has rejected the invite.
     */
    @Test
    public void testOnRejectReceived()
    {
        prepareToSendInvites();

        this.conferenceInv.sendInvites();

        // invoked when REJECT got received
        conferenceInv.onRejectReceived("memberaddr1");

        // contact has been removed from mAwaitingResponseInvitees
        TestCase.assertFalse(isContactOnAwaitingResponseList( "memberaddr1"));

        // contact has been removed from mAwaitingJoinInvitees
        TestCase.assertFalse(isContactOnAwaitingJoinInviteesList( "memberaddr1"));

        // contact has been added to mFailedInvitee since he rejected the
        // invite
        Assert.assertTrue(isContactOnFailedInviteesList( "memberaddr1"));
    }

    /**
     * Tests the behaviour used by the conference host to notify all the
     * contacts previously from {@link ConferenceInvitationHandler#mAcceptedInvitees}
     * that the host joined.
     */
    @Test
    public void testSendHostJoined()
    {
        JSONObject msgJsonForMember1 = new JSONObject();
        JSONObject msgJsonForContact1 = new JSONObject();

        prepareToSendInvites();

        this.conferenceInv.sendInvites();

        // simulates the fact both contacts have accepted the invitation.
        conferenceInv.onAcceptReceived("memberaddr1");
        conferenceInv.onAcceptReceived("contactaddr1");

        new Expectations()
        {
            {
                // times = 1 means each accepted invitee gets exactly one host-joined message. The
                // first argument is not checked.
                confService.createHostJoinedMessage(anyString,
                        "memberaddr1");
                result = msgJsonForMember1;
                times = 1;

                confService.createHostJoinedMessage(anyString,
                        "contactaddr1");
                result = msgJsonForContact1;
                times = 1;
            }
        };

        conferenceInv.sendHostJoined();

        // verify that the messages have been successfully sent to the contacts
        // that already accepted
        new Verifications()
        {
            {
                confService.sendHiddenMessage(
                        "memberaddr1", msgJsonForMember1);

                confService.sendHiddenMessage(
                        "contactaddr1", msgJsonForContact1);
            }
        };
    }

    /**
     * Tests the behaviour of {@link ConferenceInvitationHandler#cancelInvites()}
     * without a call.
     */
    @Test
    public void testCancelInvites(
            @Mocked CancellableRunnable cancellableRunnable)
    {
        JSONObject contactAddr1Msg = new JSONObject();

        prepareToSendInvites();

        this.conferenceInv.sendInvites();

        // After memberaddr1 acks, only contactaddr1 is still awaiting an ack, so exactly one
        // cancel message is expected, for contactaddr1 alone.
        conferenceInv.onAckReceived("memberaddr1");

        new Expectations()
        {
            {
                confService.createCancelMessage("contactaddr1");
                result = contactAddr1Msg;
                times = 1;

                confService.getImContactForImAddress("contactaddr1");
                result = contact1;
            }
        };

        conferenceInv.cancelInvites();

        // verify that the cancel message as been send to the contact
        // that has not acknowledged yet
        new Verifications()
        {
            {
                cancellableRunnable.cancel();

                // The cancel message goes through the Contact overload because
                // getImContactForImAddress resolves the address to contact1.
                confService.sendHiddenMessage(contact1, contactAddr1Msg);
            }
        };

        // Cancelling leaves no invitee in any state, including the addresses that had already
        // acked.
        Assert.assertTrue(this.isAwaitingAckInviteesListEmpty());
        Assert.assertTrue(this.isAwaitingResponseListEmpty());
        Assert.assertTrue(this.isAwaitingJoinInviteesListEmpty());
        Assert.assertTrue(this.isFailedInviteesListEmpty());
        Assert.assertTrue(this.isAcceptedInviteesListEmpty());
    }

    /**
     * Tests the behaviour of {@link ConferenceInvitationHandler#cancelInvites()}
     * with a call.
     * @param cancellableRunnable a dummy mocked instance of
     * {@link CancellableRunnable} in order to cancel the ack timeout.
     * @param call An dummy instance of {@link CallConference} to test
     * if the conference will switch into DEFAULT Call State.
     */
    @Test
    public void testCancelInvitesCallConference(
            @Mocked CancellableRunnable cancellableRunnable,
            @Mocked CallConference call)
    {
        prepareToSendInvites(call);

        this.conferenceInv.sendInvites();

        conferenceInv.onAckReceived("memberaddr1");

        // mocks the cancel message
        new Expectations()
        {
            {
                confService.createCancelMessage("contactaddr1");
                result = new JSONObject();
                times = 1;

                confService.getImContactForImAddress("contactaddr1");
                // A null IM contact covers the case where the address cannot be resolved.
                // Cancelling must still reset the call state and empty every invitee set.
                result = null;
            }
        };

        conferenceInv.cancelInvites();

        // ensures that the target conference has been moved to DEFAULT Call
        // State
        new Verifications()
        {
            {
                cancellableRunnable.cancel();
                // When the handler has a call, cancelling the invites also returns that call to
                // the DEFAULT state.
                call.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
            }
        };

        Assert.assertTrue(this.isAwaitingAckInviteesListEmpty());
        Assert.assertTrue(this.isAwaitingResponseListEmpty());
        Assert.assertTrue(this.isAwaitingJoinInviteesListEmpty());
        Assert.assertTrue(this.isFailedInviteesListEmpty());
        Assert.assertTrue(this.isAcceptedInviteesListEmpty());
    }

    /**
     * memberaddr1 acks and then rejects. contactaddr1 acks, reports JOINED before its ACCEPT, and
     * then accepts. With one rejection among the invitees, the uplift must be flagged as failed,
     * for any transient duration.
     */
    @Test
    public void testCheckForFailedUplift(
            @Mocked CallConference call)
    {
        prepareToSendInvites(call);

        this.conferenceInv.sendInvites();

        {
            // rejects the invite.
            conferenceInv.onAckReceived("memberaddr1");
            conferenceInv.onRejectReceived("memberaddr1");

            // acknowledges the invite and reports having joined
            conferenceInv.onAckReceived("contactaddr1");
            // JOINED arrives before ACCEPT here, so the handler has to cope with responses that
            // come out of order.
            conferenceInv.onJoinedReceived("contactaddr1");

            // then accepts the invite
            conferenceInv.onAcceptReceived("contactaddr1");
        }

        // the uplift is reported as failed
        new Verifications()
        {
            {
                call.setCallStateTransient(
                        CallConference.CallConferenceStateEnum.UPLIFT_FAILED,
                        anyLong);
            }
        };
    }

    /**
     * Prepares the {@link ConferenceInvitationHandler#sendInvites()} call
     * with the chat room members and the given call.
     * @param call An dummy instance of the {@link CallConference}
     * passed to the handler, may be null.
     */
    private void prepareToSendInvites(final CallConference call)
    {
        // A fresh set is used instead of this.contacts. Only metaContact1 has an IM contact
        // recorded below, while metaContact2 is left to JMockit's defaults.
        final Set<MetaContact> populatedContacts = new HashSet<>();
        populatedContacts.add(metaContact1);
        populatedContacts.add(metaContact2);

        // chatRoomMember1 and chatRoomMemberMySelf are members of the ChatRoom
        final List<ChatRoomMember> chatRoomMembers = new ArrayList<>();
        chatRoomMembers.add(chatRoomMember1);
        chatRoomMembers.add(chatRoomMemberMySelf);

        // The handler is built before these expectations are recorded. That works because the
        // mocks are only queried when sendInvites runs.
        this.conferenceInv = new ConferenceInvitationHandler(this.conference,
                populatedContacts, this.chatRoom, call, false);

        new Expectations()
        {
            {
                chatRoomMember1.getContactAddress();
                result = "memberaddr1";

                // Our own member reports the same address that confService.getOurAddress()
                // returns, so the host does not invite itself. Changing either string would add
                // "ourAddress" to the invitees and break the list assertions.
                chatRoomMemberMySelf.getContactAddress();
                result = "ourAddress";

                confService.getOurAddress();
                result = "ourAddress";

                chatRoom.isJoined();
                result = true;

                chatRoom.getMembers();
                result = chatRoomMembers;

                // metaContact1 resolves through contact1 to "contactaddr1", the second expected
                // invitee alongside chatRoomMember1's "memberaddr1".
                metaContact1.getIMContact();
                result = contact1;

                contact1.getAddress();
                result = "contactaddr1";
            }
        };
    }

    /**
     * Prepares the {@link ConferenceInvitationHandler#sendInvites()} call.
     * Redirects to
     * {@link TestConferenceInvitationHandler#prepareToSendInvites(CallConference)}
     * using a null Call.
     */
    private void prepareToSendInvites()
    {
        // A null call makes the handler run without an associated call.
        this.prepareToSendInvites(null);
    }

    /**
     * Deencapsulation reads the private field by name at run time, so renaming a field in
     * ConferenceInvitationHandler breaks these helpers only when the tests run, not at compile
     * time. The declared local type must match the field's real type, TreeSet here and ArrayList
     * for mJoinedInvitees, or the assignment fails with a ClassCastException.
     */
    private boolean isContactOnAwaitingAckInviteesList( final String address)
    {
        final TreeSet<String> awaitingAck = Deencapsulation.getField(
                conferenceInv, "mAwaitingAckInvitees");
        return awaitingAck.contains(address);
    }

    private boolean isContactOnAwaitingResponseList( final String address)
    {
        final TreeSet<String> awaitingResponse = Deencapsulation.getField(
                conferenceInv, "mAwaitingResponseInvitees");
        return awaitingResponse.contains(address);
    }

    private boolean isContactOnAwaitingJoinInviteesList( final String address)
    {
        final TreeSet<String> awaitingJoin = Deencapsulation.getField(
                conferenceInv, "mAwaitingJoinInvitees");
        return awaitingJoin.contains(address);
    }

    private boolean isContactOnAcceptedInviteesList( final String address)
    {
        final TreeSet<String> acceptedInvitees = Deencapsulation.getField(
                conferenceInv, "mAcceptedInvitees");
        return acceptedInvitees.contains(address);
    }

    private boolean isContactOnFailedInviteesList( final String address)
    {
        final TreeSet<String> failedInvitees = Deencapsulation.getField(
                conferenceInv, "mFailedInvitees");
        return failedInvitees.contains(address);
    }

    private boolean isContactOnJoinedInvitees( final String address)
    {
        final ArrayList<String> joinedInvitees = Deencapsulation.getField(
                conferenceInv, "mJoinedInvitees");
        return joinedInvitees.contains(address);
    }

    private boolean isFailedInviteesListEmpty()
    {
        final TreeSet<String> failedInvitees = Deencapsulation.getField(
                conferenceInv, "mFailedInvitees");
        return failedInvitees.isEmpty();
    }

    private boolean isAcceptedInviteesListEmpty()
    {
        final TreeSet<String> acceptedInvitees = Deencapsulation.getField(
                conferenceInv, "mAcceptedInvitees");
        return acceptedInvitees.isEmpty();
    }

    private boolean isAwaitingAckInviteesListEmpty()
    {
        final TreeSet<String> awaitingAck = Deencapsulation.getField(
                conferenceInv, "mAwaitingAckInvitees");
        return awaitingAck.isEmpty();
    }

    private boolean isAwaitingResponseListEmpty()
    {
        final TreeSet<String> awaitingResponse = Deencapsulation.getField(
                conferenceInv, "mAwaitingResponseInvitees");
        return awaitingResponse.isEmpty();
    }

    private boolean isAwaitingJoinInviteesListEmpty()
    {
        final TreeSet<String> awaitingJoin = Deencapsulation.getField(
                conferenceInv, "mAwaitingJoinInvitees");
        return awaitingJoin.isEmpty();
    }
}
