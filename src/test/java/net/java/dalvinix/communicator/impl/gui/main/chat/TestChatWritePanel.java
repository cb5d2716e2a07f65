/*
 * JUnit tests that use JMockit to check how ChatWritePanel sends typing notifications and drives
 * its pause timer. Setup links the mocked editor pane to a mocked document and the chat panel to a
 * session and transport. It makes the accessibility and typing notification settings report true
 * and checks that each Timer is built with a 5000 ms delay, then builds a new panel. inputText
 * stubs the document text and fires keyTyped, so tests can feed text changes in. Each test then
 * checks, through the mocked transport and timer, the notifications sent and the timer restarts
 * and stops that follow state changes, text input, timer events and dispose.
 */
package net.java.dalvinix.communicator.impl.gui.main.chat;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;
import mockit.VerificationsInOrder;

import net.java.dalvinix.communicator.impl.gui.main.chat.menus.WritePanelRightButtonMenu;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.GuiActivatorExpectations;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommScrollPane;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestChatWritePanel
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
     * These three mocks are passed to ConfigurationServiceExpectations.record in initDependencies.
     */
    @Mocked ConfigurationServiceImpl configurationService;
    @Mocked ScopedConfigurationService global;
    @Mocked ScopedConfigurationService user;

    /**
     * The chat panel mock returns the session, and the session returns the transport, so
     * sendTypingNotification calls can be verified on mockChatTransport.
     */
    @Mocked ChatPanel mockChatPanel;
    @Mocked ChatSession mockChatSession;
    @Mocked ChatTransport mockChatTransport;
    @Mocked JCheckBoxMenuItem mockJCheckBoxMenuItem;
    @Mocked ActionMap mockActionMap;
    @Mocked InputMap mockInputMap;
    @Mocked JViewport mockJViewport;
    @Mocked JEditorPane mockEditorPane;
    @Mocked JScrollPane mockScrollPane;
    @Mocked Container mockContainer;
    @Mocked JPanel mockJPanel;
    @Mocked JLabel mockJLabel;
    @Mocked Document mockDocument;
    @Mocked SIPCommScrollPane mockSIPCommScrollPane;
    @Mocked WritePanelRightButtonMenu mockWritePanelRightButtonMenu;
    @Mocked ChatWindow mockChatWindow;
    /**
     * A single mocked key event is passed to keyTyped; the panel reads the text from the mocked
     * document.
     */
    @Mocked KeyEvent keyEvent;
    /**
     * Because Timer is mocked, the panel's timer does nothing, and its restart, stop and
     * removeActionListener calls are what the tests verify through this field.
     */
    @Mocked Timer mockPauseTimer;
    @Mocked ActionEvent mockActionEvent;
    /**
     * Mocked, so the settings read by the panel come from the mock-up below.
     */
    @Mocked ConfigurationUtils mockConfigurationUtils;

    /**
     * Rebuilt in beforeEachTest, so each test starts from a new panel.
     */
    ChatWritePanel chatWritePanel;

    @Before
    public void beforeEachTest()
    {
        initDependencies();

        new Expectations()
        {{
                // All stubs here are optional (minTimes zero), so a test is not failed by a call
                // it never needs.
                mockEditorPane.getActionMap();
                result = mockActionMap;
                minTimes = 0;

                mockEditorPane.getInputMap();
                result = mockInputMap;
                minTimes = 0;

                mockEditorPane.getDocument();
                result = mockDocument;
                minTimes = 0;

                mockChatPanel.getChatSession();
                result = mockChatSession;
                minTimes = 0;

                mockChatSession.getCurrentChatTransport();
                result = mockChatTransport;
                minTimes = 0;

                mockChatPanel.getConversationContainerWindow();
                result = mockChatWindow;
                minTimes = 0;
        }};

        // Both settings report true in every test; the fake replaces the real static methods for
        // the whole test.
        new MockUp<ConfigurationUtils>()
        {
            @Mock
            public boolean isAccessibilityMode()
            {
                return true;
            }

            @Mock
            public boolean isSendTypingNotifications()
            {
                return true;
            }
        };

        // The $init fake stands in for the Timer(int, ActionListener) constructor and fails
        // construction unless the delay is 5000 ms.
        new MockUp<Timer>()
        {
            @Mock
            public void $init(int delay, ActionListener listener)
            {
                // The int delay is widened to long to compare with 5000L.
                Assert.assertEquals(5000L, delay);
            }
        };

        // Built last, so the constructor already sees the stubs, the setting fakes and the Timer
        // constructor check.
        chatWritePanel = new ChatWritePanel(mockChatPanel);
    }

    /**
     * Initialize the dependencies and register them in the serviceMap component in this test.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        // Called after the map is filled, so the helper gets the configuration and resource
        // services.
        new GuiActivatorExpectations(serviceMap);

        //region ConfigurationService
        ConfigurationServiceExpectations.record(configurationService, global, user);
        //endregion
    }

    /**
     * The state goes TYPING twice, then PAUSED, then NOT_TYPING, and the transport must receive
     * TYPING, PAUSED and NOT_TYPING in that relative order.
     */
    @Test
    public void testUpdateTypingState()
    {
        chatWritePanel.updateTypingState(OperationSetTypingNotifications.TypingState.TYPING);
        chatWritePanel.updateTypingState(OperationSetTypingNotifications.TypingState.TYPING);
        chatWritePanel.updateTypingState(OperationSetTypingNotifications.TypingState.PAUSED);
        chatWritePanel.updateTypingState(OperationSetTypingNotifications.TypingState.NOT_TYPING);

        new VerificationsInOrder()
        {{
                // verify that the notifications for the state changes are sent in order
                mockChatTransport.sendTypingNotification(OperationSetTypingNotifications.TypingState.TYPING);
                mockChatTransport.sendTypingNotification(OperationSetTypingNotifications.TypingState.PAUSED);
                mockChatTransport.sendTypingNotification(OperationSetTypingNotifications.TypingState.NOT_TYPING);
        }};
    }

    /**
     * Both an empty string and null count as no text and should lead to a NOT_TYPING notification.
     */
    @Test
    public void testEnteringTextUpdatingTypingState()
    {
        // not-typing -> typing
        inputText("input text");

        new Verifications()
        {{
                mockChatTransport.sendTypingNotification(OperationSetTypingNotifications.TypingState.TYPING);
        }};

        // typing -> not-typing
        inputText("");

        new Verifications()
        {{
                mockChatTransport.sendTypingNotification(OperationSetTypingNotifications.TypingState.NOT_TYPING);
        }};

        // not-typing -> typing
        inputText("input text");

        new Verifications()
        {{
                mockChatTransport.sendTypingNotification(OperationSetTypingNotifications.TypingState.TYPING);
        }};

        // typing -> not-typing
        inputText(null);

        new Verifications()
        {{
                mockChatTransport.sendTypingNotification(OperationSetTypingNotifications.TypingState.NOT_TYPING);
        }};
    }

    /**
     * Makes getText with any offsets return the given text, then fires keyTyped so the panel
     * reacts as if the user changed the input.
     */
    private void inputText(String text)
    {
        // Document.getText declares BadLocationException, so recording it must handle the
        // exception, though recording the call on the mock does not throw.
        try
        {
            new Expectations()
            {{
                    mockDocument.getText(anyInt, anyInt);
                    result = text;
            }};
        }
        catch (BadLocationException ignored) {}

        // The panel reads the stubbed text during this key event.
        chatWritePanel.keyTyped(keyEvent);
    }

    /**
     * A panel disposed while in TYPING state must still send NOT_TYPING, stop its timer and detach
     * itself from it.
     */
    @Test
    public void testNotTypingStateOnDispose()
    {
        chatWritePanel.updateTypingState(OperationSetTypingNotifications.TypingState.TYPING);

        // make sure NOT_TYPING-notification is sent even if the chat is closed during writing mode
        chatWritePanel.dispose();

        new Verifications()
        {{
                mockChatTransport.sendTypingNotification(OperationSetTypingNotifications.TypingState.NOT_TYPING);
                mockPauseTimer.stop();
                // The panel itself is the timer's listener, so dispose must remove it.
                mockPauseTimer.removeActionListener(chatWritePanel);
        }};
    }

    /**
     * Non-empty input restarts the pause timer and empty input stops it. A timer event then sends
     * PAUSED and stops the timer.
     */
    @Test
    public void testPauseTypingTimer()
    {
        // enter text
        inputText("input");

        new Verifications()
        {{
                mockPauseTimer.restart();
        }};

        // empty input
        inputText("");

        new Verifications()
        {{
                mockPauseTimer.stop();
        }};

        // act
        new Expectations()
        {{
                // The event's source is the panel's own timer field, so actionPerformed takes it
                // as the pause timer firing.
                mockActionEvent.getSource();
                result = chatWritePanel.mPausedTypingTimer;
        }};
        chatWritePanel.actionPerformed(mockActionEvent);

        // assert
        new Verifications()
        {{
                mockChatTransport.sendTypingNotification(OperationSetTypingNotifications.TypingState.PAUSED);
                mockPauseTimer.stop();
        }};
    }

    @Test
    public void testPauseTimerStoppedWhenIMSent()
    {
        // enter text
        inputText("input");

        new Verifications()
        {{
                mockPauseTimer.restart();
        }};

        // send IM
        chatWritePanel.updateTypingState(OperationSetTypingNotifications.TypingState.NOT_TYPING);

        // Setting NOT_TYPING, as happens when a message is sent, must stop the timer that was
        // restarted by the input.
        new Verifications()
        {{
                mockPauseTimer.stop();
        }};
    }
}
