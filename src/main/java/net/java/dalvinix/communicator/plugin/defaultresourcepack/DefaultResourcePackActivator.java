package net.java.dalvinix.communicator.plugin.defaultresourcepack;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import net.java.dalvinix.communicator.service.resources.ImagePack;
import net.java.dalvinix.communicator.service.resources.LanguagePack;
import net.java.dalvinix.communicator.service.resources.ResourcePack;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Registers the program's default resource packs: the strings and images shipped on the class
 * path (the system bundle's entries can't be searched), which the resource service uses below
 * the packs registered later, e.g. the branding's.
 */
public class DefaultResourcePackActivator
    implements BundleActivator
{
    private static final Logger logger = Logger.getLogger(DefaultResourcePackActivator.class);

    /**
     * The context the packs are registered in.
     */
    public static BundleContext bundleContext;

    private ServiceRegistration<?> languageRegistration;

    private ServiceRegistration<?> imageRegistration;

    @Override
    public void start(BundleContext context)
    {
        bundleContext = context;
        languageRegistration = register(LanguagePack.class, new DefaultLanguagePackImpl());
        imageRegistration = register(ImagePack.class, new DefaultImagePackImpl());
        logger.info("Default resource packs registered");
    }

    @Override
    public void stop(BundleContext context)
    {
        languageRegistration.unregister();
        imageRegistration.unregister();
    }

    private static ServiceRegistration<?> register(Class<?> type, ResourcePack pack)
    {
        Hashtable<String, String> properties = new Hashtable<>();
        properties.put(ResourcePack.RESOURCE_NAME, pack.getName());
        return bundleContext.registerService(type.getName(), pack, properties);
    }

    /**
     * @param path the class path of a properties file
     * @return its entries, sorted by key; none if it can't be read
     */
    static Map<String, String> load(String path)
    {
        Map<String, String> resources = new TreeMap<>();
        URL url = getURL(path);
        if (url == null)
        {
            logger.error("No resource file " + path);
            return resources;
        }
        Properties properties = new Properties();
        try (InputStream in = url.openStream())
        {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            logger.error("Failed to read " + path, e);
        }
        for (String key : properties.stringPropertyNames())
        {
            resources.put(key, properties.getProperty(key));
        }
        return resources;
    }

    /**
     * @return the URL of a class path resource, or null
     */
    static URL getURL(String path)
    {
        return DefaultResourcePackActivator.class.getClassLoader().getResource(path);
    }
}
