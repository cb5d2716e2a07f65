/*
 * Builds a read-only view of one contact's details for the contact details window, with an OK and
 * an Edit button. The add* overrides each place their widgets into a shared GridBag details panel.
 * Most pass a row number to createPanelGridBagConstraints: 0 for name and photo, 30 for the home
 * address, 40 to 44 for phones, 50 and 60 for email, 70 for IM and 80 for the meeting invite.
 * Phone, email, IM and meeting entries become buttons whose listeners start a call, an email, a
 * chat or a conference popup through the activators' services. Since nothing on this view can be
 * edited, the validation, conversion and change-tracking methods return null or false and the UI
 * setters do nothing.
 */
package net.java.dalvinix.communicator.plugin.contactdetails.displayer;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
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
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.commons.lang3.StringUtils;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;

/**
 * Provides the UI for viewing a MetaContact.
 */
public class ViewContactDisplayer extends AbstractContactDisplayer
{
    /**
     * The logger
     */
    private static final Logger logger = Logger.getLogger(
        ViewContactDisplayer.class);

    /**
     * The phone number util
     */
    private static final PhoneNumberUtilsService sPhoneNumberUtils
        = ContactDetailsActivator.getPhoneNumberUtils();

    /**
     * @param detailsWindow A reference to the details window which we are displaying in.
     * @param metaContact the contact to display
     */
    protected ViewContactDisplayer(ContactDetailsWindow detailsWindow, MetaContact metaContact)
    {
        super(detailsWindow, metaContact);
    }

    /**
     * The window title comes from a resource key rather than from the contact's name.
     */
    @Override
    public String createTitle()
    {
        return Resources.getString("plugin.contactdetails.VIEW_CONTACT");
    }

    @Override
    protected JButton[] getControlButtons()
    {
        // The buttons are returned in array order, OK first and then Edit; the type tag given to
        // each is what identifies the button's action to the shared button handling.
        JButton okBtn = createButton("service.gui.OK", ControlButtonTypes.OK);
        
        JButton editBtn = createButton(
            "service.gui.EDIT", ControlButtonTypes.EDIT);
        
        return new JButton[] {okBtn, editBtn};
    }

    /**
     * No listeners are needed because this view creates only labels and action buttons, with no
     * editable fields whose changes would need tracking.
     */
    @Override
    protected void addDetailListeners()
    {
        // We do nothing here
    }

    @Override
    protected void addName(TransparentPanel detailsPanel)
    {
        JLabel name = new JLabel();
        
        // The name uses a bold font scaled from 16 points, so it stands out above the plainer
        // detail lines that follow.
        name.setFont(
            name.getFont().deriveFont(Font.BOLD)
                .deriveFont(ScaleUtils.getScaledFontSize(16)));
        // Setting the Swing "html.disable" client property stops a name that starts with "<html>"
        // from being rendered as HTML; the same guard is used on every label that shows contact
        // data.
        name.putClientProperty("html.disable", Boolean.TRUE);
        name.setText(getNameDetail());
        String detail;

        // Boolean.parseBoolean yields false for null or any text other than "true" (in any case),
        // so a contact without this detail gets no favourite icon.
        detail = mMetaContact.getDetail("contact_is_favorite");
        if (Boolean.parseBoolean(detail))
        {
            // Putting the text on the left leaves the favourite icon to the right of the name.
            name.setHorizontalTextPosition(SwingConstants.LEFT);
            FAVOURITE_ICON.getImageIcon().addToLabel(name);
        }

        // Row 0, column 1, spanning two columns, puts the name beside the photo, which sits in
        // column 0.
        GridBagConstraints constraints = createPanelGridBagConstraints(0);
        constraints.gridx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.weightx = 1;
        constraints.gridwidth = 2;
        
        detailsPanel.add(name, constraints);
    }

