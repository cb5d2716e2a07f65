/*
 * Declares the operations on one configuration scope, whose instances ConfigurationService's
 * global() and user() return: reading a property raw or as a string, boolean, int or long with a
 * fallback value, and writing and removing properties one at a time or by name suffix. It also
 * lists names in full or by prefix, registers listeners for every change or for one property, and
 * stores or reloads the scope.
 */
package org.jitsi.service.configuration;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * The configuration of one scope (global or the active user's), kept in a
 * properties file under the home directory.
 */
public interface ScopedConfigurationService
{
    Object getProperty(String propertyName);

    String getString(String propertyName);

    String getString(String propertyName, String defaultValue);

    boolean getBoolean(String propertyName, boolean defaultValue);

    int getInt(String propertyName, int defaultValue);

    long getLong(String propertyName, long defaultValue);

    void setProperty(String propertyName, Object property);

    void setProperty(String propertyName, Object property, boolean isSystem);

    void removeProperty(String propertyName);

    void removePropertyBySuffix(String suffix);

    List<String> getAllPropertyNames();

    List<String> getPropertyNamesByPrefix(String prefix, boolean exactPrefixMatch);

    void removeAccountConfigForProtocol(String protocol, boolean storeNow);

    void addPropertyChangeListener(PropertyChangeListener listener);

    /**
     * Narrows the listener to changes of the one named property, unlike the one-argument overload.
     */
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void storeConfigurationNow(boolean force);

    void storePendingConfigurationNow(boolean force);

    void reloadConfiguration();

    String getScHomeDirLocation();

    String getScHomeDirName();
}
