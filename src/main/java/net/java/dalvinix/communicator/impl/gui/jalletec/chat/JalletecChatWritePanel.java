/*
 * Paints a bordered writing area: a white panel whose content sits inside a rounded rectangle,
 * with the space outside that rectangle filled in the status-bar colour and a grey outline drawn
 * on the rounded edge. The constructor installs an empty border matching the insets, so child
 * components stay inside the rounded area. paint then draws the frame over them.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.chat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import org.jitsi.service.resources.ResourceManagementService;

public class JalletecChatWritePanel extends JPanel {

    private static ResourceManagementService res_ = GuiActivator.getResources();
    private Color outSideBkg = new Color( res_.getColor("jalletec.statusbar.color") );
    private Color insideBkg = Color.WHITE;
    private Color roundBorderColor = new Color(0x9A9A9A);
    /**
     * The empty border and the rounded shape both use these insets, so changing them moves the
     * content and the drawn frame together.
     */
    private Insets insets = new Insets(10,10,1,10);
    
    private int radius = 12;
    
    public JalletecChatWritePanel() {
        super(new BorderLayout());
        super.setBackground(insideBkg);
        super.setBorder( BorderFactory.createEmptyBorder(insets.top, 
                                                         insets.left, 
                                                         insets.bottom, 
                                                         insets.right) );
    }
    
    /**
     * Ignores every border set after construction, because the constructor's call goes straight to
     * the superclass; the empty border that matches the painted frame stays in place.
     */
    @Override
    public void setBorder(Border b) {}
    
    @Override
    public void paint(Graphics g) {
        // Children are painted first, and the frame is drawn over them, so anything outside the
        // rounded rectangle is covered.
        super.paint(g);

        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                                 RenderingHints.VALUE_ANTIALIAS_ON);
        
        int w = this.getWidth();
        int h = this.getHeight();
        
        Area area = new Area(new Rectangle(w, h));
        
        // For a 200x50 panel this gives a shape at (10,10), 180 wide and 39 high, with 12-pixel
        // corner arcs.
        Shape roundRect = new RoundRectangle2D.Float(insets.top, 
                                                     insets.left, 
                                                     w - (insets.right+insets.left),
                                                     h - (insets.top+insets.bottom),
                                                     radius,
                                                     radius);
        
        Area round = new Area(roundRect);
        
        // Subtracting the rounded shape from the full bounds leaves only the corners and margins,
        // which are then filled.
        area.subtract(round);
        
        g2.setColor(outSideBkg);
        g2.fill(area);
        
        g2.setColor(roundBorderColor);
        g2.drawRoundRect(insets.top, 
                         insets.left, 
                         w - (insets.right+insets.left),
                         h - (insets.top+insets.bottom),
                         radius,
                         radius);
    }
}
