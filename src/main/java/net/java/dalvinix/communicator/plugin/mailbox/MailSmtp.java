/*
 * Sends one mail message over SMTP through a plain socket, optionally routed through a SOCKS
 * proxy. The constructor reloads the configuration and reads the server, port, addresses and
 * credentials, and the setters can then override them. isConfigValid can be checked before
 * sendMail. sendMail calls send, which connects, reads the greeting, and runs HELO or EHLO, an
 * optional AUTH PLAIN, MAIL FROM, RCPT TO and DATA. It then writes the headers and body, which are
 * multipart when a file name is set, and finishes with end-of-data and QUIT. Every command passes
 * through sendCommandAndResultCheck and resultCheck, and each failing step returns its own
 * negative code.
 */
package net.java.dalvinix.communicator.plugin.mailbox;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jitsi.service.configuration.ConfigurationService;
import net.java.dalvinix.communicator.util.Base64;
import net.java.dalvinix.communicator.util.InputCheckUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ProxyConfig;

/**
 * SMTPを実現するためのクラス。
 *
 */
public class MailSmtp
{

    /** ロガー */
    private static final Logger logger = Logger.getLogger(MailSmtp.class.getName());

    /** 既定のサーバ名 */
    static final String DEFAULT_SERVER = "smtp.mailhost.example";

    /** 既定のポート番号 */
    static final int DEFAULT_PORT = 587;

    /** SMTPサーバ名のタグ */
    static final String TAG_SERVER      = "plugin.mailbox.SMTP_SERVER";

    /** SMTPポート番号のタグ */
    static final String TAG_PORT        = "plugin.mailbox.SMTP_PORT";

    /** 送信元メールアドレスのタグ */
    static final String TAG_FROM        = "plugin.mailbox.FROM";

    /** 送信先メールアドレスのタグ */
    static final String TAG_TO          = "plugin.mailbox.TO";

    /** SMTPユーザ名のタグ */
    static final String TAG_ID          = "plugin.mailbox.SMTP_ID";

    /** SMTPユーザパスワードのタグ */
    static final String TAG_PWD         = "plugin.mailbox.SMTP_PWD";

    /** プロキシ接続フラグのタグ */
    static final String TAG_USE_PROXY       = "plugin.mailbox.USE_SMTP_PROXY";

    /** プロキシ接続サーバアドレスのタグ */
    static final String TAG_PROXY_SERVER    = "plugin.mailbox.SMTP_PROXY_SERVER";

    /** プロキシ接続ポート番号のタグ */
    static final String TAG_PROXY_PORT      = "plugin.mailbox.SMTP_PROXY_PORT";

    /** カバーレターPBXのタグ */
    static final String TAG_COVERLETTER_PBX     = "plugin.mailbox.COVER_LETTER_PBX";

    /** 設定サービス */
    private ConfigurationService configService = MailboxActivator.getConfigurationService();

    /** デバッグログ出力指定 */
    private boolean outputLog;

    /** SMTPポート番号 */
    private int intSmtp_Port;

    /** サーバ名 */
    private String str_Server;

    /** 送信元メールアドレス */
    private String str_FromAddr;

    /** 送信先メールアドレス */
    private String str_ToAddr;

    /** 認証用ユーザ名 */
    private String str_AuthId;

    /** 認証用パスワード */
    private String str_AuthPw;

    /** 件名 */
    private String str_Subject = null;

    /** 本文 */
    private String msgs = null;

    /** 添付ファイル名 */
    private String file_name = null;

    /** 添付データ */
    private byte[] byt_attach = null;

    /** カバレター添付ファイル名 */
    private String coverLetterFileName = null;

    /** カバレター添付データ */
    private byte[] byt_coverLetterData = null;

    /** CRLF */
    static final String CRLF = "\r\n";

