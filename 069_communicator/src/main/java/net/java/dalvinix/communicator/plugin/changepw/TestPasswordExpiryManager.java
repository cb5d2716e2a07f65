/*
 * Drives PasswordExpiryManager through its class-of-service callback and checks what it publishes.
 * Setup replaces the static ChangePasswordActivator lookups with mocks, so the manager built and
 * started in each test reads configuration and services only from this class. Each test feeds a
 * mocked CPCos through onCosReceived, then verifies whether the WISPA service is notified with
 * CORE and DATA and what getDaysUntilExpiry reports. The cases cover short and long password ages,
 * a password that never expires, an expired password that opens the change dialog, and single
 * sign-on, which suppresses the notification.
 */
package net.java.dalvinix.communicator.plugin.changepw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Answers.RETURNS_MOCKS;
import static org.mockito.Mockito.*;

import java.util.Date;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestPasswordExpiryManager
{

    @Mock
    CPCos mClassOfService;
    @Mock
    ClassOfServiceService mClassOfServiceService;
    @Mock
    ConfigurationService mConfigurationService;
    @Mock
    ScopedConfigurationService mGlobalService;
    @Mock
    ScopedConfigurationService mUserService;
    @Mock
    WISPAService mWispaService;
    @Mock
    ChangePasswordDialog mChangePasswordDialog;
    /**
     * Opened in setup and closed after each test; once prepareCosRefresh runs, it also supplies
     * the WISPA service lookup.
     */
    MockedStatic<ChangePasswordActivator> changePasswordActivatorMockedStatic;
    PasswordExpiryManager passwordExpiryManager;

    @BeforeEach
    public void methodToRunBeforeEachTest() throws Exception
    {
        changePasswordActivatorMockedStatic = mockStatic(ChangePasswordActivator.class);
        changePasswordActivatorMockedStatic.when(ChangePasswordActivator::getConfig)
            .thenReturn(mConfigurationService);
        changePasswordActivatorMockedStatic.when(ChangePasswordActivator::getClassOfServiceService)
            .thenReturn(mClassOfServiceService);
        // Stubbed strictly, so every test must reach the global configuration scope; the user
        // scope below is lenient because not every test reads it.
        when(mConfigurationService.global()).thenReturn(mGlobalService);
        lenient().when(mConfigurationService.user()).thenReturn(mUserService);
        passwordExpiryManager = new PasswordExpiryManager();
        // The stubs are registered before construction and start, so any lookup made during start
        // already gets the mocks.
        passwordExpiryManager.start();
    }

    @AfterEach
    public void after()
    {
        // Closing releases the static mock on this thread; Mockito refuses a second mockStatic of
        // the same class while one is still open, so the next setup would fail.
        changePasswordActivatorMockedStatic.close();
    }

    /**
     * The changed date is the current time, so a maximum age of N days leaves N days to expiry,
     * which is what the 3 and 5 day tests expect back.
     */
    private void prepareCosRefresh(int maximumPasswordAge, boolean isExpired)
    {
        when(mClassOfService.getMaximumPasswordAge())
            .thenReturn(maximumPasswordAge);
        when(mClassOfService.getPasswordChangedDate())
            .thenReturn(new Date());
        when(mClassOfService.getIsPasswordAged())
            .thenReturn(isExpired);
        changePasswordActivatorMockedStatic.when(ChangePasswordActivator::getWispaService)
            .thenReturn(mWispaService);
    }

    @Test
    public void testNotifiesWispaWhenPasswordIsExpiringIn3Days()
    {
        prepareCosRefresh(3, false);
        passwordExpiryManager.onCosReceived(mClassOfService);
        verify(mWispaService).notify(WISPANamespace.CORE, WISPAAction.DATA);
        assertEquals(3, PasswordExpiryManager.getDaysUntilExpiry());
    }

    @Test
    public void testNotifiesWispaWhenPasswordIsExpiringIn5Days()
    {
        prepareCosRefresh(5, false);
        passwordExpiryManager.onCosReceived(mClassOfService);
        verify(mWispaService).notify(WISPANamespace.CORE, WISPAAction.DATA);
        assertEquals(5, PasswordExpiryManager.getDaysUntilExpiry());
    }

    @Test
    public void testNotifiesWispaWhenPasswordExpiresFarInTheFuture()
    {
        // Ten days still notifies but is reported as -1, the same value the never-expires and
        // expired cases give, so only near expiries get a day count.
        prepareCosRefresh(10, false);
        passwordExpiryManager.onCosReceived(mClassOfService);
        verify(mWispaService).notify(WISPANamespace.CORE, WISPAAction.DATA);
        assertEquals(-1, PasswordExpiryManager.getDaysUntilExpiry());
    }

    @Test
    public void testNotifiesWispaWhenPasswordIsExpired()
    {
        // SwingUtilities is mocked statically so the manager sees itself on the event dispatch
        // thread; construction mocking captures the dialog it builds into mChangePasswordDialog,
        // with RETURNS_MOCKS so calls on that dialog get mocks rather than null.
        try (
            MockedStatic<SwingUtilities> swingUtilitiesMockedStatic = mockStatic(SwingUtilities.class);
            MockedConstruction<ChangePasswordDialog> changePasswordDialogMockedConstruction = mockConstruction(
                ChangePasswordDialog.class,
                withSettings()
                    .defaultAnswer(RETURNS_MOCKS),
                (changePasswordDialog, context) -> mChangePasswordDialog = changePasswordDialog))
        {
            swingUtilitiesMockedStatic.when(SwingUtilities::isEventDispatchThread).thenReturn(true);
            prepareCosRefresh(0, true);
            passwordExpiryManager.onCosReceived(mClassOfService);
            verify(mWispaService).notify(WISPANamespace.CORE, WISPAAction.DATA);
            assertEquals(-1, PasswordExpiryManager.getDaysUntilExpiry());
            // This checks the captured dialog the manager created, not the @Mock one set up by the
            // extension.
            verify(mChangePasswordDialog).setVisible(true);
        }
    }

    @Test
    public void testNotifiesWispaWhenPasswordNeverExpires()
    {
        prepareCosRefresh(0, false);
        passwordExpiryManager.onCosReceived(mClassOfService);
        verify(mWispaService).notify(WISPANamespace.CORE, WISPAAction.DATA);
        assertEquals(-1, PasswordExpiryManager.getDaysUntilExpiry());
    }

    @Test
    public void testStateNotSetIfLoggedInWithSSO_passwordExpired()
    {
        prepareCosRefresh(0, true);
        // global() returns mGlobalService, so this stubs the SSO flag there; with it on, an
        // expired password gives no notification and no day count.
        when(mConfigurationService.global()
            .getBoolean("net.java.dalvinix.communicator.plugin.provisioning.auth.SSO_ACTIVE", false))
            .thenReturn(true);
        passwordExpiryManager.onCosReceived(mClassOfService);
        verify(mWispaService, never()).notify(WISPANamespace.CORE, WISPAAction.DATA);
        assertEquals(-1, PasswordExpiryManager.getDaysUntilExpiry());
    }

    @Test
    public void testStateNotSetIfLoggedInWithSSO_passwordNotExpired()
    {
        // Unlike the previous test, the flag is stubbed before the class of service is prepared;
        // the outcome is the same, -1 even for an age of three days.
        when(mConfigurationService.global()
            .getBoolean("net.java.dalvinix.communicator.plugin.provisioning.auth.SSO_ACTIVE", false))
            .thenReturn(true);
        prepareCosRefresh(3, false);
        passwordExpiryManager.onCosReceived(mClassOfService);
        verify(mWispaService, never()).notify(WISPANamespace.CORE, WISPAAction.DATA);
        assertEquals(PasswordExpiryManager.getDaysUntilExpiry(), -1);
    }

}
