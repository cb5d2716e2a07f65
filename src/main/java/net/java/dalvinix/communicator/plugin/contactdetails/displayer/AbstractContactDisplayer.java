package net.java.dalvinix.communicator.plugin.contactdetails.displayer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JRootPane;

import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsActivator;
import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsWindow;
import net.java.dalvinix.communicator.plugin.contactdetails.Resources;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetServerStoredContactInfo;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.FirstNameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.LastNameDetail;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.util.OSUtils;

/**
 * An abstract contact displayer which provides some of the common implementation details
 * for the main types of displayer.
 *
 */
public abstract class AbstractContactDisplayer implements ActionListener
{
    /**
     * A string for the label for the display name field.
     */
    static final String DISPLAY_NAME_LABEL = Resources.getString("plugin.contactdetails.editlabel.DISPLAY_NAME");

    /**
     * A string for the label for the nickname field.
     */
    static final String NICKNAME_LABEL = Resources.getString("plugin.contactdetails.editlabel.NICKNAME");

    /**
     * A string for the label for the job title field.
     */
    static final String JOB_TITLE_LABEL = Resources.getString("plugin.contactdetails.editlabel.JOB_TITLE");

    /**
     * A string for the label for the organisation field.
     */
    static final String ORG_LABEL = Resources.getString("plugin.contactdetails.editlabel.ORGANISATION");

    /**
     * A string for the label for address fields.
     */
    static final String ADDRESS_LABEL = Resources.getString("plugin.contactdetails.editlabel.ADDRESS");

    /**
     * A string for the label for phone number fields.
     */
    static final String PHONE_NUMBER_LABEL = Resources.getString("plugin.contactdetails.editlabel.PHONE_NUMBER");

    /**
     * A string for the detail combo-box options for work.
     */
    static final String WORK_DETAIL_LABEL = Resources.getString("plugin.contactdetails.editlabeldetail.WORK");

    /**
     * A string for the detail combo-box options for home.
     */
    static final String HOME_DETAIL_LABEL = Resources.getString("plugin.contactdetails.editlabeldetail.HOME");

    /**
     * A string for the detail combo-box options for mobile.
     */
    static final String MOBILE_DETAIL_LABEL = Resources.getString("plugin.contactdetails.editlabeldetail.MOBILE");

    /**
     * A string for the detail combo-box options for another.
     */
    static final String OTHER_DETAIL_LABEL = Resources.getString("plugin.contactdetails.editlabeldetail.OTHER");

    /**
     * A string for the detail combo-box options for the
     * intercom/switchboard number from the global directory.
     */
    static final String INTERCOM_DETAIL_LABEL = Resources.getString("plugin.contactdetails.editlabeldetail.INTERCOM");

    /**
     * A string for the detail combo-box options for fax.
     */
    static final String FAX_DETAIL_LABEL = Resources.getString("plugin.contactdetails.editlabeldetail.FAX");

    /**
     * A string for the guidance for the first name field.
     */
    static final String FIRST_NAME_GUIDANCE = Resources.getString("plugin.contactdetails.guidance.FIRST_NAME");

    /**
     * A string for the guidance for the last name field.
     */
    static final String LAST_NAME_GUIDANCE = Resources.getString("plugin.contactdetails.guidance.LAST_NAME");

    /**
     * A string for the guidance for the nickname field.
     */
    static final String NICKNAME_GUIDANCE = Resources.getString("plugin.contactdetails.guidance.NICKNAME");

    /**
     * A string for the guidance for the job title field.
     */
    static final String JOB_TITLE_GUIDANCE = Resources.getString("plugin.contactdetails.guidance.JOB_TITLE");

    /**
     * A string for the guidance for the organisation field.
     */
    static final String ORG_GUIDANCE = Resources.getString("plugin.contactdetails.guidance.ORGANISATION");

    /**
     * A string for the guidance for phone numbers.
     */
    static final String PHONE_NUMBER_GUIDANCE = Resources.getString("plugin.contactdetails.guidance.PHONE_NUMBER");

    /**
     * A string for the guidance for email addresses.
     */
    static final String EMAIL_GUIDANCE = Resources.getString("plugin.contactdetails.guidance.EMAIL");

    /**
     * A string for the guidance for IM addresses.
     */
    static final String IM_GUIDANCE = Resources.getString("plugin.contactdetails.guidance.IM") +
                                      Resources.getString("service.gui.EXAMPLE_DOMAIN");

