package net.java.dalvinix.communicator.plugin.changepw;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.util.Logger;

/**
 * <p>
 * State machine class which manages the actions for the password expiry
 * function.
 * </p>
 * <p>
 * The class indicates the number of days until the password expires via the
 * static getter function (-1 for no imminent expiry, otherwise the number of
 * whole days until the password expires).
 * </p>
 * <h3>Main functions of this class</h3>
 * The main actions of this class are to show the forced-change dialog, to
 * tell the UI how many days the password has until it expires and to
 * correctly set the PASSWORD_EXPIRED flag. Additionally it will schedule a
 * callback to check for a change in state.
 * <h3>Main states of this class</h3>
 * The password is either expired, within the soft-warning window, OK (which
 * includes the feature being disabled, eg the password is non-aged) or
 * unknown because no configuration data has been received yet.
 * <h3>Implementation</h3>
 * The manager determines the current state, and then uses a timer to callback
 * when the state should change.
 */
public class PasswordExpiryManager implements CPCosGetterCallback
{
    /**
     * The number of days until the password expires.
     * For indicating that the password isn't about to expire in the
     * next five days
     */
    public static final int NOT_DUE_TO_EXPIRE = -1;
    
    /*
     * Numbers of seconds in a day
     */
    private static final int ONE_DAY_IN_SECONDS = 60*60*24;

    /** Logger for messages */
    private static final Logger logger =
            Logger.getLogger(PasswordExpiryManager.class);

    /**
     * Provides access to the configuration service.
     */
    private final ConfigurationService mCfgService =
            ChangePasswordActivator.getConfig();
    
    /**
     * The setting for whether the password has expired.
     */
    private static final String PASSWORD_EXPIRED =
            "net.java.dalvinix.communicator.plugin.pw.PASSWORD_EXPIRED";
    
    /**
     * Whether the administrator has set a maximum password age.
     */
    private boolean passwordAges;
    
    /**
     * The current state of the manager. Initialised to UNKNOWN to 
     * indicate that no data has been received yet.
     */
    private PasswordState currentState;

    /**
     * A reference to the ChangePasswordDialog that may have popped up
     * (with password changes forced) This reference is so it can be disposed
     * of when a new dialog is shown.
     */
    private ChangePasswordDialog forcePasswordChangeDialog;

    /**
     * A reference to the SoftWarning dialog so it can be disposed of when
     * a new dialog is shown.
     */
    private SIPCommDialog softWarningDialog;

    /**
     * The time to the password expiry, in seconds.
     */
    private long timeToExpiry;

    /**
     * The timer task used to schedule the next state change.
     * The state changes when the password expiry is a certain number of days
     * away.
     */
    private TimerTask timerTask;

    /**
     * A timer that will schedule the execution of timerTask to manage a change
     * of state. After each state change, a new timerTask will be created with
     * the delay for the next state.
     */
    private Timer timer = new Timer("PasswordExpiry timer");

    /**
     * This is true when the timerTask has fired and requested new data, so
     * that the request can be repeated once the network is connected.
     */
    private boolean waitingForNewData;

    /**
     * The number of days until the password expires.
     */
    private static int daysUntilExpiry = NOT_DUE_TO_EXPIRE;
    
    /**
     * Constructor. Inits the current state variables with default data.
     */
    public PasswordExpiryManager ()
    {
        passwordAges = false;
        // Starting in UNKNOWN means the first CoS data always differs from the current state, so
        // setState always acts on it.
        currentState = PasswordState.UNKNOWN;
        waitingForNewData = false;
    }

    public void start ()
    {
        // Registers this manager as the CoS callback; stop() removes the same registration.
        ChangePasswordActivator.getClassOfServiceService().getClassOfService (this);
    }

    public void stop ()
    {
        ChangePasswordActivator.getClassOfServiceService().unregisterCallback (this);
        timer.cancel();
    }

    /**
     * Re-queries the service for new config. data if we are waiting for it.
     */
    protected void networkIsNowConnected()
    {
        logger.info("Network now up; are we waiting for data? " + waitingForNewData);
        // Only a refresh requested by the timer is repeated; checkData clears the flag once any
        // CoS data arrives.
        if (waitingForNewData)
        {
            // New data comes back through onCosReceived.
            ChangePasswordActivator.getClassOfServiceService().refreshStoredCos();            
        }
    }

