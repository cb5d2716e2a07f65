package net.java.dalvinix.communicator.impl.protocol.commportal;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import net.java.dalvinix.communicator.impl.commportal.CommPortalActivator;
import net.java.dalvinix.communicator.impl.contactlist.ContactlistActivator;
import net.java.dalvinix.communicator.impl.credentialsstorage.CredentialsStorageActivator;
import net.java.dalvinix.communicator.impl.phonenumberutils.PhoneNumberUtilsActivator;
import net.java.dalvinix.communicator.impl.threading.ThreadingActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * The CommPortal protocol jobs, run by the program's activators against the
 * CommPortal stand-in: personal contacts loaded, added, edited, deleted and
 * marked favourite; the business-group directory; phone numbers formatted
 * for the region and dialling plan from the server; a click-to-dial call
 * whose status window follows the server. The providers are registered and
 * the call made as the user interface does.
 */
public class TestCommPortalProtocolJobs
{
    /**
     * The user ID of all three accounts, the dn of every admin request, and the callingDevice
     * expected in MakeCall requests.
     */
    private static final String DN = "2345551234";

    private static final String PREFIX = "net.java.dalvinix.communicator.";

    private static final String CONTACTS_SI = "Meta_Subscriber_MetaSphere_Contacts";

    /**
     * Name of the meta contact detail for the favourite flag; the server side shows it as an
     * IsFavorite entry.
     */
    private static final String FAVORITE = "contact_is_favorite";

    private static Process sStandIn;

    /**
     * One framework is shared by all tests in the class, so state one test leaves, such as stored
     * contacts or a stored phone, is still there for the next.
     */
    private static Felix sFramework;

    private static BundleContext sContext;

    private static int sPort;

