/*
 * Loads the main configuration once, as JSON fetched from Main_config_URL, and caches the web page
 * addresses and API endpoints that the getters return. The constructor calls getPage, which stores
 * the parsed body in response_ and requires a resultCode of 0, then reads the "result" object. On
 * any failure getInstance logs the error, calls shutdown with a localised message and returns
 * null. shutdown stops PhoneNumbersManager and then starts the UI shutdown.
 */
package jalletec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.UIServiceImpl;
import net.java.dalvinix.communicator.impl.gui.customcontrols.ErrorDialog;
import net.java.dalvinix.communicator.impl.gui.customcontrols.JalletecPasswordInputDialog;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jalletec.phonenumbers.PhoneNumbersManager;

public class JalletecMainConfiguration {

    /**
     * Default address of the configuration document; the only code that assigns it is the
     * constructor's main.conf branch.
     */
    private static String Main_config_URL = "https://config.voip-service.example/imsprod2/communicator/";

    private JSONObject response_;
    private String mainURL_;
    private String thanksForSharingURL_;
    private String downloadURL_;
    private String registrationURL_;
    private String forgotPwdURL_;
    private String selfCareURL_;
    private String selfCareKey_;
    private String facebookAppID_;
    private String appPictureURL_;
    private String normalizePhoneNumberURL_;
    private String countryListURL_;
    private JSONArray commAuthURL_;
    private static JalletecMainConfiguration istance_ = null;
    private static final Logger logger = Logger
            .getLogger(JalletecMainConfiguration.class.getName());

    // Main config parameters
    static final String KEY_MAIN_URL = "Main";
    static final String KEY_SHARE_THANKS_URL = "ShareThanks";
    static final String KEY_DOWNLOAD_URL = "Download";
    static final String KEY_REGISTRATION_URL = "Registration";
    static final String KEY_FORGOT_PASSWORD_URL = "ForgotPassword";
    static final String KEY_SELFCARE_URL = "SelfCare";
    static final String KEY_SELFCARE_KEY_URL = "SelfCareKey";
    static final String KEY_FACEBOOK_OBJECT = "FacebookApp";
    static final String KEY_FACEBOOK_APPID = "AppID";
    static final String KEY_FACEBOOK_PICTURE_URL = "Picture";
    static final String KEY_REGISTRATION_API_OBJECT = "RegistrationAPI";
    static final String KEY_REGISTRATION_REGISTER_URL = "Register";
    static final String KEY_REGISTRATION_CHECKPIN_URL = "CheckPin";
    static final String KEY_REGISTRATION_PINCALL_URL = "PinCall";
    static final String KEY_PHONE_NUMBER_API_OBJECT = "PhoneNumberAPI";
    static final String KEY_PHONE_NUMBER_API_NORMALIZE_URL = "Normalize";
    static final String KEY_COUNTRY_LIST_API_OBJECT = "CountryListAPI";
    static final String KEY_COUNTRY_LIST_API_REGION_LIST_URL = "RegList";
    static final String KEY_AUTHENTICATION_API_URL_ARRAY = "AuthenticationAPI";

    // local main config parameters
    public final static String FILENAME_MAIN = "main.conf";
    public final static String KEY_MAIN_LOCALCONFIG_URL = "url_main_conf";
    private static final String KEY_RESULT_STRING = "result";

    /**
     * Synchronized, so concurrent first calls build a single instance. After a failure istance_
     * stays null, so each later call retries the download and, if that fails too, calls shutdown
     * again.
     */
    public static synchronized JalletecMainConfiguration getInstance(){
        if (istance_ == null)
            try
            {
                istance_ = new JalletecMainConfiguration();
            }

            catch (Exception ex)
            {
                logger.error(ex);
                shutdown(GuiActivator.getResources().getI18NString("jalletec.main.error"));
            }
        return istance_;
    }

