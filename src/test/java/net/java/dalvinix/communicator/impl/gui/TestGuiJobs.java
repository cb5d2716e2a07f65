/*
 * Runs the GUI bundle inside an embedded Felix framework that start() builds from core service
 * registrations, the utility, threading and desktop bundles, the GUI activator and each test's own
 * activators, then drives the real windows through the UI service. setUp points the configuration
 * home at a fresh temporary directory before any framework starts, so stored settings and the
 * bundle cache land there, and tearDown stops the framework and clears those properties. Each
 * Swing read or click goes through onEdt, which runs it on the event thread and rethrows its
 * failure on the test thread. waitFor polls a condition there until asynchronous GUI work shows
 * up, and find walks a component tree depth-first to reach the widget each assertion needs.
 */
package net.java.dalvinix.communicator.impl.gui;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.*;

import net.java.dalvinix.communicator.impl.gui.main.AbstractMainFrame;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.ContactRightButtonMenu;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.plugin.brandingpanel.BrandingPanelActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelDisplayer;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.gui.*;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.managecontact.ManageContactService;
import net.java.dalvinix.communicator.service.managecontact.ManageContactWindow;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.*;
import org.osgi.framework.*;

/**
 * The GUI jobs, in a framework started with the GUI and a plugin: the main
 * window hosts the plugins' components and menu items (which act), so does a
 * contact's menu, an
 * account is signed in and its status follows the one chosen, another
 * bundle's popup shows its text, the wait cursor turns on and off, the
 * settings window opens on a named form, and Log out signs out, removes the
 * stored password and stops the framework.
 */
public class TestGuiJobs
{
    /**
     * Per-test root directory that holds both the configuration home, set as system properties,
     * and the Felix bundle cache, so each test starts from empty storage.
     */
    private File home;

    /**
     * Set by start(); stays null if a test fails before starting it, which tearDown checks before
     * stopping anything.
     */
    private Felix framework;

