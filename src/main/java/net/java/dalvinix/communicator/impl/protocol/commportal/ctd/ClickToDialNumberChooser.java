package net.java.dalvinix.communicator.impl.protocol.commportal.ctd;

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
import net.java.dalvinix.communicator.plugin.desktoputil.WindowUtils;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Hasher;

/**
 * A dialog allowing the user to choose a number to ring in response to
 * CTD being clicked on a web page.
 */
public class ClickToDialNumberChooser
{
    /**
     * Logger for this class
     */
    private static final Logger sLog =
        Logger.getLogger(ClickToDialNumberChooser.class);

    // Configuration for the "my numbers" provisioning entries.
    private static final String MY_PHONES_CONFIG_STUB = "net.java.dalvinix.communicator.impl.protocol.commportal.ctd.myphones";

    /**
     * The global property holding the user's own number.
     */
    private static final String USERNAME =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";

    /**
     * Resource instance
     */
    private static final ResourceManagementService sResources =
        CommPortalProtocolActivator.getResourceService();

    /**
     * Configuration service instance
     */
    private static final ConfigurationService sConfig =
        CommPortalProtocolActivator.getConfigService();

    private static final PhoneNumberUtilsService sNumberUtils =
        CommPortalProtocolActivator.getPhoneNumberUtils();

    /**
     * Last number entered in this dialog, used to pre-fill the number entry
     * box the next time the dialog is shown.
     */
    private static String sLastNumberEntered = null;

    /**
     * The number to phone for the CTD call.
     */
    private final String mTargetNumber;

    /**
     * Data handler for this CTD dialog.
     */
    private final ClickToDialDataHandler mDataHandler;

    /**
     * Our main dialog to display.
     */
    private final JDialog mDialog;

    /**
     * List of numbers and user-defined name / number pairs.
     */
    private NumberChooser mNumberChooser;

    /**
     * Text entry for the user-entered number.
     */
    private SIPCommSnakeTextEntry mNumberEntry;

    /**
     * Invisible strut used to shift the "make call" button down when the
     * number entry box is displayed.
     */
    private Component mNumberEntryStrut;

    /**
     * The make call button.
     */
    private SIPCommSnakeButton mCallButton;

