package net.java.dalvinix.communicator.impl.browserpanel;

import java.util.concurrent.atomic.AtomicInteger;

import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelDisplayer;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;

import org.jitsi.util.CustomAnnotations;
import org.jitsi.util.Logger;

public class BrowserPanelServiceImpl implements BrowserPanelService {
    private static final Logger sLog = Logger.getLogger(BrowserPanelServiceImpl.class);

    @Override
    public BrowserPanelDisplayer getBrowserPanelDisplayer(UrlCreator urlCreator) {
        return new BrowserPanelDisplayerImpl(urlCreator, null);
    }

    @Override
    public BrowserPanelDisplayer getBrowserPanelDisplayer(UrlCreator urlCreator, @CustomAnnotations.Nullable String targetResUid) {
        return new BrowserPanelDisplayerImpl(urlCreator, targetResUid);
    }

    /**
     * Each displayer owns at most one panel, created from the url creator when needed.
     */
    private class BrowserPanelDisplayerImpl implements BrowserPanelDisplayer
    {
        private final Object mDisplayLock = new Object();
        // counts setVisible calls; only the display thread of the latest call applies its request
        private final AtomicInteger mLatestRequest = new AtomicInteger();
        private UrlCreator mUrlCreator;
        // the web window this displayer looks after
        private BrowserPanel mWebPanel;
        private final String mTargetRes;

        private BrowserPanelDisplayerImpl(UrlCreator urlCreator, String targetRes)
        {
            // Keep the url creator rather than a url, so the url is generated
            // when the window opens
            mUrlCreator = urlCreator;
            mTargetRes = targetRes;
        }

        /**
         * Makes window visible to the user
         * @param visible true to show the window, false to dispose of it
         */
        public void setVisible(final boolean visible)
        {
            sLog.debug("Asked to set visible web window " + visible);
            // Runs on a new thread per call so the caller never waits. Threads may start in any
            // order, so only the thread of the latest call applies its request, under the lock.
            final int request = mLatestRequest.incrementAndGet();
            new Thread("Browser Panel Display thread")
            {
                public void run()
                {
                    synchronized (mDisplayLock)
                    {
                        if (request != mLatestRequest.get())
                        {
                            // A later call supersedes this one.
                            return;
                        }
                        // A newly created panel skips the refresh below.
                        if (mWebPanel == null || mWebPanel.isDisposed())
                        {
                            if (!visible)
                            {
                                // Nothing live to hide.
                                return;
                            }
                            // Has not been created yet or must be re-created
                            mWebPanel = BrowserPanel.getBrowserPanel(mUrlCreator);
                        } else if (visible)
                        {
                            // refresh url of a window already visible (notify change of resource)
                            // Only refresh when we are viewing the window.
                            mWebPanel.refresh();
                        }
                        // Hiding only reaches here when there is a live panel.
                        if (!visible)
                        {
                            // Hiding the window disposes of it.
                            mWebPanel.dispose();
                            // Cleared so the next show builds a new panel rather than reusing a
                            // disposed one.
                            mWebPanel = null;
                        }
                        else
                        {
                            // bring window to front to be seen by user (has already been refreshed)
                            mWebPanel.setFocus();
                        }
                    }
                }
            }.start();
        }
    }
}
