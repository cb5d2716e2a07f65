/*
 * Builds a media manager and a SIP manager when constructed, then starts a background timer that
 * keeps sending one fixed plain-text SIP message through that SIP manager. The timer task reads
 * the shared sipManager field on each run.
 */
package net.java.dalvinix.communicator.sip.simple;

import java.util.Timer;
import java.util.TimerTask;

import net.java.dalvinix.communicator.common.Console;
import net.java.dalvinix.communicator.media.MediaManager;
import net.java.dalvinix.communicator.sip.CommunicationsException;
import net.java.dalvinix.communicator.sip.SipManager;

public class tuma {
    Timer timer;
    public MessageProcessing messageProcessing = null;
    static final Console console = Console.getConsole(tuma.class);
    public MediaManager mediaManager = null;
    public SipManager sipManager = null;

    public tuma(String mama){
        mediaManager = new MediaManager();
        // The SIP manager is handed the media manager created on the line before, so these two
        // steps must stay in this order.
        sipManager = new SipManager(mediaManager);
        // A Timer made with the no-argument constructor runs on a non-daemon thread, so it keeps
        // running until cancelled.
        timer = new Timer();
        // Send the message every 50 seconds, starting after 50 seconds
        timer.schedule(new sendmsg(), 50000, 50000);
    }
    /**
     * An inner class, so run() can reach the enclosing instance's sipManager and the shared
     * console.
     */
    class sendmsg extends TimerTask{
        public void run(){
            String s = "poa kabisa jamila";
            // getBytes() with no argument encodes with the platform's default charset.
            byte[] messbody = s.getBytes();
            console.debug("time: ");
            try {
                // Catching the failure keeps the exception from leaving run(), which would stop
                // the Timer thread and cancel every later send.
                sipManager.sendMessage("sip:bob@open-ims.test", messbody, "text/plain", "ascii");
            } catch (CommunicationsException ex) {
                console.debug("Failed to send periodic message: " + ex);
            }
        }
    }

}
