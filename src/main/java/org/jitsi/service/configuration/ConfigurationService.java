package org.jitsi.service.configuration;

import java.util.List;
import java.util.Map;

/**
 * Gives the global and the active user's configuration. The methods that take
 * a property name act on the global scope.
 */
public interface ConfigurationService
{
    String PNAME_SC_HOME_DIR_LOCATION
        = "net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION";

    String PNAME_SC_HOME_DIR_NAME
        = "net.java.dalvinix.communicator.SC_HOME_DIR_NAME";

    String PROPERTY_ACTIVE_USER
        = "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";

    ScopedConfigurationService global();

    ScopedConfigurationService user();

    /** The names of the users that have a configuration directory. */
    String[] listUsers();

    Object getProperty(String propertyName);

    String getString(String propertyName);

    String getString(String propertyName, String defaultValue);

    boolean getBoolean(String propertyName, boolean defaultValue);

    int getInt(String propertyName, int defaultValue);

    long getLong(String propertyName, long defaultValue);

    void setProperty(String propertyName, Object property);

    void setProperties(Map<String, Object> properties);

    void removeProperty(String propertyName);

    List<String> getAllPropertyNames();

    void storeConfigurationNow(boolean force);

    void storePendingConfigurationNow(boolean force);

    void reloadConfiguration();
}
