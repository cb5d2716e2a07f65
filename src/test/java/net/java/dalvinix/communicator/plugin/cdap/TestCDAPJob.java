/*
 * Runs the CDAP plugin inside a real Felix framework against a local HTTP server, checking the
 * provider list, the login-link prompt, and the branding that is fetched and then applied. The
 * server answers /list with two providers, /branding with a zip built in memory, and any other
 * path with the BRANDING JSON. Every request is recorded so the test can check which call came
 * first and which came last. setUp points the configuration home and the plugin's URL property at
 * temporary resources. start and stop build and tear down a framework; the test calls them twice
 * to show the stored branding is reused after a restart.
 */
package net.java.dalvinix.communicator.plugin.cdap;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;

import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.java.dalvinix.communicator.impl.fvuiserver.FVUIServerActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.cdap.ServiceProviderDetails;
import net.java.dalvinix.communicator.util.UtilActivator;
import net.java.dalvinix.communicator.util.launchutils.ProvisioningParams;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.fileaccess.FileAccessActivator;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.*;
import org.osgi.framework.*;

/**
 * The CDAP job, with the CDAP service started in a framework and a branding server: the
 * providers are listed, with no provider and no login link the login link prompt shows (as the FV
 * UI server answers) until a link arrives, choosing one fetches its branding and applies it
 * (provisioning URL, EULA revision, branded strings and logo), and at the next start the stored
 * branding is used again.
 */
public class TestCDAPJob
{
    /**
     * The same JSON is served three ways: as the first entry of the /list reply, as the reply to
     * every other path except /branding (such as /poll), and as branding.txt inside the zip. Its
     * eularev 2 and provisioning-default url are the values later read back from configuration.
     */
    private static final String BRANDING = "{\"id\":\"77\",\"rev\":4,\"eularev\":2,"
        + "\"name\":{\"default\":\"Test Telecom\"},\"region\":\"us\",\"hidden\":false,"
        + "\"urls\":{\"provisioning-default\":{\"url\":\"https://prov.example\"}}}";

    /**
     * Set to "true" in setUp and cleared in tearDown, so the setting does not leak into other
     * tests in the same JVM.
     */
    private static final String FV_UI_SERVER = "net.java.dalvinix.communicator.ADFV_UI_SERVER";

    /**
     * Holds "path?query" in arrival order; a request with no query is recorded as "path?null",
     * because getQuery returns null.
     */
    private final List<String> mRequests = new ArrayList<>();

    private HttpServer mServer;

    private File mHome;

    private Felix mFramework;

