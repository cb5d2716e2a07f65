package net.java.dalvinix.communicator.util.swing;

/**
 * The program's check box, under the name the util package's callers use.
 */
public class SIPCommCheckBox
    extends net.java.dalvinix.communicator.plugin.desktoputil.SIPCommCheckBox
{
    private static final long serialVersionUID = 0L;

    public SIPCommCheckBox()
    {
    }

    public SIPCommCheckBox(String text)
    {
        super(text);
    }

    public SIPCommCheckBox(String text, boolean selected)
    {
        super(text, selected);
    }
}
