/*
 * Shows an undecorated, non-resizable dialog whose background is an image and whose window outline
 * follows that image's non-transparent pixels. The constructors load the image into a painted base
 * panel, compute the outline with getImageShape, and attach a drag listener so the window can be
 * moved by dragging anywhere on it. Subclasses may then call createTitleBar to add a bar with a
 * close button on one side of the base panel, around the central content panel. Images are read
 * through get_imgdata, which picks an ImageIO reader from the URL's file extension.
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
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.util.Logger;

/**
 * The ImageDialog is an undecorated dialog that can be dragged around and
 * uses an image as its background.
 */
public class ImageDialog extends SIPCommDialog
{

    private static final Logger logger = Logger.getLogger(ImageDialog.class);
    private static final long serialVersionUID = 1L;
    private static final int DEFAULT_SIZE = 64;
    /**
     * Outline passed to setShape; it stays null when no image was loaded, which leaves the window
     * rectangular.
     */
    private Shape shape = null; // for transparent background
    private Image image = null;
    /**
     * Dialog size, raised to the image size when one loads but never below DEFAULT_SIZE in either
     * direction.
     */
    private int width = DEFAULT_SIZE;
    private int height = DEFAULT_SIZE;
    private JPanel basePanel;
    /**
     * Created at field initialisation so it already exists when setBodyImage adds it to the centre
     * of basePanel.
     */
    private JPanel contentPanel = new TransparentPanel();
    private JButton closeButton;
    private JButton minimizeButton;

    /**
     * Defines a new dialog with the specified image as background.
     *
     * @param bgImgURL The image to be used as background of this dialog.
     */
    public ImageDialog(URL bgImgURL)
    {
        super(false);

        getRootPane().setDoubleBuffered(true);
        ((JComponent) getContentPane()).setDoubleBuffered(true);
        
        // Must precede setShape, because Window.setShape rejects a decorated dialog.
        this.setUndecorated(true);
        this.setResizable(false);

        this.setBodyImage(bgImgURL);
        // Runs after setBodyImage because setContentPane replaces the content pane that receives
        // these listeners.
        this.addMouseEvent();
        this.setShape(shape);
    }

    /**
     * Creates a dialog with the specified owner frame.
     *
     * @param bgImgURL The image to be used as background of this dialog.
     * @param parentframe The owner of the dialog.
     */
    public ImageDialog(URL bgImgURL, JFrame parentframe)
    {
        super(parentframe, false);

        getRootPane().setDoubleBuffered(true);
        ((JComponent) getContentPane()).setDoubleBuffered(true);
        
        this.setUndecorated(true);
        this.setResizable(false);

        this.setBodyImage(bgImgURL);
        this.addMouseEvent();
        this.setShape(shape);
    }

    private void setBodyImage(URL imageURL)
    {
        // Any failure while loading or tracing the image is logged, and a plain transparent panel
        // is used instead, with the default 64x64 size.
        if (imageURL != null) {
            try {
                image = SIPCommFrame.get_imgdata(imageURL);
                // Draws only the image and skips the superclass call, so no background fill covers
                // it.
                basePanel = new TransparentPanel(new BorderLayout()) {
                    @Override
                    public final void paintComponent(Graphics g)
                    {
                        g.drawImage(image, 0, 0, this);
                    }
                };
                shape = this.getImageShape(new ImageIcon(image));
                // Example: a 40x200 image gives a 64x200 dialog, with the image drawn at the top
                // left.
                width = Math.max(image.getWidth(this), DEFAULT_SIZE);
                height = Math.max(image.getHeight(this), DEFAULT_SIZE);
            } catch (Exception ex) {
                logger.error("Failed to load background image " + imageURL + ": " + ex);
                basePanel = new TransparentPanel(new BorderLayout());
            }
        } else {
            basePanel = new TransparentPanel(new BorderLayout());
        }
        basePanel.add(contentPanel, BorderLayout.CENTER);
        setContentPane(basePanel);
        setSize(width, height);
    }

    @Override
    public void setVisible(boolean isVisible)
    {
        super.setVisible(isVisible);
    }

    @Override
    public Dimension getPreferredSize()
    {
        // Reports the size derived from the image rather than one computed by a layout manager.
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
     * Traces the icon row by row and adds one rectangle one pixel high for each horizontal run of
     * pixels whose alpha is above zero; fully transparent pixels are left out of the shape.
     */
    public Shape getImageShape(ImageIcon icon)
    {
        GeneralPath shape = new GeneralPath();
        BufferedImage bi =
            new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                BufferedImage.TYPE_INT_ARGB);
        icon.paintIcon(null, bi.createGraphics(), 0, 0);
        ColorModel cm = bi.getColorModel();

        for(int y = 0; y < bi.getHeight(); y++) {
            for(int x = 0; x < bi.getWidth(); x++) {
                if(cm.getAlpha(bi.getRGB(x, y)) > 0) {
                    int start = x;
                    // Shadows the field of the same name; it holds only the length of the current
                    // run.
                    int width = 0;
                    while(x < bi.getWidth()) {
                        // x advances on every read, including the read of the transparent pixel
                        // that ends the run. Example: opaque pixels 2 to 5 and a transparent one
                        // at 6 leave x at 7 with width 4, giving Rectangle(2, y, 4, 1).
                        if(cm.getAlpha(bi.getRGB(x++, y)) > 0) {
                            width++;
                        } else break;
                    }
                    shape.append(new Rectangle(start, y, width, 1), true);
                    // Steps back onto the pixel that ended the run, so the for loop's increment
                    // resumes just after it; at the right edge it keeps x from going past the last
                    // column.
                    x--;
                }
            }
        }

        return shape;
    }

