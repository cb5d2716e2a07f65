/*
 * Drives ConferenceInvitationHandler through its invite lifecycle under JMockit: sending invites,
 * then ack, accept, join and reject callbacks, cancelling, and announcing the host. It builds the
 * handler around mocked conference, chat room, contact and call objects. Each test checks two
 * things: interactions with the mocked conference service and call, and the handler's private
 * invitee sets, which are read by reflection. init runs before every test and makes the conference
 * report itself connected, with confService as its service. prepareToSendInvites then builds the
 * handler and records the addresses "memberaddr1", "contactaddr1" and "ourAddress". A test must
 * build conferenceInv before calling sendInvites or any of the set-reading helpers, because they
 * all dereference that field.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import junit.framework.TestCase;

import mockit.Deencapsulation;
import mockit.Mocked;
import mockit.NonStrictExpectations;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.ServiceMap;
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
import org.json.simple.JSONObject;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Unit tests for ConferenceInvitationHandler
 *
 */
@RunWith(JMockit.class)
@SuppressWarnings("SpellCheckingInspection")
public final class TestConferenceInvitationHandler
{
    /**
     * Dependencies. Required to pass startup of this service.
     */
    @Mocked ConfigurationServiceImpl configurationService;
    /**
     * Mocked services that are registered in serviceMap by initDependencies; configurationService
     * above is registered the same way.
     */
    @Mocked ThreadingServiceImpl threadingService;
    @Mocked ResourceManagementServiceImpl resourceManagementService;
    @Mocked ResourceManagementServiceUtils resourceManagementServiceUtils;
    @Mocked AnalyticsService analyticsService;

    /**
     * stubOutClassInitialization keeps the static initializer of the mocked class from running, so
     * class loading does not need the real runtime environment.
     */
    @Mocked(stubOutClassInitialization = true)
    AbstractConferenceServiceImpl confService;

    @Mocked(stubOutClassInitialization = true)
    Conference conference;

    /**
     * Chat room the handler invites from; prepareToSendInvites records it as joined and holding
     * two members.
     */
    @Mocked ChatRoom chatRoom;

    /**
     * metaContact1 resolves to contact1 and so to "contactaddr1"; metaContact2 has no recorded IM
     * contact.
     */
    @Mocked MetaContact metaContact1;
    @Mocked MetaContact metaContact2;
    @Mocked Contact contact1;

    /**
     * chatRoomMember1 yields "memberaddr1"; chatRoomMemberMySelf yields "ourAddress", the same
     * value getOurAddress returns, so it carries the local address.
     */
    @Mocked ChatRoomMember chatRoomMember1;
    @Mocked ChatRoomMember chatRoomMemberMySelf;

    /**
     * Handler under test, built anew in each test or by prepareToSendInvites; every set-reading
     * helper reads its private fields.
     */
    private ConferenceInvitationHandler conferenceInv;

    /**
     * Fake list of contacts to invite
     */
    private final Set<MetaContact> contacts = new HashSet<>();

    /**
     * Filled by initDependencies and handed to the activator expectation objects in init.
     */
    private ServiceMap serviceMap;

    /**
     * JUnit runs this before every test, so each test starts from a connected conference whose
     * service is confService.
     */
    @Before
    public void init()
    {
        // Must come first: serviceMap is still null until initDependencies creates it, and the two
        // expectation objects below take it as an argument.
        initDependencies();
        new ProtocolProviderActivatorExpectations(serviceMap);
        new ConferenceActivatorExpectations(serviceMap);

        // Non-strict expectations allow the calls any number of times, including none, in any
        // order. A test can replace these results by recording new ones, as
        // testOnJoinedReceivedNotConnected does for hasConnected.
        new NonStrictExpectations()
        {
            {
                conference.hasConnected();
                result = true;
                conference.getConfService();
                result = confService;
            }
        };
    }

    /**
     * Creates a fresh ServiceMap and registers the four mocked dependency services in it.
     */
    private void initDependencies()
    {
        // dependencies
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(threadingService);
        serviceMap.put(analyticsService);
    }


