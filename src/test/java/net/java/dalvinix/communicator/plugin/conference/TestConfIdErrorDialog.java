/*
 * Checks that each button in ConfIdErrorDialog's panel drives the matching Conference call: Retry
 * calls requestId() and Cancel calls cancel(false). Before each test, setUp replaces the static
 * activators and ConfigurationUtils with Mockito static mocks. This gives the dialog and its
 * desktop widgets a mocked resource service, a mocked configuration service and a stubbed
 * image-to-label chain, with no running platform behind them. Each test builds a dialog with no
 * owner, checks that the panel holds two components, clicks one button and verifies the matching
 * mocked Conference call.
 */
package net.java.dalvinix.communicator.plugin.conference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.swing.JLabel;

import net.java.dalvinix.communicator.plugin.conference.impls.Conference;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestConfIdErrorDialog {
  @Mock
  Conference mConference;
  @Mock
  ResourceManagementService mResourceManagementService;
  @Mock
  ScopedConfigurationService mGlobalConfigurationService;
  @Mock
  ConfigurationService mConfigurationService;
  @Mock
  BufferedImageFuture mImage;
  @Mock
  ImageIconFuture mIcon;
  JLabel label = new JLabel();

  /**
   * Static mocks stay registered on the thread until closed, so they are kept in fields and closed
   * in after().
   */
  private MockedStatic<ConferenceActivator> conferenceActivatorMockedStatic;
  private MockedStatic<DesktopUtilActivator> desktopUtilActivatorMockedStatic;
  private MockedStatic<UtilActivator> utilActivatorMockedStatic;
  private MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;


  @BeforeEach
  public void setUp() throws Exception {
    conferenceActivatorMockedStatic = Mockito.mockStatic(ConferenceActivator.class);
    // The dialog's static resource field reads ConferenceActivator.getResources(), so this stub
    // must be active before the dialog class is first used.
    conferenceActivatorMockedStatic.when(ConferenceActivator::getResources).thenReturn(mResourceManagementService);
    desktopUtilActivatorMockedStatic = Mockito.mockStatic(DesktopUtilActivator.class);
    desktopUtilActivatorMockedStatic.when(DesktopUtilActivator::getResources).thenReturn(mResourceManagementService);
    utilActivatorMockedStatic = Mockito.mockStatic(UtilActivator.class);
    utilActivatorMockedStatic.when(UtilActivator::getResources).thenReturn(mResourceManagementService);
    utilActivatorMockedStatic.when(UtilActivator::getConfigurationService).thenReturn(mConfigurationService);
    // lenient() stops Mockito's strict stubbing from failing a test in which global() is never
    // called.
    lenient().when(mConfigurationService.global()).thenReturn(mGlobalConfigurationService);
    // Because DesktopUtilActivator is statically mocked, this static call is recorded as a stub.
    // Together with the next two lines it makes any image lookup end in the same JLabel.
    when(DesktopUtilActivator.getImage(anyString())).thenReturn(mImage);
    when(mImage.getImageIcon()).thenReturn(mIcon);
    when(mIcon.addToLabel(any())).thenReturn(label);
    // No stubs are added, so every ConfigurationUtils static method returns Mockito's default
    // value, such as null, false or 0.
    configurationUtilsMockedStatic = Mockito.mockStatic(ConfigurationUtils.class);
  }

  @AfterEach
  public void after() {
    // Closing each static mock restores the real classes. Without this, the next test's mockStatic
    // on the same class fails because a static mock is still registered.
    conferenceActivatorMockedStatic.close();
    desktopUtilActivatorMockedStatic.close();
    utilActivatorMockedStatic.close();
    configurationUtilsMockedStatic.close();
  }

  @Test
  public void testConfIdErrorDialogRetryPressed() {
    // A null owner gives the dialog no parent window. The string "message id" is only passed on as
    // an I18N key to the mocked resource service.
    ConfIdErrorDialog errorDialog = new ConfIdErrorDialog(null, mConference, "message id");

    assertEquals(2, errorDialog.getButtonsPanel().getComponents().length);
    // This calls getButtonsPanel again, which builds a fresh panel, so the button clicked here is
    // not the one whose panel was counted on the line above.
    SIPCommBasicTextButton retryButton = (SIPCommBasicTextButton) errorDialog.getButtonsPanel().getComponent(0);

    // doClick runs the action listeners at once on this thread, so the verify that follows sees
    // the requestId call.
    retryButton.doClick();
    verify(mConference).requestId();
  }

  @Test
  public void testConfIdErrorDialogCancelPressed() {
    ConfIdErrorDialog errorDialog = new ConfIdErrorDialog(null, mConference, "message id");

    assertEquals(2, errorDialog.getButtonsPanel().getComponents().length);
    // Index 1 is Cancel because it was added to the panel after Retry.
    SIPCommBasicTextButton cancelButton = (SIPCommBasicTextButton) errorDialog.getButtonsPanel().getComponent(1);

    cancelButton.doClick();
    verify(mConference).cancel(false);
  }

}
