/*
 * Unit tests for ChatRoomJabberImpl, run under JMockit with its collaborators replaced by mocks.
 * Before each test, init registers the mocked services in a ServiceMap and records activator and
 * configuration expectations. It also stubs the provider's connection, account and operation sets,
 * then builds a fresh room around a mocked MultiUserChat whose room name is "dummyroom". Each test
 * records its own expectations and calls one room method. It then asserts on the result, verifies
 * the calls the room made, or reads the private invitedParticipants map through Deencapsulation.
 * The createChatMembers helpers give the room a case-insensitive TreeMap of mocked members through
 * setMembers.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;

import mockit.Deencapsulation;
import mockit.Expectations;
import mockit.Injectable;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomConfigurationForm;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMemberRole;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.Message;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageListener;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Hasher;

import org.hamcrest.CoreMatchers;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ConfigurationUtilsExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public final class TestChatRoomJabberImpl
{
    // overall dependencies
    @Mocked
    ThreadingServiceImpl threadingService;

    // constructor dependencies
    @Mocked
    ProtocolProviderServiceJabberImpl provider;

    // static dependencies
    @Mocked
    MessageHistoryService messageHistoryService;

    /**
     * Registered in the service map. The meta-contact tests record findMetaContactByContact on
     * this instance to decide which members resolve to a MetaContact.
     */
    @Mocked
    MetaContactListService metaContactListService;

    /**
     * Its isConferenceCreated and canChatRoomBeUplifted results decide which resource key the
     * invite-resource tests expect.
     */
    @Mocked
    ConferenceService conferenceService;

    /**
     * Returned by every provider.getConnection call. testDestroy verifies that a non-null packet
     * listener is removed from it.
     */
    @Mocked
    XMPPConnection xmppConnection;

    /**
     * stubOutClassInitialization keeps AccountID's static initializer from running, so loading the
     * class under the mock has no side effects.
     */
    @Mocked(stubOutClassInitialization = true)
    AccountID accountID;

    @Mocked
    ConfigurationServiceImpl configurationService;

    @Mocked
    ResourceManagementServiceImpl resourceManagementService;

    /**
     * The global and user scopes are handed to ConfigurationServiceExpectations.record together
     * with the configuration service.
     */
    @Mocked
    ScopedConfigurationService global;

    @Mocked
    ScopedConfigurationService user;

    /**
     * The Smack room every test drives. getRoom is stubbed to "dummyroom", which shows up in
     * occupant keys such as "dummyroom/mydummyname" and in the persistence, mute and delete calls.
     */
    @Mocked
    MultiUserChat multiUserChat;

    /**
     * Source of the "groupmembership" special messages that the invite and ban tests expect to be
     * sent into the room.
     */
    @Mocked
    OperationSetSpecialMessagingJabberImpl operationSetSpecialMessaging;

    @Mocked
    OperationSetMultiUserChatJabberImpl operationSetMultiUserChatJabber;

    /**
     * Static initialization is stubbed out for the same reason as AccountID. Tests that need
     * findContactByID declare their own mocked instance and have the provider return it.
     */
    @Mocked(stubOutClassInitialization = true)
    OperationSetPersistentPresenceJabberImpl operationSetPersistentPresenceJabber;

    @Mocked
    AnalyticsService analyticsService;

    /**
     * Mocked so that any java.util.Timer created while a test runs is stubbed and schedules
     * nothing real.
     */
    @Mocked
    Timer timer;

    @Injectable
    ChatRoomMemberJabberImpl m1;

    @Injectable
    ChatRoomMemberJabberImpl m2;

    @Injectable
    ChatRoomMemberJabberImpl m3;

    private ChatRoomJabberImpl chatRoomJabber;

    /**
     * Shared so that verifications can match the exact Date passed to joinAs and destroy.
     */
    private final Date eventDate = new Date();

    /**
     * Passed to joinAs only. No test inspects its bytes.
     */
    private final byte[] password = new byte[]{123, 122, 111, 0};

    /**
     * Rebuilt by initDependencies before every test, so no registrations carry over between tests.
     */
    private ServiceMap serviceMap;

    /**
     * Order matters here. The service map must exist before the activator and configuration
     * expectations that read it, and the room is built last so everything it reaches for is
     * already stubbed. Every provider stub uses minTimes = 0, so tests that never touch a stub do
     * not fail verification.
     */
    @Before
    public void init()
    {
        // Gives Hasher a fixed salt before any service is set up, so runs are repeatable.
        Hasher.setSalt("1234567890");

        initDependencies();

        ConfigurationServiceExpectations.record(configurationService,
            global, user);

        // The activator expectations take the service map, so activator service lookups during the
        // test resolve to the mocks registered above.
        new JabberActivatorExpectations(serviceMap);

        new ProtocolProviderActivatorExpectations(serviceMap);

        new UtilActivatorExpectations(serviceMap);

        new Expectations()
        {
            {
                // The connection, registration state, account and three operation sets are all
                // optional stubs that any test may rely on without recording them again.
                provider.getConnection();
                result = xmppConnection;
                minTimes = 0;
                provider.isRegistered();
                result = true;
                minTimes = 0;
                provider.getAccountID();
                result = accountID;
                minTimes = 0;
                provider.getOperationSet(OperationSetSpecialMessaging.class);
                result = operationSetSpecialMessaging;
                minTimes = 0;
                provider.getOperationSet(OperationSetMultiUserChat.class);
                result = operationSetMultiUserChatJabber;
                minTimes = 0;
                provider.getOperationSet(OperationSetPersistentPresence.class);
                result = operationSetPersistentPresenceJabber;
                minTimes = 0;

                // This account address later appears as the local user in every fired presence
                // event. It is also the address dropped from the non-meta-contact JIDs in
                // testGetNonMetaContactMemberJidsNotOur.
                accountID.getAccountAddress();
                result = "myaccount@ourhost.com";
                minTimes = 0;

                // The room name that prefixes occupant lookups, for example "dummyroom/" +
                // nickname.
                multiUserChat.getRoom();
                result = "dummyroom";
                minTimes = 0;
            }
        };

        new ConfigurationUtilsExpectations(serviceMap);

        // A new room is built for each test, so member maps, listeners, mute state and pending
        // invitations never leak between tests.
        chatRoomJabber = new ChatRoomJabberImpl(multiUserChat, provider);
    }

    /**
     * Each mocked service is put into the map so that lookups of its type resolve to the mock.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();

        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(threadingService);
        serviceMap.put(messageHistoryService);
        serviceMap.put(metaContactListService);
        serviceMap.put(conferenceService);
        serviceMap.put(analyticsService);
    }

    /**
     * When the server reports an empty subject, the room must not return it. The expected fallback
     * value is "chatroomproperty".
     */
    @Test
    public void testGetSubjectEmptyOnServer()
    {
        new Expectations()
        {
            {
                multiUserChat.getSubject();
                result = "";
            }
        };

        String subject = chatRoomJabber.getSubject();
        Assert.assertEquals("chatroomproperty", subject);
    }

    /**
     * A non-empty server subject is returned unchanged.
     */
    @Test
    public void testGetSubjectFromServer()
    {
        new Expectations()
        {
            {
                multiUserChat.getSubject();
                result = "chat subject";
            }
        };

        String subject = chatRoomJabber.getSubject();
        Assert.assertEquals("chat subject", subject);
    }

    /**
     * Role names are matched without regard to case: "moderator" maps to MODERATOR and
     * "participant" to MEMBER. Every other name tried here, including "guest", "SilentMember",
     * "Outcast", "visitor" and "reader", maps to GUEST.
     */
    @Test
    public void testsmackRoleToScRole()
    {
        ChatRoomMemberRole role = ChatRoomMemberRole.MODERATOR;
        Assert.assertEquals(role,
            ChatRoomJabberImpl.smackRoleToScRole("moderator"));
        Assert.assertEquals(role,
            ChatRoomJabberImpl.smackRoleToScRole("Moderator"));
        Assert.assertEquals(role,
            ChatRoomJabberImpl.smackRoleToScRole("MODERATOR"));

        role = ChatRoomMemberRole.MEMBER;
        Assert.assertEquals(role,
            ChatRoomJabberImpl.smackRoleToScRole("participant"));
        Assert.assertEquals(role,
            ChatRoomJabberImpl.smackRoleToScRole("Participant"));
        Assert.assertEquals(role,
            ChatRoomJabberImpl.smackRoleToScRole("PARTICIPANT"));

        role = ChatRoomMemberRole.GUEST;
        Assert.assertEquals(role, ChatRoomJabberImpl.smackRoleToScRole("guest"));
        Assert.assertEquals(role, ChatRoomJabberImpl.smackRoleToScRole("Guest"));
        Assert.assertEquals(role, ChatRoomJabberImpl.smackRoleToScRole("GUEST"));
        Assert.assertEquals(role,
            ChatRoomJabberImpl.smackRoleToScRole("SilentMember"));
        Assert.assertEquals(role,
            ChatRoomJabberImpl.smackRoleToScRole("Outcast"));
        Assert.assertEquals(role,
            ChatRoomJabberImpl.smackRoleToScRole("visitor"));
        Assert.assertEquals(role,
            ChatRoomJabberImpl.smackRoleToScRole("reader"));
    }

    /**
     * The extra member is keyed "dummyparticipant" and has contact address
     * "room1/dummyparticipant". Looking up that full address with creation off must return that
     * same instance.
     */
    @Test
    public void testGetMemberForSmackParticipantSuccess(
        @Mocked ChatRoomMemberJabberImpl dummy)
    {
        createChatMembers(dummy, "dummyparticipant", false);

        new Expectations()
        {
            {
                dummy.getName();
                result = "dummyparticipant";
                dummy.getContactAddress();
                result = "room1/dummyparticipant";
            }
        };

        ChatRoomMemberJabberImpl chatRoomMember =
            chatRoomJabber.getMemberForSmackParticipant(
                "room1/dummyparticipant", false);
        Assert.assertEquals(dummy, chatRoomMember);
    }

    /**
     * None of the three members has the address "room1/dummyparticipant", so with creation off the
     * lookup yields null.
     */
    @Test
    public void testGetMemberForSmackParticipantNotExist()
    {
        createChatMembersWithAddressExpectations();

        ChatRoomMemberJabberImpl chatRoomMember =
            chatRoomJabber.getMemberForSmackParticipant(
                "room1/dummyparticipant", false);
        Assert.assertNull(chatRoomMember);
    }

    /**
     * With creation on, a missing participant is built from the address. The nickname after the
     * slash, "dummyparticipant", becomes the name, and nickname + "@" + SERVER_ADDRESS
     * ("testhost") gives the contact address "dummyparticipant@testhost". getOccupant returns null
     * here, so the new member is built with no occupant data.
     */
    @Test
    public void testGetMemberForSmackParticipantNotExistCreate(
        @Mocked(stubOutClassInitialization = true)
        OperationSetPersistentPresenceJabberImpl operationSet,
        @Mocked Contact contact)
    {
        createChatMembersWithAddressExpectations();

        new Expectations()
        {
            {
                accountID.getAccountPropertyString("SERVER_ADDRESS");
                result = "testhost";
                multiUserChat.getOccupant(anyString);
                result = null;
                provider.getOperationSet(OperationSetPersistentPresence.class);
                result = operationSet;
                operationSet.findContactByID(anyString);
                result = contact;
            }
        };

        ChatRoomMemberJabberImpl chatRoomMember =
            chatRoomJabber.getMemberForSmackParticipant(
                "room1/dummyparticipant", true);
        Assert.assertNotNull(chatRoomMember);
        Assert.assertEquals("dummyparticipant@testhost",
            chatRoomMember.getContactAddress());
        Assert.assertEquals("dummyparticipant",
            chatRoomMember.getName());
    }

    /**
     * The own occupant key is the room name, a slash and the current nickname, here
     * "dummyroom/mydummyname". That occupant's "participant" role maps to MEMBER.
     */
    @Test
    public void testGetUserRole(@Injectable Occupant occupant)
    {
        new Expectations()
        {
            {
                multiUserChat.getNickname();
                result = "mydummyname";
                multiUserChat.getOccupant("dummyroom/mydummyname");
                result = occupant;
                occupant.getRole();
                result = "participant";
            }
        };

        ChatRoomMemberRole role = chatRoomJabber.getUserRole();
        Assert.assertEquals(ChatRoomMemberRole.MEMBER, role);
    }

    /**
     * If the user has no occupant entry at all, the role falls back to GUEST rather than failing.
     */
    @Test
    public void testGetUserRoleGuest()
    {
        new Expectations()
        {
            {
                multiUserChat.getOccupant(anyString);
                result = null;
            }
        };

        ChatRoomMemberRole role = chatRoomJabber.getUserRole();
        Assert.assertEquals(ChatRoomMemberRole.GUEST, role);
    }

    /**
     * Even when createAnswerForm yields null, getConfigurationForm still returns a non-null
     * wrapper.
     */
    @Test
    public void testGetConfigurationForm(@Injectable Form form)
        throws OperationFailedException, XMPPException
    {
        new Expectations()
        {
            {
                multiUserChat.getConfigurationForm();
                result = form;
                form.createAnswerForm();
                result = null;
            }
        };

        ChatRoomConfigurationForm conf = chatRoomJabber.getConfigurationForm();
        Assert.assertNotNull(conf);
    }

    /**
     * A forbidden XMPPException from Smack must surface as OperationFailedException.
     */
    @Test(expected = OperationFailedException.class)
    public void testGetConfigurationFormNoPrivilege()
        throws XMPPException, OperationFailedException
    {
        new Expectations()
        {
            {
                multiUserChat.getConfigurationForm();
                result = new XMPPException(new XMPPError(
                    XMPPError.Condition.forbidden, "Forbidden"));
            }
        };

        chatRoomJabber.getConfigurationForm();
    }

    /**
     * Persistence is read from service discovery on "dummyroom": the room counts as persistent
     * when the info contains the "muc_persistent" feature.
     */
    @Test
    public void testIsPersistent(
        @Mocked ServiceDiscoveryManager sdm,
        @Injectable DiscoverInfo discoverInfo)
        throws XMPPException
    {
        new Expectations()
        {
            {
                ServiceDiscoveryManager.getInstanceFor(
                    (Connection) withInstanceOf(Connection.class));
                result = sdm;
                sdm.discoverInfo("dummyroom");
                result = discoverInfo;
                discoverInfo.containsFeature("muc_persistent");
                result = true;

            }
        };

        boolean persistent = chatRoomJabber.isPersistent();
        Assert.assertTrue(persistent);
    }

    /**
     * A null DiscoverInfo means the room is reported as not persistent, with no exception thrown.
     */
    @Test
    public void testIsPersistentNullDiscover(
        @Mocked ServiceDiscoveryManager sdm)
        throws XMPPException
    {
        new Expectations()
        {
            {
                ServiceDiscoveryManager.getInstanceFor(
                    (Connection) withInstanceOf(Connection.class));
                result = sdm;
                sdm.discoverInfo("dummyroom");
                result = null;

            }
        };

        boolean persistent = chatRoomJabber.isPersistent();
        Assert.assertFalse(persistent);
    }

    @Test
    public void testGetNickName()
    {
        String nick = ChatRoomJabberImpl.getNickName("dummy@ourhost.com");
        Assert.assertEquals("dummy", nick);
    }

    /**
     * When there is no "@", the whole string is returned as the nickname.
     */
    @Test
    public void testGetNickNameIncomplete()
    {
        String nick = ChatRoomJabberImpl.getNickName("dummy");
        Assert.assertEquals("dummy", nick);
    }

    /**
     * Each member's contact is resolved to its own MetaContact, so all three distinct meta
     * contacts end up in the set.
     */
    @Test
    public void testGetMetaContactMembers(
        @Injectable Contact c1, @Injectable Contact c2,
        @Injectable Contact c3, @Injectable MetaContact mct1,
        @Injectable MetaContact mct2, @Injectable MetaContact mct3)
    {
        createChatMembers();

        new Expectations()
        {
            {
                m1.getContact();
                result = c1;
                m2.getContact();
                result = c2;
                m3.getContact();
                result = c3;

                metaContactListService.findMetaContactByContact(c1);
                result = mct1;
                metaContactListService.findMetaContactByContact(c2);
                result = mct2;
                metaContactListService.findMetaContactByContact(c3);
                result = mct3;
            }
        };

        Set<MetaContact> metaList = chatRoomJabber.getMetaContactMembers();
        Assert.assertEquals(3, metaList.size());
        Assert.assertThat(metaList, CoreMatchers.hasItems(
            mct1, mct2, mct3));
    }

    /**
     * m3 has no contact and c1 has no MetaContact, so both are skipped. Only mct2, reached through
     * m2, remains.
     */
    @Test
    public void testGetMetaContactMembersNulls(
        @Injectable MetaContactListService mcls, @Injectable Contact c1,
        @Injectable Contact c2, @Injectable MetaContact mct2)
    {
        createChatMembers();

        new Expectations()
        {
            {
                m1.getContact();
                result = c1;
                m2.getContact();
                result = c2;
                m3.getContact();
                result = null;

                metaContactListService.findMetaContactByContact(c1);
                result = null;
                metaContactListService.findMetaContactByContact(c2);
                result = mct2;
            }
        };

        Set<MetaContact> metaList = chatRoomJabber.getMetaContactMembers();
        Assert.assertEquals(1, metaList.size());
        Assert.assertThat(metaList, CoreMatchers.hasItems(mct2));
    }

    /**
     * The result is the complement of the previous case. Members with no contact (m3) or no
     * MetaContact (m1) contribute their addresses, while m2 is left out because it resolves to
     * mct2.
     */
    @Test
    public void testGetNonMetaContactMemberJids(
        @Injectable MetaContactListService mcls, @Injectable Contact c1,
        @Injectable Contact c2, @Injectable MetaContact mct2)
    {
        createChatMembers();

        new Expectations()
        {
            {
                m1.getContact();
                result = c1;
                m2.getContact();
                result = c2;
                m3.getContact();
                result = null;

                m1.getContactAddress();
                result = "dummy1@ourhost.com";
                m3.getContactAddress();
                result = "dummy3@ourhost.com";

                metaContactListService.findMetaContactByContact(c1);
                result = null;
                metaContactListService.findMetaContactByContact(c2);
                result = mct2;
            }
        };

        Set<String> jids = chatRoomJabber.getNonMetaContactMemberJids();
        Assert.assertEquals(2, jids.size());
        Assert.assertThat(jids, CoreMatchers.hasItems(
            "dummy1@ourhost.com", "dummy3@ourhost.com"));
    }

    /**
     * A fourth member, "ouruser", is added with the account's own address and no contact. It is
     * excluded, so only the three other addresses are returned.
     */
    @Test
    public void testGetNonMetaContactMemberJidsNotOur(
        @Injectable MetaContactListService mcls,
        @Injectable ChatRoomMemberJabberImpl me)
    {
        createChatMembers(me, "ouruser", true);

        new Expectations()
        {
            {
                m1.getContact();
                result = null;
                m2.getContact();
                result = null;
                m3.getContact();
                result = null;
                me.getContact();
                result = null;

                me.getContactAddress();
                result = "myaccount@ourhost.com";
            }
        };

        Set<String> jids = chatRoomJabber.getNonMetaContactMemberJids();
        Assert.assertEquals(3, jids.size());
        Assert.assertThat(jids, CoreMatchers.hasItems(
            "dummy1@ourhost.com", "dummy2@ourhost.com", "dummy3@ourhost.com"));
    }

    /**
     * Each new Expectations block replaces the previous results. The four combinations of
     * "conference created" and "room can be uplifted" give four different direct-invite resource
     * keys.
     */
    @Test
    public void testGetDirectInviteResource()
    {
        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = false;
                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = false;
            }
        };

        Assert.assertEquals("service.gui.conf.INVITE_NON_IM_NOT_IN_CONFERENCE",
            chatRoomJabber.getDirectInviteResource());

        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = false;
                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = true;
            }
        };

        Assert.assertEquals("service.gui.conf.INVITE_IM_NOT_IN_CONFERENCE",
            chatRoomJabber.getDirectInviteResource());

        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = true;
                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = false;
            }
        };

        Assert.assertEquals("service.gui.conf.INVITE_NON_IM_IN_CONFERENCE",
            chatRoomJabber.getDirectInviteResource());

        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = true;
                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = true;
            }
        };

        Assert.assertEquals("service.gui.conf.INVITE_IM_IN_CONFERENCE",
            chatRoomJabber.getDirectInviteResource());
    }

    /**
     * Unlike the direct-invite keys, an uplift-able room gives INVITE_OTHERS_IM whether or not a
     * conference exists. The two non-uplift-able cases differ by the IN_CONFERENCE suffix.
     */
    @Test
    public void testGetSelectOthersInviteResource()
    {
        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = false;
                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = false;
            }
        };

        Assert.assertEquals("service.gui.conf.INVITE_OTHERS_NON_IM",
            chatRoomJabber.getSelectOthersInviteResource());

        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = false;
                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = true;
            }
        };

        Assert.assertEquals("service.gui.conf.INVITE_OTHERS_IM",
            chatRoomJabber.getSelectOthersInviteResource());

        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = true;
                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = false;
            }
        };

        Assert.assertEquals("service.gui.conf.INVITE_OTHERS_NON_IM_IN_CONFERENCE",
            chatRoomJabber.getSelectOthersInviteResource());

        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = true;
                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = true;
            }
        };

        Assert.assertEquals("service.gui.conf.INVITE_OTHERS_IM",
            chatRoomJabber.getSelectOthersInviteResource());
    }

    /**
     * Inviting grants the user ownership, sends the Smack invitation, and posts the
     * "groupmembership" special message content "JID=...&Action=joined" to the room. With offline
     * invites supported, nothing is left in invitedParticipants afterwards.
     */
    @Test
    public void testInviteOfflineSupported(
        @Mocked(stubOutClassInitialization = true)
        OperationSetPersistentPresenceJabberImpl opsppj,
        @Mocked Message message, @Mocked Contact contact,
        @Mocked Occupant occupant)
        throws XMPPException
    {
        new Expectations()
        {
            {
                operationSetSpecialMessaging.createSpecialMessage(
                    "groupmembership", anyString);
                result = message;
                ConfigurationUtils.offlineMucInvitesSupported();
                result = true;
                multiUserChat.getOccupant("dummyroom/dummyuser1@ourhost.com");
                result = occupant;
                occupant.getNick();
                result = "dummyUserNick";
                occupant.getRole();
                result = "participant";
                provider.getOperationSet(OperationSetPersistentPresence.class);
                result = opsppj;
                opsppj.findContactByID(anyString);
                result = contact;
                message.getContent();
                result = "JID=dummyuser1@ourhost.com&Action=joined";
            }
        };

        chatRoomJabber.invite("dummyuser1@ourhost.com", "welcome", false);
        new Verifications()
        {
            {
                multiUserChat.grantOwnership("dummyuser1@ourhost.com");
                multiUserChat.invite("dummyuser1@ourhost.com", "welcome");
                multiUserChat.sendMessage("JID=dummyuser1@ourhost.com&"
                    + "Action=joined");
            }
        };

        Map<String, Object> invitedMap = Deencapsulation.getField(
            chatRoomJabber, "invitedParticipants");
        Assert.assertEquals(0, invitedMap.size());
    }

    /**
     * Same calls as the supported case, but with offline invites unsupported the invited JID stays
     * as one entry in invitedParticipants.
     */
    @Test
    public void testInviteOfflineNotSupported(
        @Mocked(stubOutClassInitialization = true)
        OperationSetPersistentPresenceJabberImpl opsppj,
        @Mocked Message message, @Mocked Contact contact,
        @Mocked Occupant occupant)
        throws XMPPException
    {
        new Expectations()
        {
            {
                operationSetSpecialMessaging.createSpecialMessage(
                    "groupmembership", anyString);
                result = message;
                ConfigurationUtils.offlineMucInvitesSupported();
                result = false;
                multiUserChat.getOccupant("dummyroom/dummyuser1@ourhost.com");
                result = occupant;
                occupant.getNick();
                result = "dummyUserNick";
                occupant.getRole();
                result = "participant";
                provider.getOperationSet(OperationSetPersistentPresence.class);
                result = opsppj;
                opsppj.findContactByID(anyString);
                result = contact;
                message.getContent();
                result = "JID=dummyuser1@ourhost.com&Action=joined";
            }
        };

        chatRoomJabber.invite("dummyuser1@ourhost.com", "welcome", false);
        new Verifications()
        {
            {
                multiUserChat.grantOwnership("dummyuser1@ourhost.com");
                multiUserChat.invite("dummyuser1@ourhost.com", "welcome");
                multiUserChat.sendMessage("JID=dummyuser1@ourhost.com&"
                    + "Action=joined");
            }
        };

        Map<String, Object> invitedMap = Deencapsulation.getField(
            chatRoomJabber, "invitedParticipants");
        Assert.assertEquals(1, invitedMap.size());
    }

    /**
     * With the second argument false, the message content is sent to the room as a plain string.
     */
    @Test
    public void testSendMessage(@Mocked Message message)
        throws OperationFailedException, XMPPException
    {
        new Expectations()
        {
            {
                message.getContent();
                result = "message content";
            }
        };

        chatRoomJabber.sendMessage(message, false);
        new Verifications()
        {
            {
                multiUserChat.sendMessage("message content");
            }
        };
    }

    /**
     * With the second argument true, the content is sent exactly once and the registered listener
     * receives a non-null delivered event. The event class's static initializer is stubbed out.
     */
    @Test
    public void testSendMessageFireEvent(
        @Mocked Message message, @Mocked ChatRoomMessageListener listener,
        @Mocked(stubOutClassInitialization = true)
        ChatRoomMessageDeliveredEvent chatRoomMessageDeliveredEvent)
        throws OperationFailedException, XMPPException
    {
        chatRoomJabber.addMessageListener(listener);

        new Expectations()
        {
            {
                message.getContent();
                result = "message content";
            }
        };

        chatRoomJabber.sendMessage(message, true);
        new Verifications()
        {
            {
                multiUserChat.sendMessage("message content");
                times = 1;
                listener.messageDelivered((ChatRoomMessageDeliveredEvent)
                    withNotNull());
            }
        };
    }

    /**
     * A timeout task is placed in invitedParticipants by hand. Cancelling it by the same JID must
     * remove the entry and leave the map empty.
     */
    @Test
    public void testCancelInvitationTimeoutTask()
    {
        Object inner = chatRoomJabber.getInvitationTimeoutTask(
            "unwantedummy@ourhost.com");
        Map<String, Object> invitedMap = Deencapsulation.getField(
            chatRoomJabber, "invitedParticipants");
        invitedMap.put("unwantedummy@ourhost.com", inner);
        chatRoomJabber.cancelInvitationTimeoutTask("unwantedummy@ourhost.com");
        Assert.assertEquals(0, invitedMap.size());
    }

    /**
     * Mute state flips on each call. The first toggle stores "true" under "chatRoomMuted" for
     * "dummyroom", the second stores null, and each write is expected exactly once.
     */
    @Test
    public void testToggleMute()
    {
        new Expectations()
        {
            {
                ConfigurationUtils.updateChatRoomProperty(
                    provider, "dummyroom", "chatRoomMuted", "true");
                times = 1;
                ConfigurationUtils.updateChatRoomProperty(
                    provider, "dummyroom", "chatRoomMuted", null);
                times = 1;
            }
        };

        chatRoomJabber.toggleMute();
        chatRoomJabber.toggleMute();
    }

    /**
     * When the room is already joined under the requested nickname, joinAs neither changes the
     * nickname nor fires a local presence event.
     */
    @Test
    public void testJoinAsIsJoinedNameIsUpToDate()
        throws OperationFailedException, XMPPException
    {
        new Expectations()
        {
            {
                multiUserChat.isJoined();
                result = true;
                multiUserChat.getNickname();
                result = "myDummyNick";
            }
        };

        chatRoomJabber.joinAs("myDummyNick", password, eventDate);
        new Verifications()
        {
            {
                multiUserChat.changeNickname(anyString);
                times = 0;
                operationSetMultiUserChatJabber.fireLocalUserPresenceEvent(
                    chatRoomJabber, anyString, anyString, null, eventDate);
                times = 0;
            }
        };
    }

    /**
     * Already joined under a different nickname, so joinAs switches to "myDummyNick". It then
     * fires "LocalUserJoined" for the account address with a null reason and the given date.
     */
    @Test
    public void testJoinAsIsJoinedNameIsUpdated(
            @Mocked(stubOutClassInitialization = true)
            OperationSetPersistentPresenceJabberImpl opsppj,
            @Mocked Occupant occupant)
        throws OperationFailedException, XMPPException
    {
        new Expectations()
        {
            {
                multiUserChat.isJoined();
                result = true;
                multiUserChat.getNickname();
                result = "myOldDummyNickname";
                occupant.getRole();
                result = "participant";
                provider.getOperationSet(OperationSetPersistentPresence.class);
                result = opsppj;
            }
        };

        chatRoomJabber.joinAs("myDummyNick", password, eventDate);
        new Verifications()
        {
            {
                multiUserChat.changeNickname("myDummyNick");
                operationSetMultiUserChatJabber.fireLocalUserPresenceEvent(
                    chatRoomJabber, "myaccount@ourhost.com",
                    "LocalUserJoined", null, eventDate);
            }
        };
    }

    /**
     * Not yet joined, so joinAs must end by firing "LocalUserJoined" for the account address with
     * the given date.
     */
    @Test
    public void testJoinAsNotJoined(
        @Mocked(stubOutClassInitialization = true)
        OperationSetPersistentPresenceJabberImpl opsppj,
        @Mocked Occupant occupant)
        throws OperationFailedException
    {
        new Expectations()
        {
            {
                multiUserChat.isJoined();
                result = false;
                occupant.getRole();
                result = "participant";
                provider.getOperationSet(OperationSetPersistentPresence.class);
                result = opsppj;
            }
        };

        chatRoomJabber.joinAs("myDummyNick", password, eventDate);
        new Verifications()
        {
            {
                operationSetMultiUserChatJabber.fireLocalUserPresenceEvent(
                    chatRoomJabber, "myaccount@ourhost.com",
                    "LocalUserJoined", null, eventDate);
            }
        };
    }

    /**
     * Destroying the room is checked to destroy it on the server and detach its packet listener.
     * It must also delete its saved configuration, mark its history as closed and remove it from
     * the operation set. Finally it fires the given event type and reason for the local account.
     */
    @Test
    public void testDestroy() throws XMPPException
    {
        chatRoomJabber.destroy(eventDate, "aEventType", "end of business");
        new Verifications()
        {
            {
                multiUserChat.destroy(null, null);
                xmppConnection.removePacketListener((PacketListener)withNotNull());
                ConfigurationUtils.deleteChatRoom(provider, "dummyroom");
                messageHistoryService.setChatroomClosedStatus(
                    chatRoomJabber, true);
                operationSetMultiUserChatJabber.removeChatRoom(
                    chatRoomJabber);
                operationSetMultiUserChatJabber.fireLocalUserPresenceEvent(
                    chatRoomJabber, "myaccount@ourhost.com",
                    "aEventType", "end of business", eventDate);
            }
        };
    }

    /**
     * Banning uses the member's contact address with the given reason, then sends a message into
     * the room.
     */
    @Test
    public void testBanParticipant(@Mocked Message message)
        throws OperationFailedException, XMPPException
    {
        createChatMembers();

        new Expectations()
        {
            {
                operationSetSpecialMessaging.createSpecialMessage(
                    "groupmembership", anyString);
                result = message;
                m1.getContactAddress();
                result = "dummy1@ourhost.com";
            }
        };

        chatRoomJabber.banParticipant(m1, "spam");
        new Verifications()
        {
            {
                multiUserChat.banUser("dummy1@ourhost.com", "spam");
                multiUserChat.sendMessage(anyString);
            }
        };
    }

    /**
     * An XMPPException from banUser must be rethrown as OperationFailedException. Here the
     * single-member map is set up directly rather than through the helper.
     */
    @Test(expected = OperationFailedException.class)
    public void testBanParticipantForbidden(
        @Mocked(stubOutClassInitialization = true)
        OperationSetPersistentPresenceJabberImpl operationSet,
        @Mocked Message message)
        throws OperationFailedException, XMPPException
    {
        Map<String, ChatRoomMemberJabberImpl> members = new TreeMap<>(
            String.CASE_INSENSITIVE_ORDER);
        members.put("member1", m1);

        new Expectations()
        {
            {
                m1.getContactAddress();
                result = "dummy1@ourhost.com";
                operationSetSpecialMessaging.createSpecialMessage(
                    "groupmembership", anyString);
                result = message;
                multiUserChat.banUser("dummy1@ourhost.com", "spam");
                result = new XMPPException();
                multiUserChat.getOccupant("dummyroom/dummy1@ourhost.com");
                result = null;
                provider.getOperationSet(OperationSetPersistentPresence.class);
                result = operationSet;
            }
        };

        chatRoomJabber.setMembers(members);
        chatRoomJabber.banParticipant(m1, "spam");
    }

    /**
     * Builds the room's member map keyed without regard to case, so lookups ignore case and
     * iteration runs in ascending key order. When addressExpectationsRequired is true, m1 to m3
     * get the addresses dummy1 to dummy3 at ourhost.com.
     */
    private void createChatMembers(
        @Mocked ChatRoomMemberJabberImpl dummy, String name,
        boolean addressExpectationsRequired)

    {
        // member map keys are case insensitive and kept in ascending order
        Map<String, ChatRoomMemberJabberImpl> members =
            new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        members.put("member1", m1);
        members.put("member2", m2);
        // The extra member is added only when a name is given. The no-argument helpers pass null
        // for both the member and its name.
        if(name != null)
            members.put(name, dummy);
        members.put("member3", m3);

        if(addressExpectationsRequired)
        {
            new Expectations()
            {
                {
                    m1.getContactAddress();
                    result = "dummy1@ourhost.com";
                    m2.getContactAddress();
                    result = "dummy2@ourhost.com";
                    m3.getContactAddress();
                    result = "dummy3@ourhost.com";
                }
            };
        }
        // Replaces the room's members with this map, so the tests control exactly who is in the
        // room.
        chatRoomJabber.setMembers(members);
    }

    /**
     * Three members with no recorded addresses, for tests that record their own per-member
     * expectations.
     */
    private void createChatMembers()
    {
        createChatMembers(null, null, false);
    }

    /**
     * Three members whose addresses are recorded as dummy1, dummy2 and dummy3 at ourhost.com.
     */
    private void createChatMembersWithAddressExpectations()
    {
        createChatMembers(null, null, true);
    }
}
