/*
 * Tests that JoinConferenceDialog's action handler joins a conference and sends join telemetry
 * when the event's source button is named "join", and does neither when it is named "cancel".
 * setup registers mocked resource and configuration services, prepares the util, conference and
 * desktop-util activator static mocks from them, and stubs image lookups. It then builds the
 * dialog around a mocked ConferenceServiceImpl whose calls the tests verify; after closes the
 * three static mocks.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.plugin.conference.ConferenceServiceImpl;
import net.java.dalvinix.communicator.plugin.conference.PrepareConferenceActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.PrepareDesktopUtilActivator;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestJoinConferenceDialog
{
    private final ServiceMap serviceMap = new ServiceMap();

    JoinConferenceDialog joinConferenceDialog;

    @Mock ConferenceServiceImpl mConferenceService;

    /**
     * Mocked event whose source is the stubbed button, so each test can pick the control by name
     * alone.
     */
    @Mock ActionEvent actionEvent;

    @Mock ResourceManagementService mResourceManagementService;

    @Mock ConfigurationService mConfigurationService;

    @Mock ScopedConfigurationService mGlobal;

    @Mock ImageIconFuture mImageIconFuture;

    /**
     * The name stubbed on this button is what the tests use to select the join or cancel path.
     */
    @Mock JButton mJButton;

    MockedStatic<UtilActivator> utilActivatorMockedStatic;
    MockedStatic<DesktopUtilActivator > desktopUtilActivatorMockedStatic;
    MockedStatic<ConferenceActivator> conferenceActivatorMockedStatic;

    @BeforeEach
    public void setup()
    {
        serviceMap.put(mResourceManagementService);
        serviceMap.put(mConfigurationService);

        // Lenient because not every path reads global configuration, and strict stubs would fail
        // an unused stub.
        lenient().when(mConfigurationService.global()).thenReturn(mGlobal);

        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);
        conferenceActivatorMockedStatic =
                PrepareConferenceActivator.prepareMocks(serviceMap);
        desktopUtilActivatorMockedStatic =
                PrepareDesktopUtilActivator.prepareMocks(serviceMap);

        // Every image key returns the same mocked future, so building the dialog gets an icon
        // source for whatever images it asks for; lenient because tests do not assert on images.
        lenient().when(mResourceManagementService.getImage(anyString()))
                .thenReturn(mImageIconFuture);

        // Created after the static mocks and stubs, so any service lookups made while building the
        // dialog reach the mocks.
        joinConferenceDialog = new JoinConferenceDialog(mConferenceService);
    }

    @AfterEach
    public void after()
    {
        // Each static mock is closed so the next test's setup can open it again on this thread.
        utilActivatorMockedStatic.close();
        desktopUtilActivatorMockedStatic.close();
        conferenceActivatorMockedStatic.close();
    }

    @Test
    public void testJoinPressed()
    {
        when(actionEvent.getSource()).thenReturn(mJButton);
        when(mJButton.getName()).thenReturn("join");

        joinConferenceDialog.actionPerformed(actionEvent);

        // Expects exactly one join with any string and three null arguments, and one telemetry
        // call with false.
        verify(mConferenceService).joinConference(
                anyString(), eq(null), eq(null), eq(null));
        verify(mConferenceService).sendTelemetryJoinMeeting(anyString(), eq(false));
    }

    @Test
    public void testCancelPressed()
    {
        when(actionEvent.getSource()).thenReturn(mJButton);
        when(mJButton.getName()).thenReturn("cancel");

        joinConferenceDialog.actionPerformed(actionEvent);

        // The same matchers with never() show the cancel path neither joins nor sends telemetry.
        verify(mConferenceService, never()).joinConference(
                anyString(), eq(null), eq(null), eq(null));
        verify(mConferenceService, never())
                .sendTelemetryJoinMeeting(anyString(), eq(false));
    }
}
