/*
 * Tests for CDAPServiceImpl that replace activators, HTTP helpers, the HTTP client, zip classes
 * and image and language packs with Mockito static and construction mocks, so that start-up,
 * branding fetch, provider listing and resource extraction run with no network and no real
 * bundles. setup builds a home directory tree under a temporary folder and registers mocked
 * services. Each test primes the HTTP and zip responses it needs through the private helpers, then
 * calls start() or one public method and verifies what was written to the global scoped
 * configuration. tearDown closes every static and construction mock and resets ProvisioningParams,
 * because both persist beyond a single test.
 */
package net.java.dalvinix.communicator.plugin.cdap;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.java.dalvinix.communicator.impl.dns.DummyResourceService;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.PreLoginUtils;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.cdap.CDAPServiceProviderNotFoundException;
import net.java.dalvinix.communicator.service.cdap.ServiceProviderDetails;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.UtilActivator;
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
import org.jitsi.util.OSUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * The default MockitoJUnitRunner reports stubs that a test never uses as failures, which is why
 * stubs that only some tests reach are wrapped in lenient().
 */
@RunWith(MockitoJUnitRunner.class)
public class TestCDAPServiceImpl
{
    @Mock
    ConfigurationServiceImpl configurationService;
    @Mock
    ScopedConfigurationService global;
    @Mock
    ScopedConfigurationService user;
    @Mock
    ResourceManagementService resourceManagementService;
    @Mock
    WISPAService wispaService;
    @Mock
    CDAPService cdapService;
    @Mock
    AnalyticsService analyticsService;
    @Mock
    InsightsService insightsService;
    @Mock
    FileAccessService fileAccessService;
    /**
     * Replaced in setup by whichever instance the service under test constructs, through the
     * construction mock set up there.
     */
    @Mock
    CDAPImagePackImpl cdapImagePack;
    @Mock
    CDAPLanguagePackImpl cdapLanguagePack;
    /**
     * Overwritten with the constructed client once prepareProvidersResponse has installed its
     * construction mock.
     */
    @Mock
    DefaultHttpClient defaultHttpClient;
    /**
     * setup's HttpGet construction mock overwrites this with the most recently constructed
     * request.
     */
    @Mock
    HttpGet brandingHttpGet;
    @Mock
    CloseableHttpResponse brandingResponse;
    @Mock
    CloseableHttpResponse providersResponse;
    @Mock
    HttpEntity brandingEntity;
    @Mock
    HttpEntity providersEntity;
    /**
     * Used directly by testSkippingSubdirectoryInCdapZip, and overwritten by
     * prepareZipFileContent's construction mock once a ZipFile is built.
     */
    @Mock
    ZipFile zipFile;
    @Mock
    ZipEntry zipEntry;

    /**
     * Static mocks stay registered on the current thread until they are closed, so tearDown closes
     * each one.
     */
    MockedStatic<PreLoginUtils> preLoginUtilsMockedStatic;
    MockedStatic<CDAPActivator> cdapActivatorMockedStatic;
    MockedStatic<UtilActivator> utilActivatorMockedStatic;
    MockedStatic<HttpUtils> httpUtilsMockedStatic;
    /**
     * Construction mocks from here down are created only by some tests or helpers, so they stay
     * null otherwise and tearDown checks them before closing.
     */
    MockedConstruction<ZipFile> zipFileMockedConstruction;
    MockedConstruction<ZipEntry> zipEntryMockedConstruction;
    MockedConstruction<DefaultHttpClient> defaultHttpClientMockedConstruction;
    MockedConstruction<HttpGet> httpGetMockedConstruction;
    MockedConstruction<CDAPImagePackImpl> cDAPImagePackImplMockedConstruction;
    MockedConstruction<CDAPLanguagePackImpl> cDAPLanguagePackImplMockedConstruction;
    private MockedStatic<DesktopUtilActivator> desktopUtilActivatorMockedStatic;

    /**
     * Both directories sit under the temporary folder's APP_NAME home and are built by
     * makeDirectories.
     */
    File resourceDirectory;
    File cdapDirectory;
    ServiceMap serviceMap;
    /**
     * Created by Files.createTempFile rather than by the TemporaryFolder rule, so tearDown has to
     * delete it explicitly.
     */
    Path brandingZipPath;
    /**
     * The privacy file and its parent are created relative to the working directory, outside the
     * temporary folder, and are removed in tearDown.
     */
    private File privacyFile;
    private File privacyFileParent;

    /**
     * Returned by the stubbed getScHomeDirName, so the home directory is <temp root>/APP_NAME.
     */
    private static final String APP_DATA_DIRECTORY = "APP_NAME";
    private static final String LOG_DIRECTORY = "log";
    private static final String RESOURCE_DIR =
            "resources";
    private static final String CDAP_DIR = "cdap";