    @Override
    protected void addMainDetails(TransparentPanel detailsPanel)
    {
        // Each value is looked up by its detail class. addMainDetail drops blank ones, so only the
        // details the contact has produce lines, shown in the order nickname, job title,
        // organisation, work address.
        String nickname = getDetail(ServerStoredDetails.NicknameDetail.class);
        String jobTitle = getDetail(PersonalContactDetails.WorkTitleDetail.class);
        String organisation = getDetail(ServerStoredDetails.WorkOrganizationNameDetail.class);
        // Java cannot create a generic array directly, so a raw Class array is cast and the
        // unchecked warning is suppressed.
        @SuppressWarnings("unchecked")
        Class<? extends ServerStoredDetails.StringDetail> [] workAddressFields = (Class<? extends ServerStoredDetails.StringDetail>[]) new Class<?> []
        {
            ServerStoredDetails.WorkAddressDetail.class,
            ServerStoredDetails.WorkCityDetail.class,
            ServerStoredDetails.WorkProvinceDetail.class,
            ServerStoredDetails.WorkPostalCodeDetail.class,
            PersonalContactDetails.WorkCountryDetail.class,
        };

        addMainDetail(nickname, detailsPanel);
        addMainDetail(jobTitle, detailsPanel);
        addMainDetail(organisation, detailsPanel);
        // The five work address parts are joined into one line by getCompoundDetail with ", " as
        // the separator.
        addMainDetail(getCompoundDetail(workAddressFields, ", "), detailsPanel);
    }

    private void addMainDetail(String detail, final Container detailsPanel)
    {
        // StringUtils.isNotBlank rejects null, empty and whitespace-only text, so such details add
        // nothing to the panel.
        if (StringUtils.isNotBlank(detail))
        {
            JLabel valueLabel = new JLabel();
            
            valueLabel.putClientProperty("html.disable", Boolean.TRUE);
            valueLabel.setText(detail);
            valueLabel.setForeground(CONTACT_DETAILS_COLOR);
            
            // Unlike the other sections, gridy is left at its default of RELATIVE, so each line
            // goes just below the component added before it and needs no fixed row number.
            GridBagConstraints constraints = new GridBagConstraints();
            
            constraints.insets = HORIZONTAL_INSETS;
            constraints.gridx = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weightx = 1;
            constraints.gridwidth = 2;
            
            detailsPanel.add(valueLabel, constraints);
        }
    }

    @Override
    protected void addPhoto(TransparentPanel detailsPanel)
    {
        // The photo is fixed at 75 by 75 pixels.
        JLabel photo = createImage(75, 75);

        GridBagConstraints constraints = createPanelGridBagConstraints(0);
        constraints.gridx = 0;
        constraints.weighty = 0.5;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        // A gridheight of 20 lets the photo's cell run down beside the name and main detail lines.
        // NORTHEAST keeps the image at the top of that tall cell, against the text column.
        constraints.gridheight = 20;
        
        detailsPanel.add(photo, constraints);
    }

    /**
     * Creates the image for a non editable contact details panel
     *
     * @param width the width of the image in pixels
     * @param height the height of the image in pixels
     * @return a reference to the image
     */
    protected JLabel createImage(int width, int height)
    {
        // The contact's avatar is used when one exists; otherwise the default user photo resource
        // is used. Both are scaled into an elliptical icon of the requested size.
        BufferedImageFuture imageBytes = null;
        
        if (mMetaContact != null)
            imageBytes = mMetaContact.getAvatar();

        ImageIconFuture scaledImage;
        if (imageBytes != null)
        {
            scaledImage =
                ImageUtils.getScaledEllipticalIcon(imageBytes, width, height);
        }
        else
        {
            scaledImage =
            Resources
                .getImage("service.gui.DEFAULT_USER_PHOTO")
                .getScaledEllipticalIcon(width, height);
        }

        // The contact then adds its overlay onto the scaled image, whichever image was chosen.
        scaledImage = mMetaContact.addOverlayToAvatar(scaledImage);
        
        JLabel photo = scaledImage.addToLabel(new JLabel());
        // The preferred size is pinned to the requested width and height so the layout gives the
        // label exactly that space.
        photo.setPreferredSize(new Dimension(width, height));
        
        return photo;
    }

