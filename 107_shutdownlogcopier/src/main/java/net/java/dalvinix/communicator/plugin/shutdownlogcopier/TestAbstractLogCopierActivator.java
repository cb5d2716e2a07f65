/*
 * Checks which files copyLogs selects by pointing the two home-directory system properties at a
 * temporary folder. It then creates 100 empty log files: four name families, with indices 0 to 4
 * and rotation numbers 0 to 4. A subclass with a count of 2 and a ".suffix" ending runs the copy,
 * and the test asserts that exactly four copies appear.
 */
package net.java.dalvinix.communicator.plugin.shutdownlogcopier;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import mockit.integration.junit4.JMockit;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public class TestAbstractLogCopierActivator{

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    TestLogCopierActivator logCopier;
    File logDir;

    @Before
    public void setUp() throws IOException
    {
        // getLogDirectory reads these properties on every call, so they must be set before
        // copyLogs runs. The result resolves to root/TestAbstractLogCopierActivator/log.
        System.setProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION",
                           temporaryFolder.getRoot().getAbsolutePath());
        File UTDir = temporaryFolder.newFolder("TestAbstractLogCopierActivator");
        System.setProperty("net.java.dalvinix.communicator.SC_HOME_DIR_NAME",
                            "TestAbstractLogCopierActivator");

        logDir = new File(UTDir, "log");
        // mkdir returns false if the directory could not be created, which would leave nothing for
        // the test to list.
        if (!logDir.mkdir()) {
            Assert.fail("Couldn't make directory " + logDir);
        }

        logCopier = new TestLogCopierActivator();
    }

    @Test
    public void testCopyingStartupShutdownLogFiles() throws InterruptedException, IOException {

        // First lay down some logs for copying
        for (int i = 0; i <= 4; i++) {
            for (int j = 0; j <=4; j++) {
                File logfile = new File(logDir, "accession" + i + ".log." + j);
                logfile.createNewFile();
                logfile = new File(logDir, "accession-FINEST" + i + ".log." + j);
                logfile.createNewFile();
                logfile = new File(logDir, "accession-FINE" + i +".log." + j);
                logfile.createNewFile();
                logfile = new File(logDir,"accession-errors" + i + ".log." + j);
                logfile.createNewFile();
            }
        }

        // copy the damned logs
        logCopier.copyLogs();

        // Only the copies end in ".suffix", because every original name ends in a digit.
        Set<File> actualFiles = new HashSet<File>(Arrays.asList(
                logDir.listFiles(new FilenameFilter() {
                    public boolean accept(File aFolder, String aFileName) {
                        return aFileName.endsWith(".suffix");
                    }
                })
        ));
        Set<File> expectedFiles = new HashSet<File>();
        // The FINEST and errors files are excluded because neither matches the filter's prefixes.
        expectedFiles.add(new File(logDir, "accession-FINE0.log.0.suffix"));
        expectedFiles.add(new File(logDir, "accession-FINE0.log.1.suffix"));
        // note that none of the other FINE logs are copied as they are not "0"

        expectedFiles.add(new File(logDir, "accession0.log.0.suffix"));
        expectedFiles.add(new File(logDir, "accession0.log.1.suffix"));
        // note that none of the other INFO logs are copied as they are not "0"

        Assert.assertThat(
                expectedFiles,
                CoreMatchers.equalTo(actualFiles));
    }

    /**
     * A count of 2 makes the filter accept only the endings ".0" and ".1".
     */
    class TestLogCopierActivator extends AbstractLogCopierActivator
    {
        public String getFileNameSuffix() {
            return ".suffix";
        }

        public int getLogCopyCount() { return 2; }
    }
}
