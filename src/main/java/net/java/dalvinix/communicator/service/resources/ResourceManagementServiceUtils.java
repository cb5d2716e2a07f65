package net.java.dalvinix.communicator.service.resources;

import java.util.Locale;

import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleContext;

import net.java.dalvinix.communicator.util.ServiceUtils;

/**
 * Helpers around the resource service: finding it, and the locale codes
 * (e.g. "ja", "en_US") that settings hold.
 */
public final class ResourceManagementServiceUtils
{
    private ResourceManagementServiceUtils()
    {
    }

    /**
     * Returns the locale a code names.
     *
     * @param localeId a code such as "ja" or "zh_TW"; null or empty gives the
     * default locale
     * @return the locale
     */
    public static Locale getLocale(String localeId)
    {
        if (localeId == null || localeId.isEmpty())
            return Locale.getDefault();

        String[] parts = localeId.split("_", 3);
        switch (parts.length)
        {
        case 1:
            return new Locale(parts[0]);
        case 2:
            return new Locale(parts[0], parts[1]);
        default:
            return new Locale(parts[0], parts[1], parts[2]);
        }
    }

    /**
     * Returns the code of a locale, the inverse of {@link #getLocale(String)}.
     *
     * @param locale the locale
     * @return its code, e.g. "ja" or "zh_TW"
     */
    public static String getLocaleCode(Locale locale)
    {
        String code = locale.getLanguage();
        if (!locale.getCountry().isEmpty())
            code += "_" + locale.getCountry();
        if (!locale.getVariant().isEmpty())
            code += "_" + locale.getVariant();
        return code;
    }

    /**
     * Returns the resource service registered in a bundle context.
     *
     * @param bundleContext the context
     * @return the service, or null if none is registered
     */
    public static ResourceManagementService getService(BundleContext bundleContext)
    {
        return ServiceUtils.getService(bundleContext, ResourceManagementService.class);
    }
}