    @Before
    public void setUp()
        throws Exception
    {
        // A new directory on each run, so no configuration written by an earlier run is read back.
        home = Files.createTempDirectory("gui").toFile();
        // Given as system properties rather than Felix settings; with the name "home", the user
        // files end up under home/home, which is the path userConfig later reads.
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION, home.getPath());
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME, "home");
    }

    @After
    public void tearDown()
        throws Exception
    {
        // Only an active framework is stopped; after the Log out check the framework has already
        // stopped itself and is RESOLVED, so a second stop is skipped.
        if (framework != null && framework.getState() == Bundle.ACTIVE)
        {
            framework.stop();
            // Blocks for up to ten seconds until the bundles have stopped, before the properties
            // below are cleared.
            framework.waitForStop(10000);
        }
        // Cleared so that later tests in the same JVM do not inherit this test's directory.
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION);
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME);
    }

    @Test
    public void testGuiJobs()
        throws Exception
    {
        // Set by the Help item's listener on the event thread and read on the test thread once the
        // click's EDT task has returned.
        AtomicBoolean helpItemActed = new AtomicBoolean();
        JMenuItem contactItem = new JMenuItem("Plugin contact item");
        // A one-element array, so the anonymous plugin component can record the contact it is
        // handed; a captured local could not be reassigned from inside it.
        MetaContact[] contactItemContact = {null};
        JMenuItem helpItem = new JMenuItem("Plugin help");
        helpItem.addActionListener(e -> helpItemActed.set(true));

        // The account: signed in once registered, with presence.
        ProtocolProviderService provider = mock(ProtocolProviderService.class);
        OperationSetPresence presence = mock(OperationSetPresence.class);
        // The two statuses the provider reports as supported; the status selector offers them and
        // the test picks Busy.
        PresenceStatus available = new PresenceStatus(65, "Available");
        PresenceStatus busy = new PresenceStatus(40, "Busy");
        // The empty braces make an anonymous subclass, giving the provider an account identity
        // built from a user, a property map, a protocol and a server.
        when(provider.getAccountID()).thenReturn(
            new AccountID("alice", new HashMap<>(), "Jabber", "example.org") {});
        when(provider.getProtocolName()).thenReturn(ProtocolNames.JABBER);
        when(provider.getProtocolDisplayName()).thenReturn(ProtocolNames.JABBER);
        // Reports the provider as registered, so once register is called the account counts as
        // signed in.
        when(provider.isRegistered()).thenReturn(true);
        when(provider.getOperationSet(OperationSetPresence.class)).thenReturn(presence);
        // thenAnswer builds a new iterator on each call, so every caller can walk both statuses;
        // one shared iterator would be empty after the first walk.
        when(presence.getSupportedStatusSet()).thenAnswer(
            i -> Arrays.asList(available, busy).iterator());

        // Plays a plugin bundle: everything it registers reaches the GUI as ordinary services from
        // the framework.
        BundleActivator plugins = new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                Hashtable<String, String> helpMenu = new Hashtable<>();
                // Tagged with the Help menu container; the test later expects this item as the
                // first entry of that menu.
                helpMenu.put(Container.CONTAINER_ID, Container.CONTAINER_HELP_MENU.getID());
                context.registerService(PluginComponent.class.getName(),
                    new AbstractPluginComponent(Container.CONTAINER_HELP_MENU)
                    {
                        @Override
                        public String getName()
                        {
                            return "Plugin help";
                        }

                        @Override
                        public Object getComponent()
                        {
                            return helpItem;
                        }
                    }, helpMenu);
                Hashtable<String, String> contactMenu = new Hashtable<>();
                // Tagged for the contact right-click menu; building that menu is expected to add
                // contactItem and pass it the contact through setCurrentContact.
                contactMenu.put(Container.CONTAINER_ID,
                                Container.CONTAINER_CONTACT_RIGHT_BUTTON_MENU.getID());
                context.registerService(PluginComponent.class.getName(),
                    new AbstractPluginComponent(Container.CONTAINER_CONTACT_RIGHT_BUTTON_MENU)
                    {
                        @Override
                        public String getName()
                        {
                            return "Plugin contact item";
                        }

                        @Override
                        public Object getComponent()
                        {
                            return contactItem;
                        }

                        @Override
                        public void setCurrentContact(MetaContact metaContact)
                        {
                            // Records the contact the menu passes in, checked right after the menu
                            // is built.
                            contactItemContact[0] = metaContact;
                        }
                    }, contactMenu);
                // Two forms with no container property, so the settings window should list exactly
                // two titles.
                context.registerService(ConfigurationForm.class.getName(), form("General"), null);
                context.registerService(ConfigurationForm.class.getName(), form("Audio"), null);
                // Registering the provider as a service is how the GUI sees the account; the test
                // later waits for register to be called on it.
                context.registerService(ProtocolProviderService.class.getName(), provider, null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        };
        // The signed-in user has a stored password.
        ConfigurationService stored = new ConfigurationServiceImpl();
        // Written through a standalone configuration service before the framework starts, so the
        // active user is set and that user's properties file already holds a password entry for
        // Log out to remove.
        stored.global().setProperty(ConfigurationService.PROPERTY_ACTIVE_USER, "alice");
        stored.user().setProperty("acc1.ENCRYPTED_PASSWORD", "x");
        // The user's properties path: home location, then home name, then users/ and the active
        // user's name.
        File userConfig = new File(home, "home/users/alice/sip-communicator.properties");

        // The branding panel is started together with the plugin, so the main window has a logo
        // label with an icon to find.
        start(new BrandingPanelActivator(), plugins);

        UIService uiService = getService(framework, UIService.class);
        // Cast to the implementation class to reach its main frame.
        AbstractMainFrame mainFrame = ((AbstractUIServiceImpl) uiService).getMainFrame();
        // An empty task queued and waited on, so the GUI events posted during startup have run
        // before the checks begin.
        SwingUtilities.invokeAndWait(() -> { });

        // The main window shows the branding logo and the plugin's Help item,
        // which acts.
        onEdt(() ->
        {
            assertTrue(mainFrame.isVisible());
            assertNotNull(find(mainFrame.getContentPane(), JLabel.class,
                               label -> label.getIcon() != null));
            // Menu index 2 is taken as the Help menu; the plugin item must be its first component.
            JMenu helpMenu = mainFrame.getMainMenu().getMenu(2);
            assertSame(helpItem, helpMenu.getMenuComponent(0));
            // doClick runs the action listener synchronously on the event thread, so the flag is
            // set by the time onEdt returns.
            helpItem.doClick();
        });
        assertTrue(helpItemActed.get());

        // A contact's menu holds the plugin's contact item, told the contact.
        MetaContact contact = mock(MetaContact.class);
        // Built on the event thread because it creates Swing components; the plugin item must be
        // at index 0.
        onEdt(() -> assertSame(contactItem,
                               new ContactRightButtonMenu(contact).getComponent(0)));
        assertSame(contact, contactItemContact[0]);

        // The account is signed in; choosing Busy publishes it.
        verify(provider, timeout(5000)).register(any());
        // The first combo box in the content pane is taken as the status selector, and selecting
        // by the string relies on its items matching the status name.
        onEdt(() -> find(mainFrame.getContentPane(), JComboBox.class, c -> true)
                        .setSelectedItem("Busy"));
        // The Busy status object itself must be published, with an empty status message.
        verify(presence, timeout(5000)).publishPresenceStatus(busy, "");
        // The status label updates asynchronously, so it is polled rather than checked once.
        waitFor(() -> find(mainFrame.getContentPane(), JLabel.class,
                           label -> "Busy".equals(label.getText())) != null);

        // Another bundle's popup shows its text.
        Thread popup = new Thread(() -> uiService.getPopupDialog()
            .showMessagePopupDialog("Your call was transferred", "Calls",
                                    PopupDialog.INFORMATION_MESSAGE));
        // Shown from a plain thread, as another bundle would; the call is expected to block that
        // thread until the dialog closes, which the join below checks.
        popup.start();
        // Polls until some showing dialog holds an option pane whose message is this text.
        waitFor(() -> findPopup("Your call was transferred") != null);
        // Disposing the dialog on the event thread is what lets the blocked call return.
        onEdt(() -> findPopup("Your call was transferred").dispose());
        popup.join(5000);
        // If the thread is still alive after five seconds, closing the dialog did not end the
        // call.
        assertFalse(popup.isAlive());

        // The wait cursor turns on and off.
        uiService.enableWaitingCursor(true);
        // enableWaitingCursor is called off the event thread; if it queues the change,
        // invokeAndWait runs that first, so this read sees the result.
        onEdt(() -> assertEquals(Cursor.WAIT_CURSOR, mainFrame.getCursor().getType()));
        uiService.enableWaitingCursor(false);
        onEdt(() -> assertEquals(Cursor.DEFAULT_CURSOR, mainFrame.getCursor().getType()));

        // The settings window opens on the named form.
        ConfigurationContainer settings = uiService.getConfigurationContainer();
        // Asks for the form titled Audio; the checks below expect the window shown with that title
        // selected.
        settings.bringToFront("Audio");
        onEdt(() ->
        {
            // The container is cast to JDialog, so the settings window is taken to be a dialog.
            JDialog dialog = (JDialog) settings;
            assertTrue(dialog.isVisible());
            JList<?> titles = find(dialog.getContentPane(), JList.class, l -> true);
            // Two titles: the General and Audio forms the plugin registered.
            assertEquals(2, titles.getModel().getSize());
            assertEquals("Audio", titles.getSelectedValue());
            // isShowing, not just a match, shows the Audio panel is the visible one rather than
            // merely present in the tree.
            assertTrue(find(dialog.getContentPane(), JLabel.class,
                            label -> "Audio settings".equals(label.getText())).isShowing());
        });

        // Log out signs the account out, removes the stored password and
        // stops the framework.
        assertTrue(new String(Files.readAllBytes(userConfig.toPath())).contains("ENCRYPTED"));
        // The file held the password entry before logging out, so its absence afterwards shows Log
        // out removed it; item 0 of menu 0 is taken as Log out.
        onEdt(() -> mainFrame.getMainMenu().getMenu(0).getItem(0).doClick());
        // Log out stops the framework from within, so the test only waits for that stop.
        framework.waitForStop(10000);
        // RESOLVED is the state a stopped framework returns to.
        assertEquals(Bundle.RESOLVED, framework.getState());
        verify(provider).unregister();
        // The file is read again from disk, so the entry must have been removed and the change
        // saved.
        assertFalse(new String(Files.readAllBytes(userConfig.toPath())).contains("ENCRYPTED"));
    }

    /**
     * The windows other parts ask the UI service for: the contact details
     * plugin's add and edit windows (the group contact dialog for a group
     * contact), a CommPortal page through the browser
     * panel, the contact-and-number chooser, and the settings window, which
     * opens again from the Tools menu once closed by the window manager or
     * taken off the screen.
     */
    @Test
    public void testUiServiceWindows()
        throws Exception
    {
        // The windows handed back are mocks, so only what the UI service asks of the contact
        // service and of each window is checked.
        ManageContactService manageContact = mock(ManageContactService.class);
        ManageContactWindow addWindow = mock(ManageContactWindow.class);
        ManageContactWindow editWindow = mock(ManageContactWindow.class);
        when(manageContact.createAddContactWindow(any(), any())).thenReturn(addWindow);
        when(manageContact.createEditContactWindow(any(), any())).thenReturn(editWindow);
        BrowserPanelService browser = mock(BrowserPanelService.class);
        BrowserPanelDisplayer page = mock(BrowserPanelDisplayer.class);
        List<String> urls = new ArrayList<>();
        // Records the URL the UI service's creator builds from a base of "cp" and a suffix of
        // "&t", so the path it puts between them can be asserted.
        when(browser.getBrowserPanelDisplayer(any())).thenAnswer(i ->
        {
            urls.add(((BrowserPanelService.UrlCreator) i.getArgument(0)).createUrl("cp", "&t"));
            return page;
        });
        // Two contacts, one with a number.
        MetaContact alice = mock(MetaContact.class);
        when(alice.getDisplayName()).thenReturn("Alice");
        // Only this contact has a phone number detail, so the chooser should list it alone.
        when(alice.getPhoneNumberDetails()).thenReturn(Collections.singleton(
            new ServerStoredDetails.PhoneNumberDetail("2345550199")));
        MetaContact bob = mock(MetaContact.class);
        when(bob.getDisplayName()).thenReturn("Bob");
        MetaContactGroup root = mock(MetaContactGroup.class);
        // A new iterator on each call, so repeated walks of the root group see both contacts.
        when(root.getChildContacts()).thenAnswer(i -> Arrays.asList(alice, bob).iterator());
        MetaContactListService contacts = mock(MetaContactListService.class);
        when(contacts.getRoot()).thenReturn(root);
        start(new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ManageContactService.class.getName(), manageContact, null);
                context.registerService(BrowserPanelService.class.getName(), browser, null);
                context.registerService(ConfigurationForm.class.getName(), form("General"), null);
                context.registerService(MetaContactListService.class.getName(), contacts, null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        });
        UIService uiService = getService(framework, UIService.class);
        AbstractMainFrame mainFrame = ((AbstractUIServiceImpl) uiService).getMainFrame();

        // The add window gets the source contact's job title and company.
        SourceContact source = mock(SourceContact.class);
        // Title and organization under the keys the add window receives as one map.
        Map<String, String> extraDetails = new HashMap<>();
        extraDetails.put("title", "Engineer");
        extraDetails.put("organization", "Acme");
        when(source.getData("ExtraDetails")).thenReturn(extraDetails);
        // The window opens asynchronously, so setVisible is waited for; it must be created with
        // the main frame as parent and the source contact.
        uiService.showAddUserWindow(source);
        verify(addWindow, timeout(5000)).setVisible(true);
        verify(manageContact).createAddContactWindow(mainFrame, source);
        verify(addWindow).setContactExtraDetails(extraDetails);
        MetaContact contact = mock(MetaContact.class);
        uiService.showEditUserWindow(contact);
        verify(editWindow, timeout(5000)).setVisible(true);
        verify(manageContact).createEditContactWindow(mainFrame, contact);

        // A group contact is edited in the group contact dialog, which
        // renames it through its account.
        Contact team = mock(Contact.class);
        ProtocolProviderService groups = mock(ProtocolProviderService.class);
        OperationSetGroupContacts groupOpSet = mock(OperationSetGroupContacts.class);
        when(team.getDisplayName()).thenReturn("Team B");
        when(team.getProtocolProvider()).thenReturn(groups);
        when(groups.getOperationSet(OperationSetGroupContacts.class)).thenReturn(groupOpSet);
        // An empty member set leaves the dialog with only the name to edit.
        when(groupOpSet.getMetaContactMembers(team)).thenReturn(new HashSet<>());
        MetaContact teamContact = mock(MetaContact.class);
        when(teamContact.getGroupContact()).thenReturn(team);
        uiService.showEditUserWindow(teamContact);
        // An array, so the lambda in waitFor can hand the field it found back to the test.
        JTextField[] name = {null};
        // Searches every showing window and stops at the first with a text field holding the group
        // contact's current name.
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing()
            && (name[0] = find(w, JTextField.class, f -> "Team B".equals(f.getText()))) != null));
        onEdt(() ->
        {
            name[0].setText("Zed");
            // The OK button is looked up from the field's root pane, so only that dialog is
            // searched.
            find(SwingUtilities.getRootPane(name[0]), JButton.class,
                 b -> "OK".equals(b.getText())).doClick();
        });
        verify(groupOpSet).setDisplayName(team, "Zed");
        // A group contact must never reach the contact service's edit window.
        verify(manageContact, never()).createEditContactWindow(any(), eq(teamContact));

        // Verified without a timeout, so the page is expected to be shown before the call returns.
        uiService.showBrowserService(UrlCreatorEnum.CALL_MANAGER);
        verify(page).setVisible(true);
        // Exactly one URL: the creator was called once, with the call manager path placed between
        // the base and the suffix.
        assertEquals(Collections.singletonList("cp/login?redirectTo=/line/callmanager.html&t"),
                     urls);

        // The contact-and-number chooser lists the contact with a number and
        // hands it on with its number.
        List<UIContact> chosen = new ArrayList<>();
        onEdt(() ->
        {
            // Each chosen contact is handed to chosen::add.
            JDialog chooser = uiService.createContactWithNumberSelectDialog(
                mainFrame, "Add assistant", chosen::add);
            JList<?> list = find(chooser.getContentPane(), JList.class, l -> true);
            // One entry, because the contact without a phone number is left out.
            assertEquals(1, list.getModel().getSize());
            list.setSelectedIndex(0);
            find(chooser.getContentPane(), JButton.class, b -> "OK".equals(b.getText()))
                .doClick();
            // Clicking OK disposes the chooser, so it is no longer displayable.
            assertFalse(chooser.isDisplayable());
        });
        assertEquals("Alice", chosen.get(0).getDisplayName());
        // The chosen contact's descriptor is a SourceContact whose first contact detail is the
        // phone number.
        assertEquals("2345550199", ((SourceContact) chosen.get(0).getDescriptor())
            .getContactDetails().get(0).getDetail());

        // Item 0 of menu 1 is taken as the settings entry of the Tools menu.
        JMenuItem settingsItem = mainFrame.getMainMenu().getMenu(1).getItem(0);
        onEdt(settingsItem::doClick);
        JDialog settings = (JDialog) uiService.getConfigurationContainer();
        waitFor(settings::isShowing);
        // A WINDOW_CLOSING event does what the window manager's close button would; the dialog
        // must then no longer show.
        onEdt(() -> settings.dispatchEvent(new WindowEvent(settings, WindowEvent.WINDOW_CLOSING)));
        waitFor(() -> !settings.isShowing());
        // The same dialog that getConfigurationContainer returned must show again.
        onEdt(settingsItem::doClick);
        waitFor(settings::isShowing);

        // Taken off the screen outside Java (unmapped, then destroyed; with
        // xdotool), it is back from the Tools menu too.
        for (String command : new String[] {"windowunmap", "windowclose"})
        {
            // The anchored pattern matches only the exact title; if xdotool is absent or finds no
            // such window, the rest of the test is skipped.
            if (!xdotool("search", "--onlyvisible", "--name", "^" + settings.getTitle() + "$",
                         command))
                return;
            // After unmapping or closing, no visible window with that title may remain.
            assertFalse(xdotool("search", "--onlyvisible", "--name", settings.getTitle()));
            onEdt(settingsItem::doClick);
            // The menu item must put the window back on screen; polled because the window system
            // shows it asynchronously.
            waitFor(() -> xdotool("search", "--onlyvisible", "--name", settings.getTitle()));
        }
    }

    /**
     * @return whether xdotool ran the command and found what it looked for;
     * false also where it is not installed
     */
    private static boolean xdotool(String... arguments)
    {
        // The tool name first, then each argument as a separate entry, so no shell splits or
        // interprets them.
        List<String> command = new ArrayList<>(Collections.singletonList("xdotool"));
        command.addAll(Arrays.asList(arguments));
        try
        {
            // Error output is merged into standard output and both are discarded, so a full pipe
            // cannot stall waitFor; only a zero exit status counts as success.
            return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
        }
        catch (Exception e)
        {
            // Covers a tool that cannot be started and an interrupted wait, both reported as
            // false.
            return false;
        }
    }

    /**
     * Starts the framework with the core services, the GUI and the given
     * bundles.
     */
    private void start(BundleActivator... others)
        throws Exception
    {
        // Registers the configuration and resource services that the other activators look up.
        BundleActivator core = new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ConfigurationService.class.getName(),
                                        new ConfigurationServiceImpl(), null);
                context.registerService(ResourceManagementService.class.getName(),
                                        new ResourceManagementServiceImpl(), null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        };
        // The core services come first, then the utility, threading, desktop and GUI activators,
        // and the test's own activators last.
        List<BundleActivator> activators = new ArrayList<>(Arrays.asList(
            core, new UtilActivator(), new ThreadingActivator(), new DesktopUtilActivator(),
            new GuiActivator()));
        activators.addAll(Arrays.asList(others));
        Map<String, Object> felixConfig = new HashMap<>();
        // The bundle cache stays inside the per-test directory.
        felixConfig.put(Constants.FRAMEWORK_STORAGE, new File(home, "felix").getPath());
        // Cleaned on the first init, so any cache from an earlier start is discarded.
        felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN,
                        Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // All activators run as part of the system bundle, so no bundle JARs are installed.
        felixConfig.put("felix.systembundle.activators", activators);
        framework = new Felix(felixConfig);
        framework.start();
    }

    /**
     * The form's panel holds a label reading the title plus " settings", which is how the tests
     * find the shown form.
     */
    private static ConfigurationForm form(String title)
    {
        JPanel panel = new JPanel();
        panel.add(new JLabel(title + " settings"));
        return new ConfigurationForm()
        {
            @Override
            public String getTitle()
            {
                return title;
            }

            @Override
            public Object getForm()
            {
                return panel;
            }
        };
    }

    /**
     * Looks the service up by interface name and casts it to the requested type.
     */
    private static <T> T getService(Felix framework, Class<T> type)
    {
        BundleContext context = framework.getBundleContext();
        return type.cast(context.getService(context.getServiceReference(type.getName())));
    }

    /**
     * @return the shown dialog whose option pane says the message, or null
     */
    private static JDialog findPopup(String message)
    {
        // Only showing dialogs are searched, so a disposed popup is no longer found.
        for (Window window : Window.getWindows())
        {
            if (window instanceof JDialog && window.isShowing())
            {
                JOptionPane pane = find(((JDialog) window).getContentPane(), JOptionPane.class,
                                        p -> message.equals(p.getMessage()));
                if (pane != null)
                    return (JDialog) window;
            }
        }
        return null;
    }

    private interface Check<T>
    {
        boolean test(T t);
    }

    /**
     * Depth-first, root before children, returning the first match in component order; the
     * unchecked casts are guarded by isInstance.
     */
    @SuppressWarnings("unchecked")
    private static <T> T find(Component root, Class<T> type, Check<T> check)
    {
        if (type.isInstance(root) && check.test((T) root))
            return (T) root;
        // Written as java.awt.Container because Container here names the GUI service class.
        if (root instanceof java.awt.Container)
        {
            for (Component child : ((java.awt.Container) root).getComponents())
            {
                T found = find(child, type, check);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Unlike Runnable, its run may throw checked exceptions.
     */
    private interface EdtTask
    {
        void run() throws Exception;
    }

    /**
     * Must not be called on the event thread itself, since invokeAndWait refuses that; exceptions
     * and failed assertions are rethrown on the calling thread so they fail the test.
     */
    private static void onEdt(EdtTask task)
        throws Exception
    {
        // One-element arrays carry the outcome out of the lambda.
        Exception[] failure = {null};
        AssertionError[] assertion = {null};
        SwingUtilities.invokeAndWait(() ->
        {
            try
            {
                task.run();
            }
            catch (Exception e)
            {
                failure[0] = e;
            }
            catch (AssertionError e)
            {
                // AssertionError is an Error, not an Exception, so it needs its own catch; any
                // other Error is not caught here.
                assertion[0] = e;
            }
        });
        if (failure[0] != null)
            throw failure[0];
        if (assertion[0] != null)
            throw assertion[0];
    }

    private interface Condition
    {
        boolean holds() throws Exception;
    }

    private static void waitFor(Condition condition)
        throws Exception
    {
        // 100 checks 50 ms apart give about five seconds before the test fails; each check runs on
        // the event thread.
        for (int i = 0; i < 100; i++)
        {
            boolean[] holds = {false};
            onEdt(() -> holds[0] = condition.holds());
            if (holds[0])
                return;
            Thread.sleep(50);
        }
        fail("Condition not met");
    }
}
