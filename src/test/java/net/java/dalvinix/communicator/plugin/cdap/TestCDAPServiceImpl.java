/*
 * Exercises CDAPServiceImpl, which fetches service providers and branding from the configured CDAP
 * URL, unpacks branding zips into private storage, and writes provisioning settings to the global
 * configuration. Each test uses mocks built in setup: static mocks for the activators,
 * PreLoginUtils and HttpUtils, and construction mocks that copy each newly built HttpGet, image
 * pack and language pack into a field. The prepare helpers add per-test construction mocks for
 * DefaultHttpClient, ZipFile and ZipEntry. They must run before the service is constructed and
 * started, because a construction mock only replaces objects built while it is open. tearDown
 * closes every static and construction mock.
 */
package net.java.dalvinix.communicator.plugin.cdap;

import static net.java.dalvinix.communicator.plugin.cdap.CDAPServiceImpl.copyBrandingToLogDirectory;
import static net.java.dalvinix.communicator.plugin.cdap.CDAPServiceImpl.storeResources;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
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
   * Starts as an extension-made mock, but setup's construction callback overwrites it with
   * whatever CDAPImagePackImpl the code under test builds.
   */
  @Mock
  CDAPImagePackImpl cdapImagePack;
  @Mock
  CDAPLanguagePackImpl cdapLanguagePack;
  /**
   * Overwritten by the DefaultHttpClient construction callback in prepareProvidersResponse, but
   * only once the service actually builds a client.
   */
  @Mock
  DefaultHttpClient defaultHttpClient;
  /**
   * Overwritten with each HttpGet the code under test builds, through the construction mock
   * registered at the end of setup.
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
  @Mock
  ZipFile zipFile;
  @Mock
  ZipEntry zipEntry;
  /**
   * Each of these handles is thread-bound while open. Another mockStatic or mockConstruction for
   * the same class on this thread fails until the handle is closed, so tearDown closes them all.
   */
  MockedStatic<PreLoginUtils> preLoginUtilsMockedStatic;
  MockedStatic<CDAPActivator> cdapActivatorMockedStatic;
  MockedStatic<UtilActivator> utilActivatorMockedStatic;
  MockedStatic<HttpUtils> httpUtilsMockedStatic;
  MockedConstruction<ZipFile> zipFileMockedConstruction;
  MockedConstruction<ZipEntry> zipEntryMockedConstruction;
  MockedConstruction<DefaultHttpClient> defaultHttpClientMockedConstruction;
  MockedConstruction<HttpGet> httpGetMockedConstruction;
  MockedConstruction<CDAPImagePackImpl> cDAPImagePackImplMockedConstruction;
  MockedConstruction<CDAPLanguagePackImpl> cDAPLanguagePackImplMockedConstruction;

  private MockedStatic<DesktopUtilActivator> desktopUtilActivatorMockedStatic;

  /**
   * Both directories are created under temporaryFolder/APP_NAME by makeDirectories, which sets
   * these fields.
   */
  File resourceDirectory;
  File cdapDirectory;

  ServiceMap serviceMap;

  /**
   * Reassigned in setup to a real temp file, so copyBrandingToLogDirectory is given an existing
   * zip file to copy.
   */
  @TempDir
  Path brandingZipPath;
  @TempDir
  private File privacyFile;
  @TempDir
  private File privacyFileParent;

  /**
   * Returned as the home directory name, so the home directory is temporaryFolder/APP_NAME, both
   * here and in the code under test.
   */
  private static final String APP_DATA_DIRECTORY = "APP_NAME";
  private static final String LOG_DIRECTORY = "log";
  private static final String RESOURCE_DIR = "resources";
  private static final String CDAP_DIR = "cdap";
  /**
   * Base URL stubbed for the CDAP URL property. The branding URLs the tests expect all begin with
   * it.
   */
  private static final String CDAP_URL = "https://cdap.Url";
  /**
   * Stored branding JSON with rev 7871 and eularev 1993, which verifyBrandingDataSaved expects to
   * be written as version_number and EXTRA_EULA_VER. Its provisioning-default url, once JSON
   * unescaping turns "\/" into "/", is the provUrl the tests check.
   */
  private String cdapBranding =
          "{\"app\":\"accdesktop\",\"rev\":7871,\"eularev\":1993,\"urls\":{\"provisioning-default\":{\"sig\":\"MCwCFCnT7hxAsjVdl1wlOqeCw92rdUQAhQQr1FViia9l7T0R0YmoXefh6QkRg==\",\"url\":\"https:\\/\\/pps-host.example\\/pps\"}},\"hidden\":false,\"name\":{\"default\":\"Richmond (External)\"},\"switches\":{\"dial-as-e164\":false},\"options\":{\"accession-meeting-dial-in-info-2\":\"44 1234 123456 (Dummy UK from CDAP)\",\"my-option\":\"some string\",\"my-option2\":\"some other string\",\"error-report-max-errors\":\"5\",\"accession-meeting-vanity-url\":\"https:\\/\\/meetings.example\",\"accession-meetings-dial-in-info-1\":\"1 555 010 0199 (Real US from CDAP)\"},\"id\":25176001,\"region\":\"us\"}";
  /**
   * Same branding but with rev 7872 and eularev 1994. The update test uses it as fetched content
   * newer than the stored 7871.
   */
  private String updatedCdapBranding =
    "{\"app\":\"accdesktop\",\"rev\":7872,\"eularev\":1994,\"urls\":{\"provisioning-default\":{\"sig\":\"MCwCFCnT7hxAsjVdl1wlOqeCw92rdUQAhQQr1FViia9l7T0R0YmoXefh6QkRg==\",\"url\":\"https:\\/\\/pps-host.example\\/pps\"}},\"hidden\":false,\"name\":{\"default\":\"Richmond (External)\"},\"switches\":{\"dial-as-e164\":false},\"options\":{\"accession-meeting-dial-in-info-2\":\"44 1234 123456 (Dummy UK from CDAP)\",\"my-option\":\"some string\",\"my-option2\":\"some other string\",\"error-report-max-errors\":\"5\",\"accession-meeting-vanity-url\":\"https:\\/\\/meetings.example\",\"accession-meetings-dial-in-info-1\":\"1 555 010 0199 (Real US from CDAP)\"},\"id\":25176001,\"region\":\"us\"}";

  /**
   * Fresh per test and read once each: a ByteArrayInputStream is consumed by reading, so content
   * needed twice lives in two separate streams.
   */
  InputStream providersStream;
  String brandingUrl;
  String cdapID;
  InputStream brandingStream;
  InputStream brandingStream2;
  BufferedImageFuture bufferedImageFuture;


  /**
   * JUnit supplies a new empty directory for each test. It serves as the home directory location.
   */
  @TempDir
  public Path temporaryFolder;

  @BeforeEach
  public void setup()
    throws IOException
  {
    // Fills serviceMap before PrepareCDAPActivator.prepareMocks receives it further down.
    initDependencies();

    // Ties the configuration mock to the global and user scoped mocks. Later stubs and
    // verifications on global depend on this link.
    ConfigurationServiceExpectations.recordForMockito(configurationService, global, user);

    // createTempFile adds random characters to the name, yet the copy test expects the fixed name
    // cdap-branding.zip, so the copy must not reuse the source name.
    brandingZipPath = Files.createTempFile("cdap-branding", ".zip");

    // Must run before the getPrivatePersistentDirectory stub below, which captures
    // resourceDirectory's value at stubbing time. Run later, that stub would return null.
    makeDirectories();

    utilActivatorMockedStatic = Mockito.mockStatic(UtilActivator.class);
    utilActivatorMockedStatic.when(UtilActivator::getResources).thenReturn(resourceManagementService);
    utilActivatorMockedStatic.when(UtilActivator::getConfigurationService).thenReturn(configurationService);

    ImageIconFuture imageIconFuture = Mockito.mock(ImageIconFuture.class);
    // The logo chain getImage -> getImage ends at bufferedImageFuture, which testGetBrandingLogo
    // expects to come back from getBrandingLogo.
    lenient().when(resourceManagementService.getImage("service.gui.SIP_COMMUNICATOR_LOGO_64x64")).thenReturn(imageIconFuture);

    bufferedImageFuture = Mockito.mock(BufferedImageFuture.class);
    lenient().when(imageIconFuture.getImage()).thenReturn(bufferedImageFuture);

    // Receives the mocks registered in initDependencies, so service lookups through CDAPActivator
    // resolve to this test's mocks.
    cdapActivatorMockedStatic = PrepareCDAPActivator.prepareMocks(serviceMap);
    // With Runnable::run as executor, each item submitted is delivered to subscribers on the
    // submitting thread before submit returns. Tests can therefore verify a subscriber's reaction
    // straight after parseProvisioningLink.
    ProvisioningParams.publisher = new SubmissionPublisher<>(Runnable::run, Flow.defaultBufferSize());

    // An empty JSON array, meaning the providers response lists no providers.
    providersStream = new ByteArrayInputStream("[]".getBytes(StandardCharsets.UTF_8));
    // The only URL for which the HttpUtils stub returns content, so the service must build exactly
    // this string. cid comes from the UUID stub below and id from the saved provider id.
    brandingUrl = "https://cdap.Url/branding?version=1&app=accdesktop&passkey=PASSKEY_PLACEHOLDER&cid=UUID&id=cdapID";
    cdapID = "cdapID";
    brandingStream = new ByteArrayInputStream(cdapBranding.getBytes(StandardCharsets.UTF_8));
    // Same text as brandingStream. One is served over HTTP and the other from the zip, since each
    // stream can be read only once.
    brandingStream2 = new ByteArrayInputStream(cdapBranding.getBytes(StandardCharsets.UTF_8));

    preLoginUtilsMockedStatic = Mockito.mockStatic(PreLoginUtils.class);
    httpUtilsMockedStatic = Mockito.mockStatic(HttpUtils.class);

    desktopUtilActivatorMockedStatic = Mockito.mockStatic(DesktopUtilActivator.class);
    desktopUtilActivatorMockedStatic.when(DesktopUtilActivator::getCdapService).thenReturn(cdapService);

    // While open, every CDAPImagePackImpl construction yields a mock, and the callback stores it
    // in the field.
    cDAPImagePackImplMockedConstruction = mockConstruction(CDAPImagePackImpl.class,
      (mock, context) ->
      {
        this.cdapImagePack = mock;
      });

    cDAPLanguagePackImplMockedConstruction = mockConstruction(CDAPLanguagePackImpl.class, (mock, context) ->
    {
      this.cdapLanguagePack = mock;
    });


    // getImage on this second future is not stubbed, so it returns null.
    ImageIconFuture imageIconFuture2 = Mockito.mock(ImageIconFuture.class);
    lenient().when(resourceManagementService.getImage("service.gui.BRANDED_LOGO_64x64")).thenReturn(imageIconFuture2);

    // UUID is the cid value that appears in brandingUrl.
    lenient().when(ConfigurationUtils.getUuid()).thenReturn("UUID");
    lenient().when(global.getScHomeDirLocation()).thenReturn(temporaryFolder.toAbsolutePath().toString());
    lenient().when(global.getScHomeDirName()).thenReturn(APP_DATA_DIRECTORY);
    // No stored branding by default. Tests that need stored branding restub this key.
    lenient().when(global.getString("net.java.dalvinix.communicator.plugin.cdap.BRANDING_INFO")).thenReturn(null);
    // Serves the real directory made by makeDirectories as the resources location.
    lenient().when(fileAccessService.getPrivatePersistentDirectory(RESOURCE_DIR)).thenReturn(resourceDirectory);
    // Also restubbed strictly in many tests. Stubbing the same call twice with the same value is
    // harmless; the later stub wins.
    lenient().when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);


    httpGetMockedConstruction = mockConstruction(HttpGet.class,
      (mock, context) ->
      {
        this.brandingHttpGet = mock;
      });
  }

  @AfterEach
  public void tearDown()
    throws IOException
  {
    // Puts back a default asynchronous publisher and clears parsed link data, so a link parsed in
    // one test cannot reach the next.
    ProvisioningParams.publisher = new SubmissionPublisher<>();
    ProvisioningParams.clear();

    // Left open, a static mock would make the next test's mockStatic of the same class fail on
    // this thread.
    cdapActivatorMockedStatic.close();
    preLoginUtilsMockedStatic.close();
    utilActivatorMockedStatic.close();
    httpUtilsMockedStatic.close();

    httpGetMockedConstruction.close();
    cDAPImagePackImplMockedConstruction.close();
    cDAPLanguagePackImplMockedConstruction.close();
    desktopUtilActivatorMockedStatic.close();

    // These three are only created by the prepare helpers, and JUnit builds a new test instance
    // per test, so they are null in tests that skip those helpers.
    if (defaultHttpClientMockedConstruction != null)
    {
      defaultHttpClientMockedConstruction.close();
    }

    if (zipFileMockedConstruction != null)
    {
      zipFileMockedConstruction.close();
    }

    if (zipEntryMockedConstruction != null)
    {
      zipEntryMockedConstruction.close();
    }
  }

  private void makeDirectories()
    throws IOException
  {
    // createDirectories builds the home directory and any missing parents. Each mkdir below
    // creates one level only, so image is made after cdap.
    Path homeDirPath = temporaryFolder.resolve(APP_DATA_DIRECTORY);
    Files.createDirectories(homeDirPath);

    String homeDir = homeDirPath.toAbsolutePath().toString();

    File logDir = new File(homeDir, LOG_DIRECTORY);
    // mkdir returns false if the directory exists or cannot be made. In a fresh temp folder, false
    // means the environment is broken, so the test stops here.
    if (!logDir.mkdir())
    {
      fail("Couldn't make directory " + logDir);
    }

    resourceDirectory = new File(homeDir, RESOURCE_DIR);
    if (!resourceDirectory.mkdir())
    {
      fail("Couldn't make directory " + resourceDirectory);
    }

    cdapDirectory = new File(homeDir, CDAP_DIR);
    if (!cdapDirectory.mkdir())
    {
      fail("Couldn't make directory " + cdapDirectory);
    }

    File cdapImageDirectory = new File(homeDir, CDAP_DIR + File.separator + "image");
    if (!cdapImageDirectory.mkdir())
    {
      fail("Couldn't make directory " + cdapImageDirectory);
    }
  }

  /**
   * Registers each mock by type so prepareMocks can hand them out as services.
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

  @Test
  public void testSkippingSubdirectoryInCdapZip() throws IOException
  {
    // BEGIN PREP ZIPFILE
    ZipEntry subdirectoryEntry = Mockito.mock(ZipEntry.class);
    ZipEntry imageEntry = Mockito.mock(ZipEntry.class);

    List<ZipEntry> zipSet = new ArrayList<>();
    zipSet.add(zipEntry);
    zipSet.add(subdirectoryEntry);
    zipSet.add(imageEntry);

    Enumeration<ZipEntry> zipFiles = Collections.enumeration(zipSet);

    // END PREP ZIPFILE
    String cdapDir = "cdap/";
    doReturn(zipFiles).when(zipFile).entries();

    when(zipEntry.getName()).thenReturn("branding.txt");
    when(zipEntry.isDirectory()).thenReturn(false);
    // Under strict stubbing, each of these lookup stubs must be used. The test therefore also
    // requires storeResources to ask for files named "cdap/" plus the entry name.
    when(fileAccessService.getPrivatePersistentFile(cdapDir + "branding.txt")).thenReturn(new File(resourceDirectory.getAbsolutePath() + File.separator + "branding.txt"));
    when(fileAccessService.getPrivatePersistentFile(cdapDir + "image/logo.png")).thenReturn(new File(resourceDirectory.getAbsolutePath() + File.separator + "image.png"));
    doReturn(resourceDirectory).when(fileAccessService).getPrivatePersistentFile(cdapDir);

    verify(fileAccessService, never()).getPrivatePersistentFile(cdapDir);

    when(subdirectoryEntry.getName()).thenReturn("image/");
    // No getInputStream stub exists for this entry, so a read of it would get null. Only the two
    // file entries are verified as read.
    when(subdirectoryEntry.isDirectory()).thenReturn(true);

    when(imageEntry.getName()).thenReturn("image/logo.png");
    when(imageEntry.isDirectory()).thenReturn(false);

    when(zipFile.getInputStream(zipEntry)).thenReturn(new ByteArrayInputStream("blah".getBytes(StandardCharsets.UTF_8)));
    when(zipFile.getInputStream(imageEntry)).thenReturn(new ByteArrayInputStream("blahblah".getBytes(StandardCharsets.UTF_8)));

    storeResources(
      zipFile,
      RESOURCE_DIR,
      new HashMap<>(),
      true);

    // verify checks for exactly one read of each file entry.
    verify(zipFile).getInputStream(zipEntry);
    verify(zipFile).getInputStream(imageEntry);
  }

  @Test
  public void testCopyingBrandingZipToLogDirectory()
  {
    copyBrandingToLogDirectory(brandingZipPath.toFile());

    // Built from the getScHomeDirLocation and getScHomeDirName stubs:
    // <temp>/APP_NAME/log/cdap-branding.zip.
    String expectedOutput = temporaryFolder.toAbsolutePath()
      + File.separator + APP_DATA_DIRECTORY + File.separator
      + LOG_DIRECTORY + File.separator + "cdap-branding.zip";

    File cdapZip = new File(expectedOutput);

    Assertions.assertTrue(cdapZip.exists());
  }

  /**
   * Write the content of the old privacy statement into the privacy html file, then after
   * fetch the new privacy statement contents from the privacy html page, the new returned content
   * should have the same value with the old content.
   */
  @Test
  public void testFetchAppPrivacyStatement()
    throws IOException
  {
    // The file goes under the working directory rather than the temp folder, in the
    // platform-specific place where CDAPServiceImpl looks for it.
    if (OSUtils.isMac())
    {
      // if its a mac, use below path to save the privacy.html page
      privacyFileParent = new File("resources/bundle/privacy");
    }
    else
    {
      // otherwise, use the default path to save the privacy.html page
      privacyFileParent = new File("resources/privacy");
    }
    privacyFileParent.mkdirs();

    privacyFile = new File(privacyFileParent.getPath() + "/privacy.html");
    // createNewFile returns false if the file already exists. That is ignored, since FileWriter
    // truncates the file anyway.
    privacyFile.createNewFile();

    String privacyStatement = "PrivacyStatement";

    BufferedWriter writer = new BufferedWriter(new FileWriter(privacyFile));
    writer.append(privacyStatement);
    writer.close();

    // No start() call: getAppPrivacyStatementContent works on a freshly constructed service.
    CDAPServiceImpl cdapService = new CDAPServiceImpl();

    Assertions.assertEquals(privacyStatement, cdapService.getAppPrivacyStatementContent());
  }

  @Test
  public void testObserveLoginLink()
    throws IOException
  {
    // Because prepareProvidersResponse stubs strictly, start() must fetch the providers list in
    // this test.
    prepareProvidersResponse(providersStream);

    CDAPServiceImpl cdapService = new CDAPServiceImpl();
    cdapService.start();

    // Delivered synchronously through the Runnable::run publisher, so the fetch call has happened
    // by the next line.
    ProvisioningParams.parseProvisioningLink("accessionlogin:login?cdapID=17176001&subscriber=5550100123");

    preLoginUtilsMockedStatic.verify(PreLoginUtils::fetchBrandingAndPushToElectron);
  }

  @Test
  public void testFetchAndSaveBrandingInfo_noProviderSaved()
  {
    // The HTTP stub serves brandingStream2 for brandingUrl, and any zip entry read returns
    // brandingStream. Both carry rev 7871.
    prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
    prepareZipFileContent(brandingStream);

    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
    // A saved provider id with no stored branding (setup stubs BRANDING_INFO as null) makes
    // start() fetch and save the branding.
    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"))
      .thenReturn(cdapID);

    CDAPServiceImpl cdapService = new CDAPServiceImpl();
    cdapService.start();

    verifyBrandingDataSaved(7871, 1993, cdapID);
  }

  @Test
  public void testFetchAndSaveBrandingInfo_useSavedProvider()
    throws IOException
  {
    // Uses the poll endpoint instead of branding, so the stub only answers when the service polls
    // for the saved provider.
    String brandingUrl = "https://cdap.Url/poll?version=1&app=accdesktop&passkey=PASSKEY_PLACEHOLDER&cid=UUID&id=cdapID";
    String cdapID = "cdapID";
    InputStream brandingStream = new ByteArrayInputStream(cdapBranding.getBytes(StandardCharsets.UTF_8));
    InputStream brandingStream2 = new ByteArrayInputStream(cdapBranding.getBytes(StandardCharsets.UTF_8));
    prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream);
    prepareBrandingResponse(brandingStream2);

    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"))
      .thenReturn(cdapID);
    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "0"))
      .thenReturn(cdapID);
    // Stored version 7871 matches the rev in the stored and served branding, so there is no newer
    // revision.
    when(global.getInt("net.java.dalvinix.communicator.plugin.cdap.version_number", -1))
      .thenReturn(7871);
    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.BRANDING_INFO"))
      .thenReturn(cdapBranding);
    when(global.getString("net.java.dalvinix.communicator.plugin.provisioning.SERVICE_PROVIDER_NAME"))
      .thenReturn("provider");

    CDAPServiceImpl cdapService = new CDAPServiceImpl();
    cdapService.start();

    String provUrl = "https://pps-host.example/pps";
    // The provisioning settings are still applied from the branding.
    verify(global).setProperty("net.java.dalvinix.communicator.plugin.provisioning.URL_PREFIX", provUrl);
    verify(global).setProperty("net.java.dalvinix.communicator.plugin.provisioning.URL", provUrl + "/accession/login" +
      "?DirectoryNumber=${directorynumber}" +
      "&Password=${password}" +
      "&device=${device}" +
      "&platform=AccessionDesktop" +
      "&deviceOS=${deviceos}" +
      "&computerID=${computerid}" +
      "&ApplicationID=${applicationid}");
    verify(global).setProperty("net.java.dalvinix.communicator.plugin.upgrade.OVERRIDE_LOCATION", null);
    verify(global).setProperty("net.java.dalvinix.communicator.plugin.provisioning.OVERRIDE_CDAP_UPGRADE_URL", false);
    verify(global).setProperty("net.java.dalvinix.communicator.plugin.cdap.version_number", 7871);
    verify(global).setProperty("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", 1993);

    // The provider id and branding JSON are already stored and must not be written again.
    verify(global, never()).setProperty("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", cdapID);
    verify(global, never()).setProperty("net.java.dalvinix.communicator.plugin.cdap.BRANDING_INFO", cdapBranding);
  }

  @Test
  public void testFetchAndSaveBrandingInfo_providerSaved_forcePull()
    throws IOException, CDAPServiceProviderNotFoundException
  {
    prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
    prepareProvidersResponse(providersStream);
    prepareZipFileContent(brandingStream);

    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
    // "-1" as the saved id means no saved provider, so start() alone saves nothing for cdapID. The
    // explicit call below with force true does the fetch.
    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"))
      .thenReturn("-1");
    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.BRANDING_INFO"))
      .thenReturn(cdapBranding);

    CDAPServiceImpl cdapService = new CDAPServiceImpl();
    cdapService.start();
    cdapService.fetchAndSaveBrandingInfo(cdapID, true);

    verifyBrandingDataSaved(7871, 1993, cdapID);
  }

  @Test
  public void testFetchAndSaveBrandingInfo_providerSaved_updateAvailable()
    throws IOException, CDAPServiceProviderNotFoundException
  {
    // Rev 7872 in the zip against the stored rev 7871 in BRANDING_INFO makes the fetch with force
    // false count as an update.
    InputStream updatedBrandingStream = new ByteArrayInputStream(updatedCdapBranding.getBytes(StandardCharsets.UTF_8));

    prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
    prepareProvidersResponse(providersStream);
    prepareBrandingResponse(brandingStream2);
    prepareZipFileContent(updatedBrandingStream);

    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"))
      .thenReturn("-1");
    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.BRANDING_INFO"))
      .thenReturn(cdapBranding);


    CDAPServiceImpl cdapService = new CDAPServiceImpl();
    cdapService.start();
    cdapService.fetchAndSaveBrandingInfo(cdapID, false);

    // The newer rev and eularev from the zip are what gets written, not the stored 7871/1993.
    verifyBrandingDataSaved(7872, 1994, cdapID);
  }

  @Test
  public void testFetchAndSaveBrandingInfo_fetchFailed()
  {

    // assertThrows passes on the first IOException from any statement in the lambda, whether
    // start() or the explicit fetch. Statements after the throw do not run.
    Assertions.assertThrows(IOException.class, () -> {
          String cdapID = "cdapID";
          httpUtilsMockedStatic.when(() -> HttpUtils.openConnectionToUrl(anyString())).thenThrow(new IOException());
          preLoginUtilsMockedStatic.when(PreLoginUtils::loginLinkMismatchesSelectedProvider)
                  .thenReturn(false);

          when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
          when(global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"))
            .thenReturn(cdapID);

          CDAPServiceImpl cdapService = new CDAPServiceImpl();
          cdapService.start();

          cdapService.fetchAndSaveBrandingInfo(cdapID, false);
        }
    );
    String provUrl = "https://pps-host.example/pps";
    // A failed fetch must leave the provisioning prefix unwritten.
    verify(global, never()).setProperty("net.java.dalvinix.communicator.plugin.provisioning.URL_PREFIX", provUrl);
  }

  @Test
  public void testCheckServiceProviderValid_showCDAPIdNotMatchingError()
  {
    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);

    // A login link that disagrees with the selected provider, while not logged in, makes start()
    // show the mismatch error.
    preLoginUtilsMockedStatic.when(PreLoginUtils::loginLinkMismatchesSelectedProvider)
      .thenReturn(true);
    preLoginUtilsMockedStatic.when(PreLoginUtils::isLoggedIn)
            .thenReturn(false);

    CDAPServiceImpl cdapService = new CDAPServiceImpl();
    cdapService.start();

    preLoginUtilsMockedStatic.verify(PreLoginUtils::showCDAPIdNotMatchingError);
  }

  @Test
  public void testCheckServiceProviderValid_providerViaLink()
    throws IOException

  {
    // The id in this URL comes from the link's cdapID, so the link takes priority over any saved
    // provider id.
    String brandingUrl = "https://cdap.Url/branding?version=1&app=accdesktop&passkey=PASSKEY_PLACEHOLDER&cid=UUID&id=17176001";

    prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
    prepareProvidersResponse(providersStream);
    prepareZipFileContent(brandingStream);

    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
    // Parsed before start(), so the service already sees the link data when it starts.
    ProvisioningParams.parseProvisioningLink("accessionlogin:login?cdapID=17176001&subscriber=5550100123");

    CDAPServiceImpl cdapService = new CDAPServiceImpl();
    cdapService.start();

    verifyBrandingDataSaved(7871, 1993, "17176001");
  }

  @Test
  public void testCheckServiceProviderValid_fetchFailed()
    throws IOException
  {
    // Every read(byte[], int, int) on this stream throws IOException, which makes reading the
    // providers response fail.
    InputStream streamMock = Mockito.mock(InputStream.class);

    prepareProvidersResponse(streamMock);
    prepareZipFileContent(brandingStream);

    preLoginUtilsMockedStatic.when(PreLoginUtils::loginLinkMismatchesSelectedProvider)
      .thenAnswer(invocationOnMock -> false);

    desktopUtilActivatorMockedStatic.when(DesktopUtilActivator::getResources).thenReturn(new DummyResourceService());
    desktopUtilActivatorMockedStatic.when(DesktopUtilActivator::getWISPAService).thenReturn(wispaService);

    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
    // No saved provider, so start() has to load the providers list and hits the failing stream.
    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"))
      .thenReturn("-1");

    when(streamMock.read(any(byte[].class), anyInt(), anyInt())).thenThrow(new IOException());

    // Any ErrorDialog built inside this block is a mock. The assertion requires start() to build
    // exactly one.
    try (MockedConstruction<ErrorDialog> errorDialogMockedConstruction = Mockito.mockConstruction(
      ErrorDialog.class, Mockito.withSettings().useConstructor("Error", "", ErrorDialog.OnDismiss.FORCE_EXIT)))
    {

      CDAPServiceImpl cdapService = new CDAPServiceImpl();
      cdapService.start();
      assertEquals(1, errorDialogMockedConstruction.constructed().size());
    }
  }


  @Test
  public void testGetServiceProviderIdIfProvidedViaLink()
    throws IOException
  {
    prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
    prepareZipFileContent(brandingStream);
    prepareProvidersResponse(providersStream);

    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"))
      .thenReturn(cdapID);

    ProvisioningParams.parseProvisioningLink("accessionlogin:login?cdapID=17176001&subscriber=5550100123");

    CDAPServiceImpl cdapService = new CDAPServiceImpl();
    cdapService.start();

    cdapService.getServiceProviders();
    String serviceProviderIdIfProvidedViaLink = cdapService.getServiceProviderIdIfProvidedViaLink();

    // The id from the link is returned and the match is reported to analytics with the values
    // shown.
    Assertions.assertEquals("17176001", serviceProviderIdIfProvidedViaLink);
    verify(analyticsService).onEvent(
      AnalyticsEventType.CDAP_PROVISIONING_URI_MATCH,
      new String[]{"Service provider identified", "false"});
  }

  @Test
  public void testGetServiceProviderIdIfProvidedViaLink_noLinkClicked()
    throws IOException
  {
    prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);
    prepareZipFileContent(brandingStream);
    prepareProvidersResponse(providersStream);

    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"))
      .thenReturn(cdapID);

    CDAPServiceImpl cdapService = new CDAPServiceImpl();
    cdapService.start();

    cdapService.getServiceProviders();
    String serviceProviderIdIfProvidedViaLink = cdapService.getServiceProviderIdIfProvidedViaLink();

    // With no link parsed, the result is the "-1" sentinel and the analytics event is not sent.
    Assertions.assertEquals("-1", serviceProviderIdIfProvidedViaLink);
    verify(analyticsService, never()).onEvent(
      AnalyticsEventType.CDAP_PROVISIONING_URI_MATCH,
      new String[]{"Service provider identified", "false"});
  }

  @Test
  public void testGetBrandingLogo()
  {
    // Not started. The expected value is the image reached through the SIP_COMMUNICATOR_LOGO_64x64
    // chain stubbed in setup.
    CDAPServiceImpl cdapService = new CDAPServiceImpl();
    BufferedImageFuture brandingLogo = cdapService.getBrandingLogo();

    Assertions.assertEquals(bufferedImageFuture, brandingLogo);
  }

  @Test
  public void testGetServiceProviders()
    throws IOException
  {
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

    // Replaces the empty default list with two providers, one hidden and one visible.
    providersStream = new ByteArrayInputStream(providers.getBytes(StandardCharsets.UTF_8));
    prepareMocksForFetchAndSaveBrandingInfo(brandingUrl, brandingStream2);

    prepareZipFileContent(brandingStream);
    prepareProvidersResponse(providersStream);

    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.URL")).thenReturn(CDAP_URL);
    when(global.getString("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", "-1"))
      .thenReturn(cdapID);
    ProvisioningParams.parseProvisioningLink("accessionlogin:login?cdapID=17176001&subscriber=5550100123");

    CDAPServiceImpl cdapService = new CDAPServiceImpl();
    cdapService.start();

    HashMap<String, ServiceProviderDetails> serviceProviders = cdapService.getServiceProviders();

    // The map is keyed by each provider's default name and keeps hidden providers along with their
    // flag.
    Assertions.assertEquals("id1", serviceProviders.get("name1").getId());
    Assertions.assertEquals("region1", serviceProviders.get("name1").getRegion());
    Assertions.assertTrue(serviceProviders.get("name1").isHidden());

    Assertions.assertEquals("id2", serviceProviders.get("name2").getId());
    Assertions.assertEquals("region2", serviceProviders.get("name2").getRegion());
    Assertions.assertFalse(serviceProviders.get("name2").isHidden());
  }


  /**
   * Each verify defaults to exactly one call, so every property must be written once per test. The
   * URL keeps its ${...} placeholders unexpanded, and the two override settings are reset to null
   * and false.
   */
  private void verifyBrandingDataSaved(int rev, int eulaRev, String cdapId)
  {
    String provUrl = "https://pps-host.example/pps";
    verify(global).setProperty("net.java.dalvinix.communicator.plugin.provisioning.URL_PREFIX", provUrl);
    verify(global).setProperty("net.java.dalvinix.communicator.plugin.provisioning.URL", provUrl + "/accession/login" +
      "?DirectoryNumber=${directorynumber}" +
      "&Password=${password}" +
      "&device=${device}" +
      "&platform=AccessionDesktop" +
      "&deviceOS=${deviceos}" +
      "&computerID=${computerid}" +
      "&ApplicationID=${applicationid}");
    verify(global).setProperty("net.java.dalvinix.communicator.plugin.upgrade.OVERRIDE_LOCATION", null);
    verify(global).setProperty("net.java.dalvinix.communicator.plugin.provisioning.OVERRIDE_CDAP_UPGRADE_URL", false);
    verify(global).setProperty("net.java.dalvinix.communicator.plugin.cdap.version_number", rev);
    verify(global).setProperty("net.java.dalvinix.communicator.plugin.eula.EXTRA_EULA_VER", eulaRev);
    verify(global).setProperty("net.java.dalvinix.communicator.plugin.cdap.service_provider_id", cdapId);
  }

  /**
   * Each DefaultHttpClient built afterwards returns providersResponse for any HttpGet. The two
   * stubs below are strict, so every caller must make the service read the providers entity.
   */
  private void prepareProvidersResponse(InputStream providersStream) throws IOException
  {
    defaultHttpClientMockedConstruction = mockConstruction(DefaultHttpClient.class,
      (mock, context) ->
      {
        this.defaultHttpClient = mock;
        lenient().when(defaultHttpClient.execute(any(HttpGet.class))).thenReturn(providersResponse);
      });
    when(providersResponse.getEntity()).thenReturn(providersEntity);
    when(providersEntity.getContent()).thenReturn(providersStream);
  }

  /**
   * Stubs the objects held in the fields at call time. A client or HttpGet built later by the
   * service replaces those fields, and these lenient stubs do not apply to the new objects.
   */
  private void prepareBrandingResponse(InputStream brandingStream) throws IOException
  {
    lenient().when(defaultHttpClient.execute(brandingHttpGet)).thenReturn(brandingResponse);
    lenient().when(brandingResponse.getEntity()).thenReturn(brandingEntity);
    lenient().when(brandingEntity.getContent()).thenReturn(brandingStream);
  }

  private void prepareZipFileContent(InputStream brandingStream)
  {
    // Every ZipFile built afterwards returns the same stream for any entry. Only the first read of
    // that stream gets content.
    zipFileMockedConstruction = mockConstruction(ZipFile.class,
      (mock, context) ->
      {
        this.zipFile = mock;
        when(zipFile.getInputStream(any(ZipEntry.class))).thenReturn(brandingStream);
      });

    // The real ZipEntry constructor runs with the name branding.txt, and each constructed entry is
    // kept in the field.
    zipEntryMockedConstruction = mockConstruction(ZipEntry.class,
      Mockito.withSettings().useConstructor("branding.txt"),
      (mock, context) ->
      {
        this.zipEntry = mock;
      });
  }

  /**
   * The parameter named brandingStream2 shadows the field of the same name, so callers choose
   * which stream the branding URL serves.
   */
  private void prepareMocksForFetchAndSaveBrandingInfo(String brandingUrl, InputStream brandingStream2)
  {
    preLoginUtilsMockedStatic.when(PreLoginUtils::loginLinkMismatchesSelectedProvider)
      .thenAnswer(invocationOnMock -> false);

    // Only the expected branding URL returns content; any other URL yields no stream
    httpUtilsMockedStatic.when(() -> HttpUtils.openConnectionToUrl(anyString()))
      .thenAnswer(invocationOnMock ->
      {
        Object argument = invocationOnMock.getArgument(0);
        // For example, a request for brandingUrl gets the stream, while a providers or other URL
        // gets null.
        if (argument.equals(brandingUrl))
        {
          return brandingStream2;
        }
        return null;
      });
  }
}