    /**
     * Tests that setLocalVideo on the call is called if host video is requested
     */
    @Test
    public void testOnConferenceStartedWithVideo(
            @Mocked(stubOutClassInitialization = true) CallConference call)
    {
        // Uses the empty contacts field, since this test only needs onConferenceStarted and no
        // invitees.
        conferenceInv = new ConferenceInvitationHandler(conference, contacts, chatRoom, call, false);

        new NonStrictExpectations()
        {
            {
                // Makes the conference ask for host video, which is the case expected to switch
                // the call's local video.
                conference.startWithHostVideo();
                result = true;
            }
        };

        conferenceInv.onConferenceStarted();

        //noinspection ResultOfMethodCallIgnored
        new Verifications()
        {
            {
                // A verification block without times passes if setLocalVideo(false) was called at
                // least once.
                call.setLocalVideo(false);
            }
        };
    }

    /**
     * Tests that setLocalVideo on the call is not called if host video is not requested
     */
    @Test
    public void testOnConferenceStartedWithoutVideo(
            @Mocked(stubOutClassInitialization = true) CallConference call)
    {
        conferenceInv = new ConferenceInvitationHandler(conference, contacts, chatRoom, call, false);

        new NonStrictExpectations()
        {
            {
                // With host video off, the call's local video must be left untouched.
                conference.startWithHostVideo();
                result = false;
            }
        };

        conferenceInv.onConferenceStarted();

        //noinspection ResultOfMethodCallIgnored
        new Verifications()
        {
            {
                // anyBoolean with times = 0 fails the test if setLocalVideo was called with either
                // value.
                call.setLocalVideo(anyBoolean);
                times = 0;
            }
        };
    }

    /**
     * Tests that all invitees are on all lists
     */
    @Test
    public void testSendInvites()
    {
        // Builds the handler with two meta contacts and the two-member chat room, but with no
        // call.
        prepareToSendInvites();

        conferenceInv.sendInvites();

        //noinspection ResultOfMethodCallIgnored
        new Verifications()
        {
            {
                // createParticipantInvitation is verified for both real invitee addresses. The
                // times = 0 below applies only to the "outaddress" call just before it, not to the
                // first two.
                confService.createParticipantInvitation("memberaddr1", false, false);
                confService.createParticipantInvitation("contactaddr1", false, false);
                confService.createParticipantInvitation("outaddress", false, false);
                times = 0;
            }
        };

        // "memberaddr1" comes from the chat room member and "contactaddr1" from metaContact1's IM
        // contact; each must be in the awaiting-ack set after sending. The next two groups check
        // the awaiting-response and awaiting-join sets the same way.
        Assert.assertTrue(isContactOnAwaitingAckInviteesList("memberaddr1"));
        Assert.assertTrue(isContactOnAwaitingAckInviteesList("contactaddr1"));
        TestCase.assertFalse(isContactOnAwaitingAckInviteesList("outaddress"));

        Assert.assertTrue(isContactOnAwaitingResponseList("memberaddr1"));
        Assert.assertTrue(isContactOnAwaitingResponseList("contactaddr1"));
        TestCase.assertFalse(isContactOnAwaitingResponseList("outaddress"));

        Assert.assertTrue(isContactOnAwaitingJoinInviteesList("memberaddr1"));
        Assert.assertTrue(isContactOnAwaitingJoinInviteesList("contactaddr1"));
        TestCase.assertFalse(isContactOnAwaitingJoinInviteesList("outaddress"));
    }

    /**
     * Tests that the ack removed the invitee from awaiting list
     */
    @Test
    public void testOnAckReceived()
    {
        prepareToSendInvites();

        conferenceInv.sendInvites();
        // An ack for one address must remove only that address from mAwaitingAckInvitees.
        conferenceInv.onAckReceived("memberaddr1");

        TestCase.assertFalse(isContactOnAwaitingAckInviteesList("memberaddr1"));
    }

