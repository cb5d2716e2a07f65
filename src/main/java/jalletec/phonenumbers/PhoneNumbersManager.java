/*
 * Translates phone numbers through an HTTP normalization API and remembers which number to call
 * maps back to which original number. translate takes the country code from the authentication
 * client and passes it to getActive. getActive builds the query URL, fetches the body with
 * getPage, parses the JSON result and, when the two returned numbers differ, records them with
 * storeTranslation. getOriginal and activeExists look up that static table after stripping the
 * proxy part with removeProxy. getInstance creates one shared instance lazily and shutdown clears
 * it.
 */
package jalletec.phonenumbers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.java.dalvinix.communicator.impl.gui.customcontrols.ErrorDialog;
import net.java.dalvinix.communicator.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import jalletec.JalletecAuthenticationClient;
import jalletec.JalletecMainConfiguration;

public class PhoneNumbersManager {

	private static PhoneNumbersManager instance_ = null;
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(PhoneNumbersManager.class.getName());

	/**
	 * With true, numberToCall is the number returned for dialing, numberToStore is kept as the
	 * original, and the active number becomes the table key.
	 */
	private static final Boolean NORMALIZE = true;

	/* KEYS TO QUERY API. */
	private static final String KEY_RESULT = "result";

	private static final int CODE_RESULT_OK = 0;
	@SuppressWarnings("unused")
	private static final int CODE_RESULT_KO = 1;

	private static final String KEY_OUTPUT_NORMALIZED_IMPU = "numberToCall";
	private static final String KEY_OUTPUT_ORIGINAL_IMPU = "numberToStore";
	@SuppressWarnings("unused")
	private static final String KEY_OUTPUT_E164 = "e164";
	@SuppressWarnings("unused")
	private static final String KEY_OUTPUT_NCC = "ncc";
	@SuppressWarnings("unused")
	private static final String KEY_OUTPUT_NRC = "nrc";
	@SuppressWarnings("unused")
	private static final String KEY_OUTPUT_VN = "vn";
	@SuppressWarnings("unused")
	private static final String KEY_OUTPUT_VNFR = "vnfr";
	@SuppressWarnings("unused")
	private static final String KEY_OUTPUT_RESULT_SPN = "resultSpn";
	private static final String STRING_RESULT_SPN_OK = "OK-ACTIVE";
	private static final String KEY_OUTPUT_NT = "nt";

	/**
	 * Arguments are the base URL, the cc key, the encoded country code, the num key and the
	 * encoded number. For example, base "u", code "34" and number "600 1" give
	 * "u?cc=34&num=600+1".
	 */
	private static final String PATTERN_PHONE_NUMBER_API = "%1$s?%2$s=%3$s&%4$s=%5$s";
	private static final String KEY_INPUT_COUNTRY_CODE = "cc";
	private static final String KEY_INPUT_NUMBER = "num";

	/**
	 * Get the instance of this singleton.
	 */
	public synchronized static PhoneNumbersManager getInstance() {
		// If construction throws, the error is logged and shutdown("") runs without a dialog.
		// instance_ stays null and null is returned, so callers must cope with a null manager.
		if (instance_ == null) {
			try {
				instance_ = new PhoneNumbersManager();
			} catch (Exception ex) {
				logger.error(ex);
				shutdown("");
			}
		}
		return instance_;
	}

	public static void shutdown(String message) {

		// message must not be null. An empty message only clears the instance, with no log entry
		// or dialog.
		if (message.length() > 0) {
			logger.error("SHUTDOWN BECAUSE: " + message);
			new ErrorDialog(null, "Error", message).showDialog();
		}
		if (instance_ != null)
			instance_.dispose();
	}

	private void dispose() {
		// The next getInstance builds a new manager, and its constructor replaces the shared
		// table, which drops every stored translation.
		instance_ = null;
	}

	private String mApiURL = null;
	/**
	 * Keys are proxy-stripped active numbers and values are proxy-stripped originals. The table is
	 * static, so it is shared by all instances and reset by each constructor.
	 */
	private static Map<String, String> mResultsTable;

	public PhoneNumbersManager() {
		super();

		this.mApiURL = JalletecMainConfiguration.getInstance()
				.getNormalizePhoneNumberUrl();

		mResultsTable = new HashMap<String, String>();
	}

	/**
	 * Encoding, I/O and JSON failures are logged and turned into an empty string rather than
	 * passed on to the caller.
	 */
	public String translate(String numberToNormalize) {
		String activeNumber;
		String cc = JalletecAuthenticationClient.getCountryCode();
		try {
			activeNumber = this.getActive(cc, numberToNormalize);
			return activeNumber;
		} catch (UnsupportedEncodingException ex) {
			logger.error(ex.getLocalizedMessage());
		} catch (IOException ex) {
			logger.error(ex.getLocalizedMessage());
		} catch (JSONException ex) {
			logger.error(ex.getLocalizedMessage());
		}
		return "";
	}