    /**
     * Returns the number of days until the password expires.
     *
     * @return the number of days until the password expires.
     */
    public static int getDaysUntilExpiry ()
    {
        // Static, so it holds the value last set by any instance. It is NOT_DUE_TO_EXPIRE unless
        // the state is the soft-warning one.
        return daysUntilExpiry;
    }

    /**
     * The states of the manager that describe the state of the password.
     */
    private enum PasswordState
    {
        /**
         * Password has expired or has yet to be changed
         */
        EXPIRED (0),

        /**
         * Password is within the soft-warning window before expiry.
         * The window starts six days before the expiry moment, which falls
         * at the end of a day, so that a password with five whole days
         * left is in this state.
         */
        EXPIRES_WITHIN_FIVE_DAYS (6 * ONE_DAY_IN_SECONDS),
        
        /**
         * Password is OK or otherwise doesn't have an applicable expiry.
         */
        OK (Long.MAX_VALUE),

        /**
         * No CoS data has been received yet.
         */
        UNKNOWN (Long.MAX_VALUE);

        /**
         * The amount of time before the expiry when this is the state.
         * That is, when the state changes from OK to EXPIRES_WITHIN_FIVE_DAYS,
         * this is the number of seconds before the expiry that that change will
         * take place.
         */
        private long startTimeSecs;

        /**
         * Constructor.
         * @param newStartTimeSecs number of seconds before the password
         *        expires at which this state starts.
         */
        PasswordState(long newStartTimeSecs)
        {
            startTimeSecs = newStartTimeSecs;
        }

        /**
         * Static factory method; returns an appropriate
         * PasswordState representing the period of time passed as
         * an argument.
         * @param timeToExpiry the number of seconds until the expiry.
         * @return A PasswordState which indicates the appropriate
         *         and consistent state for this amount of time.
         */
        public static PasswordState getStateFromTimeToExpiry(long timeToExpiry)
        {
            PasswordState newState;
            // Zero seconds left already counts as expired.
            if (timeToExpiry <= 0)
            {
                newState = EXPIRED;
            }
            else
            {
                // The window is 6 * 86400 = 518400 seconds. For example, 5 days 23 hours left
                // (514800 s) is inside it, and exactly 6 days left is OK.
                if (timeToExpiry < EXPIRES_WITHIN_FIVE_DAYS.startTimeSecs)
                {                    
                    newState = EXPIRES_WITHIN_FIVE_DAYS;
                }
                else
                {
                    newState = OK;
                }
            }
            return newState;
        }

        /**
         * For this state, how much time until the next state change in seconds?
         * @param timeToExpiry the time to expiry for this period of time.
         * @return the time in seconds to the next state change, or -1 if
         *         the state is never going to change.
         */
        public long getTimeToNextStateChange(long timeToExpiry)
        {
            long timeToNextChange;
            // For example, 10 days left (864000 s) gives 864000 - 518400 = 345600 s, so the change
            // comes after 4 days.
            if (equals(OK))
            {
                // If we are OK till now, the next state change should be when
                // we reach EXPIRES_WITHIN_FIVE_DAYS
                timeToNextChange = timeToExpiry - EXPIRES_WITHIN_FIVE_DAYS.startTimeSecs;
            }
            else if (this.equals(EXPIRES_WITHIN_FIVE_DAYS))
            {
                // Re-check once a day so the number of days remaining is
                // kept up to date
                timeToNextChange = ONE_DAY_IN_SECONDS;
            }
            else
            {
                // Our state doesn't change, we have no valid password expiry
                // time
                timeToNextChange = -1;
            }
            return timeToNextChange;
        }
        
        /** 
         * Indicates whether the soft warning state (that the password is about
         * to expire) is to be used.
         * @return true if the user should be shown the soft warning at the
         *         moment.
         */
        public boolean isSoftWarningState()
        {
            return this.equals(EXPIRES_WITHIN_FIVE_DAYS);
        }
    }

    /**
     * Callback with CoS data. Check it and set the state,
     * displays of dialog etc accordingly.
     * @param classOfService the CoS data.
     */
    public void onCosReceived(CPCos classOfService)
    {
        logger.debug("CoS changed");
        checkData (classOfService);
    }