    /**
     * Tests that the timer to check for non-responders is cancelled once all invitees have ack'ed
     */
    @Test
    public void testOnAckReceivedAllContacts(
            @Mocked CancellableRunnable cancellableRunnable)
    {
        prepareToSendInvites();

        conferenceInv.sendInvites();
        // Send ack for both contacts
        conferenceInv.onAckReceived("memberaddr1");
        // After this second ack, every invitee recorded by prepareToSendInvites has acked.
        conferenceInv.onAckReceived("contactaddr1");

        // ensuring that a timer hasn't been left open.
        //noinspection ResultOfMethodCallIgnored
        new Verifications()
        {
            {
                // Passes if cancel ran at least once once the last ack arrived.
                cancellableRunnable.cancel();
            }
        };
    }

    /**
     * Tests that the accept moves the invitee to the right list
     */
    @Test
    public void testOnAcceptReceived()
    {
        prepareToSendInvites();

        conferenceInv.sendInvites();

        // An accept must move the address out of the awaiting-response set and into
        // mAcceptedInvitees.
        conferenceInv.onAcceptReceived("memberaddr1");

        TestCase.assertFalse(isContactOnAwaitingResponseList("memberaddr1"));
        Assert.assertTrue(isContactOnAcceptedInviteesList("memberaddr1"));
    }

    /**
     * Tests that if the conference is not yet connected, then no phone code is called and the
     * invitee is added to the joined list
     */
    @Test
    public void testOnJoinedReceivedNotConnected(
            @Mocked CallConference call)
    {
        // Sets the mocked call's private mResources field to the mocked resource service instead
        // of leaving it at its default.
        Deencapsulation.setField(call, "mResources", resourceManagementService);

        // overrides the expectations set in init
        new NonStrictExpectations()
        {
            {
                // Recorded after init, so this result replaces its true for this test only.
                conference.hasConnected();
                result = false;
            }
        };

        prepareToSendInvites(call);

        conferenceInv.sendInvites();

        // With the conference not connected, a joined invitee is expected in mJoinedInvitees, and
        // no telephony call is verified.
        conferenceInv.onJoinedReceived("contactaddr1");

        Assert.assertTrue(isContactOnJoinedInvitees("contactaddr1"));
    }

    /**
     * Tests that if the conference is connected, that PSTN is terminated and the invitee is moved
     * to the right list
     */
    @Test
    public void testOnJoinedReceived(
            @Mocked CallConference call,
            @Mocked CallPeer callPeer,
            @Mocked ProtocolProviderService protocolProvider,
            @Mocked OperationSetBasicTelephony opBasicTelephony)
            throws OperationFailedException
    {
        Deencapsulation.setField(call, "mResources", resourceManagementService);

        List<CallPeer> callPeerList = new ArrayList<>();
        callPeerList.add(callPeer);

        new NonStrictExpectations()
        {
            {
                // The call has one peer. Its meta contact is metaContact1, whose IM address is
                // "contactaddr1", and its provider returns the mocked basic telephony operation
                // set.
                call.getCallPeers();
                result = callPeer;

                callPeer.getMetaContact();
                result = metaContact1;
                callPeer.getProtocolProvider();
                result = protocolProvider;
                protocolProvider.getOperationSet(OperationSetBasicTelephony.class);
                result = opBasicTelephony;
            }
        };

        prepareToSendInvites(call);

        conferenceInv.sendInvites();

        // The join comes from the same contact the call peer belongs to, with the conference
        // connected through init.
        conferenceInv.onJoinedReceived("contactaddr1");

        // verifing that we tell the phone to hangup
        //noinspection ResultOfMethodCallIgnored
        new Verifications()
        {
            {
                // The telephone leg to that peer must be hung up through the provider's basic
                // telephony operation set.
                opBasicTelephony.hangupCallPeer(callPeer);
            }
        };

        TestCase.assertFalse(isContactOnAwaitingJoinInviteesList("contactaddr1"));
    }

    /**
     * Tests that the reject moves the invitee to the failed (rejected) list
     */
    @Test
    public void testOnRejectReceived()
    {
        prepareToSendInvites();

        conferenceInv.sendInvites();

        // A reject must remove the address from both the awaiting-response and awaiting-join sets
        // and add it to mFailedInvitees.
        conferenceInv.onRejectReceived("memberaddr1");

        TestCase.assertFalse(isContactOnAwaitingResponseList("memberaddr1"));
        TestCase.assertFalse(isContactOnAwaitingJoinInviteesList("memberaddr1"));
        Assert.assertTrue(isContactOnFailedInviteesList("memberaddr1"));
    }

