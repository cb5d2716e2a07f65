package net.java.dalvinix.communicator.util;

import org.jitsi.service.configuration.ConfigurationService;

/**
 * Static helpers over the program's configuration.
 */
public class ConfigurationUtils
{
    private static final Logger logger = Logger.getLogger(ConfigurationUtils.class);

    private static final String PROPERTY_ACTIVE_USER =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";

    private static final String PROPERTY_USERNAME =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.USERNAME";

    private static final String PROPERTY_PROVISIONING_PASSWORD =
        "net.java.dalvinix.communicator.plugin.provisioning.auth";

    private static final String ENCRYPTED_PASSWORD = "ENCRYPTED_PASSWORD";

    private static final String PROPERTY_QA_MODE =
        "net.java.dalvinix.communicator.QA_MODE";

    private static final String PROPERTY_UUID =
        "net.java.dalvinix.communicator.UUID";

    private static final String PROPERTY_SHOW_UNCAUGHT_EXCEPTIONS =
        "plugin.errorreport.SHOW_UNCAUGHT_EXCEPTIONS";

    private static final String PROPERTY_DATA_SENDING_ENABLED =
        "net.java.dalvinix.communicator.plugin.errorreport.DATA_SENDING_ENABLED";

    private static final String PROPERTY_SEND_CALL_RATING_ERROR_REPORT =
        "plugin.errorreport.SEND_CALL_RATING_ERROR_REPORT";

    private static final String PROPERTY_CALL_RATING_SHOW =
        "net.java.dalvinix.communicator.impl.callrating.CALL_RATING_SHOW";

    private static final String PROPERTY_STANDALONE_MEETING_USER =
        "net.java.dalvinix.communicator.STANDALONE_MEETING_USER";

    private static final String PROPERTY_MEETING_URI_SCHEME =
        "plugin.conference.accessionmeeting.URI_SCHEME";

    private static final String PROPERTY_UPDATE_CHECKING_DISABLED =
        "net.java.dalvinix.communicator.plugin.updatewindows.UPDATE_CHECKING_DISABLED";
    private static final String PROPERTY_IM_PROVISION_SOURCE =
        "net.java.dalvinix.communicator.im.IM_PROVISION_SOURCE";

    private static final String PROPERTY_VOIP_ALLOWED = "provisioning.cos.VOIPALLOWED";

    private static final String PROPERTY_VOIP_ENABLED_BY_USER =
        "net.java.dalvinix.communicator.plugin.generalconfig.VOIP_ENABLED";

    private static final String PROPERTY_HAS_PHONE_SERVICE = "provisioning.cos.HAS_PHONE_SERVICE";

    private static final String PROPERTY_USE_NATIVE_THEME =
        "net.java.dalvinix.communicator.impl.gui.USE_NATIVE_THEME";

    private static final String PROPERTY_AUDIO_CONFIG_DISABLED =
        "net.java.dalvinix.communicator.impl.neomedia.AUDIO_CONFIG_DISABLED";

    private static final String PROPERTY_NUMBERS_REQUIRING_LOCATION_INFO =
        "net.java.dalvinix.communicator.impl.commportal.emergencylocation.NUMBERS_REQUIRING_LOCATION_INFO";

    private static final String PROPERTY_IM_ENABLED =
        "net.java.dalvinix.communicator.im.IM_ENABLED";

    private static final String PROPERTY_PHONE_NUMBER_IGNORE_REGEX =
        "net.java.dalvinix.communicator.plugin.contactdetails.PHONE_NUMBER_IGNORE_REGEX";

