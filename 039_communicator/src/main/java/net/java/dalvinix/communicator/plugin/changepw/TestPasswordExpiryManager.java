/*
 * Unit tests for PasswordExpiryManager that stub the static ChangePasswordActivator lookups, feed
 * it a mocked class of service through onCosReceived, and check the WISPA core-data notification,
 * the days-until-expiry value and the change-password dialog. Each test's COS reports a password
 * changed just now, so the maximum age equals the days left. Expected results: 3 and 5 days are
 * reported as-is; 10 days, no expiry (age 0) and an expired password all read as -1. Only the
 * expired case also opens the dialog. When the global SSO flag is set, nothing is notified.
 */
package net.java.dalvinix.communicator.plugin.changepw;

import static net.java.dalvinix.communicator.service.wispaservice.WISPAAction.DATA;
import static net.java.dalvinix.communicator.service.wispaservice.WISPANamespace.CORE;
import static org.junit.Assert.assertEquals;
import static org.mockito.Answers.RETURNS_MOCKS;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.util.Date;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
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
    /**
     * Replaced inside the expired-password test by the dialog the manager itself constructs, so
     * verification targets that instance.
     */
    @Mock
    ChangePasswordDialog mChangePasswordDialog;

    MockedStatic<ChangePasswordActivator> changePasswordActivatorMockedStatic;

    PasswordExpiryManager passwordExpiryManager;

    @Before
    public void methodToRunBeforeEachTest() throws Exception
    {
        // Static mocking is active only on this thread until closed, so every activator call the
        // manager makes returns the stubs below.
        changePasswordActivatorMockedStatic =
                Mockito.mockStatic(ChangePasswordActivator.class);

        changePasswordActivatorMockedStatic.when(
                ChangePasswordActivator::getConfig)
                .thenReturn(mConfigurationService);
        changePasswordActivatorMockedStatic.when(
                ChangePasswordActivator::getClassOfServiceService)
                .thenReturn(mClassOfServiceService);

        // Unstubbed calls on these scoped services return Mockito defaults, so the SSO flag reads
        // false unless a test stubs it.
        when(mConfigurationService.global()).thenReturn(mGlobalService);
        when(mConfigurationService.user()).thenReturn(mUserService);

        // Built and started only after the static stubs exist, so start() already sees the mocked
        // configuration and class-of-service service.
        passwordExpiryManager = new PasswordExpiryManager();
        passwordExpiryManager.start();
    }

    @After
    public void after()
    {
        // Closing releases the static mock; Mockito refuses a second mockStatic of the same class
        // on a thread while one is still open.
        changePasswordActivatorMockedStatic.close();
    }

    /**
     * The changed date is the current time, so the remaining days follow from maximumPasswordAge
     * alone, e.g. 3 gives 3 days left.
     */
    private void prepareCosRefresh(int maximumPasswordAge, boolean isExpired)
    {
        when(mClassOfService.getMaximumPasswordAge()).thenReturn(maximumPasswordAge);
        when(mClassOfService.getPasswordChangedDate()).thenReturn(new Date());
        when(mClassOfService.getIsPasswordAged()).thenReturn(isExpired);

        changePasswordActivatorMockedStatic.when(
                ChangePasswordActivator::getWispaService)
                .thenReturn(mWispaService);
    }

    @Test
    public void testNotifiesWispaWhenPasswordIsExpiringIn3Days()
    {
        // When
        prepareCosRefresh(3, false);
        passwordExpiryManager.onCosReceived(mClassOfService);

        // Then
        verify(mWispaService).notify(CORE, DATA);
        assertEquals(3, passwordExpiryManager.getDaysUntilExpiry());
    }

    @Test
    public void testNotifiesWispaWhenPasswordIsExpiringIn5Days()
    {
        // When
        prepareCosRefresh(5, false);
        passwordExpiryManager.onCosReceived(mClassOfService);

        // Then
        verify(mWispaService).notify(CORE, DATA);
        assertEquals(5, passwordExpiryManager.getDaysUntilExpiry());
    }

    @Test
    public void testNotifiesWispaWhenPasswordExpiresFarInTheFuture()
    {
        // When
        prepareCosRefresh(10, false);
        passwordExpiryManager.onCosReceived(mClassOfService);

        // Then
        verify(mWispaService).notify(CORE, DATA);
        // Ten days left is reported as -1, not 10, even though the notification is still sent.
        assertEquals(-1, passwordExpiryManager.getDaysUntilExpiry());
    }

    @Test
    public void testNotifiesWispaWhenPasswordIsExpired()
    {
        // Both mocks are closed by try-with-resources so they cannot leak into later tests.
        try (MockedStatic<SwingUtilities>
                     swingUtilitiesMockedStatic =
                     mockStatic(SwingUtilities.class);
             MockedConstruction<ChangePasswordDialog>
                     changePasswordDialogMockedConstruction =
                     mockConstruction(
                             ChangePasswordDialog.class,
                             withSettings().defaultAnswer(RETURNS_MOCKS),
                             (dialog, context) -> {
                                 // Captures each dialog the manager creates so the visibility
                                 // check below refers to it.
                                 this.mChangePasswordDialog = dialog;
                             })
        )
        {
            // Reporting the event dispatch thread lets the dialog calls run on the test thread.
            swingUtilitiesMockedStatic.when(
                    SwingUtilities::isEventDispatchThread).thenReturn(true);

            // When
            prepareCosRefresh(0, true);
            passwordExpiryManager.onCosReceived(mClassOfService);

            // Then
            verify(mWispaService).notify(CORE, DATA);
            assertEquals(-1, passwordExpiryManager.getDaysUntilExpiry());
            // The dialog comes from the construction mock above; RETURNS_MOCKS makes its unstubbed
            // calls return mocks instead of null.
            verify(mChangePasswordDialog).setVisible(true);
        }
    }

    @Test
    public void testNotifiesWispaWhenPasswordNeverExpires()
    {
        // When
        prepareCosRefresh(0, false);
        passwordExpiryManager.onCosReceived(mClassOfService);

        // Then
        verify(mWispaService).notify(CORE, DATA);
        // A maximum age of 0 without the aged flag reads as -1, the same value as far-off expiry.
        assertEquals(-1, passwordExpiryManager.getDaysUntilExpiry());
    }

    @Test
    public void testStateNotSetIfLoggedInWithSSO_passwordExpired()
    {
        // When
        prepareCosRefresh(0, true);
        // global() already returns mGlobalService, so this stubs the SSO flag on that scoped
        // service.
        when(mConfigurationService.global().getBoolean(
                "net.java.dalvinix.communicator.plugin.provisioning.auth.SSO_ACTIVE",
                false)).thenReturn(true);

        passwordExpiryManager.onCosReceived(mClassOfService);

        // Then
        verify(mWispaService, never()).notify(CORE, DATA);
        assertEquals(-1, passwordExpiryManager.getDaysUntilExpiry());
    }

    @Test
    public void testStateNotSetIfLoggedInWithSSO_passwordNotExpired()
    {
        // When
        when(mConfigurationService.global().getBoolean(
                "net.java.dalvinix.communicator.plugin.provisioning.auth.SSO_ACTIVE",
                false)).thenReturn(true);

        prepareCosRefresh(3, false);
        passwordExpiryManager.onCosReceived(mClassOfService);

        // Then
        verify(mWispaService, never()).notify(CORE, DATA);
        assertEquals(-1, passwordExpiryManager.getDaysUntilExpiry());
    }
}
