/*
 * Tracks when the user's password expires and drives the notification bar and dialogs from that.
 * Class of service data arrives through onCosReceived, and checkData turns it into seconds to
 * expiry and then a PasswordState. setState acts only when that state changes: it shows or hides
 * the bar, opens a soft warning or forced change dialog on the Swing event thread, and schedules a
 * timer task. The task does not change state itself but asks for fresh class of service data,
 * whose arrival runs checkData again. stop ends the cycle by unregistering the callback and
 * cancelling the timer.
 */
package net.java.dalvinix.communicator.plugin.changepw;

import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommBasicTextButton;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommDialog;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaledDimension;
import net.java.dalvinix.communicator.plugin.desktoputil.StyledHTMLEditorPane;
import net.java.dalvinix.communicator.plugin.desktoputil.TransparentPanel;
import net.java.dalvinix.communicator.service.commportal.CPCos;
import net.java.dalvinix.communicator.service.commportal.CPCosGetterCallback;

import org.jitsi.service.resources.ResourceManagementService;
import org.jitsi.util.Logger;
import org.jitsi.util.OSUtils;

/**
 * Handles fetching class of service data and determining when the user needs
 * to be warned about password expiry and/or prompted to change it
 *
 */
public class PasswordExpiryManager implements CPCosGetterCallback {
  
  /**
   * Stages ordered from nearest to furthest from expiry; getStateFromTimeToExpiry depends on this
   * declaration order.
   */
  private static enum PasswordState {
    
    EXPIRED(0),
    EXPIRES_IN_ONE_DAY(24*60*60),
    EXPIRES_IN_TWO_DAYS(2*24*60*60),
    EXPIRES_IN_FIVE_DAYS(5*24*60*60),
    OK(Long.MAX_VALUE),
    /**
     * OK and UNKNOWN share the largest threshold, so the lookup reaches OK first and never returns
     * UNKNOWN; UNKNOWN serves only as the state before any data is checked.
     */
    UNKNOWN(Long.MAX_VALUE);
    
    /**
     * The time in seconds, from the time to expiration, at which we enter this
     * state. So for the EXPIRES_IN_FIVE_DAYS state, this value is
     *  5 * 24 * 60 * 60
     * and for the EXPIRED state this value is 0.
     *
     */
    private long startTimeSecs;

    PasswordState(long startTime) {
        startTimeSecs = startTime;
    }
    
    /**
     * Scans states in declaration order and returns the first whose threshold is strictly greater
     * than the time left. For 100000 seconds it skips EXPIRED (0) and EXPIRES_IN_ONE_DAY (86400)
     * and returns EXPIRES_IN_TWO_DAYS (172800), so each state covers the span just below its
     * threshold. A negative time gives EXPIRED, and Long.MAX_VALUE matches nothing and falls
     * through to the final return.
     */
    public static PasswordState getStateFromTimeToExpiry(long timeToExpirySeconds) {
      PasswordState[] values = values();
      for(PasswordState state: values) {
        if(timeToExpirySeconds < state.startTimeSecs) {
          return state;
        }
      }
      return PasswordState.EXPIRED;
    }
    
    /**
     * Find out how much time (in seconds) until the state changes.
     * @return the number of seconds until the next state starts.
     */
    public long getTimeToNextStateChange(long timeToExpirySeconds) {
      // The result is time left minus the next state's threshold: in OK with 500000 seconds left,
      // 500000 - 432000 = 68000 seconds until EXPIRES_IN_FIVE_DAYS; in EXPIRES_IN_ONE_DAY the next
      // threshold is 0, so the whole time left is returned.
      long nextStartTime;
      switch(this) {
        case OK: nextStartTime = PasswordState.EXPIRES_IN_FIVE_DAYS.startTimeSecs; break;
        case EXPIRES_IN_FIVE_DAYS: nextStartTime = PasswordState.EXPIRES_IN_TWO_DAYS.startTimeSecs; break;
        case EXPIRES_IN_TWO_DAYS: nextStartTime = PasswordState.EXPIRES_IN_ONE_DAY.startTimeSecs; break;
        case EXPIRES_IN_ONE_DAY: nextStartTime = PasswordState.EXPIRED.startTimeSecs; break;
        // EXPIRED and UNKNOWN have no next state; -1 makes the result one second more than the
        // time given.
        default: nextStartTime = -1;
      }
      
      return (timeToExpirySeconds - nextStartTime);
    }
    
