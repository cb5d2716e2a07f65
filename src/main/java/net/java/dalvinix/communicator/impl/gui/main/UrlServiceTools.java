package net.java.dalvinix.communicator.impl.gui.main;

import java.util.ArrayList;
import java.util.List;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * The web services (CRM, SP-configured URLs, ...) the user's configuration lists for each
 * {@link ServiceType}: `<base>.<type>.<n>.name` and `<base>.<type>.<n>.url`, n counting from 0.
 */
public class UrlServiceTools
{
    /**
     * The base of the URL service properties.
     */
    private static final String PROPERTY_BASE =
        "net.java.dalvinix.communicator.impl.gui.main.urlservices";

    private static final UrlServiceTools sUrlServiceTools = new UrlServiceTools();

    /**
     * @return the URL service tools
     */
    public static UrlServiceTools getUrlServiceTools()
    {
        return sUrlServiceTools;
    }

    /**
     * @param serviceType the type of service
     * @return whether the user has any service of this type
     */
    public boolean isServiceTypeEnabled(ServiceType serviceType)
    {
        return !getSelectedServices(serviceType).isEmpty();
    }

    /**
     * @param serviceType the type of service
     * @return the services of that type the user's configuration lists, in order
     */
    public List<UrlService> getSelectedServices(ServiceType serviceType)
    {
        List<UrlService> services = new ArrayList<>();
        ConfigurationService configService = GuiActivator.getConfigurationService();
        ScopedConfigurationService config = configService == null ? null : configService.user();
        if (config == null)
        {
            return services;
        }

        String base = PROPERTY_BASE + "." + serviceType.getConfigName() + ".";
        for (int i = 0; ; i++)
        {
            String name = config.getString(base + i + ".name");
            if (name == null)
            {
                break;
            }

            services.add(new UrlService(name, config.getString(base + i + ".url")));
        }

        return services;
    }

    /**
     * @param serviceType the type of service
     * @return every service of that type the configuration enables
     */
    public List<UrlService> getAllEnabledServices(ServiceType serviceType)
    {
        return getSelectedServices(serviceType);
    }

    /**
     * One web service: its name and its URL.
     */
    public static class UrlService
    {
        /**
         * The name shown for the service.
         */
        public String name;

        /**
         * The URL of the service, possibly with placeholders.
         */
        private final String mUrl;

        public UrlService(String name, String url)
        {
            this.name = name;
            mUrl = url;
        }

        /**
         * @return the URL of the service
         */
        public String getURL()
        {
            return mUrl;
        }
    }
}