    private static final String CDAP_URL = "https://cdap.Url";
    /**
     * Branding JSON with rev 7871 and eularev 1993, the values verifyBrandingDataSaved expects;
     * its provisioning-default url becomes the provisioning URL prefix.
     */
    private String cdapBranding =
            "{\"app\":\"accdesktop\",\"rev\":7871,\"eularev\":1993,"
                    + "\"urls\":{\"provisioning-default\":{\"sig\":"
                    + "\"MCwCFCnT7hxAsjVdl1wlOqeCw92rdUQAhQQr1FViia9l7"
                    + "T0R0YmoXefh6QkRg==\",\"url\":"
                    + "\"https:\\/\\/provisioning.example"
                    +
                    "\\/pps\"}},\"hidden\":false,\"name\":{\"default\":\"Rich"
                    + "mond (External)\"},\"switches\":{\"dial-as-e164\":false"
                    +
                    "},\"options\":{\"accession-meeting-dial-in-info-2\":\"44 1"
                    + "234 123456 (Dummy UK from CDAP)\",\"my-option\":\"some "
                    +
                    "string\",\"my-option2\":\"some other string\",\"error-re"
                    + "port-max-errors\":\"5\",\"accession-meeting-vanity-url"
                    +
                    "\":\"https:\\/\\/dev-meetings.example\",\"accession-"
                    + "meetings-dial-in-info-1\":\"1 555 555 0100 (Real US fr"
                    +
                    "om CDAP)\"},\"id\":25176001,\"region\":\"us\"}";
    /**
     * Identical to cdapBranding except for rev 7872 and eularev 1994, so a test can tell which of
     * the two documents was applied.
     */
    private String updatedCdapBranding =
            "{\"app\":\"accdesktop\",\"rev\":7872,\"eularev\":1994,"
                    + "\"urls\":{\"provisioning-default\":{\"sig\":"
                    + "\"MCwCFCnT7hxAsjVdl1wlOqeCw92rdUQAhQQr1FViia9l7"
                    + "T0R0YmoXefh6QkRg==\",\"url\":"
                    + "\"https:\\/\\/provisioning.example"
                    +
                    "\\/pps\"}},\"hidden\":false,\"name\":{\"default\":\"Rich"
                    + "mond (External)\"},\"switches\":{\"dial-as-e164\":false"
                    +
                    "},\"options\":{\"accession-meeting-dial-in-info-2\":\"44 1"
                    + "234 123456 (Dummy UK from CDAP)\",\"my-option\":\"some "
                    +
                    "string\",\"my-option2\":\"some other string\",\"error-re"
                    + "port-max-errors\":\"5\",\"accession-meeting-vanity-url"
                    +
                    "\":\"https:\\/\\/dev-meetings.example\",\"accession-"
                    + "meetings-dial-in-info-1\":\"1 555 555 0100 (Real US fr"
                    +
                    "om CDAP)\"},\"id\":25176001,\"region\":\"us\"}";
    /**
     * Defaults to an empty JSON array, i.e. no service providers; testGetServiceProviders replaces
     * it.
     */
    InputStream providersStream;
    String brandingUrl;
    String cdapID;
    /**
     * Each ByteArrayInputStream can be read through only once, so the zip content and the HTTP
     * response get separate streams even where they hold the same JSON.
     */
    InputStream brandingStream;
    InputStream brandingStream2;
    /**
     * The value testGetBrandingLogo expects getBrandingLogo to return.
     */
    BufferedImageFuture bufferedImageFuture;

