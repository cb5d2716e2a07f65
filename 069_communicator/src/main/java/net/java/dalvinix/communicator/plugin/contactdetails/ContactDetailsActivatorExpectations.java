package net.java.dalvinix.communicator.plugin.contactdetails;

import mockit.Expectations;

import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.gui.UIService;

import org.jitsi.impl.unittest.ServiceMap;

/**
 * Provides {@link mockit.Expectations} for the unit tests to help avoid
 * the large number of mockity statements.
 *
 */
public final class ContactDetailsActivatorExpectations extends Expectations
{
    UIService uiService;
    MetaContactListService metaContactListService;

    /**
     * Allows {@link mockit.Expectations} results to be populated
     * for backend bundles.
     *  @param serviceMap
     */
    public ContactDetailsActivatorExpectations(ServiceMap serviceMap)
    {
        // Passing the class partially mocks ContactDetailsActivator so its static getters can be
        // recorded below.
        super(ContactDetailsActivator.class);

        this.uiService = (UIService)serviceMap.get("UIService");
        this.metaContactListService = (MetaContactListService)serviceMap.
            get("MetaContactListService");

        ContactDetailsActivator.getUIService();
        // A minimum of zero lets a test call each getter any number of times, including never; the
        // result is what every call returns.
        minTimes = 0;
        result = this.uiService;

        ContactDetailsActivator.getContactListService();
        minTimes = 0;
        result = this.metaContactListService;
    }
}
