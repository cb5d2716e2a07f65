/*
 * Shows a Swing window where the user describes a problem and picks which diagnostics to attach to
 * an error report. The constructor stores the reason, error ID, trace and QA flag and builds the
 * home directory path. It then calls init(), which first saves a JPEG of every visible window into
 * the log folder and then lays out the hint, checkboxes, message area and buttons. Send reads the
 * checkbox states, may record the error as suppressed and dump media, and then hands everything,
 * including the screenshot map, to an ErrorReportZipper before maybe opening follow-up frames.
 * Cancel disposes the window and deletes the screenshot files. Both paths go through dispose(),
 * which clears the active error for automatically raised reasons.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommCheckBox;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.util.AccessibilityUtils;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

/**
 * A frame used to report an error/issue to the user.
 *
 */
public class ErrorReportFrame
    extends SIPCommFrame
{
    /**
     * ID to set
     */
    private static final long serialVersionUID = 1L;
    /**
     * Reason id for the report
     */
    private final ReportReason mReportReason;

    /**
     * Cause to include in message
     */
    private final String mErrorID;

    /**
     * The stack trace, in QA mode it is shown in the text message pane of the
     * UI.
     */
    private final String mTrace;

    /**
     * Flag indicating the mode we are using.
     */
    private final boolean mQaMode;

    /**
     * Screenshot filenames and their paths
     */
    private Map<String, String> screenshots;

    /**
     * Maximum dimensions for the pane containing the message.
     */
    private static final int MAX_MSG_PANE_WIDTH = ScaleUtils.scaleInt(450);
    /**
     * Used in init() together with the width as the size the hint pane is given before its
     * preferred height is read, so the height limit only needs to be larger than any wrapped hint.
     */
    private static final int MAX_MSG_PANE_HEIGHT = ScaleUtils.scaleInt(800);
    /**
     * Upper bound on the sanitised window title used in screenshot file names; a longer title
     * keeps only its first 64 characters.
     */
    private static final int MAX_FILENAME = 64;

    /**
     * Global boolean key, read with a default of false; only when it is true can the confirmation
     * frame appear after a report is sent.
     */
    private static final String SHOW_MSW_FEEDBACK_CONFIRM_FRAME =
            "net.java.dalvinix.communicator.plugin.errorreport."
                    + "SHOW_MSW_FEEDBACK_CONFIRM_FRAME";

    /**
     * Global string key; when it is unset (null) no email follow-up frame is shown, otherwise its
     * value is passed to that frame.
     */
    private static final String EMAIL_FOLLOW_UP =
            "net.java.dalvinix.communicator.plugin.errorreport."
            + "ERROR_REPORT_EMAIL";

    /**
     * Global boolean key, default false, that must be true before the heap dump checkbox is
     * offered for an out-of-memory report.
     */
    private static final String DUMP_HEAP_ON_OOM =
            "plugin.errorreport.DUMP_HEAP_ON_OOM";

    /**
     * User-level key; its value is compared with "CSProtocol" on Windows to choose the contacts
     * checkbox label.
     */
    private static final String CONTACT_STORE_KEY =
            "net.java.dalvinix.communicator.PERSONAL_CONTACT_STORE";

    /* Prefix of the screenshot file names in the log folder. */
    private static final String SCREENSHOT_FILE_STEM = "Screenshot";
    /**
     * Subfolder of the home directory that holds the screenshots, that the hint link opens and
     * that cancelPressed() cleans up.
     */
    private static final String LOG_FOLDER_NAME = "log";
    /**
     * Marker placed as the href of the hint's link; the hyperlink listener compares each event's
     * description against it.
     */
    private static final String OPEN_FOLDER_LINK = "OFHLink";

    /**
     * An input message field used to send description of the error from the
     * user.
     */
    private JTextArea entryField;

    /**
     * A checkbox used to enable/disable media dump inclusion.
     */
    private JCheckBox pcapCheckbox;

    /**
     * A checkbox used to enable/disable screenshot inclusion.
     */
    private JCheckBox screenshotCheckbox;

    /**
     * A checkbox used to stop showing specific type of error.
     */
    private JCheckBox suppressCheckbox;

    /**
     * A checkbox used to enable/disable contacts and outlook dump.
     */
    private JCheckBox contactsCheckbox;

    /**
     * A checkbox used to enable/disable heap dump.
     */
    private JCheckBox heapDumpCheckbox;

    /**
     * The <tt>ResourceManagementService</tt> used to access resources.
     */
    private final ResourceManagementService mResourceService = 
        ErrorReportActivator.getResources();

    /**
     * The <tt>ConfigurationService</tt> used to read and store configuration
     * properties.
     */
    private final ConfigurationService mConfigService = 
        ErrorReportActivator.getConfigurationService();

    /**
     * Used by dispose() to clear the active error and by addSuppressedError() to read and write
     * the suppressed list.
     */
    private final DiagnosticsService mDiagsService = 
        ErrorReportActivator.getDiagnosticsService();

    /**
     * Logger for this class.
     */
    private static final Logger sLog = Logger.getLogger(ErrorReportFrame.class);

    /**
     * Home directory path, built once in the constructor as location + separator + name and reused
     * for every log folder path.
     */
    private final String mGlobalHomeDir;

    /**
     * Creates a new instance of this <tt>ErrorReportFrame</tt>.
     * @param reportReason Reason id for the report
     * @param errorID The cause of the error
     * @param stackTrace Stack trace of error
     * @param qaMode Indicates whether we're using QA mode.
     */
    public ErrorReportFrame(ReportReason reportReason, String errorID, String stackTrace, boolean qaMode)
    {
        // These fields are assigned before init() runs, because init() and the overridable methods
        // it calls (createHint, getInputText, createCheckboxes) read them.
        mReportReason = reportReason;
        mQaMode = qaMode;
        mErrorID = errorID;
        mTrace = stackTrace;
        ConfigurationService cfg = ErrorReportActivator.getConfigurationService();
        // Must be set before init(), since grabNewScreenshots() writes into a folder under this
        // path.
        mGlobalHomeDir = 
            cfg.global().getScHomeDirLocation() + File.separator + cfg.global().getScHomeDirName();
        // init() runs during construction, so any subclass override of getTextEntryRows,
        // createCheckboxes, getInputText or createHint runs before that subclass's own fields are
        // initialised.
        init();
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame#dispose()
     */
    @Override
    public void dispose()
    {
        /* Dispose is called whether the user closes the dialog or sends a
           report, so the active error is removed here */
        sLog.user("Error report dialog closed");
        // For every reason except USER and CALL_END the error ID is removed from the diagnostics
        // service's active errors; the same two reasons are the ones that get no suppress
        // checkbox.
        if ((mReportReason != ReportReason.USER) && (mReportReason != ReportReason.CALL_END))
        {
            mDiagsService.removeActiveError(mErrorID);
        }
        super.dispose();
    }


    /*
     * (non-Javadoc)
     * 
     * @see net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame#setVisible(boolean)
     */
    @Override
    public void setVisible(boolean isVisible)
    {
        // After the frame is shown, focus goes to the message area; okPressed() also calls this
        // with false, and the focus request still runs then.
        super.setVisible(isVisible);
        entryField.requestFocus();
    }

    /**
     * Initializes all error report UI.
     */
    void init()
    {
        // Screenshots are taken first, while this frame is not yet visible, so only the other
        // windows on screen are captured; the map is kept for the zipper.
        screenshots = grabNewScreenshots();

        String windowTitle =
                mResourceService.getI18NString("plugin.errorreport.REPORT_AN_ISSUE");

        setTitle(windowTitle);
        // DISPOSE_ON_CLOSE makes closing the window go through the dispose() override, so the
        // active error is cleared the same way as after Cancel or Send.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        setMinimumSize(new Dimension(ScaleUtils.scaleInt(590), ScaleUtils.scaleInt(460)));

        JEditorPane text = new JEditorPane();
        // Makes the HTML pane use the component font that scaleFontAsDefault sets, instead of the
        // HTML default font.
        text.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        ScaleUtils.scaleFontAsDefault(text);
        text.setEditable(false);
        text.setOpaque(false);
        // The content type is set before setText so that the markup returned by createHint() is
        // rendered rather than shown as text.
        text.setContentType("text/html");
        text.setText(createHint());
        text.setAlignmentX(Component.CENTER_ALIGNMENT);
        text.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        text.addHyperlinkListener(new HyperlinkListener()
        {
            public void hyperlinkUpdate(HyperlinkEvent e)
            {
                // For the anchor built by openScreenshotFolder() the description is its href,
                // OPEN_FOLDER_LINK.
                String href = e.getDescription();
                sLog.user("User clicked the link to open the folder containing logs.");
                // Only an activation (a click) of the folder link opens anything; other hyperlink
                // event types fall through.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED &&
                        href.equals(OPEN_FOLDER_LINK))
                {
                    try
                    {
                        // Opens the home directory's log folder with the desktop's default
                        // handler; an IOException is only logged.
                        Desktop.getDesktop().open(new File(mGlobalHomeDir + File.separator + LOG_FOLDER_NAME));
                    }
                    catch (IOException ioException)
                    {
                        sLog.error("Log folder not found");
                    }
                }
            }
        });

        // Giving the pane the maximum width first lets it wrap the HTML at that width, so the
        // preferred height read next is the wrapped height; the preferred width is then fixed at
        // the scaled 450.
        text.setSize(new Dimension(MAX_MSG_PANE_WIDTH, MAX_MSG_PANE_HEIGHT));
        text.setPreferredSize(new Dimension(
            MAX_MSG_PANE_WIDTH,
            text.getPreferredSize().height));

        // In QA mode this pre-fills the box with the trace, or with the error ID when there is no
        // trace; otherwise it is empty.
        String inputText = getInputText();

        // 32 columns wide; the row count comes from the overridable getTextEntryRows(), 4 by
        // default.
        entryField = new NoTabTextArea(inputText, getTextEntryRows(), 32);

        ScaleUtils.scaleFontAsDefault(entryField);
        entryField.setEditable(true);
        entryField.setLineWrap(true);
        entryField.setWrapStyleWord(true);
        entryField.setForeground(Color.BLACK);

        // Gives the text area an accessible name taken from the pop-up hint resource string.
        AccessibilityUtils.setName(
            entryField,
            mResourceService.getI18NString("plugin.errorreport.POP_UP_HINT"));

        JScrollPane scrollPane = new JScrollPane(entryField);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setAlignmentX(Component.CENTER_ALIGNMENT);
        // The 30-pixel right inset keeps the message box narrower than the hint and checkboxes
        // above it.
        scrollPane.setBorder(BorderFactory.createEmptyBorder(12, 0, 12, 30));
        scrollPane.setViewportBorder(
            BorderFactory.createLineBorder(Color.GRAY));
        scrollPane.setOpaque(false);

        JPanel buttonsPane = new JPanel();

        JButton cancelButton =
            new SIPCommBasicTextButton(mResourceService
                .getI18NString("service.gui.CANCEL"));
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                sLog.user("Error report dialog dismissed without sending report");
                cancelPressed();
            }
        });

        JButton sendButton =
            new SIPCommBasicTextButton(mResourceService
                .getI18NString("service.gui.SEND"));
        sendButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                okPressed();
            }
        });

        // Send is added before Cancel, so it is placed to the left in the panel's default flow
        // layout.
        buttonsPane.add(sendButton);
        buttonsPane.add(cancelButton);
        buttonsPane.setOpaque(false);
        buttonsPane.setAlignmentX(Component.CENTER_ALIGNMENT);

        // createCheckboxes() also creates the checkbox fields that okPressed() later reads.
        JPanel checkboxes = createCheckboxes();

        // Inside mainContents the hint sits above the checkboxes at the top, and the message box
        // fills the centre below them.
        JPanel mainContents = new JPanel(new BorderLayout());
        mainContents.setAlignmentY(Component.TOP_ALIGNMENT);
        mainContents.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        mainContents.setOpaque(false);

        TransparentPanel textAndCheckboxes = new TransparentPanel(new BorderLayout());
        textAndCheckboxes.setAlignmentX(Component.LEFT_ALIGNMENT);
        textAndCheckboxes.setAlignmentY(Component.TOP_ALIGNMENT);
        textAndCheckboxes.add(text, BorderLayout.NORTH);
        textAndCheckboxes.add(checkboxes, BorderLayout.SOUTH);

        mainContents.add(textAndCheckboxes, BorderLayout.NORTH);
        mainContents.add(scrollPane, BorderLayout.CENTER);

        JLabel imageLabel = new JLabel();
        ImageIconFuture image = mResourceService.getImage(
            "service.gui.SIP_COMMUNICATOR_LOGO_64x64");
        image.addToLabel(imageLabel);
        imageLabel.setAlignmentY(Component.TOP_ALIGNMENT);

        // Lays out the logo to the left of the main contents on one horizontal row.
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

        // The frame stacks its content vertically; all contents and the button row below it form a
        // single column.
        setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));
        this.setResizable(true);

        // Passing null centres the frame on the screen.
        this.setLocationRelativeTo(null);
        add(allContents, BorderLayout.CENTER);
        entryField.requestFocusInWindow();
        // pack() sizes the frame from the preferred sizes computed above, bounded below by the
        // minimum size set earlier.
        pack();
    }

    /**
     * Get the number of rows for the text entry part of the frame
     * Could be subclassed by the application
     *
     * @return the number of rows
     */

    protected int getTextEntryRows()
    {
        // Default row count for the message box; subclasses may override it.
        return 4;
    }

    /**
     * Creates the checkboxs panel.
     *
     * @return the checkboxs panel.
     */
    protected JPanel createCheckboxes()
    {
        // Each checkbox except the heap dump one starts unticked.
        String sendMediaText =
                mResourceService.getI18NString(
                        "plugin.errorreport.INCLUDE_MEDIA_DUMP");

        // The media, screenshot, contacts and suppress checkboxes are always created, even when
        // they are not added below, so okPressed() can read them without null checks; a box that
        // is not shown stays unticked.
        pcapCheckbox = new SIPCommCheckBox(sendMediaText, false);
        pcapCheckbox.setOpaque(false);
        pcapCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
        pcapCheckbox.setBorder(
                BorderFactory.createEmptyBorder(5, 0, 2, 0));
        pcapCheckbox
                .putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);

        String screenshotText =
                mResourceService.getI18NString(
                        "plugin.errorreport.INCLUDE_SCREENSHOT");

        screenshotCheckbox = new SIPCommCheckBox(screenshotText, false);
        screenshotCheckbox.setOpaque(false);
        screenshotCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
        screenshotCheckbox.setBorder(
                BorderFactory.createEmptyBorder(2, 0, 2, 0));
        screenshotCheckbox
                .putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);

        String contactsText;

        // On Windows with the contact store set to "CSProtocol", the label that also mentions
        // Outlook is used; in every other case the contacts-only label is used.
        if (OSUtils.IS_WINDOWS && "CSProtocol".equals(mConfigService.user()
            .getString(CONTACT_STORE_KEY)))
        {
            contactsText =
                mResourceService.getI18NString(
                    "plugin.errorreport.INCLUDE_CONTACTS_AND_OUTLOOK");
        }
        else
        {
            contactsText =
                mResourceService.getI18NString(
                    "plugin.errorreport.INCLUDE_CONTACTS");
        }
        contactsCheckbox = new SIPCommCheckBox(contactsText, false);
        contactsCheckbox.setOpaque(false);
        contactsCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
        contactsCheckbox.setBorder(
                BorderFactory.createEmptyBorder(2, 0, 2, 0));
        contactsCheckbox
                .putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);


        String suppressText =
                mResourceService.getI18NString(
                        "plugin.errorreport.STOP_SHOWING_ERROR_TEXT");

        suppressCheckbox = new SIPCommCheckBox(suppressText, false);
        suppressCheckbox.setOpaque(false);
        suppressCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
        suppressCheckbox.setBorder(BorderFactory.createEmptyBorder(2, 0, 5, 0));
        suppressCheckbox.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);

        // The checkbox group.
        JPanel checkboxes = new TransparentPanel();
        checkboxes.setLayout(
                new BoxLayout(checkboxes, BoxLayout.PAGE_AXIS));
        checkboxes.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        PacketLoggingService packetLoggingService =
                ErrorReportActivator.getPacketLoggingService();
        // The media dump option appears only when a packet logging service exists, media writing
        // is allowed, and the user is not a standalone meeting user.
        if (packetLoggingService != null && packetLoggingService.allowedToWriteMedia() &&
            !ConfigurationUtils.isStandaloneMeetingUser())
        {
            checkboxes.add(pcapCheckbox);
        }
        // Reports raised when a call ends offer neither screenshots nor contacts; contacts are
        // also hidden for standalone meeting users.
        if (mReportReason != ReportReason.CALL_END)
        {
            checkboxes.add(screenshotCheckbox);
            if (!ConfigurationUtils.isStandaloneMeetingUser())
            {
                checkboxes.add(contactsCheckbox);
            }
        }
        // The heap dump option needs all three: an out-of-memory crash from the last run, the
        // dump-heap setting turned on, and at least one heap dump file. Otherwise heapDumpCheckbox
        // stays null.
        if ((mReportReason == ReportReason.OOM_CRASH_LAST_TIME) &&
                mConfigService.global().getBoolean(DUMP_HEAP_ON_OOM, false) &&
                    (ErrorReportActivator.getHeapDumpFiles().size() > 0))
        {
            sLog.info("Add heap dump checkbox");
            // Unlike the other options, this one starts ticked.
            heapDumpCheckbox = new SIPCommCheckBox(mResourceService.getI18NString("plugin.errorreport.INCLUDE_HEAP_DUMPS"),true);
            heapDumpCheckbox.setOpaque(false);
            heapDumpCheckbox.setAlignmentX(Component.LEFT_ALIGNMENT);
            heapDumpCheckbox.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
            heapDumpCheckbox.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
            checkboxes.add(heapDumpCheckbox);
        }
        // Only automatically detected issues can be suppressed
        if ((mReportReason != ReportReason.USER) &&
                (mReportReason != ReportReason.CALL_END))
        {
            // The box is added only for automatically raised reasons; when it is hidden it stays
            // unticked, so okPressed() never records a suppression.
            checkboxes.add(suppressCheckbox);
        }
        return checkboxes;
    }

    /**
     * Get the initial text of the message entry field
     * Can be overridden by subclasses
     *
     * @return the initial text
     */
    protected String getInputText()
    {

        // Example: in QA mode with a null trace, the box starts with the error ID.
        // getReportMessage() appends the ID only outside QA mode, so in QA mode the pre-fill is
        // the only place the ID appears.
        return mQaMode
               ? (mTrace != null
                  ? mTrace
                  : mErrorID)
               : "";
    }

    /**
     * Create the hint that describes the error and any options to help
     * Can be overridden by subclasses
     *
     * @return the hint
     */
    protected String createHint()
    {
        // QA mode uses a fixed resource preamble; otherwise the text comes from the report reason.
        String preamble = mQaMode
                          ? mResourceService.getI18NString("plugin.errorreport.POP_UP_PREAMBLE_QA_MODE")
                          : mReportReason.getPreambleText();

        // The pieces are concatenated into the HTML body without escaping, so any markup in the
        // resource strings is rendered.
        return "<html><body>" + preamble +
               mResourceService.getI18NString("plugin.errorreport.POP_UP_GDPR_INFO") +
               mResourceService.getI18NString("plugin.errorreport.POP_UP_SCREENSHOT_INFO") +
               openScreenshotFolder() + "</body></html>";
    }

    protected String openScreenshotFolder()
    {
        // The href must equal OPEN_FOLDER_LINK, because that is the value the hyperlink listener
        // in init() matches.
        return " <a href='" + OPEN_FOLDER_LINK + "'>" +
         mResourceService.getI18NString("service.gui.OPEN_FOLDER") + "</a>";
    }


    /**
     * Obtain the height of a text area with given text and width
     * @param content the text
     * @param width the width
     * @return the preferred height
     */
    public static int getContentHeight(String content, int width)
    {
        // Measures text in a text area that is never shown. With line wrap on and the width fixed,
        // the preferred height is the wrapped text's height.
        JTextArea dummyEditorPane = new JTextArea();
        dummyEditorPane.setLineWrap(true);
        // Short.MAX_VALUE (32767) as the height leaves the width as the only limit on the layout.
        dummyEditorPane.setSize(width, Short.MAX_VALUE);
        dummyEditorPane.setText(content);
        return dummyEditorPane.getPreferredSize().height;
    }

    /**
     * Obtain the cause of error.
     * @return error ID string
     */
    public String getCause()
    {
        // Returns the error ID passed to the constructor.
        return mErrorID;
    }

    /**
     * Text area with no tab; if the user presses tab it transfers focus
     * to the next control.
     */
    private class NoTabTextArea extends JTextArea {

        /** ID to set */
        private static final long serialVersionUID = 1L;

        /**
         * Constructor
         * @param s The content of the message
         * @param rows Number of rows
         * @param cols Number of columns
         */
        public NoTabTextArea(String s, int rows, int cols)
        {
            super(s, rows, cols);
        }

        /**
         * Override the function so that tab just moves to next control
         * @param e Key event
         */
        @Override protected void processComponentKeyEvent(KeyEvent e)
        {
            // Tab is consumed after moving focus, so no tab character is inserted; every other key
            // is handled normally.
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
     * Creates the logs and notifies the user.
     */
    protected void okPressed()
    {
        // The analytics event is sent before anything else, as soon as Send is pressed.
        ErrorReportActivator.getAnalyticsService().onEvent(AnalyticsEventType.SEND_ERROR_REPORT);

        // Outside QA mode this is the typed text plus a line separator and the error ID.
        String userMessage = getReportMessage();
        sLog.user("Error report submitted with message: " + userMessage);

        boolean screenshotBoxSelected = screenshotCheckbox.isSelected();
        sLog.user("Include screenshots allowed: " + screenshotBoxSelected);
        boolean suppressCheckboxSelected = suppressCheckbox.isSelected();
        sLog.info("Manually suppressing error in future: " + suppressCheckboxSelected);
        // The suppression is stored before the report is built, so it holds even if zipping fails
        // later.
        if (suppressCheckboxSelected)
        {
            // If the user has ticked the suppress box store the reason why
            addSuppressedError();
        }
        boolean contactsBoxSelected = contactsCheckbox.isSelected();
        sLog.info("Include contacts allowed: " + contactsBoxSelected);
        // heapDumpCheckbox is null unless createCheckboxes() added it, and in that case this
        // counts as not selected.
        boolean heapDumpBoxSelected = ((heapDumpCheckbox != null) &&
                heapDumpCheckbox.isSelected());
        sLog.info("Include heap dumps allowed: " + heapDumpBoxSelected);

        PacketLoggingService packetLogger = ErrorReportActivator.getPacketLoggingService();
        // This repeats the service check but not the standalone-meeting condition; in that case
        // the box was never shown, so it reads as unticked.
        boolean allowedToWriteMedia = (packetLogger != null) && packetLogger.allowedToWriteMedia();
        sLog.user("Write media allowed: " + allowedToWriteMedia);
        boolean includesMedia = false;
        if (allowedToWriteMedia)
        {
            boolean pcapBoxSelected = pcapCheckbox.isSelected();
            sLog.info("Pcap selected " + pcapBoxSelected);
            if (pcapBoxSelected)
            {
                // The media buffer is dumped before the zipper is created, and includesMedia tells
                // the zipper to expect that dump.
                packetLogger.dumpMediaBuffer();
                includesMedia = true;
            }
        }

        // The frame is hidden before the zipper is created and started, then disposed. On this
        // path the screenshot files are kept for the zipper rather than deleted.
        setVisible(false);
        ErrorReportZipper errorReportZipper = new ErrorReportZipper(userMessage, mReportReason, includesMedia,
                                              screenshotBoxSelected, contactsBoxSelected, heapDumpBoxSelected, screenshots);
        errorReportZipper.start();
        dispose();
        // Both follow-up frames are decided independently after dispose(), so either, both or
        // neither may appear.
        maybeShowMetaswitchConfirmFrame(userMessage);
        maybeShowSendEmail(userMessage,
                           errorReportZipper.getReportId());
    }

    /**
     * Closes the dialog and removes the screenshots taken for it.
     */
    protected void cancelPressed()
    {
        sLog.info("User dismissing dialog without sending report");
        // Records that the error window was closed without a report being sent.
        ErrorReportActivator.getAnalyticsService().onEvent(AnalyticsEventType.ERROR_WINDOW_OPEN,
           new String[]{"Report sent", "false"});
        dispose();
        // Deletes every file in the log folder whose name starts with the screenshot prefix, not
        // only the ones in this frame's map.
        removeOldScreenshots();
    }

    /**
     * Add a new entry to the suppressed errors from this session
     */
    public void addSuppressedError()
    {
        // The list is stored as one string. Example: empty or null becomes "[[a]]". Then "[[a]]"
        // loses its last character to give "[[a]", and appending ", [b]]" gives "[[a], [b]]".
        // Duplicates are not checked.
        String fullList = mDiagsService.getUserSuppressedErrors();
        if ((fullList == null) || (fullList.equals("")))
        {
            fullList = "[[" + mErrorID + "]]";
        }
        else
        {
            try
            {
                // Loop back one char from the end because it is expected that
                // the existing string ends in "]]" so the new one ends in e.g. "], [warning]]"
                fullList = fullList.substring(0, fullList.length() - 1);
                fullList = fullList + ", [" + mErrorID + "]]";
            }
            catch (Exception e)
            {
                sLog.error("Exception reported in storing suppressed error: " + mErrorID);
            }
        }
        // The result is written back on every path, including when the catch ran and the list is
        // unchanged.
        mDiagsService.setUserSuppressedErrors(fullList);
    }

    private void maybeShowMetaswitchConfirmFrame(String userMessage)
    {
        // Brand-level switch: with the key absent or false, no confirmation frame is shown.
        if (!mConfigService.global()
                .getBoolean(SHOW_MSW_FEEDBACK_CONFIRM_FRAME, false))
        {
            sLog.debug("Don't show MSW confirm frame for branding");
            return;
        }

        // Per-class hook; the default in this class is always eligible.
        if (!isEligibleForMswConfirmFrame())
        {
            sLog.debug("Don't show MSW confirm frame: " + getClass());
            return;
        }

        ErrorReportMswConfirmFrame confirmFrame =
                new ErrorReportMswConfirmFrame(userMessage);
        confirmFrame.setVisible(true);
    }

    private void maybeShowSendEmail(String userMessage, String reportId)
    {
        // A null value means follow-up by email is not configured.
        String emailFollowUp = mConfigService.global()
                .getString(EMAIL_FOLLOW_UP);

        if (emailFollowUp == null)
        {
            sLog.debug("Don't show email follow up frame.");
            return;
        }

        sLog.debug("Show email follow up frame.");

        ErrorReportEmailFollowUpFrame confirmFrame =
                new ErrorReportEmailFollowUpFrame(userMessage,
                        reportId,
                        emailFollowUp);
        confirmFrame.setVisible(true);
    }

    /**
     * Package-private hook that subclasses can override to stop the confirmation frame; here it
     * always returns true.
     */
    boolean isEligibleForMswConfirmFrame()
    {
        return true;
    }

    /**
     * Gets the message in the text area, followed by the error ID when not
     * in QA mode.
     * @return the report message
     */
    protected String getReportMessage()
    {
        // Example: typed "It froze" outside QA mode gives "It froze", a line separator, then the
        // error ID.
        return this.mQaMode? entryField.getText()
                           : entryField.getText()
                               + System.getProperty("line.separator")
                               + mErrorID;
    }

    /**
     * Scaled maximum width of the message pane, for use elsewhere in the package.
     */
    static int getMaxMessagePaneWidth()
    {
        return MAX_MSG_PANE_WIDTH;
    }

    /**
     * Scaled maximum height of the message pane, for use elsewhere in the package.
     */
    static int getMaxMessagePaneHeight()
    {
        return MAX_MSG_PANE_HEIGHT;
    }

    /**
     * Grab the screenshots but don't do any processing on them.
     * Return a map of file names and their path.
     */
    private Map<String, String> grabNewScreenshots()
    {
        // Keys are the bare file names and values are absolute paths; an entry is added only after
        // its image has been written.
        Map<String, String> inputFiles = new HashMap<String, String>();

        sLog.debug("Taking screenshots");
        // Window.getWindows() returns all windows this application has created, owned or not; only
        // the visible, showing ones are captured.
        Window[] windows = Window.getWindows();
        sLog.debug("Number of windows=" + windows.length);
        // The counter is incremented while the name is built, before the write, so a failed write
        // still uses up its number.
        int imageNum = 0;

        for (Window window : windows)
        {
            if (window.isVisible() && window.isShowing())
            {
                File file = null;
                String name = null;
                // Example: a JFrame titled "Chat" becomes "JFrame-Chat", giving a file name such
                // as "Screenshot-JFrame-Chat-0.jpg".
                String title = window.getClass().getSimpleName();

                if (window instanceof JFrame)
                {
                    title += "-" + ((JFrame) window).getTitle();
                }

                sLog.debug("Adding screenshot");
                // The image has the window's own size, and RGB without alpha suits the JPEG
                // output.
                BufferedImage screenshot = new BufferedImage(
                    window.getWidth(),
                    window.getHeight(),
                    BufferedImage.TYPE_INT_RGB);

                try
                {
                    // Paints the window's components into the image directly, rather than
                    // capturing the screen.
                    window.paint(screenshot.getGraphics());
                    name = SCREENSHOT_FILE_STEM + "-" + sanitiseTitle(title) + "-" + (imageNum++) + ".jpg";                
                    file = new File(mGlobalHomeDir + File.separator + LOG_FOLDER_NAME, name);
                    ImageIO.write(screenshot, "JPG", file);
                    inputFiles.put(name, file.getAbsolutePath());
                }
                catch (IOException e)
                {
                    sLog.error("Failed to write image file with name: " + name, e);
                }
                catch (Exception e)
                {
                    sLog.error("Unable to write screen shot for " + name, e);
                }

            }
        }
        return inputFiles;
    }

    // Simplify the string to make it usable as a filename - prevent unusual shell characters
    private String sanitiseTitle(String s)
    {
        // Keeps only ASCII letters, digits, dots and hyphens. Example: "JFrame-Report an issue!"
        // becomes "JFrame-Reportanissue".
        String sanitisedTitle = s.replaceAll("[^a-zA-Z\\d\\.\\-]", "");
        // Example: an 80-character result is cut to its first 64 characters.
        if (sanitisedTitle.length() > MAX_FILENAME)
        {
            sanitisedTitle = sanitisedTitle.substring(0, MAX_FILENAME);
        }
        return sanitisedTitle;
    }

    // Cleanup old screenshots
    private void removeOldScreenshots()
    {
        try
        {
            File directory = new File(mGlobalHomeDir + File.separator + LOG_FOLDER_NAME);
            // If the folder does not exist, listFiles returns null; the loop then throws, and the
            // catch below logs it.
            for (File file: directory.listFiles())
            {
                // Matches on the prefix alone, so screenshots left over from earlier reports are
                // removed too.
                if (file.getName().startsWith(SCREENSHOT_FILE_STEM))
                {
                    sLog.debug("Deleting:" + file.getName());
                    file.delete();
                }
            }
        }
        catch (Exception e)
        {
            sLog.error("Error removing screenshots.");
        }
    }
}
