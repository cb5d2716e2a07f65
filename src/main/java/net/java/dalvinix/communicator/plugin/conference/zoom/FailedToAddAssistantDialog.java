package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Error dialog shown when adding an assistant fails. It offers Retry next to the inherited button,
 * which is labelled with the Cancel string.
 */
public class FailedToAddAssistantDialog extends ErrorDialog
{
    private static final long serialVersionUID = 1L;

    private static final Logger sLog = Logger.getLogger(FailedToAddAssistantDialog.class);
    
    private static final ResourceManagementService sResources = ZoomActivator.getResources();
    
    private static final String TITLE = sResources.getI18NString("service.gui.conf.ADD_ASSISTANT_ERROR_TITLE");
    
    /**
     * This string becomes the text of the inherited okButton, so that button acts as Cancel.
     */
    private static final String OK_BUTTON_TEXT = sResources.getI18NString("service.gui.CANCEL");
    
    private SIPCommBasicTextButton mRetryButton;
    
    private ActionListener mRetryCallback;
    
    /**
     * Constructor for {@link FailedToAddAssistantDialog}.
     * <br><br>
     * This dialog displays errors that occurred while adding an assistant and
     * gives the user an option to retry.
     * @param messageText The error message to be displayed as to what went wrong.
     * @param owner The owner of this dialog.
     * @param retryButtonListener Called when the user presses the retry button.
     */
    public FailedToAddAssistantDialog(String messageText, 
            SIPCommDialog owner, ActionListener retryButtonListener)
    {
        super(TITLE, messageText, null, OK_BUTTON_TEXT, owner);
        
        mRetryCallback = retryButtonListener;
    }
    
    /**
     * Builds the buttons row with Retry first and the inherited okButton second. mRetryButton is
     * only assigned here, and actionPerformed compares against it.
     */
    @Override
    protected TransparentPanel getButtonsPanel()
    {
        TransparentPanel buttonsPanel = new TransparentPanel();
        mRetryButton = new SIPCommBasicTextButton(
                sResources.getI18NString("service.gui.conf.ADD_ASSISTANT_RETRY"));
        
        mRetryButton.addActionListener(this);
        buttonsPanel.add(mRetryButton);
        buttonsPanel.add(okButton);
        
        return buttonsPanel;
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if (mRetryButton.equals(source)) {
            sLog.info("User retrying after failing to add an assistant");
            // The dialog is disposed before the callback runs, so the retry starts with this
            // dialog already closed. mRetryCallback must be non-null here.
            this.dispose();
            mRetryCallback.actionPerformed(e);
        } else if (okButton.equals(source)) {
            sLog.info("User pressed 'Cancel' after failing to add assistant");
            // Cancel falls through to ErrorDialog's own handling. Events from any other source are
            // ignored.
            super.actionPerformed(e);
        }
    }
}
