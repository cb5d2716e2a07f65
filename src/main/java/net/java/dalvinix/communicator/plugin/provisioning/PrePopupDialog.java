/*
 * Abstract base for a login window that builds an always-on-top dialog with no owner, titled with
 * the configured application name plus " Login", registered for dragging, with a main panel
 * exposed as container for subclasses to fill. A static list shared by all instances records which
 * of these windows are showing; setVisible and dispose keep it current. Subclasses supply the four
 * button handlers, and keyPressed routes Enter to callButtonPressed.
 */
package net.java.dalvinix.communicator.plugin.provisioning;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.java.dalvinix.communicator.impl.gui.voipwidgets.UIUtils;
import net.java.dalvinix.communicator.plugin.desktoputil.ComponentMover;

import org.jitsi.service.configuration.ConfigurationService;

public abstract class PrePopupDialog implements ActionListener {

    /**
     * Shared by every instance: showing a window appends it and hiding or disposing removes it, so
     * the last element is the most recently shown.
     */
    private static final List<Window> visibleWindows = new ArrayList<Window>();
    /**
     * Field initializers run before the constructor body, so the window exists when initComponents
     * adds the main panel to it.
     */
    protected final Window preCallWindow = createPreCallWindow();
    public JPanel container;

     /**
      * The title and call flags are not used; this builds the same window as the no-argument
      * constructor.
      */
     public PrePopupDialog(String title, boolean video, boolean existingCall) {
         this();
     }

     public PrePopupDialog() {
         initComponents();
     }


    private Window createPreCallWindow() {

        Window receivedCallWindow = null;

        ConfigurationService config = ProvisioningActivator.getConfigurationService();
        String windowName = config.getString("service.gui.APPLICATION_NAME") + " Login";
        JDialog frame = new JDialog((Dialog) null, windowName);
        // pack() in setVisible resizes the window to its preferred size, so this 320 by 720 size
        // holds only until the window is shown.
        frame.setSize(320, 720);
        frame.setResizable(false);
        frame.setIconImage(LoginUtils.getImage(LoginUtils.LOGO));
        receivedCallWindow = frame;

        receivedCallWindow.setAlwaysOnTop(true);
        ComponentMover.registerComponent(receivedCallWindow);
        return receivedCallWindow;
    }

    private void initComponents() {
        // Create the main container of the window
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
        preCallWindow.add(mainPanel);
        container = mainPanel;
    }

    public void pack() {
        preCallWindow.pack();
    }

    /**
     * The method is used to detect the center position of the screen
     */
    public void centreWindow(Window frame) {
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window on the primary screen size; with a 1920 by 1080 screen and a 320 by
        // 720 window, x is 800 and y is 180.
        int x = (int) ((dimension.getWidth() - frame.getWidth()) / 2);
        int y = (int) ((dimension.getHeight() - frame.getHeight()) / 2);
        frame.setLocation(x, y);
    }

    public synchronized void setVisible(boolean isVisible) {
        if (isVisible) {
            // Packing before centring makes the centring use the final size.
            preCallWindow.pack();
            centreWindow(preCallWindow);
            preCallWindow.setVisible(true);
            // When no other tracked window is showing, the window is centred again relative to the
            // screen.
            if (visibleWindows.isEmpty()) {
                preCallWindow.setLocationRelativeTo(null);
            } else {
                Window last = visibleWindows.get(visibleWindows.size() - 1);
                int right = last.getX();
                int bottom = last.getY() + last.getHeight();
            }
            visibleWindows.add(preCallWindow);
        } else {
            // Taken off the shared list before hiding, so later windows no longer see it as
            // showing.
            visibleWindows.remove(preCallWindow);
            preCallWindow.setVisible(false);
        }
    }

    public boolean isVisible() {
        return preCallWindow.isVisible();
    }

    /**
     * Also removes the window from the shared list, so a disposed window is not left counted as
     * showing.
     */
    public void dispose() {
        visibleWindows.remove(preCallWindow);
        preCallWindow.dispose();
    }

    public JLabel[] getCallLabels() {
        return new JLabel[0];
    }

    public void loadSkin() {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
   }

    abstract public void callButtonPressed();

    abstract public void mergeCallButtonPressed();

    abstract public void hangupButtonPressed();

    public abstract void videoCallButtonPressed();

    public void keyPressed(KeyEvent e) {
        // Only Enter reacts; it writes a line to standard output and then calls the subclass's
        // call handler.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            // call button was pressed
            System.out.println("Hello");
            callButtonPressed();
        }
    }
}
