/*
 * Downloads one file over HTTP with Basic authentication on its own thread and records progress
 * and outcome in the shared LoaderFile, which MultiLoader polls. The status becomes 0 once the
 * server accepts the request, 1 when exactly the announced number of bytes has been written, or 2
 * with a message on any failure.
 */
package com.belribex;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;

public class Loader extends Thread {
    private static final int BUFFER_SIZE = 4096;
    
    private LoaderFile file;
    private String user;
    private String password;
    
    Loader(LoaderFile file, String user, String password) {
        this.file = file;
        this.user = user;
        this.password = password;
    }
    
    public void run() {
        InputStream inputStream = null;
        RandomAccessFile outputFile = null;
        URL url = null;
        HttpURLConnection connection = null;
        
        // Basic credentials are 'user:password' in Base64, using the platform default charset for
        // the bytes.
        String authString = this.user+":"+this.password;
        byte[] authEncBytes = Base64.encodeBase64(authString.getBytes());
        String authStringEnc = new String(authEncBytes);

        try {
            outputFile = new RandomAccessFile(this.file.getDestination(), "rw");
            // Truncates any earlier partial download before writing from offset zero.
            outputFile.setLength(0);
            url = new URL(this.file.getLink());
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty("Authorization", "Basic "+authStringEnc);
            connection.connect();
            
            // Any non-2xx status, e.g. 404 / 100 = 4, is reported as a missing file.
            if (connection.getResponseCode() / 100 != 2) {
                throw new Exception("Application file is not found on a server.");
            }

            // status 0: loading
            this.file.setStatus(0);
            this.file.setSize(connection.getContentLength());

            // A content length of -1 (unknown) or 0 counts as corrupt, so the server must announce
            // a length.
            if (this.file.getSize() < 1) {
                throw new Exception("Application file is corrupted.");
            }
            
            inputStream = connection.getInputStream();
            
            while (true) {
                byte buffer[];
                
                // The buffer never exceeds the bytes still expected, e.g. size 10000 with 8192
                // done gives 1808, so reading stops at the announced length.
                if (this.file.getSize() - this.file.getDownloadedSize() > Loader.BUFFER_SIZE) {
                    buffer = new byte[Loader.BUFFER_SIZE];
                } else {
                    buffer = new byte[this.file.getSize() - this.file.getDownloadedSize()];
                }
                
                int read = inputStream.read(buffer);
                
                if (read == -1 || this.isInterrupted()) {
                    break;
                }
                
                outputFile.write(buffer, 0, read);
                this.file.setDownloadedSize(this.file.getDownloadedSize()+read);
                
                if (this.file.getDownloadedSize() == this.file.getSize()) {
                    break;
                }
            }

            // Catches an early end of stream or an interruption by MultiLoader.
            if (this.file.getDownloadedSize() != this.file.getSize()) {
                throw new Exception("Application file is corrupted.");
            }

            // status 1: complete
            this.file.setStatus(1);            
        } catch (Exception e) {
            // status 2: error
            this.file.setStatus(2);
            this.file.setError(e.getMessage());
        } finally {
            if (outputFile != null) {
                try {
                    outputFile.close();
                } catch (Exception e) {}
            }
            
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {}
            }
        }             
    } 

}
