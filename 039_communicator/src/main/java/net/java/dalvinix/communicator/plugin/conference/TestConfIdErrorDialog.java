/*
 * Checks that the conference ID error dialog shows exactly two buttons, and that clicking the
 * first asks the conference for a new ID while clicking the second cancels it without the flag.
 * Before each test, the static service getters on three activators are replaced with Mockito
 * static mocks, so the dialog's resource, configuration and image lookups land on mocks rather
 * than a running service framework. Each static mock is closed after the test.
 */
package net.java.dalvinix.communicator.plugin.conference;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.verify;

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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestConfIdErrorDialog
{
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
    /**
     * A real Swing label, handed back by the icon mock's addToLabel, so code that adds the icon to
     * a label gets a component rather than Mockito's null default.
     */
    JLabel label = new JLabel();
    private MockedStatic<ConferenceActivator>
            conferenceActivatorMockedStatic;
    private MockedStatic<DesktopUtilActivator>
            desktopUtilActivatorMockedStatic;
    private MockedStatic<UtilActivator>
            utilActivatorMockedStatic;
    private MockedStatic<ConfigurationUtils>
            configurationUtilsMockedStatic;

    @Before
    public void setUp() throws Exception
    {
        // All three activators return the same resource service mock, so a resource lookup reaches
        // one object whichever activator it goes through.
        conferenceActivatorMockedStatic = Mockito.mockStatic(ConferenceActivator.class);
        conferenceActivatorMockedStatic.when(
                ConferenceActivator::getResources).thenReturn(mResourceManagementService);

        desktopUtilActivatorMockedStatic = Mockito.mockStatic(DesktopUtilActivator.class);
        desktopUtilActivatorMockedStatic.when(
                DesktopUtilActivator::getResources).thenReturn(mResourceManagementService);

        utilActivatorMockedStatic = Mockito.mockStatic(UtilActivator.class);
        utilActivatorMockedStatic.when(
                UtilActivator::getResources).thenReturn(mResourceManagementService);
        utilActivatorMockedStatic.when(
                UtilActivator::getConfigurationService).thenReturn(mConfigurationService);
        // Without this, global() on the configuration mock would return null, and any read through
        // the global scope would fail.
        Mockito.when(mConfigurationService.global()).thenReturn(mGlobalConfigurationService);

        // This stub only takes effect because the DesktopUtilActivator static mock is already
        // open, so it must stay after that mockStatic call. Any image key gives the same image,
        // then icon, then label.
        Mockito.when(DesktopUtilActivator.getImage(Mockito.anyString())).thenReturn(mImage);
        Mockito.when(mImage.getImageIcon()).thenReturn(mIcon);
        Mockito.when(mIcon.addToLabel(Mockito.any())).thenReturn(label);

        // Nothing is stubbed here, so every static ConfigurationUtils call returns Mockito
        // defaults such as null, false or 0.
        configurationUtilsMockedStatic = Mockito.mockStatic(ConfigurationUtils.class);
    }

    @After
    public void after()
    {
        // Static mocks are tied to the current thread, and mocking the same class again while one
        // is still open fails, so each mock is closed after every test.
        conferenceActivatorMockedStatic.close();
        desktopUtilActivatorMockedStatic.close();
        utilActivatorMockedStatic.close();
        configurationUtilsMockedStatic.close();
    }

    @Test
    public void testConfIdErrorDialogRetryPressed()
    {
        ConfIdErrorDialog errorDialog = new ConfIdErrorDialog(null, mConference, "message id");
        assertEquals(2, errorDialog.getButtonsPanel().getComponents().length);
        // Index 0 is taken to be the retry button and index 1 the cancel button, so this depends
        // on the order the dialog adds them.
        SIPCommBasicTextButton retryButton = (SIPCommBasicTextButton) errorDialog.getButtonsPanel().getComponent(0);
        retryButton.doClick();
        verify(mConference).requestId();
    }

    @Test
    public void testConfIdErrorDialogCancelPressed()
    {
        ConfIdErrorDialog errorDialog = new ConfIdErrorDialog(null, mConference, "message id");
        assertEquals(2, errorDialog.getButtonsPanel().getComponents().length);
        SIPCommBasicTextButton cancelButton = (SIPCommBasicTextButton) errorDialog.getButtonsPanel().getComponent(1);
        cancelButton.doClick();
        verify(mConference).cancel(false);
    }
}
