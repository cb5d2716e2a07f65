package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.java.dalvinix.communicator.plugin.conference.zoom.impls.Conference;
import net.java.dalvinix.communicator.plugin.desktoputil.LegacyErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Warning shown when invitees do not answer a conference invite. It offers a way to invite others
 * by URL or email.
 */
public class NoResponseDialog extends LegacyErrorDialog
{
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;

    private static final Logger logger =
            Logger.getLogger(NoResponseDialog.class);

    private static final ResourceManagementService resources =
            ZoomActivator.getResources();

    /**
     * Resolved when the class loads, so the activator must already have its bundle context.
     */
    private static final String TITLE =
            resources.getI18NString("service.gui.conf.CONFERENCE_INVITE_FAILED");

    /**
     * The button clicked on to invite others.
     */
    private SIPCommBasicTextButton inviteOtherButton;

    /**
     * The conference.
     */
    private final Conference conference;

    public NoResponseDialog(String invitees, Conference conf)
    {
        // createMessage is static because the message must be built before the super call, when no
        // instance state can be used yet.
        super(null,
                TITLE,
                createMessage(invitees),
                ErrorType.WARNING,
                resources.getI18NString("service.gui.OK"));

        conference = conf;

        logger.debug("Creating 'no response' dialog for conference: " + conf);
    }

    /**
     * Overrides getButtonsPanel() to add an "Invite other" button alongside
     * the normal "Ok" button.
     */
    @Override
    protected TransparentPanel getButtonsPanel()
    {
        TransparentPanel buttonsPanel = new TransparentPanel(new BorderLayout());
        inviteOtherButton = new SIPCommBasicTextButton(
                resources.getI18NString("service.gui.conf.INVITE_OTHER"));
        // The conference field is read when the button is clicked, not when this panel is built.
        inviteOtherButton.addActionListener(
                new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        logger.info("Invite via URL or email");

                        // Dismiss this dialog and show the contact selection
                        // dialog in URL/email invite mode.
                        dispose();
                        // The dialog is closed before the contact selection dialog opens. Passing
                        // true selects URL/email mode.
                        conference.showContactSelectDialog(true);
                    }
                });

        // BEFORE_LINE_BEGINS and AFTER_LINE_ENDS follow the component orientation, so in
        // right-to-left layouts the two buttons swap sides.
        buttonsPanel.add(inviteOtherButton, BorderLayout.BEFORE_LINE_BEGINS);
        buttonsPanel.add(okButton, BorderLayout.AFTER_LINE_ENDS);
        return buttonsPanel;
    }

    /**
     * Creates the dialog text listing who did not respond.
     * @param invitees The invitees who did not respond
     * @return Error dialog text listing who did not respond
     */
    private static String createMessage(String invitees)
    {
        // The invitees arrive as one preformatted string and fill the message's single parameter.
        return resources.getI18NString(
                "service.gui.conf.INVITE_TIMEOUT_MESSAGE",
                new String[]{invitees});
    }
}
