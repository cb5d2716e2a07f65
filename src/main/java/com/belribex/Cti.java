/*
 * Starts a desktop CTI client from a browser page. init decodes the credentials and connection
 * parameters, detects the OS and architecture, and creates the ~/.belribex/cti directory tree.
 * start then runs a chain of asynchronous steps, each begun from the callback of the one before: a
 * check for another applet on .appletlock, a handshake with any running client through .lock, and
 * then either launching the client or downloading, unzipping, marking it installed and launching
 * it. Every stage reports to the page by calling JavaScript functions on the window, and the
 * permitted flag set in init decides whether start goes ahead.
 */
package com.belribex;

import java.applet.Applet;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessControlException;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import netscape.javascript.JSObject;

import org.apache.commons.codec.binary.Base64;

public class Cti extends Applet {
    private static String VERSION = "0.0.1-alpha";
    /**
     * Separates the fields of every lock-file message; it has no regex metacharacters, so
     * String.split in onApplicationLockChange treats it literally.
     */
    private static String DELIMITER = "@@@";
    /**
     * Seconds a Locker polls before onTimeout; Locker turns 3 into 3000 ms and adds 1000 per poll,
     * so the timeout fires on the third read, after about two seconds of sleep.
     */
    private static int LOCK_VERIFY_APPLET_TIMEOUT = 3;
    private static int LOCK_VERIFY_TIMEOUT = 3;
    
    private LogManager logManager;
    private Logger logger;

    /**
     * Page window obtained in init; every fire* method calls page functions through it.
     */
    private JSObject window;
    private String userName;
    private String userPassword;    
    private String sipAccount;
    private String sipPassword;
    private String host;
    private String base;
    
    /**
     * Names of the page functions the fire* methods call; any exception from such a call is
     * swallowed there.
     */
    private String CALLBACK_INIT = "onInit";
    private String CALLBACK_ERROR = "onError";
    private String CALLBACK_DOWNLOADING = "onDownloading";
    private String CALLBACK_DOWNLOADED = "onDownloaded";
    private String CALLBACK_UNZIPPED = "onUnzipped";    
    private String CALLBACK_INSTALLED = "onInstalled";    
    private String CALLBACK_RUNNED = "onRunned";
    
    /**
     * Cleared by init when logging, the home directory or directory creation is refused or fails;
     * start then only reports 'unpermitted' and touches no lock file.
     */
    private boolean permitted = true;
    
    /**
     * One of the ARCH_* codes; it picks the platform archive in getLoaderFiles and the launch
     * command in Runner.
     */
    private int arch;
    private String homePath;
    private String workPath;
    private String ctiPath;
    
    public static final int ARCH_UNKNOW = -1;    
    public static final int ARCH_WINDOWS = 1;
    public static final int ARCH_WINDOWS_64 = 2;
    public static final int ARCH_LINUX = 3;
    public static final int ARCH_LINUX_64 = 4;
    public static final int ARCH_MAC = 5;
    
    public static final String WORK_DIR = ".belribex";
    public static final String CTI_DIR = "cti";

    /**
     * appletLock answers other applets on .appletlock, appAuthLocker carries the AUTH handshake on
     * .lock, and appCloseLocker sends a CLOSE request on .lock; the anonymous callbacks reach
     * their Locker through these fields.
     */
    private Locker appletLock;
    private Locker appAuthLocker;
    private Locker appCloseLocker;  
    
