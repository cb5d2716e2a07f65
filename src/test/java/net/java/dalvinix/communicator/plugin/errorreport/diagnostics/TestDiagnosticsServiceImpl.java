package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import static net.java.dalvinix.communicator.service.diagnostics.ReportReason.CALL_END;
import static net.java.dalvinix.communicator.service.diagnostics.ReportReason.DATABASE_MIGRATION_ERROR;
import static net.java.dalvinix.communicator.service.diagnostics.ReportReason.HANG_ON_SHUTDOWN;
import static net.java.dalvinix.communicator.service.diagnostics.ReportReason.KNOWN_PROBLEM;
import static net.java.dalvinix.communicator.service.diagnostics.ReportReason.OOM_CRASH_LAST_TIME;
import static net.java.dalvinix.communicator.service.diagnostics.ReportReason.OUTLOOK_CRASHED;
import static net.java.dalvinix.communicator.service.diagnostics.ReportReason.UNCAUGHT_EXCEPTION;
import static net.java.dalvinix.communicator.service.diagnostics.ReportReason.USER;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.awt.image.BufferedImage;
import java.util.Set;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportCallQualityFrame;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportFrame;
import net.java.dalvinix.communicator.plugin.errorreport.PrepareErrorReportActivator;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.util.PrepareUtilActivator;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class TestDiagnosticsServiceImpl
{
    private static final int TEST_IMAGE_WIDTH = 10;

    private DiagnosticsServiceImpl diagsService;

    /*
     Number of error report frames currently shown, tracked through
     the mocked setVisible calls.
    */
    private static int frameCount = 0;

    /**
     * Max number of errors passed to the diagnostics service in most tests.
     */
    private static final int MAX_ERRORS = 5;

    @Mock
    PacketLoggingService mockPacketLoggingService;

    @Mock
    ConfigurationService mockConfigService;

    @Mock
    ScopedConfigurationService mockUserConfigService;

    @Mock
    ResourceManagementService mockResourceService;

    @Mock
    ImageIconFuture mockImageIconFuture;

    @Mock
    BufferedImage mockBufferedImage;

    @Mock
    BufferedImageFuture mockBufferedImageFuture;

    @Mock
    ErrorReportFrame errorReportFrame;

    ErrorReportCallQualityFrame errorReportCallQualityFrame;

    SwingUtilities swingUtilities;

    private MockedStatic<ErrorReportActivator> errorReportActivatorMockedStatic;
    private MockedStatic<UtilActivator> utilActivatorMockedStatic;
    private MockedStatic<SwingUtilities> swingUtilitiesMockedStatic;
    private MockedConstruction<ErrorReportFrame> errorReportFrameMockedConstruction;
    private MockedConstruction<ErrorReportCallQualityFrame> errorReportCallQualityFrameMockedConstruction;

    /**
     * Shared map of registered services between ErrorReportActivator and UtilActivator
     */
    private ServiceMap serviceMap = new ServiceMap();

    @Before
    public void setUp()
    {
        // Each test gets a new instance of this class, but this static counter would otherwise
        // carry the previous test's total over, so it is zeroed before any frame can be built.
        frameCount = 0;
        // This must run before both prepareMocks calls, because it replaces serviceMap with a new
        // map and the activators are given whichever map object exists at the call.
        initDependencies();
        errorReportActivatorMockedStatic = PrepareErrorReportActivator.prepareMocks(serviceMap);
        utilActivatorMockedStatic = PrepareUtilActivator.prepareMocks(serviceMap);

        swingUtilitiesMockedStatic = Mockito.mockStatic(SwingUtilities.class);
        // Every check for the event dispatch thread made while this is open answers true.
        swingUtilitiesMockedStatic.when(SwingUtilities::isEventDispatchThread).thenReturn(true);

        /**
         * Mock resource manager to return image futures, the buffered
         * one resolving to a BufferedImage with TEST_IMAGE_WIDTH width.
         */
        Mockito.lenient().when(mockResourceService.getImage(anyString())).thenReturn(mockImageIconFuture);
        // These stubs are lenient because most tests never touch images or user config, and the
        // strict MockitoJUnitRunner would otherwise fail them for unused stubbing.
        Mockito.lenient().when(mockBufferedImageFuture.resolve()).thenReturn(mockBufferedImage);
        Mockito.lenient().when(mockBufferedImage.getWidth()).thenReturn(TEST_IMAGE_WIDTH);
        Mockito.lenient().when(mockResourceService.getBufferedImage(anyString())).thenReturn(mockBufferedImageFuture);
        Mockito.lenient().when(mockConfigService.user()).thenReturn(mockUserConfigService);
        errorReportCallQualityFrame = mock(ErrorReportCallQualityFrame.class);
        swingUtilities = mock(SwingUtilities.class);

        errorReportFrameMockedConstruction = Mockito.mockConstruction(ErrorReportFrame.class,
                Mockito.withSettings().useConstructor(
                        ReportReason.USER, "MANUAL USER REPORT",
                        null,
                        false),
                (mock, context) -> {
                    // Every ErrorReportFrame the service constructs replaces this field. Later
                    // verify calls therefore only see the newest frame, and their counts restart
                    // at each new construction.
                    errorReportFrame = mock;
                    doAnswer(invocationOnMock -> {
                        boolean visible = invocationOnMock.getArgument(0);
                        // frameCount goes up or down only through setVisible on general frames.
                        // Call quality frames are not counted.
                        frameCount += visible ? 1 : -1;
                        return null;
                    }).when(errorReportFrame).setVisible(anyBoolean());
                });

        errorReportCallQualityFrameMockedConstruction = Mockito.mockConstruction(ErrorReportCallQualityFrame.class,
                Mockito.withSettings().useConstructor("CALL END"),
                (mock, context) -> {
                    errorReportCallQualityFrame = mock;
                    // checkGetCallQualityFrame compares getCause with CALL_END.getName(), so this
                    // literal has to equal that name.
                    Mockito.lenient().when(errorReportCallQualityFrame.getCause()).thenReturn("CALL END");
                });

    }

    private void initDependencies()
    {
        serviceMap = new ServiceMap();

        serviceMap.put(mockPacketLoggingService);
        serviceMap.put(mockResourceService);
        serviceMap.put(mockConfigService);
        serviceMap.put(diagsService);
    }

    @After
    public void after()
    {
        // Static and construction mocks stay active on this thread until closed. An unclosed one
        // makes the next test's mockStatic or mockConstruction on the same class fail.
        errorReportActivatorMockedStatic.close();
        utilActivatorMockedStatic.close();
        swingUtilitiesMockedStatic.close();
        errorReportFrameMockedConstruction.close();
        errorReportCallQualityFrameMockedConstruction.close();
    }

    /**
     * Helper method to create a diagnostics service and return
     * an error report frame testing the provided arguments.
     * @param qaMode Whether we are in QA mode or not.
     * @param reason The reason for the report.
     * @param showUncaughtExceptions Whether to show uncaught exceptions.
     * @return The ErrorReportFrame or implementation returned
     * by diagsService.getErrorReportFrame.
     */
    private ErrorReportFrame getErrorReportFrame(
        boolean qaMode, ReportReason reason,
        boolean showUncaughtExceptions
    )
    {
        diagsService = new DiagnosticsServiceImpl(
                qaMode, MAX_ERRORS, showUncaughtExceptions
        );
        // The reason's name is passed as both of the text arguments.
        return diagsService.getErrorReportFrame(reason,
                reason.getName(),
                reason.getName());
    }

    /**
     * Utility method to test getErrorReportFrame returns an
     * ErrorReportCallQualityFrame.
     * @param qaMode Are we in QA mode.
     */
    private void checkGetCallQualityFrame(boolean qaMode)
    {
        ErrorReportFrame frame = getErrorReportFrame(
                qaMode,
                CALL_END,
                true);
        Assert.assertTrue(
                frame instanceof ErrorReportCallQualityFrame
        );
        Assert.assertEquals(
                CALL_END.getName(),
                frame.getCause()
        );
    }

    /**
     * Verifies that when CALL_END is passed for an ErrorReportFrame
     * that an ErrorReportCallQualityFrame is return.
     */
    @Test
    public void testGetCallQualityFrameQA()
    {
        checkGetCallQualityFrame(true);
    }

    /**
     * Verifies that when CALL_END is passed for an ErrorReportFrame
     * that an ErrorReportCallQualityFrame is return.
     */
    @Test
    public void testGetCallQualityFrameNotQA()
    {
        checkGetCallQualityFrame(false);
    }

    /**
     * Verifies that getErrorReportFrame returns an ErrorReportFrame
     * when a general purpose ReportReason is passed and we are in
     * QA mode.
     */
    @Test
    public void testGetErrorReportFrameQA()
    {
        ErrorReportFrame frame = getErrorReportFrame(
                true,
                KNOWN_PROBLEM,
                true
        );
        Assert.assertNotNull(
                frame
        );
    }

    /**
     * Verifies that getErrorReportFrame returns an ErrorReportFrame
     * when a general purpose ReportReason is passed and if we are
     * not in QA mode.
     */
    @Test
    public void testGetErrorReportFrameNotQA()
    {
        ErrorReportFrame frame = getErrorReportFrame(
                false,
                ReportReason.UNCAUGHT_EXCEPTION,
                true
        );
        Assert.assertNotNull(
                frame
        );
    }

    /**
     * Verifies that getErrorReportFrame returns null given a
     * general purpose ReportReason when data sending is disabled.
     */
    @Test
    public void testGetErrorReportFrameDataSendingDisabled()
    {
        // The only difference from the non-null cases is a max errors value of 0, which is enough
        // for a null result.
        diagsService = new DiagnosticsServiceImpl(false, 0,true);
        ReportReason reason = KNOWN_PROBLEM;
        ErrorReportFrame frame = diagsService.getErrorReportFrame(reason,
                reason.getName(),
                reason.getName());
        Assert.assertNull(
                frame
        );
    }

    /**
     * Verifies that clearEncounteredErrors actually empties
     * the system suppressed errors.
     */
    @Test
    public void testResetErrorList()
    {
        diagsService = new DiagnosticsServiceImpl(false, 5,true);
        diagsService.openErrorReportFrame(KNOWN_PROBLEM);
        // A single KNOWN_PROBLEM open is expected to leave the system suppressed errors non-empty.
        Assert.assertNotEquals(
                "",
                diagsService.getSystemSuppressedErrors()
        );
        diagsService.clearEncounteredErrors();
        Assert.assertEquals(
                "",
                diagsService.getSystemSuppressedErrors()
        );
        resetErrorConfig();
    }

    /**
     * Verifies that openErrorReportFrame isn't limited by max
     * errors when the ReportReason is an error on a previous run.
     */
    @Test
    public void testOpenErrorReportFrameAfterOOMCrash()
    {
        diagsService = new DiagnosticsServiceImpl(false, 1, true);

        // Ten opens under a limit of 1, with no frame closed in between, all show. The limit and
        // the one-active-frame rule seen for KNOWN_PROBLEM elsewhere do not apply to this reason.
        for (int i = 0; i < 10; i++)
        {
            diagsService.openErrorReportFrame(OOM_CRASH_LAST_TIME);
        }
        Assert.assertEquals(10, frameCount);
        resetErrorConfig();
    }

    /**
     * Verifies that no frame is opened when openErrorReportFrame is
     * passed a suppressed error.
     */
    @Test
    public void testHangOnShutdownSuppressed()
    {
        diagsService = new DiagnosticsServiceImpl(false, 1,true);
        diagsService.openErrorReportFrame(HANG_ON_SHUTDOWN);
        Assert.assertEquals(
                0,
                frameCount
        );
        resetErrorConfig();
    }

    /**
     * Verifies the number of frames decrements and increments
     * appropriately depending on the active dialogs in QA mode.
     */
    @Test
    public void testMultipleFramesQA()
    {
        diagsService = new DiagnosticsServiceImpl(true, 3,true);

        diagsService.openErrorReportFrame(UNCAUGHT_EXCEPTION);
        Assert.assertEquals(
                1,
                frameCount
        );
        diagsService.openErrorReportFrame(KNOWN_PROBLEM);
        Assert.assertEquals(
                2,
                frameCount
        );
        resetErrorConfig();
        // In QA mode a second KNOWN_PROBLEM opens its own frame while the first is still active.
        diagsService.openErrorReportFrame(KNOWN_PROBLEM);
        diagsService.openErrorReportFrame(KNOWN_PROBLEM);
        Assert.assertEquals(
                2,
                frameCount
        );
        resetErrorConfig();
        diagsService.openErrorReportFrame(KNOWN_PROBLEM);
        diagsService.openErrorReportFrame(KNOWN_PROBLEM);
        diagsService.openErrorReportFrame(OUTLOOK_CRASHED);
        diagsService.openErrorReportFrame(DATABASE_MIGRATION_ERROR);
        diagsService.openErrorReportFrame(KNOWN_PROBLEM);
        diagsService.openErrorReportFrame(KNOWN_PROBLEM);
        // Six frames under a limit of 3, with four of them KNOWN_PROBLEM, so QA mode applies no
        // cap here.
        Assert.assertEquals(
                6,
                frameCount
        );
        resetErrorConfig();
    }

    /**
     * Verifies the number of frames decrements and increments
     * appropriately depending on the active dialogs in production.
     */
    @Test
    public void testMultipleFramesNotQA()
    {
        diagsService = new DiagnosticsServiceImpl(false, 5,true);
        diagsService.openErrorReportFrame(OUTLOOK_CRASHED);
        Assert.assertEquals(
                1,
                frameCount
        );
        resetErrorConfig();
        diagsService.openErrorReportFrame(KNOWN_PROBLEM);
        diagsService.openErrorReportFrame(UNCAUGHT_EXCEPTION);
        Assert.assertEquals(
                2,
                frameCount
        );
        resetErrorConfig();
        // Closing before each open keeps the active-frame rule out of the way. Of the six opens,
        // only the sixth (one past MAX_ERRORS) is refused, and the frame before it was closed, so
        // the count ends at 0.
        for (int i = 0; i < MAX_ERRORS+1; i++)
        {
            closeErrorFrames();
            diagsService.openErrorReportFrame(KNOWN_PROBLEM);
        }
        Assert.assertEquals(
                0,
                frameCount
        );
        resetErrorConfig();
        // Exactly MAX_ERRORS opens, each allowed, so every pass shows one frame.
        for (int i = 0; i < MAX_ERRORS; i++)
        {
            closeErrorFrames();
            diagsService.openErrorReportFrame(KNOWN_PROBLEM);
            Assert.assertEquals(
                    1,
                    frameCount
            );
        }
        resetErrorConfig();
        // Nothing is closed here, so while the first KNOWN_PROBLEM frame is active none of the
        // other nine opens adds a frame.
        for (int i = 0; i < MAX_ERRORS*2; i++)
        {
            diagsService.openErrorReportFrame(KNOWN_PROBLEM);
        }
        Assert.assertEquals(
                1,
                frameCount
        );
        resetErrorConfig();
    }

    /**
     * Verifies that an error will not be suppressed unless its
     * error ID or type match entries in the confirm list.
     */
    @Test
    public void testErrorIDClassification()
    {
        diagsService = new DiagnosticsServiceImpl(false, MAX_ERRORS,true);
        diagsService.openErrorReportFrame(KNOWN_PROBLEM);
        diagsService.openErrorReportFrame(UNCAUGHT_EXCEPTION);
        diagsService.openErrorReportFrame(UNCAUGHT_EXCEPTION,
                "NullPointerException at FileMenu.actionPerformed");
        diagsService.openErrorReportFrame(UNCAUGHT_EXCEPTION,
                "ArithmeticException at FileMenu.actionPerformed");
        // A bare UNCAUGHT_EXCEPTION and two with different messages all show at once, so each
        // distinct message counts as a separate error.
        Assert.assertEquals(
                4,
                frameCount
        );
        resetErrorConfig();
        diagsService.openErrorReportFrame(UNCAUGHT_EXCEPTION,
                "StackOverflow at EmojiActivator.getResources");
        // The intervening ArithmeticException open does not reset the StackOverflow count.
        // Including the open just above, that error is opened 7 times since the last reset,
        // against a limit of 5.
        closeErrorFrames();
        diagsService.openErrorReportFrame(UNCAUGHT_EXCEPTION,
                "ArithmeticException at FileMenu.actionPerformed");
        // This error will always have the same error ID regardless of
        // number of times thrown, so first show should create
        // a new frame
        for (int i = 0; i < MAX_ERRORS+1; i++)
        {
            closeErrorFrames();
            diagsService.openErrorReportFrame(UNCAUGHT_EXCEPTION,
                    "StackOverflow at EmojiActivator.getResources");
        }
        Assert.assertEquals(
                0,
                frameCount
        );

        // Since the actual error changed this time, we expect a new frame to show
        diagsService.openErrorReportFrame(UNCAUGHT_EXCEPTION,
                "ArithmeticException at FileMenu.actionPerformed");
        // Since the last reset, this is only the second ArithmeticException open, well under
        // MAX_ERRORS.
        Assert.assertEquals(
                1,
                frameCount
        );
        resetErrorConfig();
    }

    /**
     * Verifies the suppressed errors of ReportReason passed to
     * setUserSuppressedErrors are not shown.
     */
    @Test
    public void testUserErrorSuppression()
    {
        diagsService = new DiagnosticsServiceImpl(false, MAX_ERRORS, true);
        diagsService.setUserSuppressedErrors("[[KNOWN PROBLEM]]");
        // The getter returns exactly the string that was set.
        Assert.assertEquals(
                "[[KNOWN PROBLEM]]",
                diagsService.getUserSuppressedErrors()
        );
        diagsService.openErrorReportFrame(KNOWN_PROBLEM);
        Assert.assertEquals(
                0,
                frameCount
        );
        resetErrorConfig();
    }

    /**
     * Verifies that UNCAUGHT_EXCEPTIONS are not shown when the
     * showUncaughtExceptions setting is false.
     */
    @Test
    public void testUncaughtExceptionsNotShown()
    {
        diagsService = new DiagnosticsServiceImpl(false, MAX_ERRORS, false);
        diagsService.openErrorReportFrame(UNCAUGHT_EXCEPTION);
        Assert.assertEquals(
                0,
                frameCount
        );
        resetErrorConfig();
    }

    /**
     * Verifies when user-facing popups (Call Quality Report Frame, general
     * Error Report Frame) are reused or recreated in diagnosticsServiceImpl.
     */
    @Test
    public void testReusingUserPopups()
    {
        // With showUncaughtExceptions false, this test uses only CALL_END and USER.
        diagsService = new DiagnosticsServiceImpl(false, MAX_ERRORS, false);

        diagsService.openErrorReportFrame(CALL_END);
        Assert.assertEquals(
                1,
                errorReportCallQualityFrameMockedConstruction.constructed().size()
        );
        verify(errorReportCallQualityFrame).setVisible(true);
        Assert.assertEquals(
                0,
                errorReportFrameMockedConstruction.constructed().size()
        );
        verify(errorReportFrame, never()).setVisible(true);

        diagsService.openErrorReportFrame(USER);
        Assert.assertEquals(
                1,
                errorReportCallQualityFrameMockedConstruction.constructed().size()
        );
        verify(errorReportCallQualityFrame).setVisible(true);
        Assert.assertEquals(
                1,
                errorReportFrameMockedConstruction.constructed().size()
        );
        verify(errorReportFrame).setVisible(true);
        verify(errorReportFrame).toFront();
        // No general frame existed before this open, so nothing was asked about visibility.
        verify(errorReportFrame, never()).isVisible();

        // This makes the service see its current general frame as open, so the next USER open has
        // to reuse it.
        when(errorReportFrame.isVisible()).thenReturn(true);
        diagsService.openErrorReportFrame(USER);
        Assert.assertEquals(
                1,
                errorReportCallQualityFrameMockedConstruction.constructed().size()
        );
        verify(errorReportCallQualityFrame).setVisible(true);
        Assert.assertEquals(
                1,
                errorReportFrameMockedConstruction.constructed().size()
        );
        // There is no new construction, so this is the same mock receiving its second show and
        // bring-to-front.
        verify(errorReportFrame, times(2)).setVisible(true);
        verify(errorReportFrame, times(2)).toFront();

        // The existing frame reports it is not visible, so a new one is created
        when(errorReportFrame.isVisible()).thenReturn(false);
        diagsService.openErrorReportFrame(USER);
        Assert.assertEquals(
                1,
                errorReportCallQualityFrameMockedConstruction.constructed().size()
        );
        verify(errorReportCallQualityFrame).setVisible(true);
        Assert.assertEquals(
                2,
                errorReportFrameMockedConstruction.constructed().size()
        );
        // errorReportFrame now refers to the second constructed mock, so these counts are 1 again.
        verify(errorReportFrame).setVisible(true);
        verify(errorReportFrame).toFront();

        // This is lenient because the service may never ask the call quality frame for visibility.
        // It builds a new one anyway, as the construction count of 2 below shows.
        lenient().when(errorReportCallQualityFrame.isVisible()).thenReturn(true);
        diagsService.openErrorReportFrame(CALL_END);
        Assert.assertEquals(
                2,
                errorReportCallQualityFrameMockedConstruction.constructed().size()
        );
        verify(errorReportCallQualityFrame).setVisible(true);
        Assert.assertEquals(
                2,
                errorReportFrameMockedConstruction.constructed().size()
        );
        // The second general frame gets no further calls from a CALL_END open.
        verify(errorReportFrame).setVisible(true);
        verify(errorReportFrame).toFront();
    }

    /**
     * Hides all active error dialogs.
     */
    private void closeErrorFrames()
    {
        // Every active error is removed here. frameCount is then zeroed directly rather than
        // relying on setVisible(false) calls.
        Set<String> activeErrors = diagsService.getActiveErrors();
        for (String error : activeErrors)
        {
            diagsService.removeActiveError(error);
        }
        frameCount = 0;
    }

    /**
     * Clears error frames and encounteredErrors set.
     */
    private void resetErrorConfig()
    {
        // Encountered errors are cleared first, so the per-error counts start from zero again as
        // well as the active frames.
        diagsService.clearEncounteredErrors();
        closeErrorFrames();
    }
}
