package net.java.dalvinix.communicator.plugin.conference;

import java.awt.event.ActionEvent;

import net.java.dalvinix.communicator.plugin.conference.impls.Conference;
import net.java.dalvinix.communicator.plugin.desktoputil.LegacyErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Warning shown when joining a conference fails. It offers Retry, or Cancel, which also rejects
 * the invite.
 */
public class FailedToJoinDialog extends LegacyErrorDialog
{
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;

    private static final Logger sLog =
            Logger.getLogger(FailedToJoinDialog.class);

    /**
     * These static fields are resolved when the class loads, so the activator must already have
     * its bundle context.
     */
    private static final ResourceManagementService resources =
            ConferenceActivator.getResources();
    private static final String TITLE =
            resources.getI18NString("service.gui.conf.FAILED_TO_JOIN_TITLE");
    private static final String TEXT =
            resources.getI18NString("service.gui.conf.FAILED_TO_JOIN_TEXT");

    /**
     * The conference.
     */
    private final Conference mConf;

    /**
     * The button clicked on to retry for conference join.
     */
    private SIPCommBasicTextButton mRetryButton;

    public FailedToJoinDialog(Conference conf)
    {
        // The dialog has no owner window. The superclass's single button is labelled Cancel here,
        // and it is used as okButton below.
        super(null,
              TITLE,
              TEXT, ErrorType.WARNING,
              resources.getI18NString("service.gui.CANCEL"));

        mConf = conf;
    }

    /**
     * Override getButtonsPanel() to add a "Retry" button alongside the
     * normal "Ok" button.
     */
    @Override
    protected TransparentPanel getButtonsPanel()
    {
        TransparentPanel buttonsPanel = new TransparentPanel();

        mRetryButton = new SIPCommBasicTextButton(
                resources.getI18NString("service.gui.RETRY"));
        mRetryButton.addActionListener(this);
        buttonsPanel.add(mRetryButton);
        buttonsPanel.add(okButton);

        return buttonsPanel;
    }

    /**
     * Override of actionPerformed(..) to start a new attempt to join the
     * conference on "Retry", and to cancel and reject on the "Ok" button.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();

        // mRetryButton is assigned only in getButtonsPanel. This check relies on that having run
        // before any action arrives.
        if (mRetryButton.equals(source))
        {
            sLog.user("Retry selected on failed to join conference");

            // Close this dialog and try to join the conference again.
            dispose();
            // The dialog is closed first, then a new join attempt starts.
            mConf.retryJoin();
        }
        else if (okButton.equals(source))
        {
            sLog.user("Cancel selected on failed to join conference");

            // Perform normal cancel behaviour and reject the invite.
            mConf.cancel(true);
            // The conference is cancelled before the reject is sent. The superclass handler then
            // does its usual dismissal.
            mConf.sendReject();
            super.actionPerformed(e);
        }
    }
}
