/*
 * Tests copyLogs against a JUnit temporary folder: setUp points both home-directory system
 * properties there and creates an empty log directory, and a nested subclass fixes the count at 2
 * and the suffix at .suffix. One test checks exactly which copies a crowded directory yields; the
 * other runs copyLogs with the directory removed.
 */
package net.java.dalvinix.communicator.plugin.shutdownlogcopier;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestAbstractLogCopierActivator {

    @TempDir
    public Path temporaryFolder;

    TestLogCopierActivator logCopier;
    File logDir;

    @BeforeEach
    public void setUp() throws IOException {
        System.setProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION", this.temporaryFolder.toAbsolutePath().toString());
        File UTDir = new File(this.temporaryFolder.toFile(), "TestAbstractLogCopierActivator");
        UTDir.mkdir();

        System.setProperty("net.java.dalvinix.communicator.SC_HOME_DIR_NAME", "TestAbstractLogCopierActivator");

        this.logDir = new File(UTDir, "log");
        // mkdir returns false if the directory already exists or cannot be made, so setUp fails
        // rather than testing a stale or absent directory.
        if (!this.logDir.mkdir()) {
            Assertions.fail("Couldn't make directory " + this.logDir);
        }

        this.logCopier = new TestLogCopierActivator();
    }

    @Test
    public void testCopyingStartupShutdownLogFiles() throws IOException {
        // Creates 5 by 5 indices for four names, 100 files; only accession0 and accession-FINE0
        // with rotation 0 or 1 should be copied, since the FINEST and errors names fail the prefix
        // tests.
        for (int i = 0; i <= 4; i++) {
            for (int j = 0; j <= 4; j++) {

                new File(this.logDir, "accession" + i + ".log." + j).createNewFile();
                new File(this.logDir, "accession-FINEST" + i + ".log." + j).createNewFile();
                new File(this.logDir, "accession-FINE" + i + ".log." + j).createNewFile();
                new File(this.logDir, "accession-errors" + i + ".log." + j).createNewFile();
            }
        }

        this.logCopier.copyLogs();
        // Copies are found by their .suffix ending; the originals in the same folder are left out.
        Set<File> actualFiles = new HashSet<>(Arrays.asList(this.logDir.listFiles((folder, fileName) -> fileName.endsWith(".suffix"))));
        Set<File> expectedFiles = new HashSet<>();
        expectedFiles.add(new File(this.logDir, "accession-FINE0.log.0.suffix"));
        expectedFiles.add(new File(this.logDir, "accession-FINE0.log.1.suffix"));
        expectedFiles.add(new File(this.logDir, "accession0.log.0.suffix"));
        expectedFiles.add(new File(this.logDir, "accession0.log.1.suffix"));
        MatcherAssert.assertThat(expectedFiles, Matchers.equalTo(actualFiles));
    }

    @Test
    public void testNoLogDirectory() {
        // A first start has no log directory yet: nothing is copied and nothing is thrown.
        this.logDir.delete();
        // Deleting succeeds because the log directory is still empty here.
        this.logCopier.copyLogs();
    }

    static class TestLogCopierActivator extends AbstractLogCopierActivator {

        @Override
        public String getFileNameSuffix() {
            return ".suffix";
        }

        @Override
        public int getLogCopyCount() {
            // Two means rotations .0 and .1 qualify, matching the four expected copies.
            return 2;
        }
    }

}
