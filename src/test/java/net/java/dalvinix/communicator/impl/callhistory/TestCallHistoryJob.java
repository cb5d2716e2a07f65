/*
 * Starts an embedded Felix framework whose system bundle runs an activator that registers the
 * stubs and mocks, then the file access, database and call history activators, and takes the call
 * history service from it. The test fires call events through the listener the telephony mock
 * kept, reads back the local record, puts the network's call lists in the holder the portal mock
 * answers from, and fires the kept class-of-service callback; the history is then polled until the
 * merge settles. All files live under a temporary home given through system properties before the
 * framework starts.
 */
package net.java.dalvinix.communicator.impl.callhistory;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Supplier;

import net.java.dalvinix.communicator.impl.database.DatabaseActivator;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryContactNameUpdater;
import net.java.dalvinix.communicator.service.callhistory.CallHistoryService;
import net.java.dalvinix.communicator.service.callhistory.CallRecord;
import net.java.dalvinix.communicator.service.commportal.*;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsSkeleton;
import net.java.dalvinix.communicator.service.protocol.*;
import net.java.dalvinix.communicator.service.protocol.event.*;

import org.apache.felix.framework.Felix;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.fileaccess.FileAccessActivator;
import org.jitsi.impl.resources.ResourceManagementServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.*;
import org.osgi.framework.*;

/**
 * The call history job, with the call history started in a framework on its database, a
 * telephony account and a CommPortal holding the line's call lists: a call here is kept with the
 * contact label it was made with, and the network's call lists merge in: the server's record of
 * the same call (the local SIP address reduced to the number the server's record gives)
 * replaces the local one and keeps its label, and the answered leg of a click-to-dial call
 * (ending within 2 s of the dialed one) is dropped.
 */
public class TestCallHistoryJob
{
    /**
     * kk gives hours 1 to 24 and Locale.ENGLISH fixes the month abbreviations; the call-list times
     * are written in this form, to the second, in the default time zone.
     */
    private final SimpleDateFormat mFormat = new SimpleDateFormat("dd MMM yy kk:mm:ss", Locale.ENGLISH);

    private File mHome;

    private Felix mFramework;

