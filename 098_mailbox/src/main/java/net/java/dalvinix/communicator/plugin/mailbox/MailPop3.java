/*
 * Fetches mail from a POP3 server, keeps only messages whose X-Mailer header starts with a fixed
 * prefix and that carry an attachment, and writes each Base64-decoded attachment into a configured
 * save directory. The constructor reads the server, port, credentials and directory from the
 * configuration service; callers then use isConfigValid, connectServer (socket connect, then USER
 * and PASS), retract and close. retract lists UIDL entries, skips UIDs recorded in a private
 * ".recvFaxUIDs" file, fetches the rest with RETR, parses each one with the inner MailData class
 * and then rewrites the UID file. Every command goes through sendCommand and shares the sock,
 * input and output fields that connect sets; cancel sets a flag that retract checks between
 * messages.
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
import java.net.ProtocolException;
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

import javax.net.ssl.SSLSocketFactory;

import net.java.dalvinix.communicator.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.service.fileaccess.FileAccessService;
import net.java.dalvinix.communicator.util.Base64;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Retrieve FAX(Attached file in e-mail) from POP3 server.
 */
public class MailPop3 {

    private static final Logger logger = Logger.getLogger(MailPop3.class.getName());
    private ConfigurationService configService = null;
    /** If true, output log is ON */
    private boolean outputLog = false;
    
    /**
     * Receives one history entry for each attachment that is saved, and one for each save that
     * fails with code -22.
     */
    private final MailHistoryDialog historyDialog;
     
    /**
     * retract and the MailData constructor both compare the X-Mailer header against this prefix; a
     * message without it has no body parsed and no file saved.
     */
    private static final String XMAILER_HEADER_PREFIX = "O24-ATCL-MAILER App";
     
    // Mail-Header change line
    private static final String CRLF = "\r\n";

    // Connect to server
    private Socket sock = null;
    /**
     * input and output are assigned by connect's worker thread while it holds the abandoned lock;
     * sendCommand, retract and MailData all read from this one reader.
     */
    private BufferedReader input = null;
    private DataOutputStream output = null;

    // FaxServer entry
    private final String str_Server;	// POP Server
    /**
     * Chooses both the socket type in connect and which default port the constructor passes to the
     * configuration lookup.
     */
    private final boolean useSSL;	// Use SSL
    private final int intPop3_Port;	// POP Port
    private final String str_AuthId;	// POP user name
    private final String str_AuthPw;	// POP password
    
    /**
     * Attachments are written here; isConfigValid requires it to name an existing directory.
     */
    private final String saveDir;
    
    
    /**
     * Constructor
     */
    public MailPop3() {
        // Initialize configurationService
        configService = MailboxActivator.getConfigurationService();

        // Set Output-Debuglog is ON(true) or OFF(false)
        outputLog = configService.getBoolean("plugin.generalconfig.OUTPUT_DEBUGLOG", false);

        historyDialog = MailHistoryDialog.getInstance();
        
        // FaxServer entry
        str_Server	= configService.getString("plugin.mailbox.POP_SERVER");
        useSSL = configService.getBoolean("plugin.mailbox.POP_USE_SSL", false);
        // The second argument to getInt is the fallback: 995 when SSL is on, 110 when it is off.
        intPop3_Port = (useSSL)
                ?
                    configService.getInt("plugin.mailbox.POP_PORT", 995)
                :
                    configService.getInt("plugin.mailbox.POP_PORT", 110);
        
        str_AuthId	= configService.getString("plugin.mailbox.POP_ID");
        str_AuthPw	= configService.getString("plugin.mailbox.POP_PWD");
        
        saveDir = configService.getString("plugin.mailbox.FILE_SAVE_DIR");
    }

