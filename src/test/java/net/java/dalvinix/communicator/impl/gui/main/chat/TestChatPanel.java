/*
 * JUnit tests that use JMockit to check what ChatPanel does with notifications and typing state.
 * Before each test, the mocked services are put in a ServiceMap and handed to the activator
 * expectation helpers, configuration expectations are recorded, and image URL lookups are stubbed.
 * Each test then builds a ChatPanel on a mocked ChatContainer, attaches one mocked chat session
 * with setChatSession, calls one panel method and checks the calls made to the mocks. Three tests
 * check which "IncomingMessage" notifications clearNewMessageNotifications stops for SMS and meta
 * contact sessions, and one checks that sendInstantMessage sets the write panel's typing state to
 * NOT_TYPING.
 */
package net.java.dalvinix.communicator.impl.gui.main.chat;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JEditorPane;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.GuiActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.notification.NotificationData;
import net.java.dalvinix.communicator.service.notification.NotificationService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.hamcrest.CoreMatchers;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link ChatPanel}.
 */
public class TestChatPanel
{
    /**
     * The service map component for the {@link GuiActivatorExpectations}.
     */
    private ServiceMap serviceMap;

    /**
     * Some common services that are used by the dependencies. <br>
     * (Some dependencies are from other packages therefore the
     * {@link GuiActivatorExpectations} cannot inject them.)
     */
    @Mocked ResourceManagementServiceImpl resourceManagementService;
    /**
     * These three mocks are given together to ConfigurationServiceExpectations.record in
     * beforeEachTest, which records the configuration behaviour seen by the code under test.
     */
    @Mocked ConfigurationServiceImpl configurationService;
    @Mocked ScopedConfigurationService global;
    @Mocked ScopedConfigurationService user;
    /**
     * Notification, message history and analytics services are put in the service map, so the
     * panel gets these mocks when it looks the services up; notificationService is the one the
     * tests verify.
     */
    @Mocked MessageHistoryService messageHistoryService;
    @Mocked NotificationService notificationService;
    @Mocked AnalyticsService analyticsService;

    /**
     * @see ChatPanel#ChatPanel(ChatContainer, boolean)
     */
    @Mocked ChatContainer chatContainer;

    @Mocked JSplitPane mockJSplitPane;
    @Mocked ChatWritePanel mockChatWritePanel;
    @Mocked SMSChatSession mockSMSChatSession;
    @Mocked ChatSession mockChatSession;
    @Mocked ChatTransport mockChatTransport;
    @Mocked JEditorPane mockEditorPane;
    @Mocked Document mockDocument;
    @Mocked MetaContactChatSession mockMetaContactChatSession;
    @Mocked MetaContact mockMetaContact;
    /**
     * The wildcard type allows this one mock to go into the participants list returned by the
     * generic chat session.
     */
    @Mocked ChatContact<?> mockChatContact;

    /**
     * Initialize the dependencies and register them in the serviceMap component in this test.
     */
    private void initDependencies()
    {
        // A new map is built for each test, so registrations from one test never carry into the
        // next.
        serviceMap = new ServiceMap();
        serviceMap.put(resourceManagementService);
        serviceMap.put(configurationService);
        serviceMap.put(notificationService);
        serviceMap.put(messageHistoryService);
        serviceMap.put(analyticsService);
    }

    @Before
    public void beforeEachTest() throws MalformedURLException
    {
        // The map must be filled before it is passed to the activator expectation helpers below,
        // which are given the services it holds.
        initDependencies();
        new GuiActivatorExpectations(serviceMap);
        new UtilActivatorExpectations(serviceMap);

        //region ConfigurationService
        ConfigurationServiceExpectations.record(configurationService, global, user);
        //endregion

        //region ResourceManagementService
        new Expectations()
        {{
                // Any image key resolves to the same URL, so image loading while the panel is
                // built does not depend on real resources.
                resourceManagementService.getImageURL(anyString);
                result = new URL("http://resources/images/impl/gui/common/personPhotoSmall.png");
                // With minTimes of zero the lookup is optional, so a test does not fail when no
                // image is requested.
                minTimes = 0;
        }};
        //endregion
    }

    /**
     * An SMS session must stop the incoming message notification whose tag is the session's chat
     * name.
     */
    @Test
    public void testNotificationsStoppedSMS(@Mocked ChatConversationPanel mockChatConversationPanel)
    {
        // arrange
        new Expectations()
        {{
                // chat_conversation_panel
                mockChatConversationPanel.getVerticalScrollBar();
                // A real scroll bar is returned so the panel gets a usable scroll bar rather than
                // a mock default from the conversation panel.
                result = new JScrollBar();

                // chat_session
                {
                    // This chat name is the value the assertion later expects as the notification
                    // tag.
                    mockSMSChatSession.getChatName();
                    result = "012345678";
                }
        }};
        ChatPanel chatPanel = new ChatPanel(chatContainer, false);
        chatPanel.setChatSession(mockSMSChatSession);

        // act
        chatPanel.clearNewMessageNotifications(false);

        // assert
        new Verifications()
        {{
                NotificationData d;
                // withCapture records the NotificationData passed to stopNotification, and the
                // verification also requires that the call happened.
                notificationService.stopNotification(d = (NotificationData) withCapture());
                Assert.assertEquals(d.getEventType(), "IncomingMessage");
                Assert.assertEquals(d.getExtra("MessageNotification.tag"), "012345678");
        }};
    }

