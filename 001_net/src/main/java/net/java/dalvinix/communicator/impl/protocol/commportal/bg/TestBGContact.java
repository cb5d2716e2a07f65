/*
 * Tests that BGContact adds the intercom dialing code as an other-phone detail only while the
 * global USE_INTERCOM_CODES setting is true. Setup puts mocked resource and configuration services
 * into a ServiceMap and records activator and configuration expectations, so BGContact's static
 * image lookups and its config read reach mocks. The one test builds a contact from the same JSON
 * twice. The setting returns true the first time and false the second, and the detail list is
 * checked after each build.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.bg;

import mockit.Expectations;
import mockit.Mocked;

import net.java.dalvinix.communicator.impl.protocol.commportal.CommPortalProtocolActivatorExpectations;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class TestBGContact {

	BGContact bgContact;
	@Mocked ProtocolProviderService pps;
	@Mocked ContactGroup contactGroup;
	@Mocked ResourceManagementService resources;
	@Mocked ConfigurationServiceImpl configService;
	@Mocked ScopedConfigurationService global;
	@Mocked ScopedConfigurationService user;
	ServiceMap serviceMap;

	@Before
	public void setup() {
		initDependencies();
	}

	/**
	 * A fresh ServiceMap is made for each test, so expectations recorded against one test's mocks
	 * do not carry over to the next.
	 */
	private void initDependencies() {
		serviceMap = new ServiceMap();
		serviceMap.put(resources);
		serviceMap.put(configService);
		new CommPortalProtocolActivatorExpectations(serviceMap);
		ConfigurationServiceExpectations.record(configService, global, user);
	}

	@Test
	public void testBrandingIntercomCodes() throws JSONException
	{
		// hasItem compares with equals, so this detail must equal the one BGContact builds from
		// the JSON's IntercomDialingCode of 123.
		ServerStoredDetails.GenericDetail intercomCodeDetail = new  PersonalContactDetails.OtherPhoneDetail("123");
		JSONObject json = new JSONObject("{\"IntercomDialingCode\":\"123\"}");


		new Expectations()
		{{
			// The key and default must match BGContact's own getBoolean call exactly, or the
			// recorded result is not applied to that call.
			global.getBoolean("net.java.dalvinix.communicator.impl.protocol.commportal.bg.USE_INTERCOM_CODES", true);
			result = true;
		}};

		bgContact = new BGContact(json, pps, contactGroup, true);
		MatcherAssert.assertThat(bgContact.getDetails(null), Matchers.hasItem(intercomCodeDetail));

		new Expectations()
		{{
			global.getBoolean("net.java.dalvinix.communicator.impl.protocol.commportal.bg.USE_INTERCOM_CODES", true);
			result = false;
		}};

		// The contact is rebuilt after the new expectation so that its details come from the false
		// setting, not from the first contact's.
		bgContact = new BGContact(json, pps, contactGroup, true);
		MatcherAssert.assertThat(bgContact.getDetails(null), Matchers.not(Matchers.hasItem(intercomCodeDetail)));
	}
}
