/*
 * Tests ResetServiceImpl.shutdown with Mockito. Setup stubs the configuration scopes and
 * statically mocks UtilActivator, ResetActivator, ConfigurationUtils and both FileUtils classes,
 * so no real files, services or logout are touched. The teardown closes every static mock after
 * each test. testShutdown requests a global delete, then checks that the user scope is wiped and
 * stored, the active user's directory is deleted and the logout helper is called.
 */
package net.java.dalvinix.communicator.impl.reset;

import java.io.File;
import java.util.ArrayList;

import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.FileUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestResetServiceImpl {
    @Mock
    ConfigurationService configurationService;
    @Mock
    ScopedConfigurationService globalConfigurationService;
    @Mock
    ScopedConfigurationService userConfigurationService;

    @Mock
    ResourceManagementService resourceManagementService;

    @Mock
    File homeDirectory;

    private MockedStatic<ResetActivator> resetActivatorMockedStatic;
    private MockedStatic<UtilActivator> utilActivatorMockedStatic;
    private MockedStatic<ConfigurationUtils> configurationUtilsMockedStatic;

    private MockedStatic<FileUtils> customFileUtilsMockedStatic;

    private MockedStatic<org.apache.commons.io.FileUtils> fileUtilsMockedStatic;

    @BeforeEach
    public void setup() {
        Mockito.when(configurationService.global()).thenReturn(globalConfigurationService);
        Mockito.when(configurationService.user()).thenReturn(userConfigurationService);
        // No other users, so the loop in shutdown that deletes other users' directories does
        // nothing.
        Mockito.when(configurationService.listUsers()).thenReturn(new String[0]);

        utilActivatorMockedStatic = Mockito.mockStatic(UtilActivator.class);

        utilActivatorMockedStatic.when(UtilActivator::getResources).thenReturn(resourceManagementService);
        utilActivatorMockedStatic.when(UtilActivator::getConfigurationService).thenReturn(configurationService);

        resetActivatorMockedStatic = Mockito.mockStatic(ResetActivator.class);
        // ResetServiceImpl reads its configuration only through this static getter, so it must
        // return the mock.
        resetActivatorMockedStatic.when(ResetActivator::getConfigurationService).thenReturn(configurationService);

        customFileUtilsMockedStatic = Mockito.mockStatic(FileUtils.class);
        // Both createFile overloads return the same mock, so the home directory from initConfig
        // and the per-user directory in removeFiles are both homeDirectory; anyString does not
        // match null, which is why the home location and name are stubbed with non-null strings.
        customFileUtilsMockedStatic.when(() -> FileUtils.createFile(Mockito.anyString(), Mockito.anyString())).thenReturn(homeDirectory);
        customFileUtilsMockedStatic.when(() -> FileUtils.createFile(Mockito.any(File.class), Mockito.anyString())).thenReturn(homeDirectory);

        // With the Commons IO class mocked, listFiles returns an empty collection by default, so
        // no per-file deletes happen and deleteDirectory calls are only recorded.
        fileUtilsMockedStatic = Mockito.mockStatic(org.apache.commons.io.FileUtils.class);

        configurationUtilsMockedStatic = Mockito.mockStatic(ConfigurationUtils.class);
    }

    @AfterEach
    public void after() {
        // A static mock stays active on its thread until closed, and mocking the same class again
        // while it is open fails.
        utilActivatorMockedStatic.close();
        configurationUtilsMockedStatic.close();
        resetActivatorMockedStatic.close();
        fileUtilsMockedStatic.close();
        customFileUtilsMockedStatic.close();
    }

    @Test
    public void testShutdown() {
        String property = "Property";
        ArrayList<String> properties = new ArrayList<String>();
        properties.add(property);

        // Lenient so strict stubbing does not fail the test if one of these stubs goes unused.
        Mockito.lenient().when(userConfigurationService.getAllPropertyNames()).thenReturn(properties);

        // Read when setDeleteGlobalConfig runs, making "user" the active user.
        Mockito.lenient().when(globalConfigurationService.getString(ResetServiceImpl.PROPERTY_ACTIVE_USER)).thenReturn("user");
        Mockito.lenient().when(globalConfigurationService.getScHomeDirLocation()).thenReturn("HomeLocation");
        Mockito.lenient().when(globalConfigurationService.getScHomeDirName()).thenReturn("HomeName");

        ResetServiceImpl resetService = new ResetServiceImpl();
        resetService.initConfig(configurationService);
        // The global flag alone also triggers the current-user wipe and logout branch.
        resetService.setDeleteGlobalConfig(true);
        resetService.shutdown();

        Mockito.verify(userConfigurationService).storePendingConfigurationNow(true);
        Mockito.verify(userConfigurationService).removeProperty(property);

        // Traced: removeFiles("user") gets createFile(createFile(homeDirectory, "users"), "user"),
        // which is homeDirectory, and deletes it once; the later users-directory delete gets a
        // different File, and removeFiles(null) deletes no directory, so the default once check
        // holds.
        fileUtilsMockedStatic.verify(() -> org.apache.commons.io.FileUtils.deleteDirectory(homeDirectory));
        configurationUtilsMockedStatic.verify(() -> ConfigurationUtils.clearCredentialsAndLogout(false));
    }
}
