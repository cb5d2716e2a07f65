package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommCheckBox;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.util.AccessibilityUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

/**
 * Error report dialogue that collects information from the user and then
 * starts packaging and sending the error report.
 */
public class ErrorReportFrame extends SIPCommFrame
{
    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * By what should the error dialog be introduced to the user?
     */
    private final ReportReason mReportReason;

    /**
     * The message ID of the relevant error.
     */
    private final String mErrorID;

    /**
     * The relevant trace.
     */
    private final String mTrace;

    /**
     * Text input area of dialog.
     */
    // Use JTextArea in order to set a desired height
    private JTextArea entryField;

    /**
     * Checkbox controlling if pcap is included.
     */
    private JCheckBox pcapCheckbox;

    /**
     * Checkbox controlling if screenshots are included.
     */
    private JCheckBox screenshotCheckbox;

    /**
     * Checkbox controlling if this specific error should be suppressed in
     * future.
     */
    private JCheckBox suppressCheckbox;

    /**
     * Checkbox controlling whether user wishes personal contacts to be included
     * in the report.
     */
    private JCheckBox contactsCheckbox;

    /**
     * Checkbox controlling whether to include the heap dump files.
     */
    private JCheckBox heapDumpCheckbox;

    /**
     * Whether to run in QA mode (include trace in dialogue, and format error
     * string).
     */
    private final boolean mQaMode;

    /**
     * Scaled once, at class load, for the display scale. The confirm frame reuses both values
     * through the static getters.
     */
    private static final int MAX_MSG_PANE_WIDTH = ScaleUtils.scaleInt(450);
    private static final int MAX_MSG_PANE_HEIGHT = ScaleUtils.scaleInt(800);

    /**
     * {@link ConfigurationService} property name to control if the
     * feedback confirm window should be shown to the user
     */
    private static final String SHOW_MSW_FEEDBACK_CONFIRM_FRAME =
        "net.java.dalvinix.communicator.plugin.errorreport.SHOW_MSW_FEEDBACK_CONFIRM_FRAME";

    /**
     * {@link ConfigurationService} property name to control if the Java heap
     * dump should be performed on OOM
     */
    private static final String DUMP_HEAP_ON_OOM =
        "plugin.errorreport.DUMP_HEAP_ON_OOM";

    /**
     * {@link ConfigurationService} property name to view personal contact store
     */
    private static final String CONTACT_STORE_KEY =
        "net.java.dalvinix.communicator.PERSONAL_CONTACT_STORE";

    /**
     * Our class logger.
     */
    private static final Logger sLog
        = Logger.getLogger(ErrorReportFrame.class);

    /**
     * Resource service used to access logo image and internationalized strings.
     */
    private final ResourceManagementService mResourceService =
            ErrorReportActivator.getResources();

    /**
     * Configuration service.
     */
    private final ConfigurationService mConfigService =
            ErrorReportActivator.getConfigurationService();

    /**
     * Diagnostics service, for storing information relating to those errors
     * that the user does not wish to report in future.
     */
    private final DiagnosticsService mDiagsService =
            ErrorReportActivator.getDiagnosticsService();

    /**
     * Constructor
     * @param reportReason sets the preamble text
     * @param errorID the ID of the relevant error
     * @param stackTrace the relevant trace
     * @param qaMode whether to run in QA mode
     */
    public ErrorReportFrame(
            ReportReason reportReason, String errorID, String stackTrace, boolean qaMode)
    {
        // Every field must be set before init(), which reads them through createHint(),
        // getInputText() and createCheckboxes(). Those methods are protected and may be
        // overridden. The overrides run inside this constructor, before any subclass field is
        // initialised.
        mReportReason = reportReason;
        mQaMode = qaMode;
        mErrorID = errorID;
        mTrace = stackTrace;
        init();
    }

    /**
     * Close the dialogue.
     */
    @Override
    public void dispose()
    {
        sLog.user("Error report dialog closed");

        // If error dialogue was shown to the user as an active error, that is,
        // the user did not explicitly chose to report, then remove it from the
        // list of active errors.
        if (mReportReason != ReportReason.USER
             && mReportReason != ReportReason.CALL_END)
        {
            mDiagsService.removeActiveError(mErrorID);
        }

        super.dispose();
    }

    /**
     * Set visible, requesting focus for the text entry field.
     * @param isVisible
     */
    @Override
    public void setVisible(boolean isVisible)
    {
        // Focus is requested on every call, including when hiding.
        super.setVisible(isVisible);
        entryField.requestFocus();
    }

