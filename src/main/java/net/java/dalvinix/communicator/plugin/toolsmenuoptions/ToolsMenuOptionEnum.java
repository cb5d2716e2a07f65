package net.java.dalvinix.communicator.plugin.toolsmenuoptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The options that appear in the tools menu.
 */
public enum ToolsMenuOptionEnum implements BrowserPanelService.UrlCreator
{
    /**
     * The activator walks these constants in declaration order when it adds and shows items.
     */
    SEPERATOR1
    {
        @Override
        boolean isSupported(CPCos classOfService)
        {
            // Always show the first seperator.
            return true;
        }
    },
    /**
     * Built with no page, so it overrides createUrl. The default would return null.
     */
    CONFERENCE
    {
        @Override
        public String createUrl(String commpUrl, String redirectionAndTokenForUrl)
        {
            String conferenceUrl;
            try
            {
                // The portal URL is encoded so it can go inside a query parameter, and the widget's
                // page with its query is encoded again to go inside the login redirect. UTF-8 is a
                // charset every Java platform supports, so the null return is not expected in
                // practice.
                String urlEncodedConfUrl = URLEncoder.encode(commpUrl, "UTF-8");
                String widgetPage = "/gadgets/conference/ConferenceWidget.html?custurl="
                                    + urlEncodedConfUrl
                                    + "&id=conference0&env=vista";
                conferenceUrl = commpUrl
                                + "/login?redirectTo="
                                + URLEncoder.encode(widgetPage, "UTF-8")
                                + redirectionAndTokenForUrl;
            }
            catch (UnsupportedEncodingException e)
            {
                logger.error(e);
                return null;
            }
            return conferenceUrl;
        }

        @Override
        boolean isSupported(CPCos classOfService)
        {
            return classOfService.getSubscribedMashups().isConferenceAllowed();
        }
    },
    ICM("callmanager.html")
    {
        @Override
        boolean isSupported(CPCos classOfService)
        {
            // Hidden when ICH is allowed at level "ecm", or when ICH is not allowed and BCM is
            // subscribed. In every other case it is shown.
            boolean ecmAllowed = classOfService.getIchAllowed()
                                 && "ecm".equals(classOfService.getIchServiceLevel());
            boolean bcmAllowed = !classOfService.getIchAllowed()
                                 && classOfService.getBCMSubscribed();

            return !ecmAllowed && !bcmAllowed;
        }
    },
    GROUPS("groups.html")
    {
        @Override
        boolean isSupported(CPCos classOfService)
        {
            // Needs at least one group and a subscriber type other than "IndividualLine". A null
            // type passes.
            return classOfService.getGroupListLength() > 0
                   && !"IndividualLine".equals(classOfService.getSubscriberType());
        }
    },
    MY_MOBILE("mycell.html")
    {
        @Override
        boolean isSupported(CPCos classOfService)
        {
            return classOfService.getFusionUiEnabled();
        }
    },
    APPLICATIONS("applications.html")
    {
        @Override
        boolean isSupported(CPCos classOfService)
        {
            return true;
        }
    },
    SEPERATOR2
    {
        @Override
        boolean isSupported(CPCos classOfService)
        {
            return true;
        }
    },
    SETTINGS("settings.html")
    {
        @Override
        boolean isSupported(CPCos classOfService)
        {
            return true;
        }
    };

    private static final Logger logger = Logger.getLogger(ToolsMenuOptionEnum.class);

    private final String mNameRes;

    private final String mPage;

    /**
     * Used by the separators and CONFERENCE. A null page makes the default createUrl return null.
     */
    ToolsMenuOptionEnum()
    {
        this(null);
    }

    ToolsMenuOptionEnum(String page)
    {
        mPage = page;
        // The constant name is already set here, so GROUPS gets
        // "plugin.toolsmenuoptions.menu.GROUPS".
        mNameRes = "plugin.toolsmenuoptions.menu." + this;
    }

    /**
     * @param classOfService the class of service
     * @return true if this class of service allows this option to be shown
     */
    abstract boolean isSupported(CPCos classOfService);

    @Override
    public String createUrl(String url, String redirectionAndTokenForUrl)
    {
        // The page is reached through the portal's login with the browser's token. For example, X
        // with GROUPS gives X + "/login?redirectTo=/line/groups.html" followed by the redirection
        // and token.
        return (mPage == null) ? null : url + "/login?redirectTo=/line/" + mPage + redirectionAndTokenForUrl;
    }

    /**
     * @return name resource
     */
    public String getNameRes()
    {
        return mNameRes;
    }
}
