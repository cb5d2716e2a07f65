/*
 * Tests DeepLinkManager.openLinkInAppOrBrowser and downloadConferenceApp with java.awt.Desktop
 * statically mocked, so browse calls can be captured or made to throw and nothing is launched. The
 * configuration and insights mocks sit in a ServiceMap that is passed to
 * PrepareConferenceActivator.prepareMocks. ConferenceEducationManager is statically mocked so the
 * tests can verify whether the DOWNLOAD_APP education motion is sent. All three static mocks are
 * opened in setUp and closed in after.
 */
package net.java.dalvinix.communicator.plugin.conference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import net.java.dalvinix.communicator.service.insights.InsightsService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestDeepLinkManager
{
    private ServiceMap serviceMap = new ServiceMap();
    private MockedStatic<Desktop> desktopMockedStatic;
    private MockedStatic<ConferenceActivator> conferenceActivatorMockedStatic;
    private MockedStatic<ConferenceEducationManager> conferenceEducationManagerMockedStatic;
    @Mock
    private Desktop mDesktop;
    @Mock
    private InsightsService mInsightsService;
    @Mock
    private ConfigurationService mConfigService;
    /**
     * The user scope's getBoolean result decides, in the failure tests, whether a failed app link
     * leads to the download popup.
     */
    @Mock
    private ScopedConfigurationService mUser;

    @BeforeEach
    public void setUp() throws Exception
    {
        serviceMap.put(mConfigService);
        serviceMap.put(mInsightsService);

        desktopMockedStatic = Mockito.mockStatic(Desktop.class);
        desktopMockedStatic.when(Desktop::getDesktop).thenReturn(mDesktop);
        conferenceActivatorMockedStatic = PrepareConferenceActivator.prepareMocks(serviceMap);

        // Mock the education manager so we can verify which education
        // motions are sent.
        conferenceEducationManagerMockedStatic = Mockito.mockStatic(ConferenceEducationManager.class);

        // configure mUser
        lenient().when(mConfigService.user()).thenReturn(mUser);
    }

    @AfterEach
    public void after()
    {
        conferenceEducationManagerMockedStatic.close();
        desktopMockedStatic.close();
        conferenceActivatorMockedStatic.close();
    }

    @Test
    public void testOpenLinkInAppOrBrowserForCall()
        throws IOException
    {
        verifyOpeningLink("/l/call/0/0?users=");
    }

    @Test
    public void testOpenLinkInAppOrBrowserForChat()
        throws IOException
    {
        verifyOpeningLink("/l/chat/0/0?users=");
    }

    @Test
    public void testOpenLinkInAppOrBrowserForJoin()
        throws IOException
    {
        verifyOpeningLink("/meet/");
    }

    @Test
    public void testOpenLinkInAppOrBrowserForCalendar()
        throws IOException
    {
        // verifyOpeningLink cuts the expected path at the first ? or #. Here "/_#/calendarv2"
        // splits into "/_" and "/calendarv2", so the browsed URI's path must be "/_".
        verifyOpeningLink("/_#/calendarv2");
    }

    @Test
    public void testOpenLinkInAppOrBrowserForScheduling()
        throws IOException
    {
        verifyOpeningLink("/l/meeting/new?");
    }

    @Test
    public void testBrowserLinkFailure() throws IOException
    {
        // When browse throws, the call must return false. With true as the second argument, no
        // DOWNLOAD_APP motion may follow.
        doThrow(new IOException()).when(mDesktop).browse(any());
        assertFalse(DeepLinkManager.openLinkInAppOrBrowser("/l/call/0/0?users=",true));
        conferenceEducationManagerMockedStatic.verify(() ->
            ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.DOWNLOAD_APP), Mockito.never());
    }

    @Test
    public void testAppLinkFailureOpenBrowser() throws IOException
    {
        doThrow(new IOException()).when(mDesktop).browse(any());
        // This matches only getBoolean calls whose default is true. Returning false means an
        // app-link failure must not show the download popup.
        when(mUser.getBoolean(anyString(),eq(true))).thenReturn(false);
        assertFalse(DeepLinkManager.openLinkInAppOrBrowser("/l/call/0/0?users=",false));
        conferenceEducationManagerMockedStatic.verify(() ->
            ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.DOWNLOAD_APP), Mockito.never());
    }

    @Test
    public void testAppLinkFailureShowDownloadPopup() throws IOException
    {
        doThrow(new IOException()).when(mDesktop).browse(any());
        // With the same setting read as true, the failed app link is expected to send exactly one
        // DOWNLOAD_APP motion.
        when(mUser.getBoolean(anyString(),eq(true))).thenReturn(true);
        assertFalse(DeepLinkManager.openLinkInAppOrBrowser("/l/call/0/0?users=",false));
        conferenceEducationManagerMockedStatic.verify(() ->
            ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.DOWNLOAD_APP));
    }

    private void verifyOpeningLink(String path)
        throws IOException
    {
        assertTrue(DeepLinkManager.openLinkInAppOrBrowser(path,false));

        ArgumentCaptor<URI> argumentCaptor = ArgumentCaptor.forClass(URI.class);
        verify(mDesktop).browse(argumentCaptor.capture());
        // URI.getPath excludes the query and the fragment. For "/l/call/0/0?users=" the expected
        // path is "/l/call/0/0", and "/meet/" is compared whole.
        assertEquals(path.split("\\?|#")[0], argumentCaptor.getValue().getPath());
    }

    @Test
    public void testDownloadConference()
        throws IOException
    {
        DeepLinkManager.downloadConferenceApp();
        // Only checks that exactly one browse call happened with some URI; the address itself is
        // not checked.
        verify(mDesktop).browse(any());
    }
}
