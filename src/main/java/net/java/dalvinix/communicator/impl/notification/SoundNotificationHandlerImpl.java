package net.java.dalvinix.communicator.impl.notification;

import java.io.*;
import java.net.URL;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.*;

import net.java.dalvinix.communicator.service.notification.*;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.neomedia.device.Device;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.osgi.framework.BundleContext;

/**
 * Plays notification sounds on the media layer's notification device, again
 * and again while the notification's loop condition (the extra
 * {@link #LOOP_CONDITION_EXTRA}, a {@code Callable<Boolean>}) holds and until
 * the notification is stopped.
 */
public class SoundNotificationHandlerImpl
    implements SoundNotificationHandler
{
    private static final Logger logger = Logger.getLogger(SoundNotificationHandlerImpl.class);

    /** The extra of a notification that says whether its sound plays again. */
    public static final String LOOP_CONDITION_EXTRA = "SoundNotificationHandler.loopCondition";

    /** The user setting that mutes notification sounds. */
    public static final String MUTE_PROP =
        "net.java.dalvinix.communicator.impl.notification.SOUND_MUTED";

    /** The extra that tags the notifications of one chat. */
    private static final String TAG_EXTRA = "MessageNotification.tag";

    /** The length of a frame played at a time, in milliseconds. */
    private static final int FRAME_MS = 20;

    private final BundleContext context;

    /** The "go on" flags of the sounds playing, by notification. */
    private final Map<NotificationData, AtomicBoolean> playing = new ConcurrentHashMap<>();

    /**
     * @param context the bundle context the media and configuration services
     * are looked up in
     */
    public SoundNotificationHandlerImpl(BundleContext context)
    {
        this.context = context;
    }

    @Override
    public String getActionType()
    {
        return SoundNotificationAction.ACTION_SOUND;
    }

    @Override
    public boolean isMute()
    {
        ScopedConfigurationService user = userConfig();
        return user != null && user.getBoolean(MUTE_PROP, false);
    }

    @Override
    public void setMute(boolean isMute)
    {
        ScopedConfigurationService user = userConfig();
        if (user != null)
            user.setProperty(MUTE_PROP, isMute);
    }

    private ScopedConfigurationService userConfig()
    {
        ConfigurationService config = ServiceUtils.getService(context, ConfigurationService.class);
        return config == null ? null : config.user();
    }

    @Override
    public void start(SoundNotificationAction action, NotificationData data)
    {
        if (isMute() || action.getDescriptor() == null)
        {
            logger.info("No sound for " + data.getEventType()
                + (action.getDescriptor() == null ? ": none set" : ": muted"));
            return;
        }
        Object condition = data.getExtra(LOOP_CONDITION_EXTRA);
        AtomicBoolean running = new AtomicBoolean(true);
        playing.put(data, running);
        Thread thread = new Thread(() ->
        {
            try
            {
                do
                {
                    logger.info("Playing " + action.getDescriptor() + " for " + data.getEventType());
                    play(new URL(action.getDescriptor()), running);
                }
                while (running.get() && condition instanceof Callable
                    && Boolean.TRUE.equals(((Callable<?>) condition).call()));
            }
            catch (Exception e)
            {
                logger.error("Could not play " + action.getDescriptor(), e);
            }
            finally
            {
                playing.remove(data, running);
                logger.info("Sound of " + data.getEventType() + " ended");
            }
        }, "SoundNotification");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops the sounds of a notification, or of the notifications of its
     * event type that have its chat tag.
     */
    @Override
    public void stop(NotificationData data)
    {
        Object tag = data.getExtra(TAG_EXTRA);
        playing.forEach((playingData, running) ->
        {
            if (playingData == data || (tag != null
                && tag.equals(playingData.getExtra(TAG_EXTRA))
                && data.getEventType().equals(playingData.getEventType())))
            {
                running.set(false);
            }
        });
    }

    /**
     * Plays a sound file once, frame by frame in real time, unless stopped.
     */
    private void play(URL url, AtomicBoolean running)
        throws IOException, UnsupportedAudioFileException, InterruptedException
    {
        MediaService media = ServiceUtils.getService(context, MediaService.class);
        DeviceConfiguration devices = media == null ? null : media.getDeviceConfiguration();
        Device device = devices == null ? null : devices.getAudioNotifyDevice();
        if (device == null)
        {
            logger.warn("No notification device to play on");
            return;
        }
        try (AudioInputStream file = AudioSystem.getAudioInputStream(url))
        {
            float rate = file.getFormat().getSampleRate();
            AudioInputStream pcm = AudioSystem.getAudioInputStream(
                new AudioFormat(rate, 16, 1, true, false), file);
            int frameSamples = (int) (rate * FRAME_MS / 1000);
            byte[] bytes = new byte[frameSamples * 2];
            short[] samples = new short[frameSamples];
            int read;
            while (running.get() && (read = pcm.readNBytes(bytes, 0, bytes.length)) > 0)
            {
                for (int i = 0; i < read / 2; i++)
                    samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
                devices.getAudioSystem().play(device, samples, read / 2, rate);
                Thread.sleep(FRAME_MS);
            }
        }
    }
}
