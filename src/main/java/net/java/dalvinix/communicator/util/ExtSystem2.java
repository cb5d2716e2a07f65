/*
 * Opens cloud pages for a call through the PBX's HTTP redirector. Each openUrl_ method builds a
 * URL-encoded query from a page selector and call details taken from the inherited call peer
 * accessors. openCloudUrl then appends the stored customer code, user ID and password, folds the
 * query into a single hidden parameter and passes it, with the cloud page URL, to openUrl. The
 * cloud page URL is resolved once in the constructor: from configuration first, then from the
 * settings resources, then as an empty string.
 */
package net.java.dalvinix.communicator.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.java.dalvinix.communicator.service.protocol.CallPeerInfo;

import org.jitsi.service.configuration.ConfigurationService;

public class ExtSystem2 extends ExtSystem {
	//外線発信ログイン情報
	public static final String TAG_CLOUD_SERVICE_TYPE	= "plugin.generalconfig.EXTSYS_MOT_SERVICE_TYPE";
	public static final String TAG_CLOUD_CUSTOMER_CODE	= "plugin.generalconfig.EXT_MOT_CUSTOMER_CODE";
	public static final String TAG_CLOUD_USERID			= "plugin.generalconfig.EXT_MOT_ID";
	public static final String TAG_CLOUD_PASSWD			= "plugin.generalconfig.EXT_MOT_PWD";
	public static final String TAG_CLOUD_WITHOUT_POPUP	= "plugin.generalconfig.EXT_MOT_WITHOUT_POPUP";
	public static final String TAG_CLOUD_USE_PHONEBOOK	= "plugin.generalconfig.EXT_MOT_PHONEBOOK_USED";

	private final Logger logger = Logger.getLogger(ExtSystem2.class);

	private final ConfigurationService configService = UtilActivator.getConfigurationService();
	private String sysUrl;

	public final static String NAME      = "MOT";
	public final static String DISP_NAME = UtilActivator.getResources().getI18NString("plugin.generalconfig.EXTSYS_MOTCLOUD_NAME");

	public ExtSystem2(final CallPeerInfo callPeer) {
		setCallPeerInfo(callPeer);
		this.sysUrl = configService.getString("service.gui.MOT_CLOUD_URL");
		// An empty configured value falls through to the settings default, so sysUrl is never null
		// after the constructor.
		if(sysUrl == null || sysUrl.length() == 0) {
			this.sysUrl = UtilActivator.getResources().getSettingsString("service.gui.MOT_CLOUD_URL");
		}
		if(this.sysUrl == null) {
			this.sysUrl = new String();
		}
	}

	@Override
	public String getKey() {
		return NAME;
	}

	@Override
	public String getDispName() {
		return DISP_NAME;
	}

	@Override
	public boolean openUrl_History() {
		//クラウドによる通話履歴一覧は未実装
		return false;
	}

