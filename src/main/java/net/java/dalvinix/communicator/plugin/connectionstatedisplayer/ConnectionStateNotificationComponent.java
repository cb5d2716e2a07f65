/*
 * Shows a main-window banner: a read-only text area on a coloured panel, with colours and cursor
 * taken from a severity Level. The setters may be called before the Swing panel exists. In that
 * case they store visibility, text and click listener in fields, and getComponent applies them
 * once when it first builds the panel. After that, the setters act on the live widgets directly.
 * getComponent and every setter synchronize on the instance, so the stored fields and the widgets
 * are never changed at the same time.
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

public class ConnectionStateNotificationComponent extends AbstractPluginComponent
{
    private static final ResourceManagementService sRes = UtilActivator.getResources();

    private static final Color ERROR_BORDER_COLOR = new Color(0xebaaae);
    private static final Color ERROR_BG_COLOR = new Color(0xd65c5c);
    private static final Color ERROR_FG_COLOR = Color.WHITE;
    private static final Color WARN_BORDER_COLOR = new Color(0x505050);
    /**
     * Unlike the fixed colours, this one is read from the resource service when the class loads.
     */
    private static final Color WARN_BG_COLOR =
            new Color(sRes.getColor("service.gui.CONTACT_STATUS_BAR_BACKGROUND"));
    private static final Color WARN_FG_COLOR = new Color(0xd10000);
    private static final Color LOCATION_BORDER_COLOR = Color.BLACK;
    private static final Color LOCATION_BG_COLOR = Color.WHITE;
    private static final Color LOCATION_FG_COLOR = Color.BLACK;

    /**
     * Each level carries the text, background and border colours that setColors applies. setMouse
     * gives warn a default cursor and the other two levels a hand cursor.
     */
    enum Level
    {
        location(LOCATION_FG_COLOR, LOCATION_BG_COLOR, LOCATION_BORDER_COLOR),
        warn(WARN_FG_COLOR, WARN_BG_COLOR, WARN_BORDER_COLOR),
        error(ERROR_FG_COLOR, ERROR_BG_COLOR, ERROR_BORDER_COLOR);

        private final Color fg;
        private final Color bg;
        private final Color border;

        Level(Color fg, Color bg, Color border)
        {
            this.fg = fg;
            this.bg = bg;
            this.border = border;
        }
    }

    private JPanel mComponent;
    /**
     * This is the visibility wanted before the panel exists. It is false by default, so the banner
     * starts hidden.
     */
    private boolean mComponentVisible = false;
    private MouseListener mMouseListener;
    private String mText;
    /**
     * The level starts at location, so a panel built before any setLevel call uses the location
     * colours.
     */
    private Level mLevel = Level.location;
    private JTextArea mTextArea;

    protected ConnectionStateNotificationComponent()
    {
        // The banner is placed in the main window container.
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
        // The panel is built once, on first request, and the stored level, visibility, listener and
        // text are applied here.
        if (mComponent == null)
        {
            // The text area is not opaque, so that the background panel shows through.
            mTextArea = new JTextArea();
            mTextArea.setOpaque(false);
            mTextArea.setEditable(false);

            setMouse();

            mComponent = new JPanel();
            mComponent.add(mTextArea);
            setColors();
            mComponent.setVisible(mComponentVisible);

            // A stored listener gets a hand cursor here, which replaces the cursor setMouse just
            // chose. So a warn level set before the panel was built still shows a hand.
            if (mMouseListener != null)
            {
                mTextArea.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                mTextArea.addMouseListener(mMouseListener);
            }
            if (mText != null)
            {
                mTextArea.setText(mText);
            }
        }
        return mComponent;
    }

    /**
     * The null checks let setLevel run before the panel is built; getComponent calls this again to
     * apply the colours then. The border is a one-pixel line on the top edge only.
     */
    private void setColors()
    {
        if (mTextArea != null)
        {
            mTextArea.setForeground(mLevel.fg);
            mTextArea.setBorder(BorderFactory.createEmptyBorder());
        }
        if (mComponent != null)
        {
            mComponent.setBackground(mLevel.bg);
            mComponent.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, mLevel.border));
        }
    }

    /**
     * Once the panel exists, the field is no longer updated, so it only affects the first build.
     */
    public synchronized void setVisible(boolean v)
    {
        if (mComponent != null)
        {
            mComponent.setVisible(v);
        }
        else
        {
            // Remember the setting for when the JPanel is created.
            mComponentVisible = v;
        }
    }

    /**
     * Before creation, the field is overwritten, so only the last listener is kept. After
     * creation, each listener is added directly without changing the cursor.
     */
    public synchronized void setClickListener(MouseListener listener)
    {
        if (mTextArea != null)
        {
            mTextArea.addMouseListener(listener);
        }
        else
        {
            // Save the listener to be added when the JPanel is created.
            mMouseListener = listener;
        }
    }

    /**
     * Before creation, only the last text set is shown when the panel is built.
     */
    public synchronized void setText(String text)
    {
        if (mTextArea != null)
        {
            mTextArea.setText(text);
        }
        else
        {
            // Save the text to be added when the JPanel is created.
            mText = text;
        }
    }

    /**
     * Both helpers allow for a missing panel, so the level can be set at any time.
     */
    public synchronized void setLevel(Level level)
    {
        mLevel = level;
        setColors();
        setMouse();
    }

    private synchronized void setMouse()
    {
        if (mTextArea != null)
        {
            // If the message is a warning ("do not disturb" or "forward always"), use the default mouse icon.
            int cursorType = (mLevel == Level.warn ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR);
            mTextArea.setCursor(Cursor.getPredefinedCursor(cursorType));
        }
    }
}
