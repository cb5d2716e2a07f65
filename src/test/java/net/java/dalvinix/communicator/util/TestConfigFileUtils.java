/*
 * Tests ConfigFileUtils.isDirty and sanitiseFile against temporary properties files that setUp
 * rebuilds before every test: an absent input path, a clean three-line input, a dirty three-line
 * input, an existing empty output file and an absent output path. Each test makes one call and
 * then checks either the returned flag or the lines read back from the output file. tearDown
 * deletes all five paths afterwards, so no test sees files left over by another.
 */
package net.java.dalvinix.communicator.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import mockit.Mocked;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test of ConfigFileUtils class
 */
public class TestConfigFileUtils
{
    @Mocked Logger mLogger;

    File mMissingInputFile;
    File mInputCleanFile;
    File mDirtyInputFile;
    File mExistingOutputFile;
    File mOutputFile;

    /**
     * These four lines make up the test files: the clean file is line1, line2Clean, line3 and the
     * dirty file is line1, line2Dirty, line3.
     */
    String line1 = "clean.key=value";
    String line2Clean = "2nd=good";
    /**
     * The key of this line is exactly "PASSWORD", which ends with the suffix, so it is the one
     * line that marks a file dirty and gets dropped.
     */
    String line2Dirty = "PASSWORD=bad";
    /**
     * Because the split uses a limit of 2, the key here is "another" and the rest stays in one
     * part, so the line is kept and copied whole.
     */
    String line3 = "another=value=2";

    @Before
    public void setUp() throws IOException
    {
        // File that doesn't exist at all
        mMissingInputFile = File.createTempFile("inputAbsent",
                                                 ".properties");
        // createTempFile reserves a unique name, and deleting the file leaves a path that is known
        // not to exist.
        mMissingInputFile.delete();

        // File that exists but is clean
        mInputCleanFile = File.createTempFile("inputClean",
                                               ".properties");
        mInputCleanFile.delete();

        // FileWriter creates the deleted file again, holding only the three test lines.
        BufferedWriter inputCleanBufferedWriter = new BufferedWriter
            (new FileWriter(mInputCleanFile));
        // No newline follows line3, yet readLine still returns it, and sanitiseFile adds a line
        // separator after each line it copies.
        inputCleanBufferedWriter.write(line1 + "\n" +
                                       line2Clean + "\n" +
                                       line3);
        inputCleanBufferedWriter.close();

        // File that exists and is dirty
        mDirtyInputFile = File.createTempFile("inputDirty",
                                               ".properties");
        mDirtyInputFile.delete();

        BufferedWriter inputDirtyBufferedWriter = new BufferedWriter
            (new FileWriter(mDirtyInputFile));
        inputDirtyBufferedWriter.write(line1 + "\n" +
                                       line2Dirty + "\n" +
                                       line3);
        inputDirtyBufferedWriter.close();

        // File we can write to
        mExistingOutputFile = File.createTempFile("outputExisting",
                                                  ".properties");
        // File that doesn't exist yet
        mOutputFile = File.createTempFile("outputAbsent",
                                          ".properties");
        // Left absent so tests can check whether sanitiseFile creates it.
        mOutputFile.delete();
    }

    @After
    public void tearDown()
    {
        mMissingInputFile.delete();
        mInputCleanFile.delete();
        mDirtyInputFile.delete();
        mExistingOutputFile.delete();
        mOutputFile.delete();
    }

    @Test
    public void testIsDirtyNull()
    {
        // A null input takes the else branch, which logs an error and returns the initial false.
        boolean isDirty = ConfigFileUtils.isDirty(null);

        Assert.assertFalse("null file must be considered clean", isDirty);
    }

    @Test
    public void testIsDirtyDoesntExist() throws IOException
    {
        boolean isDirty = ConfigFileUtils.isDirty(mMissingInputFile);

        Assert.assertFalse("missing file must be considered clean", isDirty);
    }

    @Test
    public void testIsDirtyExistsAndClean() throws IOException
    {
        boolean isDirty = ConfigFileUtils.isDirty(mInputCleanFile);

        Assert.assertFalse("input file was clean", isDirty);
    }

    @Test
    public void testIsDirtyExistsAndDirty() throws IOException
    {
        // The check stops reading at the second line, as soon as it finds the PASSWORD key.
        boolean isDirty = ConfigFileUtils.isDirty(mDirtyInputFile);

        Assert.assertTrue("input file was dirty", isDirty);
    }

    @Test
    public void testSanitiseFileInputNull() throws IOException
    {
        // Should not write any output when the input file is null
        ConfigFileUtils.sanitiseFile(null, mOutputFile);
        // With no input file, no writer is opened, so the output path must still not exist.
        Assert.assertFalse("Shouldn't write output if no input",
                           mOutputFile.exists());
    }

    @Test
    public void testSanitiseFileInputMissing() throws IOException
    {
        // Should not write any output when the input file is missing
        ConfigFileUtils.sanitiseFile(mMissingInputFile, mOutputFile);
        Assert.assertFalse("Shouldn't write output if no input",
                           mOutputFile.exists());
    }

    @Test
    public void testSanitiseFileInputCleanOutputExists() throws IOException
    {
        // Should read in file that exists and is clean and overwrite the
        // existing output with an identical version
        ConfigFileUtils.sanitiseFile(mInputCleanFile, mExistingOutputFile);
        // setUp left this file in place, so sanitiseFile deletes it and writes it again before it
        // is read here.
        BufferedReader reader = new BufferedReader(
            new FileReader(mExistingOutputFile));

        Assert.assertEquals("line should be unchanged",
                            line1, reader.readLine());
        Assert.assertEquals("line should be unchanged",
                            line2Clean, reader.readLine());
        Assert.assertEquals("line should be unchanged",
                            line3, reader.readLine());
        // A null from readLine means end of file, which proves that no extra line was written.
        Assert.assertEquals("output should contain exactly 3 lines", null,
                            reader.readLine());
        reader.close();
    }

    @Test
    public void testSanitiseFileInputCleanOutputDoesntExist() throws IOException
    {
        // Should read in file that exists and is clean and write an identical
        // version to output
        ConfigFileUtils.sanitiseFile(mInputCleanFile, mOutputFile);
        BufferedReader reader = new BufferedReader(
            new FileReader(mOutputFile));

        Assert.assertEquals("line should be unchanged",
                            line1, reader.readLine());
        Assert.assertEquals("line should be unchanged",
                            line2Clean, reader.readLine());
        Assert.assertEquals("line should be unchanged",
                            line3, reader.readLine());
        Assert.assertEquals("output should contain exactly 3 lines", null,
                            reader.readLine());
        reader.close();
    }

    @Test
    public void testSanitiseFileInputDirty() throws IOException
    {
        // Should read in file that exists but is dirty and write a 2 line
        // version to output
        ConfigFileUtils.sanitiseFile(mDirtyInputFile, mOutputFile);
        BufferedReader reader = new BufferedReader(
            new FileReader(mOutputFile));

        Assert.assertEquals("line should be unchanged",
                            line1, reader.readLine());
        // With line2Dirty dropped, line3 moves up to become the second line of the output.
        Assert.assertEquals("new 3rd line should match original 2nd line",
                            line3, reader.readLine());
        Assert.assertEquals("output should contain exactly 2 lines", null,
                            reader.readLine());
        reader.close();
    }
}
