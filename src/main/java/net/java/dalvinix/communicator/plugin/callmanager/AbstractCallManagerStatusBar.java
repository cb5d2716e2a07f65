package net.java.dalvinix.communicator.plugin.callmanager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;

import net.java.dalvinix.communicator.plugin.desktoputil.ErrorDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommEnterTextDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommMenuItem;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommStyledMenu;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelDisplayer;
import net.java.dalvinix.communicator.service.browserpanel.BrowserPanelService;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.UtilActivator;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.jitsi.service.resources.BufferedImageFuture;
import org.jitsi.service.resources.ImageIconFuture;
import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.OSUtils;

/**
 * Represents the status bar button in the bottom left of the main window
 */
public abstract class AbstractCallManagerStatusBar extends SIPCommStyledMenu implements ActionListener
{
    private static final long serialVersionUID = 0L;
    private static final Logger sLog = Logger.getLogger(AbstractCallManagerStatusBar.class);
    
    private static final String MORE_OPTIONS_NAME = "moreOptions";
    
    private static final ResourceManagementService sResourceService = UtilActivator.getResources();
    
    private final GlobalStatusService mGlobalStatusService = CallManagerActivator.getGlobalStatusService();
    private BrowserPanelDisplayer mBrowserPanelDisplayer;
    
    /**
     * Status of call manager
     */
    private CallManagerStatesEnum mStatus = CallManagerStatesEnum.DEFAULT;
    
    /**
     * Handles and sends updates about the Call Manager status
     */
    private AbstractCallManagerDataHandler mDataHandler;
    
