package net.java.dalvinix.communicator.impl.browserpanel;

import java.util.concurrent.atomic.AtomicInteger;

import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelDisplayer;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;

import org.jitsi.util.CustomAnnotations;
import org.jitsi.util.Logger;

/**
 * Implementation of the {@link BrowserPanelService}
 */
public class BrowserPanelServiceImpl implements BrowserPanelService
{
    private static final Logger sLog = Logger.getLogger(BrowserPanelServiceImpl.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public BrowserPanelDisplayer getBrowserPanelDisplayer(final UrlCreator url)
    {
        return new BrowserPanelDisplayerImpl(url, null);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public BrowserPanelDisplayer getBrowserPanelDisplayer(final UrlCreator url,
            @CustomAnnotations.Nullable String targetRes)
    {
        return new BrowserPanelDisplayerImpl(url, targetRes);
    }

    /**
     * Implementation of the BrowserPanelDisplayer returned by this service. Apart from pass through of the
     * <code>setVisible</code> method, this needs to finish off the creation of the request (including a Short Lived
     * Login Token) in the thread which receives the callback from the CommPortal service. This callback is invoked
     * using an asynchronous call within the same service, and as such its threading profile may not be known.
     */
    private class BrowserPanelDisplayerImpl implements BrowserPanelDisplayer
    {
        private UrlCreator mUrlCreator;
        private final Object mDisplayLock = new Object();
        private BrowserPanel mWebPanel;
        /**
         * Despite the "s" prefix this is a per-displayer field. It is fetched once, when the
         * displayer is constructed.
         */
        private final AnalyticsService sAnalyticsService = BrowserPanelActivator.getAnalyticsService();
        private final String mTargetRes;
        private final AtomicInteger mLatestRequest = new AtomicInteger();

        private BrowserPanelDisplayerImpl(final UrlCreator urlCreator, @CustomAnnotations.Nullable String targetRes)
        {
            mUrlCreator = urlCreator;
            mTargetRes = targetRes;
        }

        @Override
        public void setVisible(final boolean visible)
        {
            sLog.debug("Asked to set visible web window " + visible);
            // This fires only for the conference target resource, and only on show requests.
            if (visible && "plugin.toolsmenuoptions.menu.CONFERENCE".equals(mTargetRes)) {
                sAnalyticsService.onEvent(AnalyticsEventType.NSERIES_CONF_START);
            }
            final int request = mLatestRequest.incrementAndGet();
            // Perform the visibility change in a separate thread.
            new Thread("Browser Panel Display thread") {
                @Override
                public void run() {
                    synchronized (mDisplayLock) {
                        // A later call supersedes this one; its own thread applies the final state.
                        if (request != mLatestRequest.get()) {
                            return;
                        }
                        // A new panel requests a token in its constructor, so it is not refreshed.
                        // An existing panel being shown is refreshed so that it requests a fresh
                        // token.
                        if (mWebPanel == null || mWebPanel.isDisposed()) {
                            if (!visible) {
                                // Nothing live to hide.
                                return;
                            }
                            mWebPanel = BrowserPanel.getBrowserPanel(mUrlCreator);
                        } else if (visible) {
                            mWebPanel.refresh();
                        }
                        // Hiding only reaches here when there is a live panel.
                        if (!visible) {
                            // Disposing unregisters the token callback. Clearing the field makes
                            // the next show create a new panel.
                            mWebPanel.dispose();
                            mWebPanel = null;
                        } else {
                            mWebPanel.setFocus();
                        }
                    }
                }
            }.start();
        }
    }

}
