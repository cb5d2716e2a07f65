/*
 * Logs the user in to a remote account-configuration service and keeps the returned SIP,
 * addressbook, codec, messaging and social settings in one shared instance. getInstance(username,
 * pwd) builds a fresh object, runs authenticate, and throws with a formatted message when the
 * numeric result is not 0; the no-argument getInstance then hands back that same object.
 * authenticate asks each configured auth URL in turn through getPage until one answers, parses the
 * JSON reply and fills the fields that the getters expose. The country code, MSISDN, name, surname
 * and email are static, so the static helpers and every instance share them. The phone-number and
 * display-name helpers chain removeProxy, the country code and a number-mapping manager to turn
 * SIP addresses into plain numbers or names.
 */
package jalletec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.PhoneNumberI18nService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jalletec.phonenumbers.PhoneNumbersManager;

/**
 * Fields filled by authenticate stay null until a reply carrying them has been parsed.
 */
public class JalletecAuthenticationClient {
    
    /** Local file used to do the initial user authentication.*/
    private static String localCommAuthFile_ = "";

    /** property group for neomedia encodings. */
    public String propertyGroup = "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration";
    
    /** Jalletec username */
    private String tiscaliusername_;

    /** Jalletec password */
    private String tiscalipwd_;
    
    /** SIP username */
    private String sipusername_;
    
    /** SIP password */
    private String sipwd_;
    
    /** SIP username used for the digest authentication */
    private String sipdigestuid_;

    /** Addressbook server URL */
    private String absurl_;
    
    /** SIP server address */
    private String sipaddress_;
    
    /** SIP server port */
    private String sipport_;
    
    /** SIP server register expire time */
    private String sipregexpire_;
    
    /** XCAP server URL */
    private String xcapurl_;
    
    /** Devoteam Licence Server URL */
    private String devoteamLicenseURL_;

    /** Devoteam SelfCare URL */
    private String devoteamPresenceServer_;

    /** Codec list */
    private JSONArray audioCodecs_;
    /**
     * Set only when the reply's videoCodecs entry is not null; otherwise it keeps its previous
     * value, which is null on a new instance.
     */
    private JSONArray videoCodecs_;

    /**
     * While this is null, isBarredNumber reports every number as allowed.
     */
    private JSONArray barredNumbers_;
    
    /** Barred calls ecare url */
    private String ecareurl_;
    
    /** Default country code */
    private static String defaultCountryCode_ = "0039"; //default italian
    
    /** Owner msisdn */
    private static String msisdn_;
    
    /**
     * Static; cleared on each parse, and while it is null getDisplayName falls back to a localized
     * resource string.
     */
    private static String name_;
    
    /**
     * Read only together with Name, so it is set exactly when name_ is; a reply with Name but no
     * Surname makes authenticate return 19.
     */
    private static String surname_;
    
    /**
     * Static; cleared on each parse and set again only when the reply's email entry is not null.
     */
    private static String email_ = null;
    
    /**
     * Supplies the domain part of getPrivateUsername and getPublicUsername, and is the first
     * suffix removeProxy tries to strip.
     */
    private String sipUserDomain_;    
    
    /**
     * Exposed as the resource list name by getResourceListName.
     */
    private String sipPresenceRLS_;
    
    /**
     * Returned by getAppsServerUrl, getPostcardURL and getErrorReportingURL alike.
     */
    private String appsServerURL_;
    
    /**
     * Set only when PhoneCreditURL is present and not null in the reply.
     */
    private String phoneCreditURL_;

    /**
     * These three are read from the API, Upload and Web keys of the reply's SocialNetwork object,
     * each one optional.
     */
    private String socialAPIURL_;
    private String uploadSocialMediaUrl_;
    private String webSocialUrl_;
    /**
     * Raw JSON array; getSipSecondaryPublicUsernames returns its first entry whose text is not
     * "null".
     */
    private JSONArray sipSecondaryPublicUsername_;
    /**
     * Set only when DTMFMode is present and not null; otherwise the previous value stays.
     */
    private String dtmfMode_;
    /**
     * Replaced by AbsDelay seconds times 1000 when present, e.g. AbsDelay 300 gives 300000 ms.
     */
    private int addressbookRefresh_ = 2 * 60 * 1000; // default = 2 minutes
    
    /** The instance variable where we store the singleton */
    private static JalletecAuthenticationClient instance_ = null;
    
    /** The error code we got at the first login attempt */
    private int resultCode_ = -1;
    
