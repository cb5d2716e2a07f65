/*
 * Tests how PasswordExpiryManager reacts when it receives a class-of-service object, using JMockit
 * mocks for the activator's static accessors, the configuration, the WISPA service and the
 * change-password dialog. Each test records COS values, calls onCosReceived, then checks the
 * CORE/DATA notification count and the static days-until-expiry value. The expiry tests expect one
 * notification, and the aged-password test also expects the dialog to be shown. When the SSO flag
 * is set, they expect no notification and a value of -1.
 */
package net.java.dalvinix.communicator.plugin.changepw;

import java.util.Date;

import javax.swing.SwingUtilities;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.jitsi.service.configuration.ConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public class TestPasswordExpiryManager {
    @Mocked CPCos mClassOfService;
	/**
	 * Mocking the activator replaces its static getters, so the manager gets its configuration,
	 * COS service and WISPA service from the mocks below.
	 */
	@Mocked ChangePasswordActivator mChangePasswordActivator;
	@Mocked ClassOfServiceService mClassOfServiceService;
	@Mocked ConfigurationService mConfigurationService;
	@Mocked WISPAService mWispaService;
	@Mocked ChangePasswordDialog mChangePasswordDialog;
	PasswordExpiryManager passwordExpiryManager;

	@Before
	public void methodToRunBeforeEachTest() throws Exception {
		// Recorded before the manager is built, so that start() receives the mocked configuration
		// and COS service.
		new Expectations() {
			{
				ChangePasswordActivator.getConfig();
				result = mConfigurationService;
				ChangePasswordActivator.getClassOfServiceService();
				result = mClassOfServiceService;
				mClassOfServiceService.getClassOfService(passwordExpiryManager);
				// minTimes = 0 makes the COS registration call optional, so tests don't fail on
				// how often start() asks for the COS.
				minTimes = 0;
			}
		};
		passwordExpiryManager = new PasswordExpiryManager();
		passwordExpiryManager.start();
	}

	/**
	 * Sets up a mocked COS with the given password age and expiry state,
	 * changed now.
	 * 
	 * @param maximumPasswordAge
	 *            maximum password age
	 * @param isExpired
	 *            whether the COS reports the password as aged
	 */
	private Expectations cosRefreshExpectations(final int maximumPasswordAge,
	        final boolean isExpired) {
		// The change date is set to now, so the days left equal the maximum age, e.g. an age of 3
		// with a change today gives 3.
		return new Expectations() {
			{
				mClassOfService.getMaximumPasswordAge();
				result = maximumPasswordAge;
				mClassOfService.getPasswordChangedDate();
				result = new Date().getTime();
				mClassOfService.getIsPasswordAged();
				result = isExpired;
				ChangePasswordActivator.getWispaService();
				result = mWispaService;
				// This minTimes applies only to the getWispaService expectation, so the SSO tests
				// that send no notification still pass.
				minTimes = 0;
			}
		};
	}

	@Test
	public void testNotifiesWispaWhenPasswordIsExpiringIn3Days() {
		cosRefreshExpectations(3, false);
		passwordExpiryManager.onCosReceived(mClassOfService);
		new Verifications() {
			{
				mWispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);
				times = 1;
				// The expected value comes straight from the maximum age, because the password was
				// changed at the current time.
				Assert.assertEquals(PasswordExpiryManager.getDaysUntilExpiry(), 3L);
			}
		};
	}

	@Test
	public void testNotifiesWispaWhenPasswordIsExpiringIn5Days() {
		cosRefreshExpectations(5, false);
		passwordExpiryManager.onCosReceived(mClassOfService);
		new Verifications() {
			{
				mWispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);
				times = 1;
				Assert.assertEquals(PasswordExpiryManager.getDaysUntilExpiry(), 5L);
			}
		};
	}

	@Test
	public void testNotifiesWispaWhenPasswordExpiresFarInTheFuture() {
		cosRefreshExpectations(10, false);
		passwordExpiryManager.onCosReceived(mClassOfService);
		new Verifications() {
			{
				mWispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);
				times = 1;
				// A 10-day age yields -1 rather than 10, so an expiry this far off is not reported
				// as a day count.
				Assert.assertEquals(PasswordExpiryManager.getDaysUntilExpiry(), -1L);
			}
		};
	}

	@Test
	public void
	        testNotifiesWispaWhenPasswordIsExpired(
	                @Mocked final SwingUtilities mSwingUtilities) {
		// Makes the manager's thread check report the event dispatch thread, so the dialog
		// handling runs in the test thread where it can be verified.
		new Expectations() {
			{
				SwingUtilities.isEventDispatchThread();
				result = true;
			}
		};
		// An age of 0 with the aged flag set is treated as an already expired password.
		cosRefreshExpectations(0, true);
		passwordExpiryManager.onCosReceived(mClassOfService);
		new Verifications() {
			{
				mWispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);
				times = 1;
				Assert.assertEquals(PasswordExpiryManager.getDaysUntilExpiry(), -1L);
				mChangePasswordDialog.setVisible(true);
				times = 1;
			}
		};
	}

	@Test
	public void testNotifiesWispaWhenPasswordNeverExpires() {
		// An age of 0 without the aged flag is treated as a password that never expires.
		cosRefreshExpectations(0, false);
		passwordExpiryManager.onCosReceived(mClassOfService);
		new Verifications() {
			{
				mWispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);
				times = 1;
				Assert.assertEquals(PasswordExpiryManager.getDaysUntilExpiry(), -1L);
			}
		};
	}

	@Test
	public void testStateNotSetIfLoggedInWithSSO_passwordExpired() {
		cosRefreshExpectations(0, true);
		new Expectations() {
			{
				// The cascaded global() mock returns true for the SSO flag, whose default is
				// false.
				mConfigurationService.global().getBoolean(
				        "net.java.dalvinix.communicator.plugin.provisioning.auth.SSO_ACTIVE", false);
				result = true;
			}
		};
		passwordExpiryManager.onCosReceived(mClassOfService);
		new Verifications() {
			{
				mWispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);
				// With SSO active, the manager must skip the notification even though the password
				// is expired.
				times = 0;
				Assert.assertEquals(PasswordExpiryManager.getDaysUntilExpiry(), -1L);
			}
		};
	}

	@Test
	public void testStateNotSetIfLoggedInWithSSO_passwordNotExpired() {
		new Expectations() {
			{
				mConfigurationService.global().getBoolean(
				        "net.java.dalvinix.communicator.plugin.provisioning.auth.SSO_ACTIVE", false);
				result = true;
			}
		};
		cosRefreshExpectations(3, false);
		passwordExpiryManager.onCosReceived(mClassOfService);
		new Verifications() {
			{
				mWispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);
				times = 0;
				Assert.assertEquals(PasswordExpiryManager.getDaysUntilExpiry(), -1L);
			}
		};
	}
}
