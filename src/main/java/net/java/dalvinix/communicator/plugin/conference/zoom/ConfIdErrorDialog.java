/*
 * Shows an error dialog for a meeting whose ID could not be got, with localised title and message
 * and two buttons. Retry closes the dialog and asks the meeting for an ID again. Cancel closes it
 * and cancels the meeting. Both buttons act on the meeting passed to the constructor.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.awt.BorderLayout;

import javax.swing.JDialog;

import net.java.dalvinix.communicator.plugin.conference.zoom.impls.Conference;
import net.java.dalvinix.communicator.plugin.desktoputil.LegacyErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;

/**
 * The dialog shown when the meeting ID could not be got: Retry asks for one
 * again, Cancel cancels the meeting.
 */
public class ConfIdErrorDialog extends LegacyErrorDialog
{
    private static final long serialVersionUID = 1L;

    private static final Logger sLog = Logger.getLogger(ConfIdErrorDialog.class);

    private static final ResourceManagementService sResources = ZoomActivator.getResources();

    /**
     * The meeting that both button handlers act on.
     */
    private final Conference mConference;

    /**
     * @param owner the parent window; may be null
     * @param conf the meeting whose ID was asked for
     * @param messageId the I18N string ID of the error
     */
    public ConfIdErrorDialog(JDialog owner, Conference conf, String messageId)
    {
        // The title is always the generic localised error string; only the message comes from
        // messageId.
        super(sResources.getI18NString("service.gui.ERROR"),
              sResources.getI18NString(messageId),
              owner);
        mConference = conf;
        // conf must not be null, because its ID is read here; the ID is hashed before logging.
        sLog.info("Creating 'ID error' dialog for conference ID " +
                  Hasher.logHasher(mConference.getConfId()) + " " + messageId);
    }

    @Override
    protected TransparentPanel getButtonsPanel()
    {
        TransparentPanel buttonsPanel = new TransparentPanel(new BorderLayout());

        SIPCommBasicTextButton retryButton =
            new SIPCommBasicTextButton(sResources.getI18NString("service.gui.RETRY"));
        retryButton.addActionListener(e ->
        {
            sLog.info("Retry conference ID request");
            // Each handler disposes the dialog before acting on the meeting, so it is gone whether
            // or not that call succeeds.
            dispose();
            mConference.requestId();
        });
        // BEFORE_LINE_BEGINS and AFTER_LINE_ENDS follow component orientation, so Retry and Cancel
        // swap sides in right-to-left locales.
        buttonsPanel.add(retryButton, BorderLayout.BEFORE_LINE_BEGINS);

        SIPCommBasicTextButton cancelButton =
            new SIPCommBasicTextButton(sResources.getI18NString("service.gui.CANCEL"));
        cancelButton.addActionListener(e ->
        {
            sLog.info("Cancelling conference");
            dispose();
            mConference.cancel(false);
        });
        buttonsPanel.add(cancelButton, BorderLayout.AFTER_LINE_ENDS);

        return buttonsPanel;
    }
}