    /** The JSON field's key name for the result code */
    private static final String KEY_RESULTCODE_STRING = "resultCode";
    
    
    /** logger */
    private final static Logger logger = Logger.getLogger(JalletecAuthenticationClient.class);
    
    /**
     * Joins the two home-directory system properties, each followed by the platform separator, so
     * the value ends in a separator and a file name can be appended directly.
     */
    public static String HOME_DIR_PATH = System.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION") + System.getProperty("file.separator") + 
    System.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_NAME") + System.getProperty("file.separator");

    /**
     * Becomes true when the reply has FSAPI and is then ANDed with the presence of each of the
     * four URLs, so it stays true only if all four are not null.
     */
    private boolean msgPlusEnabled = false;
    /**
     * Each of these four URLs is assigned only while msgPlusEnabled is still true, so after the
     * first missing key the later ones are not read.
     */
    private String msgPlus_GetTokenUrl;
    private String msgPlus_CheckTokenUrl;
    private String msgPlus_GetFileUrl;
    private String msgPlus_PutFileUrl;
    
    /** Static constants with the JSON field's keys */
    private static final String KEY_RESULT_STRING      = "result";             //String
    /**
     * The first six keys are read with getString, so a reply missing any of them makes
     * authenticate return 19; DTMFMode is read only when not null.
     */
    private static final String KEY_SIP_PROXY_SERVER   = "SipProxyServer";     //String
    private static final String KEY_SIP_PROXY_PORT     = "SipProxyPort";       //String
    private static final String KEY_SIP_REG_EXP_TIME   = "SipRegExpireTime";   //String
    private static final String KEY_SIP_PUBLIC_USERNAME= "SipPublicUsername";  //String
    private static final String KEY_SIP_PRIVATE_USERNAME="SipPrivateUsername"; //String
    private static final String KEY_SIP_PRIVATE_PASSWORD="SipPrivatePassword"; //String
    private static final String KEY_DTMFMODE =           "DTMFMode"; //String
    
    /**
     * Resource key getDisplayName looks up when no name was received.
     */
    private static final String RESOURCE_STRING_ACCOUNT_ME = "service.gui.ACCOUNT_ME";

    /**
     * Takes the error name then the numeric code, e.g. 401 formats as "User Autentication:
     * AuthenticationFailure (401)".
     */
    public static final String STRING_EXCEPTION_COMMAUTH = "User Autentication: %1$s (%2$d)";
    
    public static final int CODE_COMMAUTH_OK = 0;
    public static final int CODE_COMMAUTH_ERR = 1;

    /**
     * Appended to HOME_DIR_PATH to build the local auth file path.
     */
    public static final String FILENAME_COMMAUTH = "localcommauth.txt";
    
    /**
     * Requests a page over http(s), and loads it to a string.
     * 
     * @param urlstr the URL to fetch the contents from
     * @return the contents of the page as a string
     * 
     * @throws IOException in case of error
     * @throws JSONException in case of error
     */
    private String getPage(String urlstr) throws IOException,JSONException
    {
        // An unparsable string fails here with MalformedURLException, a subclass of IOException,
        // so authenticate treats it like any other failed URL and moves on.
        URL url = new URL(urlstr);
        HttpURLConnection conn;
        
        //check url
        if (url == null)
            throw new IOException("[getPage] null parameters");
        
        if (url.getProtocol() == null || (!url.getProtocol().equalsIgnoreCase("http") && !url.getProtocol().equalsIgnoreCase("https")))
            throw new IOException("[getPage] invalid protocol in url " + urlstr);
       
        if (url.getHost() == null || url.getHost().length() == 0)
            throw new IOException("[getPage] invalid host in url " + urlstr);

        // open http(s) connection
        conn = (HttpURLConnection) url.openConnection();
        // Up to 20 s to connect and 10 s of silence while reading; either timeout surfaces as an
        // IOException.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(10000);        
        
        // we use the system parameter useragent
        conn.setRequestProperty("User-Agent", System.getProperty("sip-communicator.useragent"));
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // The response code is read after connecting, and any status other than 200 raises an
        // IOException naming host, path, code and message.
        conn.connect();
        
        // check result (200 ok)
        if (conn.getResponseCode() != 200)
            throw new IOException("Cannot load page '"+url.getHost()+url.getPath()+"' response = "+Integer.toString(conn.getResponseCode()) + " - " + conn.getResponseMessage());

        // read and store page into the string
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        // Lines are appended without separators, so line breaks in the body are dropped, which a
        // JSON body tolerates; the reader uses the platform default charset because none is given.
        String inLine;
        StringBuilder result = new StringBuilder(); 
        try {
            while((inLine = in.readLine()) != null) 
                    result.append(inLine);
        } finally {
            // The finally block closes the reader and disconnects even when reading throws.
            in.close();
            conn.disconnect();
        }
        
        String resultString = result.toString();
        return resultString;        
    }
    