    /**
     * True for the three countdown states, the ones that open the soft warning in setState;
     * EXPIRED gets the forced change instead.
     */
    public boolean isSoftWarningState() {
      if((this.equals(EXPIRES_IN_FIVE_DAYS)) || (this.equals(EXPIRES_IN_TWO_DAYS)) || (this.equals(EXPIRES_IN_ONE_DAY))) {
        return true;
      }
      return false;
    }
  }
  
  private static final Logger logger =
    Logger.getLogger(PasswordExpiryManager.class);
  
  /**
   * True only when the class of service gives a non-zero maximum age and a last-changed date;
   * without it no timer is scheduled.
   */
  private boolean passwordAges;
  /**
   * Starts as UNKNOWN, which checkData never sets, so the first data received always counts as a
   * state change.
   */
  private PasswordState currentState;
  private ChangePasswordDialog forcePasswordChangeDialog;
  private SIPCommDialog softWarningDialog;
  private PasswordExpiryNotificationBar notificationBar;

  /**
   * Seconds from the last checkData until expiry, negative once past; recomputed only when the
   * password ages and is not flagged expired, so otherwise it keeps its earlier value.
   */
  private long timeToExpirySec;
  private ResourceManagementService resources;

  /**
   * One background thread runs timerTask; stop cancels it for good.
   */
  private Timer timer = new Timer("PasswordExpiry timer");
  private TimerTask timerTask;
  
  /**
   * Set when the timer requests a refresh and cleared when data reaches checkData, so
   * networkIsNowConnected re-requests only a refresh still outstanding.
   */
  private boolean waitingForNewData;
  
  public PasswordExpiryManager(PasswordExpiryNotificationBar notifBar) {
    resources = ChangePasswordActivator.getResources();
    notificationBar = notifBar;
    passwordAges = false;
    currentState = PasswordState.UNKNOWN;
    waitingForNewData = false;
    // The fields are set before this request so the callback finds them ready whenever it arrives.
    ChangePasswordActivator.getClassOfServiceService().getClassOfService(this);
  }
  
  //////// interface to CPCosGetterCallback /////////////////////////////////////
  @Override
  public void onCosReceived(CPCos classOfService) {
    logger.debug("CoS changed");
    checkData(classOfService);
  }
  
