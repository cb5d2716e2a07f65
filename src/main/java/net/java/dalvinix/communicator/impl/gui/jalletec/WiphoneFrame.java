/*
 * Base frame that places a white mainPanel in the centre and sets a 400x430 minimum size. On macOS
 * only, it adds a 16-pixel status bar coloured from resources at the bottom, plus a thin
 * unified-toolbar strip at the top that styles the window and lets it be dragged. Subclasses fill
 * mainPanel.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import com.explodingpixels.macwidgets.MacUtils;
import com.explodingpixels.macwidgets.UnifiedToolBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import org.jitsi.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.Logger;
import org.jitsi.util.OSUtils;
import net.java.dalvinix.communicator.util.swing.SIPCommFrame;

/**
 * Specific Jalletec theme frame.
 */
public class WiphoneFrame extends SIPCommFrame {
	protected Logger logger =
        Logger.getLogger(getClass().getName());
    
	protected static ResourceManagementService res_;
	static {
		res_ = GuiActivator.getResources();		
	}
	
	private final Dimension dimensioniMinime = new Dimension(400,430);

	public WiphoneFrame(String title) {		
		super(false);

		setFont(Constants.FONT);        
		setTitle(title);

		init();
	}
	
	private void init() {		
		setMinimumSize(dimensioniMinime);
		setLayout(new BorderLayout());
		mainPanel.setBackground(Color.white);
		add(mainPanel, BorderLayout.CENTER);
		if (OSUtils.IS_MAC) {
			statusBarPanel.setPreferredSize(new Dimension(16,16));
			statusBarPanel.setBackground(new Color(res_.getColor("jalletec.statusbar.color")));
			add(statusBarPanel, BorderLayout.SOUTH);
			
		    UnifiedToolBar macToolbarPanel = new UnifiedToolBar();
		    // The root pane gets the Leopard window style before the toolbar strip is added, and
		    // the strip's own background painter is switched off.
		    MacUtils.makeWindowLeopardStyle(getRootPane());
		    macToolbarPanel.disableBackgroundPainter();
		    // Dragging the top strip moves the whole window.
		    macToolbarPanel.installWindowDraggerOnWindow(this);
		
			JComponent topComponent = macToolbarPanel.getComponent();
			topComponent.setLayout(new BorderLayout(0,0));
			topComponent.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
			// Only the height of 10 matters here, since BorderLayout stretches the NORTH component
			// across the full width.
			topComponent.setPreferredSize(new Dimension(100,10));
			add(topComponent, BorderLayout.NORTH);
		}
	
	}
	
	/**
	 * These initialisers run before the constructor body, so init already sees both panels even
	 * though they are declared below it.
	 */
	protected JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
	protected JPanel statusBarPanel = new JPanel(new BorderLayout());


}
