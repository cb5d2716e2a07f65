/*
 * Serves HTTP GET and PUT requests under the commportal root: it reads or changes the desktop
 * client's Call Manager state and reads the unread voicemail count, reaching the needed GUI
 * objects through reflection on their private fields. A PUT maps a state name to an enum value,
 * fires a synthetic click on that state's menu item, fills in the forward dialog when forwarding,
 * then polls the status bar until its status field matches. The click and the polling each run
 * through TimeoutTaskRunner with the inherited timeout. The forward dialog found during the click
 * step is kept in a field and read by the later steps of the same request.
 */
package net.java.dalvinix.communicator.impl.fvuiserver.route;

import fi.iki.elonen.NanoHTTPD;

import java.awt.event.ActionEvent;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.swing.JMenuItem;

import net.java.dalvinix.communicator.impl.fvuiserver.task.TimeoutTaskRunner;
import net.java.dalvinix.communicator.impl.gui.GuiActivator;
import net.java.dalvinix.communicator.plugin.callmanager.AbstractCallManagerStatusBar;
import net.java.dalvinix.communicator.plugin.callmanager.CallManagerStatesEnum;
import net.java.dalvinix.communicator.plugin.callmanager.bcm.BCMStatusBar;
import net.java.dalvinix.communicator.plugin.callmanager.ecm.ECMStatusBar;
import net.java.dalvinix.communicator.plugin.desktoputil.SIPCommEnterTextDialog;
import net.java.dalvinix.communicator.plugin.voicemailbutton.VoicemailButton;
import net.java.dalvinix.communicator.plugin.voicemailbutton.VoicemailButtonActivator;
import net.java.dalvinix.communicator.plugin.voicemailbutton.VoicemailButtonComponent;
import net.java.dalvinix.communicator.util.Logger;

public class CommPortalRoute extends AbstractRoute {
   private static final Logger logger = Logger.getLogger(CommPortalRoute.class);
   public static final String ROOT = "/commportal";
   public static final String CALL_MANAGER_STATUS = "/callmanager";
   public static final String VOICE_MAIL = "/voicemail";

   private static final String AVAILABLE = "available";
   private static final String FORWARD = "forward";
   private static final String DND = "dnd";

   /**
    * Inverse lookup tables filled by the constructor; the name keys are lower case, which is why a
    * requested state is lower-cased before lookup.
    */
   private Map<CallManagerStatesEnum, String> stateToName = new HashMap<>();
   private Map<String, CallManagerStatesEnum> nameToState = new HashMap<>();

   /**
    * Cleared at the start of every performAction, written by its polling task once the dialog
    * appears, then read by changeCallManagerStatus to fill in the forwarding number.
    */
   private SIPCommEnterTextDialog mForwardDialog = null;

   private static final long WAITING_TIME_MILLISECONDS = 2000;

   public CommPortalRoute(NanoHTTPD.IHTTPSession session, Matcher routeMatcher) {
      super(session, routeMatcher);
      populateStateMaps();
   }

   public NanoHTTPD.Response processGet() {
      NanoHTTPD.Response.IStatus status = NanoHTTPD.Response.Status.NOT_FOUND;
      // Group 2 holds the sub-route, so a request for "/commportal/callmanager" starts the message
      // as that path; any other sub-route leaves the status NOT_FOUND.
      String subRoute = routeMatcher.group(2);
      message = ROOT + subRoute;

      switch (subRoute) {
         case CALL_MANAGER_STATUS:
            message += "\nGet Call Manager Status:";
            status = retrieveCallManagerStatus();
            break;

         case VOICE_MAIL:
            message += "\nVoice Mail Status:";
            status = retrieveVoiceMailStatus();
            break;

         default:
            message += "\nInvalid URI";
            break;
      }

      return createResponse(status);
   }

   /**
    * Only the Call Manager sub-route accepts a PUT; every other sub-route answers NOT_FOUND.
    */
   public NanoHTTPD.Response processPut() {
      NanoHTTPD.Response.IStatus status = NanoHTTPD.Response.Status.NOT_FOUND;
      String subRoute = routeMatcher.group(2);
      message = ROOT + subRoute;

      switch (subRoute) {
         case CALL_MANAGER_STATUS:
            message += "\nChange Call Manager Status:";
            status = changeCallManagerStatus();
            break;

         default:
            message += "\nInvalid URI";
            break;
      }

      return createResponse(status);
   }