    /**
     * A string for the read-only label for work phone numbers.
     */
    static final String WORK_PHONE_READ_ONLY_LABEL = Resources.getString("plugin.contactdetails.readonlylabel.PHONE_WORK");

    /**
     * A string for the read-only label for mobile phone numbers.
     */
    static final String MOBILE_PHONE_READ_ONLY_LABEL = Resources.getString("plugin.contactdetails.readonlylabel.PHONE_MOBILE");

    /**
     * A string for the read-only label for home phone numbers.
     */
    static final String HOME_PHONE_READ_ONLY_LABEL = Resources.getString("plugin.contactdetails.readonlylabel.PHONE_HOME");

    /**
     * A string for the read-only label for another phone numbers.
     */
    static final String OTHER_PHONE_READ_ONLY_LABEL = Resources.getString("plugin.contactdetails.readonlylabel.PHONE_OTHER");

    /**
     * A string for the read-only label for the intercom/switchboard number from
     * the global directory.
     */
    static final String INTERCOM_PHONE_READ_ONLY_LABEL = Resources.getString("plugin.contactdetails.readonlylabel.PHONE_INTERCOM");

    /**
     * A string for the read-only label for fax numbers.
     */
    static final String FAX_PHONE_READ_ONLY_LABEL = Resources.getString("plugin.contactdetails.readonlylabel.PHONE_FAX");

    /**
     * A string for the read-only label for home addresses.
     */
    static final String HOME_ADDRESS_READ_ONLY_LABEL = Resources.getString("plugin.contactdetails.readonlylabel.ADDRESS_HOME");

    /**
     * A string for the label for the default email address for contacts.
     */
    static final String EMAIL_LABEL = Resources.getString("plugin.contactdetails.EMAIL");

    /**
     * A string for the label for the default instant messaging address for contacts.
     */
    static final String IM_LABEL = Resources.getString("plugin.contactdetails.IM");

    /**
     * A string to use instead of an instant messaging address when none is supplied for a
     * contact.
     */
    static final String NO_IM_PROVIDER = Resources.getString("plugin.contactdetails.IM_PROVIDER_NONE");

    /**
     * A string for the label indicating a save is in progress on the backend.
     */
    static final String SYNCING_LABEL = Resources.getString("plugin.contactdetails.displayer.SAVING_CHANGES");

    /**
     * A string for the label indicating the field is not-editable..
     */
    static final String BG_NON_EDITABLE_LABEL = Resources.getString("plugin.contactdetails.displayer.NON_EDITABLE");

    /**
     * The key to retrieve the OK resource key.
     */
    static final String OK_KEY = "service.gui.OK";

    /**
     * The key to retrieve the Edit resource key.
     */
    static final String EDIT_KEY = "service.gui.EDIT";

    /**
     * The key to retrieve the SAVE resource key.
     */
    static final String SAVE_KEY = "service.gui.SAVE";

    /**
     * The key to retrieve the Cancel resource key.
     */
    static final String CANCEL_KEY = "service.gui.CANCEL";

    /**
     * The key to retrieve the ADD/CREATE resource key.
     */
    static final String ADD_KEY = "service.gui.ADD";

    /**
     * The name of the key to retrieve the path of the default photo.
     */
    static final String DEFAULT_PHOTO_KEY = "service.gui.DEFAULT_USER_PHOTO";

    /**
     * The key to retrieve the delete button resource key.
     */
    static final String DELETE_BTN_KEY = "service.gui.buttons.DELETE_BUTTON_SMALL";

    /**
     * The key to retrieve the rollover delete button resource key.
     */
    static final String DELETE_BTN_ROLLOVER_KEY = "service.gui.buttons.DELETE_BUTTON_SMALL_ROLLOVER";

    /**
     * The key to retrieve the pressed delete button resource key.
     */
    static final String DELETE_BTN_PRESSED_KEY = "service.gui.buttons.DELETE_BUTTON_SMALL_PRESSED";

    /**
     * The favourite icon.
     */
    static final BufferedImageFuture FAVOURITE_ICON = Resources.getImage("service.gui.FAVORITE_ICON");

    /**
     * The maximum length of a phone number.
     */
    static final int MAX_PHONE_NUMBER_LENGTH = 32;

