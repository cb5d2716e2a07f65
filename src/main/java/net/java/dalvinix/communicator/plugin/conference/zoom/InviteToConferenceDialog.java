package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.java.dalvinix.communicator.impl.gui.main.chat.AbstractSelectMultiIMContactsDialog;
import net.java.dalvinix.communicator.plugin.conference.zoom.impls.DialOutState;
import net.java.dalvinix.communicator.plugin.conference.zoom.impls.ExportedConference;
import net.java.dalvinix.communicator.plugin.conference.zoom.impls.SingleConferenceStateListener;
import net.java.dalvinix.communicator.plugin.desktoputil.ComponentUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.EmailUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommCopyButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommEmailButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommRadioButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommSnakeTextEntry;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaledDimension;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.util.AccessibilityUtils;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.NetworkUtils;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.util.Hasher;
import org.jitsi.util.Logger;
import org.jitsi.util.OSUtils;
import org.jitsi.util.StringUtils;

/**
 * Dialog for users to invite other people to an existing conference or to a
 * new conference. This is where dial-out and invite by URL are initiated.
 * <br>
 * Some of the dialog content changes based on whether we're creating an
 * online meeting or adding to an existing one.
 *
 */
public class InviteToConferenceDialog
        extends AbstractSelectMultiIMContactsDialog
        implements ExportedConference.ConferenceCreatedCallback,
        ExportedConference.ConferenceDialOutStatusCallback
{
    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 2988275124429215352L;

    /**
     * The logger.
     */
    static final Logger sLog = Logger.getLogger(InviteToConferenceDialog.class);

    /**
     * The analytics service.
     */
    static final AnalyticsService sAnalyticsService =
            ZoomActivator.getAnalyticsService();

    private static final PhoneNumberUtilsService phoneNumberUtils
            = ZoomActivator.getPhoneNumberUtilsService();

    /**
     * The pairing code length requirement
     */
    private static final int ZOOM_PAIRING_CODE_LENGTH = 5;

    /**
     * The minimum height of the dialog.
     */
    private static final int MIN_DIALOG_HEIGHT = ScaleUtils.scaleInt(470);

    /**
     * The text for the dial-out button.
     */
    private static final String DIAL_OUT_BUTTON_TEXT
            = sResources.getI18NString("service.gui.conf.DIAL_OUT_BUTTON");

    /**
     * The cancel button text.
     */
    private static final String CANCEL_BUTTON_TEXT
            = sResources.getI18NString("service.gui.CANCEL");

    /**
     * The colour of the panel titles.
     */
    private static final Color TEXT_COLOR = OSUtils.IS_MAC
            ? Color.gray
            : new Color(sResources.getColor(
                    "service.gui.MID_BACKGROUND"));

    /**
     * The preferred width of the dialog.
     */
    private int mPrefDialogWidth = MIN_DIALOG_WIDTH;

    /**
     * The minimum width of the dialog.
     */
    private static final int MIN_DIALOG_WIDTH = ScaleUtils.scaleInt(590);

    /**
     * The maximum desired width for the contents of each tab in the box.
     */
    private static final int MAX_ROOM_PANEL_CONTENT_WIDTH
            = ScaleUtils.scaleInt(260);

    /**
     * The maximum width of the box containing content in each tab.
     */
    private static final int MAX_ROOM_PANEL_WIDTH = ScaleUtils.scaleInt(300);

    /**
     * The maximum height of the box containing content in each tab.
     */
    private static final int MAX_ROOM_PANEL_HEIGHT = ScaleUtils.scaleInt(280);

    /**
     * The large font size.
     */
    private static final float LARGE_TEXT_SIZE = 22;

    /**
     * The medium font size.
     */
    private static final float MEDIUM_TEXT_SIZE = 14;

    /**
     * The pixel height of a small filler.
     */
    private static final int SMALL_FILLER_HEIGHT = 5;

    /**
     * The pixel height of a medium filler.
     */
    private static final int MEDIUM_FILLER_HEIGHT = 10;

    /**
     * The pixel height of a large filler.
     */
    private static final int LARGE_FILLER_HEIGHT = 15;

    /**
     * The service used to format and verify phone numbers.
     */
    private final PhoneNumberUtilsService mFormatter
            = ZoomActivator.getPhoneNumberUtilsService();

    /**
     * The current conference. We need this reference to perform actions like
     * dial-out and inviting by URL. The value may change during the dialog's
     * lifecycle in the case that a conference is created.
     */
    private ExportedConference mConf;

    /**
     * The callback which will receive the selected contact(s).
     */
    private final UIService.ContactSelectorCallback mCallback;

    /**
     * Whether we're dealing with an existing conference, or are about to create
     * a new one.
     */
    private final boolean mExistingConference;

    /**
     * Whether the IM tab will be shown, i.e. whether IM is enabled in the
     * configuration.
     */
    private final boolean mShowImTab;

    /**
     * Whether the Room System tab will be shown. It is only shown if the
     * conference has been joined and has room connector IPs.
     */
    private final boolean mShowRoomSystemTab;

    /**
     * Defines whether this dialog has multiple tabs. Depending on whether we
     * are combining multiple tabs, we have some different layout requirements.
     */
    private final boolean mHasMultipleTabs;

    /**
     * Whether the provider/account required to do IM messaging is registered.
     */
    private final boolean mImAccountRegistered;

    /**
     * The conference's room system connector IPs, if applicable. May be empty.
     */
    private final ArrayList<String> mRoomConnectorIPs;

    /**
     * The text to display on the OK button in its normal state (not enabled).
     */
    private final String mOkButtonText;

    /**
     * The string resource for the OK button text to use when contacts are
     * selected and the button is enabled.
     */
    private final String mSelectedOkButtonResource;

    /**
     * The button that creates an email inviting other participants to join
     * the meeting.
     */
    private final SIPCommEmailButton mEmailButton
            = new SIPCommEmailButton("service.gui.buttons.CONFERENCE_EMAIL_BUTTON");

    /**
     * The button that copies the conference URL to the clipboard.
     */
    final SIPCommCopyButton mCopyButton
            = new SIPCommCopyButton("service.gui.buttons.CONFERENCE_COPY_BUTTON");

    /**
     * Used to synchronize access to mCopyButtonUpdater so we don't accidentally
     * lose a reference to a thread needing a delayed cancellation.
     */
    final Object mCopyButtonLock = new Object();

    /**
     * Runnable which reverts the copy button UI to its default state 5 seconds
     * after it's pressed.
     */
    CancellableRunnable mCopyButtonUpdater = null;

    /**
     * Panel containing tabs for switching between multiple panels in the same
     * box.
     */
    private final InviteTabsPanel mTabsPanel;

    /**
     * Invite room system panel. This contains the room system dial-in and
     * call-out panels. Displayed below {@link #mTabsPanel} when its tab is
     * selected.
     */
    private final TransparentPanel mInviteRoomSystemPanel
            = new TransparentPanel();

    /**
     * Invite other participants panel. This contains options for users to
     * invite others when joining a meeting. Displayed below {@link #mTabsPanel},
     * if applicable.
     */
    private final TransparentPanel mInviteOthersPanel = new TransparentPanel();

    /**
     * Room system dial-in panel. Describes the connector IPs and ID for the
     * current meeting, and has a field the user can enter a pairing code into
     * to join the meeting from a room system. Inside
     * {@link #mInviteRoomSystemPanel}.
     */
    private RoomDialInPanel mRoomDialInPanel;

    /**
     * Multi-line text label used to explain some elements of the dial-out UI.
     */
    private JTextPane mDialOutHelpText;

    /**
     * Text label used to show the status of an ongoing dial-out or cancel.
     */
    private JTextPane mDialOutStatusText;

    /**
     * Text entry field for the phone number (or PSTN/H.323 IP) to which
     * dial-out is performed.
     */
    private SIPCommSnakeTextEntry mNumberField;

    /**
     * Text entry field for the display name to be assigned to the user being
     * dialed out to.
     */
    private SIPCommSnakeTextEntry mDisplayNameField;

    /**
     * The dial-out/cancel button used to control the dialing out. This button
     * toggles between "Call" and "Cancel" depending on the state of the
     * dial-out process.
     */
    private final JButton mDialOutButton = new JButton(DIAL_OUT_BUTTON_TEXT);

    /**
     * Listens for changes to the dial-out fields so the dial-out button's
     * enabled state can be refreshed.
     */
    private DocumentListener mDialOutFieldListener = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
            refreshDialOutButtonState();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            refreshDialOutButtonState();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            // Not called for plain text components such as this one
        }
    };

    /**
     * Constructs a new instance of a conference dialog including its child
     * components.
     *
     * @param conf the current conference
     * @param callback the contact selector callback that will receive the
     * selected contact(s).
     * @param contacts the initially selected contacts, if any.
     * @param existingConference whether we are working on an existing
     * conference or creating a new one.
     * @param conferenceJoined indicates whether the conference has already
     * been joined
     * @param openOnURLTab indicates whether the dialog is to open to the
     * URL tab rather than the IM contact tab
     */
    public InviteToConferenceDialog(final ExportedConference conf,
            final UIService.ContactSelectorCallback callback,
            Set<MetaContact> contacts,
            final boolean existingConference,
            final boolean conferenceJoined,
            final boolean openOnURLTab)
    {
        super(null, null, contacts, false);

        setAlwaysOnTop(true);

        sLog.info("Showing invite to conference dialog, existing = " +
                existingConference + ", joined = " + conferenceJoined);
        mConf = conf;
        mExistingConference = existingConference;
        mCallback = callback;

        // Populate and save the OK button text values
        mOkButtonText = generateOkText();
        // Both OK-text fields must be assigned before refreshUI runs, because refreshUI reads them
        // to choose the button label.
        mSelectedOkButtonResource = generateSelectedOkResource();

        // Get the appropriate OK button text
        refreshUI();

        // Set the title and Cancel button text
        setTitle(generateTitle());
        mCancelButton.setText(generateCancelText());

        mImAccountRegistered = AccountUtils.isImProviderRegistered();
        // conf must be non-null. It is dereferenced here and again when its ID is read at the end
        // of the constructor.
        mRoomConnectorIPs = conf.getRoomConnectorIPs();
        mShowImTab = ConfigurationUtils.isImEnabled();
        // Room-system content needs a joined conference and at least one connector IP.
        // RoomDialInPanel reads the first IP without a check, so this condition is what keeps that
        // lookup in range. The list must be non-null, since it is dereferenced here.
        mShowRoomSystemTab = conferenceJoined && !mRoomConnectorIPs.isEmpty();
        // The link tab is always present, so either of the other tabs makes at least two and calls
        // for the tab row.
        mHasMultipleTabs = mShowImTab || mShowRoomSystemTab;
        if (mHasMultipleTabs)
        {
            /*
             * If we're going to show multiple tabs, mListPanel will be shown as
             * the IM tab. These changes apply to the info text and layout as
             * the thin and thick lines are different based on whether tabs are
             * being used.
             */
            String infoTextResource = !mShowImTab
                    ? "service.gui.conf.CREATE_CONFERENCE_DESCRIPTION_IM_HIDDEN"
                    : mImAccountRegistered
                            ? "service.gui.conf.CREATE_CONFERENCE_DESCRIPTION"
                            : "service.gui.conf.CREATE_CONFERENCE_DESCRIPTION_NO_IM";
            setInfoText(sResources.getI18NString(infoTextResource));
        }

        // Create the panels and calculate the minimum width from their content
        createInviteOthersPanel(conferenceJoined);
        // Every tab's content panel must exist before the tabs panel below is built. Each SubTab
        // holds its panel and adds it to mMainPanel when selected.
        if (mShowRoomSystemTab)
        {
            createInviteRoomSystemPanel();
        }

        // Each side panel fixes its preferred width at MAX_ROOM_PANEL_WIDTH, and GridLayout sizes
        // every column to the widest child. Two panels side by side therefore ask for about 2 ×
        // 300 = 600 pixels at 100% scale, which beats the 590 minimum. With dial-out disabled only
        // the link panel remains, so the 590 minimum applies.
        int tabContentWidth = mInviteOthersPanel.getPreferredSize().width;
        if (mShowRoomSystemTab)
        {
            int roomSystemWidth
                    = mInviteRoomSystemPanel.getPreferredSize().width;
            if (roomSystemWidth > tabContentWidth)
            {
                tabContentWidth = roomSystemWidth;
            }
        }

        /*
         * If we have multiple tabs, we'll need to calculate the width based on
         * the required width of the tabs panel. If we only have one tab, the
         * required dialog width is calculated only from the panel content.
         */
        if (mHasMultipleTabs)
        {
            // Create the InviteTabs panel and add it to mNorthPanel
            mTabsPanel = new InviteTabsPanel(openOnURLTab);

            /*
             * We're showing multiple possible subtabs.
             * The possible min widths are:
             * Two tabs: 37.5%
             * Three tabs: 28%
             */
            int mTabButtonWidth = mTabsPanel.getTabWidth();
            // The tabs panel was built while mPrefDialogWidth still held MIN_DIALOG_WIDTH, so each
            // tab is at least the preset fraction of that minimum. Dividing by the same fraction
            // gives back the width the whole row of tabs needs. At 100% scale with two tabs, 590 ×
            // 0.375 = 221 after truncation and 221 / 0.375 = 589, so the minimum width wins unless
            // a tab label plus padding is wider than 221 pixels. With three tabs, 590 × 0.28 = 165
            // and 165 / 0.28 = 589.
            int tabsPanelWidth = (int) (mShowRoomSystemTab && mShowImTab
                    ? mTabButtonWidth / 0.28
                    : mTabButtonWidth / 0.375);

            /*
             * The required panel width is the widest of the invite other panel and
             * the combined tab panel. Additionally, the updated value has a
             * minimum width of MIN_DIALOG_WIDTH.
             */
            int tabsMinWidth = Math.max(tabContentWidth, tabsPanelWidth);

            mPrefDialogWidth = Math.max(tabsMinWidth, MIN_DIALOG_WIDTH);
            sLog.debug("Setting width to " + mPrefDialogWidth);
        }
        else
        {
            /*
             * We're showing only one tab, so the InviteTabsPanel doesn't exist,
             * but we need to add our lone panel to the dialog now that we've
             * calculated our minimum dialog width.
             */
            mTabsPanel = null;
            mPrefDialogWidth = Math.max(tabContentWidth, MIN_DIALOG_WIDTH);
            sLog.debug("Setting width to " + mPrefDialogWidth);
            mMainPanel.add(mInviteOthersPanel, BorderLayout.CENTER);
        }

        // Set a cancel button listener
        addCancelButtonListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                /*
                 * The conference is canceled iff it has not been
                 * successfully submitted i.e. it's not existing.
                 */
                sLog.info("Dialog closed without being submitted");
                // Stops a pending copy-button revert from running after the dialog has closed.
                cancelCopyButtonUpdater();

                // Only a conference that is still being set up is cancelled. For an existing
                // conference, closing the dialog is just reported below.
                if (!mExistingConference && mConf != null)
                {
                    mConf.cancel(false);
                }

                if (mConf != null)
                {
                    mConf.inviteDialogClosed();
                }
            }
        });

        setModal(false);
        setResizable(false);
        // Preferred and minimum sizes are the same and resizing is off, so the dialog keeps the
        // width computed above.
        setPreferredSize(new Dimension(mPrefDialogWidth, MIN_DIALOG_HEIGHT));
        setMinimumSize(new Dimension(mPrefDialogWidth, MIN_DIALOG_HEIGHT));

        // Disable controls which can't be used at present
        mOkButton.setEnabled(false);
        // The wait cursors mark the OK, email and copy controls as pending until onConfCreated
        // restores the default cursor. refreshUI's own check re-enables the OK button only for a
        // new conference, for example on the call made from onConfCreated.
        mOkButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        mEmailButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        mCopyButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // A conference that already has an ID is treated as created now. Otherwise the controls
        // stay disabled, with wait cursors, until onConfCreated is called back. This runs last so
        // that every panel onConfCreated updates already exists.
        String confId = mConf.getConfId();
        if (confId != null)
        {
            sLog.debug("Already have conference ID: " + Hasher.logHasher(confId));
            onConfCreated(mConf);
        }
    }

    /**
     * Sets the visibility of this dialog. Also brings it to the front if it's
     * made visible.
     * @param isVisible whether to make it visible, or hide it.
     */
    public void setVisible(boolean isVisible)
    {
        super.setVisible(isVisible);

        if (isVisible)
        {
            // The dialog is non-modal and always on top, so each time it is shown it is brought
            // forward and the contact search field gets focus.
            toFront();
            requestFocus();
            mSearchField.requestFocusInWindow();
        }
    }

    /**
     * Callback which is executed when a conference creation succeeds. This
     * might be the conference passed to the constructor, if that's also the
     * one that was just created, or a new one.
     * @param conf the newly functional conference.
     */
    @Override
    public void onConfCreated(ExportedConference conf)
    {
        // Renew our cached reference to the conference object
        mConf = conf;

        sLog.info("Conference received - enabling UI: "
                + Hasher.logHasher(mConf));

        // The conference is active now, so fix up UI components. Also update
        // and re-enable the copy URL button, if appropriate.
        mOkButton.setCursor(Cursor.getDefaultCursor());
        refreshUI();
        // The copy text comes from the conference passed in, which may differ from the one given
        // to the constructor.
        mCopyButton.setCopyText(mConf.getJoinConferenceUrl());
        mCopyButton.setCursor(Cursor.getDefaultCursor());

        // Update email button content
        ArrayList<String> emailStrings = mConf.getEmailInviteStrings();
        // The invite list must hold at least two entries; the first two are passed to the email
        // button in order.
        mEmailButton.setEmailContents(emailStrings.get(0), emailStrings.get(1));
        mEmailButton.setCursor(Cursor.getDefaultCursor());

        // Only update the room system content if the panel has been created
        if (mRoomDialInPanel != null)
        {
            mRoomDialInPanel.setIdText(mConf.getFormattedConfId());
            if (mTabsPanel != null)
            {
                // Now that the conference has an ID, this enables the room-system tab and attaches
                // its click handling.
                mTabsPanel.updateRoomSystemTab();
            }
            else
            {
                sLog.error("mTabsPanel was null, but RoomSystemTab exists.");
            }
        }
    }

    /**
     * Passes the selected contacts to the callback, if the IM provider is
     * registered, and closes the dialog.
     */
    protected void okPressed(UIContact uiContact, String enteredText,
            String phoneNumber)
    {
        cancelCopyButtonUpdater();

        // Get the contacts that the user has selected.
        Set<MetaContact> contactsToInvite = new HashSet<MetaContact>();

        // Without a registered IM provider, the selection is dropped and the callback still runs,
        // with an empty set.
        if (mImProvider != null
            && mImProvider.isRegistered())
        {
            contactsToInvite.addAll(mSelectedContacts);
        }

        sLog.user("Contacts selected to invite to conference: " +
                Arrays.toString(contactsToInvite.toArray()));

        // Add selected contacts to mCallback.
        mCallback.onContactsReceived(contactsToInvite);
        dispose();
    }

    /**
     * {@inheritDoc}
     *
     * This dialog needs its own enterKeyTyped implementation as it can have
     * multiple tabs in it. The top-level tabs need to explicitly be "clicked"
     * when Enter is pressed.
     */
    @Override
    public void enterKeyTyped(KeyEvent evt)
    {
        Component source = (Component) evt.getSource();

        // If we are focused on the top-level tabs, simulate a mouse click
        if (source instanceof SubTab)
        {
            // Tabs respond only to mouse presses, so Enter is turned into a simulated click. A
            // disabled IM tab has no listener and ignores it.
            ComponentUtils.simulateMouseClick(source);
        }
        // If focused on one of the non-dial-out buttons, use internal def.
        else if (source instanceof SIPCommButton)
        {
            ((SIPCommButton) source).doClick();
        }
        // Anything else delegates to the super implementation
        else if (!mDialOutButton.isFocusOwner())
        {
            super.enterKeyTyped(evt);
        }
        // Otherwise, press the dial-out button
        else
        {
            // mDialOutButton is a plain JButton, not a SIPCommButton, so Enter on it falls through
            // to here and clicks it, whether it reads Call or Cancel.
            mDialOutButton.doClick();
        }
    }

    /**
     * Refreshes the UI elements of the dialog.
     */
    synchronized protected void refreshUI()
    {
        super.refreshUI();

        // This only ever turns the OK button on, and only for a new conference. A button that is
        // already enabled is left as it is.
        if (!mOkButton.isEnabled())
        {
            mOkButton.setEnabled(!mExistingConference);
        }

        // The count-based label needs both selected contacts and a registered IM provider. Without
        // the provider, okPressed sends none of the selected contacts, so the plain label is
        // shown.
        if (!mSelectedContacts.isEmpty()
                && (mImProvider != null && mImProvider.isRegistered()))
        {
            // Dynamic OK button text is not enabled. Stop there.
            if (mSelectedOkButtonResource == null)
            {
                return;
            }

            // The selection count fills the resource's single parameter, so three selected
            // contacts give "3".
            String selectedText = sResources.getI18NString(
                    mSelectedOkButtonResource,
                    new String[]{String.valueOf(mSelectedContacts.size())});

            setOkButtonText(selectedText);
        }
        else
        {
            // Dynamic OK button text is not enabled. Stop there.
            if (mOkButtonText == null)
            {
                return;
            }
            setOkButtonText(mOkButtonText);
        }
    }

    /**
     * Creates the "Invite others" panel with the configuration appropriate to
     * its current conference situation.
     * @param conferenceJoined whether the conference has already been joined.
     */
    private void createInviteOthersPanel(boolean conferenceJoined)
    {
        // If dial-out is globally disabled then don't show this panel
        boolean isDialOutAllowed
                = ConfigurationUtils.isDialOutEnabled()
                    && ConfigurationUtils.isCallingOrImEnabled();

        // Create the panel itself
        mInviteOthersPanel.setLayout(new GridLayout(1, 2));

        // Dial-out is globally enabled - create the dial-out panel
        if (isDialOutAllowed)
        {
            JPanel dialOutPanel = createDialOutPanel(conferenceJoined);
            mInviteOthersPanel.add(dialOutPanel);
        }

        // With one fixed row, GridLayout derives the column count from the number of children.
        // Without the dial-out panel, the link panel gets the whole width and uses the spare room
        // for descriptions.
        JPanel inviteURLPanel = createInviteURLPanel(isDialOutAllowed);
        mInviteOthersPanel.add(inviteURLPanel);
    }

    /**
     * Creates the dial-out panel.
     * @param joined whether the conference has already been joined.
     * @return the dial-out panel.
     */
    private JPanel createDialOutPanel(boolean joined)
    {
        sLog.debug("Creating dial-out panel. Conference joined: " + joined);
        /*
         * Create the dial-out button. The text will change based on the
         * current dial-out state.
         */
        mDialOutButton.addActionListener(e -> onDialOutButtonClicked());
        mDialOutButton.setOpaque(false);

        // We must put the button in a panel or ScaledDialog can't resize it
        JPanel dialOutButtonPanel = new TransparentPanel();
        ScaleUtils.scaleFontAsDefault(mDialOutButton);
        dialOutButtonPanel.add(mDialOutButton);
        // The size is frozen only after the button's font has been scaled and the button added.
        setAllSizes(dialOutButtonPanel);

        // Create the dial-out status row.
        JPanel dialOutStatusPanel = new TransparentPanel();
        // This starts empty; refreshDialOutUI writes the status text and its colour.
        mDialOutStatusText = createTextPane(true, false, 0, null,
                true, "");
        mDialOutStatusText.setPreferredSize(
                new ScaledDimension(getWidth(), 25));
        dialOutStatusPanel.add(mDialOutStatusText);

        setAllSizes(dialOutStatusPanel);

        // Create the text entry fields
        mNumberField = createContactSelectField(
                "service.gui.conf.DIAL_OUT_NUMBER_HINT",
                MAX_ROOM_PANEL_WIDTH,
                mDialOutButton,
                25);
        // Both fields feed the same listener, so any edit to either one rechecks whether Call may
        // be enabled. The number is capped at 25 characters.
        mNumberField.addDocumentListener(mDialOutFieldListener);

        JPanel numberFieldPanel = new TransparentPanel(new BorderLayout());
        numberFieldPanel.setBorder(
                ScaleUtils.createEmptyBorder(0, 0, LARGE_FILLER_HEIGHT, 0));
        numberFieldPanel.add(mNumberField);
        setAllSizes(numberFieldPanel);

        // The display name is capped at 40 characters, and Enter in this field presses the
        // dial-out button.
        mDisplayNameField = createTextEntryField(
                "service.gui.conf.DIAL_OUT_DISPLAY_NAME_HINT",
                MAX_ROOM_PANEL_WIDTH,
                mDialOutButton,
                40);
        mDisplayNameField.addDocumentListener(mDialOutFieldListener);

        JPanel displayNameFieldPanel = new TransparentPanel(new BorderLayout());
        displayNameFieldPanel.setBorder(ScaleUtils.createEmptyBorder(
                0, 0, MEDIUM_FILLER_HEIGHT, 0));
        displayNameFieldPanel.add(mDisplayNameField);
        setAllSizes(displayNameFieldPanel);

        // Create the middle panel and add the fields and button to it
        JPanel fieldsPanel = new TransparentPanel();
        fieldsPanel.setLayout(
                new BoxLayout(fieldsPanel, BoxLayout.PAGE_AXIS));
        // Glue above and below centres the fixed-size rows vertically in the space left under the
        // help text.
        fieldsPanel.add(Box.createVerticalGlue());
        fieldsPanel.add(dialOutStatusPanel);
        fieldsPanel.add(numberFieldPanel);
        fieldsPanel.add(displayNameFieldPanel);
        fieldsPanel.add(dialOutButtonPanel);
        fieldsPanel.add(Box.createVerticalGlue());
        setAllSizes(fieldsPanel);

        // With two strings and wrapping on, no initial text is set. initDialOutUI chooses which of
        // the two to show.
        mDialOutHelpText = createDescriptionTextPane(
                sResources.getI18NString("service.gui.conf.DIAL_OUT_HELP_TEXT"),
                sResources.getI18NString("service.gui.conf.DIAL_OUT_DISABLED_TEXT"));
        setAllSizes(mDialOutHelpText);

        // Now add the help text (which can flow to two lines) above the fields
        // ensuring that the dial-out button's height won't change.
        JPanel middlePanel = new TransparentPanel(new BorderLayout());
        middlePanel.add(mDialOutHelpText, BorderLayout.PAGE_START);
        middlePanel.add(fieldsPanel, BorderLayout.CENTER);

        // Create the dial-out panel title text and add it to the top
        JTextPane dialOutTitle = createPanelTitle(
                sResources.getI18NString("service.gui.conf.DIAL_OUT_TITLE"));
        setAllSizes(dialOutTitle);

        // Create the main panel and add the top and middle panels to it
        JPanel dialOutPanel = new TransparentPanel(new BorderLayout());
        dialOutPanel.add(dialOutTitle, BorderLayout.PAGE_START);
        dialOutPanel.add(middlePanel, BorderLayout.CENTER);

        /*
         * Fix the main panel's size to its preferred size - ScaledDialog can't
         * otherwise allocate it the full space of the parent BoxLayout.
         */
        dialOutPanel.setPreferredSize(
                new Dimension(MAX_ROOM_PANEL_WIDTH, MAX_ROOM_PANEL_HEIGHT));
        dialOutPanel.setMinimumSize(
                new Dimension(MAX_ROOM_PANEL_WIDTH, MAX_ROOM_PANEL_HEIGHT));
        // As the left-hand column, this panel carries the right-edge divider that separates it
        // from the link panel beside it.
        dialOutPanel.setBorder(
                createCompoundBorder(ScaleUtils.createEmptyBorder(
                        MEDIUM_FILLER_HEIGHT, 15, LARGE_FILLER_HEIGHT * 2, 15)));

        // This runs last because refreshDialOutUI touches the status text, both fields and the
        // button created above.
        initDialOutUI(joined);

        return dialOutPanel;
    }

    /**
     * Initializes the dial-out UI to its applicable default state based on the
     * current phase of the conference.
     * @param joined whether the conference has been joined.
     */
    private void initDialOutUI(boolean joined)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            // All dial-out UI changes happen on the event dispatch thread. A call from any other
            // thread, such as the conference state listener below, is re-posted there and returns
            // at once.
            SwingUtilities.invokeLater(() -> initDialOutUI(joined));
            return;
        }

        String helpText = sResources.getI18NString(joined
                ? "service.gui.conf.DIAL_OUT_HELP_TEXT"
                : "service.gui.conf.DIAL_OUT_DISABLED_TEXT");

        mDialOutHelpText.setText(helpText);

        /*
         * Set the initial state of the dial-out elements. This state must agree
         * with the conference's dial-out state.
         */
        DialOutState dialOutState =
                (joined ? mConf.getDialOutState() : DialOutState.NOT_POSSIBLE);

        // Set the default state to no status text or something in progress.
        String resId = null;

        /*
         * If a dial-out or cancellation is in progress, then we need to reflect
         * that in the UI. The fields shouldn't be modifiable, but should be
         * visible, and the button should represent the current state - cancel
         * as an option if dialling out, or disabled if the cancellation is in
         * progress.
         */
        if (DialOutState.ATTEMPTING.equals(dialOutState))
        {
            resId = "service.gui.conf.DIAL_OUT_IN_PROGRESS";
        }
        else if (DialOutState.CANCELLING.equals(dialOutState))
        {
            resId = "service.gui.conf.DIAL_OUT_CANCELLING";
        }

        /*
         * If the conference hasn't been joined yet, add a conference state
         * listener so that the dial-out elements can be enabled once the
         * conference connects.
         */
        refreshDialOutUI(dialOutState, resId, false, false);

        // Before the conference is joined, dial-out shows as not possible whatever the conference
        // reports. The listener acts once, on CONNECTED: it re-initialises with the live dial-out
        // state and removes itself, so later state changes don't reset the UI.
        if (!joined)
        {
            mConf.addConferenceStateListener(new SingleConferenceStateListener()
            {
                @Override
                public void onSingleConferenceStateChanged(
                        ExportedConference.ConferenceState state)
                {
                    if (ExportedConference.ConferenceState.CONNECTED.equals(state))
                    {
                        initDialOutUI(true);
                        mConf.removeConferenceStateListener(this);
                    }
                }
            });
        }
    }

    /**
     * Called when the Call button is clicked. Determines the appropriate
     * action based on the current dial-out state. If a dial-out is not already
     * in progress:
     * <ol>
     * <li>Updates the UI to reflect an in-progress dial-out, including.
     *   <ol>
     *       <li>Setting the status to an applicable message, e.g. "Attempting
     *         to call..."</li>
     *       <li>Disabling the text entry fields</li>
     *       <li>Changing the button text to "Cancel"</li>
     *   </ol>
     * </li>
     * <li>Peforms the action on the conference object.</li>
     * </ol>
     * If a dial-out is already in progress, it will be cancelled instead.
     */
    private void onDialOutButtonClicked()
    {
        // The action follows the conference's own dial-out state, not the button's label.
        // refreshDialOutUI and the status callbacks keep the two in step.
        DialOutState dialOutState = mConf.getDialOutState();
        sLog.user("Dial-out button clicked, state: " + dialOutState);

        switch (dialOutState)
        {
            case NOATTEMPT:
                /*
                 * Trigger an analytics event and start the process by running
                 * the dial-out API command.
                 */
                sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_INVITE,
                        new String[]{"From", "Dial out"});

                // The button is enabled only while getValidNumber accepts the field, so the
                // validated number is sent here rather than the raw text.
                mConf.inviteDialOut(getValidNumber(mNumberField.getText()),
                        mDisplayNameField.getText());
                // The UI moves to the attempting state straight away. One of the onDialOut
                // callbacks later returns it to the no-attempt state.
                refreshDialOutUI(DialOutState.ATTEMPTING,
                        "service.gui.conf.DIAL_OUT_IN_PROGRESS",
                        false,
                        false);
                break;
            case ATTEMPTING:
                /*
                 * Cancel the dial-out in progress. The elements can't be freed
                 * up - the cancellation may be denied by the back end, which
                 * would require the elements to be modifiable again. Disable
                 * the button instead.
                 */
                mConf.cancelDialOut();
                refreshDialOutUI(DialOutState.CANCELLING,
                        "service.gui.conf.DIAL_OUT_CANCELLING",
                        false,
                        false);
                break;
            case CANCELLING:
            case NOT_POSSIBLE:
                sLog.error("Button pressed when it should be disabled");
                break;
            default:
        }
    }

    /**
     * Checks the entered text and updates the state of the dial-out button.
     * <br>
     * The button is only enabled if a display name has been entered and the
     * number is valid for dial-out, to avoid unnecessary failed call results.
     */
    private void refreshDialOutButtonState()
    {
        // This shares its lock with refreshDialOutUI, which calls this method while already
        // holding it. Java monitors are reentrant, so the nested call doesn't block. Clearing the
        // fields there fires the document listener, which re-enters here the same way.
        synchronized (mDialOutButton)
        {
            String unformattedNumber = mNumberField.getText();
            mDialOutButton.setEnabled(!unformattedNumber.isEmpty()
                    && !mDisplayNameField.getText().isEmpty()
                    && getValidNumber(unformattedNumber) != null);
        }
    }

    /**
     * Validates the given number against the configured dial-out regex.
     *
     * @param unformattedNumber the number as entered by the user.
     * @return the valid number, or <tt>null</tt> if the number is not valid
     * for dial-out.
     */
    private String getValidNumber(String unformattedNumber)
    {
        // The dial-out pattern is read from configuration on every check, so a changed setting
        // takes effect on the next edit.
        return mFormatter.getValidNumber(unformattedNumber,
                ConfigurationUtils.getPhoneNumberDialOutRegex());
    }

    /**
     * Updates applicable elements of the dial-out UI depending on the supplied
     * dial-out state.
     * @param state the state to update to.
     * @param resId a string resource indicating the message to display in the
     * dial-out status text field, if any.
     * @param isError whether the resource represents an error. The text will
     * be coloured in red if so.
     * @param clearFields when set, clears the number and display name fields
     */
    private void refreshDialOutUI(
            final DialOutState state,
            final String resId,
            final boolean isError,
            final boolean clearFields)
    {
        synchronized (mDialOutButton)
        {
            sLog.debug("Refreshing dial-out UI, state: " + state +
                    " resId: " + resId +
                    " isError: " + isError +
                    " clearFields: " + clearFields);

            // Update the status text so it can be seen changing
            mDialOutStatusText.setText(resId != null
                    ? sResources.getI18NString(resId)
                    : "");
            // Status text that isn't an error, including empty text, is reset to black so an
            // earlier error colour doesn't linger.
            mDialOutStatusText.setForeground(isError ? Color.RED : Color.BLACK);

            if (clearFields)
            {
                // Clearing both fields leaves the Call button disabled once the no-attempt case
                // below recomputes it, until both fields are filled in again.
                mNumberField.setText("");
                mDisplayNameField.setText("");
            }

            // state must be non-null, because switching on a null enum throws
            // NullPointerException.
            switch (state)
            {
                case NOATTEMPT:
                    mNumberField.setEnabled(true);
                    mDisplayNameField.setEnabled(true);
                    // The button state is recomputed from the field contents rather than forced
                    // on, so an empty or invalid number keeps Call disabled.
                    refreshDialOutButtonState();
                    mDialOutButton.setText(DIAL_OUT_BUTTON_TEXT);
                    break;
                case ATTEMPTING:
                    mNumberField.setEnabled(false);
                    mDisplayNameField.setEnabled(false);
                    // The button stays enabled while attempting, because it now acts as Cancel.
                    mDialOutButton.setEnabled(true);
                    mDialOutButton.setText(CANCEL_BUTTON_TEXT);
                    break;
                case CANCELLING:
                    mNumberField.setEnabled(false);
                    mDisplayNameField.setEnabled(false);
                    // The button is disabled while a cancellation is pending. Either cancel
                    // callback brings back the no-attempt state.
                    mDialOutButton.setEnabled(false);
                    mDialOutButton.setText(CANCEL_BUTTON_TEXT);
                    break;
                case NOT_POSSIBLE:
                    mNumberField.setEnabled(false);
                    mDisplayNameField.setEnabled(false);
                    mDialOutButton.setEnabled(false);
                    mDialOutButton.setText(DIAL_OUT_BUTTON_TEXT);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resets the dial-out state when a dial-out succeeds. Displays an success
     * message.
     */
    @Override
    public void onDialOutSuccess()
    {
        sLog.error("Dial-out success");
        // The fields are cleared only on success. Failure keeps them so the entry can be corrected
        // and retried.
        refreshDialOutUI(DialOutState.NOATTEMPT,
                "service.gui.conf.DIAL_OUT_SUCCEEDED",
                false,
                true);
    }

    /**
     * Resets the dial-out state when a dial-out fails. Displays an error
     * message.
     */
    @Override
    public void onDialOutFailed(String messageId)
    {
        sLog.error("Dial-out failed");
        // messageId is a resource key; it is looked up and shown in red.
        refreshDialOutUI(DialOutState.NOATTEMPT, messageId, true, false);
    }

    /**
     * Resets the dial-out state when a cancellation succeeds.
     */
    @Override
    public void onDialOutCancelSuccess()
    {
        sLog.error("Dial-out cancelled");
        refreshDialOutUI(DialOutState.NOATTEMPT, null, false, false);
    }

    /**
     * Resets the dial-out state when a cancellation fails.
     */
    @Override
    public void onDialOutCancelFailed()
    {
        sLog.error("Dial-out cancel failed");
        // A refused cancellation also returns to the no-attempt state and unlocks the fields, as
        // the ATTEMPTING case in onDialOutButtonClicked expects.
        refreshDialOutUI(DialOutState.NOATTEMPT, null, false, false);
    }

    /**
     * Creates the "Invite by URL" panel and populates it with its applicable
     * content.
     * @param isDialOutEnabled whether dial-out is enabled. If it isn't, the
     * email and copy buttons are shown with their explanatory text.
     * @return The "Invite by URL" panel.
     */
    private JPanel createInviteURLPanel(boolean isDialOutEnabled)
    {
        // Create the main panel
        JPanel inviteURLPanel = new TransparentPanel(new BorderLayout());

        // Create the title and add it to the top of the main panel
        JTextPane inviteUrlTitle = createPanelTitle(
                sResources.getI18NString("service.gui.conf.INVITE_BY_LINK_TITLE"));
        setAllSizes(inviteUrlTitle);
        inviteURLPanel.add(inviteUrlTitle, BorderLayout.PAGE_START);

        // Add the help text to the top of the middle panel
        String footerResource = mExistingConference
                ? "service.gui.conf.INVITE_OTHERS_FOOTER_ADDING"
                : "service.gui.conf.INVITE_OTHERS_FOOTER_STARTING";

        JTextPane helpText
                = createDescriptionTextPane(sResources.getI18NString(footerResource));
        setAllSizes(helpText);

        // Add the copy and email buttons to a sub-panel of the middle panel
        TransparentPanel urlButtonsPanel = new TransparentPanel();
        urlButtonsPanel.setLayout(
                new BoxLayout(urlButtonsPanel, BoxLayout.LINE_AXIS));
        urlButtonsPanel.add(Box.createHorizontalGlue());
        // Descriptions appear under the buttons only when dial-out is off, which is when this
        // panel has the full width.
        urlButtonsPanel.add(createEmailButtonPanel(!isDialOutEnabled));
        urlButtonsPanel.add(Box.createHorizontalGlue());
        urlButtonsPanel.add(createCopyButtonPanel(!isDialOutEnabled));
        urlButtonsPanel.add(Box.createHorizontalGlue());

        /*
         * Add the help text above the button panel, so that the button panel
         * won't change when the help text changes lines (while the options
         * dialog is open.)
         */
        JPanel middlePanel = new TransparentPanel(new BorderLayout());
        middlePanel.add(helpText, BorderLayout.PAGE_START);
        middlePanel.add(urlButtonsPanel, BorderLayout.CENTER);
        inviteURLPanel.add(middlePanel, BorderLayout.CENTER);

        /*
         * Fix the main panel's size to its preferred size - ScaledDialog can't
         * otherwise allocate it the full space of the parent BoxLayout.
         */
        inviteURLPanel.setPreferredSize(
                new Dimension(MAX_ROOM_PANEL_WIDTH, MAX_ROOM_PANEL_HEIGHT));
        inviteURLPanel.setMinimumSize(
                new Dimension(MAX_ROOM_PANEL_WIDTH, MAX_ROOM_PANEL_HEIGHT));

        inviteURLPanel.setBorder(ScaleUtils.createEmptyBorder(
                MEDIUM_FILLER_HEIGHT, 10, LARGE_FILLER_HEIGHT * 2, 10));

        return inviteURLPanel;
    }

    /**
     * Creates a panel with the text and button to email the join URL.
     * @param showDescription whether to show the email button's explanatory
     * text.
     */
    private TransparentPanel createEmailButtonPanel(boolean showDescription)
    {
        String description = showDescription
                ? sResources.getI18NString("service.gui.conf.INVITE_BY_EMAIL_DESCRIPTION")
                : null;

        TransparentPanel emailButtonPanel = new ButtonPanel(mEmailButton,
                sResources.getI18NString("service.gui.conf.INVITE_BY_EMAIL_TITLE"),
                description);
        mEmailButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                sLog.user("Email button pressed");
                sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_INVITE,
                        new String[]{"From", "Email"});
            }
        });

        return emailButtonPanel;
    }

    /**
     * Creates a panel with the text and button to copy the join URL.
     * @param showDescription whether to show the copy button's explanatory
     * text.
     */
    private TransparentPanel createCopyButtonPanel(boolean showDescription)
    {
        String description = showDescription
                ? sResources.getI18NString("service.gui.conf.INVITE_BY_COPY_DESCRIPTION")
                : null;

        final ButtonPanel copyButtonPanel = new ButtonPanel(mCopyButton,
                sResources.getI18NString("service.gui.conf.INVITE_BY_COPY_TITLE"),
                description);

        mCopyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                sLog.user("Copy button pressed");
                sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_INVITE,
                        new String[]{"From", "Copy URL"});

                // Cancelling the old updater, showing the copied state and scheduling the new
                // updater all happen under one lock. Without it, a press could lose the reference
                // to an earlier updater, which would then revert the button too soon. Example:
                // presses at 0 s and 3 s leave a single pending revert, at 8 s.
                synchronized (mCopyButtonLock)
                {
                    // Cancel any existing button updater, if applicable
                    cancelCopyButtonUpdater();

                    // Start it off - the copy button has already been pressed
                    setCopyButtonUi(true);

                    mCopyButtonUpdater = new CancellableRunnable()
                    {
                        public void run()
                        {
                            sLog.debug("Running copy button updater");
                            setCopyButtonUi(false);
                        }
                    };

                    sLog.debug("Scheduling copy button updater");
                    // The revert runs on the event dispatch thread 5000 ms after the press, unless
                    // a later press or the dialog closing cancels it.
                    ZoomActivator.getThreadingService().scheduleOnEDT(
                            "CopyConfUrlPressed",
                            mCopyButtonUpdater,
                            5000);
                }
            }

            /**
             * Updates the copy button's UI for either the copied or normal
             * state.
             * @param isCopied whether to show the copied state, or the default
             * state.
             */
            final void setCopyButtonUi(boolean isCopied)
            {
                String imageResPrefix = isCopied
                        ? "service.gui.buttons.CONFERENCE_COPIED_BUTTON"
                        : "service.gui.buttons.CONFERENCE_COPY_BUTTON";

                String titleText = isCopied
                        ? sResources.getI18NString("service.gui.conf.INVITE_BY_COPIED_TITLE")
                        : sResources.getI18NString("service.gui.conf.INVITE_BY_COPY_TITLE");

                mCopyButton.setAllImages(imageResPrefix);
                copyButtonPanel.setTitleText(titleText);
            }
        });

        return copyButtonPanel;
    }

    /**
     * Cancels the copy button updater if it exists. This method is
     * synchronized on, as the updater can be created and cancelled on
     * different threads.
     */
    final void cancelCopyButtonUpdater()
    {
        // Cancel any existing button updater, if applicable
        synchronized (mCopyButtonLock)
        {
            // The reference is cleared after cancelling, so a second call does nothing.
            if (mCopyButtonUpdater != null)
            {
                sLog.debug("Cancelling copy button updater");
                mCopyButtonUpdater.cancel();
                mCopyButtonUpdater = null;
            }
        }
    }

    /**
     * @param text the initial content of the returned text pane.
     * @return a non-opaque JTextPane initialised with the given text and
     * large font formatting.
     */
    private JTextPane createLargeTextPane(String text)
    {
        return createTextPane(true, false, LARGE_TEXT_SIZE, null, false, text);
    }

    /**
     * @param text the initial content of the returned text pane.
     * @return a non-opaque JTextPane initialised with the given text and
     * default font formatting.
     */
    private JTextPane createRoomInstruction(String text, boolean shouldWrap)
    {
        return createTextPane(false, false, 0, null, shouldWrap, text);
    }

    /**
     * @param text the initial content of the returned text pane.
     * @return a non-opaque JTextPane initialised with the given text and
     * medium bold font formatting.
     */
    private JTextPane createPanelTitle(String text)
    {
        return createTextPane(
                true, false, MEDIUM_TEXT_SIZE, TEXT_COLOR, false, text);
    }

    /**
     * @param texts list of strings for the initial content of the returned text
     * pane.
     * @return a non-opaque JTextPane initialised with the given text and
     * default font formatting.
     */
    private JTextPane createDescriptionTextPane(String... texts)
    {
        return createTextPane(false, true, 0, null, true, texts);
    }

    /**
     * @param text the initial content of the returned text pane.
     * @return a non-opaque JTextPane initialised with the given text and
     * formatting for URLs.
     */
    private JTextPane createUrlTitle(String text)
    {
        return createTextPane(true, false, 0, null, true, text);
    }

    /**
     * Creates a center-justified JTextPane initialised with the given text
     * and format. If the text does not need to wrap (i.e. shouldWrap == false),
     * the text pane's size is capable of containing the longest string
     * supplied in the text array.
     * @param bold whether the text should be bold.
     * @param italic whether the text should be italic.
     * @param fontSize the font size (the default is used if this is 0).
     * @param color the colour for the text.
     * @param shouldWrap whether the text can be wrapped to multiple lines.
     * @param strings the initial content to display in the text pane, if
     * text.length == 1, or the strings from which to find the longest if
     * text.length is greater than 1.
     * @return a non-opaque JTextPane initialised with the given text and
     * formatting.
     */
    private JTextPane createTextPane(boolean bold, boolean italic,
            float fontSize, Color color, boolean shouldWrap, String... strings)
    {
        final JTextPane textPane;
        textPane = new JTextPane();

        // Only a single string becomes the pane's text. With several strings the pane starts
        // empty, and the strings are used only to size it when wrapping is off.
        if (strings.length == 1)
        {
            textPane.setText(strings[0]);
        }
        textPane.setOpaque(false);
        textPane.setEditable(false);
        textPane.setBorder(BorderFactory.createEmptyBorder());

        // A fontSize of 0 means the default size. Bold takes precedence over italic: setting both
        // flags gives bold text only.
        if (bold && fontSize != 0)
        {
            textPane.setFont(textPane.getFont().deriveFont(Font.BOLD,
                    ScaleUtils.getScaledFontSize(fontSize)));
        }
        else if (bold)
        {
            textPane.setFont(textPane.getFont().deriveFont(Font.BOLD,
                    ScaleUtils.getDefaultFontSize()));
        }
        else if (italic)
        {
            textPane.setFont(textPane.getFont().deriveFont(Font.ITALIC,
                    ScaleUtils.getDefaultFontSize()));
        }

        if (color != null)
        {
            textPane.setForeground(color);
        }

        SimpleAttributeSet center = new SimpleAttributeSet();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
        StyledDocument doc = textPane.getStyledDocument();
        doc.setParagraphAttributes(0, doc.getLength(), center, false);

        JPanel noWrapPanel = new JPanel(new BorderLayout());
        noWrapPanel.add(textPane);

        JScrollPane scrollPane = new JScrollPane(noWrapPanel);
        scrollPane.setViewportView(textPane);

        // Without wrapping, the pane is fixed to the widest and tallest of the strings. For
        // example, strings measuring 120 and 150 pixels wide give a pane 150 wide, so switching
        // between them later doesn't move the layout.
        if (!shouldWrap)
        {
            Dimension textSize = new Dimension();
            for (String string : strings)
            {
                Dimension newSize
                        = ComponentUtils.getStringSize(textPane, string);
                textSize = new Dimension(
                        (int) Math.max(textSize.getWidth(), newSize.getWidth()),
                        (int) Math.max(textSize.getHeight(), newSize.getHeight()));
            }

            textPane.setMinimumSize(textSize);
            textPane.setPreferredSize(textSize);
        }

        // Read-only text is kept out of the focus order, so Tab and Enter reach the fields,
        // buttons and tabs.
        textPane.setFocusable(false);

        return textPane;
    }

    private Border createCompoundBorder(Border emptyBorder)
    {
        // A one-pixel light grey line on the right edge only, drawn outside the given empty
        // border.
        MatteBorder matteBorder
                = BorderFactory.createMatteBorder(0, 0, 0, 1, Color.LIGHT_GRAY);

        return BorderFactory.createCompoundBorder(matteBorder, emptyBorder);
    }

    /**
     * Sets the minimum, maximum and preferred sizes of the given component to
     * be the same, ensuring that the component will always be displayed with
     * that exact size.
     * @param component the component to update.
     */
    private void setAllSizes(JComponent component)
    {
        // This takes a snapshot of the component's current preferred size. Call it only after the
        // text and font are final, because later content changes won't resize the component.
        component.setMaximumSize(component.getPreferredSize());
        component.setMinimumSize(component.getPreferredSize());
    }

    /**
     * Creates the {@link #mInviteRoomSystemPanel}.
     */
    private void createInviteRoomSystemPanel()
    {
        // This uses the same two-column grid as the invite-others panel, so the content of both
        // tabs lines up at equal widths.
        mInviteRoomSystemPanel.setLayout(new GridLayout(1, 2));
        mRoomDialInPanel = new RoomDialInPanel();
        mInviteRoomSystemPanel.add(mRoomDialInPanel);
        RoomCallOutPanel callOutPanel = new RoomCallOutPanel();
        mInviteRoomSystemPanel.add(callOutPanel);
    }

    /**
     * JPanel which can display a row of tabs above the listPanel.
     */
    private class InviteTabsPanel
            extends JPanel
    {
        /**
         * The serial UID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The tab which switches the dialog to contact selection mode. This
         * panel is only used if more than one tab is visible.
         */
        private final SubTab mImTab;

        /**
         * The tab showing the invite others options. It is always visible.
         */
        private final SubTab mURLTab;

        /**
         * The tab showing the room system options
         * It is visible only if there was a room system connected
         * to the meeting that is joined by the user and this tab is located on
         * the right side of the panel.
         */
        private final SubTab mRoomSystemTab;

        /**
         * Shared mouse event handler for the tabs on the panel.
         */
        private MouseAdapter mSubTabMouseListener = null;

        /**
         * Pixel width of each tab.
         */
        private int mTabWidth;

        public InviteTabsPanel(boolean openOnURLTab)
        {
            Color backgroundColor = new Color(
                    sResources.getColor("service.gui.LIGHT_HIGHLIGHT"));
            Color borderColor = new Color(sResources.getColor(
                    "service.gui.BORDER_SHADOW"));

            final int tabPanelInternalPadding = ScaleUtils.scaleInt(5);
            final int labelPadding = ScaleUtils.scaleInt(2);

            JPanel tabsBackgroundPanel = new TabsBackgroundPanel();
            tabsBackgroundPanel.setLayout(new GridBagLayout());

            JPanel tabsPanel = new TabsPanel(borderColor);
            tabsPanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.BOTH;
            c.insets = new Insets(tabPanelInternalPadding, tabPanelInternalPadding,
                    tabPanelInternalPadding, tabPanelInternalPadding);

            // Zero columns gives a single row whose cells share the width equally, in the order
            // the tabs are added: IM, link, room system.
            JPanel insideTabPanel = new JPanel(new GridLayout(1, 0));
            insideTabPanel.setBackground(backgroundColor);

            tabsPanel.setBackground(backgroundColor);
            tabsPanel.setForeground(Color.LIGHT_GRAY);
            tabsPanel.add(insideTabPanel, c);

            if (mShowImTab)
            {
                mImTab = new SubTab(mListPanel,
                        sResources.getI18NString("service.gui.conf.INVITE_IM_TAB"),
                        labelPadding,
                        borderColor);

                mImTab.setBackground(backgroundColor);
                mImTab.setHorizontalAlignment(SwingConstants.CENTER);
            }
            else
            {
                mImTab = null;
                // Without an IM tab the contact list panel isn't shown
                mMainPanel.remove(mListPanel);
            }

            mURLTab = new SubTab(mInviteOthersPanel,
                    sResources.getI18NString("service.gui.conf.INVITE_OTHERS_TAB"),
                    labelPadding,
                    borderColor);

            mURLTab.setBackground(backgroundColor);
            mURLTab.setHorizontalAlignment(SwingConstants.CENTER);

            if (mShowRoomSystemTab)
            {
                mRoomSystemTab = new SubTab(mInviteRoomSystemPanel,
                        sResources.getI18NString("service.gui.conf.INVITE_ROOM_SYSTEM_TAB"),
                        labelPadding,
                        borderColor);

                mRoomSystemTab.setBackground(backgroundColor);
                mRoomSystemTab.setHorizontalAlignment(SwingConstants.CENTER);
            }
            else
            {
                mRoomSystemTab = null;
            }



            /*
             * The preset tab width of 28% is required if the Room System tab
             * and the IM tab exist, otherwise the tabs have 37.5% each.
             */
            int tabPrefWidth = (mShowRoomSystemTab && mShowImTab)
                    ? (int) (mPrefDialogWidth * 0.28)
                    : (int) (mPrefDialogWidth * 0.375);

            /*
             * Get the width of the longest tab text.
             */
            Dimension urlTabTextSize = ComponentUtils.getStringSize(mURLTab, mURLTab.getText());
            final int urlTabTextWidth = (int) urlTabTextSize.getWidth();

            Dimension imTabTextSize;
            int imTabTextWidth;
            if (mShowImTab)
            {
                imTabTextSize = ComponentUtils.getStringSize(mImTab, mImTab.getText());
                imTabTextWidth = (int) imTabTextSize.getWidth();
            }
            else
            {
                imTabTextSize = urlTabTextSize;
                imTabTextWidth = urlTabTextWidth;
            }

            // The widest label among the shown tabs sets the minimum. When IM is hidden, the link
            // tab's measurements stand in for it.
            int tabTextMinWidth = Math.max(imTabTextWidth, urlTabTextWidth);

            if (mRoomSystemTab != null)
            {
                Dimension roomSystemTabTextSize = ComponentUtils.getStringSize(
                        mRoomSystemTab, mRoomSystemTab.getText());
                final int roomSystemTabTextWidth
                        = (int) roomSystemTabTextSize.getWidth();
                tabTextMinWidth = Math.max(tabTextMinWidth, roomSystemTabTextWidth);
            }

            /*
             * The tab width needs to fit the label's width (including padding)
             * and the tab panel's padding. The width should also be at least
             * 28 or 37.5% of the dialog (depending on whether 3 or 2 tabs are
             * present).
             */
            tabTextMinWidth += labelPadding * 2 + tabPanelInternalPadding * 2;
            // Example at 100% scale with two tabs: a 120-pixel label needs 120 + 2 × 2 + 2 × 5 =
            // 134, so the 221-pixel preset wins.
            mTabWidth = Math.max(tabTextMinWidth, tabPrefWidth);

            // The height comes from the IM label, or from the link label when IM is hidden, plus
            // one label padding and one panel padding.
            final int tabHeight = (int) imTabTextSize.getHeight() + labelPadding
                    + tabPanelInternalPadding;

            // All tabs are the same size
            mURLTab.setPreferredSize(new Dimension(mTabWidth, tabHeight));
            mURLTab.setMinimumSize(new Dimension(mTabWidth, tabHeight));

            // The IM tab is only added if IM is enabled
            if (mShowImTab)
            {
                insideTabPanel.add(mImTab);
            }

            insideTabPanel.add(mURLTab);

            // The link tab opens first when IM is hidden, when it was asked for, or when no IM
            // account is registered. The room-system tab is never the initial choice.
            final SubTab selectedTab = (!mShowImTab
                    || openOnURLTab
                    || !mImAccountRegistered) ? mURLTab : mImTab;
            if (mShowImTab)
            {
                // Every tab is told about every selection. Each tab adds its own panel when it is
                // the chosen one and removes it otherwise, so after all three calls only the
                // chosen panel is left in mMainPanel. The mouse listener below follows the same
                // rule.
                mImTab.setSelected(selectedTab);
            }

            mURLTab.setSelected(selectedTab);

            // Set the listener to switch the visible tab on a click.
            mSubTabMouseListener = new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent evt)
                {
                    Component tab = evt.getComponent();

                    if (mShowImTab)
                    {
                        mImTab.setSelected(tab);
                    }

                    mURLTab.setSelected(tab);

                    if (mRoomSystemTab != null)
                    {
                        mRoomSystemTab.setSelected(tab);
                    }
                }
            };

            if (mShowImTab)
            {
                // An unregistered IM account leaves the tab both disabled and without a listener,
                // so neither a click nor Enter can select it.
                if (mImAccountRegistered)
                {
                    sLog.debug("IM account registered - adding mouse listener to IM tab");
                    mImTab.addMouseListener(mSubTabMouseListener);
                }
                else
                {
                    sLog.debug("IM account not registered - disabling IM tab");
                    // Disabling the tab will grey it out and make it unclickable.
                    mImTab.setEnabled(false);
                }
            }

            if (mRoomSystemTab != null)
            {
                insideTabPanel.add(mRoomSystemTab);
                mRoomSystemTab.setSelected(selectedTab);
                // This runs after mSubTabMouseListener is assigned above, because it may attach
                // that listener.
                updateRoomSystemTab();
            }

            mURLTab.addMouseListener(mSubTabMouseListener);

            tabsBackgroundPanel.add(tabsPanel);

            // Finally, add the tabs to the bottom of the north panel.
            mNorthPanel.add(tabsBackgroundPanel, BorderLayout.SOUTH);
        }

        /**
         * Returns the width of each tab.
         * @return the width.
         */
        public int getTabWidth()
        {
            return mTabWidth;
        }

        /**
         * Updates the room system tab's mouse listener and enabled state based
         * on the current conference's ID.
         */
        public void updateRoomSystemTab()
        {
            if (mRoomSystemTab != null)
            {
                // The room-system tab is usable only once the conference has an ID, since its
                // dial-in panel displays that ID. onConfCreated calls this again once the ID
                // arrives.
                if (mConf.getConfId() != null)
                {
                    sLog.debug("Have conference ID - enabling Room System tab");
                    mRoomSystemTab.setEnabled(true);
                    mRoomSystemTab.addMouseListener(mSubTabMouseListener);
                }
                else
                {
                    sLog.debug("No conference ID - disabling Room System tab");
                    mRoomSystemTab.setEnabled(false);
                    mRoomSystemTab.removeMouseListener(mSubTabMouseListener);
                }
            }
        }
    }

    /**
     * Generates the appropriate dialog title based on the extent to which the
     * conference exists.
     */
    private String generateTitle()
    {
        String titleResource = mExistingConference
                ? "service.gui.conf.ADD_CONFERENCE_PARTICIPANTS_TITLE"
                : "service.gui.conf.CREATE_NEW_CONFERENCE_TITLE";
        return sResources.getI18NString(titleResource);
    }

    /**
     * Generates the appropriate OK button text based on the extent to which the
     * conference exists.
     */
    private String generateOkText()
    {
        String okResource = mExistingConference
                ? "service.gui.conf.ADD_TO_CONFERENCE_DISABLED"
                : "service.gui.conf.START_CONFERENCE";
        return sResources.getI18NString(okResource);
    }

    private String generateSelectedOkResource()
    {
        // This returns a resource key rather than text, because refreshUI fills in the selection
        // count when it looks the key up.
        String selectedOkResource = mExistingConference
                ? "service.gui.conf.ADD_TO_CONFERENCE"
                : "service.gui.conf.INVITE_AND_START_CONFERENCE";
        return selectedOkResource;
    }

    /**
     * Generates the appropriate Cancel button text based on the extent to which
     * the conference exists.
     */
    private String generateCancelText()
    {
        String cancelResource = mExistingConference
                ? "service.gui.CLOSE"
                : "service.gui.CANCEL";
        return sResources.getI18NString(cancelResource);
    }

    /**
     * Creates a {@link Box.Filler} with the supplied vertical height, a
     * preferred width of {@link #MAX_ROOM_PANEL_CONTENT_WIDTH} and a minimum
     * size of (0, height). It can therefore only be used inside vertical
     * BoxLayout panels.
     */
    private Box.Filler createVerticalFiller(int height)
    {
        // A maximum height of Short.MAX_VALUE lets the filler stretch past its nominal height in a
        // vertical BoxLayout, and the zero minimum lets it shrink to nothing.
        return new Box.Filler(new ScaledDimension(0, height),
                new ScaledDimension(MAX_ROOM_PANEL_CONTENT_WIDTH, height),
                new ScaledDimension(MAX_ROOM_PANEL_CONTENT_WIDTH, Short.MAX_VALUE));
    }

    /**
     * Creates a text entry field with the given hint resource text, width and
     * character limit. It's associated with the supplied default button, such
     * that the button will be pressed if the user presses Enter.
     * @param hintId the resource ID of the hint to display when the field has
     * no input.
     * @return a SIPCommSnakeTextEntry with the specified parameters.
     */
    private SIPCommSnakeTextEntry createTextEntryField(
            String hintId, int width, JButton defaultButton, int maxLength)
    {
        SIPCommSnakeTextEntry textField = new SIPCommSnakeTextEntry(
                "",
                new ScaledDimension(width, 15),
                "plugin.cpprotocol.ctd.NUMBER_ENTRY");

        textField.setPlaceholder(sResources.getI18NString(hintId));
        // Input stops at maxLength characters.
        textField.setLimit(maxLength);

        textField.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                // On gaining focus, each field makes its own button the root pane's default, so
                // Enter presses the button that belongs to the field being edited.
                textField.getRootPane().setDefaultButton(defaultButton);
            }
        });

        return textField;
    }

    private SIPCommSnakeTextEntry createContactSelectField(String hintId, int width, JButton defaultButton, int maxLength)
    {
        // The contact picker button exists only when calling is enabled; otherwise this is a plain
        // length-limited field.
        SIPCommButton button = ConfigurationUtils.isCallingEnabled()
                ? new SIPCommButton(
                sResources.getBufferedImage("service.gui.buttons.CONTACT_PICKER_BUTTON"),
                sResources.getBufferedImage("service.gui.buttons.CONTACT_PICKER_BUTTON_PRESSED"),
                sResources.getBufferedImage(
                        "service.gui.buttons.CONTACT_PICKER_BUTTON_ROLLOVER"),
                null, null, null)
                : null;

        SIPCommSnakeTextEntry field = new SIPCommSnakeTextEntry(
                "",
                new ScaledDimension(width, 15),
                "plugin.cpprotocol.ctd.NUMBER_ENTRY")
        {
            private static final long serialVersionUID = 1091037177801994773L;

            @Override
            public void setEnabled(boolean isEnabled)
            {
                // The picker button is hidden whenever the field is disabled. This stops a contact
                // being picked into a field that is locked during a dial-out attempt or
                // cancellation.
                super.setEnabled(isEnabled);

                if (button != null)
                {
                    button.setVisible(isEnabled);
                }
            }
        };

        field.setPlaceholder(sResources.getI18NString(hintId));
        field.setLimit(maxLength);


        field.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                field.getRootPane().setDefaultButton(defaultButton);
            }
        });

        if (button != null)
        {
            // Inside these lambdas, this is the dialog itself, which becomes the picker's parent.
            // The field updates are posted to the event dispatch thread, whichever thread the
            // picker calls back on.
            button.addActionListener(event ->
                    SwingUtilities.invokeLater(() ->
                            new DialOutSelectDialog(this,
                                    ((number, displayName) ->
                                        SwingUtilities.invokeLater(() -> {
                                            // A null number or name clears that field. With no
                                            // number, focus goes back to the number field;
                                            // otherwise it moves on to the display name.
                                            field.setText(number != null ? number : "");
                                            mDisplayNameField.setText(
                                                    displayName != null
                                                            ? displayName : "");

                                            if (number == null)
                                            {
                                                field.requestFocusInWindow();
                                            }
                                            else
                                            {
                                                mDisplayNameField.requestFocusInWindow();
                                            }
                                        })
                                    )).setVisible(true)));

            JPanel buttonPanel = new TransparentPanel(new BorderLayout());

            // Button must be square
            int height = (int) field.getPreferredSize().getHeight();
            // The square's side equals the field's preferred height, so the button fits within the
            // field's height.
            buttonPanel.setPreferredSize(new Dimension(height, height));
            setAllSizes(buttonPanel);
            buttonPanel.add(button, BorderLayout.CENTER);

            // Overlay the button at the end of the field
            JPanel buttonLayer = new TransparentPanel(new BorderLayout());
            buttonLayer.add(buttonPanel, BorderLayout.LINE_END);
            field.add(buttonLayer, Integer.valueOf(3), 0);
        }
        return field;
    }

    /**
     * JPanel subclass containing a button and its title and description.
     */
    class ButtonPanel
            extends TransparentPanel
    {
        /**
         * The serial UID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The button title text. Can be set using setTitleText.
         */
        private final JTextPane mButtonTitle;

        /**
         * Creates and initializes a ButtonPanel.
         * @param button the button to be used on the panel.
         * @param title the title text to be displayed under the button.
         * @param desc the descriptive text to be displayed below the title.
         * Can be null if no description is required.
         */
        private ButtonPanel(JButton button, String title, String desc)
        {
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            TransparentPanel buttonHolder
                    = new TransparentPanel(new GridBagLayout());
            // GridBagLayout with default constraints centres the button at its preferred size.
            buttonHolder.add(button);
            add(buttonHolder);

            AccessibilityUtils.setName(button, title);

            mButtonTitle = createUrlTitle(title);
            add(mButtonTitle);

            if (desc != null)
            {
                JTextPane buttonDesc = createDescriptionTextPane(desc);
                add(buttonDesc);
            }
        }

        /**
         * Updates the panel's button title to the supplied value.
         */
        public void setTitleText(String titleText)
        {
            mButtonTitle.setText(titleText);
        }
    }

    /**
     * A panel shown when the current conference has room system connector
     * IPs. The conference ID is displayed in this panel. The user may enter a
     * pairing code here to join by room system.
     */
    private class RoomDialInPanel
            extends TransparentPanel
    {
        /**
         * The serial UI.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The panel title, representing the type of the panel.
         */
        private final JTextPane mPanelTitle;

        /**
         * The text pane used to display the conference ID.
         */
        private JTextPane mConferenceIdPane;

        /**
         * The button to press when entering a pairing code.
         */
        private final JButton mPairingButton
                = new JButton(sResources.getI18NString("service.gui.conf.PAIRING_BUTTON"));

        public RoomDialInPanel()
        {
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

            mPanelTitle = createPanelTitle(
                    sResources.getI18NString("service.gui.conf.ROOM_DIAL_IN_TITLE"));

            setAllSizes(mPanelTitle);
            add(mPanelTitle);

            add(Box.createVerticalGlue());

            TransparentPanel ipInfoPanel = new TransparentPanel();
            ipInfoPanel.setLayout(new BoxLayout(ipInfoPanel, BoxLayout.PAGE_AXIS));

            // At least one connector IP is always present here, because this panel is built only
            // when the room-system tab is shown, and that requires a non-empty list.
            JTextPane ipAddress1
                    = createLargeTextPane(mRoomConnectorIPs.get(0));
            setAllSizes(ipAddress1);

            JTextPane ipAddress2 = null;
            // A single IP uses the one-address instruction. Two or more use the two-address
            // wording and show only the first two.
            if (mRoomConnectorIPs.size() == 1)
            {
                JTextPane dialInstruction1 = createRoomInstruction(
                        sResources.getI18NString("service.gui.conf.ROOM_DIAL_1"),
                        false);
                setAllSizes(dialInstruction1);
                ipInfoPanel.add(dialInstruction1);
                ipInfoPanel.add(ipAddress1);
            }
            else
            {
                JTextPane dialInstruction2 = createRoomInstruction(
                        sResources.getI18NString("service.gui.conf.ROOM_DIAL_2"),
                        false);
                setAllSizes(dialInstruction2);
                ipInfoPanel.add(dialInstruction2);
                ipInfoPanel.add(ipAddress1);

                ipAddress2 = createLargeTextPane(mRoomConnectorIPs.get(1));
                setAllSizes(ipAddress2);

                ipInfoPanel.add(ipAddress2);
            }

            setAllSizes(ipInfoPanel);
            add(ipInfoPanel);

            add(Box.createVerticalGlue());

            TransparentPanel enterInfoPanel = new TransparentPanel();
            enterInfoPanel.setLayout(new BoxLayout(enterInfoPanel, BoxLayout.PAGE_AXIS));

            // Add the "enter the meeting ID ..." message
            JTextPane enterInstruction = createRoomInstruction(
                    sResources.getI18NString("service.gui.conf.ROOM_ENTER_ID"),
                    true);
            enterInfoPanel.add(enterInstruction);

            // Add the conference ID text pane
            mConferenceIdPane = createLargeTextPane(
                    sResources.getI18NString("service.gui.conf.ROOM_WAITING_ID"));
            enterInfoPanel.add(mConferenceIdPane);

            enterInfoPanel.add(createVerticalFiller(LARGE_FILLER_HEIGHT));

            /*
             * Add the pairing code instruction. The message may wrap into a
             * second line, so fix the dimensions here.
             */
            JTextPane pairingInstruction = createRoomInstruction(
                    sResources.getI18NString("service.gui.conf.ROOM_ENTER_PAIRING_CODE"),
                    true);
            setAllSizes(pairingInstruction);
            enterInfoPanel.add(pairingInstruction);

            // Add a small filler above the pairing code entry field
            enterInfoPanel.add(createVerticalFiller(SMALL_FILLER_HEIGHT));

            // Create the pairing code entry field
            SIPCommSnakeTextEntry pairingField = createTextEntryField(
                    "service.gui.conf.ROOM_PAIRING_FIELD",
                    getWidth(),
                    mPairingButton,
                    ZOOM_PAIRING_CODE_LENGTH);

            pairingField.addFocusListener(new FocusAdapter()
            {
                @Override
                public void focusGained(FocusEvent e)
                {
                    /*
                     * If the field is focused, no matter what input method
                     * the user chooses, the button should be enabled.
                     */
                    mPairingButton.setEnabled(true);
                }
            });

            enterInfoPanel.add(pairingField);

            enterInfoPanel.add(createVerticalFiller(MEDIUM_FILLER_HEIGHT));

            // Create the join button and center it in the enter info panel
            TransparentPanel buttonHolder = new TransparentPanel(new GridBagLayout());
            mPairingButton.setOpaque(false);
            buttonHolder.add(mPairingButton);
            enterInfoPanel.add(buttonHolder);

            // Add the pairing button's listener
            mPairingButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    sLog.user("Pairing button pressed. User input: " + pairingField.getText());
                    sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_INVITE,
                            new String[]{"From", "H.323/SIP pairing"});

                    // Only the length is checked here. After trimming, the code must be exactly
                    // five characters, so " 1234 " trims to four and is rejected. The field itself
                    // also stops input at five characters.
                    String pairingCode = pairingField.getText().trim();
                    String errorMessage = null;

                    // Verify that the pairing code is valid before using it
                    if (StringUtils.isNullOrEmpty(pairingCode)
                            || pairingCode.length() != ZOOM_PAIRING_CODE_LENGTH)
                    {
                        errorMessage = sResources.getI18NString(
                                "service.gui.conf.INVALID_PAIRING_ERROR",
                                new String[]{
                                        Integer.toString(ZOOM_PAIRING_CODE_LENGTH)});
                    }

                    // Either way, the button is disabled afterwards. Focusing the field again
                    // re-enables it.
                    if (errorMessage != null)
                    {
                        sLog.debug("User supplied invalid pairing code, displaying error: " + errorMessage);
                        new ErrorDialog(
                                sResources.getI18NString("service.gui.conf.TITLE_INVALID_PAIRING_ERROR"),
                                errorMessage).showDialog();
                    }
                    else
                    {
                        mConf.inviteByPairing(pairingCode);
                    }

                    // Always disable the button
                    mPairingButton.setEnabled(false);
                }
            });

            setAllSizes(enterInfoPanel);
            add(enterInfoPanel);

            add(Box.createVerticalGlue());

            /*
             * Fix the main panel's size to its preferred size - ScaledDialog
             * can't otherwise allocate it the full space of the parent
             * BoxLayout.
             */
            setPreferredSize(new Dimension(
                    MAX_ROOM_PANEL_WIDTH, MAX_ROOM_PANEL_HEIGHT));
            setMinimumSize(new Dimension(
                    MAX_ROOM_PANEL_WIDTH, MAX_ROOM_PANEL_HEIGHT));

            // This is the left-hand panel of the room-system tab, so it carries the right-edge
            // divider.
            setBorder(createCompoundBorder(
                    ScaleUtils.createEmptyBorder(
                            MEDIUM_FILLER_HEIGHT, 15, 0, 15)));
        }

        /**
         * Updates the text in the panel's conference ID field.
         * @param confId the text to display in the field.
         */
        private void setIdText(String confId)
        {
            mConferenceIdPane.setText(confId);
        }
    }

    /**
     * A panel contining options to call out to a room system. Features a text
     * entry field, "Call" button and a radio button array to select between
     * SIP and H.323 protocols. Is shown in the Room System tab next to
     * {@link RoomDialInPanel}.
     */
    private class RoomCallOutPanel
            extends TransparentPanel
    {
        /**
         * The serial UID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The panel's title. Is bold text describing the panel's purpose.
         */
        private final JTextPane mPanelTitle;

        /**
         * The button which the user presses to call out to the specified room.
         */
        private final JButton mCallOutButton
                = new JButton(sResources.getI18NString("service.gui.conf.CALLOUT_BUTTON"));

        /**
         * The H.323 radio button.
         */
        private final SIPCommRadioButton mH323Radio
                = new SIPCommRadioButton(
                        sResources.getI18NString("service.gui.conf.H323_RADIO"));

        /**
         * The SIP radio button.
         */
        private final SIPCommRadioButton mSipRadio
                = new SIPCommRadioButton(
                        sResources.getI18NString("service.gui.conf.SIP_RADIO"));

        public RoomCallOutPanel()
        {
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            mPanelTitle = createPanelTitle(
                    sResources.getI18NString("service.gui.conf.ROOM_CALL_OUT_TITLE"));
            add(mPanelTitle);
            setAllSizes(mPanelTitle);

            add(Box.createVerticalGlue());

            /*
             * The message may wrap into a second line, so fix the dimensions
             * here as well.
             */
            JTextPane callOutInstruction = createRoomInstruction(
                    sResources.getI18NString("service.gui.conf.ROOM_ENTER_NUMBER"),
                    true);
            callOutInstruction.setMaximumSize(new ScaledDimension(
                    MAX_ROOM_PANEL_CONTENT_WIDTH,
                    (int) callOutInstruction.getPreferredSize().getHeight()));
            add(callOutInstruction);

            TransparentPanel callOutInputPanel = new TransparentPanel();
            callOutInputPanel.setLayout(new BoxLayout(callOutInputPanel, BoxLayout.PAGE_AXIS));
            callOutInputPanel.add(createVerticalFiller(LARGE_FILLER_HEIGHT));

            // Call-out details are capped at 500 characters, and Enter in this field presses the
            // call-out button.
            final SIPCommSnakeTextEntry callOutField = createTextEntryField(
                    "service.gui.conf.ROOM_CALLOUT_FIELD",
                    getWidth(),
                    mCallOutButton,
                    500);

            callOutField.addFocusListener(new FocusAdapter()
            {
                @Override
                public void focusGained(FocusEvent e)
                {
                    /*
                     * If the field is focused, no matter what input method
                     * the user chooses, the button should be enabled.
                     */
                    mCallOutButton.setEnabled(true);
                }
            });

            callOutInputPanel.add(callOutField);

            TransparentPanel radioPanel = createRadioButtonPanel();
            callOutInputPanel.add(radioPanel);

            callOutInputPanel.add(createVerticalFiller(MEDIUM_FILLER_HEIGHT));

            TransparentPanel buttonHolder
                    = new TransparentPanel(new GridBagLayout());
            mCallOutButton.setOpaque(false);
            ScaleUtils.scaleFontAsDefault(mCallOutButton);
            buttonHolder.add(mCallOutButton);
            callOutInputPanel.add(buttonHolder);

            mCallOutButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    sLog.user("Room call-out button pressed. User input: "
                            + callOutField.getText());
                    sAnalyticsService.onEvent(AnalyticsEventType.ACC_MEET_INVITE,
                            new String[]{"From", "H.323/SIP call-out"});

                    String roomDetails = callOutField.getText().trim();
                    // The error is assumed until one of the accepted forms matches: an IP in
                    // call-out form, an email address or a valid phone number. An empty or
                    // whitespace-only entry always shows the error.
                    String errorMessage = sResources.getI18NString(
                            "service.gui.conf.INVALID_ROOM_CALLOUT_ERROR");

                    if (!StringUtils.isNullOrEmpty(roomDetails))
                    {
                        if (containsIP(roomDetails)
                                || EmailUtils.isEmailAddress(roomDetails))
                        {
                            // This object contains an IP or is an email address
                            errorMessage = null;
                        }
                        else if (phoneNumberUtils.isValidNumber(roomDetails))
                        {
                            // Is a phone number - clean it up
                            errorMessage = null;
                            // Phone numbers are sent in E.164 form. IP and email entries are sent
                            // as typed, after trimming.
                            roomDetails = phoneNumberUtils.formatNumberToE164(roomDetails);
                        }
                    }

                    if (errorMessage != null)
                    {
                        sLog.debug("User supplied invalid callout details, displaying error: " + errorMessage);
                        new ErrorDialog(
                                sResources.getI18NString("service.gui.conf.TITLE_INVALID_ROOM_CALLOUT_ERROR"),
                                errorMessage).showDialog();
                    }
                    else if (mH323Radio.isSelected())
                    {
                        // H.323 is preselected, so SIP is used only when the user picks it.
                        mConf.inviteRoomH323CallOut(roomDetails);
                    }
                    else
                    {
                        mConf.inviteRoomSIPCallOut(roomDetails);
                    }

                    // The button is disabled after every press, valid or not. Focusing the field
                    // re-enables it.
                    mCallOutButton.setEnabled(false);
                }
            });

            setAllSizes(callOutInputPanel);
            add(callOutInputPanel);

            add(Box.createVerticalGlue());

            setPreferredSize(new Dimension(
                    MAX_ROOM_PANEL_WIDTH, MAX_ROOM_PANEL_HEIGHT));
            setMinimumSize(new Dimension(
                    MAX_ROOM_PANEL_WIDTH, MAX_ROOM_PANEL_HEIGHT));

            setBorder(ScaleUtils.createEmptyBorder(
                    MEDIUM_FILLER_HEIGHT, 15, 0, 15));
        }

        /**
         * Creates a transparent panel to hold the SIP and H.323 radio buttons.
         */
        private TransparentPanel createRadioButtonPanel()
        {
            TransparentPanel radioButtonPanel = new TransparentPanel();

            ButtonGroup group = new ButtonGroup();
            // The group keeps exactly one protocol selected, with H.323 as the default.
            mH323Radio.setSelected(true);
            group.add(mH323Radio);
            radioButtonPanel.add(mH323Radio);
            group.add(mSipRadio);
            radioButtonPanel.add(mSipRadio);

            return radioButtonPanel;
        }

        /**
         * Determines whether the supplied String contains an IP address as per
         * call-out conventions - the IP address either precedes ## or follows
         * an @ symbol, or is the whole string.
         * @param inputString the string to search for an IP address in.
         * @return true, if inputString is or contains an IP address in the
         * specified format.
         */
        private boolean containsIP(String inputString)
        {
            String candidateIP = inputString;

            /*
             * If we have a pound-pound, the IP address is the substring before
             * the pound. Otherwise, if we have an @, the part after the @ is
             * the potential IP.
             */
            if (inputString.contains("##"))
            {
                // "##" takes precedence over "@". For "a@b##c" the candidate is "a@b", for
                // "room@host" it is "host", and with neither marker the whole string is tested.
                candidateIP = inputString.split("##", 2)[0];
            }
            else if (inputString.contains("@"))
            {
                String[] parts = inputString.split("@", 2);
                if (parts.length == 2)
                {
                    candidateIP = parts[1];
                }
            }

            return NetworkUtils.isValidIPAddress(candidateIP);
        }
    }

    /**
     * JLabel which will be placed in InviteTabsPanel for visual separation.
     */
    private class SubTab
            extends JLabel
    {
        /**
         * The serial UID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The panel this tab will reveal on selection.
         */
        private final JPanel mLinkedPanel;

        /**
         * Width of the arc for the tab's selection rectangle.
         */
        private final int mWidth = ScaleUtils.scaleInt(6);

        /**
         * Padding between the very edge of the paintComponent bounds and the
         * outline of the rect.
         */
        private final int mPadding;

        /**
         * The color of the selection rect outline. Needed as we don't use the
         * default label border, which lives at the outer edge of the component.
         */
        private final Color mBorderColor;

        /**
         * Does the tab draw the rectangle for itself being selected?
         */
        private boolean mIsSelected = false;

        /**
         * Creates and initializes the tab.
         * @param linkedPanel the panel which this tab will reveal when selected.
         * @param text the text to display on the tab.
         * @param padding the padding between the control's bounds and the
         * outline of the selection rect to be drawn to indicate the tab being
         * selected.
         * @param borderColor the color of the selection rect outline.
         */
        public SubTab(JPanel linkedPanel, String text, int padding, Color borderColor)
        {
            super(text);
            ScaleUtils.scaleFontAsDefault(this);

            mLinkedPanel = linkedPanel;
            mPadding = padding;
            mBorderColor = borderColor;

            setOpaque(false);
            setForeground(Color.BLACK);
            // The tab is focusable so Tab can reach it, and enterKeyTyped turns Enter into a
            // click.
            setFocusable(true);
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            Dimension arcs = new Dimension(mWidth, mWidth);
            int width = getWidth();
            int height = getHeight();
            Graphics2D graphics = (Graphics2D) g;
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            if (mIsSelected)
            {
                graphics.setColor(Color.WHITE);
            }
            else
            {
                graphics.setColor(getBackground());
            }

            // The fill sits one pixel inside the outline. With width 100 and padding 2, the fill
            // covers x 3 to 96 and the outline runs from x 2 to 97, because drawRoundRect spans
            // width + 1 pixels.
            graphics.fillRoundRect(mPadding + 1, mPadding + 1,
                    width - 2 - 2 * mPadding, height - 2 - 2 * mPadding,
                    arcs.width, arcs.height);

            if (mIsSelected)
            {
                graphics.setColor(mBorderColor);
                graphics.drawRoundRect(mPadding, mPadding,
                        width - 1 - 2 * mPadding, height - 1 - 2 * mPadding,
                        arcs.width, arcs.height);
            }

            // The label text is painted last, on top of the fill.
            super.paintComponent(g);
        }

        /**
         * Sets the tab's selected state. Selected tabs add their link panel
         * to the main part of the dialog.
         * @param tab the tab whose selection state is to be determined.
         */
        public void setSelected(Component tab)
        {
            // Selection compares by identity with the given component, so passing any other
            // component deselects this tab.
            mIsSelected = this.equals(tab);

            if (mIsSelected)
            {
                // Each tab adds or removes only its own panel. The previous panel is removed only
                // if its tab is also called with the new selection.
                mMainPanel.add(mLinkedPanel, BorderLayout.CENTER);
            }
            else
            {
                mMainPanel.remove(mLinkedPanel);
            }
            AccessibilityUtils.setName(
                    this,
                    sResources.getI18NString(
                        mIsSelected
                        ? "service.gui.accessibility.INVITE_SUB_TAB_SELECTED"
                        : "service.gui.accessibility.INVITE_SUB_TAB_NOT_SELECTED",
                        new String[]{this.getText()}));

            mMainPanel.revalidate();
            mMainPanel.repaint();
            repaint();
        }
    }

    /**
     * Transparent panel which tiles the conference separator in the background.
     */
    private class TabsBackgroundPanel
            extends TransparentPanel
    {
        /**
         * The serial UID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The image to be used for the separator.
         */
        private final BufferedImageFuture backgroundImage
                = sResources.getBufferedImage("service.gui.buttons.CONFERENCE_SEPARATOR");

        @Override
        protected void paintComponent(Graphics g)
        {
            // Draw the background image from x = 0 to x = <panel width>
            Image bgImage = backgroundImage.resolve();
            int imageWidth = bgImage.getWidth(null);
            int panelWidth = this.getWidth();
            int panelCenter = this.getHeight() / 2;
            int imageCenter = bgImage.getHeight(null) / 2;
            int x = 0;
            int y = panelCenter - imageCenter;

            // This draws ceil(panel width / image width) copies. A 590-pixel panel with a
            // 100-pixel image gets 6 copies, the last one clipped at the edge. Vertical centring
            // uses integer halves of both heights.
            for (int i = 0; i < panelWidth; i += imageWidth)
            {
                g.drawImage(bgImage, x, y, null);
                x += imageWidth;
            }
        }
    }

    /**
     * Transparent panel for drawing the panel background for the tabs.
     */
    private class TabsPanel extends TransparentPanel
    {
        /**
         * The serial UID.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The border color to be used for the panel outline.
         */
        private final Color mBorderColor;

        /**
         * Creates a new instance of TabsPanel.
         *
         * @param borderColor the border color
         */
        public TabsPanel(Color borderColor)
        {
            mBorderColor = borderColor;
        }

        /**
         * Width of the arc for the rectangle.
         */
        private final int mWidth = ScaleUtils.scaleInt(8);
        /**
         * Padding between the very edge of the paintComponent bounds and the
         * outline of the rect.
         */
        private final int mPadding = ScaleUtils.scaleInt(3);

        @Override
        protected void paintComponent(Graphics g)
        {
            // The transparent base is painted first, then the rounded fill and outline, using the
            // same one-pixel inset as SubTab.
            super.paintComponent(g);
            Dimension arcs = new Dimension(mWidth, mWidth);
            int width = getWidth();
            int height = getHeight();
            Graphics2D graphics = (Graphics2D) g;
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            graphics.setColor(getBackground());

            graphics.fillRoundRect(mPadding + 1, mPadding + 1,
                    width - 2 - 2 * mPadding, height - 2 - 2 * mPadding,
                    arcs.width, arcs.height);

            graphics.setColor(mBorderColor);
            graphics.drawRoundRect(mPadding, mPadding,
                    width - 1 - 2 * mPadding, height - 1 - 2 * mPadding,
                    arcs.width, arcs.height);
        }
    }
}
