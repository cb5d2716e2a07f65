/*
 * Defines, for each daemon command, a fixed set of four boolean flags keyed by the
 * DaemonCommandConfigEntity names, and picks the set for a given command name. The maps are built
 * once in the static initializer when the class loads and are wrapped as unmodifiable.
 * getConfigurationByCommand therefore hands every caller the same shared instances, and put or
 * remove on them throws UnsupportedOperationException.
 */
package jalletec;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DaemonCommandConfigList {

    /**
     * Each map holds exactly the four keys DO_NOT_ASK, USERID, CONFIRMATION and REFERER; get with
     * any other key returns null. DO_CALL, DO_VIDEOCALL and OPEN_CHAT set all four to TRUE, and
     * GET_APPSTATUS and REFRESH set all four to FALSE. The other three differ from all-TRUE in one
     * flag each: REFERER for CHANGE_USERID, DO_NOT_ASK for DO_CONNECT and CONFIRMATION for
     * GET_CONTACT.
     */
    public static final Map<String, Boolean> CHANGE_USERID_COMMAND;
    public static final Map<String, Boolean> DO_CONNECT_COMMAND;
    public static final Map<String, Boolean> DO_CALL_COMMAND;
    public static final Map<String, Boolean> DO_VIDEOCALL_COMMAND;
    public static final Map<String, Boolean> GET_APPSTATUS_COMMAND;
    public static final Map<String, Boolean> GET_CONTACT_COMMAND;
    public static final Map<String, Boolean> OPEN_CHAT_COMMAND;
    public static final Map<String, Boolean> REFRESH_COMMAND;

    static {
        // The anonymous HashMap is reachable only through the unmodifiable wrapper, so these flag
        // values cannot change after class initialization.
        CHANGE_USERID_COMMAND = Collections.unmodifiableMap(
                new HashMap<String, Boolean>() {
                    {
                        put(DaemonCommandConfigEntity.DO_NOT_ASK, Boolean.TRUE);
                        put(DaemonCommandConfigEntity.USERID,     Boolean.TRUE);
                        put(DaemonCommandConfigEntity.CONFIRMATION, Boolean.TRUE);
                        put(DaemonCommandConfigEntity.REFERER, Boolean.FALSE);
                    }
                });
        DO_CONNECT_COMMAND = Collections.unmodifiableMap(
                new HashMap<String, Boolean>() {
                    {
                        put(DaemonCommandConfigEntity.DO_NOT_ASK, Boolean.FALSE);
                        put(DaemonCommandConfigEntity.USERID,     Boolean.TRUE);
                        put(DaemonCommandConfigEntity.CONFIRMATION, Boolean.TRUE);
                        put(DaemonCommandConfigEntity.REFERER, Boolean.TRUE);
                    }
                });
        DO_CALL_COMMAND = Collections.unmodifiableMap(
                new HashMap<String, Boolean>() {
                    {
                        put(DaemonCommandConfigEntity.DO_NOT_ASK, Boolean.TRUE);
                        put(DaemonCommandConfigEntity.USERID, Boolean.TRUE);
                        put(DaemonCommandConfigEntity.CONFIRMATION, Boolean.TRUE);
                        put(DaemonCommandConfigEntity.REFERER, Boolean.TRUE);
                    }
                });
        DO_VIDEOCALL_COMMAND = Collections.unmodifiableMap(
                new HashMap<String, Boolean>() {
                    {
                        put(DaemonCommandConfigEntity.DO_NOT_ASK, Boolean.TRUE);
                        put(DaemonCommandConfigEntity.USERID, Boolean.TRUE);
                        put(DaemonCommandConfigEntity.CONFIRMATION, Boolean.TRUE);
                        put(DaemonCommandConfigEntity.REFERER, Boolean.TRUE);
                    }
                });
        GET_APPSTATUS_COMMAND = Collections.unmodifiableMap(
                new HashMap<String, Boolean>() {
                    {
                        put(DaemonCommandConfigEntity.DO_NOT_ASK, Boolean.FALSE);
                        put(DaemonCommandConfigEntity.USERID, Boolean.FALSE);
                        put(DaemonCommandConfigEntity.CONFIRMATION, Boolean.FALSE);
                        put(DaemonCommandConfigEntity.REFERER, Boolean.FALSE);
                    }
                });
        GET_CONTACT_COMMAND = Collections.unmodifiableMap(
                new HashMap<String, Boolean>() {
                    {
                        put(DaemonCommandConfigEntity.DO_NOT_ASK, Boolean.TRUE);
                        put(DaemonCommandConfigEntity.USERID,     Boolean.TRUE);
                        put(DaemonCommandConfigEntity.CONFIRMATION, Boolean.FALSE);
                        put(DaemonCommandConfigEntity.REFERER, Boolean.TRUE);
                    }
                });
        OPEN_CHAT_COMMAND = Collections.unmodifiableMap(
                new HashMap<String, Boolean>() {
                    {
                        put(DaemonCommandConfigEntity.DO_NOT_ASK, Boolean.TRUE);
                        put(DaemonCommandConfigEntity.USERID,     Boolean.TRUE);
                        put(DaemonCommandConfigEntity.CONFIRMATION, Boolean.TRUE);
                        put(DaemonCommandConfigEntity.REFERER, Boolean.TRUE);
                    }
                });
        REFRESH_COMMAND = Collections.unmodifiableMap(
                new HashMap<String, Boolean>() {
                    {
                        put(DaemonCommandConfigEntity.DO_NOT_ASK, Boolean.FALSE);
                        put(DaemonCommandConfigEntity.USERID, Boolean.FALSE);
                        put(DaemonCommandConfigEntity.CONFIRMATION, Boolean.FALSE);
                        put(DaemonCommandConfigEntity.REFERER, Boolean.FALSE);
                    }
                });
    }

    /**
     * Matches the command with exact, case-sensitive equals, so "doCall" returns DO_CALL_COMMAND
     * but "DoCall" does not. Any name not listed falls through to GET_APPSTATUS_COMMAND, whose
     * flags are all FALSE. For example, getConfigurationByCommand("getContact").get(CONFIRMATION)
     * is FALSE while its USERID is TRUE. A null command throws NullPointerException, since equals
     * is called on it.
     */
    public static Map<String, Boolean> getConfigurationByCommand(String command) {
        if(command.equals("changeUserid")) return CHANGE_USERID_COMMAND;
        else if (command.equals("doCall")) return DO_CALL_COMMAND;
        else if (command.equals("doConnect")) return DO_CONNECT_COMMAND;
        else if (command.equals("doVideoCall")) return DO_VIDEOCALL_COMMAND;
        else if (command.equals("getContact")) return GET_CONTACT_COMMAND;
        else if (command.equals("openChat")) return OPEN_CHAT_COMMAND;
        else return GET_APPSTATUS_COMMAND;
    }

}