    /**
     * Tests that the "host joined" message is sent only once to each accepted invitee
     * @param msgJsonForMember1 fake message
     * @param msgJsonForContact1 fake message
     */
    @Test
    public void testSendHostJoined(
            @Mocked JSONObject msgJsonForMember1,
            @Mocked JSONObject msgJsonForContact1)
    {
        prepareToSendInvites();

        conferenceInv.sendInvites();

        // both contacts accept
        conferenceInv.onAcceptReceived("memberaddr1");
        conferenceInv.onAcceptReceived("contactaddr1");

        // Recorded after both accepts and before sendHostJoined. times = 1 on each address makes a
        // second message built for the same invitee fail the test; anyString leaves the first
        // argument free.
        new NonStrictExpectations()
        {
            {
                confService.createHostJoinedMessage(anyString, "memberaddr1");
                result = msgJsonForMember1;
                times = 1;
                confService.createHostJoinedMessage(anyString, "contactaddr1");
                result = msgJsonForContact1;
                times = 1;
            }
        };

        conferenceInv.sendHostJoined();

        // once and only once message to each
        //noinspection ResultOfMethodCallIgnored
        new Verifications()
        {
            {
                // Each accepted invitee must get the hidden message built for its own address,
                // through the overload that takes an address string.
                confService.sendHiddenMessage("memberaddr1", msgJsonForMember1);
                confService.sendHiddenMessage("contactaddr1", msgJsonForContact1);
            }
        };
    }

    /**
     * Tests cancel while there are outstanding invitees that haven't even ack'ed.
     */
    @Test
    public void testCancelInvites(
            @Mocked CancellableRunnable cancellableRunnable,
            @Mocked JSONObject contactAddr1Msg)
    {
        prepareToSendInvites();

        conferenceInv.sendInvites();

        // After this ack, only "contactaddr1" is still waiting for an ack when cancelInvites runs.
        conferenceInv.onAckReceived("memberaddr1");

        new NonStrictExpectations()
        {
            {
                // the invitee contact is required, otherwise it is logged and eaten.
                confService.createCancelMessage("contactaddr1");
                result = contactAddr1Msg;
                times = 1;

                // Returning contact1 lets the cancel message be sent to a Contact rather than an
                // address.
                confService.getImContactForImAddress("contactaddr1");
                result = contact1;
            }
        };

        conferenceInv.cancelInvites();

        //noinspection ResultOfMethodCallIgnored
        new Verifications()
        {
            {
                // verifying that the timer thread isn't left open
                cancellableRunnable.cancel();
                // Checks the Contact overload of sendHiddenMessage, unlike the string-address
                // overload verified in testSendHostJoined.
                confService.sendHiddenMessage(contact1, contactAddr1Msg);
            }
        };

        // Cancelling must empty every tracked invitee set, including the accepted and failed sets.
        Assert.assertTrue(isAwaitingAckInviteesListEmpty());
        Assert.assertTrue(isAwaitingResponseListEmpty());
        Assert.assertTrue(isAwaitingJoinInviteesListEmpty());
        Assert.assertTrue(isFailedInviteesListEmpty());
        Assert.assertTrue(isAcceptedInviteesListEmpty());
    }