    /**
     * Build the GUI, including the dialogue's contents.
     *
     */
    private void init()
    {
        String windowTitle;

        windowTitle = mResourceService.getI18NString(
                "plugin.errorreport.REPORT_AN_ISSUE");
        setTitle(windowTitle);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(ScaleUtils.scaleInt(590),
                                     ScaleUtils.scaleInt(460)));

        JEditorPane text = new JEditorPane();
        text.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        ScaleUtils.scaleFontAsDefault(text);
        text.setEditable(false);
        text.setOpaque(false);
        text.setContentType("text/html");
        text.setText(createHint());
        text.setAlignmentX(Component.CENTER_ALIGNMENT);
        text.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        // A JEditorPane holding HTML only works out its wrapped height once it has a size. So the
        // pane is first sized to the maximum, and the preferred size then keeps the fixed width
        // with the wrapped height.
        text.setSize(new Dimension(MAX_MSG_PANE_WIDTH, MAX_MSG_PANE_HEIGHT));
        text.setPreferredSize(new Dimension(MAX_MSG_PANE_WIDTH,
                                            text.getPreferredSize().height));

        String inputText = getInputText();

        // 32 columns and getTextEntryRows() rows (4 here) set the initial size of the entry area.
        // Subclasses change the row count by overriding that method.
        entryField = new NoTabTextArea(inputText, getTextEntryRows(), 32);
        ScaleUtils.scaleFontAsDefault(entryField);
        entryField.setEditable(true);
        entryField.setLineWrap(true);
        entryField.setWrapStyleWord(true);
        entryField.setForeground(Color.BLACK);
        AccessibilityUtils.setName(
                            entryField,
                            mResourceService.getI18NString(
                                    "plugin.errorreport.POP_UP_HINT"));

        JScrollPane scrollPane = new JScrollPane(entryField);

