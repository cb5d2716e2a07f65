/*
 * Lists the boolean meeting-client settings, each with a client parameter name, a default, whether
 * the UI shows it inverted, and a UI resource key. Values are stored in the user config under
 * PROPERTY_PREFIX followed by the constant name. setValue stores a value and also queues it on the
 * service under the parameter name, while getValue reads it back and falls back to the default
 * when unset.
 */
package net.java.dalvinix.communicator.plugin.conference.zoom;

import com.google.common.annotations.VisibleForTesting;

import net.java.dalvinix.communicator.plugin.conference.zoom.impls.ConferenceOption;

public enum ZoomMeetingOption implements ConferenceOption {
  AUTO_ADJUST_VOLUME("autoAdjustVolume", false),
  ENABLE_MIRROR_EFFECT("enableMirrorEffect", true),
  SHOW_NAME_ON_VIDEO_THUMBNAIL("showNameOnVideoThumbnail", true),
  DEFAULT_TO_720P("defaultTo720p", false),
  PROMPT_FOR_RECORDINGS_PATH("promptForRecordingsPath", false),
  DISABLE_AERO("disableAero", false),
  /**
   * Inverted with its own resource: the UI labels it as disconnecting audio, so a ticked box there
   * means the stored value is false.
   */
  CONNECT_AUDIO_ON_JOIN("connectAudioOnJoin", true, true, "service.gui.conf.DISCONNECT_AUDIO_ON_JOIN_LABEL"),
  FULL_SCREEN_VIDEO("fullScreenVideo", false),
  MUTE_MIC_ON_JOIN("muteMicOnJoin", false),
  DISABLE_VIDEO_ON_JOIN("disableVideoOnJoin", true),
  AUTO_COPY_URL("autoCopyURL", false),
  FULL_SCREEN_SHARE("fullScreenShare", false),
  FIT_TO_WINDOW("fitToWindow", true),
  HIDE_NON_VIDEO_PARTICIPANTS("hideNonVideoParticipants", false),
  CONFIRM_ON_LEAVE("confirmOnLeave", true),
  DUAL_MONITOR_STREAMING("dualMonitorStreaming", false);

  @VisibleForTesting public static final String PROPERTY_PREFIX =
      "net.java.dalvinix.communicator.plugin.conference.ConferenceServiceZoomImpl.";
  private static final String RESOURCE_PREFIX = "service.gui.conf.";
  private final String mParam;
  private final boolean mDefaultValue;
  private final boolean mInvertedInUI;
  private final String mResource;

  ZoomMeetingOption(String param, boolean defaultValue) {
    this(param, defaultValue, false, null);
  }

  ZoomMeetingOption(String param, boolean defaultValue, boolean invertedInUI,
      String resource) {
    mParam = param;
    mDefaultValue = defaultValue;
    mInvertedInUI = invertedInUI;
    // In an enum constructor, this already converts to the constant name, so MUTE_MIC_ON_JOIN gets
    // service.gui.conf.MUTE_MIC_ON_JOIN.
    mResource = resource != null ? resource : RESOURCE_PREFIX + this;
  }

  public void setValue(ConferenceServiceZoomImpl cszi, boolean value) {
    // The config key uses the constant name rather than mParam, e.g. the prefix followed by
    // FIT_TO_WINDOW, so renaming a constant leaves stored values behind under the old key.
    ZoomActivator.getConfigService().user().setProperty(PROPERTY_PREFIX + this, value);
    cszi.setPendingConfigValue(mParam, value);
  }

  @Override public String getParam() {
    return mParam;
  }

  @Override public boolean getValue() {
    // With nothing stored, the declared default is returned, e.g. FIT_TO_WINDOW reads true.
    return ZoomActivator.getConfigService().user().getBoolean(PROPERTY_PREFIX + this, mDefaultValue);
  }

  @Override public String getResource() {
    return mResource;
  }

  @Override public boolean isInvertedInUI() {
    return mInvertedInUI;
  }
}
