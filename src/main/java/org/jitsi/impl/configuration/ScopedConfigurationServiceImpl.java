/*
 * Holds one scope's values in a Properties map loaded from a UTF-8 properties file. Reads check a
 * system property of the same name first, then the map, then the class-path defaults. Every change
 * goes into the map, is written back at once as a whole file by store, and is then reported to the
 * PropertyChangeSupport listeners outside the object's lock. The typed getters all build on
 * getString, which trims and treats blank as absent. load can repoint the scope at another file,
 * and after a failed read store refuses to write, so an unreadable file is not overwritten.
 */
package org.jitsi.impl.configuration;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.*;
import java.util.*;

import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * One configuration scope stored in a properties file. Without a file the
 * values are held in memory only. A system property of the same name
 * overrides the value in the file.
 */
public class ScopedConfigurationServiceImpl
    implements ScopedConfigurationService
{
    /** The class-path resource holding the default values. */
    static final String DEFAULTS_RESOURCE = "resources/config/defaults.properties";

    /** The default values, read once. */
    private static final Properties DEFAULTS = loadDefaults();

    /**
     * Guarded by this object's lock; it holds only values from the file or from setProperty, never
     * defaults or system properties.
     */
    private final Properties properties = new Properties();

    /**
     * Events fire on the calling thread after the lock is released, so listeners may call back
     * into this scope.
     */
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    private final String homeLocation;

    private final String homeName;

    /**
     * Null means in-memory only: store then writes nothing.
     */
    private File file;

    /** Whether the file could not be read; it is then not overwritten. */
    private boolean readFailed;

    public ScopedConfigurationServiceImpl(String homeLocation, String homeName, File file)
    {
        this.homeLocation = homeLocation;
        this.homeName = homeName;
        // Loading here fills the map before first use; a missing file leaves it empty.
        load(file);
    }

    /** Points this scope at another file (or none) and loads it. */
    synchronized void load(File newFile)
    {
        file = newFile;
        // Clearing first means a repointed or missing file keeps no values from the previous file.
        properties.clear();
        readFailed = false;
        // A path that does not exist or names a folder counts as no values, without setting
        // readFailed, so the next change creates the file.
        if (file != null && file.isFile())
        {
            try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8"))
            {
                properties.load(in);
            }
            catch (IOException e)
            {
                // Values read before the error may stay in the map; readFailed then keeps store
                // from replacing the file.
                readFailed = true;
                System.err.println("Could not read config " + file + ": " + e);
            }
        }
    }

    @Override
    public Object getProperty(String propertyName)
    {
        // Read without the lock, a system property overrides both the file and the defaults: -Dx=1
        // hides x=2 in the file.
        String systemValue = System.getProperty(propertyName);
        if (systemValue != null)
            return systemValue;
        synchronized (this)
        {
            String value = properties.getProperty(propertyName);
            // Defaults fill only names the file lacks.
            return value != null ? value : DEFAULTS.getProperty(propertyName);
        }
    }

    /**
     * Loads the program's default values, shipped on the class path; a value
     * in the file or a system property of the same name overrides one.
     */
    private static Properties loadDefaults()
    {
        // Runs once when the class loads; a missing resource or a read error leaves the defaults
        // empty instead of failing class loading.
        Properties defaults = new Properties();
        try (InputStream in = ScopedConfigurationServiceImpl.class
                .getResourceAsStream("/" + DEFAULTS_RESOURCE))
        {
            if (in != null)
                defaults.load(new InputStreamReader(in, "UTF-8"));
        }
        catch (IOException e)
        {
            System.err.println("Could not read config defaults: " + e);
        }
        return defaults;
    }

    @Override
    public String getString(String propertyName)
    {
        Object value = getProperty(propertyName);
        if (value == null)
            return null;
        // A blank value counts as unset, so "  " gives null and the two-argument form returns its
        // default.
        String s = value.toString().trim();
        return s.length() == 0 ? null : s;
    }

    @Override
    public String getString(String propertyName, String defaultValue)
    {
        String value = getString(propertyName);
        return value == null ? defaultValue : value;
    }

    @Override
    public boolean getBoolean(String propertyName, boolean defaultValue)
    {
        String value = getString(propertyName);
        // Boolean.parseBoolean accepts only "true" in any case; any other non-blank text, such as
        // "yes", gives false, not the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    @Override
    public int getInt(String propertyName, int defaultValue)
    {
        String value = getString(propertyName);
        try
        {
            // A blank value, or one that doesn't parse, such as "4.2" or a number beyond int
            // range, gives the default.
            return value == null ? defaultValue : Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    @Override
    public long getLong(String propertyName, long defaultValue)
    {
        String value = getString(propertyName);
        try
        {
            // Same rules as getInt, within the range of long.
            return value == null ? defaultValue : Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    @Override
    public void setProperty(String propertyName, Object property)
    {
        setProperty(propertyName, property, false);
    }

    @Override
    public void setProperty(String propertyName, Object property, boolean isSystem)
    {
        // Setting null is the same as removing the property.
        if (property == null)
        {
            removeProperty(propertyName);
            return;
        }
        Object old;
        synchronized (this)
        {
            // The map keeps the text form; old is the previous text, or null.
            old = properties.setProperty(propertyName, property.toString());
            // The whole file is rewritten inside the lock, so two writers never interleave their
            // output.
            store();
        }
        // From then on the JVM-wide value overrides this scope's own value in every later read.
        if (isSystem)
            System.setProperty(propertyName, property.toString());
        // PropertyChangeSupport skips the event when old and new are equal and non-null, as when
        // "5" is set over "5".
        changes.firePropertyChange(propertyName, old, property);
    }

    @Override
    public void removeProperty(String propertyName)
    {
        Object old;
        synchronized (this)
        {
            old = properties.remove(propertyName);
            // Removing an absent name writes nothing and fires nothing.
            if (old != null)
                store();
        }
        if (old != null)
            changes.firePropertyChange(propertyName, old, null);
    }

    @Override
    public void removePropertyBySuffix(String suffix)
    {
        // Works on a snapshot of the names; each match is removed, stored and reported separately.
        for (String name : getAllPropertyNames())
            if (name.endsWith(suffix))
                removeProperty(name);
    }

    @Override
    public synchronized List<String> getAllPropertyNames()
    {
        // A copy, so callers may remove names while iterating it.
        return new ArrayList<>(properties.stringPropertyNames());
    }

    @Override
    public List<String> getPropertyNamesByPrefix(String prefix, boolean exactPrefixMatch)
    {
        List<String> names = new ArrayList<>();
        for (String name : getAllPropertyNames())
        {
            if (exactPrefixMatch)
            {
                // Exact matching compares everything before the last dot: prefix a.b matches a.b.c
                // but not a.b.c.d. Otherwise it is plain startsWith, so a.b also matches a.bc.
                int dot = name.lastIndexOf('.');
                if (dot > 0 && name.substring(0, dot).equals(prefix))
                    names.add(name);
            }
            else if (name.startsWith(prefix))
            {
                names.add(name);
            }
        }
        return names;
    }

    @Override
    public void removeAccountConfigForProtocol(String protocol, boolean storeNow)
    {
        // The protocol is lowercased and matched with startsWith; SIP gives ...protocol.sip, and
        // every name beginning with that text is removed.
        String prefix = "net.java.dalvinix.communicator.impl.protocol."
            + protocol.toLowerCase();
        for (String name : getAllPropertyNames())
            if (name.startsWith(prefix))
                removeProperty(name);
        // Each removal has already been written; this adds one more full write.
        if (storeNow)
            storeConfigurationNow(true);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        changes.addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        changes.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        changes.removePropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        changes.removePropertyChangeListener(propertyName, listener);
    }

    @Override
    public synchronized void storeConfigurationNow(boolean force)
    {
        // Writes the whole map under the same conditions as any change: a file is set and its last
        // read didn't fail.
        store();
    }

    @Override
    public void storePendingConfigurationNow(boolean force)
    {
        storeConfigurationNow(force);
    }

    @Override
    public synchronized void reloadConfiguration()
    {
        // Rereads the same file; like any load it fires no change events.
        load(file);
    }

    @Override
    public String getScHomeDirLocation()
    {
        return homeLocation;
    }

    @Override
    public String getScHomeDirName()
    {
        return homeName;
    }

    private void store()
    {
        // With no file or a failed read nothing is written, though the in-memory values still
        // change.
        if (file == null || readFailed)
            return;
        File dir = file.getParentFile();
        // Missing parent folders are created; if that fails, the write is skipped without a
        // message.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs())
            return;
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))
        {
            // Properties.store writes every entry plus a date comment line, replacing the whole
            // file.
            properties.store(out, null);
        }
        catch (IOException e)
        {
            // Write errors are only printed; the map keeps the new values.
            System.err.println("Could not write config " + file + ": " + e);
        }
    }
}
