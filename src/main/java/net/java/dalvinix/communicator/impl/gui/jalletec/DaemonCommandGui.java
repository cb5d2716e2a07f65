/*
 * Shows confirmation dialogs for commands that arrive from web requests, and builds the i18n key
 * for each message from a command code and whether a referer is present. Both dialog methods first
 * minimize the main frame if it is visible, then open an always-on-top MessageDialog whose text is
 * formatted with the referer and a cleaned-up display name. The accept dialog remembers an
 * approval for each referer in an account property. The change-user dialog logs the given user out
 * when it returns 0 or 2.
 */
package net.java.dalvinix.communicator.impl.gui.jalletec;

import java.awt.Frame;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.customcontrols.MessageDialog;
import net.java.dalvinix.communicator.impl.gui.main.MainFrame;
import net.java.dalvinix.communicator.service.resources.ResourceManagementService;
import net.java.dalvinix.communicator.util.Logger;

public class DaemonCommandGui {

    protected static final ResourceManagementService resources =
        GuiActivator.getResources();
    
    public static final Logger logger = Logger.getLogger(DaemonCommandGui.class);
    
	/**
	 * getPropertyName maps these codes to message-key segments; GET_APPSTATUS_COMMAND_INT has no
	 * case there, so it adds no segment.
	 */
	public static final int CHANGE_USERID_COMMAND_INT = 0;
	public static final int DO_CONNECT_COMMAND_INT = 1;
	public static final int DO_CALL_COMMAND_INT =2;
	public static final int DO_VIDEOCALL_COMMAND_INT = 3;
	public static final int GET_APPSTATUS_COMMAND_INT = 4;
	public static final int GET_CONTACT_COMMAND_INT = 5;
	public static final int OPEN_CHAT_COMMAND_INT = 6;
	public static final int REFRESH_COMMAND_INT = 7;

	/**
	 * Only a visible frame is iconified; a hidden main frame is left as it is.
	 */
	private static void iconizeMainFrame() {
		MainFrame mf = GuiActivator.getUIService().getMainFrame();
		if (mf.isVisible()) {
			mf.setExtendedState(Frame.ICONIFIED);
		}
	}
	
    public static boolean showWebRequestAcceptDialog(String referer, int cmd, String recipient, boolean doNotAskAgain, boolean refererRequired) {
    	// A null or empty referer counts as no referer; this decides whether the key gets the
    	// NOREFERER suffix.
    	boolean isRefererTrue = (referer!=null) && (referer.length()!=0);
	    
    	if (refererRequired && !isRefererTrue) {
    	    return Boolean.FALSE;
    	}
    	
	    // check if user really wants this
	    String accept = JalletecUtils.getAccountProperty("acceptWebRequest."+referer);
	    
	    // The dialog is skipped only when the stored value for this referer is "y" (in any case)
	    // and doNotAskAgain is true; when doNotAskAgain is false, the dialog is always shown.
	    if ((accept==null) || !accept.equalsIgnoreCase("y") || !doNotAskAgain) {
	        iconizeMainFrame();
					
	        String dialogMessage = getPropertyName(cmd, isRefererTrue);
	        
	        // The message is formatted with the arguments {referer, cleaned recipient}; when there
	        // is no referer, the first argument is null.
	        MessageDialog dialog = new MessageDialog(
	                null,
	            resources.getI18NString("service.gui.WARNING"),
	            resources.getI18NString(dialogMessage, new String[]{referer, JalletecUtils.cleanDisplayNamePlus(recipient)}),
	            Boolean.FALSE.booleanValue(),
	            doNotAskAgain,
	            null,
	            null,
	            null,
	            null);
	        
	        dialog.setAlwaysOnTop(true);
	     
	        int ret = dialog.showDialog();
	        
	        // user accepts and doesn't want to be asked again
	        if (ret==2) {
	            // The approval key is "acceptWebRequest." plus the referer, so each referer is
	            // remembered separately.
	            JalletecUtils.saveAccountProperty("acceptWebRequest."+referer, "y");
	        }
	        else if (ret==1) {
	            // user doesn't accept
	            return false;
	        }
	    }
	    
	    // Every path that does not return false ends up here, including dialog results other than
	    // 1 and 2.
	    GuiActivator.getUIService().getLoginManager();
	    
        return true;
	}
    
	// returns 0 if the user was logged out,
	// otherwise the result of the dialog
	public static int showChangeUserDialog(String userid, String referer) {
	    
    	// Example: result 0 or 2 logs the user out and returns 0, while result 1 returns 1 and
    	// leaves the user logged in.
    	boolean isRefererTrue = (referer!=null) && (referer.length()!=0);
        
	    iconizeMainFrame();
				
        String dialogMessage = getPropertyName(CHANGE_USERID_COMMAND_INT, isRefererTrue);
        
        // Unlike the accept dialog, this one has no title and no "do not ask again" option, and it
        // uses custom YES/NO labels from resources.
        MessageDialog dialog = new MessageDialog(
            null,
            null,
            resources.getI18NString(dialogMessage, new String[]{referer, JalletecUtils.cleanDisplayNamePlus(userid)}),
            Boolean.TRUE.booleanValue(),
            Boolean.FALSE.booleanValue(),
            resources.getI18NString("jalletec.webrequest.accept.changeUserid.gui.YES"),
            resources.getI18NString("jalletec.webrequest.accept.changeUserid.gui.NO"),
            null,
            null);

        dialog.setAlwaysOnTop(true);
        int result = dialog.showDialog();
        
        if (result != 0
                && result != 2)
            return result;

        JalletecUtils.logout(userid);
        
        return 0;
	}

	/**
	 * @param cmd the command code
	 * @param referrer whether a referer is present
	 * @return the resource key of the message for the given command
	 */
	public static String getPropertyName(int cmd, boolean referrer) {
		
	    StringBuffer cmdProperyName = new StringBuffer();
    	String cmdPropertyPrefix = "jalletec.webrequest.accept";

	    
    	cmdProperyName.append(cmdPropertyPrefix);
	    
    	// Example: DO_CALL_COMMAND_INT with no referer gives
    	// "jalletec.webrequest.accept.doCall.NOREFERER". GET_APPSTATUS_COMMAND_INT and unknown
    	// codes add no segment.
    	switch (cmd) {
		  case REFRESH_COMMAND_INT:
			cmdProperyName.append(".").append("refresh");
			break;
		  case CHANGE_USERID_COMMAND_INT:
			cmdProperyName.append(".").append("changeUserid");
			break;
		  case DO_CONNECT_COMMAND_INT:
			cmdProperyName.append(".").append("doConnect");
			break;
		  case OPEN_CHAT_COMMAND_INT:
			cmdProperyName.append(".").append("openChat");
			break;
		  case GET_CONTACT_COMMAND_INT:
	        cmdProperyName.append(".").append("getContact");
			break;
		  case DO_VIDEOCALL_COMMAND_INT:
	        cmdProperyName.append(".").append("doVideoCall");
		    break;
		  case DO_CALL_COMMAND_INT:
	        cmdProperyName.append(".").append("doCall");
	        break;
		  default:
		}
		// The suffix comes after the command segment; with a referer, REFRESH_COMMAND_INT gives
		// "jalletec.webrequest.accept.refresh".
		if (!referrer) {
			cmdProperyName.append(".NOREFERER");
		}
		
		// Each key is logged at info level on every call.
		logger.info(cmdProperyName.toString());
		
		return cmdProperyName.toString();
	}
}
