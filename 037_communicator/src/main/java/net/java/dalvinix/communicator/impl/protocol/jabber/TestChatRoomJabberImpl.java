/*
 * Tests ChatRoomJabberImpl in isolation with JMockit. Every collaborator the room reaches is a
 * mock field, and init builds one fresh room before each test. Those collaborators are the
 * provider, the XMPP connection, the smack MultiUserChat, the operation sets and the looked-up
 * services. init registers the service mocks in a ServiceMap and installs the configuration and
 * activator expectation helpers over that map. It then stubs the provider so the room sees a
 * registered connection, an account, its operation sets and a fixed room name. Each test adds its
 * own expectations, calls one room method, and checks the outcome with assertions or
 * Verifications. Private room state, the members map and the invited-participants map, is read or
 * replaced by field name through Deencapsulation.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import mockit.Deencapsulation;
import mockit.Expectations;
import mockit.Injectable;
import mockit.Mocked;
import mockit.NonStrictExpectations;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ConfigurationServiceExpectations;
import net.java.dalvinix.communicator.impl.unittest.ConfigurationUtilsExpectations;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.ServiceMap;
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

import org.hamcrest.CoreMatchers;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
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

/**
 * Unit tests for the chat room.
 */
@RunWith(JMockit.class)
public final class TestChatRoomJabberImpl
{
    @Mocked
    ThreadingServiceImpl threadingService;

    /**
     * Every getter the room needs from this provider is stubbed in init.
     */
    @Mocked
    ProtocolProviderServiceJabberImpl provider;

    @Mocked
    MessageHistoryService messageHistoryService;

    @Mocked
    MetaContactListService metaContactListService;

    @Mocked
    ConferenceService conferenceService;

    /**
     * The connection handed out by provider.getConnection(); testDestroy checks that a packet
     * listener is removed from it.
     */
    @Mocked
    XMPPConnection xmppConnection;

    /**
     * stubOutClassInitialization keeps the static initializer of AccountID from running while it
     * is mocked.
     */
    @Mocked(stubOutClassInitialization = true)
    AccountID accountID;

    @Mocked
    ConfigurationServiceImpl configurationService;

    @Mocked
    ResourceManagementServiceImpl resourceManagementService;

    /**
     * The global scope handed to ConfigurationServiceExpectations together with the user scope
     * declared next.
     */
    @Mocked
    ScopedConfigurationService global;

    @Mocked
    ScopedConfigurationService user;

    /**
     * The smack room wrapped by the instance under test. Its getRoom() is stubbed in init, and
     * many expected JIDs and keys below start with that room name.
     */
    @Mocked
    MultiUserChat multiUserChat;

    /**
     * Returned by the provider whenever the room asks for the special-messaging operation set, and
     * used to build group membership messages.
     */
    @Mocked
    OperationSetSpecialMessagingJabberImpl operationSetSpecialMessaging;

    /**
     * Returned by the provider for the multi-user-chat operation set; joinAs and destroy are
     * checked to fire local user presence events on it.
     */
    @Mocked
    OperationSetMultiUserChatJabberImpl operationSetMultiUserChatJabber;

    @Mocked
    AnalyticsService analyticsService;

    @Injectable
    ChatRoomMemberJabberImpl m1;

    @Injectable
    ChatRoomMemberJabberImpl m2;

    @Injectable
    ChatRoomMemberJabberImpl m3;

    /**
     * Rebuilt by init before every test, so no state carries from one test to the next.
     */
    private ChatRoomJabberImpl chatRoomJabber;
    /**
     * One Date object is passed into joinAs and destroy and then expected back in the fired
     * events, so the verifications can match it.
     */
    private final Date eventDate = new Date();
    /**
     * An arbitrary password passed to joinAs; no test checks what the room does with it.
     */
    private final byte[] password = {123, 122, 111, 0};

    /**
     * Filled by initDependencies and shared with the activator and configuration expectation
     * helpers.
     */
    private ServiceMap serviceMap;

