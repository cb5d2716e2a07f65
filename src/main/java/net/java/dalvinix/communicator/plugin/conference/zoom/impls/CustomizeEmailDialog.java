/*
 * Lets the user edit the subject and customisable message of a conference invitation email in a
 * modal dialog, then stores any edits in the user configuration. The constructor builds and shows
 * a separate dialog held in mCustomiseEmailDialog, and because that dialog is modal, setVisible
 * blocks until it closes. Both text inputs start from a ConferenceInvitationEmail and use a
 * TextInputDocument that caps their length and keeps the Save and Restore defaults buttons in step
 * with the text. Every button routes to actionPerformed, which resets, previews, cancels or saves
 * through saveCustomStrings.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom.impls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.java.dalvinix.communicator.plugin.conference.zoom.ZoomActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.EmailUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Logger;

/**
 * Implements ActionListener so one handler serves all four buttons; createButton registers this
 * instance on each.
 */
public class CustomizeEmailDialog extends SIPCommDialog implements ActionListener
{
    
    private static final long serialVersionUID = 1L;

    private static final ResourceManagementService sResources = ZoomActivator.getResources();
    
    private static final ConfigurationService sConfigService = ZoomActivator.getConfigService();
    
    private static final Logger sLog = Logger.getLogger(CustomizeEmailDialog.class);
    
    /**
     * Subject length cap in characters, enforced by the subject field's TextInputDocument.
     */
    private static final int SUBJECT_CHAR_LIMIT = 100;
    
    /**
     * Message length cap in characters, enforced the same way on the message area.
     */
    private static final int MESSAGE_CHAR_LIMIT = 400;
    
    private final JDialog mCustomiseEmailDialog;
    
    /**
     * Supplies the current and default subject and message, the email locale, whether the strings
     * are customised, and the full body used for preview.
     */
    private final ConferenceInvitationEmail mInviteEmail = new ConferenceInvitationEmail(null);
    
    private JTextField mSubjectInput;
    
    private JTextArea mMessageInput;
    
    private JButton mResetButton;
    
    private JButton mPreviewButton;
    
    private JButton mCancelButton;
    
    private JButton mSaveButton;
    
    // Sizes are scaled so that the layout keeps its proportions on HiDPI screens
    private static final int BORDER_WIDTH = ScaleUtils.scaleInt(2);
    
    /**
     * Shared by the subject field and the message area, so both have the same preferred width.
     */
    private static final int TEXT_FIELD_COLUMNS = 45;
    
    /**
     * Visible rows of the message area; longer text scrolls inside its scroll pane.
     */
    private static final int TEXT_FIELD_ROWS = 8;
    
    private static final int ABOVE_BUTTON_BORDER = ScaleUtils.scaleInt(10);
    
    private static final int CONTAINER_BORDER = ScaleUtils.scaleInt(8);
    
    /**
     * Scaled left gap before each button, which spaces the buttons along a row.
     */
    private static final Border BUTTON_BORDER = ScaleUtils.createEmptyBorder(0, BORDER_WIDTH, 0, 0); 
	
