/*
 * Holds the four flag names used as keys in every DaemonCommandConfigList command map.
 */
package jalletec;

public class DaemonCommandConfigEntity {

    public static String USERID = "USERID";
    public static String CONFIRMATION = "CONFIRMATION";
    public static String REFERER = "REFERER";
    public static String DO_NOT_ASK = "DO_NOT_ASK";
}
