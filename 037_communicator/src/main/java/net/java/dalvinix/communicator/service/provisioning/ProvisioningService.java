package net.java.dalvinix.communicator.service.provisioning;

/**
 * The interface for the product provisioning service which fetches a
 * configuration file from a provisioning server and processes it appropriately
 * for the product.
 *
 */
public interface ProvisioningService
{
    /**
     * Get the method for provisioning such as one-time password, HTTP
     * polling, etc.
     *
     * @return provisioning method.
     */
    public String getProvisioningMethod();

    /**
     * Sets provisioning method.
     * @param method new method of provisioning.
     */
    public void setProvisioningMethod(String method);

    /**
     * Get the username or ID for provisioning.
     *
     * @return provisioning username.
     */
    public String getProvisioningUsername();

    /**
     * Get the URI for provisioning.
     *
     * @return a provisioning URI.
     */
    public String getProvisioningUri();

    /**
     * Get the configuration file from the URI and process it appropriately for
     * this product.
     *
     * @param provisioningUri the URI to fetch the configuration from.
     */
    public void getAndStoreConfig(String provisioningUri);
}
