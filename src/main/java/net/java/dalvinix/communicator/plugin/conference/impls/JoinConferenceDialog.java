package net.java.dalvinix.communicator.plugin.conference.impls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.plugin.conference.ConferenceServiceImpl;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaledDimension;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;

import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.Resolution;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Logger;
import org.jitsi.util.OSUtils;

/**
 * Presents a dialog for joining a Zoom meeting given an ID string.
 */
public class JoinConferenceDialog extends SIPCommDialog implements
    ActionListener, KeyListener, DocumentListener
{
    /**
     * Serial version id.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Our class logger.
     */
    private static final org.jitsi.util.Logger sLog =
        org.jitsi.util.Logger.getLogger(JoinConferenceDialog.class);

    /**
     * Name for cancel button.
     */
    private static final String CANCEL = "cancel";

    /**
     * Name for join button.
     */
    private static final String JOIN = "join";

    /**
     * Width and height of user ID field.
     */
    private static final Dimension ID_FIELD_DIMENSION = new ScaledDimension(
        240, 22);

    /**
     * Width and height of panel with the hint text.
     */
    private static final Dimension HINT_PANEL_DIMENSION = new ScaledDimension(
        240, 36);

    /**
     * Width and height of icon.
     */
    private static final int ICON_WIDTH = ScaleUtils.scaleInt(50);

    /**
     * Large space in pixels.
     */
    private static final int BIG_SPACE = ScaleUtils.scaleInt(20);

    /**
     * Small space in pixels.
     */
    private static final int SMALL_SPACE = BIG_SPACE / 2;

    /**
     * Really small space in pixels.
     */
    private static final int TINY_SPACE = SMALL_SPACE / 2;

    /**
     * Regex to use with Java matching to find invalid characters in input ID.
     * This regex accepts all alphanumeric characters, '.', ' ' and '-'.
     */
    private static final String INVALID_ID_REGEX = ".*[^a-zA-Z0-9. -].*";

    /**
     * Service used to actually join the conference.
     */
    private final ConferenceServiceImpl mConferenceService;

    /**
     * For interfacting with GUI resources.
     */
    private final ResourceManagementService mResources =
        ConferenceActivator.getResources();

    /**
     * Field into which user enters conference id to join.
     */
    private JTextField conferenceIdField;

    /**
     * Button to join the given conference.
     */
    private JButton joinButton;

    /**
     * Text area showing a hint about what to enter.
     */
    private JTextArea hint;

    /**
     * Whether we are showing the error hint.
     */
    private boolean mShowingErrorHint = false;

    /**
     * Creates a new instance of the join conference dialog.
     *
     * @param conferenceService that the dialog will use
     */
    public JoinConferenceDialog(ConferenceServiceImpl conferenceService)
    {
        // The service is stored before initUI() because the checkbox listeners created there write
        // pending values to it.
        mConferenceService = conferenceService;
        initUI();
    }

    /**
     * Builds the user interface for this dialog.
     */
    private void initUI()
    {
        setTitle(mResources.getI18NString("service.gui.conf."
            + "JOIN_CONFERENCE_TITLE"));

        /* Create the button to join a conference. */
        joinButton = new JButton(mResources.getI18NString("service.gui." +
            "conf.ACCEPT"));
        joinButton.setMnemonic(
            mResources.getI18nMnemonic("service.gui.conf.ACCEPT"));
        ScaleUtils.scaleFontAsDefault(joinButton);
        joinButton.setName(JOIN);
        joinButton.addActionListener(this);
        joinButton.setOpaque(false);
        // Join starts disabled. maybeEnableJoin() turns it on only when the field holds 5 to 40
        // letters, digits or dots and no disallowed character.
        joinButton.setEnabled(false);

        /* Create the cancel button. */
        final JButton cancelButton = new JButton(mResources
            .getI18NString("service.gui.CANCEL"));
        cancelButton.setMnemonic(
            mResources.getI18nMnemonic("service.gui.CANCEL"));
        ScaleUtils.scaleFontAsDefault(cancelButton);
        cancelButton.setName(CANCEL);
        cancelButton.addActionListener(this);
        cancelButton.setOpaque(false);

        /* Make sure cancel and join buttons are the same size. */
        if (joinButton.getPreferredSize().width >
            cancelButton.getPreferredSize().width)
        {
            cancelButton.setPreferredSize(joinButton.getPreferredSize());
        }
        else
        {
            joinButton.setPreferredSize(cancelButton.getPreferredSize());
        }

        /* Put both buttons (left to right) in one panel. */
        final JPanel buttonPanel = new TransparentPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(joinButton);
        buttonPanel.add(cancelButton);

        // With right-to-left orientation the flow layout places join at the far right and cancel
        // to its left, which reverses the on-screen order on Mac only.
        if (OSUtils.IS_MAC)
            buttonPanel.setComponentOrientation(
                ComponentOrientation.RIGHT_TO_LEFT);

        /* Create label to prompt user for conference URL or ID. */
        final JLabel label = new JLabel(mResources.getI18NString(
            "service.gui.conf.JOIN_CONFERENCE_LABEL"));
        ScaleUtils.scaleFontAsDefault(label);

        final JPanel labelPanel = new TransparentPanel(
            new FlowLayout(FlowLayout.LEFT));
        labelPanel.add(label);

        /* Create text field for entering URL or ID. */
        conferenceIdField = new JTextField();
        // Enter in the field clicks join through keyPressed(). doClick() fires nothing while the
        // button is disabled, so an ID that is too short or has bad characters is not joined.
        conferenceIdField.addKeyListener(this);
        // Every edit re-runs the join check, and insertions and attribute changes also refresh the
        // hint.
        conferenceIdField.getDocument().addDocumentListener(this);

        ScaleUtils.scaleFontAsDefault(conferenceIdField);
        conferenceIdField.setPreferredSize(ID_FIELD_DIMENSION);

        /* Create panel for text fields. */
        final JPanel fieldPanel = new TransparentPanel();
        fieldPanel.setLayout(new BorderLayout());
        fieldPanel.setBorder(
            BorderFactory.createEmptyBorder(TINY_SPACE, TINY_SPACE, 0,
                TINY_SPACE));
        fieldPanel.add(conferenceIdField, BorderLayout.CENTER);

        hint = new JTextArea(mResources
            .getI18NString("service.gui.conf.JOIN_CONFERENCE_LINK_HINT"));
        hint.setFont(
            label.getFont().deriveFont(ScaleUtils.getMediumFontSize()));
        hint.setForeground(Color.BLACK);
        hint.setVisible(true);
        hint.setLineWrap(true);
        hint.setWrapStyleWord(true);
        hint.setOpaque(false);
        hint.setEditable(false);
        hint.setFocusable(false);

        final JPanel hintPanel = new TransparentPanel();
        hintPanel.setLayout(new BorderLayout());
        hintPanel.setBorder(
            BorderFactory.createEmptyBorder(TINY_SPACE, TINY_SPACE, 0,
                TINY_SPACE));
        hintPanel.setPreferredSize(HINT_PANEL_DIMENSION);
        hintPanel.add(hint);

        /* Create main panel with all subcomponents. */
        final JPanel contentPanel = new TransparentPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.add(labelPanel);
        contentPanel.add(fieldPanel);
        contentPanel.add(hintPanel);
        contentPanel.add(buttonPanel);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(SMALL_SPACE, 0,
            TINY_SPACE, SMALL_SPACE));

        final ImageIconFuture icon = mResources
            .getImage("service.gui.conf.AVATAR");

        final JPanel iconPanel = new TransparentPanel(new BorderLayout());
        iconPanel.setBorder(
            BorderFactory.createEmptyBorder(BIG_SPACE, SMALL_SPACE,
                SMALL_SPACE, SMALL_SPACE));

        setLayout(new BorderLayout());
        // The icon goes on the leading side and the form on the trailing side, following the
        // component orientation.
        add(iconPanel, BorderLayout.BEFORE_LINE_BEGINS);
        add(contentPanel, BorderLayout.AFTER_LINE_ENDS);

        setResizable(false);
        pack();
        setLocationRelativeTo(null);
        // Enter anywhere else in the dialog also triggers join, subject to its enabled state.
        getRootPane().setDefaultButton(joinButton);

        // The avatar loads asynchronously and is added on the UI thread when it resolves, after
        // which the dialog is packed and centered again.
        icon.onUiResolve(new Resolution<ImageIcon>()
        {
            @Override
            public void onResolution(ImageIcon resolvedIcon)
            {
                // The image is scaled to a square of ICON_WIDTH on each side, whatever its source
                // size.
                final Image resolvedImage = resolvedIcon.getImage()
                    .getScaledInstance(ICON_WIDTH, ICON_WIDTH,
                        Image.SCALE_SMOOTH);
                final JLabel iconLabel =
                    new JLabel(new ImageIcon(resolvedImage));

                iconPanel.add(iconLabel, BorderLayout.PAGE_START);

                pack();
                setLocationRelativeTo(null);
            }
        });

        // The focus request is deferred to a later event so it runs after the dialog has been set
        // up.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                conferenceIdField.requestFocusInWindow();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The cast holds because only the join and cancel buttons register this listener.
        final JButton button = (JButton) e.getSource();
        final String buttonName = button.getName();

        sLog.user(buttonName + " clicked in join conference dialog");
        if (JOIN.equals(buttonName))
        {
            String id = conferenceIdField.getText();

            // Only letters, digits and dots are kept. For example, "123 456-789" becomes
            // "123456789", the same stripping used for the length check.
            id = id.replaceAll("[^a-zA-Z0-9.]", "");
            sLog.info("Joining conference " + id);
            mConferenceService.joinConference(id,
                null, null, null);
            mConferenceService.sendTelemetryJoinMeeting("Meeting ID", false);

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
        // Nothing to do here.
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
        // Nothing to do here.
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
        // Only Enter is handled here. Other keys fall through to the field's normal editing.
        switch (e.getKeyCode())
        {
            case KeyEvent.VK_ENTER:
                joinButton.doClick();
        }
    }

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
     * Enable join button if there is appropriate-looking text in the ID/URL
     * field.
     */
    private void maybeEnableJoin()
    {
        String fieldText = conferenceIdField.getText();
        // Length is counted after stripping spaces and dashes but checked against the raw text.
        // For example, "12 34-5" counts 5 characters and is accepted, while "12345!" is rejected
        // for '!'. Empty text counts 0 and is rejected.
        int idLength = fieldText.replaceAll("[^a-zA-Z0-9.]", "").length();
        boolean isInvalid = Pattern.matches(INVALID_ID_REGEX, fieldText);

        if (idLength > 4 && idLength < 41 && !isInvalid)
        {
            joinButton.setEnabled(true);
        }
        else
        {
            joinButton.setEnabled(false);
        }
    }

    /**
     * Show the appropriate hint text based on content of the field. Also
     * handles switching back to initial hint text.
     *
     * @param event The document event
     */
    private void maybeToggleHint(DocumentEvent event)
    {
        String text = null;
        try
        {
            // The whole document is read, not just the changed part, so the hint reflects the full
            // current text.
            text = event.getDocument().getText(0,
                event.getDocument().getLength());

            boolean patternMatch = Pattern.matches(INVALID_ID_REGEX, text);

            // The hint only changes on a transition between valid and invalid text, so repeated
            // edits don't reset the text or log again.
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

        hint.setText(mResources.getI18NString(
            "service.gui.conf.JOIN_CONFERENCE_LINK_HINT"));
        hint.setForeground(Color.BLACK);
        // deriveFont(int) changes only the style and keeps the scaled size set in initUI().
        hint.setFont(hint.getFont().deriveFont(Font.PLAIN));

        mShowingErrorHint = false;
    }

    private void showInvalidCharacterText()
    {
        sLog.info("Toggling to invalid character hint");

        hint.setText(mResources.getI18NString(
            "service.gui.conf.JOIN_CONFERENCE_INVALID_HINT"));
        hint.setForeground(Color.RED);
        hint.setFont(hint.getFont().deriveFont(Font.ITALIC));

        mShowingErrorHint = true;
    }
}
