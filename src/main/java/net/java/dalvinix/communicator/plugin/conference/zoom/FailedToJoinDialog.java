/*
 * Shows an error dialog after a conference join fails, offering Retry and a Cancel button in place
 * of the usual OK. Retry closes the dialog and asks the conference to join again. Cancel cancels
 * the conference, sends a reject, then passes the click to the base dialog's own handling.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.awt.event.ActionEvent;

import net.java.dalvinix.communicator.plugin.conference.zoom.impls.Conference;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

public class FailedToJoinDialog extends ErrorDialog
{
    private static final long serialVersionUID = 1L;

    private static final Logger sLog = Logger.getLogger(FailedToJoinDialog.class);

    private static final ResourceManagementService resources = ZoomActivator.getResources();

    private static final String TITLE = resources
            .getI18NString("service.gui.conf.FAILED_TO_JOIN_TITLE");

    private static final String TEXT = resources
            .getI18NString("service.gui.conf.FAILED_TO_JOIN_TEXT");

    private final Conference mConf;

    /**
     * This is set in getButtonsPanel, not the constructor, and actionPerformed compares event
     * sources against it, so the buttons panel must be built before any click arrives.
     */
    private SIPCommBasicTextButton mRetryButton;

    public FailedToJoinDialog(final Conference conf)
    {
        // Dialog type 1; the OK button is labelled as Cancel.
        super(null, TITLE, TEXT, 1, resources.getI18NString("service.gui.CANCEL"));
        mConf = conf;
    }

    @Override
    protected TransparentPanel getButtonsPanel()
    {
        final TransparentPanel buttonsPanel = new TransparentPanel();
        mRetryButton = new SIPCommBasicTextButton(resources.getI18NString("service.gui.RETRY"));
        mRetryButton.addActionListener(this);
        buttonsPanel.add(mRetryButton);
        // Retry is added first, so it sits before the Cancel-labelled OK button.
        buttonsPanel.add(okButton);
        return buttonsPanel;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        final Object source = e.getSource();
        if (mRetryButton.equals(source))
        {
            sLog.user("Retry selected on failed to join conference");
            // The dialog is disposed before the retry starts.
            dispose();
            mConf.retryJoin();
        }
        else if (okButton.equals(source))
        {
            sLog.user("Cancel selected on failed to join conference");
            // Events from any other source fall through both branches and are ignored.
            mConf.cancel(true);
            mConf.sendReject();
            super.actionPerformed(e);
        }
    }
}