    @Override
    protected void addAddressDetails(TransparentPanel detailsPanel)
    {
        @SuppressWarnings("unchecked")
        Class<? extends ServerStoredDetails.StringDetail> [] homeAddressFields = (Class<? extends ServerStoredDetails.StringDetail>[]) new Class<?> []
        {
            ServerStoredDetails.AddressDetail.class,
            ServerStoredDetails.CityDetail.class,
            ServerStoredDetails.ProvinceDetail.class,
            ServerStoredDetails.PostalCodeDetail.class,
            PersonalContactDetails.CountryDetail.class,
        };
        
        // The home address is built the same way as the work address: five parts joined with ", ".
        String compoundHomeAddress = getCompoundDetail(homeAddressFields, ", ");
        
        // The label and the value are both added only when the joined address is not blank, so the
        // section disappears entirely for contacts without an address.
        if (StringUtils.isNotBlank(compoundHomeAddress))
        {
            addAddressLabel(HOME_ADDRESS_READ_ONLY_LABEL, 30, detailsPanel);
            
            JLabel value = new JLabel();
            value.putClientProperty("html.disable", Boolean.TRUE);
            value.setText(compoundHomeAddress);
            value.setForeground(CONTACT_DETAILS_COLOR);
            
            // Row 30 puts the address below the name and main detail lines and above the phone
            // rows, which start at 40.
            GridBagConstraints constraints = createPanelGridBagConstraints(30);
            constraints.gridx = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weightx = 1;
            constraints.weighty = 0.5;
            constraints.gridwidth = 2;
            
            detailsPanel.add(value, constraints);
        }
    }

    @Override
    protected void addPhoneNumbers(TransparentPanel detailsPanel)
    {
        // Rows 40 to 44 are used in the order work, home, mobile, other, fax. That is not the
        // order the values are fetched.
        int row = 40;
        
        String work = getDetail(ServerStoredDetails.WorkPhoneDetail.class);
        String mobile = getDetail(ServerStoredDetails.MobilePhoneDetail.class);
        String home = getDetail(PersonalContactDetails.HomePhoneDetail.class);
        String other = getDetail(PersonalContactDetails.OtherPhoneDetail.class);
        String fax = getDetail(ServerStoredDetails.FaxDetail.class);
        
        // row++ runs for every number, even a blank one that adds nothing. Each type therefore
        // keeps its own row: if home is missing, mobile still goes to row 42, and the empty row 41
        // takes no space in the GridBag layout.
        addPhoneNumber(work, WORK_PHONE_READ_ONLY_LABEL, row++, detailsPanel);
        addPhoneNumber(
            home, HOME_PHONE_READ_ONLY_LABEL, row++, detailsPanel);
        addPhoneNumber(mobile,
            MOBILE_PHONE_READ_ONLY_LABEL, row++, detailsPanel);
        addPhoneNumber(
            other, OTHER_PHONE_READ_ONLY_LABEL, row++, detailsPanel);
        addPhoneNumber(fax, FAX_PHONE_READ_ONLY_LABEL, row++, detailsPanel);
    }

