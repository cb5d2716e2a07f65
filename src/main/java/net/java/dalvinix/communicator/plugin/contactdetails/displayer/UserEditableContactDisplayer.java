package net.java.dalvinix.communicator.plugin.contactdetails.displayer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsActivator;
import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsWindow;
import net.java.dalvinix.communicator.plugin.contactdetails.Resources;
import net.java.dalvinix.communicator.plugin.desktoputil.ColoredDefaultText;
import net.java.dalvinix.communicator.plugin.desktoputil.EmailUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommScrollPane;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommTextArea;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail.Category;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail.SubCategory;
import net.java.dalvinix.communicator.service.contactsource.GenericSourceContact;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.gui.ContactChooserService;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.CountryDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.EmailAddress1Detail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.EmailAddress2Detail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.HomePhoneDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.OtherPhoneDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.WorkCountryDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.WorkTitleDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.AddressDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.CityDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.FaxDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.FirstNameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.GenericDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.LastNameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.MobilePhoneDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.NicknameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.PostalCodeDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.ProvinceDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkAddressDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkCityDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkOrganizationNameDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkPhoneDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkPostalCodeDetail;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails.WorkProvinceDetail;
import net.java.dalvinix.communicator.util.AccessibilityUtils;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import com.google.common.collect.ImmutableList;

import org.apache.commons.lang3.StringUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ImageIconFuture;

/**
 * Base class for classes which allow the contact to be edited.
 */
