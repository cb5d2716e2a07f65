/*
 * Test helper that stubs the static service getters of ZoomActivator with the services held in a
 * ServiceMap, so code under test that reads services through ZoomActivator gets the test's
 * instances. Each service is fetched by its type's simple class name and bound to its getter on
 * one MockedStatic. The mock must be active before classes such as ReceivedConferenceDialogCreator
 * are first loaded, because their static final fields read ZoomActivator once, when the class is
 * initialised. The caller owns the returned mock and must close it, which Mockito requires before
 * the real static methods come back.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.headsetmanager.HeadsetManagerService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.launchutils.ArgDelegationPeer;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public final class PrepareZoomActivator
{
    /**
     * As with any Mockito static mock, the stubs apply only on the thread that created it, and
     * ZoomActivator getters not stubbed here return Mockito defaults, which is null for object
     * types.
     */
    public static MockedStatic<ZoomActivator> prepareMocks(ServiceMap serviceMap)
    {
        // Keys are simple class names, so the test must have filled the map under the same names,
        // for example "MediaService" for MediaService.
        MediaService mediaService = serviceMap.get(MediaService.class.getSimpleName());
        CommPortalService commPortalService =
                serviceMap.get(CommPortalService.class.getSimpleName());
        GlobalDisplayDetailsService globalDisplayDetailsService =
                serviceMap.get(GlobalDisplayDetailsService.class.getSimpleName());
        GlobalStatusService globalStatusService =
                serviceMap.get(GlobalStatusService.class.getSimpleName());
        HeadsetManagerService headsetManagerService =
            serviceMap.get(HeadsetManagerService.class.getSimpleName());

        ArgDelegationPeer argDelegationPeer =
            serviceMap.get(ArgDelegationPeer.class.getSimpleName());
        WISPAService wispaService =
            serviceMap.get(WISPAService.class.getSimpleName());
        ResourceManagementService resourceManagementService =
            serviceMap.get(ResourceManagementService.class.getSimpleName());
        AnalyticsService analyticsService =
            serviceMap.get(AnalyticsService.class.getSimpleName());
        InsightsService insightService =
            serviceMap.get(InsightsService.class.getSimpleName());
        ConfigurationService configurationService =
            serviceMap.get(ConfigurationService.class.getSimpleName());
        ThreadingService threadingService =
            serviceMap.get(ThreadingService.class.getSimpleName());
        UIService uiService =
            serviceMap.get(UIService.class.getSimpleName());
        PhoneNumberUtilsService phoneNumberUtilsService =
            serviceMap.get(PhoneNumberUtilsService.class.getSimpleName());
        MetaContactListService metaContactListService =
            serviceMap.get(MetaContactListService.class.getSimpleName());
        ClassOfServiceService cosService =
            serviceMap.get(ClassOfServiceService.class.getSimpleName());

        // The activator class uses statics. Create mock calls to these.
        MockedStatic<ZoomActivator> zoomActivatorMockedStatic = Mockito.mockStatic(ZoomActivator.class);
        // Each stub binds one getter to one fixed instance for the whole life of the mock, so the
        // order of these lines does not matter.
        zoomActivatorMockedStatic.when(ZoomActivator::getResources).thenReturn(resourceManagementService);
        zoomActivatorMockedStatic.when(ZoomActivator::getAnalyticsService).thenReturn(analyticsService);
        zoomActivatorMockedStatic.when(ZoomActivator::getInsightsService).thenReturn(insightService);
        zoomActivatorMockedStatic.when(ZoomActivator::getMediaService).thenReturn(mediaService);
        zoomActivatorMockedStatic.when(ZoomActivator::getCommPortalService).thenReturn(commPortalService);
        zoomActivatorMockedStatic.when(ZoomActivator::getGlobalDisplayDetailsService).thenReturn(globalDisplayDetailsService);
        zoomActivatorMockedStatic.when(ZoomActivator::getGlobalStatusService).thenReturn(globalStatusService);
        zoomActivatorMockedStatic.when(ZoomActivator::getHeadsetManager).thenReturn(headsetManagerService);
        zoomActivatorMockedStatic.when(ZoomActivator::getArgDelegationPeer).thenReturn(argDelegationPeer);
        zoomActivatorMockedStatic.when(ZoomActivator::getWISPAService).thenReturn(wispaService);
        // ReceivedConferenceDialogCreator reads its distinct-ringtone setting through this getter
        // on every show(), so a test can change that setting after the class has loaded.
        zoomActivatorMockedStatic.when(ZoomActivator::getConfigService).thenReturn(configurationService);
        zoomActivatorMockedStatic.when(ZoomActivator::getThreadingService).thenReturn(threadingService);
        zoomActivatorMockedStatic.when(ZoomActivator::getUIService).thenReturn(uiService);
        zoomActivatorMockedStatic.when(ZoomActivator::getPhoneNumberUtilsService).thenReturn(phoneNumberUtilsService);
        // getNotificationService is not stubbed, so under this mock
        // ReceivedConferenceDialogCreator holds a null notification service and skips firing and
        // stopping its ringing.
        zoomActivatorMockedStatic.when(ZoomActivator::getContactListService).thenReturn(metaContactListService);
        zoomActivatorMockedStatic.when(ZoomActivator::getCosService).thenReturn(cosService);

        return zoomActivatorMockedStatic;
    }
}
