package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

import com.explodingpixels.macwidgets.HudWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivator;
import net.java.dalvinix.communicator.plugin.desktoputil.ComponentUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommSnakeButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommSnakeTextEntry;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

/**
 * Instances of this class are uesd to choose a number to dialer from.
 */
public class ClickToDialNumberChooser
{
    /** Logger */
    private static final Logger sLog = Logger.getLogger(ClickToDialNumberChooser.class);

    /**
     * The configured phones are read from this stub plus ".1" to ".5". Each has a ".name" and a
     * ".value" key.
     */
    private static final String MY_PHONES_CONFIG_STUB =
        "net.java.dalvinix.communicator.impl.protocol.commportal.ctd.myphones";

    private static final ResourceManagementService sResources =
        CommPortalProtocolActivator.getResourceService();
    private static final ConfigurationService sConfig =
        CommPortalProtocolActivator.getConfigService();
    private static final PhoneNumberUtilsService sNumberUtils =
        CommPortalProtocolActivator.getPhoneNumberUtils();

    /** The last number entered by the user, so it can be pre-filled in. */
    private static String sLastNumberEntered = null;

    /** The target number of the call. */
    private final String mTargetNumber;

    /** The data handler this is associated with. */
    private final ClickToDialDataHandler mDataHandler;

    /** The main popup dialog. */
    private final JDialog mDialog;

    /** The drop-down box to select a number to dial from. */
    private NumberChooser mNumberChooser;

    /**
     * The text entry shown if the user wishes to enter a number different
     * from the preset ones.
     */
    private SIPCommSnakeTextEntry mNumberEntry;

    /** Strut used to space the number entry box from the buttons. */
    private Component mNumberEntryStrut;

    /** Button to make the call. */
    private SIPCommSnakeButton mCallButton;

    /**
     * Instantiates an instance with the given provider.
     *
     * @param dataHandler the data handler to notify of any actions taken
     * @param targetNumber the target number of the call
     */
    public ClickToDialNumberChooser(ClickToDialDataHandler dataHandler, String targetNumber)
    {
        mDataHandler = dataHandler;
        mTargetNumber = targetNumber;

        // Create the main dialog.
        mDialog = createDialog();

        // Remove the window decorations and make the dialog modal.
        mDialog.setUndecorated(true);
        // Because the dialog is modal, the setVisible(true) at the end of this constructor blocks
        // the caller until the dialog is hidden.
        mDialog.setModal(true);

        JPanel contentPanel = new JPanel(new BorderLayout());
        // On Mac the HUD window supplies the background and the title. The panel is therefore
        // transparent there, and no title row is added.
        if (OSUtils.IS_MAC)
        {
            contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            contentPanel.setOpaque(false);
        }
        else
        {
            Border border =
                BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                                                   BorderFactory.createEmptyBorder(10, 10, 10, 10));
            contentPanel.setBorder(border);
            Color bg = new Color(sResources.getColor("service.gui.DESKTOP_BACKGROUND"));
            contentPanel.setBackground(bg);
        }

        // Add the three components.
        if (!OSUtils.IS_MAC)
        {
            contentPanel.add(createTitle(), BorderLayout.NORTH);
        }
        contentPanel.add(createChooser(), BorderLayout.CENTER);
        contentPanel.add(createButtons(), BorderLayout.SOUTH);

        // Put it all together.
        mDialog.add(contentPanel);

        // Need to do a bit of a hack to ensure that it has the right width.
        mDialog.pack();
        Dimension preferredSize = mDialog.getPreferredSize();
        mDialog.setPreferredSize(new Dimension(Math.max(230, preferredSize.width),
                                               preferredSize.height));
        mDialog.pack();

        // By default, we'll have no number entered.
        mNumberEntry.setVisible(false);
        mNumberEntryStrut.setVisible(false);

