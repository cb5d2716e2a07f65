package jalletec;

import it.dravatia.mammooth.ActiveObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.WiphoneVCard;
import net.java.dalvinix.communicator.impl.protocol.sip.OperationSetPresenceSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.service.protocol.OperationSetPresence;
import net.java.dalvinix.communicator.util.Base64;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * La classe CABS gestisce il protocollo di comunicazione HTTP con il server
 * CABS che amministra la rubrica remota dell'abbonato
 * Sfrutta i metodi ereditati dalla classe base ActiveObject per la gestione
 * del multithread
 */
/*
 * CABS extends ActiveObject to support multithread mechanisms
 */
public class CABS extends ActiveObject
{
	public static final int CODE_ADDALL_ERROR = 501;
	public static final int CODE_DELETE_ERROR = 502;
	public static final int CODE_MODIFY_ERROR = 503;
	public static final int CODE_PUTAVATAR_ERROR = 504;
	public static final int CODE_RESETALL_ERROR = 505;
	public static final int CODE_WAITADDALL_INTERRRUPTION = 506;
	public static final int CODE_WAITCLOSE_INTERRRUPTION = 507;
	public static final int CODE_WAITGETCREDIT_INTERRRUPTION = 508;
	public static final int CODE_WAITPUTAVATAR_INTERRRUPTION = 509;
	public static final int CODE_GETCREDIT_ERROR = 510;
	public static final int CODE_WAITSENDMAIL_INTERRRUPTION = 511;
	public static final int CODE_SENDMAIL_ERROR = 512;
	public static final int CODE_EXECUTION_ERROR = 513;

	public static final int CODE_RESULT_OK = 0;
	public static final int CODE_RESULT_ERR = 1;

	private static final String KEY_ADDRESSBOOKOFFICIALVERSION_STRING = "addressBookOfficialVersion";
	private static final String KEY_ADDRESSBOOKVERSION_STRING = "addressBookVersion";

	/**
	 * This is static, so it survives across getInstance calls. getInstance overwrites it, and a
	 * reset or a newer server version changes it.
	 */
	private static int mAddressBookVersion = 0;

	private final static boolean BOOL_WRITE_LOG = false;
	private static final String KEY_CUSTOMMESSAGE = "customMessage";
	private static final String KEY_RECIPIENTS = "recipients";
	private static final String KEY_LANG = "lang";

	private final Logger logger = Logger.getLogger(CABS.class.getName());

	/**
	 * Receives the notifications coming from the CABS server communication
	 */
	public interface Observer
	{

		/**
		 * Called by ABSget for each changed contact returned by the server
		 *
		 * @param vcard JSONObject containing the last version of the changed VCard
		 */
		public abstract void onVCardChanged(JSONObject vcard);

		/**
		 * Called when the addressbook version has been updated
		 *
		 * @param version version of addressbook after the last refresh
		 */
		public abstract void onABSGetFinished(String version);

		/**
		 * Called when the addressbook version has been updated
		 *
		 * @param version version of addressbook after the last refresh
		 */
		public abstract void onABSGetFinished(int version);

		/**
		 * An error occurred with the specified error code
		 *
		 * @param errorCode the error code indicating the error
		 */
		public abstract void onError(String errorCode, String errorDesc);

		/**
		 * An error occurred with the error code specified in errorCode
		 *
		 * @param errorCode the error code that occurred
		 * @param msg method error msg
		 */
		public abstract void onError(int errorCode, String msg, String metodo);

	}

	/* ************** Internals ************* */
	/**
	 * my url to connect to CABS server
	 */
	private String cabsBaseURL = STRING_CABS_DEFAULT_BASE_URL;

	/**
	 * the default cabs url
	 */
	private static final String STRING_CABS_DEFAULT_BASE_URL = "https://cabs.messaging.example/CABSservlet";

	private String phoneCreditUrl;
	private String sendMailUrl;

	/**
	 * The commauth list is read once, when the instance is created.
	 */
	private JSONArray commAuthURLs_ = JalletecMainConfiguration.getInstance().getCommAuthURLs();

	 /**
	 * JSON keys for request/response CABS
	 */
	private static final String KEY_RESULT_STRING = "result";

	private static final String KEY_UID_STRING = "uid";
	private static final String KEY_ID_STRING = "id";
	private static final String KEY_IMAGE_DATA = "image_data";
	private static final String KEY_PASSWORD_STRING = "password";
	private static final String KEY_RESULTCODE_STRING = "resultCode";

	private static final String KEY_VCARD_ID = "vCardID";
	private static final String KEY_COMMAUTH = "commauth";
	private static final String KEY_DISPLAYNAME = "displayName";

	private static final String STRING_NULL = "null";

	private static final String KEY_VCARD_LIST = "vCardList";

	public static final String STRING_NOK_BAD_AUTH = "NOK_BAD_AUTH";
	public static final String STRING_NOK_ORACLE_EXC = "NOK_ORACLE_EXC";
	public static final String STRING_NOK_GENERIC_ERROR = "NOK_GENERIC_ERROR";
	public static final String STRING_NOK_UPLOAD_PENDING = "NOK_UPLOAD_PENDING";
	public static final String STRING_NOK_PERFORM_GET = "NOK_PERFORM_GET";
	public static final String STRING_NOK_CONTACT_ID_IS_NULL = "NOK_CONTACT_ID_IS_NULL";
	public static final String STRING_NOK_COUNTRY_NOTREC = "NOK_COUNTRY_NOTREC";
	public static final String STRING_NOK_REGIONCODE_NOTREC = "NOK_REGIONCODE_NOTREC";
	public static final String STRING_NOK_VCARD_NULL = "NOK_VCARD_NULL";
	public static final String STRING_NOK_PREMERGE_FAIL = "NOK_PREMERGE_FAIL";
	public static final String STRING_NOK_JSON_INVALID = "NOK_JSON_INVALID";