    /**
     * Tests cancel while there are outstanding invitees that haven't even ack'ed, resetting the
     * call state.
     */
    @Test
    public void testCancelInvitesCallConference(
            @Mocked CancellableRunnable cancellableRunnable,
            @Mocked JSONObject contactAddr1Msg,
            @Mocked CallConference call)
    {
        // Same field setup as the other tests that pass a call, so the handler can work with the
        // mocked call.
        Deencapsulation.setField(call, "mResources", resourceManagementService);

        prepareToSendInvites(call);

        conferenceInv.sendInvites();

        conferenceInv.onAckReceived("memberaddr1");

        new NonStrictExpectations()
        {
            {
                confService.createCancelMessage("contactaddr1");
                result = contactAddr1Msg;
                times = 1;

                confService.getImContactForImAddress("contactaddr1");
                // With no IM contact for the address, this test verifies only the timer cancel and
                // the call-state reset, and sends no cancel message.
                result = null;
            }
        };

        conferenceInv.cancelInvites();

        //noinspection ResultOfMethodCallIgnored
        new Verifications()
        {
            {
                // verifying that the timer thread isn't left open
                cancellableRunnable.cancel();
                // Passing a call to the handler adds the expectation that cancelling returns the
                // call to the DEFAULT state.
                call.setCallState(CallConference.CallConferenceStateEnum.DEFAULT);
            }
        };

        Assert.assertTrue(isAwaitingAckInviteesListEmpty());
        Assert.assertTrue(isAwaitingResponseListEmpty());
        Assert.assertTrue(isAwaitingJoinInviteesListEmpty());
        Assert.assertTrue(isFailedInviteesListEmpty());
        Assert.assertTrue(isAcceptedInviteesListEmpty());
    }

    /**
     * Tests that the UPLIFT_FAILED state is set once the invitees have responded.
     */
    @Test
    public void testCheckForFailedUplift(@Mocked CallConference call)
    {
        Deencapsulation.setField(call, "mResources", resourceManagementService);

        prepareToSendInvites(call);

        conferenceInv.sendInvites();

        // different responses for the two contacts
        conferenceInv.onAckReceived("memberaddr1");
        conferenceInv.onRejectReceived("memberaddr1");
        conferenceInv.onAckReceived("contactaddr1");
        conferenceInv.onJoinedReceived("contactaddr1");
        conferenceInv.onAcceptReceived("contactaddr1");

        // verify that the new state has been set
        new Verifications()
        {
            {
                // anyLong accepts any duration for the transient UPLIFT_FAILED state.
                call.setCallStateTransient(CallConference.CallConferenceStateEnum.UPLIFT_FAILED,
                        anyLong);
            }
        };
    }

    /**
     * Builds conferenceInv for the invite tests and records the chat room, member and contact
     * results it reads. call may be null.
     */
    private void prepareToSendInvites(CallConference call)
    {
        // fake contacts and a chat room
        Set<MetaContact> populatedContacts = new HashSet<>();
        // A HashSet gives no iteration order, so no test may depend on the order invitees are
        // processed.
        populatedContacts.add(metaContact1);
        populatedContacts.add(metaContact2);

        List<ChatRoomMember> chatRoomMembers = new ArrayList<>();
        chatRoomMembers.add(chatRoomMember1);
        chatRoomMembers.add(chatRoomMemberMySelf);

        // The handler is built before the expectations below are recorded, so only calls made
        // after construction, such as those inside sendInvites, see these results.
        conferenceInv = new ConferenceInvitationHandler(
                conference, populatedContacts, chatRoom, call, false);

        new NonStrictExpectations()
        {
            {
                chatRoomMember1.getContactAddress();
                result = "memberaddr1";

                chatRoomMemberMySelf.getContactAddress();
                result = "ourAddress";

                // chatroom has myself and member 1
                confService.getOurAddress();
                result = "ourAddress";

                // The room reports itself joined and holds two members: one invitee and the local
                // member with "ourAddress".
                chatRoom.isJoined();
                result = true;
                chatRoom.getMembers();
                result = chatRoomMembers;

                metaContact1.getIMContact();
                result = contact1;
                contact1.getAddress();
                result = "contactaddr1";
            }
        };
    }

    private void prepareToSendInvites()
    {
        // Overload for tests that need no call; it passes null as the call.
        prepareToSendInvites(null);
    }

