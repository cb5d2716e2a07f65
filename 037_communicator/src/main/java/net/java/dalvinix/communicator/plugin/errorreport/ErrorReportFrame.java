package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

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

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.util.AccessibilityUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.packetlogging.PacketLoggingService;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Asks for the user's description of an error report.
 *
 */
public class ErrorReportFrame extends SIPCommFrame
{
    private static final long serialVersionUID = 1L;

    private final ResourceManagementService mResourceService;

    private final String mPreambleResource;

    private final String mCause;
    private final boolean mShowCause;

    private final ConfigurationService mConfigService;

    /**
     * The width is scaled once at class load and shared with the confirm frame through the static
     * getters below.
     */
    private static final int MAX_MSG_PANE_WIDTH = ScaleUtils.scaleInt(450);
    private static final int MAX_MSG_PANE_HEIGHT = ScaleUtils.scaleInt(800);

    // MSW-specific branding may want to disable this
    private static final String SHOW_MSW_FEEDBACK_CONFIRM_FRAME =
            "net.java.dalvinix.communicator.plugin.errorreport.SHOW_MSW_FEEDBACK_CONFIRM_FRAME";

    /**
     * Our logger.
     */
    private static final Logger sLog =
        Logger.getLogger(ErrorReportFrame.class);

    // The checkboxes to choose which information to send
    private JCheckBox pcapCheckbox;
    private JCheckBox screenshotCheckbox;

    /**
     * The user's description of the problem.
     */
    private JTextArea entryField;

    /**
     * Creates the error report dialog.
     *
     * @param preambleResource The resource key to use as a preamble in the popup hint.
     * If null, then only the default popup hint is used.
     * @param cause The text to prefill the entry field with when showCause is true.
     * @param showCause true if cause should be displayed
     */
    public ErrorReportFrame(String preambleResource, String cause, boolean showCause)
    {
        mResourceService = UtilActivator.getResources();
        mConfigService = UtilActivator.getConfigurationService();
        mPreambleResource = preambleResource;
        mCause = cause;
        mShowCause = showCause;
        init();
    }

    /**
     * Initializes and builds the dialog.
     */
    private void init()
    {
        String windowTitle = mResourceService.getI18NString("plugin.errorreport.REPORT_AN_ISSUE");
        setTitle(windowTitle);

        // Don't kill the whole process
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        // Initialise the popup hint
        setMinimumSize(new Dimension(560, 305));
        JEditorPane text = new JEditorPane();
        text.putClientProperty("JEditorPane.honorDisplayProperties", true);
        text.setEditable(false);
        text.setOpaque(false);

        // Centre the text if window is resized. Use html text to automatically word wrap.
        text.setContentType("text/html");
        text.setText(createHint());
        text.setAlignmentX(0.5f);
        text.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        // The pane is sized first so the HTML wraps at the maximum width. The preferred height
        // read just below is then the wrapped height and not one long line.
        text.setSize(new Dimension(MAX_MSG_PANE_WIDTH, MAX_MSG_PANE_HEIGHT));

        // Set maximum height to the preferred height, to avoid extra vertical spacing
        text.setPreferredSize(new Dimension(MAX_MSG_PANE_WIDTH,
                                            text.getPreferredSize().height));

        // Now create an editable text area for this where the user can type stuff
        String inputText = mShowCause ? mCause : "";
        entryField = new NoTabTextArea(inputText,
                                       getTextEntryRows(),
                                       32);
        entryField.setEditable(true);
        entryField.setLineWrap(true);
        entryField.setWrapStyleWord(true);
        entryField.setForeground(Color.BLACK);
        AccessibilityUtils.setName(entryField,
                mResourceService.getI18NString("plugin.errorreport.POP_UP_HINT"));

        // We want a scrollbar if too much text
        JScrollPane scrollPane = new JScrollPane(entryField);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setAlignmentX(0.5f);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(12, 0, 12, 30));
        scrollPane.setViewportBorder(BorderFactory.createLineBorder(Color.GRAY));
        scrollPane.setOpaque(false);

        String sendMediaText = mResourceService.getI18NString("plugin.errorreport.INCLUDE_MEDIA_DUMP");
        // Both boxes start ticked, so media and a screenshot are sent unless the user clears them.
        pcapCheckbox = new JCheckBox(sendMediaText, null, true);
        pcapCheckbox.setOpaque(false);
        pcapCheckbox.setAlignmentX(0);
        pcapCheckbox.setBorder(BorderFactory.createEmptyBorder(5, 0, 2, 0));
        pcapCheckbox.putClientProperty("JEditorPane.honorDisplayProperties", true);