   private NanoHTTPD.Response.IStatus changeCallManagerStatus() {
      // BAD_REQUEST stays the result when "state" is missing or invalid, or when "forward" comes
      // without "to"; e.g. state=Forward with no "to" adds "to" to requiredParams and returns
      // BAD_REQUEST.
      NanoHTTPD.Response.Status status = NanoHTTPD.Response.Status.BAD_REQUEST;
      List<String> states = params.get("state");
      List<String> to = params.get("to");
      requiredParams.add("state");

      if (isParameterValid(states)) {
         try {
            String newState = decodeURI(states.get(0)).toLowerCase();
            CallManagerStatesEnum cmState = nameToState.get(newState);

            // An unknown name such as "busy" throws NonDefinedStateException, a
            // ForbiddenStateException, so the first catch handles it.
            if (cmState == null) {
               throw new NonDefinedStateException(newState);
            } else if (cmState.equals(CallManagerStatesEnum.FORWARD) && !isParameterValid(to)) {
               requiredParams.add("to");
            } else {
               // A "to" value is decoded for any state but only used when the state is FORWARD.
               String forwardTo = isParameterValid(to) ? decodeURI(to.get(0)) : null;
               status = changeCallManagerStatus(cmState, forwardTo);
            }
         } catch (ForbiddenStateException e) {
            status = handleForbiddenState(e, logger);
         } catch (Exception e) {
            status = handleUnexpectedErrorState(e, logger);
         }
      }

      return status;
   }

   /**
    * Locates the status bar, clicks the menu item for the state, completes the forward dialog if
    * needed, and reports success only after the bar's own status field shows the new state.
    */
   private NanoHTTPD.Response.Status changeCallManagerStatus(CallManagerStatesEnum cmState, String forwardingNumber)
           throws IllegalAccessException, NoSuchFieldException, ForwardDialogNotVisibleException, TimeoutTaskRunner.TimeoutStateException, CallManagerStatusBarNotVisibleException {
      AbstractCallManagerStatusBar statusBar = (AbstractCallManagerStatusBar)GuiActivator.getCallManagerService().getCallManagerMenu();
      EnumMap<CallManagerStatesEnum, JMenuItem> mMenuItems;
      String newState = stateToName.get(cmState);
      String info = "Call Manager State was set to: " + newState;

      if (statusBar == null) throw new CallManagerStatusBarNotVisibleException();

      // The class is compared exactly: ECMStatusBar keeps its items in mMenuItems, and any other
      // class is cast to BCMStatusBar and read from mTopLevelItems; a different subclass fails the
      // cast and ends as an unexpected error in the caller.
      if (statusBar.getClass() == ECMStatusBar.class) {
         ECMStatusBar ecmStatusBar = (ECMStatusBar) statusBar;
         mMenuItems = (EnumMap<CallManagerStatesEnum, JMenuItem>) getField(ecmStatusBar, "mMenuItems");
      } else {
         BCMStatusBar bcmStatusBar = (BCMStatusBar) statusBar;
         mMenuItems = (EnumMap<CallManagerStatesEnum, JMenuItem>) getField(bcmStatusBar, "mTopLevelItems");
      }

      performAction(statusBar, mMenuItems, cmState);

      // If the state is Forward where are also expected to write set the "forwarding to" number
      if (cmState.equals(CallManagerStatesEnum.FORWARD)) {
         // performAction's poll must have found the dialog visible; otherwise the request ends as
         // a forbidden state.
         if (mForwardDialog == null || !mForwardDialog.isVisible()) throw new ForwardDialogNotVisibleException();
         // Setting the entered value, clearing the cancelled flag and hiding the dialog mimics a
         // user typing the number and confirming.
         setField(mForwardDialog, "mNewValue", forwardingNumber);
         setField(mForwardDialog, "mCancelled", false);
         mForwardDialog.setVisible(false);
      }

      // A TimeoutStateException from the wait propagates to the caller's catch clauses, so success
      // is never reported for an unconfirmed change.
      waitForCallManagerStateChange(cmState, statusBar);

      return handleSuccess(info, logger);
   }

   /**
    * Runs the polling task through TimeoutTaskRunner with the inherited timeout, passing the
    * message used when the status never matches.
    */
   private void waitForCallManagerStateChange(CallManagerStatesEnum cmState, AbstractCallManagerStatusBar statusBar) throws TimeoutTaskRunner.TimeoutStateException {
      Runnable task = new Runnable() {
         @Override
         public void run() {
            try {
               CallManagerStatesEnum currentStatus = null;
               do {
                  // Polls with no pause between reads. If a read throws, polling goes on so the
                  // runner still reports a timeout unless the state is confirmed.
                  try {
                     currentStatus = (CallManagerStatesEnum) getFieldWithTimeout(AbstractCallManagerStatusBar.class, statusBar, "mStatus", 1000);
                  } catch (Exception e) {
                     e.printStackTrace();
                     // Returns on interruption so an interrupted task stops polling instead of
                     // spinning.
                     if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) return;
                  }
               } while (!cmState.equals(currentStatus));
            } catch (Exception  e) {
               e.printStackTrace();
            }
         }
      };

