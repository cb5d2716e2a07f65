/*
 * Starts an embedded Felix framework with CPUStatsLoggerActivator as a system-bundle activator.
 * The test then registers a mocked protocol provider and captures the CallListener that the
 * activator adds to the provider's telephony operation set. An incoming call and then a call end
 * are played on that listener while a handler on the CPUStatsLogger logger collects messages.
 * Usage lines are expected only while the call is up. The framework is stopped in tearDown, and
 * the handler is removed in finally so it does not stay attached to the shared logger.
 */
package net.java.dalvinix.communicator.msw.impl.cpustatslogger;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.java.dalvinix.communicator.service.protocol.OperationSetBasicTelephony;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.CallEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallListener;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.Constants;

/**
 * A provider registered after the bundle starts gets the call listener, and
 * CPU stats are logged while its call is up.
 */
public class TestCPUStatsLoggerActivator
{
    private Felix mFramework;

    @After
    public void tearDown() throws Exception
    {
        // mFramework is still null if the test failed before creating it.
        if (mFramework != null)
        {
            mFramework.stop();
            // Waits up to ten seconds so the framework has finished stopping before the next test
            // runs.
            mFramework.waitForStop(10000);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void testCpuStatsLoggedDuringCall() throws Exception
    {
        List<BundleActivator> activators = new ArrayList<>();
        activators.add(new CPUStatsLoggerActivator());
        Map<String, Object> config = new HashMap<>();
        // A new temporary storage directory keeps bundle cache state from earlier runs out of this
        // framework.
        config.put(Constants.FRAMEWORK_STORAGE,
                   new File(Files.createTempDirectory("cpustats").toFile(), "cache").getPath());
        // Felix runs the listed activators as part of the system bundle, so the activator starts
        // with the framework and no bundle JAR is needed.
        config.put("felix.systembundle.activators", activators);
        mFramework = new Felix(config);
        mFramework.start();

        // The one-element array lets the Mockito answer lambda store the listener, because a
        // lambda may only capture effectively final locals.
        final CallListener[] listener = new CallListener[1];
        OperationSetBasicTelephony<ProtocolProviderService> telephony =
            mock(OperationSetBasicTelephony.class);
        doAnswer(invocation -> listener[0] = invocation.getArgument(0))
            .when(telephony).addCallListener(any());
        ProtocolProviderService provider = mock(ProtocolProviderService.class);
        when(provider.getOperationSet(OperationSetBasicTelephony.class)).thenReturn(telephony);
        // The provider is registered after start, so the activator has to react to a provider that
        // appears later. OSGi delivers registration events synchronously, which the assertion
        // right after relies on.
        mFramework.getBundleContext().registerService(
            ProtocolProviderService.class.getName(), provider, null);
        Assert.assertNotNull("no call listener added", listener[0]);

        final List<String> lines = new CopyOnWriteArrayList<>();
        Logger log = Logger.getLogger(CPUStatsLogger.class.getName());
        // FINE lets records at FINE and above reach the handler.
        log.setLevel(Level.FINE);
        Handler handler = new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                lines.add(String.valueOf(record.getMessage()));
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        };
        log.addHandler(handler);
        try
        {
            CallEvent event = mock(CallEvent.class);
            listener[0].incomingCallReceived(event);
            // Polls up to 50 times, 100 ms apart (about five seconds), for the first usage line.
            for (int i = 0; i < 50 && !lines.toString().contains("CPU usage: User:"); i++)
            {
                Thread.sleep(100);
            }
            Assert.assertTrue(lines.toString(), lines.toString().contains("CPU usage: User:"));

            listener[0].callEnded(event);
            // Clearing after callEnded and then waiting half a second checks that no new usage
            // lines arrive once the call is over.
            lines.clear();
            Thread.sleep(500);
            Assert.assertFalse(lines.toString(), lines.toString().contains("CPU usage: User:"));
        }
        finally
        {
            log.removeHandler(handler);
        }
    }
}
