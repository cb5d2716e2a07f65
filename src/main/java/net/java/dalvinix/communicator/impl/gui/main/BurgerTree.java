/*
 * A slide-out menu built as a JTree whose hidden root holds four entries: a soft-phone toggle,
 * "Manage Contacts" (add contact, create group, fetch contacts), "Voicemail" and "Settings"
 * (configuration). A left mouse press resolves the row under the pointer and passes its node to
 * onNodeClicked, which picks an action by comparing the node's name with the label strings read in
 * the constructor. Rendering goes through MyTreeCellRenderer, and a UIManager entry makes the tree
 * use ExtendedTreeUI. The soft-phone entry stores a boolean in the configuration service and
 * renames the shared companionNode. fetchContacts posts to the portal and adds each returned
 * extension as a contact, one at a time.
 */
package net.java.dalvinix.communicator.impl.gui.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.lookandfeel.ExtendedTreeUI;
import net.java.dalvinix.communicator.impl.gui.lookandfeel.RoundedBorder;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.AddContactDialog;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.ContactListUtils;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.addgroup.CreateGroupDialog;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.notifsource.NotificationGroup;
import net.java.dalvinix.communicator.impl.gui.main.presence.AccountStatusPanel;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.resources.ResourceManagementService;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class BurgerTree extends JTree
{
    /**
     * Keeps the display name apart from the user object passed to super, so setName changes both
     * the rendered text and the key onNodeClicked matches on, while the user object keeps the
     * original label.
     */
    private static class MyTreeNode extends DefaultMutableTreeNode
    {
        private String name;
        public MyTreeNode(String n)
        {
            super(n);
            name = n;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * A single panel instance is reused for every row, so each call must reset every property it
     * sets. Leaves get the top-bar colour with black text, expanded branches get a black
     * background with top-bar-coloured text, and collapsed branches get white text on black.
     */
    private static class MyTreeCellRenderer
        extends JPanel
        implements TreeCellRenderer
    {
        private final JLabel nameLabel;

        public MyTreeCellRenderer(Font f)
        {
            super(new BorderLayout());
            nameLabel = new JLabel();
            nameLabel.setFont(f);
            add(nameLabel, BorderLayout.CENTER);

            setPreferredSize(new Dimension(200,45));
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row,
                boolean hasFocus)
        {
            MyTreeNode node = (MyTreeNode) value;

            String name = node.getName();
            nameLabel.setText(name);
            // The border is reset to a 10-pixel inset on every call, because the leaf branch below
            // widens it to 20; without the reset, a branch row painted after a leaf would keep the
            // leaf's indent.
            nameLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

            if (leaf)
            {
                setBackground(new Color(GuiActivator.getResources().getColor(
                    "service.gui.MAIN_WINDOW_TOP_BAR_BACKGROUND")));
                setForeground(Color.BLACK);
                nameLabel.setForeground(Color.BLACK);
                nameLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
            }
            else
            if (expanded)
            {
                setBackground(Color.BLACK);
                setForeground(new Color(GuiActivator.getResources().getColor(
                    "service.gui.MAIN_WINDOW_TOP_BAR_BACKGROUND")));
                nameLabel.setForeground(new Color(GuiActivator.getResources().getColor(
                        "service.gui.MAIN_WINDOW_TOP_BAR_BACKGROUND")));
            }
            else
            {
                setBackground(Color.BLACK);
                setForeground(Color.WHITE);
                nameLabel.setForeground(Color.WHITE);
            }

            return this;
        }
    }

    private static final long serialVersionUID = 0L;

    /**
     * The logger
     */
    private static final Logger logger
        = Logger.getLogger(BurgerTree.class);

    /**
     * The static block below maps this key to ExtendedTreeUI in the UIManager defaults, and
     * getUIClassID returns it, so the look-and-feel builds that UI for this tree instead of the
     * standard tree UI.
     */
    private static final String uiClassID
        = BurgerTree.class.getName() + "TreeUI";

    private TreeSelectionEvent myCachedSelectionEvent;

    public static final String SOFT_PHONE_DISABLED_PROP
        = "net.java.dalvinix.communicator.SOFT_PHONE_DISABLED";

    static
    {
        UIManager.getDefaults().put(uiClassID, ExtendedTreeUI.class.getName());
    }

    private final String addContactText;
    private final String addGroupText;
    private final String configText;
    private final String disableSoftPhoneText;
    private final String enableSoftPhoneText;
    private final String voicemailText;
    private final String fetchContactsText;
    /**
     * Held as a field so that onNodeClicked can rename the toggle entry in place after each
     * switch.
     */
    private final MyTreeNode companionNode;

    public BurgerTree()
    {
        super(new MyTreeNode("Menu"));

        setRowHeight(35);

        ResourceManagementService resources
            = GuiActivator.getResources();
        addContactText =
            resources.getI18NString("service.gui.ADD_CONTACT");
        addGroupText =
            resources.getI18NString("service.gui.CREATE_GROUP");
        configText =
                resources.getI18NString("service.gui.SETTINGS");
        disableSoftPhoneText =
                resources.getI18NString("service.gui.SOFT_PHONE_DISABLE");
        enableSoftPhoneText =
                resources.getI18NString("service.gui.SOFT_PHONE_ENABLE");
        voicemailText = "Voicemail";
        fetchContactsText = "Fetch contacts...";

        setBackground(Color.BLACK);

        // We don't use D'n'D on the root, so we disable it
        setDragEnabled(false);
        getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);

        // With the root hidden, its four children appear as the top rows; the root is expanded
        // further down so that they are shown at all.
        setRootVisible(false);

        String fontName  = resources.getSettingsString(
                "service.gui.FONT_NAME");
        int fontSize = resources.getSettingsInt(
                "service.gui.FONT_SIZE");
        Font font = new Font(fontName, Font.BOLD, fontSize);

        setCellRenderer(new MyTreeCellRenderer(font));

        ToolTipManager.sharedInstance().registerComponent(this);

        MyTreeNode top = (MyTreeNode) getModel().getRoot();
        // The label shows the action the click will perform: when the stored flag is true (soft
        // phone disabled), the entry reads as the enable text, and otherwise as the disable text.
        String text = disableSoftPhoneText;
        boolean disabled = GuiActivator.getConfigurationService().getBoolean(
                        SOFT_PHONE_DISABLED_PROP,
                        false);
        if (disabled)
            text = enableSoftPhoneText;
        companionNode = new MyTreeNode(text);
        top.add(companionNode);
        MyTreeNode contactsNode = new MyTreeNode("Manage Contacts");
        top.add(contactsNode);
        contactsNode.add(new MyTreeNode(addContactText));
        contactsNode.add(new MyTreeNode(addGroupText));
        contactsNode.add(new MyTreeNode(fetchContactsText));
        MyTreeNode voicemailNode = new MyTreeNode(voicemailText);
        top.add(voicemailNode);
        MyTreeNode settingsNode = new MyTreeNode("Settings");
        top.add(settingsNode);
        settingsNode.add(new MyTreeNode(configText));

        setBorder(new RoundedBorder(Color.WHITE, 8, 32));

        expandPath(new TreePath(top.getPath()));

        // A single click expands or collapses a branch such as "Manage Contacts", matching the
        // one-press handling of leaf actions.
        setToggleClickCount(1);

        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent me)
            {
                if (SwingUtilities.isLeftMouseButton(me))
                {
                    // getPathForLocation returns null when the press falls below the last row, and
                    // such presses are ignored.
                    TreePath tp = BurgerTree.this.getPathForLocation(me.getX(), me.getY());
                    if (tp != null)
                    {
                         MyTreeNode node = (MyTreeNode) tp.getLastPathComponent();
                         onNodeClicked(node);
                    }
                }
            }
        });
    }

    /**
     * The first matching label wins, in the order below. Branch names such as "Manage Contacts" or
     * "Settings" match none of the labels, so pressing them only toggles their expansion.
     */
    private void onNodeClicked(MyTreeNode node)
    {
        final String name = node.getName();
        if (name.equals(addContactText))
        {
            AddContactDialog dialog = new AddContactDialog(
                (JFrame) SwingUtilities.getRoot(BurgerTree.this));
            dialog.setVisible(true);
        }
        else
        if (name.equals(addGroupText))
        {
            CreateGroupDialog dialog = new CreateGroupDialog(
                (JFrame) SwingUtilities.getRoot(BurgerTree.this));
            dialog.setVisible(true);
        }
        else
        if (name.equals(configText))
        {
            GuiActivator.getUIService().getConfigurationContainer().setVisible(
                true);
        }
        else
        if (name.equals(disableSoftPhoneText))
        {
            // Sets the flag and renames the entry to the enable text, so the next press on the
            // same node matches the enable branch and flips the flag back to false.
            GuiActivator.getConfigurationService().setProperty(
                SOFT_PHONE_DISABLED_PROP,
                true);
            companionNode.setName(enableSoftPhoneText);
            invalidate();
            repaint();
        }
        else
        if (name.equals(enableSoftPhoneText))
        {
            GuiActivator.getConfigurationService().setProperty(
                SOFT_PHONE_DISABLED_PROP,
                false);
            companionNode.setName(disableSoftPhoneText);
            invalidate();
            repaint();
        }
        else
        if (name.equals(voicemailText))
        {
            // The voicemail address is derived from the account name currently held by
            // AccountStatusPanel and opened in the system browser.
            String url = NotificationGroup.getVoicemailURLFromProvider(
                AccountStatusPanel.accountName);

            GuiActivator.getBrowserLauncher().openURL(url);
        }
        else
        if (name.equals(fetchContactsText))
        {
            // Fetched on its own thread so that the HTTP call and the sleeps do not block the
            // Swing event thread.
            new Thread(new Runnable()
            {
                public void run()
                {
                    fetchContacts();
                }
            }).start();
        }
    }

    /**
     * Uses only the first protocol provider from the main frame. When there is none, only the
     * provisioning message is shown and no request is made. Each path ends in exactly one popup.
     */
    public static void fetchContacts()
    {
        // Check if we're provisioned already.
        Iterator<ProtocolProviderService> protocolProviders =
            GuiActivator.getUIService().getMainFrame().getProtocolProviders();
        if (protocolProviders.hasNext())
        {
            ProtocolProviderService pps = protocolProviders.next();
            AccountID accountID = pps.getAccountID();
            String accountAddress = accountID.getAccountAddress();

            // The endpoint is the configured portal URL with "/vipVoipAPI/getUsers" appended; for
            // a portal value P the request goes to P/vipVoipAPI/getUsers.
            String url = GuiActivator.getConfigurationService().getString(
                "net.java.dalvinix.communicator.PORTAL_URL") + "/vipVoipAPI/getUsers";

            // HTTP Post
            ArrayList<String> paramNames = new ArrayList<String>();
            ArrayList<String> paramValues = new ArrayList<String>();
            paramNames.add("uuid");
            String uuid = GuiActivator.getConfigurationService().
                    getString("net.java.dalvinix.communicator.UUID");
            paramValues.add(uuid);

            try
            {
                HttpUtils.HTTPResponseResult result =
                    HttpUtils.postForm(
                        url,
                        null, null,
                        paramNames, paramValues,
                        -1, -1);
                String json = result.getContentString();
                logger.warn(json);

                // The reply must be a JSON object with an "extensions" array of objects that each
                // have a "name". A parse error or failed cast is thrown, and a missing array makes
                // the for-each throw NullPointerException; all of these reach the catch block and
                // its error popup.
                JSONObject jsonObject = (JSONObject) JSONValue.parseWithException(json);
                JSONArray extensions = (JSONArray) jsonObject.get("extensions");
                for (Object o : extensions)
                {
                    JSONObject jso = (JSONObject) o;

                    String contactAddress = (String) jso.get("name");
                    // Skips the user's own extension. For example, with the account address
                    // "sip:201@host", an entry named "201" is not added.
                    if (!accountAddress.startsWith("sip:"+contactAddress))
                    {
                        // Wait until the previous contact addition has
                        // finished.
                        while (ContactListUtils.RUNNING)
                        {
                            Thread.sleep(256);
                        }
                        ContactListUtils.addContact(
                            pps,
                            GuiActivator.getContactListService().getRoot(),
                            contactAddress);
                        // Pause before adding the next contact.
                        Thread.sleep(256);
                    }
                }

                // Tell the user what happened
                UtilActivator.getUIService().getPopupDialog().showMessagePopupDialog(
                        "The other users on your server have been added to your favourite extensions.");
            }
            catch (Throwable t)
            {
                logger.error("problem", t);

                // Tell the user what happened
                UtilActivator.getUIService().getPopupDialog().showMessagePopupDialog(
                        "There was a problem fetching the list of users from your server. Please check your Internet connection.");
            }
        }
        else
        {
            // Tell the user what happened
            UtilActivator.getUIService().getPopupDialog().showMessagePopupDialog(
                    "You must have provisioned the app before you can fetch contacts.");
        }
    }

    /**
     * Returns the selected MyTreeNode, or null when nothing is selected; the single-selection mode
     * guarantees that at most one path is selected.
     */
    public Object getSelectedValue()
    {
        TreePath selectionPath = getSelectionPath();

        if (selectionPath != null)
        {
            return selectionPath.getLastPathComponent();
        }
        return null;
    }

    public void loadSkin()
    {
    }

    @Override
    public String getUIClassID()
    {
        return uiClassID;
    }
}