    public void init() {
        this.window = JSObject.getWindow(this);
        
        // SIP_ACCOUNT, HOST and BASE are used as given, while the three other values arrive
        // Base64-encoded and are decoded with the platform default charset.
        this.sipAccount = this.getParameter("SIP_ACCOUNT");
        this.sipPassword = this.getParameter("SIP_PASSWORD");
        this.sipPassword = new String(Base64.decodeBase64(this.sipPassword));
        this.userName = this.getParameter("USER_NAME");
        this.userName = new String(Base64.decodeBase64(this.userName));
        this.userPassword = this.getParameter("USER_PASSWORD");
        this.userPassword = new String(Base64.decodeBase64(this.userPassword));
        this.host = this.getParameter("HOST");
        this.base = this.getParameter("BASE");

        // A security manager refusing logger setup makes init return early with permitted false.
        try {
            this.logManager = LogManager.getLogManager();
            this.logger = Logger.getLogger("Applet");
            this.logger.setLevel(Level.INFO);
            this.logManager.addLogger(this.logger);
        } catch (AccessControlException e) {
            System.out.println("Logger not permitted");
            this.permitted = false;
            return;
        }
        
        this.logger.log(Level.INFO, "init");
        
        // Wraps the system properties as defaults, so getProperty falls through to os.name and
        // os.arch.
        Properties p = new Properties(System.getProperties());
        String os = p.getProperty("os.name");
        String ar = p.getProperty("os.arch");
        
        this.logger.warning("Defined os: "+os);
        this.logger.warning("Defined ar: "+ar);        
                
        // For example os.name 'Windows 10' with os.arch 'amd64' gives ARCH_WINDOWS_64 and 'Linux'
        // with 'i386' gives ARCH_LINUX; every Mac is ARCH_MAC and other systems get ARCH_UNKNOW.
        if (os.startsWith("Windows")) {
            if (ar.contains("64")) {
                this.arch = Cti.ARCH_WINDOWS_64;
            } else {
                this.arch = Cti.ARCH_WINDOWS;
            }
        } else if (os.startsWith("Linux")) {
            if (ar.contains("64")) {
                this.arch = Cti.ARCH_LINUX_64;
            } else {
                this.arch = Cti.ARCH_LINUX;
            }
        } else if (os.startsWith("Mac")) {
            this.arch = Cti.ARCH_MAC;
        } else {
            this.arch = Cti.ARCH_UNKNOW;
        }
     
        
        try {
            this.homePath = System.getProperty("user.home");
        } catch (AccessControlException e) {
            System.out.println("Home path not permitted");
            this.permitted = false;
            return;
        }

        try {
            // With user.home /home/u this gives /home/u/.belribex and /home/u/.belribex/cti; pave
            // creates each level so lock, install and download files can be written there later.
            this.workPath = this.homePath+File.separatorChar+Cti.WORK_DIR;
            this.ctiPath = this.workPath+File.separatorChar+Cti.CTI_DIR;
            
            this.pave(this.ctiPath);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            this.permitted = false;
            return;
        }
    }

    /**
     * verify only starts a Locker thread and the rest of the flow continues from its callbacks, so
     * start returns at once.
     */
    public void start() {
        if (!this.permitted) {
            this.fireInitEvent("unpermitted");
            return;
        }
        
        this.verify();
    } 
    
    /**
     * Fetches the client archives with the decoded user credentials; progress goes to
     * onDownloading, success leads to onDownloadComplete, and an exception while building the file
     * list or starting the loader is printed and stops the flow here.
     */
    private void download() {
        this.logger.info("download");
        
        MultiLoaderCallback callback = new MultiLoaderCallback() {
            
            @Override
            public void onDownload(int current, int size) {
                Cti.this.fireDownloadEvent(current, size);
            }

            @Override
            public void onComplete(LinkedList<LoaderFile> files) {
                Cti.this.onDownloadComplete(files);
            }

            @Override
            public void onError(String error) {
                Cti.this.logger.warning("Loader onError: "+error);
                Cti.this.fireErrorEvent(error);
            }
        };
        
        MultiLoader loader = null;
        
        try {
            // MultiLoader runs on its own thread, so the callbacks above are invoked from it
            // rather than from the applet thread.
            loader = new MultiLoader(this.getLoaderFiles(), callback, this.userName, this.userPassword, this.logger);
            loader.start();            
        } catch (Exception e) {
            e.printStackTrace();
            return;        
        }
    } 
    
    /**
     * Passes each downloaded file's destination path to UnZipper for extraction into ctiPath; its
     * completion continues in onUnzipComplete.
     */
    private void onDownloadComplete(LinkedList<LoaderFile> files) {
        this.logger.info("onLoadingComplete");
        
        this.fireEvent(this.CALLBACK_DOWNLOADED);

        LinkedList<String> archives = new LinkedList<String>();
        for (LoaderFile file : files) {
            archives.add(file.getDestination());
        }
        
        UnZipperCallback callback = new UnZipperCallback() {
            
            @Override
            public void onComplete() {
                Cti.this.onUnzipComplete();
            }

            @Override
            public void onError(String message) {
                Cti.this.fireErrorEvent(message);
            }
        };
        
        UnZipper zipper = null;
        
        try {
            zipper = new UnZipper(archives, this.ctiPath, callback, this.logger);
            zipper.start();            
        } catch (Exception e) {
            e.printStackTrace();
            return;         
        }
    } 
    
