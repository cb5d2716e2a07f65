/*
 * A non-modal dialog showing a bold, HTML-rendered header above an AudioConfigurationPanel, sized
 * to its content by pack(). Only the cancel button has an effect, hiding the dialog.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.optionsPanel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.jalletec.WiphoneDialog;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.impl.neomedia.AudioConfigurationPanel;

public class ChooseAudioDialog extends WiphoneDialog {
	
	JLabel title = new JLabel();

    public ChooseAudioDialog( MainFrame mf ) {
        super(mf, res_.getI18NString("impl.media.configform.AUDIO"));
        // Clearing the preferred size lets pack() size the dialog from its contents.
        setPreferredSize(null);
        setModal(false);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        title.setFont( Constants.FONT.deriveFont(Font.BOLD, 14) );
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        // setTitleHeader is final, so this call from the constructor cannot reach a subclass
        // override before that subclass is initialised.
        setTitleHeader( res_.getI18NString("jalletec.audiosystem.newdevice") );
        mainPanel.add(title, BorderLayout.NORTH);
        mainPanel.add( new AudioConfigurationPanel() );
        pack();
	}
	
	public final void setTitleHeader(String s) {
		title.setText("<html>" + s );
	}
	
	protected void close(boolean escaped) {
	}

	/**
	 * Hiding rather than disposing keeps this instance able to be shown again with
	 * setVisible(true).
	 */
	public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
		if ( src == cancelButton) {
			setVisible(false);
			return;
		}
		if ( src == okButton) {
		}
	}

}
