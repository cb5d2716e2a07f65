/*
 * Synchronizes shared contact lists from two sources, a cloud phonebook service and the PBX, into
 * groups of the local contact list, and schedules a daily automatic run. A sync fetches contacts
 * over HTTP (XML from the cloud, CSV text from the PBX) and writes them to a temporary CSV file.
 * It then hands that file to ImportContactsWorker, which clears the target group, imports each
 * line on a SwingWorker background thread and finishes on the event thread. Per-source state lives
 * in the configuration service: the auto-sync switches and a last-sync time paired with the host
 * or address it came from, so a changed server resets incremental sync to zero. The last-sync time
 * is written only after an import succeeds, and a busy flag on each ParentGroup constant keeps two
 * imports from filling the same group at once.
 */
package net.java.dalvinix.communicator.plugin.contacts;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.dalvinix.communicator.plugin.contacts.Resources.PhoneBookType;
import org.jitsi.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.CloudUtils;
import net.java.dalvinix.communicator.util.HttpConnUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PbxInfo;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 共有連絡先系ユーティリティ
 *
 */
public class SharedContactUtils {
	/**
	 * logger
	 */
	private static final Logger logger = Logger.getLogger(SharedContactUtils.class);

	/**
	 * 最終同期電話帳種別
	 */
	private static final String LATEST_SYNC_PHONEBOOK_TYPE = "plugin.generalconfig.LATEST_SYNC_PHONE_BOOK";

	/**
	 * 自動同期 PBX機能契約時ON:有効/OFF:無効
	 */
	public static final String AUTO_SYNC_PBX_CONTACTS = "plugin.generalconfig.AUTO_SYNC_CONTACTS_PBX";
	/**
	 * 自動同期 クラウド契約形態ON:有効/OFF:無効
	 */
	public static final String AUTO_SYNC_CLOUD_CONTACTS = "plugin.generalconfig.AUTO_SYNC_CONTACTS_CLOUD";

	/**
	 * 最終同期日時(PBX)
	 */
	public static final String AUTO_SYNC_PBX_CONTACTS_TIME = "plugin.generalconfig.AUTO_SYNC_CONTACTS_PBX_TIME";
	/**
	 * 最終同期日時(クラウド)
	 */
	public static final String AUTO_SYNC_CLOUD_CONTACTS_TIME = "plugin.generalconfig.AUTO_SYNC_CONTACTS_CLOUD_TIME";

	/**
	 * 最終同期対象(PBX)
	 */
	public static final String AUTO_SYNC_PBX_CONTACTS_TARGET = "plugin.generalconfig.AUTO_SYNC_CONTACTS_PBX_TARGET";
	/**
	 * 最終同期対象(クラウド)
	 */
	public static final String AUTO_SYNC_CLOUD_CONTACTS_TARGET = "plugin.generalconfig.AUTO_SYNC_CONTACTS_CLOUD_TARGET";

	/**
	 * 同期命令
	 */
	public enum SyncOrderType {
		/**
		 * 自動同期
		 */
		AUTO,
		/**
		 * 手動同期
		 */
		MANUAL,
	}

	/**
	 * 共有連絡先の種別
	 */
	public enum SharedContactType {
		/**
		 * クラウド契約(クラウド連絡先同期)
		 */
		CLOUD,
		/**
		 * PBX共有連絡先
		 */
		PBX,
	}

	/**
	 * 最終更新電話帳種別を取得する
	 * @return 最終更新電話帳種別
	 */
	public static String getLatestSyncPhoneBookType() {
		// This pair reads and writes through ContactListActivator's configuration service, while
		// the auto-sync and last-sync settings below go through UtilActivator's.
		ConfigurationService config = ContactListActivator.getConfigurationService();

		return config.getString(LATEST_SYNC_PHONEBOOK_TYPE);
	}

	/**
	 * 最終更新電話帳種別を設定する
	 * @param type 最終更新電話帳種別
	 */
	public static void setLatestSyncPhoneBookType(String type) {
		ConfigurationService config = ContactListActivator.getConfigurationService();

		config.setProperty(LATEST_SYNC_PHONEBOOK_TYPE, type);
	}

	/**
	 * 共有連絡先自動同期可否を取得する
	 * @return	true:自動同期する/false:自動同期しない
	 */
	public static boolean isAutoSyncPBXContacts() {
		ConfigurationService config = UtilActivator.getConfigurationService();

		// Defaults to false, so auto-sync stays off until the property is set.
		return (config.getBoolean(AUTO_SYNC_PBX_CONTACTS, false));
	}

