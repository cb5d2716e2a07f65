package net.java.dalvinix.communicator.service.protocol;

import java.util.*;

import net.java.dalvinix.communicator.util.Hasher;

/**
 * Identifies an account: the user ID, the protocol, the service (server) and
 * the account's properties, as stored in the configuration. Two AccountIDs
 * are equal when their account unique IDs are.
 */
public class AccountID
{
    /** The user ID of the account. */
    protected final String userID;

    /** The unique ID of the account. */
    protected final String accountUID;

    /** The name of the protocol. */
    protected final String protocolName;

    /** The service (server) of the account, may be null. */
    protected final String serviceName;

    /** The account's properties. */
    protected final Map<String, String> accountProperties;

    /** Whether the account is being reloaded (unloaded to be loaded again). */
    private volatile boolean reloading;

    /**
     * Creates an account ID.
     *
     * @param userID the user ID
     * @param accountProperties the account's properties (copied)
     * @param protocolName the protocol name
     * @param serviceName the service (server), may be null
     */
    protected AccountID(String userID,
                        Map<String, String> accountProperties,
                        String protocolName,
                        String serviceName)
    {
        this.userID = userID;
        this.protocolName = protocolName;
        this.serviceName = serviceName;
        this.accountProperties = new HashMap<>();
        if (accountProperties != null)
            this.accountProperties.putAll(accountProperties);

        String uid = this.accountProperties.get(ProtocolProviderFactory.ACCOUNT_UID);
        if (uid == null || uid.length() == 0)
        {
            uid = protocolName + ":" + getAccountAddress();
            this.accountProperties.put(ProtocolProviderFactory.ACCOUNT_UID, uid);
        }
        this.accountUID = uid;
    }

    /**
     * Returns the user ID of the account.
     *
     * @return the user ID
     */
    public String getUserID()
    {
        return userID;
    }

    /**
     * Returns the address of the account: the user ID, with the service
     * appended when the user ID holds no domain.
     *
     * @return the address
     */
    public String getAccountAddress()
    {
        if (userID == null || serviceName == null || userID.indexOf('@') >= 0)
            return userID;
        return userID + "@" + serviceName;
    }

    /**
     * Returns the unique ID of the account.
     *
     * @return the unique ID
     */
    public String getAccountUniqueID()
    {
        return accountUID;
    }

    /**
     * Returns the unique ID of the account, hashed for logs.
     *
     * @return the hashed unique ID
     */
    public String getLoggableAccountID()
    {
        return Hasher.logHasher(accountUID);
    }

    /**
     * Returns the name to show for the account: the DISPLAY_NAME property
     * if set, else the account address.
     *
     * @return the name
     */
    public String getDisplayName()
    {
        String displayName = getAccountPropertyString(ProtocolProviderFactory.DISPLAY_NAME);
        return (displayName == null || displayName.length() == 0)
            ? getAccountAddress() : displayName;
    }

    /**
     * Returns the protocol name of the account.
     *
     * @return the protocol name
     */
    public String getProtocolName()
    {
        return protocolName;
    }

    /**
     * Returns the protocol name to show for the account.
     *
     * @return the protocol name
     */
    public String getProtocolDisplayName()
    {
        String name = getAccountPropertyString(ProtocolProviderFactory.PROTOCOL);
        return name == null ? protocolName : name;
    }

    /**
     * Returns the service (server) of the account.
     *
     * @return the service, may be null
     */
    public String getService()
    {
        return serviceName;
    }

    /**
     * Returns a copy of the account's properties.
     *
     * @return the properties
     */
    public Map<String, String> getAccountProperties()
    {
        synchronized (accountProperties)
        {
            return new HashMap<>(accountProperties);
        }
    }

    /**
     * Returns a property of the account.
     *
     * @param key the property name
     * @return the value, or null
     */
    public Object getAccountProperty(Object key)
    {
        synchronized (accountProperties)
        {
            return accountProperties.get(key);
        }
    }

