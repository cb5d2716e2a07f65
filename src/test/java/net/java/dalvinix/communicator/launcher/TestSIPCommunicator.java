/*
 * Tests that SIPCommunicator moves a recordings tree from a folder named after the old application
 * name to one named after the new name, both under a temporary user home. Each test first calls
 * setUpDirectories, which builds the old tree, sets the two app-name system properties, hands the
 * old name to SIPCommunicator and points user.home at the temporary folder. Only then does the
 * test call setRecordingsDir. The static fields carry the paths from setup to the assertions.
 */
package net.java.dalvinix.communicator.launcher;

import java.io.File;
import java.io.IOException;

import mockit.Mock;
import mockit.MockUp;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestSIPCommunicator {
    private static final String USER_HOME = "USER";
    private static final String NEW_APP_NAME = "NEW_APP_NAME";
    private static final String RECORDED_MEETINGS = "Recorded Meetings";
    private static final String RECORDED_CALLS= "Recorded Calls";
    /**
     * Not final because each setUpDirectories call overwrites it with that test's old name.
     */
    private static String oldAppName = "OLD_APP_NAME";
    private static String[] recordedMeetingList = {"meeting1", "meeting2", "meeting3", "meeting4"};
    private static String[] recordedCallList = {"call1.wav", "call2.wav", "call3.wav", "call4.wav"};
    /**
     * Reassigned by every setup call, so they describe the tree of the test currently running.
     */
    private static File userHome;
    private static File oldRecordingsDir;
    private static File newRecordingsDir;

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    public void setUpDirectories(String oldName) throws IOException {
        oldAppName = oldName;

        // user.home is set only at the end of this method, after the paths are derived from the
        // temporary folder, so code reading that property sees this folder as the home directory.
        userHome = temporaryFolder.newFolder(USER_HOME);
        oldRecordingsDir = new File(userHome, oldAppName);
        newRecordingsDir = new File(userHome, NEW_APP_NAME);

        userHome.mkdir();
        // Only the old directory is created; the new one is left absent so tests can check whether
        // it appears.
        oldRecordingsDir.mkdir();

        addContentsToRecordingsDir();

        System.setProperty("net.java.dalvinix.communicator.SC_OLD_APP_NAME", oldAppName);
        System.setProperty("net.java.dalvinix.communicator.SC_HOME_DIR_NAME", NEW_APP_NAME);
        SIPCommunicator.setOldAppName(oldAppName);

        System.setProperty("user.home", userHome.getAbsolutePath());
    }

    /**
     * Four meeting folders of three files each plus four call files give a fixed set that the
     * migration test checks entry by entry at the new location.
     */
    private static void addContentsToRecordingsDir() throws IOException {
        File meetingsDir = new File(oldRecordingsDir, RECORDED_MEETINGS);
        File callsDir = new File(oldRecordingsDir, RECORDED_CALLS);

        meetingsDir.mkdir();
        callsDir.mkdir();

        for (String meeting : recordedMeetingList) {
            File meetingDir = new File(meetingsDir, meeting);
            meetingDir.mkdir();

            new File(meetingDir, "video.mp4").createNewFile();
            new File(meetingDir, "audio.m4a").createNewFile();
            new File(meetingDir, "playback.m3u").createNewFile();
        }

        for (String call : recordedCallList) {
            new File(callsDir, call).createNewFile();
        }
    }

    @Test
    public void testRecordingsDirMigration() throws IOException {
        setUpDirectories("OLD_APP_NAME");
        SIPCommunicator.setRecordingsDir();

        // The migration must move rather than copy, so the old directory has to be gone.
        assert !oldRecordingsDir.exists();
        assert newRecordingsDir.exists();

        File newMeetingsDir = new File(newRecordingsDir, RECORDED_MEETINGS);
        File newCallsDir = new File(newRecordingsDir, RECORDED_CALLS);

        assert newMeetingsDir.exists();
        assert newCallsDir.exists();

        for (String meeting : recordedMeetingList) {
            File meetingDir = new File(newMeetingsDir, meeting);
            assert meetingDir.exists();

            assert new File(meetingDir, "video.mp4").exists();
            assert new File(meetingDir, "audio.m4a").exists();
            assert new File(meetingDir, "playback.m3u").exists();
        }

        for (String call : recordedCallList) {
            assert new File(newCallsDir, call).exists();
        }
    }

    /**
     * Tests that a migration from {@code oldRecordingsDir} to {@code newRecordingsDir} doesn't occur if the old app
     * name is empty.
     */
    @Test
    public void testNoMigrationWithoutOldName() throws IOException {
        setUpDirectories("");
        SIPCommunicator.setRecordingsDir();
        // Setup never creates the new directory, so its absence means nothing was migrated into
        // it.
        assert !newRecordingsDir.exists();
    }

    /**
     * Tests that a migration from {@code oldRecordingsDir} to {@code newRecordingsDir} doesn't occur if the old dir
     * has the same name as the new dir.
     */
    @Test
    public void testNoMigrationWithSameName() throws IOException {
        // The old and new directories are the same path here and already exist, so checking
        // existence cannot tell whether a migration ran; the fake below counts the copy calls
        // instead.
        final int[] copies = {0};
        // The JMockit fake replaces copyAndDeleteDirectory for this test, so each call bumps the
        // counter instead of touching files.
        new MockUp<SIPCommunicator>() {
            @Mock
            void copyAndDeleteDirectory(String dirName, File oldDir, File newDir) {
                copies[0]++;
            }
        };

        // Using the new name as the old one makes both paths identical.
        setUpDirectories(NEW_APP_NAME);
        SIPCommunicator.setRecordingsDir();

        // Verify if copyAndDeleteDirectory() wasn't called in setRecordingsDir().
        assert copies[0] == 0;
    }

    @After
    public void wipeFolders() {
        // Removes the temporary user home and everything migrated into it.
        temporaryFolder.delete();
    }
}
