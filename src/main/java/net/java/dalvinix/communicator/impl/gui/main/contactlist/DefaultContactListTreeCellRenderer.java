/*
 * Turns each tree node into a label. The base class first sets the row's colours, and then the
 * node's user object picks the text and font. A meta contact shows its name with either a typing
 * notice or its status name. Any other UI contact shows its name (or the anonymous label) and, for
 * a source contact, its descriptor's display details. Anything else, such as a group name, is
 * drawn bold. The anonymity test is public and static, and TreeContactList also uses it to skip
 * calling back anonymous callers. Strings come from the resources and fall back to the key itself.
 */
package net.java.dalvinix.communicator.impl.gui.main.contactlist;

import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.contactsource.SourceUIContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.gui.UIContact;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Draws a row of the contact list: a group name in bold; a meta contact
 * with its presence (and whether it is typing); a recent call with its
 * details, an anonymous caller (one with no callable number) marked as such
 * in italics.
 */
public class DefaultContactListTreeCellRenderer
    extends DefaultTreeCellRenderer
{
    private static final long serialVersionUID = 0L;

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                  boolean expanded, boolean leaf, int row,
                                                  boolean hasFocus)
    {
        // The base call sets colours, border and focus for the row. The same component is returned
        // for every row, so the icon and font are reset after it; otherwise a previous row's
        // italic or bold would carry over.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        // The list's rows are DefaultMutableTreeNode wrappers; any other value is rendered as it
        // is.
        Object object =
            value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject()
                : value;
        setIcon(null);
        setFont(tree.getFont());

        if (object instanceof MetaContact)
        {
            MetaContact metaContact = (MetaContact) object;
            StringBuilder text = new StringBuilder(String.valueOf(metaContact.getDisplayName()));
            PresenceStatus presence = metaContact.getPresence();
            // Typing wins over presence: a typing contact shows "name - typing text" instead of
            // "name - status name", and a contact with no presence shows just its name.
            if (metaContact.isTyping())
            {
                text.append(" - ").append(getI18NString("service.gui.TYPING"));
            }
            else if (presence != null)
            {
                text.append(" - ").append(presence.getStatusName());
            }
            setText(text.toString());
        }
        else if (object instanceof UIContact)
        {
            UIContact uiContact = (UIContact) object;
            String name = uiContact.getDisplayName();
            // An anonymous caller's name is replaced by the anonymous label, and the row turns
            // italic.
            if (isContactAnonymous(uiContact))
            {
                name = getI18NString("service.gui.ANONYMOUS");
                setFont(getFont().deriveFont(Font.ITALIC));
            }
            String details = uiContact instanceof SourceUIContact
                ? ((SourceUIContact) uiContact).getDescriptor().getDisplayDetails() : null;
            // Null or empty details leave the name alone; otherwise they follow it after a dash,
            // e.g. name N with details D gives "N - D".
            setText(details == null || details.isEmpty() ? name : name + " - " + details);
        }
        else
        {
            setText(String.valueOf(object));
            // Group nodes hold their name as a String, so they end up here and are drawn bold.
            setFont(getFont().deriveFont(Font.BOLD));
        }
        return this;
    }

    /**
     * @param uiContact a contact of the contact list
     * @return whether it is an anonymous caller: a contact of a call history
     * source none of whose details is a callable number
     */
    public static boolean isContactAnonymous(UIContact uiContact)
    {
        if (!(uiContact instanceof SourceUIContact))
            return false;

        SourceContact sourceContact = ((SourceUIContact) uiContact).getDescriptor();
        // Only call history contacts can be anonymous; contacts from other sources never are.
        if (sourceContact.getContactSource().getType() != ContactSourceService.HISTORY_TYPE)
            return false;

        String callableRegex = ConfigurationUtils.getPhoneNumberCallableRegex();
        // Without a configured callable pattern, no contact counts as anonymous.
        if (callableRegex == null)
            return false;
        List<ContactDetail> details = sourceContact.getContactDetails();
        if (details != null)
        {
            for (ContactDetail detail : details)
            {
                // One detail matching the pattern is enough to make the caller callable.
                // String.matches needs the whole detail to match, not just a part of it.
                if (detail.getDetail() != null && detail.getDetail().matches(callableRegex))
                    return false;
            }
        }
        // Reached when there are no details, or none is non-null and matching, e.g. a history
        // entry whose only detail is null.
        return true;
    }

    private static String getI18NString(String key)
    {
        ResourceManagementService resources = GuiActivator.getResources();
        String text = resources == null ? null : resources.getI18NString(key);
        // Missing resources or a missing string give the key itself, so the text is never null.
        return text == null ? key : text;
    }
}