	/**
	 * 共有連絡先自動同期可否を取得する
	 * @return	true:自動同期する/false:自動同期しない
	 */
	public static boolean isAutoSyncCloudContacts() {
		ConfigurationService config = UtilActivator.getConfigurationService();

		return (config.getBoolean(AUTO_SYNC_CLOUD_CONTACTS, false));
	}

	/**
	 * 最終同期日時を取得する.
	 * @return 最終同期日時
	 */
	public static long getLastSyncTime(SharedContactType contactType, String target) {
		// The stored time only counts for the target it was saved with. If the current host or PBX
		// address differs, 0 is returned and callers then request everything since the epoch.
		// target must be non-null because equals is called on it.
		ConfigurationService config = UtilActivator.getConfigurationService();

		if (contactType == SharedContactType.CLOUD) {
			if (target.equals(config.getString(AUTO_SYNC_CLOUD_CONTACTS_TARGET))) {
				return (config.getLong(AUTO_SYNC_CLOUD_CONTACTS_TIME, 0));
			}
		} else {
			if (target.equals(config.getString(AUTO_SYNC_PBX_CONTACTS_TARGET))) {
				return (config.getLong(AUTO_SYNC_PBX_CONTACTS_TIME, 0));
			} else {
				// Only the PBX branch logs a mismatch; a cloud target mismatch falls through
				// silently to 0.
				logger.error("PBX has changed[" + target + "]: return 0");
			}
		}

		return 0;
	}

	/**
	 * 最終同期日時をターゲットに対して設定する
	 * @param time 最終同期日時
	 */
	public static void setLastSyncTime(SharedContactType contactType, String target, long time) {
		// Time and target are always written together, so getLastSyncTime can tell whether the
		// stored time belongs to the server now being asked.
		ConfigurationService config = UtilActivator.getConfigurationService();

		if (contactType == SharedContactType.CLOUD) {
			config.setProperty(AUTO_SYNC_CLOUD_CONTACTS_TIME, time);
			config.setProperty(AUTO_SYNC_CLOUD_CONTACTS_TARGET, target);
		} else {
			config.setProperty(AUTO_SYNC_PBX_CONTACTS_TIME, time);
			config.setProperty(AUTO_SYNC_PBX_CONTACTS_TARGET, target);
		}
	}

