/*
 * Splits configuration into two ScopedConfigurationServiceImpl scopes: a global one whose file
 * sits directly in the home folder, and a per-user one whose file is chosen by the global
 * ACTIVE_USER value. The plain getters and setters of ConfigurationService act on the global scope
 * only, and the user scope is reached through user(). A listener on the global scope repoints and
 * reloads the user scope whenever ACTIVE_USER is set or removed. Storing and reloading touch both
 * scopes, global first.
 */
package org.jitsi.impl.configuration;

import java.io.File;
import java.util.*;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * Keeps the global configuration in
 * {@code <SC_HOME_DIR_LOCATION>/<SC_HOME_DIR_NAME>/sip-communicator.properties}
 * and the active user's in {@code .../users/<ACTIVE_USER>/sip-communicator.properties}.
 * The user scope follows the global ACTIVE_USER property.
 */
public class ConfigurationServiceImpl
    implements ConfigurationService
{
    static final String FILE_NAME = "sip-communicator.properties";

    private final String homeLocation;

    private final String homeName;

    private final ScopedConfigurationServiceImpl global;

    private final ScopedConfigurationServiceImpl user;

    public ConfigurationServiceImpl()
    {
        // A system property wins; without one the home folder sits under the JVM's user.home, so
        // user.home /home/x gives /home/x/.sip-communicator.
        homeLocation = System.getProperty(PNAME_SC_HOME_DIR_LOCATION,
                                          System.getProperty("user.home"));
        homeName = System.getProperty(PNAME_SC_HOME_DIR_NAME, ".sip-communicator");
        // The global scope must exist before userFile() runs, since that reads ACTIVE_USER from
        // it.
        global = new ScopedConfigurationServiceImpl(homeLocation, homeName,
            new File(getHomeDir(), FILE_NAME));
        // With no ACTIVE_USER set, the user scope has no file and keeps its values in memory only.
        user = new ScopedConfigurationServiceImpl(homeLocation, homeName, userFile());
        // load fires no change events, so this listener runs only when setProperty or
        // removeProperty changes ACTIVE_USER on the global scope; removing it leaves the user
        // scope without a file.
        global.addPropertyChangeListener(PROPERTY_ACTIVE_USER,
                                         evt -> user.load(userFile()));
    }

    private File getHomeDir()
    {
        return new File(homeLocation, homeName);
    }

    private File userFile()
    {
        String activeUser = global.getString(PROPERTY_ACTIVE_USER);
        // With ACTIVE_USER u1 the path is <home>/users/u1/sip-communicator.properties.
        return activeUser == null ? null
            : new File(new File(new File(getHomeDir(), "users"), activeUser), FILE_NAME);
    }

    @Override
    public ScopedConfigurationService global()
    {
        return global;
    }

    @Override
    public ScopedConfigurationService user()
    {
        return user;
    }

    @Override
    public String[] listUsers()
    {
        // Only subfolders count as users; File.list returns null when the users folder is missing
        // or unreadable, and that becomes an empty array.
        String[] users = new File(getHomeDir(), "users").list(
            (dir, name) -> new File(dir, name).isDirectory());
        return users == null ? new String[0] : users;
    }

    @Override
    public Object getProperty(String propertyName)
    {
        return global.getProperty(propertyName);
    }

    @Override
    public String getString(String propertyName)
    {
        return global.getString(propertyName);
    }

    @Override
    public String getString(String propertyName, String defaultValue)
    {
        return global.getString(propertyName, defaultValue);
    }

    @Override
    public boolean getBoolean(String propertyName, boolean defaultValue)
    {
        return global.getBoolean(propertyName, defaultValue);
    }

    @Override
    public int getInt(String propertyName, int defaultValue)
    {
        return global.getInt(propertyName, defaultValue);
    }

    @Override
    public long getLong(String propertyName, long defaultValue)
    {
        return global.getLong(propertyName, defaultValue);
    }

    @Override
    public void setProperty(String propertyName, Object property)
    {
        global.setProperty(propertyName, property);
    }

    @Override
    public void setProperties(Map<String, Object> properties)
    {
        // Each entry goes through setProperty on its own, so each one rewrites the global file and
        // fires its own event, and a null value removes that property.
        for (Map.Entry<String, Object> entry : properties.entrySet())
            global.setProperty(entry.getKey(), entry.getValue());
    }

    @Override
    public void removeProperty(String propertyName)
    {
        global.removeProperty(propertyName);
    }

    @Override
    public List<String> getAllPropertyNames()
    {
        return global.getAllPropertyNames();
    }

    @Override
    public void storeConfigurationNow(boolean force)
    {
        global.storeConfigurationNow(force);
        user.storeConfigurationNow(force);
    }

    @Override
    public void storePendingConfigurationNow(boolean force)
    {
        storeConfigurationNow(force);
    }

    @Override
    public void reloadConfiguration()
    {
        global.reloadConfiguration();
        // The global reload fires no ACTIVE_USER event, so the user scope is repointed here
        // explicitly from the freshly read global value.
        user.load(userFile());
    }
}
