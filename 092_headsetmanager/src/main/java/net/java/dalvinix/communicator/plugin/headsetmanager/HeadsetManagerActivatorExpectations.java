package net.java.dalvinix.communicator.plugin.headsetmanager;

import mockit.Expectations;

import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * JMockit expectations that make the activator's static getters return services from a ServiceMap.
 */
public class HeadsetManagerActivatorExpectations extends Expectations
{
    ConfigurationService configurationService;
    ResourceManagementService resourceService;
    ConferenceService conferenceService;

    public HeadsetManagerActivatorExpectations(ServiceMap serviceMap) {
        // Passing the class partially mocks HeadsetManagerActivator, so only the getters recorded
        // below are replaced.
        super(HeadsetManagerActivator.class);

        // A key missing from the map makes the matching getter return null.
        configurationService = (ConfigurationService) serviceMap
                .get("ConfigurationService");
        resourceService = (ResourceManagementService) serviceMap
                .get("ResourceManagementService");
        conferenceService = (ConferenceService) serviceMap
                .get("ConferenceService");

        HeadsetManagerActivator.getConfigurationService();
        result = configurationService;
        // minTimes = 0 makes each call optional, so tests that never use a service do not fail
        // verification.
        minTimes = 0;

        HeadsetManagerActivator.getResources();
        result = resourceService;
        minTimes = 0;

        HeadsetManagerActivator.getConferenceService();
        result = conferenceService;
        minTimes = 0;
    }
}
