package net.java.dalvinix.communicator.impl.neomedia;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.*;

import javax.media.CaptureDeviceInfo;

import net.java.dalvinix.communicator.service.gui.ConfigurationForm;
import net.java.dalvinix.communicator.service.systray.PopupMessage;
import net.java.dalvinix.communicator.service.systray.SystrayService;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.neomedia.device.AudioSystem;
import org.jitsi.impl.neomedia.device.DataFlow;
import org.jitsi.impl.neomedia.device.Device;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;

/**
 * Tells the user when audio devices are connected and which device is then
 * selected for audio in or out. A change of the selected capture or playback
 * device is held until the device list changes; the notice then names the
 * devices added and the last selection. The same notice is shown at most
 * {@link #MAX_APPEARANCES} times a minute, so a flapping device does not
 * flood the user. The notice reaches the user as a popup of the systray
 * service.
 */
public class AudioDeviceConfigurationListener
    implements PropertyChangeListener
{
    private static final Logger logger = Logger.getLogger(AudioDeviceConfigurationListener.class);

    private static final String PROP_AUDIO_CONFIG_DISABLED =
        "net.java.dalvinix.communicator.impl.neomedia.AUDIO_CONFIG_DISABLED";

    /**
     * How often the same notice may be shown within {@link #SUPPRESSION_MS}.
     */
    static final int MAX_APPEARANCES = 5;

    /**
     * The period after which a suppressed notice may be shown again.
     */
    static final long SUPPRESSION_MS = 60 * 1000;

    private static final String NEW_LINE = "\r\n";

    /**
     * The configuration form the notice leads to, or null.
     */
    private final ConfigurationForm configurationForm;

    private final String selectedInLabel;

    private final String selectedOutLabel;

    /**
     * The title of the notice.
     */
    private final String title;

    /**
     * The flow whose selected device changed last and is not yet told, or null.
     */
    private DataFlow pendingSelection;

    private final Map<String, NotificationStateInfo> notifications = new HashMap<>();

    private String lastNotice;

    /**
     * @param configurationForm the audio configuration form, or null
     */
    public AudioDeviceConfigurationListener(ConfigurationForm configurationForm)
    {
        this.configurationForm = configurationForm;
        ResourceManagementService resources = NeomediaActivator.getResources();
        selectedInLabel = resources == null ? null
            : resources.getI18NString("impl.media.configform.AUDIO_DEVICE_SELECTED_AUDIO_IN");
        selectedOutLabel = resources == null ? null
            : resources.getI18NString("impl.media.configform.AUDIO_DEVICE_SELECTED_AUDIO_OUT");
        title = resources == null ? null
            : resources.getI18NString("impl.media.configform.AUDIO_DEVICE_CONNECTED");
    }

    @Override
    public synchronized void propertyChange(PropertyChangeEvent event)
    {
        if (isAudioConfigDisabled())
            return;

        String name = event.getPropertyName();
        if (DeviceConfiguration.AUDIO_CAPTURE_DEVICE.equals(name))
        {
            pendingSelection = DataFlow.CAPTURE;
        }
        else if (DeviceConfiguration.AUDIO_PLAYBACK_DEVICE.equals(name))
        {
            pendingSelection = DataFlow.PLAYBACK;
        }
        else if (DeviceConfiguration.PROP_AUDIO_SYSTEM_DEVICES.equals(name))
        {
            String body = buildBody(event);
            pendingSelection = null;
            if (body.isEmpty())
                return;
            long now = System.currentTimeMillis();
            if (isNotificationEligibleToShow(body, now))
            {
                NotificationStateInfo info
                    = notifications.computeIfAbsent(body, k -> new NotificationStateInfo());
                info.increaseAppearanceCount();
                info.updateLastShownTimestamp(now);
                showNotice(body);
            }
            else
            {
                logger.debug("Audio device notice suppressed");
            }
        }
    }

    private String buildBody(PropertyChangeEvent event)
    {
        StringBuilder body = new StringBuilder();
        for (Object added : addedDevices(event.getOldValue(), event.getNewValue()))
        {
            if (added instanceof CaptureDeviceInfo)
                body.append(((CaptureDeviceInfo) added).getName()).append(NEW_LINE);
        }

        if (pendingSelection != null && event.getSource() instanceof DeviceConfiguration)
        {
            AudioSystem audioSystem = ((DeviceConfiguration) event.getSource()).getAudioSystem();
            Device selected = audioSystem == null ? null
                : audioSystem.getAndRefreshSelectedDevice(pendingSelection);
            if (selected != null)
            {
                body.append(NEW_LINE)
                    .append(pendingSelection == DataFlow.CAPTURE ? selectedInLabel : selectedOutLabel)
                    .append(NEW_LINE).append("  ").append(selected.getName());
            }
        }
        return body.toString();
    }

    private static List<?> addedDevices(Object oldValue, Object newValue)
    {
        List<Object> added = new ArrayList<>();
        if (newValue instanceof Collection)
            added.addAll((Collection<?>) newValue);
        if (oldValue instanceof Collection)
            added.removeAll((Collection<?>) oldValue);
        return added;
    }

    /**
     * @param body the text of a notice
     * @param timestamp the time it would be shown
     * @return whether it may be shown: it was shown fewer than
     * {@link #MAX_APPEARANCES} times, or last shown a minute or more before
     */
    public synchronized boolean isNotificationEligibleToShow(String body, long timestamp)
    {
        NotificationStateInfo info = notifications.get(body);
        if (info == null)
            return true;
        if (timestamp - info.getLastShownTimestamp() >= SUPPRESSION_MS)
        {
            info.resetAppearenceCount();
            return true;
        }
        return info.getAppearancesCount() < MAX_APPEARANCES;
    }

    private void showNotice(String body)
    {
        lastNotice = body;
        logger.info("Audio device notice"
            + (configurationForm == null ? "" : " (opens " + configurationForm + ")")
            + ": " + body.replace(NEW_LINE, " / "));
        SystrayService systray = ServiceUtils.getService(NeomediaActivator.getBundleContext(),
                                                         SystrayService.class);
        if (systray != null)
            systray.showPopupMessage(new PopupMessage(title, body, null));
    }

    /**
     * @return the text of the last notice shown, or null
     */
    public synchronized String getLastNotice()
    {
        return lastNotice;
    }

    private static boolean isAudioConfigDisabled()
    {
        ConfigurationService config = NeomediaActivator.getConfigurationService();
        return config != null && config.user() != null
            && config.user().getBoolean(PROP_AUDIO_CONFIG_DISABLED, false);
    }
}
