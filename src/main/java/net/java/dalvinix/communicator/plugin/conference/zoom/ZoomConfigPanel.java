/*
 * Builds the meeting client's page in the options window, showing either a cached install prompt
 * or, once the conference service reports the client installed, a freshly built settings view.
 * onRefresh decides which view to show. In the settings view it also updates the advanced settings
 * section from a stored subscriber flag and an asynchronous subscriber check, then reloads the
 * assistants list. Checkboxes map each meeting option to the join or meeting section and write
 * changes back through the option enum. Assistants are listed, added and removed through
 * ZoomAssistantHelper callbacks that are moved onto the Swing event thread, with the buttons
 * disabled while a change is in flight and at most one error dialog shown at a time.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import com.google.common.annotations.VisibleForTesting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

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

import net.java.dalvinix.communicator.plugin.conference.zoom.impls.CustomizeEmailDialog;
import net.java.dalvinix.communicator.plugin.conference.zoom.impls.LocaleSelectorComboBox;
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
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

class ZoomConfigPanel
    extends OptionListConfigurationPanel
{
    private static final long serialVersionUID = 1L;
    private static final Logger sLog = Logger.getLogger(ZoomConfigPanel.class);
    /**
     * Static services are read from the activator when the class loads.
     */
    private static final ResourceManagementService sResources = ZoomActivator.getResources();
    private static final ConfigurationService sConfigService = ZoomActivator.getConfigService();
    private static final UIService sUiService = ZoomActivator.getUIService();
    private final ConferenceServiceZoomImpl mConferenceService;
    /**
     * Minimum width of the language selector, scaled for display density.
     */
    private static final int COMBOBOX_WIDTH = ScaleUtils.scaleInt(300);
    /**
     * Gap used between assistant entries, around the list's scroll pane and between an entry's
     * label and its remove button; the width and height sums in updateAssistantsList and
     * createAssistantPanel rely on it being the same value everywhere.
     */
    private static final int ASSISTANTS_LIST_SPACING = ScaleUtils.scaleInt(5);
    private static final String ADD_ASSISTANT_BUTTON_TEXT = sResources.getI18NString("service.gui.conf.ADD_ASSISTANT_BUTTON");
    private JPanel mSettingsPanel;
    private JPanel mInstallPanel;
    private ConfigSectionPanel mJoinPanel;
    private ConfigSectionPanel mInvitePanel;
    private ConfigSectionPanel mMeetingPanel;
    private ConfigSectionPanel mOutlookPluginPanel;
    private ConfigSectionPanel mAdvancedSettingsPanel;
    private JButton mAdvancedSettingsButton;
    private JPanel mMainPanel;
    /**
     * Which view mMainPanel currently holds; it starts false so the install view is shown first,
     * and onRefresh swaps the view when the client is found.
     */
    private boolean mIsClientInstalled;
    /**
     * Last subscriber flag applied to the advanced settings section, so onRefresh only changes the
     * section's visibility when the stored value changes.
     */
    private boolean mSubscriberExists;
    private LocaleSelectorComboBox mLanguageComboBox;
    private final ZoomAssistantHelper mAssistantHelper = new ZoomAssistantHelper();
    /**
     * Created once per panel instance and reused each time the settings view is rebuilt, so
     * listeners added to it persist across rebuilds.
     */
    private JPanel mAssistantsListPanel = new TransparentPanel();
    /**
     * Also reused across rebuilds, which is why createAddAssistantButton adds its listener only
     * once.
     */
    private JButton mAddAssistantButton = new JButton();
    /**
     * Enabled state to reapply to freshly built assistant entries, since each list rebuild creates
     * new components that start enabled.
     */
    private boolean mAssistantButtonsEnabled = true;
    /**
     * Guarded by this object's lock; set while an assistant error dialog is open.
     */
    private boolean mShowingFailedToModifyAssistantsDialog = false;

    /**
     * Starts with the install view, then lets onRefresh replace it if the client is already
     * installed.
     */
    public ZoomConfigPanel(final ConferenceServiceZoomImpl conferenceService)
    {
        mConferenceService = conferenceService;
        mIsClientInstalled = false;
        mMainPanel = createInstallPanel();
        add(mMainPanel);
        onRefresh();
    }

    /**
     * Reposts itself onto the Swing event thread, since it adds and removes components. The main
     * view is rebuilt only when the installed state differs from mIsClientInstalled. The install
     * view is cached, while the settings view is built anew each time, so its section fields then
     * point at the new panels.
     */
    public void onRefresh()
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    onRefresh();
                }
            });
            return;
        }

	/**
         * If panel needs to be changed load the appropriate one. 
         */
        final Boolean isClientInstalled = mConferenceService.isConfAppInstalled();
	    // mIsClientInstalled is updated before the settings view is built because
	    // canUseFullMeetingFunction reads it while building.
	    if (mIsClientInstalled!=isClientInstalled)
        {
            mIsClientInstalled = isClientInstalled;
            remove(mMainPanel);
            mMainPanel = isClientInstalled ? createMeetingSettingsPanel() : createInstallPanel();
            add(mMainPanel);
        }

        if (mIsClientInstalled)
        {
            final boolean subscriberExists = sConfigService.user()
                    .getBoolean("net.java.dalvinix.communicator.plugin.conference.ZOOM_SUBSCRIBER_EXISTS", false);

            // The advanced section exists only if full meeting function was available when the
            // settings view was built.
            if(mAdvancedSettingsPanel != null)
            {
              // When the stored flag has changed, the button is disabled until the check below
              // reports back.
              if (mSubscriberExists != subscriberExists)
              {
                mSubscriberExists = subscriberExists;
                mAdvancedSettingsPanel.setVisible(mSubscriberExists);
                mAdvancedSettingsButton.setEnabled(false);
              }
              // The answer is stored for later refreshes and drives the button's enabled state
              // directly; the section's visibility only follows the stored value, so a changed
              // answer shows on the next refresh.
              mConferenceService.doesConferenceSubscriberExist(exists ->
              {
                sConfigService.user().setProperty("net.java.dalvinix.communicator.plugin.conference.ZOOM_SUBSCRIBER_EXISTS", exists);
                mAdvancedSettingsButton.setEnabled(exists);
              });
            }

            // Revalidates after a possible view swap so the container lays out the new content.
            revalidate();

            // If assistant feature is available, get the list of any existing assistants
            if (areAssistantsSupported())
            {
              getAssistantsList();
            }
        }
    }

    /**
     * Pushes any option changes the service is still holding when the user leaves this page.
     */
    public void onDeactivated()
    {
        sLog.info("Zoom config panel deactivated - sending pending config changes");
        mConferenceService.sendPendingConfigChanges();
    }

    /**
     * Sections appear in the order they are added. The join and meeting sections must exist before
     * addCheckboxesToPanels runs, because getSectionPanel hands out these fields; run earlier, it
     * would get null or the previous build's panels. The invite and advanced sections need full
     * meeting function, and the Outlook section also needs Windows and a configured plugin URL.
     */
    private JPanel createMeetingSettingsPanel()
    {
        mSettingsPanel = new TransparentPanel();

        BoxLayout boxLayout = new BoxLayout(mSettingsPanel, BoxLayout.Y_AXIS);
        mSettingsPanel.setLayout(boxLayout);

        mJoinPanel = new ConfigSectionPanel("service.gui.conf.JOIN_HEADER");
        mSettingsPanel.add(mJoinPanel);

        if (canUseFullMeetingFunction())
        {
            mSettingsPanel.add(createInvitePanel());
        }

        mMeetingPanel = new ConfigSectionPanel("service.gui.conf.MEETING_HEADER");
        mSettingsPanel.add(mMeetingPanel);

        addCheckboxesToPanels();

        if (OSUtils.IS_WINDOWS &&
                mConferenceService.isFullServiceEnabled() &&
                ConferenceServiceZoomImpl.getOutlookPluginUrl() != null)
        {
            mSettingsPanel.add(createOutlookPluginPanel());
        }

        if (canUseFullMeetingFunction())
        {
            mSettingsPanel.add(createAdvancedSettingsPanel());
        }

        return mSettingsPanel;
    }

    /**
     * True only when full service is enabled and the client is installed; each call logs the
     * decision.
     */
    @VisibleForTesting
    boolean canUseFullMeetingFunction()
    {
        final boolean enabled = mConferenceService.isFullServiceEnabled() &&
                mIsClientInstalled;
        sLog.info("Can use full Meeting function? " + enabled +
                (enabled ? " - showing" : " - hiding") +
                " scheduling and invites and advanced settings panels");
        return enabled;
    }

    /**
     * Options without a section in getSectionPanel get no checkbox. The box shows the stored value
     * XOR the option's inverted flag, and a click writes back the selection XOR the same flag: for
     * an inverted option with stored value true the box starts unchecked, and checking it stores
     * false.
     */
    private void addCheckboxesToPanels()
    {
        for (final ZoomMeetingOption option : ZoomMeetingOption.values())
        {
            final JPanel sectionPanel = getSectionPanel(option);
            if (sectionPanel != null)
            {
                final JCheckBox checkBox = new SIPCommCheckBox(
                        sResources.getI18NString(option.getResource()),
                        option.isInvertedInUI() ^ option.getValue());
                checkBox.setForeground(TEXT_COLOR);
                checkBox.addActionListener((event) ->
                {
                    boolean value = option.isInvertedInUI() ^
                            ((JCheckBox) event.getSource()).isSelected();
                    sLog.user(option + " set to " + value);
                    option.setValue(mConferenceService, value);
                });
                sectionPanel.add(checkBox);
            }
        }
    }

    /**
     * Options not listed here return null and are left out of the UI.
     */
    private JPanel getSectionPanel(final ZoomMeetingOption option)
    {
        switch (option)
        {
            case CONNECT_AUDIO_ON_JOIN:
            case FULL_SCREEN_VIDEO:
            case MUTE_MIC_ON_JOIN:
            case DISABLE_VIDEO_ON_JOIN:
            case AUTO_COPY_URL:
                return mJoinPanel;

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
     * Builds the invite section from top to bottom: optional dial-in text, a row with the
     * invitation label, the customise-email button and the language selector, a hint, and the
     * assistants block when assistants are supported. The header key also depends on assistant
     * support. Each call replaces mInvitePanel and mLanguageComboBox.
     */
    private JPanel createInvitePanel()
    {
      final boolean areAssistantsSupported = areAssistantsSupported();

      // Show 'Invite and Scheduling' section when assistants feature is enabled, 'Invite' otherwise
      final String headerResource = areAssistantsSupported ? "service.gui.conf.INVITE_AND_SCHEDULING_HEADER" : "service.gui.conf.INVITE_HEADER";

      mInvitePanel = new ConfigSectionPanel(headerResource);

      final JTextArea dialInPanel = createDialInText();
      if (dialInPanel!=null)
      {
          mInvitePanel.add(dialInPanel);
      }

      final JLabel selectLanguageLabel = new JLabel(
            sResources.getI18NString("service.gui.conf.EMAIL_INVITATIONS"));
      ScaleUtils.scaleFontAsDefault(selectLanguageLabel);
      selectLanguageLabel.setForeground(TEXT_COLOR);

      final JButton customiseEmailButton = new JButton();
      ScaleUtils.scaleFontAsDefault(customiseEmailButton);
      customiseEmailButton.setOpaque(false);
      customiseEmailButton.setText(
              sResources.getI18NString("service.gui.conf.CUSTOMISE_EMAIL"));
      customiseEmailButton.addActionListener((event) -> openCustomizeEmailDialog());

      mLanguageComboBox = new LocaleSelectorComboBox(sResources.getAvailableLocales());
      ScaleUtils.scaleFontAsDefault(mLanguageComboBox);
      // Only the minimum width is fixed; the height stays the combo box's preferred height.
      mLanguageComboBox.setMinimumSize(new Dimension(
              COMBOBOX_WIDTH,
              mLanguageComboBox.getPreferredSize().height));

      final JPanel languageComboPanel = new TransparentPanel();
      languageComboPanel.setOpaque(false);
      languageComboPanel.add(selectLanguageLabel);
      languageComboPanel.add(customiseEmailButton);
      languageComboPanel.add(mLanguageComboBox);
      final JPanel emailPanel = new JPanel(new BorderLayout());
      emailPanel.setOpaque(false);
      emailPanel.add(languageComboPanel, BorderLayout.LINE_START);
      mInvitePanel.add(emailPanel);

      JTextArea hintPanel = createHintPanel("service.gui.conf.CUSTOM_LANGUAGE_INFO");
	    mInvitePanel.add(hintPanel);

      if (areAssistantsSupported)
      {
          mInvitePanel.add(createAssistantsPanel());
      }

      return mInvitePanel;
    }

    /**
     * Logs the user action and creates a CustomizeEmailDialog; no reference to it is kept here.
     */
    private void openCustomizeEmailDialog()
    {
        sLog.user("Opened CustomizeEmailDialog");
        new CustomizeEmailDialog();
    }

    private boolean areAssistantsSupported()
    {
        return mAssistantHelper.areAssistantsSupported();
    }

    /**
     * Places the title at the leading edge, the scrolling list in the centre, the add button at
     * the trailing edge and help text below. The list panel is the shared mAssistantsListPanel,
     * which updateAssistantsList sizes from its own current width.
     */
    private JPanel createAssistantsPanel()
    {
      final JPanel assistantsPanel = new TransparentPanel();
      assistantsPanel.setLayout(new BorderLayout());

      final JPanel labelContainer = new TransparentPanel();
      final String assistantsListTitle = sResources.getI18NString("service.gui.conf.ASSISTANTS_LIST_TITLE");
      final JLabel assistantsListLabel = new JLabel(assistantsListTitle);
      assistantsListLabel.setForeground(TEXT_COLOR);
      ScaleUtils.scaleFontAsDefault(assistantsListLabel);
      labelContainer.add(assistantsListLabel);
      assistantsPanel.add(labelContainer, BorderLayout.LINE_START);

      // This panel contains the assistants list
      // We will give it a flow layout which will layout the components (assistant panels)
      // horizontally, wrapping automatically onto the next line as necessary
      mAssistantsListPanel.setLayout(new FlowLayout(FlowLayout.LEADING, ASSISTANTS_LIST_SPACING, ASSISTANTS_LIST_SPACING));


      // Before the first layout the list panel's width is 0, so a list built then sizes rows and
      // label limits against zero width. The first resize gives the panel a real width, and the
      // list is fetched once more so the entries are laid out against it.
      mAssistantsListPanel.addComponentListener(new ComponentAdapter()
      {
          @Override
          public void componentResized(final ComponentEvent e)
          {
              // Redraw the list on the first resize, then stop listening
              getAssistantsList();
              mAssistantsListPanel.removeComponentListener(this);
          }
      });

      // This panel is inside a scroll pane that wraps it when it overflows the allotted area
      final JScrollPane scrollPane = new JScrollPane(mAssistantsListPanel);
      ScaleUtils.scaleFontAsDefault(scrollPane);
      // Default size is 350 x 50
      scrollPane.setPreferredSize(new ScaledDimension(350, 50));
      scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      // With horizontal scrolling off, entries wrap into rows. Keeping the vertical bar always
      // shown means the viewport width does not change when the list grows past the visible
      // height.
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      scrollPane.getVerticalScrollBar().setUnitIncrement(12);
      scrollPane.setOpaque(false);
      scrollPane.setForeground(Color.WHITE);

      // Create some empty space around the scroll pane to space it from the other elements
      final Border emptyBorder = BorderFactory.createEmptyBorder(
              ASSISTANTS_LIST_SPACING,
              ASSISTANTS_LIST_SPACING,
              ASSISTANTS_LIST_SPACING,
              ASSISTANTS_LIST_SPACING);
      // Combine this spacing with the default border on the scroll pane, retaining both in the
      // border of the scroll pane
      final Border compoundBorder = BorderFactory.createCompoundBorder(emptyBorder, scrollPane.getBorder());
      scrollPane.setBorder(compoundBorder);
      assistantsPanel.add(scrollPane, BorderLayout.CENTER);

      // Create empty panel to contain the add assistant button
      final JPanel addAssistantButtonContainer = new TransparentPanel();
      addAssistantButtonContainer.add(createAddAssistantButton());
      assistantsPanel.add(addAssistantButtonContainer, BorderLayout.LINE_END);

      JTextArea helpText = createHintPanel("service.gui.conf.ASSISTANTS_HELP_TEXT");
      ScaleUtils.scaleFontAsDefault(helpText);
      assistantsPanel.add(helpText, BorderLayout.PAGE_END);

      return assistantsPanel;
    }

    /**
     * Can be reached from helper callbacks on any thread, so it reposts to the event thread. The
     * flag is stored so updateAssistantsList can reapply it to the entries it creates, and each
     * entry's setEnabled override passes the state on to its remove button.
     */
    private void setAssistantsEnabledness(final boolean enabled)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> setAssistantsEnabledness(enabled));
            return;
        }
        mAssistantButtonsEnabled = enabled;
        Arrays.stream(mAssistantsListPanel.getComponents()).forEach(component -> component.setEnabled(enabled));
        mAddAssistantButton.setEnabled(enabled);
    }

    /**
     * mAddAssistantButton is the same instance on every rebuild of the invite section, so the
     * listener is added only when none exists; otherwise each rebuild would add another, and one
     * click would open several dialogs.
     */
    private JButton createAddAssistantButton()
    {
        // Set font, opacity and text
        ScaleUtils.scaleFontAsDefault(mAddAssistantButton);
        mAddAssistantButton.setText(ADD_ASSISTANT_BUTTON_TEXT);
        mAddAssistantButton.setOpaque(false);

        // When pressed this calls a function that opens a dialog that lets them select a
        // contact and number
        if (mAddAssistantButton.getActionListeners().length == 0)
        {
            mAddAssistantButton.addActionListener((e) -> createAndShowAssistantSelectDialog());
        }

        return mAddAssistantButton;
    }

    /**
     * Once the user picks a contact, the buttons are disabled before the helper call so no second
     * change can start while it runs. Success rebuilds the list and re-enables the buttons;
     * failure goes to handleAddAssistantError.
     */
    private void createAndShowAssistantSelectDialog()
    {
        sUiService.createContactWithNumberSelectDialog(
            SwingUtilities.getWindowAncestor(this), ADD_ASSISTANT_BUTTON_TEXT, (contact) ->
        {
            setAssistantsEnabledness(false);
            mAssistantHelper.addAssistant(
                contact,
                this::updateAssistantListAndEnableButtons,
                this::handleAddAssistantError);
        }).setVisible(true);
    }

    /**
     * A failure is only logged, so the current list and button state stay as they are.
     */
    private void getAssistantsList()
    {
        mAssistantHelper.getAssistants(
            this::updateAssistantsList,
            (error) -> sLog.error("Failed to get assistants list: " + error));
    }

    /**
     * Rebuilds every entry from the map on the event thread and sets the list's preferred height
     * to the rows FlowLayout is expected to make. Starting widthRemaining at 0 forces the first
     * entry to open a row. With width 300, spacing 5 and three entries 100 wide and 20 high, the
     * first opens a row (height 5+20+5=30, remaining 295-105=190), the second fits (remaining 85)
     * and the third opens a second row (height 55). An empty map leaves the height at 5.
     */
    private void updateAssistantsList(final Map<String, String> assistantsMap)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> updateAssistantsList(assistantsMap));
            return;
        }

        sLog.debug("Updating assistants list UI with " + assistantsMap.size() + " entries");

        // clear old list
        mAssistantsListPanel.removeAll();

        // these variables are used to ensure that the assistants list panel is only made
        // big enough to hold its contents.
        final int width = mAssistantsListPanel.getWidth();
        int height = ASSISTANTS_LIST_SPACING;
        int widthRemaining = 0;

        // Loop through all entries in the assistants map, creating an assistant panel and
        // adding it to the assistant list panel.
        for (final Map.Entry<String, String> entry : assistantsMap.entrySet())
        {
            final JPanel assistantPanel = createAssistantPanel(entry.getKey(), entry.getValue());
            mAssistantsListPanel.add(assistantPanel);

            // If we need to wrap onto a new row, increment the variables required to
            // ensure the resized assistants list panel is big enough to contain the
            // assistants list.
            if (assistantPanel.getPreferredSize().getWidth() > widthRemaining)
            {
                // The compound assignment narrows the double sum back to int, dropping any
                // fraction.
                height += assistantPanel.getPreferredSize().getHeight() + ASSISTANTS_LIST_SPACING;
                // FlowLayout keeps an hgap at both edges and one between entries, but fits an
                // entry before the gap in front of it, so a row's first entry needs no gap. This
                // keeps the row breaks predicted here in step with the ones the layout makes.
                widthRemaining = width - ASSISTANTS_LIST_SPACING;
            }
            widthRemaining -= assistantPanel.getPreferredSize().getWidth() + ASSISTANTS_LIST_SPACING;
        }

        // Size the panel to fit its contents so the parent scroll pane matches them.
        mAssistantsListPanel.setPreferredSize(new Dimension(width, height));

        mAssistantsListPanel.revalidate();
        mAssistantsListPanel.repaint();

        // New entries start enabled, so the stored state is reapplied, which keeps the list
        // disabled while an add or remove is still running.
        setAssistantsEnabledness(mAssistantButtonsEnabled);

    }

    /**
     * The success path for both add and remove; the flag is set before rebuilding so the new
     * entries come up enabled.
     */
    private void updateAssistantListAndEnableButtons(final Map<String, String> assistantsMap)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(() -> updateAssistantListAndEnableButtons(assistantsMap));
            return;
        }

        sLog.debug("Received updated assistant list, enabling buttons");

        mAssistantButtonsEnabled = true;
        updateAssistantsList(assistantsMap);
    }

    /**
     * number is the key passed to removal, and displayName is only shown in the label.
     */
    private JPanel createAssistantPanel(final String number, final String displayName)
    {
        // To satisfy the setEnabled contract, we must pass this
        // into the decorator, so it also gets disabled when the
        // decorator object's setEnabled is called
        final JButton removeAssistantButton = createRemoveAssistantButton(number, displayName);

        // Create a transparent panel that will hold the assistant information
        // This panel has a horizontal layout, with a text info field and
        // remove button and paddings
        final JPanel assistantPanel = new TransparentPanel()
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
        assistantPanel.setLayout(new BoxLayout(assistantPanel, BoxLayout.LINE_AXIS));

        // Create the label showing the assistant's name
        final JLabel assistantTextLabel = new JLabel(displayName);
        assistantPanel.add(assistantTextLabel);
        // And add some spacing to separate it from the button
        final Component horizontalStrut = Box.createHorizontalStrut(ASSISTANTS_LIST_SPACING);
        assistantPanel.add(horizontalStrut);
        assistantPanel.add(removeAssistantButton);

        // This assistant panel should not be wider than the whole assistants list panel.
        // To ensure this we calculate the maximum allowed width and then enforce this by
        // limiting the label width if necessary.
        int removeButtonWidth = (int) Math.ceil(removeAssistantButton.getPreferredSize().getWidth());
        // For example, with a list width of 300, spacing 5 and a 20-pixel remove button, the label
        // may be at most 300-15-20=265 pixels wide. A longer name is given that preferred width,
        // so Swing clips the label text.
        final int maximumWidth = mAssistantsListPanel.getWidth() - (ASSISTANTS_LIST_SPACING * 3) - removeButtonWidth;

        if (assistantTextLabel.getPreferredSize().getWidth() > maximumWidth)
        {
            final int height = (int) assistantTextLabel.getPreferredSize().getHeight();
            assistantTextLabel.setPreferredSize(new Dimension(maximumWidth, height));
        }

        return assistantPanel;
    }

    /**
     * The remove starts only after the user confirms; the buttons are disabled first and
     * re-enabled by the success or the error path.
     */
    private JButton createRemoveAssistantButton(final String number, final String displayName)
    {
        final JButton removeButton = new SIPCommButton("service.gui.conf.WEB_COLLAB_REMOVE_ASSISTANT");

        removeButton.addActionListener((e) ->
        {
            // Show a confirmation dialog to the user
            final SIPCommConfirmDialog confirmDialog = createRemoveAssistantConfirmationDialog(displayName);
            if (confirmDialog.showDialog())
            {
                // They chose to remove - disable the buttons while we do this
                setAssistantsEnabledness(false);
                mAssistantHelper.removeAssistant(
                    number,
                    this::updateAssistantListAndEnableButtons,
                    this::handleRemoveAssistantError);
            }
        });

        return removeButton;
    }

    /**
     * Builds the confirmation dialog shown before removing an assistant.
     *
     * @param name the name of the assistant to remove
     * @return the confirmation dialog
     */
    private SIPCommConfirmDialog createRemoveAssistantConfirmationDialog(final String name)
    {
        return new SIPCommConfirmDialog(
            SwingUtilities.getWindowAncestor(this),
            "service.gui.conf.REMOVE_ASSISTANT_CONFIRMATION_DIALOG_TITLE",
            null,
            "service.gui.conf.REMOVE_ASSISTANT_CONFIRMATION_DIALOG_REMOVE_BUTTON",
            "service.gui.CANCEL")
        {
            private static final long serialVersionUID = 1L;

            // Fills the assistant's name into the localised message text.
            protected String getMessageString()
            {
                return sResources.getI18NString("service.gui.conf.REMOVE_ASSISTANT_CONFIRMATION_DIALOG_TEXT", new String[]{ name });
            }
        };
    }

    /**
     * Re-enables the buttons before showing the dialog. The dialog's action reopens the contact
     * picker, so the user can retry from it.
     */
    private void handleAddAssistantError(ZoomAssistantHelper.AssistantError error)
    {
        sLog.info("Failed to add assistant: " + error);
        String messageResId = error.getMessageResourceID();

        // Re-enable the buttons
        setAssistantsEnabledness(true);

        // Show an error dialog with the error message
        final FailedToAddAssistantDialog errorDialog =
            new FailedToAddAssistantDialog(
                sResources.getI18NString(messageResId),
                (SIPCommDialog) sUiService.getConfigurationContainer(),
                (evt) -> createAndShowAssistantSelectDialog());

        errorDialog.setModal(true);
        showAssistantErrorDialog(errorDialog);
    }

    /**
     * Unlike the add path, this offers no retry; it shows a plain error with a fixed title and the
     * error's own message.
     */
    private void handleRemoveAssistantError(ZoomAssistantHelper.AssistantError error)
    {
        sLog.info("Failed to remove assistant: " + error);
        String messageResId = error.getMessageResourceID();

        // Re-enable the buttons
        setAssistantsEnabledness(true);

        // Show an error dialog with the error message
        final ErrorDialog errorDialog =
            new ErrorDialog(
                sResources.getI18NString("service.gui.conf.REMOVE_ASSISTANT_ERROR_TITLE"),
                sResources.getI18NString(messageResId),
                (SIPCommDialog) sUiService.getConfigurationContainer());

        errorDialog.setModal(true);
        showAssistantErrorDialog(errorDialog);
    }

    /**
     * Show an error dialog, but make sure only one dialog instance is ever visible
     */
    private void showAssistantErrorDialog(final ErrorDialog errorDialog)
    {
        boolean showDialog = false;
        // Set showingDialog flag if it isn't already set
        synchronized (this)
        {
            if (!mShowingFailedToModifyAssistantsDialog)
            {
                mShowingFailedToModifyAssistantsDialog = true;
                showDialog = true;
            }
        }

        if (showDialog)
        {
            errorDialog.showDialog();

            synchronized (this)
            {
                mShowingFailedToModifyAssistantsDialog = false;
            }
        }
    }


    /**
     * Returns null, so no dial-in text is added, when no numbers or more than two are configured;
     * one or two numbers select the matching message. The preferred height is an estimated row
     * count times the area's preferred height. If MAXIMUM_WIDTH were 500, a paragraph 1000 pixels
     * wide would give ceil(1000/450)=3 rows, and dividing by 90% of the width leaves room for
     * lines that break short at word boundaries.
     */
    private JTextArea createDialInText()
    {
        final ArrayList<String> params = getDialInInfo();
        JTextArea dialInLabel;
        if (params.size()==0 || params.size()>2)
        {
            dialInLabel = null;
        }
        else if (params.size()==1)
        {
            final String paragraph = sResources.getI18NString(
                    "service.gui.conf.DIAL_IN_NUMBERS_MESSAGE_1", new String[]{
                            params.get(0)
                    });
            dialInLabel = new JTextArea(paragraph);
            ScaleUtils.scaleFontAsDefault(dialInLabel);
            dialInLabel.setOpaque(false);
            dialInLabel.setEditable(false);
            dialInLabel.setCursor(null);
            dialInLabel.setFocusable(false);
            dialInLabel.setLineWrap(true);
            dialInLabel.setWrapStyleWord(true);
            dialInLabel.setBorder(ScaleUtils.createEmptyBorder(6, 4, 0, 0));
            dialInLabel.setForeground(TEXT_COLOR);
            final int textWidth = dialInLabel.getFontMetrics(dialInLabel.getFont()).stringWidth(paragraph);
            // Estimate the number of rows the wrapped text needs.
            final int rows = (int)Math.ceil(textWidth/(0.9*(float)MAXIMUM_WIDTH));
            dialInLabel.setPreferredSize(new Dimension(MAXIMUM_WIDTH,
                    rows*(int)dialInLabel.getPreferredSize().getHeight()));
        }
        else
        {
            final String paragraph = sResources.getI18NString(
                    "service.gui.conf.DIAL_IN_NUMBERS_MESSAGE_2", new String[]{
                            params.get(0), params.get(1)
                    });
            dialInLabel = new JTextArea(paragraph);
            ScaleUtils.scaleFontAsDefault(dialInLabel);
            dialInLabel.setOpaque(false);
            dialInLabel.setEditable(false);
            dialInLabel.setCursor(null);
            dialInLabel.setFocusable(false);
            dialInLabel.setLineWrap(true);
            dialInLabel.setWrapStyleWord(true);
            dialInLabel.setBorder(ScaleUtils.createEmptyBorder(6, 4, 0, 0));
            dialInLabel.setForeground(TEXT_COLOR);
            final int textWidth = dialInLabel.getFontMetrics(dialInLabel.getFont()).stringWidth(paragraph);
            // Estimate the number of rows the wrapped text needs.
            final int rows = (int)Math.ceil(textWidth/(0.9*(float)MAXIMUM_WIDTH));
            dialInLabel.setPreferredSize(new Dimension(MAXIMUM_WIDTH,
                    rows*(int)dialInLabel.getPreferredSize().getHeight()));
        }
        return dialInLabel;
    }

    /**
     * Keeps the configured order and skips unset keys, so if only the second key is set it becomes
     * the single entry and the one-number message is used.
     */
    private ArrayList<String> getDialInInfo()
    {
        final ArrayList<String> dialInInfo = new ArrayList<>();
        final String dialInInfo1 = sConfigService.global().getString(
                "plugin.conference.accessionmeeting.DIAL_IN_INFO_1");
        if(dialInInfo1 != null)
        {
            dialInInfo.add(dialInInfo1);
        }

        final String dialInInfo2 = sConfigService.global().getString(
                "plugin.conference.accessionmeeting.DIAL_IN_INFO_2");
        if(dialInInfo2 != null)
        {
            dialInInfo.add(dialInInfo2);
        }

        return dialInInfo;
    }

    /**
     * Built once and cached, so returning to the install view reuses the same components. The
     * meeting name read from config is passed into the blurb as it is, even when unset.
     */
    private JPanel createInstallPanel()
    {
        if (mInstallPanel==null)
        {
            final JLabel logoLabel = ConferenceServiceZoomImpl.INSTALL_LOGO.addToLabel(new JLabel());
            logoLabel.setHorizontalAlignment(SwingConstants.CENTER);
            logoLabel.setForeground(TEXT_COLOR);

            String appName = sConfigService.global().getString(
                "plugin.conference.accessionmeeting.MEETING_NAME");

            String blurb = sResources.getI18NString("plugin.conference.INSTALLER_BLURB",
                new String[]{appName});

            final JTextArea text = new JTextArea(blurb);
            ScaleUtils.scaleFontAsDefault(text);
            text.setOpaque(false);
            text.setEditable(false);
            text.setCursor(null);
            text.setFocusable(false);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setAlignmentY(Component.CENTER_ALIGNMENT);
            text.setForeground(TEXT_COLOR);

            final JPanel textPanel = new TransparentPanel(new BorderLayout());
            textPanel.add(text, BorderLayout.CENTER);
            textPanel.setBorder(ScaleUtils.createEmptyBorder(0, 30, 0, 30));

            final String install = sResources.getI18NString("plugin.conference.INSTALL_ACCEPT");
            final SIPCommBasicTextButton okButton = new SIPCommBasicTextButton(install);
            // The click asks the service for an installed client and hides the options window
            // straight away without waiting. When the client reports installed, the callback's
            // onRefresh swaps this view for the settings view.
            okButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                {
                    sLog.user("Install Zoom client button clicked");
                    mConferenceService.withInstalledClient(new ConferenceClientInstalledCallback() {
                        @Override
                        public void onConferenceClientInstalled(ConferenceClientNotInstalledCallback fail)
                        {
                            onRefresh();
                        }
                    });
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
     * The plugin URL is read again at click time rather than captured here, and the options window
     * is hidden after the browser service is asked to open it.
     */
    private JPanel createOutlookPluginPanel()
    {
        final JButton downloadButton = new JButton();
        ScaleUtils.scaleFontAsDefault(downloadButton);
        String installPluginButtonText = sResources.getI18NString("service.gui.conf.PLUGIN_BUTTON");
        downloadButton.setText(installPluginButtonText);
        downloadButton.setOpaque(false);
        downloadButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                sLog.user("'Download Outlook Plugin' button clicked");
                final String url = ConferenceServiceZoomImpl.getOutlookPluginUrl();
                ZoomActivator.getBrowserService().openURL(url);
                sUiService.getConfigurationContainer().setVisible(false);
            }
        });

        final JPanel buttonPanel = new TransparentPanel(new BorderLayout());
        buttonPanel.add(downloadButton, BorderLayout.LINE_START);

        final JTextArea pluginDescriptionLabel = new JTextArea(sResources.getI18NString("service.gui.conf.PLUGIN_DESCRIPTION"));
        ScaleUtils.scaleFontAsDefault(pluginDescriptionLabel);
        pluginDescriptionLabel.setOpaque(false);
        pluginDescriptionLabel.setEditable(false);
        pluginDescriptionLabel.setCursor(null);
        pluginDescriptionLabel.setFocusable(false);
        pluginDescriptionLabel.setBorder(ScaleUtils.createEmptyBorder(6, 4, 0, 0));

        final JTextArea outlookVersionLabel = createHintPanel("service.gui.conf.PLUGIN_COMPATIBILITY");
        mOutlookPluginPanel = new ConfigSectionPanel("service.gui.conf.PLUGIN_HEADER");
        mOutlookPluginPanel.add(pluginDescriptionLabel);
        mOutlookPluginPanel.add(buttonPanel);
        mOutlookPluginPanel.add(outlookVersionLabel);

        return mOutlookPluginPanel;
    }

    /**
     * The button starts disabled and is enabled only by the subscriber check in onRefresh.
     * mSubscriberExists is seeded here from the same stored flag that sets the section's
     * visibility, so onRefresh toggles visibility only when that flag later changes.
     */
    private JPanel createAdvancedSettingsPanel()
    {
        mAdvancedSettingsPanel = new ConfigSectionPanel(null);
        mAdvancedSettingsButton = new JButton(sResources.getI18NString("service.gui.conf.ADVANCED_SETTINGS"));
        ScaleUtils.scaleFontAsDefault(mAdvancedSettingsButton);
        mAdvancedSettingsButton.setOpaque(false);
        mAdvancedSettingsButton.setEnabled(false);

        mAdvancedSettingsButton.addActionListener(event -> {
            sLog.user("Advanced settings button clicked");
            mConferenceService.showAdvancedSettings();});

        final JPanel adSettingsBtnPanel = new TransparentPanel(new BorderLayout());
        adSettingsBtnPanel.add(mAdvancedSettingsButton, BorderLayout.LINE_START);

        mAdvancedSettingsPanel.add(adSettingsBtnPanel);
        mSubscriberExists = sConfigService.user()
                .getBoolean("net.java.dalvinix.communicator.plugin.conference.ZOOM_SUBSCRIBER_EXISTS", false);
        mAdvancedSettingsPanel.setVisible(mSubscriberExists);
        return mAdvancedSettingsPanel;
    }
}