    /**
     * Returns a property of the account as a string.
     *
     * @param key the property name
     * @return the value, or null
     */
    public String getAccountPropertyString(Object key)
    {
        Object value = getAccountProperty(key);
        return value == null ? null : value.toString();
    }

    /**
     * Returns a property of the account as a string, or a default.
     *
     * @param key the property name
     * @param defaultValue the value if it is not set
     * @return the value
     */
    public String getAccountPropertyString(Object key, String defaultValue)
    {
        String value = getAccountPropertyString(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Returns a property of the account as a boolean.
     *
     * @param key the property name
     * @param defaultValue the value if it is not set
     * @return the value
     */
    public boolean getAccountPropertyBoolean(Object key, boolean defaultValue)
    {
        String value = getAccountPropertyString(key);
        return (value == null || value.trim().length() == 0)
            ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * Returns a property of the account as an int.
     *
     * @param key the property name
     * @param defaultValue the value if it is not set or not a number
     * @return the value
     */
    public int getAccountPropertyInt(Object key, int defaultValue)
    {
        String value = getAccountPropertyString(key);
        if (value != null)
        {
            try
            {
                return Integer.parseInt(value.trim());
            }
            catch (NumberFormatException e)
            {
                // fall through to the default
            }
        }
        return defaultValue;
    }

    /**
     * Sets a property of the account (in memory; the factory stores it).
     *
     * @param key the property name
     * @param value the value, stored as its string form; null removes it
     */
    public void putAccountProperty(String key, Object value)
    {
        synchronized (accountProperties)
        {
            if (value == null)
                accountProperties.remove(key);
            else
                accountProperties.put(key, String.valueOf(value));
        }
    }

    /**
     * Removes a property of the account.
     *
     * @param key the property name
     */
    public void removeAccountProperty(String key)
    {
        putAccountProperty(key, null);
    }

    /**
     * Returns the transport set in the PREFERRED_TRANSPORT property.
     *
     * @return the transport, UNKNOWN if none is set
     */
    public TransportProtocol getPreferredTransport()
    {
        return TransportProtocol.parse(
            getAccountPropertyString(ProtocolProviderFactory.PREFERRED_TRANSPORT));
    }

    /**
     * Whether the account is enabled (IS_ACCOUNT_DISABLED is not true).
     *
     * @return whether it is enabled
     */
    public boolean isEnabled()
    {
        return !getAccountPropertyBoolean(ProtocolProviderFactory.IS_ACCOUNT_DISABLED, false);
    }

    /**
     * Whether the account's protocol is hidden from the user.
     *
     * @return whether it is hidden
     */
    public boolean isHidden()
    {
        return getAccountPropertyBoolean(ProtocolProviderFactory.IS_PROTOCOL_HIDDEN, false);
    }

    /**
     * Whether the account is hidden from the account configuration.
     *
     * @return whether it is hidden
     */
    public boolean isConfigHidden()
    {
        return getAccountPropertyBoolean(ProtocolProviderFactory.IS_ACCOUNT_CONFIG_HIDDEN, false);
    }

    /**
     * Whether the account is being reloaded, i.e. unloaded only to be loaded
     * again.
     *
     * @return whether it is being reloaded
     */
    public boolean isReloading()
    {
        return reloading;
    }

    /**
     * Marks whether the account is being reloaded.
     *
     * @param reloading whether it is
     */
    void setReloading(boolean reloading)
    {
        this.reloading = reloading;
    }

    @Override
    public boolean equals(Object obj)
    {
        return this == obj
            || (obj != null
                && getClass().equals(obj.getClass())
                && accountUID.equals(((AccountID) obj).accountUID));
    }

    @Override
    public int hashCode()
    {
        return accountUID.hashCode();
    }

    @Override
    public String toString()
    {
        return getLoggableAccountID();
    }
}
