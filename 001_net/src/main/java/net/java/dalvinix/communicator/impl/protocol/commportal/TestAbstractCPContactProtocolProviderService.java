/*
 * Checks that an AbstractCPContactProtocolProviderService subclass, built around a mocked account
 * and a mocked data handler, can take the onAllUnresovledContactsLoaded callback after shutdown
 * without throwing.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal;

import mockit.Mocked;

import net.java.dalvinix.communicator.service.protocol.AccountID;

import org.junit.Before;
import org.junit.Test;

public class TestAbstractCPContactProtocolProviderService {
	AbstractCPContactProtocolProviderService abstractCPContactProtocolProviderService;

	/**
	 * Stubbing out class initialization keeps AccountID's static initializer from running under
	 * the mock.
	 */
	@Mocked (stubOutClassInitialization=true)
	AccountID accountID;
	@Mocked
	AbstractCommPortalContactDataHandler dataHandler;
	
	@Before 
	public void setup() {
		abstractCPContactProtocolProviderService = new TestCPContactProtocolProviderService(accountID);
		
	}
	
	@Test
	public void testRegisterAfterShutdown() {
		// Shutdown runs first so that the callback reaches an already shut-down service; the test
		// passes only if neither call throws.
		abstractCPContactProtocolProviderService.shutdown();
		abstractCPContactProtocolProviderService.onAllUnresovledContactsLoaded();
		
	}
	
	/**
	 * Minimal concrete subclass that gives a fixed protocol name and hands the superclass the
	 * mocked data handler instead of a real one.
	 */
	class TestCPContactProtocolProviderService extends AbstractCPContactProtocolProviderService {

		protected TestCPContactProtocolProviderService(AccountID account) {
			super(account);
		}

		@Override
		public String getProtocolName() {
			return "testProtocol";
		}

		@Override
		protected AbstractCommPortalContactDataHandler createDataHandler() {
			return dataHandler;
		}
		
	}
}
