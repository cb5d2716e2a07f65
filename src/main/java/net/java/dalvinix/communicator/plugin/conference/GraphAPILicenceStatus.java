package net.java.dalvinix.communicator.plugin.conference;

public enum GraphAPILicenceStatus
{
    /**
     * A TEAMS1 service plan was found with provisioning status exactly "Success".
     */
    PROVISIONED,
    // Teams service plan found but not successfully provisioned
    NON_PROVISIONED,
    // No Teams service plan found, or the licence details couldn't be retrieved
    NON_EXISTING
}
