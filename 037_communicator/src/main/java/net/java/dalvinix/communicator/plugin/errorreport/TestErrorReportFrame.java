/*
 * Unit tests for ErrorReportFrame, run under JMockit. setUp puts a dummy configuration service in
 * a service map and a resource service that maps each known error-report key to a fixed marker
 * string, so hint checks can compare plain concatenations. It also stubs the frame's init,
 * getReportMessage and setVisible, forces every JCheckBox to report unselected, and points the
 * activator's service getters at mocks. Each test builds frames from a reason, an error message, a
 * trace and a QA-mode flag. It then checks the hint text, the prefilled input, the checkbox count,
 * the stored suppression list, or that closing clears the active error in a real
 * DiagnosticsServiceImpl.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.dns.DummyResourceService;
import net.java.dalvinix.communicator.impl.unittest.SwingUtilitiesExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.msw.impl.analytics.AnalyticsServiceImpl;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.DiagnosticsServiceImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Unit tests for the error report frame: hint creation, input text,
 * checkboxes, error suppression and closing.
  */
@RunWith(JMockit.class)
public class TestErrorReportFrame
{
    /**
     * Reassigned by each test, often several times within one test.
     */
    private ErrorReportFrame frame;
    /**
     * Real diagnostics service created afresh in setUp and handed to the frame through the
     * UtilActivator expectation, so tests can read its active errors.
     */
    private DiagnosticsServiceImpl diagsService;

    /**
     * The initial map is replaced in initDependencies before anything reads it.
     */
    private ServiceMap serviceMap = new ServiceMap();

    /**
     * Marker strings returned by getCustomResource, so an expected hint is simply these markers
     * joined in the order the frame emits them.
     */
    private static final String KNOWN_ISSUE_HEADER = "KNOWN_ISSUE_HEADER";
    private static final String UNCAUGHT_EXCEPTION_HEADER = "UNCAUGHT_EXCEPTION_HEADER";
    private static final String USER_PROMPT_HEADER = "USER_PROMPT_HEADER";
    private static final String SEND_DIAGS_PROMPT = "SEND_DIAGS_PROMPT";
    private static final String FEEDBACK_PROMPT = "FEEDBACK_PROMPT";
    private static final String GDPR_INFO = "GDPR_INFO";
    private static final String DATABASE_MIGRATION_ERROR = "DATABASE_MIGRATION_ERROR";
    private static final String OUTLOOK_CRASHED = "OUTLOOK_CRASHED";
    private static final String RECREATE_CONTACT_LIST_ERROR = "RECREATE_CONTACT_LIST_ERROR";
    private static final String HANG_ON_SHUTDOWN = "HANG_ON_SHUTDOWN";
    private static final String CRASH_LAST_TIME = "CRASH_LAST_TIME";
    private static final String UNCAUGHT_EXCEPTION = "UNCAUGHT_EXCEPTION";
    private static final String USER = "USER";
    private static final String CALL_END = "CALL_END";
    private static final String QA_PREAMBLE = "QA_PREAMBLE";

    /**
     * testUserSuppression reads back what the frame wrote into this service's user scope.
     */
    private ConfigurationService configurationService =
            new DummyConfigurationService();
    private ResourceManagementService resources =
            new ErrorStringResourceManagementService();

    /**
     * These three are mocked; serviceMap and the ErrorReportActivator stubs hand out the first
     * two.
     */
    @Mocked AnalyticsServiceImpl analyticsService;
    @Mocked PacketLoggingService packetLoggingService;
    @Mocked ErrorReportZipper errorReportZipper;

    // Mocking out frame builder
    @Mocked SIPCommFrame sipCommFrame;
    @Mocked BoxLayout layout;


