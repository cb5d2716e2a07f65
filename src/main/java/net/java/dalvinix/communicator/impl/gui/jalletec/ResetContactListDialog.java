/*
 * Builds a modeless wait dialog owned by the main frame: a white, grey-bordered panel holding a
 * sync message above a progress image. Its position is recomputed in setVisible on every show, so
 * it follows the frame's current location.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Undecorated, fixed-size wait dialog with a sync label and a progress image, placed relative to
 * the main frame.
 */
public class ResetContactListDialog extends JDialog {


	/**
	 * Loaded once when the class is initialized and shared by every instance, so the resource
	 * service must be ready before the class is first used.
	 */
	private static final ResourceManagementService res_ = GuiActivator.getResources();
	MainFrame				mainFrame;
	
	/**
	 * f must be non-null before the dialog is shown, because setVisible reads its location.
	 */
	public ResetContactListDialog(MainFrame f){
		super(f);
		this.mainFrame = f;
		
		setResizable(false);
		// This has to run before the dialog becomes displayable, which packing or showing it would
		// cause.
		setUndecorated(true);
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBackground(Color.white);
		
		mainPanel.setBorder(BorderFactory.createLineBorder(Color.gray));
		
		this.add(mainPanel, BorderLayout.CENTER);
		
		JLabel attendere = new JLabel(res_.getI18NString("jalletec.wizard.sincronizzazione"));
		attendere.setFont(Constants.FONT);
		attendere.setHorizontalAlignment(SwingConstants.CENTER);
		attendere.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		mainPanel.add(attendere, BorderLayout.NORTH);
		
		JLabel bar = new JLabel(new ImageIcon(res_.getImageInBytes("jalletec.wizard.progressbar")));
		bar.setHorizontalAlignment(SwingConstants.CENTER);
		bar.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		mainPanel.add(bar, BorderLayout.SOUTH);
	}

	@Override
	public void setVisible(boolean visible){
		if(visible){
			// Each time it is shown, it is placed 20 px right of and 200 px below the main frame's
			// top-left corner.
			Point p = mainFrame.getLocation();
			p.x += 20;
			p.y += 200;
			setLocation(p);
		}
		super.setVisible(visible);
		// Packing comes after the super call, so it also runs each time the dialog is hidden.
		this.pack();
	}
}
