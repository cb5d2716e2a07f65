package net.java.dalvinix.communicator.plugin.desktoputil;

import javax.swing.JEditorPane;

/**
 * A read-only pane that shows HTML in the program's default font.
 */
public class StyledHTMLEditorPane
    extends JEditorPane
{
    private static final long serialVersionUID = 0L;

    public StyledHTMLEditorPane()
    {
        setContentType("text/html");
        setEditable(false);
        setOpaque(false);
        putClientProperty(HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        ScaleUtils.scaleFontAsDefault(this);
    }
}