    protected void createTitleBar(int pos, int width, URL backImgUrl, URL mButtonImgUrl, URL cButtonImgUrl,
        URL mButtonImgUrl_focus, URL cButtonImgUrl_focus, int marginL, int marginT, int marginBtnR, int marginBtnT)
    {

        // Building the TitleBar also creates both buttons and replaces the closeButton and
        // minimizeButton fields.
        TitleBar titleBar = new TitleBar(backImgUrl, mButtonImgUrl, cButtonImgUrl, mButtonImgUrl_focus, cButtonImgUrl_focus, marginL, marginT, marginBtnR, marginBtnT);
        
        // pos: 1 = east, 2 = south, 3 = west, anything else = north
        if(titleBar.getBgImage() == null) {
            // Without a background image the bar has no natural size, so width is its thickness.
            // Example: pos 2 on a 300x200 dialog with width 30 gives 300x30, and pos 1 gives
            // 30x200.
            Dimension d;
            if (pos == 1 || pos == 3) {
                d = new Dimension(width, this.height);
            } else {
                d = new Dimension(this.width, width);
            }
            titleBar.setPreferredSize(d);
        }
        
        String ttlPos = (pos == 1) ? BorderLayout.EAST :
                        (pos == 2) ? BorderLayout.SOUTH :
                        (pos == 3) ? BorderLayout.WEST : 
                        BorderLayout.NORTH;
        basePanel.add(titleBar, ttlPos);
    }

