/*
 * Checks that the activator's GC-log cleanup deletes the five oldest GC logs carrying a foreign
 * process id, while the current process's GC logs and the accession logs stay. The static
 * initializer builds the name lists. setUp creates every file in a fresh temporary log directory,
 * spacing out their creation times, and mocks the activator's directory lookup to point there. The
 * test then runs the static deletion and compares the surviving names with the expected set.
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

import org.apache.commons.collections.SetUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestLoggingUtilsActivator
{
    private static final String APP_DATA_DIRECTORY = "APP_NAME";
    private static final String LOG_DIRECTORY = "log";

    /**
     * Process id of the JVM running the test, embedded in each main GC log name.
     */
    private static long pid = ProcessHandle.current().pid();

    private static final String GC_LOG_MAIN_1 =
        "gc." + pid + ".0000000001.log";
    private static final String GC_LOG_MAIN_2 =
        "gc." + pid + ".0000000002.log";
    private static final String GC_LOG_MAIN_3 =
        "gc." + pid + ".0000000003.log";
    private static final String GC_LOG_MAIN_4 =
        "gc." + pid + ".0000000004.log";

    /**
     * Each temporary log takes its own getRandomPid value, so the seven names may carry different
     * ids, none equal to the current pid.
     */
    private static final String GC_LOG_TEMP_1 =
        "gc." + getRandomPid() + ".0000000001.log";
    private static final String GC_LOG_TEMP_2 =
        "gc." + getRandomPid() + ".0000000002.log";
    private static final String GC_LOG_TEMP_3 =
        "gc." + getRandomPid() + ".0000000003.log";
    private static final String GC_LOG_TEMP_4 =
        "gc." + getRandomPid() + ".0000000004.log";
    private static final String GC_LOG_TEMP_5 =
        "gc." + getRandomPid() + ".0000000005.log";
    private static final String GC_LOG_TEMP_6 =
        "gc." + getRandomPid() + ".0000000006.log";
    private static final String GC_LOG_TEMP_7 =
        "gc." + getRandomPid() + ".0000000007.log";

    private static final String AD_LOG_1 = "accession-FINE0.log.0";
    private static final String AD_LOG_2 = "accession-FINE1.log.1";
    private static final String AD_LOG_3 = "accession-errors0-0.log";

    /**
     * Filled once by the static block. allLogFiles fixes the creation order used by setUp: main GC
     * logs first, then temporary GC logs, then accession logs.
     */
    private static ArrayList<String> mainGCLogFiles = new ArrayList<>();
    private static ArrayList<String> tempGCLogFiles = new ArrayList<>();
    private static ArrayList<String> mainADLogFiles = new ArrayList<>();
    private static ArrayList<String> allLogFiles = new ArrayList<>();

    static
    {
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

        allLogFiles.addAll(mainGCLogFiles);
        allLogFiles.addAll(tempGCLogFiles);
        allLogFiles.addAll(mainADLogFiles);
    }

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private File logDir;

    @Before
    public void setUp()
        throws IOException, InterruptedException
    {
        File homeDir = temporaryFolder.newFolder(APP_DATA_DIRECTORY);
        logDir = new File(homeDir, LOG_DIRECTORY);

        // mkdir returns false if the directory exists or cannot be made, and failing here stops
        // setUp before any file is created.
        if (!logDir.mkdir())
        {
            Assert.fail("Couldn't make directory " + logDir);
        }

        for (String fileName : allLogFiles)
        {
            new File(logDir.getAbsolutePath() + File.separator + fileName)
                    .createNewFile();
            // The pause gives each file a later modification time than the one before, so age
            // follows list order: TEMP_1 is the oldest temporary log and TEMP_7 the newest.
            Thread.sleep(10);
        }

        // Points getGCLogDirectory at the temporary log directory, so deleteGCLogs runs against
        // the files created above.
        new MockUp<LoggingUtilsActivator>()
        {
            @Mock
            protected String getGCLogDirectory()
            {
                return logDir.getAbsolutePath();
            }
        };
    }

    @Test
    public void testDeleteGCLogs()
    {
        LoggingUtilsActivator.deleteGCLogs();

        // The five oldest temporary GC logs are expected to be deleted
        Set<String> expectedFileSet = new HashSet<>(allLogFiles);
        // Fourteen files minus these five leaves nine: four main GC logs, TEMP_6, TEMP_7 and three
        // accession logs.
        expectedFileSet.remove(GC_LOG_TEMP_1);
        expectedFileSet.remove(GC_LOG_TEMP_2);
        expectedFileSet.remove(GC_LOG_TEMP_3);
        expectedFileSet.remove(GC_LOG_TEMP_4);
        expectedFileSet.remove(GC_LOG_TEMP_5);

        // list returns bare file names, so they compare directly with the stored names.
        Set<String> actualFileSet = Set.of(logDir.list());

        assert SetUtils.isEqualSet(expectedFileSet, actualFileSet);
    }

    private static int getRandomPid()
    {
        int randomPid;
        // Draws again from 0 to 99,999 until the value differs from the current pid, so a
        // temporary name never matches a main one.
        do
        {
            randomPid = new Random().nextInt(100_000);
        }
        while (randomPid == pid);
        return randomPid;
    }
}
