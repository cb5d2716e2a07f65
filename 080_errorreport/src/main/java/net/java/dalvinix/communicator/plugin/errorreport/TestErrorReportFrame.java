/*
 * Tests ErrorReportFrame under JMockit. The frames run against a real DiagnosticsServiceImpl and a
 * mocked ErrorReportActivator. setUp makes the activator return a dummy configuration service, a
 * resource service that maps each i18n key to a fixed token, a shared heap-dump map and the
 * diagnostics service. It also stubs frame init, visibility and the report message so no window
 * opens. Each test then builds frames directly and checks one of the following: the active-error
 * set, the HTML hint made from the tokens, the input text, the checkbox count, or the stored
 * user-suppressed list.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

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

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public class TestErrorReportFrame {

    private ErrorReportFrame frame;
    private DiagnosticsServiceImpl diagsService;
    private ServiceMap serviceMap = new ServiceMap();
    /**
     * Tokens returned by the fake resource service, so each expected hint is just these constants
     * concatenated in order.
     */
    private static final String KNOWN_ISSUE_HEADER = "KNOWN_ISSUE_HEADER";
    private static final String UNCAUGHT_EXCEPTION_HEADER = "UNCAUGHT_EXCEPTION_HEADER";
    private static final String SEND_DIAGS_PROMPT = "SEND_DIAGS_PROMPT";
    private static final String FEEDBACK_PROMPT = "FEEDBACK_PROMPT";
    private static final String GDPR_INFO = "GDPR_INFO";
    private static final String DATABASE_MIGRATION_ERROR = "DATABASE_MIGRATION_ERROR";
    private static final String OUTLOOK_CRASHED = "OUTLOOK_CRASHED";
    private static final String HANG_ON_SHUTDOWN = "HANG_ON_SHUTDOWN";
    private static final String CRASH_LAST_TIME = "CRASH_LAST_TIME";
    private static final String UNCAUGHT_EXCEPTION = "UNCAUGHT_EXCEPTION";
    private static final String USER = "USER";
    private static final String QA_PREAMBLE = "QA_PREAMBLE";

    /**
     * Shared with the diagnostics service and the frames through the activator expectation. Values
     * they write, such as the user-suppressed list, can be read back here, and
     * testHeapDumpCheckbox sets DUMP_HEAP_ON_OOM on it.
     */
    private ConfigurationService configurationService = new DummyConfigurationService();
    private ResourceManagementService resources = new ErrorStringResourceManagementService();
    @Mocked
    AnalyticsServiceImpl analyticsService;
    @Mocked
    PacketLoggingService packetLoggingService;
    @Mocked
    ErrorReportZipper errorReportZipper;
    @Mocked
    SIPCommFrame sipCommFrame;
    @Mocked
    BoxLayout layout;
    @Mocked
    ErrorReportActivator errorReportActivator;
    /**
     * The expectation returns this same map instance on every call. Filling or clearing it between
     * frame constructions changes what the next frame sees.
     */
    Map<String, String> heapDumpFileMap = new HashMap<>();

    @Before
    public void setUp() {
        // Dependencies for ServiceUtils
        initDependencies();
        // Runs after initDependencies so the map it is given already holds the resource service
        // entry.
        new UtilActivatorExpectations(serviceMap);

        // Stop UI requests getting sent to the event threads
        new SwingUtilitiesExpectations();

        // Must be recorded before DiagnosticsServiceImpl is built below, because that class's
        // field initializers call ErrorReportActivator.getConfigurationService() and read the
        // suppressed-error lists. That call also satisfies minTimes = 1. getResources allows zero
        // calls because not every test path asks for strings.
        new Expectations() {
            {
                errorReportActivator.getConfigurationService();
                result = configurationService;
                minTimes = 1;
                errorReportActivator.getResources();
                result = resources;
                minTimes = 0;
            }
        };

        // qaMode false, maxErrors 3, uncaught exceptions shown. Since 3 is nonzero, data sending
        // is on.
        diagsService = new DiagnosticsServiceImpl(false, 3, true);

        new Expectations() {
            {
                errorReportActivator.getHeapDumpFiles();
                result = heapDumpFileMap;
                minTimes = 0;

                errorReportActivator.getDiagnosticsService();
                result = diagsService;
                minTimes = 1;

                packetLoggingService.allowedToWriteMedia();
                result = true;
                minTimes = 0;
            }
        };

        // Stop real ErrorReportFrame being constructed, which would open window
        new MockUp<ErrorReportFrame>() {
            @Mock
            void init() {}
            @Mock
            String getReportMessage() { return null; }
            @Mock
            void setVisible(boolean visible) {}
        };

        // Make sure suppressing errors is off by default for the tests
        new MockUp<JCheckBox>() {
            @Mock
            boolean isSelected() { return false; }
        };

        // Replaces the activator's static getters, so frame code that reaches analytics or packet
        // logging gets the @Mocked instances above.
        new MockUp<ErrorReportActivator>() {
            @Mock
            AnalyticsService getAnalyticsService() {
                return analyticsService;
            }
            @Mock
            PacketLoggingService getPacketLoggingService() {
                return packetLoggingService;
            }
        };
    }

    /**
     * Builds a fresh map for each test, with only the resource service registered.
     */
    private void initDependencies() {
        serviceMap = new ServiceMap();
        serviceMap.put("ResourceManagementService", resources);
    }

    /**
     * Any key not listed returns null, so an unexpected string lookup shows up as "null" in a
     * built hint rather than as a token. Two keys map to differently named tokens: POP_UP_HINT
     * gives FEEDBACK_PROMPT, and POP_UP_PREAMBLE_MANUAL_REPORT gives USER.
     */
    private String getCustomResource(String key) {
        switch (key) {
            case "plugin.errorreport.KNOWN_ISSUE_HEADER": return KNOWN_ISSUE_HEADER;
            case "plugin.errorreport.UNCAUGHT_EXCEPTION_HEADER": return UNCAUGHT_EXCEPTION_HEADER;
            case "plugin.errorreport.SEND_DIAGS_PROMPT": return SEND_DIAGS_PROMPT;
            case "plugin.errorreport.POP_UP_HINT": return FEEDBACK_PROMPT;
            case "plugin.errorreport.OUTLOOK_CRASHED": return OUTLOOK_CRASHED;
            case "plugin.errorreport.DATABASE_MIGRATION": return DATABASE_MIGRATION_ERROR;
            case "plugin.errorreport.HANG_ON_SHUTDOWN": return HANG_ON_SHUTDOWN;
            case "plugin.errorreport.CRASH_LAST_TIME": return CRASH_LAST_TIME;
            case "plugin.errorreport.UNCAUGHT_EXCEPTION": return UNCAUGHT_EXCEPTION;
            case "plugin.errorreport.POP_UP_PREAMBLE_MANUAL_REPORT": return USER;
            case "plugin.errorreport.POP_UP_PREAMBLE_QA_MODE": return QA_PREAMBLE;
            case "plugin.errorreport.POP_UP_GDPR_INFO": return GDPR_INFO;
        }
        return null;
    }

    /**
     * Checks that each way of closing a frame (Cancel, OK after its checkboxes exist, and dispose)
     * removes the error ID that was marked active for it.
     */
    @Test
    public void testFrameClosing() {
        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, "KNOWN PROBLEM", null, false);
        diagsService.addActiveError("KNOWN PROBLEM");
        frame.cancelPressed();
        assert diagsService.getActiveErrors().isEmpty(); // Make sure error was removed after Cancel

        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, "KNOWN PROBLEM", null, false);
        diagsService.addActiveError("KNOWN PROBLEM");
        frame.createCheckboxes();
        frame.okPressed();
        assert diagsService.getActiveErrors().isEmpty(); // Make sure error was removed after OK

        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, "KNOWN PROBLEM", null, false);
        diagsService.addActiveError("KNOWN PROBLEM");
        frame.dispose();
        assert diagsService.getActiveErrors().isEmpty(); // Make sure error was removed after dispose
    }

    /**
     * The hint is the resource tokens wrapped in html/body tags. The reason picks which tokens
     * appear and in what order.
     */
    @Test
    public void testHintCreation() {

        String op = "<html><body>";
        String cl = "</body></html>";

        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, "KNOWN PROBLEM", null, false);
        // KNOWN_PROBLEM gives
        // "<html><body>KNOWN_ISSUE_HEADERSEND_DIAGS_PROMPTGDPR_INFO</body></html>".
        String expectedHint = op + KNOWN_ISSUE_HEADER + SEND_DIAGS_PROMPT + GDPR_INFO + cl;
        Assert.assertEquals(expectedHint, frame.createHint());
        frame.dispose();
        frame = new ErrorReportFrame(ReportReason.DATABASE_MIGRATION_ERROR, "DATABASE MIGRATION ERROR", null, false);
        // A reason-specific token is inserted between the known-issue header and the send prompt.
        expectedHint = op + KNOWN_ISSUE_HEADER + DATABASE_MIGRATION_ERROR + SEND_DIAGS_PROMPT + GDPR_INFO + cl;
        Assert.assertEquals(expectedHint, frame.createHint());
        frame.dispose();

        // In QA mode the hint starts with the QA preamble
        frame = new ErrorReportFrame(ReportReason.OUTLOOK_CRASHED, "OUTLOOK CRASHED", null, true);
        // In QA mode the header and send prompt are dropped, leaving only the preamble and the
        // GDPR text.
        expectedHint = op + QA_PREAMBLE + GDPR_INFO + cl;
        Assert.assertEquals(expectedHint, frame.createHint());
    }

    @Test
    public void testTraceInQAMode() {
        // In QA mode the third constructor argument, here a stack trace, is shown as the input
        // text unchanged.
        String errorMessage = getTestStackTrace();
        frame = new ErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION, errorMessage, errorMessage, true);
        Assert.assertEquals(errorMessage, frame.getInputText());
    }

    @Test
    public void testTraceNotQAMode() {
        String errorMessage = getTestStackTrace();
        frame = new ErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION, errorMessage, errorMessage, false);
        // Outside QA mode the same trace is withheld and the input starts empty.
        Assert.assertEquals("", frame.getInputText());
    }

    /**
     * Counts the children of the checkbox panel. A user-initiated report has one fewer than a
     * known-problem report.
     */
    @Test
    public void testUserSuppressionAndContactsCheckboxesAppear() {
        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, null, null, false);
        checkNumberOfCheckboxes(frame, 4);
        frame = new ErrorReportFrame(ReportReason.USER, null, null, false);
        // One fewer child for a user report
        checkNumberOfCheckboxes(frame, 3);
    }

    /**
     * The stored list uses the "[[id]]" form that DiagnosticsServiceImpl.checkUserSuppressedError
     * splits apart when deciding whether to open a frame.
     */
    @Test
    public void testUserSuppression() {
        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM,
                ReportReason.KNOWN_PROBLEM.getName(), null, false);
        frame.addSuppressedError();

        String storedErrorList = configurationService.user().getString(
                "net.java.dalvinix.communicator.plugin.errorreport.USER_SUPPRESSED_ERRORS", "");
        Assert.assertEquals("[[KNOWN PROBLEM]]", storedErrorList);
    }

    /**
     * The extra heap-dump checkbox (5 instead of 4) appears only when all three conditions hold:
     * the reason is OOM_CRASH_LAST_TIME, DUMP_HEAP_ON_OOM is set, and the heap-dump map is
     * non-empty. Each case below removes one condition.
     */
    @Test
    public void testHeapDumpCheckbox() {
        configurationService.global().setProperty("plugin.errorreport.DUMP_HEAP_ON_OOM", true);
        heapDumpFileMap.put("file", "path");

        // There is a heap dump file and this is the OOM_CRASH_LAST_TIME frame
        frame = new ErrorReportFrame(ReportReason.OOM_CRASH_LAST_TIME, ReportReason.OOM_CRASH_LAST_TIME.getName(), null, false);
        checkNumberOfCheckboxes(frame, 5);

        // There is a heap dump file but this is NOT the OOM_CRASH_LAST_TIME frame
        frame = new ErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION, ReportReason.UNCAUGHT_EXCEPTION.getName(), null, false);
        checkNumberOfCheckboxes(frame, 4);

        // There is a setting to dump heap files on OOM but there is no files: hide checkbox
        heapDumpFileMap.clear();
        frame = new ErrorReportFrame(ReportReason.OOM_CRASH_LAST_TIME, ReportReason.OOM_CRASH_LAST_TIME.getName(), null, false);
        checkNumberOfCheckboxes(frame, 4);

        // There is a heap dump but DUMP_HEAP_ON_OOM is not set: hide checkbox
        heapDumpFileMap.put("file", "path");
        // Setting the property to null clears it for the last case.
        configurationService.global().setProperty("plugin.errorreport.DUMP_HEAP_ON_OOM", null);
        frame = new ErrorReportFrame(ReportReason.OOM_CRASH_LAST_TIME, ReportReason.OOM_CRASH_LAST_TIME.getName(), null, false);
        checkNumberOfCheckboxes(frame, 4);
    }

    /**
     * Throws and catches a real exception so that the text is a genuine multi-line stack trace
     * printed by printStackTrace into a StringWriter.
     */
    private String getTestStackTrace() {
        String errorMessage = null;
        try {
            throw new ArithmeticException("fake arithmetic exception");
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            errorMessage = sw.toString();
            return errorMessage;
        }
    }

    // Make a resource management service that returns a known value for each string asked for
    private class ErrorStringResourceManagementService extends DummyResourceService {

        /**
         * Routes every lookup through getCustomResource, so frames only ever see the token
         * constants or null.
         */
        @Override
        public String getI18NString(String key) {
            return getCustomResource(key);
        }
    }

    private void checkNumberOfCheckboxes(ErrorReportFrame frame, int number)
    {
        // createCheckboxes builds a new panel on each call, so the count reflects the frame's
        // current configuration and heap-dump state.
        JPanel checkboxes = frame.createCheckboxes();
        Assert.assertEquals(number, checkboxes.getAccessibleContext().getAccessibleChildrenCount());
    }
}
