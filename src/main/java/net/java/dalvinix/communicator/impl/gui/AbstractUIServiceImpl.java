package net.java.dalvinix.communicator.impl.gui;

import java.awt.Cursor;
import java.awt.Taskbar;
import java.awt.Window;
import java.awt.desktop.QuitResponse;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.main.AbstractMainFrame;
import net.java.dalvinix.communicator.impl.gui.main.account.NewAccountDialog;
import net.java.dalvinix.communicator.impl.gui.main.chat.ChatWindowManager;
import net.java.dalvinix.communicator.impl.gui.main.chat.conference.ConferenceChatManager;
import net.java.dalvinix.communicator.impl.gui.main.chat.history.HistoryWindowManager;
import net.java.dalvinix.communicator.impl.gui.main.configforms.ConfigurationFrame;
import net.java.dalvinix.communicator.plugin.callmanager.AbstractCallManagerStatusBar;
import net.java.dalvinix.communicator.plugin.toolsmenuoptions.ToolsMenuOptionEnum;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.commportal.CPCallManagerService;
import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.gui.*;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetGroupContacts;
import net.java.dalvinix.communicator.service.protocol.OperationSetPresence;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.managecontact.ManageContactService;
import net.java.dalvinix.communicator.service.managecontact.ManageContactWindow;
import net.java.dalvinix.communicator.service.reset.ResetService;
import net.java.dalvinix.communicator.service.shutdown.ShutdownService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;
import net.java.dalvinix.communicator.util.account.LoginManager;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.OSUtils;
import org.osgi.framework.BundleException;

/**
 * The part of the UI service that is the same for every main window: the
 * main window itself, popups, the settings window, and the program's
 * shutdown and log out.
 */
