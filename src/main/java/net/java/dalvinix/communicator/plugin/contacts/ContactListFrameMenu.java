/*
 * Supplies the contact window's menu bar, with one Edit menu whose items add a contact or group,
 * sync shared contacts from the PBX or the cloud, and import or export a contact file. Every menu
 * extends a base that sets its label, colour and mnemonic from a resource key and calls
 * registerMenuItems from its constructor. The base also registers itself as the action listener of
 * each item it creates, so one actionPerformed per menu dispatches by event source. Opening the
 * Edit menu rechecks the configuration to decide whether cloud sync is offered.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import org.jitsi.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.util.CloudUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.SIPCommMenu;

/**
 * コンタクトリストウィンドウのメニューバー
 */
@SuppressWarnings("serial")
public class ContactListFrameMenu
	extends JMenuBar
{

	private static final Logger logger = Logger.getLogger(ContactListFrameMenu.class);

	/**
	 * コンストラクタ
	 * @param mainFrame
	 */
	public ContactListFrameMenu(ContactListFrame mainFrame)
	{
		setForeground(new Color(ContactListActivator.getResources().getColor("service.gui.MAIN_MENU_FOREGROUND")));
		// Only the Edit menu is added to the bar.
		add(new EditMenu());
	}

	/**
	 * 取り込み：コンタクトファイルを読み取る
	 * 登録：コンタクトファイルに出力する
	 */
	@SuppressWarnings("unused")
	private static class EditMenu extends ConfigListMenu
	{

		/**
		 * These fields have no initializers. This matters because registerMenuItems assigns them
		 * from the base constructor, before this class's own initializers would run and reset them
		 * to null.
		 */
		private JMenuItem addContact;

		private JMenuItem addGroup;

		private JMenuItem importFile;

		private JMenuItem exportFile;

		private JMenuItem syncPbx;

		private JMenuItem syncCloud;

		public EditMenu()
		{
			super("service.gui.EDIT");
		}

		@Override
		void registerMenuItems()
		{
			// The first argument becomes the item's component name, the second an image key, and
			// the third the key for its label and mnemonic. The PBX, cloud and import items share
			// one image key.
			addContact = createMenuItem("addContact", "plugin.contacts.MENU_ADD_CONTACT", "plugin.contacts.ADD_CONTACT");
			addGroup = createMenuItem("addGroup", "plugin.contacts.MENU_ADD_GROUP", "plugin.contacts.CREATE_GROUP");
			importFile = createMenuItem("import", "plugin.contacts.MENU_IMPORT", "plugin.contacts.IMPORT_FILE");
			exportFile = createMenuItem("export", "plugin.contacts.MENU_EXPORT", "plugin.contacts.EXPORT_FILE");
			syncPbx = createMenuItem("syncPbx", "plugin.contacts.MENU_IMPORT", "plugin.contacts.SYNC_PBX_CONTACTS");
			syncCloud = createMenuItem("syncCloud", "plugin.contacts.MENU_IMPORT", "plugin.contacts.SYNC_CLOUD_CONTACTS");

			add(addContact);
			add(addGroup);
			addSeparator();

			add(syncPbx);
			add(syncCloud);
			addSeparator();

			add(importFile);
			add(exportFile);

		}

		@Override
		protected void fireMenuSelected() {
			// Runs each time the menu is opened. Cloud sync is hidden when the customer code, ID
			// or password setting is missing or empty, or when the service type is POS or
			// PROJECT_MOT, and shown otherwise. Visibility is set before the base selection
			// handling runs.
			ConfigurationService config = ContactListActivator.getConfigurationService();
			String cid = config.getString("plugin.generalconfig.EXT_MOT_CUSTOMER_CODE");
			String uid = config.getString("plugin.generalconfig.EXT_MOT_ID");
			String pwd = config.getString("plugin.generalconfig.EXT_MOT_PWD");
			CloudUtils.ServiceType srvType = CloudUtils.getServiceType(config.getString("plugin.generalconfig.EXTSYS_MOT_SERVICE_TYPE"));
			if (cid == null || cid.length() <= 0 ||
					uid == null || uid.length() <= 0 ||
					pwd == null || pwd.length() <= 0 ||
					CloudUtils.ServiceType.POS.equals(srvType) || CloudUtils.ServiceType.PROJECT_MOT.equals(srvType)) {
				syncCloud.setVisible(false);
			} else {
				syncCloud.setVisible(true);
			}
			super.fireMenuSelected();
		}

		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource().equals(addContact))
			{
				EditContactDialog.openDialog();
			} else if(e.getSource().equals(addGroup)) {
				EditContactGroupDialog.openDialog();
			} else if (e.getSource().equals(importFile))
			{
				ImportContactDialog.openDialog();
			} else if (e.getSource().equals(exportFile))
			{
				ExportContactDialog.openDialog();
			} else if (e.getSource().equals(syncCloud) ||
					e.getSource().equals(syncPbx))
			{
				// Both sync items first ask for confirmation with a warning; any answer other than
				// OK does nothing.
				int ret = JOptionPane.showConfirmDialog(this,
					Resources.getString("plugin.contacts.ALERT_CONTACT_COUNT"),
					Resources.getString("service.gui.WARNING"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				if (ret == JOptionPane.OK_OPTION) {
					SharedContactUtils.SharedContactType contactType;
					String title;
					if (e.getSource().equals(syncCloud)) {
						contactType = SharedContactUtils.SharedContactType.CLOUD;
						title = Resources.getString("plugin.contacts.SYNC_CLOUD_CONTACTS");
					} else {
						contactType = SharedContactUtils.SharedContactType.PBX;
						title = Resources.getString("plugin.contacts.SYNC_PBX_CONTACTS");
					}
					// A progress monitor with a range of 0 to 1. The sync runs on its own thread,
					// and its result message is shown back on the event thread.
					final ProgressMonitor monitor = new ProgressMonitor(this,
						Resources.getString("service.gui.IMPORT_IN_PROGRESS"),
						Resources.getString("service.gui.CONNECT_IN_PROGRESS"),
						0, 1);
					// contactType and title are each assigned once on every path, which makes them
					// effectively final so the thread and the Runnable can capture them.
					new Thread() {
						public void run() {
							final String msg = SharedContactUtils.syncSharedContact(
									SharedContactUtils.SyncOrderType.MANUAL, contactType, monitor);
							// A null or empty result shows no popup. Any other message is shown
							// under the item's title from the event thread, as Swing requires.
							if (msg != null && !msg.isEmpty()) {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										ContactListActivator.getUIService().getPopupDialog().
											showMessagePopupDialog(msg, title, 0);
									}
								});
							}
						}
					}.start();
				}
			}
		}

	}

	private static class ToolsMenu extends ConfigListMenu
	{
		private JMenuItem settings;

		public ToolsMenu()
		{
			super("service.gui.TOOLS");
		}

		@Override
		void registerMenuItems()
		{
			settings = createMenuItem("settings","service.gui.SETTINGS");
			add(settings);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			throw new UnsupportedOperationException("Not supported yet.");
		}

	}

	private static class HelpMenu
		extends ConfigListMenu
	{
		public HelpMenu()
		{
			super("service.gui.HELP");
		}

		@Override
		void registerMenuItems()
		{
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			throw new UnsupportedOperationException("Not supported yet.");
		}

	}

	private static abstract class ConfigListMenu
		extends SIPCommMenu
		implements ActionListener
	{
		public ConfigListMenu(String key)
		{
			super(Resources.getString(key));
			this.setOpaque(false);
			this.setText(Resources.getString(key));
			this.setMnemonic(ContactListActivator.getResources().getI18nMnemonic(key));
			this.setForeground(new Color(ContactListActivator.getResources().getColor("service.gui.MAIN_MENU_FOREGROUND")));

			this.setMnemonic(ContactListActivator.getResources().getI18nMnemonic(key));

			// This subclass hook runs before the subclass constructor body. registerMenuItems may
			// therefore rely only on this base class's state, and the fields it assigns must carry
			// no initializer.
			this.registerMenuItems();
		}

		/**
		 * 追加メニューアイテムの登録
		 * <p>
		 * この関数から{@link #createMenuItem(java.lang.String, java.lang.String) }を呼び出す
		 */
		abstract void registerMenuItems();

		/**
		 * コンテキストメニューアイテム作成
		 * @param name
		 * @param titleTag ラベルキーを入力
		 * @return
		 */
		protected JMenuItem createMenuItem(String name, String titleTag) {
			return createMenuItem(name, null, titleTag);
		}

		/**
		 * コンテキストメニューアイテム作成
		 * @param name
		 * @param imgTag イメージリソースキーを入力
		 * @param titleTag ラベルキーを入力
		 * @return
		 */
		protected JMenuItem createMenuItem(String name, String imgTag, String titleTag) {
			ImageIcon icon = null;
			// No icon is made when imgTag is null, as the two-argument form passes, or when the
			// key resolves to no image URL; the item then shows text only.
			if (imgTag != null) {
				URL imgUrl = ContactListActivator.getResources().
					getGuiStyleImageURL(imgTag);
				if (imgUrl != null) {
					icon = new ImageIcon(ContactListFrame.get_imgdata(imgUrl));
				}
			}
			JMenuItem item = (icon == null ?
				new JMenuItem(Resources.getString(titleTag)):
				new JMenuItem(Resources.getString(titleTag), icon));
			item.setName(name);
			item.setMnemonic(ContactListActivator.getResources().getI18nMnemonic(titleTag));
			// The menu listens to every item it creates, so its actionPerformed receives all of
			// them and tells them apart by event source.
			item.addActionListener(this);
			return item;
		}

	}

}