    /**
     * Examines the Class of Service data and sets the current state
     * accordingly.
     * The expiry is calculated in the local time zone.
     * @param classOfService The most recent data about the CoS.
     */
    public void checkData(CPCos classOfService)
    {
        // Any CoS data satisfies a pending timer refresh, so a later network-up event does not ask
        // again.
        waitingForNewData = false;
        
        int maxPasswordAge = classOfService.getMaximumPasswordAge();
        Date passwordChanged = classOfService.getPasswordChangedDate();

        /*
         * passwordAges is true if the system has a notion of anything to do
         * with password ages. This is true simply if it has a configured
         * maximum age and a last-changed date.
         */
        boolean passwordExpired = classOfService.getIsPasswordAged();
        // A zero maximum age or a missing change date means no ageing. In that case timeToExpiry
        // is not recalculated, and the state is OK unless the aged flag is set.
        passwordAges = (maxPasswordAge != 0) && (passwordChanged != null);

        logger.debug("Password expiry settings: Password ages? "
            + passwordAges
            + "; Max age (days): " + maxPasswordAge
            + "; Last changed: " + passwordChanged);

        // The service's aged flag wins over any expiry worked out from the dates.
        if (passwordExpired)
        {
            logger.info("Password is expired.");
            setState (PasswordState.EXPIRED);
        }
        else
        {
            if (passwordAges)
            {
                // The password itself is not currently expired, but
                // is set to expire.

                // The expiry date in terms of the
                // number of days into the future:
                Calendar calendar = Calendar.getInstance(); // Local tz

                // The change date is read in the local time zone, so the day boundary is local
                // midnight.
                calendar.setTime(passwordChanged);
                // Reset time to the end of the day the password was
                // changed, so that the expiry does not depend on the
                // time of day it was changed:
                calendar.set (calendar.get (Calendar.YEAR),
                        calendar.get (Calendar.MONTH),
                        calendar.get (Calendar.DAY_OF_MONTH),
                        24, 0, 0);
                // For example, a change at 10:00 on day D with a maximum age of 3 expires at 00:00
                // at the start of day D+4.
                calendar.add (Calendar.DAY_OF_MONTH, maxPasswordAge);
                Date passwordExpires = calendar.getTime();
                
                // The timeToExpiry as the number of seconds into the future:
                timeToExpiry =  (passwordExpires.getTime() - (new Date ()).getTime()) / 1000;
                // A state equal to the current one makes setState return without scheduling,
                // notifying or updating daysUntilExpiry.
                setState (PasswordState.getStateFromTimeToExpiry (timeToExpiry) );
            }
            else
            {
                // The password is both not expired and does not expire.
                setState (PasswordState.OK);
            }
        }
    }

