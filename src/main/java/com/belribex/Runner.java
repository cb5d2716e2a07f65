/*
 * Launches the unpacked client as a separate Java process on its own thread, choosing a Windows,
 * Linux or Mac command from the architecture code. The cti directory is the working directory, so
 * the relative lib, bundles, native and conf paths in each command resolve there. The child's
 * standard output and error are copied to this process's console until the child closes them, and
 * launch or read failures are only logged.
 */
package com.belribex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Logger;

public class Runner extends Thread {
    private int arch;
    private String home;
    private Logger logger;
    private RunnerCallback callback;
    
    Runner(int arch, String home, RunnerCallback callback, Logger logger) {
        this.arch = arch;
        this.home = home;
        this.logger = logger;
        this.callback = callback;
    }    
    
    public void run() {
        String cmd = "";
        File dir = new File(this.home);
        
        // Both Windows codes share one command, as do both Linux codes.
        switch (this.arch) {
            case Cti.ARCH_WINDOWS:
            case Cti.ARCH_WINDOWS_64:                 
                cmd = this.getWindowsCommand();                
                break;
            case Cti.ARCH_LINUX:
            case Cti.ARCH_LINUX_64:
                cmd = this.getLinuxCommand();
                break;
            case Cti.ARCH_MAC:
                cmd = this.getMacCommand();
                break;
        }
        
        this.logger.info("run application arch: "+this.arch);
        this.logger.info("run application cmd: "+cmd);
        this.logger.info("run application test");
        
        try {
            // exec splits cmd on whitespace without treating quotes specially, so every path in
            // the command must be free of spaces.
            Process process = Runtime.getRuntime().exec(cmd, null, dir);

            BufferedReader stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader stdErr = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            String line;
            
            // The error stream is read on its own thread, so the application never blocks on a
            // full pipe while the other stream is read.
            Thread errReader = new Thread(() -> {
                try {
                    String errLine;
                    while ((errLine = stdErr.readLine()) != null) {
                        System.out.println(errLine);
                    }
                } catch (IOException e) {
                    this.logger.warning(e.getMessage());
                }
            });
            errReader.start();
            
            // Stdout is read on this thread until the child closes it, then join waits for the
            // stderr copier, so the final log line comes after both streams end.
            while ((line = stdOut.readLine()) != null) {
                System.out.println(line);
            }
            errReader.join();
            
            stdOut.close();
            stdErr.close();
        } catch (IOException | InterruptedException e) {
            this.logger.warning(e.getMessage());
        } 

        this.logger.info("run application end");
    }
    
    /**
     * Starts the Felix main class with jars from lib and bundles, native libraries from ./native
     * and config from ./conf; the Mac classpath adds the growl4j, OrangeExtensions and sparkle
     * jars and uses ':' separators.
     */
    private String getMacCommand() {
        return "java -classpath lib/felix.jar:lib/os-specific/mac/jdic_stub.jar:lib/os-specific/mac/growl4j.jar:lib/os-specific/mac/OrangeExtensions.jar:bundles/util.jar:bundles/growlnotification.jar:bundles/jnalib.jar:bundles/sparkle.jar -Djna.library.path=./native -Djava.library.path=./native "+
               "-Dfelix.config.properties=file:./conf/felix.properties "+
               "-Djava.util.logging.config.file=./conf/logging.properties "+
               "org.apache.felix.main.Main";
    }
    
    /**
     * Windows uses ';' separators and backslash paths, adds defaultresources.jar and quotes the
     * Felix config URL.
     */
    private String getWindowsCommand() {
        return "java -classpath bundles\\defaultresources.jar;bundles\\jnalib.jar;bundles\\util.jar;lib\\os-specific\\windows\\jdic_stub.jar;lib\\felix.jar "+
               "-Djna.library.path=native -Djava.library.path=native "+
               "-Dfelix.config.properties=\"file:.\\conf\\felix.properties\" "+
               "-Djava.util.logging.config.file=.\\conf\\logging.properties "+
               "org.apache.felix.main.Main";
    }    
    
    /**
     * Linux uses the linux jdic stub and growlnotification but none of the Mac-only jars.
     */
    private String getLinuxCommand() {
        return "java -classpath lib/felix.jar:lib/os-specific/linux/jdic_stub.jar:bundles/util.jar:bundles/growlnotification.jar:bundles/jnalib.jar "+             
               "-Djna.library.path=./native -Djava.library.path=./native "+
               "-Dfelix.config.properties=file:./conf/felix.properties "+
               "-Djava.util.logging.config.file=./conf/logging.properties "+
               "org.apache.felix.main.Main";
    }    
}
