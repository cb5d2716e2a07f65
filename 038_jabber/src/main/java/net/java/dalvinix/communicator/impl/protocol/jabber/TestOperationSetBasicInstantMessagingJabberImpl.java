/*
 * Unit tests, run with JUnit and JMockit, for the Jabber basic instant messaging operation set.
 * They cover content type support, chat lookup and creation, contact IM capability, sending to
 * contacts and SMS numbers, message correction, and handling of incoming plain, carbon and
 * fragmented messages. Mock fields stand in for the collaborators. init puts the service mocks in
 * a ServiceMap, records the shared expectations and then builds the object under test. Many tests
 * rebuild that object after calling mockRegistrationStateChangeListener, whose delegate feeds a
 * REGISTERING event to the listener the object registers with the provider. Results are checked by
 * capturing the arguments passed to the chat or to an added message listener.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.ArrayList;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Injectable;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ContactResource;
import net.java.dalvinix.communicator.service.protocol.Message;
import net.java.dalvinix.communicator.service.protocol.OperationSetExtendedAuthorizations;
import net.java.dalvinix.communicator.service.protocol.OperationSetInstantMessageTransform;
import net.java.dalvinix.communicator.service.protocol.OperationSetInstantMessageTransformImpl;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ConfigurationUtilsExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.carbons.Carbon;
import org.jivesoftware.smackx.forward.Forwarded;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link OperationSetBasicInstantMessagingJabberImpl}
 */
public class TestOperationSetBasicInstantMessagingJabberImpl
{
    @Mocked ConfigurationServiceImpl configurationService;
    @Mocked ResourceManagementServiceImpl resourceManagementService;
    @Mocked ScopedConfigurationService global;
    @Mocked RegistrationStateChangeEvent regEvt;
    @Mocked RegistrationState oldStatus;
    @Mocked XMPPConnection con;
    /**
     * stubOutClassInitialization makes JMockit skip the static initialiser of the mocked class, so
     * loading it during a test runs none of its static setup.
     */
    @Mocked(stubOutClassInitialization = true) AccountID accountID;
    @Mocked PacketExtension packetExtension;
    @Mocked ContactJabberImpl fromContact;
    /**
     * Same static-initialiser stubbing for the persistent presence operation set that the provider
     * hands out in many tests.
     */
    @Mocked(stubOutClassInitialization = true) OperationSetPersistentPresenceJabberImpl opSetPersist;
    @Mocked OperationSetSpecialMessagingJabberImpl opSetSpecial;
    @Mocked  XMPPConnection xmpp;
    @Mocked ChatManager chatmanager;
    @Mocked Chat chat;
    @Mocked ConfigurationServiceImpl confserv;
    @Mocked ScopedConfigurationService user;
    @Mocked PhoneNumberUtilsService phoneutils;
    @Mocked MetaContactListService metaContactList;
    @Mocked ThreadingService threadingService;
    @Mocked MessageHistoryService messageHistoryService;
    @Mocked ProtocolProviderServiceJabberImpl provider;
    @Mocked ContactJabberImpl contact;
    
    /**
     * Holds the service mocks; filled by initDependencies and passed to the expectation helpers in
     * init, so it must exist before they run.
     */
    private ServiceMap serviceMap;
    /**
     * Object under test; created in init and replaced by several tests after they record their own
     * expectations.
     */
    private OperationSetBasicInstantMessagingJabberImpl opSetBasicInstMessage;
    /**
     * Bare JID used as our own account address and, in the carbon tests, as the value getOurJID
     * returns.
     */
    private final String ourJid = "ourjid@host.com";
    /**
     * Full JID with a resource; used as the recipient of the wrapping carbon messages.
     */
    private final String ourFullJid = "ourjid@host.com/resourceID";
    /**
     * Remote party's JID; sender of normal messages and fragments, and the carbon wrapper sender
     * that must be rejected.
     */
    private final String notOurJid = "notourjid@host.com";

    @Before
    public void init()
    {
        // Must run first: the expectation helpers below read serviceMap, which is null until
        // initDependencies fills it.
        this.initDependencies();

        // These helpers take serviceMap or the configuration mocks and record the expectations
        // shared by every test in this class.
        new UtilActivatorExpectations(serviceMap);
        new JabberActivatorExpectations(serviceMap);
        ConfigurationServiceExpectations.record(configurationService, global, user);
        new ConfigurationUtilsExpectations(serviceMap);

        // Replacing $clinit with an empty method stops the static initialiser of
        // MessageReceivedEvent from running when the code under test creates received events.
        new MockUp<MessageReceivedEvent>()
        {
            @Mock
            void $clinit() {}
        };
        
        // Same treatment for MessageDeliveredEvent, which the correction test creates through the
        // object under test.
        new MockUp<MessageDeliveredEvent>()
        {
            @Mock
            void $clinit() {}
        };

        // Built last, so any calls the constructor makes on the provider or services get the
        // results recorded above rather than default mock values.
        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(provider);
    }