	private static final String KEY_PATH = "path";
	private static final String KEY_CREDIT = "credit";

	public final static String METHOD_DOADDALL = "doAddAll";
	public final static String METHOD_DOABSGET = "doABSget";
	public final static String METHOD_DOMODIFY = "doModify";
	public final static String METHOD_DODELETE = "doDelete";
	public final static String METHOD_DORESETALL = "doResetAll";
	public final static String METHOD_DOCLOSE = "doClose";
	public final static String METHOD_DOPUTAVATAR = "doPutAvatar";
	public final static String METHOD_DOGETCREDIT = "doGetCredit";
	public final static String METHOD_DOSENDMAIL = "doSendMail";
	public final static String METHOD_DORESTARTSUBSCRIBERLS = "doRestartSubscribeRLS";
	public final static String METHOD_DOCHECKSUBSCRIBERLS = "checkSubscribeRls";
	public final static String METHOD_DOCHANGEPASSWORD = "doChangePassword";
	public final static String METHOD_DORESETADDRESSBOOK = "doResetAddressbook";
	public final static String METHOD_DOSELFSUBSCRIBE = "doSelfSubscribe";

	// Esegue il metodo richiesto sul thread dell'ActiveObject
	@Override
	protected Object Execute(Method m, Object[] params)
	{
		Object res = null;
		try
		{
			// The call is made from inside CABS, so the private do* methods can be invoked
			// reflectively without setAccessible. Any failure, including a non-numeric "result" or
			// a missing JSON key, ends here: the observer gets CODE_EXECUTION_ERROR and the caller
			// of WaitDo receives null.
			res = m.invoke(this, params);

		}
		catch(Exception e)
		{
			logger.error("[Execute<" + m.toString() + "]", e);
			if (observer_ != null)
				observer_.onError(CODE_EXECUTION_ERROR, m.getName(), "method: " + m.toString() + ",message: " + e.getMessage());
		}
		return res;
	}

	/**
	 * Executes an HTTP post on the specified url sending the specified JSON
	 *  request to CABS server.
	 *
	 * @param urlstr destination url
	 * @param request JSON formatted cabs request
	 *
	 * @throws IOException if some parameters are not correct (like protocol, host, etc) or the communication fails
	 * @throws JSONException if the response could not be parsed correctly
	 *
	 * @return JSON data (if any) returned by server as a response of the specified cabs request
	 */
	protected JSONObject postPage(String urlstr, JSONObject request)
		throws IOException, JSONException
	{
		URL url = new URL(urlstr);
		// Only http and https pass. Any other scheme is rejected before a connection is opened.
		if (url.getProtocol() == null || (url.getProtocol().equalsIgnoreCase("https") == false
				&& url.getProtocol().equalsIgnoreCase("http") == false))
			throw new IOException("[postPage] invalid protocol in url " + urlstr);
		if (url.getHost() == null || url.getHost().length() == 0)
			throw new IOException("[postPage] invalid host in url " + urlstr);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setUseCaches (false);
		// Indicate that we want to write to the HTTP request body
		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");

		// The 60 s limits apply to connecting and to each read separately.
		conn.setConnectTimeout(60000);
		conn.setReadTimeout(60000);

		conn.setRequestProperty("User-Agent", System.getProperty("sip-communicator.useragent"));

		// Stream to upload the JSON request data.
		final DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

		try
		{
			final byte[] buffer  = request.toString().getBytes("UTF-8");
			final int maxlen = buffer.length;
			if(maxlen > 0)
			{
				int i = 0;
				while(i < maxlen)
				{
					// The body is written in chunks of at most 60000 bytes. For example, 130000
					// bytes go out as 60000, 60000 and 10000.
					int len = Math.min(maxlen - i, 60000);
					wr.write(buffer, i, len);
					i += len;
				}
			}
			else
				logger.error("writing zero bytes to CABS - getBytes doesn't work!");
		}
		finally
		{
			  wr.close ();
		}
		// Upload request and read back response. This only works when "getOutputStream" was initially called.
		final StringBuilder response = new StringBuilder();
		final BufferedReader rd = new BufferedReader(new
						InputStreamReader(conn.getInputStream(), "UTF-8"));
		try
		{
			String line;
			// readLine drops line breaks, and the lines are joined without a separator. This is
			// harmless for JSON, where raw newlines only occur as whitespace between tokens.
			while ((line = rd.readLine()) != null)
				response.append(line);
		}
		finally
		{
			  rd.close ();
		}
		// A short reply is only logged. The JSONObject constructor below still throws
		// JSONException if the text is not an object.
		if(response.length() < 10)
		{
			logger.error("Risposta troppo corta!!: " + response.toString());
		}
		return new JSONObject(response.toString());
	}


	/**
	 * Sets request data with specified value for addressBookVersion.
	 *
	 * @param request the request to set
	 * @param version value of addressbook version
	 *
	 * @throws JSONException when specified data are not valid JSON fragment
	 *
	 * @return request with addressBookVersion set with specified values
	 */
	private static JSONObject setRequestAddressBookVersion(JSONObject request, int version) throws JSONException
	{
		// The version goes on the wire as a decimal string, for example 7 becomes "7".
		request.put(KEY_ADDRESSBOOKVERSION_STRING, Integer.toString(version));
		return request;
	}

