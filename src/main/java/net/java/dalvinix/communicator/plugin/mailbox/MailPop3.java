/*
 * Fetches mails from a POP3 server and saves the base64 attachment of each mail whose X-Mailer
 * header starts with a fixed prefix into a configured directory. Settings are read once in the
 * constructor. The expected call order is connectServer, then retract, then close, with cancel
 * usable from another thread during retract. The socket and its reader/writer are set by a worker
 * thread in connect and then shared by every command. The UIDs already handled are kept in a
 * private persistent file, so each later retract retrieves only mails it has not processed.
 */
package net.java.dalvinix.communicator.plugin.mailbox;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.fileaccess.FileAccessService;
import net.java.dalvinix.communicator.util.Base64;
import net.java.dalvinix.communicator.util.CompileUtils;
import net.java.dalvinix.communicator.util.InputCheckUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ProxyConfig;

public class MailPop3 {
	private static final Logger logger = Logger.getLogger(MailPop3.class.getName());
	
	static final String DEFAULT_SERVER = "";
	static final int DEFAULT_PORT = 110;
	static final int DEFAULT_TIMEOUT = 10;
	static final int DEFAULT_RECV_DELAY_TIME = 10;
	static final int DEFAULT_AUTO_RECEIVE_INTERVAL = 0;

	// config.
	static final String TAG_SERVER = "plugin.mailbox.POP_SERVER";
	/**
	 * The port defaults to 995 when SSL is on and to DEFAULT_PORT otherwise, as chosen in the
	 * constructor.
	 */
	static final String TAG_PORT = "plugin.mailbox.POP_PORT";
	static final String TAG_ID = "plugin.mailbox.POP_ID";
	static final String TAG_PWD = "plugin.mailbox.POP_PWD";
	static final String TAG_USE_SSL = "plugin.mailbox.POP_USE_SSL";
	static final String TAG_TIMEOUT = "plugin.mailbox.POP_TIMEOUT";
	static final String TAG_AUTO_RECEIVE = "plugin.mailbox.AUTO_RECEIVE";
	static final String TAG_AUTO_RECEIVE_INTERVAL = "plugin.mailbox.AUTO_RECEIVE_INTERVAL";
	static final String TAG_FILE_SAVE_DIR = "plugin.mailbox.FILE_SAVE_DIR";
	static final String TAG_DELETE_AFTER_RECEIVED = "plugin.mailbox.DELETE_AFTER_RECEIVED";
	static final String TAG_RECV_DELAY_TIME = "plugin.mailbox.RECEIVE_DELAY_TIME";

	/**
	 * When the proxy is enabled but neither its server nor its port is set, getProxy falls back to
	 * the SOCKS settings of ProxyConfig.
	 */
	static final String TAG_USE_PROXY = "plugin.mailbox.USE_POP_PROXY";
	static final String TAG_PROXY_SERVER = "plugin.mailbox.POP_PROXY_SERVER";
	static final String TAG_PROXY_PORT = "plugin.mailbox.POP_PROXY_PORT";
	
	/**
	 * Taken from the activator when the instance is created; the constructor dereferences it
	 * immediately.
	 */
	private ConfigurationService configService = MailboxActivator.getConfigurationService();
	/**
	 * Gates all info-level tracing in this class and in MailData.
	 */
	private boolean outputLog;
	private final MailHistoryDialog historyDialog = MailHistoryDialog.getInstance();
	
	/**
	 * Compared with startsWith on the X-Mailer value; only matching mails get their body parsed
	 * and can have an attachment saved.
	 */
	private static final String XMAILER_HEADER_PREFIX = "O24-ATCL-MAILER App";
	private static final String CRLF = "\r\n";

	/**
	 * These three stay null until connect's worker thread publishes them under the abandoned lock;
	 * sendCommand needs all three.
	 */
	private java.net.Socket sock = null;
	private BufferedReader input = null;
	private DataOutputStream output = null;

	private final String popServer;
	private final boolean useSSL;
	private final int pop3Port;
	private final String authId;
	private final String authPw;
	private final String saveDir;
	
