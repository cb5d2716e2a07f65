/*
 * Builds a read-only view of one meta contact for the contact details window, filling a GridBag
 * details panel with labels and action buttons. Each add* override reads values through getDetail,
 * getCompoundDetail or getIMDetail from the base class, skips blank values, and places rows at
 * fixed row numbers: name 0, home address 30, phones 40 to 44, email 50 and 60, IM 70 and meeting
 * 80. Because each section uses its own rows, the sections come out in this order whatever order
 * the overrides are called in. Phone, SMS, email, IM and meeting buttons hand off to the call,
 * chat, email and conference services, while the edit-related overrides do nothing, return null or
 * return false because this view never changes the contact.
 */
package net.java.dalvinix.communicator.plugin.contactdetails.displayer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsActivator;
import net.java.dalvinix.communicator.plugin.contactdetails.ContactDetailsWindow;
import net.java.dalvinix.communicator.plugin.contactdetails.Resources;
import net.java.dalvinix.communicator.plugin.desktoputil.CreateConferenceMenu;
import net.java.dalvinix.communicator.plugin.desktoputil.EmailUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.ImageUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommSnakeButton;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
import net.java.dalvinix.communicator.util.AccessibilityUtils;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.commons.lang3.StringUtils;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;

/**
 * Provides a "read only" view of a Contact.
 *
 */
