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
import net.java.dalvinix.communicator.plugin.desktoputil.DesktopUtilActivatorExpectations;
import net.java.dalvinix.communicator.util.UtilActivatorExpectations;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

/**
 * Test cases for the Zoom Config panel
 */
@RunWith(JMockit.class)
public class TestZoomConfigPanel
{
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

   private boolean isInvitePanelCreated;
   private boolean isAdvancedSettingsPanelCreated;
   private boolean isFullServiceEnabled;
   private boolean isConfAppInstalled;

   /**
    * Setup the mocks for the tests
    */
   @Before
   public void setUp()
   {
      serviceMap.put(resourceManagementService);
      serviceMap.put(mediaService);
      serviceMap.put(configurationService);

      new ZoomActivatorExpectations(serviceMap);

      new ZoomActivatorExpectations(serviceMap);
      new DesktopUtilActivatorExpectations(serviceMap);
      new UtilActivatorExpectations(serviceMap);
      new SwingUtilitiesExpectations();

      // These mocks read the test's fields on every call. Each test sets the flags and then calls
      // onRefresh, which picks up the new values.
      new MockUp<ConferenceServiceZoomImpl>() {
         @Mock
         boolean isFullServiceEnabled()
         {
            return isFullServiceEnabled;
         }

         @Mock
         boolean isConfAppInstalled()
         {
            return isConfAppInstalled;
         }
      };

      // Replacing the panel factories keeps real sub-panels from being built. The two flags record
      // whether onRefresh asked for the invite and advanced-settings panels.
      new MockUp<ZoomConfigPanel>() {
         @Mock
         private JPanel createInstallPanel()
         {
            return panel;
         }

         @Mock
         private JPanel createInvitePanel()
         {
            isInvitePanelCreated = true;
            return panel;
         }

         @Mock
         private JPanel createAdvancedSettingsPanel()
         {
            isAdvancedSettingsPanelCreated = true;
            return panel;
         }
      };

      new Expectations() {{
         // minTimes = 0 lets tests that never read a label's font pass verification.
         label.getFont();
         result = font;
         minTimes = 0;
      }};

      // All mocks and expectations are recorded first, so any calls made from start or the panel
      // constructor already hit them.
      conferenceService = new ConferenceServiceZoomImpl();
      conferenceService.start(bundleContext);
      configPanelUnderTest = new ZoomConfigPanel(conferenceService);
      // The flags are cleared after construction. The assertions then see only what a later
      // onRefresh creates, not what the constructor built.
      isInvitePanelCreated = false;
      isAdvancedSettingsPanelCreated = false;
   }

   /**
    * Ensure that the Zoom Service enabled value is getting updated
    */
   @Test
   public void testZoomServiceCheck()
   {
      // Full meeting function needs both installed and enabled. All four combinations are checked,
      // with a refresh after each change.
      isConfAppInstalled = true;
      isFullServiceEnabled = true;
      configPanelUnderTest.onRefresh();
      // Plain assert statements only check anything when the JVM runs with assertions enabled.
      assert configPanelUnderTest.canUseFullMeetingFunction();

      isConfAppInstalled = true;
      isFullServiceEnabled = false;
      configPanelUnderTest.onRefresh();
      assert  !configPanelUnderTest.canUseFullMeetingFunction();

      isConfAppInstalled = false;
      isFullServiceEnabled = true;
      configPanelUnderTest.onRefresh();
      assert  !configPanelUnderTest.canUseFullMeetingFunction();

      isConfAppInstalled = false;
      isFullServiceEnabled = false;
      configPanelUnderTest.onRefresh();
      assert !configPanelUnderTest.canUseFullMeetingFunction();
   }

   /**
    * Test The panel sequence for full Zoom Integration.
    *
    * For this test, zoom should be installed and enabled.
    * With these values set, the invite panel and the advanced setting panel
    * should be initialized.
    */
   @Test
   public void testPanelForZoomInstalledAndEnabled()
   {
      isConfAppInstalled = true;
      isFullServiceEnabled = true;

      configPanelUnderTest.onRefresh();

      assert isInvitePanelCreated;
      assert isAdvancedSettingsPanelCreated;
   }

   /**
    * Test The panel sequence for integration without full Zoom Integration.
    *
    * For this test, zoom should be installed not-enabled.
    * With these values set, the invite panel and the advanced setting panel
    * should NOT be initialized.
    */
   @Test
   public void testPanelForZoomInstalledAndNotEnabled()
   {
      isConfAppInstalled = true;
      isFullServiceEnabled = false;

      configPanelUnderTest.onRefresh();

      assert!isInvitePanelCreated;
      assert!isAdvancedSettingsPanelCreated;
   }

   /**
    * Test The panel sequence for when zoom is not installed but enabled
    *
    * For this test, zoom should DNE
    * With this value set, the invite panel and the advanced setting panel
    * should NOT be initialized.
    */
   @Test
   public void testPanelForZoomNotInstalledAndEnabled()
   {
      isConfAppInstalled = false;
      isFullServiceEnabled = true;

      configPanelUnderTest.onRefresh();

      assert  !isInvitePanelCreated;
      assert  !isAdvancedSettingsPanelCreated;
   }

   /**
    * Test The panel sequence for when zoom is not installed or enabled
    *
    * For this test, zoom should DNE
    * With this value set, the invite panel and the advanced setting panel
    * should NOT be initialized.
    */
   @Test
   public void testPanelForZoomNotInstalledAndNotEnabled()
   {
      isConfAppInstalled = false;
      isFullServiceEnabled = false;

      configPanelUnderTest.onRefresh();

      assert !isInvitePanelCreated;
      assert !isAdvancedSettingsPanelCreated;
   }
}