    /** Get the single instance (if already initialized, otherwise null) */
    public static synchronized JalletecAuthenticationClient getInstance()
    {
            // Returns null until getInstance(username, pwd) has run at least once.
            return instance_;
    }
    
    /** Create and write the singleton - throws OperationFailedException in case of authentication errors */
    public static synchronized JalletecAuthenticationClient getInstance(String username, String pwd) throws OperationFailedException
    {
        // with a username we create a new instance and authenticate it
        if (username != null && username.length() > 0)
        {
            // instance_ is replaced before authenticating, so after a failed attempt getInstance()
            // returns this new object with resultCode_ holding the error code.
            instance_ = new JalletecAuthenticationClient(username, pwd);
            // The stored code is one of 0, 2, 19 or 401 from authenticate.
            instance_.resultCode_ = instance_.authenticate();
            if (instance_.resultCode_ != 0)
                    throw new OperationFailedException(getAuthenticationErrorString(instance_.resultCode_), instance_.resultCode_);
            
            // Reached only after a result of 0.
            SocialHandler.create();
            
            return instance_;
        }

        // without a username we return the current instance
        return getInstance();
    }
    
    /** Just a simple utility to provide string descriptions of the errors codes */
    private static String getAuthenticationErrorString(int errorCode)
    {
            String errorString;
            
            // Cases match the codes authenticate documents; any other value, such as 500, becomes
            // "UnknownFailure".
            switch (errorCode)
            {
                case 401:
                    errorString = "AuthenticationFailure";
                    break;
                case 2:
                    errorString = "NetworkFailure";
                    break;
                case 18:
                    errorString = "ReadingFailure";
                    break;
                case 19:
                    errorString = "ParsingFailure";
                    break;                    
                default:
                    errorString = "UnknownFailure";
                    break;
            }
            
            return String.format(STRING_EXCEPTION_COMMAUTH, errorString, errorCode);
    }

    /** Constructor */
    private JalletecAuthenticationClient(String username, String pwd)
    {
        // The credentials are kept as given and reused by refreshAuthentication, getToken and the
        // ABS getters.
        tiscaliusername_ = username;
        tiscalipwd_ = pwd;
    }

