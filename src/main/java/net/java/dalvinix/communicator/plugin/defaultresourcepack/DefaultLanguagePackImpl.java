/*
 * Supplies the string pack: one map of keys to strings, sorted by key and read from
 * resources.properties when the pack is built. The same map is returned for whatever locale is
 * asked for, and English is the only locale listed.
 */
package net.java.dalvinix.communicator.plugin.defaultresourcepack;

import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.java.dalvinix.communicator.service.resources.LanguagePack;

/**
 * The program's own strings, in English for every locale.
 */
public class DefaultLanguagePackImpl
    implements LanguagePack
{
    private final Map<String, String> resources =
        DefaultResourcePackActivator.load("resources/languages/resources.properties");

    @Override
    public Map<String, String> getResources()
    {
        return resources;
    }

    @Override
    public Map<String, String> getResources(Locale locale)
    {
        // The locale is ignored, so a request for French gets the same map as getResources().
        return resources;
    }

    @Override
    public Iterator<Locale> getAvailableLocales()
    {
        // Builds a new one-element iterator on each call, so callers can walk it independently.
        return Collections.singletonList(Locale.ENGLISH).iterator();
    }

    @Override
    public String getName()
    {
        return "Default Language Resources";
    }

    @Override
    public String getDescription()
    {
        return "The program's own strings.";
    }
}
