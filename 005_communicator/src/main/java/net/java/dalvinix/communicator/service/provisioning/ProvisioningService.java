package net.java.dalvinix.communicator.service.provisioning;

/**
 * The Provisioning Service interface.
 *
 */
public interface ProvisioningService {

    /**
     * Get the provisioning method.
     * @return the provisioning method.
     */
    public String getProvisioningMethod();

    /**
     * Set the provisioning method.
     * @param method the provisioning method.
     */
    public void setProvisioningMethod(String method);

    /**
     * Get the username currently logged in for provisioning.
     * @return the username.
     */
    public String getProvisioningUsername();

    /**
     * Get the number currently logged in for provisioning.
     * @return the number.
     */
    public String getProvisioningNumber();

    /**
     * Get the URI currently re-provisioned to.
     * @return the URI.
     */
    public String getProvisioningUri();

    /**
     * Get the config from the URI and store it.
     * @param uri the URI to get config from.
     */
    public void getAndStoreConfig(String uri);
}