	/**
	 * Sets request data with specified value for vCardList.
	 *
	 * @param request the request to set
	 * @param contactsList array of vCards
	 *
	 * @throws JSONException when specified data are not valid JSON fragment
	 *
	 * @return request with vCardList set with specified values
	 */
	private static JSONObject setRequestVCardList(JSONObject request, JSONArray contactsList)
					throws JSONException
	{
		request.put(KEY_VCARD_LIST, contactsList);
		return request;
	}

	/**
	 * Sets request data with specified value for image data.
	 *
	 * @param request the request to set
	 * @param avatar byte array containing image data
	 *
	 * @throws JSONException when specified data are not valid JSON fragment
	 *
	 * @return request with image data set with specified values
	 */
	private static JSONObject setRequestImageData(JSONObject request, byte[] avatar)
					throws JSONException
	{
		request.put(KEY_IMAGE_DATA, new String(Base64.encode(avatar)));
		return request;
	}

	/**
	 * Sets request data with specified value for commauth param.
	 *
	 * @param request the request to set
	 * @param commAuthURL the url needed to authenticate CABS request throught apps server
	 *
	 * @throws JSONException when specified data are not valid JSON fragment
	 *
	 * @return request with commauth set with specified values
	 */
	private static JSONObject setRequestCommauth(JSONObject request, String commAuthURL)
					throws JSONException
	{
		request.put(KEY_COMMAUTH, commAuthURL);
		return request;
	}

	/**
	 * Sets request data with specified value for sip-from display name
	 *
	 * @param request the request to set
	 * @param fromDisplay display name
	 *
	 * @throws JSONException when specified data are not valid JSON fragment
	 *
	 * @return request with displayName set with specified values
	 */
	private static JSONObject setRequestDisplayName(JSONObject request, String fromDisplay)
					throws JSONException
	{
		request.put(KEY_DISPLAYNAME, fromDisplay);
		return request;
	}

	/**
	 * Sets request data with specified value for user typed message
	 *
	 * @param request the request to set
	 * @param msg custom message (if any)
	 *
	 * @throws JSONException when specified data are not valid JSON fragment
	 *
	 * @return request with customMessage set with specified values
	 */
	private static JSONObject setRequestCustomMessage(JSONObject request, String msg)
					throws JSONException
	{
		request.put(KEY_CUSTOMMESSAGE, msg);
		return request;
	}

	/**
	 * Sets request data with specified value for recipients email list
	 *
	 * @param request the request to set
	 * @param toEmails list of to email addes to send to each member
	 *
	 * @throws JSONException when specified data are not valid JSON fragment
	 *
	 * @return request with recipients set with specified values
	 */
	private static JSONObject setRequestRecipients(JSONObject request, Collection<String> toEmails)
					throws JSONException
	{
		request.put(KEY_RECIPIENTS, new JSONArray(toEmails));
		return request;
	}

	/**
	 * Sets request data with the default locale language
	 *
	 * @param request the request to set
	 *
	 * @throws JSONException when specified data are not valid JSON fragment
	 *
	 * @return request with lang set with the default language
	 */
	private static JSONObject setRequestLang(JSONObject request)
					throws JSONException
	{
		// This is the JVM default locale's language code, for example "it".
		request.put(KEY_LANG, Locale.getDefault().getLanguage());
		return request;
	}

	/*
	 * Variabili legate alla refresh automatica dell'addressbook
	 */
	private final long NotificationRequestTimeout_ = JalletecAuthenticationClient.getInstance().getAddressbookRefresh();
	/**
	 * 35 * 1000 = 35000, in the same millisecond units as delay * 1000 below.
	 */
	private final long NotificationSyncAllWait_ = 35L * 1000L;
	private int NotificationRequestTimerID_ = 0;

	private final String uid_;
	private String password_;
	private final String id_;
	private final Observer observer_;

	private static CABS instance_;

	/**
	 * Returns the singleton instance for the CABS helper, creating it
	 * if it not already exists. It throws NullPointerException whether observer is null.
	 *
	 * @param id wiphone id
	 * @param password wiphone password
	 * @param uid wiphone uid
	 * @param absURL specified CABS base URL
	 * @param observer the observer that will receive all the notifications from CABS
	 * @param version the initial version for addressbook
	 *
	 *
	 * @return the singleton instance of CABS http handler
	 */
	public static CABS getInstance(String id, String password, String uid, String absURL,
					Observer observer, String version)
	{
		if(instance_ == null)
			instance_ = new CABS(id, password, uid, absURL, observer);
		// The version is re-parsed on every call, even when the instance already exists, and the
		// other arguments are ignored then. A null or non-numeric version throws
		// NumberFormatException.
		mAddressBookVersion = Integer.parseInt(version);

		return instance_;
	}

	/**
	 * Returns the existing singleton instance for the CABS helper.
	 *
	 * @return The handle to a CABS instance
	 */
	public static CABS getInstance()
	{
		return instance_;
	}

	/**
	 * Costruttore del servizio CABS
	 */
	private CABS(String id, String password, String uid, String cabsURL, Observer observer)
	{
		id_ = id;
		password_ = password;
		// A null or empty uid is sent to the server as the literal text "null".
		uid_ = ((uid == null || uid.length() == 0) ? STRING_NULL : uid);
		cabsBaseURL = cabsURL;
		observer_ = observer;

		// The check comes after the assignments, but the throw leaves instance_ null, so a later
		// call with a valid observer can still build the singleton.
		if(observer_ == null)
			throw new NullPointerException("invalid null observer");

		// Instance field initializers run before this body, so NotificationRequestTimeout_ is
		// already set. The repeating timer's id is kept so doClose can stop it.
		NotificationRequestTimerID_ = SetTimer(NotificationRequestTimeout_, true, doABSget_);
	}

