package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.Component;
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

import net.java.dalvinix.communicator.impl.unittest.SwingUtilitiesExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.DiagnosticsServiceImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;

import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for error report frame.
 */
public class TestErrorReportFrame {

    /**
     * Every test builds its own frame here; only testHintCreation disposes of them between steps.
     */
    private ErrorReportFrame frame;

    private DiagnosticsServiceImpl diagsService;

    //Some mocked services for dependency injection
    private ServiceMap serviceMap = new ServiceMap();

    private static final String KNOWN_ISSUE_HEADER = "KNOWN_ISSUE_HEADER";
    private static final String UNCAUGHT_EXCEPTION_HEADER = "UNCAUGHT_EXCEPTION_HEADER";
    private static final String SEND_DIAGS_PROMPT = "SEND_DIAGS_PROMPT";
    private static final String FEEDBACK_PROMPT = "FEEDBACK_PROMPT";
    private static final String GDPR_INFO = "GDPR_INFO";
    private static final String POP_UP_SCREENSHOT_INFO = "POP_UP_SCREENSHOT_INFO";
    private static final String OPEN_FOLDER = "OPEN_FOLDER";
    private static final String DATABASE_MIGRATION_ERROR = "DATABASE_MIGRATION_ERROR";
    private static final String OUTLOOK_CRASHED = "OUTLOOK_CRASHED";
    private static final String HANG_ON_SHUTDOWN = "HANG_ON_SHUTDOWN";
    private static final String CRASH_LAST_TIME = "CRASH_LAST_TIME";
    private static final String UNCAUGHT_EXCEPTION = "UNCAUGHT_EXCEPTION";
    private static final String USER = "USER";
    private static final String QA_PREAMBLE = "QA_PREAMBLE";
    private static final String INCLUDE_HEAP_DUMPS = "INCLUDE_HEAP_DUMPS";
    private static final String SUPPRESS_ERROR = "SUPPRESS_ERROR";


    //This must be the tag that is added in ErrorReportFrame, no good way to fetch it with the current implementation
    //other than to check for the resource string "service.gui.OPEN_FOLDER" which is stored in OPEN_FOLDER
    private static final String OPEN_FOLDER_TAG = "OFHLink";
    /**
     * JUnit creates a new test instance for each test method, so properties set in one test (the
     * follow-up email, DUMP_HEAP_ON_OOM) do not carry into another.
     */
    private final ConfigurationService configurationService = new DummyConfigurationService();
    /**
     * Answers each resource key with the name of its constant, so the tests can compare GUI text
     * against these constants exactly.
     */
    private final ResourceManagementService resources = new TestErrorReportFrame.ErrorStringResourceManagementService();
    @Mocked
    AnalyticsService analyticsService;
    @Mocked
    PacketLoggingService packetLoggingService;
    @Mocked
    ErrorReportZipper errorReportZipper;
    @Mocked
    SIPCommFrame sipCommFrame;
    @Mocked
    BoxLayout layout;
    /**
     * The follow-up frame is mocked, so none is shown in tests.
     */
    @Mocked
    ErrorReportEmailFollowUpFrame errorReportEmailFollowUpFrame;

    @Before
    public void setUp()
    {
        // This must run before the expectation objects below, because it replaces serviceMap and
        // they are handed the new instance.
        initDependencies();

        new UtilActivatorExpectations(serviceMap);
        new ErrorReportActivatorExpectations(serviceMap);
        new SwingUtilitiesExpectations();

        diagsService = new DiagnosticsServiceImpl(false, 3, true);

        new MockUp<ErrorReportActivator>()
        {
            // The same map object is returned on every call, so later changes to heapDumpFileMap
            // in a test change what the frame sees.
            @Mock
            Map<String, String> getHeapDumpFiles()
            {
                return heapDumpFileMap;
            }

            // The frame gets this exact instance, so the tests can check its active errors after
            // closing the frame.
            @Mock
            DiagnosticsService getDiagnosticsService()
            {
                return diagsService;
            }
        };

        new Expectations()
        {{
            //Simulate that packet-logging is enabled so not all checkboxes are disabled.
            packetLoggingService.allowedToWriteMedia();
            result = true;
            minTimes = 0;
        }};

        // init, getReportMessage and setVisible become no-ops (getReportMessage returns null), so
        // building and closing frames shows no window.
        new MockUp<ErrorReportFrame>()
        {
            @Mock
            void init()
            {

            }

            @Mock
            String getReportMessage()
            {
                return null;
            }

            @Mock
            void setVisible(boolean vis)
            {

            }
        };

        // Every checkbox reports unselected, so okPressed acts as if the user ticked no option.
        new MockUp<JCheckBox>()
        {
            @Mock
            boolean isSelected()
            {
                return false;
            }
        };
    }

