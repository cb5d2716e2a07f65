/*
 * Builds a ContactListPane on the Swing thread against a mocked meta contact list of two contacts
 * and a history-type contact source. The source's query returns one caller whose only detail is
 * "anonymous". The test reads the text each tree row renders, types a two-word search, and reads
 * the rows again. The expected rows are a contacts group with its contacts and a recent-calls
 * group with the anonymous caller; the search drops Alice Smith and keeps Bob Jones. Config string
 * lookups are deep-stubbed to return their default argument. tearDown clears the two static fields
 * the pane reads.
 */
package net.java.dalvinix.communicator.impl.gui.main.contactlist;

import static org.mockito.Mockito.*;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.ContactQuery;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Job: the contact list shows the meta contacts and the recent calls, an
 * anonymous caller marked; what is typed in the search narrows it.
 */
public class TestTreeContactListJob
{
    @After
    public void tearDown()
    {
        GuiActivator.bundleContext = null;
        ConfigurationUtils.configService = null;
    }

    @Test
    public void testListAndSearch() throws Exception
    {
        BundleContext context = mock(BundleContext.class);
        ServiceReference<?> contactListReference = mock(ServiceReference.class);
        ServiceReference<?> historyReference = mock(ServiceReference.class);
        MetaContactListService contactList = mock(MetaContactListService.class);
        ContactSourceService history = mock(ContactSourceService.class);
        ContactQuery query = mock(ContactQuery.class);
        SourceContact withheld = mock(SourceContact.class);
        // The meta contact list is a single service, while contact sources are listed through
        // getServiceReferences with a null filter.
        doReturn(contactListReference).when(context)
            .getServiceReference(MetaContactListService.class.getName());
        doReturn(contactList).when(context).getService(contactListReference);
        doReturn(new ServiceReference<?>[] {historyReference}).when(context)
            .getServiceReferences(ContactSourceService.class.getName(), null);
        doReturn(history).when(context).getService(historyReference);
        List<MetaContact> metaContacts =
            Arrays.asList(metaContact("Alice Smith"), metaContact("Bob Jones"));
        when(contactList.getDisplayableContactList()).thenReturn(metaContacts);
        when(history.getType()).thenReturn(ContactSourceService.HISTORY_TYPE);
        // anyString matches any non-null string, so the initial query and the search query both
        // get this same mock query.
        when(history.queryContactSource(anyString())).thenReturn(query);
        // Every query yields the same single result, before and after the search text changes.
        when(query.getQueryResults()).thenReturn(Collections.singletonList(withheld));
        when(withheld.getContactSource()).thenReturn(history);
        when(withheld.getDisplayName()).thenReturn("withheld");
        // The caller's only detail is "anonymous"; the expected row shows the anonymous resource
        // key, not the display name "withheld".
        when(withheld.getContactDetails())
            .thenReturn(Collections.singletonList(new ContactDetail("anonymous")));
        GuiActivator.bundleContext = context;
        // RETURNS_DEEP_STUBS makes global() return a mock, so the chained getString call below can
        // be stubbed.
        ConfigurationService config = mock(ConfigurationService.class, RETURNS_DEEP_STUBS);
        // Each lookup returns its default: getString("k", "d") yields "d".
        when(config.global().getString(anyString(), anyString()))
            .thenAnswer(i -> i.getArgument(1));
        ConfigurationUtils.configService = config;

        List<String> rows = new ArrayList<>();
        // Building the pane, reading rows and typing all run in one Swing task; `rows` is read
        // only after invokeAndWait returns.
        SwingUtilities.invokeAndWait(() ->
        {
            ContactListPane pane = new ContactListPane();
            rows.addAll(rows(pane.getContactList()));
            pane.getSearchField().setText("bo jo");
            // A "|" marker separates the rows before the search from those after it.
            rows.add("|");
            rows.addAll(rows(pane.getContactList()));
        });

        Assert.assertEquals(Arrays.asList(
            "service.gui.CONTACTS", "Alice Smith", "Bob Jones",
            "service.gui.RECENT_CALLS", "service.gui.ANONYMOUS",
            "|", "service.gui.CONTACTS", "Bob Jones",
            "service.gui.RECENT_CALLS", "service.gui.ANONYMOUS"), rows);
    }

    /**
     * @return the text of each row as the list draws it
     */
    private static List<String> rows(TreeContactList list)
    {
        List<String> rows = new ArrayList<>();
        // getRowCount counts only visible rows, so children of collapsed nodes are not read.
        for (int row = 0; row < list.getRowCount(); row++)
        {
            // The cell is rendered as unselected, expanded, non-leaf and unfocused; the cast below
            // throws ClassCastException if the renderer does not return a JLabel.
            Component cell = list.getCellRenderer().getTreeCellRendererComponent(list,
                list.getPathForRow(row).getLastPathComponent(), false, true, false, row, false);
            rows.add(((JLabel) cell).getText());
        }
        return rows;
    }

    private static MetaContact metaContact(String name)
    {
        MetaContact metaContact = mock(MetaContact.class);
        when(metaContact.getDisplayName()).thenReturn(name);
        // The empty iterator is shared and stays empty, so repeated calls see no protocol
        // contacts.
        when(metaContact.getContacts()).thenReturn(Collections.emptyIterator());
        return metaContact;
    }
}
