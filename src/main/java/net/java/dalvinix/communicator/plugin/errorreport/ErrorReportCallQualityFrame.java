/*
 * Shows a call-rating window built on the error report frame: a five-star widget goes into the
 * checkbox area, and OK decides what happens next. With no star chosen, OK shows an error dialog
 * and the window stays open. Otherwise the rating goes to analytics, and the parent's report is
 * sent only when call-rating reports are enabled and the rating is below four; in every other case
 * the window just closes. The nested widget keeps a hovered level and a clicked level from mouse
 * events and paints the stars in three layers. Texts and star images load when the class
 * initialises, so the activator's resource service must be available by then.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaleUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.resources.ResourceManagementService;

public class ErrorReportCallQualityFrame extends ErrorReportFrame
{
    /**
     * For compiler.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Logger
     */
    private static final Logger sLog = Logger.getLogger(ErrorReportCallQualityFrame.class);

    /**
     * Resources.
     */
    private static final ResourceManagementService sRes = ErrorReportActivator.getResources();

    /**
     * Call quality text.
     */
    private static final String CALL_QUALITY_TEXT = sRes
        .getI18NString("plugin.errorreport.CALL_QUALITY");

    /**
     * Title and text of the dialog shown when OK is pressed before any star is clicked.
     */
    private static final String NO_RATING_TITLE = sRes
        .getI18NString("plugin.errorreport.CALL_QUALITY_NO_QUALITY_TITLE");

    private static final String NO_RATING_TEXT = sRes
        .getI18NString("plugin.errorreport.CALL_QUALITY_NO_QUALITY_TEXT");

    /**
     * Preamble.
     */
    private static final String PREAMBLE = sRes
        .getI18NString("plugin.errorreport.CALL_QUALITY_HINT");

    /**
     * Added to the hint only when call-rating error reports are enabled.
     */
    private static final String GDPR_INFO = sRes
        .getI18NString("plugin.errorreport.CALL_QUALITY_GDPR_INFO");

    /**
     * Images
     */
    private static final BufferedImage STAR_HOVER = sRes
        .getBufferedImage("plugin.errorreport.STAR_HOVER").resolve();
    private static final BufferedImage STAR_SELECTED = sRes
        .getBufferedImage("plugin.errorreport.STAR_SELECTED").resolve();
    private static final BufferedImage STAR_UNSELECTED = sRes
        .getBufferedImage("plugin.errorreport.STAR_UNSELECTED").resolve();

    /*
     * The threshold at or above which a call is considered a good quality call
     */
    protected static final int GOOD_CALL_RATING_THRESHOLD = 4;

    /*
     * Rating widget
     */
    private RatingWidget mWidget;

    /**
     * Reports with reason CALL_END, and sets a minimum size of 560x450 scaled for the display.
     */
    public ErrorReportCallQualityFrame(String callQualityTitle)
    {
        super(ReportReason.CALL_END, ReportReason.CALL_END.getName(), null, false);
        setMinimumSize(new Dimension(ScaleUtils.scaleInt(560), ScaleUtils.scaleInt(450)));
        setTitle(callQualityTitle);
    }

    /**
     * Also creates mWidget, so okPressed and getReportMessage rely on the parent calling this
     * first. When call-rating reports are enabled, the rating row goes in at index 0 above the
     * parent's checkboxes; otherwise the row stands alone and the parent's checkboxes are not
     * shown.
     */
    @Override
    protected JPanel createCheckboxes()
    {
        TransparentPanel widgetContainer = new TransparentPanel(new BorderLayout(ScaleUtils.scaleInt(4),
            ScaleUtils.scaleInt(1)));
        JLabel text = new JLabel(CALL_QUALITY_TEXT);
        mWidget = new RatingWidget();
        widgetContainer.setBorder(ScaleUtils.createEmptyBorder(10, 0, 10, 0));
        widgetContainer.add(text, BorderLayout.WEST);
        widgetContainer.add(mWidget, BorderLayout.CENTER);
        widgetContainer.setAlignmentX(LEFT_ALIGNMENT);

        if (ConfigurationUtils.sendCallRatingErrorReport())
        {
            JPanel checkboxes = super.createCheckboxes();
            checkboxes.add(widgetContainer, 0);
            return checkboxes;
        }
        return widgetContainer;
    }

    @Override
    protected String createHint()
    {
        return "<html>" + PREAMBLE +
               (ConfigurationUtils.sendCallRatingErrorReport() ? GDPR_INFO : "") +
               "</html>";
    }

    @Override
    protected void okPressed()
    {
        int level = mWidget.getLevel();

        sLog.user("Ok pressed in call quality window");

        // A level of -1 means no star has been clicked yet; hovering alone leaves it at -1.
        if (level < 0)
        {
            new ErrorDialog(NO_RATING_TITLE, NO_RATING_TEXT).showDialog();
        }
        else
        {
            ErrorReportActivator.getAnalyticsService().onEvent(
                    AnalyticsEventType.CALL_RATING,
                    new String[] { "Rating", String.valueOf(level) });
            // For example, a 3-star rating with reports enabled goes to the parent's okPressed to
            // send a report, while 4 or 5 stars, or any rating with reports disabled, only closes
            // the window.
            if (ConfigurationUtils.sendCallRatingErrorReport() &&
                    (level < GOOD_CALL_RATING_THRESHOLD))
            {
                super.okPressed();
            }
            else
            {
                dispose();
            }
        }
    }

    @Override
    protected int getTextEntryRows()
    {
        // The text entry area is two rows high in this window.
        return 2;
    }

    @Override
    protected String getReportMessage()
    {
        // Puts the rating and window title before the parent's message, for example "CallRating: 2
        // Stars".
        return "CallRating: " + mWidget.getLevel() + " Stars\n" +
               "Title: " + getTitle() + "\n" + super.getReportMessage();
    }

    /**
     * Star rating control that shows a hover preview and stores the level only when the user
     * clicks.
     */
    public static class RatingWidget extends TransparentPanel
        implements MouseListener, MouseMotionListener
    {
        private static final int NUMBER_RATINGS = 5;

        /**
         * Pixel gap after each star, scaled for the display.
         */
        private static final int GAP = ScaleUtils.scaleInt(5);

        /**
         * For compiler
         */
        private static final long serialVersionUID = 1L;

        /**
         * Size of all the images.
         */
        private final int mStarSize;

        /**
         * rating level
         */
        private int mLevel = -1;

        /**
         * rating level under the mouse
         */
        private int mMouseLevel = 0;

        public RatingWidget()
        {
            // The hover image's width sets the size for all three star images.
            mStarSize = STAR_HOVER.getWidth();
            // Fits five stars, each followed by a gap; for example, 20px stars with a 5px gap give
            // 125 by 21.
            Dimension size = new Dimension((mStarSize + GAP) * NUMBER_RATINGS, mStarSize + 1);
            setPreferredSize(size);
            setMaximumSize(size);
            addMouseListener(this);
            addMouseMotionListener(this);
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            Graphics2D graphics2D = (Graphics2D) g;
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

            // Paints in layers: five unselected stars, then selected stars up to mLevel (none at
            // -1, since the loop does not run), then hovered stars up to mMouseLevel on top, so
            // hovering previews over the saved rating.
            drawStars(g, STAR_UNSELECTED, NUMBER_RATINGS);
            drawStars(g, STAR_SELECTED, mLevel);
            drawStars(g, STAR_HOVER, mMouseLevel);
        }

        private void drawStars(Graphics g, BufferedImage star, int number)
        {
            for (int i = 0; i < number; i++)
            {
                // Star i is drawn at x = i*(size+gap); for example, with 20px stars and a 5px gap,
                // the third star (i=2) is at x = 50.
                int x = i * (mStarSize + GAP);
                int y = 0;
                g.drawImage(star, x, y, null);
            }
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            // A click counts only while the pointer is over a star cell; 0 means the pointer is
            // outside.
            if (mMouseLevel != 0)
            {
                mLevel = mMouseLevel;
                repaint();
            }
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
            // Entering sets the hover level at once, without waiting for a move event.
            mouseMoved(e);
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            if (mMouseLevel != 0)
            {
                mMouseLevel = 0;
                repaint();
            }
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
            // The level is 1 plus the index of the star-plus-gap cell that holds x, so the gap
            // after a star counts toward that star. For example, with 20px stars and a 5px gap, x
            // = 52 gives 52/25+1 = 3, and x of 125 or more gives 6, which is handled like leaving
            // the widget.
            int mouseLevel = e.getX() / (mStarSize + GAP) + 1;
            if (mouseLevel <= NUMBER_RATINGS)
            {
                if (mMouseLevel != mouseLevel)
                {
                    mMouseLevel = mouseLevel;
                    repaint();
                }
            }
            else
            {
                mouseExited(e);
            }
        }

        /**
         * Returns -1 until a star is clicked, otherwise a value from 1 to 5.
         */
        protected int getLevel()
        {
            return mLevel;
        }
    }

    @Override
    public boolean isEligibleForMswConfirmFrame()
    {
        return false;
    }
}