    @Before
    public void setUp() throws Exception
    {
        // One temp directory holds both the configuration home (its "home" subdirectory) and the
        // Felix storage (its "felix" subdirectory), so each run starts from empty state.
        mHome = Files.createTempDirectory("cdap").toFile();
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION, mHome.getPath());
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME, "home");
        // The log folder is created up front; the downloaded zip is later expected at
        // home/log/cdap-branding.zip.
        new File(mHome, "home/log").mkdirs();

        // The zip is built once, so every /branding reply sends identical bytes.
        byte[] zip = zip();
        // Port 0 lets the OS pick a free port; the actual port is read back through getAddress
        // when the URL property is set.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            mRequests.add(path + "?" + exchange.getRequestURI().getQuery());
            // Dispatches on the path: /list gets provider 77 (region us) and provider 78 (hidden,
            // region eu); /branding gets the zip; anything else gets BRANDING.
            byte[] body = path.equals("/list")
                ? ("[" + BRANDING + ",{\"id\":\"78\",\"name\":{\"default\":\"Other\"},"
                   + "\"region\":\"eu\",\"hidden\":true}]").getBytes(StandardCharsets.UTF_8)
                : path.equals("/branding") ? zip : BRANDING.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length, so the client reads precisely
            // these bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        // Points the plugin at the local server; the /list and /poll checks in the test depend on
        // this.
        System.setProperty("net.java.dalvinix.communicator.plugin.cdap.URL",
                           "http://127.0.0.1:" + mServer.getAddress().getPort());
        System.setProperty(FV_UI_SERVER, "true");
    }

    @After
    public void tearDown() throws Exception
    {
        // Safe to call when no framework is running, because stop checks for null.
        stop();
        mServer.stop(0);
        System.clearProperty("net.java.dalvinix.communicator.plugin.cdap.URL");
        System.clearProperty(FV_UI_SERVER);
        // Clears what parseProvisioningLink stored, so a later test starts without a login link.
        ProvisioningParams.clear();
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION);
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME);
    }

    @Test
    public void testCDAPJob() throws Exception
    {
        // First start: no provider chosen, so the list is fetched.
        BundleContext context = start();
        // The service object is looked up again after the restart, because the first framework has
        // been stopped by then.
        CDAPService cdap = service(context, CDAPService.class);
        HashMap<String, ServiceProviderDetails> providers = cdap.getServiceProviders();
        // Providers are keyed by their default name, and each value carries the id.
        assertEquals("77", providers.get("Test Telecom").getId());
        assertTrue(providers.get("Other").isHidden());
        // The first request must be the list. Only the query prefix is checked; the cid value
        // after it can vary.
        assertTrue(mRequests.get(0).startsWith(
            "/list?version=1&app=accdesktop&passkey=PASSKEY_PLACEHOLDER&cid="));
        ConfigurationService config = service(context, ConfigurationService.class);
        // The prompt can only be exercised with a display, so a headless run skips straight to
        // fetching the branding.
        if (!GraphicsEnvironment.isHeadless())
        {
            // Neither a provider nor a link: the prompt shows until a link names one, whose
            // branding is then fetched.
            assertEquals(200, awaitPing(200));
            // The link names provider 77, the same id as in BRANDING.
            ProvisioningParams.parseProvisioningLink("accessionlogin:login?cdapID=77&subscriber=5550100123");
            // Once the link is seen, the ping is expected to change to 417.
            assertEquals(417, awaitPing(417));
            // Waits up to 50 × 100 ms = 5 s for the provider id to be stored. It asserts nothing,
            // so a timeout simply falls through to the explicit fetch below.
            for (int i = 0; i < 50 && !"77".equals(config.global().getString(
                "net.java.dalvinix.communicator.plugin.cdap.service_provider_id")); i++)
            {
                Thread.sleep(100);
            }
        }

        // Choosing a provider fetches and applies its branding.
        cdap.fetchAndSaveBrandingInfo("77", false);
        // The expected URL is the provisioning-default url from BRANDING with the login path and
        // query appended. The ${...} placeholders are stored unexpanded.
        assertEquals("https://prov.example/accession/login?DirectoryNumber=${directorynumber}"
            + "&Password=${password}&device=${device}&platform=AccessionDesktop"
            + "&deviceOS=${deviceos}&computerID=${computerid}&ApplicationID=${applicationid}",
            config.global().getString("net.java.dalvinix.communicator.plugin.provisioning.URL"));
        // A default of -1 makes a missing key fail the check instead of matching 2.
        assertEquals(2, config.global().getInt("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", -1));
        assertBranded(context, cdap);
        // Shows that the downloaded zip was also written to disk.
        assertTrue(new File(mHome, "home/log/cdap-branding.zip").isFile());

        // Next start: the stored provider is polled and its stored branding used.
        stop();
        // The second framework reuses the same home directory, so the stored provider id and
        // branding are still there.
        context = start();
        // At the second start the plugin polls the stored provider instead of fetching the list
        // again.
        assertTrue(mRequests.get(mRequests.size() - 1).startsWith("/poll?"));
        assertBranded(context, service(context, CDAPService.class));
    }

    private void assertBranded(BundleContext context, CDAPService cdap)
    {
        ResourceManagementService resources = service(context, ResourceManagementService.class);
        assertEquals("Test Telecom terms", resources.getI18NString("plugin.eula.EXTRA_EULA_PROMPT"));
        // The logo URL must point into the unpacked zip's image entry.
        assertTrue(resources.getImageURL("service.gui.BRANDED_LOGO_64x64").getPath()
                            .endsWith("cdap/image/logo-default.png"));
        assertNotNull(cdap.getBrandingLogo());
    }

    /**
     * @return the FV UI server's answer to the login link prompt ping, once it is the one wanted
     * or 5 s have passed
     */
    private static int awaitPing(int wanted) throws Exception
    {
        // Starting at 0 guarantees at least one request, because neither wanted value is 0.
        int code = 0;
        // Tries at most 50 times with 100 ms between tries, about 5 s. The last code is returned
        // even if it is not the wanted one, so the caller's assertion shows what actually came
        // back.
        for (int i = 0; i < 50 && code != wanted; i++)
        {
            Thread.sleep(100);
            // A new connection is opened on each try, against fixed port 8978.
            code = ((HttpURLConnection) new URL("http://127.0.0.1:8978/ping/login_link_prompt")
                .openConnection()).getResponseCode();
        }
        return code;
    }

    private BundleContext start() throws Exception
    {
        // Registers the configuration, resource and mocked analytics services that the plugin
        // activators look up. watchPacks is called after the resources service is registered.
        BundleActivator core = new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ConfigurationService.class.getName(),
                                        new ConfigurationServiceImpl(), null);
                ResourceManagementServiceImpl resources = new ResourceManagementServiceImpl();
                context.registerService(ResourceManagementService.class.getName(), resources, null);
                resources.watchPacks(context);
                context.registerService(AnalyticsService.class.getName(),
                                        mock(AnalyticsService.class), null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        };
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, new File(mHome, "felix").getPath());
        // The storage is cleaned when each new Felix instance first initialises, so the second
        // start does not reload installed bundles from disk.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // Felix runs these activators at framework start in list order, so the core services exist
        // before the plugins start.
        config.put("felix.systembundle.activators", Arrays.asList(
            core, new FileAccessActivator(), new UtilActivator(), new DesktopUtilActivator(),
            new CDAPActivator(), new FVUIServerActivator()));
        mFramework = new Felix(config);
        mFramework.start();
        return mFramework.getBundleContext();
    }

    private void stop() throws Exception
    {
        // The null check makes stop safe to repeat; the test calls it mid-run and tearDown calls
        // it again.
        if (mFramework != null)
        {
            mFramework.stop();
            // Waits up to 10 s, so the next framework does not start while this one is still
            // shutting down.
            mFramework.waitForStop(10000);
            mFramework = null;
        }
    }

    private static <T> T service(BundleContext context, Class<T> type)
    {
        return type.cast(context.getService(context.getServiceReference(type.getName())));
    }

    /**
     * Lays out branding.txt, an image folder holding logo-default.png, and text/eula-default.html,
     * which supplies the "Test Telecom terms" string checked later.
     */
    private static byte[] zip() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out))
        {
            zip.putNextEntry(new ZipEntry("branding.txt"));
            zip.write(BRANDING.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("image/"));
            zip.putNextEntry(new ZipEntry("image/logo-default.png"));
            // Any PNG from the module's resources serves as the logo. The path is relative, so the
            // test must run from the module root.
            zip.write(Files.readAllBytes(new File(
                "src/main/resources/resources/images/callmanager/state.png").toPath()));
            zip.putNextEntry(new ZipEntry("text/eula-default.html"));
            zip.write("Test Telecom terms".getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
