package net.java.dalvinix.communicator.plugin.desktoputil;

import javax.swing.JCheckBox;

/**
 * A check box that paints no background, with the program's scaled font.
 */
public class SIPCommCheckBox
    extends JCheckBox
{
    private static final long serialVersionUID = 0L;

    public SIPCommCheckBox()
    {
        this(null, false);
    }

    /**
     * @param text the text beside the box
     */
    public SIPCommCheckBox(String text)
    {
        this(text, false);
    }

    /**
     * @param text the text beside the box
     * @param selected whether the box starts ticked
     */
    public SIPCommCheckBox(String text, boolean selected)
    {
        super(text, selected);
        setOpaque(false);
        ScaleUtils.scaleFontAsDefault(this);
    }
}
