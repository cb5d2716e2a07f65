/*
 * Shows an error dialog when joining a conference fails, placing a Retry button beside the base
 * dialog's button, which is labelled Cancel here. Retry hides the dialog and asks the Conference
 * to join again. Cancel cancels the conference, sends a reject, and then lets the base dialog
 * process the press.
 */
package net.java.dalvinix.communicator.plugin.conference;

import java.awt.event.ActionEvent;

import net.java.dalvinix.communicator.plugin.conference.impls.Conference;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Dialog for failing to join a conference
 */
public class FailedToJoinDialog extends ErrorDialog
{
    private static final long serialVersionUID = 1L;

    private static final Logger sLog = Logger.getLogger(FailedToJoinDialog.class);
    /**
     * Read once when the class first loads, so the activator must already hold its bundle context
     * by then. TITLE and TEXT are likewise resolved once and shared by every instance.
     */
    private static final ResourceManagementService resources = ConferenceActivator.getResources();
    private static final String TITLE = resources.getI18NString("service.gui.conf.FAILED_TO_JOIN_TITLE");
    private static final String TEXT = resources.getI18NString("service.gui.conf.FAILED_TO_JOIN_TEXT");

    private final Conference mConf;
    private SIPCommBasicTextButton mRetryButton;

    public FailedToJoinDialog(Conference conf)
    {
        super(null,
            TITLE,
            TEXT,
            1,
            resources.getI18NString("service.gui.CANCEL"));
        this.mConf = conf;
    }

    @Override
    protected TransparentPanel getButtonsPanel()
    {
        TransparentPanel buttonsPanel = new TransparentPanel();

        // mRetryButton is assigned only in this method, so actionPerformed depends on it having
        // run before any click arrives.
        mRetryButton = new SIPCommBasicTextButton(resources.getI18NString("service.gui.RETRY"));
        mRetryButton.addActionListener(this);
        buttonsPanel.add(mRetryButton);
        // okButton comes from the base dialog and is placed after Retry.
        buttonsPanel.add(okButton);

        return buttonsPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        // Events from any source other than these two buttons are ignored.
        if (mRetryButton.equals(source))
        {
            sLog.info("User retrying on failed to join conference");
            setVisible(false);
            mConf.retryJoin();
        }
        else if (okButton.equals(source))
        {
            // act as if the conference was rejected
            sLog.info("User pressed 'Cancel'");
            // The conference is cancelled and the reject is sent before the base class handles the
            // event.
            mConf.cancel(true);
            mConf.sendReject();
            super.actionPerformed(e);
        }
    }
}
