/*
 * Converts between JalletecType values, cost strings and the icons shown for contacts. getType
 * turns a cost string plus a nomadic value into a type, and getTypeString maps a type back to
 * text, though WIPHONE comes back as FREECALL. isGreater ranks the types WIPHONE > FREECALL >
 * LOWCOST > PENDING > UNKNOWN. The icon helpers pick online or offline images by checking whether
 * the provider from WiphoneVCard.getWiphoneProvider is registered. A WIPHONE contact's small icon
 * comes from its own presence status instead.
 */
package jalletec;

import javax.swing.ImageIcon;

import net.java.dalvinix.communicator.impl.gui.jalletec.vcard.WiphoneVCard;
import net.java.dalvinix.communicator.impl.gui.utils.ImageLoader;
import net.java.dalvinix.communicator.impl.protocol.sip.ContactSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;

public class JalletecConstants
{
    /**
     * Cost strings that getType compares with equals and getTypeString returns; getTypeString
     * returns NULL for a null or unmatched type.
     */
    private static String FREECALL = "FREECALL";
    private static String LOWCOST = "LOWCOST";
    private static String NULL = "NULL";
    private static String UNKNOWN = "UNKNOWN";
    private static String PENDING = "PENDING";

    /**
     * True only for a move into WIPHONE from a type other than WIPHONE or PENDING, so PENDING to
     * WIPHONE gives false.
     */
    public static boolean HasBecomeWiphone(JalletecType oldtype, JalletecType newtype)
    {
        if (oldtype == JalletecType.JALLETEC_PENDING_TYPE)
            return false;
        if (newtype == JalletecType.JALLETEC_WIPHONE_TYPE &&(oldtype != JalletecType.JALLETEC_WIPHONE_TYPE))
            return true;
        return false;
    }
    
    /**
     * Strict ordering WIPHONE > FREECALL > LOWCOST > PENDING > UNKNOWN, so equal types give false;
     * the UNKNOWN checks come first, e.g. isGreater(LOWCOST, PENDING) is true and
     * isGreater(PENDING, LOWCOST) is false.
     */
    public static boolean isGreater(JalletecType one, JalletecType other)
    {
        if (one == JalletecType.JALLETEC_UNKNOWN_TYPE)
            return false;
        if (other == JalletecType.JALLETEC_UNKNOWN_TYPE)
            return true;
        if (one == JalletecType.JALLETEC_WIPHONE_TYPE)
        {
            if (other == JalletecType.JALLETEC_WIPHONE_TYPE)
                return false;
            return true;
        }
        if (one == JalletecType.JALLETEC_FREECALL_TYPE)
        {
            if (other == JalletecType.JALLETEC_WIPHONE_TYPE
                    || other == JalletecType.JALLETEC_FREECALL_TYPE )
                return false;
            return true;
        }
        if (one == JalletecType.JALLETEC_LOWCOST_TYPE)
        {
            if (other == JalletecType.JALLETEC_UNKNOWN_TYPE 
                    || other == JalletecType.JALLETEC_PENDING_TYPE)
                return true;
            return false;
        }
        // When this branch is reached, other is not UNKNOWN, so PENDING is never reported greater
        // here.
        if (one == JalletecType.JALLETEC_PENDING_TYPE)
        {
            if (other == JalletecType.JALLETEC_UNKNOWN_TYPE)
                return true;
            return false;
        }
        return false;        
    }
    
    /**
     * WIPHONE contacts show their presence status icon and other types use the 16-sized image set.
     * The online or offline variant depends only on the provider's registration, not on the
     * contact's own presence.
     */
    public static ImageIcon getMiniTypeIcon(ContactSipImpl contact)
    {
        ImageIcon ico = null;
        
        if (contact.getJalletecType() == JalletecType.JALLETEC_WIPHONE_TYPE)
        {
            return new ImageIcon(contact.getPresenceStatus().getStatusIcon());
        }
        else
        {
            JalletecType type = contact.getJalletecType();
            ProtocolProviderServiceSipImpl provider = WiphoneVCard.getWiphoneProvider();
            boolean online = false;

            // A missing provider counts as offline, the same as an unregistered one.
            if(provider != null){
                if(provider.isRegistered())
                    online = true;
            }

            if (type == JalletecType.JALLETEC_FREECALL_TYPE) {
                if (online)
                    return new ImageIcon(ImageLoader.getImage(
                            ImageLoader.JALLETEC_USER_FREE_CALL16));
                else
                    return new ImageIcon(ImageLoader.getImage(
                            ImageLoader.JALLETEC_USER_FREE_CALL_OFFLINE16));
            } else if (type == JalletecType.JALLETEC_LOWCOST_TYPE) {
                if (online)
                    return new ImageIcon(ImageLoader.getImage(
                            ImageLoader.JALLETEC_USER_LOW_COST16));
                else
                    return new ImageIcon(ImageLoader.getImage(
                            ImageLoader.JALLETEC_USER_LOW_COST_OFFLINE16));
            } else if (type == JalletecType.JALLETEC_PENDING_TYPE) {
                return new ImageIcon(ImageLoader.getImage(
                        ImageLoader.JALLETEC_USER_PENDING16));
            } else if (type == JalletecType.JALLETEC_UNKNOWN_TYPE) {
                return new ImageIcon(ImageLoader.getImage(
                        ImageLoader.JALLETEC_USER_UNKNOWN16));
            } else {
                // Reached for a null or other type; getTypeIcon has no case for these either, so
                // the result is null.
                ico = getTypeIcon(contact.getJalletecType());
                return ico;
            }
        }
    }
    
