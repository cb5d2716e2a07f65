/*
 * Declares a service returning a BrowserPanelDisplayer built from a caller's UrlCreator and a
 * cache flag; one overload also takes an extension bundle prefix.
 */
package net.java.dalvinix.communicator.service.browserpanel;

public interface BrowserPanelService{

    BrowserPanelDisplayer getBrowserPanelDisplayer(UrlCreator urlCreator,
                                                   boolean useCache,
                                                   String extensionBundlePrefix);

    BrowserPanelDisplayer getBrowserPanelDisplayer(UrlCreator urlCreator,
                                                   boolean useCache);

    interface UrlCreator {
        /**
         * Callers supply this to turn a name and language into a URL string.
         */
        String createUrl(String name, String language);
    }
}
