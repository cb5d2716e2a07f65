package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JLayeredPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * A text field drawn on an image that stretches to its size. It can show a
 * placeholder while empty and limit the length of its text; components can be
 * laid over it.
 */
public class SIPCommSnakeTextEntry
    extends JLayeredPane
{
    private static final long serialVersionUID = 0L;

    private final BufferedImageFuture mBackground;

    private final JTextField mField;

    private String mPlaceholder;

    private int mLimit = -1;

    /**
     * @param text the text the field starts with
     * @param size the size of the field
     * @param imageRes the key of the field's background image
     */
    public SIPCommSnakeTextEntry(String text, Dimension size, String imageRes)
    {
        mBackground = DesktopUtilActivator.getImage(imageRes);
        // Every layer (the field, and what is laid over it) fills the whole
        // entry; an Integer constraint is the layer a component goes in.
        setLayout(new LayoutManager()
        {
            @Override
            public void addLayoutComponent(String name, Component comp)
            {
            }

            @Override
            public void removeLayoutComponent(Component comp)
            {
            }

            @Override
            public Dimension preferredLayoutSize(Container parent)
            {
                return mField.getPreferredSize();
            }

            @Override
            public Dimension minimumLayoutSize(Container parent)
            {
                return mField.getMinimumSize();
            }

            @Override
            public void layoutContainer(Container parent)
            {
                for (Component component : parent.getComponents())
                {
                    component.setBounds(0, 0, parent.getWidth(), parent.getHeight());
                }
            }
        });

        mField = new JTextField(new PlainDocument()
        {
            private static final long serialVersionUID = 0L;

            @Override
            public void insertString(int offset, String str, AttributeSet a)
                throws BadLocationException
            {
                if (str != null && mLimit >= 0 && getLength() + str.length() > mLimit)
                {
                    str = str.substring(0, Math.max(0, mLimit - getLength()));
                }
                super.insertString(offset, str, a);
            }
        }, text, 0)
        {
            private static final long serialVersionUID = 0L;

            @Override
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                if (mPlaceholder != null && getText().isEmpty())
                {
                    AntialiasingManager.activateAntialiasing(g);
                    Insets insets = getInsets();
                    g.setColor(getDisabledTextColor());
                    g.drawString(mPlaceholder,
                                 insets.left,
                                 insets.top + g.getFontMetrics().getAscent());
                }
            }
        };
        mField.setOpaque(false);
        mField.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        ScaleUtils.scaleFontAsDefault(mField);
        add(mField, BorderLayout.CENTER, 0);

        setPreferredSize(size);
    }

    /**
     * Draws the background image under the field.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        BufferedImage background = mBackground == null ? null : mBackground.resolve();
        if (background != null)
        {
            g.drawImage(background, 0, 0, getWidth(), getHeight(), null);
        }
        super.paintComponent(g);
    }

    public String getText()
    {
        return mField.getText();
    }

    public void setText(String text)
    {
        mField.setText(text);
    }

    public void addActionListener(ActionListener listener)
    {
        mField.addActionListener(listener);
    }

    public void addDocumentListener(DocumentListener listener)
    {
        mField.getDocument().addDocumentListener(listener);
    }

    /**
     * @param placeholder the text shown while the field is empty
     */
    public void setPlaceholder(String placeholder)
    {
        mPlaceholder = placeholder;
        mField.repaint();
    }

    /**
     * @param limit the most characters the field takes
     */
    public void setLimit(int limit)
    {
        mLimit = limit;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        mField.setEnabled(enabled);
    }
}