    /**
     * Gives every test a fresh root directory, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /**
     * Order matters here: serviceMap must be filled before PrepareCDAPActivator reads it, and the
     * scoped configuration mocks must be wired before global is stubbed.
     */
    @Before
    public void setup()
            throws IOException
    {
        initDependencies();

        ConfigurationServiceExpectations.recordForMockito(
                configurationService, global, user);

        // Creates an empty file; only its copy into the log directory is checked later.
        brandingZipPath = Files.createTempFile("cdap-branding", ".zip");

        // Builds APP_NAME with its log, resources, cdap and cdap/image subdirectories under the
        // temporary root.
        makeDirectories();

        utilActivatorMockedStatic = mockStatic(UtilActivator.class);
        utilActivatorMockedStatic.when(UtilActivator::getResources)
                .thenReturn(resourceManagementService);

        utilActivatorMockedStatic.when(UtilActivator::getConfigurationService)
                .thenReturn(configurationService);

        ImageIconFuture imageIconFuture = mock(ImageIconFuture.class);
        when(resourceManagementService.getImage("service.gui.SIP_COMMUNICATOR_LOGO_64x64"))
                .thenReturn(imageIconFuture);

        bufferedImageFuture = mock(BufferedImageFuture.class);
        when(imageIconFuture.getImage()).thenReturn(bufferedImageFuture);

        // Builds the CDAPActivator static mock from the six services registered in
        // initDependencies.
        cdapActivatorMockedStatic = PrepareCDAPActivator.
                prepareMocks(serviceMap);

        // With Runnable::run as the executor, subscribers receive published items on the calling
        // thread. A parseProvisioningLink call has therefore reached subscribers by the time it
        // returns, and tests can verify the effects straight away.
        ProvisioningParams.publisher =
                new SubmissionPublisher<>(Runnable::run,
                        Flow.defaultBufferSize());

        providersStream = new ByteArrayInputStream("[]"
                .getBytes(StandardCharsets.UTF_8));
        // Expected branding request: the base URL plus version, app, the placeholder passkey, cid
        // from the stubbed UUID and id. prepareMocksForFetchAndSaveBrandingInfo returns a stream
        // only for this exact string.
        brandingUrl =
                CDAP_URL + "/branding?version=1"
                        + "&app=accdesktop"
                        + "&passkey=CDAP_PASSKEY_PLACEHOLDER"
                        +
                        "&cid=UUID"
                        + "&id=cdapID";
        cdapID = "cdapID";
        brandingStream =
                new ByteArrayInputStream(
                        cdapBranding.getBytes(StandardCharsets.UTF_8));
        brandingStream2 = new ByteArrayInputStream(
                cdapBranding.getBytes(StandardCharsets.UTF_8));
        // Unstubbed static methods on these mocks do nothing and return default values such as
        // false or null, so each test stubs only the branches it drives.
        preLoginUtilsMockedStatic = mockStatic(PreLoginUtils.class);
        httpUtilsMockedStatic = mockStatic(HttpUtils.class);
        desktopUtilActivatorMockedStatic =
                mockStatic(DesktopUtilActivator.class);
        // Hands out the mock field, not the CDAPServiceImpl instance a test builds.
        desktopUtilActivatorMockedStatic.when(DesktopUtilActivator::getCdapService).thenReturn(cdapService);
        // Captures each constructed pack into its field so that tests could reach the instance the
        // service created.
        cDAPImagePackImplMockedConstruction = mockConstruction(CDAPImagePackImpl.class, (mock, context) -> {
            cdapImagePack = mock;
        });
        cDAPLanguagePackImplMockedConstruction = mockConstruction(CDAPLanguagePackImpl.class, (mock, context) -> {
            cdapLanguagePack = mock;
        });

        ImageIconFuture imageIconFuture2 = mock(ImageIconFuture.class);
        // Lenient because only some code paths request the branded logo.
        lenient().when(resourceManagementService.getImage("service.gui.BRANDED_LOGO_64x64"))
                .thenReturn(imageIconFuture2);

        lenient().when(ConfigurationUtils.getUuid()).thenReturn("UUID");

        // Together with the home directory name, this puts the home at <temp root>/APP_NAME, the
        // directory makeDirectories built, which is where testCopyingBrandingZipToLogDirectory
        // looks.
        lenient().when(global.getScHomeDirLocation())
                .thenReturn(temporaryFolder.getRoot().getAbsolutePath());

        lenient().when(global.getScHomeDirName())
                .thenReturn(APP_DATA_DIRECTORY);

        // By default no branding is stored; tests that need saved branding stub this key again
        // with cdapBranding.
        lenient().when(global.getString("net.java.dalvinix.communicator.plugin.cdap.BRANDING_INFO"))
                .thenReturn(null);

        lenient().when(fileAccessService.getPrivatePersistentDirectory(RESOURCE_DIR))
                .thenReturn(resourceDirectory);
        // Lenient default; most tests stub the same key again without lenient().
        lenient().when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);

