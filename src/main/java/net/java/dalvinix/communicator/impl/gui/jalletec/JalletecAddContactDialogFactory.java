/*
 * Caches add-contact dialogs so that repeated requests reuse one instance: one dialog per meta
 * contact UID, one per address, and a single dialog that has neither. Every method is synchronized
 * on the class, so one lock guards all three caches. A cached dialog keeps being returned until
 * removeAddContactDialog drops its entry, and the next request after that builds a new one.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.util.HashMap;
import java.util.Map;

import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;

public class JalletecAddContactDialogFactory {
	private static Map<String, JalletecAddContactDialog> mcDialogsMap
		= new HashMap<String, JalletecAddContactDialog>();
	
	private static Map<String, JalletecAddContactDialog> hcDialogsMap
	= new HashMap<String, JalletecAddContactDialog>();

	private static JalletecAddContactDialog emptyDialog = null;
	
	/**
	 * Returns the dialog cached under the contact's meta UID, or creates and caches one. mc must
	 * not be null because its UID is read first.
	 */
	public synchronized static JalletecAddContactDialog getAddContactDialog(MainFrame mainFrame, MetaContact mc)
	{
		String metaUID = mc.getMetaUID();
		
		if(mcDialogsMap.containsKey(metaUID))
			return mcDialogsMap.get(metaUID);
		
		JalletecAddContactDialog dialog = new JalletecAddContactDialog(mainFrame, mc); 
		
		mcDialogsMap.put(metaUID, dialog);
		
		return dialog;
	}
	
	/**
	 * The argument that is set decides which cache is cleared. A non-null mc takes precedence over
	 * address, and when both are null the shared empty dialog is cleared.
	 */
	public synchronized static void removeAddContactDialog(MetaContact mc, String address){
		if(mc == null){
			if(address != null){
				if(hcDialogsMap.containsKey(address))
					hcDialogsMap.remove(address);
			} else{
				emptyDialog = null;
			}				
		} else{
			String metaUID = mc.getMetaUID();
 			if(mcDialogsMap.containsKey(mc.getMetaUID()))
 				mcDialogsMap.remove(metaUID);
		}
	}
	
	public synchronized static JalletecAddContactDialog getAddContactDialog(MainFrame mainFrame){
		if(emptyDialog == null)
			emptyDialog = new JalletecAddContactDialog(mainFrame);
		
		return emptyDialog;
	}
	
	
	/**
	 * A null or empty address falls back to the shared empty dialog instead of caching it under an
	 * empty key. Otherwise the new dialog receives the address before it is cached.
	 */
	public synchronized static JalletecAddContactDialog getAddContactDialog(MainFrame mainFrame, String address)
	{
		if(address == null || address.equals(""))
			return getAddContactDialog(mainFrame);
		
		if(hcDialogsMap.containsKey(address))
			return hcDialogsMap.get(address);
		
		JalletecAddContactDialog dialog = new JalletecAddContactDialog(mainFrame); 
		
		dialog.setContactAddress(address);
		
		hcDialogsMap.put(address, dialog);
		
		return dialog;
	}
}
