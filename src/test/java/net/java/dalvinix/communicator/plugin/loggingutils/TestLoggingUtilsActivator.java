/*
 * Builds a temporary log directory holding empty GC log files named with the current process id,
 * GC log files named with random other ids, and non-GC log files, then checks which names survive
 * LoggingUtilsActivator.deleteGCLogs. The files are created in list order with short pauses, so
 * their modification times rise in that order. setUp also mocks getGCLogDirectory to return this
 * directory, so it must run before the test for deleteGCLogs to scan it.
 */
package net.java.dalvinix.communicator.plugin.loggingutils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import mockit.Mock;
import mockit.MockUp;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Testing class for cleanup of gc.* files.
 * It's assumed that log directory contains several gc files that are generated during JVM execution.
 * Older files generated from executions other than the current one need to be removed.
 * See setUp() method for specific details
 */
public class TestLoggingUtilsActivator {
    private static final String APP_DATA_DIRECTORY = "APP_NAME";
    private static final String LOG_DIRECTORY = "log";
    /**
     * Static fields initialize in textual order, so pid must be declared above the name constants
     * and getRandomPid calls that read it.
     */
    private static long pid = ProcessHandle.current().pid();

    private static final String GC_LOG_MAIN_1 = "gc." + pid + ".0000000001.log";
    private static final String GC_LOG_MAIN_2 = "gc." + pid + ".0000000002.log";
    private static final String GC_LOG_MAIN_3 = "gc." + pid + ".0000000003.log";
    private static final String GC_LOG_MAIN_4 = "gc." + pid + ".0000000004.log";

    /**
     * Each constant calls getRandomPid separately, so every temp name gets its own draw, and each
     * draw differs from pid.
     */
    private static final String GC_LOG_TEMP_1 = "gc." + getRandomPid() + ".0000000001.log";
    private static final String GC_LOG_TEMP_2 = "gc." + getRandomPid() + ".0000000002.log";
    private static final String GC_LOG_TEMP_3 = "gc." + getRandomPid() + ".0000000003.log";
    private static final String GC_LOG_TEMP_4 = "gc." + getRandomPid() + ".0000000004.log";
    private static final String GC_LOG_TEMP_5 = "gc." + getRandomPid() + ".0000000005.log";
    private static final String GC_LOG_TEMP_6 = "gc." + getRandomPid() + ".0000000006.log";
    private static final String GC_LOG_TEMP_7 = "gc." + getRandomPid() + ".0000000007.log";

    /**
     * These names lack the gc. prefix and are expected to survive the cleanup.
     */
    private static final String AD_LOG_1 = "accession-FINE0.log.0";
    private static final String AD_LOG_2 = "accession-FINE1.log.1";
    private static final String AD_LOG_3 = "accession-errors0-0.log";


    private static ArrayList<String> mainGCLogFiles = new ArrayList<>();
    private static ArrayList<String> tempGCLogFiles = new ArrayList<>();
    private static ArrayList<String> mainADLogFiles = new ArrayList<>();
    private static ArrayList<String> allLogFiles = new ArrayList<>();

    static {
        mainGCLogFiles.add(GC_LOG_MAIN_1);
        mainGCLogFiles.add(GC_LOG_MAIN_2);
        mainGCLogFiles.add(GC_LOG_MAIN_3);
        mainGCLogFiles.add(GC_LOG_MAIN_4);

        tempGCLogFiles.add(GC_LOG_TEMP_1);
        tempGCLogFiles.add(GC_LOG_TEMP_2);
        tempGCLogFiles.add(GC_LOG_TEMP_3);
        tempGCLogFiles.add(GC_LOG_TEMP_4);
        tempGCLogFiles.add(GC_LOG_TEMP_5);
        tempGCLogFiles.add(GC_LOG_TEMP_6);
        tempGCLogFiles.add(GC_LOG_TEMP_7);

        mainADLogFiles.add(AD_LOG_1);
        mainADLogFiles.add(AD_LOG_2);
        mainADLogFiles.add(AD_LOG_3);

        // This order is also the creation order, so TEMP_1 is the oldest foreign-id GC file and
        // TEMP_7 the newest.
        allLogFiles.addAll(mainGCLogFiles);
        allLogFiles.addAll(tempGCLogFiles);
        allLogFiles.addAll(mainADLogFiles);
    }

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private File logDir;

    @Before
    public void setUp() throws IOException, InterruptedException {
        File homeDir = temporaryFolder.newFolder(APP_DATA_DIRECTORY);
        logDir = new File(homeDir, LOG_DIRECTORY);
        // mkdir returns false rather than throwing, so the failure is reported here before any
        // files are written.
        if (!logDir.mkdir()) {
            Assert.fail("Couldn't make directory " + logDir);
        }

        for (String fileName : allLogFiles) {
            // Creates an empty file; only its name and modification time matter to the test.
            new File(logDir.getAbsolutePath() + File.separator + fileName).createNewFile();
            // Just to ensure all files have different last modified time
            Thread.sleep(10L);
        }

        // The mock redirects deleteGCLogs to the temporary directory instead of the real GC log
        // location.
        new MockUp<LoggingUtilsActivator>() {
            @Mock
            protected String getGCLogDirectory() {
                return logDir.getAbsolutePath();
            }
        };
    }

    /**
     * Older gc logs with a PID other than the current JVM PID need to be removed;
     * the two newest of them and all logs of the current PID stay
     */
    @Test
    public void testDeleteGCLogs() {
        LoggingUtilsActivator.deleteGCLogs();

        // Starting from all 14 names and removing the five oldest foreign-id files leaves 9: four
        // current-id files, TEMP_6, TEMP_7 and three non-GC logs.
        Set<String> expectedFileSet = new HashSet<>(allLogFiles);
        expectedFileSet.remove(GC_LOG_TEMP_1);
        expectedFileSet.remove(GC_LOG_TEMP_2);
        expectedFileSet.remove(GC_LOG_TEMP_3);
        expectedFileSet.remove(GC_LOG_TEMP_4);
        expectedFileSet.remove(GC_LOG_TEMP_5);

        // The comparison is by set, so the order in which the directory lists its files does not
        // matter.
        Set<String> actualFileSet = Set.of(logDir.list());
        assert(expectedFileSet.equals(actualFileSet));
    }

    /**
     * Draws from 0 to 99999, redrawing while the value equals the current pid (compared after
     * widening to long).
     */
    private static int getRandomPid() {
        int randomPid;
        do {
            randomPid = new Random().nextInt(100000);
        } while(randomPid == pid);
        return randomPid;
    }
}
