package net.java.dalvinix.communicator.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderFactory;

public class PbxInfo {
	private static final Logger logger = Logger.getLogger(PbxInfo.class);
	private static final String PAGE_EDIT_CONTACT = "/cgi-bin/CTI/editContact.cgi";
	private static final String PAGE_HISTORY = "/cgi-bin/CTI/cti_telhistory.cgi";
	public static final String PATH_GET_PHONEBOOK_TYPE = "cgi-bin/phonebook_type.cgi";
	public static final String PATH_GET_PHONEBOOK = "cgi-bin/phonebook2.cgi";

	private String ipaddr = null;

	private int http_port = 18080;

	private AccountID accountID;

	/**
	 * A null account falls back to the preferred visible account, which can still be null; then
	 * the address stays null and the port stays 18080.
	 */
	public PbxInfo(AccountID accId) {
		if(accId == null) {
			accId = getPreferredAccountID();
		}
		setInfo(accId);
	}

	private void setInfo(AccountID accountID){
		boolean isChildOfPhone = UtilActivator.getConfigurationService()
				.getInt("plugin.generalconfig.CONNECTED_PHONE_TYPE", 1) == 1;
		this.accountID = accountID;

		if(accountID != null){
			// PHONE_REGISTERED_PBX is read only when CONNECTED_PHONE_TYPE is 1, which is also the
			// default. A missing or empty value falls back to the account's service.
			if (isChildOfPhone){
				ipaddr = accountID.getAccountPropertyString("PHONE_REGISTERED_PBX");
			}
			if(ipaddr == null || ipaddr.length() <= 0){
				ipaddr = accountID.getService();
			}
			String hport = accountID.getAccountPropertyString("HTTP_PORT");
			// Only a non-empty HTTP_PORT replaces the 18080 default.
			if(hport != null && hport.length() > 0){
				http_port = Integer.valueOf(hport);
			}
		}
	}

	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	public AccountID getAccountID(){
		return accountID;
	}

	public String getIpAddress(){
		return ipaddr;
	}

	public int getHttpPort(){
		return http_port;
	}

	/**
	 * @return e.g. http://[PbxIP], or null if no address is known
	 */
	public String getUri(){
		if(ipaddr != null && ipaddr.length() > 0){
			StringBuilder buf = new StringBuilder("http://");
			buf.append(getHttpAddr());
			return buf.toString();
		}
		return null;
	}

	/**
	 * @return e.g. [PbxIP]:[port] (port omitted when it is 80)
	 */
	public String getHttpAddr(){
		// Needs a non-null address. Port 80 is left out, so "pbx" with port 80 gives "pbx" and
		// with port 18080 gives "pbx:18080".
		StringBuilder buf = new StringBuilder(ipaddr);
		if(http_port != 80){
			buf.append(":").append(http_port);
		}
		return buf.toString();
	}

	/**
	 * Opens the call history page in the browser.
	 * @param peerNumber number to filter by (may be null or "")
	 */
	public void gotoHistory(String peerNumber) {
		// Needs a known address, because getUri returns null without one.
		StringBuilder uri = new StringBuilder(getUri());
		uri.append(PAGE_HISTORY);
		uri.append("?number=");
		// A null or empty number leaves "?number=" with no value. The number is appended
		// URL-encoded.
		if(peerNumber != null && peerNumber.length() > 0){
			uri.append(encodeParam(peerNumber));
		}
		UtilActivator.getBrowserLauncher().openURL(uri.toString());
	}

	/**
	 * null : blank
	 * @param telNum phone number
	 * @param userCode contact user id
	 */
	public void gotoEditContact(String telNum, String userCode){
		// Nulls become empty strings so the query reads "tel=&id=" rather than containing "null".
		if(telNum == null){telNum = "";}
		if(userCode == null){userCode = "";}
		StringBuilder buf = new StringBuilder(getUri());
		buf.append(PAGE_EDIT_CONTACT)
			.append("?tel=").append(encodeParam(telNum))
			.append("&id=").append(encodeParam(userCode));
		UtilActivator.getBrowserLauncher().openURL(buf.toString());
	}

	/**
	 * Search and get preferred account id, falling back to the first visible account.
	 * @return null : no visible account.
	 */
	private AccountID getPreferredAccountID() {
		// Accounts with IS_PROTOCOL_HIDDEN set are skipped. Otherwise the first visible account is
		// picked, unless an IS_PREFERRED account replaces it.
		int count = 0;
		AccountID acc = null;
		for (ProtocolProviderFactory panelFactory : UtilActivator.getProtocolProviderFactories().values()) {
			for (AccountID acc_tmp : panelFactory.getRegisteredAccounts()) {
				boolean isHidden = acc_tmp.getAccountProperty("IS_PROTOCOL_HIDDEN") != null;
				boolean isPreferred = acc_tmp.getAccountPropertyBoolean("IS_PREFERRED", false);

				if (!isHidden) {
					if(count == 0 || isPreferred) {
						acc = acc_tmp;
						if(isPreferred) {
							break;
						}
					}
				} else {
					continue;
				}

				count++;
			}
			// The search stops at the first factory that yields a preferred account; otherwise
			// later factories are still checked for a preferred one.
			if(acc != null && acc.getAccountPropertyBoolean("IS_PREFERRED", false)) {
				return acc;
			}
		}
		return acc;
	}

}