    /**
     * initDependencies must run first, so the map already holds its services when
     * UtilActivatorExpectations receives it.
     */
    @Before
    public void setUp()
    {
        initDependencies();

        new UtilActivatorExpectations(serviceMap);
        new SwingUtilitiesExpectations();

        new Expectations()
        {{
            // minTimes = 1 makes JMockit fail any test that never fetches the configuration
            // service.
            UtilActivator.getConfigurationService(); result = configurationService; minTimes = 1;

            // minTimes = 0 keeps the resource lookup optional.
            UtilActivator.getResources(); result = resources; minTimes = 0;
        }};

        // Diagnostics service used by the frames under test.
        diagsService = new DiagnosticsServiceImpl(false, 3, true);
        new Expectations()
        {{
            // Every test must look up the diagnostics service at least once.
            UtilActivator.getDiagnosticsService(); result = diagsService; minTimes = 1;
        }};

        // Support QA access
        new Expectations()
        {{
            // Optional; when the frame asks, media writing is reported as allowed.
            packetLoggingService.allowedToWriteMedia(); result = true; minTimes = 0;
        }};

        // Mock out initialization of the default ErrorReportFrame. We'll do
        // this manually in the test methods.
        new MockUp<ErrorReportFrame>()
        {
            // With init stubbed the frame builds no UI, so tests call createHint and
            // createCheckboxes themselves.
            @Mock void init(){}

            @Mock String getReportMessage() {return null;}

            @Mock void setVisible(boolean visible) {}
        };

        // Mock out isSelected so that checkboxes are never selected.
        new MockUp<JCheckBox>()
        {
            // Every checkbox reads as unchecked, whatever the test does to it.
            @Mock boolean isSelected()
            {
                return false;
            }
        };

        // Activator lookups return the mocked fields instead of real OSGi-backed services.
        new MockUp<ErrorReportActivator>()
        {
            @Mock AnalyticsService getAnalyticsService()
            {
                return analyticsService;
            }
            @Mock PacketLoggingService getPacketLoggingService()
            {
                return packetLoggingService;
            }
        };
    }

    /**
     * Fills a new map with the dummy configuration service and the mocked analytics service.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(analyticsService);
    }

    /**
     * Maps i18n keys to markers. POP_UP_HINT yields FEEDBACK_PROMPT and
     * POP_UP_PREAMBLE_MANUAL_REPORT yields USER, so some names differ from their keys.
     */
    private String getCustomResource(String key)
    {
        switch (key)
        {
        case "plugin.errorreport.KNOWN_ISSUE_HEADER":
            return KNOWN_ISSUE_HEADER;
        case "plugin.errorreport.UNCAUGHT_EXCEPTION_HEADER":
            return UNCAUGHT_EXCEPTION_HEADER;
        case "plugin.errorreport.USER_PROMPT_HEADER":
            return USER_PROMPT_HEADER;
        case "plugin.errorreport.SEND_DIAGS_PROMPT":
            return SEND_DIAGS_PROMPT;
        case "plugin.errorreport.POP_UP_HINT":
            return FEEDBACK_PROMPT;
        case "plugin.errorreport.OUTLOOK_CRASHED":
            return OUTLOOK_CRASHED;
        case "plugin.errorreport.RECREATE_CONTACT_LIST":
            return RECREATE_CONTACT_LIST_ERROR;
        case "plugin.errorreport.DATABASE_MIGRATION":
            return DATABASE_MIGRATION_ERROR;
        case "plugin.errorreport.HANG_ON_SHUTDOWN":
            return HANG_ON_SHUTDOWN;
        case "plugin.errorreport.CRASH_LAST_TIME":
            return CRASH_LAST_TIME;
        case "plugin.errorreport.UNCAUGHT_EXCEPTION":
            return UNCAUGHT_EXCEPTION;
        case "plugin.errorreport.POP_UP_PREAMBLE_MANUAL_REPORT":
            return USER;
        case "plugin.errorreport.POP_UP_PREAMBLE_QA_MODE":
            return QA_PREAMBLE;
        case "plugin.errorreport.POP_UP_GDPR_INFO":
            return GDPR_INFO;
        // Any key not listed resolves to null.
        default:
            return null;
        }
    }