	/**
	 * Ritorna la base request di comunicazione con CABS
	 * @return la request nel form json
	 */
	private JSONObject getBaseRequest() throws JSONException
	{
		final JSONObject request = new JSONObject();
		request.put(KEY_ID_STRING, id_);
		request.put(KEY_UID_STRING, uid_);
		request.put(KEY_PASSWORD_STRING, password_);
		return request;
	}

	/**
	 * Cancella una vcard dalla rubrica remota
	 */
	private static Method doDelete_;

	private final static String STRING_METHOD_DELETE_URL_SUFFIX = "/ABSDelete.php";

	/**
	 * Delete remote addressbook vcard
	 *
     * @param vcardid l'id della vcard da cancellare
	 */
	public void delete(String vcardid)
	{
		// Do queues the call on the ActiveObject thread and returns at once. Errors reach only the
		// observer.
		Do(doDelete_, vcardid);
	}
    
	private void doDelete(String vcardid) throws JSONException, IOException
	{
		JSONObject request = getBaseRequest();
		request.put(KEY_VCARD_ID, vcardid);
		request = setRequestAddressBookVersion(request, mAddressBookVersion);
	
		final JSONObject response = postPage(cabsBaseURL + STRING_METHOD_DELETE_URL_SUFFIX,
                                             request);
		// The "result" value is parsed from its string form and compared with CODE_RESULT_OK.
		final int result = Integer.parseInt(response.getString(KEY_RESULT_STRING));
		if(result != CODE_RESULT_OK)
		{
            final String resultCode = response.optString(KEY_RESULTCODE_STRING);
			observer_.onError(CODE_DELETE_ERROR, resultCode, METHOD_DODELETE);
		}

		/*
		 * NOTE: una cancellazione corretta non vuol dire che la rubrica sia corretta.
		 * Per verificare questo va fatto una ABSget()!!
	 	 */
		doABSget();
	}

	/**
	 * Azzera la rubrica remota
	 */
	private static Method doResetAll_;

	private final static String STRING_METHOD_RESET_URL_SUFFIX = "/ABSReset.php";

	/**
	 * Reset addressbook file and reset to 0
	 */
	public void resetAll()
	{
		Do(doResetAll_);
	}
    
	private void doResetAll() throws JSONException, IOException
	{
		final JSONObject request = getBaseRequest();

		final JSONObject response = postPage(cabsBaseURL + STRING_METHOD_RESET_URL_SUFFIX,
                                             request);
		final int result = Integer.parseInt(response.getString(KEY_RESULT_STRING));
		if(result != CODE_RESULT_OK)
		{
			final String resultCode = response.optString(KEY_RESULTCODE_STRING);
			observer_.onError(CODE_RESETALL_ERROR, resultCode, METHOD_DORESETALL);
		}
		else
		{
			// Notifying version 0 before the get lets the observer discard its copy before the
			// full list arrives.
			mAddressBookVersion = 0;
			observer_.onABSGetFinished(mAddressBookVersion);
			doABSget();
		}
	}

	/**
	 * Shortcut della addAll singola
	 *
	 * @param card the contact to add
	 */
	public void add(WiphoneVCard card)
	{
		Collection<WiphoneVCard> addedContacts = new ArrayList<WiphoneVCard>(1);
		addedContacts.add(card);
		addAll(addedContacts);
	}

	/**
	 * Aggiunge in maniera sincrona una lista remota di contatti e ne aspetta l'esito
	 * 
	 * @param addedContacts contatti da aggiungere (se esiste solo uno va comunque presentato come lista)
	 */
	public void waitAddAll(Collection<WiphoneVCard> addedContacts)
	{
		try
		{
			// WaitDo blocks the caller until the add, including avatar uploads and syncs, has
			// finished.
			WaitDo(doAddAll_, addedContacts);
		}
		catch(InterruptedException ex)
		{
			if(observer_ != null)
				observer_.onError(CODE_WAITADDALL_INTERRRUPTION, ex.getMessage(), METHOD_DOADDALL);
		}
	}

	/**
	 * Aggiunge in maniera asincrona una lista remota di contatti.
	 * 
	 * @param addedContacts contatti da aggiungere (se esiste solo uno va comunque presentato come lista)
	 */
	public void addAll(Collection<WiphoneVCard> addedContacts)
	{
		Do(doAddAll_, addedContacts);
	}

	private static Method doAddAll_;

	private final static String STRING_METHOD_ADD_URL_SUFFIX = "/ABSAdd.php";

	/**
	 * Contatti in formato JSON in attesa di essere inviati con la addAll
	 */
	private ArrayList<JSONObject> addedContacts_ = new ArrayList<JSONObject>();