    /**
     * install writes the .install marker before run, so a later page load finds isInstalled true
     * and skips the download; if the marker cannot be created, onError is fired and the client is
     * not launched.
     */
    private void onUnzipComplete() {
        this.logger.info("onUnzipComplete");
        
        this.fireEvent(this.CALLBACK_UNZIPPED);
        
        try {
            this.install();
            this.fireEvent(this.CALLBACK_INSTALLED);
            this.run();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            this.fireErrorEvent(e.getMessage());
        }
    }     

    public void stop() {
        this.logger.warning("stop");
    }  

    public void destroy() {
        this.logger.warning("destroy");
    }    
    
    /**
     * Probes for another applet: it writes a fresh applet-lock message to .appletlock and watches
     * it for three seconds. A live applet's appletLock rewrites the file on seeing the change,
     * which leads to onVerifyAppletChange; silence leads to onVerifyAppletTimeout and this applet
     * takes over.
     */
    private void verify() {
        this.logger.info("verify");
        
        LockerCallback callback = new LockerCallback() {
            
            @Override
            public void onChange(String contents) {
                Cti.this.onVerifyAppletChange();
            }

            @Override
            public void onTimeout() {
                Cti.this.onVerifyAppletTimeout();
            }

            @Override
            public void onError(String message) {
                Cti.this.fireErrorEvent(message);
            }
        };
        
        Locker locker = new Locker(this.getAppletLockContents(), this.getAppletLockPath(), Cti.LOCK_VERIFY_APPLET_TIMEOUT, callback, this.logger);
        locker.start();
    }    
    
    /**
     * Another applet already answered, so the page is told 'runned' and nothing else starts.
     */
    private void onVerifyAppletChange() {
        this.fireInitEvent("runned");
    }    
    
    /**
     * Becomes the answering applet for later page loads, then starts the handshake with a running
     * client.
     */
    private void onVerifyAppletTimeout() {
        this.logger.info("onVerifyAppletTimeout");
        
        /******** APPLET LOCK ******/
        
        LockerCallback callbackApplet = new LockerCallback() {
            
            @Override
            public void onChange(String contents) {
                //notify the other applet that we are here
                Cti.this.appletLock.write(Cti.this.getAppletLockContents());
            }

            @Override
            public void onTimeout() {                
            }            

            @Override
            public void onError(String message) {
                Cti.this.fireErrorEvent(message);
            }
        };
        
        // Timeout 0 disables the timeout, so this Locker keeps polling and answers each change it
        // sees by writing a fresh applet-lock message.
        this.appletLock = new Locker(this.getAppletLockContents(), this.getAppletLockPath(), 0, callbackApplet, this.logger);
        this.appletLock.start();  
        
        /******* APP AUTH *******/
        
        LockerCallback callback = new LockerCallback() {
            
            @Override
            public void onChange(String contents) {
                // Cancelling first makes the Locker return after this callback, so onTimeout
                // cannot follow a handled reply.
                Cti.this.appAuthLocker.cancel();
                Cti.this.onApplicationLockChange(contents);
            }

            @Override
            public void onTimeout() {
                Cti.this.onApplicationLockTimeout();
            }

            @Override
            public void onError(String message) {
                Cti.this.fireErrorEvent(message);
            }
        };
        
        // Writes an AUTH message with the SIP credentials to .lock; a client that rewrites the
        // file within three seconds is handled in onApplicationLockChange, otherwise
        // onApplicationLockTimeout installs or launches the client.
        this.appAuthLocker = new Locker(this.getAuthActionContents(), this.getLockPath(), Cti.LOCK_VERIFY_TIMEOUT, callback, this.logger);
        this.appAuthLocker.start();          
    }
    
