package net.java.dalvinix.communicator.plugin.cdap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Flow;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.cdap.CDAPServiceProviderNotFoundException;
import net.java.dalvinix.communicator.service.cdap.ServiceProviderDetails;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.launchutils.ProvisioningParams;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.fileaccess.FileAccessService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brands the program for the user's service provider from the CDAP server. The server lists the
 * providers (/list), serves a provider's branding as a zip (/branding) holding "branding.txt"
 * (the provisioning URL, revisions and options) and image and text files, and answers whether
 * the branding has changed (/poll). The chosen provider, its branding and its files are stored,
 * so the program stays branded when the server can't be reached.
 */
public class CDAPServiceImpl implements CDAPService
{
    private static final Logger sLog = Logger.getLogger(CDAPServiceImpl.class);

    private static final String PREFIX = "net.java.dalvinix.communicator.plugin.";

    private static final String PROPERTY_CDAP_URL = PREFIX + "cdap.URL";

    private static final String PROPERTY_PROVIDER_ID = PREFIX + "cdap.service_provider_id";

    private static final String PROPERTY_VERSION = PREFIX + "cdap.version_number";

    private static final String PROPERTY_BRANDING_INFO = PREFIX + "cdap.BRANDING_INFO";

    private static final String PROPERTY_PROVISIONING_URL_PREFIX = PREFIX + "provisioning.URL_PREFIX";

    private static final String PROPERTY_PROVISIONING_URL = PREFIX + "provisioning.URL";

    private static final String PROPERTY_PROVIDER_NAME = PREFIX + "provisioning.SERVICE_PROVIDER_NAME";

    private static final String PROPERTY_UPGRADE_OVERRIDE = PREFIX + "upgrade.OVERRIDE_LOCATION";

    private static final String PROPERTY_OVERRIDE_CDAP_UPGRADE_URL =
        PREFIX + "provisioning.OVERRIDE_CDAP_UPGRADE_URL";

    private static final String PROPERTY_EXTRA_EULA_VERSION = PREFIX + "eula.EXTRA_EULA_VER";

    /**
     * The path the provisioning server logs the user in at, after the provider's URL.
     */
    private static final String PROVISIONING_LOGIN =
        "/accession/login?DirectoryNumber=${directorynumber}&Password=${password}"
        + "&device=${device}&platform=AccessionDesktop&deviceOS=${deviceos}"
        + "&computerID=${computerid}&ApplicationID=${applicationid}";

    private static final String API_VERSION = "1";

    private static final String APP = "accdesktop";

    private static final String PASSKEY = "PASSKEY_PLACEHOLDER";

    /**
     * The stored provider ID when none has been chosen.
     */
    private static final String NO_PROVIDER = "-1";

    /**
     * The folder, in the private folder, that the branding's files are stored in.
     */
    private static final String CDAP_DIRECTORY = "cdap/";

    private static final String BRANDING_ENTRY = "branding.txt";

    private static final String LOG_DIRECTORY = "log";

    private static final String LOG_COPY = "cdap-branding.zip";

    private static final String DEFAULT_LOGO = "service.gui.SIP_COMMUNICATOR_LOGO_64x64";

    private static final String BRANDED_LOGO = "service.gui.BRANDED_LOGO_64x64";

    private static final String PRIVACY_STATEMENT = OSUtils.isMac()
        ? "resources/bundle/privacy/privacy.html" : "resources/privacy/privacy.html";

    private final CDAPImagePackImpl mImagePack = new CDAPImagePackImpl();

    private final CDAPLanguagePackImpl mLanguagePack = new CDAPLanguagePackImpl();

    /**
     * The providers from the server, by name; null until fetched.
     */
    private HashMap<String, ServiceProviderDetails> mProviders;

    /**
     * The window that offers a login link or a manual login, while neither a provider is stored
     * nor a login link given; null until shown.
     */
    private PromptForLinkWindow mPromptWindow;