	/**
	 * Returns null for a number that was never stored. Stripping the proxy matches the keys
	 * written by storeTranslation.
	 */
	public String getOriginal(String activeNumber) {
		return mResultsTable.get(JalletecAuthenticationClient.getInstance()
				.removeProxy(activeNumber));
	}

	public void storeTranslation(String activeNumber, String originalNumber) {
		// Storing the same active number again overwrites the original it previously mapped to.
		mResultsTable.put(

		JalletecAuthenticationClient.getInstance().removeProxy(
				((NORMALIZE) ? activeNumber : originalNumber)),
				JalletecAuthenticationClient.getInstance().removeProxy(
						originalNumber)

		);
	}

	public Boolean activeExists(String activeNumber) {

		return mResultsTable.containsKey(JalletecAuthenticationClient
				.getInstance().removeProxy(activeNumber));
	}

	/**
	 * Chiamata http all'api di normalizzazione dei numeri.
	 */
	public String getActive(String inputCountryCode, String inputNumber)
			throws UnsupportedEncodingException, IOException, JSONException {

		String apiPageURL = String.format(PATTERN_PHONE_NUMBER_API, mApiURL,
				KEY_INPUT_COUNTRY_CODE,
				URLEncoder.encode(inputCountryCode, "UTF-8"), KEY_INPUT_NUMBER,
				URLEncoder.encode(inputNumber, "UTF-8"));

		// Catena JSON ritornata dall'API!
		String response = getPage(apiPageURL);

		// Parsing del JSON in ingresso.
		JSONObject jObj = new JSONObject(response);
		// The result field arrives as a string. Zero means success; any other code returns the
		// input number unchanged and stores nothing.
		int result = Integer.parseInt(jObj.getString(KEY_RESULT));

		switch (result) {
		case CODE_RESULT_OK:
			String originalNumber = jObj
					.getString((NORMALIZE) ? KEY_OUTPUT_ORIGINAL_IMPU
							: KEY_OUTPUT_NORMALIZED_IMPU);
			String toCallNumber = jObj
					.getString((NORMALIZE) ? KEY_OUTPUT_NORMALIZED_IMPU
							: KEY_OUTPUT_ORIGINAL_IMPU);

			// Numbers equal ignoring case are not stored, so getOriginal returns null for them. If
			// numberToCall is "+34600111222" and numberToStore is "600111222", the pair is stored
			// and "+34600111222" is returned.
			if (originalNumber.equalsIgnoreCase(toCallNumber)) {
				return originalNumber;
			} else {
				this.storeTranslation(toCallNumber, originalNumber);
				return ((NORMALIZE) ? toCallNumber : originalNumber);
			}

		default:
			return inputNumber;
		}

	}

	/**
	 * Chiamata http con recupero testuale della risposta.
	 */
	private String getPage(String apiUriString) throws IOException {

		URL url = new URL(apiUriString);

		if (url == null)
			throw new IOException("[getPage] null parameters");

		// Only http and https URLs with a non-empty host get through. Anything else raises
		// IOException before a connection is opened.
		if (url.getProtocol() == null
				|| (!url.getProtocol().equalsIgnoreCase("http") && !url
						.getProtocol().equalsIgnoreCase("https")))
			throw new IOException("[getPage] invalid protocol in url "
					+ apiUriString);

		if (url.getHost() == null || url.getHost().length() == 0)
			throw new IOException("[getPage] invalid host in url "
					+ apiUriString);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Timeouts are in milliseconds: 20 seconds to connect and 10 seconds for each read.
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(10000);
		conn.setRequestProperty("User-Agent",
				System.getProperty("sip-communicator.useragent"));
		conn.setRequestProperty("Content-Type",
				"application/json; charset=UTF-8");
		conn.connect();

		// Any status other than 200 becomes an IOException carrying the code and the server's
		// message.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));

			StringBuilder result = new StringBuilder();
			String inLine;

			try {
				// readLine drops line terminators, so a JSON body spread over several lines is
				// joined without newlines, which the parser accepts.
				while ((inLine = in.readLine()) != null) {
					result.append(inLine);
				}
			} finally {
				// The reader is closed and the connection released even when reading fails part
				// way.
				in.close();
				conn.disconnect();
			}

			String resultString = result.toString();
			return resultString;

		} else
			throw new IOException("Cannot load page '" + apiUriString
					+ "' response = "
					+ Integer.toString(conn.getResponseCode()) + " - "
					+ conn.getResponseMessage());
	}

}
