/*
 * Provides two separate scopes, each a ScopedConfigurationServiceImpl built with null arguments.
 * Every unscoped read, write and listing forwards to the global scope, so code that uses
 * ConfigurationService directly never touches the user scope. The store and reload calls do
 * nothing, and the service reports no users.
 */
package org.jitsi.service.configuration;

import java.util.List;
import java.util.Map;

import org.jitsi.impl.configuration.ScopedConfigurationServiceImpl;

/**
 * A configuration service held in memory only, with a global and a user scope, for tests.
 */
public class DummyConfigurationService implements ConfigurationService
{
    /**
     * Global and user scopes are separate objects, so a value set in one is never seen in the
     * other.
     */
    private final ScopedConfigurationService mGlobal =
        new ScopedConfigurationServiceImpl(null, null, null);

    private final ScopedConfigurationService mUser =
        new ScopedConfigurationServiceImpl(null, null, null);

    @Override
    public ScopedConfigurationService global()
    {
        return mGlobal;
    }

    @Override
    public ScopedConfigurationService user()
    {
        return mUser;
    }

    @Override
    public String[] listUsers()
    {
        // An empty array rather than null, so callers can loop over the result without a check.
        return new String[0];
    }

    @Override
    public Object getProperty(String propertyName)
    {
        return mGlobal.getProperty(propertyName);
    }

    @Override
    public String getString(String propertyName)
    {
        return mGlobal.getString(propertyName);
    }

    @Override
    public String getString(String propertyName, String defaultValue)
    {
        return mGlobal.getString(propertyName, defaultValue);
    }

    @Override
    public boolean getBoolean(String propertyName, boolean defaultValue)
    {
        return mGlobal.getBoolean(propertyName, defaultValue);
    }

    @Override
    public int getInt(String propertyName, int defaultValue)
    {
        return mGlobal.getInt(propertyName, defaultValue);
    }

    @Override
    public long getLong(String propertyName, long defaultValue)
    {
        return mGlobal.getLong(propertyName, defaultValue);
    }

    @Override
    public void setProperty(String propertyName, Object property)
    {
        mGlobal.setProperty(propertyName, property);
    }

    @Override
    public void setProperties(Map<String, Object> properties)
    {
        // Each entry is set into the global scope one at a time; a null map throws
        // NullPointerException.
        properties.forEach(mGlobal::setProperty);
    }

    @Override
    public void removeProperty(String propertyName)
    {
        mGlobal.removeProperty(propertyName);
    }

    @Override
    public List<String> getAllPropertyNames()
    {
        return mGlobal.getAllPropertyNames();
    }

    /**
     * This does nothing here, so stored values live only as long as this object.
     */
    @Override
    public void storeConfigurationNow(boolean force)
    {
    }

    @Override
    public void storePendingConfigurationNow(boolean force)
    {
    }

    /**
     * Nothing is reread, so the values set during the test stay as they are.
     */
    @Override
    public void reloadConfiguration()
    {
    }
}