        // Every HttpGet built during a test becomes a mock, and the field holds the last one
        // constructed.
        httpGetMockedConstruction = mockConstruction(HttpGet.class,
                (mock, context) -> {
                    brandingHttpGet = mock;
                });
    }

    /**
     * The privacy file is deleted before its parent because a directory must be empty before
     * FileUtils.delete can remove it.
     */
    @After
    public void tearDown()
            throws IOException
    {
        if(brandingZipPath != null) {
            FileUtils.delete(brandingZipPath.toFile());
        }
        if(privacyFile != null) {
            FileUtils.delete(privacyFile);
        }
        if(privacyFileParent != null) {
            FileUtils.delete(privacyFileParent);
        }
        // ProvisioningParams holds static state (the publisher and any parsed link), so it is
        // reset so that a link from one test cannot reach the next.
        ProvisioningParams.clear();
        // Registering a second static mock for the same class on a thread fails while the first is
        // still open, so every static mock must be closed before the next test's setup.
        cdapActivatorMockedStatic.close();
        preLoginUtilsMockedStatic.close();
        utilActivatorMockedStatic.close();
        httpUtilsMockedStatic.close();
        httpGetMockedConstruction.close();
        cDAPImagePackImplMockedConstruction.close();
        cDAPLanguagePackImplMockedConstruction.close();
        desktopUtilActivatorMockedStatic.close();

        // Present only when prepareProvidersResponse ran in this test.
        if(defaultHttpClientMockedConstruction != null) {
            defaultHttpClientMockedConstruction.close();
        }

        // Present only when prepareZipFileContent ran.
        if(zipFileMockedConstruction != null) {
            zipFileMockedConstruction.close();
        }

        if(zipEntryMockedConstruction != null) {
            zipEntryMockedConstruction.close();
        }
    }

    /**
     * mkdir creates a single level and returns false if the directory exists or its parent is
     * missing, so cdap has to be made before cdap/image; any failure aborts setup through
     * Assert.fail.
     */
    private void makeDirectories()
        throws IOException
    {
        File homeDir = temporaryFolder.newFolder(APP_DATA_DIRECTORY);

        File logDir = new File(homeDir, LOG_DIRECTORY);
        if(!logDir.mkdir()) {
            Assert.fail("Couldn't make directory " + logDir);
        }

        resourceDirectory = new File(homeDir, RESOURCE_DIR);
        if(!resourceDirectory.mkdir()) {
            Assert.fail("Couldn't make directory " + resourceDirectory);
        }

        cdapDirectory = new File(homeDir, CDAP_DIR);
        if(!cdapDirectory.mkdir()) {
            Assert.fail("Couldn't make directory " + cdapDirectory);
        }

        File cdapImageDirectory = new File(homeDir,
                CDAP_DIR + File.separator +
                        "image");
        if(!cdapImageDirectory.mkdir()) {
            Assert.fail("Couldn't make directory " + cdapImageDirectory);
        }
    }

    /**
     * Holds exactly the six mocked services that the CDAPActivator mock is prepared from.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(analyticsService);
        serviceMap.put(fileAccessService);
        serviceMap.put(wispaService);
        serviceMap.put(insightsService);
    }

    /**
     * The archive lists a file, a directory entry "image/" and a file inside that directory. The
     * test requires that both files are opened for reading; the directory entry's stream is never
     * stubbed.
     */
    @Test
    public void testSkippingSubdirectoryInCdapZip()
            throws IOException
    {
        ZipEntry subdirectoryEntry = mock(ZipEntry.class);
        ZipEntry imageEntry = mock(ZipEntry.class);

        // Order of the entries: branding.txt, then image/, then image/logo.png, the same order a
        // real archive would list them.
        List<ZipEntry> zipSet = new ArrayList<>();
        zipSet.add(zipEntry);
        zipSet.add(subdirectoryEntry);
        zipSet.add(imageEntry);

        Enumeration<ZipEntry> zipFiles = Collections.<ZipEntry>enumeration(zipSet);

        // Each file entry's name is looked up as "cdap/" plus the entry name. For example,
        // "image/logo.png" resolves to image.png inside resourceDirectory.
        String cdapDir = "cdap/";
        doReturn(zipFiles).when(zipFile).entries();
        when(zipEntry.getName()).thenReturn("branding.txt");
        when(zipEntry.isDirectory()).thenReturn(false);
        when(fileAccessService.getPrivatePersistentFile(cdapDir + "branding.txt"))
                .thenReturn(new File(resourceDirectory.getAbsolutePath() +
                        File.separator + "branding.txt"));
        when(fileAccessService.getPrivatePersistentFile(cdapDir + "image/logo.png"))
                .thenReturn(new File(resourceDirectory.getAbsolutePath() +
                        File.separator + "image.png"));
        // doReturn stubs the "cdap/" directory lookup without calling the real method.
        doReturn(resourceDirectory).when(fileAccessService).getPrivatePersistentFile(cdapDir);
        verify(fileAccessService, never()).getPrivatePersistentFile(cdapDir);
        when(subdirectoryEntry.getName()).thenReturn("image/");
        when(subdirectoryEntry.isDirectory()).thenReturn(true);
        when(imageEntry.getName()).thenReturn("image/logo.png");
        when(imageEntry.isDirectory()).thenReturn(false);
        when(zipFile.getInputStream(zipEntry)).thenReturn(new ByteArrayInputStream(
                "blah".getBytes(StandardCharsets.UTF_8)));
        when(zipFile.getInputStream(imageEntry)).thenReturn(new ByteArrayInputStream(
                "blahblah".getBytes(StandardCharsets.UTF_8)));

        // Each getInputStream verify below defaults to exactly one call, so each file entry must
        // be read once.
        CDAPServiceImpl.storeResources(zipFile, RESOURCE_DIR,
                new HashMap<>(), true);
        verify(zipFile).getInputStream(zipEntry);
        verify(zipFile).getInputStream(imageEntry);
    }
    /**
     * The temporary file name carries a random suffix from createTempFile, yet the copy is
     * expected under the fixed name cdap-branding.zip in <temp root>/APP_NAME/log.
     */
    @Test
    public void testCopyingBrandingZipToLogDirectory()
    {
        CDAPServiceImpl.copyBrandingToLogDirectory(brandingZipPath.toFile());
        String expectedOutput =
                temporaryFolder.getRoot().getAbsolutePath() + File.separator
                        + APP_DATA_DIRECTORY + File.separator + LOG_DIRECTORY
                        + File.separator + "cdap-branding.zip";
        File cdapZip =
                new File(
                        expectedOutput);

        Assert.assertTrue(cdapZip.exists());
    }

    /**
     * The privacy file is placed where the test expects the service to look:
     * resources/bundle/privacy on macOS and resources/privacy elsewhere, both relative to the
     * working directory.
     */
    @Test
    public void testFetchAppPrivacyStatement()
            throws IOException
    {
        if (OSUtils.isMac()) {
            privacyFileParent = new File("resources/bundle/privacy");
        } else {
            privacyFileParent = new File("resources/privacy");
        }
        // mkdirs also creates the missing intermediate directories, such as resources/bundle on
        // macOS.
        privacyFileParent.mkdirs();
        privacyFile =
                new File(privacyFileParent.getPath() + "/privacy.html");
        privacyFile.createNewFile();
        String privacyStatement = "PrivacyStatement";
        BufferedWriter
                writer =
                new BufferedWriter(new FileWriter(privacyFile));
        writer.append(privacyStatement);
        // Closing flushes the buffered text to disk before the service reads it back.
        writer.close();

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        Assert.assertEquals(privacyStatement, cdapService
                .getAppPrivacyStatementContent());
    }

    /**
     * The link is published only after start(), and the test requires that the published link
     * leads to a call to PreLoginUtils.fetchBrandingAndPushToElectron.
     */
    @Test
    public void testObserveLoginLink()
            throws IOException
    {
        prepareProvidersResponse(providersStream);

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        cdapService.start();

        // The link carries cdapID 17176001 and a subscriber number.
        ProvisioningParams.parseProvisioningLink(
                "accessionlogin:login?cdapID=17176001&subscriber=5555550100");
        preLoginUtilsMockedStatic.verify(
                () -> PreLoginUtils.fetchBrandingAndPushToElectron());
    }

    /**
     * The stored provider id returns "cdapID", so the request matches brandingUrl; the values then
     * expected are rev 7871 and eularev 1993 from cdapBranding.
     */
    @Test
    public void testFetchAndSaveBrandingInfo_noProviderSaved()
    {
        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
        prepareZipFileContent(brandingStream);

        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
        when(global.getString(
                "net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1")).thenReturn(cdapID);

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        cdapService.start();

        verifyBrandingDataSaved(7871, 1993, cdapID);
    }

    /**
     * The stored branding's rev 7871 equals the stored version_number. The test requires the
     * provisioning settings to be written from that branding while the provider id and
     * BRANDING_INFO are never written again.
     */
    @Test
    public void testFetchAndSaveBrandingInfo_useSavedProvider()
            throws IOException
    {
        // Shadows the field and uses the /poll path instead of /branding.
        String brandingUrl =
                CDAP_URL + "/poll?version=1&app=accdesktop&"
                        +
                        "passkey=CDAP_PASSKEY_PLACEHOLDER&" +
                        "cid=UUID&id=cdapID";
        String cdapID = "cdapID";
        InputStream
                brandingStream =
                new ByteArrayInputStream(
                        cdapBranding.getBytes(StandardCharsets.UTF_8));
        InputStream
                brandingStream2 =
                new ByteArrayInputStream(
                        cdapBranding.getBytes(StandardCharsets.UTF_8));
        // The local streams are passed the other way round from the fields: brandingStream serves
        // the HTTP fetch and brandingStream2 the branding response.
        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream);
        prepareBrandingResponse(brandingStream2);

        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
        when(global.getString(
                "net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1")).thenReturn(cdapID);

        // The provider id is stubbed for both the "-1" and the "0" default, so a lookup with
        // either default returns "cdapID".
        when(global.getString(
                "net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "0")).thenReturn(cdapID);
        when(global.getInt("net.java.dalvinix.communicator.plugin.cdap.version_number", -1)).thenReturn(7871);
        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.BRANDING_INFO")).thenReturn(cdapBranding);
        when(global.getString("net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME"))
                .thenReturn("provider");

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        cdapService.start();

        // The branding JSON holds "https:\/\/provisioning.example\/pps"; with the escaped slashes
        // decoded this becomes the prefix expected here.
        String provUrl = "https://provisioning" +
                ".example/pps";

        verify(global).setProperty(
                "net.java.dalvinix.communicator.plugin.provisioning.URL_PREFIX",
                provUrl);
        // The full provisioning URL is the prefix followed by a fixed login path whose ${...}
        // placeholders are left unfilled.
        verify(global).setProperty(
                "net.java.dalvinix.communicator.plugin.provisioning.URL",
                provUrl +
                        "/accession/login?DirectoryNumber=${directorynumber}&Password=${password}"
                        +
                        "&device=${device}&platform=AccessionDesktop&deviceOS=${deviceos}"
                        +
                        "&computerID=${computerid}&ApplicationID=${applicationid}");
        verify(global).setProperty("net.java.dalvinix.communicator.plugin.upgrade.OVERRIDE_LOCATION", null);
        verify(global).setProperty(
                "net.java.dalvinix.communicator.plugin.provisioning.OVERRIDE_CDAP_UPGRADE_URL",
                false);
        verify(global).setProperty(
                "net.java.dalvinix.communicator.plugin.cdap.version_number", 7871);
        verify(global).setProperty("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", 1993);

        verify(global, never()).setProperty(
                "net.java.dalvinix.communicator.plugin.cdap.service_provider_id", cdapID);
        verify(global, never()).setProperty(
                "net.java.dalvinix.communicator.plugin.cdap.BRANDING_INFO", cdapBranding);
    }

    /**
     * No provider id is stored ("-1"), but branding is; calling with true after start() must still
     * save rev 7871 and eularev 1993 for cdapID.
     */
    @Test
    public void testFetchAndSaveBrandingInfo_providerSaved_forcePull()
            throws IOException, CDAPServiceProviderNotFoundException
    {
        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
        prepareProvidersResponse(providersStream);
        prepareZipFileContent(brandingStream);

        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
        when(global.getString(
                "net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1")).thenReturn("-1");
        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.BRANDING_INFO")).thenReturn(
                cdapBranding);

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        cdapService.start();
        cdapService.fetchAndSaveBrandingInfo(cdapID, true);

        verifyBrandingDataSaved(7871, 1993, cdapID);
    }

    /**
     * The HTTP stream carries rev 7871 while every zip entry yields updatedCdapBranding. The
     * expected 7872 and 1994 therefore have to come from the zip content.
     */
    @Test
    public void testFetchAndSaveBrandingInfo_providerSaved_updateAvailable()
            throws IOException, CDAPServiceProviderNotFoundException
    {
        InputStream
                updatedBrandingStream =
                new ByteArrayInputStream(
                        updatedCdapBranding.getBytes(StandardCharsets.UTF_8));
        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
        prepareProvidersResponse(providersStream);
        prepareBrandingResponse(brandingStream2);
        prepareZipFileContent(updatedBrandingStream);

        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1")).thenReturn(
                "-1");
        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.BRANDING_INFO")).thenReturn(
                cdapBranding);

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        cdapService.start();
        cdapService.fetchAndSaveBrandingInfo(cdapID, false);

        verifyBrandingDataSaved(7872, 1994, cdapID);
    }

    /**
     * Every URL open throws, and the IOException must leave fetchAndSaveBrandingInfo.
     */
    @Test(expected = IOException.class)
    public void testFetchAndSaveBrandingInfo_fetchFailed()
            throws CDAPServiceProviderNotFoundException, IOException
    {
        String cdapID = "cdapID";

        httpUtilsMockedStatic.when(
                        () -> HttpUtils.openConnectionToUrl(anyString()))
                .thenThrow(new IOException());
        preLoginUtilsMockedStatic.when(
                PreLoginUtils::loginLinkMismatchesSelectedProvider).thenReturn(false);

        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
        when(global.getString(
                "net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1")).thenReturn(cdapID);

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        cdapService.start();
        // The finally block runs its verify before the exception reaches JUnit; if that verify
        // fails, its error replaces the expected IOException and the test fails.
        try {
            cdapService.fetchAndSaveBrandingInfo(cdapID, false);
        } finally {
            String provUrl = "https://provisioning" +
                    ".example/pps";

            verify(global, never()).setProperty(
                    "net.java.dalvinix.communicator.plugin.provisioning.URL_PREFIX",
                    provUrl);
        }
    }

    /**
     * A link that mismatches the selected provider while the user is logged out must lead start()
     * to show the CDAP id mismatch error.
     */
    @Test
    public void testCheckServiceProviderValid_showCDAPIdNotMatchingError()
    {
        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);

        preLoginUtilsMockedStatic.when(PreLoginUtils::loginLinkMismatchesSelectedProvider).
                thenReturn(true);
        preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedIn)
                .thenReturn(false);

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        cdapService.start();

        preLoginUtilsMockedStatic.verify(
                PreLoginUtils::showCDAPIdNotMatchingError);
    }

    /**
     * The link is parsed before start() here, so the branding request is expected to use id
     * 17176001 from the link and to save that id.
     */
    @Test
    public void testCheckServiceProviderValid_providerViaLink() throws IOException
    {
        String brandingUrl =
                CDAP_URL + "/branding?version=1" +
                        "&app=accdesktop" +
                        "&passkey=CDAP_PASSKEY_PLACEHOLDER" +
                        "&cid=UUID&id=17176001";

        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
        prepareProvidersResponse(providersStream);
        prepareZipFileContent(brandingStream);

        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);

        ProvisioningParams.parseProvisioningLink(
                "accessionlogin:login?cdapID=17176001&subscriber=5555550100");

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        cdapService.start();

        verifyBrandingDataSaved(7871, 1993, "17176001");
    }

    /**
     * The provider list cannot be read because every bulk read of the stream throws. With no
     * stored provider ("-1"), start() must construct exactly one ErrorDialog.
     */
    @Test
    public void testCheckServiceProviderValid_fetchFailed() throws IOException
    {
        InputStream streamMock = mock(InputStream.class);
        prepareProvidersResponse(streamMock);
        prepareZipFileContent(brandingStream);

        preLoginUtilsMockedStatic.when(PreLoginUtils::loginLinkMismatchesSelectedProvider)
                .thenAnswer(invocationOnMock -> false);

        // Stubs DesktopUtilActivator to supply a resource service and the WISPA mock on the error
        // path.
        desktopUtilActivatorMockedStatic.when(DesktopUtilActivator::getResources).thenReturn(new DummyResourceService());
        desktopUtilActivatorMockedStatic.when(DesktopUtilActivator::getWISPAService).thenReturn(wispaService);

        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
        when(global.getString(
                "net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1")).thenReturn("-1");
        when(streamMock.read(any(byte[].class), anyInt(), anyInt())).thenThrow(new IOException());

        // The try-with-resources scope confines the ErrorDialog construction mock to this block
        // and closes it even if the assertion fails.
        try (MockedConstruction<ErrorDialog> errorDialogMockedConstruction
                     = mockConstruction(ErrorDialog.class,
                withSettings().useConstructor("Error", "", ErrorDialog.OnDismiss.FORCE_EXIT))) {

            CDAPServiceImpl cdapService = new CDAPServiceImpl();
            cdapService.start();

            Assert.assertEquals(1, errorDialogMockedConstruction.constructed().size());
        }
    }

    /**
     * With link id 17176001 and stored id "cdapID", the link's id must win; the test also requires
     * one analytics event with the values shown.
     */
    @Test
    public void testGetServiceProviderIdIfProvidedViaLink() throws IOException
    {
        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
        prepareZipFileContent(brandingStream);
        prepareProvidersResponse(providersStream);

        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1")).thenReturn(cdapID);

        ProvisioningParams.parseProvisioningLink(
                "accessionlogin:login?cdapID=17176001&subscriber=5555550100");

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        cdapService.start();
        cdapService.getServiceProviders();

        String serviceProviderIdIfProvidedViaLink = cdapService.getServiceProviderIdIfProvidedViaLink();
        Assert.assertEquals("17176001", serviceProviderIdIfProvidedViaLink);

        verify(analyticsService).onEvent(AnalyticsEventType.CDAP_PROVISIONING_URI_MATCH,
                "Service provider identified", "false");
    }

    /**
     * Without a parsed link the method must return the "-1" sentinel, even though a provider id is
     * stored, and the analytics event must not fire.
     */
    @Test
    public void testGetServiceProviderIdIfProvidedViaLink_noLinkClicked() throws IOException
    {
        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
        prepareZipFileContent(brandingStream);
        prepareProvidersResponse(providersStream);

        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1")).thenReturn(cdapID);

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        cdapService.start();
        cdapService.getServiceProviders();

        String serviceProviderIdIfProvidedViaLink = cdapService.getServiceProviderIdIfProvidedViaLink();
        Assert.assertEquals("-1", serviceProviderIdIfProvidedViaLink);

        verify(analyticsService, never()).onEvent(AnalyticsEventType.CDAP_PROVISIONING_URI_MATCH,
                "Service provider identified", "false");
    }

    /**
     * No start() call is needed. The expected value comes from setup's chain: the 64x64 logo key,
     * then getImage on the returned ImageIconFuture.
     */
    @Test
    public void testGetBrandingLogo()
    {
        CDAPServiceImpl cdapService = new CDAPServiceImpl();

        BufferedImageFuture brandingLogo = cdapService.getBrandingLogo();
        assertEquals(bufferedImageFuture, brandingLogo);
    }

    /**
     * The map is expected to be keyed by each provider's default name. For example, "name1" maps
     * to id "id1", region "region1" and hidden true.
     */
    @Test
    public void testGetServiceProviders() throws IOException {
        String providers =
                "[\n" +
                "   {\n" +
                "      \"id\":\"id1\",\n" +
                "      \"name\":{\n" +
                "         \"default\":\"name1\"\n" +
                "      },\n" +
                "      \"region\":\"region1\",\n" +
                "      \"hidden\":true\n" +
                "   },\n" +
                "   {\n" +
                "      \"id\":\"id2\",\n" +
                "      \"name\":{\n" +
                "         \"default\":\"name2\"\n" +
                "      },\n" +
                "      \"region\":\"region2\",\n" +
                "      \"hidden\":false\n" +
                "   }\n" +
                "]";
        // Replaces the field's "[]" stream before it is handed to prepareProvidersResponse.
        providersStream =
                new ByteArrayInputStream(providers.getBytes(StandardCharsets.UTF_8));

        prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
        prepareZipFileContent(brandingStream);
        prepareProvidersResponse(providersStream);

        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
        when(global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1")).thenReturn(cdapID);

        ProvisioningParams.parseProvisioningLink(
                "accessionlogin:login?cdapID=17176001&subscriber=5555550100");

        CDAPServiceImpl cdapService = new CDAPServiceImpl();
        cdapService.start();

        HashMap<String, ServiceProviderDetails> serviceProviders =
                cdapService.getServiceProviders();
        assertEquals("id1", serviceProviders.get("name1").getId());
        assertEquals("region1", serviceProviders.get("name1").getRegion());
        assertTrue(serviceProviders.get("name1").isHidden());
        assertEquals("id2", serviceProviders.get("name2").getId());
        assertEquals("region2", serviceProviders.get("name2").getRegion());
        assertFalse(serviceProviders.get("name2").isHidden());
    }

    /**
     * verify with no count means exactly once, so each of these seven writes must happen a single
     * time. The two override settings are always expected to be reset to null and false.
     */
    private void verifyBrandingDataSaved(int rev, int eulaRev, String cdapId)
    {
        String provUrl = "https://provisioning" +
                ".example/pps";
        verify(global).setProperty(
                "net.java.dalvinix.communicator.plugin.provisioning.URL_PREFIX",
                provUrl);
        verify(global).setProperty(
                "net.java.dalvinix.communicator.plugin.provisioning.URL",
                provUrl +
                        "/accession/login?DirectoryNumber=${directorynumber}&Password=${password}"
                        +
                        "&device=${device}&platform=AccessionDesktop&deviceOS=${deviceos}"
                        +
                        "&computerID=${computerid}&ApplicationID=${applicationid}");
        verify(global).setProperty("net.java.dalvinix.communicator.plugin.upgrade.OVERRIDE_LOCATION", null);
        verify(global).setProperty(
                "net.java.dalvinix.communicator.plugin.provisioning.OVERRIDE_CDAP_UPGRADE_URL",
                false);
        verify(global).setProperty(
                "net.java.dalvinix.communicator.plugin.cdap.version_number", rev);
        verify(global).setProperty("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", eulaRev);

        verify(global).setProperty("net.java.dalvinix.communicator.plugin.cdap.service_provider_id",
                cdapId);
    }

    /**
     * Every DefaultHttpClient the service constructs answers any HttpGet with providersResponse,
     * whose entity yields the given stream. The execute stub is lenient because a client may be
     * built without running a request; the entity stubs are strict, so the response has to be
     * read.
     */
    private void prepareProvidersResponse(InputStream providersStream)
            throws IOException
    {
        // Calling this helper twice in one test would register a second construction mock for the
        // same class, and each test calls it at most once.
        defaultHttpClientMockedConstruction =
                mockConstruction(DefaultHttpClient.class, (mock, context) -> {
                    defaultHttpClient = mock;
                    lenient().when(
                            defaultHttpClient.execute(any(HttpGet.class)))
                            .thenReturn(providersResponse);
                });
        when(providersResponse.getEntity()).thenReturn(providersEntity);
        when(providersEntity.getContent()).thenReturn(providersStream);
    }

    /**
     * Stubs the client and request mocks that the fields hold at the moment of the call;
     * construction mocks built later are separate instances.
     */
    private void prepareBrandingResponse(InputStream brandingStream)
            throws IOException
    {
        lenient().when(defaultHttpClient.execute(brandingHttpGet))
                .thenReturn(brandingResponse);
        lenient().when(brandingResponse.getEntity()).thenReturn(brandingEntity);
        lenient().when(brandingEntity.getContent()).thenReturn(brandingStream);
    }

    /**
     * Each constructed ZipFile returns the same stream for every entry, and each ZipEntry is built
     * through its constructor with the name "branding.txt".
     */
    private void prepareZipFileContent(InputStream brandingStream)
    {
        zipFileMockedConstruction =
                mockConstruction(ZipFile.class, (mock, context) -> {
                    zipFile = mock;
                    when(zipFile.getInputStream(any(ZipEntry.class)))
                            .thenReturn(brandingStream);
                });
        zipEntryMockedConstruction =
                mockConstruction(ZipEntry.class,
                        withSettings().useConstructor("branding.txt"),
                        (mock, context) -> {
                            zipEntry = mock;
                        });
    }

    /**
     * The URL-open stub returns the branding stream only for an exact match and null for any other
     * URL. For example, with the /poll URL from the saved-provider test, a /branding request
     * returns null.
     */
    private void prepareMocksForFetchAndSaveBrandingInfo(String brandingUrl,
                                                         InputStream brandingStream2)
    {
        preLoginUtilsMockedStatic.when(PreLoginUtils::loginLinkMismatchesSelectedProvider).
                thenAnswer(invocationOnMock -> false);
        httpUtilsMockedStatic.when(
                        () -> HttpUtils.openConnectionToUrl(anyString()))
                .thenAnswer(invocationOnMock -> {
                    Object argument = invocationOnMock.getArgument(0);
                    if (argument.equals(brandingUrl)) {
                        return brandingStream2;
                    }
                    return null;
                });
    }
}
