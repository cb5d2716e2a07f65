package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * The program's dialog. It closes when Escape is pressed, and unless told
 * otherwise it keeps its size and place across restarts.
 */
public class SIPCommDialog
    extends JDialog
{
    private static final long serialVersionUID = 0L;

    /**
     * Whether the size and place of this dialog are kept in the configuration.
     */
    private final boolean mIsSaveSizeAndLocation;

    /**
     * Whether the stored size and place have been given to this dialog.
     */
    private boolean mSizeAndLocationSet;

    /**
     * A dialog with no owner that keeps its size and place.
     */
    public SIPCommDialog()
    {
        this(true);
    }

    /**
     * A dialog with no owner.
     *
     * @param isSaveSizeAndLocation whether the size and place of this dialog
     * are kept across restarts
     */
    public SIPCommDialog(boolean isSaveSizeAndLocation)
    {
        this((Window) null, isSaveSizeAndLocation);
    }

    /**
     * A dialog owned by the given dialog that keeps its size and place.
     */
    public SIPCommDialog(Dialog owner)
    {
        this(owner, true);
    }

    /**
     * A dialog owned by the given frame that keeps its size and place.
     */
    public SIPCommDialog(Frame owner)
    {
        this(owner, true);
    }

    /**
     * A dialog owned by the given window that keeps its size and place.
     */
    public SIPCommDialog(Window owner)
    {
        this(owner, true);
    }

    /**
     * @param owner the dialog that owns this one
     * @param isSaveSizeAndLocation whether the size and place of this dialog
     * are kept across restarts
     */
    public SIPCommDialog(Dialog owner, boolean isSaveSizeAndLocation)
    {
        this((Window) owner, isSaveSizeAndLocation);
    }

    /**
     * @param owner the frame that owns this dialog
     * @param isSaveSizeAndLocation whether the size and place of this dialog
     * are kept across restarts
     */
    public SIPCommDialog(Frame owner, boolean isSaveSizeAndLocation)
    {
        this((Window) owner, isSaveSizeAndLocation);
    }

    /**
     * @param owner the window that owns this dialog
     * @param isSaveSizeAndLocation whether the size and place of this dialog
     * are kept across restarts
     */
    public SIPCommDialog(Window owner, boolean isSaveSizeAndLocation)
    {
        super(owner);
        mIsSaveSizeAndLocation = isSaveSizeAndLocation;

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                close(false);
            }
        });

        JRootPane rootPane = getRootPane();
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                 SIPCommFrame.ESCAPE_ACTION);
        rootPane.getActionMap().put(SIPCommFrame.ESCAPE_ACTION, new AbstractAction()
        {
            private static final long serialVersionUID = 0L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        });

        if (mIsSaveSizeAndLocation)
        {
            addComponentListener(new ComponentAdapter()
            {
                @Override
                public void componentMoved(ComponentEvent e)
                {
                    saveSizeAndLocation();
                }

                @Override
                public void componentResized(ComponentEvent e)
                {
                    saveSizeAndLocation();
                }
            });
        }
    }

    /**
     * Called when the dialog is closed, by Escape or by the window's close
     * button. Disposes of the dialog; dialogs that do otherwise override it.
     *
     * @param isEscaped whether Escape closed the dialog
     */
    protected void close(boolean isEscaped)
    {
        dispose();
    }

    /**
     * Gives the dialog its stored size and place the first time it is shown,
     * or its preferred size when it has none.
     */
    @Override
    public void setVisible(boolean isVisible)
    {
        if (isVisible && mIsSaveSizeAndLocation && !mSizeAndLocationSet)
        {
            mSizeAndLocationSet = true;
            WindowUtils.loadSizeAndLocation(this);
        }
        // A dialog given no size (none stored, none set) gets its preferred one.
        if (isVisible && getWidth() == 0 && getHeight() == 0)
        {
            pack();
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(isVisible);
    }

    @Override
    public void dispose()
    {
        saveSizeAndLocation();
        super.dispose();
    }

    private void saveSizeAndLocation()
    {
        if (mIsSaveSizeAndLocation && mSizeAndLocationSet && isShowing())
        {
            WindowUtils.saveSizeAndLocation(this);
        }
    }
}
