package net.java.dalvinix.communicator.plugin.helpmenulink;

/**
 * Interface to view the Help documents
 */
public interface HelpService {
    /**
     * Opens the main Help document in the browser panel
     */
    public void performHelpAction();
}