    /**
     * The number of pixels to use for padding buttons.
     */
    static final int PADDING = 7;

    /**
     * The number of pixels to use for the width for buttons.
     */
    static final int BUTTON_WIDTH_PIXELS = 60;

    /**
     * The color to use for details, including field labels, detail labels and icon labels in panels
     * and read-only editor components. A fixed dark grey is used on Mac.
     */
    protected static final Color CONTACT_DETAILS_COLOR;
    static
    {
        // This is evaluated once, when the class loads. On Mac the resource colour is never read.
        CONTACT_DETAILS_COLOR = OSUtils.IS_MAC
                                ? new Color(75, 75, 75)
                                : new Color(ContactDetailsActivator.getResources().getColor("service.gui.CONTACT_DETAILS_COLOR"));
    }

    /**
     * The color to use for foreground components of the buttons.
     */
    protected final static Color BUTTON_FOREGROUND_COLOR = Color.DARK_GRAY;

    /**
     * The horizontal insets for text labels and like components in the details panel.
     */
    static final int HORIZONTAL_INSET = 5;

    /**
     * The vertical insets for text labels and like components in the details panel.
     */
    static final int VERTICAL_INSET = 2;

    /**
     * The insets for all elements in the details panel.
     */
    static final Insets HORIZONTAL_INSETS = new Insets(0, HORIZONTAL_INSET, 0, HORIZONTAL_INSET);

    /**
     * The row number for the first name panel rows and similar.
     */
    static final int NAME_ROW_INDEX = 0;

    /**
     * The row number for the job title and organisation panel rows and similar.
     */
    static final int MAIN_DETAILS_ROW_INDEX = NAME_ROW_INDEX + 10;

    /**
     * The row number for the work address panel rows and similar.
     */
    static final int WORK_ADDRESS_ROW_INDEX = MAIN_DETAILS_ROW_INDEX + 10;

    /**
     * The row number for the home address panel rows and similar.
     */
    static final int HOME_ADDRESS_ROW_INDEX = WORK_ADDRESS_ROW_INDEX + 10;

    /**
     * The row number for the phone number panel rows and similar.
     */
    static final int PHONE_NUMBER_ROW_INDEX = HOME_ADDRESS_ROW_INDEX + 10;

    /**
     * The row number for the first email-address panel rows and similar.
     */
    static final int EMAIL1_ROW_INDEX = PHONE_NUMBER_ROW_INDEX + 10;

    /**
     * The row number for the second email-address panel rows and similar.
     */
    static final int EMAIL2_ROW_INDEX = EMAIL1_ROW_INDEX + 10;

    /**
     * The row number for the IM addresses panel rows and similar.
     */
    static final int IM_ROW_INDEX = EMAIL2_ROW_INDEX + 10;

    /**
     * The row number for the meeting panel rows and similar.
     */
    static final int MEETING_ROW_INDEX = IM_ROW_INDEX + 10;

    /**
     * The column number to use for left-column items, such as labels.
     */
    static final int LEFT_COLUMN = 0;

    /**
     * The column number to use for detail labels and read-only items, such as labels.
     */
    static final int READ_ONLY_CENTRE_COLUMN = LEFT_COLUMN + 1;

    /**
     * The column number to use for field content or text-box like items, such as labels.
     */
    static final int READ_ONLY_RIGHT_COLUMN = READ_ONLY_CENTRE_COLUMN + 1;

    /**
     * The column number to use for combo-box items.
     */
    static final int COMBOBOX_COLUMN = LEFT_COLUMN + 1;

    /**
     * The column number to use for items following a combo-box.
     */
    static final int POST_DROPDOWN_COLUMN = COMBOBOX_COLUMN + 1;

    /**
     * The column number to use for the last name field.
     */
    static final int LAST_NAME_COLUMN = POST_DROPDOWN_COLUMN + 1;

    /**
     * The column number to use for delete buttons.
     */
    static final int DELETE_BUTTON_COLUMN = LAST_NAME_COLUMN + 1;

    /**
     * The width of the photo field.
     */
    static final int PHOTO_WIDTH = 75;

    /**
     * The height of the photo field.
     */
    static final int PHOTO_HEIGHT = 75;

    /**
     * The contact details window for this window.
     */
    private final ContactDetailsWindow mDetailsWindow;