    private void onApplicationLockChange(String contents) {
        this.logger.warning("onApplicationLockChange: "+contents);
        
        // A valid reply has four fields, '<id>@@@ACCOUNT@@@<account>@@@<host>'; any other shape is
        // only logged and the flow stops.
        String[] tokens = contents.split(Cti.DELIMITER);
        if (tokens.length == 4 && tokens[1].equals("ACCOUNT")) {
            String appUser = tokens[2];
            String appHost = tokens[3];
            
            if (appUser.equals(this.sipAccount) && appHost.equals(this.host)) {
                // The running client already serves this account and host, so no new client is
                // launched.
                this.fireInitEvent("runned");
            } else {              
                //we will try to close other instance of CTI
                LockerCallback callback = new LockerCallback() {
                    
                    @Override
                    public void onChange(String contents) {
                        Cti.this.appCloseLocker.cancel();
                        Cti.this.onApplicationCloseLockChange(contents);
                    }

                    @Override
                    public void onTimeout() {
                    }

                    @Override
                    public void onError(String message) {
                        Cti.this.fireErrorEvent(message);
                    }
                };
                
                // CLOSE goes to the same .lock file with no timeout; when the client rewrites it,
                // the applet waits and then launches a fresh client.
                this.appCloseLocker = new Locker(this.getCloseActionContents(), this.getLockPath(), 0, callback, this.logger);
                this.appCloseLocker.start();
            }
        } else {
            this.logger.warning("Application respond in bad format: "+contents);
        }
    }
    
