/*
 * Shows the meta contacts by group and then one group of call history results, rebuilding the
 * whole tree whenever the contact list, the call history or the search text changes. reload is the
 * single path that fills the tree. It runs on the event thread and filters meta contacts through
 * MetaContactListSource with the SearchFilter's pattern. It then queries each history contact
 * source with the trimmed filter string and expands the rows. Mouse handling turns a left double
 * click into contactActivated and a popup trigger into a context menu. The listeners the
 * constructor registers stay until dispose removes them.
 */
package net.java.dalvinix.communicator.impl.gui.main.contactlist;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.call.CallManager;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.contactsource.MetaContactListSource;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.contactsource.SourceUIContact;
import net.java.dalvinix.communicator.impl.gui.utils.PluginContainer;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListAdapter;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactModifiedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactMovedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactRenamedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.ProtoContactEvent;
import net.java.dalvinix.communicator.service.contactsource.ContactQuery;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.gui.UIContactDetail;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.OperationSetGroupContacts;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The contact list: the meta contacts by group, then the recent calls of the
 * call history sources, both narrowed by the search text. A double click
 * starts a chat with a meta contact (a call where it has no IM contact), or
 * calls back a recent call.
 */
public class TreeContactList
    extends JTree
{
    private static final long serialVersionUID = 0L;

    private static final Logger logger = Logger.getLogger(TreeContactList.class);

    /**
     * The root of the tree (not shown): one child per group.
     */
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();

    /**
     * reload replaces root's children and then tells this model to reload, which is how the view
     * learns of the new structure.
     */
    private final DefaultTreeModel treeModel = new DefaultTreeModel(root);

    /**
     * Says which meta contacts the search finds.
     */
    private final MetaContactListSource metaContactListSource;

    /**
     * The search typed.
     */
    private final SearchFilter searchFilter = new SearchFilter();

    /**
     * Reloads the list when the meta contact list changes.
     */
    private final MetaContactListAdapter contactListListener = new MetaContactListAdapter()
    {
        // Every contact list event, whatever it changed, leads to a full rebuild rather than an
        // update of single nodes.
        @Override
        public void metaContactAdded(MetaContactEvent evt)
        {
            reload();
        }

        @Override
        public void metaContactRemoved(MetaContactEvent evt)
        {
            reload();
        }

        @Override
        public void metaContactModified(MetaContactModifiedEvent evt)
        {
            reload();
        }

        @Override
        public void metaContactRenamed(MetaContactRenamedEvent evt)
        {
            reload();
        }

        @Override
        public void metaContactMoved(MetaContactMovedEvent evt)
        {
            reload();
        }

        @Override
        public void protoContactAdded(ProtoContactEvent evt)
        {
            reload();
        }

        @Override
        public void protoContactRemoved(ProtoContactEvent evt)
        {
            reload();
        }

        @Override
        public void protoContactModified(ProtoContactEvent evt)
        {
            reload();
        }
    };

    /**
     * Reloads the recent calls when a call is written to or deleted from the
     * call history.
     */
    private final CallHistoryService.CallHistoryChangeListener callHistoryListener =
        changes -> reload();

    /**
     * Makes the list and fills it from the meta contact list service.
     */
    public TreeContactList()
    {
        // The model must be set before reload fills it. The hidden root with handles shows each
        // group as a top-level node that can be expanded.
        setModel(treeModel);
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(new DefaultContactListTreeCellRenderer());
        // Must be assigned before the first reload at the end of the constructor, which uses it to
        // test matches.
        metaContactListSource = new MetaContactListSource(this);

        MetaContactListService contactList = GuiActivator.getContactListService();
        // Either service may be absent; the list then lacks those entries and their updates.
        if (contactList != null)
        {
            contactList.addMetaContactListListener(contactListListener);
        }
        CallHistoryService callHistory = GuiActivator.getCallHistoryService();
        if (callHistory != null)
        {
            callHistory.addCallHistoryChangeListener(callHistoryListener);
        }

        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // Both press and release are passed on because, depending on the platform, the
                // popup trigger comes with one or the other. showRightButtonMenu ignores events
                // that are not the trigger.
                showRightButtonMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                showRightButtonMenu(e);
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Only a left double click acts; a click on empty space yields no path and is
                // ignored.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
                {
                    TreePath path = getPathForLocation(e.getX(), e.getY());
                    if (path != null)
                    {
                        // Every node the list makes is a DefaultMutableTreeNode, so the cast
                        // holds. A group node passes its name String, which contactActivated
                        // leaves unhandled.
                        contactActivated(
                            ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject());
                    }
                }
            }
        });
        // Fills the tree once at creation; later fills come from the listeners and from
        // setFilterString.
        reload();
    }

    /**
     * Narrows the list to what a search finds.
     *
     * @param filterString the text typed in the search field
     */
    public void setFilterString(String filterString)
    {
        // The filter is updated first so that the reload below reads the new pattern and string.
        searchFilter.setFilterString(filterString);
        reload();
    }

    /**
     * @return the filter of the list
     */
    public SearchFilter getSearchFilter()
    {
        return searchFilter;
    }

    /**
     * Fills the list again from the meta contact list and the call history
     * sources, keeping what the search finds.
     */
    public void reload()
    {
        // Listener events may arrive on other threads, so the rebuild is moved to the event
        // thread, where Swing trees must be changed. Each call from another thread queues its own
        // rebuild.
        if (!SwingUtilities.isEventDispatchThread())
        {
            SwingUtilities.invokeLater(this::reload);
            return;
        }

        // The tree is rebuilt from scratch, so removed contacts drop out without being tracked.
        // The group map is fresh as well, so group order follows first appearance in this pass.
        root.removeAllChildren();
        Map<String, DefaultMutableTreeNode> groups = new LinkedHashMap<>();
        MetaContactListService contactList = GuiActivator.getContactListService();
        if (contactList != null)
        {
            for (MetaContact metaContact : contactList.getDisplayableContactList())
            {
                // Meta contacts are tested against the normalized word pattern; the history
                // sources below get the trimmed text instead and do their own matching.
                if (metaContactListSource.isMatching(
                    searchFilter.getMetaContactPattern(), metaContact))
                {
                    // Contacts of one group share one node. For example, two matches in group X
                    // and one directly in the top-level group give node X with two children and
                    // the general contacts node with one. Contact nodes disallow children, so they
                    // render as leaves.
                    groupNode(groups, groupName(metaContact))
                        .add(new DefaultMutableTreeNode(metaContact, false));
                }
            }
        }

        // All history results share one group under this label, placed after the contact groups
        // because the map keeps insertion order. A contact group with the same name would share
        // this node.
        String recentCalls = getI18NString("service.gui.RECENT_CALLS");
        for (ContactSourceService source : getHistorySources())
        {
            // A null query or null results add nothing for that source.
            ContactQuery query = source.queryContactSource(searchFilter.getFilterString());
            List<SourceContact> results = query == null ? null : query.getQueryResults();
            for (SourceContact sourceContact : results == null ? new ArrayList<SourceContact>() : results)
            {
                groupNode(groups, recentCalls).add(
                    new DefaultMutableTreeNode(new SourceUIContact(sourceContact), false));
            }
        }

        treeModel.reload();
        // getRowCount is read again on each pass, so rows that appear as groups expand are reached
        // too, leaving every group open.
        for (int row = 0; row < getRowCount(); row++)
        {
            expandRow(row);
        }
    }

    private DefaultMutableTreeNode groupNode(Map<String, DefaultMutableTreeNode> groups,
                                             String name)
    {
        // Makes a group node on first use and appends it to root at once, so root's children keep
        // the order in which groups were first met.
        return groups.computeIfAbsent(name, n ->
        {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(n);
            root.add(node);
            return node;
        });
    }

    private static String groupName(MetaContact metaContact)
    {
        // Contacts with no group, contacts directly in the top-level group (whose parent is null),
        // and contacts whose group name is null all go under the general contacts label.
        MetaContactGroup group = metaContact.getParentMetaContactGroup();
        String name = group == null || group.getParentMetaContactGroup() == null
            ? null : group.getGroupName();
        return name == null ? getI18NString("service.gui.CONTACTS") : name;
    }

    /**
     * @return the registered contact sources of call history
     */
    private static List<ContactSourceService> getHistorySources()
    {
        List<ContactSourceService> sources = new ArrayList<>();
        // Without a bundle context no sources are looked up, and no recent calls are shown.
        if (GuiActivator.bundleContext == null)
            return sources;
        try
        {
            // A null filter asks for every ContactSourceService; when none is registered, null
            // comes back.
            ServiceReference<?>[] references = GuiActivator.bundleContext
                .getServiceReferences(ContactSourceService.class.getName(), null);
            if (references != null)
            {
                for (ServiceReference<?> reference : references)
                {
                    ContactSourceService source =
                        (ContactSourceService) GuiActivator.bundleContext.getService(reference);
                    // Only call history sources are kept. Each reference is ungotten right after
                    // its type is read, whether or not the source is kept.
                    if (source.getType() == ContactSourceService.HISTORY_TYPE)
                        sources.add(source);
                    GuiActivator.bundleContext.ungetService(reference);
                }
            }
        }
        catch (InvalidSyntaxException e)
        {
            // The exception comes from the lookup before any source is added, so the list comes
            // back empty.
            logger.error("Cannot look up the contact sources", e);
        }
        return sources;
    }

    /**
     * Acts on a double click: a group chat with the members of a group
     * contact that has IM-capable members; chat with a meta contact that has
     * an IM contact, else call it; call back a recent call.
     */
    private void contactActivated(Object object)
    {
        // A meta contact with a group contact always takes this branch. Without an operation set
        // or IM-capable members nothing happens, and the double click does not fall through to
        // chat or call.
        if (object instanceof MetaContact
            && ((MetaContact) object).getGroupContact() != null)
        {
            Contact groupContact = ((MetaContact) object).getGroupContact();
            OperationSetGroupContacts opSet = groupContact.getProtocolProvider()
                .getOperationSet(OperationSetGroupContacts.class);
            if (opSet != null && opSet.hasImCapableMembers(groupContact))
            {
                logger.user("Group chat started from the contact list");
                // The group chat starts off the event thread, on a new thread for each activation.
                new Thread(() -> opSet.startGroupChat(groupContact), "GroupContactChat").start();
            }
        }
        else if (object instanceof MetaContact)
        {
            MetaContact metaContact = (MetaContact) object;
            Contact imContact = metaContact.getIMContact();
            UIService uiService =
                ServiceUtils.getService(GuiActivator.bundleContext, UIService.class);
            // A chat needs both an IM contact and the UI service. If either is missing, the
            // preferred number is called instead; if that is missing too, nothing happens.
            if (imContact != null && uiService != null)
            {
                logger.user("Chat started from the contact list");
                uiService.startChat(new String[] {imContact.getAddress()});
            }
            else if (metaContact.getPreferredPhoneNumber() != null)
            {
                logger.user("Call started from the contact list");
                CallManager.createCall(metaContact.getPreferredPhoneNumber(),
                    UIService.Reformatting.NEEDED);
            }
        }
        else if (object instanceof SourceUIContact)
        {
            UIContactDetail detail = ((SourceUIContact) object)
                .getDefaultContactDetail(OperationSetBasicTelephony.class);
            // A recent call is called back only if it has a telephony detail and is not an
            // anonymous caller by the renderer's test.
            if (detail != null
                && !DefaultContactListTreeCellRenderer.isContactAnonymous((SourceUIContact) object))
            {
                logger.user("Call back started from the recent calls");
                CallManager.createCall(detail.getAddress(), UIService.Reformatting.NEEDED);
            }
        }
    }

    /**
     * On a right click on a meta contact, shows its menu: chat, call, and
     * the items plugins register for the contact right-click menu.
     */
    private void showRightButtonMenu(MouseEvent e)
    {
        // Presses and releases that are not the popup trigger give no path and return at once.
        // Only meta contact rows get a menu, not groups or recent calls.
        TreePath path = e.isPopupTrigger() ? getPathForLocation(e.getX(), e.getY()) : null;
        Object object = path == null ? null
            : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        if (!(object instanceof MetaContact))
            return;

        MetaContact metaContact = (MetaContact) object;
        // Selects the row under the pointer, so the highlighted row is the one the menu acts on.
        setSelectionPath(path);
        JPopupMenu menu = new JPopupMenu();
        // The send message item reuses contactActivated. For a group contact it starts the group
        // chat; for others, it falls back to a call when chat is not possible.
        if (metaContact.getIMContact() != null || metaContact.getGroupContact() != null)
        {
            menu.add(new JMenuItem(getI18NString("service.gui.SEND_MESSAGE")))
                .addActionListener(event -> contactActivated(metaContact));
        }
        if (metaContact.getPreferredPhoneNumber() != null)
        {
            menu.add(new JMenuItem(getI18NString("service.gui.CALL")))
                .addActionListener(event -> CallManager.createCall(
                    metaContact.getPreferredPhoneNumber(), UIService.Reformatting.NEEDED));
        }
        // Plugin items for the contact menu join the same menu and are told the meta contact.
        // Their container is disposed once the menu hides.
        PluginContainer plugins = new PluginContainer(menu,
            Container.CONTAINER_CONTACT_RIGHT_BUTTON_MENU, metaContact);
        menu.addPopupMenuListener(new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent event)
            {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
            {
                plugins.dispose();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent event)
            {
            }
        });
        // The menu opens at the click point, in this tree's coordinates.
        menu.show(this, e.getX(), e.getY());
    }

    /**
     * Stops following the meta contact list.
     */
    public void dispose()
    {
        // Removes the listeners the constructor added; afterwards only setFilterString or direct
        // reload calls rebuild the list. The services are looked up again here, so one that is
        // missing now is skipped.
        MetaContactListService contactList = GuiActivator.getContactListService();
        if (contactList != null)
        {
            contactList.removeMetaContactListListener(contactListListener);
        }
        CallHistoryService callHistory = GuiActivator.getCallHistoryService();
        if (callHistory != null)
        {
            callHistory.removeCallHistoryChangeListener(callHistoryListener);
        }
    }

    private static String getI18NString(String key)
    {
        org.jitsi.service.resources.ResourceManagementService resources =
            GuiActivator.getResources();
        String text = resources == null ? null : resources.getI18NString(key);
        // Missing resources or a missing string give the key itself, so labels and group names are
        // never null.
        return text == null ? key : text;
    }
}
