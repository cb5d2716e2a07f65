package net.java.dalvinix.communicator.plugin.conference.impls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientInstalledCallback;
import net.java.dalvinix.communicator.plugin.conference.ConferenceClientNotInstalledCallback;
import net.java.dalvinix.communicator.plugin.desktoputil.ConfigSectionPanel;
import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.OptionListConfigurationPanel;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommCheckBox;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommConfirmDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaledDimension;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

/**
 * To configure the Zoom client.
 */
class ZoomConfigPanel extends OptionListConfigurationPanel
{
    /**
     * Serialise as per Java's suggestion.
     */
    private static final long serialVersionUID = 1L;

    private static final Logger sLog =
        Logger.getLogger(ZoomConfigPanel.class);

    private static final ResourceManagementService sResources =
        ConferenceActivator.getResources();

    private static final ConfigurationService sConfigService =
        ConferenceActivator.getConfigService();

    private static final UIService sUiService =
        ConferenceActivator.getUIService();
    private final ConferenceServiceZoomImpl mConferenceService;

    private static final int COMBOBOX_WIDTH = ScaleUtils.scaleInt(300);

    private static final int ASSISTANTS_LIST_SPACING = ScaleUtils.scaleInt(5);

    private static final String ADD_ASSISTANT_BUTTON_TEXT =
        sResources.getI18NString("service.gui.conf.ADD_ASSISTANT_BUTTON");

    private JPanel mSettingsPanel;

    private JPanel mInstallPanel;

    /**
     * Join section panel.
     */
    private ConfigSectionPanel mJoinPanel;

    /**
     * Invite section panel.
     */
    private ConfigSectionPanel mInvitePanel;

    /**
     * Meeting section panel.
     */
    private ConfigSectionPanel mMeetingPanel;

    /**
     * Outlook plugin panel.
     */
    private ConfigSectionPanel mOutlookPluginPanel;

    /**
     * Advanced settings panel.
     */
    private ConfigSectionPanel mAdvancedSettingsPanel;

    /**
     * Advanced settings button (in advanced settings panel).
     */
    private JButton mAdvancedSettingsButton;

    /**
     * The current main panel.
     */
    private JPanel mMainPanel;

    /**
     * Whether the Zoom client is currently installed.
     */
    private boolean mIsClientInstalled;

    /**
     * Whether a subscriber exists according to the Zoom API.
     */
    private boolean mSubscriberExists;

    /**
     * The language selection combo box.
     */
    private LocaleSelectorComboBox mLanguageComboBox;

    private final ZoomAssistantHelper mAssistantHelper =
        new ZoomAssistantHelper();

    private JPanel mAssistantsListPanel = new TransparentPanel();

    private JButton mAddAssistantButton = new JButton();

    private boolean mAssistantButtonsEnabled = true;

    private boolean mShowingFailedToModifyAssistantsDialog = false;

    /**
     * Construct the Zoom configuration panel.
     */
    public ZoomConfigPanel(ConferenceServiceZoomImpl conferenceService)
    {
        mConferenceService = conferenceService;
        // Default to install panel
        mIsClientInstalled = false;
        mMainPanel = createInstallPanel();
        add(mMainPanel);

        onRefresh();
    }

