/*
 * Builds the contact list against mocks: a bundle context whose only contact source wraps a mocked
 * call history, and a configuration whose string settings all return their defaults. The list is
 * built and read on the Swing event thread; after the first check the history listener the list
 * registered is captured, the mock is restubbed with a newer call, and the listener is fired.
 */
package net.java.dalvinix.communicator.impl.callhistory;

import static org.mockito.Mockito.*;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.impl.gui.main.contactlist.TreeContactList;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.contactsource.ContactSourceService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Job: the calls of the call history are the contact list's recent calls, a
 * withheld caller marked anonymous; a call written to the history shows at once (a SIP
 * peer's number@host address holds a callable number, so it is not anonymous).
 */
public class TestCallHistoryContactSourceJob
{
    /**
     * Both fields are static, so they are reset here to keep these mocks out of later tests in the
     * same JVM.
     */
    @After
    public void tearDown()
    {
        GuiActivator.bundleContext = null;
        ConfigurationUtils.configService = null;
    }

    @Test
    public void testRecentCalls() throws Exception
    {
        CallHistoryService history = mock(CallHistoryService.class);
        // Only the argument -1 is stubbed; any other argument would get Mockito's default empty
        // collection and no call rows.
        when(history.findLast(-1)).thenReturn(Arrays.asList(
            call("+441234567", "Carol"), call("", null)));
        BundleContext context = mock(BundleContext.class);
        ServiceReference<?> reference = mock(ServiceReference.class);
        doReturn(new ServiceReference<?>[] {reference}).when(context)
            .getServiceReferences(ContactSourceService.class.getName(), null);
        doReturn(new CallHistoryContactSource(history)).when(context).getService(reference);
        ServiceReference<?> historyReference = mock(ServiceReference.class);
        doReturn(historyReference).when(context)
            .getServiceReference(CallHistoryService.class.getName());
        doReturn(history).when(context).getService(historyReference);
        GuiActivator.bundleContext = context;
        ConfigurationService config = mock(ConfigurationService.class, RETURNS_DEEP_STUBS);
        // Deep stubs make global() return a mock that can itself be stubbed; each getString
        // answers its second argument, the default.
        when(config.global().getString(anyString(), anyString()))
            .thenAnswer(i -> i.getArgument(1));
        ConfigurationUtils.configService = config;

        TreeContactList[] list = {null};
        SwingUtilities.invokeAndWait(() -> list[0] = new TreeContactList());
        Assert.assertEquals(Arrays.asList(
            "service.gui.RECENT_CALLS", "Carol", "service.gui.ANONYMOUS"), rows(list[0]));

        // A call written to the history shows at once.
        ArgumentCaptor<CallHistoryService.CallHistoryChangeListener> listener =
            ArgumentCaptor.forClass(CallHistoryService.CallHistoryChangeListener.class);
        // verify also fails if the list registered the listener more than once.
        verify(history).addCallHistoryChangeListener(listener.capture());
        // A number@host address; the expected row shows the name Dave, not the anonymous label.
        CallRecord dave = call("+441234568@127.0.0.1", "Dave");
        when(history.findLast(-1)).thenReturn(Arrays.asList(
            dave, call("+441234567", "Carol"), call("", null)));
        listener.getValue().callHistoryChanged(Collections.singletonMap(dave, true));
        // An empty task on the event thread returns only after the tasks queued before it, so an
        // update the listener posted is applied before the rows are read.
        SwingUtilities.invokeAndWait(() -> { });
        Assert.assertEquals(Arrays.asList("service.gui.RECENT_CALLS", "Dave", "Carol",
            "service.gui.ANONYMOUS"), rows(list[0]));
    }

    private static List<String> rows(TreeContactList list) throws Exception
    {
        List<String> rows = new ArrayList<>();
        SwingUtilities.invokeAndWait(() ->
        {
            // Each row is rendered unselected, expanded, non-leaf and without focus, and the
            // renderer's component is taken to be a JLabel.
            for (int row = 0; row < list.getRowCount(); row++)
            {
                Component cell = list.getCellRenderer().getTreeCellRendererComponent(list,
                    list.getPathForRow(row).getLastPathComponent(), false, true, false, row,
                    false);
                rows.add(((JLabel) cell).getText());
            }
        });
        return rows;
    }

    private static CallRecord call(String address, String name)
    {
        // Incoming record with now as start and end, holding one peer with the given address and
        // display name.
        CallRecordImpl record = new CallRecordImpl(CallRecord.IN, new Date(), new Date());
        CallPeerRecordImpl peer = new CallPeerRecordImpl(address, new Date(), new Date());
        peer.setDisplayName(name);
        record.getPeerRecords().add(peer);
        return record;
    }
}