    /**
     * Runs authenticate again on this instance with the stored credentials, overwriting the parsed
     * fields; it locks the instance, not the class lock that getInstance uses.
     */
    public synchronized int refreshAuthentication() {
        return authenticate();
    }    
    
    
    /** Do authenticate - returns error codes: 0 = OK, 2 = network error, 18 = reading error, 19 = parsing error, 401 = auth error*/
    private int authenticate()
    {
        // Only JSONException is caught at this level; IOExceptions are handled per URL inside the
        // loop.
        try 
        {
            JalletecMainConfiguration conf = JalletecMainConfiguration.getInstance();

            logger.info("[START] comm auth: " + tiscaliusername_);
            String confContentString = "";
            
            // User authentication
            localCommAuthFile_ = String.format("%1$s%2$s",HOME_DIR_PATH, FILENAME_COMMAUTH);
            File file = new File(localCommAuthFile_);

            if(file.exists()) {
            }

            boolean useLocalCommauth = false;
            
            if(!useLocalCommauth) {
                // URLs are tried in list order, so earlier entries take priority.
                JSONArray urls = conf.getCommAuthURLs();
                
                int i = 0;
                // i is declared outside the loop so its final value shows how the loop ended; with
                // three URLs where the first fails and the second answers, the loop breaks at i =
                // 1.
                for(i=0;i<urls.length();i++)
                {
                    String commAuthUrl = urls.getString(i);
                
                    try {
                        String commAuthPageURL = String.format("%1$s?%2$s=%3$s&password=%4$s", commAuthUrl, isValidEmail(tiscaliusername_) ? "email" : "msisdn", isValidEmail(tiscaliusername_) ? URLEncoder.encode(tiscaliusername_,"UTF-8") : URLEncoder.encode(tiscaliusername_,"UTF-8"), URLEncoder.encode(tiscalipwd_,"UTF-8"));
                        confContentString = getPage(commAuthPageURL);
                    } catch(IOException ioe) {
                        // Any IOException, whether a bad URL, a timeout or a non-200 status, moves
                        // on to the next URL.
                        continue;
                    }
                    
                    // here everything went smoothly
                    break;
                }

                // True only when every URL threw, and also for an empty list, giving 2 without any
                // request.
                if(i==urls.length())
                {
                    // none of the URLs answered
                    return 2;
                }

            }else{  // read from local file
                try{ 
                    FileReader jsonFile = new FileReader(localCommAuthFile_);
                    BufferedReader br = new BufferedReader(jsonFile);
                
                    String buffer;
                    while( (buffer = br.readLine()) != null)
                        confContentString += buffer;
                    jsonFile.close();
                }catch(IOException ioe) {
                    return 18;
                }
            }
            
            // A body that is not a JSON object throws JSONException here and authenticate returns
            // 19.
            JSONObject jResponse = new JSONObject(confContentString);
            // A missing or non-numeric resultCode also ends in 19.
            Integer resultCode = jResponse.getInt(KEY_RESULTCODE_STRING);
            
            // Any nonzero server result is mapped to 401 whatever its value, and the raw reply is
            // logged.
            if(resultCode != 0)
            {
                logger.info(confContentString);
                return 401;
            }

            // all ok here
            JSONObject jObj = jResponse.getJSONObject(KEY_RESULT_STRING);
            // These six are mandatory; if one is missing, authenticate returns 19 while the fields
            // already assigned in this call keep their new values.
            sipaddress_ = jObj.getString(KEY_SIP_PROXY_SERVER);
            sipport_ = jObj.getString(KEY_SIP_PROXY_PORT);
            sipregexpire_ = jObj.getString(KEY_SIP_REG_EXP_TIME);
            sipusername_ = jObj.getString(KEY_SIP_PUBLIC_USERNAME);
            sipdigestuid_ = jObj.getString(KEY_SIP_PRIVATE_USERNAME);
            sipwd_ =jObj.getString(KEY_SIP_PRIVATE_PASSWORD);
            // isNull is true both for a missing key and for JSON null, so optional entries that
            // are absent leave the previous value in place.
            if (!jObj.isNull(KEY_DTMFMODE)) //Handle dtmf mode
                dtmfMode_ = jObj.getString(KEY_DTMFMODE);
            if (!jObj.isNull("SipUserDomain"))
                sipUserDomain_ = jObj.getString("SipUserDomain");
            if(!jObj.isNull("SipSecondaryPublicUsername")){
                sipSecondaryPublicUsername_ = jObj.getJSONArray("SipSecondaryPublicUsername");
            }
            
            // XCAPServerURL is mandatory; in the codec checks that follow, voiceCodecs is read
            // after audioCodecs, so it wins when both are present, and when neither is present the
            // old list stays.
            xcapurl_ = jObj.getString("XCAPServerURL");

            /* check for audioCodecs parameter */
            if (jObj.has("audioCodecs"))
                audioCodecs_ = jObj.getJSONArray("audioCodecs");
            /* ... or voiceCodecs */
            if (jObj.has("voiceCodecs"))
                audioCodecs_ = jObj.getJSONArray("voiceCodecs");

            // Mandatory; if the reply renders it as the text "null", it is replaced by the "0039"
            // default.
            defaultCountryCode_ =jObj.getString("DefaultCountryCode");
            // fix null default country code (just in case)
            if (defaultCountryCode_.equals("null"))
                defaultCountryCode_ = "0039";
            
            // ECareURL and AddressbookServerURL are both mandatory.
            ecareurl_ =jObj.getString("ECareURL");
            absurl_ = jObj.getString("AddressbookServerURL");
            
            if (!jObj.isNull("SipPresenceRLS"))
                sipPresenceRLS_ =jObj.getString("SipPresenceRLS");
            if (!jObj.isNull("AppsServerURL"))
                appsServerURL_ =jObj.getString("AppsServerURL");
            if (!jObj.isNull("PhoneCreditURL"))
                phoneCreditURL_ =jObj.getString("PhoneCreditURL");
            
            if (!jObj.isNull("videoCodecs"))
                videoCodecs_ =jObj.getJSONArray("videoCodecs");

            // The identity fields are cleared before reading, so a refresh whose reply lacks them
            // yields null rather than the previous values, unlike the other optional fields.
            name_ = surname_ = msisdn_ = email_ = null;
           
            // Surname is read with getString once Name is present, so it is required in that case.
            if (!jObj.isNull("Name")) 
            {
                name_ = jObj.getString("Name");
                surname_ = jObj.getString("Surname");
            } 

            if (!jObj.isNull("MSISDN"))
                msisdn_ = jObj.getString("MSISDN");
            
            if (!jObj.isNull("email"))
                email_ = jObj.getString("email");

            // Seconds are converted to milliseconds in int arithmetic, so values above 2147483
            // overflow.
            if (!jObj.isNull("AbsDelay")) 
                addressbookRefresh_ = jObj.getInt("AbsDelay") * 1000; // millisec
                
            // FSAPI
            if (jObj.has("FSAPI"))
            {
                // has is also true for a JSON null value, and getJSONObject then throws, so
                // authenticate returns 19.
                JSONObject tmpObj = jObj.getJSONObject("FSAPI");
                
                msgPlusEnabled = true;

                if ((msgPlusEnabled &=  !tmpObj.isNull("GetToken")))
                    msgPlus_GetTokenUrl =  tmpObj.getString("GetToken");
                
                if ((msgPlusEnabled &=  !tmpObj.isNull("CheckToken")))
                    msgPlus_CheckTokenUrl =  tmpObj.getString("CheckToken");
                
                if ((msgPlusEnabled &=  !tmpObj.isNull("GetFile"))) {
                    msgPlus_GetFileUrl =  tmpObj.getString("GetFile");
                // Rewrites the path segment "/ABSGetFile" to "/ABSGetfile", e.g.
                // ".../ABSGetFile?id=1" becomes ".../ABSGetfile?id=1"; a URL without that segment
                // is unchanged.
                msgPlus_GetFileUrl = msgPlus_GetFileUrl.replace("/ABSGetFile",
                    "/ABSGetfile");
                }
                
                if ((msgPlusEnabled &=  !tmpObj.isNull("PutFile"))) {
                    // Same rewrite for the put URL: "/ABSPutFile" becomes "/ABSPutfile" when
                    // present.
                    msgPlus_PutFileUrl = tmpObj.getString("PutFile");
                    msgPlus_PutFileUrl = msgPlus_PutFileUrl.replace("/ABSPutFile",
                        "/ABSPutfile");
                }
            }
            
            // Each of the three sub-keys is optional; absent ones keep their previous value.
            if (!jObj.isNull("SocialNetwork"))
            {
                JSONObject tmpObj = jObj.getJSONObject("SocialNetwork");
                
                    if(!tmpObj.isNull("API"))
                        socialAPIURL_ = tmpObj.getString("API");
                    if(!tmpObj.isNull("Upload"))
                        uploadSocialMediaUrl_ = tmpObj.getString("Upload");
                    if(!tmpObj.isNull("Web"))
                        webSocialUrl_ = tmpObj.getString("Web");
            } 

            logger.info("[END] comm auth");
            
            // Fields come from the reply just parsed, and optional fields it lacks keep their
            // values from any earlier call.
            return 0; // authentication OK

        } 
        catch (JSONException jsone) { return 19;}

    }
    