    /**
     * The IM buddy to display, if loaded.
     */
    protected final Contact mIMBuddy;

    /**
     * The personal contact to display, if loaded.
     */
    protected final Contact mPersonalContact;

    /**
     * The background contact, if loaded.
     */
    protected final Contact mBGContact;

    /**
     * The meta-contact to display.
     */
    protected final MetaContact mMetaContact;

    /**
     * The title for the contact details window. This will vary depending on the type of contact
     * shown.
     */
    private final String mTitle;

    /**
     * The label indicating a save (sync) process is under way.
     */
    private JLabel mSyncLabel;

    /**
     * The buttons at the bottom of the window.
     */
    protected JButton[] mButtons;

    /**
     * Provide an instance of {@link AbstractContactDisplayer}, depending on the type of contact.
     *
     * @param detailsWindow The details window containing the UI.
     * @param metaContact The meta-contact whose details are to be shown.
     * @param displayerType The type of displayer to create.
     * @return {@link AbstractContactDisplayer}.
     */
    public static AbstractContactDisplayer getInstance(ContactDetailsWindow detailsWindow,
                                                       MetaContact metaContact,
                                                       ContactDisplayerType displayerType)
    {
        // The displayer type alone decides which subclass is built.
        return displayerType.createDisplayer(detailsWindow, metaContact);
    }

    /**
     * Create the instance. Load the IM buddy, if one is available. Set the title of the main
     * window.
     *
     * @param detailsWindow The details window containing the UI.
     * @param metaContact The meta-contact whose details are to be shown.
     */
    protected AbstractContactDisplayer(ContactDetailsWindow detailsWindow,
                                       MetaContact metaContact)
    {
        mDetailsWindow = detailsWindow;
        // createTitle runs here, before mMetaContact and the three contacts below are assigned and
        // before any subclass field initialisers have run. Implementations must therefore build
        // the title without reading instance state, because any subclass field read at this point
        // is still null or zero.
        mTitle = createTitle();
        mMetaContact = metaContact;
        // With no meta-contact, all three contacts stay null, so the name and detail lookups in
        // this class return null.
        if (metaContact != null) {
            mIMBuddy = metaContact.getIMContact();
            mBGContact = metaContact.getBGContact();
            mPersonalContact = metaContact.getPersonalContact();
        } else {
            mIMBuddy = null;
            mBGContact = null;
            mPersonalContact = null;
        }
    }

    /**
     * Create the title for the main window depending on the type of contact being displayed.
     *
     * @return A string containing the title.
     */
    protected abstract String createTitle();

    public String getTitle()
    {
        return mTitle;
    }

    /**
     * Create the panel containing all the data fields for the contact.
     *
     * @return The contact data panel.
     */
    public TransparentPanel createDetailsPanel()
    {
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Only the first grid column, LEFT_COLUMN, gets a minimum width of 100 pixels whatever its
        // label text. The other columns size to their contents.
        gridBagLayout.columnWidths = new int[] {100};
        TransparentPanel detailsPanel = new TransparentPanel(gridBagLayout);
        int outerSpace = 2;
        // This adds a 2-pixel empty border on every side of the panel.
        detailsPanel.setBorder(BorderFactory.createEmptyBorder(outerSpace,
                                                               outerSpace,
                                                               outerSpace,
                                                               outerSpace));

        addFields(detailsPanel);

        detailsPanel.revalidate();
        detailsPanel.repaint();

        return detailsPanel;
    }

    /**
     * Add the fields to the panel.
     *
     * @param detailsPanel The panel to which to add the fields.
     */
    private void addFields(TransparentPanel detailsPanel)
    {
        addName(detailsPanel);

        addMainDetails(detailsPanel);

        addPhoto(detailsPanel);

        addAddressDetails(detailsPanel);

        addPhoneNumbers(detailsPanel);

        addEmailDetails(detailsPanel);

        addIMDetail(detailsPanel);

        addMeetingDetail(detailsPanel);

        // Listeners are added last, once every field component has been created by the calls
        // above.
        addDetailListeners();
    }


    /**
     * Add any implementation-specific details that may vary between contact sources.
     *
     * By default no specific details are added.
     *
     * @param panel The panel in which any details are displayed.
     */
    public void addBGSpecificDetail(Container panel)
    {
    }

