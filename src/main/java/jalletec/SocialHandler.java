package jalletec;

import it.dravatia.mammooth.ActiveObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import net.java.dalvinix.communicator.impl.gui.jalletec.PublishDialog;
import net.java.dalvinix.communicator.impl.gui.jalletec.JalletecUtils;
import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.WiphoneVCard;
import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.service.httputil.HttpUtils;
import net.java.dalvinix.communicator.service.httputil.HttpUtils.HTTPResponseResult;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetAvatar;
import net.java.dalvinix.communicator.util.ImageUtils;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialHandler extends ActiveObject
{
	
	/**
	 * Single-bit flags that can be OR-ed together. MOCK (0) sets none.
	 */
	public static final int MOCK_SCREENNAME	= 1<<0;
	public static final int MOCK_NAME		= 1<<1;
	public static final int MOCK_SURNAME	= 1<<2;
	public static final int MOCK_DISPLAYNAME=1<<3;
	public static final int MOCK					=0;
	
	public static final int 	SCREENNAME_MAXLENGTH	= 16;
	public static final int 	SCREENNAME_MINLENGTH	= 3;
	public static final int SCREENNAME_APPENDING	= 2;
	/**
	 * Expands to ^[a-zA-Z0-9_]{3,16}$.
	 */
	public static final String 	SCREENNAME_REGEXP	= "^[a-zA-Z0-9_]{"+SCREENNAME_MINLENGTH+","+SCREENNAME_MAXLENGTH+"}$";
	/**
	 * Human-readable form of the same character class as SCREENNAME_ALLOWED_REGEXP.
	 */
	public static final String SCREENNAME_ALLOWED	= "a-z,A-Z,0-9,_";
	public static final String SCREENNAME_ALLOWED_REGEXP= "[a-zA-Z0-9_]";
	
	private static final Logger logger=Logger.getLogger(SocialHandler.class );
	private static final String KEY_PROFILE_NAME			="name";
	private static final String KEY_PROFILE_SURNAME		="surname";
	private static final String KEY_PROFILE_DISPLAY_NAME	="display_name";
	private static final String KEY_RESPONSE_PROFILE		="profile";
	private static final String KEY_PROFILE_AVATARS		="avatars";
	private static final String KEY_RESPONSE_AUTHID		="id";
	public static final String KEY_RESPONSE_SCREENNAME	="screen_name";

	
	public static final int INT_NOTIFICATIONS_TIMER_DELAY =60;
	private void loadAuthId(JSONObject responseContent) 
	{
		loadFieldByKeyAsJSONString(SocialHandler.FIELD_NAME_AUTHID,this,SocialHandler.KEY_RESPONSE_AUTHID,responseContent);
	}

	private void loadScreenName(JSONObject responseContent) 
	{
		loadFieldByKeyAsJSONString(SocialHandler.FIELD_NAME_SCREENNAME,this,SocialHandler.KEY_RESPONSE_SCREENNAME,responseContent);
	}


	// sets the public field fName of cObject to the non-empty string at jKey in jObj, or to null
	private void loadFieldByKeyAsJSONString(String fName, Object cObject, String jKey, JSONObject jObj)
	{
		if (fName == null || fName.length()== 0)throw new NullPointerException("fName");
		if (jKey == null || jKey.length()== 0)throw new NullPointerException("jKey");
		if (cObject == null) throw new NullPointerException("cObject");
		if (jObj == null) throw new NullPointerException("jObj");
		Class mClass=cObject.getClass();
		Field mField=null;
		try{
			mField = mClass.getField(fName);
		}catch( final NoSuchFieldException ex ){
			logger.error(ex.getMessage());	
			return;
		}catch( final SecurityException ex ){
			logger.error(ex.getMessage());	
			return;
		}

		String mValue; 
		try {
		mValue=(jObj.has(jKey)&&!jObj.isNull(jKey)&&jObj.getString(jKey).length()>0)?jObj.getString(jKey):null;
		}catch( final JSONException ex ){
			logger.error(ex.getLocalizedMessage());	
			mValue=null;
		}
		try{
			mField.set(cObject,mValue);
		}catch( final IllegalArgumentException ex ){
			logger.error(ex.getMessage());	
			return;
		}catch( final IllegalAccessException ex ){
			logger.error(ex.getLocalizedMessage());	
			return;
		}
	}

	// sets the public field fName of cObject to the non-empty JSON object at jKey in jObj, or to null
	private void loadFieldByKeyAsJSONBOject(String fName, Object cObject, String jKey, JSONObject jObj)
	{
		if (fName == null || fName.length()== 0)throw new NullPointerException("fName");
		if (jKey == null || jKey.length()== 0)throw new NullPointerException("jKey");
		if (cObject == null) throw new NullPointerException("cObject");
		if (jObj == null) throw new NullPointerException("jObj");
		Class mClass=cObject.getClass();
		Field mField=null;
		try{
			mField = mClass.getField(fName);
		}catch( final NoSuchFieldException ex ){
			logger.error(ex.getMessage());	
			return;
		}catch( final SecurityException ex ){
			logger.error(ex.getMessage());	
			return;
		}

		JSONObject mValue; 
		try {
		mValue=(jObj.has(jKey)&&!jObj.isNull(jKey)&&jObj.getJSONObject(jKey).length()>0)?jObj.getJSONObject(jKey):null;
		}catch( final JSONException ex ){
			logger.error(ex.getLocalizedMessage());	
			mValue=null;
		}
		try{
			mField.set(cObject,mValue);
		}catch( final IllegalArgumentException ex ){
			logger.error(ex.getMessage());	
			return;
		}catch( final IllegalAccessException ex ){
			logger.error(ex.getLocalizedMessage());	
			return;
		}
	}

	private class IndoonaProfile{
		public String name=null;
		public String surname=null;
		public String display_name=null;
		public JSONObject avatars=null;
		public JSONObject profile=null;
		private static final String KEY_AVATARS_URL="avatar_large_url";
		
		public IndoonaProfile(JSONObject responseContent) 
		{
			if (responseContent==null) return;
			// "profile" must be loaded first: the next four calls read their values from it.
			loadFieldByKeyAsJSONBOject(SocialHandler.KEY_RESPONSE_PROFILE,this,SocialHandler.KEY_RESPONSE_PROFILE,responseContent);
			loadFieldByKeyAsJSONString(SocialHandler.KEY_PROFILE_NAME,this,SocialHandler.KEY_PROFILE_NAME,profile);
			loadFieldByKeyAsJSONString(SocialHandler.KEY_PROFILE_SURNAME,this,SocialHandler.KEY_PROFILE_SURNAME,profile);
			loadFieldByKeyAsJSONString(SocialHandler.KEY_PROFILE_DISPLAY_NAME,this,SocialHandler.KEY_PROFILE_DISPLAY_NAME,profile);
			loadFieldByKeyAsJSONBOject(SocialHandler.KEY_PROFILE_AVATARS,this,SocialHandler.KEY_PROFILE_AVATARS,profile);
		}

		private String getName(){
			return (name!=null&&name.length() > 0)?name:null;
		}

		private String getSurname(){
			return (surname!=null&&surname.length() > 0)?surname:null;
		}
		
		private String getDisplayName(){
			return (display_name!=null&&display_name.length() > 0)?display_name:null;
		}
		
		private String getAvatarUrl(){
			String returnString=null;
			if (avatars!=null){
				try {
					// getString throws when the key is missing. That is logged and gives null, the
					// same as an empty URL.
					if (avatars.getString(KEY_AVATARS_URL).length() > 0)
						returnString=avatars.getString(KEY_AVATARS_URL);
				}catch( final JSONException ex ){
					logger.error(ex.getLocalizedMessage());	
					return null;
				}
			}
			return returnString;
		}
	}
	
	private InfoObserver infoObserver=null;
	public interface InfoObserver{
		public void OnUserInfoReceived(UserInfoList uil);
		public void OnNotificationReceived(int notifications,int privateMessages);
	}
	/**
	 * Fetches counts at once, so a new observer does not wait for the next 60-second timer tick.
	 */
	public void setInfoObserver(InfoObserver info){
		infoObserver=info;
		logger.info("infoObserver set" );
		Do(doGetNotifications_);		
	}
	
	
	private String realm_;
	private long expires_ =0;
	/**
	 * The token is shared by all instances, while expiry and realm belong to each instance.
	 */
	private static String token_;
	private String appID_="YOUR_APP_ID";
	private String authField_;
	private String socialApiUrl_;
	
	private String uploadSocialMediaUrl_;
	
	private static SocialHandler instance_ = null;

	private static final String FIELD_NAME_PROFILENAME		="profileName_";
	private static	String profileName_=null;
	
	private static final String FIELD_NAME_PROFILESURNAME	="profileSurname_";
	private static String profileSurname_=null;
	
	private static final String FIELD_NAME_SCREENNAME		="screenName_";
	public static String screenName_=null;

	private static final String FIELD_NAME_DISPLAYNAME		="displayName_";
	private static	String displayName_=null;

	private static final String FIELD_NAME_AUTHID			="authID_";
	public String authID_=null;

	private static final String FIELD_NAME_AVATARURL		="avatarUrl_";
	private String avatarUrl_=null;

	public static SocialHandler getInstance() {
		return instance_;
	}
	/**
	 * instance_ is assigned only after the constructor returns, so a failed construction leaves
	 * the previous instance, or null, in place.
	 */
	protected static SocialHandler create() throws OperationFailedException{
		instance_= new SocialHandler();
		return instance_;
	}
	
	private SocialHandler() throws OperationFailedException
	{
		socialApiUrl_ = JalletecAuthenticationClient.getInstance().getSocialAPIUrl();
		uploadSocialMediaUrl_ = JalletecAuthenticationClient.getInstance().getUploadSocialMediaUrl();	
		authenticate();
		// A successful authentication is not enough. The response must also carry a non-empty
		// profile name, or the handler is not created.
		if (profileName_==null){
			throw new OperationFailedException("profileName null!",101);
		}
		// Repeats every 60000 ms (60 s) and queues doGetNotifications on this object.
		SetTimer(60000,true,doGetNotifications_);
	}
	
	public String getAvatarURL()
	{
		return avatarUrl_;
	}
	
	//  authorize)>verify)>authenticate => auth_field

	private void authorize()
	{
		// Token and profile are cleared before the request. If it fails, token_ stays null, which
		// authenticate checks for.
		unsetAutohrizationHeaderValues();
		unsetIndoonaProfile();
		try {
			final HTTPResponseResult resp=HttpUtils.openURLConnection(
					socialApiUrl_+"/1/account/authorize.json" +
							"?app_id="+appID_
							);
			if (resp!=null) {	
				getAuthorizationHeaderValues(resp);
				return;
			}
		} catch (final Exception ex) {
			logger.error(ex);
		}
		logger.error("HTTP ERROR STATUS CODE");
	}

	private int authVerifyRetries_=0;
	public static String indoona_screen_name = null;
	public static String news_screen_name = null;
	public static String feedback_screen_name = null;

	private static final String AUTHORIZATION_SET_HEADER_NAME = "Authorization";
	private static final String AUTHORIZATION_GET_HEADER_NAME = "Authorized";
	private static final String SESSION_TOKEN_HEADER_NAME = "session_token";
	private static final String REALM_HEADER_NAME = "indoonaAuth realm";
	private static final String EXPIRATION_HEADER_NAME = "authorized_until";
	private static final String AUTHORIZATION_HEADER_PATTERN="indoonaAuth realm=\"%1$s\", app_id=\"%2$s\", session_token=\"%3$s\"";
	
	private boolean verifyAuthorization()
	{
		final long now=System.currentTimeMillis()/1000;
		// expires_ is in epoch seconds, like now. A token missing or expired more than 10 seconds
		// ago needs a full authenticate. More than 30 seconds left passes with no network call.
		// The band between (now-10 to now+30) is checked with the server.
		if ((token_== null) || expires_ < (now-10))
		{
			try {
				authenticate();
				return true;
			} catch (final OperationFailedException ex) {
				logger.error(ex);
				return false;
			}
		}
		else if (expires_ > (now + 30)) {
			return true;
		}
		else {
			try {
				final HTTPResponseResult resp=HttpUtils.openURLConnection(
						socialApiUrl_+"/1/account/verify_authorization.json",
						new String[]{AUTHORIZATION_SET_HEADER_NAME},new String[]{authField_}
						);
				if (resp!=null){
					getAuthorizationHeaderValues(resp);
					authVerifyRetries_=0;
					return true;
				}
			} catch (final Exception ex) {
				logger.error(ex);
			}	
			// Verify failed, so re-authenticate, wait 1.5 s and re-check. authVerifyRetries_
			// resets only on a successful verify. The fourth failure in a row returns false.
			logger.warn("token set: "+(token_!=null)+", expires: "+expires_+", now: "+now);
			try {
				authenticate();
			} catch (final OperationFailedException ex) {
				logger.error(ex);
			}
			++authVerifyRetries_;
			if (authVerifyRetries_ > 3){
				logger.warn("too many verify retries: return false");
				return false;
			}
			try {
				Thread.sleep(1500);
			} catch (final InterruptedException ex) {
				logger.error(ex);
			}
			// After a successful authenticate, expires_ is usually more than 30 seconds ahead, so
			// this recursion normally ends in the no-network branch.
			return verifyAuthorization();
		}
	}

	//authenticate)>Authorization!=null => true and indoonaProfile
	private void authenticate() throws OperationFailedException
	{
		final String uid=JalletecAuthenticationClient.getInstance().getUserID();
		final String pwd=JalletecAuthenticationClient.getInstance().getABSPassword();
		logger.info("[START] social auth: "+uid);
		// authorize must run first. It clears the token and then fills it from the server, and the
		// authenticate POST below sends authField_ built from that token. A null token here means
		// authorize failed.
		authorize();
		if(token_ == null){
			logger.error("NO AUTHORIZATION");
			throw new OperationFailedException("Social authorization failed",101);
		}
		// The user id goes in the "email" field when it is a valid email address, otherwise in the
		// "msisdn" field.
		final String uidField=JalletecAuthenticationClient.isValidEmail(uid)?"email":"msisdn";
		try {
			final HTTPResponseResult resp=HttpUtils.postForm(
					socialApiUrl_+"/1/account/authenticate.json",
					new String[]{uidField,"password"},
					new String[]{uid,pwd},
					new String[]{AUTHORIZATION_SET_HEADER_NAME},new String[]{authField_}
					);
			if (resp!=null) {
				getAuthorizationHeaderValues(resp);
				final String responseContentString=resp.getContentString();
				loadIndoonaProfile(responseContentString);
				logger.info("[END] social auth");
				getHelpConfiguration();
				return;
			}
		} catch (final Exception ex) {
			logger.error(ex);
		}
		unsetIndoonaProfile();
		throw new OperationFailedException("Social authentication failed",100);
	}

	
	private void getHelpConfiguration() {
		try {
			// Any missing key makes getString throw. The names set before it keep their new
			// values, and the later ones keep their old values.
			final HTTPResponseResult resp = HttpUtils.openURLConnection(socialApiUrl_ + "/1/help/configuration.json", 
					new String[]{AUTHORIZATION_SET_HEADER_NAME}, new String[]{authField_});
			if (resp != null) {
				getAuthorizationHeaderValues(resp);
				final JSONObject json = new JSONObject(resp.getContentString());
				indoona_screen_name = json.getString("indoona_screen_name");
				news_screen_name = json.getString("news_screen_name");
				feedback_screen_name = json.getString("feedback_screen_name");
			}
		} catch (final Exception ex) {
			logger.error(ex);
		}
	}

	
	//getAuthorizationHeaderValues)>parse Authorized header static values (consider moving to a more flexible mapping)
	private void getAuthorizationHeaderValues(HTTPResponseResult response) {
		final String session_token, realm;
		final long expiration_date;
		// The server sends the session state as fields of the "Authorized" response header. With
		// no such header, the token, realm and expiry are left unchanged.
		final HashMap<String,String> authHeader = response.getHeader(AUTHORIZATION_GET_HEADER_NAME);
		if (authHeader==null || authHeader.isEmpty()) return;
		session_token = authHeader.get(SESSION_TOKEN_HEADER_NAME);
		if (!session_token.equals(token_)) {
			token_=session_token;
			logger.info("new token from "+logger.printCallerMethod().replaceAll("jalletec.SocialHandler.", ""));
		}
		realm = authHeader.get(REALM_HEADER_NAME);
		if (!realm.equals(realm_)) {
			realm_=realm;
		}
		expiration_date=Long.valueOf(authHeader.get(EXPIRATION_HEADER_NAME));
		if (expiration_date != expires_) {
			expires_ = expiration_date;
		}
		// authField_ is rebuilt from the current realm, app id and token. Every call that sends
		// the Authorization header uses the newest token. With realm r, app a, token t it reads:
		// indoonaAuth realm="r", app_id="a", session_token="t".
		setAuthorizationHeaderString();
	}

	private void setAuthorizationHeaderString() {
		authField_ = String.format(
				AUTHORIZATION_HEADER_PATTERN, 
				realm_, 
				appID_, 
				token_
		);
	}
	
	//unsetAutohrizationHeaderValues)>reset Authorized strings but URL
	private void unsetAutohrizationHeaderValues()
	{
		logger.info("unset token from "+logger.printCallerMethod().replaceAll("jalletec.SocialHandler.", ""));
		token_ =null;
		expires_=0;
		realm_=null;
	}
	
	private void unsetIndoonaProfile()
	{
		profileName_=null;
		profileSurname_=null;
		screenName_=null;
		displayName_=null;
	}

	/**
	 * True once a response carried a non-empty screen_name.
	 */
	public static boolean isProfileCompleted()
	{
		return screenName_!=null;
	}

	public static String getScreenName()
	{
		return screenName_;
	}
	public static String getDisplayName()
	{
		return displayName_;
	}
	public static String getProfileName()
	{
		return profileName_;
	}
	public static String getProfileSurname()
	{
		return profileSurname_;
	}

	/**
	 * A screen name can be suggested only from a name or a surname.
	 */
	public static boolean isBaseForScreenNameAvailable() {
		return (getProfileName() != null || getProfileSurname() != null);
	}
	
	/**
	 * Collapses runs of '_' and cuts to SCREENNAME_MAXLENGTH (16) characters. It does not
	 * lower-case or replace other characters.
	 */
	private String elaborateScreenName(String inputString)
	{
		inputString=inputString.replaceAll("_{2,}", "_");
		if(inputString.length() > SCREENNAME_MAXLENGTH)
			inputString=inputString.substring(0,SCREENNAME_MAXLENGTH);
		return inputString;
	}

	private String appendListScreenNameNumber(Random ran, String inputString, String namesList)
	{
		// The suffix length is capped at 3 digits when shortening the base.
		final int SCREENNAME_APPENDING_TRIMMED=(SCREENNAME_APPENDING>3)?3:SCREENNAME_APPENDING;

		// The base is cut to 16 - 2 = 14 characters, so base plus the 2-digit suffix never exceeds
		// SCREENNAME_MAXLENGTH.
		if (inputString.length()>(SCREENNAME_MAXLENGTH-SCREENNAME_APPENDING_TRIMMED))
			inputString=inputString.substring(0, SCREENNAME_MAXLENGTH-SCREENNAME_APPENDING_TRIMMED);
		// 10^2 - 1 = 99, so 1 + nextInt(99) gives 1..99. formatString becomes "%02d", giving
		// "01".."99".
		final int exclusive = Double.valueOf(Math.pow((double) 10, SCREENNAME_APPENDING)).intValue()-1;
		final String formatString="%%0%dd";
		inputString +=  String.format(
				String.format(formatString, SCREENNAME_APPENDING),
				1 + ran.nextInt(exclusive));
		// Candidates shorter than SCREENNAME_MINLENGTH are dropped. The first entry is added
		// without a leading comma.
		if (inputString.length()>=SCREENNAME_MINLENGTH)
			namesList=namesList+((namesList.length()>0)?","+inputString:inputString);
		return namesList;
	}

	//returns the first 10 entries of the candidates built from name and surname
	//that checkAvailableScreenNames(...) reports as available
	public String[] getSuggestedScreenNames(){
		// Lower-cased, every character outside \w becomes '_', and runs of '_' collapse. Example:
		// "Anna-Maria" gives "anna_maria".
		final String name=(profileName_!=null && profileName_.length() > 0)?profileName_.toLowerCase().replaceAll("[^\\w\\d]", "_").replaceAll("_{2,}", "_"):null;	
		final String surname=(profileSurname_!= null && profileSurname_.length() > 0)?profileSurname_.toLowerCase().replaceAll("[^\\w\\d]", "_").replaceAll("_{2,}", "_"):null;
		if (surname==null){
			return getSuggestedScreenNames(name);
		}
		if (name==null){
			return getSuggestedScreenNames(surname);
		}
		// cut = min(surname length, 3). With name "anna" and surname "rossi" the six bases are
		// anna_rossi, rossi_anna, a_rossi, rossi_a, anna_r and anna_ros.
		int cut=surname.length();
		if (cut>SCREENNAME_MINLENGTH)
			cut=SCREENNAME_MINLENGTH;
		final String[] sixMainSuggestions={
				elaborateScreenName(name + "_" + surname),
				elaborateScreenName(surname + "_" + name),
				elaborateScreenName(name.charAt(0) + "_" + surname),
				elaborateScreenName(surname + "_" + name.charAt(0)),
				elaborateScreenName(name+"_"+(surname.charAt(0))),
				elaborateScreenName(name+"_"+surname.substring(0, cut))
		};
		String screenNames="";
		int count=0;
		for(String s:sixMainSuggestions){
			if (s.length() >= SCREENNAME_MINLENGTH){
				screenNames=screenNames+((screenNames.length()>0)?","+s:s);
				++count;
			}
		}
		if (count==0){
			return new String[0];
		}
		final Random ran = new Random(System.currentTimeMillis());
		// Four rounds over the four shorter bases add up to 16 numbered candidates, e.g.
		// "a_rossi07". All candidates go to the server in one comma-separated query.
		for(int i=0;i<BOTH_SUGGESTED_COMBINATIONS;++i){
			screenNames=appendListScreenNameNumber(ran, sixMainSuggestions[2], screenNames);
			screenNames=appendListScreenNameNumber(ran, sixMainSuggestions[3], screenNames);
			screenNames=appendListScreenNameNumber(ran, sixMainSuggestions[4], screenNames);
			screenNames=appendListScreenNameNumber(ran, sixMainSuggestions[5], screenNames);
		}
		final String[] availables=checkAvailableScreenNames(screenNames);
		if (availables==null){
			return new String[0];
		}
		// copyOfRange always returns exactly 10 entries. When fewer names are available, the rest
		// are null.
		return Arrays.copyOfRange(availables,0,10);
	}

	public String[] getSuggestionsByInputString(String inputString)
	{
		return getSuggestedScreenNames(inputString);
	}
	
	private static final int BOTH_SUGGESTED_COMBINATIONS=4;

	private static final int SINGLE_SUGGESTED_COMBINATIONS=26; 

	private String[] getSuggestedScreenNames(String inputString)
	{
		String screenNames="";
		inputString=elaborateScreenName(inputString);
		final Random ran = new Random(System.currentTimeMillis());
		for(int i=0;i<SINGLE_SUGGESTED_COMBINATIONS;++i){
			screenNames=appendListScreenNameNumber(ran, inputString, screenNames);
		}
		final String[] availables=checkAvailableScreenNames(screenNames);
		return Arrays.copyOfRange(availables,0,10);
	}
	
	private static Method doCheckAvailableScreenNames_;
	/**
	 * Blocks until the queued lookup runs. It returns null when interrupted, when authorization
	 * fails or when the request fails.
	 */
	public String[] checkAvailableScreenNames(String name)
	{
		try {
			return (String[]) WaitDo(doCheckAvailableScreenNames_,name);
		} catch (final InterruptedException ex) {
			logger.error(ex);
		}
		return null;
	}
	private String[] doCheckAvailableScreenNames(String name)
	{
		String[] names=null;
		if(!verifyAuthorization()){
			logger.error("can't Chec kAvailable ScreenNames");
			return names;
		}
		try {
			final HTTPResponseResult resp = HttpUtils.openURLConnection(socialApiUrl_+"/1/users/available_screen_names.json"
					+ "?"	+ KEY_RESPONSE_SCREENNAME + "=" + JalletecUtils.urlEncode(name), 
					new String[]{SocialHandler.AUTHORIZATION_SET_HEADER_NAME}, 
					new String[]{authField_}
			);
			if (resp!=null) {
				getAuthorizationHeaderValues(resp);
				final String r = resp.getContentString();
				final JSONArray json = new JSONArray(r);
				names = new String[json.length()];
				for (int i=0;i<json.length();i++){
					names[i]=json.getString(i);
				}
				return names;
			}
		} catch (final Exception ex) {
			logger.error(ex);
		}
		// Clearing the token makes the next verifyAuthorization take the full authenticate path,
		// because token_ is then null and expires_ is 0. Every request method below does the same
		// on failure.
		unsetAutohrizationHeaderValues();
		return names;
	}
	
	@Override
	protected Object Execute(Method m, Object[] params) {
		Object res = null;
		try {
			res = m.invoke(this, params);
		}
		catch (final Exception e) {
			logger.error("[Execute<"+m.toString()+"]",e);
		}
		return res;
	}
	private static Method doSetScreenName_;
	public Boolean setScreenName(String screenName){
		try {
			return (Boolean) WaitDo(doSetScreenName_,screenName);
		} catch (final InterruptedException ex) {
			logger.error(ex);
			return false;
		}
	}
	private Boolean doSetScreenName(String name){
		if(!verifyAuthorization()){
			logger.error("can't update screenname");
			return false;
		}
		try {
			final HTTPResponseResult resp=HttpUtils.postForm(
					socialApiUrl_+"/1/account/update_profile.json",
					new String[]{SocialHandler.KEY_RESPONSE_SCREENNAME},
					new String[]{name},
					new String[]{AUTHORIZATION_SET_HEADER_NAME},new String[]{authField_}
					);
			if (resp!=null) {
				getAuthorizationHeaderValues(resp);
				final String responseContentString=resp.getContentString();
				loadIndoonaProfile(responseContentString);
				// loadIndoonaProfile sets screenName_ to null when the response has no non-empty
				// screen_name. Success is judged by that field, not by the HTTP response alone.
				if (screenName_==null)
					return false;
				return true;
			}
			logger.error("response null");
		} catch (final Exception ex) {
			logger.error(ex);
		}
		unsetAutohrizationHeaderValues();
		return false;
	}

	private static Method doGetResourceWeb_;
	public String getResourceWeb(String path) {
		return getResourceWeb(path,null);
	}
	public String getResourceWeb(String path, String screenName){
		try {
			return (String) WaitDo(doGetResourceWeb_,path,screenName);
		} catch (final InterruptedException ex) {
			logger.error(ex);
		}
		return null;
	}
	private String doGetResourceWeb(String path, String screenName) {
		if(!verifyAuthorization()){
			logger.error("can't get resource: "+path+", for: "+screenName);
			return null;
		}
		try {
			String field="";
			if (screenName!=null){
				field=JalletecUtils.urlEncode("/" + screenName);
			}
			// path is inserted as given, so it must already be URL-safe. Only "/" plus screenName
			// is encoded.
			final HTTPResponseResult resp = HttpUtils.openURLConnection(socialApiUrl_+"/1/resource/web.json"
					+ "?path=" + path + field, 
					new String[]{SocialHandler.AUTHORIZATION_SET_HEADER_NAME}, 
					new String[]{authField_}
			);
			if (resp!=null) {
				getAuthorizationHeaderValues(resp);
				final String r = resp.getContentString();
				final JSONObject json = new JSONObject (r);
				return json.getString("url");
			}
			logger.error("response null");
		} catch (final Exception ex) {
			logger.error(ex);
		}
		unsetAutohrizationHeaderValues();
		return null;
	}

	private void loadIndoonaProfile(String responseContentString)
	{
		logger.info(responseContentString);
		JSONObject responseContent;
		IndoonaProfile profile;
		try {
			responseContent = new JSONObject(responseContentString);
			loadAuthId(responseContent);
			loadScreenName(responseContent);
			profile=new IndoonaProfile(responseContent);
			profileName_=profile.getName();
			profileSurname_=profile.getSurname();
			displayName_=profile.getDisplayName();
			final String tAvatarUrl=profile.getAvatarUrl();
			// avatarUrl_ must be set before doLoadMyAvatar, which downloads from it.
			if (tAvatarUrl!=null&&tAvatarUrl!=avatarUrl_){
				avatarUrl_=profile.getAvatarUrl();
				doLoadMyAvatar();
			}
		} catch (final JSONException ex) {
			logger.error(responseContentString,ex);
		}
	}
	
	private static Method doLoadMyAvatar_;
	public void loadMyAvatar(){
		loadMyAvatar(false);
	}
	public void loadMyAvatar(boolean forceReload){
		// A forced reload goes through update_profile with the current display name. Its response
		// reloads the profile and, if the avatar URL changes, the avatar.
		if (forceReload && displayName_!=null ){
			Do(doUpdateDisplayName_,displayName_);
		}else{
			Do(doLoadMyAvatar_);
		}
	}

	private void doLoadMyAvatar()
	{
		final String url = JalletecUtils.getAccountProperty("my_avatar_url");
		// The URL last applied is kept as the account property "my_avatar_url", so the same avatar
		// is not downloaded again. It is saved only after setAvatar has been given an image.
		if(url==null || !url.equals(avatarUrl_)){
			final ProtocolProviderServiceSipImpl provider = WiphoneVCard.getWiphoneProvider();
			if(provider==null)
				return;
			final OperationSetAvatar opset = (OperationSetAvatar) WiphoneVCard.getWiphoneProvider().getOperationSet(OperationSetAvatar.class);
			try {
					final BufferedImage bi=ImageUtils.getBufferedImage(new URL(avatarUrl_));
					if (bi!=null) {
						opset.setAvatar(ImageUtils.toByteArray(bi));
						JalletecUtils.saveAccountProperty("my_avatar_url", avatarUrl_);
					}else{
						logger.info("no avatar found on social");
					}
			} catch (final MalformedURLException ex) {
				logger.error(ex);
			}
		}
	}

//USER INFO

	private static Method doGetUsersAvatars_;
	public void GetUserAvatars(String contactid,String screenname){
		final Map<String,String> addedUsers = new HashMap<String, String>(1);
		addedUsers.put(contactid, screenname);
		GetUsersAvatars(addedUsers);
	}
	
	public void GetUsersAvatars(Map<String,String> users){
		// The caller's map is copied before queueing, so later changes to it do not affect the
		// queued lookup.
		final Map<String,String> addedUsers =new HashMap<String, String>(users);
		Do(doGetUsersAvatars_,addedUsers);
	}
	private void doGetUsersAvatars(Map<String,String> users){
		final Map<String,String> addedUsers =new HashMap<String, String>();
		if (users!=null&&!users.isEmpty()){
			try{
				// Lookups are sent in batches of MAX_NUMBER_OF_USERS. For example, 250 users give
				// requests of 100, 100 and 50.
				for (final String s:users.keySet()){
					addedUsers.put(s, users.get(s));
					if (addedUsers.size()==MAX_NUMBER_OF_USERS) {
						performGetUsersInfoRequest(addedUsers);
							addedUsers.clear();
					}
				}
				if (addedUsers.size()>0) {
					performGetUsersInfoRequest(addedUsers);
					addedUsers.clear();
				}
			}finally{
				addedUsers.clear();
			}
		}
	}

	private void performGetUsersInfoRequest(Map<String,String> users)
	{
		if (users==null || users.isEmpty()){
			return;
		}
		// Each value is URL-encoded on its own, then joined with plain commas.
		String names="";
		for (final String s:users.values()){
			if (names.length()>0)
			{
				names=names+",";
			}
			names=names+ JalletecUtils.urlEncode(s);
		}
		final HTTPResponseResult response = HttpUtils.openURLConnection(socialApiUrl_ + "/1/users/lookup.json"
				+ "?" + KEY_RESPONSE_SCREENNAME + "=" + names, 
				new String[]{SocialHandler.AUTHORIZATION_SET_HEADER_NAME}, 
				new String[]{authField_}
		);
		if (response!=null) {
			getAuthorizationHeaderValues(response);
			String responseString=null;
			try {
				responseString = response.getContentString();
			} catch (final IOException ex) {
				logger.warn("for names: "+names+"\n"+ex);
				return;
			}
			try {
				// An empty JSON array or object means no user matched. The observer is not called
				// then.
				if (responseString!=null
						&&!responseString.equalsIgnoreCase(new JSONArray().toString())
						&&!responseString.equalsIgnoreCase(new JSONObject().toString())){
							final UserInfoList uil = new UserInfoList(responseString,users);
							if (infoObserver!=null)
								infoObserver.OnUserInfoReceived(uil);
				}
			} catch (final JSONException ex) {
				logger.error("for names: "+names+"\n"+ex);
				return;
			}
		}else{
			unsetAutohrizationHeaderValues();
		}
		return;
	}
	
	public interface Observer 
	{
		public void onError(String error);
		public void onFileUploaded(String id);
	}
	
	
	public void uploadMedia(PublishDialog pd,File f){
		Do(doUploadMedia_,pd,f);
	}
	
	private static Method doUploadMedia_;

	private void doUploadMedia(PublishDialog publishDialog,File file) {
		if(!verifyAuthorization()){
			logger.error("can't upload media");
			publishDialog.onError("NO_AUTH");
			return;
		}
		String responseString = "";
		try {
			final HashMap<String,String> params=new HashMap<String,String>();
			params.put("type", publishDialog.getMediaType());
			params.put("sensitive", String.valueOf(publishDialog.isSensitive()));
			params.put("license", String.valueOf(publishDialog.licenseType()));
		
			final HTTPResponseResult response=
					HttpUtils.postFile(
							uploadSocialMediaUrl_+"/media/upload.json",
							"media[0]",
							file, params,
							publishDialog.getMultipartContent(),
							new String[]{SocialHandler.AUTHORIZATION_SET_HEADER_NAME},
							new String[]{authField_}
							);
			// On a null response the dialog gets an error and the token is cleared. Exceptions
			// later in the method are logged, and the dialog gets an error.
			if (response==null){
				logger.error("upload media error! - resp null");
				publishDialog.onError("upload media error!");
				unsetAutohrizationHeaderValues();
				return;
			}
			getAuthorizationHeaderValues(response);
			responseString = response.getContentString();
			final JSONObject json = new JSONObject (responseString);
			publishDialog.onFileUploaded(json.getString("id"));
		} catch (final Exception ex) {
			logger.error(ex);
			publishDialog.onError("upload media error!");
		} 
	}
	
	private static Method doAddMessage_;
	public Boolean addMessage(String text, String fileID,String type) {
		try {
			return (Boolean) WaitDo(doAddMessage_,text,fileID,type);
		} catch (final InterruptedException ex) {
				logger.error(ex);
		}
		return false;
	}

	private Boolean doAddMessage(String text, String fileID,String type) {
		if(!verifyAuthorization()){
			logger.error("can't add timeline message");
			return false;
		}
		try {
			final String[] params,values;
			if(fileID==null){
			  params=new String[] {"text","trim"};
			  values=new String[] {text,"true"};
			}else{
				// With a file, the media field name carries the type. For example, type "photo"
				// gives "media[photo][0]".
				params=new String[] {"text","media["+type+"][0]","trim"};
				values=new String[] {text,fileID,"true"};
			}
			final HTTPResponseResult resp=HttpUtils.postForm(
					socialApiUrl_+"/1/messages/add.json", 
					params,
					values,
					new String[]{SocialHandler.AUTHORIZATION_SET_HEADER_NAME},new String[]{authField_}
					);
			if (resp!=null) {
				getAuthorizationHeaderValues(resp);
				final String r = resp.getContentString();
				logger.info(r);
				return true;
			}
			logger.error("response null");
		} catch (final Exception ex) {
			logger.error(ex);
		}
		unsetAutohrizationHeaderValues();
		return false;
	}
	
	public static String PROFILE_MAIN_EDIT="JalletecIsnWebBundle_editProfile";
	public static String HOME_TIMELINE="JalletecIsnWebBundle_homeTimeline";
	public static String USER_PROFILE="JalletecIsnWebBundle_getUserProfile";
	public static String USER_TIMELINE="JalletecIsnWebBundle_userTimeline";
	public static String NEW_MESSAGES="JalletecIsnWebBundle_privateMessageInbox";
	public static String NEW_NOTIFICATIONS="JalletecIsnWebBundle_notification_list";

	private static Method doChangeMyAvatar_;
	public void changeMyAvatar(BufferedImage img)
	{
		Do(doChangeMyAvatar_,img);
	}
	
	private void doChangeMyAvatar(BufferedImage img)
	{
		if(!verifyAuthorization()){
			logger.error("can't upload my avatar");
			return;
		}
		// A fixed temp file name is reused. If the old file cannot be deleted, a timestamped name
		// is used instead.
		File imgFile=new File(System.getProperty("java.io.tmpdir"),"avatartmp.png");
		if (imgFile.exists()){
			if (!imgFile.delete()){
				imgFile=new File(System.getProperty("java.io.tmpdir"),"avatartmp_"+System.currentTimeMillis()+".png");
			}
		}
		try {
			ImageIO.write(img,"png",imgFile);
			// 700*1024 = 716800 bytes. A larger PNG is not uploaded, and the token is kept.
			if (imgFile.length()>700*1024){
				logger.warn("img file size too big: "+imgFile.length()+" bytes");
				return;
			}
			final HashMap<String,String> params=new HashMap<String,String>();
			final HTTPResponseResult resp=HttpUtils.postFile(
					uploadSocialMediaUrl_+"/avatar/upload.json",
					"avatar",
					imgFile, params,
					null,
					new String[]{AUTHORIZATION_SET_HEADER_NAME},
					new String[]{authField_}
			);
			if (resp!=null) {
				getAuthorizationHeaderValues(resp);
				final String r = resp.getContentString();
				logger.info(r);
				return;
			}
		} catch (final IOException ex) {
			logger.error(ex);
		}
		logger.warn("http error on upload avatar!");
		unsetAutohrizationHeaderValues();
	}

	private static Method doUpdateDisplayName_;
	public void updateDisplayName(String newName)
	{
		Do(doUpdateDisplayName_,newName);
	}
	
	private void doUpdateDisplayName(String newName){
		if(!verifyAuthorization()){
			logger.error("can't update display name");
			return;
		}
		try {
			final HTTPResponseResult resp=HttpUtils.postForm(
					socialApiUrl_+"/1/account/update_profile.json",
					new String []{KEY_PROFILE_DISPLAY_NAME},
					new String []{newName},
					new String[]{SocialHandler.AUTHORIZATION_SET_HEADER_NAME},new String[]{authField_}
					);
			if(resp!=null){
				getAuthorizationHeaderValues(resp);
				final String responseContentString=resp.getContentString();
				loadIndoonaProfile(responseContentString);
				return;
			}
		} catch (final IOException ex) {
			logger.error(ex);
		}
		logger.warn("response null");
		unsetAutohrizationHeaderValues();
	}
	public void resyncFollowing()
	{
		Do(doResyncFollowing_);
	}

	private static Method doResyncFollowing_;
	private void doResyncFollowing()
	{
		if(!verifyAuthorization()){
			logger.error("can't resync following from addressbook");
			return;
		}
		logger.info("resync following from addressbook");
		
		try {
			final HTTPResponseResult resp=HttpUtils.postForm(
					socialApiUrl_ + "/1/following/add_from_addressbook.json",
			  new String [] {}, new String [] {},
					new String[]{SocialHandler.AUTHORIZATION_SET_HEADER_NAME},new String[]{authField_}
					);
			if(resp!=null){
				getAuthorizationHeaderValues(resp);
				// The server is expected to reply with the literal "true". Any other body is only
				// logged.
				final String r = resp.getContentString().trim();
				if(!r.equalsIgnoreCase("true")){
					logger.warn("response not true!! = "+r);
				}
				return;
			}
		} catch (final IOException ex) {
			logger.error(ex);
		}
		logger.warn("response null");
		unsetAutohrizationHeaderValues();
	}	

	private static Method doGetNotifications_;

	private void doGetNotifications() {
		if(!verifyAuthorization()){
			logger.error("can't get notifications (users/show)");
			return;
		}
		try {
			final HTTPResponseResult resp = HttpUtils.openURLConnection(socialApiUrl_ + "/1/users/show.json", 
					new String[]{SocialHandler.AUTHORIZATION_SET_HEADER_NAME}, 
					new String[]{authField_}
			);
			if (resp!=null) {
				getAuthorizationHeaderValues(resp);
				final String r = resp.getContentString();
				final JSONObject json = new JSONObject (r);
				int unreadNotification=0,unreadPrivateMessages=0;
				// isNull is true for a missing key as well as a JSON null. Either way the count
				// stays 0.
				if(!json.isNull("unread_notifications"))
					unreadNotification=json.getInt("unread_notifications");
				if(!json.isNull("unread_privatemessages"))
					unreadPrivateMessages=json.getInt("unread_privatemessages");
				if(infoObserver!=null){
							infoObserver.OnNotificationReceived(unreadNotification,unreadPrivateMessages);
				}
			}else{
				logger.error("response null");
				unsetAutohrizationHeaderValues();
			}
		} catch (final Exception ex) {
			logger.error(ex);
		}
	}

	
	private static final int MAX_NUMBER_OF_USERS=100;

	
	static {
		// Each handle must match its private method's name and parameter types exactly. A mismatch
		// is only logged, and the handle stays null.
		try{
			doCheckAvailableScreenNames_=SocialHandler.class.getDeclaredMethod("doCheckAvailableScreenNames", String.class);
			doSetScreenName_=SocialHandler.class.getDeclaredMethod("doSetScreenName", String.class);
			doGetResourceWeb_ = SocialHandler.class.getDeclaredMethod("doGetResourceWeb", String.class,String.class);
			doGetNotifications_=SocialHandler.class.getDeclaredMethod("doGetNotifications");
			doLoadMyAvatar_=SocialHandler.class.getDeclaredMethod("doLoadMyAvatar");	
			doGetUsersAvatars_=SocialHandler.class.getDeclaredMethod("doGetUsersAvatars", Map.class);
			doUploadMedia_=SocialHandler.class.getDeclaredMethod("doUploadMedia", PublishDialog.class, java.io.File.class);
			doAddMessage_=SocialHandler.class.getDeclaredMethod("doAddMessage", String.class, String.class, String.class);
			doChangeMyAvatar_=SocialHandler.class.getDeclaredMethod("doChangeMyAvatar", BufferedImage.class);
			doUpdateDisplayName_=SocialHandler.class.getDeclaredMethod("doUpdateDisplayName", String.class);
			doResyncFollowing_=SocialHandler.class.getDeclaredMethod("doResyncFollowing");
		} catch (final NoSuchMethodException ex) {
			logger.error(ex);
		} catch (final SecurityException ex) {
			logger.error(ex);
		}
	}

}
