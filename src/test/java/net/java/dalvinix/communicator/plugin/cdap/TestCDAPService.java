/*
 * Unit tests for CDAPServiceImpl, which loads provider branding from a CDAP server, writes its
 * values into the global configuration, checks a login link's provider id and lists service
 * providers. JMockit replaces the configuration scopes, the services, the HTTP client, HttpUtils,
 * PreLoginUtils and the branding zip, so branding and provider lists come from the JSON strings
 * held here, read from in-memory streams. setup runs before each test: it registers the mocked
 * services, records optional configuration answers, fixes the UUID, and creates a temporary zip
 * plus the home and log folders. Each test then records its own provider id, link and responses,
 * calls start or a service method, and checks configuration writes or calls with Verifications.
 * tearDown removes files made outside the temporary folder and clears the parsed link data.
 */
package net.java.dalvinix.communicator.plugin.cdap;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.dns.DummyResourceService;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.cdap.CDAPServiceProviderNotFoundException;
import net.java.dalvinix.communicator.service.cdap.ServiceProviderDetails;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.launchutils.ProvisioningParams;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.fileaccess.FileAccessService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestCDAPService
{
    @Mocked
    ConfigurationServiceImpl configurationService;
    @Mocked
    ScopedConfigurationService global;
    @Mocked
    ScopedConfigurationService user;
    @Mocked
    ResourceManagementService resourceManagementService;
    @Mocked
    WISPAService wispaService;
    @Mocked
    AnalyticsService analyticsService;
    @Mocked
    FileAccessService fileAccessService;
    /**
     * These pack mocks are what the constructor recordings in setup hand back whenever the service
     * builds an image pack or a language pack.
     */
    @Mocked
    CDAPImagePackImpl cdapImagePack;
    @Mocked
    CDAPLanguagePackImpl cdapLanguagePack;
    @Mocked
    DefaultHttpClient defaultHttpClient;
    /**
     * Two HttpGet, two response and two entity mocks keep the branding request and the
     * provider-list request apart, because each chain is recorded against a HttpGet built with its
     * own URL.
     */
    @Mocked
    HttpGet brandingHttpGet;
    @Mocked
    HttpGet providersHttpGet;
    @Mocked
    CloseableHttpResponse brandingResponse;
    @Mocked
    CloseableHttpResponse providersResponse;
    @Mocked
    HttpEntity brandingEntity;
    @Mocked
    HttpEntity providersEntity;
    /**
     * ZipFile and ZipEntry are mocked so that reading the downloaded branding zip yields whatever
     * stream prepareZipFileContent records, with no real archive on disk.
     */
    @Mocked
    ZipFile zipFile;
    @Mocked
    ZipEntry zipEntry;

    /**
     * Holds the mocked services; initDependencies builds a new one before every test.
     */
    ServiceMap serviceMap;
    /**
     * Empty temporary file created in setup and deleted in tearDown; it gives the copy test an
     * existing zip file to copy.
     */
    Path brandingZipPath;
    /**
     * Set only by the privacy-statement test; when non-null, tearDown deletes the file first and
     * then this parent directory.
     */
    private File privacyFile;
    private File privacyFileParent;
    /**
     * Home directory name under the temporary root. It must match what global.getScHomeDirName
     * returns in setup, so that paths built from the home location fall inside the folder
     * makeDirectories creates.
     */
    private static final String APP_DATA_DIRECTORY = "APP_NAME";
    private static final String LOG_DIRECTORY = "log";

    private String cdapBranding = "{"
            + "\"app\":\"accdesktop\","
            + "\"rev\":7871,"
            + "\"eularev\":1993,"
            + "\"urls\":{"
            +   "\"provisioning-default\":{"
            +     "\"sig\":\"MCwCFCnT7hxAsjVdl1wlOqeCw92rdUQAhQQr1FViia9l7T0R0YmoXefh6QkRg==\","
            +     "\"url\":\"https:\\/\\/provisioning.example\\/pps\""
            +   "}"
            +  "},"
            + "\"hidden\":false,"
            + "\"name\":{"
            +   "\"default\":\"Richmond (External)\""
            + "},"
            + "\"switches\":{"
            +   "\"dial-as-e164\":false"
            + "},"
            + "\"options\":{"
            +   "\"accession-meeting-dial-in-info-2\":\"44 1234 123456 (Dummy UK from CDAP)\","
            +   "\"my-option\":\"some string\","
            +   "\"my-option2\":\"some other string\","
            +   "\"error-report-max-errors\":\"5\","
            +   "\"accession-meeting-vanity-url\":\"https:\\/\\/meetings.example\","
            +   "\"accession-meetings-dial-in-info-1\":\"1 555 555 0100 (Real US from CDAP)\""
            +  "},"
            + "\"id\":25176001,"
            + "\"region\":\"us\""
            + "}";

    /**
     * The same document with rev 7872 and eularev 1994, one higher each, so a test can tell
     * whether the newer branding or the older one was saved.
     */
    private String updatedCdapBranding = "{"
                                  + "\"app\":\"accdesktop\","
                                  + "\"rev\":7872,"
                                  + "\"eularev\":1994,"
                                  + "\"urls\":{"
                                  +   "\"provisioning-default\":{"
                                  +     "\"sig\":\"MCwCFCnT7hxAsjVdl1wlOqeCw92rdUQAhQQr1FViia9l7T0R0YmoXefh6QkRg==\","
                                  +     "\"url\":\"https:\\/\\/provisioning.example\\/pps\""
                                  +   "}"
                                  +  "},"
                                  + "\"hidden\":false,"
                                  + "\"name\":{"
                                  +   "\"default\":\"Richmond (External)\""
                                  + "},"
                                  + "\"switches\":{"
                                  +   "\"dial-as-e164\":false"
                                  + "},"
                                  + "\"options\":{"
                                  +   "\"accession-meeting-dial-in-info-2\":\"44 1234 123456 (Dummy UK from CDAP)\","
                                  +   "\"my-option\":\"some string\","
                                  +   "\"my-option2\":\"some other string\","
                                  +   "\"error-report-max-errors\":\"5\","
                                  +   "\"accession-meeting-vanity-url\":\"https:\\/\\/meetings.example\","
                                  +   "\"accession-meetings-dial-in-info-1\":\"1 555 555 0100 (Real US from CDAP)\""
                                  +  "},"
                                  + "\"id\":25176001,"
                                  + "\"region\":\"us\""
                                  + "}";

    String providersUrl;
    InputStream providersStream;

    /**
     * Expected branding request. It matches the provider-list URL except that it ends with
     * id=cdapID, so it is served only when the service asks for the provider whose id is cdapID.
     */
    String brandingUrl;
    String cdapID;
    /**
     * Two streams over the same JSON, because a ByteArrayInputStream is used up once it is read.
     * One is served as the zip entry content and the other as the HTTP body; a single shared
     * stream would be empty for whichever reader came second.
     */
    InputStream brandingStream;
    InputStream brandingStream2;

    /**
     * JUnit creates a fresh folder before each test and removes it afterwards; it serves as the
     * home-directory location.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Runs before each test, so every test starts with the same recorded configuration, an empty
     * provider list "[]", unread branding streams and an existing log directory.
     */
    @Before
    public void setup() throws IOException
    {
        initDependencies();
        ConfigurationServiceExpectations.record(configurationService, global, user);
        // The provider list defaults to an empty JSON array; testGetServiceProviders replaces this
        // stream with a two-entry list before it records responses.
        providersUrl = "https://cdap.Url/list?version=1&app=accdesktop&passkey=PASSKEY_PLACEHOLDER&cid=UUID";
        providersStream = new ByteArrayInputStream("[]".getBytes(StandardCharsets.UTF_8));

        brandingUrl = "https://cdap.Url/branding?version=1&app=accdesktop&passkey=PASSKEY_PLACEHOLDER&cid=UUID&id=cdapID";
        cdapID = "cdapID";
        brandingStream = new ByteArrayInputStream(cdapBranding.getBytes(StandardCharsets.UTF_8));
        brandingStream2 = new ByteArrayInputStream(cdapBranding.getBytes(StandardCharsets.UTF_8));

        // minTimes = 0 makes each recorded call optional, so tests that never reach a call still
        // pass; without it JMockit would require at least one call. BRANDING_INFO answers null
        // here, meaning no branding has been saved.
        new Expectations()
        {
            {
                // The home location is the temporary root and the directory name is APP_NAME, the
                // same folders makeDirectories creates.
                global.getScHomeDirLocation(); result = temporaryFolder.getRoot().getAbsolutePath(); minTimes = 0;
                global.getScHomeDirName(); result = APP_DATA_DIRECTORY; minTimes = 0;
                global.getString("net.java.dalvinix.communicator.plugin.cdap.BRANDING_INFO"); result = null; minTimes = 0;
                // Constructor recordings: any new CDAPImagePackImpl or CDAPLanguagePackImpl made
                // while the test runs returns the mocked field instance.
                new CDAPImagePackImpl(); result = cdapImagePack; minTimes = 0;
                new CDAPLanguagePackImpl(); result = cdapLanguagePack; minTimes = 0;
            }
        };

        // $clinit mocks the static initializer, so loading ConfigurationUtils runs none of its
        // real static setup. getUuid is fixed to "UUID", which is the cid value in every expected
        // URL.
        new MockUp<ConfigurationUtils>()
        {
            @Mock
            public void $clinit()
            {
            }

            @Mock
            public String getUuid()
            {
                return "UUID";
            }
        };

        // Created in the default temp directory rather than in temporaryFolder, so tearDown has to
        // delete it explicitly.
        brandingZipPath = Files.createTempFile("cdap-branding", ".zip");
        makeDirectories();
    }

    /**
     * Builds <temp root>/APP_NAME/log, the layout the copy test expects. newFolder throws if
     * APP_NAME already exists, and a false result from mkdir fails the test at once.
     */
    private void makeDirectories() throws IOException
    {
        File homeDir = temporaryFolder.newFolder(APP_DATA_DIRECTORY);
        File logDir = new File(homeDir, LOG_DIRECTORY);

        if (!logDir.mkdir())
        {
            Assert.fail("Couldn't make directory " + logDir);
        }
    }

    /**
     * Deletes only the files this class made outside temporaryFolder, each only when its test
     * created it.
     */
    @After
    public void tearDown() throws IOException
    {
        if (brandingZipPath != null)
        {
            FileUtils.delete(brandingZipPath.toFile());
        }

        if (privacyFile != null)
        {
            FileUtils.delete(privacyFile);
        }

        if (privacyFileParent != null)
        {
            FileUtils.delete(privacyFileParent);
        }

        // Parsed link data lives in static ProvisioningParams state across service instances;
        // clearing it keeps a cdapID parsed in one test from reaching the next test.
        ProvisioningParams.clear();
    }

    /**
     * Registers the configuration, resource, analytics, file-access and WISPA mocks in a new
     * ServiceMap and passes it to CDAPActivatorExpectations; setup calls this before recording the
     * configuration behaviour.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();

        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(analyticsService);
        serviceMap.put(fileAccessService);
        serviceMap.put(wispaService);

        new CDAPActivatorExpectations(serviceMap);
    }

    @Ignore("Temporarily ignore to avoid 'Parallel execution timed out' in plugin UTs")
    /**
     * Tests that the branding zip is added to the log directory correctly.
     */
    @Test
    public void testCopyingBrandingZipToLogDirectory()
    {
        // Copies the empty temporary zip. The test passes only if a file named cdap-branding.zip
        // then exists at <temp root>/APP_NAME/log.
        CDAPServiceImpl.copyBrandingToLogDirectory(brandingZipPath.toFile());
        String expectedOutput = temporaryFolder.getRoot().getAbsolutePath() + File.separator + APP_DATA_DIRECTORY + File.separator +
                                LOG_DIRECTORY + File.separator + "cdap-branding.zip";
        File cdapZip = new File (expectedOutput);
        Assert.assertTrue(cdapZip.exists());
    }

    @Ignore("Temporarily ignore to avoid 'Parallel execution timed out' in plugin UTs")
    @Test
    public void testFetchAppPrivacyStatement() throws IOException
    {
        // The statement is written to resources/bundle/privacy/privacy.html relative to the
        // working directory, not inside temporaryFolder, because that is where the getter is
        // expected to read it from.
        privacyFileParent = new File("resources/bundle/privacy");
        privacyFileParent.mkdirs();
        privacyFile = new File(privacyFileParent, "privacy.html");
        privacyFile.createNewFile();

        String privacyStatement = "PrivacyStatement";
        BufferedWriter writer = new BufferedWriter(new FileWriter(privacyFile));
        writer.append(privacyStatement);
        writer.close();

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        // Passes only if the returned content equals the written text exactly.
        Assert.assertEquals(privacyStatement, cdapService.getAppPrivacyStatementContent());
    }

    @Ignore("Temporarily ignore to avoid 'Parallel execution timed out' in plugin UTs")
    @Test
    public void testObserveLoginLink()
    {
        // The branding push is stubbed to do nothing, so no real branding fetch runs when the link
        // arrives.
        new MockUp<PreLoginUtils>()
        {
            @Mock
            public void fetchBrandingAndPushToElectron()
            {
            }
        };

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        cdapService.start();
        // The link is parsed after start, so the call verified below has to come from the started
        // service reacting to the new link, not from start itself.
        ProvisioningParams.parseProvisioningLink("accessionlogin:login?cdapID=17176001&subscriber=5550100123");

        // A plain Verifications block requires at least one matching call.
        new Verifications()
        {
            {
                PreLoginUtils.fetchBrandingAndPushToElectron();
            }
        };
    }

    @Ignore("Temporarily ignore to avoid 'Parallel execution timed out' in plugin UTs")
    @Test
    public void testFetchAndSaveBrandingInfo_noProviderSaved() throws IOException
    {
        // Given
        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
        // HTTP returns brandingStream2 for brandingUrl and the zip entry yields brandingStream.
        // Both hold cdapBranding, so the saved values must be rev 7871 and eularev 1993.
        prepareZipFileContent(brandingStream);
        new Expectations()
        {
            {
                global.getString("net.java.dalvinix.communicator.plugin.cdap.URL"); result = "https://cdap.Url"; minTimes = 0;
                // A provider id is already saved and no link is parsed, so start alone should
                // fetch and save branding for cdapID, the id carried in brandingUrl.
                global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"); result = cdapID;
            }
        };
        CDAPServiceImpl cdapService = new CDAPServiceImpl();

        // When
        cdapService.start();

        // Then
        verifyBrandingDataSaved(7871, 1993, cdapID);
    }

    @Ignore("Temporarily ignore to avoid 'Parallel execution timed out' in plugin UTs")
    @Test
    public void testFetchAndSaveBrandingInfo_useSavedProvider() throws IOException
    {
        // Given
        String brandingUrl = "https://cdap.Url/poll?version=1&app=accdesktop&passkey=PASSKEY_PLACEHOLDER&cid=UUID&id=cdapID";
        // These locals shadow the fields; the expected URL here uses the poll endpoint instead of
        // the branding endpoint, since a provider and its branding are already saved.
        String cdapID =  "cdapID";
        InputStream brandingStream = new ByteArrayInputStream(cdapBranding.getBytes(StandardCharsets.UTF_8));
        InputStream brandingStream2 = new ByteArrayInputStream(cdapBranding.getBytes(StandardCharsets.UTF_8));

        // The poll URL gets a response on both HTTP routes, HttpUtils and DefaultHttpClient, each
        // from its own stream, so neither route finds its stream already read.
        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream);
        prepareBrandingResponse(brandingUrl, brandingStream2);

        new Expectations()
        {
            {
                global.getString("net.java.dalvinix.communicator.plugin.cdap.URL"); result = "https://cdap.Url"; minTimes = 0;
                global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"); result = cdapID;
                global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "0"); result = cdapID;
                // The saved version 7871 equals rev in the polled JSON, and the saved
                // BRANDING_INFO is the same text, so nothing newer is available.
                global.getInt("net.java.dalvinix.communicator.plugin.cdap.version_number", -1); result = 7871;
                global.getString("net.java.dalvinix.communicator.plugin.cdap.BRANDING_INFO"); result = cdapBranding;
                global.getString("net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME"); result = "provider";
            }
        };

        CDAPServiceImpl cdapService = new CDAPServiceImpl();

        // When
        cdapService.start();

        // Then
        String provUrl = "https://provisioning.example/pps";
        // times applies to the call recorded just before it. The provisioning, upgrade, version
        // and EULA writes are still expected at least once, but service_provider_id and
        // BRANDING_INFO must not be written again, since both are unchanged.
        new Verifications() {
            {
                global.setProperty("net.java.dalvinix.communicator.plugin.provisioning.URL_PREFIX", provUrl);
                global.setProperty("net.java.dalvinix.communicator.plugin.provisioning.URL", provUrl + "/accession/login?DirectoryNumber=${directorynumber}&Password=${password}&device=${device}&platform=AccessionDesktop&deviceOS=${deviceos}&computerID=${computerid}&ApplicationID=${applicationid}");
                global.setProperty("net.java.dalvinix.communicator.plugin.upgrade.OVERRIDE_LOCATION", null);
                global.setProperty("net.java.dalvinix.communicator.plugin.provisioning.OVERRIDE_CDAP_UPGRADE_URL", false);
                global.setProperty("net.java.dalvinix.communicator.plugin.cdap.version_number", 7871);
                global.setProperty("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", 1993);
                global.setProperty("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", cdapID);
                times = 0;
                global.setProperty("net.java.dalvinix.communicator.plugin.cdap.BRANDING_INFO", cdapBranding);
                times = 0;
            }
        };
    }

    @Ignore("Temporarily ignore to avoid 'Parallel execution timed out' in plugin UTs")
    @Test
    public void testFetchAndSaveBrandingInfo_providerSaved_forcePull() throws IOException, CDAPServiceProviderNotFoundException
    {
        // Given
        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
        // The provider list here is the empty array from setup.
        prepareProvidersResponse(providersUrl, providersStream);
        prepareZipFileContent(brandingStream);

        new Expectations()
        {
            {
                global.getString("net.java.dalvinix.communicator.plugin.cdap.URL"); result = "https://cdap.Url"; minTimes = 0;
                // "-1" means no provider is saved, so start has no provider to fetch for. The
                // explicit call with true must then fetch and save cdapID's branding, even though
                // the saved BRANDING_INFO is already this same JSON.
                global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"); result = "-1";
                global.getString("net.java.dalvinix.communicator.plugin.cdap.BRANDING_INFO"); result = cdapBranding;
            }
        };

        CDAPServiceImpl cdapService = new CDAPServiceImpl();

        // When
        cdapService.start();
        cdapService.fetchAndSaveBrandingInfo(cdapID, true);

        // Then
        verifyBrandingDataSaved(7871, 1993, cdapID);
    }

    @Ignore("Temporarily ignore to avoid 'Parallel execution timed out' in plugin UTs")
    @Test
    public void testFetchAndSaveBrandingInfo_providerSaved_updateAvailable() throws IOException, CDAPServiceProviderNotFoundException
    {
        // Given
        InputStream updatedBrandingStream = new ByteArrayInputStream(updatedCdapBranding.getBytes(StandardCharsets.UTF_8));

        // HTTP serves cdapBranding (rev 7871) while the zip entry holds updatedCdapBranding (rev
        // 7872). The check expects 7872 and 1994, so the saved values have to come from the zip
        // content.
        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
        prepareProvidersResponse(providersUrl, providersStream);
        prepareBrandingResponse(brandingUrl, brandingStream2);
        prepareZipFileContent(updatedBrandingStream);

        new Expectations()
        {
            {
                global.getString("net.java.dalvinix.communicator.plugin.cdap.URL"); result = "https://cdap.Url"; minTimes = 0;
                global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"); result = "-1";
                global.getString("net.java.dalvinix.communicator.plugin.cdap.BRANDING_INFO"); result = cdapBranding;
            }
        };

        CDAPServiceImpl cdapService = new CDAPServiceImpl();

        // When
        cdapService.start();
        // With false the fetch is not forced, so the expected save depends on the zip branding
        // differing from the saved BRANDING_INFO, which is the older cdapBranding.
        cdapService.fetchAndSaveBrandingInfo(cdapID, false);

        // Then
        verifyBrandingDataSaved(7872, 1994, cdapID);
    }

    @Ignore("Temporarily ignore to avoid 'Parallel execution timed out' in plugin UTs")
    @Test(expected = IOException.class)
    public void testFetchAndSaveBrandingInfo_fetchFailed() throws CDAPServiceProviderNotFoundException, IOException
    {
        // Given
        String cdapID = "cdapID";

        // Every HttpUtils connection throws, so no branding can be fetched. The test passes only
        // if an IOException escapes start or fetchAndSaveBrandingInfo.
        new MockUp<HttpUtils>()
        {
            @Mock
            public InputStream openConnectionToUrl(String url) throws IOException
            {
                throw new IOException();
            }
        };

        // The link check reports no mismatch and the application-id fetch does nothing, so a
        // failure can only come from the branding fetch.
        new MockUp<PreLoginUtils>()
        {
            @Mock
            public boolean loginLinkMismatchesSelectedProvider()
            {
                return false;
            }

            @Mock
            public void fetchApplicationID()
            {
            }
        };

        new Expectations()
        {
            {
                global.getString("net.java.dalvinix.communicator.plugin.cdap.URL"); result = "https://cdap.Url"; minTimes = 0;
                global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"); result = cdapID;
            }
        };

        CDAPServiceImpl cdapService = new CDAPServiceImpl();

        // When
        cdapService.start();
        cdapService.fetchAndSaveBrandingInfo(cdapID, false);

        // Then
        String provUrl = "https://provisioning.example/pps";
        new Verifications() {
            {
                global.setProperty("net.java.dalvinix.communicator.plugin.provisioning.URL_PREFIX", provUrl);
                times = 0;
            }
        };
    }

    @Ignore("Temporarily ignore to avoid 'Parallel execution timed out' in plugin UTs")
    @Test
    public void testCheckServiceProviderValid_showCDAPIdNotMatchingError()
    {
        // Given
        new Expectations()
        {
            {
                // Only the CDAP URL is recorded; this path needs no provider id and no HTTP
                // responses.
                global.getString("net.java.dalvinix.communicator.plugin.cdap.URL"); result = "https://cdap.Url"; minTimes = 0;
            }
        };

        // A mismatching link while logged out is the case in which start is expected to show the
        // error. The error method itself is stubbed to do nothing.
        new MockUp<PreLoginUtils>() {
            @Mock
            public boolean loginLinkMismatchesSelectedProvider()
            {
                return true;
            }

            @Mock
            public boolean isLoggedIn()
            {
                return false;
            }

            @Mock
            public void showCDAPIdNotMatchingError()
            {
            }
        };

        CDAPServiceImpl cdapService = new CDAPServiceImpl();

        // When
        cdapService.start();

        // Then
        new Verifications() {
            {
                PreLoginUtils.showCDAPIdNotMatchingError();
            }
        };
    }

    @Ignore("Temporarily ignore to avoid 'Parallel execution timed out' in plugin UTs")
    @Test
    public void testCheckServiceProviderValid_providerViaLink() throws IOException
    {
        // Given
        String brandingUrl = "https://cdap.Url/branding?version=1&app=accdesktop&passkey=PASSKEY_PLACEHOLDER&cid=UUID&id=17176001";
        // This local brandingUrl ends with id=17176001, the id in the link parsed below, so
        // branding is served only when the service takes its id from the link.
        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
        prepareProvidersResponse(providersUrl, providersStream);
        prepareZipFileContent(brandingStream);

        new Expectations()
        {
            {
                global.getString("net.java.dalvinix.communicator.plugin.cdap.URL"); result = "https://cdap.Url"; minTimes = 0;
            }
        };

        // The link is parsed before start and no saved service_provider_id is recorded, so the
        // link is the only source of the id; 17176001 must be saved as the provider.
        ProvisioningParams.parseProvisioningLink("accessionlogin:login?cdapID=17176001&subscriber=5550100123");

        CDAPServiceImpl cdapService = new CDAPServiceImpl();

        // When
        cdapService.start();

        // Then
        verifyBrandingDataSaved(7871, 1993, "17176001");
    }

    @Ignore("Temporarily ignore to avoid 'Parallel execution timed out' in plugin UTs")
    @Test
    public void testCheckServiceProviderValid_fetchFailed() throws IOException
    {
        // Given
        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
        prepareZipFileContent(brandingStream);

        // DesktopUtilActivator returns DummyResourceService and the WISPA mock, so building the
        // error dialog needs no real resources.
        new MockUp<DesktopUtilActivator>()
        {
            @Mock
            ResourceManagementService getResources()
            {
                return new DummyResourceService();
            }

            @Mock
            public WISPAService getWISPAService()
            {
                return wispaService;
            }
        };

        new Expectations()
        {
            {
                global.getString("net.java.dalvinix.communicator.plugin.cdap.URL"); result = "https://cdap.Url"; minTimes = 0;
                global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"); result = cdapID;
            }
        };

        new Expectations()
        {
            {
                // Records that reading brandingStream into a 2048-byte buffer at any offset and
                // length throws IOException, so reading the branding from the zip entry fails.
                brandingStream.read(new byte[2048], anyInt, anyInt); result = new IOException();
            }
        };

        CDAPServiceImpl cdapService = new CDAPServiceImpl();

        // When
        cdapService.start();

        // The failed read during start is expected to end in an ErrorDialog built with title
        // "Error", an empty message and FORCE_EXIT.
        new Verifications()
        {
            {
                new ErrorDialog("Error", "", ErrorDialog.OnDismiss.FORCE_EXIT);
            }
        };
    }

    @Ignore("Temporarily ignore to avoid 'Parallel execution timed out' in plugin UTs")
    @Test
    public void testGetServiceProviderIdIfProvidedViaLink() throws IOException
    {
        // Given
        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
        prepareZipFileContent(brandingStream);
        prepareProvidersResponse(providersUrl, providersStream);

        new Expectations()
        {
            {
                global.getString("net.java.dalvinix.communicator.plugin.cdap.URL"); result = "https://cdap.Url"; minTimes = 0;
                global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"); result = cdapID;
            }
        };

        // The link gives 17176001 while the saved id is cdapID. After getServiceProviders, the
        // link id is expected back, together with at least one CDAP_PROVISIONING_URI_MATCH event
        // carrying "Service provider identified" and "false".
        ProvisioningParams.parseProvisioningLink("accessionlogin:login?cdapID=17176001&subscriber=5550100123");

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        cdapService.start();

        // When
        cdapService.getServiceProviders();
        String serviceProviderIdIfProvidedViaLink = cdapService.getServiceProviderIdIfProvidedViaLink();

        // Then
        Assert.assertEquals("17176001", serviceProviderIdIfProvidedViaLink);
        new Verifications()
        {
            {
                analyticsService.onEvent(AnalyticsEventType.CDAP_PROVISIONING_URI_MATCH, new String[]{"Service provider identified", "false"});
            }
        };
    }


    @Ignore("Temporarily ignore to avoid 'Parallel execution timed out' in plugin UTs")
    @Test
    public void testGetServiceProviderIdIfProvidedViaLink_noLinkClicked() throws IOException
    {
        // Given
        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
        prepareZipFileContent(brandingStream);
        prepareProvidersResponse(providersUrl, providersStream);

        new Expectations()
        {
            {
                global.getString("net.java.dalvinix.communicator.plugin.cdap.URL"); result = "https://cdap.Url"; minTimes = 0;
                global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"); result = cdapID;
            }
        };

        // Same setup as the test above but without a link: the getter must return "-1", and times
        // = 0 below requires that the analytics event is never sent.
        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        cdapService.start();

        // When
        cdapService.getServiceProviders();
        String serviceProviderIdIfProvidedViaLink = cdapService.getServiceProviderIdIfProvidedViaLink();

        // Then
        Assert.assertEquals("-1", serviceProviderIdIfProvidedViaLink);
        new Verifications()
        {
            {
                analyticsService.onEvent(AnalyticsEventType.CDAP_PROVISIONING_URI_MATCH, new String[]{"Service provider identified", "false"}); times = 0;
            }
        };
    }


    @Ignore("Temporarily ignore to avoid 'Parallel execution timed out' in plugin UTs")
    @Test
    public void testGetBrandingLogo(@Mocked ImageIconFuture iconFuture, @Mocked BufferedImageFuture expectedBrandingLogo)
    {
        // Given
        new Expectations()
        {
            {
                // The logo comes from the 64x64 application logo resource; the image from the
                // mocked ImageIconFuture must be exactly what getBrandingLogo returns.
                resourceManagementService.getImage("service.gui.SIP_COMMUNICATOR_LOGO_64x64"); result = iconFuture;
                iconFuture.getImage(); result = expectedBrandingLogo;
            }
        };

        CDAPServiceImpl cdapService = new CDAPServiceImpl();

        // When
        BufferedImageFuture brandingLogo = cdapService.getBrandingLogo();

        // Then
        Assert.assertEquals(expectedBrandingLogo, brandingLogo);
    }

    @Ignore("Temporarily ignore to avoid 'Parallel execution timed out' in plugin UTs")
    @Test
    public void testGetServiceProviders() throws IOException
    {
        // Given
        String providers = "["
                + "\n"
                + "   {"
                + "\n"
                + "      \"id\":\"id1\","
                + "\n"
                + "      \"name\":{"
                + "\n"
                + "         \"default\":\"name1\""
                + "\n"
                + "      },"
                + "\n"
                + "      \"region\":\"region1\","
                + "\n"
                + "      \"hidden\":true"
                + "\n"
                + "   },"
                + "\n"
                + "   {"
                + "\n"
                + "      \"id\":\"id2\","
                + "\n"
                + "      \"name\":{"
                + "\n"
                + "         \"default\":\"name2\""
                + "\n"
                + "      },"
                + "\n"
                + "      \"region\":\"region2\","
                + "\n"
                + "      \"hidden\":false"
                + "\n"
                + "   }"
                + "\n"
                + "]";

        // Replaces setup's empty list before recording, so the providers response serves these two
        // entries.
        providersStream = new ByteArrayInputStream(providers.getBytes(StandardCharsets.UTF_8));
        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
        prepareZipFileContent(brandingStream);
        prepareProvidersResponse(providersUrl, providersStream);

        new Expectations()
        {
            {
                global.getString("net.java.dalvinix.communicator.plugin.cdap.URL"); result = "https://cdap.Url"; minTimes = 0;
                global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"); result = cdapID;
            }
        };

        // The returned map is expected to be keyed by each entry's name.default and to hold its
        // id, region and hidden flag; for example, name1 maps to id1, region1 and hidden true.
        ProvisioningParams.parseProvisioningLink("accessionlogin:login?cdapID=17176001&subscriber=5550100123");

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        cdapService.start();

        // When
        HashMap<String, ServiceProviderDetails> serviceProviders = cdapService.getServiceProviders();

        // Then
        Assert.assertEquals(serviceProviders.get("name1").getId(), "id1");
        // name1 has hidden true and is still present, so hidden providers are kept in the map and
        // not filtered out.
        Assert.assertEquals(serviceProviders.get("name1").getRegion(), "region1");
        Assert.assertTrue(serviceProviders.get("name1").isHidden());
        Assert.assertEquals(serviceProviders.get("name2").getId(), "id2");
        Assert.assertEquals(serviceProviders.get("name2").getRegion(), "region2");
        Assert.assertFalse(serviceProviders.get("name2").isHidden());
    }

    private void verifyBrandingDataSaved(int rev, int eulaRev, String cdapId)
    {
        // Then
        String provUrl = "https://provisioning.example/pps";
        new Verifications() {
            {
                global.setProperty("net.java.dalvinix.communicator.plugin.provisioning.URL_PREFIX", provUrl);
                global.setProperty("net.java.dalvinix.communicator.plugin.provisioning.URL", provUrl + "/accession/login?DirectoryNumber=${directorynumber}&Password=${password}&device=${device}&platform=AccessionDesktop&deviceOS=${deviceos}&computerID=${computerid}&ApplicationID=${applicationid}");
                global.setProperty("net.java.dalvinix.communicator.plugin.upgrade.OVERRIDE_LOCATION", null);
                global.setProperty("net.java.dalvinix.communicator.plugin.provisioning.OVERRIDE_CDAP_UPGRADE_URL", false);
                global.setProperty("net.java.dalvinix.communicator.plugin.cdap.version_number", rev);
                global.setProperty("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", eulaRev);
                global.setProperty("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", cdapId);
            }
        };
    }

    /**
     * Records the DefaultHttpClient route. Any new client is the mock, a HttpGet built with
     * exactly providersUrl is providersHttpGet, and executing it returns a response whose entity
     * content is the given stream; every step is optional.
     */
    private void prepareProvidersResponse(String providersUrl, InputStream providersStream) throws IOException
    {
        new Expectations() {
            {
                new DefaultHttpClient(); result = defaultHttpClient; minTimes = 0;
                new HttpGet(providersUrl); result = providersHttpGet; minTimes = 0;

                defaultHttpClient.execute(providersHttpGet); result = providersResponse; minTimes = 0;

                providersResponse.getEntity(); result = providersEntity; minTimes = 0;
                providersEntity.getContent(); result = providersStream; minTimes = 0;
            }
        };
    }

    /**
     * The same chain for the branding URL, returning the stream through brandingResponse. Because
     * HttpGet is matched by its URL argument, a test can record this chain and the provider chain
     * together.
     */
    private void prepareBrandingResponse(String brandingUrl, InputStream brandingStream) throws IOException
    {
        new Expectations() {
            {
                new DefaultHttpClient(); result = defaultHttpClient; minTimes = 0;
                new HttpGet(brandingUrl); result = brandingHttpGet; minTimes = 0;

                defaultHttpClient.execute(brandingHttpGet); result = brandingResponse; minTimes = 0;

                brandingResponse.getEntity(); result = brandingEntity; minTimes = 0;
                brandingEntity.getContent(); result = brandingStream; minTimes = 0;
            }
        };
    }

    /**
     * Any ZipFile opened on any File becomes the mock, and its entry named branding.txt yields the
     * given stream. These recordings have no minTimes = 0, so a test that calls this must actually
     * open the zip and read that entry, or JMockit fails it.
     */
    private void prepareZipFileContent(InputStream brandingStream) throws IOException
    {
        new Expectations() {
            {
                new ZipFile((File)any); result = zipFile;
                new ZipEntry("branding.txt"); result = zipEntry;
                zipFile.getInputStream(zipEntry); result = brandingStream;
            }
        };
    }

    /**
     * Static MockUps that stay active until the test ends. The link check reports no mismatch, and
     * the application-id fetch and the branding push do nothing. HttpUtils.openConnectionToUrl
     * returns the given stream only for a URL equal to brandingUrl and null for any other URL, the
     * provider list included.
     */
    private static void prepareMocksForFetchAndSaveBrandingInfo(String brandingUrl, InputStream brandingStream2)
    {
        new MockUp<PreLoginUtils>()
        {
            @Mock
            public boolean loginLinkMismatchesSelectedProvider()
            {
                return false;
            }

            @Mock
            public void fetchApplicationID()
            {
            }

            @Mock
            public void fetchBrandingAndPushToElectron()
            {
            }
        };

        new MockUp<HttpUtils>()
        {
            @Mock
            public InputStream openConnectionToUrl(String url)
            {
                // This is an exact string match, so a change in parameter order or encoding in the
                // requested URL makes this method return null.
                if (url.equals(brandingUrl))
                {
                    return brandingStream2;
                }
                return null;
            }
        };
    }
}
