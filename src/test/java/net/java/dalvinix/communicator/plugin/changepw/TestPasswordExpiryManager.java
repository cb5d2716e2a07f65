package net.java.dalvinix.communicator.plugin.changepw;

import java.util.Date;

import javax.swing.SwingUtilities;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.jitsi.service.configuration.ConfigurationService;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestPasswordExpiryManager
{
    // Mocked ClassOfService
    @Mocked CPCos mClassOfService;
    @Mocked ChangePasswordActivator mChangePasswordActivator;
    @Mocked ClassOfServiceService mClassOfServiceService;
    @Mocked ConfigurationService mConfigurationService;
    @Mocked WISPAService mWispaService;
    @Mocked ChangePasswordDialog mChangePasswordDialog;

    PasswordExpiryManager passwordExpiryManager;

    @Before
    public void methodToRunBeforeEachTest() throws Exception
    {
        // Expectations that are common to (almost)all tests
        // Just use the minimum times allowed this time and add in more specific
        // times in each test if possible.
        new Expectations()
        {{
            // This must be recorded before the manager is built, because the manager's field
            // initialiser calls getConfig().
            ChangePasswordActivator.getConfig();
            result = mConfigurationService;
            
            ChangePasswordActivator.getClassOfServiceService();
            result = mClassOfServiceService;
            // passwordExpiryManager is still null when this is recorded. minTimes = 0 keeps the
            // test from depending on this call.
            mClassOfServiceService.getClassOfService(passwordExpiryManager);
            minTimes = 0;
        }};
        passwordExpiryManager = new PasswordExpiryManager();
        passwordExpiryManager.start();
    }

    /**
     * Building the Expectations block records it, so callers can ignore the returned object.
     */
    private Expectations cosRefreshExpectations(int maximumPasswordAge, boolean isExpired)
    {
        return new Expectations()
        {{
            
            mClassOfService.getMaximumPasswordAge();
            result = maximumPasswordAge;
            mClassOfService.getPasswordChangedDate();
            // The change time is "now", so the expiry is at the end of today plus the maximum age.
            result = new Date().getTime();
            mClassOfService.getIsPasswordAged();
            result = isExpired;
            
            ChangePasswordActivator.getWispaService();
            result = mWispaService;
            // minTimes applies only to the getWispaService expectation just above.
            minTimes = 0;
        }};
    }     

    /**
     * The test ensures that when the maximum age is set to 3 days,
     * and the account is not expired, the WISPAService gets notified
     */
    @Test
    public void testNotifiesWispaWhenPasswordIsExpiringIn3Days()
    {
        // Three days from the end of today is between 3 and 4 days away. That is below 518400 s,
        // so the state is soft warning and the count rounds down to 3.
        cosRefreshExpectations(3, false);
        
        // Refresh CoS to notify wispaService
        passwordExpiryManager.onCosReceived(mClassOfService);

        new Verifications()
        {{
            //The CoS service returns a max password age of 3 days
            //The wispaService shall be notified
            mWispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);
            times = 1;
            Assert.assertEquals(PasswordExpiryManager.getDaysUntilExpiry(), 3);
        }};
    }

    /**
     * The test ensures that when the maximum age is set to 5 days,
     * and the account is not expired, the WISPAService gets notified
     */
    @Test
    public void testNotifiesWispaWhenPasswordIsExpiringIn5Days()
    {
        // Five days from the end of today is between 5 and 6 days away, still below 518400 s, so
        // the count is 5.
        cosRefreshExpectations(5, false);

        // Refresh CoS to notify wispaService
        passwordExpiryManager.onCosReceived(mClassOfService);

        new Verifications()
        {{
            // The CoS service returns a max password age of 5 days
            //The wispaService shall be notified
            mWispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);
            times = 1;
            Assert.assertEquals(PasswordExpiryManager.getDaysUntilExpiry(), 5);
        }};
    }
    /**
     * The test ensures that when the maximum age is 10 days,
     * the WISPAService gets notified
     */
    @Test
    public void testNotifiesWispaWhenPasswordExpiresFarInTheFuture()
    {
        // Ten days or more is past the six-day window, so the state is OK and the count stays -1.
        // A timer is still scheduled for when the window opens.
        cosRefreshExpectations(10, false);

        // Refresh CoS to notify wispaService
        passwordExpiryManager.onCosReceived(mClassOfService);

        new Verifications()
        {{
            // The CoS service returns a max password age of 10 days
            // The wispaService shall be notified
            mWispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);
            times = 1;
            Assert.assertEquals(PasswordExpiryManager.getDaysUntilExpiry(), -1);
        }};
    }
    /**
     * The test ensures that when the password is expired,
     * the wispaService gets notified
     */
    @Test
    public void testNotifiesWispaWhenPasswordIsExpired(@Mocked SwingUtilities
            mSwingUtilities)
    {
        // Reporting the EDT makes the dialog be shown inline rather than through invokeLater, so
        // the setVisible check below can see it.
        new Expectations()
        {{
            SwingUtilities.isEventDispatchThread();
            result = true;
        }};

        // The aged flag alone forces EXPIRED, even though the maximum age is 0.
        cosRefreshExpectations(0, true);

        // Refresh CoS to notify wispaService
        passwordExpiryManager.onCosReceived(mClassOfService);

        new Verifications()
        {{
            // The CoS service reports the password as expired
            // The wispaService shall be notified
            mWispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);
            times = 1;
            // EXPIRED does not touch the static count, so this reads the value it held before the
            // call.
            Assert.assertEquals(PasswordExpiryManager.getDaysUntilExpiry(), -1);
            // If the password is already expired, then we need to show
            // the change password dialog
            mChangePasswordDialog.setVisible(true);
            times = 1;
        }};
    }

    /**
     * The test ensures that when the password never expires
     * (maximum password age of 0)
     * the wispaService gets notified
     */
    @Test
    public void testNotifiesWispaWhenPasswordNeverExpires()
    {
        // A maximum age of 0 means no ageing. The state is OK, no timer is scheduled and the count
        // is -1.
        cosRefreshExpectations(0, false);
        // Refresh CoS to notify wispaService
        passwordExpiryManager.onCosReceived(mClassOfService);

        new Verifications()
        {{
            // The CoS service returns a max password age of 0
            // That means there won't be expiry
            // The wispaService shall be notified
            mWispaService.notify(WISPANamespace.CORE, WISPAAction.DATA);
            times = 1;
            Assert.assertEquals(PasswordExpiryManager.getDaysUntilExpiry(), -1);
        }};

    }
}