        // Lines wrap, so only vertical scrolling is needed.
        scrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setAlignmentX(Component.CENTER_ALIGNMENT);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(12, 0, 12, 30));
        scrollPane.setViewportBorder(BorderFactory.createLineBorder(Color.GRAY));
        scrollPane.setOpaque(false);

        JPanel buttonsPane = new JPanel();

        JButton cancelButton
            = new SIPCommBasicTextButton(
                            mResourceService.getI18NString("service.gui.CANCEL"));
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                ErrorReportFrame.sLog.user(
                        "Error report dialog dismissed without sending report");
                cancelPressed();
            }
        });

        JButton sendButton
            = new SIPCommBasicTextButton(
                            mResourceService.getI18NString("service.gui.SEND"));
        sendButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                okPressed();
            }
        });

        // The send button goes before the cancel button.
        buttonsPane.add(sendButton);
        buttonsPane.add(cancelButton);

        buttonsPane.setOpaque(false);
        buttonsPane.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel mainContents = new JPanel();
        mainContents.setLayout(new BorderLayout());
        mainContents.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        mainContents.setOpaque(false);

        mainContents.add(text, BorderLayout.NORTH);
        mainContents.add(scrollPane, BorderLayout.CENTER);
        JPanel checkboxes = createCheckboxes();
        mainContents.add(checkboxes, BorderLayout.SOUTH);
        mainContents.setAlignmentY(Component.TOP_ALIGNMENT);

        JLabel imageLabel = new JLabel();
        ImageIconFuture image = mResourceService.
            getImage("service.gui.SIP_COMMUNICATOR_LOGO_64x64");
        image.addToLabel(imageLabel);
        imageLabel.setAlignmentY(Component.TOP_ALIGNMENT);

        JPanel topContents = new TransparentPanel();
        topContents.setLayout(new BoxLayout(topContents, BoxLayout.X_AXIS));
        topContents.add(imageLabel);
        topContents.add(mainContents);
        topContents.setOpaque(false);

        JPanel allContents = new JPanel();
        allContents.setLayout(new BoxLayout(allContents, BoxLayout.Y_AXIS));
        allContents.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        allContents.setOpaque(false);

        allContents.add(topContents);
        allContents.add(buttonsPane);

        // The layout belongs to the content pane. With BoxLayout, the CENTER constraint passed to
        // add() has no effect.
        this.setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));
        this.setResizable(true);

        setLocationRelativeTo(null);
        add(allContents, BorderLayout.CENTER);

        // This is requested before pack(). setVisible() requests focus again once the frame is
        // shown.
        entryField.requestFocusInWindow();
        pack();
    }

    /**
     * Returns the number of rows of the text entry field.
     */
    protected int getTextEntryRows()
    {
        return 4;
    }

    /**
     * Creates the checkboxes for the dialog.
     *
     * @return The panel containing the checkboxes.
     */
    protected JPanel createCheckboxes()
    {
        String sendMediaText =
            mResourceService.getI18NString("plugin.errorreport.INCLUDE_MEDIA_DUMP");

        pcapCheckbox = new SIPCommCheckBox(sendMediaText, true);
        pcapCheckbox.setOpaque(false);
        pcapCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
        pcapCheckbox.setBorder(BorderFactory.createEmptyBorder(5, 0, 2, 0));
        pcapCheckbox.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);

        String screenshotText = mResourceService.getI18NString(
                "plugin.errorreport.INCLUDE_SCREENSHOT");

        screenshotCheckbox = new SIPCommCheckBox(screenshotText, true);
        screenshotCheckbox.setOpaque(false);
        screenshotCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
        screenshotCheckbox.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        screenshotCheckbox.
            putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);

        String contactsText;

        // Windows with the "CSProtocol" contact store gets the alternative contacts label. Every
        // other case uses the plain one.
        if (OSUtils.IS_WINDOWS &&
            "CSProtocol".equals(
                mConfigService.user().getString(CONTACT_STORE_KEY)))
        {
            contactsText = mResourceService.getI18NString(
                            "plugin.errorreport.INCLUDE_CONTACTS_AND_OUTLOOK");
        }
        else
        {
            contactsText = mResourceService.getI18NString(
                                        "plugin.errorreport.INCLUDE_CONTACTS");
        }

        // Contacts default to unchecked, unlike media and screenshots, so contacts are only
        // included when the user opts in.
        contactsCheckbox = new SIPCommCheckBox(contactsText, false);
        contactsCheckbox.setOpaque(false);
        contactsCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
        contactsCheckbox.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        contactsCheckbox.
            putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);

        String suppressText = mResourceService.getI18NString(
                "plugin.errorreport.STOP_SHOWING_ERROR_TEXT");
        suppressCheckbox = new SIPCommCheckBox(suppressText, false);
        suppressCheckbox.setOpaque(false);
        suppressCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
        suppressCheckbox.setBorder(BorderFactory.createEmptyBorder(2, 0, 5, 0));
        suppressCheckbox.
            putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);

        JPanel checkboxes = new TransparentPanel();
        checkboxes.setLayout(new BoxLayout(checkboxes, BoxLayout.PAGE_AXIS));
        checkboxes.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        // pcapCheckbox is always created but only added when media writing is allowed. okPressed
        // repeats the test before reading it.
        if (ErrorReportActivator.
                getPacketLoggingService().allowedToWriteMedia())
        {
            checkboxes.add(pcapCheckbox);
        }

        checkboxes.add(screenshotCheckbox);
        checkboxes.add(contactsCheckbox);

        // The heap dump option needs all three: an OOM_CRASH_LAST_TIME report, DUMP_HEAP_ON_OOM
        // enabled in the global config (default false), and at least one heap dump file.
        if (mReportReason == ReportReason.OOM_CRASH_LAST_TIME &&
            mConfigService.global().getBoolean(DUMP_HEAP_ON_OOM, false) &&
            ErrorReportActivator.getHeapDumpFiles().size() > 0)
        {
            sLog.info("Add heap dump checkbox");
            heapDumpCheckbox = new SIPCommCheckBox(
                    mResourceService.
                            getI18NString("plugin.errorreport.INCLUDE_HEAP_DUMPS"), true);
            heapDumpCheckbox.setOpaque(false);
            heapDumpCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
            heapDumpCheckbox.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
            heapDumpCheckbox.
                    putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
            checkboxes.add(heapDumpCheckbox);
        }

        // Reports the user started, or raised at call end, cannot be suppressed. The same test in
        // dispose() decides whether the error leaves the active list.
        if (mReportReason != ReportReason.USER
                && mReportReason != ReportReason.CALL_END)
        {
            checkboxes.add(suppressCheckbox);
        }

        return checkboxes;
    }

    /**
     * Returns the initial input text.
     *
     * @return the initial text input.
     */
    protected String getInputText()
    {
        // QA mode prefills the trace, or the error ID when the trace is null. Otherwise the field
        // starts empty.
        return mQaMode?
                (mTrace != null? mTrace : mErrorID) : "";
    }

    /**
     * Generate the hint text explaining to the user why we're asking for
     * information.
     *
     * @return the hint text.
     */
    protected String createHint()
    {
        String preamble =
          mQaMode ? mResourceService.getI18NString(
                                "plugin.errorreport.POP_UP_PREAMBLE_QA_MODE"):
                   mReportReason.getPreambleText();


        // The preamble and the GDPR text go into the HTML as they are. QA mode replaces only the
        // preamble, never the GDPR text.
        return
          "<html><body>"
          + preamble
          + mResourceService.getI18NString("plugin.errorreport.POP_UP_GDPR_INFO")
          + "</body></html>";
    }

    /**
     * Returns the height required to render the content of the given text
     * area, without scrolling.
     *
     * @param content the content whose height is to be calculated
     * @param width the width of the text area
     * @return the height required by the given component in order to display
     * the given content without need to scroll
     */
    public static int getContentHeight(String content, int width)
    {
        // The height is set to Short.MAX_VALUE (32767) so that it never limits the result. Only
        // the width bounds the preferred size.
        JTextArea dummyEditorPane = new JTextArea();
        dummyEditorPane.setLineWrap(true);

        dummyEditorPane.setSize(width, Short.MAX_VALUE);

        dummyEditorPane.setText(content);

        return (int) dummyEditorPane.getPreferredSize().getHeight();
    }

    /**
     * @return our error ID, for testing purposes.
     */
    public String getCause()
    {
        return mErrorID;
    }

    /**
     * This class prevents Tab from being inserted into its text.
     */
    private class NoTabTextArea
        extends JTextArea
    {
        private static final long serialVersionUID = 1L;

        public NoTabTextArea(String text, int rows, int cols)
        {
            super(text, rows, cols);
        }

        /**
         * Moves focus on Tab instead of inserting it.
         * @param e the key event
         */
        @Override
        protected void processComponentKeyEvent(KeyEvent e)
        {
            // Tab moves focus to the next component, and the event is consumed so no tab character
            // is inserted. Shift+Tab has the same key code, so it also moves forward.
            if (e.getKeyCode() == KeyEvent.VK_TAB)
            {
                transferFocus();
                e.consume();
            }
            else
            {
                super.processComponentKeyEvent(e);
            }
        }
    }
    /**
     * When the user presses "ok", creates and sends a report.
     */
    protected void okPressed()
    {
        ErrorReportActivator.getAnalyticsService()
                .onEvent(AnalyticsEventType.SEND_ERROR_REPORT);

        String userMessage = getReportMessage();
        sLog.user("Error report submitted with message: " + userMessage);

        boolean screenshotBoxSelected = screenshotCheckbox.isSelected();
        sLog.user("Include screenshots allowed: " + screenshotBoxSelected);

        boolean suppressCheckboxSelected =
                suppressCheckbox.isSelected();
        sLog.info("Manually suppressing error in future: "
                + suppressCheckboxSelected);

        // The suppression is stored before packaging starts, whatever happens to the report
        // afterwards.
        if (suppressCheckboxSelected)
        {
            // User has instructed that this error is to be suppressed in
            // future, so update the stored list of suppressed errors.
            addSuppressedError();
        }

        boolean contactsBoxSelected = contactsCheckbox.isSelected();
        sLog.info("Include contacts allowed: " + contactsBoxSelected);

        // heapDumpCheckbox is only created for an OOM_CRASH_LAST_TIME report with DUMP_HEAP_ON_OOM
        // set and dump files present, so it may be null here.
        boolean heapDumpBoxSelected = heapDumpCheckbox != null &&
                heapDumpCheckbox.isSelected();
        sLog.info("Include heap dumps allowed: " + heapDumpBoxSelected);

        PacketLoggingService packetLogger =
                ErrorReportActivator.getPacketLoggingService();

        boolean allowedToWriteMedia = packetLogger.allowedToWriteMedia();
        sLog.user("Write media allowed: " + allowedToWriteMedia);

        boolean includesMedia = false;

        // The pcap checkbox is only shown when media writing is allowed. Its state is only read
        // under the same test, made again at send time.
        if (allowedToWriteMedia)
        {
            boolean pcapBoxSelected = pcapCheckbox.isSelected();
            sLog.info("Pcap selected " + pcapBoxSelected);

            if (pcapBoxSelected)
            {
                // Force a dump of the media buffer
                packetLogger.dumpMediaBuffer();
                includesMedia = true;
            }
        }

        // The message was read from entryField above, so hiding and disposing the frame does not
        // affect what is sent. setVisible(false) still calls entryField.requestFocus().
        setVisible(false);
        new ErrorReportZipper(userMessage,
                              mReportReason,
                              includesMedia,
                              screenshotBoxSelected,
                              contactsBoxSelected,
                              heapDumpBoxSelected).start();

        dispose();

        // This runs after dispose(). It needs only the message already captured, not this frame.
        maybeShowMetaswitchConfirmFrame(userMessage);
    }

    /**
     * When the user presses "cancel", dismiss the error dialog.
     */
    protected void cancelPressed()
    {
        sLog.info("User dismissing dialog without sending report");

        // Reports won't be sent if user cancels error dialog, this metric
        // records that the report was not sent.
        ErrorReportActivator.getAnalyticsService()
                .onEvent(AnalyticsEventType.ERROR_WINDOW_OPEN,
                         new String[] {"Report sent", "false"});

        dispose();
    }

    /**
     * Makes a note of the current error to be suppressed in future.
     */
    public void addSuppressedError()
    {
        // The store is a bracketed list of bracketed IDs. A null or empty store starts as
        // "[[id]]". Otherwise the final "]" is cut off and ", [id]]" is appended, so "[[a]]" plus
        // ID b becomes "[[a], [b]]". IDs already present are not checked, so the same ID can be
        // appended again.
        String fullList = mDiagsService.getUserSuppressedErrors();
        if (fullList == null || fullList.equals(""))
        {
            fullList = "[[" + mErrorID + "]]";
        }
        else
        {
            try
            {
                fullList = fullList.substring(0, fullList.length() - 1);
                fullList = fullList + ", [" + mErrorID + "]]";
            }
            catch (Exception e)
            {
                sLog.error("Exception reported in storing suppressed error: "
                       + mErrorID);
            }
        }

        mDiagsService.setUserSuppressedErrors(fullList);
    }

    /**
     * Show the "Thank you" confirm frame if the {@link ConfigurationService}
     * property {@link #SHOW_MSW_FEEDBACK_CONFIRM_FRAME} is set to true AND the
     * current instance of the error report window is eligible to show the
     * "Thank you" popup.
     *
     * @param message the user message
     */
    private void maybeShowMetaswitchConfirmFrame(String message)
    {
        boolean shouldShowFeedbackConfirmFrame =
                mConfigService.global().getBoolean(SHOW_MSW_FEEDBACK_CONFIRM_FRAME, false);

        // The property defaults to false, so the thank-you frame only appears when the global
        // property is set.
        if (!shouldShowFeedbackConfirmFrame)
        {
            sLog.debug("Don't show MSW confirm frame for branding");
            return;
        }

        // isEligibleForMswConfirmFrame() is package-private and returns true here. A subclass opts
        // out by overriding it.
        if (!isEligibleForMswConfirmFrame())
        {
            sLog.debug("Don't show MSW confirm frame: " + this.getClass());
            return;
        }

        // Let's show the confirm frame
        ErrorReportMswConfirmFrame confirmFrame =
                new ErrorReportMswConfirmFrame(message);

        confirmFrame.setVisible(true);
    }

    /**
     * Check if we can show the "Thank you" confirm frame after the user
     * sends feedback.
     *
     * @return true if eligible for a "Thank you" confirm window, false
     *         otherwise
     */
    boolean isEligibleForMswConfirmFrame()
    {
        return true;
    }

    /**
     * Generate the report message.
     *
     * @return The generated report message.
     */
    protected String getReportMessage()
    {
        // Outside QA mode the error ID is appended on a new line, using the platform line
        // separator. In QA mode the field was prefilled with the trace or the error ID (see
        // getInputText), so the text is sent as typed.
        return mQaMode
            ? entryField.getText()
            : entryField.getText()
                  + System.getProperty("line.separator")
                  + mErrorID;
    }

    /**
     * Sets the state of the include screenshots checkbox.
     *
     * @param value true to include screenshots.
     */
    protected void setIncludeScreenshots(boolean value)
    {
        screenshotCheckbox.setSelected(value);
    }

    /**
     * Gets the maximum message pane width.
     *
     * @return  the maximum message pane width
     */
    static int getMaxMessagePaneWidth()
    {
        return MAX_MSG_PANE_WIDTH;
    }

    /**
     * @return the maximum message pane height.
     */
    static int getMaxMessagePaneHeight()
    {
        return MAX_MSG_PANE_HEIGHT;
    }
}
