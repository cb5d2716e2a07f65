package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Window;

/**
 * A dialog that tells the user something succeeded: as an error dialog, with
 * the success icon.
 */
public class SuccessDialog
    extends LegacyErrorDialog
{
    private static final long serialVersionUID = 0L;

    /**
     * @param owner the window that owns the dialog, or null
     * @param title the title of the dialog
     * @param message the text of the dialog
     */
    public SuccessDialog(Window owner, String title, String message)
    {
        super(owner, title, message);
        setImage("service.gui.icons.SUCCESS_ICON");
    }
}
