/*
 * A borderless toggle button that carries a contact list filter and an offline-visibility flag,
 * and FilterTabs reads both when the button is clicked. Painting draws one of three shared
 * background images (selected, rollover or plain) and then lets the normal toggle-button painting
 * draw the text on top. The three images are static, so they are loaded once for the class and
 * shared by every instance. The plain image also sets the preferred size, so each button matches
 * its artwork.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec.filtertabs;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import net.java.dalvinix.communicator.impl.gui.main.contactlist.ContactListFilter;
import net.java.dalvinix.communicator.impl.gui.utils.Constants;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.util.swing.AntialiasingManager;

public class FilterButton extends JToggleButton
{
    
    /**
     * FilterTabs.actionPerformed passes this filter to TreeContactList.applyFilter when the button
     * fires.
     */
    public ContactListFilter filter;
    
    /**
     * Each click copies this flag into myNetFilter's show-offline setting. Nothing in this class
     * changes it from true.
     */
    public boolean showOffline = true;

    private static Image btn_chiaro = ImageLoader.getImage(ImageLoader.FILTRO_BTN_CHIARO);
    private static Image btn_scuro = ImageLoader.getImage(ImageLoader.FILTRO_BTN_SCURO);
    
    private static Image btn_over = ImageLoader.getImage(ImageLoader.FILTRO_BTN_OVER);
    
    /**
     * Initializes a newly created <tt>FilterButton</tt> with the specified
     * text and filter.
     *
     * @param txt the text of the button
     * @param f the filter applied when the button is clicked
     */
    public FilterButton(String txt, ContactListFilter f)
    {
        super(txt);
        
        setFont(Constants.FONT.deriveFont(11f));
        
        this.filter = f;
        setBorder(null);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setRolloverIcon(new ImageIcon(btn_over));
        
        // The size comes from the plain image, so the background drawn at 0,0 covers the button
        // exactly.
        setPreferredSize(new Dimension(btn_chiaro.getWidth(null),btn_chiaro.getHeight(null)));
        
    }
    
    /*
     * (non-Javadoc)
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    protected void paintComponent(Graphics g)
    {
        // Painting happens on a copy of the Graphics, so the antialiasing hints set below do not
        // reach the caller's context. The finally block disposes the copy even when painting
        // throws.
        g = g.create();
        try
        {
            internalPaintComponent(g);
        }
        finally
        {
            g.dispose();
        }
    }
    
    private void internalPaintComponent(Graphics g)
    {
        AntialiasingManager.activateAntialiasing(g);
        
        Image i ;
        
        // Selection is checked before rollover, so a selected button keeps the dark image while
        // the mouse is over it.
        if ( isSelected() )
            i = btn_scuro;
        else if (getModel().isRollover())
            i = btn_over;
        else
            i = btn_chiaro;

        g.drawImage(i, 0, 0, null);
        
        // Opacity is cleared around super.paintComponent so the UI delegate does not fill the
        // background over the image just drawn. It is set back to opaque afterwards.
        setOpaque(false);
        super.paintComponent(g);
        setOpaque(true);
    }
    
}