    /**
     * Covers three ways of closing: cancel, OK and dispose. Each must remove the active error
     * registered under the same string as the frame's error message.
     */
    @Test
    public void testFrameClosing()
    {
        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, "KNOWN PROBLEM", null, false);
        diagsService.addActiveError("KNOWN PROBLEM");
        frame.cancelPressed();
        assert(diagsService.getActiveErrors().isEmpty());

        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, "KNOWN PROBLEM", null, false);
        diagsService.addActiveError("KNOWN PROBLEM");
        // init is stubbed, so the checkboxes are built explicitly before okPressed.
        frame.createCheckboxes();
        frame.okPressed();
        assert(diagsService.getActiveErrors().isEmpty());

        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, "KNOWN PROBLEM", null, false);
        diagsService.addActiveError("KNOWN PROBLEM");
        frame.dispose();
        assert(diagsService.getActiveErrors().isEmpty());
    }

    /**
     * Hints are wrapped in html/body tags, with the markers concatenated and no separators.
     */
    @Test
    public void testHintCreation()
    {
        String op = "<html><body>";
        String cl = "</body></html>";

        /***** Testing that the correct prompts are added for various error reasons *****/

        // General known issue, no server-specific additions
        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, "KNOWN PROBLEM", null, false);
        // For KNOWN_PROBLEM this gives
        // "<html><body>KNOWN_ISSUE_HEADERSEND_DIAGS_PROMPTGDPR_INFO</body></html>".
        String expectedHint = op + KNOWN_ISSUE_HEADER + SEND_DIAGS_PROMPT + GDPR_INFO + cl;
        Assert.assertEquals(expectedHint, frame.createHint());
        frame.dispose();

        // Server-specific known issue
        frame = new ErrorReportFrame(ReportReason.DATABASE_MIGRATION_ERROR, "DATABASE MIGRATION ERROR", null, false);
        // A reason with its own text puts that text between the known-issue header and the
        // send-diagnostics prompt.
        expectedHint = op + KNOWN_ISSUE_HEADER + DATABASE_MIGRATION_ERROR + SEND_DIAGS_PROMPT + GDPR_INFO + cl;
        Assert.assertEquals(expectedHint, frame.createHint());
        frame.dispose();

        // QA Mode-specific
        frame = new ErrorReportFrame(ReportReason.OUTLOOK_CRASHED, "OUTLOOK CRASHED", null, true);
        // In QA mode the hint is only the QA preamble plus GDPR info. The reason's header and text
        // and the diagnostics prompt are all left out, even though the reason is OUTLOOK_CRASHED.
        expectedHint = op + QA_PREAMBLE + GDPR_INFO + cl;
        Assert.assertEquals(expectedHint, frame.createHint());
    }

    /**
     * In QA mode the input field is prefilled with the trace passed in.
     */
    @Test
    public void testTraceInQAMode()
    {
        String errorMessage = getTestStackTrace();
        frame = new ErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION, errorMessage, errorMessage, true);
        Assert.assertEquals(errorMessage,
                            frame.getInputText());
    }

    /**
     * Outside QA mode the same trace is not copied into the input, which stays empty.
     */
    @Test
    public void testTraceNotQAMode()
    {
        String errorMessage = getTestStackTrace();
        frame = new ErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION, errorMessage, errorMessage, false);
        Assert.assertEquals("",
                            frame.getInputText());
    }

    /**
     * A known problem yields four accessible children in the checkbox panel, while a manual USER
     * report yields one fewer.
     */
    @Test
    public void testUserSuppressionAndContactsCheckboxesAppear()
    {
        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, null, null,
                                     false);
        JPanel checkboxes = frame.createCheckboxes();
        Assert.assertEquals(4, checkboxes.getAccessibleContext().getAccessibleChildrenCount());

        frame = new ErrorReportFrame(ReportReason.USER, null, null,
                                     false);
        checkboxes = frame.createCheckboxes();
        Assert.assertEquals(3, checkboxes.getAccessibleContext().getAccessibleChildrenCount());
    }

    /**
     * The reason's name is passed as the error message, and suppressing it stores a nested list
     * under the user-suppressed-errors key.
     */
    @Test
    public void testUserSuppression()
    {
        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, ReportReason.KNOWN_PROBLEM.getName(), null,
                                     false);
        frame.addSuppressedError();

        String storedErrorList =
                configurationService.user().getString(
                        "net.java.dalvinix.communicator.plugin.errorreport.USER_SUPPRESSED_ERRORS", "");
        // The expected value shows KNOWN_PROBLEM's name is "KNOWN PROBLEM"; the "" default would
        // appear if nothing had been stored.
        Assert.assertEquals("[[KNOWN PROBLEM]]",
                            storedErrorList);
    }

    /**
     * Builds a real multi-line stack trace by forcing an exception and printing it into a string.
     */
    private String getTestStackTrace()
    {
        String errorMessage = null;

        try
        {
            // Integer division by zero always throws ArithmeticException, so the catch block
            // always runs and the result is not null.
            int x = 1/0;
        }
        catch (Exception e)
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            errorMessage = sw.toString();
        }
        return errorMessage;
    }

    /**
     * Sends every i18n lookup through getCustomResource, so the frame sees only the marker strings
     * or null.
     */
    private class ErrorStringResourceManagementService extends DummyResourceService
    {
        @Override
        public String getI18NString(String key)
        {
            return getCustomResource(key);
        }
    }
}