    public String getEcareUrl()
    {
        return ecareurl_;
    }
    
    /** Get the MSISDN - if present */
    public String getMSISDN()
    {
        return msisdn_;
    }
    
    /**
     * Returns the first entry whose text is not "null", or null when the array is missing, empty,
     * all "null", or unreadable.
     */
    public String getSipSecondaryPublicUsernames()
    {
        if(sipSecondaryPublicUsername_ == null || sipSecondaryPublicUsername_.length() == 0)
            return null;
        else
        {
            String [] puns = new String[sipSecondaryPublicUsername_.length()];
            try {
                for (int i = 0; i < sipSecondaryPublicUsername_.length(); i++)
                {  
                   if(!sipSecondaryPublicUsername_.getString(i).equals("null"))
                       return sipSecondaryPublicUsername_.getString(i);
                }        
            }catch(JSONException ex){}
        }
        return null;
    }
    
    /** Get the sip address */
    public String getSIPAddress()
    {
        return sipaddress_;
    }

    /** Get the XCAP server url */
    public String getXCAPurl()
    {
        return xcapurl_;
    }
    
    /** Get the Addressbook server url */
    public String getABSurl()
    {
        return absurl_;
    }

    
    /** Return the ABS password */
    public String getABSPassword()
    {
        return tiscalipwd_;
    }
    
