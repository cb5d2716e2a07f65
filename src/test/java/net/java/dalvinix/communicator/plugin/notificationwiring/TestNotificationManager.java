/*
 * Tests for NotificationManager, run with JMockit mocks. Each test starts from a fresh ServiceMap
 * of mocked services and a stub that makes fireNotification build a NotificationData from its own
 * arguments. The manager's private callNotifications map is read by reflection, so tests can seed
 * it and inspect it. Two tests check that when a peer connects, the other calls' incoming-call
 * notifications are re-fired as call-waiting. Three tests check which avatar a chat notification
 * gets: the cached one, the contact's image, or the default resource image.
 */
package net.java.dalvinix.communicator.plugin.notificationwiring;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.unittest.NotificationWiringActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.notification.NotificationData;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeer;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerChangeEvent;
import net.java.dalvinix.communicator.util.AvatarCacheUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestNotificationManager
{
    @Mocked
    ResourceManagementService resources;
    @Mocked
    UIService uiService;
    @Mocked
    ConferenceService conferenceService;
    @Mocked
    NotificationService notificationService;

    /**
     * Rebuilt before each test by initDependencies, so no test sees services registered by
     * another.
     */
    ServiceMap serviceMap;
    /**
     * This is the manager's own private map, not a copy, so entries a test puts here are what
     * peerStateChanged reads and changes.
     */
    Map<Call, NotificationData> callNotifications;
    NotificationManager notificationManager;

    /**
     * The order matters: the service map must be filled before the activator expectation helpers
     * are built with it, and every expectation must be recorded before the manager is constructed.
     */
    @Before
    public void methodToRunBeforeEachTest()
    {
        initDependencies();

        new ProtocolProviderActivatorExpectations(serviceMap);

        new NotificationWiringActivatorExpectations(serviceMap);

        // The Delegate returns a NotificationData carrying the same event type, title, message,
        // icon and extras it was called with. The manager therefore stores a real object whose
        // getEventType can be asserted. minTimes = 0 lets tests that never fire a notification
        // pass.
        new Expectations()
            {{
                notificationService.fireNotification(anyString,
                                                     anyString,
                                                     anyString,
                                                     (BufferedImageFuture) any,
                                                     (Map) any);
                result = new Delegate()
                {
                    NotificationData fireNotification(String eventType,
                                                      String messageTitle,
                                                      String message,
                                                      BufferedImageFuture icon,
                                                      Map<String,Object> extras)
                    {
                        return new NotificationData(
                                eventType,
                                messageTitle,
                                message,
                                icon,
                                extras);
                    }
                };
                minTimes = 0;
            }};

        notificationManager = new NotificationManager();
        // The string must match the private field name exactly, or getField fails the test with an
        // AssertionError.
        callNotifications = getField(notificationManager, "callNotifications");
    }

    private void initDependencies()
    {
        serviceMap  = new ServiceMap();
        serviceMap.put(resources);
        serviceMap.put(uiService);
        serviceMap.put(conferenceService);
        serviceMap.put(notificationService);
    }

    /**
     * Scenario: two calls each hold an IncomingCall notification, and the peer of the first call
     * becomes CONNECTED while only that call is in progress. The second call's notification should
     * be re-fired once as CallWaiting, and the first call's entry should be dropped.
     */
    @Test
    public void testIncomingToneConvertedToCallWaitingOnAnsweringCall
        ( @Mocked final Call incomingCall1,
          @Mocked final CallPeer incomingCallPeer1,
          @Mocked final Call incomingCall2,
          @Mocked final CallPeerChangeEvent peerChangeEvent
        )
    {
        //******** setup ***********

        //test incoming notifications storage data
        NotificationData incomingCallNotification1 =
            new NotificationData(
                "IncomingCall",
                null,
                null,
                null,
                new HashMap<>());

        NotificationData incomingCallNotification2 =
            new NotificationData(
                "IncomingCall",
                null,
                null,
                null,
                new HashMap<>());

        // The map is seeded directly, without going through the manager's incoming-call path, so
        // the test starts from a known state.
        callNotifications.put(incomingCall1, incomingCallNotification1);
        callNotifications.put(incomingCall2, incomingCallNotification2);

        new Expectations()
            {{

                peerChangeEvent.getSourceCallPeer();
                result = incomingCallPeer1;
                peerChangeEvent.getNewValue();
                // JMockit calls a Delegate's single method whatever its name, so getNewValue here
                // yields CallPeerState.CONNECTED.
                result = new Delegate()
                {
                    CallPeerState getState()
                    {
                        return CallPeerState.CONNECTED;
                    }
                };
                // This links the event's peer to incomingCall1, which makes call 1 the call being
                // answered.
                incomingCallPeer1.getCall();
                result = incomingCall1;
                // Call 1 is the only call in progress, so call 2 is still ringing and is the one
                // to convert.
                uiService.getInProgressCalls();
                result = new Delegate()
                    {
                        List<Call> getCalls()
                        {
                            return Arrays.asList(incomingCall1);
                        }
                    };
            }};

        //******** act ***********
        notificationManager.peerStateChanged(peerChangeEvent);

        // times = 1 holds because only call 2 is converted; call 1 is answered, not turned into
        // call-waiting.
        new Verifications()
            {
                {
                    notificationService.fireNotification("CallWaiting",
                                                         anyString,
                                                         anyString,
                                                         (BufferedImageFuture)any,
                                                         (Map)any);
                    times = 1;
                }
            };

        //******** assert ***********
        Assert.assertEquals(callNotifications.get(incomingCall2).getEventType(),
                            "CallWaiting");
        // The answered call's notification entry is gone from the map after the state change.
        Assert.assertNull(callNotifications.get(incomingCall1));

    }

    /**
     * Same scenario with three calls: answering call 1 should convert both call 2 and call 3, so
     * CallWaiting is fired twice.
     */
    @Test
    public void
    testIncomingToneConvertedToCallWaitingOnAnsweringCallManyCalls
        ( @Mocked final Call incomingCall1,
         @Mocked final CallPeer incomingCallPeer1,
         @Mocked final Call incomingCall2,
         @Mocked final Call incomingCall3,
         @Mocked final CallPeerChangeEvent peerChangeEvent
        )
    {
        //******** setup ***********

        //test incoming notifications storage data
        NotificationData incomingCallNotification1 =
            new NotificationData(
                "IncomingCall",
                null,
                null,
                null,
                new HashMap<>());

        NotificationData incomingCallNotification2 =
            new NotificationData(
                "IncomingCall",
                null,
                null,
                null,
                new HashMap<>());

        NotificationData incomingCallNotification3 =
            new NotificationData(
                "IncomingCall",
                null,
                null,
                null,
                new HashMap<>());

        callNotifications.put(incomingCall1, incomingCallNotification1);
        callNotifications.put(incomingCall2, incomingCallNotification2);
        callNotifications.put(incomingCall3, incomingCallNotification3);

        new Expectations()
        {{

            peerChangeEvent.getSourceCallPeer();
            result = incomingCallPeer1;
            peerChangeEvent.getNewValue();
            result = new Delegate()
            {
                CallPeerState getState()
                {
                    return CallPeerState.CONNECTED;
                }
            };
            incomingCallPeer1.getCall();
            result = incomingCall1;
            uiService.getInProgressCalls();
            result = new Delegate()
            {
                List<Call> getCalls()
                {
                    return Arrays.asList(incomingCall1);
                }
            };
        }};

        //******** act ***********
        notificationManager.peerStateChanged(peerChangeEvent);

        new Verifications()
        {
            {
                notificationService.fireNotification("CallWaiting",
                                                     anyString,
                                                     anyString,
                                                     (BufferedImageFuture)any,
                                                     (Map)any);
                // One fire for each call left unanswered, here calls 2 and 3.
                times = 2;
            }
        };

        //******** assert ***********
        Assert.assertEquals(callNotifications.
                get(incomingCall2).getEventType(),
            "CallWaiting");
        Assert.assertEquals(callNotifications.
                get(incomingCall3).getEventType(),
            "CallWaiting");
        // Only the answered call is removed; the other two remain, holding their new
        // notifications.
        Assert.assertNull(callNotifications.get(incomingCall1));
    }

    /**
     * Case where avatar is already in cache - do nothing
     */
    @Test
    public void testIMNotificationCachedAvatar(
        @Mocked final Contact mockChatContact,
        @Mocked final BufferedImageFuture mockCachedAvatar,
        @Mocked AvatarCacheUtils mockAvatarCacheUtils)
    {
        // AvatarCacheUtils is a @Mocked parameter, so this records its static method;
        // withInstanceOf matches any Contact.
        new Expectations()
        {{
            AvatarCacheUtils.getCachedAvatar(
                withInstanceOf(Contact.class));
            result = mockCachedAvatar;
        }};

        // The arguments are the contact, the tag "0123456789", the event type, the title, the
        // message text and an error flag of false.
        NotificationManager.fireChatNotification(mockChatContact,
            "0123456789",
            "IncomingMessage",
            "new chat", "hello friend", false);
        // The expected extras: the tag and error flag from the call, under these keys. The
        // recorded map is compared by equals, so a HashMap with equal entries matches.
        Map<String, Object> extras = new HashMap<>();
        extras.put("MessageNotification.tag",
            "0123456789");
        extras.put("MessageNotification.error",
            false);

        // The icon must be the cached avatar itself, passed through unchanged.
        new Verifications()
        {{
            notificationService.fireNotification(
                "IncomingMessage",
                "new chat", "hello friend",
                mockCachedAvatar, extras);

            // times = 0 proves that a cache hit neither reads the contact's image nor writes the
            // cache again.
            mockChatContact.getImage();
            times = 0;

            AvatarCacheUtils.cacheAvatar(
                withInstanceOf(Contact.class),
                withInstanceOf(BufferedImageFuture.class));
            times = 0;
        }};
    }

    /**
     * Case where avatar is not cached but the contact has one
     */
    @Test
    public void testIMNotificationNoCachedAvatar(
        @Mocked Contact mockChatContact,
        @Mocked BufferedImageFuture mockCachedAvatar,
        @Mocked BufferedImageFuture mockFreshAvatar,
        @Mocked AvatarCacheUtils mockAvatarCacheUtils)
    {
        // Cache miss: getCachedAvatar gives null, and the contact supplies its own image.
        new Expectations()
        {
            {
                AvatarCacheUtils.getCachedAvatar(
                    withInstanceOf(Contact.class));
                result = null;

                mockChatContact.getImage();
                result = mockFreshAvatar;
            }
        };

        NotificationManager.fireChatNotification(mockChatContact,
            "0123456789",
            "IncomingMessage",
            "new chat", "hello friend", false);
        Map<String, Object> extras = new HashMap<>();
        extras.put("MessageNotification.tag",
            "0123456789");
        extras.put("MessageNotification.error",
            false);

        new Verifications()
        {
            {
                // The contact's image is used as the icon in place of the empty cache result.
                notificationService.fireNotification(
                    "IncomingMessage",
                    "new chat", "hello friend",
                    mockFreshAvatar, extras);

                // With no times set, this checks the fresh avatar is cached for this exact contact
                // at least once.
                AvatarCacheUtils.cacheAvatar(mockChatContact, mockFreshAvatar);
            }
        };
    }

    /**
     * Case where neither cache nor contact have an avatar (use default)
     */
    @Test
    public void testIMNotificationNoAvatar(
        @Mocked final Contact mockChatContact,
        @Mocked final BufferedImageFuture mockCachedAvatar,
        @Mocked final BufferedImageFuture mockFreshAvatar,
        @Mocked final BufferedImageFuture mockDefaultAvatar,
        @Mocked AvatarCacheUtils mockAvatarCacheUtils)
    {
        // Neither the cache nor the contact has an image, so the manager must fall back to the
        // resource service.
        new Expectations()
        {
            {
                AvatarCacheUtils.getCachedAvatar(
                    withInstanceOf(Contact.class));
                result = null;

                mockChatContact.getImage();
                result = null;

                // The lookup key must match exactly, or the mock returns its default and the
                // verification below fails.
                resources.getBufferedImage("service.gui.DEFAULT_USER_PHOTO");
                result = mockDefaultAvatar;
            }
        };

        NotificationManager.fireChatNotification(mockChatContact,
            "0123456789",
            "IncomingMessage",
            "new chat", "hello friend", false);
        Map<String, Object> extras = new HashMap<>();
        extras.put("MessageNotification.tag",
            "0123456789");
        extras.put("MessageNotification.error",
            false);

        new Verifications()
        {
            {
                // The default image from the resource service becomes the icon.
                notificationService.fireNotification(
                    "IncomingMessage",
                    "new chat", "hello friend",
                    mockDefaultAvatar, extras);

                // The default image is never written to the avatar cache; only a real contact
                // image is cached.
                AvatarCacheUtils.cacheAvatar(withInstanceOf(Contact.class),
                    withInstanceOf(BufferedImageFuture.class));
                times = 0;
            }
        };
    }

    /** Reads a private field (JMockit 1.49 has no Deencapsulation). */
    @SuppressWarnings("unchecked")
    private static <T> T getField(Object target, String name)
    {
        try
        {
            // Passing true forces access, so readField can read a private field; it returns the
            // field's current value.
            return (T) org.apache.commons.lang3.reflect.FieldUtils.readField(target, name, true);
        }
        catch (IllegalAccessException e)
        {
            // The checked exception is wrapped in an AssertionError, so a failed read fails the
            // test instead of needing a throws clause.
            throw new AssertionError(e);
        }
    }
}
