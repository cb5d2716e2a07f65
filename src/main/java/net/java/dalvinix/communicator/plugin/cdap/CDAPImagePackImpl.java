package net.java.dalvinix.communicator.plugin.cdap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.ZipFile;

import net.java.dalvinix.communicator.service.resources.ImagePack;
import net.java.dalvinix.communicator.util.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Provides an image pack resource from a CDAP customization.
 */
public class CDAPImagePackImpl implements ImagePack
{
    /**
     * Logger to hold the current class context.
     */
    private Logger logger = Logger.getLogger(CDAPImagePackImpl.class);

    /**
     * The subdirectory where image files are stored on the device, relative
     * to the configuration directory. Where it's assumed path+"/" will be used
     * in CDAP data package to refer to these files. Must end with a slash.
     */
    private static final String CDAP_IMAGE_SUBDIRECTORY = "image/";

    /**
     * Convenience constant including the CDAP directory.  The "cdap/"
     * is concatenated for developer reference that image files aren't
     * included with the bundle and will only come from CDAP data
     * package.
     */
    private static final String CDAP_IMAGE_DIRECTORY =
            "cdap/"+CDAP_IMAGE_SUBDIRECTORY;

    /**
     * List of all expected values that would be included in a CDAP data
     * package and stored on the device.  The key is the path that refers to
     * the file relative to the top-level package root.  The value is the
     * key that image resource resolution would use to refer to this item.
     * Each path is guaranteed to include a slash somewhere.
     */
    private static final HashMap<String, String> EXPECTED_RESOURCES =
            new HashMap<String, String>();
    static {
        // Key "image/" + "logo-default.png" gives "image/logo-default.png", the package path. It
        // maps to the image resource key "service.gui.BRANDED_LOGO_64x64". A new image needs its
        // path to start with CDAP_IMAGE_SUBDIRECTORY.
        EXPECTED_RESOURCES.put(CDAP_IMAGE_SUBDIRECTORY+"logo-default.png",
                               "service.gui.BRANDED_LOGO_64x64");
    }

    /**
     * Hold the images on disk so that (a) they don't get garbage-collected,
     * and (b) they can be removed when needed.  The key is the dynamic
     * resource name.  The value is the storage directory (AdditionalResources).
     */
    private Map<String, String> mResources = new Hashtable<String, String>();

    /**
     * Properties associated with the dynamic values we connect to resources.
     * The set of available images will be added to the universe of all image
     * pack implementations.
     */
    private Hashtable<String, String> mImageProps = new Hashtable<String, String>();

    /**
     * The registration for this set of images qualified as implementing the
     * ImagePack interface with the OSGI framework.  Null means either there
     * are no dynamic values, or else they have been removed since the
     * service was no longer needed.
     */
    private ServiceRegistration<?> mServiceRegistration = null;

    /**
     * Create a new dynamic set of image values associated with the
     * service within OSGI.
     */
    public CDAPImagePackImpl ()
    {
        // mImageStoreDir is assigned only here, so any later lookup depends on this step
        // succeeding.
        logger.debug("Creating empty image pack");

        // We're concerned if we can't resolve the file constants
        try {
            // This directory is in the private directory.
            mImageStoreDir = CDAPActivator.getFileAccessService().
                    getPrivatePersistentDirectory(CDAP_IMAGE_DIRECTORY);
        }
        catch (Exception e) {
            // On failure mImageStoreDir stays null. Every later findFileAtPath call then returns
            // null, so both image getters return null rather than throwing.
            logger.error("Failed to create CDAP image pack", e);
        }

        // Registered as the "ResourceName" service property, so the pack can be identified among
        // other ImagePack services.
        mImageProps.put("ResourceName", getName());
    }

    /**
     * Return a reference to the directory that holds current additional
     * resources.  The need to escape the resources dynamically obtained
     * from CDAP means obtaining the URL directly from a file within this
     * directory (mImageStoreDir) rather than via a classloader.
     */
    private File mImageStoreDir;

    /**
     * Get an image associated with the path.  The start of the path
     * corresponds to what was used in the CDAP data package.  Meanwhile, the
     * return will the actual file restored to disk.
     * @param path; String, expected to be a valid path associated with the
     * original CDAP data package to which we have associated a resource.
     * @return InputStream, null for any failure getting the stream.
     */
    @Override public InputStream getImageAsStream(String path) {
        // A null here covers a null path, a missing store directory, a missing file, or a
        // directory at that path.
        File file = findFileAtPath(path);
        InputStream stream = null;

        if (file != null) {
            try {
                // The caller owns this open stream and must close it.
                stream = new FileInputStream(file);
            }
            catch (FileNotFoundException e) {
                // The file can vanish between the exists() check and opening it, so this still
                // returns null instead of failing.
                logger.error("Unable to convert file "+file+" to stream",
                        e);
            }
        }

        return stream;
    }

