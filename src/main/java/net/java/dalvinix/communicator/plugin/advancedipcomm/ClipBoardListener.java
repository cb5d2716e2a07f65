/*
 * Turns text copied to the system clipboard into outgoing calls when click-to-dial is enabled. The
 * thread runs once to take clipboard ownership. After that, each time another application copies
 * something, AWT calls lostOwnership, which reads the new text and passes it through
 * process_clipboard to decodeAndInvokeCall to start a call via the UIService. It then takes
 * ownership back so that the next copy is reported too.
 */
package net.java.dalvinix.communicator.plugin.advancedipcomm;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleContext;

public class ClipBoardListener extends Thread implements ClipboardOwner {
    Clipboard sysClip = Toolkit.getDefaultToolkit().getSystemClipboard();
	
	private static final Logger logger = Logger.getLogger(ClipBoardListener.class);
	
	@Override
	public void run() {
		// Ownership is taken only if click-to-dial is on at this moment; without it, lostOwnership
		// never fires and no later copy is seen.
		if (ConfigurationUtils.isEnabledClickToDial()) {
			Transferable trans = sysClip.getContents(this); 
			TakeOwnership(trans);
		}
	}

	public void lostOwnership(Clipboard c, Transferable t) {
		
		try {
			// sleep is static, so this pauses whichever thread delivers the callback, not this
			// listener thread.
			sleep(250);//Otherwise we cannot lead the content as somebody else has ownership yet
			} catch(Exception e) {
			logger.debug("Exception: " + e);
		}
		
		Transferable contents = sysClip.getContents(this);

		try {
			process_clipboard(contents, c);
			} catch (Exception ex) {
				logger.error(ex);
			}
			// Ownership is taken back even when processing fails; otherwise later copies would no
			// longer trigger this callback.
			TakeOwnership(contents);
		}
			  
	void TakeOwnership(Transferable t) {
		try {
			// setContents can throw IllegalStateException while another application holds the
			// clipboard. One retry follows after 500 ms, and a second failure propagates to the
			// caller.
			sysClip.setContents(t, this);
			} catch(Exception e) {
				try {
					sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			sysClip.setContents(t, this);
		}
	}
			  
	public void process_clipboard(Transferable t, Clipboard c) {
		
		Transferable trans = t;
		
		try {
			if (ConfigurationUtils.isEnabledClickToDial() && trans != null && trans.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				String tempText = (String) trans.getTransferData(DataFlavor.stringFlavor);
				
				if (logger.isDebugEnabled()) {
					logger.debug("process_clipboard, entered text:" + tempText);
				}
	
				decodeAndInvokeCall(tempText);	
			}
			
		} catch(Exception e) {
			logger.error(e.getMessage());
		}
	}

	private void decodeAndInvokeCall(String tempText) {
		
		if(!tempText.toLowerCase().contains("sip:")) {
			// Drops every character other than letters, digits, _, @, . and -, so "+1 (555) 123"
			// becomes "1555123".
			tempText = tempText.replaceAll("[^A-Za-z0-9_@.-]", "");
			String replacer = ConfigurationUtils.getMonkeyClientLeadingReplacer();
			if(replacer.length()>0) {
				// With a non-empty replacer, the first character is swapped for it: text "0123"
				// and replacer R give "R123". Empty text makes substring throw, and
				// process_clipboard logs that.
				tempText = tempText.substring(1, tempText.length());
				tempText = replacer + tempText;
			}
			String pattern = ConfigurationUtils.getMonkeyClientClickRegExp();			
				
			// matches requires the whole string to fit the configured pattern.
			if (tempText.matches(pattern)) {
				String prefix = ConfigurationUtils.getMonkeyClientLeadingPrefix();
				if(prefix.length()>0) {
					tempText = prefix + tempText;
				}
				logger.info("process_clipboard, dial number:" + tempText);
				// make the call 
				String[] participants = new String[1];
				participants[0] = tempText;
				BundleContext bundleContext = ClipBoardManager.bundleContext;
				if (bundleContext != null) {
					UIService uiService = ServiceUtils.getService(bundleContext, UIService.class);
					uiService.createCall(UIService.Reformatting.NEEDED, participants);
				}
			} else {
				logger.info("process_clipboard, not a valid number:" + tempText);
			}
		} else {
			// make the call 
			String[] participants = new String[1];
			participants[0] = tempText;
			BundleContext bundleContext = ClipBoardManager.bundleContext;
			if (bundleContext != null) {
				UIService uiService = ServiceUtils.getService(bundleContext, UIService.class);
				uiService.createCall(UIService.Reformatting.NEEDED, participants);
			}
		}	
	}
}