    /**
     * Determine the label to use for the "other" phone number. If the background contact has an
     * other phone number, the intercom label is used instead, marked with an asterisk in the
     * edit contact window.
     *
     * @param otherString The label for an other phone number.
     * @param intercomString The label for an intercom phone number.
     * @param isEditContactWindow Whether this is the edit contact window.
     * @return The label to use.
     */
    protected String determineBGOtherLabel(String otherString, String intercomString, boolean isEditContactWindow)
    {
        String otherPhoneResource = otherString;
        if (mBGContact != null &&
            !StringUtils.isBlank(getDetailFromContact(PersonalContactDetails.OtherPhoneDetail.class, mBGContact))) {
            // A blank other phone counts as absent, so the plain other label is kept. The asterisk
            // is added only in the edit contact window; the read-only view shows the intercom
            // label unchanged.
            otherPhoneResource = isEditContactWindow ? intercomString + "*" : intercomString;
        }

        return otherPhoneResource;
    }

    /**
     * Add the name fields.
     */
    protected abstract void addName(TransparentPanel detailsPanel);

    /**
     * Add fields for any additional details after the name field.
     */
    protected abstract void addMainDetails(TransparentPanel detailsPanel);

    /**
     * Add a photo for the contact.
     * @param panel The panel to which the photo should be added.
     */
    protected abstract void addPhoto(TransparentPanel panel);

    /**
     * Add address details fields.
     */
    protected abstract void addAddressDetails(TransparentPanel detailsPanel);

    /**
     * Add a label for a address.
     */
    protected void addAddressLabel(String text, int rowPosition, Container detailsPanel)
    {
        JLabel addressLabel = new JLabel(text);
        // Address, email and IM labels share one style: bold at the scaled default font size,
        // anchored EAST in LEFT_COLUMN.
        addressLabel.setFont(addressLabel.getFont().deriveFont(Font.BOLD, (float) ScaleUtils.getDefaultFontSize()));
        GridBagConstraints gridBagConstraints = createPanelGridBagConstraints(rowPosition);
        gridBagConstraints.gridx = LEFT_COLUMN;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        detailsPanel.add(addressLabel, gridBagConstraints);
    }

    /**
     * Add a phone number details field for the contact.
     */
    protected abstract void addPhoneNumbers(TransparentPanel detailsPanel);

    /**
     * Add an email address details field for the contact.
     * @param detailsPanel The panel in which it must be added.
     */
    protected abstract void addEmailDetails(TransparentPanel detailsPanel);

    /**
     * Add a label for an email address.
     *
     * @param rowPosition The row in the grid-bag where the label should be added.
     */
    protected void addEmailLabel(int rowPosition, Container detailsPanel)
    {
        GridBagConstraints gridBagConstraints = createPanelGridBagConstraints(rowPosition);
        gridBagConstraints.gridx = LEFT_COLUMN;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        JLabel labelEmail = new JLabel(EMAIL_LABEL);
        labelEmail.setFont(labelEmail.getFont().deriveFont(Font.BOLD, (float) ScaleUtils.getDefaultFontSize()));
        detailsPanel.add(labelEmail, gridBagConstraints);
    }

    /**
     * Add an instant messaging address field for the contact.
     */
    protected abstract void addIMDetail(TransparentPanel detailsPanel);

    /**
     * Add a label for an IM/SIP address.
     *
     * @param rowPosition The row in the grid-bag where the label should be added.
     * @return The label that was added.
     */
    protected JLabel addIMLabel(int rowPosition,
                                Container detailsPanel,
                                String labelText)
    {
        JLabel labelIM = new JLabel(labelText);
        labelIM.setFont(labelIM.getFont().deriveFont(Font.BOLD, (float) ScaleUtils.getDefaultFontSize()));
        GridBagConstraints gridBagConstraints = createPanelGridBagConstraints(rowPosition);
        gridBagConstraints.gridx = LEFT_COLUMN;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        detailsPanel.add(labelIM, gridBagConstraints);

        return labelIM;
    }

    /**
     * Add a meeting field for the contact.
     */
    protected abstract void addMeetingDetail(TransparentPanel detailsPanel);

    /**
     * Add listeners for the details. This will depend on how the details are to behave
     * depending on the edit state.
     */
    protected abstract void addDetailListeners();