	private void doAddAll(Collection<WiphoneVCard> addedContacts) throws JSONException, IOException
	{
		// Returns only when there are no queued contacts and no new ones. With a null argument the
		// call resends just the contacts already queued in addedContacts_, which is how the
		// NOK_PERFORM_GET retry works.
		if(addedContacts_.isEmpty() && (addedContacts == null || addedContacts.isEmpty()))
			return;
		try
		{
			JSONObject request = getBaseRequest();
	
			// Aggiunto "addressBookVersion": "<addressBookVersion>",
			request = setRequestAddressBookVersion(request, mAddressBookVersion);
    
			if(addedContacts != null)
			{
				for(WiphoneVCard card : addedContacts)
				{
					// Avatars are uploaded first, in-line on the current thread, so the card's
					// JSON can carry the returned path. If the upload fails, doPutAvatar has
					// already reported the error and the card is sent without an avatar URL.
					byte[] avatar = card.getAvatar();
					if(avatar != null)
					{
						final String avatarURL = doPutAvatar(avatar);
						if(avatarURL != null)
							card.setAvatarURL(avatarURL);
					}
	
					// The queue is filled before posting, so a retry after NOK_PERFORM_GET resends
					// these cards without uploading their avatars again.
					addedContacts_.add(card.toJSON());
				}
			}
			JSONArray added = new JSONArray(addedContacts_);
			request = setRequestVCardList(request, added);
	
			final JSONObject response = postPage(cabsBaseURL + STRING_METHOD_ADD_URL_SUFFIX,
                                                 request);
			final int result = Integer.parseInt(response.getString(KEY_RESULT_STRING));
			if(result != CODE_RESULT_OK)
			{
				final String resultCode = response.optString(KEY_RESULTCODE_STRING);
				// The server wants a sync before it accepts the add. The version is refreshed
				// first, then the queued contacts are resent if the version changed.
				if(resultCode.equalsIgnoreCase(STRING_NOK_PERFORM_GET) == true)
				{
					// Il server chiede prima una get: sincronizzo e riprovo con i contatti in attesa
					final int versionBeforeGet = mAddressBookVersion;
					doABSget();
					if(mAddressBookVersion != versionBeforeGet)
					{
						doAddAll(null);
						return;
					}
				}
				observer_.onError(CODE_ADDALL_ERROR, resultCode, METHOD_DOADDALL);
			}
			else
			{
				addedContacts_.clear();
				//Imposto il timeout della sola getall a 35 secondi
				SetTimer(NotificationSyncAllWait_, false, doABSget_);
				doABSget();
			}
		}
		finally
		{
			// The queue is emptied on every exit, including exceptions, so a failed add is not
			// resent with the next addAll.
			addedContacts_.clear();
		}
	}

	/**
	 * Avvia la sincronizzazione dell'addressbook
	 */
	public void ABSget()
	{
		Do(doABSget_);
	}

	/**
	 * Starts remote addressbook sync
	 */
	private static Method doABSget_;

	private final static String STRING_METHOD_GET_URL_SUFFIX = "/ABSGet.php";

	private void doABSget() throws JSONException, IOException
	{
		// No sync, timed or requested, happens until setStartSubscribe(true) has been called.
		if(startSubscribe_ != true)
			return;

		JSONObject request = getBaseRequest();
		// Aggiunto "addressBookVersion": "<addressBookVersion>",
		request = setRequestAddressBookVersion(request, mAddressBookVersion);
		
		final JSONObject response = postPage(cabsBaseURL + STRING_METHOD_GET_URL_SUFFIX,
                                             request);
		final int result = Integer.parseInt(response.getString(KEY_RESULT_STRING));
		if(result != CODE_RESULT_OK)
		{
			final String resultCode = response.optString(KEY_RESULTCODE_STRING);
			observer_.onError(CODE_ADDALL_ERROR, resultCode, METHOD_DOABSGET);
			return;
		}

		final int addressBookOfficialVersion =
						Integer.parseInt(response.getString(KEY_ADDRESSBOOKOFFICIALVERSION_STRING));
		
		//Devo aggiornare gli addressbook
		if(addressBookOfficialVersion != mAddressBookVersion
						&& addressBookOfficialVersion >= 0)
		{
			//Errore, la versione locale è piu grande di quella del server
			if(Integer.valueOf(addressBookOfficialVersion) < Integer.valueOf(mAddressBookVersion))
			{
				doResetAddressbook();
				return;
			}

			//Addressbook aggiornato con i contatti cambiati
			if(response.isNull(KEY_VCARD_LIST) == false)
			{
				final JSONArray changed = response.getJSONArray(KEY_VCARD_LIST);
				for(int i = 0; i < changed.length(); i++)
				{
					final JSONObject vcard = changed.getJSONObject(i);
					observer_.onVCardChanged(vcard);
				}
				//aggiorno la versione lato cabs
				mAddressBookVersion = addressBookOfficialVersion;
				observer_.onABSGetFinished(mAddressBookVersion);
			}
			checkSubscribeRls(true);
		}
		else
			checkSubscribeRls(true);
	}


	/**
	 * Modifica un contatto della rubrica remota
	 *
	 * @param modifiedcard the modified contact
	 */
	public void modify(WiphoneVCard modifiedcard)
	{
		Do(doModify_, modifiedcard);
	}
    
	private static Method doModify_;

