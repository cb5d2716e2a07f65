/*
 * Makes the static service getters of JabberActivator return objects taken from a ServiceMap, for
 * use in JMockit tests. The constructor first takes ten services out of the map by string key and
 * casts each one. It then records one getter call per service, with that service as the call's
 * return value. The expectations are non-strict and each one sets minTimes to zero, so the getters
 * may be called in any order, any number of times, or not at all.
 */
package net.java.dalvinix.communicator.impl.protocol.jabber;

import mockit.NonStrictExpectations;

import net.java.dalvinix.communicator.impl.unittest.ServiceMap;
import net.java.dalvinix.communicator.plugin.conference.service.ConferenceService;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

public final class JabberActivatorExpectations
    extends NonStrictExpectations
{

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

	public JabberActivatorExpectations(ServiceMap sm)
	{
		// Passing the class makes JMockit mock only the JabberActivator methods recorded below, so
		// the rest of the class keeps running its real code.
		super(JabberActivator.class);

		// The lookups must come before the recording, because each recorded result reads one of
		// these fields. A key that maps to an object of another type fails here with a
		// ClassCastException.
		threadingService =
			(ThreadingService) sm.get("ThreadingService");
		conferenceService =
			(ConferenceService) sm.get("ConferenceService");
		analyticsService =
			(AnalyticsService) sm.get("AnalyticsService");
		messageHistoryService = (MessageHistoryService) sm
			.get("MessageHistoryService");
		configurationService = (ConfigurationService)sm
			.get("ConfigurationService");
		phoneNumberUtilsService = (PhoneNumberUtilsService)sm
			.get("PhoneNumberUtilsService");
		metaContactListService = (MetaContactListService)sm
			.get("MetaContactListService");
		globalStatusService = (GlobalStatusService)sm
			.get("GlobalStatusService");
		resourceManagementService = (ResourceManagementService)sm
			.get("ResourceManagementService");
		globalDisplayDetailsService = (GlobalDisplayDetailsService)sm
			.get("GlobalDisplayDetailsService");

		// Inside an expectation block this call is recorded, not run, and the result assigned next
		// becomes its return value.
		JabberActivator.getThreadingService();
		this.result = this.threadingService;
		// A minimum of zero means a test that never calls this getter does not fail verification.
		this.minTimes = 0;

		JabberActivator.getMessageHistoryService();
		this.result = this.messageHistoryService;
		this.minTimes = 0;

		JabberActivator.getConfigurationService();
		this.result = this.configurationService;
		this.minTimes = 0;

		JabberActivator.getPhoneNumberUtils();
		this.result = this.phoneNumberUtilsService;
		this.minTimes = 0;

		JabberActivator.getMetaContactListService();
		this.result = this.metaContactListService;
		this.minTimes = 0;

		JabberActivator.getGlobalStatusService();
		this.result = this.globalStatusService;
		this.minTimes = 0;

		JabberActivator.getResources();
		this.result = this.resourceManagementService;
		this.minTimes = 0;

		JabberActivator.getGlobalDisplayDetailsService();
		this.result = this.globalDisplayDetailsService;
		this.minTimes = 0;


		JabberActivator.getConferenceService();
		this.result = this.conferenceService;
		this.minTimes = 0;

		JabberActivator.getAnalyticsService();
		this.result = this.analyticsService;
		this.minTimes = 0;

	}
}