  /**
   * Get the password expiry data and work out what we're supposed to do with it
   * i.e, tell the user that it expires in a few days, or force them to change it now.
   * 
   * Also refresh the timer with the next state change or data refresh time.
   */
  private void checkData(CPCos cos) {
    waitingForNewData = false;
    int maxPwAgeDays = cos.getMaximumPasswordAge();
    Date pwChangedDate = cos.getPasswordChangedDate();
    boolean passwordExpired = cos.getIsPasswordAged();
    passwordAges = ((maxPwAgeDays != 0) && (pwChangedDate != null));

    logger.debug("Password expiry settings: Password ages? " + passwordAges + "; Max age (days): " + maxPwAgeDays + 
      "; Last changed: " + pwChangedDate);

    // The server's expired flag takes precedence over the computed age, so an expired password is
    // forced to change even without aging settings.
    if(passwordExpired) {
      logger.info("Password is expired.");
      setState(PasswordState.EXPIRED);
    }
    else if(passwordAges) {

      // Work out number of days until the password expires
      Calendar c = Calendar.getInstance();
      c.setTime(pwChangedDate);
      // Hour 24 on the change day rolls the lenient Calendar to midnight at the start of the next
      // day, so the change day is not counted: a change on day D with a 30-day maximum expires at
      // the start of day D+31.
      c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 24, 0, 0);
      c.add(Calendar.DAY_OF_MONTH, maxPwAgeDays);
      Date pwExpires = c.getTime();
      // Integer division truncates toward zero; a date already passed gives a negative value,
      // which maps to EXPIRED.
      timeToExpirySec = (pwExpires.getTime() - new Date().getTime())/1000;

      setState(PasswordState.getStateFromTimeToExpiry(timeToExpirySec));
    }
    else {
      // No aging settings and no expired flag leave nothing to warn about; this also clears the
      // bar and any pending task.
      setState(PasswordState.OK);
    }
  }
  
  /**
   * Everything below runs only on a transition; a repeated state leaves the bar, dialogs and timer
   * as they are, so a refresh yielding the same state schedules no new task.
   */
  private void setState(PasswordState newState) {
    if(currentState != newState) {
      logger.info("State changed from " + currentState + " to " + newState);
      currentState = newState;
      
      // OK cancels the pending task here, but when the password still ages the branch below
      // schedules a new one for the five-day threshold.
      if(currentState == PasswordState.OK) {
        logger.debug("State OK - clear everything up");
        hideNotificationBar();
        if(timerTask != null) {
          timerTask.cancel();
          timerTask = null;
        }
      }
      else {
        logger.debug("Show the notification bar");
        showNotificationBar();
      }
      
      // EXPIRED schedules no task, since no later state follows it.
      if(currentState == PasswordState.EXPIRED) {
        forcePasswordChange();
      }
      else {
        if(passwordAges) {
          // Delay until the next threshold; getStateFromTimeToExpiry compares strictly, so the
          // extra seconds make the refresh land past the boundary and report the new state.
          long timeToStateChangeSecs = currentState.getTimeToNextStateChange(timeToExpirySec);
          
          // add a few seconds for safety
          timeToStateChangeSecs += 10;
          
          long timeToStateChangeMillis = 1000 * timeToStateChangeSecs;
          // Cancelling the earlier task keeps at most one refresh pending.
          if(timerTask != null) {
            logger.warn("Cancelling existing timer task: " + timerTask.scheduledExecutionTime());
            timerTask.cancel();
          }
          // The task only marks data as awaited and asks for a refresh; the state change happens
          // when that data comes back through onCosReceived.
          timerTask = new TimerTask() {
            @Override
            public void run() {
              logger.info("Timer has popped - check status");
              timerTask = null;
              waitingForNewData = true;
              ChangePasswordActivator.getClassOfServiceService().refreshStoredCos();
            }
          };

          // This calendar feeds only the logged wall-clock time; the int cast affects the log, not
          // the delay passed to schedule.
          Calendar cal=Calendar.getInstance();
          cal.setTime(new Date());
          cal.add(Calendar.SECOND, (int)timeToStateChangeSecs);
          logger.info("Scheduling state change in " + timeToStateChangeSecs + " seconds : " + 
            (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")).format(cal.getTime()));
          timer.schedule(timerTask, timeToStateChangeMillis);
        }
        
        // Each countdown state entered opens the warning once more.
        if(currentState.isSoftWarningState()) {
          showSoftWarningDialog();
        }
      }
    }
  }

  private void showSoftWarningDialog() {
    // Called from setState on whichever thread delivered the data, so it re-posts itself to the
    // event thread and returns; the second pass takes the other branch.
    if(!SwingUtilities.isEventDispatchThread()) {
      logger.debug("Will invoke later on EDT");
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          showSoftWarningDialog();
        }
      });
      return;
    }

    logger.debug("Show soft warning dialog");
    // Disposing first keeps at most one warning or forced change dialog open.
    disposeOfOldDialogs();
    softWarningDialog = createSoftWarningDialog();
    // The dialog is modal, so on the event thread this call returns only after a button disposes
    // it.
    softWarningDialog.setVisible(true);
  }

  private SIPCommDialog createSoftWarningDialog() {
    final SIPCommDialog dialog = new SIPCommDialog(false) {

      private static final long serialVersionUID = 0L;

      /*
       * Overridden to do nothing; the dialog will only close when the user
       * clicks the cancel / change password buttons
       */
      @Override
      protected void close(boolean escaped) {
      }
    };
    dialog.setModal(true);
    dialog.setMinimumSize(new ScaledDimension(450, 0));
    dialog.setTitle(resources
        .getI18NString("plugin.changepassword.SOFT_WARNING_TITLE"));
    dialog.setLayout(new GridBagLayout());
    
    // Whole days left, truncated: 200000 seconds gives 200000/3600 = 55, then 55/24 = 2, so the
    // plural text with 2; under 86400 seconds gives 0 and the same-day text.
    int daysTilExpiry = (int) (timeToExpirySec/3600/24);
    
    StyledHTMLEditorPane text = new StyledHTMLEditorPane();
    switch(daysTilExpiry) {
      case 0: text.setText(resources.getI18NString("plugin.changepassword.SOFT_WARNING_TEXT_TODAY")); break;
      case 1: text.setText(resources.getI18NString("plugin.changepassword.SOFT_WARNING_TEXT_DAY")); break;
      default: text.setText(resources.getI18NString("plugin.changepassword.SOFT_WARNING_TEXT_DAYS",
                                                       new String[] { Integer
                                                           .toString(daysTilExpiry) })); break;
    }
    text.setEditable(false);
    text.setOpaque(false);
    text.setContentType("text/html");
    // Fixing the width before reading the preferred height makes the HTML wrap at 400, so the
    // height reflects the wrapped text.
    text.setSize(new ScaledDimension(400, 1000));
    text.setPreferredSize(new ScaledDimension(400, text.getPreferredSize().height));
    
    SIPCommBasicTextButton changePasswordButton = new SIPCommBasicTextButton(
      resources.getI18NString("plugin.changepassword.CHANGE_PASSWORD_BUTTON"));

    // form the panel arrangement of the labels and fields
    GridBagConstraints c = new GridBagConstraints();
    // Row 0 holds the message stretched across the width; row 1 reuses these constraints for the
    // buttons.
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(10, 10, 3, 10);
    c.weightx = 1.0;
    c.gridx = 0;
    c.gridy = 0;
    dialog.add(text, c);

    SIPCommBasicTextButton cancelButton = new SIPCommBasicTextButton(
        resources.getI18NString("service.gui.CANCEL"));
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        logger.user("Cancel button clicked in password expiry window");
        dialog.dispose();
      }
    });

    changePasswordButton.setEnabled(true);
    // Disposes the warning before opening the change dialog, so the two are never shown together.
    changePasswordButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        logger.user("Change password button clicked in password expiry window");
        dialog.dispose();
        displayChangePasswordDialog();
      }
    });

    JPanel buttonsPanel = new TransparentPanel(new FlowLayout(
        FlowLayout.RIGHT));
    // Right-to-left orientation reverses the flow, putting the change button rightmost on Mac;
    // elsewhere cancel is rightmost.
    if (OSUtils.IS_MAC)
    {
        buttonsPanel.setComponentOrientation(
                ComponentOrientation.RIGHT_TO_LEFT);
    }
    buttonsPanel.add(changePasswordButton);
    buttonsPanel.add(cancelButton);

    c.anchor = GridBagConstraints.LINE_END;
    c.weightx = 0.0;
    c.gridy = 1;
    dialog.add(buttonsPanel, c);
    return dialog;
  }

  /**
   * Opened from the soft warning with the no-argument constructor, unlike forcePasswordChange,
   * which passes true; focus goes to the old password field once setVisible returns.
   */
  protected void displayChangePasswordDialog() {
    ChangePasswordDialog pwDialog = new ChangePasswordDialog();
    
    pwDialog.setVisible(true);
    pwDialog.txtOldPassword.requestFocus();
  }

  private void forcePasswordChange() {
    // Same event-thread hand-off as showSoftWarningDialog.
    if(!SwingUtilities.isEventDispatchThread()) {
      logger.debug("Will invoke later on EDT");
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          forcePasswordChange();
        }
      });
      return;
    }
    
    logger.debug("Force password change dialog");
    disposeOfOldDialogs();
    // Kept in a field, unlike the dialog from displayChangePasswordDialog, so a later state change
    // can dispose it.
    forcePasswordChangeDialog = new ChangePasswordDialog(true);
    
    forcePasswordChangeDialog.setVisible(true);
    forcePasswordChangeDialog.txtOldPassword.requestFocus();
  }

  /**
   * Hides, disposes and clears whichever managed dialog exists, so a second call finds nothing to
   * do.
   */
  private void disposeOfOldDialogs() {
    if(softWarningDialog != null) {
      softWarningDialog.setVisible(false);
      softWarningDialog.dispose();
      softWarningDialog = null;
    }
    
    if(forcePasswordChangeDialog != null) {
      forcePasswordChangeDialog.setVisible(false);
      forcePasswordChangeDialog.dispose();
      forcePasswordChangeDialog = null;
    }
  }

  private void hideNotificationBar() {
    notificationBar.setVisible(false);
  }

  private void showNotificationBar() {
    notificationBar.setVisible(true);
  }

  /**
   * After Timer.cancel the timer cannot schedule again, so a stopped manager does not restart.
   */
  public void stop() {
    hideNotificationBar();
    ChangePasswordActivator.getClassOfServiceService().unregisterCallback(this);
    timer.cancel();
  }

  /**
   * Re-requests only a refresh started by the timer whose data has not yet reached checkData.
   */
  protected void networkIsNowConnected() {
    logger.info("Network now up; are we waiting for data? " + waitingForNewData);
    if(waitingForNewData) {
      ChangePasswordActivator.getClassOfServiceService().refreshStoredCos();
    }
  }

  /**
   * Test hook that feeds the given class of service data straight into
   * checkData(). Should never be called in normal operation.
   *
   * @param dummyCos
   *          the class of service data to check
   */
  public void testMethod(CPCos dummyCos) {
    logger.error("!! TEST METHOD CALLED !! SHOULD NOT HAPPEN !!");
    checkData(dummyCos);
  }
}
