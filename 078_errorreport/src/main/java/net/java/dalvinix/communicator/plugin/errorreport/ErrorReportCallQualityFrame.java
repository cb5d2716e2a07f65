/*
 * Shows an end-of-call dialog, built on the error-report frame, where the user rates the call with
 * five clickable stars. The star widget tracks a hover level from mouse motion and a selected
 * level from clicks, and the frame reads the selected level when OK is pressed. The rating is
 * always sent as an analytics event. Only a rating below the threshold, with the call-rating error
 * report setting on, goes on to the inherited report path with its diagnostic checkboxes;
 * otherwise the window just closes. Pressing OK with no star chosen shows an error dialog and
 * leaves the window open.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.BorderLayout;
import java.awt.Component;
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

/**
 * Class for handling the screen that pops up at the end of a call, asking the user
 * to give the call a rating "out of five stars".
 *
 */
public class ErrorReportCallQualityFrame extends ErrorReportFrame
{
    private static final long serialVersionUID = 1L;

    private static final Logger sLog = Logger.getLogger(ErrorReportCallQualityFrame.class);

    private static final ResourceManagementService sRes = ErrorReportActivator.getResources();

    private static final String CALL_QUALITY_TEXT =
            sRes.getI18NString("plugin.errorreport.CALL_QUALITY");

    private static final String NO_RATING_TITLE =
            sRes.getI18NString("plugin.errorreport.CALL_QUALITY_NO_QUALITY_TITLE");

    private static final String NO_RATING_TEXT =
            sRes.getI18NString("plugin.errorreport.CALL_QUALITY_NO_QUALITY_TEXT");

    private static final String PREAMBLE =
            sRes.getI18NString("plugin.errorreport.CALL_QUALITY_HINT");

    private static final String GDPR_INFO =
            sRes.getI18NString("plugin.errorreport.CALL_QUALITY_GDPR_INFO");

    /**
     * The three star images are loaded once, when the class is initialised, and the widget sizes
     * every star slot from the hover image's width.
     */
    private static final BufferedImage STAR_HOVER =
            sRes.getBufferedImage("plugin.errorreport.STAR_HOVER").resolve();

    private static final BufferedImage STAR_SELECTED =
            sRes.getBufferedImage("plugin.errorreport.STAR_SELECTED").resolve();

    private static final BufferedImage STAR_UNSELECTED =
            sRes.getBufferedImage("plugin.errorreport.STAR_UNSELECTED").resolve();

    /**
     * Calls with a rating this high and above will not include diagnostics by default
     */
    protected static final int GOOD_CALL_RATING_THRESHOLD = 4;

    private RatingWidget mWidget;

    /**
     * Creates a new instance of ErrorReportCallQualityFrame
     *
     * @param title the title for the report window
     */
    public ErrorReportCallQualityFrame(String title)
    {
        super(ReportReason.CALL_END, ReportReason.CALL_END.getName(), null, false);
        // The minimum size is scaled, so the window grows with display scaling.
        setMinimumSize(new Dimension(ScaleUtils.scaleInt(560), ScaleUtils.scaleInt(450)));
        setTitle(title);
    }

    @Override
    protected JPanel createCheckboxes()
    {
        TransparentPanel widgetContainer = new TransparentPanel(new BorderLayout(ScaleUtils.scaleInt(4), ScaleUtils.scaleInt(1)));

        JLabel text = new JLabel(CALL_QUALITY_TEXT);
        // mWidget is only assigned here, so okPressed and getReportMessage depend on this method
        // having run before they are called.
        mWidget = new RatingWidget();

        widgetContainer.setBorder(ScaleUtils.createEmptyBorder(10, 0, 10, 0));
        widgetContainer.add(text, BorderLayout.WEST);
        widgetContainer.add(mWidget, BorderLayout.CENTER);
        widgetContainer.setAlignmentX(Component.LEFT_ALIGNMENT);

        // When the setting is on, the rating row is inserted at index 0 of the inherited checkbox
        // panel so it sits above the checkboxes. Otherwise only the rating row is returned and no
        // diagnostic options are shown.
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
        // The GDPR text is appended under the same setting that adds the diagnostic checkboxes, so
        // the two always appear together.
        return "<html>" + PREAMBLE + (ConfigurationUtils.sendCallRatingErrorReport() ? GDPR_INFO : "") + "</html>";
    }

