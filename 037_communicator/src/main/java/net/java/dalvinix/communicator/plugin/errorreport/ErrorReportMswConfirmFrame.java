/*
 * Shows a thank-you window after a report has been sent. It has two HTML text panes around a
 * button styled as a link, with an OK button underneath. Clicking the link button builds an email
 * from the user's report text and hands it to EmailUtils, then closes the window; OK only closes
 * it. The text panes borrow ErrorReportFrame's maximum pane width and height so they wrap instead
 * of scrolling, and the constructor does all layout, so callers only need setVisible.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.util.Collections;

import javax.swing.BoxLayout;
import javax.swing.JButton;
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

public class ErrorReportMswConfirmFrame extends SIPCommFrame
{
    private static final long serialVersionUID = 1L;

    private static final ResourceManagementService mResourceService = UtilActivator.getResources();

    private static final Logger sLog = Logger.getLogger(ErrorReportMswConfirmFrame.class);

    /**
     * Used both as the link button's label and as the recipient of the email built when that
     * button is clicked.
     */
    private static final String INTERNAL_HELP_EMAIL = "support@company.example";

    // Maximum size of the email subject and body
    private static final int MAX_EMAIL_SUBJECT_LENGTH = 100;
    /**
     * Both limits go through StringUtils.abbreviate, which leaves shorter text alone and cuts
     * longer text to exactly this many characters, ending it with "...".
     */
    private static final int MAX_EMAIL_BODY_LENGTH = 1000;

    /**
     * Creates the MSW confirm dialog
     *
     * @param message the message the user typed
     */
    public ErrorReportMswConfirmFrame(String message)
    {
        setTitle(mResourceService.getI18NString("plugin.errorreport.MSW_THANKYOU_TITLE"));
        JTextPane firstText = createHtmlTextPane(mResourceService.getI18NString("plugin.errorreport.MSW_THANKYOU_TEXT_ONE"));
        JTextPane secondText = createHtmlTextPane(mResourceService.getI18NString("plugin.errorreport.MSW_THANKYOU_TEXT_TWO"));

        // This panel contains the buttons
        JPanel buttonsPane = new JPanel();
        // Blue underlined text with no fill, border or opaque background makes this plain button
        // look like a hyperlink.
        JButton sendEmailToHelp = new JButton();
        sendEmailToHelp.setForeground(Color.BLUE);
        Font font = sendEmailToHelp.getFont();
        sendEmailToHelp.setFont(font.deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
        sendEmailToHelp.setText(INTERNAL_HELP_EMAIL);
        sendEmailToHelp.setContentAreaFilled(false);
        sendEmailToHelp.setBorderPainted(false);
        sendEmailToHelp.setOpaque(false);
        sendEmailToHelp.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                sLog.info("User clicked button to send email");
                // The email is built from the constructor's message argument, captured by this
                // listener, and the window closes right after the email is handed off.
                createEmail(INTERNAL_HELP_EMAIL, message);
                dispose();
            }
        });
        JButton okButton = new SIPCommBasicTextButton(mResourceService.getI18NString("service.gui.OK"));
        okButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                sLog.info("User clicked OK on report confirm dialog");
                dispose();
            }
        });

        // Only OK goes in this panel; the link button is placed in mainContents between the two
        // text panes instead.
        buttonsPane.add(okButton);
        buttonsPane.setOpaque(false);
        buttonsPane.setAlignmentX(0.5f);

        JPanel mainContents = new JPanel();
        mainContents.setLayout(new BoxLayout(mainContents, BoxLayout.Y_AXIS));
        mainContents.setBorder(ScaleUtils.createEmptyBorder(0, 10, 0, 0));
        mainContents.setOpaque(false);
        mainContents.add(firstText);
        mainContents.add(sendEmailToHelp);
        mainContents.add(secondText);
        mainContents.add(buttonsPane);

        setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        setResizable(false);
        setLocationRelativeTo(null); // centre relative to the screen
        add(mainContents, BorderLayout.CENTER);
        okButton.requestFocusInWindow(); // Focus on the OK button (so if the user hits return they don't send an email)
        pack();
    }

    private JTextPane createHtmlTextPane(String text)
    {
        JTextPane pane = new JTextPane();
        pane.putClientProperty("JEditorPane.honorDisplayProperties", true);
        pane.setEditable(false);
        pane.setOpaque(false);

        // Centre the text if window is resized. Use html text to automatically word wrap.
        pane.setContentType("text/html");
        // The body font size comes from ScaleUtils so the HTML text follows the scaled UI; the
        // resource text is inserted as is, so it may carry its own markup.
        pane.setText("<html><body style=\"font-size:" + ScaleUtils.getDefaultFontSize() + "\">" + text + "</body></html>");
        pane.setAlignmentX(0.5f);
        pane.setBorder(ScaleUtils.createEmptyBorder(5, 0, 5, 0));

        // Make sure it all fits in. If too long this'll cause horizontal scrolling, which is bad.
        int maxWidth = ErrorReportFrame.getMaxMessagePaneWidth();
        int maxHeight = ErrorReportFrame.getMaxMessagePaneHeight();
        // Setting the size first makes the HTML view lay out at maxWidth, so the getPreferredSize
        // height read next is that of the text wrapped at that width; the preferred width is then
        // pinned to maxWidth.
        pane.setSize(new Dimension(maxWidth, maxHeight));

        pane.setPreferredSize(new Dimension(maxWidth,
                                            pane.getPreferredSize().height));
        return pane;
    }

    private void createEmail(String to, String message)
    {
        String subject = "[Accession] ";
        // Only the first line of the trimmed message is used: "  Calls drop\nafter 5 min" gives
        // "Calls drop" after the prefix. An empty message splits to one empty string, leaving just
        // the prefix.
        subject += message.trim().split("\n")[0];
        subject = StringUtils.abbreviate(subject, MAX_EMAIL_SUBJECT_LENGTH);

        // The body uses the untrimmed message and is cut to its limit before the footer is
        // appended, so the footer itself is never cut.
        String body = StringUtils.abbreviate(message, MAX_EMAIL_BODY_LENGTH);
        body += "\n\n" + mResourceService.getI18NString("plugin.errorreport.MSW_THANKYOU_EMAIL_FOOTER");

        EmailUtils.createEmail(to, subject, body);
    }
}
