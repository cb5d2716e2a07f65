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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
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
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.CountryDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.EmailAddress1Detail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.EmailAddress2Detail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.HomePhoneDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.IMDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.OtherPhoneDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.WorkCountryDetail;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails.WorkTitleDetail;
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

import org.apache.commons.lang3.StringUtils;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ImageIconFuture;

/**
 * This class deals with displaying, editing and saving contact information
 * when we are allowed to edit the details.
 */
public abstract class UserEditableContactDisplayer
    extends AbstractContactDisplayer
    implements DocumentListener
{
    /**
     * The logger.
     */
    private static final Logger sLogger =
            Logger.getLogger(UserEditableContactDisplayer.class);

    /**
     * Guidance text for the address panels
     */
    private static final String[] ADDRESS_GUIDANCE_TEXT =
    {
        Resources.getString("plugin.contactdetails.guidance.ADDRESS_STREET"),
        Resources.getString("plugin.contactdetails.guidance.ADDRESS_CITY"),
        Resources.getString("plugin.contactdetails.guidance.ADDRESS_REGION"),
        Resources.getString("plugin.contactdetails.guidance.ADDRESS_POST_CODE"),
        Resources.getString("plugin.contactdetails.guidance.ADDRESS_COUNTRY")
    };

    /**
     * The number of address street fields
     */
    private static final int ADDRESS_STREET_ROWS = 3;

    /**
     * Configuration service.
     */
    private static final ConfigurationService sConfig =
        ContactDetailsActivator.getConfigurationService();

    /**
     * The property name for the user's IM domain.
     */
    private static final String IM_DOMAIN_PROP =
                                 "net.java.dalvinix.communicator.im.IM_DOMAIN";

    /**
     * The property holding the regex used to validate phone numbers.
     */
    private static final String PHONE_REGEX_KEY =
            "net.java.dalvinix.communicator.plugin.contactdetails.PHONE_NUMBER_REGEX";

    /**
     * This is the regex that is used to determine if a phone number is valid.
     */
    private static final String phonePattern =
            (String)sConfig.user().getProperty(PHONE_REGEX_KEY);

    /**
     * The compiled pattern used to validate phone numbers.
     */
    private final Pattern PHONE_NUMBER_VALIDATER = Pattern.compile(phonePattern);

    /**
     * A regex that captures the characters to not use for the validation above
     * This regex should capture like for like characters.
     */
    private static final String PHONE_NUMBER_IGNORE_REGEX =
                                ConfigurationUtils.getPhoneNumberIgnoreRegex();

    /**
     * IM address characters that are not allowed
     */
    private static final String INVALID_IM_CHARACTERS = "\\&\"':<>";

    /**
     * Full width digits
     */
    private static final String FULL_WIDTH_DIGITS = "０１２３４５６７８９";

    /**
     * The default colors of the text fields, restored when validation passes.
     */
    private final Color fTextFieldForegroundColor;
    private final Color fTextFieldDefaultColor;

    /**
     * Private working variables
     */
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

    private JTextComponent[] mWorkAddressLines = new JTextComponent[5];
    private JTextComponent[] mHomeAddressLines = new JTextComponent[5];

    private JComboBox<Object> mIMComboBox;
    private JTextComponent mIMField;
    private boolean allTextFieldsEmpty = true;
    private String mIMAddress = "";

    /**
     * The grey border used to indicate the BG fields are uneditable
     */
    private final Color BG_BORDER_COLOR = new Color(0x999999);

    /**
      * The grey background used to indicate the BG fields are uneditable
      */
    private static final Color BG_FIELD_COLOR = new Color(0xE0E0E0);

    /**
     * The phone number validation may be performed at different points in
     * the save operation with different effects if it fails. The enum is
     * used to determine the type of processing that will be performed as a
     * result of the validation.
     */
    private enum PhoneNumberValidationResult
    {
        /**
         * Passed, or blank.
         */
        Allowed,
        /**
         * Contains full-width digits; this result takes priority over any regex failure.
         */
        DisallowedFullWidthDigits,
        /**
         * Failed the configured phone regex; this is checked only when more than full-width digits
         * are being blocked.
         */
        DisallowedInvalidPhone
    }


    protected UserEditableContactDisplayer(ContactDetailsWindow detailsWindow,
                                           MetaContact metaContact)
    {
        super(detailsWindow, metaContact);
        // This throwaway field supplies the default text and guidance colours, which
        // updateFieldAfterValidation() restores after a failed check has turned a field red.
        ContactDetailTextField c = new ContactDetailTextField("");
        fTextFieldForegroundColor = c.getForegroundColor();
        fTextFieldDefaultColor = c.getDefaultTextColor();
    }

    protected void addDetailListeners()
    {
        ArrayList<JTextComponent> textFields = getTextFields(true, true);
        textFields.add(mFirstName);
        textFields.add(mLastName);
        textFields.add(mNickname);
        for(JTextComponent field : textFields)
        {
            // A null field, such as an IM field that was never built, fails both instanceof checks
            // and is skipped. The fields must already exist when this runs.
            if(field instanceof JTextField)
                ((JTextField)field).getDocument().addDocumentListener(this);
            else if(field instanceof JTextArea)
                ((JTextArea)field).getDocument().addDocumentListener(this);
        }
    }

    /* (non-Javadoc)
     * @see net.java.dalvinix.communicator.plugin.contactdetails
     *             .displayer.AbstractContactDisplayer#createTitle()
     */
    public String createTitle()
    {
        return Resources.getString("plugin.contactdetails.EDIT_CONTACT");
    }

    /* (non-Javadoc)
    * @see net.java.dalvinix.communicator.plugin.contactdetails
    *             .displayer.AbstractContactDisplayer#createDetailsPanel()
    */
    public TransparentPanel createDetailsPanel()
    {
        TransparentPanel detailsPanel;
        detailsPanel = super.createDetailsPanel();

        // if we are dealing with a BG Contact, make some fields uneditable
        setBGFieldUI();

        return detailsPanel;
    }

    /**
     * Set the fields in the UI non-editable and in a grey background for
     * a BG Contact
     */
    private void setBGFieldUI()
    {
        if (mBGContact != null)
        {
            sLogger.info("Got a BG contact - disable some fields");
            Border bgOuter = BorderFactory.createLineBorder(BG_BORDER_COLOR);
            Border bgInner = BorderFactory.createEmptyBorder(2,2,2,2);
            Border bgCompound = BorderFactory.createCompoundBorder(bgOuter, bgInner);

            // Null entries, such as IM widgets that were never built, are skipped. Any entry that
            // is not a text component must be a JComboBox.
            List<JComponent> bgFields = getBGFields();
            for (JComponent field : bgFields)
            {
                if (field != null)
                {
                    if (field instanceof JTextComponent) {
                        ((JTextComponent) field).setEditable(false);
                    }
                    else
                    {
                        ((JComboBox) field).setEditable(false);
                    }
                    field.setEnabled(false);
                    field.setBackground(BG_FIELD_COLOR);
                    field.setBorder(bgCompound);
                }
            }
        }
    }


    /**
     * If we are dealing with a BG contact certain fields are uneditable.
     * @return A list of the fields that are uneditable for a BG contact
     */
    private List<JComponent> getBGFields()
    {
        List<JComponent> bgFields = new ArrayList<JComponent>();

        bgFields.add(mFirstName);
        bgFields.add(mLastName);
        bgFields.add(mWorkPhone);

        // only include the IM field if IM is provisioned from CommPortal.
        if ("CommPortal".equals(ConfigurationUtils.getImProvSource()))
        {
            sLogger.debug("Using CommPortal IM so also disable the IM Field");
            bgFields.add(mIMField);
            bgFields.add(mIMComboBox);
        }

        // Disable OtherPhone, if the BG contact has a BG OtherDetail
        String bgOtherDetail = getDetailFromContact(OtherPhoneDetail.class,
                                                    mBGContact);
        // The other phone field is locked only when the BG contact itself holds a non-blank other
        // number.
        if (!StringUtils.isBlank(bgOtherDetail))
        {
            bgFields.add(mOtherPhone);
        }

        return bgFields;
    }

    /**
     * Get the label to display whether this is a BG contact or not
     * @param name The label for the field
     * @return The label if not a BG contact. The label with an asterisk if
     * it is a BG contact
     */
    private String getFieldLabelForBGContact(String name)
    {
        if (mBGContact == null)
        {
            return name;
        }
        else
        {
            // Add an asterisk for BG fields
            String lbl;
            if (name.endsWith(":"))
            {
                // Example: "Work:" becomes "Work*:". Every colon in the label gets an asterisk,
                // not just the last one.
                lbl = name.replaceAll(":", "*:");
            }
            else
            {
                lbl = name + "*";
            }
            return lbl;
        }
    }

    /**
     * Reset fields that should be non-editable depending on if we are dealing
     * with a BG Contact or not.
     */
    public void onSaveFinished()
    {
        super.onSaveFinished();
        // Applies the locked appearance again after the base class has handled the end of a save.
        setBGFieldUI();
    }

    /**
     * Add the form components related to the contact's name.
     *
     * @param detailsPanel the panel to add the Name to.
     */
    protected void addName(TransparentPanel detailsPanel)
    {
        // configure an element for the contact's name label.
        JLabel nameLabel = new JLabel(getFieldLabelForBGContact(DISPLAY_NAME_LABEL));
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
        GridBagConstraints nameLabelC = createPanelGridBagConstraints(0);
        nameLabelC.gridx = 0;
        nameLabelC.anchor = GridBagConstraints.EAST;
        detailsPanel.add(nameLabel, nameLabelC);

        // configure an element for the contact's first name.
        mFirstName = new ContactDetailTextField(FIRST_NAME_GUIDANCE)
                {
                    private static final long serialVersionUID = 0L;

                    public void focusGained(FocusEvent e)
                    {
                        // Focusing either name field clears the red state on both, since the name
                        // check fails them as a pair.
                        updateFieldAfterValidation(this, true);
                        updateFieldAfterValidation(mLastName, true);
                        super.focusGained(e);
                    }
                };
        mFirstName.setText(getFirstName());
        GridBagConstraints firstNameC = createPanelGridBagConstraints(0);
        firstNameC.gridx = 1;
        firstNameC.fill = GridBagConstraints.HORIZONTAL;
        firstNameC.gridwidth = 2;
        firstNameC.weightx = 0.5;
        firstNameC.weighty = 0.5;
        detailsPanel.add(mFirstName, firstNameC);

        // configure an element for the contact's last name.
        mLastName = new ContactDetailTextField(LAST_NAME_GUIDANCE)
                {
                    private static final long serialVersionUID = 0L;

                    public void focusGained(FocusEvent e)
                    {
                        updateFieldAfterValidation(mFirstName, true);
                        updateFieldAfterValidation(this, true);
                        super.focusGained(e);
                    }
                };
        mLastName.setText(getLastName());
        // Give both name fields the same fixed size.
        Dimension textFieldSize = mLastName.getPreferredSize();
        // Both name fields are pinned to the last name's preferred size, so they keep equal
        // widths.
        mFirstName.setMaximumSize(textFieldSize);
        mFirstName.setMinimumSize(textFieldSize);
        mLastName.setMaximumSize(textFieldSize);
        mLastName.setMinimumSize(textFieldSize);
        GridBagConstraints lastNameC = createPanelGridBagConstraints(0);
        lastNameC.gridx = 3;
        lastNameC.fill = GridBagConstraints.HORIZONTAL;
        lastNameC.weightx = 0.5;
        lastNameC.weighty = 0.5;
        detailsPanel.add(mLastName, lastNameC);

        // configure the padding inserted after the last name.
        GridBagConstraints lastNamePaddingC = createPanelGridBagConstraints(0);
        lastNamePaddingC.gridx = 4;
        lastNamePaddingC.insets = HORIZONTAL_INSETS;
    }

    /**
     * Add the form components related to the contact's main details.
     *
     * @param detailsPanel the panel to add the main details to.
     */
    protected void addMainDetails(TransparentPanel detailsPanel)
    {
        // add fields for the contact's main details.
        String nickname = getDetail(NicknameDetail.class);
        String jobTitle = getDetail(WorkTitleDetail.class);
        String organization = getDetail(WorkOrganizationNameDetail.class);

        // add elements for each of the supported details.
        int rowIndex = 10;
        // Rows 10, 11 and 12. GridBagLayout gives empty rows no height, so the gaps between blocks
        // (rows 0, 10, 20, 40, 50, 70) add no space.
        mNickname = addMainDetail(nickname, NICKNAME_LABEL, NICKNAME_GUIDANCE,
                                  rowIndex++, detailsPanel);
        mJobTitle = addMainDetail(jobTitle, JOB_TITLE_LABEL, JOB_TITLE_GUIDANCE,
                                  rowIndex++, detailsPanel);
        mOrganization = addMainDetail(organization, ORG_LABEL, ORG_GUIDANCE,
                                      rowIndex++, detailsPanel);
    }

    /**
     * Add an element for a specific main details field to the form.
     *
     * @param detail the current value of the field.
     * @param labelText the display name of the field.
     * @param guidanceText the guidance text shown in the empty field.
     * @param rowIndex the row index of the field.
     * @param detailsPanel the panel to add the element to.
     */
    private ContactDetailTextField addMainDetail(
            String detail,
            String labelText,
            String guidanceText,
            int rowIndex,
            Container detailsPanel)
    {
        // Add the label
        JLabel label = new JLabel(labelText);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        GridBagConstraints labelConstraints =
                createPanelGridBagConstraints(rowIndex);
        labelConstraints.gridx = 0;
        labelConstraints.anchor = GridBagConstraints.EAST;
        detailsPanel.add(label, labelConstraints);

        // Add the editable field
        ContactDetailTextField textField = new ContactDetailTextField(guidanceText);
        textField.setText(detail);
        GridBagConstraints textFieldConstraints =
                createPanelGridBagConstraints(rowIndex);
        textFieldConstraints.gridx = 1;
        textFieldConstraints.gridwidth = 3;
        textFieldConstraints.weighty = 0.5;
        textFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        detailsPanel.add(textField, textFieldConstraints);

        return textField;
    }

    /**
     * The photo is not shown in this displayer.
     * @see net.java.dalvinix.communicator.plugin.contactdetails.displayer.AbstractContactDisplayer#addPhoto(net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel)
     */
    protected void addPhoto(TransparentPanel detailsPanel)
    {
        // Not required
    }

    /**
     * Add address details to the resource panel.
     *
     * @param detailsPanel the panel to add the details to.
     */
    protected void addAddressDetails(TransparentPanel detailsPanel)
    {
        // Add the "Address:" label
        final int labelRow = 20;
        addAddressLabel(ADDRESS_LABEL, labelRow, detailsPanel);
        int rowIndex = labelRow;

        // Get the address details
        String[] workAddressDetails = {
            getDetail(WorkAddressDetail.class),
            getDetail(WorkCityDetail.class),
            getDetail(WorkProvinceDetail.class),
            getDetail(WorkPostalCodeDetail.class),
            getDetail(WorkCountryDetail.class),
        };
        String[] homeAddressDetails = {
            getDetail(AddressDetail.class),
            getDetail(CityDetail.class),
            getDetail(ProvinceDetail.class),
            getDetail(PostalCodeDetail.class),
            getDetail(CountryDetail.class),
        };

        // Work
        rowIndex = labelRow;
        mWorkAddressLines =
                addAddressDetails(workAddressDetails, WORK_DETAIL_LABEL, rowIndex, detailsPanel);

        // Home
        rowIndex = labelRow + 10;
        mHomeAddressLines =
                addAddressDetails(homeAddressDetails, HOME_DETAIL_LABEL, rowIndex, detailsPanel);
    }

    /**
     * Add an individial address to the form.
     *
     * @param addressDetails the street, suburb, postcode, region and country.
     * @param dropdownText the text of the label (eg. "Work").
     *
     */
    private JTextComponent[] addAddressDetails(
            String[] addressDetails,
            String dropdownText,
            int rowIndex,
            Container detailsPanel)
    {
        // Add the label element.
        JLabel dropDown = new JLabel(dropdownText);
        dropDown.setFont(dropDown.getFont().deriveFont(Font.BOLD));
        GridBagConstraints dropDownC = createPanelGridBagConstraints(rowIndex);
        dropDownC.gridx = 1;
        dropDownC.anchor = GridBagConstraints.WEST;
        detailsPanel.add(dropDown, dropDownC);

        // Get the accessible description prefix
        String accessibility = ADDRESS_LABEL + " " + dropdownText + " ";

        JTextComponent[] addressTextComponents =
            new JTextComponent[addressDetails.length];

        // Configure a scroll pane to hold the street field and add address
        // street.
        SIPCommTextArea addressStreet =
                                 new SIPCommTextArea(ADDRESS_GUIDANCE_TEXT[0],
                                                     ADDRESS_STREET_ROWS, 0)
          {
              private static final long serialVersionUID = 0L;

              protected void processComponentKeyEvent(KeyEvent keyEvent)
              {
                  // Tab and Shift+Tab move focus out of the multi-line street area instead of
                  // inserting a tab. The event is consumed and the superclass handler is not
                  // called for it.
                  if(keyEvent.getKeyCode() == KeyEvent.VK_TAB &&
                     keyEvent.getID() == KeyEvent.KEY_PRESSED)
                  {
                      if(keyEvent.isShiftDown())
                      {
                          transferFocusBackward();
                      }
                      else
                      {
                          transferFocus();
                      }

                      keyEvent.consume();
                  }
                  else
                  {
                      super.processComponentKeyEvent(keyEvent);
                  }
              }
          };
        AccessibilityUtils.setDescription(addressStreet, accessibility +
                                          ADDRESS_GUIDANCE_TEXT[0]);
        addressStreet.setText(addressDetails[0]);
        addressTextComponents[0] = addressStreet;
        SIPCommScrollPane addressStreetS = new SIPCommScrollPane();
        addressStreetS.setViewportView(addressStreet);
        // Copies the first-name field's border, so addName() must have run before any address is
        // added.
        addressStreetS.setBorder(mFirstName.getBorder());
        addressStreetS.setHorizontalScrollBarPolicy(
                            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Set the fixed size
        Dimension edgeSize = addressStreetS.getPreferredSize();
        addressStreetS.setMaximumSize(edgeSize);
        addressStreetS.setMinimumSize(edgeSize);
        GridBagConstraints addressStreetC =
                               createPanelGridBagConstraints(rowIndex);
        addressStreetC.gridx = 2;
        addressStreetC.gridwidth = 2;
        // The street area spans ADDRESS_STREET_ROWS grid rows, and the remaining fields start
        // below it. Example: the work block starts at row 20, the street takes rows 20–22, and
        // city, region, post code and country take rows 23–26, which leaves room before the home
        // block at row 30.
        addressStreetC.gridheight = ADDRESS_STREET_ROWS;
        addressStreetC.fill = GridBagConstraints.HORIZONTAL;
        addressStreetC.weighty = 0.5;
        detailsPanel.add(addressStreetS, addressStreetC);

        // Configure elements for each of the other potential address detail
        // fields.
        rowIndex += ADDRESS_STREET_ROWS;
        // The index ii picks both the guidance text and the value. So addressDetails must follow
        // the order street, city, region, post code, country, and must have no more entries than
        // ADDRESS_GUIDANCE_TEXT.
        for (int ii = 1; ii < addressDetails.length; ii++)
        {
            JTextComponent tc = new ContactDetailTextField(ADDRESS_GUIDANCE_TEXT[ii]);
            tc.setText(addressDetails[ii]);
            addressTextComponents[ii] = tc;
            AccessibilityUtils.setDescription(tc, accessibility +
                    ADDRESS_GUIDANCE_TEXT[ii]);

            GridBagConstraints tcC =
                                   createPanelGridBagConstraints(rowIndex);
            tcC.gridx = 2;
            tcC.gridwidth = 2;
            tcC.weighty = 0.5;
            tcC.fill = GridBagConstraints.HORIZONTAL;
            detailsPanel.add(tc, tcC);

            rowIndex++;
        }

        return addressTextComponents;
    }

    /**
     * Add an element for each phone number to the form.
     *
     * @param detailsPanel the panel to add the details to.
     */
    protected void addPhoneNumbers(TransparentPanel detailsPanel)
    {
        // add fields for the contact details containing phone numbers.
        int rowIndex = 40;
        String workPhone = getDetail(WorkPhoneDetail.class);
        String mobilePhone = getDetail(MobilePhoneDetail.class);
        String homePhone = getDetail(HomePhoneDetail.class);
        String otherPhone = getDetail(OtherPhoneDetail.class);
        String faxPhone = getDetail(FaxDetail.class);
        
        // add the editable details.  First, the label.
        JLabel phoneLabel = new JLabel(PHONE_NUMBER_LABEL);
        phoneLabel.setFont(phoneLabel.getFont().deriveFont(Font.BOLD));
        GridBagConstraints labelC = createPanelGridBagConstraints(rowIndex);
        labelC.gridx = 0;
        labelC.anchor = GridBagConstraints.EAST;
        detailsPanel.add(phoneLabel, labelC);

        String bgOtherDetail = getDetailFromContact(OtherPhoneDetail.class,
                                                    mBGContact);

        String otherDetailLabel;
        // The other phone label gets the asterisk only when that field is actually locked; see
        // getBGFields().
        if (StringUtils.isBlank(bgOtherDetail))
        {
            otherDetailLabel = OTHER_DETAIL_LABEL;
        }
        else
        {
            otherDetailLabel = getFieldLabelForBGContact(OTHER_DETAIL_LABEL);
        }

        mWorkPhone = addPhoneNumber(
                workPhone, getFieldLabelForBGContact(WORK_DETAIL_LABEL), rowIndex++, detailsPanel);
        mHomePhone = addPhoneNumber(homePhone, HOME_DETAIL_LABEL, rowIndex++, detailsPanel);
        mMobilePhone = addPhoneNumber(mobilePhone, MOBILE_DETAIL_LABEL, rowIndex++, detailsPanel);
        mOtherPhone = addPhoneNumber(otherPhone, otherDetailLabel, rowIndex++, detailsPanel);
        mFaxPhone = addPhoneNumber(faxPhone, FAX_DETAIL_LABEL, rowIndex++, detailsPanel);
    }

    /**
     * Add an element for a specific phone number field to the form.
     *
     * @param detail the current phone number.
     * @param labelText display name of the phone number field (eg. "Work").
     * @param rowIndex the row index of the field.
     * @param detailsPanel the panel to add the element to.
     */
    private ContactDetailTextField addPhoneNumber(String detail,
                                            String labelText,
                                            int rowIndex,
                                            Container detailsPanel)
    {
        // Add the label
        JLabel label = new JLabel(labelText);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        GridBagConstraints labelConstraints =
                createPanelGridBagConstraints(rowIndex);
        labelConstraints.gridx = 1;
        labelConstraints.anchor = GridBagConstraints.WEST;
        detailsPanel.add(label, labelConstraints);

        // Add the editable field
        ContactDetailTextField textField =
            new ContactDetailTextField(PHONE_NUMBER_GUIDANCE, 32)
            {
                private static final long serialVersionUID = 0L;

                public void focusGained(FocusEvent e)
                {
                    updateFieldAfterValidation(this, true);
                    super.focusGained(e);
                }
            };

        // For the accessible name append the label text to the phone number
        // prefix
        String accessibleName = PHONE_NUMBER_LABEL + " " + labelText;
        AccessibilityUtils.setDescription(textField, accessibleName);

        textField.setText(detail);
        GridBagConstraints textFieldConstraints =
                createPanelGridBagConstraints(rowIndex);
        textFieldConstraints.gridx = 2;
        textFieldConstraints.gridwidth = 2;
        textFieldConstraints.weighty = 0.5;
        textFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        detailsPanel.add(textField, textFieldConstraints);
        
        return textField;
    }

    /**
     * Add an element for each email address to the form.
     *
     * @param detailsPanel the panel to add the details to.
     *
     */
    protected void addEmailDetails(TransparentPanel detailsPanel)
    {
        // add fields for the contact details containing email addresses.
        int rowIndex = 50;
        String email1 = getDetail(EmailAddress1Detail.class);
        String email2 = getDetail(EmailAddress2Detail.class);

        addEmailLabel(rowIndex, detailsPanel);
        mEmail1 = addEmailDetail(email1, 50, detailsPanel);
        mEmail2 = addEmailDetail(email2, 60, detailsPanel);
    }

    /**
     * Add an element for a specific email address field to the form.
     *
     * @param detail the current email address.
     * @param rowIndex the row index of the field.
     * @param detailsPanel the panel to add the element to.
     */
    private ContactDetailTextField addEmailDetail(
            String detail,
            int rowIndex,
            Container detailsPanel)
    {
        // Add the editable field
        ContactDetailTextField textField = new ContactDetailTextField(EMAIL_GUIDANCE)
        {
            private static final long serialVersionUID = 0L;

            public void focusGained(FocusEvent e)
            {
                updateFieldAfterValidation(this, true);
                super.focusGained(e);
            }
        };
        AccessibilityUtils.setDescription(textField, EMAIL_GUIDANCE);

        textField.setText(detail);
        GridBagConstraints textFieldConstraints =
                createPanelGridBagConstraints(rowIndex);
        textFieldConstraints.gridx = 1;
        textFieldConstraints.gridwidth = 3;
        textFieldConstraints.weighty = 0.5;
        textFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        detailsPanel.add(textField, textFieldConstraints);

        return textField;
    }

    /**
     * Add the field for the instant messaging address.
     *
     * @param detailsPanel the panel to add the IM detail to.
     */
    protected void addIMDetail(TransparentPanel detailsPanel)
    {
        // Only do this is an IM provider and IM are available
        if(getIMProvider() == null || !ConfigurationUtils.isImEnabled())
        {
            return;
        }

        int rowIndex = 70;
        // Add a separator
        GridBagConstraints lineSeparatorConstraints =
            new GridBagConstraints();
        lineSeparatorConstraints.gridy = rowIndex;
        lineSeparatorConstraints.gridwidth = 5;
        lineSeparatorConstraints.insets = new Insets(2, 0, 2, 0);
        lineSeparatorConstraints.fill = GridBagConstraints.BOTH;

        detailsPanel.add(new JSeparator(), lineSeparatorConstraints);

        rowIndex += 1;

        addIMLabel(rowIndex, detailsPanel, getFieldLabelForBGContact(IM_LABEL));

        // With neither a personal nor a BG contact, only the plain text field is built. Otherwise
        // the combo box and its hidden field are built.
        if (mPersonalContact == null)
        {
            if (mBGContact == null)
            {
                createImFieldOnly(detailsPanel, rowIndex); }
            else
            {
                createImElements(detailsPanel, rowIndex);
            }
        }
        else
        {
            createImElements(detailsPanel, rowIndex);
        }
    }

    /**
     * Create the elements used in the addIMDetails method. Should only be
     * called once.
     * @param detailsPanel The details panel to add to
     * @param rowIndex The row index in the layout
     */
    protected void createImElements(TransparentPanel detailsPanel, int rowIndex)
    {
        List<Object> comboBoxItems = new ArrayList<Object>();

        // Add the basic details
        String chatHint = Resources.getString("plugin.contactdetails.enablechat.HINT");
        String chatNone = Resources.getString("plugin.contactdetails.enablechat.NONE");
        IMComboBoxDisplayItem hintAndNone =
            new IMComboBoxDisplayItem(
                    chatHint,
                    chatNone,
                    null);
        comboBoxItems.add(hintAndNone);

        // The following builds the set of addresses to display: both email
        // addresses, the current IM address and, for CommPortal IM, the work
        // phone number @ IM domain.
        Set<String> emails = new HashSet<String>(3);
        emails.add(getDetail(EmailAddress1Detail.class));
        emails.add(getDetail(EmailAddress2Detail.class));
        emails.add(getDetail(IMDetail.class));

        // If using CommPortal then create an additional option consisting of the
        // phone number @ IM domain
        String imProvisioningSource = ConfigurationUtils.getImProvSource();
        if("CommPortal".equals(imProvisioningSource))
        {
           String imDomain = sConfig.user().getString(IM_DOMAIN_PROP, "");
           String phone = getDetail(WorkPhoneDetail.class);
           if (!StringUtils.isBlank(phone))
           {
               PhoneNumberUtilsService phoneUtils =
                   ContactDetailsActivator.getPhoneNumberUtilsService();
              // Strip out extra formatting (spaces, brackets, etc.)
              phone = phoneUtils.formatNumberToNational(phone);
              // The work number is reduced to national format before the IM domain is appended.
              // With no domain configured, the suffix is just "@".
              emails.add(phone + "@" + imDomain);
           }
        }

        int index = 0;
        String imDetail = getIMDetail();
        for(String address : emails)
        {
            if(address != null)
            {
                comboBoxItems.add(new IMComboBoxDisplayItem(address));
                if(address.equalsIgnoreCase(imDetail))
                    index = comboBoxItems.size() - 1;
            }
        }
        // The hint/"none" item is index 0, so it stays selected when no address matches the
        // current IM detail. The match ignores case.
        final int selectedIndex = index;

        // Add the final items
        comboBoxItems.add(new JSeparator());

        String chatAdd = Resources.getString("plugin.contactdetails.enablechat.ADD");
        IMComboBoxDisplayItem add =
            new IMComboBoxDisplayItem(chatAdd, null, new Runnable()
            {
                public void run()
                {
                    sLogger.debug("User selected add new chat contact");
                    mIMComboBox.setVisible(false);
                    mIMField.setVisible(true);
                    mIMField.requestFocus();
                }
            });
        comboBoxItems.add(add);
        comboBoxItems.add(new JSeparator());

        String chatLink = Resources.getString("plugin.contactdetails.enablechat.LINK");
        IMComboBoxDisplayItem link =
            new IMComboBoxDisplayItem(chatLink, null, new Runnable()
            {
                private final Class<OperationSetBasicInstantMessaging> opSet =
                    OperationSetBasicInstantMessaging.class;

                ContactChooserService.ContactChosenCallback mCallback =
                        new ContactChooserService.ContactChosenCallback()
                {
                    public void contactChosen(UIContact contact)
                    {
                        String uri =
                            contact.getDefaultContactDetail(opSet).getAddress();
                        // The linked address is inserted directly after the hint item, and the
                        // model is rebuilt from the updated list.
                        comboBoxItems.add(1, new IMComboBoxDisplayItem(uri));
                        mIMComboBox.setModel(
                            new DefaultComboBoxModel<Object>(
                                comboBoxItems.toArray()));
                        mIMComboBox.setSelectedIndex(1); // First item after hint
                    }
                    public void contactChoiceCancelled()
                    {
                        // Return to the selected index when cancelled
                        mIMComboBox.setSelectedIndex(selectedIndex);
                    }
                    public void prepareContact(
                                     MetaContact metaContact,
                                     SourceContact source)
                    {
                        GenericSourceContact contact =
                                                  (GenericSourceContact)source;
                        // Only meta contacts holding exactly one contact can be chosen; others are
                        // shown disabled with the linked-contact photo.
                        boolean isDisabled =
                                     (metaContact.getContactCount() != 1);
                        contact.setEnabled(!isDisabled);
                        if(isDisabled)
                        {
                            String resourceID = "service.gui.USER_PHOTO_LINKED";
                            contact.setImage(Resources.getBufferedImage(
                                                                 resourceID));
                        }
                        else if(contact.getImage() == null)
                        {
                            String resourceID =
                                    "service.gui.DEFAULT_USER_PHOTO_SMALL";
                            contact.setImage(Resources.getBufferedImage(
                                                                 resourceID));
                        }
                        // Entries without display details show their display name in that place
                        // instead.
                        if(source.getDisplayDetails() == null)
                            contact.setDisplayDetails(contact.getDisplayName());
                    }
                };

                // This is run when the user selects this item
                public void run()
                {
                    sLogger.debug("User selected link with existing contact");
                    ContactChooserService contactService =
                        ContactDetailsActivator.getContactChooserService();
                    String title =
                        Resources.getString(
                       "plugin.contactdetails.enablechat.link.TITLE");
                    String explanation =
                        Resources.getString(
                       "plugin.contactdetails.enablechat.link.TEXT");
                    String copyLabel =
                        Resources.getString(
                       "plugin.contactdetails.enablechat.link.BUTTON");
                    ImageIconFuture image = Resources.getImageIcon(
                                    "service.gui.USER_PHOTO_LINKED");
                    contactService.displayListOfContacts(title,
                                                         explanation,
                                                         copyLabel,
                                                         image,
                                                         mCallback,
                                                         opSet);
                }
            });
        comboBoxItems.add(link);

        Object[] comboBoxElements = comboBoxItems.toArray();
        mIMComboBox = new JComboBox<Object>(comboBoxElements);
        mIMComboBox.setRenderer(new IMComboBoxRender(mIMComboBox));
        mIMComboBox.addActionListener(new ActionListener()
        {
            // Starts at the initially selected index, so the first separator skip can tell which
            // way the user was moving.
            private int lastSelectedIndex = selectedIndex;
            public void actionPerformed(ActionEvent e)
            {
                Object selected = mIMComboBox.getSelectedItem();
                if(selected instanceof JSeparator)
                {
                    // Separators cannot be selected, so move on to the next
                    // item in the direction the selection was moving.
                    int newIndex = mIMComboBox.getSelectedIndex();
                    // Example: with item 2 last selected, moving down onto a separator at index 4
                    // selects 5, and moving up onto it from 5 selects 3.
                    int offset = newIndex > lastSelectedIndex ? 1 : -1;
                    mIMComboBox.setSelectedIndex(newIndex + offset);
                    selected = mIMComboBox.getSelectedItem();
                }
                // This cast holds only because separators are never first, last or next to each
                // other in the list. The hint is first, the link is last, and each separator sits
                // between real items, so one step past a separator always lands on a display item.
                // Adding a new kind of list entry would break this.
                IMComboBoxDisplayItem item = (IMComboBoxDisplayItem)selected;
                item.onSelected();
                lastSelectedIndex = mIMComboBox.getSelectedIndex();
                // Reruns the button-state update, which also refreshes the cached IM address that
                // validateIMField() checks.
                insertUpdate(null);
            }
        });

        // Add the combo box
        GridBagConstraints constraints = createPanelGridBagConstraints(rowIndex);
        constraints.gridx = 1;
        constraints.gridwidth = 3;
        constraints.anchor = GridBagConstraints.WEST;
        // Invoke later to display the current selection
        // (after the JComboBox listener has been attached etc)
        final int selIndex = index;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                mIMComboBox.setSelectedIndex(selIndex);
            }
        });
        detailsPanel.add(mIMComboBox, constraints);

        String hint = getChatHint();
        mIMField = new ContactDetailTextField(hint);
        // Shares the combo box's grid cell and stays hidden until "add new chat contact" swaps the
        // two; getUIIMAddress() then reads this field instead of the combo box.
        mIMField.setVisible(false);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        detailsPanel.add(mIMField, constraints);

        // configure the padding inserted after the IM element.
        GridBagConstraints imPaddingC =
            createPanelGridBagConstraints(rowIndex);
        imPaddingC.gridx = 4;
        imPaddingC.insets = HORIZONTAL_INSETS;
    }

    /**
     * When there is neither a personal nor a BG contact, only display an
     * editable chat (IM) field.
     * @param detailsPanel Panel to add the field to
     * @param rowIndex The row to add the field to
     */
    protected void createImFieldOnly(TransparentPanel detailsPanel, int rowIndex)
    {
        String hint = getChatHint();

        GridBagConstraints constraints = createPanelGridBagConstraints(rowIndex);
        constraints.gridx = 1;
        constraints.gridwidth = 3;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        mIMField =
            new ContactDetailTextField(hint) {
                private static final long serialVersionUID = 0L;

                public void focusGained(FocusEvent e)
                {
                    updateFieldAfterValidation(this, true);
                    super.focusGained(e);
                }
            };

        if (getIMDetail() != null)
            mIMField.setText(getIMDetail());

        detailsPanel.add(mIMField, constraints);

        // configure the padding inserted after the IM element.
        GridBagConstraints imPaddingC =
            createPanelGridBagConstraints(rowIndex);
        imPaddingC.gridx = 4;
        imPaddingC.insets = HORIZONTAL_INSETS;
    }

    /**
     * Get any additional details from the BG contact and add these to the
     * details view
     */
    public void addBGSpecificDetail(Container panel)
    {
      if(mBGContact != null)
      {
        // The leading asterisk matches the one added to the labels of locked fields.
        JTextArea txt = new JTextArea("* " + BG_NON_EDITABLE_LABEL);
        
        txt.setOpaque(false);
        txt.setEnabled(false);
        panel.add(txt);
      }
    }

    /**
     * Pre-save validations to check for inconsistencies and incorrect entries
     */
    public String validateFieldContents()
    {
        JTextComponent[] passFields =
        {
            mNickname,
            mJobTitle,
            mOrganization,
            mWorkAddressLines[0],
            mWorkAddressLines[1],
            mWorkAddressLines[2],
            mWorkAddressLines[3],
            mWorkAddressLines[4],
            mHomeAddressLines[0],
            mHomeAddressLines[1],
            mHomeAddressLines[2],
            mHomeAddressLines[3],
            mHomeAddressLines[4]
        };

        // These fields are never validated, so this always resets them to the normal colours.
        for (JTextComponent field : passFields)
        {
            updateFieldAfterValidation(field, true);
        }

        StringBuilder errorMsgBuilder = new StringBuilder();
        String contactStore = sConfig.user().getString("net.java.dalvinix.communicator.PERSONAL_CONTACT_STORE");
        boolean contactStoreIsCommPortal = "CommPortal".equals(contactStore);
        // Any store value other than the one checked above, including an unset property, gets only
        // the full-width digit check on phone numbers.
        boolean contactStoreIsOutlook = !contactStoreIsCommPortal;

        // We only validate first and last name when the contact store is
        // CommPortal.
        if (contactStoreIsCommPortal)
        {
          // First name and last name must not both be empty or just spaces
          validateName(errorMsgBuilder);
        }

        // Phone numbers must contain numbers etc.
        // set the state of the phone fields (e.g. Red when invalid)
        validatePhoneNumbers(errorMsgBuilder, contactStoreIsOutlook);

        // Email address must be valid.
        // If they are not empty, at least one must be shown in red in the UI
        // as invalid, and an error message added to the return value.
        if (contactStoreIsCommPortal)
        {
          // We only validate email addresses when the contact store is
          // CommPortal.
          validateEmailAddresses(errorMsgBuilder);
        }
        validateIMField(errorMsgBuilder);
        // Messages are appended in the order name, phone, email, IM, with no separator between
        // them; an empty string means every check passed.
        return errorMsgBuilder.toString();
    }

    private void validateIMField(StringBuilder errorMsgBuilder)
    {
        // Checks the IM address cached by the last field or combo box change, not a fresh read of
        // the UI. Any one of the characters \ & " ' : < > rejects it, and a blank address always
        // passes.
        if (StringUtils.isNotBlank(mIMAddress)               &&
            StringUtils.containsAny(mIMAddress,
                                    INVALID_IM_CHARACTERS))
        {
            // The IM address contains invalid characters
            updateFieldAfterValidation(mIMField, false);

            String errorString =
                    Resources.getString("plugin.contactdetails.ERROR_INVALID_IM_ADDRESS");
            errorMsgBuilder.append(errorString);
        }
        else
        {
            updateFieldAfterValidation(mIMField, true);
        }
    }

    /**
     * First name and last name must not both be empty or just spaces
     */
    private void validateName(StringBuilder errorMsgBuilder)
    {

        // The name rule applies only when detailsNeedSaving() finds content elsewhere. That check
        // ignores the name fields whenever an IM address is present, so neither an IM address
        // alone nor a completely empty form raises this error.
        if (detailsNeedSaving()                          &&
            StringUtils.isBlank(mFirstName.getText()) && StringUtils.isBlank(mLastName.getText()))
        {
            sLogger.info("Validation failed: Contact has no name.");
            updateFieldAfterValidation(mFirstName, false);
            updateFieldAfterValidation(mLastName, false);
            String errorString =
                Resources.getString("plugin.contactdetails.ERROR_INVALID_NAME");
            errorMsgBuilder.append(errorString);
        }
        else
        {
            updateFieldAfterValidation(mFirstName, true);
            updateFieldAfterValidation(mLastName, true);
        }

    }

    /**
     * Validate each phone number field, adding an error message if any of
     * them is invalid.
     */
    private void validatePhoneNumbers(StringBuilder errorMsgBuilder,
                                      boolean onlyPreventFullWidthDigits)
    {
        // Validate each phone number
        JTextComponent fields[] =
        {
            mWorkPhone,
            mMobilePhone,
            mHomePhone,
            mOtherPhone,
            mFaxPhone
        };

        // Assume each number is valid... if any one of them is invalid then
        // phoneNumbersValid is set to false and the process repeats for the
        // other fields.
        boolean phoneNumbersValid = true;
        boolean phoneNumbersContainFullWidthDigits = false;
        // Every field is validated without stopping at the first failure, so each invalid one is
        // turned red.
        for (JTextComponent field : fields)
        {
            PhoneNumberValidationResult result =
                validatePhoneNumber(field, onlyPreventFullWidthDigits);

            switch (result)
            {
                case DisallowedFullWidthDigits:
                    phoneNumbersContainFullWidthDigits = true;
                    phoneNumbersValid = false;
                    break;
                case DisallowedInvalidPhone:
                    phoneNumbersValid = false;
                    break;
            }
        }

        // If phone numbers are not valid then we need to construct the
        // error message to be displayed to the user.
        if (!phoneNumbersValid)
        {
            String errorString;
            // When both kinds of failure occur, only the full-width message is reported.
            if (phoneNumbersContainFullWidthDigits)
            {
                errorString =
                    Resources.getString("plugin.contactdetails.ERROR_INVALID_PHONE_FULL_WIDTH");
            }
            else
            {
                errorString =
                    Resources.getString("plugin.contactdetails.ERROR_INVALID_PHONE");
            }
            errorMsgBuilder.append(errorString);
        }
    }

    /**
     * Validate an individual phone number. The requirements are that it is
     * an allowed number in terms of the regex phone number expression and
     * that it does not contain any full width digits.
     * @param field The field to validate
     * @param onlyPreventFullWidthDigits Only prevent full width digits so only
     * text of full width digits will fail validation if this property is true.
     * @return the result of the validation.
     */
    private PhoneNumberValidationResult validatePhoneNumber(
        JTextComponent field, boolean onlyPreventFullWidthDigits)
    {
        // Extract the phone number
        String phone = getPhoneNumber(field);
        PhoneNumberValidationResult result =
            PhoneNumberValidationResult.Allowed;

        // Only try to validate phone numbers that are not empty
        if (StringUtils.isNotBlank(phone))
        {
            // Look for full width digits and fail the validation if found.
            if (StringUtils.containsAny(phone, FULL_WIDTH_DIGITS))
            {
                result = PhoneNumberValidationResult.DisallowedFullWidthDigits;
            }
            else if (!onlyPreventFullWidthDigits)
            {
                // Strip the phone number of unwanted characters...
                phone = phone.replaceAll(PHONE_NUMBER_IGNORE_REGEX, "");

                Matcher matcher = PHONE_NUMBER_VALIDATER.matcher(phone);
                // find() accepts a match anywhere in the stripped number, so only the configured
                // regex's own anchors decide whether the whole number must match.
                if (!matcher.find())
                {
                    sLogger.info("Validation failed: Phone number is invalid " + phone);
                    result = PhoneNumberValidationResult.DisallowedInvalidPhone;
                }
            }
        }

        // A blank number counts as Allowed, so this also clears any earlier red state on an
        // emptied field.
        updateFieldAfterValidation(field, result == PhoneNumberValidationResult.Allowed);

        return result;
    }

    private void validateEmailAddresses(StringBuilder errorMsgBuilder)
    {
        JTextComponent fields[] =
        {
            mEmail1,
            mEmail2
        };
        boolean emailAddressesValid = true;
        for (JTextComponent field : fields)
        {
            String email = field.getText();
            if (StringUtils.isNotBlank(email) &&
                !EmailUtils.isEmailAddress(email))
            {
                sLogger.info("Validation failed: Email is invalid " + email);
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
            String errorString =
                Resources.getString("plugin.contactdetails.ERROR_INVALID_EMAIL");
            errorMsgBuilder.append(errorString);
        }
    }

    private void updateFieldAfterValidation(JTextComponent field, boolean passed)
    {
        if (field == null)
        {
            return;
        }

        // Every field passed in must implement ColoredDefaultText, or this cast throws
        // ClassCastException. Null fields, such as an IM field that was never built, have already
        // returned above.
        ColoredDefaultText cField = (ColoredDefaultText)field;

        if (passed)
        {
            cField.setForegroundColor(fTextFieldForegroundColor);
            cField.setDefaultTextColor(fTextFieldDefaultColor);
        }
        else
        {
            cField.setForegroundColor(Color.RED);
            cField.setDefaultTextColor(Color.RED);
        }

        String currentText = field.getText();
        // Empty or whitespace-only text is cleared to null, and any other text is written back
        // unchanged after the colour change.
        if(StringUtils.isWhitespace(currentText))
        {
            field.setText(null);
        }
        else
        {
            field.setText(currentText);
        }
    }

    /**
     * Find and get the phone number from a text field or empty text.
     *
     * @param field the text field to retrieve the details from.
     * @return a String containing the phone number.
     */
    private String getPhoneNumber(JTextComponent field)
    {
        String phone = field.getText();
        if(phone != null)
        {
            phone = phone.replaceAll("[,.\\-\\(\\)]", "");
        }

        return phone;
    }

    /**
     * Transform the details pulled from the UI into a set of basic address
     * book information that we can then save to the persistence layer.
     *
     * @return a List containing the new details.
     */
    public ArrayList<GenericDetail> convertUIToDetails()
    {
        // Any changes should get saved.  Convert each change into a detail and
        // add it to the list.
        ArrayList<GenericDetail> newDetails = new ArrayList<GenericDetail>();

        // Every field is emitted in a fixed order, empty ones included; phone fields pass through
        // getPhoneNumber() first.
        newDetails.add(new FirstNameDetail(mFirstName.getText()));
        newDetails.add(new LastNameDetail(mLastName.getText()));

        // Work address details
        newDetails.add(new WorkAddressDetail(mWorkAddressLines[0].getText()));
        newDetails.add(new WorkCityDetail(mWorkAddressLines[1].getText()));
        newDetails.add(new WorkProvinceDetail(mWorkAddressLines[2].getText()));
        newDetails.add(new WorkPostalCodeDetail(mWorkAddressLines[3].getText()));
        newDetails.add(new WorkCountryDetail(mWorkAddressLines[4].getText()));

        // Home address details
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

        // Store the IM address.
        newDetails.add(new IMDetail(getUIIMAddress(),""));
        return newDetails;
    }

    /**
     * Set the given text in the contact panel's name field.
     *
     * @param name the value to set in the name field.
     **/
    public void setUIName(String name)
    {
        // Only treat the string as a name if it is not a phone number.
        String strippedNumber = name.replaceAll(PHONE_NUMBER_IGNORE_REGEX, "");
        // A name that matches the phone regex after ignored characters are stripped is treated as
        // a number, and both name fields are left untouched.
        Matcher m = PHONE_NUMBER_VALIDATER.matcher(strippedNumber);
        if (!m.find())
        {
            // Only the first space separates the names: "Ann Lee Smith" gives first name "Ann" and
            // last name "Lee Smith". A name with no space goes entirely into the first name and
            // clears the last name.
            String[] s = { " " }; // Split on the first space
            mFirstName.setText(StringUtils.substringBefore(name, s[0]));
            mLastName.setText(StringUtils.substringAfter(name, s[0]));
        }
    }

    /**
     * Set the given phone number in the work phone field.
     *
     * @param number The phone number to be added to the details page.
     */
    public void setUIPhoneNumber(String number)
    {
        // Only set the number in the UI if it is a valid phone number.
        number = number.replaceAll(PHONE_NUMBER_IGNORE_REGEX, "");
        Matcher m = PHONE_NUMBER_VALIDATER.matcher(number);
        if (m.find())
        {
            // The stripped form is stored, not the text as passed in.
            mWorkPhone.setText(number);
        }
        else
        {
            sLogger.info("Phone number is not valid so is not set in UI: " + number);
        }
    }

    /**
     * Fill the empty email, phone and IM fields from the given contact
     * details.
     *
     * @param detail The contact details to be added to the details page.
     */
    public void setUIAddresses(ContactDetail... detail)
    {
        for (ContactDetail d : detail)
        {
            String address = d.getDetail();
            Category category = d.getCategory();
            if (category != null)
            {
                switch (category)
                {
                    case Email:
                        // Each email fills the first blank slot; once both slots are filled,
                        // further emails are dropped.
                        if (StringUtils.isBlank(mEmail1.getText()))
                        {
                            mEmail1.setText(address);
                        }
                        else  if (StringUtils.isBlank(mEmail2.getText()))
                        {
                            mEmail2.setText(address);
                        }
                        break;
                    case Phone:
                    {
                        Collection<SubCategory> subCats = d.getSubCategories();
                        if (subCats != null && subCats.size() > 0)
                        {
                            // Only the first subcategory that finds a slot is used. A subcategory
                            // whose own field is already filled, or one that is not Work, Home or
                            // Mobile, falls back to Other; if Other is filled too, the next
                            // subcategory is tried.
                            for (SubCategory sc : subCats)
                            {
                                if (SubCategory.Work.equals(sc) &&
                                    StringUtils.isBlank(mWorkPhone.getText()))
                                {
                                    mWorkPhone.setText(address);
                                    break;
                                }
                                else if (SubCategory.Home.equals(sc) &&
                                         StringUtils.isBlank(mHomePhone.getText()))
                                {
                                    mHomePhone.setText(address);
                                    break;
                                }
                                else if (SubCategory.Mobile.equals(sc) &&
                                         StringUtils.isBlank(mMobilePhone.getText()))
                                {
                                    mMobilePhone.setText(address);
                                    break;
                                }
                                else if (StringUtils.isBlank(mOtherPhone.getText()))
                                {
                                    // Otherwise fall back to the other field.
                                    mOtherPhone.setText(address);
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // Without subcategories the number goes into the first blank field in
                            // this order. The fax field is never filled from here.
                            JTextComponent[] pFields = { mWorkPhone, mHomePhone, mMobilePhone, mOtherPhone };
                            for (JTextComponent pField : pFields)
                            {
                                if (StringUtils.isBlank(pField.getText()))
                                {
                                    pField.setText(address);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case InstantMessaging:
                        if (getIMProvider() != null)
                        {
                            if (StringUtils.isBlank(mIMField.getText()))
                            {
                                mIMField.setText(address);
                            }
                        }
                        break;
                    default:
                        // NOOP
                }
            }
        }
    }

    /**
     * Set the given details into the UI. Pass in a map so that
     * we can support any number of arguments.
     */
    public void setUIDetails(Map<String, String> details)
    {
        // Add any details that we want to set as default in the UI here.
        if (details != null)
        {
            Map<String, JTextComponent> fields = new HashMap<String, JTextComponent>();
            fields.put("firstName", mFirstName);
            fields.put("lastName", mLastName);
            fields.put("displayName", mNickname);
            fields.put("title", mJobTitle);
            fields.put("organization", mOrganization);
            fields.put("location", mWorkAddressLines[0]);

            for (String key : details.keySet())
            {
                // Keys not in this map are ignored; "location" fills the first work address line,
                // the street.
                if (fields.containsKey(key))
                {
                    fields.get(key).setText(details.get(key));
                }
            }
        }
    }

    /**
     * Get the display name of the contact.
     */
    public String getUIDisplayName()
    {
        String firstName = mFirstName.getText();
        String lastName = mLastName.getText();
        String name;

        // Store the display name as the first name and last name (so we have
        // at least one) separated by a space.
        if (firstName != null && firstName.length() != 0)
        {
            if (lastName != null && lastName.length() != 0)
            {
                // Example: "Ann" and "Lee" give "Ann Lee". With no first name, the last name is
                // returned as it is, which may be empty or null. Nothing is trimmed, so a first
                // name made only of spaces still counts as present.
                name = firstName + " " + lastName;
            }
            else
            {
                name = firstName;
            }
        }
        else
        {
            name = lastName;
        }

        return name;
    }

    /**
     * Get the instant messenger address.
     *
     * @return a String containing the instant messenger address.
     */
    public String getUIIMAddress()
    {
        if(getIMProvider() == null)
            return "";

        String im = "";
        // The free-text field wins whenever it is visible. That happens after "add new chat
        // contact" is chosen, or when only the field was built.
        if(mIMField != null && mIMField.isVisible())
        {
            im = mIMField.getText();
        }
        else
        {
           if(mIMComboBox != null)
            im = ((IMComboBoxDisplayItem)mIMComboBox.getSelectedItem())
                              .getIMAddress();
        }

        // Returns "" when there is no IM provider or no IM widget; otherwise returns the trimmed
        // address, or null when the field or selected item holds none.
        return (im != null) ? im.trim() : null;
    }

    /**
     * Check if any of the input fields contain information, so that we know if
     * it is necessary to save anything.
     *
     * @return <code>true</code> if at least one of the fields displayed by the
     * editor has content, <code>false</code> otherwise.
     */
    public boolean detailsNeedSaving()
    {
        boolean detailsChanged = false;

        // The name fields are only checked when no instant messaging address
        // has been entered.
        ArrayList<JTextComponent> fields =
          getTextFields(StringUtils.isBlank(getUIIMAddress()), false);

        for (JTextComponent field : fields)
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
     * Builds and returns a List containing the user input text fields,
     * optionally including the name fields and the IM field.
     */
    private ArrayList<JTextComponent> getTextFields(boolean includeNameFields,
                                                    boolean includeIMField)
    {
        ArrayList<JTextComponent> fields = new ArrayList<JTextComponent>(Arrays.asList(
                mWorkAddressLines[0],
                mWorkAddressLines[1],
                mWorkAddressLines[2],
                mWorkAddressLines[3],
                mWorkAddressLines[4],
                mHomeAddressLines[0],
                mHomeAddressLines[1],
                mHomeAddressLines[2],
                mHomeAddressLines[3],
                mHomeAddressLines[4],
                mNickname,
                mJobTitle,
                mOrganization,
                mWorkPhone,
                mMobilePhone,
                mHomePhone,
                mOtherPhone,
                mFaxPhone,
                mEmail1,
                mEmail2));

        if (includeNameFields)
        {
            fields.add(mFirstName);
            fields.add(mLastName);
        }

        if (includeIMField)
        {
            fields.add(mIMField);
        }

        return fields;
    }

    /**
     * Returns true of a personal contact has been created.
     */
    public boolean personalContactCreated()
    {
        // True when the form has content and no personal contact existed before.
        return detailsNeedSaving() && mPersonalContact == null;
    }

    /**
     * Check to see if we just updated an IM buddy
     *
     * @return <code>true</code> if the IM address has been changed.
     */
    public boolean imContactEdited()
    {
        // wasIMBuddy() is evaluated first and guarantees getIMDetail() is non-null here. The
        // comparison ignores case, so changing only the case of the address is not an edit.
        return wasIMBuddy()
               && nowIMBuddy()
               && !getIMDetail().equalsIgnoreCase(getUIIMAddress());
    }

    /**
     * Check to see if we just deleted an IM buddy
     *
     * @return <code>true</code> if the IM address has been deleted.
     */
    public boolean imContactDeleted()
    {
        return wasIMBuddy() && !nowIMBuddy();
    }

    /**
     * True if there is an IM address in the UI
     * @return True of there is an IM address in the UI
     */
    private boolean nowIMBuddy()
    {
        // A null from getUIIMAddress() counts as no IM address.
        return getUIIMAddress() != null && getUIIMAddress().length() > 0;
    }

    /**
     * True if there was an IM address on the server
     * @return True if there was an IM address on the server
     */
    private boolean wasIMBuddy()
    {
        return getIMProvider() != null
               && getIMDetail() != null
               && getIMDetail().length() > 0;
    }

    /**
     * Check to see if a new IM buddy has been created.
     *
     * @return <code>true</code> if the IM address has been changed.
     */
    public boolean imContactCreated()
    {
        return !wasIMBuddy() && nowIMBuddy();
    }

    private String getChatHint()
    {
        // The configured IM domain fills the hint; when none is set, a localized example domain is
        // used.
        String imDomainExample =
         sConfig.user().getString(IM_DOMAIN_PROP, Resources.getString(
                 "service.gui.EXAMPLE_DOMAIN"));
        String hint = UtilActivator.getResources()
                 .getI18NString("plugin.contactdetails.guidance.IM",
                                   new String[] {
                                    imDomainExample
                                   });
        return hint;
    }

    /**
     * Modifies the insertUpdate method so that the buttons
     * can automatically be adjusted to meet different
     * circumstances w.r.t. whether we have a personal contact
     * and whether any of blank or not blank.
     */
    public void insertUpdate(DocumentEvent e)
    {
        // Runs for both insertions and deletions, and also with a null event from the IM combo box
        // listener.
        updateButtonStates(isAllFieldsEmpty());
    }

    protected void updateButtonStates(boolean allFieldsEmpty)
    {
        boolean fieldEmptyChanged = false;

        // Buttons are recomputed only when the all-empty state flips or the IM address changes,
        // not on every keystroke.
        if (allTextFieldsEmpty != allFieldsEmpty)
        {
            fieldEmptyChanged = true;
        }

        boolean imAddressChanged = false;
        allTextFieldsEmpty = allFieldsEmpty;

        String oldIMAddress = mIMAddress;
        mIMAddress = getUIIMAddress();

        if (oldIMAddress != mIMAddress)
        {
            imAddressChanged = true;
        }

        // Update the button state if a particular condition has changed.
        if (fieldEmptyChanged || imAddressChanged)
        {
            for (int ii = 0; ii < mButtons.length; ii++)
            {
                boolean hasExisting = mPersonalContact != null;
                boolean hasIM = !StringUtils.isBlank(mIMAddress);

                // Each button's component name must equal a ControlButtonTypes constant name, or
                // valueOf() throws IllegalArgumentException.
                ControlButtonTypes.valueOf(mButtons[ii].getName()).updateButtonState(
                    mButtons[ii],
                    allTextFieldsEmpty,
                    hasExisting,
                    hasIM);
            }
        }
    }

    public void deleteUpdate(DocumentEvent e)
    {
        updateButtonStates(isAllFieldsEmpty());
    }

    private boolean isAllFieldsEmpty()
    {
        boolean isEmpty = true;
        // Names are included and the IM field is excluded, so a form holding only an IM address
        // still counts as empty here.
        ArrayList<JTextComponent> fields = getTextFields(true, false);

        for (JTextComponent field : fields)
        {
            if (StringUtils.isNotBlank(field.getText()))
            {
                isEmpty = false;
                break;
            }
        }

        return isEmpty;
    }

    /**
     * Would be invoked when an attribute is changed on a document.
     */
    public void changedUpdate(DocumentEvent event)
    {
        // Do nothing at the moment.
    }

    /**
     * Would be invoked when a part of the text is removed.
     */
    public void removeUpdate(DocumentEvent event)
    {
        // Do nothing at the moment.
    }

    /**
     * Meeting details are not shown in this displayer.
     * @see net.java.dalvinix.communicator.plugin.contactdetails.displayer.AbstractContactDisplayer#addMeetingDetail(net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel)
     */
    protected void addMeetingDetail(TransparentPanel detailsPanel)
    {
        //not required
    }
}
