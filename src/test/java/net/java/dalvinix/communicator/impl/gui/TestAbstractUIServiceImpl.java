/*
 * Tests how AbstractUIServiceImpl.beginShutdown moves through the shutdown sequence, with every
 * collaborator mocked. Before each test, init fakes System.exit, the runtime MXBean and the
 * registered account list, and puts the mocked services into a ServiceMap handed to
 * GuiActivatorExpectations. It then builds a stub subclass whose own methods do nothing. Each test
 * records that quitMeetingClient must be called and captures the callback it is given. The test
 * calls beginShutdown, fires that callback by hand to stand in for the meeting client finishing,
 * and then verifies the logoff, config, reset and process calls that follow.
 */
package net.java.dalvinix.communicator.impl.gui;

import java.awt.Window;
import java.awt.desktop.QuitResponse;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JLabel;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.gui.main.chat.ChatWindowManager;
import net.java.dalvinix.communicator.impl.gui.main.chat.conference.ConferenceChatManager;
import net.java.dalvinix.communicator.impl.gui.main.chat.history.HistoryWindowManager;
import net.java.dalvinix.communicator.impl.gui.main.presence.GlobalStatusServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.GuiActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.SwingUtilitiesExpectations;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommSnakeButton;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.Chat;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.gui.WizardContainer;
import net.java.dalvinix.communicator.service.gui.event.ChatListener;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.reset.ResetService;
import net.java.dalvinix.communicator.service.systray.SystrayService;
import net.java.dalvinix.communicator.util.account.AccountUtils;
import net.java.dalvinix.communicator.util.account.LoginManager;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.util.OSUtils;
import org.junit.Before;
import org.junit.Test;

public class TestAbstractUIServiceImpl
{
    /**
     * Holds the mocked services added in initDependencies; it is passed to
     * GuiActivatorExpectations.
     */
    private final ServiceMap mServiceMap = new ServiceMap();
    @Mocked
    ConferenceService mockConferenceService;
    @Mocked
    ResetService mockResetService;
    @Mocked
    SystrayService mockSystrayService;
    @Mocked
    QuitResponse macQuitResponse;
    @Mocked
    ProtocolProviderService mockPPS;
    @Mocked
    LoginManager mockLoginManager;
    @Mocked
    ConfigurationService mockConfigService;
    /**
     * Returned by mockConfigService.user() and global() in init, so tests can verify which
     * properties are removed from and stored to each scope.
     */
    @Mocked
    ScopedConfigurationService userConfig, globalConfig;
    /**
     * Returned by the faked ManagementFactory.getRuntimeMXBean. Its name is recorded as "12@34",
     * and the Mac test expects a kill of process 12, the text before the '@'.
     */
    @Mocked
    RuntimeMXBean mockBean;

    /**
     * Mocked so that no real global status service is made during these tests.
     */
    @Mocked
    GlobalStatusServiceImpl globalStatusServiceImpl;

    /**
     * Filled by withCapture when quitMeetingClient is called. JUnit 4 makes a new test instance
     * per method, so index 0 is always the current test's capture.
     */
    List<ConferenceService.MeetingClientQuitCallback> callbacks =
        new ArrayList<>();
    /**
     * The object under test, rebuilt by init before every test.
     */
    AbstractUIServiceImpl UIServiceImpl;

    @Before
    public void init()
    {
        initDependencies();
        // System.exit is replaced with a no-op, so a shutdown path that exits cannot end the JVM
        // running the tests.
        new MockUp<System>()
        {
            @Mock
            public void exit(int status)
            {
            }
        };

        new MockUp<ManagementFactory>()
        {
            @Mock
            public RuntimeMXBean getRuntimeMXBean()
            {
                return mockBean;
            }
        };

        // Each call returns a new list holding only mockPPS, so tests can verify
        // mockLoginManager.logoff(mockPPS).
        new MockUp<AccountUtils>()
        {
            @Mock
            public Collection<ProtocolProviderService> getRegisteredProviders()
            {
                return new ArrayList<>(Arrays.asList(mockPPS));
            }
        };

        // minTimes = 0 makes these recordings optional: they supply results when called, but a
        // test whose path never reaches them still passes.
        new Expectations()
        {
            {
                mockConfigService.user();
                result = userConfig;
                minTimes = 0;
                mockConfigService.global();
                result = globalConfig;
                minTimes = 0;
                mockBean.getName();
                result = "12@34";
                minTimes = 0;
            }
        };

        // loginManager is set straight after construction so that logoff calls made during
        // shutdown reach the mock.
        UIServiceImpl = new TestUIServiceImpl();
        UIServiceImpl.loginManager = mockLoginManager;
    }

