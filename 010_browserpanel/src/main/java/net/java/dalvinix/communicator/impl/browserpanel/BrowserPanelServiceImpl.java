/*
 * Builds displayers that show or hide a browser panel, each bound to one URL creator and an
 * optional target resource. Every setVisible call takes a new request number and starts its own
 * thread. Under a lock held per displayer, only the thread whose number is still the latest acts:
 * it creates, refreshes and focuses the panel, or disposes it. Threads that are already stale when
 * they get the lock return without effect.
 */
package net.java.dalvinix.communicator.impl.browserpanel;

import java.util.concurrent.atomic.AtomicInteger;

import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelDisplayer;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;

import org.jitsi.util.CustomAnnotations;
import org.jitsi.util.Logger;

public class BrowserPanelServiceImpl implements BrowserPanelService {
    private static final Logger sLog = Logger.getLogger(BrowserPanelServiceImpl.class);

    @Override
    public BrowserPanelDisplayer getBrowserPanelDisplayer(UrlCreator url) {
        // Passes no target resource, the same as calling the other overload with null.
        return new BrowserPanelDisplayerImpl(url, null);
    }

    @Override
    public BrowserPanelDisplayer getBrowserPanelDisplayer(UrlCreator url, @CustomAnnotations.Nullable String targetRes) {
        return new BrowserPanelDisplayerImpl(url, targetRes);
    }

    private class BrowserPanelDisplayerImpl
        implements BrowserPanelDisplayer {

        private final Object mDisplayLock = new Object();
        private UrlCreator mUrlCreator;
        private BrowserPanel mWebPanel;
        private final String mTargetRes;
        /**
         * Counts setVisible calls; only the thread holding the newest number may change the panel.
         */
        private final AtomicInteger mLatestRequest = new AtomicInteger();

        private BrowserPanelDisplayerImpl(UrlCreator urlCreator, String targetRes) {
            mUrlCreator = urlCreator;
            mTargetRes = targetRes;
        }

        @Override
        public void setVisible(final boolean visible) {

            sLog.debug("Asked to set visible web window " + visible + ", targetRes=" + mTargetRes);
            // Example: show, then quickly hide, gives requests 1 and 2; if thread 1 gets the lock
            // after the hide call, it sees 2 and exits, and thread 2 disposes any live panel.
            final int request = mLatestRequest.incrementAndGet();
            new Thread("Browser Panel Display thread") {

                @Override
                public void run() {
                    // Serialises panel creation, refresh and disposal among this displayer's
                    // threads.
                    synchronized (mDisplayLock) {
                        // A later call supersedes this one; its own thread applies the final state.
                        if (request != mLatestRequest.get()) {
                            return;
                        }
                        // A new panel is made to show when none is live; a hide with none live
                        // does nothing.
                        if (mWebPanel == null || mWebPanel.isDisposed()) {
                            if (!visible) {
                                return;
                            }
                            mWebPanel = BrowserPanel.getBrowserPanel(mUrlCreator);
                        } else if (visible) {
                            //this panel is already in use: refresh it, then display it
                            mWebPanel.refresh();
                        }
                        if (!visible) {
                            mWebPanel.dispose();
                            // Clearing the field makes the next show build a fresh panel.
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
