package net.java.dalvinix.communicator.plugin.changepw;

import static net.java.dalvinix.communicator.impl.unittest.JobFramework.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.*;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
import net.java.dalvinix.communicator.impl.netaddr.NetaddrActivator;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.impl.unittest.JobFramework;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.gui.PluginComponent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.mockito.Mockito;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The change password jobs against the CommPortal stand-in: from the File
 * menu item (as WISPA asks for it), a wrong old password is refused and a
 * right one changes the password on the server and in the credentials store
 * and refreshes the class of service; a password near expiry in the class of
 * service pushes the days left to the front end, an expired one forces the
 * dialog.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TestChangePasswordJobs
{
    private static JobFramework mJobs;

    private static final RecordingWispa mWispa = new RecordingWispa();

    private static BundleContext mContext;

    /**
     * One program for both jobs: the activators keep their services in
     * statics, so a second framework in this JVM would find the first one's.
     */
    @BeforeClass
    public static void setUp() throws Exception
    {
        mJobs = new JobFramework("changepw");
        mJobs.startCommPortal();
        mContext = mJobs.start(mJobs.core(), new UtilActivator(), new ThreadingActivator(),
            new CredentialsStorageActivator(),
            register(WISPAService.class, mWispa,
                     InsightsService.class, Mockito.mock(InsightsService.class)),
            new DesktopUtilActivator(), new NetaddrActivator(), new CommPortalActivator(),
            new ChangePasswordActivator());
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        for (Window window : Window.getWindows())
        {
            SwingUtilities.invokeAndWait(window::dispose);
        }
        mJobs.stop();
    }

    @Test
    public void testChangePassword() throws Exception
    {
        AtomicInteger cosReceived = new AtomicInteger();
        ServiceUtils.getService(mContext, ClassOfServiceService.class)
            .getClassOfService(cos -> cosReceived.incrementAndGet());
        waitFor("class of service", () -> cosReceived.get() > 0);

        // The File menu's item (not its separator) shows the dialog.
        ChangePasswordMenuItem item = null;
        for (ServiceReference<PluginComponent> reference
            : mContext.getServiceReferences(PluginComponent.class, null))
        {
            PluginComponent component = mContext.getService(reference);
            if (component instanceof ChangePasswordMenuItem
                && component.getComponent() instanceof JMenuItem)
            {
                item = (ChangePasswordMenuItem) component;
            }
        }
        assertNotNull(item);
        item.showChangePassword();

        // A wrong old password is refused by the server.
        submit("Wrong0ne!", "N3wPassw0rd!");
        waitFor("error shown", () -> !mWispa.errors().isEmpty());
        assertEquals(str("plugin.changepassword.INCONSISTENTOLD"), mWispa.errors().get(0).getMessage());
        assertTrue(canLogIn(PASSWORD));

        // The right one is changed on the server, stored, and the class of
        // service fetched again.
        int cosBefore = cosReceived.get();
        submit(PASSWORD, "N3wPassw0rd!");
        waitFor("success shown", () -> mWispa.errors().size() == 2);
        assertEquals(str("plugin.changepassword.SUCCESS"), mWispa.errors().get(1).getMessage());
        assertTrue(canLogIn("N3wPassw0rd!"));
        assertEquals("N3wPassw0rd!", ServiceUtils.getService(mContext, CredentialsStorageService.class)
            .user().loadPassword(PREFIX + "plugin.provisioning.auth"));
        waitFor("class of service refreshed", () -> cosReceived.get() > cosBefore);
    }

    @Test
    public void testPasswordExpiry() throws Exception
    {
        // Three days left: the front end is told.
        AtomicInteger cosReceived = new AtomicInteger();
        ServiceUtils.getService(mContext, ClassOfServiceService.class)
            .getClassOfService(cos -> cosReceived.incrementAndGet());
        waitFor("class of service", () -> cosReceived.get() > 0);
        int told = coreData();
        setPasswordAge(10, 7, false);
        waitFor("days left", () -> PasswordExpiryManager.getDaysUntilExpiry() == 3);
        waitFor("front end told", () -> coreData() > told);
        assertFalse(mJobs.config.user().getBoolean(PREFIX + "plugin.pw.PASSWORD_EXPIRED", true));

        // Expired: the password must be changed before going on.
        setPasswordAge(10, 7, true);
        waitFor("forced dialog", () -> dialog() != null && dialog().isModal());
        assertTrue(mJobs.config.user().getBoolean(PREFIX + "plugin.pw.PASSWORD_EXPIRED", false));
        assertEquals(str("plugin.changepassword.HARD_WARNING_TITLE"), dialog().getTitle());
    }

    /**
     * Sets the maximum password age and when the password was changed in the
     * stand-in, and has the program fetch its class of service again.
     */
    private static void setPasswordAge(int maxAgeDays, int changedDaysAgo, boolean aged) throws Exception
    {
        JSONObject state = new JSONObject(http("GET", "/admin/state?dn=" + DN, null)).getJSONObject("data");
        JSONObject cos = state.getJSONObject("ClassOfService");
        cos.put("MaxPasswordAge", new JSONObject().put("_", maxAgeDays));
        JSONObject base = state.getJSONObject("Msph_Subscriber_BaseInformation");
        base.put("IsPasswordAged", new JSONObject().put("_", aged));
        base.put("PasswordChangedDate", new JSONObject().put("_",
            new SimpleDateFormat("yyyy-MM-dd'T'12:00:00.000'+00:00'").format(
                new Date(System.currentTimeMillis() - changedDaysAgo * 86400000L))));
        http("POST", "/admin/data?dn=" + DN + "&si=ClassOfService", cos.toString());
        http("POST", "/admin/data?dn=" + DN + "&si=Msph_Subscriber_BaseInformation", base.toString());
        ServiceUtils.getService(mContext, ClassOfServiceService.class).refreshStoredCos();
    }

    /**
     * Types the passwords into the open dialog and presses its change button.
     */
    private void submit(String oldPassword, String newPassword) throws Exception
    {
        waitFor("dialog", () -> dialog() != null);
        waitFor("dialog enabled", () -> fields(dialog()).get(0).isEnabled());
        assertTrue("dialog laid out", dialog().getHeight() > fields(dialog()).get(2).getY());
        SwingUtilities.invokeAndWait(() ->
        {
            List<JPasswordField> fields = fields(dialog());
            fields.get(0).setText(oldPassword);
            fields.get(1).setText(newPassword);
            fields.get(2).setText(newPassword);
            dialog().getRootPane().getDefaultButton().doClick();
        });
    }

    private static ChangePasswordDialog dialog()
    {
        for (Window window : Window.getWindows())
        {
            if (window instanceof ChangePasswordDialog && window.isVisible())
            {
                return (ChangePasswordDialog) window;
            }
        }
        return null;
    }

    private static List<JPasswordField> fields(Container container)
    {
        List<JPasswordField> fields = new ArrayList<>();
        for (Component component : container.getComponents())
        {
            if (component instanceof JPasswordField)
            {
                fields.add((JPasswordField) component);
            }
            else if (component instanceof Container)
            {
                fields.addAll(fields((Container) component));
            }
        }
        return fields;
    }

    /**
     * @return how many times the front end was told that the core data
     * (which holds the days left) changed
     */
    private static int coreData()
    {
        int count = 0;
        synchronized (mWispa.notes)
        {
            for (Object[] note : mWispa.notes)
            {
                count += (note[0] == WISPANamespace.CORE && note[1] == WISPAAction.DATA) ? 1 : 0;
            }
        }
        return count;
    }

    private static String str(String key)
    {
        return UtilActivator.getResources().getI18NString(key);
    }

    /**
     * @return whether the stand-in lets the subscriber log in with a password
     */
    private static boolean canLogIn(String password) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(
            "http://127.0.0.1:" + mJobs.cpPort + "/login?redirectTo=x&errorRedirectTo=e").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(("DirectoryNumber=" + DN + "&Password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        return connection.getHeaderField("Location").contains("session=");
    }

    private static String http(String method, String path, String body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(
            "http://127.0.0.1:" + mJobs.cpPort + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null)
        {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
