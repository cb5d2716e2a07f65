/*
 * Lists the meeting client's boolean settings; each constant pairs a client parameter name with a
 * default value. A value is stored in the user configuration under PROPERTY_PREFIX followed by the
 * constant's name. Example: MUTE_MIC_ON_JOIN is read from
 * "…ConferenceServiceZoomImpl.MUTE_MIC_ON_JOIN" with default false, and its resource key is
 * "service.gui.conf.MUTE_MIC_ON_JOIN".
 */
package net.java.dalvinix.communicator.plugin.conference.impls;

import net.java.dalvinix.communicator.plugin.conference.ConferenceActivator;

import org.jitsi.service.configuration.ConfigurationService;

public enum ZoomMeetingOption {
    AUTO_ADJUST_VOLUME("autoAdjustVolume", false),
    ENABLE_MIRROR_EFFECT("enableMirrorEffect", true),
    SHOW_NAME_ON_VIDEO_THUMBNAIL("showNameOnVideoThumbnail", true),
    DEFAULT_TO_720P("defaultTo720p", false),
    PROMPT_FOR_RECORDINGS_PATH("promptForRecordingsPath", false),
    DISABLE_AERO("disableAero", false),
    CONNECT_AUDIO_ON_JOIN("connectAudioOnJoin", true),
    FULL_SCREEN_VIDEO("fullScreenVideo", false),
    MUTE_MIC_ON_JOIN("muteMicOnJoin", false),
    DISABLE_VIDEO_ON_JOIN("disableVideoOnJoin", true),
    AUTO_COPY_URL("autoCopyURL", false),
    FULL_SCREEN_SHARE("fullScreenShare", false),
    FIT_TO_WINDOW("fitToWindow", true),
    HIDE_NON_VIDEO_PARTICIPANTS("hideNonVideoParticipants", false),
    CONFIRM_ON_LEAVE("confirmOnLeave", true),
    DUAL_MONITOR_STREAMING("dualMonitorStreaming", false);

    private static final String PROPERTY_PREFIX = "net.java.dalvinix.communicator.plugin.conference.ConferenceServiceZoomImpl.";
    private static final String RESOURCE_PREFIX = "service.gui.conf.";
    /**
     * Read once when the enum class is initialised, so the activator's configuration service must
     * exist before any constant is first used.
     */
    private static final ConfigurationService sConfigService = ConferenceActivator.getConfigService();

    private final String mParam;
    private final boolean mDefaultValue;

    ZoomMeetingOption(String param, boolean defaultValue)
    {
        mParam = param;
        mDefaultValue = defaultValue;
    }

    /**
     * Saves the value first and then queues it on the service under the client parameter name, so
     * the stored value and the pending change agree.
     */
    public void setValue(ConferenceServiceZoomImpl cszi, boolean value) {
        sConfigService.user().setProperty(PROPERTY_PREFIX + this, value);
        cszi.setPendingConfigValue(mParam, value);
    }

    public String getParam() {
        return mParam;
    }

    /**
     * Returns the stored value, or the constant's default when no value has been stored.
     */
    public boolean getValue() {
        return sConfigService.user().getBoolean(PROPERTY_PREFIX + this, mDefaultValue);
    }

    public String getResource() {
        return RESOURCE_PREFIX + this;
    }
}