    @Override
    protected void okPressed()
    {
        int level = mWidget.getLevel();
        getReportMessage();

        sLog.user("Ok pressed in call quality window");

        // The level stays -1 until a star is clicked, so here the window stays open and nothing is
        // sent.
        if (level < 0)
        {
            new ErrorDialog(NO_RATING_TITLE, NO_RATING_TEXT).showDialog();
        }
        else
        {
            ErrorReportActivator.getAnalyticsService().onEvent(AnalyticsEventType.CALL_RATING,
                    new String[]{"Rating", String.valueOf(level)});

            // For example, a 3-star rating with the setting on reaches the parent's okPressed. A
            // 4- or 5-star rating, or any rating with the setting off, closes the window without
            // that path.
            if (ConfigurationUtils.sendCallRatingErrorReport() && level < GOOD_CALL_RATING_THRESHOLD)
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
        return 2;
    }

    @Override
    protected String getReportMessage()
    {
        // For a 3-star rating this starts "CallRating: 3 Stars", then the title line, then the
        // parent's message. Before a star is clicked it reads -1.
        return "CallRating: " + mWidget.getLevel() + " Stars\nTitle: " + getTitle()
                + "\n" + super.getReportMessage();
    }

    @Override
    public boolean isEligibleForMswConfirmFrame()
    {
        return false;
    }

    /**
     * Rating widget which appears as a set of 5 stars
     *
     */
    public static class RatingWidget extends TransparentPanel
            implements MouseListener, MouseMotionListener
    {
        /**
         * The constant number of rating buttons (stars)
         */
        private static final int NUMBER_RATINGS = 5;

        /**
         * The gap between the stars
         */
        private static final int GAP = ScaleUtils.scaleInt(5);

        private static final long serialVersionUID = 1L;

        /**
         * The width of one star in pixels, used both for layout and to map a mouse x position to a
         * star.
         */
        private final int mStarSize;

        /**
         * The currently selected level
         */
        private int mLevel = -1;

        /**
         * The level that the mouse is currently hovering over
         */
        private int mMouseLevel = 0;

        /**
         * Creates a new instance of RatingWidget
         */
        public RatingWidget()
        {
            mStarSize = STAR_HOVER.getWidth();

            // Each of the five slots holds a star plus its trailing gap. With a 24-pixel star and
            // a gap of 5, the size is 145 by 25.
            Dimension size = new Dimension((mStarSize + GAP) * NUMBER_RATINGS,
                                           (mStarSize + 1));

            setPreferredSize(size);
            setMaximumSize(size);

            addMouseListener(this);
            addMouseMotionListener(this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void paintComponent(Graphics g)
        {
            super.paintComponent(g);

            Graphics2D graphics2D = (Graphics2D) g;
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Layers are drawn in this order, so hover stars cover selected ones and both cover
            // the unselected row. A level of -1 or 0 draws nothing, because the loop never runs.
            drawStars(g, STAR_UNSELECTED, NUMBER_RATINGS);
            drawStars(g, STAR_SELECTED, mLevel);
            drawStars(g, STAR_HOVER, mMouseLevel);
        }

        /**
         * Draws a series of stars at full opacity
         *
         * @param g the graphics to draw on
         * @param star the star to draw
         * @param number the number to draw
         */
        private void drawStars(Graphics g, BufferedImage star, int number)
        {
            for (int i = 0; i < number; ++i)
            {
                // Star i is drawn at the left edge of its slot, and every star shares the top
                // edge.
                int x = i * (mStarSize + GAP);
                int y = 0;
                g.drawImage(star, x, y, null);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseClicked(MouseEvent e)
        {
            // A hover level of 0 means the pointer is not over a star, so the click is ignored.
            // Once a star has been chosen, the widget offers no way back to -1.
            if (mMouseLevel != 0)
            {
                mLevel = mMouseLevel;
                repaint();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mousePressed(MouseEvent e)
        {
            // unused
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseReleased(MouseEvent e)
        {
            // unused
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseEntered(MouseEvent e)
        {
            // Computing the hover level on entry shows the highlight without waiting for the first
            // motion event.
            mouseMoved(e);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseExited(MouseEvent e)
        {
            // Repainting only when the hover level actually changes avoids needless redraws.
            if (mMouseLevel != 0)
            {
                mMouseLevel = 0;
                repaint();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseDragged(MouseEvent e)
        {
            // unused
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mouseMoved(MouseEvent e)
        {
            // Integer division maps x to a 1-based slot, and each gap counts with the star to its
            // left. With a 24-pixel star and a gap of 5, x from 0 to 28 gives 1, x = 29 gives 2
            // and x = 145 gives 6.
            int mouseLevel = (e.getX() / (mStarSize + GAP)) + 1;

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
                // Past the fifth slot the hover level is cleared, just as if the pointer had left
                // the widget.
                mouseExited(e);
            }
        }

        /**
         * Gets the level the user has currently rated the call at
         *
         * @return the rating, or -1 if it has no rating
         */
        protected int getLevel()
        {
            // The value is -1 before any click and 1 to 5 afterwards.
            return mLevel;
        }
    }
}