	/**
	 * Every setting is read here once, so changes made after construction need a new instance.
	 */
	public MailPop3() {
		if (CompileUtils.isFirmType(CompileUtils.FirmType.MOTFAX)) {
			try {
				// A failed reload is only logged, and the values below are then read from whatever
				// configuration is loaded.
				configService.reloadConfiguration();	// always load latest setting.
			} catch (Exception ex) {
				logger.error("reload config failed: "+ex);
			}
		}
		
		this.outputLog = configService.getBoolean("plugin.generalconfig.OUTPUT_DEBUGLOG", false);
		
		this.popServer = configService.getString(TAG_SERVER);

		this.useSSL = configService.getBoolean(TAG_USE_SSL, false);
		
		// With SSL on and no port key, this gives 995; without SSL it gives 110.
		this.pop3Port = this.useSSL
				? configService.getInt(TAG_PORT, 995) 
				: configService.getInt(TAG_PORT, DEFAULT_PORT); 
		
		this.authId = configService.getString(TAG_ID);
		this.authPw = configService.getString(TAG_PWD);
		this.saveDir = configService.getString(TAG_FILE_SAVE_DIR);
	}
	
	/**
	 * Checks only local settings, including that saveDir exists as a directory; it does not
	 * contact the server.
	 */
	public boolean isConfigValid() {
		if (this.popServer == null || this.popServer.isEmpty()) return false;
		if (this.authId == null || this.authId.isEmpty()) return false;
		if (this.authPw == null || this.authPw.isEmpty()) return false;
		if (!InputCheckUtils.isValidPort(this.pop3Port)) return false;
		if (this.saveDir == null || this.saveDir.isEmpty()) return false;
		if (!new File(this.saveDir).isDirectory()) return false;
		return true;
	}

	/**
	 * connect to server.
	 * @return 0:success, <0:error, -1:connection error, -20: login error, -21: password not accepted
	 */
	public int connectServer() {
		// A failed connect gives -1; otherwise login's 0, -20 or -21 is passed through, and login
		// has already closed the connection on failure.
		if (connect(this.popServer, this.pop3Port)) {
			return login();
		}
		return -1;
	}

	/**
	 * connect to server.
	 * @param popserver
	 * @param port
	 * @return true if connected and the greeting was read within 5 seconds.
	 */
	private boolean connect(final String popserver, final int port) {
		if (this.outputLog) logger.info("connect to ["+popserver+":"+port+"](useSSL? "+this.useSSL+") ...");
		
		// A one-element array lets the worker thread and the caller share a flag, and it also
		// serves as their lock, so the socket is either published before the caller checks it or
		// closed by the worker after the caller gave up.
		final boolean[] abandoned = new boolean[1];
		final Thread thread = new Thread() {
			@Override
			public void run() {
				final Proxy proxy = getProxy();
				try {
					Socket s;
					if (useSSL) {
						SSLSocketFactory factory =
								(SSLSocketFactory) SSLSocketFactory.getDefault();
						s = factory.createSocket(popserver, port);
						SSLParameters params = ((SSLSocket)s).getSSLParameters();
						// Makes the handshake check the server's certificate against the host
						// name.
						params.setEndpointIdentificationAlgorithm("HTTPS");
						((SSLSocket)s).setSSLParameters(params);
						((SSLSocket)s).startHandshake();
					}
					else {
						// Only plain sockets take the Proxy object; for SSL, getProxy sets the
						// JVM's SOCKS system properties instead.
						s = new Socket(proxy);
						s.connect(new InetSocketAddress(popserver, port));
					}

					if (s.isConnected()) {
						int timeout = configService.getInt(TAG_TIMEOUT, DEFAULT_TIMEOUT);
						// The setting is in seconds, so 10 becomes 10000 ms; it bounds every later
						// readLine, which then throws SocketTimeoutException.
						s.setSoTimeout(timeout * 1000);
						// A socket that connects after the caller gave up is closed, not kept.
						synchronized (abandoned) {
							if (abandoned[0]) {
								s.close();
								return;
							}
							sock = s;
							input = new BufferedReader(new InputStreamReader(s.getInputStream()));
							output = new DataOutputStream(s.getOutputStream());
						}
						// The greeting is read after publishing, so a greeting slower than the 5 s
						// wait leaves the thread alive, and the caller then closes the socket,
						// which ends this read with an exception caught below.
						String res = input.readLine();
						if (MailPop3.this.outputLog) logger.info("response: "+res);
					}
				} catch (Exception ex) {
					logger.error("error occurred: "+ex+" (to: "+popserver+":"+port+")[proxy="+proxy+"]");
				}
			}
		};
		try {
			thread.start();
			// An interrupt only ends the wait early; the state check below decides the outcome.
			thread.join(5 * 1000);
		} catch (InterruptedException e1) {}
		synchronized (abandoned) {
			// Success needs the thread to have finished and all three fields to be set; otherwise
			// the flag makes a late connection close itself, and any socket already stored is
			// closed.
			if (thread.isAlive() || sock == null || input == null || output == null) {
				abandoned[0] = true;
				if (this.sock != null) {
					try { this.sock.close(); }
					catch (IOException e1) {}
				}
				this.sock = null;
				return false;
			}
		}
		return true;
	}

