/*
 * Runs a lock-file protocol on its own thread: it writes its message to a file, then rereads the
 * whole file about once a second and reports through LockerCallback whenever the text differs from
 * what it last knew. A timeout of zero makes it poll until cancel is called; otherwise onTimeout
 * fires once and the thread ends. Other processes and applets talk to it by overwriting the same
 * file.
 */
package com.belribex;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.logging.Logger;

public class Locker extends Thread {
    private int time = 0;
    private int wait = 1000;
    
    private String path;
    private int timeout;
    private String contents;
    private LockerCallback callback;
    private Logger logger;
    private volatile boolean canceled = false;    

    Locker(String contents, String path, int timeout, LockerCallback callback, Logger logger) {
        this.contents = contents;
        this.path = path;
        // Held in milliseconds to compare with time, which grows by wait on each poll.
        this.timeout = timeout * 1000;
        this.callback = callback;
        this.logger = logger;
    }

    public void run() {
        this.write(this.contents);
        
        try {
            while (!this.canceled) {
                BufferedReader reader = null;
                StringBuilder builder = new StringBuilder();     
                reader = new BufferedReader(new FileReader(this.path));
                
                try {
                    char[] buffer = new char[1024];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        builder.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
                reader = null;

                // The new text becomes the baseline, so each distinct rewrite is reported once.
                if (!builder.toString().equals(this.contents)) {
                    this.contents = builder.toString();
                    this.callback.onChange(this.contents);
                }
                
                // Lets a callback that cancels during onChange end the thread before the timeout
                // check or sleep.
                if (this.canceled) {
                    return;
                }
                
                this.time += this.wait;

                if (this.timeout != 0 && this.time >= this.timeout) {
                    this.callback.onTimeout();
                    
                    return;
                }

                Thread.sleep(this.wait);
            }            
        } catch (Exception e) {
            e.printStackTrace();            
            this.callback.onError(e.getMessage());
        }
    }    

    public void cancel() {
        this.canceled = true;
    }
    
    /**
     * Truncates and replaces the file; it is public so callbacks can answer on the same path, and
     * errors go to onError instead of being thrown.
     */
    public void write(String contents) {
        FileOutputStream fos  = null;
            
        try {
            fos = new FileOutputStream(this.path, false);
            fos.write(contents.getBytes());
            fos.close();
            fos = null;
        } catch (Exception e) {
            this.callback.onError(e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