    /** Return the ABS username */
    public String getABSUserID()
    {
        return tiscaliusername_;
    }
    
    /** Return the Jalletec username (a.k.a. ABS user id) */
    public String getUserID()
    {
        return tiscaliusername_;
    }

    /** Return the SIP password */
    public String getSIPPassword()
    {
        return sipwd_;
    }
    
    /** Return the Jalletec email */
    public String getEmail()
    {
        return email_;
    }
    
    /** Return the SIP username */
    public String getSIPuserID()
    {
        return sipusername_;
    }

    /** Returns the username used for authentication */
    public String getDIGESTuid()
    {
        return sipdigestuid_;
    }

    public String getSipUserDomain() {
        return sipUserDomain_;
    }

    /** Returns the private username (userid@domain) */
    public String getPrivateUsername()
    {
        return getDIGESTuid()+"@"+getSipUserDomain();
    }

    /** Returns the public sip username (userid@domain) */
    public String getPublicUsername()
    {
        return getSIPuserID()+"@"+getSipUserDomain();
    }

    /** Get the sip port */
    public String getSIPServerPort()
    {
        return sipport_;
    }

    /** Get the sip registration expire time */
    public String getSIPRegExpireTime()
    {
        return sipregexpire_;
    }
    
    /** Get the Devoteam license server URL */
    public String getDevoteamLicenseURL()
    {
        return devoteamLicenseURL_;
    }

    /** Get the Devoteam Presence server URL */
    public String getDevoteamPresenceServer()
    {
        return devoteamPresenceServer_;
    }

    /* Get the Devoteam SelfCare URL */
    public String getSelfCareURL() {
        return devoteamPresenceServer_;
    }

    
    /** get the default country code */
    public static String getCountryCode()
    {
        // "0039" until a successful authenticate sets the value from the reply.
        return defaultCountryCode_;
    }
    
    /** Return if msgPlus is enabled (all 4 url parametes are present) */
    public boolean isMsgPlusEnabled() {
        return msgPlusEnabled;
    }

    public String getMsgPlus_CheckTokenUrl() {
        return msgPlus_CheckTokenUrl;
    }

    public String getMsgPlus_GetFileUrl() {
        return msgPlus_GetFileUrl;
    }

    public String getMsgPlus_GetTokenUrl() {
        return msgPlus_GetTokenUrl;
    }

    public String getMsgPlus_PutFileUrl() {
        return msgPlus_PutFileUrl;
    }
    
    public String removeProxy(String address)
    {
        /* Remove the proxy address: if no proxy present, return the url as it is */
        int indexAt = address.indexOf("@" + sipUserDomain_);
        if(indexAt == -1) 
            indexAt = address.indexOf("@" + sipaddress_);
        // A match at index 0, such as an address that starts with "@dom.it", leaves the address
        // uncut.
        if (indexAt > 0)
        {
            address = address.substring(0, indexAt);
        }

        return address.replaceAll("sip:", "").replaceAll("tel:","");
    }


    /**
     * Returns the list of available audio codecs.
     * @return the list of available audio codecs
     */
    public ArrayList<String> getAudioCodecList()
    {
        // Returns an empty list when no codecs were received; entries that cannot be read are
        // logged and skipped.
        ArrayList<String> list = new ArrayList<String>();
        if (audioCodecs_ != null)
        {
            for (int i = 0; i < audioCodecs_.length(); i++)
            {
                try {
                    list.add(propertyGroup + "." + audioCodecs_.get(i).toString());
                } catch (JSONException ex) {
                    logger.error(ex);
                }
            }
        }
        return list;
    }
    
    /**
     * Returns the list of available video codecs.
     * @return the list of available video codecs
     */
    public ArrayList<String> getVideoCodecList()
    {
        // Works like getAudioCodecList, over the video codec array.
        ArrayList<String> list = new ArrayList<String>();
        if (videoCodecs_ != null)
        {
            for (int i = 0; i < videoCodecs_.length(); i++)
            {
                try {
                    list.add(propertyGroup + "." + videoCodecs_.get(i).toString());
                } catch (JSONException ex) {
                    logger.error(ex);
                }
            }
        }
        return list;
    }
    
