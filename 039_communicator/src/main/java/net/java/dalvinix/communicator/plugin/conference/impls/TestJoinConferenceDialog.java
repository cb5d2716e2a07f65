/*
 * Checks that JoinConferenceDialog's action handler asks the conference service to join only when
 * the pressed button is named "join". Resource, configuration and desktop-util services reach the
 * dialog through static activator mocks built from one ServiceMap. Every image lookup returns the
 * same mock future. The dialog is built around a mocked ConferenceServiceImpl, so each test can
 * verify which service calls its handler made for a mocked button.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestJoinConferenceDialog {
    private final ServiceMap serviceMap = new ServiceMap();
    JoinConferenceDialog joinConferenceDialog ;
    @Mock
    ConferenceServiceImpl mConferenceService;

    @Mock
    ActionEvent actionEvent;
    @Mock
    ResourceManagementService mResourceManagementService;

    @Mock
    ConfigurationService mConfigurationService;

    @Mock
    ScopedConfigurationService mGlobal;

    @Mock
    ImageIconFuture mImageIconFuture;

    @Mock
    JButton mJButton;

    /**
     * Each scope is opened in setup and must be closed in after, so the next test can open it
     * again.
     */
    MockedStatic<UtilActivator> utilActivatorMockedStatic;
    MockedStatic<DesktopUtilActivator> desktopUtilActivatorMockedStatic;
    MockedStatic<ConferenceActivator> conferenceActivatorMockedStatic;



    @Before
    public void setup(){
        serviceMap.put(mResourceManagementService);
        serviceMap.put(mConfigurationService);
        // Stubbed before the activators are prepared, so a global-config read made through them
        // during dialog construction already gets the scoped mock.
        when(mConfigurationService.global()).thenReturn(mGlobal);
        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);
        conferenceActivatorMockedStatic = PrepareConferenceActivator.prepareMocks(serviceMap);
        desktopUtilActivatorMockedStatic = PrepareDesktopUtilActivator.prepareMocks(serviceMap);
        // Any image key yields the same non-null future while the dialog builds its components.
        Mockito.when(mResourceManagementService.getImage(anyString())).thenReturn(mImageIconFuture);
        // Built last, once every service and static mock it may read is in place.
        joinConferenceDialog = new JoinConferenceDialog(mConferenceService);
    }

    @After
    public void after(){
        utilActivatorMockedStatic.close();
        desktopUtilActivatorMockedStatic.close();
        conferenceActivatorMockedStatic.close();

    }

    @Test
    public void testJoinPressed() {

        // The handler is driven by the source's name, so a mocked JButton stands in for the real
        // component.
        when(actionEvent.getSource()).thenReturn(mJButton);
        when(mJButton.getName()).thenReturn("join");
        joinConferenceDialog.actionPerformed(actionEvent);
        // Joining is expected with some string and three null arguments, followed by a telemetry
        // call with the same kind of string and false.
        Mockito.verify(mConferenceService).joinConference(anyString(),eq(null),eq(null),eq(null));
        Mockito.verify(mConferenceService).sendTelemetryJoinMeeting(anyString(),eq(false));

    }


    @Test
    public void testCancelPressed() {

        when(actionEvent.getSource()).thenReturn(mJButton);
        when(mJButton.getName()).thenReturn("cancel");
        joinConferenceDialog.actionPerformed(actionEvent);
        // With the name "cancel", never() requires that neither call happened with these argument
        // shapes.
        Mockito.verify(mConferenceService,never()).joinConference(anyString(),eq(null),eq(null),eq(null));
        Mockito.verify(mConferenceService,never()).sendTelemetryJoinMeeting(anyString(),eq(false));

    }

}