    /**
     * Checks the stored provider's branding for changes, or, with none chosen, fetches the
     * provider list and the branding of the provider a login link names; with no link either, the
     * login link prompt is shown. A login link that arrives later brings that provider's branding
     * (and closes the prompt).
     */
    public void start()
    {
        ProvisioningParams.publisher.subscribe(new LoginLinkSubscriber());

        if (getCdapUrl() == null)
        {
            sLog.info("No CDAP server configured");
            return;
        }

        if (PreLoginUtils.loginLinkMismatchesSelectedProvider() && !PreLoginUtils.isLoggedIn())
        {
            PreLoginUtils.showCDAPIdNotMatchingError();
            return;
        }

        mImagePack.loadImages();
        mLanguagePack.loadStrings();

        String storedId = global().getString(PROPERTY_PROVIDER_ID, NO_PROVIDER);
        if (storedId == null || NO_PROVIDER.equals(storedId))
        {
            try
            {
                fetchServiceProviders();
            }
            catch (IOException | JSONException e)
            {
                sLog.error("Failed to get the service providers", e);
                ResourceManagementService res = CDAPActivator.getResourceService();
                new ErrorDialog(res.getI18NString("service.gui.ERROR"),
                                res.getI18NString("plugin.cdap.UNAVAILABLE"),
                                ErrorDialog.OnDismiss.FORCE_EXIT).showDialog();
                return;
            }

            String linkId = ProvisioningParams.getCdapID();
            if (linkId != null)
            {
                fetchAndSaveQuietly(linkId);
            }
            else
            {
                showPromptForLink();
            }
        }
        else
        {
            fetchAndSaveQuietly(storedId);
        }
    }

    /**
     * Shows the login link prompt on a thread of its own, as showing it blocks until the user
     * chooses, closes it or a login link arrives. Once manual login is chosen the branding counts
     * as checked, and the front end is told, so it offers the provider list.
     */
    private void showPromptForLink()
    {
        new Thread(() ->
        {
            mPromptWindow = new PromptForLinkWindow();
            mPromptWindow.setVisible(true);
            sLog.info("Login link prompt closed, canceled: " + mPromptWindow.isCanceled());
            if (!mPromptWindow.isCanceled() && ProvisioningParams.getCdapID() == null)
            {
                PreLoginUtils.isBrandingChecked = true;
                WISPAService wispaService = CDAPActivator.getWISPAService();
                if (wispaService != null)
                {
                    wispaService.notify(WISPANamespace.BRANDING, WISPAAction.DATA);
                }
            }
        }, "PromptForLinkWindow").start();
    }

    private void fetchAndSaveQuietly(String serviceProviderID)
    {
        try
        {
            fetchAndSaveBrandingInfo(serviceProviderID, false);
        }
        catch (IOException | CDAPServiceProviderNotFoundException | JSONException e)
        {
            sLog.error("Failed to get the branding of " + serviceProviderID
                       + ", keeping what is stored", e);
        }
    }

    @Override
    public String getServiceProviderIdIfProvidedViaLink()
    {
        String linkId = ProvisioningParams.getCdapID();
        if (linkId == null)
        {
            return NO_PROVIDER;
        }

        boolean identified = getServiceProviders().values().stream()
            .anyMatch(provider -> linkId.equals(provider.getId()));
        CDAPActivator.getAnalyticsService().onEvent(AnalyticsEventType.CDAP_PROVISIONING_URI_MATCH,
                                                    "Service provider identified",
                                                    String.valueOf(identified));
        return linkId;
    }

