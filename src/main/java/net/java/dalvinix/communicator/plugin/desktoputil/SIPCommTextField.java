/*
 * Shows a hint in a settable colour, grey at first, while the field is empty, and passes text
 * changes and typed keys on to the code that uses it. The constructor scales the font, then adds a
 * document listener and a key listener. The document listener tells every TextFieldChangeListener
 * of each insertion and removal. The key listener hands each typed key to the one IKeyTypedHandler
 * set last. paintComponent draws the hint over the normal painting, and only while the field has
 * no text.
 */
package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.java.dalvinix.communicator.plugin.desktoputil.event.TextFieldChangeListener;

/**
 * A text field that shows a hint while it is empty, and tells listeners when
 * its text changes or a key is typed in it.
 */
public class SIPCommTextField
    extends JTextField
    implements ColoredDefaultText
{
    private static final long serialVersionUID = 0L;

    /**
     * Told of each key typed in the field.
     */
    public interface IKeyTypedHandler
    {
        void onKeyTyped(KeyEvent e);
    }

    private final String mDefaultText;

    /**
     * A copy-on-write list, so each notification loop runs over a snapshot even if a listener is
     * added meanwhile; adding the same listener twice makes it be told twice.
     */
    private final List<TextFieldChangeListener> mChangeListeners
        = new CopyOnWriteArrayList<>();

    private Color mDefaultTextColor = Color.GRAY;

    /**
     * Only one handler is kept: setting another replaces it, and null stops typed keys being
     * passed on.
     */
    private IKeyTypedHandler mKeyTypedHandler;

    /**
     * @param defaultText the hint shown while the field is empty
     */
    public SIPCommTextField(String defaultText)
    {
        mDefaultText = defaultText;
        ScaleUtils.scaleFontAsDefault(this);

        getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                for (TextFieldChangeListener l : mChangeListeners)
                {
                    l.textInserted();
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                for (TextFieldChangeListener l : mChangeListeners)
                {
                    l.textRemoved();
                }
            }

            // Attribute changes do not alter the text, so listeners are not told of them.
            @Override
            public void changedUpdate(DocumentEvent e)
            {
            }
        });

        addKeyListener(new KeyAdapter()
        {
            @Override
            public void keyTyped(KeyEvent e)
            {
                if (mKeyTypedHandler != null)
                {
                    mKeyTypedHandler.onKeyTyped(e);
                }
            }
        });
    }

    public void addTextChangeListener(TextFieldChangeListener listener)
    {
        mChangeListeners.add(listener);
    }

    public void setKeyTypedHandler(IKeyTypedHandler handler)
    {
        // Replaces any handler set earlier.
        mKeyTypedHandler = handler;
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
        // Repaints so that a hint already on screen takes the new colour at once.
        repaint();
    }

    /**
     * Paints the hint over the empty field.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // A null hint or any text in the field means nothing extra is drawn.
        if (mDefaultText != null && getText().isEmpty())
        {
            AntialiasingManager.activateAntialiasing(g);
            Insets insets = getInsets();
            g.setColor(mDefaultTextColor);
            g.setFont(getFont());
            // Drawn at the inner left edge, with the baseline one ascent below the top inset, so
            // the hint starts where typed text would.
            g.drawString(mDefaultText,
                         insets.left,
                         insets.top + g.getFontMetrics().getAscent());
        }
    }
}
