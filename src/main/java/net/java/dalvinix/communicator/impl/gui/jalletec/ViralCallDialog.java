/*
 * An undecorated, non-modal dialog that shows one of two messages over one of two background
 * images, chosen by the constructor flag, with an invite-now and an invite-later button. Pressing
 * the first button either calls the main frame's showConsigliaTutti (flag true) or opens a
 * ConsigliaWiphoneDialog for the user's display name (flag false). Either button then hides and
 * disposes the dialog.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

public class ViralCallDialog extends JDialog 
		implements ActionListener {

	
	private JButton buttonOk;

	private JButton buttonCancel;

	/**
	 * Kept from the constructor so actionPerformed can pick the same branch that chose the
	 * background and message.
	 */
	private boolean isIndoona;

	private String displayName;

	private BackgroundPanel mainPanel;
	
	/**
	 * Shared by all instances and filled once when the class loads, so GuiActivator must already
	 * hold the resources service by then.
	 */
	protected static ResourceManagementService res_;
	
	static {
		res_ = GuiActivator.getResources();
	}
	
	public ViralCallDialog(boolean isIndoona) {

		setUndecorated(true);
		setModal(false);
		setResizable(false);

		 
		mainPanel = new BackgroundPanel(new BorderLayout());		
		getContentPane().add(mainPanel);
		if (isIndoona) {
			mainPanel.setBackgroundImage(res_.getImageURL("jalletec.viralita.postcall.INDOONA_BACKGROUND"));
			
		} else {
			mainPanel.setBackgroundImage(res_.getImageURL("jalletec.viralita.postcall.NONINDOONA_BACKGROUND"));
			
		}
		mainPanel.setBackground(new Color(res_.getColor("service.gui.MAIN_BACKGROUND")));		
		
		mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		
		
		this.isIndoona = isIndoona;
		// Read once here, so a display name changed while the dialog is open is not passed on.
		this.displayName = GuiActivator.getUIService().getMainFrame().getMyDisplayName();
				
		String msg;
		if(isIndoona)
			msg = GuiActivator.getResources().getI18NString("jalletec.viralita.indoona");
		else
			msg = GuiActivator.getResources().getI18NString("jalletec.viralita.nonindoona");
				
		TransparentPanel messagePanel = new TransparentPanel(new GridBagLayout());
		// Two cells in one row: an empty spacer with weight 0.6 and the message with 0.4, so extra
		// width is split 60/40 and the text stays in the right-hand part.
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.LINE_START;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.6f;
		c.fill = GridBagConstraints.BOTH;

		TransparentPanel tp = new TransparentPanel();		
		messagePanel.add(tp,c);

		c.anchor = GridBagConstraints.LINE_END;
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0.4f;
		c.fill = GridBagConstraints.BOTH;
		
		// Wrapping the text in html lets the label break long messages over several lines within
		// its cell.
		JLabel message = new JLabel("<html>" + msg + "</html>");
		message.setFont(Constants.FONT.deriveFont(12f));		
		messagePanel.add(message,c);		
		
		mainPanel.add(messagePanel, BorderLayout.CENTER);

		Box buttonBox = new Box(BoxLayout.X_AXIS);
		buttonOk = createButton(res_.getI18NString("jalletec.viralita.invitenow"), "ok");
		buttonCancel = createButton(res_.getI18NString("jalletec.viralita.invitelater"), "cancel");

		// Pressing Enter fires the invite-now button, which takes the same path as a click.
		getRootPane().setDefaultButton(buttonOk);

		buttonBox.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(Box.createHorizontalStrut(10));
		buttonBox.add(buttonOk);
		buttonBox.add(Box.createHorizontalStrut(20));
		buttonBox.add(buttonCancel);

		mainPanel.add(buttonBox, BorderLayout.SOUTH);
		// pack must come first so the preferred size used for centring reflects the content; e.g.
		// a 1920x1080 screen and a 400x300 dialog give the location (760, 390).
		pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		setLocation((screenSize.width - getPreferredSize().width) / 2,
				(screenSize.height - getPreferredSize().height) / 2);


	}

	/**
	 * Every button reports to this dialog, and the action command string is what actionPerformed
	 * dispatches on.
	 */
	private JButton createButton(String txt, String command) {
		JButton b = new JButton();
		b.setFont(Constants.FONT);
		b.setText(txt);
		b.setActionCommand(command);
		b.addActionListener(this);
		b.setOpaque(false);
		return b;
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		// Any command other than "ok" skips straight to closing.
		if (cmd.equals("ok")) {
			if (isIndoona) {
				GuiActivator.getUIService().getMainFrame().showConsigliaTutti();				
			}
			else {
				ConsigliaWiphoneDialog d = new ConsigliaWiphoneDialog(displayName, "");
				d.setVisible(true);
			}
		}		
		setVisible(false);
		dispose();
	}

}
