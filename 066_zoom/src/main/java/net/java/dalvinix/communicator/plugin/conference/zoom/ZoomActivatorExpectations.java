/*
 * JMockit expectations for tests that need ZoomActivator's static getters to return services from
 * a test ServiceMap instead of looking them up through OSGi. The constructor partially mocks the
 * ZoomActivator class, reads each service from the map by its interface's simple name, and records
 * a getter for each to return that service. Because every recording sets minTimes to 0, a test may
 * call any of these getters or none.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import mockit.Expectations;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;

public final class ZoomActivatorExpectations
        extends Expectations
{
    public ZoomActivatorExpectations(ServiceMap serviceMap)
    {
        // Passing the class makes it partially mocked: only the getters recorded below are
        // replaced, while the rest, such as getCosService or getBrowserService, keep running their
        // real code.
        super(new Object[]{ZoomActivator.class});

        // Keys are simple class names, so the MediaService must be stored under "MediaService"; a
        // value of another type under that key makes the cast throw ClassCastException.
        MediaService mediaService = (MediaService)serviceMap.get(MediaService.class.getSimpleName());
        CommPortalService commPortalService = (CommPortalService)serviceMap.get(CommPortalService.class.getSimpleName());
        GlobalDisplayDetailsService globalDisplayDetailsService = (GlobalDisplayDetailsService)serviceMap.get(GlobalDisplayDetailsService.class.getSimpleName());
        GlobalStatusService globalStatusService = (GlobalStatusService)serviceMap.get(GlobalStatusService.class.getSimpleName());
        HeadsetManagerService headsetManagerService = (HeadsetManagerService)serviceMap.get(HeadsetManagerService.class.getSimpleName());
        ArgDelegationPeer argDelegationPeer = (ArgDelegationPeer)serviceMap.get(ArgDelegationPeer.class.getSimpleName());
        WISPAService wispaService = (WISPAService)serviceMap.get(WISPAService.class.getSimpleName());
        ResourceManagementService resourceManagementService = (ResourceManagementService)serviceMap.get(ResourceManagementService.class.getSimpleName());
        AnalyticsService analyticsService = (AnalyticsService)serviceMap.get(AnalyticsService.class.getSimpleName());
        ConfigurationService configurationService = (ConfigurationService)serviceMap.get(ConfigurationService.class.getSimpleName());
        ThreadingService threadingService = (ThreadingService)serviceMap.get(ThreadingService.class.getSimpleName());
        UIService uiService = (UIService)serviceMap.get(UIService.class.getSimpleName());
        PhoneNumberUtilsService phoneNumberUtilsService = (PhoneNumberUtilsService)serviceMap.get(PhoneNumberUtilsService.class.getSimpleName());

        // Each line records a call, then result, the value the mocked getter returns, then
        // minTimes = 0, so the expectation is not failed when the getter is never called.
        ZoomActivator.getResources(); result = resourceManagementService; minTimes = 0;
        ZoomActivator.getAnalyticsService(); result = analyticsService; minTimes = 0;
        ZoomActivator.getMediaService(); result = mediaService; minTimes = 0;
        ZoomActivator.getCommPortalService(); result = commPortalService; minTimes = 0;
        ZoomActivator.getGlobalDisplayDetailsService(); result = globalDisplayDetailsService; minTimes = 0;
        ZoomActivator.getGlobalStatusService(); result = globalStatusService; minTimes = 0;
        // Recording getHeadsetManager gives tests a headset manager without needing the
        // registration callback that fills the field in start.
        ZoomActivator.getHeadsetManager(); result = headsetManagerService; minTimes = 0;
        ZoomActivator.getArgDelegationPeer(); result = argDelegationPeer; minTimes = 0;
        ZoomActivator.getWISPAService(); result = wispaService; minTimes = 0;
        ZoomActivator.getConfigService(); result = configurationService; minTimes = 0;
        ZoomActivator.getThreadingService(); result = threadingService; minTimes = 0;
        ZoomActivator.getUIService(); result = uiService; minTimes = 0;
        ZoomActivator.getPhoneNumberUtilsService(); result = phoneNumberUtilsService; minTimes = 0;
    }
}
