/*
 * Serves strings, images, colours, settings and sounds from property files that are read from the
 * class path when the instance is built. Each key maps either to a value or to a class-path path
 * that is then resolved to a URL. watchPacks keeps two lists of OSGi image and language packs
 * current, and lookups of strings and image URLs try those packs first, newest first, before
 * falling back to the shipped files. Images come back as futures that read their URL only when
 * resolved and keep the result. Colours, settings, sounds and mnemonics come only from the shipped
 * files.
 */
package org.jitsi.impl.resources;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URL;
import java.text.MessageFormat;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import javax.swing.*;

import net.java.dalvinix.communicator.service.resources.ImagePack;
import net.java.dalvinix.communicator.service.resources.LanguagePack;

import org.jitsi.service.resources.*;
import org.jitsi.util.Logger;
import org.osgi.framework.*;

/**
 * Reads the resources shipped on the class path: strings from
 * {@code resources/languages/resources.properties}, image paths from
 * {@code resources/images/images.properties}, colours from
 * {@code resources/colors/colors.properties}, settings from
 * {@code resources/config/settings.properties} and sounds from
 * {@code resources/sounds/sounds.properties}. Strings and images of image and language packs
 * registered as services (e.g. branding) take the place of shipped ones of the same key.
 */
public class ResourceManagementServiceImpl
    implements ResourceManagementService
{
    private static final Logger logger =
        Logger.getLogger(ResourceManagementServiceImpl.class);

    /**
     * Each file is read once per instance; a file absent from the class path leaves an empty set,
     * so its lookups return null or defaults.
     */
    private final Properties strings = load("resources/languages/resources.properties");

    private final Properties images = load("resources/images/images.properties");

    private final Properties colors = load("resources/colors/colors.properties");

    private final Properties settings = load("resources/config/settings.properties");

    private final Properties sounds = load("resources/sounds/sounds.properties");

    /**
     * Copy-on-write lists let lookups iterate while the service listener adds or removes packs on
     * another thread.
     */
    private final java.util.List<ImagePack> imagePacks = new CopyOnWriteArrayList<>();

    private final java.util.List<LanguagePack> languagePacks = new CopyOnWriteArrayList<>();

    /**
     * Uses the image and language packs that are, or later get, registered.
     *
     * @param context the context the packs are registered in
     */
    public void watchPacks(final BundleContext context)
    {
        ServiceListener listener = event ->
        {
            // Modified packs stay as they are; returning before getService means no use of the
            // service is taken for them.
            if (event.getType() == ServiceEvent.MODIFIED)
                return;
            ServiceReference ref = event.getServiceReference();
            Object pack = context.getService(ref);
            boolean added = event.getType() == ServiceEvent.REGISTERED;
            logger.info((added ? "Using" : "No longer using") + " resource pack " + pack);
            if (pack instanceof ImagePack)
            {
                // Inserting at index 0 puts the newest pack first, so its strings and images win
                // over older packs and over the shipped files.
                if (added) imagePacks.add(0, (ImagePack) pack); else imagePacks.remove(pack);
            }
            if (pack instanceof LanguagePack)
            {
                if (added) languagePacks.add(0, (LanguagePack) pack); else languagePacks.remove(pack);
            }
            if (!added)
            {
                // releases this use and the one taken when the pack was added
                context.ungetService(ref);
                context.ungetService(ref);
            }
        };
        try
        {
            String filter = "(|(objectClass=" + ImagePack.class.getName()
                + ")(objectClass=" + LanguagePack.class.getName() + "))";
            // The listener is added before the existing services are listed, so a pack registered
            // between the two steps still reaches it.
            context.addServiceListener(listener, filter);
            ServiceReference[] refs = context.getServiceReferences((String) null, filter);
            // Packs already registered are replayed as REGISTERED events through the same
            // listener, so they are handled the same way as later ones.
            if (refs != null)
                for (ServiceReference ref : refs)
                    listener.serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, ref));
        }
        catch (InvalidSyntaxException e)
        {
            logger.error("Failed to watch resource packs", e);
        }
    }

    private static Properties load(String path)
    {
        Properties props = new Properties();
        // A missing file gives a null URL, and the method returns an empty Properties rather than
        // failing.
        URL url = ResourceManagementServiceImpl.class.getClassLoader().getResource(path);
        if (url != null)
        {
            // Loading through a UTF-8 Reader lets the files hold text outside ISO-8859-1, which
            // the InputStream overload of Properties.load would misread.
            try (Reader in = new InputStreamReader(url.openStream(), "UTF-8"))
            {
                props.load(in);
            }
            catch (IOException e)
            {
                // Keys read before the failure stay loaded.
                logger.error("Failed to read " + path, e);
            }
        }
        return props;
    }

    private static URL classPathURL(String path)
    {
        // A null path, as from an unknown key, gives null without asking the class loader.
        return path == null ? null
            : ResourceManagementServiceImpl.class.getClassLoader().getResource(path);
    }

    @Override
    public String getI18NString(String key)
    {
        return getI18NString(key, null, null);
    }

    @Override
    public String getI18NString(String key, String[] params)
    {
        return getI18NString(key, params, null);
    }

    @Override
    public String getI18NString(String key, Locale locale)
    {
        return getI18NString(key, null, locale);
    }

    /**
     * The string for the key with its parameters put in, and the mnemonic
     * mark ('&') taken out; null where there is no such string.
     */
    @Override
    public String getI18NString(String key, String[] params, Locale locale)
    {
        String value = null;
        // Packs are asked in list order, with the given locale or else the default one; the first
        // non-null value wins, and only then are the shipped strings used.
        for (LanguagePack pack : languagePacks)
        {
            value = pack.getResources(locale == null ? Locale.getDefault() : locale).get(key);
            if (value != null)
                break;
        }
        if (value == null)
            value = strings.getProperty(key);
        if (value == null)
        {
            logger.debug("Missing string resource ", key);
            return null;
        }
        // Only the first '&' is removed, e.g. "&Save" becomes "Save".
        int mnemonic = value.indexOf('&');
        if (mnemonic >= 0)
            value = value.substring(0, mnemonic) + value.substring(mnemonic + 1);
        // Apostrophes are doubled because MessageFormat treats a single quote as the start of
        // quoted text: "Don't {0}" becomes "Don''t {0}" and, with params {"go"}, formats to "Don't
        // go". Without params no formatting happens and placeholders stay as written.
        if (params != null)
            value = MessageFormat.format(value.replace("'", "''"), (Object[]) params);
        return value;
    }

    @Override
    public char getI18nMnemonic(String key)
    {
        // Reads only the shipped strings, not language packs; "&Save" gives 'S', while a missing
        // key, no '&' or a trailing '&' give 0.
        String value = strings.getProperty(key);
        int mnemonic = value == null ? -1 : value.indexOf('&');
        return mnemonic < 0 || mnemonic + 1 >= value.length()
            ? 0 : value.charAt(mnemonic + 1);
    }

    @Override
    public Iterator<Locale> getAvailableLocales()
    {
        // English only, whatever packs are registered.
        return Collections.singletonList(Locale.ENGLISH).iterator();
    }

    @Override
    public ImageIconFuture getImage(String key)
    {
        return new IconFuture(getImageURL(key));
    }

    @Override
    public BufferedImageFuture getBufferedImage(String key)
    {
        return new ImageFuture(getImageURL(key));
    }

    @Override
    public URL getImageURL(String key)
    {
        // A pack maps the key to a path and resolves that path itself; a pack lacking the key or
        // failing to resolve it passes to the next pack, and after the packs the shipped
        // images.properties path is looked up on the class path.
        for (ImagePack pack : imagePacks)
        {
            String path = pack.getResources().get(key);
            URL url = path == null ? null : pack.getImageURL(path);
            if (url != null)
                return url;
        }
        return classPathURL(getImagePath(key));
    }

    @Override
    public String getImagePath(String key)
    {
        return images.getProperty(key);
    }

    @Override
    public byte[] getImageInBytes(String key)
    {
        return bytes(getImageURL(key));
    }

    @Override
    public InputStream getImageInputStream(String key)
    {
        return stream(getImageURL(key));
    }

    @Override
    public int getColor(String key)
    {
        String value = colors.getProperty(key);
        // A missing key gives 0xFFFFFF; values are hex without a prefix, e.g. "FF0000" gives
        // 16711680, and anything else throws NumberFormatException.
        return value == null ? 0xFFFFFF : Integer.parseInt(value.trim(), 16);
    }

    @Override
    public String getSettingsString(String key)
    {
        return settings.getProperty(key);
    }

    @Override
    public int getSettingsInt(String key)
    {
        String value = settings.getProperty(key);
        // A missing key gives 0; a non-numeric value throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    @Override
    public InputStream getSettingsInputStream(String key)
    {
        return stream(getSettingsURL(key));
    }

    @Override
    public URL getSettingsURL(String key)
    {
        return classPathURL(settings.getProperty(key));
    }

    @Override
    public String getSoundPath(String soundKey)
    {
        // Returns the resolved URL as a string rather than the raw path, or null when the key or
        // the file is missing.
        URL url = classPathURL(sounds.getProperty(soundKey));
        return url == null ? null : url.toString();
    }

    private static InputStream stream(URL url)
    {
        try
        {
            // A null URL yields null, and a failure to open is logged and also yields null.
            return url == null ? null : url.openStream();
        }
        catch (IOException e)
        {
            logger.error("Failed to open " + url, e);
            return null;
        }
    }

    private static byte[] bytes(URL url)
    {
        // Try-with-resources accepts the null stream from stream() and skips closing it, so a
        // missing image gives null.
        try (InputStream in = stream(url))
        {
            return in == null ? null : in.readAllBytes();
        }
        catch (IOException e)
        {
            logger.error("Failed to read " + url, e);
            return null;
        }
    }

    /** An icon read from a URL when first asked for. */
    private static class IconFuture implements ImageIconFuture
    {
        private final URL url;

        private ImageIcon icon;

        IconFuture(URL url)
        {
            this.url = url;
        }

        @Override
        public synchronized ImageIcon resolve()
        {
            // Synchronized so that concurrent callers share one ImageIcon; with a null URL the
            // icon stays null on every call.
            if (icon == null && url != null)
                icon = new ImageIcon(url);
            return icon;
        }

        @Override
        public BufferedImageFuture getImage()
        {
            // Shares only the URL; the new future reads the image separately.
            return new ImageFuture(url);
        }

        @Override
        public void onUiResolve(final Resolution<ImageIcon> resolution)
        {
            // Resolves on the calling thread, which may wait while the icon loads, then hands the
            // icon to the Swing event thread; nothing is delivered when there is no icon.
            final ImageIcon resolved = resolve();
            if (resolved != null)
                SwingUtilities.invokeLater(() -> resolution.onResolution(resolved));
        }

        @Override
        public JLabel addToLabel(JLabel label)
        {
            label.setIcon(resolve());
            return label;
        }

        @Override
        public void addToButton(AbstractButton button)
        {
            button.setIcon(resolve());
        }

        @Override
        public void addToButtonAsRollover(AbstractButton button)
        {
            button.setRolloverIcon(resolve());
        }

        @Override
        public void addToButtonAsPressed(AbstractButton button)
        {
            button.setPressedIcon(resolve());
        }

        @Override
        public void addToButtonAsDisabled(AbstractButton button)
        {
            button.setDisabledIcon(resolve());
        }
    }

    /** A buffered image read from a URL when first asked for. */
    private static class ImageFuture implements BufferedImageFuture
    {
        private final URL url;

        private BufferedImage image;

        ImageFuture(URL url)
        {
            this.url = url;
        }

        @Override
        public synchronized BufferedImage resolve()
        {
            // ImageIO.read returns null when no reader fits, and a failure leaves the field null,
            // so in either case the next call tries again.
            if (image == null && url != null)
            {
                try
                {
                    image = ImageIO.read(url);
                }
                catch (IOException e)
                {
                    logger.error("Failed to read image " + url, e);
                }
            }
            return image;
        }

        @Override
        public ImageIconFuture getImageIcon()
        {
            return new IconFuture(url);
        }

        @Override
        public Image getScaledInstance(int width, int height, int hints)
        {
            BufferedImage resolved = resolve();
            // Scaling is left to AWT with the caller's hints; the result is null when the image
            // cannot be read.
            return resolved == null ? null : resolved.getScaledInstance(width, height, hints);
        }

        @Override
        public void addToWindow(Window window)
        {
            BufferedImage resolved = resolve();
            if (resolved != null)
                window.setIconImage(resolved);
        }

        @Override
        public byte[] getBytes()
        {
            // Reads the URL's raw bytes again rather than encoding the decoded image.
            return bytes(url);
        }
    }
}