	/**
	 * login.
	 * @return 0:success, -20:userid not accepted, -21:password not accepted
	 */
	private int login() {
		int retCode = 0;
		if (sendCommand("USER " + this.authId)) {
			if (sendCommand("PASS " + this.authPw)) {
				return retCode;
			}
			retCode = -21;	//password not accepted
		}
		else retCode = -20;	//userid not accepted
		try { close(); } catch (ProtocolException e) {}
		return retCode;
	}
	
	/**
	 * retract mails.
	 * @return number of receive mails, or -22 on file save error
	 * @throws ProtocolException 
	 */
	public int retract() throws ProtocolException {
		List<String> oldUIDs = readUidList();
		// A TreeMap makes the messages be processed in ascending message-number order.
		Map<Integer, String> currentUIDs = new TreeMap<Integer, String>();
		List<String> newUIDs = new ArrayList<String>();
		int saveErrCnt = 0;
		int mailCnt = 0;

		try {
			String buf;
			Pattern pattern = Pattern.compile("^(\\d+)\\s+(.*)$");
			if (sendCommand("UIDL")) {
				// The loop ends at the lone "." that closes the UIDL listing; lines that do not
				// match the pattern are logged and skipped.
				while (!(buf = this.input.readLine()).equals(".")) {
					Matcher m = pattern.matcher(buf);
					if (this.outputLog) logger.info("UIDL: "+buf+"(matches? "+m.matches()+")");
					if (m.matches()) {
						String number = m.group(1), uid = m.group(2);
						try { currentUIDs.put(Integer.parseInt(number), uid);
						} catch (NumberFormatException e) {
							logger.error("Invalid mailNo["+number+"] : "+e);
						}
					}
				}
			}
			
			MailData mdata;
			for (int number : currentUIDs.keySet()) {
				// Cancel is seen only between messages, so a retrieval in progress finishes first.
				if (isCancelled) break;
				
				String uid = currentUIDs.get(number);
				// already read ?
				if (oldUIDs.contains(uid)) {
					newUIDs.add(uid);
					continue;
				}
				// get mail data
				if (sendCommand("RETR " + number)) {	// get mail data
					try {
						mdata = new MailData(this.input);
					} catch (SocketTimeoutException ex) {
						logger.error("Socket timeout: "+uid);
						try {
							while (this.input.readLine() != null);	// flush
						} catch (IOException e) {}	// ignore this error.
						continue;
					}
					// wrap mail.
					String header = mdata.getHeader("X-Mailer");
					if (this.outputLog) logger.info(
							"Mail "+number+": header="+header+", attachedFile: "+mdata.getAttachFileName());

					// only fax mails with an attached file are saved.
					if (header != null && header.startsWith(XMAILER_HEADER_PREFIX)
							&& mdata.getAttachFileName().length() > 0) {
						// save attached file.
						File f = new File(this.saveDir, mdata.getAttachFileName());
						// if file exists or failed to save, don't delete mail for safety.
						String faxId = String.valueOf(System.currentTimeMillis());
						int retCode;
						// saveAttachedFile returns 0 when saved, -23 when the target name exists,
						// and -22 when nothing could be decoded or written.
						if ((retCode = saveAttachedFile(f, mdata.getAttachFileData())) == 0) {
							newUIDs.add(uid);
							mailCnt++;
							// delete from server
							if (this.configService.getBoolean(TAG_DELETE_AFTER_RECEIVED, true)) {
								sendCommand("DELE " + number);
							}
							// save history
							this.historyDialog.saveHistory(0, f.getAbsolutePath(), 0, faxId);
						}
						else {
							if (this.outputLog) {
								logger.warn("saveAttachedFile failed: reason="+retCode);
							}
							switch (retCode) {
							// The UID is recorded so the mail is not fetched again, but it stays
							// on the server.
							case -23:	// same file exists. : do not save mail.
								newUIDs.add(uid);
								break;
							// The UID is not recorded, so the mail is retried on the next run, and
							// a history entry carrying the error code is written.
							case -22:	// could not save file.
								saveErrCnt++;
								this.historyDialog.saveHistory(0, 
										f.getAbsolutePath(), retCode, faxId);
								break;
							}
						}
					}
					else {	// not fax mail
						// Non-matching mails are marked as seen and never deleted.
						newUIDs.add(uid);
					}
					mdata.dispose();
				}
			}
		} catch (IOException e) {
			// The finally block still writes the UID file before this exception leaves the method.
			throw new ProtocolException("Can't communicate POP3-server" + e);
		} catch (Exception e) {
			logger.error("some error occured: "+e);
			e.printStackTrace();
		} finally {
			for (String uid : currentUIDs.values()) {
				// known UIDs after a cancel or an error are kept too.
				if (oldUIDs.contains(uid) && !newUIDs.contains(uid)) newUIDs.add(uid);
			}
			// The file is overwritten, so any UID not in newUIDs, such as one the server no longer
			// lists, is forgotten.
			writeUidList(newUIDs);
			oldUIDs.clear();
			currentUIDs.clear();
			newUIDs.clear();
		}
		if (saveErrCnt > 0) {
			logger.error("Failed to save: " + saveErrCnt + " file(s).");
			return -22;	// file save error
		}
		return mailCnt;
	}

