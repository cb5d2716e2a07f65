package net.java.dalvinix.communicator.impl.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.main.presence.StatusEntry;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.impl.gui.voipwidgets.ComboBox;
import net.java.dalvinix.communicator.impl.gui.voipwidgets.UIUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.AccountManager;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.AccountManagerEvent;
import net.java.dalvinix.communicator.service.protocol.event.AccountManagerListener;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;
import net.java.dalvinix.communicator.util.account.AccountStatusUtils;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/** The customer selects the account they want to use from a drop down. */
public class AccountSelectorPanel
    extends TransparentPanel
    implements ServiceListener, RegistrationStateChangeListener,
        AccountManagerListener
{
    /**
     * Row i of this combo corresponds to entry i of accountIds, so both must be filled in the same
     * order.
     */
    private final ComboBox accountCombobox;

    /**
     * The <tt>Logger</tt> used by the <tt>AccountSelectorPanel</tt> class for
     * logging output.
     */
    private static final Logger logger
        = Logger.getLogger(AccountSelectorPanel.class);

    /**
     * Static, so every panel shares one label. It is shown instead of the combo when there is at
     * most one account.
     */
    public static JLabel myNumberLabel = UIUtils.createLabel("");

    /**
     * The VIPID of the account at each combo row, or "" when that account has none. The select
     * listener maps a row index to the ID through this list.
     */
    public ArrayList<String> accountIds = new ArrayList<String>();

    /**
     * True while updateAccountCombo rebuilds the model. The select listener checks it so that rows
     * added or selected by the rebuild are not written back as the user's choice.
     */
    private boolean active = false;

    /**
     * Creates an instance of <tt>AccountSelectorPanel</tt>.
     */
    public AccountSelectorPanel()
    {
        setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

        ComboBox.Style style = new ComboBox.Style();
        style.dropDownArrowImage = ImageLoader.DOWN_ARROW_ICON;
        style.listSelectedColor = UIUtils.ITEM_SELECTED_COLOR;
        style.listBackgroundColor = UIUtils.VIP_VOIP_FOREGROUND_COLOR;
        style.listTextColor = UIUtils.TITLE_GRAPHICS_COLOR;
        style.width = 100;
        style.height = 30;
        style.backgroundColor = UIUtils.VIP_VOIP_BACKGROUND_COLOR;
        style.frameColor = UIUtils.VIP_VOIP_BACKGROUND_COLOR;
        style.textColor = UIUtils.VIP_VOIP_FOREGROUND_COLOR;
        style.font = new Font("Segoe UI Regular", Font.PLAIN, 20);
        accountCombobox = new ComboBox(style);        
        accountCombobox.setBorder(BorderFactory.createEmptyBorder(
                0, 24, 0, 0));
        accountCombobox.setPreferredSize(new Dimension(style.width,style.height));

        myNumberLabel.setForeground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);

        updateAccountCombo();
        
        add(fixLayout(myNumberLabel));
        add(fixLayout(accountCombobox));

        // Every protocol provider service event reloads the list through serviceChanged.
        UtilActivator.bundleContext.addServiceListener(this);
    }

    private JPanel fixLayout(Component component)
    {
        JPanel container = new TransparentPanel(new BorderLayout());
        container.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30));
        container.add(component, BorderLayout.CENTER);
        return container;
    }

    /** Loads or reloads the list of accounts. */
    public void updateAccountCombo()
    {
        try
        {
            // This must be set before the model is cleared, because clearing and refilling can
            // fire the select listener.
            active = true;

            DefaultComboBoxModel model = (DefaultComboBoxModel)
                    accountCombobox.getModel();
            model.removeAllElements();
            accountIds.clear();

            // An account with no VIPID gets the ID "", so it matches when no active account ID is
            // stored.
            String activeAccountID =
                GuiActivator.getConfigurationService().getString(
                    "vip.voip.system.active.account.id","");

            String selectedString = "";
            Integer addedAccounts = 0;

            AccountManager accountManager = GuiActivator.getAccountManager();
            Iterator<AccountID> storedAccounts = accountManager.getStoredAccounts().iterator();
            while (storedAccounts.hasNext())
            {
                AccountID accountID = storedAccounts.next();
                // This stays "" when VIPID is absent, so that accountIds keeps one entry per row.
                String accountIdStr = "";
                if (accountID.getAccountProperties().containsKey("VIPID"))
                    accountIdStr = (String)accountID.getAccountProperties().
                            get("VIPID");
                String accountAddress = accountID.getAccountAddress();
                String nameToUse = "";
                if (accountID.getAccountProperties().containsKey("DISPLAY_NAME"))
                {
                	String displayName = (String)accountID.getAccountProperties().
                            get("DISPLAY_NAME");
                    nameToUse = displayName;
                }
                // If DISPLAY_NAME is "Reception" and the extension is "201", the row reads
                // "Reception - 201". Without DISPLAY_NAME it reads " - 201".
                nameToUse += " - "+UIUtils.extractExtensionNumber(accountAddress);

                // If several accounts match the active ID, the last one wins.
                if (accountIdStr.equals(activeAccountID))
                    selectedString = nameToUse;

                accountIds.add(accountIdStr);
                model.addElement(nameToUse);
                addedAccounts++;
            }

            // With zero or one account the label is used. It shows the one account's row, whether
            // or not it matches the stored active ID, and stays "" when there is no account.
            if (addedAccounts > 1)
            {
                model.setSelectedItem(selectedString);
                accountCombobox.setVisible(true);
                myNumberLabel.setVisible(false);
            }
            else
            {//only one account, use a label to show the number
                myNumberLabel.setText(addedAccounts == 1 ?
                    (String) model.getElementAt(0) : selectedString);
                accountCombobox.setVisible(false);
                myNumberLabel.setVisible(true);
            }

            // This replaces the listener on every reload. The index comes from the model's current
            // selection rather than from the item text, so it lines up with accountIds.
            accountCombobox.setSelectListener(new ComboBox.IComboSelectedListener() {
                public void onSelected(String item)
                {
                    if (!active)
                    {
	                    Integer index =  accountCombobox.getModel().getIndexOf(
	                            accountCombobox.getModel().getSelectedItem());
	                    String accountIdToSet = accountIds.get(index);
	                    GuiActivator.getConfigurationService().setProperty(
	                        "vip.voip.system.active.account.id",
                            accountIdToSet);

	                    // Other parts of the main frame learn the new active account ID through
	                    // this notification.
	                    MainFrame.singleton.evtSource.notify(accountIdToSet);
                    }                    
                }
            });

            active = false;
        }
        catch (Exception ex)
        {
            // Failures are only logged. The model may then hold only the accounts added before the
            // exception.
            logger.error(ex);
        }
    }

    /**
     * Listens for changes in the account manager. No action is taken.
     *
     * @param event the <tt>AccountManagerEvent</tt> containing information on
     * the change that occurred
     */
    public void handleAccountManagerEvent(AccountManagerEvent event)
    {
        if(event.getType() == 1)
        {
        }
    }

    /**
     * Notifies this instance about a newly registered protocol provider.
     * Reloads the account list when called outside the event dispatch thread.
     *
     * @param protocolProvider the newly registered provider
     */
    public void startConnecting(ProtocolProviderService protocolProvider)
    {
        // The list is reloaded only when this is called off the event dispatch thread. On that
        // thread the call does nothing.
        if (!SwingUtilities.isEventDispatchThread())
        {
            updateAccountCombo();
            return;
        }
    }

    /**
     * Notifies this instance about an account stopping connecting.
     *
     * @param protocolProvider the provider that is stopping the registration
     * process
     */
    public void stopConnecting(ProtocolProviderService protocolProvider)
    {
    }

    /**
     * Handles registration state changes.
     * @param evt ProviderStatusListener
     */
    public void registrationStateChanged(RegistrationStateChangeEvent evt)
    {
    }

    /**
     * Updates presence status for the given protocol provider.
     */
    public void updateStatus(ProtocolProviderService protocolProvider)
    {
        updateStatus(protocolProvider, null);
    }

    /**
     * Updates presence status for the given protocol provider.
     */
    public void updateStatus(
            final ProtocolProviderService protocolProvider,
            final PresenceStatus newStatus)
    {
        if (!SwingUtilities.isEventDispatchThread())
        {
            // The method re-posts itself to the event dispatch thread and returns. The status is
            // then applied once, on that thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    updateStatus(protocolProvider, newStatus);
                }
            });

            return;
        }

        // A null status means it is derived from the provider's current registration state.
        if (newStatus != null)
        {
            updateMenuStatus(protocolProvider, newStatus);
        }
        else
            updateMenuStatus(protocolProvider);
    }

    /**
     * Only direct children of the combo are searched. Null means no entry belongs to the provider,
     * and callers then do nothing.
     */
    private StatusEntry getStatusEntry(ProtocolProviderService protocolProvider)
    {
        for(Component c : accountCombobox.getComponents())
        {  
            if (c instanceof StatusEntry)
            {
                StatusEntry menu = (StatusEntry) c;
                if (menu.getProtocolProvider() != null
                    && menu.getProtocolProvider().equals(protocolProvider))
                    return menu;
            }
        }
     
        return null;
    }


    /**
     * Updates the status presented by the given account menu using the current
     * presence status.
     * @param protocolProvider the protocol provider corresponding to account's
     * menu
     */
    public void updateMenuStatus(ProtocolProviderService protocolProvider)
    {
        StatusEntry accountMenu = getStatusEntry(protocolProvider);
        if (accountMenu == null)
            return;

        PresenceStatus presenceStatus;

        // An unregistered provider is shown offline. A registered provider with no known presence
        // falls back to the online status.
        if(!protocolProvider.isRegistered())
        {
            presenceStatus =  accountMenu.getOfflineStatus();
        }
        else
        {
           presenceStatus =
               AccountStatusUtils.getPresenceStatus(protocolProvider);

           if (presenceStatus == null)
               presenceStatus = accountMenu.getOnlineStatus();
        }
 
        accountMenu.updateStatus(presenceStatus);
        // Only this overload repaints. The overload that takes an explicit status leaves
        // repainting to the entry.
        accountMenu.repaint();
    }

    /**
     * Updates the status presented by the given account menu using the given
     * status.
     * @param protocolProvider the protocol provider corresponding to account's
     * menu
     * @param presenceStatus the new status to set
     */
    public void updateMenuStatus(    
            ProtocolProviderService protocolProvider,
            PresenceStatus presenceStatus)
    {
        StatusEntry accountMenu = getStatusEntry(protocolProvider);
        if (accountMenu == null)
            return;

        accountMenu.updateStatus(presenceStatus);
    }

    /**
     * Listens for protocol provider service events and reloads the account
     * list.
     *
     * @param event ServiceEvent
     */
    public void serviceChanged(ServiceEvent event)
    {
        ServiceReference serviceRef = event.getServiceReference();

        // if the event is caused by a bundle being stopped, we don't want to
        // know
        if (serviceRef.getBundle().getState() == Bundle.STOPPING)
        {
            return;
        }

        Object service = UtilActivator.bundleContext.getService(serviceRef);
        if (service != null)
            UtilActivator.bundleContext.ungetService(serviceRef);

        // we don't care if the source service is not a protocol provider
        if (!(service instanceof ProtocolProviderService))
        {
            return;
        }

        // This reloads for every service event from a protocol provider, whether it registers,
        // changes or unregisters. The reload runs on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                updateAccountCombo();
            }
        });
    }
}
