package net.java.dalvinix.communicator.service.resources;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * A pack of strings: {@link #getResources(Locale)} maps string keys to their text.
 */
public interface LanguagePack extends ResourcePack
{
    /**
     * @param locale the language wanted
     * @return the strings of that language by key
     */
    Map<String, String> getResources(Locale locale);

    /**
     * @return the languages the pack has
     */
    Iterator<Locale> getAvailableLocales();
}
