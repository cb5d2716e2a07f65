/*
 * Shows an error dialog after a conference ID request fails, and lets the user either retry the
 * request or cancel the conference. The constructor passes a localized title and message to the
 * LegacyErrorDialog superclass and logs a hashed conference ID. getButtonsPanel builds the Retry
 * and Cancel buttons, and each button's listener closes the dialog and then calls back into the
 * same Conference.
 */
package net.java.dalvinix.communicator.plugin.conference;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

import net.java.dalvinix.communicator.plugin.conference.impls.Conference;
import net.java.dalvinix.communicator.plugin.desktoputil.LegacyErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;

/**
 * The dialog shown when there was an error when requesting the conference's ID.
 */
public class ConfIdErrorDialog extends LegacyErrorDialog {

  private static final long serialVersionUID = 1L;
  private static final Logger sLog = Logger.getLogger(ConfIdErrorDialog.class);
  /**
   * Resolved once, when the class is initialized, so ConferenceActivator must already supply
   * resources before this class is first used.
   */
  private static final ResourceManagementService sResources = ConferenceActivator.getResources();
  private SIPCommBasicTextButton mRetryButton;
  private SIPCommBasicTextButton mCancelButton;
  private final Conference mConference;

  /**
   * Constructor.
   *
   * @param owner     the parent window.
   * @param conf      the conference this dialog was created for.
   * @param messageId the I18N string ID to display.
   */
  public ConfIdErrorDialog(JDialog owner, Conference conf, String messageId) {
    // The title is always the localized "service.gui.ERROR" string, and messageId is looked up as
    // an I18N key rather than shown as literal text.
    super(sResources.getI18NString("service.gui.ERROR"),
        sResources.getI18NString(messageId),
        owner);
    mConference = conf;
    sLog.info("Creating 'ID error' dialog for conference ID " +
        Hasher.logHasher(mConference.getConfId()) + " " + messageId);
  }


  /**
   * Each call builds a new panel with new buttons and overwrites mRetryButton and mCancelButton,
   * so those fields always refer to the buttons from the latest call.
   */
  @Override
  protected TransparentPanel getButtonsPanel() {
    TransparentPanel buttonsPanel = new TransparentPanel(new BorderLayout());
    mRetryButton = new SIPCommBasicTextButton(sResources.getI18NString("service.gui.RETRY"));
    mRetryButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        sLog.info("Retry conference ID request");
        // The dialog is disposed before the new ID request starts.
        dispose();
        mConference.requestId();
      }
    });
    // Retry is added first, so it is component 0 of the panel, and the tests depend on that index.
    buttonsPanel.add(mRetryButton, BorderLayout.BEFORE_LINE_BEGINS);
    mCancelButton = new SIPCommBasicTextButton(sResources.getI18NString("service.gui.CANCEL"));
    mCancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        sLog.info("Cancelling conference");
        dispose();
        // Disposes the dialog first, then calls cancel(false) on the conference.
        mConference.cancel(false);
      }
    });
    buttonsPanel.add(mCancelButton, BorderLayout.AFTER_LINE_ENDS);

    return buttonsPanel;
  }

}