	public CustomizeEmailDialog()
	{
		// Everything below is added to this separate dialog, not to the enclosing instance.
		mCustomiseEmailDialog = new SIPCommDialog();
		// Default modality blocks input to other windows, and the setVisible call at the end of
		// the constructor does not return until this dialog closes.
		mCustomiseEmailDialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
		mCustomiseEmailDialog.setResizable(false);
		mCustomiseEmailDialog.setTitle(
		    sResources.getI18NString("service.gui.conf.CUSTOMISE_EMAIL_TITLE"));
		
		JPanel container = new TransparentPanel(new GridBagLayout());
        container.setBorder(ScaleUtils.createEmptyBorder(CONTAINER_BORDER, CONTAINER_BORDER, CONTAINER_BORDER, CONTAINER_BORDER));
        mCustomiseEmailDialog.add(container);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = new Insets(3, 0, 3, 3);

		JLabel subjectLabel = new JLabel(
		    sResources.getI18NString("service.gui.conf.EMAIL_SUBJECT"));
		container.add(subjectLabel, constraints);
		// RELATIVE puts each later add in the next row of column 0, so components stack top to
		// bottom in the order they are added.
		constraints.gridy = GridBagConstraints.RELATIVE;
        mSubjectInput = new JTextField(null, TEXT_FIELD_COLUMNS);
        // The limiting document is set before setText, so the initial subject is also capped;
        // stored text longer than 100 characters is rejected whole and the field starts empty.
        mSubjectInput.setDocument(new TextInputDocument(SUBJECT_CHAR_LIMIT));
        mSubjectInput.setText(mInviteEmail.getInviteEmailSubject());
		container.add(mSubjectInput, constraints);

		JLabel messageLabel = new JLabel(
		    sResources.getI18NString("service.gui.conf.EMAIL_INVITE_MESSAGE"));
        container.add(messageLabel, constraints);
        mMessageInput = new JTextArea(null, TEXT_FIELD_ROWS, TEXT_FIELD_COLUMNS);
        mMessageInput.setDocument(new TextInputDocument(MESSAGE_CHAR_LIMIT));
        // The buttons do not exist yet, so the document listener's null checks skip its button
        // updates here; their initial states are set explicitly further down.
        mMessageInput.setText(mInviteEmail.getInviteEmailCustomizableMessage());
        mMessageInput.setLineWrap(true);
        mMessageInput.setWrapStyleWord(true);
        JScrollPane messageArea = new JScrollPane(mMessageInput);
        container.add(messageArea, constraints);
        
        String notEditableText = sResources.getI18NString("service.gui.conf.INFO_NOT_EDITABLE");
        JTextArea notEditableInfo = new JTextArea(notEditableText);
        notEditableInfo.setBorder(ScaleUtils.createEmptyBorder(3, 4, 0, 0));
        notEditableInfo.setForeground(new Color(sResources.getColor("plugin.desktoputil.HINT_TEXT")));
        notEditableInfo.setOpaque(false);
        notEditableInfo.setBorder(ScaleUtils.createEmptyBorder(0, 0, ABOVE_BUTTON_BORDER, 0));
        notEditableInfo.setEditable(false);
        notEditableInfo.setCursor(null);
        notEditableInfo.setFocusable(false);
        notEditableInfo.setLineWrap(true);
        notEditableInfo.setWrapStyleWord(true);
        // Make the info text tall enough for the number of rows it wraps onto at the message area's width.
        int textWidth = notEditableInfo.getFontMetrics(notEditableInfo.getFont()).stringWidth(notEditableText);
        int contentWidth = mMessageInput.getPreferredSize().width;
        // For example, text 600 pixels wide at a content width of 400 gives 1.5, rounded up to 2
        // rows, so the preferred height becomes twice the single-line height.
        int rows = (int) Math.ceil(textWidth / (float) contentWidth);
        notEditableInfo.setPreferredSize(new Dimension(contentWidth, rows * notEditableInfo.getPreferredSize().height));
        container.add(notEditableInfo, constraints);
        
        String resetText = sResources.getI18NString("service.gui.conf.RESTORE_DEFAULTS");
        // A width of 0 keeps the natural width, so Restore defaults sizes to its own label.
        mResetButton = createButton(resetText, 0);
        JPanel resetPanel = new TransparentPanel(new BorderLayout());
        resetPanel.setBorder(BUTTON_BORDER);
        resetPanel.add(mResetButton, BorderLayout.CENTER);
        // Set here from the stored state because the document listener did not run for the initial
        // text.
        mResetButton.setEnabled(mInviteEmail.areStringsCustomized());
        
        String previewText = sResources.getI18NString("service.gui.conf.PREVIEW");
        String saveText = sResources.getI18NString("service.gui.conf.SAVE");
        String cancelText = sResources.getI18NString("service.gui.conf.CANCEL");
        FontMetrics metrics = mResetButton.getFontMetrics(mResetButton.getFont());
        // Preview, Save and Cancel share one width: a scaled 35-pixel pad plus the widest label,
        // e.g. labels of 40, 30 and 50 pixels at scale 1 give 85 pixels each.
        int buttonWidth = ScaleUtils.scaleInt(35) + Math.max(metrics.stringWidth(previewText),
                Math.max(metrics.stringWidth(saveText), metrics.stringWidth(cancelText)));
        mPreviewButton = createButton(previewText, buttonWidth);
        JPanel previewPanel = new TransparentPanel(new BorderLayout());
        previewPanel.setBorder(BUTTON_BORDER);
        previewPanel.setPreferredSize(mPreviewButton.getPreferredSize());
        previewPanel.add(mPreviewButton, BorderLayout.CENTER);
        mSaveButton = createButton(saveText, buttonWidth);
        // Same rule the document listener applies: Save needs both fields non-empty.
        mSaveButton.setEnabled(!mSubjectInput.getText().isEmpty()
                && !mMessageInput.getText().isEmpty());
        JPanel savePanel = new TransparentPanel(new BorderLayout());
        savePanel.setBorder(BUTTON_BORDER);
        savePanel.setPreferredSize(mSaveButton.getPreferredSize());
        savePanel.add(mSaveButton, BorderLayout.CENTER);
        mCancelButton = createButton(cancelText, buttonWidth);
        JPanel cancelPanel = new TransparentPanel(new BorderLayout());
        cancelPanel.setBorder(BUTTON_BORDER);
        cancelPanel.setPreferredSize(mCancelButton.getPreferredSize());
        cancelPanel.add(mCancelButton, BorderLayout.CENTER);
        
        JPanel leftBtnPanel = new TransparentPanel(new BorderLayout());
        leftBtnPanel.add(resetPanel, BorderLayout.LINE_START);
        
        JPanel rightBtnPanel = new TransparentPanel(new BorderLayout());
        rightBtnPanel.add(previewPanel, BorderLayout.LINE_START);
        rightBtnPanel.add(savePanel, BorderLayout.CENTER);
        rightBtnPanel.add(cancelPanel, BorderLayout.LINE_END);
        
        JPanel buttonPanel = new TransparentPanel(new BorderLayout());
        // The row is at least as wide as the message area, so Restore defaults sits at its left
        // edge and the other three at its right, with any spare space between the groups.
        int totalButtonWidth = leftBtnPanel.getPreferredSize().width + rightBtnPanel.getPreferredSize().width;
        int textAreaWidth = mMessageInput.getPreferredSize().width;
        int buttonPanelWidth = Math.max(totalButtonWidth, textAreaWidth);
        buttonPanel.setPreferredSize(new Dimension(buttonPanelWidth, rightBtnPanel.getPreferredSize().height));
        buttonPanel.add(leftBtnPanel, BorderLayout.LINE_START);
        buttonPanel.add(rightBtnPanel, BorderLayout.LINE_END);
        container.add(buttonPanel, constraints);
        
        mCustomiseEmailDialog.add(container);
        
        // Closing from the window frame disposes the dialog without saving, as Cancel does.
        mCustomiseEmailDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        mCustomiseEmailDialog.setVisible(true);
	}
	