    /**
     * Init fake services dependencies
     * for the unit tests.
     */
    private void initDependencies()
    {
        // A fresh map on each call, so services registered in an earlier setup are never reused.
        serviceMap = new ServiceMap();
        serviceMap.put("ResourceManagementService",resources);
        serviceMap.put("ConfigurationService", configurationService);
        serviceMap.put(packetLoggingService);
        serviceMap.put(analyticsService);
    }

    /**
     * Custom resource strings so we can verify that the correct ones are added.
     * @param key e.g. "plugin.errorreport.KNOWN_ISSUE_HEADER"
     * @return a corresponding string.
     */
    private String getCustomResource(final String key)
    {
        // Any key not listed here yields null.
        switch (key)
        {
            case "plugin.errorreport.KNOWN_ISSUE_HEADER" :
                return KNOWN_ISSUE_HEADER;
            case "plugin.errorreport.UNCAUGHT_EXCEPTION_HEADER" :
                return UNCAUGHT_EXCEPTION_HEADER;
            case "plugin.errorreport.SEND_DIAGS_PROMPT" :
                return SEND_DIAGS_PROMPT;
            case "plugin.errorreport.POP_UP_HINT" :
                return FEEDBACK_PROMPT;
            case "plugin.errorreport.OUTLOOK_CRASHED" :
                return OUTLOOK_CRASHED;
            case "plugin.errorreport.DATABASE_MIGRATION" :
                return DATABASE_MIGRATION_ERROR;
            case "plugin.errorreport.HANG_ON_SHUTDOWN" :
                return HANG_ON_SHUTDOWN;
            case "plugin.errorreport.CRASH_LAST_TIME" :
                return CRASH_LAST_TIME;
            case "plugin.errorreport.UNCAUGHT_EXCEPTION" :
                return UNCAUGHT_EXCEPTION;
            case "plugin.errorreport.POP_UP_PREAMBLE_MANUAL_REPORT" :
                return USER;
            case "plugin.errorreport.POP_UP_PREAMBLE_QA_MODE":
                return QA_PREAMBLE;
            case "plugin.errorreport.POP_UP_GDPR_INFO" :
                return GDPR_INFO;
            case "plugin.errorreport.INCLUDE_HEAP_DUMPS" :
                return INCLUDE_HEAP_DUMPS;
            case "plugin.errorreport.POP_UP_SCREENSHOT_INFO" :
                return POP_UP_SCREENSHOT_INFO;
            case "service.gui.OPEN_FOLDER" :
                return OPEN_FOLDER;
            case "plugin.errorreport.STOP_SHOWING_ERROR_TEXT" :
                return SUPPRESS_ERROR;
            default :
                return null;
        }
    }