    /**
     * Perform any necessary steps to synchronize the configuration to
     * underlying changes. For example, check if the Zoom client is
     * installed or uninstalled.
     */
    public void onRefresh()
    {
        // Check if status has changed, then rebuild the panel
        if (!SwingUtilities.isEventDispatchThread())
        {
            // Everything below touches Swing components. A call from another thread is therefore
            // re-posted to the event dispatch thread, and this call returns at once.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    onRefresh();
                }
            });
            return;
        }

        Boolean isClientInstalled =
            mConferenceService.isConfAppInstalled();

        // The main panel is rebuilt only when the installed state changes, so repeated refreshes
        // keep the existing controls and their state. The constructor starts with false and the
        // install panel, so the first refresh swaps in the settings panel if the client is
        // installed.
        if (mIsClientInstalled != isClientInstalled)
        {
            mIsClientInstalled = isClientInstalled;

            remove(mMainPanel);

            // Change panel based on client status
            mMainPanel = isClientInstalled ?
                createMeetingSettingsPanel() : createInstallPanel();

            add(mMainPanel);
        }

        if (mIsClientInstalled)
        {
            // Determine if subscriber exists according to the cached value
            boolean subscriberExists = sConfigService.
                user().getBoolean("net.java.dalvinix.communicator.plugin.conference.ZOOM_SUBSCRIBER_EXISTS",
                                  false);

            // The cached value from the last check decides visibility at once.
            // createAdvancedSettingsPanel has already read the same cache into mSubscriberExists,
            // so this branch runs only when the cache changed after the panel was built. The
            // button stays disabled until the fresh check below answers.
            if (mSubscriberExists != subscriberExists)
            {
                // Update UI based on the cached status. This might be out-of-date
                mSubscriberExists = subscriberExists;
                mAdvancedSettingsPanel.setVisible(mSubscriberExists);

                // Do not enable immediately regardless
                mAdvancedSettingsButton.setEnabled(false);
            }

            // The result is written back to the cache so the next build shows or hides the
            // advanced section correctly before its own check completes. Only the button's enabled
            // state follows the fresh result here; visibility waits for the next refresh.
            mConferenceService.doesConferenceSubscriberExist((exists) ->
            {
                // Store value in settings so we are prepared next time we
                // load the panel
                sConfigService.user().setProperty(
                    "net.java.dalvinix.communicator.plugin.conference.ZOOM_SUBSCRIBER_EXISTS", exists);

                mAdvancedSettingsButton.setEnabled(exists);
            });

            this.revalidate();

            // The assistants list is fetched again on every refresh while the client is installed.
            if (this.areAssistantsSupported())
            {
                getAssistantsList();
            }
        }
    }

    /**
     * Callback for when the panel is deactivated. Used to detect
     * if there are any config changes that we now need to send to Zoom.
     */
    public void onDeactivated()
    {
        sLog.info("Zoom config panel deactivated - " +
                  "sending pending config changes");
        // Option changes made while the panel was open are sent when it is deactivated.
        mConferenceService.sendPendingConfigChanges();
    }

    /**
     * Build the settings panel, to be shown if the Zoom client is installed.
     *
     * @return panel
     */
    private JPanel createMeetingSettingsPanel()
    {
        mSettingsPanel = new TransparentPanel();
        BoxLayout boxLayout = new BoxLayout(mSettingsPanel,
                                            BoxLayout.Y_AXIS);
        mSettingsPanel.setLayout(boxLayout);

        // Add panels
        mJoinPanel = new ConfigSectionPanel(
            "service.gui.conf.JOIN_HEADER");
        mSettingsPanel.add(mJoinPanel);
        mSettingsPanel.add(createInvitePanel());
        mMeetingPanel = new ConfigSectionPanel(
            "service.gui.conf.MEETING_HEADER");
        mSettingsPanel.add(mMeetingPanel);

        addCheckboxesToPanels();

        // Only show the Outlook plugin panel on Windows
        if (OSUtils.IS_WINDOWS && mConferenceService.isServiceEnabled())
        {
            // The Outlook section is added only on Windows, with the service enabled and a plugin
            // URL available at build time. The button reads the URL again when clicked.
            String pluginUrl = ConferenceServiceZoomImpl.getOutlookPluginUrl();

            if (pluginUrl != null)
            {
                mSettingsPanel.add(createOutlookPluginPanel());
            }
        }

        mSettingsPanel.add(createAdvancedSettingsPanel());

        return mSettingsPanel;
    }

    /**
     * Add the checkboxes to the join and meeting sections of the Zoom panel
     */
    private void addCheckboxesToPanels()
    {
        // Go through all of the meeting options and add them to the correct panels
        for(ZoomMeetingOption option : ZoomMeetingOption.values())
        {
            // Get the correct panel for this option.
            JPanel sectionPanel = getSectionPanel(option);

            // If we didn't find one, don't add it to either panel.
            if(null != sectionPanel)
            {
                // Add one checkbox
                JCheckBox checkBox = new SIPCommCheckBox(
                        sResources.getI18NString(option.getResource()),
                        option.getValue());

                // Each toggle is passed straight to the option together with the conference
                // service.
                checkBox.addActionListener((event) ->
                {
                    boolean value = ((JCheckBox)event.getSource()).isSelected();

                    sLog.info("Setting value of " + option + " to " + value);

                    option.setValue(mConferenceService, value);
                });

                sectionPanel.add(checkBox);
            }
        }
    }

    /**
     * Get the correct panel for this option
     * @return the section panel, or null if the option is shown in neither
     */
    private JPanel getSectionPanel(ZoomMeetingOption option)
    {
        // Options not listed here get no checkbox at all.
        switch (option)
        {
            // Join
            case CONNECT_AUDIO_ON_JOIN:
            case FULL_SCREEN_VIDEO:
            case MUTE_MIC_ON_JOIN:
            case DISABLE_VIDEO_ON_JOIN:
            case AUTO_COPY_URL:
                return mJoinPanel;

            // Meeting
            case FULL_SCREEN_SHARE:
            case FIT_TO_WINDOW:
            case HIDE_NON_VIDEO_PARTICIPANTS:
            case CONFIRM_ON_LEAVE:
            case DUAL_MONITOR_STREAMING:
                return mMeetingPanel;

            default:
                return null;
        }
    }

    /**
     * Build the invite panel.
     *
     * @return panel
     */
    private JPanel createInvitePanel()
    {
        boolean areAssistantsSupported = areAssistantsSupported();
        // Assistant support is read once per build. It sets both the header and whether the
        // assistants section is added, so the two always agree.
        String headerResource = areAssistantsSupported ?
         "service.gui.conf.INVITE_AND_SCHEDULING_HEADER" :
         "service.gui.conf.INVITE_HEADER";
        mInvitePanel = new ConfigSectionPanel(headerResource);

        JTextArea dialInPanel = createDialInText();

        if (null != dialInPanel)
        {
            mInvitePanel.add(dialInPanel);
        }

        JLabel selectLanguageLabel =
            new JLabel(sResources.getI18NString(
                "service.gui.conf.EMAIL_INVITATIONS"));

        JButton customiseEmailButton = new JButton();
        customiseEmailButton.setOpaque(false);
        customiseEmailButton.setText(sResources.getI18NString(
            "service.gui.conf.CUSTOMISE_EMAIL"));
        customiseEmailButton.addActionListener((event) ->
        {
            CustomizeEmailDialog dialog = new CustomizeEmailDialog();
        });
        mLanguageComboBox = new LocaleSelectorComboBox(
            sResources.getAvailableLocales());
        // Keeps the combo box at least COMBOBOX_WIDTH wide, a value already scaled for the
        // display.
        mLanguageComboBox.setMinimumSize(new Dimension(COMBOBOX_WIDTH,
                mLanguageComboBox.getPreferredSize().height));

        // Put them all in a panel and align that.
        JPanel languageComboPanel = new TransparentPanel();
        languageComboPanel.setOpaque(false);
        languageComboPanel.add(selectLanguageLabel);
        languageComboPanel.add(customiseEmailButton);
        languageComboPanel.add(mLanguageComboBox);
        JPanel emailPanel = new JPanel(new BorderLayout());
        emailPanel.setOpaque(false);
        emailPanel.add(languageComboPanel, BorderLayout.BEFORE_LINE_BEGINS);
        mInvitePanel.add(emailPanel);
        JTextArea hintPanel =
        createHintPanel("service.gui.conf.CUSTOM_LANGUAGE_INFO");
        mInvitePanel.add(hintPanel);

        if (areAssistantsSupported)
        {
            mInvitePanel.add(createAssistantsPanel());
        }

        return mInvitePanel;
    }

    /**
     * Determines whether meeting assistants are supported by the current
     * conferencing service plan or not.
     *
     * @return true if assistants are supported; false, otherwise
     */
    private boolean areAssistantsSupported()
    {
        return mAssistantHelper.areAssistantsSupported();
    }

    /**
     * Builds the panel from which to manage meeting assistants.
     *
     * @return panel
     */
    private JPanel createAssistantsPanel()
    {
        JPanel assistantsPanel = new TransparentPanel();
        assistantsPanel.setLayout(new BorderLayout());

        JPanel labelContainer = new TransparentPanel();
        String assistantsListTitle =
            sResources.getI18NString("service.gui.conf.ASSISTANTS_LIST_TITLE");
        labelContainer.add(new JLabel(assistantsListTitle));
        assistantsPanel.add(labelContainer, BorderLayout.BEFORE_LINE_BEGINS);

        mAssistantsListPanel
             .setLayout(new FlowLayout(FlowLayout.LEADING,
                                       ASSISTANTS_LIST_SPACING,
                                       ASSISTANTS_LIST_SPACING));
        // Entry sizes and the row count depend on the list panel's width, which is 0 until the
        // panel is first laid out, so the first fetch waits for the first resize. The listener
        // removes itself so later resizes do not fetch again.
        mAssistantsListPanel.addComponentListener(new ComponentAdapter()
        {
            // Refresh the list once the panel has first been sized
            @Override
            public void componentResized(ComponentEvent e)
            {
                getAssistantsList();
                mAssistantsListPanel.removeComponentListener(this);
            }
        });

        JScrollPane scrollPane = new JScrollPane(mAssistantsListPanel);
        scrollPane.setPreferredSize(new ScaledDimension(350, 50));
        scrollPane
             .setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane
             .setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        // The default scroll increment is like a snail-paced; so let's go
        // faster
        scrollPane.getVerticalScrollBar().setUnitIncrement(12);

        scrollPane.setOpaque(false);
        scrollPane.setForeground(Color.WHITE);
        Border emptyBorder =
            BorderFactory.createEmptyBorder(ASSISTANTS_LIST_SPACING,
                                            ASSISTANTS_LIST_SPACING,
                                            ASSISTANTS_LIST_SPACING,
                                            ASSISTANTS_LIST_SPACING);
        Border compoundBorder =
            BorderFactory.createCompoundBorder(emptyBorder, scrollPane.getBorder());
        scrollPane.setBorder(compoundBorder);
        assistantsPanel.add(scrollPane, BorderLayout.CENTER);

        JPanel addAssistantButtonContainer = new TransparentPanel();
        addAssistantButtonContainer.add(createAddAssistantButton());
        assistantsPanel.add(addAssistantButtonContainer, BorderLayout.AFTER_LINE_ENDS);

        JTextArea helpText =
            createHintPanel("service.gui.conf.ASSISTANTS_HELP_TEXT");
        assistantsPanel.add(helpText, BorderLayout.PAGE_END);

        return assistantsPanel;
    }

    /**
     * Enables or disables all the assistant action buttons (add and remove)
     *
     * @param enabled whether or not the buttons should be enabled
     */
    private void setAssistantsEnabledness(boolean enabled)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> setAssistantsEnabledness(enabled));
            return;
        }

        mAssistantButtonsEnabled = enabled;

        // The direct children of the list panel are the assistant entry panels. Their overridden
        // setEnabled carries the state on to each remove button.
        Arrays
             .stream(mAssistantsListPanel.getComponents())
             .forEach(component -> component.setEnabled(enabled));

        mAddAssistantButton.setEnabled(enabled);
    }

    /**
     * Returns a button from which to add a meeting assistant.
     *
     * @return a button from which to add a meeting assistant.
     */
    private JButton createAddAssistantButton()
    {
        mAddAssistantButton.setText(ADD_ASSISTANT_BUTTON_TEXT);
        mAddAssistantButton.setOpaque(false);
        if (mAddAssistantButton.getActionListeners().length == 0)
        {
            mAddAssistantButton.addActionListener((e) -> createAndShowAssistantSelectDialog());
        }

        return mAddAssistantButton;
    }

    /**
     * Creates the dialog from which to select a contact to add as an assistant and shows it.
     */
    private void createAndShowAssistantSelectDialog()
    {
        Window parentWindow = SwingUtilities.getWindowAncestor(this);
        Consumer<UIContact> addAssistantContactConsumer = uiContact ->
        {
            // Buttons stay disabled until the add finishes. On success the refreshed list
            // re-enables them; on failure the error handler does.
            setAssistantsEnabledness(false);
            mAssistantHelper
                 .addAssistant(uiContact,
                               this::updateAssistantListAndEnableButtons,
                               this::handleAddAssistantError);
        };
        sUiService.createContactWithNumberSelectDialog(parentWindow,
                                                       ADD_ASSISTANT_BUTTON_TEXT,
                                                       addAssistantContactConsumer)
                  .setVisible(true);
    }

    /**
     * Gets the meeting assistants list from the API and call the callback function to
     * update the UI.
     */
    private void getAssistantsList()
    {
        mAssistantHelper.getAssistants(this::updateAssistantsList,
                                       (error) -> sLog.error("Failed to get assistants list: " +
                                                             error));
    }

    /**
     * Updates the meeting assistants list UI with the given set of assistants.
     *
     * @param affiliatedMembers a map of assistant numbers -> display names
     */
    private void updateAssistantsList(Map<String, String> affiliatedMembers)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> updateAssistantsList(affiliatedMembers));
            return;
        }

        sLog.debug("Updating assistants list UI with " + affiliatedMembers.size() +
                   " entries");

        mAssistantsListPanel.removeAll();

        // First we determine the number of rows we will need
        int width = mAssistantsListPanel.getWidth();
        int height = ASSISTANTS_LIST_SPACING;
        int widthRemaining = 0;

        // Height adds one entry height plus one spacing for each row, on top of the first spacing.
        // With an empty map nothing is added, and the preferred height is a single spacing.
        for (Map.Entry<String, String> entry : affiliatedMembers.entrySet())
        {
            JPanel assistantPanel =
                createAssistantPanel(entry.getKey(), entry.getValue());
            mAssistantsListPanel.add(assistantPanel);

            // A new row starts whenever the next entry is wider than the space left.
            // widthRemaining starts at 0, so the first entry always opens a row. For example, take
            // a list width of 300, spacing 5 and entries 120, 150 and 100 wide. The first opens a
            // row, leaving 290 - 120 = 170. The second fits, leaving 20. The third opens a second
            // row.
            if (assistantPanel.getPreferredSize().getWidth() > widthRemaining)
            {
                height += assistantPanel.getPreferredSize().getHeight();
                height += ASSISTANTS_LIST_SPACING;
                widthRemaining = width - (2 * ASSISTANTS_LIST_SPACING);
            }

            widthRemaining -= assistantPanel.getPreferredSize().getWidth();
        }

        // The preferred height is set explicitly so that the scroll pane, which never scrolls
        // horizontally, knows how far to scroll vertically. The width is the panel's current
        // width, so the result only holds once the panel has been laid out.
        mAssistantsListPanel.setPreferredSize(new Dimension(width, height));

        mAssistantsListPanel.revalidate();
        mAssistantsListPanel.repaint();

        // Keep the buttons disabled if flag is set
        setAssistantsEnabledness(mAssistantButtonsEnabled);
    }

    /**
     * Updates the assistant list UI and enables all the assistant-related
     * buttons.
     *
     * @param assistants a map of assistant numbers -> display names
     */
    private void updateAssistantListAndEnableButtons(Map<String, String> assistants)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> updateAssistantListAndEnableButtons(assistants));
            return;
        }

        sLog.debug("Received updated assistant list, enabling buttons");
        // The flag is set before the list is rebuilt so that the rebuild's last step enables every
        // button, including the remove buttons of the new entries.
        mAssistantButtonsEnabled = true;
        updateAssistantsList(assistants);
    }

    /**
     * Creates a panel which represents a meeting assistant.
     * The panel contains the assistant's name and an option to remove him
     * or her from the list of meeting assistants.
     *
     * @param number the assistant's number
     * @param displayName the assistant's display name
     *
     * @return the assistant panel
     */
    private JPanel createAssistantPanel(String number, String displayName)
    {
        JPanel assistantPanel;
        JButton removeAssistantButton = createRemoveAssistantButton(number,
                                                                    displayName);

        // Override the enabledness so we can adjust the remove button too
        assistantPanel = new TransparentPanel()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void setEnabled(boolean enabled)
            {
                super.setEnabled(enabled);
                removeAssistantButton.setEnabled(enabled);
            }
        };
        assistantPanel.setOpaque(false);

        BoxLayout boxLayout = new BoxLayout(assistantPanel,
            BoxLayout.LINE_AXIS);
        assistantPanel.setLayout(boxLayout);
        JLabel assistantTextLabel = new JLabel(displayName);
        assistantPanel.add(assistantTextLabel);
        assistantPanel.add(Box.createHorizontalStrut(ASSISTANTS_LIST_SPACING));
        assistantPanel.add(removeAssistantButton);

        // The list width may not accommodate both the name and the remove button, so we instead
        // calculate the preferred length we allow the text to occupy.
        int removeButtonWidth = (int)Math.ceil(removeAssistantButton.getPreferredSize().getWidth());
        // The three spacings cover the FlowLayout gaps on either side of the entry and the strut
        // between label and button. For example, a list width of 300, spacing 5 and a button 40
        // wide leave 300 - 15 - 40 = 245 for the name. A wider name is cut to 245.
        int maximumWidth =
            mAssistantsListPanel.getWidth() -
            (3 * ASSISTANTS_LIST_SPACING) - removeButtonWidth;

        if (assistantTextLabel.getPreferredSize().getWidth() > maximumWidth)
        {
            int height = (int)assistantTextLabel.getPreferredSize().getHeight();
            assistantTextLabel.setPreferredSize(new Dimension(maximumWidth,
                                                              height));
        }


        return assistantPanel;
    }

    /**
     * Creates a remove button which will trigger the remove assistant flow.
     * Displays a confirmation dialog to avoid removing errors
     *
     * @param number the number of the assistant to be removed
     * @param displayName the display name of the assistant to be removed
     *
     * @return the remove button
     */
    private JButton createRemoveAssistantButton(String number, String displayName)
    {
        JButton removeButton =
            new SIPCommButton("service.gui.conf.WEB_COLLAB_REMOVE_ASSISTANT");
        removeButton.addActionListener(e ->
        {
            SIPCommConfirmDialog confirmDialog =
                createRemoveAssistantConfirmationDialog(displayName);

            if (confirmDialog.showDialog())
            {
                // Same rule as adding: the buttons stay disabled until the call ends. Success
                // re-enables them through the list refresh, failure through the error handler.
                setAssistantsEnabledness(false);
                mAssistantHelper.removeAssistant(number,
                                                 this::updateAssistantListAndEnableButtons,
                                                 this::handleRemoveAssistantError);
            }
        });

        return removeButton;
    }

    /**
     * Creates a confirmation dialog to confirm a remove assistant operation.
     *
     * @param name the name of the assistant to be removed
     *
     * @return the confirmation dialog
     */
    private SIPCommConfirmDialog createRemoveAssistantConfirmationDialog(String name)
    {
        return new SIPCommConfirmDialog(SwingUtilities.getWindowAncestor(this),
                                         "service.gui.conf.REMOVE_ASSISTANT_CONFIRMATION_DIALOG_TITLE",
                                         null,
                                         "service.gui.conf.REMOVE_ASSISTANT_CONFIRMATION_DIALOG_REMOVE_BUTTON",
                                         "service.gui.CANCEL")
        {
            private static final long serialVersionUID = 1L;

            protected String getMessageString()
            {
                return sResources.getI18NString("service.gui.conf.REMOVE_ASSISTANT_CONFIRMATION_DIALOG_TEXT",
                                                new String[] { name });
            }
        };
    }

    /**
     * Gets triggered when an attempt to asynchronously add a given meeting assistant to the
     * Zoom conference service fails.
     *
     * @param error the reason for the error
     */
    private void handleAddAssistantError(ZoomAssistantHelper.AssistantError error)
    {
        sLog.info("Failed to add assistant: " + error);

        String messageResId = error.getMessageResourceID();

        // Buttons are re-enabled before the dialog is shown, so the dialog's retry action, which
        // opens the contact picker again, starts from a usable state.
        setAssistantsEnabledness(true);

        // Create the error dialog
        FailedToAddAssistantDialog errorDialog =
            new FailedToAddAssistantDialog(sResources.getI18NString(messageResId),
                                           (SIPCommDialog)sUiService.getConfigurationContainer(),
                                           (event) -> createAndShowAssistantSelectDialog());
        // Modal, so the user must close it before going on with the configuration window.
        errorDialog.setModal(true);
        showAssistantErrorDialog(errorDialog);
    }

    /**
     * Gets executed when an attempt to asynchronously remove a given assistant from the given Zoom
     * conference service plan fails.
     *
     * @param error the reason for the error
     */
    private void handleRemoveAssistantError(ZoomAssistantHelper.AssistantError error)
    {
        sLog.info("Failed to remove assistant: " + error);

        String messageResId = error.getMessageResourceID();

        setAssistantsEnabledness(true);

        // Create the error dialog
        ErrorDialog errorDialog =
            new ErrorDialog(sResources.getI18NString("service.gui.conf.REMOVE_ASSISTANT_ERROR_TITLE"),
                            sResources.getI18NString(messageResId),
                            (SIPCommDialog)sUiService.getConfigurationContainer());
        errorDialog.setModal(true);
        showAssistantErrorDialog(errorDialog);
    }

    /**
     * Shows the given ErrorDialog, unless an assistant error dialog is
     * already being shown.
     *
     * @param errorDialog the errorDialog to be shown
     */
    private void showAssistantErrorDialog(ErrorDialog errorDialog)
    {
        boolean showDialog = false;
        // The check and the set happen under one lock, so two failures reported together cannot
        // both open a dialog. An error that arrives while a dialog is open is dropped, not queued.
        synchronized (this)
        {
            // Only show the dialog if there is not already one visible
            if (!mShowingFailedToModifyAssistantsDialog)
            {
                mShowingFailedToModifyAssistantsDialog = true;
                showDialog = true;
            }
        }
        if (showDialog)
        {
            // Show the dialog and reset the flag once it's closed
            errorDialog.showDialog();
            // The flag is cleared only after showDialog returns, so a later error can show its
            // dialog once this one is closed.
            synchronized (this)
            {
                mShowingFailedToModifyAssistantsDialog = false;
            }
        }
    }

    /**
     * Creates the text area from which we display the dial in numbers.
     * If the numbers are specified in the configuration we construct a text area with those,
     * otherwise return null.
     * @return panel
     */
    private JTextArea createDialInText()
    {
        JTextArea dialInLabel;
        ArrayList<String> params = getDialInInfo();

        // Zero configured numbers means no dial-in text. The count picks the message resource,
        // suffix _1 or _2, which takes that many parameters.
        if (params.size() == 0 || params.size() > 2)
        {
            dialInLabel = null;
        }
        else
        {
            String paragraph = sResources.getI18NString(
                "service.gui.conf.DIAL_IN_NUMBERS_MESSAGE_" + params.size(),
                params.size() == 1 ?
                    new String[]{params.get(0)} :
                    new String[]{params.get(0), params.get(1)});

            dialInLabel = new JTextArea(paragraph);
            dialInLabel.setOpaque(false);
            dialInLabel.setEditable(false);
            dialInLabel.setCursor(null);
            dialInLabel.setFocusable(false);
            dialInLabel.setLineWrap(true);
            dialInLabel.setWrapStyleWord(true);
            dialInLabel.setBorder(ScaleUtils.createEmptyBorder(6, 4, 0, 0));

            // We are getting odd sizes returned by getPreferredSize(), so
            // work out the number of rows from the text width instead.
            int textWidth = dialInLabel.
                getFontMetrics(dialInLabel.getFont()).
                    stringWidth(paragraph);
            // The row count is the text width divided by 90% of MAXIMUM_WIDTH, rounded up. For
            // example, with MAXIMUM_WIDTH 500 and text 900 wide, 900 / 450 gives 2 rows. The
            // height then becomes 2 times the current preferred height.
            int rows = (int)Math.ceil(textWidth /
                (0.9 * (float)MAXIMUM_WIDTH));
            dialInLabel.setPreferredSize(new Dimension(MAXIMUM_WIDTH,
                rows * (int)dialInLabel.getPreferredSize().getHeight()));
        }

        return dialInLabel;
    }

    /**
     * Returns the dial in number to be displayed
     * in the dial in number section
     *
     * @return the dial in number to be displayed
     * in the dial in number section
     */
    private ArrayList<String> getDialInInfo()
    {
        ArrayList<String> dialInInfo = new ArrayList<String>();

        // We enforce a strict order of DIAL_IN_INFO_1 or DIAL_IN_INFO_2.
        // You could supply one or both - either will be used.
        String dialInInfo1 = sConfigService.global().
            getString("plugin.conference.accessionmeeting.DIAL_IN_INFO_1");

        // If only DIAL_IN_INFO_2 is set, it becomes the first and only entry, so the single-number
        // message is used. The list never holds more than two entries.
        if (null != dialInInfo1)
        {
            dialInInfo.add(dialInInfo1);
        }

        String dialInInfo2 = sConfigService.global().
            getString("plugin.conference.accessionmeeting.DIAL_IN_INFO_2");

        if (null != dialInInfo2)
        {
            dialInInfo.add(dialInInfo2);
        }

        return dialInInfo;
    }

    /**
     * Build the install panel.
     *
     * @return panel
     */
    private JPanel createInstallPanel()
    {
        // Only build the panel on demand
        if (null == mInstallPanel)
        {
            // The install panel is built once and kept, so if the client is later uninstalled the
            // same instance is shown again.
            JLabel logoLabel;
            logoLabel = ConferenceServiceZoomImpl.INSTALL_LOGO.addToLabel(
                new JLabel());
            logoLabel.setHorizontalAlignment(SwingConstants.CENTER);

            String appName = sConfigService.global().getString(
                "plugin.conference.accessionmeeting.APPLICATION_NAME");
            String blurb = sResources.getI18NString(
                "plugin.conference.INSTALLER_BLURB", new String[]{appName});

            JTextArea text = new JTextArea(blurb);
            text.setOpaque(false);
            text.setEditable(false);
            text.setCursor(null);
            text.setFocusable(false);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setAlignmentY(0.5f);
            JPanel textPanel = new TransparentPanel(new BorderLayout());
            textPanel.add(text, BorderLayout.CENTER);
            textPanel.setBorder(ScaleUtils.createEmptyBorder(0, 30, 0, 30));

            String install = sResources.getI18NString(
                "plugin.conference.INSTALL_ACCEPT");
            SIPCommBasicTextButton okButton = new
                SIPCommBasicTextButton(install);
            okButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    sLog.info("Installing Zoom client.");
                    mConferenceService
                        .withInstalledClient(new ConferenceClientInstalledCallback()
                    {
                        @Override
                        public void onConferenceClientInstalled(
                            ConferenceClientNotInstalledCallback callback)
                        {
                            // Once the install completes, the panel refreshes, which swaps the
                            // install panel for the settings panel.
                            onRefresh();
                        }
                    });
                    // The configuration window is hidden as soon as the install is requested,
                    // without waiting for it to finish.
                    sUiService.getConfigurationContainer().setVisible(false);
                }
            });

            JPanel buttonPanel = new TransparentPanel(new FlowLayout());
            buttonPanel.add(okButton);

            mInstallPanel = new TransparentPanel(new BorderLayout());
            mInstallPanel.add(logoLabel, BorderLayout.PAGE_START);
            mInstallPanel.add(textPanel, BorderLayout.CENTER);
            mInstallPanel.add(buttonPanel, BorderLayout.PAGE_END);
            mInstallPanel.setPreferredSize(new ScaledDimension(450, 360));
        }

        return mInstallPanel;
    }

    /**
     * Create the panel with the info and download button for the plugin for
     * Microsoft OutLook.
     *
     * @return the Outlook plugin panel
     */
    private JPanel createOutlookPluginPanel()
    {
        JButton downloadButton = new JButton();
        String installPluginButtonText =
            sResources.getI18NString("service.gui.conf.PLUGIN_BUTTON");
        downloadButton.setText(installPluginButtonText);
        downloadButton.setOpaque(false);
        downloadButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Open the URL for MS Outlook Plugin
                sLog.info("Opening URL for Zoom Outlook Plugin.");

                String url = ConferenceServiceZoomImpl.getOutlookPluginUrl();

                ConferenceActivator.getBrowserService().openURL(url);
                sUiService.getConfigurationContainer().setVisible(false);
            }
        });

        JPanel buttonPanel = new TransparentPanel(new BorderLayout());
        buttonPanel.add(downloadButton, BorderLayout.BEFORE_LINE_BEGINS);

        JTextArea pluginDescriptionLabel =
            new JTextArea(sResources.getI18NString("service.gui.conf.PLUGIN_DESCRIPTION"));
        pluginDescriptionLabel.setOpaque(false);
        pluginDescriptionLabel.setEditable(false);
        pluginDescriptionLabel.setCursor(null);
        pluginDescriptionLabel.setFocusable(false);
        pluginDescriptionLabel.setBorder(ScaleUtils.createEmptyBorder(6, 4, 0, 0));
        JTextArea outlookVersionLabel =
            createHintPanel("service.gui.conf.PLUGIN_COMPATIBILITY");

        mOutlookPluginPanel =
            new ConfigSectionPanel("service.gui.conf.PLUGIN_HEADER");
        mOutlookPluginPanel.add(pluginDescriptionLabel);
        mOutlookPluginPanel.add(buttonPanel);
        mOutlookPluginPanel.add(outlookVersionLabel);
        return mOutlookPluginPanel;
    }

    /**
     * Create panel with a button offering advanced settings options, e.g. to
     * configure email templates.
     */
    private JPanel createAdvancedSettingsPanel()
    {
        mAdvancedSettingsPanel = new ConfigSectionPanel(null);

        mAdvancedSettingsButton =
            new JButton(sResources.getI18NString("service.gui.conf.ADVANCED_SETTINGS"));
        mAdvancedSettingsButton.setOpaque(false);
        // Starts disabled. onRefresh enables it only when the subscriber check reports true.
        mAdvancedSettingsButton.setEnabled(false);
        mAdvancedSettingsButton.addActionListener((event) ->
        {
            mConferenceService.showAdvancedSettings();
        });

        JPanel adSettingsBtnPanel = new TransparentPanel(new BorderLayout());
        adSettingsBtnPanel.add(mAdvancedSettingsButton,
            BorderLayout.BEFORE_LINE_BEGINS);
        mAdvancedSettingsPanel.add(adSettingsBtnPanel);

        // The advanced section starts from the cached subscriber state, so it is already shown or
        // hidden before the check in onRefresh answers.
        mSubscriberExists = sConfigService.
            user().getBoolean("net.java.dalvinix.communicator.plugin.conference.ZOOM_SUBSCRIBER_EXISTS",
                              false);
        mAdvancedSettingsPanel.setVisible(mSubscriberExists);

        return mAdvancedSettingsPanel;
    }
}
