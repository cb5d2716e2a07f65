/*
 * Checks that ResetServiceImpl.shutdown, with global-config deletion turned on, clears the user
 * configuration, leaves the meeting client, deletes the home directory and logs out. setup stubs
 * the scoped configuration services and replaces the static methods of the activators and file and
 * configuration helpers, so no real OSGi services or files are touched. after must close every
 * static mock, and the single test then checks each expected call.
 */
package net.java.dalvinix.communicator.impl.reset;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.util.ArrayList;

import net.java.dalvinix.communicator.service.conference.ConferenceService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.FileUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.MockitoJUnitRunner;

/**
 *
 * Tests {@link ResetServiceImpl}.
 *
 */
@RunWith(MockitoJUnitRunner.class)
public class TestResetServiceImpl
{
    @Mock
    ConferenceService conferenceService;

    @Mock
    ConfigurationService configurationService;

    @Mock
    ScopedConfigurationService globalConfigurationService;

    @Mock
    ScopedConfigurationService userConfigurationService;

    @Mock
    ResourceManagementService resourceManagementService;

    /**
     * Both createFile stubs return this mock, so the deleteDirectory check below matches whichever
     * createFile overload shutdown uses to build the home path.
     */
    @Mock
    File homeDirectory;

    /**
     * Each static mock stays registered on the current thread until closed, so a mock left open
     * would make the next test's mockStatic on the same class fail.
     */
    private MockedStatic<ResetActivator> resetActivatorMockedStatic;
    private MockedStatic<UtilActivator> utilActivatorMockedStatic;
    private MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;
    private MockedStatic<FileUtils> customFileUtilsMockedStatic;
    private MockedStatic<org.apache.commons.io.FileUtils> fileUtilsMockedStatic;

    @Before
    public void setup()
    {
        // Under MockitoJUnitRunner's default strict stubs, a stubbing on the @Mock fields that the
        // test never uses is reported as a failure, so these stubs must be reached during
        // shutdown.
        when(configurationService.global())
            .thenReturn(globalConfigurationService);

        when(configurationService.user())
            .thenReturn(userConfigurationService);

        // An empty array means any loop over stored users has nothing to visit.
        when(configurationService.listUsers())
            .thenReturn(new String[0]);

        utilActivatorMockedStatic = mockStatic(UtilActivator.class);
        utilActivatorMockedStatic.when(UtilActivator::getResources)
                .thenReturn(resourceManagementService);
        utilActivatorMockedStatic.when(UtilActivator::getConfigurationService)
                .thenReturn(configurationService);

        resetActivatorMockedStatic = mockStatic(ResetActivator.class);
        resetActivatorMockedStatic.when(ResetActivator::getConfigurationService)
            .thenReturn(configurationService);
        resetActivatorMockedStatic.when(ResetActivator::getConferenceService)
            .thenReturn(conferenceService);

        customFileUtilsMockedStatic = mockStatic(FileUtils.class);
        customFileUtilsMockedStatic.when(() ->FileUtils.createFile(anyString(), anyString()))
            .thenReturn(homeDirectory);
        customFileUtilsMockedStatic.when(() -> FileUtils.createFile(
                any(File.class), anyString())).thenReturn(homeDirectory);

        // Left unstubbed, so deleteDirectory does nothing here and its calls are only recorded for
        // the verification at the end.
        fileUtilsMockedStatic =
            mockStatic(org.apache.commons.io.FileUtils.class);

        // No stubs either, so clearCredentialsAndLogout becomes a no-op whose call can be
        // verified.
        configurationUtilsMockedStatic =
            mockStatic(ConfigurationUtils.class);

    }

    @After
    public void after()
    {
        utilActivatorMockedStatic.close();
        configurationUtilsMockedStatic.close();
        resetActivatorMockedStatic.close();
        fileUtilsMockedStatic.close();
        customFileUtilsMockedStatic.close();
    }

    @Test
    public void testShutdown() {
        String property = "Property";

        ArrayList<String> properties = new ArrayList<>();
        properties.add(property);

        // One known name lets the removeProperty check below use an exact argument.
        when(userConfigurationService.getAllPropertyNames())
            .thenReturn(properties);

        when(globalConfigurationService.getString(
            "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER"))
            .thenReturn("user");

        // The values are arbitrary because the createFile stubs accept any strings and always
        // return homeDirectory.
        when(globalConfigurationService.getScHomeDirLocation())
            .thenReturn("HomeLocation");

        when(globalConfigurationService.getScHomeDirName())
            .thenReturn("HomeName");

        ResetServiceImpl resetService = new ResetServiceImpl();
        resetService.initConfig(configurationService);
        // Turns on the global-config deletion that the deleteDirectory verification expects.
        resetService.setDeleteGlobalConfig(true);

        resetService.shutdown();

        verify(userConfigurationService)
            .storePendingConfigurationNow(true);

        verify(userConfigurationService)
            .removeProperty(property);

        verify(conferenceService)
            .quitMeetingClient(null, true);

        // Passes only if shutdown deletes the same File that createFile returned.
        fileUtilsMockedStatic.verify(() ->
            org.apache.commons.io.FileUtils.deleteDirectory(homeDirectory)
        );

        // Requires the call with false as its exact argument, not merely some call.
        configurationUtilsMockedStatic.verify(() ->
            ConfigurationUtils.clearCredentialsAndLogout(false)
        );

    }
}