    private void initDependencies()
    {
        mServiceMap.put(mockConferenceService);
        mServiceMap.put(mockResetService);
        mServiceMap.put(mockSystrayService);
        mServiceMap.put(mockConfigService);

        new GuiActivatorExpectations(mServiceMap);

        new SwingUtilitiesExpectations();
    }

    /**
     * Shutdown without logout: quitMeetingClient must receive false, and an uncancelled completion
     * must log off the provider and store both config scopes with false.
     */
    @Test
    public void testShutdownNoLogOut()
    {
        new Expectations()
        {
            {
                // withCapture both requires this call and records the callback object
                // beginShutdown passes, so the test can complete the quit itself.
                mockConferenceService.quitMeetingClient(
                    withCapture(callbacks),
                    false);
            }
        };

        UIServiceImpl.beginShutdown(false, null);
        // The callback must be fetched after beginShutdown has run, because the list is only
        // filled when quitMeetingClient is called.
        ConferenceService.MeetingClientQuitCallback callback = callbacks.get(0);

        // false means the quit was not cancelled, so shutdown continues; testShutdownCancelled
        // passes true to take the cancel path instead.
        callback.onMeetingClientQuitComplete(false);

        new Verifications()
        {
            {
                mockLoginManager.logoff(mockPPS);
                userConfig.storeConfigurationNow(false);
                globalConfig.storeConfigurationNow(false);
            }
        };
    }

    /**
     * Mac shutdown: isMac is faked to return true and ProcessBuilder is mocked so no real process
     * starts. The reset service must shut down and a kill -9 must be built for the process id from
     * the runtime name.
     */
    @Test
    public void testShutdownMac(
        @Mocked ProcessBuilder processBuilder) throws IOException
    {
        new MockUp<OSUtils>()
        {
            @Mock
            public boolean isMac()
            {
                return true;
            }
        };

        new Expectations()
        {
            {
                mockConferenceService.quitMeetingClient(
                    withCapture(callbacks),
                    false);
            }
        };

        UIServiceImpl.beginShutdown(false, null);
        ConferenceService.MeetingClientQuitCallback callback = callbacks.get(0);

        callback.onMeetingClientQuitComplete(false);

        new Verifications()
        {
            {
                mockResetService.shutdown();
                mockLoginManager.logoff(mockPPS);
                userConfig.storeConfigurationNow(false);
                globalConfig.storeConfigurationNow(false);
                // Verifies the constructor arguments; "12" is the part of the mocked runtime name
                // "12@34" before the '@'.
                new ProcessBuilder("kill", "-9", "12");
                processBuilder.start();
            }
        };
    }

    /**
     * Shutdown with logout: true must reach quitMeetingClient. Completion must clear the
     * provisioning auth properties and any property ending in ENCRYPTED_PASSWORD, request a
     * restart and log off. The user config is then stored with true and the global config with
     * false.
     */
    @Test
    public void testShutdownLogOut()
    {
        new Expectations()
        {
            {
                mockConferenceService.quitMeetingClient(
                    withCapture(callbacks),
                    true);
            }
        };

        UIServiceImpl.beginShutdown(true, null);
        ConferenceService.MeetingClientQuitCallback callback = callbacks.get(0);

        callback.onMeetingClientQuitComplete(false);

        new Verifications()
        {
            {
                // The active user and username are removed from the global scope, while the whole
                // auth property is removed from the user scope.
                globalConfig.removeProperty(
                    "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER");
                globalConfig.removeProperty(
                    "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");
                userConfig.removeProperty(
                    "net.java.dalvinix.communicator.plugin.provisioning.auth");
                userConfig.removePropertyBySuffix(
                    "ENCRYPTED_PASSWORD");
                mockResetService.setRestart(true);
                mockLoginManager.logoff(mockPPS);
                userConfig.storeConfigurationNow(true);
                globalConfig.storeConfigurationNow(false);
            }
        };
    }

