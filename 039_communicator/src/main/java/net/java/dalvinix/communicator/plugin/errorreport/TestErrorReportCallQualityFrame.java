/*
 * Unit tests for the call-quality rating frame. Each test builds the frame inside a scoped
 * construction mock that makes every RatingWidget report a chosen level. It then drives the
 * frame's panel-building, OK and cancel paths and checks the analytics and insights calls that
 * result. setUp installs static mocks for the activators, image loading, OS detection,
 * configuration helpers and JFrame so the Swing frame can be built from mocked services held in
 * one ServiceMap. after closes each static mock, because Mockito static mocks are bound to the
 * thread and cannot be registered again while still open.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import static org.mockito.Mockito.*;

import com.metaswitch.maxanalytics.event.SendFeedbackMethod;
import com.metaswitch.maxanalytics.event.SendFeedbackReason;
import com.metaswitch.maxanalytics.event.SendFeedbackSubmitted;
import com.metaswitch.maxanalytics.event.SendFollowupEmail;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ImageUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.PrepareDesktopUtilActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Answers;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestErrorReportCallQualityFrame
{
    @Mock AnalyticsService analyticsService;
    @Mock InsightsService insightsService;
    @Mock ConfigurationService configurationService;
    @Mock ScopedConfigurationService global;
    @Mock ScopedConfigurationService user;
    @Mock DiagnosticsService diagsService;
    @Mock ResourceManagementService resourceManagementService;
    @Mock PacketLoggingService packetLoggingService;
    @Mock BufferedImage bufferedImage;
    @Mock ImageIconFuture imageIconFuture;
    /**
     * Deep stubs make chained calls on the image future return further mocks rather than null.
     */
    @Mock(answer = Answers.RETURNS_DEEP_STUBS) BufferedImageFuture bufferedImageFuture;
    private MockedStatic<UtilActivator> utilActivatorMockedStatic;
    private MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;
    private MockedStatic<ErrorReportActivator> errorReportActivatorMockedStatic;
    private MockedStatic<JFrame> jFrameMockedStatic;
    private MockedStatic<DesktopUtilActivator> desktopUtilActivatorMockedStatic;
    private MockedStatic<ImageUtils> imageUtilsMockedStatic;
    private MockedStatic<OSUtils> osUtilsMockedStatic;
    /**
     * Used only by verifyEventChangeSettingAnalytics; the other verify helpers make their own
     * captors.
     */
    private ArgumentCaptor<InsightsEvent> captor;
    private ErrorReportCallQualityFrame frame;
    /**
     * Replaced with a fresh map by initDependencies before every test.
     */
    private ServiceMap serviceMap = new ServiceMap();

    @Before
    public void setUp() {
        // Must run before the activator preparers, because it swaps in a new map and the preparers
        // are handed whatever map the field holds at that moment.
        initDependencies();
        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);
        errorReportActivatorMockedStatic = PrepareErrorReportActivator.prepareMocks(serviceMap);
        desktopUtilActivatorMockedStatic = PrepareDesktopUtilActivator.prepareMocks(serviceMap);

        // mocks an image size of 0
        when(bufferedImage.getWidth()).thenReturn(0);
        when(bufferedImage.getHeight()).thenReturn(0);
        imageUtilsMockedStatic = Mockito.mockStatic(ImageUtils.class);
        // isNull(URL.class) selects the URL overload, so an image lookup with a null URL yields
        // the zero-sized mocked image.
        imageUtilsMockedStatic.when(() -> ImageUtils.getBufferedImage((URL) isNull(URL.class))).thenReturn(bufferedImage);

        // Reports that we are running in unit tests
        osUtilsMockedStatic = Mockito.mockStatic(OSUtils.class);
        osUtilsMockedStatic.when(OSUtils::isUT).thenReturn(true);

        when(configurationService.global()).thenReturn(global);
        when(configurationService.user()).thenReturn(user);
        // With no default answer given, every ConfigurationUtils static returns Mockito's empty
        // default unless stubbed below.
        configurationUtilsMockedStatic = Mockito.mockStatic(ConfigurationUtils.class);

        // Deep stubs let any other static JFrame call return a mock instead of failing.
        jFrameMockedStatic = mockStatic(JFrame.class, withSettings()
                .defaultAnswer(RETURNS_DEEP_STUBS));
        // Pins the static decoration flag that Swing frames consult to false.
        jFrameMockedStatic.when(JFrame::isDefaultLookAndFeelDecorated).thenReturn(false);

        // Enables the error-report path by default; testSendErrorReportDisabled overrides this
        // stub inside its own test.
        configurationUtilsMockedStatic.when(ConfigurationUtils::sendCallRatingErrorReport).thenReturn(true);
        // Lenient because not every test reads these values, and the strict runner would otherwise
        // fail on unused stubs.
        lenient().when(resourceManagementService.getI18NString(anyString())).thenReturn("");
        // Every settings lookup answers "true", whatever the key.
        lenient().when(resourceManagementService.getSettingsString(anyString())).thenReturn("true");
        lenient().when(resourceManagementService.getBufferedImage(anyString())).thenReturn(bufferedImageFuture);
        lenient().when(resourceManagementService.getImage(anyString())).thenReturn(imageIconFuture);
        // A new captor per test, so captured events never carry over between tests.
        captor = ArgumentCaptor.forClass(InsightsEvent.class);
    }

    @After
    public void after()
    {
        // Each static mock is closed so the next test can open the same mock again on this thread.
        utilActivatorMockedStatic.close();
        configurationUtilsMockedStatic.close();
        errorReportActivatorMockedStatic.close();
        desktopUtilActivatorMockedStatic.close();
        jFrameMockedStatic.close();
        imageUtilsMockedStatic.close();
        osUtilsMockedStatic.close();
    }

    private void initDependencies()
    {
        // A fresh map per test keeps the previous test's mock instances from being registered
        // again.
        serviceMap = new ServiceMap();
        serviceMap.put(resourceManagementService);
        serviceMap.put(configurationService);
        serviceMap.put(diagsService);
        serviceMap.put(analyticsService);
        serviceMap.put(packetLoggingService);
        serviceMap.put(insightsService);
    }

    @Test
    public void testMediaCheckbox()
    {
        // Level -1 is never submitted here, since this test only inspects the checkbox panel.
        prepareMocks(-1, () -> {
            String checkboxText = "INCLUDE MEDIA CHECKBOX TEXT";
            // dont show mediaCheckBox if not allowed
            when(packetLoggingService.allowedToWriteMedia()).thenReturn(false);
            when(resourceManagementService.getI18NString("plugin.errorreport.INCLUDE_MEDIA_DUMP")).thenReturn(checkboxText);
            // getCheckboxesInCheckboxPanel builds a new panel on each call, so re-stubbing
            // allowedToWriteMedia before the next call changes the result.
            Assert.assertEquals(0, getCheckboxesInCheckboxPanel().size());

            // show mediaCheckBox if allowed
            when(packetLoggingService.allowedToWriteMedia()).thenReturn(true);

            ArrayList<JCheckBox> checkboxes = getCheckboxesInCheckboxPanel();
            Assert.assertEquals(1, checkboxes.size());

            // checkbox has correct text
            Assert.assertEquals(checkboxText, checkboxes.get(0).getText());

            // checkbox is unchecked
            Assert.assertFalse(checkboxes.get(0).isSelected());
        });
    }

    @Test
    public void testSendAnalyticAndErrorReport()
    {
        // With level 3 the test expects an error report to be sent, while level 4 in the next test
        // expects none.
        prepareMocks(3, () -> {
            // Check that analytics event sent and error report sent
            frame.createNonTextInputPanel(); // this method is called in order to set up the rating widgets
            frame.okPressed();
            // The level is passed as a string, so level 3 arrives as "3".
            verify(analyticsService).onEvent(AnalyticsEventType.CALL_RATING, "Rating", String.valueOf(3));
            verify(analyticsService).onEvent(AnalyticsEventType.SEND_ERROR_REPORT);
            verifyEventChangeSettingAnalytics();
            // Expects a feedback event with Submitted YES, method EAS and reason CALL_RATING, plus
            // a follow-up email event marked NOT_ASKED.
            verifySendFeedbackSentEvent();
        });
    }

    @Test
    public void testSendAnalyticButNoErrorReport()
    {
        prepareMocks(4, () -> {
            // Check that analytics event sent and no error report sent
            frame.createNonTextInputPanel(); // this method is called in order to set up the rating widgets
            frame.okPressed();
            verify(analyticsService).onEvent(AnalyticsEventType.CALL_RATING, "Rating", String.valueOf(4));
            // Level 4 must produce the rating event but no error-report event.
            verify(analyticsService, never()).onEvent(AnalyticsEventType.SEND_ERROR_REPORT);
            verifyEventChangeSettingAnalytics();
        });
    }

    @Test
    public void testSendErrorReportDisabled()
    {
        prepareMocks(3, () -> {
            // The stub is replaced after the frame is built but before the panel is built. The
            // panel then has no checkboxes, and OK at level 3 sends no error report.
            configurationUtilsMockedStatic.when(ConfigurationUtils::sendCallRatingErrorReport).thenReturn(false);
            Assert.assertEquals(0, getCheckboxesInCheckboxPanel().size());
            frame.okPressed();
            verify(analyticsService).onEvent(AnalyticsEventType.CALL_RATING, "Rating", String.valueOf(3));
            verify(analyticsService, never()).onEvent(AnalyticsEventType.SEND_ERROR_REPORT);
            verifyEventChangeSettingAnalytics();
        });
    }

    @Test
    public void testDontShowAgainSavedOnSendPressed() {
        // Level 1 is used only to complete the rating; the check is on the persisted setting.
        prepareMocks(1, () -> {
            frame.createNonTextInputPanel(); // this method is called in order to set up the dontShowAgainCheckbox
            frame.okPressed();
            // The frame must write setShowCallRating with true when OK is pressed.
            configurationUtilsMockedStatic.verify(() -> ConfigurationUtils.setShowCallRating(true));
            verifyEventChangeSettingAnalytics();
        });
    }

    @Test
    public void testDontShowAgainSavedOnClosePressed() {
        prepareMocks(1, () -> {
            frame.createNonTextInputPanel(); // this method is called in order to set up the dontShowAgainCheckbox
            // Cancel must persist the same setting and log a feedback event with Submitted NO.
            frame.cancelPressed();
            configurationUtilsMockedStatic.verify(() -> ConfigurationUtils.setShowCallRating(true));
            verifyEventChangeSettingAnalytics();
            verifySendFeedbackNotSentEvent();
        });
    }

    /**
     * Only direct children of the built panel are counted, so a checkbox nested inside a sub-panel
     * would not be found.
     */
    private ArrayList<JCheckBox> getCheckboxesInCheckboxPanel()
    {
        JPanel checkboxPanel = frame.createNonTextInputPanel();

        ArrayList<JCheckBox> checkboxes = new ArrayList<>();

        for(Component comp : checkboxPanel.getComponents())
        {
            if(comp instanceof JCheckBox)
            {
                checkboxes.add((JCheckBox) comp);
            }
        }

        return checkboxes;
    }

    /**
     * The try-with-resources block keeps the construction mock active through construction and the
     * whole callback. Every RatingWidget made in that time is a mock whose getLevel returns
     * widgetLevel; for example, prepareMocks(3, ...) makes okPressed report "3". Widgets made
     * after the block ends would be real.
     */
    private void prepareMocks(int widgetLevel, PrepareMocksCallback callback)
    {
        try (MockedConstruction<ErrorReportCallQualityFrame.RatingWidget>
                     ratingWidgetMockedConstruction = Mockito.mockConstruction(
                     ErrorReportCallQualityFrame.RatingWidget.class,
                     (ratingWidget, context) -> when(ratingWidget.getLevel()).thenReturn(widgetLevel))){
            frame = new ErrorReportCallQualityFrame("TITLE");
            callback.onMocksPrepared();
        }
    }

    private void verifyEventChangeSettingAnalytics()
    {
        // Captures every logged event. If none has the settings-change type, findFirst().get()
        // throws NoSuchElementException and the test fails.
        verify(insightsService, atLeastOnce()).logEvent(captor.capture());
        InsightsEvent event = captor.getAllValues().stream()
                .filter(insightsEvent -> "User - Settings - Change"
                        .equals(insightsEvent.getEventType())).findFirst().get();
        // The first settings-change event must carry exactly four properties.
        Assert.assertEquals(4, event.getProperties().size());
    }

    private void verifySendFeedbackSentEvent()
    {
        // The local captor shadows the field, so captures from earlier helpers are not mixed in.
        ArgumentCaptor<InsightsEvent> captor = ArgumentCaptor.forClass(InsightsEvent.class);
        verify(insightsService, atLeastOnce()).logEvent(captor.capture());

        InsightsEvent sendFeedbackEvent = captor.getAllValues().stream()
                .filter(insightsEvent -> "User - Send feedback"
                        .equals(insightsEvent.getEventType())).findFirst().get();
        Map<String, String> properties = sendFeedbackEvent.getProperties();
        Assert.assertEquals(SendFeedbackSubmitted.YES.getValue$maxanalytics(), properties.get("Submitted"));
        Assert.assertEquals(SendFeedbackMethod.EAS.getValue$maxanalytics(), properties.get("Method"));
        Assert.assertEquals(SendFeedbackReason.CALL_RATING.getValue$maxanalytics(), properties.get("Reason"));

        InsightsEvent sendFollowupEmailEvent = captor.getAllValues().stream()
                .filter(insightsEvent -> "User - Send followup email"
                        .equals(insightsEvent.getEventType())).findFirst().get();
        // The follow-up email event must report NOT_ASKED.
        Assert.assertEquals(SendFollowupEmail.NOT_ASKED.getValue$maxanalytics(),
                sendFollowupEmailEvent.getProperties().get("Submitted"));
    }

    private void verifySendFeedbackNotSentEvent()
    {
        ArgumentCaptor<InsightsEvent> captor = ArgumentCaptor.forClass(InsightsEvent.class);
        verify(insightsService, atLeastOnce()).logEvent(captor.capture());

        InsightsEvent sendFeedbackEvent = captor.getAllValues().stream()
                .filter(insightsEvent -> "User - Send feedback"
                        .equals(insightsEvent.getEventType())).findFirst().get();
        Map<String, String> properties = sendFeedbackEvent.getProperties();
        // Unlike the sent case, no Method property is checked when feedback is not submitted.
        Assert.assertEquals(SendFeedbackSubmitted.NO.getValue$maxanalytics(), properties.get("Submitted"));
        Assert.assertEquals(SendFeedbackReason.CALL_RATING.getValue$maxanalytics(), properties.get("Reason"));
    }

    /**
     * The callback runs inside prepareMocks while the RatingWidget construction mock is active.
     */
    private interface PrepareMocksCallback
    {
        void onMocksPrepared();
    }
}