        String screenshotText = mResourceService.getI18NString("plugin.errorreport.INCLUDE_SCREENSHOT");
        screenshotCheckbox = new JCheckBox(screenshotText, null, true);
        screenshotCheckbox.setOpaque(false);
        screenshotCheckbox.setAlignmentX(0);
        screenshotCheckbox.setBorder(BorderFactory.createEmptyBorder(2, 0, 5, 0));
        screenshotCheckbox.putClientProperty("JEditorPane.honorDisplayProperties", true);

        // This panel contains the buttons
        JPanel buttonsPane = new JPanel();
        JButton cancelButton = new SIPCommBasicTextButton(mResourceService.getI18NString("service.gui.CANCEL"));
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // Only the Cancel button records this event. Closing with the window control
                // disposes the frame without sending it.
                sLog.info("User dismissing dialog without sending report");
                ErrorReportActivator.getAnalyticsService()
                    .onEvent(AnalyticsEventType.ERROR_WINDOW_OPEN, "Report sent", "false");
                dispose();
            }
        });
        JButton sendButton = new SIPCommBasicTextButton(mResourceService.getI18NString("service.gui.SEND"));
        sendButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                okPressed();
            }
        });

        buttonsPane.add(sendButton);
        buttonsPane.add(cancelButton);
        buttonsPane.setOpaque(false);
        buttonsPane.setAlignmentX(0.5f);

        // The main panel contains the hint, then the scroll window, and the
        // checkboxes underneath.
        JPanel mainContents = new JPanel();
        mainContents.setLayout(new BorderLayout());
        mainContents.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        mainContents.setOpaque(false);
        mainContents.add(text, BorderLayout.NORTH);
        mainContents.add(scrollPane, BorderLayout.CENTER);
        JPanel checkboxes = createCheckboxes();
        mainContents.add(checkboxes, BorderLayout.SOUTH);

        mainContents.setAlignmentY(0f);
        // We put an image to the left of the main panel, and then the buttons underneath
        // We put the picture in, top justified.
        JLabel imageLabel = new JLabel();
        ImageIconFuture image = mResourceService.getImage("service.gui.SIP_COMMUNICATOR_LOGO_64x64");
        image.addToLabel(imageLabel);
        imageLabel.setAlignmentY(0f);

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

        // BoxLayout ignores the BorderLayout.CENTER constraint passed to add().
        setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        setResizable(true);
        setLocationRelativeTo(null); // centre relative to the screen
        add(allContents, BorderLayout.CENTER);
        entryField.requestFocusInWindow(); // Focus on the text area
        // The frame is packed after all children are added, so its size follows their preferred
        // sizes. It is never smaller than the 560 by 305 minimum.
        pack();
    }

    /**
     * This runs from the constructor through init(), before subclass fields are set. The value is
     * the initial row count of the entry field, which is 32 columns wide.
     */
    protected int getTextEntryRows()
    {
        return 4;
    }

    /**
     * This runs from init(), which runs from the constructor, so an override runs before any
     * subclass fields are set. The media box is added only when media may be written. okPressed
     * checks the same condition again, so a box that was never shown is never read.
     */
    protected JPanel createCheckboxes()
    {
        JPanel checkboxes = new TransparentPanel();
        checkboxes.setLayout(new BorderLayout());
        checkboxes.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        if (ErrorReportActivator.getPacketLoggingService().allowedToWriteMedia())
        {
            checkboxes.add(pcapCheckbox, BorderLayout.CENTER);
        }

        checkboxes.add(screenshotCheckbox, BorderLayout.SOUTH);
        return checkboxes;
    }

    /**
     * This class overrides the handling of the TAB key to cause free focus
     * transfer when tabbing, removing the Tab -> '   ' translation.
     */
    private class NoTabTextArea extends JTextArea
    {
        private static final long serialVersionUID = 1L;

        public NoTabTextArea(String text, int rows, int cols)
        {
            super(text, rows, cols);
        }

        @Override
        protected void processComponentKeyEvent(KeyEvent e)
        {
            // Modifiers are not checked, so Shift+Tab also moves focus forward. The key is
            // consumed so no tab character reaches the text.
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
     * Creates the popup hint text. It is in html format.
     */
    protected String createHint()
    {
        String hintPreamble = "";

        // With a null preamble key only the default hint is shown.
        if (mPreambleResource != null)
        {
            hintPreamble = mResourceService.getI18NString(mPreambleResource);
        }

        String hint = mResourceService.getI18NString("plugin.errorreport.POP_UP_HINT");
        // The preamble and hint are joined with no separator. Resource text goes in unescaped, so
        // any markup in it is rendered as HTML.
        return "<html><body>" + hintPreamble + hint + "</body></html>";
    }

    /**
     * Sets whether or not the frame shows or not.
     *
     * @param isVisible
     *            true if it should be made visible, false if it should not.
     */
    @Override
    public void setVisible(boolean isVisible)
    {
        // Every call asks for focus on the entry field, including the setVisible(false) made when
        // sending.
        super.setVisible(isVisible);
        entryField.requestFocus();
    }

    /**
     * What is done when the OK button is pressed.
     */
    protected void okPressed()
    {
        ErrorReportActivator.getAnalyticsService()
            .onEvent(AnalyticsEventType.SEND_ERROR_REPORT);

        // The text is read before the frame is hidden and disposed. The same string is then used
        // for the zipper and for the confirm email.
        String userMessage = getReportMessage();
        sLog.info("User submitting report " + userMessage);

        boolean screenshotBoxSelected = screenshotCheckbox.isSelected();
        sLog.info("Screenshot selected " + screenshotBoxSelected);

        PacketLoggingService packetLogger = ErrorReportActivator.getPacketLoggingService();
        boolean allowedToWriteMedia = packetLogger.allowedToWriteMedia();
        sLog.info("Allowed to write media: " + allowedToWriteMedia);

        boolean includesMedia = false;

        // This is checked again at send time rather than trusting the layout. When media writing
        // is not allowed the pcap box is ignored, even though it starts ticked.
        if (allowedToWriteMedia)
        {
            boolean pcapBoxSelected = pcapCheckbox.isSelected();
            sLog.info("Pcap selected " + pcapBoxSelected);

            if (pcapBoxSelected)
            {
                // The buffer is dumped before the zipper is created, and only when the box is
                // ticked; includesMedia tells the zipper the dump was taken.
                packetLogger.dumpMediaBuffer();
                includesMedia = true;
            }
        }

        setVisible(false);
        new ErrorReportZipper(userMessage,
                              ReportReason.USER,
                              includesMedia,
                              screenshotBoxSelected).start();
        // The confirm frame opens only after this frame is disposed, so the two are never on
        // screen together.
        dispose();

        maybeShowMetaswitchConfirmFrame(userMessage);
    }

    private void maybeShowMetaswitchConfirmFrame(String message)
    {
        // The flag defaults to false, so the confirm frame is hidden unless config turns it on.
        if (!mConfigService.global().getBoolean(SHOW_MSW_FEEDBACK_CONFIRM_FRAME, false))
        {
            sLog.debug("Don't show MSW confirm frame for branding");
            return;
        }

        if (!isEligibleForMswConfirmFrame())
        {
            sLog.debug("Don't show MSW confirm frame: " + this.getClass());
            return;
        }

        ErrorReportMswConfirmFrame confirmFrame = new ErrorReportMswConfirmFrame(message);
        confirmFrame.setVisible(true);
    }

    boolean isEligibleForMswConfirmFrame()
    {
        // Show MSW confirm frame by default: subclasses may override this.
        return true;
    }

    /**
     * Returns the report message, the description of the error, entered by the user.
     *
     * This can be called while the ErrorReportFrame is still being displayed, and returns
     * the content of the entry area.
     *
     * @return the user's report message
     */
    protected String getReportMessage()
    {
        return entryField.getText();
    }

    /**
     * Marks whether screenshots should be included in the report or not
     *
     * @param selected true if box should be checked
     */
    protected void setIncludeScreenshots(boolean selected)
    {
        screenshotCheckbox.setSelected(selected);
    }

    /**
     * Returns the maximum width of a message pane.
     */
    static int getMaxMessagePaneWidth()
    {
        return MAX_MSG_PANE_WIDTH;
    }

    /**
     * Returns the maximum height of a message pane.
     */
    static int getMaxMessagePaneHeight()
    {
        return MAX_MSG_PANE_HEIGHT;
    }

    /**
     * Returns the length of the given content in pixels
     *
     * @param content The content to measure
     * @param width the width of the pane
     * @return the length in pixels
     */
    public static int getContentHeight(String content, int width)
    {
        // The tall height keeps the given size from capping the result. The returned value is the
        // text area's preferred height for the content.
        JTextArea dummyEditorPane = new JTextArea();
        dummyEditorPane.setLineWrap(true);
        dummyEditorPane.setSize(width, Short.MAX_VALUE);
        dummyEditorPane.setText(content);
        return dummyEditorPane.getPreferredSize().height;
    }
}
