/*
 * Toggle button that shows or hides a dial pad laid over the main window. The constructor puts a
 * JalletecDialPanel, wired to the given search field, on the east side of the main frame's glass
 * pane. Selecting the button makes the glass pane visible and deselecting hides it. On the first
 * showing the panel is positioned with an empty border computed from the button's position in
 * frame coordinates, or from the right end of the search field when the button is not displayable.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.tastierino;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.SearchField;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecToggleButton;
import net.java.dalvinix.communicator.util.OSUtils;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

/**
 * This button is the one used to open/hide the dial panel.
 * 
 */
public class JalletecDialPadButton extends JalletecToggleButton implements ActionListener{

	/**
	 * Holder of the dial panel; its border also marks that placement has already been computed.
	 */
	private TransparentPanel dialPanel;
	/**
	 * Glass pane of the main frame given to the constructor; its visibility is what the toggle
	 * switches.
	 */
	final JPanel glass;
	SearchField searchField;
	
	/**
	 * Creates a new <tt>JalletecDialPadButton</tt>
	 * @param s the search field the dial panel writes to
	 * @param m the main frame whose glass pane hosts the dial panel
	 */
	public JalletecDialPadButton(SearchField s,MainFrame m) {
		super(GuiActivator.getResources().getImage("jalletec.tasterino.button").getImage(), 
				null,
				GuiActivator.getResources().getImage("jalletec.tasterino.button_pressed").getImage(),
				GuiActivator.getResources().getImage("jalletec.tasterino.button_pressed").getImage());
		// The button listens to itself, so each toggle runs actionPerformed with the already
		// updated selection state.
		this.addActionListener(this);
		glass = (JPanel) m.getGlassPane();
		searchField = s;
		
		glass.setLayout(new BorderLayout());
		dialPanel = new TransparentPanel(new BorderLayout());
		dialPanel.add(new JalletecDialPanel(s), BorderLayout.NORTH);
		
		
		glass.add(dialPanel, BorderLayout.EAST);
		// Non-opaque so the main window stays visible around the dial panel.
		glass.setOpaque(false);
		
	}

	public void actionPerformed(ActionEvent e) {
		if (this.isSelected()) {
			glass.setVisible(true);
			
			
			
			// Placement is computed only once; after that the border is non-null and this block is
			// skipped, so later frame moves or resizes do not reposition the panel.
			if (dialPanel.getBorder() == null) {
				Point location;
				
				
				// getLocationOnScreen requires a component that is on screen, so an undisplayable
				// button falls back to the point just right of the search field.
				if (this.isDisplayable()) {
					location = this.getLocationOnScreen();
				}else{
					location = searchField.getLocationOnScreen();
					location.x += searchField.getWidth();
				}
				MainFrame mf = GuiActivator.getUIService().getMainFrame();
            	// Converts the screen point into main-frame coordinates in place.
            	SwingUtilities.convertPointFromScreen(location, mf);

				// Offsets of 4 pixels both ways, replaced by 6 down and 0 across on Mac.
				int dy=4;
				int dx=4;

				if (OSUtils.IS_MAC){
					dy = 6;
					dx=0;
				}
				
				int bordoAlto = (int)location.getY()+dy;
				int bordoDestra = (mf.getWidth()-(int)location.getX()-dialPanel.getWidth()-dx);
				if (bordoDestra < 0) bordoDestra = 0;
            
				bordoDestra = (mf.getWidth()-(int)location.getX());
				// The top inset moves the panel down to the anchor's y plus dy; the right inset is
				// the distance from the anchor's x to the frame's right edge, so in the east
				// region the panel ends at that x. E.g. a frame 800 wide with the anchor at x 700
				// gives a right inset of 100.
				dialPanel.setBorder(BorderFactory.createEmptyBorder(bordoAlto, 0, 0, bordoDestra));
				
			}
		}else{
			glass.setVisible(false);
		}
		
	}
}
