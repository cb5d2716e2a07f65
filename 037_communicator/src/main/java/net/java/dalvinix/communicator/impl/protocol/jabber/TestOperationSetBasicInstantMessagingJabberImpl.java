/*
 * Unit tests, run under JMockit and JUnit 4, for the Jabber implementation of basic instant
 * messaging: which content types it accepts, how it finds or creates a chat, when a contact counts
 * as IM capable, sending to SMS numbers and to contacts, correcting a sent message, handling
 * incoming packets, and putting fragmented messages back together. Before each test, init fills a
 * service map with mocked services, records shared expectations and builds the tested object on a
 * mocked provider. Many tests record more expectations, rebuild the tested object and inject
 * private fields by reflection, then assert on results or verify calls. Helpers link the
 * provider's connection to a mocked chat, make registration listeners fire at once, and push
 * fragment packets through handleMessage.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.EventObject;

import mockit.Deencapsulation;
import mockit.Delegate;
import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.NonStrictExpectations;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ConfigurationServiceExpectations;
import net.java.dalvinix.communicator.impl.unittest.ConfigurationUtilsExpectations;
import net.java.dalvinix.communicator.impl.unittest.MessageExpectations;
import net.java.dalvinix.communicator.impl.unittest.ServiceMap;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AbstractOperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ContactResource;
import net.java.dalvinix.communicator.service.protocol.OperationSetExtendedAuthorizations;
import net.java.dalvinix.communicator.service.protocol.OperationSetInstantMessageTransform;
import net.java.dalvinix.communicator.service.protocol.OperationSetInstantMessageTransformImpl;
import net.java.dalvinix.communicator.service.protocol.OperationSetSpecialMessaging;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public final class TestOperationSetBasicInstantMessagingJabberImpl
{
    /**
     * TESTED CLASS
     */
    OperationSetBasicInstantMessagingJabberImpl opSetBasicInstMessage;

    /**
     * MOCKED/TESTED DEPENDENCIES
     */
    private ServiceMap serviceMap;

    /**
     * MOCKED CLASS
     */
    @Mocked
    ProtocolProviderServiceJabberImpl provider;

    /**
     * Registered in the service map so that the shared expectation helpers and the tested object
     * find this mocked configuration service.
     */
    @Mocked
    ConfigurationServiceImpl configurationService;

    /**
     * Mocked resource service, registered in the service map next to the configuration service.
     */
    @Mocked
    ResourceManagementServiceImpl resourceManagementService;

    /**
     * WELL KNOWN EXPECTATIONS
     */

    // ConfigurationService
    @Mocked
    ScopedConfigurationService global;

    // ContactJabber
    @Mocked
    ContactJabberImpl contact;

    /**
     * Order matters: the service map must exist before the expectation helpers take it, and the
     * tested object is built last so that its constructor already sees every recorded expectation.
     */
    @Before
    public void init()
    {

    /* Initialize dependencies first */
        initDependencies();

    /* Setup common expectations */

        new UtilActivatorExpectations(serviceMap);
        // The user field is declared further down, but JMockit sets every @Mocked field before
        // @Before runs, so it is already a mock here.
        new ConfigurationServiceExpectations(configurationService, global,
                user);
        new ConfigurationUtilsExpectations(serviceMap);
        new JabberActivatorExpectations(serviceMap);

        // Default instance for tests that add no expectations of their own; tests that need more
        // stubbing build a new one after recording.
        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(
                provider);
    }

    /**
     * Tested object's dependencies
     */
    // ThreadingService
    @Mocked
    ThreadingService threadingService;

    /**
     * Mocked message history service, registered in the service map by initDependencies.
     */
    @Mocked
    MessageHistoryService messageHistoryService;

    /**
     * Mocked phone number service; the SMS send test uses it to format and validate the
     * destination number.
     */
    @Mocked
    PhoneNumberUtilsService phoneutils;

    /**
     * Mocked contact list service, registered in the service map; the SMS send test takes its own
     * parameter of the same type for the meta contact lookup.
     */
    @Mocked
    MetaContactListService metaContactList;

    /**
     * Given as the result of addRegistrationStateChangeListener in
     * mockRegistrationStateChangeListener. Any listener the tested object registers on the
     * provider is then called at once with regevnt, whose new state is recorded as REGISTERING, so
     * registration handling runs during construction and not later.
     */
    Delegate addRegistration = new Delegate()
    {
        /**
         * Stands in for the provider's listener registration and notifies the
         * supplied listener straight away with the mocked registration state
         * change event.
         *
         * @param listener the listener that is being registered for
         * notifications on changes in the registration state of the account.
         */
        @SuppressWarnings("unused")
        void addRegistrationStateChangeListener(final RegistrationStateChangeListener listener)
        {
            // Execute the Registration State Listener Methods
            listener.registrationStateChanged(regevnt);

            return;
        }

    };

    /**
     * Initialize all tested object dependencies
     */
    private void initDependencies()
    {
        // A new map for each test, so services from an earlier test's mocks never leak into this
        // one.
        this.serviceMap = new ServiceMap();

        // Every mocked service goes into the map; the expectation helpers built in init take the
        // map, so a service left out here would not be served through them.
        this.serviceMap.put(configurationService);
        this.serviceMap.put(resourceManagementService);
        this.serviceMap.put(threadingService);
        this.serviceMap.put(messageHistoryService);
        this.serviceMap.put(phoneutils);
        this.serviceMap.put(metaContactList);

    }

    /*************************************************************************
     * isContentTypeSupported function mocking *
     ************************************************************************/

    @Test
    public void testIsContentTypeSupportedDefault()
    {
        // The overload without a contact needs no expectations: plain text is accepted from the
        // tested object's own settings alone.
        Assert.assertTrue(opSetBasicInstMessage.isContentTypeSupported("text/plain"));
    }

    @Test
    public void testIsContentTypeSupportedHtml()
    {
        // HTML is also accepted without a contact, so no feature check on the provider is
        // involved.
        Assert.assertTrue(opSetBasicInstMessage.isContentTypeSupported("text/html"));
    }

    @Test
    public void testIsContentTypeSupportedUnsupported()
    {
        // Each of these types must be rejected; together they cover binary, other text subtypes,
        // image, font and audio types.
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("application/octet-stream"));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("text/csv"));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("text/css"));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("image/jpeg"));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("font/ttf"));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("audio/ogg"));
    }

    @Test
    public void testIsContentTypeSupportedContactDefaultMime()
    {
        // Plain text for a contact is expected to pass with no contact stubbing and no provider
        // feature query recorded.
        Assert.assertTrue(opSetBasicInstMessage.isContentTypeSupported("text/plain", contact));
    }

    @Test
    public void testIsContentTypeSupportedContactHTML()
    {
        // ContactJabberImplExpectations stubs the contact; the address recorded below has to match
        // what the contact reports under those expectations, or the feature query would not match.
        new ContactJabberImplExpectations(contact);
        new Expectations()
        {
            {
                // HTML for a contact depends on the provider saying the contact's address supports
                // the HTML namespace, a private static constant read by reflection so the test
                // stays in step with the class.
                provider.isFeatureListSupported(
                        "dummyAddress",
                        (String) Deencapsulation.getField(OperationSetBasicInstantMessagingJabberImpl.class,
                                "HTML_NAMESPACE"));
                // With Expectations the recorded call must also take place, so the test fails if
                // the tested method stops asking the provider about the contact's features.
                result = true;
            }
        };
        Assert.assertTrue(opSetBasicInstMessage.isContentTypeSupported("text/html", contact));
    }

    @Test
    public void testIsContentTypeSupportedContactUnsupported()
    {
        // No feature support is recorded for the contact, and each of these types must still come
        // back false.
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("application/octet-stream", contact));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("text/csv", contact));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("text/css", contact));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("image/jpeg", contact));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("font/ttf", contact));
        Assert.assertFalse(opSetBasicInstMessage.isContentTypeSupported("audio/ogg", contact));
    }

    /**
     * Chat manager returned by the mocked connection; the deprecation warnings it brings are
     * suppressed on the field and on each test that uses it.
     */
    @SuppressWarnings("deprecation")
    @Mocked
    ChatManager chatmanager;

    /**
     * Connection that obtainChatInstance reaches through provider.getConnection() in the chat
     * tests and the send helpers.
     */
    @Mocked
    XMPPConnection xmpp;

    /**
     * Single mocked chat that is handed back for any stubbed JID; the send tests verify
     * sendMessage on it.
     */
    @Mocked
    Chat chat;

    /*************************************************************************
     * obtainChatInstance function mocking *
     ************************************************************************/

    /**
     * Test in case the chat instance has already been created.
     */
    @SuppressWarnings("deprecation")
    @Test
    public void testObtainChatInstanceAlreadyCreated()
    {
        // Records the chain provider to connection to chat manager; getThreadChat finds an
        // existing chat for the JID, so that same chat must come back and no new chat is needed.
        new Expectations()
        {
            {
                provider.getConnection();
                result = xmpp;

                xmpp.getChatManager();
                result = chatmanager;

                chatmanager.getThreadChat("dummyJid");
                result = chat;
            }
        };

        // The returned chat must be the very mock stubbed for "dummyJid".
        Chat ch = opSetBasicInstMessage.obtainChatInstance("dummyJid");
        Assert.assertEquals(ch, chat);
    }

    @SuppressWarnings("deprecation")
    @Test
    public void testObtainChatInstance()
    {
        // Non-strict, so calls may come in any order, but minTimes still makes getChatManager
        // happen at least once.
        new NonStrictExpectations()
        {
            {
                provider.getConnection();
                result = xmpp;

                xmpp.getChatManager();
                result = chatmanager;
                minTimes = 1;

                // No thread chat exists for the JID, which forces the creation path.
                chatmanager.getThreadChat("dummyJid");
                result = null;

                // A new chat is expected for the same JID with a non-null message listener; a null
                // listener would not match this recording and the returned chat would not be the
                // stub.
                chatmanager.createChat("dummyJid", (MessageListener) withNotNull());
                result = chat;
            }
        };

        // Passes only if the creation path returns the chat from createChat.
        Chat ch = opSetBasicInstMessage.obtainChatInstance("dummyJid");
        Assert.assertEquals(ch, chat);
    }

    /*************************************************************************
     * isContactImCapable function mocking *
     ************************************************************************/

    @SuppressWarnings("deprecation")
    @Test
    public void testisContactImCapableAuthorizedNoResources()
    {
        // ContactJabberImplExpectations supplies the contact's state; no resources are recorded
        // here, so the outcome rests on that state and the provisioning source.
        new ContactJabberImplExpectations(contact);
        new Expectations()
        {
            {

                // Fixes the IM provisioning source reported by ConfigurationUtils; the capable and
                // not capable resource tests below use the same value, so only the resources
                // differ.
                ConfigurationUtils.getImProvSource();
                result = "CommPortal";
            }
        };
        // A contact with no resources is still expected to count as IM capable.
        Assert.assertTrue(opSetBasicInstMessage.isContactImCapable(contact));
    }

    /*
     * Test in case when a contact is not authorized but subscribed and has no
     * resource attached
     */
    @SuppressWarnings("deprecation")
    @Test
    public void testisContactImCapableNotAuthorizedSubscribedNoResources(
            @Mocked OperationSetExtendedAuthorizations opsetextendedauth)
    {
        // This path reads the subscription status through the extended authorizations operation
        // set fetched from the provider.
        new ContactJabberImplExpectations(contact);
        new Expectations()
        {
            {
                provider.getOperationSet(OperationSetExtendedAuthorizations.class);
                result = opsetextendedauth;

                opsetextendedauth.getSubscriptionStatus(contact);
                // A status of Subscribed is enough for the contact to be IM capable.
                result = OperationSetExtendedAuthorizations.SubscriptionStatus.Subscribed;
            }
        };
        Assert.assertTrue(opSetBasicInstMessage.isContactImCapable(contact));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void testisContactImCapableNotAuthorizedNotSubscribed(
            @Mocked OperationSetExtendedAuthorizations opsetextendedauth)
    {
        new ContactJabberImplExpectations(contact);
        new Expectations()
        {
            {
                // Same lookup as the previous test, with a pending subscription instead.
                provider.getOperationSet(OperationSetExtendedAuthorizations.class);
                result = opsetextendedauth;

                opsetextendedauth.getSubscriptionStatus(contact);
                // A pending subscription must not count, so the contact is reported not IM
                // capable.
                result = OperationSetExtendedAuthorizations.SubscriptionStatus.SubscriptionPending;
            }
        };
        Assert.assertFalse(opSetBasicInstMessage.isContactImCapable(contact));
    }

    /*
     * Test in case when a contact is authorized and have all resources attached
     * acting as external client
     */
    @SuppressWarnings("deprecation")
    @Test
    public void testisContactImCapableAuthorizedOkResources(@Mocked PresenceStatus pstatus)
    {
        // Same contact setup as the no-resources case; what changes is the resource list returned
        // below.
        new ContactJabberImplExpectations(contact);

        // Two resources for the contact, named "ext_client" and "aux_client"; both names appear
        // here, against only one in the next test.
        ArrayList<ContactResource> resources = new ArrayList<>();
        resources.add((ContactResource) new ContactResource(contact, "ext_client", pstatus, 0, false));
        resources.add((ContactResource) new ContactResource(contact, "aux_client", pstatus, 0, false));

        new Expectations()
        {
            {
                ConfigurationUtils.getImProvSource();
                result = "CommPortal";

                // The tested method reads the contact's resources and gets this two-entry list.
                contact.getResources();
                result = resources;
            }
        };
        // With both resources present the contact must be IM capable.
        Assert.assertTrue(opSetBasicInstMessage.isContactImCapable(contact));
    }

    /*
     * Test in case when a contact is authorized and does not have all resources
     * attached acting as external client
     */
    @SuppressWarnings("deprecation")
    @Test
    public void testisContactImCapableAuthorizedBadResources(@Mocked PresenceStatus pstatus)
    {
        // Mirror of the previous test with one resource removed.
        new ContactJabberImplExpectations(contact);

        // Only "ext_client" is present; the "aux_client" resource is left out on purpose.
        ArrayList<ContactResource> resources = new ArrayList<>();
        resources.add((ContactResource) new ContactResource(contact, "ext_client", pstatus, 0, false));

        new Expectations()
        {
            {
                ConfigurationUtils.getImProvSource();
                result = "CommPortal";

                contact.getResources();
                result = resources;
            }
        };
        // Without the second resource the contact must not be IM capable, which is the only change
        // from the previous test.
        Assert.assertFalse(opSetBasicInstMessage.isContactImCapable(contact));
    }

    /**
     * stubOutClassInitialization keeps the static initializer of the presence operation set from
     * running while it is mocked; the same setting is used for AccountID and MessageReceivedEvent.
     */
    @Mocked(stubOutClassInitialization = true)
    OperationSetPersistentPresenceJabberImpl opsetpersist;

    /**
     * Connection returned by provider.getConnection() in mockRegistrationStateChangeListener; it
     * is a separate mock from xmpp.
     */
    @Mocked
    XMPPConnection con;

    @Mocked(stubOutClassInitialization = true)
    AccountID accountID;

    /**
     * Smack packet fed to handleMessage; the handling tests and createMessageFragment stub its
     * body and type.
     */
    @Mocked
    Message msg;

    @Mocked
    PacketExtension packetExtension;

    /**
     * Sender contact that the presence operation set resolves for incoming packets.
     */
    @Mocked
    ContactJabberImpl fromContact;

    @Mocked(stubOutClassInitialization = true)
    MessageReceivedEvent msgEvt;

    /**
     * Event passed to the registered listener by the addRegistration delegate.
     */
    @Mocked
    RegistrationStateChangeEvent regevnt;

    @Mocked
    RegistrationState oldStatus;

    // ScopedConfigurationService
    @Mocked
    ScopedConfigurationService user;

    /**
     * Configuration service whose user() call fakeSignProviderToService stubs to return the user
     * scope.
     */
    @Mocked
    ConfigurationServiceImpl confserv;

    /*************************************************************************
     * sendInstantMessage function mocking *
     ************************************************************************/

    /**
     * Test SMsendInstantMessage function for sending an IM to a SMS contact at
     * 05519999999999 using IM server.
     */
    @SuppressWarnings({"deprecation",})
    @Test
    public void testSendInstantMessageSMS(@Mocked net.java.dalvinix.communicator.service.protocol.Message message,
            @Mocked(stubOutClassInitialization = true) OperationSetPersistentPresenceJabberImpl opsetpersist,
            @Mocked MetaContactListService metaContactList, @Mocked MetaContact metaContact,
            @Mocked(stubOutClassInitialization = true) MessageDeliveredEvent msgDeliveryPendingEvt,
            @Mocked OperationSetInstantMessageTransformImpl opInstanceMessageTransform) throws XMPPException
    {

        // Stubs the provisioning source and the user's configured address before anything else is
        // recorded.
        fakeSignProviderToService();

        // The send has to reach a chat for this SMS JID; a chat lookup for any other JID would not
        // match the stub.
        mockObtainChatInstance("+55 19 999999999@sms.userdomain");

        new NonStrictExpectations()
        {
            {
                // The raw number is first formatted to E.164; the following stubs key on the
                // formatted value, so the number passes through each step in this order.
                phoneutils.formatNumberToE164("05519999999999");
                result = "+55 19 999999999";

                // The formatted number must be valid for SMS before it is matched to a meta
                // contact.
                phoneutils.isValidSmsNumber("+55 19 999999999");
                result = true;

                // The meta contact found for the number supplies the Jabber contact that the
                // delivery event reports as its peer.
                metaContactList.findMetaContactForSmsNumber("+55 19 999999999");
                result = metaContact;

                metaContact.getContactForSmsNumber("+55 19 999999999");
                result = contact;

                msgDeliveryPendingEvt.getPeerContact();
                result = contact;

                contact.getProtocolProvider();
                result = provider;

                // The pending delivery event carries the message whose plain text content is being
                // sent.
                msgDeliveryPendingEvt.getSourceMessage();
                result = message;

                message.getContent();
                result = "Hello, this is a generic test message";

                message.getContentType();
                result = "text/plain";

            }
        };

        // Rebuilt after recording so the constructor sees these expectations; the presence
        // operation set is then swapped in by reflection, overwriting the value the constructor
        // stored.
        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(
                provider);
        Deencapsulation.setField(opSetBasicInstMessage, "opSetPersPresence",
                opsetpersist);

        // Test SM sendInstantMesssage
        opSetBasicInstMessage.sendInstantMessage("05519999999999", message);

        // Exactly one Smack Message must go out over the stubbed chat; zero or two sends would
        // both fail.
        new Verifications()
        {
            {
                chat.sendMessage(withInstanceOf(Message.class));
                times = 1;
            }
        };
    }

    /**
     * Test sendInstantMessage for sending an IM to a Chat contact using IM
     * server.
     */
    @SuppressWarnings("deprecation")
    @Test
    public void testSendInstantMessageChat(@Mocked net.java.dalvinix.communicator.service.protocol.Message message,
            @Mocked(stubOutClassInitialization = true) OperationSetPersistentPresenceJabberImpl opsetpersist,
            @Mocked ContactJabberImpl to,
            @Mocked(stubOutClassInitialization = true) MessageDeliveredEvent msgDeliveryPendingEvt)
            throws XMPPException
    {

        // Same provisioning stubs as the SMS test.
        fakeSignProviderToService();

        // The chat is stubbed for the contact's address, which to.getAddress() returns below.
        mockObtainChatInstance("dummy@host.com");

        new NonStrictExpectations()
        {
            {
                // minTimes makes the tested code read the destination address at least once.
                to.getAddress();
                result = "dummy@host.com";
                minTimes = 1;

                msgDeliveryPendingEvt.getPeerContact();
                result = to;

                to.getProtocolProvider();
                result = provider;

                msgDeliveryPendingEvt.getSourceMessage();
                result = message;

                // The message is typed as HTML, unlike the plain text SMS case.
                message.getContentType();
                result = "text/html";

            }
        };

        // Rebuilt after recording, with the presence operation set injected as in the SMS test.
        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(
                provider);
        Deencapsulation.setField(opSetBasicInstMessage, "opSetPersPresence",
                opsetpersist);

        // Test C sendInstantMessage
        opSetBasicInstMessage.sendInstantMessage(to, message);

        // One Smack Message must be sent for the contact's chat.
        new Verifications()
        {
            {
                chat.sendMessage(withInstanceOf(Message.class));
                times = 1;
            }
        };
    }

    /**
     * Test sendInstantMessage in case the destination address is null
     */
    @Test(expected = IllegalArgumentException.class)
    public void testSendInstantMessageNoContact(
            @Mocked net.java.dalvinix.communicator.service.protocol.Message message)
    {
        // A null string destination must throw IllegalArgumentException; otherwise the
        // expected-exception test fails.
        opSetBasicInstMessage.sendInstantMessage((String) null, message);
    }

    /*************************************************************************
     * correctMessage function mocking *
     ************************************************************************/

    @SuppressWarnings("deprecation")
    @Test
    public void testCorrectMessage(@Mocked ContactJabberImpl to, @Mocked ContactResourceJabberImpl contactres,
            @Mocked net.java.dalvinix.communicator.service.protocol.Message msg,
            @Mocked net.java.dalvinix.communicator.service.protocol.Message msgToSend,
            @Mocked(stubOutClassInitialization = true) OperationSetPersistentPresenceJabberImpl opsetpersist,
            @Mocked(stubOutClassInitialization = true) MessageDeliveredEvent msgDeliveryPendingEvt)
    {
        // Same provisioning stubs as the send tests, since correction goes through the sending
        // path.
        fakeSignProviderToService();

        mockObtainChatInstance("dummy@host.com");

        // msg is the correction, with UID "1234"; msgToSend is the message the pending delivery
        // event carries.
        new NonStrictExpectations()
        {
            {
                msg.getMessageUID();
                result = "1234";

                to.getAddress();
                result = "dummy@host.com";
                minTimes = 1;

                msgDeliveryPendingEvt.getPeerContact();
                result = to;

                to.getProtocolProvider();
                result = provider;

                msgDeliveryPendingEvt.getSourceMessage();
                result = msgToSend;

                msgToSend.getContent();
                result = "Hello, this is a generic test message";

                msg.getContentType();
                result = "text/plain";

            }
        };

        // Rebuilt and given the presence operation set after the expectations are recorded.
        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(
                provider);
        Deencapsulation.setField(opSetBasicInstMessage, "opSetPersPresence",
                opsetpersist);

        // Sends a correction to the contact's resource, passing "1234" as the UID of the message
        // to replace.
        opSetBasicInstMessage.correctMessage(to, contactres, msg, "1234");

        // Asserts
        new Verifications()
        {
            {
                // The delivery event must get "1234" as its corrected UID exactly once, which
                // links the correction to the message it replaces.
                msgDeliveryPendingEvt.setCorrectedMessageUID("1234");
                times = 1;
            }
        };
    }

    /*************************************************************************
     * handleMessage function mocking *
     ************************************************************************/

    /*
     * Test handleReceivedMessage called with an empty packet
     */
    @Test
    public void testHandleMessageEmptyMessage()
    {
        // Sets up the provider's account, connection and registration state so that constructing
        // the tested object succeeds.
        mockRegistrationStateChangeListener(regevnt, oldStatus, accountID);
        new NonStrictExpectations()
        {
            {
                // times still holds inside NonStrictExpectations: handleMessage must read the null
                // body exactly once and the type exactly once.
                msg.getBody();
                result = null;
                times = 1;

                msg.getType();
                result = Message.Type.normal;
                times = 1;

            }
        };

        // Built after recording so the registration delegate fires during construction.
        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(
                provider);

        // A packet with no body and normal type; the test passes if handling finishes and the body
        // and type counts hold.
        opSetBasicInstMessage.handleMessage(msg, null);
    }

    /*
     * Test handleReceivedMessage for receiving an IM of class normal
     */
    @Test
    public void testHandleMessageNormal()
    {
        mockRegistrationStateChangeListener(regevnt, oldStatus, accountID);
        // Gives msg the content "An example message" and packet ID "1234" through the shared
        // MessageExpectations helper.
        new MessageExpectations(msg, ImmutableMap.of("content", "An example message", "packetID", "1234"));
        new NonStrictExpectations()
        {
            {
                accountID.getAccountAddress();
                result = "accountAddress";

                opsetpersist.findContactByID("dummyfrom@host.com");
                result = fromContact;
                fromContact.getProtocolProvider();
                result = provider;

                msgEvt.getPeerContact();
                result = fromContact;

            }
        };

        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(
                provider);
        // Injected so the sender lookup uses the stubbed presence operation set.
        Deencapsulation.setField(opSetBasicInstMessage, "opSetPersPresence", opsetpersist);

        // Test handleReceivedMessage
        opSetBasicInstMessage.handleMessage(msg, null);

        // Check Expectations
        new Verifications()
        {
            {
                // Handling an ordinary message must fetch each of these two operation sets from
                // the provider exactly once.
                provider.getOperationSet(OperationSetSpecialMessaging.class);
                times = 1;

                provider.getOperationSet(OperationSetInstantMessageTransform.class);
                times = 1;

            }
        };
    }

    /*
     * Test handleReceivedMessage for receiving a fragmented packet over IM
     */
    @Test
    public void testHandleMessageSpecialFragmented(
            @Mocked OperationSetSpecialMessaging opSpecialMsg)
    {
        mockRegistrationStateChangeListener(regevnt, oldStatus, accountID);
        // Fragment body: a prefix, then MessageID, MessageParts, ThisPart and Fragment fields;
        // here part 1 of 3 of message 124324234, with the text "This is".
        new MessageExpectations(msg, ImmutableMap.of("content",
                "fragment.accession.metaswitch.com:MessageID=124324234&MessageParts=3&ThisPart=1&Fragment=This is",
                "packetID", "1234"));

        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(
                provider);
        Deencapsulation.setField(opSetBasicInstMessage, "opSetPersPresence", opsetpersist);
        // Injects the special messaging operation set as well as the presence one.
        Deencapsulation.setField(opSetBasicInstMessage, "opSetSpecialMsg", opSpecialMsg);

        // Test handleReceivedMessage
        opSetBasicInstMessage.handleMessage(msg, null);

        // Verify the fragment timeout was scheduled once
        new Verifications()
        {
            {
                // The first fragment must schedule one timeout named "FragmentedMessage-" plus the
                // message ID, with a delay of 5 * 60 * 1000 = 300000 ms, that is five minutes.
                threadingService.schedule("FragmentedMessage-124324234",
                        withInstanceOf(CancellableRunnable.class), 5 * 60 * 1000L);
                times = 1;

            }
        };
    }

    /*************************************************************************
     * processPendingMessageFragments function mocking *
     ************************************************************************/

    /*
     * Test processPendingMessageFragments called with no fragments data
     */
    @Test
    public void testProcessPendingMessageFragmentsNoFragments()
    {
        mockRegistrationStateChangeListener(regevnt, oldStatus, accountID);

        // Intercepts the eight-argument MessageJabberImpl constructor; any call fails the test,
        // which proves that no message is built when no fragments are pending.
        new MockUp<MessageJabberImpl>()
        {
            @SuppressWarnings("unused")
            @Mock
            void $init(final String content, final String contentType,
                    final String contentEncoding, final String subject,
                    final String messageUID, final boolean isArchive, final boolean isOffline,
                    final boolean isCarbon)
            {
                Assert.fail("There is no fragments. A message should not be created");
            }
        };

        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(
                provider);

        // Nothing has been received, so processing must find nothing to put together.
        opSetBasicInstMessage.processPendingMessageFragments();
    }

    /*
     * Test processPendingMessageFragments called with incomplete fragments
     */
    @Test
    public void testProcessPendingMessageFragmentsIncompleteMessage(
            @Mocked OperationSetSpecialMessaging opSpecialMsg)
    {
        // A one-element array so the anonymous mock class can record that its constructor body
        // ran; a plain local boolean could not be assigned from inside it.
        final boolean asserted[] =
            { false };
        mockRegistrationStateChangeListener(regevnt, oldStatus, accountID);
        // fireMessageEvent is stubbed to do nothing, so the rebuilt message is created but not
        // delivered to listeners.
        new MockUp<AbstractOperationSetBasicInstantMessaging>()
        {
            @SuppressWarnings("unused")
            @Mock
            void fireMessageEvent(final EventObject evt)
            {

            }
        };

        new MockUp<MessageJabberImpl>()
        {
            @SuppressWarnings("unused")
            @Mock
            void $init(final String content, final String contentType,
                    final String contentEncoding, final String subject,
                    final String messageUID, final boolean isArchive, final boolean isOffline,
                    final boolean isCarbon)
            {
                // With only part 1 of 3 stored, the message is expected to hold the received text
                // followed by six dots, plain text, keyed by the fragmented message's ID and
                // flagged as neither archive nor offline.
                Assert.assertEquals(content, "This is......");
                Assert.assertEquals(messageUID, "124324234");
                Assert.assertEquals(contentType, "text/plain");
                Assert.assertFalse(isArchive);
                Assert.assertFalse(isOffline);
                asserted[0] = true;
            }
        };

        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(
                provider);
        Deencapsulation.setField(opSetBasicInstMessage, "opSetPersPresence", opsetpersist);
        Deencapsulation.setField(opSetBasicInstMessage, "opSetSpecialMsg", opSpecialMsg);

        // Add fake Message Fragments
        createMessageFragment("124324234", "3", "1", "This is");

        // msg is stubbed again after the fragment is stored, since processing reads the packet
        // under this new content and packet ID.
        new MessageExpectations(msg, ImmutableMap.of("content", "dummyContent", "packetID", "124324234"));
        new NonStrictExpectations()
        {
            {

                // Stubs the account address and the sender lookup used while the incomplete
                // message is built.
                accountID.getAccountAddress();
                result = "accountAddress";

                opsetpersist.findContactByID("dummyfrom@host.com");
                result = fromContact;

            }
        };
        // Processing now has to flush the incomplete message and so call the intercepted
        // constructor.
        opSetBasicInstMessage.processPendingMessageFragments();

        // Fails if the constructor mock never ran, which would mean no message was built.
        Assert.assertTrue(asserted[0]);
    }

    /*
     * Test processPendingMessageFragments called with complete fragments
     */
    @Test
    public void testProcessPendingMessageFragmentsCompleteMessage(
            @Mocked OperationSetSpecialMessaging opSpecialMsg)
    {
        // Flag set by the constructor mock, as in the incomplete test.
        final boolean asserted[] =
            { false };
        mockRegistrationStateChangeListener(regevnt, oldStatus, accountID);
        // Event dispatch is stubbed out here too.
        new MockUp<AbstractOperationSetBasicInstantMessaging>()
        {
            @SuppressWarnings("unused")
            @Mock
            void fireMessageEvent(final EventObject evt)
            {

            }
        };

        new MockUp<MessageJabberImpl>()
        {
            @SuppressWarnings("unused")
            @Mock
            void $init(final String content, final String contentType,
                    final String contentEncoding, final String subject,
                    final String messageUID, final boolean isArchive, final boolean isOffline,
                    final boolean isCarbon)
            {
                // Parts 1 to 4 in order: "This is" + " a fragm" + "ented mess" + "age!" make "This
                // is a fragmented message!".
                Assert.assertEquals("This is a fragmented message!", content);
                Assert.assertEquals(messageUID, "124324234");
                Assert.assertEquals(contentType, "text/plain");
                Assert.assertFalse(isArchive);
                Assert.assertFalse(isOffline);
                asserted[0] = true;
            }
        };

        // Rebuilt with both operation sets injected before fragments arrive.
        opSetBasicInstMessage = new OperationSetBasicInstantMessagingJabberImpl(
                provider);
        Deencapsulation.setField(opSetBasicInstMessage, "opSetPersPresence", opsetpersist);
        Deencapsulation.setField(opSetBasicInstMessage, "opSetSpecialMsg", opSpecialMsg);

        // Add fake Message Fragments
        createMessageFragment("124324234", "4", "1", "This is");
        // Parts 2 and 3 are stored while the message is still incomplete.
        createMessageFragment("124324234", "4", "2", " a fragm");
        createMessageFragment("124324234", "4", "3", "ented mess");
        // msg and the sender lookup are stubbed before the last part, because that part triggers
        // the build at once.
        new MessageExpectations(msg, ImmutableMap.of("content", "dummyContent", "packetID", "124324234"));

        new NonStrictExpectations()
        {
            {
                accountID.getAccountAddress();
                result = "accountAddress";

                opsetpersist.findContactByID("dummyfrom@host.com");
                result = fromContact;

            }
        };
        // The fourth of four parts completes the message inside handleMessage, so
        // processPendingMessageFragments is never called here.
        createMessageFragment("124324234", "4", "4", "age!"); // Last fragment completes the message

        // Shows that the complete message was built with the joined text.
        Assert.assertTrue(asserted[0]);
    }

    @Test
    public void testIsOfflineMessagingSupported()
    {
        // Offline messaging is expected to be supported with no expectations recorded.
        Assert.assertTrue(opSetBasicInstMessage.isOfflineMessagingSupported());
    }

    /*************************************************************************
     * Helpers *
     ************************************************************************/
    // Stubs the IM provisioning source and the user's configured address
    private void fakeSignProviderToService()
    {
        // Any key read from the user configuration scope returns "user@domain", and user() on
        // confserv returns that scope.
        new NonStrictExpectations()
        {
            {
                ConfigurationUtils.getImProvSource();
                result = "CommPortal";

                confserv.user();
                result = user;
                user.getString(anyString);
                result = "user@domain";

            }
        };
    }

    /**
     * Mock the obtainChatInstance
     *
     * @param jid the JID for which the mocked chat is returned
     */
    @SuppressWarnings("deprecation")
    private void mockObtainChatInstance(final String jid)
    {
        // Stubs provider to connection to chat manager so that getThreadChat returns the shared
        // chat only for the given JID.
        new NonStrictExpectations()
        {
            {
                provider.getConnection();
                result = xmpp;

                xmpp.getChatManager();
                result = chatmanager;

                chatmanager.getThreadChat(jid);
                result = chat;

            }
        };

    }

    /**
     * Mocking to create an already registered State of Protocol Provider
     *
     * @param regevnt the registration state change event to deliver
     * @param oldStatus the previous registration state
     * @param accountId the account ID returned by the provider
     */
    private void mockRegistrationStateChangeListener(@Mocked final RegistrationStateChangeEvent regevnt,
            @Mocked final RegistrationState oldStatus,
            @Mocked final AccountID accountId)
    {
        // Non-strict recordings the tested object's constructor relies on: the account ID, the
        // connection con, and the old and new states of the event.
        new NonStrictExpectations()
        {
            {
                provider.getAccountID();
                result = accountId;

                provider.getConnection();
                result = con;

                regevnt.getOldState();
                result = oldStatus;

                // Mock the parameter for registrationChanged
                regevnt.getNewState();
                result = RegistrationState.REGISTERING;

                // Any registration listener goes to the addRegistration delegate, which calls it
                // back at once with regevnt.
                provider.addRegistrationStateChangeListener(withInstanceOf(RegistrationStateChangeListener.class));
                result = addRegistration;
            }
        };
    }

    /**
     * Create a Message Fragment
     *
     * @param uid the ID of the fragmented message
     * @param numParts the total number of parts
     * @param thisPart the index of this part
     * @param body the text of this fragment
     */
    private void createMessageFragment(final String uid, final String numParts, final String thisPart,
            final String body)
    {
        // Each call records a new body for msg and then hands msg to the tested object, so
        // fragments are stored one call at a time.
        new NonStrictExpectations()
        {
            {
                msg.getBody();
                // For uid "124324234", numParts "3", thisPart "1" and body "This is", the text
                // after the prefix is "MessageID=124324234&MessageParts=3&ThisPart=1&Fragment=This
                // is".
                result = "fragment.accession.metaswitch.com:MessageID=" + uid + "&MessageParts=" + numParts
                        + "&ThisPart=" + thisPart + "&Fragment=" + body;
                // Every handleMessage call made here must read the body at least once.
                minTimes = 1;

                // Recorded without a result, this allows the five-minute timeout call; the name is
                // fixed to the ID all tests in this class use.
                threadingService.schedule("FragmentedMessage-124324234", withInstanceOf(CancellableRunnable.class),
                        5 * 60 * 1000L);

            }
        };

        // Add fragment to the pending map
        opSetBasicInstMessage.handleMessage(msg, null);
    }
}
