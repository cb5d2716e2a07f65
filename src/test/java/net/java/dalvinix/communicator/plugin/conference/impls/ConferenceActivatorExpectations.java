/*
 * JMockit expectations that replace the static service getters of ConferenceActivator, so code
 * under test that calls them gets services supplied by a test instead. The constructor first reads
 * each service out of the given ServiceMap into a field, then records one expectation per getter
 * that returns that field. Each expectation may be called any number of times, including never, so
 * one instance can back tests that touch only a few services. Creating the instance is what
 * installs the mocking, so it must be built before the code under test asks ConferenceActivator
 * for a service.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import mockit.Expectations;

import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * JMockit expectations which make the ConferenceActivator service getters
 * return the services held in the given ServiceMap.
 */
public final class ConferenceActivatorExpectations extends Expectations
{
    public ConferenceActivatorExpectations(ServiceMap serviceMap)
    {
        // Passing the class to the super constructor makes JMockit partially mock
        // ConferenceActivator, so only the getters recorded below are replaced and its other
        // methods keep their real behaviour.
        super(ConferenceActivator.class);

        // Each service is looked up by its simple interface name and cast; a map entry of the
        // wrong type under one of these keys fails here with a ClassCastException while the
        // expectations are being built.
        configurationService =
            (ConfigurationService)serviceMap.get("ConfigurationService");

        threadingService =
            (ThreadingService)serviceMap.get("ThreadingService");

        resourceManagementService =
            (ResourceManagementService)serviceMap
                .get("ResourceManagementService");

        uiService = (UIService)serviceMap.get("UIService");

        analyticsService =
            (AnalyticsService)serviceMap.get("AnalyticsService");

        mediaService = (MediaService)serviceMap.get("MediaService");

        metaContactListService =
            (MetaContactListService)serviceMap.get("MetaContactListService");

        commPortalService =
            (CommPortalService)serviceMap.get("CommPortalService");

        globalDisplayDetailsService =
            (GlobalDisplayDetailsService)serviceMap
                .get("GlobalDisplayDetailsService");

        globalStatusService =
            (GlobalStatusService)serviceMap.get("GlobalStatusService");

        headsetManagerService =
            (HeadsetManagerService)serviceMap.get("HeadsetManagerService");

        argDelegationPeer =
            (ArgDelegationPeer)serviceMap.get("ArgDelegationPeer");

        // Within an Expectations block this call records an expectation rather than running the
        // real getter. The fields are filled above first because result takes the field's value at
        // the moment of assignment, so recording earlier would capture null.
        ConferenceActivator.getConfigService();
        result = configurationService;
        // A minimum of zero calls makes the expectation optional, so a test that never asks for
        // this service does not fail verification.
        minTimes = 0;

        ConferenceActivator.getThreadingService();
        result = threadingService;
        minTimes = 0;

        ConferenceActivator.getResources();
        result = resourceManagementService;
        minTimes = 0;

        ConferenceActivator.getUIService();
        result = uiService;
        minTimes = 0;

        ConferenceActivator.getAnalyticsService();
        result = analyticsService;
        minTimes = 0;

        ConferenceActivator.getMediaService();
        result = mediaService;
        minTimes = 0;

        ConferenceActivator.getContactListService();
        result = metaContactListService;
        minTimes = 0;

        ConferenceActivator.getCommPortalService();
        result = commPortalService;
        minTimes = 0;

        ConferenceActivator.getGlobalDisplayDetailsService();
        result = globalDisplayDetailsService;
        minTimes = 0;

        ConferenceActivator.getGlobalStatusService();
        result = globalStatusService;
        minTimes = 0;

        ConferenceActivator.getHeadsetManager();
        result = headsetManagerService;
        minTimes = 0;

        ConferenceActivator.getArgDelegationPeer();
        result = argDelegationPeer;
        minTimes = 0;
    }

    /**
     * These fields only carry the looked-up services from the map to the recorded results and are
     * read nowhere else in the class.
     */
    private ConfigurationService configurationService;
    private ThreadingService threadingService;
    private ResourceManagementService resourceManagementService;
    private UIService uiService;
    private AnalyticsService analyticsService;
    private MediaService mediaService;
    private MetaContactListService metaContactListService;
    private CommPortalService commPortalService;
    private GlobalDisplayDetailsService globalDisplayDetailsService;
    private GlobalStatusService globalStatusService;
    private HeadsetManagerService headsetManagerService;
    private ArgDelegationPeer argDelegationPeer;
}
