/*
 * Shows a modal-style prompt where the user types a meeting ID, picks per-meeting options from
 * check boxes, and then joins or cancels. Every edit to the ID field re-runs validation: Join is
 * enabled only for 5 to 40 letters, digits or dots once spaces and hyphens are removed, and the
 * hint switches between a link prompt and a red invalid-character warning. Check box changes are
 * stored as pending values on the conference service. On Join they are sent first, and then the
 * sanitized ID is joined. Escape or closing the window goes through the Cancel button, so every
 * exit is logged and disposes the dialog.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom.impls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import net.java.dalvinix.communicator.plugin.conference.zoom.ZoomActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommCheckBox;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaledDimension;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;

import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.Resolution;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;
import org.jitsi.util.Logger;
import org.jitsi.util.OSUtils;

/**
 * Acts as its own listener for both buttons, for key presses on the ID field and for changes to
 * the field's document.
 */
public class JoinConferenceDialog
        extends SIPCommDialog
        implements ActionListener, KeyListener, DocumentListener
{
	private static final long serialVersionUID = 0L;

	private static final Logger sLog = Logger.getLogger(JoinConferenceDialog.class);
    private static final AnalyticsService sAnalyticsService = ZoomActivator.getAnalyticsService();
	private static final String CANCEL = "cancel";
	private static final String JOIN = "join";
	private static final Dimension ID_FIELD_DIMENSION = new ScaledDimension(240, 22);
	private static final Dimension HINT_PANEL_DIMENSION = new ScaledDimension(240, 36);
	private static final int ICON_WIDTH = ScaleUtils.scaleInt(50);
	private static final int BIG_SPACE = ScaleUtils.scaleInt(20);
	/**
	 * Integer division. For example, if BIG_SPACE scales to 20, SMALL_SPACE is 10 and TINY_SPACE
	 * is 5.
	 */
	private static final int SMALL_SPACE = BIG_SPACE / 2;
	private static final int TINY_SPACE = SMALL_SPACE / 2;
	/**
	 * Matches any text that contains at least one character other than a letter, digit, dot, space
	 * or hyphen. Spaces and hyphens therefore pass this check, but they are removed before the ID
	 * is counted or joined.
	 */
	private static final String INVALID_ID_REGEX = ".*[^a-zA-Z0-9. -].*";

	private final AbstractConferenceServiceZoomImpl mConferenceService;
	private final ResourceManagementService mResources = ZoomActivator.getResources();

	private JTextField conferenceIdField;
    private JButton joinButton;
	private JButton cancelButton;
	private JTextArea hint;
	/**
	 * Records which hint is showing, so the text and style change only on a transition rather than
	 * on every keystroke.
	 */
	private boolean mShowingErrorHint = false;

	public JoinConferenceDialog(AbstractConferenceServiceZoomImpl conferenceService, List<ConferenceOption> options)
	{
		mConferenceService = conferenceService;
        initUI(options);
	}

    private void initUI(List<ConferenceOption> options)
    {
        // Set dialog title.
        setTitle(mResources.getI18NString("service.gui.conf.JOIN_CONFERENCE_TITLE"));

        // Create accept button.
        joinButton = new JButton(mResources.getI18NString("service.gui.conf.ACCEPT"));
        joinButton.setMnemonic(mResources.getI18nMnemonic("service.gui.conf.ACCEPT"));
        ScaleUtils.scaleFontAsDefault(joinButton);
        joinButton.setName(JOIN);
        joinButton.addActionListener(this);
        joinButton.setOpaque(false);
        // Stays disabled until maybeEnableJoin sees a valid ID.
        joinButton.setEnabled(false);

        // Create cancel button.
        cancelButton = new JButton(mResources.getI18NString("service.gui.CANCEL"));
        cancelButton.setMnemonic(mResources.getI18nMnemonic("service.gui.CANCEL"));
        ScaleUtils.scaleFontAsDefault(cancelButton);
        cancelButton.setName(CANCEL);
        cancelButton.addActionListener(this);
        cancelButton.setOpaque(false);

        // Enforce the same size on buttons.
        if (joinButton.getPreferredSize().width > cancelButton.getPreferredSize().width)
        {
            cancelButton.setPreferredSize(joinButton.getPreferredSize());
        }
        else
        {
            joinButton.setPreferredSize(cancelButton.getPreferredSize());
        }

        // Put buttons in a panel (Join then Cancel).
        JPanel buttonPanel = new TransparentPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(joinButton);
        buttonPanel.add(cancelButton);

        // On Mac we need to put the accept button on the right.
        if (OSUtils.IS_MAC)
        {
            // Reverses the flow so that Join, added first, ends up rightmost.
            buttonPanel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }

        // The lead-in label.
        JLabel label = new JLabel(mResources.getI18NString("service.gui.conf.JOIN_CONFERENCE_LABEL"));
        ScaleUtils.scaleFontAsDefault(label);
        JPanel labelPanel = new TransparentPanel(new FlowLayout(FlowLayout.LEFT));
        labelPanel.add(label);

        // The text entry field.
        conferenceIdField = new JTextField();
        conferenceIdField.addKeyListener(this);
        conferenceIdField.getDocument().addDocumentListener(this);
        ScaleUtils.scaleFontAsDefault(conferenceIdField);
        conferenceIdField.setPreferredSize(ID_FIELD_DIMENSION);
        JPanel fieldPanel = new TransparentPanel();
        fieldPanel.setLayout(new BorderLayout());
        fieldPanel.setBorder(BorderFactory.createEmptyBorder(
                TINY_SPACE, TINY_SPACE, 0, TINY_SPACE));
        fieldPanel.add(conferenceIdField, BorderLayout.CENTER);

        // Create the hint text for the field.
        hint = new JTextArea(mResources.getI18NString("service.gui.conf.JOIN_CONFERENCE_LINK_HINT"));

        hint.setFont(label.getFont().deriveFont(ScaleUtils.getMediumFontSize()));
        hint.setForeground(Color.BLACK);
        hint.setVisible(true);
        hint.setLineWrap(true);
        hint.setWrapStyleWord(true);
        hint.setOpaque(false);
        hint.setEditable(false);
        hint.setFocusable(false);

        JPanel hintPanel = new TransparentPanel();
        hintPanel.setLayout(new BorderLayout());
        hintPanel.setBorder(BorderFactory.createEmptyBorder(
            TINY_SPACE, TINY_SPACE, 0, TINY_SPACE));
        hintPanel.setPreferredSize(HINT_PANEL_DIMENSION);
        hintPanel.add(hint);

        JPanel optionsPanel = new TransparentPanel();
        // One row per option. An empty list gives zero rows, which GridLayout accepts because the
        // column count is 1.
        optionsPanel.setLayout(new GridLayout(options.size(), 1));

        for (ConferenceOption option: options)
        {
            JCheckBox optionCheckBox = createCheckBox(option);
            optionsPanel.add(optionCheckBox);
        }

        optionsPanel.setBorder(BorderFactory.createEmptyBorder(TINY_SPACE, TINY_SPACE, 0, TINY_SPACE));

        // Then put this all together (label, field, hint, options, buttons)
        // in a vertical list.
        JPanel contentPanel = new TransparentPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.add(labelPanel);
        contentPanel.add(fieldPanel);
        contentPanel.add(hintPanel);
        contentPanel.add(optionsPanel);
        contentPanel.add(buttonPanel);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(
                SMALL_SPACE, 0, TINY_SPACE, SMALL_SPACE));

        // Panel on the left that will hold the avatar icon.
        final ImageIconFuture icon =
                mResources.getImage("service.gui.conf.AVATAR");
        final JPanel iconPanel = new TransparentPanel(new BorderLayout());
        iconPanel.setBorder(BorderFactory.createEmptyBorder(
                BIG_SPACE, SMALL_SPACE, SMALL_SPACE, SMALL_SPACE));

        // Set up overall layout.
        setLayout(new BorderLayout());
        // These constraints follow component orientation: the icon sits at the line start and the
        // content at the line end.
        add(iconPanel, BorderLayout.BEFORE_LINE_BEGINS);
        add(contentPanel, BorderLayout.AFTER_LINE_ENDS);

        // Set dialog properties.
        setResizable(false);
        // Packed once without the icon. The icon is added and the dialog re-packed when the image
        // resolves on the UI thread.
        pack();
        setLocationRelativeTo(null);

        // Join is the default button.
        getRootPane().setDefaultButton(joinButton);

        // Subscribe to the icon to set the icon in the dialog.
        icon.onUiResolve(new Resolution<ImageIcon>()
        {
            @Override
            public void onResolution(ImageIcon resolution)
            {

                // Scaled to a square ICON_WIDTH box whatever the source size, so the layout does
                // not depend on the image's dimensions.
                Image resolvedImage = resolution.getImage().getScaledInstance(
                        ICON_WIDTH, ICON_WIDTH, Image.SCALE_SMOOTH);

                final JLabel iconLabel =
                        new JLabel(new ImageIcon(resolvedImage));

                // Add the icon
                iconPanel.add(iconLabel, BorderLayout.BEFORE_FIRST_LINE);

                // Must re-pack the dialog because we just added an image.
                pack();
                setLocationRelativeTo(null);
            }
        });

        // The conference field should initially have the focus.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override

            public void run()
            {
                conferenceIdField.requestFocusInWindow();
            }
        });
    }

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Only the two buttons register this listener, so the source is always one of them, told
		// apart by the names set in initUI.
		JButton button = (JButton) e.getSource();
		String buttonName = button.getName();
        sLog.user(buttonName + " clicked in join conference dialog");

		if (JOIN.equals(buttonName))
		{
            // Sanitize the text to join.
            String id = conferenceIdField.getText().replaceAll("[^a-zA-Z0-9.]", "");

			sLog.info("Joining conference " + Hasher.logHasher(id));
            // Reported as a mouse join when the modifier bits include the mask, and as a keyboard
            // join otherwise.
            boolean mouse = (e.getModifiers() & ActionEvent.MOUSE_EVENT_MASK) != 0;

            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_JOINED,
                    new String[] {"From", "Meeting ID", "Answered with", (mouse ? "Mouse" : "Keyboard")});

            InsightsEvent meetingJoinInsightEvent = new InsightsEvent("User - Meeting - Join",
                    Map.of("From", "Meeting ID", "Answered with", (mouse ? "Mouse" : "Keyboard")));
            ZoomActivator.getInsightsService().logEvent(meetingJoinInsightEvent);

            // Pending option values from the check boxes must be sent before the join so they
            // apply to this meeting.
            mConferenceService.sendPendingConfigChanges();
            mConferenceService.joinConference(id, null, null, null);
			dispose();
		}
		else if (CANCEL.equals(buttonName))
		{
			sLog.info("Disposing of join conference dialog.");
			setVisible(false);
			dispose();
		}
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
	    // Not needed.
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	    // Not needed.
	}

    @Override
    public void keyPressed(KeyEvent e)
    {
        // Enter in the ID field clicks Join. This has no effect while Join is disabled.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            joinButton.doClick();
        }
    }

	/**
	 * All three document events re-validate the whole text in the same way.
	 */
	@Override
	public void insertUpdate(DocumentEvent e)
	{
        maybeEnableJoin();
        maybeToggleHint(e);
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
        maybeEnableJoin();
        maybeToggleHint(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
        maybeEnableJoin();
        maybeToggleHint(e);
	}

    /**
     * Length is counted after stripping, but the character check runs on the raw text. For
     * example, "12 34" strips to 4 characters and stays disabled, "abc.1" has 5 and is enabled,
     * and "12345#" fails the character check. Only lengths from 5 to 40 pass.
     */
    private void maybeEnableJoin()
    {
        String fieldText = conferenceIdField.getText();
        int idLength = fieldText.replaceAll("[^a-zA-Z0-9.]", "").length();
        boolean isInvalid = Pattern.matches(INVALID_ID_REGEX, fieldText);

        // Lengths below 5 and above 40 are invalid.
        if (idLength > 4 && idLength < 41 && !isInvalid)
        {
            joinButton.setEnabled(true);
        }
        else
        {
            joinButton.setEnabled(false);
        }
    }

    private void maybeToggleHint(DocumentEvent event)
    {
        // Check for invalid characters.
        String text = null;

        try
        {
            // Reads the full text from the event's document, which is the ID field's document,
            // since this dialog listens only to that field.
            text = event.getDocument().getText(0, event.getDocument().getLength());
            boolean patternMatch = Pattern.matches(INVALID_ID_REGEX, text);

            // Switches only when the state differs from the one already showing.
            if (!mShowingErrorHint && patternMatch)
            {
                showInvalidCharacterText();
            }
            else if (mShowingErrorHint && !patternMatch)
            {
                showLinkPromptText();
            }

        }
        catch (BadLocationException e)
        {
            sLog.error("Could not get conference ID from field.", e);
        }

    }

    private void showLinkPromptText()
    {
        sLog.info("Toggling to login link hint");

        hint.setText(mResources.getI18NString("service.gui.conf.JOIN_CONFERENCE_LINK_HINT"));
        hint.setForeground(Color.BLACK);
        // Resets to plain, undoing the italic style applied by showInvalidCharacterText.
        hint.setFont(hint.getFont().deriveFont(Font.PLAIN));

        mShowingErrorHint = false;
    }

    private void showInvalidCharacterText()
    {
        sLog.info("Toggling to invalid character hint");

        hint.setText(mResources.getI18NString("service.gui.conf.JOIN_CONFERENCE_INVALID_HINT"));
        hint.setForeground(Color.RED);
        hint.setFont(hint.getFont().deriveFont(Font.ITALIC));

        mShowingErrorHint = true;
    }

    private JCheckBox createCheckBox(ConferenceOption option)
    {
        String s = mResources.getI18NString(option.getResource());
        sLog.info("Creating checkbox for setting: " + s);
        // XOR maps stored values to the UI. For an inverted option stored as true, the box shows
        // unchecked; a non-inverted option shows its stored value.
        boolean checkBoxValue = (option.isInvertedInUI() ^ option.getValue());
        sLog.info("Populating checkbox " + s + " with value: " + checkBoxValue);
        JCheckBox checkBox = new SIPCommCheckBox(s, checkBoxValue);
        checkBox.addActionListener((event) ->
        {
            // The same XOR maps back, so unchecking that inverted option stores true. The value is
            // only pending until Join sends it.
            boolean value = option.isInvertedInUI() ^ ((JCheckBox)event.getSource()).isSelected();
            sLog.user("Setting value of " + option + " to " + value + " for this meeting.");
            mConferenceService.setPendingConfigValue(option.getParam(), value);
        });
        return checkBox;
    }

    /**
     * Escape or closing the window goes through the Cancel path, so it is logged and disposed the
     * same way.
     */
    @Override
    protected void close(boolean escaped)
    {
    	cancelButton.doClick();
    }
}
