/*
 * Exposes the desktoputil dialog to the util package's callers under this name; each constructor
 * only forwards its arguments to the matching superclass constructor, so all behaviour, including
 * what isSaveSizeAndLocation controls, comes from that superclass.
 */
package net.java.dalvinix.communicator.util.swing;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * The program's dialog, under the name the util package's callers use.
 */
public class SIPCommDialog
    extends net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog
{
    private static final long serialVersionUID = 0L;

    public SIPCommDialog()
    {
    }

    public SIPCommDialog(boolean isSaveSizeAndLocation)
    {
        super(isSaveSizeAndLocation);
    }

    public SIPCommDialog(Dialog owner)
    {
        super(owner);
    }

    public SIPCommDialog(Frame owner)
    {
        super(owner);
    }

    public SIPCommDialog(Dialog owner, boolean isSaveSizeAndLocation)
    {
        super(owner, isSaveSizeAndLocation);
    }

    public SIPCommDialog(Frame owner, boolean isSaveSizeAndLocation)
    {
        super(owner, isSaveSizeAndLocation);
    }
}
