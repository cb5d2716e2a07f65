package net.java.dalvinix.communicator.impl.browserpanel;

import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.commportal.CPSessionCallback;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * A base class for creating other types of browser frames. This class is a CommPortal session callback; for CommPortal URLs it
 * requests a session id from the CommPortal before navigating.
 */
public abstract class BrowserPanel implements CPSessionCallback
{
	/** The logger. */
	private static final Logger     sLog = Logger.getLogger( BrowserPanel.class );

	/** The url generator for creating full URL. */
	private final BrowserPanelService.UrlCreator        mUrlCreator;

	/** The CommPortal session ID. */
	private String                        mSessionId;

	/** true if the URL to be created is a CommPortal URL. */
	private final boolean           mIsCommPortalUrl;

	/**
	 * Get a browser panel for the current platform.
	 * 
	 * @param urlCreator
	 *            the creator of the url to display
	 * @param title
	 *            the title of the window
	 * @param configLocation
	 *            the configuration location of the window
	 * @param isCommPortalUrl
	 *            true if the URL to be created is a CommPortal URL that requires a session ID
	 * @return the panel to display
	 */
	public static BrowserPanel getBrowserPanel( BrowserPanelService.UrlCreator urlCreator, String title, String configLocation, boolean isCommPortalUrl )
	{
		// useSwtEmbeddedBrowser always returns false, so every panel built here is an
		// ExternalBrowserPanel.
		if ( BrowserPanelActivator.useSwtEmbeddedBrowser() )
		{
			return new EmbeddedBrowserPanel( urlCreator, title, configLocation, isCommPortalUrl );
		}

		return new ExternalBrowserPanel( urlCreator, title, configLocation, isCommPortalUrl );
	}

	/**
	 * Constructor.
	 * 
	 * @param urlCreator
	 *            the creator of the url to display
	 * @param title
	 *            the title of the frame
	 * @param configLocation
	 *            the configuration location of the frame
	 * @param isCommPortalUrl
	 *            true if the URL to be created is a CommPortal URL that requires a session ID
	 */
	BrowserPanel( BrowserPanelService.UrlCreator urlCreator, String title, String configLocation, boolean isCommPortalUrl )
	{
		// Save off the creator and the CommPortal state.
		mUrlCreator = urlCreator;
		mIsCommPortalUrl = isCommPortalUrl;
		sLog.info( "Creating BrowserPanel for creater " + mUrlCreator );
	}

	/**
	 * The displayer checks this to decide whether its panel must be replaced by a new one.
	 */
	abstract boolean isDisposed();

	/**
	 * Get the CommPortal state.
	 * 
	 * @return true if the URL to be created is a CommPortal URL that requires a session ID.
	 */
	boolean isCommPortalUrl()
	{
		return mIsCommPortalUrl;
	}

	/**
	 * Clear the session ID.
	 */
	void clearSessionId()
	{
		// With the stored ID cleared, the next onSessionIdRetrieved navigates even if it delivers
		// the same ID as before.
		mSessionId = null;
	}

	@Override
	public void onSessionIdRetrieved( String commpUrl, String sessionId )
	{
		// Navigate only when the ID is new or has changed. A repeated callback with the same ID is
		// ignored, so the page is not reloaded.
		if ( mSessionId == null || !mSessionId.equals( sessionId ) )
		{
			sLog.debug( "Got a session ID and it's changed (was " + CommPortalService.obfuscateSessionId( mSessionId ) + ", now " +
					CommPortalService.obfuscateSessionId( sessionId ) + ")" );
			// Store the ID before navigating, so a callback arriving during navigation with the
			// same ID does nothing.
			mSessionId = sessionId;
			navigateToUrl( mUrlCreator.createUrl( commpUrl, sessionId ) );
		}
	}

	/**
	 * Cleanup any resources used by the panel.
	 */
	public void dispose()
	{
		// The panel registers itself as a session callback, so it has to unregister here to stop
		// receiving session IDs after disposal.
		BrowserPanelActivator.getCommPortalService().unRegisterSessionCallback( this );
	}

	/**
	 * Refresh the web browser.
	 */
	public abstract void refresh();

	/**
	 * Navigate to the last known URL.
	 * <p/>
	 * If the URL is not a CommPortal URL, this method should be called as soon as the display is ready. If there is a CommPortal
	 * URL, this method will navigate to the URL through the onSessionIdRetrieved callback method which will navigate when the
	 * CommPortal responds with a session ID.
	 */
	void navigateToUrl()
	{
		if ( mIsCommPortalUrl )
		{
			// This only requests an ID. Navigation happens later in onSessionIdRetrieved, with
			// this panel as the callback.
			BrowserPanelActivator.getCommPortalService().getSessionId( this );
		}
		else
		{
			// Non-CommPortal URLs are built with a null CommPortal URL and a null session ID.
			navigateToUrl( mUrlCreator.createUrl( null, null ) );
		}
	}

	/**
	 * Navigate to the given url String.
	 * 
	 * @param url the url to navigate to
	 */
	abstract void navigateToUrl( String url );

	/**
	 * Set focus in the panel.
	 */
	public abstract void setFocus();

	abstract boolean urlIsReachable();

}
