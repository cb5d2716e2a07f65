package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * The program's frame. It closes when Escape is pressed, and unless told
 * otherwise it keeps its size and place across restarts.
 */
public class SIPCommFrame
    extends JFrame
{
    private static final long serialVersionUID = 0L;

    /**
     * The name of the action that Escape starts.
     */
    static final String ESCAPE_ACTION = "escape";

    /**
     * Whether the size and place of this frame are kept in the configuration.
     */
    private final boolean mIsSaveSizeAndLocation;

    /**
     * Whether the stored size and place have been given to this frame.
     */
    private boolean mSizeAndLocationSet;

    /**
     * A frame that keeps its size and place.
     */
    public SIPCommFrame()
    {
        this(true);
    }

    /**
     * @param isSaveSizeAndLocation whether the size and place of this frame
     * are kept across restarts
     */
    public SIPCommFrame(boolean isSaveSizeAndLocation)
    {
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
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), ESCAPE_ACTION);
        rootPane.getActionMap().put(ESCAPE_ACTION, new AbstractAction()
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
     * Called when the frame is closed, by Escape or by the window's close
     * button. Disposes of the frame; frames that do otherwise override it.
     *
     * @param isEscaped whether Escape closed the frame
     */
    protected void close(boolean isEscaped)
    {
        dispose();
    }

    /**
     * Gives the frame its stored size and place the first time it is shown.
     */
    @Override
    public void setVisible(boolean isVisible)
    {
        if (isVisible && mIsSaveSizeAndLocation && !mSizeAndLocationSet)
        {
            mSizeAndLocationSet = true;
            WindowUtils.loadSizeAndLocation(this);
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
