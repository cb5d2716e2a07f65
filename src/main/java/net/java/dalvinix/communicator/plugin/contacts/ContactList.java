/*
 * Shows the contact tree as a flat Swing list. renewList rebuilds the model from the storage
 * manager's groups, flattening them depth first into rows of groups and contacts, then reapplies
 * the tab and search filter through the model. The list listens to its own mouse clicks. A right
 * click picks a popup menu for the clicked row or the selected rows, and a double left click on a
 * contact places a call. The cell renderer draws the same group and contact objects that the model
 * holds.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.util.Logger;

public class ContactList extends JList implements MouseListener 
{
	/**
	 * マルチ選択対応
	 */
	private static final boolean ITEM_MULTI_SELECTABLE = true;

	protected static Logger logger = Logger.getLogger(ContactList.class);
	private final ContactListServiceImpl service;
	/**
	 * Taken from the service once, in the constructor, so every renewList reads the storage
	 * manager the service had at that time.
	 */
	private final ContactListStorageManager storageManager;
	private final ContactListModel listModel;

	public ContactList(ContactListServiceImpl service)
	{
		this.service = service;
		this.storageManager = service.getStorageManager();

		if (ITEM_MULTI_SELECTABLE)
		{
			// With several rows selectable, mouseClicked can find more than one selected index and
			// take the multi-select menu path.
			getSelectionModel().setSelectionMode(
					ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}

		this.setCellRenderer(new ContactListCellRenderer());

		listModel = new ContactListModel();
		this.setModel(listModel);

		this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The list is its own mouse listener, and only mouseClicked does any work; the other four
		// handlers are empty.
		this.addMouseListener(this);
	}
	
	public void renewList()
	{
		// Each call queues the work on the Swing event thread, so calls run one after another. It
		// clears the selection and the model, refills both from storage, then reapplies the tab
		// and search filter.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				clearSelection();
				listModel.removeAll();

				List<ContactGroupImpl> groups = storageManager.getGroupRecords();

				// Read from configuration on every rebuild, so changing the debug flag takes
				// effect at the next renewList.
				final boolean outputLog = ContactListActivator.getConfigurationService()
						.getBoolean("plugin.generalconfig.OUTPUT_DEBUGLOG", false);
				if (outputLog)
				{
					logger.error("renew ContactList: group="
							+ ((groups == null) ? "NULL" : groups.size()));
				}

				if (groups != null)
				{
					ArrayList<Object> contacts = getAllContacts(groups
							.toArray(new ContactGroupImpl[0]));
					if (outputLog)
					{
						logger.info(".. add AllContacts(contact+subgroups)= "
								+ contacts.size());
					}
					listModel.addElements(contacts);
					contacts.clear();
				}

				// The service's tab index is lowered by one before it reaches the model's filter.
				showContacts(service.getSelectedTabIndex() - 1,
						service.getSearchString());
			}
		});
	}

	/**
	 * グループのリストから再帰的に中のグループ, コンタクトをツリー順序で返す
	 * 
	 * @param groups
	 *            　グループのリスト
	 * @return ContactGroupImpl と ContactImpl のリスト
	 */
	private ArrayList<Object> getAllContacts(ContactGroupImpl[] groups)
	{
		// Flattens depth first: each group, then its own contacts, then everything under its
		// subgroups. A group with nothing below it is still listed, and the root group is left out
		// only when it has content. Example: root holds contact c1 and subgroup g, and g holds c2;
		// the result is c1, g, c2.
		if (groups == null)
		{
			return null;
		}

		ArrayList<Object> ret = new ArrayList<Object>();
		ArrayList<Object> groupContacts = new ArrayList<Object>();
		ArrayList<Object> subgroupContacts = new ArrayList<Object>();

		for (ContactGroupImpl group : groups)
		{
			// The two work lists are reused for each group, and addAll copies their elements into
			// ret before the next clear.
			groupContacts.clear();
			subgroupContacts.clear();

			ContactImpl[] contactArray = group.getContactList();
			for (ContactImpl contact : contactArray)
			{
				groupContacts.add(contact);
			}

			subgroupContacts = getAllContacts(group.getSubgroupList());

			if ((subgroupContacts.size() <= 0) && (groupContacts.size() <= 0))
			{
				ret.add(group);
			}
			else
			{
				if (!group.equals(service.getRoot()))
				{
					ret.add(group);
				}

				ret.addAll(groupContacts);
				ret.addAll(subgroupContacts);
			}
		}
		groupContacts.clear();
		subgroupContacts.clear();

		return ret;
	}

	/**
	 * Passes both values to the model unchanged; renewList calls this after every rebuild.
	 */
	public void showContacts(int tabIndex, String searchString)
	{
		listModel.showContacts(tabIndex, searchString);
	}

	public void mouseClicked(MouseEvent e)
	{
		boolean isMultiSelected = false;
		// クリック位置の項目を取得
		int index = this.locationToIndex(e.getPoint());
		// locationToIndex gives a negative index when no row can be resolved, for example on an
		// empty list, and the click is then ignored.
		if (index < 0)
		{
			return;
		}

		// Modifierで分ける (これがないと選択されなくなる)
		if ((!e.isControlDown()) && (!e.isShiftDown()))
		{
			setSelectedIndex(index);
		}

		// Read after the plain-click reset, so with Ctrl or Shift held this is whatever selection
		// the list already holds.
		int[] indices = this.getSelectedIndices();

		Object element = null;
		List<Object> elements = new ArrayList<Object>();

		if (indices.length > 1)
		{
			for (int i = 0; i < indices.length; i++)
			{
				elements.add(listModel.getElementAt(indices[i]));
			}
			isMultiSelected = true;
		}
		else
		{
			// With one selected row or none, the row under the pointer is used, whether or not it
			// is selected.
			element = listModel.getElementAt(index);
			isMultiSelected = false;
		}

		/**
		 * 右クリックメニュー表示
		 */
		if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
		{
			// 複数選択の場合
			if (isMultiSelected)
			{
				// 子グループが持てる(＝ROOTGroup)の場合は除く
				JPopupMenu submenu = null;

				// Groups that can hold subgroups are dropped before a menu is chosen. Example:
				// root plus two contacts leaves two contacts and gives the multi-select menu,
				// while root plus one contact leaves that contact's own menu.
				ArrayList<ContactGroupImpl> willDelete = new ArrayList<ContactGroupImpl>();
				for (int i = 0; i < elements.size(); i++)
				{
					ContactGroupImpl tarGroup = null;

					if (elements.get(i) instanceof ContactGroupImpl)
					{
						tarGroup = (ContactGroupImpl) elements.get(i);
					}
					if (tarGroup != null)
					{
						if (tarGroup.canContainSubgroups())
						{
							willDelete.add(tarGroup);
						}
					}
				}

				if (willDelete.size() > 0)
				{
					for (Object wdo : willDelete)
					{
						elements.remove(wdo);
					}
					willDelete.clear();
					willDelete = null;
				}

				// 選択された項目が複数
				if (elements.size() > 1)
				{
					submenu = MultiSelectMenu.getMenu(elements);
				}
				else if (elements.size() == 1)
				// 選択項目が一つ
				{
					if (elements.get(0) instanceof ContactGroupImpl)
					{
						ContactGroupImpl group = (ContactGroupImpl) elements
								.get(0);
						submenu = GroupMenu.getMenu(group);
					}
					else if (elements.get(0) instanceof ContactImpl)
					{
						submenu = ContactMenu.getMenu((ContactImpl) elements
								.get(0));
					}
				}

				if (submenu != null)
				{
					submenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
			// 単一選択
			else
			{
				JPopupMenu submenu = null;

				if (element instanceof ContactGroupImpl)
				{
					ContactGroupImpl group = (ContactGroupImpl) element;
					submenu = GroupMenu.getMenu(group);
				}
				else if (element instanceof ContactImpl)
				{
					submenu = ContactMenu.getMenu((ContactImpl) element);
				}

				if (submenu != null)
				{
					submenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		}
		/**
		 * ダブルクリックで電話
		 */
		else if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
		{
			// クリック数2以上 (ダブルクリック以上)
			// 単一選択
			if ((e.getClickCount() > 1) && !isMultiSelected)
			{
				// A double click on a group row does nothing; only a contact row places a call.
				if (element instanceof ContactGroupImpl)
				{
					ContactGroupImpl impl = (ContactGroupImpl) element;
				}
				else if (element instanceof ContactImpl)
				{
					((ContactImpl) element).call();
				}
			}
		}

	}

	public void mousePressed(MouseEvent e)
	{

	}

	public void mouseReleased(MouseEvent e)
	{

	}

	public void mouseEntered(MouseEvent e)
	{

	}

	public void mouseExited(MouseEvent e)
	{

	}

}
