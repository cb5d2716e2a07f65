package net.java.dalvinix.communicator.plugin.defaultresourcepack;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import net.java.dalvinix.communicator.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.service.resources.GuiStylePack;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.service.resources.ResourceManagementServiceUtils;
import net.java.dalvinix.communicator.util.CompileUtils;

import org.osgi.framework.ServiceReference;

/**
 * The default implementation of the GuiStyle resource pack.
 */
public class DefaultGuiStylePackImpl
    implements GuiStylePack
{
    /**
     * The Default Gui Style Resource Path.
     */
    private static final String DEFAULT_RESOURCE_PATH =
        "resources.guistyles.guistyle";

    /**
     * Current style already resolved.
     */
    private String styleInBuffer = null;

    /**
     * Last resources asked and returned, used to quickly return styles.
     */
    private Map<String, String> lastResourcesAsked = null;

    /**
     * The list of available skins.
     */
    private ArrayList<String> availableSkins = new ArrayList<String>();

    /**
     * Collects the available skin names from the guistyle property files,
     * taking the part of the file name between the first '_' and the
     * following '.'.
     */
    public DefaultGuiStylePackImpl()
    {
        Enumeration<?> fsEnum =
            DefaultResourcePackActivator.bundleContext.getBundle()
                .findEntries("/resources/guistyles", "*.properties", false);

        while (fsEnum.hasMoreElements())
        {
            String fileName = ((URL) fsEnum.nextElement()).getFile();

            int skinIndex = fileName.indexOf('_');

            if (skinIndex != -1)
            {
                // Keeps the text between the first '_' and the next '.', so
                // "guistyle_standard_en.properties" yields "standard_en". The base
                // "guistyle.properties" has no '_' and is skipped.
                String skinName =
                    fileName.substring(skinIndex + 1, fileName.indexOf('.',
                        skinIndex));

                availableSkins.add(skinName);
            }
        }
    }

    /**
     * Returns a map containing all resources defined in this resource pack. The
     * resources keys are returned in the ascending order.
     *
     * @return a map containing all resources defined in this resource pack.
     */
    public Map<String, String> getResources()
    {
        return getResources(null);
    }

    /**
     * Returns the resources for the given style, resolving and storing a
     * default style when none is given.
     *
     * @param style the style to load, or null to use the default one
     * @return a map containing the resources of the style
     */
    public Map<String, String> getResources(String style)
    {
        if (style == null)
        {
            // Firm types are checked in this order, and the first match decides the style.
            if (CompileUtils.isFirmType(CompileUtils.FirmType.POS))
            {
                style = "pos";
            }
            else if (CompileUtils.isFirmType(CompileUtils.FirmType.OEM_MEGA))
            {
                style = "mega";
            }
            else if (CompileUtils
                .isFirmType(CompileUtils.FirmType.OEM_ADJUSTONE))
            {
                style = "adjustone";
            }
            else
            {
                /* no style set find according to the locale
                 * we have special style for japanese
                 */
                Locale locale =
                    ResourceManagementServiceUtils.getLocale(null);

                // Locale.equals compares country and variant too, so only a bare "ja" locale takes
                // this branch. "ja_JP" falls back to the locale-code style.
                if(!Locale.JAPANESE.equals(locale))
                {
                    style = "standard_"
                        + ResourceManagementServiceUtils.getLocaleCode(locale);
                }
                else
                {
                    ServiceReference refs =
                        DefaultResourcePackActivator.bundleContext
                            .getServiceReference(
                                ResourceManagementService.class.getName());
                    // Without the resource service the style stays null, and only the base
                    // resources are returned.
                    if (refs != null)
                    {
                        ResourceManagementService resources =
                                (ResourceManagementService)
                                    DefaultResourcePackActivator.bundleContext
                                        .getService(refs);
                        style = resources.getSettingsString(
                                "net.java.dalvinix.communicator.service.resources.DefaultGuiStyle");

                        // convert the legacy "blue" style to "standard"
                        if(style != null && style.equals("blue"))
                            style = "standard";
                    }
                }
            }
            // The resolved default is written back to the configuration under the same key that
            // the Japanese branch reads.
            ConfigurationService configService =
                DefaultResourcePackActivator.getConfigService();
            configService.setProperty(
                "net.java.dalvinix.communicator.service.resources.DefaultGuiStyle",
                style);
        }

        // reuse the cached resources when the style hasn't changed
        if (style != null && style.equals(styleInBuffer)
                && lastResourcesAsked != null)
            return lastResourcesAsked;

        // Only a null style or one that differs from the cached one gets here. The base guistyle
        // bundle is loaded first so that the style bundles applied after it can override its keys.
        ResourceBundle resourceBundle
            = ResourceBundle.getBundle(DEFAULT_RESOURCE_PATH);

        Map<String, String> resources = new TreeMap<String, String>();

        initResources(resourceBundle, resources);

        // Style bundles are merged after the base bundle, so a key present in both takes the style
        // value. The TreeMap keeps the keys in ascending order.
        initPluginResources(resources, style);

        // A null style never equals a later argument, so a null style is never reused and every
        // call rebuilds.
        styleInBuffer = style;

        lastResourcesAsked = resources;

        return resources;
    }

    /**
     * Returns the name of this resource pack.
     * @return the name of this resource pack
     */
    public String getName()
    {
        return "Default GuiStyle Resources";
    }

    /**
     * Returns a short description of this resource pack.
     * @return a short description of this resource pack
     */
    public String getDescription()
    {
        return "Provide SIP Communicator default GuiStyle resource pack.";
    }

    /**
     * Init resources.
     * @param resourceBundle the resource bundle
     * @param resources the obtained resources
     */
    private void initResources(ResourceBundle resourceBundle,
                               Map<String, String> resources)
    {
        Enumeration<String> colorKeys = resourceBundle.getKeys();
        while (colorKeys.hasMoreElements())
        {
            String key = colorKeys.nextElement();
            String value = resourceBundle.getString(key);

            resources.put(key, value);
        }
    }

    /**
     * Init the GuiStyle resources from loaded plugins.
     * @param resources the map to set resources to
     * @param style the resource style to apply.
     */
    private void initPluginResources(Map<String, String> resources,
        String style)
    {
        // A null or empty style adds nothing, leaving just the base bundle.
        if(style == null || style.length() <= 0)
            return;

        Iterator<String> pluginProperties
            = DefaultResourcePackActivator
                .findResourcePaths("resources/guistyles",
                        "guistyle_" + style + ".properties");

        while(pluginProperties.hasNext())
        {
            String resourceBundleName = pluginProperties.next();
            // Drops the ".properties" suffix to form the bundle base name. For example,
            // "resources/guistyles/guistyle_pos.properties" becomes
            // "resources/guistyles/guistyle_pos".
            ResourceBundle resourceBundle =
                ResourceBundle.getBundle(resourceBundleName.substring(0,
                        resourceBundleName.indexOf(".properties")));
            // Bundles are applied in iterator order, and a later bundle replaces a value set by an
            // earlier one for the same key.
            initResources(resourceBundle, resources);
        }
    }

    /**
     * Returns the names of the available skins.
     * @return the list of available skins
     */
    public ArrayList<String> getAvailableSkins()
    {
        // Returns the pack's own list, so changes made by a caller also change the skins this pack
        // reports.
        return availableSkins;
    }
}
