/*
 * Builds a menu whose three items all report to this menu as their listener. Each item carries an
 * action command string, and actionPerformed matches that string to pick a task. The sync item
 * resyncs the address book right away. The other two items first show a confirmation popup and
 * then delete either the call history or the address book.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.ContactListFilter;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;

public class MenuAvanzate extends JMenu implements ActionListener {
	private MainFrame main;
	/**
	 * Fetched once, when the class is first loaded, so GuiActivator must already supply the
	 * resource service before any instance is built.
	 */
	private static ResourceManagementService res_ = GuiActivator.getResources();
	public MenuAvanzate(MainFrame m) { 
		super();
		main = m;
		setText(res_.getI18NString("service.gui.ADVANCED"));
		JMenuItem allinea = new JMenuItem(res_.getI18NString("jalletec.sync.addressbook"));
		// Each command string here must equal the literal that actionPerformed compares against;
		// if only one side is renamed, the item still appears but clicking it does nothing.
		allinea.setActionCommand("syncAddressbook");
		allinea.addActionListener(this);
		add(allinea);

		JMenuItem removeCallHistory = new JMenuItem(res_.getI18NString("jalletec.gui.removeCallHistory"));
		removeCallHistory.setActionCommand("removeCallHistory");
		removeCallHistory.addActionListener(this);
		add(removeCallHistory);
		
		JMenuItem removeAddressBook = new JMenuItem(res_.getI18NString("jalletec.gui.removeAddressBook"));
		removeAddressBook.setActionCommand("removeAddressBook");
		removeAddressBook.addActionListener(this);
		add(removeAddressBook);
	}
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		if (action.equals("syncAddressbook")){
			GuiActivator.getUIService().getMainFrame().getAccountStatusPanel().resyncAddressbook();
		} else if(action.equals("removeCallHistory")) {
			// 0: dialog con opzioni si/no; la risposta 0 e' la conferma
			int answer = GuiActivator.getUIService().getPopupDialog().showConfirmPopupDialog(
					GuiActivator.getResources().getI18NString("jalletec.gui.removeCallHistory.message"), 
					GuiActivator.getResources().getI18NString("service.gui.WARNING"), 
					0);
			if(answer == 0) {
				GuiActivator.getMetaHistoryService().removeCallHistory();
				// Once the history is deleted, the current filter is applied again only when its
				// class's simple name starts with CallHistory. That rebuilds a call-history view
				// that is on screen without the removed entries, and leaves any other view as it
				// is.
				ContactListFilter filter = GuiActivator.getContactList().getCurrentFilter();
				if (filter.getClass().getSimpleName().startsWith("CallHistory"))
					GuiActivator.getContactList().applyFilter(filter);
			}
			
		} else if(action.equals("removeAddressBook")) {
			int answer = GuiActivator.getUIService().getPopupDialog().showConfirmPopupDialog(
					GuiActivator.getResources().getI18NString("jalletec.gui.removeAddressBook.message"), 
					GuiActivator.getResources().getI18NString("service.gui.WARNING"), 
					0);
			if(answer == 0) {
				GuiActivator.getUIService().getMainFrame().getAccountStatusPanel().deleteAddressBook();
			}
		}
	}
}
