/*
 * A JLabel that sets the shared Constants.FONT; the no-argument form starts with empty text.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import javax.swing.JLabel;

import net.java.dalvinix.communicator.impl.gui.utils.Constants;

public class WiphoneLabel extends JLabel {

	public WiphoneLabel() {
		this("");
	}
	
	public WiphoneLabel(String txt) {
		super(txt);
		setFont(Constants.FONT);		
	}
}