    private JalletecMainConfiguration() throws IOException, JSONException
    {
        String language = Locale.getDefault().getLanguage();

        String mainConfFile = JalletecAuthenticationClient.HOME_DIR_PATH
                + FILENAME_MAIN;
        boolean exists = (new File(mainConfFile)).exists();
        // reading the local override of the configuration URL is disabled
        exists = false;
        if (exists)
        {
            FileReader mainFile = new FileReader(mainConfFile);
            BufferedReader br = new BufferedReader(mainFile);

            String buffer = null;
            while ((buffer = br.readLine()) != null)
            {
                buffer = buffer.trim();
                if (!buffer.startsWith("#"))
                {
                    String[] slices = buffer.split("=", 2);
                    if (slices.length == 2)
                    {
                        if (slices[0].trim().equalsIgnoreCase(
                                KEY_MAIN_LOCALCONFIG_URL))
                        {
                            Main_config_URL = slices[1].trim();
                        }
                    }
                }
            }

            mainFile.close();
        }
        logger.info("[START] request main configuration");
        getPage(Main_config_URL);
        logger.info("[END] request main configuration");
        // Expected shape is
        // {"resultCode":0,"result":{"Webpages":{...},"AuthenticationAPI":[...]}}; getJSONObject
        // and getString throw JSONException for a missing key, which getInstance turns into a
        // shutdown.
        JSONObject jobj = response_.getJSONObject(KEY_RESULT_STRING);

        JSONObject webp = jobj.getJSONObject("Webpages");

        // If Webpages holds a block named after the language, e.g. "it", that block is used;
        // otherwise the seven page keys must sit directly in Webpages.
        if ((language != null) && (webp.has(language)))
            webp = webp.getJSONObject(language);

        mainURL_ = webp.getString(KEY_MAIN_URL);
        thanksForSharingURL_ = webp.getString(KEY_SHARE_THANKS_URL);
        downloadURL_ = webp.getString(KEY_DOWNLOAD_URL);
        registrationURL_ = webp.getString(KEY_REGISTRATION_URL);
        forgotPwdURL_ = webp.getString(KEY_FORGOT_PASSWORD_URL);
        selfCareURL_ = webp.getString(KEY_SELFCARE_URL);
        selfCareKey_ = webp.getString(KEY_SELFCARE_KEY_URL);

        // This block and the two after it are optional; a missing one leaves its fields null.
        if (jobj.has(KEY_FACEBOOK_OBJECT))
        {
            JSONObject fb = jobj.getJSONObject(KEY_FACEBOOK_OBJECT);
            facebookAppID_ = fb.getString(KEY_FACEBOOK_APPID);
            appPictureURL_ = fb.getString(KEY_FACEBOOK_PICTURE_URL);
        }

        if (jobj.has(KEY_PHONE_NUMBER_API_OBJECT))
        {
            JSONObject cl = jobj.getJSONObject(KEY_PHONE_NUMBER_API_OBJECT);
            normalizePhoneNumberURL_ = cl.getString(KEY_PHONE_NUMBER_API_NORMALIZE_URL);
        }

        if (jobj.has(KEY_COUNTRY_LIST_API_OBJECT))
        {
            JSONObject cl = jobj.getJSONObject(KEY_COUNTRY_LIST_API_OBJECT);
            countryListURL_ = cl.getString(KEY_COUNTRY_LIST_API_REGION_LIST_URL);
        }

        // AuthenticationAPI is required: if the array is missing, the call throws and construction
        // fails.
        commAuthURL_ = jobj.getJSONArray(KEY_AUTHENTICATION_API_URL_ARRAY);
    }

    private void getPage(String urlstr) throws IOException, JSONException
    {
        URL url = new URL(urlstr);
        if (url == null)
            throw new IOException("[getPage] null parameters");
        // Both http and https are accepted here.
        if (!(url.getProtocol() != null && (url.getProtocol().equalsIgnoreCase(
                "http") || url.getProtocol().equalsIgnoreCase("https"))))
            throw new IOException("[getPage] invalid protocol in url "+ urlstr);
        if (url.getHost() == null || url.getHost().length() == 0)
            throw new IOException("[getPage] invalid host in url " + urlstr);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("User-Agent", System
                .getProperty("sip-communicator.useragent"));
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        conn.connect();

        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(conn
                    .getInputStream(), "UTF-8"));

            StringBuilder result = new StringBuilder();
            String inLine;
            try
            {
                // readLine drops line breaks, so the lines are joined into one string and then
                // parsed as JSON.
                while ((inLine = in.readLine()) != null)
                    result.append(inLine);
            }
            finally
            {
                in.close();
            }

            // response_ is set before the resultCode check; a missing resultCode throws
            // JSONException and a non-zero one throws IOException.
            response_ = new JSONObject(result.toString());
            // Check response
            if (response_.getInt("resultCode") != 0)
                throw new IOException("ERROR: " + urlstr + " => code ("
                        + response_.getInt("resultCode") + ")");
        }
        else
            throw new IOException("Cannot load page '" + urlstr + "' response = " 
                    + Integer.toString(conn.getResponseCode())+ " - " + conn.getResponseMessage());
    }

    /**
     * An empty message skips logging and the error dialog, and a null one throws
     * NullPointerException. The UI shutdown runs on a new thread, so this method returns once that
     * thread has started.
     */
    public static void shutdown(String str)
    {
        if (str.length() > 0)
        {
            logger.error("SHUTDOWN BECAUSE: " + str);
            ErrorDialog errorD = new ErrorDialog(null, "Error", str);
            errorD.showDialog();
        }

        // finish smoothly
        PhoneNumbersManager.shutdown("");

        Thread shut = new Thread()
        {
            public void run()
            {
                UIServiceImpl ui = ((UIServiceImpl)JalletecAccRegWizzActivator.getUIService());
                ui.beginShutdown();
            }
        };
        shut.start();
    }

    public static String changePasswordDialog(boolean prevSuccess)
    {
        return JalletecPasswordInputDialog.showInput(prevSuccess);
    }

    /**
     * The whole parsed reply, including resultCode; the other getters return values taken from its
     * "result" object, or null for optional blocks that were absent.
     */
    public JSONObject getResponse()
    {
        return response_;
    }

    public String getRegistrationURL()
    {
        return registrationURL_;
    }

    public JSONArray getCommAuthURLs()
    {
        return commAuthURL_;
    }

    public String getForgotURL()
    {
        return forgotPwdURL_;
    }

    public String getSelfCareURL()
    {
        return selfCareURL_;
    }

    public String getSelfCareKey()
    {
        return selfCareKey_;
    }

    public String getAppPictureURL()
    {
        return appPictureURL_;
    }

    public String getFacebookAppID()
    {
        return facebookAppID_;
    }

    public String getMainURL()
    {
        return mainURL_;
    }

    public String getThanksForSharingURL()
    {
        return thanksForSharingURL_;
    }

    public String getCountryListURL()
    {
        return countryListURL_;
    }

    public String getDownloadURL()
    {
        return downloadURL_;
    }

    public String getNormalizePhoneNumberUrl()
    {
        return normalizePhoneNumberURL_;
    }

}
