package net.java.dalvinix.communicator.plugin.eula;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextArea;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommCheckBox;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommTabbedPane;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Builds EULAFrame with Swing components, services and theme utilities all mocked, then counts
 * which widgets each mode creates.
 */
@RunWith(JMockit.class)
public class TestEULAFrame
{
    /**
     * ConfigurationService mocked.
     */
    @Mocked
    ConfigurationService mConfigService;

    /**
     * Mock the user config.
     */
    @Mocked
    ScopedConfigurationService mUserConfig;

    /**
     * Mock the global config.
     */
    @Mocked
    ScopedConfigurationService mGlobalConfig;

    /**
     * Mock ResourceManagementService instance.
     */
    @Mocked
    ResourceManagementService mResourceService;

    /**
     * Mock ServiceUtils to skip creation of dependent services and avoid
     * bundle context check.
     */
    @Mocked
    ServiceUtils mServiceUtils;

    /**
     * Mock UtilActivator to prevent uninitialized UtilActivator exception for
     * UtilActivator.getResources()
     */
    @Mocked
    UtilActivator mUtilActivator;

    /**
     * Mock of the SIPCommDialog instance.
     */
    @Mocked
    SIPCommDialog mSipCommDialog;

    /**
     * Mock static configuration utils to skip themes load.
     */
    @Mocked(stubOutClassInitialization = true)
    ConfigurationUtils mConfigurationUtils;

    /**
     * Mock of the SIPCommTabbed instance.
     */
    @Mocked
    SIPCommTabbedPane mSipCommTabbedPane;

    /**
     * Mock button to verify button initializations.
     */
    @Mocked
    SIPCommBasicTextButton mSipCommBasicTextButton;

    /**
     * Mock accept checkbox so that the focus request is not triggered in the
     * dialog.
     */
    @Mocked
    SIPCommCheckBox mSipCommCheckBox;

    /**
     * Mock content pane of a dialog.
     */
    @Mocked
    Container mContentPane;

    /**
     * Mock JDialog instance.
     */
    @Mocked
    JDialog mDialog;

    /**
     * Mock text area creation to verify agreement file load and skip.
     */
    @Mocked
    JTextArea mTextArea;

    /**
     * Mock the JComponent passed through addition to a container in the window.
     */
    @Mocked
    JComponent mComponent;

    /**
     * Mock static JButton initialization to skip it (to avoid empty text button
     * exception).
     */
    @Mocked(stubOutClassInitialization = true)
    JButton mButton;

    /**
     * Common EULA windows setups.
     */
    @Before
    public void setup()
    {
        // All stubs here use minTimes = 0, so a test that skips a call does not fail on it.
        new Expectations()
        {
            {
                //our config manager is returned as global configuration manager
                mConfigService.global();
                result = mGlobalConfig;
                minTimes = 0;

                //our config manager is returned as user configuration manager
                mConfigService.user();
                result = mUserConfig;
                minTimes = 0;

                //use native theme for skipping ConfigurationUtils init
                ConfigurationUtils.useNativeTheme();
                result = true;
                minTimes = 0;

                //use our mocked resource service
                UtilActivator.getResources();
                result = mResourceService;
                minTimes = 0;

                //use our mocked config service
                UtilActivator.getConfigurationService();
                result = mConfigService;
                minTimes = 0;

                //dialog is verified - set content pane to verify its
                //localization and components
                mSipCommDialog.getContentPane();
                result = mContentPane;
                minTimes = 0;

                //skip any content pane operations
                mContentPane.removeAll();
                minTimes = 0;
                // The content pane accepts layout and child changes without doing anything, so the
                // frame can be assembled without a real window.
                mContentPane.setLayout((LayoutManager) any);
                minTimes = 0;
                mContentPane.add((Component)any);
                result = mComponent;
                minTimes = 0;
            }
        };

        // This MockUp applies to every EULAFrame built in these tests. It replaces the tabbed
        // content and keeps the window from ever becoming visible.
        new MockUp<EULAFrame>()
        {
            /**
             * Skip SIPCommTabbedPane instance loading in the EULAFrame
             * instance. The component is not verified nevertheless it avoids
             * the exception caused by creation of the JButton on text
             * components.
             * @return returns empty tabbed pane component
             */
            @Mock
            JComponent createTabbedComponent()
            {
                return new SIPCommTabbedPane();
            }

            /**
             * Prevent real GUI window showing.
             * @param isVisible whether the window is visible.
             */
            @SuppressWarnings("unused")
            @Mock
            public void setVisible(boolean isVisible)
            {}

        };
    }

    /**
     * Test updated EULA window environment.
     */
    @Test
    public void testEulaAcceptanceTestUIElements() {

        // Acceptance mode must create one text area, one agreement check box and two buttons
        // (agree and decline).
        EULAFrame window = new EULAFrame(false, true);

        //expected:
        //1 text field is set to agreement text
        //1 agreement check box is set
        //2 buttons (agree and decline) are set
        new Verifications()
        {
            {
                new JTextArea(); times = 1;

                // agreement check box is set once
                new SIPCommCheckBox(anyString); times = 1;

                // agree and decline button are set
                new SIPCommBasicTextButton(anyString); times = 2;
            }
        };

        // No button has been pressed, so an acceptance frame still reports that the client should
        // shut down.
        Assert.assertTrue(window.shouldShutdownClient());
    }

    /**
     * Test EULA window environment for viewing current data.
     */
    @Test
    public void testEulaViewTestUIElements() {

        // View mode shows no agreement text area and no check box, only a single OK button.
        EULAFrame window = new EULAFrame(false, false);

        //expected:
        //0 text field is set to agreement text
        //1 ok button is set
        new Verifications()
        {
            {
                new JTextArea(); times = 0;

                // agreement check box is not set in this case
                new SIPCommCheckBox(anyString); times = 0;

                // ok button is set
                new SIPCommBasicTextButton(anyString); times = 1;
            }
        };

        // A view-only frame reports no shutdown, even though no button was pressed.
        Assert.assertFalse(window.shouldShutdownClient());
    }

    /**
     * Test the static operation for EULA window spawn.
     */
    @Test
    public void testEulaViewInvoke(@Mocked final SIPCommDialog sipCommDialog)
    {
        // The static helper must build the same view-mode layout as new EULAFrame(false, false).
        EULAFrame.showEULAViewWindow();

        //expected:
        //0 text field is set to agreement text
        //1 ok button is set
        new Verifications()
        {
            {
                new JTextArea(); times = 0;

                // agreement check box is not set in this case
                new SIPCommCheckBox(anyString); times = 0;

                // ok button is set
                new SIPCommBasicTextButton(anyString); times = 1;
            }
        };
    }
}
