/*
 * Wraps the global and user configuration scopes in ScopedCredentialsStorageServiceImpl objects
 * made at construction. Passwords given to storePasswordLocally wait in a map until setActiveUser.
 * setActiveUser builds a new user-scope wrapper over configService.user(), stores each waiting
 * password into it in insertion order, then empties the map. user(), setActiveUser and
 * storePasswordLocally lock this object, so a caller of user() gets either the old wrapper or the
 * new one.
 */
package net.java.dalvinix.communicator.impl.credentialsstorage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.credentialsstorage.ScopedCredentialsStorageService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ConfigurationService;

/**
 * Keeps passwords per configuration scope. A password stored before any user
 * is active is held in memory and moves to the user scope when the active
 * user is set.
 */
public class CredentialsStorageServiceImpl
    implements CredentialsStorageService
{
    private static final Logger logger =
        Logger.getLogger(CredentialsStorageServiceImpl.class);

    private final ConfigurationService configService;

    private final ScopedCredentialsStorageService globalCreds;

    private ScopedCredentialsStorageService userCreds;

    /**
     * Passwords stored before the active user was set, by property name.
     */
    private final Map<String, String> localPasswords = new LinkedHashMap<>();

    public CredentialsStorageServiceImpl()
    {
        // Needs CredentialsStorageActivator.start to have set the bundle context, since the config
        // service is looked up through it.
        configService = CredentialsStorageActivator.getConfigService();
        globalCreds = new ScopedCredentialsStorageServiceImpl(configService.global());
        userCreds = new ScopedCredentialsStorageServiceImpl(configService.user());
    }

    @Override
    public ScopedCredentialsStorageService global()
    {
        return globalCreds;
    }

    @Override
    public synchronized ScopedCredentialsStorageService user()
    {
        return userCreds;
    }

    @Override
    public synchronized void setActiveUser()
    {
        logger.info("Active user set, moving " + localPasswords.size()
                    + " locally stored password(s) to the user scope");
        // A new wrapper is made, not reused, so it wraps what configService.user() returns at this
        // call.
        userCreds = new ScopedCredentialsStorageServiceImpl(configService.user());
        // The LinkedHashMap gives insertion order; a name stored twice keeps its first position
        // but its last password.
        for (Map.Entry<String, String> entry : localPasswords.entrySet())
            userCreds.storePassword(entry.getKey(), entry.getValue());
        // Cleared whether or not each storePassword above returned true.
        localPasswords.clear();
    }

    @Override
    public synchronized void storePasswordLocally(String userIDPropertyName,
                                                  String userPassword)
    {
        // A second call with the same property name replaces the earlier password.
        localPasswords.put(userIDPropertyName, userPassword);
    }
}
