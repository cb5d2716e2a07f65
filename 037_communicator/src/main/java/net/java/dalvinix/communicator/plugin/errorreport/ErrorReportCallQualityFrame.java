/*
 * Shows an error-report frame that asks the user to rate a finished call from one to five stars,
 * reusing ErrorReportFrame with screenshots turned off and the CALL_END reason. createCheckboxes
 * adds the star widget above the parent's checkboxes, and okPressed and getReportMessage later
 * read the widget's chosen level, so the widget must exist before either is called. On OK, an
 * unrated call shows an error dialog and keeps the frame open. Any rating is sent as an analytics
 * event, and only low ratings go on to the parent's report submission.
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
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Displays a panel inviting a user to leave call quality feedback.
 *
 */
public class ErrorReportCallQualityFrame extends ErrorReportFrame
{
    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;

    private static final Logger sLog =
            Logger.getLogger(ErrorReportCallQualityFrame.class);
    private static final ResourceManagementService sRes =
            UtilActivator.getResources();

    private static final String CALL_QUALITY_TEXT =
            sRes.getI18NString("plugin.errorreport.CALL_QUALITY");
    private static final String NO_RATING_TITLE =
            sRes.getI18NString("plugin.errorreport.CALL_QUALITY_NO_QUALITY_TITLE");
    private static final String NO_RATING_TEXT =
            sRes.getI18NString("plugin.errorreport.CALL_QUALITY_NO_QUALITY_TEXT");
    private static final String PREAMBLE =
            sRes.getI18NString("plugin.errorreport.CALL_QUALITY_HINT");

    private static final BufferedImage STAR_HOVER =
            sRes.getBufferedImage("plugin.errorreport.STAR_HOVER").resolve();
    private static final BufferedImage STAR_SELECTED =
            sRes.getBufferedImage("plugin.errorreport.STAR_SELECTED").resolve();
    private static final BufferedImage STAR_UNSELECTED =
            sRes.getBufferedImage("plugin.errorreport.STAR_UNSELECTED").resolve();

    private RatingWidget mWidget;

    /**
     * The first super argument is null, and the reason passed is the CALL_END report reason as a
     * string.
     */
    public ErrorReportCallQualityFrame(String title)
    {
        super(null, ReportReason.CALL_END.toString(), false);

        setIncludeScreenshots(false);
        setMinimumSize(new Dimension(560, 330));
        setTitle(title);
    }

    @Override
    protected JPanel createCheckboxes()
    {
        // Creates mWidget as a side effect, so okPressed and getReportMessage dereference a null
        // widget if they run before this override has run.
        JPanel checkboxes = super.createCheckboxes();
        TransparentPanel widgetContainer = new TransparentPanel(
                new BorderLayout(ScaleUtils.scaleInt(4), ScaleUtils.scaleInt(1)));
        JLabel text = new JLabel(CALL_QUALITY_TEXT);
        mWidget = new RatingWidget();

        widgetContainer.setBorder(ScaleUtils.createEmptyBorder(10, 0, 10, 0));
        widgetContainer.add(text, BorderLayout.WEST);
        widgetContainer.add(mWidget, BorderLayout.CENTER);
        checkboxes.add(widgetContainer, BorderLayout.NORTH);

        return checkboxes;
    }

    @Override
    protected String createHint()
    {
        return "<html>" + PREAMBLE + "</html>";
    }

    @Override
    protected void okPressed()
    {
        // A level of -1 means no star has been clicked yet, because the widget starts at -1 and
        // only a click changes it.
        int level = mWidget.mLevel;
        String text = getReportMessage();

        sLog.info("User pressed OK with level " + level + ", text: " + text);

        if (level < 0)
        {
            // The frame stays open, so the user can pick a rating and press OK again.
            new ErrorDialog(this, NO_RATING_TITLE, NO_RATING_TEXT).setVisible(true);
        }
        else
        {
            // The Text value comes from the overridden getReportMessage, so it already carries the
            // CallRating and Title lines.
            ErrorReportActivator.getAnalyticsService().onEvent(
                    AnalyticsEventType.CALL_RATING,
                    new String[]{"Rating", String.valueOf(level), "Text", text});

            // A rating of 4 or 5 stars closes the frame without sending a
            // report.
            if (level <= 3)
                super.okPressed();
            else
                dispose();
        }
    }

