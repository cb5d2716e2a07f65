/*
 * Shows an end-of-call report window in which the user rates call quality with a five-star widget
 * above the usual report fields, with screenshots left out. On OK, a missing rating brings up an
 * error dialog and leaves the window open. Otherwise the rating and report text go to analytics,
 * and then ratings of three or fewer stars continue into the normal report submission while higher
 * ratings just close the window. The nested widget paints unselected, selected and hover stars in
 * layers and maps the pointer's x position to a star count.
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

public class ErrorReportCallQualityFrame extends ErrorReportFrame {
  private static final long serialVersionUID = 1L;

  private static final Logger sLog = Logger.getLogger(ErrorReportCallQualityFrame.class);
  /**
   * All strings and star images below are fetched once when the class loads, so the resource
   * service must already be available by then.
   */
  private static final ResourceManagementService sRes = UtilActivator.getResources();

  private static final String CALL_QUALITY_TEXT = sRes.getI18NString("plugin.errorreport.CALL_QUALITY");
  private static final String NO_RATING_TITLE = sRes.getI18NString("plugin.errorreport.CALL_QUALITY_NO_QUALITY_TITLE");
  private static final String NO_RATING_TEXT = sRes.getI18NString("plugin.errorreport.CALL_QUALITY_NO_QUALITY_TEXT");
  private static final String PREAMBLE = sRes.getI18NString("plugin.errorreport.CALL_QUALITY_HINT");
  private static final String GDPR_INFO = sRes.getI18NString("plugin.errorreport.POP_UP_GDPR_INFO");

  private static final BufferedImage STAR_HOVER = sRes.getBufferedImage("plugin.errorreport.STAR_HOVER").resolve();
  private static final BufferedImage STAR_SELECTED = sRes.getBufferedImage("plugin.errorreport.STAR_SELECTED").resolve();
  private static final BufferedImage STAR_UNSELECTED = sRes.getBufferedImage("plugin.errorreport.STAR_UNSELECTED").resolve();

  private RatingWidget mWidget;

  public ErrorReportCallQualityFrame(final String title) {
    super(ReportReason.CALL_END, ReportReason.CALL_END.getName(), null, false);

    setIncludeScreenshots(false);
    setMinimumSize(new Dimension(ScaleUtils.scaleInt(560), ScaleUtils.scaleInt(450)));
    setTitle(title);
  }

  @Override
  protected JPanel createCheckboxes() {
    JPanel checkboxes = super.createCheckboxes();

    TransparentPanel widgetContainer = new TransparentPanel(new BorderLayout(ScaleUtils.scaleInt(4), ScaleUtils.scaleInt(1)));
    JLabel text = new JLabel(CALL_QUALITY_TEXT);
    mWidget = new RatingWidget();

    widgetContainer.setBorder(ScaleUtils.createEmptyBorder(10, 0, 10, 0));
    widgetContainer.add(text, BorderLayout.WEST);
    widgetContainer.add(mWidget, BorderLayout.CENTER);
    checkboxes.add(widgetContainer, BorderLayout.NORTH);

    return checkboxes;
  }

  @Override
  protected String createHint() {
    return "<html>" + PREAMBLE + GDPR_INFO +"</html>";
  }

  @Override
  protected void okPressed() {
    // -1 means the user never clicked a star.
    int level = mWidget.mLevel;
    // Uses the overridden getReportMessage, so the analytics text below already carries the
    // "CallRating" and "Title" prefix lines.
    String text = getReportMessage();

    sLog.user("Ok pressed in call quality window, with level " + level + ", text: " + text);

    if (level < 0) {
      new ErrorDialog(this, NO_RATING_TITLE, NO_RATING_TEXT).setVisible(true);
      return;
    }

    ErrorReportActivator.getAnalyticsService().onEvent(AnalyticsEventType.CALL_RATING, "Rating", String.valueOf(level), "Text", text);

    // For example, a rating of 3 sends a full report through the superclass, while a rating of 4
    // or 5 only closes the window, since analytics were already sent above.
    if (level <= 3) {
      super.okPressed();
    } else {
      dispose();
    }
  }

  @Override
  protected int getTextEntryRows() {
    return 2;
  }

  @Override
  protected String getReportMessage() {
    // For example, a rating of 4 gives "CallRating: 4 Stars", then the title line, then the
    // superclass message; with no rating the line reads -1.
    return "CallRating: " + mWidget.mLevel + " Stars\n" + "Title: " + getTitle() + "\n" + super.getReportMessage();
  }

  /**
   * Star rating bar: a click fixes the hovered star count as the rating.
   */
  private static class RatingWidget extends TransparentPanel implements MouseListener, MouseMotionListener {
    private static final int NUMBER_RATINGS = 5;
    private static final int GAP = ScaleUtils.scaleInt(5);

    private static final long serialVersionUID = 1L;

    private final int mStarSize;
    /**
     * Chosen rating, -1 until the first click and 1 to 5 afterwards; mMouseLevel is the hovered
     * count, 0 when the pointer is off the stars.
     */
    private int mLevel;
    private int mMouseLevel;

    public RatingWidget() {
      mLevel = -1;
      mMouseLevel = 0;
      // The hover image's width sets the spacing and height for all three images.
      mStarSize = STAR_HOVER.getWidth();

      // For example, with 20-pixel stars and a scaled gap of 5, the widget is 125 by 21 pixels.
      final Dimension size = new Dimension(((this.mStarSize + GAP)*NUMBER_RATINGS), this.mStarSize + 1);
      this.setPreferredSize(size);
      this.setMaximumSize(size);

      this.addMouseListener(this);
      this.addMouseMotionListener(this);
    }

    @Override
    protected void paintComponent(final Graphics g) {
      super.paintComponent(g);

      Graphics2D graphics2D = (Graphics2D) g;
      graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      // Layers are drawn in order: all five unselected stars, then the chosen rating over them
      // (none while mLevel is -1, because the loop does not run), then the hover stars on top.
      this.drawStars(g, STAR_UNSELECTED, NUMBER_RATINGS);
      this.drawStars(g, STAR_SELECTED, this.mLevel);
      this.drawStars(g, STAR_HOVER, this.mMouseLevel);
    }

    private void drawStars(final Graphics g, final BufferedImage star, final int number) {
      for (int i=0; i<number; i++) {
        final int x = i*(this.mStarSize + GAP);
        final int y = 0;
        g.drawImage(star, x, y, null);
      }
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
      // A click counts only while the pointer is over a star, and the rating is taken from the
      // hover count.
      if (this.mMouseLevel != 0) {
        this.mLevel = this.mMouseLevel;
        this.repaint();
      }
    }

    @Override
    public void mousePressed(final MouseEvent e) {}

    @Override
    public void mouseReleased(final MouseEvent e) {}

    @Override
    public void mouseEntered(final MouseEvent e) {
      this.mouseMoved(e);
    }

    @Override
    public void mouseExited(final MouseEvent e) {
      if (this.mMouseLevel != 0) {
        this.mMouseLevel = 0;
        this.repaint();
      }
    }

    @Override
    public void mouseDragged(final MouseEvent e) {}

    @Override
    public void mouseMoved(final MouseEvent e) {
      // Each star owns its image plus the gap to its right. With 20-pixel stars and a gap of 5,
      // x=0 to 24 gives 1, x=60 gives 3, and x=130 gives 6, which exceeds five and is treated as
      // leaving the widget.
      int mouseLevel = e.getX() / (this.mStarSize+GAP) + 1;

      if (mouseLevel <= NUMBER_RATINGS) {
        if (this.mMouseLevel != mouseLevel) {
          this.mMouseLevel = mouseLevel;
          this.repaint();
        }
      } else {
        this.mouseExited(e);
      }
    }

  }
  @Override
  public boolean isEligibleForMswConfirmFrame() {
    return false;
  }
}