	private final static String STRING_METHOD_MODIFY_URL_SUFFIX = "/ABSModify.php";
	private void doModify(WiphoneVCard modifiedcard) throws JSONException, IOException
	{
		JSONObject request = getBaseRequest();

		// Aggiunto "addressBookVersion": "<addressBookVersion>",
		request = setRequestAddressBookVersion(request, mAddressBookVersion);

		byte[] avatar = modifiedcard.getAvatar();
		if(avatar != null)
		{
			final String avatarURL = doPutAvatar(avatar);
			if(avatarURL != null)
				modifiedcard.setAvatarURL(avatarURL);
		}
		JSONArray modified = new JSONArray();
		modified.put(modifiedcard.toJSON());
		request = setRequestVCardList(request, modified);

		final JSONObject response = postPage(cabsBaseURL + STRING_METHOD_MODIFY_URL_SUFFIX,
                                             request);
		final int result = Integer.parseInt(response.getString(KEY_RESULT_STRING));
		if(result != CODE_RESULT_OK)
		{
			final String resultCode = response.optString(KEY_RESULTCODE_STRING);
			if(resultCode.equalsIgnoreCase(STRING_NOK_PERFORM_GET) == true)
			{
				final int versionBeforeGet = mAddressBookVersion;
				doABSget();
				// If the sync refreshes the version, the same card is resent. Its avatar is
				// uploaded again, because getAvatar is still non-null.
				if(mAddressBookVersion != versionBeforeGet)
				{
					doModify(modifiedcard);
					return;
				}
			}
			observer_.onError(CODE_MODIFY_ERROR, resultCode, METHOD_DOMODIFY);
		}
		else
		{
			//Imposto il timeout della sola getall a 35 secondi
			SetTimer(NotificationSyncAllWait_, false, doABSget_);
		}
		// Reached after success or an error. A retry that resent the card has already synced and
		// returns above.
		doABSget();
	}

	private static Method doPutAvatar_;

	private final static String STRING_METHOD_PUTAVATAR_URL_SUFFIX = "/ABSAvatarPut.php";

	/**
	 * PutAvatar permette di inviare un'immagine al server
	 * CABS
	 *
	 * @param avatar byte[] contenente l'immagine dell'avatar da scrivere
	 * @return path sul server nel quale è stato caricato, o null in caso di errore
	 */
	public String PutAvatar(byte[] avatar)
	{
		try
		{
			return (String)WaitDo(doPutAvatar_, new Object[]{avatar});
		}
		catch(InterruptedException ex)
		{
			if(observer_ != null)
				observer_.onError(CODE_WAITPUTAVATAR_INTERRRUPTION, ex.getMessage(), METHOD_DOPUTAVATAR);
			return null;
		}
	}

	private String doPutAvatar(byte[] avatar) throws JSONException, IOException
	{
		JSONObject request = getBaseRequest();

		// Aggiunto "image_data": "<image_data>",
		request = setRequestImageData(request, avatar);

		final JSONObject response = postPage(cabsBaseURL + STRING_METHOD_PUTAVATAR_URL_SUFFIX,
                                             request);
		final int result = Integer.parseInt(response.getString(KEY_RESULT_STRING));
		if(result != CODE_RESULT_OK)
		{
			final String resultCode = response.optString(KEY_RESULTCODE_STRING);
			observer_.onError(CODE_PUTAVATAR_ERROR, resultCode, METHOD_DOPUTAVATAR);
		}
		else
		{
			// A success without "path" throws JSONException, so PutAvatar returns null as it does
			// on a server error.
			final String returnValue = response.getString(KEY_PATH);
			return returnValue;
		}
		return null;
	}

	/**
	 * Chiude il servizio di CABS
	 */
	private static Method doClose_;

	/**
	 * I metodi pubblici devono per forza essere wrappati da una riga che esegue
	 * una Do/WaitDo in modo che ne venga fatto il dispatch sull'altro
	 * thread e la WaitDo faccia ritornare il valore restituito
	 * dal metodo eseguito sull'altro thread
	 *
	 * @return true se ha chiuso il servizio di CABS correttamente
	 */
	public Boolean close()
	{
		try
		{
			// WaitDo makes close return only after the timer is stopped on the ActiveObject
			// thread. On interruption it returns false.
			return (Boolean)WaitDo(doClose_);
		}
		catch(InterruptedException ex)
		{
			if(observer_ != null)
				observer_.onError(CODE_WAITCLOSE_INTERRRUPTION, ex.getMessage(), METHOD_DOCLOSE);
			return false;
		}
	}
    
	boolean doClose()
	{
		// A timer id of 0 means no timer was started.
		if(NotificationRequestTimerID_ != 0)
			StopTimer(NotificationRequestTimerID_);
    	
		Release();
		return true;
	}

	/**
	 * .getCredit() permette di vedere il credito disponibile
	 *
	 * @return Double contenente il valore del credito
	 */
    
	private static Method doGetCredit_;

	private final static String STRING_METHOD_GETCREDIT_URL_PATH = "/Calls";
	private final static String STRING_METHOD_GETCREDIT_URL_SUFFIX = "/GetCredit.php";

	public Double getCredit()
	{
		try
		{
			return (Double)WaitDo(doGetCredit_);
		}
		catch(InterruptedException ex)
		{
			if(observer_ != null)
				observer_.onError(CODE_WAITGETCREDIT_INTERRRUPTION, ex.getMessage(), METHOD_DOGETCREDIT);
			return null;
		}
	}
    
	private Double doGetCredit() throws JSONException, IOException
	{
		if(phoneCreditUrl == null)
			phoneCreditUrl = JalletecAuthenticationClient.getInstance().getPhoneCreditUrl();

		// phoneCreditUrl is cached, so the contains check keeps "/Calls" from being appended again
		// on every call. If no URL is available, "null/GetCredit.php" has no protocol, and URL
		// throws MalformedURLException.
		if(phoneCreditUrl != null && phoneCreditUrl.contains(STRING_METHOD_GETCREDIT_URL_PATH) == false)
			phoneCreditUrl += STRING_METHOD_GETCREDIT_URL_PATH;
		
		JSONObject request = getBaseRequest();
	
		final JSONObject response = postPage(phoneCreditUrl + STRING_METHOD_GETCREDIT_URL_SUFFIX,
                                             request);
		final int result = Integer.parseInt(response.getString(KEY_RESULT_STRING));
		if(result != CODE_RESULT_OK)
		{
			final String resultCode = response.optString(KEY_RESULTCODE_STRING);
			observer_.onError(CODE_GETCREDIT_ERROR, resultCode, METHOD_DOGETCREDIT);
		}
		else
		{
			final Double returnValue = Double.parseDouble(response.getString(KEY_CREDIT));
			return returnValue;
		}
		// After a server error the observer is notified and callers receive 0.0, not null.
		return new Double(0.0);
	}

