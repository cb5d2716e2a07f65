/*
 * Tests ErrorReportFrame under JMockit. They check that closing a frame clears the active errors,
 * that the follow-up email frame is shown only when an email is configured, and how the hint HTML
 * is assembled. They also check when the stack trace is shown, which checkboxes appear and how
 * suppressed errors are stored. setUp fills a ServiceMap with a resource service that returns
 * marker strings, records activator expectations and builds a real DiagnosticsServiceImpl shared
 * with every frame. It also stubs the frame's init, getReportMessage and setVisible, and makes
 * every JCheckBox report unselected, so each test only constructs frames and compares their output
 * to the markers.
 */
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
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.dns.DummyResourceService;
import net.java.dalvinix.communicator.impl.unittest.SwingUtilitiesExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.msw.impl.analytics.AnalyticsServiceImpl;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.DiagnosticsServiceImpl;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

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
 * Some tests for  ErrorReportFrame
 *
 */

@RunWith(JMockit.class)

public class TestErrorReportFrame {

    private ErrorReportFrame frame;

    private DiagnosticsServiceImpl diagsService;

    private ServiceMap serviceMap = new ServiceMap();

    /**
     * Each marker equals its own name, so an expected hint is just a concatenation of names and
     * any mismatch shows which resource string was misplaced; getCustomResource maps i18n keys
     * onto these, not always by the same name (POP_UP_HINT gives FEEDBACK_PROMPT).
     */
    private static final String
            KNOWN_ISSUE_HEADER = "KNOWN_ISSUE_HEADER",
    UNCAUGHT_EXCEPTION_HEADER = "UNCAUGHT_EXCEPTION_HEADER",
    SEND_DIAGS_PROMPT = "SEND_DIAGS_PROMPT",
    FEEDBACK_PROMPT = "FEEDBACK_PROMPT",
    GDPR_INFO = "GDPR_INFO",
    POP_UP_SCREENSHOT_INFO = "POP_UP_SCREENSHOT_INFO",
    OPEN_FOLDER = "OPEN_FOLDER",
    DATABASE_MIGRATION_ERROR = "DATABASE_MIGRATION_ERROR",
    OUTLOOK_CRASHED = "OUTLOOK_CRASHED",
    HANG_ON_SHUTDOWN = "HANG_ON_SHUTDOWN",
    CRASH_LAST_TIME = "CRASH_LAST_TIME",
    UNCAUGHT_EXCEPTION = "UNCAUGHT_EXCEPTION",
    USER = "USER",
    QA_PREAMBLE = "QA_PREAMBLE",
    INCLUDE_HEAP_DUMPS = "INCLUDE_HEAP_DUMPS",
    SUPPRESS_ERROR = "SUPPRESS_ERROR";

    /**
     * Expected href value of the open-folder link inside a hint.
     */
    private static final String OPEN_FOLDER_TAG = "OFHLink";

    /**
     * JUnit builds a new test instance per test, so each test starts with an empty configuration;
     * tests write properties here and the frame and diagnostics service read them through the
     * getConfigurationService expectation.
     */
    private final ConfigurationService configurationService
            = new DummyConfigurationService();


    /**
     * Registered in serviceMap under "ResourceManagementService" so the frame's i18n lookups reach
     * getCustomResource.
     */
    private final ResourceManagementService resources
            = new ErrorStringResourceManagementService();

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
     * stubOutClassInitialization keeps the static initializers of this class and
     * ConfigurationUtils from running.
     */
    @Mocked(stubOutClassInitialization = true)
    ErrorReportEmailFollowUpFrame errorReportEmailFollowUpFrame;
    @Mocked(stubOutClassInitialization = true)
    ConfigurationUtils configurationUtils;
    /**
     * The getHeapDumpFiles expectation returns this same map object, so testHeapDumpCheckbox can
     * fill or clear it between frame constructions and each new frame sees the change.
     */
    Map<String, String> heapDumpFileMap = new HashMap<>();

