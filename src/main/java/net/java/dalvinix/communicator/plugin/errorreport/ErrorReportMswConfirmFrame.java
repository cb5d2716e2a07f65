package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.util.Collections;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import net.java.dalvinix.communicator.plugin.desktoputil.EmailUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.commons.lang3.StringUtils;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * The frame to show a pop up windows after reporting an error.
 */
public class ErrorReportMswConfirmFrame
    extends SIPCommFrame
{
    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Resource service used to access logo image and internationalized strings.
     */
    private static final ResourceManagementService mResourceService = UtilActivator
        .getResources();

    /**
     * Our class logger.
     */
    private static final Logger sLog = Logger
        .getLogger(ErrorReportMswConfirmFrame.class);

    /**
     * The email address of the internal help function
     */
    private static final String INTERNAL_HELP_EMAIL =
        "feedback@support.example";

    /**
     * Maximum lengths of the subject and the body of the feedback email.
     */
    private static final int MAX_EMAIL_SUBJECT_LENGTH = 100;
    private static final int MAX_EMAIL_BODY_LENGTH = 1000;


    /**
     * Constructor
     *
     * @param message the user message to send through mail
     */
    public ErrorReportMswConfirmFrame(String message)
    {
        setTitle(
            mResourceService.getI18NString("plugin.errorreport.MSW_THANKYOU_TITLE"));

        JTextPane firstText = createHtmlTextPane(mResourceService
            .getI18NString("plugin.errorreport.MSW_THANKYOU_TEXT_ONE"));

        JTextPane secondText = createHtmlTextPane(mResourceService
            .getI18NString("plugin.errorreport.MSW_THANKYOU_TEXT_TWO"));

        JPanel buttonsPane = new JPanel();

        // This button is styled to be like a hyperlink
        JButton sendEmailToHelp = new JButton();
        // Blue, underlined text with no border or fill makes this button look like a link.
        sendEmailToHelp.setForeground(Color.BLUE);
        Font font = sendEmailToHelp.getFont();
        sendEmailToHelp.setFont(font
            .deriveFont(Collections.singletonMap(
                        TextAttribute.UNDERLINE,
                        TextAttribute.UNDERLINE_ON)));
        sendEmailToHelp.setText(INTERNAL_HELP_EMAIL);
        sendEmailToHelp.setContentAreaFilled(false);
        sendEmailToHelp.setBorderPainted(false);
        sendEmailToHelp.setOpaque(false);
        sendEmailToHelp.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                sLog.user("Send email button clicked in error report window");
                // This is the message passed to the constructor. The frame closes as soon as the
                // email is handed off.
                createEmail(INTERNAL_HELP_EMAIL, message);

                // Closes the window after the user clicks to send the email
                dispose();
            }
        });

        JButton okButton =
                new SIPCommBasicTextButton(
                        mResourceService.getI18NString("service.gui.OK"));
        okButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                sLog.user(
                    "Confirm report dialog selected in error report window");
                dispose();
            }
        });

        // Only OK sits in the button row. The email link is placed between the two text panes
        // instead.
        buttonsPane.add(okButton);

        buttonsPane.setOpaque(false);
        buttonsPane.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel mainContents = new JPanel();
        mainContents.setLayout(new BoxLayout(mainContents, BoxLayout.Y_AXIS));
        mainContents.setBorder(ScaleUtils.createEmptyBorder(0, 10, 0, 0));
        mainContents.setOpaque(false);

        mainContents.add(firstText);
        mainContents.add(sendEmailToHelp);
        mainContents.add(secondText);
        mainContents.add(buttonsPane);

        this.setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));
        this.setResizable(false);

        setLocationRelativeTo(null);
        add(mainContents, BorderLayout.CENTER);

        // Focus starts on OK, so the keyboard acts on OK rather than on the email link.
        okButton.requestFocusInWindow();
        pack();
    }

    /**
     * Creates a non-editable HTML text pane.
     *
     * @param text the content of the text pane
     *
     * @return the created text pane
     */
    private JTextPane createHtmlTextPane(String text)
    {
        JTextPane pane = new JTextPane();

        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true);
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.setContentType("text/html");
        // The body font size is set explicitly to the scaled default size.
        pane.setText("<html><body style=\"font-size:" +
                     ScaleUtils.getDefaultFontSize() + "\">" + text + "</body></html>");
        pane.setAlignmentX(Component.CENTER_ALIGNMENT);
        pane.setBorder(ScaleUtils.createEmptyBorder(5, 0, 5, 0));

        int maxWidth = ErrorReportFrame.getMaxMessagePaneWidth();
        int maxHeight = ErrorReportFrame.getMaxMessagePaneHeight();
        // The pane is sized to the report frame's maximum before its preferred height is read. The
        // HTML then wraps at the fixed width, and the height fits the wrapped text.
        pane.setSize(new Dimension(maxWidth, maxHeight));
        pane.setPreferredSize(new Dimension(maxWidth, pane.getPreferredSize().height));

        return pane;
    }

    /**
     * Creates a help e-mail message, with the subject and body cut down to
     * their maximum lengths.
     *
     * @param to The email address to send to
     * @param message The user message
     */
    private void createEmail(String to, String message)
    {
        // The subject is the fixed prefix plus the first line of the trimmed message, then cut to
        // 100 characters including the prefix. abbreviate ends a cut string with "...". An empty
        // message leaves just the prefix.
        String subject = "[MaX UC Desktop] ";
        subject += message.trim().split("\n")[0];
        subject = StringUtils.abbreviate(subject, MAX_EMAIL_SUBJECT_LENGTH);

        // The message is cut to 1000 characters before the footer is added, so the whole body can
        // exceed that limit.
        String body = StringUtils.abbreviate(message, MAX_EMAIL_BODY_LENGTH);
        body += "\n\n" + mResourceService
            .getI18NString("plugin.errorreport.MSW_THANKYOU_EMAIL_FOOTER");

        EmailUtils.createEmail(to, subject, body);
    }
}
