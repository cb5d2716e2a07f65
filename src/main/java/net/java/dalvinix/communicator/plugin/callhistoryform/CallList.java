/*
 * Shows call history in a single-selection list whose CallListModel holds both date keys (Strings)
 * and GuiCallPeerRecord entries, and reacts to mouse clicks on them. Each UI update and each click
 * reloads account state: reloadAccounts picks a preferred AccountID into the static accountID
 * field and refills the static extension-number list that getExtNumList exposes. A double left
 * click on a date opens or closes that date's group, and on a record it dials the peer number. A
 * right click on a record opens a SubMenu to add a contact or place a call. The add-contact action
 * reads accountID when it runs, so it uses whichever account the latest reload chose.
 */
package net.java.dalvinix.communicator.plugin.callhistoryform;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.ExtSystem;
import net.java.dalvinix.communicator.util.ExtSystems;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PbxInfo;

/**
 * The call list component. Displays a list of calls.
 */
public class CallList
    extends JList
    implements MouseListener
{
    /**
     * The logger
     */
    private static final Logger logger = Logger.getLogger(CallList.class);

    /**
     * The current account id
     */
    private static AccountID accountID;

    // 内线号码列表
    private static final List<String> extNumList = new ArrayList<>();

    /**
     * Creates an instance of <tt>CallList</tt>.
     */
    public CallList()
    {
        // An empty 3-pixel border pads the cells away from the list edge.
        this.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        this.getSelectionModel().setSelectionMode(
            ListSelectionModel.SINGLE_SELECTION);

        ListCellRenderer renderer = new CallListCellRenderer(this);
        this.setCellRenderer(renderer);
        // The model must stay a CallListModel, because addItem, removeAll and mouseClicked all
        // cast getModel() to it; any other model would make them throw ClassCastException.
        this.setModel(new CallListModel());
        this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.addMouseListener(this);
    }

    @Override
    public void updateUI()
    {
        // JList's own constructor calls updateUI, so accounts are first loaded before this class's
        // constructor body runs; that works because the fields used here are static and already
        // initialised.
        accountID = reloadAccounts();
        super.updateUI();
    }

    // 重新加载号码列表，返回首选账户
    private AccountID reloadAccounts()
    {
        AccountID prefAcc = null;
        // Cleared first so each reload replaces the numbers instead of appending. The list is
        // static, so every CallList shares it and a reload in one changes what getExtNumList
        // returns for all.
        extNumList.clear();

        // 判断登陆到话机
        final String tag = "plugin.generalconfig.CONNECTED_PHONE_TYPE";
        // A config value of 1 means the PC is logged in through a phone; 1 is also the default
        // when the key is unset. Any other value collects each account's user ID instead.
        boolean isChildOfPhone =
            ExtendedCallHistorySearchActivator.getConfigurationService().getInt(tag, 1) == 1;

        final List<ProtocolProviderService> providers = ExtendedCallHistorySearchActivator.getProtocolProviders(true);
        if (providers != null)
        {
            int count = 0;
            for (ProtocolProviderService provider : providers)
            {
                if (provider.getAccountID() != null)
                {
                    // 取第一个或首选的accountID
                    AccountID acc = provider.getAccountID();
                    final boolean isPreferred =
                        acc.getAccountPropertyBoolean("IS_PREFERRED", false);

                    // The first account with an ID is taken, then replaced by any later account
                    // flagged IS_PREFERRED, so the last preferred one wins. For accounts A (not
                    // preferred), B (preferred) and C (preferred), the result is C.
                    if (count == 0 || isPreferred)
                    {
                        prefAcc = acc;
                    }
                    count++;

                    // 未登陆到话机时，收集所有账户的号码
                    if (acc.getUserID() != null)
                    {
                        // In phone mode user IDs are skipped here, and the single number comes
                        // from the preferred account below.
                        if (!isChildOfPhone)
                            extNumList.add(acc.getUserID());
                    }
                }
            }
        }

        // 如果PC登陆到话机，外线号码在accountID的PHONE_REGISTERED_EXTNUM属性中
        if ((prefAcc != null) && isChildOfPhone)
        {
            String extnum = prefAcc.getAccountPropertyString("PHONE_REGISTERED_EXTNUM");
            if (extnum != null && extnum.length() > 0)
            {
                // 尝试去掉租户码
                String tenantCode = prefAcc.getAccountPropertyString("PHONE_REGISTERED_TENANTCODE");
                // With tenant code "88", the number "88123" becomes "123". A number that does not
                // start with the code is kept whole.
                if (tenantCode != null && extnum.startsWith(tenantCode))
                {
                    extnum = extnum.substring(tenantCode.length());
                }
                extNumList.add(extnum);
            }
        }

        // This is null when no provider has an account ID, which turns off dialing and the
        // right-click popup in mouseClicked.
        return prefAcc;
    }

    /**
     * Returns the shared live list rather than a copy, so its contents change on the next reload.
     */
    public List<String> getExtNumList()
    {
        return extNumList;
    }

    /**
     * Adds an <tt>Object</tt> at the end of the call list.
     *
     * @param item the <tt>Object</tt>(iCal) to add at the end of the call list
     */
    public void addItem(Object item)
    {
        ((CallListModel) this.getModel()).addElement(item);
    }

    /**
     * Adds the specified <tt>item</tt> at the specified <tt>index</tt> of the
     * call list.
     *
     * @param item the <tt>Object</tt>(iCal) to add to the call list
     * @param index the index of the call list to add the item
     */
    public void addItem(Object item, int index)
    {
        ((CallListModel) this.getModel()).addElement(index, item);
    }

    /**
     * Removes all items in this call list.
     */
    public void removeAll()
    {
        ((CallListModel) this.getModel()).removeAll();
    }

    /**
     * Manages double click on an item and the state of the open/close actions.
     * @param e the change event.
     */
    public void mouseClicked(MouseEvent e)
    {
        // 每次点击都重新加载账户
        this.init();

        // locationToIndex returns the closest cell, so a click below the last row acts on the last
        // element.
        int index = locationToIndex(e.getPoint());
        CallListModel listModel = (CallListModel) this.getModel();
        Object element = listModel.getElementAt(index);

        // double left click
        if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() > 1))
        {
            // String elements are the date keys the model uses for its open/closed state.
            if (element instanceof String)
            {
                String date = (String) element;
                if (listModel.isDateClosed(date))
                {
                    listModel.openDate(date);
                }
                else
                {
                    listModel.closeDate(date);
                }
            }
            else if (element instanceof GuiCallPeerRecord && accountID != null)
            {
                final GuiCallPeerRecord record = (GuiCallPeerRecord) element;
                final String target = record.getPeerNumber();
                // A number equal to "anonymous", in any letter case, is not dialed, and neither is
                // an empty number.
                if (!"anonymous".equalsIgnoreCase(target) && !target.isEmpty())
                {
                    ExtendedCallHistorySearchActivator.getBrowserLauncher().callTo(target);
                }
            }
        }
        else if (SwingUtilities.isRightMouseButton(e) && element instanceof GuiCallPeerRecord && accountID != null)
        {
            // 对于右键响应，只有GuiCallPeerRecord对象才进行处理
            final GuiCallPeerRecord record = (GuiCallPeerRecord) element;
            final String target = record.getPeerNumber();
            if (!"anonymous".equalsIgnoreCase(target) && !target.isEmpty())
            {
                // A new popup is built on each right click and bound to the clicked number.
                SubMenu submenu = new SubMenu(target);
                submenu.show(e.getComponent(),e.getX(),e.getY());
            }
        }
    }

    public void mouseEntered(MouseEvent e)
    {}

    public void mouseExited(MouseEvent e)
    {}

    public void mousePressed(MouseEvent e)
    {}

    public void mouseReleased(MouseEvent e)
    {}

    /**
     * Reloads accounts so that the click handlers and the popup act on the current providers
     * rather than on the state cached at the last updateUI.
     */
    private void init()
    {
        if (accountID != null)
        {
            accountID.getAccountProperties().clear();
            accountID = null;
        }
        accountID = reloadAccounts();
    }

    private static class SubMenu extends JPopupMenu
    {
        private String telnum;
        private ConfigurationService configService;

        public SubMenu(final String telnum) {
            this.telnum = telnum;

            this.addPopupMenuItem(ExtendedCallHistorySearchActivator.getResources().getI18NString("service.gui.ADD_CONTACT"), new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // 加通讯录用外部运营商的通讯录
                    final String tag = "plugin.generalconfig.COMBO_EXT_SYSTEM";
                    // The configured external system name wins. When it is unset or empty, the
                    // settings default is used instead.
                    String extSysName =
                        ExtendedCallHistorySearchActivator.getConfigurationService().getString(tag);
                    if (extSysName == null || extSysName.length() <= 0)
                    {
                        extSysName = ExtendedCallHistorySearchActivator.getResources().getSettingsString(tag);
                    }
                    ExtSystem extSys = ExtSystems.getExtSys(extSysName);
                    // A name that matches no known system falls back to the default system.
                    if (extSys == null)
                        extSys = ExtSystems.getDefault();

                    // 设置扩展
                    PbxInfo pbxInfo = new PbxInfo(accountID);
                    // The PbxInfo is built from the current static accountID, even when that is
                    // null; the null check comes only after this.
                    extSys.setPbxInfo(pbxInfo);

                    if (accountID != null)
                    {
                        // The external system's own add-contact page is tried first, and a PBX
                        // edit-contact URL is built only when that call returns false.
                        if (!extSys.openUrl_AddContact(telnum))
                        {
                            String path = ExtendedCallHistorySearchActivator.getResources().getSettingsString("impl.gui.main.call.PBX_PAGE_EDIT_CONTACT");
                            String host = pbxInfo.getIpAddress();
                            int port = pbxInfo.getHttpPort();
                            // Nothing opens unless both the PBX host and the configured page path
                            // are non-empty.
                            if (host != null && host.length() > 0 && path != null && path.length() > 0)
                            {
                                StringBuilder buf = new StringBuilder("http://").append(host);
                                if (port != 80)
                                {
                                    buf.append(":").append(port);
                                }
                                buf.append(path).append("?tel=").append(telnum);
                                try
                                {
                                    ExtendedCallHistorySearchActivator.getBrowserLauncher().openURL(buf.toString());
                                } catch (Exception e1)
                                {}
                            }
                        }
                    }
                }
            });

            this.addPopupMenuItem(ExtendedCallHistorySearchActivator.getResources().getI18NString("plugin.callhistoryform.CALL"), new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // Unlike add-contact, calling does not check accountID, so it dials through
                    // the browser launcher even when no account was found.
                    ExtendedCallHistorySearchActivator.getBrowserLauncher().callTo(telnum);
                }
            });
        }

        /**
         * Creates a plain text item with its listener and appends it in call order, so the menu
         * shows add-contact above call.
         */
        private void addPopupMenuItem(String name, ActionListener l)
        {
            JMenuItem item = new JMenuItem(name);
            item.addActionListener(l);
            add(item);
        }
    }
}
