package net.java.dalvinix.communicator.service.reset;

/**
 * ResetService provides methods to reset the system to a consistent state.
 */
public interface ResetService
{
    /**
     * If true, will delete the config for the current logged in user
     * @param deleteUserConfig whether to delete the user config
     */
    void setDeleteUserConfig(boolean deleteUserConfig);

    /**
     * If true, will delete the config for all users, including provisioning
     * data
     * @param deleteGlobalConfig whether to delete the global config
     */
    void setDeleteGlobalConfig(boolean deleteGlobalConfig);

    /**
     * If true, will restart the current application.
     * @param restart whether to restart
     */
    void setRestart(boolean restart);

    /**
     * Perform the actual shutdown/restart function.
     */
    void shutdown();
}
