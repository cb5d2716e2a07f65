package net.java.dalvinix.communicator.plugin.cdap;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipFile;

import net.java.dalvinix.communicator.service.resources.LanguagePack;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Provides a dynamic language pack resource from a CDAP customization.
 */
public class CDAPLanguagePackImpl implements LanguagePack
{
    /**
     * Logger to hold the current class context.
     */
    private Logger logger = Logger.getLogger(CDAPLanguagePackImpl.class);

    /**
     * The subdirectory where text files are stored on the device, relative
     * to the configuration directory. Where it's assumed path+"/" will be used
     * in CDAP data package to refer to these files. Must end with a slash.
     */
    private static final String CDAP_LANGUAGE_SUBDIRECTORY = "text/";

    /**
     * Convenience constant including the CDAP directory.  The "cdap/"
     * is concatenated for developer reference that text files aren't
     * included with the bundle and will only come from CDAP data
     * package.
     */
    private static final String CDAP_LANGUAGE_DIRECTORY =
            "cdap/"+CDAP_LANGUAGE_SUBDIRECTORY;

    /**
     * List of all expected values that would be included in a CDAP data
     * package and stored on the device.  The key is the path that refers to
     * the file relative to the top-level package root.  The value is the
     * key that text resource resolution would use to refer to this item.
     * Each path is guaranteed to include a slash somewhere.
     */
    private static final HashMap<String, String> EXPECTED_RESOURCES =
            new HashMap<String, String>();
    static {
        // Each key is CDAP_LANGUAGE_SUBDIRECTORY plus a file name. For example "text/" +
        // "eula-default.html" gives "text/eula-default.html", mapped to the string key
        // "plugin.eula.EXTRA_EULA_PROMPT".
        EXPECTED_RESOURCES.put(CDAP_LANGUAGE_SUBDIRECTORY+"unavailable-default.txt",
                               "plugin.commportal.COS_FAILED_MESSAGE");
        // The file extension has no effect on the key. Text and HTML entries are both stored under
        // a plain string resource key.
        EXPECTED_RESOURCES.put(CDAP_LANGUAGE_SUBDIRECTORY+"eula-default.html",
                               "plugin.eula.EXTRA_EULA_PROMPT");
        // The mapped key has no plugin prefix, so it must match exactly what the string lookup
        // asks for.
        EXPECTED_RESOURCES.put(CDAP_LANGUAGE_SUBDIRECTORY+"emergencylocation-default.txt",
                               "BRAND_EMERGENCY_LOCATION_INSTRUCTIONS");
    }

    /**
     * List of locale values supported by strings in this language pack.
     */
    private Vector<Locale> availableLocales = new Vector<Locale>();

    /**
     * Hold the text on disk so that (a) they don't get garbage-collected,
     * (b) they can be removed when needed, and (c) they can be compared to
     * ensure that we're not regenerating values too often.  The key is the
     * dynamic resource name.  The value is the storage directory (AdditionalResources).
     */
    private Map<String, String> resources = new Hashtable<String, String>();

    /**
     * Properties associated with the dynamic values we connect to resources.
     * The set of available languages will be added to the universe of
     * all language pack implementations.
     */
    private Hashtable<String, String> langProps = new Hashtable<String, String>();

    /**
     * The registration for this set of languages qualified as implementing the
     * LanguagePack interface with the OSGI framework.  Null means either there
     * are no dynamic values, or else they have been removed since the
     * service was no longer needed.
     */
    private ServiceRegistration<?> serviceRegistration = null;

    /**
     * Create a new dynamic set of language values associated with the
     * service within OSGI.
     */
    public CDAPLanguagePackImpl ()
    {
        // Nothing is registered yet. Registration happens only after setStrings() or loadStrings()
        // returns a non-null map.
        logger.debug("Creating empty CDAP language pack");

        // Registered as the "ResourceName" service property, so this pack can be told apart from
        // other LanguagePack services.
        langProps.put("ResourceName", getName());
    }

    /**
     * Implement LanguagePack by returning the set of text strings
     * for the current (Java) locale, whatever that may be.
     * @return a Map of text string resources
     */
    @Override public Map<String, String> getResources() {
        // The default locale is passed on, but the result does not depend on it.
        return getResources(Locale.getDefault());
    }

