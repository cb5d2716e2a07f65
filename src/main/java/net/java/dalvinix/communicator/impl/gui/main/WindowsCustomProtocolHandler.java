/*
 * Picks up a contact number handed over through a Windows custom protocol by reading small files
 * written to a data directory. On Windows only, the constructor reads and deletes any init_contact
 * file, then registers a watch on the directory for created and modified files. start runs that
 * watcher on its own thread and must receive the main frame before file events arrive, since
 * processPaths uses it. A number found in a file is held until grabContact takes and clears it.
 */
package net.java.dalvinix.communicator.impl.gui.main;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.CustomResources;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.WatchServiceHandler;

import org.jitsi.util.OSUtils;

/**
 * Listens for and handles windows custom protocol.
 */
public class WindowsCustomProtocolHandler {
    private static final Logger logger = Logger.getLogger(WindowsCustomProtocolHandler.class);
    /**
     * Created on the first getInstance call and then reused.
     */
    private static WindowsCustomProtocolHandler instance = null;
    /**
     * Stays null on other systems, so start does nothing there.
     */
    private Thread thread;
    private MainFrame mainFrame;

    /**
     * Get the single instance of the WindowsCustomProtocolHandler.
     *
     * @return the single instance
     */
    public static WindowsCustomProtocolHandler getInstance() {
        if (instance == null) {
            instance = new WindowsCustomProtocolHandler();
        }
        return instance;
    }

    /**
     * Last number read from a protocol file, or null when none is waiting; set by the constructor
     * and processPaths, cleared by grabContact.
     */
    private String contact = null;
    WatchServiceHandler watchServiceHandler = null;

    private WindowsCustomProtocolHandler() {

        if (OSUtils.IS_WINDOWS) {
            logger.debug("Creating the windows custom protocol handler.");

            // Make sure the data directory exists.
            File directory = new File(CustomResources.REGISTRY_CUSTOM_PROTOCOL_DATA_DIR);
            if (!directory.exists()) {
                directory.mkdir();
            }

            try {
                // Check if the tmp file exists in the custom protocol data directory.
                File initalContact = new File(CustomResources.REGISTRY_CUSTOM_PROTOCOL_DATA_DIR + "\\init_contact");
                // The init_contact file carries a number supplied before the watcher runs;
                // deleting it after reading keeps it from being taken again on a later launch, and
                // only a non-empty number is kept.
                if (initalContact.exists()) {
                    // File exists - handle contact and delete file for later use.
                    String contact = readContact(initalContact.toPath());
                    if(contact != null && !contact.isEmpty()) {
                        this.contact = contact;
                    }
                    initalContact.delete();
                }
            } catch (Throwable t) {
                logger.warn("Failed to check the inital contact.", t);
            }

            // Start the watch service.
            WatchEvent.Kind<?>[] kinds = {
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY
            };
            Path path = Paths.get(CustomResources.REGISTRY_CUSTOM_PROTOCOL_DATA_DIR);
            // Modified files are checked before created ones, at most one number is taken per
            // batch of changes, and nothing is done while the feature is disabled in
            // configuration.
            watchServiceHandler = new WatchServiceHandler(1000, new WatchServiceHandler.Listener() {
                @Override
                public void fileChange(Set<Path> deleted, Set<Path> created, Set<Path> modified) {
                    if (!isEnabled()) {
                        return;
                    }

                    if (processPaths(modified)) {
                        return;
                    }

                    if (processPaths(created)) {
                        return;
                    }
                }
            });
            try {
                // If registration fails only a warning is logged, and the thread is still created.
                watchServiceHandler.register(kinds, path);
            } catch (Throwable t) {
                logger.warn("Failed to register watch service handler for " + CustomResources.REGISTRY_CUSTOM_PROTOCOL_DATA_DIR, t);
            }

            // Make new thread out of the WatchServiceHandler.
            thread = new Thread(watchServiceHandler);
        }
    }

    /**
     * Hands out the waiting number once; a second call returns null until a new file supplies
     * another.
     */
    synchronized public String grabContact() {
        String c = contact;
        contact = null;
        return c;
    }

    synchronized private void setContact(String contact) {
        this.contact = contact;
    }

    /**
     * This method determines if some custom protocol is enabled for windows.
     *
     * @return true if windows custom protocol is enabled else false.
     */
    public boolean isEnabled() {
        return ConfigurationUtils.isWindowsCustomProtoclEnabled();
    }

    /**
     * This method starts the windows custom protocol handler service.
     */
    public void start(MainFrame mainFrame) {
        // mainFrame is stored here before the watcher thread starts, so file events handled on
        // that thread see it.
        if (thread != null) {
            this.mainFrame = mainFrame;

            // Bring the main frame to front if a contact was provided through the protocol.
            if (mainFrame != null && contact != null && !contact.isEmpty()) {
                if (!mainFrame.isVisible() || !mainFrame.isFocused()) {
                    mainFrame.setVisible(true);
                    mainFrame.bringToFront();
                }
            }
            thread.start();
        }
    }

    /**
     * This method stops the windows custom protocol handler service.
     */
    public void stop() {
        if (watchServiceHandler != null) {
            try {
                watchServiceHandler.shutdown();
            } catch (Throwable t) {
                logger.warn("Having issues while stopping the handler.", t);
            }
        }
    }

    /**
     * Stops at the first file that yields a number and stores it. With auto-dial configured, or
     * with the window already visible and focused, the main frame handles it right away; otherwise
     * the window is only shown and brought forward.
     */
    private boolean processPaths(Set<Path> paths) {
        for (Path path : paths) {
            String contact = readContact(path);
            if (contact != null) {
                setContact(contact);
                if (ConfigurationUtils.isWindowsCustomProtoclAutoDial() || (mainFrame.isVisible() && mainFrame.isFocused())) {
                    mainFrame.handleWindowsCustomProtocol();
                } else {
                    mainFrame.setVisible(true);
                    mainFrame.bringToFront();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reads only the first line, drops every "%20", then keeps only '+' and digits; for example
     * "tel:+1%20555%20123" becomes "+1555123". Returns null for a null path, an empty file, a line
     * with no digit or '+', or a read error.
     */
    private static String readContact(Path path) {
        try {
            if (path != null) {
                Optional<String> line;
                // Close the stream so the file is not kept locked.
                try (Stream<String> lines = Files.lines(path)) {
                    line = lines.findFirst();
                }
                if (line.isPresent()) {
                    String text = line.get();
                    ArrayList<String> keys = new ArrayList<>(Arrays.asList(CustomResources.REGISTRY_DEFAULT_PROTOCOLS));
                    keys.add("vipvoip");
                    for (String key : keys) {
                        try {
                            text = text.replaceAll("%20", "");
                            String contact = text.replaceAll("[^+0-9]", "");
                            if (contact == null || contact.isEmpty()) {
                                continue;
                            }
                            return contact;
                        } catch (Throwable t) {
                        }
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn("Failed to parse the windows custom protocol file.", t);
        }
        return null;
    }
}