public abstract class UserEditableContactDisplayer extends AbstractContactDisplayer
implements DocumentListener
{
    private static final Logger sLogger = Logger.getLogger(UserEditableContactDisplayer.class);

    /**
     * Guidance text for the address fields of work and home contact details.
     */
    private static final String[] ADDRESS_GUIDANCE_TEXT = new String[] {
        Resources.getString("plugin.contactdetails.guidance.ADDRESS_STREET"),
        Resources.getString("plugin.contactdetails.guidance.ADDRESS_CITY"),
        Resources.getString("plugin.contactdetails.guidance.ADDRESS_REGION"),
        Resources.getString("plugin.contactdetails.guidance.ADDRESS_POST_CODE"),
        Resources.getString("plugin.contactdetails.guidance.ADDRESS_COUNTRY") };
    private static final int ADDRESS_STREET_ROWS = 3;

    /**
     * Taken from the activator when the class loads, so the configuration service must already be
     * available then.
     */
    private static final ConfigurationService sConfig = ContactDetailsActivator.getConfigurationService();

    /**
     * Property to retrieve the custom IM domain.
     */
    private static final String IM_DOMAIN_PROP = "net.java.dalvinix.communicator.im.IM_DOMAIN";

    private static final String PHONE_REGEX_KEY = "net.java.dalvinix.communicator.plugin.contactdetails.PHONE_NUMBER_REGEX";
    /**
     * Read once when the class loads; a later change to the property takes effect only after a
     * restart.
     */
    private static final String phonePattern = (String) sConfig.user().getProperty(PHONE_REGEX_KEY);
    /**
     * Compiled for each instance from a string read once at class load. If the property is unset,
     * Pattern.compile gets null and every construction throws NullPointerException.
     */
    private final Pattern PHONE_NUMBER_VALIDATER = Pattern.compile(phonePattern);

    /**
     * Applied with replaceAll before matching, so the characters it matches are stripped before
     * PHONE_NUMBER_VALIDATER sees the number.
     */
    private static final String PHONE_NUMBER_IGNORE_REGEX = ConfigurationUtils.getPhoneNumberIgnoreRegex();
    /**
     * Each character here, including the backslash, is rejected anywhere in an IM address.
     */
    private static final String INVALID_IM_CHARACTERS = "\\&\"':<>";

    /**
     * Full-width digits zero to nine, U+FF10 to U+FF19.
     */
    private static final String FULL_WIDTH_DIGITS = "\uFF10\uFF11\uFF12\uFF13\uFF14\uFF15\uFF16\uFF17\uFF18\uFF19";

    /**
     * When several phone fields fail, DisallowedFullWidthDigits decides which message is shown.
     */
    private enum PhoneNumberValidationResult
    {
        Allowed,

        DisallowedFullWidthDigits,

        DisallowedInvalidPhone
    };


    /**
     * Taken from a throwaway field so that updateFieldAfterValidation can restore the normal
     * colours after marking a field red.
     */
    private final Color fTextFieldForegroundColor;
    private final Color fTextFieldDefaultColor;

    private JTextComponent mFirstName;
    private JTextComponent mLastName;
    private JTextComponent mNickname;
    private JTextComponent mJobTitle;
    private JTextComponent mOrganization;
    private JTextComponent mWorkPhone;
    private JTextComponent mMobilePhone;
    private JTextComponent mHomePhone;
    private JTextComponent mOtherPhone;
    private JTextComponent mFaxPhone;
    private JTextComponent mEmail1;
    private JTextComponent mEmail2;
    /**
     * Five entries, matching ADDRESS_GUIDANCE_TEXT. addAddressDetails replaces both arrays.
     */
    private JTextComponent[] mWorkAddressLines = new JTextComponent[5];
    private JTextComponent[] mHomeAddressLines = new JTextComponent[5];
    private JComboBox<Object> mIMComboBox;
    private JTextComponent mIMField;

    // Keep track of the user editable text fields and button enabled/disabled appropriately.
    private boolean allTextFieldsEmpty = true;

    // Store old IM id so that we know when it is changed.
    private String mIMAddress = "";

    /**
     * Border colour for fields locked to the BG contact.
     */
    private final Color BG_BORDER_COLOR = new Color(0x999999);
    private static final Color BG_FIELD_COLOR = new Color(0xe0e0e0);


    protected UserEditableContactDisplayer(ContactDetailsWindow detailsWindow, MetaContact metaContact)
    {
        super(detailsWindow, metaContact);

        final ContactDetailTextField field = new ContactDetailTextField("");
        fTextFieldForegroundColor = field.getForegroundColor();
        fTextFieldDefaultColor = field.getDefaultTextColor();
    }

    /**
     * Listen for change/delete updates on all user editable fields.
     */
    @Override
    protected void addDetailListeners()
    {
        // Fields not yet built are null and are filtered out by getTextFields. Only fields created
        // before this call get listeners.
        List<JTextComponent> textFields = getTextFields(true, true);
        for (JTextComponent textField : textFields)
        {
            textField.getDocument().addDocumentListener(this);
            // ESC never changes a document, so the document listener cannot see it and a key
            // listener is needed as well.
            textField.addKeyListener(new KeyListener()
            {
                @Override
                public void keyTyped(KeyEvent e)
                {
                    // Nothing to do.
                }

                @Override
                public void keyPressed(KeyEvent e)
                {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                    {
                        handleEscapeKey(e);
                    }
                }

                @Override
                public void keyReleased(KeyEvent e)
                {
                    // Nothing to do.
                }
            });
        }
    }

    @Override
    public String createTitle()
    {
        return Resources.getString("plugin.contactdetails.EDIT_CONTACT");
    }

    /**
     * Overridden so as to portrait fields to be updated to reflect background contact, if we have
     * one.
     */
    @Override
    public TransparentPanel createDetailsPanel()
    {
        final TransparentPanel detailsPanel = super.createDetailsPanel();
        // Must run after super.createDetailsPanel(), because it reads the field references that
        // the add methods create.
        setBGFieldUI();
        return detailsPanel;
    }

    private void setBGFieldUI()
    {
        // If we have a bg contact, tell the user that these fields are synced.
        if (mBGContact != null)
        {
            sLogger.info("Got a BG contact - disable some fields");
            Border outerBorder = BorderFactory.createLineBorder(BG_BORDER_COLOR);
            Border innerBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
            Border border = BorderFactory.createCompoundBorder(outerBorder, innerBorder);
            List<JComponent> bgFields = getBGFields();
            for (JComponent bgField : bgFields)
            {
                // The IM field and combo box are both listed, but at most one of each pair may
                // exist, or neither if the IM section was skipped.
                if (bgField != null)
                {
                    // The list only ever holds text components and the IM combo box, so anything
                    // that is not a text component is the combo.
                    if (bgField instanceof JTextComponent)
                    {
                        ((JTextComponent) bgField).setEditable(false);
                    }
                    else
                    {
                        ((JComboBox<?>) bgField).setEditable(false);
                    }
                    bgField.setEnabled(false);
                    bgField.setBackground(BG_FIELD_COLOR);
                    bgField.setBorder(border);
                }
            }
        }
    }

    /*
     * Returns a list of fields whose values need to match the BG contact.
     * If the field is empty in the BG contact it can still be edited.
     */
    private List<JComponent> getBGFields()
    {
        List<JComponent> bgFields = new ArrayList<JComponent>();
        bgFields.add(mFirstName);
        bgFields.add(mLastName);
        bgFields.add(mWorkPhone);

        // Disable IM Field only if the source is CommPortal
        String imProvSource = ConfigurationUtils.getImProvSource();
        if ("CommPortal".equals(imProvSource))
        {
            sLogger.debug("Using CommPortal IM so also disable the IM Field");
            bgFields.add(mIMField);
            bgFields.add(mIMComboBox);
        }

        // Other phone is locked only when the BG contact has a value for it. The other listed
        // fields are locked regardless.
        String bgOtherDetail = getDetailFromContact(PersonalContactDetails.OtherPhoneDetail.class, mBGContact);
        if (!StringUtils.isBlank(bgOtherDetail))
        {
            bgFields.add(mOtherPhone);
        }

        return bgFields;
    }

    private String getFieldLabelForBGContact(String label)
    {
        if (mBGContact == null)
        {
            return label;
        }
        else if (label.endsWith(":"))
        {
            // Every colon gets a star before it, e.g. "Name:" becomes "Name*:" and "A:B:" becomes
            // "A*:B*:".
            return label.replaceAll(":", "*:");
        }
        else
        {
            return label + "*";
        }
    }

    @Override
    public void onSaveFinished()
    {
        super.onSaveFinished();
        setBGFieldUI();
    }

    /**
     * Add a row for the user's first and last name.
     */
    @Override
    protected void addName(TransparentPanel detailsPanel)
    {
        // Add a label for "Name".
        String text = getFieldLabelForBGContact(DISPLAY_NAME_LABEL);
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD, ScaleUtils.getDefaultFontSize()));
        GridBagConstraints constraints = createPanelGridBagConstraints(0);
        constraints.gridx = 0;
        constraints.anchor = GridBagConstraints.EAST;
        detailsPanel.add(label, constraints);

        // Add the field for the first name.
        mFirstName = new ContactDetailTextField(FIRST_NAME_GUIDANCE)
        {
            private static final long serialVersionUID = 0L;

            @Override
            public void focusGained(FocusEvent e)
            {
                // validateName marks both name fields red together, so focusing either field
                // resets both.
                updateFieldAfterValidation(this, true);
                updateFieldAfterValidation(mLastName, true);
                super.focusGained(e);
            }
        };
        mFirstName.setText(getFirstName());
        label.setLabelFor(mFirstName);
        constraints = createPanelGridBagConstraints(0);
        constraints.gridx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridwidth = 2;
        constraints.weightx = 0.5;
        constraints.weighty = 0.5;
        detailsPanel.add(mFirstName, constraints);

        // Add the field for the last name.
        mLastName = new ContactDetailTextField(LAST_NAME_GUIDANCE)
        {
            private static final long serialVersionUID = 0L;

            @Override
            public void focusGained(FocusEvent e)
            {
                updateFieldAfterValidation(mFirstName, true);
                updateFieldAfterValidation(this, true);
                super.focusGained(e);
            }
        };
        mLastName.setText(getLastName());
        // Both name fields are pinned to the last-name field's preferred size so they keep equal
        // widths.
        Dimension size = mLastName.getPreferredSize();
        mFirstName.setMaximumSize(size);
        mFirstName.setMinimumSize(size);
        mLastName.setMaximumSize(size);
        mLastName.setMinimumSize(size);
        constraints = createPanelGridBagConstraints(0);
        constraints.gridx = 3;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 0.5;
        constraints.weighty = 0.5;
        detailsPanel.add(mLastName, constraints);

        constraints = createPanelGridBagConstraints(0);
        constraints.gridx = 4;
        constraints.insets = HORIZONTAL_INSETS;
    }

    @Override
    protected void addMainDetails(TransparentPanel detailsPanel)
    {
        String nickname = getDetail(ServerStoredDetails.NicknameDetail.class);
        String jobTitle = getDetail(PersonalContactDetails.WorkTitleDetail.class);
        String organization = getDetail(ServerStoredDetails.WorkOrganizationNameDetail.class);
        // Rows are GridBag gridy values, not positions. Each section starts at a multiple of ten,
        // and GridBagLayout gives unused rows no height. Name is row 0, main details 10 to 12,
        // work address 20 to 26, home address 30 to 36, phones 40 to 44, emails 50 and 60, and IM
        // 70 and 71.
        int row = 10;
        mNickname = addMainDetail(nickname, NICKNAME_LABEL, NICKNAME_GUIDANCE, row++, detailsPanel);
        mJobTitle = addMainDetail(jobTitle, JOB_TITLE_LABEL, JOB_TITLE_GUIDANCE, row++, detailsPanel);
        mOrganization = addMainDetail(organization, ORG_LABEL, ORG_GUIDANCE, row++, detailsPanel);
    }

    /**
     * Add the text field for the specified main detail using the specified label text and guidance.
     * 
     * @return the text field for the detail.
     */
    private ContactDetailTextField addMainDetail(String detail, String labelText, String guidanceText, int row,
            Container detailsPanel)
    {
        // Add a label for this detail.
        JLabel label = new JLabel(labelText);
        label.setFont(label.getFont().deriveFont(Font.BOLD, ScaleUtils.getDefaultFontSize()));
        GridBagConstraints constraints = createPanelGridBagConstraints(row);
        constraints.gridx = 0;
        constraints.anchor = GridBagConstraints.EAST;
        detailsPanel.add(label, constraints);

        // Add the field for this detail.
        ContactDetailTextField textField = new ContactDetailTextField(guidanceText);
        textField.setText(detail);
        label.setLabelFor(textField);
        constraints = createPanelGridBagConstraints(row);
        constraints.gridx = 1;
        constraints.gridwidth = 3;
        constraints.weighty = 0.5;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        detailsPanel.add(textField, constraints);

        return textField;
    }

    @Override
    protected void addPhoto(TransparentPanel detailsPanel)
    {
        // Nothing to do.
    }

    /**
     * Add the address sections.
     */
    @Override
    protected void addAddressDetails(TransparentPanel detailsPanel)
    {
        // Add a label for the "Address" details.
        addAddressLabel(ADDRESS_LABEL, 20, detailsPanel);

        String[] workAddressLines = {
            getDetail(WorkAddressDetail.class),
            getDetail(WorkCityDetail.class),
            getDetail(WorkProvinceDetail.class),
            getDetail(WorkPostalCodeDetail.class),
            getDetail(WorkCountryDetail.class) };

        String[] homeAddressLines = {
            getDetail(AddressDetail.class),
            getDetail(CityDetail.class),
            getDetail(ProvinceDetail.class),
            getDetail(PostalCodeDetail.class),
            getDetail(CountryDetail.class) };

        // Add the sections for work and home addresses.
        mWorkAddressLines = addAddressDetails(workAddressLines, WORK_DETAIL_LABEL, 20, detailsPanel);
        mHomeAddressLines = addAddressDetails(homeAddressLines, HOME_DETAIL_LABEL, 30, detailsPanel);
    }

    private JTextComponent[] addAddressDetails(String[] addressDetails,
            String labelText, int row, Container detailsPanel)
    {
        // Add a label for the address category.
        JLabel dropdown = new JLabel(labelText);
        dropdown.setFont(dropdown.getFont().deriveFont(Font.BOLD, ScaleUtils.getDefaultFontSize()));
        GridBagConstraints constraints = createPanelGridBagConstraints(row);
        constraints.gridx = 1;
        constraints.anchor = GridBagConstraints.WEST;
        detailsPanel.add(dropdown, constraints);

        // Prepare a description for use for accessibility.
        String accessibleDescription = ADDRESS_LABEL + " " + labelText + " ";

        // Add a field for the street address details, spanning multiple lines.
        JTextComponent[] addressTextComponents = new JTextComponent[addressDetails.length];
        SIPCommTextArea textArea = new SIPCommTextArea(ADDRESS_GUIDANCE_TEXT[0], ADDRESS_STREET_ROWS, 0)
        {
            private static final long serialVersionUID = 0L;

            /**
             * To catch the press of the TAB key and perform focus transfer to next / previous.
             */
            @Override
            protected void processComponentKeyEvent(KeyEvent e)
            {
                // A JTextArea would otherwise insert a tab character. Consuming the event moves
                // focus instead, with Shift+Tab going backward.
                if (e.getKeyCode() == KeyEvent.VK_TAB
                    && e.getID() == KeyEvent.KEY_PRESSED)
                {
                    if (e.isShiftDown())
                    {
                        transferFocusBackward();
                    }
                    else
                    {
                        transferFocus();
                    }
                    e.consume();
                }
                else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                {
                    handleEscapeKey(e);
                }
                else
                {
                    super.processComponentKeyEvent(e);
                }
            }
        };
        ScaleUtils.scaleFontAsDefault(textArea);
        AccessibilityUtils.setDescription(textArea, accessibleDescription + ADDRESS_GUIDANCE_TEXT[0]);
        textArea.setText(addressDetails[0]);
        addressTextComponents[0] = textArea;
        SIPCommScrollPane scrollPane = new SIPCommScrollPane();
        scrollPane.setViewportView(textArea);
        // Requires addName to have run first, since mFirstName supplies the border.
        scrollPane.setBorder(mFirstName.getBorder()); // Same border as the other fields.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Pinning the pane to its preferred size keeps it from growing as the street text gets
        // longer.
        Dimension size = scrollPane.getPreferredSize();
        scrollPane.setMaximumSize(size);
        scrollPane.setMinimumSize(size);
        constraints = createPanelGridBagConstraints(row);
        constraints.gridx = 2;
        constraints.gridwidth = 2;
        // The street area spans three grid rows, so the remaining lines start at row + 3. For work
        // at row 20 that gives city 23, region 24, post code 25 and country 26.
        constraints.gridheight = 3;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weighty = 0.5;
        detailsPanel.add(scrollPane, constraints);
        row += 3;

        // Index ii selects both the value and ADDRESS_GUIDANCE_TEXT[ii], so addressDetails must
        // not have more than five entries.
        for (int ii = 1; ii < addressDetails.length; ii++)
        {
            final ContactDetailTextField textField = new ContactDetailTextField(ADDRESS_GUIDANCE_TEXT[ii]);
            textField.setText(addressDetails[ii]);
            addressTextComponents[ii] = textField;
            AccessibilityUtils.setDescription(textField, accessibleDescription + ADDRESS_GUIDANCE_TEXT[ii]);
            constraints = createPanelGridBagConstraints(row);
            constraints.gridx = 2;
            constraints.gridwidth = 2;
            constraints.weighty = 0.5;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            detailsPanel.add(textField, constraints);
            row++;
        }

        return addressTextComponents;
    }

    /**
     * Handle the ESC key being pressed in any of the text fields: if the cancel button is the only
     * enabled button, click it.
     * 
     * Note that the fields specify a key listener so that this is handled, even though ESC doesn't
     * result in the text field being modified.
     */
    private void handleEscapeKey(KeyEvent e)
    {
        // Cancel is clicked only when exactly one button is visible and enabled and a button named
        // CANCEL exists.
        JButton cancel = null;
        int enabled = 0;
        for (JButton button : mButtons)
        {
            if (button.isVisible() && button.isEnabled())
            {
                enabled++;
            }

            if (button.getName().equals(ControlButtonTypes.CANCEL.toString()))
            {
                cancel = button;
            }
        }

        if (enabled == 1
            && cancel != null)
        {
            cancel.doClick();
            e.consume();
        }
    }

    /**
     * Add all of the phone number fields.
     */
    @Override
    protected void addPhoneNumbers(TransparentPanel detailsPanel)
    {
        int row = 40;
        String work = getDetail(ServerStoredDetails.WorkPhoneDetail.class);
        String mobile = getDetail(ServerStoredDetails.MobilePhoneDetail.class);
        String home = getDetail(PersonalContactDetails.HomePhoneDetail.class);
        String other = getDetail(PersonalContactDetails.OtherPhoneDetail.class);
        String fax = getDetail(ServerStoredDetails.FaxDetail.class);

        // Add a label for Phone Numbers.
        if (ConfigurationUtils.isCallingEnabled())
        {
            JLabel label = new JLabel(PHONE_NUMBER_LABEL);
            label.setFont(label.getFont().deriveFont(Font.BOLD, ScaleUtils.getDefaultFontSize()));
            GridBagConstraints constraints = createPanelGridBagConstraints(row);
            constraints.gridx = 0;
            constraints.anchor = GridBagConstraints.EAST;
            detailsPanel.add(label, constraints);
        }

        final String otherLabel = determineBGOtherLabel(OTHER_DETAIL_LABEL, INTERCOM_DETAIL_LABEL, true);

        // Add the different telephone fields in any order we like.
        mWorkPhone = addPhoneNumber(work, getFieldLabelForBGContact(WORK_DETAIL_LABEL), row++, detailsPanel);
        mHomePhone = addPhoneNumber(home, HOME_DETAIL_LABEL, row++, detailsPanel);
        mMobilePhone = addPhoneNumber(mobile, MOBILE_DETAIL_LABEL, row++, detailsPanel);
        mOtherPhone = addPhoneNumber(other, otherLabel, row++, detailsPanel);
        mFaxPhone = addPhoneNumber(fax, FAX_DETAIL_LABEL, row++, detailsPanel);
    }

    /**
     * Add a field for the specified phone number using the specified label text.
     * 
     * @return the text field for the phone number.
     */
    @SuppressWarnings("serial")
    private ContactDetailTextField addPhoneNumber(String detail, String labelText, int row, Container detailsPanel)
    {
        final ContactDetailTextField textField =
                new ContactDetailTextField(PHONE_NUMBER_GUIDANCE, 32)
                {
                    @Override
                    public void focusGained(FocusEvent e)
                    {
                        updateFieldAfterValidation(this, true);
                        super.focusGained(e);
                    }
                };

        textField.setText(detail);

        // With calling disabled, the field is still created and filled but never added to the
        // panel. It still takes part in validation, emptiness checks and saving.
        if (ConfigurationUtils.isCallingEnabled())
        {
            final JLabel dropdown = new JLabel(labelText);
            dropdown.setFont(dropdown.getFont().deriveFont(Font.BOLD, ScaleUtils.getDefaultFontSize()));
            GridBagConstraints constraints = createPanelGridBagConstraints(row);
            constraints.gridx = 1;
            constraints.anchor = GridBagConstraints.WEST;
            detailsPanel.add(dropdown, constraints);

            // Prepare a description for use for accessibility.
            String accessibleDescription = PHONE_NUMBER_LABEL + " " + labelText;
            AccessibilityUtils.setDescription(textField, accessibleDescription);
            constraints = createPanelGridBagConstraints(row);
            constraints.gridx = 2;
            constraints.gridwidth = 2;
            constraints.weighty = 0.5;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            detailsPanel.add(textField, constraints);
        }

        return textField;
    }

    /**
     * Add the email section, containing two email rows.
     */
    @Override
    protected void addEmailDetails(TransparentPanel detailsPanel)
    {
        String email1 = getDetail(PersonalContactDetails.EmailAddress1Detail.class);
        String email2 = getDetail(PersonalContactDetails.EmailAddress2Detail.class);

        // Add a label for Email addresses.
        addEmailLabel(50, detailsPanel);

        // Add the two email fields.
        mEmail1 = addEmailDetail(email1, 50, detailsPanel);
        mEmail2 = addEmailDetail(email2, 60, detailsPanel);
    }

    /**
     * Add a field for the specified email address.
     * 
     * @return the text field for the email.
     */
    private ContactDetailTextField addEmailDetail(String address, int row, Container detailsPanel)
    {
        ContactDetailTextField textField = new ContactDetailTextField(EMAIL_GUIDANCE)
        {
            private static final long serialVersionUID = 0L;

            @Override
            public void focusGained(FocusEvent e)
            {
                updateFieldAfterValidation(this, true);
                super.focusGained(e);
            }
        };

        AccessibilityUtils.setDescription(textField, EMAIL_GUIDANCE);
        textField.setText(address);
        GridBagConstraints constraints = createPanelGridBagConstraints(row);
        constraints.gridx = 1;
        constraints.gridwidth = 3;
        constraints.weighty = 0.5;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        detailsPanel.add(textField, constraints);

        return textField;
    }

    /**
     * Add a row and field for the IM ID. In this default implementation, the IM field will be
     * editable.
     */
    @Override
    protected void addIMDetail(TransparentPanel detailsPanel)
    {
        // When the IM section is skipped, mIMField and mIMComboBox stay null. getTextFields and
        // updateFieldAfterValidation tolerate that.
        if (getIMProvider() == null || !ConfigurationUtils.isImEnabled())
        {
            return;
        }

        // Add a separator.
        int row = 70;
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = row;
        constraints.gridwidth = 5;
        constraints.insets = new Insets(2, 0, 2, 0);
        constraints.fill = GridBagConstraints.BOTH;
        detailsPanel.add(new JSeparator(), constraints);
        row++;

        // Add a label for IM.
        JLabel label = addIMLabel(row, detailsPanel, getFieldLabelForBGContact(IM_LABEL));

        final JComponent component;
        if (mPersonalContact == null && mBGContact == null)
        {
            // If we don't have a personal contact record then the IM field will just be a text field.
            component = createImFieldOnly(detailsPanel, row);
        }
        else
        {
            // We have a personal contact record so we can create a more complex IM field:
            // - a dropdown combo box containing possibilities such as the install Email address
            // and known IM ids.
            // - a text field if the user wants to add an IM id that we don't know.
            component = createImElements(detailsPanel, row);
        }

        label.setLabelFor(component);
    }

    /**
     * Add a dropdown list of choices for the IM field.
     */
    @SuppressWarnings("serial")
    protected JComboBox<?> createImElements(TransparentPanel detailsPanel, int row)
    {
        // Create the list of items for the combobox.
        final List<Object> itemList = new ArrayList<Object>();

        // Add the "please choose one" item.
        String hint = Resources.getString("plugin.contactdetails.enablechat.HINT");
        String none = Resources.getString("plugin.contactdetails.enablechat.NONE");
        itemList.add(new IMComboBoxDisplayItem(hint, none, null));

        // Add the available IM ids. Use a set to ensure that we don't contain duplicate ids.
        Set<String> emails = new HashSet<String>(3);
        emails.add(getDetail(PersonalContactDetails.EmailAddress1Detail.class));
        emails.add(getDetail(PersonalContactDetails.EmailAddress2Detail.class));
        emails.add(getDetail(PersonalContactDetails.IMDetail.class));

        final String IM_PROV_SOURCE = ConfigurationUtils.getImProvSource();
        if ("CommPortal".equals(IM_PROV_SOURCE))
        {
            final String imDomain = sConfig.user().getString(IM_DOMAIN_PROP, "");
            final String workPhone = getDetail(ServerStoredDetails.WorkPhoneDetail.class);
            if (!StringUtils.isBlank(workPhone))
            {
                PhoneNumberUtilsService phoneNumberUtils = ContactDetailsActivator.getPhoneNumberUtilsService();
                String formattedWorkPhone = phoneNumberUtils.formatNumberToNational(workPhone);
                // With national number N and domain D the entry is "N@D". With no domain
                // configured it ends in "@".
                emails.add(formattedWorkPhone + "@" + imDomain);
            }
        }

        int index = 0;
        String imDetail = getIMDetail();
        for (String string : emails)
        {
            if (string != null)
            {
                // Convert the email to an IMComboBoxDisplayItem and add it to the combo box items.
                itemList.add(new IMComboBoxDisplayItem(string));

                // The match ignores case. If no address matches, index stays 0, the "none" hint
                // item. If several match, the last one wins.
                if (string.equalsIgnoreCase(imDetail))
                {
                    index = itemList.size() - 1;
                }
            }
        }

        // An effectively final copy for the anonymous classes below.
        final int index2 = index;

        // Add the "add new" option, separated by a thin line from the existing options.
        itemList.add(new JSeparator());
        String addNew = Resources.getString("plugin.contactdetails.enablechat.ADD");
        itemList.add(new IMComboBoxDisplayItem(addNew, null, new Runnable()
        {
            @Override
            public void run()
            {
                sLogger.debug("User selected add new chat contact");

                // Remove the combo box field to prepare it to be overlaid with the IM field text.
                mIMComboBox.setVisible(false);

                // Change over to use a free-form text field.
                mIMField.setVisible(true);
                mIMField.requestFocus();
            }
        }));

        // Add the "link to existing contact" option, separated by a thin line from the others.
        itemList.add(new JSeparator());
        String linkExiting = Resources.getString("plugin.contactdetails.enablechat.LINK");
        itemList.add(new IMComboBoxDisplayItem(linkExiting, null, new Runnable()
        {
            private final Class<OperationSetBasicInstantMessaging> opSet = OperationSetBasicInstantMessaging.class;
            ContactChooserService.ContactChosenCallback mCallback = new ContactChooserService.ContactChosenCallback()
            {
                @Override
                public void contactChosen(UIContact contact)
                {
                    // Retrieve the chosen IM Address.
                    String address = contact.getDefaultContactDetail(opSet).getAddress();

                    // Add the IM address as a new item in the combo box.
                    itemList.add(1, new IMComboBoxDisplayItem(address));
                    // The model is rebuilt from itemList, so the chosen address sits at index 1,
                    // right after the hint item.
                    mIMComboBox.setModel(new DefaultComboBoxModel<>(itemList.toArray()));

                    // Show the newly added address.
                    mIMComboBox.setSelectedIndex(1);
                }

                @Override
                public void contactChoiceCancelled()
                {
                    // Return to the previous value in the Combobox.
                    mIMComboBox.setSelectedIndex(index2);
                }

                @Override
                public void prepareContact(MetaContact metaContact, SourceContact sourceContact)
                {
                    GenericSourceContact contact = (GenericSourceContact) sourceContact;
                    // Only meta contacts holding exactly one contact can be chosen. The others are
                    // shown disabled, with the linked photo.
                    boolean enabled = metaContact.getContactCount() == 1;
                    contact.setEnabled(enabled);

                    // We keep and show the picture used by other contact list items.
                    if (!enabled)
                    {
                        String imageID = "service.gui.USER_PHOTO_LINKED";
                        contact.setImage(Resources.getBufferedImage(imageID));
                    }
                    else if (contact.getImage() == null)
                    {
                        String imageID = "service.gui.DEFAULT_USER_PHOTO_SMALL";
                        contact.setImage(Resources.getBufferedImage(imageID));
                    }

                    // Show name if we have no other details.
                    if (sourceContact.getDisplayDetails() == null)
                    {
                        contact.setDisplayDetails(contact.getDisplayName());
                    }
                }
            };

            @Override
            public void run()
            {
                sLogger.debug("User selected link with existing contact");

                // Display the contact chooser.
                ContactChooserService contactService = ContactDetailsActivator.getContactChooserService();
                String title = Resources.getString("plugin.contactdetails.enablechat.link.TITLE");
                String text = Resources.getString("plugin.contactdetails.enablechat.link.TEXT");
                String btn = Resources.getString("plugin.contactdetails.enablechat.link.BUTTON");
                ImageIconFuture image = Resources.getImageIcon("service.gui.USER_PHOTO_LINKED");
                contactService.displayListOfContacts(title, text, btn, image, mCallback, opSet);
            }
        }));

        // Create a dropdown combo box for the chat field.
        final Object[] items = itemList.toArray();
        mIMComboBox = new JComboBox<>(items);
        ScaleUtils.scaleFontAsDefault(mIMComboBox);
        mIMComboBox.setRenderer(new IMComboBoxRender(mIMComboBox));
        mIMComboBox.addActionListener(new ActionListener()
        {
            private int lastSelectedIndex = index2;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                // If selection is separator element, auto-move forward/backward depending upon
                // scrolling direction.
                Object selectedObject = mIMComboBox.getSelectedItem();
                // A separator is never the first or last item: the hint item comes first and the
                // link item last. So stepping one place forward when moving down, or back when
                // moving up, always lands on a selectable item.
                if (selectedObject instanceof JSeparator)
                {
                    int currentIndex = mIMComboBox.getSelectedIndex();
                    int delta = currentIndex > lastSelectedIndex ? 1 : -1;
                    mIMComboBox.setSelectedIndex(currentIndex + delta);

                    selectedObject = mIMComboBox.getSelectedItem();
                }

                // Do any action associated with the element.
                IMComboBoxDisplayItem selectedItem = (IMComboBoxDisplayItem) selectedObject;
                selectedItem.onSelected();

                lastSelectedIndex = mIMComboBox.getSelectedIndex();

                // A combo selection does not touch any document, so the button states are
                // re-evaluated by hand. The null event is fine because insertUpdate never reads
                // its argument.
                insertUpdate(null);
            }
        });

        GridBagConstraints constraints = createPanelGridBagConstraints(row);
        constraints.gridx = 1;
        constraints.gridwidth = 3;
        constraints.anchor = GridBagConstraints.WEST;

        // Select the initial item from the dropdown list later, on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                mIMComboBox.setSelectedIndex(index2);
            }
        });

        detailsPanel.add(mIMComboBox, constraints);

        // Get an appropriate hint for the IM address field.
        String chatHint = getChatHint();

        // Create a text field that can used if the user selects the "add new" option. It will
        // appear over the top of the IM combo field.
        mIMField = new ContactDetailTextField(chatHint);
        mIMField.setVisible(false);
        // Fill is set only after the combo was added, so only the text field stretches across the
        // cell.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        detailsPanel.add(mIMField, constraints);

        constraints = createPanelGridBagConstraints(row);
        constraints.gridx = 4;
        constraints.insets = HORIZONTAL_INSETS;

        return mIMComboBox; // Although, strictly, there is also the mIMField.
    }

    /**
     * Used when we don't have a personal contact store, the IM field will be
     * a simple text field.
     */
    @SuppressWarnings("serial")
    protected JTextComponent createImFieldOnly(TransparentPanel detailsPanel, int row)
    {
        String chatHint = getChatHint();

        // Create a text field for the Chat address.
        GridBagConstraints constraints = createPanelGridBagConstraints(row);
        constraints.gridx = 1;
        constraints.gridwidth = 3;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        mIMField = new ContactDetailTextField(chatHint)
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                updateFieldAfterValidation(this, true);
                super.focusGained(e);
            }
        };
        if (getIMDetail() != null)
        {
            mIMField.setText(getIMDetail());
        }

        detailsPanel.add(mIMField, constraints);

        constraints = createPanelGridBagConstraints(row);
        constraints.gridx = 4;
        constraints.insets = HORIZONTAL_INSETS;

        return mIMField;
    }

    @Override
    public void addBGSpecificDetail(Container panel)
    {
        if (mBGContact != null)
        {
            // A disabled, non-opaque text area is used as a plain note that marks starred fields
            // as synced.
            final JTextArea detail = new JTextArea("* " + BG_NON_EDITABLE_LABEL);
            detail.setOpaque(false);
            detail.setEnabled(false);
            panel.add(detail);
        }
    }

    /*
     * Validation.
     */

    /**
     * Loop over all fields that make up part of the model and validate them. If there is an error
     * in any of the fields, then none of the changes are saved.
     * 
     * @return a possibly empty, never {@code null}, String containing the error messages. An empty
     *         string indicates that no errors were encountered.
     */
    @Override
    public String validateFieldContents()
    {
        // First, have a pass through the fields that we can simply reset to show that they are OK.
        // We do this only for the detail fields to which we have guidance.
        final JTextComponent[] passFields = { mNickname, mJobTitle, mOrganization, mWorkAddressLines[0],
            mWorkAddressLines[1], mWorkAddressLines[2], mWorkAddressLines[3], mWorkAddressLines[4],
            mHomeAddressLines[0], mHomeAddressLines[1], mHomeAddressLines[2], mHomeAddressLines[3], mHomeAddressLines[4] };
        // These fields have no validation rule, so they are just reset to normal colours, undoing
        // any red from an earlier pass.
        for (JTextComponent field : passFields)
        {
            updateFieldAfterValidation(field, true);
        }

        StringBuilder errorMsgBuilder = new StringBuilder();
        final String contactStore = sConfig.user().getString("net.java.dalvinix.communicator.PERSONAL_CONTACT_STORE");
        final boolean contactStoreIsCommPortal = "CommPortal".equals(contactStore);
        // Any store value other than the one tested above, including an unset property, takes this
        // path.
        final boolean contactStoreIsOutlook = !contactStoreIsCommPortal;

        // Name and email checks run only for that store. Phone numbers are checked for every
        // store, but other stores only get the full-width check.
        if (contactStoreIsCommPortal)
        {
            validateName(errorMsgBuilder);
        }

        validatePhoneNumbers(errorMsgBuilder, contactStoreIsOutlook);

        if (contactStoreIsCommPortal)
        {
            validateEmailAddresses(errorMsgBuilder);
        }

        // Messages are appended in the order name, phone, email, IM with no separator. An empty
        // result means every check passed.
        validateIMField(errorMsgBuilder);

        // Return a string containing the error message OR an empty string if there were no errors.
        return errorMsgBuilder.toString();
    }

    /**
     * Check that the IM address is valid, if specified.
     */
    private void validateIMField(StringBuilder errorMsgBuilder)
    {
        // This checks mIMAddress, the value cached by the last updateButtonStates call, not a
        // fresh read of the field. Each character of INVALID_IM_CHARACTERS counts on its own.
        if (StringUtils.isNotBlank(mIMAddress) && StringUtils.containsAny(mIMAddress, INVALID_IM_CHARACTERS))
        {
            updateFieldAfterValidation(mIMField, false);
            String errorString = Resources.getString("plugin.contactdetails.ERROR_INVALID_IM_ADDRESS");
            errorMsgBuilder.append(errorString);
        }
        else
        {
            updateFieldAfterValidation(mIMField, true);
        }
    }

    /**
     * Check that the contact's display name is not blank.
     */
    private void validateName(StringBuilder errorMsgBuilder)
    {
        // If the subclass wants us to save the details, then we are going to validate all fields.
        // If either first or last name are specified then it's OK.
        if (detailsNeedSaving() && StringUtils.isBlank(mFirstName.getText()) && StringUtils.isBlank(mLastName.getText()))
        {
            sLogger.info("Validation failed: Contact has no name.");
            updateFieldAfterValidation(mFirstName, false);
            updateFieldAfterValidation(mLastName, false);
            String errorString = Resources.getString("plugin.contactdetails.ERROR_INVALID_NAME");
            errorMsgBuilder.append(errorString);
        }
        else
        {
            updateFieldAfterValidation(mFirstName, true);
            updateFieldAfterValidation(mLastName, true);
        }

    }

    /**
     * Check that all of the phone numbers are valid, if specified.
     */
    private void validatePhoneNumbers(StringBuilder errorMsgBuilder, boolean onlyPreventFullWidthDigits)
    {
        final JTextComponent[] phoneNumberFields = { mWorkPhone, mMobilePhone, mHomePhone, mOtherPhone, mFaxPhone };
        boolean phoneNumbersValid = true;
        boolean phoneNumbersContainFullWidthDigits = false;
        for (JTextComponent field : phoneNumberFields)
        {
            PhoneNumberValidationResult result = validatePhoneNumber(field, onlyPreventFullWidthDigits);
            switch (result)
            {
                case Allowed:
                    break;

                case DisallowedFullWidthDigits:
                    phoneNumbersContainFullWidthDigits = true;
                    phoneNumbersValid = false;
                    break;

                case DisallowedInvalidPhone:
                    phoneNumbersValid = false;
                    break;
            }
        }

        if (!phoneNumbersValid)
        {
            String errorString;
            if (phoneNumbersContainFullWidthDigits)
            {
                errorString = Resources.getString("plugin.contactdetails.ERROR_INVALID_PHONE_FULL_WIDTH");
            }
            else
            {
                errorString = Resources.getString("plugin.contactdetails.ERROR_INVALID_PHONE");
            }
            errorMsgBuilder.append(errorString);
        }
    }

    /**
     * Validate the specified phone number.
     *
     * @param field Phone number to be validated.
     * @param onlyPreventFullWidthDigits If set only perform the FullWidthDigits check, otherwise also
     * check for invalid phone.
     * @return The validation result.
     */
    private PhoneNumberValidationResult validatePhoneNumber(JTextComponent field, boolean onlyPreventFullWidthDigits)
    {
        final String number = getPhoneNumber(field);
        PhoneNumberValidationResult result = PhoneNumberValidationResult.Allowed;

        // Blank numbers are always Allowed, so an empty phone field never fails validation.
        if (StringUtils.isNotBlank(number))
        {
            // Full-width digits are checked before, and independently of, the configurable regex.
            // They are rejected even when only that check is requested.
            if (StringUtils.containsAny(number, FULL_WIDTH_DIGITS))
            {
                result = PhoneNumberValidationResult.DisallowedFullWidthDigits;
            }
            else if (!onlyPreventFullWidthDigits)
            {
                String pattern = PHONE_NUMBER_IGNORE_REGEX;
                String phone = number.replaceAll(pattern, "");

                Matcher matcher = PHONE_NUMBER_VALIDATER.matcher(phone);
                // find() accepts a match anywhere in the stripped number, so the configured
                // pattern must carry its own anchors if the whole number has to match.
                if (!matcher.find())
                {
                    sLogger.info("Validation failed: Phone number is invalid " + phone);
                    result = PhoneNumberValidationResult.DisallowedInvalidPhone;
                }
            }
        }

        // The field is recoloured on every call, which also clears red left by an earlier failed
        // validation.
        updateFieldAfterValidation(field, result == PhoneNumberValidationResult.Allowed);
        return result;
    }

    /**
     * Check that all of the email addresses are valid, if specified.
     */
    private void validateEmailAddresses(StringBuilder errorMsgBuilder)
    {
        final JTextComponent[] emailFields = { mEmail1, mEmail2 };
        boolean emailAddressesValid = true;
        for (JTextComponent field : emailFields)
        {
            final String address = field.getText();
            if (StringUtils.isNotBlank(address) && !EmailUtils.isEmailAddress(address))
            {
                sLogger.info("Validation failed: Email is invalid " + address);
                updateFieldAfterValidation(field, false);
                emailAddressesValid = false;
            }
            else
            {
                updateFieldAfterValidation(field, true);
            }

        }

        if (!emailAddressesValid)
        {
            String errorString = Resources.getString("plugin.contactdetails.ERROR_INVALID_EMAIL");
            errorMsgBuilder.append(errorString);
        }
    }

    /**
     * Update the state of text field to indicate the results of the validation.
     * 
     * @param field field to update.
     * @param passed true if the validation was OK.
     */
    private void updateFieldAfterValidation(JTextComponent field, boolean passed)
    {
        if (field == null)
        {
            return;
        }

        // Change the color to red to indicate error.
        final ColoredDefaultText coloredField = (ColoredDefaultText) field;
        if (passed)
        {
            coloredField.setForegroundColor(fTextFieldForegroundColor);
            coloredField.setDefaultTextColor(fTextFieldDefaultColor);
        }
        else
        {
            coloredField.setForegroundColor(Color.RED);
            coloredField.setDefaultTextColor(Color.RED);
        }

        // Set the text in the field to reflect the updated color.
        String currentText = field.getText();
        if (StringUtils.isWhitespace(currentText))
        {
            // If contains only whitespace then set the text to null in order to refresh the
            // display.
            field.setText(null);
        }
        else
        {
            field.setText(currentText);
        }
    }

    /**
     * Return the phone number from the specified field, with each of the characters ",.-()" removed.
     */
    private String getPhoneNumber(JTextComponent field)
    {
        String number = field.getText();
        if (number != null)
        {
            number = number.replaceAll("[,.\\-\\(\\)]", "");
        }
        return number;
    }

    /*
     * Conversion from and to detail objects.
     */

    /**
     * Convert the details in the UI into a collection of detail objects so that they can be stored
     * in the model.
     */
    @Override
    public ArrayList<GenericDetail> convertUIToDetails()
    {
        // Every detail is added even when blank, so the list always has 23 entries: 2 name, 10
        // address, 3 main, 5 phone, 2 email and 1 IM. Phone values pass through getPhoneNumber
        // first.
        final ArrayList<GenericDetail> newDetails = new ArrayList<GenericDetail>();

        // Add the new details.
        newDetails.add(new FirstNameDetail(mFirstName.getText()));
        newDetails.add(new LastNameDetail(mLastName.getText()));
        newDetails.add(new WorkAddressDetail(mWorkAddressLines[0].getText()));
        newDetails.add(new WorkCityDetail(mWorkAddressLines[1].getText()));
        newDetails.add(new WorkProvinceDetail(mWorkAddressLines[2].getText()));
        newDetails.add(new WorkPostalCodeDetail(mWorkAddressLines[3].getText()));
        newDetails.add(new WorkCountryDetail(mWorkAddressLines[4].getText()));
        newDetails.add(new AddressDetail(mHomeAddressLines[0].getText()));
        newDetails.add(new CityDetail(mHomeAddressLines[1].getText()));
        newDetails.add(new ProvinceDetail(mHomeAddressLines[2].getText()));
        newDetails.add(new PostalCodeDetail(mHomeAddressLines[3].getText()));
        newDetails.add(new CountryDetail(mHomeAddressLines[4].getText()));
        newDetails.add(new NicknameDetail(mNickname.getText()));
        newDetails.add(new WorkTitleDetail(mJobTitle.getText()));
        newDetails.add(new WorkOrganizationNameDetail(mOrganization.getText()));
        newDetails.add(new WorkPhoneDetail(getPhoneNumber(mWorkPhone)));
        newDetails.add(new MobilePhoneDetail(getPhoneNumber(mMobilePhone)));
        newDetails.add(new HomePhoneDetail(getPhoneNumber(mHomePhone)));
        newDetails.add(new OtherPhoneDetail(getPhoneNumber(mOtherPhone)));
        newDetails.add(new FaxDetail(getPhoneNumber(mFaxPhone)));
        newDetails.add(new EmailAddress1Detail(mEmail1.getText()));
        newDetails.add(new EmailAddress2Detail(mEmail2.getText()));
        newDetails.add(new PersonalContactDetails.IMDetail(getUIIMAddress(), ""));

        return newDetails;
    }

    /**
     * Set the user's first and last name.
     */
    @Override
    public void setUIName(String name)
    {
        String pattern = PHONE_NUMBER_IGNORE_REGEX;
        // A name that passes the phone validator after stripping is taken to be a number and
        // ignored. name must not be null.
        String phone = name.replaceAll(pattern, "");
        Matcher matcher = PHONE_NUMBER_VALIDATER.matcher(phone);
        if (!matcher.find())
        {
            final String separator = " ";
            // Splits at the first space: "Ann Marie Lee" gives first "Ann" and last "Marie Lee".
            // Without a space the whole name becomes the first name and the last name is set to
            // "".
            mFirstName.setText(StringUtils.substringBefore(name, separator));
            mLastName.setText(StringUtils.substringAfter(name, separator));
        }
    }

    /**
     * Set the user's telephone number.
     */
    @Override
    public void setUIPhoneNumber(String phoneNumber)
    {
        String pattern = PHONE_NUMBER_IGNORE_REGEX;
        // The stripped form is what gets shown. phoneNumber must not be null.
        phoneNumber = phoneNumber.replaceAll(pattern, "");
        if (PHONE_NUMBER_VALIDATER.matcher(phoneNumber).find())
        {
            mWorkPhone.setText(phoneNumber);
        }
        else
        {
            sLogger.info("Phone number is not valid so is not set in UI: " + phoneNumber);
        }
    }

    /**
     * Add the specified contact details to the UI.
     */
    @Override
    public void setUIAddresses(ContactDetail... contactDetails)
    {
        for (ContactDetail detail : contactDetails)
        {
            String address = detail.getDetail();

            Category category = detail.getCategory();
            if (category != null)
            {
                switch (category)
                {
                case Email:
                    // Fills the first blank email field. A third address is dropped.
                    if (StringUtils.isBlank(mEmail1.getText()))
                    {
                        mEmail1.setText(address);
                    }
                    else if (StringUtils.isBlank(mEmail2.getText()))
                    {
                        mEmail2.setText(address);
                    }
                    break;

                case Phone:
                    Collection<SubCategory> subCats = ImmutableList.copyOf(detail.getSubCategories());
                    if (subCats == null || subCats.size() <= 0)
                    {
                        // Without subcategories the number goes into the first blank of work,
                        // home, mobile and other, in that order. Fax is never filled here.
                        for (JTextComponent field : new JTextComponent[] { mWorkPhone, mHomePhone, mMobilePhone, mOtherPhone })
                        {
                            if (StringUtils.isBlank(field.getText()))
                            {
                                field.setText(address);
                                break;
                            }
                        }
                    }
                    else
                    {
                        // Subcategories are tried in order, and the first one that places the
                        // number stops the loop. A subcategory whose own field is taken falls
                        // through to other phone if that is blank.
                        for (SubCategory sc : subCats)
                        {
                            if (SubCategory.Work.equals(sc) && StringUtils.isBlank(mWorkPhone.getText()))
                            {
                                mWorkPhone.setText(address);
                                break;
                            }
                            else if (SubCategory.Home.equals(sc) && StringUtils.isBlank(mHomePhone.getText()))
                            {
                                mHomePhone.setText(address);
                                break;
                            }
                            else if (SubCategory.Mobile.equals(sc) && StringUtils.isBlank(mMobilePhone.getText()))
                            {
                                mMobilePhone.setText(address);
                                break;
                            }
                            else if (StringUtils.isBlank(mOtherPhone.getText()))
                            {
                                mOtherPhone.setText(address);
                                break;
                            }
                        }
                    }
                    break;

                case InstantMessaging:
                    if (getIMProvider() != null && mIMField != null && StringUtils.isBlank(mIMField.getText()))
                    {
                        mIMField.setText(address);
                        if (mIMComboBox != null)
                        {
                            mIMComboBox.setVisible(false);
                            mIMField.setVisible(true);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Set the specified list of details into the UI.
     */
    @Override
    public void setUIDetails(Map<String, String> details)
    {
        if (details != null)
        {
            // Keys not in this map are ignored. "displayName" fills the nickname field and
            // "location" fills the first work address line.
            final Map<String, JTextComponent> fieldMap = new HashMap<String, JTextComponent>();
            fieldMap.put("firstName", mFirstName);
            fieldMap.put("lastName", mLastName);
            fieldMap.put("displayName", mNickname);
            fieldMap.put("title", mJobTitle);
            fieldMap.put("organization", mOrganization);
            fieldMap.put("location", mWorkAddressLines[0]);

            for (String key : details.keySet())
            {
                if (fieldMap.containsKey(key))
                {
                    fieldMap.get(key).setText(details.get(key));
                }
            }
        }
    }

    /**
     * Retrieve the display name of the user.
     * 
     * @return the display name.
     */
    @Override
    public String getUIDisplayName()
    {
        final String displayName;
        final String firstName = mFirstName.getText();
        final String lastName = mLastName.getText();
        // "Ann" and "Lee" give "Ann Lee". An empty first name returns the last name unchanged,
        // which may itself be empty or null.
        if (firstName == null || firstName.length() == 0)
        {
            displayName = lastName;
        }
        else if (lastName != null && lastName.length() != 0)
        {
            displayName = firstName + " " + lastName;
        }
        else
        {
            displayName = firstName;
        }

        return displayName;
    }

    /**
     * Retrieve the text value of the IM address field.
     * 
     * @return the IM address value (might be {@code null}).
     */
    @Override
    public String getUIIMAddress()
    {
        // Without an IM provider the address is always "", whatever the fields hold.
        if (getIMProvider() == null)
        {
            return "";
        }

        String imAddress = "";

        // A visible text field takes precedence over the combo selection.
        if (mIMField != null && mIMField.isVisible())
        {
            imAddress = mIMField.getText();
        }
        else if (mIMComboBox != null)
        {
            IMComboBoxDisplayItem selectedItem = (IMComboBoxDisplayItem) mIMComboBox.getSelectedItem();
            imAddress = selectedItem.getIMAddress();
        }

        // Trimmed, so an address of only spaces reads as "".
        return imAddress == null ? null : imAddress.trim();
    }

    /**
     * Return {@code true} if any of the user editable text fields contain text. The name fields
     * are only checked if no IM address has been entered.
     */
    @Override
    public boolean detailsNeedSaving()
    {
        boolean detailsChanged = false;
        // The IM field itself is never checked. The name fields count only when no IM address is
        // entered.
        List<JTextComponent> textFields = getTextFields(StringUtils.isBlank(getUIIMAddress()), false);

        for (JTextComponent field : textFields)
        {
            if (StringUtils.isNotBlank(field.getText()))
            {
                detailsChanged = true;
                break;
            }
        }

        return detailsChanged;
    }

    /**
     * Return a list of fields from the ContactDetails UI which should be checked for content.
     * 
     * @param includeNameFields if set, also include the name fields in the returned list.
     * @param includeIMField if set, also include the IM field in the returned list (only if the IM
     * field is present).
     *
     * @return a List of applicable JTextComponents, never {@code null}.
     */
    private List<JTextComponent> getTextFields(boolean includeNameFields, boolean includeIMField)
    {
        List<JTextComponent> textFields =
                new ArrayList<JTextComponent>(Arrays.asList(new JTextComponent[]
                { mWorkAddressLines[0], mWorkAddressLines[1], mWorkAddressLines[2],
                  mWorkAddressLines[3], mWorkAddressLines[4], mHomeAddressLines[0], mHomeAddressLines[1],
                  mHomeAddressLines[2], mHomeAddressLines[3], mHomeAddressLines[4], mNickname,
                  mJobTitle, mOrganization, mWorkPhone, mMobilePhone, mHomePhone, mOtherPhone,
                  mFaxPhone, mEmail1, mEmail2 }));

        if (includeNameFields)
        {
            textFields.add(mFirstName);
            textFields.add(mLastName);
        }

        if (includeIMField && mIMField != null)
        {
            textFields.add(mIMField);
        }

        // Filter out any null text fields.
        textFields = textFields.stream().filter(Objects::nonNull).collect(Collectors.toList());

        return textFields;
    }

    /**
     * Return {@code true} if a user saving details would result in a new record being created in
     * the platform personal contact (override needed to handle the case where a personal contact
     * has not been supplied so that the derived class can control how that is interpreted).
     */
    @Override
    public boolean personalContactCreated()
    {
        // A new personal record counts as created only when there is no personal contact and some
        // field holds text.
        return detailsNeedSaving() && mPersonalContact == null;
    }

    /**
     * Return {@code true} if an IM buddy is being edited (i.e. the it was an existing IM ID before
     * the contact window was opened and it is still an IM ID once the user presses the OK button).
     * 
     * @return true if the IM Id has been edited.
     */
    @Override
    public boolean imContactEdited()
    {
        // Note that the UI IM field may still be visible and empty even if there was a buddy.
        return wasIMBuddy() && nowIMBuddy() && !getIMDetail().equalsIgnoreCase(getUIIMAddress());
    }

    /**
     * Return {@code true} if an IM  buddy is being deleted (i.e. the it was an existing IM ID before
     * the contact window was opened and is null after the user presses the OK button).
     * 
     * @return true if the IM Id has been deleted.
     */
    @Override
    public boolean imContactDeleted()
    {
        return wasIMBuddy() && !nowIMBuddy();
    }

    /**
     * Used to determine if the contact is now an IM buddy.
     * 
     * @return {@code true} if the IM field currently contains an address.
     */
    private boolean nowIMBuddy()
    {
        return getUIIMAddress() != null && getUIIMAddress().length() > 0;
    }

    /**
     * @return {@code true} if the IM field contained valid data when we were created.
     */
    private boolean wasIMBuddy()
    {
        // Implementations should return null if there is no IM buddy, so just null test here.
        return getIMProvider() != null && getIMDetail() != null && getIMDetail().length() > 0;
    }

    /**
     * Used to determine if the contact has become an IM buddy.
     * 
     * @return true if the contact wasn't an IM buddy but now is.
     */
    @Override
    public boolean imContactCreated()
    {
        return !wasIMBuddy() && nowIMBuddy();
    }

    /**
     * Return the appropriate hint for the IM field, using the domain from configuration with a
     * fallback to the example domain.
     * 
     * @return the IM address field hint.
     */
    private String getChatHint()
    {
        // Get the domain from config with ultimate fallback to EXAMPLE_DOMAIN.
        String imDomain = sConfig.user().getString(IM_DOMAIN_PROP, Resources.getString("service.gui.EXAMPLE_DOMAIN"));
        // The domain is passed as the single argument of the localised guidance text.
        return UtilActivator.getResources().getI18NString("plugin.contactdetails.guidance.IM", new String[] { imDomain });
    }

    /**
     * Respond to changes in the content of any of the text fields dependent on this dialog.
     */
    @Override
    public void insertUpdate(DocumentEvent evt)
    {
        // A change has been detected, so update button states.
        updateButtonStates(isAllFieldsEmpty());
    }

    protected void updateButtonStates(boolean allFieldsEmpty)
    {
        // The button states could change if they are due to be enabled/disabled or the edit button
        // has been hidden.
        boolean oldValue = allTextFieldsEmpty;
        allTextFieldsEmpty = allFieldsEmpty;
        String oldIMAddress = mIMAddress;
        mIMAddress = getUIIMAddress();
        // Buttons are refreshed only when the emptiness flag flips or the IM address is not the
        // same String reference as the cached one. Each button's name must be a ControlButtonTypes
        // constant name, or valueOf throws IllegalArgumentException.
        if (oldValue != allTextFieldsEmpty || oldIMAddress != mIMAddress)
        {
            for (JButton button : mButtons)
            {
                // Ensure that the button state is refreshed in the UI.
                boolean hasPersonalContact = mPersonalContact != null;
                boolean hasIMAddress = !StringUtils.isBlank(mIMAddress);
                ControlButtonTypes.valueOf(button.getName()).updateButtonState(button, allTextFieldsEmpty, hasPersonalContact, hasIMAddress);
            }
        }
    }

    public void deleteUpdate(DocumentEvent evt)
    {
        // A change has been detected, so update button states.
        updateButtonStates(isAllFieldsEmpty());
    }

    /**
     * Return {@code true} only if all of the user editable text fields are blank.
     */
    private boolean isAllFieldsEmpty()
    {
        boolean allFieldsEmpty = true;
        // The IM field is excluded, so an IM address alone leaves the form counted as empty.
        for (JTextComponent textField : getTextFields(true, false))
        {
            if (!StringUtils.isBlank(textField.getText()))
            {
                allFieldsEmpty = false;
                break;
            }
        }

        return allFieldsEmpty;
    }

    @Override
    public void changedUpdate(DocumentEvent event)
    {
        // Nothing to do.
    }

    @Override
    public void removeUpdate(DocumentEvent event)
    {
        deleteUpdate(event);
    }

    @Override
    protected void addMeetingDetail(TransparentPanel detailsPanel)
    {
        // Nothing to do.
    }
}