    /**
     * コンストラクタ。設定ファイルから設定を取得する。
     */
    public MailSmtp()
    {

        // 設定ファイル再読み込み
        try
        {
            // The configuration is reloaded before any value is read, so edits made to the
            // configuration since startup are picked up.
            configService.reloadConfiguration();
        }
        catch( Exception ex )
        {
            // A failed reload is only logged; the reads below still use whatever values the
            // service holds.
            logger.error( "reload config failed: " + ex );
        }

        // ログ出力フラグの設定
        outputLog = configService.getBoolean(
            "plugin.generalconfig.OUTPUT_DEBUGLOG",
            false);

        // SMTPポート番号を設定
        intSmtp_Port = configService.getInt(TAG_PORT, DEFAULT_PORT);

        //サーバ名を設定
        str_Server = configService.getString(TAG_SERVER);

        // 送信元メールアドレスを設定
        str_FromAddr = configService.getString(TAG_FROM);

        // 送信先メールアドレスを設定
        str_ToAddr = configService.getString(TAG_TO);

        // 認証用ユーザ名を設定
        str_AuthId = configService.getString(TAG_ID);

        // 認証用パスワードを設定
        str_AuthPw = configService.getString(TAG_PWD);

        // サーバ名が設定されていなければ既定値を設定する
        if( str_Server==null || str_Server.length()<=0 )
        {
            // Only the server gets a fallback; a missing sender, recipient, ID or password stays
            // null, and isConfigValid rejects a null sender or recipient.
            str_Server = DEFAULT_SERVER;
        }

    }

    /**
     * ポート番号を設定する。
     * @param port ポート番号
     */
    public void port(int port)
    {
        // The port is not range-checked here; isConfigValid does that.
        intSmtp_Port = port;
    }

    /**
     * 送信元メールアドレスを設定する。
     * @param from 送信元メールアドレス
     */
    public void from(String from)
    {
        this.str_FromAddr = from;
    }

    /**
     * 添付データを設定する。
     * @param d 添付データ
     */
    public void attach(byte[] d)
    {
        // The bytes are sent only when a file name is also set through file, because send decides
        // on multipart by the name alone.
        byt_attach = d;
    }

    /**
     * 添付ファイル名を設定する。
     * @param fn ファイル名
     */
    public void file(String fn)
    {
        file_name = fn;
    }

    /**
     * カバレター添付データを設定する。
     * @param data カバレター添付データ
     */
    public void coverLetterData( byte[] data )
    {
        // Used only when a cover letter name is set and the main attachment is being sent.
        byt_coverLetterData = data;
    }

    /**
     * カバレター添付ファイル名を設定する。
     * @param fileName カバレター添付ファイル名
     */
    public void coverLetterFileName( String fileName )
    {
        coverLetterFileName = fileName;
    }

    /**
     * 送信先メールアドレスを設定する。
     * @param to 送信先メールアドレス
     */
    public void to(String to)
    {
        this.str_ToAddr = to;
    }

    /**
     * 認証用ユーザ名を設定する。
     * @param s 認証用ユーザ名
     */
    public void user_id(String s)
    {
        str_AuthId = s;
    }

    /**
     * 認証用ユーザパスワードを設定する。
     * @param s 認証用ユーザパスワード
     */
    public void user_pw(String s)
    {
        str_AuthPw = s;
    }

    /**
     * 件名を設定する。
     * @param s 件名
     */
    public void subject(String s)
    {
        str_Subject = s;
    }

    /**
     * 本文を設定する。
     * @param s 本文
     */
    public void msg(String s)
    {
        msgs = s;
    }

    /**
     * 添付ファイル名を戻す。
     * @return 添付ファイル名
     */
    public String getFile()
    {
        // Returns null after a multipart send, because send clears the file name once the
        // attachment is written.
        return file_name;
    }

    /**
     * 件名を戻す。
     * @return 件名
     */
    public String getSubject()
    {
        return str_Subject;
    }