	/**
	 * 共有連絡先同期処理(自動同期処理 定時実行)
	 *
	 */
	public static void startSyncSharedContacts() {
		logger.info("startSyncSharedContact -------------------------");

		// Records whether either source has auto-sync on; with both off, no next run is scheduled
		// and the daily cycle stops.
		boolean flg = false;
		// PBX共有連絡先
		if (isAutoSyncPBXContacts()) {
			flg = true;
			syncSharedContact(SyncOrderType.AUTO, SharedContactType.PBX);
		}

		// Cloud連絡先
		if (isAutoSyncCloudContacts()) {
			flg = true;
			syncSharedContact(SyncOrderType.AUTO, SharedContactType.CLOUD);
		}

		if (flg) {
			Calendar cal = Calendar.getInstance();
			// Aims for 2:00 today; if that moment has already passed, the check below moves it to
			// 2:00 tomorrow.
			cal.set(Calendar.HOUR_OF_DAY, 02);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			if(cal.getTimeInMillis() < System.currentTimeMillis()) {
				cal.add(Calendar.DATE, 1);
			}
			Random random = new SecureRandom();
			// nextInt(10800) adds 0 to 10799 seconds, spreading clients over 02:00:00 to 04:59:59
			// so they don't all hit the servers at the same instant.
			cal.add(Calendar.SECOND, random.nextInt(60 * 60 * 3));	// 02:00〜05:00の間で処理を実行する

			logger.info("===========> set syncSharedContacts NextTime: " + cal.getTime());

			// A daemon timer does not keep the JVM alive. Each run makes a fresh one-shot timer,
			// and the task cancels its own timer before re-entering this method, which schedules
			// the next day's run.
			final Timer timer = new Timer(true);
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					startSyncSharedContacts();
				}
			};
			timer.schedule(task, cal.getTime());
		}
	}

	/**
	 * 共有連絡先同期処理
	 * @param syncOrder 同期命令
	 * @param contactType 共有連絡先の種別
	 * @return エラーメッセージ(エラーがある場合のみ)
	 */
	public static String syncSharedContact(SyncOrderType syncOrder, SharedContactType contactType) {
		// Without a progress monitor, no popup is shown when the import worker finishes.
		return syncSharedContact(syncOrder, contactType, null);
	}

	/**
	 * 共有連絡先同期処理
	 * @param syncOrder 同期命令
	 * @param contactType 共有連絡先の種別
	 * @param monitor 進捗表示
	 * @return エラーメッセージ(エラーがある場合のみ)
	 */
	public static String syncSharedContact(SyncOrderType syncOrder, SharedContactType contactType,
			ProgressMonitor monitor) {
		String msg = null;

		// Errors come back as message strings rather than exceptions; null means no error was
		// detected, not that the import has finished, since imports complete asynchronously.
		switch (contactType) {
			case CLOUD:
				msg = syncCloudContact(syncOrder, monitor);
				break;

			case PBX:
				msg = syncPBXContact(syncOrder, monitor);
				break;

			default:

		}

		return msg;
	}

	/**
	 * クラウド連絡先同期<br/>
	 * ログイン後に連絡先を取得し、非同期でインポートする。<br/>
	 * @param syncOrder 同期命令
	 * @param monitor 進捗(nullの場合は無し)
	 * @return エラーメッセージ(エラーがある場合のみ)
	 */
	private static String syncCloudContact(SyncOrderType syncOrder, ProgressMonitor monitor) {
		String serviceType = UtilActivator.getConfigurationService().getString(
				"plugin.generalconfig.EXTSYS_MOT_SERVICE_TYPE");
		// Credentials come from the cloud login check; a null result or an invalid user skips to
		// the error returns at the end.
		CloudUtils.CloudUserInfo userInfo = CloudUtils.loginCheck(serviceType);
		if ((userInfo != null) && userInfo.isValid()) {
			String errMsg = null;

			// cloud
			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(4);

			nameValuePair.add(new BasicNameValuePair("ContClientCd", userInfo.getCustomerCode()));
			nameValuePair.add(new BasicNameValuePair("uid", userInfo.getUserId()));
			nameValuePair.add(new BasicNameValuePair("pw", userInfo.getPassword()));
			nameValuePair.add(new BasicNameValuePair("SortOrder", "0"));
			// The cloud host doubles as the sync target, so switching hosts makes the stored
			// last-sync time count as 0.
			String target = CloudUtils.getCloudHost(serviceType);
			if (syncOrder == SyncOrderType.AUTO) {
				// SimpleDateFormat.format accepts a Number as epoch milliseconds, so a stored time
				// of 0 is sent as the epoch in the local time zone. That asks the server for all
				// contacts. Manual sync omits LastUpdateTime entirely.
				String time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(getLastSyncTime(SharedContactType.CLOUD, target));
				nameValuePair.add(new BasicNameValuePair("LastUpdateTime", time));
			}

			StringBuilder path = new StringBuilder();
			path.append(userInfo.getVirtual()).append("/outside_api/cloudphonebook/");
			path.append("getCloudPhonebookListAction").append(".aspx");

			InputStream stream = HttpConnUtils.sendPostRequest(CloudUtils.CLOUD_SCHEME,
					userInfo.getDomain(), path.toString(), nameValuePair, "UTF-8");
			// A null stream is the connection failure signal from HttpConnUtils.
			if (stream == null) {
				return UtilActivator.getResources().getI18NString("plugin.contacts.sharedcontactutils.ERROR_FAILED_TO_CONNECT_SERVER");
			}

			// 最終同期時刻(取込み成功時に更新)
			long syncTime = System.currentTimeMillis();

			// Captured before the download so that contacts changed on the server during the
			// transfer are picked up by the next incremental sync.
			BufferedReader reader = null;
			OutputStreamWriter writer = null;
			File outFile = null;
			boolean response = false;

			try {
				// 作業ファイルを作成
				outFile = File.createTempFile("cloudContactList", ".csv");
				writer = new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8".toString());

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// DOCTYPE宣言を禁止し、外部エンティティを読み込まない
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(stream);

				// The children of the document's first node are scanned. Non-element children such
				// as whitespace text are skipped by the node-type check.
				Node root = doc.getFirstChild();

				int current = 0;
				int contactCnt = 0;

				if ((root != null) && root.hasChildNodes()) {
					NodeList nodes = root.getChildNodes();
					for (int i = 0; i < nodes.getLength(); i++) {
						if ((monitor != null) && monitor.isCanceled()) {
							response = false;
							errMsg = UtilActivator.getString("service.gui.CANCELED");
							break;
						}

						Node n = nodes.item(i);

						if (n.getNodeType() == Node.ELEMENT_NODE) {
							String tag = n.getNodeName();
							String val = n.getTextContent();

							// 取得結果("true"/"false")
							if ("Result".equals(tag)) {
								// The download counts as a success only if a Result element says
								// "true"; a reply without one leaves response false and takes the
								// failure path.
								response = "true".equalsIgnoreCase(val);
							} else if ("Message".equals(tag)) {
								// 取得結果メッセージ
								errMsg = val;
							} else if ("CloudPhonebookCount".equals(tag)) {
								// Cloud連絡先件数
								try {
									// 連絡先件数から作業サイズを設定する
									if (monitor != null) {
										// The monitor maximum uses the server's count, while
										// progress counts every CloudPhonebook element, including
										// those dropped for lacking a phone number.
										monitor.setMaximum(Integer.parseInt(val));
									}
								} catch (NumberFormatException e) {
									logger.error("Failed to parse CloudPhonebookCount: " + val + " : " + e);
								}
							} else if ("CloudPhonebook".equals(tag)) {
								// <CloudPhonebook>に格納された連絡先
								CloudUtils.CloudPhonebookData data = new CloudUtils.CloudPhonebookData(n);
								// 連絡先をcsv形式でバッファリングする
								if (data.hasPhoneNum()) {
									// The running index passed to getCSVString only advances for
									// contacts that are written. For example, if the second of
									// three entries has no number, the others get 0 and 1.
									writer.write(data.getCSVString(contactCnt++));
								}

								if (monitor != null) {
									current++;
									monitor.setProgress(current);
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				// Parse and write failures are logged and mark the download as failed.
				logger.error(ex);
				// Any parse or write exception marks the whole download failed, so nothing is
				// imported and the partial file is deleted below.
				response = false;
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
					if (writer != null) {
						writer.close();
					}
					if (stream != null) {
						stream.close();
					}
				} catch (Exception ignore) {
				}
			}

			// On success the worker takes ownership of the temp file (mDeleteFile) and deletes it
			// in done(). The cloud last-sync time is only stored there after the import succeeds.
			// null is returned at once while the import is still running.
			if (response) {
				if (outFile != null && outFile.isFile()) {
					 ImportContactsWorker importWorker = new ImportContactsWorker(ParentGroup.CLOUD,
							 outFile, monitor);
					 importWorker.mSyncTarget = target;
					 importWorker.mSyncTime = syncTime;
					 importWorker.mDeleteFile = true;
					 importWorker.execute();
				}
				return null;
			} else {
				// On failure or cancel the partial work file is removed here because no worker
				// will receive it.
				if (outFile != null) {
					outFile.delete();
				}
				// A server Message, or the cancel text, takes priority; a generic message is used
				// only when neither was set.
				if ((errMsg == null) || (errMsg.length() <= 0)) {
					// エラーステートメントがない場合は固定文言を設定する
					errMsg = UtilActivator.getString("plugin.contacts.cloudutils.ERROR_FAILED_TO_GET_CONTACTS");
				}
			}

			return errMsg;
		} else {
			// An invalid login returns its own message; only a null login result falls back to the
			// generic invalid-user text.
			if (userInfo != null) {
				return userInfo.getErrorMsg();
			}
		}

		return UtilActivator.getString("plugin.contacts.cloudutils.ERROR_INVALID_USER");
	}

	/**
	 * PBX共有連絡先同期。<br/>
	 * プロトコルプロバイダから自身のアカウント情報を取得し、<br/>
	 * PBXの共有連絡先を取得する。<br/>
	 * @param syncOrder 同期命令
	 * @param monitor 進捗(nullの場合は無し)
	 * @return エラーメッセージ(エラーがある場合のみ)
	 */
	private static String syncPBXContact(SyncOrderType syncOrder, ProgressMonitor monitor) {
		ProtocolProviderService pps =
				ContactListActivator.getActiveProtocolProviderService();
		// With no active provider, nothing is done and no error is reported.
		if (pps == null) {
			return null;
		}

		AccountID accountID = pps.getAccountID();
		String msg = null;
		if (accountID != null) {
			PbxInfo pbxInfo = new PbxInfo(accountID);

			String uid = accountID.getUserID();
			if (uid != null && pbxInfo.getIpAddress() != null) {
				String tenantCode = pps.getAccountID().getAccountPropertyString("TENANT_CODE");
				// The PBX expects the tenant code prefixed to the user ID; for example, tenant
				// "T1" and user "200" give uid "T1200".
				if (tenantCode != null) {
					uid = tenantCode + uid;
				}

				AbstractMap.SimpleEntry<PhoneBookType, Boolean> result =
						getPBXPhonebookType(syncOrder, pbxInfo);
				// null here means the type query could not connect at all.
				if (result == null) {
					return UtilActivator.getString("plugin.contacts.sharedcontactutils.ERROR_FAILED_TO_CONNECT_SERVER");
				}

				// When the PBX reported no recognizable type, SAXA is assumed.
				PhoneBookType phoneBookType = (result.getKey() == null) ?
						PhoneBookType.SAXA : result.getKey();
				boolean hasNew = result.getValue().booleanValue();

				// The has-new flag only limits automatic runs; a manual sync always downloads the
				// full list.
				if ((syncOrder == SyncOrderType.AUTO) && !hasNew) {
					// AutoSyncの場合、更新がなければ何もせずに終了
					logger.info("AUTOSYNC: PBX[" + pbxInfo.getIpAddress() + "] hasn't new contacts.(do nothing)");
					return null;
				}

				msg = getPBXContactList(pbxInfo, tenantCode, uid, phoneBookType, monitor);
			} else {
				msg = UtilActivator.getString(
						"plugin.contacts.sharedcontactutils.ERROR_FAILED_TO_CONNECT_SERVER");
			}
		}

		return msg;
	}

	/**
	 * PBX共有連絡先の電話帳種別及び更新有無を取得する
	 * @param syncType 自動同期/手動同期
	 * @param pbxInfo PBX情報
	 * @return PBX共有連絡先の電話帳種別及び更新有無
	 */
	private static AbstractMap.SimpleEntry<PhoneBookType, Boolean> getPBXPhonebookType(SyncOrderType syncType,
			PbxInfo pbxInfo) {
		// If the PBX address differs from the stored target, this formats time 0, so the PBX
		// compares against the epoch and should report new data.
		String lastCheckTime = new SimpleDateFormat("yyyyMMddHHmmss").format(
				getLastSyncTime(SharedContactType.PBX, pbxInfo.getIpAddress()));

		// The query has the form phonebook_type.cgi?mode=3&ts=<yyyyMMddHHmmss>&auto=AT or MT, plus
		// &tid=<tenant> when a tenant code exists.
		StringBuilder buf = new StringBuilder("cgi-bin/phonebook_type.cgi");
		buf.append("?").append("mode").append("=3");
		buf.append("&").append("ts").append("=").append(lastCheckTime);
		buf.append("&").append("auto").append("=");
		buf.append((syncType == SyncOrderType.AUTO) ?
				"AT" : "MT");

		String tenantCode = null;
		ProtocolProviderService pps = ContactListActivator.getActiveProtocolProviderService();
		if (pps != null) {
			tenantCode = pps.getAccountID().getAccountPropertyString("TENANT_CODE");
		}
		if (tenantCode != null && !tenantCode.isEmpty()) {
			buf.append("&").append("tid").append("=").append(tenantCode);
		}

		String type = null;
		// Starts true, so a reply without a timeStamp line counts as having new contacts; only a
		// timeStamp value other than "OK" turns it false.
		boolean flg = true;
		InputStream stream = HttpConnUtils.sendGetRequest(HttpConnUtils.Scheme.HTTP,
				pbxInfo.getHttpAddr(), buf.toString());
		if (stream != null) {
			InputStreamReader isr = null;
			BufferedReader br = null;

			try {
				isr = new InputStreamReader(stream);
				br = new BufferedReader(isr);

				String str;
				// The reply is read as key=value lines; unknown lines are ignored, and later lines
				// override earlier ones.
				while ((str = br.readLine()) != null) {
					if (str.startsWith("type=")) {
						type = str.substring("type=".length());
					} else if (str.startsWith("timeStamp=")) {
						String val = str.substring("timeStamp=".length());
						flg = "OK".equalsIgnoreCase(val);
					}
				}
			} catch (IOException e) {
				// A read error still returns an entry built from whatever lines were parsed before
				// it.
				e.printStackTrace();
			} finally {
				try {
					if (br != null) {
						br.close();
					}
					if (isr != null) {
						isr.close();
					}
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Reaching here means the PBX answered, even if type is null; only a failed connection
			// returns null.
			return new AbstractMap.SimpleEntry<PhoneBookType, Boolean>(
					PhoneBookType.fromValue(type), flg);
		}

		return null;
	}

	/**
	 * PBX共有連絡先情報を取得する
	 * @param pbxInfo PBX情報
	 * @param tenantCode テナントコード
	 * @param uid ログインユーザID
	 * @param phoneBookType 電話帳種別
	 * @param monitor 進捗(nullの場合は無し)
	 * @return エラーメッセージ(エラーがある場合のみ)
	 */
	private static String getPBXContactList(PbxInfo pbxInfo, String tenantCode, String uid,
			PhoneBookType phoneBookType, ProgressMonitor monitor) {
		// mode 3 and cid 0000 are sent as fixed values; uid already carries any tenant prefix, and
		// type selects the phone book format.
		String mode = "3";
		String cid = "0000";

		StringBuilder buf = new StringBuilder();
		buf.append("cgi-bin/phonebook2.cgi");
		buf.append("?").append("mode").append("=").append(mode);
		buf.append("&").append("cid").append("=").append(cid);
		buf.append("&").append("uid").append("=").append(uid);
		buf.append("&").append("type").append("=");
		buf.append(phoneBookType.getKey());
		if (tenantCode != null && !tenantCode.isEmpty()) {
			buf.append("&").append("tid").append("=").append(tenantCode);
		}

		String errMsg = null;
		InputStream stream = HttpConnUtils.sendGetRequest(HttpConnUtils.Scheme.HTTP,
				pbxInfo.getHttpAddr(), buf.toString());
		if (stream != null) {
			// The address becomes the sync target only when present. Without it no last-sync time
			// is stored, and the next automatic run compares against 0.
			String syncTarget = null;
			long syncTime = System.currentTimeMillis();
			if (pbxInfo.getIpAddress() != null && !pbxInfo.getIpAddress().isEmpty()) {
				// 最終情報取得の時刻(取込み成功時に更新)
				syncTarget = pbxInfo.getIpAddress();
			}

			InputStreamReader isr = null;
			BufferedReader br = null;
			OutputStreamWriter writer = null;
			File outFile = null;
			boolean result = true;

			try {
				outFile = File.createTempFile("pbxContactList", ".csv");
				writer = new OutputStreamWriter(new FileOutputStream(outFile),
						phoneBookType.getCharCode());

				// The same character set, taken from the phone book type, is used for reading the
				// reply, writing the work file and later importing it, so the bytes pass through
				// unchanged.
				isr = new InputStreamReader(stream, phoneBookType.getCharCode());
				br = new BufferedReader(isr);

				String str;
				if (monitor != null) {
					monitor.setProgress(0);
					// The maximum of 3000 is a fixed cap; progress counts lines, so larger lists
					// just keep the bar full.
					monitor.setMaximum(3000);	// 3000件以上の連絡先は考慮しない
				}
				int i = 0;
				while ((str = br.readLine()) != null) {
					if (monitor != null) {
						if (monitor.isCanceled()) {
							// 中断
							result = false;
							errMsg = UtilActivator.getString("service.gui.CANCELED");
							break;
						}
						monitor.setProgress(i++);
					}

					// Lines are copied unchanged with "\n" endings; parsing into contacts happens
					// later in the worker.
					writer.write(str + "\n");
				}
			} catch (Exception ex) {
				logger.error(ex);
				result = false;
				errMsg = UtilActivator.getString(
						"plugin.contacts.sharedcontactutils.ERROR_TO_SYNC_CONTACTS");
			} finally {
				try {
					if (br != null) {
						br.close();
					}
					if (writer != null) {
						writer.close();
					}
					if (stream != null) {
						stream.close();
					}
				} catch (Exception ignore) {
				}
			}

			// An empty but successful download imports nothing and leaves the shared group
			// untouched. It still records the sync time so the next automatic run does not
			// download again.
			if (result) {
				if (outFile != null && outFile.length() > 0) {
					// チェックなしの登録
					ImportContactsWorker worker = new ImportContactsWorker(ParentGroup.SHARED,
							outFile, phoneBookType, phoneBookType.getCharCode(), monitor);
					worker.mSyncTarget = syncTarget;
					worker.mSyncTime = syncTime;
					worker.mDeleteFile = true;
					worker.execute();
					// Clearing the reference hands the file to the worker, which deletes it in
					// done(); the delete below then applies only to failed or empty downloads.
					outFile = null;
				} else if (syncTarget != null) {
					setLastSyncTime(SharedContactType.PBX, syncTarget, syncTime);
				}
			}
			if (outFile != null) {
				outFile.delete();
			}
		} else {
			errMsg = UtilActivator.getString(
					"plugin.contacts.sharedcontactutils.ERROR_FAILED_TO_CONNECT_SERVER");
		}

		return errMsg;
	}

	/**
	 * import contact worker parent group.
	 */
	public enum ParentGroup {
		/**
		 * 個別登録連絡先.
		 */
		OWN,
		/**
		 * PBX共有連絡先.
		 */
		SHARED,
		/**
		 * Cloud連絡先.
		 */
		CLOUD;

		/**
		 * 作業中フラグ(true:作業中/false:未作業).
		 */
		private volatile boolean flg = false;

		/**
		 * 作業中フラグを返却する.
		 * @return true:Busy/false:未作業
		 */
		public boolean isBusy() {
			return flg;
		}

		/**
		 * 作業中フラグを設定する.
		 * @param isBusy true:Busy/false:未作業
		 */
		public void setBusy(boolean isBusy) {
			flg = isBusy;
		}
	}

	/**
	 * Cloud/PBX共有連絡先インポート処理の非同期スレッド<br/>
	 * ProgressMonitorがある場合は進捗と結果をPopup表示する。<br/>
	 */
	public static class ImportContactsWorker extends SwingWorker<String, String> {
		/**
		 * parent group
		 */
		private ParentGroup mParentGroup;
		/**
		 * source
		 */
		private File mFile;
		/**
		 * phonebook type
		 */
		private PhoneBookType mPhoneType;
		/**
		 * importing charcode
		 */
		private String mCharCode;
		/**
		 * progress monitor
		 */
		private ProgressMonitor mMonitor;
		/**
		 * sync target whose last sync time is stored after a successful import
		 */
		private String mSyncTarget;
		/**
		 * last sync time to store
		 */
		private long mSyncTime;
		/**
		 * true when the source is a work file to be removed after import
		 */
		private boolean mDeleteFile;
		/**
		 * true when this worker set the busy flag
		 */
		private boolean mOwnsBusy;

		/**
		 * コンストラクタ(クラウド用)
		 * @param parentGroup インポート連絡先の親グループ
		 * @param file ImportするCSVファイル
		 * @param monitor 進捗モニタ
		 */
		public ImportContactsWorker(ParentGroup parentGroup, File file, ProgressMonitor monitor) {
			// PhoneBookTypeはSAXA、文字コードはUTF-8固定
			this(parentGroup, file, PhoneBookType.SAXA, "UTF-8", monitor);
		}

		/**
		 * コンストラクタ(共有連絡先/クラウド用)
		 * @param parentGroup インポート連絡先の親グループ
		 * @param file ImportするCSVファイル
		 * @param phoneType 登録するCSVの電話帳種別
		 * @param charCode 取込みのキャラクタセット
		 * @param monitor 進捗モニタ
		 */
		public ImportContactsWorker(ParentGroup parentGroup, File file,
				PhoneBookType phoneType, String charCode, ProgressMonitor monitor) {
			// The sync target, time and delete flag are not constructor arguments; callers in this
			// class set those fields directly before execute().
			mParentGroup = parentGroup;
			mFile = file;
			mPhoneType = phoneType;
			mCharCode = charCode;
			mMonitor = monitor;
		}

		/**
		 * imports contacts file.
		 * @return error message
		 */
		@Override
		protected String doInBackground() throws Exception {
			// The check and set happen under the constant's lock, so only one worker per group can
			// claim it. A worker that finds it busy returns an error without setting mOwnsBusy, so
			// its done() leaves the other worker's flag alone.
			synchronized (mParentGroup) {
				if (mParentGroup.isBusy()) {
					return UtilActivator.getString(
							"plugin.contacts.sharedcontactutils.ERROR_PARENTGROUP_IS_BUSY");
				}

				mParentGroup.setBusy(true);
				mOwnsBusy = true;
			}

			// 電話帳種別
			SharedContactUtils.setLatestSyncPhoneBookType(mPhoneType.toString());

			// 指定された親グループを取得し配下のノードを削除する
			ContactListServiceImpl service = ContactListActivator.getContactListService();
			ContactGroupImpl parentGroup;
			switch (mParentGroup) {
				case OWN:
					parentGroup = service.getOwnGroup();
					break;

				case SHARED:
					parentGroup = service.getSharedGroup();
					break;

				case CLOUD:
					parentGroup = service.getCloudGroup();
					break;

				default:
					return null;
			}

			// 配下のノードを削除
			parentGroup.removeAll();

			// インポート処理
			int current = 0;
			// Progress is measured in bytes of the file, while each line's size is estimated by
			// encoding it plus a CRLF in ContactListServiceImpl.CHARCODE.
			int lengthOfTask = (int) mFile.length();

			FileInputStream fis = null;
			InputStreamReader is = null;
			BufferedReader inReader = null;

			int contactCnt = 0;
			try {
				fis = new FileInputStream(mFile);
				is = new InputStreamReader(fis, mCharCode);
				inReader = new BufferedReader(is);
				if (mMonitor != null) {
					mMonitor.setProgress(0);
					mMonitor.setMaximum((int) mFile.length());
				}

				String line = null;
				// The loop ends at end of file, on worker cancellation, or when the user cancels
				// the monitor; stopping early still returns null and done() decides what to
				// report.
				while ((line = inReader.readLine()) != null && !isCancelled() &&
						!((mMonitor != null) && mMonitor.isCanceled())) {
					Object[] ret = ImportContactDialog.importContact(mPhoneType, line);
					// Lines that importContact cannot turn into a contact are skipped before the
					// byte count is updated, so progress does not advance for them.
					if (ret == null) {
						continue;
					}

					ContactImpl contact = (ContactImpl) ret[0];
					String groupName = (String) ret[1];

					// コンタクトを登録する
					if (contact != null) {
						ImportContactDialog.addContactToGroup(parentGroup, contact, groupName);
						contactCnt++;
					}

					current += ContactListServiceImpl.CHARCODE.getByteLength(line + "\r\n");
					// SwingWorker.setProgress accepts only 0 to 100, so the value is set only
					// while below the total; for example, 500 of 2000 bytes gives 25.
					if (current < lengthOfTask) {
						setProgress(100 * current / lengthOfTask);
					}
					// The published byte text reaches the monitor's note through process() on the
					// event thread.
					publish(current + "/" + lengthOfTask + " bytes");
				}

			} catch (Exception e) {
				// A read failure returns an error, but the finally block still notifies the
				// contact list if some contacts were already added.
				return UtilActivator.getString(
						"plugin.contacts.sharedcontactutils.ERROR_TO_SYNC_CONTACTS");
			} finally {
				try {
					if (inReader != null) {
						inReader.close();
					}
					if (is != null) {
						is.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (IOException ignore) {
				}

				if (contactCnt > 0) {
					// 連絡先リストに通知
					ContactListActivator.sendUpdateNotification();
				}
			}

			return null;
		}

		@Override
		protected void process(List<String> chunks) {
			// Only the notes are set here, one after another, so the last chunk in each batch is
			// what remains visible.
			if (mMonitor != null) {
				for (String message : chunks) {
					mMonitor.setNote(message);
				}
			}
		}

		/**
		 * Runs on the event thread after doInBackground returns, whatever the outcome, so this is
		 * where the busy flag is released and the work file removed.
		 */
		@Override
		public void done() {
			// 画面表示
			String title = (mParentGroup == ParentGroup.CLOUD) ?
					Resources.getString("plugin.contacts.SYNC_CLOUD_CONTACTS") :
					Resources.getString("plugin.contacts.SYNC_PBX_CONTACTS");
			String msg = null;

			try {
				// A String result here is an error message. Null means the import finished or was
				// stopped.
				Object ret = get();
				if (ret instanceof String) {
					msg = (String) ret;
				}
			} catch (Exception ex) {
				logger.error("error occured while import shared contacts[" +
						mParentGroup + "]: " + ex);
				msg = Resources.getString(
						"plugin.contacts.sharedcontactutils.ERROR_TO_SYNC_CONTACTS");
			}

			// Success requires no error message and neither the worker nor the monitor cancelled.
			// A monitor cancel without a worker cancel leaves msg null and skips saving and the
			// sync-time update.
			if (this.isCancelled()) {
				msg = Resources.getString("service.gui.CANCELED");
			} else if ((msg == null) && ((mMonitor == null) || !mMonitor.isCanceled())) {
				msg = Resources.getString("plugin.contacts.sharedcontactutils.DONE_TO_SYNC_CONTACTS");

				// 保存
				ContactListActivator.getContactListService().getStorageManager().writeContactList();

				// 同期登録後、すぐに最新表示を反映する
				ContactListActivator.getContactListService().getContactList().renewList();

				// The sync time captured before the download is stored only here, after a full
				// import, so a failed import makes the next automatic run retry with the old time.
				if (mSyncTarget != null) {
					setLastSyncTime((mParentGroup == ParentGroup.CLOUD) ?
							SharedContactType.CLOUD : SharedContactType.PBX, mSyncTarget, mSyncTime);
				}
			}

			// The flag is cleared only by the worker that set it, including the path where the
			// group switch returned early.
			if (mOwnsBusy) {
				mParentGroup.setBusy(false);
			}
			if (mDeleteFile) {
				mFile.delete();
			}
			// Automatic runs pass no monitor, so they finish without a popup; manual runs close
			// the monitor and show the result or error.
			if (mMonitor != null) {
				mMonitor.close();
				ContactListActivator.getUIService().getPopupDialog()
					.showMessagePopupDialog(msg, title, 1);
			}
		}
	}
}