    @Before
    public void init()
    {
        // The map must be filled before the helpers below receive it, because they hand out the
        // services it holds.
        initDependencies();

        new ConfigurationServiceExpectations(
            configurationService, global, user);

        new JabberActivatorExpectations(serviceMap);
        new ProtocolProviderActivatorExpectations(serviceMap);
        new UtilActivatorExpectations(serviceMap);

        // Non-strict expectations allow each stubbed call any number of times, including not at
        // all, so tests that never touch a given stub still pass.
        new NonStrictExpectations()
        {
            {
                provider.getConnection();
                result = xmppConnection;

                provider.isRegistered();
                result = true;

                provider.getAccountID();
                result = accountID;

                provider.getOperationSet(OperationSetSpecialMessaging.class);
                result = operationSetSpecialMessaging;

                provider.getOperationSet(OperationSetMultiUserChat.class);
                result = operationSetMultiUserChatJabber;

                // This account address is what the room reports as the local user in fired
                // presence events. The getNonMetaContactMemberJids tests also use it to exclude
                // the local user.
                accountID.getAccountAddress();
                result = "myaccount@ourhost.com";

                // The room name drives several expected values: occupant JIDs are built as room
                // plus "/" plus nick, and service discovery and chat room configuration calls are
                // keyed on it.
                multiUserChat.getRoom();
                result = "dummyroom";
            }
        };

        new ConfigurationUtilsExpectations(serviceMap);

        // Built last so that every stub and service is in place when the constructor runs.
        chatRoomJabber
            = new ChatRoomJabberImpl(multiUserChat, provider);
    }

    /**
     * Only these seven services are registered; other types the room uses are reached through the
     * provider stubs instead.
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
     * Tests getSubject() when there is an empty subject.
     */
    @Test
    public void testGetSubjectEmptyOnServer()
    {
        // The server reports an empty subject.
        new NonStrictExpectations()
        {
            {
                multiUserChat.getSubject();
                result = "";
            }
        };

        String subject = chatRoomJabber.getSubject();

        // An empty server subject is not passed through; the room returns "chatroomproperty"
        // instead.
        Assert.assertEquals("chatroomproperty", subject);
    }