    /**
     * Initialises dependency mocks.
     */
    private void initDependencies()
    {
        // A fresh map for each test, because @Before runs before every test, so no service
        // registration carries over from one test to the next.
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(threadingService);
        serviceMap.put(messageHistoryService);
        serviceMap.put(phoneutils);
        serviceMap.put(metaContactList);
    }

    /**
     * Without a contact, plain text must be reported as supported.
     */
    @Test
    public void testDefaultMimeTypeSupported() {
        Assert.assertTrue(opSetBasicInstMessage.isContentTypeSupported("text/plain"));
    }

    /**
     * Without a contact, HTML is supported too; no feature check is recorded, and the mocked
     * provider's unrecorded boolean calls return false, so the answer cannot rest on such a check.
     */
    @Test
    public void testHTMLMimeTypeSupported() {
        Assert.assertTrue(opSetBasicInstMessage.isContentTypeSupported("text/html"));
    }


    /**
     * Any type other than text/plain and text/html must be rejected; the six samples span several
     * top-level media types.
     */
    @Test
    public void testOtherMimeTypesNotSupported() {
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("application/octet-stream"));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("text/csv"));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("text/css"));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("image/jpeg"));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("font/ttf"));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("audio/ogg"));
    }

    /**
     * With a contact, plain text is accepted with no provider expectation recorded.
     */
    @Test
    public void testDefaultMimeTypeSupportedForContact() {
        Assert.assertTrue(opSetBasicInstMessage.isContentTypeSupported("text/plain", contact));
    }

    /**
     * With a contact, HTML support depends on the provider reporting the XHTML-IM feature for that
     * contact's address.
     */
    @Test
    public void testHTMLMimeTypeSupportedForContactIfSupportedByProvider() {
        new ContactJabberImplExpectations(contact);

        new Expectations() {
            {
                // The recorded call matches only when the implementation asks about "dummyAddress"
                // with the XHTML-IM namespace; times = 1 fails the test unless that exact query
                // happens once.
                provider.isFeatureListSupported("dummyAddress", "http://jabber.org/protocol/xhtml-im");
                result = true;
                times=1;
            }
        };

        Assert.assertTrue(opSetBasicInstMessage.isContentTypeSupported("text/html", contact));
    }

    /**
     * Mirror of the test above: the same single query returning false must make the answer false.
     */
    @Test
    public void testHTMLMimeTypeNotSupportedForContactIfNotSupportedByProvider() {
        new ContactJabberImplExpectations(contact);

        new Expectations() {
            {
                provider.isFeatureListSupported("dummyAddress", "http://jabber.org/protocol/xhtml-im");
                result = false;
                times=1;
            }
        };

        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("text/html", contact));
    }

    /**
     * For a contact, other types are rejected with no provider expectation recorded, so no feature
     * result can turn them into true.
     */
    @Test
    public void testOtherMimeTypesNotSupportedForContact() {
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("application/octet-stream", contact));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("text/csv", contact));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("text/css", contact));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("image/jpeg", contact));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("font/ttf", contact));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("audio/ogg", contact));
    }

    /**
     * When Smack's ChatManager already holds a chat for the JID, obtainChatInstance must return
     * that chat.
     */
    @Test
    public void testObtainChatInstanceAlreadyCreated() {

        new Expectations(){
            {
                // The chain connection, then chat manager, then thread chat is the path
                // obtainChatInstance takes to find an existing chat.
                provider.getConnection(); result = xmpp;
                xmpp.getChatManager(); result = chatmanager;
                chatmanager.getThreadChat("dummyjid@host.com"); result = chat;
            }
        };

        Chat obtainedChat = opSetBasicInstMessage.obtainChatInstance("dummyjid@host.com");
        Assert.assertEquals(obtainedChat, chat);
    }

    /**
     * When getThreadChat finds nothing, a new chat must be created for the same JID with a
     * non-null message listener and returned.
     */
    @Test
    public void testObtainNewChatInstance() {
        new Expectations(){
            {
                provider.getConnection(); result = xmpp;
                xmpp.getChatManager(); result = chatmanager;
                chatmanager.getThreadChat("dummyjid@host.com"); result = null;
                // withNotNull matches any listener except null; the cast selects the createChat
                // overload that takes a JID and a MessageListener.
                chatmanager.createChat("dummyjid@host.com",(MessageListener)this.withNotNull()); result = chat;
            }
        };

        Chat obtainedChat = opSetBasicInstMessage.obtainChatInstance("dummyjid@host.com");
        Assert.assertEquals(obtainedChat, chat);
    }

    /**
     * A contact counts as IM capable when the IM provisioning source returns the value recorded
     * here, even without an extended authorization status.
     */
    @Test
    public void testContactIMCapable_IfSourceIsCommPortal_AndHasNoResources()
    {
        new ContactJabberImplExpectations(contact);

        new Expectations() {{
            ConfigurationUtils.getImProvSource();
            result = "CommPortal";
        }};
        Assert.assertTrue(opSetBasicInstMessage.isContactImCapable(contact));
    }

    /**
     * With no provisioning source recorded, a Subscribed status from the extended authorizations
     * operation set makes the contact IM capable.
     */
    @Test
    public void testContactIMCapable_IfSubscribed_AndHasNoResources(@Mocked OperationSetExtendedAuthorizations opSetExtendedAuth)
    {
        new ContactJabberImplExpectations(contact);

        new Expectations() {{
            // The operation set is looked up through the provider, so the subscription check works
            // only if this lookup returns the mock.
            provider.getOperationSet(OperationSetExtendedAuthorizations.class);
            result = opSetExtendedAuth;

            opSetExtendedAuth.getSubscriptionStatus(contact);
            result = OperationSetExtendedAuthorizations.SubscriptionStatus.Subscribed;
        }};
        Assert.assertTrue(opSetBasicInstMessage.isContactImCapable(contact));
    }

    /**
     * No provisioning source is recorded here, so the negative outcome rests on the
     * SubscriptionPending status alone.
     */
    @Test
    public void testContactNotIMCapable_IfSourceIsCommPortal_AndNotSubscribed(@Mocked OperationSetExtendedAuthorizations opSetExtendedAuth)
    {
        new ContactJabberImplExpectations(contact);

        new Expectations() {{
            provider.getOperationSet(OperationSetExtendedAuthorizations.class);
            result = opSetExtendedAuth;

            opSetExtendedAuth.getSubscriptionStatus(contact);
            result = OperationSetExtendedAuthorizations.SubscriptionStatus.SubscriptionPending;
        }};
        Assert.assertFalse(opSetBasicInstMessage.isContactImCapable(contact));
    }

    /**
     * Resource names decide capability with the provisioning source recorded: ext_client plus
     * aux_client must give true.
     */
    @Test
    public void testContactIMCapable_IfSourceIsCommPortal_AndHasResources(@Mocked PresenceStatus presenceStatus)
    {
        new ContactJabberImplExpectations(contact);

        // Two resources sharing one mocked presence status; the next test shows ext_client on its
        // own gives false, so aux_client is what makes this one capable.
        ArrayList<ContactResource> resources = new ArrayList<>();
        resources.add(new ContactResource(contact, "ext_client", presenceStatus, 0, false));
        resources.add(new ContactResource(contact, "aux_client", presenceStatus, 0, false));
        new Expectations() {{
            ConfigurationUtils.getImProvSource();
            result = "CommPortal";
            contact.getResources();
            result = resources;
        }};
        Assert.assertTrue(opSetBasicInstMessage.isContactImCapable(contact));
    }

    /**
     * Only an ext_client resource: the contact must not be IM capable even though the provisioning
     * source is recorded.
     */
    @Test
    public void testContactNotIMCapable_IfSourceIsCommPortal_AndHasOnlyExtResources(@Mocked PresenceStatus presenceStatus)
    {
        new ContactJabberImplExpectations(contact);

        ArrayList<ContactResource> resources = new ArrayList<>();
        resources.add(new ContactResource(contact, "ext_client", presenceStatus, 0, false));
        new Expectations() {{
            ConfigurationUtils.getImProvSource();
            result = "CommPortal";
            contact.getResources();
            result = resources;
        }};
        Assert.assertFalse(opSetBasicInstMessage.isContactImCapable(contact));
    }

    /**
     * Sends to a phone number rather than a contact. The number is formatted to E.164, checked as
     * a valid SMS number and mapped to a contact, and the message goes out once through the chat
     * obtained for the SMS JID, keeping the message's UID as the packet ID.
     */
    @Test
    public void testSendInstantMessageSMS(@Mocked MetaContactListService metaContactList,
                                          @Mocked MetaContact metaContact,
                                          @Mocked AccountUtils accountUtils) throws XMPPException
    {
        // Recorded before the object is rebuilt below, so the new instance's listener registration
        // gets the REGISTERING event.
        mockRegistrationStateChangeListener(regEvt, oldStatus);
        // The chat is returned only for this JID: the formatted number with the sms.userdomain
        // suffix; any other JID would not get the mocked chat and no send would be captured.
        mockObtainChatInstance(
            "+55 19 999999999@sms.userdomain");
        // A real transform operation set, not a mock, is handed out by the provider for this send.
        OperationSetInstantMessageTransform opInstantMessageTransform = new OperationSetInstantMessageTransformImpl();

        new Expectations(){
            {
                provider.getOperationSet(OperationSetPersistentPresence.class);result = opSetPersist;
                provider.getOperationSet(OperationSetSpecialMessaging.class);result = opSetSpecial;
                provider.getOperationSet(OperationSetInstantMessageTransform.class);result = opInstantMessageTransform;
                ConfigurationUtils.getImProvSource();result = "CommPortal";
                user.getString(anyString);result = "user@domain";
                // Input 05519999999999 formats to +55 19 999999999, the value the next two
                // expectations are keyed on; a different formatting would leave them unmatched.
                phoneutils.formatNumberToE164("05519999999999");result = "+55 19 999999999";
                phoneutils.isValidSmsNumber("+55 19 999999999");result = true;
                metaContact.getContactForSmsNumber("+55 19 999999999");result = contact;
                // The static AccountUtils call must return the same provider mock so the send path
                // stays on the recorded connection and chat.
                AccountUtils.getImProvider();result = provider;
            }
        };

        // The "1234" passed here is what the verification expects back as the packet ID of the
        // sent Smack message.
        Message message = new MessageJabberImpl("Hello, this is a generic test message",
            "text/plain", "UTF-8", null, "1234", false, false, false);
        // Rebuilt after recording, because the delegate only fires when a new instance registers
        // its listener with the provider.
        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(provider);

        opSetBasicInstMessage.sendInstantMessage("05519999999999", message);

        new Verifications() {
            {
                org.jivesoftware.smack.packet.Message sentMsg;
                // withCapture stores the argument of the matching sendMessage call, and times = 1
                // requires exactly one send.
                chat.sendMessage(sentMsg = withCapture());
                times=1;
                Assert.assertEquals("1234", sentMsg.getPacketID());

            }
        };
    }

    /**
     * Sends HTML to a contact: the contact's address selects the chat, no transform operation set
     * is available, and exactly one Smack message with packet ID 1234 goes out.
     */
    @Test
    public void testSendInstantMessageChat(@Mocked ContactJabberImpl to) throws XMPPException
    {
        mockRegistrationStateChangeListener(regEvt, oldStatus);
        mockObtainChatInstance("dummy@host.com");

        new Expectations(){
            {
                provider.getOperationSet(OperationSetPersistentPresence.class); result = opSetPersist;
                provider.getOperationSet(OperationSetSpecialMessaging.class); result = opSetSpecial;
                // null means the provider offers no transform operation set; the send must still
                // succeed without one.
                provider.getOperationSet(OperationSetInstantMessageTransform.class); result = null;
                ConfigurationUtils.getImProvSource(); result = "CommPortal";
                user.getString(anyString); result = "user@domain";
                // This address must equal the JID given to mockObtainChatInstance, or the mocked
                // chat would not be found.
                to.getAddress(); result = "dummy@host.com";
                to.getProtocolProvider(); result = provider;
            }
        };

        Message message = new MessageJabberImpl("<b>Hello</b>, this is an html message",
                "text/html", "UTF-8", null, "1234", false, false, false);
        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(provider);

        opSetBasicInstMessage.sendInstantMessage(to, message);

        new Verifications() {
            {
                org.jivesoftware.smack.packet.Message sentMsg;
                chat.sendMessage(sentMsg = withCapture());
                times=1;
                Assert.assertEquals("1234", sentMsg.getPacketID());

            }
        };
    }

    /**
     * A null address must be rejected with IllegalArgumentException; the instance from init is
     * used as is, with no extra expectations.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testSendInstantMessageChat_noContact_fails() {
        Message message = new MessageJabberImpl("A test message", "text/plain", "UTF-8", null, "1234", false, false, false);
        opSetBasicInstMessage.sendInstantMessage((String)null, message);
    }

    /**
     * Correcting message 1234 with a new message 5678 must notify listeners of a delivery whose
     * corrected UID is the old ID, 1234.
     */
    @Test
    public void testCorrectedMessageHasCorrectedMessageUID(@Mocked ContactJabberImpl to,
                                                           @Mocked ContactResourceJabberImpl contactResource,
                                                           @Mocked net.java.dalvinix.communicator.service.protocol.event.MessageListener messageListener,
                                                           @Mocked(stubOutClassInitialization = true) OperationSetPersistentPresenceJabberImpl opSetPersist)
    {
        mockRegistrationStateChangeListener(regEvt, oldStatus);

        new Expectations(){
            {
                ConfigurationUtils.getImProvSource(); result = "CommPortal";
                // minTimes = 1 fails the test unless the contact's address is read at least once.
                to.getAddress(); result = "dummy@host.com"; minTimes=1;
                to.getProtocolProvider(); result = provider;
                provider.getOperationSet(OperationSetPersistentPresence.class); result = opSetPersist;
                provider.getOperationSet(OperationSetInstantMessageTransform.class); result = null;
                // No special messaging operation set is available for this correction.
                provider.getOperationSet(OperationSetSpecialMessaging.class); result = null;
            }
        };

        Message newMessage = new MessageJabberImpl("Corrected message",
                "text/plain", "UTF-8", null, "5678", false, false, false);
        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(provider);
        // The listener must be added before correctMessage runs, or it would miss the delivered
        // event being checked.
        opSetBasicInstMessage.addMessageListener(messageListener);

        opSetBasicInstMessage.correctMessage(to, contactResource, newMessage, "1234");

        new Verifications() {
            {
                MessageDeliveredEvent evt;
                // Captures the delivered event passed to the listener so its corrected UID can be
                // compared.
                messageListener.messageDelivered(evt = withCapture());

                Assert.assertEquals("1234", evt.getCorrectedMessageUID());
            }
        };
    }

    /**
     * A Smack message with no body and no addresses must produce neither a delivered nor a
     * received event.
     */
    @Test
    public void testHandleMessage_EmptyMessageIsDiscarded(@Mocked net.java.dalvinix.communicator.service.protocol.event.MessageListener messageListener)
    {
        mockRegistrationStateChangeListener(regEvt, oldStatus);

        new Expectations() {
            {
                provider.getOperationSet(OperationSetSpecialMessaging.class);
                result = null;
            }
        };

        org.jivesoftware.smack.packet.Message emptyMessage = new org.jivesoftware.smack.packet.Message();
        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(provider);
        opSetBasicInstMessage.addMessageListener(messageListener);

        // The second argument is null in every handleMessage call in these tests.
        opSetBasicInstMessage.handleMessage(emptyMessage, null);

        new Verifications() {
            {
                // times = 0 on both listener methods shows the empty message was dropped rather
                // than reported.
                messageListener.messageDelivered((MessageDeliveredEvent) any); times = 0;
                messageListener.messageReceived((MessageReceivedEvent) any); times = 0;
            }
        };
    }

    /**
     * A plain message from notOurJid to ourJid with packet ID 1234 must reach the listener as one
     * received event.
     */
    @Test
    public void testHandleMessage_NormalMessage(@Mocked net.java.dalvinix.communicator.service.protocol.event.MessageListener messageListener)
    {
        mockRegistrationStateChangeListener(regEvt, oldStatus, accountID);

        new Expectations() {
            {
                provider.getOperationSet(OperationSetPersistentPresence.class);
                result = opSetPersist;
                provider.getOperationSet(OperationSetSpecialMessaging.class);
                result = null;
                provider.getOperationSet(OperationSetInstantMessageTransform.class);
                result = null;
                // Our account address matches the recipient set below, and the sender resolves to
                // fromContact through the presence operation set.
                accountID.getAccountAddress(); result = ourJid;
                opSetPersist.findContactByID(notOurJid); result = fromContact;
                fromContact.getProtocolProvider(); result = provider;
                // null means no history entry carries XMPP ID 1234; with that result the test
                // expects the message to be reported.
                messageHistoryService.findByXmppId(anyString, "1234"); result = null;
            }
        };

        org.jivesoftware.smack.packet.Message normalMessage = new org.jivesoftware.smack.packet.Message();
        normalMessage.setBody("A normal message");
        normalMessage.setTo(ourJid);
        normalMessage.setFrom(notOurJid);
        normalMessage.setPacketID("1234");

        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(provider);
        opSetBasicInstMessage.addMessageListener(messageListener);

        opSetBasicInstMessage.handleMessage(normalMessage, null);

        new Verifications() {
            {
                MessageReceivedEvent evt;
                messageListener.messageReceived(evt = withCapture());

                // The received message's UID must equal the Smack packet ID, 1234.
                Assert.assertEquals("1234" ,evt.getSourceMessage().getMessageUID());
            }
        };
    }

    @Test
    public void testHandleMessage_CarbonFromWrongJidIsDiscarded(@Injectable net.java.dalvinix.communicator.service.protocol.event.MessageListener messageListener)
    {
        mockRegistrationStateChangeListener(regEvt, oldStatus);

        new Expectations(){{
            provider.getOperationSet(OperationSetSpecialMessaging.class);
            result = null;
            provider.getOurJID();
            result = ourJid;
        }};

        // The wrapper comes from notOurJid while getOurJID returns ourJid; a carbon not sent by
        // our own JID must be ignored, even though the forwarded message inside looks ordinary.
        org.jivesoftware.smack.packet.Message invalidCarbon = createCarbon(ourJid, notOurJid, "A malicious message", Carbon.Direction.received, ourFullJid, notOurJid);

        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(provider);
        opSetBasicInstMessage.addMessageListener(messageListener);

        opSetBasicInstMessage.handleMessage(invalidCarbon, null);

        new Verifications() {{
            messageListener.messageDelivered((MessageDeliveredEvent) any); times = 0;
            messageListener.messageReceived((MessageReceivedEvent) any); times = 0;
        }};
    }

    /**
     * A carbon whose wrapper is sent by our own bare JID must be delivered as one received event.
     */
    @Test
    public void testHandleMessage_ValidCarbon(@Injectable net.java.dalvinix.communicator.service.protocol.event.MessageListener messageListener)
    {
        mockRegistrationStateChangeListener(regEvt, oldStatus);

        new Expectations(){
            {
                provider.getOperationSet(OperationSetSpecialMessaging.class); result = null;
                provider.getOperationSet(OperationSetInstantMessageTransform.class); result = null;
                provider.getOurJID(); result = ourJid;
                accountID.getAccountAddress(); result = ourJid;
                messageHistoryService.findByXmppId(anyString, anyString); result = null;
            }
        };

        // Same forwarded message as the rejected case, but the wrapper comes from ourJid, matching
        // getOurJID.
        org.jivesoftware.smack.packet.Message carbon = createCarbon(ourJid, notOurJid, "Carbon message", Carbon.Direction.received, ourFullJid, ourJid);

        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(provider);
        opSetBasicInstMessage.addMessageListener(messageListener);

        opSetBasicInstMessage.handleMessage(carbon, null);

        new Verifications() {{
            messageListener.messageReceived((MessageReceivedEvent) any); times = 1;
        }};
    }

    /**
     * A lone fragment of a longer message must not produce a received event until the remaining
     * parts arrive.
     */
    @Test
    public void testHandleMessage_OrphanedFragment_CreatesNoMessages(@Mocked net.java.dalvinix.communicator.service.protocol.event.MessageListener messageListener)
    {
        mockRegistrationStateChangeListener(regEvt, oldStatus);

        // Part 1 of 3 of message 124324234; no later parts follow, so handleMessage alone must
        // emit nothing.
        org.jivesoftware.smack.packet.Message fragment = createFragment(ourJid, notOurJid, "124324234", "3", "1", "This is", "1234");

        new Expectations() {
            {
                provider.getOperationSet(OperationSetPersistentPresence.class); result = opSetPersist;
                provider.getOperationSet(OperationSetSpecialMessaging.class); result = opSetSpecial;
                // null for any key, so no special message handler takes part in handling the
                // fragment.
                opSetSpecial.getSpecialMessageHandler(anyString); result = null;
            }
        };

        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(provider);
        opSetBasicInstMessage.addMessageListener(messageListener);

        opSetBasicInstMessage.handleMessage(fragment, null);

        new Verifications() {
            {
                messageListener.messageReceived((MessageReceivedEvent) any); times = 0;
            }
        };
    }

    /**
     * Four fragments of one message must produce exactly one received event carrying the joined
     * text.
     */
    @Test
    public void testHandleMessage_LastFragment_CreatesCompleteMessage(@Mocked net.java.dalvinix.communicator.service.protocol.event.MessageListener messageListener)
    {
        mockRegistrationStateChangeListener(regEvt, oldStatus, accountID);

        new Expectations() {
            {
                provider.getOperationSet(OperationSetSpecialMessaging.class);
                result = opSetSpecial;
                provider.getOperationSet(OperationSetPersistentPresence.class);
                result = opSetPersist;
                provider.getOperationSet(OperationSetInstantMessageTransform.class);
                result = null;
                opSetSpecial.getSpecialMessageHandler(anyString); result = null;
                messageHistoryService.findByXmppId(anyString, anyString); result = null;
                accountID.getAccountAddress(); result = ourJid;
                opSetPersist.findContactByID(notOurJid);
                result = fromContact;
            }
        };

        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(provider);
        opSetBasicInstMessage.addMessageListener(messageListener);

        // Four parts of message 124324234, each with its own packet ID; joining the texts gives
        // "This is " + "a fragm" + "ented mess" + "age!" = "This is a fragmented message!".
        org.jivesoftware.smack.packet.Message fragment1 = createFragment(ourJid, notOurJid, "124324234", "4", "1", "This is ", "1234");
        org.jivesoftware.smack.packet.Message fragment2 = createFragment(ourJid, notOurJid, "124324234", "4", "2", "a fragm", "1235");
        org.jivesoftware.smack.packet.Message fragment3 = createFragment(ourJid, notOurJid, "124324234", "4", "3", "ented mess", "1236");
        org.jivesoftware.smack.packet.Message fragment4 = createFragment(ourJid, notOurJid, "124324234", "4", "4", "age!", "1237");

        // Parts arrive in order; only after the fourth is the message complete.
        opSetBasicInstMessage.handleMessage(fragment1, null);
        opSetBasicInstMessage.handleMessage(fragment2, null);
        opSetBasicInstMessage.handleMessage(fragment3, null);
        opSetBasicInstMessage.handleMessage(fragment4, null);

        new Verifications() {
            {
                MessageReceivedEvent evt;
                // times = 1 means the earlier parts must not each emit an event, and the UID comes
                // from the first part's packet ID 1234, not the last part's 1237.
                messageListener.messageReceived(evt = withCapture()); times = 1;
                Assert.assertEquals("This is a fragmented message!", evt.getSourceMessage().getContent());
                Assert.assertEquals("1234" ,evt.getSourceMessage().getMessageUID());
                Assert.assertEquals("text/plain" ,evt.getSourceMessage().getContentType());
            }
        };
    }

    /**
     * Flushing with nothing buffered must emit no received and no delivered event.
     */
    @Test
    public void testProcessPendingMessageFragments_NoFragments_DoesNothing(@Mocked net.java.dalvinix.communicator.service.protocol.event.MessageListener messageListener) {
        mockRegistrationStateChangeListener(regEvt, oldStatus);

        new Expectations() {
            {
                provider.getOperationSet(OperationSetSpecialMessaging.class);
                result = null;
            }
        };

        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(provider);
        opSetBasicInstMessage.addMessageListener(messageListener);

        opSetBasicInstMessage.processPendingMessageFragments();

        new Verifications() {
            {
                messageListener.messageReceived((MessageReceivedEvent) any); times = 0;
                messageListener.messageDelivered((MessageDeliveredEvent) any); times = 0;
            }
        };
    }

    /**
     * A buffered fragment that never completes must be emitted as a partial message when pending
     * fragments are processed.
     */
    @Test
    public void testProcessPendingMessage_IncompleteFragment_CreatesIncompleteMessage(@Mocked net.java.dalvinix.communicator.service.protocol.event.MessageListener messageListener)
    {
        mockRegistrationStateChangeListener(regEvt, oldStatus, accountID);

        new Expectations() {
            {
                opSetSpecial.getSpecialMessageHandler(anyString); result = null;
                messageHistoryService.findByXmppId(anyString, "1234"); result = null;
                provider.getOperationSet(OperationSetSpecialMessaging.class); result = opSetSpecial;
                provider.getOperationSet(OperationSetPersistentPresence.class); result = opSetPersist;
                provider.getOperationSet(OperationSetInstantMessageTransform.class); result = null;
                accountID.getAccountAddress(); result = ourJid;
                opSetPersist.findContactByID(notOurJid); result = fromContact;
            }
        };

        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(provider);
        opSetBasicInstMessage.addMessageListener(messageListener);

        // Only part 1 of 3 arrives, so handleMessage keeps it without an event, as the
        // orphaned-fragment test shows.
        org.jivesoftware.smack.packet.Message fragment = createFragment(ourJid, notOurJid, "124324234", "3", "1", "This is", "1234");
        opSetBasicInstMessage.handleMessage(fragment, null);

        // Flushing must emit the partial text followed by six dots, "This is......", keeping
        // packet ID 1234 as its UID and text/plain as its type.
        opSetBasicInstMessage.processPendingMessageFragments();

        new Verifications() {
            {
                MessageReceivedEvent evt;
                messageListener.messageReceived(evt = withCapture());
                times = 1;
                Assert.assertEquals("This is......", evt.getSourceMessage().getContent());
                Assert.assertEquals("1234" ,evt.getSourceMessage().getMessageUID());
                Assert.assertEquals("text/plain" ,evt.getSourceMessage().getContentType());
            }
        };
    }

    /**
     * Offline messaging must be reported as supported with no extra expectations.
     */
    @Test
    public void testOfflineMessagingSupported()
    {
        Assert.assertTrue(opSetBasicInstMessage.isOfflineMessagingSupported());
    }

    /**
     * Mock obtaining a chat instance for a given destination jid. Specifically, mock the call to connection and
     * jivesoftware.smack.chat.ChatManager.getThreadChat to return the mocked chat variable
     *
     * @param jid destination jid
     */
    private void mockObtainChatInstance(String jid)
    {
        // Non-strict expectations: these results apply to any later matching call, alongside
        // whatever the calling test records.
        new Expectations(){
            {
                provider.getConnection(); result = xmpp;
                xmpp.getChatManager(); result = chatmanager;
                chatmanager.getThreadChat(jid); result = chat;
            }
        };
    }

    /**
     * Mock the call to {@link ProtocolProviderServiceJabberImpl#addRegistrationStateChangeListener(RegistrationStateChangeListener)}
     * to call the {@link #addRegistration} delegate method.
     *
     * @param regevnt ProtocolChange event to be passed to the RegistrationStateChangeListener.
     * @param oldStatus the old status
     */
    private void mockRegistrationStateChangeListener(@Mocked RegistrationStateChangeEvent regevnt,
                                                     @Mocked RegistrationState oldStatus)
    {
        // The listener the object under test registers with the provider is called straight away
        // with regEvt, moving from the mocked old state to REGISTERING.
        new Expectations(){
            {
                // Connection lookups made during that callback get the con mock; tests that also
                // call mockObtainChatInstance record xmpp for the same call.
                provider.getConnection(); result = con;
                regevnt.getOldState(); result = oldStatus;
                regevnt.getNewState(); result = RegistrationState.REGISTERING;
                provider.addRegistrationStateChangeListener(withInstanceOf(RegistrationStateChangeListener.class));
                // Setting a Delegate as the result makes JMockit run its matching method instead
                // of the mocked one, so registering a listener calls it back at once.
                result = addRegistration;
            }
        };
    }

    /**
     * As {@link #mockRegistrationStateChangeListener(RegistrationStateChangeEvent, RegistrationState)},
     * additionally making the provider return the given account ID.
     *
     * @param regevnt ProtocolChange event to be passed to the RegistrationStateChangeListener.
     * @param oldStatus the old status
     * @param accountId the account ID returned by the provider
     */
    private void mockRegistrationStateChangeListener(@Mocked RegistrationStateChangeEvent regevnt,
                                                     @Mocked RegistrationState oldStatus,
                                                     @Mocked AccountID accountId)
    {
        new Expectations(){
            {
                // Recorded in addition to the base expectations, for tests whose code reads the
                // account address through the provider's account ID.
                provider.getAccountID(); result = accountId;
            }
        };

        // Recording order does not matter here; both sets of expectations apply to calls made
        // after recording.
        mockRegistrationStateChangeListener(regevnt, oldStatus);
    }

    /**
     * Delegate that immediately notifies a newly added listener of the mocked registration event.
     */
    Delegate addRegistration = new Delegate()
    {
        // Runs in place of provider.addRegistrationStateChangeListener; it uses the regEvt field,
        // not a helper parameter, so its event is the class-level mock whose states the helper
        // records.
        void addRegistrationStateChangeListener(RegistrationStateChangeListener listener)
        {
            listener.registrationStateChanged(regEvt);
        }
    };

    /**
     * Creates a message holding one fragment of a fragmented message.
     *
     * @param to recipient of the fragment
     * @param from sender of the fragment
     * @param messageID ID of the complete message the fragment belongs to
     * @param messageParts total number of fragments
     * @param thisPart index of this fragment
     * @param content text of this fragment
     * @param packetID packet ID of the fragment
     * @return the fragment message
     */
    private org.jivesoftware.smack.packet.Message createFragment(String to,
                                                                 String from,
                                                                 String messageID,
                                                                 String messageParts,
                                                                 String thisPart,
                                                                 String content,
                                                                 String packetID)
    {
        org.jivesoftware.smack.packet.Message fragment = new org.jivesoftware.smack.packet.Message();
        fragment.setTo(to);
        fragment.setFrom(from);
        // Body format used by the fragment tests: a fixed prefix, then MessageID, MessageParts,
        // ThisPart and Fragment joined with & and =; the content goes last, so any characters in
        // it are passed through as they are.
        fragment.setBody("fragment.accession.metaswitch.com:MessageID=" + messageID +
                         "&MessageParts=" + messageParts +
                         "&ThisPart=" + thisPart +
                         "&Fragment=" + content);
        // Each fragment carries its own packet ID; the tests expect the first part's ID to become
        // the joined message's UID.
        fragment.setPacketID(packetID);

        return fragment;
    }

    /**
     * Creates a carbon message wrapping a forwarded message.
     *
     * @param forwardedMessageTo recipient of the forwarded message
     * @param forwardedMessageFrom sender of the forwarded message
     * @param forwardedMessageText body of the forwarded message
     * @param carbonDirection direction of the carbon
     * @param wrappingMessageTo recipient of the wrapping message
     * @param wrappingMessageFrom sender of the wrapping message
     * @return the wrapping message
     */
    private org.jivesoftware.smack.packet.Message createCarbon(String forwardedMessageTo,
                                                               String forwardedMessageFrom,
                                                               String forwardedMessageText,
                                                               Carbon.Direction carbonDirection,
                                                               String wrappingMessageTo,
                                                               String wrappingMessageFrom)
    {
        org.jivesoftware.smack.packet.Message innerMessage = new org.jivesoftware.smack.packet.Message();
        innerMessage.setTo(forwardedMessageTo);
        innerMessage.setFrom(forwardedMessageFrom);
        innerMessage.setBody(forwardedMessageText);

        // The inner message is wrapped in a Forwarded element and then in a Carbon extension with
        // the given direction.
        Forwarded forwarded = new Forwarded(innerMessage);
        Carbon carbon = new Carbon(carbonDirection, forwarded);

        org.jivesoftware.smack.packet.Message outerMessage = new org.jivesoftware.smack.packet.Message();

        // The outer message carries only the carbon and no body; its own to and from are the
        // addresses the carbon tests vary to decide acceptance.
        outerMessage.addExtension(carbon);
        outerMessage.setTo(wrappingMessageTo);
        outerMessage.setFrom(wrappingMessageFrom);

        return outerMessage;
    }
}
