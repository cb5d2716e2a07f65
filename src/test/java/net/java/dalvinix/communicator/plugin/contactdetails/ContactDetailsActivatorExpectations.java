package net.java.dalvinix.communicator.plugin.contactdetails;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;

/**
 * Fakes the activator's static service getters (a JMockit {@link MockUp},
 * since partial mocking of a class's statics is refused) so that they hand
 * out the services held in a {@link ServiceMap}, any number of times.
 */
public final class ContactDetailsActivatorExpectations extends MockUp<ContactDetailsActivator>
{
    UIService uiService;
    MetaContactListService metaContactListService;
    ConfigurationService configurationService;

    /**
     * Fakes the getters for the backend bundles.
     *  @param serviceMap
     */
    public ContactDetailsActivatorExpectations(ServiceMap serviceMap)
    {
        this.uiService = (UIService)serviceMap.get("UIService");
        this.metaContactListService = (MetaContactListService)serviceMap.
            get("MetaContactListService");
        this.configurationService = (ConfigurationService)serviceMap.get("ConfigurationService");
    }

    @Mock
    public UIService getUIService()
    {
        return uiService;
    }

    @Mock
    public MetaContactListService getContactListService()
    {
        return metaContactListService;
    }

    @Mock
    public ConfigurationService getConfigurationService()
    {
        return configurationService;
    }
}
