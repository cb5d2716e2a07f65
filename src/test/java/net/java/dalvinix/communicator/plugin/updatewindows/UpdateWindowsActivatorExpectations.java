package net.java.dalvinix.communicator.plugin.updatewindows;

import mockit.Expectations;

import net.java.dalvinix.communicator.service.browserlauncher.BrowserLauncherService;
import net.java.dalvinix.communicator.service.credentialsstorage.CredentialsStorageService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.version.VersionService;

/**
 * JMockit expectations for {@link UpdateWindowsActivator}.
 */
public class UpdateWindowsActivatorExpectations {
    ConfigurationService configService;
    UpdateService updateService;
    CredentialsStorageService credentials;
    VersionService version;
    BrowserLauncherService browserLauncher;
    ThreadingService threading;
    WISPAService wispaService;

    /**
     * Sets UpdateWindowsActivator OSGi service expectations with service
     * instances from the specified {@code serviceMap}.
     *
     * @param serviceMap the service instances to be returned by the static
     * service getters of UpdateWindowsActivator
     */
    public UpdateWindowsActivatorExpectations(ServiceMap serviceMap) {

        // Each cast fails with ClassCastException if the map holds a different type under that
        // name.
        configService
            = (ConfigurationService)
                serviceMap.get("ConfigurationService");
        updateService
            = (UpdateService)
                serviceMap.get("UpdateService");
        credentials
            = (CredentialsStorageService)
                serviceMap.get("CredentialsStorageService");
        version
            = (VersionService)
                serviceMap.get("VersionService");
        browserLauncher
            = (BrowserLauncherService)
                serviceMap.get("BrowserLauncherService");
        threading
            = (ThreadingService)
                serviceMap.get("ThreadingService");
        wispaService
            = (WISPAService)
                serviceMap.get("WISPAService");

        // The test mocks UpdateWindowsActivator (@Mocked), so the static getters below return
        // the recorded services instead of looking up real OSGi ones. JMockit records only in an
        // anonymous Expectations block.
        new Expectations()
        {{
            // Each result and minTimes assignment applies to the static call recorded just before it,
            // so every getter must stay directly above its own result line.
            UpdateWindowsActivator.getConfiguration();
            // With minTimes = 0, a test that never calls this getter still passes; without it, JMockit
            // would demand at least one call.
            result = configService; minTimes = 0;
            UpdateWindowsActivator.getUpdateService();
            result = updateService; minTimes = 0;
            UpdateWindowsActivator.getCredsService();
            result = credentials; minTimes = 0;
            UpdateWindowsActivator.getVersionService();
            result = version; minTimes = 0;
            UpdateWindowsActivator.getBrowserLauncher();
            result = browserLauncher; minTimes = 0;
            UpdateWindowsActivator.getThreadingService();
            result = threading; minTimes = 0;
            UpdateWindowsActivator.getWISPAService();
            result = wispaService; minTimes = 0;
        }};
    }
}
