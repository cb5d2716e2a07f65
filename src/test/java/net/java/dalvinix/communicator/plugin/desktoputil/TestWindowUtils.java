/*
 * Points the configuration home at a temporary directory through system properties and saves a
 * mock window's bounds through one configuration instance. It then builds a second instance, which
 * reads the stored file, and checks the stored values and that loading them into a new mock window
 * sets its size. The activator's static getConfigurationService is mocked so that WindowUtils uses
 * whichever instance the test chooses.
 */
package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import static org.junit.Assert.*;

/**
 * Checks that a window's size and place are stored under its class name and
 * given back to the next window of that class, after the configuration has
 * been read again from its file (as at a restart).
 */
public class TestWindowUtils
{
    private File mHome;

    @Before
    public void setUp() throws Exception
    {
        mHome = Files.createTempDirectory("desktoputil").toFile();
        // Set before any ConfigurationServiceImpl is built, so each instance the test builds keeps
        // its file under the temporary directory.
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION, mHome.getPath());
        System.setProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME, "cfg");
    }

    @After
    public void tearDown() throws Exception
    {
        // Cleared so that later tests get the default configuration location.
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_LOCATION);
        System.clearProperty(ConfigurationService.PNAME_SC_HOME_DIR_NAME);
        FileUtils.deleteDirectory(mHome);
    }

    @Test
    public void testSizeKeptAcrossRestart()
    {
        Window closing = Mockito.mock(Window.class);
        // Rectangle(x 123, y 77, width 400, height 300); the test later reads back width 400 and y
        // 77 as strings.
        Mockito.when(closing.getBounds()).thenReturn(new Rectangle(123, 77, 400, 300));
        // The stored keys are prefixed with the window's runtime class name, and the second mock
        // is expected to be looked up under the same prefix.
        String className = closing.getClass().getName();

        try (MockedStatic<DesktopUtilActivator> activator
                 = Mockito.mockStatic(DesktopUtilActivator.class))
        {
            ConfigurationService before = new ConfigurationServiceImpl();
            activator.when(DesktopUtilActivator::getConfigurationService).thenReturn(before);
            WindowUtils.saveSizeAndLocation(closing);

            // A fresh instance built after the save reads the values back, so finding them here
            // shows they reached the file and not just the first instance.
            ConfigurationService after = new ConfigurationServiceImpl();
            assertEquals("400", after.global().getString(className + ".width"));
            assertEquals("77", after.global().getString(className + ".y"));

            activator.when(DesktopUtilActivator::getConfigurationService).thenReturn(after);
            Window opening = Mockito.mock(Window.class);
            assertTrue(WindowUtils.loadSizeAndLocation(opening));
            // Only the size is verified on the reopened window, not its position.
            Mockito.verify(opening).setSize(400, 300);
        }
    }
}
