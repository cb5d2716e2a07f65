package net.java.dalvinix.communicator.plugin.conference.zoom;

import net.java.dalvinix.communicator.util.Logger;

/**
 * Forwards macOS "application became active" notifications from the native library to the
 * conference service.
 */
public class ZoomMeetingMacOpener {

  private static final Logger sLog = Logger.getLogger(ZoomMeetingMacOpener.class);

  /**
   * Registers for notifications that the application has become active,
   * which are delivered to applicationDidBecomeActive.
   */
  public static native void registerForNotifications();
  public static void nativeRegisterForNotifications() {
    registerForNotifications();
  }

  /**
   * Unregisters for notifications that the application has become active.
   */
  public static native void unregisterForNotifications();
  public static void nativeUnregisterForNotifications() {
    unregisterForNotifications();
  }

  /**
   * Called when our application becomes active via a notification issued by OSX.
   * Requests that the open Meeting call be displayed.
   */
  public static void applicationDidBecomeActive() {
    try {
      sLog.debug("Application became active - dispatch display meeting call");
      // The display is handed to the threading service so the native callback returns without
      // waiting for it.
      ZoomActivator.getThreadingService().submit("ZoomMeetingMacOpener", new Runnable() {
        @Override
        public void run() {
          sLog.debug("Application became active - open any active meeting");
          ZoomActivator.getConferenceService().displayActiveMeeting();
        }
      });
    } catch (Exception e) {
      sLog.error("Hit exception while trying to display the active meeting", e);
    }
  }

  static class LoadNativeLib {
    public static void loadNativeLib() {
      System.loadLibrary("jnmacmeetingopen");
    }
  }
  static {
    LoadNativeLib.loadNativeLib();
  }
}
