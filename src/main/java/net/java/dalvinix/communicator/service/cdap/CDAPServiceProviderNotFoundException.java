package net.java.dalvinix.communicator.service.cdap;

/**
 * An exception thrown when a service provider was not found in the
 * response from cdap service
 */
public class CDAPServiceProviderNotFoundException extends Exception
{
    /**
     * identifier for the no service Provider
     */
    private static final String NO_SERVICE_PROVIDER = "-1";

    private static final long serialVersionUID = 1L;

    /**
     * service provider id
     */
    public final String serviceProvider;

    /**
     * constructs CDAPServiceProviderNotFoundException
     */
    public CDAPServiceProviderNotFoundException()
    {
        // Without a provider ID, the field holds "-1" rather than null.
        serviceProvider = NO_SERVICE_PROVIDER;
    }
    
    /**
     * constructs CDAPServiceProviderNotFoundException with given service provider
     * @param serviceProvider service provider id
     */
    public CDAPServiceProviderNotFoundException(String serviceProvider)
    {
        // Stored as given, so a null argument leaves the field null.
        this.serviceProvider = serviceProvider;
    }
}
