/*
 * Styled drop-down: a panel wrapping a JComboBox whose face, arrow button, popup border and list
 * cells are all drawn from one Style object. Items are String values added through addItem or the
 * exposed model. When the combo box fires an action event for a String item, the text is stored in
 * selectedText, the face paints it, and the optional select listener is told. The Style is kept by
 * reference, so later changes to its colours and fonts reach later paints, but not the sizes and
 * border set during construction.
 */
package net.java.dalvinix.communicator.impl.gui.voipwidgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.service.resources.ImageID;

public class ComboBox extends JPanel
{

	/**
	 * Receives the text of each String item the combo box reports as selected.
	 */
	public static interface IComboSelectedListener
    {
        public void onSelected(String item);
    }
	
    /**
     * Default maximum width and height in pixels. The height also becomes the combo box's minimum
     * height.
     */
    private final static int MAX_HEIGHT = 47;
    private final static int MAX_WIDTH = 310;
    
    public static class Style
    {
    	public ImageID dropDownArrowImage = ImageLoader.COMBOBOX_DROP_DOWN_ARROW;
    	public Color backgroundColor = UIUtils.VIP_VOIP_FOREGROUND_COLOR;
    	public Color frameColor = UIUtils.FIELD_FRAME_COLOR;
    	public Color textColor = UIUtils.TITLE_GRAPHICS_COLOR;
    	public Font font = new Font("Segoe UI Semibold", Font.PLAIN, 26);
    	/**
    	 * This is the x offset where the face's text area starts.
    	 */
    	public int textAlignment = 15;
    	public int width = MAX_WIDTH;
    	public int height = MAX_HEIGHT;
    	public Color listSelectedColor = UIUtils.ITEM_SELECTED_COLOR;
    	public Color listBackgroundColor = UIUtils.VIP_VOIP_FOREGROUND_COLOR;
    	public Color listTextColor = UIUtils.TITLE_GRAPHICS_COLOR;
    	public Font listFont = new Font("Segoe UI Semibold", Font.PLAIN, 16);
    }
	
    /**
     * Returns a fresh Style each time, since instances are mutable and each ComboBox keeps a
     * reference to the one it is given.
     */
    public static Style DEFAULT_STYLE()
    {
    	return new Style();
    }
	
    /**
     * Last String item reported by the combo box's action events. It is null until the first one,
     * and it is the text the face paints.
     */
    private String selectedText;	
    public String getSelectedText()
    {
    	return selectedText;
    }
    
    private final ImageIcon icon;
    private final DefaultComboBoxModel model;
    private final CustomComboBox combobox;
    private final Style style;
    
    private IComboSelectedListener selectListener = null;
    
    /**
     * Combo box that paints a filled background and selectedText over the default face, so the
     * cell renderer only shows up in the popup list.
     */
    private class CustomComboBox extends JComboBox
    {
    	public CustomComboBox()
    	{
    		super();
    		// Reads style, so the outer constructor must assign style before creating this object.
    		setBorder(new UIUtils.RoundBorder(style.frameColor));
    	}
    	
    	@Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            
            int w = getWidth();
            int h = getHeight();

            g.setColor(style.backgroundColor);
            g.fillRect(0, 0, w, h);
            Graphics2D g2d = (Graphics2D) g;
             g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            Font font = style.font;
             g.setColor(style.textColor);
            // The text area starts at x = style.textAlignment (15 pixels by default) and spans the
            // full height, so the text is centred vertically.
            UIUtils.drawCenteredVerticallyString(g, selectedText, new Rectangle(style.textAlignment, 0, w, h), font);
        }
    }
    
    public ComboBox()
    {
    	this(DEFAULT_STYLE());
    }
    
    public ComboBox(Style style)
    {
        super(new BorderLayout());
        this.style = style;
        // The style's width and height cap both the panel and the combo box. The combo box may
        // shrink to 10 pixels wide but not below the style height.
        setMaximumSize(new Dimension(this.style.width, this.style.height));
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setAlignmentY(Component.TOP_ALIGNMENT);
        
        setBackground(this.style.backgroundColor);
        
        // Loaded before setUI installs the arrow button, because the button's painting reads icon.
        icon = new ImageIcon(ImageLoader.getImage(this.style.dropDownArrowImage).resolve());
        
        model = new DefaultComboBoxModel();
        
        combobox = new CustomComboBox();
        combobox.setModel(model);
        
        combobox.setAlignmentX(Component.LEFT_ALIGNMENT);
        combobox.setAlignmentY(Component.TOP_ALIGNMENT);
        combobox.setMaximumSize(new Dimension(this.style.width, this.style.height));
        combobox.setMinimumSize(new Dimension(10, this.style.height));
                
        add(combobox, BorderLayout.CENTER);
        
        // change combobox arrow button       
        combobox.setUI(new BasicComboBoxUI()
        {
            // The arrow button fills with the style background and centres the drop-down icon. For
            // example, a 47x47 button with a 12x8 icon draws it at (17, 19).
            @Override
            protected JButton createArrowButton()
            {
                JButton button = new JButton()
                {
                    @Override
                    public void paintComponent(Graphics g)
                    {
                        super.paintComponent(g);
                        
                        int w = getWidth();
                        int h = getHeight();

                        g.setColor(style.backgroundColor);
                        g.fillRect(0, 0, w, h);
                        icon.paintIcon(this, g, (w - icon.getIconWidth()) / 2, (h - icon.getIconHeight()) / 2);
                    }
                };
                return button;
            }
            
            @Override
            protected ComboPopup createPopup()
            {
            	// comboBox here is BasicComboBoxUI's field for the combo box the UI is installed
            	// on, which is combobox.
            	BasicComboPopup popup = new BasicComboPopup(comboBox);
            	popup.setBorder(new LineBorder(style.frameColor));
            	return popup;
            }
                        
        });
        
        // change list
        combobox.setRenderer(new DefaultListCellRenderer()
        {
            // Each cell gets the style's list font and text colour and 13 pixels of padding. The
            // list's own background and selection colours are also set here, because the renderer
            // is where this code reaches the popup list.
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                
                setFont(style.listFont);
                setForeground(style.listTextColor);
                setBorder(BorderFactory.createEmptyBorder(13, 13, 13, 13));
                list.setBackground(style.listBackgroundColor);
                list.setSelectionBackground(style.listSelectedColor);
                
                return this;
            }
        });
        
        combobox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event)
            {
                JComboBox comboBox = (JComboBox)event.getSource();
                Object item = comboBox.getSelectedItem();
                // Only items whose class is exactly String update selectedText and notify the
                // listener. Null and other items leave the previous text in place.
                if(item != null && item.getClass().equals(String.class))
                {
                    selectedText = (String)item;
                    if(selectListener != null)
                    {
                        selectListener.onSelected(selectedText);
                    }
                }
            }
        });
    }
    
    /**
     * Exposes the live model, so items added or removed through it appear in the combo box just
     * like those added with addItem.
     */
    public DefaultComboBoxModel getModel()
    {
        return model;
    }
    
    public void addItem(String item)
    {
        model.addElement(item);
    }
    
    /**
     * Replaces any earlier listener. Passing null stops notifications.
     */
    public void setSelectListener(IComboSelectedListener selectListener)
    {
        this.selectListener = selectListener;
    }
}
