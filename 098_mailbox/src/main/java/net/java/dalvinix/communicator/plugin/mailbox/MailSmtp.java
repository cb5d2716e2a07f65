/*
 * Sends one mail message over a plain SMTP socket. Defaults come from the configuration service,
 * and setter methods can override them before sendMail or send is called. send walks the SMTP
 * exchange in a fixed order: greeting, HELO or EHLO, optional AUTH PLAIN, MAIL FROM, RCPT TO,
 * DATA, headers and body with optional base64 attachments, the end-of-data line, then QUIT. Each
 * step goes through sendCommandAndResultCheck and resultCheck, which closes the socket when the
 * reply code differs, and send returns a negative number that identifies the failed step.
 * Attachment fields are cleared once they are written, so each attachment goes out with only one
 * message.
 */
package net.java.dalvinix.communicator.plugin.mailbox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import net.java.dalvinix.communicator.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.util.Base64;
import net.java.dalvinix.communicator.util.Logger;

public class MailSmtp {

    private static final Logger logger = Logger.getLogger(MailSmtp.class
            .getName());

    private ConfigurationService configService = MailboxActivator
            .getConfigurationService();

    /**
     * When this is true, each command and the final reply line are logged.
     */
    private boolean outputLog = configService.getBoolean(
            "plugin.generalconfig.OUTPUT_DEBUGLOG", false);

    private int intSmtp_Port = configService.getInt("plugin.mailbox.SMTP_PORT",
            587);

    /**
     * Field initializers run before the constructor body, so this configured value is always
     * replaced by the constructor argument.
     */
    private String str_Server = configService.getString("plugin.mailbox.SMTP_SERVER");

    /* Note:Return-Pathヘッダには、エンベロープの FROM の値が使われる */
    private String str_FromAddr = configService.getString("plugin.mailbox.FROM");

    private String str_ToAddr = configService.getString("plugin.mailbox.TO");

    private String str_Subject = null;

    private String msgs = null;

    private String file_name = null;

    private byte[] byt_attach = null;

    private String coverLetterFileName = null;

    private byte[] byt_coverLetterData = null;

    private String str_AuthId = configService.getString("plugin.mailbox.SMTP_ID");

    private String str_AuthPw = configService.getString("plugin.mailbox.SMTP_PWD");

    static final String CRLF = "\r\n";

    public MailSmtp() {
        this(MailboxActivator.getConfigurationService().getString("plugin.mailbox.SMTP_SERVER"));
    };

    /**
     * A null or empty server name falls back to a fixed default host. After construction the
     * server is therefore never empty, because no setter changes it.
     */
    public MailSmtp(String s) {
        str_Server = s;
        if ((str_Server == null) || (str_Server.length() <= 0)) {
            str_Server = "smtp.mailhost.example";
        }
    };

    public void port(int port) {
        intSmtp_Port = port;
    };

    public void from(String from) {
        str_FromAddr = from;
    }

    public void attach(byte[] d) {
        this.byt_attach = d;
    }

    public void file(String fn) {
        file_name = fn;
    }

    public void coverLetterData(byte[] data) {
        this.byt_coverLetterData = data;
    }

    public void coverLetterFileName(String fileName) {
        this.coverLetterFileName = fileName;
    }

    public void to(String to) {
        str_ToAddr = to;
    }

    public void user_id(String s) {
        str_AuthId = s;
    }

    public void user_pw(String s) {
        str_AuthPw = s;
    }

    public void subject(String s) {
        str_Subject = s;
    }

    public void msg(String s) {
        msgs = s;
    }

    public String getFile() {
        return this.file_name;
    }

    public String getSubject() {
        return this.str_Subject;
    }

    /**
     * Ports from 0 to 65535 are accepted. A non-empty user id needs a non-empty password, while an
     * empty id skips authentication and the password is not checked.
     */
    public boolean isConfigValid() {
        if ((str_Server == null) || str_Server.length() == 0) {
            return false;
        }

        if ((str_FromAddr == null) || str_FromAddr.length() == 0) {
            return false;
        }

        if ((str_ToAddr == null) || str_ToAddr.length() == 0) {
            return false;
        }

        if ((intSmtp_Port < 0) || (65535 < intSmtp_Port)) {
            return false;
        }

        if ((str_AuthId != null) && (0 < str_AuthId.length())) {
            if ((str_AuthPw == null) || str_AuthPw.length() == 0) {
                return false;
            }
        }

        return true;
    }

    public boolean sendCommandAndResultCheck(Socket smtp,
            BufferedReader smtp_in, PrintWriter smtp_out, String command,
            int success_code
    ) throws IOException {
        // 認証情報はログに出さない
        if (outputLog)
            logger.info("sendCommand: "
                    + ((command != null && command.startsWith("AUTH PLAIN "))
                            ? "AUTH PLAIN ****" : command));
        smtp_out.print(command + CRLF);
        smtp_out.flush();
        // The trailing CRLF is added here, so callers pass the bare command. A false result means
        // the socket is already closed.
        return resultCheck(smtp, smtp_in, smtp_out, success_code);
    }

