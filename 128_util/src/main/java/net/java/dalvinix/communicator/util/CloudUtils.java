/*
 * Resolves a cloud host for a service type, checks stored cloud credentials against that host, and
 * turns XML replies into objects. loginCheck reads the customer code, ID and password from
 * configuration and stops early if any is blank. Otherwise it posts them through HttpConnUtils to
 * the host chosen by getCloudHost and hands the response stream to CloudUserInfo for parsing. It
 * returns a CloudUserInfo on every path, either parsed or carrying a localized error message, and
 * closes the stream itself. CloudPhonebookData separately turns one phonebook XML element into a
 * quoted CSV row.
 */
package net.java.dalvinix.communicator.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import net.java.dalvinix.communicator.service.configuration.ConfigurationService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CloudUtils {
	private static final Logger logger = Logger.getLogger(CloudUtils.class);

	public static final String HOST_TYPE_CLOUD			= "CLOUD";
	public static final String HOST_TYPE_POS			= "POS";
	public static final String HOST_TYPE_PROJECT_MOT	= "PROJECT_MOT";

	/**
	 * Insertion order is kept, so the service types come back as CLOUD, POS, PROJECT_MOT; CLOUD
	 * also serves as the fallback in getCloudHost.
	 */
	private final static Map<String,String> HOSTS = new LinkedHashMap<String,String>();
	static {
		HOSTS.put(HOST_TYPE_CLOUD, "host-a.example");						//クラウド正式環境
		HOSTS.put(HOST_TYPE_POS, "host-b.example");							//無料POS版クラウド環境
		HOSTS.put(HOST_TYPE_PROJECT_MOT, "host-c.example");
	}

	public final static HttpConnUtils.Scheme CLOUD_SCHEME = HttpConnUtils.Scheme.HTTPS;

	public final static String CLOUD_CHARCODE = "UTF-8";
	private final static String CLOUD_PATH_LOGINCHECK   = "bizcard/LoginCheck.aspx";		//ユーザーチェック
	public final static String CLOUD_PATH_CMDDIR        = "/outside_api/cloudphonebook/";
	public final static String CLOUD_CMDFILE_GETCONTACTS = "getCloudPhonebookListAction.aspx";

	//HTTP要求に渡す引数名
	private static final String ARG_CUSTOMER_CODE	= "cid";
	private static final String ARG_ID				= "uid";
	private static final String ARG_PWD				= "pw";



	/**
	 * The result is the map's live key view, not a copy, so removing from it removes that host
	 * mapping.
	 */
	public static Set<String> getServiceTypeList() {
		return HOSTS.keySet();
	}

	/**
	 * Any type not in HOSTS, including null, maps to the CLOUD host; for example "FOO" yields the
	 * same host as "CLOUD".
	 */
	public static String getCloudHost(final String srvType) {
		String type = srvType;
		if(!HOSTS.containsKey(type)) {
			type = HOST_TYPE_CLOUD;
		}
		return HOSTS.get(type);
	}
	public static CloudUserInfo loginCheck(final String serviceType) {
		CloudUserInfo userInfo = null;

		//ユーザーチェック
		ConfigurationService configService = UtilActivator.getConfigurationService();
		String cid = configService.getString("plugin.generalconfig.EXT_MOT_CUSTOMER_CODE");
		String id  = configService.getString("plugin.generalconfig.EXT_MOT_ID");
		String pwd = configService.getString("plugin.generalconfig.EXT_MOT_PWD");
		// A blank customer code, ID or password gives an invalid result with the empty-account
		// message, and no request is sent.
		if(cid == null || cid.length() <= 0 || id == null || id.length() <= 0 || pwd == null || pwd.length() <= 0) {
			userInfo = new CloudUserInfo(
					false,
					UtilActivator.getString("plugin.contacts.cloudutils.ERROR_EMPTY_ACCOUNT"));
		} else {
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(3);
			nameValuePair.add( new BasicNameValuePair(ARG_CUSTOMER_CODE, cid) );
			nameValuePair.add( new BasicNameValuePair(ARG_ID, id) );
			nameValuePair.add( new BasicNameValuePair(ARG_PWD, pwd) );
			String host = getCloudHost(serviceType);
			InputStream stream = HttpConnUtils.sendPostRequest(
					CLOUD_SCHEME, host, CLOUD_PATH_LOGINCHECK, nameValuePair, CLOUD_CHARCODE);
			// A null stream from the POST is reported as a connection failure.
			if(stream == null) {
				userInfo = new CloudUserInfo(
						false,
						UtilActivator.getString("plugin.contacts.sharedcontactutils.ERROR_FAILED_TO_CONNECT_SERVER"));
			} else {
				userInfo = new CloudUserInfo(cid, id, pwd, stream);
				// On an invalid reply the parsed object, including any server errmsg, is replaced
				// by one holding only the localized invalid-user message.
				if(!userInfo.isValid()) {
					userInfo = new CloudUserInfo(
							false,
							UtilActivator.getString("plugin.contacts.cloudutils.ERROR_INVALID_USER"));
				}
				// The stream is closed here in both the valid and invalid cases, after parsing has
				// read it; a close failure is only printed.
				try {
					stream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return userInfo;
	}


	//XML形式のユーザーチェック結果を格納する
	public static class CloudUserInfo {
		//クラウド関連
		public static final String TAG_CUSTOMER_CODE	= "ContClientCd";
		/**
		 * The user ID and password tags reuse the request argument names uid and pw.
		 */
		public static final String TAG_USER_ID			= ARG_ID;
		public static final String TAG_USER_PWD			= ARG_PWD;
		public static final String TAG_SORT_ORDER		= "SortOrder";

		//ユーザーチェック結果のXMLタグ
		private static final String XMLTAG_RESULT			= "result";
		private static final String XMLTAG_ERRMSG			= "errmsg";
		private static final String XMLTAG_CLIENT_NAME		= "clientname";
		private static final String XMLTAG_STAFF_CODE		= "staffcd";
		private static final String XMLTAG_STAFF_NAME		= "staffname";
		private static final String XMLTAG_DOMAIN			= "domain";
		private static final String XMLTAG_VIRTUAL			= "virtual";

		private String customerCode;
		private String userId;
		private String passwd;

		/**
		 * Starts false and becomes true only when a result element reads "0".
		 */
		private boolean isValid;
		private String errMsg;
		private String clientName;
		private String staffCode;
		private String staffName;
		private String domain;
		private String virtual;


		/**
		 * Builds a ready-made outcome without parsing; loginCheck uses it for its error results.
		 */
		public CloudUserInfo(boolean isValid, String errMsg) {
			this.isValid = isValid;
			this.errMsg  = errMsg;
		}
		/**
		 * Keeps the credentials as given and fills the other fields from the direct child elements
		 * of the document's first node; it does not close the stream.
		 */
		public CloudUserInfo(String cid, String uid, String pwd,
				InputStream xmlStream)
		{
			this.customerCode = cid;
			this.userId = uid;
			this.passwd = pwd;
			try {
				//外部エンティティは読み込まない
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// These settings stop the parser from reading external general entities, external
				// parameter entities or an external DTD, and entity references are not expanded.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setExpandEntityReferences(false);
		    	Document doc = factory
		    			.newDocumentBuilder().parse(xmlStream);
		    	// Only the children of the first node are read; if that node has none, every
		    	// parsed field stays null and the object stays invalid.
		    	Node root = doc.getFirstChild();
		    	if(root.hasChildNodes()) {
		    		NodeList nodes = root.getChildNodes();
		    		for(int idx=0; idx<nodes.getLength(); idx++) {
		    			Node node = nodes.item(idx);
		    			// Text nodes such as whitespace between elements are skipped. Each matched
		    			// value is the element's full text content, and a repeated tag overwrites
		    			// the earlier value.
		    			if(node.getNodeType() != Node.ELEMENT_NODE)
		    				continue;
		    			String key = node.getNodeName();
		    			String val = node.getTextContent();
		    			if(XMLTAG_RESULT.equals(key)) {
		    				// Only the exact text "0" counts as success; "1", " 0" or an empty
		    				// result all leave the object invalid.
		    				isValid = "0".equals(val);
		    			} else if(XMLTAG_ERRMSG.equals(key)) {
		    				this.errMsg = val;
		    			} else if(XMLTAG_CLIENT_NAME.equals(key)) {
		    				this.clientName = val;
		    			} else if(XMLTAG_STAFF_NAME.equals(key)) {
		    				this.staffName = val;
		    			} else if(XMLTAG_STAFF_CODE.equals(key)) {
		    				this.staffCode = val;
		    			} else if(XMLTAG_DOMAIN.equals(key)) {
		    				this.domain = val;
		    			} else if(XMLTAG_VIRTUAL.equals(key)) {
		    				this.virtual = val;
		    			}
		    		}
		    	}
		    	//スタッフコード・ドメイン・virtualのいずれかが空の場合はログイン失敗の扱い
		    	if(isValid()) {
		    		if(this.staffCode == null || this.staffCode.length() <= 0) {
		    			isValid = false;
		    		} else if(this.domain == null || this.domain.length() <= 0) {
		    			isValid = false;
		    		} else if(this.virtual == null || this.virtual.length() <= 0) {
		    			isValid = false;
		    		}
		    	}
			} catch(Exception ex) {
	    		// A parse failure is printed and swallowed; fields set before it keep their
	    		// values.
	    		ex.printStackTrace();
	    	}
		}

		public boolean isValid() {
			return isValid;
		}
		public String getErrorMsg() {
			return errMsg;
		}
		public String getVirtual() {
			return virtual;
		}
		public String getDomain() {
			return domain;
		}


		public String getCustomerCode() {
			return customerCode;
		}
		public String getUserId() {
			return userId;
		}
		public String getPassword() {
			return passwd;
		}
	}

	/**
	 * Each recognized child value is stored already wrapped in double quotes with inner quotes
	 * doubled, so getCSVString can append it as a finished CSV field.
	 */
	public static class CloudPhonebookData {
		private static final String XMLTAG_CONTACT_ID		= "Cd";				//連絡先の識別コード
		private static final String XMLTAG_DISPLAY_NAME		= "Name";			//連絡先の代表名
		private static final String XMLTAG_PHONETIC_NAME	= "NameKana";		//連絡先の代表名(カナ)
		private static final String XMLTAG_PHONE_NUM		= "Tel";			//電話番号
		private static final String XMLTAG_PHONE_TYPE		= "InOutType";		//着発信フラグ
		private static final String XMLTAG_SHORT_NUM		= "ShortNo";		//短縮番号
		private static final String XMLTAG_ONETOUCH_NUM		= "OnetouchNo";		//ワンタッチ番号
		private static final String XMLTAG_NOTE				= "Memo";			//補足
		private static final String XMLTAG_BIZCARD_ID		= "ShareBizCardCd";//共有名刺連絡先の識別コード


		private String contactId;
		private String dispName;
		private String phoneticName;
		private String phoneNum;
		/**
		 * Unlike parsed values, this default is unquoted.
		 */
		private String phoneType	= "0";
		private String shortNum;
		private String onetouchNum;
		private String note;
		private String bizcardId;

		public CloudPhonebookData(Node xmlNode) {
    		NodeList nodes = xmlNode.getChildNodes();
    		for(int idx=0; idx<nodes.getLength(); idx++) {
    			Node node = nodes.item(idx);
    			if(node.getNodeType() != Node.ELEMENT_NODE)
    				continue;
    			String key = node.getNodeName();
    			// For example, the text He said "hi" becomes "He said ""hi""" with the outer
    			// quotes included.
    			String val = "\"" + node.getTextContent().replaceAll("\"", "\"\"") + "\"";
    			if(XMLTAG_CONTACT_ID.equals(key)) {
    				contactId = val;
    			} else if(XMLTAG_DISPLAY_NAME.equals(key)) {
    				dispName = val;
    			} else if(XMLTAG_PHONETIC_NAME.equals(key)) {
    				phoneticName = val;
    			} else if(XMLTAG_PHONE_NUM.equals(key)) {
    				phoneNum = val;
    			} else if(XMLTAG_PHONE_TYPE.equals(key)) {
    				phoneType = val;
    			} else if(XMLTAG_SHORT_NUM.equals(key)) {
    				shortNum = val;
    			} else if(XMLTAG_ONETOUCH_NUM.equals(key)) {
    				onetouchNum = val;
    			} else if(XMLTAG_NOTE.equals(key)) {
    				note = val;
    			} else if(XMLTAG_BIZCARD_ID.equals(key)) {
    				bizcardId = val;
    			}
    		}
		}

		/**
		 * Emits one newline-terminated row. Its fields are idx as given, then name, phonetic name,
		 * a fixed "0", phone number, short number, one-touch number, the phone number again, four
		 * empty fields, five "0" fields, the note and a trailing comma. Missing values become "",
		 * and contact ID, phone type and bizcard ID are not written. For idx 3 with nothing
		 * parsed, the row begins "3","","","0".
		 */
		public String getCSVString(int idx) {
			StringBuilder buf = new StringBuilder();

			buf.append("\"").append(idx).append("\",");
			if(this.dispName != null) {
				buf.append(this.dispName);
			} else {
				buf.append("\"\"");
			}
			buf.append(",");
			if(this.phoneticName != null) {
				buf.append(this.phoneticName);
			} else {
				buf.append("\"\"");
			}
			buf.append(",");
			buf.append("\"0\",");
			if(this.phoneNum != null) {
				buf.append(this.phoneNum);
			} else {
				buf.append("\"\"");
			}
			buf.append(",");
			if(this.shortNum != null) {
				buf.append(this.shortNum);
			} else {
				buf.append("\"\"");
			}
			buf.append(",");
			if(this.onetouchNum != null) {
				buf.append(this.onetouchNum);
			} else {
				buf.append("\"\"");
			}
			buf.append(",");
			if(this.phoneNum != null) {
				buf.append(this.phoneNum);
			} else {
				buf.append("\"\"");
			}
			// Four empty quoted fields.
			buf.append(",").append("\"\",\"\",\"\",\"\",");
			// Five fixed "0" fields, then the note.
			buf.append("\"0\",\"0\",\"0\",\"0\",\"0\",");
			if(this.note != null) {
				buf.append(this.note);
			} else {
				buf.append("\"\"");
			}
			buf.append(",");
			buf.append("\n");

			return buf.toString();
		}

		public boolean hasPhoneNum() {
			// The stored value includes its two quote marks, so an empty Tel element gives "" of
			// length 2 and counts as no number; a single digit gives length 3 and counts.
			return (this.phoneNum != null && this.phoneNum.length() > 2);
		}
	}
}