    /**
     * Called before each test
     * Sets up mocks for ErrorReportFrame.init(), DummyResourceService and JMockIt.
     */
    @Before
    public void setUp() {
        // Must run first because it replaces serviceMap with a new instance; the expectation
        // helpers below are given the populated map.
        initDependencies();

        new UtilActivatorExpectations(serviceMap);
        new ErrorReportActivatorExpectations(serviceMap);
        new SwingUtilitiesExpectations();

        // DiagnosticsServiceImpl gets its configuration service from the activator
        new Expectations() {
            {
                ErrorReportActivator.getConfigurationService();
                result = configurationService;
                // minTimes = 1 makes the test fail if nothing asks the activator for the
                // configuration service.
                minTimes = 1;
            }
        };

        // Created after the configuration expectation is recorded, since the constructor takes its
        // configuration service from the activator.
        diagsService = new DiagnosticsServiceImpl(false, 3, true);

        new Expectations() {
            {
                ErrorReportActivator.getHeapDumpFiles();
                result = heapDumpFileMap;
                // minTimes = 0 makes these calls optional, so tests that never look at heap dumps
                // or media logging still pass.
                minTimes = 0;

                ErrorReportActivator.getDiagnosticsService();
                // Frames get this same instance, so errors added in a test are the ones the frame
                // is expected to clear.
                result = diagsService;
                minTimes = 1;

                packetLoggingService.allowedToWriteMedia();
                result = true;
                minTimes = 0;

            }
        };

        // Applies to every ErrorReportFrame, so constructing one runs no init and shows no window,
        // and getReportMessage yields null.
        new MockUp<ErrorReportFrame>() {
            @Mock
            void init() {
                ;
            }

            @Mock
            String getReportMessage() {
                return null;
            }

            @Mock
            void setVisible(boolean b) {
                ;
            }
        };


        // Every checkbox reads as unselected, so okPressed sees all options switched off.
        new MockUp<JCheckBox>() {
            @Mock
            boolean isSelected() {
                return false;
            }
        };
    }


    /**
     * Resources are registered under an explicit name, while the mocked packet-logging and
     * analytics services are registered without one.
     */
    private void initDependencies() {
        serviceMap = new ServiceMap();
        serviceMap.put("ResourceManagementService", resources);
        serviceMap.put(packetLoggingService);
        serviceMap.put(analyticsService);
    }

    /** return a key-specific string for testing
     *
     * @param key resource bundle key
     * @return correspondent string for key dependeing on test needs
     */
    private String getCustomResource(String key) {
        // Keys not listed fall to default and return null. For example,
        // "plugin.errorreport.POP_UP_HINT" returns "FEEDBACK_PROMPT".
        switch (key) {
            case "plugin.errorreport.KNOWN_ISSUE_HEADER":
                return KNOWN_ISSUE_HEADER;
            case "plugin.errorreport.UNCAUGHT_EXCEPTION_HEADER":
                return UNCAUGHT_EXCEPTION_HEADER;
            case "plugin.errorreport.SEND_DIAGS_PROMPT":
                return SEND_DIAGS_PROMPT;
            case "plugin.errorreport.POP_UP_HINT":
                return FEEDBACK_PROMPT;
            case "plugin.errorreport.OUTLOOK_CRASHED":
                return OUTLOOK_CRASHED;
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
            case "plugin.errorreport.INCLUDE_HEAP_DUMPS":
                return INCLUDE_HEAP_DUMPS;
            case "plugin.errorreport.POP_UP_SCREENSHOT_INFO":
                return POP_UP_SCREENSHOT_INFO;
            case "service.gui.OPEN_FOLDER":
                return OPEN_FOLDER;
            case "plugin.errorreport.STOP_SHOWING_ERROR_TEXT":
                return SUPPRESS_ERROR;
            default:
                return null;
        }
    }

    /** Test different ways of "closing" the frame: cancel, ok and dispose.
     *  In each case the active errors list should be empty afterwards.
     */

    @Test
    public void testFrameClosing() {
        // Each of the three close paths uses a fresh frame and re-adds the error, because the
        // previous close is expected to have emptied the list.
        frame = new ErrorReportFrame(
                ReportReason.KNOWN_PROBLEM,
                "KNOWN PROBLEM",null,false);
        diagsService.addActiveError("KNOWN PROBLEM");
        frame.cancelPressed();
        assert diagsService.getActiveErrors().isEmpty();

        frame = new ErrorReportFrame(
                ReportReason.KNOWN_PROBLEM,
                "KNOWN PROBLEM",null,false);
        diagsService.addActiveError("KNOWN PROBLEM");
        frame.createCheckboxes();
        frame.okPressed();
        assert diagsService.getActiveErrors().isEmpty();

        frame = new ErrorReportFrame(
                ReportReason.KNOWN_PROBLEM,
                "KNOWN PROBLEM",null,false);
        diagsService.addActiveError("KNOWN PROBLEM");
        frame.dispose();
        assert diagsService.getActiveErrors().isEmpty();
    }