	public void sendMail(String fromDisplay, String toEmail, String msg)
	{
		Collection<String> tomails = new ArrayList<String>(1);
		tomails.add(toEmail);
		sendMails(fromDisplay, tomails, msg);
	}

	/**
	 * Invia mail ad indirizzi esterni
     *
     * @param fromDisplay il display name da inviare
     * @param toEmails la lista dei to da inviare
     * @param msg il messaggio inviato all'utente da visualizzare nella mail
	 */
	public void sendMails(String fromDisplay, Collection<String> toEmails, String msg)
	{
		try
		{
			// This is synchronous. Per-recipient results are not returned, and a failure only
			// reaches the observer.
			WaitDo(doSendMail_, fromDisplay, toEmails, msg);
		}
		catch(InterruptedException ex)
		{
			if(observer_ != null)
				observer_.onError(CODE_WAITSENDMAIL_INTERRRUPTION, ex.getMessage(), METHOD_DOSENDMAIL);
		}
	}

	private static Method doSendMail_;

	/**
	 * There is no leading slash, so the apps server URL must already end with "/".
	 */
	private final static String STRING_METHOD_SENDMAIL_URL_SUFFIX = "mailer/sendInvite.2.0.0.php";

	/**
	 * Invia la mail di invito provando prima con ciascun commauth disponibile
	 * e infine senza commauth
	 *
	 * @param fromDisplay display name
	 * @param toEmails lista to email
	 * @param msg il messaggio
	 */
	private void doSendMail(String fromDisplay, Collection<String> toEmails, String msg)
		throws JSONException, IOException
	{
		JSONObject response = null;
		int result = -1;
		String resultCode = "";

		//qui entro SOLO SE esiste una lista di commauth
		if(commAuthURLs_ != null && commAuthURLs_.length() > 0)
		{
			for(int i = 0; i < commAuthURLs_.length(); i++)
			{
				response = doBaseSendMail(fromDisplay, toEmails, msg, commAuthURLs_.getString(i));
				result = Integer.parseInt(response.getString(KEY_RESULT_STRING));
				if(result == CODE_RESULT_OK)
					return;
				else
					resultCode = response.getString(KEY_RESULTCODE_STRING);
			}

		}
		response = doBaseSendMail(fromDisplay, toEmails, msg, null);
		result = Integer.parseInt(response.getString(KEY_RESULT_STRING));
		if(result == CODE_RESULT_OK)
			return;

		resultCode = response.getString(KEY_RESULTCODE_STRING);
		observer_.onError(CODE_SENDMAIL_ERROR, resultCode, METHOD_DOSENDMAIL);
	}

	private JSONObject doBaseSendMail(String fromDisplay, Collection<String> toEmails, String msg, String commAuthURL)
		throws JSONException, IOException
	{ 
		if(sendMailUrl == null)
			sendMailUrl = JalletecAuthenticationClient.getInstance().getAppsServerUrl();

		JSONObject request = getBaseRequest();

		//questo commauth è necessario per la mailer
		if(commAuthURL != null && commAuthURL.length() > 0)
			request = setRequestCommauth(request, commAuthURL);
    
		request = setRequestDisplayName(request, fromDisplay);

		request = setRequestCustomMessage(request, msg);

		request = setRequestRecipients(request, toEmails);

		request = setRequestLang(request);

		final JSONObject response = postPage(sendMailUrl + STRING_METHOD_SENDMAIL_URL_SUFFIX,
                                             request);
		return response;
	}

	/**
	 * This is volatile because setStartSubscribe writes it directly from the caller's thread, not
	 * through Do, while the ActiveObject thread reads it.
	 */
	private volatile boolean startSubscribe_ = false;

	public void setStartSubscribe(boolean value)
	{
		startSubscribe_ = value;
	}

	/**
	 * Fa la subscribe verso la RLS se il provider è registrato e le subscribe sono abilitate
	 */
	private void checkSubscribeRls(boolean start)
	{
		ProtocolProviderServiceSipImpl provider = WiphoneVCard.getWiphoneProvider();
		if(provider.isRegistered() == false)
			return;
	
		if(startSubscribe_ != true)
			return;

		OperationSetPresenceSipImpl presence =
						(OperationSetPresenceSipImpl)provider.getOperationSet(OperationSetPresence.class);
	
		if(presence == null)
			return;
		
		presence.subscribeRLS(start);
	}

	/**
	 * Fa ripartire la subscribe verso la RLS dopo delay secondi
	 */
	private static Method doRestartSubscribeRLS_;
	private static Method checkSubscribeRls_;