    /**
     * Get a URL associated with the path.  The start of the path corresponds
     * to what was used in the CDAP data package.  Meanwhile, the return will
     * the URL of the actual file restored to disk.
     * @param path; String, expected to be a valid path associated with the
     * original CDAP data package to which we have associated a resource.
     * @return URL, null for any failure getting the URL.
     */
    @Override public URL getImageURL(String path) {
        File file = findFileAtPath(path);
        URL url = null;

        if (file != null) {
            try {
                // Going through toURI() escapes characters such as spaces before the URL is built.
                url = file.toURI().toURL();
            }
            catch (MalformedURLException e) {
                logger.error("Unable to convert file "+file+" to URL",
                        e);
            }
        }

        return url;
    }

    /**
     * Return a reference to a specific file within the additional resources
     * directory if it exists.
     * @param path; String value relative to the directory for expected
     * resources.  The path is compatible with that for the associated
     * resource.
     * @return File reference to the correct file within additional resources;
     * null for any failure (wrong path, etc.).
     */
    private File findFileAtPath(String path) {
        File pathFile = null;

        // See if the file exists within the image store directory.
        if (path != null && mImageStoreDir != null &&
                mImageStoreDir.exists() && mImageStoreDir.isDirectory()) {
            // Paths resolve against the on-disk store directory, not the classpath. This is what
            // lets CDAP-supplied files be found at all.
            pathFile = new File(mImageStoreDir, path);
            // Directories are rejected so a caller never gets a stream or URL for something that
            // isn't a file.
            if (!pathFile.exists() || pathFile.isDirectory()) {
                pathFile = null;
            }
        }

        return pathFile;
    }

    /**
     * Get the set of available resources.
     * @return Map of available image resources where keys and values
     * correspond to resource name.
     */
    @Override public Map<String, String> getResources(){
        // This is the live map, not a copy. A later removeImages() clears it under any holder of
        // this reference.
        logger.debug("Returning CDAP image resources: "+mResources);

        return mResources;
    }

    /**
     * Return the name of the image pack, so that we know which object to
     * remove from the OSGI framework should CDAP need to update its data
     * package in the future.
     * @return name of this set of image resources.
     */
    @Override public String getName() {
        return "CDAP Image Resources";
    }

    /**
     * Return a short description of the image resources collection to help
     * users and programmers keep track of where these come from.
     * @return short description of the image resource collection.
     */
    @Override public String getDescription() {
        return "Provide branded image resources as returned by CDAP.";
    }

    /**
     * Add the set of CDAP image resources, and re-register with OSGI so that
     * the set of available images will be known.
     * @param zipFile the CDAP data package from which to extract the
     * potential images.
     */
    public void setImages(ZipFile zipFile) {
        // First remove any resources just in case.
        removeImages();

        // Store all the resources.
        Map<String, String> newResources =
                CDAPServiceImpl.storeResources(zipFile, CDAP_IMAGE_DIRECTORY,
                        EXPECTED_RESOURCES, true);

        // And register with OSGI.
        updateImages(newResources);
    }

    /**
     * Load any dynamic images that have previously been stored
     * on disk in the standard CDAP data package directory, possibly updating
     * the set of OSGI image resources.  Unlike setImages(),
     * loadImages() should be called only once, since it doesn't yet
     * have the expectation of reloading new data package images.
     * The purpose of this will be to ensure that code that asks for the
     * Preference will know about the availability of these resources.
     */
    public void loadImages() {
        // First remove any resources just in case.
        removeImages();

        // Load resources from disk - either building a Map for the first time,
        // or else reloading a previously generated Map.
        Map<String, String> newResources =
                CDAPServiceImpl.loadResources(CDAP_IMAGE_DIRECTORY,
                                EXPECTED_RESOURCES, true);

        // Finally, update OSGI with these resources.
        updateImages(newResources);
    }

    /**
     * Register the Map of dynamic image resources for these new values.
     * Nothing is registered if the Map is null.
     * @param newResources holds the dynamically determined Map of image
     * resources potentially from disk and intended to be combined with other
     * image resources with OSGI.  Unlike setImages() and
     * loadImages() there is no boolean input to combine or replace.
     * These image resources are specific to CDAP and therefore all uses of
     * updateImages() should replace previous values from other data packages.
     */
    private void updateImages(Map<String, String> newResources) {
        // A null map leaves the pack unregistered, with the resources already cleared by
        // removeImages().
        if (newResources != null) {
            logger.debug("CDAP image pack registering");
            // mResources was cleared just before, so this replaces the old contents rather than
            // merging with them.
            mResources.putAll(newResources);

            // Store in OSGI.
            BundleContext bc = CDAPActivator.getBundleContext();
            // Each call registers a new service. The earlier registration must already be
            // unregistered, or its handle would be overwritten and could never be removed.
            mServiceRegistration =
                    bc.registerService(ImagePack.class.getName(),
                            this, mImageProps);
        }
    }

    /**
     * Remove all previous image resources, and notify the OSGI framework
     * that this set of resources is no longer available.
     */
    private void removeImages() {
        // If we previously registered as a service, unregister now.
        if (mServiceRegistration != null) {
            // Runs only when a registration exists, so calling remove twice is harmless.
            logger.debug("CDAP image pack unregistering");
            mServiceRegistration.unregister();
            // Clearing the handle stops a second unregister(), which OSGi rejects with
            // IllegalStateException.
            mServiceRegistration = null;
        }

        // In any case, reset the local collection of values.
        mResources.clear();
    }
}