    protected int getTextEntryRows()
    {
        return 2;
    }

    protected String getReportMessage()
    {
        // For example, a two-star rating gives "CallRating: 2 Stars", then a Title line, then the
        // parent's message.
        return "CallRating: " + mWidget.mLevel + " Stars\n" +
                "Title: " + getTitle() + "\n" +
                super.getReportMessage();
    }

    @Override
    public boolean isEligibleForMswConfirmFrame()
    {
        return false;
    }

    /**
     * The star-based rating system.
     */
    private static class RatingWidget extends TransparentPanel
            implements MouseListener, MouseMotionListener
    {
        private static final int NUMBER_RATINGS = 5;
        private static final int GAP = ScaleUtils.scaleInt(5);
        private static final long serialVersionUID = 1L;
        private final int mStarSize;
        private int mLevel = -1;
        private int mMouseLevel = 0;

        public RatingWidget()
        {
            // Star spacing comes from the hover image's width, and the other two images are drawn
            // on the same grid.
            mStarSize = STAR_HOVER.getWidth();
            // Each star takes its width plus GAP, so the widget spans five such cells.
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

            Graphics2D graphics2D = (Graphics2D)g;

            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                        RenderingHints.VALUE_ANTIALIAS_ON);

            // Paints in layers. All five unselected stars go first, then the clicked rating over
            // them, then the hover stars on top, so hovering previews a rating over the saved one.
            // An mLevel of -1 draws no selected stars, because the loop does not run.
            drawStars(g, STAR_UNSELECTED, NUMBER_RATINGS);
            drawStars(g, STAR_SELECTED, mLevel);
            drawStars(g, STAR_HOVER, mMouseLevel);
        }

        private void drawStars(Graphics g, BufferedImage star, int number)
        {
            for (int i = 0; i < number; i++)
            {
                int x = i * (mStarSize + GAP);
                int y = 0;
                g.drawImage(star, x, y, null);
            }
        }

        @Override
        public void mouseClicked(java.awt.event.MouseEvent e)
        {
            // A click with no star under the pointer, for example past the fifth star, leaves the
            // rating unchanged.
            if (mMouseLevel == 0)
                return;
            mLevel = mMouseLevel;
            repaint();
        }

        @Override
        public void mousePressed(java.awt.event.MouseEvent e)
        {
        }

        @Override
        public void mouseReleased(java.awt.event.MouseEvent e)
        {
        }

        @Override
        public void mouseEntered(java.awt.event.MouseEvent e)
        {
            // Computes the hover level at once, so a star lights up without waiting for a move
            // event.
            mouseMoved(e);
        }

        @Override
        public void mouseExited(java.awt.event.MouseEvent e)
        {
            // Skipping the repaint when nothing is hovered avoids redrawing on every move past the
            // last star.
            if (mMouseLevel == 0)
                return;
            mMouseLevel = 0;
            repaint();
        }

        @Override
        public void mouseDragged(java.awt.event.MouseEvent e)
        {
        }

        @Override
        public void mouseMoved(java.awt.event.MouseEvent e)
        {
            // Integer division maps x to a 1-based star. With 20-pixel stars and a GAP of 5, x =
            // 47 gives 47 / 25 + 1 = 2, and gaps count toward the star on their left.
            int mouseLevel = (e.getX() / (mStarSize + GAP)) + 1;

            // x beyond the fifth cell gives 6 or more, which is treated like leaving the widget
            // and clears the hover.
            if (mouseLevel > NUMBER_RATINGS)
            {
                mouseExited(e);
                return;
            }
            // Repaints only when the hovered star changes.
            if (mMouseLevel == mouseLevel)
                return;
            mMouseLevel = mouseLevel;
            repaint();
        }

    }
}