    /**
     * Static; joins name and surname with a space and trims, so name "A" with an empty surname
     * gives "A".
     */
    public static String getDisplayName() 
    {
        // just to protect against nulls
        if (name_ == null)
            return GuiActivator.getResources().getI18NString(RESOURCE_STRING_ACCOUNT_ME);
        else
            return (name_ + " " + surname_).trim();
    }
    
    
    /**
     * Removes the * and ? wildcards from each entry and uses the rest as a prefix: entry "899*"
     * becomes "899" and bars "899123"; an entry made only of wildcards becomes "", which matches
     * every number.
     */
    public boolean isBarredNumber(String number)
    {
        if (barredNumbers_ == null)
            return false;
        
        for (int i = 0; i < barredNumbers_.length(); i++)
        {    
            try {
                String barred = (String)barredNumbers_.get(i).toString().replaceAll("\\*", "").replaceAll("\\?", "");
                if (number.startsWith(barred))
                    return true;
                
            } catch (JSONException ex) {
                logger.error(ex);
            }
        }

        return false;
    }

    public String getResourceListName() {
        return sipPresenceRLS_;
    }
    
    public String getPhoneCreditUrl() {
        return phoneCreditURL_;
    }
    
    public String getAppsServerUrl() {
        return appsServerURL_;
    }
    
    public long getAddressbookRefresh () {
        return addressbookRefresh_;
    }
    
    /**
     * Keeps digits and "+", turns a leading "011" into "+" only for country code "001", turns a
     * leading "+" into "00", returns strings shorter than 3 unchanged, and otherwise prefixes the
     * country code unless the number already starts with "00"; with "0039", "+39 333 123" gives
     * "0039333123" and "333 1234" gives "00393331234".
     */
    private String basicNormalizePhoneNumber(String phoneNumber) {
        String countryCode = getCountryCode();
        String numstring;
        numstring = phoneNumber.replaceAll("[^\\d\\+]+", "");
        if (countryCode.equals("001"))
            numstring = numstring.replaceAll("^011","+");

        numstring = numstring.replaceAll("^\\+", "00");
        if (numstring.length() < 3)
            return numstring;

        if (numstring.startsWith("00") == false)
            numstring = countryCode + numstring;
        
        return numstring;
    }

    /**
     * A null input returns null; the proxy part is removed first, then the phone-number service
     * normalizes it, or basicNormalizePhoneNumber when that service is unavailable.
     */
    public String normalizePhoneNumber(String phoneNumber)
    {
        if (phoneNumber == null)
            return null;
        phoneNumber = removeProxy(phoneNumber);
        String numstring;
        PhoneNumberI18nService phoneNumberI18nService = GuiActivator.getPhoneNumberService();
        if (phoneNumberI18nService == null) 
            numstring = basicNormalizePhoneNumber(phoneNumber);
        else
            numstring = phoneNumberI18nService.normalize(phoneNumber);
        
        return numstring;    
    }
    
    public String cleanDisplayName(String number) {    
        number = removeProxy(number);
        number = getOriginal(number);
        if(number.lastIndexOf("@") > 0)
            return number;
        
        int lastUnderscore;
        if( (lastUnderscore = number.lastIndexOf("_")) > 0)
            number = number.substring(0, lastUnderscore)+"@"+number.substring(lastUnderscore + 1);
        
        return number;
    }
    
    /**
     * Only values without "@" get a leading "00" turned into "+", e.g. "0039333" becomes "+39333".
     */
    public String cleanDisplayNamePlus(String number) { 
        number = cleanDisplayName(number);
        if (number.lastIndexOf("@") < 0)
            number = number.replaceAll("^00", "+");
        
        return number; 
    }
    
