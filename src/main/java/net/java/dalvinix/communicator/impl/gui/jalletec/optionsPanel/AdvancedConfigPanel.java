/*
 * Builds an options panel of four stacked sections: address book, calls, browser integration and
 * error reporting. Each section pairs a fixed-width bold title with buttons made by createButton,
 * and every button's action command routes back to this panel's actionPerformed, which dispatches
 * on the command string. The contact order combo box writes its index through JalletecUtils. The
 * browser-integration checkbox starts from the current OS startup registration and changes it
 * through setBrowserLauncherAutostart.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.optionsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.ContactListFilter;
import net.java.dalvinix.communicator.impl.gui.jalletec.ErrorReportingDialog;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.plugin.generalconfig.MacStartupItems;
import net.java.dalvinix.communicator.plugin.generalconfig.WindowsStartup;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.FileUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.OSUtils;
import net.java.dalvinix.communicator.util.swing.SIPCommCheckBox;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

public class AdvancedConfigPanel
    extends TransparentPanel
    implements ActionListener
{
    private static final Logger logger =
        Logger.getLogger(AdvancedConfigPanel.class);
    /**
     * ResourceManagementService used to load text and images.
     */
    private static final ResourceManagementService res_ =
        GuiActivator.getResources();

    public AdvancedConfigPanel()
    {
        // Placing mainPanel in the NORTH of a BorderLayout keeps the sections at their preferred
        // height at the top instead of stretching them to fill the panel.
        super(new BorderLayout());
        TransparentPanel mainPanel = new TransparentPanel();

        BoxLayout boxLayout = new BoxLayout(mainPanel, BoxLayout.Y_AXIS);
        mainPanel.setLayout(boxLayout);
        add(mainPanel, BorderLayout.NORTH);

        // create addressbook panel
        Component addressbookPanel = createAddressbookPanel();
        mainPanel.add(addressbookPanel);
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(new JSeparator());
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(createCallsPanel());
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(new JSeparator());
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(createBrowserIntegrationPanel());
        mainPanel.add(new JSeparator());
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(createErrorReportingPanel());

        mainPanel.setMaximumSize(new Dimension(600, Integer.MAX_VALUE));
    }

    private Component createConfigSectionComponent(String labelText)
    {
        // The "<html>" prefix makes the label render as HTML, which lets long translated titles
        // wrap within the fixed section width.
        JLabel label = new JLabel("<html>" + labelText);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        label.setAlignmentX(1.0f);
        JPanel parentPanel = new TransparentPanel(new BorderLayout());
        parentPanel.add(label, BorderLayout.NORTH);

        // set a fixed width for each sectionName label
        // this makes all buttons in different sections to have equal width
        parentPanel.setPreferredSize(new Dimension(130, 25));
        return parentPanel;
    }

    /**
     * Builds one row with the button, wrapped in a FlowLayout panel, on the WEST and an HTML
     * explanation label filling the CENTER. The command string is what actionPerformed compares
     * against, so it must exactly match one of the branches there, otherwise the click does
     * nothing.
     */
    private Component createButton(String txt, String command, String tip)
    {
        TransparentPanel p = new TransparentPanel(new BorderLayout(5, 5));
        JButton b = new JButton(txt);
        b.setText(txt);
        b.setActionCommand(command);
        b.addActionListener(this);
        b.setAlignmentX(JButton.LEFT_ALIGNMENT);
        b.setAlignmentY(0.5f);
        TransparentPanel pp = new TransparentPanel(new FlowLayout());
        pp.add(b);
        p.add(pp, BorderLayout.WEST);
        p.add(new JLabel("<html>" + tip), BorderLayout.CENTER);
        return p;
    }

    private Component createAddressbookPanel()
    {
        Component updateButton =
            createButton(res_.getI18NString("jalletec.sync.addressbook"),
                    "syncAddressbook",
                    res_.getI18NString("jalletec.settings.syncaddressbook"));
        Component eraseButton =
            createButton(res_.getI18NString("jalletec.gui.removeAddressBook"),
                    "removeAddressBook",
                    res_.getI18NString("jalletec.settings.removeaddressbook"));

        JPanel abPanel = new TransparentPanel(new BorderLayout());
        abPanel.add(createConfigSectionComponent(
                res_.getI18NString("plugin.addrbook.ADDRESS_BOOKS") + ":"),
                BorderLayout.WEST);

        JPanel p = new TransparentPanel();
        abPanel.add(p, BorderLayout.CENTER);
        // The two buttons and then the order selector row are stacked top to bottom in p.
        BoxLayout boxLayout = new BoxLayout(p, BoxLayout.PAGE_AXIS);
        p.setAlignmentX(0.0f);
        p.setLayout(boxLayout);
        p.add(updateButton);
        p.add(Box.createVerticalStrut(10));
        p.add(eraseButton);
        p.add(Box.createVerticalStrut(10));

        JPanel pp = new TransparentPanel(new FlowLayout(FlowLayout.LEFT));
        p.add(pp);

        // Index 0 and index 1 are the values stored through JalletecUtils, so the item order here
        // must not change.
        ComboBoxModel orderModel = new DefaultComboBoxModel(new String[] {
                res_.getI18NString("jalletec.contactlist.snorder"),
                res_.getI18NString("jalletec.contactlist.nsorder") });

        final JComboBox orderComboBox = new JComboBox();
        orderComboBox.setModel(orderModel);

        // The stored index is applied before the listener is attached, so this initial selection
        // does not write the value back. The model holds two items, so a stored value outside
        // -1..1 would make setSelectedIndex throw.
        orderComboBox.setSelectedIndex(JalletecUtils.getContactListOrderIDx());

        orderComboBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // A selection change fires both a DESELECTED and a SELECTED event, so this may run
                // twice, each time storing the newly selected index.
                JalletecUtils.setContactListOrderIDx(orderComboBox.getSelectedIndex());
            }
        });

        pp.add(new JLabel("<html>"
                + res_.getI18NString("jalletec.contactlist.orderlabel")));
        pp.add(orderComboBox);
        return abPanel;
    }

    private Component createCallsPanel()
    {
        Component removeButton =
            createButton(res_.getI18NString("jalletec.gui.removeCallHistory"),
                    "removeCallHistory",
                    res_.getI18NString("jalletec.settings.erasecalls"));
        JPanel abPanel = new TransparentPanel(new BorderLayout());
        abPanel.add(createConfigSectionComponent(res_.getI18NString("jalletec.settings.callsTitle")),
                BorderLayout.WEST);

        JPanel p = new TransparentPanel();
        BoxLayout boxLayout = new BoxLayout(p, BoxLayout.Y_AXIS);
        p.setLayout(boxLayout);
        p.add(removeButton);
        p.add(Box.createVerticalStrut(10));
        abPanel.add(p);
        return abPanel;
    }

    private Component createBrowserIntegrationPanel()
    {

        JCheckBox autoStartDaemonCheckBox = new SIPCommCheckBox();
        Component showAuth =
            createButton(
                    res_.getI18NString("jalletec.settings.showWebAuth.button"),
                    "showWebAuth",
                    res_.getI18NString("jalletec.settings.showWebAuth.label"));
        autoStartDaemonCheckBox.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
        String label =
            res_.getI18NString("jalletec.settings.browserintegration.checkbox");
        autoStartDaemonCheckBox.setText(label);
        autoStartDaemonCheckBox.addActionListener(new ActionListener()
        {
            // On any exception the checkbox goes back to its previous state and the user is shown
            // the error.
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // By the time the action fires the checkbox already shows the user's new
                    // choice, so check is the requested state.
                    boolean check = autoStartDaemonCheckBox.isSelected();
                    setBrowserLauncherAutostart(check);
                    // Reached only if setBrowserLauncherAutostart did not throw, so the HTTP
                    // listening state follows the checkbox only when autostart was applied.
                    GuiActivator.getUIService().getLoginManager().httpListen(
                            check);

                }
                catch (Exception ex)
                {
                    logger.error("Cannot create/delete web launcher"
                        + " startup shortcut", ex);
                    autoStartDaemonCheckBox.setSelected(
                            !autoStartDaemonCheckBox.isSelected());
                    JOptionPane.showMessageDialog(autoStartDaemonCheckBox,
                            ex.toString(),
                            res_.getI18NString("service.gui.WARNING"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // The checkbox starts checked when Windows reports the browser launcher in startup or
        // macOS reports the daemon enabled, and on other systems it stays unchecked. setSelected
        // does not fire the ActionListener above, so this does not re-run the autostart logic. Any
        // exception from these queries is logged and leaves the box unchecked.
        try
        {
            boolean checked = false;
            if (OSUtils.IS_WINDOWS
                    && WindowsStartup.isBrowserLauncherStartupEnabled())
            {
                checked = true;
            }
            if (OSUtils.IS_MAC
                    && MacStartupItems.getStartupItemsInstance()
                            .isDaemonEnabled())
            {
                checked = true;
            }
            autoStartDaemonCheckBox.setSelected(checked);
        }
        catch (Exception e)
        {
            logger.error(e);
        }

        JPanel abPanel = new TransparentPanel(new BorderLayout());
        abPanel.add(createConfigSectionComponent(res_.getI18NString("jalletec.settings.browserintegration.title")),
                BorderLayout.WEST);

        JPanel p = new TransparentPanel();
        BoxLayout boxLayout = new BoxLayout(p, BoxLayout.Y_AXIS);
        p.setLayout(boxLayout);
        TransparentPanel pp = new TransparentPanel(new BorderLayout());
        pp.add(autoStartDaemonCheckBox, BorderLayout.WEST);
        p.add(pp);
        p.add(Box.createVerticalStrut(10));
        p.add(showAuth);
        p.add(Box.createVerticalStrut(10));
        abPanel.add(p, BorderLayout.CENTER);

        return abPanel;
    }

    /**
     * Applies the choice in this order: stores "y" or "n" through JalletecUtils, stops the
     * launcher, starts it again only when enabling, then updates the OS startup registration. If a
     * later step throws, the earlier ones are not undone and the exception propagates to the
     * caller.
     */
    public static void setBrowserLauncherAutostart(boolean isAutoStart)
        throws Exception
    {
        JalletecUtils.setIndoonaLauncherProperty(isAutoStart ? "y" : "n");
        // Stopping unconditionally means enabling restarts a launcher that is already running, and
        // disabling stops it.
        FileUtils.stopIndoonaLauncher();
        if (isAutoStart)
        {
            FileUtils.startIndoonaLauncher();
        }

        if (OSUtils.IS_WINDOWS)
        {
            WindowsStartup.setBrowserLauncherAutostart(isAutoStart);
        }

        if (OSUtils.IS_MAC)
        {
            MacStartupItems su = MacStartupItems.getStartupItemsInstance();
            // When no startup-items instance is available the macOS registration is skipped
            // without error.
            if (su != null)
            {
                if (isAutoStart)
                {
                    su.addAppLauncher();
                }
                else
                {
                    su.removeAppLauncher();
                }
            }
        }
    }

    private Component createErrorReportingPanel()
    {
        Component removeButton =
            createButton(res_.getI18NString("jalletec.settings.errorreporting.button"),
                    "openErrorReporting",
                    res_.getI18NString("jalletec.settings.errorreporting.tip"));
        JPanel abPanel = new TransparentPanel(new BorderLayout());
        abPanel.add(createConfigSectionComponent(res_.getI18NString("jalletec.settings.errorreporting.title")
                + ":"), BorderLayout.WEST);

        JPanel p = new TransparentPanel();
        BoxLayout boxLayout = new BoxLayout(p, BoxLayout.Y_AXIS);
        p.setLayout(boxLayout);
        p.add(removeButton);
        p.add(Box.createVerticalStrut(10));
        abPanel.add(p);
        return abPanel;
    }

    /**
     * Dispatches on the command strings set in createButton; a command matching no branch does
     * nothing.
     */
    public void actionPerformed(ActionEvent e)
    {
        String action = e.getActionCommand();
        if (action.equals("openErrorReporting"))
        {
            // A new dialog is created on every click.
            ErrorReportingDialog erd = new ErrorReportingDialog();
            erd.setVisible(true);
        }
        else if (action.equals("syncAddressbook"))
        {
            // The sync is skipped when showErrorIfNoRegistered returns false.
            if (!JalletecUtils.showErrorIfNoRegistered())
            {
                return;
            }
            GuiActivator.getUIService().getMainFrame().getAccountStatusPanel().resyncAddressbook();
        }
        else if (action.equals("removeCallHistory"))
        {
            int answer =
                GuiActivator
                    .getUIService()
                    .getPopupDialog()
                    .showConfirmPopupDialog(
                            GuiActivator.getResources()
                                .getI18NString(
                                        "jalletec.gui.removeCallHistory.message"),
                            GuiActivator.getResources().getI18NString(
                                    "service.gui.WARNING"),
                            JOptionPane.YES_NO_OPTION);

            // Any answer other than YES_OPTION leaves the call history untouched.
            if (answer == JOptionPane.YES_OPTION)
            {
                GuiActivator.getMetaHistoryService().removeCallHistory();
                ContactListFilter filter =
                    GuiActivator.getContactList().getCurrentFilter();
                // Reapplying the current filter refreshes the list after removal, but only when
                // the filter's simple class name starts with "CallHistory"; renaming such a filter
                // class would stop the refresh.
                if (filter.getClass().getSimpleName().startsWith("CallHistory"))
                {
                    GuiActivator.getContactList().applyFilter(filter);
                }

            }
        }
		else if (action.equals("removeAddressBook"))
		{
            // Unlike call-history removal, this checks registration before asking for
            // confirmation, so the prompt is not shown when the check fails.
            if (!JalletecUtils.showErrorIfNoRegistered())
            {
                return;
            }
			int answer =
				GuiActivator
					.getUIService()
					.getPopupDialog()
					.showConfirmPopupDialog(
							GuiActivator.getResources()
								.getI18NString(
										"jalletec.gui.removeAddressBook.message"),
							GuiActivator.getResources().getI18NString(
									"service.gui.WARNING"),
							JOptionPane.YES_NO_OPTION);

			if (answer == JOptionPane.YES_OPTION)
			{
                GuiActivator.getUIService().getMainFrame().getAccountStatusPanel().deleteAddressBook();
			}
		}
        else if (action.equals("showWebAuth"))
        {
            // One WebAuthDialog is created on first use and reused on later clicks.
            if (wad == null)
            {
                wad = new WebAuthDialog();
            }
            wad.setVisible(true);

        }
        
    }
    /**
     * Null until the "showWebAuth" branch of actionPerformed first creates it.
     */
    private WebAuthDialog wad = null;
}
