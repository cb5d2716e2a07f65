/*
 * Base for the social toolbar buttons. It loads normal and hover images and a localized tooltip
 * from resource keys, opens a social web resource on click, and paints an unread-count badge in
 * the top-right corner. Subclasses only pass the keys and the resource type. Callers update the
 * badge through setLabelCounter, which stores the number and asks for a repaint. The badge font
 * and its metrics are set on the first paint and reused for every later badge layout.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.social;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecButton;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.OSUtils;
import net.java.dalvinix.communicator.util.swing.AntialiasingManager;

public class NotificationsBaseButton extends JalletecButton {
    /**
     * Static because the constructor's super call reads it, and Java does not allow instance
     * fields to be used before super returns.
     */
    static ResourceManagementService res_ = GuiActivator.getResources();
    /**
     * Badge number; zero or less paints no badge.
     */
    int count = 0;
    /**
     * Metrics of the 9-point badge font, cached on first paint; null until then.
     */
    private FontMetrics fm = null;
    
    public NotificationsBaseButton(String ico,String ico_over,String tip,final String socialResourceType){
        super(res_.getImage(ico).getImage(),
                null,
                res_.getImage(ico_over).getImage(),
                res_.getImage(ico_over).getImage());
        setToolTipText(res_.getI18NString(tip));
        addActionListener(new ActionListener(){
           public void actionPerformed(ActionEvent e) {
                JalletecUtils.openResourceWeb(socialResourceType);
            } 
        });
        
    }
    public void setLabelCounter(int c){
        count = c;
        // Repaint so the new count shows without waiting for another paint event.
        repaint();
    }
    @Override
    public void paintComponent (Graphics g) {
        // Runs once: the derived 9-point font is set on the button, and its metrics are kept for
        // all later badge sizing.
        if (fm == null) {
            this.setFont(Constants.FONT.deriveFont(9f));
            fm = this.getFontMetrics(this.getFont());
        }

        super.paintComponent (g);

        if (count > 0) {
            // The badge is drawn on a copy of the graphics so antialiasing and colour changes stay
            // out of the caller's context; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create ();
            AntialiasingManager.activateAntialiasing(g2);

            // Horizontal padding added to the text width: 4 pixels, or 2 on Mac.
            int incX = (int) 4;
            if (OSUtils.IS_MAC)
                incX = (int) 2;
            int deltaY = 2;

            // draw count label filled circle
            String str = String.valueOf (count);
            // Counts of 1000 or more show an ellipsis, and the baseline moves up to about half the
            // font height so the dots sit near the middle of the oval.
            if (count >= 1000) {
                str = "...";
                deltaY = fm.getHeight() / 2 - 1;
            }
            int stringWidth = fm.stringWidth (str) +incX;
            
            // The oval is never narrower than the font height, so short counts give a circle; e.g.
            // height 11 and a digit 6 wide plus padding 4 give text width 10 and an oval width of
            // 11.
            int ovalWidth = (stringWidth > fm.getHeight())? stringWidth : fm.getHeight();
            // Right-aligned: the oval ends at the button's right edge and starts at y 0.
            int x = getWidth () - ovalWidth;
            // Full padding as the offset when the oval is wider than the text, otherwise half the
            // padding, which centres wide text; in the example above 10 < 11 gives an offset of 4.
            int deltaX =(stringWidth < (int) ovalWidth)? incX : (int) (incX/2);

            g2.setColor (new Color (0xF02E44));
            g2.fillOval (x, 0, ovalWidth, fm.getHeight());
            g2.setColor (new Color (0xEEEEEE));
            g2.drawString (str, x + deltaX, fm.getHeight () - deltaY);
            g2.dispose ();
        }
    }
}
