/*
 * Tests that the click-to-dial number chooser, built against mocked services and mocked static
 * activators, places a call with the chosen option and then closes its dialog. setUp fills a
 * service map, opens the static mocks and builds the chooser, whose constructor hands its dialog
 * to a stubbed WindowUtils.makeWindowVisible. The test captures that dialog, walks its component
 * tree by index, clicks the first option and then the call button, and verifies the handler call.
 * tearDown closes every static mock opened in setUp.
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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * Under MockitoExtension, stubs that no test uses make the test fail, so every stub in setUp but
 * the lenient one must be reached by building and using the chooser.
 */
@ExtendWith(MockitoExtension.class)
public class TestClickToDialNumberChooser
{
    /**
     * Fresh mocks are injected by MockitoExtension before each test, so no stubbing carries over
     * between tests.
     */
    @Mock ClickToDialDataHandler clickToDialDataHandler;
    @Mock ResourceManagementService resourceManagementService;
    @Mock PhoneNumberUtilsService phoneNumberUtilsService;
    @Mock ConfigurationService configurationService;
    @Mock ScopedConfigurationService global;
    @Mock ScopedConfigurationService user;
    @Mock BufferedImageFuture bufferedImageFuture;
    @Mock BufferedImage bufferedImage;

    /**
     * Static mocks stay active on this thread until closed, so each one opened in setUp must be
     * closed in tearDown or the next mockStatic of the same class fails.
     */
    MockedStatic<CommPortalProtocolActivator> portalProtocolActivatorMockedStatic;
    MockedStatic<DesktopUtilActivator> desktopUtilActivatorMockedStatic;
    MockedStatic<UtilActivator> utilActivatorMockedStatic;
    MockedStatic<WindowUtils> windowUtilsMockedStatic;

    /**
     * Holds the services that the Prepare* helpers expose through their mocked activators.
     */
    private ServiceMap serviceMap = new ServiceMap();

    private ClickToDialNumberChooser clickToDialNumberChooser;

    @BeforeEach
    public void setUp() throws Exception
    {
        serviceMap.put(resourceManagementService);
        serviceMap.put(phoneNumberUtilsService);
        serviceMap.put(configurationService);
        // Both scoped views are stubbed, so under strict stubbing the chooser must ask for both
        // global and user configuration.
        Mockito.when(configurationService.global()).thenReturn(global);
        Mockito.when(configurationService.user()).thenReturn(user);

        portalProtocolActivatorMockedStatic = PrepareCommPortalProtocolActivator.prepareMocks(serviceMap);
        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);
        desktopUtilActivatorMockedStatic = PrepareDesktopUtilActivator.prepareMocks(serviceMap);

        // Stubbing makeWindowVisible keeps any real window from showing and records the dialog so
        // the test can capture it.
        windowUtilsMockedStatic = Mockito.mockStatic(WindowUtils.class);
        windowUtilsMockedStatic.when(() -> WindowUtils.makeWindowVisible(Mockito.any(Window.class), Mockito.anyBoolean()))
                .thenAnswer((ia) -> null);

        // Every localized lookup returns "testString", which is why that text is the second
        // expected argument of makeCtdCall.
        Mockito.when(resourceManagementService.getI18NString(ArgumentMatchers.anyString())).thenReturn("testString");
        // Only this exact key is stubbed; other keys return null from the mock, and "testValue"
        // becomes the first expected argument of makeCtdCall.
        Mockito.when(global.getString("net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME")).thenReturn("testValue");
        Mockito.when(resourceManagementService.getBufferedImage(ArgumentMatchers.anyString())).thenReturn(bufferedImageFuture);
        // Lenient: the snake buttons resolve their images only when painted.
        Mockito.lenient().when(bufferedImageFuture.resolve()).thenReturn(bufferedImage);

        // The empty string passed here matches the empty third argument verified in the test.
        clickToDialNumberChooser = new ClickToDialNumberChooser(clickToDialDataHandler, "");
    }

    @AfterEach
    public void tearDown() throws Exception
    {
        portalProtocolActivatorMockedStatic.close();
        utilActivatorMockedStatic.close();
        desktopUtilActivatorMockedStatic.close();
        windowUtilsMockedStatic.close();
    }

    @Test
    public void testButtonActionsPerformed()
    {

        ArgumentCaptor<JDialog> jdialogArgumentCaptor = ArgumentCaptor.forClass(JDialog.class);
        // The verify also proves that the constructor made the dialog visible before any click.
        windowUtilsMockedStatic.verify(() -> WindowUtils.makeWindowVisible(jdialogArgumentCaptor.capture(), Mockito.anyBoolean()));

        JDialog dialog = jdialogArgumentCaptor.getValue();
        JComponent contentPane = (JComponent) dialog.getContentPane();

        // These indexes follow the chooser's panel layout; reordering its components makes these
        // casts or lookups fail.
        JComponent contentPanel = (JComponent) contentPane.getComponent(0);
        JComponent chooser = (JComponent) contentPanel.getComponent(1);
        JComponent chooserBox = (JComponent) chooser.getComponent(0);

        AbstractButton numberChooser = (AbstractButton) chooserBox.getComponent(0);

        // Clicks the first option so the call button has a selection to dial.
        numberChooser.doClick();

        JComponent buttonsPanel = (JComponent) contentPanel.getComponent(2);
        // The call button is expected to be the first component of the buttons panel.
        SIPCommSnakeButton callButton = (SIPCommSnakeButton) buttonsPanel.getComponent(0);
        callButton.doClick();

        Mockito.verify(clickToDialDataHandler).makeCtdCall("testValue", "testString", "");
        // The dialog is disposed, not just hidden, once the call is made.
        Assertions.assertFalse(dialog.isDisplayable());
    }
}