    /**  after sending a report with an email address configured, it will show follow up email frame
     *   error report frame should be visible is mocked to stop it interfering with test
     */
    @Test
    public void testFollowUpEmailSent() {

        // The follow-up frame is mocked, so this only checks that okPressed asks for it to be
        // shown at least once.
        new Expectations() {
            {
                errorReportEmailFollowUpFrame.setVisible(true);
                minTimes = 1;
            }
        };
        // With an email address stored in global config, okPressed is expected to show the
        // follow-up frame.
        configurationService.global().setProperty("net.java.dalvinix.communicator.plugin.errorreport.ERROR_REPORT_EMAIL", "someone@mail.example");
        frame = new ErrorReportFrame(
                ReportReason.KNOWN_PROBLEM,
                "KNOWN PROBLEM",null,false);
        diagsService.addActiveError("KNOWN PROBLEM");
        frame.createCheckboxes();
        frame.okPressed();
    }

    /** Follow up email frame shall not be initialised because there is no email address in config service
     *
     */
    @Test
    public void testFollowUpEmailNotSent() {
        new Expectations() {
            {
                errorReportEmailFollowUpFrame.setVisible(true);
                // times = 0 fails the test if the follow-up frame is shown; the fresh
                // configuration holds no email address.
                times = 0;
            }
        };

        frame = new ErrorReportFrame(
                ReportReason.KNOWN_PROBLEM,
                "KNOWN PROBLEM",null,false);
        diagsService.addActiveError("KNOWN PROBLEM");
        frame.createCheckboxes();
        frame.okPressed();
    }

    /** This test calls createHint() to get a hint, which may use key-specific string depending on
     * reason for report.
     * In some cases we also expect to have a link to open folder encoded in hint
     */
    @Test
    public void testHintCreation() {
        // For KNOWN_PROBLEM the expected hint is
        // "<html><body>KNOWN_ISSUE_HEADERSEND_DIAGS_PROMPTGDPR_INFOPOP_UP_SCREENSHOT_INFO <a
        // href='OFHLink'>OPEN_FOLDER</a></body></html>".
        String op ="<html><body>"; //hint prefix
        String cl = "</a></body></html>"; //hint suffix
        String opHref = " <a href='"+OPEN_FOLDER_TAG+"'>";
        String expectedHint;

        frame = new ErrorReportFrame(
                ReportReason.KNOWN_PROBLEM,
                "KNOWN PROBLEM",
                null,false);
        expectedHint = op+KNOWN_ISSUE_HEADER+SEND_DIAGS_PROMPT
                +GDPR_INFO +POP_UP_SCREENSHOT_INFO+opHref
                +OPEN_FOLDER+cl;
        Assert.assertEquals(expectedHint,frame.createHint());
        frame.dispose();

        frame = new ErrorReportFrame(ReportReason.DATABASE_MIGRATION_ERROR,
                "DATABASE MIGRATION ERROR",
                null,false);
        // A database migration error puts its reason-specific text between the known-issue header
        // and the send prompt.
        expectedHint = op+KNOWN_ISSUE_HEADER+DATABASE_MIGRATION_ERROR
                +SEND_DIAGS_PROMPT+GDPR_INFO +POP_UP_SCREENSHOT_INFO
                +opHref+OPEN_FOLDER+cl;
        Assert.assertEquals(expectedHint,frame.createHint());
        frame.dispose();

        frame = new ErrorReportFrame(ReportReason.OUTLOOK_CRASHED,
                "OUTLOOK CRASHED",
                null,true); //QA-mode
        // In QA mode the preamble replaces both the header and the send prompt, and no
        // OUTLOOK_CRASHED text is expected.
        expectedHint = op+QA_PREAMBLE+GDPR_INFO +POP_UP_SCREENSHOT_INFO
                +opHref+OPEN_FOLDER+cl;
        Assert.assertEquals(expectedHint,frame.createHint());
    }

