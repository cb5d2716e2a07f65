/*
 * Shows the tab strip above the contact list, left to right: favourites, recent, all contacts and
 * add-contact buttons, then a stretching filler and an invite-all button. Only the three list tabs
 * share a ButtonGroup, so one of them is selected at a time, while add and invite act as plain
 * buttons. Invite-all calls into the owning MainFrame, and add opens an add-contact dialog.
 * Another panel can be docked under the strip with addSouthPanel.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs.TabButtonAdd;
import net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs.TabButtonAll;
import net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs.TabButtonHistory;
import net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs.TabButtonInviteAll;
import net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs.TabButtonMyNet;
import net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs.TabButtonPreferiti;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

/**<p>Pannello con i bottoni per la selezione del tipo di lista di contatti:
 * Recenti/Tutti/Preferiti</p>
 */
public class ContactListTab extends TransparentPanel
{
	private static ResourceManagementService res_=GuiActivator.getResources();
	
	private TabButtonMyNet myNet = new TabButtonMyNet(this);
	private ButtonGroup buttonGroup = new ButtonGroup();
	private TabButtonHistory recenti= new TabButtonHistory(this);
	private TabButtonAll contatti = new TabButtonAll(this);
	private TabButtonPreferiti preferiti = new TabButtonPreferiti(this);
	private TabButtonInviteAll invitaTutti = new TabButtonInviteAll(res_.getI18NString("jalletec.tab.invitaTutti"),
			res_.getImage("jalletec.tab.INVITA_TUTTI"),
			res_.getI18NString("jalletec.tab.invitaTutti_TIP")
			);
	private TabButtonAdd aggiungiContatto = new TabButtonAdd("",
			res_.getImage("jalletec.tab.AGGIUNGI_CONTATTO"),
			res_.getI18NString("jalletec.tab.aggiungiContatto_TIP")
			);
	private GradientPanel vuoto = new GradientPanel(
			new Color(res_.getColor("jalletec.tab.tabStart")),
			new Color(res_.getColor("jalletec.tab.tabEnd"))
			);
	private final MainFrame parentWindow;
	private Color lineBorderUP=new Color(res_.getColor("jalletec.tab.tabLineDown"));
	private Component southPanel;
	
	public ContactListTab(MainFrame mf)
	{
		super(new BorderLayout(0,0));
		parentWindow=mf;
		
		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(res_.getColor("jalletec.tab.contactListLineSeparator"))));
		
		TransparentPanel north = new TransparentPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
        c.weightx=0;
        c.fill=GridBagConstraints.NONE;
        c.anchor=GridBagConstraints.PAGE_START;
        // gridx -1 is GridBagConstraints.RELATIVE, so each add places its cell to the right of the
        // previous one, in call order.
        c.gridx=-1; 
        c.gridy=0;
        north.add(preferiti,c);
		north.add(recenti,c);
		north.add(contatti,c);
		north.add(aggiungiContatto,c);
		
		// The filler alone has weight 1 and fills both ways, which pushes invite-all to the right
		// edge; its 2 by 27 size keeps it from collapsing.
		c.weightx=1;
        c.fill=GridBagConstraints.BOTH;
		vuoto.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, new Color(res_.getColor("jalletec.tab.tabLineDown"))));
		vuoto.setPreferredSize(new Dimension(2,27));
		vuoto.setMinimumSize(new Dimension(2,27));
		north.add(vuoto,c);
		// Invite-all keeps its own size and sits at the bottom of the row.
		c.anchor=GridBagConstraints.PAGE_END;
		c.fill=GridBagConstraints.NONE;
		c.weightx=0;
		north.add(invitaTutti,c);
		this.add(north,BorderLayout.NORTH);
		buttonGroup.add(recenti);
		buttonGroup.add(contatti);
		buttonGroup.add(preferiti);
		
		invitaTutti.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				parentWindow.showConsigliaTutti();
			}
        });
		aggiungiContatto.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JalletecAddContactDialog dialog= JalletecAddContactDialogFactory.getAddContactDialog(parentWindow);
				dialog.setVisible(true);
			}
        });
		
		
		contatti.init();
		
	}
	
	/**
	 * Replaces whatever was docked at the south edge, and null just removes it. The window is
	 * repainted and revalidated so the change shows at once.
	 */
	public void addSouthPanel(Component c)
	{
		if(southPanel != null)
			this.remove(southPanel);
		southPanel = c;
		if(c != null)
			this.add(c, BorderLayout.SOUTH);
		parentWindow.repaint();
		parentWindow.validate();
	}
	
	public void tabPreferredBlink()
	{
		preferiti.blink();
	}
}