    /**
     * Create and show the number chooser dialog.
     *
     * @param dataHandler The data handler used to make the CTD call
     * @param targetNumber The number to phone for the CTD call
     */
    public ClickToDialNumberChooser(ClickToDialDataHandler dataHandler,
                                    String targetNumber)
    {
        mDataHandler = dataHandler;
        mTargetNumber = targetNumber;

        mDialog = createDialog();
        mDialog.setUndecorated(true);
        mDialog.setModal(true);

        JPanel contentPanel = new JPanel(new BorderLayout());
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                                                           BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.setBorder(border);
        Color bg = new Color(sResources.getColor("service.gui.LIGHT_BACKGROUND"));
        contentPanel.setBackground(bg);

        contentPanel.add(createTitle(), BorderLayout.NORTH);
        contentPanel.add(createChooser(), BorderLayout.CENTER);
        contentPanel.add(createButtons(), BorderLayout.SOUTH);
        mDialog.add(contentPanel);
        mDialog.pack();

        // Minimum dialog width; must match DIALOG_WIDTH in createChooserComboBox().
        final int DIALOG_WIDTH = 230; // NB keep in sync with number chooser

        Dimension preferredSize = mDialog.getPreferredSize();
        mDialog.setMinimumSize(new Dimension(Math.max(DIALOG_WIDTH, preferredSize.width),
                                             0));
        // Second pack applies the minimum width from above.
        mDialog.pack();

        // The number entry box is hidden by default.
        mNumberEntry.setVisible(false);
        // The strut is hidden with the entry box so no gap is left above the buttons. Both are
        // shown again together when the free-form option is picked.
        mNumberEntryStrut.setVisible(false);
        mDialog.pack();

        mDialog.setLocationRelativeTo(null);

        // Clicking anywhere on the dialog closes the number pop-up.
        mDialog.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                mNumberChooser.hidePopup();
            }
        });

        WindowUtils.makeWindowVisible(mDialog, true);
    }

    /**
     * Create the dialog.
     */
    private JDialog createDialog()
    {
        JDialog dialog = new JDialog();
        dialog.setUndecorated(true);
        return dialog;
    }

    /**
     * Create the top bar of the dialog.
     */
    private JPanel createTitle()
    {
        JLabel title = new JLabel();
        title.setFont(title.getFont().deriveFont(Font.ITALIC));
        title.setText(sResources.getI18NString("impl.protocol.commportal.MAKE_CALL_FROM"));
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        TransparentPanel panel = new TransparentPanel();
        panel.setAlignmentX(0.5f);
        panel.add(title);

        return panel;
    }

    /**
     * Create the caller number chooser box.
     */
    private Component createChooser()
    {
        TransparentPanel container = new TransparentPanel();
        container.setLayout(new BoxLayout(container, BoxLayout.PAGE_AXIS));

        JComponent createChooserBox = createChooserComboBox();
        container.add(createChooserBox);
        container.add(Box.createVerticalStrut(4));

        // Pre-filled from a static field, so the last number entered in any chooser in this
        // process is reused.
        mNumberEntry = new SIPCommSnakeTextEntry(sLastNumberEntered,
                                             createChooserBox.getPreferredSize(),
                                             "plugin.cpprotocol.ctd.NUMBER_ENTRY");
        mNumberEntry.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String value = mNumberEntry.getText();
                // Pressing Enter with an empty box does nothing and leaves the dialog open.
                if ((value == null) || value.isEmpty())
                {
                    // Ignore attempt to add user with no number
                    return;
                }

                sLog.info("Making CTD call from number " + Hasher.logHasher(value));
                // Only remembered when a call is actually made with it.
                sLastNumberEntered = value;
                mDataHandler.makeCtdCall(value, null, mTargetNumber);
                mDialog.dispose();
            }
        });
        container.add(mNumberEntry);

        mNumberEntryStrut = Box.createVerticalStrut(4);
        container.add(mNumberEntryStrut);

        return container;
    }

    /**
     * Create the drop down box in which the list of numbers can be selected.
     *
     * @return A component which displays a "fake" combo box.
     */
    private JComponent createChooserComboBox()
    {
        // Order matters: the local number is first and becomes the initial selection, then up to
        // five provisioned numbers, then the free-form entry last.
        ArrayList<MyPhone> myPhones = new ArrayList<MyPhone>();

        String name = sResources.getI18NString("impl.protocol.commportal.MY_PHONE");
        MyPhone ownPhone = new MyPhone(name, sConfig.global().getString(USERNAME));
        ownPhone.mValueLocation = USERNAME;
        myPhones.add(ownPhone);

        // Add up to 5 "my number" options, getting the name and number from provisioning.
        String[] properties = {MY_PHONES_CONFIG_STUB + ".1",
                                MY_PHONES_CONFIG_STUB + ".2",
                                MY_PHONES_CONFIG_STUB + ".3",
                                MY_PHONES_CONFIG_STUB + ".4",
                                MY_PHONES_CONFIG_STUB + ".5"};

        for (String property : properties)
        {
            MyPhone myPhone = new MyPhone(property);
            // Entries with a missing, blank or invalid number are skipped; a missing name is
            // allowed and shows just the number.
            if ((myPhone.mValue != null) &&
                !myPhone.mValue.trim().isEmpty() &&
                sNumberUtils.isValidNumber(myPhone.mValue))
            {
                myPhones.add(myPhone);
            }
        }

        // Finally add the free-form text entry.
        String title = sResources.getI18NString("impl.protocol.commportal.ENTER_NEW_NUMBER");
        // A null value marks this entry as the free-form option; the selection handlers test
        // mValue == null to detect it.
        myPhones.add(new MyPhone(title, null));

        mNumberChooser = new NumberChooser(myPhones);

        TransparentPanel container = new TransparentPanel();
        container.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        container.add(mNumberChooser);

        // Must match DIALOG_WIDTH in the constructor.
        final int DIALOG_WIDTH = 230; // NB keep in sync with number entry
        int width = Math.max(DIALOG_WIDTH, container.getPreferredSize().width);
        int height = container.getPreferredSize().height;
        container.setPreferredSize(new Dimension(width, height));
        // The button and its container get the same size, at least 230 wide.
        mNumberChooser.setPreferredSize(new Dimension(width, height));
        return container;
    }

    /**
     * Create the buttons at the bottom of the dialog.
     */
    private Component createButtons()
    {
        TransparentPanel buttonsPanel = new TransparentPanel();
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        buttonsPanel.setLayout(new GridLayout(1, 2, 10, 0));

        String callText = sResources.getI18NString("service.gui.CALL");
        mCallButton = new SIPCommSnakeButton(callText,
                                           "service.gui.button.ctd.ACCEPT",
                                            true);
        mCallButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                sLog.info("User making call");
                MyPhone myPhone = mNumberChooser.getSelectedItem();
                String text = mNumberEntry.getText();
                String value;

                // Work out right number to use.
                if ((myPhone.mValue == null) && (text != null) && !text.isEmpty())
                {
                    // The custom entry option is selected and there is a value.
                    value = text;
                    sLog.info("Making CTD call from number " + Hasher.logHasher(value));
                    sLastNumberEntered = value;
                    mDataHandler.makeCtdCall(value, null, mTargetNumber);
                }
                else if (myPhone.mValue != null)
                {
                    // Using a "my number" number.
                    sLog.info("Making CTD call with number from " + Hasher.logHasher(String.valueOf(myPhone)));
                    // The choice is kept, so later calls are made from this phone unasked.
                    mDataHandler.setPreferredPhone(myPhone.mValueLocation, myPhone.mNameLocation);
                    mDataHandler.makeCtdCall(myPhone.mValue, myPhone.mName, mTargetNumber);
                }
                else
                {
                    // No value in the custom entry box, so ignore.
                    sLog.debug("Ignoring request to make call with no number");
                }

                // Closed in every branch, including when no call was made.
                mDialog.dispose();
            }
        });

        String cancelText = sResources.getI18NString("service.gui.conf.CANCEL");
        SIPCommSnakeButton cancelButton = new SIPCommSnakeButton(cancelText,
                                            "plugin.cpprotocol.ctd.CANCEL",
                                             true);
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                sLog.user("Cancel button clicked in CTD dialog");
                mDialog.dispose();
            }
        });

        buttonsPanel.add(mCallButton);
        buttonsPanel.add(cancelButton);

        return buttonsPanel;
    }

    /**
     * "My Phone" configuration
     */
    private static class MyPhone
    {
        private final String mName;
        private final String mValue;

        /**
         * The properties holding the number and the name, null where none does.
         */
        private String mValueLocation;
        private String mNameLocation;

        public MyPhone(String configName)
        {
            mValueLocation = configName + ".value";
            mNameLocation = configName + ".name";
            mName = sConfig.user().getString(mNameLocation);
            mValue = sConfig.user().getString(mValueLocation);
        }

        public MyPhone(String name, String value)
        {
            mName = name;
            mValue = value;
        }

        @Override
        public String toString()
        {
            // The free-form entry shows only its title, and an entry with no name shows only its
            // number. Otherwise the format is "name (number)", e.g. "Work (5551234)".
            return (mValue == null) ? mName :
                   (mName == null) ? mValue :
                                     mName + " (" + mValue + ")";
        }
    }

    /**
     * A SIPCommSnakeButton-based number chooser implementation.
     */
    private class NumberChooser extends SIPCommSnakeButton implements ActionListener
    {
        private static final long serialVersionUID = 1L;

        private final ArrayList<MyPhone> mMyPhones;
        private MyPhone mSelectedItem;
        private JDialog mPopup;

        // Padding used in the pop-up list.
        private static final int PADDING = 4;

        /**
         * myPhones must be non-empty, because index 0 supplies the initial text and selection.
         */
        public NumberChooser(ArrayList<MyPhone> myPhones)
        {
            // Use this class as the listener for its own button presses.
            super(myPhones.get(0).toString(), "plugin.cpprotocol.ctd.DROPDOWN", true);
            mMyPhones = myPhones;
            mSelectedItem = mMyPhones.get(0);
            addActionListener(this);
        }

        public MyPhone getSelectedItem()
        {
            return mSelectedItem;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Ignore presses while the pop-up is already showing; otherwise a new pop-up is built
            // each time.
            if ((mPopup != null) && mPopup.isVisible())
            {
                return;
            }
            if (mPopup != null)
            {
                mPopup.dispose();
            }
            mPopup = new JDialog(mDialog);
            mPopup.setUndecorated(true);
            JPanel container = new JPanel(new GridLayout(0, 1));
            container.setBackground(Color.WHITE);
            container.setBorder(BorderFactory.createLineBorder(Color.BLACK));

            // Height starts at PADDING and grows by each label's text height plus PADDING. For
            // example, three labels 16 high give 4 + 3 × (16 + 4) = 64. Width is at least the
            // button width and widens to the longest label.
            int height = PADDING;
            int width = this.getWidth();

            // Add an entry to the list for each number.
            for (final MyPhone myPhone : mMyPhones)
            {
                final JLabel myPhoneLabel = new JLabel(myPhone.toString());
                myPhoneLabel.setBackground(Color.WHITE);
                myPhoneLabel.setForeground(Color.BLACK);
                myPhoneLabel.setOpaque(true);
                // Left inset is double the padding.
                myPhoneLabel.setBorder(BorderFactory.createEmptyBorder(PADDING, 2 * PADDING, PADDING, PADDING));
                container.add(myPhoneLabel);

                Dimension size = ComponentUtils.getStringSize(myPhoneLabel, myPhone.toString());
                width = Math.max(width, size.width);
                height += size.height + PADDING;

                // Add a mouse listener to set the selected number.
                myPhoneLabel.addMouseListener(new MouseAdapter()
                {
                    @Override
                    public void mouseEntered(MouseEvent e)
                    {
                        int colorInt = sResources.getColor("service.gui.LIGHT_HIGHLIGHT");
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
                        sLog.user("Phone selected in CTD dialog: " + myPhone.mName);
                        mPopup.setVisible(false);

                        // Set focus on the call button, so that the selected item is no
                        // longer displayed in a focussed colour.
                        mCallButton.requestFocusInWindow();

                        mSelectedItem = myPhone;

                        // The free-form option shows the entry box and its strut and focuses the
                        // box; any other choice hides them.
                        if (myPhone.mValue == null)
                        {
                            sLog.user("Enter number field selected in CTD dialog");
                            mNumberEntry.setVisible(true);
                            mNumberEntryStrut.setVisible(true);
                            mNumberEntry.requestFocusInWindow();
                        }
                        else
                        {
                            sLog.info("Hiding the enter number field");
                            mNumberEntry.setVisible(false);
                            mNumberEntryStrut.setVisible(false);
                        }

                        // Repack so the dialog grows or shrinks with the entry box.
                        mDialog.pack();

                        // Set the text and repaint the panel.
                        NumberChooser.this.setText(mSelectedItem.toString());
                        NumberChooser.this.repaint();
                    }
                });
            }

            // Set the size of the pop-up dialog.
            mPopup.setContentPane(container);
            mPopup.setPreferredSize(new Dimension(width, height));
            mPopup.pack();

            // Display the pop-up underneath our button.
            mPopup.setLocationRelativeTo(this);
            // setLocationRelativeTo centres the pop-up on the button. Shifting it down by half of
            // (button height + pop-up height) puts its top at the button's bottom, plus a PADDING
            // gap. For example, with a button 30 high and a pop-up 64 high: (30 + 64) / 2 + 4 =
            // 51.
            int y = mPopup.getLocation().y + (this.getHeight() + height) / 2 + PADDING;
            mPopup.setLocation(mPopup.getLocation().x, y);
            mPopup.setVisible(true);
            mPopup.requestFocus();
        }

        /**
         * Hide the pop-up dialog from this class - typically called when the user clicks
         * somewhere on the parent dialog.
         */
        public void hidePopup()
        {
            // Does nothing if the pop-up was never opened.
            if (mPopup != null)
            {
                mPopup.setVisible(false);
            }
        }
    }
}