	@Override
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        // Read for every event but only used by the Save branch.
        Locale emailLocale = mInviteEmail.getEmailLocale();
        
        if (src.equals(mResetButton)) {
            mSubjectInput.setText(mInviteEmail.getInviteEmailDefaultSubject());
            mMessageInput.setText(mInviteEmail.getInviteEmailDefaultMessage());
            // Must follow the two setText calls, whose document events would otherwise leave the
            // button enabled.
            mResetButton.setEnabled(false);
        } else if (src.equals(mPreviewButton)) {
            // Uses the unsaved field text, so the preview shows edits before they are committed;
            // the invitation email wraps the message into the full body.
            EmailUtils.createEmail(null, mSubjectInput.getText(), mInviteEmail.getInviteEmailBody(mMessageInput.getText()));
        } else if (src.equals(mCancelButton)) {
            mCustomiseEmailDialog.dispose();
        } else if (src.equals(mSaveButton)) {
            saveCustomStrings(emailLocale);
            // Disposed only after both properties have been written.
            mCustomiseEmailDialog.dispose();
        }
    }
	
	private void saveCustomStrings(Locale emailLocale)
    {
        String newSubject = mSubjectInput.getText();
        String newMessage = mMessageInput.getText();
        String defaultSubject = mInviteEmail.getInviteEmailDefaultSubject();
        String defaultMessage = mInviteEmail.getInviteEmailDefaultMessage();
        
        // Text equal to the default is passed as null rather than as a copy of the default, so
        // only real customisations are written as text.
        if (defaultSubject.equals(newSubject)) newSubject = null;
        if (defaultMessage.equals(newMessage)) newMessage = null;
        
        // Both properties are written on every save, so saving default text replaces an earlier
        // customisation with null.
        sConfigService.user().setProperty("net.java.dalvinix.communicator.plugin.conference.impls.EMAIL_INVITE_SUBJECT", newSubject);
        sConfigService.user().setProperty("net.java.dalvinix.communicator.plugin.conference.impls.EMAIL_INVITE_MESSAGE", newMessage);
        sLog.debug("Invite email subject, message changed to: " + newSubject + "," + newMessage);
    }
	
	private JButton createButton(String title, int width)
    {
        JButton button = new JButton(title);
        button.setOpaque(false);
        // Non-positive widths keep the natural preferred size; positive ones fix the width and
        // keep the natural height.
        if (width > 0) {
            button.setPreferredSize(new Dimension(width, button.getPreferredSize().height));
        }
        button.addActionListener(this);
        return button;
    }
	
	/**
	 * An inner class so its listener can reach the dialog's inputs and buttons.
	 */
	private class TextInputDocument extends PlainDocument
    {
        private static final long serialVersionUID = 1L;
        
        // The maximum number of characters allowed in the document.
        private int characterLimit;
        
        private TextInputDocument(int limit)
        {
            // Insert and remove events are funnelled into changedUpdate, so every edit
            // re-evaluates both buttons.
            addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e)
                {
                    changedUpdate(e);
                }
                
                @Override
                public void removeUpdate(DocumentEvent e)
                {
                    changedUpdate(e);
                }
                
                @Override
                public void changedUpdate(DocumentEvent e)
                {
                    // Null until the constructor creates the button, yet earlier setText calls
                    // fire this listener; the check also avoids reading mMessageInput during the
                    // subject's initial setText, before the message area exists.
                    if (mSaveButton != null) {
                        Boolean enabled = !mSubjectInput.getText().isEmpty()
                                && !mMessageInput.getText().isEmpty();
                        mSaveButton.setEnabled(enabled);
                    }
                    if (mResetButton != null) {
                        // Any edit, even one that brings back the default text, enables Restore
                        // defaults.
                        mResetButton.setEnabled(true);
                    }
                }
            });
            characterLimit = limit;
        }
        
        @Override
        public void insertString(int offset, String toAdd, AttributeSet attr) throws BadLocationException
        {
            // All or nothing: with 95 characters in the subject, pasting 10 more gives 105, over
            // 100, so nothing is inserted rather than the first 5. Null input is ignored.
            if (toAdd != null && this.getLength() + toAdd.length() <= characterLimit) {
                super.insertString(offset, toAdd, attr);
            }
        }
    }
	
}