	/**
	 * Reads one UID per line. A missing service or an unreadable file gives an empty list, so
	 * every mail on the server counts as new.
	 */
	private ArrayList<String> readUidList() {
		ArrayList<String> list = new ArrayList<String>();
		FileAccessService fileAccessService = MailboxActivator.getFileAccessService();
		if (fileAccessService != null) {
			FileReader fr = null;
			BufferedReader br = null;
			try {
				File uidFile =
						fileAccessService.getPrivatePersistentFile(".recvFaxUIDs");
				if (uidFile != null && uidFile.canRead()) {
					fr = new FileReader(uidFile.getPath());
					br = new BufferedReader(fr);
					String buf;
					while ((buf = br.readLine()) != null) {
						list.add(buf);
					}
				}
			} catch (Exception ex) {
				logger.error(ex);
			} finally {
				try {
					if (br != null) br.close();
					if (fr != null) fr.close();
				} catch (IOException e) {}
			}
		}
		return list;
	}

	/**
	 * Creates the file when absent and truncates it otherwise, writing one UID per line; if the
	 * file is not writable, nothing is written.
	 */
	private void writeUidList(Collection<String> list) {
		FileAccessService fileAccessService = MailboxActivator.getFileAccessService();
		if (fileAccessService != null) {
			FileWriter fw = null;
			BufferedWriter bw = null;
			try {
				File uidFile =
						fileAccessService.getPrivatePersistentFile(".recvFaxUIDs");
				if (uidFile != null) {
					if (!uidFile.exists()) {
						if (!uidFile.createNewFile()) {
							logger.error("Failed to create file: " + uidFile.getAbsolutePath());
							return;
						}
					}
					if (uidFile.canWrite()) {
						fw = new FileWriter(uidFile, false);
						bw = new BufferedWriter(fw);
						for (String id : list) {
							bw.write(id);
							bw.newLine();
						}
					}
				}
			} catch (Exception ex) {
				logger.error(ex);
			} finally {
				try {
					if (bw != null) bw.close();
					if (fw != null) fw.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * The existence check comes before decoding, so an existing file is never overwritten.
	 */
	private int saveAttachedFile(File file, byte[] attach) {
		// if file exists, do not save mail for safety.
		if (file.exists()) {
			logger.error("[FAX] Receive error! : Same file exists."+file);
			return -23;	// same file exists
		}
		// An empty attachment, or one that decodes to nothing, writes no file and returns -22, so
		// the mail is kept on the server.
		if (attach == null || attach.length <= 0) return -22;	// nothing to save.

		// The attachment is still the base64 text collected from the body lines; the project's
		// Base64 helper turns it into the raw file bytes.
		byte[] data = Base64.decode(attach);

		if (data != null && data.length > 0) {
			// save decoded attached file.
			OutputStream os = null;
			try {
				os = new BufferedOutputStream(new FileOutputStream(file));
				os.write(data);
				os.close();
			} catch (Exception e) {
				logger.error("[FAX] Receive error! : NOT possible to write file "+file+" : "+e);
				e.printStackTrace();
				try { if (os != null) os.close(); } catch (IOException e1) {}
				// Removing a partial file keeps the next run from seeing it as an existing file
				// and returning -23 instead of retrying.
				if (file.exists()) file.delete();
				return -22;	// could not save file.
			}
			return 0;
		}
		return -22;	// nothing decoded.
	}
	
	/**
	 * Volatile because cancel runs on another thread than the retract loop that reads it.
	 */
	private volatile boolean isCancelled = false;
	/**
	 * cancel message retrieval.
	 */
	public void cancel() {
		this.isCancelled = true;
	}

	/**
	 * is finished
	 * @return true if there is no open connection
	 */
	public boolean isFinished() {
		// True before any connection and after close, because close does not null the socket.
		return (this.sock == null || this.sock.isClosed());
	}
	/**
	 * close resource.
	 * @throws ProtocolException
	 */
	public void close() throws ProtocolException {
		if (this.sock != null) {
			try {
				sendCommand("QUIT");
				this.output.close();
				this.input.close();
				this.sock.close();
			} catch (IOException e) {
				throw new ProtocolException("Can't communicate POP3-server");
			}
		}
	}

	/**
	 * Returns true for an error. For example, "+OK 2 messages" gives first token +OK and so false,
	 * and "-ERR no such message" gives true.
	 */
	private boolean responseError(String s) throws IOException {
		if (this.outputLog) logger.info("response: " + s);
		if (s != null) {
			StringTokenizer st = new StringTokenizer(s);
			String stf = st == null ? null : st.nextToken();
			// Only a reply whose first token is -ERR counts as an error. A null reply (end of
			// stream) counts as an error too.
			return stf != null && stf.equals("-ERR");
		}
		return true;
	}

	private boolean sendCommand(String command) {
		// never write the password into the log
		String logCommand = command.startsWith("PASS ") ? "PASS ****" : command;
		if (this.outputLog) logger.info("sendCommand: " + logCommand);
		try {
			// writeBytes keeps only the low byte of each char, so commands go out as single-byte
			// characters.
			this.output.writeBytes(command + CRLF);
			this.output.flush();
			// Only the first reply line is read here; for multi-line replies such as UIDL and
			// RETR, the caller reads the rest up to ".".
			if (!responseError(this.input.readLine())) {
				return true;
			}
		} catch (IOException ex) {
			logger.error("error while sendCommand["+logCommand+"] : "+ex);
			ex.printStackTrace();
			try {
				// flush
				while (this.input.readLine() != null);
			} catch (IOException ex1) { logger.error(ex1); }
		}
		return false;
	}

	/**
	 * For example, with the proxy enabled, no server key and port -1, the ProxyConfig SOCKS host
	 * and port are used; the result is a SOCKS proxy only when the host is non-empty and the port
	 * valid, and NO_PROXY otherwise.
	 */
	private Proxy getProxy() {
		Proxy proxy = Proxy.NO_PROXY;
		boolean useProxy = configService.getBoolean(TAG_USE_PROXY, false);
		if (useProxy) {
			String proxyServer = configService.getString(TAG_PROXY_SERVER);
			int proxyPort = configService.getInt(TAG_PROXY_PORT, -1);
			if ((proxyServer == null || proxyServer.isEmpty()) && proxyPort <= 0) {
				ProxyConfig proxyCfg = ProxyConfig.getInstance();
				if (proxyCfg != null) {
					proxyServer = proxyCfg.getSocksProxyServer();
					proxyPort = proxyCfg.getSocksProxyPort();
				}
			}
			if (proxyServer != null && !proxyServer.isEmpty() && InputCheckUtils.isValidPort(proxyPort)) {
				proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyServer, proxyPort));
				// These system properties apply JVM-wide and are not cleared here.
				if (this.useSSL) {
					System.setProperty("socksProxyHost", proxyServer);
					System.setProperty("socksProxyPort", String.valueOf(proxyPort));
				}
			}
		}
		return proxy;
	}

	/**
	 * Reads one RETR reply from the shared reader up to its terminating "." line and keeps the
	 * header fields, the MIME boundary, the attachment name and the base64 body text.
	 */
	private class MailData {
		private Map<String, StringBuilder> header;
		// header field name (lower case) -> value

		private String boundary;
		// boundary key for mime.
		private String fileName;
		// store attached file name.
		private StringBuilder body;

		// save mail data from server into internal data

		public MailData(BufferedReader reader) throws IOException {
			// The header is always parsed. Afterwards the rest of the message is either parsed as
			// a body or read through to ".", which leaves the reader at the next reply.
			this.header = new HashMap<String, StringBuilder>();
			this.boundary = null;
			this.fileName = null;
			this.body = new StringBuilder();
			
			// parse header.
			parseHeader(reader);
			// if the mail is a fax mail, parse body(contents) too.
			String header = getHeader("X-Mailer");
			if (header != null && header.startsWith(XMAILER_HEADER_PREFIX)) {
				parseBody(reader);
			} else {
				try {
					// flush
					while (!reader.readLine().equals("."));
				} catch (Exception ex) { logger.error("no faxmail: "+ex); ex.printStackTrace(); }
			}
		}

		/**
		 * Field names are lowercased. A continuation line is appended to the current value
		 * unchanged, so "Subject: a" followed by " b" gives "a b". A repeated field is joined with
		 * a newline, and the first blank line ends the header.
		 */
		public void parseHeader(BufferedReader reader) throws IOException {
			String buf = null;
			String tag = null;
			StringBuilder val = new StringBuilder();

			try {
				Pattern headerPattern = Pattern.compile("^(.*?): (.*)$");
				while (!(buf = reader.readLine()).equals(".")) {
					Matcher m = headerPattern.matcher(buf);
					// header.
					if (buf.matches("^\\s*$") || m.matches()) {
						if (tag != null) {
							if (this.header.containsKey(tag)) {
								this.header.get(tag).append("\n" + val.toString());
							} else {
								StringBuilder sb = new StringBuilder(val.toString());
								this.header.put(tag, sb);
							}
							// reset val.
							val.setLength(0);
						}
						// end of header field.
						if (buf.matches("^\\s*$")) break;

						// The blank-line case broke out above, so m matched and its groups are
						// set.
						tag = m.group(1).toLowerCase();
						val.append(m.group(2));
					} else {
						// folding
						if (tag != null) val.append(buf);
					}
				}
			} catch (IOException ex) { throw ex; }

			// if multipart, get boundary
			if (Pattern.compile("^multipart/.*", Pattern.CASE_INSENSITIVE)
					.matcher(getHeader("Content-Type")).matches()) {
				Matcher m = Pattern.compile("boundary=.*", Pattern.CASE_INSENSITIVE)
						.matcher(getHeader("Content-Type"));
				if (m.find()) {
					this.boundary = m.group().substring(9);
					String arr[] = this.boundary.split("\"");
					if (arr.length > 1) this.boundary = arr[1];
				}
				// extract attachfile name
				this.fileName = extractFileName(getHeader("Content-Type"));
			}
		}

		/**
		 * Stops at the first part whose line starts with an image/tiff Content-Type or an
		 * attachment Content-Disposition. It then reads that part's header lines up to a blank
		 * line and collects the base64 lines up to the next boundary or ".". Any later parts are
		 * read through and discarded.
		 */
		private void parseBody(BufferedReader reader) throws IOException {
			String buf = null;
			try {
				while (!(buf = reader.readLine()).equals(".")) {
					// extract attached file name.
					if (buf.matches("Content-Type: image/tiff;.*")
							|| buf.matches("Content-Disposition: attachment;.*")) {
						if (this.fileName == null || this.fileName.length() == 0) {
							this.fileName = extractFileName(buf);
						}
						// check additional header field of attached file.
						String buf2 = null;
						while (!(buf2 = reader.readLine()).matches("^\\s*$")) {
							if (this.fileName == null || this.fileName.length() == 0) {
								this.fileName = extractFileName(buf2);
							}
						}
						if (this.fileName == null || this.fileName.length() == 0) {
							// The fallback name is used when neither the message header nor the
							// part's own header lines carried a filename.
							this.fileName = "faxtest.tif";
						}
						// renew fileName
						Date d = getDate();
						// The prefix has the form year-month-day-hhmmss_ from the Date header,
						// which keeps names from repeated names in different mails apart.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'-'HHmmss'_'");
						this.fileName = sdf.format(d) + this.fileName;	// rename with date
						// get attached file data (base64 string)
						String boundaryRegex = "^--" + Pattern.quote(String.valueOf(this.boundary)) + ".*";
						while (!(buf2 = reader.readLine()).equals(".") && !buf2.matches(boundaryRegex)) {
							this.body.append(buf2);
						}
						// flush boundary lines, unless the end of message was already read.
						while (!buf2.equals(".") && !(buf2 = reader.readLine()).equals(".")) ;
						// flush done.
						break;
					}
				}
			} catch (IOException ex) {
				throw ex;
			} catch (Exception ex) {
				logger.error("error occured: "+ex);
				ex.printStackTrace();
			}
		}

		/**
		 * get header field data.
		 * @param key
		 * @return header data. if not found, return "".
		 */
		public String getHeader(String key) {
			// Lowercasing the key matches how parseHeader stores names, so lookups ignore case.
			key = key.toLowerCase();
			return (this.header.containsKey(key)) ? this.header.get(key).toString() : "";
		}

		// parse the Date header; falls back to the current time.
		public Date getDate() {
			String d = getHeader("Date");
			Matcher matcher = Pattern.compile("^(.*?,\\s*)?(.*)$").matcher(d);
			if (matcher.matches()) {
				d = matcher.group(2);
			}
			String[] date = d.split("\\s+");
			if (date.length < 4) return new Date();
			String month[] ={ "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
					"Oct", "Nov", "Dec" };
			int m;
			for (m = 0; m < month.length && !month[m].equals(date[1]); m++) ;
			if (m >= month.length) return new Date();
			String[] time = date[3].split(":");
			if (time.length < 3) return new Date();
			
			try {
				Calendar c = Calendar.getInstance();
				c.set(
						Integer.parseInt(date[2])
						, m, Integer.parseInt(date[0])
						, Integer.parseInt(time[0])
						, Integer.parseInt(time[1])
						, Integer.parseInt(time[2]));
				return c.getTime();
			} catch (NumberFormatException e) {
				logger.error("Failed to parse Date header: "+d+" : "+e);
				return new Date();
			}
		}

		/**
		 * get attached file
		 * @return attached file name
		 */
		public String getAttachFileName() {
			return (this.fileName == null) ? "" : this.fileName;
		}

		/**
		 * get data of attached file.(base64 encoded)
		 * @return attached file data (base64 encoded)
		 */
		public byte[] getAttachFileData() {
			// The body holds only base64 text, so the default charset encodes it byte for byte.
			return this.body.toString().getBytes();
		}

		/**
		 * Uses the same quoting rule as the boundary: filename="a.tif" yields a.tif. Text with no
		 * filename gives "".
		 */
		private String extractFileName(String text) {
			String fName = "";
			Matcher m = Pattern.compile("filename=.*", Pattern.CASE_INSENSITIVE)
					.matcher(text);
			if (m.find()) {
				fName = m.group().substring(9);
				String arr[] = fName.split("\"");
				if (arr.length > 1) fName = arr[1];
			}
			// keep only the last path component of the file name.
			int sep = Math.max(fName.lastIndexOf('/'), fName.lastIndexOf('\\'));
			if (sep >= 0) fName = fName.substring(sep + 1);
			return fName;
		}

		/**
		 * Frees the header and body buffers once the caller is done with this mail.
		 */
		public void dispose() {
			this.header.clear();
			this.body.setLength(0);
		}
	}

}