    /**
     * Cancelled shutdown: a QuitResponse is passed in, and a callback reporting true must lead to
     * cancelQuit on that response.
     */
    @Test
    public void testShutdownCancelled()
    {
        new Expectations()
        {
            {
                mockConferenceService.quitMeetingClient(
                    withCapture(callbacks),
                    false);
            }
        };

        // Unlike the other tests, a non-null response is supplied here, because cancelQuit needs a
        // response object to be called on.
        UIServiceImpl.beginShutdown(false, macQuitResponse);
        ConferenceService.MeetingClientQuitCallback callback = callbacks.get(0);

        callback.onMeetingClientQuitComplete(true);

        new Verifications()
        {
            {
                macQuitResponse.cancelQuit();
            }
        };
    }

    /**
     * Minimal concrete subclass so that the abstract class can be instantiated. Every method here
     * returns null or false or does nothing, so only the inherited shutdown logic runs.
     */
    private class TestUIServiceImpl extends AbstractUIServiceImpl
    {

        @Override
        public Chat getChat(String smsNumber)
        {
            return null;
        }

        @Override
        public Chat getChat(Contact contact)
        {
            return null;
        }

        @Override
        public Chat getChat(Contact contact, String smsNumber)
        {
            return null;
        }

        @Override
        public Chat getChat(
            ChatRoom chatRoom,
            boolean create,
            boolean requestHistory)
        {
            return null;
        }

        @Override
        public MetaContact getChatContact(Chat chat)
        {
            return null;
        }

        @Override
        public Chat getCurrentChat()
        {
            return null;
        }

        public String getCurrentPhoneNumber()
        {
            return null;
        }

        public void setCurrentPhoneNumber(String phoneNumber)
        {
        }

        @Override
        public WizardContainer getAccountRegWizardContainer()
        {
            return null;
        }

        public Iterator<Container> getSupportedContainers()
        {
            return null;
        }

        public boolean isContainerSupported(Container containderID)
        {
            return false;
        }

        public Collection<Chat> getAllChats()
        {
            return null;
        }

        public void addChatListener(ChatListener listener)
        {
        }

        public void removeChatListener(ChatListener listener)
        {
        }

        public void createCall(
            UIService.Reformatting reformatNeeded,
            String... participants)
        {
        }

        public void hangupCall(Call call)
        {
        }

        @Override
        public void startChat(String[] participants)
        {
        }

        @Override
        public void startGroupChat(
            String chatRoomUid, boolean isClosed, String chatRoomSubject)
        {
        }

        public Collection<Call> getInProgressCalls()
        {
            return null;
        }

        public Collection<Call> getInProgressVideoCalls()
        {
            return null;
        }

        public void updateVideoButtonsEnabledState()
        {
        }

        public void reloadContactList()
        {
        }

        @Override
        public JDialog createViewGroupContactDialog(Contact groupContact)
        {
            return null;
        }

        @Override
        public JDialog createEditGroupContactDialog(
            Contact groupContact,
            String defaultDisplayName,
            Set<MetaContact> preSelectedContacts,
            boolean showViewOnCancel)
        {
            return null;
        }

        public JDialog createContactWithNumberSelectDialog(
            Window parent, String title, Consumer<UIContact> callback)
        {
            return null;
        }

        @Override
        public ConferenceChatManager getConferenceChatManager()
        {
            return null;
        }

        @Override
        public ChatWindowManager getChatWindowManager()
        {
            return null;
        }

        @Override
        public HistoryWindowManager getHistoryWindowManager()
        {
            return null;
        }

        /**
         * Left empty so that no main window is built while testing shutdown.
         */
        @Override
        public void createMainFrame()
        {
        }

        /**
         * The CRM buttons and indicators are not used by the shutdown path, so they are stubbed to
         * return null.
         */
        public SIPCommSnakeButton getAccessionCrmLaunchButton(
            String searchName, String searchNumber)
        {
            return null;
        }

        public SIPCommSnakeButton getWebSocketCrmLaunchButton(
            String searchNumber)
        {
            return null;
        }

        public JLabel getCrmLookupInProgressIndicator()
        {
            return null;
        }

        public JLabel getCrmLookupFailedIndicator()
        {
            return null;
        }

        /**
         * Both CRM auto-launch checks return false, so no launch behaviour can be triggered from
         * this stub.
         */
        public boolean isCrmAutoLaunchAlways()
        {
            return false;
        }

        public boolean isCrmAutoLaunchExternal()
        {
            return false;
        }
    }
}