    /**
     * Create the panel containing all the control buttons for the contact details.
     *
     * @param rootPane The root pane of the window which displays the contact details.
     * @return The button panel.
     */
    public TransparentPanel createButtonsPanel(JRootPane rootPane)
    {
        TransparentPanel buttonsPanel = new TransparentPanel(new FlowLayout(FlowLayout.RIGHT));

        // The label is hidden until a save starts. It is added first to the right-aligned flow, so
        // it sits to the left of the buttons.
        mSyncLabel = new JLabel(SYNCING_LABEL);
        mSyncLabel.setVisible(false);
        buttonsPanel.add(mSyncLabel);

        /*
         * Create the buttons and determine the maximum size.
         */
        mButtons = getControlButtons();
        // On Mac the buttons are shown in reverse order, so {Add, Cancel} becomes {Cancel, Add}.
        if (OSUtils.IS_MAC) {
            ArrayUtils.reverse(mButtons);
        }
        int btnMaxWidth = 0;
        int btnMaxHeight = 0;
        Dimension prefSize;


        // Every button is given the largest preferred width and the largest preferred height
        // found. For example, sizes of 60x25 and 80x22 give all buttons 80x25.
        for (JButton btn: mButtons) {
            prefSize = btn.getPreferredSize();
            btnMaxWidth = Math.max(btnMaxWidth, prefSize.width);
            btnMaxHeight = Math.max(btnMaxHeight, prefSize.height);
        }

        Dimension dimension = new Dimension(btnMaxWidth, btnMaxHeight);
        for (JButton btn: mButtons) {
            btn.setMinimumSize(dimension);
            btn.setPreferredSize(dimension);
            btn.setMaximumSize(dimension);
            buttonsPanel.add(btn);
        }

        // The index follows the Mac reversal, so with two buttons the default is always the first
        // one returned by getControlButtons. That is index 0 of {Add, Cancel}, and index 1 of
        // {Cancel, Add} on Mac. A single button gets no default button.
        if (mButtons.length > 1) rootPane.setDefaultButton(mButtons[OSUtils.IS_MAC ? 1 : 0]);

        return buttonsPanel;
    }

    /**
     * Called when saving has begun.
     */
    public void onSaveStarted()
    {
        // createButtonsPanel must have run first, because mSyncLabel is null until then.
        // onSaveFinished has the same requirement.
        mSyncLabel.setVisible(true);
    }

    /**
     * Called when saving has finished.
     */
    public void onSaveFinished()
    {
        mSyncLabel.setVisible(false);
    }

    /**
     * Return an array containing all the buttons that need to be added to the buttons panel.
     *
     * @return Array of buttons.
     */
    protected abstract JButton[] getControlButtons();

    /**
     * Create a button with the locale-string with the supplied key.
     *
     * @param labelKey The key identifying the label string to use.
     * @param type The type of button.
     */
    protected JButton createButton(String labelKey, ControlButtonTypes type)
    {
        JButton button = new ContactButton(Resources.getString(labelKey));
        button.setName(type.toString());
        button.addActionListener(this);
        // This fixes the preferred size at its current value, measured with the default margin.
        // The margin set below therefore does not change what getPreferredSize reports.
        button.setPreferredSize(button.getPreferredSize());
        button.setMargin(new Insets(PADDING, PADDING, PADDING, PADDING));
        button.setMnemonic(Resources.getMnemonic(labelKey));

        return button;
    }

    /**
     * An action button for the details window.
     */
    private class ContactButton extends SIPCommBasicTextButton
    {
        /**
         * Generated UID.
         */
        private static final long serialVersionUID = 0L;

        /**
         * Flag to indicate he button's enabled state can be updated.
         */
        private boolean updateStateEnabled = true;

        /**
         * Create the button.
         *
         * @param text The text on the button.
         */
        public ContactButton(String text)
        {
            super(text);
        }

        /**
         * If update state enabled, then invoke setEnabled on the superclass. If not the
         * enabled state will remain as previously set.
         */
        public void setEnabled(boolean b)
        {
            // While the flag is off, enable and disable requests are dropped, not queued, so the
            // earlier state stays in place.
            if (updateStateEnabled) super.setEnabled(b);
        }

        /**
         * Update whether or not the button's enabled state should be updated.
         *
         * @param newState The new state.
         */
        public void setUpdateStateEnabled(boolean newState)
        {
            updateStateEnabled = newState;
        }
    }