    /**
     * PENDING and UNKNOWN have one image whatever the registration state, while WIPHONE, null or
     * any other type return null, so callers must handle a missing icon.
     */
    public static ImageIcon getTypeIcon(JalletecType type)
    {
        ProtocolProviderServiceSipImpl provider = WiphoneVCard.getWiphoneProvider();
        boolean online = false;

        if(provider != null){
            if(provider.isRegistered())
                online = true;
        }

        if (type == JalletecType.JALLETEC_FREECALL_TYPE) {
            if (online)
                return new ImageIcon(ImageLoader.getImage(
                        ImageLoader.JALLETEC_USER_FREE_CALL));
            else
                return new ImageIcon(ImageLoader.getImage(
                        ImageLoader.JALLETEC_USER_FREE_CALL_OFFLINE));
        } else if (type == JalletecType.JALLETEC_LOWCOST_TYPE) {
            if (online)
                return new ImageIcon(ImageLoader.getImage(
                        ImageLoader.JALLETEC_USER_LOW_COST));
            else
                return new ImageIcon(ImageLoader.getImage(
                        ImageLoader.JALLETEC_USER_LOW_COST_OFFLINE));
        } else if (type == JalletecType.JALLETEC_PENDING_TYPE) {
            return new ImageIcon(ImageLoader.getImage(
                    ImageLoader.JALLETEC_USER_PENDING));
        } else if (type == JalletecType.JALLETEC_UNKNOWN_TYPE) {
            return new ImageIcon(ImageLoader.getImage(
                    ImageLoader.JALLETEC_USER_UNKNOWN));
        } else {
            return null;
        }
    }
    
    /**
     * Any non-null, non-empty nomadic value other than the text "null" yields WIPHONE whatever the
     * cost. Otherwise a null cost throws NullPointerException, and matching is exact and
     * case-sensitive: getType("LOWCOST", "null") gives LOWCOST, while getType("lowcost", null)
     * gives UNKNOWN.
     */
    public static JalletecType getType(String cost,String nomadic)
    {
        if ((nomadic != null) 
                && (nomadic.length() > 0)
                && !nomadic.equals("null"))
            return JalletecType.JALLETEC_WIPHONE_TYPE;
        if (cost.equals(FREECALL) )
            return JalletecType.JALLETEC_FREECALL_TYPE;
        if (cost.equals(LOWCOST) )
            return JalletecType.JALLETEC_LOWCOST_TYPE;
        if (cost.equals(PENDING) )
            return JalletecType.JALLETEC_PENDING_TYPE;
        return JalletecType.JALLETEC_UNKNOWN_TYPE;
    }
    /**
     * Because WIPHONE maps to FREECALL, getType(getTypeString(WIPHONE), null) yields FREECALL
     * rather than WIPHONE.
     */
    public static String getTypeString(JalletecType type)
    {
        if (type == JalletecType.JALLETEC_FREECALL_TYPE)
            return FREECALL;
        if (type == JalletecType.JALLETEC_WIPHONE_TYPE)
            return FREECALL;        
        if (type == JalletecType.JALLETEC_LOWCOST_TYPE)
            return LOWCOST;
        if (type == JalletecType.JALLETEC_PENDING_TYPE)
            return PENDING;
        if (type == JalletecType.JALLETEC_UNKNOWN_TYPE)
            return UNKNOWN;
        return NULL;
    }
    
    /**
     * Starts from the offline global-status icon and switches to the online one only when status
     * equals 65.
     */
    public static ImageIcon getSipPresenceIcon(int status)
    {
        ImageIcon ico = new ImageIcon(ImageLoader
                        .getImage(ImageLoader.USER_OFFLINE_ICON_GLOBALSTATUS));
        if (status == 65)
            ico = new ImageIcon(ImageLoader
                    .getImage(ImageLoader.USER_ONLINE_ICON_GLOBALSTATUS));
        return ico;
    }
}