    /**
     * Reads one whole reply and compares its 3-digit code with success_code. Any mismatch, a
     * missing reply or an unparsable reply closes the socket.
     */
    private boolean resultCheck(Socket smtp, BufferedReader smtp_in,
            PrintWriter smtp_out, int success_code) throws IOException {
        boolean flg = false;
        String strRes = smtp_in.readLine();
        // Skips the continuation lines of a multi-line reply, which have '-' at index 3. For
        // example, "250-SIZE" then "250 OK" leaves "250 OK", which parses to 250.
        while ((strRes != null) && (3 < strRes.length()) && (strRes.charAt(3) == '-'))
            strRes = smtp_in.readLine();
        if (outputLog)
            logger.info("resultCheck: " + strRes + "(validCode=" + success_code + ")");
        // Replies shorter than 3 characters and end of stream count as failure.
        if ((strRes != null) && (3 <= strRes.length())) {
            try {
                int code = Integer.parseInt(strRes.substring(0, 3));
                if (code == success_code)
                    flg = true;
            } catch (NumberFormatException e) {
                logger.error("Failed to parse response code: "
                                + strRes + " : " + e);
            }
        }
        if (flg == false) {
            smtp.close();
            return false;
        }
        return true;
    }

    public int send(String subject, String to, String msgs) throws IOException {

        Socket smtp = null;
        try {
            // Connection errors are swallowed. smtp stays null, and the method returns -1.
            smtp = new Socket(str_Server, intSmtp_Port);
        } catch (UnknownHostException e) {
        } catch (IOException | SecurityException e) {
        }
        if (smtp == null)
            return -1;
        try {
        // バッファを設定
        BufferedReader smtp_in = new BufferedReader(new InputStreamReader(smtp.getInputStream()));
        PrintWriter smtp_out = new PrintWriter(smtp.getOutputStream());

        // The server must greet with 220 before any command is sent.
        if (resultCheck(smtp, smtp_in, smtp_out, 220) == false)
            return -1;

        // If the local host name cannot be resolved, the IOException propagates out, and the
        // finally block still closes the socket.
        String strMyName = InetAddress.getLocalHost().getHostName();

        // HELOから送信 (AUTHにはEHLO)
        // HELO/EHLO [strMyName] -> 250
        boolean authenticating = (str_AuthId != null) && (0 < str_AuthId.length())
                && (str_AuthPw != null) && (0 < str_AuthPw.length());
        // EHLO is sent only when both id and password are non-empty, since AUTH needs the extended
        // session. Otherwise plain HELO is used.
        if (!sendCommandAndResultCheck(smtp, smtp_in, smtp_out, (authenticating ? "EHLO " : "HELO ") + strMyName, 250))
            return -10;

        // 認証
        if ((str_AuthId != null) && (0 < str_AuthId.length())) {
            if ((str_AuthPw != null) && (0 < str_AuthPw.length())) {
                String auth = make_AuthPrain_Token(str_AuthId, str_AuthPw);
                if (!sendCommandAndResultCheck(smtp, smtp_in, smtp_out, "AUTH PLAIN "+ auth, 235))
                    return -11;
            }
        }

        // MAIL FROMから送信
        // MAIL FROM:<[from addr]> -> 250
        if (!sendCommandAndResultCheck(smtp, smtp_in, smtp_out, "MAIL FROM:<" + str_FromAddr + ">", 250))
            return -12;

        // RCPT TOから送信 Toに複数の宛先を記入できるが単数を想定
        // RCPT TO:<[to addr]> -> 250
        if (!sendCommandAndResultCheck(smtp, smtp_in, smtp_out, "RCPT TO:<" + to + ">", 250))
            return -13;

        // DATAから送信
        // DATA -> 354
        if (!sendCommandAndResultCheck(smtp, smtp_in, smtp_out, "DATA", 354))
            return -14;

        // メール本文を送信
        String att_name = this.file_name;
        String boundary = null;
        // The message becomes multipart only when a file name was set with file(). The cover
        // letter is written only inside the multipart branch, so a cover letter without a main
        // file name is not sent.
        if (att_name != null) {
            boundary = make_attach_boundary();
        }
        // メール内容送信
        // [Headers]
        // Subject : [subject]
        // To : [to addr]
        // From : [from addr]
        // CRLF
        // [msg]
        if (boundary != null) {
            // These lines are the message headers, written after DATA was accepted with 354. The
            // blank line printed after Return-Path ends the header block.
            smtp_out.print("Content-Type: Multipart/Mixed; boundary=" + "\""
                    + boundary + "\"" + CRLF);
        } else {
            smtp_out.print("Content-Type: text/plain; charset=iso-2022-jp"
                    + CRLF);
        }
        smtp_out.print("Content-Transfer-Encoding: 7bit" + CRLF);
        smtp_out.print("From:" + str_FromAddr + CRLF);
        smtp_out.print("To:" + str_ToAddr + CRLF);
        smtp_out.print("Subject:" + subject + CRLF);
        smtp_out.print("X-Mailer: MOT/FAX ver " + System.getProperty("sip-communicator.motfax.version") + CRLF);
        smtp_out.print("MIME-Version: 1.0" + CRLF);
        smtp_out.print("Return-Path: " + str_FromAddr + CRLF);
        smtp_out.print(CRLF);
        if (boundary != null) {
            smtp_out.print("--" + boundary + CRLF);
            smtp_out.print("Content-Type: text/plain; charset=iso-2022-jp"
                    + CRLF);
            smtp_out.print(CRLF);
        }
        // String.valueOf turns a null body into the text "null" instead of throwing.
        String body = String.valueOf(msgs);
        // Dot-stuffing stops a body line that starts with '.' from being read as the end of DATA.
        // For example, "a\n.b" is sent as "a\n..b", and ".x" as "..x". Base64 attachment text
        // cannot start a line with '.'.
        smtp_out.print((body.startsWith(".") ? "." : "") + body.replace("\n.", "\n..") + CRLF);
        if (boundary != null) {
            smtp_out.print("--" + boundary + CRLF);
            // 添付ファイル -> base64で送信
            smtp_out.print("Content-Type: application/octet-stream; name=\""
                    + att_name + "\"" + CRLF);
            smtp_out.print("Content-Transfer-Encoding: base64" + CRLF);
            smtp_out.print("Content-Disposition: attachment; filename=\""
                    + att_name + "\"" + CRLF);
            smtp_out.print(CRLF);
            smtp_out.flush();
            // The attachment is cleared right after encoding. A later send is then plain text
            // unless file() and attach() are called again, and getFile returns null.
            String att_data = new String(Base64.encode(byt_attach));
            byt_attach = null;
            file_name = null;
            smtp_out.print(att_data + CRLF);
            smtp_out.print(CRLF);

            if (coverLetterFileName != null) {
                smtp_out.print("--" + boundary + CRLF);
                // 添付ファイル -> base64で送信
                smtp_out.print("Content-Type: application/octet-stream; name=\""
                        + coverLetterFileName + "\"" + CRLF);
                smtp_out.print("Content-Transfer-Encoding: base64" + CRLF);
                smtp_out.print("Content-Disposition: attachment; filename=\""
                        + coverLetterFileName + "\"" + CRLF);
                smtp_out.print(CRLF);
                smtp_out.flush();
                att_data = new String(Base64.encode(byt_coverLetterData));
                byt_coverLetterData = null;
                coverLetterFileName = null;
                smtp_out.print(att_data + CRLF);
                smtp_out.print(CRLF);
            }

            // The closing delimiter, with two trailing dashes, ends the multipart body.
            smtp_out.print("--" + boundary + "--" + CRLF);
            smtp_out.flush();
        }

        // '\r\n.' -> 250
        if (!sendCommandAndResultCheck(smtp, smtp_in, smtp_out, CRLF + ".", 250))
            return -2;

        // QUIT
        // QUIT -> 221
        if (!sendCommandAndResultCheck(smtp, smtp_in, smtp_out, "QUIT", 221))
            return -15;

        // クローズ
        smtp_out.close();
        smtp.close();
        return 0;
        } finally {
            smtp.close();
        }
    }

    private String make_AuthPrain_Token(String uid, String upw) {
        // The SASL PLAIN form is authzid NUL authcid NUL password, with the user id used for both
        // identities. getBytes uses the platform default charset.
        String auth = uid + "\0" + uid + "\0" + upw;
        return new String(Base64.encode(auth.getBytes()));
    }

    private void smtp_AuthLogin(String uid, String upw) {

    }

    private void smtp_AuthCram(String uid, String upw) {

    }

    private void smtp_AuthDigest(String uid, String upw) {

    }

    private String make_attach_boundary() {
        // The boundary includes the current time in milliseconds, so boundaries from different
        // sends differ unless they fall in the same millisecond.
        return "------_Boundary_" + System.currentTimeMillis() + "_MULTIPART_MIXED_";
    }

    /**
     * Sends using the subject, recipient and body stored by the setters. Any IOException from send
     * becomes -99, apart from connect failures, which send already reports as -1.
     */
    public int sendMail() {
        try {
            return send(str_Subject, str_ToAddr, msgs);
        } catch (IOException e) {
            e.printStackTrace();
            return -99;
        }
    }

}
