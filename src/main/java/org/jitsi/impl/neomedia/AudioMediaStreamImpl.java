/*
 * Adds RFC 4733 DTMF to the audio stream. startSendingDTMF and stopSendingDTMF only set state; the
 * base class's sender thread calls sendSpecialFrame every frame, and while a tone is set that call
 * replaces the audio frame with a telephone-event packet. Received packets of the negotiated
 * telephone-event type stop here and only record the last event code; all others go to the base
 * class to be played.
 */
package org.jitsi.impl.neomedia;

import java.io.IOException;

import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.neomedia.AudioMediaStream;
import org.jitsi.service.neomedia.SrtpControl;
import org.jitsi.service.neomedia.StreamConnector;
import org.jitsi.service.neomedia.device.MediaDevice;

/**
 * An audio stream that sends DTMF as RFC 4733 telephone-events: while a tone
 * lasts, each frame is an event packet with the event's start timestamp and
 * its growing duration; its end is sent three times with the E bit.
 */
public class AudioMediaStreamImpl
    extends MediaStreamImpl
    implements AudioMediaStream
{
    private static final Logger logger = Logger.getLogger(AudioMediaStreamImpl.class);

    /**
     * A character's index in this string is its RFC 4733 event code: digits 0–9, * 10, # 11, A–D
     * 12–15.
     */
    private static final String TONES = "0123456789*#ABCD";

    /**
     * Sent in the low six bits as the tone's level; 10 means -10 dBm0.
     */
    private static final int VOLUME = 10;

    /**
     * -1 while no tone is being sent.
     */
    private volatile int event = -1;

    private volatile boolean ending;

    private long eventTimestamp;

    private int eventDuration;

    private boolean eventStarted;

    private volatile int lastReceivedEvent = -1;

    public AudioMediaStreamImpl(StreamConnector connector, MediaDevice device,
                                SrtpControl srtpControl)
    {
        super(connector, device, srtpControl);
    }

    @Override
    public void startSendingDTMF(char tone)
    {
        // Lowercase a–d are accepted through toUpperCase.
        int code = TONES.indexOf(Character.toUpperCase(tone));
        if (code < 0)
            throw new IllegalArgumentException("Not a DTMF tone: " + tone);
        // Shares the lock with sendSpecialFrame, so a new tone starts between frames with a fresh
        // timestamp and duration.
        synchronized (this)
        {
            eventStarted = false;
            ending = false;
            event = code;
        }
        logger.info("Start DTMF " + tone);
    }

    @Override
    public void stopSendingDTMF()
    {
        ending = true;
    }

    /**
     * @return the last DTMF tone received, or 0 if none
     */
    public char getLastReceivedDTMF()
    {
        int code = lastReceivedEvent;
        // Codes outside 0–15 also give 0.
        return code < 0 || code >= TONES.length() ? 0 : TONES.charAt(code);
    }

    @Override
    protected synchronized boolean sendSpecialFrame(int samplesPerFrame)
        throws IOException
    {
        if (event < 0)
            return false;
        byte pt = getDynamicPayloadType(MediaUtils.TELEPHONE_EVENT);
        // Without a negotiated payload type, the tone is dropped rather than queued.
        if (pt < 0)
        {
            logger.warn("No telephone-event payload type negotiated, DTMF not sent");
            event = -1;
            return false;
        }
        if (!eventStarted)
        {
            eventStarted = true;
            // Every packet of one event carries the timestamp of its first frame.
            eventTimestamp = rtpTimestamp;
            eventDuration = 0;
        }
        // At 8000 Hz each frame adds 160, giving durations 160, 320, 480 and so on; only the low
        // 16 bits go on the wire.
        eventDuration += samplesPerFrame;
        // Read once: a stop arriving while this frame is sent must still get its end packets.
        boolean end = ending;
        int repeats = end ? 3 : 1;
        for (int i = 0; i < repeats; i++)
        {
            byte[] payload = new byte[] {
                (byte) event,
                (byte) ((end ? 0x80 : 0) | VOLUME),
                (byte) (eventDuration >> 8),
                (byte) eventDuration};
            // The marker is set only on the event's first packet.
            sendRtp(pt, eventDuration == samplesPerFrame && i == 0, eventTimestamp, payload);
        }
        // Once the end packets are sent, the next frame is audio again.
        if (end)
            event = -1;
        return true;
    }

    @Override
    protected void received(byte payloadType, byte[] payload)
    {
        // A -1 from getDynamicPayloadType never matches, since received types are 0–127; shorter
        // payloads fall through to the base class.
        if (payloadType == getDynamicPayloadType(MediaUtils.TELEPHONE_EVENT)
            && payload.length >= 4)
        {
            int code = payload[0] & 0xFF;
            if (code != lastReceivedEvent)
                logger.info("Received DTMF event " + code);
            lastReceivedEvent = code;
            return;
        }
        super.received(payloadType, payload);
    }
}
