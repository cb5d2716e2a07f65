package net.java.dalvinix.communicator.plugin.headsetmanager;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.service.conference.ConferenceService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * A JMockit MockUp that makes the activator's static getters return services from a ServiceMap.
 */
public class HeadsetManagerActivatorExpectations extends MockUp<HeadsetManagerActivator>
{
    ConfigurationService configurationService;
    ResourceManagementService resourceService;
    ConferenceService conferenceService;

    public HeadsetManagerActivatorExpectations(ServiceMap serviceMap) {
        // A key missing from the map makes the matching getter return null.
        configurationService = (ConfigurationService) serviceMap
                .get("ConfigurationService");
        resourceService = (ResourceManagementService) serviceMap
                .get("ResourceManagementService");
        conferenceService = (ConferenceService) serviceMap
                .get("ConferenceService");
    }

    // Only the getters below are replaced; each may be called any number of times.
    @Mock
    public ConfigurationService getConfigurationService()
    {
        return configurationService;
    }

    @Mock
    public ResourceManagementService getResources()
    {
        return resourceService;
    }

    @Mock
    public ConferenceService getConferenceService()
    {
        return conferenceService;
    }
}
