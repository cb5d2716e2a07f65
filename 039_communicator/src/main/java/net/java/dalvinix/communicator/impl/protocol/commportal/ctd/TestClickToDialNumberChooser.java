/*
 * Drives the click-to-dial number chooser dialog end to end with mocked services. Setup registers
 * mocks in a ServiceMap, opens static mocks for three activators and WindowUtils, and then builds
 * the chooser, which shows its dialog through the stubbed WindowUtils. The test captures that
 * dialog, walks its Swing tree by index to click a number and then the call button, and checks the
 * resulting call request on the data handler. Every static mock opened in setUp is closed in
 * tearDown.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;

import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.impl.protocol.commportal.PrepareCommPortalProtocolActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.PrepareDesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommSnakeButton;
import net.java.dalvinix.communicator.plugin.desktoputil.WindowUtils;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestClickToDialNumberChooser
{
    // Mock services
    @Mock
    ClickToDialDataHandler clickToDialDataHandler;
    @Mock
    ResourceManagementService resourceManagementService;
    @Mock
    PhoneNumberUtilsService phoneNumberUtilsService;
    @Mock
    ConfigurationService configurationService;
    @Mock
    ScopedConfigurationService global;
    @Mock
    ScopedConfigurationService user;
    @Mock
    BufferedImageFuture bufferedImageFuture;
    @Mock
    BufferedImage bufferedImage;

    // Static mocks
    MockedStatic<CommPortalProtocolActivator> portalProtocolActivatorMockedStatic;
    /**
     * Each static mock stays open across the whole test and must be closed in tearDown, because
     * Mockito refuses a second static mock of the same class on one thread while the first is
     * open.
     */
    MockedStatic<DesktopUtilActivator> desktopUtilActivatorMockedStatic;
    MockedStatic<UtilActivator> utilActivatorMockedStatic;
    MockedStatic<WindowUtils> windowUtilsMockedStatic;

    private ServiceMap serviceMap = new ServiceMap();

    private ClickToDialNumberChooser clickToDialNumberChooser;

    @Before
    public void setUp()
            throws Exception
    {
        // The Prepare*Activator helpers read their services out of this map, so these entries must
        // be in place before the helpers run.
        serviceMap.put(resourceManagementService);
        serviceMap.put(phoneNumberUtilsService);
        serviceMap.put(configurationService);
        Mockito.when(configurationService.global()).thenReturn(global);
        Mockito.when(configurationService.user()).thenReturn(user);
        portalProtocolActivatorMockedStatic
                = PrepareCommPortalProtocolActivator.prepareMocks(serviceMap);
        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);
        desktopUtilActivatorMockedStatic
                = PrepareDesktopUtilActivator.prepareMocks(serviceMap);

        // makeWindowVisible is stubbed to do nothing, so no real window appears, but each call is
        // still recorded and lets the test capture the dialog later.
        windowUtilsMockedStatic = Mockito.mockStatic(WindowUtils.class);
        windowUtilsMockedStatic.when(() ->
                        WindowUtils.makeWindowVisible(Mockito.any(Window.class), Mockito.anyBoolean()))
                .thenAnswer(invocationOnMock -> null);

        // Set up resource service mocks
        Mockito.when(resourceManagementService.getI18NString(
                ArgumentMatchers.anyString())).thenReturn("testString");
        // The final verify expects "testValue" as the first argument to makeCtdCall, and this stub
        // is its only source.
        Mockito.when(global.getString(
                "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME"))
                .thenReturn("testValue");
        Mockito.when(resourceManagementService.getBufferedImage(ArgumentMatchers.anyString()))
                .thenReturn(bufferedImageFuture);
        Mockito.when(bufferedImageFuture.resolve()).thenReturn(bufferedImage);

        // Building the chooser must already show its dialog; the test reads the dialog from this
        // call and never opens it itself. The empty string given here is the third argument the
        // final verify expects.
        clickToDialNumberChooser
                = new ClickToDialNumberChooser(clickToDialDataHandler, "");
    }

    @After
    public void tearDown()
            throws Exception
    {
        portalProtocolActivatorMockedStatic.close();
        utilActivatorMockedStatic.close();
        desktopUtilActivatorMockedStatic.close();
        windowUtilsMockedStatic.close();
    }

    @Test
    public void testButtonActionsPerformed()
    {
        ArgumentCaptor<JDialog> jdialogArgumentCaptor
                = ArgumentCaptor.forClass(JDialog.class);
        // Verifying the static call also captures the JDialog passed to makeWindowVisible during
        // construction.
        windowUtilsMockedStatic.verify(() ->
                WindowUtils.makeWindowVisible(jdialogArgumentCaptor.capture(),
                        Mockito.anyBoolean()));
        JDialog dialog = jdialogArgumentCaptor.getValue();
        // The casts and indexes follow the dialog's layout: content pane, panel 0, chooser at
        // child 1, its box at child 0, first number button at child 0. Reordering components in
        // the dialog breaks this walk with a ClassCastException or an index error.
        JComponent contentPane
                = (JComponent) dialog.getContentPane();
        JComponent contentPanel
                = (JComponent) contentPane.getComponent(0);
        JComponent chooser
                = (JComponent) contentPanel.getComponent(1);
        JComponent chooserBox
                = (JComponent) chooser.getComponent(0);
        AbstractButton numberChooser
                = (AbstractButton) chooserBox.getComponent(0);
        // A number is clicked first so the call button has a selection to act on.
        numberChooser.doClick();
        // The buttons panel is the third child of the same content panel, and the call button is
        // its first child.
        JComponent buttonsPanel
                = (JComponent) contentPanel.getComponent(2);
        SIPCommSnakeButton callButton
                = (SIPCommSnakeButton) buttonsPanel.getComponent(0);
        callButton.doClick();
        Mockito.verify(clickToDialDataHandler).makeCtdCall("testValue", "testString", "");
    }

}
