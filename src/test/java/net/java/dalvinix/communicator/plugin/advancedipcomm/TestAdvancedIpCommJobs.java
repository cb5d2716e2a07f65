/*
 * Drives advancedipcommActivator with a mocked configuration, bundle context and UI service. setUp
 * picks a free port, feeds it to the plugin as its listening port with click-to-dial on, and
 * starts the activator. The test then talks to the plugin over loopback TCP, one command per
 * connection, and checks each reply and the UIService calls it causes. It ends by writing to the
 * system clipboard to check dialling from copied text. Runs are skipped on a headless machine, and
 * the static ConfigurationUtils.configService is set in setUp and reset in tearDown.
 */
package net.java.dalvinix.communicator.plugin.advancedipcomm;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.protocol.OperationSetPresence;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Jobs: a local client drives the program over the remote-control TCP port
 * (dial "sip:" lines, meeting presence), and a number copied to the
 * clipboard is dialled, both from the plugin's start (one test: the
 * clipboard listener is one thread for the program's run).
 */
public class TestAdvancedIpCommJobs
{
    private final advancedipcommActivator activator = new advancedipcommActivator();
    private final UIService uiService = mock(UIService.class);
    private final BundleContext context = mock(BundleContext.class);
    private final ScopedConfigurationService global = mock(ScopedConfigurationService.class);
    private int port;

    @Before
    public void setUp() throws Exception
    {
        Assume.assumeFalse("needs a display for the clipboard", GraphicsEnvironment.isHeadless());
        // Binding and releasing port 0 finds a port that is free at this moment for the plugin to
        // listen on.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        String prefix = "net.java.dalvinix.communicator.plugin.advancedipcomm.";
        when(global.getInt(eq(prefix + "LISTENING_PORT"), anyInt())).thenReturn(port);
        when(global.getBoolean(eq(prefix + "CLICK_TO_DIAL_ENABLED"), anyBoolean())).thenReturn(true);
        // Any other string setting returns the caller's default.
        when(global.getString(anyString(), anyString()))
            .thenAnswer(call -> call.getArgument(1));
        ConfigurationService config = mock(ConfigurationService.class);
        when(config.global()).thenReturn(global);
        // The mocked configuration must be in this static field before start, and it is cleared in
        // tearDown so it does not leak into other tests.
        ConfigurationUtils.configService = config;

        ServiceReference<?> uiRef = mock(ServiceReference.class);
        doReturn(uiRef).when(context).getServiceReference(UIService.class.getName());
        doReturn(uiService).when(context).getService(uiRef);
        activator.start(context);
    }

    @After
    public void tearDown() throws Exception
    {
        // port is still 0 when the headless assumption skipped setUp, and then there is no started
        // activator to stop.
        if (port != 0)
            activator.stop(context);
        ConfigurationUtils.configService = null;
    }

    /**
     * Opens a new connection for each command, sends the line with a newline terminator, and
     * returns the first reply line, or null if the plugin closes without replying.
     */
    private String send(String line) throws Exception
    {
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            out.write(line + "\n");
            out.flush();
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    @Test
    public void testRemoteControl() throws Exception
    {
        // The reply is the command upper-cased, and the number is passed to createCall with
        // reformatting needed.
        assertEquals("SIP:2345551234", send("sip:2345551234"));
        verify(uiService).createCall(UIService.Reformatting.NEEDED, "2345551234");
        // A client reaching this machine by another of its addresses is refused.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress address : Collections.list(nic.getInetAddresses()))
                if (address instanceof Inet4Address && !address.isLoopbackAddress())
                    assertThrows(ConnectException.class, () -> new Socket(address, port).close());

        // For presence commands the plugin looks up providers through the bundle context, so one
        // registered provider is stubbed whose presence set offers Online and In a meeting.
        ProtocolProviderService provider = mock(ProtocolProviderService.class);
        OperationSetPresence presence = mock(OperationSetPresence.class);
        PresenceStatus online = mock(PresenceStatus.class);
        PresenceStatus inMeeting = mock(PresenceStatus.class);
        when(online.getStatusName()).thenReturn("Online");
        when(inMeeting.getStatusName()).thenReturn("In a meeting");
        // thenAnswer builds a fresh iterator on each call, because an iterator is spent after one
        // pass.
        when(presence.getSupportedStatusSet())
            .thenAnswer(call -> Arrays.asList(online, inMeeting).iterator());
        when(provider.getOperationSet(OperationSetPresence.class)).thenReturn(presence);
        when(provider.isRegistered()).thenReturn(true);
        ServiceReference<?> providerRef = mock(ServiceReference.class);
        when(context.getServiceReferences(ProtocolProviderService.class.getName(), null))
            .thenReturn(new ServiceReference<?>[] {providerRef});
        doReturn(provider).when(context).getService(providerRef);

        // Entering a meeting saves the current presence first, then publishes the status named In
        // a meeting.
        assertEquals("PRESENCE:INMEETING", send("presence:inmeeting"));
        verify(uiService).savePreviousPresence();
        verify(uiService).publishStatus(provider, inMeeting);

        assertEquals("PRESENCE:ENDMEETING", send("presence:endmeeting"));
        // Ending the meeting hands the in-meeting status to restorePresenceAfterMeeting.
        verify(uiService).restorePresenceAfterMeeting(inMeeting);

        // Click-to-dial: the listener takes the clipboard on its own thread at
        // start (the thread ends then); another owner's text reaches it.
        for (int i = 0; i < 200
                && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof ClipBoardListener); i++)
            Thread.sleep(50);
        // The copied number contains spaces and is expected to be dialled with them removed.
        Toolkit.getDefaultToolkit().getSystemClipboard()
            .setContents(new StringSelection("020 7946 0018"), null);
        verify(uiService, timeout(5000)).createCall(UIService.Reformatting.NEEDED, "02079460018");

        Toolkit.getDefaultToolkit().getSystemClipboard()
            .setContents(new StringSelection("not a number"), null);
        // Text that is not a number must not dial: after a one-second wait, the total createCall
        // count is still two, the sip command and the copied number.
        Thread.sleep(1000);
        verify(uiService, times(2)).createCall(any(UIService.Reformatting.class), any(String[].class));
    }
}
