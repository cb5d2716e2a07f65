/*
 * Starts one Loader thread per LoaderFile, then polls them every 200 ms, summing sizes and
 * downloaded bytes into progress reports. It ends with onComplete when no file has status 0, or
 * with onError when any file has status 2, and on leaving it interrupts loaders still running.
 */
package com.belribex;

import java.util.LinkedList;
import java.util.logging.Logger;

public class MultiLoader extends Thread {
    private LinkedList<LoaderFile> files;
    private LinkedList<Loader> loaders = new LinkedList<Loader>();
    private MultiLoaderCallback callback;
    private Logger logger;
    private String user;
    private String password;
    
    MultiLoader(LinkedList<LoaderFile> files, MultiLoaderCallback callback, String user, String password, Logger logger) {
        this.files = files;
        this.callback = callback;
        this.logger = logger;
        this.user = user;
        this.password = password;
    }
    
    public void run() {
        for (int i = 0; i<this.files.size(); i++) {
            Loader loader = null;
            LoaderFile file = this.files.get(i);
            
            try {
                loader = new Loader(file, this.user, this.password);
                loader.start();                
            } catch (Exception e) {
                // If a loader cannot be started, those already running are interrupted before the
                // error is reported.
                for (int j = 0; j<this.loaders.size(); j++) {
                    this.loaders.get(j).interrupt();
                }
                this.callback.onError(e.getMessage());
                return;
            }
            
            this.loaders.add(loader); 
        }

        try {
            while (true) {
                if (this.isInterrupted()) {
                    return;
                }

                boolean complete = true;
                int downloaded = 0;
                int size = 0;
                
                for (int i = 0; i<this.files.size(); i++) {
                    LoaderFile file = this.files.get(i);
                    
                    // status 0: loading, 2: error
                    if (file.getStatus() == 0) {
                        complete = false;
                    } else if (file.getStatus() == 2)
                        throw new Exception(file.getError());
                    
                    size += file.getSize();
                    downloaded += file.getDownloadedSize();                        
                }

                if (complete) {
                    // On completion progress is reported as size of size, so the page sees the
                    // full total.
                    this.callback.onDownload(size, size);
                    this.callback.onComplete(this.files);
                    
                    return;     
                } else {
                    this.callback.onDownload(downloaded, size);
                }
                
                Thread.sleep(200);
            }
        } catch (InterruptedException e) {
            return;
        } catch (Exception e) {
            this.callback.onError(e.getMessage());
        } finally {
            // Runs on every exit path, stopping loaders left behind by an error.
            for (int i = 0; i<this.loaders.size(); i++) {
                if (this.loaders.get(i).isAlive()) {
                    this.loaders.get(i).interrupt();
                }
            }             
        }
    }

}
