package net.java.dalvinix.communicator.plugin.provisioning;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;

/**
 * A text field that shows a grey hint while it is empty.
 */
public class PlaceholderTextField
    extends JTextField
{
    private static final long serialVersionUID = 0L;

    /**
     * The hint shown while the field is empty, or null for none.
     */
    private String placeholder;

    /**
     * Sets the hint shown while the field is empty.
     *
     * @param placeholder the hint, or null for none
     */
    public void setPlaceholder(String placeholder)
    {
        this.placeholder = placeholder;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (placeholder != null && getDocument().getLength() == 0)
        {
            Insets insets = getInsets();
            g.setColor(getDisabledTextColor());
            g.drawString(placeholder,
                         insets.left,
                         insets.top + g.getFontMetrics().getAscent());
        }
    }
}
