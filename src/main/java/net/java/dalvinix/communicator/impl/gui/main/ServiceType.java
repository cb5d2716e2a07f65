package net.java.dalvinix.communicator.impl.gui.main;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameter;
import net.java.dalvinix.communicator.service.analytics.AnalyticsParameterSimple;
import net.java.dalvinix.communicator.util.Logger;

/**
 * The kinds of web service the user's configuration can list (see {@link UrlServiceTools}).
 */
public enum ServiceType
{
    CRM("crm", "CRM"),
    WEBCONFERENCING("webconferencing", "Web conferencing"),
    FILESHARE_COLLABORATION("filesharecollaboration", "File sharing"),
    CLOUD_HOSTED("cloudhosted", "Cloud hosted");

    private static final Logger sLog = Logger.getLogger(ServiceType.class);

    /**
     * Placeholders in a CRM URL: the contact's name and number.
     */
    private static final String SEARCH_VALUE = "{SEARCH_VALUE}";
    private static final String SEARCH_NUMBER_ONLY = "{SEARCH_NUMBER_ONLY}";

    /**
     * The name of the type in the configuration.
     */
    private final String mConfigName;

    /**
     * The name of the type in analytics.
     */
    private final String mAnalyticName;

    ServiceType(String configName, String analyticName)
    {
        mConfigName = configName;
        mAnalyticName = analyticName;
    }

    /**
     * @return the name of the type in the configuration
     */
    String getConfigName()
    {
        return mConfigName;
    }

    /**
     * @return the name of the type in analytics
     */
    public String getAnalyticName()
    {
        return mAnalyticName;
    }

    /**
     * Tells analytics that the user launched a service of this type.
     */
    public void raiseUserInteractionAnalytic()
    {
        List<AnalyticsParameter> params = new ArrayList<>();
        params.add(new AnalyticsParameterSimple("Category", mAnalyticName));
        GuiActivator.getAnalyticsService().onEventWithIncrementingCount(
            AnalyticsEventType.THIRD_PARTY_INTEGRATION_LAUNCHED, params);
    }

    /**
     * @return the names of the services of this type the user has
     */
    public List<String> getNameOfSelectedService()
    {
        List<String> names = new ArrayList<>();
        for (UrlServiceTools.UrlService service :
             UrlServiceTools.getUrlServiceTools().getSelectedServices(this))
        {
            names.add(service.name);
        }

        return names;
    }

    /**
     * Opens the service of this type with the given name in the browser.
     *
     * @param name the name of the service
     */
    public void launchServiceFromName(String name)
    {
        for (UrlServiceTools.UrlService service :
             UrlServiceTools.getUrlServiceTools().getSelectedServices(this))
        {
            if (service.name.equals(name))
            {
                browse(service.getURL());
                return;
            }
        }

        sLog.warn("No " + this + " service named " + name);
    }

    /**
     * Opens the user's service of this type in the browser.
     */
    public void launchSelectedService()
    {
        List<UrlServiceTools.UrlService> services =
            UrlServiceTools.getUrlServiceTools().getSelectedServices(this);
        if (services.isEmpty())
        {
            sLog.warn("No " + this + " service");
            return;
        }

        browse(services.get(0).getURL());
    }

    /**
     * Opens the user's CRM service in the browser, searching for a contact.
     *
     * @param name the contact's name
     * @param number the contact's number
     */
    public void launchSelectedCrmService(String name, String number)
    {
        List<UrlServiceTools.UrlService> services =
            UrlServiceTools.getUrlServiceTools().getSelectedServices(this);
        if (services.isEmpty())
        {
            sLog.warn("No " + this + " service");
            return;
        }

        String plainNumber = GuiActivator.getPhoneNumberUtils().extractPlainDnFromAddress(number);
        String url = services.get(0).getURL()
            .replace(SEARCH_VALUE, URLEncoder.encode(name, StandardCharsets.UTF_8))
            .replace(SEARCH_NUMBER_ONLY, URLEncoder.encode(plainNumber, StandardCharsets.UTF_8));
        browse(url);
    }

    /**
     * Opens a URL in the desktop's browser.
     */
    private void browse(String url)
    {
        try
        {
            if (Desktop.isDesktopSupported())
            {
                Desktop.getDesktop().browse(new URI(url));
            }
            else
            {
                sLog.warn("No desktop browser to open " + this + " service");
            }
        }
        catch (Exception e)
        {
            sLog.error("Could not open " + this + " service", e);
        }
    }
}