    /**
     * Action listener for button clicks. Stops the clicked button's enabled state from being
     * updated, then performs the action for the button's type.
     *
     * @param e The action event.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Every event source must be a ContactButton. In this class the listener is registered
        // only by createButton, and attaching it to any other component would fail here with
        // ClassCastException.
        ContactButton button = (ContactButton)e.getSource();
        // From its first click on, this button ignores setEnabled, so it keeps whatever enabled
        // state it had when clicked. Nothing in this class sets the flag back to true.
        button.setUpdateStateEnabled(false);
        // createButton sets the button name to type.toString(). valueOf needs that string to equal
        // the constant's name exactly, and throws IllegalArgumentException otherwise.
        ControlButtonTypes.valueOf(button.getName()).actionPerformed(mDetailsWindow);
    }

    /**
     * Generate constraints to use for the panel.
     *
     * @return The constraints for the panel.
     */
    GridBagConstraints createPanelGridBagConstraints(int row)
    {
        GridBagConstraints cstr = new GridBagConstraints();
        cstr.gridy = row;
        // Every cell gets 2 pixels of inset above and below, and 5 left and right. gridx is left
        // at its default, so callers must set the column themselves.
        cstr.insets = new Insets(VERTICAL_INSET, HORIZONTAL_INSET, VERTICAL_INSET, HORIZONTAL_INSET);

        return cstr;
    }

    /**
     * Return the whole name of the contact.
     *
     * The name will be taken from the personal contact if possible, otherwise from the
     * background contact. If neither is available the buddy's name will be used.
     *
     * @return The person's name.
     */
    protected String getNameDetail()
    {
        String name = null;

        // The precedence is personal, then background, then IM buddy, even if the chosen contact's
        // display name is empty. The result is null when none of them is loaded.
        if (mPersonalContact != null) {
            name = mPersonalContact.getDisplayName();
        } else if (mBGContact != null) {
            name = mBGContact.getDisplayName();
        } else if (mIMBuddy != null) {
            name = mIMBuddy.getDisplayName();
        }

        return name;
    }

    /**
     * Return a compound detail for the contact. If any of the fields are empty they will be
     * excluded from the result. Newlines within fields will be replaced with ", ".
     *
     * @param fields The details to use for the composite.
     * @param separator The separator string to use between fields.
     *
     * @return The compound detail.
     */
    protected String getCompoundDetail(Class<? extends GenericDetail>[] fields, String separator)
    {
        StringBuilder builder = new StringBuilder();
        String detail;

        // Blank values are skipped, and the separator goes only between kept values. Values "A",
        // "" and "B" with " / " give "A / B", and all-blank input gives "".
        for (Class<? extends GenericDetail> aClass : fields) {
            detail = getDetail(aClass);
            if (StringUtils.isNotBlank(detail)) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                // "\r\n" is replaced before "\n", because the other order would leave "\r, "
                // behind. For example, "1 High St\r\nLeeds" becomes "1 High St, Leeds".
                builder.append(detail.replace("\r\n", ", ")
                                     .replace("\n", ", "));
            }
        }

