/*
 * Base for an external system that the phone client opens in the browser, holding the PBX and
 * current-call context that subclasses read when building their pages. Callers set PbxInfo and
 * CallPeerInfo first; without that context the getters return null, or port 80. Subclasses
 * implement the four openUrl_ actions and can use openUrl to launch the desktop browser, which
 * reports a malformed URI to the user in a popup.
 */
package net.java.dalvinix.communicator.util;

import java.awt.Desktop;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.CallPeerInfo;

public abstract class ExtSystem
{
    /**
     * Logger.
     */
    private static final Logger logger = Logger.getLogger(ExtSystem.class);

    /**
     * Both context objects may stay null, and every getter below checks them.
     */
    private PbxInfo mPbxInfo = null;
    private CallPeerInfo mCallPeerInfo = null;

    public abstract String getKey();
    public abstract String getDispName();
    public abstract boolean openUrl_History();
    public abstract boolean openUrl_Register();
    public abstract boolean openUrl_AddContact(String telnum);
    public abstract boolean openUrl_ContactList();

    public void setCallPeerInfo(CallPeerInfo info) { mCallPeerInfo = info; }
    protected CallPeerInfo getCallPeerInfo() { return mCallPeerInfo; }

    public void setPbxInfo(PbxInfo info) {
        mPbxInfo = info;
    }
    protected PbxInfo getPbxInfo() {
        return mPbxInfo;
    };

    public String getPbxAddr() {
        String addr = null;
        if (mPbxInfo != null) {
            addr = mPbxInfo.getIpAddress();
        }
        return addr;
    }
    public int getPbxHTTPPort() {
        // 80 is returned when no PbxInfo is set.
        int port = 80;
        if (mPbxInfo != null) {
            port = mPbxInfo.getHttpPort();
        }
        return port;
    }

    // 呼関連情報
    public String getMyNumber() {
        String myNum = null;

        // The current call's own number wins; otherwise the number comes from the PBX account.
        if (mCallPeerInfo != null) {
            myNum = mCallPeerInfo.getMyNumber();
        }

        if ((myNum == null || myNum.isEmpty()) && mPbxInfo != null && mPbxInfo.getAccountID() != null) {
            AccountID accountID = mPbxInfo.getAccountID();
            // CONNECTED_PHONE_TYPE defaults to 1. With 1, the registered extension number is
            // preferred and the user ID is the fallback; with any other value, the user ID is used
            // directly.
            boolean isChildOfPhone = UtilActivator.getConfigurationService().getInt(
                    "plugin.generalconfig.CONNECTED_PHONE_TYPE", 1) == 1;
            if (isChildOfPhone) {
                myNum = accountID.getAccountPropertyString("PHONE_REGISTERED_EXTNUM");
                if (myNum == null || myNum.length() <= 0) {
                    myNum = accountID.getUserID();
                }
            } else {
                myNum = accountID.getUserID();
            }
        }
        return myNum;
    }
    public String getCallPeerNumber() {
        if (mCallPeerInfo != null) {
            String number = mCallPeerInfo.getPeerNumber();
            if (number != null) {
                // Strips parentheses and hyphens, then accepts only an optional leading + followed
                // by digits, * or #. For example, (03)-1234 becomes 031234, while 03 1234 contains
                // a space and yields an empty string. A null peer number stays null.
                number = number.replaceAll("[\\(\\)\\-]", "");
                if (!Pattern.compile("^\\+?[\\d\\*#]+$").matcher(number).matches()) {
                    number = "";
                }
            }
            return number;
        } else {
            return null;
        }
    }
    public String getCallId() {
        if (mCallPeerInfo != null) {
            return mCallPeerInfo.getCallId();
        } else {
            return null;
        }
    }
    public String getExternalCallId() {
        if (mCallPeerInfo != null) {
            return mCallPeerInfo.getExternalCallId();
        } else {
            return null;
        }
    }
    public String getArrivalNumber() {
        if (mCallPeerInfo != null) {
            return mCallPeerInfo.getArrivalNumber();
        } else {
            return null;
        }
    }
    public String getCallStartTime() {
        if (mCallPeerInfo != null) {
            return mCallPeerInfo.getStartTime();
        } else {
            return null;
        }
    }
    /**
     * システムへのアクセスを行う。
     *
     * @param urlString
     */
    protected void openUrl(String urlString)
    {
        openUrl(urlString, null);
    }
    protected void openUrl(String urlString, String params)
    {
        try
        {
            // Parameters are appended verbatim after a question mark and are not encoded here, so
            // the caller must pass an already encoded query.
            if (params != null && params.length() > 0) urlString = urlString + "?" + params;

            boolean outputLog = UtilActivator.getConfigurationService().getBoolean("plugin.generalconfig.OUTPUT_DEBUGLOG", false);
            if (outputLog) logger.info("===========> openURL() browse[ " + urlString + " ]");

            // Desktop.getDesktop throws when the platform has no desktop support; that exception
            // lands in the generic catch and is only logged.
            Desktop desktop = Desktop.getDesktop();
            desktop.browse(new URI(urlString));
        }
        catch (URISyntaxException e)
        {
            // Only an unparsable URI is shown to the user, with the rejected input in the message.
            logger.error(e);

            //Show a message to the user.
            UtilActivator.getUIService().getPopupDialog()
                .showMessagePopupDialog(
                    UtilActivator.getResources().
                        getI18NString("service.gui.ERR_INVALID_URI",
                                      new String[]{e.getInput()}),
                    UtilActivator.getResources().
                        getI18NString("service.gui.OPEN_IN_BROWSER"),
                    0);
        }
        catch (Exception ex) {
            logger.error("openURL() error:[" + urlString + "] " + ex);
        }
    }
}
