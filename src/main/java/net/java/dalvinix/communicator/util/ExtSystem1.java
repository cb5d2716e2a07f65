/*
 * Default external system, keyed NONE, whose only supported action opens the PBX contact editor
 * for the current call; the other actions return false.
 */
package net.java.dalvinix.communicator.util;

import net.java.dalvinix.communicator.service.protocol.CallPeerInfo;

public class ExtSystem1 extends ExtSystem
{
    /**
     * Logger.
     */
    private final Logger logger = Logger.getLogger(ExtSystem1.class);

    public static final String KEY = "NONE";
    /**
     * Resolved once at class load from a firm-specific resource key, for example
     * app.info.PBXNAME_OEM_ADJUSTONE, with _MOT used for types lacking their own key.
     */
    public static final String DISP_NAME;

    static {
        String tag = "app.info.PBXNAME_";
        tag += CompileUtils.isFirmType(CompileUtils.FirmType.OEM_MEGA) ? "OEM_MEGA":
                CompileUtils.isFirmType(CompileUtils.FirmType.OEM_ADJUSTONE) ? "OEM_ADJUSTONE":
                    CompileUtils.isFirmType(CompileUtils.FirmType.OEM_BELLTECHNOS) ? "OEM_BELLTECHNOS" :
                        "MOT";
        DISP_NAME = UtilActivator.getResources().getI18NString(tag);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public String getDispName() {
        return DISP_NAME;
    }

    @Override
    public boolean openUrl_History() {
        return false;
    }

    @Override
    public boolean openUrl_Register() {
        // Returns false without PBX context. With it, the editor is always opened, even when no
        // call is set, in which case the number and user code are both null.
        PbxInfo pbxInfo = getPbxInfo();
        if (pbxInfo != null) {
            String telNum = null;
            String userCode = null;
            CallPeerInfo callPeerInfo = getCallPeerInfo();
            if (callPeerInfo != null) {
                telNum = callPeerInfo.getPeerNumber();
                userCode = callPeerInfo.getUserCode();
                String arrivalNum = callPeerInfo.getArrivalNumber();
                // When EXT_MOT_SEND_ARRIVAL_NUMBER is on and the call has a non-empty arrival
                // number, that number replaces the peer number and the user code is dropped.
                boolean sendArrivalNum = UtilActivator.getConfigurationService().getBoolean(
                        "plugin.generalconfig.EXT_MOT_SEND_ARRIVAL_NUMBER", false);
                if (sendArrivalNum &&
                    arrivalNum != null && !arrivalNum.isEmpty()) {
                    telNum = arrivalNum;
                    userCode = null;
                }
            }
            pbxInfo.gotoEditContact(telNum, userCode);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean openUrl_AddContact(String telnum) {
        return false;
    }

    @Override
    public boolean openUrl_ContactList() {
        return false;
    }
}
