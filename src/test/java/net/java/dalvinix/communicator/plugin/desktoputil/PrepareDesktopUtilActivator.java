/*
 * Builds a static Mockito mock of DesktopUtilActivator for tests, so that code calling its static
 * getters receives services supplied by the test. Each service is first looked up in the
 * ServiceMap under its interface's simple class name, and then the matching static getter is
 * stubbed to return that value. The caller receives the open MockedStatic and is responsible for
 * closing it.
 */
package net.java.dalvinix.communicator.plugin.desktoputil;

import net.java.dalvinix.communicator.service.cdap.CDAPService;
import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.mockito.ArgumentMatchers;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public class PrepareDesktopUtilActivator
{
    /**
     * Whatever the map holds for each key is returned as is, null included, so a test only needs
     * to register the services its code path touches.
     */
    public static MockedStatic<DesktopUtilActivator> prepareMocks(ServiceMap serviceMap)
    {
        ResourceManagementService resources = serviceMap.get(ResourceManagementService.class.getSimpleName());
        BufferedImageFuture bufferedImageFuture = serviceMap.get(BufferedImageFuture.class.getSimpleName());
        PhoneNumberUtilsService phoneNumberUtilsService = serviceMap.get(
                PhoneNumberUtilsService.class.getSimpleName());
        UIService uiService = serviceMap.get(UIService.class.getSimpleName());
        ConfigurationService configService = serviceMap.get(ConfigurationService.class.getSimpleName());
        CredentialsStorageService credentialsService = serviceMap.get(CredentialsStorageService.class.getSimpleName());
        WISPAService wispaService = serviceMap.get(WISPAService.class.getSimpleName());
        InsightsService insightsService = serviceMap.get(InsightsService.class.getSimpleName());
        CDAPService cdapService = serviceMap.get(CDAPService.class.getSimpleName());
        CommPortalService commPortalService = serviceMap.get(CommPortalService.class.getSimpleName());

        // From here until the mock is closed, every static method of DesktopUtilActivator on this
        // thread is intercepted. Unstubbed ones return Mockito defaults such as null, 0 or false
        // instead of running real code.
        var mockStatic = Mockito.mockStatic(DesktopUtilActivator.class);
        mockStatic.when(DesktopUtilActivator::getPhoneNumberUtils).thenReturn(phoneNumberUtilsService);
        mockStatic.when(DesktopUtilActivator::getResources).thenReturn(resources);
        mockStatic.when(DesktopUtilActivator::getUIService).thenReturn(uiService);
        // Every non-null path gets the same image future; anyString() does not match null, so
        // getImage(null) returns null. With no image future in the map, the image comes from the
        // resource service, as the real getImage does.
        if (bufferedImageFuture != null || resources == null)
        {
            // This branch is also taken when both the image future and the resource service are
            // absent, so getImage then returns null.
            mockStatic.when(() -> DesktopUtilActivator.getImage(ArgumentMatchers.anyString()))
                    .thenReturn(bufferedImageFuture);
        }
        else
        {
            // The lambda asks the resource service on each call, so the path actually requested
            // reaches getBufferedImage.
            mockStatic.when(() -> DesktopUtilActivator.getImage(ArgumentMatchers.anyString()))
                    .thenAnswer(invocation -> resources.getBufferedImage(invocation.getArgument(0)));
        }
        mockStatic.when(DesktopUtilActivator::getConfigurationService).thenReturn(configService);
        // Stubbed to null whatever the map contains.
        mockStatic.when(DesktopUtilActivator::getImageLoaderService).thenReturn(null);
        mockStatic.when(DesktopUtilActivator::getWISPAService).thenReturn(wispaService);
        mockStatic.when(DesktopUtilActivator::getCredentialsService).thenReturn(credentialsService);
        mockStatic.when(DesktopUtilActivator::getInsightsService).thenReturn(insightsService);
        mockStatic.when(DesktopUtilActivator::getCdapService).thenReturn(cdapService);
        mockStatic.when(DesktopUtilActivator::getCommPortalService).thenReturn(commPortalService);
        // Closing this, for example with try-with-resources, restores the real static methods.
        // Opening another static mock of this class on the same thread while this one is open
        // fails.
        return mockStatic;
    }
}
