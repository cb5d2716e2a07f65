/*
 * Boots an embedded Felix framework whose system bundle runs an anonymous activator followed by
 * the utility, desktop, browser panel and call manager activators. The anonymous activator
 * registers configuration, resources, a mocked CommPortal, class of service, analytics and global
 * status. The mocked CommPortal keeps its data in mServerData, answers every request on a single
 * executor thread and notifies the long-poll listeners after each write. The test works the menu
 * through Swing, using waitFor for each asynchronous result. A Desktop MockUp records browsed URIs
 * instead of opening a browser. setUp points the home directory at a temporary folder through
 * system properties, and tearDown clears them after stopping the framework and the executor.
 */
package net.java.dalvinix.communicator.plugin.callmanager;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.*;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Supplier;

import javax.swing.*;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.impl.browserpanel.BrowserPanelActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommEnterTextDialog;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.*;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.osgi.framework.*;

/**
 * The call manager job, in a framework started with the call manager and the browser panel, and a
 * CommPortal that keeps the subscriber's call manager data: the menu shows the state on the
 * server, a change on the server arrives through the long poll, choosing do not disturb or
 * forwarding to a number (digits, '#' and '*' only) updates the server, and "More options" opens
 * the CommPortal page in the browser with a short-lived token.
 */
public class TestCallManagerJob
{
    /**
     * Holds the current JSON for each service indication name; store merges changes into it and
     * data reads from it.
     */
    private final Map<String, JSONObject> mServerData = new ConcurrentHashMap<>();

    /**
     * Holds the listeners registered for change notifications; the copy-on-write list can be
     * iterated on the server thread while registrations change.
     */
    private final List<CPDataRegistrationWithoutDataCallback> mListeners = new CopyOnWriteArrayList<>();

    /**
     * One thread serializes every server answer and change, so replies arrive in request order and
     * never on the caller's thread.
     */
    private final ExecutorService mServerThread = Executors.newSingleThreadExecutor();

    private final List<URI> mBrowsed = new CopyOnWriteArrayList<>();

    private File mHome;

    private Felix mFramework;

