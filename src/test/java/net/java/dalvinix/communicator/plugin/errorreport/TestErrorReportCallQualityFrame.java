/*
 * Tests the checkbox panel and OK handling of ErrorReportCallQualityFrame, with its base frame and
 * rating widget mocked out. setUp registers mocked services in a ServiceMap and installs the
 * shared expectation helpers. It also makes every I18N string empty, enables call-rating error
 * reports, and builds the frame. The mocked RatingWidget returns the widgetLevel field, so each
 * test sets a rating, calls okPressed, and then checks which analytics events were sent.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.unittest.SwingUtilitiesExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestErrorReportCallQualityFrame
{
    @Mocked AnalyticsService analyticsService;
    @Mocked ConfigurationService configurationService;
    @Mocked DiagnosticsService diagsService;
    @Mocked ResourceManagementService resourceManagementService;
    @Mocked PacketLoggingService packetLoggingService;
    @Mocked SIPCommFrame sipCommFrame;
    @Mocked BufferedImage bufferedImage;
    @Mocked ConfigurationUtils configurationUtils;

    private ErrorReportCallQualityFrame frame;
    private ServiceMap serviceMap = new ServiceMap();
    /**
     * The rating that the mocked widget reports; it stays -1 until a test sets it.
     */
    private int widgetLevel = -1;

    @Before
    public void setUp()
    {
        // Must run first, because the helpers below receive serviceMap and initDependencies
        // replaces it with a new instance.
        initDependencies();
        new UtilActivatorExpectations(serviceMap);
        new ErrorReportActivatorExpectations(serviceMap);
        new SwingUtilitiesExpectations();

        new Expectations() {{
                resourceManagementService.getI18NString(anyString); result = ""; minTimes = 0;
                ConfigurationUtils.sendCallRatingErrorReport(); result = true; minTimes = 0;
            }};

        // Stubs the base frame's UI setup, message and visibility, so building and confirming the
        // frame opens no window.
        new MockUp<ErrorReportFrame> ()
        {
            @Mock void init() {}
            @Mock String getReportMessage() { return "REPORT MESSAGE"; }
            @Mock void setVisible(boolean isVisible) {}
        };

        new MockUp<ErrorReportCallQualityFrame.RatingWidget>()
        {
            @Mock void init() {}
            @Mock int getLevel() { return widgetLevel; }
        };

        // Built last so that it sees every mock and expectation above.
        frame = new ErrorReportCallQualityFrame("TITLE");
    }

    /**
     * Load serviceMap with services needed by checkboxes tests
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(resourceManagementService);
        serviceMap.put(configurationService);
        serviceMap.put(diagsService);
        serviceMap.put(analyticsService);
        serviceMap.put(packetLoggingService);

    }

    @SuppressWarnings("unused")
    @Test
    public void testMediaCheckbox()
    {
        String checkboxText = "INCLUDE MEDIA CHECKBOX TEXT";

        // This key-specific I18N result, recorded after setUp's catch-all, gives the checkbox a
        // recognisable label while other keys still return an empty string.
        new Expectations() {{
                packetLoggingService.allowedToWriteMedia(); result = false;
                resourceManagementService.getI18NString("plugin.errorreport.INCLUDE_MEDIA_DUMP"); result = checkboxText;
            }};

        // When media writing is not allowed, no checkbox is built.
        Assert.assertEquals(0, getAllCheckboxes().size());

        // allowedToWriteMedia now returns true for the next panel, which should hold one checkbox,
        // unchecked by default.
        new Expectations() {{
                packetLoggingService.allowedToWriteMedia(); result = true;
            }};

        ArrayList<JCheckBox> checkboxes = getAllCheckboxes();

        Assert.assertEquals(1, checkboxes.size());
        Assert.assertEquals(checkboxText, checkboxes.get(0).getText());
        Assert.assertFalse(checkboxes.get(0).isSelected());

    }

    /**
     * Check that an analytic is sent and an error report is created for a rating of 3.
     */
    @Test
    public void testSendAnalyticAndErrorReport()
    {
        // A rating of 3 is expected to send both the rating and a report, while a rating of 4 in
        // the next test sends only the rating.
        widgetLevel = 3;
        frame.createCheckboxes();
        frame.okPressed();

        new Verifications() {{
                analyticsService.onEvent(AnalyticsEventType.CALL_RATING, new String[] {"Rating", String.valueOf(3)});
                analyticsService.onEvent(AnalyticsEventType.SEND_ERROR_REPORT);
            }};
    }

    /**
     * Check that an analytic is sent but no error report is created for a rating of 4
     */
    @Test
    public void testSendAnalyticButNoErrorReport()
    {
        widgetLevel = 4;
        frame.createCheckboxes();
        frame.okPressed();


        new Verifications() {{
                analyticsService.onEvent(AnalyticsEventType.CALL_RATING, new String[] {"Rating", String.valueOf(4)});
                analyticsService.onEvent(AnalyticsEventType.SEND_ERROR_REPORT);
                // maxTimes = 0 applies only to the SEND_ERROR_REPORT call just above it, which
                // must never have happened; the rating event is still required.
                maxTimes = 0;
            }};
    }

    /**
     * Check that an analytic is sent but no error report is created when sending is not enabled
     * in the branding, even for a rating of 3.
     */
    @Test
    public void testSendErrorReportDisabled()
    {
        new Expectations() {{
                // Overrides the true result from setUp; with report sending off, the panel should
                // have no checkboxes and no report is sent, even for a rating of 3.
                ConfigurationUtils.sendCallRatingErrorReport(); result = false;
            }};
        Assert.assertEquals(0, getAllCheckboxes().size());

        widgetLevel = 3;
        frame.okPressed();

        new Verifications() {{
                analyticsService.onEvent(AnalyticsEventType.CALL_RATING, new String[] {"Rating", String.valueOf(3)});
                analyticsService.onEvent(AnalyticsEventType.SEND_ERROR_REPORT);
                maxTimes = 0;
            }};
    }

    /**
     * Strip out the checkboxes and return them
     * @return the checkboxes in the checkbox panel
     */
    private ArrayList<JCheckBox> getAllCheckboxes()
    {
        // Each call builds a new panel, so the result reflects the expectations in force at that
        // moment; only direct children are checked, not nested panels.
        JPanel checkboxPanel = frame.createCheckboxes();
        ArrayList<JCheckBox> checkboxes = new ArrayList<>();
        for (Component comp : checkboxPanel.getComponents())
        {
            if (comp instanceof JCheckBox)
            {
                checkboxes.add((JCheckBox)comp);
            }
        }
        return checkboxes;
    }

}
