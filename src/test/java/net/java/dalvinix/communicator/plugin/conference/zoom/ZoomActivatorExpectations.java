/*
 * Records JMockit expectations that replace ZoomActivator's static service getters during tests.
 * Code under test then receives mocks taken from a ServiceMap instead of making OSGi lookups. Each
 * recorded getter returns the map entry stored under its service's simple interface name, and it
 * may be called any number of times, including none. Building an instance once the map is filled
 * is all a test needs to do.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import mockit.Expectations;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.insights.InsightService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Initialize any expectations for the {@link ZoomActivator} class.
 *
 */
public final class ZoomActivatorExpectations
        extends Expectations
{
    /**
     * Set the expectations on the provided {@code serviceMap}. These
     * expectations ensure that any calls to the service getter methods of
     * {@link ZoomActivator} return the corresponding mocks of these services
     * registered in the {@code serviceMap}.
     * @param serviceMap The {@link ServiceMap} to set expectations on.
     */
    public ZoomActivatorExpectations(final ServiceMap serviceMap) {
        // Passing the class makes ZoomActivator partially mocked. Only the static calls recorded
        // below are replaced, while unrecorded methods such as getShutdownService or
        // getConferenceService keep their real code.
        super(ZoomActivator.class);

        // Each key is the service's simple interface name. If an entry of the wrong type sits
        // under that key, the cast fails with ClassCastException while the expectations are being
        // built.
        final MediaService mediaService
            = (MediaService)serviceMap.get("MediaService");
        final CommPortalService commPortalService
            = (CommPortalService)serviceMap.get("CommPortalService");
        final GlobalDisplayDetailsService globalDisplayDetailsService
            = (GlobalDisplayDetailsService)serviceMap
            .get("GlobalDisplayDetailsService");
        final GlobalStatusService globalStatusService
            = (GlobalStatusService)serviceMap
            .get("GlobalStatusService");
        final HeadsetManagerService headsetManagerService
            = (HeadsetManagerService)serviceMap
            .get("HeadsetManagerService");
        final ArgDelegationPeer argDelegationPeer
            = (ArgDelegationPeer)serviceMap
            .get("ArgDelegationPeer");
        final WISPAService wispaService
            = (WISPAService)serviceMap
            .get("WISPAService");

        final ResourceManagementService resourceManagementService
            = (ResourceManagementService) serviceMap
            .get("ResourceManagementService");
        final AnalyticsService analyticsService
            = (AnalyticsService) serviceMap
            .get("AnalyticsService");
        final InsightService insightService
            = (InsightService) serviceMap
            .get("InsightService");
        final ConfigurationService configurationService
            = (ConfigurationService) serviceMap
            .get("ConfigurationService");
        final ThreadingService threadingService
            = (ThreadingService) serviceMap
            .get("ThreadingService");
        final UIService uiService = (UIService) serviceMap
            .get("UIService");
        final PhoneNumberUtilsService phoneNumberUtilsService
            = (PhoneNumberUtilsService) serviceMap
            .get("PhoneNumberUtilsService");
        final MetaContactListService metaContactListService
            = (MetaContactListService) serviceMap
            .get("MetaContactListService");

        // Recording the static call and then setting result makes every later call to that getter
        // return the mock. A minTimes of zero keeps an unused getter from failing the test.
        ZoomActivator.getResources();
        result = resourceManagementService;
        minTimes = 0;

        ZoomActivator.getAnalyticsService();
        result = analyticsService;
        minTimes = 0;

        ZoomActivator.getInsightService();
        result = insightService;
        minTimes = 0;

        ZoomActivator.getMediaService();
        result = mediaService;
        minTimes = 0;

        ZoomActivator.getCommPortalService();
        result = commPortalService;
        minTimes = 0;

        ZoomActivator.getGlobalDisplayDetailsService();
        result = globalDisplayDetailsService;
        minTimes = 0;

        ZoomActivator.getGlobalStatusService();
        result = globalStatusService;
        minTimes = 0;

        // Recorded like the others, so tests get the mapped headset mock even though the real
        // getter only returns what start's callback stored.
        ZoomActivator.getHeadsetManager();
        result = headsetManagerService;
        minTimes = 0;

        ZoomActivator.getArgDelegationPeer();
        result = argDelegationPeer;
        minTimes = 0;

        ZoomActivator.getWISPAService();
        result = wispaService;
        minTimes = 0;

        ZoomActivator.getConfigService();
        result = configurationService;
        minTimes = 0;

        ZoomActivator.getThreadingService();
        result = threadingService;
        minTimes = 0;

        ZoomActivator.getUIService();
        result = uiService;
        minTimes = 0;

        ZoomActivator.getPhoneNumberUtilsService();
        result = phoneNumberUtilsService;
        minTimes = 0;

        // The mock is read under the MetaContactListService type name, while the getter it answers
        // is getContactListService.
        ZoomActivator.getContactListService();
        result = metaContactListService;
        minTimes = 0;
    }
}
