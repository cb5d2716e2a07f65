package net.java.dalvinix.communicator.service.provisioning;

/**
 * Service for configuring jitsi automatically so that the end user can log in with minimum clicks
 */
public interface ProvisioningService
{
    /**
     * Returns the provisioning method.
     *
     * @return the provisioning method
     */
    String getProvisioningMethod();

    /**
     * Sets the provisioning method
     *
     * @param provisioningMethod The provisioning method being entered by the user
     */
    void setProvisioningMethod(String provisioningMethod);

    /**
     * Returns the provisioning number which is used in SIP provisioning methods
     *
     * @return the number
     */
    String getProvisioningNumber();

    /**
     * Returns the provisioning URL which is used in REST provisioning methods
     *
     * @return the URL
     */
    String getProvisioningUrl();

    /**
     * Retrieves the provisioning configuration and stores it in
     * configuration service.
     */
    void getAndStoreConfig();

    /**
     * Retrieves a fresh provisioning configuration and stores it in
     * configuration service.
     */
    void getAndStoreFreshConfig();
}
