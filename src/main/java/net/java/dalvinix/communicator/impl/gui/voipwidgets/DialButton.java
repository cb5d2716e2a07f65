package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import net.java.dalvinix.communicator.plugin.desktoputil.AntialiasingManager;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommButton;

/**
 * Button painted with a rounded frame, a pressed-state fill and centred text, all taken from its
 * Style.
 */
public class DialButton extends SIPCommButton {
    public static final int BUTTON_WIDTH = 122;
    public static final int BUTTON_HEIGHT = 60;
    public static final int FONT_SIZE = 26;

    /**
     * Style for the dial button.
     * 
     */
    public static class Style {
        
        /**
         * Colours stay null until set. Size defaults to 122x60 and font size to 26. styleFactory
         * sets only the colours.
         */
        public Color backgroundColor;
        public Color selectColor;
        public Color frameColor;
        public Color textColor;
        
        public int width = BUTTON_WIDTH;
        public int height = BUTTON_HEIGHT;
        public int fontSize = FONT_SIZE;
    }
    
    /**
     * Holding the style for the button
     */
    private final Style style;
    
    /**
     * Create dial button.
     * @param text the button text.
     * @param style the style of the button 
     */
    public DialButton(String text, Style style) {
        // The style is kept by reference, so colour changes show on the next paint. Width and
        // height are read only here.
        this.style = style; 

        setText(text);        
        setAlignmentY(Component.TOP_ALIGNMENT);
        setOpaque(true);
        setBackground(style.backgroundColor);
        setPreferredSize(new Dimension(style.width, style.height));
    }
    
    /**
     * Creates a button style object from the given parameters. 
     * The dimensions are predefined as and if needed they can be changed in the style object.
     *  
     * @param backgroundColor
     * @param frameColor
     * @param textColor
     * @param selectColor
     * 
     * @return an instance of a button style object.
     */
    public static Style styleFactory(Color backgroundColor, Color frameColor, Color textColor, Color selectColor) {
        Style style = new Style();
        style.backgroundColor   = backgroundColor;
        style.frameColor        = frameColor;
        style.textColor         = textColor;
        style.selectColor       = selectColor;
        return style;
    }

    /**
     * Paints the component with rounded corners, background and a border.
     * @param g the <tt>Graphics</tt> object
     */
    @Override
    protected void paintComponent(Graphics g) {
        // Paints on a copy so antialiasing and text hints do not leak to other painting. The copy
        // is disposed in finally.
        g = g.create();
        try {
            
            AntialiasingManager.activateAntialiasing(g);

            // Corner arc diameter in pixels, used for both frame and pressed fill.
            int c = 8;         
            int x = 0;
            int y = 0;         
            int w = getWidth();
            int h = getHeight();
            // Order is background, frame, pressed fill, then text, so the pressed fill covers the
            // frame. Using w - 1 and h - 1 keeps the 1px outline inside the bounds.
            if (isOpaque()) {
                g.setColor(getBackground());
                g.fillRect(x, y, w, h);
            }
            
            ((Graphics2D) g).setColor(style.frameColor);
            ((Graphics2D) g).drawRoundRect(x, y, w - 1, h - 1, c, c);
            if (getModel().isPressed()) {                           
                g.setColor(style.selectColor);
                ((Graphics2D) g). fillRoundRect(x, y, w - 1, h - 1, c, c);
            } else if (!isEnabled()) {
            }

            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            Font font = new Font("Segoe UI Semibold", Font.PLAIN, style.fontSize);
            g.setColor(style.textColor);
            // Text is centred within the full component bounds.
            UIUtils.drawCenteredString(g, getText(), new Rectangle(0, 0, w, h), font);

        } finally {
            g.dispose();
        }
    }


}
