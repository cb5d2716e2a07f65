/*
 * Returns displayers that show or hide a browser panel for one URL creator. Each setVisible call
 * hands the work to a new thread, and a per-displayer lock keeps those threads from overlapping.
 * Showing builds a panel when there is none or the current one reports itself disposed, otherwise
 * refreshes it, and then focuses it. Hiding disposes any live panel and drops the reference.
 */
package net.java.dalvinix.communicator.impl.browserpanel;

import com.drew.lang.annotations.Nullable;

import java.util.concurrent.atomic.AtomicInteger;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelDisplayer;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;

import org.jitsi.util.Logger;

/**
 * Implementation of {@link BrowserPanelService}- returns a
 * {@link BrowserPanelDisplayer} whose display functions run on a separate
 * thread as it may be a lengthy operation.
 *
 */
public class BrowserPanelServiceImpl implements BrowserPanelService
{
  private static final Logger sLog = Logger.getLogger(BrowserPanelServiceImpl.class);
  public BrowserPanelDisplayer getBrowserPanelDisplayer(final UrlCreator aUrl,
                                                        boolean aIsCommPortalUrl)
  {
    // Passes a null target resource, so displayers from this overload never send the
    // conference-start analytics event.
    return new BrowserPanelDisplayerImpl(aUrl, aIsCommPortalUrl, null);
  }

  @Override
  public BrowserPanelDisplayer getBrowserPanelDisplayer(UrlCreator aUrl,
                                                        boolean aIsCommPortalUrl,
                                                        @Nullable String targetRes)
  {
    return new BrowserPanelDisplayerImpl(aUrl, aIsCommPortalUrl, targetRes);
  }

  private class BrowserPanelDisplayerImpl implements BrowserPanelDisplayer
  {
    private final Object mDisplayLock = new Object();
    private UrlCreator mUrlCreator;
    private BrowserPanel mWebPanel;
    private final AnalyticsService sAnalyticsService = BrowserPanelActivator.getAnalyticsService();
    private final boolean mIsCommPortalUrl;
    private final String mTargetRes;
    /**
     * Each setVisible call stamps its thread with the next value. Example: calls 1 and 2 arrive
     * quickly and thread 1 takes the lock second. It reads 2, which is not its stamp of 1, so it
     * returns.
     */
    private final AtomicInteger mLatestRequest = new AtomicInteger();

    private BrowserPanelDisplayerImpl(final UrlCreator aUrl,
                                      boolean aIsCommPortalUrl,
                                      String aTargetRes)
    {
      mUrlCreator = aUrl;
      mIsCommPortalUrl = aIsCommPortalUrl;
      mTargetRes = aTargetRes;
    }

    @Override
    public void setVisible(final boolean visible)
    {
      sLog.debug("Asked to set visible web window " + visible);
      // Fires only on show, and before the display thread runs.
      if (visible && "plugin.toolsmenuoptions.menu.CONFERENCE".equals(mTargetRes))
      {
        sAnalyticsService.onEvent(AnalyticsEventType.NSERIES_CONF_START);
      }

      // A new thread per call keeps the possibly slow browser launch and session lookup off the
      // caller. Two quick calls may run in either order, so only the latest call's thread acts.
      final int request = mLatestRequest.incrementAndGet();
      new Thread("Browser Panel Display thread")
      {
        @Override
        public void run()
        {
          synchronized (mDisplayLock)
          {
            if (request != mLatestRequest.get())
            {
              return;
            }
            // A newly built panel navigates while it is constructed, so refresh is only needed
            // when an existing panel is reused.
            if (visible && (mWebPanel == null || mWebPanel.isDisposed()))
            {
              mWebPanel = BrowserPanel.getBrowserPanel(mUrlCreator,
                                                        mIsCommPortalUrl);
            }
            else if (visible)
            {
              mWebPanel.refresh();
            }
            if (!visible)
            {
              if (mWebPanel != null && !mWebPanel.isDisposed())
              {
                mWebPanel.dispose();
              }
              // Cleared even when the panel was already disposed, so the next show builds a fresh
              // one.
              mWebPanel = null;
            }
            else
            {
              // Non-null here, because the visible branch above either created the panel or found
              // a live one.
              mWebPanel.setFocus();
            }
          }
        }
      }.start();
    }


  }
}