    @Test
    public void testFrameClosing()
    {
        // Cancel, OK and dispose must each remove the frame's error from the diagnostics service's
        // active errors.
        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, "KNOWN PROBLEM", null, false);
        diagsService.addActiveError("KNOWN PROBLEM");
        frame.cancelPressed();
        assert(diagsService.getActiveErrors().isEmpty());

        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, "KNOWN PROBLEM", null, false);
        diagsService.addActiveError("KNOWN PROBLEM");
        // OK is only pressed after the checkboxes exist, as in the other OK-path tests.
        frame.createCheckboxes();
        frame.okPressed();
        assert(diagsService.getActiveErrors().isEmpty());

        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, "KNOWN PROBLEM", null, false);
        diagsService.addActiveError("KNOWN PROBLEM");
        frame.dispose();
        assert(diagsService.getActiveErrors().isEmpty());
    }

    @Test
    public void testFollowUpEmailSent()
    {
        new Expectations()
        {{
            errorReportEmailFollowUpFrame.setVisible(true);
            minTimes = 1;
        }};

        // With a report email configured, pressing OK must show the follow-up frame at least once.
        // Without it (next test) the frame must never be shown.
        configurationService.global().setProperty("net.java.dalvinix.communicator.plugin.errorreport.ERROR_REPORT_EMAIL","test@email.com");
        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, "KNOWN PROBLEM", null, false);
        diagsService.addActiveError("KNOWN PROBLEM");
        frame.createCheckboxes();
        frame.okPressed();
    }

    @Test
    public void testFollowUpEmailNotSent()
    {
        new Expectations()
        {{
            errorReportEmailFollowUpFrame.setVisible(true);
            times = 0;
        }};

        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, "KNOWN PROBLEM", null, false);
        diagsService.addActiveError("KNOWN PROBLEM");
        frame.createCheckboxes();
        frame.okPressed();
    }

    @Test
    public void testHintCreation()
    {
        String op = "<html><body>";
        String cl = "</a></body></html>";
        // The link href must match the tag ErrorReportFrame uses for the open-folder link.
        String opHref = " <a href='" + OPEN_FOLDER_TAG + "'>";

        //If not in QA mode, the error string is missing, but the rest must be present.
        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, "KNOWN PROBLEM", null, false);
        // The parts are joined with no separators, e.g.
        // "<html><body>KNOWN_ISSUE_HEADERSEND_DIAGS_PROMPT..." ending in
        // "OPEN_FOLDER</a></body></html>".
        String expectedHint = op + KNOWN_ISSUE_HEADER+ SEND_DIAGS_PROMPT + GDPR_INFO + POP_UP_SCREENSHOT_INFO + opHref + OPEN_FOLDER + cl;
        Assert.assertEquals(expectedHint, frame.createHint());
        frame.dispose();

        //A database migration error adds its own string after the header
        frame = new ErrorReportFrame(ReportReason.DATABASE_MIGRATION_ERROR, "DATABASE MIGRATION ERROR", null, false);
        expectedHint = op +KNOWN_ISSUE_HEADER + DATABASE_MIGRATION_ERROR + SEND_DIAGS_PROMPT + GDPR_INFO + POP_UP_SCREENSHOT_INFO + opHref+ OPEN_FOLDER + cl;
        Assert.assertEquals(expectedHint, frame.createHint());
        frame.dispose();

        //In QA mode the QA preamble is used
        frame = new ErrorReportFrame(ReportReason.OUTLOOK_CRASHED, "OUTLOOK CRASHED", null, true);
        // In QA mode the QA preamble takes the place of both the header and the send-diagnostics
        // prompt.
        expectedHint = op + QA_PREAMBLE + GDPR_INFO + POP_UP_SCREENSHOT_INFO + opHref + OPEN_FOLDER + cl;
        Assert.assertEquals(expectedHint, frame.createHint());
    }

    /**
    * In QA mode the stack trace is added to the GUI.
    */
    @Test
    public void testTraceInQAMode()
    {
        String errorMessage = getTestStackTrace();
        // The same trace is passed as both message and trace. Only in QA mode does it reach the
        // input text.
        frame = new ErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION, errorMessage, errorMessage, true);
        Assert.assertEquals(errorMessage, frame.getInputText());
    }

    /**
     * If not in QA mode, the stack trace is not added to the GUI.
     */
    @Test
    public void testTraceNotQAMode()
    {
        String errorMessage = getTestStackTrace();
        frame = new ErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION, errorMessage, errorMessage, false);
        // Outside QA mode the input text stays empty even though a trace was passed.
        Assert.assertEquals("", frame.getInputText());
    }

    /*
    * The errors that are not user originated should have an error suppression-checkbox.
    * User reports on the other hand, should of course not have one.
    */
    @Test
    public void testUserSuppressionAndContactsCheckboxesAppear()
    {
        // A null message is accepted. The suppress checkbox depends only on whether the reason is
        // USER.
        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, null, null, false);
        checkForCheckbox(frame, SUPPRESS_ERROR, true);

        frame = new ErrorReportFrame(ReportReason.USER, null, null, false);
        checkForCheckbox(frame, SUPPRESS_ERROR, false);
    }

    /**
     * Error should be suppressed if the user ticks the checkbox.
     */
    @Test
    public void testUserSuppression()
    {
        frame = new ErrorReportFrame(ReportReason.KNOWN_PROBLEM, ReportReason.KNOWN_PROBLEM.getName(),  null, false);
        frame.addSuppressedError();
        String storedErrorList = configurationService.user()
            .getString("net.java.dalvinix.communicator.plugin.errorreport.USER_SUPPRESSED_ERRORS", "");
        // The stored value must equal this exact string, so any change to how the suppressed list
        // is written breaks this check.
        Assert.assertEquals("[[KNOWN PROBLEM]]", storedErrorList);
    }

    /**
     * Kept as a field so setUp's expectation and the tests share one map.
     */
    Map<String, String> heapDumpFileMap = new HashMap<>(); //The return value from ErrorReportActivator.getHeapDumpFiles(), set above.

    /**
     * A heap dump should be offered if the last report is an OOM crash and
     * the checkbox should not be shown when the heap dump cannot be added.
     */
    @Test
    public void testHeapDumpCheckbox()
    {
        //Only create heap-dump if OOM and the heap-dump file is found and "DUMP_HEAP_ON_OOM" is enabled.
        configurationService.global().setProperty("plugin.errorreport.DUMP_HEAP_ON_OOM",true);
        // Any entry is enough for a heap dump to count as found.
        heapDumpFileMap.put("file","path"); //Simulate non-empty map


        frame = new ErrorReportFrame(ReportReason.OOM_CRASH_LAST_TIME, ReportReason.OOM_CRASH_LAST_TIME.getName(),  null, false);
        checkForCheckbox(frame, INCLUDE_HEAP_DUMPS, true);

        //Since we aren't running OOM, we can't attach heap dump
        frame = new ErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION, ReportReason.UNCAUGHT_EXCEPTION.getName(),  null, false);
        // Only OOM_CRASH_LAST_TIME offers a heap dump, even when a dump file exists.
        checkForCheckbox(frame, INCLUDE_HEAP_DUMPS, false);

        //Here we have OOM as reason but the heap-dump wasn't found, so not shown
        heapDumpFileMap.clear();
        frame = new ErrorReportFrame(ReportReason.OOM_CRASH_LAST_TIME, ReportReason.OOM_CRASH_LAST_TIME.getName(),  null, false);
        checkForCheckbox(frame, INCLUDE_HEAP_DUMPS, false);

        //Simulate heap-dump found.
        heapDumpFileMap.put("file","path");
        //Simulate that "DUMP_HEAP_ON_OOM"is not enabled
        configurationService.global().setProperty("plugin.errorreport.DUMP_HEAP_ON_OOM",null);
        //Not shown since "DUMP_HEAP_ON_OOM" is not enabled.
        frame = new ErrorReportFrame(ReportReason.OOM_CRASH_LAST_TIME, ReportReason.OOM_CRASH_LAST_TIME.getName(),  null, false);
        checkForCheckbox(frame, INCLUDE_HEAP_DUMPS, false);
    }

    /**
     * Generate a stack trace corresponding to an {@link ArithmeticException}.
     * @return the stack trace of the generated exception,
     */
    private String getTestStackTrace()
    {
        String errorMessage = null;
        try
        {
            throw new ArithmeticException("fake arithmetic exception");
        }
        catch(Exception e)
        {
           StringWriter sw = new StringWriter();
           // Prints the full trace, including the exception line and frames, into the string.
           e.printStackTrace(new PrintWriter(sw));
           errorMessage = sw.toString();
        }
      return errorMessage;
    }

    /**
     * Not static, because it calls the outer test's getCustomResource.
     */
    private class ErrorStringResourceManagementService extends ResourceManagementServiceImpl {
        @Override
        public String getI18NString(String key)  {
            return getCustomResource(key);
        }
    }

    private void checkForCheckbox(ErrorReportFrame frame, String name, boolean present)
    {
        // Each call builds a new panel, so only the checkboxes for this frame's reason are
        // inspected.
        JPanel checkboxes = frame.createCheckboxes();
        boolean found = false;

        for(Component comp : checkboxes.getComponents())
        {
            // Every child of the panel is assumed to be a JCheckBox. Any other component would
            // throw ClassCastException.
            JCheckBox box = (JCheckBox) comp;
            // Boxes are matched by their label, which is the resource constant returned for that
            // key.
            if(name.equals(box.getText()))
            {
                found = true;
                break;
            }
        }
        Assert.assertEquals(present, found);
    }

}
