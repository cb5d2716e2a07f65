/*
 * Gathers helpers for the login screen: loading logo images, building styled login and password
 * inputs, a rounded field border, and storing or reading details on a MetaContact. A small value
 * object pairs a type id with a key and a value; createContcatInfoObject builds one only for the
 * email and password keys, and findName and findPassword pick those back out of a list.
 * getDefaultMetaContactGroup chooses where a new contact can go, preferring the contact list root
 * and falling back to a persistent subgroup the provider can write to.
 */
package net.java.dalvinix.communicator.plugin.provisioning;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.voipwidgets.UIUtils;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.imageloader.ImageLoaderService;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresencePermissions;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.resources.ImageID;

public class LoginUtils {
    public static final ImageID LOGIN_LOGO_LIGHT = new ImageID("service.gui.common.LOGIN_LOGO_LIGHT");
    public static final ImageID LOGO = new ImageID("service.gui.SIP_COMMUNICATOR_LOGO_45x45");
    /**
     * Type ids for LoginInfoObject; within this class only the invalid id (as the default) and the
     * detail id (for both login keys) are assigned.
     */
    public static final int CONTACT_INVALID_OBJECT_ID = 0;
    public static final int CONTACT_NUMBER_OBJECT_ID = 1;
    public static final int CONTACT_EMAIL_OBJECT_ID = 2;
    public static final int CONTACT_DETAIL_OBJECT_ID = 3;

    /**
     * Detail keys that createContcatInfoObject, findName and findPassword match on.
     */
    public static final String LOGIN_NAME_KEY = "Email address";
    public static final String LOGIN_PASSWORD_KEY = "Password";

    /**
     * Asks the provisioning image loader service for the image and resolves it to a BufferedImage.
     */
    public static BufferedImage getImage(ImageID imageID) {
        ImageLoaderService service =
                ProvisioningActivator.getImageLoaderService();

        return service.getImage(imageID).resolve();
    }


    /**
     * The given border and background go on the outer panel; the inner field keeps its own rounded
     * border from the constructor.
     */
    public static LoginTextField createLoginTextField(String title, Border border) {
        LoginTextField textField = new LoginTextField(title);
        textField.setBorder(border);
        textField.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
        return textField;
    }

    public static LoginPasswordField createLoginPasswordField(String title, Border border) {
        LoginPasswordField textField = new LoginPasswordField(title);
        textField.setBorder(border);
        textField.setBackground(UIUtils.VIP_VOIP_FOREGROUND_COLOR);
        return textField;
    }


    /**
     * Border that draws a one-pixel rounded rectangle in the frame colour; by default the inset is
     * 3 on each side and the corner arc is 8.
     */
    public static class RoundBorder extends AbstractBorder
    {
        private final Color frameColor;
        private final int insetsValue;
        private final int arc;

        public RoundBorder(Color frameColor, int insetsValue, int arc) {
            this.frameColor = frameColor;
            this.insetsValue = insetsValue;
            this.arc = arc;
        }