    @BeforeClass
    public static void startProgram() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            sPort = socket.getLocalPort();
        }
        try
        {
            sStandIn = new ProcessBuilder("python3", "stubs/commportal/commportal_standin.py",
                                          String.valueOf(sPort)).inheritIO().start();
        }
        catch (Exception e)
        {
            // Without python3 the test is skipped rather than failed; an assumption failing in a
            // BeforeClass method skips the whole class.
            Assume.assumeNoException("python3 is needed for the stand-in", e);
        }
        waitForPort(sPort);

        // A fresh temporary home for each run, so the configuration and the Felix cache start
        // empty.
        File home = Files.createTempDirectory("commportal-protocols").toFile();
        // Set before the configuration service is created on the next lines; stopProgram clears
        // both.
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION, home.getPath());
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME, "communicator");
        final ConfigurationService config = new ConfigurationServiceImpl();
        // The provisioning username and active user are both DN, matching the account user IDs
        // below.
        config.global().setProperty(PREFIX + "plugin.provisioning.auth.USERNAME", DN);
        config.global().setProperty(PREFIX + "plugin.provisioning.auth.ACTIVE_USER", DN);
        config.user().setProperty(PREFIX + "impl.commportal.URL", "http://127.0.0.1:" + sPort);
        // Each provider gets one account under impl.protocol.<lower-cased name>.acc1. For example,
        // BG_CommPortal gives the node ending impl.protocol.bg_commportal.acc1, with ACCOUNT_UID
        // BG_CommPortal:2345551234.
        for (String protocol : new String[] {"CommPortal", "BG_CommPortal", "CTD_CommPortal"})
        {
            String node = PREFIX + "impl.protocol." + protocol.toLowerCase() + ".acc1";
            config.user().setProperty(node, "acc1");
            config.user().setProperty(node + ".USER_ID", DN);
            config.user().setProperty(node + ".ACCOUNT_UID", protocol + ":" + DN);
            config.user().setProperty(node + ".PROTOCOL_NAME", protocol);
        }

        List<BundleActivator> activators = new ArrayList<>();
        // Registers the already filled configuration and a resource service first, so the
        // activators after it in the list can look them up when they start.
        activators.add(new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ConfigurationService.class.getName(), config, null);
                context.registerService(ResourceManagementService.class.getName(),
                                        new ResourceManagementServiceImpl(), null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        });
        activators.add(new UtilActivator());
        activators.add(new ThreadingActivator());
        activators.add(new CredentialsStorageActivator());
        // Placed after CredentialsStorageActivator, whose service it uses, and before
        // CommPortalActivator and the protocol activators further down the list.
        activators.add(new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                // The user's CommPortal password, as a login stores it.
                ServiceUtils.getService(context, CredentialsStorageService.class).user()
                    .storePassword(PREFIX + "plugin.provisioning.auth", "Passw0rd!");
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        });
        activators.add(new DesktopUtilActivator());
        activators.add(new CommPortalActivator());
        activators.add(new PhoneNumberUtilsActivator());
        activators.add(new ProtocolProviderActivator());
        activators.add(new ContactlistActivator());
        activators.add(new CommPortalProtocolActivator());

        Map<String, Object> felixConfig = new HashMap<>();
        // The Felix cache lives inside the temporary home and is cleaned when the framework first
        // initialises.
        felixConfig.put(Constants.FRAMEWORK_STORAGE, new File(home, "felix-cache").getPath());
        felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN,
                        Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Felix starts this list as activators of its system bundle, so these services run inside
        // the framework without any bundle files.
        felixConfig.put("felix.systembundle.activators", activators);
        sFramework = new Felix(felixConfig);
        sFramework.start();
        sContext = sFramework.getBundleContext();
    }

    @AfterClass
    public static void stopProgram() throws Exception
    {
        if (sFramework != null)
        {
            sFramework.stop();
            sFramework.waitForStop(10000);
        }
        if (sStandIn != null)
        {
            sStandIn.destroy();
        }
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION);
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME);
    }

    @Test
    public void testPersonalContacts() throws Exception
    {
        ProtocolProviderService cp = waitForProvider("CommPortal");
        MetaContactListService contactList = service(MetaContactListService.class);
        cp.register(null);

        // The server's contacts reach the contact list, with the favourite the server has.
        waitFor("contacts loaded", () -> metaContact(contactList, cp, "Carol Jones") != null
                                         && metaContact(contactList, cp, "Dan Brown") != null);
        // Dan Brown's meta contact exists once the previous wait passes; this waits until its
        // favourite detail is the string true.
        waitFor("favourite copied", () -> "true".equals(
            metaContact(contactList, cp, "Dan Brown").getDetail(FAVORITE)));
        // Its numbers are the one it has (the store keeps a detail for each kind of number).
        Assert.assertEquals(1, metaContact(contactList, cp, "Dan Brown").getPhoneNumberDetails().size());

        // Marking a favourite is sent to the server.
        metaContact(contactList, cp, "Carol Jones").setDetail(FAVORITE, "true");
        // Looks for the IsFavorite entry as text in the JSON of the server's copy of Carol.
        waitFor("favourite sent", () -> serverContact("Carol").toString().contains(
            "{\"Data\":\"true\",\"Name\":\"IsFavorite\"}"));

        // A new contact is sent to the server, which gives it a UID; it joins the list.
        OperationSetPersistentPresence presence
            = cp.getOperationSet(OperationSetPersistentPresence.class);
        OperationSetServerStoredUpdatableContactInfo info
            = cp.getOperationSet(OperationSetServerStoredUpdatableContactInfo.class);
        // Subscribes a contact with the ID new contact in the root group, then sets its first
        // name, last name and work phone through details().
        presence.subscribe(presence.getServerStoredContactListRoot(), "new contact");
        info.setDetailsForContact(presence.findContactByID("new contact"), details("Erin", "White"),
                                  null);
        // Waits for three things: the server has Erin, the server has given her a non-empty UID,
        // and the contact list shows Erin White.
        waitFor("contact added", () -> serverContact("Erin") != null
                                       && serverContact("Erin").optString("UID").length() > 0
                                       && metaContact(contactList, cp, "Erin White") != null);

        // An edit is sent to the server and comes back into the list.
        Contact carol = metaContact(contactList, cp, "Carol Jones").getContactsForProvider(cp).next();
        info.setDetailsForContact(carol, details("Carol", "Smith"), null);
        // The rename must both show Carol Smith and remove Carol Jones. A list holding both
        // display names would not pass.
        waitFor("contact edited", () -> "Smith".equals(serverContact("Carol").optString("FamilyName"))
                                        && metaContact(contactList, cp, "Carol Smith") != null
                                        && metaContact(contactList, cp, "Carol Jones") == null);

        // A deleted contact goes from the server and the list.
        Contact erin = metaContact(contactList, cp, "Erin White").getContactsForProvider(cp).next();
        // Unsubscribing is how a contact is deleted here; the wait checks the server and the list
        // separately.
        presence.unsubscribe(erin);
        waitFor("contact deleted", () -> serverContact("Erin") == null
                                         && metaContact(contactList, cp, "Erin White") == null);
    }

    @Test
    public void testBusinessGroupDirectory() throws Exception
    {
        ProtocolProviderService bg = waitForProvider("BG_CommPortal");
        bg.register(null);
        OperationSetPersistentPresence presence
            = bg.getOperationSet(OperationSetPersistentPresence.class);
        // The directory loads after registration, so the count is polled until it is exactly four.
        waitFor("directory loaded", () -> presence.numberContacts() == 4);

        Map<String, Contact> byName = new HashMap<>();
        for (Iterator<Contact> it = presence.getAllContacts(); it.hasNext(); )
        {
            Contact contact = it.next();
            byName.put(contact.getDisplayName(), contact);
        }
        // The group's subscribers but the user, and the named short codes.
        Assert.assertEquals(new HashSet<>(Arrays.asList("Alice Smith", "Bob van Dyke",
                                                        "Reception", "Help Desk")),
                            byName.keySet());

        OperationSetServerStoredContactInfo info
            = bg.getOperationSet(OperationSetServerStoredContactInfo.class);
        List<String> bob = detailValues(info, byName.get("Bob van Dyke"));
        // Bob's details must include his number 2345551236, the short code #1236, and his name
        // split as first name Bob van and last name Dyke. The message prints the whole list if the
        // check fails.
        Assert.assertTrue(bob.toString(), bob.containsAll(
            Arrays.asList("2345551236", "#1236", "Bob van", "Dyke")));
        Assert.assertTrue(detailValues(info, byName.get("Reception")).contains("#200"));
    }

    @Test
    public void testPhoneNumbers() throws Exception
    {
        ConfigurationService config = service(ConfigurationService.class);
        // The EAS region and ELC values reach the user configuration from the server. The
        // formatting checks below rely on US and 9.
        waitFor("region and dialling plan", () ->
            "US".equals(config.user().getString(PREFIX + "impl.protocol.commportal.EAS_REGION"))
            && "9".equals(config.user().getString(PREFIX + "impl.protocol.commportal.ELC")));

        PhoneNumberUtilsService numbers = service(PhoneNumberUtilsService.class);
        Assert.assertEquals("+12345550111", numbers.formatNumberToE164("(234) 555-0111"));
        // The leading 9 matches the stored ELC and is removed, so 92345550111 becomes 2345550111
        // and then +12345550111.
        Assert.assertEquals("+12345550111", numbers.formatNumberToE164("92345550111"));
        Assert.assertEquals("2345550111", numbers.formatNumberToNational("+12345550111"));
        Assert.assertEquals("(234) 555-0111", numbers.formatNumberForDisplay("2345550111"));
        // For refer, a number outside the region gets 9 and then 011 in front of its digits:
        // +442071234567 gives 9011442071234567.
        Assert.assertEquals("9011442071234567", numbers.formatNumberForRefer("+442071234567"));
        Assert.assertEquals("+12345550111", numbers.formatNumberForDialing("2345550111"));
        // stripELC removes only the leading 9: 92345550111 gives 2345550111.
        Assert.assertEquals("2345550111", numbers.stripELC("92345550111"));
        Assert.assertTrue(numbers.isValidNumber("+1 234 555 0111"));
        Assert.assertFalse(numbers.isValidNumber("call me"));
    }

    @Test
    public void testClickToDial() throws Exception
    {
        ProtocolProviderService ctd = waitForProvider("CTD_CommPortal");
        // The basic telephony comes once the class of service allows click-to-dial.
        waitFor("click-to-dial allowed",
                () -> ctd.getOperationSet(OperationSetBasicTelephony.class) != null);

        // No phone is stored for click-to-dial calls, so the number chooser asks; the user's
        // own phone (listed first) is chosen, and stored.
        ctd.getOperationSet(OperationSetBasicTelephony.class).createCall("2345550111");
        // Finds the chooser by its Call button, searching all showing windows.
        waitFor("number chooser", () -> button("Call") != null);
        javax.swing.SwingUtilities.invokeLater(() -> button("Call").doClick());
        waitFor("MakeCall sent", () -> lastAction() != null
                                       && "MakeCall".equals(lastAction().optString("action")));
        Assert.assertEquals(PREFIX + "plugin.provisioning.auth.USERNAME", service(
            ConfigurationService.class).user().getString(PREFIX + "impl.protocol.commportal.ctd.preferredPhone.value"));
        // The request fields show the call is placed from the user's own DN to the dialled number,
        // with automatic origination.
        JSONObject request = lastAction().getJSONObject("request");
        Assert.assertEquals(DN, request.getString("callingDevice"));
        Assert.assertEquals("2345550111", request.getString("calledDirectoryNumber"));
        Assert.assertEquals("doNotPrompt", request.getString("autoOriginate"));

        String callID = state().getJSONObject("calls").keys().next();
        waitForWindow("Calling your phone");
        admin("call?dn=" + DN + "&callID=" + callID + "&event=CalledPhoneRinging", "{}");
        waitForWindow("Calling");
        admin("call?dn=" + DN + "&callID=" + callID + "&event=CalledPhoneAnswered", "{}");
        waitForWindow("Call connected");
        admin("call?dn=" + DN + "&callID=" + callID + "&event=CallFailed",
              "{\"cause\":\"busy\",\"failingDevice\":{\"deviceIdentifier\":\"2345550111\"}}");
        waitForWindow("Call failed: the number called is busy");

        // The next call is made from the stored phone, unasked.
        ctd.getOperationSet(OperationSetBasicTelephony.class).createCall("2345550112");
        // No chooser appears this time. The second MakeCall is recognised by its called number,
        // and its callingDevice must again be DN.
        waitFor("second MakeCall sent", () -> "2345550112".equals(
            lastAction().getJSONObject("request").optString("calledDirectoryNumber")));
        Assert.assertEquals(DN, lastAction().getJSONObject("request").getString("callingDevice"));
    }

    /**
     * @return the showing button with this text, or null
     */
    private static javax.swing.AbstractButton button(String text)
    {
        // Only windows that are showing are searched, each depth first.
        for (Window window : Window.getWindows())
        {
            if (window.isShowing())
            {
                javax.swing.AbstractButton button = button(window, text);
                if (button != null)
                    return button;
            }
        }
        return null;
    }

    /**
     * Depth-first search through nested containers; the first button with exactly this text is
     * returned.
     */
    private static javax.swing.AbstractButton button(java.awt.Container container, String text)
    {
        for (java.awt.Component component : container.getComponents())
        {
            if (component instanceof javax.swing.AbstractButton
                && text.equals(((javax.swing.AbstractButton) component).getText()))
                return (javax.swing.AbstractButton) component;
            if (component instanceof java.awt.Container)
            {
                javax.swing.AbstractButton button = button((java.awt.Container) component, text);
                if (button != null)
                    return button;
            }
        }
        return null;
    }

    // ---- helpers ----

    private static <T> T service(Class<T> type)
    {
        return ServiceUtils.getService(sContext, type);
    }

    /**
     * Polls every registered ProtocolProviderService for one with this protocol name. If several
     * match, the last one seen is kept.
     */
    private static ProtocolProviderService waitForProvider(String protocol) throws Exception
    {
        // A one-element array lets the lambda hand its result back to this method.
        ProtocolProviderService[] found = new ProtocolProviderService[1];
        waitFor(protocol + " provider", () ->
        {
            try
            {
                for (org.osgi.framework.ServiceReference<ProtocolProviderService> ref
                    : sContext.getServiceReferences(ProtocolProviderService.class, null))
                {
                    ProtocolProviderService provider = sContext.getService(ref);
                    if (protocol.equals(provider.getProtocolName()))
                        found[0] = provider;
                }
            }
            catch (Exception e)
            {
                // Checked exceptions from the lookup cannot leave a BooleanSupplier, so they are
                // wrapped in an unchecked exception, which fails the test.
                throw new IllegalStateException(e);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Returns the first meta contact of this provider whose display name equals the name exactly,
     * or null.
     */
    private static MetaContact metaContact(MetaContactListService contactList,
                                           ProtocolProviderService provider,
                                           String name)
    {
        for (Iterator<MetaContact> it = contactList.findAllMetaContactsForProvider(provider);
             it.hasNext(); )
        {
            MetaContact metaContact = it.next();
            if (name.equals(metaContact.getDisplayName()))
                return metaContact;
        }
        return null;
    }

    /**
     * Every contact built here gets the same work phone, 2345550120; only the names differ.
     */
    private static ArrayList<GenericDetail> details(String firstName, String lastName)
    {
        ArrayList<GenericDetail> details = new ArrayList<>();
        details.add(new ServerStoredDetails.FirstNameDetail(firstName));
        details.add(new ServerStoredDetails.LastNameDetail(lastName));
        details.add(new ServerStoredDetails.WorkPhoneDetail("2345550120"));
        return details;
    }

    /**
     * String.valueOf turns a null detail value into the text null instead of throwing.
     */
    private static List<String> detailValues(OperationSetServerStoredContactInfo info,
                                             Contact contact)
    {
        List<String> values = new ArrayList<>();
        for (Iterator<GenericDetail> it = info.getAllDetailsForContact(contact); it.hasNext(); )
            values.add(String.valueOf(it.next().getDetailValue()));
        return values;
    }

    /** The server's contact with this first name, or null. */
    private static JSONObject serverContact(String firstName)
    {
        // Fetches fresh state over HTTP on each call and walks data, then CONTACTS_SI, then
        // Contact. It matches on GivenName, and the first match wins.
        JSONArray contacts = state().getJSONObject("data").getJSONObject(CONTACTS_SI)
                                    .getJSONArray("Contact");
        for (int i = 0; i < contacts.length(); i++)
        {
            if (firstName.equals(contacts.getJSONObject(i).optString("GivenName")))
                return contacts.getJSONObject(i);
        }
        return null;
    }

    /** The last action the server was sent, or null. */
    private static JSONObject lastAction()
    {
        // Scans the log backwards so the newest entry with an action key is returned; entries
        // without one are skipped.
        JSONArray log = state().getJSONArray("log");
        for (int i = log.length() - 1; i >= 0; i--)
        {
            if (log.getJSONObject(i).has("action"))
                return log.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject state()
    {
        return new JSONObject(admin("state?dn=" + DN, null));
    }

    /**
     * Sends a GET when body is null and a POST with the UTF-8 body otherwise. Any failure,
     * including an error status that makes getInputStream throw, becomes an IllegalStateException
     * that fails the calling test.
     */
    private static String admin(String request, String body)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + sPort + "/admin/" + request).openConnection();
            if (body != null)
            {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Matches any dialog whose title equals this text exactly, checked among all windows whether
     * they are showing or not.
     */
    private static void waitForWindow(String title) throws Exception
    {
        waitFor("window " + title, () ->
        {
            for (Window window : Window.getWindows())
            {
                if (window instanceof Dialog && title.equals(((Dialog) window).getTitle()))
                    return true;
            }
            return false;
        });
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception
    {
        // Checks the condition every 200 ms for up to 30 seconds, then fails the test naming what
        // it waited for. If the condition throws, the wait ends with that exception.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end)
        {
            if (condition.getAsBoolean())
                return;
            Thread.sleep(200);
        }
        Assert.fail("Timed out waiting for " + what);
    }

    private static void waitForPort(int port) throws InterruptedException
    {
        // Up to 100 connection attempts 100 ms apart; the first one that succeeds returns.
        for (int i = 0; i < 100; i++)
        {
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                return;
            }
            catch (Exception e)
            {
                Thread.sleep(100);
            }
        }
        Assert.fail("Stand-in did not start");
    }
}