    /**
     * Reads the private mAwaitingAckInvitees field by reflection and casts it to TreeSet. Renaming
     * the field or changing its type breaks this only at run time, with a failure or a
     * ClassCastException.
     */
    private boolean isContactOnAwaitingAckInviteesList(String address)
    {
        //noinspection unchecked
        TreeSet<String> awaitingAck = (TreeSet)
                Deencapsulation.getField(conferenceInv, "mAwaitingAckInvitees");

        return awaitingAck.contains(address);
    }
    /**
     * Same reflective read, of the set of invitees that have not yet accepted or rejected.
     */
    private boolean isContactOnAwaitingResponseList(String address)
    {
        //noinspection unchecked
        TreeSet<String> awaitingResponse = (TreeSet)
                Deencapsulation.getField(conferenceInv, "mAwaitingResponseInvitees");

        return awaitingResponse.contains(address);
    }

    /**
     * Reads mAwaitingJoinInvitees, the set that a reject or a join is expected to shrink.
     */
    private boolean isContactOnAwaitingJoinInviteesList(String address)
    {
        //noinspection unchecked
        TreeSet<String> awaitingJoin = (TreeSet)
                Deencapsulation.getField(conferenceInv, "mAwaitingJoinInvitees");

        return awaitingJoin.contains(address);
    }

    /**
     * Reads mAcceptedInvitees, which onAcceptReceived fills and cancelInvites must empty.
     */
    private boolean isContactOnAcceptedInviteesList(String address)
    {
        //noinspection unchecked
        TreeSet<String> acceptedInvitees = (TreeSet)
                Deencapsulation.getField(conferenceInv, "mAcceptedInvitees");

        return acceptedInvitees.contains(address);
    }

    /**
     * Reads mFailedInvitees, where a rejected address is expected to end up.
     */
    private boolean isContactOnFailedInviteesList(String address)
    {
        //noinspection unchecked
        TreeSet<String> failedInvitees = (TreeSet)
                Deencapsulation.getField(conferenceInv, "mFailedInvitees");

        return failedInvitees.contains(address);
    }

    /**
     * Unlike the other helpers, this casts mJoinedInvitees to ArrayList, because that field is a
     * list and not a TreeSet.
     */
    private boolean isContactOnJoinedInvitees(String address)
    {
        //noinspection unchecked
        ArrayList<String> joinedInvitees = (ArrayList<String>)
                Deencapsulation.getField(conferenceInv, "mJoinedInvitees");

        return joinedInvitees.contains(address);
    }

    /**
     * The empty-set helpers below back the assertions that cancelInvites clears all five sets.
     */
    private boolean isFailedInviteesListEmpty()
    {
        //noinspection unchecked
        TreeSet<String> failedInvitees = (TreeSet)
                Deencapsulation.getField(conferenceInv, "mFailedInvitees");

        return failedInvitees.isEmpty();
    }

    /**
     * Reads mAcceptedInvitees and reports whether it is empty.
     */
    private boolean isAcceptedInviteesListEmpty()
    {
        //noinspection unchecked
        TreeSet<String> acceptedInvitees = (TreeSet)
                Deencapsulation.getField(conferenceInv, "mAcceptedInvitees");

        return acceptedInvitees.isEmpty();
    }

    /**
     * Reads mAwaitingAckInvitees and reports whether it is empty.
     */
    private boolean isAwaitingAckInviteesListEmpty()
    {
        //noinspection unchecked
        TreeSet<String> awaitingAck = (TreeSet)
                Deencapsulation.getField(conferenceInv, "mAwaitingAckInvitees");

        return awaitingAck.isEmpty();
    }
    /**
     * Reads mAwaitingResponseInvitees and reports whether it is empty.
     */
    private boolean isAwaitingResponseListEmpty()
    {
        //noinspection unchecked
        TreeSet<String> awaitingResponse = (TreeSet)
                Deencapsulation.getField(conferenceInv, "mAwaitingResponseInvitees");

        return awaitingResponse.isEmpty();
    }

    /**
     * Reads mAwaitingJoinInvitees and reports whether it is empty.
     */
    private boolean isAwaitingJoinInviteesListEmpty()
    {
        //noinspection unchecked
        TreeSet<String> awaitingJoin = (TreeSet)
                Deencapsulation.getField(conferenceInv, "mAwaitingJoinInvitees");

        return awaitingJoin.isEmpty();
    }
}