    /**
     * Logs the user out of the configuration: removes the active user and the
     * user name from the global config and the stored passwords from the user
     * config, so none of them is kept or stored again.
     *
     * @param storeNow whether to write both configurations out at once
     */
    public static void clearCredentialsAndLogout(boolean storeNow)
    {
        ConfigurationService cfg = UtilActivator.getConfigurationService();
        if (cfg == null)
        {
            logger.warn("No configuration service, credentials not cleared");
            return;
        }

        logger.info("Clearing credentials and logging out");
        cfg.user().removeProperty(PROPERTY_PROVISIONING_PASSWORD);
        cfg.user().removePropertyBySuffix(ENCRYPTED_PASSWORD);
        cfg.global().removeProperty(PROPERTY_ACTIVE_USER);
        cfg.global().removeProperty(PROPERTY_USERNAME);

        if (storeNow)
        {
            cfg.user().storeConfigurationNow(true);
            cfg.global().storeConfigurationNow(true);
        }
    }

    /**
     * @return whether this is a QA (test) build, from the global config
     */
    public static boolean isQaMode()
    {
        ConfigurationService cfg = UtilActivator.getConfigurationService();
        return cfg != null && cfg.global().getBoolean(PROPERTY_QA_MODE, false);
    }

    /**
     * Gives the ID of this installation, made and stored the first time it
     * is asked for.
     *
     * @return the installation's UUID
     */
    public static synchronized String getUuid()
    {
        ConfigurationService cfg = UtilActivator.getConfigurationService();
        String uuid = cfg.global().getString(PROPERTY_UUID);
        if (uuid == null)
        {
            cfg.global().setProperty(PROPERTY_UUID, java.util.UUID.randomUUID().toString());
            uuid = cfg.global().getString(PROPERTY_UUID);
        }
        return uuid;
    }

    private static boolean getGlobalBoolean(String name, boolean defaultValue)
    {
        ConfigurationService cfg = UtilActivator.getConfigurationService();
        return (cfg == null) ? defaultValue : cfg.global().getBoolean(name, defaultValue);
    }

    /**
     * @return whether the branding lets uncaught exceptions be reported to
     * the user
     */
    public static boolean isShowingUncaughtExceptions()
    {
        return getGlobalBoolean(PROPERTY_SHOW_UNCAUGHT_EXCEPTIONS, true);
    }

    /**
     * @param enabled whether diagnostic data (error reports) may be sent
     */
    public static void setDataSendingEnabled(boolean enabled)
    {
        UtilActivator.getConfigurationService().global()
            .setProperty(PROPERTY_DATA_SENDING_ENABLED, enabled);
    }

    /**
     * @return whether diagnostic data (error reports) may be sent
     */
    public static boolean isDataSendingEnabled()
    {
        return getGlobalBoolean(PROPERTY_DATA_SENDING_ENABLED, false);
    }

    /**
     * @return whether a call rated below the threshold sends an error report
     */
    public static boolean sendCallRatingErrorReport()
    {
        return getGlobalBoolean(PROPERTY_SEND_CALL_RATING_ERROR_REPORT, false);
    }

    /**
     * @return whether the call rating window opens when a call ends (user
     * setting, on by default)
     */
    public static boolean isShowCallRating()
    {
        ConfigurationService cfg = UtilActivator.getConfigurationService();
        return cfg == null || cfg.user().getBoolean(PROPERTY_CALL_RATING_SHOW, true);
    }

    /**
     * @return whether the user has meetings only, no phone service
     */
    public static boolean isStandaloneMeetingUser()
    {
        ConfigurationService cfg = UtilActivator.getConfigurationService();
        return cfg != null && cfg.user().getBoolean(PROPERTY_STANDALONE_MEETING_USER, false);
    }

    /**
     * @return the URI scheme the meeting client is started by
     */
    public static String getMeetingUriScheme()
    {
        return UtilActivator.getConfigurationService().global()
            .getString(PROPERTY_MEETING_URI_SCHEME, "accessionmeeting");
    }

    /**
     * Branding of the meeting client: each value is a global config value
     * under "plugin.conference.accessionmeeting."; the meeting feature is off
     * while any of the scheme, name, vanity URL and installer versions is
     * unset.
     */
    private static final String MEETING_BRANDING_PREFIX =
        "plugin.conference.accessionmeeting.";