      TimeoutTaskRunner.execute(task, timeout, "Call Manager Status not changed");
   }

   private void performAction(AbstractCallManagerStatusBar statusBar, EnumMap<CallManagerStatesEnum, JMenuItem> menuItems, CallManagerStatesEnum cmState) throws TimeoutTaskRunner.TimeoutStateException {
      mForwardDialog = null;
      // The event's source is the menu item mapped to the state; a state missing from the map
      // gives a null source, which the ActionEvent constructor rejects.
      final ActionEvent event = new ActionEvent(menuItems.get(cmState), ActionEvent.ACTION_PERFORMED, "click");

      Runnable task = new Runnable() {
         @Override
         public void run() {
            // The click runs on its own thread so this task can poll for the forward dialog while
            // the handler is still running.
            new Thread(new Runnable() {
               @Override
               public void run() {
                  statusBar.actionPerformed(event);
               }
            }).start();

            // For non-forward states the loop is skipped and the task ends at once; for FORWARD it
            // ends when the dialog field is non-null and visible, or on a read error, after which
            // the caller's visibility check decides.
            while (cmState.equals(CallManagerStatesEnum.FORWARD)  &&
               (mForwardDialog == null || !mForwardDialog.isVisible())) {
               try {
                  mForwardDialog = (SIPCommEnterTextDialog) getFieldWithTimeout(AbstractCallManagerStatusBar.class, statusBar, "mForwardDialog", 1000);
               } catch (Exception e) {
                  e.printStackTrace();
                  break;
               }
            }
         }
      };

      TimeoutTaskRunner.execute(task, timeout, "Forward Dialog isn't visible");
   }

   private NanoHTTPD.Response.IStatus retrieveCallManagerStatus() {
      NanoHTTPD.Response.Status status;

      try {
         // No status bar means the server is unreachable or the subscriber type has none, reported
         // as a forbidden state.
         AbstractCallManagerStatusBar statusBar = (AbstractCallManagerStatusBar)GuiActivator.getCallManagerService().getCallManagerMenu();
         if (statusBar == null) throw new CallManagerStatusBarNotVisibleException();

         CallManagerStatesEnum cmState = (CallManagerStatesEnum) getField(AbstractCallManagerStatusBar.class, statusBar, "mStatus");
         // A status with no entry in the map gives a null name, which is still passed to
         // handleSuccess.
         String stateName = stateToName.get(cmState);
         String info = "Call Manager State is: " + stateName;
         status = handleSuccess(info, logger, stateName);
      } catch (ForbiddenStateException e) {
         status = handleForbiddenState(e, logger);
      } catch (Exception e) {
         status = handleUnexpectedErrorState(e, logger);
      }

      return status;
   }

   private NanoHTTPD.Response.IStatus retrieveVoiceMailStatus() {
      NanoHTTPD.Response.Status status;

      try {
         // Three reflective reads in a row: the activator's static component, the button inside
         // it, then its int counter; a missing field or null along the way ends as an unexpected
         // error.
         VoicemailButtonComponent mComponent = (VoicemailButtonComponent) getStaticField(VoicemailButtonActivator.class, "mComponent");
         VoicemailButton voicemailButton = (VoicemailButton) getField(mComponent, "mComponent");
         int unreadMessages = (int) getField(voicemailButton, "unreadMessages");
         String info = "Unread Messages: " + unreadMessages;
         // With 3 unread messages the info reads "Unread Messages: 3" and the count 3 is passed to
         // handleSuccess.
         status = handleSuccess(info, logger, unreadMessages);
      } catch (Exception e) {
         status = handleUnexpectedErrorState(e, logger);
      }

      return status;
   }

   private void populateStateMaps() {
      // DEFAULT is exposed as "available"; the other two states keep their own names.
      stateToName.put(CallManagerStatesEnum.DEFAULT, AVAILABLE);
      stateToName.put(CallManagerStatesEnum.FORWARD, FORWARD);
      stateToName.put(CallManagerStatesEnum.DND, DND);

      nameToState.put(AVAILABLE, CallManagerStatesEnum.DEFAULT);
      nameToState.put(FORWARD, CallManagerStatesEnum.FORWARD);
      nameToState.put(DND, CallManagerStatesEnum.DND);
   }

   /**
    * Each of these exceptions extends ForbiddenStateException, so the catch clauses turn them into
    * a forbidden-state status rather than an unexpected error; the message lists the three
    * accepted names.
    */
   private class NonDefinedStateException extends ForbiddenStateException {
      NonDefinedStateException(String state) {
         super("The state " + state + " isn' defined. The valid options are: " + AVAILABLE + ", " + DND + " and " + FORWARD);
      }
   }

   private class ForwardDialogNotVisibleException extends ForbiddenStateException {
      ForwardDialogNotVisibleException() {
         super("The Forward Dialog isn't visible");
      }
   }

   private class CallManagerStatusBarNotVisibleException extends ForbiddenStateException {
      CallManagerStatusBarNotVisibleException() {
         super("The Call Manager status bar isn't accessible. Please, check if CommPortal server is up " +
                 "or the subscriber has Call Manager type ICM. Only BCM and ECM subscribers can have a status bar.");
      }
   }
}
