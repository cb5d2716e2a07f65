package net.java.dalvinix.communicator.service.cdap;

import java.io.IOException;
import java.util.HashMap;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * Access to service provider branding from the CDAP service. Callers of the provider lookup must
 * handle two failures: IOException when the service call fails, and
 * CDAPServiceProviderNotFoundException when the call succeeds but the requested ID is absent from
 * the response.
 */
public interface CDAPService {

    /**
     * @return the service provider ID if one was provided via a link
     */
    public String getServiceProviderIdIfProvidedViaLink();

    /**
     * Fetches and saves the CDAP branding details for the given
     * service provider.
     *
     * @param serviceProviderID the service provider ID
     * @param forceUpdate if set to true then, it will fetch new CDAP service
     * response for existing service provider ID
     * @throws IOException if any error during CDAP service call
     * @throws CDAPServiceProviderNotFoundException if the given service
     * provider ID was not found in the CDAP response
     */
    public void fetchAndSaveBrandingInfo(String serviceProviderID,
                                         boolean forceUpdate)
        throws IOException, CDAPServiceProviderNotFoundException;

    /**
     * Gets all service provider as a map (with id and
     * service provider details)
     *
     * @return all service provider
     */
    public HashMap<String, ServiceProviderDetails> getServiceProviders();

    /**
     * @return the branding logo image
     */
    public BufferedImageFuture getBrandingLogo();

    /**
     * Gets the app privacy statement content
     * @return The app privacy statement content
     */
    public String getAppPrivacyStatementContent();
}