	/*
	 * NOTE: ogni chiamata a questo metodo imposta il boolean
	 * pendingRestartSubscibeRLS_ a true e schedula:
	 * - un checkSubscribeRls() dopo delay secondi
	 * - una doRestartSubscribeRLS(-1) che rifà la subscribe e pone
	 *   pendingRestartSubscibeRLS_ a false
	 * Le chiamate fatte mentre il restart è in corso vengono ignorate.
	 */
	public void restartSubscribeRLS(int delay)
	{
		// This first check runs on the caller's thread to avoid queuing while a restart is
		// pending. doRestartSubscribeRLS checks again, because the flag can change before the
		// queued call runs.
		if(pendingRestartSubscibeRLS_ == true)
			return;

		Do(doRestartSubscribeRLS_, delay);
	}

	private volatile boolean pendingRestartSubscibeRLS_ = false;

	private void doRestartSubscribeRLS(int delay)
	{
		// A negative delay is the internal signal sent by the second timer below. It subscribes
		// again and clears the pending flag.
		if(delay < 0)
		{
			//rifaccio la subscribe e libero il flag
			checkSubscribeRls(true);
			pendingRestartSubscibeRLS_ = false;
			return;
		}
		
		if(pendingRestartSubscibeRLS_ == true)
			return;
	
		pendingRestartSubscibeRLS_ = true;

		try
		{
			//schedulo il check sulla subscribe remota
			SetTimer(delay * 1000, false, checkSubscribeRls_, false);
			//schedulo se stesso per resettare
			SetTimer(delay * 1000 + 3000, false, doRestartSubscribeRLS_, -1);
	
			//sincronizzo l'addressbook
			doABSget();
		}
		catch(JSONException ex)
		{
			logger.error(ex);
		}
		catch(IOException ex)
		{
			logger.error(ex);
		}
	}

	private static Method doChangePassword_;

	public void ChangePassword(String password)
	{
		Do(doChangePassword_, password);
	}

	/**
	 * getBaseRequest reads password_ on every call, so requests already queued before this one
	 * still use the old password.
	 */
	private void doChangePassword(String password)
	{
		password_ = password;
	}

	private static Method doResetAddressbook_;

	public void resetAddressbook()
	{
		Do(doResetAddressbook_);
	}

	private void doResetAddressbook()
	{
		/*
		 * Riporta la versione dell'addressbook a 0 e lo riscarica
		 * interamente dal server
	 	 */
		startSubscribe_ = false;

		mAddressBookVersion = 0;
		observer_.onABSGetFinished(mAddressBookVersion);
	
		try
		{
			// This sets the flag to true whatever it held before, so the full reload runs even if
			// syncing had not been started.
			startSubscribe_ = true;
			//sincronizzo l'addressbook
			doABSget();
			//schedulo il check sulla subscribe remota
			doRestartSubscribeRLS(2);
		}
		catch(JSONException ex)
		{
			logger.error(ex);
		}
		catch(IOException ex)
		{
			logger.error(ex);
		}
	}

	private static Method doSelfSubscribe_;

	public void selfSubscribe()
	{
		Do(doSelfSubscribe_);
	}

	private void doSelfSubscribe()
	{
		// Fa la subscribe verso se stesso se il provider è registrato
		ProtocolProviderServiceSipImpl provider = WiphoneVCard.getWiphoneProvider();
		// Unlike checkSubscribeRls, this does not depend on startSubscribe_.
		if(provider.isRegistered() == false)
			return;

		OperationSetPresenceSipImpl presence =
						(OperationSetPresenceSipImpl)provider.getOperationSet(OperationSetPresence.class);
		if(presence == null)
			return;
	
		presence.selfSubscribe(id_);
	}

	static
	{
		try
		{
			// Each name and parameter list must match its do* method exactly. If one stops
			// matching, the lookup throws, the exception is caught below, and that Method field
			// stays null.
			doAddAll_ = CABS.class.getDeclaredMethod(METHOD_DOADDALL, Collection.class);
			doABSget_ = CABS.class.getDeclaredMethod(METHOD_DOABSGET);
			doModify_ = CABS.class.getDeclaredMethod(METHOD_DOMODIFY, WiphoneVCard.class);
			doDelete_ = CABS.class.getDeclaredMethod(METHOD_DODELETE, String.class);
			doResetAll_ = CABS.class.getDeclaredMethod(METHOD_DORESETALL);
			doClose_ = CABS.class.getDeclaredMethod(METHOD_DOCLOSE);
			doPutAvatar_ = CABS.class.getDeclaredMethod(METHOD_DOPUTAVATAR, byte[].class);
			doGetCredit_ = CABS.class.getDeclaredMethod(METHOD_DOGETCREDIT);
			doSendMail_ = CABS.class.getDeclaredMethod(METHOD_DOSENDMAIL, String.class,
							Collection.class, String.class);
			doRestartSubscribeRLS_ = CABS.class.getDeclaredMethod(METHOD_DORESTARTSUBSCRIBERLS, int.class);
			// This registers checkSubscribeRls by its real name, not a do* name, so the timer in
			// doRestartSubscribeRLS can dispatch it with a boolean argument.
			checkSubscribeRls_ = CABS.class.getDeclaredMethod(METHOD_DOCHECKSUBSCRIBERLS, boolean.class);
			doChangePassword_ = CABS.class.getDeclaredMethod(METHOD_DOCHANGEPASSWORD, String.class);
			doResetAddressbook_ = CABS.class.getDeclaredMethod(METHOD_DORESETADDRESSBOOK);
			doSelfSubscribe_ = CABS.class.getDeclaredMethod(METHOD_DOSELFSUBSCRIBE);
		}
		catch(NoSuchMethodException ex)
		{
		}
		catch(SecurityException ex)
		{
		}
		instance_ = null;
	}
}