    /**
     * Adds a phone number to the given details panel
     *
     * @param value the value of the phone number to add
     * @param labelText the text for the label
     * @param row the row to add the phone number at
     * @param detailsPanel the details panel to add the number to
     */
    private void addPhoneNumber(String value,
                                String          labelText,
                                int             row,
                                final Container detailsPanel)
    {
        // A blank number adds no label and no button.
        if (StringUtils.isNotBlank(value))
        {
            final String fNumber = value;
            
            // The bold type label goes in column 0, anchored east so it lines up against the
            // values in column 1.
            JLabel fieldName = new JLabel(labelText);
            fieldName.setFont(fieldName.getFont().deriveFont(Font.BOLD));
            
            GridBagConstraints constraints = createPanelGridBagConstraints(row);
            constraints.gridx = 0;
            constraints.anchor = GridBagConstraints.EAST;
            
            detailsPanel.add(fieldName, constraints);
    
            final JPanel buttonPanel
                = new TransparentPanel(
                        new FlowLayout(FlowLayout.LEFT, 0, 0));
            
            // The button shows the number as formatted for display. Its listener passes the raw
            // stored number, fNumber, to callContact, and the SMS button does the same with
            // chatToContact.
            final JButton phoneBtn = new SIPCommSnakeButton(
                sPhoneNumberUtils.formatNumberForDisplay(fNumber),
                "plugin.contactdetails.button.phone");
            
            phoneBtn.setFont(phoneBtn.getFont().deriveFont(Font.BOLD));
            phoneBtn.setForeground(BUTTON_FOREGROUND_COLOR);
            phoneBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    callContact(fNumber);
                }
            });
            // New constraints are made for the button panel, on the same row as the label but in
            // column 1 with horizontal insets.
            constraints = createPanelGridBagConstraints(row);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridx = 1;
            constraints.weighty = 0.5;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = HORIZONTAL_INSETS;
            
            buttonPanel.add(phoneBtn);

            // if the initial number is a sms capable number we add a sms button
            // for it
            if (ConfigurationUtils.isSmsEnabled()
                    && sPhoneNumberUtils.isValidSmsNumber(fNumber))
            {
                ImageLoaderService imageLoaderService 
                    = ContactDetailsActivator.getImageLoaderService();

                final JButton smsBtn = new JButton();
                // The normal icon is resolved right away because its width and height are needed
                // to size the button.
                BufferedImage icon =
                    imageLoaderService
                        .getImage(ImageLoaderService.CHAT_BUTTON_SMALL)
                        .resolve();
                smsBtn.setIcon(new ImageIcon(icon));
                
                // Rollover, pressed and disabled images are added to the same button so it changes
                // look with its state.
                imageLoaderService.getImage(
                    ImageLoaderService.CHAT_BUTTON_SMALL_ROLLOVER)
                    .getImageIcon().addToButtonAsRollover(smsBtn);
                imageLoaderService.getImage(
                    ImageLoaderService.CHAT_BUTTON_SMALL_PRESSED)
                        .getImageIcon().addToButtonAsPressed(smsBtn);
                imageLoaderService.getImage(
                    ImageLoaderService.CHAT_BUTTON_SMALL_DISABLED)
                        .getImageIcon().addToButtonAsDisabled(smsBtn);
    
                // The button is sized to the icon plus one pixel of height.
                smsBtn.setPreferredSize(
                    new Dimension(icon.getWidth(), icon.getHeight() + 1));
                // Fill, background, focus painting and border are all turned off so that only the
                // icon is drawn.
                smsBtn.setContentAreaFilled(false);
                smsBtn.setBackground(null);
                smsBtn.setFocusPainted(false);
                smsBtn.setBorder(null);
                smsBtn.setBorderPainted(false);
    
    
                smsBtn.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent evt)
                    {
                        chatToContact(fNumber);
                    }
                });
    
                // The SMS button is still shown for contacts that cannot be messaged, but it is
                // disabled.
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
        
        // Only one "email" label is added: at row 50 beside the first address when it exists, or
        // else at row 60 beside the second. With both blank there is no label.
        if (StringUtils.isNotBlank(email1))
            addEmailLabel(50, detailsPanel);
        else
        {
            if (StringUtils.isNotBlank(email2))
                addEmailLabel(60, detailsPanel);
        }

        // Each address then goes on its own row, 50 or 60. A blank one is skipped by
        // addEmailDetail.
        addEmailDetail(email1, 50, detailsPanel);
        addEmailDetail(email2, 60, detailsPanel);
    }

    /**
     * Adds a the specified email details to the given details panel at the specified row
     *
     * @param address the email address to add
     * @param row the row to add this detail at in the panel
     * @param detailsPanel the panel to add this to
     */
    private void addEmailDetail(final String address, int row, TransparentPanel detailsPanel)
    {
        if (StringUtils.isNotBlank(address))
        {
            JButton button = new SIPCommSnakeButton(
                address,
                "plugin.contactdetails.button.email");
            // Pressing the button opens a new email to this address through EmailUtils, with null
            // for the two other arguments.
            button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                    logger.info("Email button pressed for email address: '"
                        + address);
                    EmailUtils.createEmail(address, null, null);
                }
            });
    
            addButtonToDetailsPanel(button, detailsPanel, row);
        }
    }

    @Override
    protected void addIMDetail(TransparentPanel detailsPanel)
    {
        // Nothing is shown unless IM is enabled in the configuration and the contact has a
        // non-blank IM address.
        if (ConfigurationUtils.isImEnabled())
        {
            final String address = getIMDetail();
            if (StringUtils.isNotBlank(address))
            {
                addIMLabel(70, detailsPanel, IM_LABEL);
    
                // With no IM buddy the presence status is null, and the IMButton is built with
                // that null.
                final PresenceStatus presenceStatus =
                    mIMBuddy == null ? null : mIMBuddy.getPresenceStatus();
                
                JButton button = new IMButton(address, presenceStatus);
                button.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        chatToContact(address);
                    }
                });
                
                // A contact that cannot be messaged still shows its IM address, but the button is
                // disabled.
                if (!mMetaContact.canBeMessaged())
                {
                    button.setEnabled(false);
                }
    
                addButtonToDetailsPanel(button, detailsPanel, 70);
            }
        }
    }

    @Override
    protected void addMeetingDetail(TransparentPanel detailsPanel)
    {
        // The meeting invite button is left out entirely when conference invites over IM are
        // turned off.
        if (!CreateConferenceMenu.isConferenceInviteByImEnabled())
            return;
        final JButton button = new SIPCommSnakeButton(
            ContactDetailsActivator.getResources().
                getI18NString("service.gui.conf.CONFERENCE_INVITE"),
            "plugin.contactdetails.button.meeting");

        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The button itself is passed so the conference menu can position its popup
                // against it.
                inviteContactToMeeting(button);
            }
        });

        // Row 80 places the invite button after the IM row (70), at the bottom of the sections
        // shown here.
        addButtonToDetailsPanel(button, detailsPanel, 80);

    }

    /**
     * Formats a JButton added to a details panel and adds it 
     *
     * @param button the button to format and add to the panel
     * @param detailsPanel the panel to add the button to
     * @param row the row area to place the button in the panel
     */
    protected void addButtonToDetailsPanel(JButton button, TransparentPanel detailsPanel, int row)
    {
        // Every button added here gets the same bold font and button colour as the phone buttons.
        button.setFont(button.getFont().deriveFont(Font.BOLD));
        button.setForeground(BUTTON_FOREGROUND_COLOR);
        
        // Each button is wrapped in its own GridBagLayout panel, which shows the single button at
        // its preferred size inside the wrapper.
        TransparentPanel buttonPanel = new TransparentPanel(
            new GridBagLayout());
        buttonPanel.add(button);
        
        // The wrapper spans columns 1 and 2 at the given row, anchored west so the button lines up
        // with the other values.
        GridBagConstraints constraints = createPanelGridBagConstraints(row);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridx = 1;
        constraints.weightx = 1;
        constraints.weighty = 0.5;
        constraints.gridwidth = 2;
        
        detailsPanel.add(buttonPanel, constraints);
    }

    @Override
    public String validateFieldContents()
    {
        // We return null here as we have no fields in this panel to validate
        return null;
    }
    
    @Override
    public ArrayList<ServerStoredDetails.GenericDetail> convertUIToDetails()
    {
        // There are no editable fields, so no details are produced; null is returned rather than
        // an empty list.
        return null;
    }
    
    /**
     * The UI setters do nothing because this view shows the contact's stored data and has no
     * fields to fill.
     */
    @Override
    public void setUIPhoneNumber(String phone)
    { }
    
    @Override
    public String getUIDisplayName()
    {
        // The display name comes straight from the meta contact, not from a UI field.
        return mMetaContact.getDisplayName();
    }
    
    @Override
    public String getUIIMAddress()
    {
        // This is the same IM address used to build the IM button.
        return getIMDetail();
    }

    @Override
    public boolean detailsNeedSaving()
    {
        // Nothing on this view can change, so it never reports edits, saves or contacts created or
        // deleted.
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
    
    @Override
    public void setUIName(String name)
    { }
    
    @Override
    public void setUIAddresses(ContactDetail ... uiAddresses)
    { }
    
    @Override
    public void setUIDetails(Map<String, String> contactDetails)
    { }

    /**
     * Initiates a call to the given number
     *
     * @param number the number to call
     */
    protected void callContact(String number)
    {
        // The number is the raw stored value, passed with Reformatting.NEEDED. The UI service is
        // taken from ContactDetailsActivator without a null check.
        ContactDetailsActivator.getUIService().createCall(UIService.Reformatting.NEEDED,
                                                          number);
    }

    /**
     * Initiates a messaging chat to a provided address
     *
     * @param address the address to chat to
     */
    protected void chatToContact(String address)
    {
        // Here the UI service comes from UtilActivator and is checked for null; if it is null, the
        // press does nothing.
        UIService uiService = UtilActivator.getUIService();
        if(uiService != null)
            uiService.startChat(address);
    }

    /**
     * Invites this contact to participate in a meeting.
     *
     * @param inviteButton the button used to invite this contact to a meeting
     */
    protected void inviteContactToMeeting(JButton inviteButton)
    {
        logger.info("Showing 'create meeting' menu");

        // A new conference menu is built for each press, so it reflects the contact as it is at
        // that moment, and its popup is shown anchored to the invite button.
        CreateConferenceMenu conf = new CreateConferenceMenu(mMetaContact);
        conf.getJPopupMenu(inviteButton).setVisible(true);
    }
}