    /**
     * Implement LanguagePack by returning the set of text strings for
     * the specified locale.  In effect, return the ones provided by CDAP
     * regardless of the locale.
     * @param locale the request text in this language
     * @return a Map of text string resources
     */
    @Override public Map<String, String> getResources(Locale locale) {
        // The locale is ignored, so every locale receives the same CDAP strings.
        logger.debug("Returning CDAP language resources: \n"+resources);

        // This is the live map, not a copy. removeStrings() clears it under any caller still
        // holding it.
        return resources;
    }

    /**
     * Return the user-friendly name of the new language pack, so that we know
     * which object to remove from the OSGI framework should CDAP need to
     * update its data package in the future.
     * @return name of this set of language resources.
     */
    @Override public String getName() {
        return "CDAP Language Resources";
    }

    /**
     * Return a short description of the language resources collection to help
     * users and programmers keep track of where these come from.
     * @return short description of the language resource collection.
     */
    @Override public String getDescription() {
        return "Provide branded language resources as returned by CDAP.";
    }

    /**
     * Return the list of supported locales.
     * @return Iterator that containing all Locales for which this
     * LanguagePack implementation provides localized resources.
     */
    @Override public Iterator<Locale> getAvailableLocales() {
        // Just return the vector of values.
        return availableLocales.iterator();
    }

    /**
     * Add the set of CDAP text resources, and re-register with OSGI so that
     * the set of available strings will include the new values.
     * @param zipFile the CDAP data package from which to extract the
     * potential dynamic strings.
     */
    public void setStrings(ZipFile zipFile) {
        // First remove any resources just in case.
        removeStrings();

        // Store all the resources.
        Map<String, String> newResources =
                CDAPServiceImpl.storeResources(zipFile, CDAP_LANGUAGE_DIRECTORY,
                        EXPECTED_RESOURCES, false);

        // And register with OSGI.
        updateStrings(newResources);
    }

    /**
     * Load any dynamic strings that have previously been stored on disk
     * in the standard CDAP data package directory, possibly updating
     * the set of OSGI language resources.  Unlike setStrings(),
     * loadStrings() should be called only once, since it doesn't
     * yet have the expectation of reloading new data package resources.
     * The purpose of this will be to ensure that code that asks for the
     * Preference will know about the availability of these resources.
     */
    public void loadStrings() {
        // First remove any resources just in case.
        removeStrings();

        // Load resources from disk - either building a Map for the first time,
        // or else reloading a previously generated Map.
        Map<String, String> newResources =
                CDAPServiceImpl.loadResources(CDAP_LANGUAGE_DIRECTORY,
                                EXPECTED_RESOURCES, false);

        // Finally, update OSGI with these resources.
        updateStrings(newResources);
    }

    /**
     * Register the Map of dynamic string resources for these new languages.
     * Nothing is registered if the Map is null.
     * @param newResources holds the dynamically determined Map of language
     * string resources potentially from disk and intended to be combined
     * with other languages with OSGI.
     */
    private void updateStrings(Map<String, String> newResources) {
        // With a null map the pack stays unregistered and resources stays empty after
        // removeStrings().
        if (newResources != null) {
            logger.debug("CDAP language pack registering");
            BundleContext bc = CDAPActivator.getBundleContext();

            // Strings are filled in before registering, so the service never becomes visible with
            // an empty map. The map was cleared just before, so this replaces rather than merges.
            resources.putAll(newResources);
            // A new registration is made on each call. removeStrings() must run first or the
            // previous handle would be lost without being unregistered.
            serviceRegistration = bc.registerService(LanguagePack.class.getName(),
                            this, langProps);
        }
    }

    /**
     * Remove all previous string resources, and notify the OSGI framework
     * that this set of resources is no longer available.
     */
    private void removeStrings() {
        // If we previously registered as a service, unregister now.
        if (serviceRegistration != null) {
            // Runs only while a registration is held, so repeated removal is a no-op.
            logger.debug("CDAP language pack unregistering");
            serviceRegistration.unregister();
            // Clearing the handle stops a second unregister(), which OSGi rejects with
            // IllegalStateException.
            serviceRegistration = null;
        }

        // In any case, reset the local collection of values.
        resources.clear();
    }
}
