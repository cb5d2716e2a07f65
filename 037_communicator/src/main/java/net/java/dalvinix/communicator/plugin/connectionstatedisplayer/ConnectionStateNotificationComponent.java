/*
 * Builds the main-window banner that shows connection warnings: a panel holding a read-only text
 * area, created lazily on the first getComponent call. Before that call, the setters store
 * visibility, text and click listener in fields, and getComponent applies them when it builds the
 * widgets; after it, they act on the widgets directly. setError switches the colours and cursor
 * between a red error style and a plainer warning style. All state changes are synchronized, so a
 * setter cannot race the lazy build.
 */
package net.java.dalvinix.communicator.plugin.connectionstatedisplayer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.java.dalvinix.communicator.service.gui.AbstractPluginComponent;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * The panel where the warning will be displayed.
 *
 */
public class ConnectionStateNotificationComponent
        extends AbstractPluginComponent
{
    private static final ResourceManagementService sRes = UtilActivator.getResources();
    private static final Color ERROR_BORDER_COLOR = new Color(0xEBAEAE);
    private static final Color ERROR_BG_COLOR = new Color(0xD65C5C);
    private static final Color ERROR_FG_COLOR = Color.WHITE;
    private static final Color WARN_BORDER_COLOR = new Color(0x505050);
    /**
     * The warning background comes from a theme colour resource and is read once, when the class
     * loads.
     */
    private static final Color WARN_BG_COLOR = new Color(sRes.getColor("service.gui.CONTACT_STATUS_BAR_BACKGROUND"));
    private static final Color WARN_FG_COLOR = new Color(0xD10000);

    private MouseListener mMouseListener;
    private JTextArea mTextArea;
    private String mText;
    private JPanel mComponent;
    /**
     * Holds the requested visibility only until the panel exists; after that, setVisible goes
     * straight to the panel.
     */
    private boolean mComponentVisible = false;
    private boolean mIsError = false;

    /**
     * The constructor for {@link ConnectionStateNotificationComponent}.
     */
    protected ConnectionStateNotificationComponent()
    {
        super(Container.CONTAINER_MAIN_WINDOW);
    }

    @Override
    public String getName()
    {
        return getClass().getName();
    }

    @Override
    public synchronized JPanel getComponent()
    {
        // Only the first call builds the widgets; every later call returns the same panel.
        if (mComponent == null) {
            mTextArea = new JTextArea();
            mTextArea.setOpaque(false);
            mTextArea.setEditable(false);
            setMouse();

            mComponent = new JPanel();
            mComponent.add(mTextArea);
            setColors();
            mComponent.setVisible(mComponentVisible);

            // mMouseListener is set only if setClickListener ran before the build; later listeners
            // are attached directly and not kept.
            if (mMouseListener != null) {
                mTextArea.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                mTextArea.addMouseListener(mMouseListener);
            }

            if (mText != null) {
                mTextArea.setText(mText);
            }
        }

        return mComponent;
    }

    private void setColors()
    {
        if (mTextArea != null) {
            mTextArea.setForeground(mIsError ? ERROR_FG_COLOR : WARN_FG_COLOR);
            mTextArea.setBorder(BorderFactory.createEmptyBorder());
        }

        if (mComponent != null) {
            mComponent.setBackground(mIsError ? ERROR_BG_COLOR : WARN_BG_COLOR);
            Color c = mIsError ? ERROR_BORDER_COLOR : WARN_BORDER_COLOR;
            // Matte insets of (1, 0, 0, 0) draw a single one-pixel line along the top edge only.
            mComponent.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, c));
        }
    }

    /**
     * Set whether or not the component should show at all.
     *
     * @param visible whether or not the component should show
     */
    public synchronized void setVisible(boolean visible)
    {
        if (mComponent != null) {
            mComponent.setVisible(visible);
        }
        else {
            mComponentVisible = visible;
        }
    }

    /**
     * Add a click listener for when the text area is clicked.
     *
     * @param listener the listener
     */
    public synchronized void setClickListener(MouseListener listener)
    {
        if (mTextArea != null) {
            mTextArea.addMouseListener(listener);
        }
        else {
            mMouseListener = listener;
        }
    }

    /**
     * Updates the text message for the display.
     *
     * @param text the string to display
     */
    public synchronized void setText(String text)
    {
        if (mTextArea != null) {
            mTextArea.setText(text);
        }
        else {
            mText = text;
        }
    }

    public synchronized void setError(boolean isError)
    {
            // The flag is always stored, so getComponent applies the right colours even if this
            // runs before the build.
            mIsError = isError;
            setColors();
            setMouse();
    }

    private synchronized void setMouse()
    {
        if (mTextArea != null) {
            // The hand cursor appears only in the error state, which marks the banner as something
            // the user can click.
            int cursorType = mIsError ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR;
            mTextArea.setCursor(Cursor.getPredefinedCursor(cursorType));
        }
    }
}
