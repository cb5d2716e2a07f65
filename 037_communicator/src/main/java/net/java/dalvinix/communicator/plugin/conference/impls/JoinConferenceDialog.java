/*
 * A Swing dialog that asks for a meeting ID, checks it on every edit and hands the digits to
 * ConferenceServiceZoomImpl.joinConference. Each insertion or removal in the field fires a
 * document event, which runs maybeEnableJoin and then maybeShowHint. The join button is enabled
 * only for 9 to 11 digits with nothing but digits, spaces and hyphens. The red hint shows whenever
 * any other character is present. Pressing Enter or clicking join strips the non-digits, sends an
 * analytics event, starts the join and disposes the dialog.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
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
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaledDimension;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;

import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.Resolution;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Logger;
import org.jitsi.util.OSUtils;

/**
 * Dialog that asks for the user to enter a conference id.
 *
 * It is unlikely that this dialog should be instantiated except from within
 * {@link ConferenceServiceZoomImpl}.
 */
public class JoinConferenceDialog extends SIPCommDialog
                                  implements ActionListener,
                                             KeyListener,
                                             DocumentListener {

    private static final long serialVersionUID = 0L;

    private static final Logger sLog = Logger.getLogger(JoinConferenceDialog.class);

    /**
     * Looked up once, when the class is initialised, and shared by every dialog.
     */
    private static final AnalyticsService sAnalyticsService =
        ConferenceActivator.getAnalyticsService();

    /**
     * Name of the "Cancel" button.
     */
    private static final String CANCEL = "cancel";

    /**
     * Name of the "Join" button.
     */
    private static final String JOIN = "join";

    /**
     * {@link Dimension} of {@link #conferenceIdField}.
     */
    private static final Dimension ID_FIELD_DIMENSION =
        new ScaledDimension(240, 22);

    /**
     * The hint panel gets a fixed preferred size, so its space is reserved whether or not the hint
     * label is visible.
     */
    private static final Dimension HINT_PANEL_DIMENSION =
        new ScaledDimension(240, 18);

    /**
     * Scaled width and height in pixels of the square avatar image.
     */
    private static final int ICON_WIDTH =
        ScaleUtils.scaleInt(50);

    /**
     * Large spacing.
     */
    private static final int BIG_SPACE =
        ScaleUtils.scaleInt(20);

    /**
     * Medium spacing.
     */
    private static final int SMALL_SPACE = BIG_SPACE / 2;

    /**
     * Small spacing.
     */
    private static final int TINY_SPACE = SMALL_SPACE /2;

    /**
     * Matches any text with at least one character that is not a digit, space or hyphen. For
     * example, "123-456 789" does not match and "123a" does. Empty text does not match, so an
     * empty field shows no hint.
     */
    private static final String INVALID_ID_REGEX = ".*[^\\d -].*";

    /**
     * Controller for joining conferences.
     */
    private final ConferenceServiceZoomImpl mConferenceService;

    /**
     * For retrieving resources.
     */
    private final ResourceManagementService mResources =
        ConferenceActivator.getResources();

    /**
     * Field for entering the conference ID.
     */
    private JTextField conferenceIdField;

    /**
     * Button for joining the conference.
     */
    private JButton joinButton;

    /**
     * Red italic label under the field, visible only while the text matches INVALID_ID_REGEX.
     */
    private JLabel hint;

    /**
     * Construct a new {@link JoinConferenceDialog}.
     */
    public JoinConferenceDialog(ConferenceServiceZoomImpl conferenceService)
    {
        mConferenceService = conferenceService;
        // Builds the components and registers this dialog as the listener for both buttons and for
        // the field's keys and document.
        initUI();
    }

    private void initUI()
    {
        setTitle(mResources.getI18NString("service.gui.conf.JOIN_CONFERENCE_TITLE"));

        joinButton =
            new JButton(mResources.getI18NString("service.gui.conf.ACCEPT"));
        joinButton.setMnemonic(mResources.getI18nMnemonic("service.gui.conf.ACCEPT"));
        // actionPerformed compares against this name to tell the two buttons apart.
        joinButton.setName(JOIN);
        joinButton.addActionListener(this);
        joinButton.setOpaque(false);
        // Starts disabled because the field is empty, and maybeEnableJoin re-evaluates it after
        // every edit.
        joinButton.setEnabled(false);

        JButton cancelButton =
            new JButton(mResources.getI18NString("service.gui.CANCEL"));
        cancelButton.setMnemonic(mResources.getI18nMnemonic("service.gui.CANCEL"));
        cancelButton.setName(CANCEL);
        cancelButton.addActionListener(this);
        cancelButton.setOpaque(false);

        // Both buttons take the larger of the two preferred sizes, so they are the same width
        // however long the translated labels are.
        if (joinButton.getPreferredSize().width >
            cancelButton.getPreferredSize().width) {

            cancelButton.setPreferredSize(joinButton.getPreferredSize());
        }
        else {
            joinButton.setPreferredSize(cancelButton.getPreferredSize());
        }

        JPanel buttonPanel = new TransparentPanel();

        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(joinButton);
        buttonPanel.add(cancelButton);
        // FlowLayout places the first component rightmost when right-to-left, so on macOS join
        // sits to the right of cancel. Elsewhere join is on the left.
        if (OSUtils.IS_MAC)
            buttonPanel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);

        // Dialog description label
        JLabel label = new JLabel(mResources.getI18NString("service.gui.conf.JOIN_CONFERENCE_LABEL"));
        label.setFont(label.getFont().deriveFont(ScaleUtils.getDefaultFontSize()));
        JPanel labelPanel = new TransparentPanel(new FlowLayout(FlowLayout.LEFT));
        labelPanel.add(label);

        conferenceIdField = new JTextField();
        // The key listener turns Enter into a join click, and the document listener re-validates
        // after every change to the text.
        conferenceIdField.addKeyListener(this);
        conferenceIdField.getDocument().addDocumentListener(this);
        conferenceIdField.setFont(
            conferenceIdField.getFont().deriveFont(ScaleUtils.getDefaultFontSize()));
        conferenceIdField.setPreferredSize(ID_FIELD_DIMENSION);

        // Want some space around the text field included, so we're wrapping it
        // in an ordinary panel.
        JPanel fieldPanel = new TransparentPanel();
        fieldPanel.setLayout(new BorderLayout());
        // Empty border as top, left, bottom, right, with no gap below the field so the hint sits
        // close under it.
        fieldPanel.setBorder(BorderFactory.createEmptyBorder(TINY_SPACE,
                                                             TINY_SPACE,
                                                             0,
                                                             TINY_SPACE));
        fieldPanel.add(conferenceIdField, BorderLayout.CENTER);

        hint = new JLabel(mResources.getI18NString("service.gui.conf.JOIN_CONFERENCE_INVALID_HINT"));
        // Derived from the description label's font, set to the medium size and made italic.
        hint.setFont(label.getFont().deriveFont(ScaleUtils.getMediumFontSize())
                .deriveFont(Font.ITALIC));
        hint.setForeground(Color.RED);
        // Hidden at first, since an empty field holds no invalid character.
        hint.setVisible(false);

        JPanel hintPanel = new TransparentPanel();
        hintPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        hintPanel.setPreferredSize(HINT_PANEL_DIMENSION);
        hintPanel.add(hint);

        JPanel contentPanel = new TransparentPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.add(labelPanel);
        contentPanel.add(fieldPanel);
        contentPanel.add(hintPanel);
        contentPanel.add(buttonPanel);
        // Border insets as top, left, bottom, right.
        contentPanel.setBorder(BorderFactory.createEmptyBorder(SMALL_SPACE,
                                                               0, // no extra space on LHS
                                                               TINY_SPACE,
                                                               SMALL_SPACE));

        // The image resolves later, so the icon panel is created empty here and filled in the
        // callback below.
        final ImageIconFuture icon = mResources.getImage("service.gui.conf.AVATAR");
        final JPanel iconPanel = new TransparentPanel(new BorderLayout());
        iconPanel.setBorder(BorderFactory.createEmptyBorder(BIG_SPACE,
                                                            SMALL_SPACE,
                                                            SMALL_SPACE,
                                                            SMALL_SPACE));

        setLayout(new BorderLayout());
        // Avatar on the leading side, form on the trailing side.
        add(iconPanel, BorderLayout.LINE_START);
        add(contentPanel, BorderLayout.LINE_END);

        setResizable(false);
        // A null argument centres the dialog on the screen.
        setLocationRelativeTo(null);
        getRootPane().setDefaultButton(joinButton);
        // When the avatar resolves, it is scaled to an ICON_WIDTH square, added at the top of the
        // icon panel, and the window is packed again to fit it.
        icon.onUiResolve(new Resolution<ImageIcon>() {
            @Override
            public void onResolution(ImageIcon resolvedIcon)
            {
                Image resolvedImage = resolvedIcon.getImage()
                                                  .getScaledInstance(ICON_WIDTH,
                                                                     ICON_WIDTH,
                                                                     Image.SCALE_SMOOTH);
                JLabel iconLabel = new JLabel(new ImageIcon(resolvedImage));
                iconPanel.add(iconLabel, BorderLayout.PAGE_START);
                // Recomputes the window size from the preferred sizes, which now include the icon.
                pack();
            }
        });
        // Deferred with invokeLater so the focus request runs after the work now on the event
        // thread, which gives the caller a chance to show the dialog first.
        SwingUtilities.invokeLater(new Runnable() {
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
        // Only the join and cancel buttons register this listener, so the source is always one of
        // them.
        JButton button = (JButton)e.getSource();
        String buttonName = button.getName();

        sLog.info("Button pressed: " + buttonName);
        if (JOIN.equals(buttonName)) {
            // Removes every non-digit, so "123 456-7890" becomes "1234567890". Join is only
            // enabled when 9 to 11 digits remain.
            String id = conferenceIdField.getText().replaceAll("[^\\d]", "");

            sLog.info("Joining conference " + id);
            // Records the join with "Meeting ID" as the value for "From".
            sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_JOINED,
                                      "From",
                                      "Meeting ID");

            // Only the ID is supplied, and the other three arguments are null.
            mConferenceService.joinConference(id, null, null, null);
            dispose();
        }
        else if (CANCEL.equals(buttonName)) {
            sLog.info("Disposing of join conference dialog.");
            setVisible(false);
            dispose();
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {}

    @Override
    public void keyReleased(KeyEvent e) {}

    @Override
    public void keyPressed(KeyEvent e)
    {
        // doClick goes through actionPerformed, and a disabled button ignores it, so Enter cannot
        // join with an invalid ID.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            joinButton.doClick();
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e)
    {
        // Both checks read the current text on their own, so every edit leaves the button state
        // and the hint in step with the text.
        maybeEnableJoin();
        maybeShowHint(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e)
    {
        maybeEnableJoin();
        // Plain text fields report attribute changes here rather than text edits, but it is
        // handled like the other two events.
        maybeShowHint(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e)
    {
        // Deleting characters may remove the last invalid one, so the hint is rechecked as well.
        maybeEnableJoin();
        maybeShowHint(e);
    }

    /**
     * Enable join button if we think we have a valid conference ID in the
     * field.
     */
    private void maybeEnableJoin()
    {
        String fieldText = conferenceIdField.getText();
        // Counts digits only. For example, "123-456-789" has 9 digits and no invalid character, so
        // join is enabled. "12345678" has 8 digits, so it is disabled. "123456789x" has 9 digits
        // but matches the regex, so it is disabled.
        int idLength = fieldText.replaceAll("[^\\d]", "").length();
        boolean isInvalid = Pattern.matches(INVALID_ID_REGEX, fieldText);

        // Even after removing invalid characters, the conference ID should be
        // 9, 10 or 11 digits.
        if (idLength > 8 && idLength < 12 && !isInvalid) {
            joinButton.setEnabled(true);
        }
        else {
            joinButton.setEnabled(false);
        }
    }

    /**
     * Shows the hint while the text holds an invalid character, and hides it otherwise.
     */
    private void maybeShowHint(DocumentEvent event)
    {
        String text = null;

        try {
            // Reads the full text from the event's document, which is the field's own document.
            text = event.getDocument().getText(0, event.getDocument().getLength());

            hint.setVisible(Pattern.matches(INVALID_ID_REGEX, text));
        }
        catch (BadLocationException e) {
            // If reading fails, the hint keeps whatever visibility it had before.
            sLog.error("Could not get conference ID from field.", e);
        }
    }
}
