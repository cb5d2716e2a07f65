package net.java.dalvinix.communicator.plugin.conference.impls;

import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Used for registering to receive the applicationDidBecomeActive event used
 * on Macs when a user reactivates the application.
 *
 * Report the event back to the conference service in use so it can display the active meeting window.
 */
public class ZoomMeetingMacOpener {

    private static final Logger sLog = Logger.getLogger(ZoomMeetingMacOpener.class);

    static {
        // Loaded when the class is first used. If the native library is missing, this fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("jnmacmeetingopen");
    }

    /**
     * Calls through to the jnmacmeetingopen native library to register for the events.
     */
    public static native void registerForNotifications();

    /**
     * Calls through to the jnmacmeetingopen native library to unregister for the events.
     */
    public static native void unregisterForNotifications();

    /**
     * Called through JNI when the applicationDidBecomeActive hook is called.
     */
    @SuppressWarnings("unused")
    public static void applicationDidBecomeActive()
    {
        try {
            sLog.debug("Application became active - dispatch display meeting call");
            // The work is handed to the threading service so the JNI callback returns without
            // waiting on the conference service.
            ConferenceActivator.getThreadingService().submit("ZommMeetingMacOpener", new Runnable() {

                @Override
                public void run()
                {
                    sLog.debug("Application became active - open any active meeting");
                    ConferenceActivator.getConferenceService().displayActiveMeeting();
                }
            });
        }
        catch (Exception e) {
            sLog.error("Hit exception while trying to display the active meeting", e);
        }
    }
}
