package net.java.dalvinix.communicator.service.resources;

import java.util.Map;

/**
 * A set of resources registered as a service, which the resource service uses in place of its
 * own resources of the same keys (e.g. branding delivered at run time).
 */
public interface ResourcePack
{
    /**
     * The name of the service property that holds the pack's name.
     */
    String RESOURCE_NAME = "ResourceName";

    /**
     * @return the pack's resources: resource key to value (a string, or an image path the pack
     * resolves)
     */
    Map<String, String> getResources();

    /**
     * @return the name of the pack
     */
    String getName();

    /**
     * @return a short description of the pack
     */
    String getDescription();
}
