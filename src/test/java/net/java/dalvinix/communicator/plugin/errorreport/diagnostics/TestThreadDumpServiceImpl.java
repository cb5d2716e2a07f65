/*
 * Tests that a heap dump triggered through ThreadDumpServiceImpl goes to the HotSpot diagnostic
 * bean with a path tied to this process, and that older dump files reported by the activator get
 * deleted. Setup builds a temporary home directory holding app/log and an empty dump file. It
 * points the mocked configuration at that directory and stubs the activator's dump-file list with
 * a map that each test fills before calling the service.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivatorExpectations;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestThreadDumpServiceImpl {
    ThreadDumpServiceImpl threadDumpServiceImpl;
    ServiceMap serviceMap = new ServiceMap();
    @Mocked ConfigurationService configService;
    @Mocked ScopedConfigurationService global;
    @Mocked ManagementFactory managementFactory;
    @Mocked Logger logger;

    String heapDumpPath;

    /**
     * What the activator's getHeapDumpFiles gives.
     */
    Map<String, String> heapDumpFileList = new HashMap<>();
    /**
     * Root of the temporary home directory; the mocked global configuration reports it as the home
     * directory location.
     */
    String tempDir;

    @Before
    public void setup() throws IOException {
        serviceMap = new ServiceMap();
        serviceMap.put(configService);
        new ErrorReportActivatorExpectations(serviceMap);
        tempDir = Files.createTempDirectory("heap").toString();
        new File(tempDir).deleteOnExit();
        File logDir = new File(tempDir + File.separator + "app" + File.separator + "log");
        logDir.mkdirs();
        File heapDumpFile;
        // The expected dump path is the home directory, the home directory name, log, then
        // heapdump.<pid>.hprof. For pid 1234 that is <tempDir>/app/log/heapdump.1234.hprof, and it
        // must match the argument recorded for dumpHeap in the test exactly.
        heapDumpPath = logDir + File.separator + "heapdump." + (ProcessHandle.current().pid()) + ".hprof";
        heapDumpFile = new File(heapDumpPath);
        heapDumpFile.createNewFile();

        new Expectations() {
            {
                configService.global();
                result = global;
                // minTimes covers only global(), so the test still passes if the service never
                // asks for the global scope. The two getters after it keep the default of at least
                // one call each.
                minTimes = 0;
                global.getScHomeDirLocation();
                result = tempDir.toString();
                global.getScHomeDirName();
                result = "app";
            }
        };

        new MockUp<Logger>() {
            @Mock
            public void info(Object msg) {
                // Routes info logging to standard output so service messages show up in the test
                // log while the rest of Logger stays mocked.
                System.out.println(msg);
            }
        };

        new MockUp<ErrorReportActivator>() {
            @Mock
            Map<String, String> getHeapDumpFiles() {
                return heapDumpFileList;
            }
        };

        threadDumpServiceImpl = new ThreadDumpServiceImpl();
    }

    @Test
    public void testTriggerHeapDump(@Mocked MBeanServer platformMBeanServer,
                                    @Mocked HotSpotDiagnosticMXBean mxBean) throws IOException {
        // One listed old dump gives the service something to delete. The path never has to exist,
        // because File.delete is faked just below.
        heapDumpFileList.put("file1","location\\to\\file1");
        // Counts the deletes of old dump files without deleting anything.
        final int[] deletes = {0};
        new MockUp<File>() {
            @Mock
            boolean delete() {
                deletes[0]++;
                return true;
            }
        };
        new Expectations() {
            {
                ManagementFactory.newPlatformMXBeanProxy(platformMBeanServer, "com.sun.management:type=HotSpotDiagnostic", HotSpotDiagnosticMXBean.class);
                result = mxBean;

                // Recorded without a result, so the test fails unless dumpHeap is called with this
                // exact path and true as its second argument.
                mxBean.dumpHeap(heapDumpPath, true);
            }
        };

        threadDumpServiceImpl.triggerHeapDump();
        Assert.assertTrue("old heap dump not deleted", deletes[0] > 0);
    }
}
