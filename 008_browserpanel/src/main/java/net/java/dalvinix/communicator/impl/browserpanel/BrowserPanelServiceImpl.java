package net.java.dalvinix.communicator.impl.browserpanel;

import java.util.concurrent.atomic.AtomicInteger;

import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelDisplayer;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;

import org.jitsi.util.Logger;

/**
 * The implementation of the BrowserPanelService that allows getting a BrowserPanelDisplayer object to display a web browser.
 */
public class BrowserPanelServiceImpl implements BrowserPanelService
{
	/** The logger. */
	private static final Logger sLog = Logger.getLogger( BrowserPanelServiceImpl.class );

	/**
	 * {@inheritDoc}
	 */
	public BrowserPanelDisplayer getBrowserPanelDisplayer( BrowserPanelService.UrlCreator url, String title, String configLocation,
			boolean isCommPortalUrl )
	{
		// Each call gets its own displayer, with its own lock and panel, so displayers share no
		// state.
		return new BrowserPanelDisplayerImpl( url, title, configLocation, isCommPortalUrl );
	}

	/**
	 * An internal class that implements the BrowserPanelDisplayer methods. This class wraps a BrowserPanel. If called multiple
	 * times, it will create a new BrowserPanel if the old one has been disposed.
	 */
	private class BrowserPanelDisplayerImpl implements BrowserPanelDisplayer
	{
		/** This object is used for synchronizing web display. */
		private final Object          mDisplayLock = new Object();

		/** The title of the browser frame. */
		private final String          mTitle;

		/** The configLocation key for loading / saving frame state. */
		private final String          mConfigLocation;

		/** The URL creator used to generate needed URLs. */
		private UrlCreator            mUrlCreator;

		/** The current created web frame. Sometimes this will be null, for example when the BrowserPanelDisplayer is first created. */
		private BrowserPanel           mWebPanel;

		/** true if the URL to be created is a CommPortal URL that requires a session ID */
		private final boolean         mIsCommPortalUrl;

		/** Counts setVisible calls, so a display thread can tell that a later call superseded it. */
		private final AtomicInteger   mLatestRequest = new AtomicInteger();

		/**
		 * Constructor.
		 * 
		 * @param urlCreator the creator for the URL
		 * @param title the title of the page
		 * @param configLocation the configuration location
		 * @param isCommPortalUrl true if the URL to be created is a CommPortal URL that requires a session ID
		 */
		private BrowserPanelDisplayerImpl( UrlCreator urlCreator, String title, String configLocation, boolean isCommPortalUrl )
		{
			mUrlCreator = urlCreator;
			mTitle = title;
			mConfigLocation = configLocation;
			mIsCommPortalUrl = isCommPortalUrl;
		}

		/**
		 * {@inheritDoc} Creates a new panel if there is none or the current one is disposed, refreshes an existing panel when made
		 * visible, and disposes the panel when hidden.
		 * <p/>
		 * The work is done on a new thread and calls are serialized on a lock, so concurrent calls are processed one at a time.
		 */
		@Override
		public void setVisible( final boolean visible )
		{
			sLog.debug( "Asked to set visible web window " + visible );
			// The work runs on a new thread so the caller is not blocked by panel creation or the
			// lock. The lock serialises calls and only the thread of the most recent call applies its
			// request, so the final state matches the last call.
			final int request = mLatestRequest.incrementAndGet();
			new Thread( "Browser Panel Display thread " + mTitle )
			{
				@Override
				public void run()
				{
					synchronized ( mDisplayLock )
					{
						if ( request != mLatestRequest.get() )
						{
							// A later call supersedes this one.
							return;
						}
						// If mWebPanel is null or it has been closed, create a new window and initiate the navigation request.
						if ( mWebPanel == null || mWebPanel.isDisposed() )
						{
							if ( !visible )
							{
								// Nothing live to hide.
								return;
							}
							mWebPanel = BrowserPanel.getBrowserPanel( mUrlCreator, mTitle, mConfigLocation, mIsCommPortalUrl );
						}
						else if ( visible )
						{
							mWebPanel.refresh();
						}

						// A hide request only reaches here when there is a live panel.
						if ( !visible )
						{
							mWebPanel.dispose();
							// Clearing the reference makes the next visible request build a new
							// panel instead of reusing a disposed one.
							mWebPanel = null;
						}
						else
						{
							mWebPanel.setFocus();
						}
					}
				}
			}.start();
		}
	}
}