        return builder.toString();
    }

    /**
     * Return the first name of the contact.
     *
     * The name will be taken from the personal or background contact if possible. If that is
     * not available the first word of the buddy's name will be used.
     *
     * @return The person's first name - may be <code>null</code>.
     */
    protected String getFirstName()
    {
        String firstName = getDetail(FirstNameDetail.class);
        if ((mIMBuddy != null) && (firstName == null)) {
            // The fallback applies only when the detail is null; an empty first name from a
            // contact is kept. The display name is split on whitespace, so "Ann Lee Smith" gives
            // "Ann".
            String[] parts = StringUtils.split(mIMBuddy.getDisplayName());
            if (parts != null && parts.length > 0) {
                firstName = parts[0];
            }
        }

        return firstName;
    }

    /**
     * Return the last name of the contact.
     *
     * The name will be taken from the personal or background contact if possible. If that is
     * not available the buddy's name after its first word will be used.
     *
     * @return The person's last name. May be <code>null</code>.
     */
    protected String getLastName()
    {
        String lastName = getDetail(LastNameDetail.class);
        if ((mIMBuddy != null) && (lastName == null)) {
            String fullName = mIMBuddy.getDisplayName();
            String[] parts = StringUtils.split(fullName);
            if (parts != null && parts.length > 1) {
                // Everything after the first word is kept, including its inner spacing, so "Ann
                // Lee Smith" gives "Lee Smith". A one-word name leaves the result null.
                lastName = StringUtils.removeStart(fullName, parts[0]).trim();
            }
        }

        return lastName;
    }

    /**
     * Return a detail from the personal contact, or failing that the background contact.
     *
     * @param detailClass The type of detail to return.
     */
    protected String getDetail(Class<? extends GenericDetail> detailClass)
    {
        String result = null;

        result = getDetailFromContact(detailClass, mPersonalContact);

        // Only a null result falls through to the background contact. An empty string from the
        // personal contact is returned as it is.
        if (result == null) {
            result = getDetailFromContact(detailClass, mBGContact);
        }

        return result;
    }

    /**
     * Return a detail of a given type from the supplied contact.
     *
     * @param detailMClass The type of the detail required.
     * @param contact Attempt to get the detail from this contact.
     * @return The detail as a string or null if it was not available.
     */
    protected String getDetailFromContact(Class<? extends GenericDetail> detailMClass, Contact contact)
    {
        String result = null;
        if (contact != null) {
            OperationSetServerStoredContactInfo ssci = contact.getProtocolProvider()
                                                              .getOperationSet(OperationSetServerStoredContactInfo.class);
            Iterator<GenericDetail> details = ssci.getDetails(contact, detailMClass);

            // Only the first matching detail is used. A null contact, no detail of this type, or a
            // detail whose value is null all give null.
            if (details != null && details.hasNext()) {
                Object value = details.next().getDetailValue();
                result = (value != null) ? value.toString() : null;
            }
        }

        return result;
    }

    protected String getIMDetail()
    {
        // The result is null when no IM buddy is loaded.
        return (mIMBuddy == null) ? null : mIMBuddy.getAddress();
    }

    /**
     * Returns the first available ProtocolProviderService that has an
     * OperationSetBasicInstantMessaging OperationSet.
     *
     * @return ProtocolProviderService
     */
    public ProtocolProviderService getIMProvider()
    {
        List<ProtocolProviderService> pProviders = ContactDetailsActivator
                                                       .getProviders(OperationSetBasicInstantMessaging.class);

        // The first provider in the order returned by getProviders is used. The result is null
        // when no provider supports basic instant messaging.
        return pProviders.size() > 0 ? pProviders.get(0) : null;
    }

    /**
     * Validate the contents of the UI fields.
     */
    public abstract String validateFieldContents();

    public abstract ArrayList<GenericDetail> convertUIToDetails();

    public abstract void setUIName(String uiName);

    public abstract void setUIPhoneNumber(String uiPhoneNumber);

    public abstract void setUIAddresses(ContactDetail... uiAddresses);

    public abstract void setUIDetails(Map<String, String> uiDetails);

    /**
     * Returns the display name shown in the UI.
     *
     * @return the display name shown in the UI.
     */
    public abstract String getUIDisplayName();

    /**
     * Return the IM address of the contact. In most scenarios, this will be displayed as
     * read-only, as other operations are more complicated.
     *
     * @return The IM address.
     */
    public abstract String getUIIMAddress();

    /**
     * Indicates if the details have been modified and need to be saved. If the details are empty
     * the personal contact may not have been created, in which case it will need saving.
     *
     * @return <code>true</code> if the details have been modified.
     */
    public abstract boolean detailsNeedSaving();

    /**
     * Indicates if a personal contact was created as a result of the user editing a non-personal
     * contact.
     *
     * @return <code>true</code> if it was created, <code>false</code> otherwise.
     */
    public abstract boolean personalContactCreated();

    /**
     * Indicates if an IM contact was edited.
     *
     * @return <code>true</code> if it was edited, <code>false</code> otherwise.
     */
    public abstract boolean imContactEdited();

    /**
     * Indicates if an IM contact was deleted.
     *
     * @return <code>true</code> if it was deleted, <code>false</code> otherwise.
     */
    public abstract boolean imContactDeleted();

    /**
     * Indicates if an IM contact was created.
     *
     * @return <code>true</code> if it was created, <code>false</code> otherwise.
     */
    public abstract boolean imContactCreated();
}
