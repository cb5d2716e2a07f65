/*
 * Backs the contact list with a filtered model. displayList holds the shown entries in their
 * original order, and closedList keeps each hidden entry in the slot given by its original
 * position. addElements appends entries and sizes closedList. showContacts moves entries between
 * the two lists for a tab and search string, firing removed and added intervals as it goes.
 * removeAll empties both lists. displayList is static, so all instances share it, and the three
 * mutating methods lock on it.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import javax.swing.AbstractListModel;

/**
 * The list model of the contact list, filtering entries by tab and search
 * string.
 */
class ContactListModel extends AbstractListModel
{

	// 表示する全リスト
	private static final List<ListItem> displayList = new ArrayList<ListItem>();
	// 表示条件を満たさない非表示リスト
	private ListItem[] closedList;

	private class ListItem
	{
		private final int index;

		private final Object obj;

		public ListItem(int index, Object obj)
		{
			this.index = index;
			this.obj = obj;
		}

		/**
		 * @param tabIndex tab to filter by, negative for all tabs
		 * @param searchString
		 * @return whether the item is shown
		 */
		public boolean isDisplay(
			int tabIndex,
			String searchString)
		{
			// Group & Header
			if (!(obj instanceof ContactImpl)) {
				return true;
			}
			final ContactImpl contact = (ContactImpl) obj;
			// タブの表示フィルタ
			boolean isDisp = (tabIndex < 0 || contact.getTabIndex() == tabIndex);
			if (isDisp) {
				// 検索文字列のフィルタ
				if (searchString != null && searchString.length() > 0)
			   {
				   isDisp = false;
				   String dispName = contact.getDisplayName();
				   String kana = contact.getKana();
				   if (dispName != null) {
					   dispName = ContactListServiceImpl.CHARCODE.toHalfChar(dispName).toLowerCase();
				   }
				   if (kana != null) {
					   kana = ContactListServiceImpl.CHARCODE.toHalfChar(kana).toLowerCase();
				   }
				   // Name and kana are normalized the same way as the search string in
				   // showContacts, to half-width lower case, and matched as substrings.
				   if ((dispName != null && dispName.contains(searchString)) ||
						   (kana != null && kana.contains(searchString)))
				   {
					   isDisp = true;
				   } else if (searchString.matches("^\\+?[\\d\\*#]+$")) {
					   int cnt = contact.getTelNumCount();
					   String tel;
					   for (int i = 0; i < cnt; i++) {
						   tel = contact.getTelNumber(i);
						   if (tel != null) {
							   tel = tel.replaceAll("[^\\+\\d]", "");
							   if (tel.contains(searchString)) {
								   isDisp = true;
								   break;
							   }
						   }
					   }
				   }
			   }
			}
			return isDisp;
		}

		public int getIndex()
		{
			return index;
		}

		public Object getObject()
		{
			return obj;
		}

		@Override
		public String toString() {
			return "index[" + index + "] " + obj.toString();
		}
	}

   public void showContacts(int tabIndex, String searchString)
   {
	   // 文字コードを半角小文字にそろえる
	   searchString = ContactListServiceImpl.CHARCODE.toHalfChar(searchString).toLowerCase();

	   synchronized (displayList) {
		   ListIterator<ListItem> it = displayList.listIterator();
		   // d_idx is the display position just past the entry visited, as listeners last saw the
		   // list. delStartIdx..delEndIdx marks a run of removals not yet reported, so consecutive
		   // removals go out as one interval.
		   int c_idx, size_cList = closedList.length, d_idx = 0;
		   int addCnt, delStartIdx = -1, delEndIdx = -1;

		   while (it.hasNext()) {
			   ListItem  obj = it.next();
			   if (!obj.isDisplay(tabIndex, searchString)) {
				   if (delStartIdx < 0) {
					   delEndIdx = delStartIdx = d_idx;
				   } else {
					   delEndIdx++;
				   }
				   closedList[obj.getIndex()] = obj;
				   it.remove();
			   } else if (delStartIdx >= 0) {
				   fireIntervalRemoved(this, delStartIdx, delEndIdx);
				   d_idx = delStartIdx;
				   delStartIdx = delEndIdx = -1;
			   }

			   d_idx++;
			   addCnt = 0;
			   c_idx = obj.getIndex() + 1;
			   // After each entry, hidden entries with the following original indexes are checked
			   // in order and reinserted after it if they now pass. The scan stops at the first
			   // null slot, which marks an entry still shown, so it covers exactly the gap before
			   // the next shown entry.
			   while (c_idx < size_cList) {
				   if (closedList[c_idx] == null) {
					   break;
				   }
				   if (closedList[c_idx].isDisplay(tabIndex, searchString)) {
					   it.add(closedList[c_idx]);
					   closedList[c_idx] = null;
					   addCnt++;
				   }
				   c_idx++;
			   }

			   if (addCnt > 0) {
				   // A pending removal is fired before the addition so the added indexes are
				   // correct. Example: A0,B1,C3 shown and D2 hidden, with a filter that hides B
				   // but admits D. B's removal at 1 is fired, then D is added at 1, leaving A,D,C.
				   if (delStartIdx >= 0) {
					   fireIntervalRemoved(this, delStartIdx, delEndIdx);
					   d_idx = delStartIdx;
					   delStartIdx = delEndIdx = -1;
				   }
				   fireIntervalAdded(this, d_idx, d_idx + addCnt - 1);
				   d_idx += addCnt;
			   }
		   }
		   if (delStartIdx >= 0) {
			   fireIntervalRemoved(this, delStartIdx, delEndIdx);
		   }
	   }
   }

    public int getSize()
    {
        return displayList.size();
    }

    /** {@inheritDoc} */
    public Object getElementAt(int index)
    {
		if (displayList == null || index < 0 ||
				index >= displayList.size()) {
			return null;
		}
		ListItem item = displayList.get(index);
		return (item == null ? null : item.getObject());
    }

    /**
     * 連絡先リストに追加する
     * @param obj 追加するエレメント
     */
    public void addElements(ArrayList<Object> obj)
    {
        int startIdx = displayList.size();
		int endIdx = startIdx;

		synchronized (displayList) {
			for (Object o : obj) {
				displayList.add(new ListItem(endIdx++, o));
			}

            if (displayList.size() > 0)
			{
                fireIntervalAdded(this, startIdx, displayList.size() - 1);
			}
		}
		// closedList is reallocated only when its length differs from displayList's size.
		// showContacts reads that length, so elements must be added before the first showContacts
		// call.
		if (closedList == null || closedList.length != displayList.size()) {
			closedList = new ListItem[displayList.size()];
		}
    }

	public void removeAll()
	{
		int currentSize = getSize();
		// With nothing shown, only the hidden slots are cleared and no event is fired, since there
		// is no interval to report.
		if (currentSize <= 0) {
			synchronized (displayList) {
				if (closedList != null) {
					Arrays.fill(closedList, null);
				}
			}
			return;
		}

		synchronized (displayList) {
			displayList.clear();
			for (int i = 0; i < closedList.length; i++) {
				closedList[i] = null;
			}
		}

		fireIntervalRemoved(this, 0, currentSize - 1);
	}

}
