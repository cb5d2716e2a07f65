package net.java.dalvinix.communicator.impl.fvuiserver;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.*;
import org.osgi.framework.*;

/**
 * The FV UI server job: with ADFV_UI_SERVER set, the server started in a framework answers HTTP
 * on port 8978 with its JSON reply (application, uri, parameters, status, error) and CORS headers.
 */
public class TestFVUIServerJob
{
    /**
     * System property that switches the server on; it is set to "true" before the framework
     * starts.
     */
    private static final String ENABLED = "net.java.dalvinix.communicator.ADFV_UI_SERVER";

    private Felix mFramework;

    @After
    public void tearDown() throws Exception
    {
        if (mFramework != null)
        {
            mFramework.stop();
            // Under OSGi, stop returns before the framework has fully stopped, so this waits up to
            // 10000 ms for the shutdown to finish.
            mFramework.waitForStop(10000);
        }
        System.clearProperty(ENABLED);
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION);
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME);
    }

    @Test
    public void testFVUIServerJob() throws Exception
    {
        File home = Files.createTempDirectory("fvui").toFile();
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION, home.getPath());
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME, "home");
        System.setProperty(ENABLED, "true");
        // Passed ahead of FVUIServerActivator in the system bundle activator list, so the
        // configuration service is registered when the server activator starts.
        BundleActivator config = new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ConfigurationService.class.getName(),
                                        new ConfigurationServiceImpl(), null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        };
        Map<String, Object> felixConfig = new HashMap<>();
        felixConfig.put(Constants.FRAMEWORK_STORAGE, new File(home, "felix").getPath());
        // Clears the bundle cache folder on first init, so stale framework storage does not leak
        // into the run.
        felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        felixConfig.put("felix.systembundle.activators",
                        Arrays.asList(config, new FVUIServerActivator()));
        mFramework = new Felix(felixConfig);
        mFramework.start();

        // No login link prompt is showing.
        HttpURLConnection ping = open("/ping/login_link_prompt?timeout=1000");
        // For a 4xx status, HttpURLConnection gives the body through getErrorStream;
        // getInputStream would throw.
        assertEquals(417, ping.getResponseCode());
        assertEquals("*", ping.getHeaderField("Access-Control-Allow-Origin"));
        JSONObject reply = json(ping.getErrorStream());
        assertEquals("Accession Web Server", reply.get("application"));
        assertEquals("/ping/login_link_prompt", reply.get("uri"));
        // json-simple parses JSON integers as Long, hence 417L rather than 417.
        assertEquals(417L, reply.get("status"));
        // Each query parameter maps to a list of string values, here the single value "1000".
        assertEquals(List.of("1000"), ((JSONObject) reply.get("parameters")).get("timeout"));

        // A route the server does not serve.
        HttpURLConnection unknown = open("/nothing/here");
        assertEquals(404, unknown.getResponseCode());
        assertEquals("404 Not Found", json(unknown.getErrorStream()).get("error"));
    }

    private static HttpURLConnection open(String path) throws Exception
    {
        return (HttpURLConnection) new URL("http://127.0.0.1:8978" + path).openConnection();
    }

    private static JSONObject json(InputStream in) throws Exception
    {
        return (JSONObject) new JSONParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
}
