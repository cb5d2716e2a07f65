/*
 * Builds an undecorated frame whose look and outline come from a background image: the base panel
 * paints the image, and the image's non-transparent pixels become the window shape. The
 * constructor loads the image and installs the base panel as the content pane, with a transparent
 * content panel at its center. It then attaches a drag listener so the frame can be moved by its
 * body, and applies the shape. Subclasses may add a title bar on any edge; building it also
 * creates the minimize and close buttons, which fall back to small drawn icons when no image
 * loads. The width and height fields feed the frame size, the preferred size and the title-bar
 * layout.
 */
package net.java.dalvinix.communicator.util.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.util.Logger;

/**
 * Undecorated frame whose background and shape are taken from an image.
 * 
 */
public class ImageFrame
    extends SIPCommFrame
{

    /**
     * Logger.
     */
    private static final Logger logger = Logger.getLogger(ImageFrame.class);

    private static final long serialVersionUID = 1L;

    /**
     * Lower bound for each side: a 40x200 image gives a 64x200 frame, and with no image the frame
     * is 64x64.
     */
    private static final int DEFAULT_SIZE = 64;

    /**
     * Outline built from the image's visible pixels; stays null when no image is given or loading
     * fails.
     */
    private Shape shape = null;

    private Image image = null;

    private int width = DEFAULT_SIZE;

    private int height = DEFAULT_SIZE;

    private JPanel basePanel;

    /**
     * Sits at the center of the base panel, so it stays inside any title bar added later on an
     * edge.
     */
    private JPanel contentPanel = new TransparentPanel();

    private JButton closeButton;

    private JButton minimizeButton;

    public ImageFrame(URL bgImgURL)
    {
        super(false);

        getRootPane().setDoubleBuffered(true);
        ((JComponent) getContentPane()).setDoubleBuffered(true);
        setUndecorated(true);
        setResizable(false);
        // Must run before addMouseEvent, because the drag listener goes on the current content
        // pane, which becomes the base panel only here.
        setBodyImage(bgImgURL);
        addMouseEvent();
        // Uses the shape computed while loading the image, so this call has to come after
        // setBodyImage.
        setShape(shape);
    }

    private void setBodyImage(URL imageURL)
    {
        if (imageURL != null)
        {

            try
            {
                image = SIPCommFrame.get_imgdata(imageURL);

                basePanel = new TransparentPanel(new BorderLayout())
                {
                    @Override
                    public final void paintComponent(Graphics g)
                    {
                        // Only the image is drawn, at its natural size from the top-left corner;
                        // the panel's own background is never filled, so transparent parts of the
                        // image stay see-through.
                        g.drawImage(image, 0, 0, this);
                    }
                };

                shape = getImageShape(new ImageIcon(image));

                // Image dimensions are read with the frame as observer, and each side is raised to
                // at least DEFAULT_SIZE.
                width = Math.max(image.getWidth(this), DEFAULT_SIZE);
                height = Math.max(image.getHeight(this), DEFAULT_SIZE);
            }
            catch (Exception ex)
            {
                // On any failure the frame gets a plain transparent panel, and the logged message
                // keeps the failing URL.
                logger.error("Failed to load background image " + imageURL + ": " + ex);
                basePanel = new TransparentPanel(new BorderLayout());
            }
        }
        else
        {
            basePanel = new TransparentPanel(new BorderLayout());
        }

        basePanel.add(contentPanel, BorderLayout.CENTER);
        setContentPane(basePanel);
        // Sizes the frame from the width and height worked out above, or from the defaults when no
        // image loaded.
        setSize(width, height);
    }

    /**
     * Sets the visibility state of this ImageFrame. This method overrides the
     * default setVisible method of the Window class in order to activate the
     * frame if it is set to be visible.
     */
    @Override
    public void setVisible(boolean isVisible)
    {
        super.setVisible(isVisible);
        if (isVisible)
        {
            // Force bring the frame on top of other windows.
            setAlwaysOnTop(true);
            setAlwaysOnTop(false);
        }
    }

    @Override
    public Dimension getPreferredSize()
    {
        // Reports the image-based size rather than a layout-computed one.
        return new Dimension(width, height);
    }

    protected JPanel getBasePanel()
    {
        return basePanel;
    }

    private void addMouseEvent()
    {
        DragWindowListener dwl = new DragWindowListener();
        getContentPane().addMouseListener(dwl);
        getContentPane().addMouseMotionListener(dwl);
    }

    /**
     * Mouse listener for dragging the window.
     * 
     */
    private class DragWindowListener
        extends MouseAdapter
    {
        /**
         * The press event; its point is the grab offset inside the component for the whole drag.
         */
        private MouseEvent start;

        private Point loc;

        private Window window;

        @Override
        public void mousePressed(MouseEvent me)
        {
            start = me;
        }

        @Override
        public void mouseDragged(MouseEvent me)
        {
            if (window == null)
            {
                window = SwingUtilities.windowForComponent(me.getComponent());
            }

            // The Point object is reused on each drag event to avoid allocating a new one.
            loc = window.getLocation(loc);
            // The new position keeps the grab point under the cursor: with the window at (100,50),
            // a press at (10,10) and a drag to (15,12), the window moves to (105,52).
            int x = loc.x - start.getX() + me.getX();
            int y = loc.y - start.getY() + me.getY();
            window.setLocation(x, y);
        }

        @Override
        public void mouseReleased(MouseEvent me)
        {
            // Forwards the release from the content pane to the mouse listeners registered on the
            // frame itself.
            for (MouseListener ml : getMouseListeners())
            {
                ml.mouseReleased(me);
            }
        }
    }

    /**
     * create shape from the non-transparent part of the image
     * 
     * @param icon
     *            the source image
     * @return the shape of the given image
     */
    public Shape getImageShape(ImageIcon icon)
    {
        GeneralPath shape = new GeneralPath();

        // The icon is painted into an ARGB buffer so each pixel's alpha can be read back.
        BufferedImage bi =
            new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                BufferedImage.TYPE_INT_ARGB);
        icon.paintIcon(null, bi.createGraphics(), 0, 0);
        ColorModel cm = bi.getColorModel();

        for (int y = 0; y < bi.getHeight(); y++)
        {
            for (int x = 0; x < bi.getWidth(); x++)
            {
                // Any pixel with non-zero alpha counts as part of the shape.
                if (cm.getAlpha(bi.getRGB(x, y)) > 0)
                {
                    int start = x;
                    int width = 0;

                    // Extends the run rightwards over consecutive visible pixels, counting its
                    // length; the post-increment also steps past the first transparent pixel that
                    // ends the run.
                    while (x < bi.getWidth()
                        && cm.getAlpha(bi.getRGB(x++, y)) > 0)
                    {
                        width++;
                    }

                    // Each run becomes a one-pixel-tall rectangle: visible pixels at x 2 to 4 on
                    // row 7 give Rectangle(2, 7, 3, 1).
                    shape.append(new Rectangle(start, y, width, 1), true);
                    // Undoes the extra step taken by the while loop; together with the for loop's
                    // increment this lands just after the transparent pixel, or at the row's end.
                    x--;
                }
            }
        }

        return shape;
    }

    private class TitleBar
        extends JPanel
    {
        BufferedImage bgImg = null;

        /**
         * Offset of the background image from the bar's left and top edges.
         */
        private final int marginL;

        private final int marginT;

        public TitleBar(URL imgUrl, URL mButtonImgUrl, URL cButtonImgUrl,
            URL mButtonImgUrl_focus, URL cButtonImgUrl_focus,
            int imgMarginL, int imgMarginT, int btnMarginR, int btnMarginT)
        {
            super(new BorderLayout());
            marginL = imgMarginL;
            marginT = imgMarginT;

            if (imgUrl != null)
                bgImg = SIPCommFrame.get_imgdata(imgUrl);

            // Without a background image the bar is left non-opaque, so the frame image shows
            // through it.
            if (bgImg == null)
                setOpaque(false);

            // These calls set the frame's minimize and close button fields, so each new title bar
            // replaces the previous buttons.
            createMinimizeButton(mButtonImgUrl, mButtonImgUrl_focus);
            createCloseButton(cButtonImgUrl, cButtonImgUrl_focus);
            setButtons(getMinimizeButton(), getCloseButton(), btnMarginT,
                btnMarginR);
        }

        private void setButtons(JButton mButton, JButton cButton, int marginT, int marginR)
        {
            JPanel buttons = new TransparentPanel();
            buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
            buttons.add(mButton);
            buttons.add(Box.createHorizontalStrut(1));
            buttons.add(cButton);
            // The strut after the close button sets the right margin; a one-pixel strut separates
            // the two buttons.
            buttons.add(Box.createHorizontalStrut(marginR));

            JPanel rightTopPanel = new TransparentPanel();
            rightTopPanel.setLayout(new BoxLayout(rightTopPanel,
                BoxLayout.Y_AXIS));
            // The vertical strut pushes the buttons down by the top margin, and BorderLayout.NORTH
            // keeps them at the top of the east side.
            rightTopPanel.add(Box.createVerticalStrut(marginT));
            rightTopPanel.add(buttons);

            JPanel rightPanel = new TransparentPanel(new BorderLayout());
            rightPanel.add(rightTopPanel, BorderLayout.NORTH);

            add(rightPanel, BorderLayout.EAST);
        }

        @Override
        public final void paintComponent(Graphics g)
        {
            if (bgImg != null)
            {
                int w = bgImg.getWidth(this);
                int h = bgImg.getHeight(this);
                // Made non-opaque before the superclass paints, so the image drawn just before is
                // not covered by a filled background.
                setOpaque(false);
                g.drawImage(bgImg, marginL, marginT, this);
                super.paintComponent(g);

                // The bar's preferred size follows the image plus its left and top margins.
                setPreferredSize(new Dimension(w + marginL, h + marginT));
            }
            else
            {
                super.paintComponent(g);
            }
        }

        public Image getBgImage()
        {
            return bgImg;
        }
    }

    protected void createTitleBar(int pos, int size, URL backImgUrl,
        URL mButtonImgUrl, URL cButtonImgUrl, URL mButtonImgUrl_focus,
        URL cButtonImgUrl_focus, int marginL, int marginT, int marginBtnR, int marginBtnT)
    {
        TitleBar titleBar =
            new TitleBar(backImgUrl, mButtonImgUrl, cButtonImgUrl,
                mButtonImgUrl_focus, cButtonImgUrl_focus, marginL, marginT,
                marginBtnR, marginBtnT);

        // pos: 1 = east, 2 = south, 3 = west, any other value = north
        if (titleBar.getBgImage() == null)
        {
            // With no image the bar takes its size from the arguments: east or west gives size by
            // frame height, anything else gives frame width by size, e.g. pos 2, size 20 and width
            // 300 give 300x20.
            Dimension d =
                pos == 1 || pos == 3 ? new Dimension(
                    size, height) : new Dimension(width, size);
            titleBar.setPreferredSize(d);
        }

        String ttlPos =
            pos == 1 ? BorderLayout.EAST :
                pos == 2 ? BorderLayout.SOUTH :
                    pos == 3 ? BorderLayout.WEST
                        : BorderLayout.NORTH;
        basePanel.add(titleBar, ttlPos);
    }

    private class ImageButton
        extends JButton
    {

        /**
         * Icon dimensions, returned by getWidth and getHeight in place of the sizes set by the
         * layout.
         */
        int width = 0;

        int height = 0;

        public ImageButton(Icon icon, Icon pressedIcon)
        {
            super(icon);
            if (pressedIcon != null)
                setRolloverIcon(pressedIcon);
            init();

            width = icon.getIconWidth();
            height = icon.getIconHeight();
        }

        public ImageButton(Image bgImage, Image pressedImage)
        {
            super(new ImageIcon(bgImage));
            if (pressedImage != null)
                setRolloverIcon(new ImageIcon(pressedImage));
            init();

            width = bgImage.getWidth(this);
            height = bgImage.getHeight(this);
        }

        private void init()
        {
            setContentAreaFilled(false);
            setFocusPainted(false);
            setFocusable(false);
            setBorder(BorderFactory.createEmptyBorder());
            setOpaque(false);
            // Strips the default button look so only the icon is drawn, and keeps the button out
            // of keyboard focus.
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        }

        @Override
        public int getWidth()
        {
            return width;
        }

        @Override
        public int getHeight()
        {
            return height;
        }
    }

    protected void createCloseButton(URL imgUrl, URL focusImgUrl)
    {
        Image img = get_imgdata(imgUrl);
        Image focusImg = get_imgdata(focusImgUrl);

        // Without a usable image the button uses the drawn cross with no rollover icon, and the
        // focus image is ignored.
        if (img == null)
            closeButton = new ImageButton(new CloseIcon(), null);
        else
            closeButton = new ImageButton(img, focusImg);

        closeButton.setToolTipText("close");
        closeButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                logger.error("ImageFrame.closeButton clicked");

                closeAction();
            }
        });
    }

    protected void closeAction()
    {
        // Posting a closing event sends the close request through the event queue to this frame's
        // window listeners.
        getToolkit().getSystemEventQueue().postEvent(
            new WindowEvent(ImageFrame.this, WindowEvent.WINDOW_CLOSING));
    }

    protected void createMinimizeButton(URL imgUrl, URL focusImgUrl)
    {
        Image img = get_imgdata(imgUrl);
        Image focusImg = get_imgdata(focusImgUrl);

        if (img == null)
            minimizeButton = new ImageButton(new MinimizeIcon(), null);
        else
            minimizeButton = new ImageButton(img, focusImg);

        minimizeButton.setToolTipText("minimize");
        minimizeButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // ICONIFIED is added to the current state bits, so a maximized frame keeps its
                // maximized bits while it is iconified.
                setExtendedState(ICONIFIED | getExtendedState());
            }
        });
    }

    private class CloseIcon
        implements Icon
    {
        private int width = 16;

        private int height = 16;

        public CloseIcon()
        {
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // Drawing is shifted to the icon's origin, and the shift is undone afterwards so the
            // caller's Graphics is left unchanged.
            g.translate(x, y);
            g.setColor(Color.BLACK);
            // Three parallel lines for each diagonal of the 16x16 box draw a thick cross between
            // pixels 4 and 11.
            g.drawLine(4, 4, 11, 11);
            g.drawLine(4, 5, 10, 11);
            g.drawLine(5, 4, 11, 10);
            g.drawLine(11, 4, 4, 11);
            g.drawLine(11, 5, 5, 11);
            g.drawLine(10, 4, 4, 10);
            g.translate(-x, -y);
        }

        @Override
        public int getIconWidth()
        {
            return width;
        }

        @Override
        public int getIconHeight()
        {
            return height;
        }
    }

    private class MinimizeIcon
        implements Icon
    {
        private int width = 16;

        private int height = 16;

        public MinimizeIcon()
        {
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.translate(x, y);
            g.setColor(Color.BLACK);
            // Two stacked lines draw a two-pixel bar near the bottom of the 16x16 box.
            g.drawLine(4, 11, 11, 11);
            g.drawLine(4, 10, 11, 10);
            g.translate(-x, -y);
        }

        @Override
        public int getIconWidth()
        {
            return width;
        }

        @Override
        public int getIconHeight()
        {
            return height;
        }
    }

    protected JButton getCloseButton()
    {
        return closeButton;
    }

    protected JButton getMinimizeButton()
    {
        return minimizeButton;
    }

    public void drop()
    {
        // Drops the image reference before disposing the frame.
        image = null;
        super.dispose();
        logger.error("done to disposed()");
    }

    @Override
    protected void close(boolean isEscaped)
    {
        // Hides the frame instead of disposing it, whether or not the close came from the escape
        // key.
        setVisible(false);
    }
}