    /**
     * Returns false when the server, user or password is null or empty, when the port lies outside
     * 0 to 65535, or when the save directory is missing or is not an existing directory; no
     * network access is made.
     */
    public boolean isConfigValid() {
        
        if (   str_Server == null || str_Server.length() == 0
            || str_AuthId == null || str_AuthId.length() == 0
            || str_AuthPw == null || str_AuthPw.length() == 0 ) {
            return false;
        }
        
        if (intPop3_Port < 0 || 65535 < intPop3_Port ) {
            return false;
        }
        
        if (   saveDir == null || saveDir.isEmpty()
            || ! new File(saveDir).isDirectory()   ) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Login to pop-server
     * @return  0
     *               Login succeeded
     *          -1
     *               connect failed
     *          -20
     *               USER command failed
     *          -21
     *               Login failed
     */
    public int connectServer() {
        // Returns -1 when no connection could be set up; otherwise returns login's result, which
        // is 0, -20 or -21.
        if ( ! connect(str_Server, intPop3_Port)) {
            return -1;		// connect failed
        }
        
        return login();
    }

    /**
     * Connect to the pop-server
     *
     * @param popserver Connect hostname
     * @param port Connect port
     */
    private boolean connect(final String popserver, final int port) {
	// Returns true only if the worker thread has finished within 5 seconds and has set the socket
	// and both streams; otherwise any socket already opened is closed and false is returned.
	if (outputLog) {
	    logger.info("connect to ["  + popserver + ":" + port + "] ...");
        }
		
	// This one-element array is both the shared flag and the lock, so a socket that finishes
	// connecting after the caller has stopped waiting is closed by the worker instead of being
	// published into the fields.
	final boolean[] abandoned = new boolean[1];
	// Connecting on a separate thread bounds the caller's wait through join, because the socket
	// constructors here are given no connect timeout.
	Thread thread = new Thread() {
            @Override
            public void run() {
                Socket s = null;
                try{
                    if (useSSL) {
                        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                        s = factory.createSocket( popserver, port );
                    } else {
                        s = new Socket( popserver, port );
                    }
									
                    // The 10-second read timeout applies to every later readLine, including the
                    // RETR read in retract, where a SocketTimeoutException from MailData is
                    // caught.
                    s.setSoTimeout(10000);
														
                    // If the caller has already given up, the new socket is closed and the fields
                    // stay untouched.
                    synchronized (abandoned) {
                        if (abandoned[0]) {
                            s.close();
                            return;
                        }
                        sock = s;
                        input = new BufferedReader( new InputStreamReader( s.getInputStream() ) );
                        output = new DataOutputStream( s.getOutputStream() );
                    }
			
                    // Reads the server greeting, which is only logged. A failure at this point is
                    // logged in the catch, but the fields are already set, so connect still
                    // returns true.
                    String res = input.readLine();
                    if (outputLog) {
                        logger.info("response: " + res);
                    }
                } catch( Exception ex ) {
                    logger.error("error occurred: " + ex);
                }
            }
	};
		
        try {
            thread.start();
            // Waits at most 5000 ms; an interrupt only ends the wait early, and the checks below
            // then decide the outcome.
            thread.join(5000);	// Wait for thread ending
        } catch (InterruptedException e) {
        }
		
        synchronized (abandoned) {
            if (   thread.isAlive()
                || sock == null
                || input == null
                || output == null) {
                // Setting the flag under the same lock tells a still-running worker to close its
                // socket rather than store it.
                abandoned[0] = true;
                if (sock != null) {
                    try{ sock.close(); }catch(IOException e) {}
                }
                sock = null;
                return false;
            }
        }
        return true;
    }

	
    /**
     * login to POP-server
     */
    private int login() {
        // PASS is sent only after USER got no -ERR reply. On either failure, close sends QUIT and
        // closes the streams, and its ProtocolException is ignored so that the error code is still
        // returned.
        int retCode = 0;
        if (sendCommand("USER " + str_AuthId)) {
            if (sendCommand("PASS " + str_AuthPw)) {
                return retCode;	//Success for login (return code 0)
            } else {
                retCode = -21;	// Login failed
            }
        } else {
            retCode = -20;	// USER command failed
        }
		
        // Error after login
        try {
            close();
        } catch( ProtocolException e ) {}
		
        return retCode;
    }

    /**
     * Pick up the mail from POP-server
     */
    public int retract() throws ProtocolException {
        // Returns the number of attachments saved, or -22 if any save failed with -22; an
        // IOException on the connection is rethrown as ProtocolException. UIDs already listed in
        // the file are never retrieved again.
        List<String> currentUids = readUidList();
        // The TreeMap is keyed by message number, so messages are processed in ascending order
        // whatever order the UIDL lines arrive in.
        Map<Integer, String> newUidList = new TreeMap<Integer, String>();
        // Becomes the new content of the UID file: the UIDs that should not be fetched on the next
        // run.
        List<String> savedUids = new ArrayList<String>();
        int saveErrCnt = 0;
        int mailCnt = 0;
        try {
            // A UIDL line such as "3 abc" gives number "3" and UID "abc"; lines that don't match,
            // and numbers that don't parse, are skipped.
            Pattern pattern = Pattern.compile("^(\\d+)\\s+(.*)$");
            if (sendCommand("UIDL")) {
                String buf;
                // The multi-line UIDL reply ends with a line holding only ".".
                while (!(buf = input.readLine()).equals(".")) {
                    Matcher matcher = pattern.matcher(buf);
                    if (outputLog) {
                        logger.info("UIDL: " + buf + "(matches? " + matcher.matches() + ")");
                    }
                    if (matcher.matches()) {
                        String number = matcher.group( 1 );
                        String uid = matcher.group( 2 );
                        try {
                            newUidList.put(Integer.parseInt( number ), uid);
                        } catch (NumberFormatException e) {
                            logger.error("Invalid mailNo[" + number + "] : " + e);
                        }
                    }
                }
            }

            for (int number : newUidList.keySet()) {
                // Cancelling stops before the next message; the remaining messages stay
                // unretrieved, and the finally block still writes the UID file.
                if (isCancelled) {
                    break;
                }
                String uid = newUidList.get(number);

                if (!currentUids.contains(uid)) {
                    if (sendCommand("RETR " + number)) {
                        MailData mdata = null;
                        try {
                            // MailData reads the whole message up to its "." line. On a timeout
                            // the reader is drained until end of stream or a read error, and the
                            // UID is not recorded, so the message is retried on a later run.
                            mdata = new MailData(input);
                        } catch (SocketTimeoutException ex) {
                            logger.error("Socket timeout: " + uid);
                            try {
                                while (input.readLine() != null) {}
                            } catch (IOException ioEx) {
                            }
                            continue;
                        }

			// 添付がFAX受信ファイル型式であれば保存する…
                        String header = mdata.getHeader("X-Mailer");
                        if (outputLog) {
                            logger.info("Mail " + number + ": header=" + header + ", attachedFile: " + mdata.getAttachFileName());
                        }
                        
                        // A message without the prefix or without an attachment name still has its
                        // UID recorded at the else branch below, so it is not fetched again.
                        if (   header != null
                            && header.startsWith(XMAILER_HEADER_PREFIX)
                            && mdata.getAttachFileName().length() > 0) {
                            int retCode;
                            
                            // The attachment name already carries a date-and-time prefix that
                            // parseBody added.
                            File f = new File(saveDir, mdata.getAttachFileName());
                            // The current time in milliseconds serves as the identifier passed to
                            // the history dialog.
                            String faxId = String.valueOf(System.currentTimeMillis());
                            
                            if ((retCode = saveAttachedFile(f, mdata.getAttachFileData()) ) == 0) {
                                savedUids.add(uid);
                                mailCnt++;
                                
                                // DELE is sent only after a successful save, and only when the
                                // setting is true, which is the default; its reply is not checked.
                                if (configService.getBoolean("plugin.mailbox.DELETE_AFTER_RECEIVED", true)) {
                                    sendCommand("DELE " + number);
                                }
                                
                                historyDialog.saveHistory(0, f.getAbsolutePath(), 0, faxId);
                            } else {
                                if (outputLog) {
                                    logger.warn("saveAttachedFile failed: reason=" + retCode);
                                }
                                // -23 means the file already exists, and the UID is recorded so
                                // the message isn't fetched again. -22 is counted and logged to
                                // history, and the UID is left out so the message is retried.
                                // Cases -21 and -20 also leave the UID out.
                                switch (retCode) {
                                    case -23:
                                        savedUids.add(uid);
                                        break;
                                    case -22:
                                        saveErrCnt++;
                                        historyDialog.saveHistory(0, f.getAbsolutePath(), retCode, faxId);
                                        break;
                                    case -21:
                                    case -20:
                                        break;
                                }
                            }
                        } else {
                            savedUids.add(uid);
                        }
                        // Clears the parsed headers and body so the next message starts from an
                        // empty state.
                        mdata.dispose();
                        
                    }
                } else {
                    // UIDs that were already recorded are carried over into the rewritten file.
                    savedUids.add(uid);
                }
            }
        } catch (IOException e) {
	    // The finally block runs before this exception leaves the method, so the UID file is
	    // written in every case.
	    throw new ProtocolException("Can't communicate POP3-server" + e);
        } catch (Exception e) {
	    // Any other exception is only logged, and the method goes on to return its counts.
	    logger.error("some error occured: " + e);
            e.printStackTrace();
	} finally {
            // Keeps every previously recorded UID that the server still lists but that was not
            // re-added, for example because of a cancel. UIDs the server no longer lists are
            // dropped. Example: the file holds {a, b}, the server lists a and c, and a cancel
            // comes before a is processed; the file then becomes {a}.
            for (String uid : newUidList.values()) {
                if (currentUids.contains(uid) && !savedUids.contains(uid)) {
                    savedUids.add(uid);
                }
            }
            writeUidList(savedUids);
            currentUids.clear();
            newUidList.clear();
            savedUids.clear();
        }
	
        // -22 takes precedence over the count, even when other attachments were saved.
        if (saveErrCnt > 0) {
	    logger.error("Failed to save: " + saveErrCnt + " file(s).");
            return -22;
        }
        return mailCnt;
    }
	
    /**
     * Reads one UID per line from the private ".recvFaxUIDs" file. It returns an empty list when
     * the file service is missing or the file is unreadable; on an error it logs and keeps the
     * lines read so far.
     */
    private ArrayList<String> readUidList() {
        ArrayList<String> list = new ArrayList<String>();
        FileAccessService fileAccessService = MailboxActivator.getFileAccessService();
        if (fileAccessService != null) {
            FileReader fr = null;
            BufferedReader br = null;

            try {
                File uidFile = fileAccessService.getPrivatePersistentFile( ".recvFaxUIDs" );
                if (uidFile != null && uidFile.canRead()) {
                    fr = new FileReader( uidFile.getPath() );
                    br = new BufferedReader( fr );

                    String buf;
                    while( ( buf = br.readLine() ) != null) {
                        list.add(buf);
                    }
                }
            } catch (Exception ex) {
                logger.error(ex);

            } finally {
                try{
                    if ( br != null) {
                        br.close();
                    }
                    if ( fr != null) {
                        fr.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return list;
    }
	
    /**
     * Overwrites the UID file (append is false) with one UID per line, creating the file first if
     * it does not exist; errors are only logged.
     */
    private void writeUidList(Collection<String> list) {
        FileAccessService fileAccessService = MailboxActivator.getFileAccessService();
        if (fileAccessService != null) {
            FileWriter fw = null;
            BufferedWriter bw = null;
            try {
                File uidFile = fileAccessService.getPrivatePersistentFile( ".recvFaxUIDs" );
                if (uidFile != null) {
                    if (!uidFile.exists() && !uidFile.createNewFile()) {
                        logger.error("Failed to create file: " + uidFile.getAbsolutePath());
                        return;
                    }
                    if (uidFile.canWrite()) {
                        fw = new FileWriter( uidFile , false );
                        bw = new BufferedWriter (fw );

                        for (String id : list) {
                            bw.write(id);
                            bw.newLine();
                        }
			
                    }
                }
            } catch (Exception ex) {
                logger.error(ex);

            } finally {
                try{
                    if ( bw != null) {
                        bw.close();
                    }
                    if ( fw != null) {
                        fw.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }
	
    /**
     * Refuses to overwrite an existing file and returns -23. Otherwise it Base64-decodes the
     * attachment and writes it, returning 0 on success; a write failure deletes the partly written
     * file and returns -22.
     */
    private int saveAttachedFile(File file, byte[] attach) {
        if (file.exists()) {
	    logger.error("[FAX] Receive error! : Same file exists." +  file);
            return -23;
        }
        // Empty attachment data, or data that decodes to nothing, writes no file and returns
        // -22.
        if (attach != null && attach.length > 0) {
            byte [] data = Base64.decode(attach);
            if (data != null && data.length > 0) {
                OutputStream os = null;
                try {
                    os = new BufferedOutputStream(new FileOutputStream( file ) );
                    os.write(data);
                    // Closing inside the try flushes the buffer, so an error while writing out the
                    // buffered bytes also reaches the catch.
                    os.close();
                } catch (Exception e) {
	            logger.error("[FAX] Receive error! : NOT possible to write file " + file + " : " + e);
                    e.printStackTrace();
                    try {
                        if (os != null) {
			    os.close();
                        }
		    } catch (IOException e1) {
		    }
                    if (file.exists()) {
                        file.delete();
                    }
	            return -22;
                }
                return 0;
            }
        }
        return -22;
    }
	

    /**
     * Set by cancel and read by retract before each message; it is never reset, so on this
     * instance every later retract stops before its first message.
     */
    private boolean isCancelled = false;
    public void cancel() {
        isCancelled = true;
    }
    
    public boolean isFinished() {
        // True when connect never succeeded (sock is null) or the socket is closed; close does not
        // set sock to null, so this relies on isClosed.
        if (sock == null || sock.isClosed()) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when no socket was set. Otherwise it sends QUIT, with only -ERR checked in the
     * reply, then closes the output, the input and the socket; an IOException becomes
     * ProtocolException.
     */
    public void close() throws ProtocolException {
        if (sock != null) {
            try {
                sendCommand("QUIT");
                output.close();
                input.close();
                sock.close();
            } catch (IOException e) {
	        throw new ProtocolException("Can't communicate POP3-server");
            }
        }
    }

    /**
     * In response, error message is right or not
     */
    private boolean responseError(String s) throws IOException {
	if (outputLog) {
	    logger.info("response: " + s);
        }
		
        // The reply counts as an error only when its first whitespace-separated token is exactly
        // "-ERR"; "+OK", any other text, or null counts as success.
        if (s != null) {
            StringTokenizer st = new StringTokenizer(s);
            String stf = st == null ? null : st.nextToken();
            return stf != null && stf.equals("-ERR");
        }
        return false;
    }

    /**
     * Send command to POP server
     */
    private boolean sendCommand(String command) {
        // Never write the password to the log
        String logCommand = command.startsWith("PASS ") ? "PASS ****" : command;
        if (outputLog) {
            logger.info( "sendCommand: " + logCommand );
        }
        try {
            // writeBytes sends the low eight bits of each char, followed by CRLF to end the
            // command line.
            output.writeBytes( command + CRLF );
            output.flush();
			
            // Reads exactly one reply line; any multi-line body, as for UIDL or RETR, is then read
            // by the caller.
            if (!responseError( input.readLine())) {
                return true;
            }
            return false;
        } catch( IOException ex ) {
            logger.error("error while sendCommand[" + logCommand + "] : " + ex);
            ex.printStackTrace();
            try{
                // On an I/O failure the rest of the input is read and discarded until end of
                // stream or another error, and false is returned.
                while (input.readLine() != null) {}
            }catch(IOException ex1) {
                logger.error(ex1);
            }
            return false;
        }
    }
	
    /**
     * Read mail user Class
     */
    private class MailData{
        /**
         * Header names are stored lower-cased; a repeated header has its values joined with "\n".
         */
        private Map<String, StringBuilder> header = new HashMap<String, StringBuilder>();
        private String boundary = null;  // boundary  
        private String fileName = null; 
        /**
         * Collects the attachment's Base64 lines with no line breaks between them.
         */
        private StringBuilder body = new StringBuilder();  // Mail body (message) gathers here

	/**
	 * Constructor that reads mail
	 */
	public MailData(BufferedReader reader) throws IOException
	{
                // Headers are always parsed. The body is parsed only for the X-Mailer prefix;
                // otherwise the rest of the message is skipped through its "." line so that the
                // reader is left at the next reply.
                parseHeader(reader);

                String header = getHeader("X-Mailer");
                if (   header != null
                    && header.startsWith(XMAILER_HEADER_PREFIX) ) {
                    parseBody(reader);
		} else {
                    try {
                        // Only header part was read skip to body part
                        while (!reader.readLine().equals( "." )) {}
                    } catch (Exception ex) {
                        logger.error("no faxmail: " + ex);
                        ex.printStackTrace();
                    }
                }
	}

	/**
	 * Reads lines until a blank line ends the header or "." ends the message. A "Name: value" line
	 * starts a new header, and the pending name and value are stored only when the next header
	 * line or the blank line arrives. A non-blank line that doesn't match is a continuation and is
	 * appended with no separator, so "Subject: a" followed by " b" gives "a b".
	 */
	public void parseHeader(BufferedReader reader) throws IOException
	{
            String buf = null;
            String tag = null;
            StringBuilder val = new StringBuilder();
			
            try {
                Pattern headerPattern = Pattern.compile("^(.*?): (.*)$");
                Matcher m;
                while (!(buf = reader.readLine()).equals(".")) {
                    m = headerPattern.matcher(buf);
                    if (!buf.matches("^\\s*$") && !m.matches()) {
                        if (tag != null) {
                            val.append(buf);
                        }
                        continue;
                    }
					
                    if (tag != null) {
                        if (header.containsKey(tag)) {
                            header.get(tag).append("\n" + val.toString());
                        } else {
                            StringBuilder sb = new StringBuilder(val.toString());
                            header.put(tag, sb);
                        }
			val.setLength( 0 );
                    }
					
                    if (buf.matches("^\\s*$")) {
                        break;
                    }
                    tag = m.group(1).toLowerCase();
                    val.append(m.group(2));
                }
            } catch (IOException ex) {
                throw ex;	// Send exception to the caller
            }

            // getHeader returns "" when Content-Type is absent, so no boundary or file name is
            // taken. For `multipart/mixed; boundary="xyz"`, substring(9) skips the nine characters
            // of "boundary=" and leaves `"xyz"`, and splitting on quotes gives "xyz"; an unquoted
            // value is kept up to the end of the header.
            if (Pattern.compile("^multipart/.*", Pattern.CASE_INSENSITIVE).matcher(getHeader("Content-Type")).matches()) {
                Matcher m = Pattern.compile("boundary=.*", Pattern.CASE_INSENSITIVE).matcher(getHeader("Content-Type"));
		if (m.find()) {
                    boundary = m.group().substring(9);
                    String [] arr = boundary.split("\"");
                    if (arr.length > 1) {
                        boundary = arr[1];
                    }
		}
		fileName = extractFileName(getHeader("Content-Type"));
            }
	}
	
	/**
	 * Looks for the first line that is exactly "Content-Type: image/tiff;" or that begins
	 * "Content-Disposition: attachment;". It reads that part's header lines up to a blank line,
	 * keeping the first filename= found, and then collects only that part's body.
	 */
	private void parseBody(BufferedReader reader) throws IOException {
            String buf = null;        
            try {
                while (!(buf = reader.readLine()).equals(".")) {
                    if (   buf.matches("Content-Type: image/tiff;")
                        || buf.matches("Content-Disposition: attachment;.*") ) {

                        if (fileName == null || fileName.length() == 0) {
                            fileName = extractFileName(buf);
                        }

                        String buf2 = null;
                        while (!(buf2 = reader.readLine()).matches( "^\\s*$" )) {
                            if (fileName == null || fileName.length() == 0) {
                                fileName = extractFileName(buf2);
                            }
                        }

                        if (fileName == null || fileName.length() == 0) {
                            // Used when neither the Content-Type header nor the part headers gave
                            // a file name.
                            fileName = "faxtest.tif";
                        }

                        Date d = getDate();
                        // The prefix has the form year-month-day-hourminutesecond_, where kk gives
                        // hours from 1 to 24, and it is taken from the mail's Date header.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'-'kkmmss'_'");
                        fileName = sdf.format(d) + fileName;

                        // Body lines are gathered until the next "--" boundary line or the
                        // end-of-message ".".
                        while (!(buf2 = reader.readLine()).equals(".") && !buf2.startsWith("--" +  boundary)) {
                            body.append(buf2);
                        }

                        // skip number of lines
                        while (!buf2.equals(".") && !(buf2 = reader.readLine()).equals(".")) {
                        }
                        return;
                    }
                }
            } catch(IOException ex) {
		throw ex;	// Send exception to the caller
            } catch(Exception ex) {
                // Other exceptions are logged, and whatever body and file name were collected so
                // far are kept.
                logger.error("error occured: " + ex);
                ex.printStackTrace();
            }
            return;
	}
	
	/**
	 * Get header information according to the retract
	 */
	public String getHeader(String key) {
            // Lookup ignores case because keys were stored lower-cased; an absent header gives ""
            // rather than null.
            key = key.toLowerCase();
            return header.containsKey(key) ? header.get(key).toString() : "";
	}
	
	/**
	 * Get Date of header
	 */
        public Date getDate() {
            // Drops an optional leading weekday with its comma, then reads the tokens as day,
            // month abbreviation, year and hh:mm:ss; any time-zone token is ignored and the local
            // default zone is used. Fewer than four tokens, an unknown month, a time without three
            // parts or a bad number each give the current time.
            String d = getHeader("Date");

            Matcher matcher = Pattern.compile("^(.*?,\\s*)?(.*)$").matcher(d);
            if (matcher.matches()) {
                d = matcher.group(2);
            }

            String [] date = d.split("\\s+");
            if (date.length < 4) {
                return new Date();
            }
			
            String [] month = new String[] {
		"Jan", "Feb", "Mar", "Apr", "May", "Jun",
                "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
            int m;
            // m becomes the zero-based month index, which matches Calendar's month numbering,
            // where January is 0.
            for (m = 0; m < month.length; m++) {
                if (month[m].equals(date[1])) {
                    break;
                }
            }
            if (m >= month.length) {
                return new Date();
		}
			
            String [] time = date[3].split(":");
            if (time.length < 3) {
                return new Date();
            }
			
            try {
                Calendar c = Calendar.getInstance();
                c.set(Integer.parseInt(date[2]), m, Integer.parseInt(date[0]),
                        Integer.parseInt(time[0]), Integer.parseInt(time[1]), Integer.parseInt(time[2]));
	        return c.getTime();
            } catch (NumberFormatException e) {
                logger.error("Failed to parse Date header: " + d + " : " + e);
                return new Date();
            }
	}

	
	/**
	 * Get attached file from mail
	 */
	public String getAttachFileName()
	{
		// Never returns null, so callers can test length directly.
		return fileName == null ? "" : fileName;
	}

	/**
	 * Get the base64 string(Attached file information) message(mail body) from mail
	 */
	public byte[] getAttachFileData()
	{
		// Returns the collected Base64 text as bytes; saveAttachedFile decodes it.
		return body.toString().getBytes();
	}
	
	/**
	 * Takes the text after "filename=" (nine characters) up to the end of the line, keeps what
	 * lies between the first pair of quotes if it is quoted, and strips any path up to the last
	 * slash or backslash. For example, `filename="C:\x\a.tif"` becomes `a.tif`; "" is returned
	 * when there is no filename=.
	 */
	private String extractFileName(String str) {
            String fName =  "";
            Matcher m = Pattern.compile("filename=.*", Pattern.CASE_INSENSITIVE).matcher(str);
            if (m.find()) {
                fName = m.group().substring(9);
                String [] arr = fName.split("\"");
                if (arr.length > 1) {
                    fName = arr[1];
                }
                int sep = Math.max(fName.lastIndexOf('/'), fName.lastIndexOf('\\'));
                if (sep >= 0) {
                    fName = fName.substring(sep + 1);
                }
            }
            return fName;
	}

	/**
	 * Initial reading data
	 */
	public void dispose()
	{
		// fileName and boundary are left as they are; only the header map and the body are
		// emptied.
		header.clear();
		body.setLength(0);
	}


	}
}
