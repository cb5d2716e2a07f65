/*
 * Implements an RTP stream with two daemon threads started by start. A sender asks
 * sendSpecialFrame for a subclass packet every 20 ms, or else G.711-codes a captured frame, and
 * writes the result through sendRtp. A receiver parses each datagram's RTP header and hands the
 * payload type and payload to received. Target, format, direction and mute are volatile fields the
 * threads reread, so setters take effect at the next frame or packet. stop clears started, then
 * interrupts and joins both threads; close also cleans up the SRTP control.
 */
package org.jitsi.impl.neomedia;

import java.io.IOException;
import java.net.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.impl.neomedia.codec.G711;
import org.jitsi.impl.neomedia.device.MediaDeviceImpl;
import org.jitsi.impl.neomedia.transform.srtp.SrtpControlNullImpl;
import org.jitsi.service.neomedia.*;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * An RTP stream (RFC 3550) over the data socket of a stream connector. Every
 * 20 ms it captures a frame from its device (silence while muted), codes it
 * in the stream's format (G.711) and sends it to the target; packets that
 * arrive are counted and, where the format is the stream's, decoded and
 * played. Sending and receiving follow the stream's direction.
 */
public class MediaStreamImpl
    implements MediaStream
{
    private static final Logger logger = Logger.getLogger(MediaStreamImpl.class);

    /**
     * The length of one packet's audio, in milliseconds.
     */
    static final int FRAME_MS = 20;

    /**
     * Gives random starting values for the SSRC, sequence number and timestamp, as RFC 3550 asks.
     */
    private static final SecureRandom random = new SecureRandom();

    private StreamConnector connector;

    private MediaDevice device;

    private final SrtpControl srtpControl;

    private volatile MediaStreamTarget target;

    private volatile MediaFormat format;

    private volatile MediaDirection direction = MediaDirection.SENDRECV;

    private volatile boolean mute;

    private String name;

    private RTPTranslator translator;

    /**
     * Guarded by its own monitor rather than the stream's, so lookups don't wait on sendRtp.
     */
    private final Map<Byte, MediaFormat> dynamicPayloadTypes = new HashMap<>();

    /**
     * Held as an unsigned 32-bit value in a long.
     */
    private final long localSSRC = random.nextInt() & 0xFFFFFFFFL;

    /**
     * -1 until the first valid packet arrives, then the SSRC of the latest one.
     */
    private volatile long remoteSSRC = -1;

    /**
     * Kept within 16 bits, 0–65535.
     */
    private int sequenceNumber = random.nextInt(0x10000);

    /**
     * The RTP timestamp of the next frame.
     */
    protected long rtpTimestamp = random.nextInt() & 0xFFFFFFFFL;

    /**
     * Atomic because the sender and receiver threads update them while other threads read them.
     */
    private final AtomicLong packetsSent = new AtomicLong();

    private final AtomicLong packetsReceived = new AtomicLong();

    /**
     * Both loops poll this, and clearing it is how they are told to end.
     */
    private volatile boolean started;

    private Thread sender;

    private Thread receiver;

    /**
     * @param connector the local sockets, or null to set later
     * @param device the device to capture from and play on
     * @param srtpControl the SRTP control, or null for plain RTP
     */
    public MediaStreamImpl(StreamConnector connector, MediaDevice device, SrtpControl srtpControl)
    {
        this.connector = connector;
        this.device = device;
        // Null becomes a no-op control, so close can always call cleanup.
        this.srtpControl = srtpControl == null ? new SrtpControlNullImpl() : srtpControl;
    }

    @Override
    public synchronized void start()
    {
        // A second start does nothing.
        if (started)
            return;
        // Without a socket, started stays false, so start can be called again after setConnector.
        if (connector == null || connector.getDataSocket() == null)
        {
            logger.warn("Stream " + name + " has no socket, not started");
            return;
        }
        started = true;
        receiver = new Thread(this::receiveLoop, "RTP receiver " + name);
        // As daemon threads, a stream left running doesn't keep the JVM alive.
        receiver.setDaemon(true);
        receiver.start();
        sender = new Thread(this::sendLoop, "RTP sender " + name);
        sender.setDaemon(true);
        sender.start();
        logger.info("Started stream " + name + " " + format + " " + direction + " to " + target);
    }

    @Override
    public void stop()
    {
        Thread s;
        Thread r;
        synchronized (this)
        {
            // Threads are taken and cleared under the lock but joined after releasing it, because
            // sendRtp and sendSpecialFrame need this lock, and joining while holding it could
            // stall the sender until the 1 s timeout.
            if (!started)
                return;
            started = false;
            s = sender;
            r = receiver;
            sender = null;
            receiver = null;
        }
        for (Thread t : new Thread[] {s, r})
        {
            if (t != null)
            {
                // The interrupt wakes the sender's sleep, while the receiver notices started
                // within its 200 ms socket timeout; each join waits at most 1 s.
                t.interrupt();
                try
                {
                    t.join(1000);
                }
                catch (InterruptedException e)
                {
                    // Restores the caller's interrupt flag; the other thread is still interrupted,
                    // but a join on it then returns at once.
                    Thread.currentThread().interrupt();
                }
            }
        }
        logger.info("Stopped stream " + name + ": sent " + packetsSent
            + ", received " + packetsReceived + " packets");
    }

    @Override
    public void close()
    {
        stop();
        srtpControl.cleanup();
    }

    @Override
    public boolean isStarted()
    {
        return started;
    }

    private void sendLoop()
    {
        // Deadlines follow a fixed schedule instead of sleeping a set time after each send, so
        // send time doesn't add up: a 5 ms send leaves a 15 ms sleep, and a late frame skips the
        // sleep to catch up.
        long next = System.nanoTime();
        while (started)
        {
            try
            {
                sendFrame();
            }
            catch (IOException e)
            {
                // Errors after stop, such as from a closed socket, aren't logged. While running, a
                // failure skips the rest of the frame, including its timestamp advance, but keeps
                // the schedule.
                if (started)
                    logger.warn("Sending RTP failed: " + e.getMessage());
            }
            next += FRAME_MS * 1_000_000L;
            long sleepNanos = next - System.nanoTime();
            if (sleepNanos > 0)
            {
                try
                {
                    // Thread.sleep takes whole milliseconds plus leftover nanoseconds, so 15 300
                    // 000 ns becomes 15 ms and 300 000 ns.
                    Thread.sleep(sleepNanos / 1_000_000L, (int) (sleepNanos % 1_000_000L));
                }
                catch (InterruptedException e)
                {
                    // An interrupt, as sent by stop, ends the loop.
                    return;
                }
            }
        }
    }

    /**
     * Sends the next frame: nothing if the direction or format allow no
     * sending, else the captured (or silent) audio.
     *
     * @throws IOException if the socket fails
     */
    protected void sendFrame()
        throws IOException
    {
        // Read once, so one frame uses a consistent format and target even if setters run
        // meanwhile.
        MediaFormat fmt = format;
        MediaStreamTarget to = target;
        // When nothing may be sent, the timestamp doesn't advance either.
        if (fmt == null || to == null || !direction.allowsSending())
            return;

        // At a clock rate of 8000, 8000 × 20 / 1000 = 160 samples per frame.
        int samplesPerFrame = (int) (fmt.getClockRate() * FRAME_MS / 1000);
        if (!sendSpecialFrame(samplesPerFrame))
        {
            byte[] payload = encode(fmt, samplesPerFrame);
            // Formats other than PCMU and PCMA produce no packet.
            if (payload != null)
                sendRtp(fmt.getRTPPayloadType(), false, rtpTimestamp, payload);
        }
        // Advances after each frame that got this far, sent or not, and wraps at 2^32: 0xFFFFFF80
        // + 160 gives 0x20.
        rtpTimestamp = (rtpTimestamp + samplesPerFrame) & 0xFFFFFFFFL;
    }

    /**
     * Lets a subclass send something else in place of a frame of audio.
     *
     * @param samplesPerFrame the samples one frame lasts
     * @return whether it sent the frame
     * @throws IOException if the socket fails
     */
    protected boolean sendSpecialFrame(int samplesPerFrame)
        throws IOException
    {
        return false;
    }

    private byte[] encode(MediaFormat fmt, int samplesPerFrame)
    {
        // Starts as zeros, so a muted stream or one without a MediaDeviceImpl sends coded silence.
        short[] samples = new short[samplesPerFrame];
        if (!mute && device instanceof MediaDeviceImpl)
            ((MediaDeviceImpl) device).read(samples, fmt.getClockRate());
        // G.711 codes each 16-bit sample in one byte, so the payload has as many bytes as there
        // are samples.
        byte[] payload = new byte[samplesPerFrame];
        String encoding = fmt.getEncoding();
        if ("PCMU".equalsIgnoreCase(encoding))
        {
            for (int i = 0; i < samplesPerFrame; i++)
                payload[i] = G711.linearToUlaw(samples[i]);
        }
        else if ("PCMA".equalsIgnoreCase(encoding))
        {
            for (int i = 0; i < samplesPerFrame; i++)
                payload[i] = G711.linearToAlaw(samples[i]);
        }
        else
        {
            return null;
        }
        return payload;
    }

    /**
     * Sends one RTP packet to the target's data address.
     *
     * @param payloadType the payload type
     * @param marker the marker bit
     * @param timestamp the RTP timestamp
     * @param payload the payload
     * @throws IOException if the socket fails
     */
    protected synchronized void sendRtp(byte payloadType, boolean marker, long timestamp,
                                        byte[] payload)
        throws IOException
    {
        MediaStreamTarget to = target;
        // Without a target or connector, the packet is dropped without error and isn't counted.
        if (to == null || connector == null)
            return;
        byte[] packet = new byte[12 + payload.length];
        // Version 2 with no padding, extension or CSRCs, which makes a fixed 12-byte header.
        packet[0] = (byte) 0x80;
        // The marker goes in the top bit and the payload type in the low seven; PCMU (0) with the
        // marker gives 0x80.
        packet[1] = (byte) ((marker ? 0x80 : 0) | (payloadType & 0x7F));
        packet[2] = (byte) (sequenceNumber >> 8);
        packet[3] = (byte) sequenceNumber;
        // The method is synchronized, so sequence numbers stay unique and in send order; 65535
        // wraps to 0.
        sequenceNumber = (sequenceNumber + 1) & 0xFFFF;
        // Only the low 32 bits of the timestamp and SSRC reach the packet, in network byte order.
        putInt(packet, 4, timestamp);
        putInt(packet, 8, localSSRC);
        System.arraycopy(payload, 0, packet, 12, payload.length);
        connector.getDataSocket().send(
            new DatagramPacket(packet, packet.length, to.getDataAddress()));
        // Counted only once the socket has accepted the datagram.
        packetsSent.incrementAndGet();
    }

    private static void putInt(byte[] buf, int offset, long value)
    {
        // Big-endian; bits above the low 32 are dropped.
        buf[offset] = (byte) (value >> 24);
        buf[offset + 1] = (byte) (value >> 16);
        buf[offset + 2] = (byte) (value >> 8);
        buf[offset + 3] = (byte) value;
    }

    private void receiveLoop()
    {
        // The socket is fixed for the life of this loop, so a later setConnector doesn't affect
        // it.
        DatagramSocket socket = connector.getDataSocket();
        // One buffer is reused for every packet, and the payload is copied out before the next
        // receive; datagrams longer than 2048 bytes are cut to that length.
        byte[] buf = new byte[2048];
        try
        {
            // The timeout lets the loop recheck started at least every 200 ms.
            socket.setSoTimeout(200);
        }
        catch (SocketException e)
        {
            logger.warn("Cannot set RTP socket timeout: " + e.getMessage());
        }
        while (started)
        {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try
            {
                socket.receive(packet);
            }
            catch (SocketTimeoutException e)
            {
                continue;
            }
            catch (IOException e)
            {
                if (started)
                    logger.warn("Receiving RTP failed: " + e.getMessage());
                // Any other socket error ends the receiver for good, while the sender keeps
                // running.
                return;
            }
            // Drops, without counting, datagrams shorter than the fixed header or not of RTP
            // version 2.
            if (packet.getLength() < 12 || (buf[0] & 0xC0) != 0x80)
                continue;
            packetsReceived.incrementAndGet();
            // Bytes 8–11 hold the sender's SSRC.
            remoteSSRC = ((buf[8] & 0xFFL) << 24) | ((buf[9] & 0xFF) << 16)
                | ((buf[10] & 0xFF) << 8) | (buf[11] & 0xFF);
            int end = packet.getLength();
            // Adds four bytes per CSRC, so a CSRC count of 2 gives 20.
            int headerLength = 12 + 4 * (buf[0] & 0x0F);
            // When the X bit is set, skips the 4-byte extension header plus its length in 32-bit
            // words, reading that length only if those four bytes lie within the packet.
            if ((buf[0] & 0x10) != 0 && headerLength + 4 <= end)
                headerLength += 4 + 4 * (((buf[headerLength + 2] & 0xFF) << 8)
                    | (buf[headerLength + 3] & 0xFF));
            // When the P bit is set, the last byte counts the padding bytes to drop; a count
            // larger than the packet leaves nothing.
            if ((buf[0] & 0x20) != 0)
                end = Math.max(0, end - (buf[end - 1] & 0xFF));
            byte payloadType = (byte) (buf[1] & 0x7F);
            // A header longer than what is left gives an empty payload instead of an exception.
            byte[] payload = Arrays.copyOfRange(buf, Math.min(headerLength, end),
                                                end);
            // Runs on the receiver thread; subclasses override received to see packets first.
            received(payloadType, payload);
        }
    }

    /**
     * Handles the payload of a packet that arrived.
     *
     * @param payloadType its payload type
     * @param payload its payload
     */
    protected void received(byte payloadType, byte[] payload)
    {
        MediaFormat fmt = format;
        // Plays only packets of the stream's own payload type, and only when the direction allows
        // receiving and the device is a MediaDeviceImpl; other packets were counted but are
        // dropped.
        if (fmt == null || payloadType != fmt.getRTPPayloadType()
            || !direction.allowsReceiving() || !(device instanceof MediaDeviceImpl))
            return;
        // One sample per G.711 byte.
        short[] samples = new short[payload.length];
        boolean ulaw = "PCMU".equalsIgnoreCase(fmt.getEncoding());
        boolean alaw = "PCMA".equalsIgnoreCase(fmt.getEncoding());
        if (!ulaw && !alaw)
            return;
        for (int i = 0; i < payload.length; i++)
            samples[i] = ulaw ? G711.ulawToLinear(payload[i]) : G711.alawToLinear(payload[i]);
        ((MediaDeviceImpl) device).play(samples, samples.length, fmt.getClockRate());
    }

    /**
     * @return the payload type negotiated for an encoding, or -1
     */
    protected byte getDynamicPayloadType(String encoding)
    {
        // Returns the first match in the map's iteration order, compared without regard to case;
        // if one encoding sits under two types, which one comes back is not fixed.
        synchronized (dynamicPayloadTypes)
        {
            for (Map.Entry<Byte, MediaFormat> entry : dynamicPayloadTypes.entrySet())
            {
                if (entry.getValue().getEncoding().equalsIgnoreCase(encoding))
                    return entry.getKey();
            }
        }
        return -1;
    }

    @Override
    public synchronized void setConnector(StreamConnector connector)
    {
        // Takes effect for the next start and for each later sendRtp; a running receiver keeps its
        // socket.
        this.connector = connector;
    }

    @Override
    public void setTarget(MediaStreamTarget target)
    {
        this.target = target;
    }

    @Override
    public MediaStreamTarget getTarget()
    {
        return target;
    }

    @Override
    public void setDevice(MediaDevice device)
    {
        this.device = device;
    }

    @Override
    public MediaDevice getDevice()
    {
        return device;
    }

    @Override
    public void setFormat(MediaFormat format)
    {
        this.format = format;
    }

    @Override
    public MediaFormat getFormat()
    {
        return format;
    }

    @Override
    public void setDirection(MediaDirection direction)
    {
        this.direction = direction;
    }

    @Override
    public MediaDirection getDirection()
    {
        return direction;
    }

    @Override
    public void setMute(boolean mute)
    {
        this.mute = mute;
    }

    @Override
    public boolean isMute()
    {
        return mute;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void addDynamicRTPPayloadType(byte payloadType, MediaFormat format)
    {
        synchronized (dynamicPayloadTypes)
        {
            dynamicPayloadTypes.put(payloadType, format);
        }
    }

    @Override
    public Map<Byte, MediaFormat> getDynamicRTPPayloadTypes()
    {
        synchronized (dynamicPayloadTypes)
        {
            // A copy taken under the lock, so callers can neither change the stream's map nor race
            // with it.
            return new HashMap<>(dynamicPayloadTypes);
        }
    }

    @Override
    public SrtpControl getSrtpControl()
    {
        return srtpControl;
    }

    @Override
    public void setRTPTranslator(RTPTranslator translator)
    {
        this.translator = translator;
    }

    /**
     * @return the translator set, or null
     */
    public RTPTranslator getRTPTranslator()
    {
        return translator;
    }

    @Override
    public long getLocalSourceID()
    {
        return localSSRC;
    }

    @Override
    public long getRemoteSourceID()
    {
        // -1 until a packet has been received.
        return remoteSSRC;
    }

    @Override
    public long getPacketsReceived()
    {
        return packetsReceived.get();
    }

    @Override
    public long getPacketsSent()
    {
        return packetsSent.get();
    }
}
