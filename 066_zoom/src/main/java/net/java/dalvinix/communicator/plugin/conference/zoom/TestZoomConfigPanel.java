/*
 * Checks how ZoomConfigPanel reacts to two conditions: whether the conference app is installed and
 * whether the full service is enabled. It fakes those two checks on ConferenceServiceZoomImpl and
 * replaces the panel's private builders with stubs. setUp fills a ServiceMap with mocked services
 * and passes it to the activator expectation helpers, then builds a real service and the panel
 * under test. Each test sets the two state fields, calls onRefresh, and asserts on
 * canUseFullMeetingFunction or on the flags the fake builders raised.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.unittest.SwingUtilitiesExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.plugin.conference.impls.ConferenceActivatorExpectations;
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivatorExpectations;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

@RunWith(value=JMockit.class)
public class TestZoomConfigPanel
{
    /**
     * Holds the mocked resource, media and configuration services; it is filled before being
     * passed to every expectation helper in setUp.
     */
    private final ServiceMap serviceMap = new ServiceMap();

    @Mocked
    BundleContext bundleContext;
    @Mocked
    ConfigurationService configurationService;
    @Mocked
    ResourceManagementService resourceManagementService;
    @Mocked
    MediaService mediaService;
    @Mocked
    ZoomAssistantHelper zoomAssistantHelper;
    int color;
    @Mocked
    JPanel panel;
    @Mocked
    JButton button;
    @Mocked
    JCheckBox checkBox;
    @Mocked
    JLabel label;
    @Mocked
    JSeparator separator;
    @Mocked
    Font font;
    @Mocked
    JComboBox<?> comboBox;

    private ZoomConfigPanel configPanelUnderTest;
    private ConferenceServiceZoomImpl conferenceService;

    // Record
    private boolean isInvitePanelCreated;
    /**
     * Set to true only by the fake builders below, and reset to false at the end of setUp.
     */
    private boolean isAdvancedSettingsPanelCreated;

    // For Mock
    private boolean isFullServiceEnabled;
    /**
     * Read by the faked ConferenceServiceZoomImpl methods each time they are called, so a test can
     * change them between onRefresh calls.
     */
    private boolean isConfAppInstalled;

    @Before
    public void setUp()
    {
        serviceMap.put(resourceManagementService);
        serviceMap.put(mediaService);
        serviceMap.put(configurationService);

        new ZoomActivatorExpectations(serviceMap);
        new ConferenceActivatorExpectations(serviceMap);
        new DesktopUtilActivatorExpectations(serviceMap);
        new UtilActivatorExpectations(serviceMap);
        new SwingUtilitiesExpectations();

        // The fakes return the test's fields at call time rather than fixed values, which lets
        // testZoomServiceCheck walk all four combinations on one panel instance.
        new MockUp<ConferenceServiceZoomImpl>()
        {
            @SuppressWarnings("unused")
            @Mock
            boolean isFullServiceEnabled()
            {
                return isFullServiceEnabled;
            }
            @SuppressWarnings("unused")
            @Mock
            boolean isConfAppInstalled()
            {
                return isConfAppInstalled;
            }
        };

        // The three private builders are replaced so no real Swing content is built; each returns
        // the same mocked panel, and only the invite and advanced builders record that they ran.
        new MockUp<ZoomConfigPanel>()
        {
            @SuppressWarnings("unused")
            @Mock
            private JPanel createInstallPanel()
            {
                return panel;
            }

            @SuppressWarnings("unused")
            @Mock
            private JPanel createInvitePanel()
            {
                isInvitePanelCreated = true;
                return panel;
            }

            @SuppressWarnings("unused")
            @Mock
            private JPanel createAdvancedSettingsPanel()
            {
                isAdvancedSettingsPanelCreated = true;
                return panel;
            }
        };

        new Expectations()
        {{
             //noinspection unused
            label.getFont();
            result = font;
            // minTimes 0 lets the panel call getFont any number of times, including never, without
            // failing the test.
            minTimes = 0;
        }};

        // A real service object is used, but its two state checks are already faked by the MockUp
        // above, and it is started with the mocked bundle context before the panel receives it.
        conferenceService = new ConferenceServiceZoomImpl();
        conferenceService.start(bundleContext);

        configPanelUnderTest = new ZoomConfigPanel(conferenceService);

        // Reset after the panel is constructed, so a builder run during construction is not
        // counted and the flags show only the test's own onRefresh call.
        isInvitePanelCreated = false;
        isAdvancedSettingsPanelCreated = false;
    }

    @Test
    public void testZoomServiceCheck()
    {
        // Walks the full truth table: only installed and enabled together give full meeting
        // function, so installed but disabled gives false, as does enabled but not installed.
        isConfAppInstalled = true;
        isFullServiceEnabled = true;
        configPanelUnderTest.onRefresh();
        assert(configPanelUnderTest.canUseFullMeetingFunction());

        isConfAppInstalled = true;
        isFullServiceEnabled = false;
        configPanelUnderTest.onRefresh();
        assert(!configPanelUnderTest.canUseFullMeetingFunction());

        isConfAppInstalled = false;
        isFullServiceEnabled = true;
        configPanelUnderTest.onRefresh();
        assert(!configPanelUnderTest.canUseFullMeetingFunction());

        isConfAppInstalled = false;
        isFullServiceEnabled = false;
        configPanelUnderTest.onRefresh();
        assert(!configPanelUnderTest.canUseFullMeetingFunction());
    }

    @Test
    public void testPanelForZoomInstalledAndEnabled()
    {
        isConfAppInstalled = true;
        isFullServiceEnabled = true;
        configPanelUnderTest.onRefresh();

        // Both optional panels are built when the app is installed and the service enabled; the
        // install panel builder is not tracked by any flag.
        assert(isInvitePanelCreated);
        assert(isAdvancedSettingsPanelCreated);
    }
    @Test
    public void testPanelForZoomInstalledAndNotEnabled()
    {
        isConfAppInstalled = true;
        isFullServiceEnabled = false;
        configPanelUnderTest.onRefresh();

        // Installed alone is not enough: with the service disabled, neither optional builder may
        // run.
        assert(!isInvitePanelCreated);
        assert(!isAdvancedSettingsPanelCreated);
    }
    @Test
    public void testPanelForZoomNotInstalledAndEnabled()
    {
        isConfAppInstalled = false;
        isFullServiceEnabled = true;
        configPanelUnderTest.onRefresh();

        // Enabled alone is not enough either: without the app installed, neither optional builder
        // may run.
        assert(!isInvitePanelCreated);
        assert(!isAdvancedSettingsPanelCreated);
    }
    @Test
    public void testPanelForZoomNotInstalledAndNotEnabled()
    {
        isConfAppInstalled = false;
        isFullServiceEnabled = false;
        configPanelUnderTest.onRefresh();

        assert(!isInvitePanelCreated);
        assert(!isAdvancedSettingsPanelCreated);
    }
}
