/*
 * Fakes a transparent window: an undecorated frame grabs a screenshot of the screen area behind
 * itself with a Robot and paints it as the root pane background, with a skinned panel drawn on
 * top. Each call that shows the frame runs copyScreen, which hides the frame, waits, captures the
 * area inside its bounds and insets, stores the image and shows the frame again. setBackGround
 * must be called to install the image-painting root pane, the capture helper and, when a body
 * image is configured and loads, the BasePanel. After that, getContentPane hands callers the
 * BasePanel's inner content panel. BasePanel adds a title bar with minimize and close buttons and
 * lets the user drag the window by its body.
 */
package net.java.dalvinix.communicator.impl.gui.main.call;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.util.UtilActivator;
import net.java.dalvinix.communicator.util.swing.SIPCommFrame;
import net.java.dalvinix.communicator.util.swing.TransparentPanel;

public class TransparentFrame
    extends SIPCommFrame
{
    /**
     * Used by copyScreen to skip a decorated frame that still reports all-zero insets.
     */
    private static final Insets NO_INSETS = new Insets(0, 0, 0, 0);

    /**
     * Robot wrapper; created in setBackGround or lazily by copyScreen, and cleared by drop.
     */
    private Capture capture;

    /**
     * Screen point of the top-left corner of the most recently captured area.
     */
    private Point myLocation = null;

    /**
     * Set only when setBackGround loads the body image; while null, getContentPane falls back to
     * the default pane and releases never trigger a recapture.
     */
    private BasePanel basePanel;

    /**
     * Read only inside setBackGround, so it must be changed before that call to take effect.
     */
    protected boolean enableRepaint = true;

    /**
     * BorderLayout constraint for the title bar, read when BasePanel.init builds the panel.
     */
    protected String titleBarPosition = BorderLayout.NORTH;

    protected Color bgBodyColor = null;

    protected Color bgBodyColorGradient = null;

    /**
     * Last captured background; read and written only through the synchronized accessors.
     */
    private BufferedImage transparentImage;

    private BufferedImage bgBodyImg = null;

    public TransparentFrame()
    {
        this(false);
    }

    /**
     * Undecorated from construction, so insets are normally zero and the captured area equals the
     * whole frame bounds.
     */
    public TransparentFrame(boolean isSaveSizeAndLocation)
    {
        super(isSaveSizeAndLocation);
        setUndecorated(true);
    }

    /**
     * Releases the images and helpers so they can be collected, then disposes the frame; a later
     * copyScreen would build a fresh Capture.
     */
    public void drop()
    {
        capture = null;
        myLocation = null;
        basePanel = null;
        transparentImage = null;
        bgBodyImg = null;

        super.dispose();
    }

    protected void setBackGround()
    {
        // Paints the captured screen first and the normal root pane over it; if nothing has been
        // captured yet, neither is painted.
        setRootPane(new JRootPane(){
            public final void paintComponent(Graphics g){
                BufferedImage bg = getBackImage();
                if(bg != null){

                    g.drawImage(bg, 0, 0, this);

                    //then draw the rest of the Frame, i.e. title etc
                    super.paintComponent(g);
                }
            }
        });

        if (enableRepaint)
        {
	        // DragWindowListener forwards its releases to this listener, so a click or drag ending
	        // on a non-transparent body pixel recaptures the background at the frame's current
	        // position.
	        addMouseListener(new MouseAdapter()
	        {
	            public void mouseReleased(MouseEvent me)
	            {
	                if (basePanel != null && basePanel.contains(me.getX(), me.getY()))
	                {
	                	copyScreen();
	                }
	            }
	        });
        }

        capture = new Capture(this);

        if(GuiParam.bgBodyImgUrl != null){
            // If the image yields null, no BasePanel is installed and the frame keeps its default
            // content pane.
            bgBodyImg = get_imgdata(GuiParam.bgBodyImgUrl);

            if (bgBodyImg != null)
            {
            	basePanel = new BasePanel(this, bgBodyImg);
                setContentPane(basePanel);
            }
        }
    }

    /**
     * Show frame on the screen.
     * @param isVisible Set true to show frame.
     */
    @Override
    public void setVisible(boolean isVisible)
    {
        // The frame must be showing with real bounds before the area behind it can be located and
        // captured.
        super.setVisible(isVisible);

        if (isVisible)
        {
        	copyScreen();
        }
    }

    /**
     * Show frame on the screen.
     * @param isVisible Set true to show frame.
     * @param isPackEnabled Set true to set frame components sizes to their preferred sizes.
     */
    @Override
    public void setVisible(boolean isVisible, boolean isPackEnabled)
    {
        // Packing happens before the capture, so the captured area matches the packed size.
        super.setVisible(isVisible, isPackEnabled);

        if (isVisible)
        {
            copyScreen();
        }
    }

    /**
     * @return content pane
     */
    @Override
    public Container getContentPane()
    {
        // Returns the default content pane until setBackGround has installed an image panel.
        if(basePanel != null)
            return basePanel.getContentPanel();
        else
            return super.getContentPane();
    }

    /**
     * Sets the captured background screen image,
     * flushing the previous one.
     */
    private synchronized void setBackImage(BufferedImage image)
    {
        // Flushing releases resources held by the old capture before the reference is replaced;
        // the shared lock keeps the painting thread from seeing a half-swapped image.
        if(transparentImage != null){
            transparentImage.flush();
        }
        transparentImage = image;
    }

    /**
     * Get image of background screen.
     * @return the captured background image, or null if none was captured.
     */
    private synchronized BufferedImage getBackImage()
    {
        return transparentImage;
    }

	/**
	 * Captures the screen rectangle inside the frame's insets. Example: bounds (100,50,400,300)
	 * with insets top 20, left 5, right 5, bottom 5 gives x=105, y=70, w=390, h=275.
	 */
	private void copyScreen(){
		Rectangle bounds = getBounds();
		Insets insets = getInsets();

		//This code may fail in case bounds is null
		if ((bounds == null) || (insets == null))
		{
			return;
		}

		if(capture == null){
			capture = new Capture(this);
		}
		if(capture == null) return;

		// Gives up for a decorated frame reporting zero insets, or for a frame with no width or
		// height.
		if((!isUndecorated() && insets.equals(NO_INSETS))
				|| bounds.width <= 0 || bounds.height <= 0){
			return;
		}

		int x = bounds.x + insets.left;
		int y = bounds.y + insets.top;
		int w = bounds.width - insets.left - insets.right;
		int h = bounds.height - insets.top - insets.bottom;
		bounds = new Rectangle(x, y, w, h);

		// The frame is hidden so the Robot sees what is behind it rather than the frame itself.
		// super.setVisible is used to reshow it because the overridden setVisible(true) would call
		// copyScreen again and loop.
		if (bounds.width > 0 && bounds.height > 0){
			//Hide the frame while the screen is captured.
			setVisible(false);
			setBackImage(capture.captureScreen(bounds));
			super.setVisible(true);

			myLocation = new Point(x, y);
		}
	}

    /**
     * Closing only hides the frame, so it can be shown again, which triggers a new capture.
     */
    protected void close(boolean isEscaped){
        setVisible(false);
    }

    /**
     * capture Class for copy screen
     */
    private static class Capture {

    	/**
    	 * Stays null if the Robot cannot be created; captureScreen then returns null and the root
    	 * pane paints no background.
    	 */
    	private Robot robot;

        public Capture(TransparentFrame parent) {
            try {
                robot = new Robot();
            }catch (AWTException ex){
                ex.printStackTrace();
            }
        }

        /**
         * Get image of background screen.
         */
        public BufferedImage captureScreen(Rectangle bounds) {
        	BufferedImage buffer=null;
            if (robot == null) {
                return null;
            }
            try {
                // The 200 ms pause gives the hidden frame time to leave the screen before the
                // grab; an interruption is printed and the capture still proceeds.
                Thread.sleep(200);
            }catch(InterruptedException ex){
                ex.printStackTrace();
            }

            synchronized (this){
                buffer = robot.createScreenCapture(bounds);
            }
            return buffer;
        }

    }

    /**
     * Outer non-opaque panel that wraps an inner painted panel, which holds the title bar and the
     * content panel returned by getContentPane.
     */
    class BasePanel extends JPanel {
        private final Color borderColor = new Color(0, 100, 100);
        private Color bgStartColor;
        private Color bgEndColor;

        private BufferedImage bgBodyImg = null;

        private JFrame frame;
        private JPanel basePanel;
        private TitleBar titleBar;
        private JPanel contentPanel;
        public BasePanel(JFrame frame, Color sColor, Color eColor){
            super(new BorderLayout());
            contentPanel = new TransparentPanel(new BorderLayout());

            setOpaque(false);

            bgStartColor = sColor;
            // A null end color turns the gradient into a solid fill of the start color.
            bgEndColor = (eColor != null ? eColor : sColor);
            this.frame = frame;

            basePanel = new JPanel(new BorderLayout()){
                protected void paintComponent(Graphics g){
                    Graphics2D g2 = (Graphics2D)g.create();
                    int w = getWidth();
                    int h = getHeight();
                    // The gradient runs horizontally across the first 200 pixels; from x=198
                    // onward the end color is filled solid, overlapping the gradient by two
                    // pixels.
                    GradientPaint bgGradientColor =
                        new GradientPaint(0, h/2.0F, bgStartColor, 200, h/2.0F, bgEndColor);
                    g2.setPaint(bgGradientColor);
                    g2.fillRect(0, 0, 200, h);

                    g2.setColor(bgEndColor);
                    g2.fillRect(198, 0, w, h);

                    g2.setPaint(borderColor);
                    g2.drawRect(0, 0, w-1, h-1);

                    //round corner
                    g2.drawLine(0, 2, 2, 0);
                    // Diagonal strokes plus cleared pixels in the two top corners make them look
                    // rounded.
                    g2.drawLine(w-3, 0, w-1, 2);
                    g2.clearRect(0,    0, 2, 1);
                    g2.clearRect(0,    0, 1, 2);
                    g2.clearRect(w-2,  0, 2, 1);
                    g2.clearRect(w-1,  0, 1, 2);

                    g2.dispose();
                }
            };
            basePanel.setPreferredSize(new Dimension(660, 300));
            basePanel.setOpaque(true);
            init();
        }

        public BasePanel(JFrame frame, BufferedImage bgImg)
        {
            super(new BorderLayout());

            contentPanel = new TransparentPanel(new BorderLayout());

            setOpaque(false);

            bgBodyImg = bgImg;
            this.frame = frame;

            // The inner panel's preferred size is the image size, and the image is drawn unscaled
            // at the origin.
            int w = bgBodyImg.getWidth(this);
            int h = bgBodyImg.getHeight(this);

            basePanel = new JPanel(new BorderLayout())
            {
                protected void paintComponent(Graphics g)
                {
                	// Non-opaque so the superclass call does not fill a background over the image
                	// just drawn.
                	setOpaque(false);
                    g.drawImage(bgBodyImg, 0, 0, this);
                    super.paintComponent(g);
                }
            };
            basePanel.setPreferredSize(new Dimension(w, h));
            basePanel.setOpaque(false);
            init();
        }

        private void init(){
            titleBar = new TitleBar();
            basePanel.add(titleBar, titleBarPosition);
            basePanel.add(contentPanel, BorderLayout.CENTER);
            DragWindowListener dwl = new DragWindowListener();
            // The drag listener sits on the outer panel, so pressing anywhere on the body moves
            // the window; the buttons handle their own clicks.
            addMouseListener(dwl);
            addMouseMotionListener(dwl);
            add(basePanel);
        }

        public JPanel getContentPanel(){
            return contentPanel;
        }

        @Override
        public boolean contains(int x, int y) {
            if(bgBodyImg == null){
                return super.contains(x, y);
            }

            BufferedImage img = bgBodyImg;
            if (x < 0 || x >= img.getWidth() || y < 0 || y >= img.getHeight()) {
                return false;
            }

            return (((img.getRGB(x, y) >> 24) & 0xff) > 0);
        }

        /**
         * Each title bar image is optional: missing button images fall back to drawn icons, and
         * hover icons are set only when their images load.
         */
        private class TitleBar extends TransparentPanel{

            BufferedImage bgImg = null;

            JButton cButton = new JButton();
            JButton mButton = new JButton();

            public TitleBar(){
                super(new BorderLayout());

                BufferedImage minimizeButtonImg_focus = null;
                BufferedImage minimizeButtonImg = null;
                BufferedImage closeButtonImg_focus = null;
                BufferedImage closeButtonImg = null;
                BufferedImage titleBarImg = null;

                if(GuiParam.miniIconUrl_focus != null){
                    minimizeButtonImg_focus = get_imgdata(GuiParam.miniIconUrl_focus);
                }
                if(GuiParam.closeIconUrl_focus != null){
                    closeButtonImg_focus = get_imgdata(GuiParam.closeIconUrl_focus);
                }
                if(GuiParam.closeIconUrl != null){
                    closeButtonImg = get_imgdata(GuiParam.closeIconUrl);
                }
                if(GuiParam.miniIconUrl != null){
                    minimizeButtonImg = get_imgdata(GuiParam.miniIconUrl);
                }
                if(GuiParam.titleBarImgUrl != null){
                    titleBarImg = get_imgdata(GuiParam.titleBarImgUrl);
                }

                if(titleBarImg != null) bgImg = titleBarImg;
                if(bgImg == null){
                    // Without a title bar image the height comes from GuiParam.titlebarHeight, and
                    // the zero width lets the layout decide the width.
                    setPreferredSize(new Dimension(0, GuiParam.titlebarHeight));
                }

                Icon m = minimizeButtonImg == null ? new MinimizeIcon() : new ImageIcon(minimizeButtonImg);
                Icon c = closeButtonImg == null ? new CloseIcon() : new ImageIcon(closeButtonImg);

                mButton.setIcon(m);
                cButton.setIcon(c);

                if(minimizeButtonImg_focus != null){
                    mButton.setRolloverIcon(new ImageIcon(minimizeButtonImg_focus));
                }
                if(closeButtonImg_focus != null){
                    cButton.setRolloverIcon(new ImageIcon(closeButtonImg_focus));
                }

                init();
            }

            private void init(){
                cButton.setContentAreaFilled(false);
                cButton.setFocusPainted(false);
                cButton.setBorder(BorderFactory.createEmptyBorder());
                cButton.setOpaque(false);
                cButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
                cButton.setToolTipText(UtilActivator.getString("service.gui.tooltip.CLOSE"));
                cButton.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e){
                        // Posting WINDOW_CLOSING makes the frame's close operation and window
                        // listeners handle it like a system close.
                        frame.getToolkit().getSystemEventQueue().postEvent(
                            new WindowEvent(frame, WindowEvent.WINDOW_CLOSING) );
                    }
                });

                mButton.setContentAreaFilled(false);
                mButton.setFocusPainted(false);
                mButton.setBorder(BorderFactory.createEmptyBorder());
                mButton.setOpaque(false);
                mButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
                mButton.setToolTipText(UtilActivator.getString("service.gui.tooltip.MINIMIZE"));
                mButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // OR-ing keeps other state bits, such as maximized, while adding
                        // iconified.
                        frame.setExtendedState(Frame.ICONIFIED | frame
                            .getExtendedState());
                    }
                });

                setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

                JPanel buttons = new TransparentPanel();
                buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));

                buttons.add(mButton);
                buttons.add(Box.createHorizontalStrut(1));
                buttons.add(cButton);

                JPanel rightTopPanel = new TransparentPanel();
                rightTopPanel.setLayout(new BoxLayout(rightTopPanel, BoxLayout.Y_AXIS));
                // The strut pushes the buttons down by the configured top margin; NORTH inside
                // EAST places them in the top-right corner.
                rightTopPanel.add(Box.createVerticalStrut(GuiParam.titlebarMarginT));
                rightTopPanel.add(buttons);

                JPanel rightPanel = new TransparentPanel(new BorderLayout());
                rightPanel.add(rightTopPanel, BorderLayout.NORTH);
                add(rightPanel, BorderLayout.EAST);
            }

            /**
             * With an image, the title bar draws it unscaled, stays non-opaque, and takes its
             * preferred size from the image at paint time.
             */
            public final void paintComponent(Graphics g){
                if(bgImg != null){
                    int w = bgImg.getWidth(this);
                    int h = bgImg.getHeight(this);
                    setOpaque(false);
                    g.drawImage(bgImg, 0, 0, this);
                    super.paintComponent(g);
                    setPreferredSize(new Dimension(w, h));
                }
                else{
                    super.paintComponent(g);
                }
            }
        }

        /**
         * A 16x16 X made of three adjacent lines per diagonal, giving strokes three pixels thick;
         * translating back restores the caller's graphics origin.
         */
        private class CloseIcon implements Icon{
            private int width  = 16;
            private int height = 16;
            public CloseIcon() {}
            public void paintIcon(Component c, Graphics g, int x, int y) {
                g.translate(x, y);
                g.setColor(Color.BLACK);
                g.drawLine( 4,  4, 11, 11);
                g.drawLine( 4,  5, 10, 11);
                g.drawLine( 5,  4, 11, 10);
                g.drawLine(11,  4,  4, 11);
                g.drawLine(11,  5,  5, 11);
                g.drawLine(10,  4,  4, 10);
                g.translate(-x, -y);
            }
            public int getIconWidth(){return width;}
            public int getIconHeight(){return height;}
        }

        /**
         * A bar two pixels thick across rows 10 and 11 of a 16x16 icon.
         */
        private class MinimizeIcon implements Icon{
            private int width  = 16;
            private int height = 16;
            public MinimizeIcon() {}
            public void paintIcon(Component c, Graphics g, int x, int y) {
                g.translate(x, y);
                g.setColor(Color.BLACK);
                g.drawLine( 4,  11, 11, 11);
                g.drawLine( 4,  10, 11, 10);
                g.translate(-x, -y);
            }
            public int getIconWidth(){return width;}
            public int getIconHeight(){return height;}
        }

        /**
         * Moves the window by the mouse's offset from the press point. Example: window at
         * (300,200), press at (10,5), drag reported at (25,5) gives (315,200). Because the panel
         * moves with the window, the press offset stays valid for the whole drag.
         */
        private class DragWindowListener extends MouseAdapter{
            private MouseEvent start;
            private Point loc;
            private Window window;
            public void mousePressed(MouseEvent me){
                start = me;
            }

            public void mouseDragged(MouseEvent me){
                if (window == null) {
                    // The window is looked up on the first drag and cached for the listener's
                    // lifetime.
                    window = SwingUtilities.windowForComponent(me.getComponent());
                }

                loc = window.getLocation(loc);
                int x = loc.x - start.getX() + me.getX();
                int y = loc.y - start.getY() + me.getY();
                window.setLocation(x, y);
            }

            public void mouseReleased(MouseEvent me){
                // Hands the release to the frame's own listeners, including the recapture listener
                // from setBackGround; the coordinates are relative to this panel, which is what
                // that listener's contains check uses.
                for(MouseListener ml : frame.getMouseListeners()){
                    ml.mouseReleased(me);
                }
            }
        }
    }
}
