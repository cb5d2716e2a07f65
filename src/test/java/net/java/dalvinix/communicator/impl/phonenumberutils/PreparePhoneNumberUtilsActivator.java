/*
 * Builds a static Mockito mock of PhoneNumberUtilsActivator. Its four service getters return the
 * configuration, resource, CommPortal and meta contact list services taken from the given
 * ServiceMap under those names. Any other static method of the class returns Mockito's default
 * unless the test stubs it.
 */
package net.java.dalvinix.communicator.impl.phonenumberutils;

import net.java.dalvinix.communicator.service.commportal.CommPortalService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Mocks PhoneNumberUtilsActivator statically (Mockito): its service getters
 * hand out the services of a ServiceMap; getEASRegion, getIntDialPrefix and
 * getELC return what the test stubs (null otherwise). The caller closes the
 * mock.
 */
public final class PreparePhoneNumberUtilsActivator
{
    /**
     * Returns the open mock, which stays in force on the calling thread until the caller closes
     * it, for example with try-with-resources or in teardown.
     */
    public static MockedStatic<PhoneNumberUtilsActivator> prepareMocks(ServiceMap services)
    {
        // The services are read from the map once, here, so changes made to the map later do not
        // reach the stubs.
        ConfigurationService config = services.get("ConfigurationService");
        ResourceManagementService resources = services.get("ResourceManagementService");
        CommPortalService commPortal = services.get("CommPortalService");
        MetaContactListService contactList = services.get("MetaContactListService");

        MockedStatic<PhoneNumberUtilsActivator> mock
            = Mockito.mockStatic(PhoneNumberUtilsActivator.class);
        mock.when(PhoneNumberUtilsActivator::getConfigService).thenReturn(config);
        mock.when(PhoneNumberUtilsActivator::getResourceService).thenReturn(resources);
        mock.when(PhoneNumberUtilsActivator::getCommPortalService).thenReturn(commPortal);
        mock.when(PhoneNumberUtilsActivator::getMetaContactListService).thenReturn(contactList);
        return mock;
    }
}
