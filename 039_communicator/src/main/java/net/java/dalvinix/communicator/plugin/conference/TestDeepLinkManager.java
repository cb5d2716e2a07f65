/*
 * Tests DeepLinkManager against a mocked java.awt.Desktop. They check the return value of
 * openLinkInAppOrBrowser, the URI path handed to browse, and whether a DOWNLOAD_APP education
 * motion is sent after a failure. Setup registers the config and insights mocks in a ServiceMap
 * before passing it to PrepareConferenceActivator.prepareMocks. It also replaces
 * ConferenceEducationManager's static methods so calls to them are only recorded. Successful-link
 * tests share verifyOpeningLink, and the failure tests make browse throw IOException.
 */
package net.java.dalvinix.communicator.plugin.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import net.java.dalvinix.communicator.service.insights.InsightsService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Ensure that links are properly opened in app or browser.
 */
@RunWith(MockitoJUnitRunner.class)
public class TestDeepLinkManager {
    /**
     * Registration happens in setUp, before prepareMocks receives this map.
     */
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
    @Mock
    private ScopedConfigurationService mUser;

    @Before
    public void setUp() throws Exception {
        serviceMap.put(mConfigService);
        serviceMap.put(mInsightsService);

        desktopMockedStatic = mockStatic(Desktop.class);
        desktopMockedStatic.when(Desktop::getDesktop).thenReturn(mDesktop);
        conferenceActivatorMockedStatic = PrepareConferenceActivator.prepareMocks(serviceMap);
        // While this static mock is open, sendEducationMotion does nothing and only records its
        // calls, which the failure tests then verify.
        conferenceEducationManagerMockedStatic = mockStatic(ConferenceEducationManager.class);

        // The deep-link preference is read through this user scope. Unless a test stubs it,
        // getBoolean returns false whatever default is passed.
        when(mConfigService.user()).thenReturn(mUser);
    }

    @After
    public void after() {
        // Closing all three static mocks lets the next test register them again on the same
        // thread.
        conferenceEducationManagerMockedStatic.close();
        desktopMockedStatic.close();
        conferenceActivatorMockedStatic.close();
    }

    @Test
    public void testOpenLinkInAppOrBrowserForCall() throws IOException {
        verifyOpeningLink("/l/call/0/0?users=");
    }

    @Test
    public void testOpenLinkInAppOrBrowserForChat() throws IOException {
        verifyOpeningLink("/l/chat/0/0?users=");
    }

    @Test
    public void testOpenLinkInAppOrBrowserForJoin() throws IOException {
        verifyOpeningLink("/meet/");
    }

    @Test
    public void testOpenLinkInAppOrBrowserForCalendar() throws IOException {
        verifyOpeningLink("/_#/calendarv2");
    }

    @Test
    public void testOpenLinkInAppOrBrowserForScheduling() throws IOException {
        verifyOpeningLink("/l/meeting/new?");
    }

    /**
     * Called with true as the second argument, a browse failure must return false and must not
     * send the download prompt.
     */
    @Test()
    public void testBrowserLinkFailure() throws IOException {
        // browser fails
        doThrow(new IOException()).when(mDesktop).browse(any());

        // not successful
        assertFalse(DeepLinkManager.openLinkInAppOrBrowser("/l/call/0/0?users=", true));

        // dont prompt
        conferenceEducationManagerMockedStatic.verify(() -> ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.DOWNLOAD_APP), never());
    }

    /**
     * The user-scope boolean read with default true is stubbed false, so a failed browse gives
     * false without a prompt.
     */
    @Test()
    public void testAppLinkFailureOpenBrowser() throws IOException {
        // browser fails
        doThrow(new IOException()).when(mDesktop).browse(any());

        // if not handling deeplinks
        when(mUser.getBoolean(anyString(), eq(true))).thenReturn(false);

        // not successful
        assertFalse(DeepLinkManager.openLinkInAppOrBrowser("/l/call/0/0?users=", false));

        // dont prompt
        conferenceEducationManagerMockedStatic.verify(() -> ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.DOWNLOAD_APP), never());
    }

    /**
     * With that boolean stubbed true, the same failure must send DOWNLOAD_APP exactly once.
     */
    @Test()
    public void testAppLinkFailureShowDownloadPopup() throws IOException {
        // browser fails
        doThrow(new IOException()).when(mDesktop).browse(any());

        // if handling deeplinks
        when(mUser.getBoolean(anyString(), eq(true))).thenReturn(true);

        // not successful
        assertFalse(DeepLinkManager.openLinkInAppOrBrowser("/l/call/0/0?users=", false));

        // prompt
        conferenceEducationManagerMockedStatic.verify(() -> ConferenceEducationManager.sendEducationMotion(ConferenceEducationType.DOWNLOAD_APP));
    }

    /**
     * The expected path is the input cut at the first '?' or '#'. So "/l/call/0/0?users=" becomes
     * "/l/call/0/0", and "/_#/calendarv2" becomes "/_", because URI.getPath excludes the fragment.
     * browse must be called exactly once.
     */
    private void verifyOpeningLink(String path) throws IOException {
        assertTrue(DeepLinkManager.openLinkInAppOrBrowser(path, false));
        ArgumentCaptor<URI> argumentCaptor = ArgumentCaptor.forClass(URI.class);
        verify(mDesktop).browse(argumentCaptor.capture());

        //comparing the input path with the URI path available in the argument
        assertEquals(path.split("\\?|#")[0], argumentCaptor.getValue().getPath());
    }

    @Test
    public void testDownloadConference() throws IOException {
        // Only one browse call with any URI is checked, not which address is opened.
        DeepLinkManager.downloadConferenceApp();
        verify(mDesktop).browse(any());
    }
}
