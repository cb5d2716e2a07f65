/*
 * Tests that ZoomConfigPanel offers the full meeting function, and builds its invite and advanced
 * settings panels, only when the conference app is installed and full service is enabled in the
 * CoS. JMockit replaces both checks on ConferenceServiceZoomImpl with the test fields
 * isConfAppInstalled and isFullServiceEnabledInCoS. It also replaces the panel builders so that
 * they return a mocked JPanel and record which ones ran. Each test sets the two flags, calls
 * onRefresh, then checks canUseFullMeetingFunction or the recorded flags.
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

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

import net.java.dalvinix.communicator.impl.unittest.SwingUtilitiesExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Before;
import org.junit.Test;

public class TestZoomConfigPanel
{
    private ServiceMap serviceMap = new ServiceMap();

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
    JComboBox comboBox;

    private ZoomConfigPanel configPanelUnderTest;

    private boolean isInvitePanelCreated;
    private boolean isAdvancedSettingsPanelCreated;

    private boolean isFullServiceEnabledInCoS;
    private boolean isConfAppInstalled;


    @Before
    public void setUp()
    {
        serviceMap.put(resourceManagementService);
        serviceMap.put(mediaService);
        serviceMap.put(configurationService);
        new ConferenceActivatorExpectations(serviceMap);
        new DesktopUtilActivatorExpectations(serviceMap);
        new UtilActivatorExpectations(serviceMap);
        new SwingUtilitiesExpectations();

        // The mocked checks read the test fields on every call rather than capturing them, so a
        // test can change the flags after the panel is built and the next onRefresh sees the new
        // values.
        new MockUp<ConferenceServiceZoomImpl>()
        {
            @Mock
            boolean isFullServiceEnabledInCoS()
            {
                return isFullServiceEnabledInCoS;
            }

            @Mock
            boolean isConfAppInstalled()
            {
                return isConfAppInstalled;
            }
        };

        // The builders return the shared mocked panel instead of real Swing content. The invite
        // and advanced builders also set a flag so tests can tell whether onRefresh asked for
        // them. The install builder records nothing and is never asserted on.
        new MockUp<ZoomConfigPanel>()
        {
            @Mock
            private JPanel createInstallPanel() {
                return panel;
            }

            @Mock
            private JPanel createInvitePanel() {
                isInvitePanelCreated = true;
                return panel;
            }

            @Mock
            private JPanel createAdvancedSettingsPanel() {
                isAdvancedSettingsPanelCreated = true;
                return panel;
            }
        };

        // minTimes = 0 makes the getFont call optional, so the expectation holds whether or not
        // the panel reads a label font; when it does, it gets the mocked font.
        new Expectations()
        {{
                label.getFont();
                result = font;
                minTimes = 0;
            }};

        // Built only after every mock and expectation above is registered, so the constructor
        // already runs against them.
        configPanelUnderTest = new ZoomConfigPanel(new ConferenceServiceZoomImpl());

        // Cleared after construction so that the assertions only count panels built by the test's
        // own onRefresh call.
        isInvitePanelCreated = false;
        isAdvancedSettingsPanelCreated = false;
    }

    /**
     * Walks all four flag combinations against the same panel, refreshing each time. Only
     * installed=true with enabled=true gives true; for example, installed=true with enabled=false
     * must flip the earlier true result back to false.
     */
    @Test
    public void testZoomServiceCheck()
    {
        isConfAppInstalled = true;
        isFullServiceEnabledInCoS = true;

        configPanelUnderTest.onRefresh();
        assert configPanelUnderTest.canUseFullMeetingFunction();

        isConfAppInstalled = true;
        isFullServiceEnabledInCoS = false;
        configPanelUnderTest.onRefresh();
        assert !configPanelUnderTest.canUseFullMeetingFunction();

        isConfAppInstalled = false;
        isFullServiceEnabledInCoS = true;
        configPanelUnderTest.onRefresh();
        assert !configPanelUnderTest.canUseFullMeetingFunction();

        isConfAppInstalled = false;
        isFullServiceEnabledInCoS = false;
        configPanelUnderTest.onRefresh();
        assert !configPanelUnderTest.canUseFullMeetingFunction();
    }

    /**
     * The only case expected to build both the invite and advanced settings panels.
     */
    @Test
    public void testPanelForZoomInstalledAndEnabled()
    {
        isConfAppInstalled = true;
        isFullServiceEnabledInCoS = true;

        configPanelUnderTest.onRefresh();

        assert isInvitePanelCreated;
        assert isAdvancedSettingsPanelCreated;
    }

    /**
     * Installed but not enabled in the CoS: neither panel may be built.
     */
    @Test
    public void testPanelForZoomInstalledAndNotEnabled()
    {
        isConfAppInstalled = true;
        isFullServiceEnabledInCoS = false;

        configPanelUnderTest.onRefresh();

        assert !isInvitePanelCreated;
        assert !isAdvancedSettingsPanelCreated;
    }

    /**
     * Enabled in the CoS but not installed: again neither panel may be built.
     */
    @Test
    public void testPanelForZoomNotInstalledAndEnabled()
    {
        isConfAppInstalled = false;
        isFullServiceEnabledInCoS = true;

        configPanelUnderTest.onRefresh();

        assert !isInvitePanelCreated;
        assert !isAdvancedSettingsPanelCreated;
    }

    @Test
    public void testPanelForZoomNotInstalledAndNotEnabled()
    {
        isConfAppInstalled = false;
        isFullServiceEnabledInCoS = false;

        configPanelUnderTest.onRefresh();

        assert !isInvitePanelCreated;
        assert !isAdvancedSettingsPanelCreated;
    }
}
