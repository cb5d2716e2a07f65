/*
 * Stubs the static service getters of JabberActivator so code under test receives services from a
 * shared ServiceMap instead of real bundle lookups. The constructor first takes each service out
 * of the map by its string key and keeps it in a field. It then records each getter as returning
 * that field. Every recording is optional, so a test may call any subset, and creating an instance
 * is enough to install the stubs.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import mockit.Expectations;

import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AuthorizationHandler;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleContext;

/**
 * Extends Expectations directly, so the recording runs in the constructor body rather than in an
 * anonymous initializer block.
 */
public final class JabberActivatorExpectations extends Expectations
{
    /**
     * These fields hold the exact objects the stubbed getters return, so a test in this package
     * can reach the same instances it receives through JabberActivator.
     */
    ThreadingService threadingService;

    MessageHistoryService messageHistoryService;

    ConfigurationService configurationService;

    PhoneNumberUtilsService phoneNumberUtilsService;

    MetaContactListService metaContactListService;

    GlobalStatusService globalStatusService;

    ResourceManagementService resourceManagementService;

    GlobalDisplayDetailsService globalDisplayDetailsService;

    ConferenceService conferenceService;

    AnalyticsService analyticsService;

    UIService uiService;

    CredentialsStorageService credentialsStorageService;

    AuthorizationHandler authorizationHandler;

    NetworkAddressManagerService networkAddressManager;

    BundleContext bundleContext;

    public JabberActivatorExpectations(ServiceMap serviceMap)
    {
        // Passing JabberActivator.class makes JMockit partially mock that class, so only the
        // getters recorded below are replaced and its other methods keep their real behaviour.
        super(JabberActivator.class);

        // All services are read from the map before any getter is recorded, and each key must
        // match the name under which the service was put into the map.
        threadingService = serviceMap.get("ThreadingService");
        conferenceService = serviceMap.get("ConferenceService");
        analyticsService = serviceMap.get("AnalyticsService");
        uiService = serviceMap.get("UIService");
        credentialsStorageService = serviceMap.get("CredentialsStorageService");
        authorizationHandler= serviceMap.get("AuthorizationHandler");
        networkAddressManager= serviceMap.get("NetworkAddressManagerService");

        messageHistoryService = serviceMap.get("MessageHistoryService");
        configurationService = serviceMap.get("ConfigurationService");
        phoneNumberUtilsService = serviceMap.get("PhoneNumberUtilsService");

        metaContactListService = serviceMap.get("MetaContactListService");
        globalStatusService = serviceMap.get("GlobalStatusService");

        resourceManagementService = serviceMap.get("ResourceManagementService");
        globalDisplayDetailsService = serviceMap.get("GlobalDisplayDetailsService");

        bundleContext = serviceMap.get("BundleContext");


        // Each call here is recorded rather than executed: result gives the value the getter
        // returns during the test, and minTimes = 0 lets the test skip the call.
        JabberActivator.getThreadingService();
        result = threadingService;
        minTimes = 0;

        JabberActivator.getMessageHistoryService();
        result = messageHistoryService;
        minTimes = 0;

        JabberActivator.getConfigurationService();
        result = configurationService;
        minTimes = 0;

        // The getter name and the map key differ here: getPhoneNumberUtils returns the service
        // stored under PhoneNumberUtilsService.
        JabberActivator.getPhoneNumberUtils();
        result = phoneNumberUtilsService;
        minTimes = 0;

        JabberActivator.getMetaContactListService();
        result = metaContactListService;
        minTimes = 0;

        JabberActivator.getGlobalStatusService();
        result = globalStatusService;
        minTimes = 0;

        // getResources supplies the ResourceManagementService instance.
        JabberActivator.getResources();
        result = resourceManagementService;
        minTimes = 0;

        JabberActivator.getGlobalDisplayDetailsService();
        result = globalDisplayDetailsService;
        minTimes = 0;

        JabberActivator.getConferenceService();
        result = conferenceService;
        minTimes = 0;

        JabberActivator.getAnalyticsService();
        result = analyticsService;
        minTimes = 0;

        JabberActivator.getUIService();
        result = uiService;
        minTimes = 0;

        JabberActivator.getCredentialsStorageService();
        result = credentialsStorageService;
        minTimes = 0;

        // The AuthorizationHandler key feeds getAuthorizationHandlerService, and the
        // NetworkAddressManagerService key feeds the next getter.
        JabberActivator.getAuthorizationHandlerService();
        result = authorizationHandler;
        minTimes = 0;

        JabberActivator.getNetworkAddressManagerService();
        result = networkAddressManager;
        minTimes = 0;

        // The bundle context comes from the same map as the services, so tests obtain it without
        // starting a framework.
        JabberActivator.getBundleContext();
        result = bundleContext;
        minTimes = 0;
    }
}