    /**
     * Tests getSubject() retrieves the subject from the server.
     */
    @Test
    public void testGetSubjectFromServer()
    {
        // A non-empty subject from the server is returned unchanged.
        new NonStrictExpectations()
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
     * Tests the conversion from a smack role to SC roles.
     */
    @Test
    public void testsmackRoleToScRole()
    {
        // The mapping ignores case: "moderator", "Moderator" and "MODERATOR" all give MODERATOR,
        // and the three spellings of participant all give MEMBER.
        Assert.assertEquals(ChatRoomMemberRole.MODERATOR,
                ChatRoomJabberImpl.smackRoleToScRole("moderator"));

        Assert.assertEquals(ChatRoomMemberRole.MODERATOR,
                ChatRoomJabberImpl.smackRoleToScRole("Moderator"));

        Assert.assertEquals(ChatRoomMemberRole.MODERATOR,
                ChatRoomJabberImpl.smackRoleToScRole("MODERATOR"));

        Assert.assertEquals(ChatRoomMemberRole.MEMBER,
                ChatRoomJabberImpl.smackRoleToScRole("participant"));

        Assert.assertEquals(ChatRoomMemberRole.MEMBER,
                ChatRoomJabberImpl.smackRoleToScRole("Participant"));

        Assert.assertEquals(ChatRoomMemberRole.MEMBER,
                ChatRoomJabberImpl.smackRoleToScRole("PARTICIPANT"));

        // Every other name tried here maps to GUEST, whether it is a real smack role or not.
        Assert.assertEquals(ChatRoomMemberRole.GUEST,
                ChatRoomJabberImpl.smackRoleToScRole("guest"));

        Assert.assertEquals(ChatRoomMemberRole.GUEST,
                ChatRoomJabberImpl.smackRoleToScRole("Guest"));

        Assert.assertEquals(ChatRoomMemberRole.GUEST,
                ChatRoomJabberImpl.smackRoleToScRole("GUEST"));

        Assert.assertEquals(ChatRoomMemberRole.GUEST,
                ChatRoomJabberImpl.smackRoleToScRole("SilentMember"));

        Assert.assertEquals(ChatRoomMemberRole.GUEST,
                ChatRoomJabberImpl.smackRoleToScRole("Outcast"));

        Assert.assertEquals(ChatRoomMemberRole.GUEST,
                ChatRoomJabberImpl.smackRoleToScRole("visitor"));

        Assert.assertEquals(ChatRoomMemberRole.GUEST,
                ChatRoomJabberImpl.smackRoleToScRole("reader"));
    }

    /**
     * Tests that getting an member which exists works fine.
     */
    @Test
    public void testGetMemberForSmackParticipantSuccess(
        @Mocked ChatRoomMemberJabberImpl dummy)
    {
        // Adds the dummy under the key "dummyparticipant", next to member1 to member3 in the
        // members map.
        createChatMembers(dummy, "dummyparticipant");

        // Both the name and the contact address of the dummy are stubbed, so the lookup by the
        // full "room1/dummyparticipant" string succeeds whichever of the two the room compares.
        new NonStrictExpectations()
        {
            {
                dummy.getName();
                result = "dummyparticipant";

                dummy.getContactAddress();
                result = "room1/dummyparticipant";
            }
        };

        ChatRoomMemberJabberImpl chatRoomMember = chatRoomJabber
                .getMemberForSmackParticipant("room1/dummyparticipant", false);

        Assert.assertEquals(dummy, chatRoomMember);
    }

    /**
     * Tests getMemberForSmackParticipant() when the participant which is
     * searched does not exist.
     */
    @Test
    public void testGetMemberForSmackParticipantNotExist()
    {
        // Only member1 to member3 exist, none of them matches, and create is false, so the lookup
        // must return null rather than a new member.
        createChatMembers();

        ChatRoomMemberJabberImpl chatRoomMember = chatRoomJabber
                .getMemberForSmackParticipant("room1/dummyparticipant", false);

        Assert.assertNull(chatRoomMember);
    }

    /**
     * Tests getMemberForSmackParticipant() when the participant does not
     * exist and we need to create it.
     */
    @Test
    public void testGetMemberForSmackParticipantNotExistCreate(
        @Mocked(stubOutClassInitialization = true)
        OperationSetPersistentPresenceJabberImpl operationSet,
        @Mocked Contact contact)
    {
        createChatMembers();

        new NonStrictExpectations()
        {
            {
                // With create set to true, the new member's address is built from the part after
                // the slash plus "@" plus this server address. For example,
                // "room1/dummyparticipant" becomes "dummyparticipant@testhost", as the assertion
                // below expects.
                accountID.getAccountPropertyString("SERVER_ADDRESS");
                result = "testhost";

                provider.getOperationSet(OperationSetPersistentPresence.class);
                result = operationSet;

                // Any contact id resolves to the mocked contact, so building the member does not
                // fail on a missing roster entry.
                operationSet.findContactByID(anyString);
                result = contact;
            }
        };

        ChatRoomMemberJabberImpl chatRoomMember = chatRoomJabber
                .getMemberForSmackParticipant("room1/dummyparticipant", true);

        // The created member gets the nick part as its name and the server-qualified address as
        // its contact address.
        Assert.assertNotNull(chatRoomMember);
        Assert.assertEquals("dummyparticipant@testhost",
                chatRoomMember.getContactAddress());
        Assert.assertEquals("dummyparticipant",
                chatRoomMember.getName());
    }

    /**
     * Tests getUserRole() when the user is a simple member of the room.
     */
    @Test
    public void testGetUserRole(
        @Injectable Occupant occupant)
    {
        // The room looks up its own occupant by room plus "/" plus its nickname, here
        // "dummyroom/mydummyname". The "participant" role of that occupant maps to MEMBER.
        new NonStrictExpectations()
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
     * Tests getUserRole() when the user is a guest of the room.
     */
    @Test
    public void testGetUserRoleGuest()
    {
        // With no nickname or occupant stubbed, the room reports the user as GUEST.
        ChatRoomMemberRole role = chatRoomJabber.getUserRole();

        Assert.assertEquals(ChatRoomMemberRole.GUEST, role);
    }

    /**
     * Tests getConfigurationForm() when we have rights to obtain the form.
     */
    @Test
    public void testGetConfigurationForm(
        @Injectable Form form)
        throws OperationFailedException,
               XMPPException
    {
        // Even though createAnswerForm() yields null here, the room must still return a non-null
        // configuration form.
        new NonStrictExpectations()
        {
            {
                multiUserChat.getConfigurationForm();
                result = form;

                form.createAnswerForm();
                result = null;
            }
        };

        ChatRoomConfigurationForm conf
            = chatRoomJabber.getConfigurationForm();

        Assert.assertNotNull(conf);
    }

    /**
     * Test getConfigurationForm() when an XMPPException is thrown by the
     * multiUserChat.
     */
    @Test(expected = OperationFailedException.class)
    public void testGetConfigurationFormNoPrivilege(
        @Injectable XMPPException xmppexception,
        @Injectable XMPPError xmppError)
        throws XMPPException,
               OperationFailedException
    {
        // Assigning an exception to result makes getConfigurationForm() throw it. An XMPPException
        // carrying error code 403 must reach the caller as OperationFailedException.
        new NonStrictExpectations()
        {
            {
                multiUserChat.getConfigurationForm();
                result = xmppexception;

                xmppexception.getXMPPError();
                result = xmppError;

                xmppError.getCode();
                result = 403;
            }
        };

        chatRoomJabber.getConfigurationForm();
    }

    /**
     * Tests isPersistent() when the chat room is persistent.
     */
    @Test
    public void testIsPersistent(
        @Mocked ServiceDiscoveryManager sdm,
        @Injectable DiscoverInfo discoverInfo)
        throws XMPPException
    {
        // The room asks service discovery for info on its own name and reports persistence when
        // the "muc_persistent" feature is present.
        new NonStrictExpectations()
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
     * Test isPersistent() when discover is null.
     */
    @Test
    public void testIsPersistentNullDiscover(
        @Mocked ServiceDiscoveryManager sdm)
        throws XMPPException
    {
        // A null discovery result must give false rather than an exception.
        new NonStrictExpectations()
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

    /**
     * Tests getNickName() when we're passing a complete jid.
     */
    @Test
    public void testGetNickName()
    {
        String nick = ChatRoomJabberImpl.getNickName("dummy@ourhost.com");

        Assert.assertEquals("dummy", nick);
    }

    /**
     * Tests getNickName() when we're passing an id with no @ sign.
     */
    @Test
    public void testGetNickNameIncomplete()
    {
        // Without an "@", the input comes back unchanged.
        String nick = ChatRoomJabberImpl.getNickName("dummy");

        Assert.assertEquals("dummy", nick);
    }

    /**
     * Tests getMetaContactMembers().
     */
    @Test
    public void testGetMetaContactMembers(
        @Injectable Contact c1,
        @Injectable Contact c2,
        @Injectable Contact c3,
        @Injectable MetaContact mct1,
        @Injectable MetaContact mct2,
        @Injectable MetaContact mct3)
    {
        // Each of the three members has a contact that resolves to its own MetaContact, so the
        // result holds all three.
        createChatMembers();

        new NonStrictExpectations()
        {
            {
                m1.getContact();
                result = c1;
                m2.getContact();
                result = c2;
                m3.getContact();
                result = c3;

                metaContactListService.findMetaContactByContact(
                        c1);
                result = mct1;

                metaContactListService.findMetaContactByContact(
                        c2);
                result = mct2;

                metaContactListService.findMetaContactByContact(
                        c3);
                result = mct3;
            }
        };

        Set<MetaContact> metaList = chatRoomJabber
                .getMetaContactMembers();

        Assert.assertEquals(3, metaList.size());
        Assert.assertThat(metaList, CoreMatchers.hasItems(mct1, mct2, mct3));
    }

    /**
     * Tests getMetaContactMembers() when there are null values which should
     * not be added to the set.
     */
    @Test
    public void testGetMetaContactMembersNulls(
        @Injectable MetaContactListService mcls,
        @Injectable Contact c1,
        @Injectable Contact c2,
        @Injectable MetaContact mct2)
    {
        // m3 has no contact and c1 has no MetaContact, so only mct2 is collected. Null contacts
        // and null MetaContacts must both be skipped, not added.
        createChatMembers();

        new NonStrictExpectations()
        {
            {
                m1.getContact();
                result = c1;
                m2.getContact();
                result = c2;
                m3.getContact();
                result = null;

                metaContactListService.findMetaContactByContact(
                        c1);
                result = null;

                metaContactListService.findMetaContactByContact(
                        c2);
                result = mct2;
            }
        };

        Set<MetaContact> metaList = chatRoomJabber
                .getMetaContactMembers();

        Assert.assertEquals(1, metaList.size());
        Assert.assertThat(metaList, CoreMatchers.hasItems(mct2));
    }

    /**
     * Tests getNonMetaContactMemberJids().
     */
    @Test
    public void testGetNonMetaContactMemberJids(
        @Injectable MetaContactListService mcls,
        @Injectable Contact c1,
        @Injectable Contact c2,
        @Injectable MetaContact mct2)
    {
        // The JIDs returned are those of members without a MetaContact. m1's contact has none and
        // m3 has no contact at all, giving their two addresses. m2 is left out because its contact
        // maps to mct2.
        createChatMembers();

        new NonStrictExpectations()
        {
            {
                m1.getContact();
                result = c1;
                m2.getContact();
                result = c2;
                m3.getContact();
                result = null;

                metaContactListService.findMetaContactByContact(
                        c1);
                result = null;

                metaContactListService.findMetaContactByContact(
                        c2);
                result = mct2;
            }
        };

        Set<String> jids = chatRoomJabber
                .getNonMetaContactMemberJids();

        Assert.assertEquals(2, jids.size());
        Assert.assertThat(jids, CoreMatchers.hasItems(
            "dummy1@ourhost.com",
            "dummy3@ourhost.com"));
    }

    /**
     * Tests getNonMetaContactMemberJids() when the user is in the room.
     */
    @Test
    public void testGetNonMetaContactMemberJidsNotOur(
        @Injectable MetaContactListService mcls,
        @Injectable ChatRoomMemberJabberImpl me)
    {
        // Adds a fourth member, "me", whose contact address equals the stubbed account address.
        createChatMembers(me, "ouruser");

        new NonStrictExpectations()
        {
            {
                m1.getContact();
                result = null;
                m2.getContact();
                result = null;
                m3.getContact();
                result = null;
                // None of the members has a contact. All four would count as non-meta members, but
                // the one matching the local account must be excluded, leaving three.
                me.getContact();
                result = null;

                me.getContactAddress();
                result = "myaccount@ourhost.com";
            }
        };

        Set<String> jids = chatRoomJabber
                .getNonMetaContactMemberJids();

        Assert.assertEquals(3, jids.size());
        Assert.assertThat(jids, CoreMatchers.hasItems(
                "dummy1@ourhost.com",
                "dummy2@ourhost.com",
                "dummy3@ourhost.com"));
    }

    /**
     * Tests getDirectInviteResource().
     */
    @Test
    public void testGetDirectInviteResource()
    {
        // Unlike the non-strict blocks, these expectations record calls that the room must
        // actually make. The resource key is chosen from two flags: whether a conference exists,
        // and whether the room can be uplifted. Case (no conference, no uplift) gives the
        // NON_IM_NOT_IN_CONFERENCE key.
        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = false;

                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = false;
            }
        };

        Assert.assertEquals(
                "service.gui.conf.INVITE_NON_IM_NOT_IN_CONFERENCE",
                chatRoomJabber.getDirectInviteResource());

        // Case (no conference, uplift possible) gives the IM_NOT_IN_CONFERENCE key.
        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = false;

                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = true;
            }
        };

        Assert.assertEquals(
                "service.gui.conf.INVITE_IM_NOT_IN_CONFERENCE",
                chatRoomJabber.getDirectInviteResource());

        // Case (conference, no uplift) gives NON_IM_IN_CONFERENCE.
        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = true;

                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = false;
            }
        };

        Assert.assertEquals(
                "service.gui.conf.INVITE_NON_IM_IN_CONFERENCE",
                chatRoomJabber.getDirectInviteResource());

        // Case (conference, uplift possible) gives IM_IN_CONFERENCE, covering all four
        // combinations.
        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = true;

                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = true;
            }
        };

        Assert.assertEquals(
                "service.gui.conf.INVITE_IM_IN_CONFERENCE",
                chatRoomJabber.getDirectInviteResource());
    }

    /**
     * Tests getSelectOthersInviteResource().
     */
    @Test
    public void testGetSelectOthersInviteResource()
    {
        // This uses the same two flags as the direct invite test. Case (no conference, no uplift)
        // gives INVITE_OTHERS_NON_IM.
        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = false;

                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = false;
            }
        };

        Assert.assertEquals(
                "service.gui.conf.INVITE_OTHERS_NON_IM",
                chatRoomJabber.getSelectOthersInviteResource());

        // Case (no conference, uplift possible) gives INVITE_OTHERS_IM.
        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = false;

                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = true;
            }
        };

        Assert.assertEquals(
                "service.gui.conf.INVITE_OTHERS_IM",
                chatRoomJabber.getSelectOthersInviteResource());

        // Case (conference, no uplift) gives the in-conference NON_IM key.
        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = true;

                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = false;
            }
        };

        Assert.assertEquals(
                "service.gui.conf.INVITE_OTHERS_NON_IM_IN_CONFERENCE",
                chatRoomJabber.getSelectOthersInviteResource());

        // Case (conference, uplift possible) also gives INVITE_OTHERS_IM, so once uplift is
        // possible the conference flag makes no difference.
        new Expectations()
        {
            {
                conferenceService.isConferenceCreated();
                result = true;

                conferenceService.canChatRoomBeUplifted((ChatRoom) any);
                result = true;
            }
        };

        Assert.assertEquals(
                "service.gui.conf.INVITE_OTHERS_IM",
                chatRoomJabber.getSelectOthersInviteResource());
    }

    /**
     * Tests invite() when the server supports offline invites.
     */
    @Test
    public void testInviteOfflineSupported(
        @Mocked(stubOutClassInitialization = true)
        OperationSetPersistentPresenceJabberImpl opsppj,
        @Mocked Message message,
        @Mocked Contact contact,
        @Mocked Occupant occupant)
        throws XMPPException
    {
        new NonStrictExpectations()
        {
            {
                // Any group membership special message the room builds is this mock, and its
                // content is stubbed below so the verification can match the text sent.
                operationSetSpecialMessaging.createSpecialMessage(
                        "groupmembership", anyString);
                result = message;

                ConfigurationUtils.offlineMucInvitesSupported();
                result = true;

                // The invitee's occupant is looked up as room plus "/" plus the invited JID.
                multiUserChat.getOccupant("dummyroom/dummyuser1@ourhost.com");
                result = occupant;

                occupant.getNick();
                result = "dummyUserNick";

                provider.getOperationSet(OperationSetPersistentPresence.class);
                result = opsppj;

                opsppj.findContactByID(anyString);
                result = contact;

                message.getContent();
                result = "JID=dummyuser1@ourhost.com&Action=joined";
            }
        };

        // Invites without the third flag set, after offline invite support was stubbed on.
        chatRoomJabber.invite("dummyuser1@ourhost.com", "welcome", false);

        // An invite grants the invitee ownership, sends the MUC invitation with the reason, and
        // posts the membership message content to the room.
        new Verifications()
        {
            {
                multiUserChat.grantOwnership("dummyuser1@ourhost.com");

                multiUserChat.invite("dummyuser1@ourhost.com", "welcome");

                multiUserChat.sendMessage("JID=dummyuser1@ourhost.com&Action=joined");
            }
        };

        // Reads the private invited-participants map through reflection; the cast is unchecked.
        Map<String, Object> invitedMap
                = (Map<String, Object>)Deencapsulation.getField(
                        chatRoomJabber,
                        "invitedParticipants");
        // With offline invites supported, nothing is left pending after the invite.
        Assert.assertEquals(0, invitedMap.size());
    }

    /**
     * Tests invite() when the server does not support offline invites.
     */
    @Test
    public void testInviteOfflineNotSupported(
        @Mocked(stubOutClassInitialization = true)
        OperationSetPersistentPresenceJabberImpl opsppj,
        @Mocked Message message,
        @Mocked Contact contact,
        @Mocked Occupant occupant)
        throws XMPPException
    {
        new NonStrictExpectations()
        {
            {
                operationSetSpecialMessaging.createSpecialMessage(
                        "groupmembership", anyString);
                result = message;

                ConfigurationUtils.offlineMucInvitesSupported();
                // Same invite as the previous test, but the server does not support offline
                // invites.
                result = false;

                multiUserChat.getOccupant("dummyroom/dummyuser1@ourhost.com");
                result = occupant;

                occupant.getNick();
                result = "dummyUserNick";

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

                multiUserChat.sendMessage("JID=dummyuser1@ourhost.com&Action=joined");
            }
        };

        Map<String, Object> invitedMap
                = (Map<String, Object>)Deencapsulation.getField(
                        chatRoomJabber,
                        "invitedParticipants");
        // Without offline invite support, the invitee stays in the invited map as one pending
        // entry.
        Assert.assertEquals(1, invitedMap.size());
    }

    /**
     * Tests sendMessage().
     */
    @Test
    public void testSendMessage(
        @Mocked Message message)
        throws OperationFailedException,
               XMPPException
    {
        new NonStrictExpectations()
        {
            {
                message.getContent();
                result = "message content";
            }
        };

        // Passing false as the second argument only sends; no delivery event is required.
        chatRoomJabber.sendMessage(message, false);

        new Verifications()
        {
            {
                // The room sends the text content of the message, not the Message object itself.
                multiUserChat.sendMessage("message content");
            }
        };
    }

    /**
     * Test sendMessage() when we need it to fire an event.
     */
    @Test
    public void testSendMessageFireEvent(
        @Mocked Message message,
        @Mocked ChatRoomMessageListener listener,
        @Mocked(stubOutClassInitialization = true)
        ChatRoomMessageDeliveredEvent chatRoomMessageDeliveredEvent)
        throws OperationFailedException,
               XMPPException
    {
        // The listener must be registered before sending for it to receive the delivery event.
        chatRoomJabber.addMessageListener(listener);

        new NonStrictExpectations()
        {
            {
                message.getContent();
                result = "message content";
            }
        };

        // Passing true asks the room to fire a delivered event after sending.
        chatRoomJabber.sendMessage(message, true);

        new Verifications()
        {
            {
                multiUserChat.sendMessage("message content");
                // The text is sent exactly once, and the listener then gets a non-null delivered
                // event.
                times = 1;

                listener.messageDelivered(
                        (ChatRoomMessageDeliveredEvent) withNotNull());
            }
        };
    }

    /**
     * Tests cancelInvitationTimeoutTask().
     */
    @Test
    public void testCancelInvitationTimeoutTask()
    {
        // Builds a real InvitationTimeoutTask inner instance by reflection, with the JID as its
        // constructor argument. The inner class name must match the one in ChatRoomJabberImpl.
        Object inner = Deencapsulation
                .newInnerInstance("InvitationTimeoutTask",
                        chatRoomJabber,
                        new Object[] { "unwantedummy@ourhost.com" });

        Map<String, Object> invitedMap
            = (Map<String, Object>)Deencapsulation.getField(
                    chatRoomJabber,
                    "invitedParticipants");

        // Seeds the pending-invitation map directly, so the test does not depend on invite().
        invitedMap.put("unwantedummy@ourhost.com", inner);

        chatRoomJabber
                .cancelInvitationTimeoutTask("unwantedummy@ourhost.com");

        // Cancelling removes the entry for that JID, leaving the map empty.
        Assert.assertEquals(0, invitedMap.size());
    }

    /**
     * Tests toggleMute().
     */
    @Test
    public void testToggleMute()
    {
        // Strict expectations, each required once. The first toggle stores "true" under
        // "chatRoomMuted" for this room, and the second clears it by storing null.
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
     * Tests joinAs() when the smack connection is already joined and the
     * names are equal.
     */
    @Test
    public void testJoinAsIsJoinedNameIsUpToDate()
        throws OperationFailedException,
               XMPPException
    {
        // The room is already joined under the requested nickname.
        new NonStrictExpectations()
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
                // With nothing to change, there is no nickname change and no local presence event.
                multiUserChat.changeNickname(anyString);
                times = 0;

                operationSetMultiUserChatJabber.fireLocalUserPresenceEvent(
                    chatRoomJabber, anyString, anyString, null, eventDate);
                times = 0;
            }
        };
    }

    /**
     * Tests joinAs() when the smack connection is already joined and the
     * names are not equal.
     */
    @Test
    public void testJoinAsIsJoinedNameIsUpdated(
        @Mocked(stubOutClassInitialization = true)
        OperationSetPersistentPresenceJabberImpl opsppj)
        throws OperationFailedException,
               XMPPException
    {
        new NonStrictExpectations()
        {
            {
                // The room is already joined, but under a different nickname.
                multiUserChat.isJoined();
                result = true;

                multiUserChat.getNickname();
                result = "myOldDummyNick";

                provider.getOperationSet(OperationSetPersistentPresence.class);
                result = opsppj;
            }
        };

        chatRoomJabber.joinAs("myDummyNick", password, eventDate);

        new Verifications()
        {
            {
                // The nickname is changed to the requested one, and a LocalUserJoined event is
                // fired for the local account with a null reason.
                multiUserChat.changeNickname("myDummyNick");

                operationSetMultiUserChatJabber.fireLocalUserPresenceEvent(
                    chatRoomJabber, "myaccount@ourhost.com",
                    "LocalUserJoined", null, eventDate);
            }
        };
    }

    /**
     * Tests joinAs() when the smack connection is not joined.
     */
    @Test
    public void testJoinAsNotJoined(
        @Mocked(stubOutClassInitialization = true)
        OperationSetPersistentPresenceJabberImpl opsppj)
        throws OperationFailedException,
               XMPPException
    {
        new NonStrictExpectations()
        {
            {
                // Not yet joined: the room must join and then fire the same LocalUserJoined event.
                multiUserChat.isJoined();
                result = false;

                multiUserChat.getNickname();
                result = "myOldDummyNick";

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
     * Tests destroy().
     */
    @Test
    public void testDestroy()
        throws XMPPException
    {
        // Destroys the room with an event type and a reason that should reach the local presence
        // event.
        chatRoomJabber.destroy(eventDate, "aEventType", "end of business");

        new Verifications()
        {
            {
                // Verifications here check that each call happened, not their order. The
                // server-side destroy is called with two nulls. The listener is removed and the
                // stored room configuration deleted. History is marked closed and the room is
                // removed from the operation set. The given type and reason appear only in the
                // fired presence event.
                multiUserChat.destroy(null, null);

                xmppConnection.removePacketListener(
                    (PacketListener) withNotNull());

                ConfigurationUtils.deleteChatRoom(provider, "dummyroom");

                messageHistoryService.setChatroomClosedStatus(
                        chatRoomJabber, true);

                operationSetMultiUserChatJabber.removeChatRoom(chatRoomJabber);

                operationSetMultiUserChatJabber.fireLocalUserPresenceEvent(
                    chatRoomJabber, "myaccount@ourhost.com",
                    "aEventType", "end of business", eventDate);
            }
        };
    }

    /**
     * Tests banParticipant().
     */
    @Test
    public void testBanParticipant(
        @Mocked Message message)
        throws OperationFailedException,
               XMPPException
    {
        // Fills the members map so that m1 resolves to its stubbed address.
        createChatMembers();

        // Building the group membership message is a required call here.
        new Expectations()
        {
            {
                operationSetSpecialMessaging.createSpecialMessage(
                        "groupmembership", anyString);
                result = message;
            }
        };

        chatRoomJabber.banParticipant(m1, "spam");

        new Verifications()
        {
            {
                // The ban targets the member's contact address with the given reason, followed by
                // a membership message sent to the room.
                multiUserChat.banUser("dummy1@ourhost.com", "spam");

                multiUserChat.sendMessage(anyString);
            }
        };
    }

    /**
     * Tests when banning a participant with a user who does not have high
     * enough privileges.
     */
    @Test(expected = OperationFailedException.class)
    public void testBanParticipantForbidden(
        @Mocked(stubOutClassInitialization = true)
        OperationSetPersistentPresenceJabberImpl operationSet,
        @Mocked Message message)
        throws OperationFailedException,
               XMPPException
    {
        createChatMembers();

        new NonStrictExpectations()
        {
            {
                operationSetSpecialMessaging.createSpecialMessage(
                    "groupmembership", anyString);

                result = message;

                // Making banUser throw XMPPException simulates lacking privileges; the room must
                // turn it into OperationFailedException.
                multiUserChat.banUser("dummy1@ourhost.com", "spam");
                result = new XMPPException();

                provider.getOperationSet(OperationSetPersistentPresence.class);
                result = operationSet;
            }
        };

        chatRoomJabber.banParticipant(m1, "spam");
    }

    /**
     * Creates the members map with a dummy member supplied.
     *
     * @param dummy A mocked dummy chat member.
     * @param name the key for the dummy entry
     */
    private void createChatMembers(
            @Mocked ChatRoomMemberJabberImpl dummy,
            String name)
    {
        // Keys compare without regard to case, so "Member1" and "member1" would be the same entry.
        Map<String, ChatRoomMemberJabberImpl> members
                = new TreeMap<String, ChatRoomMemberJabberImpl>(
                        String.CASE_INSENSITIVE_ORDER);
        members.put("member1", m1);
        members.put("member2", m2);
        // With a null name, only the three injectable members go in and the dummy is ignored.
        if (name != null)
            members.put(name, dummy);
        members.put("member3", m3);

        new NonStrictExpectations()
        {
            {
                // minTimes = 0 lets tests that never read these addresses still pass.
                m1.getContactAddress();
                result = "dummy1@ourhost.com";
                minTimes = 0;

                m2.getContactAddress();
                result = "dummy2@ourhost.com";
                minTimes = 0;

                m3.getContactAddress();
                result = "dummy3@ourhost.com";
                minTimes = 0;
            }
        };

        // Replaces the room's private "members" field by name, so this must match the field in
        // ChatRoomJabberImpl.
        Deencapsulation.setField(chatRoomJabber, "members", members);
    }

    /**
     * Creates the members map with 3 dummy members.
     */
    private void createChatMembers()
    {
        // Passing null for both leaves exactly member1, member2 and member3 in the map.
        createChatMembers(null, null);
    }
}
