/*
 * Resolves which cloud service host to contact from the build's firm type, logs in to it, and
 * turns its XML replies into user and phonebook objects. A static block fills the host map once
 * per build type. getServiceType and getCloudHost fall back to the CLOUD entry whenever a type is
 * unknown or unregistered. loginCheck reads stored credentials from configuration, posts them over
 * HTTPS to the chosen host, and hands the reply stream to CloudUserInfo, which decides validity.
 * CloudPhonebookData takes one contact element and renders it as a quoted CSV row for import.
 */
package net.java.dalvinix.communicator.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jitsi.service.configuration.ConfigurationService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CloudUtils
{
	/**
	 * Logger for this class.
	 */
	private static final Logger logger = Logger.getLogger(CloudUtils.class);

	/**
	 * Keys of SERVICE_HOSTS. A constant only counts as available when the static block registered
	 * a host for it, which in OEM_ADJUSTONE and OEM_BELLTECHNOS builds is CLOUD alone.
	 */
	public enum ServiceType
	{
		CLOUD,
		POS,
		PROJECT_MOT
	};

	/**
	 * Cloudサービスのホスト名
	 */
	private static final Map<ServiceType, String> SERVICE_HOSTS = new EnumMap<ServiceType, String>(ServiceType.class);

	/**
	 * Cloudサービスのホストタイプを取得します.
	 * 未登録のタイプの場合はCLOUDを返します.
	 */
	public static ServiceType getServiceType(String typeName)
	{
		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		// null; both are caught, logged and answered with CLOUD. A known but unregistered name,
		// such as POS in an OEM_ADJUSTONE build, also falls through to CLOUD, but without logging.
		try
		{
    		ServiceType type = ServiceType.valueOf(typeName);
    		if (SERVICE_HOSTS.containsKey(type)) {
                 return type;
            }
		}
		catch (Exception ex)
		{
			logger.error("get ServiceType error[typeName=" + typeName + "] : " + ex);
		}
		return ServiceType.CLOUD;
	}

	/**
	 * アドレス帳にインポートできるCloudサービスのタイプを取得します.
	 */
	public static Set<ServiceType> getServiceTypeList()
	{
		// Returns the map's live key view in enum order, so it holds exactly the types the static
		// block registered; removing from it would remove hosts from the map.
		return SERVICE_HOSTS.keySet();
	}

	/**
	 * [SERVICE_HOSTS]から[Cloud]サービスのホストを取得します.
	 */
	public static String getCloudHost(String srvType) {
	    // The string form resolves the name through getServiceType first, so a null or unknown
	    // name ends at the CLOUD host.
	    return getCloudHost(getServiceType(srvType));
	}
    public static String getCloudHost(ServiceType hostType) {
        // CLOUD is registered in every branch of the static block, so this fallback always yields
        // a non-null host.
        if (!SERVICE_HOSTS.containsKey(hostType)) {
            hostType = ServiceType.CLOUD;
        }
        return SERVICE_HOSTS.get(hostType);
    }

	/** 通信で利用する文字コード. UTF-8の指定とする. */
	public static final String CLOUD_CHARCODE = "UTF-8";

	private static final String CLOUD_PATH_LOGINCHECK = "bizcard/LoginCheck.aspx";

   /**
	 * Cloudサーバへログインします.
	 *
	 * @param serviceType 接続先サービスのタイプ名
	 * @return ログイン結果のユーザ情報
	 */
	public static CloudUserInfo loginCheck(String serviceType)
	{
		CloudUserInfo userInfo = null;

		ConfigurationService configService = UtilActivator.getConfigurationService();

		// All three credentials must be non-empty; if any one is missing, the method returns
		// before any network call.
		String cid = configService.getString("plugin.generalconfig.EXT_MOT_CUSTOMER_CODE");
		String id = configService.getString("plugin.generalconfig.EXT_MOT_ID");
		String pwd = configService.getString("plugin.generalconfig.EXT_MOT_PWD");

		if (cid == null || cid.length() <= 0 || id == null || id.length() <= 0 || pwd == null || pwd.length() <= 0) {
            // The message names the cloud service by a build-specific resource key. For example,
            // an OEM_ADJUSTONE build looks up app.info.CLOUDNAME_OEM_ADJUSTONE, and any firm type
            // not listed uses the _MOT suffix.
            String tag = "app.info.CLOUDNAME_";
            tag += CompileUtils.isFirmType(CompileUtils.FirmType.OEM_MEGA) ? "OEM_MEGA":
                    CompileUtils.isFirmType(CompileUtils.FirmType.OEM_ADJUSTONE) ? "OEM_ADJUSTONE":
                        CompileUtils.isFirmType(CompileUtils.FirmType.OEM_BELLTECHNOS) ? "OEM_BELLTECHNOS":
                            "MOT";
		    userInfo = new CloudUserInfo(false, UtilActivator.getString("plugin.contacts.cloudutils.ERROR_EMPTY_ACCOUNT", UtilActivator.getString(tag)));
		    return userInfo;
		}

		// Form fields cid, uid and pw, in that order, sent as the POST body with CLOUD_CHARCODE as
		// the charset argument.
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(3);
		nameValuePair.add(new BasicNameValuePair(ARG_CUSTOMER_CODE, cid));
		nameValuePair.add(new BasicNameValuePair(ARG_ID, id));
		nameValuePair.add(new BasicNameValuePair(ARG_PWD, pwd));

		// serviceType is a type name string; an unknown or null name resolves to the CLOUD host.
		String host = getCloudHost(serviceType);

		InputStream stream = HttpConnUtils.sendPostRequest(CLOUD_SCHEME, host, CLOUD_PATH_LOGINCHECK, nameValuePair, CLOUD_CHARCODE);
		// A null stream is treated as a connection failure, and no parsing is attempted.
		if (stream == null) {
		    userInfo = new CloudUserInfo(false, UtilActivator.getString("plugin.contacts.sharedcontactutils.ERROR_FAILED_TO_CONNECT_SERVER"));
		} else {
		    userInfo = new CloudUserInfo(cid, id, pwd, stream);
		    // An invalid reply, including one that failed to parse, is replaced by a generic
		    // invalid-user message, so the server's errmsg text is not passed on to the caller.
		    if (!userInfo.isValid()) {
	            userInfo = new CloudUserInfo(false, UtilActivator.getString("plugin.contacts.cloudutils.ERROR_INVALID_USER"));
		    }
		    try
		    {
		        // The stream is closed only after CloudUserInfo has consumed it, because the
		        // constructor parses it before returning.
		        stream.close();
		    } catch (IOException ex) {
		        ex.printStackTrace();
		    }
		}
		return userInfo;
	}

	/**
	 * Login result. It is either a plain failure with a message, or the parsed reply of the login
	 * check together with the credentials that produced it.
	 */
	public static class CloudUserInfo
	{
	    public static final String TAG_CUSTOMER_CODE = "ContClientCd";
	    public static final String TAG_USER_ID = "uid";
	    public static final String TAG_USER_PWD = "pw";
	    public static final String TAG_SORT_ORDER = "SortOrder";

	    private static final String XMLTAG_RESULT = "result";
	    private static final String XMLTAG_ERRMSG = "errmsg";
	    private static final String XMLTAG_CLIENT_NAME = "clientname";
	    private static final String XMLTAG_STAFF_CODE = "staffcd";
	    private static final String XMLTAG_STAFF_NAME = "staffname";
	    private static final String XMLTAG_DOMAIN = "domain";
	    private static final String XMLTAG_VIRTUAL = "virtual";

	    private String customerCode;
	    private String userId;
	    private String passwd;

	    /**
	     * Starts false, so it becomes true only when a result element with text 0 is seen and the
	     * required fields are present.
	     */
	    private boolean isValid;
	    private String errMsg;
	    private String clientName;
	    private String staffCode;
	    private String staffName;

	    private String domain;
	    private String virtual;

	    /**
	     * Failure-only form: every other field stays null, and isValid is whatever is passed,
	     * which is false at both call sites in loginCheck.
	     */
	    public CloudUserInfo(boolean isValid, String errMsg)
	    {
	        this.isValid = isValid;
	        this.errMsg = errMsg;
	    }

		/**
		 * Parses the login reply by scanning only the direct children of the document's first
		 * node. Nested elements and unrecognised tags are ignored, and a repeated tag keeps its
		 * last value.
		 */
		public CloudUserInfo(String cid, String uid, String pwd, InputStream xmlStream)
		{
			customerCode = cid;
			userId = uid;
			passwd = pwd;

	        try {
	            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	            // 外部エンティティを読み込まない
	            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            factory.setExpandEntityReferences(false);
	            Document doc = factory.newDocumentBuilder().parse(xmlStream);
	            Node root = doc.getFirstChild();
	            if (root.hasChildNodes())
	            {
	                NodeList nodes = root.getChildNodes();
	                for (int i = 0 ; i < nodes.getLength() ; i++)
	                {
	                    Node node = nodes.item(i);
	                    logger.error("-------- node: " + node.getNodeType() + ", " + node.getNodeName() + " / " + node.getNodeValue() + ",  " + node.getTextContent());
	                    // Text and whitespace nodes between elements are skipped; only element
	                    // nodes carry fields.
	                    if (node.getNodeType() == Node.ELEMENT_NODE)
	                    {
	                        String key = node.getNodeName();
	                        String val = node.getTextContent();
	                        if (XMLTAG_RESULT.equals(key)) {
	                            // Only the exact text 0 means success. For example, a result of 1,
	                            // or 0 surrounded by spaces, leaves isValid false.
	                            isValid = "0".equals(val);
	                        }
	                        else if (XMLTAG_ERRMSG.equals(key)){
	                            errMsg = val;
	                        }
	                        else if (XMLTAG_CLIENT_NAME.equals(key)){
	                            clientName = val;
	                        }
	                        else if (XMLTAG_STAFF_NAME.equals(key)){
	                            staffName = val;
	                        }
	                        else if (XMLTAG_STAFF_CODE.equals(key)){
	                            staffCode = val;
	                        }
	                        else if (XMLTAG_DOMAIN.equals(key)){
	                            domain = val;
	                        }
	                        else if (XMLTAG_VIRTUAL.equals(key)){
	                            virtual = val;
	                        }
	                    }
	                }
	            }
	            // Even a successful result is rejected unless staffcd, domain and virtual are all
	            // non-empty. For example, result 0 with an empty domain element yields an invalid
	            // user.
	            if (isValid()) {
    	            if (staffCode == null || staffCode.length() <= 0 ||
                        domain == null || domain.length() <= 0 ||
                        virtual == null || virtual.length() <= 0) {
                        isValid = false;
                    }
	            }
	        } catch (Exception ex) {
	            // If parsing throws, the loop never ran, so isValid stays false and loginCheck
	            // reports an invalid user.
	            ex.printStackTrace();
	        }
		}

		public boolean isValid() { return isValid; }
		public String getErrorMsg() { return errMsg; }
        public String getVirtual() { return virtual; }
        public String getDomain() { return domain; }
        public String getCustomerCode() { return customerCode; }
        public String getUserId() { return userId; }
        public String getPassword() { return passwd; }
	}

    public static final HttpConnUtils.Scheme CLOUD_SCHEME = HttpConnUtils.Scheme.HTTPS;
	public static final String CLOUD_PATH_CMDDIR = "/outside_api/cloudphonebook/";
	public static final String CLOUD_CMDFILE_GETCONTACTS = "getCloudPhonebookListAction.aspx";

	/**
	 * Form field names for the login POST; they match the uid and pw tag names declared in
	 * CloudUserInfo.
	 */
	private static final String ARG_CUSTOMER_CODE = "cid";
	private static final String ARG_ID = "uid";
	private static final String ARG_PWD = "pw";

	/**
	 * Runs once at class load, after SERVICE_HOSTS is created, because static initialisers execute
	 * in textual order. Only the default branch registers POS and PROJECT_MOT, so in OEM_ADJUSTONE
	 * and OEM_BELLTECHNOS builds every lookup lands on CLOUD.
	 */
	static
	{
	    switch (CompileUtils.getFirmType())
		{
		case OEM_ADJUSTONE:
			SERVICE_HOSTS.put(ServiceType.CLOUD, "phonebook-a.example");
			break;
		case OEM_BELLTECHNOS:
			SERVICE_HOSTS.put(ServiceType.CLOUD, "phonebook-b.example");
			break;
		default:
			SERVICE_HOSTS.put(ServiceType.CLOUD, "phonebook-c.example");
			SERVICE_HOSTS.put(ServiceType.POS, "sales-terminal.example");
			SERVICE_HOSTS.put(ServiceType.PROJECT_MOT, "team-portal.example");
			break;
		}
	}

	/**
	 * One phonebook entry read from an XML element; every value stored from the XML is already a
	 * quoted CSV field.
	 */
	public static class CloudPhonebookData
	{
		private static final String XMLTAG_CONTACT_ID = "Cd";
		private static final String XMLTAG_DISPLAY_NAME = "Name";
		private static final String XMLTAG_PHONETIC_NAME = "NameKana";
		private static final String XMLTAG_PHONE_NUM = "Tel";
		private static final String XMLTAG_PHONE_TYPE = "InOutType";
		private static final String XMLTAG_SHORT_NUM = "ShortNo";
		private static final String XMLTAG_ONETOUCH_NUM = "OnetouchNo";
		private static final String XMLTAG_FAXNUM = "FaxNum";
		private static final String XMLTAG_NOTE = "Memo";
		private static final String XMLTAG_BIZCARD_ID = "ShareBizCardCd";

		private String contactId;
		private String dispName;
		private String phoneticName;
		private String phoneNum;
		/**
		 * Starts at "0", so the phone type column is filled even when InOutType is absent.
		 */
		private String phoneType = "0";
		private String shortNum;
		private String onetouchNum;
		private String faxNum = null;
		private String note;
		private String bizcardId;

		/**
		 * Reads the direct child elements by tag name. Unknown tags are ignored, a repeated tag
		 * keeps its last value, and an absent tag leaves its field null.
		 */
		public CloudPhonebookData(Node xmlNode)
		{
			NodeList nodes = xmlNode.getChildNodes();
			for (int i = 0 ; i < nodes.getLength() ; i++)
			{
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					String key = node.getNodeName();
					// CSV quoting: inner double quotes are doubled and the whole text is wrapped
					// in quotes. For example, A"B becomes "A""B", and an empty element becomes the
					// two-character field "".
					String val = "\"" + node.getTextContent().replaceAll("\"", "\"\"") + "\"";
					if (XMLTAG_CONTACT_ID.equals(key)){
					    contactId = val;
					} else if (XMLTAG_DISPLAY_NAME.equals(key)){
					    dispName = val;
					} else if (XMLTAG_PHONETIC_NAME.equals(key)){
					    phoneticName = val;
					} else if (XMLTAG_PHONE_NUM.equals(key)){
					    phoneNum = val;
					} else if (XMLTAG_PHONE_TYPE.equals(key)){
					    phoneType = val;
					} else if (XMLTAG_SHORT_NUM.equals(key)){
					    shortNum = val;
					} else if (XMLTAG_ONETOUCH_NUM.equals(key)){
					    onetouchNum = val;
					} else if (XMLTAG_FAXNUM.equals(key)){
					    faxNum = val;
					} else if (XMLTAG_NOTE.equals(key)){
					    note = val;
					} else if (XMLTAG_BIZCARD_ID.equals(key)){
					    bizcardId = val;
					}
				}
			}
		}

		/**
		 * 登録用CSV文字列を生成します
		 * @param idx
		 */
		public String getCSVString(int idx)
		{
			// Builds one line of 19 comma-separated fields plus a trailing comma and a newline.
			// Column order is fixed, and a null field is written as an empty quoted value.
			StringBuilder buf = new StringBuilder();

			// Column 1 is the caller's row index, quoted; for example, idx 7 gives "7".
			buf.append("\"").append(idx).append("\",");
			if (dispName != null){
			    buf.append(dispName);
			} else {
			    buf.append("\"\"");
			}
			buf.append(",");
			if (phoneticName != null){
			    buf.append(phoneticName);
			} else {
			    buf.append("\"\"");
			}
			buf.append(",\"0\",");// 画面から利用するかを選択
			if (phoneNum != null){
			    buf.append(phoneNum);
			} else {
			    buf.append("\"\"");
			}
			buf.append(",");// テレワーク
			if(shortNum != null){
			    buf.append(shortNum);
			} else {
			    buf.append("\"\"");
			}
			buf.append(",");// ショートナンバー
			if(onetouchNum != null){
			    buf.append(onetouchNum);
			} else {
			    buf.append("\"\"");
			}
			buf.append(",");// ワンタッチナンバー
			// The same Tel value is written again as column 8, so columns 5 and 8 always hold the
			// same number.
			if (phoneNum != null){
			    buf.append(phoneNum);// 電話番号（モバイル）
			} else {
			    buf.append("\"\"");
			}
			buf.append(",\"\",\"\",\"\",\"\",");// 電話番号（ＰＨＳ）、(自宅）、(自宅２）、(勤務先）、
			if (phoneType != null){
			    buf.append(phoneType);
			} else {
			    buf.append("\"0\"");// 内線種別
			}
			buf.append(",\"0\",\"0\",\"0\",\"0\",");// 通話種別（限定、コール1、コール2、コール3），
			if (faxNum != null){
			    buf.append(faxNum);
			} else {
			    buf.append("\"\"");// Fax番号
			}
			buf.append(",");
			if (note != null){
			    buf.append(note);
			}else {
			    buf.append("\"\"");
			}// Memo
			// This trailing comma leaves a 20th, empty column before the newline.
			buf.append(",");// 内線種別フッタ
			buf.append("\n");

			return buf.toString();
		}

		/**
		 * Returns the quoted form, with its surrounding quotes, or null if no Name element was
		 * present.
		 */
		public String getName() { return dispName; }

		/**
		 * Stored values carry their quotes, so an empty Tel element has length 2 and counts as
		 * absent, as does a missing one.
		 */
		public boolean hasPhoneNum()  {return phoneNum != null && phoneNum.length() > 2; }
		}
	}