        mDialog.setLocationRelativeTo(null);
        // Clicking anywhere on the dialog closes the number popup.
        mDialog.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                mNumberChooser.hidePopup();
            }
        });

        // This blocks until a button, Enter in the text entry, or another setVisible(false) hides
        // the dialog.
        mDialog.setVisible(true);
        mDialog.dispose();
    }

    /**
     * Creates the dialog to be used for the whole number chooser.
     * In MacOSX the top bar is removed and its title is set in the HUD
     * window.
     *
     * @return the newly create dialog
     */
    private JDialog createDialog()
    {
        JDialog dialog;
        if (OSUtils.IS_MAC)
        {
            HudWindow window = new HudWindow();
            window.hideCloseButton();
            String title = sResources.getI18NString("impl.protocol.commportal.MAKE_CALL_FROM");

            dialog = window.getJDialog();
            dialog.setTitle(title);
        }
        else
        {
            dialog = new JDialog();
        }
        dialog.setUndecorated(true);

        return dialog;
    }

    /**
     * Creates the main part of the dialog to select which number to make
     * the CTD call from.
     *
     * @return the main part of the GUI.
     */
    private Component createChooser()
    {
        TransparentPanel container = new TransparentPanel();

        container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));

        JComponent createChooserBox = createChooserComboBox();
        container.add(createChooserBox);

        // Some white space.
        container.add(Box.createVerticalStrut(4));

        // The entry is pre-filled with the last number typed and sized to match the drop-down.
        mNumberEntry = new SIPCommSnakeTextEntry(sLastNumberEntered,
                                                 createChooserBox.getPreferredSize(),
                                                 "plugin.cpprotocol.ctd.NUMBER_ENTRY");
        mNumberEntry.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String value = mNumberEntry.getText();
                // Pressing Enter with empty text does nothing, and the dialog stays open.
                if (value != null && !value.isEmpty())
                {
                    sLog.info("Making CTD call from number " + value);
                    sLastNumberEntered = value;
                    mDataHandler.makeCtdCall(value, null, mTargetNumber);
                    mDialog.setVisible(false);
                }
            }
        });
        container.add(mNumberEntry);

        // Some white space.
        mNumberEntryStrut = Box.createVerticalStrut(4);
        container.add(mNumberEntryStrut);

        return container;
    }

    /**
     * Creates the drop down box and its contents.
     *
     * @return the drop down box
     */
    private JComponent createChooserComboBox()
    {
        // The order is fixed. The provisioned username comes first and is the default selection,
        // then up to five configured phones, then the "enter new number" item.
        ArrayList<MyPhone> myPhones = new ArrayList<>();

        String name = sResources.getI18NString("impl.protocol.commportal.MY_PHONE");
        String value = sConfig.global().getString(
            "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME");
        myPhones.add(new MyPhone(name, value));

        String[] properties = new String[] {MY_PHONES_CONFIG_STUB + ".1",
                                            MY_PHONES_CONFIG_STUB + ".2",
                                            MY_PHONES_CONFIG_STUB + ".3",
                                            MY_PHONES_CONFIG_STUB + ".4",
                                            MY_PHONES_CONFIG_STUB + ".5"};
        for (String property : properties)
        {
            MyPhone myPhone = new MyPhone(property);
            // Configured phones that are missing, blank or not a valid number are left out of the
            // list.
            if (myPhone.mValue != null &&
                myPhone.mValue.trim().length() > 0 &&
                sNumberUtils.isValidNumber(myPhone.mValue))
            {
                myPhones.add(myPhone);
            }
        }

        name = sResources.getI18NString("impl.protocol.commportal.ENTER_NEW_NUMBER");
        // The null value marks this item as the one that reveals the text entry.
        myPhones.add(new MyPhone(name, null));

        mNumberChooser = new NumberChooser(myPhones);

        TransparentPanel container = new TransparentPanel();
        container.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        container.add(mNumberChooser);

        // The same minimum width of 230 is used as for the whole dialog.
        int width = Math.max(230, container.getPreferredSize().width);
        int height = container.getPreferredSize().height;
        container.setPreferredSize(new Dimension(width, height));
        mNumberChooser.setPreferredSize(new Dimension(width, height));

        return container;
    }

    /**
     * Creates the buttons at the bottom to call and cancel the call.
     *
     * @return the two buttons with suitable padding
     */
    private Component createButtons()
    {
        TransparentPanel buttonsPanel = new TransparentPanel();
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        buttonsPanel.setLayout(new GridLayout(1, 2, 10, 0));

        String callText = sResources.getI18NString("service.gui.CALL");
        mCallButton = new SIPCommSnakeButton(callText, "service.gui.button.ctd.ACCEPT", true);
        mCallButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                sLog.info("User making call");
                MyPhone myPhone = mNumberChooser.getSelectedItem();
                String text = mNumberEntry.getText();
                // Typed text is used only while the "enter new number" item is selected. Text left
                // in the box after switching to another item is ignored.
                if (myPhone.mValue == null && text != null && !text.isEmpty())
                {
                    String value = text;
                    sLog.info("Making CTD call from number " + value);
                    sLastNumberEntered = value;
                    mDataHandler.makeCtdCall(value, null, mTargetNumber);
                }
                else if (myPhone.mValue != null)
                {
                    sLog.info("Making CTD call with number from " + myPhone);
                    mDataHandler.makeCtdCall(myPhone.mValue, myPhone.mName, mTargetNumber);
                }
                else
                {
                    sLog.debug("Ignoring request to make call with no number");
                }
                // The dialog closes even when no number was given, in which case no call is made.
                mDialog.setVisible(false);
            }
        });

        String cancelText = sResources.getI18NString("service.gui.conf.CANCEL");
        SIPCommSnakeButton cancelButton = new SIPCommSnakeButton(cancelText,
                                                                 "plugin.cpprotocol.ctd.CANCEL",
                                                                 true);
        cancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                sLog.user("Cancel button clicked in CTD dialog");
                mDialog.setVisible(false);
            }
        });

        buttonsPanel.add(mCallButton);
        buttonsPanel.add(cancelButton);

        return buttonsPanel;
    }

    /**
     * Creates the title bar to indicate which call this dialog is for.
     * Not used in the MacOSX version as the title is set in the HUD window.
     *
     * @return the title bar.
     */
    private JPanel createTitle()
    {
        JLabel title = new JLabel();
        title.setFont(title.getFont().deriveFont(Font.ITALIC));
        title.setText(sResources.getI18NString("impl.protocol.commportal.MAKE_CALL_FROM"));
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        TransparentPanel panel = new TransparentPanel();
        panel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        panel.add(title);
        return panel;
    }

    /**
     * The little drop-down box with the list of numbers available in.
     */
    private class NumberChooser extends SIPCommSnakeButton implements ActionListener
    {
        /** Serial version UID. */
        private static final long serialVersionUID = 1L;

        /** Padding used in creating the drop-down list. */
        private static final int PADDING = 4;

        /** The ordered list of the user's phones. */
        private final ArrayList<MyPhone> mMyPhones;

        /** The number (or phone) that is currently selected. */
        private MyPhone mSelectedItem;

        /**
         * The popup being displayed, that allows the user to select which
         * number to make the call with.
         */
        private JDialog mPopup;

        /**
         * Instantiates an instance.
         *
         * @param myPhones the list of possible numbers to call from
         */
        public NumberChooser(ArrayList<MyPhone> myPhones)
        {
            // The list must not be empty. createChooserComboBox always supplies at least two
            // items, and the first becomes the initial selection.
            super(myPhones.get(0).toString(), "plugin.cpprotocol.ctd.DROPDOWN", true);
            mMyPhones = myPhones;
            mSelectedItem = mMyPhones.get(0);
            addActionListener(this);
        }

        /**
         * Gets the currently selected item.
         *
         * @return the selected item
         */
        public MyPhone getSelectedItem()
        {
            return mSelectedItem;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // This stops a second popup being stacked on one that is already visible.
            if (mPopup != null && mPopup.isVisible())
            {
                // Do nothing if the popup is already showing.
                return;
            }

            // Create a nice little drop down box.
            if (mPopup != null)
            {
                mPopup.dispose();
            }
            mPopup = new JDialog(mDialog);
            mPopup.setUndecorated(true);
            JPanel container = new JPanel(new GridLayout(0, 1));
            container.setBackground(Color.WHITE);
            container.setBorder(BorderFactory.createLineBorder(Color.BLACK));

            // The height starts at one PADDING and adds text height plus PADDING per row. For
            // example, three rows of 16 pixels give 4 + 3 * (16 + 4) = 64.
            int height = PADDING;
            // The popup is at least as wide as the button and is widened to fit the longest
            // label's text.
            int width = getWidth();
            for (MyPhone myPhone : mMyPhones)
            {
                final JLabel myPhoneLabel = new JLabel(myPhone.toString());
                myPhoneLabel.setBackground(Color.WHITE);
                myPhoneLabel.setForeground(Color.BLACK);
                myPhoneLabel.setOpaque(true);
                myPhoneLabel.setBorder(BorderFactory.createEmptyBorder(PADDING, 2 * PADDING, PADDING, PADDING));
                container.add(myPhoneLabel);

                Dimension size = ComponentUtils.getStringSize(myPhoneLabel, myPhone.toString());
                width = Math.max(width, size.width);
                height += size.height + PADDING;

                myPhoneLabel.addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mouseEntered(MouseEvent e)
                    {
                        int colorInt = sResources.getColor("service.gui.LIST_SELECTION_COLOR");
                        myPhoneLabel.setBackground(new Color(colorInt));
                    }

                    @Override
                    public void mouseExited(MouseEvent e)
                    {
                        myPhoneLabel.setBackground(Color.WHITE);
                    }

                    @Override
                    public void mouseClicked(MouseEvent e)
                    {
                        sLog.user("Phone selected in CTD dialog: " + myPhone);

                        // Hide the popup and move focus to the call button.
                        mPopup.setVisible(false);
                        mCallButton.requestFocusInWindow();

                        // Set the new selected item.
                        mSelectedItem = myPhone;
                        // A null value identifies the "enter new number" item.
                        if (myPhone.mValue == null)
                        {
                            sLog.user("Enter number field selected in CTD dialog");
                            // Need to show the number entry instead.
                            mNumberEntry.setVisible(true);
                            mNumberEntryStrut.setVisible(true);
                            mNumberEntry.requestFocusInWindow();
                        }
                        else
                        {
                            sLog.info("Hiding the enter number field");
                            // Hide the number entry.
                            mNumberEntry.setVisible(false);
                            mNumberEntryStrut.setVisible(false);
                        }
                        // The dialog is repacked so it grows or shrinks around the entry box.
                        mDialog.pack();

                        // Update the label and repaint.
                        NumberChooser.this.setText(mSelectedItem.toString());
                        NumberChooser.this.repaint();
                    }
                });
            }

            mPopup.setContentPane(container);
            mPopup.setPreferredSize(new Dimension(width, height));
            mPopup.pack();
            mPopup.setLocationRelativeTo(this);

            // Put it just below the button.
            int y = mPopup.getLocation().y + (getHeight() + height) / 2 + PADDING;
            mPopup.setLocation(mPopup.getLocation().x, y);
            mPopup.setVisible(true);
            mPopup.requestFocus();
        }

        /**
         * Hides the popup if it is currently visible.
         */
        public void hidePopup()
        {
            if (mPopup != null)
            {
                mPopup.setVisible(false);
            }
        }
    }

    /**
     * Instances of this class represent the information needed to display
     * how we should give a choice to the user about what number to call
     * from.
     */
    private static class MyPhone
    {
        /** The name of the phone as we should display it to the user. */
        private final String mName;

        /** The actual value of the phone. */
        private final String mValue;

        /**
         * Constructor from the root config ID.
         *
         * @param configName the root config ID to obtain anme and value from
         */
        public MyPhone(String configName)
        {
            // Both keys are read from user config, and either may be null.
            mName = sConfig.user().getString(configName + ".name");
            mValue = sConfig.user().getString(configName + ".value");
        }

        /**
         * Constructr with explicit name and value.
         *
         * @param name the name to display
         * @param value the actual value
         */
        public MyPhone(String name, String value)
        {
            mName = name;
            mValue = value;
        }

        @Override
        public String toString()
        {
            // This shows the name alone when there is no value, the value alone when there is no
            // name, and otherwise "name (value)".
            return mValue == null ?
                   mName :
                   mName == null ?
                   mValue :
                   (mName + " (" + mValue + ")");
        }
    }
}