    @Before
    public void setUp() throws Exception
    {
        mHome = Files.createTempDirectory("callmanager").toFile();
        // The configuration service started in the framework uses these properties to place its
        // home under the temporary folder; tearDown clears them.
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION, mHome.getPath());
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME, "home");
        // Initial server state: do not disturb and immediate forwarding are subscribed but off,
        // with a forward number on file, and SubscriberFMFM is not subscribed.
        mServerData.put("SubscriberDoNotDisturb", new JSONObject(
            "{\"Subscribed\":{\"Value\":true},\"Enabled\":false}"));
        mServerData.put("SubscriberUncondCallForw", new JSONObject(
            "{\"Subscribed\":{\"Value\":true},\"Enabled\":false,\"Number\":\"2345550199\"}"));
        mServerData.put("SubscriberFMFM", new JSONObject(
            "{\"Subscribed\":{\"Value\":false}}"));

        // The desktop's browser.
        new MockUp<Desktop>()
        {
            // Reporting desktop support lets code that checks it go on to call browse, which is
            // recorded.
            @Mock
            boolean isDesktopSupported()
            {
                return true;
            }

            @Mock
            void browse(URI uri)
            {
                mBrowsed.add(uri);
            }
        };
    }

    @After
    public void tearDown() throws Exception
    {
        if (mFramework != null)
        {
            mFramework.stop();
            mFramework.waitForStop(10000);
        }
        // shutdownNow drops queued server tasks and interrupts a running one, so no late answer
        // arrives after the test.
        mServerThread.shutdownNow();
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION);
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME);
    }

    @Test
    public void testCallManagerJob() throws Exception
    {
        GlobalStatusService globalStatus = mock(GlobalStatusService.class);
        CPCos cos = mock(CPCos.class);
        // getBCMSubscribed reports true, and the class of service is handed to the callback at
        // once, on the caller's thread.
        when(cos.getBCMSubscribed()).thenReturn(true);
        ClassOfServiceService cosService = mock(ClassOfServiceService.class);
        doAnswer(i -> { ((CPCosGetterCallback) i.getArgument(0)).onCosReceived(cos); return null; })
            .when(cosService).getClassOfService(any());

        // Registers the services the other activators look up, and is listed first among the
        // system-bundle activators.
        BundleActivator services = new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ConfigurationService.class.getName(),
                                        new ConfigurationServiceImpl(), null);
                context.registerService(ResourceManagementService.class.getName(),
                                        new ResourceManagementServiceImpl(), null);
                context.registerService(CommPortalService.class.getName(), commPortal(), null);
                context.registerService(ClassOfServiceService.class.getName(), cosService, null);
                context.registerService(AnalyticsService.class.getName(),
                                        mock(AnalyticsService.class), null);
                context.registerService(GlobalStatusService.class.getName(), globalStatus, null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        };
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, new File(mHome, "felix").getPath());
        // Cleans the storage on first init, so a bundle cache left in the folder is not reused.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put("felix.systembundle.activators", Arrays.asList(
            services, new UtilActivator(), new DesktopUtilActivator(),
            new BrowserPanelActivator(), new CallManagerActivator()));
        mFramework = new Felix(config);
        mFramework.start();

        BundleContext context = mFramework.getBundleContext();
        CPCallManagerService callManager = (CPCallManagerService) context.getService(
            context.getServiceReference(CPCallManagerService.class.getName()));
        // The menu is built asynchronously, so the test polls until getCallManagerMenu returns
        // non-null.
        JMenu menu = waitFor(callManager::getCallManagerMenu);

        // The menu is a component of the main window.
        ServiceReference<?>[] mainWindow = context.getServiceReferences(
            PluginComponent.class.getName(),
            "(" + Container.CONTAINER_ID + "=" + Container.CONTAINER_MAIN_WINDOW.getID() + ")");
        // Exactly one main-window component is expected, and the first menu of its menu bar must
        // be the call manager menu itself.
        assertEquals(1, mainWindow.length);
        assertSame(menu, ((JMenuBar) ((PluginComponent) context.getService(mainWindow[0]))
            .getComponent()).getMenu(0));

        // The state on the server: available, calls ring the account phone.
        waitFor(() -> menu.isEnabled() ? true : null);
        assertEquals("Available for calls", menu.getText());
        // With do not disturb and forwarding both off on the server, ringing the account phone is
        // the ticked choice.
        assertTrue(item(menu, "RING_ACCOUNT_PHONE").isSelected());
        assertFalse(item(menu, "FORWARD_CALLS_IMMEDIATELY").isSelected());
        // Pixels of the unticked forwarding item, kept for comparison once forwarding is on.
        int[] unticked = painted(item(menu, "FORWARD_CALLS_IMMEDIATELY"));

        // A change on the server arrives through the long poll.
        serverChange("SubscriberDoNotDisturb", "{\"Enabled\":true}");
        // Mapping false to null keeps waitFor polling; the change reaches the menu through the
        // listeners that serverChange notifies.
        waitFor(() -> "Do not disturb".equals(menu.getText()) ? true : null);
        // The global status service is told as well; timeout allows the call to arrive within five
        // seconds.
        verify(globalStatus, timeout(5000)).setDoNotDisturbEnabled(true);

        // Choosing "available" sets DND off on the server.
        SwingUtilities.invokeAndWait(() -> item(menu, "DEFAULT").doClick());
        // The check is inverted here: it waits until the server's Enabled flag becomes false.
        waitFor(() -> mServerData.get("SubscriberDoNotDisturb").getBoolean("Enabled") ? null : true);
        waitFor(() -> "Available for calls".equals(menu.getText()) ? true : null);

        // Forwarding asks for a number: one with letters is refused, then a number with
        // separators is sent to the server without them.
        SwingUtilities.invokeLater(() -> item(menu, "FORWARD_CALLS_IMMEDIATELY").doClick());
        // The forwarding click was queued with invokeLater, so the test thread is free to find and
        // fill the dialog it opens.
        enterForwardNumber("0123abc");
        // The number with letters is refused with an ErrorDialog, which is closed on the event
        // thread before the number dialog is filled again.
        ErrorDialog invalid = waitFor(() -> window(ErrorDialog.class));
        SwingUtilities.invokeAndWait(invalid::dispose);
        // Brackets, spaces and the hyphen are stripped while '#' is kept, as the stored Number
        // shows.
        enterForwardNumber("(234) 555-0177#");
        waitFor(() -> mServerData.get("SubscriberUncondCallForw").getBoolean("Enabled") ? true : null);
        assertEquals("2345550177#", mServerData.get("SubscriberUncondCallForw").getString("Number"));
        // The posted change is sent back to the listeners, which ticks the forwarding item.
        waitFor(() -> item(menu, "FORWARD_CALLS_IMMEDIATELY").isSelected() ? true : null);
        // The user sees it: the item is drawn ticked.
        assertFalse(Arrays.equals(unticked, painted(item(menu, "FORWARD_CALLS_IMMEDIATELY"))));

        // More options opens the call manager page, logged in with a short-lived token.
        SwingUtilities.invokeAndWait(() -> item(menu, "moreOptions").doClick());
        // Returns the first URI that the Desktop MockUp recorded.
        URI page = waitFor(() -> mBrowsed.isEmpty() ? null : mBrowsed.get(0));
        // The expected page is the token callback's base URL, then a login path with the call
        // manager page and its error and timeout redirects, then the token suffix exactly as
        // given.
        assertEquals("http://cp.example/login?redirectTo=/line/bcm.html&errorRedirectTo=/login.html"
                     + "&timeoutRedirectTo=/login.html&DirectoryNumber=2345551234&Token=t1",
                     page.toString());
    }

    /**
     * A CommPortal that keeps the subscriber's data, answers from it on its own thread, takes
     * changes and tells the long-poll listeners of every change.
     */
    private CommPortalService commPortal()
    {
        CommPortalService commPortal = mock(CommPortalService.class);
        // Registrations are added to and removed from mListeners, which both serverChange and
        // posts notify.
        doAnswer(i -> mListeners.add(i.getArgument(0)))
            .when(commPortal).registerForNotifications(any(), any());
        doAnswer(i -> mListeners.remove(i.getArgument(0)))
            .when(commPortal).unregisterForNotifications(any());
        doAnswer(i ->
        {
            // Replies on the server thread with the stored data for the requested names, which
            // getSIName gives comma-separated.
            CPDataGetterCallback getter = i.getArgument(0);
            mServerThread.execute(() -> getter.onDataReceived(data(getter.getSIName())));
            return null;
        }).when(commPortal).getServiceIndication(any(), any(), anyBoolean());
        doAnswer(i ->
        {
            // Splits the comma-separated names, skips empty pieces, merges each name's sent JSON
            // into the stored data, answers with the updated data, and then notifies every
            // listener, as a real server change would.
            CPDataSenderCallback sender = i.getArgument(0);
            mServerThread.execute(() ->
            {
                for (String name : sender.getSIName().split(","))
                {
                    if (!name.isEmpty())
                    {
                        store(name, new JSONObject(sender.getData(name)));
                    }
                }
                sender.onDataSent(data(sender.getSIName()));
                mListeners.forEach(CPDataRegistrationWithoutDataCallback::onDataChanged);
            });
            return null;
        }).when(commPortal).postServiceIndication(any(), any(), anyBoolean());
        doAnswer(i ->
        {
            CPShortLivedTokenForBrowserCallback callback = i.getArgument(0);
            // The token answer is a base URL plus a query suffix for the caller to append; the
            // expected page URL in the test is built from both.
            mServerThread.execute(() -> callback.onShortLivedTokenReceivedForBrowser(
                "http://cp.example", "&DirectoryNumber=2345551234&Token=t1"));
            return null;
        }).when(commPortal).getShortLivedTokenForBrowser(any());
        return commPortal;
    }

    /**
     * Builds the reply as a JSON array with one {dataType, data} object per non-empty name, so
     * "SubscriberDoNotDisturb," yields one entry; with org.json, a name missing from mServerData
     * gives an entry with no data field.
     */
    private String data(String siNames)
    {
        JSONArray data = new JSONArray();
        for (String name : siNames.split(","))
        {
            if (!name.isEmpty())
            {
                data.put(new JSONObject().put("dataType", name).put("data", mServerData.get(name)));
            }
        }
        return data.toString();
    }

    /**
     * Merges a change into the stored object key by key, so fields absent from the change keep
     * their values: {"Enabled":true} on SubscriberDoNotDisturb leaves Subscribed as it was. The
     * name must already be stored.
     */
    private void store(String name, JSONObject change)
    {
        JSONObject current = mServerData.get(name);
        for (String key : change.keySet())
        {
            current.put(key, change.get(key));
        }
    }

    /**
     * Queues a server-side change on the server thread, so it is ordered with other answers, then
     * tells every listener that data changed.
     */
    private void serverChange(String name, String change)
    {
        mServerThread.execute(() ->
        {
            store(name, new JSONObject(change));
            mListeners.forEach(CPDataRegistrationWithoutDataCallback::onDataChanged);
        });
    }

    /**
     * Waits for the number dialog to show, types the number, fires the field's action as Enter
     * would, and then waits until the dialog is gone, so the next step starts without it.
     */
    private void enterForwardNumber(String number) throws Exception
    {
        SIPCommEnterTextDialog dialog = waitFor(() -> window(SIPCommEnterTextDialog.class));
        SwingUtilities.invokeAndWait(() ->
        {
            JTextField field = find(dialog.getContentPane(), JTextField.class);
            field.setText(number);
            field.postActionEvent();
        });
        waitFor(() -> dialog.isShowing() ? null : true);
    }

    /**
     * Finds a menu item by component name, such as "DEFAULT" or "moreOptions", and fails the test
     * if there is none.
     */
    private static JMenuItem item(JMenu menu, String name)
    {
        for (Component component : menu.getMenuComponents())
        {
            if (component instanceof JMenuItem && name.equals(component.getName()))
            {
                return (JMenuItem) component;
            }
        }
        throw new AssertionError("No menu item " + name);
    }

    /**
     * @return the pixels of the item drawn at its preferred size
     */
    private static int[] painted(JMenuItem item) throws Exception
    {
        // The one-element array carries the result out of the lambda that runs on the event
        // thread.
        int[][] pixels = new int[1][];
        SwingUtilities.invokeAndWait(() ->
        {
            // Sizing the item first matters because an unsized item is 0 by 0, and BufferedImage
            // rejects a zero size.
            item.setSize(item.getPreferredSize());
            BufferedImage image = new BufferedImage(
                item.getWidth(), item.getHeight(), BufferedImage.TYPE_INT_RGB);
            item.paint(image.getGraphics());
            pixels[0] = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0,
                                     image.getWidth());
        });
        return pixels[0];
    }

    /**
     * Returns the first showing window of the type, or null so that waitFor keeps polling.
     */
    private static <T extends Window> T window(Class<T> type)
    {
        for (Window window : Window.getWindows())
        {
            if (type.isInstance(window) && window.isShowing())
            {
                return type.cast(window);
            }
        }
        return null;
    }

    /**
     * Searches the component tree depth-first, root included, and returns the first component of
     * the type, or null if there is none.
     */
    private static <T> T find(Component root, Class<T> type)
    {
        if (type.isInstance(root))
        {
            return type.cast(root);
        }
        if (root instanceof java.awt.Container)
        {
            for (Component child : ((java.awt.Container) root).getComponents())
            {
                T found = find(child, type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls up to 200 times, 50 ms apart (about ten seconds), and returns the first non-null
     * result; callers turn a false condition into null to keep waiting.
     */
    private static <T> T waitFor(Supplier<T> check) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            T result = check.get();
            if (result != null)
            {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out");
    }
}