	@Override
	public boolean openUrl_Register() {
		
		//引数
		StringBuilder postStr = new StringBuilder();
			
		//連絡先リスト表示指定（ＭＵＳＴ）
		postStr.append(new String("continue=ctiInput"));
			
		//発信情報
		String tel  = (getCallPeerNumber() == null ? new String() : getCallPeerNumber());		//電話番号
		String ext  = (getMyNumber() == null ? new String() : getMyNumber());					//内線番号
		String cls  = (getCallStartTime() == null ? new String() : getCallStartTime());			//着信開始時刻（時刻のみ必須）
		// prno prefers a non-empty external call ID, then the call ID, then an empty string, and
		// is trimmed.
		String prno = ( (getExternalCallId() != null && !(getExternalCallId().isEmpty())) ?
				getExternalCallId() :
				(getCallId() != null ? getCallId() : new String()) );							//内部管理キー
		prno = prno.trim();
		String arrival = getArrivalNumber();													//代表着信番号

		try {
			postStr
			.append(new String("&tel="))
			.append(URLEncoder.encode(tel, "UTF-8"))
		    .append(new String("&ext="))
		    .append(URLEncoder.encode(ext, "UTF-8"))
		    .append(new String("&prno="))
		    .append(URLEncoder.encode(prno, "UTF-8"))
		    .append(new String("&cls="))
		    .append(URLEncoder.encode(cls, "UTF-8"))		    
		    .append(new String("&rtel="))
		    .append(URLEncoder.encode(arrival, "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			logger.error("failed to encode: " + ex);
		}
			
		//共通パラメータの付加、HTTP形式の引数へ変換
		openCloudUrl(this.sysUrl, postStr.toString());
			
		// Returns true even when openCloudUrl opens nothing because no PBX host is set.
		return true;
	}

	@Override
	public boolean openUrl_AddContact(final String telnum) {
		//引数
		StringBuilder postStr = new StringBuilder();
		
		//連絡先リスト表示指定（ＭＵＳＴ）
		postStr.append(new String("continue=Client"));
		
		//発信情報
		String ext  = (getMyNumber() == null ? new String() : getMyNumber());					//内線番号
		String cls  = (getCallStartTime() == null ? new String() : getCallStartTime());			//着信開始時刻（時刻のみ必須）

		//電話番号が指定されていない場合は、番号なしで送る
		try {
			//電話番号がある
			if(telnum != null && !telnum.isEmpty()) {
				postStr.append(new String("&tel=")).append(URLEncoder.encode(telnum, "UTF-8"));
			}
			
			postStr
				.append(new String("&ext="))
				.append(URLEncoder.encode(ext, "UTF-8"))
				.append(new String("&cls="))
				.append(URLEncoder.encode(cls, "UTF-8"));   
		} catch (UnsupportedEncodingException ex) {
			logger.error("failed to encode: " + ex);
		}

		//共通パラメータの付加、HTTP形式の引数へ変換
		openCloudUrl(this.sysUrl, postStr.toString());
		
		return true;
	}

	@Override
	public boolean openUrl_ContactList() {
		//フォームに電話帳を使用するが指定されていないときはなにもしない
		if(configService.getBoolean(TAG_CLOUD_USE_PHONEBOOK, false) == false) {
			return false;
		}
		
		//引数
		StringBuilder postStr = new StringBuilder();

		//連絡先リスト表示指定（ＭＵＳＴ）
		postStr.append(new String("continue=ctiPhonebook"));
	
		try {
			//相手電話番号
			String tel = getCallPeerNumber();
			// Unlike openUrl_Register, an empty peer number leaves tel out instead of sending it
			// blank.
			if(tel != null && !tel.isEmpty()) {
				postStr.append(new String("&tel=")).append(URLEncoder.encode(tel, "UTF-8"));
			}
			
			//発信情報		
			String ext = (getMyNumber() == null ? new String() : getMyNumber());					//内線番号
			String cls = (getCallStartTime() == null ? new String() : getCallStartTime());			//着信開始時刻（時刻のみ必須）

			postStr
				.append(new String("&ext="))			    
				.append(URLEncoder.encode(ext, "UTF-8"))
				.append(new String("&cls="))
				.append(URLEncoder.encode(cls, "UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			logger.error("failed to encode: " + ex);
		}

		//共通パラメータの付加、HTTP形式の引数へ変換
		openCloudUrl(this.sysUrl, postStr.toString());
		
		return true;
	}

	/**
	 * Builds the credential suffix and appends it after postStr, then posts the combined string to
	 * the redirector, but only if a PBX host is set; with no host nothing happens.
	 */
	private void openCloudUrl(final String targetUrl, String postStr) {
		//Cloudのユーザー情報
		String cid = configService.getString(TAG_CLOUD_CUSTOMER_CODE);
		// The ID and password default to empty strings, so encoding gets non-null input; the
		// customer code has no default and is appended only when non-empty.
		String uid = configService.getString(TAG_CLOUD_USERID, new String());
		String pwd = configService.getString(TAG_CLOUD_PASSWD, new String());

		StringBuilder buf = new StringBuilder();
		// Credentials follow the page parameters, so continue=Client&ext=200 becomes
		// continue=Client&ext=200&uid=...&pw=...; an empty postStr is replaced by the credentials
		// alone.
		try {
			//顧客コード：ある場合のみ追記する
			if(cid != null && cid.length() > 0) {
				buf.append(new String("cid=")).append(URLEncoder.encode(cid, "UTF-8")).append(new String("&"));
			}
			
			//ID
			buf.append(new String("uid=")).append(URLEncoder.encode(uid, "UTF-8"));

			//PWD
			buf.append(new String("&pw=")).append(URLEncoder.encode(pwd, "UTF-8"));

			//POST形式文字列につなげる
			if(postStr != null && postStr.length() > 0) 
				postStr += "&" + buf.toString();
			else 
				postStr = buf.toString();
		} catch (UnsupportedEncodingException ex) {
			logger.error("failed to encode: " + ex);
		}
        
		//PBXのIPアドレス
		final String host = super.getPbxAddr();
		final int port = super.getPbxHTTPPort();
		if(host != null && host.length() > 0) {
			// The builder is reused for the redirector URL once the credentials have been copied
			// into postStr.
			buf.setLength(0);
			//リダイレクタアドレス作成
			buf.append(new String("http://")).append(host);		//http://
	            
			//ポート指定がある場合は追記
			if (port != 80) {
				buf.append(new String(":")).append(port);
			}
	            
			//リダイレクター部分URL追記
			buf.append(new String("/redir/clredir.cgi"));
	            
			//リダイレクタアドレス作成
			String url = buf.toString();
			
			//POST形式文字列へ添付
			postStr = postStr.replaceAll("=", "::");
			postStr = postStr.replaceAll("&", ",");
			// The cloud page URL goes in unencoded as action, with the rewritten query as hidden.
			postStr = new String("action=") + targetUrl + new String("&hidden=") + postStr;
			
			//実行
			openUrl(url, postStr);								
		}
	}
}
