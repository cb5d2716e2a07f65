package net.java.dalvinix.communicator.util.swing;

import com.sun.awt.AWTUtilities;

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

/**
 * Frame which background is represented by image. Frame width and height equals
 * image width and height.
 * constructor need path to image which represent background of the frame.
 * Frame is bordeless.
 * Image may contain areas totally cut away.
 */
public class ImageFrame
    extends SIPCommFrame
{
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_SIZE = 64;

    private Shape shape = null;

    private Image image = null;

    private int width = DEFAULT_SIZE;

    private int height = DEFAULT_SIZE;

    private JPanel basePanel;

    private JPanel contentPanel = new TransparentPanel();

    private JButton closeButton;

    private JButton minimizeButton;

    /**
     * Creates ImageFrame, needs background image as parameter.
     * @param bgImgURL URL
     */
    public ImageFrame(URL bgImgURL)
    {
        super(false);
        this.getRootPane().setDoubleBuffered(true);
        ((JComponent)getContentPane()).setDoubleBuffered(true);
        setUndecorated(true);
        setResizable(false);
        setBodyImage(bgImgURL);
        addMouseEvent();
        // Runs after setBodyImage so the shape built from the image's alpha is used. If no image
        // was given or loading failed, shape is still null here.
        AWTUtilities.setWindowShape(this, shape);
    }

    /**
     * Loads the background image, builds the base panel and the window shape,
     * and sizes the frame to the image.
     * @param imageURL URL of the background image, may be null
     */
    private void setBodyImage(URL imageURL)
    {
        if(imageURL != null)
        {
            try
            {
                // Any exception from loading or measuring falls to the catch below. The frame then
                // keeps the 64x64 default size and a null shape.
                this.image = super.get_imgdata(imageURL);

                this.basePanel = new TransparentPanel(new BorderLayout())
                {
                    @Override
                    public final void paintComponent(Graphics g)
                    {
                        g.drawImage(ImageFrame.this.image, 0, 0, this);
                    }
                };

                // ImageIcon loads the image fully, so the width and height read below are final
                // values.
                shape = getImageShape(new ImageIcon(image));
                // Each side is at least DEFAULT_SIZE. A 40x200 image gives a 64x200 frame, and an
                // unreported size of -1 also becomes 64.
                width = Math.max(image.getWidth(this), DEFAULT_SIZE);
                height = Math.max(image.getHeight(this), DEFAULT_SIZE);
            }
            catch(Exception ex)
            {
                basePanel = new TransparentPanel(new BorderLayout());
            }
        }
        else
            basePanel = new TransparentPanel(new BorderLayout());

        // The content panel sits in the center on every path, so subclasses can fill it whether or
        // not an image loaded.
        basePanel.add(contentPanel, BorderLayout.CENTER);

        // The content pane is replaced here, so addMouseEvent must run after this method.
        // Otherwise the drag listeners attach to the discarded pane.
        this.setContentPane(basePanel);
        this.setSize(width, height);
    }

    /**
     * Shows or hides the frame; when shown, briefly sets it always on top.
     * @param isVisible if the window should be visible or not.
     */
    @Override
    public void setVisible(boolean isVisible)
    {
        super.setVisible(isVisible);
        if(isVisible)
        {
            // Toggling always-on-top raises the newly shown frame once, then restores normal
            // stacking.
            setAlwaysOnTop(true);
            setAlwaysOnTop(false);
        }
    }

    /**
     * Returns preferred size - image width and height.
     * @return Dimension
     */
    @Override
    public Dimension getPreferredSize()
    {
        return new Dimension(width, height);
    }

    /**
     * Returns panel which contains main content.
     * @return JPanel
     */
    protected JPanel getBasePanel()
    {
        return basePanel;
    }

    /**
     * Adds mouse event, to move window.
     */
    private void addMouseEvent()
    {
        DragWindowListener dwl = new DragWindowListener();
        // Listeners go on the image panel set as content pane, so dragging anywhere on the
        // background moves the frame.
        this.getContentPane().addMouseListener(dwl);
        this.getContentPane().addMouseMotionListener(dwl);
    }

    /**
     * Test pixel alpha value to create image region. Uses Scan Line algorithm
     * @param icon ImageIcon
     * @return Shape
     */
    public Shape getImageShape(ImageIcon icon)
    {
        // Each run of pixels with non-zero alpha in a row becomes a rectangle one pixel high.
        // Partly transparent pixels count as part of the shape. For example, opaque pixels x=2..5
        // in row 3 add Rectangle(2, 3, 4, 1).
        GeneralPath shape = new GeneralPath();
        // create a buffered image from the given icon
        BufferedImage bi = new BufferedImage(icon.getIconWidth(),
                icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        // paint the given icon to the buffered image
        icon.paintIcon(null, bi.createGraphics(), 0, 0);
        ColorModel cm = bi.getColorModel();
        int width = bi.getWidth();
        int height = bi.getHeight();
        int start = 0;
        for(int y=0; y< height; y++)
        {
            for(int x=0; x< width; x++)
            {
                boolean opaque = (cm.getAlpha(bi.getRGB(x, y)) > 0);
                if(opaque)
                {
                    // section start
                    start = x;
                    int width2 = 0;
                    // The post-increment moves x past the run, so the outer loop does not start a
                    // second rectangle inside it.
                    while(x < width && cm.getAlpha(bi.getRGB(x++, y)) > 0)
                    {
                        width2++;
                    }
                    shape.append(new Rectangle(start, y, width2, 1), true);
                    x--;
                }
            }
        }
        return shape;
    }

    /**
     * Creates titleBar.
     * @param pos title bar position: 1 east, 2 south, 3 west, otherwise north.
     * @param width the width of title bar.
     * @param backImgUrl title bar background image url.
     * @param mButtonImgUrl minimize button background image url.
     * @param cButtonImgUrl close button background image url.
     * @param mButtonImgUrl_focus minimize button background image url.
     * @param cButtonImgUrl_focus close button background image url.
     * @param marginL title bar background image margin left.
     * @param marginT title bar background image margin top.
     * @param marginBtnR buttons margin right.
     * @param marginBtnT buttons margin top.
     */
    protected void createTitleBar(  int pos, int width,
                                    URL backImgUrl,
                                    URL mButtonImgUrl,
                                    URL cButtonImgUrl,
                                    URL mButtonImgUrl_focus,
                                    URL cButtonImgUrl_focus,
                                    int marginL,
                                    int marginT,
                                    int marginBtnR,
                                    int marginBtnT)
    {

        // Building the title bar also creates the minimize and close buttons, replacing any
        // earlier ones in those fields.
        TitleBar titleBar = new TitleBar(
                                            backImgUrl,
                                            mButtonImgUrl,
                                            cButtonImgUrl,
                                            mButtonImgUrl_focus,
                                            cButtonImgUrl_focus,
                                            marginL,
                                            marginT,
                                            marginBtnR,
                                            marginBtnT);

        // A title bar with a background image sizes itself while painting. Only an image-less bar
        // needs an explicit size. On east or west it takes the given width and the frame height.
        // On north or south it takes the frame width and the given value as height. Example: pos
        // 2, width 20, frame 300x200 gives 300x20.
        if(titleBar.getBgImage() == null)
        {
            Dimension d = (pos == 1
                            || pos == 3)
                            ? new Dimension(width, height)
                            : new Dimension(this.width, width);
            titleBar.setPreferredSize(d);
        }
        // Any pos other than 1, 2 or 3 places the bar at the north edge.
        String ttlPos =
            (pos == 1)
                ? BorderLayout.EAST
                : (pos == 2)
                    ? BorderLayout.SOUTH
                    : (pos == 3)
                        ? BorderLayout.WEST
                        : BorderLayout.NORTH;

        basePanel.add(titleBar, ttlPos);
    }

    /**
     * Creates close button.
     * @param imgUrl URL
     * @param focusImgUrl URL
     */
    protected void createCloseButton(URL imgUrl, URL focusImgUrl)
    {
        Image img = get_imgdata(imgUrl);
        Image focusImg = get_imgdata(focusImgUrl);

        // Without an image the drawn fallback icon is used, with no rollover icon.
        if(img == null)
            closeButton = new ImageButton(new CloseIcon(), null);
        else
            closeButton = new ImageButton(img, focusImg);

        closeButton.setToolTipText("close");
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                closeAction();
            }
        });
    }

    /**
     * Processes close event.
     */
    protected void closeAction()
    {
        // Posting WINDOW_CLOSING routes the close through the frame's window listeners and default
        // close operation, rather than disposing directly.
        this.getToolkit().getSystemEventQueue().postEvent(
            new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Creates minimize button.
     * @param imgUrl URL
     * @param focusImgUrl URL
     */
    protected void createMinimizeButton(URL imgUrl, URL focusImgUrl)
    {
        Image img = get_imgdata(imgUrl);
        Image focusImg = get_imgdata(focusImgUrl);

        if(img == null)
            minimizeButton = new ImageButton(new MinimizeIcon(), null);
        else
            minimizeButton = new ImageButton(img, focusImg);

        minimizeButton.setToolTipText("minimize");
        minimizeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The OR keeps other state bits, such as maximized, while adding ICONIFIED.
                ImageFrame.this.setExtendedState
                                (ImageFrame.this.getExtendedState() | ICONIFIED);
            }
        });
    }

    /**
     * Returns created close button.
     * @return JButton
     */
    protected JButton getCloseButton()
    {
        return closeButton;
    }

    /**
     * Returns create minimize button.
     * @return JButton
     */
    protected JButton getMinimizeButton()
    {
        return minimizeButton;
    }

    /**
     * Releases all frame resources.
     */
    public void drop()
    {
        // The reference is dropped before disposing so the background image is no longer held by
        // this frame.
        this.image = null;
        super.dispose();
    }

    /**
     * Processes close event.
     * @param isEscaped either we should close the main application or not.
     */
    @Override
    protected void close(boolean isEscaped)
    {
        // The frame is only hidden, not disposed, and can be shown again. isEscaped is not used.
        setVisible(false);
    }

    /**
     * Moves the window when it is dragged with the mouse.
     */
    private class DragWindowListener
        extends MouseAdapter
    {
        private MouseEvent start;

        private Point loc;

        private Window window;

        /**
         * Mouse pressed method to store the click.
         * @param me MouseEvent
         */
        @Override
        public void mousePressed(MouseEvent me)
        {
            start = me;
        }

        /**
         * Dragged mouse and resetting window location.
         * @param me MouseEvent
         */
        @Override
        public void mouseDragged(MouseEvent me)
        {
            // The window is looked up once on the first drag and reused afterwards.
            if (window == null)
            {
                window = SwingUtilities.windowForComponent(
                    me.getComponent());
            }

            // Passing loc lets getLocation fill the same Point instead of allocating one per drag
            // event.
            loc = window.getLocation(loc);

            // Mouse coordinates are relative to the pressed component, so the window moves by the
            // pointer's offset from the press point. Example: window at x=100, pressed at x=10,
            // now at x=15 gives x=105. mousePressed must have set start before any drag.
            int x = (loc.x - start.getX()) + me.getX();
            int y = (loc.y - start.getY()) + me.getY();

            window.setLocation(x, y);
        }

        /**
         * After drag we need to send mouse released to our parent,
         * to have the frame changed to focus lost appearance.
         * @param me MouseEvent
         */
        @Override
        public void mouseReleased(MouseEvent me)
        {
            // getMouseListeners resolves to the enclosing frame, so the release is forwarded to
            // the frame's listeners.
            for (MouseListener ml : getMouseListeners())
                ml.mouseReleased(me);
        }
    }

    /**
     * Minimize and close buttons panel.
     */
    private class TitleBar
        extends JPanel
    {
        BufferedImage bgImg = null;

        private final int marginL;

        private final int marginT;

        public TitleBar(URL imgUrl,
            URL mButtonImgUrl,
            URL cButtonImgUrl,
            URL mButtonImgUrl_focus,
            URL cButtonImgUrl_focus,
            int imgMarginL,
            int imgMarginT,
            int btnMarginR,
            int btnMarginT)
        {
            super(new BorderLayout());

            marginL = imgMarginL;
            marginT = imgMarginT;

            if(imgUrl != null)
                this.bgImg = get_imgdata(imgUrl);

            if(bgImg == null)
                setOpaque(false);

            ImageFrame.this.createMinimizeButton(mButtonImgUrl, mButtonImgUrl_focus);
            ImageFrame.this.createCloseButton(cButtonImgUrl, cButtonImgUrl_focus);
            setButtons(ImageFrame.this.getMinimizeButton(),
                    ImageFrame.this.getCloseButton(), btnMarginT, btnMarginR);
        }

        /**
         * Sets minimize and close buttons to right top corner.
         * @param mButton JButton
         * @param cButton JButton
         * @param marginT top margin of the buttons
         * @param marginR right margin of the buttons
         */
        private void setButtons(JButton mButton,
                                JButton cButton,
                                int marginT,
                                int marginR)
        {
            JPanel buttons = new TransparentPanel();
            buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
            buttons.add(mButton);
            buttons.add(Box.createHorizontalStrut(1));
            buttons.add(cButton);
            buttons.add(Box.createHorizontalStrut(marginR));

            JPanel rightTopPanel = new TransparentPanel();
            rightTopPanel.setLayout(new BoxLayout(rightTopPanel, BoxLayout.Y_AXIS));
            rightTopPanel.add(Box.createVerticalStrut(marginT));
            rightTopPanel.add(buttons);

            JPanel rightPanel = new TransparentPanel(new BorderLayout());
            rightPanel.add(rightTopPanel, BorderLayout.NORTH);

            this.add(rightPanel, BorderLayout.EAST);
        }

        /**
         * Background paint with image.
         * @param g Graphics
         */
        @Override
        public final void paintComponent(Graphics g)
        {
            // The preferred size tracks the image plus its offsets. A 200x24 image with marginL 5
            // and marginT 2 gives 205x26.
            if(bgImg != null)
            {
                int w = bgImg.getWidth(this);
                int h = bgImg.getHeight(this);

                // Non-opaque, so super.paintComponent does not fill the background over the image
                // drawn just before it.
                setOpaque(false);
                g.drawImage(bgImg, marginL, marginT, this);

                super.paintComponent(g);
                this.setPreferredSize(new Dimension(w + marginL, h + marginT));
            }
            else
            {
                super.paintComponent(g);
            }
        }

        public Image getBgImage()
        {
            return this.bgImg;
        }
    }

    /**
     * Button which have image icon.
     */
    private class ImageButton
        extends JButton
    {
        int width = 0;
        int height = 0;

        public ImageButton(Icon icon, Icon pressedIcon)
        {
            super(icon);
            if(pressedIcon != null)
                setRolloverIcon(pressedIcon);
            init();
            width = icon.getIconWidth();
            height = icon.getIconHeight();
        }

        public ImageButton(Image bgImage, Image pressedImage)
        {
            super(new ImageIcon(bgImage));
            if(pressedImage != null)
                setRolloverIcon(new ImageIcon(pressedImage));
            init();
            width = bgImage.getWidth(this);
            height = bgImage.getHeight(this);
        }

        private void init()
        {
            setContentAreaFilled(false);
            setFocusPainted(false);
            // Not focusable, so clicking a button does not take focus from other components.
            setFocusable(false);
            setBorder(BorderFactory.createEmptyBorder());
            setOpaque(false);
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        }

        /**
         * Returns image width.
         * @return int
         */
        @Override
        public int getWidth()
        {
            // Reports the icon size instead of the bounds assigned by the layout.
            return width;
        }

        /**
         * Returns image height.
         * @return int
         */
        @Override
        public int getHeight()
        {
            return height;
        }
    }

    /**
     * Close Icon.
     */
    private class CloseIcon
        implements Icon
    {
        private int width = 16;
        private int height = 16;

        /**
         * The translation is undone at the end, so the caller's Graphics keeps its origin.
         */
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.translate(x, y);
            g.setColor(Color.BLACK);
            // Three parallel lines per diagonal draw a 3-pixel-thick cross from (4,4) to (11,11)
            // on the 16x16 icon.
            g.drawLine(4, 4, 11, 11);
            g.drawLine(4, 5, 10, 11);
            g.drawLine(5, 4, 11, 10);
            g.drawLine(11, 4, 4, 11);
            g.drawLine(11, 5, 5, 11);
            g.drawLine(10, 4, 4, 10);
            g.translate(-x, -y);
        }

        public int getIconWidth()
        {
            return width;
        }

        public int getIconHeight()
        {
            return height;
        }
    }

    /**
     * Minimize Icon.
     */
    private class MinimizeIcon
        implements Icon
    {
        private int width = 16;
        private int height = 16;

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.translate(x, y);
            g.setColor(Color.BLACK);
            // Two adjacent lines on rows 10 and 11 form a 2-pixel-high bar near the bottom of the
            // 16x16 icon.
            g.drawLine(4, 11, 11, 11);
            g.drawLine(4, 10, 11, 10);
            g.translate(-x, -y);
        }

        public int getIconWidth()
        {
            return width;
        }

        public int getIconHeight()
        {
            return height;
        }
    }
}