    // helpers methods
    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[a-zA-Z0-9\\!\\#\\$\\%\\&\\'\\*\\+\\-\\/\\=\\?\\^\\_\\`\\{\\|\\}\\~]+(\\.[a-zA-Z0-9\\!\\#\\$\\%\\&\\'\\*\\+\\-\\/\\=\\?\\^\\_\\`\\{\\|\\}\\~]+)*@[a-zA-Z\\d\\-]+(\\.[a-zA-Z\\d\\-]+)*(\\.[a-zA-Z]{2,})$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Requires a full match: dot-separated groups of letters, digits and allowed symbols, then
     * "@", domain labels, and a final label of at least two letters.
     */
    public static boolean isValidEmail(String email) {
        Matcher m = EMAIL_PATTERN.matcher(email);
        return m.matches();
    }
    
    static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile(
    "^[0-9\\.\\s\\+\\-]+$",
    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    
    /**
     * Accepts one or more digits, dots, whitespace, "+" or "-" and nothing else, so "+39
     * 333-12.34" passes and "abc" fails; length and digit count are not checked.
     */
    public static boolean canBeAValidNumber(String phoneNumber)
    {
        Matcher m = PHONE_NUMBER_PATTERN.matcher(phoneNumber);
        return m.matches();
    }
    
    /**
     * The first column is a regex, applied in order; "&" comes first so the "&" added by later
     * rows is not escaped again: "a/b" gives "a&_slb", whereas with "&" last it would give
     * "a&_amp_slb".
     */
    private static final String[][] ESCAPE_SEQUENCES=
        {
            //order is important
            {"&", "&_amp"},
            {"/", "&_sl"},
            {"\\\\", "&_bs"},
            {":", "&_co"},
            {"\\*", "&_as"},
            {"\\?", "&_qm"},
            {"\"", "&_pa"},
            {"<", "&_lt"},
            {">", "&_gt"},
            {"\\|", "&_pp"}
        };
 
    private static final String DIRECTORY_AVATAR_CACHE = "avatarcache";
    /**
     * Runs every ESCAPE_SEQUENCES row over the whole string with replaceAll, in array order.
     */
    private String escapeSpecialCharacters(String id)
    {
        String resultId = id;
        for(int j=0;j<ESCAPE_SEQUENCES.length;j++)
            resultId = resultId.replaceAll(ESCAPE_SEQUENCES[j][0], ESCAPE_SEQUENCES[j][1]);
        return resultId;
    }    

    /**
     * Builds "avatarcache", a separator and the escaped user ID, e.g. user "a:b" gives
     * "avatarcache/a&_cob" where the separator is "/".
     */
    public String getAvatarUserDir()
    {
        return DIRECTORY_AVATAR_CACHE + File.separator + escapeSpecialCharacters(getUserID());
    }    
    
    public String getListOrder() {
        String order = "";
        return order;
    }
    
    /**
     * Looks up the credentials storage service through the activator's bundle context on each call
     * and delegates to it; deCryptString does the same for decryption.
     */
    public String cryptString(String str) {
        CredentialsStorageService credentialsStorage =
        (CredentialsStorageService) ServiceUtils.getService(
            JalletecAccRegWizzActivator.bundleContext,
            CredentialsStorageService.class);
        return credentialsStorage.cryptString(str);
    }

    public String deCryptString(String str) {
        CredentialsStorageService credentialsStorage =
        (CredentialsStorageService) ServiceUtils.getService(
            JalletecAccRegWizzActivator.bundleContext,
            CredentialsStorageService.class);
        return credentialsStorage.deCryptString(str);
    }

    /**
     * Stays "0" until getToken succeeds; getUploadSize parses it and throws NumberFormatException
     * if the server sent a non-numeric size.
     */
    String uploadSize = "0";

    public int getUploadSize() {
        return Integer.valueOf(uploadSize).intValue();
    }

    /**
     * Sends the stored credentials URL-encoded; when the reply's result is "0" it stores size and
     * returns token, otherwise it logs the reply and returns null, and IO or JSON errors are
     * logged with the same null result.
     */
    public String getToken() {
        try {
            String response = getPage("https://conf.example/apps/msgplus/GetToken.php?email=" + URLEncoder.encode(tiscaliusername_, "UTF-8") + "&password=" + URLEncoder.encode(tiscalipwd_, "UTF-8"));
            JSONObject json = new JSONObject(response);
            String result = json.getString("result");
            if (result.equals("0")) {
                uploadSize = json.getString("size");
                return json.getString("token");
            }
            else
                logger.error(response);
        } catch (IOException ex) {
            logger.error(ex);
        } catch (JSONException ex) {
            logger.error(ex);
        }
        return null;
    }    
        public String getPostcardURL(){
        return appsServerURL_;
    }
    
    public String getErrorReportingURL(){
        return appsServerURL_;
    }

    public String getSocialAPIUrl()
    {
        return socialAPIURL_;
    }

    public String getUploadSocialMediaUrl()
    {
        return uploadSocialMediaUrl_;
    }

    public String getWebSocialUrl()
    {
        return webSocialUrl_;
    }
    
    /**
     * Uses the mapping from PhoneNumbersManager only when it is not null and not empty; otherwise
     * the number passes through unchanged.
     */
    private String getOriginal(String number) {   
        String impu = PhoneNumbersManager.getInstance().getOriginal(number);   
        if(impu != null && impu.length() > 0) {
            number = impu;
        }   
        return number;
    }
}