        public RoundBorder(Color frameColor) {
            this(frameColor, 3, 8);
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ((Graphics2D) g).setColor(frameColor);
            ((Graphics2D) g).drawRoundRect(x, y, width - 1, height - 1, arc, arc);
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // The one-argument form returns fixed insets of 3, 6, 3, 3, independent of
            // insetsValue.
            return new Insets(3, 6, 3, 3);
        }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            // The two-argument form fills the caller's Insets with insetsValue on every side, e.g.
            // 3 with the short constructor, and returns that same object.
            insets.right = insets.bottom = insets.left = insets.top = insetsValue;
            return insets;
        }
    }


    //Used to get default meta contact group
    public static MetaContactGroup getDefaultMetaContactGroup(
            ProtocolProviderService provider)
    {
        //check if we are creating this inside a read-only group
        OperationSetPersistentPresencePermissions opsetPermissions = null;
        // Stays false when there is no provider or it lacks either presence operation set, so in
        // those cases the root is used.
        boolean isRootReadOnly = false;

        if (provider != null) {
            opsetPermissions =
                    provider.getOperationSet(
                            OperationSetPersistentPresencePermissions.class);

            OperationSetPersistentPresence opsetPresence
                    = provider.getOperationSet(
                    OperationSetPersistentPresence.class);

            if ((opsetPermissions != null) && (opsetPresence != null)) {
                // Only when both operation sets exist is the provider's server-side root checked
                // for write access.
                isRootReadOnly = opsetPermissions.isReadOnly(
                        opsetPresence.getServerStoredContactListRoot());
            }
        }

        MetaContactGroup defaultMetaContactGroup;

        // A writable root wins at once; the subgroup search below runs only when the root is
        // read-only.
        defaultMetaContactGroup
                = !isRootReadOnly
                ? GuiActivator.getContactListService().getRoot()
                : null;

        if (defaultMetaContactGroup != null) {
            return defaultMetaContactGroup;
        }

        Iterator<MetaContactGroup> groupList =
                GuiActivator.getContactListService().getRoot().getSubgroups();

        // try to find a persistent group that is writable for this provider
        while (groupList.hasNext()) {
            MetaContactGroup group = groupList.next();

            // Non-persistent groups are never chosen.
            if (!group.isPersistent()) {
                continue;
            }

            // With permissions known, a group qualifies only if at least one of its groups for
            // this provider is writable; the first such group in iteration order is returned.
            if ((provider != null) && (opsetPermissions != null)) {
                Iterator<ContactGroup> protoGroupsIter =
                        group.getContactGroupsForProvider(provider);
                boolean foundWritableGroup = false;

                while (protoGroupsIter.hasNext()) {
                    ContactGroup gr = protoGroupsIter.next();

                    if (!opsetPermissions.isReadOnly(gr)) {
                        foundWritableGroup = true;
                        break;
                    }
                }

                if (foundWritableGroup) {
                    defaultMetaContactGroup = group;
                    break;
                }
            } else {
                // Without provider or permission data, the first persistent subgroup is taken.
                defaultMetaContactGroup = group;
                break;
            }
        }

        // Null when no subgroup qualifies.
        return defaultMetaContactGroup;
    }

    /**
     * Writes one value under the key: with no existing values it adds the detail and returns
     * false; otherwise it replaces the first non-null, non-empty value and returns true. For ["",
     * "a"] the "a" entry becomes the new value. If every stored value is empty, nothing changes
     * and false is returned, and any exception also yields false.
     */
    public static boolean updateDetail(MetaContact metaContact, String key, String value) {
        try {
            List<String> details = metaContact.getDetails(key);

            if ((details == null) || details.isEmpty())
            {
                metaContact.addDetail(key, value);
                return false;
            }

            for (String listValue : details) {
                if ((listValue == null) || listValue.isEmpty()) {
                    continue;
                }

                metaContact.changeDetail(key, listValue, value);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns the first non-null, non-empty value stored under the key. A null list makes the loop
     * throw, which is caught, so that case and any other exception give null, as does a list
     * holding only empty values.
     */
    public static String readDetailValue(MetaContact metaContact, String key) {
        try {
            List<String> details = metaContact.getDetails(key);


            for (String listValue : details) {
                if ((listValue == null) || listValue.isEmpty()) {
                    continue;
                }

                return listValue;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Holds a type id, a key and a value; id starts as the invalid id until set.
     */
    public static class LoginInfoObject {

        private String key = null;
        private String value = null;
        private int id = CONTACT_INVALID_OBJECT_ID;

        public int getId() {
            return id;
        }

        public String getKey() {

            return key;
        }

        public String getValue() {
            return value;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }
    /**
     * Sets the fields directly, which the enclosing class may do with the nested class's private
     * members.
     */
    public static LoginInfoObject ContcatInfoObjectFactory(int id, String key, String value) {
        LoginInfoObject contcatInfoObject;
        contcatInfoObject = new LoginInfoObject();
        contcatInfoObject.id = id;
        contcatInfoObject.key = key;
        contcatInfoObject.value = value;
        return contcatInfoObject;
    }



    /**
     * Only the email and password keys produce an object, both with the detail id; any other key,
     * including null, returns null.
     */
    public static LoginInfoObject createContcatInfoObject(String key, String value) {

        LoginInfoObject contcatInfoObject = null;

        if (LOGIN_NAME_KEY.equals(key)) {
            contcatInfoObject = ContcatInfoObjectFactory(
                    CONTACT_DETAIL_OBJECT_ID,
                    LOGIN_NAME_KEY, value);
        }

        else if (LOGIN_PASSWORD_KEY.equals(key)) {
            contcatInfoObject = ContcatInfoObjectFactory(
                    CONTACT_DETAIL_OBJECT_ID,
                    LOGIN_PASSWORD_KEY, value);
        }
        return contcatInfoObject;
    }

    /**
     * Returns the first entry with the detail id and the email key, or null; the list and the keys
     * of detail-id entries must be non-null.
     */
    public static LoginInfoObject findName(ArrayList<LoginInfoObject> contcatInfoObjects){

        for (LoginInfoObject contcatInfoObject : contcatInfoObjects) {
            if ((contcatInfoObject.id == CONTACT_DETAIL_OBJECT_ID) &&
                    (contcatInfoObject.key.equals(LOGIN_NAME_KEY))) {
                return contcatInfoObject;
            }
        }
        return null;
    }
    /**
     * Same search as findName but for the password key.
     */
    public static LoginInfoObject findPassword(ArrayList<LoginInfoObject> contcatInfoObjects){

        for (LoginInfoObject contcatInfoObject : contcatInfoObjects) {
            if ((contcatInfoObject.id == CONTACT_DETAIL_OBJECT_ID) &&
                    (contcatInfoObject.key.equals(LOGIN_PASSWORD_KEY))) {
                return contcatInfoObject;
            }
        }
        return null;
    }

}
