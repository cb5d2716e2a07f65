package net.java.dalvinix.communicator.impl.gui.jalletec.tastierino;

import java.awt.event.MouseEvent;

import javax.swing.JButton;

import net.java.dalvinix.communicator.impl.gui.main.call.CallManager;
import net.java.dalvinix.communicator.impl.gui.main.call.DialPanel;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.SearchField;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.WiphoneVCard;

/**
 * The <tt>JalletecDialPanel</tt> is the panel containing all the keys of the
 * dial pad; pressed keys edit the text of a <tt>SearchField</tt>.
 * 
 */
public class JalletecDialPanel
    extends DialPanel
{

	/**
	 * The field the keys edit; its text is also the number that is called.
	 */
	private SearchField searchText;
	
    public JalletecDialPanel(SearchField s) {
		super(null);
		searchText = s;
	}
	/**
     * Processes a pressed key. The name of the pressed button tells whether
     * to delete the last character, start a call or a video call, or append
     * the name to the search text.
     * 
     * @param e
     *            The <tt>MouseEvent</tt> that proceeded.
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
        // Every source must be a JButton whose name is either a command or the text to append.
        JButton button = (JButton) e.getSource();
        String action = button.getName();
        
        String txt = searchText.getText();
        if (txt == null) txt = "";
        // Delete on empty text leaves the field untouched.
        if (action.equals("delete")) {
        	if (txt.length() > 0) {
        		txt = txt.substring(0, txt.length()-1);
        		searchText.setText(txt);
        	}
        	
        }else if (action.equals("call")) {
			// A call starts only with non-empty text and a registered provider; otherwise the key
			// is ignored.
			if (txt.length() > 0 &&
					WiphoneVCard.getWiphoneProvider().isRegistered()) {
				CallManager.createCall(txt, this);
			}
        }else if (action.equals("videocall")) {
			// A video call also requires an available webcam.
			if (JalletecUtils.isWebCamAvailable() &&
					txt.length() > 0 && WiphoneVCard.getWiphoneProvider().isRegistered()) {
				CallManager.createVideoCall(WiphoneVCard.getWiphoneProvider(), txt);
			}
		}else{
        	// Any other button name, such as a digit, is appended as it is.
        	txt += action;
        	searchText.setText(txt);
        }
    }

    /**
     * Does nothing; keys are handled on press.
     * 
     * @param e
     *            The <tt>MouseEvent</tt> that proceeded.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        return;
    }
    
}