    private void onApplicationCloseLockChange(String contents) {
        this.logger.warning("onApplicationCloseLockChange");
        
        //wait 2 seconds before running the application again
        
        final Timer timer = new Timer(true);
        // The daemon timer fires once after 2000 ms and cancels itself so its thread ends; the
        // delay gives the closing client time to exit before run starts another.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                Cti.this.onApplicationCloseLockTimer();
            }
        }, 2000);
    }
    
    private void onApplicationCloseLockTimer() {
        this.logger.warning("onApplicationCloseLockTimer");
        
        this.run();
    }
    
    /**
     * No client answered the AUTH message: the page gets 'installed' or an empty status, and the
     * client is launched directly or downloaded first.
     */
    private void onApplicationLockTimeout() {
        this.logger.info("onApplicationLockTimeout");
        
        boolean installed = this.isInstalled();
        
        this.fireInitEvent(installed ? "installed" : "");
              
        if (installed) {
            this.run();
        } else {
            this.download();
        }
    }  
    
    /**
     * Reached when .lock is rewritten after run posted its AUTH message; only the page is
     * notified.
     */
    private void onApplicationLockRunChange() {
        this.logger.warning("onApplicationLockRunChange -> We should just notify user and prevent execution");
        
        this.fireInitEvent("runned");
    }    
    
    /**
     * Posts a fresh AUTH message on .lock for the client about to start and watches it without
     * timeout, then starts Runner in ctiPath; its callback maps completion to onRunned and errors
     * to onError.
     */
    private void run() {
        this.logger.info("run");
        
        LockerCallback callbackLock = new LockerCallback() {
            
            @Override
            public void onChange(String contents) {
                Cti.this.onApplicationLockRunChange();
            }

            @Override
            public void onTimeout() {
            }

            @Override
            public void onError(String message) {
                Cti.this.fireErrorEvent(message);
            }
        };
        
        Locker locker = new Locker(this.getAuthActionContents(), this.getLockPath(), 0, callbackLock, this.logger);
        locker.start();        
        
        RunnerCallback callback = new RunnerCallback() {
            
            @Override
            public void onComplete() {
                Cti.this.fireEvent(Cti.this.CALLBACK_RUNNED);
            }

            @Override
            public void onError(String message) {
                Cti.this.fireErrorEvent(message);
            }
        };
        
        Runner runner = new Runner(this.arch, this.ctiPath, callback, this.logger);
        runner.start();         
    }     
    
    /**
     * Installed means only that the .install marker exists; its contents are not read.
     */
    private boolean isInstalled() {
        File file = new File(this.getInstallFile());
        
        if (file.exists()) {
            return true;
        }

        return false;
    }    
    
    /**
     * Overwrites .install with VERSION; a FileNotFoundException from opening it propagates to
     * onUnzipComplete.
     */
    private void install() throws FileNotFoundException {
        FileOutputStream out = new FileOutputStream(this.getInstallFile());
        PrintStream ps = new PrintStream(out);
        ps.println(Cti.VERSION);        
        ps.close();        
    }  
    
    /**
     * Sends one status string to onInit, such as 'unpermitted', 'runned', 'installed' or an empty
     * string.
     */
    private void fireInitEvent(String status) {        
        Object[] args = new String[1];
        args[0] = status;
        
        try {
            this.window.call(this.CALLBACK_INIT, args);
        } catch (Exception e) {
        }
    }
    
    private void fireEvent(String fn) {             
        
        try {
            this.window.call(fn, new String[0]);
        } catch (Exception e) {
        }
    } 
    
    private void fireErrorEvent(String reason) {
        Object[] args = new String[1];
        args[0] = reason;
        
        try {
            this.window.call(this.CALLBACK_ERROR, args);
        } catch (Exception e) {
        }
    }
    
    /**
     * Both counts go as strings, e.g. 40960 of 1048576 bytes becomes ('40960', '1048576').
     */
    private void fireDownloadEvent(int current, int size) {
        Object[] args = new String[2];
        args[0] = Integer.toString(current);
        args[1] = Integer.toString(size);
        
        try {
            this.window.call(this.CALLBACK_DOWNLOADING, args);
        } catch (Exception e) {
        }
    }    
    
    /**
     * Fields are a random id, AUTH, SIP account, SIP password and host; the leading UUID makes
     * every message differ from earlier ones, so a polling Locker always sees a rewrite as a
     * change.
     */
    private String getAuthActionContents() {
        return UUID.randomUUID()+Cti.DELIMITER+"AUTH"+Cti.DELIMITER+this.sipAccount+Cti.DELIMITER+this.sipPassword+Cti.DELIMITER+this.host;
    }
    
    private String getCloseActionContents() {
        return UUID.randomUUID()+Cti.DELIMITER+"CLOSE";
    }
    
    /**
     * Random id, SIP account and host, so each applet's write differs from the last one seen.
     */
    private String getAppletLockContents() {
        return UUID.randomUUID()+Cti.DELIMITER+this.sipAccount+Cti.DELIMITER+this.host;
    }    
    
    private String getLockPath() {
        return this.ctiPath+File.separator+".lock";
    }
    
    private String getAppletLockPath() {
        return this.ctiPath+File.separator+".appletlock";
    }
    
    /**
     * LinkedList.push adds at the front, so the platform archive precedes client.zip; ARCH_UNKNOW
     * fetches only client.zip. Each archive is saved under ctiPath/download and fetched over HTTPS
     * from host/base/archive.
     */
    private LinkedList<LoaderFile> getLoaderFiles() throws IOException {
        LinkedList<String> archives = new LinkedList<String>();
        archives.push("client.zip");
        
        switch (this.arch) {
            case Cti.ARCH_WINDOWS:
                archives.push("windows.zip");
                break;
            case Cti.ARCH_WINDOWS_64:
                archives.push("windows64.zip");
                break;    
            case Cti.ARCH_LINUX:
                archives.push("linux.zip");
                break;
            case Cti.ARCH_LINUX_64:
                archives.push("linux64.zip");
                break;
            case Cti.ARCH_MAC:
                archives.push("mac.zip");
                break;                
        }
        
        LinkedList<LoaderFile> files = new LinkedList<LoaderFile>();
        
        for (String archive : archives) {
            String path = this.ctiPath+File.separator+"download"+File.separator;            
            String destination = path+archive;
            String link = "https://"+this.host+"/"+this.base+"/"+archive;
            
            // Runs once per archive on the same directory; levels that already exist are skipped.
            this.pave(path);
            
            files.add(new LoaderFile(link, destination));
        }
        
        return files;
    }
    
    private String getInstallFile() {
        return this.ctiPath+File.separator+".install";
    }
    
    /**
     * Creates each level of path in turn; on Unix '/home/u/.belribex/cti' splits into '', 'home',
     * 'u', '.belribex', 'cti', which rebuild as '', '/home', '/home/u' and so on. Windows needs
     * the escaped pattern because split takes a regular expression and a lone backslash is not a
     * valid one.
     */
    private void pave(String path) throws IOException {
        this.logger.warning("pave: "+path);
        String levels[];
        
        if (File.separator.equals("\\")) {
            levels = path.replace("/", File.separator).split("\\\\");
        } else {
            levels = path.replace("/", File.separator).split(File.separator);
        }
        
        String level = "";

        for (int i = 0; i<levels.length; i++) {
            level += (i == 0 ? "" : File.separator)+levels[i];
            
            File file = new File(level);

            if (!file.exists() || !file.isDirectory()) {
                file.mkdir();
            }
        }
    }
    
    private String combine(String[] parts, String glue) {
        int length = parts.length;
     
        if (length == 0) return null;
     
        StringBuilder out = new StringBuilder();
     
        out.append(parts[0]);
     
        for (int x=1; x < length; x++) {
            out.append(glue).append(parts[x]);
        }
     
        return out.toString();
    }    
}
