package net.java.dalvinix.communicator.plugin.errorreport;

import java.awt.event.ActionEvent;
import java.io.IOException;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.gui.Container;
import net.java.dalvinix.communicator.service.update.UpdateService;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for Error Report menu item component.
 */
public class TestErrorReportMenuItemComponent
{
    ErrorReportMenuItemComponent menuItem;
    ServiceMap serviceMap = new ServiceMap();
    @Mocked
    Container container;
    @Mocked
    ActionEvent actionEvent;
    /**
     * ConfigurationUtils is mocked so its static methods can be recorded per test.
     */
    @Mocked
    ConfigurationUtils configUtils;
    @Mocked
    UpdateService updateService;
    @Mocked
    ResourceManagementService resources;
    @Mocked
    ErrorReportOfferUpdateFrame updateFrame;
    /**
     * ReportReason is mocked. The tests only compare the USER
     * constant passed to openErrorReportFrame.
     */
    @Mocked
    ReportReason reportReason;
    @Mocked
    DiagnosticsService diagsService;

    @Before
    public void setup()
    {
        // The map must be filled before the activator expectations receive it.
        initDependencies();

        //Make the activator hand out the mock services from the serviceMap.
        new ErrorReportActivatorExpectations(serviceMap);

        new Expectations()
        {{
            ErrorReportActivator.getResources();
            result = resources;
            // minTimes = 0 because the menu item may never ask for resources.
            minTimes = 0;
        }};

        // Built after the expectations so that anything the constructor fetches from the activator
        // is already mocked.
        menuItem = new ErrorReportMenuItemComponent(container);
    }

    /**
     * Init fake services dependencies
     * for the unit tests.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(updateService);
        serviceMap.put(diagsService);
        serviceMap.put(resources);
    }

    /*
    * This test is based on the fact that currently, an error report cannot be made when
    * a newer version is available than the currently running.
     */
    @Test
    public void testUpdateAvailable() throws IOException
    {
        // Update checking is on and a newer version exists: the update offer must appear instead
        // of the report frame.
        new Expectations()
        {{
            ConfigurationUtils.isUpdateCheckingDisabled();
            result = false;
            updateService.isLatestVersion();
            result = false;
        }};

        menuItem.actionPerformed(actionEvent);

        //An update suggestion was displayed.
        new Verifications()
        {{
            updateService.isLatestVersion();
            // Verifies that the update frame's constructor ran exactly once.
            new ErrorReportOfferUpdateFrame();
            times = 1;
            diagsService.openErrorReportFrame(ReportReason.USER);
            times = 0;
        }};
    }

    /*
   * No update was available so clicking the error report menu item opens the error report frame.
    */
    @Test
    public void testNoUpdateAvailable() throws IOException
    {
        new Expectations()
        {{
            ConfigurationUtils.isUpdateCheckingDisabled();
            result = false;
            updateService.isLatestVersion();
            result = true;
        }};

        menuItem.actionPerformed(actionEvent);

        //No update was available so start the error report creation.
        new Verifications()
        {{
            updateService.isLatestVersion();
            new ErrorReportOfferUpdateFrame();
            times = 0;
            diagsService.openErrorReportFrame(ReportReason.USER);
        }};
    }

    /**
     * Update checking is disabled so generate the error report.
     */
    @Test
    public void testCheckingForUpdateDisabled() throws IOException
    {
        // isLatestVersion is not recorded here. The verifications below require it never to be
        // called.
        new Expectations()
        {{
            ConfigurationUtils.isUpdateCheckingDisabled();
            result = true;
        }};

        menuItem.actionPerformed(actionEvent);

        //The update service should not be consulted since updates are disabled
        //Also, no update frame is displayed
        //Since updates are disabled, start the error report creation.
        new Verifications()
        {{
            updateService.isLatestVersion();
            times = 0;
            new ErrorReportOfferUpdateFrame();
            times = 0;
            diagsService.openErrorReportFrame(ReportReason.USER);
        }};

    }
}
