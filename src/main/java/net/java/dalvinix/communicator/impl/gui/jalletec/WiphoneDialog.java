/*
 * Abstract modal dialog base that gives subclasses a padded mainPanel with OK and Cancel buttons
 * along its bottom edge. Subclasses add their content to mainPanel and implement actionPerformed
 * and close. When built with withFrame true, a DummyFrame serves as owner and is disposed once the
 * dialog is hidden.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import org.jitsi.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.swing.SIPCommDialog;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

public abstract class WiphoneDialog extends SIPCommDialog 
		implements ActionListener {

	protected Logger logger =
        Logger.getLogger(getClass().getName());
    
	protected static ResourceManagementService res_;
	static {
		res_ = GuiActivator.getResources();		
	}

	protected JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
	
	/**
	 * Instance fields are set after the static block has run, so res_ is ready for the button
	 * labels here.
	 */
	protected JButton cancelButton = new JButton(res_.getI18NString("jalletec.csv.Cancel"));
	protected JButton okButton = new JButton(res_.getI18NString("service.gui.OK"));
	
	public WiphoneDialog(Frame d, String title) {
		super(d, false);
		init(title);
	}
	
	public WiphoneDialog(String title, boolean withFrame) 
	{		
		// Without a frame the dialog has a null owner.
		super(	withFrame ? new DummyFrame(title) : null,
				false );
		init(title);
	}
	
	public WiphoneDialog(String title)
	{
		this(title, false);
	}

	private void init(String title) {
		setTitle(title);

		setLayout(new BorderLayout());
		// pack respects this fixed 300x180 preferred size, so subclass content must fit it or
		// reset it.
		setPreferredSize(new Dimension(300, 180));
		setResizable(false);
		// The superclass is given false for modality, but this call makes every WiphoneDialog
		// modal.
		setModal(true);
		setFont(Constants.FONT);

		add(mainPanel);

		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		AddButtonsPanel();

		pack();
	}

	private void AddButtonsPanel() {
		// add buttons
		TransparentPanel buttonPanel = new TransparentPanel();

		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(okButton);
		buttonPanel.add(Box.createHorizontalStrut(20));
		buttonPanel.add(cancelButton);

		// Both buttons go to the subclass's actionPerformed, which must tell them apart by source
		// or command.
		cancelButton.addActionListener(this);
		okButton.addActionListener(this);		
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
	}
	
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// On hiding, a DummyFrame owner created by the withFrame constructor is disposed along
		// with it.
		if (!visible) {
			if (getParent()!=null)
				if(getParent() instanceof DummyFrame)
					((DummyFrame)getParent()).dispose();				
		}
	}

	protected abstract void close(boolean ok);
	public abstract void actionPerformed(ActionEvent e);
}
