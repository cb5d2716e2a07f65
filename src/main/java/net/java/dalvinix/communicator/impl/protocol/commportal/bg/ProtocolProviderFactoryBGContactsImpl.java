/*
 * Factory registered under the BG_CommPortal protocol name that builds a
 * ProtocolProviderServiceBGImpl for each account it is asked to serve. createService logs the user
 * ID only in hashed form, creates the service, and stores the account before returning the
 * service.
 */
package net.java.dalvinix.communicator.impl.protocol.commportal.bg;

import net.java.dalvinix.communicator.impl.protocol.commportal.AbstractCPProtocolProviderFactory;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.util.Hasher;
import org.osgi.framework.BundleContext;

public class ProtocolProviderFactoryBGContactsImpl extends AbstractCPProtocolProviderFactory {
	private static final Logger sLog = Logger.getLogger(ProtocolProviderFactoryBGContactsImpl.class);
	static final String PROTOCOL_NAME = "BG_CommPortal";

	public ProtocolProviderFactoryBGContactsImpl(BundleContext bundleContext)
	{
		super(bundleContext, PROTOCOL_NAME);
		sLog.debug("Created BG protocol provider factory");
	}
	
	@Override
	protected ProtocolProviderService createService(String userID, AccountID accountID)
	{
		// The user ID is hashed before logging so the raw ID is kept out of the log.
		sLog.info("Creating BG service for user id " + Hasher.logHasher(userID));

		ProtocolProviderServiceBGImpl service = new ProtocolProviderServiceBGImpl(accountID);
		// The account is stored only after the service object has been built.
		storeAccount(accountID);
		return service;
	}
}