    private static String getMeetingBranding(String name)
    {
        return getConfigService().global().getString(MEETING_BRANDING_PREFIX + name);
    }

    /**
     * @return the URI scheme the meeting client answers the program by
     */
    public static String getDesktopUriScheme()
    {
        return getMeetingBranding("DESKTOP_URI_SCHEME");
    }

    /**
     * @return the web address of the meeting service
     */
    public static String getVanityUrl()
    {
        return getMeetingBranding("VANITY_URL");
    }

    /**
     * @return the name of the meeting client application
     */
    public static String getApplicationName()
    {
        return getMeetingBranding("APPLICATION_NAME");
    }

    /**
     * @return the meeting client version the Windows installer holds
     */
    public static String getWindowsInstallerVersion()
    {
        return getMeetingBranding("WINDOWS_VERSION");
    }

    /**
     * @return the name of the installer inside the Windows meeting installer
     */
    public static String getWindowsInnerInstallerName()
    {
        return getMeetingBranding("WINDOWS_INNER_INSTALLER_NAME");
    }

    /**
     * @return the name of the meeting client's Windows executable
     */
    public static String getWindowsExeName()
    {
        return getMeetingBranding("WINDOWS_EXE_NAME");
    }

    /**
     * The folder recordings are saved in when the user has chosen none: the
     * program's folder in the home folder (where the launcher moves the
     * recordings of a renamed program).
     */
    public static final String DEFAULT_SAVED_CALLS_PATH =
        System.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_LOCATION",
                           System.getProperty("user.home"))
        + java.io.File.separator
        + System.getProperty("net.java.dalvinix.communicator.SC_HOME_DIR_NAME", "communicator");

    /**
     * @return whether IM is enabled (as the class of service sets it; user
     * config, default false)
     */
    public static boolean isImEnabled()
    {
        ConfigurationService cfg = getConfigService();
        return cfg != null && cfg.user() != null
            && cfg.user().getBoolean(PROPERTY_IM_ENABLED, false);
    }

    /**
     * @return whether the user can call (VoIP allowed) or chat
     */
    public static boolean isCallingOrImEnabled()
    {
        return isVoIPAllowed() || isImEnabled();
    }

    /**
     * @return whether meetings may dial out to phone numbers (branding,
     * global config, default true)
     */
    public static boolean isDialOutEnabled()
    {
        return getGlobalBoolean(MEETING_BRANDING_PREFIX + "DIAL_OUT_ENABLED", true);
    }

    /**
     * @return the pattern a number must match to be dialled out to from a
     * meeting (branding, global config)
     */
    public static String getPhoneNumberDialOutRegex()
    {
        return getConfigService().global().getString(
            MEETING_BRANDING_PREFIX + "DIAL_OUT_REGEX", "^\\+?[0-9]{3,15}$");
    }

    private static final String PROPERTY_EMAIL_INVITE_LOCALE =
        "net.java.dalvinix.communicator.plugin.conference.impls.EMAIL_INVITE_LOCALE";

    /**
     * @return the language meeting invite e-mails are written in (user
     * config, default the program's language)
     */
    public static java.util.Locale getEmailInviteLocale()
    {
        String tag = getConfigService().user().getString(PROPERTY_EMAIL_INVITE_LOCALE);
        return tag == null ? java.util.Locale.getDefault() : java.util.Locale.forLanguageTag(tag);
    }

    /**
     * @param languageTag the language meeting invite e-mails are written in,
     * as an IETF language tag
     */
    public static void setEmailInviteLocale(String languageTag)
    {
        getConfigService().user().setProperty(PROPERTY_EMAIL_INVITE_LOCALE, languageTag);
    }

    /**
     * @return the subscriber type the class of service gives (e.g.
     * "BusinessGroupLine"), or null
     */
    public static String getSubscriberType()
    {
        return getConfigService().user().getString("provisioning.cos.SUBSCRIBER_TYPE");
    }

    /**
     * @return the user's business group as the class of service gives it, or
     * null
     */
    public static String getEASBusinessGroup()
    {
        return getConfigService().user().getString("provisioning.cos.EAS_BUSINESS_GROUP");
    }

    /**
     * @return the meeting client version the macOS installer holds
     */
    public static String getMacInstallerVersion()
    {
        return getMeetingBranding("MAC_VERSION");
    }

    /**
     * @return whether the check for a newer version is switched off
     */
    public static boolean isUpdateCheckingDisabled()
    {
        return getGlobalBoolean(PROPERTY_UPDATE_CHECKING_DISABLED, false);
    }

    /**
     * User config: whether the headset SDKs write logs of their own.
     */
    private static final String PROPERTY_HEADSET_API_LOGGING =
        "net.java.dalvinix.communicator.plugin.headsetmanager.HEADSET_API_LOGGING_ENABLED";

    /**
     * User config: when the program acts on the headset's buttons, a
     * HeadsetResponseState name (ALWAYS, WHILE_UNLOCKED, NEVER).
     */
    private static final String PROPERTY_HEADSET_RESPONSE =
        "net.java.dalvinix.communicator.plugin.headsetmanager.HEADSET_RESPONSE";

    /**
     * @return whether the headset SDKs write logs of their own
     */
    public static boolean getHeadsetAPILoggingEnabled()
    {
        return UtilActivator.getConfigurationService().user()
            .getBoolean(PROPERTY_HEADSET_API_LOGGING, false);
    }

    /**
     * @return when the program acts on the headset's buttons: ALWAYS (the
     * default), WHILE_UNLOCKED or NEVER
     */
    public static String getHeadsetResponse()
    {
        return UtilActivator.getConfigurationService().user()
            .getString(PROPERTY_HEADSET_RESPONSE, "ALWAYS");
    }

    /**
     * The configuration service; set from the util activator's one where not set.
     */
    public static ConfigurationService configService;

    private static ConfigurationService getConfigService()
    {
        if (configService == null)
        {
            configService = UtilActivator.getConfigurationService();
        }
        return configService;
    }

    /**
     * @return where IM is provisioned from (e.g. "CommPortal"), or null
     */
    public static String getImProvSource()
    {
        return getConfigService().user().getString(PROPERTY_IM_PROVISION_SOURCE);
    }

    /**
     * Offers the audio configuration only where the class of service allows VoIP.
     */
    public static void updateAudioVideoEnabled()
    {
        boolean voipAllowed = getConfigService().user().getBoolean(PROPERTY_VOIP_ALLOWED, true);
        getConfigService().user().setProperty(PROPERTY_AUDIO_CONFIG_DISABLED, !voipAllowed);
    }

    /**
     * @return the numbers (';' separated) whose calls must
     * carry the caller's location, or null
     */
    public static String numbersRequiringLocationInfo()
    {
        return getConfigService().global().getString(PROPERTY_NUMBERS_REQUIRING_LOCATION_INFO);
    }

    /**
     * @return the regex of the characters a phone number may hold that are
     * not dialled (spaces, brackets, dashes, ...), removed before a number is
     * checked
     */
    public static String getPhoneNumberIgnoreRegex()
    {
        return getConfigService().global().getString(PROPERTY_PHONE_NUMBER_IGNORE_REGEX);
    }

    /**
     * @return whether the class of service allows VoIP (user config, default true)
     */
    public static boolean isVoIPAllowed()
    {
        ConfigurationService cfg = getConfigService();
        return cfg == null || cfg.user() == null
            || cfg.user().getBoolean(PROPERTY_VOIP_ALLOWED, true);
    }

    /**
     * @return whether the user has VoIP switched on (user config, default true)
     */
    public static boolean isVoIPEnabledByUser()
    {
        ConfigurationService cfg = getConfigService();
        return cfg == null || cfg.user() == null
            || cfg.user().getBoolean(PROPERTY_VOIP_ENABLED_BY_USER, true);
    }

    /**
     * @return whether calls go over VoIP: allowed by the class of service and
     * switched on by the user
     */
    public static boolean isVoIPEnabled()
    {
        return isVoIPAllowed() && isVoIPEnabledByUser();
    }

    /**
     * @return whether the subscriber has a phone line (user config, default false)
     */
    public static boolean isPhoneServiceEnabled()
    {
        ConfigurationService cfg = getConfigService();
        return cfg != null && cfg.user() != null
            && cfg.user().getBoolean(PROPERTY_HAS_PHONE_SERVICE, false);
    }

    /**
     * @return whether the user can make calls at all: over VoIP or on the phone line
     */
    public static boolean isCallingEnabled()
    {
        return isVoIPEnabled() || isPhoneServiceEnabled();
    }



    /**
     * User config: whether the user can send SMS (from the class of service).
     */
    private static final String PROPERTY_SMS_ENABLED =
        "net.java.dalvinix.communicator.im.SMS_ENABLED";

    /**
     * @return whether the user can send SMS (user config, default false)
     */
    public static boolean isSmsEnabled()
    {
        ConfigurationService cfg = getConfigService();
        return cfg != null && cfg.user() != null
            && cfg.user().getBoolean(PROPERTY_SMS_ENABLED, false);
    }

    /**
     * @param enabled whether the user can send SMS
     */
    public static void setSmsEnabled(boolean enabled)
    {
        getConfigService().user().setProperty(PROPERTY_SMS_ENABLED, enabled);
    }

    private static final String PROPERTY_WEBSOCKET_SERVER_ENABLED =
        "plugin.websocketserver.WEBSOCKET_SERVER_ENABLED";

    private static final String PROPERTY_WEBSOCKET_CONNECTED_APPLICATIONS =
        "plugin.websocketserver.WEBSOCKET_CONNECTED_APPLICATIONS";

    private static final String PROPERTY_WEBSOCKET_NOTIFICATION_ENABLED =
        "plugin.websocketserver.WEBSOCKET_NOTIFICATION_ENABLED";

    private static final String PROPERTY_PHONE_NUMBER_CALLABLE_REGEX =
        "net.java.dalvinix.communicator.impl.gui.PHONE_NUMBER_CALLABLE_REGEX";

    /**
     * @return whether the user has switched the local WebSocket (CRM) API on
     */
    public static boolean isWebSocketServerEnabled()
    {
        ConfigurationService cfg = getConfigService();
        return cfg != null && cfg.user() != null &&
               cfg.user().getBoolean(PROPERTY_WEBSOCKET_SERVER_ENABLED, false);
    }

    /**
     * @param enabled whether the local WebSocket (CRM) API is on
     */
    public static void setWebsocketServerEnabled(boolean enabled)
    {
        ConfigurationService cfg = getConfigService();
        if (cfg != null && cfg.user() != null)
        {
            cfg.user().setProperty(PROPERTY_WEBSOCKET_SERVER_ENABLED, enabled);
        }
    }

    /**
     * @param applicationName the application connected to the WebSocket API,
     * or null if none is
     */
    public static void setWebSocketConnectedApplications(String applicationName)
    {
        ConfigurationService cfg = getConfigService();
        if (cfg == null || cfg.user() == null)
        {
            return;
        }
        if (applicationName == null)
        {
            cfg.user().removeProperty(PROPERTY_WEBSOCKET_CONNECTED_APPLICATIONS);
        }
        else
        {
            cfg.user().setProperty(PROPERTY_WEBSOCKET_CONNECTED_APPLICATIONS, applicationName);
        }
    }

    /**
     * @return whether the next application to connect to the WebSocket API
     * is announced in a popup
     */
    public static boolean getWebSocketNotificationEnabled()
    {
        ConfigurationService cfg = getConfigService();
        return cfg == null || cfg.user() == null ||
               cfg.user().getBoolean(PROPERTY_WEBSOCKET_NOTIFICATION_ENABLED, true);
    }

    /**
     * @param enabled whether the next application to connect to the
     * WebSocket API is announced in a popup
     */
    public static void setWebSocketNotificationEnabled(boolean enabled)
    {
        ConfigurationService cfg = getConfigService();
        if (cfg != null && cfg.user() != null)
        {
            cfg.user().setProperty(PROPERTY_WEBSOCKET_NOTIFICATION_ENABLED, enabled);
        }
    }

    /**
     * @return the pattern of the numbers that can be called as they are
     */
    public static String getPhoneNumberCallableRegex()
    {
        ConfigurationService cfg = getConfigService();
        return (cfg == null) ? null :
            cfg.global().getString(PROPERTY_PHONE_NUMBER_CALLABLE_REGEX, "^[0-9+*#]+$");
    }

    /**
     * @return whether the windows take the look of the operating system
     * (global config, default true)
     */
    public static boolean useNativeTheme()
    {
        ConfigurationService cfg = getConfigService();
        return cfg == null || cfg.global() == null
            || cfg.global().getBoolean(PROPERTY_USE_NATIVE_THEME, true);
    }



    /**
     * @return whether the windows are set up for keyboard and screen-reader
     * use (global config, default false)
     */
    public static boolean isAccessibilityMode()
    {
        return getGlobalBoolean("net.java.dalvinix.communicator.impl.gui.ACCESSIBILITY_MODE", false);
    }

    /**
     * @return whether the other side of a chat is told when the user types
     * (user config, default true)
     */
    public static boolean isSendTypingNotifications()
    {
        ConfigurationService cfg = getConfigService();
        return cfg == null || cfg.user() == null || cfg.user().getBoolean(
            "net.java.dalvinix.communicator.impl.gui.SEND_TYPING_NOTIFICATIONS", true);
    }

    private static final String PROPERTY_GROUP_LIST_LENGTH = "provisioning.cos.GROUP_LIST_LENGTH";
    private static final String PROPERTY_GROUP_IM_ALLOWED = "provisioning.cos.GROUP_IM_ALLOWED";
    private static final String PROPERTY_WEBINARS_ENABLED =
        "net.java.dalvinix.communicator.plugin.conference.impls.WEBINARS_ENABLED";

    /**
     * @return how many groups of the business group the class of service lists
     */
    public static int getGroupListLength()
    {
        return getConfigService().user().getInt(PROPERTY_GROUP_LIST_LENGTH, 0);
    }

    /**
     * @return whether the class of service allows group chats
     */
    public static boolean isMultiUserChatEnabled()
    {
        return getConfigService().user().getBoolean(PROPERTY_GROUP_IM_ALLOWED, false);
    }

    /**
     * @return whether the class of service allows webinars
     */
    public static boolean isWebinarsEnabled()
    {
        return getConfigService().user().getBoolean(PROPERTY_WEBINARS_ENABLED, false);
    }

    /**
     * @return whether the class of service allows VoIP
     */
    public static boolean isVoIPEnabledInCoS()
    {
        return isVoIPAllowed();
    }

    /** Prefix of the settings of the remote control and click-to-dial (advancedipcomm). */
    private static final String PROPERTY_ADVANCED_IP_COMM =
        "net.java.dalvinix.communicator.plugin.advancedipcomm.";

    /**
     * @return the TCP port the remote-control server (advancedipcomm) listens on (global config, default 8765)
     */
    public static int getListeningPort()
    {
        return getConfigService().global().getInt(PROPERTY_ADVANCED_IP_COMM + "LISTENING_PORT", 8765);
    }

    /**
     * @param value the TCP port the remote-control server (advancedipcomm) listens on
     */
    public static void setListeningPort(int value)
    {
        getConfigService().global().setProperty(PROPERTY_ADVANCED_IP_COMM + "LISTENING_PORT", value);
    }

    /**
     * @return whether a number copied to the clipboard is dialled (global config, default false)
     */
    public static boolean isEnabledClickToDial()
    {
        return getConfigService().global().getBoolean(PROPERTY_ADVANCED_IP_COMM + "CLICK_TO_DIAL_ENABLED", false);
    }

    /**
     * @param value whether a number copied to the clipboard is dialled
     */
    public static void setEnabledClickToDial(boolean value)
    {
        getConfigService().global().setProperty(PROPERTY_ADVANCED_IP_COMM + "CLICK_TO_DIAL_ENABLED", value);
    }

    /**
     * @return the pattern a copied number (cleaned of spaces and punctuation) must match to be dialled (global config, default '^[0-9]{3,15}$')
     */
    public static String getMonkeyClientClickRegExp()
    {
        return getConfigService().global().getString(PROPERTY_ADVANCED_IP_COMM + "CLICK_DIAL_REGEXP", "^[0-9]{3,15}$");
    }

    /**
     * @param value the pattern a copied number (cleaned of spaces and punctuation) must match to be dialled
     */
    public static void setMonkeyClientClickRegExp(String value)
    {
        getConfigService().global().setProperty(PROPERTY_ADVANCED_IP_COMM + "CLICK_DIAL_REGEXP", value);
    }

    /**
     * @return what replaces the first character of a copied number before it is checked, or empty for nothing (global config, default empty)
     */
    public static String getMonkeyClientLeadingReplacer()
    {
        return getConfigService().global().getString(PROPERTY_ADVANCED_IP_COMM + "LEADING_REPLACER", "");
    }

    /**
     * @param value what replaces the first character of a copied number before it is checked, or empty for nothing
     */
    public static void setMonkeyClientLeadingReplacer(String value)
    {
        getConfigService().global().setProperty(PROPERTY_ADVANCED_IP_COMM + "LEADING_REPLACER", value);
    }

    /**
     * @return what is put before a copied number before it is dialled, or empty (global config, default empty)
     */
    public static String getMonkeyClientLeadingPrefix()
    {
        return getConfigService().global().getString(PROPERTY_ADVANCED_IP_COMM + "LEADING_PREFIX", "");
    }

    /**
     * @param value what is put before a copied number before it is dialled, or empty
     */
    public static void setMonkeyClientLeadingPrefix(String value)
    {
        getConfigService().global().setProperty(PROPERTY_ADVANCED_IP_COMM + "LEADING_PREFIX", value);
    }

    /**
     * @return the URL of the collaboration server the remote-control client belongs to (global config, default empty)
     */
    public static String getCollaborationServerURL()
    {
        return getConfigService().global().getString(PROPERTY_ADVANCED_IP_COMM + "COLLABORATION_URL", "");
    }

    /**
     * @param value the URL of the collaboration server the remote-control client belongs to
     */
    public static void setCollaborationServerURL(String value)
    {
        getConfigService().global().setProperty(PROPERTY_ADVANCED_IP_COMM + "COLLABORATION_URL", value);
    }

    /**
     * @return the custom headset command that answers a call (global config, default empty)
     */
    public static String getAswerCustomCommand()
    {
        return getConfigService().global().getString(PROPERTY_ADVANCED_IP_COMM + "ANSWER_COMMAND", "");
    }

    /**
     * @param value the custom headset command that answers a call
     */
    public static void setAswerCustomCommand(String value)
    {
        getConfigService().global().setProperty(PROPERTY_ADVANCED_IP_COMM + "ANSWER_COMMAND", value);
    }

    /**
     * @return the custom headset command that hangs up a call (global config, default empty)
     */
    public static String getHangUpCustomCommand()
    {
        return getConfigService().global().getString(PROPERTY_ADVANCED_IP_COMM + "HANGUP_COMMAND", "");
    }

    /**
     * @param value the custom headset command that hangs up a call
     */
    public static void setHangUpCustomCommand(String value)
    {
        getConfigService().global().setProperty(PROPERTY_ADVANCED_IP_COMM + "HANGUP_COMMAND", value);
    }
}
