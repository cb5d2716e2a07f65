/*
 * Starts an embedded Felix framework whose system bundle runs three activators in list order: one
 * that makes the resource service watch for packs, the default pack activator, and one that
 * registers a branding language pack holding a single key. The test then finds the default
 * language and image packs by their resource-name property. It checks that the resource service
 * takes a key the branding pack lacks from the defaults and the shared key from the branding pack,
 * and that it gives image URLs exactly as the default image pack does.
 */
package net.java.dalvinix.communicator.plugin.defaultresourcepack;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.*;

import net.java.dalvinix.communicator.service.resources.ImagePack;
import net.java.dalvinix.communicator.service.resources.LanguagePack;
import net.java.dalvinix.communicator.service.resources.ResourcePack;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.*;

/**
 * The default resource packs in a framework started as the program starts it: the resource
 * service, then the default packs, then a branding pack registered later, whose strings win
 * over the defaults while the other strings and images come from the default packs.
 */
public class TestDefaultResourcePackJob
{
    /**
     * Assigned in the test and stopped in tearDown, which waits up to ten seconds for the stop to
     * finish.
     */
    private Felix mFramework;

    @After
    public void tearDown() throws Exception
    {
        mFramework.stop();
        mFramework.waitForStop(10000);
    }

    @Test
    public void testDefaultPacksUsedBelowBranding() throws Exception
    {
        ResourceManagementServiceImpl resources = new ResourceManagementServiceImpl();
        // First in the activator list, so the service is already watching when the default and
        // branding packs are registered.
        BundleActivator core = new BundleActivator()
        {
            public void start(BundleContext context)
            {
                resources.watchPacks(context);
            }

            public void stop(BundleContext context)
            {
            }
        };
        // Returns the same one-entry map whatever the locale, so every other key the service
        // answers must come from a default pack.
        LanguagePack branding = new DefaultLanguagePackImpl()
        {
            public Map<String, String> getResources(Locale locale)
            {
                return Map.of("service.gui.SEND", "Submit");
            }
        };
        BundleActivator brandingActivator = new BundleActivator()
        {
            public void start(BundleContext context)
            {
                context.registerService(LanguagePack.class.getName(), branding, null);
            }

            public void stop(BundleContext context)
            {
            }
        };
        Map<String, Object> config = new HashMap<>();
        // A new temporary directory on each run gives the framework an empty cache.
        config.put(Constants.FRAMEWORK_STORAGE,
                   Files.createTempDirectory("packs").resolve("felix").toString());
        // Felix starts these activators in list order when the system bundle starts.
        config.put("felix.systembundle.activators", Arrays.asList(
            core, new DefaultResourcePackActivator(), brandingActivator));
        mFramework = new Felix(config);
        mFramework.start();
        BundleContext context = mFramework.getBundleContext();

        // The branding pack was registered with null properties, so it has no resource-name
        // property and this filter can only match the default pack; exactly one match is required.
        Collection<ServiceReference<LanguagePack>> languages = context.getServiceReferences(
            LanguagePack.class, "(" + ResourcePack.RESOURCE_NAME + "=Default Language Resources)");
        assertEquals(1, languages.size());
        LanguagePack defaults = context.getService(languages.iterator().next());
        assertEquals("Cancel", defaults.getResources(Locale.ENGLISH).get("service.gui.CANCEL"));
        // CANCEL is missing from the branding map, so this value can only come from the default
        // pack, while SEND shows that the branding value wins over the default.
        assertEquals("Cancel", resources.getI18NString("service.gui.CANCEL"));
        assertEquals("Submit", resources.getI18NString("service.gui.SEND"));

        ImagePack images = context.getService(context.getServiceReferences(ImagePack.class,
            "(" + ResourcePack.RESOURCE_NAME + "=Default Image Resources)").iterator().next());
        // The key is mapped to a path by the pack's resource map and then to a URL by the pack,
        // and the result must equal the URL the service returns for the same key.
        assertEquals(images.getImageURL(images.getResources().get("plugin.errorreport.STAR_HOVER")),
                     resources.getImageURL("plugin.errorreport.STAR_HOVER"));
        assertNotNull(resources.getBufferedImage("plugin.errorreport.STAR_HOVER").resolve());
    }
}
