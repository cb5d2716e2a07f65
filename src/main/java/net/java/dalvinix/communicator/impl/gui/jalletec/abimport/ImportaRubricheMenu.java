/*
 * Menu item that opens the address book import wizard. Each click builds a new wizard, with a null
 * argument, and opens its import-choice page. The label and icon come from the resource service.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.abimport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;

public class ImportaRubricheMenu extends JMenuItem
    implements ActionListener
{
	
	private MainFrame main;
	private static ResourceManagementService res_ = GuiActivator.getResources();

	
	public ImportaRubricheMenu(MainFrame m)
	{
		main = m;
		this.setText(res_.getI18NString("jalletec.rubriche.importa_rubrica_menu"));
		this.setIcon(res_.getImage("jalletec.rubrica.icon_menu"));
		this.addActionListener(this);
	}
	public void actionPerformed(ActionEvent e)
	{
		// A new wizard is created on every click, so no page state carries over from an earlier
		// import. Only the static hash set in ImportedContactsHashes persists.
		final AddressBookImportWizard w = new AddressBookImportWizard(null);
		w.showChooseImport();
	}
}