public class ViewContactDisplayer
    extends AbstractContactDisplayer
{
    /**
     * The Logger used by this class.
     */
    private static final Logger logger = Logger.getLogger(ViewContactDisplayer.class);
    /**
     * Reference to the phoneNumberService for formatting
     * displayed phone numbers.
     */
    private static final PhoneNumberUtilsService sPhoneNumberUtils = ContactDetailsActivator.getPhoneNumberUtils();

    protected ViewContactDisplayer(ContactDetailsWindow detailsWindow, MetaContact metaContact)
    {
        super(detailsWindow, metaContact);
    }

    @Override
    public String createTitle()
    {
        // The title comes from the resource bundle, so it follows the user's locale.
        return Resources.getString("plugin.contactdetails.VIEW_CONTACT");
    }

    @Override
    protected JButton[] getControlButtons()
    {
        // Only OK and Edit are offered because this view has nothing to save; editing is reached
        // through the Edit button instead.
        JButton okBtn = createButton("service.gui.OK", ControlButtonTypes.OK);
        JButton editBtn = createButton("service.gui.EDIT", ControlButtonTypes.EDIT);
        return new JButton[] {okBtn, editBtn};
    }

    @Override
    protected void addName(TransparentPanel detailsPanel)
    {
        JLabel name = new JLabel();
        name.setFont(name.getFont().deriveFont(Font.BOLD)
                .deriveFont(ScaleUtils.getScaledFontSize(16.0f)));
        // Setting html.disable stops Swing from rendering a name that starts with <html> as
        // markup, so contact-supplied text is always shown literally.
        name.putClientProperty("html.disable", Boolean.TRUE);

        name.setText(getNameDetail());

        // Boolean.parseBoolean is true only for the text "true" in any case, so a missing (null)
        // or malformed favourite detail simply shows no star.
        String detail = mMetaContact.getDetail("contact_is_favorite");
        if (Boolean.parseBoolean(detail))
        {
            // Putting the text to the left of the icon makes the favourite star appear after the
            // name.
            name.setHorizontalTextPosition(SwingConstants.LEFT);
            FAVOURITE_ICON.getImageIcon().addToLabel(name);
        }

        // The name sits in column 1 and spans two columns, beside the photo in column 0, and it
        // takes all spare width through weightx 1.
        GridBagConstraints constraints = createPanelGridBagConstraints(0);
        constraints.gridx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1;
        constraints.gridwidth = 2;
        detailsPanel.add(name, constraints);
        name.setFocusable(true);
    }

    /**
     * Display the nickname, work title, organisation, and work address
     * details.
     * @param detailsPanel
     */
    @Override
    protected void addMainDetails(TransparentPanel detailsPanel)
    {
        String nickname =
            getDetail(ServerStoredDetails.NicknameDetail.class);
        String jobTitle =
            getDetail(PersonalContactDetails.WorkTitleDetail.class);
        String organisation =
            getDetail(ServerStoredDetails.WorkOrganizationNameDetail.class);
        // The array order is the order in which the work address parts are joined by
        // getCompoundDetail, so street comes first and country last.
        Class<? extends ServerStoredDetails.StringDetail>[] workAddressFields =
            new Class[]{
                ServerStoredDetails.WorkAddressDetail.class,
                ServerStoredDetails.WorkCityDetail.class,
                ServerStoredDetails.WorkProvinceDetail.class,
                ServerStoredDetails.WorkPostalCodeDetail.class,
                PersonalContactDetails.WorkCountryDetail.class};

        // Blank values are dropped by addMainDetail, so absent details leave no empty lines; the
        // call order here is the visual order under the name.
        addMainDetail(nickname, detailsPanel);
        addMainDetail(jobTitle, detailsPanel);
        addMainDetail(organisation, detailsPanel);
        addMainDetail(getCompoundDetail(workAddressFields, ", "), detailsPanel);
    }

    /**
     * The constraints are built fresh rather than through createPanelGridBagConstraints, so gridy
     * stays at its RELATIVE default and each label goes just below the component added before it.
     * This stacks the main details under the name without fixed rows.
     */
    private void addMainDetail(String detail, Container detailsPanel)
    {
        if(StringUtils.isNotBlank(detail))
        {
            JLabel valueLabel = new JLabel();
            ScaleUtils.scaleFontAsDefault(valueLabel);
            valueLabel.putClientProperty("html.disable", Boolean.TRUE);
            valueLabel.setText(detail);
            valueLabel.setForeground(CONTACT_DETAILS_COLOR);
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.insets = HORIZONTAL_INSETS;
            constraints.gridx = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weightx = 1;
            constraints.gridwidth = 2;
            detailsPanel.add(valueLabel, constraints);
            valueLabel.setFocusable(true);
        }
    }

    /**
     * Add the contact's avatar photo.
     * @param detailsPanel
     */
    @Override
    protected void addPhoto(TransparentPanel detailsPanel)
    {
        // The photo is 75 by 75 and spans 20 rows in column 0, so it stays beside the name and
        // main details instead of stretching one row.
        JLabel photo = createImage(75, 75);
        GridBagConstraints constraints = createPanelGridBagConstraints(0);
        constraints.gridx = 0;
        constraints.weighty = 0.5;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        constraints.gridheight = 20;
        detailsPanel.add(photo, constraints);
    }

    /**
     * Renders the user's image or avatar as an icon.
     * @param width the required width.
     * @param height the required height.
     * @return the resized image.
     */
    protected JLabel createImage(int width, int height)
    {
        BufferedImageFuture imageBytes = null;

        // With no meta contact there is no avatar and no overlay, so the default photo is shown
        // unadorned.
        if (mMetaContact != null)
        {
            imageBytes = mMetaContact.getAvatar();
        }
        ImageIconFuture scaledImage = null;
        if (imageBytes != null)
        {
            scaledImage = ImageUtils.
                getScaledEllipticalIcon(imageBytes.getBytes(), width, height);
        }

        // An avatar whose bytes are no image gets the default photo too.
        if (scaledImage == null)
        {
            scaledImage = ImageUtils.getScaledEllipticalIcon(
                Resources.getImage("service.gui.DEFAULT_USER_PHOTO").getBytes(), width, height);
        }

        // The overlay is added after the default-photo fallback, so a contact without an avatar
        // still gets its overlay on the default image.
        if (mMetaContact != null)
        {
            scaledImage = mMetaContact.addOverlayToAvatar(scaledImage);
        }

        JLabel photo = new JLabel();
        scaledImage.addToLabel(photo);

        // Fix the preferred size so that empty images still take up
        // some space.
        photo.setPreferredSize(new Dimension(width, height));
        return photo;
    }

    @Override
    protected void addAddressDetails(TransparentPanel detailsPanel)
    {
        Class<? extends ServerStoredDetails.StringDetail>[] homeAddressFields =
            new Class[]{
                ServerStoredDetails.AddressDetail.class,
                ServerStoredDetails.CityDetail.class,
                ServerStoredDetails.ProvinceDetail.class,
                ServerStoredDetails.PostalCodeDetail.class,
                PersonalContactDetails.CountryDetail.class};
        String compoundHomeAddress =
            getCompoundDetail(homeAddressFields, ", ");

        if (StringUtils.isNotBlank(compoundHomeAddress))
        {
            // The heading and the joined address share row 30, so the address appears only with
            // its heading and never alone.
            addAddressLabel(HOME_ADDRESS_READ_ONLY_LABEL, 30,
                            detailsPanel);

            JLabel value = new JLabel();
            value.putClientProperty("html.disable", Boolean.TRUE);
            value.setText(compoundHomeAddress);
            value.setForeground(CONTACT_DETAILS_COLOR);
            ScaleUtils.scaleFontAsDefault(value);
            GridBagConstraints constraints = createPanelGridBagConstraints(30);
            constraints.gridx = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weightx = 1;
            // weighty 0.5 lets this row take part of the spare vertical space shared with the
            // phone and button rows.
            constraints.weighty = 0.5;
            constraints.gridwidth = 2;
            detailsPanel.add(value, constraints);
        }
    }

    @Override
    protected void addPhoneNumbers(TransparentPanel detailsPanel)
    {
        // Rows 40 to 44 go to work, home, mobile, other and fax in that order, one per number.
        int row = 40;

        String work = getDetail(ServerStoredDetails.WorkPhoneDetail.class);
        String mobile = getDetail(ServerStoredDetails.MobilePhoneDetail.class);
        String home =
            getDetail(PersonalContactDetails.HomePhoneDetail.class);
        String other =
            getDetail(PersonalContactDetails.OtherPhoneDetail.class);
        String fax = getDetail(ServerStoredDetails.FaxDetail.class);
        // The label for the "other" number is chosen by determineBGOtherLabel from the other-phone
        // and intercom labels, so this row can be titled either way.
        String otherLabel = determineBGOtherLabel(
            OTHER_PHONE_READ_ONLY_LABEL,
            INTERCOM_PHONE_READ_ONLY_LABEL,
            false);

        // row++ advances even when a number is skipped, so every number keeps its fixed row; with
        // no home number, mobile still uses row 42 and the empty row 41 takes no height in
        // GridBagLayout.
        addPhoneNumber(work, WORK_PHONE_READ_ONLY_LABEL, row++, detailsPanel);
        addPhoneNumber(home, HOME_PHONE_READ_ONLY_LABEL, row++, detailsPanel);
        addPhoneNumber(mobile, MOBILE_PHONE_READ_ONLY_LABEL, row++, detailsPanel);
        addPhoneNumber(other, otherLabel, row++, detailsPanel);
        addPhoneNumber(fax, FAX_PHONE_READ_ONLY_LABEL, row++, detailsPanel);
    }

    private void addPhoneNumber(String value, String labelText, int row,
                                Container detailsPanel)
    {
        // With calling disabled no phone rows appear at all, not even ones that could offer SMS.
        if (StringUtils.isNotBlank(value) && ConfigurationUtils.isCallingEnabled())
        {
            // create read-only Labels
            final String fNumber = value;
            JLabel fieldName = new JLabel(labelText);
            fieldName.setFont(fieldName.getFont().deriveFont(Font.BOLD));
            ScaleUtils.scaleFontAsDefault(fieldName);
            GridBagConstraints constraints = createPanelGridBagConstraints(row);
            constraints.gridx = 0;
            constraints.anchor = GridBagConstraints.EAST;
            detailsPanel.add(fieldName, constraints);

            JPanel buttonPanel = new TransparentPanel(new FlowLayout(
                FlowLayout.LEFT, 0, 0));

            // The button shows the number formatted for display, but its call and SMS actions use
            // the raw fNumber.
            JButton phoneBtn = new SIPCommSnakeButton(
                sPhoneNumberUtils.formatNumberForDisplay(fNumber),
                "plugin.contactdetails.button.phone");
            phoneBtn.setFont(phoneBtn.getFont().deriveFont(Font.BOLD));
            phoneBtn.setForeground(BUTTON_FOREGROUND_COLOR);
            // The accessible name combines the field label and the number so a screen reader
            // announces which phone this is.
            AccessibilityUtils.setName(phoneBtn,
                    Resources.getString(
                        "service.gui.accessibility.CONTACT_BUTTON_COMBINED",
                        fieldName.getText(), phoneBtn.getText()));

            phoneBtn.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    callContact(fNumber);
                }

            });

            // The button panel goes in column 1 of the same row as the label, filling the width
            // with the buttons left-aligned by the FlowLayout.
            constraints = createPanelGridBagConstraints(row);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridx = 1;
            constraints.weighty = 0.5;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = HORIZONTAL_INSETS;

            buttonPanel.add(phoneBtn);

            // The SMS button is added only when SMS is enabled and the number is accepted as an
            // SMS number, so the call button can appear alone.
            if (ConfigurationUtils.isSmsEnabled() &&
                sPhoneNumberUtils.isValidSmsNumber(fNumber))
            {
                ImageLoaderService imageLoaderService = ContactDetailsActivator.getImageLoaderService();
                JButton smsBtn = new JButton();
                // The normal icon is resolved to a BufferedImage here because its width and height
                // are needed below to size the button.
                BufferedImage icon = imageLoaderService.getImage(
                    ImageLoaderService.CHAT_BUTTON_SMALL).resolve();
                smsBtn.setIcon(new ImageIcon(icon));
                imageLoaderService.getImage(
                    ImageLoaderService.CHAT_BUTTON_SMALL_ROLLOVER)
                    .getImageIcon().addToButtonAsRollover(smsBtn);
                imageLoaderService.getImage(
                    ImageLoaderService.CHAT_BUTTON_SMALL_PRESSED)
                    .getImageIcon().addToButtonAsPressed(smsBtn);
                imageLoaderService.getImage(
                ImageLoaderService.CHAT_BUTTON_SMALL_DISABLED)
                    .getImageIcon().addToButtonAsDisabled(smsBtn);

                // The preferred size follows the icon, one pixel taller, so the icon-only button
                // takes no more room than its image.
                smsBtn.setPreferredSize(
                    new Dimension(icon.getWidth(), icon.getHeight() + 1));

                // Removing the fill, background, focus paint and border leaves only the icon and
                // its rollover, pressed and disabled states visible.
                smsBtn.setContentAreaFilled(false);
                smsBtn.setBackground(null);
                smsBtn.setFocusPainted(false);
                smsBtn.setBorder(null);
                smsBtn.setBorderPainted(false);

                smsBtn.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent evt)
                    {
                        chatToContact(fNumber);
                    }
                });
                // A contact that cannot be messaged still shows the SMS button, but disabled, so
                // the disabled icon appears.
                smsBtn.setEnabled(mMetaContact.canBeMessaged());

                buttonPanel.add(smsBtn);
            }

            detailsPanel.add(buttonPanel, constraints);
        }
    }

    @Override
    protected void addEmailDetails(TransparentPanel detailsPanel)
    {
        String email1 = getDetail(PersonalContactDetails.EmailAddress1Detail.class);
        String email2 = getDetail(PersonalContactDetails.EmailAddress2Detail.class);

        // One email heading is added, on the row of the first present address: row 50 when email1
        // is set, or row 60 when only email2 is set. With both set, the heading sits at 50 and the
        // values at 50 and 60.
        if (StringUtils.isNotBlank(email1))
        {
            addEmailLabel(50, detailsPanel);
        }
        else if (StringUtils.isNotBlank(email2))
        {
            addEmailLabel(60, detailsPanel);
        }

        addEmailDetail(email1, 50, detailsPanel);
        addEmailDetail(email2, 60, detailsPanel);
    }

    private void addEmailDetail(String address, int row,
                                TransparentPanel detailsPanel)
    {
        if (StringUtils.isNotBlank(address))
        {
            // The button text is the raw address, and pressing it opens a new email to that
            // address.
            final JButton button = new SIPCommSnakeButton(address,
                "plugin.contactdetails.button.email");
            AccessibilityUtils.setName(button,
                    Resources.getString(
                        "service.gui.accessibility.CONTACT_BUTTON_COMBINED",
                        EMAIL_LABEL, button.getText()));
            button.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent evt)
                {
                    logger.info("Email button pressed for email address: "
                                + "'" + address);
                    EmailUtils.createEmail(address, null, null);
                }
            });

            addButtonToDetailsPanel(button, detailsPanel, row);
        }
    }

    /**
     * Adds a button for chatting to the user's IM address, if present and
     * IM is enabled.
     * @param detailsPanel the panel to add the button to.
     */
    @Override
    protected void addIMDetail(TransparentPanel detailsPanel)
    {
        // The IM row needs IM to be enabled and a non-blank address; otherwise row 70 stays empty.
        if (ConfigurationUtils.isImEnabled())
        {
            final String address = getIMDetail();
            if (StringUtils.isNotBlank(address))
            {
                addIMLabel(70, detailsPanel,
                           IM_LABEL);

                // mIMBuddy may be null, in which case the IM button gets a null presence status.
                PresenceStatus presenceStatus = (mIMBuddy == null) ? null : mIMBuddy.getPresenceStatus();
                final JButton button = new IMButton(address, presenceStatus);
                AccessibilityUtils.setName(button,
                    Resources.getString(
                        "service.gui.accessibility.CONTACT_BUTTON_COMBINED",
                        IM_LABEL, button.getText()));
                button.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        chatToContact(address);
                    }
                });

                // As with SMS, a contact that cannot be messaged keeps the button but it is
                // disabled rather than hidden.
                if (!mMetaContact.canBeMessaged())
                    button.setEnabled(false);

                addButtonToDetailsPanel(button, detailsPanel, 70);
            }
        }
    }

    @Override
    protected void addMeetingDetail(TransparentPanel detailsPanel)
    {
        // The meeting button takes row 80 only when conference invites by IM are enabled.
        if(CreateConferenceMenu.isConferenceInviteByImEnabled())
        {
            final JButton button = new SIPCommSnakeButton(
                    ContactDetailsActivator
                        .getResources()
                            .getI18NString("service.gui.conf.CONFERENCE_INVITE"),
                    "plugin.contactdetails.button.meeting");
            button.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // The clicked button is passed on so the popup menu can be anchored to it.
                    inviteContactToMeeting(button);
                }
            });
            addButtonToDetailsPanel(button, detailsPanel, 80);
        }
    }

    /**
     * Formats a detail button in bold with the button colour and places it in column 1, spanning
     * two columns, on the given row.
     */
    protected void addButtonToDetailsPanel(JButton button,
                                           TransparentPanel detailsPanel,
                                           int row)
    {
        button.setFont(button.getFont().deriveFont(Font.BOLD));
        button.setForeground(BUTTON_FOREGROUND_COLOR);
        // Wrapping the button in its own GridBagLayout panel keeps it at its preferred size even
        // when the outer cell is wider.
        TransparentPanel buttonPanel = new TransparentPanel(
            new GridBagLayout());
        buttonPanel.add(button);
        GridBagConstraints constraints = createPanelGridBagConstraints(row);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = 1;
        constraints.weightx = 1;
        constraints.weighty = 0.5;
        constraints.gridwidth = 2;
        detailsPanel.add(buttonPanel, constraints);
    }

    /**
     * Do nothing.  This panel has no fields that can be validated.
     * @return always null.
     */
    @Override
    public String validateFieldContents()
    {
        // Nothing in this view is editable, so there is never a validation message to report.
        return null;
    }

    /**
     * Does nothing.
     * @return null always.
     */
    @Override
    public ArrayList<ServerStoredDetails.GenericDetail> convertUIToDetails()
    {
        return null;
    }

    @Override
    public void setUIPhoneNumber(String address)
    {
        // No implementation required.
    }

    /**
     * Returns the contact's display name.
     * @return the contact's display name.
     */
    @Override
    public String getUIDisplayName()
    {
        return mMetaContact.getDisplayName();
    }

    /**
     * Return the contact's IM address.
     * @return the IM address
     */
    @Override
    public String getUIIMAddress()
    {
		return getIMDetail();
    }

    @Override
    public boolean detailsNeedSaving()
    {
        // This override and the four following ones always return false because this view never
        // creates, edits, deletes or saves anything.
        return false;
    }

    @Override
    public boolean personalContactCreated()
    {
        return false;
    }

    @Override
    public boolean imContactEdited()
    {
        return false;
    }

    @Override
    public boolean imContactDeleted()
    {
        return false;
    }

    @Override
    public boolean imContactCreated()
    {
        return false;
    }

    /**
     * Does nothing.
     * @param displayName not used.
     */
    @Override
    public void setUIName(String displayName)
    {
        // No implementation required.
    }

    /**
     * Does nothing.
     * @param addresses are not used in this variant.
     */
    @Override
    public void setUIAddresses(ContactDetail... addresses)
    {
        // No implementation required.
    }

    /**
     * Does nothing.
     * @param details not used.
     */
    @Override
     public void setUIDetails(Map<String, String> details)
    {
         // No implementation required.
    }

    @Override
    /**
     * Helper method to facilitate adding of listeners to the controls
     * on the panel. As this variant has read-only fields, no controls
     * require listeners.
     */
     protected void addDetailListeners() {
         // No implementation required.
     }

    /**
     * Calls the passed number.
     *
     * @param number the number to call.
     */
    protected void callContact(String number)
    {
        // The unformatted number is passed with Reformatting.NEEDED as a one-element array, so the
        // UI service handles any reformatting before dialling.
        ContactDetailsActivator.getUIService().createCall(
                                UIService.Reformatting.NEEDED, new String[]{number});
    }

    /**
     * Starts a chat with the specified address, if the UI service is
     * available.
     *
     * @param address the address to send a message to.
     */
    protected void chatToContact(String address)
    {
        // If the UI service is unavailable, the chat request is silently dropped.
        UIService uiService = UtilActivator.getUIService();
        if (uiService != null)
        {
            // The address is passed as a one-element array, so the chat is with that single
            // address.
            uiService.startChat(new String[] {address});
        }
    }

    /**
     * Creates a "create meeting" menu with options for all of the
     * details of the selected contact in a drop-down menu.
     *
     * @param button the button that was clicked to show the menu.
     */
    protected void inviteContactToMeeting(JButton button) {
        logger.info("Showing 'create meeting' menu");
        // A new menu is built from the meta contact on each click, so it reflects the contact's
        // current details, and is shown anchored to the clicked button.
        CreateConferenceMenu menu = new CreateConferenceMenu(mMetaContact);
        menu.getJPopupMenu(button).setVisible(true);
    }
}