    protected void createCloseButton(URL imgUrl, URL focusImgUrl)
    {
        // A null URL gives a null image, which selects the drawn CloseIcon instead.
        Image img = get_imgdata(imgUrl);
        Image focusImg = get_imgdata(focusImgUrl);

        if (img == null) {
            closeButton = new ImageButton(new CloseIcon(),null);
        } else {
            closeButton = new ImageButton(img, focusImg);
        }
        closeButton.setToolTipText("close");

        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                logger.error("ImageDialog.closeButton clicked;");
                // Disposes whichever window currently holds basePanel, found from the panel rather
                // than from this.
                Window w = SwingUtilities.getWindowAncestor(basePanel);
                logger.error("getWindow: " + w);
                w.dispose();
                logger.error("window disposed()");
            }
        });
    }

    protected void createMinimizeButton(URL imgUrl, URL focusImgUrl)
    {
        Image img = get_imgdata(imgUrl);
        Image focusImg = get_imgdata(focusImgUrl);

        if (img == null) {
            minimizeButton = new ImageButton(new MinimizeIcon(), null);
        } else {
            minimizeButton = new ImageButton(img, focusImg);
        }
        minimizeButton.setToolTipText("minimize");

        minimizeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            }
        });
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
        // Drops the dialog's reference to the background image before disposing the window.
        image = null;
        super.dispose();
    }

    @Override
    protected void close(boolean isEscaped)
    {
        // Hides the dialog without disposing it, so it can be shown again.
        setVisible(false);
    }

    private class TitleBar extends JPanel
    {
        /**
         * Stays null when no URL is given or loading fails; the bar is then transparent, and
         * createTitleBar sizes it.
         */
        BufferedImage bgImg = null;
        private final int marginL;
        private final int marginT;
        
        public TitleBar(URL imgUrl, URL mButtonImgUrl, URL cButtonImgUrl, URL mButtonImgUrl_focus, URL cButtonImgUrl_focus, int imgMarginL, int imgMarginT, int btnMarginR, int btnMarginT)
        {
            super(new BorderLayout());
            marginL = imgMarginL;
            marginT = imgMarginT;
            
            if (imgUrl != null) {
                bgImg = get_imgdata(imgUrl);
            }
            if (bgImg == null) {
                setOpaque(false);
            }
            ImageDialog.this.createMinimizeButton(mButtonImgUrl, mButtonImgUrl_focus);
            ImageDialog.this.createCloseButton(cButtonImgUrl, cButtonImgUrl_focus);
            setButtons(ImageDialog.this.getMinimizeButton(), ImageDialog.this.getCloseButton(), btnMarginT, btnMarginR);
        }

        private void setButtons(JButton mButton, JButton cButton, int marginT, int marginR)
        {
            JPanel buttons = new TransparentPanel();
            buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
            buttons.add(Box.createHorizontalStrut(1));
            // Only the close button is placed: a 1-pixel strut, the button, and a strut of marginR
            // pixels from the right edge, pushed down by marginT inside the east region.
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

        @Override
        public final void paintComponent(Graphics g)
        {
            int w;
            int h;
            if (bgImg != null) {
                w = bgImg.getWidth(this);
                h = bgImg.getHeight(this);
                // Keeping the bar non-opaque stops the superclass paint from filling the
                // background over the image drawn just before it.
                this.setOpaque(false);
                g.drawImage(bgImg, marginL, marginT, this);
                super.paintComponent(g);
                // The preferred size follows the image plus its offsets. Example: a 200x24 image
                // with marginL 5 and marginT 3 gives 205x27.
                this.setPreferredSize(new Dimension(w+marginL, h+marginT));
            } else {
                super.paintComponent(g);
            }
        }

        public Image getBgImage()
        {
            return bgImg;
        }
    }

    private class ImageButton extends JButton
    {
        int width = 0;
        int height = 0;

        public ImageButton(Icon icon, Icon pressedIcon)
        {
            super(icon);
            if(pressedIcon !=null){
                // The second icon is shown on mouse rollover, not only when pressed.
                this.setRolloverIcon(pressedIcon);
            }
            init();
            width = icon.getIconWidth();
            height = icon.getIconHeight();
        }

        public ImageButton(Image bgImage, Image pressedImage)
        {
            super(new ImageIcon(bgImage));
            if (pressedImage != null) {
                this.setRolloverIcon(new ImageIcon(pressedImage));
            }
            init();
            // get_imgdata returns BufferedImage values, whose size is already known, so these are
            // real pixel sizes.
            width = bgImage.getWidth(this);
            height = bgImage.getHeight(this);
        }

        private void init()
        {
            this.setContentAreaFilled(false);
            this.setFocusPainted(false);
            this.setFocusable(false);

            this.setBorder(BorderFactory.createEmptyBorder());
            this.setOpaque(false);

            this.setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
        }

        /**
         * Returns the icon size instead of the component's laid-out bounds.
         */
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

    private class DragWindowListener extends MouseAdapter
    {
        private MouseEvent start;
        private Point loc;
        private Window window;
        
        @Override
        public void mousePressed(MouseEvent me)
        {
            // Keeps the press point, relative to the component, as the fixed grab offset for the
            // whole drag.
            start = me;
        }
        
        @Override
        public void mouseDragged(MouseEvent me)
        {
            if(window == null) {
                // The window is looked up once on the first drag and cached.
                window = SwingUtilities.windowForComponent(me.getComponent());
            }
            // Reuses the same Point on each event. Example: window at (100,100), pressed at
            // (10,10), dragged to (15,12) gives a new location of (105,102).
            loc = window.getLocation(loc);
            int x = loc.x - start.getX() + me.getX();
            int y = loc.y - start.getY() + me.getY();
            window.setLocation(x, y);
        }
        
        @Override
        public void mouseReleased(MouseEvent me){}

    }

    private class CloseIcon implements Icon
    {
        private int width = 16;
        private int height = 16;
        
        public CloseIcon(){}

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.translate(x, y);
            g.setColor(Color.BLACK);
            // Each diagonal of the cross uses three adjacent lines to make it thicker inside the
            // 16x16 box.
            g.drawLine(4, 4, 11, 11);
            g.drawLine(4, 5, 10, 11);
            g.drawLine(5, 4, 11, 10);
            g.drawLine(11, 4, 4, 11);
            g.drawLine(11, 5, 5, 11);
            g.drawLine(10, 4, 4, 10);
            // Undoes the translation so the caller's Graphics origin is left as it was.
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

    private class MinimizeIcon implements Icon
    {
        private int width = 16;
        private int height = 16;

        public MinimizeIcon(){}

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.translate(x, y);
            g.setColor(Color.BLACK);
            // A bar two pixels thick across rows 10 and 11 of the 16x16 box.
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

    public static BufferedImage get_imgdata(URL url)
    {
        if (url == null) {
            return null;
        }

        // Uses the text after the last dot of the URL's file part. With no dot, the whole path is
        // used. A query string stays attached, so "a.png?v=1" gives "png?v=1", which finds no
        // reader and returns null.
        String format = url.getFile().substring(url.getFile().lastIndexOf(".") + 1);
        Iterator readerIterator = ImageIO.getImageReadersByFormatName(format);
        ImageReader reader = null;
        InputStream inputStream = null;
        ImageInputStream imageInputStream = null;
        if (readerIterator != null && readerIterator.hasNext()) {
            try {
                // Only the first reader registered for the format is tried, and only its first
                // image is read.
                reader = (ImageReader) readerIterator.next();
                inputStream = url.openStream();
                imageInputStream = ImageIO.createImageInputStream(inputStream);
                reader.setInput(imageInputStream);
                return reader.read(0);
            } catch (IOException e) {
                // I/O errors are printed and fall through to return null; other exceptions
                // propagate after the finally block.
                e.printStackTrace();
            } finally {
                // Runs after the successful return as well, so the streams are always closed and
                // the reader is always disposed before the method exits.
                if (imageInputStream != null) {
                    try {
                        imageInputStream.close();
                    } catch (IOException e) {}
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {}
                }
                if (reader != null) {
                    reader.dispose();
                }
            }
        }
        return null;
    }
}
