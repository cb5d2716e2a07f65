package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import net.java.dalvinix.communicator.plugin.desktoputil.EmailUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommFrame;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.commons.lang3.StringUtils;

/**
 * The frame that gets shown after the user posts an error report. It allows the user to email follow up
 * feedback
 */
public class ErrorReportEmailFollowUpFrame extends SIPCommFrame
{
    private static final long serialVersionUID = 1L;


    /**
     * The <tt>Logger</tt> used by the <tt>ErrorReportEmailFollowUpFrame</tt> class for logging output.
     */
    private static final Logger sLog = Logger.getLogger(ErrorReportEmailFollowUpFrame.class);

    /**
     * The max length of the automatically generated email subject
     */
    private static final int MAX_EMAIL_SUBJECT_LENGTH = 100;

    /**
     * The max length of the automatically generated email body
     */
    private static final int MAX_EMAIL_BODY_LENGTH = 1000;


    /**
     * The ID of the error report this follow up relates to
     */
    private final String mReportID;

    /**
     * Builds the follow-up prompt. The message and address are captured by the send button's
     * listener, and the report ID is kept in a field.
     */
    public ErrorReportEmailFollowUpFrame(String aMessage, String aReportID, String aEmailAddress)
    {
        mReportID = aReportID;
        setTitle(UtilActivator.getResources().getI18NString("plugin.errorreport.REPORT_AN_ISSUE"));

        JTextPane firstText = ErrorReportUtils.createHtmlTextPane(UtilActivator.getResources().getI18NString("plugin.errorreport.POST_FEEDBACK_EMAIL"));

        JPanel buttonsPane = new JPanel();

        JButton sendFollowUpButton = new SIPCommBasicTextButton(UtilActivator.getResources().getI18NString("plugin.errorreport.SEND_FOLLOW_UP_EMAIL"));
        sendFollowUpButton.addActionListener(event -> sendEmailPressed(aMessage, aEmailAddress));

        JButton closeButton = new SIPCommBasicTextButton(UtilActivator.getResources().getI18NString("service.gui.CLOSE"));
        closeButton.addActionListener(event -> cancelPressed());

        buttonsPane.add(sendFollowUpButton);
        buttonsPane.add(closeButton);
        buttonsPane.setOpaque(false);
        buttonsPane.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel mainContents = new JPanel();
        mainContents.setLayout(new BoxLayout(mainContents, BoxLayout.Y_AXIS));
        mainContents.setBorder(ScaleUtils.createEmptyBorder(0, 10, 0, 0));
        mainContents.setOpaque(false);
        mainContents.add(firstText);
        mainContents.add(buttonsPane);

        setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        setResizable(false);
        setLocationRelativeTo(null);
        add(mainContents, BorderLayout.CENTER);
        pack();

        sendFollowUpButton.requestFocusInWindow();
        // Pressing Enter triggers the send action rather than closing the frame.
        getRootPane().setDefaultButton(sendFollowUpButton);
    }

    /**
     * This action closes the frame.
     */
    private void cancelPressed()
    {
        sLog.user("Cancel clicked");
        dispose();
    }

    /**
     * This action attempts to send or create the email
     */
    private void sendEmailPressed(String aMessage, String aEmailAddress)
    {
        sLog.user("Send follow up email clicked");
        createFollowUpEmail(aEmailAddress, aMessage, mReportID);
        // The frame closes once the email has been handed to the client.
        dispose();
    }

    /**
     * Attempts to create an email using the user's default email client that is addressed to the given
     * email address and populate it with the info the user has just submitted.
     *
     * @param dispatchEmailAddress the email address to dispatch the email to
     * @param message the message that will form the subject and body of the email
     * @param reportID the report ID generated previously that will form a portion of the email body
     */
    protected static void createFollowUpEmail(String dispatchEmailAddress, String message, String reportID)
    {
        // Only the first line of the trimmed message goes into the subject; the split limit of 2
        // keeps the rest of the message out of the array. An empty message gives an empty first
        // line.
        String subject = UtilActivator.getResources().getI18NString("plugin.errorreport.EMAIL_SUBJECT", new String[] { message.trim().split("\n", 2)[0] });
        // The result, including the trailing "...", is at most 100 characters, so a 150-character
        // subject becomes 97 characters plus "...".
        subject = StringUtils.abbreviate(subject, MAX_EMAIL_SUBJECT_LENGTH);
        // The message is cut before the directory number, business group and report ID are
        // appended, so those fields are never truncated and the full body can run past
        // MAX_EMAIL_BODY_LENGTH.
        String body = StringUtils.abbreviate(message, MAX_EMAIL_BODY_LENGTH);
        body += UtilActivator.getResources().getI18NString("plugin.errorreport.DIRECTORY_NUMBER",
                new String[] { ErrorReportActivator.getConfigurationService().global().getString("net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER") });
        CPCos cpCos = ErrorReportActivator.getCPCos();
        // Without a class of service, the business group line is left out of the body and the
        // email is still created.
        if (cpCos != null)
        {
            body += UtilActivator.getResources().getI18NString("plugin.errorreport.BUSINESS_GROUP_ID", new String[] { cpCos.getBGName() });
        }
        else
        {
            sLog.warn("CPCos is null, so not adding BG name to the email template");
        }
        body += UtilActivator.getResources().getI18NString("plugin.errorreport.REPORT_ID", new String[] { reportID });

        AnalyticsService analytics = ErrorReportActivator.getAnalyticsService();
        // The event is recorded before the email client is asked to open, so it counts attempts
        // rather than emails actually created.
        analytics.onEvent(AnalyticsEventType.CREATE_ERROR_EMAIL_FOLLOW_UP);

        EmailUtils.createEmail(dispatchEmailAddress, subject, body);
    }
}