    @Before
    public void setUp() throws Exception
    {
        mHome = Files.createTempDirectory("callhistory").toFile();
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION, mHome.getPath());
        // Set before the framework starts, so the configuration service finds its home in the
        // temporary directory.
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME, "home");
    }

    @After
    public void tearDown() throws Exception
    {
        if (mFramework != null)
        {
            mFramework.stop();
            // Waits up to 10 s for the framework, and with it the database, to shut down before
            // the properties are cleared.
            mFramework.waitForStop(10000);
        }
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION);
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME);
    }

    @Test
    public void testCallHistoryJob() throws Exception
    {
        ProtocolProviderService sip = mock(ProtocolProviderService.class);
        OperationSetBasicTelephony<?> telephony = mock(OperationSetBasicTelephony.class);
        CallListener[] callListener = {null};
        // The call history's listener is kept so the test can raise call events itself.
        doAnswer(i -> callListener[0] = i.getArgument(0)).when(telephony).addCallListener(any());
        when(sip.getOperationSet(OperationSetBasicTelephony.class)).thenAnswer(i -> telephony);

        CPCos cos = mock(CPCos.class, RETURNS_DEEP_STUBS);
        // Deep stubs let the getSubscribedMashups() chain be stubbed; network call history is
        // allowed.
        when(cos.getSubscribedMashups().isNetworkCallHistoryAllowed()).thenReturn(true);
        ClassOfServiceService cosService = mock(ClassOfServiceService.class);
        CPCosGetterCallback[] cosCallback = {null};
        // The callback is kept instead of answered, so the test fires it only once the call lists
        // are ready.
        doAnswer(i -> cosCallback[0] = i.getArgument(0)).when(cosService).getClassOfService(any());

        String[] callLists = {null};
        CommPortalService commPortal = mock(CommPortalService.class);
        // Answers on a new thread, like a network reply, with whatever callLists[0] holds when
        // that thread runs; the call itself returns at once.
        doAnswer(i ->
        {
            CPDataGetterCallback getter = i.getArgument(0);
            new Thread(() -> getter.onDataReceived(callLists[0])).start();
            return null;
        }).when(commPortal).getServiceIndication(any(), any(), anyBoolean());

        // Registers its services when the system bundle starts, ahead of the activators listed
        // after it, so those find them.
        BundleActivator services = new BundleActivator()
        {
            @Override
            public void start(BundleContext context)
            {
                context.registerService(ConfigurationService.class.getName(),
                                        new ConfigurationServiceImpl(), null);
                context.registerService(ResourceManagementService.class.getName(),
                                        new ResourceManagementServiceImpl(), null);
                context.registerService(CommPortalService.class.getName(), commPortal, null);
                context.registerService(ClassOfServiceService.class.getName(), cosService, null);
                context.registerService(PhoneNumberUtilsService.class.getName(),
                                        new PhoneNumberUtilsSkeleton()
                                        {
                                            @Override
                                            public String formatNumberToE164(String number)
                                            {
                                                // Puts "+1" before the number: "2345550122" becomes
                                                // "+12345550122", the address asserted for the
                                                // dialed record.
                                                return "+1" + number;
                                            }

                                            @Override
                                            public String maybeFixBrokenInternationalisedNumber(String n)
                                            {
                                                return n;
                                            }

                                            @Override
                                            public String stripELC(String number)
                                            {
                                                return number;
                                            }

                                            @Override
                                            public String extractPlainDnFromAddress(String a)
                                            {
                                                return a.replaceAll("^sip:|@.*$", "");
                                            }
                                        }, null);
                context.registerService(ProtocolProviderService.class.getName(), sip, null);
            }

            @Override
            public void stop(BundleContext context)
            {
            }
        };
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, new File(mHome, "felix").getPath());
        // Framework cache under the temporary home, cleaned on first init.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put("felix.systembundle.activators", Arrays.asList(
            services, new FileAccessActivator(), new DatabaseActivator(), new CallHistoryActivator()));
        mFramework = new Felix(config);
        mFramework.start();
        BundleContext context = mFramework.getBundleContext();
        CallHistoryService history = (CallHistoryService) context.getService(
            context.getServiceReference(CallHistoryService.class.getName()));

        // A call here, made to a contact: kept with the contact's label. The peer's address is a
        // SIP URI, the server's record of the call names the number.
        Call call = mock(Call.class);
        CallPeer peer = mock(CallPeer.class);
        when(peer.getAddress()).thenReturn("sip:2345550111@127.0.0.1");
        when(call.getCallPeers()).thenAnswer(i -> List.of(peer).iterator());
        // The label is set before the call events, so the record is written with it.
        CallHistoryContactNameUpdater.getInstance().set(call, "Bob (desk)");
        callListener[0].outgoingCallCreated(new CallEvent(call, CallEvent.CALL_INITIATED));
        callListener[0].callEnded(new CallEvent(call, CallEvent.CALL_ENDED));
        // findLast(-1) lists the newest record first, as the order checks below also assume.
        CallRecord local = history.findLast(-1).iterator().next();
        assertEquals(CallRecord.OUT, local.getDirection());
        assertEquals("Bob (desk)", local.getPeerRecords().get(0).getDisplayName());
        // Cut to whole seconds, as the server's times are: 10:15:30.678 becomes 10:15:30.000.
        Date callStart = new Date((local.getStartTime().getTime() / 1000) * 1000);

        // The network's call lists: the same call, a click-to-dial call (answered on the user's
        // phone and dialed to the other party, ending together) and a missed call.
        String start = mFormat.format(new Date(callStart.getTime() + 1000));
        // Click-to-dial pair an hour earlier: the answered leg lasts 60 s, the dialed leg starts 3
        // s later and lasts 57 s, so both end 3540 s before the call.
        String ctd = mFormat.format(new Date(callStart.getTime() - 3600000));
        String ctdDialed = mFormat.format(new Date(callStart.getTime() - 3600000 + 3000));
        // Missed call two hours earlier, with zero duration.
        String missed = mFormat.format(new Date(callStart.getTime() - 7200000));
        // One SubscriberCallLists object holding the four lists; RejectedCalls is empty.
        callLists[0] = "[{\"dataType\":\"SubscriberCallLists\",\"data\":{"
            + "\"AnsweredCalls\":{\"Call\":[" + entry("00:01:00", ctd, "2345550122") + "]},"
            + "\"DialedCalls\":{\"Call\":[" + entry("00:00:59", start, "2345550111") + ","
            + entry("00:00:57", ctdDialed, "2345550122") + "]},"
            + "\"MissedCalls\":{\"Call\":[" + entry("00:00:00", missed, "2345550133") + "]},"
            + "\"RejectedCalls\":{\"Call\":[]}}}]";
        // The payload was set above, before this fires, so the portal mock's thread reads it.
        cosCallback[0].onCosReceived(cos);

        Collection<CallRecord> merged = waitFor(() ->
        {
            // The attention flag is written just after the records, so wait for it too.
            Collection<CallRecord> records = history.findLast(-1);
            // Three records: the merged same call, the dialed click-to-dial leg and the missed
            // call; the answered leg and the local copy are gone.
            return records.size() == 3
                   && records.stream().anyMatch(CallRecord::getAttention) ? records : null;
        });
        Iterator<CallRecord> records = merged.iterator();
        // Newest first: the same call at T + 1 s, the dialed leg at T - 1 h + 3 s, then the missed
        // call at T - 2 h, with T the truncated local start.
        CallRecord sameCall = records.next();
        assertEquals("Bob (desk)", sameCall.getPeerRecords().get(0).getDisplayName());
        assertEquals(callStart.getTime() + 1000, sameCall.getStartTime().getTime());
        assertEquals(CallRecord.OUT, sameCall.getDirection());
        CallRecord dialed = records.next();
        assertEquals(CallRecord.OUT, dialed.getDirection());
        assertEquals("+12345550122", dialed.getPeerRecords().get(0).getPeerAddress());
        CallRecord missedCall = records.next();
        assertEquals(CallRecord.IN, missedCall.getDirection());
        // The missed call carries the attention flag the poll above waited for.
        assertTrue(missedCall.getAttention());
    }

    private static String entry(String duration, String dateTime, String number)
    {
        return "{\"Duration\":\"" + duration + "\",\"DateTime\":\"" + dateTime
               + "\",\"DirectoryNumber\":\"" + number + "\"}";
    }

    private static <T> T waitFor(Supplier<T> check) throws InterruptedException
    {
        // Up to 100 tries 100 ms apart, about 10 s, returning the first non-null result; after
        // that the test fails.
        for (int i = 0; i < 100; i++)
        {
            T result = check.get();
            if (result != null)
            {
                return result;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out");
    }
}