public abstract class AbstractUIServiceImpl
    implements UIService, ShutdownService
{
    private static final Logger logger = Logger.getLogger(AbstractUIServiceImpl.class);

    /**
     * The global config property naming the signed-in user.
     */
    private static final String PROPERTY_ACTIVE_USER =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";

    /**
     * The global config property keeping the user name to log in with.
     */
    private static final String PROPERTY_USERNAME =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";

    /**
     * The user config property keeping the provisioning password.
     */
    private static final String PROPERTY_PROVISIONING_PASSWORD =
        "net.java.dalvinix.communicator.plugin.provisioning.auth";

    /**
     * The suffix of the user config properties keeping the accounts' passwords.
     */
    private static final String ENCRYPTED_PASSWORD = "ENCRYPTED_PASSWORD";

    /**
     * Signs the accounts in and out.
     */
    LoginManager loginManager;

    /**
     * The main window, once made.
     */
    protected AbstractMainFrame mainFrame;

    private final PopupDialogImpl popupDialog = new PopupDialogImpl();

    private ConfigurationFrame configurationFrame;

    /**
     * The statuses saved by {@link #savePreviousPresence()}, by provider.
     */
    private final Map<ProtocolProviderService, PresenceStatus> previousPresence =
        new HashMap<>();

    /**
     * Makes the main window. Called on the event thread.
     */
    public abstract void createMainFrame();

    /**
     * @param chatRoom the chat room
     * @param create whether to make the chat where there is none
     * @param requestHistory whether to fetch the chat room's history
     * @return the chat of a chat room
     */
    public abstract Chat getChat(ChatRoom chatRoom, boolean create, boolean requestHistory);

    /**
     * @param chat the chat
     * @return the contact a chat is with
     */
    public abstract MetaContact getChatContact(Chat chat);

    /**
     * @return the chat the user has in front
     */
    public abstract Chat getCurrentChat();

    /**
     * @return the manager of the group chats
     */
    public abstract ConferenceChatManager getConferenceChatManager();

    /**
     * @return the manager of the chat windows
     */
    public abstract ChatWindowManager getChatWindowManager();

    /**
     * @return the manager of the history windows
     */
    public abstract HistoryWindowManager getHistoryWindowManager();

    /**
     * @return the main window, or null before it is made
     */
    public AbstractMainFrame getMainFrame()
    {
        return mainFrame;
    }

    @Override
    public void setVisible(final boolean visible)
    {
        onEventThread(() ->
        {
            if (mainFrame == null)
                return;
            if (visible)
                mainFrame.bringToFront();
            else
                mainFrame.setVisible(false);
        });
    }

    @Override
    public void enableWaitingCursor(final boolean isEnabled)
    {
        onEventThread(() ->
        {
            if (mainFrame != null)
            {
                mainFrame.setCursor(Cursor.getPredefinedCursor(
                    isEnabled ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        });
    }

    @Override
    public void alertWindow(final Window window)
    {
        onEventThread(() ->
        {
            if (Taskbar.isTaskbarSupported()
                && Taskbar.getTaskbar().isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW))
            {
                Taskbar.getTaskbar().requestWindowUserAttention(window);
            }
            else
            {
                window.toFront();
            }
        });
    }

    @Override
    public PopupDialog getPopupDialog()
    {
        return popupDialog;
    }

    @Override
    public synchronized ConfigurationContainer getConfigurationContainer()
    {
        if (configurationFrame == null)
        {
            if (SwingUtilities.isEventDispatchThread())
            {
                configurationFrame = new ConfigurationFrame();
            }
            else
            {
                try
                {
                    SwingUtilities.invokeAndWait(
                        () -> configurationFrame = new ConfigurationFrame());
                }
                catch (Exception e)
                {
                    logger.error("Failed to make the settings window", e);
                }
            }
        }
        return configurationFrame;
    }

    @Override
    public ExportedWindow getExportedWindow(WindowID windowID)
    {
        if (ExportedWindow.MAIN_WINDOW.equals(windowID))
            return mainFrame;

        logger.warn("No exported window " + windowID);
        return null;
    }

    @Override
    public void hideExportedWindow(WindowID windowID)
    {
        ExportedWindow window = getExportedWindow(windowID);
        if (window != null)
            onEventThread(() -> window.setVisible(false));
    }

    @Override
    public void showBugReport()
    {
        DiagnosticsService diagnostics =
            ServiceUtils.getService(GuiActivator.bundleContext, DiagnosticsService.class);
        if (diagnostics == null)
        {
            logger.warn("No diagnostics service: no error report");
            return;
        }
        diagnostics.openErrorReportFrame(ReportReason.USER);
    }

    /**
     * Opens the CommPortal page as the Tools menu's item of the same page
     * does. The call manager page is the one the call manager menu's "More
     * options" opens, or the Tools menu's ICM item where there is no such menu.
     */
    @Override
    public void showBrowserService(UrlCreatorEnum urlCreator)
    {
        if (urlCreator == UrlCreatorEnum.CALL_MANAGER)
        {
            CPCallManagerService callManager =
                ServiceUtils.getService(GuiActivator.bundleContext, CPCallManagerService.class);
            JMenu menu = (callManager == null) ? null : callManager.getCallManagerMenu();
            if (menu instanceof AbstractCallManagerStatusBar)
            {
                onEventThread(((AbstractCallManagerStatusBar) menu)::showMoreOptions);
                return;
            }
        }
        BrowserPanelService browserService =
            ServiceUtils.getService(GuiActivator.bundleContext, BrowserPanelService.class);
        if (browserService == null)
        {
            logger.warn("No browser panel for " + urlCreator);
            return;
        }
        browserService.getBrowserPanelDisplayer(urlCreator == UrlCreatorEnum.CALL_MANAGER
            ? ToolsMenuOptionEnum.ICM : ToolsMenuOptionEnum.valueOf(urlCreator.name()))
            .setVisible(true);
    }

    /**
     * Opens the contact details plugin's add contact window, filled from
     * the source contact (may be null) and its "ExtraDetails" (job title,
     * company, ...).
     */
    @Override
    @SuppressWarnings("unchecked")
    public void showAddUserWindow(SourceContact sourceContact)
    {
        Map<String, String> extraDetails = sourceContact == null ? null
            : (Map<String, String>) sourceContact.getData("ExtraDetails");
        showManageContactWindow(service ->
        {
            ManageContactWindow window =
                service.createAddContactWindow(mainFrame, sourceContact);
            if (window != null)
                window.setContactExtraDetails(extraDetails);
            return window;
        });
    }

    /**
     * Opens the contact details plugin's edit contact window or, for a group
     * contact, the edit group contact dialog, as the contact's Edit menu item
     * does.
     */
    @Override
    public void showEditUserWindow(MetaContact metaContact)
    {
        Contact groupContact = metaContact == null ? null : metaContact.getGroupContact();
        if (groupContact != null)
        {
            OperationSetGroupContacts opSet = groupContact.getProtocolProvider()
                .getOperationSet(OperationSetGroupContacts.class);
            Set<MetaContact> members =
                opSet == null ? null : opSet.getMetaContactMembers(groupContact);
            onEventThread(() -> createEditGroupContactDialog(
                groupContact, null, members, false).setVisible(true));
            return;
        }
        showManageContactWindow(
            service -> service.createEditContactWindow(mainFrame, metaContact));
    }

    /**
     * Shows, on the event thread, the window the manage contact service
     * makes; the service gives none where no account can take the contact.
     */
    private void showManageContactWindow(
        Function<ManageContactService, ManageContactWindow> create)
    {
        ManageContactService service =
            ServiceUtils.getService(GuiActivator.bundleContext, ManageContactService.class);
        if (service == null)
        {
            logger.warn("No manage contact service: no contact window");
            return;
        }
        onEventThread(() ->
        {
            ManageContactWindow window = create.apply(service);
            if (window != null)
                window.setVisible(true);
        });
    }

    @Override
    public void showChatHistory(MetaContact metaContact)
    {
        getHistoryWindowManager().displayHistory(metaContact);
    }

    @Override
    public void showChatHistory(String smsNumber)
    {
        getHistoryWindowManager().displayHistory(smsNumber);
    }

    @Override
    public void showGroupChatHistory(ChatRoom chatRoom)
    {
        getHistoryWindowManager().displayHistory(chatRoom);
    }

    @Override
    public void showNewGroupChatWindow()
    {
        getConferenceChatManager().showNewGroupChatWindow();
    }

    @Override
    public void showAddChatParticipantsDialog(ChatRoom chatRoom)
    {
        getConferenceChatManager().showAddChatParticipantsDialog(chatRoom);
    }

    @Override
    public void showUpdateGroupChatSubjectWindow(ChatRoom chatRoom)
    {
        getConferenceChatManager().showUpdateGroupChatSubjectWindow(chatRoom);
    }

    @Override
    public void showRemoveDialog(MetaContact metaContact, ChatRoomMember chatRoomMember)
    {
        getConferenceChatManager().showRemoveDialog(metaContact, chatRoomMember);
    }

    @Override
    public void showLeaveDialog(ChatRoom chatRoom)
    {
        getConferenceChatManager().showLeaveDialog(chatRoom);
    }

    @Override
    public void showCallParkWindow()
    {
        logger.warn("No call park window");
    }

    @Override
    public synchronized void savePreviousPresence()
    {
        previousPresence.clear();
        for (ProtocolProviderService provider :
                GuiActivator.getRegisteredProviders(OperationSetPresence.class))
        {
            PresenceStatus status =
                provider.getOperationSet(OperationSetPresence.class).getPresenceStatus();
            if (status != null)
            {
                previousPresence.put(provider, status);
            }
        }
    }

    @Override
    public void publishStatus(ProtocolProviderService protocolProvider, PresenceStatus status)
    {
        OperationSetPresence presence =
            protocolProvider.getOperationSet(OperationSetPresence.class);
        if (presence == null)
        {
            return;
        }
        try
        {
            presence.publishPresenceStatus(status, presence.getCurrentStatusMessage());
        }
        catch (OperationFailedException | RuntimeException e)
        {
            logger.error("Failed to publish " + status + " on " + protocolProvider.getProtocolName(), e);
        }
    }

    @Override
    public synchronized void restorePresenceAfterMeeting(PresenceStatus inMeetingStatus)
    {
        for (Map.Entry<ProtocolProviderService, PresenceStatus> saved : previousPresence.entrySet())
        {
            OperationSetPresence presence =
                saved.getKey().getOperationSet(OperationSetPresence.class);
            if (presence != null && saved.getKey().isRegistered()
                && inMeetingStatus.equals(presence.getPresenceStatus()))
            {
                publishStatus(saved.getKey(), saved.getValue());
            }
        }
        previousPresence.clear();
    }

    @Override
    public CreateAccountWindow getCreateAccountWindow()
    {
        return new NewAccountDialog();
    }

    @Override
    public void beginShutdown()
    {
        beginShutdown(false, null);
    }

    /**
     * @param logOut whether to log the user out (and restart)
     * @param electronTriggered whether the front end asked; it quits by
     * itself
     */
    @Override
    public void beginShutdown(boolean logOut, boolean electronTriggered)
    {
        logger.info("Shutdown asked for, front end triggered: " + electronTriggered);
        beginShutdown(logOut, null);
    }

    /**
     * Shuts the program down: asks the meeting client to quit, and once it
     * has, logs the user out where asked, signs the accounts out, stores the
     * configuration and stops the framework. If the user cancels the
     * meeting client's quit, the program goes on.
     *
     * @param logOut whether to log the user out: the stored credentials are
     * removed and the program restarts
     * @param quitResponse the operating system's quit request to answer, or null
     */
    public void beginShutdown(final boolean logOut, final QuitResponse quitResponse)
    {
        logger.info("Beginning shutdown, log out: " + logOut);
        ConferenceService conferenceService = GuiActivator.getConferenceService();
        if (conferenceService == null)
        {
            completeShutdown(logOut);
            return;
        }

        conferenceService.quitMeetingClient(cancelled ->
        {
            if (cancelled)
            {
                logger.info("Shutdown cancelled");
                if (quitResponse != null)
                    quitResponse.cancelQuit();
                return;
            }
            completeShutdown(logOut);
        }, logOut);
    }

    /**
     * The meeting client has quit: signs out, stores the configuration and
     * stops.
     */
    private void completeShutdown(boolean logOut)
    {
        setVisible(false);
        ConfigurationService configService = GuiActivator.getConfigurationService();
        ResetService resetService = GuiActivator.getResetService();

        if (logOut)
        {
            logger.info("Logging out: removing the stored credentials");
            // The user's first: without an active user the user scope is empty.
            configService.user().removeProperty(PROPERTY_PROVISIONING_PASSWORD);
            configService.user().removePropertyBySuffix(ENCRYPTED_PASSWORD);
            configService.global().removeProperty(PROPERTY_ACTIVE_USER);
            configService.global().removeProperty(PROPERTY_USERNAME);
            if (resetService != null)
                resetService.setRestart(true);
        }

        if (loginManager != null)
        {
            for (ProtocolProviderService protocolProvider : AccountUtils.getRegisteredProviders())
            {
                loginManager.logoff(protocolProvider);
            }
        }

        configService.user().storeConfigurationNow(logOut);
        configService.global().storeConfigurationNow(false);

        if (OSUtils.isMac())
        {
            // The framework does not stop cleanly on the Mac: do the reset
            // work here, then end the process.
            if (resetService != null)
                resetService.shutdown();
            String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
            logger.info("Ending process " + pid);
            try
            {
                new ProcessBuilder("kill", "-9", pid).start();
            }
            catch (IOException e)
            {
                logger.error("Failed to end the process", e);
                System.exit(0);
            }
            return;
        }

        stopFramework();
    }

    /**
     * Stops the framework (the launcher then exits); exits at once where
     * there is no framework to stop.
     */
    private static void stopFramework()
    {
        if (GuiActivator.bundleContext == null)
        {
            System.exit(0);
            return;
        }

        try
        {
            logger.info("Stopping the framework");
            GuiActivator.bundleContext.getBundle(0).stop();
        }
        catch (BundleException | RuntimeException e)
        {
            logger.error("Failed to stop the framework", e);
            System.exit(0);
        }
    }

    /**
     * Closes the windows and stops signing accounts in.
     */
    public void dispose()
    {
        if (loginManager != null)
            loginManager.stop();
        if (configurationFrame != null)
            configurationFrame.dispose();
        if (mainFrame != null)
            mainFrame.disposeFrame();
    }

    private static void onEventThread(Runnable task)
    {
        if (SwingUtilities.isEventDispatchThread())
            task.run();
        else
            SwingUtilities.invokeLater(task);
    }
}