    /**
     * Sets the new state, shows the forced-change dialog if needed, schedules 
     * a task to fire at the right time to re-check the
     * nearing expiry and so on.
     * @param newState The state the class needs to be in.
     */
    private void setState(PasswordState newState)
    {
        // Don't do anything if the state isn't changing.
        if (currentState != newState)
        {
            logger.info("State changed from " + currentState + " to " + newState);
            currentState = newState;

            // Any pending task is cancelled here. If the password ages, a new task is still
            // scheduled below, so entering OK does not stop the checks.
            if (currentState == PasswordState.OK)
            {
                TimerTask existingTask = timerTask;
                if (existingTask != null)
                {
                    existingTask.cancel();
                    timerTask = null;
                    logger.debug ("State OK - clear everything up");
                }
            }

            if (currentState == PasswordState.EXPIRED)
            {
                // State is expired. There is nothing to schedule
                 logger.debug("Setting password as expired");
                // EXPIRED never schedules a timer and leaves daysUntilExpiry as it was.
                mCfgService.user().setProperty(PASSWORD_EXPIRED, true);
                forcePasswordChange();
            }
            else
            {
                logger.debug("Setting password as non-expired");
                mCfgService.user().setProperty(PASSWORD_EXPIRED, false);

                // With no ageing there is no expiry time, so no timer is scheduled and the OK
                // state stays until new CoS data arrives.
                if (passwordAges == true)
                {
                    // Calculate the amount of time to wait until the state
                    // should be the next expected state. This is either the
                    // "next" higher state (EXPIRES_WITHIN_FIVE_DAYS or
                    // EXPIRED) or a re-calculation of days remaining until
                    // expiry.
                    long timeToNextState = currentState.getTimeToNextStateChange (
                            timeToExpiry);

                    // To avoid inexact division, add a little value. This
                    // ensures that when we reach the specified state,
                    // then over-shift and the number of days remaining
                    // is at least the number expected.
                    timeToNextState = timeToNextState + 10;

                    // Calculate the number of milliseconds for the timer to
                    // change state.
                    long delay = 1000 * timeToNextState;

                    // Cancelling before replacing keeps at most one pending task on the timer.
                    TimerTask existingTask = timerTask;
                    if (existingTask != null)
                    {
                        // Cancel existing timer task if this is unexpected.
                        logger.warn("Cancelling existing timer task: " + existingTask.scheduledExecutionTime());
                        existingTask.cancel();
                    }

                    timerTask = new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            // The state may have changed, so request fresh
                            // CoS data to re-check it.
                            logger.info("Timer has popped - check status");
                            // This runs on the timer's own thread, not on the EDT.
                            timerTask = null;
                            // Remember that we are waiting so the request can
                            // be repeated when the network comes up.
                            waitingForNewData =  true;
                            ChangePasswordActivator.getClassOfServiceService().refreshStoredCos();
                        }
                    };

                    // Log the current system date and time against what we
                    // expect the time to alarm in seconds.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date());
                    // The cast to int only affects the logged time; the delay below uses the long
                    // value.
                    cal.add(Calendar.SECOND, (int)timeToNextState);

                    logger.info("Scheduling state change in " + timeToNextState
                            + " seconds : "
                            + (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(cal.getTime())));
                    // java.util.Timer runs all tasks on one background thread created with the
                    // manager.
                    timer.schedule(timerTask, delay);

                }

                // update days until password expiry accordingly.
                daysUntilExpiry = currentState.isSoftWarningState() ?
                        (int)(timeToExpiry/ONE_DAY_IN_SECONDS) : NOT_DUE_TO_EXPIRE;
            }

            // Notify the UI of the change of state (data)
            ChangePasswordActivator.getWispaService().notify(
                    WISPANamespace.CORE, WISPAAction.DATA);

        }
    }

    /**
     * Creates and displays the dialog that forces the user to change their
     * password, on the event dispatch thread.
     */
    private void forcePasswordChange()
    {
        // Swing dialogs must be created and shown on the event dispatch thread. Calls from other
        // threads re-post this method and return at once.
        if (!SwingUtilities.isEventDispatchThread())
        {
            logger.debug("Will invoke later on EDT");
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    forcePasswordChange();
                }
            });
            return;
        }
        logger.debug("Force password change dialog");
        
        // Any earlier dialog is closed first, so only one manager dialog is open at a time.
        disposeOfOldDialogs();

        // Kept in a field so a later forced change can dispose of it.
        forcePasswordChangeDialog = new ChangePasswordDialog(true);
        forcePasswordChangeDialog.setVisible(true);
        // Put the cursor in the first field
        forcePasswordChangeDialog.getTxtOldPassword().requestFocus();
    }

    /**
     * Closes and disposes of any dialogs that the manager had popped up.
     */
    private void disposeOfOldDialogs()
    {
        if (softWarningDialog != null)
        {
            softWarningDialog.setVisible(false);
            softWarningDialog.dispose();
            softWarningDialog = null;
        }

        if (forcePasswordChangeDialog != null)
        {
            forcePasswordChangeDialog.setVisible(false);
            forcePasswordChangeDialog.dispose();
            forcePasswordChangeDialog = null;
        }	
    }

    /**
     * For test methods only.
     * Allows consistent callbacks to be done for the purposes of state testing.
     * @param dummyCos
     */
    public void testMethod (CPCos dummyCos)
    {
        // Logged at error level so any call outside tests shows up in the logs.
        logger.error("!! TEST METHOD CALLED !! SHOULD NOT HAPPEN !!");
        checkData (dummyCos);
    }
}