    @Test
    /**
     * Check that a trace is present for reason UNCAUTH exception when
     * frame is in QA mode
     */
    public void testTraceInQAMode(){
        // The same trace is passed as both the message and the third constructor argument.
        String errorMessage = getTestStackTrace();
        /* in QA mode, report frame will show stack trace which is passed to .getInputText() */
        frame = new ErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION,
                errorMessage,
                errorMessage,true); //qa mode!
        Assert.assertEquals(errorMessage, frame.getInputText());
    }

    @Test
    /**
     * Check that a trace is not present for reason UNCAUTH exception when
     * feame is NOT in QA mode
     */
    public void testTraceNotQAMode(){
        String errorMessage = getTestStackTrace();
        /* in non-QA mode, report frame will NOT show stack trace which is so getInputText ="" */
        frame = new ErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION,
                errorMessage,
                errorMessage,false); //not a qa mode!
        // Outside QA mode the input text is expected to be empty even though a trace was supplied.
        Assert.assertEquals("", frame.getInputText());
    }


    /**
     * Check option to supress the reported error appears for all errors except those reported by user
     */
    @Test
    public void testUserSuppressionAndContactsCheckboxesAppear(){
        // A null message is accepted; only the report reason decides whether the suppress checkbox
        // appears.
        frame = new ErrorReportFrame(
                ReportReason.KNOWN_PROBLEM,
                null,null,false);
        checkForCheckbox(frame, SUPPRESS_ERROR, true);
        frame = new ErrorReportFrame(
                ReportReason.USER,
                null,null,false);
        checkForCheckbox(frame, SUPPRESS_ERROR, false);
    }
    @Test
    public void testUserSuppression(){
        frame = new ErrorReportFrame(
                ReportReason.KNOWN_PROBLEM,
                ReportReason.KNOWN_PROBLEM.getName(),null,false);
        // Stores the frame's error in user configuration; the expected value wraps the reason name
        // "KNOWN PROBLEM" in two pairs of brackets.
        frame.addSuppressedError();
        String storedErrorList =
                configurationService.user().getString("net.java.dalvinix.communicator.plugin.errorreport.USER_SUPPRESSED_ERRORS", "");
        Assert.assertEquals("[[KNOWN PROBLEM]]", storedErrorList);
    }

    /**
     * Heap dump checkbox will appear if :
     * Preference DUMP_HEAP_ON_OOM is set to true
     * AND
     * report reason is OOM_CRASH_LAST_TIME
     * AND
     * heap-dumps for last crash have been taken and detected.
     */
    @Test
    public void  testHeapDumpCheckbox(){
        // Four cases: all conditions met gives the checkbox; a different reason, an empty
        // heap-dump map, or a null preference each hide it.
        configurationService.global().setProperty("plugin.errorreport.DUMP_HEAP_ON_OOM", true);
        heapDumpFileMap.put("file", "path");
        frame = new ErrorReportFrame(
                ReportReason.OOM_CRASH_LAST_TIME,
                ReportReason.OOM_CRASH_LAST_TIME.getName(),null,false);
        checkForCheckbox(frame, INCLUDE_HEAP_DUMPS, true);
        frame = new ErrorReportFrame(
                ReportReason.UNCAUGHT_EXCEPTION,
                ReportReason.UNCAUGHT_EXCEPTION.getName(),null,false);
        checkForCheckbox(frame, INCLUDE_HEAP_DUMPS, false);
        // Empties the shared map so that only the missing heap dumps differ from the first case.
        heapDumpFileMap.clear();
        frame = new ErrorReportFrame(
                ReportReason.OOM_CRASH_LAST_TIME,
                ReportReason.OOM_CRASH_LAST_TIME.getName(),null,false);
        checkForCheckbox(frame, INCLUDE_HEAP_DUMPS, false);
        // Refills the map so that only the cleared preference differs from the first case.
        heapDumpFileMap.put("file", "path");
        configurationService.global().setProperty("plugin.errorreport.DUMP_HEAP_ON_OOM", null);
        frame = new ErrorReportFrame(
                ReportReason.OOM_CRASH_LAST_TIME,
                ReportReason.OOM_CRASH_LAST_TIME.getName(),null,false);
        checkForCheckbox(frame, INCLUDE_HEAP_DUMPS, false);
    }

    /**
     * Throws and catches a real exception so the text is genuine multi-line printStackTrace output
     * rather than a hand-written string.
     */
    private String getTestStackTrace(){
        String errorMessage = null;
        try
        {
            throw new ArithmeticException("fake arithmetic exception");
        }
        catch (Exception e)
        {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            errorMessage = sw.toString();
        }
        return errorMessage;
    }

    /** This resources management service returns key-specific strings for testing
     */
    private class ErrorStringResourceManagementService
            extends DummyResourceService {
        @Override
        public String getI18NString(String key){
            return getCustomResource(key);
        }
    }
    /**
     * Builds a new panel on every call, casts every child to JCheckBox, so any other component
     * type throws ClassCastException, and matches by label text, which is the marker string from
     * the resource service.
     */
    private void checkForCheckbox(ErrorReportFrame frame, String name, boolean present){
        JPanel checkboxes = frame.createCheckboxes();
        boolean found = false;
        for (Component comp : checkboxes.getComponents()){
            JCheckBox box = (JCheckBox) comp;
            if( name.equals(box.getText())){
                found = true;
                break;
            }
        }
        // Fails when a checkbox is present but not expected, as well as when an expected one is
        // missing.
        Assert.assertEquals(present, found);
    }
}
