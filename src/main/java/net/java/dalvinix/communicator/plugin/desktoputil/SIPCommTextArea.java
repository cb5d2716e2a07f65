package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextArea;

/**
 * A text area that shows a hint while it is empty.
 */
public class SIPCommTextArea
    extends JTextArea
    implements ColoredDefaultText
{
    private static final long serialVersionUID = 0L;

    private final String mDefaultText;

    private Color mDefaultTextColor = Color.GRAY;

    /**
     * @param defaultText the hint shown while the area is empty
     * @param rows the number of rows
     * @param columns the number of columns
     */
    public SIPCommTextArea(String defaultText, int rows, int columns)
    {
        super(rows, columns);
        mDefaultText = defaultText;
        setLineWrap(true);
        setWrapStyleWord(true);
        ScaleUtils.scaleFontAsDefault(this);
    }

    @Override
    public void setForegroundColor(Color c)
    {
        setForeground(c);
    }

    @Override
    public void setDefaultTextColor(Color c)
    {
        mDefaultTextColor = c;
        repaint();
    }

    /**
     * Paints the hint over the empty area.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (mDefaultText != null && getText().isEmpty())
        {
            AntialiasingManager.activateAntialiasing(g);
            Insets insets = getInsets();
            g.setColor(mDefaultTextColor);
            g.setFont(getFont());
            g.drawString(mDefaultText,
                         insets.left,
                         insets.top + g.getFontMetrics().getAscent());
        }
    }
}
