/*
 * An external-system variant that opens nothing: getName returns "NONE", the display name comes
 * from the I18N resources, and every openUrl_ method returns false.
 */
package net.java.dalvinix.communicator.util;

import net.java.dalvinix.communicator.service.protocol.CallPeerInfo;

public class ExtSystem1 extends ExtSystem {
	private final Logger logger = Logger.getLogger(ExtSystem1.class);

	public final static String NAME      = "NONE";
	/**
	 * Looked up once when the class initializes, so UtilActivator resources must already be
	 * available then.
	 */
	public final static String DISP_NAME = UtilActivator.getResources().getI18NString("plugin.generalconfig.EXTSYS_MOTPBX_NAME");

	public ExtSystem1(final CallPeerInfo callPeer) {
		super(callPeer);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDispName() {
		return DISP_NAME;
	}

	@Override
	public boolean openUrl_History() {
		return false;
	}

	@Override
	public boolean openUrl_Register() {
		return false;
	}

	@Override
	public boolean openUrl_AddContact(final String telnum) {
		return false;
	}

	@Override
	public boolean openUrl_ContactList() {
		return false;
	}
}