    /**
     * Dialog for getting the forward number from user
     */
    private SIPCommEnterTextDialog mForwardDialog = null;
    
    
    public AbstractCallManagerStatusBar()
    {
        // getText must be static here, as it runs before any instance field is set; it relies only
        // on the static sResourceService.
        super(getText("plugin.toolsmenuoptions.menu.ICM"));
        // Check whether the IM account is configured.
        boolean imAccountExists = AccountUtils.getImAccount() != null;
        
        // This changes the shared Swing defaults, so it affects every separator created
        // afterwards, not just this menu's.
        UIManager.getDefaults().put("Separator.foreground", new Color(226, 227, 227));
        
        InputMap imap = getInputMap();
        ActionMap amap = getActionMap();
        
        // Space and Enter both trigger a click, so the menu can be opened from the keyboard.
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "click");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "click");
        
        amap.put("click", new AbstractAction()
        {
            private static final long serialVersionUID = 0L;
            @Override 
            public void actionPerformed(ActionEvent e)
            {
                doClick();
            }
        });
        
        // The placeholder item keeps the popup non-empty so the menu keeps its position without an
        // IM account.
        if(!imAccountExists)
        {
            // If there's no im account, just add a fake one so we can show
            // the icm menu without moving it
            add(new SIPCommMenuItem(getText("plugin.toolsmenuoptions.menu.ICM")));
            add(SIPCommMenuItem.createSeparator());
        }
            
        if(!OSUtils.IS_MAC) 
        {
            /*
             * We will build a frame around the popup menu as we have the swing
             * drop shadow on, as that requires us to build a lightweight popup.
             * Mac OSes do this automatically (since they support drop shadows
             * inheritly).
             */
            Border outside = BorderFactory.createLineBorder(Color.DARK_GRAY);
            Border inside = BorderFactory.createLineBorder(Color.WHITE, 2);
            Border border = BorderFactory.createCompoundBorder(outside, inside);
            
            getPopupMenu().setBorder(border);
        }
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        sLog.debug("Setting enabled to " + enabled);
        super.setEnabled(enabled);
        
        JPopupMenu menu = getPopupMenu();
        // Only the popup's direct children are toggled; anything nested inside them keeps its own
        // state.
        for(Component component : menu.getComponents())
            component.setEnabled(enabled);
        repaint();
    }
    
    /**
     * Adds the "More options" item to the menu
     */
    protected void addMoreOptionsItem()
    {
        String title = getText("plugin.callmanager.moreoptions.TITLE");
        // The cast picks the constructor overload that takes an image, here with no image.
        JMenuItem menuItem = new SIPCommMenuItem(title, (BufferedImageFuture) null);
        menuItem.setName(MORE_OPTIONS_NAME);
        menuItem.addActionListener(this);
        add(menuItem);
    }

    public void mouseClicked(MouseEvent e)
    {
        // Do nothing
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Every source registered with this listener must be a JMenuItem, or this cast throws
        // ClassCastException.
        JMenuItem menuItem = (JMenuItem) e.getSource();
        String itemName = menuItem.getName();
        if (MORE_OPTIONS_NAME.equals(itemName))
        {
            sLog.info("More options selected");
            showMoreOptions();
        }
        else
        {
            sLog.warn("Unknown item selected " + itemName);
        }
    }

    /**
     * Opens the "More options" page, the call manager's CommPortal page, in the browser
     */
    public void showMoreOptions()
    {
        BrowserPanelService browserService = CallManagerActivator.getBrowserPanelService();
        // The displayer is built once and reused, but createUrl calls getMoreOptionsLocation
        // each time, so a changed location is picked up. With url "u", location "x" and the
        // token part "&t" this gives "u/login?redirectTo=/line/x&t".
        if (mBrowserPanelDisplayer == null)
        {
            BrowserPanelService.UrlCreator urlCreator = new BrowserPanelService.UrlCreator() {
                @Override
                public String createUrl(String url, String redirectionAndToken) {
                    return url + "/login?redirectTo=/line/" + getMoreOptionsLocation()
                           + redirectionAndToken;
                }
            };
            mBrowserPanelDisplayer = browserService.getBrowserPanelDisplayer(urlCreator);
        }
        mBrowserPanelDisplayer.setVisible(true);
    }
    
    /**
     * @return the more options url location to add to root
     */
    protected abstract String getMoreOptionsLocation();
    
    /**
     * Shows the "Update failed" dialog
     */
    protected void showUpdateFailedDialog()
    {
        sLog.info("Showing update failed dialog");
        String text = getText("plugin.callmanager.SEND_FAILED_TEXT");
        String title = getText("plugin.callmanager.SEND_FAILED_TITLE");
        ErrorDialog dialog = new ErrorDialog(null, title, text);
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dialog.showDialog();
    }
    
    /**
     * Shows the "Invalid forward number" message box
     */
    protected void showInvalidForwardDialog()
    {
        sLog.info("Showing invalid forward dialog");
        String title = getText("service.gui.ERROR");
        String message = getText("plugin.callmanager.forward.INVALID_NUMBER");
        ErrorDialog errorDialog = new ErrorDialog(null, title, message);
        errorDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        errorDialog.setVisible(true);
    }
    
	/**
	 * Shows dialog for updating the forward number
	 * @param defaultNumber The number to fill in by default on the dialog
	 * @return The number the user entered, or null if the dialog was cancelled
	 */
	protected String getForwardNumber(String defaultNumber)
	{
	    // Get the forward number from user until they enter a valid number or
	    // cancel the dialog
        String newForwardNumber = null;
        // A new dialog is built on each pass, showing defaultNumber again after an invalid entry.
        do
        {        
            sLog.info("Asking for the forward number");
            mForwardDialog = new SIPCommEnterTextDialog("plugin.callmanager.forward.TITLE",
                "plugin.callmanager.forward.TEXT",
                "plugin.callmanager.FORWARD_ICON", defaultNumber);
            mForwardDialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            mForwardDialog.setVisible(true);
            // Check if cancelled
            if (mForwardDialog.wasCancelled())
            {
                sLog.info("Forward dialog was cancelled");
                // newForwardNumber is always null here, as it is reset after each invalid entry,
                // so cancelling always returns null.
                return newForwardNumber;
            }
            // Strip spaces, brackets and dashes only, as they are likely to be used as
            // separators. Other non-numeric characters should cause it to be rejected
            newForwardNumber = mForwardDialog.getValueEntered().replaceAll("[\\s\\(\\)\\-]+", "");
            sLog.user("Forward number entered " + newForwardNumber);
            if (!isForwardNumberValid(newForwardNumber))
            {
                sLog.info("New forward number is not valid " + newForwardNumber);
                // Show invalid forward number message
                showInvalidForwardDialog();
                newForwardNumber = null;
            }
        } while (newForwardNumber == null);
        return newForwardNumber;
	}
	
	/**
	 * Checks whether the given forward number is valid for sending to the server
	 * @param forwardNumber the forward number to check
	 * @return <code>true</code> if it is valid, <code>false</code> otherwise
	 */
	private boolean isForwardNumberValid(String forwardNumber)
	{
	    // Only digits, '#' and '*' pass. An entry made only of separators strips to "" and is
	    // rejected.
	    return forwardNumber != null && forwardNumber.length() > 0 &&
                forwardNumber.matches("^[\\d#\\*]+$");
	}
    
    /**
     * Starts this service
     */
    public synchronized void start()
    {
        sLog.info("Starting component");
        // Repeated calls keep the same handler. After stop() a new one is created, since a stopped
        // handler has already unregistered its listener.
        if (mDataHandler == null)
            mDataHandler = createDataHandler();
    }
    
    /**
     * Stops this service
     */
    public synchronized void stop()
    {
        sLog.debug("Stopping component");
        if (mDataHandler != null)
            mDataHandler.stop();
        // Cleared even when it was already null, so the next start() always builds a fresh
        // handler.
        mDataHandler = null;
    }
    
    /**
     * Returns the Call Manager data handler
     */
    protected AbstractCallManagerDataHandler getDataHandler()
    {
        // Null before start() and after stop().
        return mDataHandler;
    }
    
    /**
     * Changes the status of this component
     * @param status The new status
     */
    protected void setStatus(CallManagerStatesEnum status)
    {
        sLog.debug("Changing status to " + status);
        // Only the label and field change. The global status changes only when updateGlobalStatus
        // is called.
        setText(getText(status.getStatusNameRes()));
        mStatus = status;
    }
    
    /**
     * Updates the global status service when the Call Manager status updates
     */
    protected void updateGlobalStatus()
    {
        sLog.info("Updating global status to " + mStatus);
        try
        {
            // Only one state is held, so DND and forwarding are never both set, and any other
            // state clears both.
            mGlobalStatusService.setDoNotDisturbEnabled(CallManagerStatesEnum.DND.equals(mStatus));
            mGlobalStatusService.setIsForwarding(CallManagerStatesEnum.FORWARD.equals(mStatus));
        }
        catch (Exception e)
        {
            // Log this, don't want it going all the way to the top.
            sLog.error("Unable to update global status", e);
        }
    }
    
    /**
     * Creates the right data handler for the call manager type
     * @return The correct data handler
     */
    protected abstract AbstractCallManagerDataHandler createDataHandler();

    /**
     * Returns the text string for the given resource
     * @param res The resource ID
     * @return the text string for the given resource
     */
    protected static String getText(String res)
    {
        return sResourceService.getI18NString(res);
    }
    
    protected ImageIconFuture getImage(String res)
    {
        return sResourceService.getImage(res);
    }
}