    /**
     * With SMS turned off, a meta contact session should stop only the notification tagged with a
     * Contact.
     */
    @Test
    public void testNotificationsStoppedMetaContactSMSDisabled(
            @Mocked ChatConversationPanel mockChatConversationPanel,
            @Mocked ConfigurationUtils mockConfigurationUtils)
    {
        // arrange
        new Expectations()
        {{
                //chat_conversation_panel
                mockChatConversationPanel.getVerticalScrollBar();
                result = new JScrollBar();

                // chat_session
                mockMetaContactChatSession.getDescriptor();
                result = mockMetaContact;

                // ConfigurationUtils is mocked by the test parameter, so this static call can be
                // recorded to report that SMS is off.
                ConfigurationUtils.isSmsEnabled();
                result = false;
        }};
        ChatPanel chatPanel = new ChatPanel(chatContainer, false);
        chatPanel.setChatSession(mockMetaContactChatSession);

        // act
        chatPanel.clearNewMessageNotifications(false);

        // assert
        new Verifications()
        {{
                NotificationData d;
                notificationService.stopNotification(d = (NotificationData) withCapture());
                Assert.assertEquals(d.getEventType(), "IncomingMessage");
                // For a meta contact the tag is an object of Contact type rather than a string as
                // in the SMS case.
                Assert.assertThat(d.getExtra("MessageNotification.tag"), CoreMatchers.instanceOf(Contact.class));
        }};
    }

    /**
     * With SMS turned on, the test expects two stopNotification calls: one tagged with a Contact
     * and one tagged with the contact's SMS numbers.
     */
    @Test
    public void testNotificationsStoppedMetaContact(
            @Mocked ChatConversationPanel mockChatConversationPanel,
            @Mocked ConfigurationUtils mockConfigurationUtils)
    {
        // arrange
        Set<String> smsNumbers = new HashSet<>();
        // Two distinct numbers, so the captured list has to hold both to pass the set comparison.
        smsNumbers.add("012345");
        smsNumbers.add("6789");
        new Expectations()
        {{
                // chat_conversation_panel
                mockChatConversationPanel.getVerticalScrollBar();
                result = new JScrollBar();

                // chat_session
                ConfigurationUtils.isSmsEnabled();
                result = true;
                mockMetaContactChatSession.getDescriptor();
                result = mockMetaContact;
                // These numbers are what the second captured notification is expected to carry as
                // its tag.
                mockMetaContact.getSmsNumbers();
                result = smsNumbers;
        }};
        ChatPanel chatPanel = new ChatPanel(chatContainer, false);
        chatPanel.setChatSession(mockMetaContactChatSession);

        // act
        chatPanel.clearNewMessageNotifications(false);

        // assert
        new Verifications()
        {{
                // withCapture with a list adds the argument of each matching call in call order,
                // so index 0 is the first stop and index 1 the second.
                ArrayList<NotificationData> dataList = new ArrayList<>();
                notificationService.stopNotification(withCapture(dataList));

                // inspect captured values
                Assert.assertEquals(dataList.get(0).getEventType(), "IncomingMessage");
                Assert.assertThat(
                        dataList.get(0).getExtra("MessageNotification.tag"),
                        CoreMatchers.instanceOf(Contact.class));
                Assert.assertEquals(dataList.get(1).getEventType(), "IncomingMessage");
                Assert.assertThat(
                        dataList.get(1).getExtra("MessageNotification.tag"),
                        CoreMatchers.instanceOf(LinkedList.class));
                // A HashSet has no set iteration order, so the captured list is turned back into a
                // set and compared without regard to order.
                Set<String> returnedSMSNumbers = new HashSet<>(
                        (LinkedList) dataList.get(1).getExtra("MessageNotification.tag"));
                Assert.assertEquals(smsNumbers, returnedSMSNumbers);
        }};
    }

    /**
     * After sendInstantMessage, the write panel must be told the user is no longer typing.
     */
    @Test
    public void testSendInstantMessage(@Mocked ChatConversationPanel mockChatConversationPanel)
            throws BadLocationException
    {
        // arrange
        final String USER_INPUT_TEXT = "user input text";

        new Expectations()
        {{
                mockChatConversationPanel.getVerticalScrollBar();
                result = new JScrollBar();

                // The stubs marked minTimes zero supply the transport, editor pane, document and
                // input text, and are allowed to go unused.
                mockChatSession.getCurrentChatTransport();
                result = mockChatTransport;
                minTimes = 0;

                mockChatWritePanel.getEditorPane();
                result = mockEditorPane;
                minTimes = 0;

                mockEditorPane.getDocument();
                result = mockDocument;
                minTimes = 0;

                mockDocument.getText(anyInt, anyInt);
                result = USER_INPUT_TEXT;
                minTimes = 0;

                mockChatWritePanel.getText();
                result = USER_INPUT_TEXT;
                minTimes = 0;

                mockChatWritePanel.getTextAsHtml();
                result = USER_INPUT_TEXT;
                minTimes = 0;

                // Without minTimes this recorded call must happen at least once, so the test also
                // fails if the session's participants are never read.
                mockChatSession.getParticipants();
                result = Arrays.asList(new ChatContact[]{mockChatContact});

                // Recorded without a result only to make the call allowed; being mocked, it has no
                // effect.
                mockChatWritePanel.clearWriteArea();
                minTimes = 0;
        }};
        ChatPanel chatPanel = new ChatPanel(chatContainer, false);
        chatPanel.setChatSession(mockChatSession);

        // act
        chatPanel.sendInstantMessage();

        // assert
        new Verifications()
        {{
                // Passes if updateTypingState received NOT_TYPING at least once during the test.
                mockChatWritePanel.updateTypingState(OperationSetTypingNotifications.TypingState.NOT_TYPING);
        }};
    }
}
