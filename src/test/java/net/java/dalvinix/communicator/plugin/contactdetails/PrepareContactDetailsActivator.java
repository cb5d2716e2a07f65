/*
 * Stubs ContactDetailsActivator's static service getters to return services taken from a
 * ServiceMap, so code that calls those getters receives them during a test.
 */
package net.java.dalvinix.communicator.plugin.contactdetails;

import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public final class PrepareContactDetailsActivator
{
    /**
     * Lookups and casts happen before the mock exists, so a wrongly typed map entry fails here
     * with ClassCastException.
     */
    public static MockedStatic<ContactDetailsActivator> prepareMocks(ServiceMap serviceMap)
    {
        // get services from the service map
        final UIService uiService = (UIService) serviceMap
            .get("UIService");
        final MetaContactListService metaContactService =
            (MetaContactListService) serviceMap.get(
                "MetaContactListService");
        final ConfigurationService configService = (ConfigurationService)
            serviceMap.get("ConfigurationService");

        // mock activator and its static methods
        MockedStatic<ContactDetailsActivator> contactDetailsActivatorMockedStatic =
            Mockito.mockStatic(ContactDetailsActivator.class);
        // Static methods of the activator that are not stubbed return Mockito defaults, such as
        // null.
        contactDetailsActivatorMockedStatic.when(ContactDetailsActivator::getUIService)
            .thenReturn(uiService);
        contactDetailsActivatorMockedStatic.when(ContactDetailsActivator::getContactListService)
            .thenReturn(metaContactService);
        contactDetailsActivatorMockedStatic.when(ContactDetailsActivator::getConfigurationService)
            .thenReturn(configService);

        // The stubbing holds only on the calling thread and only until the caller closes it;
        // opening another static mock of this class on that thread before then throws.
        return contactDetailsActivatorMockedStatic;
    }
}