    @Override
    public void fetchAndSaveBrandingInfo(String serviceProviderID, boolean forceUpdate)
        throws IOException, CDAPServiceProviderNotFoundException
    {
        sLog.info("Fetching branding of " + serviceProviderID + ", forced: " + forceUpdate);
        String storedBranding = global().getString(PROPERTY_BRANDING_INFO);

        if (!forceUpdate && storedBranding != null
            && serviceProviderID.equals(global().getString(PROPERTY_PROVIDER_ID, NO_PROVIDER)))
        {
            JSONObject polled = new JSONObject(read(
                HttpUtils.openConnectionToUrl(getUrl("poll", serviceProviderID))));
            int storedVersion = global().getInt(PROPERTY_VERSION, -1);
            if (polled.optInt("rev", -1) <= storedVersion
                && global().getString(PROPERTY_PROVIDER_NAME) != null)
            {
                sLog.info("Branding of service provider "
                          + global().getString(PROPERTY_PROVIDER_ID, "0")
                          + " is up to date at revision " + storedVersion);
                applySettings(new JSONObject(storedBranding));
                return;
            }
        }

        InputStream zipStream = HttpUtils.openConnectionToUrl(getUrl("branding", serviceProviderID));
        if (zipStream == null)
        {
            throw new IOException("No branding for " + serviceProviderID);
        }

        File zipFile = File.createTempFile("cdap-branding", ".zip");
        try
        {
            try (InputStream in = zipStream)
            {
                Files.copy(in, zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            String brandingText;
            try (ZipFile zip = new ZipFile(zipFile))
            {
                InputStream brandingStream = zip.getInputStream(new ZipEntry(BRANDING_ENTRY));
                if (brandingStream == null)
                {
                    throw new CDAPServiceProviderNotFoundException(serviceProviderID);
                }
                brandingText = read(brandingStream);
                JSONObject branding = new JSONObject(brandingText);

                mImagePack.setImages(zip);
                mLanguagePack.setStrings(zip);
                applySettings(branding);
                JSONObject name = branding.optJSONObject("name");
                if (name != null)
                {
                    global().setProperty(PROPERTY_PROVIDER_NAME, name.optString("default"));
                }
            }
            global().setProperty(PROPERTY_PROVIDER_ID, serviceProviderID);
            global().setProperty(PROPERTY_BRANDING_INFO, brandingText);
            copyBrandingToLogDirectory(zipFile);
        }
        finally
        {
            Files.deleteIfExists(zipFile.toPath());
        }
    }

    /**
     * Stores what the program takes from the branding: the provisioning URL, the branding and
     * EULA revisions.
     */
    private void applySettings(JSONObject branding)
    {
        String provisioningUrl = branding.getJSONObject("urls")
                                         .getJSONObject("provisioning-default")
                                         .getString("url");
        global().setProperty(PROPERTY_PROVISIONING_URL_PREFIX, provisioningUrl);
        global().setProperty(PROPERTY_PROVISIONING_URL, provisioningUrl + PROVISIONING_LOGIN);
        global().setProperty(PROPERTY_UPGRADE_OVERRIDE, null);
        global().setProperty(PROPERTY_OVERRIDE_CDAP_UPGRADE_URL, false);
        global().setProperty(PROPERTY_VERSION, branding.getInt("rev"));
        global().setProperty(PROPERTY_EXTRA_EULA_VERSION, branding.getInt("eularev"));
        sLog.info("Branding applied, revision " + branding.getInt("rev"));
    }

    @Override
    public HashMap<String, ServiceProviderDetails> getServiceProviders()
    {
        if (mProviders == null)
        {
            try
            {
                fetchServiceProviders();
            }
            catch (IOException | JSONException e)
            {
                sLog.error("Failed to get the service providers", e);
                return new HashMap<>();
            }
        }
        return mProviders;
    }

    /**
     * Fetches the provider list from the server.
     */
    private void fetchServiceProviders() throws IOException
    {
        HashMap<String, ServiceProviderDetails> providers = new HashMap<>();
        try (DefaultHttpClient client = new DefaultHttpClient();
             CloseableHttpResponse response = client.execute(new HttpGet(getUrl("list", null))))
        {
            JSONArray list = new JSONArray(read(response.getEntity().getContent()));
            for (int i = 0; i < list.length(); i++)
            {
                ServiceProviderDetails provider = new ServiceProviderDetails(list.getJSONObject(i));
                providers.put(provider.getName(), provider);
            }
        }
        sLog.info("Got " + providers.size() + " service providers");
        mProviders = providers;
    }

    @Override
    public BufferedImageFuture getBrandingLogo()
    {
        ResourceManagementService res = CDAPActivator.getResourceService();
        String key = res.getImageURL(BRANDED_LOGO) != null ? BRANDED_LOGO : DEFAULT_LOGO;
        return res.getImage(key).getImage();
    }

    @Override
    public String getAppPrivacyStatementContent()
    {
        File file = new File(PRIVACY_STATEMENT);
        try
        {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            sLog.error("Failed to read the privacy statement " + file, e);
            return null;
        }
    }

    /**
     * Stores the files of a branding zip in the private "cdap" folder.
     *
     * @param zipFile the branding zip
     * @param directory the folder, in the private folder, of the resources wanted
     * @param expectedResources the wanted resources: path in the zip to resource key
     * @param isImage true for images (the value is the path of the file in the folder), false for
     * strings (the value is the text of the file)
     * @return the wanted resources found, or null if none
     */
    public static Map<String, String> storeResources(ZipFile zipFile,
                                                     String directory,
                                                     Map<String, String> expectedResources,
                                                     boolean isImage)
    {
        FileAccessService fileAccess = CDAPActivator.getFileAccessService();
        File cdapDirectory = fileAccess.getPrivatePersistentFile(CDAP_DIRECTORY);
        if (!cdapDirectory.isDirectory() && !cdapDirectory.mkdirs())
        {
            sLog.error("Failed to make " + cdapDirectory);
        }

        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements())
        {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            if (entry.isDirectory())
            {
                sLog.debug("Skipping folder " + name);
                continue;
            }

            File file = fileAccess.getPrivatePersistentFile(CDAP_DIRECTORY + name);
            try (InputStream in = zipFile.getInputStream(entry))
            {
                if (!file.getCanonicalPath().startsWith(
                        cdapDirectory.getCanonicalPath() + File.separator))
                {
                    sLog.error("Skipping entry outside the cdap folder: " + name);
                    continue;
                }
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException e)
            {
                sLog.error("Failed to store " + entry.getName(), e);
            }
        }
        return loadResources(directory, expectedResources, isImage);
    }

    /**
     * Reads the stored files of the wanted resources.
     *
     * @param directory the folder, in the private folder, of the resources
     * @param expectedResources the wanted resources: path in the zip to resource key
     * @param isImage true for images, false for strings
     * @return the resources found, or null if none
     */
    public static Map<String, String> loadResources(String directory,
                                                    Map<String, String> expectedResources,
                                                    boolean isImage)
    {
        FileAccessService fileAccess = CDAPActivator.getFileAccessService();
        Map<String, String> resources = new HashMap<>();
        for (Map.Entry<String, String> expected : expectedResources.entrySet())
        {
            String path = CDAP_DIRECTORY + expected.getKey();
            File file = fileAccess.getPrivatePersistentFile(path);
            if (file == null || !file.isFile())
            {
                continue;
            }

            if (isImage)
            {
                resources.put(expected.getValue(), path.startsWith(directory)
                    ? path.substring(directory.length()) : expected.getKey());
            }
            else
            {
                try
                {
                    resources.put(expected.getValue(),
                        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                }
                catch (IOException e)
                {
                    sLog.error("Failed to read " + file, e);
                }
            }
        }
        return resources.isEmpty() ? null : resources;
    }

    /**
     * Keeps a copy of the branding zip with the logs, for error reports.
     *
     * @param zipFile the branding zip
     */
    public static void copyBrandingToLogDirectory(File zipFile)
    {
        ScopedConfigurationService global = CDAPActivator.getConfigurationService().global();
        File logDirectory = new File(new File(global.getScHomeDirLocation(),
                                              global.getScHomeDirName()), LOG_DIRECTORY);
        try
        {
            Files.copy(zipFile.toPath(), new File(logDirectory, LOG_COPY).toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            sLog.error("Failed to copy the branding to " + logDirectory, e);
        }
    }

    private static ScopedConfigurationService global()
    {
        return CDAPActivator.getConfigurationService().global();
    }

    private static String getCdapUrl()
    {
        return global().getString(PROPERTY_CDAP_URL);
    }

    /**
     * @param endpoint "list", "branding" or "poll"
     * @param serviceProviderID the provider, or null
     * @return the URL of the endpoint
     */
    private static String getUrl(String endpoint, String serviceProviderID)
    {
        String url = getCdapUrl() + "/" + endpoint + "?version=" + API_VERSION + "&app=" + APP
                     + "&passkey=" + PASSKEY + "&cid=" + ConfigurationUtils.getUuid();
        return serviceProviderID == null ? url
            : url + "&id=" + URLEncoder.encode(serviceProviderID, StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException
    {
        if (in == null)
        {
            throw new IOException("No answer from the CDAP server");
        }
        try (InputStream stream = in)
        {
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        }
    }

    /**
     * Hears of login links (their CDAP ID, empty for none) and fetches the branding they name.
     */
    private static class LoginLinkSubscriber implements Flow.Subscriber<String>
    {
        @Override
        public void onSubscribe(Flow.Subscription subscription)
        {
            subscription.request(Long.MAX_VALUE);
        }

        @Override
        public void onNext(String cdapID)
        {
            if (!cdapID.isEmpty())
            {
                sLog.info("Login link for service provider " + cdapID);
                PreLoginUtils.fetchBrandingAndPushToElectron();
            }
        }

        @Override
        public void onError(Throwable throwable)
        {
            sLog.error("Login link subscription failed", throwable);
        }

        @Override
        public void onComplete()
        {
        }
    }
}