    /**
     * 設定の正当性を検証する。
     * @return 設定値が正しい場合はtrue、そうでない場合false
     */
    public boolean isConfigValid()
    {
        // サーバ名チェック
        if( str_Server==null || str_Server.length()==0 )
        {
            return false;
        }

        // 送信元アドレスチェック
        if( str_FromAddr==null || str_FromAddr.length()==0 )
        {
            return false;
        }

        // 送信先アドレスチェック
        if( str_ToAddr==null || str_ToAddr.length()==0  )
        {
            return false;
        }

        // ポート番号チェック
        if( intSmtp_Port<0 || intSmtp_Port>65535 )
        {
            // Ports 0 through 65535 pass; for example 70000 or -1 make the configuration invalid.
            return false;
        }

        // ユーザ名が指定されている場合は、パスワードも指定されていなければならない
        if( str_AuthId!=null && str_AuthId.length()>0 )
        {
            // An ID without a password is invalid. A password without an ID passes, and send then
            // skips authentication.
            if( str_AuthPw==null || str_AuthPw.length()==0 )
            {
                return false;
            }
        }

        return true;
    }

    /**
     * プロキシを取得する。
     * @return プロキシのインスタンス
     */
    private Proxy getProxy()
    {
        Proxy proxy;

        // NO_PROXY is returned when the proxy flag is off, or when no usable server and port are
        // found.
        proxy = Proxy.NO_PROXY;
        boolean useProxy = configService.getBoolean( TAG_USE_PROXY, false ) ;
        if( useProxy )
        {
            String proxyServer  = configService.getString( TAG_PROXY_SERVER ) ;
            // -1 marks the port as unset, so the test below can tell that neither value was
            // configured.
            int    proxyPort    = configService.getInt( TAG_PROXY_PORT, -1 ) ;

            // プロキシサーバ名とポート番号がともに未設定であれば
            // OSのプロクシ設定を採用する。
            if( (proxyServer==null || proxyServer.isEmpty()) && proxyPort<=0 )
            {
                // OSのプロキシ情報を取得
                ProxyConfig proxyCfg = ProxyConfig.getInstance() ;
                // The OS SOCKS settings are consulted only when both the server and the port are
                // unset; if just one is set, the configured pair is kept as it is.
                if( proxyCfg!=null )
                {
                    proxyServer  = proxyCfg.getSocksProxyServer() ;
                    proxyPort    = proxyCfg.getSocksProxyPort() ;
                }
            }

            // プロキシ設定をインスタンス化
            if( proxyServer!=null && !proxyServer.isEmpty() && InputCheckUtils.isValidPort(proxyPort) )
            {
                // Only SOCKS is built. If the server is empty or isValidPort rejects the port, the
                // connection goes direct even though the proxy flag is on.
                proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyServer, proxyPort));
            }
        }

        return proxy;
    }

    /**
     * コマンドを送信し、成功／失敗コードを確認する。
     * @param smtp Socket
     * @param smtp_in 入力ストリーム
     * @param smtp_out 出力ストリーム
     * @param command SMTPコマンド
     * @param success_code 正常時コード
     * @return 正常時true
     * @throws IOException 入出力エラー
     */
    public boolean sendCommandAndResultCheck(Socket smtp, BufferedReader smtp_in,
            PrintWriter smtp_out, String command, int success_code) throws IOException
    {
        if ( outputLog )
        {
            logger.info( "sendCommand: " + command );
        }

        smtp_out.print(command + CRLF);
        // Flushing pushes the command to the server before resultCheck blocks on readLine, which
        // would otherwise wait for a reply to something not yet sent.
        smtp_out.flush();
        return resultCheck( smtp, smtp_in, smtp_out, success_code );
    }

    /**
     * SMTPの返値をチェックする。
     * SMTPコマンド送信後は本メソッドで返値チェックすること。
     * @param smtp Socket
     * @param smtp_in 入力ストリーム
     * @param smtp_out 出力ストリーム
     * @param success_code 正常時コード
     * @return 正常時true
     * @throws IOException 入出力エラー
     */
    private boolean resultCheck( Socket smtp, BufferedReader smtp_in,
            PrintWriter smtp_out, int success_code ) throws IOException
    {
        // readLine blocks until a line arrives and returns null once the server closes the stream;
        // that null leads to a false result below.
        String res = smtp_in.readLine() ;
        // A multi-line reply ("250-...") is read up to its last line.
        while ( res != null && res.length() > 3 && res.charAt(3) == '-' )
        {
            // A '-' at index 3 marks a continuation line. For the EHLO reply "250-host", "250-AUTH
            // PLAIN", "250 OK", only "250 OK" is checked.
            res = smtp_in.readLine() ;
        }
        if ( outputLog )
        {
            logger.info( "resultCheck: [" + res + "] (validCode=" + success_code + ")" );
        }

        boolean flg = false ;
        if ( res != null )
        {
            // 返値を正規表現で処理
            Pattern p = Pattern.compile("^(\\d+) .*$") ;
            // The pattern needs digits followed by a space, so "250 OK" or "250 " matches, while a
            // bare "250" fails the check.
            Matcher m = p.matcher(res) ;
            if ( m.matches() )
            {
                try
                {
                    // 返値コード部を取得して、正常コードと比較する
                    int code = Integer.parseInt(m.group(1)) ;
                    if ( code == success_code )
                    {
                        flg = true ;
                    }
                }
                catch ( NumberFormatException e )
                {
                    // A digit run too long for an int lands here, and the reply counts as a
                    // failure.
                    logger.error( "Failed to parse response code: ["+ res +"] : " + e) ;
                }
            }
        }

        if ( ! flg )
        {
            // The socket is closed on any mismatch, so callers only return their error code and do
            // no further I/O.
            smtp.close() ;
            return false ;
        }
        return true ;
    }

    /**
     * 指定内容に従ってSMTP送信する。
     * @param subject 件名
     * @param to 送信先アドレス
     * @param msgs 本文
     * @return 0(正常終了), 0以外(エラー)
     * @throws IOException 入出力エラー
     */
    private int send(String subject, String to, String msgs) throws IOException
    {
        // Socket確立
        Socket smtp = null ;
        Proxy proxy = getProxy();
        try
        {
            // With NO_PROXY this is a direct socket; connect blocks until the connection is made
            // or fails.
            smtp = new Socket( proxy ) ;
            smtp.connect( new InetSocketAddress(str_Server, intSmtp_Port)) ;
        }
        catch(Exception ex)
        {
            // Creation and connect errors are only logged; the isConnected test below turns them
            // into the -1 result.
            logger.error( "create Socket failed: " + ex +
                " (to: " + str_Server + ":" + intSmtp_Port + ")[proxy="+ proxy +"]") ;
        }

        if( smtp==null || !smtp.isConnected() )
        {
            if( smtp!=null )
            {
                smtp.close();
            }

            // -1 stands for both a failed connection and an unexpected greeting at the check
            // below.
            return -1;
        }

        // メール送信処理
        try
        {
        BufferedReader smtp_in = null;
        PrintWriter    smtp_out= null;
        smtp_in  = new BufferedReader(new InputStreamReader(smtp.getInputStream())) ;
        smtp_out = new PrintWriter     (smtp.getOutputStream()) ;

        // 接続お時ご挨拶
        if( !resultCheck(smtp, smtp_in, smtp_out, 220) )
        {
            // The server must greet with 220 before any command is sent.
            return -1;
        }

        // HELO(SMTP標準), EHLO when authenticating (AUTH is an extension of SMTP)
        String strMyName = InetAddress.getLocalHost().getHostName();
        // Authentication is used only when both the ID and the password are non-empty, the same
        // condition as the AUTH block below.
        boolean authenticating = str_AuthId!=null && str_AuthId.length()>0 && str_AuthPw!=null && str_AuthPw.length()>0 ;
        // For example, "EHLO myhost" is sent when authenticating and "HELO myhost" otherwise;
        // either way 250 is expected, and a multi-line EHLO reply is read through to its last
        // line.
        if( !sendCommandAndResultCheck(smtp, smtp_in, smtp_out, (authenticating ? "EHLO " : "HELO ")+strMyName, 250) )
        {
            return -10 ;
        }

        // 認証
        if( str_AuthId!=null && str_AuthId.length()>0 && str_AuthPw!=null && str_AuthPw.length()>0 )
        {
            String auth = make_AuthPrain_Token(str_AuthId, str_AuthPw);
            // 235 is the success code expected for AUTH PLAIN; any other reply returns -11.
            if( !sendCommandAndResultCheck(smtp, smtp_in, smtp_out, "AUTH PLAIN " + auth, 235) )
            {
                return -11 ;
            }

        }

        // 送信元アドレスを設定
        if( !sendCommandAndResultCheck(smtp, smtp_in, smtp_out, "MAIL FROM:<"+str_FromAddr+">", 250) )
        {
            return -12 ;
        }

        // 送信先アドレスを設定
        if( !sendCommandAndResultCheck(smtp, smtp_in, smtp_out, "RCPT TO:<"+to+">", 250) )
        {
            return -13 ;
        }

        // 件名と本文を送信
        if( !sendCommandAndResultCheck(smtp, smtp_in, smtp_out, "DATA", 354) )
        {
            // 354 is the go-ahead for message text; everything printed after it is mail content
            // until the end-of-data line.
            return -14 ;
        }

        // 添付ファイルがあれば
        String att_name = file_name ;
        String boundary = null ;
        // Multipart is chosen by the file name alone; attachment bytes without a name produce a
        // plain text mail and are not sent.
        if( att_name != null )
        {
            boundary = make_attach_boundary() ;
        }
        if( boundary != null )
        {
            // The boundary declared here must match the delimiters written before each part below.
            smtp_out.print("Content-Type: Multipart/Mixed; boundary=\""+boundary+"\""+CRLF);
        }
        else
        {
            smtp_out.print("Content-Type: text/plain; charset=iso-2022-jp\r\n") ;
        }
        smtp_out.print("Content-Transfer-Encoding: 7bit\r\n") ;
        smtp_out.print("From:" + str_FromAddr + CRLF) ;
        // The To header uses the stored recipient field, while RCPT used the to argument; sendMail
        // passes that same field, so the two agree.
        smtp_out.print("To:"   + str_ToAddr   + CRLF) ;
        smtp_out.print("Subject:" + subject + CRLF) ;
        // The value of the system property is appended as read.
        smtp_out.print("X-Mailer: MOT/FAX ver "+System.getProperty("sip-communicator.motfax.version")+CRLF) ;
        smtp_out.print("MIME-Version: 1.0"+CRLF) ;
        smtp_out.print("Return-Path: "+str_FromAddr+CRLF) ;
        // The blank line ends the headers; the text that follows is the body or the first MIME
        // part.
        smtp_out.print(CRLF) ; // end of header

        // 本文
        if( boundary != null )
        {
            // Each part opens with "--" plus the boundary, followed by its own headers and a blank
            // line.
            smtp_out.print("--"+boundary+CRLF) ;
            smtp_out.print("Content-Type: text/plain; charset=iso-2022-jp"+CRLF) ;
            smtp_out.print(CRLF) ;
        }
        // A line starting with "." gets another one, or the server would drop it or end DATA.
        String body = String.valueOf(msgs) ;
        // Dot-stuffing: the body ".x" becomes "..x", and "a\n.b" becomes "a\n..b". The server
        // strips one dot, so a lone "." line in the text cannot end DATA early.
        smtp_out.print((body.startsWith(".") ? "." : "") + body.replace("\n.", "\n..") + CRLF) ; // end of msg

        // 添付ファイルの処理
        if( boundary!=null )
        {
            // attachment
            smtp_out.print("--"+boundary+CRLF);
            // The name goes into both the Content-Type name and the Content-Disposition filename
            // parameters.
            smtp_out.print("Content-Type: application/octet-stream; name=\""+att_name+"\""+CRLF);
            smtp_out.print("Content-Transfer-Encoding: base64\r\n") ;
            smtp_out.print("Content-Disposition: attachment; filename=\""+att_name+"\""+CRLF) ;
            smtp_out.print(CRLF) ;
            smtp_out.flush() ;
            // The whole attachment is encoded into one string at once.
            String att_data = new String(Base64.encode(byt_attach)) ;
            // The attachment and its name are cleared once they are encoded, so a later sendMail
            // without new file and attach calls sends plain text.
            byt_attach = null ;
            file_name  = null ;
            // The encoded data goes out as a single line, and a blank line follows before the next
            // boundary.
            smtp_out.print(att_data + CRLF) ; // end of attachment
            smtp_out.print(CRLF) ;

            // カバレター処理
            // 指定がある場合のみカバレター付加
            if( coverLetterFileName != null )
            {
                // attachment
                smtp_out.print( "--" + boundary + CRLF );
                // The cover letter is written only inside a multipart mail, so a cover letter name
                // without a main file name is neither sent nor cleared.
                smtp_out.print( "Content-Type: application/octet-stream; name=\"" + coverLetterFileName + "\"" + CRLF );
                smtp_out.print( "Content-Transfer-Encoding: base64\r\n" );
                smtp_out.print( "Content-Disposition: attachment; filename=\"" + coverLetterFileName + "\"" + CRLF );
                smtp_out.print( CRLF );
                smtp_out.flush();
                att_data = new String( Base64.encode( byt_coverLetterData ) );
                // The cover letter fields are cleared once encoded, like the main attachment.
                byt_coverLetterData = null;
                coverLetterFileName = null;
                smtp_out.print( att_data + CRLF ); //end of attachment
                smtp_out.print( CRLF );
            }

            // The trailing "--" after the boundary closes the multipart body.
            smtp_out.print("--"+boundary+"--"+CRLF);
            smtp_out.flush();
        }

        // DATA終了
        if( !sendCommandAndResultCheck(smtp, smtp_in, smtp_out, CRLF+".", 250) )
        {
            // CRLF + "." plus the CRLF added by sendCommandAndResultCheck forms the "\r\n.\r\n"
            // end-of-data marker; 250 means the message was accepted.
            return -2 ;
        }

        // 終了処理
        if( !sendCommandAndResultCheck(smtp, smtp_in, smtp_out, "QUIT", 221) )
        {
            // 221 is the expected reply to QUIT.
            return -15 ;
        }

        smtp_out.close() ;
        smtp.close() ;

        return 0 ;
        }
        finally
        {
            // The finally block runs on every return inside the try, including the early error
            // returns, and when an IOException propagates to sendMail. Closing an already closed
            // Socket has no effect.
            smtp.close() ;
        }
    }

    /**
     * AUTH PLAIN認証コマンドのBase64エンコードデータを生成する。
     * @param uid ユーザID
     * @param upw ユーザパスワード
     * @return 認証用コマンド
     */
    private String make_AuthPrain_Token(String uid, String upw)
    {
        // AUTH PLAIN takes the authorization identity, the user ID and the password separated by
        // NUL characters; the ID fills both of the first two fields. For example, "u" and "p" give
        // "u\0u\0p" before encoding.
        String auth = uid + (char)0 + uid + (char)0 + upw;
        // getBytes uses the platform default charset.
        return new String(Base64.encode(auth.getBytes()));
    }

    private void smtp_AuthLogin(String uid, String upw)
    {
        // TODO 未実装
    }
    private void smtp_AuthCram(String uid, String upw)
    {
        // TODO 未実装
    }
    private void smtp_AuthDigest(String uid, String upw)
    {
        // TODO 未実装
    }

    /**
     * 添付ファイルのバウンダリを生成する。
     * 現在時刻(ミリ秒)を含めた文字列とする。
     * @return バウンダリ文字列
     */
    private String make_attach_boundary()
    {
        // The current time makes the boundary differ between sends; at 1000 ms it reads
        // "------_Boundary_1000_MULTIPART_MIXED_".
        return "------_Boundary_" + System.currentTimeMillis() + "_MULTIPART_MIXED_";
    }

    /**
     * メールを送信する。
     * @return 正常時0、その他エラー
     */
    public int sendMail()
    {
        try
        {
            // The subject, recipient and body come from the fields set by the constructor and the
            // setters.
            return send(str_Subject, str_ToAddr, msgs);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // -99 marks an I/O exception, set apart from the protocol step codes returned by send.
        return -99;
    }
}
